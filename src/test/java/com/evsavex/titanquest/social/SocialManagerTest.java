package com.evsavex.titanquest.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evsavex.titanquest.MainActivity;
import com.evsavex.titanquest.TestSupport;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Achievements, scores and sign-in, called as the engine calls them on MainActivity. The Play Games
 * stand-in keeps its server's state for the whole run, so each test uses achievement and
 * leaderboard ids of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    private static MainActivity game() {
        // start runs onStart as well, so any sign-in work done there has happened; the player
        // still starts signed out, as the first test asserts.
        return Robolectric.buildActivity(MainActivity.class).create().start().get();
    }

    @Test
    public void achievementsPostedSignedOutArePushedOnConnect() {
        Achievement incremental = Games.Achievements.add("pushedIncremental", Achievement.TYPE_INCREMENTAL);
        Achievement standard = Games.Achievements.add("pushedStandard", Achievement.TYPE_STANDARD);
        MainActivity main = game();
        assertTrue(main.isSocialEnabled());
        assertFalse(main.isSignedIn());
        assertTrue(main.isSignedOut());

        for (int i = 0; i < 3; i++) {
            main.postAchievement("pushedIncremental", true);
        }
        main.postAchievement("pushedStandard", false);
        Achievements local = Achievements.getInstance(main);
        // Three incremental posts add up to 3 locally, while a standard achievement counts 1.
        assertEquals(3, local.getUnlockedValue("pushedIncremental"));
        assertEquals(1, local.getUnlockedValue("pushedStandard"));
        assertEquals(0, incremental.getCurrentSteps());

        // Connecting pushes the local progress: the service gets 3 steps and the unlock, and both
        // local counts go back to 0.
        main.connect();
        assertTrue(main.isSignedIn());
        assertFalse(main.isSignedOut());
        assertEquals(3, incremental.getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, standard.getState());
        assertEquals(0, local.getUnlockedValue("pushedIncremental"));
        assertEquals(0, local.getUnlockedValue("pushedStandard"));
    }

    @Test
    public void signedInPostsReachServiceAndScoresCountOnlyWhileSignedIn() {
        Achievement incremental = Games.Achievements.add("liveIncremental", Achievement.TYPE_INCREMENTAL);
        Achievement standard = Games.Achievements.add("liveStandard", Achievement.TYPE_STANDARD);
        MainActivity main = game();
        // Signed out, the score is refused and the board has no best score yet.
        assertFalse(main.postScore("liveBoard", 100));
        assertNull(Games.Leaderboards.getBestScore("liveBoard"));

        main.connect();
        main.postAchievement("liveIncremental", true);
        main.postAchievement("liveStandard", false);
        assertEquals(1, incremental.getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, standard.getState());
        // Posted while signed in, progress goes straight to the service and nothing is kept
        // locally.
        assertFalse(Achievements.getInstance(main).isUnlocked("liveIncremental"));
        assertTrue(main.postScore("liveBoard", 100));
        assertEquals(Long.valueOf(100), Games.Leaderboards.getBestScore("liveBoard"));

        main.disconnect();
        assertFalse(main.isSignedIn());
        assertTrue(main.isSignedOut());
        // 200 would beat the stored 100, so an unchanged best shows the score never reached the
        // service.
        assertFalse(main.postScore("liveBoard", 200));
        assertEquals(Long.valueOf(100), Games.Leaderboards.getBestScore("liveBoard"));
    }

    @Test
    public void autoLoginIsOffAfterDisconnectAndOnAfterConnect() {
        MainActivity main = game();
        // A fresh activity wants auto-login; disconnect turns it off and connect turns it back on.
        assertTrue(main.doAutoLogin());
        main.disconnect();
        assertFalse(main.doAutoLogin());
        main.connect();
        assertTrue(main.doAutoLogin());
    }

    @Test
    public void serviceScreensOpenOnlyWhenSignedIn() {
        MainActivity main = game();
        main.showAchievements();
        main.showLeaderboards();
        main.showDashboard();
        // None of the three screens opens while signed out.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main.connect();
        main.showAchievements();
        ShadowActivity.IntentForResult achievements = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        // Achievements and leaderboards are both started for a result with the same request code.
        assertEquals(4096, achievements.requestCode);
        main.showLeaderboards();
        ShadowActivity.IntentForResult leaderboards = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.intent.getAction());
        assertEquals(4096, leaderboards.requestCode);
    }

    @Test
    public void failedLoadKeepsLocalProgressForLaterPush() {
        Achievement incremental = Games.Achievements.add("laterIncremental", Achievement.TYPE_INCREMENTAL);
        GooglePlayGameServices services = new GooglePlayGameServices(game());
        services.postAchievement("laterIncremental", true);

        // Pushing before any connection keeps the local value of 1 and leaves the service at 0.
        services.pushAchievements();
        assertEquals(1, Achievements.getInstance(RuntimeEnvironment.getApplication()).getUnlockedValue("laterIncremental"));
        assertEquals(0, incremental.getCurrentSteps());

        // Connecting pushes that progress and then clears the local count.
        services.connect();
        assertEquals(0, Achievements.getInstance(RuntimeEnvironment.getApplication()).getUnlockedValue("laterIncremental"));
        assertEquals(1, incremental.getCurrentSteps());
    }

    @Test
    public void withSocialDisabledEveryCallDoesNothing() throws Exception {
        // Set before the activity is built so it reads social.enabled=false from the start.
        TestSupport.useGameProperties(RuntimeEnvironment.getApplication(), "build.type=google\nsocial.enabled=false");
        MainActivity main = game();
        main.postAchievement("offline", false);
        main.connect();
        main.showAchievements();

        assertFalse(main.isSocialEnabled());
        assertFalse(main.isSignedIn());
        // With social features off, isSignedIn and isSignedOut both return false, and doAutoLogin
        // is off too.
        assertFalse(main.isSignedOut());
        assertFalse(main.doAutoLogin());
        assertFalse(main.postScore("offlineBoard", 1));
        // The post was dropped rather than kept for a later push.
        assertFalse(Achievements.getInstance(main).isUnlocked("offline"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
