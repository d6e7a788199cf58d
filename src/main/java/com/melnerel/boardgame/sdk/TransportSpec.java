package com.melnerel.boardgame.sdk;

import java.util.UUID;

/**
 * <p>Communication channel specification between message sender and receiver.
 */
public final class TransportSpec {
    /**
     * Short 16-bit identifiers expanded over the Bluetooth base UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000FF00-0000-1000-8000-00805F9B34FB");
    public static final UUID REQUEST_CHARACTERISTIC_UUID = UUID.fromString("0000FF01-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805F9B34FB");

    // Max single message size. Larger messages are rejected
    public static final int MAX_MESSAGE_SIZE = 0xFF;
    // Default MTU of the transport channel to fragment the message.
    public static final int FRAME_SIZE = 128;

    public static final int ATT_MTU_SIZE = 131;

    /**
     * Header byte layout: the top two bits are flags and the low five bits are the frame counter,
     * which therefore wraps after 32 frames.
     */
    static final int LAST_FRAME_FLAG = 0x40;
    static final int FIRST_FRAME_FLAG = 0x80;
    static final int FRAME_COUNTER_MASK = 0x1F;
    static final int CONNECT_TIMEOUT_MS = 15000;
}
