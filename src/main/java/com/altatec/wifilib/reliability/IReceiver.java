/*
 * Callback through which a received WifiMessage is handed onward.
 */
package com.altatec.wifilib.reliability;

import com.altatec.wifilib.message.WifiMessage;

public interface IReceiver {

  void receiveMessage(final WifiMessage message);

}
