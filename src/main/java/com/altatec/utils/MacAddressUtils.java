/*
 * Reads the Wi-Fi MAC string and converts it to 6 bytes and to a long. convertByteArrayToLong is
 * also used by InetAddressUtils to pack addresses.
 */
package com.altatec.utils;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
* 
* Utility functions for dealing with mac addresses
* 
*/
public class MacAddressUtils {
    public static String getWifiMacAddress(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // mac address will be in the form of xx:xx:xx:xx:xx:xx
        return wifiInfo.getMacAddress();
    }

    public static byte[] convertWifiMacAddressToBytes(String macAddress) {
        byte[] bytes = new byte[6];
        // Each colon-separated segment is parsed as hex. More than 6 segments overrun the array;
        // fewer leave trailing zero bytes.
        String[] macSegments = macAddress.split(":");
        for (int i = 0; i < macSegments.length; i++) {
            bytes[i] = Integer.decode("0x" + macSegments[i]).byteValue();
        }
        return bytes;
    }

    public static byte[] getWifiMacAddressAsBytes(WifiManager wifiManager) {
        return convertWifiMacAddressToBytes(getWifiMacAddress(wifiManager));
    }

    public static long convertByteArrayToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so {0x01, 0xFF} gives 0x01FF, not a negative
            // value. A 6-byte MAC fills the low 48 bits.
            value = (value << 8) + (bytes[i] & 0xFF);
        }
        return value;
    }

    public static long convertWifiMacAddressToLong(String macAddress) {
        return convertByteArrayToLong(convertWifiMacAddressToBytes(macAddress));
    }

    public static long getWifiMacAddressAsLong(WifiManager wifiManager) {
        return convertWifiMacAddressToLong(getWifiMacAddress(wifiManager));
    }
}
