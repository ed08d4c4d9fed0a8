/*
 * Stand-in for the host's obfuscated RealmConfiguration.Builder: b is the file name under the
 * files directory, c the schema version, k whether a store that needs migration is deleted.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public final class G {
    private final Context context;
    public String b = "default.realm";
    public long c;
    public boolean k;

    public G(Context context) {
        this.context = context;
    }

    public H a() {
        return new H(new File(context.getFilesDir(), b), c, k);
    }
}
