/*
 * Fixes the message-layer limits: a 1400-byte maximum message, split ids from 0 to 20000, and UDP
 * as the reliable-send transport.
 */
package com.altatec.wifilib.message;

public class MessageDefaults {
	
	public static final int MAX_MESSAGE_SIZE = 1400;
	
	public static final int SPLIT_MESSAGE_MAX_SPLIT_ID = 20000;
	
	// space reserved per split message for the split header
	public static final int SPLIT_MESSAGE_PADDING_SIZE = 20; 
	
	public static final SendType CONNECTION_TYPE = SendType.UDP;
	
}
