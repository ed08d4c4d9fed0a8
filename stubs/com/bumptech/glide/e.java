/*
 * Stand-in for the host's obfuscated bundle helper: the parcelable stored under a key.
 */
package com.bumptech.glide;

import android.os.Bundle;
import android.os.Parcelable;

public final class e {
    private e() {
    }

    public static Parcelable v(String key, Bundle bundle) {
        return bundle == null ? null : bundle.getParcelable(key);
    }
}
