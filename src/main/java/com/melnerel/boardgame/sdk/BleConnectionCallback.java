/*
 * Receives connection state, notification and response payloads, and error messages from a
 * BleConnection.
 */
package com.melnerel.boardgame.sdk;

public interface BleConnectionCallback {
    void onConnectionStateChanged(BleConnection.ConnectionState state);
    void onConnectionStateChanged(String deviceAddress);
    void onNotificationReceived(byte[] data);
    void onResponseReceived(byte[] data);
    void onError(String message);
}
