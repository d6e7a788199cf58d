/*
 * Checks DfuTimingTracker.writeId, which reads protobuf-style fields and returns the id in field 1
 * only when field 2 holds type 12, else -1, including on malformed input.
 */
package com.melnerel.boardgame.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DfuTimingTrackerTest {
    private static int id(int... bytes) {
        byte[] message = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) message[i] = (byte) bytes[i];
        return DfuTimingTracker.writeId(message);
    }

    @Test
    public void readsTheIdOfTypeTwelveMessages() {
        assertEquals(5, id(0x08, 5, 0x10, 12));
        // Field order does not matter, and 0xFF 0x00 is a two-byte varint for 127.
        assertEquals(127, id(0x10, 12, 0x08, 0xFF, 0x00));
        // Length-delimited, 64-bit and 32-bit fields are skipped; a repeated field keeps the last value.
        assertEquals(3, id(0x1A, 2, 1, 2, 0x21, 0, 0, 0, 0, 0, 0, 0, 0, 0x2D, 0, 0, 0, 0, 0x08, 1, 0x08, 3, 0x10, 12));
    }

    @Test
    public void rejectsOtherTypesAndMalformedInput() {
        assertEquals(-1, id(0x08, 5, 0x10, 11));
        assertEquals(-1, id(0x08, 5));
        // An id of 128 gives -1 while 127 in two bytes passes, so the decoded value is bounded.
        assertEquals(-1, id(0x08, 0x80, 0x01, 0x10, 12));
        assertEquals(-1, id(0x08, 5, 0x10, 12, 0x1B));
        assertEquals(-1, id(0x08, 5, 0x10, 12, 0x00));
        assertEquals(-1, id(0x08, 5, 0x10, 12, 0x02, 0));
        assertEquals(-1, id(0x08, 5, 0x10, 12, 0x1A, 5, 1));
        assertEquals(-1, id(0x08, 0x85));
        assertEquals(-1, DfuTimingTracker.writeId(new byte[0]));
        assertEquals(-1, DfuTimingTracker.writeId(new byte[256]));
    }
}
