/*
 * Counts sends and acks for one message and records when each first happened, with 0 meaning not
 * yet. saveStats adds the two counts and the first-send-to-first-ack time to running statistics
 * only when both times are set. It then clears everything, so the same object can track the next
 * message that reuses the slot.
 */
package com.altatec.wifilib.reliability;

import com.altatec.utils.RunningStat;

public class MessageStats {
  int sends;
  int acks;
  long firstSendTimeMillis;
  long firstAckTimeMillis;

  public void clear() {
    sends = 0;
    acks = 0;
    firstSendTimeMillis = 0;
    firstAckTimeMillis = 0;
  }

  public void increaseSends(long currentTimeMillis) {
    sends = sends + 1;
    if (firstSendTimeMillis == 0) {
      firstSendTimeMillis = currentTimeMillis;
    }
  }

  public void increaseAcks(long currentTimeMillis) {
    acks = acks + 1;
    if (firstAckTimeMillis == 0) {
      firstAckTimeMillis = currentTimeMillis;
    }
  }

  /**
   * Example: first send at 1000 and first ack at 1040 gives 40; the result is 0 when either time
   * is unset.
   */
  public long getDiff() {
    if (firstSendTimeMillis != 0 && firstAckTimeMillis != 0) {
      return firstAckTimeMillis - firstSendTimeMillis;
    }
    return 0;
  }

  public void saveStats (RunningStat sendsStats, RunningStat acksStats, RunningStat timeToAckStats) {
    // Add stats if both fields are set
    if (firstSendTimeMillis != 0 && firstAckTimeMillis != 0) {
      sendsStats.Push(sends);
      acksStats.Push(acks);
      timeToAckStats.Push(firstAckTimeMillis - firstSendTimeMillis);
    }
    clear();
  }

}
