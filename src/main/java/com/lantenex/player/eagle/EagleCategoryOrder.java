/*
 * Keeps a user-chosen order for the movable categories of each section, stored as a JSON array of
 * category ids in a separate preferences file. The storage key is tied to the current account
 * identity and the section. Categories are reached by reflection: a store object built from the
 * context supplies the raw list, the hidden ids and the count of leading entries that never move.
 * apply sorts the tail after those entries in place, and loadEditable returns the visible tail.
 * save writes a new id list and re-sorts the list held statically on LTVApp.
 */
package com.lantenex.player.eagle;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Saves and restores only the visual order of categories.
 * The leading fixed entries stay in place; the remaining categories can be
 * reordered within each section.
 */
public final class EagleCategoryOrder {

    /**
     * Section codes used in the key and to pick reflective methods and fields. Any value other
     * than LIVE or MOVIES is handled as SERIES when picking them.
     */
    public static final int LIVE = 0;
    public static final int MOVIES = 1;
    public static final int SERIES = 2;

    private static final String APP_PREF = "PREF";
    private static final String ORDER_PREF = "eagle_category_order_v1";

    private EagleCategoryOrder() {
    }

    /**
     * Copies the entries after the fixed prefix, sorts the copy by saved position and writes it
     * back with set, so the fixed entries never move. Lists with fewer than 2 items are left
     * alone. If the fixed prefix covers the whole list, nothing changes.
     */
    public static void apply(Context context, int section, List items) {
        if (context == null || items == null || items.size() < 2) return;
        try {
            int fixed = Math.min(fixedCount(context, section), items.size());
            List editable = new ArrayList(items.subList(fixed, items.size()));
            sort(context, section, editable);
            for (int i = 0; i < editable.size(); i++) {
                items.set(fixed + i, editable.get(i));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Never returns null. It keeps the raw entries after the fixed prefix, dropping null items,
     * items without an id and hidden ids, then sorts them by the saved order. On failure it
     * returns whatever was gathered so far.
     */
    public static ArrayList<Object> loadEditable(Context context, int section) {
        ArrayList<Object> result = new ArrayList<Object>();
        if (context == null) return result;
        try {
            List raw = rawCategories(context, section);
            Set<String> hidden = hiddenIds(context, section);
            int fixed = Math.min(fixedCount(context, section), raw.size());
            for (int i = fixed; i < raw.size(); i++) {
                Object item = raw.get(i);
                String id = id(item);
                if (item != null && !id.isEmpty() && !hidden.contains(id)) {
                    result.add(item);
                }
            }
            sort(context, section, result);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Items without an id are dropped, and the resulting id sequence replaces the stored order.
     * commit writes synchronously before the loaded list is re-sorted.
     */
    public static void save(Context context, int section, List<?> items) {
        if (context == null || items == null) return;
        JSONArray ids = new JSONArray();
        for (Object item : items) {
            String id = id(item);
            if (!id.isEmpty()) ids.put(id);
        }
        orderPreferences(context)
                .edit()
                .putString(key(context, section), ids.toString())
                .commit();
        applyToLoadedCache(context, section);
    }

    /**
     * Removes the stored order for this identity and section, so sort becomes a no-op and lists
     * keep their source order.
     */
    public static void reset(Context context, int section) {
        if (context == null) return;
        orderPreferences(context).edit().remove(key(context, section)).commit();
    }

    public static String id(Object category) {
        return value(category, "getId");
    }

    public static String name(Object category) {
        return value(category, "getName");
    }

    /**
     * Calls the named public no-arg method and returns its trimmed string form. A null source, a
     * null result or any failure gives an empty string, which callers treat as having no id.
     */
    private static String value(Object source, String methodName) {
        if (source == null) return "";
        try {
            Object result = source.getClass().getMethod(methodName).invoke(source);
            return result == null ? "" : String.valueOf(result).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Items with a saved position sort by it, and unsaved items go after all saved ones.
     * Collections.sort is stable, so unsaved items keep their relative order. Example: saved [7,3]
     * and items [3,9,7,5] become [7,3,9,5].
     */
    private static void sort(final Context context, int section, List items) {
        final Map<String, Integer> position = savedPositions(context, section);
        if (position.isEmpty() || items.size() < 2) return;
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                Integer c = position.get(id(a));
                Integer d = position.get(id(b));
                if (c == null && d == null) return 0;
                if (c == null) return 1;
                if (d == null) return -1;
                return c.compareTo(d);
            }
        });
    }

    /**
     * Maps each saved id to its index. Blank ids are skipped, and for a duplicate id the first
     * index wins. Missing or malformed JSON yields an empty map.
     */
    private static Map<String, Integer> savedPositions(Context context, int section) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        try {
            JSONArray ids = new JSONArray(orderPreferences(context).getString(key(context, section), "[]"));
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i, "").trim();
                if (!id.isEmpty() && !result.containsKey(id)) result.put(id, i);
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    private static SharedPreferences orderPreferences(Context context) {
        return context.getSharedPreferences(ORDER_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Uses the stored account id when present. Otherwise it digests either the active code or the
     * server URL plus user name, depending on the auth mode. The result looks like
     * order_<identity>_1 for MOVIES.
     */
    private static String key(Context context, int section) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        String accountId = clean(prefs.getString("eagle_current_account_id", ""));
        String identity = accountId;
        if (identity.isEmpty()) {
            boolean code = "active_code".equals(clean(prefs.getString("eagle_auth_mode", "credentials")));
            identity = digest(code
                    ? "code|" + clean(prefs.getString("eagle_active_code", ""))
                    : "user|" + clean(prefs.getString("server_url", "")) + "|"
                    + clean(prefs.getString("user_name", "")));
        }
        return "order_" + identity + "_" + section;
    }

    /**
     * Returns the first 12 bytes of the SHA-256 hash as 24 lowercase hex characters. If hashing
     * fails, the hex of String.hashCode is used instead.
     */
    private static String digest(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 12 && i < hash.length; i++) {
                out.append(String.format(Locale.US, "%02x", hash[i] & 0xff));
            }
            return out.toString();
        } catch (Throwable ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Picks the store method a, O or C by section. A result that is not a List becomes an empty
     * list.
     */
    private static List<?> rawCategories(Context context, int section) throws Exception {
        Object store = newStore(context);
        String methodName = section == LIVE ? "a" :
                section == MOVIES ? "O" : "C";
        Object result = store.getClass().getMethod(methodName).invoke(store);
        return result instanceof List ? (List<?>) result : Collections.emptyList();
    }

    /**
     * Non-live sections always keep 3 leading entries. LIVE keeps 5 plus the size of the list from
     * store method w, so 2 entries there give 7. If that call fails, LIVE uses 5.
     */
    public static int fixedCount(Context context, int section) {
        if (section != LIVE) return 3;
        try {
            Object store = newStore(context);
            Object custom = store.getClass().getMethod("w").invoke(store);
            int customCount = custom instanceof List ? ((List<?>) custom).size() : 0;
            return 5 + customCount;
        } catch (Throwable ignored) {
            return 5;
        }
    }

    private static Object newStore(Context context) throws Exception {
        return Class.forName("P3.s").getConstructor(Context.class).newInstance(context);
    }

    /**
     * Collects the hidden ids from store method i, k or j, trimmed so they match the trimmed
     * values from id. On failure the set is empty and nothing is hidden.
     */
    private static Set<String> hiddenIds(Context context, int section) {
        Set<String> result = new HashSet<String>();
        try {
            Object store = newStore(context);
            String methodName = section == LIVE ? "i" : section == MOVIES ? "k" : "j";
            Object ids = store.getClass().getMethod(methodName).invoke(store);
            if (ids instanceof List) {
                for (Object id : (List<?>) ids) {
                    if (id != null) result.add(String.valueOf(id).trim());
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Reads the static field staticItemsA, staticItemsB or staticItemsC of LTVApp (live, movies, series) and, when it holds a List, re-sorts it in place
     * through apply so already loaded data follows the new order.
     */
    private static void applyToLoadedCache(Context context, int section) {
        try {
            String fieldName = section == LIVE ? "staticItemsA" :
                    section == MOVIES ? "staticItemsB" : "staticItemsC";
            Field field = Class.forName("com.lantenex.player.apps.LTVApp")
                    .getDeclaredField(fieldName);
            field.setAccessible(true);
            Object loaded = field.get(null);
            if (loaded instanceof List) apply(context, section, (List) loaded);
        } catch (Throwable ignored) {
        }
    }
}
