// Stand-in for the APK expansion downloader library's DownloaderService, which asks Google Play's
// licensing server where the expansion files lie and downloads them. Neither Play's licensing nor
// its download server is rebuilt here: the service asks the licence stand-in, which refuses, so
// it reports "failed, unlicensed" (state 15) to the connected screen and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public abstract class DownloaderService extends Service {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** -1 until the licensing server has answered. */
    private int mState = -1;
    private Messenger mClientMessenger;

    // No download runs here, so a request to set the download flags changes nothing.
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClientMessenger = msg.replyTo;
                sendState();
            } else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD) {
                askLicensingServer();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        askLicensingServer();
        return START_NOT_STICKY;
    }

    private void askLicensingServer() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        LicenseChecker checker = new LicenseChecker(this,
                new ServerManagedPolicy(this, new AESObfuscator(getSALT(), getPackageName(), deviceId)), getPublicKey());
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // Play's download server is not rebuilt, so there is no file location to fetch.
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            @Override
            public void applicationError(int errorCode) {
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }
        });
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null || mState == -1) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.e("DownloaderService", "Client is gone", e);
        }
    }
}
