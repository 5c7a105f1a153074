// Stand-in for DownloaderService of Google Play's expansion downloader library: the service that
// would fetch the expansion files once Google Play's licence server allows it. That server can't
// be had, so the licence is always refused and nothing is downloaded.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service
{
    private static final String TAG = "DownloaderService";

    private int mState;
    private int mFlags;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    mClient = msg.replyTo;
                    reportState();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    mState = IDownloaderClient.STATE_PAUSED_BY_REQUEST;
                    reportState();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicence();
                    reportState();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // The flags are only stored in this stub, whereas the library's service keeps
                    // them and uses FLAGS_DOWNLOAD_OVER_CELLULAR to decide whether it may download
                    // over a cellular network.
                    mFlags = msg.arg1;
                    break;
            }
        }
    });

    @Override
    public void onCreate()
    {
        super.onCreate();
        checkLicence();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    /**
     * Stands in for Google Play's licence check: the licence server can't be had, so the answer is
     * always no, and the download fails as unlicensed.
     */
    private void checkLicence()
    {
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private void reportState()
    {
        if (mClient == null)
        {
            return;
        }
        try
        {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "Client is gone", e);
        }
    }
}
