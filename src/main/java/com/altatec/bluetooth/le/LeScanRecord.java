/*
 * Parses a raw BLE advertising payload as a run of length-type-data structures. It keeps the
 * flags, both local names, TX power, manufacturer data and the first 128-bit service UUID, then
 * picks a display name. All parsing happens in the constructor, and the getters and UUID checks
 * only read stored fields. Equality and hashing combine the raw bytes with the chosen name,
 * because the same bytes can yield a different name depending on the device passed in.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

/**
 * Represents a LE scan record.
 */
public class LeScanRecord {

    public static final byte ADV_TYPE_FLAGS = 0x01;
    public static final byte ADV_TYPE_SHORTENED_LOCAL_NAME = 0x08;
    public static final byte ADV_TYPE_COMPLETE_LIST_OF_128_BIT_SERVICE_UUIDS = 0x07;
    public static final byte ADV_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte) 0xFF;
    public static final byte ADV_TYPE_COMPLETE_LOCAL_NAME = 0x09;
    public static final byte ADV_TYPE_TX_POWER_LEVEL = 0x0A;

    /**
     * Kept as passed in; getBytes returns this same array.
     */
    private final byte[] mRawScanRecord;

    private byte[] mManufacturerSpecificData;
    private UUID mServiceUuid;
    private String mShortenedLocalName;
    private String mCompleteLocalName;
    private String mDeviceName;
    private int mFlags;
    private int mTxPowerLevel;

    public LeScanRecord(BluetoothDevice device, byte[] scanRecord) {
        mRawScanRecord = scanRecord;
        int ii = 0;
        // Each structure starts with a length byte that counts the type byte plus the data. A zero
        // length or a structure that would run past the array ends parsing: length 5 at index 28
        // of a 31-byte array needs index 33, so parsing stops.
        while (ii < scanRecord.length) {
            int length = scanRecord[ii] & 0xFF;
            if (length == 0 || ii + length >= scanRecord.length) {
                break;
            }
            ii++;
            byte type = scanRecord[ii];
            // A length of 1 is a type with no data and sets no field.
            if (length > 1) {
                // data holds the length - 1 bytes after the type byte; a repeated type overwrites
                // the earlier value.
                byte[] data = Arrays.copyOfRange(scanRecord, ii+1, ii+length);
                switch (type) {
                case ADV_TYPE_FLAGS:
                    mFlags = data[0] & 0xFF;
                    break;
                case ADV_TYPE_SHORTENED_LOCAL_NAME:
                    mShortenedLocalName = new String(data);
                    break;
                case ADV_TYPE_COMPLETE_LIST_OF_128_BIT_SERVICE_UUIDS:
                    // Reads only the first 16 bytes, so only the first UUID in the list is kept.
                    // The bytes are little-endian: bytes 0-7 build the low half and bytes 8-15 the
                    // high half.
                    if (data.length < 16) {
                        break;
                    }
                    long lsb = 0;
                    long msb = 0;
                    for (int jj = 0; jj < 8; jj++) {
                        lsb += (data[jj] & 0xffL) << (8 * jj);
                    }
                    for (int jj = 8; jj < 16; jj++) {
                        msb += (data[jj] & 0xffL) << (8 * (jj - 8));
                    }
                    mServiceUuid = new UUID(msb, lsb);
                    break;
                case ADV_TYPE_COMPLETE_LOCAL_NAME:
                    mCompleteLocalName = new String(data);
                    break;
                case ADV_TYPE_TX_POWER_LEVEL:
                    // Kept as a signed byte, so negative dBm values keep their sign.
                    mTxPowerLevel = data[0];
                    break;
                case ADV_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    mManufacturerSpecificData = data;
                    break;
                default:
                    break;
                }
            }
            // ii points at the type byte here, so adding length lands on the next length byte.
            ii += length;
        }
        // Name priority is the complete local name, then the device's own name, then the shortened
        // name; if none is available the name stays null.
        if (mCompleteLocalName != null && !mCompleteLocalName.isEmpty()) {
            mDeviceName = mCompleteLocalName;
        } else if (device != null && device.getName() != null && !device.getName().isEmpty()) {
            mDeviceName = device.getName();
        } else if (mShortenedLocalName != null && !mShortenedLocalName.isEmpty()) {
            mDeviceName = mShortenedLocalName;
        }
    }

    public LeScanRecord(byte[] scanRecord) {
        this(null, scanRecord);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LeScanRecord)
                && Arrays.equals(mRawScanRecord, ((LeScanRecord) other).getBytes())
                && (mDeviceName != null ? mDeviceName.equals(((LeScanRecord) other).getDeviceName()) : ((LeScanRecord) other).getDeviceName() == null);
    }

    @Override
    public int hashCode() {
        int result = 37;
        for (int ii = 0; ii < mRawScanRecord.length; ii++) {
            result = result * 37 + mRawScanRecord[ii];
        }
        if (mDeviceName != null) {
            result = result * 37 + mDeviceName.hashCode();
        }
        return result;
    }

    public int getAdvertiseFlags() {
        return mFlags;
    }

    public byte[] getBytes() {
        return mRawScanRecord;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public byte[] getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    public UUID getServiceUuid() {
        return mServiceUuid;
    }

    public boolean hasAnkiDriveServiceUuid()
    {
        return LeService.UUID_ANKI_DRIVE_SERVICE.equals(getServiceUuid());
    }

    public boolean hasAnkiNetworkDriveServiceUuid() {
        return LeService.UUID_ANKI_DRIVE_NETWORK_SERVICE.equals(getServiceUuid());
    }

    public boolean hasServiceUuid(UUID uuid) {
        return uuid.equals(getServiceUuid());
    }

    public int getTxPowerLevel() {
        return mTxPowerLevel;
    }

    /**
     * True only if some byte after the first 31 is nonzero; trailing zero padding does not count.
     */
    public boolean includesScanResponse() {
        if (mRawScanRecord.length > 31) {
            for (int ii = 31; ii < mRawScanRecord.length; ii++) {
                if (mRawScanRecord[ii] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isAnkiVehicleBootloaderAdvertisement() {
        if (hasAnkiDriveServiceUuid() && mDeviceName != null) {
            // bootloader advertisement names start with 0x01 0x01
            byte[] name = mDeviceName.getBytes();
            return name.length >= 2 && name[0] == 0x1 && name[1] == 0x1;
        }
        return false;
    }

}
