/*
 * Receives adapter state changes, forwarded scan results, and scan errors from BleAdapter.
 */
package com.melnerel.boardgame.sdk;

public interface BleAdapterCallback {
    void onStateChanged(int state);
    void onScanResult(String deviceAddress, String name, int rssi);
    void onScanError(int errorCode, String message);
}
