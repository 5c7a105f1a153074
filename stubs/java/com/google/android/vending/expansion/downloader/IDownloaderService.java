// Stand-in for IDownloaderService of Google Play's expansion downloader library: the requests a
// client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's interface also has requestAbortDownload and requestDownloadStatus, which this stub
 * omits.
 */
public interface IDownloaderService
{
    /** Lets the download go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Gives the service the messenger it reports the client's states to. */
    void onClientUpdated(Messenger clientMessenger);
}
