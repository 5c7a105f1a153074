/*
 * Names the transports a message can travel over; UDP and TCP pick a specific protocol.
 */
package com.altatec.wifilib.message;

public enum SendType {
	
	// used to send message to a logical set of devices.  this could be a broadcast address or a set of addresses.
	BROADCAST,
	
	// used by messages to indicate they may be either TCP or UDP and lets the system decide.
	DEFAULT,
	
	UDP,
	
	TCP
}
