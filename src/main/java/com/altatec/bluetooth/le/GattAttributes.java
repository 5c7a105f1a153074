/*
 * Holds the GATT service and characteristic UUIDs as strings for LeService to match against, along
 * with the client configuration descriptor. A client writes that descriptor to turn on
 * notifications or indications for a characteristic.
 */
package com.altatec.bluetooth.le;

/**
 * GATT identifiers read by LeService.
 *
 * PLACEHOLDERS: the four vehicle identifiers below (the drive service, the network drive service,
 * the to-phone and the to-car characteristics) are random UUIDs made up for this build, not the
 * cars' own. Replace them with the real identifiers from the vehicle protocol specification.
 * CLIENT_CHARACTERISTIC_CONFIG is the standard Bluetooth SIG descriptor 0x2902.
 */
public class GattAttributes {
    public static final String ANKI_DRIVE_SERVICE = "741cec87-4d9c-4908-8162-4af3c5f4d13d";
    public static final String ANKI_DRIVE_NETWORK_SERVICE = "3698f029-d8a2-4e33-8ad1-d96da11455af";
    public static final String ANKI_TO_PHONE_CHARACTERISTIC = "9c1b69cf-839d-43c9-9f5c-61cee70fd9ef";
    public static final String ANKI_TO_CAR_CHARACTERISTIC = "d6ce3921-abd4-4081-971e-22474acc5a94";
    /**
     * The 16-bit value 0x2902 written out in the Bluetooth base UUID form.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The class only holds constants, so the private constructor keeps anyone from creating an
     * instance.
     */
    private GattAttributes() { }
}
