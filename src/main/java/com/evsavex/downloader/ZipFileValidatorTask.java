/*
 * Brings the game's patch data into place before launch and checks it, away from the UI thread.
 * doInBackground picks a source by the build's download type. For zip parts shipped as APK assets,
 * extractFromApk first joins them into files in the OBB directory; downloaded or expansion files
 * are found through Helpers instead. extractZipFile then unpacks the zip and checks each entry's
 * CRC32 as it writes. Both copy loops publish a DownloadProgressInfo with a smoothed speed and a
 * time estimate, which onProgressUpdate passes to the activity. onPostExecute records success in
 * shared preferences and starts the game, or shows a failure message.
 */
package com.evsavex.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.evsavex.titanquest.BuildConfig;
import com.evsavex.titanquest.ProductFlavorsConfig;
import com.evsavex.titanquest.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;

public class ZipFileValidatorTask extends AsyncTask<Object, DownloadProgressInfo, Boolean>{
    private static final String TAG = "TitanQuest_ZipValidator";

    /**
     * Weight of the newest sample in the running speed average, so the estimate changes slowly.
     * For example, an average of 100 bytes/ms and a new sample of 300 give 0.005*300 + 0.995*100 =
     * 101.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * Activity that receives status text and progress, supplies the OBB directory, assets and data
     * path, and whose mCancelValidation flag is polled during extraction.
     */
    final private DownloadActivity activityRef;

    ZipFileValidatorTask(DownloadActivity activity)
    {
        super();
        activityRef= activity;
    }

    /**
     * Runs on the UI thread before doInBackground, so the progress view is shown before the first
     * update arrives.
     */
    protected void onPreExecute()
    {
        activityRef.setProgressVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    /**
     * The arguments are ignored; returns true only when every step for the configured download
     * type succeeded.
     */
    protected Boolean doInBackground(Object... none)
    {
        switch (ProductFlavorsConfig.DownType) {
            // Patch shipped inside the APK: patch.zip is assembled from assets, unpacked and
            // verified, then deleted, and resources.arc is copied next to it; any failed step ends
            // the sequence with false.
            case Internal: {
                    {
                        File resourcesFile = new File(activityRef.getObbDir(), "patch.zip");
                        boolean extractSucceeded = extractFromApk(resourcesFile);
                        if (!extractSucceeded)
                            return false;

                        boolean expansionSucceeded = extractZipFile(resourcesFile.getPath());
                        if (!expansionSucceeded)
                            return false;

                        // The result of delete is not checked, so a leftover patch.zip does not
                        // fail the task.
                        resourcesFile.delete();

                        return extractFromApk(new File(activityRef.getObbDir(), "resources.arc"));
                    }
                }
            // A downloaded patch.zip must already exist with the expected PATCH_FILE_SIZE;
            // otherwise validation fails without touching the data folder.
            case External: {
                    String expansionFileNameShort = "patch.zip";

                    boolean downloadFileExists = Helpers.doesFileExist(activityRef, expansionFileNameShort, BuildConfig.PATCH_FILE_SIZE, false);
                    if (!downloadFileExists) {
                        return false;
                    }

                    String fileName = Helpers.generateSaveFileName(activityRef, expansionFileNameShort);

                    return extractZipFile(fileName);
                }
            // Any other type uses the expansion file named for PATCH_VERSION, checked for size the
            // same way before it is unpacked.
            default: {
                    String expansionFileName = Helpers.getExpansionAPKFileName(activityRef, false, BuildConfig.PATCH_VERSION);

                    boolean downloadFileExists = Helpers.doesFileExist(activityRef, expansionFileName, BuildConfig.PATCH_FILE_SIZE, false);
                    if (!downloadFileExists) {
                        return false;
                    }

                    String fileName = Helpers.generateSaveFileName(activityRef, expansionFileName);

                    return extractZipFile(fileName);
                }
        }
    }

    /**
     * Called on the UI thread for each publishProgress; every call publishes a single object, so
     * only the first element is used.
     */
    protected void onProgressUpdate(DownloadProgressInfo... progress)
    {
        activityRef.setUnzipProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On success the validated state is saved first and then the game is started; on failure
        // the progress area stays visible with a failure message.
        if(result)
        {
            markZipFilesAsValidated();

            activityRef.startGame();
        }
        else
        {

            activityRef.setProgressVisibility(View.VISIBLE);
            activityRef.setStatusText(R.string.text_validation_failed);

        }
        super.onPostExecute(result);
    }

    /**
     * Unpacks every entry with a known CRC into the data path and verifies it in the same pass.
     * Each entry is read in buffer-sized chunks, and every chunk is added to a CRC32 and written
     * out; the final checksum must equal the one stored in the zip. Returns false on the first
     * mismatch, on an entry path outside the data folder, on cancellation or on any IOException,
     * leaving files already written in place.
     */
    private boolean extractZipFile(String fileName) {
        // 256 KiB buffer; chunk sizes never exceed it, which keeps the int casts below in range.
        final int BUFFER_SIZE = 256 * 1024;

        byte[] buf = new byte[BUFFER_SIZE];

        // doInBackground runs on a worker thread, so the status text change is posted to the UI
        // thread.
        activityRef.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activityRef.setStatusText(R.string.text_verifying_download);
            }
        });


        try
        {
            String fileDir = DownloadActivity.getDataPath(activityRef);

            ZipResourceFile zip = new ZipResourceFile(fileName);

            ZipResourceFile.ZipEntryRO[] entries = zip.getAllEntries();

            // Progress is measured in compressed bytes summed over all entries, including those
            // skipped below.
            long totalCompressedLength = 0;
            for (ZipResourceFile.ZipEntryRO entry : entries) {
                totalCompressedLength += entry.mCompressedLength;
            }
            float averageVerifySpeed = 0;
            long totalBytesRemaining = totalCompressedLength;
            long timeRemaining;

            for (ZipResourceFile.ZipEntryRO entry : entries) {
                // Entries whose stored CRC is -1 are neither copied nor checked.
                if (-1 != entry.mCRC32) {
                    long length = entry.mUncompressedLength;
                    CRC32 crc = new CRC32();
                    DataInputStream dis = null;
                    DataOutputStream dos = null;
                    try {
                        dis = new DataInputStream(zip.getInputStream(entry.mFileName));

                        // Example: entry "maps/a.bin" gives entryPathPrefix = fileDir + "maps" and
                        // fullOutputPath = fileDir + "maps/a.bin"; an entry without a slash uses
                        // fileDir itself as its folder.
                        int outputFileSeperatorLocation = entry.mFileName.lastIndexOf('/');
                        String entryPathPrefix = fileDir;
                        String fullOutputPath = fileDir + entry.mFileName;
                        if (outputFileSeperatorLocation != -1) {
                            entryPathPrefix = entry.mFileName.substring(0, outputFileSeperatorLocation);
                            entryPathPrefix = fileDir + entryPathPrefix;
                        }

                        // Both paths are compared after canonicalisation, so names with ".." or
                        // links that resolve outside the data folder abort the whole extraction.
                        if (!isInsideDirectory(fileDir, entryPathPrefix) || !isInsideDirectory(fileDir, fullOutputPath)) {
                            Log.e("LVLDL", "Entry path outside of data folder: " + entry.mFileName + " in file: "
                                    + entry.getZipFileName());
                            return false;
                        }

                        File outputFile = new File(entryPathPrefix);

                        File file = new File(fullOutputPath);
                        Log.d("LVLDL", String.format("Copying file '%s'...", fullOutputPath));
                        outputFile.mkdirs();
                        // An existing file is deleted and recreated so it is written from empty.
                        // An output path that already exists as a folder gets a .nomedia file
                        // instead, and its bytes are only checksummed, since dos stays null.
                        if (!file.isDirectory()) {
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();

                            dos = new DataOutputStream(new FileOutputStream(file));
                        } else {
                            File nomediaFile = new File(entryPathPrefix + "/" + ".nomedia");
                            if (!nomediaFile.exists()) {
                                nomediaFile.createNewFile();
                            }
                        }
                        long startTime = SystemClock.uptimeMillis();
                        // The whole entry counts as done as soon as its copy begins, so the
                        // reported completed amount runs ahead by up to one entry's compressed
                        // size.
                        totalBytesRemaining -= entry.mCompressedLength;
                        while (length > 0) {

                            long numBytesToReadThisTime = length > buf.length ? buf.length : length;
                            // readFully throws EOFException if the stream ends before length
                            // bytes, which reaches the outer catch and returns false.
                            dis.readFully(buf, 0, (int) numBytesToReadThisTime);
                            crc.update(buf, 0, (int) numBytesToReadThisTime);


                            //if the bytes needs to written to the respective file,
                            // write it into file
                            if (dos != null) {
                                dos.write(buf, 0, (int) numBytesToReadThisTime);
                            }


                            length -= numBytesToReadThisTime;

                            long endTime = SystemClock.uptimeMillis();
                            long timePassed = endTime - startTime;

                            if (timePassed > 0) {
                                // Speed is bytes per millisecond of uptime for this chunk; a chunk
                                // finishing within the same millisecond publishes nothing.
                                float verifySpeed = numBytesToReadThisTime / (float) timePassed;
                                if (0 == averageVerifySpeed) {
                                    averageVerifySpeed = verifySpeed;
                                } else {
                                    averageVerifySpeed = SMOOTHING_FACTOR * verifySpeed + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                }
                                // Remaining compressed bytes divided by bytes per ms gives
                                // milliseconds; e.g. 5,000,000 bytes at 1,000 bytes/ms is 5,000
                                // ms.
                                timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                this.publishProgress(
                                        new DownloadProgressInfo(
                                                totalCompressedLength,
                                                totalCompressedLength - totalBytesRemaining,
                                                timeRemaining,
                                                averageVerifySpeed
                                        )
                                );
                            }
                            // The clock restarts after every chunk, so each sample times only the
                            // latest chunk.
                            startTime = endTime;

                            // Cancelling fails the validation, so a partly written file is
                            // never marked as validated.
                            if (this.activityRef.mCancelValidation) return false;
                        }

                        // The checksum is compared only after the full entry has been written, so
                        // a mismatching file stays on disk.
                        if (crc.getValue() != entry.mCRC32) {
                            Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName + " in file: "
                                    + entry.getZipFileName());
                            return false;
                        }
                    } finally {
                        // make sure we clean up
                        if (dis != null) {
                            dis.close();
                        }

                        if (dos != null) {
                            dos.close();
                        }
                    }
                }
            }

            return true;

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves both paths with getCanonicalPath and accepts the base itself or anything under it.
     * The separator is appended to the base first, so with base "/data/game" the path
     * "/data/gamex/f" is rejected while "/data/game/f" is accepted.
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException
    {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(basePrefix);
    }

    /**
     * Rebuilds a file from APK assets. It uses numbered parts name.001, name.002 and so on,
     * written in order into downloadFile, or else a single asset with the file's own name. Returns
     * false if opening, reading or writing a found part throws.
     */
    private boolean extractFromApk(File downloadFile)
    {
        final int BUFFER_SIZE = 256 * 1024;

        byte[] buffer = new byte[BUFFER_SIZE];

        activityRef.runOnUiThread(new Runnable()
        {
            public void run()
            {
                activityRef.setStatusText(R.string.text_copying_files);
            }
        });

        InputStream ims = null;
        FileOutputStream ofs = null;

        try {
            String filename = downloadFile.getName();
            long available=0;
            InputStream ims2 = null;

            // Probes parts from 1 until one fails to open, summing the sizes that available()
            // reports. With parts .001 to .003, opening .004 fails and partcount drops back from 4
            // to 3.
            int partcount = 1;
            while (true)
            {
                try
                {

                    String name = String.format(Locale.US, "%s.%03d", filename, partcount);
                    ims2 = activityRef.getResources().getAssets().open(name);
                    available += ims2.available();
                    partcount++;
                } catch (Exception e)
                {
                    partcount--;
                    break;
                }
                finally
                {
                    if(ims2!=null)
                        ims2.close();
                    ims2=null;
                }
            }

            // without numbered parts the asset is stored whole under its own name
            int firstPart;
            // partcount is now the number of parts found. With none, firstPart and partcount are
            // both 0, so the loop below runs once on the already opened whole asset.
            if(partcount>0)
            {
                    String name = String.format(Locale.US , "%s.%03d", filename, 1);
                    ims = activityRef.getResources().getAssets().open(name);
                    firstPart = 1;
            }
            else
            {
                ims = activityRef.getResources().getAssets().open(downloadFile.getName());
                available=ims.available();
                firstPart = 0;
            }

            // Opening the output truncates any earlier copy of the file.
            ofs = new FileOutputStream(downloadFile);

            float averageVerifySpeed = 0;
            long amountRemaining = available;
            long timeRemaining;
            long startTime = SystemClock.uptimeMillis();

            for (int partnum = firstPart; partnum <= partcount; partnum++)
            {
                // The first stream is already open, so only later parts are opened here.
                if( partnum!=firstPart )
                {
                    String name = String.format(Locale.US, "%s.%03d", filename, partnum);
                    ims = activityRef.getResources().getAssets().open(name);
                }

                int len = 0;


                // All parts are appended to the same output stream, so their order decides the
                // byte layout of the result.
                while ((len = ims.read(buffer)) > 0)
                {
                    ofs.write(buffer, 0, len);

                    long endTime = SystemClock.uptimeMillis();

                    amountRemaining -= len;

                    long timePassed = endTime - startTime;

                    if (timePassed > 0)
                    {
                        float verifySpeed = len / (float) timePassed;
                        if (0 == averageVerifySpeed)
                        {
                            averageVerifySpeed = verifySpeed;
                        } else
                        {
                            averageVerifySpeed =
                                    SMOOTHING_FACTOR * verifySpeed + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                        }
                        timeRemaining = (long) (amountRemaining / averageVerifySpeed);
                        this.publishProgress(new DownloadProgressInfo(available, available - amountRemaining, timeRemaining, averageVerifySpeed));
                    }
                    startTime = endTime;
                }
                if(ims!=null)
                {
                    try
                    {
                        ims.close();
                    } catch (IOException e)
                    {
                        // close failures are ignored
                    }
                }
                // Cleared so the finally block does not close the same stream again.
                ims=null;
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            if(ims!=null)
            {
                try
                {
                    ims.close();
                } catch (IOException e)
                {
                    // close failures are ignored
                }
            }

            if(ofs!=null)
            {
                try
                {

                    ofs.close();
                } catch (IOException e)
                {
                    // close failures are ignored
                }
            }
        }
        return true;
    }

    /**
     * Stores that the patch was validated, along with the PATCH_VERSION it was checked for, in the
     * activity's private download preferences.
     */
    private void markZipFilesAsValidated()
    {
        // apply() writes asynchronously, and the game is started right after.
        SharedPreferences.Editor preferencesEditor = activityRef.getSharedPreferences(DownloadActivity.DownPrefFile, Context.MODE_PRIVATE).edit();
        preferencesEditor.putBoolean(DownloadActivity.DownPrefZipFilesValidated, true);
        preferencesEditor.putInt(DownloadActivity.DownPrefPatchFileVersion, BuildConfig.PATCH_VERSION);

        preferencesEditor.apply();

    }
}
