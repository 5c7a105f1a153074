/*
 * Robolectric shadow that replaces VehicleController's native callbacks, so tests can see what
 * reaches the game. Each implementation formats its call as one string and appends it to a static
 * synchronized list, because callbacks may arrive from the BLE thread while the test thread reads.
 * Tests clear the list and compare it with exact strings.
 */
package com.altatec.rushhour;

import com.altatec.bluetooth.le.StringUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The game's side of VehicleController: each native call is recorded as one line, the vehicle id
 * in hex, then the arguments (names as text, data in hex).
 */
@Implements(VehicleController.class)
public class ShadowVehicleController {
    /**
     * Static so it outlives the per-instance shadows; synchronized because the BLE and main
     * threads both append.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void add(String call, long id, Object... args) {
        // Long.toHexString prints no leading zeros: 0x0102030405060708 becomes 102030405060708,
        // and 5 becomes 5.
        StringBuilder b = new StringBuilder(call).append(' ').append(Long.toHexString(id));
        for (Object a : args) {
            // Each argument is appended through its toString, so booleans print as true or false
            // and floats as, say, 0.0.
            b.append(' ').append(a);
        }
        calls.add(b.toString());
    }

    @Implementation
    public void NativeOnProximityChanged(long vehicleUniqueId, int rssi, boolean didTurnNear) {
        add("Proximity", vehicleUniqueId, rssi, didTurnNear);
    }

    @Implementation
    public void NativeOnVehicleConnectionDiscovered(long vehicleUniqueId, int rssi, byte[] remoteDeviceName) {
        // Device names arrive as bytes and are decoded with the default charset.
        add("Discovered", vehicleUniqueId, rssi, new String(remoteDeviceName));
    }

    @Implementation
    public void NativeOnVehicleConnectionDisappeared(long vehicleUniqueId) {
        add("Disappeared", vehicleUniqueId);
    }

    @Implementation
    public void NativeOnAdvertisementUpdated(long vehicleUniqueId, int rssi, byte[] remoteDeviceName) {
        add("Advertisement", vehicleUniqueId, rssi, new String(remoteDeviceName));
    }

    @Implementation
    public void NativeOnConnected(long vehicleUniqueId) {
        add("Connected", vehicleUniqueId);
    }

    @Implementation
    public void NativeOnDisconnected(long vehicleUniqueId) {
        add("Disconnected", vehicleUniqueId);
    }

    @Implementation
    public void NativeOnUpdateValueForToPhoneCharacteristic(long vehicleUniqueId, byte[] data) {
        // Data is recorded as hex, so bytes 2, 0x44, 5 become 024405.
        add("ToPhone", vehicleUniqueId, StringUtils.bytesToHex(data));
    }

    @Implementation
    public void NativeOnBluetoothEnabled() {
        // Adapter state calls carry no vehicle and are recorded bare.
        calls.add("BluetoothEnabled");
    }

    @Implementation
    public void NativeOnBluetoothDisabled() {
        calls.add("BluetoothDisabled");
    }

    @Implementation
    public void NativeOnVehicleFlashProgress(long vehicleUniqueId, float percentComplete) {
        add("FlashProgress", vehicleUniqueId, percentComplete);
    }

    @Implementation
    public void NativeOnVehicleFlashCompleted(long vehicleUniqueId, int status) {
        add("FlashCompleted", vehicleUniqueId, status);
    }
}
