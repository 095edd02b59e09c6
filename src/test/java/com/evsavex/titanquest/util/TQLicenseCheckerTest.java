/*
 * Checks how licence answers steer the app. Resuming MainActivity runs the check, and here the
 * refusal opens the app's store page and finishes the activity, again on every later resume. Other
 * answers are fed straight to the private callback class, which is built by reflection for either
 * the launcher or MainActivity.
 */
package com.evsavex.titanquest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evsavex.downloader.DownloadActivity;
import com.evsavex.titanquest.MainActivity;
import com.evsavex.titanquest.TestSupport;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.hg.googleplayexpansionfiles.GooglePlayExpansionFilesDownloaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class TQLicenseCheckerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    @Test
    public void everyGameResumeChecksLicenceAndRefusalOpensStorePageAndFinishes() {
        // setup runs create, start and resume, so the refusal has already opened the store page
        // when setup returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertStorePageOpened(main);
        assertTrue(main.isFinishing());

        controller.pause().resume();
        // Runs what the second resume queued on the main looper before the next started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertStorePageOpened(main);
    }

    /** The answers the licence stand-in never gives, handed to the check's own callback. */
    @Test
    public void onlyLicensedGoesOnAndRetryRefusesWithoutStorePage() throws Exception {
        DownloadActivity download = TestSupport.launcherBehindLicence();

        // RETRY passed to allow starts nothing; only LICENSED starts the expansion screen.
        callback(download).allow(Policy.RETRY);
        assertNull(shadowOf(download).getNextStartedActivity());
        callback(download).allow(Policy.LICENSED);
        assertEquals(GooglePlayExpansionFilesDownloaderActivity.class.getName(),
                shadowOf(download).getNextStartedActivity().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertFalse(main.isFinishing());
        // Refused with RETRY, MainActivity finishes but, unlike the refusal in the first test,
        // opens no store page.
        callback(main).dontAllow(Policy.RETRY);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void assertStorePageOpened(Activity activity) {
        Intent fired = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fired.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), fired.getDataString());
    }

    private static LicenseCheckerCallback callback(Activity activity) throws Exception {
        // The callback is a private nested class, so it is loaded by its binary name with $ and
        // its Activity constructor is opened with setAccessible. Each call binds a new callback to
        // the given activity.
        Constructor<?> constructor = Class.forName(TQLicenseChecker.class.getName() + "$TQLicenseCheckerCallback")
                .getDeclaredConstructor(Activity.class);
        constructor.setAccessible(true);
        return (LicenseCheckerCallback) constructor.newInstance(activity);
    }
}
