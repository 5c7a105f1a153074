/*
 * Runs a peer link over Wi-Fi using UDP datagrams and TCP streams. An advertising device
 * broadcasts a UDP message holding the address of its own TCP server socket plus a caller payload.
 * A scanning device (the host) records each sender as a connection and, when asked, opens TCP to
 * it; the advertiser then accepts and becomes the client. Three background threads share the
 * volatile state field and the mConnections map: an update loop that broadcasts, expires and
 * pings; a selector loop that does all socket I/O; and, optionally, a loop that ticks each
 * connection's Sender and Receiver. Every received message goes through processMessage, which
 * dispatches by type and reports to the callback.
 */
package com.altatec.wifilib;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.altatec.utils.InetAddressUtils;
import com.altatec.utils.StringUtils;
import com.altatec.utils.ThreadUtils;
import com.altatec.utils.logging.ILogger;
import com.altatec.wifilib.message.MessageDefaults;
import com.altatec.wifilib.message.MessageType;
import com.altatec.wifilib.message.PingDataMessage;
import com.altatec.wifilib.message.PingMessage;
import com.altatec.wifilib.message.SplitMessage;
import com.altatec.wifilib.message.SplitMessageReceiver;
import com.altatec.wifilib.message.WifiMessage;
import com.altatec.wifilib.reliability.IReceiver;
import com.altatec.wifilib.reliability.ISender;
import com.altatec.wifilib.reliability.Receiver;
import com.altatec.wifilib.reliability.ReliabilityDefaults;
import com.altatec.wifilib.reliability.Sender;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiMessagePort {
    /**
     * Tag for log lines and also the name given to the multicast lock.
     */
    private static final String TAG = WifiMessagePort.class.getSimpleName();

    /**
     * Port lifecycle. Broadcasts are only taken in, and connect() only works, in
     * HOST_ACCEPTING_CLIENTS. HOST keeps existing links but ignores new advertisements.
     * CLIENT_CONNECTED is entered only from accept() on the advertising side. QUIT ends every
     * background loop.
     */
    public enum WifiMessagePortState {
        HOST_ACCEPTING_CLIENTS,
        HOST,
        CLIENT_ADVERTISING,
        CLIENT_CONNECTED,
        QUIT
    }
    /**
     * Volatile because three background threads read it on every pass, and it is written both by
     * callers and by the selector thread in accept().
     */
    private volatile WifiMessagePortState state;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final WifiMessagePortCallback mCallback;

    /**
     * Gates the verbose and debug logging only. Error and warning lines are logged regardless.
     */
    private boolean DBG = false; // If true, logs verbose DBG entries

    /**
     * Created in start() and stopped in quit(); null whenever the port is not running.
     */
    private Thread mBackgroundUpdateThread;
    private Thread mBackgroundDatagramThread;
    private Thread mSenderReceiverThread;

    /**
     * Owns the selector. Only its thread touches selection keys; other threads queue
     * ChangeRequests and wake it. Null before start() and after quit().
     */
    private BackgroundDatagramTask mBackgroundDatagramTask;

    /**
     * Only set in advertising mode: the subnet broadcast address at the common host port, where
     * the host's UDP socket listens.
     */
    private InetSocketAddress mBroadcastAddress;
    private DatagramChannel mDatagramChannel;
    private ServerSocketChannel mServerSocketChannel;
    private WiFiStateReceiver mWifiStateReceiver;
    private ILogger logger;

    /**
     * Prevents double registration, because Context.unregisterReceiver throws for a receiver that
     * is not registered.
     */
    private boolean mReceiverRegistered;
    /**
     * True only once start() found Wi-Fi connected and opened channels. If Wi-Fi is down, start()
     * returns with this still false and no threads running.
     */
    private boolean mStarted;

    /**
     * Built once in start() and re-sent every advertising interval. It is cleared by
     * startScanning.
     */
    private WifiMessage advertisingMessage;
    /**
     * When true, the advertisement carries port 1 instead of the real server port, so a host that
     * tries to connect is sent to the wrong port.
     */
    private boolean mBogusAdvertising = false;
    
    /**
     * Only the initializer assigns it in this class. While false, connected links never time out
     * and the host sends no pings or ping statistics.
     */
    private boolean mConnectionHeartbeatEnabled = false;
    /**
     * Appended after the encoded server address inside the advertisement; a host returns it
     * through onReceiveNewAdvertisement.
     */
    private byte[] advertisingPayload;
    
    // mConnections is accessed from several threads(e.g. SenderReceiverThread, BackgroundUpdateThread)
    // Synchronize on the Connection object itself to avoid state or timing issues
    private ConcurrentHashMap<Long, Connection> mConnections; 
    /**
     * Client side only: the id of the host link, set in accept(). Zero means there is none, and
     * runClientUpdate then does nothing.
     */
    long mHostConnectionId;

    /**
     * Opens nothing. Channels, threads and the receiver registration all wait for start().
     */
    public WifiMessagePort(Context context, WifiManager wifiManager, WifiMessagePortCallback callback, ILogger logger) {
        mContext = context;
        mWifiManager = wifiManager;
        mCallback = callback;
        this.logger = logger;
        mReceiverRegistered = false;
        mStarted = false;

        // Created once and reused. It is registered with the Context on start/onResume and removed
        // on quit/onPause.
        mWifiStateReceiver = new WiFiStateReceiver(callback);

        mConnections = new ConcurrentHashMap<Long, Connection>(20);
        mHostConnectionId = 0;
    }
    
    /**
     * Can be toggled while running; every loop reads DBG on each use.
     */
    public void enableVerboseLogging(boolean verboseLoggingEnabled) {
        DBG = verboseLoggingEnabled;
    }

    /**
     * The payload must be stored before start(), because start() builds advertisingMessage from
     * it. If the port is already advertising, start() returns early and the new payload is not
     * broadcast until a restart.
     */
    public void startAdvertising(byte[] payload) throws IOException {
        mBogusAdvertising = false;
        advertisingPayload = payload;
        start(WifiMessagePortState.CLIENT_ADVERTISING);
    }

    /**
     * Same as startAdvertising, but the advertisement points at port 1 instead of the listening
     * server port.
     */
    public void startBogusAdvertising(byte[] payload) throws IOException {
        mBogusAdvertising = true;
        advertisingPayload = payload;
        start(WifiMessagePortState.CLIENT_ADVERTISING);
    }

    /**
     * Does nothing once a host has connected, since accept() moves the state to CLIENT_CONNECTED.
     */
    public void stopAdvertising() {
        // only quit if currently advertising
        if (state == WifiMessagePortState.CLIENT_ADVERTISING) {
            quit();
        }
    }

    /**
     * There are three cases. If not started, open host mode. If already a host, only re-enable
     * handling of broadcasts, keeping sockets and connections. From any client state, log and
     * restart, where start() quits first because the state differs.
     */
    public void startScanning() throws IOException {
        advertisingMessage = null;
        if (!mStarted) {
            start(WifiMessagePortState.HOST_ACCEPTING_CLIENTS);
        }
        else if (WifiMessagePortState.HOST_ACCEPTING_CLIENTS == state || 
                WifiMessagePortState.HOST == state) {
            state = WifiMessagePortState.HOST_ACCEPTING_CLIENTS;
        }
        else {
            logger.error(TAG, "startScanning called from an unexpected state: " + state); 
            start(WifiMessagePortState.HOST_ACCEPTING_CLIENTS);
        }
    }

    /**
     * A port that has moved to HOST keeps running; use quit() to stop it.
     */
    public void stopScanning() {
        // We only need to stop scanning if scanning is currently occurring
        if (state == WifiMessagePortState.HOST_ACCEPTING_CLIENTS) {
            quit();
        }
    }

    /**
     * Keeps sockets and links open. Later broadcasts are dropped by processMessage, and connect()
     * stops working, because both require HOST_ACCEPTING_CLIENTS.
     */
    public void stopAcceptingClients() {
        if (state == WifiMessagePortState.HOST_ACCEPTING_CLIENTS) {
            state = WifiMessagePortState.HOST;
        }
    }
    
    /**
     * Host side. It only acts on an entry that a broadcast put in ADVERTISING. It moves the entry
     * to CONNECTING with a fresh timestamp, so runHostScanningUpdate drops it after
     * CONNECTING_TIMEOUT_MILLIS if finishConnection never runs. The TCP connect itself happens
     * later on the selector thread.
     */
    public void connect(long connectionId) {
        if(state == WifiMessagePortState.HOST_ACCEPTING_CLIENTS) {
            Connection connection = mConnections.get(connectionId);
            if(connection != null && connection.state == ConnectionState.ADVERTISING) {
                long currentTime = System.currentTimeMillis();
                // This timestamp is the start of the connecting timeout.
                updateConnection(connection, ConnectionState.CONNECTING, currentTime);
                
                if(DBG) logger.verbose(TAG, String.format("connecting to (%d)", connectionId));
                try {
                    // Only opens the channel and queues a REGISTER request; it throws if opening
                    // or configuring the channel fails.
                    mBackgroundDatagramTask.initiateConnection(connection);
                } catch (IOException e) {
                    // The id overload changes state and time only; it does not reset the Sender
                    // and Receiver. The entry is then reported and removed, so a later broadcast
                    // from that device starts over as a new advertisement.
                    updateConnection(connectionId, ConnectionState.DISCONNECTED, System.currentTimeMillis());
                    if(DBG) logger.debug(TAG, String.format("Exception while trying to connect to %d. e = %s", connectionId, e.getMessage()));
                    if(mCallback != null) mCallback.onDisconnected(connectionId);        
                    mConnections.remove(connectionId);
                    return;
                }
                
                if(DBG) logger.verbose(TAG, String.format("connecting to (%d) - initiated", connectionId));
            }
            else {
                if(DBG) {
                    if(connection == null) {
                        logger.debug(TAG, String.format("Cannot connect to %d. connection is null", connectionId));
                    }
                    else {
                        logger.debug(TAG, String.format("Cannot connect to %d. state = %s", connectionId, connection.state));
                    }
                }
            }
        }
    }

    /**
     * Moves connecting or connected entries to DISCONNECTED, which also resets their Sender and
     * Receiver. It closes every TCP channel, then empties the map. Unlike disconnect(long), no
     * onDisconnected callbacks are fired.
     */
    public void disconnectAll() {
        for(Connection connection: mConnections.values()) {
            if(ConnectionState.CONNECTING == connection.state || ConnectionState.CONNECTED == connection.state) {
                long currentTime = System.currentTimeMillis();
                updateConnection(connection, ConnectionState.DISCONNECTED, currentTime);
            }

            try {
                // A no-op for entries with no TCP channel, such as ADVERTISING ones. Close errors
                // are ignored so the remaining entries are still handled.
                mBackgroundDatagramTask.disconnect(connection);
            } catch (IOException e) {
            }
        }

        mConnections.clear();
    }

    /**
     * Removes the entry first, so other threads no longer find it. Only a CONNECTING or CONNECTED
     * link gets a state change, socket close and callback. Removing an ADVERTISING entry is
     * silent; the next broadcast from it recreates the entry and reports a new advertisement.
     */
    public void disconnect(long connectionId) {
        Connection connection = mConnections.remove(connectionId);
        if(connection != null && (connection.state == ConnectionState.CONNECTED || connection.state == ConnectionState.CONNECTING)) {
            long currentTime = System.currentTimeMillis();
            updateConnection(connection, ConnectionState.DISCONNECTED, currentTime);

            try {
                mBackgroundDatagramTask.disconnect(connection);
            } catch (IOException e) {
            }
            if(mCallback != null) {
                if(DBG) logger.verbose(TAG, String.format("disconnect(%d) calling mCallback.onDisconnected(%d)", connectionId, connectionId));
                mCallback.onDisconnected(connectionId);
            }
        }
        else {
            if(DBG) {
                if(connection == null) {
                    logger.debug(TAG, String.format("disconnect(%d). connection == null", connectionId));
                }
                else {
                    logger.debug(TAG, String.format("disconnect(%d). connection.state = %s", connectionId, connection.state));
                }
            }
        }
    }

    /**
     * Counts links in progress as well as established ones.
     */
    public boolean hasConnections() {
        for (Connection connection : mConnections.values()) {
            if (connection.state == ConnectionState.CONNECTING || connection.state == ConnectionState.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports DatagramChannel.isConnected for the UDP channel, not whether any entry in
     * mConnections is linked; hasConnections covers that.
     */
    public boolean isConnected() {
        return (mDatagramChannel != null) && mDatagramChannel.isConnected();
    }

    /**
     * Unreliable by default: a UDP datagram, split first if too large.
     */
    public boolean send(long connectionId, byte[] payload) {
        return send(false, connectionId, payload);
    }

    /**
     * For APPLICATION_DATA this takes the TCP queue, unless the type is flagged for the
     * reliability layer, in which case send(boolean, long, WifiMessage) ignores the flag.
     */
    public boolean sendReliable(long connectionId, byte[] payload) {
        return send(true, connectionId, payload);
    }
    
    /**
     * Wraps the raw payload as APPLICATION_DATA. The public overloads can only send that type.
     */
    public boolean send(boolean reliable, long connectionId, byte[] payload) {
        WifiMessage message = new WifiMessage(MessageType.APPLICATION_DATA, payload);
        return send(reliable, connectionId, message);
    }
    
    /**
     * Routes a message one of three ways. Types flagged for the reliability layer go to the
     * connection's Sender, whose output returns here through SendWrapper. Oversized unreliable
     * messages are split, and each piece is sent again through this method. Everything else is
     * encoded and either queued on TCP or sent as one UDP datagram. It returns false only for an
     * unknown connection or an I/O error.
     */
    private boolean send(boolean reliable, long connectionId, WifiMessage message) {

        Connection connection = mConnections.get(connectionId);
        
        // The entry exists only after addConnection, so this rejects ids the port has never seen.
        if (connection == null || connection.udpSocketAddress == null) {
            if (DBG) logger.verbose(TAG, "Send: could not find client with connectionId: " + connectionId);
            return false;
        }
        
        boolean didSuccess = false;

        // Every outgoing message carries the last sequence id the local Receiver acknowledged, so
        // the peer's Sender learns of acks without separate traffic.
        message.lastAckedSequenceId = connection.receiver.getLastAckedSequenceId();
        if (message.type.sendUsesAnkiReliable()) {
            // Only queued here; transmission happens when BackgroundSenderReceiverTask ticks the
            // Sender. That is why success is reported at once.
            connection.sender.sendMessage(message);
            didSuccess = true;
        }
        else if(reliable == false && message.getPacketLength() > MessageDefaults.MAX_MESSAGE_SIZE) {
            logger.verbose(TAG, String.format("large message observed %d", message.getPacketLength()));
            List<WifiMessage> splitMessages = SplitMessage.splitMessage(message);
            for(WifiMessage m: splitMessages) {
                // The results of the individual pieces are ignored. The method reports success
                // once every piece has been handed on.
                send(reliable, connectionId, m);
            }
            didSuccess = true;
        }
        else {
            if(DBG) logger.verbose(TAG, String.format("state = %s. connection.state = %s. send(reliable = %b, connectionId = %d, message {type = %s, payload.length = %d})", state.toString(), connection.state.toString(), reliable, connectionId, message.type.toString(), message.payload.length));
            ByteBuffer buf = message.getPacket();
            try {
                if(reliable) {
                    // Success here means the buffer was queued for the selector thread, not that
                    // it was written.
                    mBackgroundDatagramTask.sendReliable(connection, buf);
                }
                else {
                    // The channel is non-blocking. A full send buffer can make this send zero
                    // bytes without throwing, which still counts as success.
                    mDatagramChannel.send(buf, connection.udpSocketAddress);
                }
                didSuccess = true;
            } catch (ClosedChannelException e) {
                // Both catch branches route through onException, which decides whether the
                // callback hears about the error.
                onException(e);
                didSuccess = false;
            } catch (IOException e) {
                onException(e);
                didSuccess = false;
            }
        }
        
        return didSuccess;
    }

    /**
     * Tears the port down. State goes to QUIT before the threads are stopped so every loop's exit
     * check sees it. The selector task is told to quit and woken. TCP channels are closed and the
     * map cleared without firing callbacks. Finally the UDP and server channels are closed, and
     * mStarted is cleared so the next start() reopens everything.
     */
    public void quit() {
        unregisterReceiver();

        // Stops a later runClientUpdate from looking up a host link that is gone.
        mHostConnectionId = 0;

        state = WifiMessagePortState.QUIT;

        if (mBackgroundUpdateThread != null) {
            ThreadUtils.quit(mBackgroundUpdateThread);
            mBackgroundUpdateThread = null;
        }

        if (mSenderReceiverThread != null) {
            ThreadUtils.quit(mSenderReceiverThread);
            mSenderReceiverThread = null;
        }

        if (mBackgroundDatagramTask != null) {
            // Sets the task's quit flag and wakes select(), so the selector thread can close the
            // selector and release the multicast lock.
            mBackgroundDatagramTask.quit();
            mBackgroundDatagramTask = null;
        }

        if (mBackgroundDatagramThread != null) {
            ThreadUtils.quit(mBackgroundDatagramThread);
            mBackgroundDatagramThread = null;
        }

        for (Connection connection : mConnections.values()) {
            if (connection.tcpSocketChannel != null) {
                try {
                    // A plain close, without the shutdown steps of gracefulSocketChannelClose.
                    // Errors are ignored so teardown continues.
                    connection.tcpSocketChannel.close();
                } catch (IOException e) {
                }
                connection.tcpSocketChannel = null;
            }
        }
        mConnections.clear();

        if (mDatagramChannel != null) {
            try {
                if(mDatagramChannel.isConnected()) {
                    // Only disconnects if connected, then closes; errors are ignored.
                    mDatagramChannel.disconnect();
                }
                mDatagramChannel.close();
            } catch (IOException e) {
            }
            mDatagramChannel = null;
        }

        if(mServerSocketChannel != null) {
            try {
                mServerSocketChannel.close();
            } catch (IOException e) {
            }
            mServerSocketChannel = null;
        }

        mStarted = false;
    }

    /**
     * Only the Wi-Fi state receiver follows the lifecycle; sockets and threads keep running while
     * paused.
     */
    public void onPause() {
        unregisterReceiver();
    }

    public void onResume() {
        registerReceiver();
    }

    /**
     * Opens channels for the given role and starts the threads. If already started in that state,
     * it does nothing; in another state it quits first. The receiver is registered even when Wi-Fi
     * is down. In that case it returns without an error and leaves mStarted false.
     */
    private void start(WifiMessagePortState state) throws IOException {
        if (mStarted) {
            if (this.state == state) {
                // no need to do anything, we are already in the requested state
                return;
            }

            // reset before changing states
            quit();
        }
        registerReceiver();

        if (!isWifiConnected()) {
            logger.debug(TAG, "Wifi Service not active");
        }
        else {
            mStarted = true;
            this.state = state;
            // Only HOST_ACCEPTING_CLIENTS opens host mode. Every other requested state is treated
            // as advertising.
            boolean hostMode = state == WifiMessagePortState.HOST_ACCEPTING_CLIENTS;

            // Create a new non-blocking datagram channel for listening for UDP traffic
            mDatagramChannel = DatagramChannel.open();
            // Non-blocking is required before the channel can be registered with a Selector.
            mDatagramChannel.configureBlocking(false);

            // Bind the socket
            int port = hostMode ? Defaults.ANKI_DRIVE_HOST_PORT : 0;
            InetSocketAddress inetSocketAddress = InetAddressUtils.getAnySocketAddress(port);

            try {
                // On bind failure, quit() closes the half-open channel and unregisters the
                // receiver before the exception reaches the caller.
                mDatagramChannel.socket().bind(inetSocketAddress);
            } catch (IOException e) {
                quit();
                throw e;
            }
            if (DBG) {
                logger.verbose(TAG, "Local WiFi IP address is " + InetAddressUtils.getLocalIPAddress(mWifiManager));
                logger.verbose(TAG, "mDatagramChannel bound to " + mDatagramChannel.socket().getLocalSocketAddress());
            }

            // The advertiser also runs a TCP server. Its address is sent inside the advertisement
            // so the host knows where to connect.
            if(!hostMode) {
                // Advertising mode
                mBroadcastAddress = InetAddressUtils.getBroadcastSocketAddress(mWifiManager, Defaults.ANKI_DRIVE_HOST_PORT);
                if (DBG) logger.verbose(TAG, "mBroadcastAddress = " + mBroadcastAddress);

                // Allow broadcasting
                mDatagramChannel.socket().setBroadcast(true);

                // Create a new non-blocking server socket channel for accepting TCP connections
                mServerSocketChannel = ServerSocketChannel.open();
                mServerSocketChannel.configureBlocking(false);

                // Bind the socket on the local WiFi address with any free port.
                InetSocketAddress anyPortSocketAddress = new InetSocketAddress(InetAddressUtils.getLocalIPAddress(mWifiManager), 0);
                // Backlog 1: only one host is expected to connect. It binds to the Wi-Fi
                // interface's address rather than all interfaces, so the advertised address is
                // reachable over Wi-Fi.
                mServerSocketChannel.socket().bind(anyPortSocketAddress, 1);

                // Reads back the port the system chose for port 0; that is the value that must be
                // advertised.
                InetSocketAddress serverSocketAddress = (InetSocketAddress)mServerSocketChannel.socket().getLocalSocketAddress();
                if (DBG) logger.verbose(TAG, "mServerSocketChannel bound to " + serverSocketAddress);

                byte[] serverSocketEncoded;
                // used for testing bogus advertisements
                if(mBogusAdvertising) {
                    InetSocketAddress bogusSocketAddress = new InetSocketAddress(InetAddressUtils.getLocalIPAddress(mWifiManager), 1);
                    serverSocketEncoded = InetAddressUtils.encodeInetSocketAddress(bogusSocketAddress);
                }
                else {
                    serverSocketEncoded = InetAddressUtils.encodeInetSocketAddress(serverSocketAddress);
                }
                // pre-build advertisement message to be broadcast at common host port
                advertisingMessage = new WifiMessage(MessageType.BROADCAST, WifiMessage.arrayConcat(serverSocketEncoded, advertisingPayload));
            }
            else {
                // The host never accepts TCP. BackgroundDatagramTask registers OP_ACCEPT only when
                // this is non-null.
                mServerSocketChannel = null;
            }

            // The update loop starts by switching on state, which was set above, so it enters the
            // right branch at once.
            mBackgroundUpdateThread = new Thread(new BackgroundUpdateTask(), "WifiMessagePortUpdate");
            mBackgroundUpdateThread.start();

            // The task's constructor registers the channels opened above with a new selector, and
            // clears mConnections, before its thread starts.
            mBackgroundDatagramTask = new BackgroundDatagramTask();
            mBackgroundDatagramThread = new Thread(mBackgroundDatagramTask, "WifiMessagePortDatagram");
            mBackgroundDatagramThread.start();
            
            // The Sender/Receiver ticker runs only when application data is flagged for the
            // reliability layer. Without it, queued Sender messages would never go out.
            if (MessageType.APPLICATION_DATA.sendUsesAnkiReliable()) {
                mSenderReceiverThread = new Thread(new BackgroundSenderReceiverTask(), "WifiMessagePortSenderReceiver");
                mSenderReceiverThread.start();
            }
        }
    }

    /**
     * Uses the per-type NetworkInfo for TYPE_WIFI and reports whether that network is currently
     * connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo.isConnected();
    }

    /**
     * Filters errors before they reach the callback. Nothing is reported while quitting or with no
     * callback. SocketExceptions are ignored while Wi-Fi is down, and so are send failures whose
     * message starts with the EAGAIN text. Every other exception is passed on.
     */
    private void onException(Exception e) {
        if (state == WifiMessagePortState.QUIT) {
            return;
        }

        if (mCallback == null) {
            return;
        }

        if (e instanceof SocketException) {
            if (!isWifiConnected()) {
                // We expect a SocketException if Wifi disconnects mid-transaction, so simply return
                return;
            }

            if (e.getMessage().startsWith("sendto failed: EAGAIN")) {
                // This is okay, it has a similar result to a dropped packet, which is handled by the Reliability layer
                logger.debug(TAG, e.toString());
                return;
            }
        }

        mCallback.onException(e);
    }

    /**
     * Listens for WIFI_STATE_CHANGED_ACTION through WiFiStateReceiver, which was built with the
     * same callback.
     */
    private void registerReceiver() {
        if (mReceiverRegistered == false) {
            // Register a broadcast receiver to listen for wifi state changes
            IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mWifiStateReceiver, filter);
            mReceiverRegistered = true;
        }
    }
    
    private void unregisterReceiver() {
        if (mReceiverRegistered == true) {
            mContext.unregisterReceiver(mWifiStateReceiver);
            mReceiverRegistered = false;
        }
    }
    
    /**
     * Id-based variant: it looks up the entry and sets state and time under its lock. Unlike the
     * Connection overload, it never resets the Sender or Receiver. It returns null if the id is
     * unknown.
     */
    private Connection updateConnection(long connectionId, ConnectionState state, long time) {
        Connection connection = mConnections.get(connectionId);
        if(connection != null) {
            synchronized(connection) {
                connection.state = state;
                connection.lastMessageTime = time;
            }
        }
        
        return connection;
    }
    
    /**
     * Connection-based variant. On DISCONNECTED it also resets the Sender and Receiver, so
     * reliability state from the ended link does not carry into a later one.
     */
    private void updateConnection(Connection connection, ConnectionState state, long time) {
        if(connection != null) {
            // Locking on the Connection keeps state and lastMessageTime consistent with each other
            // across the three background threads.
            synchronized(connection) {
                connection.state = state;
                connection.lastMessageTime = time;
                if(state == ConnectionState.DISCONNECTED) {
                    connection.sender.reset();
                    connection.receiver.reset();
                }
            }
        }
    }
    
    /**
     * Periodic loop that picks the work for the current state and sleeps for the interval that
     * work returns. It exits on QUIT. lastPingOutput holds the time ping statistics were last
     * sent, so they go out at most once per PING_OUTPUT_INTERVAL_MILLIS.
     */
    private class BackgroundUpdateTask implements Runnable {
        long lastPingOutput = 0;
        
        public void run() {
            boolean wantsToRun = true;
            while (wantsToRun) {
                long sleepTime = 0;
                // State is re-read on every pass, so a switch from CLIENT_ADVERTISING to
                // CLIENT_CONNECTED in accept() changes this loop's work on its next pass.
                switch (state) {
                    case CLIENT_ADVERTISING: {
                        sleepTime = runAdvertisingUpdate();
                        break;
                    }
                    case CLIENT_CONNECTED: {
                        sleepTime = runClientUpdate();
                        break;
                    }
                    case HOST_ACCEPTING_CLIENTS:
                    case HOST: {
                        sleepTime = runHostScanningUpdate();
                        break;
                     }
                    case QUIT:
                        wantsToRun = false;
                        break;
                    default:
                        break;
                }
                if(sleepTime > 0) {
                    ThreadUtils.sleep(sleepTime);
                }
            }
        }

        /**
         * Sends the prebuilt advertisement to the subnet broadcast address, then waits
         * ADVERTISING_SERVICE_INTERVAL_MILLIS. A zero byte count means the non-blocking send found
         * no room, and the packet is simply skipped this round.
         */
        private long runAdvertisingUpdate() {

            // Broadcast advertising packets
            try {
                int bytesSent = mDatagramChannel.send(advertisingMessage.getPacket(), mBroadcastAddress);
                if (DBG && bytesSent <= 0) {
                    logger.debug(TAG, String.format("mDatagramChannel.send(advertisement, %s) returned %d", mBroadcastAddress, bytesSent));
                }
            } catch (IOException e) {
                if (DBG) logger.debug(TAG, "Exception while trying to send advertisement. e = " + e);
                onException(e);
            }

            return Defaults.ADVERTISING_SERVICE_INTERVAL_MILLIS;
        }
        
        /**
         * Client-side liveness check. It only acts with heartbeat enabled and a host id set. For
         * example, with an interval of 3000 ms and a last message at t=10000, minLastMessageTime
         * at t=13001 is 10001, so the host is disconnected. processMessage refreshes
         * lastMessageTime on every valid message from the host.
         */
        private long runClientUpdate() {
            if(0 != mHostConnectionId) {
                // check host connection alive
                long currentTime = System.currentTimeMillis();
                long minLastMessageTime = currentTime - Defaults.PING_DISCONNECT_INTERVAL_MILLIS;

                Connection connection = mConnections.get(mHostConnectionId);
                if(connection == null) {
                    // host connection no longer exists (how did it get disconnected without calling the callback?)
                    mHostConnectionId = 0;
                }
                else {
                    if(mConnectionHeartbeatEnabled && connection.lastMessageTime < minLastMessageTime) {
                        // no message received recently from 'connection'. disconnect!
                        logger.warning(TAG, "disconnecting from host " + mHostConnectionId + "; last message received " + connection.lastMessageTime + "; currentTime " + currentTime);
                        disconnect(mHostConnectionId);
                        mHostConnectionId = 0;
                    }
                }
            }
            return Defaults.PING_SERVICE_INTERVAL_MILLIS;
        }
        
        /**
         * Host-side sweep. It computes one cutoff per connection state, then checks each entry.
         * Stale ADVERTISING entries become DISCONNECTED but stay in the map and fire
         * onAdvertisementLost. Stale CONNECTING ones are disconnected. CONNECTED ones, with
         * heartbeat enabled, are either dropped or pinged.
         */
        private long runHostScanningUpdate() {
            long currentTime = System.currentTimeMillis();
            long advertisingMinLastMessageTime = currentTime - Defaults.ADVERTISING_DISCONNECT_INTERVAL_MILLIS;
            long connectedMinLastMessageTime = currentTime - Defaults.PING_DISCONNECT_INTERVAL_MILLIS;
            long connectingMinLastMessageTime = currentTime - Defaults.CONNECTING_TIMEOUT_MILLIS;
            // True once at least PING_OUTPUT_INTERVAL_MILLIS has passed since the last output. The
            // first sweep always qualifies, since lastPingOutput starts at 0.
            boolean shouldOutputPingResults = (currentTime - Defaults.PING_OUTPUT_INTERVAL_MILLIS) > lastPingOutput;
            if(shouldOutputPingResults) {
                lastPingOutput = currentTime;
            }
            
            // Iterating a ConcurrentHashMap tolerates disconnect() removing entries during the
            // loop; such removals may or may not be seen.
            for (Map.Entry<Long, Connection> entry : mConnections.entrySet()) {
                long connectionId = entry.getKey();
                Connection connection = entry.getValue();
                
                switch(connection.state) {
                case ADVERTISING:
                    if(connection.lastMessageTime < advertisingMinLastMessageTime) {
                        // The entry is kept as DISCONNECTED, so processMessage treats the next
                        // broadcast from that address as a new advertisement.
                        updateConnection(connection, ConnectionState.DISCONNECTED, currentTime);
                        if(mCallback != null) {
                            mCallback.onAdvertisementLost(connectionId);
                        }
                    }
                    break;
                case CONNECTING:
                    if(connection.lastMessageTime < connectingMinLastMessageTime) {
                        if(DBG) logger.verbose(TAG, String.format("runHostScanningUpdate(state = CONNECTING) calling disconnect(%d)", connectionId));
                        disconnect(connectionId);
                    }
                    break;
                case CONNECTED:
                    if(mConnectionHeartbeatEnabled) {
                        if(connection.lastMessageTime < connectedMinLastMessageTime) {
                            if(DBG) logger.verbose(TAG, String.format("runHostScanningUpdate(state = CONNECTED) calling disconnect(%d)", connectionId));
                            disconnect(connectionId);
                        }
                        else {
                            // Post-increment, so the first ping carries count 0. addPing later
                            // uses this count to detect pongs that arrive out of order.
                            int pingCount = connection.pingCount++;
                            // The ping carries the host's clock. The client echoes the payload
                            // back, and the host halves the round trip on PING_RESPONSE.
                            WifiMessage message = PingMessage.getMessage(MessageType.PING_REQUEST, pingCount, currentTime);
                            send(true, connectionId, message);
                            
                            if(shouldOutputPingResults) {
                                int average = connection.getAveragePingTime();
                                int max = connection.getMaxPingTime();
                                
                                // Statistics are only sent to the client, and reported locally,
                                // when the average is positive.
                                if(average > 0) {
                                    message = PingDataMessage.getMessage(MessageType.PING_DATA, average, max);
                                    send(true, connectionId, message);
                                    
                                    if(mCallback != null) {
                                        mCallback.onPingResultReady(connectionId, average, max);
                                    }
                                }
                            }
                        }
                    }                
                    break;
                default:
                    break;
                }
            }

            return Defaults.PING_SERVICE_INTERVAL_MILLIS;
        }
    }

    /**
     * Ticks the reliability layer every UPDATE_TIME_MILLIS until the state becomes QUIT. The check
     * comes before update, so no tick runs after quit.
     */
    private class BackgroundSenderReceiverTask implements Runnable {
        public void run() {
            final long timeoutMs = ReliabilityDefaults.UPDATE_TIME_MILLIS;
            boolean wantsToRun = true;
            while (wantsToRun) {
                if (state == WifiMessagePortState.QUIT) {
                    wantsToRun = false;
                    break;
                }
                update();
               
                // wait for the next update
                ThreadUtils.sleep(timeoutMs);
            }
        }
        
        private void update() {
            // Collects Senders and Receivers of CONNECTED entries first, then updates them outside
            // the map iteration. Their updates send through SendWrapper, which reads the map
            // again.
            ArrayList<Sender> senders = new ArrayList<Sender>(mConnections.size());
            ArrayList<Receiver> receivers = new ArrayList<Receiver>(mConnections.size());
            
            for (Map.Entry<Long, Connection> entry : mConnections.entrySet()) {
                Connection connection = entry.getValue();
                if (connection != null && connection.state == ConnectionState.CONNECTED) {
                    senders.add(connection.sender);
                    receivers.add(connection.receiver);
                }
            }
            for (Sender sender : senders) {
                sender.update();
            }

            for (Receiver receiver: receivers) {
                receiver.update();
            }
        }
    }
    
    /**
     * All socket I/O runs here on one thread: UDP reads, TCP accept, connect, read and write.
     * Other threads never touch keys directly. They queue ChangeRequests under mChangeRequests and
     * call wakeup, and the loop applies those requests before each select.
     */
    private class BackgroundDatagramTask implements Runnable {
        /**
         * REGISTER registers a new TCP channel with the given interest and starts its connect.
         * CHANGEOPS replaces the interest set of a channel already registered.
         */
        private class ChangeRequest {
            public static final int REGISTER = 1;
            public static final int CHANGEOPS = 2;

            public Connection connection;
            public int type;
            public int ops;

            public ChangeRequest(Connection connection, int type, int ops) {
                this.connection = connection;
                this.type = type;
                this.ops = ops;
            }
        }

        // This task uses a selector to manage TCP and UDP sockets simultaneously. The Host is a TCP
        // server, so this task will accept new connections. The client is a TCP client, so this task
        // can establish a connection to the host. Both devices also listen to UDP traffic, and this
        // class handles it appropriately.
        private Object mSelectorSync = new Object();
        /**
         * Set to null after run closes it. mSelectorSync guards that close against a concurrent
         * wakeup from quit() or initiateConnection.
         */
        private Selector mSelector;
        /**
         * One buffer shared by UDP and TCP reads. This is safe only because it is used on the
         * selector thread alone. One read is at most MAX_DATAGRAM_SIZE bytes.
         */
        private ByteBuffer mReadBuffer = ByteBuffer.allocate(Defaults.MAX_DATAGRAM_SIZE);
        /**
         * Guarded by its own monitor. Any thread may add to it; the selector thread drains it at
         * the start of each pass.
         */
        private LinkedList<ChangeRequest> mChangeRequests = new LinkedList<ChangeRequest>(); // used if we need to register a new TCP connection
        /**
         * Set by quit() from another thread and checked after each select round.
         */
        private boolean mQuitFlag = false;

        /**
         * Runs on the thread calling start(), before this task's thread exists, so registering
         * here does not race the selecting thread. It throws if the selector cannot be opened or a
         * channel cannot be registered.
         */
        public BackgroundDatagramTask() throws IOException {
            // Create a new selector
            mSelector = Selector.open();

            // Register for UDP datagram traffic
            mDatagramChannel.register(mSelector, SelectionKey.OP_READ);

            // If we are in the advertising state, we need to also allow opening TCP connections
            if (mServerSocketChannel != null) {
                mServerSocketChannel.register(mSelector, SelectionKey.OP_ACCEPT);
            }

            // Clear out any connections from prior sessions
            mConnections.clear();
        }

        /**
         * Setting the flag alone is not enough while select() is blocked; the wakeup makes
         * select() return so the loop condition is checked.
         */
        public void quit() {
            mQuitFlag = true;
            synchronized (mSelectorSync) {
                // Allows us to quit quickly
                if (mSelector != null) {
                    mSelector.wakeup();
                }
            }
        }

        /**
         * Holds a MulticastLock for the whole run so broadcast datagrams keep arriving. Each pass
         * applies queued changes, selects, then handles every ready key. The loop ends on QUIT, a
         * missing or closed selector, or the quit flag.
         */
        public void run() {
            // android is very power concious, and it will disable Multicast receipt to save power
            // acquire MulticastLock to resume receiving Multicast packets
            WifiManager.MulticastLock multicastLock = mWifiManager.createMulticastLock(TAG);
            multicastLock.acquire();

            boolean wantsToRun;
            do {
                // Copies and clears under the lock, then applies the copy without holding it, so
                // other threads can keep queueing while the registrations run.
                LinkedList<ChangeRequest> tempChangeRequests;
                synchronized (mChangeRequests) {
                    tempChangeRequests = new LinkedList<ChangeRequest>(mChangeRequests);
                    mChangeRequests.clear();
                }
                for(ChangeRequest changeRequest : tempChangeRequests) {
                    // disconnect() sets tcpSocketChannel to null, so requests queued for a link
                    // that was already closed are skipped.
                    if(changeRequest.connection.tcpSocketChannel != null) {
                        switch(changeRequest.type) {
                        case ChangeRequest.REGISTER:
                        {
                            try {
                                if(DBG) {
                                    logger.verbose(TAG, "REGISTER starting for connection to " + changeRequest.connection.tcpSocketAddress);
                                }
                                // The connection is attached to the key so finishConnection,
                                // readSocketChannel and write can find it from the key alone.
                                changeRequest.connection.tcpSocketChannel.register(mSelector, changeRequest.ops);
                                SelectionKey sk = changeRequest.connection.tcpSocketChannel.keyFor(mSelector);
                                if(sk != null) {
                                    sk.attach(changeRequest.connection);
                                }
                                else {
                                    if(DBG) logger.debug(TAG, "connection " + changeRequest.connection.tcpSocketAddress + " has selectionKey == null");
                                }

                                // Connect
                                changeRequest.connection.tcpSocketChannel.connect(changeRequest.connection.tcpSocketAddress);
                            } catch (ClosedChannelException e) {
                                if(DBG) logger.debug(TAG, "connection failed for " + changeRequest.connection.tcpSocketAddress + " with error: " + e.toString());
                                // On failure the entry becomes DISCONNECTED here, and no callback
                                // is fired from this path.
                                updateConnection(changeRequest.connection, ConnectionState.DISCONNECTED, System.currentTimeMillis());
                            } catch (IOException e) {
                                if(DBG) logger.debug(TAG, "connection failed for " + changeRequest.connection.tcpSocketAddress + " with error: " + e);
                                updateConnection(changeRequest.connection, ConnectionState.DISCONNECTED, System.currentTimeMillis());
                            }
                        }
                            break;
                        case ChangeRequest.CHANGEOPS:
                        {
                            // Used by sendReliable to add OP_WRITE. The isValid check skips keys
                            // cancelled since the request was queued.
                            SelectionKey key = changeRequest.connection.tcpSocketChannel.keyFor(mSelector);
                            if(key.isValid()) {
                                key.interestOps(changeRequest.ops);
                            }
                        }
                            break;
                        }
                    }
                }

                try
                {
                    // Blocks until a key is ready or wakeup() is called by quit,
                    // initiateConnection or sendReliable.
                    mSelector.select();

                    // Get set of ready objects
                    Iterator<SelectionKey> it = mSelector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // Removed now, because the selector never clears selectedKeys itself; a
                        // key left in the set would be handled again on the next pass.
                        it.remove();

                        // Validate the key
                        if (key.isValid()) {
                            if (key.isAcceptable()) { // TCP connection from remote host
                                accept(key);
                            }
                            else if (key.isReadable()) { // UDP datagram or TCP data received
                                // The UDP channel and the TCP channels can both be readable; only
                                // the datagram channel's own key is sent to readDatagramChannel.
                                if(key.equals(mDatagramChannel.keyFor(mSelector))) {
                                    readDatagramChannel(key);
                                }
                                else {
                                    readSocketChannel(key);
                                }
                            }
                            else if (key.isConnectable()) {
                                finishConnection(key);
                            }
                            else if(key.isWritable()) {
                                write(key);
                            }
                            else {
                                if(DBG) logger.verbose(TAG, "key in unused state " + key.toString());
                            }
                        }
                    }
                }
                catch (IOException e) {
                }
                catch(CancelledKeyException e) {
                }

                // The loop keeps running only while the port is not quitting, the selector exists
                // and is open, and quit() has not set the flag.
                wantsToRun = ! (state == WifiMessagePortState.QUIT);
                wantsToRun = wantsToRun && (mSelector != null);
                wantsToRun = wantsToRun && mSelector.isOpen();
                wantsToRun = wantsToRun && (mQuitFlag == false);
            }
            while (wantsToRun);

            // Closing under mSelectorSync means quit() and initiateConnection either wake the open
            // selector or find it null.
            synchronized (mSelectorSync) {
                try {
                    mSelector.close();
                } catch (IOException e) {
                    // The underlying channel was unable to be closed, or the selector itself was unable to be closed
                    if (DBG) logger.debug(TAG, "mSelector.close() generated an exception: " + e);
                }
                mSelector = null;
            }

            // Since we are done with multicast for this session, release the lock
            multicastLock.release();
        }

        // Accept the TCP connection
        private void accept(SelectionKey key) {
            
            ServerSocketChannel ssc = (ServerSocketChannel) key.channel();

            // Accept the connection
            SocketChannel sc;
            Socket socket;
            try
            {
                // Accept connection
                sc = ssc.accept();

                // Get the socket associated with this connection
                socket = sc.socket();

                // Set non-blocking mode
                sc.configureBlocking(false);

                // Disable Nagle's algorithm so all sends occur immediately
                socket.setTcpNoDelay(true);
            }
            catch (IOException e) {
                if (DBG) logger.debug(TAG, "connection accept error e1 = " + e.toString());
                return;
            }

            InetSocketAddress tcpSocketAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
            // The host's TCP source port is ephemeral, so only its IP is reused. For example, a
            // host reached over TCP from IP A at any port is sent datagrams at A and the fixed
            // host port.
            InetSocketAddress udpSocketAddress = new InetSocketAddress(tcpSocketAddress.getAddress(), Defaults.ANKI_DRIVE_HOST_PORT);
            // The connection id comes from the IP alone. Later UDP datagrams from the host map to
            // this same entry.
            Connection connection = addConnection(udpSocketAddress, tcpSocketAddress);
            
            try
            {
                // Disable broadcasting
                mDatagramChannel.socket().setBroadcast(false);
            }
            catch (IOException e) {
            }
            
            updateConnection(connection, ConnectionState.CONNECTED, System.currentTimeMillis());
            // Lets runClientUpdate watch this link for heartbeat timeouts.
            mHostConnectionId = getConnectionIdFromAddress(udpSocketAddress);
            
            // switch into client mode
            state = WifiMessagePortState.CLIENT_CONNECTED;
            
            // Register with the selector, so we can listen for read events
            connection.tcpSocketChannel = sc;
            try
            {
                connection.tcpSocketChannel.register(mSelector, SelectionKey.OP_READ);

                connection.tcpSocketChannel.keyFor(mSelector).attach(connection);
                
                // cancel the accept key
                ssc.keyFor(mSelector).cancel();

                // close the server socket
                try {
                    ssc.close();
                }
                catch (IOException e) {
                    if (DBG) logger.debug(TAG, "connection accept error e2 = " + e.toString());
                }
                
                // call the callback to communicate the connection is complete
                onConnected(sc);
            }
            catch (ClosedChannelException e) {
                if (DBG) logger.debug(TAG, "connection accept error e3 = " + e.toString());
            }
        }
        
        /**
         * The id is derived from the remote IP only, matching the keys in mConnections, so the
         * callback's id can be used with send and disconnect.
         */
        private void onConnected(SocketChannel sc) {
            if (mCallback != null) {
                InetSocketAddress socketAddress = (InetSocketAddress)sc.socket().getRemoteSocketAddress();
                long connectionId = getConnectionIdFromAddress(socketAddress);
                mCallback.onConnected(connectionId);
            }
        }

        /**
         * Called on the caller's thread from connect(). Channels must be registered on the
         * selecting thread, so this only opens the channel and queues REGISTER with OP_CONNECT. It
         * throws if the channel cannot be opened or configured.
         */
        public void initiateConnection(Connection connection) throws IOException {
            // Create a non-blocking socket channel
            connection.tcpSocketChannel = SocketChannel.open();
            connection.tcpSocketChannel.configureBlocking(false);

            if(DBG) {
                logger.verbose(TAG, "creating change request REGISTER for connection to " + connection.tcpSocketAddress);
            }

            synchronized(mChangeRequests) {
                // Queue a channel registration since the caller is not the
                // selecting thread. As part of the registration we'll register
                // an interest in connection events. These are raised when a channel
                // is ready to complete connection establishment.
                mChangeRequests.add(new ChangeRequest(connection, ChangeRequest.REGISTER, SelectionKey.OP_CONNECT));
            }

            // Wake selector so it detects the changes immediately.
            synchronized(mSelectorSync) {
                mSelector.wakeup();
            }
        }

        /**
         * Host side. Runs when OP_CONNECT fires. If finishConnect fails, onDisconnected fires the
         * callback, because the entry was CONNECTING. On success, the entry becomes CONNECTED, the
         * key switches to read interest, and onConnected is called.
         */
        public void finishConnection(SelectionKey key) {
            SocketChannel sc = (SocketChannel) key.channel();
            Connection connection = (Connection)key.attachment();

            if(DBG) {
                logger.verbose(TAG, "finishing connection to client at " + connection.tcpSocketAddress);
            }
            
            // Finish the connection.
            try {
                sc.finishConnect();
                // Disables Nagle's algorithm so small reliable messages go out without delay.
                sc.socket().setTcpNoDelay(true);
            }
            catch (IOException e) {
                if(DBG) logger.verbose(TAG, "Exception after calling socketChannel.finishConnect. e = " + e.getMessage());
                onDisconnected(key);
                return;
            }
            
            updateConnection(connection,  ConnectionState.CONNECTED, System.currentTimeMillis());
            // Register an interest in reading on this channel.
            key.interestOps(SelectionKey.OP_READ);
            
            onConnected(sc);
        }

        /**
         * Called from non-selector threads. It works under the connection's lock, closes the
         * socket gracefully and cancels its key if registered. It clears the field, so pending
         * ChangeRequests for the channel are skipped. A close failure is thrown to the caller.
         */
        public void disconnect(Connection connection) throws IOException {
            synchronized (connection) {
                if (connection.tcpSocketChannel != null) {
                    gracefulSocketChannelClose(connection.tcpSocketChannel);
                    SelectionKey selectionKey = connection.tcpSocketChannel.keyFor(mSelector);
                    if (selectionKey != null) {
                        selectionKey.cancel();
                    }

                    connection.tcpSocketChannel = null;
                }
            }
        }
        
        /**
         * Shuts down output first, which tells the peer no more data is coming. Input is shut down
         * only if that succeeded. The channel is always closed, and a close error is thrown.
         */
        private void gracefulSocketChannelClose(SocketChannel sc) throws IOException
        {
            // Disconnect from the remote device in a graceful fashion
            Socket socket = sc.socket();
            if (socket != null) {
                boolean gotIOException = false;
                try {
                    socket.shutdownOutput();
                }
                catch (IOException e) {
                    gotIOException = true;
                }
                if (gotIOException == false) {
                    try {
                        socket.shutdownInput();
                    }
                    catch (IOException e) {
                        // It is likely safe to ignore this exception
                    }
                }
            }

            // Close the channel
            sc.close();
        }

        /**
         * Reads one datagram per readiness. receive returns null when nothing is pending. The
         * sender's IP becomes the connection id, and the sender address is passed on because a
         * BROADCAST uses it as the UDP return address.
         */
        private void readDatagramChannel(SelectionKey key) {
            DatagramChannel sc = (DatagramChannel) key.channel();

            // Clear the read buffer and read from the channel
            mReadBuffer.clear();
            try {
                InetSocketAddress socketAddress = (InetSocketAddress)sc.receive(mReadBuffer);
                if (socketAddress != null) {
                    // Interpret received data
                    long connectionId = getConnectionIdFromAddress(socketAddress);
                    WifiMessage message = new WifiMessage(mReadBuffer);
                    processMessage(message, connectionId, socketAddress);
                }
            }
            catch (IOException e) {
            }
        }
        
        /**
         * Cancels the key, then finds the id from the attached connection, or else from the remote
         * address. It marks the entry disconnected and removes it. The callback fires only if the
         * link was CONNECTING or CONNECTED, so lost advertisements are not reported twice. The
         * channel is closed last.
         */
        private void onDisconnected(SelectionKey key) {
            // The remote forcibly closed the connection, so cancel the selection key and close the channel
            key.cancel();
            long connectionId = -1;
            SocketChannel sc = (SocketChannel) key.channel();
            InetSocketAddress socketAddress = (InetSocketAddress)sc.socket().getRemoteSocketAddress();
            Connection connection = (Connection)key.attachment();
            ConnectionState connectionStateBeforeDisconnecting = ConnectionState.DISCONNECTED;
            if(connection != null) {
                connectionId = connection.connectionId;
                // A channel that failed to connect may have no remote address, so the address
                // stored on the connection is used instead.
                if(socketAddress == null) {
                    socketAddress = connection.tcpSocketAddress;
                }
                
                connectionStateBeforeDisconnecting = connection.state;
                updateConnection(connection, ConnectionState.DISCONNECTED, System.currentTimeMillis());
            }
            if(connectionId == -1 && socketAddress != null) {
                connectionId = getConnectionIdFromAddress(socketAddress);
            }

            mConnections.remove(connectionId);

            if (mCallback != null && connectionId != -1) {
                if(connectionStateBeforeDisconnecting == ConnectionState.CONNECTED || connectionStateBeforeDisconnecting == ConnectionState.CONNECTING) {
                    if (DBG) logger.verbose(TAG, String.format("onDisconnected(SelectionKey key) calling mCallback.onDisconnected(%d)", connectionId));
                    mCallback.onDisconnected(connectionId);
                }
            }

            try {
                gracefulSocketChannelClose(sc);
            } catch (IOException e) {
            }
        }

        /**
         * Splits the TCP byte stream into packets. Each pass joins any held partial packet with
         * the unread bytes. If a full packet is present, it is decoded and only the new bytes it
         * used are counted. A short packet is held for the next read. A long enough run that is
         * not a valid prefix drops the link.
         */
        private void readSocketChannel(SelectionKey key) {
            SocketChannel sc = (SocketChannel) key.channel();
            int bytesRead = 0;

            // Clear the read buffer and read from the channel
            mReadBuffer.clear();
            try {
                bytesRead = sc.read(mReadBuffer);
            }
            catch (IOException e) {
                //  An existing connection was forcibly closed by the remote host
                if (DBG) logger.verbose(TAG, "readSocketChannel. IOException e = " + e);
                onDisconnected(key);
                return;
            }

            // A read of -1 means the peer closed its output, so the link is treated as ended.
            if (bytesRead == -1) {
                // Remote entity shut the socket down cleanly. Do the
                // same from our end and cancel the channel.
                if (DBG) logger.verbose(TAG, "readSocketChannel. bytesRead == -1.");
                onDisconnected(key);
            }
            else {
                // Interpret received data
                Connection connection = (Connection)key.attachment();
                
                // The cleared buffer was filled from index 0, so the first bytesRead bytes of the
                // backing array are the new data.
                byte[] bytes = mReadBuffer.array();
                int bytesConsumed = 0;
                while(bytesConsumed < bytesRead) {
                    int remainingBytesLength = bytesRead - bytesConsumed;
                    byte[] remainingBytes = new byte[remainingBytesLength];
                    System.arraycopy(bytes, bytesConsumed, remainingBytes, 0, remainingBytes.length);
                    byte[] encodedMessage;
                    int incomingMessageInProgressLength = 0;
                    if(connection.incomingMessageInProgress != null) {
                        incomingMessageInProgressLength = connection.incomingMessageInProgress.length;
                        encodedMessage = WifiMessage.arrayConcat(connection.incomingMessageInProgress, remainingBytes);
                    }
                    else {
                        encodedMessage = remainingBytes;
                    }

                    if(WifiMessage.byteArrayIsValidWifiMessagePrefix(encodedMessage)) {
                        int packetLength = WifiMessage.getPacketLengthFromByteArray(encodedMessage);
                        if(encodedMessage.length >= packetLength) {
                            connection.incomingMessageInProgress = null;
                            ByteBuffer messageBuffer = ByteBuffer.wrap(encodedMessage, 0, packetLength);
                            WifiMessage message = new WifiMessage(messageBuffer);

                            long connectionId = getConnectionIdFromAddress(connection.tcpSocketAddress);
                            processMessage(message, connectionId, null);
                            // Only new bytes count. For example, 6 held bytes plus 20 read, with
                            // packetLength 16: the message is the first 16, consumed grows by 10,
                            // and the next pass starts on the remaining 10 bytes with nothing
                            // held.
                            bytesConsumed += (packetLength - incomingMessageInProgressLength);
                        }
                        else {
                            // still waiting for the rest of the packet
                            connection.incomingMessageInProgress = encodedMessage;
                            // All new bytes go into the held partial packet, so the loop ends and
                            // the next read continues it.
                            bytesConsumed += (encodedMessage.length - incomingMessageInProgressLength);
                        }
                    }
                    else {
                        // At least a full prefix that is still invalid cannot become valid with
                        // more bytes, so the link is dropped. A shorter run is held until more
                        // arrives.
                        if(encodedMessage.length >= WifiMessage.PACKET_PREFIX_LENGTH) {
                            if(DBG) logger.debug(TAG, String.format("readSocketChannel - invalid message. bytesConsumed = %d, bytesRead = %d, bytesRemaining = %d, encodedMessage.length = %d\nbytes = '%s'\nstring = '%s'" , bytesConsumed, bytesRead, remainingBytesLength, encodedMessage.length, StringUtils.bytesToHexWithSpace(encodedMessage), StringUtils.bytesToPrintableString(encodedMessage)));
                            onDisconnected(key);
                            // Ends the loop, since the remaining bytes belong to a link that is
                            // now closed.
                            bytesConsumed = bytesRead;
                        }
                        else {
                            connection.incomingMessageInProgress = encodedMessage;
                            bytesConsumed += encodedMessage.length - incomingMessageInProgressLength;
                        }
                    }
                }
            }
        }

        /**
         * Drains the connection's queue in order. A partly written buffer stays at the head for
         * the next OP_WRITE. Once the queue is empty, interest returns to read only, so select()
         * does not spin on writability.
         */
        private void write(SelectionKey key) {
            SocketChannel sc = (SocketChannel) key.channel();
            Connection connection = (Connection)key.attachment();

            // The same lock sendReliable takes when appending, so a buffer is never added while
            // the queue's head is being removed.
            synchronized (connection.outgoingMessages) {
                // Write until there's not more data ...
                while (!connection.outgoingMessages.isEmpty()) {
                    ByteBuffer buf = connection.outgoingMessages.get(0);
                    try {
                        sc.write(buf);
                    }
                    catch (ClosedChannelException e) {
                        // The local end of the socket channel has been closed without an error occurring
                        if (DBG) logger.verbose(TAG, "write(SelectionKey key). socketChannel.write(buf) threw " + e);
                        onDisconnected(key);
                        return;
                    }
                    catch (IOException e) {
                        // Some other I/O error occurred. We must disconnect at this point
                        if (DBG) logger.verbose(TAG, "write(SelectionKey key). socketChannel.write(buf) threw " + e);
                        onDisconnected(key);
                        return;
                    }

                    if (buf.remaining() > 0) {
                        // partial buffer left; leave it here, to try again later
                        break;
                    }
                    else {
                        // entire buffer was written; remove from the queue
                        connection.outgoingMessages.remove(0);
                    }
                }

                // only continue to listen for write events if there are still messages in the outgoing queue
                if (connection.outgoingMessages.isEmpty() && key.isValid()) {
                    // The key may already be cancelled if onDisconnected ran for this channel, and
                    // setting interest on it would throw.
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
        }

        /**
         * Queues the interest change and the data together under mChangeRequests, so the selector
         * never applies OP_WRITE without the buffer being there. The wakeup makes the change take
         * effect before the next select.
         */
        public void sendReliable(Connection connection, ByteBuffer buf) {
            synchronized (mChangeRequests) {
                // Indicate we want the interest ops set changed
                mChangeRequests.add(new ChangeRequest(connection, ChangeRequest.CHANGEOPS, SelectionKey.OP_WRITE));

                // queue the data for the selecting thread to write
                synchronized (connection.outgoingMessages) {
                    connection.outgoingMessages.add(buf);
                }
            }

            // Wake up selecting thread so it can make the required change immediately
            mSelector.wakeup();
        }

        /**
         * Only the IP is used; the port is ignored. TCP and UDP traffic from one device therefore
         * share an id.
         */
        public long getConnectionIdFromAddress(InetSocketAddress socketAddress) {
            return getConnectionIdFromAddress(socketAddress.getAddress());
        }
        
        public long getConnectionIdFromAddress(InetAddress inetAddress) {
            return InetAddressUtils.getLongFromAddress(inetAddress);
        }
        
        /**
         * Idempotent: an existing entry is returned unchanged, so its addresses are not updated by
         * a later call. A new entry gets a Sender and a Receiver wired back into this port through
         * the wrappers, plus a split-message reassembler.
         */
        private Connection addConnection(InetSocketAddress udpSocketAddress, InetSocketAddress tcpSocketAddress) {
            long connectionId = getConnectionIdFromAddress(udpSocketAddress);

            if(mConnections.containsKey(connectionId) == false) {
                SendWrapper sendWrapper = new SendWrapper(connectionId);
                ReceiveWrapper receiveWrapper = new ReceiveWrapper(connectionId);
                Sender sender = new Sender(sendWrapper, logger, connectionId);
                Receiver receiver = new Receiver(receiveWrapper, sendWrapper, logger, connectionId);
                SplitMessageReceiver splitReceiver = new SplitMessageReceiver(logger, connectionId);
                
                Connection connection = new Connection(udpSocketAddress, tcpSocketAddress, sender, receiver, splitReceiver);
                mConnections.put(connectionId, connection);
            }
                
            return mConnections.get(connectionId);
        }
        
        /**
         * Messages the Receiver passes on re-enter processMessage with this connection's id and no
         * socket address.
         */
        private class ReceiveWrapper implements IReceiver {
            long connectionId;

            public ReceiveWrapper(long connectionId) {
                this.connectionId = connectionId;
            }

            @Override
            public void receiveMessage(WifiMessage message) {
                processMessage(message, connectionId, null);
            }
        }

        /**
         * Sender output goes through send with reliable=false, which is the datagram path, split
         * first if oversized.
         */
        private class SendWrapper implements ISender {
            long connectionId;

            public SendWrapper(long connectionId) {
                this.connectionId = connectionId;
            }

            @Override
            public void sendMessage(WifiMessage message) {
                send(false, connectionId, message);
            }
        }
        
        /**
         * Client role: the port must be CLIENT_CONNECTED and this link CONNECTED. Messages for
         * links still in progress are dropped.
         */
        private boolean isValidClientState(Connection connection) {
            return connection != null && state == WifiMessagePortState.CLIENT_CONNECTED && connection.state == ConnectionState.CONNECTED;
        }
        
        /**
         * Host role: either host state counts, but the link must be CONNECTED. Datagrams arriving
         * before finishConnection completes are therefore ignored.
         */
        private boolean isValidHostState(Connection connection) {
            return connection != null && (state == WifiMessagePortState.HOST_ACCEPTING_CLIENTS || state == WifiMessagePortState.HOST) && connection.state == ConnectionState.CONNECTED;
        }
        
        // Process the message received
        private void processMessage(WifiMessage message, long connectionId, InetSocketAddress socketAddress) {
            long currentTime = System.currentTimeMillis();
            switch (message.type) {
            case BROADCAST:
                if (state == WifiMessagePortState.HOST_ACCEPTING_CLIENTS) { // validate the current state
                    // Extract the TCP address from the message payload
                    if(InetAddressUtils.isValidEncodedInetSocketAddress(message.payload)) {
                        int serializedInetSocketAddressLength = InetAddressUtils.getLengthOfSerializedInetSocketAddress(message.payload);
                        byte[] encodedInetSocketAddress = Arrays.copyOf(message.payload, serializedInetSocketAddressLength);
                        InetSocketAddress tcpSocketAddress = InetAddressUtils.decodeInetSocketAddress(encodedInetSocketAddress);
                        // socketAddress is the datagram sender, so later UDP sends go back to the
                        // advertiser's own ephemeral port.
                        Connection connection = addConnection(socketAddress, tcpSocketAddress);
                        
                        // store in mConnections, but don't initiate TCP connection. That happens in the initiateConnection() function
                        if(connection != null) {
                            // A new or previously lost advertiser is announced. A repeat from an
                            // ADVERTISING entry only refreshes its time. CONNECTING and CONNECTED
                            // entries ignore broadcasts.
                            if(connection.state == ConnectionState.DISCONNECTED) {
                                updateConnection(connection, ConnectionState.ADVERTISING, currentTime);
                                
                                // Call callback
                                if (mCallback != null) {
                                    // The caller's payload is whatever follows the encoded server
                                    // address.
                                    byte[] payload = Arrays.copyOfRange(message.payload, serializedInetSocketAddressLength, message.payload.length);
                                    mCallback.onReceiveNewAdvertisement(connectionId, payload);
                                }
                            }
                            else if(connection.state == ConnectionState.ADVERTISING) {
                                updateConnection(connection, ConnectionState.ADVERTISING, currentTime);
                            }
                        }
                    }
                }
                break;
            case APPLICATION_DATA:
                {
                    Connection connection = mConnections.get(connectionId);
                    if (isValidClientState(connection) || isValidHostState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);
                        
                        if(mCallback != null) {
                            mCallback.onReceiveMessage(connectionId, message.payload);
                        }
                    }
                }
                break;
            case ACK_MESSAGE:
                {
                    Connection connection = mConnections.get(connectionId);
                    if (isValidClientState(connection) || isValidHostState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);
                    }
                }
                break;
            case MULTI_MESSAGE:
                {
                    Connection connection = mConnections.get(connectionId);
                    if (isValidClientState(connection) || isValidHostState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);
                        // MULTI_MESSAGE is handed to the Receiver, which delivers its output
                        // through ReceiveWrapper.
                        connection.receiver.receiveMessage(message);
                    }
                }
                break;
            case SPLIT_MESSAGE:
                {
                    Connection connection = mConnections.get(connectionId);
                    if (isValidClientState(connection) || isValidHostState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);

                        // Returns null until every piece has arrived. The rebuilt message is then
                        // dispatched again as if it had been received whole.
                        WifiMessage resultingMessage = connection.splitMessageReceiver.receiveMessage(message);
                        if (resultingMessage != null) {
                            processMessage(resultingMessage, connectionId, socketAddress);
                        }
                    }
                }
                break;
            case PING_REQUEST:
                {
                    Connection connection = mConnections.get(connectionId);
                    // Only the client answers pings. It echoes the payload unchanged so the host
                    // can read back its own send time and count.
                    if (isValidClientState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);
                        WifiMessage pongMessage = new WifiMessage(MessageType.PING_RESPONSE, message.payload);
                        send(true, connectionId, pongMessage);
                    }
                }
                break;
            case PING_RESPONSE:
                {
                    Connection connection = mConnections.get(connectionId);
                    if (isValidHostState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);
                        
                        // Half the round trip. For example, a ping stamped 1000 answered at 1040
                        // gives 20. The cast applies to the difference before the division.
                        int timeDiff = (int)(currentTime - PingMessage.getServerTimeMillis(message)) / 2; // RTT / 2
                        // A false result is only logged; the link is kept.
                        if(!connection.addPing(PingMessage.getCount(message), timeDiff)) {
                            logger.warning(TAG, "pong received client " + connectionId + "; out of sequence " + PingMessage.getCount(message) + "; time diff " + timeDiff);
                        }
                    }
                }
                break;
            case PING_DATA:
                {
                    Connection connection = mConnections.get(connectionId);
                    // Only the client takes statistics, because the host produced them and already
                    // reported them to its own callback.
                    if (isValidClientState(connection)) {
                        updateConnection(connection, ConnectionState.CONNECTED, currentTime);
                        connection.sender.receiveAck(message.lastAckedSequenceId);
                        int average = PingDataMessage.getAverage(message);
                        int max = PingDataMessage.getMax(message);
                        
                        if(mCallback != null) {
                            mCallback.onPingResultReady(connectionId, average, max);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    }
}
