/*
 * Resolves an address string to a BluetoothDevice through the default adapter, returning null
 * instead of calling getRemoteDevice, which throws on a malformed address, or running without any
 * adapter.
 */
package com.melnerel.boardgame.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BleUtils {
    private BleUtils() {}

    /**
     * The default adapter's device for the address, or null when there is no adapter or the
     * address is not a valid Bluetooth address.
     */
    static BluetoothDevice getDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return adapter.getRemoteDevice(address);
    }
}
