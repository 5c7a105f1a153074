/*
 * Encodes and decodes one packet: a 13-byte header (magic, type byte, big-endian payload length,
 * sequence id, last-acked id) followed by the payload. getPacket writes that layout. The
 * ByteBuffer constructor reads it back, and gives an INVALID message with an empty payload when
 * the magic or size is wrong. The static helpers read single header fields straight from a raw
 * array, so a caller can check a header and learn the full packet length before the payload has
 * arrived. toString and the hex helper render messages for logging.
 */
package com.altatec.wifilib.message;

import com.altatec.wifilib.Defaults;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WifiMessage {

  public final MessageType type;
  public final byte[] payload;
  /**
   * Not final because Sender stamps the id after construction; both ids are 16-bit and take two
   * header bytes each.
   */
  public short sequenceId;
  public short lastAckedSequenceId;

  @Override
  public String toString() {
    String ret = this.getClass().getName();
    ret += " type " + type;
    ret += " sequenceId " + sequenceId;
    ret += " lastAckedSequenceId " + lastAckedSequenceId;

    ret += " byte size " + payload.length;
    ret += " '" + bytesToHexWithSpace(payload) + "'";

    return ret;
  }

  public WifiMessage(ByteBuffer packet) {
    byte[] packetBuffer = packet.array();
    // The magic test also rejects arrays under four bytes; the length test keeps the fixed-offset
    // header reads in range.
    if (arrayStartsWith(packetBuffer, MAGIC) && packetBuffer.length >= PACKET_PREFIX_LENGTH) {
      type = MessageType.byteToEnum(packetBuffer[MAGIC.length]);
      sequenceId = getSequenceIdFromByteArray(packetBuffer);
      lastAckedSequenceId = getLastAckedSequenceIdFromByteArray(packetBuffer);
      int payloadLength = getPayloadLengthFromByteArray(packetBuffer);
      // The payload is copied only if it fits within the buffer's limit: with limit 16 and a
      // length field of 5, 16 - 13 = 3 < 5, so the payload stays empty, as it does for a zero or
      // negative length.
      if (type == MessageType.INVALID || payloadLength <= 0 || packet.limit() - PACKET_PREFIX_LENGTH < payloadLength) {
        payload = new byte[]{};
      } else {
        payload = Arrays.copyOfRange(packetBuffer, PACKET_PREFIX_LENGTH, PACKET_PREFIX_LENGTH + payloadLength);
      }
    } else {
      type = MessageType.INVALID;
      payload = new byte[]{};
      sequenceId = 0;
      lastAckedSequenceId = 0;
    }
  }

  public WifiMessage(MessageType type_, final byte[] payload_) {
    type = type_;
    sequenceId = 0;
    lastAckedSequenceId = 0;
    // The payload is copied, so later changes to the caller's array do not alter the message; a
    // null payload throws.
    payload = Arrays.copyOf(payload_, payload_.length);
  }

  public WifiMessage(MessageType type_, final byte[] payload_, short sequenceId_, short lastAckedSequenceId_) {
    type = type_;
    sequenceId = sequenceId_;
    lastAckedSequenceId = lastAckedSequenceId_;
    payload = Arrays.copyOf(payload_, payload_.length);
  }

  private static boolean arrayStartsWith(byte[] array, byte[] prefix) {
    boolean startsWith = false;
    if (array.length >= prefix.length) {
      startsWith = true;
      for (int i =0; i < prefix.length; i++) {
        if (array[i] != prefix[i]) {
          startsWith = false;
          break;
        }
      }
    }
    return startsWith;
  }

  public static byte[] arrayConcat(byte[] a, byte[] b) {
    int aLen = a.length;
    int bLen = b.length;
    byte[] c = new byte[aLen+bLen];
    System.arraycopy(a, 0, c, 0, aLen);
    System.arraycopy(b, 0, c, aLen, bLen);
    return c;
  }

  private static final byte[] MAGIC = new byte[]{(byte) 'A', (byte) 'N', (byte) 'K', (byte) 'I'};

  // Header layout: magic, type (1 byte), payload length (4), sequence id (2), last acked sequence id (2)
  private static final int TYPE_OFFSET = MAGIC.length;
  private static final int LENGTH_OFFSET = TYPE_OFFSET + 1;
  private static final int SEQUENCE_ID_OFFSET = LENGTH_OFFSET + 4;
  private static final int LAST_ACKED_SEQUENCE_ID_OFFSET = SEQUENCE_ID_OFFSET + 2;
  /**
   * The offsets come to type 4, length 5, sequence id 9 and last acked 11, so the header is 13
   * bytes.
   */
  public static final int PACKET_PREFIX_LENGTH = LAST_ACKED_SEQUENCE_ID_OFFSET + 2;

  /**
   * Checks the header only, so the payload need not have arrived yet. Requires the magic, a known
   * type, a non-negative length, and prefix plus length of at most MAX_DATAGRAM_SIZE.
   */
  public static boolean byteArrayIsValidWifiMessagePrefix(byte[] array) {
    boolean isValid = false;
    if (array != null && array.length >= PACKET_PREFIX_LENGTH) {
      if (arrayStartsWith(array,MAGIC)) {
        MessageType messageType = MessageType.byteToEnum(array[TYPE_OFFSET]);
        if (messageType != MessageType.INVALID) {
          int payloadLength = getPayloadLengthFromByteArray(array);
          if (payloadLength >= 0 && payloadLength <= Defaults.MAX_DATAGRAM_SIZE - PACKET_PREFIX_LENGTH) {
            isValid = true;
          }
        }
      }
    }
    return isValid;
  }

  /**
   * wrap with an offset sets the position to LENGTH_OFFSET, so getInt reads bytes 5 to 8
   * big-endian: 00 00 01 00 gives 256. The value is not range-checked and can be negative.
   */
  public static int getPayloadLengthFromByteArray(byte[] array) {
    ByteBuffer buffer = ByteBuffer.wrap(array, LENGTH_OFFSET, 4)
        .order(ByteOrder.BIG_ENDIAN);
    return buffer.getInt();
  }

  protected static short getSequenceIdFromByteArray(byte[] array) {
    ByteBuffer buffer = ByteBuffer.wrap(array, SEQUENCE_ID_OFFSET, 2)
        .order(ByteOrder.BIG_ENDIAN);
    return buffer.getShort();
  }

  protected static short getLastAckedSequenceIdFromByteArray(byte[] array) {
    ByteBuffer buffer = ByteBuffer.wrap(array, LAST_ACKED_SEQUENCE_ID_OFFSET, 2)
        .order(ByteOrder.BIG_ENDIAN);
    return buffer.getShort();
  }

  public int getPacketLength() {
    return PACKET_PREFIX_LENGTH + payload.length;
  }

  /**
   * Trusts the header: a length field of 20 gives 33 without checking that the array holds that
   * many bytes.
   */
  public static int getPacketLengthFromByteArray(byte[] array) {
    final int payloadLength = getPayloadLengthFromByteArray(array);
    return PACKET_PREFIX_LENGTH + payloadLength;
  }

  public final ByteBuffer getPacket() {
    ByteBuffer buffer = ByteBuffer.allocate(getPacketLength())
        .order(ByteOrder.BIG_ENDIAN);
    buffer.put(MAGIC);
    buffer.put(type.GetValue());
    buffer.putInt(payload.length);
    buffer.putShort(sequenceId);
    buffer.putShort(lastAckedSequenceId);
    buffer.put(payload);
    ((Buffer) buffer).flip();
    // After the flip the limit equals the bytes written and the position is zero, so a reader gets
    // the whole packet.
    return buffer;
  }

  private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

  public static String bytesToHexWithSpace(byte[] bytes) {
    return bytesToHexWithSpace(bytes,1);
  }

  private static String bytesToHexWithSpace(byte[] bytes, int spaceSize) {
    if (bytes == null || bytes.length == 0) {
      return "";
    }

    if (spaceSize < 0) {
      spaceSize = 0;
    }

    // Each byte takes two hex digits, and every byte but the last is followed by spaceSize
    // separator chars: 3 bytes with spaceSize 1 need 2 + 2*3 = 8 chars, as in 0A 1B 2C.
    char[] hexChars = new char[2+(bytes.length-1)*(spaceSize+2)];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[(spaceSize+2)*j] = hexArray[v >>> 4];
      hexChars[(spaceSize+2)*j + 1] = hexArray[v & 0x0F];
      if (j<(bytes.length-1) && spaceSize>0) {
        hexChars[(spaceSize + 2) * j + 2] = ' ';
      }
    }
    return new String(hexChars);
  }


}
