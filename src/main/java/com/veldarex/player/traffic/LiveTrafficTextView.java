/*
 * A text view that shows its own text as a resolution field followed by a live bitrate label,
 * polling the host Activity's TrafficSession once per second. Text set from outside is stored as
 * the resolution rather than shown directly, and render() rebuilds the whole display each time.
 * Polling runs only while the view is attached, shown and in a visible window, driven by the
 * attach and visibility callbacks.
 */
package com.veldarex.player.traffic;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** A lightweight once-per-second view that renders the active playback traffic. */
public final class LiveTrafficTextView extends TextView implements Runnable {
    private Activity activity;
    private String bitrateLabel = TrafficSession.label(Double.NaN);
    private CharSequence resolution;
    /**
     * Stays false while the TextView constructor runs, because that constructor calls setText
     * before this class's fields are initialized; until then setText falls through to plain
     * TextView behaviour.
     */
    private boolean ready;
    private boolean attached;
    /**
     * Prevents a second one-second callback chain when several callbacks arrive while polling is
     * already running.
     */
    private boolean scheduled;

    public LiveTrafficTextView(Context context) { this(context, null); }

    public LiveTrafficTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        activity = current instanceof Activity ? (Activity) current : null;
        // Layout text, stored by the pass-through setText above, becomes the initial resolution.
        resolution = getText();
        setSingleLine(true);
        setFocusable(false);
        setClickable(false);
        setTextDirection(TEXT_DIRECTION_LTR);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        ready = true;
        render();
    }

    @Override public void setText(CharSequence text, BufferType type) {
        if (!ready) { super.setText(text, type); return; }
        resolution = text == null ? "" : text;
        render();
    }

    private void render() {
        if (!ready) return;
        SpannableStringBuilder value = new SpannableStringBuilder();
        // With tag "live-traffic-tv" and resolution "1080p", the result reads "LIVE  |  1080p  |
        // BR 1.93 Mbps", with "BR " in the accent colour and the value in white.
        if ("live-traffic-tv".equals(getTag())) value.append("LIVE  |  ");
        if (resolution != null && resolution.length() > 0) value.append(resolution).append("  |  ");
        int labelStart = value.length();
        value.append("BR ");
        int bitrateStart = value.length();
        value.append(bitrateLabel);
        value.setSpan(new ForegroundColorSpan(Color.rgb(0x4a, 0xa2, 0xbe)),
                labelStart, bitrateStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.setSpan(new ForegroundColorSpan(Color.WHITE),
                bitrateStart, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setText(value, BufferType.SPANNABLE);
        setContentDescription("بتريت البث: " + bitrateLabel);
    }

    private void refreshSchedule() {
        if (!ready) return;
        if (!attached || !isShown() || getWindowVisibility() != VISIBLE) {
            removeCallbacks(this);
            scheduled = false;
            return;
        }
        // Calls run() directly so the label updates at once; run then reposts itself.
        if (!scheduled) { scheduled = true; run(); }
    }

    @Override public void run() {
        // A pending callback that finds the view hidden clears the schedule instead of reposting.
        if (!attached || !isShown() || getWindowVisibility() != VISIBLE) { refreshSchedule(); return; }
        TrafficSession session = activity == null ? null : LiveTraffic.session(activity);
        bitrateLabel = session == null ? TrafficSession.label(Double.NaN) : session.displayLabel();
        render();
        postDelayed(this, 1000L);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; refreshSchedule(); }
    @Override protected void onDetachedFromWindow() { attached = false; removeCallbacks(this); scheduled = false; super.onDetachedFromWindow(); }
    @Override protected void onVisibilityChanged(View changed, int visibility) { super.onVisibilityChanged(changed, visibility); refreshSchedule(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); refreshSchedule(); }
}
