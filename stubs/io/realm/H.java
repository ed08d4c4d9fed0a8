/*
 * Stand-in for the host's obfuscated RealmConfiguration: which file a store lives in.
 */
package io.realm;

import java.io.File;

public final class H {
    public final File file;
    public final long schemaVersion;
    public final boolean deleteIfMigrationNeeded;

    H(File file, long schemaVersion, boolean deleteIfMigrationNeeded) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
    }
}
