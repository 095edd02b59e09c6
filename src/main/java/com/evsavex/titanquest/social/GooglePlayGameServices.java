/*
 * Connects the game to Google Play Games through GameHelper. When the player is not signed in,
 * achievement progress falls back to a local count in Achievements. While signed in,
 * postAchievement and postScore go straight to the service. Offline achievement progress is stored
 * and later replayed by pushAchievements, which connect starts right after requesting sign-in.
 * connect and disconnect also record in private preferences whether automatic sign-in is wanted,
 * and doAutoLogin reads that back. The host activity forwards onStart, onStop and activity results
 * here so GameHelper can follow the connection.
 */
package com.evsavex.titanquest.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

public final class GooglePlayGameServices implements SocialInterface, SocialActivityInterface, GameHelper.GameHelperListener {
    private static final String GPGS_PREFS = "GPGSPrefs";
    private static final String DISABLE_AUTO_LOGIN_TAG = "GPGSDisableAutoLogin";
    private static final String DEBUG_TAG = "GPGS";

    private Activity activity;
    private GameHelper gameHelper;

    /**
     * Request code for the achievements screen; the leaderboards screen uses the same code.
     */
    private static final int REQUEST_ACHIEVEMENTS = 4096;

    public GooglePlayGameServices(Activity activity) {
        this.activity = activity;

        // The helper gets games access, debug logging and this object as the listener for sign-in
        // success and failure.
        gameHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES);
        gameHelper.enableDebugLog(true);
        gameHelper.setMaxAutoSignInAttempts(0);
        gameHelper.setup(this);
    }

    public void pushAchievements() {
        // Loads achievement data without forcing a reload; the callback runs later, once the
        // request completes.
        Games.Achievements.load(gameHelper.getApiClient(), false).setResultCallback(new ResultCallback<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult result) {
                // Returns quietly if the load failed or returned nothing, which leaves the local
                // counts for the next push.
                if (result == null || result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK || result.getAchievements() == null) {
                    return;
                }

                AchievementBuffer buffer = result.getAchievements();
                for (Achievement ach : buffer) {
                    String id = ach.getAchievementId();

                    // Only achievements with a local count above 0 are sent. An incremental one is
                    // raised by the whole stored count, so two offline posts become one increment
                    // of 2. Any other type is unlocked once.
                    if (Achievements.getInstance(activity).isUnlocked(id)) {
                        if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
                            Games.Achievements.increment(gameHelper.getApiClient(), id, Achievements.getInstance(activity).getUnlockedValue(id));
                        } else {
                            Games.Achievements.unlock(gameHelper.getApiClient(), id);
                        }

                        // Clearing the local count after sending keeps a later push from sending
                        // the same steps again.
                        Achievements.getInstance(activity).reset(id);
                    }
                }

                // The buffer holds service data and is closed once iteration ends.
                buffer.close();
            }
        });
    }

    @Override
    public void postAchievement(String id, boolean isIncremental) {
        // While signed out, every post adds one local step, incremental or not, to be replayed by
        // pushAchievements.
        if (gameHelper.isSignedIn()) {
            if (isIncremental) {
                Games.Achievements.increment(gameHelper.getApiClient(), id, 1);
            } else {
                Games.Achievements.unlock(gameHelper.getApiClient(), id);
            }
        } else {
            Achievements.getInstance(activity).unlock(id, 1);
        }
    }

    @Override
    public boolean postScore(String id, int score) {
        // Scores are not stored while signed out; false tells the caller nothing was submitted.
        if (gameHelper.isSignedIn()) {
            Games.Leaderboards.submitScore(gameHelper.getApiClient(), id, score);
            return true;
        }

        return false;
    }

    @Override
    public void showAchievements() {
        if (gameHelper.isSignedIn()) {
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
        }
    }

    @Override
    public void showLeaderboards() {
        if (gameHelper.isSignedIn()) {
            activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
        }
    }

    @Override
    public void showDashboard() {
    }

    @Override
    public boolean isSignedIn() {
        return gameHelper.isSignedIn();
    }

    @Override
    public void connect() {
        gameHelper.beginUserInitiatedSignIn();
        pushAchievements();
        // Clears the opt-out so that doAutoLogin returns true again.
        setDisableAutoLogin(false);
    }

    @Override
    public void disconnect() {
        gameHelper.signOut();
        // Records the opt-out so that doAutoLogin returns false on later launches.
        setDisableAutoLogin(true);
    }

    @Override
    public boolean doAutoLogin() {
        SharedPreferences preferences = activity.getSharedPreferences(GPGS_PREFS, Context.MODE_PRIVATE);
        // Signs in automatically unless disconnect set the disable flag; true if it was never written.
        return !preferences.getBoolean(DISABLE_AUTO_LOGIN_TAG, false);
    }

    private void setDisableAutoLogin(boolean disable) {
        SharedPreferences preferences = activity.getSharedPreferences(GPGS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean(DISABLE_AUTO_LOGIN_TAG, disable);
        // apply writes to disk in the background, but the in-memory value is visible to
        // doAutoLogin at once.
        prefEditor.apply();
    }

    @Override
    public boolean isSignedOut() {
        return gameHelper.isSignedOut();
    }

    @Override
    public void onSignInFailed() {
        Log.e(DEBUG_TAG, "onSignInFailed");
    }

    @Override
    public void onSignInSucceeded() {
        Log.i(DEBUG_TAG, "onSignInSucceeded");
    }

    @Override
    public void onStart() {
        gameHelper.onStart(activity);
    }

    @Override
    public void onStop() {
        gameHelper.onStop();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result on, including those from the achievements and leaderboards screens.
        gameHelper.onActivityResult(requestCode, resultCode, data);
    }
}
