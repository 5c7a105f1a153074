/*
 * Lists the lifecycle states of a connection; toString returns a capitalized display name rather
 * than the constant name.
 */
package com.altatec.wifilib;

public enum ConnectionState
{
	DISCONNECTED("Disconnected"),
	ADVERTISING("Advertising"),
	CONNECTING("Connecting"),
	CONNECTED("Connected");
	
	private final String mName;
	
	private ConnectionState(String stateString)
	{
		mName = stateString;
	}
	
	@Override
	public String toString()
	{
		return mName;
	}
}
