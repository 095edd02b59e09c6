package com.hg.googleplayexpansionfiles;

/**
 * Result of a runtime permission request made by GooglePlayExpansionFilesDownloaderActivity.
 */
public interface IPermissionCallback {
	/**
	 * Text of the rationale dialog shown after a denial that is not permanent.
	 */
	String getExplanation();
	void OnPermissionGranted(String permission);
	void OnPermissionDenied(String permission);
}
