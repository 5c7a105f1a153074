/*
 * Batches small WifiMessages into MULTI_MESSAGE packets of at most MAX_MESSAGE_SIZE and turns such
 * packets back into their contents. Packing serializes each message with getPacket into one shared
 * buffer and flushes the buffered bytes as a new MULTI_MESSAGE whenever the next packet would
 * overflow the limit or an existing MULTI_MESSAGE has to be passed through in order. Unpacking
 * walks a payload of back-to-back packets, letting each parsed message's packet length decide
 * where the next one begins. The static logger is optional shared state used by both directions.
 */
package com.altatec.wifilib.message;

import com.altatec.utils.logging.ILogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiMessage
{
    private static final String TAG = MultiMessage.class.getSimpleName();

    /**
     * Optional; every log call checks for null, so leaving it unset turns logging off.
     */
    public static ILogger logger = null;

    /**
     * Pack the given list of messages into a series of MULTI_MESSAGES of a given maximum message size.
     * Each MULTI_MESSAGE payload will hold multiple messages up to the given maximum total payload message size.
     * In the event that a single message is larger than the given maximum message size, it is sent by itself in a MULTI_MESSAGE.
     * @param messages the list of messages to pack into one or more MULTI_MESSAGES
     */
    public static List<WifiMessage> packIntoMultiMessages(List<WifiMessage> messages) {
        // Allocate a buffer large enough for the entire message set.
        List<WifiMessage> result = new ArrayList<WifiMessage>();
        // Sized to the sum of all non-multi packet lengths, so it can hold every message even if
        // no flush ever happens.
        int bufferSize = 0;
        for (WifiMessage message : messages) {
            if (message.type != MessageType.MULTI_MESSAGE)
                bufferSize += message.getPacketLength();
        }
        int messageCount = 0;
        int dataInBuffer = 0;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

        for (WifiMessage message : messages) {
            // first handle any message that is a multi message.  we need to write out the current buffer and then
            // the multi message.
            if (message.type == MessageType.MULTI_MESSAGE) {
                // write out anything already in the buffer into a multi message.
                if (dataInBuffer != 0) {
                    // Pending packets are flushed first so the ready-made multi message keeps its
                    // place in the original order.
                    byte[] dataArray = Arrays.copyOfRange(buffer.array(), 0, dataInBuffer);
                    result.add(new WifiMessage(MessageType.MULTI_MESSAGE, dataArray));

                    // clear the buffer and data count
                    dataInBuffer = 0;
                    // clear moves the position back to 0 so later puts overwrite from the start;
                    // dataInBuffer is what marks the valid length.
                    buffer.clear();
                }

                // now push the actual multi message into the array.
                result.add(message);
            }
            else {
                // The flush test adds PACKET_PREFIX_LENGTH to the new packet and fires only when
                // data is already buffered, so an oversized message still ends up alone in its own
                // multi message. With 1300 bytes buffered, a 200-byte packet forces a flush
                // because 1300 + 200 + prefix exceeds 1400.
                int packetLength = message.getPacketLength();

                if (logger != null) {
                    logger.verbose(TAG, String.format(
                            "packing message %d at offset %d messageSize %d",
                            messageCount, dataInBuffer, packetLength));
                }

                // if adding this message to the buffer would push us over our limit, write this buffer out to a multimessage
                if ((dataInBuffer + packetLength + WifiMessage.PACKET_PREFIX_LENGTH) > MessageDefaults.MAX_MESSAGE_SIZE && dataInBuffer > 0)
                {
                    if (logger != null) {
                        logger.info(TAG, String.format("reached message size maximum, emptying the buffer %d + %d > %d",
                                dataInBuffer, packetLength, MessageDefaults.MAX_MESSAGE_SIZE));
                    }

                    byte[] dataArray = Arrays.copyOfRange(buffer.array(), 0, dataInBuffer);
                    result.add(new WifiMessage(MessageType.MULTI_MESSAGE, dataArray));

                    // clear the list and the data counter.
                    dataInBuffer = 0;
                    buffer.clear();
                }

                messageCount++;
                dataInBuffer += packetLength;
                ByteBuffer rawMessage = message.getPacket();
                // put advances the buffer position in step with dataInBuffer, which the
                // copyOfRange slices rely on.
                buffer.put(rawMessage);
            }
        }

        // empty anything in the current buffer into a multi message and add it to the result.
        if (dataInBuffer != 0) {
            // Flushes the trailing batch; an empty input list produces an empty result.
            byte[] dataArray = Arrays.copyOfRange(buffer.array(), 0, dataInBuffer);
            result.add(new WifiMessage(MessageType.MULTI_MESSAGE, dataArray));
        }
        return result;
    }

    /**
     * Unpack the given multi-message and return all of its
     * included messages in a single list.
     */
    public static final List<WifiMessage> unpackFromMultiMessage(WifiMessage multiMessage) {
        List<WifiMessage> result = new ArrayList<WifiMessage>();
        unpack(multiMessage, result);
        return result;
    }

    /**
     * Appends the contents of each multi message to a single list, in list order.
     */
    public static final List<WifiMessage> unpackFromMultiMessages(List<WifiMessage> multiMessages) {
        List<WifiMessage> result = new ArrayList<WifiMessage>();
        for (WifiMessage multiMessage : multiMessages) {
            unpack(multiMessage, result);
        }
        return result;
    }

    /**
     * Each pass parses a WifiMessage from the bytes left after index, then moves index forward by
     * that message's packet length; the loop ends once fewer than PACKET_PREFIX_LENGTH bytes
     * remain.
     */
    private static void unpack(WifiMessage multiMessage, List<WifiMessage> result) {
        // Checked only when assertions are enabled; otherwise any message's payload is parsed as
        // packed packets.
        assert(multiMessage.type == MessageType.MULTI_MESSAGE);

        int index = 0;
        int remainingBytes = multiMessage.payload.length;
        int i = 0;

        while (remainingBytes >= (WifiMessage.PACKET_PREFIX_LENGTH)) {
            if (logger != null) {
                logger.verbose(TAG, String.format("unpacking offset %d length %d count %d", index, remainingBytes, i));
            }
            i++;
            // Copies everything from index to the end of the payload; the parsed message's
            // getPacketLength then decides how far the walk advances.
            byte[] payload = Arrays.copyOfRange(multiMessage.payload, index, index + remainingBytes);
            ByteBuffer buffer = ByteBuffer.wrap(payload);

            WifiMessage message = new WifiMessage(buffer);
            if (message == null) {
                break;
            }

            int packetSize = message.getPacketLength();

            result.add(message);

            index += packetSize;
            remainingBytes -= packetSize;
        }
    }
}
