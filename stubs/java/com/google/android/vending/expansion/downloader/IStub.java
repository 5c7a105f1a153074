// Stand-in for IStub of Google Play's expansion downloader library: the client's end of the
// connection to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    /** Binds the download service. */
    void connect(Context c);

    void disconnect(Context c);

    /** The messenger the service reports to. */
    Messenger getMessenger();
}
