/*
 * Offers app updates by fetching release data through a reflectively loaded updater class on a
 * background thread and showing its dialog over the resumed activity. Lifecycle callbacks track
 * the resumed activity: each resume starts a rate-limited check and schedules presentation, and
 * pause or destroy cancel or clean up. The worker posts its result back to the main handler, so
 * checking, pending and the dialog references are only changed on the main thread. Mandatory
 * releases are offered whenever no dialog is showing; an optional release is offered once per
 * version.
 */
package com.veldarex.player.updates;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Internal Android auto-update bridge that reaches the updater's release fetching and UI through reflection. */
public final class AutoUpdates implements Application.ActivityLifecycleCallbacks {
    private static final String APP_KEY = "ns-max";
    private static final String CERTIFICATE =
            "597a7bbecbcccc8e984705f60580f5943f466b8dc2b00957d3ea31172c4a216d";
    /**
     * Minimum gap between fetch attempts, measured from when an attempt starts, whether or not it
     * succeeds.
     */
    private static final long CHECK_INTERVAL_MS = 60_000L;
    private static AutoUpdates instance;
    private final Context application;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak references keep the callback from holding activities or the dialog alive.
     */
    private WeakReference<Activity> resumed = new WeakReference<>(null);
    private WeakReference<Dialog> dialog = new WeakReference<>(null);
    private WeakReference<Activity> dialogOwner = new WeakReference<>(null);
    private boolean checking;
    private long lastAttempt = -1;
    /**
     * Highest optional version already shown; starts at 0 so any positive optional version is
     * offered once.
     */
    private long optionalShownVersion;
    /**
     * Release object from the fetch; its versionCode and mandatory fields are read reflectively in
     * present.
     */
    private Object pending;
    /**
     * checkIfDue copies this field before starting the worker, so the thread uses the source that
     * was set when the check began.
     */
    private ReleaseSource source = context ->
            invoke("fetchRelease", new Class<?>[]{Context.class, String.class}, context, APP_KEY);
    private final Runnable presentation = this::present;

    private AutoUpdates(Application application) { this.application = application.getApplicationContext(); }

    /**
     * Registers at most once, and only for the matching package name; synchronized keeps two
     * callers from creating two instances.
     */
    public static synchronized void install(Application application) {
        if (application != null && instance == null && "com.syvador.pro".equals(application.getPackageName())) {
            instance = new AutoUpdates(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    private interface ReleaseSource { Object fetch(Context context) throws Exception; }

    /**
     * Invokes with a null receiver, so the named methods must be static; reflective failures
     * propagate to callers, which swallow them.
     */
    private static Object invoke(String name, Class<?>[] types, Object... values) throws Exception {
        Method method = Class.forName("com.lantenex.player.updater.AppUpdateManager").getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, values);
    }

    /**
     * getDeclaredField sees only fields declared on the object's runtime class, not inherited
     * ones.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
    private long currentVersion() throws Exception {
        return ((Number) invoke("currentVersionCode", new Class<?>[]{Context.class}, application)).longValue();
    }

    private void checkIfDue() {
        long now = SystemClock.elapsedRealtime();
        // For example an attempt at 10,000 ms blocks a resume at 50,000 ms but allows one at
        // 70,000 ms.
        if (checking || (lastAttempt >= 0 && now - lastAttempt < CHECK_INTERVAL_MS)) return;
        checking = true;
        lastAttempt = now;
        ReleaseSource source = this.source;
        Thread worker = new Thread(() -> {
            Object release = null;
            // A failed fetch leaves result null, so an earlier pending release is kept.
            try { release = source.fetch(application); } catch (Exception ignored) {}
            final Object result = release;
            main.post(() -> {
                checking = false;
                if (result != null) pending = result;
                // Presentation is scheduled even after a failed fetch so an already pending
                // release can still be shown.
                schedulePresentation();
            });
        }, "ns-max-auto-update");
        worker.setDaemon(true);
        worker.start();
    }

    private void schedulePresentation() {
        // Removing first keeps at most one queued presentation, each delayed 250 ms.
        main.removeCallbacks(presentation);
        main.postDelayed(presentation, 250);
    }

    private void present() {
        Activity activity = resumed.get();
        // Skips when there is no usable resumed activity, nothing is pending, the activity is in
        // picture-in-picture, or it is the launcher activity named here.
        if (activity == null || activity.isFinishing()
                || activity.isDestroyed() || pending == null
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode()
                || activity.getClass().getName().contains("TgrLauncherActivity")) return;
        Dialog current = dialog.get();
        if (current != null && current.isShowing()) return;
        // Retries every second until the activity has window focus; onActivityPaused cancels the
        // retry.
        if (!activity.hasWindowFocus()) { main.postDelayed(presentation, 1_000); return; }
        try {
            long version = ((Number) field(pending, "versionCode")).longValue();
            // A release no newer than the installed version is dropped.
            if (version <= currentVersion()) { pending = null; return; }
            boolean mandatory = (boolean) field(pending, "mandatory");
            // For example an optional version 12 once shown sets optionalShownVersion to 12, so 12
            // is skipped later while 13 is offered.
            if (mandatory || optionalShownVersion < version) {
                Dialog shown = (Dialog) invoke("showRelease", new Class<?>[]{
                        Activity.class, String.class, String.class, pending.getClass()
                }, activity, APP_KEY, CERTIFICATE, pending);
                if (shown != null) {
                    dialog = new WeakReference<>(shown);
                    dialogOwner = new WeakReference<>(activity);
                    // Recorded only when a dialog was actually returned, so a failed show lets the
                    // optional release be tried again.
                    if (!mandatory) optionalShownVersion = version;
                }
            }
        } catch (Exception ignored) {}
    }

    @Override public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
        checkIfDue();
        schedulePresentation();
    }

    @Override public void onActivityPaused(Activity activity) {
        if (resumed.get() == activity) resumed.clear();
        // Cancels any queued presentation, including the focus retry loop.
        main.removeCallbacks(presentation);
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // A dialog belongs to its owner's window, so it is dismissed when that activity is
        // destroyed.
        if (dialogOwner.get() == activity) {
            Dialog shown = dialog.get();
            if (shown != null) try { shown.dismiss(); } catch (Exception ignored) {}
            dialog.clear(); dialogOwner.clear();
        }
        if (resumed.get() == activity) resumed.clear();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
