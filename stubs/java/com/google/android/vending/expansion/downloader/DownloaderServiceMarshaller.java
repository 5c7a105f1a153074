// Stand-in for DownloaderServiceMarshaller of Google Play's expansion downloader library: a proxy
// that sends the client's requests to the download service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    // Client to service
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    /** The flags in arg1. */
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    /** The client's messenger in replyTo. */
    public static final int MSG_CLIENT_UPDATED = 4;

    private static final String TAG = "DownloaderService";

    public static IDownloaderService CreateProxy(final Messenger service)
    {
        return new IDownloaderService()
        {
            private void send(int what, int arg1, Messenger replyTo)
            {
                // This stub carries the flags in arg1 and the client's messenger in replyTo, while
                // the library's marshaller puts both in a Bundle attached to the message.
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                try
                {
                    service.send(msg);
                }
                catch (RemoteException e)
                {
                    Log.e(TAG, "Download service is gone", e);
                }
            }

            @Override
            public void requestPauseDownload()
            {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload()
            {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags)
            {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                send(MSG_CLIENT_UPDATED, 0, clientMessenger);
            }
        };
    }
}
