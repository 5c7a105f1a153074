/*
 * Wraps one WifiMessagePort at a time for Wi-Fi multiplayer, forwarding peer messages,
 * advertisements, connection changes and ping results from the port to native code.
 * startAdvertising always replaces the port, while findGuests creates one only if none exists.
 * quit tears the port down, as does stopAdvertising when no peers are connected. connectToClient,
 * disconnectClient, sendMessage and stopFindingGuests use the port without a null check, so one of
 * the creating calls must come first. Wi-Fi on/off events and exceptions are only logged.
 */
package com.altatec.rushhour;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.altatec.bluetooth.le.StringUtils;
import com.altatec.daslib.DAS;
import com.altatec.utils.MacAddressUtils;
import com.altatec.utils.logging.WifiDASLogger;
import com.altatec.wifilib.WifiMessagePort;
import com.altatec.wifilib.WifiMessagePortCallback;

import java.io.IOException;

public class WifiMultiplayerController extends WifiMessagePortCallback {
    private static final String TAG = WifiMultiplayerController.class.getSimpleName();

    private final Activity mActivity;
    private final WifiManager mWifiManager;
    private final WifiManager.WifiLock mWifiLock;

    private WifiMessagePort mWifiMessagePort;
    /**
     * The same logger instance is handed to every port this controller creates.
     */
    private WifiDASLogger logger;

    // Native functions implemented in C++
    public native void NativeOnReceive(long fromDeviceId, byte[] message);
    public native void NativeOnReceiveNewAdvertisement(long fromDeviceId, byte[] message);
    public native void NativeOnAdvertisementLost(long fromDeviceId);
    public native void NativeOnConnected(long fromDeviceId);
    public native void NativeOnDisconnected(long fromDeviceId);
    public native void NativeOnPingResultReady(long fromDeviceId, int averagePingMs, int maxPingMs);

    public WifiMultiplayerController(final Activity activity) {
        mActivity = activity;
        logger = new WifiDASLogger();

        // Hold a high-performance Wi-Fi lock for the lifetime of the controller
        mWifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
        // The high-performance mode keeps Wi-Fi out of its power-saving state while the lock is
        // held.
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Anki Drive");
        mWifiLock.acquire();
    }

    public byte[] getWifiMacAddressAsBytes() {
        return MacAddressUtils.getWifiMacAddressAsBytes(mWifiManager);
    }

    public void startAdvertising(byte[] advertisementMessageBytes) {
        DAS.Info(TAG, "startAdvertising");
        // Any existing port is quit and replaced first. If advertising then throws IOException,
        // the error is only logged and the new port stays in place, so stopAdvertising or quit
        // still clean it up.
        createWifiMessagePort();
        try {
            mWifiMessagePort.startAdvertising(advertisementMessageBytes);
        } catch (IOException ioe) {
            DAS.Error(TAG, "startAdvertising exception " + ioe);
        }
    }

    public void stopAdvertising() {
        DAS.Info(TAG, "stopAdvertising");
        if (mWifiMessagePort != null) {
            mWifiMessagePort.stopAdvertising();
        }
        // With nothing connected the port is torn down entirely, so connect, send and
        // stopFindingGuests need a port created again by startAdvertising or findGuests. A port with
        // connected peers is kept, so they stay connected and the port stays usable.
        if (mWifiMessagePort == null || !mWifiMessagePort.hasConnections()) {
            destroyWifiMessagePort();
        }
    }

    public void connectToClient(long clientId) {
        // Throws NullPointerException if no port exists, for example after quit, or after
        // stopAdvertising with no peers.
        mWifiMessagePort.connect(clientId);
    }

    public void disconnectClient(long clientId) {
        mWifiMessagePort.disconnect(clientId);
    }

    public void sendMessage(long targetClientId, byte[] message){
        mWifiMessagePort.sendReliable(targetClientId, message);
    }

    public void findGuests() {
        DAS.Info(TAG, "findGuests");
        // Reuses an advertising port when one exists, so scanning does not drop its connections; a
        // scan failure is logged at info level and not reported to native code.
        if (mWifiMessagePort == null) {
            createWifiMessagePort();
        }
        try {
            mWifiMessagePort.startScanning();
        } catch (IOException ioe) {
            DAS.Info(TAG, "findGuests exception " + ioe);
        }
    }

    public void stopFindingGuests() {
        DAS.Info(TAG, "stopFindingGuests");
        mWifiMessagePort.stopAcceptingClients();
    }

    public void quit() {
        DAS.Info(TAG, "quit");
        // Peers are disconnected before the port is quit and cleared; with no port, nothing is
        // called on it.
        if (mWifiMessagePort != null) {
            mWifiMessagePort.disconnectAll();
        }
        destroyWifiMessagePort();
    }

    private void createWifiMessagePort() {
        // Quitting the previous port first keeps at most one port alive; the controller registers
        // itself as the new port's callback.
        destroyWifiMessagePort();
        mWifiMessagePort = new WifiMessagePort(mActivity, mWifiManager, this, logger);
        mWifiMessagePort.enableVerboseLogging(false);
    }

    private void destroyWifiMessagePort() {
        if (mWifiMessagePort != null) {
            mWifiMessagePort.quit();
            mWifiMessagePort = null;
        }
    }

    // Called from the WifiMessagePort class
    @Override
    public void onReceiveMessage(long fromDeviceId, byte[] message) {
        // The '%s' conversion prints the device id in decimal and the message as spaced hex.
        DAS.Debug(TAG, String.format("onReceiveMessage('%s', '%s')", fromDeviceId, StringUtils.bytesToHexWithSpace(message)));
        NativeOnReceive(fromDeviceId, message);
    }

    @Override
    public void onReceiveNewAdvertisement(long fromDeviceId, byte[] message) {
        DAS.Info(TAG, String.format("onReceiveNewAdvertisement('%s', '%s')", fromDeviceId, StringUtils.bytesToHexWithSpace(message)));
        NativeOnReceiveNewAdvertisement(fromDeviceId, message);
    }

    @Override
    public void onAdvertisementLost(long fromDeviceId) {
        DAS.Info(TAG, String.format("onAdvertisementLost('%s')", fromDeviceId));
        NativeOnAdvertisementLost(fromDeviceId);
    }

    @Override
    public void onConnected(long fromDeviceId) {
        DAS.Info(TAG, String.format("onConnected('%s')", fromDeviceId));
        NativeOnConnected(fromDeviceId);
    }

    @Override
    public void onDisconnected(long fromDeviceId) {
        DAS.Info(TAG, String.format("onDisconnected('%s')", fromDeviceId));
        NativeOnDisconnected(fromDeviceId);
    }

    @Override
    public void onPingResultReady(long fromDeviceId, int averagePingMs, int maxPingMs) {
        // Ping results are forwarded without logging.
        NativeOnPingResultReady(fromDeviceId, averagePingMs, maxPingMs);
    }

    @Override
    public void onException(Exception ex) {
        // Port exceptions stop here; native code is not informed.
        DAS.Error(TAG, "onException: " + ex);
    }

    @Override
    public void onWifiDisabled() {
        // The port is neither recreated nor quit when Wi-Fi state changes.
        DAS.Warn(TAG, "onWifiDisabled");
    }

    @Override
    public void onWifiEnabled() {

        DAS.Warn(TAG, "onWifiEnabled");
    }

}
