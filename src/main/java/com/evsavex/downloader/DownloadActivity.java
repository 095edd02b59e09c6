/*
 * Decides whether the game's data is ready, fetching expansion files first on Google builds and
 * then launching MainActivity. On Google builds, onCreate starts a license check;
 * initializeAfterLicenseCheck then asks GooglePlayExpansionFiles for the main file, and the
 * callbacks request the patch file before calling validateGameFiles. validateGameFiles starts the
 * game at once if the stored flag, the stored patch version and the five data folders all check
 * out. Otherwise it clears the flag, shows the progress layout, asks for storage permission only
 * if a test write fails, and runs ZipFileValidatorTask. The static getObbPath and getDataPath pick
 * one directory when the device offers several storage volumes.
 */
package com.evsavex.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evsavex.titanquest.BuildConfig;
import com.evsavex.titanquest.MainActivity;
import com.evsavex.titanquest.ProductFlavorsConfig;
import com.evsavex.titanquest.R;
import com.evsavex.titanquest.util.TQLicenseChecker;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.hg.googleplayexpansionfiles.GooglePlayExpansionFiles;
import com.hg.googleplayexpansionfiles.GooglePlayExpansionFilesCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the expansion-file callback so the helper can report back through
 * onExpansionFileAvailable and onExpansionFileDownloadCanceled.
 */
public class DownloadActivity extends Activity  implements GooglePlayExpansionFilesCallback{
    /**
     * The name of the shared preferences used by the downloader.
     */
    public static final String DownPrefFile = "DownPrefFile";
    /**
     * Shared by the instance methods and the static path helpers for every log call.
     */
    private static final String TAG = "TitanQuest_Downloader";

    /**
     * The preference to know if the ZIP files have been installed correctly.
     */
    public static final String DownPrefZipFilesValidated = "DownPrefZipFilesValidated";

    /**
     * The preference to save current patch file version.
     */
    public static final String DownPrefPatchFileVersion = "DownPrefPatchFileVersion";
    /**
     * Both views stay null until initializeDownloadUI inflates the layout, so setStatusText and
     * setProgressVisibility check for null before using them.
     */
    private ArcProgress arcProgress;
    private TextView statusText;

    /**
     * Set to true to cause the validation task to exit.
     */
    public boolean mCancelValidation = false;

    /**
     * Matched in onRequestPermissionsResult so only this activity's storage request is handled.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;

    /**
     * These two flags tell the callback which file has just arrived: the first
     * onExpansionFileAvailable means the main file, the second means the patch file.
     */
    private boolean isMainDownloaded = false;
    private boolean isPatchDownloaded = false;
    /**
     * Counts re-requests after a denial. The first prompt comes from validateGameFiles with the
     * count at 0. A denial then re-requests at 0 and again at 1. A third denial finds 2, which is
     * not below 2, and shows the settings dialog, so the user sees at most three system prompts.
     */
    private int numberPermissionRequests = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google builds check the license before the download is initialized.
        if (MainActivity.isGoogleBuild(this)) {
            TQLicenseChecker.getInstance().startLicenseCheck(this);
        } else {
            initializeDownload();
        }
    }

    /**
     * Posts its work to the UI thread because it changes window attributes and later inflates
     * views, so a caller on any thread can invoke it.
     */
    public void initializeAfterLicenseCheck() {
        ProductFlavorsConfig.init();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // Keeps the screen on, and turns it on, so the device does not sleep during a long
                // download or unzip.
                params.flags |=
                        (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                // The changed attributes are set back on the window so that the new flags take
                // effect.
                getWindow().setAttributes(params);

                initializeDownload();
            }
        });
    }

    private void initializeDownload() {
        // Google builds fetch expansion files before validating; all other builds validate the
        // files already on storage.
        if(MainActivity.isGoogleBuild(this))
        {
            // The true argument selects the main expansion file, checked against the main version
            // and expected size from BuildConfig; this activity serves as both the context and the
            // callback.
            GooglePlayExpansionFiles googlePlayExpansionFiles = new GooglePlayExpansionFiles();
            String applicationPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
            // Check for the main expansion file.
            googlePlayExpansionFiles.checkForExpansionFiles(this, this, true, Integer.toString(BuildConfig.MAIN_VERSION), Long.toString(BuildConfig.MAIN_FILE_SIZE), applicationPublicKey);
        }
        else
            validateGameFiles();
    }

    @Override
    public void onExpansionFileAvailable() {
        // Trace: on the first call both flags are false, so only isMainDownloaded becomes true and
        // the patch file is requested. On the second call main is true and patch is false, so
        // patch becomes true and validation starts. Any later call also goes straight to
        // validation.
        if(isMainDownloaded && !isPatchDownloaded)
            isPatchDownloaded = true;

        isMainDownloaded = true;

        if(!isPatchDownloaded)
        {
            String applicationPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
            // Check for the patch expansion file.
            new GooglePlayExpansionFiles().checkForExpansionFiles(this, this, false, Integer.toString(BuildConfig.PATCH_VERSION), Long.toString(BuildConfig.PATCH_FILE_SIZE), applicationPublicKey);
        }
        else {
            validateGameFiles();
        }
    }

    @Override
    public void onExpansionFileDownloadCanceled() {
        Log.w(TAG,"Expansion File Download canceled.");
        // A cancelled download closes the activity without starting the game.
        finish();
    }

    /**
     * Tests whether the user needs to be asked for the WRITE_EXTERNAL_STORAGE permission.
     */
    private boolean needsWriteExternalStoragePermission()
    {
        // Writes a small file into the data path. An IOException is taken to mean there is no
        // write access, which is the only case where this returns true.
        Log.d(TAG,"Check if write permission is necessary.");
        String dataPath = getDataPath(this);
        File permissionTestFile = new File(dataPath, "PermissionTest");
        boolean canWrite = true;
        try {
            // Try-with-resources closes the writer before the delete below runs.
            try (FileWriter permissionTestWriter = new FileWriter(permissionTestFile)) {
                permissionTestWriter.write("TestForPermission");
            }
        } catch (IOException e) {
            Log.w(TAG,"Error writing to dataPath: '" + dataPath + "' File: " + permissionTestFile, e);
            canWrite = false;
        }

        if (canWrite) {
            // Try deleting the permission test file created above.
            if (! permissionTestFile.delete()) {
                Log.w(TAG,"Could not delete permission test file for some reason.");
            }
        }

        // If the test failed we need to ask for write permission.
        return !canWrite;
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission
     */
    private void requestWriteExternalStoragePermission() {
        Log.d(TAG,"Request Write permission.");
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_REQUEST_CODE);
    }

    private boolean hasWriteExternalStoragePermission()
    {
        // validateGameFiles runs the test write only when this reports the permission as not
        // granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled permission interaction delivers empty arrays, which the next check handles
        // by returning before grantResults[0] is read.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Leave if the permissions are cancelled or cannot be requested.
        if (permissions.length == 0)
            return;

        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            Log.d(TAG,"Received Storage Permission request result.");
            // Index 0 is safe here because the request asks for exactly one permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                validateZipFiles();
            }
            else if (numberPermissionRequests < 2)
            {
                //Rerequest permission to show the system dialog again
                numberPermissionRequests++;
                requestWriteExternalStoragePermission();
            }
            else
            {
                //The user declined repeatedly, so point them to the app settings.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Both buttons end the activity, so validation is not retried until the app is
                // started again.
                alert.setTitle(R.string.explainWritePermissionTitle);
                alert.setMessage(R.string.explainWritePermission);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The "package:" URI tells the settings screen which app's details page to
                        // open.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // These flags open settings as a separate task that stays out of this
                        // app's history and the recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        finish();
                    }
                });
                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set first in teardown so the validation task can see the request to stop while the
        // activity shuts down.
        this.mCancelValidation = true;
        super.onDestroy();

        if(MainActivity.isGoogleBuild(this)) {
            // Only Google builds start the license check, so only they notify the checker here.
            TQLicenseChecker.getInstance().onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is ignored on this screen.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Updates the progress display while the zip files are processed.
     * @param progress: current progress info
     */
    public void setUnzipProgress(DownloadProgressInfo progress) {
        // The value is multiplied before dividing so the integer division keeps whole percentages:
        // 250 of 1000 gives 25000 / 1000 = 25. mOverallTotal must be non-zero.
        arcProgress.setProgress((int) ((progress.mOverallProgress * 100) / progress.mOverallTotal));
        // The text under the arc comes from the library's progress string for the same two values.
        arcProgress.setBottomText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    private void validateGameFiles()
    {
        // The fast path skips the UI and permission steps entirely when earlier validation still
        // holds.
        if (isZipFilesValidated()) {
            startGame();
        } else {
            // The flag is cleared before validation starts, so an interrupted run leaves it false
            // and the next launch validates again.
            markZipFilesInvalid();
            // The layout is inflated before the permission or validation step so the progress and
            // status views exist for them.
            initializeDownloadUI();

            // Check write permission
            if (!hasWriteExternalStoragePermission() && needsWriteExternalStoragePermission())
                requestWriteExternalStoragePermission();
            else
                validateZipFiles();
        }
    }

    public void startGame()
    {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the downloader from the back stack, so leaving the game does not
        // return here.
        finish();
    }

    private void validateZipFiles()
    {
        Log.d(TAG,"Unzip patch file.");
        // Each call builds a new task for this activity and passes a plain Object as the only
        // argument.
        new ZipFileValidatorTask(this).execute(new Object());
    }

    private void initializeDownloadUI()
    {
        setContentView(R.layout.download);
        arcProgress = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
    }
    private void markZipFilesInvalid()
    {
        SharedPreferences.Editor editor = getSharedPreferences(DownPrefFile, Context.MODE_PRIVATE).edit();
        editor.putBoolean(DownPrefZipFilesValidated, false);
        // apply writes the preference asynchronously; the in-memory value is updated at once for
        // later reads.
        editor.apply();
    }

    private boolean isZipFilesValidated()
    {
        SharedPreferences sharedPref = getSharedPreferences(DownPrefFile, Context.MODE_PRIVATE);
        // Missing keys default to false and 0, so a fresh install never counts as validated. A
        // change in BuildConfig.PATCH_VERSION also forces revalidation: a stored 3 against a build
        // value of 4 means an update is needed.
        boolean patchFlag = sharedPref.getBoolean(DownPrefZipFilesValidated, false);
        int currentPatchVersion = sharedPref.getInt(DownPrefPatchFileVersion, 0);
        boolean patchNeedsUpdate = currentPatchVersion != BuildConfig.PATCH_VERSION;

        // The directory scan comes last, so it runs only when both preference checks pass.
        return patchFlag && !patchNeedsUpdate && containsAllDataDirs(new File(getDataPath(this)));
    }

    public void setStatusText(int resourceID)
    {
        if(statusText !=null)
            statusText.setText(resourceID);
    }

    public void setProgressVisibility(int visibility)
    {
        if(arcProgress!=null)
            arcProgress.setVisibility(visibility);
    }

    /**
     *  Returns the location of the obb directory on storage
     * @param c
     * @return String
     */
    public static String getObbPath(Context c)
    {
        // See comment in getDataPath()
        List<File> possibleObbDirs = new ArrayList<>(Arrays.asList(c.getObbDirs()));
        // Nulls, which mark unavailable volumes, are removed back to front so each removal does
        // not shift entries not yet visited.
        for(int i = possibleObbDirs.size() - 1; i >=0; i--)
        {
            if (possibleObbDirs.get(i) == null)
                possibleObbDirs.remove(i);
        }

        // A single remaining directory is returned without checking its contents.
        if(possibleObbDirs.size() == 1)
        {
            Log.d(TAG,"Return only obb dir available: " + possibleObbDirs.get(0).toString());
            return possibleObbDirs.get(0).toString();
        }

        List<File> validObbDirs = new ArrayList<>();

        for (File dir : possibleObbDirs)
        {
            // Volumes that are not mounted are skipped before their files are listed.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                continue;

            List<File> dirFiles = new ArrayList<>(Arrays.asList(dir.listFiles()));

            if (dirFiles.size() < 2) // We need at least two files being present to be valid.
                continue;

            boolean containsMain = false;
            boolean containsPatch = false;
            for (File f : dirFiles)
            {
                String fileName = f.getName();
                // Which names count depends on the download type. External looks for resources.arc
                // and patch.zip. Default uses the library's expansion file names for the main and
                // patch versions. Any other type never matches, so its directories are never
                // valid.
                switch (ProductFlavorsConfig.DownType)
                {
                    case External:
                        if (fileName.equalsIgnoreCase("resources.arc"))
                            containsMain = true;

                        if(fileName.equalsIgnoreCase("patch.zip"))
                            containsPatch = true;
                        break;

                    case Default:
                        if (fileName.equalsIgnoreCase(Helpers.getExpansionAPKFileName(c, true, BuildConfig.MAIN_VERSION)))
                            containsMain = true;

                        if(fileName.equalsIgnoreCase(Helpers.getExpansionAPKFileName(c, false, BuildConfig.PATCH_VERSION)))
                            containsPatch = true;
                        break;

                    default:
                        break;
                }

                // Scanning stops once both files have been seen.
                if(containsMain && containsPatch)
                    break;
            }

            if(containsMain && containsPatch)
            {
                Log.d(TAG,"Found valid obb dir at: " + dir.toString());
                validObbDirs.add(dir);
            }
        }

        // The first valid directory, in getObbDirs order, wins; with none, the context's default
        // obb directory is returned.
        if(validObbDirs.size() > 0)
        {
            Log.d(TAG,"Return the valid found obb dir: " + validObbDirs.get(0).toString());
            return validObbDirs.get(0).toString();
        }
        else
        {
            Log.d(TAG,"No valid obb dir found, return default obb dir: " + c.getObbDir().toString());
            return c.getObbDir().toString();
        }
    }

    /**
     *  Gets the location of the data directory on storage
     * @param c
     * @return String
     */
    public static String getDataPath(Context c)
    {
        // There can be several external storage devices available, e.g. devices with built-in flash memory
        // plus SD card. getExternalFilesDirs allows choosing a particular storage device; passing in null
        // returns the app's files paths for all external storage devices including the built-in flash memory:
        //
        // File[] storagePaths = current_android_activity.getExternalFilesDirs(null);
        //
        // For built-in flash memory the index is 0, for the first connected storage device e.g. SD-card it is 1
        // and so on. Entries for storage devices that are not available are null.
        List<File> possibleDataDirs = new ArrayList<>(Arrays.asList(c.getExternalFilesDirs(null)));
        // Removes null entries back to front, the same way getObbPath does.
        for(int i = possibleDataDirs.size() - 1; i >=0; i--) {
            if (possibleDataDirs.get(i) == null)
                possibleDataDirs.remove(i);
        }

        // A single candidate is returned without checking its contents.
        if(possibleDataDirs.size() == 1 && possibleDataDirs.get(0)!=null)
        {
            String dataPath = correctFolderPath(possibleDataDirs.get(0).toString());
            Log.d(TAG,"Return the only found data dir: " + dataPath);
            return dataPath;
        }

        List<File> validDataDirs = new ArrayList<>();

        for (File dir : possibleDataDirs)
        {
            // A candidate counts only if it is a non-empty directory named "files" that holds all
            // five data folders.
            if (!dir.isFile()
                    && dir.listFiles() != null
                    && dir.listFiles().length != 0
                    && dir.getName().equals("files")
                    && containsAllDataDirs(dir))
            {
                Log.d(TAG,"Add the valid data dir at: " + dir.toString());
                validDataDirs.add(dir);
            }
        }

        // The first valid directory wins; otherwise the result falls back to
        // getExternalFilesDir(null).
        if(validDataDirs.size() > 0)
        {
            String dataPath = correctFolderPath(validDataDirs.get(0).toString());
            Log.d(TAG,"Return the valid data dir: " + dataPath);
            return dataPath;
        }
        else
        {
            String dataPath = correctFolderPath(c.getExternalFilesDir(null).toString());
            Log.d(TAG,"No valid data dir found, return default data dir: " + dataPath);
            return dataPath;
        }
    }

    /**
     * Ensures exactly one trailing separator so callers can append file names: "a/b" becomes
     * "a/b/", and "a/b/" is left unchanged.
     */
    private static String correctFolderPath(String path)
    {
        if(!path.endsWith(File.separator))
            return path + File.separator;
        else
            return path;
    }

    private static boolean containsAllDataDirs(File folder)
    {
        // Counts down from five; each subfolder with one of the five required names decrements the
        // count.
        int expectedDirs = 5;
        for (File subFolder : folder.listFiles())
        {
            if (subFolder.isFile())
                continue;

            String folderPath = subFolder.toString();
            if (folderPath.endsWith("/")) // Remove possible trailing slash
                folderPath = folderPath.substring(0, folderPath.length()-2);
            // The folder name is the last "/" segment of the path: ".../files/Shaders" yields
            // "Shaders".
            String folderName = folderPath.split("/")[folderPath.split("/").length-1];
            if (     folderName.equals("Database")
                     || folderName.equals("Settings")
                     || folderName.equals("Shaders")
                     || folderName.equals("Text")
                     || folderName.equals("Videos"))
            {
                // Returns as soon as the fifth match is counted, without listing the remaining
                // entries.
                if(--expectedDirs == 0)
                    return true;
            }
        }
        // Reached when fewer than five matching subfolders were found.
        return false;
    }
}
