/*
 * Social operations the game reaches through MainActivity; SocialManager forwards them to the
 * chosen backend, and GooglePlayGameServices implements them.
 */
package com.evsavex.titanquest.social;

public interface SocialInterface {
    void postAchievement(String id, boolean isIncremental);

    boolean postScore(String id, int score);

    void showAchievements();

    void showLeaderboards();

    void showDashboard();

    boolean isSignedIn();

    boolean isSignedOut();

    void connect();

    void disconnect();

    boolean doAutoLogin();
}
