/*
 * Wraps Android Bluetooth LE for a Unity game: it forwards adapter on/off broadcasts, runs one
 * unfiltered low-latency scan at a time, and owns one main BleConnection plus up to two dice
 * connections keyed by device address. Scan results pass through the scan callback's filters and
 * are counted, then forwarded to the BleAdapterCallback. Public methods that change scan or
 * connection state are synchronized. Counters are atomic and flags volatile so getScanDiagnostics,
 * which is not synchronized, can read them. Everything is torn down once, by destroy(), which runs
 * either explicitly or when the watched Unity activity finishes for good.
 */
package com.melnerel.boardgame.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BleAdapter {
    private static final String TAG = BleAdapter.class.getSimpleName();

    private final Context context;
    private final BleAdapterCallback callback;
    private final BroadcastReceiver bleStateReceiver;
    private final Application application;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Per-scan counters, reset by startScan: every callback, ones dropped as stale or for a
     * replaced callback, cached, non-connectable, and forwarded.
     */
    private final AtomicInteger scanResults = new AtomicInteger();
    private final AtomicInteger scanDiscardedCallbacks = new AtomicInteger();
    private final AtomicInteger scanCached = new AtomicInteger();
    private final AtomicInteger scanNonConnectable = new AtomicInteger();
    private final AtomicInteger scanForwarded = new AtomicInteger();
    private volatile boolean destroyed;
    /**
     * Free-form scan state reported by getScanDiagnostics, for example "requested", "stopped" or
     * "failed_" plus the error code.
     */
    private volatile String scanStatus = "idle";
    private ScanCallback scanCallback;
    private BleConnection activeConnection;
    private final Map<String, BleConnection> diceConnections = new HashMap<>();
    private WeakReference<Activity> owner;
    /**
     * Set when the watched activity is destroyed for a configuration change, so that the next
     * created activity is adopted as the owner.
     */
    private boolean ownerRecreating;

    private BleAdapter(Context context, BleAdapterCallback callback) {
        this.context = context;
        this.callback = callback;
        // The callback field is assigned before this so that broadcasts arriving right after
        // registration can be forwarded.
        bleStateReceiver = registerStateReceiver();
        application = (Application) context.getApplicationContext();
        // Held weakly so this adapter does not keep the activity alive. The activity current at
        // construction time is watched, and after a configuration change the instance that
        // replaces it.
        owner = new WeakReference<>(UnityPlayer.currentActivity);
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {
                // Any activity created after the owner's configuration-change teardown is adopted;
                // no check ties it to the previous one.
                if (ownerRecreating) {
                    ownerRecreating = false;
                    owner = new WeakReference<>(activity);
                }
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                // If the current activity was null at construction, no activity ever matches here
                // and destroy() must be called explicitly.
                if (activity == owner.get() && !activity.isChangingConfigurations()) {
                    Log.i(TAG, "Unity activity destroyed; releasing BLE resources");
                    destroy();
                } else if (activity == owner.get()) {
                    // The instance created next replaces it and is watched in its place.
                    ownerRecreating = true;
                }
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static BleAdapter newInstance(Context context, BleAdapterCallback callback) {
        return new BleAdapter(context, callback);
    }

    /**
     * Runs once; later calls return at once. Each step is guarded separately, and the finally
     * block still disposes the dice connections and unregisters both listeners when disposing the
     * main connection throws.
     */
    public synchronized void destroy() {
        if (destroyed) return;
        destroyed = true;

        try {
            stopScan();
        } catch (Exception e) {
            Log.w(TAG, "Stopping scan during shutdown failed", e);
        }
        try {
            if (activeConnection != null) activeConnection.dispose();
        } catch (Exception e) {
            Log.w(TAG, "Disconnect during shutdown failed", e);
        } finally {
            activeConnection = null;
            for (BleConnection connection : diceConnections.values()) {
                try {
                    connection.dispose();
                } catch (Exception e) {
                    Log.w(TAG, "Dice disconnect during shutdown failed", e);
                }
            }
            diceConnections.clear();

            try {
                context.unregisterReceiver(bleStateReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Receiver already unregistered", e);
            }
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private BroadcastReceiver registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (destroyed) return;
                // Falls back to BluetoothAdapter.ERROR when the extra is missing; the raw state
                // value is passed through unchanged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.d(TAG, "BluetoothAdapterStateChanged: " + state);
                callback.onStateChanged(state);
            }
        };
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    public synchronized void startScan() {
        // A new scan always replaces the previous one and restarts all counters from zero.
        if (destroyed) throw new IllegalStateException("BLE adapter destroyed");
        stopScan();
        scanResults.set(0);
        scanDiscardedCallbacks.set(0);
        scanCached.set(0);
        scanNonConnectable.set(0);
        scanForwarded.set(0);
        scanStatus = "starting";

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // A missing adapter or a disabled radio is reported through the callback with code -1
        // instead of an exception.
        if (scanner == null) {
            scanStatus = "scanner_unavailable";
            callback.onScanError(-1, "Bluetooth scanner unavailable");
            return;
        }

        // Low-latency mode with zero report delay asks for each result to be delivered as it is
        // seen rather than batched.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        // Results timestamped before this instant are treated as cached from an earlier scan. For
        // example, with the scan started at 5,000,000,000 ns, a result stamped 4,900,000,000 ns is
        // counted as cached and dropped. A timestamp of 0 is never treated as cached.
        final long scanStartedNanos = SystemClock.elapsedRealtimeNanos();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                scanResults.incrementAndGet();
                // Results for a callback that stopScan or a newer startScan has replaced are
                // discarded, so a late delivery cannot reach the game.
                if (destroyed || scanCallback != this || result == null) {
                    scanDiscardedCallbacks.incrementAndGet();
                    return;
                }
                if (result.getTimestampNanos() > 0L
                        && result.getTimestampNanos() < scanStartedNanos) {
                    scanCached.incrementAndGet();
                    return;
                }
                // isConnectable exists only from API 26, so on older devices non-connectable
                // advertisers are forwarded too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !result.isConnectable()) {
                    scanNonConnectable.incrementAndGet();
                    return;
                }
                BluetoothDevice device = result.getDevice();
                if (device == null) return;
                String name = result.getScanRecord() == null
                        ? null
                        : result.getScanRecord().getDeviceName();
                int rssi = result.getRssi();
                // A missing scan record or name is sent as an empty string, never null.
                String deviceName = name == null ? "" : name;
                scanForwarded.incrementAndGet();
                callback.onScanResult(device.getAddress(), deviceName, rssi);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Each batched result goes through the same filters and counters as a single
                // result.
                for (ScanResult result : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (destroyed || scanCallback != this) return;
                scanStatus = "failed_" + errorCode;
                Log.e(TAG, "Scan failed with error code: " + errorCode);
                callback.onScanError(errorCode, "Scan failed with error code: " + errorCode);
            }
        };

        scanStatus = "requested";
        try {
            // A null filter list makes the scan unfiltered. If the call throws, the exception
            // class is recorded in the status before it propagates to the caller.
            scanner.startScan(null, settings, scanCallback);
        } catch (RuntimeException exception) {
            scanStatus = "exception_" + exception.getClass().getSimpleName();
            throw exception;
        }
    }

    /**
     * Builds one comma-separated key=value line for logs. Location is reported because older
     * Android versions need it for scans. A null manager yields "false", and an exception from the
     * query leaves "unknown".
     */
    public String getScanDiagnostics() {
        LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String locationEnabled = "unknown";
        try {
            locationEnabled = String.valueOf(manager != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? manager.isLocationEnabled()
                    : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
        } catch (RuntimeException ignored) {
        }
        return "nativeVersion=scan-unfiltered-v3, filters=none, reportDelayMs=0, sdk=" + Build.VERSION.SDK_INT
                + ", locationEnabled=" + locationEnabled
                + ", destroyed=" + destroyed + ", status=" + scanStatus
                + ", raw=" + scanResults.get()
                + ", discardedCallbacks=" + scanDiscardedCallbacks.get()
                + ", cached=" + scanCached.get() + ", nonConnectable=" + scanNonConnectable.get()
                + ", forwarded=" + scanForwarded.get();
    }

    /**
     * Stop BLE scan when it's running
     */
    public synchronized void stopScan() {
        // The callback is cleared even when the scanner is unavailable, so any result that still
        // arrives fails the scanCallback check and is discarded.
        if (scanCallback == null) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Failed to stop scan", e);
            }
        }
        scanCallback = null;
        scanStatus = "stopped";
    }

    /**
     * Only one main connection exists at a time: any previous one is disposed first. Returns null
     * when destroyed or when the address does not resolve to a device, and in that case the old
     * connection is already gone.
     */
    public synchronized BleConnection connect(String deviceAddress,
                                              BleConnectionCallback connectionCallback) {
        if (destroyed) return null;
        if (activeConnection != null) {
            activeConnection.dispose();
            activeConnection = null;
        }
        BluetoothDevice device = BleUtils.getDevice(deviceAddress);
        if (device != null) {
            activeConnection = new BleConnection(device, connectionCallback);
            return activeConnection.connect(context);
        }
        return null;
    }

    /**
     * Reconnecting the same address disposes its old connection before the count is taken. Retired
     * entries are pruned, and a third live die is refused with null. For example, with A and B
     * live, connecting C returns null, but reconnecting A disposes A and is allowed.
     */
    public synchronized BleConnection connectDice(String deviceAddress,
                                                  BleConnectionCallback connectionCallback) {
        if (destroyed) return null;
        BleConnection existing = diceConnections.remove(deviceAddress);
        if (existing != null) existing.dispose();
        Iterator<Map.Entry<String, BleConnection>> iterator =
                diceConnections.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().isRetired()) iterator.remove();
        }
        if (diceConnections.size() >= 2) return null;
        BluetoothDevice device = BleUtils.getDevice(deviceAddress);
        if (device == null) return null;
        BleConnection connection = new BleConnection(device, connectionCallback, true);
        diceConnections.put(deviceAddress, connection);
        return connection.connect(context);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void requestEnableBluetooth() {
        if (!isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The context may not be an activity, and Android requires a new task to start an
            // activity from a non-activity context.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
    }
}
