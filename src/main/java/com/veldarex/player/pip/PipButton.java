/*
 * An image button for manual picture-in-picture: a click forwards its host Activity to
 * ManualPip.request. It hides and disables itself whenever ManualPip.supported says no, rechecking
 * when attached and each time its window becomes visible.
 */
package com.veldarex.player.pip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public final class PipButton extends ImageButton {
    public PipButton(Context context) {
        this(context, null);
    }

    public PipButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PipButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The request result is ignored; a null Activity just makes request return false.
        setOnClickListener(view -> ManualPip.request(activity()));
    }

    /**
     * Unwraps ContextWrapper layers up to 12 deep to find the host Activity. A non-wrapper, a
     * wrapper whose base is itself, or a deeper chain gives null, which supported() treats as
     * unavailable.
     */
    private Activity activity() {
        Context context = getContext();
        for (int depth = 0; depth < 12; depth++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return null;
    }

    /** Shows and enables the button only where manual PiP is supported. */
    public void refreshAvailability() {
        boolean available = ManualPip.supported(activity());
        setVisibility(available ? View.VISIBLE : View.GONE);
        setEnabled(available);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAvailability();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) refreshAvailability();
    }
}
