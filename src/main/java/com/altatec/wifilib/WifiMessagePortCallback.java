/*
 * Defines the hooks a client supplies to receive messages, advertisement changes, connection
 * changes, ping statistics, errors and Wi-Fi state from the message port. Every hook has an empty
 * default body, so a subclass overrides only the events it handles. The class is abstract, so it
 * must be subclassed, even anonymously, before it can be passed in.
 */
package com.altatec.wifilib;

public abstract class WifiMessagePortCallback {

    /**
     * Called when a message is received from a given connection.
     * @param connectionId The id of the connection
     * @param data The data of the message
     */
    public void onReceiveMessage(long connectionId, byte[] data) {}

    /**
     * Called when we receive a new advertisement from a connection.
     * @param connectionId The assigned connection ID for the connection that was discovered.
     * @param advertisement Data contained in the advertisement message sent out for the given connection
     * This may be called multiple times for the same connectionID.
     */
    public void onReceiveNewAdvertisement(long connectionId, byte[] advertisement) {}
    
    /**
     * Counterpart to onReceiveNewAdvertisement, reported with the same connection id once
     * advertisements from that connection are treated as gone.
     */
    public void onAdvertisementLost(long connectionId) {}

    /**
     * Called on a successful connection to the given connectionId.
     */
    public void onConnected(long connectionId) {}

    /**
     * Called when the given connectionId was disconnected.
     */
    public void onDisconnected(long connectionId) {}

    /**
     * Provides a snapshot of the ping statistics for its given connection.
     * @param connectionId - the given connection that this data applies to.
     * @param averagePingTime - the average amount of time it takes for a ping request to complete.
     * @param maxPingTime - the maximum ping time that has been seen for this connection.
     */
    public void onPingResultReady(long connectionId, int averagePingTime, int maxPingTime) {}

    /**
     * Called when an exception or error occurred with the WifiMessagePort
     * @param exception the exception that occured.
     */
    public void onException(Exception exception) {}

    /**
     * Called when the wifi interface changes state to enabled or disabled.
     */
    public void onWifiEnabled() {}
    /**
     * Paired with onWifiEnabled; like every hook here it does nothing unless overridden.
     */
    public void onWifiDisabled() {}
}
