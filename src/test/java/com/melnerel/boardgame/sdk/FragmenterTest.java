/*
 * Checks Fragmenter's framing for messages of up to 255 bytes: a first frame with a flag byte and
 * the total length, later frames with a flag byte only, a five-bit counter in the low flag bits,
 * and reassembly that drops the message on any gap or overrun. The strict variant adds a 135-byte
 * frame cap, tighter flag checks and a three-second limit on a partial message.
 */
package com.melnerel.boardgame.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmenterTest {
    private static byte[] message(int length) {
        byte[] message = new byte[length];
        for (int i = 0; i < length; i++) message[i] = (byte) (i + 1);
        return message;
    }

    @Test
    public void framesCarryFlagsCounterAndLength() {
        // First frame: flags 0x80, length 200, then 126 payload bytes starting at value 1; second:
        // 0x41, the last flag with counter 1, then the remaining 74 bytes starting at 127.
        List<byte[]> frames = new Fragmenter("t").fragmentMessage(message(200), 128);
        assertEquals(2, frames.size());
        assertEquals(128, frames.get(0).length);
        assertEquals((byte) 0x80, frames.get(0)[0]);
        assertEquals((byte) 200, frames.get(0)[1]);
        assertEquals(1, frames.get(0)[2]);
        assertEquals(75, frames.get(1).length);
        assertEquals(0x41, frames.get(1)[0]);
        assertEquals(127, frames.get(1)[1]);

        // A message that fits one frame carries both first and last flags, 0xC0; 256 bytes exceed
        // the one-byte length and give null.
        assertEquals(0xC0, new Fragmenter("t").fragmentMessage(message(5)).get(0)[0] & 0xFF);
        assertNull(new Fragmenter("t").fragmentMessage(message(256)));
    }

    @Test
    public void counterWrapsAfter32FramesBothWays() {
        byte[] message = message(255);
        // With 4-byte frames, 255 bytes need 86 frames, 2 payload bytes in the first and 3 in each
        // later one, so frame 32's counter has wrapped to 0 and the receiver must follow the wrap.
        List<byte[]> frames = new Fragmenter("t").fragmentMessage(message, 4);
        assertEquals(0, frames.get(32)[0] & 0x1F);
        Fragmenter receiver = new Fragmenter("t");
        byte[] result = null;
        for (byte[] frame : frames) result = receiver.defragMessage(frame);
        assertArrayEquals(message, result);
    }

    @Test
    public void gapsAndOverrunsDropTheMessage() {
        List<byte[]> frames = new Fragmenter("t").fragmentMessage(message(10), 4);
        Fragmenter receiver = new Fragmenter("t");
        receiver.defragMessage(frames.get(0));
        // Frame 2 arrives where counter 1 is expected, so the partial is dropped and frame 3 has
        // nothing to join; first frames declaring 0 bytes but carrying 1, or 1 but carrying 2, are
        // refused too.
        assertNull(receiver.defragMessage(frames.get(2)));
        assertNull(receiver.defragMessage(frames.get(3)));
        assertNull(receiver.defragMessage(new byte[] {(byte) 0x80, 0, 1}));
        assertNull(receiver.defragMessage(new byte[] {(byte) 0xC0, 1, 1, 2}));
    }

    @Test
    public void strictModeRejections() {
        Fragmenter strict = new Fragmenter("t", true);
        // Strict mode caps frames at 135 bytes whatever the caller allows, and refuses a 136-byte
        // frame.
        assertEquals(135, strict.fragmentMessage(message(255), 200).get(0).length);
        assertNull(strict.defragMessage(new byte[136]));
        // A flag byte with 0x20 also set is refused here but accepted by the non-strict receiver
        // below.
        assertNull(strict.defragMessage(new byte[] {(byte) 0xE0, 1, 9}));
        // LAST missing on the completing frame, LAST set too early, and a frame with no payload.
        assertNull(strict.defragMessage(new byte[] {(byte) 0x80, 1, 9}));
        assertNull(strict.defragMessage(new byte[] {(byte) 0xC0, 2, 9}));
        strict.defragMessage(new byte[] {(byte) 0x80, 2, 9});
        assertNull(strict.defragMessage(new byte[] {0x41}));
        assertArrayEquals(new byte[] {9, 8}, defrag(strict, new byte[] {(byte) 0x80, 2, 9}, new byte[] {0x41, 8}));

        // Non-strict mode takes what strict mode refuses.
        assertArrayEquals(new byte[] {9}, new Fragmenter("t").defragMessage(new byte[] {(byte) 0xE0, 1, 9}));
    }

    @Test
    public void strictModeDropsAPartialMessageAfterThreeSeconds() {
        Fragmenter strict = new Fragmenter("t", true);
        strict.defragMessage(new byte[] {(byte) 0x80, 2, 9});
        // 2999 ms later the partial still completes; after 3000 ms it is gone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2999));
        assertArrayEquals(new byte[] {9, 8}, strict.defragMessage(new byte[] {0x41, 8}));
        strict.defragMessage(new byte[] {(byte) 0x80, 2, 9});
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
        assertNull(strict.defragMessage(new byte[] {0x41, 8}));
    }

    private static byte[] defrag(Fragmenter fragmenter, byte[]... frames) {
        byte[] result = null;
        for (byte[] frame : frames) result = fragmenter.defragMessage(frame);
        return result;
    }
}
