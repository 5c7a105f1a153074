/*
 * Tuning constants for Sender and Receiver: sequence ids wrap at 1000, with backlog caps and
 * millisecond timings.
 */
package com.altatec.wifilib.reliability;

public class ReliabilityDefaults {
  public static final short MAX_SEQUENCE_ID = 1000;
  public static final int BACKED_UP_MAX_MESSAGE_SEND = 20;
  public static final int LAST_ACK_MAX_SEQUENCE_DIFF = 5;
  public static final int LAST_ACK_MAX_TIME_MILLIS = 60;
  public static final int UPDATE_TIME_MILLIS = 40;
}
