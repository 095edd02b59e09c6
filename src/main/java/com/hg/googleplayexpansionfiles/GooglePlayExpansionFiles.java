package com.hg.googleplayexpansionfiles;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

public class GooglePlayExpansionFiles {
	
	private static SparseArray<GooglePlayExpansionFilesCallback> sCallbackObjects
		= new SparseArray<GooglePlayExpansionFilesCallback>();
	private static int sCallbackInstance = 0;
	
	/**
	 * Overload that always checks the main expansion file.
	 */
	public void checkForExpansionFiles(Activity activity, GooglePlayExpansionFilesCallback callback,
			String version, String fileSize, String publicKey) {
		checkForExpansionFiles(activity, callback, true, version, fileSize, publicKey);
	}
	
	public void checkForExpansionFiles(Activity activity, GooglePlayExpansionFilesCallback callback,
			boolean isMain, String version, String fileSize, String publicKey) {
		Intent intent = new Intent(activity, GooglePlayExpansionFilesDownloaderActivity.class);
		
		int callbackId;
		
		// Each call takes two fresh ids, completed then canceled, both mapping to the same
		// callback; the first call gets 1 and 2, the next 3 and 4.
		callbackId = ++sCallbackInstance;
		sCallbackObjects.put(callbackId, callback);
		intent.putExtra("com.hg.googleplayexpansionfiles.extra.callback.completed.id", callbackId);
		
		callbackId = ++sCallbackInstance;
		sCallbackObjects.put(callbackId, callback);
		intent.putExtra("com.hg.googleplayexpansionfiles.extra.callback.canceled.id", callbackId);
		
		intent.putExtra("com.hg.googleplayexpansionfiles.extra.is.main", isMain);
		intent.putExtra("com.hg.googleplayexpansionfiles.extra.obb.version", version);
		intent.putExtra("com.hg.googleplayexpansionfiles.extra.obb.file.size", fileSize);
		intent.putExtra("com.hg.googleplayexpansionfiles.extra.obb.public.key", publicKey);
		
		// run checking and downloading in a separate activity
		activity.startActivity(intent);
	}
	
	/**
	 * Unknown or already used ids are ignored. Either id of a check also drops the other, so the
	 * static map keeps no callback once the check has ended.
	 */
	static void runCallbackOnExpansionFileAvailable(int id) {
		GooglePlayExpansionFilesCallback callbackObject = sCallbackObjects.get(id);
		if (callbackObject != null) {
			// each callback id fires only once
			sCallbackObjects.delete(id);
			sCallbackObjects.delete(id + 1);
			callbackObject.onExpansionFileAvailable();
		}
	}
	
	static void runCallbackOnDownloadCanceled(int id) {
		GooglePlayExpansionFilesCallback callbackObject = sCallbackObjects.get(id);
		if (callbackObject != null) {
			// each callback id fires only once
			sCallbackObjects.delete(id);
			sCallbackObjects.delete(id - 1);
			callbackObject.onExpansionFileDownloadCanceled();
		}
	}

}
