/*
 * Turns socket addresses into longs and into a length-prefixed byte record, and back again. It
 * also derives IPv4 local and broadcast addresses from Wi-Fi DHCP data. The record is a 4-byte
 * big-endian total length, then the raw address bytes, then a 4-byte port. Decoding reads that
 * length to size the address, and the validity check bounds it before decoding. DHCP integers are
 * unpacked least significant byte first by getAddressFromInt.
 */
package com.altatec.utils;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InetAddressUtils {
    public static long getLongFromAddress(InetSocketAddress addr) {
        if (addr == null) return 0L;

        final byte[] hostBytes = addr.getAddress().getAddress();
        final int port = addr.getPort();

        // Each byte is shifted into the low end, so for a 16-byte address only the last 8 bytes
        // remain in the long.
        long value = MacAddressUtils.convertByteArrayToLong(hostBytes);

        // The port is only packed in when the address is short enough to leave room for it
        if (hostBytes.length <= 6) {
            value = (value << 8) + (port & 0xFF);
            value = (value << 8) + ((port & 0xFF00) >> 8);
        }

        return value;
    }

    /**
     * Same packing as above, with no port, so the result depends on the host bytes alone.
     */
    public static long getLongFromAddress(InetAddress addr) {
        if (addr == null) return 0L;

        final byte[] hostBytes = addr.getAddress();
        return MacAddressUtils.convertByteArrayToLong(hostBytes);
    }

    public static byte[] encodeInetSocketAddress(InetSocketAddress addr) {
        if (addr == null) return null;

        byte[] hostBytes = addr.getAddress().getAddress();
        int port = addr.getPort();

        // The length counts the whole record, including its own 4-byte field: 12 for IPv4, 20 for
        // IPv6.
        int inetAddressSerializedLength = 4 + hostBytes.length + 4;
        byte[] buf = new byte[inetAddressSerializedLength];

        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(inetAddressSerializedLength);
        bb.put(hostBytes);
        bb.putInt(port);

        return buf;
    }

    public static int getLengthOfSerializedInetSocketAddress(final byte[] buf) {
        if (buf == null) return 0;

        // Only the first 4 bytes are read. An array shorter than that makes ByteBuffer throw
        // BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN);       
        return bb.getInt();
    }

    public static InetSocketAddress decodeInetSocketAddress(byte[] buf) {
        InetSocketAddress addr = null;
        if (buf == null) return addr;

        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN);
        int inetAddressSerializedLength = bb.getInt();

        // Removes the length and port fields, leaving the address size; 12 yields 4 bytes.
        int hostBytesLength = inetAddressSerializedLength - 4 - 4;
        byte[] hostBytes = new byte[hostBytesLength];
        bb.get(hostBytes);
        InetAddress inetAddress;

        try {
            // getByAddress accepts only 4- or 16-byte arrays; any other size ends here with null.
            inetAddress = InetAddress.getByAddress(hostBytes);
        } catch(UnknownHostException e) {
            return addr;
        }

        int port = bb.getInt();
        // Port numbers are unsigned shorts, max value 65535.
        if (port < 0 || port > 65535) {
            return addr;
        }

        addr = new InetSocketAddress(inetAddress, port);
        return addr;
    }

    public static boolean isValidEncodedInetSocketAddress(byte[] inetSocketAddress) {
        if (inetSocketAddress == null) return false;

        // data must be of size 12-24 (4B int, 4-16B InetAddress, 4B int)
        // and length must be >= 12, <= 24, and <= size of data
        if (inetSocketAddress.length < 12) return false;

        int lengthOfEncoded = getLengthOfSerializedInetSocketAddress(inetSocketAddress);
        if (lengthOfEncoded < 12) return false;
        if (lengthOfEncoded > 24) return false;
        // Keeping the length within the array keeps decode's reads in bounds. A length of 13 still
        // fails, because the 5-byte address is rejected and decode returns null.
        if (lengthOfEncoded > inetSocketAddress.length) return false;

        InetSocketAddress decoded = decodeInetSocketAddress(inetSocketAddress);
        if (decoded == null) return false;

        return true;
    }

    // This is propitious only for IPv4
    public static byte[] getAddressFromInt(int addr) {
        // Byte k takes bits 8k to 8k+7. Example: 0x0100A8C0 gives {0xC0, 0xA8, 0x00, 0x01}, which
        // is 192.168.0.1.
        byte [] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((addr >> k * 8) & 0xFF);
        return quads;
    }

    public static final byte [] INADDR_ANY = {0,0,0,0};
    
    static public InetSocketAddress getAnySocketAddress(int port) throws UnknownHostException {
        return new InetSocketAddress(InetAddress.getByAddress(INADDR_ANY), port);
    }

    public static InetSocketAddress getBroadcastSocketAddress(WifiManager wifiManager, int port) throws IOException {
        return new InetSocketAddress(getBroadcastAddress(wifiManager), port);
    }

    static public InetAddress getBroadcastAddress(WifiManager wifiManager) throws IOException {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // Keeps the network bits of the address and sets every host bit. Example: ip 0x0100A8C0
        // with mask 0x00FFFFFF gives 0x0000A8C0 | 0xFF000000 = 0xFF00A8C0, which is 192.168.0.255.
        // This works because both integers use the same byte order.
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        return getInetAddressFromInt(broadcast);
    }

    public static InetAddress getInetAddressFromInt(int addr) throws IOException {
        return InetAddress.getByAddress(getAddressFromInt(addr));
    }

    static public InetAddress getLocalIPAddress(WifiManager wifiManager) throws IOException {
        return InetAddress.getByAddress(getLocalIPAddressAsBytes(wifiManager));
    }
    
    // This only works for IPv4
    static public byte[] getLocalIPAddressAsBytes(WifiManager wifiManager) {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return getAddressFromInt(dhcp.ipAddress);
    }
}
