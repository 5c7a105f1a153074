/*
 * Builds a display name for the device from Build.MANUFACTURER and Build.MODEL.
 */
package com.altatec.utils;

import android.os.Build;

public class DeviceUtils {
    /**
     * The device's model name, led by its manufacturer unless the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison is case-sensitive. Manufacturer "Acme" with model "Acme X1" gives "Acme
        // X1", model "X1" gives "Acme X1", and manufacturer "acme" with model "Acme X1" gives
        // "acme Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
