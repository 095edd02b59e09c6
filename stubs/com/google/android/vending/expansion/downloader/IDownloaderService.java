// Stand-in for the APK expansion downloader library's IDownloaderService: what a screen asks of
// the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** Hands the service the messenger it sends state changes to. */
    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);

    void requestContinueDownload();
}
