/*
 * Decides whether manual picture-in-picture should be offered on this device and, on request,
 * hands the Activity to a controller class looked up by name at run time. supported() gates
 * request(). Once the controller reports success, a main-thread task waits for the Activity to
 * actually enter PiP and then sends the user to the home screen. That task holds the Activity
 * weakly and gives up if it finishes or is destroyed.
 */
package com.veldarex.player.pip;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/** A reflective bridge to the Eagle PiP controller. */
public final class ManualPip {
    private ManualPip() {}

    public static boolean isActive(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null && activity.isInPictureInPictureMode();
    }

    public static boolean supported(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        // A stored device_type preference overrides detection: the two non-mobile values force
        // false and "mobile" forces true. Anything else, including the empty default, falls
        // through to the feature checks.
        String explicitType = activity
                .getSharedPreferences("PREF", Activity.MODE_PRIVATE)
                .getString("device_type", "");
        if ("tv".equalsIgnoreCase(explicitType) || "amazon".equalsIgnoreCase(explicitType)) return false;
        if ("mobile".equalsIgnoreCase(explicitType)) return true;
        UiModeManager modes = (UiModeManager) activity.getSystemService(Activity.UI_MODE_SERVICE);
        PackageManager packages = activity.getPackageManager();
        // Without an override, the device must not be in television UI mode, must lack the
        // leanback and television features, and must have a touchscreen.
        return (modes == null || modes.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
                && !packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                && !packages.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                && packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean request(Activity activity) {
        if (!supported(activity) || activity.isFinishing() || activity.isDestroyed()) return false;
        try {
            Class<?> controller = Class.forName("com.lantenex.player.eagle.EaglePipController");
            Method tryEnterPip = controller.getMethod("tryEnter", Activity.class);
            // Any reflection failure, such as a missing class or method, returns false without
            // posting the home task. So does any result other than Boolean.TRUE.
            if (!Boolean.TRUE.equals(tryEnterPip.invoke(null, activity))) return false;
            new Handler(Looper.getMainLooper()).post(new OpenHome(activity));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static final class OpenHome implements Runnable {
        private final WeakReference<Activity> owner;
        private int attempts;

        OpenHome(Activity activity) {
            owner = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Activity activity = owner.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
            if (isActive(activity)) {
                Intent home = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(home);
                } catch (ActivityNotFoundException ignored) {
                    // no home activity to open
                }
            } else if (++attempts < 10) {
                new Handler(Looper.getMainLooper()).postDelayed(this, 100L);
            }
        }
    }
}
