package com.hg.googleplayexpansionfiles;

/**
 * Told by GooglePlayExpansionFiles whether the requested expansion file became available or its
 * download was canceled.
 */
public interface GooglePlayExpansionFilesCallback {
	void onExpansionFileAvailable();
	void onExpansionFileDownloadCanceled();
}
