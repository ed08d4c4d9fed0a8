/*
 * Wraps a Media3 data source factory so every source it creates reports network bytes and stream
 * content to a TrafficSession registered for one Activity. Each source marks the current thread
 * with its session while opening and reading. sample() calls made on that thread then tie a track
 * object to the session, and later samples for that track from any thread are routed through the
 * QUEUES map. The first bytes of each opened resource are also scanned for manifest markers that
 * flag the session as segmented.
 */
package com.veldarex.player.traffic;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Counts playback traffic per Activity by wrapping Media3 data sources. */
public final class LiveTraffic {
    /**
     * Weak keys let a finished Activity and its session drop out without explicit removal; every
     * access synchronizes on the map.
     */
    private static final WeakHashMap<Activity, TrafficSession> SESSIONS = new WeakHashMap<>();
    /**
     * Set by MeasuringSource on open and on every read. It is cleared on close or a failed open,
     * and only while it still holds that source's session.
     */
    private static final ThreadLocal<TrafficSession> EXTRACTING = new ThreadLocal<>();
    /*
     * Remembers the session last seen loading each sample queue, so samples
     * written from other threads still reach the right session.
     */
    private static final WeakHashMap<Object, WeakReference<TrafficSession>> QUEUES = new WeakHashMap<>();

    private LiveTraffic() {}

    public static DataSource.Factory forPlayback(Activity activity, DataSource.Factory upstream) {
        if (activity == null || upstream == null) return upstream;
        DataSource.Factory base = upstream;
        while (base instanceof CountingFactory) base = ((CountingFactory) base).delegate;
        // Each call starts a fresh session and replaces any earlier one for the same Activity.
        TrafficSession session = new TrafficSession(SystemClock.elapsedRealtime());
        synchronized (SESSIONS) { SESSIONS.put(activity, session); }
        return new CountingFactory(base, session);
    }

    public static TrafficSession session(Activity activity) {
        synchronized (SESSIONS) { return SESSIONS.get(activity); }
    }

    public static void sample(Object track, long ptsUs, int bytes, Format format) {
        if (format == null || track == null) return;
        TrafficSession session;
        // A thread marked by a source claims or re-claims the track for its session. An unmarked
        // thread only looks up the last claim, so a track never seen on a marked thread is
        // dropped.
        synchronized (QUEUES) {
            session = EXTRACTING.get();
            if (session != null) {
                QUEUES.put(track, new WeakReference<>(session));
            } else {
                WeakReference<TrafficSession> reference = QUEUES.get(track);
                session = reference == null ? null : reference.get();
            }
        }
        if (session != null) {
            session.sample(track, ptsUs, bytes, format.sampleMimeType, format.averageBitrate);
        }
    }

    private static final class CountingFactory implements DataSource.Factory {
        private final DataSource.Factory delegate;
        private final TrafficSession session;
        CountingFactory(DataSource.Factory delegate, TrafficSession session) {
            this.delegate = delegate;
            this.session = session;
        }
        @Override public DataSource createDataSource() {
            DataSource source = delegate.createDataSource();
            source.addTransferListener(new Counter(session));
            return new MeasuringSource(source, session);
        }
    }

    private static final class MeasuringSource implements DataSource {
        private final DataSource delegate;
        private final TrafficSession session;
        private final byte[] probe = new byte[1024];
        private TsBitrateEstimator estimator;
        private int probed;

        MeasuringSource(DataSource delegate, TrafficSession session) {
            this.delegate = delegate;
            this.session = session;
        }
        @Override public void addTransferListener(TransferListener listener) {
            delegate.addTransferListener(listener);
        }
        @Override public long open(DataSpec dataSpec) throws IOException {
            // A new estimator and an empty probe on each open, so every resource is measured and
            // probed from its own first byte.
            estimator = new TsBitrateEstimator(session);
            probed = 0;
            EXTRACTING.set(session);
            try { return delegate.open(dataSpec); }
            catch (IOException | RuntimeException error) {
                if (EXTRACTING.get() == session) EXTRACTING.remove();
                throw error;
            }
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            // Re-marking on every read keeps the mark on whichever thread is currently reading.
            EXTRACTING.set(session);
            int bytes = delegate.read(buffer, offset, length);
            if (bytes > 0 && estimator != null) {
                estimator.accept(buffer, offset, bytes);
                // Only the first 1024 bytes are scanned. They accumulate across reads, so a marker
                // split between reads is still found; for example, reads of 600 and 600 bytes fill
                // the probe to 1024, and later reads skip the check.
                if (probed < probe.length) {
                    int copy = Math.min(bytes, probe.length - probed);
                    System.arraycopy(buffer, offset, probe, probed, copy);
                    probed += copy;
                    String head = new String(probe, 0, probed, StandardCharsets.US_ASCII);
                    if (head.contains("#EXTM3U") || head.contains("<MPD")
                            || head.contains("<SmoothStreamingMedia")) session.segmented();
                }
            }
            return bytes;
        }
        @Override public Uri getUri() { return delegate.getUri(); }
        @Override public Map<String, List<String>> getResponseHeaders() { return delegate.getResponseHeaders(); }
        @Override public void close() throws IOException {
            try { delegate.close(); }
            finally {
                estimator = null;
                // Cleared only if the thread still carries this session, so a mark set later by
                // another source on the same thread survives.
                if (EXTRACTING.get() == session) EXTRACTING.remove();
            }
        }
    }

    private static final class Counter implements TransferListener {
        private final TrafficSession session;
        Counter(TrafficSession session) { this.session = session; }
        @Override public void onTransferInitializing(DataSource source, DataSpec spec, boolean network) {}
        @Override public void onTransferStart(DataSource source, DataSpec spec, boolean network) {}
        @Override public void onBytesTransferred(DataSource source, DataSpec spec, boolean network, int bytes) {
            session.transferred(network, bytes, SystemClock.elapsedRealtime());
        }
        @Override public void onTransferEnd(DataSource source, DataSpec spec, boolean network) {}
    }
}
