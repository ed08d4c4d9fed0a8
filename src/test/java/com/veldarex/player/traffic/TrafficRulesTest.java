/*
 * Checks the traffic bitrate rules: TsBitrateEstimator feeding a TrafficSession from transport
 * stream bytes, the session's choice between transport timing and per-track estimates, the
 * TrackBitrate window, and the HlsManifestHeader signature test. Streams come from
 * FileServer.transportStream and are edited in place to add garbage, wrapped PCRs or
 * discontinuities before they are fed in, and results are compared as text labels.
 */
package com.veldarex.player.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvador.player.HlsManifestHeader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import standin.FileServer;

public class TrafficRulesTest {
    /**
     * Formats bitsPerSecond through TrafficSession.label, so this compares the raw rate and does
     * not go through displayLabel.
     */
    private static String rate(TrafficSession session) {
        return TrafficSession.label(session.bitsPerSecond());
    }

    @Test
    public void estimatorLocksOnSyncAcrossGarbageAndSplitReads() {
        byte[] ts = FileServer.transportStream(3_000_000, 2);
        byte[] stream = new byte[ts.length + 77];
        // 77 bytes of 0x47, the transport stream sync byte, give false sync points, and 77 is not
        // a multiple of 188, so the real packets start off the 188-byte grid.
        Arrays.fill(stream, 0, 77, (byte) 0x47);
        System.arraycopy(ts, 0, stream, 77, ts.length);
        TrafficSession session = new TrafficSession(0);
        TsBitrateEstimator estimator = new TsBitrateEstimator(session);
        // 1000-byte reads are not a multiple of 188, so packets are split across accept calls;
        // Math.min shortens the last read.
        for (int at = 0; at < stream.length; at += 1000) estimator.accept(stream, at, Math.min(1000, stream.length - at));
        assertEquals("3.00 Mbps", session.displayLabel());
    }

    @Test
    public void pcrWrapIsBridgedAndADiscontinuityRestartsTheInterval() {
        byte[] ts = FileServer.transportStream(1_000_000, 2);
        TrafficSession wrapped = new TrafficSession(0);
        byte[] shifted = ts.clone();
        // 2^33 minus 90,000 ticks of the 90 kHz PCR base puts the clock one second before its
        // 33-bit wrap, so the shifted PCRs roll over to small values partway through the stream.
        long offset = (1L << 33) - 90_000L;
        for (int at = 0; at < shifted.length; at += 188) {
            // 0x20 in byte 3 flags an adaptation field; packets without one carry no PCR to shift.
            if ((shifted[at + 3] & 0x20) == 0) continue;
            // The 33-bit PCR base is bytes 6 to 9 plus the top bit of byte 10: 8 × 4 + 1 = 33
            // bits.
            long base = ((shifted[at + 6] & 255L) << 25) | ((shifted[at + 7] & 255L) << 17) | ((shifted[at + 8] & 255L) << 9)
                    | ((shifted[at + 9] & 255L) << 1) | ((shifted[at + 10] & 255L) >> 7);
            base = (base + offset) % (1L << 33);
            shifted[at + 6] = (byte) (base >> 25);
            shifted[at + 7] = (byte) (base >> 17);
            shifted[at + 8] = (byte) (base >> 9);
            shifted[at + 9] = (byte) (base >> 1);
            // Only the top bit of byte 10 belongs to the base, so its low seven bits are kept as
            // they were.
            shifted[at + 10] = (byte) ((shifted[at + 10] & 0x7f) | ((base & 1) << 7));
        }
        new TsBitrateEstimator(wrapped).accept(shifted, 0, shifted.length);
        assertEquals("1.00 Mbps", rate(wrapped));

        TrafficSession broken = new TrafficSession(0);
        byte[] jumpy = ts.clone();
        // 0x80 in the adaptation flags byte is the discontinuity indicator, set here on every
        // 100th packet; the assertion shows that no rate is reported when the interval restarts
        // this often.
        for (int at = 188 * 100; at < jumpy.length; at += 188 * 100) jumpy[at + 5] |= (byte) 0x80;
        new TsBitrateEstimator(broken).accept(jumpy, 0, jumpy.length);
        assertEquals("— Kbps", rate(broken));
    }

    @Test
    public void sessionPrefersTransportTimingUnlessSegmented() {
        TrafficSession session = new TrafficSession(0);
        assertEquals("— Kbps", session.displayLabel());
        // One sample spans no time, so the label shows the 800,000 passed with the sample, marked
        // ≈ as an estimate.
        session.sample("video", 0, 1, "video/avc", 800_000);
        assertEquals("≈ 800 Kbps", session.displayLabel());
        // Six 250,000-byte samples one second apart: 250,000 × 8 = 2,000,000 bits/s, still marked
        // ≈.
        for (int second = 0; second < 6; second++) session.sample("video", second * 1_000_000L, 250_000, "video/avc", 800_000);
        assertEquals("≈ 2.00 Mbps", session.displayLabel());
        // 1,500,000 bytes over 4 × 27,000,000 ticks of the 27 MHz clock, which is four seconds:
        // 1,500,000 × 8 / 4 = 3,000,000 bits/s, shown without ≈.
        session.mediaSample(1_500_000, 27_000_000L * 4);
        assertEquals("3.00 Mbps", session.displayLabel());
        // Once the session is segmented, the label goes back to the per-track estimate.
        session.segmented();
        assertEquals("≈ 2.00 Mbps", session.displayLabel());
        session.mediaSample(10, 1_000L);
        session.transferred(true, 500, 0);
        session.transferred(false, 700, 0);
        // The total counts only the transfer passed true.
        assertEquals(500, session.totalBytes());
    }

    @Test
    public void trackWindowNeedsTwoSecondsAndRestartsAfterAJump() {
        TrackBitrate track = new TrackBitrate();
        track.sample(0, 1000);
        track.sample(1_500_000, 1000);
        assertTrue(Double.isNaN(track.bits()));
        // At 2 s the window is long enough: the two later samples, 2000 bytes × 8 over 2 s, give
        // 8000 bits/s, so the first sample's bytes are not counted.
        track.sample(2_000_000, 1000);
        assertEquals(8000.0, track.bits(), 0.0);
        // A jump to 100 s restarts the window, so again there is too little span for a rate.
        track.sample(100_000_000, 1000);
        assertTrue(Double.isNaN(track.bits()));
    }

    @Test
    public void manifestHeaderNeedsTheSignatureOnItsOwnLine() {
        assertTrue(matches("#EXTM3U\n#EXT-X-VERSION:3"));
        // A UTF-8 byte-order mark, a space and a blank CRLF line before the signature are
        // accepted, and so is a CRLF ending.
        assertTrue(matches("\uFEFF \r\n#EXTM3U\r\n"));
        assertFalse(matches("#EXTM3UX\n"));
        // The signature must be followed by a line ending, so a buffer that stops right after it
        // fails.
        assertFalse(matches("#EXTM3U"));
        assertFalse(matches("<html>#EXTM3U\n"));
    }

    private static boolean matches(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return HlsManifestHeader.matches(data, data.length);
    }
}
