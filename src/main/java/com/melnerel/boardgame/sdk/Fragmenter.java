package com.melnerel.boardgame.sdk;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment and defrag messages to be sent or received over dice ble
 *
 */
public class Fragmenter {
    private final String tag;
    private final boolean strictDice;
    private final ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream(TransportSpec.MAX_MESSAGE_SIZE);
    /**
     * Zero means no message is being assembled. A first frame advertising length zero is rejected,
     * so zero never marks a message in progress.
     */
    private int currentMessageLength;
    private int nextFrameCounter;
    /**
     * This is read only while a message is in progress, so reset() can leave it stale.
     */
    private long firstFrameAt;

    public Fragmenter(String tag) {
        this(tag, false);
    }

    public Fragmenter(String tag, boolean strictDice) {
        this.strictDice = strictDice;
        this.tag = "Fragmenter-" + tag;
    }

    /**
     * Drops any partly assembled message. Called on every rejected frame and after each completed
     * one.
     */
    public void reset() {
        currentMessageLength = 0;
        nextFrameCounter = 0;
        messageBuffer.reset();
    }

    public List<byte[]> fragmentMessage(byte[] content) {
        return fragmentMessage(content, TransportSpec.FRAME_SIZE);
    }

    /**
     * Fragments content message into a list of frames
     * @param content to be fragmented
     * @param mtu of the transport channel
     * @return list of fragmented frames
     */
    public List<byte[]> fragmentMessage(byte[] content, int mtu) {
        // Messages over 255 bytes return null instead of a list, because the length travels in one
        // byte. Empty content yields an empty list.
        if (content.length > TransportSpec.MAX_MESSAGE_SIZE) {
            Log.e(tag, "fragmentMessage: length larger than MAX_MESSAGE_SIZE");
            return null;
        }

        int maxSize = strictDice ? 135 : TransportSpec.FRAME_SIZE;
        // Last MTU value never know for sure. could be beyond our upper bound,
        // hence fragment out maximum size to be safe
        int fragSize = Math.max(3, Math.min(maxSize, mtu));
        List<byte[]> bleMessages = new ArrayList<>();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
        ByteArrayOutputStream fragment = new ByteArrayOutputStream(fragSize);
        byte packetCount = 0;
        byte[] fragmentBytes = new byte[fragSize];
        while (byteArrayInputStream.available() > 0) {
            // The counter wraps every 32 frames, and the receiver wraps its expected value the
            // same way.
            byte counter = (byte) (packetCount & TransportSpec.FRAME_COUNTER_MASK);
            int maxFragmentByteCount;
            if (packetCount == 0) {
                counter |= TransportSpec.FIRST_FRAME_FLAG;
                maxFragmentByteCount = fragSize - 1;
            } else {
                maxFragmentByteCount = fragSize;
            }
            // Every frame reserves one header byte, and the first also loses a length byte. With
            // fragSize 128, a 200-byte message becomes frames of 128 bytes (126 payload) and 75
            // bytes (74 payload).
            --maxFragmentByteCount;
            // Set on the frame that drains the input, so a short message carries FIRST and LAST
            // together.
            if (byteArrayInputStream.available() <= maxFragmentByteCount) {
                counter |= TransportSpec.LAST_FRAME_FLAG;
            }

            fragment.write(counter);
            // First frame identifying length of content in the second byte
            if (packetCount == 0) {
                fragment.write((byte) (content.length & 0xFF));
            }
            fragment.write(fragmentBytes, 0, byteArrayInputStream.read(fragmentBytes, 0, maxFragmentByteCount));
            bleMessages.add(fragment.toByteArray());
            fragment.reset();
            packetCount++;
        }
        return bleMessages;
    }

    public byte[] defragMessage(byte[] bleMessage) {
        byte[] ret = null;
        if (bleMessage == null || bleMessage.length == 0) {
            reset();
            return null;
        }
        // Strict mode rejects oversized frames and any header with bit 0x20 set, the bit between
        // the flags and the counter.
        if (strictDice && (bleMessage.length > 135 || (bleMessage[0] & 0x20) != 0)) {
            reset();
            return null;
        }
        // A partial message older than 3000 ms is discarded before this frame is read.
        if (strictDice && currentMessageLength != 0 && SystemClock.elapsedRealtime() - firstFrameAt >= 3000) {
            reset();
        }

        boolean firstFrame = (bleMessage[0] & TransportSpec.FIRST_FRAME_FLAG) != 0;
        int frameCounter = bleMessage[0] & TransportSpec.FRAME_COUNTER_MASK;
        int offset = 0;

        if (firstFrame) {
            // A first frame always restarts assembly, even mid-message.
            reset();
            if (bleMessage.length < 2 || frameCounter != 0 || (bleMessage[1] & 0xFF) == 0) {
                // first package must contains the length of the message
                // and must arrive first
                return null;
            }

            firstFrameAt = SystemClock.elapsedRealtime();
            currentMessageLength = bleMessage[1] & 0xFF;
            nextFrameCounter = 1;
            offset = 2;
        } else  if (currentMessageLength == 0) {
            // entire packet is going to be ignored anyway
            return null;
        } else if (frameCounter != nextFrameCounter) {
            // Any gap or repeat in the counter drops the whole message.
            Log.e(tag, String.format("defragMessage: frame counter does not match: %d %d", frameCounter, nextFrameCounter));
            reset();
            return null;
        } else {
            offset = 1;
            nextFrameCounter = (nextFrameCounter + 1) & TransportSpec.FRAME_COUNTER_MASK;
        }
        // Payload beyond the advertised length drops the message.
        if (messageBuffer.size() + bleMessage.length - offset > currentMessageLength) {
            reset();
            return null;
        }

        // Strict mode also requires at least one payload byte, and a LAST flag set exactly when
        // this frame completes the message.
        if (strictDice && (bleMessage.length <= offset ||
                (((bleMessage[0] & TransportSpec.LAST_FRAME_FLAG) != 0) != (messageBuffer.size() + bleMessage.length - offset == currentMessageLength)))) {
            reset();
            return null;
        }
        messageBuffer.write(bleMessage, offset, bleMessage.length - offset);

        // Note that the last frame may actually not be the last received due to various reasons
        // So we must also check whether the message has reached its advertised length
        boolean isLastFrame = (bleMessage[0] & TransportSpec.LAST_FRAME_FLAG) != 0;
        if (isLastFrame) {
            // Outside strict mode, a LAST frame arriving short is logged and dropped.
            if (messageBuffer.size() != currentMessageLength) {
                Log.e(tag, String.format("Invalid message size! Expected %d bytes but received %d bytes", currentMessageLength, messageBuffer.size()));
            } else {
                ret = messageBuffer.toByteArray();
            }
            reset();
        }
        return ret;
    }
}
