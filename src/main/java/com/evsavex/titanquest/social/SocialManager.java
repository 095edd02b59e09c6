/*
 * Chooses the social backend once, when the singleton is built, and forwards every game call and
 * lifecycle call to it. The choice reads GameProperties. Social must be enabled and the build type
 * must match BUILD_GOOGLE, ignoring case, to get GooglePlayGameServices. A BUILD_AMAZON match maps
 * to AGC and anything else maps to Unknown; both leave the backend null. While it is null, each
 * call does nothing and each boolean query returns false, so callers need no checks of their own.
 */
package com.evsavex.titanquest.social;

import android.app.Activity;
import android.content.Intent;

import com.evsavex.titanquest.util.GameProperties;

public final class SocialManager implements SocialInterface, SocialActivityInterface {
    public enum SocialType {
        GPGS,
        AGC,
        Unknown
    }

    /**
     * Built once from the first Activity passed to getInstance; Activities passed later are
     * ignored.
     */
    private static SocialManager instance = null;
    private SocialInterface socialInterface;

    public static SocialManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new SocialManager(activity);
        }

        return instance;
    }

    /**
     * True only when a backend was created, which needs social enabled on a Google build.
     */
    public boolean isEnabled() {
        return socialInterface != null;
    }

    private SocialManager(Activity activity) {
        GameProperties gameProperties = GameProperties.getInstance(activity);
        boolean isEnabled = gameProperties.getBooleanProperty(GameProperties.SOCIAL_ENABLED);
        String buildType = gameProperties.getProperty(GameProperties.BUILD_TYPE);
        SocialType socialType = GameProperties.BUILD_AMAZON.equalsIgnoreCase(buildType) ?
                SocialType.AGC :
                GameProperties.BUILD_GOOGLE.equalsIgnoreCase(buildType) ?
                        SocialType.GPGS : SocialType.Unknown;

        if (isEnabled) {
            // Only GPGS has a case; AGC falls through to default and gets no backend.
            switch (socialType) {
                case GPGS:
                    socialInterface = new GooglePlayGameServices(activity);
                    break;
                default:
                    socialInterface = null;
                    break;
            }
        } else {
            socialInterface = null;
        }
    }

    @Override
    public void connect() {
        if (socialInterface != null) {
            socialInterface.connect();
        }
    }

    @Override
    public void disconnect() {
        if (socialInterface != null) {
            socialInterface.disconnect();
        }
    }

    @Override
    public boolean doAutoLogin() {
        if (socialInterface != null) {
            return socialInterface.doAutoLogin();
        }

        return false;
    }

    @Override
    public void postAchievement(String id, boolean isIncremental) {
        if (socialInterface != null) {
            socialInterface.postAchievement(id, isIncremental);
        }
    }

    @Override
    public boolean postScore(String id, int value) {
        if (socialInterface != null) {
            return socialInterface.postScore(id, value);
        }

        return false;
    }

    @Override
    public void showAchievements() {
        if (socialInterface != null) {
            socialInterface.showAchievements();
        }
    }

    @Override
    public void showLeaderboards() {
        if (socialInterface != null) {
            socialInterface.showLeaderboards();
        }
    }

    @Override
    public void showDashboard() {
        if (socialInterface != null) {
            socialInterface.showDashboard();
        }
    }

    @Override
    public boolean isSignedIn() {
        if (socialInterface != null) {
            return socialInterface.isSignedIn();
        }

        return false;
    }

    @Override
    public boolean isSignedOut() {
        // With no backend, isSignedIn and isSignedOut both report false.
        if (socialInterface != null) {
            return socialInterface.isSignedOut();
        }
        return false;
    }

    @Override
    public void onStart() {
        // The cast holds because the one backend assigned here also implements
        // SocialActivityInterface. A backend that does not implement it would throw
        // ClassCastException in each of these forwarders.
        if (socialInterface != null) {
            ((SocialActivityInterface)socialInterface).onStart();
        }
    }

    @Override
    public void onStop() {
        if (socialInterface != null) {
            ((SocialActivityInterface)socialInterface).onStop();
        }
    }

    @Override
    public void onResume() {
        if (socialInterface != null) {
            ((SocialActivityInterface)socialInterface).onResume();
        }
    }

    @Override
    public void onPause() {
        if (socialInterface != null) {
            ((SocialActivityInterface)socialInterface).onPause();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (socialInterface != null) {
            ((SocialActivityInterface) socialInterface).onActivityResult(requestCode, resultCode, data);
        }
    }
}
