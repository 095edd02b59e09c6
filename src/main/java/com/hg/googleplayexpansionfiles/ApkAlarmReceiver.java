package com.hg.googleplayexpansionfiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts ApkDownloaderService when the alarm set by the download service fires.
 */
public class ApkAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// An alarm has no screen to return to, so no notification intent goes with it.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, null, ApkDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("GPExpansionFiles", "Cannot restart the download service", e);
		}
	}

}
