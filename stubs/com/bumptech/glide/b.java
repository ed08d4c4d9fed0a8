/*
 * Stand-in for the host's image cache (Glide): one per process; onLowMemory counts the trims.
 */
package com.bumptech.glide;

import android.content.Context;

public final class b {
    private static b instance;
    public int trims;

    public static synchronized b b(Context context) {
        if (instance == null) instance = new b();
        return instance;
    }

    public void onLowMemory() {
        trims++;
    }
}
