/*
 * Checks BleOperationQueue with operations that record their names and may throw: an operation
 * enqueued on an idle queue runs at once, the next waits for a completion of the running
 * operation's type, and a throw empties the queue and runs the failure action.
 */
package com.melnerel.boardgame.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleOperationQueueTest {
    private final List<String> ran = new ArrayList<>();

    private BleOperation op(BleOperation.OperationType type, String name, boolean fail) {
        return new BleOperation(type) {
            @Override
            public void run() {
                ran.add(name);
                if (fail) throw new IllegalStateException(name);
            }
        };
    }

    @Test
    public void onlyAMatchingCompletionStartsTheNext() {
        BleOperationQueue queue = new BleOperationQueue();
        queue.enqueue(op(BleOperation.OperationType.REQUEST_MTU, "mtu", false));
        queue.enqueue(op(BleOperation.OperationType.WRITE_DESCRIPTOR, "cccd", false));
        // WRITE_DESCRIPTOR does not match the running MTU request, so nothing starts; only
        // REQUEST_MTU releases cccd.
        queue.operationComplete(BleOperation.OperationType.WRITE_DESCRIPTOR);
        assertEquals(List.of("mtu"), ran);
        queue.operationComplete(BleOperation.OperationType.REQUEST_MTU);
        assertEquals(List.of("mtu", "cccd"), ran);
    }

    @Test
    public void aThrowingOperationClearsTheQueueAndRunsTheFailureAction() {
        BleOperationQueue queue = new BleOperationQueue(() -> ran.add("failure"));
        queue.enqueue(op(BleOperation.OperationType.WRITE_CHARACTERISTIC, "frame1", false));
        queue.enqueue(op(BleOperation.OperationType.WRITE_CHARACTERISTIC, "frame2", true));
        queue.enqueue(op(BleOperation.OperationType.WRITE_CHARACTERISTIC, "frame3", false));
        // Completing frame1 starts frame2, whose throw runs the failure action and discards
        // frame3; the next completion finds nothing to start.
        queue.operationComplete(BleOperation.OperationType.WRITE_CHARACTERISTIC);
        assertEquals(List.of("frame1", "frame2", "failure"), ran);
        queue.operationComplete(BleOperation.OperationType.WRITE_CHARACTERISTIC);
        assertEquals(List.of("frame1", "frame2", "failure"), ran);
    }
}
