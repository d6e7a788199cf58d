/*
 * Runs one Bluetooth LE GATT link to a device and carries size-limited byte messages over a
 * transport service that has a request characteristic and a notify characteristic. connect() opens
 * the link. The GATT callbacks then drive service discovery, an MTU request and two notification
 * subscriptions through an operation queue, and each step is marked complete from its own
 * callback. The state reaches CONNECTED only after both subscriptions succeed. Outgoing messages
 * are split into frames sized from the MTU and enqueued as separate writes, while incoming data is
 * reassembled and handed to the callback. Any failure reports a throttled error and tears the link
 * down through disconnect(); link and timing counters live under a separate lock for
 * getTransportDiagnostics().
 */
package com.melnerel.boardgame.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Passed to connectGatt as its own callback, so the platform delivers this link's GATT events to
 * the overrides below. The connection and data callbacks synchronize on this object, the same
 * monitor held by connect(), disconnect() and queueRequestMessage. The parameter and PHY callbacks
 * take only diagnosticLock.
 */
public class BleConnection extends BluetoothGattCallback {
    /**
     * Minimum gap between two delivered reports of the same error code; see reportError.
     */
    private static final long ERROR_LOG_INTERVAL_MS = 5000;
    /**
     * Sent to the callback as strings through toString. The normal order is CONNECTING, then
     * DISCOVER_SERVICES, then CONNECTED, and disconnect() sets DISCONNECTED from any state.
     */
    public enum ConnectionState {
        DISCONNECTED("DISCONNECTED"),
        CONNECTING("CONNECTING"),
        DISCOVER_SERVICES("DISCOVER_SERVICES"),
        CONNECTED("CONNECTED");

        private final String name;

        private ConnectionState(String s) {
            this.name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    private final String tag;
	private final BluetoothDevice bluetoothDevice;
	private final BleConnectionCallback callback;
	private BluetoothGatt bluetoothGatt;
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

	private BluetoothGattService transportService;
    private BluetoothGattCharacteristic requestCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private Timer connectTimer;
	/**
	 * Incremented by every stopConnectTimer. A timer task acts only if the version it captured is
	 * still current, so a task that was cancelled too late does nothing.
	 */
	private int connectTimerVersion;
	private int connectionCallbackCount;
	/**
	 * -1 means no onConnectionStateChange has arrived in this attempt. connect() resets these
	 * per-attempt values, and only the timeout report reads them.
	 */
	private int lastConnectionStatus = -1;
	private int lastNativeConnectionState = -1;
	private long connectStartedAt;
	private long linkEstablishedAfterMs = -1;

    /**
     * Bound to the main looper, so the write timeout runs on the main thread whichever thread
     * started the write.
     */
    private final Handler writeWatchdog = new Handler(Looper.getMainLooper());
	private Runnable writeTimeout;
	/**
	 * Set in onServicesDiscovered from the request characteristic's properties, preferring write
	 * without response.
	 */
	private int requestWriteType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

    /**
     * If a queued operation throws, the error is reported and the link torn down. disconnect()
     * also clears the queue and both fragmenters, so a partly sent message is dropped.
     */
    private final BleOperationQueue bleOperationQueue = new BleOperationQueue(
        () -> {
            reportError("OPERATION_EXCEPTION", "Native operation threw; retiring the incomplete message");
            disconnect();
        }
    );

	/**
	 * 23 is the Bluetooth LE default ATT MTU. It is volatile because getTransportDiagnostics reads
	 * it while holding only diagnosticLock.
	 */
	private volatile int mtu = 23;

	// Unused.
	private int rssi = 0;

	private final boolean strictDice;
	/**
	 * 135 in strictDice mode, otherwise TransportSpec.FRAME_SIZE. requestMtu asks for frameSize +
	 * 3 to leave room for the 3-byte ATT write header.
	 */
	private final int frameSize;
	private final Fragmenter requestFragmenter;
	private final Fragmenter notifyFragmenter;
	/**
	 * Set only by dispose and never cleared. Once set, it silences state, data and error
	 * callbacks.
	 */
	private volatile boolean retired;
	/**
	 * Last report time per error code, guarded by its own monitor inside reportError.
	 */
	private final Map<String, Long> lastErrorLogTimes = new HashMap<>();
    /**
     * Guards the counters and link fields below, separately from the object monitor, so
     * diagnostics and the PHY and parameter callbacks never wait on connection work.
     */
    private final Object diagnosticLock = new Object();
    private final long diagnosticStartedAt = SystemClock.elapsedRealtime();
    private final DfuTimingTracker dfuTiming = new DfuTimingTracker();
    /**
     * -1 means not yet observed. The interval is kept in the platform's 1.25 ms units and the
     * supervision timeout in 10 ms units; both are converted only when printed.
     */
    private int connectionInterval = -1;
    private int peripheralLatency = -1;
    private int supervisionTimeout = -1;
    private int parameterStatus = -1;
    private int txPhy = -1;
    private int rxPhy = -1;
    private int phyStatus = -1;
    private long parametersAt = -1;
    private String priorityRequest = "none";
    private String priorityAccepted = "unknown";
    private String phyRead = "notRequested";
    private final ArrayDeque<String> linkEvents = new ArrayDeque<>();
    private long queuedFrames;
    private long startedFrames;
    private long completedFrames;
    private long writeErrors;
    private long queueMsTotal;
    private long queueMsMax;
    private long writeMsTotal;
    private long writeMsMax;
    private long responseCount;
    private long responseBridgeMsTotal;
    private long responseBridgeMsMax;
    /**
     * Set when a frame write starts and cleared by recordWriteCompleted or disconnect. The time
     * since activeWriteAt gives the write duration.
     */
    private boolean writeInFlight;
    private long activeWriteAt;
    private long txMessages;
    private long txBytes;
    private int lastMessageBytes;
    private int lastMessageFrames;
    private int parameterCallbacks;

    /**
     * Counts successful subscriptions; reaching 2 (request and notify) promotes the state to
     * CONNECTED.
     */
    private int enabledNotificationCount;
	/**
	 * UUID of the characteristic whose descriptor write is awaited, so onDescriptorWrite can
	 * ignore other descriptor completions.
	 */
	private UUID pendingNotification;

	public boolean isRetired() {
        return this.retired;
    }

    /**
     * The caller must hold diagnosticLock, and every call site does. The buffer keeps the newest 8
     * entries, so a ninth event drops the oldest. Entries look like "+1234ms:event", timed from
     * construction.
     */
    private void recordLinkEvent(final String event) {
        if (this.linkEvents.size() == 8) {
            this.linkEvents.removeFirst();
        }
        this.linkEvents.addLast("+" + (SystemClock.elapsedRealtime() - this.diagnosticStartedAt)
            + "ms:" + event);
    }

    public String getTransportDiagnostics() {
        synchronized (this.diagnosticLock) {
            // Shows the payload each frame can carry. For example, with mtu 23 and frameSize 135:
            // min(135, 20) = 20. The result never drops below 3.
            long frameCap = Math.max(
                3,
                Math.min(this.frameSize, this.mtu - 3)
            );
            // 0 when no frame write is pending.
            long inFlightMs = this.writeInFlight
                ? SystemClock.elapsedRealtime() - this.activeWriteAt : 0;
            // The link fields are printed in real units. A raw interval of 24 shows as 30.0 ms,
            // and a raw timeout of 400 shows as 4000 ms.
            return "nativeDiagnostics=link-v2"
                + ", scope=connection(allTraffic)"
                + ", connection=" + this.diagnosticStartedAt
                + ", ageMs=" + (SystemClock.elapsedRealtime() - this.diagnosticStartedAt)
                + ", mtu=" + mtu
                + ", frameCap=" + frameCap
                + ", writeType=NO_RESPONSE"
                + ", txMessages=" + this.txMessages
                + ", txBytes=" + this.txBytes
                + ", lastMessageBytes=" + this.lastMessageBytes
                + ", lastMessageFrames=" + this.lastMessageFrames
                + ", queuedFrames=" + this.queuedFrames
                + ", startedFrames=" + this.startedFrames
                + ", completedFrames=" + this.completedFrames
                + ", writeErrors=" + this.writeErrors
                + ", nativeQueueMsTotal=" + this.queueMsTotal
                + ", nativeQueueMsMax=" + this.queueMsMax
                + ", gattWriteMsTotal=" + this.writeMsTotal
                + ", gattWriteMsMax=" + this.writeMsMax
                + ", inFlightMs=" + inFlightMs
                + ", rxResponses=" + this.responseCount
                + ", bridgeMsTotal=" + this.responseBridgeMsTotal
                + ", bridgeMsMax=" + this.responseBridgeMsMax
                + ", " + this.dfuTiming.describe()
                + ", linkParams=" + (this.connectionInterval < 0
                ? "unknown(noSuccessfulCallback)" : "observed")
                + ", connIntervalMs=" + (this.connectionInterval < 0
                ? "unknown" : String.valueOf(this.connectionInterval * 1.25))
                + ", slaveLatency=" + (this.peripheralLatency < 0
                ? "unknown" : String.valueOf(this.peripheralLatency))
                + ", supervisionTimeoutMs=" + (this.supervisionTimeout < 0
                ? "unknown" : String.valueOf(this.supervisionTimeout * 10))
                + ", paramCallbacks=" + this.parameterCallbacks
                + ", lastParamStatus=" + this.parameterStatus
                + ", paramsAgeMs=" + (this.parametersAt < 0
                ? -1 : SystemClock.elapsedRealtime() - this.parametersAt)
                + ", priorityRequest=" + this.priorityRequest
                + ", priorityAccepted=" + this.priorityAccepted
                + ", txPhy=" + phyName(this.txPhy)
                + ", rxPhy=" + phyName(this.rxPhy)
                + ", phyRead=" + this.phyRead
                + ", lastPhyStatus=" + this.phyStatus
                + ", dle=unknown(notExposed)"
                + ", linkEvents(last8)=" + this.linkEvents;
        }
    }

    /**
     * Returns false without touching diagnostics unless the state is CONNECTED and a gatt exists.
     * Otherwise it marks the request pending, asks for HIGH or BALANCED priority and stores
     * whether the platform accepted. An exception from the platform is recorded and then rethrown.
     * Only a HIGH request also starts a PHY read.
     */
    public boolean setTransferPriority(final boolean highPriority) {
        final BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || connectionState != ConnectionState.CONNECTED) {
            return false;
        }
        final int priority = highPriority
            ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
            : BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
        synchronized (diagnosticLock) {
            priorityRequest = highPriority ? "HIGH" : "BALANCED";
            priorityAccepted = "pending";
            recordLinkEvent("request=" + priorityRequest);
        }
        final boolean accepted;
        try {
            accepted = gatt.requestConnectionPriority(priority);
        } catch (final RuntimeException exception) {
            synchronized (diagnosticLock) {
                priorityAccepted = "exception:" + exception.getClass().getSimpleName();
                recordLinkEvent(priorityAccepted);
            }
            throw exception;
        }
        synchronized (diagnosticLock) {
            priorityAccepted = String.valueOf(accepted);
        }
        if (highPriority) readPhyForDiagnostics(gatt);
        return accepted;
    }

    /**
     * The PHY can be read only on API 26+. Below that, the status is recorded as unsupported and
     * no read is made. A successful read returns later through onPhyRead.
     */
    private void readPhyForDiagnostics(final BluetoothGatt gatt) {
        synchronized (diagnosticLock) {
            phyRead = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? "requested" : "unsupported(API<26)";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            gatt.readPhy();
        } catch (final RuntimeException exception) {
            synchronized (diagnosticLock) {
                phyRead = "exception:" + exception.getClass().getSimpleName();
            }
        }
    }

    @Override
    public void onConnectionUpdated(
        final BluetoothGatt gatt,
        final int interval,
        final int latency,
        final int supervisionTimeout,
        final int status
    ) {
        // Ignores callbacks for a gatt that disconnect() has already dropped.
        if (gatt != bluetoothGatt) return;
        synchronized (diagnosticLock) {
            // Every callback and its status are counted. The parameters are stored only on success
            // with a positive interval, so a failed update keeps the last good values, while the
            // event is always logged.
            ++parameterCallbacks;
            parameterStatus = status;
            if (status == BluetoothGatt.GATT_SUCCESS && interval > 0) {
                connectionInterval = interval;
                peripheralLatency = latency;
                this.supervisionTimeout = supervisionTimeout;
                parametersAt = SystemClock.elapsedRealtime();
            }
            recordLinkEvent("params(intervalRaw=" + interval
                + ",ms=" + (interval * 1.25)
                + ",latency=" + latency
                + ",timeoutRaw=" + supervisionTimeout
                + ",status=" + status + ")");
        }
    }

    @Override
    public void onPhyRead(
        final BluetoothGatt gatt,
        final int txPhy,
        final int rxPhy,
        final int status
    ) {
        recordPhy(gatt, txPhy, rxPhy, status, true);
    }

    @Override
    public void onPhyUpdate(
        final BluetoothGatt gatt,
        final int txPhy,
        final int rxPhy,
        final int status
    ) {
        recordPhy(gatt, txPhy, rxPhy, status, false);
    }

    /**
     * Shared by onPhyRead and onPhyUpdate. read tells them apart, and only a read result updates
     * phyRead. TX and RX PHY change only on success.
     */
    private void recordPhy(
        final BluetoothGatt gatt,
        final int txPhy,
        final int rxPhy,
        final int status,
        final boolean read
    ) {
        if (gatt != bluetoothGatt) return;
        synchronized (diagnosticLock) {
            phyStatus = status;
            if (read) phyRead = "callback(status=" + status + ")";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.txPhy = txPhy;
                this.rxPhy = rxPhy;
            }
            recordLinkEvent((read ? "phyRead" : "phyUpdate") + "(tx=" + phyName(txPhy)
                + ",rx=" + phyName(rxPhy) + ",status=" + status + ")");
        }
    }

    /**
     * Maps the platform PHY constants to short names. Any other value, including the initial -1,
     * gives "unknown".
     */
    private static String phyName(final int phy) {
        switch (phy) {
            case BluetoothDevice.PHY_LE_1M: return "1M";
            case BluetoothDevice.PHY_LE_2M: return "2M";
            case BluetoothDevice.PHY_LE_CODED: return "CODED";
            default: return "unknown";
        }
    }

    /**
     * A failure is counted even with no write in flight. Timing is recorded only while a write is
     * in flight, so a second completion for the same frame adds nothing.
     */
    private void recordWriteCompleted(final boolean success) {
        synchronized (diagnosticLock) {
            if (!success) ++writeErrors;
            if (!writeInFlight) return;
            final long writeMs = SystemClock.elapsedRealtime() - activeWriteAt;
            writeMsTotal += writeMs;
            writeMsMax = Math.max(writeMsMax, writeMs);
            ++completedFrames;
            writeInFlight = false;
        }
    }

	/**
	 * Does nothing once retired. Reports are throttled per code: a WRITE_TIMEOUT at 1000 ms is
	 * delivered, another at 4000 ms is dropped (3000 < 5000), and one at 6500 ms is delivered.
	 * Codes that embed a status count as a separate code for each status value. Callback
	 * exceptions are caught so that reporting never throws into the GATT path.
	 */
	private void reportError(final String code, final String detail) {
		if (retired) return;
		final long now = SystemClock.elapsedRealtime();
		synchronized (lastErrorLogTimes) {
			final Long last = lastErrorLogTimes.get(code);
			if (last != null && now - last < ERROR_LOG_INTERVAL_MS) return;
			lastErrorLogTimes.put(code, now);
		}
		final String message = "[BLE][" + code + "] " + detail
			+ ", state=" + connectionState
			+ ", mtu=" + mtu;
		Log.e(tag, message);
		try {
			callback.onError(message);
		} catch (final Exception exception) {
			Log.e(tag, "Unity error callback failed", exception);
		}
	}

	BleConnection(BluetoothDevice bluetoothDevice, BleConnectionCallback callback) {
		// Defaults to non-strict mode.
		this(bluetoothDevice, callback, false);
	}

	BleConnection(BluetoothDevice bluetoothDevice, BleConnectionCallback callback, boolean strictDice) {
		this.strictDice = strictDice;
		this.frameSize = strictDice
			? 135 : TransportSpec.FRAME_SIZE;
		this.requestFragmenter = new Fragmenter("Request", strictDice);
		this.notifyFragmenter = new Fragmenter("Notify", strictDice);
		// The log tag carries the device address so logs from several connections can be told
		// apart.
		this.tag = "BleConnection[" + bluetoothDevice.getAddress() + "]";
		this.bluetoothDevice = bluetoothDevice;
		this.callback = callback;
	}

	public synchronized BleConnection connect(Context context) {
		// Clears the diagnostics and the MTU from any earlier attempt before the new connectGatt.
		connectionCallbackCount = 0;
		lastConnectionStatus = -1;
		lastNativeConnectionState = -1;
		linkEstablishedAfterMs = -1;
		mtu = 23;
		connectStartedAt = SystemClock.elapsedRealtime();
        updateConnectionState(ConnectionState.CONNECTING);
		// autoConnect is false, so this is a direct connection attempt. On API 23+ the LE
		// transport is requested explicitly.
		bluetoothGatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? bluetoothDevice.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
			: bluetoothDevice.connectGatt(context, false, this);

		// Connection failed
		if (bluetoothGatt == null) {
			reportError("CONNECT_REJECTED", "connectGatt returned null");
			disconnect();
			return this;
		}
		// The timer gets what is left of the timeout budget after connectGatt, at least 1 ms. With
		// a budget of 10000 ms, a connectGatt taking 40 ms gives a 9960 ms timer.
		armConnectTimer(Math.max(1, TransportSpec.CONNECT_TIMEOUT_MS
			- (SystemClock.elapsedRealtime() - connectStartedAt)));
		return this;
	}

	/**
	 * Cancels any earlier timer first, then captures the current version. The task runs on the
	 * Timer thread and takes the object monitor.
	 */
	private synchronized void armConnectTimer(final long delay) {
		stopConnectTimer();
		final int version = connectTimerVersion;
		connectTimer = new Timer();
		connectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (BleConnection.this) {
					// The task stays quiet if it has been superseded, the gatt is gone, or the
					// attempt has already ended in CONNECTED or DISCONNECTED.
					if (version != connectTimerVersion || bluetoothGatt == null
						|| connectionState == ConnectionState.CONNECTED
						|| connectionState == ConnectionState.DISCONNECTED) return;
					reportError("CONNECT_TIMEOUT", "Connection timed out after "
						+ (SystemClock.elapsedRealtime() - connectStartedAt) + "ms"
						+ ", gattCallbacks=" + connectionCallbackCount
						+ ", lastGattStatus=" + lastConnectionStatus
						+ ", lastNativeState=" + lastNativeConnectionState
						+ ", linkEstablishedAfterMs=" + linkEstablishedAfterMs);
					disconnect();
				}
			}
		}, delay);
	}

	/** Retires this connection and disconnects it. */
	public synchronized void dispose() {
		// Set before disconnect() so that the DISCONNECTED change and any errors are not delivered
		// to the callback.
		retired = true;
		disconnect();
	}

	/**
	 * Stops both timers and clears the queue, both fragmenters and the subscription progress
	 * before closing the gatt.
	 */
	public synchronized void disconnect() {
		stopWriteTimeout();
        stopConnectTimer();
        synchronized (diagnosticLock) { writeInFlight = false; }
		dfuTiming.clearPending();
		bleOperationQueue.clear();
		requestFragmenter.reset();
		notifyFragmenter.reset();

		enabledNotificationCount = 0;
		pendingNotification = null;
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt != null) {
			// bluetoothGatt is cleared before the platform calls, so late callbacks for this gatt
			// fail the identity checks at the top of each callback. A repeated disconnect() finds
			// null here and only repeats the resets.
			bluetoothGatt = null;
			try {
				gatt.disconnect();
			} catch (final Exception exception) {
				Log.w(tag, "GATT disconnect failed", exception);
			} finally {
				try {
					// close runs in finally, so the gatt is released even if disconnect throws.
					gatt.close();
				} catch (final Exception exception) {
					Log.w(tag, "GATT close failed", exception);
				}
			}
		}
		updateConnectionState(ConnectionState.DISCONNECTED);
	}

	private synchronized void stopConnectTimer() {
		// The version bump also invalidates a task already running past cancel.
		connectTimerVersion++;
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	public String getConnectionState() {
		return connectionState.toString();
	}

	private void updateConnectionState(ConnectionState newState) {
            // Logs every call, even when the state is unchanged.
            Log.i(tag, String.format("ConnectionState: %s -> %s", connectionState, newState));

		if (newState == ConnectionState.CONNECTED) {
			stopConnectTimer();
		}

		// The callback fires only on a real change, so a second disconnect() sends no second
		// DISCONNECTED.
		if (newState != connectionState) {
			connectionState = newState;
			if (!retired) callback.onConnectionStateChanged(getConnectionState());
		}
	}

    /**
     * Returns false at once unless the state is CONNECTED with a writable request characteristic
     * and the message is 1 to MAX_MESSAGE_SIZE bytes long. The return value only tells whether all
     * frames were enqueued while still connected, not whether they were written.
     */
    public synchronized boolean queueRequestMessage(final byte[] message) {
		if (connectionState != ConnectionState.CONNECTED || bluetoothGatt == null
			|| requestCharacteristic == null || message == null || message.length == 0
			|| message.length > TransportSpec.MAX_MESSAGE_SIZE) return false;
		// Each frame carries at most mtu - 3 bytes. With mtu 23, a 50-byte message needs at least
		// three frames, and a fragmenter header could make it more.
		List<byte[]> frames = requestFragmenter.fragmentMessage(
			message,
			mtu - 3
		);
		final DfuTimingTracker.Request timing = dfuTiming.queued(
			message,
			SystemClock.elapsedRealtime()
		);
		// The message counters are recorded before any frame is enqueued.
		synchronized (diagnosticLock) {
			++txMessages;
			txBytes += message.length;
			lastMessageBytes = message.length;
			lastMessageFrames = frames.size();
			queuedFrames += frames.size();
		}
		for (byte[] frame : frames) {
			// If a failure disconnects while frames are being enqueued, the remaining frames are
			// dropped and false is returned.
			if (connectionState != ConnectionState.CONNECTED) return false;
			writeRequestFrame(frame, timing);
		}
		return connectionState == ConnectionState.CONNECTED;
	}

	private void stopWriteTimeout() {
		if (writeTimeout != null) writeWatchdog.removeCallbacks(writeTimeout);
		writeTimeout = null;
	}

	/**
	 * Replaces any earlier watchdog. A runnable whose removal came too late sees writeTimeout !=
	 * this and does nothing. If no onCharacteristicWrite arrives within 10 s, the link is torn
	 * down.
	 */
	private void startWriteTimeout() {
		stopWriteTimeout();
		writeTimeout = new Runnable() {
			@Override
			public void run() {
				synchronized (BleConnection.this) {
					if (writeTimeout != this || bluetoothGatt == null || retired) return;
					reportError("WRITE_TIMEOUT", "GATT write callback missing for 10s");
					disconnect();
				}
			}
		};
		writeWatchdog.postDelayed(writeTimeout, 10000L);
	}

    private boolean writeRequestFrame(final byte[] frame, final DfuTimingTracker.Request timing) {
		// Taken at enqueue time, so the queue delay is measured when the operation actually runs.
		final long queuedAt = SystemClock.elapsedRealtime();
        return bleOperationQueue.enqueue(new BleOperation(BleOperation.OperationType.WRITE_CHARACTERISTIC) {
            @Override
            public void run() {
				requestCharacteristic.setValue(frame);
				requestCharacteristic.setWriteType(requestWriteType);
				synchronized (diagnosticLock) {
					activeWriteAt = SystemClock.elapsedRealtime();
					final long queueMs = activeWriteAt - queuedAt;
					queueMsTotal += queueMs;
					queueMsMax = Math.max(queueMsMax, queueMs);
					++startedFrames;
					writeInFlight = true;
				}
				dfuTiming.frameStarted(timing, SystemClock.elapsedRealtime());
				// A rejected write counts as a failure and disconnects. An accepted write arms the
				// watchdog, and onCharacteristicWrite completes the queue operation.
				if (!bluetoothGatt.writeCharacteristic(requestCharacteristic)) {
					dfuTiming.failed(timing);
					recordWriteCompleted(false);
					reportError("WRITE_REJECTED", "GATT rejected frame, bytes=" + frame.length);
					disconnect();
				} else {
					startWriteTimeout();
					Log.d(tag, "WriteRequestCharacteristic: " + frame.length);
				}
            }
        });
    }

	/**
	 * The state moves to DISCOVER_SERVICES only after the platform accepts the request, and only
	 * from CONNECTING. onServicesDiscovered ignores results in any other state.
	 */
	private boolean discoverServices() {
        return bleOperationQueue.enqueue(new BleOperation(BleOperation.OperationType.DISCOVER_SERVICES) {
            @Override
            public void run() {
                Log.d(tag, "doDiscoverServices");
                if(!bluetoothGatt.discoverServices()) {
					reportError("DISCOVERY_REJECTED", "GATT rejected service discovery");
					disconnect();
                } else {
                    if(connectionState == ConnectionState.CONNECTING) {
                        updateConnectionState(ConnectionState.DISCOVER_SERVICES);
                    }
                }
            }
        });
    }

	/**
	 * Enables local delivery, then writes the characteristic's CCCD. Notification is preferred
	 * over indication. Any failure disconnects, and a successful write completes in
	 * onDescriptorWrite.
	 */
	private boolean enableNotification(BluetoothGattCharacteristic characteristic) {
        return bleOperationQueue.enqueue(new BleOperation(BleOperation.OperationType.WRITE_DESCRIPTOR) {
            @Override
            public void run() {
                Log.d(tag, "Enabling notifications for: " + characteristic.getUuid());
                if(!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
					reportError("NOTIFY_ENABLE_FAILED", "characteristic=" + characteristic.getUuid());
					disconnect();
					return;
				}
				final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
				if(descriptor == null) {
					reportError("CCCD_MISSING", "characteristic=" + characteristic.getUuid());
					disconnect();
					return;
				}
				final int properties = characteristic.getProperties();
				if((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else if((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				} else {
					reportError("NOTIFY_UNSUPPORTED", "characteristic=" + characteristic.getUuid());
					disconnect();
					return;
				}
				// Set before writeDescriptor so the completion can be matched even if it arrives
				// quickly.
				pendingNotification = characteristic.getUuid();
				if(!bluetoothGatt.writeDescriptor(descriptor)) {
					reportError("CCCD_WRITE_REJECTED", "characteristic=" + characteristic.getUuid());
					disconnect();
				}
            }
        });
    }

	/**
	 * Asks for frameSize + 3. If the platform rejects this, strictDice mode disconnects. Otherwise
	 * the operation is completed here so the queue does not wait for an onMtuChanged, and the
	 * current MTU stays in use.
	 */
	private boolean requestMtu() {
        return bleOperationQueue.enqueue(new BleOperation(BleOperation.OperationType.REQUEST_MTU) {
            @Override
            public void run() {
				if (!bluetoothGatt.requestMtu(frameSize + 3)) {
					reportError("MTU_REQUEST_REJECTED", "requested=" + (frameSize + 3));
					if (strictDice) {
						disconnect();
					} else {
						// Fall back to the current default MTU.
						bleOperationQueue.operationComplete(type);
					}
				}
            }
        });
    }

	/**
	 * Runs under the object monitor from the read and change callbacks. An empty payload is
	 * ignored. Each fragmenter returns null until a full message has been reassembled.
	 */
	private void onCharacteristicUpdated(BluetoothGattCharacteristic characteristic, byte[] data) {
		UUID uuid = characteristic.getUuid();
		Log.d(tag, String.format("onCharacteristicUpdated: %s %d", uuid, data.length));

		if (data.length == 0) {
			return;
		}

		if(uuid.equals(TransportSpec.REQUEST_CHARACTERISTIC_UUID)) {
			// Data arriving on the request characteristic are responses. They are reassembled by
			// requestFragmenter, the same instance that fragments outgoing messages.
			byte[] msg = requestFragmenter.defragMessage(data);

			if(msg != null) {
				dfuTiming.response(msg, SystemClock.elapsedRealtime());
				// Measures how long the response callback takes, reported as the bridge time.
				final long bridgeStartedAt = SystemClock.elapsedRealtime();
				if (!retired) callback.onResponseReceived(msg);
				synchronized (diagnosticLock) {
					final long bridgeMs = SystemClock.elapsedRealtime() - bridgeStartedAt;
					++responseCount;
					responseBridgeMsTotal += bridgeMs;
					responseBridgeMsMax = Math.max(responseBridgeMsMax, bridgeMs);
				}
			}

		} else if(uuid.equals(TransportSpec.NOTIFY_CHARACTERISTIC_UUID)) {
			byte[] msg = notifyFragmenter.defragMessage(data);
			if(msg != null && !retired) callback.onNotificationReceived(msg);

		} else {
			Log.d(tag, "onCharacteristicUpdated: Unknown UUID: " + uuid);
		}

	}

	@Override
	public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (gatt != bluetoothGatt) return;
		++connectionCallbackCount;
		lastConnectionStatus = status;
		lastNativeConnectionState = newState;
		// Any non-success status is treated as failure, whatever newState says.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			reportError(
				"CONNECTION_FAILED_" + status,
				"status=" + status + ", newState=" + newState
			);
			disconnect();
			return;
		}
		Log.d(tag, String.format("onConnectionStateChange: %d -> %d", status, newState));

		switch (newState) {
			case BluetoothProfile.STATE_DISCONNECTED: {
				// disconnect() clears bluetoothGatt, after which later callbacks
				// for this gatt are ignored.
				reportError("DISCONNECTED", "Remote/system disconnect, status=" + status);
				disconnect();
				break;
			}

			case BluetoothProfile.STATE_CONNECTED: {
				// Acts on STATE_CONNECTED only while CONNECTING, so repeated connected events
				// start no second discovery. Other native states fall through with no action.
				if(connectionState != ConnectionState.CONNECTING) {
					break;
				}
				linkEstablishedAfterMs = SystemClock.elapsedRealtime() - connectStartedAt;

				if(!discoverServices()) {
					reportError("DISCOVERY_QUEUE_FAILED", "Cannot enqueue service discovery");
					disconnect();
				}
				break;
			}
		}
	}

	@Override
	public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (gatt != bluetoothGatt) return;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			reportError("DISCOVERY_FAILED_" + status, "status=" + status);
			disconnect();
			return;
		}
		// Completed before the state check, so the queue is not left waiting even when the result
		// is ignored.
		bleOperationQueue.operationComplete(BleOperation.OperationType.DISCOVER_SERVICES);

		if (connectionState != ConnectionState.DISCOVER_SERVICES) {
			Log.d(tag, "onServicesDiscovered: connectionState error: " + connectionState);
			return;
		}

		final BluetoothGattService service = bluetoothGatt.getService(TransportSpec.SERVICE_UUID);
		if (service == null) {
			reportError("SERVICE_MISSING", "Transport service not found");
			disconnect(); return;
		}
		transportService = service;
		requestCharacteristic = service.getCharacteristic(TransportSpec.REQUEST_CHARACTERISTIC_UUID);
		notifyCharacteristic = service.getCharacteristic(TransportSpec.NOTIFY_CHARACTERISTIC_UUID);
		if (requestCharacteristic == null || notifyCharacteristic == null) {
			reportError("CHARACTERISTIC_MISSING", "Request or notify characteristic not found");
			disconnect();
			return;
		}
		final int requestProperties = requestCharacteristic.getProperties();
		// Write without response is chosen when available, otherwise acknowledged writes.
		// strictDice mode accepts only the former.
		if ((requestProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
			requestWriteType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		} else if ((requestProperties & BluetoothGattCharacteristic.PROPERTY_WRITE)
			!= 0) {
			requestWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		} else {
			reportError("WRITE_UNSUPPORTED", "Request characteristic is not writable");
			disconnect();
			return;
		}
		if (strictDice
			&& requestWriteType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
			reportError("DICE_WRITE_UNSUPPORTED", "Dice requires Write Without Response");
			disconnect();
			return;
		}
		// Enqueued in this order: MTU, then request and notify subscriptions. CONNECTED is reached
		// later in onDescriptorWrite.
		requestMtu();
		enableNotification(requestCharacteristic);
		enableNotification(notifyCharacteristic);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int newRssi, int status) {
	}

	@Override
	public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
		// Only successful reads of the current gatt are processed and completed.
		if (gatt != bluetoothGatt || retired || status != BluetoothGatt.GATT_SUCCESS) return;
		onCharacteristicUpdated(characteristic, value);
		bleOperationQueue.operationComplete(BleOperation.OperationType.READ_CHARACTERISTIC);
	}

	@Override
	public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (gatt != bluetoothGatt) return;
		// The watchdog is cleared first, whatever the status. A failure disconnects instead of
		// completing the operation, and disconnect() clears the queue.
		stopWriteTimeout();
		recordWriteCompleted(status == BluetoothGatt.GATT_SUCCESS);
		if (status != BluetoothGatt.GATT_SUCCESS) {
			reportError("WRITE_FAILED_" + status, "status=" + status
				+ ", characteristic=" + characteristic.getUuid());
			disconnect();
			return;
		}
		bleOperationQueue.operationComplete(BleOperation.OperationType.WRITE_CHARACTERISTIC);
	}

	@Override
	public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// This overload reads the value from the characteristic. A null value becomes an empty
		// array, which onCharacteristicUpdated ignores.
		if (gatt != bluetoothGatt || retired) return;
		final byte[] value = characteristic.getValue();
        onCharacteristicUpdated(characteristic, value != null ? value : new byte[0]);
	}

	@Override
	public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		// This overload receives the value directly; a null is dropped here.
		if (gatt != bluetoothGatt || retired || value == null) return;
		onCharacteristicUpdated(characteristic, value);
	}

	@Override
	public synchronized void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
		if (gatt != bluetoothGatt) return;
		Log.i(tag, String.format("onMtuChanged: %d %d", newMtu, status));
		// The stored MTU changes only on success. On failure the default of 23 that connect() set
		// stays in use.
		if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
		// strictDice mode needs 138 = 135 + 3 and disconnects below that or on failure.
		if (strictDice && (status != BluetoothGatt.GATT_SUCCESS
			|| mtu < 138)) {
			reportError(
				"DICE_MTU_UNSUPPORTED",
				"Dice requires ATT MTU >= 138; actual=" + mtu
			);
			disconnect();
			return;
		}
		// Non-strict mode carries on with a smaller MTU. For example, an MTU of 100 gives 97-byte
		// frames, because queueRequestMessage fragments at mtu - 3.
		if (status != BluetoothGatt.GATT_SUCCESS || mtu < frameSize + 3) {
			reportError(
				"MTU_FALLBACK",
				"status=" + status + ", reportedMtu=" + newMtu
					+ ", requested=" + (frameSize + 3)
					+ ", using smaller frames"
			);
		}
		bleOperationQueue.operationComplete(BleOperation.OperationType.REQUEST_MTU);
	}

	@Override
	public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (gatt != bluetoothGatt) return;
		// Completions for other descriptors are ignored and do not complete the queue operation.
		if (!descriptor.getCharacteristic().getUuid().equals(pendingNotification)) return;
		pendingNotification = null;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			reportError("SUBSCRIBE_FAILED_" + status, "status=" + status
				+ ", characteristic=" + descriptor.getCharacteristic().getUuid());
			disconnect();
			return;
		}

		++enabledNotificationCount;
		Log.d(tag, String.format("onDescriptorWrite: %s %d", descriptor.getUuid(), status));
		bleOperationQueue.operationComplete(BleOperation.OperationType.WRITE_DESCRIPTOR);

		// The second successful subscription promotes the state to CONNECTED, which also stops the
		// connect timer.
		if(enabledNotificationCount == 2) {
			updateConnectionState(ConnectionState.CONNECTED);
		}
	}
}
