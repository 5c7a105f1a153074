/*
 * Tests for the wifi library's protocol rules: the 13-byte packet header and how bad packets are
 * rejected, packing several packets into one multi-message of at most 1400 bytes, splitting and
 * reassembling large messages, sender and receiver reliability with sequence ids that wrap at
 * 1000, and a connection's ping statistics. The data helper builds the application messages that
 * feed each of these.
 */
package com.altatec.wifilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altatec.utils.StringUtils;
import com.altatec.utils.logging.AndroidLogger;
import com.altatec.utils.logging.ILogger;
import com.altatec.wifilib.message.MessageType;
import com.altatec.wifilib.message.MultiMessage;
import com.altatec.wifilib.message.SplitMessage;
import com.altatec.wifilib.message.SplitMessageReceiver;
import com.altatec.wifilib.message.WifiMessage;
import com.altatec.wifilib.reliability.Receiver;
import com.altatec.wifilib.reliability.Sender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {
    private final ILogger log = new AndroidLogger();

    /**
     * The payload pattern depends on the sequence id, so two messages of the same size with
     * different ids have different bytes. The split test relies on this to detect parts taken from
     * another split.
     */
    private static WifiMessage data(int size, int sequenceId) {
        byte[] payload = new byte[size];
        for (int i = 0; i < size; i++) payload[i] = (byte) (i * 7 + sequenceId);
        return new WifiMessage(MessageType.APPLICATION_DATA, payload, (short) sequenceId, (short) 0);
    }

    @Test
    public void headerRoundTripAndInvalidPackets() {
        // Short -2 is written as FF FE and 999 as 03 E7. The 13-byte header plus 3 payload bytes
        // gives a 16-byte packet.
        WifiMessage m = new WifiMessage(MessageType.PING_DATA, new byte[]{1, 2, 3}, (short) -2, (short) 999);
        byte[] p = m.getPacket().array();
        // magic, type, big-endian payload length, sequence id, last acked id, payload
        assertEquals("41 4E 4B 49 04 00 00 00 03 FF FE 03 E7 01 02 03", StringUtils.bytesToHexWithSpace(p));
        WifiMessage back = new WifiMessage(ByteBuffer.wrap(p));
        assertEquals(MessageType.PING_DATA, back.type);
        assertEquals(-2, back.sequenceId);
        assertEquals(999, back.lastAckedSequenceId);
        assertArrayEquals(new byte[]{1, 2, 3}, back.payload);
        // The 13 header bytes are enough to check a prefix, and 12 are not.
        assertTrue(WifiMessage.byteArrayIsValidWifiMessagePrefix(Arrays.copyOf(p, 13)));
        assertEquals(16, WifiMessage.getPacketLengthFromByteArray(p));

        assertFalse(WifiMessage.byteArrayIsValidWifiMessagePrefix(Arrays.copyOf(p, 12)));
        // payload past the buffer's limit: header kept, payload empty
        back = new WifiMessage(ByteBuffer.wrap(p, 0, 15));
        assertEquals(MessageType.PING_DATA, back.type);
        assertEquals(0, back.payload.length);
        byte[] bad = p.clone();
        bad[0] = 'X';
        assertFalse(WifiMessage.byteArrayIsValidWifiMessagePrefix(bad));
        // With a wrong magic, every field is reset: the type is INVALID and the id and payload are
        // empty.
        back = new WifiMessage(ByteBuffer.wrap(bad));
        assertEquals(MessageType.INVALID, back.type);
        assertEquals(0, back.sequenceId);
        assertEquals(0, back.payload.length);
        bad = p.clone();
        bad[4] = 9; // unknown type
        assertFalse(WifiMessage.byteArrayIsValidWifiMessagePrefix(bad));
        assertEquals(MessageType.INVALID, new WifiMessage(ByteBuffer.wrap(bad)).type);
        bad = p.clone();
        bad[7] = 0x28; // payload length 10243: past 10240 in all
        assertFalse(WifiMessage.byteArrayIsValidWifiMessagePrefix(bad));
        bad[7] = 0x27; bad[8] = (byte) 0xF3; // exactly 10240 in all
        // 0x27F3 is 10227, and with the 13-byte header that is exactly 10240, the largest packet
        // accepted.
        assertTrue(WifiMessage.byteArrayIsValidWifiMessagePrefix(bad));
        bad[5] = 0x7F; bad[6] = bad[7] = bad[8] = (byte) 0xFF; // length near the int's maximum
        // Length 0x7FFFFFFF is rejected, and the constructor yields an empty payload.
        assertFalse(WifiMessage.byteArrayIsValidWifiMessagePrefix(bad));
        assertEquals(0, new WifiMessage(ByteBuffer.wrap(bad)).payload.length);
    }

    @Test
    public void multiMessagesPackUpTo1400BytesAndUnpack() {
        List<WifiMessage> messages = List.of(data(600, 1), data(600, 2), data(2000, 3));
        // Each 600-byte message takes 613 bytes with its header. Two of them add up to 1226, which
        // fits in 1400. The 2013-byte one is over 1400 by itself, so it gets its own
        // multi-message.
        List<WifiMessage> multis = MultiMessage.packIntoMultiMessages(messages);
        // 613 + 613 fit together; the oversized one goes alone
        assertEquals(2, multis.size());
        assertEquals(MessageType.MULTI_MESSAGE, multis.get(0).type);
        // The multi payload is just the packed packets, 613 + 613, with nothing added between
        // them.
        assertEquals(1226, multis.get(0).payload.length);
        assertEquals(2013, multis.get(1).payload.length);

        // Unpacking returns the messages in their original order with their sequence ids.
        List<WifiMessage> back = MultiMessage.unpackFromMultiMessages(multis);
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(messages.get(i).sequenceId, back.get(i).sequenceId);
            assertArrayEquals(messages.get(i).payload, back.get(i).payload);
        }
    }

    @Test
    public void splitMessagesReassembleInAnyOrderAndRejectWrongIndexes() {
        WifiMessage small = data(100, 1);
        // A message small enough to fit is returned as the same instance, not split.
        assertSame(small, SplitMessage.splitMessage(small).get(0));
        WifiMessage big = data(3000, 5);
        List<WifiMessage> parts = SplitMessage.splitMessage(big);
        // 3013 bytes make 1380 + 1380 + 253.
        assertEquals(3, parts.size()); // 3013 bytes in 1380-byte pieces
        SplitMessageReceiver receiver = new SplitMessageReceiver(log, 1);
        // The receiver returns null until every part of a split has arrived, so parts can come in
        // the order 2, 0, 1.
        assertNull(receiver.receiveMessage(parts.get(2)));
        assertNull(receiver.receiveMessage(parts.get(0)));
        WifiMessage back = receiver.receiveMessage(parts.get(1));
        assertEquals(MessageType.APPLICATION_DATA, back.type);
        assertEquals(5, back.sequenceId);
        assertArrayEquals(big.payload, back.payload);

        // The test sets the part index at payload byte 2 and the highest index at byte 3.
        byte[] header = parts.get(0).payload.clone();
        header[2] = 3; // index 3 past max 2
        assertNull(receiver.receiveMessage(new WifiMessage(MessageType.SPLIT_MESSAGE, header)));
        // After the rejected part, part 0 alone is not enough to finish a message.
        assertNull(receiver.receiveMessage(parts.get(0)));
        header[2] = 1;
        header[3] = 3; // same split id, another max
        assertNull(receiver.receiveMessage(new WifiMessage(MessageType.SPLIT_MESSAGE, header)));
        // assembleMessage needs its list already in index order.
        assertNull(SplitMessage.assembleMessage(List.of(parts.get(1), parts.get(0), parts.get(2))));
        List<WifiMessage> other = SplitMessage.splitMessage(data(3000, 6));
        assertNull(SplitMessage.assembleMessage(List.of(parts.get(0), other.get(1), parts.get(2))));
    }

    @Test
    public void senderIdsWrapAndAcksAreCumulative() throws Exception {
        List<WifiMessage> sent = new ArrayList<>();
        Sender sender = new Sender(sent::add, log, 1);
        // 998 messages, each acked at once, so the next id is 998 and nothing is left unacked.
        for (int i = 0; i < 998; i++) {
            WifiMessage m = data(1, 0);
            sender.sendMessage(m);
            sender.receiveAck(m.sequenceId);
        }
        sent.clear();
        WifiMessage a = data(1, 0), b = data(1, 0), c = data(1, 0);
        sender.sendMessage(a);
        sender.sendMessage(b);
        sender.sendMessage(c);
        assertEquals(998, a.sequenceId);
        assertEquals(999, b.sequenceId);
        // Ids wrap after 999, so the third message gets 0.
        assertEquals(0, c.sequenceId);
        // every send repeats all that is unacked
        assertEquals(3, MultiMessage.unpackFromMultiMessage(sent.get(2)).size());
        assertEquals(3, sender.getUnackedMessageCount());

        sent.clear();
        Thread.sleep(60);
        // After 60 ms, update sends all three unacked messages again.
        sender.update(); // the oldest unacked is resent across the wrap
        assertEquals(3, MultiMessage.unpackFromMultiMessages(sent).size());

        // An ack for an id not in flight changes nothing.
        sender.receiveAck((short) 5); // not in flight: ignored
        assertEquals(3, sender.getUnackedMessageCount());
        sender.receiveAck((short) 999); // acks 998 too
        assertEquals(1, sender.getUnackedMessageCount());
        sent.clear();
        sender.update();
        List<WifiMessage> resent = MultiMessage.unpackFromMultiMessages(sent);
        assertEquals(1, resent.size());
        assertEquals(0, resent.get(0).sequenceId);
        sender.receiveAck((short) 0);
        assertEquals(0, sender.getUnackedMessageCount());

        // more than 5 unacked: new messages wait for update
        for (int i = 0; i < 6; i++) sender.sendMessage(data(1, 0));
        sent.clear();
        sender.sendMessage(data(1, 0));
        assertTrue(sender.isBackedUp());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void receiverDeliversOnlyTheNextIdAcrossTheWrap() {
        List<WifiMessage> delivered = new ArrayList<>(), acks = new ArrayList<>();
        // Delivered messages go to the first callback and separate acks to the second.
        Receiver receiver = new Receiver(delivered::add, acks::add, log, 1);
        // Only id 0 is delivered. The repeated 0 is a duplicate, and 2 is dropped because 1 is
        // still expected.
        receiver.receiveMessage(data(1, 0));
        receiver.receiveMessage(data(1, 0)); // duplicate
        receiver.receiveMessage(data(1, 2)); // gap
        assertEquals(1, delivered.size());
        // Ids 1 to 999 bring the count to 1000. The multi-message then carries 0 and 1 across the
        // wrap, making 1002, with id 1 last.
        for (int i = 1; i < 1000; i++) receiver.receiveMessage(data(1, i));
        receiver.receiveMessage(MultiMessage.packIntoMultiMessages(List.of(data(1, 0), data(1, 1))).get(0));
        assertEquals(1002, delivered.size());
        assertEquals(1, delivered.get(1001).sequenceId);

        // update sends one separate ACK carrying id 1, the last one delivered.
        receiver.update();
        assertEquals(1, acks.size());
        assertEquals(MessageType.ACK_MESSAGE, acks.get(0).type);
        assertEquals(1, acks.get(0).lastAckedSequenceId);
        receiver.receiveMessage(data(1, 1));
        // the id rides on an outgoing message instead: no separate ack
        assertEquals(1, receiver.getLastAckedSequenceId());
        receiver.update();
        assertEquals(1, acks.size());
    }

    @Test
    public void connectionPingBookkeeping() {
        Connection connection = new Connection(new InetSocketAddress("127.0.0.1", 47817), null, null, null, null);
        assertEquals(0x7F000001L, connection.connectionId);
        assertEquals(0, connection.getAveragePingTime());
        // addPing returns true when the ping's sequence follows the previous one.
        assertTrue(connection.addPing(0, 10));
        assertTrue(connection.addPing(1, 30));
        assertFalse(connection.addPing(5, 20)); // out of sequence, still kept
        // All three pings count: (10 + 30 + 20) / 3 = 20, with a max of 30.
        assertEquals(20, connection.getAveragePingTime());
        assertEquals(30, connection.getMaxPingTime());
        // Ten 4 ms pings push out the older ones, so both the average and the max become 4.
        for (int i = 6; i < 16; i++) connection.addPing(i, 4); // only the last 10 count
        assertEquals(4, connection.getAveragePingTime());
        assertEquals(4, connection.getMaxPingTime());
    }
}
