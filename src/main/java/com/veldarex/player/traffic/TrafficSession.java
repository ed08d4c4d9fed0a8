/*
 * Collects three kinds of evidence for one playback: network byte totals from transferred(),
 * transport byte spans from mediaSample(), and per-track sample sizes and nominal bitrates from
 * sample(). bitsPerSecond() chooses among them depending on whether the content was flagged
 * segmented, and displayLabel() formats the choice. Public methods are synchronized so callers on
 * different threads see consistent state.
 */
package com.veldarex.player.traffic;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Per-playback byte totals and bitrate estimates. */
public final class TrafficSession {
    private static final int WINDOW = 5;
    private static final int MAX_TRACKS = 16;
    private final WeakHashMap<Object, TrackBitrate> tracks = new WeakHashMap<>();
    private long events;
    private final long[] sampleBytes = new long[WINDOW];
    private final long[] sampleTicks = new long[WINDOW];
    private int samples;
    private int next;
    private long bytes;
    private boolean segmented;

    public TrafficSession(long startMs) {
    }

    public synchronized void transferred(boolean network, int transferBytes, long nowMs) {
        if (!network || transferBytes <= 0) return;
        bytes += transferBytes;
    }

    public synchronized long totalBytes() { return bytes; }

    /**
     * Records a byte count measured over a span of 27 MHz clock ticks (1 to 10 seconds),
     * keeping the last five samples with a plausible rate.
     */
    public synchronized void mediaSample(long bytes, long ticks) {
        // Example: 250,000 bytes over 27,000,000 ticks (one second) gives 2,000,000 bits per
        // second and is kept.
        if (bytes <= 0 || ticks < 27_000_000L || ticks > 270_000_000L) return;
        double bps = bytes * 8.0 * 27_000_000.0 / ticks;
        if (bps < 1_000.0 || bps > 1_000_000_000.0) return;
        // A ring of five: next wraps to 0 and samples stops at 5, so the oldest entry is
        // overwritten.
        sampleBytes[next] = bytes;
        sampleTicks[next] = ticks;
        next = (next + 1) % sampleBytes.length;
        if (samples < sampleBytes.length) samples++;
    }

    private double transportBits() {
        if (samples == 0) return Double.NaN;
        long totalBytes = 0, totalTicks = 0;
        // The ring fills from index 0, so the first samples slots are exactly the filled ones.
        // Summing bytes and ticks separately weights longer spans more heavily.
        for (int i = 0; i < samples; i++) {
            totalBytes += sampleBytes[i];
            totalTicks += sampleTicks[i];
        }
        return totalBytes * 8.0 * 27_000_000.0 / totalTicks;
    }

    public synchronized void segmented() { segmented = true; }

    public synchronized void sample(Object stream, long us, int size, String mime, int nominal) {
        if (stream == null || mime == null || size <= 0 || us < 0) return;
        int kind = mime.startsWith("video/") ? 2 : mime.startsWith("audio/") ? 1 : 0;
        if (kind == 0) return;
        TrackBitrate track = tracks.get(stream);
        if (track == null) {
            // At the 16-track cap, the track with the lowest event number, which is the one
            // updated least recently, is evicted before the new one is added.
            if (tracks.size() >= MAX_TRACKS) {
                Object oldest = null;
                long oldestAge = Long.MAX_VALUE;
                for (Map.Entry<Object, TrackBitrate> entry : tracks.entrySet()) {
                    if (entry.getValue().event < oldestAge) {
                        oldestAge = entry.getValue().event;
                        oldest = entry.getKey();
                    }
                }
                if (oldest != null) tracks.remove(oldest);
            }
            track = new TrackBitrate();
            tracks.put(stream, track);
        }
        track.kind = kind;
        track.nominal = nominal;
        track.event = ++events;
        track.sample(us, size);
    }

    private double sampleBits(boolean nominalOnly) {
        double video = Double.NaN, audio = Double.NaN;
        boolean hasVideo = false, hasAudio = false;
        // Within each kind the largest rate wins, then video and audio are added: video 1,800,000
        // plus audio 128,000 gives 1,928,000.
        for (TrackBitrate track : tracks.values()) {
            double bits = nominalOnly
                    ? (track.nominal > 0 ? track.nominal : Double.NaN)
                    : track.bits();
            if (track.kind == 2) {
                hasVideo = true;
                if (!Double.isNaN(bits))
                    video = Double.isNaN(video) ? bits : Math.max(video, bits);
            }
            if (track.kind == 1) {
                hasAudio = true;
                if (!Double.isNaN(bits))
                    audio = Double.isNaN(audio) ? bits : Math.max(audio, bits);
            }
        }
        // Incomplete video is never summed with estimates borrowed from other tracks.
        if (hasVideo && Double.isNaN(video)) return Double.NaN;
        // Normal nominal fallback keeps a known video bitrate visible while audio warms up.
        if (!nominalOnly && hasAudio && Double.isNaN(audio)) return Double.NaN;
        if (Double.isNaN(video) && Double.isNaN(audio)) return Double.NaN;
        return (Double.isNaN(video) ? 0 : video) + (Double.isNaN(audio) ? 0 : audio);
    }

    public synchronized double bitsPerSecond() {
        double media = transportBits();
        double measured = sampleBits(false);
        // Unsegmented streams prefer the transport measurement; segmented ones prefer
        // per-track sample rates, then transport, then nominal track bitrates.
        if (segmented || Double.isNaN(media)) {
            if (!Double.isNaN(measured)) return measured;
            if (!Double.isNaN(media)) return media;
        } else {
            return media;
        }
        // Reached only when neither a measured nor a transport rate exists, so nominal bitrates
        // from the track formats are used.
        return sampleBits(true);
    }

    public synchronized String displayLabel() {
        double bits = bitsPerSecond();
        // The approximate sign marks any value not taken from an unsegmented transport
        // measurement.
        boolean estimate = segmented || Double.isNaN(transportBits());
        return (estimate && !Double.isNaN(bits) ? "≈ " : "") + label(bits);
    }

    public static String label(double bits) {
        if (Double.isNaN(bits) || Double.isInfinite(bits) || bits < 0) return "— Kbps";
        // 1,928,000 formats as "1.93 Mbps" and 96,000 as "96 Kbps"; NaN, infinite or negative
        // input shows the dash placeholder.
        if (bits >= 1_000_000) {
            return String.format(Locale.US, "%.2f Mbps", bits / 1_000_000.0);
        }
        return String.format(Locale.US, "%.0f Kbps", bits / 1_000.0);
    }
}
