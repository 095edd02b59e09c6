/*
 * Configures the expansion-file downloader with a public key read from a static field, a salt made
 * of the package name's bytes, and its alarm receiver.
 */
package com.hg.googleplayexpansionfiles;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ApkDownloaderService extends DownloaderService {

	public static String sPublicKey; 
	
	@Override
	public String getPublicKey() {
		return sPublicKey;
	}

	@Override
	public byte[] getSALT() {
		return getPackageName().getBytes();
	}

	@Override
	public String getAlarmReceiverClassName() {
		return ApkAlarmReceiver.class.getName();
	}

}
