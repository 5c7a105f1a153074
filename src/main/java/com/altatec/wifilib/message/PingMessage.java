/*
 * Builds a 12-byte ping payload of an int request number followed by a long start time, both
 * big-endian, and reads each back by offset.
 */
package com.altatec.wifilib.message;

import java.nio.ByteBuffer;

public class PingMessage {

    /**
     * The caller supplies the message type, so one payload layout serves whichever ping type is
     * passed in.
     */
    public static WifiMessage getMessage(MessageType messageType, int requestNumber, long startTime) {
        
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.putInt(requestNumber);
        buffer.putLong(startTime);
        
        return new WifiMessage(messageType, buffer.array());
    }
    
    /**
     * Reads bytes 4 to 11, the startTime that getMessage wrote after the request number.
     */
    public static long getServerTimeMillis(WifiMessage pingMessage) {
        ByteBuffer buffer = ByteBuffer.wrap(pingMessage.payload, 4, 8);
        return buffer.getLong();
    }
    
    public static int getCount(WifiMessage pingMessage) {
        ByteBuffer buffer = ByteBuffer.wrap(pingMessage.payload, 0, 4);
        return buffer.getInt();
    }
    
}
