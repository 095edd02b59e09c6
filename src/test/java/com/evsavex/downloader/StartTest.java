/*
 * Starts the app as a launcher would and prints each step. The package manager supplies the launch
 * intent, and that activity is built through its whole lifecycle. The licence check's log lines,
 * the intent the activity fired and its finishing state are then written to standard output. The
 * assertions hold the launcher to DownloadActivity, whose refused licence sends the player to the
 * store page and closes the screen.
 */
package com.evsavex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evsavex.titanquest.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, which README's start command runs: opens the manifest's MAIN/LAUNCHER activity
 * as a launcher does and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherChecksLicenceWhoseRefusalOpensStorePageAndFinishes() throws Exception {
        // Clears the app's singletons so no licence result from an earlier test carries over.
        TestSupport.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch.getComponent().getClassName();
        System.out.println("Started " + launcher + " (MAIN/LAUNCHER)");

        // setup runs create, start and resume before returning, so the check's log lines and the
        // intent it fired are already there to read.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TitanQuestLicenseCb")) {
            System.out.println("Licence check: " + item.msg);
        }
        Intent fired = shadowOf(activity).getNextStartedActivity();
        System.out.println("Fired: " + fired.getAction() + " " + fired.getData());
        System.out.println("Launcher finished: " + activity.isFinishing());

        assertEquals(DownloadActivity.class.getName(), launcher);
        assertEquals(Intent.ACTION_VIEW, fired.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), fired.getDataString());
        assertTrue(activity.isFinishing());
    }
}
