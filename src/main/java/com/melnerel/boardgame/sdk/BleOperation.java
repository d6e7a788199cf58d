/*
 * Base for one queued Bluetooth LE step: subclasses supply run(), and the type lets
 * BleOperationQueue match a completion to the head operation.
 */
package com.melnerel.boardgame.sdk;

public abstract class BleOperation implements Runnable {
    protected final OperationType type;

    public BleOperation(OperationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BleOperation[" + type + "]";
    }

    public enum OperationType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        DISCOVER_SERVICES,
        REQUEST_MTU,
    }
}
