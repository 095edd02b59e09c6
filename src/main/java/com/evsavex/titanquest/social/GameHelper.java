package com.evsavex.titanquest.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to and out of the game services through one GoogleApiClient and tells a
 * listener how a sign-in ended.
 */
public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;

    /**
     * Request code of the screen that resolves a failed sign-in.
     */
    static final int RC_RESOLVE = 9001;

    private static final String TAG = "GameHelper";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final int requestedClients;
    private GameHelperListener listener;
    private GoogleApiClient apiClient;
    private boolean debugLog = false;
    private int maxAutoSignInAttempts = 3;
    private int autoSignInAttempts = 0;
    private boolean connectOnStart = false;

    /**
     * The sign-in stand-in needs no screen of the activity, so only the clients are kept.
     */
    public GameHelper(Activity activity, int clients) {
        this.requestedClients = clients;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    /**
     * 0 turns automatic sign-in off, so the player signs in only through beginUserInitiatedSignIn.
     */
    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder();
        if ((requestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        apiClient = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient != null && apiClient.isConnected();
    }

    /**
     * Sign-in through the stand-in ends before connect returns, so no sign-in is ever under way.
     */
    public boolean isSignedOut() {
        return !isSignedIn();
    }

    /**
     * Signs in again if onStop signed out, else automatically while attempts remain.
     */
    public void onStart(Activity activity) {
        if (connectOnStart) {
            connectOnStart = false;
            connect();
        } else if (!isSignedIn() && autoSignInAttempts < maxAutoSignInAttempts) {
            autoSignInAttempts++;
            debugLog("onStart: automatic sign-in " + autoSignInAttempts + " of " + maxAutoSignInAttempts);
            connect();
        }
    }

    /**
     * Disconnects while the activity is stopped; the next onStart connects again.
     */
    public void onStop() {
        if (isSignedIn()) {
            connectOnStart = true;
            apiClient.disconnect();
        }
    }

    public void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn");
        if (isSignedIn()) {
            listener.onSignInSucceeded();
            return;
        }
        connect();
    }

    public void signOut() {
        debugLog("signOut");
        connectOnStart = false;
        if (isSignedIn()) {
            apiClient.disconnect();
        }
    }

    /**
     * Only the result of the sign-in resolution screen is handled: OK signs in again, anything
     * else ends the sign-in as failed.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        debugLog("onActivityResult: request " + requestCode + ", response " + responseCode);
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (responseCode == Activity.RESULT_OK) {
            connect();
        } else {
            listener.onSignInFailed();
        }
    }

    private void connect() {
        apiClient.connect();
        if (apiClient.isConnected()) {
            listener.onSignInSucceeded();
        } else {
            listener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
