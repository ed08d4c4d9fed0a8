/*
 * Covers catalogue loading in ChangePlaylistActivity through CatalogEngine, together with the pure
 * rules in CatalogPolicy. The Host rule supplies a PanelServer that records each request's action
 * name and can be set to fail. Most tests start from loaded, which logs in as alice and waits for
 * the status "updated". They then inspect the stored rows, the category JSON in the PREF
 * preferences, the status text and the panel's request log. The statuses seen are idle, loading,
 * cached, updated and failed. Tests move between them by reopening the screen, clicking reload,
 * calling refreshHome or enter, or editing preferences directly.
 */
package com.lantenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.lantenex.player.activities.ChangePlaylistActivity;
import com.veldarex.player.catalog.v2.CatalogEngine;
import com.veldarex.player.catalog.v2.CatalogPolicy;
import com.veldarex.player.catalog.v2.NativeCatalog;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @Rule
    public final Host host = new Host();

    private ChangePlaylistActivity loaded() {
        return host.home("alice", "alice-pass");
    }

    @Test
    public void firstLoadFetchesPromotesAndShowsTheCatalogue() throws Exception {
        ChangePlaylistActivity activity = loaded();
        // NativeCatalog.rows is read for indexes 0, 1 and 2, with 3, 2 and 2 rows expected; the
        // status text's "3 channels" matches index 0.
        assertEquals(3, NativeCatalog.rows(activity.F, 0).size());
        assertEquals(2, NativeCatalog.rows(activity.F, 1).size());
        assertEquals(2, NativeCatalog.rows(activity.F, 2).size());
        // Live categories are stored as JSON text: entry 0 has category_id add_group, and News
        // sits at index 5.
        JSONArray live = new JSONArray(host.prefs().getString("live_category", ""));
        assertEquals("add_group", live.getJSONObject(0).getString("category_id"));
        assertEquals("News", live.getJSONObject(5).getString("category_name"));
        assertTrue(activity.statusText(), activity.statusText().startsWith("updated: 3 channels"));
        assertEquals(8, activity.adapters.get(0).view.getChildCount());
        // containsAll rather than equality, since a load also makes other requests; a full reload
        // sends seven in all.
        assertTrue(host.panel.requests.containsAll(java.util.Arrays.asList("login", "get_live_categories",
                "get_vod_streams", "get_series")));
        assertTrue(CatalogEngine.consistent(activity));
    }

    @Test
    public void warmCacheOpensWithoutAskingThePanelForTheCatalogue() throws Exception {
        loaded();
        // Clearing the log leaves only the reopen's requests to be counted.
        host.panel.requests.clear();
        ChangePlaylistActivity again = host.open().get();
        Host.waitFor(() -> CatalogEngine.status(again).equals("cached"));
        // A warm cache still sends login to check the account, but takes the catalogue from
        // storage.
        assertEquals("[login]", host.panel.requests.toString());
        assertTrue(again.statusText().startsWith("cached: 3 channels"));
    }

    @Test
    public void manualRefreshSpinsChecksTheAccountAndReloads() throws Exception {
        ChangePlaylistActivity activity = loaded();
        host.panel.requests.clear();
        View reload = activity.findViewById(id(activity, "ly_reload"));
        reload.performClick();
        // While loading, the reload button is disabled. Once the status is updated it is enabled
        // again, and the image_reload rotation is back at 0.
        assertFalse(reload.isEnabled());
        assertEquals("loading", CatalogEngine.status(activity));
        Host.waitFor(() -> CatalogEngine.status(activity).equals("updated"));
        assertTrue(reload.isEnabled());
        assertEquals(0f, activity.findViewById(id(activity, "image_reload")).getRotation(), 0f);
        assertEquals("login", host.panel.requests.get(0));
        // Login comes first, followed by six more requests.
        assertEquals(7, host.panel.requests.size());
    }

    @Test
    public void automaticRefreshRunsWhenStaleAndBacksOffAfterAFailure() throws Exception {
        loaded();
        ActivityController<ChangePlaylistActivity> controller = host.open();
        ChangePlaylistActivity activity = controller.get();
        Host.waitFor(() -> CatalogEngine.status(activity).equals("cached"));
        // The manifest's loaded value is rewritten to 1000, which makes the cached catalogue stale
        // without any waiting.
        host.prefs().edit().putString("ts_catalog_manifest", host.prefs().getString("ts_catalog_manifest", "")
                .replaceAll("\"loaded\":\\d+", "\"loaded\":1000")).commit();
        host.panel.failStatus = 500;
        CatalogEngine.enter(activity);
        controller.pause().resume();
        Host.waitFor(() -> CatalogEngine.status(activity).equals("failed"));
        // After the failure, a retry time in seconds is stored about five minutes ahead; checking
        // for more than 290 s leaves slack for elapsed test time.
        assertTrue(host.prefs().getLong("ts_catalog_retry_after", 0L) > System.currentTimeMillis() / 1000L + 290);
        host.panel.failStatus = 0;
        host.panel.requests.clear();
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Inside the back-off window a resume must send no request to the panel.
        assertTrue(host.panel.requests.isEmpty());
        // Zeroing the retry time ends the back-off, so the next resume reloads and clears
        // ts_catalog_needs_refresh.
        host.prefs().edit().putLong("ts_catalog_retry_after", 0L).commit();
        controller.pause().resume();
        Host.waitFor(() -> CatalogEngine.status(activity).equals("updated"));
        assertFalse(host.prefs().contains("ts_catalog_needs_refresh"));
    }

    @Test
    public void wrongPasswordShowsTheLoginFormAgain() {
        ChangePlaylistActivity activity = host.login("alice", "wrong").open().get();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A rejected login leaves a toast and an AlertDialog login form, and the engine stays
        // idle.
        assertEquals("idle", CatalogEngine.status(activity));
    }

    @Test
    public void unreachablePanelOnFirstLoadShowsLoginFormAndToast() {
        host.login("alice", "alice-pass");
        // Closing both servers before opening makes the panel unreachable on the first load.
        host.close();
        ChangePlaylistActivity activity = host.open().get();
        Host.waitFor(() -> CatalogEngine.status(activity).equals("failed"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u062a\u0639\u0630\u0631"));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void inactiveAccountOnRefreshRoutesToLogin() throws Exception {
        ChangePlaylistActivity activity = loaded();
        // Changing alice's status in the panel's data to Expired makes the next account check
        // fail.
        host.panel.data.getJSONObject("users").getJSONObject("alice").put("status", "Expired");
        CatalogEngine.refreshHome(activity);
        Host.waitFor(() -> CatalogEngine.status(activity).equals("failed"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePlaylistActivity.class.getName(), next.getComponent().getClassName());
        // The failed refresh restarts ChangePlaylistActivity with eagle_resume set to true.
        assertTrue(next.getBooleanExtra("eagle_resume", false));
    }

    @Test
    public void changedCredentialsIgnoreTheEntry() {
        ChangePlaylistActivity activity = loaded();
        // A different value is assigned to G before enter, and the status is expected to stay at
        // updated.
        activity.G = "someone-else";
        CatalogEngine.enter(activity);
        assertEquals("updated", CatalogEngine.status(activity));
    }

    @Test
    public void policyScopeIgnoresPortalSpellingButNotAccount() {
        // With the credentials mode, scheme and host case, an explicit port 80, a trailing slash,
        // spaces around the user and the fourth argument ("x" against "y") all give the same key.
        // A different user gives a different key, and with active_code the fourth argument ("1"
        // against "2") changes it.
        String a = CatalogPolicy.scope("HTTP://Panel.example:80/", "alice", "credentials", "x");
        assertEquals(a, CatalogPolicy.scope("http://panel.example", " alice ", "credentials", "y"));
        assertFalse(a.equals(CatalogPolicy.scope("http://panel.example", "bob", "credentials", "")));
        assertFalse(CatalogPolicy.scope("http://p", "u", "active_code", "1")
                .equals(CatalogPolicy.scope("http://p", "u", "active_code", "2")));
        // With third argument 1: fresh(4600, 1000, 1) is true and fresh(4601, 1000, 1) is false,
        // so the window is 3600 inclusive. A second argument of 0, or one 61 beyond the first, is
        // not fresh.
        assertFalse(CatalogPolicy.fresh(1000, 0, 1));
        assertTrue(CatalogPolicy.fresh(1000 + 3_600, 1000, 1));
        assertFalse(CatalogPolicy.fresh(1001 + 3_600, 1000, 1));
        assertFalse(CatalogPolicy.fresh(1000, 1061, 1));
    }

    @Test
    public void cacheIsInconsistentWhenRowsOrCategoriesDoNotMatchTheManifest() throws Exception {
        ChangePlaylistActivity activity = loaded();
        // An empty VOD category list, or one that does not match the manifest, makes the cache
        // inconsistent.
        host.prefs().edit().putString("vod_category", "[]").commit();
        assertFalse(CatalogEngine.consistent(activity));
        host.prefs().edit().putString("vod_category", "[{\"category_id\":\"10\",\"category_name\":\"Action\"}]").commit();
        assertFalse(CatalogEngine.consistent(activity));
        host.prefs().edit().putString("ts_catalog_pending", "x").commit();
        assertFalse(CatalogEngine.consistent(activity));
    }

    @Test
    public void fetchRetriesOnceAfterAServerErrorButNotAfterA401() throws Exception {
        ChangePlaylistActivity activity = loaded();
        host.panel.requests.clear();
        // The first get_vod_categories answers 500 and is retried, so the refresh still ends
        // updated with the action counted twice.
        host.panel.failOnce.put("get_vod_categories", 500);
        CatalogEngine.refreshHome(activity);
        Host.waitFor(() -> CatalogEngine.status(activity).equals("updated"));
        assertEquals(2, java.util.Collections.frequency(host.panel.requests, "get_vod_categories"));
        host.panel.requests.clear();
        // A 401 gets no retry: the action is counted once, the refresh fails and another screen is
        // started.
        host.panel.failOnce.put("get_vod_categories", 401);
        CatalogEngine.refreshHome(activity);
        Host.waitFor(() -> CatalogEngine.status(activity).equals("failed"));
        assertEquals(1, java.util.Collections.frequency(host.panel.requests, "get_vod_categories"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Resolves a view id from its resource name at run time.
     */
    private static int id(ChangePlaylistActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
