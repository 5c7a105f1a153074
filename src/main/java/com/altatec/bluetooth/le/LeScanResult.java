/*
 * Holds one scan hit in final fields: the device, the parsed record, the RSSI and a timestamp in
 * System.nanoTime units, which LePeripheral compares against its disappear timeout. The byte-array
 * constructors parse the record with the device, so its name can serve as a fallback. The shortest
 * constructor stamps the current time.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothDevice;

public class LeScanResult {

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final LeScanRecord mLeScanRecord;
    private final long mTimestampNanos;

    public LeScanResult(BluetoothDevice device, LeScanRecord leScanRecord, int rssi, long scanTimestampNanos) {
        mDevice = device;
        mLeScanRecord = leScanRecord;
        mRssi = rssi;
        mTimestampNanos = scanTimestampNanos;
    }

    public LeScanResult(BluetoothDevice device, byte[] scanRecord, int rssi, long scanTimestampNanos) {
        this(device, new LeScanRecord(device, scanRecord), rssi, scanTimestampNanos);
    }

    public LeScanResult(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this(device, scanRecord, rssi, System.nanoTime());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    public LeScanRecord getLeScanRecord() {
        return mLeScanRecord;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }
}
