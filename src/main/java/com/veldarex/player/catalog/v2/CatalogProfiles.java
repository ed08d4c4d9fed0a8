/*
 * Snapshots a user's per-row catalog flags and positions, plus selected player preferences, into
 * one JSON object per generation key, and puts them back later. capture merges live rows from a
 * database handle, found through NativeCatalog lookups, and preference values into the previously
 * saved object. save commits that object to a private preferences file, and read loads it again.
 * On restore, restorePreferences rewrites preference keys through an editor the caller supplies,
 * and apply replays names, resume models and row flags into the database. Collections are numbered
 * 0, 1 and 2, matching NativeCatalog.MODEL and NativeCatalog.ID.
 */
package com.veldarex.player.catalog.v2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Capture and restore native rows and app-owned preferences by stable identity. */
public final class CatalogProfiles {
    /**
     * Preferences file that holds one JSON string per generation key.
     */
    private static final String STORE = "TS_CATALOG_SAVED_V2";
    /**
     * Preference names that are stored with the account id appended; capture copies exactly these,
     * and restorePreferences clears and rewrites them.
     */
    public static final String[] KEYS = {
            "live_fav_names", "live_lock_names", "vod_fav_names", "series_fav_names",
            "vod_resume_model", "series_recent_models", "episode_resume_model", "my_group",
            "invisible_live_categories", "invisible_vod_categories", "invisible_series_categories"};

    private CatalogProfiles() {}

    public static JSONObject read(Context context, String generation) throws Exception {
        // Mode 0 is MODE_PRIVATE. A missing key gives an empty object, and a stored string that is
        // not a JSON object throws JSONException.
        return new JSONObject(context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(generation, "{}"));
    }

    public static void save(Context context, String generation, JSONObject value) {
        // commit writes synchronously and returns false on failure. That failure, like an empty
        // generation key, becomes an exception, so a caller never carries on after a checkpoint
        // that was not saved.
        if (generation.isEmpty() || !context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putString(generation, value.toString()).commit()) {
            throw new IllegalStateException("Saved-state checkpoint failed");
        }
    }

    private static String id(Object row, int collection) throws Exception {
        return NativeCatalog.text(row, collection == 2 ? "getSeries_id" : "getStream_id");
    }

    /**
     * Map key for a row inside a rows slot: "id:42" when the row has an id, otherwise "name:" plus
     * its name, so rows without ids are matched by name.
     */
    private static String key(Object row, int collection) throws Exception {
        String value = id(row, collection);
        return value.isEmpty() ? "name:" + NativeCatalog.text(row, "getName")
                : "id:" + value;
    }

    /**
     * Reads the row's current state through getters whose names differ per collection. Collection
     * 0 uses is_favorite and is_locked plus getRecent_pos. Collection 1 uses the isIs_ getters
     * plus getRecent_mil, getPro and getTime. Collection 2 records no lock but keeps season and
     * episode positions. apply reads back these same JSON names.
     */
    private static JSONObject state(Object row, int collection) throws Exception {
        JSONObject output = new JSONObject();
        output.put("id", id(row, collection));
        output.put("name", NativeCatalog.text(row, "getName"));
        output.put("favorite", NativeCatalog.get(row, collection == 0 ? "is_favorite" : "isIs_favorite"));
        output.put("recent", NativeCatalog.get(row, "isIs_recent"));
        if (collection < 2) output.put("locked", NativeCatalog.get(row, collection == 0 ? "is_locked" : "isIs_locked"));
        if (collection == 0) output.put("position", NativeCatalog.get(row, "getRecent_pos"));
        if (collection == 1) {
            output.put("position", NativeCatalog.get(row, "getRecent_mil"));
            output.put("pro", NativeCatalog.get(row, "getPro"));
            output.put("time", NativeCatalog.get(row, "getTime"));
        }
        if (collection == 2) {
            output.put("season", NativeCatalog.get(row, "getSeason_pos"));
            output.put("episode", NativeCatalog.get(row, "getEpisode_pos"));
        }
        return output;
    }

    public static JSONObject capture(Context context, Object realm, String generation, String account)
            throws Exception {
        // Starting from the earlier snapshot keeps rows that are no longer flagged or no longer
        // present, so state is merged rather than replaced.
        JSONObject output = read(context, generation);
        for (int collection = 0; collection < 3; collection++) {
            String slot = "rows" + collection;
            JSONObject rows = output.optJSONObject(slot);
            if (rows == null) rows = new JSONObject();
            // Keys are taken from a copy, so the puts into rows below do not touch the map being
            // iterated.
            Iterator<String> existing = new JSONObject(rows.toString()).keys();
            while (existing.hasNext()) {
                String storedKey = existing.next();
                JSONObject old = rows.optJSONObject(storedKey);
                // Each stored row is looked up again by id, or by name when the snapshot has no
                // id. A row that is not found keeps its old snapshot. A row that is found gets its
                // current state, including flags that have since been cleared.
                Object current = NativeCatalog.find(realm, collection,
                        old.optString("id").isEmpty() ? "name" : NativeCatalog.ID[collection],
                        old.optString("id").isEmpty() ? old.optString("name") : old.optString("id"));
                if (current != null) rows.put(storedKey, state(current, collection));
            }
            // Series rows are gathered only by favorite and recent, matching state, which records
            // no lock for collection 2.
            String[] flags = collection < 2
                    ? new String[]{"is_favorite", "is_recent", "is_locked"}
                    : new String[]{"is_favorite", "is_recent"};
            for (String flag : flags) for (Object row : NativeCatalog.flagged(realm, collection, flag)) {
                // A flagged row overwrites any older entry with the same id or name key, so each
                // row appears once per slot.
                rows.put(key(row, collection), state(row, collection));
            }
            output.put(slot, rows);
        }
        SharedPreferences preferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        JSONObject strings = new JSONObject();
        // Only keys present for this account are copied; absent keys stay absent and are not saved
        // as empty strings.
        for (String key : KEYS) if (preferences.contains(key + account)) {
            strings.put(key, preferences.getString(key + account, ""));
        }
        // my_group holds a JSON array of group names, and each name plus the account suffix is its
        // own preference key. An absent or empty my_group counts as no groups, while malformed
        // JSON throws.
        JSONArray groups = new JSONArray(strings.optString("my_group", "[]").isEmpty()
                ? "[]" : strings.optString("my_group", "[]"));
        JSONObject groupValues = new JSONObject();
        for (int index = 0; index < groups.length(); index++) {
            String key = groups.optString(index) + account;
            if (preferences.contains(key)) groupValues.put(groups.optString(index), preferences.getString(key, ""));
        }
        JSONObject numbers = new JSONObject();
        for (String key : new String[]{"category_pos", "channel_pos"}) if (preferences.contains(key + account)) {
            numbers.put(key, preferences.getInt(key + account, 0));
        }
        output.put("strings", strings);
        output.put("groups", groupValues);
        output.put("positions", numbers);
        output.put("source_id", account);
        return output;
    }

    /**
     * Collects every preference key that a restore must clear. This covers each KEYS entry and
     * both position keys, suffixed by the selected source id and by the legacy user_id, plus the
     * group names listed under the selected id and the snapshot's group names under user_id. When
     * either id is empty, the bare key names are included. The set drops duplicates, for example
     * when both ids are equal.
     */
    public static Set<String> managedKeys(SharedPreferences preferences, JSONObject saved)
            throws Exception {
        Set<String> keys = new HashSet<>();
        String selected = preferences.getString("ts_catalog_source_id", "");
        String legacy = preferences.getString("user_id", "");
        for (String key : KEYS) {
            keys.add(key + selected);
            keys.add(key + legacy);
        }
        for (String key : new String[]{"category_pos", "channel_pos"}) {
            keys.add(key + selected);
            keys.add(key + legacy);
        }
        String current = preferences.getString("my_group" + selected, "[]");
        JSONArray groups = new JSONArray(current.isEmpty() ? "[]" : current);
        for (int index = 0; index < groups.length(); index++) keys.add(groups.optString(index) + selected);
        JSONObject savedGroups = saved.optJSONObject("groups");
        if (savedGroups != null) {
            Iterator<String> iterator = savedGroups.keys();
            while (iterator.hasNext()) keys.add(iterator.next() + legacy);
        }
        return keys;
    }

    public static void restorePreferences(SharedPreferences.Editor editor,
            SharedPreferences preferences, JSONObject saved, boolean reset) throws Exception {
        // Without reset the editor is left untouched. Nothing is committed here, so the caller
        // must commit or apply the editor.
        if (!reset) return;
        // Clearing runs before the puts so that, in the editor's pending changes, a restored value
        // for the same key replaces its removal instead of being removed.
        for (String key : managedKeys(preferences, saved)) editor.remove(key);
        editor.remove("episode_models");
        JSONObject strings = saved.optJSONObject("strings");
        // Restored values are written under the current user_id suffix, whatever account id was
        // used when they were captured.
        String currentId = preferences.getString("user_id", "");
        if (strings != null) {
            Iterator<String> values = strings.keys();
            while (values.hasNext()) {
                String key = values.next();
                editor.putString(key + currentId, strings.getString(key));
            }
        }
        JSONObject groups = saved.optJSONObject("groups");
        if (groups != null) {
            Iterator<String> values = groups.keys();
            while (values.hasNext()) {
                String key = values.next();
                editor.putString(key + currentId, groups.getString(key));
            }
        }
        JSONObject numbers = saved.optJSONObject("positions");
        if (numbers != null) for (String key : new String[]{"category_pos", "channel_pos"}) {
            if (numbers.has(key)) editor.putInt(key + currentId, numbers.getInt(key));
        }
    }

    /**
     * Parses a preference value that holds a JSON array. A missing or empty value gives an empty
     * array, and any other text that is not an array throws.
     */
    private static JSONArray array(JSONObject object, String key) throws Exception {
        String value = object.optString(key, "");
        return new JSONArray(value.isEmpty() ? "[]" : value);
    }

    /**
     * Replays a snapshot into the database. Saved name lists and resume models go through
     * NativeCatalog.nativeState, and then each saved row is found again and its flags and
     * positions are set. Missing JSON values default to false, 0 or an empty string through the
     * opt getters.
     */
    public static void apply(Object realm, JSONObject saved) throws Exception {
        JSONObject strings = saved.optJSONObject("strings");
        if (strings == null) strings = new JSONObject();
        String[] stringKeys = {"live_fav_names", "vod_fav_names", "series_fav_names"};
        // Paired by position with stringKeys; each name is passed with its code as the int
        // argument of operation "a".
        int[] stringCollections = {7, 10, 4};
        for (int group = 0; group < stringKeys.length; group++) {
            JSONArray values = array(strings, stringKeys[group]);
            for (int index = 0; index < values.length(); index++) {
                NativeCatalog.nativeState(realm, "a", values.getString(index), stringCollections[group]);
            }
        }
        JSONArray locks = array(strings, "live_lock_names");
        for (int index = 0; index < locks.length(); index++) {
            NativeCatalog.nativeState(realm, "a", locks.getString(index), 8);
        }
        JSONArray resumes = array(strings, "vod_resume_model");
        for (int index = 0; index < resumes.length(); index++) {
            // Each array entry must be a JSON object; any other element makes getJSONObject throw
            // and stops the replay.
            JSONObject item = resumes.getJSONObject(index);
            // A new model is built for each entry and filled through setters whose parameter types
            // must match exactly, because NativeCatalog.set looks each method up by signature.
            Object model = NativeCatalog.type("com.lantenex.player.models.ResumeModel")
                    .getConstructor().newInstance();
            NativeCatalog.set(model, "setName", String.class, item.optString("name"));
            NativeCatalog.set(model, "setLast_position", long.class, item.optLong("last_position"));
            NativeCatalog.set(model, "setPro", int.class, item.optInt("pro"));
            NativeCatalog.set(model, "setTmdb_id", String.class, item.optString("tmdb_id"));
            NativeCatalog.nativeState(realm, "e", model, 2);
        }
        JSONArray series = array(strings, "series_recent_models");
        for (int index = 0; index < series.length(); index++) {
            JSONObject item = series.getJSONObject(index);
            Object model = NativeCatalog.type("com.lantenex.player.models.ResumeSeriesModel")
                    .getConstructor().newInstance();
            NativeCatalog.set(model, "setName", String.class, item.optString("name"));
            NativeCatalog.set(model, "setSeason_pos", int.class, item.optInt("season_pos"));
            NativeCatalog.set(model, "setEpisode_pos", int.class, item.optInt("episode_pos"));
            NativeCatalog.nativeState(realm, "f", model, 1);
        }
        for (int collection = 0; collection < 3; collection++) {
            JSONObject rows = saved.optJSONObject("rows" + collection);
            if (rows == null) continue;
            Iterator<String> values = rows.keys();
            while (values.hasNext()) {
                JSONObject item = rows.getJSONObject(values.next());
                String value = item.optString("id");
                Object row = NativeCatalog.find(realm, collection,
                        value.isEmpty() ? "name" : NativeCatalog.ID[collection],
                        value.isEmpty() ? item.optString("name") : value);
                // Rows that no longer match by id or name are skipped instead of failing the
                // restore.
                if (row == null) continue;
                NativeCatalog.set(row, "setIs_favorite", boolean.class, item.optBoolean("favorite"));
                NativeCatalog.set(row, "setIs_recent", boolean.class, item.optBoolean("recent"));
                if (collection < 2) NativeCatalog.set(row, "setIs_locked", boolean.class, item.optBoolean("locked"));
                if (collection == 0) NativeCatalog.set(row, "setRecent_pos", long.class, item.optLong("position"));
                if (collection == 1) {
                    NativeCatalog.set(row, "setRecent_mil", long.class, item.optLong("position"));
                    NativeCatalog.set(row, "setPro", int.class, item.optInt("pro"));
                    NativeCatalog.set(row, "setTime", long.class, item.optLong("time"));
                }
                if (collection == 2) {
                    NativeCatalog.set(row, "setSeason_pos", int.class, item.optInt("season"));
                    NativeCatalog.set(row, "setEpisode_pos", int.class, item.optInt("episode"));
                }
            }
        }
    }
}
