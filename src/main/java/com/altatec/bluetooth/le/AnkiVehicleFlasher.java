/*
 * Flashes a firmware image to a vehicle over BLE and reports progress and a final OperationStatus
 * ordinal through FlashListener. start() registers the callback and either flashes at once on a
 * ready pipe or connects and waits for onAnkiVehicleConnected. Flashing writes an enter-bootloader
 * message, then answers each chunk request from the vehicle with the requested slice of the image.
 * A flash-updated message hands over to AnkiVehicleConnectionIntervalChanger with its default
 * parameters, and that result decides between SUCCESS and ERROR_DISCONNECT. A watchdog checked
 * each second fails the flash with ERROR_TIMEOUT after 3 seconds without a chunk request, and
 * finishOperation posts unregistration, an optional disconnect and the completion callback on the
 * main thread.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Class to flash a firmware.bin to an Anki Vehicle.
 */
public class AnkiVehicleFlasher {
    private final static String TAG = AnkiVehicleFlasher.class.getSimpleName();

    // Config
    private static final int FIRMWARE_CHUNK_LENGTH = 20;

    // Request commands we can send to the car while it's in boot mode
    private static final byte[] MSG_B2V_BOOT_ENTER_BOOTLOADER = {
            1,  // Size
            0,  // ID
    };

    // Response commands that the car can return while it's in the boot mode
    private static final byte MSG_V2B_BOOT_FLASH_UPDATED = 0x05;

    // Watchdog
    private static final int RESPONSE_TIMEOUT_MILLIS = 3000; // 3 seconds
    /**
     * The check runs every 1000 ms against RESPONSE_TIMEOUT_MILLIS, so a timeout is noticed
     * between 3 and about 4 seconds after the last chunk request.
     */
    private static final int WATCHDOG_TIMER_DURATION_MILLIS = 1000; // Every 1 second

    /**
     * FLASHING is the only state in which the watchdog reschedules itself, and UPDATE_INTERVAL
     * leaves timing to the interval changer's own watchdog.
     */
    private enum OperationState {
        INITIALIZED,
        FLASHING,
        UPDATE_INTERVAL,
        FINISHED,
    }

    /**
     * Sent to the listener as an ordinal, so reordering these constants changes the integers the
     * listener receives.
     */
    public enum OperationStatus {
        SUCCESS,
        IN_PROGRESS,
        ERROR_TIMEOUT,
        ERROR_DISCONNECT,
        ERROR_INVALID_BOOTLOADER,
    }

    // Member variables
    private final long mDeviceId;
    private final byte[] mFirmware;
    private final int mFirmwareVersion;
    /**
     * Time of the last sign of progress, either the start of flashing or the latest chunk request.
     */
    private long mLastUpdateTimeMillis;
    private FlashListener mListener;
    private OperationState mState = OperationState.INITIALIZED;
    private final int mOptions;
    /**
     * Cleared by OPTION_NO_DISCONNECT_ON_SUCCESS, while failures disconnect regardless.
     */
    private boolean mDisconnectOnSuccess = true;
    private final Handler mHandler;
    private final LePeripheral mPeripheral;
    private final LeService mLeService;
    /**
     * Non-null only from the flash-updated message until its listener reports back.
     */
    private AnkiVehicleConnectionIntervalChanger mConnectionIntervalChanger;

    // Options
    public static int OPTION_NO_DISCONNECT_ON_SUCCESS = 1;

    /**
     * Return values of both methods are ignored by this class.
     */
    public interface FlashListener {
        boolean onAnkiVehicleFlashProgress(long deviceId, int firmwareVersion, float percentage);
        boolean onAnkiVehicleFlashCompleted(long deviceId, int firmwareVersion, int status);
    }

    public AnkiVehicleFlasher(final LeService leService, final long deviceId, final byte[] firmware, final int options, FlashListener listener) {
        mLeService = leService;
        mDeviceId = deviceId;
        mFirmware = firmware;
        mFirmwareVersion = getFirmwareVersion(mFirmware);
        mOptions = options;
        // options is a bit mask in which only bit value 1 is tested, so options = 1 keeps the link
        // up after a successful flash.
        if ((mOptions & OPTION_NO_DISCONNECT_ON_SUCCESS) == OPTION_NO_DISCONNECT_ON_SUCCESS) {
            mDisconnectOnSuccess = false;
        }
        mHandler = new Handler(Looper.getMainLooper());
        mListener = listener;
        mPeripheral = mLeService.getPeripheral(mDeviceId);

        // If we're not starting out right, something is horribly wrong
        if ((mPeripheral == null) || !mPeripheral.isAnkiVehicle()) {
            if (mListener != null) {
                // Posted so the listener learns of the failure after construction returns, and
                // start() then does nothing.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAnkiVehicleFlashCompleted(mDeviceId, mFirmwareVersion, OperationStatus.ERROR_DISCONNECT.ordinal());
                    }
                });
            }
        }
    }

    public void start() {

        // If we're not starting out right, something is horribly wrong
        if ((mPeripheral == null) || !mPeripheral.isAnkiVehicle()) {
            return;
        }

        // Registered before any connect, so onAnkiVehicleConnected reaches this object when the
        // link comes up.
        mLeService.registerCallbackAtFront(mLeServiceCallback);

        if (!mPeripheral.connectedPipeReady()) {
            final int state = mPeripheral.getConnectionState();
            // Only a fully disconnected link gets a connect call; in any other state the flash
            // simply waits for onAnkiVehicleConnected.
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                mLeService.connect(mDeviceId);
            }
        } else {
            flashFirmware();
        }
    }

    private void flashFirmware() {
        Log.v("AnkiVehicleFlasher.flashFirmware()");
        prepare();
        // Leaving INITIALIZED here keeps a later connect event from starting a second flash.
        mState = OperationState.FLASHING;
        // Petting before arming the timer gives the vehicle the full 3 seconds to send its first
        // chunk request.
        petWatchdog();
        startWatchdogTimer();
        enterBootloader();
    }

    //
    // Internals
    //

    private void prepare() {
        // Nothing to prepare as of now
    }

    /**
     * Unregistration and the disconnect are posted ahead of the completion callback that
     * finishOperation posts next, so the listener runs after both.
     */
    private void cleanup(final OperationStatus status) {
        Log.v("AnkiVehicleFlasher.cleanup(%d)", status.ordinal());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLeService.unregisterCallback(mLeServiceCallback);
                if ((status != OperationStatus.SUCCESS) || mDisconnectOnSuccess) {
                    mLeService.disconnect(mDeviceId);
                }
            }
        });
    }

    // MUST be called on the main thread
    private void finishOperation(final OperationStatus status) {
        Log.v("AnkiVehicleFlasher.finishOperation(%d)", status.ordinal());
        mState = OperationState.FINISHED;
        cleanup(status);

        // Fire the on complete event
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAnkiVehicleFlashCompleted(mDeviceId, mFirmwareVersion, status.ordinal());
                }
            }
        });
    }

    //
    // Watchdog
    //

    private void startWatchdogTimer() {
        mHandler.postDelayed(mWatchdogTimeoutRunnable, WATCHDOG_TIMER_DURATION_MILLIS);
    }

    private void petWatchdog() {
        mLastUpdateTimeMillis = System.currentTimeMillis();
    }

    private final Runnable mWatchdogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            watchdogTimeoutIfNecessary();
        }
    };

    /**
     * Example: last request at t=0 and checks at 1, 2 and 3 seconds; the first two reschedule, and
     * the third sees 3000 ms elapsed and fails. Outside FLASHING the timer lapses without
     * rescheduling.
     */
    private void watchdogTimeoutIfNecessary() {
        if (mState == OperationState.FLASHING) {
            long now = System.currentTimeMillis();
            if (now - mLastUpdateTimeMillis >= RESPONSE_TIMEOUT_MILLIS) {
                finishOperation(OperationStatus.ERROR_TIMEOUT);
            } else {
                startWatchdogTimer();
            }
        }
    }

    private LeServiceCallback mLeServiceCallback = new LeServiceCallback() {
        @Override
        public boolean onBluetoothDisabled() {
            Log.v("AnkiVehicleFlasher.onBluetoothDisabled");
            // Bluetooth going off ends the operation as a disconnect, reported once.
            if (mState != OperationState.FINISHED) {
                finishOperation(OperationStatus.ERROR_DISCONNECT);
            }
            return false;
        }

        @Override
        public boolean onGattDisconnected(final long deviceId) {
            Log.v("AnkiVehicleFlasher.onGattDisconnected(%x)", deviceId);
            // Returns false, so other callbacks also see the disconnect.
            if ((mDeviceId == deviceId) && (mState != OperationState.FINISHED)) {
                finishOperation(OperationStatus.ERROR_DISCONNECT);
            }
            return false;
        }

        @Override
        public boolean onAnkiVehicleConnected(final long deviceId) {
            Log.v("AnkiVehicleFlasher.onAnkiVehicleConnected(%x)", deviceId);
            // Starts the flash only from INITIALIZED, the state start() leaves when it had to
            // connect first.
            if ((mDeviceId == deviceId) && (mState == OperationState.INITIALIZED)) {
                flashFirmware();
            }
            return false;
        }

        @Override
        public boolean onDataAvailable(final long deviceId, final UUID characteristicUuid, final byte[] msg) {
            Log.v("AnkiVehicleFlasher.onDataAvailable(%x, uuid, %s)", deviceId, StringUtils.bytesToHexWithSpace(msg));
            boolean handled = false;
            if ((mDeviceId == deviceId) && LeService.UUID_ANKI_TO_PHONE.equals(characteristicUuid)) {
                // Messages that are neither chunk requests nor flash-updated notices are left
                // unhandled for other callbacks.
                if (isBootRequestChunk(msg)) {
                    onRequestChunkMessage(msg);
                    handled = true;
                } else if (isBootFlashUpdated(msg)) {
                    // Tell the peripheral that its flash was updated
                    LePeripheral peripheral = mLeService.getPeripheral(deviceId);
                    if (peripheral != null) {
                        peripheral.onAnkiVehicleBootFlashUpdated();
                    }

                    // Set the connection parameters before we complete the operation
                    mState = OperationState.UPDATE_INTERVAL;
                    mConnectionIntervalChanger = new AnkiVehicleConnectionIntervalChanger(mLeService, deviceId, mConnectionIntervalChangerListener);
                    mConnectionIntervalChanger.prepare();
                    // prepare() runs first so the changer's callback is registered before its
                    // parameters request goes out.
                    mConnectionIntervalChanger.start();
                    handled = true;
                }
            }

            return handled;
        }
    };

    /**
     * Maps the changer's result to the flasher's outcome, turning success into SUCCESS and failure
     * into ERROR_DISCONNECT.
     */
    private AnkiVehicleConnectionIntervalChanger.Listener mConnectionIntervalChangerListener = new AnkiVehicleConnectionIntervalChanger.Listener() {
        @Override
        public void onAnkiVehicleConnectionIntervalChanged(final long deviceId, final boolean success) {
            if (mDeviceId == deviceId) {
                if (success) {
                    mState = OperationState.FINISHED;
                    finishOperation(OperationStatus.SUCCESS);
                } else {
                    mState = OperationState.FINISHED;
                    finishOperation(OperationStatus.ERROR_DISCONNECT);
                }
                mConnectionIntervalChanger = null;
            }
        }
    };

    // Called when we get a message from the car that it is ready for the next chunk of data
    private void onRequestChunkMessage(final byte[] msg) {
        // Every chunk request, valid or not, counts as progress for the watchdog.
        petWatchdog();

        MessageBootRequestChunk requestMsg = new MessageBootRequestChunk(msg);
        final short requestedChunkSize = requestMsg.getRequestedChunkSize();
        final int requestedChunkOffset = requestMsg.getRequestedChunkOffset();

        // Only send if the hardware and bootloader versions are production or newer
        if (!requestMsg.isRequestValid()) {
            // A bootloader that fails the check ends the flash without any chunk being sent.
            finishOperation(OperationStatus.ERROR_INVALID_BOOTLOADER);
        } else {
            Log.v("AnkiVehicleFlasher.onRequestChunkMessage. size = %d, offset = %d", requestedChunkSize, requestedChunkOffset);
            sendFirmwareChunk(requestedChunkSize, requestedChunkOffset);

            // Notify listener of progress
            if (mListener != null) {
                // Progress is the requested offset over the image length, clamped to 0..1, so an
                // offset of 500 in a 1000-byte image reports 0.5.
                float percentageProgress = (float)requestedChunkOffset / mFirmware.length;
                percentageProgress = Math.max(0.0f, Math.min(1.0f, percentageProgress));
                mListener.onAnkiVehicleFlashProgress(mDeviceId, mFirmwareVersion, percentageProgress);
            }
        }
    }

    /**
     * Sends the requested range as successive writes, and an offset outside the image sends
     * nothing and reports nothing.
     */
    private void sendFirmwareChunk(final short requestedChunkSize, final int requestedChunkOffset) {
        final short chunkSize = FIRMWARE_CHUNK_LENGTH;
        short totalBytesSent = 0;

        if ((requestedChunkOffset < 0) || (requestedChunkOffset >= mFirmware.length)) {
            return;
        }

        int offset = requestedChunkOffset;
        // The request is clipped to the image end and sent as 20-byte writes, the tail as a
        // shorter last one. For example, 90 bytes at offset 0 become four writes of 20 and one
        // of 10.
        final int length = Math.min(requestedChunkSize, mFirmware.length - requestedChunkOffset);
        // A requested size of zero or less makes length zero or negative, so no write is made.
        while (totalBytesSent < length) {
            final int size = Math.min(chunkSize, length - totalBytesSent);
            byte[] buffer = Arrays.copyOfRange(mFirmware, offset, offset + size);
            mLeService.writeCharacteristic(mDeviceId, LeService.UUID_ANKI_TO_CAR, buffer);
            totalBytesSent += size;
            offset += size;
        }
    }

    private void enterBootloader() {
        // Sent once per flash, after which the vehicle's chunk requests drive the transfer.
        mLeService.writeCharacteristic(mDeviceId, LeService.UUID_ANKI_TO_CAR, MSG_B2V_BOOT_ENTER_BOOTLOADER);
    }

    // The version is stored little-endian at bytes 8 and 9 of the firmware
    public static int getFirmwareVersion(byte[] firmwareData) {
        // For example, byte 8 = 0x34 and byte 9 = 0x12 give 0x1234, while a null image or one
        // shorter than 10 bytes gives 0.
        int version = 0;
        if ((firmwareData != null) && (firmwareData.length >= 10)) {
            version = ((firmwareData[9] << 8) | (firmwareData[8] & 0xFF));
        }
        return version;
    }

    public static boolean isBootFlashUpdated(byte[] msg) {
        // The ID is read from the second byte, and 0x05 marks the flash as updated.
        return (msg.length > 1) && (msg[1] == MSG_V2B_BOOT_FLASH_UPDATED);
    }

    public static boolean isBootRequestChunk(byte[] msg) {
        // Requires the full 10-byte layout, so MessageBootRequestChunk can read every field.
        return (msg.length >= MessageBootRequestChunk.SIZE_MSG_V2B_BOOT_REQUEST_CHUNK) && (msg[1] == MessageBootRequestChunk.MSG_V2B_BOOT_REQUEST_CHUNK);
    }

    /**
     * After the size and ID bytes come hardware version, bootloader version, a little-endian short
     * chunk size and a little-endian int chunk offset.
     */
    private class MessageBootRequestChunk {
        public static final byte MSG_V2B_BOOT_REQUEST_CHUNK = 0x03;
        public static final int SIZE_MSG_V2B_BOOT_REQUEST_CHUNK = 10;

        // Minimum production versions
        private static final byte HARDWARE_VER_PRODUCTION = 0x54;
        private static final byte BOOTLOADER_VER_PRODUCTION = 0x04;

        private final byte mHardwareVersion;
        private final byte mBootloaderVersion;
        private final short mRequestedChunkSize;
        private final int mRequestedChunkOffset;

        public MessageBootRequestChunk(final byte[] msg) {
            ByteBuffer bb = ByteBuffer.wrap(msg);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // Drop size and ID
            bb.get();
            bb.get();

            mHardwareVersion = bb.get();
            mBootloaderVersion = bb.get();
            mRequestedChunkSize = bb.getShort();
            mRequestedChunkOffset = bb.getInt();
        }

        // Do not flash hardware or a bootloader older than production
        public boolean isRequestValid() {
            boolean valid = false;
            // Both versions must reach the minimums 0x54 and 0x04, so hardware 0x54 with
            // bootloader 0x03 is rejected.
            if ((mHardwareVersion >= HARDWARE_VER_PRODUCTION) && (mBootloaderVersion >= BOOTLOADER_VER_PRODUCTION)) {
                valid = true;
            }
            return valid;
        }

        public byte getHardwareVersion() {
            return mHardwareVersion;
        }

        public byte getBootloaderVersion() {
            return mBootloaderVersion;
        }

        public short getRequestedChunkSize() {
            return mRequestedChunkSize;
        }

        public int getRequestedChunkOffset() {
            return mRequestedChunkOffset;
        }
    }
}
