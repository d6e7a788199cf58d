/*
 * Serializes Bluetooth LE operations so only one is in flight. enqueue adds an operation and
 * starts it if the queue is idle. The running operation stays at the head until operationComplete
 * is called with its type, which removes it and starts the next. An exception from run() empties
 * the queue and invokes the optional failure callback. All entry points share one lock, and
 * operations run while it is held.
 */
package com.melnerel.boardgame.sdk;

import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleOperationQueue {
    private static final String TAG = BleOperationQueue.class.getSimpleName();

    private final Queue<BleOperation> operationQueue = new ConcurrentLinkedQueue<>();

    private boolean queueBusy;
    private final Runnable onFailure;

    public BleOperationQueue(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    public BleOperationQueue() {
        this(null);
    }

    public synchronized boolean enqueue(BleOperation op) {
        Log.d(TAG, "enqueue: " + op);
        boolean enqueueOk = operationQueue.add(op);
        if (enqueueOk) {
            runNextOperation();
        } else {
            Log.e(TAG, "Enqueue operation fail: " + op);
        }
        return enqueueOk;
    }

    private void runNextOperation() {
        if (queueBusy) {
            Log.d(TAG, "runNextOperation: Queue is busy");
            return;
        }
        if (operationQueue.isEmpty()) {
            Log.d(TAG, "runNextOperation: queue is empty");
            return;
        }
        // The head is peeked, not removed, so operationComplete can compare its type with the
        // completed one.
        BleOperation op = operationQueue.element();
        queueBusy = true;
        try {
            Log.d(TAG, "runNextOperation: " + op);
            op.run();
        } catch (Exception e) {
            Log.e(TAG, "runNextOperation: exception: " + op, e);
            clear();
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    public synchronized void operationComplete(BleOperation.OperationType type) {
        Log.d(TAG, "operationComplete");
        BleOperation op = operationQueue.peek();
        if (queueBusy && op != null) {
            // A completion of the wrong type is ignored, and the queue stays busy until the
            // matching completion arrives.
            if (op.type != type) {
                Log.e(TAG, "operationComplete: op type mismatch. Op: " + op.type + " Completed: " + type);
                return;
            }
            queueBusy = false;
            operationQueue.poll();
            runNextOperation();
        }
    }

    public synchronized void clear() {
        operationQueue.clear();
        queueBusy = false;
    }
}
