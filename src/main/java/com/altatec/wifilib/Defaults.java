/*
 * Collects the port, timing and size constants for the Wi-Fi messaging layer, with every time in
 * milliseconds. The timeouts are multiples of the send intervals: at a 300 ms ping interval the
 * 10000 ms ping disconnect allows about 33 intervals without a reply, and the 3000 ms advertising
 * disconnect spans 10 advertising intervals. MAX_DATAGRAM_SIZE is a receive bound well above the
 * 1400-byte message limit.
 */
package com.altatec.wifilib;

public class Defaults {

	public static final int ANKI_DRIVE_HOST_PORT = 47817;

	// timeout value for blocking datagram socket communication
	public static final int DATAGRAM_RECEIVE_TIMEOUT_MILLIS = 100;

	// the interval between broadcasts of a connection advertisement
	// out to the network.
	public static final int ADVERTISING_SERVICE_INTERVAL_MILLIS = 300;

	// the interval between ping requests sent over a connection
	public static final int PING_SERVICE_INTERVAL_MILLIS = 300;

	// the time between executions of onPingResultReady with the collected ping data.
	public static final int PING_OUTPUT_INTERVAL_MILLIS = 2000;

	// timeout value for connecting to a remote device.
	public static final int CONNECTING_TIMEOUT_MILLIS = 3000;

	// how long to wait before assuming someone stopped advertising
	public static final int ADVERTISING_DISCONNECT_INTERVAL_MILLIS = 3000;

	// how long to wait before assuming they stopped responding to ping
	// requests.
	public static final int PING_DISCONNECT_INTERVAL_MILLIS = 10000;

	// the maximum size of a UDP packet in bytes
	public static final int MAX_DATAGRAM_SIZE = 10240;
}
