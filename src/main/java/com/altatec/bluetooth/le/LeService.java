/*
 * Runs Bluetooth LE for one activity: it scans for advertising peripherals, tracks them by device
 * id, connects to them through a retrying queue, and reads, writes and subscribes to their
 * characteristics. Public methods post their work to a private HandlerThread, and the adapter
 * broadcast, scan and GATT callbacks also re-post their handling there, so the peripheral map,
 * connect queue, write queues and scan flags are changed on that one thread. The callback list is
 * guarded by its own lock because callers change it from their own threads. A connection runs
 * connectGatt, then service discovery, then for peripherals where isAnkiVehicle() holds a
 * notification descriptor write and a connection-interval change, then a final notification, and
 * each failure feeds back into a retry or the next queued attempt. Each event goes to listeners in
 * list order and stops at the first one that returns true.
 */
package com.altatec.bluetooth.le;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * BluetoothLE class to scan for LePeripheral devices, connect/disconnect,
 * read/write characteristics, register callbacks.
 */
public class LeService implements AnkiVehicleConnectionIntervalChanger.Listener {

    /**
     * Parsed once when the class loads; after discovery, onServicesDiscovered looks up this
     * service to find both characteristics below.
     */
    public static final UUID UUID_ANKI_DRIVE_SERVICE = UUID.fromString(GattAttributes.ANKI_DRIVE_SERVICE);
    public static final UUID UUID_ANKI_DRIVE_NETWORK_SERVICE = UUID.fromString(GattAttributes.ANKI_DRIVE_NETWORK_SERVICE);

    /**
     * Characteristic the peripheral notifies on. onServicesDiscovered enables it by writing its
     * client configuration descriptor, and setCharacteristicNotification rewrites that descriptor
     * only for this UUID.
     */
    public static final UUID UUID_ANKI_TO_PHONE = UUID.fromString(GattAttributes.ANKI_TO_PHONE_CHARACTERISTIC);

    /**
     * Characteristic written toward the vehicle; onServicesDiscovered switches it to
     * WRITE_TYPE_NO_RESPONSE before any game write is queued.
     */
    public static final UUID UUID_ANKI_TO_CAR = UUID.fromString(GattAttributes.ANKI_TO_CAR_CHARACTERISTIC);

    /**
     * UNKNOWN until the same device is reported twice in one scan, which sets OFF; stopping the
     * scan resets it to UNKNOWN. Timed expiry of advertisements only runs while it is OFF.
     */
    private enum DuplicateFilteringState {UNKNOWN, ON, OFF}

    public static int MIN_LEVEL = 6;

    /**
     * Instance last built by getInstance. A different activity replaces it, and onDestroy clears
     * it only if it still points at the instance being destroyed.
     */
    private static LeService sInstance = null;

    /**
     * Request code for the system enable-Bluetooth dialog. The scan resumes when the
     * ACTION_STATE_CHANGED receiver sees STATE_ON, not through the activity result.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    /**
     * Defaults used by connect(long): 10 tries that share one 5000 ms deadline. The deadline is
     * armed on the first try only, so it does not restart for each retry.
     */
    public static final long DEFAULT_CONNECTION_TIMEOUT_MILLIS = 5000L;
    public static final int DEFAULT_CONNECTION_NUMBER_OF_ATTEMPTS = 10;
    /**
     * Pause between a failed try, whose gatt has just been closed, and the next connectGatt for
     * the same peripheral.
     */
    private static final long DEFAULT_DELAY_BETWEEN_CONNECTION_RETRIES_MILLIS = 100L;

    private DuplicateFilteringState mDuplicateFilteringState = DuplicateFilteringState.UNKNOWN;
    /**
     * Devices reported since the current scan began. A device that shows up here again proves that
     * the scanner repeats results. It is cleared on scan stop and in closeInternal.
     */
    private ArrayList<BluetoothDevice> mDevicesSeenWhileScanning = new ArrayList<BluetoothDevice>();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True only after startLeScan returned true and before any stop. onLeScan checks it so that
     * results already posted before a stop are dropped.
     */
    private boolean mScanning;
    /**
     * Keeps onDestroy from unregistering a receiver that the constructor never registered, or from
     * unregistering it twice.
     */
    private boolean mReceiverRegistered;
    /**
     * Set when a scan is asked for while the adapter is off. The STATE_ON branch of the receiver
     * consumes it once and starts the scan then.
     */
    private boolean mWantToStartScanning;
    /**
     * Service filter for onLeScan: when it is non-empty, a result must advertise at least one of
     * these UUIDs; when it is empty, every device passes.
     */
    private ArrayList<UUID> mServiceUuidsToScanFor = new ArrayList<UUID>();

    private final Activity mActivity;
    /**
     * Guarded by synchronizing on the list itself, because register and unregister run on callers'
     * threads while dispatch runs on the BLE thread.
     */
    private ArrayList<LeServiceCallback> mCallbacks = new ArrayList<LeServiceCallback>();

    // Device ID to peripheral
    private ConcurrentHashMap<Long, LePeripheral> mDeviceIdToPeripheral = new ConcurrentHashMap<Long, LePeripheral>();

    // Characteristic to Queue of byte arrays
    private HashMap<BluetoothGattCharacteristic, Queue<byte[]>> mWriteCharacteristicQueue = new HashMap<BluetoothGattCharacteristic, Queue<byte[]>>();

    /**
     * A single shared changer, built for the vehicle whose GATT connection just succeeded. It is
     * started after the pipe descriptor write and set to null when it reports back or when a
     * failed attempt cleans it up.
     */
    private AnkiVehicleConnectionIntervalChanger mConnectionIntervalChanger;
    /**
     * True from the first connectGatt of the head attempt until finishConnectionAttempt or
     * closeInternal. While it is set, connect() only enqueues, so just one peripheral is
     * connecting at a time.
     */
    private boolean mConnectionAttemptInProgress;
    /**
     * FIFO of pending connections. Its head is the attempt that is connecting now or waiting
     * between retries.
     */
    private ConnectQueue mConnectQueue = new ConnectQueue();

    private BLEThread mBLEThread;

    /**
     * Gets the adapter, listens for adapter on/off broadcasts and starts the worker thread. If the
     * manager or the adapter is missing, only a log line is written, and neither the receiver nor
     * mBLEThread is set up.
     */
    private LeService(Activity activity) {
        mActivity = activity;

        mBluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            Log.e("Unable to initialize BluetoothManager.");
        } else {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("Bluetooth Adapter is not available");
            } else {
                IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                mActivity.registerReceiver(mBroadcastReceiver, intentFilter);
                mReceiverRegistered = true;

                // The thread must be running before waitUntilReady, whose getLooper() blocks until
                // the looper is prepared. The handler it creates is what every post() uses.
                mBLEThread = new BLEThread();
                mBLEThread.start();
                mBLEThread.waitUntilReady();
            }
        }
    }

    /**
     * Runs on the main thread, so it only reads the new state and posts the real handling to the
     * BLE thread, where the shared state lives.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Integer.MIN_VALUE as the default makes a missing extra match neither STATE_OFF
                // nor STATE_ON, so nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                mBLEThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == BluetoothAdapter.STATE_OFF) {
                            // With the adapter off, every queued attempt, scan and peripheral is
                            // dropped before listeners hear that Bluetooth is disabled.
                            closeInternal();
                            synchronized (mCallbacks) {
                                for (LeServiceCallback callback : mCallbacks) {
                                    if (callback.onBluetoothDisabled()) {
                                        break;
                                    }
                                }
                            }
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            synchronized (mCallbacks) {
                                for (LeServiceCallback callback : mCallbacks) {
                                    if (callback.onBluetoothEnabled()) {
                                        break;
                                    }
                                }

                                // A scan that scanLeDevice deferred because the adapter was off
                                // starts here. The flag is cleared first, so a later STATE_ON does
                                // not start it again.
                                if (mWantToStartScanning) {
                                    mWantToStartScanning = false;
                                    Log.v("Starting scan for BLE devices");
                                    mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
                                    if (!mScanning) {
                                        Log.d("Failed to start scan for BLE devices");
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Callback notifications of device connect/disconnect. read/write data
     * Always run on BLEThread!
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * Given a Bluetooth Gatt connection, find the matching peripheral.
         * Returns null when the peripheral is not found, or its Gatt has been null'd.
         *
         * @param gatt
         * @return LePeripheral
         */
        private LePeripheral getPeripheralFromGatt(BluetoothGatt gatt) {
            // Peripherals are keyed by the id that LePeripheral derives from the device, so the
            // callback's gatt is mapped back to a peripheral through its device and not by gatt
            // identity.
            BluetoothDevice device = gatt.getDevice();
            long deviceId = LePeripheral.getDeviceId(device);
            final LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);
            if (peripheral == null) {
                // The peripheral is no longer tracked, e.g. a late callback after cleanup.
                Log.d("Could not find peripheral for " + gatt);
                return null;
            }

            if (peripheral.getBluetoothGatt() == null) {
                // closeGatt() already nulled out the gatt; this is a delayed callback.
                // Just ignore it.
                Log.v("Found peripheral, but its gatt is null, returning null");
                return null;
            }

            return peripheral;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // The platform calls this on its own binder thread. The body is posted so that it
            // reads and changes peripheral and queue state only on the BLE thread.
            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Set by any path that should go through
                                    // handleFailedConnectionAttempt, which closes the gatt and
                                    // then retries or gives up, instead of the normal
                                    // close-and-notify path.
                                    boolean hasConnectionAttemptFailed = false;
                                    LePeripheral peripheral = getPeripheralFromGatt(gatt);
                                    if (peripheral != null) {
                                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                                            // Only a successful status counts as connected; any
                                            // other status while STATE_CONNECTED is reported is
                                            // treated as a failed try.
                                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                                peripheral.setConnectionState(newState);
                                                Log.pv(peripheral, "Connected to GATT server");
                                                // Attempts to discover services after successful connection.
                                                if (gatt.discoverServices()) {
                                                    // Non-bootloader vehicles get their interval changer
                                                    // prepared now. It is started only in
                                                    // onDescriptorWrite, once the notification pipe is
                                                    // enabled.
                                                    if (peripheral.isAnkiVehicle() && !peripheral.isBootloader()) {
                                                        mConnectionIntervalChanger = new AnkiVehicleConnectionIntervalChanger(LeService.this, peripheral.getDeviceId(), LeService.this);
                                                        mConnectionIntervalChanger.prepare();
                                                    }
                                                    // A non-vehicle peripheral is done at this point, so
                                                    // its attempt leaves the queue and the in-progress
                                                    // flag clears. Vehicles stay at the head until
                                                    // handleFinalConnectionPhase.
                                                    if (!peripheral.isAnkiVehicle()) {
                                                        peripheral.setConnectionState(newState);
                                                        finishConnectionAttempt(peripheral);
                                                    }
                                                    synchronized (mCallbacks) {
                                                        for (LeServiceCallback callback : mCallbacks) {
                                                            if (callback.onGattConnected(peripheral.getDeviceId())) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    Log.pv(peripheral, "gatt.discoverServices() returned false");
                                                    hasConnectionAttemptFailed = true;
                                                }
                                            } else {
                                                Log.pd(peripheral, "Error connecting to GATT server: 0x%x", status);
                                                hasConnectionAttemptFailed = true;
                                            }
                                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                            // The disconnect is classified by the state before it.
                                            // CONNECTING means the try failed. DISCONNECTING or
                                            // DISCONNECTED is an expected close. CONNECTED is
                                            // unexpected, and it counts as a failed try only when
                                            // the vehicle's canSendMessages() is still false.
                                            final int previousConnectionState = peripheral.getConnectionState();
                                            if (previousConnectionState == BluetoothProfile.STATE_CONNECTING) {
                                                Log.pv(peripheral, "Failed to connect to GATT server");
                                                hasConnectionAttemptFailed = true;
                                            } else if (previousConnectionState == BluetoothProfile.STATE_DISCONNECTING
                                                    || previousConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                                                Log.pv(peripheral, "Disconnected from GATT server");
                                            } else if (previousConnectionState == BluetoothProfile.STATE_CONNECTED) {
                                                Log.pv(peripheral, "Unexpected disconnect from GATT server");
                                                if (peripheral.isAnkiVehicle() && !peripheral.canSendMessages()) {
                                                    hasConnectionAttemptFailed = true;
                                                }
                                            }

                                            // A failed try leaves closing the gatt to
                                            // handleFailedConnectionAttempt, which may retry. Any
                                            // other disconnect closes the gatt here and tells
                                            // listeners.
                                            if (!hasConnectionAttemptFailed) {
                                                closeGatt(peripheral, gatt);
                                                onGattDisconnectedInternal(peripheral.getDeviceId());
                                            }
                                        }

                                        // When nothing failed and no attempt holds the slot, for
                                        // example after a non-vehicle connect or a normal
                                        // disconnect, the next queued connection starts.
                                        if (hasConnectionAttemptFailed) {
                                            handleFailedConnectionAttempt(peripheral);
                                        } else if (!mConnectionAttemptInProgress) {
                                            doNextConnectionFromQueue();
                                        }
                                    }
                                }
                            }
            );
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            // Posted like every GATT callback, so discovery results are handled in order with the
            // connection state changes for the same gatt.
            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    LePeripheral peripheral = getPeripheralFromGatt(gatt);
                                    if (peripheral != null) {

                                        if (status == BluetoothGatt.GATT_SUCCESS) {

                                            peripheral.onServicesDiscovered();
                                            // A vehicle needs the drive service and both
                                            // characteristics. Any missing one fails the
                                            // connection try and returns before listeners hear
                                            // that services were discovered.
                                            if (peripheral.isAnkiVehicle()) {
                                                BluetoothGattService ankiDriveService = gatt.getService(UUID_ANKI_DRIVE_SERVICE);
                                                if (ankiDriveService == null) {
                                                    Log.pd(peripheral, "getService(UUID_ANKI_DRIVE_SERVICE) returned null");
                                                    handleFailedConnectionAttempt(peripheral);
                                                    return;
                                                }

                                                BluetoothGattCharacteristic toCarCharacteristic = ankiDriveService.getCharacteristic(UUID_ANKI_TO_CAR);
                                                if (toCarCharacteristic == null) {
                                                    Log.pd(peripheral, "getCharacteristic(UUID_ANKI_TO_CAR) returned null");
                                                    handleFailedConnectionAttempt(peripheral);
                                                    return;
                                                }
                                                // Writes to the vehicle do not wait for an
                                                // acknowledgement from the peripheral.
                                                toCarCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                                                BluetoothGattCharacteristic toPhoneCharacteristic = ankiDriveService.getCharacteristic(UUID_ANKI_TO_PHONE);
                                                if (toPhoneCharacteristic == null) {
                                                    Log.pd(peripheral, "getCharacteristic(UUID_ANKI_TO_PHONE) returned null");
                                                    handleFailedConnectionAttempt(peripheral);
                                                    return;
                                                }
                                                // A false return is only logged. The descriptor
                                                // write below is what asks the peripheral to notify,
                                                // and its completion drives the next stage in
                                                // onDescriptorWrite.
                                                if (!gatt.setCharacteristicNotification(toPhoneCharacteristic, true)) {
                                                    Log.pv(peripheral, "Failed to set characteristic notification for 'to phone' char");
                                                }

                                                BluetoothGattDescriptor descriptor =
                                                        toPhoneCharacteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                                                if (descriptor == null) {
                                                    Log.pd(peripheral, "getDescriptor(CCC) returned null");
                                                    handleFailedConnectionAttempt(peripheral);
                                                    return;
                                                }
                                                // Writing ENABLE_NOTIFICATION_VALUE to the client
                                                // configuration descriptor turns on notifications.
                                                // Its result arrives in onDescriptorWrite, which
                                                // then reports the pipe and advances the connection.
                                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                if (!gatt.writeDescriptor(descriptor)) {
                                                    Log.pv(peripheral, "Failed to write Client Char Conf descriptor for 'to phone' char");
                                                }
                                            }

                                            // Listeners are told about discovery only after the
                                            // vehicle setup above has been issued, and for
                                            // non-vehicles right away.
                                            Log.pv(peripheral, "Discovered services");
                                            synchronized (mCallbacks) {
                                                for (LeServiceCallback callback : mCallbacks) {
                                                    if (callback.onServicesDiscovered(peripheral.getDeviceId())) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            // A failed discovery is only logged. A vehicle's
                                            // attempt then stays at the head of the queue until
                                            // its timeout runnable fires and fails it.
                                            Log.d("onServicesDiscovered received : " + status);
                                        }
                                    }
                                }
                            }
            );
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {

            // Failed reads are dropped. Successful ones are handed to listeners through the same
            // onDataAvailable used for notifications, so listeners cannot tell the two apart.
            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (status == BluetoothGatt.GATT_SUCCESS) {
                                        LePeripheral peripheral = getPeripheralFromGatt(gatt);
                                        if (peripheral != null) {
                                            synchronized (mCallbacks) {
                                                for (LeServiceCallback callback : mCallbacks) {
                                                    if (callback.onDataAvailable(peripheral.getDeviceId(), characteristic.getUuid(), characteristic.getValue())) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
            );
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {

            // Notifications from the to-phone characteristic arrive here once the descriptor write
            // has enabled them. They are posted to the BLE thread, and the characteristic's value
            // is read when the runnable runs.
            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    LePeripheral peripheral = getPeripheralFromGatt(gatt);
                                    if (peripheral != null) {
                                        synchronized (mCallbacks) {
                                            for (LeServiceCallback callback : mCallbacks) {
                                                if (callback.onDataAvailable(peripheral.getDeviceId(), characteristic.getUuid(), characteristic.getValue())) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
            );
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {

            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    LePeripheral peripheral = getPeripheralFromGatt(gatt);
                                    if (peripheral != null) {
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            // The queue head is the value whose write just
                                            // completed. poll removes it and peek finds the next
                                            // one, so only one write per characteristic is ever
                                            // outstanding. Example: A, B queued, A sent; A
                                            // completes, A is polled and B is sent; B completes
                                            // and the queue is empty, so nothing more is sent.
                                            Queue<byte[]> characteristicQueue = mWriteCharacteristicQueue.get(characteristic);
                                            if (characteristicQueue != null) {
                                                characteristicQueue.poll(); // remove first element
                                                byte[] value = characteristicQueue.peek(); // check if there are more elements
                                                if (value != null) { // if so, write the value
                                                    characteristic.setValue(value);
                                                    if (!gatt.writeCharacteristic(characteristic)) {
                                                        Log.pe(getPeripheralFromGatt(gatt), "gatt.writeCharacteristic() failed");
                                                        // A write that cannot be issued ends the connection;
                                                        // any values still queued are dropped when closeGatt
                                                        // cleans the queues for this gatt.
                                                        disconnect(peripheral.getDeviceId());
                                                    }
                                                }
                                            }
                                        } else {
                                            // A failed write is not retried. The device is
                                            // disconnected, and its queued values go when its gatt
                                            // closes.
                                            Log.pd(peripheral, "Writing characteristic failed, error = 0x%x", status);
                                            disconnect(peripheral.getDeviceId());
                                        }
                                    }
                                }
                            }
            );
        }


        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                                      final BluetoothGattDescriptor descriptor,
                                      final int status) {

            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    LePeripheral peripheral = getPeripheralFromGatt(gatt);
                                    if (peripheral != null) {
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            // Non-bootloader vehicles finish in
                                            // onAnkiVehicleConnectionIntervalChanged after the
                                            // interval changer completes. Bootloader vehicles
                                            // finish right after the pipe is reported. A later
                                            // write, once the pipe is ready, is the game's own.
                                            if (peripheral.isAnkiVehicle() && peripheral.isFullyConnected() && !peripheral.connectedPipeReady()) {
                                                // Marking the pipe ready makes later descriptor
                                                // writes, such as those from
                                                // setCharacteristicNotification, skip this whole
                                                // block.
                                                peripheral.onAnkiVehiclePipeReady();
                                                if (!peripheral.isBootloader()) {
                                                    // The changer reports back through
                                                    // onAnkiVehicleConnectionIntervalChanged, which
                                                    // finishes the connection on success.
                                                    mConnectionIntervalChanger.start();
                                                }
                                                synchronized (mCallbacks) {
                                                    for (LeServiceCallback callback : mCallbacks) {
                                                        if (callback.onAnkiVehicleConnectedPipe(peripheral.getDeviceId())) {
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Bootloader vehicles have no interval change, so
                                                // they complete right after listeners hear about the
                                                // pipe.
                                                if (peripheral.isBootloader()) {
                                                    handleFinalConnectionPhase(peripheral);
                                                }
                                            }
                                        } else {
                                            Log.pd(peripheral, "Writing descriptor failed, error = 0x%x", status);
                                            // When isAnkiVehicle() and isFullyConnected() both
                                            // hold, the failure goes through the retry path.
                                            // Otherwise the peripheral is simply disconnected.
                                            if (peripheral.isAnkiVehicle() && peripheral.isFullyConnected()) {
                                                handleFailedConnectionAttempt(peripheral);
                                            } else {
                                                disconnect(peripheral.getDeviceId());
                                            }
                                        }
                                    }
                                }
                            }
            );
        }
    };

    /**
     * Closes whatever gatt the peripheral currently holds.
     */
    private void closeGatt(LePeripheral peripheral) {
        closeGatt(peripheral, null);
    }

    /**
     * Drops the write queues of the gatt, closes it, and marks the peripheral DISCONNECTED with no
     * gatt. getPeripheralFromGatt relies on that null gatt to ignore callbacks that arrive late.
     * Either argument may be null, and with both null nothing happens.
     */
    private void closeGatt(LePeripheral peripheral, BluetoothGatt gatt) {

        mBLEThread.throwIfNotOnBLEThread();
        if (gatt == null && peripheral != null) {
            gatt = peripheral.getBluetoothGatt();
        }
        if (gatt != null) {
            // Queues for this gatt's characteristics are removed because a closed gatt sends no
            // more write completions to drain them.
            cleanupWriteQueues(gatt);
            gatt.close();
        }
        if (peripheral != null) {
            peripheral.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            peripheral.setBluetoothGatt(null);
        }
    }

    /**
     * Tells listeners a device is not connected. It is also used when a connect request is refused
     * or runs out of tries, so listeners hear about it even when no gatt ever existed.
     */
    private void onGattDisconnectedInternal(long deviceId) {
        mBLEThread.throwIfNotOnBLEThread();

        synchronized (mCallbacks) {
            for (LeServiceCallback callback : mCallbacks) {
                if (callback.onGattDisconnected(deviceId)) {
                    break;
                }
            }
        }
    }

    /**
     * Completes a vehicle connection and frees the slot for the next queued peripheral. The
     * attempt is looked up before finishConnectionAttempt, because that call removes it from the
     * queue.
     */
    private void handleFinalConnectionPhase(LePeripheral peripheral) {
        mBLEThread.throwIfNotOnBLEThread();
        peripheral.onAnkiVehicleFullyConnected();
        ConnectionAttempt connectionAttempt = mConnectQueue.getConnectionAttempt(peripheral);
        if (connectionAttempt != null) {
            Log.pv(peripheral, "Connection establishment time: %d ms", connectionAttempt.elapsedTimeMillis());
        }
        finishConnectionAttempt(peripheral);
        synchronized (mCallbacks) {
            for (LeServiceCallback callback : mCallbacks) {
                if (callback.onAnkiVehicleConnected(peripheral.getDeviceId())) {
                    break;
                }
            }
        }

        // finishConnectionAttempt clears the flag only if this peripheral was at the head. If it
        // was not, the attempt in progress keeps the slot and nothing new starts.
        if (!mConnectionAttemptInProgress) {
            doNextConnectionFromQueue();
        }
    }

    /**
     * Called when changing the connection interval has finished, successfully or not.
     * The handling is posted to the BLE thread.
     *
     * @param deviceId      The ID of the peripheral the changer was operating on.
     * @param success       Whether changing the interval succeeded or not.
     */
    @Override
    public void onAnkiVehicleConnectionIntervalChanged(final long deviceId, final boolean success) {
        mBLEThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before anything else: this changer has finished either
                                // way, so handleFailedConnectionAttempt must not call cleanup() on
                                // it.
                                mConnectionIntervalChanger = null;
                                LePeripheral peripheral = getPeripheral(deviceId);
                                if (peripheral == null) {
                                    // Bluetooth went off or close() ran: closeInternal has
                                    // already ended the connection and dropped the peripheral.
                                    return;
                                }
                                if (success) {
                                    handleFinalConnectionPhase(peripheral);
                                } else {
                                    Log.pd(peripheral, "Changing the connection interval failed.");
                                    // Same split as in onDescriptorWrite: a retry through the
                                    // failure path when isAnkiVehicle() and isFullyConnected()
                                    // hold, and a plain disconnect otherwise.
                                    if (peripheral.isAnkiVehicle() && peripheral.isFullyConnected()) {
                                        handleFailedConnectionAttempt(peripheral);
                                    } else {
                                        disconnect(deviceId);
                                    }
                                }
                            }
                        }
        );
    }

    /**
     * One instance per activity: an activity made again gets a new instance, with its own
     * receiver and BLE thread.
     */
    public static LeService getInstance(Activity activity) {
        // Activities are compared by identity, so a recreated activity object gets a fresh
        // service. The instance it replaces is not shut down here; that activity's own onDestroy
        // does that.
        if (sInstance == null || sInstance.mActivity != activity) {
            sInstance = new LeService(activity);
        }
        return sInstance;
    }

    public void onDestroy() {
        // close() is posted and runs on the BLE thread before it quits, while the receiver is
        // unregistered at once. The destroyed activity's instance is let go.
        close();
        // quitSafely still runs messages that are already due, which includes the close() just
        // posted. Anything posted after this point is not run.
        mBLEThread.quitSafely();
        if (mReceiverRegistered) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mReceiverRegistered = false;
        }
        // Only the current instance clears the static, so destroying an older activity does not
        // discard a newer activity's service.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results arrive on a platform thread. They are posted so that the peripheral map
            // and the seen-device list change only on the BLE thread.
            mBLEThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Results that were queued before a scan stop, or before
                                    // closeInternal, are ignored.
                                    if (mScanning) {
                                        Log.v("onLeScan. device = '%s', name = '%s', rssi = %d, scanRecord = %s", device, device.getName(), rssi, StringUtils.bytesToHexWithSpace(scanRecord));

                                        // Example: device X is reported, added to the list, and
                                        // reported again in the same scan, so the state becomes
                                        // OFF. From then on each sighting schedules an expiry
                                        // check.
                                        if (mDevicesSeenWhileScanning.contains(device)) {
                                            // The device was already seen in the current scan session,
                                            // so duplicate filtering is off.
                                            mDuplicateFilteringState = DuplicateFilteringState.OFF;
                                        } else {
                                            mDevicesSeenWhileScanning.add(device);
                                        }

                                        LeScanResult leScanResult = new LeScanResult(device, scanRecord, rssi);
                                        // Filtering happens after the duplicate bookkeeping, so a
                                        // device that is filtered out can still flip the state to
                                        // OFF.
                                        if (!mServiceUuidsToScanFor.isEmpty()) {
                                            boolean hasServiceUuid = false;
                                            for (UUID u : mServiceUuidsToScanFor) {
                                                if (leScanResult.getLeScanRecord().hasServiceUuid(u)) {
                                                    hasServiceUuid = true;
                                                    break;
                                                }
                                            }
                                            if (!hasServiceUuid) {
                                                return;
                                            }
                                        }

                                        long deviceId = LePeripheral.getDeviceId(device);
                                        LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);

                                        // A device id that has not been seen yet, or that was
                                        // removed by clearDisconnectedPeripherals or
                                        // closeInternal, is added and reported as discovered.
                                        if (peripheral == null) {
                                            // This is the first time we have seen this peripheral in
                                            // this session.

                                            peripheral = new LePeripheral(device, leScanResult);

                                            mDeviceIdToPeripheral.put(deviceId, peripheral);

                                            synchronized (mCallbacks) {
                                                for (LeServiceCallback callback : mCallbacks) {
                                                    if (callback.onPeripheralDiscovered(peripheral.getDeviceId(),
                                                            rssi, peripheral.getDeviceName())) {
                                                        break;
                                                    }
                                                }
                                            }

                                        } else {
                                            // We have seen the peripheral before.
                                            LeScanResult previousScanResult = peripheral.getLeScanResult();

                                            // An expired or changed advertisement is reported as a
                                            // name update. A change in rssi alone is a proximity
                                            // update carrying isClose from before and after the
                                            // update. An identical repeat is a plain sighting.
                                            if (peripheral.isAdvertisementExpired() ||
                                                    !previousScanResult.getLeScanRecord().equals(leScanResult.getLeScanRecord())) {
                                                // Refresh advertisement state.
                                                peripheral.updateScanResult(leScanResult);
                                                synchronized (mCallbacks) {
                                                    for (LeServiceCallback callback : mCallbacks) {
                                                        if (callback.onPeripheralNameUpdated(peripheral.getDeviceId(),
                                                                rssi, peripheral.getDeviceName())) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else if (previousScanResult.getRssi() != rssi) {
                                                // Captured before updateScanResult, so listeners can
                                                // see a crossing. Example: isClose goes from false
                                                // to true when the new rssi moves the peripheral
                                                // within range.
                                                boolean wasClose = peripheral.isClose();
                                                peripheral.updateScanResult(leScanResult);
                                                synchronized (mCallbacks) {
                                                    for (LeServiceCallback callback : mCallbacks) {
                                                        if (callback.onPeripheralProximityUpdated(peripheral.getDeviceId(),
                                                                rssi, wasClose, peripheral.isClose())) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else {
                                                peripheral.updateScanResult(leScanResult);
                                                synchronized (mCallbacks) {
                                                    for (LeServiceCallback callback : mCallbacks) {
                                                        if (callback.onPeripheralAdvertisementSeen(peripheral.getDeviceId(),
                                                                rssi, peripheral.getDeviceName())) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }


                                        // With filtering OFF the scanner keeps reporting devices
                                        // that are present, so silence means absence. Each
                                        // sighting cancels this peripheral's pending check and
                                        // schedules a new one DISAPPEAR_TIMEOUT later, with the
                                        // peripheral as the token so other peripherals' checks
                                        // stay in place.
                                        if (mDuplicateFilteringState == DuplicateFilteringState.OFF) {
                                            mBLEThread.removeCallbacks(mExpireOldAdvertisements, peripheral);
                                            mBLEThread.postInFuture(mExpireOldAdvertisements, peripheral, LePeripheral.DEFAULT_DISAPPEAR_TIMEOUT_MILLIS);
                                        }
                                    }
                                }
                            }
            );
        }
    };

    /**
     * Posted once per peripheral sighting, yet each run refreshes and checks every tracked
     * peripheral, reporting each expired one as disappeared. Runs on the BLE thread through the
     * handler.
     */
    private Runnable mExpireOldAdvertisements = new Runnable() {
        @Override
        public void run() {
            // If we aren't scanning anymore, or duplicate filtering isn't known to be off, ignore the "expiration" runnable.
            if (!mScanning || mDuplicateFilteringState != DuplicateFilteringState.OFF) {
                return;
            }

            // Iterates the concurrent map directly; it is safe here to iterate while entries may
            // be added.
            for (LePeripheral peripheral : mDeviceIdToPeripheral.values()) {
                peripheral.updateAdvertisementExpiration();
                if (peripheral.isAdvertisementExpired()) {
                    synchronized (mCallbacks) {
                        for (LeServiceCallback callback : mCallbacks) {
                            if (callback.onPeripheralDisappeared(peripheral.getDeviceId())) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Scheduled by handleFailedConnectionAttempt with the peripheral as its token. It reruns the
     * queue head, which is the same attempt while it still has tries left.
     */
    private Runnable mRetryConnectionAttemptRunnable = new Runnable() {
        @Override
        public void run() {
            mBLEThread.throwIfNotOnBLEThread();
            doNextConnectionFromQueue();
        }
    };

    /**
     * Posted once, on the first try of the head attempt, with that peripheral as its token.
     * finishConnectionAttempt removes it when that attempt leaves the head, so when it fires the
     * head is expected to be the attempt that armed it.
     */
    private Runnable mCancelConnectionAttemptRunnable = new Runnable() {
        @Override
        public void run() {
            mBLEThread.throwIfNotOnBLEThread();

            ConnectionAttempt connectionAttempt = mConnectQueue.getFirst();
            // After expire(), hasRemainingAttempts is false, so the failure path below gives up
            // instead of retrying, however many tries were left.
            connectionAttempt.expire();
            LePeripheral peripheral = connectionAttempt.getPeripheral();
            Log.pv(peripheral, "Connection attempt timeout");
            // A retry that is already scheduled is removed so it cannot start one more connectGatt
            // after the timeout.
            mBLEThread.removeCallbacks(mRetryConnectionAttemptRunnable, peripheral);
            handleFailedConnectionAttempt(peripheral);
        }
    };

    /**
     * Initiate a scan for LeDevices
     *
     * @param serviceUuidToScanFor
     * @param enable
     */
    public void scanLeDevice(UUID serviceUuidToScanFor, boolean enable) {
        // A null UUID means an empty filter, so every device is reported.
        ArrayList<UUID> uuids = new ArrayList<UUID>();
        if (serviceUuidToScanFor != null) {
            uuids.add(serviceUuidToScanFor);
        }
        scanLeDevice(uuids, enable);
    }

    /**
     * Initiate a scan for LeDevices
     *
     * @param serviceUuidsToScanFor
     * @param enable                true : begin scanning, false : stop scanning
     */
    public void scanLeDevice(final List<UUID> serviceUuidsToScanFor, final boolean enable) {
        mBLEThread.post(new Runnable() {
            @Override
            public void run() {

                // Enabling always replaces the filter, even when a scan is already running. The
                // new filter applies to later results without restarting the scan.
                if (enable) {
                    mServiceUuidsToScanFor.clear();
                    if (serviceUuidsToScanFor != null) {
                        mServiceUuidsToScanFor.addAll(serviceUuidsToScanFor);
                    }

                    if (!mScanning) {
                        // With the adapter off, listeners hear that Bluetooth is disabled, the
                        // request is remembered and the system enable dialog is shown. The scan
                        // then starts from the STATE_ON broadcast.
                        if(!mBluetoothAdapter.isEnabled()) {
                            Log.d("Bluetooth adapter is not enabled");
                            synchronized (mCallbacks) {
                                for (LeServiceCallback callback : mCallbacks) {
                                    if (callback.onBluetoothDisabled()) {
                                        break;
                                    }
                                }
                            }
                            mWantToStartScanning = true;
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            Log.v("Starting scan for BLE devices");
                            mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
                            if (!mScanning) {
                                Log.d("Failed to start scan for BLE devices");
                            }
                        }
                    }
                } else {
                    // Stopping also cancels a scan that is still waiting for the adapter to turn
                    // on.
                    mWantToStartScanning = false;
                    if (mScanning) {
                        mScanning = false;
                        // The duplicate detection starts over for the next scan, and the null
                        // token removes pending expiry checks for every peripheral.
                        mDevicesSeenWhileScanning.clear();
                        mDuplicateFilteringState = DuplicateFilteringState.UNKNOWN;
                        mBLEThread.removeCallbacks(mExpireOldAdvertisements, null);
                        Log.v("Stopping scan for BLE devices");
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }

                    // The filter is cleared even when no scan was running.
                    mServiceUuidsToScanFor.clear();
                }
            }
        });
    }

    /**
     * Adds the passed callback to the list of callbacks, if not already in it
     * @param callback
     */
    public void registerCallback(LeServiceCallback callback) {
        // Ignores a callback that is already present, so re-registering does not change its order.
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)){
                mCallbacks.add(callback);
            }
        }
    }

    /**
     * Adds the passed callback to the beginning of the list (first to be notified)
     * @param callback
     */
    public void registerCallbackAtFront(LeServiceCallback callback) {
        // Does not check for duplicates, so a callback that is already registered ends up in the
        // list twice and can be notified at both positions.
        synchronized (mCallbacks) {
            mCallbacks.add(0, callback);
        }
    }

    public void unregisterCallback(LeServiceCallback callback) {
        synchronized (mCallbacks) {
            // ArrayList.remove(Object) removes only the first occurrence, so a callback added
            // twice needs two calls.
            mCallbacks.remove(callback);
        }
    }

    /**
     * Connect to a peripheral.
     *
     * @param deviceId
     */
    public void connect(long deviceId) {
        // Uses the defaults: 10 tries within 5000 ms from the first try.
        connect(deviceId, DEFAULT_CONNECTION_NUMBER_OF_ATTEMPTS, DEFAULT_CONNECTION_TIMEOUT_MILLIS);
    }

    /**
     * Connect to a peripheral.
     *
     * @param deviceId
     * @param numRetries
     * @param connectionTimeout
     */
    public void connect(final long deviceId, final int numRetries, final long connectionTimeout) {
        mBLEThread.post(new Runnable() {
            @Override
            public void run() {
                // Only peripherals found by a scan and still in the map can be connected. An
                // unknown id gets an immediate onGattDisconnected so the caller hears that the
                // request was refused.
                LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);
                if (peripheral == null) {
                    Log.d("Can not connect to %x, peripheral not found", deviceId);
                    onGattDisconnectedInternal(deviceId);
                } else if (mConnectQueue.containsPeripheral(peripheral)) {
                    // A second request for a peripheral that is already queued is only logged, and
                    // listeners hear nothing.
                    Log.pd(peripheral, "Already in the connect queue");
                } else {
                    int connectionState = peripheral.getConnectionState();
                    // DISCONNECTING is accepted because doNextConnectionFromQueue closes any old
                    // gatt before it connects again.
                    if (connectionState == BluetoothProfile.STATE_DISCONNECTED
                            || connectionState == BluetoothProfile.STATE_DISCONNECTING) {
                        // numRetries becomes the count of connectGatt calls allowed. Example: 1
                        // means a single try, and a failure then ends the attempt.
                        mConnectQueue.add(new ConnectionAttempt(peripheral, numRetries, connectionTimeout));
                        // If another attempt holds the slot, this one waits in the queue until
                        // that attempt finishes or gives up.
                        if (!mConnectionAttemptInProgress) {
                            doNextConnectionFromQueue();
                        }
                    } else {
                        Log.d("Can not connect to %x, connection state is %d", deviceId, connectionState);
                        onGattDisconnectedInternal(deviceId);
                    }
                }
            }
        });
    }

    private void doNextConnectionFromQueue() {
        mBLEThread.throwIfNotOnBLEThread();

        // next() drops head entries that are expired or out of tries. On an empty queue it returns
        // null and nothing is started.
        ConnectionAttempt connectionAttempt = mConnectQueue.next();
        if (connectionAttempt != null) {
            LePeripheral peripheral = connectionAttempt.getPeripheral();
            final BluetoothGatt gatt = peripheral.getBluetoothGatt();
            // Closing the previous gatt first means a peripheral never holds two gatts at once,
            // and late callbacks from the old gatt are ignored.
            closeGatt(peripheral, gatt); // Free-up any open connections.
            // The timeout and the start time are set only on the first try, so all retries share
            // one deadline. With the defaults, every try has to fit within 5000 ms.
            if (connectionAttempt.isFirstAttempt()) {
                mBLEThread.postInFuture(mCancelConnectionAttemptRunnable, peripheral, connectionAttempt.getTimeout());
                connectionAttempt.recordStartTime();
            }
            // The count is decremented before connecting, so the try now starting is already
            // deducted when its failure is handled.
            connectionAttempt.decrementRemainingAttempts();
            mConnectionAttemptInProgress = true;
            // autoConnect false asks for a direct connection now instead of waiting for the device
            // in the background.
            BluetoothGatt newGatt = peripheral.getDevice().connectGatt(mActivity, false, mGattCallback);
            // A null gatt goes straight to the failure path, which schedules a retry or gives up,
            // just like a failed callback.
            if (newGatt == null) {
                Log.d("Can not connect to %x, connectGatt returned null", peripheral.getDeviceId());
                handleFailedConnectionAttempt(peripheral);
            } else {
                // CONNECTING is what onConnectionStateChange later uses to tell a failed try from
                // an ordinary disconnect.
                peripheral.setConnectionState(BluetoothProfile.STATE_CONNECTING);
                peripheral.setBluetoothGatt(newGatt);
            }
        }
    }

    private void handleFailedConnectionAttempt(LePeripheral peripheral) {
        mBLEThread.throwIfNotOnBLEThread();

        // Only a failure of the peripheral at the head of the queue is acted on. Failures reported
        // for any other peripheral change nothing.
        ConnectionAttempt connectionAttempt = mConnectQueue.peek();
        if (connectionAttempt != null && connectionAttempt.hasPeripheral(peripheral)) {
            closeGatt(peripheral);

            // A changer that was prepared or running for this try is cleaned up, so a retry builds
            // a fresh one on its next connect.
            if (mConnectionIntervalChanger != null) {
                mConnectionIntervalChanger.cleanup();
                mConnectionIntervalChanger = null;
            }

            // Out of tries, or expired by the timeout: the attempt is removed, listeners hear a
            // disconnect, and the next queued peripheral starts at once.
            if (!connectionAttempt.hasRemainingAttempts()) {
                finishConnectionAttempt(peripheral);
                onGattDisconnectedInternal(peripheral.getDeviceId());
                doNextConnectionFromQueue();
            } else {
                Log.pv(peripheral, "Connection attempt failed.  Retrying...");
                // Tries remain: the retry runs 100 ms later. mConnectionAttemptInProgress stays
                // true in the meantime, so new connect requests only enqueue.
                mBLEThread.postAtTime(mRetryConnectionAttemptRunnable, peripheral, SystemClock.uptimeMillis() + DEFAULT_DELAY_BETWEEN_CONNECTION_RETRIES_MILLIS);
            }
        }
    }

    private void finishConnectionAttempt(LePeripheral peripheral) {
        mBLEThread.throwIfNotOnBLEThread();

        // Acts only if the peripheral owns the head attempt. Otherwise the queue, the flag and the
        // timers stay as they are.
        if (mConnectQueue.removeIfFirst(peripheral)) {
            mConnectionAttemptInProgress = false;
            mBLEThread.removeCallbacks(mRetryConnectionAttemptRunnable, peripheral);
            mBLEThread.removeCallbacks(mCancelConnectionAttemptRunnable, peripheral);
        }
    }

    /**
     * Disconnect a peripheral, else notify the callbacks that the gatt is disconnected
     *
     * @param deviceId
     */
    public void disconnect(final long deviceId) {
        mBLEThread.post(new Runnable() {
                            @Override
                            public void run() {

                                LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);
                                if (peripheral != null) {
                                    // Cancels a pending attempt for this peripheral wherever it
                                    // is: at the head, including its retry and timeout runnables,
                                    // or further back in the queue.
                                    finishConnectionAttempt(peripheral);
                                    mConnectQueue.removePeripheral(peripheral);

                                    BluetoothGatt gatt = peripheral.getBluetoothGatt();
                                    if (gatt != null) {
                                        final int previousConnectionState = peripheral.getConnectionState();
                                        if (previousConnectionState == BluetoothProfile.STATE_CONNECTING) {
                                            Log.pv(peripheral, "Cancelling connection attempt to GATT server");
                                        } else {
                                            Log.pv(peripheral, "Disconnecting from GATT server. state = %d", previousConnectionState);
                                        }

                                        // Marked DISCONNECTING so the STATE_DISCONNECTED callback
                                        // that follows is treated as expected. That callback
                                        // closes the gatt and notifies listeners, hence the early
                                        // return.
                                        peripheral.setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
                                        gatt.disconnect();
                                        return;
                                    }
                                }

                                // Without a peripheral or a gatt there is nothing to close, so
                                // listeners are told right away.
                                onGattDisconnectedInternal(deviceId);
                            }
                        }
        );
    }

    /**
     * Stops scanning and closes all connections on the BLE thread
     */
    public void close() {
        // Posted, so it runs after any work already queued on the BLE thread and before anything
        // posted later.
        mBLEThread.post(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    private void closeInternal() {
        mBLEThread.throwIfNotOnBLEThread();

        // A null token removes every scheduled retry and timeout, whichever peripheral posted it.
        mBLEThread.removeCallbacks(mRetryConnectionAttemptRunnable, null);
        mBLEThread.removeCallbacks(mCancelConnectionAttemptRunnable, null);
        mConnectionAttemptInProgress = false;
        mConnectQueue.clear();

        mScanning = false;
        mWantToStartScanning = false;
        // Stopped even when no scan is running, so nothing more arrives from the platform scanner.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mDevicesSeenWhileScanning.clear();
        mServiceUuidsToScanFor.clear();

        // The keys of a ConcurrentHashMap can be iterated while cleanupPeripheral removes entries.
        for (long deviceId : mDeviceIdToPeripheral.keySet()) {
            cleanupPeripheral(deviceId);
        }
        mDeviceIdToPeripheral.clear();

        // Any queues left over, for example those of characteristics whose gatt was already
        // closed, are dropped so nothing stays queued for a new session.
        mWriteCharacteristicQueue.clear();
    }

    /**
     * Closes the gatt of the peripheral, if it has one, and forgets the peripheral; an id that is
     * no longer in the map leaves closeGatt with nothing to do.
     */
    private void cleanupPeripheral(long deviceId) {
        mBLEThread.throwIfNotOnBLEThread();
        LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);
        closeGatt(peripheral);
        mDeviceIdToPeripheral.remove(deviceId);
    }

    private void cleanupWriteQueues(BluetoothGatt gatt) {
        mBLEThread.throwIfNotOnBLEThread();
        List<BluetoothGattService> gattServices = gatt.getServices();

        ArrayList<BluetoothGattCharacteristic> orphanedCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        // Collects into orphanedCharacteristics every queued characteristic whose service belongs
        // to this gatt's service list, then removes them in a second loop. Removing from the
        // HashMap while iterating its keySet would throw ConcurrentModificationException.
        for (BluetoothGattCharacteristic characteristic : mWriteCharacteristicQueue.keySet()) {
            BluetoothGattService service = characteristic.getService();
            if (gattServices.contains(service)) {
                orphanedCharacteristics.add(characteristic);
            }
        }

        for (BluetoothGattCharacteristic characteristic : orphanedCharacteristics) {
            mWriteCharacteristicQueue.remove(characteristic);
        }
    }

    public void clearDisconnectedPeripherals() {
        mBLEThread.post(new Runnable() {
            @Override
            public void run() {
                // Ids are collected first and removed afterwards, so the map is not changed by the
                // loop that decides what to drop.
                ArrayList<Long> disconnectedPeripheralIds = new ArrayList<Long>();
                for (long deviceId : mDeviceIdToPeripheral.keySet()) {
                    LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);
                    // Only DISCONNECTED peripherals are dropped; a later scan reports them again
                    // through onPeripheralDiscovered. An attempt of theirs, waiting in the queue
                    // or between retries, is cancelled and reported, as by disconnect().
                    if (peripheral.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                        if (mConnectQueue.containsPeripheral(peripheral)) {
                            finishConnectionAttempt(peripheral);
                            mConnectQueue.removePeripheral(peripheral);
                            onGattDisconnectedInternal(deviceId);
                        }
                        // Peripherals that are connecting, connected or disconnecting are kept.
                        disconnectedPeripheralIds.add(deviceId);
                    }
                }
                for (long deviceId : disconnectedPeripheralIds) {
                    mDeviceIdToPeripheral.remove(deviceId);
                }
                // Removing a queued head frees the slot, so the next remaining attempt starts
                // here.
                if (!mConnectionAttemptInProgress) {
                    doNextConnectionFromQueue();
                }
            }
        });
    }

    /**
     * Requests a read from the peripheral gatt for the passed characteristic uuid
     *
     * @param characteristicUuid
     */
    public void readCharacteristic(final long deviceId,
                                   final UUID characteristicUuid) {
        mBLEThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // Does nothing unless the peripheral, its gatt and the
                                // characteristic are all found; the lookup logs which one is
                                // missing.
                                Pair<BluetoothGatt, BluetoothGattCharacteristic> gattAndCharacteristic =
                                        getGattAndCharacteristic(deviceId, characteristicUuid);
                                if (gattAndCharacteristic != null) {
                                    BluetoothGatt gatt = gattAndCharacteristic.first;
                                    BluetoothGattCharacteristic gattCharacteristic = gattAndCharacteristic.second;
                                    // Not queued, unlike writes. The return value is ignored, and
                                    // the value arrives in onCharacteristicRead.
                                    gatt.readCharacteristic(gattCharacteristic);
                                }
                            }
                        }
        );
    }

    /**
     * Requests a characteristic write from the peripheral gatt for the passed characteristic uuid
     *
     * @param characteristicUuid
     * @param value
     */
    public void writeCharacteristic(final long deviceId,
                                    final UUID characteristicUuid,
                                    final byte[] value) {

        mBLEThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Pair<BluetoothGatt, BluetoothGattCharacteristic> gattAndCharacteristic =
                                        getGattAndCharacteristic(deviceId, characteristicUuid);
                                if (gattAndCharacteristic != null) {
                                    BluetoothGatt gatt = gattAndCharacteristic.first;
                                    BluetoothGattCharacteristic gattCharacteristic = gattAndCharacteristic.second;
                                    // The queue for a characteristic is created on first use and
                                    // lives until its gatt closes or closeInternal runs.
                                    Queue<byte[]> characteristicQueue = mWriteCharacteristicQueue.get(gattCharacteristic);
                                    if (characteristicQueue == null) {
                                        characteristicQueue = new LinkedList<byte[]>();
                                        mWriteCharacteristicQueue.put(gattCharacteristic, characteristicQueue);
                                    }
                                    characteristicQueue.add(value);
                                    // Only a queue that was empty before this value, now with size
                                    // 1, issues a write. Otherwise onCharacteristicWrite sends the
                                    // value after the earlier ones finish. Example: three quick
                                    // calls A, B, C send A now, then B and C in turn.
                                    if (characteristicQueue.size() == 1) {
                                        gattCharacteristic.setValue(value);
                                        if (!gatt.writeCharacteristic(gattCharacteristic)) {
                                            Log.pv(getPeripheral(deviceId), "gatt.writeCharacteristic failed");
                                            // The value stays at the head of the queue; closing
                                            // the gatt on disconnect is what clears it.
                                            disconnect(deviceId);
                                        }
                                    }
                                }
                            }
                        }
        );
    }

    /**
     * Enables or disables notification of changes on the characteristic UUID
     *
     * @param characteristicUuid
     */
    public void setCharacteristicNotification(final long deviceId,
                                              final UUID characteristicUuid,
                                              final boolean enabled) {

        mBLEThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Pair<BluetoothGatt, BluetoothGattCharacteristic> gattAndCharacteristic =
                                        getGattAndCharacteristic(deviceId, characteristicUuid);
                                if (gattAndCharacteristic != null) {
                                    BluetoothGatt gatt = gattAndCharacteristic.first;
                                    BluetoothGattCharacteristic gattCharacteristic = gattAndCharacteristic.second;

                                    // For any other characteristic only local notification routing
                                    // changes, and no descriptor is written.
                                    gatt.setCharacteristicNotification(gattCharacteristic, enabled);
                                    // The to-phone characteristic also needs its client
                                    // configuration descriptor rewritten for the peripheral to
                                    // start or stop notifying.
                                    if (UUID_ANKI_TO_PHONE.equals(gattCharacteristic.getUuid())) {
                                        BluetoothGattDescriptor descriptor =
                                                gattCharacteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                                        if (enabled) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        } else {
                                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                        }
                                        // The completion arrives in onDescriptorWrite. Once the
                                        // pipe is marked ready, that callback ignores a successful
                                        // write.
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        }
        );
    }

    /**
     * Find and return the corresponding LePeripheral for the device id
     *
     * @param deviceId
     * @return
     */
    public LePeripheral getPeripheral(long deviceId) {
        // Reads the concurrent map directly without posting, so any thread can call it.
        return mDeviceIdToPeripheral.get(deviceId);
    }

    /**
     * Private method to return both a gatt and characteristic at the same time
     *
     * @param deviceId
     * @param characteristicUuid
     * @return Pair<BluetoothGatt, BluetoothGattCharacteristic>, or null if either is missing
     */
    private Pair<BluetoothGatt, BluetoothGattCharacteristic> getGattAndCharacteristic(long deviceId, UUID characteristicUuid) {
        // Stays null unless all three lookups succeed, so callers need only one null check.
        Pair<BluetoothGatt, BluetoothGattCharacteristic> result = null;
        LePeripheral peripheral = getPeripheral(deviceId);
        if (peripheral == null) {
            Log.d("No peripheral found for %x", deviceId);
        } else {
            BluetoothGatt gatt = peripheral.getBluetoothGatt();
            if (gatt == null) {
                Log.pd(peripheral, "No gatt found");
            } else {
                BluetoothGattCharacteristic gattCharacteristic = peripheral.getBluetoothGattCharacteristicByUUID(characteristicUuid);
                if (gattCharacteristic == null) {
                    Log.pd(peripheral, "No characteristic found for '%s'", characteristicUuid.toString());
                } else {
                    result = Pair.create(gatt, gattCharacteristic);
                }
            }
        }
        return result;
    }

    /**
     * Retrieve all GattServices for a peripheral, or empty set
     *
     * @param deviceId
     * @return
     */
    public List<BluetoothGattService> getSupportedGattServices(long deviceId) {
        // Returns a new list on the caller's thread. An unknown device gives an empty list and not
        // null.
        ArrayList<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
        LePeripheral peripheral = mDeviceIdToPeripheral.get(deviceId);
        if (peripheral != null) {
            services.addAll(peripheral.getBluetoothGattServices());
        }
        return services;
    }

    /**
     * @return a copy of the list of peripherals whose advertisement has not expired
     */
    public ArrayList<LePeripheral> getUnexpiredLePeripherals() {
        // Built on the caller's thread from the concurrent map, so it shows the peripherals
        // present at the moment of the call.
        ArrayList<LePeripheral> peripherals = new ArrayList<LePeripheral>();
        for (LePeripheral peripheral : mDeviceIdToPeripheral.values()) {
            if (!peripheral.isAdvertisementExpired()) {
                peripherals.add(peripheral);
            }
        }
        return peripherals;
    }

    /**
     * Queue of attempts whose head is the active one. Lookups compare peripherals by identity
     * through hasPeripheral, and connect() refuses a peripheral that is already queued, so each
     * peripheral has at most one entry.
     */
    private class ConnectQueue extends LinkedList<ConnectionAttempt> {
        /**
         * Returns the the connection attempt at the head of the queue that still
         * has connection attempts remaining if one such attempt exists.
         *
         * If the head of the queue has no attempts remaining, removes it and traverses the queue
         * until it finds such an attempt.
         *
         * @return
         */
        public ConnectionAttempt next() {
            // Example: for [A expired, B with 3 tries left], A is removed and B is returned; for
            // [A with 0 tries left], A is removed and null is returned.
            ConnectionAttempt connectionAttempt = null;
            while (connectionAttempt == null) {
                connectionAttempt = peek();
                if (connectionAttempt == null) {
                    break;
                } else if (connectionAttempt.hasRemainingAttempts()) {
                    break;
                } else {
                    remove();
                    connectionAttempt = null;
                }
            }
            return connectionAttempt;
        }

        /**
         *
         * @param peripheral
         * @return ConnectionAttempt
         */
        public ConnectionAttempt getConnectionAttempt(LePeripheral peripheral) {
            // Finds the attempt by peripheral identity, wherever it sits in the queue.
            int index = indexOf(peripheral);
            if (index < 0) {
                return null;
            } else {
                return get(index);
            }
        }

        /**
         * Expects peripheral to never be null.
         *
         * @param peripheral
         * @return true if the peripheral matches a connection attempt in the queue.
         */
        public boolean containsPeripheral(LePeripheral peripheral) {
            return findPeripheral(peripheral, false);
        }

        /**
         * Expects peripheral to never be null.
         *
         * @param peripheral
         * @return true if peripheral matches a connection attempt for which we removed the entry.
         */
        public boolean removePeripheral(LePeripheral peripheral) {
            // Removes the attempt wherever it is, without touching timers or the in-progress flag;
            // finishConnectionAttempt handles those for the head.
            return findPeripheral(peripheral, true);
        }

        /**
         *
         * @param peripheral
         * @return true if the peripheral matches the head of the queue, and we removed the entry.
         */
        public boolean removeIfFirst(LePeripheral peripheral) {
            boolean removed;
            ConnectionAttempt headAttempt = peek();
            if (headAttempt != null && headAttempt.hasPeripheral(peripheral)) {
                // remove() takes the head, which is the entry just checked.
                remove();
                removed = true;
            } else {
                removed = false;
            }
            return removed;
        }

        /**
         * remove(index) takes the matching position, so only that entry goes.
         */
        private boolean findPeripheral(LePeripheral peripheral, boolean shouldRemove) {
            boolean found;
            int index = indexOf(peripheral);
            if (index < 0) {
                found = false;
            } else {
                found = true;
                if (shouldRemove) {
                    remove(index);
                }
            }
            return found;
        }

        /**
         * An overload taking LePeripheral: calls with that argument type pick it instead of
         * LinkedList.indexOf(Object), which would compare peripherals with equals against
         * ConnectionAttempt elements.
         */
        private int indexOf(LePeripheral peripheral) {
            int i = 0;
            for (ConnectionAttempt connectionAttempt : this) {
                if (connectionAttempt.hasPeripheral(peripheral)) {
                    return i;
                } else {
                    ++i;
                }
            }
            return -1;
        }
    }

    /**
     * One connect request: a budget of tries, one timeout measured from the first try, an expired
     * flag set when that timeout fires, and a start time for logging.
     */
    private class ConnectionAttempt {
        private LePeripheral mPeripheral;
        private int mRemainingAttempts;
        private long mTimeout;
        private boolean mExpired;
        private boolean mFirstAttempt;
        /**
         * Zero means not yet recorded; recordStartTime sets it once, on the first try.
         */
        private long mStartTime = 0l;

        ConnectionAttempt(LePeripheral peripheral, int numRetries, long timeout) {
            mPeripheral = peripheral;
            mRemainingAttempts = numRetries;
            mTimeout = timeout;
            mExpired = false;
            mFirstAttempt = true;
        }

        LePeripheral getPeripheral() {
            return mPeripheral;
        }

        boolean hasPeripheral(LePeripheral peripheral) {
            return mPeripheral == peripheral;
        }

        long getTimeout() {
            return mTimeout;
        }

        boolean hasRemainingAttempts() {
            // Expiry overrides any tries that are left, so a timed-out attempt is never retried.
            return !mExpired && mRemainingAttempts > 0;
        }

        boolean isFirstAttempt() {
            return mFirstAttempt;
        }

        int decrementRemainingAttempts() {
            // Also clears the first-attempt flag, so the timeout and start time are not set again
            // on retries.
            --mRemainingAttempts;
            mFirstAttempt = false;
            return mRemainingAttempts;
        }

        void recordStartTime() {
            if (mStartTime == 0l) {
                mStartTime = System.nanoTime();
            }
        }

        long elapsedTimeMillis() {
            long elapsedTimeNanos = System.nanoTime() - mStartTime;
            // Nanoseconds are truncated to whole milliseconds; 1,999,999 ns gives 1 ms.
            return TimeUnit.MILLISECONDS.convert(elapsedTimeNanos, TimeUnit.NANOSECONDS);
        }

        void expire() {
            mExpired = true;
        }
    }

    /**
     * HandlerThread whose handler runs all service work in order. Posts carry a token, usually the
     * peripheral, so removeCallbacks(r, token) can cancel one peripheral's runnable, and a null
     * token cancels every instance of it.
     */
    private class BLEThread extends HandlerThread {
        private Handler mHandler;

        public BLEThread() {
            super("BLEThread");
        }

        public synchronized void waitUntilReady() {
            // getLooper() blocks until the started thread has prepared its looper, so the handler
            // exists before this returns.
            mHandler = new Handler(getLooper());
        }

        public final boolean post(Runnable r) {
            return mHandler.post(r);
        }

        public final boolean postAtTime(Runnable r, Object token, long uptimeMillis) {
            return mHandler.postAtTime(r, token, uptimeMillis);
        }

        /**
         * Turns a relative delay into an absolute uptime for postAtTime; it uses uptime, so time
         * spent in deep sleep does not count.
         */
        public final boolean postInFuture(Runnable r, Object token, long delayMillis) {
            return postAtTime(r, token, SystemClock.uptimeMillis() + delayMillis);
        }

        public final void removeCallbacks(Runnable r, Object token) {
            mHandler.removeCallbacks(r, token);
        }

        public void sleepNoThrow(long millis) {
            // Thread.sleep is static, so this pauses whichever thread calls it, not necessarily
            // this one, and it ignores interruption.
            try { sleep(millis); } catch (InterruptedException e) {}
        }

        void throwIfNotOnBLEThread() {
            // Compares the running thread with this HandlerThread. Methods that change shared
            // state call it first, so reaching them from another thread throws
            // IllegalThreadStateException.
            if (!Thread.currentThread().equals(this)) {
                throw new IllegalThreadStateException("must be called on BLEThread");
            }
        }

        @Override
        public void run() {
            // The inherited run() loops over the message queue until quit or quitSafely is called.
            super.run();
        }
    }
}
