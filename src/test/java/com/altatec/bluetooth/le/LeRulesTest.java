/*
 * Checks LeScanRecord's parsing of raw advertisement bytes, LePeripheral's device and vehicle ids,
 * its RSSI filter with near/far hysteresis, and AnkiVehicleFlasher's firmware version field. adv
 * and bytes build the input arrays. scan wraps an array in an LeScanResult that advertises the
 * drive service, so LePeripheral reads the data beside it. Every result comes from the one shadow
 * device held by the test.
 */
package com.altatec.bluetooth.le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LeRulesTest {
    /**
     * scanRecordParsing gives this device a name, and vehicleIdAndDeviceId reads its address back
     * as a number.
     */
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");

    /** An advertisement: the 128-bit service UUID (little-endian), manufacturer data and complete name, each if given. */
    public static byte[] adv(UUID uuid, byte[] data, String name) {
        // 62 bytes is more than the largest advertisement built here: 18 for the UUID, 10 for
        // eight data bytes and 5 for a three-letter name, 33 in all. Unused bytes stay zero, and
        // anything longer throws BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        if (uuid != null) {
            // Length 17 counts the type byte plus 16 UUID bytes, and type 7 is the complete list
            // of 128-bit service UUIDs. Writing the low half and then the high half in
            // little-endian order reverses the UUID's byte order.
            b.put((byte) 17).put((byte) 7).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        if (data != null) {
            // Type 0xFF marks manufacturer-specific data. The length byte counts the type byte as
            // well, hence the +1.
            b.put((byte) (data.length + 1)).put((byte) 0xFF).put(data);
        }
        // Type 9 is the complete local name. The name is always written, so it must not be null,
        // and getBytes uses the default charset.
        return b.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes()).array();
    }

    /**
     * Keeps only the low 8 bits of each value, so 0xFF becomes the byte -1 and characters are
     * stored as their ASCII codes.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private LeScanResult scan(byte[] data, int rssi) {
        return new LeScanResult(device, adv(LeService.UUID_ANKI_DRIVE_SERVICE, data, "Car"), rssi);
    }

    @Test
    public void scanRecordParsing() {
        // The UUID arrives lowest byte first.
        byte[] uuid = new byte[18];
        // A hand-built UUID structure holding the bytes 0 to 15. Read lowest byte first, byte 15
        // becomes the leading 0f and byte 0 the trailing 00.
        uuid[0] = 17;
        uuid[1] = 7;
        for (int i = 0; i < 16; i++) {
            uuid[i + 2] = (byte) i;
        }
        assertEquals(UUID.fromString("0f0e0d0c-0b0a-0908-0706-050403020100"), new LeScanRecord(uuid).getServiceUuid());

        // The complete name, then the device's name, then the shortened name.
        shadowOf(device).setName("Dev");
        // Two structures: length 4, type 8, 'Sho', then length 5, type 9, 'Full'. Each length
        // counts its own type byte.
        assertEquals("Full", new LeScanRecord(device, bytes(4, 8, 'S', 'h', 'o', 5, 9, 'F', 'u', 'l', 'l')).getDeviceName());
        assertEquals("Dev", new LeScanRecord(device, bytes(4, 8, 'S', 'h', 'o')).getDeviceName());
        // No device is passed here, so the shortened name is all that is left.
        assertEquals("Sho", new LeScanRecord(bytes(4, 8, 'S', 'h', 'o')).getDeviceName());

        // A structure running past the end is dropped, and so is a UUID shorter than 16 bytes.
        LeScanRecord truncated = new LeScanRecord(bytes(3, 0xFF, 1, 2, 9, 9, 'N'));
        assertArrayEquals(bytes(1, 2), truncated.getManufacturerSpecificData());
        assertNull(truncated.getDeviceName());
        // Length 3 with type 7 leaves only 2 bytes for the UUID.
        assertNull(new LeScanRecord(bytes(3, 7, 1, 2)).getServiceUuid());
    }

    @Test
    public void vehicleIdAndDeviceId() {
        // The six address octets, AA through FF, read as one 48-bit number.
        assertEquals(0xAABBCCDDEEFFL, LePeripheral.getDeviceId(device));

        // Big-endian from exactly 8 bytes beside the drive service, and kept once known.
        LePeripheral vehicle = new LePeripheral(device, scan(bytes(1, 2, 3, 4, 5, 6, 7, 8), -50));
        // A second advertisement with different data leaves the first id in place.
        vehicle.updateScanResult(scan(bytes(9, 9, 9, 9, 9, 9, 9, 9), -50));
        assertEquals(0x0102030405060708L, vehicle.getAnkiVehicleUniqueId());
        // Seven bytes instead of eight give no id.
        assertEquals(0, new LePeripheral(device, scan(bytes(1, 2, 3, 4, 5, 6, 7), -50)).getAnkiVehicleUniqueId());
        byte[] noService = adv(null, bytes(1, 2, 3, 4, 5, 6, 7, 8), "Car");
        // Eight bytes without the drive service UUID give no id either.
        assertEquals(0, new LePeripheral(device, new LeScanResult(device, noService, -50)).getAnkiVehicleUniqueId());
    }

    @Test
    public void rssiFilterAndProximityHysteresis() {
        // The first reading is taken as it is. -56 does not count as close, because close needs a
        // value above -56.
        LePeripheral p = new LePeripheral(device, scan(null, -56));
        assertEquals(-56, p.getFilteredRSSI());
        assertFalse(p.isClose());

        // Each reading moves the filter 3 dBm; close above -56, far again only below -60.
        int[] readings = {-20, -100, -100, -100, -20, -20, -20};
        // Starting from -56: -20 pulls the filter up to -53, which is close. -100 brings it to -56
        // and then -59, still close because neither is below -60, and then to -62, which is far.
        // Climbing back, -59 and -56 stay far because neither is above -56, and -53 is close
        // again.
        int[] filtered = {-53, -56, -59, -62, -59, -56, -53};
        String close = "YYYNNNY";
        for (int i = 0; i < readings.length; i++) {
            p.updateScanResult(scan(null, readings[i]));
            assertEquals(filtered[i], p.getFilteredRSSI());
            assertEquals(close.charAt(i) == 'Y', p.isClose());
        }
        // Ten steps of 3 from -53 would reach -83. The expected -80 shows the filtered value goes
        // no lower than -80.
        for (int i = 0; i < 10; i++) {
            p.updateScanResult(scan(null, -100));
        }
        assertEquals(-80, p.getFilteredRSSI());
    }

    @Test
    public void firmwareVersionIsLittleEndianAtBytes8And9() {
        byte[] firmware = new byte[10];
        firmware[8] = (byte) 0x90;
        // Byte 8 is the low byte and byte 9 the high byte: 0x90 + 0x21 × 256 = 0x2190.
        firmware[9] = 0x21;
        assertEquals(0x2190, AnkiVehicleFlasher.getFirmwareVersion(firmware));
        // Nine bytes have no byte 9, and null gives 0 instead of throwing.
        assertEquals(0, AnkiVehicleFlasher.getFirmwareVersion(new byte[9]));
        assertEquals(0, AnkiVehicleFlasher.getFirmwareVersion(null));
    }
}
