/*
 * Fetches, verifies and caches a signed JSON configuration from an HTTPS control address, and
 * publishes the list of service hosts it names. After a one-time `initialize`, every public call
 * may start a throttled background refresh. That refresh requests the config, checks its Ed25519
 * signature over a canonical rendering of the payload, checks that the app identity matches, and
 * ranks the endpoints into `hosts`. Accepted responses are stored in SharedPreferences with their
 * ETag, so later launches can reuse them while the payload's stale window allows. A host list that
 * drops the saved server sets a pending flag and triggers a reload hook.
 */
package com.lantenex.player.eagle;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.crypto.tink.subtle.Ed25519Verify;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so the whole process shares one configuration. Writes to it are guarded by
 * the class lock, and the fields are volatile so readers outside the lock see the latest values.
 */
final class SignedControlPlane {
    private static final String PREFS = "veldarex_control";
    private static final String PREF_RESPONSE = "signed_response";
    private static final String PREF_SAVED_AT = "saved_at";
    private static final String PREF_ETAG = "etag";
    /**
     * A non-forced refresh is skipped if the previous attempt started less than 60 seconds ago,
     * whether that attempt succeeded or failed.
     */
    private static final long REFRESH_THROTTLE_MS = 60000;
    /**
     * Caps the response body at 1 MiB (1048576 bytes). The cap is enforced in `readUtf8`.
     */
    private static final int MAX_RESPONSE_BYTES = 1048576;

    /**
     * Makes `initialize` apply its identity inputs and cached-response load only once per process.
     */
    private static volatile boolean initialized;
    /**
     * True while a background fetch thread is running. It prevents a second concurrent fetch, even
     * a forced one.
     */
    private static volatile boolean fetching;
    /**
     * Start time of the last fetch attempt in epoch milliseconds. Resetting it to 0 makes the next
     * non-forced refresh pass the throttle.
     */
    private static volatile long lastAttempt;
    private static volatile String bootstrap = "";
    private static volatile String appKey = "";
    private static volatile String packageName = "";
    private static volatile String signingKeyId = "";
    private static volatile String publicKey = "";
    private static volatile String logTag = "ServiceConfig";
    /**
     * Ranked, de-duplicated host URLs from the last verified payload. The array is always replaced
     * as a whole and never modified in place, so readers that copy the reference get a consistent
     * snapshot.
     */
    private static volatile String[] hosts = new String[0];

    private SignedControlPlane() {
    }

    /**
     * Later calls ignore the identity arguments and only update the control address. `appKey` must
     * be non-empty here, because `refresh` does nothing while it is empty.
     */
    static synchronized void initialize(Context context, String bootstrapUrl, final String appKeyInput,
                                        final String packageNameInput, final String signingKeyIdInput,
                                        final String publicKeyInput, final String logTagInput) {
        if (!initialized) {
            initialized = true;
            appKey = clean(appKeyInput);
            packageName = clean(packageNameInput);
            signingKeyId = clean(signingKeyIdInput);
            publicKey = clean(publicKeyInput);
            // A blank log tag falls back to the default rather than leaving an empty tag.
            logTag = clean(logTagInput).isEmpty() ? "ServiceConfig" : clean(logTagInput);
            // The cache is loaded before the first network refresh is started. This lets `hosts`
            // be populated at once from a stored response that is still inside its stale window.
            loadCached(context.getApplicationContext());
        }
        // Runs on every call, including repeats, so calling `initialize` again with a new address
        // acts like `updateBootstrap`.
        updateBootstrap(context, bootstrapUrl);
    }

    /**
     * An address that fails normalization is logged and ignored. The previous address and hosts
     * stay in effect.
     */
    static synchronized void updateBootstrap(Context context, String bootstrapUrl) {
        final String normalized = normalizeBootstrap(bootstrapUrl);
        if (normalized.isEmpty()) {
            Log.w(logTag, "Rejected invalid control address");
            return;
        }
        // Only a changed address clears the throttle. In every case the refresh below is forced,
        // but it is still skipped if a fetch is already running.
        final boolean changed = !normalized.equals(bootstrap);
        bootstrap = normalized;
        if (changed) lastAttempt = 0L;
        refresh(context.getApplicationContext(), true);
    }

    /**
     * The refresh runs asynchronously, so this call returns the hosts from before any fetch it
     * starts. A copy is returned so callers cannot alter the shared array.
     */
    static String[] getHosts(Context context) {
        refresh(context.getApplicationContext(), false);
        final String[] copy = hosts;
        return Arrays.copyOf(copy, copy.length);
    }

    /**
     * True once any verified payload, from cache or network, has produced at least one host. Like
     * `getHosts`, it can start a background refresh.
     */
    static boolean isReady(Context context) {
        refresh(context.getApplicationContext(), false);
        return hosts.length > 0;
    }

    /**
     * The lock covers only the check-and-claim of `fetching` and `lastAttempt`. The network work
     * runs on a new thread outside the lock.
     */
    private static void refresh(final Context context, final boolean force) {
        final long now = System.currentTimeMillis();
        synchronized (SignedControlPlane.class) {
            if (fetching || bootstrap.isEmpty() || appKey.isEmpty()) return;
            // `force` bypasses only the 60-second throttle, not the guards above.
            if (!force && now - lastAttempt < REFRESH_THROTTLE_MS) return;
            fetching = true;
            // `lastAttempt` is stamped before fetching, so a failed attempt also throttles the
            // next non-forced refresh.
            lastAttempt = now;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    fetch(context);
                } catch (Exception e) {
                    // On any failure the current `hosts` and the stored response stay as they
                    // were.
                    Log.w(logTag, "Signed configuration refresh failed; keeping last valid cache", e);
                } finally {
                    // Cleared in `finally`, so a thrown exception can never leave refresh
                    // permanently blocked.
                    synchronized (SignedControlPlane.class) {
                        fetching = false;
                    }
                }
            }
        }, "service-config-refresh").start();
    }

    /**
     * Resolves the endpoint from `bootstrap` and makes at most two attempts. A 304 keeps the
     * current state. A 200 is verified, applied and then persisted. Every other outcome throws.
     */
    private static void fetch(Context context) throws Exception {
        final String endpoint = endpointFor(bootstrap);
        final URL url = new URL(endpoint);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new SecurityException("Control address must use HTTPS");
        }
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The ETag is sent only while hosts from an earlier accepted response are loaded, so a 304
        // reply always finds that response applied.
        final String savedEtag = hosts.length > 0 ? clean(prefs.getString(PREF_ETAG, "")) : "";
        // The second pass exists only for the 401 retry below. Any other status returns or throws
        // during the first pass.
        for (int attempt = 0; attempt < 2; attempt++) {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                if (!savedEtag.isEmpty()) {
                    connection.setRequestProperty("If-None-Match", savedEtag);
                }
                // Called after the headers are set and before `getResponseCode`, which is the call
                // that sends the request.
                HardwareAttestationClient.authorize(
                        context, connection, url, bootstrap, appKey);
                final int status = connection.getResponseCode();
                // A 401 on the first attempt calls `invalidate` and retries once. A 401 on the
                // second attempt falls through to the non-200 exception.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && attempt == 0) {
                    HardwareAttestationClient.invalidate(context, appKey);
                    continue;
                }
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Log.i(logTag, "Signed configuration is current");
                    return;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Control request failed: " + status);
                }
                // The body is read in full, up to the 1 MiB limit, before any verification.
                final String response = readUtf8(connection.getInputStream());
                final String etag = clean(connection.getHeaderField("ETag"));
                // The response is applied to `hosts` first. It is written to preferences only
                // after verification succeeds, so a rejected body never replaces the stored one.
                if (!verifyAndApply(context, response, false)) {
                    throw new SecurityException("Control response verification failed");
                }
                // `commit()` writes synchronously on this background thread. `saved_at` becomes
                // the start of the stale window for later cache loads.
                prefs.edit()
                        .putString(PREF_RESPONSE, response)
                        .putString(PREF_ETAG, etag)
                        .putLong(PREF_SAVED_AT, System.currentTimeMillis())
                        .commit();
                Log.i(logTag, "Accepted signed configuration with " + hosts.length + " host(s)");
                return;
            } finally {
                connection.disconnect();
            }
        }
        // Reached only when both attempts got a 401.
        throw new SecurityException("Attested control session could not be established");
    }

    /**
     * A missing, invalid or expired cache is logged and ignored. In that case `hosts` stays empty
     * until a network fetch succeeds.
     */
    private static void loadCached(Context context) {
        final String cached = clean(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_RESPONSE, ""));
        if (cached.isEmpty()) return;
        try {
            if (!verifyAndApply(context, cached, true)) {
                Log.w(logTag, "Ignored invalid or expired signed cache");
            }
        } catch (Exception e) {
            Log.w(logTag, "Ignored unreadable signed cache", e);
        }
    }

    /**
     * Returns false, leaving `hosts` untouched, whenever any check fails. It can throw on
     * malformed JSON or Base64. Checks run in this order: signature metadata, the signature
     * itself, app identity and schema, cache age (in cache mode only), and finally host
     * extraction.
     */
    private static boolean verifyAndApply(Context context, String responseText,
                                          boolean cacheMode) throws Exception {
        final JSONObject response = new JSONObject(responseText);
        if (!"Ed25519".equals(response.optString("signature_algorithm"))) return false;
        if (!signingKeyId.equals(response.optString("signing_key_id"))) return false;
        final JSONObject payload = response.optJSONObject("payload");
        if (payload == null) return false;
        // Invalid Base64 throws here rather than returning false. `fetch` and `loadCached` both
        // catch the exception.
        final byte[] signature = Base64.decode(response.optString("signature"), Base64.DEFAULT);
        final byte[] key = Base64.decode(publicKey, Base64.DEFAULT);
        // 64 and 32 bytes are the fixed Ed25519 signature and public-key sizes, so any other
        // length is rejected before verifying.
        if (signature.length != 64 || key.length != 32) return false;
        // The signature covers the canonical rendering of `payload` only. The wrapper fields such
        // as `signing_key_id` are checked by plain comparison.
        final byte[] message = canonicalJson(payload).getBytes(StandardCharsets.UTF_8);
        try {
            new Ed25519Verify(key).verify(signature, message);
        } catch (GeneralSecurityException rejected) {
            return false;
        }

        final JSONObject app = payload.optJSONObject("app");
        // The configured package name must match both the signed payload and the running app's own
        // package name.
        if (app == null || !appKey.equals(app.optString("key"))
                || !packageName.equals(app.optString("package_name"))
                || !packageName.equals(context.getPackageName())
                || !"xtream".equalsIgnoreCase(app.optString("access_mode"))
                || payload.optInt("schema", 0) != 1
                || payload.optInt("config_version", 0) < 1) {
            return false;
        }
        // The stale window applies only to stored responses. A freshly fetched response is
        // accepted without an age check.
        if (cacheMode) {
            final long savedAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(PREF_SAVED_AT, 0L);
            final JSONObject cache = payload.optJSONObject("cache");
            final long staleLimit = cache == null ? 0L
                    : cache.optLong("stale_if_error_seconds", 0L);
            // Example: `saved_at`=1,000,000 ms and `stale_if_error_seconds`=3600 give a window of
            // 3,600,000 ms, so the cache is accepted while now is at most 4,600,000. A missing or
            // zero limit always rejects the cache.
            if (savedAt <= 0L || staleLimit <= 0L
                    || System.currentTimeMillis() - savedAt > staleLimit * 1000L) {
                return false;
            }
        }
        final List<HostCandidate> candidates = new ArrayList<HostCandidate>();
        final JSONArray services = payload.optJSONArray("services");
        if (services == null) return false;
        for (int serviceIndex = 0; serviceIndex < services.length(); serviceIndex++) {
            final JSONObject service = services.optJSONObject(serviceIndex);
            if (service == null) continue;
            // A missing priority defaults to 100 at both the service and endpoint level.
            final int servicePriority = service.optInt("priority", 100);
            final JSONArray endpoints = service.optJSONArray("endpoints");
            if (endpoints == null) continue;
            for (int endpointIndex = 0; endpointIndex < endpoints.length(); endpointIndex++) {
                final JSONObject endpoint = endpoints.optJSONObject(endpointIndex);
                if (endpoint == null) continue;
                // Entries whose `base_url` is not an http or https URL with a host are skipped
                // silently rather than failing the payload.
                final String host = normalizeHost(endpoint.optString("base_url"));
                if (!isValidHost(host)) continue;
                candidates.add(new HostCandidate(host, servicePriority,
                        endpoint.optInt("priority", 100), serviceIndex, endpointIndex));
            }
        }
        // Lower priority values rank first. Service priority beats endpoint priority, so a service
        // at 10 with an endpoint at 50 comes before a service at 20 with an endpoint at 1. Ties
        // fall back to array position, which makes the order deterministic.
        Collections.sort(candidates, new Comparator<HostCandidate>() {
            @Override public int compare(HostCandidate left, HostCandidate right) {
                int result = compareInt(left.servicePriority, right.servicePriority);
                if (result != 0) return result;
                result = compareInt(left.endpointPriority, right.endpointPriority);
                if (result != 0) return result;
                result = compareInt(left.serviceIndex, right.serviceIndex);
                if (result != 0) return result;
                return compareInt(left.endpointIndex, right.endpointIndex);
            }
        });
        // A LinkedHashSet keeps the first, best-ranked occurrence of a URL that appears more than
        // once. Only exact string matches count as duplicates.
        final Set<String> ordered = new LinkedHashSet<String>();
        for (HostCandidate candidate : candidates) {
            ordered.add(candidate.host);
        }
        // A payload that yields no usable host is treated as invalid.
        if (ordered.isEmpty()) return false;
        final String[] values = ordered.toArray(new String[ordered.size()]);
        applyHosts(context, values);
        return true;
    }

    /**
     * Publishes the new host list. When a previous non-empty list existed and has changed, it
     * checks whether the saved `server_url` is still allowed.
     */
    private static synchronized void applyHosts(Context context, String[] values) {
        final String[] previous = hosts;
        hosts = values;
        // The first population from empty, or an identical list, never triggers the change
        // handling.
        if (previous.length == 0 || Arrays.equals(previous, values)) return;

        final String currentServer = normalizeHost(context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .getString("server_url", ""));
        // The comparison ignores case and trailing slashes. An empty saved server counts as
        // allowed.
        final boolean currentStillAllowed = currentServer.isEmpty() || containsHost(values, currentServer);
        if (currentStillAllowed) return;

        // The saved server is no longer among the signed hosts; flag the change and notify.
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("eagle_host_change_pending", true)
                .commit();
        EagleHomeReloadFix.onRemoteHostChanged(context);
    }

    private static boolean containsHost(String[] values, String host) {
        for (String value : values) {
            if (normalizeHost(value).equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    /**
     * Renders a JSON value with object keys sorted and no whitespace, so the signed bytes do not
     * depend on the key order the parser kept.
     */
    private static String canonicalJson(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            // TreeSet orders keys by String natural ordering, which compares UTF-16 code units.
            final TreeSet<String> names = new TreeSet<String>();
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) names.add(keys.next());
            final StringBuilder out = new StringBuilder("{");
            boolean first = true;
            for (String name : names) {
                if (!first) out.append(',');
                first = false;
                out.append(quote(name)).append(':').append(canonicalJson(object.get(name)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final StringBuilder out = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) out.append(',');
                out.append(canonicalJson(array.get(index)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return quote((String) value);
        // Numbers use Java's `toString`, so for example a parsed double 1.0 becomes `1.0`. The
        // signer's rendering has to produce the same text.
        if (value instanceof Boolean || value instanceof Number) return String.valueOf(value);
        // Any other value type is rendered as a quoted string of its `toString` form.
        return quote(String.valueOf(value));
    }

    /**
     * Escapes quote, backslash and control characters. Characters at or above 0x20, including
     * non-ASCII ones, are copied as-is and then encoded as UTF-8 by the caller.
     */
    private static String quote(String text) {
        final StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (int index = 0; index < text.length(); index++) {
            final char value = text.charAt(index);
            switch (value) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (value < 0x20) {
                        final String hex = Integer.toHexString(value);
                        out.append("\\u");
                        for (int pad = hex.length(); pad < 4; pad++) out.append('0');
                        out.append(hex);
                    } else {
                        out.append(value);
                    }
            }
        }
        return out.append('"').toString();
    }

    private static String endpointFor(String base) {
        base = clean(base);
        // A `{app_key}` template is filled in and returned as-is, with no trailing-slash trimming
        // or `/config` suffix.
        if (base.contains("{app_key}")) return base.replace("{app_key}", appKey);
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // An address that already ends in `/config` is used unchanged.
        if (base.endsWith("/config")) return base;
        if (base.endsWith("/" + appKey)) return base + "/config";
        return base + "/" + appKey + "/config";
    }

    /**
     * Validates the address by building the full endpoint, but returns the base address with
     * trailing slashes trimmed. The result is what `bootstrap` stores, and `endpointFor` is
     * applied again at fetch time.
     */
    private static String normalizeBootstrap(String value) {
        // Rewrites `/api/v1/apps` to `/api/v2/apps` before validation.
        value = clean(value).replace("/api/v1/apps", "/api/v2/apps");
        try {
            final URL url = new URL(endpointFor(value));
            if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost() == null
                    || url.getHost().isEmpty()) {
                return "";
            }
            while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
            // An empty string is the signal for rejection. Callers treat empty as invalid.
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Accepts both http and https, as long as the URL parses and has a non-empty host.
     */
    private static boolean isValidHost(String value) {
        try {
            final URL url = new URL(value);
            final String protocol = url.getProtocol();
            return ("https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol))
                    && url.getHost() != null && !url.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static String normalizeHost(String value) {
        value = clean(value);
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Reads the stream in 8 KiB chunks and closes it in `finally`, including when the size limit
     * throws.
     */
    private static String readUtf8(InputStream input) throws Exception {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int total = 0;
        try {
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // The limit is checked before the chunk is buffered, so a body over 1 MiB throws
                // without buffering its last chunk.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("Control response is too large");
                }
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Compares without subtraction, so extreme values cannot overflow.
     */
    private static int compareInt(int left, int right) {
        return left < right ? -1 : (left == right ? 0 : 1);
    }

    /**
     * Turns null into an empty string, so callers can test `isEmpty()` without null checks.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Holds one endpoint's URL together with the keys used to rank it: service priority, endpoint
     * priority, and then the two array positions.
     */
    private static final class HostCandidate {
        final String host;
        final int servicePriority;
        final int endpointPriority;
        final int serviceIndex;
        final int endpointIndex;

        HostCandidate(String host, int servicePriority, int endpointPriority,
                      int serviceIndex, int endpointIndex) {
            this.host = host;
            this.servicePriority = servicePriority;
            this.endpointPriority = endpointPriority;
            this.serviceIndex = serviceIndex;
            this.endpointIndex = endpointIndex;
        }
    }
}
