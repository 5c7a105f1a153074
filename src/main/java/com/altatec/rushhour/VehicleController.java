/*
 * Relays Bluetooth LE events from LeService to native code, and carries native requests for
 * scanning, connecting, writing and firmware flashing back to LeService. Native code names
 * vehicles by a unique id read from each peripheral, while LeService works with device ids. So
 * every inbound callback resolves the peripheral and records unique id to device id in a map,
 * which the outbound calls later read. onCreate must run first, since it creates the LeService
 * that nearly all methods use, and LeService callbacks arrive only between onResume and onPause.
 * Scanning is paused while any flash runs and resumes when the last one completes.
 */
package com.altatec.rushhour;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.altatec.bluetooth.le.AnkiVehicleFlasher;
import com.altatec.bluetooth.le.LePeripheral;
import com.altatec.bluetooth.le.LeService;
import com.altatec.bluetooth.le.LeServiceCallback;
import com.altatec.bluetooth.le.StringUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VehicleController implements AnkiVehicleFlasher.FlashListener {
    private static final String TAG = "dasJava";

    private final Activity mActivity;
    /**
     * Created with the constructor thread's Looper, so flash failures posted here reach native
     * code on that thread after flashVehicle has returned.
     */
    private final Handler mHandler;

    /**
     * True while a scan started here is running; the four scan methods never leave both this and
     * mScanningPaused true.
     */
    private boolean mScanning;
    /**
     * Marks a scan stopped only for flashing; resumeBLEScanning restarts only from this state, so
     * a scan stopped by stopDiscoveringVehicles, or never started, stays off.
     */
    private boolean mScanningPaused;

    /**
     * Filled only by getAnkiVehicleUniqueIdFromDeviceId, so a vehicle must have been seen in some
     * callback before connect, disconnect, sendMessage or flashVehicle can find its device id.
     * Entries are never removed here, and a sighting under a new device id overwrites the old one.
     */
    private ConcurrentHashMap<Long, Long> mAnkiVehicleUniqueIdToDeviceId = new ConcurrentHashMap<>();
    /**
     * Counts flashes started and not yet completed. Example: two flashes start; the first
     * completion brings it to 1 and the scan stays paused, and the second brings it to 0 and the
     * scan resumes.
     */
    private int mActiveFlashers = 0;

    // Native functions implemented in C++
    // We pass along vehicleUniqueId
    public native void NativeOnProximityChanged(long vehicleUniqueId, int rssi, boolean didTurnNear);
    public native void NativeOnVehicleConnectionDiscovered(long vehicleUniqueId, int rssi, byte[] remoteDeviceName);
    public native void NativeOnVehicleConnectionDisappeared(long vehicleUniqueId);
    public native void NativeOnAdvertisementUpdated(long vehicleUniqueId, int rssi, byte[] remoteDeviceName);

    public native void NativeOnConnected(long vehicleUniqueId);
    public native void NativeOnDisconnected(long vehicleUniqueId);
    public native void NativeOnUpdateValueForToPhoneCharacteristic(long vehicleUniqueId, byte[] data);

    public native void NativeOnBluetoothEnabled();
    public native void NativeOnBluetoothDisabled();

    // Flashing callbacks
    public native void NativeOnVehicleFlashProgress(long vehicleUniqueId, float percentComplete);
    public native void NativeOnVehicleFlashCompleted(long vehicleUniqueId, int status);

    /**
     * While false, logv formats and logs nothing.
     */
    private boolean DBG = false;

    public VehicleController(Activity activity) {
        mActivity = activity;
        mHandler = new Handler();
    }

    // FlashListener interface:
    @Override
    public boolean onAnkiVehicleFlashProgress(long deviceId, int version, float percentComplete) {
        logv("onAnkiVehicleFlashProgress(%x, 0x%x, %f)", deviceId, version, percentComplete);

        // Progress for a device whose peripheral is unknown or reports unique id 0 is dropped
        // rather than sent with id 0.
        long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
        if (ankiVehicleUniqueId != 0) {
            NativeOnVehicleFlashProgress(ankiVehicleUniqueId, percentComplete);
        }
        return false;
    }

    @Override
    public boolean onAnkiVehicleFlashCompleted(long deviceId, int version, int status) {
        logv("onAnkiVehicleFlashCompleted(%x, 0x%x, %d)", deviceId, version, status);

        long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
        if (ankiVehicleUniqueId != 0) {
            NativeOnVehicleFlashCompleted(ankiVehicleUniqueId, status);
        }

        // The counter drops even when native code was not told, so scanning can still resume after
        // every started flash ends.
        mActiveFlashers--;
        resumeBLEScanning();

        return false;
    }

    // Private member variables
    private LeService mLeService;

    /**
     * Returns 0 when LeService has no peripheral for the device id or the peripheral reports 0, so
     * every caller treats 0 as unknown. A nonzero result is also stored in the map, so each
     * successful lookup refreshes the reverse mapping used by outbound calls.
     */
    private long getAnkiVehicleUniqueIdFromDeviceId(long deviceId) {
        long ankiVehicleUniqueId = 0;
        LePeripheral peripheral = mLeService.getPeripheral(deviceId);

        if (peripheral == null) {
            return ankiVehicleUniqueId;
        }

        ankiVehicleUniqueId = peripheral.getAnkiVehicleUniqueId();

        if (ankiVehicleUniqueId != 0) {
            mAnkiVehicleUniqueIdToDeviceId.put(ankiVehicleUniqueId, deviceId);
        }

        return ankiVehicleUniqueId;
    }

    /**
     * Returns 0 for a unique id never recorded; connect, disconnect and sendMessage pass that 0 on
     * to LeService unchanged, while flashVehicle checks for it.
     */
    private long getDeviceIdFromAnkiVehicleUniqueId(long ankiVehicleUniqueId) {
        long deviceId = 0;

        if (mAnkiVehicleUniqueIdToDeviceId.containsKey(ankiVehicleUniqueId)) {
            deviceId = mAnkiVehicleUniqueIdToDeviceId.get(ankiVehicleUniqueId);
        }

        return deviceId;
    }

    /**
     * Scans only for the UUID_ANKI_DRIVE_SERVICE service; a second call while scanning does
     * nothing. Starting from a paused state also clears the pause, so a later flash completion
     * will not restart the scan again.
     */
    public void startDiscoveringVehicles() {
        logv("startDiscoveringVehicles(). mScanning = %b", mScanning);
        if (!mScanning) {

            // Begin scanning the LE Device
            mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, true);

            mScanning = true;
            mScanningPaused = false;
        }
    }

    /**
     * Acts only on a running, unpaused scan. With two flashes in a row, the second call finds the
     * scan already paused and changes nothing.
     */
    public void pauseBLEScanning() {
        logv("pauseBLEScanning(). mScanning = %b, mScanningPaused = %b", mScanning, mScanningPaused);
        if (mScanning && !mScanningPaused) {
            mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, false);

            mScanning = false;
            mScanningPaused = true;
        }
    }

    /**
     * Restarts only a scan that pauseBLEScanning stopped, and only once mActiveFlashers is zero.
     */
    public void resumeBLEScanning() {
        logv("resumeBLEScanning(). mScanning = %b, mScanningPaused = %b, mActiveFlashers = %d",
                mScanning, mScanningPaused, mActiveFlashers);
        if (!mScanning && mScanningPaused && mActiveFlashers == 0) {
            mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, true);

            mScanning = true;
            mScanningPaused = false;
        }
    }

    public void stopDiscoveringVehicles() {
        logv("stopDiscoveringVehicles(). mScanning = %b", mScanning);
        if (mScanning) {
            // The only scan method that checks mLeService for null, so it works before onCreate;
            // the flags are updated either way.
            if (mLeService != null) {
                mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, false);
            }
            mScanning = false;
        }
        // A pause for a flash ends too, so the flash completion does not restart the scan.
        mScanningPaused = false;
    }

    public void refreshExpiredVehicles()
    {
        // Only logs; nothing is sent to LeService or native code.
        logv("refreshExpiredVehicles()");
    }

    public void connect(long vehicleUniqueId) {
        logv("connect(%x)", vehicleUniqueId);

        // An unknown vehicle maps to device id 0, which is passed to LeService as is.
        long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        mLeService.connect(deviceId);
    }

    public void disconnect(long vehicleUniqueId) {
        logv("disconnect(%x)", vehicleUniqueId);

        long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        mLeService.disconnect(deviceId);
    }

    public void sendMessage(long vehicleUniqueId, byte[] data, int dataSize) {
        // dataSize is only logged; the whole data array is written to the UUID_ANKI_TO_CAR
        // characteristic.
        logv("sendMessage(%x, '%s', %d)", vehicleUniqueId, StringUtils.bytesToHexWithSpace(data), dataSize);

        long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        mLeService.writeCharacteristic(deviceId, LeService.UUID_ANKI_TO_CAR, data);
    }

    public void flashVehicle(final long vehicleUniqueId,
                             byte[] firmware, int opts) {
        // The version is read from the firmware bytes only for the log line; the flasher receives
        // the full array.
        short version = (short) AnkiVehicleFlasher.getFirmwareVersion(firmware);

        logv("flashVehicle(%x, firmware.length = %d, firmware.version = 0x%x, opts = %d)",
                vehicleUniqueId, firmware.length, version, opts);

        long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);

        if (deviceId != 0) {
            // Scanning is paused and the counter raised before start(), so the completion
            // callback's decrement and resume pair with this increment.
            pauseBLEScanning();
            mActiveFlashers++;
            new AnkiVehicleFlasher(mLeService, deviceId, firmware, opts, this).start();
        } else {
            // With no known device the flash fails at once with the ERROR_DISCONNECT ordinal as
            // status; counter and scan state stay untouched, since no flasher exists to complete.
            final int status = AnkiVehicleFlasher.OperationStatus.ERROR_DISCONNECT.ordinal();

            // Posting makes the failure report asynchronous, so native code receives it after
            // flashVehicle returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeOnVehicleFlashCompleted(vehicleUniqueId, status);
                }
            });
        }
    }

    public void onCreate() {
        // Must run before onResume and any scan, connect, send or flash call, since those use
        // mLeService without a null check.
        mLeService = LeService.getInstance(mActivity);
    }

    public void onStart() {
    }

    public void onResume() {
        mLeService.registerCallback(mLeServiceCallback);
    }

    public void onPause() {
        mLeService.unregisterCallback(mLeServiceCallback);
    }

    public void onStop() {
    }

    public void onDestroy() {
        mLeService.onDestroy();
    }

    private void logv(String format, Object... args) {
        // Arguments are still evaluated and boxed at each call site when DBG is false; only
        // formatting and logging are skipped.
        if (DBG) Log.v(TAG, String.format(format, args));
    }

    // Called back by lower layers with BLE device updates
    private final LeServiceCallback mLeServiceCallback = new LeServiceCallback() {

        @Override
        public boolean onBluetoothDisabled() {
            NativeOnBluetoothDisabled();

            return false;
        }

        @Override
        public boolean onBluetoothEnabled() {
            NativeOnBluetoothEnabled();

            return false;
        }
        @Override
        public boolean onPeripheralDiscovered(long deviceId, int rssi, String name) {
            logv("onPeripheralDiscovered(%x, %d, %s)", deviceId, rssi, name);
            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);

            // Null names, names shorter than two characters and unknown vehicles are dropped; the
            // name is passed as bytes in the platform default charset.
            if (ankiVehicleUniqueId != 0 && (name != null) && (name.length() >= 2)) {

                NativeOnVehicleConnectionDiscovered(ankiVehicleUniqueId, rssi,
                        name.getBytes());
            }
            return false;
        }

        @Override
        public boolean onPeripheralNameUpdated(long deviceId, int rssi, String name) {
            logv("onPeripheralNameUpdated(%x, %d, %s)", deviceId, rssi, name);
            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);

            // Same filter as discovery, but reported as an advertisement update rather than a new
            // vehicle.
            if (ankiVehicleUniqueId != 0 && (name != null) && (name.length() >= 2)) {

                NativeOnAdvertisementUpdated(ankiVehicleUniqueId, rssi,
                        name.getBytes());
            }
            return false;
        }

        @Override
        public boolean onPeripheralDisappeared(long deviceId) {
            logv("onPeripheralDisappeared(%x)", deviceId);
            // The map entry is kept, so connect still resolves the vehicle's last device id after
            // it disappears.
            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);

            if (ankiVehicleUniqueId != 0) {
                NativeOnVehicleConnectionDisappeared(ankiVehicleUniqueId);
            }
            return false;
        }

        @Override
        public boolean onPeripheralProximityUpdated(long deviceId, int rssi, boolean wasNear, boolean isNear) {
            logv("onPeripheralProximityUpdated(%x, %d, %b, %b)",
                    deviceId, rssi, wasNear, isNear);
            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);

            // Reports every near sighting and the change from near to far, but not repeated far
            // sightings. Example: wasNear true and isNear false reports false; wasNear false and
            // isNear false reports nothing; isNear true always reports.
            if (ankiVehicleUniqueId != 0 && (isNear || isNear != wasNear)) {
                NativeOnProximityChanged(ankiVehicleUniqueId, rssi, isNear);
                    }
            return false;
        }

        @Override
        public boolean onPeripheralAdvertisementSeen(long deviceId, int rssi, String name) {
            logv("onPeripheralAdvertisementSeen(%x, %d, %s)", deviceId, rssi, name);
            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);

            if (ankiVehicleUniqueId != 0 && (name != null) && (name.length() >= 2)) {

                NativeOnAdvertisementUpdated(ankiVehicleUniqueId, rssi,
                        name.getBytes());
            }
            return false;
        }

        @Override
        public boolean onGattDisconnected(long deviceId) {
            logv("onGattDisconnected(%x)", deviceId);

            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (ankiVehicleUniqueId != 0) {
                NativeOnDisconnected(ankiVehicleUniqueId);
            }

            return false;
        }

        @Override
        public boolean onAnkiVehicleConnected(long deviceId) {
            logv("onAnkiVehicleConnected(%x)", deviceId);

            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (ankiVehicleUniqueId != 0) {
                NativeOnConnected(ankiVehicleUniqueId);
            }

            return false;
        }

        @Override
        public boolean onDataAvailable(long deviceId, UUID characteristic, byte[] value) {
            long ankiVehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (ankiVehicleUniqueId != 0) {
                // Only values from the UUID_ANKI_TO_PHONE characteristic reach native code; other
                // characteristics are ignored.
                if (LeService.UUID_ANKI_TO_PHONE.equals(characteristic)) {
                    NativeOnUpdateValueForToPhoneCharacteristic(ankiVehicleUniqueId, value);
                }
            }

            return false;
        }
    };
}
