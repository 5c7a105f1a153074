/*
 * Base class for event listeners. Every handler has a default body that does nothing and returns
 * false, so a subclass overrides only the events it needs. Peripherals are identified by a long
 * deviceId, of the same type as LePeripheral's ids. The proximity handler takes both the previous
 * and the new close state.
 */
package com.altatec.bluetooth.le;

import java.util.UUID;

public abstract class LeServiceCallback {
    public boolean onBluetoothDisabled() {
        return false;
    }

    public boolean onBluetoothEnabled() {
        return false;
    }

    public boolean onPeripheralDiscovered(long deviceId, int rssi, String name) {
        return false;
    }

    public boolean onPeripheralDisappeared(long deviceId) {
        return false;
    }

    public boolean onPeripheralNameUpdated(long deviceId, int rssi, String name) {
        return false;
    }

    public boolean onPeripheralProximityUpdated(long deviceId, int rssi, boolean wasClose, boolean isClose) {
        return false;
    }

    public boolean onPeripheralAdvertisementSeen(long deviceId, int rssi, String name) {
        return false;
    }

    public boolean onGattConnected(long deviceId) {
        return false;
    }

    public boolean onGattDisconnected(long deviceId) {
        return false;
    }

    public boolean onServicesDiscovered(long deviceId) {
        return false;
    }

    public boolean onAnkiVehicleConnectedPipe(long deviceId) {
        return false;
    }

    public boolean onAnkiVehicleConnected(long deviceId) {
        return false;
    }

    public boolean onDataAvailable(long deviceId, UUID characteristicUuid, byte[] data) {
        return false;
    }
}
