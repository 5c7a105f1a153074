/*
 * Writes log lines under one fixed tag and drops any whose priority is below LeService.MIN_LEVEL
 * before formatting them. The p-prefixed methods prepend the peripheral's vehicle id in lowercase
 * hex and its address: id 26 and address AA:BB:CC:DD:EE:FF give "1a/AA:BB:CC:DD:EE:FF - ". The
 * short forms pass null and add no prefix.
 */
package com.altatec.bluetooth.le;

class Log {
    private static final String TAG = "BLELib";

    public static void v(String format, Object... args) { pv(null, format, args); }
    public static void pv(LePeripheral p, String format, Object... args) { Log.println(android.util.Log.VERBOSE, p, format, args); }

    public static void d(String format, Object... args) { pd(null, format, args); }
    public static void pd(LePeripheral p, String format, Object... args) { Log.println(android.util.Log.DEBUG, p, format, args); }

    public static void e(String format, Object... args) { pe(null, format, args); }
    public static void pe(LePeripheral p, String format, Object... args) { Log.println(android.util.Log.ERROR, p, format, args); }

    public static void println(int priority, LePeripheral peripheral, String format, Object... args) {
        if (priority >= LeService.MIN_LEVEL) {
            String peripheralStr = peripheral != null ? String.format("%x/%s - ", peripheral.getAnkiVehicleUniqueId(), peripheral.getDeviceAddress()) : "";
            android.util.Log.println(priority, TAG, peripheralStr + String.format(format, (Object[])args));
        }
    }
}
