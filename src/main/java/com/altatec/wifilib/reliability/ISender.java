/*
 * Sink to which a WifiMessage is handed for transmission.
 */
package com.altatec.wifilib.reliability;

import com.altatec.wifilib.message.WifiMessage;

public interface ISender {

  void sendMessage(final WifiMessage message);

}
