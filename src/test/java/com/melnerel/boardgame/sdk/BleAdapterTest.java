/*
 * Checks BleAdapter and BleConnection against Robolectric's Bluetooth shadows and
 * StandInPeripheral devices: state broadcasts and lifetime, scan forwarding and counters, board
 * and dice setup, setup failures, framed writes, reassembly, link tuning and teardown. Each test
 * gets a fresh activity, set as UnityPlayer.currentActivity, with an adapter built on it, and one
 * Recorder collects every callback so tests compare whole event lists. Callbacks wait on the main
 * looper until idle() runs them, so several tests act on purpose between a call and idle().
 */
package com.melnerel.boardgame.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.melnerel.boardgame.stub.StandInPeripheral;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BleAdapterTest {
    static final String BOARD = "AA:BB:CC:DD:EE:01";
    static final String DIE1 = "AA:BB:CC:DD:EE:11";
    static final String DIE2 = "AA:BB:CC:DD:EE:12";
    static final String DIE3 = "AA:BB:CC:DD:EE:13";

    /** Records what the plugin hands to the game's callbacks. */
    static class Recorder implements BleAdapterCallback, BleConnectionCallback {
        /**
         * Events are plain strings in arrival order so whole sequences can be compared; payloads
         * are kept apart as byte arrays.
         */
        final List<String> events = new ArrayList<>();
        final List<byte[]> responses = new ArrayList<>();
        final List<byte[]> notifications = new ArrayList<>();
        @Override public void onStateChanged(int state) { events.add("state " + state); }
        @Override public void onScanResult(String address, String name, int rssi) { events.add("scan " + address + " '" + name + "' " + rssi); }
        @Override public void onScanError(int errorCode, String message) { events.add("scanError " + errorCode); }
        @Override public void onConnectionStateChanged(BleConnection.ConnectionState state) { events.add("enum " + state); }
        @Override public void onConnectionStateChanged(String state) { events.add(state); }
        @Override public void onNotificationReceived(byte[] data) { notifications.add(data); }
        @Override public void onResponseReceived(byte[] data) { responses.add(data); }
        /**
         * Searching from index 5 skips the bracket that closes "[BLE]" and keeps the message up to
         * the next one, so "[BLE][WRITE_REJECTED] text" becomes "[BLE][WRITE_REJECTED]" and tests
         * compare only the tag.
         */
        @Override public void onError(String message) { events.add(message.substring(0, message.indexOf(']', 5) + 1)); }
    }

    private ActivityController<Activity> controller;
    private final Recorder recorder = new Recorder();
    private BleAdapter adapter;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is tied to this activity's lifetime, and the shadow adapter is switched on
        // first so isBluetoothEnabled starts true.
        adapter = BleAdapter.newInstance(controller.get(), recorder);
    }

    @After
    public void tearDown() {
        // Some tests have already destroyed the adapter, so this second destroy must not throw.
        adapter.destroy();
        UnityPlayer.currentActivity = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothGatt gatt(String address) {
        // The shadow device keeps every BluetoothGatt opened to it; each connect opens a new one,
        // so the last is the current link.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /**
     * Connects a board and runs its setup, then clears the recorder so the test sees only its own
     * events.
     */
    private BleConnection connectedBoard() {
        new StandInPeripheral(BOARD, "Board");
        BleConnection connection = adapter.connect(BOARD, recorder);
        idle();
        recorder.events.clear();
        return connection;
    }

    @Test
    public void bluetoothStateReachesTheGameUntilDestroyed() {
        // 13 is STATE_TURNING_OFF; the second broadcast has no EXTRA_STATE and must reach the game
        // as BluetoothAdapter.ERROR.
        controller.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        controller.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals(Arrays.asList("state 13", "state " + BluetoothAdapter.ERROR), recorder.events);

        assertTrue(adapter.isBluetoothEnabled());
        // While Bluetooth is on nothing is started; once the shadow reports it off,
        // ACTION_REQUEST_ENABLE is started.
        adapter.requestEnableBluetooth();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(adapter.isBluetoothEnabled());
        adapter.requestEnableBluetooth();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // After destroy the state receiver forwards nothing, so the count stays at two, a scan
        // throws and both connect calls return null.
        adapter.destroy();
        controller.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals(2, recorder.events.size());
        assertThrows(IllegalStateException.class, adapter::startScan);
        assertNull(adapter.connect(BOARD, recorder));
        assertNull(adapter.connectDice(DIE1, recorder));
    }

    @Test
    public void destroyedWhenItsActivityFinishesNotWhenRecreated() {
        // recreate destroys and rebuilds the activity as on a configuration change, and the
        // adapter must survive it; the later plain destroy ends both adapters.
        controller.recreate();
        adapter.startScan();
        UnityPlayer.currentActivity = controller.get();
        BleAdapter second = BleAdapter.newInstance(controller.get(), recorder);
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, second::startScan);
        assertThrows(IllegalStateException.class, adapter::startScan);
    }

    @Test
    public void scanForwardsAdvertisementsUntilStopped() {
        StandInPeripheral board = new StandInPeripheral(BOARD, "Board");
        adapter.startScan();
        board.advertise();
        idle();
        assertEquals(Arrays.asList("scan " + BOARD + " 'Board' -60"), recorder.events);
        // raw counts every callback and forwarded counts what reached the game; one advertisement
        // gives one of each.
        assertTrue(adapter.getScanDiagnostics().contains("status=requested, raw=1, discardedCallbacks=0, cached=0, nonConnectable=0, forwarded=1"));
        adapter.stopScan();
        board.advertise();
        idle();
        assertEquals(1, recorder.events.size());
        assertTrue(adapter.getScanDiagnostics().contains("status=stopped"));
    }

    /**
     * Builds a raw ScanResult for BOARD with no scan record, hence the empty name, rssi -70 and
     * the given event type and timestamp; bit 0x01 of the event type marks it connectable.
     */
    private static ScanResult result(int eventType, long timestampNanos) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD);
        return new ScanResult(device, eventType, 1, 0, 255, 127, -70, 0, null, timestampNanos);
    }

    @Test
    public void scanFiltersAndErrors() {
        adapter.startScan();
        ScanCallback first = shadowOf(scanner()).getScanCallbacks().iterator().next();
        // The first result is forwarded; 0x10 lacks the connectable bit and counts as
        // nonConnectable; the third, the same device with timestamp 0, earlier than the first,
        // counts as cached and is not forwarded.
        first.onScanResult(1, result(0x11, 1L));
        first.onScanResult(1, result(0x10, 0L));
        first.onScanResult(1, result(0x11, 0L));
        assertEquals(Arrays.asList("scan " + BOARD + " '' -70"), recorder.events);
        assertTrue(adapter.getScanDiagnostics().contains("raw=3, discardedCallbacks=0, cached=1, nonConnectable=1, forwarded=1"));

        // A restart registers a new callback and resets the counters; the old callback's result
        // shows only as raw=1 and discardedCallbacks=1, and its failure sends no scanError.
        adapter.startScan();
        first.onScanResult(1, result(0x11, 0L));
        first.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(adapter.getScanDiagnostics().contains("raw=1, discardedCallbacks=1, cached=0, nonConnectable=0, forwarded=0"));
        // A failure on the current callback reaches the game as scanError 3 and sets
        // status=failed_3.
        shadowOf(scanner()).getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(adapter.getScanDiagnostics().contains("status=failed_3"));

        // With Bluetooth unsupported there is no default adapter, so startScan reports scanError
        // -1 instead of throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        adapter.startScan();
        assertEquals(Arrays.asList("scan " + BOARD + " '' -70", "scanError 3", "scanError -1"), recorder.events);
    }

    @Test
    public void boardConnectsThroughDiscoveryMtuAndSubscriptions() {
        StandInPeripheral board = new StandInPeripheral(BOARD, "Board");
        BleConnection first = adapter.connect(BOARD, recorder);
        idle();
        assertEquals(Arrays.asList("CONNECTING", "DISCOVER_SERVICES", "CONNECTED"), recorder.events);
        // The board's MTU exchange settled at 131, and frames are capped three bytes lower, at
        // 128.
        assertTrue(first.getTransportDiagnostics().contains("mtu=131, frameCap=128"));
        // A new link starts at the default MTU: a failed exchange keeps 23, not the last link's.
        first.disconnect();
        board.mtuStatus = BluetoothGatt.GATT_FAILURE;
        // connect on the existing object reopens its link with the activity as context.
        first.connect(controller.get());
        idle();
        assertEquals("CONNECTED", first.getConnectionState());
        assertTrue(first.getTransportDiagnostics().contains("mtu=23, frameCap=20"));

        // A second board connect disconnects the first and returns a new object; even the null
        // returned for a malformed address leaves the current board disconnected.
        BleConnection second = adapter.connect(BOARD, recorder);
        assertEquals("DISCONNECTED", first.getConnectionState());
        assertNotSame(first, second);
        assertNull(adapter.connect("not an address", recorder));
        assertEquals("DISCONNECTED", second.getConnectionState());
    }

    /** Connects the board after the change and returns what reached the game. */
    private List<String> failure(Consumer<BleConnection> beforeAnswers) {
        BleConnection connection = adapter.connect(BOARD, recorder);
        // Runs after connect opened the link but before idle delivers its callbacks, so shadow
        // changes and injected callbacks land before discovery; only the last two events, the
        // error tag and DISCONNECTED, are returned and the recorder is cleared.
        beforeAnswers.accept(connection);
        idle();
        assertEquals("DISCONNECTED", connection.getConnectionState());
        List<String> events = new ArrayList<>(recorder.events.subList(recorder.events.size() - 2, recorder.events.size()));
        recorder.events.clear();
        return events;
    }

    @Test
    public void setupFailuresReportAndDisconnect() {
        StandInPeripheral board = new StandInPeripheral(BOARD, "Board");
        assertEquals(Arrays.asList("[BLE][SERVICE_MISSING]", "DISCONNECTED"), failure(connection -> {
            // Swaps the board's service for an unrelated one, so discovery completes without it.
            shadowOf(gatt(BOARD)).removeDiscoverableService(board.service);
            shadowOf(gatt(BOARD)).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));
        }));
        // With no discoverable service left, the expected tag becomes DISCOVERY_REJECTED.
        assertEquals(Arrays.asList("[BLE][DISCOVERY_REJECTED]", "DISCONNECTED"), failure(
            connection -> shadowOf(gatt(BOARD)).removeDiscoverableService(board.service)));
        // Feeds a connected state with status 133 straight into the connection's GATT callback;
        // the status appears in the tag.
        assertEquals(Arrays.asList("[BLE][CONNECTION_FAILED_133]", "DISCONNECTED"), failure(
            connection -> connection.onConnectionStateChange(gatt(BOARD), 133, BluetoothGatt.STATE_CONNECTED)));
        // Removes the service's second characteristic, which stays removed for the next connect,
        // so setup stops at CHARACTERISTIC_MISSING.
        board.service.getCharacteristics().remove(1);
        assertEquals(Arrays.asList("[BLE][CHARACTERISTIC_MISSING]", "DISCONNECTED"), failure(connection -> { }));
    }

    @Test
    public void diceUseStrictModeInTwoSlots() {
        new StandInPeripheral(DIE1, "Die 1");
        new StandInPeripheral(DIE2, "Die 2");
        new StandInPeripheral(DIE3, "Die 3");
        BleConnection die1 = adapter.connectDice(DIE1, recorder);
        BleConnection die2 = adapter.connectDice(DIE2, recorder);
        idle();
        assertEquals("CONNECTED", die2.getConnectionState());
        // Dice settle at MTU 138 and a frame cap of 135; with both slots taken a third die is
        // refused with null.
        assertTrue(die1.getTransportDiagnostics().contains("mtu=138, frameCap=135"));
        assertNull(adapter.connectDice(DIE3, recorder));

        // Reconnecting a die already in a slot disconnects the old object and returns a new one;
        // disposing die2 frees a slot for DIE3.
        BleConnection again = adapter.connectDice(DIE1, recorder);
        assertEquals("DISCONNECTED", die1.getConnectionState());
        assertNotSame(die1, again);
        die2.dispose();
        assertTrue(adapter.connectDice(DIE3, recorder) != null);
    }

    @Test
    public void diceRefuseSmallMtuAndAcknowledgedWrites() {
        StandInPeripheral die1 = new StandInPeripheral(DIE1, "Die 1");
        // One below the 138 that dice reach above, which dice setup refuses.
        die1.maxMtu = 137;
        adapter.connectDice(DIE1, recorder);
        idle();
        assertTrue(recorder.events.contains("[BLE][DICE_MTU_UNSUPPORTED]"));

        StandInPeripheral die2 = new StandInPeripheral(DIE2, "Die 2");
        // The request characteristic now offers only acknowledged writes, which dice setup
        // refuses.
        die2.service.getCharacteristics().set(0, new BluetoothGattCharacteristic(
            TransportSpec.REQUEST_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        adapter.connectDice(DIE2, recorder);
        idle();
        assertTrue(recorder.events.contains("[BLE][DICE_WRITE_UNSUPPORTED]"));
    }

    @Test
    public void sendWritesOneFrameAtATime() {
        BleConnection connection = connectedBoard();
        // 200 bytes need two frames: the first, 2 header bytes and 126 of payload, is written at
        // once; the second, 1 header byte and 74 of payload, only after idle delivers the first
        // write's callback.
        assertTrue(connection.queueRequestMessage(new byte[200]));
        byte[] frame = shadowOf(gatt(BOARD)).getLatestWrittenBytes();
        assertEquals(128, frame.length);
        assertEquals((byte) 0x80, frame[0]);
        idle();
        assertEquals(75, shadowOf(gatt(BOARD)).getLatestWrittenBytes().length);
        assertTrue(connection.getTransportDiagnostics().contains("lastMessageFrames=2, queuedFrames=2, startedFrames=2, completedFrames=2"));

        // Empty messages and messages over 255 bytes are refused without any write.
        assertFalse(connection.queueRequestMessage(new byte[0]));
        assertFalse(connection.queueRequestMessage(new byte[256]));
        // When writeCharacteristic fails the send returns false, the game gets WRITE_REJECTED and
        // the link drops, so the next send fails too.
        shadowOf(gatt(BOARD)).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertFalse(connection.queueRequestMessage(new byte[1]));
        assertEquals(Arrays.asList("[BLE][WRITE_REJECTED]", "DISCONNECTED"), recorder.events);
        assertFalse(connection.queueRequestMessage(new byte[1]));
    }

    @Test
    public void responsesAndNotificationsAreReassembled() {
        StandInPeripheral board = new StandInPeripheral(BOARD, "Board");
        BleConnection connection = adapter.connect(BOARD, recorder);
        idle();
        byte[] message = new byte[255];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        connection.queueRequestMessage(message);
        board.pushNotification(new byte[] {7, 8});
        idle();
        assertArrayEquals(message, recorder.responses.get(0));
        assertArrayEquals(new byte[] {7, 8}, recorder.notifications.get(0));
    }

    @Test
    public void linkTuningAndDiagnostics() {
        new StandInPeripheral(BOARD, "Board");
        BleConnection connection = adapter.connect(BOARD, recorder);
        // Before setup completes the priority request is refused.
        assertFalse(connection.setTransferPriority(true));
        idle();
        // Triggers a PHY update so its callback shows up in the diagnostics.
        gatt(BOARD).setPreferredPhy(BluetoothDevice.PHY_LE_1M, BluetoothDevice.PHY_LE_1M, 0);
        assertTrue(connection.setTransferPriority(true));
        // A DFU write request: id 5 in field 1, message type 12 in field 2.
        connection.queueRequestMessage(new byte[] {0x08, 5, 0x10, 12});
        idle();
        String diagnostics = connection.getTransportDiagnostics();
        assertTrue(diagnostics, diagnostics.contains("nativeDfuMatched=1, nativeDfuUnmatched=0"));
        assertTrue(diagnostics, diagnostics.contains("linkParams=observed, connIntervalMs=15.0, slaveLatency=0, supervisionTimeoutMs=5000, paramCallbacks=1"));
        assertTrue(diagnostics, diagnostics.contains("priorityRequest=HIGH, priorityAccepted=true, txPhy=2M, rxPhy=2M, phyRead=callback(status=0)"));
        assertTrue(diagnostics, diagnostics.contains("phyUpdate(tx=1M,rx=1M,status=0)"));

        assertTrue(connection.setTransferPriority(false));
        idle();
        // Lower priority gives a longer observed interval, 45 ms against 15 ms at high priority.
        assertTrue(connection.getTransportDiagnostics().contains("connIntervalMs=45.0"));
    }

    @Test
    public void disconnectAndDispose() {
        BleConnection connection = connectedBoard();
        // disconnect reports DISCONNECTED once and closes the gatt; dispose below drops the link
        // without any callback, so the list ends at CONNECTED.
        connection.disconnect();
        assertEquals("DISCONNECTED", connection.getConnectionState());
        assertEquals(Arrays.asList("DISCONNECTED"), recorder.events);
        assertTrue(shadowOf(gatt(BOARD)).isClosed());

        connection = adapter.connect(BOARD, recorder);
        idle();
        connection.dispose();
        assertEquals("DISCONNECTED", connection.getConnectionState());
        assertEquals(Arrays.asList("DISCONNECTED", "CONNECTING", "DISCOVER_SERVICES", "CONNECTED"), recorder.events);
    }
}
