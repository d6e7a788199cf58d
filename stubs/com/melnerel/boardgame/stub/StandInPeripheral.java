/*
 * Simulates one BLE board or dice peripheral for Robolectric tests. The constructor registers a
 * connection interceptor, so each connectGatt to its address builds a Link. The Link takes the
 * app's callback from the shadow, puts itself in its place, and replays each event to the app
 * through posts to the main looper. Tests must therefore idle the main looper to see any answer.
 * pushNotification sends through the current link, so call it only after a connection.
 */
package com.melnerel.boardgame.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melnerel.boardgame.sdk.Fragmenter;
import com.melnerel.boardgame.sdk.TransportSpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the board and the dice, which are devices and are not rebuilt: a plain BLE
 * peripheral on Robolectric's Bluetooth host, left out of the packaged jar. It offers the transport
 * service of TransportSpec and answers every GATT call later, posted to the main looper, as a
 * device's stack does (Robolectric's own GATT answers inside the call). It echoes each request
 * message that it reassembles as a response on the request characteristic, pushes notifications
 * on the notify characteristic and advertises to running scans.
 */
public final class StandInPeripheral {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** The GATT database; tests may change it before a link discovers it. */
    public final BluetoothGattService service =
        new BluetoothGattService(TransportSpec.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /** The largest ATT MTU that this peripheral accepts. */
    public int maxMtu = 517;
    /** The status that this peripheral's stack answers an MTU exchange with. */
    public int mtuStatus = BluetoothGatt.GATT_SUCCESS;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String name;
    private Link link;

    public StandInPeripheral(String address, String name) {
        this.name = name;
        service.addCharacteristic(characteristic(TransportSpec.REQUEST_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(TransportSpec.NOTIFY_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> link = new Link(gatt));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** One connectable advertisement carrying the name, to every scan that is running now. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // AD structures: flags (LE general discoverable, no BR/EDR), then the complete local name.
        data.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.write(nameBytes, 0, nameBytes.length);
        // Event type: connectable (bit 0), legacy advertising (bit 4).
        ScanResult result = new ScanResult(device, 0x11, BluetoothDevice.PHY_LE_1M,
            ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT,
            -60, ScanResult.PERIODIC_INTERVAL_NOT_PRESENT,
            ScanRecord.parseFromBytes(data.toByteArray()), SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            main.post(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Sends a message on the notify characteristic of the current link. */
    public void pushNotification(byte[] message) {
        link.send(service.getCharacteristic(TransportSpec.NOTIFY_CHARACTERISTIC_UUID), message);
    }

    /** One GATT link: Robolectric calls it inside each request, and it answers the app later. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final Fragmenter fragmenter = new Fragmenter("StandIn");
        private int mtu = 23;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.setPhy(BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_2M);
            shadow.setGattCallback(this);
            shadow.notifyConnection(device.getAddress());
        }

        void send(BluetoothGattCharacteristic characteristic, byte[] message) {
            for (byte[] frame : fragmenter.fragmentMessage(message, mtu - 3)) {
                main.post(() -> app.onCharacteristicChanged(gatt, characteristic, frame));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            if (mtuStatus == BluetoothGatt.GATT_SUCCESS) mtu = Math.min(requested, maxMtu);
            main.post(() -> app.onMtuChanged(g, mtu, mtuStatus));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] message = fragmenter.defragMessage(characteristic.getValue());
            main.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (message != null) send(characteristic, message);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            // The link parameters that the stack picks for each priority: 15, 45 or 100 ms
            // intervals, with a 5 s supervision timeout.
            int priority = shadow.getConnectionPriority();
            int newInterval = priority == BluetoothGatt.CONNECTION_PRIORITY_HIGH ? 12
                : priority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER ? 80 : 36;
            // A device reports the latency and supervision timeout that it agreed on. Here the
            // latency is always 0 and the timeout always 500, whatever was asked, and only the
            // interval follows the priority.
            main.post(() -> app.onConnectionUpdated(g, newInterval, 0, 500, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            main.post(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            main.post(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }
    }
}
