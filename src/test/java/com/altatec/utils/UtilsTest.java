/*
 * Tests for the shared utilities: how each logger maps its levels onto Android log priorities, the
 * figures RunningStat and StopWatch compute and log, hex and printable byte strings, the
 * length-prefixed socket address codec and the address-to-long conversions, MAC parsing, and
 * CircularArrayList dropping its oldest entries. Log output is captured by ShadowLog and compared
 * as "priority message" strings.
 */
package com.altatec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.altatec.utils.logging.AndroidLogger;
import com.altatec.utils.logging.ILogger;
import com.altatec.utils.logging.WifiDASLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Joins each entry's numeric Android priority and its message, so INFO lines read "4 ...", as
     * in the RunningStat and StopWatch checks.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).collect(Collectors.toList());
    }

    private static void allLevels(ILogger logger) {
        logger.verbose("T", "v");
        logger.debug("T", "d");
        logger.info("T", "i");
        logger.event("T", "e");
        logger.warning("T", "w");
        logger.error("T", "x");
    }

    @Test
    public void loggersMapLevels() {
        // AndroidLogger keeps the tag and message unchanged and logs event at INFO.
        allLevels(new AndroidLogger());
        assertEquals(List.of(Log.VERBOSE + " v", Log.DEBUG + " d", Log.INFO + " i", Log.INFO + " e", Log.WARN + " w",
                Log.ERROR + " x"), logged("T"));
        // WifiDASLogger logs everything under the tag "DAS" with "tag: " before the message, and
        // logs verbose at DEBUG.
        allLevels(new WifiDASLogger());
        assertEquals(List.of(Log.DEBUG + " T: v", Log.DEBUG + " T: d", Log.INFO + " T: i", Log.INFO + " T: e",
                Log.WARN + " T: w", Log.ERROR + " T: x"), logged("DAS"));
    }

    @Test
    public void runningStatAndStopWatchFigures() throws Exception {
        RunningStat stat = new RunningStat();
        // Mean of 2, 4 and 9 is 5. The squared deviations 9, 1 and 16 add up to 26, and dividing
        // by n - 1 = 2 gives 13.
        stat.Push(2);
        stat.Push(4);
        stat.Push(9);
        assertEquals(3, stat.NumDataValues());
        assertEquals(5f, stat.Mean(), 1e-6);
        assertEquals(13f, stat.Variance(), 1e-5); // sample variance: 26 / 2
        stat.Clear();
        // Clear resets the figures, so the mean of no values is 0.
        assertEquals(0f, stat.Mean(), 0);
        stat.Push(7);
        // A single value has a variance of 0.
        assertEquals(0f, stat.Variance(), 0);
        stat.Push(9);
        // With 7 and 9 the mean is 8, the squared deviations add up to 2, the variance is 2 / 1 =
        // 2 and the standard deviation is √2 ≈ 1.4142135. Each figure is logged at INFO under the
        // given name.
        stat.LogStats("S", new AndroidLogger());
        assertEquals(List.of("4 S.f_numDataValues 2.0", "4 S.i_mean 8.0", "4 S.f_variance 2.0",
                "4 S.f_standardDeviation 1.4142135"), logged("RunningStat"));

        // Only ticks after the first 60 count as above average: over the limit, or twice the average without one.
        StopWatch limited = new StopWatch(15), unlimited = new StopWatch();
        // 61 ticks, where only the first and the last sleep 25 ms. The first falls inside the 60
        // that are not counted, so only the last can be above average.
        for (int i = 0; i < 61; i++) {
            int sleep = (i == 0 || i == 60) ? 25 : 0;
            for (StopWatch w : new StopWatch[]{limited, unlimited}) {
                // Both watches time the same sleep, so their figures differ only by the limit
                // rule.
                w.Start();
                Thread.sleep(sleep);
                long ms = w.Stop();
                // Stop returns the elapsed milliseconds, which can't be less than the sleep.
                assertTrue(ms >= sleep);
            }
        }
        for (StopWatch w : new StopWatch[]{limited, unlimited}) {
            // Clearing the log makes the indexes below refer only to this watch's lines.
            ShadowLog.clear();
            w.LogStats("W", new AndroidLogger());
            List<String> figures = logged("StopWatch");
            // The limited watch counts the 25 ms tick because it exceeds 15. The unlimited one
            // counts it because the average is near 0, so 25 is far more than twice it.
            assertEquals("4 W.i_tickCount 61", figures.get(1));
            assertEquals("4 W.i_aboveAverageCount 1", figures.get(4));
            // The figure at index 5 is at least the longest sleep of 25 ms.
            assertTrue(figures.get(5), Double.parseDouble(figures.get(5).split(" ")[2]) >= 25);
            // The watch also logs its RunningStat, which holds all 61 durations.
            assertEquals("4 W.f_numDataValues 61.0", logged("RunningStat").get(0));
        }
    }

    @Test
    public void hexAndPrintableStrings() {
        byte[] bytes = {0x0A, (byte) 0xFF, 'A', 0};
        // Two uppercase hex digits per byte, with no separator.
        assertEquals("0AFF4100", StringUtils.bytesToHex(bytes));
        assertEquals("0A FF 41 00", StringUtils.bytesToHexWithSpace(bytes));
        // Bytes that aren't printable become '.', while 'A' stays.
        assertEquals("..A.", StringUtils.bytesToPrintableString(bytes));
        assertEquals("", StringUtils.bytesToHex(null));
        assertEquals("", StringUtils.bytesToPrintableString(new byte[0]));
    }

    @Test
    public void addressCodecs() throws Exception {
        // Encoded as a 4-byte big-endian length (12), the 4 address bytes, then a 4-byte
        // big-endian port: 47817 = 0xBAC9.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 47817);
        byte[] encoded = InetAddressUtils.encodeInetSocketAddress(address);
        assertEquals("0000000C7F0000010000BAC9", StringUtils.bytesToHex(encoded));
        assertEquals(address, InetAddressUtils.decodeInetSocketAddress(encoded));
        assertTrue(InetAddressUtils.isValidEncodedInetSocketAddress(encoded));
        // Bytes after the stated length are ignored, so an encoded address can lead a longer
        // buffer.
        byte[] withPayload = {0, 0, 0, 12, 127, 0, 0, 1, 0, 0, 0, 1, 'p'};
        assertEquals(12, InetAddressUtils.getLengthOfSerializedInetSocketAddress(withPayload));
        assertTrue(InetAddressUtils.isValidEncodedInetSocketAddress(withPayload));
        InetSocketAddress v6 = new InetSocketAddress(InetAddress.getByName("::1"), 1);
        byte[] encodedV6 = InetAddressUtils.encodeInetSocketAddress(v6);
        // An IPv6 address takes 4 + 16 + 4 = 24 bytes.
        assertEquals(24, encodedV6.length);
        assertEquals(v6, InetAddressUtils.decodeInetSocketAddress(encodedV6));

        assertFalse(InetAddressUtils.isValidEncodedInetSocketAddress(null));
        assertFalse(InetAddressUtils.isValidEncodedInetSocketAddress(new byte[11]));
        // 13 leaves 13 - 4 - 4 = 5 address bytes, which fits neither IPv4 nor IPv6. 16 runs past
        // the 14-byte array.
        for (int length : new int[]{11, 25, 16, 13}) { // too short, too long, past the data, 5 address bytes
            byte[] bad = new byte[]{0, 0, 0, (byte) length, 127, 0, 0, 1, 0, 0, 0, 1, 0, 0};
            assertFalse(InetAddressUtils.isValidEncodedInetSocketAddress(bad));
        }
        // The port bytes 0, 1, 0, 0 make 65536, one past the largest port, so decoding gives null
        // and the check fails.
        byte[] badPort = {0, 0, 0, 12, 127, 0, 0, 1, 0, 1, 0, 0};
        assertNull(InetAddressUtils.decodeInetSocketAddress(badPort));
        assertFalse(InetAddressUtils.isValidEncodedInetSocketAddress(badPort));

        assertEquals(0x7F000001L, InetAddressUtils.getLongFromAddress(address.getAddress()));
        // port appended low byte first
        assertEquals(0x7F00000190_1FL, InetAddressUtils.getLongFromAddress(new InetSocketAddress(address.getAddress(), 0x1F90)));
        assertEquals(0L, InetAddressUtils.getLongFromAddress((InetSocketAddress) null));

        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF; // 255.255.255.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("/127.0.0.1", InetAddressUtils.getLocalIPAddress(wifi).toString());
        assertEquals("/127.0.0.255", InetAddressUtils.getBroadcastAddress(wifi).toString());

        assertArrayEquals(new byte[]{2, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e}, MacAddressUtils.convertWifiMacAddressToBytes("02:1a:2B:3c:4d:5e"));
        // A MAC with only two parts keeps them as the first bytes and pads the rest with zeros.
        assertArrayEquals(new byte[]{10, 11, 0, 0, 0, 0}, MacAddressUtils.convertWifiMacAddressToBytes("0a:0b"));
        // The six bytes are packed big-endian into the low 48 bits of the long.
        assertEquals(0x021A2B3C4D5EL, MacAddressUtils.convertWifiMacAddressToLong("02:1a:2B:3c:4d:5e"));
    }

    @Test
    public void circularListKeepsTheNewest() {
        // With capacity 3, the fourth add pushes out "a". remove then takes the oldest, "b", from
        // the head.
        CircularArrayList<String> list = new CircularArrayList<>(3);
        for (String s : new String[]{"a", "b", "c", "d"}) list.add(s);
        assertEquals(3, list.size());
        assertEquals("b", list.get(0));
        assertEquals("d", list.get(2));
        assertEquals("b", list.remove());
        assertEquals(2, list.size());
        assertEquals("c", list.get(0));
    }
}
