/*
 * Loads and caches an IPTV-style catalogue of three kinds (indexes 0, 1 and 2) for an activity,
 * keeping the cached copy in SharedPreferences and an activity-owned store, and checking it
 * against a JSON manifest. When the cache fails that check, or a refresh is asked for, a
 * background Job fetches categories and rows into a uniquely named staging file. On the main
 * thread the Job then waits for a good moment and hands off to a commit thread, which copies the
 * staged rows into the activity's store under a PENDING journal marker and PROMOTION_LOCK. Static
 * weak maps keyed by activity (JOBS, AUTH, ANIMATIONS, LAST) hold per-screen state and are shared
 * by the main, download and commit threads. The expected call order is onOpened, then enter or
 * enqueueAuth, then homeReady for automatic refresh, with refreshHome used for manual reloads.
 */
package com.veldarex.player.catalog.v2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogEngine {
    private static final String TAG = "ns-max-CatalogV2";
    /**
     * JSON written by promote with format, scope, loaded, counts, categories (digests),
     * category_coverage and revision; consistent requires format 2 and a matching scope before it
     * trusts the cache.
     */
    private static final String MANIFEST = "ts_catalog_manifest";
    /**
     * Epoch seconds before which homeReady skips an automatic refresh; Job.fail sets it to now
     * plus 300 after an automatic refresh fails.
     */
    private static final String RETRY = "ts_catalog_retry_after";
    /**
     * Journal marker holding a scope while a promotion is in flight or after one failed; while it
     * is non-empty, consistent always returns false.
     */
    private static final String PENDING = "ts_catalog_pending";
    /**
     * Scope whose cached catalogue has outlived update_period; enter sets it and homeReady acts on
     * it.
     */
    private static final String NEEDS_REFRESH = "ts_catalog_needs_refresh";
    /**
     * Scope the cached catalogue belongs to; it must equal the current Identity.scope for the
     * cache to be used or refreshed in place.
     */
    private static final String OWNER = "ts_catalog_owner";
    /**
     * Copy of user_id taken at the last commit; when it differs from the live user_id, the cache
     * counts as inconsistent.
     */
    private static final String SOURCE = "ts_catalog_source_id";
    /**
     * Scope whose profile state is currently stored; promotion captures that profile before a
     * different scope overwrites it.
     */
    private static final String STATE_OWNER = "ts_catalog_state_owner";
    /**
     * Preference keys for the serialized category lists, indexed by kind 0..2 in the same order as
     * the fetch actions and manifest arrays.
     */
    private static final String[] CATEGORY = {"live_category", "vod_category", "series_category"};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because download and commit threads call Job.current, which reads this map;
     * weak keys let destroyed activities drop out.
     */
    private static final Map<Activity, Job> JOBS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Activity, Auth> AUTH = new WeakHashMap<>();
    private static final Map<Activity, ObjectAnimator> ANIMATIONS = new WeakHashMap<>();
    private static final Map<Activity, String> LAST = new WeakHashMap<>();
    /**
     * Only one promote runs at a time across all jobs, so two commits never interleave their
     * preference and store writes.
     */
    private static final Object PROMOTION_LOCK = new Object();
    /**
     * Files directories already scanned for leftover stage files; add returning false limits the
     * scan to once per directory per process.
     */
    private static final Set<String> CLEANUP_ROOTS = new HashSet<>();

    /**
     * Holds only static members and cannot be instantiated.
     */
    private CatalogEngine() {
    }

    /**
     * Uses the base context when present and falls back to the activity itself when it is null.
     */
    private static Context context(Activity activity) {
        return activity.getBaseContext() == null ? activity : activity.getBaseContext();
    }

    private static SharedPreferences prefs(Context context) {
        // Every key this class reads or writes lives in the "PREF" file, opened with mode 0
        // (private).
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    private static long now() {
        // Epoch seconds, the unit of the manifest "loaded" value, RETRY and last_playlist_date.
        return System.currentTimeMillis() / 1000L;
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Looks the view up by resource name; returns null when there is no window or the name does
     * not resolve (id 0).
     */
    private static View view(Activity activity, String name) {
        if (activity.getWindow() == null) return null;
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    /**
     * Deletes leftover stage files, then adopts an install that has account data but no ownership
     * keys: when PENDING and STATE_OWNER are both empty and there is an account id or a positive
     * last_playlist_date, it records the current scope and user_id. Later promotions then capture
     * that profile instead of discarding it. Failures are logged and nothing else happens.
     */
    public static void onOpened(Object rawActivity) {
        Activity activity = (Activity) rawActivity;
        try {
            scheduleOldStageCleanup(context(activity));
            SharedPreferences preferences = prefs(context(activity));
            if (preferences.getString(PENDING, "").isEmpty()
                    && preferences.getString(STATE_OWNER, "").isEmpty()
                    && (!preferences.getString("eagle_current_account_id", "").isEmpty()
                    || preferences.getLong("last_playlist_date", 0L) > 0L)) {
                Identity identity = new Identity(context(activity));
                // commit rather than apply, so a failed write is seen right away and reported
                // through the catch below.
                if (!preferences.edit().putString(STATE_OWNER, identity.scope)
                        .putString(SOURCE, preferences.getString("user_id", "")).commit()) {
                    throw new IllegalStateException("Legacy ownership checkpoint failed");
                }
            }
        } catch (Exception exception) {
            log("legacy_owner_not_adopted reason=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Sends the Retrofit call with a proxy callback that forwards results only while this Auth is
     * still the newest for the activity, the credentials are unchanged and the activity is alive.
     * A different call still pending from an earlier Auth is cancelled first.
     */
    public static void enqueueAuth(Object rawActivity, Object call, Object callback) throws Exception {
        Activity activity = (Activity) rawActivity;
        Auth auth = new Auth(activity, call, new Identity(context(activity)));
        Auth previous = AUTH.put(activity, auth);
        if (previous != null && previous.call != call) NativeCatalog.cancel(previous.call);
        Class callbackType = NativeCatalog.type("retrofit2.Callback");
        Object scoped = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class[]{callbackType},
                (proxy, method, args) -> {
                    // Object methods are answered on the proxy itself, so identity, equality and
                    // logging never reach the wrapped callback or the staleness check.
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("toString")) return "ScopedAuthCallback";
                    // Checked when the response arrives, not when it is sent, so a login or
                    // credential change made meanwhile silently drops the old result.
                    if (AUTH.get(activity) != auth || !auth.identity.current(context(activity)) || activity.isDestroyed()) {
                        log("stale_auth_ignored");
                        return null;
                    }
                    return method.invoke(callback, args);
                });
        // Retrofit types are reached by reflection, so enqueue is looked up with the Callback
        // interface as its parameter type.
        NativeCatalog.type("retrofit2.Call").getMethod("enqueue", callbackType).invoke(call, scoped);
    }

    public static void entryComplete(Context context) {
    }

    /**
     * Ignores the entry when the stored user and password differ from the values in fields G and
     * H. If the cache is inconsistent, it starts a non-retry job with no spinner, and a failure
     * shows the login UI. Otherwise it reuses the cache without any network call, only flagging
     * NEEDS_REFRESH when the manifest is older than update_period.
     */
    public static void enter(Object rawActivity) {
        Activity activity = (Activity) rawActivity;
        try {
            Identity identity = new Identity(context(activity));
            if (!identity.user.equals(NativeCatalog.field(activity, "G"))
                    || !identity.password.equals(NativeCatalog.field(activity, "H"))) {
                log("stale_entry_ignored");
                return;
            }
            if (!consistent(activity, identity)) {
                start(activity, identity, false, false);
                return;
            }
            rebuildCachedAdultLists(activity);
            JSONObject manifest = new JSONObject(prefs(context(activity)).getString(MANIFEST, "{}"));
            // update_period defaults to 1; a stale cache is still shown now, and homeReady starts
            // the refresh later.
            if (!CatalogPolicy.fresh(now(), manifest.optLong("loaded"), prefs(context(activity)).getInt("update_period", 1))) {
                prefs(context(activity)).edit().putString(NEEDS_REFRESH, identity.scope).apply();
            }
            log("warm_cache_hit categories_network=0");
            LAST.put(activity, "cached");
            NativeCatalog.invoke(activity, "x", new Class[]{boolean.class}, true);
        } catch (Exception exception) {
            // refresh=false and forced=true, so failure shows the login UI and then the error
            // toast.
            failure(activity, false, true, exception);
        }
    }

    /**
     * Returns the last phase recorded for the activity (loading, prepared, committing, updated,
     * cached, failed or discarded), or "idle" when none is recorded.
     */
    public static String status(Object rawActivity) {
        String status = LAST.get((Activity) rawActivity);
        return status == null ? "idle" : status;
    }

    /**
     * Refills the static collections a and b of M3.k, for kinds 0 and 1 only, with the ids of
     * cached categories whose lower-cased names contain one of three keywords. The source lists
     * are read from field K through accessors a and O.
     */
    private static void rebuildCachedAdultLists(Activity activity) throws Exception {
        Object category = NativeCatalog.field(activity, "K");
        for (int kind = 0; kind < 2; kind++) {
            Collection filter = (Collection) NativeCatalog.type("M3.k")
                    .getField(kind == 0 ? "a" : "b").get(null);
            filter.clear();
            for (Object row : (List<?>) NativeCatalog.get(category, kind == 0 ? "a" : "O")) {
                // Locale.ROOT keeps the lower-casing independent of the device language, for
                // example the Turkish dotted and dotless i.
                String name = NativeCatalog.text(row, "getName").toLowerCase(Locale.ROOT);
                if (name.contains("adult") || name.contains("xxx") || name.contains("porn")) {
                    filter.add(NativeCatalog.text(row, "getId"));
                }
            }
        }
    }

    /**
     * Runs 250 ms later on the main thread. It skips finishing activities and activities already
     * loading the same credential generation, and sends inconsistent caches to login. It starts an
     * automatic refresh only when the current scope is flagged stale, the RETRY backoff has passed
     * and no job is registered.
     */
    public static void homeReady(Object rawActivity) {
        Activity activity = (Activity) rawActivity;
        MAIN.postDelayed(() -> {
            try {
                if (activity.isDestroyed() || activity.isFinishing()) return;
                SharedPreferences preferences = prefs(context(activity));
                Identity identity = new Identity(context(activity));
                Job job = JOBS.get(activity);
                // A job with the same generation is already fetching these exact credentials, so
                // starting another would only cancel it.
                if (job != null && job.identity.generation.equals(identity.generation)) return;
                if (!consistent(activity, identity)) {
                    routeToLogin(activity);
                    return;
                }
                if (identity.scope.equals(preferences.getString(NEEDS_REFRESH, ""))
                        && now() >= preferences.getLong(RETRY, 0L)
                        && consistent(activity, identity) && !JOBS.containsKey(activity)) {
                    start(activity, identity, true, false);
                }
            } catch (Exception exception) {
                log("automatic_refresh_deferred reason=" + exception.getClass().getSimpleName());
            }
        }, 250L);
    }

    /**
     * Switches the screen to busy: hides progress_bar, disables the given control and starts an
     * endless 900 ms linear spin on image_reload. The ANIMATIONS check stops repeat calls from
     * stacking animators; finishUI undoes all of it.
     */
    public static void beginUI(Activity activity, View control) {
        View progress = view(activity, "progress_bar");
        if (progress != null) progress.setVisibility(View.GONE);
        if (control != null) {
            control.setEnabled(false);
            control.setClickable(false);
        }
        View reload = view(activity, "image_reload");
        if (reload != null && !ANIMATIONS.containsKey(activity)) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(reload, "rotation", 0f, 360f);
            animator.setDuration(900);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
            ANIMATIONS.put(activity, animator);
        }
    }

    /**
     * Manual reload. A catalogue owned by another scope is never refreshed in place; the user is
     * sent to login instead. Otherwise a retry job with manual=true starts, so failures always
     * show a toast.
     */
    public static void refreshHome(Object rawActivity) {
        Activity activity = (Activity) rawActivity;
        try {
            Identity identity = new Identity(context(activity));
            if (!identity.scope.equals(prefs(context(activity)).getString(OWNER, ""))) {
                finishUI(activity);
                routeToLogin(activity);
                return;
            }
            start(activity, identity, true, true);
        } catch (Exception exception) {
            failure(activity, true, true, exception);
        }
    }

    /**
     * Cancels the spin, resets the rotation to 0, re-enables ly_reload and hides progress_bar;
     * each view missing from the layout is skipped.
     */
    private static void finishUI(Activity activity) {
        ObjectAnimator animator = ANIMATIONS.remove(activity);
        if (animator != null) animator.cancel();
        View reload = view(activity, "image_reload");
        if (reload != null) reload.setRotation(0f);
        View control = view(activity, "ly_reload");
        if (control != null) {
            control.setEnabled(true);
            control.setClickable(true);
        }
        View progress = view(activity, "progress_bar");
        if (progress != null) progress.setVisibility(View.GONE);
    }

    /**
     * Public form used by other code; any exception, including a bad cast, counts as inconsistent.
     */
    public static boolean consistent(Object rawActivity) {
        try {
            Activity activity = (Activity) rawActivity;
            return consistent(activity, new Identity(context(activity)));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The cache is trusted only when OWNER matches the scope, no journal is pending and SOURCE
     * matches user_id. The manifest must also have format 2 and the same scope, and for each kind
     * the store row count must equal counts[kind] and the category preference must be non-empty.
     * Category lists are then checked by digest for manifests without category_coverage, or by
     * required id/name pairs otherwise.
     */
    private static boolean consistent(Activity activity, Identity identity) throws Exception {
        SharedPreferences preferences = prefs(context(activity));
        if (!identity.scope.equals(preferences.getString(OWNER, ""))
                || !preferences.getString(PENDING, "").isEmpty()
                || !preferences.getString(SOURCE, "").equals(preferences.getString("user_id", ""))) {
            return false;
        }
        JSONObject manifest = new JSONObject(preferences.getString(MANIFEST, "{}"));
        // Snapshot of the manifest as read, compared again at the end to detect a promotion that
        // committed during this check.
        String serialized = manifest.toString();
        if (manifest.optInt("format") != 2 || !identity.scope.equals(manifest.optString("scope"))) {
            return false;
        }
        Object category = NativeCatalog.field(activity, "F");
        NativeCatalog.refresh(category);
        JSONArray counts = manifest.getJSONArray("counts");
        JSONArray digests = manifest.getJSONArray("categories");
        // optJSONArray gives null for manifests without coverage, which selects the digest branch
        // below.
        JSONArray coverage = manifest.optJSONArray("category_coverage");
        for (int kind = 0; kind < 3; kind++) {
            if (NativeCatalog.rows(category, kind).size() != counts.getInt(kind)) return false;
            String serializedRows = preferences.getString(CATEGORY[kind], "");
            if (serializedRows.isEmpty()) return false;
            if (coverage == null) {
                if (!CatalogPolicy.digest(serializedRows).equals(digests.getString(kind))) return false;
            } else {
                Set<String> pairs = new HashSet<>();
                JSONArray rows = new JSONArray(serializedRows);
                for (int position = 0; position < rows.length(); position++) {
                    JSONObject row = rows.getJSONObject(position);
                    // Same pair format promote writes: id "12" and name "News" give "12\0News".
                    // The extra rows that encodeCategories adds are never required, so they cannot
                    // fail the check.
                    pairs.add(row.optString("category_id") + "\0" + row.optString("category_name"));
                }
                JSONArray required = coverage.getJSONArray(kind);
                for (int position = 0; position < required.length(); position++) {
                    if (!pairs.contains(required.getString(position))) return false;
                }
            }
        }
        // Re-checks the generation, the journal and the manifest text, so a credential change or
        // commit that raced the loop above makes the result false.
        return identity.current(context(activity))
                && preferences.getString(PENDING, "").isEmpty()
                && serialized.equals(new JSONObject(preferences.getString(MANIFEST, "{}")).toString());
    }

    /**
     * Does nothing when this activity's job already serves the same generation. Otherwise it
     * cancels every job writing to the same files directory, registers the new job, marks the
     * activity as loading and downloads on a new thread. The spinner appears only for retry jobs.
     */
    private static void start(Activity activity, Identity identity, boolean retry, boolean forced) throws Exception {
        Job existing = JOBS.get(activity);
        if (existing != null && existing.identity.generation.equals(identity.generation)) return;
        List<Job> previous;
        synchronized (JOBS) {
            // Iterating a synchronizedMap view needs the map's own lock, so the jobs are copied
            // under it first.
            previous = new ArrayList<>(JOBS.values());
        }
        for (Job job : previous) {
            if (job.context.getFilesDir().equals(context(activity).getFilesDir())) job.cancel();
        }
        if (existing != null) existing.cancel();
        Job job = new Job(activity, identity, retry, forced);
        JOBS.put(activity, job);
        LAST.put(activity, "loading");
        if (retry) beginUI(activity, view(activity, "ly_reload"));
        new Thread(job::download, "ns-max-Catalog-Prepare").start();
    }

    /**
     * Reports whether any activity in the static STATES map of EaglePipController is in
     * picture-in-picture mode. That call exists from API 24, and any reflection failure is treated
     * as not active.
     */
    private static boolean pipActive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        try {
            Field states = NativeCatalog.type("com.lantenex.player.eagle.EaglePipController").getDeclaredField("STATES");
            states.setAccessible(true);
            for (Object key : ((Map<?, ?>) states.get(null)).keySet()) {
                if (key instanceof Activity && ((Activity) key).isInPictureInPictureMode()) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Keeps the call and the identity captured when it was sent; the proxy compares Auth instances
     * by reference to tell a newer request apart.
     */
    private static final class Auth {
        final Object call;
        final Identity identity;

        Auth(Activity activity, Object call, Identity identity) {
            this.call = call;
            this.identity = identity;
        }
    }

    /**
     * Snapshot of the login preferences. scope is built from host, user, auth mode and active code
     * but not the password, while generation also includes the password. A password change
     * therefore gives a new generation with the same scope, so the cache stays owned while any
     * running job turns stale.
     */
    private static final class Identity {
        final String host;
        final String user;
        final String password;
        final String scope;
        final String generation;

        Identity(Context context) {
            SharedPreferences preferences = prefs(context);
            host = preferences.getString("server_url", "");
            user = preferences.getString("user_name", "");
            password = preferences.getString("password", "");
            String mode = preferences.getString("eagle_auth_mode", "credentials");
            String code = preferences.getString("eagle_active_code", "");
            scope = CatalogPolicy.scope(host, user, mode, code);
            generation = CatalogPolicy.credentialGeneration(host, user, password, mode, code);
        }

        /**
         * Recomputes the generation from the current preferences; an exception counts as not
         * current.
         */
        boolean current(Context context) {
            try {
                return generation.equals(new Identity(context).generation);
            } catch (Exception exception) {
                return false;
            }
        }
    }

    /**
     * Carries the kind with its rows because the completion service hands results back in finish
     * order, not submit order.
     */
    private static final class Result {
        final int kind;
        final List<?> rows;

        Result(int kind, List<?> rows) {
            this.kind = kind;
            this.rows = rows;
        }
    }

    /**
     * One load attempt, registered in JOBS until dispose. refresh means auth is validated first,
     * promotion waits for focus, and automatic failures set RETRY; manual selects the failure UI.
     * The owner is weak so a pending job does not keep the activity alive, while context stays
     * usable for preferences and files.
     */
    private static final class Job {
        final WeakReference<Activity> owner;
        final Context context;
        final Identity identity;
        final boolean refresh;
        final boolean manual;
        final long started = SystemClock.elapsedRealtime();
        /**
         * Random name that matches the pattern cleanupStage and scheduleOldStageCleanup accept.
         */
        final String stageFile = "ts_catalog_stage_" + UUID.randomUUID() + ".realm";
        /**
         * In-flight calls, so cancel can abort blocking network reads from another thread.
         */
        final List<Object> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Per-kind category lists filled during download and read later by validateRows,
         * encodeCategories, promote and rebuildAdultLists.
         */
        final List<List<?>> categories = new ArrayList<>(Collections.nCopies(3, null));
        final int[] counts = new int[3];
        Object stageConfig;
        volatile boolean cancelled;

        Job(Activity activity, Identity identity, boolean refresh, boolean manual) {
            this.owner = new WeakReference<>(activity);
            this.context = context(activity);
            this.identity = identity;
            this.refresh = refresh;
            this.manual = manual;
        }

        /**
         * Stricter than check: the activity must still be alive and this job must still be its
         * registered job; used on the main thread before touching UI.
         */
        boolean current() {
            Activity activity = owner.get();
            return !cancelled && activity != null && !activity.isDestroyed()
                    && JOBS.get(activity) == this
                    && identity.current(context);
        }

        /**
         * Thrown as IOException so staleness fails a fetch or commit through the same path as a
         * network error.
         */
        void check() throws IOException {
            if (cancelled || !identity.current(context)) throw new IOException("Stale catalogue generation");
        }

        /**
         * A synchronizedList must be locked by hand while iterating; cancelling the calls makes
         * blocked execute calls return early.
         */
        void cancel() {
            cancelled = true;
            synchronized (calls) {
                for (Object call : calls) NativeCatalog.cancel(call);
            }
        }

        /**
         * Up to two attempts with a 350 ms pause after the first failure. Status 401 or 403 is
         * rethrown at once as SecurityException with no retry; any other non-200 status or
         * non-list body is retried. For example, a 500 followed by a 200 list returns the list,
         * while two failures throw the second error.
         */
        List<?> fetch(String action) throws Exception {
            Exception last = null;
            for (int attempt = 0; attempt < 2; attempt++) {
                check();
                long started = SystemClock.elapsedRealtime();
                Object call = NativeCatalog.call(identity.host, action, identity.user, identity.password);
                calls.add(call);
                try {
                    Object response = NativeCatalog.execute(call);
                    check();
                    int code = NativeCatalog.code(response);
                    Object body = NativeCatalog.body(response);
                    // SecurityException is caught by the clause below and rethrown, so it reaches
                    // failure and routes to login.
                    if (code == 401 || code == 403) throw new SecurityException("Subscription rejected");
                    if (code != 200 || !(body instanceof List)) throw new IOException("Incomplete catalogue response");
                    log("fetched action=" + action + " rows=" + ((List<?>) body).size()
                            + " ms=" + (SystemClock.elapsedRealtime() - started)
                            + " retry=" + attempt);
                    return (List<?>) body;
                } catch (SecurityException exception) {
                    throw exception;
                } catch (Exception exception) {
                    last = exception;
                    if (attempt == 0) Thread.sleep(350L);
                } finally {
                    calls.remove(call);
                }
            }
            throw last;
        }

        /**
         * Single request with action "g": it needs a 200 status, a body and user info whose status
         * equals "Active" ignoring case. An unreachable check is an IOException, while an inactive
         * account is a SecurityException and sends the user to login.
         */
        void validateAuth() throws Exception {
            Object call = NativeCatalog.call(identity.host, "g", identity.user, identity.password);
            calls.add(call);
            try {
                Object response = NativeCatalog.execute(call);
                check();
                if (NativeCatalog.code(response) != 200 || NativeCatalog.body(response) == null) {
                    throw new IOException("Subscription check unavailable");
                }
                Object info = NativeCatalog.get(NativeCatalog.body(response), "getUser_info");
                if (info == null || !"Active".equalsIgnoreCase(NativeCatalog.text(info, "getStatus"))) {
                    throw new SecurityException("Subscription inactive");
                }
            } finally {
                calls.remove(call);
            }
        }

        /**
         * Uses 1 worker when the max heap is under 192 MiB (201,326,592 bytes) and 2 otherwise.
         * All three category fetches run first, and they must finish before rows, because
         * validateRows checks rows against them. Row fetches then keep at most `workers` requests
         * in flight: with 2 workers, o and h start and the first to finish starts l. Each result
         * is written to the stage in its own transaction.
         */
        void download() {
            int workers = Runtime.getRuntime().maxMemory() < 192L * 1024L * 1024L ? 1 : 2;
            ExecutorService executor = Executors.newFixedThreadPool(workers,
                    task -> new Thread(task, "ns-max-Catalog-HTTP"));
            Object stage = null;
            Throwable error = null;
            try {
                if (refresh) validateAuth();
                stage = NativeCatalog.open(context, stageFile);
                stageConfig = NativeCatalog.config(stage);
                CompletionService<Result> service = new ExecutorCompletionService<>(executor);
                String[] actions = {"n", "b", "d"};
                for (int kind = 0; kind < 3; kind++) {
                    // Copy that the lambda can capture, since the loop variable changes.
                    int value = kind;
                    service.submit(() -> new Result(value, fetch(actions[value])));
                }
                for (int kind = 0; kind < 3; kind++) {
                    // get() wraps a fetch failure in ExecutionException; fail unwraps it before it
                    // checks for SecurityException.
                    Result result = service.take().get();
                    check();
                    validateCategories(result.rows);
                    categories.set(result.kind, result.rows);
                }
                String[] rowActions = {"o", "h", "l"};
                int nextRow = 0;
                for (; nextRow < Math.min(2, workers); nextRow++) {
                    int value = nextRow;
                    service.submit(() -> new Result(value, fetch(rowActions[value])));
                }
                for (int completed = 0; completed < 3; completed++) {
                    Result result = service.take().get();
                    check();
                    validateRows(result.kind, result.rows);
                    NativeCatalog.transaction(stage, realm -> NativeCatalog.insert(realm, result.rows));
                    // The stored count is read back from the stage, not taken from the response
                    // size, so it matches what consistent will later count.
                    counts[result.kind] = NativeCatalog.rows(stage, result.kind).size();
                    if (nextRow < 3) {
                        int value = nextRow++;
                        service.submit(() -> new Result(value, fetch(rowActions[value])));
                    }
                }
                check();
                NativeCatalog.close(stage);
                stage = null;
                log("prepared network_ms=" + (SystemClock.elapsedRealtime() - started)
                        + " counts=" + counts[0] + "," + counts[1] + "," + counts[2]);
                // Promotion always runs on the main thread; a stale job is disposed there rather
                // than here.
                MAIN.post(() -> {
                    Activity activity = owner.get();
                    if (current() && activity != null) LAST.put(activity, "prepared");
                    preparePromotion();
                });
            } catch (Throwable throwable) {
                error = throwable;
                try {
                    // The stage is closed before fail runs, so dispose can delete its files.
                    if (stage != null) NativeCatalog.close(stage);
                } catch (Exception ignored) {
                }
                Throwable failure = error;
                MAIN.post(() -> fail(failure));
            } finally {
                // Interrupts any fetch still running after a failure, so no worker keeps using the
                // executor.
                executor.shutdownNow();
            }
        }

        /**
         * Each category needs a non-empty id and name, and ids must be unique within the kind; one
         * bad row fails the whole job. An empty list passes.
         */
        void validateCategories(List<?> rows) throws Exception {
            Set<String> ids = new HashSet<>();
            for (Object row : rows) {
                String id = NativeCatalog.text(row, "getId");
                String name = NativeCatalog.text(row, "getName");
                if (id.isEmpty() || name.isEmpty() || !ids.add(id)) {
                    throw new IOException("Invalid category response");
                }
            }
        }

        /**
         * Fails only when there are rows and none of them points at a category of the same kind.
         * For example, 1000 rows with one match pass, 1000 rows with no match fail, and zero rows
         * pass.
         */
        void validateRows(int kind, List<?> rows) throws Exception {
            Set<String> ids = new HashSet<>();
            for (Object row : categories.get(kind)) ids.add(NativeCatalog.text(row, "getId"));
            int matched = 0;
            for (Object row : rows) {
                if (ids.contains(NativeCatalog.text(row, "getCategory_id"))) matched++;
            }
            if (!rows.isEmpty() && matched == 0) throw new IOException("Category mapping unavailable");
        }

        /**
         * Runs on the main thread and builds everything the commit thread needs: the profile to
         * restore, whether the scope or source changed, the encoded category lists, the managed
         * keys with their current values for rollback, and the store config. A touch-blocking
         * overlay goes up before the commit thread starts.
         */
        void preparePromotion() {
            Activity activity = owner.get();
            if (!current() || activity == null || activity.isFinishing()) {
                dispose();
                return;
            }
            // Wait until the user is back on the screen before swapping the catalogue in.
            if (refresh && activity.getWindow() != null && (!activity.hasWindowFocus() || pipActive())) {
                MAIN.postDelayed(this::preparePromotion, 500L);
                return;
            }
            try {
                SharedPreferences preferences = prefs(context);
                Object home = NativeCatalog.field(activity, "F");
                NativeCatalog.refresh(home);
                String savedOwner = preferences.getString(STATE_OWNER, "");
                // The outgoing profile is captured only when no journal is pending and an owner is
                // known; after a failed commit the store may be half-written, so capturing from it
                // is skipped.
                JSONObject previousProfile = preferences.getString(PENDING, "").isEmpty() && !savedOwner.isEmpty()
                        ? CatalogProfiles.capture(context, home, savedOwner,
                        preferences.getString(SOURCE, "")) : null;
                // A leftover journal is treated like a scope change, so the new scope's saved
                // profile is used instead of trusting current state.
                boolean scopeChanged = !preferences.getString(PENDING, "").isEmpty()
                        || !identity.scope.equals(savedOwner);
                boolean episodesChanged = scopeChanged
                        || !preferences.getString(SOURCE, "").equals(preferences.getString("user_id", ""));
                // Keeps the current user's live profile when the scope is unchanged; otherwise
                // loads the new scope's saved profile.
                JSONObject captured = scopeChanged || previousProfile == null
                        ? CatalogProfiles.read(context, identity.scope) : previousProfile;
                if (!scopeChanged) {
                    for (int kind = 0; kind < 3; kind++) {
                        // Protects the same account from losing data: if the store has rows for a
                        // kind and the new fetch staged none, the swap is refused and the old
                        // catalogue stays. For example, 500 stored rows against 0 staged rows
                        // blocks it.
                        if (NativeCatalog.rows(home, kind).size() > 0 && counts[kind] == 0) {
                            throw new IOException("Empty replacement held for verification");
                        }
                    }
                }
                List<String> serializedCategories = encodeCategories(activity, captured);
                Set<String> managed = CatalogProfiles.managedKeys(preferences, captured);
                Collections.addAll(managed, CATEGORY);
                Collections.addAll(managed, OWNER, STATE_OWNER, SOURCE, MANIFEST, PENDING, NEEDS_REFRESH, RETRY,
                        "last_playlist_date", "episode_models");
                // Only keys that exist are saved, and restoreManaged removes every managed key
                // first, so keys that were absent become absent again on rollback.
                Map<String, Object> previous = new HashMap<>();
                Map<String, ?> current = preferences.getAll();
                for (String key : managed) if (current.containsKey(key)) previous.put(key, current.get(key));
                // Taken on the main thread so the commit thread can open its own instance of the
                // activity's store.
                Object config = NativeCatalog.config(home);
                View overlay = barrier(activity);
                LAST.put(activity, "committing");
                // By position, scopeChanged becomes purgeEpisodes and episodesChanged becomes
                // keepGlobals in promote.
                new Thread(() -> promote(savedOwner, previousProfile, captured,
                        scopeChanged, episodesChanged, serializedCategories, managed,
                        previous, config, overlay), "ns-max-Catalog-Commit").start();
            } catch (Throwable throwable) {
                fail(throwable);
            }
        }

        /**
         * For each kind it lists the built-in rows first, then the downloaded categories. Kind 0
         * gets add_group, resume_id, all_id, fav_id, lock_id and the user's groups; kinds 1 and 2
         * get only resume_id, all_id and fav_id. Labels come from field J with English fallbacks.
         * Group ids start at 5000 and step by 1000, so my_group ["Sports","Kids"] gives "5000" and
         * "6000".
         */
        List<String> encodeCategories(Activity activity, JSONObject profile) throws Exception {
            List<String> result = new ArrayList<>();
            Object strings = NativeCatalog.field(activity, "J");
            JSONObject stored = profile.optJSONObject("strings");
            String savedGroups = stored == null ? "[]" : stored.optString("my_group", "[]");
            // An empty saved string is treated as "[]" so the JSONArray parse does not throw.
            JSONArray groups = new JSONArray(!savedGroups.isEmpty() ? savedGroups : "[]");
            for (int kind = 0; kind < 3; kind++) {
                List<Object> rows = new ArrayList<>();
                if (kind == 0) {
                    rows.add(NativeCatalog.category("add_group",
                            word(strings, "getAdd_group", "Add group")));
                }
                rows.add(NativeCatalog.category("resume_id",
                        word(strings, kind == 1 ? "getResume_to_watch" : "getRecently_viewed",
                                "Recently watched")));
                rows.add(NativeCatalog.category("all_id", word(strings, "getAll", "All")));
                rows.add(NativeCatalog.category("fav_id", word(strings, "getFavorite", "Favorites")));
                if (kind == 0) {
                    rows.add(NativeCatalog.category("lock_id", word(strings, "getLock", "Locked")));
                    for (int position = 0; position < groups.length(); position++) {
                        rows.add(NativeCatalog.category(String.valueOf(5000 + position * 1000),
                                groups.optString(position)));
                    }
                }
                rows.addAll(categories.get(kind));
                result.add(NativeCatalog.json(rows));
            }
            return result;
        }

        /**
         * Runs on the commit thread under PROMOTION_LOCK. It saves profiles, writes the journal,
         * then in one store transaction swaps rows, writes the manifest and commits the
         * preferences, and finally clears the journal. source is opened from the activity store's
         * config and is written; target is the staging store and is only read. On failure,
         * preferences are rolled back only if the transaction did not complete, and the journal is
         * set again either way.
         */
        void promote(String restoreOwner, JSONObject previousProfile, JSONObject newProfile,
                     boolean purgeEpisodes, boolean keepGlobals, List<String> serializedCategories,
                     Set<String> managed, Map<String, Object> previous, Object targetConfig,
                     View overlay) {
            long transactionStarted = SystemClock.elapsedRealtime();
            synchronized (PROMOTION_LOCK) {
                Object source = null;
                Object target = null;
                Throwable failure = null;
                boolean committed = false;
                boolean journaled = false;
                try {
                    check();
                    if (previousProfile != null) CatalogProfiles.save(context, restoreOwner, previousProfile);
                    CatalogProfiles.save(context, identity.scope, newProfile);
                    // The pending marker stays set until the swap has fully finished.
                    if (!prefs(context).edit().putString(PENDING, identity.scope).commit()) {
                        throw new IOException("Commit journal unavailable");
                    }
                    journaled = true;
                    source = NativeCatalog.openConfig(targetConfig);
                    target = NativeCatalog.openConfig(stageConfig);
                    Object finalSource = source;
                    Object finalTarget = target;
                    // The preferences commit runs inside this callback, so its failure throws
                    // before committed is set.
                    NativeCatalog.transaction(finalSource, realm -> {
                        check();
                        for (int kind = 0; kind < 3; kind++) {
                            // Each model is emptied and then refilled from the stage, replacing it
                            // rather than merging.
                            NativeCatalog.remove(realm, NativeCatalog.MODEL[kind]);
                            NativeCatalog.insert(realm, NativeCatalog.rows(finalTarget, kind));
                        }
                        // Episodes are purged only when the scope changed (scopeChanged passed as
                        // purgeEpisodes).
                        if (purgeEpisodes) NativeCatalog.remove(realm, "com.lantenex.player.models.EpisodeModel");
                        CatalogProfiles.apply(realm, newProfile);
                        check();
                        JSONObject manifest = new JSONObject();
                        JSONArray counts = new JSONArray();
                        JSONArray digests = new JSONArray();
                        JSONArray coverage = new JSONArray();
                        for (int kind = 0; kind < 3; kind++) {
                            // Job.this is needed because the local JSONArray named counts hides
                            // the field.
                            counts.put(Job.this.counts[kind]);
                            digests.put(CatalogPolicy.digest(serializedCategories.get(kind)));
                            JSONArray rowCategories = new JSONArray();
                            for (Object category : categories.get(kind)) {
                                // Coverage pairs use the id + NUL + name format that consistent
                                // compares against.
                                rowCategories.put(NativeCatalog.text(category, "getId")
                                        + "\0" + NativeCatalog.text(category, "getName"));
                            }
                            coverage.put(rowCategories);
                        }
                        manifest.put("format", 2).put("scope", identity.scope)
                                .put("loaded", CatalogEngine.now())
                                .put("counts", counts).put("categories", digests)
                                .put("category_coverage", coverage)
                                .put("revision", stageFile);
                        SharedPreferences localPreferences = prefs(context);
                        SharedPreferences.Editor editor = localPreferences.edit();
                        // keepGlobals receives episodesChanged from preparePromotion.
                        CatalogProfiles.restorePreferences(editor, localPreferences, newProfile, keepGlobals);
                        for (int kind = 0; kind < 3; kind++) {
                            editor.putString(CATEGORY[kind], serializedCategories.get(kind));
                        }
                        editor.putString(OWNER, identity.scope).putString(STATE_OWNER, identity.scope)
                                .putString(SOURCE, localPreferences.getString("user_id", ""))
                                .putString(MANIFEST, manifest.toString())
                                .putLong("last_playlist_date", CatalogEngine.now())
                                .remove(NEEDS_REFRESH).remove(RETRY);
                        if (!editor.commit()) throw new IOException("Catalogue preferences commit failed");
                        check();
                    });
                    committed = true;
                    check();
                    // Removing the journal is the last step; if it fails, the catch below sets it
                    // again, which leaves the cache inconsistent until the next load.
                    if (!prefs(context).edit().remove(PENDING).commit()) {
                        throw new IOException("Commit finalization unavailable");
                    }
                    NativeCatalog.close(target);
                    target = null;
                    NativeCatalog.close(source);
                    source = null;
                    log("committed store_ms=" + (SystemClock.elapsedRealtime() - transactionStarted)
                            + " total_ms=" + (SystemClock.elapsedRealtime() - started));
                    // After commit, a still-current job reloads the store view, rebuilds the
                    // keyword filters and calls x(true). If the credentials changed meanwhile, the
                    // user goes to login instead. The overlay always comes down and the job is
                    // always disposed.
                    MAIN.post(() -> {
                        Activity activity = owner.get();
                        try {
                            if (current() && activity != null) {
                                NativeCatalog.refresh(NativeCatalog.field(activity, "F"));
                                rebuildAdultLists();
                                LAST.put(activity, "updated");
                                NativeCatalog.invoke(activity, "x", new Class[]{boolean.class}, true);
                            } else if (activity != null && !activity.isDestroyed()) {
                                routeToLogin(activity);
                            }
                        } catch (Exception exception) {
                            log("completion_refresh_failed reason=" + exception.getClass().getSimpleName());
                        } finally {
                            removeBarrier(overlay);
                            dispose();
                        }
                    });
                } catch (Throwable throwable) {
                    failure = throwable;
                }
                if (failure != null) {
                    // Preferences are restored only when the journal was written but the
                    // transaction never completed.
                    if (journaled && !committed) {
                        try {
                            restoreManaged(prefs(context), managed, previous);
                        } catch (Exception ignored) {
                        }
                    }
                    if (journaled) {
                        // The journal is set again after any failure past this point, so
                        // consistent rejects the possibly mixed state and the next entry reloads.
                        // Its commit result is not checked.
                        prefs(context).edit().putString(PENDING, identity.scope).commit();
                    }
                    try {
                        if (target != null) NativeCatalog.close(target);
                    } catch (Exception ignored) {
                    }
                    try {
                        if (source != null) NativeCatalog.close(source);
                    } catch (Exception ignored) {
                    }
                    Throwable failed = failure;
                    MAIN.post(() -> {
                        removeBarrier(overlay);
                        fail(failed);
                    });
                }
            }
        }

        /**
         * Same keyword filter as rebuildCachedAdultLists, built from the freshly downloaded
         * categories for kinds 0 and 1.
         */
        void rebuildAdultLists() throws Exception {
            for (int kind = 0; kind < 2; kind++) {
                Collection filter = (Collection) NativeCatalog.type("M3.k")
                        .getField(kind == 0 ? "a" : "b").get(null);
                filter.clear();
                for (Object row : categories.get(kind)) {
                    String name = NativeCatalog.text(row, "getName").toLowerCase(Locale.ROOT);
                    if (name.contains("adult") || name.contains("xxx") || name.contains("porn")) {
                        filter.add(NativeCatalog.text(row, "getId"));
                    }
                }
            }
        }

        /**
         * Strips executor, reflection and proxy wrappers down to the real cause before logging and
         * before failure checks for SecurityException. A still-current failed automatic refresh
         * backs off 300 seconds: at now 1000, homeReady waits until 1300. Stale jobs are only
         * logged as discarded.
         */
        void fail(Throwable throwable) {
            while ((throwable instanceof ExecutionException
                    || throwable instanceof InvocationTargetException
                    || throwable instanceof UndeclaredThrowableException)
                    && throwable.getCause() != null) {
                throwable = throwable.getCause();
            }
            Activity activity = owner.get();
            boolean current = current();
            if (activity != null) LAST.put(activity, current ? "failed" : "discarded");
            log((current ? "refresh_failed" : "stale_result_discarded")
                    + " reason=" + throwable.getClass().getSimpleName());
            if (current && activity != null) {
                if (refresh && !manual) {
                    prefs(context).edit().putLong(RETRY, now() + 300L).apply();
                }
                CatalogEngine.failure(activity, refresh, manual, throwable);
            }
            dispose();
        }

        /**
         * Deregisters and resets the UI only when this is still the activity's job, so a
         * replacement job's spinner is untouched. Stage files are deleted in every case.
         */
        void dispose() {
            cancel();
            Activity activity = owner.get();
            if (activity != null && JOBS.get(activity) == this) {
                JOBS.remove(activity);
                finishUI(activity);
            }
            cleanupStage(context, stageFile);
        }
    }

    /**
     * Returns the fallback when the accessor fails or returns an empty string.
     */
    private static String word(Object strings, String method, String fallback) {
        try {
            String value = NativeCatalog.text(strings, method);
            if (!value.isEmpty()) return value;
        } catch (Exception ignored) {
        }
        return fallback;
    }

    // Full-window overlay that swallows touches and keys while the catalogue is committed.
    private static View barrier(Activity activity) {
        // Returns null without a window or when the decor view is not a ViewGroup; removeBarrier
        // accepts null.
        if (activity.getWindow() == null) return null;
        View decor = activity.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) return null;
        // Added with -1 by -1 layout params, which is match_parent in both directions, so it
        // covers the whole window.
        View scrim = new View(activity);
        scrim.setClickable(true);
        scrim.setFocusable(true);
        scrim.setFocusableInTouchMode(true);
        // Returning true consumes every key, including back.
        scrim.setOnKeyListener((view, keyCode, event) -> true);
        ((ViewGroup) decor).addView(scrim, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Takes focus so key events go to the scrim instead of the views under it.
        scrim.requestFocus();
        return scrim;
    }

    /**
     * Works on null or detached views.
     */
    private static void removeBarrier(View scrim) {
        if (scrim != null && scrim.getParent() instanceof ViewGroup) {
            ((ViewGroup) scrim.getParent()).removeView(scrim);
        }
    }

    /**
     * Removes every managed key and writes back the saved String, Long, Integer and Boolean values
     * in one synchronous commit; a failed commit throws.
     */
    private static void restoreManaged(SharedPreferences preferences, Set<String> keys, Map<String, Object> values) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) editor.remove(key);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
        }
        if (!editor.commit()) throw new IllegalStateException("Previous catalogue preferences restore failed");
    }

    /**
     * Deletes only names matching the stage pattern, plus the .lock, .note and .management
     * companions. Each canonical path must sit directly in the files directory. Any error is
     * logged and the files are left in place.
     */
    private static void cleanupStage(Context context, String stageFile) {
        try {
            if (!stageFile.matches("ts_catalog_stage_[0-9a-f\\-]{36}\\.realm")) {
                return;
            }
            File root = context.getFilesDir().getCanonicalFile();
            for (String suffix : new String[]{"", ".lock", ".note", ".management"}) {
                File candidate = new File(root, stageFile + suffix).getCanonicalFile();
                if (!root.equals(candidate.getParentFile())) throw new IOException("Stage cleanup boundary");
                if (candidate.exists()) candidate.delete();
            }
        } catch (Exception ignored) {
            log("stage_cleanup_deferred");
        }
    }

    /**
     * Lists leftover stage files once per files directory per process and deletes them 10 seconds
     * later on a background-priority thread. An interrupt cancels the deletion.
     */
    private static void scheduleOldStageCleanup(Context context) throws IOException {
        File root = context.getFilesDir().getCanonicalFile();
        if (!CLEANUP_ROOTS.add(root.getPath())) {
            return;
        }
        List<String> stages = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches("ts_catalog_stage_[0-9a-f\\-]{36}\\.realm")) {
                    stages.add(file.getName());
                }
            }
        }
        if (stages.isEmpty()) {
            return;
        }
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Thread.sleep(10_000L);
            } catch (InterruptedException ignored) {
                return;
            }
            for (String stage : stages) cleanupStage(context, stage);
        }, "ns-max-Catalog-OldStages").start();
    }

    /**
     * Opens ChangePlaylistActivity with eagle_resume=true in a cleared new task, so the current
     * screens are removed.
     */
    private static void routeToLogin(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.lantenex.player.activities.ChangePlaylistActivity");
        intent.putExtra("eagle_resume", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Always resets the busy UI. A SecurityException shows a long toast and routes to login, and
     * nothing else follows. Non-refresh failures also open the login UI through
     * EagleLoginUi.showLogin, ignoring reflection errors. An automatic refresh (refresh without
     * forced) ends silently; every other case shows a long toast.
     */
    private static void failure(Activity activity, boolean refresh, boolean forced, Throwable throwable) {
        finishUI(activity);
        if (throwable instanceof SecurityException) {
            Toast.makeText(context(activity), "\u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u0623\u0648 \u0627\u0646\u062a\u0647\u062a \u0635\u0644\u0627\u062d\u064a\u062a\u0647", Toast.LENGTH_LONG).show();
            routeToLogin(activity);
            return;
        }
        if (!refresh) {
            try {
                Method method = NativeCatalog.type("com.lantenex.player.eagle.EagleLoginUi")
                        .getDeclaredMethod("showLogin", Activity.class);
                method.setAccessible(true);
                method.invoke(null, activity);
            } catch (Exception ignored) {
            }
        }
        if (refresh && !forced) return;
        Toast.makeText(context(activity), "\u062a\u0639\u0630\u0631 \u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0642\u0648\u0627\u0626\u0645. \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0645 \u062a\u064f\u062d\u0630\u0641.", Toast.LENGTH_LONG).show();
    }
}
