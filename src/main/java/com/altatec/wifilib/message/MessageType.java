/*
 * Maps each wire type code to an enum constant and back, and decides per type which transport
 * carries it and whether the reliable send path applies. The switches key on the numeric codes
 * rather than the constants, so changing a code means updating byteToEnum, getSendType and
 * sendUsesAnkiReliable together.
 */
package com.altatec.wifilib.message;

/** Defines the message types that can be used in device to device communication.
 */
public enum MessageType {
	// ordering / numbering of these matters!
	
    BROADCAST(1),
    PING_REQUEST(2),
    PING_RESPONSE(3),
    PING_DATA(4),
    APPLICATION_DATA(5),	// used for the application messages
    MULTI_MESSAGE(6),
    SPLIT_MESSAGE(7),
    ACK_MESSAGE(8),

    /**
     * Fallback for any unknown byte; its code 120 falls to the TCP default in getSendType.
     */
    INVALID(120);
    
    private byte value;
    
    MessageType(int packetCode){
    	value = (byte) packetCode;
    }
    
    public byte GetValue(){
    	return value;
    }
    
    /**
     * Any code outside 1 to 8, such as 0 or 9, yields INVALID rather than throwing.
     */
    public static MessageType byteToEnum(byte packetCode) {
    	MessageType retVal;
    	switch (packetCode){ 
    		case 1: retVal = BROADCAST; break;
    		case 2: retVal = PING_REQUEST; break;
    		case 3: retVal = PING_RESPONSE; break;
    		case 4: retVal = PING_DATA; break;
    		case 5: retVal = APPLICATION_DATA; break;
    		case 6: retVal = MULTI_MESSAGE; break;
    		case 7: retVal = SPLIT_MESSAGE; break;
    		case 8: retVal = ACK_MESSAGE; break;
    		default: retVal = INVALID; 
		}
		return retVal;
    }
    
    /**
     * Only BROADCAST uses the broadcast transport; codes 2 to 8 go over UDP, leaving INVALID as
     * the only type that ends up on TCP.
     */
    public SendType getSendType() {
    	SendType sendType;
    	switch(value){
    	case 1: sendType = SendType.BROADCAST; break;
    	case 2: sendType = SendType.UDP; break;
    	case 3: sendType = SendType.UDP; break;
    	case 4: sendType = SendType.UDP; break;
    	case 5: sendType = SendType.UDP; break;
    	case 6: sendType = SendType.UDP; break;
    	case 7: sendType = SendType.UDP; break;
    	case 8: sendType = SendType.UDP; break;

    	default: sendType = SendType.TCP;
    	}
    	return sendType;
    }
    
    /**
     * True only for ping request, ping response, ping data and application data, and then only
     * while MessageDefaults.CONNECTION_TYPE is UDP; multi, split and ack messages always return
     * false.
     */
    public boolean sendUsesAnkiReliable()
    {
    	switch(value){
    	case 2: return MessageDefaults.CONNECTION_TYPE == SendType.UDP;
    	case 3: return MessageDefaults.CONNECTION_TYPE == SendType.UDP;
    	case 4: return MessageDefaults.CONNECTION_TYPE == SendType.UDP;
    	case 5: return MessageDefaults.CONNECTION_TYPE == SendType.UDP;
      	default: return false;
    	}
    }
    
    /**
     * Among the defined constants, only INVALID returns true.
     */
    public boolean sendsTcp(){
    	return getSendType() == SendType.TCP;
    }
}
