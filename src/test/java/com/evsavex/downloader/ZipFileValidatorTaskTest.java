/*
 * Drives DownloadActivity's check and unpacking of the patch zip end to end. Each test launches
 * the activity behind a refused licence, writes a patch of the expected size with a small zip at
 * its tail, reports both expansion files available and drains the main looper. The tests then read
 * the extracted files, preferences, status text, LVLDL error log and next started activity. One
 * test instead hands a ContextWrapper with made-up volume lists to the static path helpers, to pin
 * which obb and data folders they pick.
 */
package com.evsavex.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evsavex.titanquest.MainActivity;
import com.evsavex.titanquest.R;
import com.evsavex.titanquest.TestSupport;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Validation and extraction of the patch zip, behind the licence check and the expansion files. */
@RunWith(RobolectricTestRunner.class)
public class ZipFileValidatorTaskTest {
    /**
     * Byte length the patch file must have; writePatch pads every test zip out to it, while the
     * wrong-size case uses 10 bytes.
     */
    private static final long PATCH_SIZE = 79692393L;
    /**
     * The five folders a data folder is checked for; dataDir creates the first N of them, so
     * passing 4 leaves Videos out.
     */
    private static final String[] DATA_FOLDERS = {"Database", "Settings", "Shaders", "Text", "Videos"};

    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The task's background work runs at once, so its result is there when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void goodPatchIsExtractedAndLaterLaunchesStartGameAtOnce() throws Exception {
        // Folder entries are names ending in a slash with null content, so Settings, Shaders and
        // Videos arrive empty.
        File patch = writePatch(zip("Database/records.dat", "records", "Settings/", null, "Shaders/", null,
                "Text/en.txt", "hello", "Videos/", null));
        DownloadActivity download = TestSupport.launcherBehindLicence();
        expansionFilesAvailable(download);

        String data = DownloadActivity.getDataPath(download);
        assertEquals("records", new String(Files.readAllBytes(new File(data, "Database/records.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals("hello", new String(Files.readAllBytes(new File(data, "Text/en.txt").toPath()), StandardCharsets.UTF_8));
        // Videos held no files in the zip, yet a .nomedia marker is expected inside it after
        // extraction.
        assertTrue(new File(data, "Videos/.nomedia").exists());
        SharedPreferences prefs = download.getSharedPreferences(DownloadActivity.DownPrefFile, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean(DownloadActivity.DownPrefZipFilesValidated, false));
        // The patch's version is stored next to the validated flag; it is the same number
        // TestSupport uses to name the patch file.
        assertEquals(101134, prefs.getInt(DownloadActivity.DownPrefPatchFileVersion, 0));
        assertGameStarted(download);
        ArcProgress arc = download.findViewById(R.id.progressBar);
        // PATCH_SIZE / 2 is 39846196 after integer division, just under half of 79692393, so 49
        // matches a percentage rounded down; 79692393 / 1048576 is 76.0 and the half 38.0, the MB
        // figures expected.
        download.setUnzipProgress(new DownloadProgressInfo(PATCH_SIZE, PATCH_SIZE / 2, 0, 0));
        assertEquals(49, arc.getProgress());
        assertEquals("38.0 MB / 76.0 MB", arc.getBottomText());
        assertTrue(download.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // With the patch deleted, a second launch still goes straight to the game, since the
        // stored flag and version mark the data as extracted, and no status text view is found on
        // its screen.
        assertTrue(patch.delete());
        DownloadActivity next = TestSupport.launcherBehindLicence();
        expansionFilesAvailable(next);
        assertGameStarted(next);
        assertNull(next.findViewById(R.id.statusText));
    }

    @Test
    public void badCrcEscapingEntryWrongSizeAndCancelFailValidation() throws Exception {
        // Flips the lowest bit of the CRC recorded for Text/en.txt in the central directory, so
        // the stored data no longer matches it.
        byte[] badCrc = zip("Text/en.txt", "hello");
        badCrc[centralHeader(badCrc) + 16] ^= 1;
        // Four launches in turn: a checksum mismatch, an entry that climbs out of the data folder,
        // a patch file of the wrong size, and a good patch canceled during extraction. reasons
        // holds the start of the one error each should log, null where none is expected.
        byte[][] patches = {badCrc, zip("../escape.txt", "outside"), null, zip("Text/en.txt", "hello")};
        String[] reasons = {"CRC does not match", "Entry path outside of data folder", null, null};
        for (int i = 0; i < patches.length; i++) {
            // Overwrites the previous patch with a 10-byte file, so size alone fails it.
            if (patches[i] == null) {
                TestSupport.expansionFile(app, false, 10);
            } else {
                writePatch(patches[i]);
            }
            ShadowLog.clear();
            DownloadActivity download = TestSupport.launcherBehindLicence();
            // The last patch is good, but the screen closes while it is extracted.
            download.mCancelValidation = i == 3;
            expansionFilesAvailable(download);

            assertEquals(download.getString(R.string.text_validation_failed), ((TextView) download.findViewById(R.id.statusText)).getText().toString());
            assertFalse(download.getSharedPreferences(DownloadActivity.DownPrefFile, Context.MODE_PRIVATE)
                    .getBoolean(DownloadActivity.DownPrefZipFilesValidated, false));
            assertNull(shadowOf(download).getNextStartedActivity());
            List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("LVLDL").stream().filter(item -> item.type == Log.ERROR).collect(Collectors.toList());
            // Exactly one error for the bad CRC or the escaping path, none for the wrong size or
            // the cancel.
            assertEquals(reasons[i] == null ? 0 : 1, errors.size());
            assertTrue(reasons[i] == null || errors.get(0).msg.startsWith(reasons[i]));
        }
        // ../escape.txt would land beside the data folder if extracted; its absence shows the
        // entry was refused before writing.
        assertFalse(new File(new File(DownloadActivity.getDataPath(app)).getParentFile(), "escape.txt").exists());
    }

    @Test
    public void writePermissionIsAskedThriceThenSettingsAreOfferedAndGrantExtracts() throws Exception {
        writePatch(zip("Text/en.txt", "hello"));
        // A folder where the write test wants its file makes the data folder unwritable.
        new File(DownloadActivity.getDataPath(app), "PermissionTest").mkdirs();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // This launch denies every request: each denial through request code 1 is followed by
        // another request for the same permission, three in all.
        DownloadActivity denied = TestSupport.launcherBehindLicence();
        expansionFilesAvailable(denied);
        for (int asked = 1; asked <= 3; asked++) {
            assertArrayEquals(write, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
            denied.onRequestPermissionsResult(1, write, new int[] {PackageManager.PERMISSION_DENIED});
        }
        // After the third denial a dialog with the write-permission title appears; its positive
        // button leads to the app's page in the system settings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(denied.getString(R.string.explainWritePermissionTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skips the permission-request intents the three requests left on the started list.
        Intent settings = TestSupport.nextStartedPastPermissionRequests(denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // A new launch meets the same unwritable folder, but a grant reported through the callback
        // lets extraction go ahead and the game start.
        DownloadActivity granted = TestSupport.launcherBehindLicence();
        expansionFilesAvailable(granted);
        granted.onRequestPermissionsResult(1, write, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(DownloadActivity.getDataPath(app), "Text/en.txt").exists());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedPastPermissionRequests(granted).getComponent().getClassName());
    }

    @Test
    public void obbAndDataPathsChooseFirstValidFolder() throws Exception {
        File root = app.getCacheDir();
        Storage storage = new Storage(app, new File(root, "default/obb"), new File(root, "default/files"));
        File unmounted = new File(root, "unmounted");
        File internal = new File(root, "internal");
        File sdcard = new File(root, "sdcard");
        File usb = new File(root, "usb");
        ShadowEnvironment.setExternalStorageState(unmounted, Environment.MEDIA_UNMOUNTED);
        for (File mounted : new File[] {internal, sdcard, usb}) {
            ShadowEnvironment.setExternalStorageState(mounted, Environment.MEDIA_MOUNTED);
        }
        // Expansion file names as the downloader library forms them, for the main and patch
        // versions the app uses.
        String main = Helpers.getExpansionAPKFileName(app, true, 101113);
        String patch = Helpers.getExpansionAPKFileName(app, false, 101134);

        // The first non-null entry that is mounted and holds both expansion files wins: unmounted
        // is skipped, internal lacks the patch, sdcard qualifies before usb. The answer is the obb
        // folder with no trailing separator.
        storage.obbDirs = new File[] {null, obbDir(unmounted, main, patch), obbDir(internal, main, "notes.txt"),
                obbDir(sdcard, main, patch), obbDir(usb, main, patch)};
        assertEquals(new File(sdcard, "obb").toString(), DownloadActivity.getObbPath(storage));
        storage.obbDirs = new File[] {obbDir(unmounted, main, patch), obbDir(internal, main, "notes.txt")};
        assertEquals(storage.defaultObbDir.toString(), DownloadActivity.getObbPath(storage));
        // A list with a single non-null entry returns that entry as is, even on an unmounted
        // volume.
        storage.obbDirs = new File[] {null, new File(unmounted, "obb")};
        assertEquals(new File(unmounted, "obb").toString(), DownloadActivity.getObbPath(storage));

        // Only usb's folder is expected: internal has four of the five data folders, sdcard's
        // holds all five but is named data, and usb comes before unmounted. getDataPath ends its
        // answer with a separator.
        storage.dataDirs = new File[] {null, dataDir(internal, "files", 4), dataDir(sdcard, "data", 5),
                dataDir(usb, "files", 5), dataDir(unmounted, "files", 5)};
        assertEquals(new File(usb, "files") + File.separator, DownloadActivity.getDataPath(storage));
        storage.dataDirs = new File[] {dataDir(internal, "files", 4), new File(root, "empty/files")};
        assertEquals(storage.defaultDataDir + File.separator, DownloadActivity.getDataPath(storage));
        // As with obb folders, a sole non-null entry is returned though it holds no data folders.
        storage.dataDirs = new File[] {null, new File(root, "empty/files")};
        assertEquals(new File(root, "empty/files") + File.separator, DownloadActivity.getDataPath(storage));
    }

    /** A device's storage: the app's obb and data folders on each of its volumes. */
    private static class Storage extends ContextWrapper {
        final File defaultObbDir;
        final File defaultDataDir;
        /**
         * Lists set per case; null entries stand for volumes the system reports without a folder.
         */
        File[] obbDirs;
        File[] dataDirs;

        Storage(Context base, File defaultObbDir, File defaultDataDir) {
            super(base);
            this.defaultObbDir = defaultObbDir;
            this.defaultDataDir = defaultDataDir;
        }

        @Override
        public File[] getObbDirs() {
            return obbDirs;
        }

        @Override
        public File getObbDir() {
            return defaultObbDir;
        }

        @Override
        public File[] getExternalFilesDirs(String type) {
            return dataDirs;
        }

        @Override
        public File getExternalFilesDir(String type) {
            return defaultDataDir;
        }
    }

    /**
     * Creates the volume's obb folder if needed and empties it, so each case sees exactly the
     * listed files even though folders are reused between cases.
     */
    private static File obbDir(File volume, String... files) throws IOException {
        File dir = new File(volume, "obb");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        for (String file : files) {
            new File(dir, file).createNewFile();
        }
        return dir;
    }

    private static File dataDir(File volume, String name, int dataFolders) {
        File dir = new File(volume, name);
        for (int i = 0; i < dataFolders; i++) {
            new File(dir, DATA_FOLDERS[i]).mkdirs();
        }
        return dir;
    }

    /** The main file, then the patch file, reported available: validation starts. */
    private static void expansionFilesAvailable(DownloadActivity download) {
        // The first report is for the main file; any activity it starts is dropped, so later
        // assertions see only what the patch report leads to.
        download.onExpansionFileAvailable();
        shadowOf(download).getNextStartedActivity();
        download.onExpansionFileAvailable();
        // Runs the work queued on the main thread meanwhile, including the task's handling of its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameStarted(DownloadActivity download) {
        assertEquals(MainActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    /** The zip goes at the end of a file of the patch's exact size; zip readers skip what lies before. */
    private File writePatch(byte[] zip) throws IOException {
        // TestSupport makes a sparse file of the full patch size at the patch's download path; the
        // zip then overwrites its tail.
        File patch = TestSupport.expansionFile(app, false, PATCH_SIZE);
        try (RandomAccessFile file = new RandomAccessFile(patch, "rw")) {
            file.seek(PATCH_SIZE - zip.length);
            file.write(zip);
        }
        return patch;
    }

    /** Name and content pairs; a null content makes a folder entry. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Reads entries two at a time, so the argument count must be even.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Offset of the first central directory header, whose CRC field lies 16 bytes in. */
    private static int centralHeader(byte[] zip) {
        for (int i = 0; ; i++) {
            // 'P', 'K', 1, 2 is the zip format's central directory header signature; the loop has
            // no bound, so the bytes must contain one.
            if (zip[i] == 'P' && zip[i + 1] == 'K' && zip[i + 2] == 1 && zip[i + 3] == 2) {
                return i;
            }
        }
    }
}
