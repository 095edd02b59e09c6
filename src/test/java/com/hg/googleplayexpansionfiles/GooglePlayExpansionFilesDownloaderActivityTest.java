/*
 * Exercises the expansion file screen through the launcher. initializeAfterLicenseCheck starts the
 * screen for the main file, and a helper builds the screen from that intent. Further helpers
 * answer its permission requests and read its status text and buttons from the layout that holds
 * the status text. setUp calls TestSupport.freshProcess, runs AsyncTask work at once on the test
 * thread and gets the launcher, while idle drains the main looper. Tests that expect a download
 * first build ApkDownloaderService and register its binder, which must happen before mainScreen.
 */
package com.hg.googleplayexpansionfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.downloader.DownloadActivity;
import com.evsavex.titanquest.TestSupport;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

/** The expansion file check and download screen, started by the launcher behind its licence check. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayExpansionFilesDownloaderActivityTest {
    /**
     * The screen asks for READ first and WRITE after it, and answerPermission checks that order.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private DownloadActivity launcher;
    /**
     * Set only by startDownloadService; tests that never call it have no service to bind.
     */
    private ServiceController<ApkDownloaderService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work then runs on the calling thread as soon as it is executed, instead of on
        // a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launcher = TestSupport.launcherBehindLicence();
    }

    @Test
    public void presentFilesCompleteAtOnceFromMainToPatchToValidation() throws Exception {
        // Files written at these exact lengths pass the size check, so both screens finish at
        // once; the retry test shows that a 10-byte main file does not pass.
        TestSupport.expansionFile(app, true, 1352929976L);
        TestSupport.expansionFile(app, false, 79692393L);
        launcher.initializeAfterLicenseCheck();
        idle();

        // The main file is checked first, flagged by is.main; the patch comes second.
        Intent mainCheck = shadowOf(launcher).getNextStartedActivity();
        assertTrue(mainCheck.getBooleanExtra("com.hg.googleplayexpansionfiles.extra.is.main", false));
        GooglePlayExpansionFilesDownloaderActivity mainScreen = screen(mainCheck);
        assertTrue(mainScreen.isFinishing());

        Intent patchCheck = shadowOf(launcher).getNextStartedActivity();
        assertFalse(patchCheck.getBooleanExtra("com.hg.googleplayexpansionfiles.extra.is.main", true));
        // The patch screen is expected to carry this OBB version as a string extra.
        assertEquals("101134", patchCheck.getStringExtra("com.hg.googleplayexpansionfiles.extra.obb.version"));
        assertTrue(screen(patchCheck).isFinishing());
        // Validation began: this patch is all zeros, not a zip.
        assertEquals(app.getString(com.evsavex.titanquest.R.string.text_validation_failed), text(launcher, com.evsavex.titanquest.R.id.statusText));

        // Calling the main check's completion callback again by its id afterwards opens no further
        // screen.
        GooglePlayExpansionFiles.runCallbackOnExpansionFileAvailable(
                mainCheck.getIntExtra("com.hg.googleplayexpansionfiles.extra.callback.completed.id", 0));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void missingFileIsDownloadedByServiceWhichReportsUnlicensedThenCellularResume() {
        // The service must be registered before the screen is built, so that its bind finds it.
        startDownloadService();
        GooglePlayExpansionFilesDownloaderActivity screen = mainScreen();
        answerPermission(screen, READ, PackageManager.PERMISSION_GRANTED);
        // With both permissions granted, the screen starts the download service, which is read
        // below.
        answerPermission(screen, WRITE, PackageManager.PERMISSION_GRANTED);
        idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ApkDownloaderService.class.getName(), start.getComponent().getClassName());
        // startCommand hands the captured start intent to the service, with flags 0 and start id
        // 1.
        service.withIntent(start).startCommand(0, 1);
        idle();
        // The service ends in unlicensed here; only the resume button is shown.
        assertEquals(screen.getString(R.string.state_failed_unlicensed), status(screen));
        assertShown(screen, false, true, false);
        // The service's alarm restarts it.
        new ApkAlarmReceiver().onReceive(app, new Intent());
        assertEquals(ApkDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // State 8 asks for cellular consent. Resume opens the cellular dialog, and accepting it
        // restarts the work, which again ends unlicensed.
        screen.onDownloadStateChanged(8);
        button(screen, R.string.text_button_resume).performClick();
        AlertDialog cellular = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_cellular_title), shadowOf(cellular).getTitle().toString());
        cellular.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(screen.getString(R.string.state_failed_unlicensed), status(screen));

        // In state 7, paused by request, resume opens no new dialog: the latest dialog is still
        // the cellular one.
        screen.onDownloadStateChanged(7);
        button(screen, R.string.text_button_resume).performClick();
        idle();
        assertSame(cellular, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(screen.getString(R.string.state_failed_unlicensed), status(screen));
    }

    @Test
    public void deniedPermissionOffersSettingsAndRationaleRetriesOrCountsAsDenial() {
        GooglePlayExpansionFilesDownloaderActivity screen = mainScreen();
        // READ denied with no rationale to show: failure text, no progress bar, resume or retry,
        // and a button to the app's settings.
        answerPermission(screen, READ, PackageManager.PERMISSION_DENIED);
        assertEquals(screen.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED), status(screen));
        assertShown(screen, false, false, false);
        button(screen, R.string.T_ANDROIDM_PERMISSION_SETTINGS).performClick();
        Intent settings = TestSupport.nextStartedPastPermissionRequests(screen);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // With a rationale due, denial shows a dialog of the read text and the sure text joined by
        // one space.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        screen = mainScreen();
        int firstRequest = answerPermission(screen, READ, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.T_ANDROIDM_PERMISSION_OBB_READ) + " " + screen.getString(R.string.T_ANDROIDM_PERMISSION_SURE),
                shadowOf(rationale).getMessage().toString());
        // Accepting the rationale requests again, with a larger request code than the first.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(answerPermission(screen, READ, PackageManager.PERMISSION_DENIED) > firstRequest);
        // Cancelling the second rationale counts as denial: the failure text and the settings
        // button return.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(screen.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED), status(screen));
        assertEquals(View.VISIBLE, button(screen, R.string.T_ANDROIDM_PERMISSION_SETTINGS).getVisibility());
    }

    @Test
    public void statesShowTheirTextAndButtons() throws Exception {
        GooglePlayExpansionFilesDownloaderActivity screen = mainScreen();
        // Columns are the state number, the expected status text, then whether the progress bar,
        // resume and retry are visible. 8 and 9 share a text, and 5 shows validation failed while
        // no file is present.
        Object[][] states = {
                {1, R.string.state_idle, true, false, false},
                {2, R.string.state_fetching_url, true, false, false},
                {3, R.string.state_connecting, true, false, false},
                {4, R.string.state_downloading, true, false, false},
                {5, R.string.text_validation_failed, false, false, true},
                {6, R.string.state_paused_network_unavailable, false, true, false},
                {7, R.string.state_paused_by_request, false, true, false},
                {8, R.string.state_require_cellular_permission, false, true, false},
                {9, R.string.state_require_cellular_permission, false, true, false},
                {10, R.string.state_paused_wifi_disabled, false, true, false},
                {11, R.string.state_paused_wifi_unavailable, false, true, false},
                {12, R.string.state_paused_roaming, false, true, false},
                {13, R.string.state_paused_network_setup_failure, false, true, false},
                {14, R.string.state_paused_sdcard_unavailable, false, true, false},
                {15, R.string.state_failed_unlicensed, false, true, false},
                {16, R.string.state_failed_fetching_url, false, false, true},
                {17, R.string.state_failed_sdcard_full, false, false, true},
                {18, R.string.state_failed_cancelled, false, false, true},
                {19, R.string.state_failed, false, false, true},
                {20, R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED, false, false, true},
                {21, R.string.state_unknown, true, false, false}};
        for (Object[] state : states) {
            screen.onDownloadStateChanged((Integer) state[0]);
            assertEquals("state " + state[0], screen.getString((Integer) state[1]), status(screen));
            assertShown(screen, (Boolean) state[2], (Boolean) state[3], (Boolean) state[4]);
        }

        // States 8, 9 and 12 all offer the cellular dialog on resume; its negative button closes
        // it.
        for (int cellularState : new int[] {8, 9, 12}) {
            screen.onDownloadStateChanged(cellularState);
            button(screen, R.string.text_button_resume).performClick();
            AlertDialog cellular = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(cellular.isShowing());
            cellular.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(cellular.isShowing());
        }

        // A total of 104857600 bytes is 100 * 1048576 and progress of 52428800 is 50 * 1048576,
        // shown as 50.0 MB / 100.0 MB, so one MB here is 1048576 bytes.
        screen.onDownloadProgress(new DownloadProgressInfo(104857600L, 52428800L, 0, 0));
        assertEquals(screen.getString(R.string.state_downloading) + " (50.0 MB / 100.0 MB)", status(screen));

        TestSupport.expansionFile(app, true, 1352929976L);
        // With a right-sized main file, state 5 now means completed rather than validation failed.
        screen.onDownloadStateChanged(5);
        assertEquals(screen.getString(R.string.state_completed), status(screen));
        assertFalse(screen.isFinishing());
        // The screen finishes only after a delay, within one second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void retryDeletesFileAndChecksAgainAndBackCancels() throws Exception {
        startDownloadService();
        shadowOf(app).grantPermissions(READ, WRITE);
        // A 10-byte main file fails the size check, so the screen starts the download service.
        File wrongSize = TestSupport.expansionFile(app, true, 10);
        GooglePlayExpansionFilesDownloaderActivity screen = mainScreen();
        idle();
        assertEquals(ApkDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        screen.onDownloadStateChanged(5);
        // Retry deletes the bad file and starts the service again.
        button(screen, R.string.text_button_retry).performClick();
        idle();
        assertFalse(wrongSize.exists());
        assertEquals(ApkDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back cancels: the screen finishes and logs the cancel as the first line under its tag.
        assertEquals("Expansion File Download canceled.", ShadowLog.getLogsForTag("TitanQuest_Downloader").get(0).msg);
    }

    /** The Android host's part: the download service runs and binds to whoever connects. */
    private void startDownloadService() {
        service = Robolectric.buildService(ApkDownloaderService.class).create();
        // Binds to ApkDownloaderService then receive this created service's own binder, so the
        // screen talks to the object the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ApkDownloaderService.class), service.get().onBind(null));
    }

    /** The launcher asks for the main file: the screen its intent opens. */
    private GooglePlayExpansionFilesDownloaderActivity mainScreen() {
        // Each call starts a new main-file check, and the screen is built from the next intent the
        // launcher started.
        launcher.initializeAfterLicenseCheck();
        idle();
        return screen(shadowOf(launcher).getNextStartedActivity());
    }

    private static GooglePlayExpansionFilesDownloaderActivity screen(Intent intent) {
        // setup runs create through resume, and idle then lets the screen's first checks and
        // requests happen.
        GooglePlayExpansionFilesDownloaderActivity screen = Robolectric.buildActivity(GooglePlayExpansionFilesDownloaderActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** Answers the screen's last permission request as the user would; returns its request code. */
    private static int answerPermission(GooglePlayExpansionFilesDownloaderActivity screen, String permission, int result) {
        // The request must be for this permission first; the answer reuses its code so the screen
        // takes it as its own.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, new String[] {permission}, new int[] {result});
        return request.requestCode;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(GooglePlayExpansionFilesDownloaderActivity screen) {
        return text(screen, R.id.apkexpansion_status_text);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShown(GooglePlayExpansionFilesDownloaderActivity screen, boolean progress, boolean resume, boolean retry) {
        // The progress bar and buttons are siblings of the status text, so they are found through
        // its parent.
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.apkexpansion_status_text).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ProgressBar) {
                assertEquals(progress, layout.getChildAt(i).getVisibility() == View.VISIBLE);
            }
        }
        assertEquals(resume, button(screen, R.string.text_button_resume).getVisibility() == View.VISIBLE);
        assertEquals(retry, button(screen, R.string.text_button_retry).getVisibility() == View.VISIBLE);
    }

    private static Button button(GooglePlayExpansionFilesDownloaderActivity screen, int text) {
        // Buttons are matched by their shown text, so a change of wording or locale changes which
        // button is found.
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.apkexpansion_status_text).getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(screen.getString(text))) {
                return (Button) child;
            }
        }
        // A missing button fails the test rather than returning null.
        throw new AssertionError("no button " + screen.getString(text));
    }
}
