/*
 * A JUnit rule that starts a FileServer and a PanelServer before each test and closes both
 * afterwards; the panel is built from a JSON file and is handed the file server. login writes the
 * panel address and credentials into the PREF preferences, and open builds ChangePlaylistActivity
 * and gives its window focus. home chains the two and waits for CatalogEngine to report updated.
 * waitFor is the shared way tests let the main looper run while background threads finish.
 */
package com.lantenex.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lantenex.player.activities.ChangePlaylistActivity;
import com.veldarex.player.catalog.v2.CatalogEngine;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.FileServer;
import standin.PanelServer;

/** Test rule: the stand-in servers on 127.0.0.1, the login preferences and waiting on the app. */
public final class Host extends ExternalResource implements AutoCloseable {
    public FileServer files;
    public PanelServer panel;
    public Context context;
    /**
     * Guards close, so that after() and an explicit close, as in CatalogTest, shut the servers
     * only once.
     */
    private boolean closed;

    @Override
    public void before() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = new FileServer();
        panel = new PanelServer("stubs/standin/panel.json", files);
    }

    @Override
    public void after() {
        close();
    }

    public SharedPreferences prefs() {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    public Host login(String user, String password) {
        // commit writes synchronously, so the values are stored before the screen reads them.
        prefs().edit().putString("server_url", panel.url()).putString("user_name", user)
                .putString("password", password).commit();
        return this;
    }

    public ActivityController<ChangePlaylistActivity> open() {
        ActivityController<ChangePlaylistActivity> controller =
                Robolectric.buildActivity(ChangePlaylistActivity.class).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** Logs in, opens the home screen and waits until its catalogue is loaded. */
    public ChangePlaylistActivity home(String user, String password) {
        ChangePlaylistActivity activity = login(user, password).open().get();
        waitFor(() -> CatalogEngine.status(activity).equals("updated"));
        return activity;
    }

    /** Runs the main looper (its clock included) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is measured in wall-clock time, because the looper clock is advanced
        // artificially.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each round moves the main looper clock 50 ms and runs the tasks that become due,
            // then sleeps 20 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        // A final idle runs any tasks posted by the step that made the condition true, so callers
        // see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        panel.close();
        files.close();
    }
}
