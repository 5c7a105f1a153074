/*
 * Robolectric tests that run WifiMultiplayerController and WifiMessagePort instances side by side
 * in one process, each faked as a device on a connected wifi network, so every peer reports the
 * other under the id LOOP. ShadowController swaps the controller's game-side methods for recording
 * ones, and Recorder does the same for ports driven directly; both format entries through record,
 * so tests compare plain strings. Networking runs on background threads, so tests poll those lists
 * with await and count the live port threads with portThreads to check that ports start and
 * release. Every controller and port made through phone() and port() is kept so that tearDown can
 * quit it.
 */
package com.altatec.rushhour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.altatec.utils.logging.AndroidLogger;
import com.altatec.wifilib.WifiMessagePort;
import com.altatec.wifilib.WifiMessagePortCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Two phones on loopback: each sees the other as 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiMultiplayerControllerTest.ShadowController.class)
public class WifiMultiplayerControllerTest {
    static final long LOOP = 0x7F000001L;
    static final String ID = " " + LOOP;

    /**
     * Kept for tearDown, so that a test failing partway still quits its devices and leaves no
     * threads to skew portThreads in later tests.
     */
    private final List<WifiMultiplayerController> phones = new ArrayList<>();
    private final List<WifiMessagePort> ports = new ArrayList<>();

    /** The game's side: what the controller hands to native code. */
    @Implements(WifiMultiplayerController.class)
    public static class ShadowController {
        /**
         * Copy-on-write because port threads add entries while the test thread reads the list with
         * contains. Robolectric gives each controller its own shadow, so each phone has a separate
         * list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        @Implementation protected void NativeOnReceive(long id, byte[] m) { record(calls, "rx", id, m); }
        @Implementation protected void NativeOnReceiveNewAdvertisement(long id, byte[] m) { record(calls, "adv", id, m); }
        @Implementation protected void NativeOnAdvertisementLost(long id) { record(calls, "lost", id, null); }
        @Implementation protected void NativeOnConnected(long id) { record(calls, "conn", id, null); }
        @Implementation protected void NativeOnDisconnected(long id) { record(calls, "disc", id, null); }
    }

    /** Callback for the tests that drive a WifiMessagePort directly. */
    static class Recorder extends WifiMessagePortCallback {
        final List<String> calls = new CopyOnWriteArrayList<>();
        @Override public void onReceiveMessage(long id, byte[] m) { record(calls, "rx", id, m); }
        @Override public void onReceiveNewAdvertisement(long id, byte[] m) { record(calls, "adv", id, m); }
        @Override public void onConnected(long id) { record(calls, "conn", id, null); }
        @Override public void onDisconnected(long id) { record(calls, "disc", id, null); }
        @Override public void onWifiEnabled() { calls.add("on"); }
        @Override public void onWifiDisabled() { calls.add("off"); }
    }

    /**
     * The payload is decoded as ISO-8859-1, which maps each byte to one char, so ASCII payloads
     * read back as sent. A null payload adds nothing, giving entries such as "conn 2130706433"
     * with no trailing space.
     */
    static void record(List<String> calls, String what, long id, byte[] data) {
        calls.add(what + " " + id + (data == null ? "" : " " + new String(data, StandardCharsets.ISO_8859_1)));
    }

    @After
    public void tearDown() {
        for (WifiMultiplayerController phone : phones) phone.quit();
        for (WifiMessagePort port : ports) port.quit();
    }

    /**
     * Builds an activity whose WifiManager reports a loopback address, netmask and MAC, and whose
     * ConnectivityManager reports wifi as connected, so the code under test finds an address, a
     * broadcast address and a MAC.
     */
    private static Activity connectedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the low byte
        dhcp.netmask = 0x000000FF;   // 255.0.0.0: broadcast 127.255.255.255
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Mixed case on purpose: wifiMacAddressAndStateChanges expects it to parse into the same
        // bytes as a lowercase string.
        shadowOf(info).setMacAddress("02:1a:2B:3c:4d:5e");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return activity;
    }

    private WifiMultiplayerController phone() {
        WifiMultiplayerController controller = new WifiMultiplayerController(connectedActivity());
        phones.add(controller);
        return controller;
    }

    private WifiMessagePort port(Recorder callback) {
        Activity activity = connectedActivity();
        WifiMessagePort port = new WifiMessagePort(activity,
                (WifiManager) activity.getSystemService(Context.WIFI_SERVICE), callback, new AndroidLogger());
        ports.add(port);
        return port;
    }

    /**
     * Shadow.extract returns the ShadowController attached to this controller, giving the entries
     * that phone received.
     */
    private static List<String> calls(WifiMultiplayerController phone) {
        return ((ShadowController) Shadow.extract(phone)).calls;
    }

    /**
     * Polls every 20 ms for up to 6 seconds, then asserts once. A missing entry fails with the
     * whole list in the message instead of blocking the test.
     */
    private static void await(List<String> calls, String entry) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 6000; !calls.contains(entry) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(entry + " not in " + calls, calls.contains(entry));
    }

    /**
     * Counts every matching thread in the JVM, not only those of this test, so the counts hold
     * only when earlier ports were quit.
     */
    private static long portThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("WifiMessagePort")).count();
    }

    /**
     * Idling the main looper makes the registered receivers run before this returns, so the next
     * assertion sees their effect.
     */
    private static void wifiState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostFindsAdvertisingGuestUntilItStops() throws Exception {
        WifiMultiplayerController host = phone(), guest = phone();
        List<String> seen = calls(host);
        host.findGuests();
        guest.startAdvertising("hello".getBytes());
        await(seen, "adv" + ID + " hello");
        // Six port threads run while one phone finds guests and the other advertises.
        assertEquals(6, portThreads());

        host.stopFindingGuests();
        guest.stopAdvertising();
        // Three threads still run after both stop, and only quit brings the count to zero.
        assertEquals(3, portThreads());
        // The host reports the loss after the guest stops advertising.
        await(seen, "lost" + ID);
        // no longer accepting guests: a new advertisement goes unseen
        guest.startAdvertising("again".getBytes());
        // Gives a late advertisement time to arrive before the list is compared exactly.
        Thread.sleep(1000);
        assertEquals(List.of("adv" + ID + " hello", "lost" + ID), seen);

        host.quit();
        guest.quit();
        assertEquals(0, portThreads());
    }

    @Test
    public void connectedPhonesExchangeMessagesInOrderAndDisconnect() throws Exception {
        WifiMultiplayerController host = phone(), guest = phone();
        host.findGuests();
        guest.startAdvertising("g".getBytes());
        await(calls(host), "adv" + ID + " g");
        // The host connects with the id the advertisement reported, and both sides then report
        // conn under that id.
        host.connectToClient(LOOP);
        await(calls(host), "conn" + ID);
        await(calls(guest), "conn" + ID);
        host.stopAdvertising(); // connected: both keep their port and connection
        guest.stopAdvertising();

        String big = "0123456789".repeat(300); // more than one packet: split and put back together
        // The receiving list must keep send order: a, the 3000-byte message, then b.
        for (String m : new String[]{"a", big, "b"}) host.sendMessage(LOOP, m.getBytes());
        guest.sendMessage(LOOP, "c".getBytes());
        guest.sendMessage(LOOP, "d".getBytes());
        await(calls(guest), "rx" + ID + " b");
        await(calls(host), "rx" + ID + " d");
        // Only the rx entries are compared, because the lists also hold the adv and conn entries
        // from setup.
        assertEquals(List.of("rx" + ID + " a", "rx" + ID + " " + big, "rx" + ID + " b"), received(guest));
        assertEquals(List.of("rx" + ID + " c", "rx" + ID + " d"), received(host));

        // A disconnect started by the host is reported on both sides.
        host.disconnectClient(LOOP);
        await(calls(host), "disc" + ID);
        await(calls(guest), "disc" + ID);
        host.stopAdvertising(); // nothing connected: the port is released
        assertEquals(3, portThreads());
        host.quit();
        guest.quit();
        assertEquals(0, portThreads());
    }

    private static List<String> received(WifiMultiplayerController phone) {
        return calls(phone).stream().filter(c -> c.startsWith("rx")).collect(Collectors.toList());
    }

    @Test
    public void wifiMacAddressAndStateChanges() {
        // The colon-separated, mixed-case MAC from connectedActivity comes back as six bytes.
        assertArrayEquals(new byte[]{2, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e}, phone().getWifiMacAddressAsBytes());

        Recorder callback = new Recorder();
        WifiMessagePort port = port(callback);
        // State changes are reported only between onResume and onPause. DISABLING adds no entry,
        // and the ENABLED sent after onPause is ignored, so just "on" and "off" remain.
        port.onResume();
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        wifiState(WifiManager.WIFI_STATE_DISABLING);
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        port.onPause();
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(List.of("on", "off"), callback.calls);
    }

    @Test
    public void portBogusAdvertisingStopScanningAndUnreliableSend() throws Exception {
        Recorder hostSide = new Recorder(), guestSide = new Recorder();
        WifiMessagePort host = port(hostSide), guest = port(guestSide);
        host.startScanning();
        guest.startBogusAdvertising("fake".getBytes());
        await(hostSide.calls, "adv" + ID + " fake");
        // A refused connection ends in disc without any conn.
        host.connect(LOOP); // the advertised TCP port 1 refuses
        await(hostSide.calls, "disc" + ID);
        assertFalse(hostSide.calls.contains("conn" + ID));
        host.stopScanning();
        assertEquals(3, portThreads());
        // After quit, the guest port is used again below for a real advertisement.
        guest.quit();

        host.startScanning();
        guest.startAdvertising("real".getBytes());
        await(hostSide.calls, "adv" + ID + " real");
        host.connect(LOOP);
        await(hostSide.calls, "conn" + ID);
        await(guestSide.calls, "conn" + ID);
        // send returns true when a connection with that id exists and false otherwise.
        assertTrue(host.send(LOOP, "u".getBytes()));
        assertTrue(guest.send(LOOP, "v".getBytes()));
        assertFalse(host.send(LOOP + 1, "w".getBytes())); // no such connection
        await(guestSide.calls, "rx" + ID + " u");
        await(hostSide.calls, "rx" + ID + " v");
        // The guest reports disc once the host stops scanning and its TCP connection closes.
        host.stopScanning(); // quitting closes the TCP connection
        await(guestSide.calls, "disc" + ID);
        host.disconnectAll();
    }
}
