/*
 * Keeps a list of saved logins as JSON array text in the PREF preferences file, next to the flat
 * login keys that hold the active login. captureCurrent copies those flat keys into a list entry
 * and marks it current, and activate copies an entry back into them. remove and deleteAccount
 * prune the list; deleteAccount also switches to another entry, or clears the flat keys, when the
 * current entry goes. Every read-modify-write of the list runs in a static synchronized method, so
 * these calls do not interleave.
 */
package com.lantenex.player.eagle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EagleAccountStore {
    private static final String PREF = "PREF";
    /**
     * Holds JSON array text of account objects, each matched by its id field; CURRENT holds the id
     * of the entry the flat keys came from.
     */
    private static final String ACCOUNTS = "eagle_accounts_v1";
    private static final String CURRENT = "eagle_current_account_id";

    private EagleAccountStore() {
    }

    public static synchronized void captureCurrent(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String host = clean(p.getString("server_url", ""));
        String username = clean(p.getString("user_name", ""));
        String password = clean(p.getString("password", ""));
        // An incomplete login, where the host, user name or password is empty after trimming, is
        // neither saved nor marked current.
        if (host.isEmpty() || username.isEmpty() || password.isEmpty()) return;

        String authMode = clean(p.getString("eagle_auth_mode", "credentials"));
        String activeCode = clean(p.getString("eagle_active_code", ""));
        // Active-code logins are identified by the code alone and others by host and user name, so
        // capturing again after a password change updates the same entry. For example, host h and
        // user u give the source user|h|u.
        String source = "active_code".equals(authMode) && !activeCode.isEmpty()
                ? "code|" + activeCode
                : "user|" + host + "|" + username;
        // Integer.toHexString prints the hash as unsigned, so a negative hash becomes eight hex
        // digits rather than a minus sign.
        String id = Integer.toHexString(source.hashCode());

        JSONArray accounts = read(p);
        int found = -1;
        JSONObject account = null;
        // The index is kept so a matching entry can be replaced in place, which preserves list
        // order.
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                found = i;
                account = item;
                break;
            }
        }
        // Reusing the stored object keeps any keys it has that are not rewritten below.
        if (account == null) account = new JSONObject();
        put(account, "id", id);
        put(account, "auth_mode", authMode);
        put(account, "active_code", activeCode);
        put(account, "server_url", host);
        put(account, "user_name", username);
        put(account, "password", password);
        // A key missing from preferences is stored as an empty string.
        copyString(p, account, "user_id");
        copyString(p, account, "login_models");
        copyString(p, account, "APP_INFO_MODEL");
        copyString(p, account, "live_stream_format");
        copyString(p, account, "eagle_token");
        put(account, "eagle_exp_date", p.getLong("eagle_exp_date", 0L));
        put(account, "last_playlist_date", p.getLong("last_playlist_date", 0L));
        put(account, "playlist_position", p.getInt("playlist_position", 0));
        put(account, "is_m3u", p.getBoolean("is_m3u", false));
        put(account, "updated_at", System.currentTimeMillis());
        try {
            if (found >= 0) accounts.put(found, account); else accounts.put(account);
        } catch (Exception ignored) {
        }
        // apply() writes to disk asynchronously, but later reads of these preferences in this
        // process already see the new list and current id.
        p.edit().putString(ACCOUNTS, accounts.toString()).putString(CURRENT, id).apply();
    }

    /**
     * Captures first, so the returned list includes the active login whenever that login is
     * complete.
     */
    public static synchronized JSONArray accounts(Context context) {
        captureCurrent(context);
        return read(context.getSharedPreferences(PREF, Context.MODE_PRIVATE));
    }

    /**
     * Returns an empty string when no entry is current; unlike the other public methods, this read
     * is not synchronized.
     */
    public static String currentId(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(CURRENT, "");
    }

    /**
     * Copies a saved entry back into the flat login keys and marks it current. Returns false when
     * the id is not in the list or the commit fails.
     */
    public static synchronized boolean activate(Context context, String id) {
        SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONObject a = find(read(p), id);
        if (a == null) return false;
        SharedPreferences.Editor e = p.edit();
        restoreString(e, a, "server_url");
        restoreString(e, a, "user_name");
        restoreString(e, a, "password");
        restoreString(e, a, "user_id");
        restoreString(e, a, "login_models");
        restoreString(e, a, "APP_INFO_MODEL");
        restoreString(e, a, "live_stream_format");
        restoreString(e, a, "eagle_token");
        e.putString("eagle_auth_mode", a.optString("auth_mode", "credentials"));
        e.putString("eagle_active_code", a.optString("active_code", ""));
        e.putLong("eagle_exp_date", a.optLong("eagle_exp_date", 0L));
        // Reset the cached playlist state for the activated account.
        e.putLong("last_playlist_date", 0L);
        e.putInt("playlist_position", 0);
        e.putBoolean("is_m3u", false);
        e.putString(CURRENT, id);
        // commit() writes synchronously, so a true result means the switch is on disk before
        // callers start another screen.
        return e.commit();
    }

    /**
     * Refuses the current entry and returns false, because deleteAccount handles that case.
     * Entries with the id and any non-object elements are dropped, and the result is true even
     * when the id was absent.
     */
    public static synchronized boolean remove(Context context, String id) {
        SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (id.equals(p.getString(CURRENT, ""))) return false;
        JSONArray old = read(p), kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject a = old.optJSONObject(i);
            if (a != null && !id.equals(a.optString("id"))) kept.put(a);
        }
        return p.edit().putString(ACCOUNTS, kept.toString()).commit();
    }

    /** Return non-zero only after SharedPreferences has persisted the change. */
    public static synchronized int deleteAccount(Context context, String id) {
        // Result codes: 1 means a non-current entry was removed, 2 means the current entry was
        // removed and another activated, 3 means it was the only entry and the login keys were
        // cleared, and 0 means a failure. The nested remove and activate calls take the class lock
        // this thread already holds, so they do not block.
        SharedPreferences p = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        JSONArray old = read(p);
        if (!id.equals(p.getString(CURRENT, ""))) {
            return remove(context, id) ? 1 : 0;
        }

        // The replacement is the first other entry in list order.
        JSONObject replacement = null;
        for (int i = 0; i < old.length(); i++) {
            JSONObject a = old.optJSONObject(i);
            if (a != null && !id.equals(a.optString("id"))) {
                replacement = a;
                break;
            }
        }
        if (replacement != null) {
            // Activation is committed before the list is rewritten; if activation fails, the list
            // stays as it was.
            if (!activate(context, replacement.optString("id"))) return 0;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject a = old.optJSONObject(i);
                if (a != null && !id.equals(a.optString("id"))) kept.put(a);
            }
            return p.edit().putString(ACCOUNTS, kept.toString()).commit() ? 2 : 0;
        }

        // With no other entry left, the flat login keys, the list and the current id are all
        // removed.
        SharedPreferences.Editor e = p.edit();
        for (String k : new String[]{
                "server_url", "user_name", "password", "user_id", "login_models",
                "APP_INFO_MODEL", "live_stream_format", "eagle_auth_mode", "eagle_active_code",
                "eagle_token", "eagle_exp_date", "last_playlist_date", "playlist_position",
                ACCOUNTS, CURRENT
        }) e.remove(k);
        e.putBoolean("is_m3u", false);
        return e.commit() ? 3 : 0;
    }

    private static JSONObject find(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject x = a.optJSONObject(i);
            if (x != null && id.equals(x.optString("id"))) return x;
        }
        return null;
    }

    /**
     * A missing key reads as an empty list. Unparseable text also yields an empty list, which the
     * next write then replaces.
     */
    private static JSONArray read(SharedPreferences p) {
        try {
            return new JSONArray(p.getString(ACCOUNTS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static void copyString(SharedPreferences p, JSONObject o, String k) {
        put(o, k, p.getString(k, ""));
    }

    private static void restoreString(SharedPreferences.Editor e, JSONObject o, String k) {
        e.putString(k, o.optString(k, ""));
    }

    /**
     * JSONObject.put can throw JSONException, for example on a non-finite number, and such a value
     * is silently skipped.
     */
    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception ignored) {
        }
    }

    private static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
