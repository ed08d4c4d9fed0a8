/*
 * Keeps byte totals per whole second of presentation time for one stream in a 12-slot ring. Each
 * slot is indexed by second modulo 12 and tagged with the second it holds, and recent complete
 * seconds are averaged into bits per second.
 */
package com.veldarex.player.traffic;

import androidx.media3.common.Format;

import java.util.Arrays;

/** Bounded per-second byte counts for one audio or video elementary stream. */
final class TrackBitrate {
    int kind; // 1 audio, 2 video
    int nominal = Format.NO_VALUE;
    long event;
    private static final int WINDOW = 12;
    private final long[] seconds = new long[WINDOW];
    private final long[] sizes = new long[WINDOW];
    private long first = Long.MIN_VALUE;
    private long newest = Long.MIN_VALUE;

    TrackBitrate() { Arrays.fill(seconds, Long.MIN_VALUE); }

    void sample(long us, int size) {
        if (us < 0 || size <= 0) return;
        long second = us / 1_000_000L;
        // A jump of more than 30 seconds either way, such as a seek, clears every tag and restarts
        // the history.
        if (newest != Long.MIN_VALUE && (second < newest - 30 || second > newest + 30)) {
            Arrays.fill(seconds, Long.MIN_VALUE);
            first = Long.MIN_VALUE;
            newest = Long.MIN_VALUE;
        }
        if (first == Long.MIN_VALUE) first = second;
        if (second > newest) newest = second;
        // Seconds older than the 12-slot window are dropped; a reused slot with a different tag is
        // zeroed before adding.
        if (second < newest - seconds.length + 1) return;
        int slot = (int) (second % seconds.length);
        if (seconds[slot] != second) { seconds[slot] = second; sizes[slot] = 0; }
        sizes[slot] += size;
    }

    /** Average over up to five completed seconds, excluding the newest one that may be partial. */
    double bits() {
        if (newest == Long.MIN_VALUE || newest - first < 2) return Double.NaN;
        // With first 10 and newest 20, the loop covers seconds 15 to 19. A second with no data
        // still counts in the divisor as zero bytes.
        long start = Math.max(first + 1, newest - 5);
        long bytes = 0;
        int seconds = 0;
        for (long value = start; value < newest; value++) {
            int slot = (int) (value % this.seconds.length);
            if (this.seconds[slot] == value) bytes += sizes[slot];
            seconds++;
        }
        return seconds == 0 || bytes <= 0 ? Double.NaN : bytes * 8.0 / seconds;
    }
}
