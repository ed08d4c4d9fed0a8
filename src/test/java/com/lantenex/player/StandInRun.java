/*
 * main runs the nested App test through JUnitCore, prints each failure's trace and exits with 0
 * only when every test passed. App.run builds a Host by hand and starts a ControlServer whose
 * signed payload lists the panel URL as its one endpoint. It stores the control address, key id,
 * public key and update feed address in eagle_settings. It then goes through the launcher, the
 * login dialog and the home screen in that order, waiting between steps for background work. print
 * and dump write out the visible text of each screen.
 */
package com.lantenex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.player.activities.ChangePlaylistActivity;
import com.lantenex.player.eagle.EagleLoginUi;
import com.veldarex.player.catalog.v2.CatalogEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ControlServer;
import standin.FileServer;

/**
 * Starts the app under Robolectric against the stand-in servers on 127.0.0.1: LTVApp is created,
 * the launcher screen opens and asks for a login, the login form is filled in and the catalogue
 * loads. Prints what each screen shows.
 */
public final class StandInRun {
    public static void main(String[] args) {
        // runClasses honours App's RobolectricTestRunner annotation, so this entry point works
        // outside a test task.
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App {
        @Test
        public void run() throws Exception {
            // Host is used here as a plain object rather than a JUnit rule, so before() must be
            // called by hand. Try-with-resources closes in reverse order: the control server
            // closes first, then the host.
            Host host = new Host();
            host.before();
            try (host; ControlServer control = new ControlServer(new JSONObject(
                    "{\"schema\":1,\"config_version\":1,\"cache\":{\"stale_if_error_seconds\":3600},"
                    + "\"app\":{\"key\":\"ns-max\",\"package_name\":\"com.syvador.pro\",\"access_mode\":\"xtream\"},"
                    + "\"services\":[{\"endpoints\":[{\"base_url\":\"" + host.panel.url() + "\"}]}]}"))) {
                host.context.getSharedPreferences("eagle_settings", Context.MODE_PRIVATE).edit()
                        .putString("control_address", control.url()).putString("control_key_id", control.keyId)
                        .putString("control_public_key", control.publicKey)
                        .putString("update_address", host.files.url("/feed.json")).commit();
                // The feed entry is added under the same path stored as update_address above, with
                // versionCode 1.
                host.files.files.put("/feed.json", "{\"ns-max\":{\"versionCode\":1,\"url\":\"-\"}}".getBytes());
                host.files.files.put("/live/101.ts", FileServer.transportStream(2_000_000, 3));
                System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
                ChangePlaylistActivity first = host.open().get();
                print("Launcher screen", first.getWindow().getDecorView());
                // Dialogs are not touched until a signed response has been stored under the
                // signed_response key.
                Host.waitFor(() -> !host.context.getSharedPreferences("veldarex_control", Context.MODE_PRIVATE)
                        .getString("signed_response", "").isEmpty());
                // Dismissing the launcher's dialog leaves the login dialog opened next as the
                // latest one.
                ShadowDialog.getLatestDialog().dismiss();
                AlertDialog login = EagleLoginUi.showLogin(first);
                ViewGroup form = (ViewGroup) shadowOf(login).getView();
                // Form children 0, 1 and 2 are taken as server, user and password. The server
                // field is printed before it is overwritten, to show what the signed host list put
                // there.
                System.out.println("Login form, server from the signed host list: " + ((EditText) form.getChildAt(0)).getText());
                ((EditText) form.getChildAt(0)).setText(host.panel.url());
                ((EditText) form.getChildAt(1)).setText("alice");
                ((EditText) form.getChildAt(2)).setText("alice-pass");
                System.out.println("Login form filled in for alice at " + host.panel.url());
                login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // The condition is true from the start, so this is a single pass of waitFor rather
                // than a real wait.
                Host.waitFor(() -> true);
                // The login click started the next activity. Building it from that intent with
                // setup() takes the home screen through its lifecycle.
                Intent next = shadowOf(first).getNextStartedActivity();
                ChangePlaylistActivity home = Robolectric.buildActivity(ChangePlaylistActivity.class, next).setup().get();
                // Waits until the catalogue status has left all four of loading, idle, prepared
                // and committing, whichever state it then ends in.
                Host.waitFor(() -> !CatalogEngine.status(home).equals("loading") && !CatalogEngine.status(home).equals("idle")
                        && !CatalogEngine.status(home).equals("prepared") && !CatalogEngine.status(home).equals("committing"));
                print("Home screen", home.getWindow().getDecorView());
            }
        }

        private static void print(String title, View root) {
            System.out.println("== " + title);
            dump(root, "  ");
        }

        private static void dump(View view, String indent) {
            // The early return also skips the whole subtree of any view that is not VISIBLE.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children reuse the parent's indent, so the output is a flat list rather than a
                // tree.
                for (int index = 0; index < group.getChildCount(); index++) dump(group.getChildAt(index), indent);
            }
        }
    }
}
