/*
 * Holds every outgoing message in a slot indexed by its sequence id until a cumulative ack covers
 * it. It resends the unacked range, packed into multi messages, through the wrapped ISender.
 * sendMessage stamps the next id, which wraps at MAX_SEQUENCE_ID, and transmits at once unless
 * more than LAST_ACK_MAX_SEQUENCE_DIFF messages are unacked. update retransmits when the oldest
 * unacked message is unsent or was first sent over UPDATE_TIME_MILLIS ago. receiveAck advances
 * lastAckedSequenceId and records per-message counts in statBuffer, whose totals reset logs.
 */
package com.altatec.wifilib.reliability;

import com.altatec.utils.RunningStat;
import com.altatec.utils.logging.ILogger;
import com.altatec.wifilib.message.MultiMessage;
import com.altatec.wifilib.message.WifiMessage;

import java.util.ArrayList;
import java.util.List;

/*
* This class takes messages to send reliably.
* User must call update periodically to handle resending of unacked messages.
*  */
public class Sender implements ISender {
    ISender iSender;
    ILogger logger;
    RunningStat sends;
    RunningStat acks;
    RunningStat timeToAck;
    /**
     * Holds the message last given each id; acked entries are not cleared but skipped by range,
     * until reset or until the id comes round again.
     */
    WifiMessage[] buffer;
    MessageStats[] statBuffer;
    /**
     * Highest id acked cumulatively; the value MAX_SEQUENCE_ID (1000), outside the id range, means
     * nothing has been acked yet.
     */
    volatile short lastAckedSequenceId;
    volatile short nextSequenceId;
    String TAG;
    int extraSendCount;

    public Sender(ISender iSender_, ILogger logger_, long logId_) {
      iSender = iSender_;
      logger = logger_;
      sends = new RunningStat();
      acks = new RunningStat();
      timeToAck = new RunningStat();
      buffer = new WifiMessage[ReliabilityDefaults.MAX_SEQUENCE_ID];
      statBuffer = new MessageStats[ReliabilityDefaults.MAX_SEQUENCE_ID];
      // With lastAcked at 1000, the scans and range checks treat ids 0 to nextSequenceId - 1 as
      // unacked, because every loop starting at 1001 runs zero times.
      lastAckedSequenceId = ReliabilityDefaults.MAX_SEQUENCE_ID;
      TAG = String.format("%s.%d", this.getClass().getSimpleName(), logId_);
    }

    public void reset() {
      synchronized (buffer) {
        for (int i=0; i< ReliabilityDefaults.MAX_SEQUENCE_ID; i++) {
          buffer[i] = null;
          if (statBuffer[i] != null) {
            // saveStats folds any completed counts into the running stats and zeroes the slot, so
            // the stats objects stay allocated but empty.
            statBuffer[i].saveStats(sends,acks,timeToAck);
          }
        }
      }
      sends.LogStats("Sender.NumPerMsgsSends", logger);
      acks.LogStats("Sender.NumPerMsgsAcks", logger);
      timeToAck.LogStats("Sender.TimeToAckMillis", logger);
      logger.event("Sender.ExtraSends", String.format("%d", extraSendCount));

      sends.Clear();
      acks.Clear();
      timeToAck.Clear();
      extraSendCount = 0;
      lastAckedSequenceId = ReliabilityDefaults.MAX_SEQUENCE_ID;
      nextSequenceId = 0;
    }

    @Override
    public void sendMessage(final WifiMessage message) {
      // The id is written onto the caller's message object, and then the counter wraps: 998, 999,
      // 0.
      message.sequenceId = nextSequenceId++;
      if (nextSequenceId >= ReliabilityDefaults.MAX_SEQUENCE_ID) {
        nextSequenceId = 0;
      }
      logger.verbose(TAG, String.format("accepting new message to the buffer %s", message.toString()));
      synchronized (buffer) {
        // Once ids wrap, a slot is reused: the earlier message's counts are saved and cleared
        // before the new message starts using the object.
        if (statBuffer[message.sequenceId] == null) {
          statBuffer[message.sequenceId] = new MessageStats();
        } else {
          statBuffer[message.sequenceId].saveStats(sends,acks,timeToAck);
        }
        buffer[message.sequenceId] = message;
      }
      // Sends at once only while at most 5 messages are unacked; past that, update alone drives
      // sending, capped at 20 messages a call.
      if (!isBackedUp()) {
        sendUnackedMessages();
      }
    }

    /**
     * Each call sends the whole unacked range again, not just the newest message.
     */
    private boolean sendUnackedMessages() {
      // return false if we couldn't send anything. False says we didnt send anything
      boolean didSomething = false;
      List<WifiMessage> messagesToSend = getUnackedMessages();
      if (messagesToSend.size() != 0) {
        final List<WifiMessage> multiMessages = MultiMessage.packIntoMultiMessages(messagesToSend);
        logger.verbose(TAG, String.format("multi message for send %d, app messages to send %d",
            multiMessages.size(), messagesToSend.size()));
        for (final WifiMessage multiMessage : multiMessages) {
          iSender.sendMessage(multiMessage);
        }
        if (multiMessages.size() > 0) {
          didSomething = true;
        }
      }
      return didSomething;
    }


    /**
     * Takes the buffered messages from lastAckedSequenceId + 1 to nextSequenceId - 1 in id order
     * and counts a send for each. Example: lastAcked 997 with next 2 takes the wrap branch and
     * yields 998, 999, 0, 1; lastAcked 5 with next 9 yields 6, 7, 8.
     */
    private List<WifiMessage> getUnackedMessages() {
      long currentTimeMillis = System.currentTimeMillis();
      int maxMessagesToSend = ReliabilityDefaults.MAX_SEQUENCE_ID;
      if (isBackedUp()) {
        maxMessagesToSend = ReliabilityDefaults.BACKED_UP_MAX_MESSAGE_SEND;
      }

      ArrayList<WifiMessage> messagesToSend = new ArrayList<>(maxMessagesToSend);

      synchronized (buffer) {
        // sequence ids wrapped around: send up to the end of the buffer, then from 0
        if (nextSequenceId  < lastAckedSequenceId) {
          for (int i = lastAckedSequenceId + 1; i < ReliabilityDefaults.MAX_SEQUENCE_ID; i++) {
            if (buffer[i] != null) {
              messagesToSend.add(buffer[i]);
              // statBuffer[i] cannot be null here, because sendMessage fills the stats slot
              // whenever it fills the message slot and reset never nulls stats.
              statBuffer[i].increaseSends(currentTimeMillis);
              logger.verbose(TAG, String.format("about to send %s", buffer[i].toString()));

              if (messagesToSend.size() >= maxMessagesToSend) {
                break;
              }
            }
          }

          if (messagesToSend.size() < maxMessagesToSend) {
            for (int i = 0; i < nextSequenceId; i++) {
              if (buffer[i] != null) {
                messagesToSend.add(buffer[i]);
                statBuffer[i].increaseSends(currentTimeMillis);
                logger.verbose(TAG, String.format("about to send %s", buffer[i].toString()));

                if (messagesToSend.size() >= maxMessagesToSend) {
                  break;
                }
              }
            }
          }
        } else {
          for (int i = lastAckedSequenceId + 1; i < nextSequenceId; i++) {
            if (buffer[i] != null) {
              messagesToSend.add(buffer[i]);
              statBuffer[i].increaseSends(currentTimeMillis);
              logger.verbose(TAG, String.format("about to send %s", buffer[i].toString()));

              if (messagesToSend.size() >= maxMessagesToSend) {
                break;
              }
            }
          }
        }
      }
      return messagesToSend;
    }

    /**
     * A cumulative ack strictly inside (lastAcked, next), taken circularly, becomes the new
     * lastAckedSequenceId, and each id it newly covers gets an ack recorded. Example: lastAcked
     * 997, next 2, ack 0 records acks on 998, 999 and 0.
     */
    public void receiveAck(short receivedSequenceId) {
      long currentTimeMillis = System.currentTimeMillis();
      // after first message Last acked should be valid seq id.
      short tempLastAckedSequenceId = lastAckedSequenceId;

      synchronized (buffer) {
        if (isSequenceIdInRange(receivedSequenceId, tempLastAckedSequenceId, nextSequenceId)) {
          lastAckedSequenceId = receivedSequenceId;
          logger.debug(TAG, String.format("receive ack %d",receivedSequenceId));
          // With the sentinel 1000 this test fails and the first wrap loop starts at 1001 and runs
          // zero times, so only ids 0 to receivedSequenceId are counted.
          if (receivedSequenceId > tempLastAckedSequenceId) {
            for (int i = tempLastAckedSequenceId + 1; i <= receivedSequenceId; i++) {
              if (statBuffer[i] != null) {
                statBuffer[i].increaseAcks(currentTimeMillis);
              }
            }
          } else {
            for (int i = tempLastAckedSequenceId + 1; i < ReliabilityDefaults.MAX_SEQUENCE_ID; i++) {
              if (statBuffer[i] != null) {
                statBuffer[i].increaseAcks(currentTimeMillis);
              }
            }

            for (int i = 0; i <= receivedSequenceId; i++) {
              if (statBuffer[i] != null) {
                statBuffer[i].increaseAcks(currentTimeMillis);
              }
            }
          }
        } else {
          // Repeated or stale acks, including one equal to the current lastAckedSequenceId, leave
          // the ack position unchanged.
          logger.verbose(TAG, String.format("ack not accepted %d",receivedSequenceId));

          // record the ack for an old message
          if (receivedSequenceId >= 0 && receivedSequenceId < ReliabilityDefaults.MAX_SEQUENCE_ID
              && statBuffer[receivedSequenceId] != null) {
            statBuffer[receivedSequenceId].increaseAcks(currentTimeMillis);
          }
        }
      }
    }

    /**
     * Circular distance between the two ids. Example: lastAcked 997, next 2 gives 2 - 997 - 1 =
     * -996, plus 1000 = 4, which counts 998, 999, 0 and 1.
     */
    public int getUnackedMessageCount() {
      int diff = nextSequenceId - lastAckedSequenceId -1;
      if (lastAckedSequenceId == ReliabilityDefaults.MAX_SEQUENCE_ID) {
        // nothing acked yet: every id from 0 is unacked
        diff = nextSequenceId;
      }

      if (diff < 0) {
        diff += ReliabilityDefaults.MAX_SEQUENCE_ID;
      }
      return diff;
    }

    public boolean isBackedUp() {
      return getUnackedMessageCount() > ReliabilityDefaults.LAST_ACK_MAX_SEQUENCE_DIFF;
    }

    /**
     * Looks only at the oldest unacked id; lastAcked 999 and the sentinel 1000 both map to slot 0.
     * Age is measured from the first send, so once that message is over 40 ms old, every update
     * call resends until it is acked.
     */
    private boolean hasMessageToSend() {
      boolean shouldSend = false;
      int ack = lastAckedSequenceId +1;

      if (ack >= ReliabilityDefaults.MAX_SEQUENCE_ID) {
        ack = 0;
      }

      if (ack != nextSequenceId) {
        if (statBuffer[ack] != null) {
          long firstSendTimeMillis = statBuffer[ack].firstSendTimeMillis;
          if (0 == firstSendTimeMillis) {
            shouldSend = true;
          } else {
            long currentTimeMillis = System.currentTimeMillis();
            int diffTimeMillis = (int)(currentTimeMillis - firstSendTimeMillis);
            if (diffTimeMillis > ReliabilityDefaults.UPDATE_TIME_MILLIS) {
              shouldSend = true;
            }
          }
        }
      }
      return shouldSend;
    }

    /**
     * extraSendCount counts the update calls that actually sent something.
     */
    public void update() {
      if (hasMessageToSend()) {
        boolean hadSomethingToSend = sendUnackedMessages();
        if (hadSomethingToSend) {
          extraSendCount++;
        }
      }
    }

    /**
     * Strict circular interval test. Example: last 5, next 9 accepts 6 to 8; last 997, next 2
     * accepts 998, 999, 0, 1; the sentinel 1000 with next 3 accepts 0 to 2.
     */
    private static boolean isSequenceIdInRange(short sequenceId, short tempLastAckedSequenceId, short nextSequenceId) {
      if (nextSequenceId > tempLastAckedSequenceId) {
        if (tempLastAckedSequenceId < sequenceId && sequenceId < nextSequenceId) {
          return true;
        }
      } else {
        if ((tempLastAckedSequenceId <sequenceId && sequenceId < ReliabilityDefaults.MAX_SEQUENCE_ID) ||
            (0 <= sequenceId && sequenceId < nextSequenceId)) {
          return true;
        }
      }
      return false;
    }

  }
