/*
 * Builds file names scoped to one identity: the first 16 bytes of a SHA-256 digest of the
 * identity's UTF-8 bytes become 32 lowercase hex digits after "ts-", then a hyphen and the base
 * name, so equal identities always share a prefix.
 */
package com.veldarex.player.downloads;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Filename-safe identifiers prefixed with a hash of the owning identity. */
public final class DownloadNames {
    private DownloadNames() {}

    public static String namespaced(String identity, String base) {
        // Null or empty input of either kind is rejected before any hashing.
        if (identity == null || identity.isEmpty() || base == null || base.isEmpty())
            throw new IllegalArgumentException("Missing download identity");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder prefix = new StringBuilder("ts-");
            for (int i = 0; i < 16; i++) {
                // High nibble first, so a byte 0x0A is written as "0a".
                prefix.append(Character.forDigit((bytes[i] >>> 4) & 0xf, 16));
                prefix.append(Character.forDigit(bytes[i] & 0xf, 16));
            }
            return prefix.append('-').append(base).toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }
}
