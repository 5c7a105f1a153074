/*
 * Collects SPLIT_MESSAGE pieces by sequence id and returns the reassembled message once every
 * index for that id has arrived. Pieces sit in a map from sequence to a slot array sized by the
 * piece's max plus one, and the completed entry is removed after assembly. Non-split messages and
 * incomplete sets yield null, so callers must route other message types themselves. reset discards
 * every partial set.
 */
package com.altatec.wifilib.message;

import com.altatec.utils.logging.ILogger;

import java.util.Arrays;
import java.util.HashMap;

public class SplitMessageReceiver
{
	static final int DICTIONARY_INITIAL_CAPACITY = 100;

	// size of the split header at the start of each split message payload
	private static final int SPLIT_HEADER_SIZE = 4;

	/**
	 * Called without a null check, so a non-null logger is required.
	 */
	ILogger logger;
	String TAG;
	
	private HashMap<Short, WifiMessage[]> messages;
	
	public SplitMessageReceiver(ILogger logger, long logId){
		this.logger = logger;
		messages = new HashMap<Short, WifiMessage[]>(DICTIONARY_INITIAL_CAPACITY);
		// The tag carries logId, for example SplitMessageReceiver.7, so log lines from different
		// receivers can be told apart.
		this.TAG = String.format("%s.%d", this.getClass().getSimpleName(), logId);
	}
	
	public void reset(){
		messages.clear();
	}
	
	public WifiMessage receiveMessage(WifiMessage message){
		if (message.type == MessageType.SPLIT_MESSAGE) {
			if (message.payload == null || message.payload.length < SPLIT_HEADER_SIZE) {
				logger.error(TAG, "split message too short to contain a split header");
				return null;
			}

			SplitMessage.SplitMessageData data = SplitMessage.getData(message);

			// Rejects an index past the declared last index, such as index 3 with max 2.
			if (data.max < 0 || data.index < 0 || data.index > data.max) {
				logger.error(TAG, String.format("splitId %d - invalid split index %d max %d", data.sequence, data.index, data.max));
				return null;
			}
			
			WifiMessage[] splitMessages = null;
			if (messages.containsKey(data.sequence)) {
				splitMessages = messages.get(data.sequence);
				// A piece whose max disagrees with the stored set is dropped and the set is left
				// unchanged.
				if (splitMessages.length != data.max + 1) {
					logger.error(TAG, String.format("splitId %d - max %d does not match list size %d", data.sequence, data.max, splitMessages.length));
					return null;
				}
			} else {
				splitMessages = new WifiMessage[data.max + 1];
				messages.put(data.sequence, splitMessages);
			}

			logger.debug(TAG, String.format("splitId %d - received message %d out of %d list size %d", data.sequence, data.index, data.max, splitMessages.length));
			
			// A repeated index overwrites the earlier piece in that slot.
			splitMessages[data.index] = message;

			// check to see if we have all of the split messages.
			boolean done = true;
			for (WifiMessage m : splitMessages) {
				if (m == null)
					done = false;
			}

			if (done) {
				logger.info(TAG, String.format("assembling message from split splitId %d", data.sequence));
				// The slots are already in index order, which assembleMessage requires.
				WifiMessage assembledMessage = SplitMessage.assembleMessage(Arrays.asList(splitMessages));
				messages.remove(data.sequence);
				return assembledMessage;
			}
		}
    	// Also reached for every non-split message and for every split set still waiting on
    	// pieces.
    	return null;
	}
}
