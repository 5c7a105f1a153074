/*
 * Tracks one discovered BLE device. Each scan result passed to updateScanResult refreshes a
 * vehicle id, a smoothed signal strength, a close/not-close state and whether the advertisement
 * has gone stale. Connection progress is recorded by setConnectionState and the on... callbacks.
 * The readiness checks combine these flags with GATT characteristic lookups, which are cached per
 * UUID. A disconnect or a null BluetoothGatt empties that cache, and a disconnect also clears the
 * discovery and pipe flags, so after a reconnect isFullyConnected, connectedPipeReady and
 * canSendMessages stay false until services are discovered again.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LePeripheral {

    /**
     * mProximity starts out null, which updateProximity and isClose treat the same as UNKNOWN.
     */
    private static enum Proximity {
        UNKNOWN,
        CLOSE
    }

    /**
     * readRSSI moves the estimate by this many dBm per sample toward the reading, so a single
     * outlier shifts it by at most 3.
     */
    private static final float MEDIAN_FILTER_LEARNING_RATE = 3f;
    /**
     * Floor for the filtered estimate, so a device that fades out never drags the value below -80
     * and recovers quickly when it reappears.
     */
    private static final float MEDIAN_FILTER_CUTOFF = -80f;
    private static final int DEFAULT_CLOSE_RSSI = -56;
    private static final int DEFAULT_CLOSE_HYSTERESIS = 4;
    private static final float DEFAULT_MEDIAN_RSSI = DEFAULT_CLOSE_RSSI;
    // Default amount of time before a peripheral is allowed to be determined to have "disappeared" after it was disconnected
    public static final long DEFAULT_DISAPPEAR_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    public static final long DEFAULT_DISAPPEAR_TIMEOUT_MILLIS = TimeUnit.NANOSECONDS.toMillis(DEFAULT_DISAPPEAR_TIMEOUT_NANOS);

    private final BluetoothDevice mDevice;
    /**
     * Packed from the MAC address by the static getDeviceId and fixed for the object's lifetime.
     */
    private final long mDeviceId;
    /**
     * Zero means not yet learned; updateScanResult fills it at most once and never overwrites a
     * nonzero value.
     */
    private long mAnkiVehicleUniqueId;
    private LeScanResult mScanResult;
    private BluetoothGatt mGatt;
    private Proximity mProximity;

    private float mMedianRSSI;
    /**
     * Filled lazily by getBluetoothGattCharacteristicByUUID; only successful lookups are stored.
     */
    private HashMap<UUID, BluetoothGattCharacteristic> mUuidToCharacteristic;

    private boolean mAdvertisementExpired;
    private boolean mServicesDiscovered;
    private boolean mAnkiVehiclePipeReady;
    private boolean mAnkiVehicleFullyConnected;
    private boolean mAnkiVehicleBootFlashUpdated;
    private int mConnectionState; // straight from BluetoothGatt

    /**
     * The map and the starting median must be set before updateScanResult, which feeds the first
     * RSSI into mMedianRSSI. mConnectionState is assigned afterwards, so the first expiration
     * check reads the field's default of 0.
     */
    public LePeripheral(BluetoothDevice device, LeScanResult result) {
        mDevice = device;
        mUuidToCharacteristic = new HashMap<>();
        mMedianRSSI = DEFAULT_MEDIAN_RSSI;
        mDeviceId = getDeviceId(device);
        mAnkiVehicleUniqueId = 0;
        updateScanResult(result);
        mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
    }

    public void updateScanResult(LeScanResult result) {
        mScanResult = result;
        // Reads the id only while it is still 0, and only from records with the drive service UUID
        // and exactly 8 bytes of manufacturer data. The bytes are packed big-endian, so 00 00 00
        // 00 00 00 01 02 gives 258. An all-zero block leaves the id at 0, so a later scan can
        // still set it.
        if (mAnkiVehicleUniqueId == 0 && result.getLeScanRecord().hasAnkiDriveServiceUuid()) {
            byte[] data = result.getLeScanRecord().getManufacturerSpecificData();
            if (data != null && data.length == 8) {
                long vehicleId = 0;
                for (int ii = 0; ii < data.length && ii < 8; ii++) {
                    vehicleId <<= 8;
                    vehicleId += data[ii] & 0xFF;
                }
                mAnkiVehicleUniqueId = vehicleId;
            }
        }
        // Order matters: proximity reads the freshly filtered value, and expiration reads the new
        // result's timestamp. Proximity here always uses the default thresholds.
        readRSSI(getLeScanResult().getRssi());
        updateProximity(DEFAULT_CLOSE_RSSI, DEFAULT_CLOSE_HYSTERESIS);
        updateAdvertisementExpiration();
    }

    /**
     * Splits the colon-separated MAC into hex bytes and packs them big-endian, so
     * "00:00:00:00:01:02" becomes 258. A 6-byte address fills only 48 bits, so the result is
     * non-negative. A part that isn't hex makes Integer.decode throw NumberFormatException.
     */
    public static long getDeviceId(BluetoothDevice device) {
        String[] macSplit = device.getAddress().split(":");
        byte[] macAddress = new byte[macSplit.length];
        for (int ii = 0; ii < macSplit.length; ii++) {
            macAddress[ii] = Integer.decode("0x" + macSplit[ii]).byteValue();
        }
        long fakeId = 0;
        for (int ii = 0; ii < macAddress.length && ii < 8; ii++) {
            fakeId <<= 8;
            fakeId += macAddress[ii] & 0xFF;
        }
        return fakeId;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public long getAnkiVehicleUniqueId() {
        return mAnkiVehicleUniqueId;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * The cast is exact: the estimate starts at -56 and changes only in whole steps of 3 or by
     * clamping to -80.
     */
    public int getFilteredRSSI() {
        return (int) mMedianRSSI;
    }

    /**
     * Only the sign of the difference counts, not its size. With a median of -56, a reading of -70
     * gives -59, and a reading equal to the median leaves it unchanged.
     */
    private void readRSSI(int rssi) {
        float medianDiff = rssi - mMedianRSSI;
        mMedianRSSI += MEDIAN_FILTER_LEARNING_RATE * Math.signum(medianDiff);
        mMedianRSSI = mMedianRSSI < MEDIAN_FILTER_CUTOFF ? MEDIAN_FILTER_CUTOFF : mMedianRSSI;
    }

    public boolean isClose() {
        return mProximity == Proximity.CLOSE;
    }

    /**
     * Uses a hysteresis band: the state becomes CLOSE above closeRSSI and leaves only below
     * closeRSSI - closeHysteresis. With -56 and 4, a filtered sequence of -56, -53, -56, -59, -62
     * turns CLOSE at -53, stays CLOSE at -56 and -59, and drops to UNKNOWN at -62.
     */
    public void updateProximity(int closeRSSI, int closeHysteresis) {
        int filteredRSSI = getFilteredRSSI();
        if (mProximity != Proximity.CLOSE && filteredRSSI > closeRSSI) {
            mProximity = Proximity.CLOSE;  // - get closer
        } else if (mProximity == Proximity.CLOSE && filteredRSSI < closeRSSI - closeHysteresis) {
            mProximity = Proximity.UNKNOWN;  // - get farther
        }
    }

    public LeScanResult getLeScanResult() {
        return mScanResult;
    }

    public boolean isAdvertisementExpired() {
        return mAdvertisementExpired;
    }

    /**
     * Any state other than STATE_DISCONNECTED keeps the flag false. A disconnected peripheral
     * expires once its latest scan is more than 5 s old on the System.nanoTime clock. The flag
     * only changes when this runs, from updateScanResult or setConnectionState.
     */
    public void updateAdvertisementExpiration() {
        if (getConnectionState() != BluetoothGatt.STATE_DISCONNECTED) {
            mAdvertisementExpired = false;
        } else if (System.nanoTime() - getLeScanResult().getTimestampNanos() > DEFAULT_DISAPPEAR_TIMEOUT_NANOS) {
            mAdvertisementExpired = true;
        } else {
            mAdvertisementExpired = false;
        }
    }

    public boolean isAnkiVehicle() {
        return mScanResult.getLeScanRecord().hasAnkiDriveServiceUuid();
    }

    public boolean isAnkiPlayer() {
        return mScanResult.getLeScanRecord().hasAnkiNetworkDriveServiceUuid();
    }

    public boolean isFullyConnected() {
        return getConnectionState() == BluetoothGatt.STATE_CONNECTED && mServicesDiscovered;
    }

    /**
     * Both pipe characteristics must exist among the discovered services; these lookups also fill
     * the characteristic cache.
     */
    public boolean connectedPipeReady() {
        return isAnkiVehicle() && isFullyConnected() && mAnkiVehiclePipeReady
                && getBluetoothGattCharacteristicByUUID(LeService.UUID_ANKI_TO_CAR) != null
                && getBluetoothGattCharacteristicByUUID(LeService.UUID_ANKI_TO_PHONE) != null;
    }
    
    /**
     * mAnkiVehicleFullyConnected is not cleared on disconnect, but the pipe and services flags
     * are, so this still turns false.
     */
    public boolean canSendMessages() {
        return connectedPipeReady() && mAnkiVehicleFullyConnected;
    }

    /**
     * Once onAnkiVehicleBootFlashUpdated has run, this stays false whatever the device advertises.
     */
    public boolean isBootloader() {
        return !mAnkiVehicleBootFlashUpdated && mScanResult.getLeScanRecord().isAnkiVehicleBootloaderAdvertisement();
    }

    public String getDeviceAddress() {
        return mDevice.getAddress();
    }

    public String getDeviceName() {
        // prefer the name from the scan record, fall back to the device's own name
        String name = getLeScanResult().getLeScanRecord().getDeviceName();
        if (name == null || name.isEmpty()) {
            name = getDevice().getName();
        }
        return name;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mGatt;
    }

    /**
     * Clearing the cache keeps characteristics from an old GATT from being returned; the
     * connection flags are left to setConnectionState.
     */
    public void setBluetoothGatt(BluetoothGatt gatt) {
        mGatt = gatt;
        if (gatt == null) {
            mUuidToCharacteristic.clear();
        }
    }

    public void onServicesDiscovered() {
        mServicesDiscovered = true;
    }

    public void onAnkiVehiclePipeReady() {
        mAnkiVehiclePipeReady = true;
    }
    
    public void onAnkiVehicleFullyConnected() {
        mAnkiVehicleFullyConnected = true;
    }

    public void onAnkiVehicleBootFlashUpdated() {
        mAnkiVehicleBootFlashUpdated = true;
    }

    /**
     * Returns null until the device is connected with services discovered. On a cache miss it
     * walks the services in order and caches the first match. Misses are not cached, so an absent
     * UUID is searched again on every call.
     */
    public BluetoothGattCharacteristic getBluetoothGattCharacteristicByUUID(UUID uuid) {
        if (!isFullyConnected()) {
            return null;
        }

        BluetoothGattCharacteristic characteristic = mUuidToCharacteristic.get(uuid);
        if (characteristic == null) {
            BluetoothGatt gatt = getBluetoothGatt();
            if (gatt != null) {
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    characteristic = service.getCharacteristic(uuid);
                    if (characteristic != null) {
                        mUuidToCharacteristic.put(uuid, characteristic);
                        break;
                    }
                }
            }
        }

        return characteristic;
    }

    /**
     * Returns a new list, empty unless fully connected with a GATT, so changing it leaves the
     * GATT's own list untouched.
     */
    public List<BluetoothGattService> getBluetoothGattServices() {
        List<BluetoothGattService> services = new ArrayList<>();

        BluetoothGatt gatt = getBluetoothGatt();
        if (isFullyConnected() && gatt != null) {
            services.addAll(gatt.getServices());
        }

        return services;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * A disconnect resets everything that must be rebuilt on reconnect; expiration is recomputed
     * for every state.
     */
    public void setConnectionState(int state) {
        mConnectionState = state;
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            mUuidToCharacteristic.clear();
            mServicesDiscovered = false;
            mAnkiVehiclePipeReady = false;
        }
        updateAdvertisementExpiration();
    }
}
