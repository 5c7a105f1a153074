/*
 * Delivers incoming messages to the next IReceiver strictly in sequence order and reports progress
 * through an ISender. receiveMessage unpacks multi messages, passes on only a message whose id
 * directly follows lastAckedSequenceId, drops any other, and then flags that an ack is due. When
 * the flag is set, update sends one ACK_MESSAGE carrying lastAckedSequenceId and clears the flag.
 */
package com.altatec.wifilib.reliability;

import com.altatec.utils.logging.ILogger;
import com.altatec.wifilib.message.MessageType;
import com.altatec.wifilib.message.MultiMessage;
import com.altatec.wifilib.message.WifiMessage;

import java.util.List;

public class Receiver implements IReceiver {
  ISender iSender;
  IReceiver iReceiver;
  ILogger logger;
  volatile short lastAckedSequenceId;
  volatile boolean shouldSendAckMessage;
  String TAG;
  int extraAckCount;

  public Receiver(IReceiver iReceiver_, ISender iSender_, ILogger logger_, long logId_) {
    iReceiver = iReceiver_;
    iSender = iSender_;
    logger = logger_;
    // Starting at MAX_SEQUENCE_ID - 1 (999) makes 0 the first id accepted.
    lastAckedSequenceId = ReliabilityDefaults.MAX_SEQUENCE_ID -1;
    shouldSendAckMessage = false;
    TAG = String.format("%s.%d",this.getClass().getSimpleName(),logId_);
  }

  public void reset() {
    logger.event("Receiver.ExtraAcks", String.format("%d",extraAckCount));
    lastAckedSequenceId = ReliabilityDefaults.MAX_SEQUENCE_ID -1;
    extraAckCount = 0;
    shouldSendAckMessage = false;
  }

  @Override
  public void receiveMessage(final WifiMessage message) {
    if (message.type != MessageType.MULTI_MESSAGE) {
      receiveSingleMessage(message);
    } else {
      final List<WifiMessage> messages = MultiMessage.unpackFromMultiMessage(message);
      for (final WifiMessage wifiMessage : messages) {
        receiveSingleMessage(wifiMessage);
      }
    }
    // Set even when every message was a duplicate or out of order, so the peer is told the current
    // position again.
    shouldSendAckMessage = true;
  }

  private void receiveSingleMessage(final WifiMessage message) {
    if (isSequenceIdNext(lastAckedSequenceId, message.sequenceId)) {
      lastAckedSequenceId = message.sequenceId;
      logger.verbose(TAG, String.format("message received my sequence id %d", lastAckedSequenceId));
      iReceiver.receiveMessage(message);
    } else {
      logger.verbose(TAG, String.format("message out of sequence id %d", lastAckedSequenceId));
    }
  }

  /**
   * Reading the id clears the pending flag, so update sends no ack until another message arrives.
   */
  public short getLastAckedSequenceId() {
    shouldSendAckMessage = false;
    return lastAckedSequenceId;
  }

  public void update() {
    if (shouldSendAckMessage) {
      extraAckCount++;
      long currentTimeMillis = System.currentTimeMillis();
      logger.verbose(TAG, String.format("sending ack message at %d with lastAckedSequenceId %d", currentTimeMillis, lastAckedSequenceId));

      // Carries sequence id 0 and an empty payload; the ack value travels in the last-acked header
      // field.
      WifiMessage wifiMessage = new WifiMessage(MessageType.ACK_MESSAGE, new byte[0], (short) 0, lastAckedSequenceId);
      iSender.sendMessage(wifiMessage);
      shouldSendAckMessage = false;
    }
  }

  /**
   * Accepts lastAcked + 1, or 0 after 999, since 999 + 1 - 1000 = 0; there is no gap tolerance.
   */
  private static boolean isSequenceIdNext(short lastAcked, short receivedMessage) {
    if ((lastAcked + 1) == receivedMessage || (lastAcked + 1) - ReliabilityDefaults.MAX_SEQUENCE_ID == receivedMessage) {
      return true;
    }
    return false;
  }
}
