// Stand-in for the licence verification library's LicenseChecker, which asks Google Play's
// licensing server whether this install is licensed. That server is not rebuilt here: this
// stand-in always refuses, and no key, setting or date changes that.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /** Answers dontAllow(NOT_LICENSED) on the main thread. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Nothing is bound to the licensing server, so there is nothing to release. */
    public void onDestroy() {
    }

    /** Opens the app's store page, where a licence can be bought. */
    public void followLastLicensingUrl(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
