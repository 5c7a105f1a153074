package com.altatec.utils;

public class StringUtils {

  private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

  // bytes to HEX string
  public static String bytesToHex(byte[] bytes) {
    return bytesToHexWithSpace(bytes, 0);
  }

  public static String bytesToHexWithSpace(byte[] bytes) {
    return bytesToHexWithSpace(bytes, 1);
  }

  private static String bytesToHexWithSpace(byte[] bytes, int numSpaces) {
    // Null or empty input gives an empty string.
    if (bytes == null || bytes.length == 0) {
      return "";
    }

    if (numSpaces < 0)
      numSpaces = 0;
    
    // each byte turns into 2 hex strings for nibbles and then X numbers of spaces, except for
    // the last one
    char[] hexChars = new char[bytes.length * (2+numSpaces) - numSpaces];
    for ( int j = 0; j < bytes.length; j++ ) {      
      int v = bytes[j] & 0xFF;
      // The high nibble is written first.
      hexChars[(numSpaces + 2) * j + 0] = hexArray[v >>> 4];
      hexChars[(numSpaces + 2) * j + 1] = hexArray[v & 0x0F];
      // for every character except the last one, add a space if numSpaces is positive
      if (j < bytes.length - 1 && numSpaces > 0) {
        hexChars[(numSpaces + 2) * j + 2] = ' ';
      }
    }
    return new String(hexChars);
  }

  // bytes to printable string
  public static String bytesToPrintableString(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "";
    }

    // One output character per input byte; bytes from 0x80 up and characters that fail the
    // printable test are shown as '.'.
    char[] printableChars = new char[bytes.length];
    for ( int i = 0; i < bytes.length; i++ ) {      
      char c = (char) bytes[i];
      if (bytes[i] >= 0 && isPrintableChar(c)) {
        printableChars[i] = c;
      } else {
        printableChars[i] = '.';
      }
    }
    return new String(printableChars);
  }

  // Printable character checker:
  // must be defined in UnicodeBlock, not an iso control character and not a special character.
  private static boolean isPrintableChar(char c) {
    Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
    return (!Character.isISOControl(c)) && (block != null) && (block != Character.UnicodeBlock.SPECIALS);
  }

  private StringUtils() {
    // Prevent instantiation of this utility class
  }
}
