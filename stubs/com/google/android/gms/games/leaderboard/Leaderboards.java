// Stand-in for Play Games' leaderboards service, whose server is not rebuilt: keeps each
// leaderboard's best score in memory. Scores of a client that is not signed in are dropped.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    private final Map<String, Long> mBestScores = new HashMap<>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (client.hasConnectedApi(Games.API)) {
            mBestScores.merge(leaderboardId, score, Math::max);
        }
    }

    /** The best score on that leaderboard, or null. */
    public Long getBestScore(String leaderboardId) {
        return mBestScores.get(leaderboardId);
    }

    /** Names Play Games' leaderboards screen, which does not exist here. */
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
