/*
 * Holds the per-peer state of a link: its UDP and TCP endpoints, the reliability Sender and
 * Receiver, the split-message reassembler, an optional TCP channel, a partial incoming message,
 * queued outgoing buffers and a short ping history. The constructor starts every connection
 * DISCONNECTED with no TCP channel and no ping data. The ping methods all lock pingBuffer, so one
 * thread can record pongs while another reads statistics.
 */
package com.altatec.wifilib;

import com.altatec.utils.CircularArrayList;
import com.altatec.utils.InetAddressUtils;
import com.altatec.wifilib.message.SplitMessageReceiver;
import com.altatec.wifilib.reliability.Receiver;
import com.altatec.wifilib.reliability.Sender;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;

public class Connection {
    /**
     * Derived from the IP address of the UDP endpoint only; its port plays no part.
     */
    public long connectionId;
    
    public ConnectionState state;
    
    public long lastMessageTime;
    
    public InetSocketAddress udpSocketAddress;
    
    public InetSocketAddress tcpSocketAddress;
    
    public Sender sender;
    
    public Receiver receiver;
    
    public SplitMessageReceiver splitMessageReceiver;
    
    public SocketChannel tcpSocketChannel;
    
    public int pingCount;
    
    public CircularArrayList<PingData> pingBuffer;
    
    public byte[] incomingMessageInProgress;
    
    public List<ByteBuffer> outgoingMessages;
    
    
    /**
     * One recorded pong: the ping sequence number and the time measured for it.
     */
    private class PingData {
        public PingData(int count, int pingTime) {
            this.count = count;
            this.time = pingTime; 
        }
        public int count;
        public int time;
    }
        
    public Connection(InetSocketAddress udpSocketAddress, InetSocketAddress tcpSocketAddress, Sender sender, Receiver receiver, SplitMessageReceiver splitMessageReceiver) {
    	
    	this.connectionId = InetAddressUtils.getLongFromAddress(udpSocketAddress.getAddress());
        this.state = ConnectionState.DISCONNECTED;
        this.lastMessageTime = 0;
        this.udpSocketAddress = udpSocketAddress;
        this.tcpSocketAddress = tcpSocketAddress;
        this.sender = sender;
        this.receiver = receiver;
        this.splitMessageReceiver = splitMessageReceiver;
        this.tcpSocketChannel = null;
        
        // ping book keeping
        this.pingCount = 0;
        // Created with a capacity of 10, so the statistics cover only recently recorded pings.
        this.pingBuffer = new CircularArrayList<Connection.PingData>(10);
        
        incomingMessageInProgress = null;
        outgoingMessages = new LinkedList<ByteBuffer>();
    }
    
    /**
     * Stores the pong and reports whether pingNumber directly follows the last stored count, with
     * an empty buffer counting as in order. With a last count of 4, ping 5 returns true and ping 7
     * returns false, but both are stored.
     */
    public boolean addPing(int pingNumber, int pongTime) {
        synchronized (pingBuffer) {
            boolean inOrder = pingBuffer.size() == 0 || pingBuffer.get(pingBuffer.size() - 1).count + 1 == pingNumber;
            pingBuffer.add(new PingData(pingNumber, pongTime));
            return inOrder;
        }
    }
    
    /**
     * Integer mean of the stored times, taken under the pingBuffer lock; times 10, 11 and 13 give
     * 34 / 3 = 11, and an empty buffer returns 0 instead of dividing by zero.
     */
    public int getAveragePingTime() {
        int total = 0;
        int size;
        synchronized (pingBuffer) {
            size = pingBuffer.size();
            for (int i = 0; i < size; i++) {
                total += pingBuffer.get(i).time;
            }
        }
        return size > 0 ? total / size : 0;
    }
    
    /**
     * Starts from 0, so an empty buffer or one holding only negative times reports 0.
     */
    public int getMaxPingTime() {
        int max = 0;
        synchronized (pingBuffer) {
            int size = pingBuffer.size();
            for (int i = 0; i < size; i++) {
                max = (pingBuffer.get(i).time > max) ? pingBuffer.get(i).time : max;
            }
        }
        return max;
    }
}
