/*
 * Measures latency of DFU write requests by matching each outgoing request to its response through
 * a small numeric id parsed from protobuf-style wire encoding. A caller registers a request with
 * queued, marks each frame sent with frameStarted, and drops it with failed. response then closes
 * it and adds its queue, round-trip and tail times to running totals and maxima, which describe
 * formats as one line. The pending slots, counters and totals are shared under one lock.
 */
package com.melnerel.boardgame.sdk;

import java.util.Arrays;
import java.util.Locale;

final class DfuTimingTracker {
    private static final long STALE_MS = 8_000L;

    static final class Request {
        final int id;
        final long queuedAt;
        long firstFrameAt = -1L;
        long lastFrameAt = -1L;

        Request(int id, long queuedAt) {
            this.id = id;
            this.queuedAt = queuedAt;
        }
    }

    /**
     * Indexed directly by request id, which writeId limits to 0..127. A new request with an id
     * already pending replaces the older one.
     */
    private final Request[] pending = new Request[128];
    private long matched;
    private long unmatched;
    private long expired;
    private long queueTotal;
    private long rttTotal;
    private long tailTotal;
    private long queueMax;
    private long rttMax;
    private long tailMax;

    synchronized Request queued(byte[] request, long time) {
        int id = writeId(request);
        if (id < 0) return null;
        Request result = new Request(id, time);
        pending[id] = result;
        return result;
    }

    synchronized void frameStarted(Request request, long time) {
        // The identity check ignores handles whose slot was since cleared or taken by a newer
        // request with the same id.
        if (request == null || pending[request.id] != request) return;
        if (request.firstFrameAt < 0L) request.firstFrameAt = time;
        request.lastFrameAt = time;
    }

    synchronized void failed(Request request) {
        if (request != null && pending[request.id] == request) pending[request.id] = null;
    }

    synchronized void response(byte[] response, long time) {
        int id = writeId(response);
        if (id < 0) return;
        Request request = pending[id];
        pending[id] = null;
        // Responses with no pending request, or whose request never sent a frame, count as
        // unmatched.
        if (request == null || request.firstFrameAt < 0L) {
            unmatched++;
            return;
        }
        // Requests answered more than 8,000 after queuing count as expired and stay out of the
        // timing totals.
        if (time - request.queuedAt > STALE_MS) {
            expired++;
            return;
        }
        // For example, queued at 100, first frame at 130, last frame at 150, response at 400:
        // queue 30, rtt 270, tail 250.
        long queue = request.firstFrameAt - request.queuedAt;
        long rtt = time - request.firstFrameAt;
        long tail = time - request.lastFrameAt;
        matched++;
        queueTotal += queue;
        queueMax = Math.max(queueMax, queue);
        rttTotal += rtt;
        rttMax = Math.max(rttMax, rtt);
        tailTotal += tail;
        tailMax = Math.max(tailMax, tail);
    }

    synchronized void clearPending() {
        Arrays.fill(pending, null);
    }

    synchronized String describe() {
        // Dividing by at least 1 keeps the averages at 0.0 instead of NaN before any match.
        double scale = Math.max(1L, matched);
        return String.format(Locale.US,
                "nativeDfuScope=connection(DFU_WRITE), nativeDfuMatched=%d, nativeDfuUnmatched=%d, nativeDfuExpired=%d, nativeDfuQueueMs=%.1f/%d, nativeDfuRttMs=%.1f/%d, nativeDfuTailMs=%.1f/%d, nativeDfuRttMsTotal=%d, nativeDfuTailMsTotal=%d",
                matched, unmatched, expired, queueTotal / scale, queueMax,
                rttTotal / scale, rttMax, tailTotal / scale, tailMax,
                rttTotal, tailTotal);
    }

    /**
     * Walks protobuf-style fields, reading field 1 as the id and field 2 as the message type from
     * varint fields and skipping the other wire kinds. Any malformed or oversized input returns
     * -1. For example, bytes 0x08 0x05 0x10 0x0C give id 5 with type 12, so 5 is returned.
     */
    static int writeId(byte[] request) {
        if (request == null || request.length == 0 || request.length > TransportSpec.MAX_MESSAGE_SIZE) return -1;
        int[] position = {0};
        long messageType = 0;
        long id = 0;
        while (position[0] < request.length) {
            long tag = varint(request, position);
            if (tag <= 0) return -1;
            // The low 3 bits of a tag give the wire kind and the rest the field number; field 0 is
            // invalid.
            long field = tag >>> 3;
            if (field == 0) return -1;
            int kind = (int) (tag & 7L);
            long length;
            if (kind == 0) {
                long value = varint(request, position);
                if (value < 0) return -1;
                if (field == 1) id = value;
                if (field == 2) messageType = value;
                continue;
            }
            if (kind == 2) length = varint(request, position);
            else if (kind == 1) length = 8;
            else if (kind == 5) length = 4;
            else return -1;
            // The skipped length must fit in the remaining bytes, otherwise the message is
            // rejected.
            if (length < 0 || length > request.length - position[0]) return -1;
            position[0] += (int) length;
        }
        // Only type 12 with an id that fits the pending array is accepted.
        return messageType == 12 && id >= 0 && id < 128 ? (int) id : -1;
    }

    private static long varint(byte[] data, int[] position) {
        long value = 0;
        // Reads at most 9 bytes, 7 bits each, low bits first. For example, 0x96 0x01 gives 22 +
        // 128 = 150. It returns -1 when the input ends before a byte without the high bit, or when
        // there are more than 9 bytes.
        for (int shift = 0; shift < 63 && position[0] < data.length; shift += 7) {
            int b = data[position[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        return -1L;
    }
}
