/*
 * Splits an arbitrary byte stream into 188-byte MPEG-TS packets and estimates bitrate from the PCR
 * clock of one PID. accept buffers input into pending, drain finds and keeps packet alignment and
 * consumes whole packets, and packet reads the adaptation field. Bytes and 27 MHz ticks are summed
 * between successive PCRs and reported to the session once at least one second of clock time
 * (27,000,000 ticks) has built up. Losing sync or seeing a discontinuity flag clears the clock
 * state so measurement starts over.
 */
package com.veldarex.player.traffic;

/** Runtime MPEG-TS bitrate estimator driven by packet bytes and PCR timestamps. */
public final class TsBitrateEstimator {
    private static final int PACKET = 188;
    /**
     * The PCR is a 33-bit base times 300 plus an extension, so the combined counter wraps at this
     * value.
     */
    private static final long PCR_WRAP = (1L << 33) * 300L;
    private final TrafficSession session;
    /**
     * Room for three packets lets the sync search test offsets i, i+188 and i+376 together.
     */
    private final byte[] pending = new byte[PACKET * 3];
    private int length;
    private boolean locked;
    private int pcrPid = -1;
    private long lastPcr = -1;
    private long lastOffset;
    private long packetOffset;
    private long intervalBytes;
    private long intervalTicks;

    public TsBitrateEstimator(TrafficSession session) { this.session = session; }

    public void accept(byte[] data, int offset, int count) {
        while (count > 0) {
            // Copies only as much as fits; drain then frees space by consuming packets or
            // discarding unsynced bytes before the next chunk is copied.
            int copied = Math.min(count, pending.length - length);
            System.arraycopy(data, offset, pending, length, copied);
            offset += copied; count -= copied; length += copied;
            drain();
        }
    }

    private void discard(int count) {
        System.arraycopy(pending, count, pending, 0, length - count);
        length -= count;
    }

    private void resetClock() {
        pcrPid = -1;
        lastPcr = -1;
        intervalBytes = 0;
        intervalTicks = 0;
    }

    private void drain() {
        while (length >= PACKET) {
            if (!locked) {
                int sync = -1;
                // Tests only offsets whose two following packet starts are already buffered; with
                // 564 bytes buffered, i runs from 0 to 187.
                for (int i = 0; i + PACKET * 2 < length; i++)
                    if ((pending[i]&255) == 0x47 && (pending[i+PACKET]&255) == 0x47
                            && (pending[i+PACKET*2]&255) == 0x47) { sync = i; break; }
                if (sync < 0) {
                    // Keeps the last 376 bytes, since a sync byte there may still be confirmed by
                    // data not yet received.
                    if (length > PACKET * 2) discard(length - PACKET * 2);
                    return;
                }
                discard(sync);
                locked = true;
            }
            // Once locked, every packet must begin with 0x47; a mismatch drops the lock and clock
            // so the next pass searches for sync again.
            if ((pending[0]&255) != 0x47) { locked = false; resetClock(); continue; }
            packet();
            // packetOffset counts every consumed packet, so subtracting offsets gives the bytes
            // between two PCR packets.
            packetOffset += PACKET;
            discard(PACKET);
        }
    }

    private void packet() {
        // Skips packets with the transport error bit set or with no adaptation field.
        if ((pending[1]&0x80) != 0 || (pending[3]&0x20) == 0) return;
        int field = pending[4]&255;
        // The adaptation field length must be at least 1 and fit after the 5-byte header and
        // length byte.
        if (field < 1 || field > PACKET - 5) return;
        int pid = ((pending[1]&0x1f)<<8) | (pending[2]&255);
        // After the first PCR is seen, only its PID is measured.
        if (pcrPid != -1 && pid != pcrPid) return;
        // The discontinuity indicator restarts the measurement and lets a new PCR PID be chosen.
        if ((pending[5]&0x80) != 0) resetClock();
        // A PCR needs 7 bytes (flags plus 6 PCR bytes) and the PCR flag set.
        if (field < 7 || (pending[5]&0x10) == 0) return;
        int extension = ((pending[10]&1)<<8) | (pending[11]&255);
        // The extension counts 0 to 299 per base unit; larger values are rejected as invalid.
        if (extension >= 300) return;
        long base = ((pending[6]&255L)<<25) | ((pending[7]&255L)<<17)
                | ((pending[8]&255L)<<9) | ((pending[9]&255L)<<1)
                | ((pending[10]&255L)>>7);
        // For example base 2 and extension 5 give 605 ticks.
        long pcr = base*300 + extension;
        if (pcrPid == -1) pcrPid = pid;
        if (lastPcr >= 0) {
            long delta = pcr - lastPcr;
            // A drop of more than half the range is taken as a wrap and corrected forward.
            if (delta < -PCR_WRAP/2) delta += PCR_WRAP;
            // Gaps up to 10 seconds of clock are accumulated; a backward or too-long jump clears
            // the interval, and a zero gap leaves it untouched.
            if (delta > 0 && delta <= 270_000_000L) {
                intervalTicks += delta; intervalBytes += packetOffset - lastOffset;
                // Reports once the interval reaches one second and starts the next interval from
                // zero.
                if (intervalTicks >= 27_000_000L) {
                    session.mediaSample(intervalBytes, intervalTicks);
                    intervalBytes = 0; intervalTicks = 0;
                }
            } else if (delta != 0) { intervalBytes = 0; intervalTicks = 0; }
        }
        lastPcr = pcr; lastOffset = packetOffset;
    }
}
