/*
 * Brings a connected vehicle's BLE connection parameters to a target interval range, slave latency
 * and timeout multiplier, then reports the result once through the Listener. After prepare()
 * registers the callback and start() arms a 2-second watchdog, it writes a parameters request and
 * waits for the vehicle's parameters response. If the reported values already match, it finishes
 * at once; otherwise it writes a change message and pings every 100 ms until a ping response
 * arrives. mState decides which incoming message is acted on, and finishOperation sets COMPLETE,
 * cancels pending runnables and unregisters the callback.
 */
package com.altatec.bluetooth.le;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Class to set BTLE connection parameters of an Anki Vehicle.
 */
public class AnkiVehicleConnectionIntervalChanger {
    private final static String TAG = AnkiVehicleConnectionIntervalChanger.class.getSimpleName();

    // Timeout for the entire operation
    private static final int WATCHDOG_TIMER_DURATION_MILLIS = 2000;

    // Default BTLE connection parameters
    private static final short DEFAULT_CONNECTION_INTERVAL_MIN = 24; // 30ms, in 1.25ms increments
    private static final short DEFAULT_CONNECTION_INTERVAL_MAX = 24; // 30ms, in 1.25ms increments
    private static final short DEFAULT_SLAVE_LATENCY = 0; // connection events
    private static final short DEFAULT_TIMEOUT_MULT = 700;

    // Message commands
    private static final byte MSG_B2V_BTLE_PING = 0x16;
    /**
     * Ping request and response IDs sit in the second byte of a message, after the size byte, so a
     * ping request is {1, 0x16}.
     */
    private static final byte MSG_V2B_BTLE_PING_RESPONSE = 0x17;
    /**
     * The size byte counts the bytes after it, so a lone ID byte gives size 1.
     */
    private static final byte[] MSG_B2V_BTLE_CONNECTION_PARAMS_REQUEST = {
            1,    // Size
            0x0B, // ID
    };

    // Param variables
    private short mConnIntervalMin;
    private short mConnIntervalMax;
    private short mSlaveLatency;
    private short mTimeoutMult;

    // Internal state
    private enum OperationState {
        INITIALIZED,
        REQUEST_PARAMS,
        RECEIVE_PARAMS,
        CHANGE_PARAMS,
        PINGING,
        COMPLETE,
    }
    /**
     * Set by each step and read by the callbacks, both to decide whether an incoming reply is
     * expected and to ignore events after COMPLETE.
     */
    private OperationState mState;

    // Member variables
    private final Listener mListener;
    private final long mDeviceId;
    private final LeService mLeService;
    /**
     * Bound to the main looper, so the watchdog, the pings and the posted listener and unregister
     * runnables all run on the main thread.
     */
    private final Handler mHandler;
    private final LePeripheral mPeripheral;

    public interface Listener {
        void onAnkiVehicleConnectionIntervalChanged(long deviceId, boolean success);
    }

    /**
     * Targets an interval of exactly 24 units (24 × 1.25 ms = 30 ms), slave latency 0 and timeout
     * multiplier 700.
     */
    AnkiVehicleConnectionIntervalChanger(final LeService leService, final long deviceId, final Listener listener) {
        this(leService, deviceId, DEFAULT_CONNECTION_INTERVAL_MIN, DEFAULT_CONNECTION_INTERVAL_MAX, DEFAULT_SLAVE_LATENCY, DEFAULT_TIMEOUT_MULT, listener);
    }

    AnkiVehicleConnectionIntervalChanger(final LeService leService, final long deviceId, final short connIntervalMin, final short connIntervalMax, final short slaveLatency, final short timeoutMult, final Listener listener) {
        mState = OperationState.INITIALIZED;
        mLeService = leService;
        mDeviceId = deviceId;
        mConnIntervalMin = connIntervalMin;
        mConnIntervalMax = connIntervalMax;
        mSlaveLatency = slaveLatency;
        mTimeoutMult = timeoutMult;
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
        // Looked up once, and a null or non-vehicle peripheral makes both this constructor and
        // start() bail out.
        mPeripheral = mLeService.getPeripheral(mDeviceId);

        // If we're not starting out right, something is horribly wrong
        if ((mPeripheral == null) || !mPeripheral.isAnkiVehicle()) {
            if (mListener != null) {
                // Posted rather than called, so the listener hears of the failure only after the
                // constructor has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAnkiVehicleConnectionIntervalChanged(mDeviceId, false);
                    }
                });
            }
        }
    }

    /**
     * Messages shorter than two bytes are rejected before msg[1] is read, and the ID is compared
     * after masking to an unsigned value.
     */
    public static boolean isPingResponse(byte[] msg) {
        return ((msg.length >= 2) && ((msg[1] & 0xff) == MSG_V2B_BTLE_PING_RESPONSE));
    }

    /**
     * Needs at least 8 bytes (size, ID 0x0C and three shorts), so the parser can read every field.
     */
    public static boolean isBTLEConnectionParamsResponse(byte[] msg) {
        return ((msg.length >= ConnectionParamsResponse.SIZE_MSG_V2B_BTLE_CONNECTION_PARAMS_RESPONSE) && ((msg[1] & 0xff) == ConnectionParamsResponse.MSG_V2B_BTLE_CONNECTION_PARAMS_RESPONSE));
    }

    /**
     * Registers the callback that receives the vehicle's replies; it must run before start(),
     * which does not register it, or no response reaches this object.
     */
    public void prepare() {
        Log.pv(mPeripheral, "%s.prepare", TAG);
        mLeService.registerCallbackAtFront(mLeServiceCallback);
    }

    public void start() {
        Log.pv(mPeripheral, "%s.start", TAG);

        // If we're not starting out right, something is horribly wrong
        if ((mPeripheral == null) || !mPeripheral.isAnkiVehicle()) {
            // No listener call here, because the constructor has already posted the failure for
            // this case.
            cleanup();
            return;
        }

        // Both early failures finish synchronously, before the watchdog is armed.
        if (!mPeripheral.connectedPipeReady()) {
            // Can't change interval if pipe is not ready
            finishOperation(false);
        } else if (mPeripheral.isBootloader()) {
            // Can't change interval if we're in the bootloader
            finishOperation(false);
        } else {
            // The watchdog bounds the whole exchange, from request to ping response; cleanup
            // removes it on every finish, so it fires only if 2000 ms pass first.
            mHandler.postDelayed(mWatchdogTimeoutRunnable, WATCHDOG_TIMER_DURATION_MILLIS);
            requestCurrentParams();
        }
    }

    // MUST be called on the main thread
    private void finishOperation(final boolean success) {
        Log.pv(mPeripheral, "%s.finishOperation", TAG);
        // A disconnect arriving before unregistration must not finish the operation again.
        mState = OperationState.COMPLETE;
        cleanup();
        // Called without a null check, so a non-null listener is required once start() passes the
        // peripheral check.
        mListener.onAnkiVehicleConnectionIntervalChanged(mDeviceId, success);
    }

    public void cleanup() {
        Log.pv(mPeripheral, "%s.cleanup", TAG);
        // Removing both runnables stops further pings and a late watchdog timeout.
        mHandler.removeCallbacks(mPingRunnable);
        mHandler.removeCallbacks(mWatchdogTimeoutRunnable);

        // Posted to the main looper, so the callback stays registered until this runnable runs,
        // and events arriving in between still reach it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLeService.unregisterCallback(mLeServiceCallback);
            }
        });
    }

    private void requestCurrentParams() {
        Log.pv(mPeripheral, "%s.requestCurrentParams", TAG);
        // Set before the write, because onDataAvailable parses a parameters response only in
        // REQUEST_PARAMS.
        mState = OperationState.REQUEST_PARAMS;

        final UUID uuid = LeService.UUID_ANKI_TO_CAR;
        final byte bytes[] = MSG_B2V_BTLE_CONNECTION_PARAMS_REQUEST;
        mLeService.writeCharacteristic(mDeviceId, uuid, bytes);
    }

    /**
     * Reached only from REQUEST_PARAMS, with the three fields parsed from the vehicle's reply.
     */
    private void onReceiveParams(final short connInterval, final short slaveLatency, final short timeoutMult) {
        Log.pv(mPeripheral, "%s.onReceiveParams(connInterval: %d, slaveLatency: %d, timeoutMult: %d)", TAG, connInterval, slaveLatency, timeoutMult);
        mState = OperationState.RECEIVE_PARAMS;

        // Check if our params within the desired range?
        boolean intervalInRange = (connInterval >= mConnIntervalMin) && (connInterval <= mConnIntervalMax);
        boolean timeoutMultOK = (timeoutMult == mTimeoutMult);
        boolean slaveLatencyOK = (slaveLatency == mSlaveLatency);
        // With the defaults, interval 24, latency 0 and multiplier 700 pass; an interval of 40
        // fails intervalInRange and leads to a change.
        boolean connParametersAreGood = intervalInRange && timeoutMultOK && slaveLatencyOK;
        if (connParametersAreGood) {
            Log.pv(mPeripheral, "%s.BLE params already optimal", TAG);
            mState = OperationState.COMPLETE;
            finishOperation(true);
        } else {
            changeBLEParams();
        }
    }

    /**
     * The message is 10 bytes: size 9, ID 10, then min interval, max interval, slave latency and
     * timeout multiplier as little-endian shorts; with the defaults it is 09 0A 18 00 18 00 00 00
     * BC 02.
     */
    private final byte[] makeChangeConnectionParamsMessage() {
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put((byte) 9);  // Size
        bb.put((byte) 10); // ID

        bb.putShort(mConnIntervalMin);
        bb.putShort(mConnIntervalMax);
        bb.putShort(mSlaveLatency);
        bb.putShort(mTimeoutMult);

        return bb.array();
    }

    private void changeBLEParams() {
        Log.pv(mPeripheral, "%s.changeBLEParams(minInterval: %d, maxInterval: %d, slaveLatency: %d, timeoutMult: %d)", TAG, mConnIntervalMin, mConnIntervalMax, mSlaveLatency, mTimeoutMult);

        final UUID uuid = LeService.UUID_ANKI_TO_CAR;
        final byte[] bytes = makeChangeConnectionParamsMessage();
        mLeService.writeCharacteristic(mDeviceId, uuid, bytes);

        // No reply to the change itself is parsed; the state passes through CHANGE_PARAMS into
        // PINGING, and the ping response is what ends the operation.
        mState = OperationState.CHANGE_PARAMS;
        startPing();
    }

    //
    // Watchdog
    //
    private final Runnable mWatchdogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            watchdogTimeoutIfNecessary();
        }
    };

    /**
     * Runs only if no finish has removed the watchdog within 2000 ms of start(), and it reports
     * failure whatever the current state is.
     */
    private void watchdogTimeoutIfNecessary() {
        Log.pv(mPeripheral, "%s.Timeout", TAG);
        finishOperation(false);
    }

    //
    // Ping
    //
    private final Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing();
        }
    };

    /**
     * The first ping goes out 100 ms after the change write, and sendPing then reposts itself
     * every 100 ms while the state stays PINGING.
     */
    private void startPing() {
        Log.pv(mPeripheral, "%s.Start PING", TAG);
        mState = OperationState.PINGING;
        mHandler.postDelayed(mPingRunnable, 100);
    }

    private void sendPing() {
        Log.pv(mPeripheral, "%s.Send PING", TAG);

        // Clearing any pending copy first keeps at most one ping scheduled.
        mHandler.removeCallbacks(mPingRunnable);

        // Once the state leaves PINGING, the chain stops without rescheduling.
        if (mState == OperationState.PINGING) {
            final UUID uuid = LeService.UUID_ANKI_TO_CAR;
            final byte bytes[] = {
                    1,
                    MSG_B2V_BTLE_PING,
            };
            mLeService.writeCharacteristic(mDeviceId, uuid, bytes);
            mHandler.postDelayed(mPingRunnable, 100);
        }
    }

    /**
     * A ping answer after the change write counts as success.
     */
    private void onReceivePing() {
        Log.pv(mPeripheral, "%s.onReceivePing", TAG);
        mState = OperationState.COMPLETE;
        mHandler.removeCallbacks(mPingRunnable);
        finishOperation(true);
    }

    //
    // LeServiceCallback
    //
    private LeServiceCallback mLeServiceCallback = new LeServiceCallback() {
        @Override
        public boolean onBluetoothDisabled() {
            Log.v("%s.onBluetoothDisabled", TAG);
            // Like a disconnect, ignored once the operation has finished.
            if (mState != OperationState.COMPLETE) {
                finishOperation(false);
            }
            return false;
        }

        @Override
        public boolean onGattDisconnected(final long deviceId) {
            Log.v("%s.onGattDisconnected(%x)", TAG, deviceId);
            // Ignores other devices, and disconnects after finishing. A disconnect while at work
            // is consumed: LeService reports it to the others when it handles the failure.
            if ((mDeviceId == deviceId) && (mState != OperationState.COMPLETE)) {
                finishOperation(false);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDataAvailable(final long deviceId, final UUID characteristicUuid, final byte[] msg) {
            Log.v("%s.onDataAvailable(%x, uuid, %s)", TAG, deviceId, StringUtils.bytesToHexWithSpace(msg));

            boolean handled = false;

            // Only notifications from this device on the vehicle-to-phone characteristic are
            // considered, and anything else is left for other callbacks.
            if ((mDeviceId == deviceId) && LeService.UUID_ANKI_TO_PHONE.equals(characteristicUuid)) {
                // Every message from our vehicle is consumed here
                handled = true;

                // Each reply is acted on only in the state that expects it, so a parameters
                // response during PINGING or a ping response during REQUEST_PARAMS is consumed but
                // ignored.
                if ((mState == OperationState.PINGING) && isPingResponse(msg)) {
                    onReceivePing();
                } else if ((mState == OperationState.REQUEST_PARAMS) && isBTLEConnectionParamsResponse(msg)) {
                    ConnectionParamsResponse response = new ConnectionParamsResponse(msg);
                    onReceiveParams(response.getConnInterval(), response.getSlaveLatency(), response.getTimeoutMult());
                }
            }

            return handled;
        }
    };

    /**
     * Skips the size and ID bytes, then reads interval, slave latency and timeout multiplier as
     * little-endian shorts from bytes 2 through 7.
     */
    private class ConnectionParamsResponse {
        public static final byte MSG_V2B_BTLE_CONNECTION_PARAMS_RESPONSE = 0x0C;
        public static final int SIZE_MSG_V2B_BTLE_CONNECTION_PARAMS_RESPONSE = 8;

        private final short mConnInterval;
        private final short mSlaveLatency;
        private final short mTimeoutMult;

        /**
         * Expects at least 8 bytes, as isBTLEConnectionParamsResponse checks; with fewer, getShort
         * throws BufferUnderflowException.
         */
        ConnectionParamsResponse(final byte[] msg) {
            ByteBuffer bb = ByteBuffer.wrap(msg);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // Drop size and ID
            bb.get();
            bb.get();

            mConnInterval = bb.getShort();
            mSlaveLatency = bb.getShort();
            mTimeoutMult = bb.getShort();
        }

        public short getConnInterval() {
            return mConnInterval;
        }

        public short getSlaveLatency() {
            return mSlaveLatency;
        }

        public short getTimeoutMult() {
            return mTimeoutMult;
        }
    }
}
