/*
 * Robolectric tests for SignedControlPlane. They cover the home screen starting it and following a
 * host change, and accepting a cached signed response only for the right app key, package name and
 * key id. They also cover how hosts are ranked from the payload, the stale window, and which path
 * and etag a fetch sends. A ControlServer signs the payloads built by payload(). Tests either let
 * the app fetch from it, or close it and place a signed response straight into the control-plane
 * preferences. Since the plane keeps static state, relaunch runs before every fresh initialize.
 */
package com.lantenex.player.eagle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lantenex.player.Host;
import com.lantenex.player.activities.ChangePlaylistActivity;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ControlServer;
import standin.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class SignedControlPlaneTest {
    @Rule
    public final Host host = new Host();
    private ControlServer control;

    @Before
    public void start() throws Exception {
        // Each test's server starts out serving a payload that lists only the panel URL.
        control = new ControlServer(payload(host.panel.url()));
        relaunch();
    }

    @After
    public void stop() {
        control.close();
    }

    /** A new process: the control plane's static state starts over. */
    private static void relaunch() throws Exception {
        // A renamed field in SignedControlPlane makes getDeclaredField throw NoSuchFieldException
        // and fails the test here.
        for (String name : new String[]{"initialized", "fetching"}) set(name, false);
        set("lastAttempt", 0L);
        set("bootstrap", "");
        set("appKey", "");
        set("hosts", new String[0]);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = SignedControlPlane.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Endpoint priorities are 10 + index, so the first host gets 10 and the second 11. All of them
     * sit in one service of priority 50, and stale_if_error_seconds is 3600.
     */
    static JSONObject payload(String... hosts) throws Exception {
        JSONArray endpoints = new JSONArray();
        for (int index = 0; index < hosts.length; index++) {
            endpoints.put(new JSONObject().put("base_url", hosts[index]).put("priority", 10 + index));
        }
        return new JSONObject().put("schema", 1).put("config_version", 1)
                .put("app", new JSONObject().put("key", "ns-max").put("package_name", "com.syvador.pro").put("access_mode", "xtream"))
                .put("cache", new JSONObject().put("stale_if_error_seconds", 3600))
                .put("services", new JSONArray().put(new JSONObject().put("priority", 50).put("endpoints", endpoints)));
    }

    private SharedPreferences store() {
        return host.context.getSharedPreferences("veldarex_control", Context.MODE_PRIVATE);
    }

    private void settings(String address, String keyId) {
        host.context.getSharedPreferences("eagle_settings", Context.MODE_PRIVATE).edit()
                .putString("control_address", address).putString("control_key_id", keyId)
                .putString("control_public_key", control.publicKey).commit();
    }

    private void initialize(String address) {
        // The server's own key id and public key are passed, so a response it signed verifies. The
        // final argument is empty.
        SignedControlPlane.initialize(host.context, address, "ns-max", "com.syvador.pro", control.keyId, control.publicKey, "");
    }

    private String[] hosts() {
        return SignedControlPlane.getHosts(host.context);
    }

    @Test
    public void homeStartsTheControlPlaneWhichPublishesCachesAndFollowsAHostChange() throws Exception {
        settings(control.url(), control.keyId);
        ChangePlaylistActivity home = host.login("alice", "alice-pass").open().get();
        // Once ready, the hosts are exactly the panel URL and an etag has been stored.
        Host.waitFor(() -> SignedControlPlane.isReady(host.context));
        assertArrayEquals(new String[]{host.panel.url()}, hosts());
        assertFalse(store().getString("etag", "").isEmpty());

        EagleLoginUi.showLogin(home);
        ViewGroup form = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The login form's server field is filled from the first signed host.
        assertEquals(host.panel.url(), ((EditText) form.getChildAt(0)).getText().toString());

        try (PanelServer moved = new PanelServer("stubs/standin/panel.json", host.files)) {
            // Changing the served payload and calling updateBootstrap moves the first host to the
            // new panel and switches server_url. It also clears the pending flag and starts an
            // activity with eagle_resume true, which then loads live streams from the moved panel.
            control.payload = payload(moved.url());
            SignedControlPlane.updateBootstrap(host.context, control.url());
            Host.waitFor(() -> hosts()[0].equals(moved.url()));
            Host.waitFor(() -> !host.prefs().contains("eagle_host_change_pending"));
            assertEquals(moved.url(), host.prefs().getString("server_url", ""));
            Intent next = shadowOf((android.app.Application) host.context).getNextStartedActivity();
            assertTrue(next.getBooleanExtra("eagle_resume", false));
            Robolectric.buildActivity(ChangePlaylistActivity.class, next).setup();
            Host.waitFor(() -> moved.requests.contains("get_live_streams"));
        }

        control.close();
        relaunch();
        // With the server closed and static state reset, initialize still yields the one host kept
        // from the stored response.
        initialize(control.url());
        assertEquals(1, hosts().length);
    }

    private void cached(String response) {
        // saved_at is the current time, so the response falls inside the 3600-second stale window.
        store().edit().putString("signed_response", response).putLong("saved_at", System.currentTimeMillis()).commit();
    }

    @Test
    public void onlyASignedResponseForThisAppIsTrusted() throws Exception {
        control.close();
        String good = control.signed(payload("https://a.example"));
        // The server still signs after close. Changing a host in the signed text breaks the
        // signature, so no hosts are accepted. The assertions follow initialize at once, so they
        // read only what came from the cached response.
        cached(good.replace("a.example", "b.example"));
        initialize("https://127.0.0.1:1");
        assertEquals(0, hosts().length);
        JSONObject otherPackage = payload("https://a.example");
        otherPackage.getJSONObject("app").put("package_name", "com.other");
        JSONObject otherKey = payload("https://a.example");
        otherKey.getJSONObject("app").put("key", "other");
        // These responses are correctly signed but name another package or another app key, and
        // both must be rejected.
        for (String response : new String[]{control.signed(otherPackage), control.signed(otherKey)}) {
            relaunch();
            cached(response);
            initialize("https://127.0.0.1:1");
            assertEquals(0, hosts().length);
        }
        relaunch();
        cached(good);
        // The correct response under the wrong key id is rejected. The same response with the
        // right key id then yields its host.
        SignedControlPlane.initialize(host.context, "https://127.0.0.1:1", "ns-max", "com.syvador.pro", "other-key", control.publicKey, "");
        assertEquals(0, hosts().length);
        relaunch();
        initialize("https://127.0.0.1:1");
        assertArrayEquals(new String[]{"https://a.example"}, hosts());
    }

    @Test
    public void hostsAreRankedByServiceThenEndpointPriorityWithoutDuplicates() throws Exception {
        // Ranking example: service priority 5 comes before 50. Within it, e (1) comes before d
        // (90) and the ftp endpoint is dropped. The service of 50 adds c (10, trailing slash
        // removed), a second d (11) and c again, and both repeats are dropped. Result: e, d, c.
        JSONObject payload = payload("https://c.example/", "https://d.example");
        JSONArray services = payload.getJSONArray("services");
        services.put(new JSONObject().put("priority", 5).put("endpoints", new JSONArray()
                .put(new JSONObject().put("base_url", "https://d.example").put("priority", 90))
                .put(new JSONObject().put("base_url", "ftp://bad.example"))
                .put(new JSONObject().put("base_url", "https://e.example").put("priority", 1))));
        services.put(new JSONObject().put("priority", 50).put("endpoints",
                new JSONArray().put(new JSONObject().put("base_url", "https://c.example"))));
        control.close();
        cached(control.signed(payload));
        initialize("https://127.0.0.1:1");
        assertArrayEquals(new String[]{"https://e.example", "https://d.example", "https://c.example"}, hosts());
    }

    @Test
    public void aStoredResponseOutsideItsStaleWindowIsNotUsedAndItsEtagNotSent() throws Exception {
        String response = control.signed(control.payload);
        // saved_at lies 3601 seconds back, one past the 3600-second window, and the etag is "x".
        // With nothing cached in date, no hosts appear.
        store().edit().putString("signed_response", response).putString("etag", "\"" + "x" + "\"")
                .putLong("saved_at", System.currentTimeMillis() - 3601_000L).commit();
        control.close();
        initialize("https://127.0.0.1:1");
        assertEquals(0, hosts().length);
        try (ControlServer live = new ControlServer(payload(host.panel.url()))) {
            relaunch();
            SignedControlPlane.initialize(host.context, live.url(), "ns-max", "com.syvador.pro", live.keyId, live.publicKey, "");
            // The first live fetch stores a fresh etag, read on the next line.
            Host.waitFor(() -> hosts().length == 1);
            String etag = store().getString("etag", "");
            relaunch();
            store().edit().putLong("saved_at", System.currentTimeMillis() - 3601_000L).commit();
            SignedControlPlane.initialize(host.context, live.url(), "ns-max", "com.syvador.pro", live.keyId, live.publicKey, "");
            Host.waitFor(() -> hosts().length == 1);
            // requests logs the path and the etag sent. Index 1 ends in null because the aged
            // response's etag is withheld.
            assertEquals("/ns-max/config null", live.requests.get(1));
            relaunch();
            // An address ending in /api/v1/apps/ leads to a request on /api/v2/apps/<app
            // key>/config, and the stored etag is sent since the response is now fresh.
            SignedControlPlane.initialize(host.context, live.url() + "/api/v1/apps/", "ns-max", "com.syvador.pro", live.keyId, live.publicKey, "");
            Host.waitFor(() -> live.requests.size() == 3);
            assertEquals("/api/v2/apps/ns-max/config " + etag, live.requests.get(2));
            Host.waitFor(() -> !isFetching());
            // The fetch must have finished first. The {app_key} placeholder in the template is
            // then replaced by the app key.
            SignedControlPlane.updateBootstrap(host.context, live.url() + "/v3/{app_key}.json");
            Host.waitFor(() -> live.requests.size() == 4);
            assertTrue(live.requests.get(3).startsWith("/v3/ns-max.json "));
        }
    }

    /**
     * Reflection exceptions are wrapped in AssertionError so the check can run inside a waitFor
     * condition.
     */
    private static boolean isFetching() {
        try {
            Field field = SignedControlPlane.class.getDeclaredField("fetching");
            field.setAccessible(true);
            return (boolean) field.get(null);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
