/*
 * Drives AutoUpdates through EagleSubscriptionActivity against a JSON feed that the local
 * FileServer serves at /feed.json. Setup clears AutoUpdates' static instance, reruns
 * LTVApp.onCreate and points the eagle_settings update_address at that feed. feed rewrites the
 * document between steps. resumeAndWait advances the main looper past a minute, builds or resumes
 * the screen, and polls up to five seconds for a dialog, returning null if none appears. The tests
 * check which feeds lead to an offer dialog, and that a package with the wrong signature is
 * refused and not kept.
 */
package com.lantenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.lantenex.player.apps.LTVApp;
import com.lantenex.player.eagle.EagleSubscriptionActivity;
import com.veldarex.player.updates.AutoUpdates;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdatesTest {
    @Rule
    public final Host host = new Host();
    private ActivityController<EagleSubscriptionActivity> screen;

    @Before
    public void start() throws Exception {
        // Each test runs as a new process: AutoUpdates is installed again by LTVApp.
        Field instance = AutoUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((LTVApp) RuntimeEnvironment.getApplication()).onCreate();
        // commit writes synchronously, so the address is in place before the screen is built.
        host.context.getSharedPreferences("eagle_settings", Context.MODE_PRIVATE).edit()
                .putString("update_address", host.files.url("/feed.json")).commit();
    }

    /**
     * Produces {"ns-max": {versionCode, mandatory, versionName, url}}; for example, feed(2, false)
     * gives versionName "v2" and a url pointing at /update.apk on the same server. Later calls
     * replace the bytes served under /feed.json.
     */
    private void feed(long versionCode, boolean mandatory) throws Exception {
        host.files.files.put("/feed.json", new JSONObject().put("ns-max", new JSONObject()
                .put("versionCode", versionCode).put("mandatory", mandatory).put("versionName", "v" + versionCode)
                .put("url", host.files.url("/update.apk"))).toString().getBytes());
    }

    /** Resumes the screen a minute later, so AutoUpdates checks the feed again. */
    private Dialog resumeAndWait() {
        // 61 s is one second beyond the minute, so the resume falls clearly after the interval
        // rather than on its edge.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // After the reset, getLatestDialog can only return a dialog shown during this resume.
        ShadowDialog.reset();
        if (screen == null) {
            // The first call builds and fully sets up the screen; later calls reuse it through a
            // pause/resume cycle.
            screen = Robolectric.buildActivity(EagleSubscriptionActivity.class).setup();
        } else {
            screen.pause().resume();
        }
        screen.windowFocusChanged(true);
        long end = System.currentTimeMillis() + 5000;
        // The five-second limit is wall-clock time. Each round runs the pending main-looper tasks
        // and advances the looper clock by 300 ms, which gives background work time to post its
        // dialog.
        while (System.currentTimeMillis() < end && ShadowDialog.getLatestDialog() == null) {
            // With an always-true condition, waitFor skips its loop and only idles the main looper
            // once.
            Host.waitFor(() -> true);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionalReleaseIsOfferedOnceAndMandatoryOneAgainOlderOneNever() throws Exception {
        feed(2, false);
        Dialog offer = resumeAndWait();
        assertTrue(offer.isShowing());
        offer.dismiss();
        // The same optional version, once dismissed, is expected not to be offered again.
        assertNull(resumeAndWait());
        feed(3, true);
        // The mandatory version 3 is dismissed and then expected to show again on the next check.
        resumeAndWait().dismiss();
        Dialog again = resumeAndWait();
        assertTrue(again.isShowing());
        screen.pause().stop().destroy();
        // Destroying the screen must close the dialog it owned.
        assertFalse(again.isShowing());
        // Null makes the next resumeAndWait build a new screen.
        screen = null;
        feed(1, true);
        // Version 1 gets no dialog even though it is marked mandatory.
        assertNull(resumeAndWait());
    }

    @Test
    public void updateIsRefusedWhenThePackageIsNotSignedWithTheCertificate() throws Exception {
        // The bytes of target/app.ap_ are served as the update package, and the test expects their
        // signature to differ from the certificate that AutoUpdates checks.
        host.files.files.put("/update.apk", Files.readAllBytes(Paths.get("target/app.ap_")));
        feed(2, false);
        AlertDialog offer = (AlertDialog) resumeAndWait();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The outcome of accepting arrives as a toast, so the test waits for one.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update refused: the package is not signed with the expected certificate", ShadowToast.getTextOfLatestToast());
        // The refused package must not remain in the cache under update-2.apk, a name built from
        // the feed's version code.
        assertFalse(new java.io.File(host.context.getCacheDir(), "update-2.apk").exists());
    }
}
