/*
 * Stand-in for the host's obfuscated settings store over the PREF preferences: the category lists
 * (a live, O movies, C series) without the hidden ids, the user's live groups (w), the hidden ids
 * (i, k, j), the account suffix M (user_id) and the language n.
 */
package P3;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantenex.player.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public final class s {
    private final SharedPreferences preferences;

    public s(Context context) {
        preferences = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    public List<CategoryModel> a() { return categories("live_category", i()); }
    public List<CategoryModel> O() { return categories("vod_category", k()); }
    public List<CategoryModel> C() { return categories("series_category", j()); }
    public List<String> w() { return strings("my_group" + M()); }
    public List<String> i() { return strings("invisible_live_categories" + M()); }
    public List<String> k() { return strings("invisible_vod_categories" + M()); }
    public List<String> j() { return strings("invisible_series_categories" + M()); }
    public String M() { return preferences.getString("user_id", ""); }
    public String n() { return preferences.getString("language", "en"); }

    private List<CategoryModel> categories(String key, List<String> hidden) {
        List<CategoryModel> rows = new Gson().fromJson(preferences.getString(key, "[]"),
                new TypeToken<List<CategoryModel>>() {}.getType());
        List<CategoryModel> shown = new ArrayList<>();
        if (rows != null) for (CategoryModel row : rows) if (!hidden.contains(row.getId())) shown.add(row);
        return shown;
    }

    private List<String> strings(String key) {
        String value = preferences.getString(key, "");
        List<String> values = value.isEmpty() ? null : new Gson().fromJson(value, new TypeToken<List<String>>() {}.getType());
        return values == null ? new ArrayList<>() : values;
    }
}
