/*
 * Cuts oversized messages into numbered SPLIT_MESSAGE pieces and joins them back together.
 * splitMessage serializes the whole packet, slices it into chunks of MAX_MESSAGE_SIZE minus
 * SPLIT_MESSAGE_PADDING_SIZE, and prefixes each chunk with a 4-byte header: a short sequence
 * shared by all pieces, a byte index and a byte last index. getData decodes that header, and
 * assembleMessage checks that the pieces share one sequence and arrive in index order before
 * joining their bodies and parsing the result as one WifiMessage. The sequence counter is static
 * state shared by every caller.
 */
package com.altatec.wifilib.message;

import com.altatec.utils.logging.ILogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplitMessage {
	
	/**
	 * Decoded header; max holds the last index, not the number of pieces.
	 */
	public static class SplitMessageData {
		short sequence;
		int index;
		int max;
	}
	
	/**
	 * Two bytes of sequence plus one byte each for the index and the last index.
	 */
	private static final int SPLIT_MESSAGE_DATA_SIZE = 4;
	
	private static final String TAG = SplitMessage.class.getSimpleName();
	/**
	 * Wraps to 0 once it passes SPLIT_MESSAGE_MAX_SPLIT_ID, so values stay between 0 and 20000 and
	 * fit in a short.
	 */
	protected static short  splitMessageSequence = 0;	// so receiver can group packets from same message together.
	
	public static ILogger logger = null;
	
	/**
	 * index and total are cast to one byte each, so they come back unchanged through getData only
	 * for values from 0 to 255.
	 */
	protected static WifiMessage createSplitMessage(int index, int total, short splitMessageSequence, byte[] payload)
	{
		// create byte buffer with a split message id, count information and then the payload
		ByteBuffer buffer = ByteBuffer.allocate(SPLIT_MESSAGE_DATA_SIZE + payload.length);
		buffer.putShort(splitMessageSequence);
		buffer.put((byte) index);
		buffer.put((byte) total);
		buffer.put(payload);
		
		// create message
		return new WifiMessage(MessageType.SPLIT_MESSAGE, buffer.array());
	}
	
	/**
	 * The & 0xFF turns the signed bytes back into 0 to 255, so a stored last index of 200 reads as
	 * 200 rather than -56.
	 */
	public static SplitMessageData getData(WifiMessage splitMessage) {
		SplitMessageData data = new SplitMessageData();
		
		// read the split header from the start of the payload.
		ByteBuffer buffer = ByteBuffer.wrap(splitMessage.payload);
		
		data.sequence = buffer.getShort();
		data.index = buffer.get() & 0xFF;
		data.max = buffer.get() & 0xFF;
		
		return data;
	}
	
	
	/**
	 * Splits the given message into multiple smaller messages that do not exceed the
	 * MTU.  Each message will have the original packet type copied into this message.
	 * In the event the messages is small than MTU this will be a noop and the same message
	 * will be returned.
	 * @param message the message to split
	 * @return a set of messages that can be sent out over the network without exceeding the MTU.
	 */
	public static List<WifiMessage> splitMessage(WifiMessage message) {
		// 1400 - 20 = 1380 bytes of the original packet per piece.
		int packetSize = MessageDefaults.MAX_MESSAGE_SIZE - MessageDefaults.SPLIT_MESSAGE_PADDING_SIZE;
		
		List<WifiMessage> result = new ArrayList<WifiMessage>();

		// The test uses the full packet length, so a message of exactly 1400 bytes is returned
		// unsplit.
		if (message.getPacketLength() > MessageDefaults.MAX_MESSAGE_SIZE) {
			ByteBuffer byteBuffer = message.getPacket();
			byte[] byteArray = byteBuffer.array();
			int length = byteArray.length;
			int packetsRemaining = length;
			int index = 0;
			// lastIndex counts from 0: a 3000-byte packet gives (3000 - 1) / 1380 = 2, which means
			// three pieces of 1380, 1380 and 240 bytes.
			int offset = 0;

			// compute the index of the last split message required to send out the data
			int lastIndex = (length - 1) / packetSize;
			// The id is taken before the counter is incremented, so this message goes out with the
			// old value.
			int splitId = splitMessageSequence;

			// increment the splitMessageSequence and reset if it's out of range.
			splitMessageSequence++;
			if (splitMessageSequence > MessageDefaults.SPLIT_MESSAGE_MAX_SPLIT_ID) {
				splitMessageSequence = 0;
			}

			while (packetsRemaining > 0)
			{
				// determine the max size payload that can be sent
				int size = packetSize;

				// determine how many bytes to send in this packet
				if (offset + packetSize > byteArray.length) {
					// Only the final piece can come out shorter than packetSize.
					size = byteArray.length - offset;
				}

				byte[] payload = Arrays.copyOfRange(byteArray, offset, offset+size);
				offset += size;
				packetsRemaining -= size;

				// create a splitId packet containing part of the message data and send it along.
				WifiMessage splitMessage = createSplitMessage(index, lastIndex, (short) splitId, payload);
				// Every piece carries lastIndex as its max, so a receiver can size its slot array
				// from whichever piece arrives first.
				result.add(splitMessage);

				index++;
			}

			// verify we've correctly read all the data in.
			assert packetsRemaining == 0;
		}
		else {
			// A message within the limit is passed through as it is, not wrapped in a split
			// message.
			result.add(message);
		}
		return result;
	}
	
	
		/**
		 * Expects the pieces already in index order starting at 0; a sequence mismatch or an index
		 * gap returns null. The buffer gets MAX_MESSAGE_SIZE bytes per piece, enough for the at
		 * most 1380 body bytes each piece from splitMessage carries.
		 */
		public static final WifiMessage assembleMessage(List<WifiMessage> splitMessages)
		{
			int messageSize = MessageDefaults.MAX_MESSAGE_SIZE;
			if (logger != null) {
				logger.verbose(TAG, String.format("allocating buffer size %d", splitMessages.size() * messageSize));
			}
			ByteBuffer buffer = ByteBuffer.allocate(splitMessages.size() * messageSize);
			WifiMessage assembledMessage = null;
			int expectedIndex = 0;
			int expectedMax = -1;
			short splitId = -1;
			
			for (WifiMessage splitMessage : splitMessages) {
				SplitMessageData data = getData(splitMessage);
				
				// The first piece fixes the sequence that every later piece must match.
				if (splitId == -1) {
					splitId = data.sequence;
					if (logger != null) {
						logger.verbose(TAG, String.format("got splitId %d", splitId));
					}
				}
				else if (splitId != data.sequence) {
					if (logger != null) {
						logger.error(TAG, String.format("invalid splitId %d expected %d", data.sequence, splitId));
					}
					return null;
				}
				
				// make sure our indexes are the way they should be.
				if (expectedIndex != data.index) {
					if (logger != null) {
						logger.error(TAG, String.format("invalid index %d expected %d", data.index, expectedIndex));
					}
					return null;
				}
				
				// make sure our indexes are lined up and within the size limits
				if (expectedMax == -1) {
					// The max from the first piece is kept; later pieces are checked against it
					// only through their index.
					expectedMax = data.max;
				}
				else {
					// expectedIndex still holds this piece's index here, so with a max of 2 a
					// fourth piece carrying index 3 is rejected.
					if (expectedIndex > expectedMax) {
						if (logger != null) {
							logger.error(TAG, String.format("invalid index %d , out of bounds, over max %d", expectedIndex, expectedMax));
						}
						return null;
					}
				}
				
				// copy the message with offset to skip over the split data and add this data to the buffer
				if (logger != null) {
					logger.verbose(TAG, String.format("adding to byteBuffer %d - %d", SPLIT_MESSAGE_DATA_SIZE, splitMessage.payload.length - SPLIT_MESSAGE_DATA_SIZE));
				}
				// Skips the 4-byte header and appends the body directly after the previous piece's
				// body.
				buffer.put(splitMessage.payload, SPLIT_MESSAGE_DATA_SIZE, splitMessage.payload.length - SPLIT_MESSAGE_DATA_SIZE);
				
				// increment the expected index
				expectedIndex++;				
			}
			
			// assemble the actual message
			assembledMessage = new WifiMessage(buffer);
			
			return assembledMessage;
		}
	
}
