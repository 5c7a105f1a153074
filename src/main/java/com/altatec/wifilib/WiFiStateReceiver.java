/*
 * Reports Wi-Fi being switched on or off to a WifiMessagePortCallback. It reads the state extra of
 * the Wi-Fi state broadcast.
 */
package com.altatec.wifilib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WiFiStateReceiver extends BroadcastReceiver {
    private final WifiMessagePortCallback mCallback;

    public WiFiStateReceiver(WifiMessagePortCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with a null callback ignores every broadcast.
        if (mCallback == null) {
            return;
        }

        // An intent without the extra counts as unknown. Enabling, disabling and unknown states
        // never reach the callback; only the two settled states do.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            mCallback.onWifiEnabled();
        }
        else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            mCallback.onWifiDisabled();
        }
    }
}
