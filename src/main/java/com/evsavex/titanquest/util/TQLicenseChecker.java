package com.evsavex.titanquest.util;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.evsavex.downloader.DownloadActivity;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class TQLicenseChecker {

    private static final String TAG = "TitanQuestLicenseChecker";

    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0
    };

    private static TQLicenseChecker instance;

    private LicenseChecker mChecker;

    public static TQLicenseChecker getInstance()
    {
        if (instance == null) {
            instance = new TQLicenseChecker();
        }
        return instance;
    }

    /**
     * Start the license check.
     * @param activity application activity
     */
    public void startLicenseCheck(Activity activity) {
        LicenseCheckerCallback callback = new TQLicenseCheckerCallback(activity);
        // The checker is built once with the first activity passed. Later checks reuse it, but
        // each gets a new callback tied to its own activity.
        if (mChecker == null) {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            mChecker = new LicenseChecker(activity,
                new ServerManagedPolicy(activity, new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);
        }
        mChecker.checkAccess(callback);
    }

    public void onDestroy() {
        mChecker.onDestroy();
    }

    private static class TQLicenseCheckerCallback implements LicenseCheckerCallback {
        private static final String TAG = "TitanQuestLicenseCb";

        private Activity activity;

        TQLicenseCheckerCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void allow(int reason) {
            Log.d(TAG, "LicenseCallback Allow reason: " + reason);
            // An allow with any other reason is only logged.
            if (reason == Policy.LICENSED) {
                // Only a DownloadActivity is continued; other activities get no further action.
                if (activity instanceof DownloadActivity) {
                    ((DownloadActivity)activity).initializeAfterLicenseCheck();
                }
            }
        }

        @Override
        public void dontAllow(int reason) {
            if (reason != Policy.RETRY) {
                // The checker is reached through the singleton because this nested class is static
                // and holds no outer reference.
                TQLicenseChecker.getInstance().mChecker.followLastLicensingUrl(activity);
            }
            Log.d(TAG, "LicenseCallback DontAllow reason: " + reason);
            // The activity is finished on every denial, RETRY included.
            activity.finish();
        }

        @Override
        public void applicationError(int errorCode) {
            // Errors are only logged; the activity stays open and a DownloadActivity is not
            // continued.
            Log.e(TAG, "LicenseCallback ErrorCode: " + errorCode);
        }
    }
}
