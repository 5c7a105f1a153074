/*
 * Encodes ping statistics as an 8-byte payload of two big-endian ints, average first and then
 * maximum, and reads each back from its fixed offset.
 */
package com.altatec.wifilib.message;

import java.nio.ByteBuffer;

public class PingDataMessage {

    
    public static WifiMessage getMessage(MessageType messageType, int averageMilliseconds, int maxMilliseconds) {
        
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putInt(averageMilliseconds);
        buffer.putInt(maxMilliseconds);
        
        return new WifiMessage(messageType, buffer.array());
    }
    
    public static int getAverage(WifiMessage pingDataMessage) {
        // wrap with offset 0 and length 4 sets the position to 0, so getInt reads the average
        // written first.
        ByteBuffer buffer = ByteBuffer.wrap(pingDataMessage.payload, 0, 4);
        return buffer.getInt();
    }
    
    public static int getMax(WifiMessage pingDataMessage) {
        // The position starts at 4, so the maximum written second is read.
        ByteBuffer buffer = ByteBuffer.wrap(pingDataMessage.payload, 4, 4);
        return buffer.getInt();
    }
}
