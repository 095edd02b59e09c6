// Stand-in for Play Games' achievements service. The game's achievement list lives on Play
// Games' server, which is not rebuilt: this keeps the list, its unlocks and its steps in memory.
// Calls of a client that is not signed in change nothing, and their loads fail.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements {

    public interface LoadAchievementsResult {
        Status getStatus();

        /** Null when the load failed. */
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> mAchievements = new LinkedHashMap<>();

    /** Puts an achievement on the server's list, as the game's publisher does. */
    public Achievement add(String achievementId, int type) {
        Achievement achievement = new Achievement(achievementId, type);
        mAchievements.put(achievementId, achievement);
        return achievement;
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final boolean signedIn = client.hasConnectedApi(Games.API);
        final AchievementBuffer buffer = signedIn ? new AchievementBuffer(new ArrayList<>(mAchievements.values())) : null;
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public Status getStatus() {
                return new Status(signedIn ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
            }

            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }
        });
    }

    public void unlock(GoogleApiClient client, String id) {
        Achievement achievement = find(client, id);
        if (achievement != null) {
            achievement.mState = Achievement.STATE_UNLOCKED;
        }
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = find(client, id);
        if (achievement != null) {
            achievement.mCurrentSteps += numSteps;
        }
    }

    /** Names Play Games' achievements screen, which does not exist here. */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private Achievement find(GoogleApiClient client, String id) {
        return client.hasConnectedApi(Games.API) ? mAchievements.get(id) : null;
    }
}
