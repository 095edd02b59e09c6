/*
 * Checks the answers MainActivity gives to the engine's queries: storage paths, expansion file
 * naming, version and build, store links, process exit, language name and notch height. Each test
 * starts from cleared singletons and a freshly created activity. One test swaps the game
 * properties for an amazon build, and two change process-wide state, the default locale or the
 * system display density, and restore it in finally.
 */
package com.evsavex.titanquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.Locale;

/** The queries the native engine makes on the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    private static MainActivity game() {
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @Test
    public void answersFromPackageStorageAndProperties() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity main = game();

        // With external storage mounted, the obb path is the activity's own obb folder.
        assertEquals(main.getObbDir().toString(), main.getObbPath());
        assertEquals("main.101113." + main.getPackageName(), main.getObbMainName());
        assertEquals(101134, main.getVersionCode());
        // The version name carries the version code in parentheses after it.
        assertEquals("1.0.19 (101134)", main.getVersionName());
        assertTrue(main.isGoogleBuild());
        int screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masking with both flags checks that each one is set, not just either.
        assertEquals(screenOn, main.getWindow().getAttributes().flags & screenOn);
    }

    @Test
    public void storeLinksOpenStoreAndKillProcessEndsIt() throws Exception {
        MainActivity main = game();
        main.openStore();
        assertEquals("market://search?q=pub:ExampleStudio", shadowOf(main).getNextStartedActivity().getDataString());
        main.rateApp();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // Replacing the properties switches openStore from the market search to a web page.
        TestSupport.useGameProperties(main, "build.type=amazon");
        main.openStore();
        assertEquals("https://www.publisher.example", shadowOf(main).getNextStartedActivity().getDataString());

        main.killProcess();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void languageNamesListedCodesAndFallsBackToEnglish() {
        MainActivity main = game();
        // Both sk and cs map to Czechoslovakian, and pt comes back as English just like en.
        String[][] table = {
                {"de", "German"}, {"es", "Spanish"}, {"fr", "French"}, {"ja", "Japanese"}, {"ko", "Korean"},
                {"pl", "Polish"}, {"ru", "Russian"}, {"sk", "Czechoslovakian"}, {"zh", "Chinese"},
                {"uk", "Ukrainian"}, {"cs", "Czechoslovakian"}, {"it", "Italian"}, {"en", "English"}, {"pt", "English"}};
        Locale before = Locale.getDefault();
        try {
            for (String[] row : table) {
                Locale.setDefault(new Locale(row[0]));
                // The locale code is the failure message, so a failing row names itself.
                assertEquals(row[0], row[1], main.getLanguage());
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void statusBarCountsAsNotchOnlyAbove24dp() {
        RuntimeEnvironment.setQualifiers("xxhdpi");
        MainActivity main = game();
        // The framework's bar is 24dp: 72 px at 480 dpi.
        assertEquals(0, main.getNotchHeight());

        // Only the system metrics' densityDpi changes, and finally restores it even when the
        // assertion fails.
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        int densityDpi = system.densityDpi;
        try {
            system.densityDpi = 320;
            // Now 72 px is 36dp.
            assertEquals(72, main.getNotchHeight());
        } finally {
            system.densityDpi = densityDpi;
        }
    }
}
