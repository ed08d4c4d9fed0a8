/*
 * Robolectric tests for keeping state per account. Switching logins through Host.home must save
 * one account's catalogue flags and suffixed preference keys, then restore them when that account
 * returns. The CatalogProfiles calls capture, apply, managedKeys and restorePreferences are also
 * driven directly. Each test gets a fresh Host through the JUnit rule. Both the app and the
 * assertions read the same SharedPreferences returned by host.prefs().
 */
package com.lantenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.lantenex.player.activities.ChangePlaylistActivity;
import com.lantenex.player.models.EPGChannel;
import com.lantenex.player.models.ResumeModel;
import com.veldarex.player.catalog.v2.CatalogProfiles;
import com.veldarex.player.catalog.v2.NativeCatalog;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.w;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    @Rule
    public final Host host = new Host();

    /**
     * Opens the home activity through Host.home, using the password convention of the user name
     * plus "-pass". Calling it again with another name is how the tests change accounts.
     */
    private ChangePlaylistActivity loadAs(String user) {
        return host.home(user, user + "-pass");
    }

    /**
     * Looks up a row of table 0 whose "name" column equals name. The cast assumes that table holds
     * EPGChannel rows.
     */
    private static EPGChannel channel(Object realm, String name) throws Exception {
        return (EPGChannel) NativeCatalog.find(realm, 0, "name", name);
    }

    @Test
    public void eachAccountGetsItsOwnStateBackAfterASwitch() throws Exception {
        ChangePlaylistActivity alice = loadAs("alice");
        // The favourite flag, recent flag and recent position are all written in one catalogue
        // transaction, so they belong to alice before the switch.
        NativeCatalog.transaction(alice.F, realm -> {
            channel(realm, "News 24").setIs_favorite(true);
            channel(realm, "Sport One").setRecent_pos(42L);
            channel(realm, "Sport One").setIs_recent(true);
        });
        // Each key is the base name with the account appended, for example "my_group" + "alice"
        // gives "my_groupalice". The group "Evening" lists channel 101 under "Eveningalice", and
        // the resume entry carries last_position 5000.
        host.prefs().edit().putString("live_fav_names" + "alice", "[\"World News\"]")
                .putString("my_group" + "alice", "[\"Evening\"]").putString("Evening" + "alice", "[\"101\"]")
                .putString("vod_resume_model" + "alice", "[{\"name\":\"The Chase\",\"last_position\":5000,\"pro\":40,\"tmdb_id\":\"77\"}]")
                .putInt("category_pos" + "alice", 3).commit();

        ChangePlaylistActivity bob = loadAs("bob");
        // Bob must start with no favourites. Row 1 of table 0 is still News 24, so the channel
        // rows themselves survive the switch.
        assertTrue(NativeCatalog.flagged(bob.F, 0, "is_favorite").isEmpty());
        assertEquals("News 24", NativeCatalog.text(NativeCatalog.rows(bob.F, 0).get(1), "getName"));
        // Alice's group keys must be gone from the live preferences, and live_category must not
        // list her Evening group while bob is active.
        assertFalse(host.prefs().contains("my_group" + "alice"));
        assertFalse(host.prefs().contains("my_group" + "bob"));
        assertFalse(host.prefs().getString("live_category", "").contains("Evening"));

        ChangePlaylistActivity back = loadAs("alice");
        // World News was never flagged in the catalogue. Its favourite comes back from the
        // live_fav_names list, while News 24 comes back from the catalogue flag.
        assertTrue(channel(back.F, "News 24").is_favorite());
        assertTrue(channel(back.F, "World News").is_favorite());
        assertEquals(42L, channel(back.F, "Sport One").getRecent_pos());
        assertEquals("[\"Evening\"]", host.prefs().getString("my_group" + "alice", ""));
        assertEquals("[\"101\"]", host.prefs().getString("Evening" + "alice", ""));
        assertEquals(3, host.prefs().getInt("category_pos" + "alice", 0));
        // The last_position of 5000 from the resume JSON must come back as a stored ResumeModel.
        assertEquals(5000L, ((ResumeModel) ((w) back.F).H(ResumeModel.class).e()).getLast_position());
        // Evening is rebuilt into live_category with category_id "5000" next to its name.
        assertTrue(host.prefs().getString("live_category", "").contains("\"category_id\":\"5000\",\"category_name\":\"Evening\""));
    }

    @Test
    public void captureMergesWithTheEarlierSnapshotAndApplySkipsMissingRows() throws Exception {
        ChangePlaylistActivity activity = loadAs("alice");
        // The snapshot holds rows 101 (News 24) and 999 (Gone), both favourites. No channel with
        // id 999 exists in the catalogue.
        JSONObject saved = new JSONObject().put("rows0", new JSONObject()
                .put("id:101", new JSONObject().put("id", "101").put("name", "News 24").put("favorite", true))
                .put("id:999", new JSONObject().put("id", "999").put("name", "Gone").put("favorite", true)));
        CatalogProfiles.save(host.context, "scope", saved);
        NativeCatalog.transaction(activity.F, realm -> channel(realm, "Sport One").setIs_locked(true));
        // capture merges the live catalogue into the saved snapshot. Row 101 takes favourite false
        // from the catalogue, row 999 keeps its saved true, and the newly locked Sport One is
        // expected under id:103.
        JSONObject captured = CatalogProfiles.capture(host.context, activity.F, "scope", "alice");
        JSONObject rows = captured.getJSONObject("rows0");
        assertFalse(rows.getJSONObject("id:101").getBoolean("favorite"));
        assertTrue(rows.getJSONObject("id:999").getBoolean("favorite"));
        assertTrue(rows.getJSONObject("id:103").getBoolean("locked"));
        // apply restores the News 24 favourite. It passes over row 999, which has no matching
        // channel, without failing, and leaves World News unflagged.
        NativeCatalog.transaction(activity.F, realm -> CatalogProfiles.apply(realm, saved));
        assertTrue(channel(activity.F, "News 24").is_favorite());
        assertFalse(channel(activity.F, "World News").is_favorite());
    }

    @Test
    public void managedKeysCoverBothSuffixesAndRestoreOnlyActsOnReset() throws Exception {
        SharedPreferences prefs = host.prefs();
        // The catalogue source id "a" and user_id "b" supply the two suffixes. Group names come
        // both from the preferences (Kids, suffix a) and from the snapshot's groups (Late, suffix
        // b).
        prefs.edit().putString("ts_catalog_source_id", "a").putString("user_id", "b")
                .putString("my_group" + "a", "[\"Kids\"]").putString("live_fav_names" + "a", "[\"x\"]").commit();
        JSONObject saved = new JSONObject().put("groups", new JSONObject().put("Late", "[]"))
                .put("strings", new JSONObject().put("vod_fav_names", "[\"y\"]"))
                .put("positions", new JSONObject().put("channel_pos", 4));
        Set<String> keys = CatalogProfiles.managedKeys(prefs, saved);
        assertTrue(keys.containsAll(Arrays.asList("live_fav_names" + "a", "live_fav_names" + "b",
                "category_pos" + "a", "channel_pos" + "b", "Kids" + "a", "Late" + "b")));
        SharedPreferences.Editor editor = prefs.edit();
        // With the last argument false, the old suffix-a keys are left in place.
        CatalogProfiles.restorePreferences(editor, prefs, saved, false);
        editor.commit();
        assertTrue(prefs.contains("live_fav_names" + "a"));
        editor = prefs.edit();
        // With true, the suffix-a keys are cleared and the snapshot's strings, groups and
        // positions are written under suffix b. For example, channel_pos 4 becomes "channel_posb".
        CatalogProfiles.restorePreferences(editor, prefs, saved, true);
        editor.commit();
        assertFalse(prefs.contains("live_fav_names" + "a"));
        assertEquals("[\"y\"]", prefs.getString("vod_fav_names" + "b", ""));
        assertEquals("[]", prefs.getString("Late" + "b", ""));
        assertEquals(4, prefs.getInt("channel_pos" + "b", 0));
    }
}
