/*
 * Derives stable identifiers for a catalog source. It produces a canonical form of the portal URL
 * and SHA-256 hex digests over length-prefixed fields, which key saved state by portal, account,
 * kind and code, and it checks whether a saved timestamp can still be used. scope passes
 * normalizeHost and pack into digest, and credentialGeneration hashes a scope again together with
 * one more value.
 */
package com.veldarex.player.catalog.v2;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Source identity, storage scope, and freshness rules. */
public final class CatalogPolicy {
    private CatalogPolicy() {}

    /** Normalize the portal locator into a canonical identity string. */
    public static String normalizeHost(String value) {
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme().toLowerCase(Locale.US);
            if (!scheme.equals("http") && !scheme.equals("https")) throw new IllegalArgumentException("Portal scheme");
            String host = uri.getHost();
            if (host == null || host.isEmpty() || uri.getUserInfo() != null) throw new IllegalArgumentException("Portal host");
            int port = uri.getPort();
            // Default ports are dropped so that an explicit :443 or :80 gives the same identity as
            // no port.
            if (port == (scheme.equals("https") ? 443 : 80)) port = -1;
            String path = uri.normalize().getRawPath();
            if (path == null) path = "";
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return scheme + "://" + host.toLowerCase(Locale.US) + (port < 0 ? "" : ":" + port) + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (Exception error) { throw new IllegalArgumentException("Invalid portal identity", error); }
    }

    /** Build a one-way storage scope through length-prefixed fields. */
    public static String scope(String portalMapping, String identity, String kind, String code) {
        if (identity == null || identity.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing account identity");
        }
        // Each field is length-prefixed before concatenation, so ("ab","c") packs to "2:ab1:c" and
        // ("a","bc") to "1:a2:bc", and no other split of the text packs to the same string. The
        // code takes part only when kind is "active_code".
        return digest(pack(normalizeHost(portalMapping)) + pack(identity.trim()) + pack(kind)
                + pack("active_code".equals(kind) ? code : ""));
    }

    public static String credentialGeneration(String portalMapping, String identity, String value,
            String kind, String code) {
        return digest(pack(scope(portalMapping, identity, kind, code)) + pack(value));
    }

    private static String pack(String value) {
        String safe = value == null ? "" : value;
        return safe.length() + ":" + safe;
    }

    public static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            // Masking with 0xff keeps negative bytes in 0..255, so every byte gives exactly two
            // lowercase hex digits and the result is 64 characters long.
            for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item & 0xff));
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    public static boolean fresh(long now, long savedAtSeconds, int hours) {
        // True only when the save time is positive, is no more than 60 seconds after now, and now
        // lies within hours times 3_600 after it. Hours below zero are clamped to 0, so then only
        // now <= savedAtSeconds passes.
        return savedAtSeconds > 0
                && savedAtSeconds <= now + 60
                && now <= savedAtSeconds + Math.max(0, hours) * 3_600L;
    }
}
