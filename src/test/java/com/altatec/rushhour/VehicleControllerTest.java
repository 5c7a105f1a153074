/*
 * Runs VehicleController and the LeService behind it against simulated cars and checks what
 * reaches the game through ShadowVehicleController's call list. A Car is installed as each remote
 * device's GATT connection interceptor: it supplies the drive service, forwards the phone's
 * callbacks and answers writes to the to-car characteristic with notifications posted on the main
 * looper. LeService works on its own BLE HandlerThread, so steps are followed by settle(), which
 * alternates that looper and the main one until both are idle, and timeouts are reached with
 * advance(). setUp drives the controller to resumed; tearDown destroys the service and clears its
 * singleton.
 */
package com.altatec.rushhour;

import static android.os.Looper.getMainLooper;
import static com.altatec.bluetooth.le.LeRulesTest.adv;
import static com.altatec.bluetooth.le.LeService.UUID_ANKI_DRIVE_SERVICE;
import static com.altatec.bluetooth.le.LeService.UUID_ANKI_TO_CAR;
import static com.altatec.bluetooth.le.LeService.UUID_ANKI_TO_PHONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.altatec.bluetooth.le.AnkiVehicleFlasher;
import com.altatec.bluetooth.le.GattAttributes;
import com.altatec.bluetooth.le.LePeripheral;
import com.altatec.bluetooth.le.LeService;
import com.altatec.bluetooth.le.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

// bluetooth.le is instrumented too so that its clocks are Robolectric's: timeouts run by advancing it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVehicleController.class,
        instrumentedPackages = {"com.altatec.rushhour", "com.altatec.bluetooth.le"})
public class VehicleControllerTest {
    // The vehicle id the game uses; its bytes match VEHICLE_DATA in order.
    private static final long VEHICLE = 0x0102030405060708L;
    // VEHICLE as the shadow prints it: a space, then the hex without its leading zero.
    private static final String ID = " 102030405060708";
    private static final byte[] VEHICLE_DATA = {1, 2, 3, 4, 5, 6, 7, 8};
    // The client characteristic configuration descriptor the phone writes to turn notifications on
    // and off.
    private static final UUID CCC = UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);

    private final List<String> calls = ShadowVehicleController.calls;
    private final Car car = new Car();
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private VehicleController controller;
    private LeService leService;
    private Looper bleLooper;

    /**
     * Stands in for a car: the GATT server behind each connection, answering what the phone writes
     * to its to-car characteristic (connection parameters, pings, the bootloader's chunk requests).
     */
    static class Car implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream flashed = new ByteArrayOutputStream();
        /**
         * refuse is how many next connections fail with status 133; pingsToIgnore is how many
         * pings go unanswered; bootloader is sent in each chunk request; image is the firmware
         * size; end is the end of the range last requested.
         */
        int refuse, pingsToIgnore = 1, bootloader = 4, image, end;
        /**
         * silent never connects; hold withholds the write-done callback until release(); stall
         * ignores the bootloader entry, so no chunks are asked for.
         */
        boolean silent, hold, stall;
        BluetoothGatt gatt;
        BluetoothGattCallback phone;
        BluetoothGattCharacteristic toCar, toPhone;

        @Override
        public void onNewGattConnection(BluetoothGatt g) {
            gatt = g;
            ShadowBluetoothGatt shadow = shadowOf(g);
            phone = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(UUID_ANKI_DRIVE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            toCar = new BluetoothGattCharacteristic(UUID_ANKI_TO_CAR, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
            toPhone = new BluetoothGattCharacteristic(UUID_ANKI_TO_PHONE,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            toPhone.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
            service.addCharacteristic(toCar);
            service.addCharacteristic(toPhone);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) { phone.onConnectionStateChange(g, status, state); }
                public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { phone.onCharacteristicRead(g, c, status); }
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Each write is recorded before it is answered, so tests see the order the
                    // phone wrote in.
                    written.add(c.getValue());
                    // With hold set the phone never learns the write finished, which keeps its
                    // queue from sending the next message.
                    if (!hold) {
                        phone.onCharacteristicWrite(g, c, status);
                    }
                    answer(c.getValue());
                }
            });
            // Post-decrement: refuse 2 fails the first two connections and lets the third through.
            if (refuse-- > 0) {
                phone.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else if (!silent) {
                g.connect();
            }
        }

        void answer(byte[] v) {
            // Outside a flash end and flashed are both 0, so the expected length is 0 and no real
            // write matches. Worked with image 90: request(0) sets end 40, two 20-byte writes fill
            // it, request(40) sets end 80, then request(80) sets end min(120, 90) = 90, so the
            // last write must be min(20, 10) = 10 bytes, after which end equals image and the
            // flash is done.
            if (v.length == Math.min(20, end - flashed.size())) {
                flashed.write(v, 0, v.length);
                if (flashed.size() == end) {
                    if (end == image) {
                        send(UUID_ANKI_TO_PHONE, 1, 0x05);  // flash updated
                    } else {
                        request(end);
                    }
                }
            } else if (v[1] == 0x0B) {
                send(UUID_ANKI_TO_PHONE, 7, 0x0C, 40, 0, 0, 0, 0xBC, 0x02);  // interval 40, latency 0, timeout 700
            } else if (v[1] == 0x16 && pingsToIgnore-- <= 0) {
                send(UUID_ANKI_TO_PHONE, 1, 0x17);
            } else if (v[1] == 0 && !stall) {
                request(0);  // entered the bootloader
            }
        }

        void request(int offset) {
            // Asks for at most 40 bytes from offset, never past the image end.
            end = Math.min(offset + 40, image);
            send(UUID_ANKI_TO_PHONE, 9, 0x03, 0x54, bootloader, end - offset, 0, offset, 0, 0, 0);
        }

        void send(UUID uuid, int... values) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, 0, 0);
            byte[] v = new byte[values.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = (byte) values[i];
            }
            c.setValue(v);
            // Like a radio, the answer arrives a little later, not within the write.
            new Handler(getMainLooper()).post(() -> phone.onCharacteristicChanged(gatt, c));
        }

        void release() {
            // Delivers the write-done callback that hold withheld, letting the phone's next queued
            // write go.
            phone.onCharacteristicWrite(gatt, toCar, BluetoothGatt.GATT_SUCCESS);
        }

        List<String> hex() {
            // Writes as hex strings so a sequence can be compared as one list.
            return written.stream().map(StringUtils::bytesToHex).collect(Collectors.toList());
        }
    }

    @Before
    public void setUp() throws Exception {
        // The shadow's list is static; cleared so only this test's calls are compared.
        calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts on, so discovery scans at once.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // Every connection to this device is answered by car.
        shadowOf(device).setGattConnectionInterceptor(car);
        controller = new VehicleController(activity);
        controller.onCreate();
        controller.onStart();
        controller.onResume();
        leService = LeService.getInstance(activity);
        // The BLE thread is private to LeService and reached by reflection so settle() can drive
        // its looper.
        bleLooper = ((HandlerThread) field("mBLEThread").get(leService)).getLooper();
    }

    @After
    public void tearDown() throws Exception {
        // Pending work runs before destroy so nothing from this test lands after it.
        settle();
        leService.onDestroy();
        bleLooper.getThread().join(1000);
        // Clears the singleton so the next getInstance builds a service with a new BLE thread.
        field("sInstance").set(null, null);
    }

    private static Field field(String name) throws Exception {
        Field f = LeService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the BLE thread and the main looper until both have nothing left to do now. */
    private void settle() {
        ShadowLooper ble = shadowOf(bleLooper);
        ShadowLooper main = shadowOf(getMainLooper());
        do {
            ble.idle();
            main.idle();
        } while (!ble.isIdle() || !main.isIdle());
    }

    private void advance(int millis) {
        settle();
        // idleFor moves Robolectric's clock, so LeService's delayed work and timeouts come due;
        // the settle after it runs them.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Lets up to 6 s of Robolectric's clock pass, 100 ms at a time, until the game sees the call. */
    private void await(String call) {
        settle();
        // Worked: at most 60 steps of 100 ms, so a call behind a 5 s timeout turns up after about
        // 50 steps.
        for (int i = 0; i < 60 && !calls.contains(call); i++) {
            advance(100);
        }
        assertTrue(call + " in " + calls, calls.contains(call));
    }

    private int scans() {
        // Counts the adapter's registered LE scan callbacks: 1 while discovering, 0 when stopped.
        return shadowOf(adapter).getLeScanCallbacks().size();
    }

    private void see(BluetoothDevice d, int rssi, byte[] advertisement) {
        // getSingleLeScanCallback expects exactly one registered scan, so this also checks a scan
        // is running.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(d, rssi, advertisement);
        settle();
    }

    private void discover() {
        controller.startDiscoveringVehicles();
        settle();
        // The car advertises the drive service UUID, VEHICLE_DATA and the name Car1 at -50.
        see(device, -50, adv(UUID_ANKI_DRIVE_SERVICE, VEHICLE_DATA, "Car1"));
    }

    private void connect() {
        discover();
        controller.connect(VEHICLE);
        // Returns once the game has been told Connected, which comes after the interval change and
        // the ping exchange.
        await("Connected" + ID);
    }

    @Test
    public void discoveryReachesTheGame() {
        discover();
        see(device, -60, adv(UUID_ANKI_DRIVE_SERVICE, VEHICLE_DATA, "Car1"));
        see(device, -60, adv(UUID_ANKI_DRIVE_SERVICE, VEHICLE_DATA, "Car1"));
        see(device, -60, adv(UUID_ANKI_DRIVE_SERVICE, VEHICLE_DATA, "Car2"));
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        see(other, -40, adv(null, VEHICLE_DATA, "Other"));
        // Exact order: the first sight is Discovered, later sights of the same car come as
        // Proximity and Advertisement, and the device without the drive service adds nothing and
        // is not kept as a peripheral.
        assertEquals(List.of("Discovered" + ID + " -50 Car1", "Proximity" + ID + " -60 true",
                "Advertisement" + ID + " -60 Car1", "Advertisement" + ID + " -60 Car2"), calls);
        assertNull(leService.getPeripheral(LePeripheral.getDeviceId(other)));

        assertEquals(1, leService.getUnexpiredLePeripherals().size());
        // With no advertisement for 6 s the car expires: the game gets Disappeared and the
        // unexpired list empties.
        advance(6000);
        assertEquals("Disappeared" + ID, calls.get(4));
        assertEquals(0, leService.getUnexpiredLePeripherals().size());

        // Pausing and resuming drop and re-add the single scan; stopping discovery drops it for
        // good.
        controller.pauseBLEScanning();
        settle();
        assertEquals(0, scans());
        controller.resumeBLEScanning();
        settle();
        assertEquals(1, scans());
        controller.stopDiscoveringVehicles();
        settle();
        assertEquals(0, scans());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndScansOnceOn() {
        shadowOf(adapter).setEnabled(false);
        controller.startDiscoveringVehicles();
        settle();
        // With Bluetooth off, starting discovery asks the user to enable it and registers no scan.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(0, scans());

        shadowOf(adapter).setEnabled(true);
        // The state broadcast, not the adapter flag alone, is what starts the scan that was put
        // off.
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1, scans());
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(0, scans());
        // The first BluetoothDisabled comes from starting discovery while off, before any
        // broadcast.
        assertEquals(List.of("BluetoothDisabled", "BluetoothEnabled", "BluetoothDisabled"), calls);
    }

    @Test
    public void bluetoothGoingOffEndsConnectionsAndFlashesOnce() {
        // During the connection's interval change.
        discover();
        // With pings unanswered, the connection is still in its interval change when Bluetooth
        // goes off.
        car.pingsToIgnore = 100;
        controller.connect(VEHICLE);
        advance(200);
        bluetooth(BluetoothAdapter.STATE_OFF);
        advance(3000);
        // The last call is BluetoothDisabled, so no late Connected or Disconnected follows over 3
        // s.
        assertEquals("BluetoothDisabled", calls.get(calls.size() - 1));

        // A flash waiting for its connection, one flashing, and one flashing with no listener.
        List<Integer> ends = new ArrayList<>();
        AnkiVehicleFlasher.FlashListener listener = new AnkiVehicleFlasher.FlashListener() {
            public boolean onAnkiVehicleFlashProgress(long id, int version, float done) { return false; }
            public boolean onAnkiVehicleFlashCompleted(long id, int version, int status) { ends.add(status); return false; }
        };
        car.pingsToIgnore = 0;
        car.stall = true;
        for (int i = 0; i < 3; i++) {
            // Round 0 has a silent car, so its flash waits for the connection; stall keeps rounds
            // 1 and 2 from getting chunk requests, so each is mid-flash when Bluetooth goes off.
            car.silent = i == 0;
            // Bluetooth going off ended the scan, so each round starts a new one before the car
            // can be seen.
            leService.scanLeDevice(UUID_ANKI_DRIVE_SERVICE, true);
            settle();
            see(device, -50, adv(UUID_ANKI_DRIVE_SERVICE, VEHICLE_DATA, "Car1"));
            // Only rounds 0 and 1 have a listener; round 2 checks that a flash with none gets
            // through the drop.
            new AnkiVehicleFlasher(leService, LePeripheral.getDeviceId(device), new byte[80], 0, i < 2 ? listener : null).start();
            advance(500);
            bluetooth(BluetoothAdapter.STATE_OFF);
            // 5 s is enough for any timeout to fire, so a second end for the same flash would show
            // in ends.
            advance(5000);
        }
        assertEquals(List.of(3, 3), ends);  // ERROR_DISCONNECT, and no timeout after it
    }

    private void bluetooth(int state) {
        // Sends the adapter state broadcast LeService listens for and runs what it sets off.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        settle();
    }

    @Test
    public void connectDisconnectAndDropReachTheGame() {
        connect();
        // Connecting turns on the car's to-phone notifications through its descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, car.toPhone.getDescriptor(CCC).getValue());
        // Asks the interval, changes it to 24 (30 ms), then pings until the car answers.
        assertEquals(List.of("010B", "090A180018000000BC02", "0116", "0116"), car.hex());

        controller.disconnect(VEHICLE);
        settle();
        assertEquals("Disconnected" + ID, calls.get(calls.size() - 1));

        calls.clear();
        controller.connect(VEHICLE);
        await("Connected" + ID);
        // A drop reported from the car's side with a non-zero status still reaches the game as
        // exactly one Disconnected.
        car.phone.onConnectionStateChange(car.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        settle();
        assertEquals(List.of("Connected" + ID, "Disconnected" + ID), calls);
    }

    @Test
    public void clearingDisconnectedPeripheralsCancelsTheirAttempts() {
        // Between retries, then waiting behind another car's attempt.
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        Car otherCar = new Car();
        otherCar.silent = true;
        shadowOf(other).setGattConnectionInterceptor(otherCar);
        // Every attempt to the car is refused, so its connection sits between retries.
        car.refuse = 100;
        for (int i = 0; i < 2; i++) {
            calls.clear();
            discover();
            // Round 1 first starts a connection to a silent second car, so the car's attempt waits
            // behind it.
            if (i == 1) {
                see(other, -50, adv(UUID_ANKI_DRIVE_SERVICE, new byte[8], "Car2"));
                leService.connect(LePeripheral.getDeviceId(other));
            }
            controller.connect(VEHICLE);
            settle();
            // Cleared right away, before any retry is due, so the pending attempt must be
            // cancelled.
            leService.clearDisconnectedPeripherals();
            advance(6000);
            // Over 6 s the game hears one Disconnected and the device keeps a single gatt, so no
            // retry ran after the clear.
            assertEquals(List.of("Discovered" + ID + " -50 Car1", "Disconnected" + ID), calls);
            assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        }
    }

    @Test
    public void aDropOrDisconnectDuringTheIntervalChangeIsReportedOnce() {
        connect();
        controller.disconnect(VEHICLE);
        settle();
        // Pings go unanswered, holding each new connection in its interval change.
        car.pingsToIgnore = 100;
        List<Runnable> ends = List.of(
                () -> car.phone.onConnectionStateChange(car.gatt, 8, BluetoothProfile.STATE_DISCONNECTED),
                () -> controller.disconnect(VEHICLE));
        for (Runnable end : ends) {
            calls.clear();
            controller.connect(VEHICLE);
            advance(200);
            // 200 ms in, the last write is a ping, so the connection is mid-change.
            assertEquals("0116", car.hex().get(car.hex().size() - 1));

            // The BLE thread is stepped by hand until the main looper runs: a changer that fails
            // again on each disconnect it causes would keep it busy.
            ShadowLooper ble = shadowOf(bleLooper);
            ble.pause();
            end.run();
            // Capped at 20 tasks so a loop of failures cannot hang the test; the main looper then
            // runs what the BLE thread posted.
            for (int i = 0; i < 20; i++) {
                ble.runOneTask();
            }
            shadowOf(getMainLooper()).idle();
            ble.unPause();
            settle();
            // One Disconnected whichever way the connection ended.
            assertEquals(List.of("Disconnected" + ID), calls);
        }
    }

    @Test
    public void failedConnectionsAreRetriedThenReportedDisconnected() {
        discover();
        car.refuse = 2;
        controller.connect(VEHICLE);
        await("Connected" + ID);
        // Two refusals plus the successful attempt give 3 gatts.
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        controller.disconnect(VEHICLE);
        settle();

        // Ten attempts, 100 ms apart.
        calls.clear();
        car.refuse = 100;
        controller.connect(VEHICLE);
        await("Disconnected" + ID);
        // Worked: the 3 gatts from before plus 10 refused attempts give 13, after which the game
        // hears Disconnected.
        assertEquals(13, shadowOf(device).getBluetoothGatts().size());

        // A car that never answers: 5 s for the whole attempt.
        calls.clear();
        car.refuse = 0;
        car.silent = true;
        controller.connect(VEHICLE);
        // Nothing is reported until the 5 s timeout: silent at 4.9 s, Disconnected by 5.1 s.
        advance(4900);
        assertEquals(List.of(), calls);
        advance(200);
        assertEquals(List.of("Disconnected" + ID), calls);
    }

    @Test
    public void destroyClosesTheCarsAndUnregistersTheReceiver() throws Exception {
        connect();
        controller.onPause();
        controller.onStop();
        controller.onDestroy();
        Thread ble = bleLooper.getThread();
        ble.join(1000);
        // Destroy ends the BLE thread, closes the car's gatt and unregisters the adapter state
        // receiver.
        assertFalse(ble.isAlive());
        assertTrue(shadowOf(car.gatt).isClosed());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));

        // The activity made again gets a service of its own, which hears Bluetooth go off.
        setUp();
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(List.of("BluetoothDisabled"), calls);
    }

    @Test
    public void messagesGoOneAtATimeAndDataReachesTheGame() {
        connect();
        car.written.clear();
        // hold withholds the write-done callback, so the phone's queue has to keep messages 2 and
        // 3 back.
        car.hold = true;
        for (int i = 1; i <= 3; i++) {
            controller.sendMessage(VEHICLE, new byte[] {2, 0x33, (byte) i}, 3);
        }
        settle();
        // Only the first message is written while that write is unconfirmed; each release lets
        // exactly one more go.
        assertEquals(List.of("023301"), car.hex());
        car.release();
        settle();
        assertEquals(List.of("023301", "023302"), car.hex());
        car.release();
        settle();
        assertEquals(List.of("023301", "023302", "023303"), car.hex());

        calls.clear();
        // A notification on to-phone reaches the game as ToPhone; one on the to-car UUID is
        // ignored.
        car.send(UUID_ANKI_TO_PHONE, 2, 0x44, 5);
        car.send(UUID_ANKI_TO_CAR, 2, 0x44, 6);
        settle();
        assertEquals(List.of("ToPhone" + ID + " 024405"), calls);
    }

    @Test
    public void flashingSendsTheAskedChunksAndResumesScanning() {
        discover();
        // The car asks for 40, 40, then the 10-byte tail.
        byte[] firmware = new byte[90];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        car.image = firmware.length;
        controller.flashVehicle(VEHICLE, firmware, 0);
        settle();
        // Scanning stops while flashing and comes back once the flash completes.
        assertEquals(0, scans());
        await("FlashCompleted" + ID + " 0");
        assertArrayEquals(firmware, car.flashed.toByteArray());
        // Progress is a fraction of the image: 0 at the start and 80/90 with 80 of the 90 bytes
        // sent.
        assertTrue(calls.containsAll(List.of("FlashProgress" + ID + " 0.0", "FlashProgress" + ID + " " + 80 / 90f)));
        assertEquals(1, scans());
    }

    @Test
    public void flashingFailuresReachTheGame() {
        // An id never discovered fails at once with status 3, without any connection.
        controller.flashVehicle(5, new byte[80], 0);
        settle();
        assertEquals(List.of("FlashCompleted 5 3"), calls);  // ERROR_DISCONNECT

        discover();
        car.image = 80;
        // A bootloader value of 3 in the car's chunk request ends the flash with status 4, and
        // scanning resumes.
        car.bootloader = 3;
        controller.flashVehicle(VEHICLE, new byte[80], 0);
        await("FlashCompleted" + ID + " 4");  // ERROR_INVALID_BOOTLOADER
        assertEquals(1, scans());

        car.bootloader = 4;
        car.stall = true;
        // With stall the car never asks for chunks, so the flash times out with nothing written.
        controller.flashVehicle(VEHICLE, new byte[80], 0);
        // Discovery stopped while paused for the flash stays stopped after it.
        controller.stopDiscoveringVehicles();
        await("FlashCompleted" + ID + " 2");  // ERROR_TIMEOUT
        assertEquals(0, car.flashed.size());
        assertEquals(0, scans());
    }

    @Test
    public void leServiceOtherCalls() {
        connect();
        long vehicle = LePeripheral.getDeviceId(device);
        // Turning the car's notifications off and on writes the descriptor, and nothing else.
        leService.setCharacteristicNotification(vehicle, UUID_ANKI_TO_PHONE, false);
        settle();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(car.gatt).getLatestWrittenBytes());
        car.written.clear();
        leService.setCharacteristicNotification(vehicle, UUID_ANKI_TO_PHONE, true);
        advance(200);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(car.gatt).getLatestWrittenBytes());
        // Enabling again writes only the descriptor; the connect-time exchange on to-car is not
        // repeated.
        assertEquals(List.of(), car.written);
        car.toPhone.setValue(new byte[] {2, 0x55, 9});
        // A read delivers the characteristic's current value to the game as ToPhone.
        leService.readCharacteristic(vehicle, UUID_ANKI_TO_PHONE);
        settle();
        assertEquals("ToPhone" + ID + " 025509", calls.get(calls.size() - 1));
        assertEquals(UUID_ANKI_DRIVE_SERVICE, leService.getSupportedGattServices(vehicle).get(0).getUuid());

        // Any device once the filter is dropped; notifications on its to-phone characteristic.
        leService.scanLeDevice((UUID) null, true);
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        Car otherCar = new Car();
        shadowOf(other).setGattConnectionInterceptor(otherCar);
        see(other, -40, adv(null, null, "Pad"));
        long pad = LePeripheral.getDeviceId(other);
        leService.connect(pad);
        settle();
        leService.setCharacteristicNotification(pad, UUID_ANKI_TO_PHONE, false);
        settle();
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(otherCar.gatt).getLatestWrittenBytes());
        leService.setCharacteristicNotification(pad, UUID_ANKI_TO_PHONE, true);
        settle();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(otherCar.gatt).getLatestWrittenBytes());
        // Both the car and the pad are now tracked.
        assertEquals(2, leService.getUnexpiredLePeripherals().size());

        controller.disconnect(VEHICLE);
        settle();
        // Only the disconnected car is cleared; the still-connected pad stays.
        leService.clearDisconnectedPeripherals();
        settle();
        assertNull(leService.getPeripheral(vehicle));
        assertNotNull(leService.getPeripheral(pad));

        // close drops every peripheral, closes their gatts and stops the scan.
        leService.close();
        settle();
        assertNull(leService.getPeripheral(pad));
        assertTrue(shadowOf(otherCar.gatt).isClosed());
        assertEquals(0, scans());
    }
}
