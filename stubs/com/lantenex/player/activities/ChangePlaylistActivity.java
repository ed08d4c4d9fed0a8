/*
 * Stand-in for the host's login and home screen. It keeps the catalogue store (F), the typed login
 * (G, H), the words (J) and the settings (K), and calls the mod's hooks where the host does: the
 * control plane and CatalogEngine.onOpened on create, the login check through enqueueAuth and then
 * enter, homeReady on resume, refreshHome from ly_reload, the login form when there is no login.
 * x(true) shows the loaded categories, each title bound to EagleCategoryActions.
 */
package com.lantenex.player.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lantenex.player.apps.LTVApp;
import com.lantenex.player.eagle.EagleAccountsActivity;
import com.lantenex.player.eagle.EagleCacheCleaner;
import com.lantenex.player.eagle.EagleCategoryActions;
import com.lantenex.player.eagle.EagleCategoryOrder;
import com.lantenex.player.eagle.EagleCategoryOrderActivity;
import com.lantenex.player.eagle.EagleDownloadsActivity;
import com.lantenex.player.eagle.EagleHomeReloadFix;
import com.lantenex.player.eagle.EagleLoginUi;
import com.lantenex.player.eagle.EaglePipController;
import com.lantenex.player.eagle.EagleSubscriptionActivity;
import com.lantenex.player.models.LoginModel;
import com.lantenex.player.models.MovieModel;
import com.veldarex.player.catalog.v2.CatalogEngine;
import com.veldarex.player.catalog.v2.NativeCatalog;

import java.util.ArrayList;
import java.util.List;

import io.realm.G;
import io.realm.w;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onCreate opens the Realm store F, which onDestroy closes, adds seven buttons, then shows the
 * login form for a new-account intent or any empty server, user or password preference, and
 * otherwise calls login. A reply counts only when successful with an Active user_info status; it
 * is saved as login_models with user_id set to the typed user name, which keys the hidden-category
 * lists read through K. A failed request still goes to CatalogEngine.enter. G is set only in
 * login, so onResume calls homeReady only after a login attempt. x refills each LTVApp cache from
 * K and lets EagleCategoryOrder reorder it before its adapter draws it.
 */
public class ChangePlaylistActivity extends g.i {
    public w F;
    public String G;
    public String H;
    public P3.a J;
    public P3.s K;
    public final List<CategoryAdapter> adapters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(id("layout", "activity_change_playlist"));
        F = w.D(new G(this).a());
        J = P3.a.j(this);
        K = new P3.s(this);
        LinearLayout buttons = findViewById(id("id", "ly_buttons"));
        button(buttons, "Accounts", v -> startActivity(new Intent(this, EagleAccountsActivity.class)));
        button(buttons, "Account", v -> startActivity(new Intent(this, EagleSubscriptionActivity.class)));
        button(buttons, EagleCategoryOrderActivity.label(this), v -> EagleCategoryOrderActivity.open(this));
        button(buttons, EagleCacheCleaner.label(this), v -> EagleCacheCleaner.show(this));
        button(buttons, "Downloads", v -> startActivity(new Intent(this, EagleDownloadsActivity.class)));
        button(buttons, "Download", v -> downloadFirstMovie());
        button(buttons, "Player", v -> openPlayer());
        findViewById(id("id", "ly_reload")).setOnClickListener(v -> CatalogEngine.refreshHome(this));
        EagleHomeReloadFix.start(this);
        CatalogEngine.onOpened(this);
        SharedPreferences p = getSharedPreferences("PREF", MODE_PRIVATE);
        boolean hasLogin = !p.getString("server_url", "").isEmpty() && !p.getString("user_name", "").isEmpty()
                && !p.getString("password", "").isEmpty();
        if (getIntent().getBooleanExtra("eagle_new_account", false) || !hasLogin) {
            status("Login required");
            EagleLoginUi.showLogin(this);
        } else {
            login(p);
        }
    }

    /** Checks the stored login with the panel, then enters the catalogue. */
    private void login(SharedPreferences p) {
        G = p.getString("user_name", "");
        H = p.getString("password", "");
        status("Logging in as " + G);
        try {
            Call<LoginModel> call = R3.j.a(p.getString("server_url", "")).g(G, H);
            CatalogEngine.enqueueAuth(this, call, new Callback<LoginModel>() {
                @Override
                public void onResponse(Call<LoginModel> call, Response<LoginModel> response) {
                    runOnUiThread(() -> loggedIn(p, response));
                }

                @Override
                public void onFailure(Call<LoginModel> call, Throwable error) {
                    runOnUiThread(() -> CatalogEngine.enter(ChangePlaylistActivity.this));
                }
            });
        } catch (Exception error) {
            EagleLoginUi.showLogin(this);
        }
    }

    /** An Active account's answer is kept as login_models; the catalogue is entered with it. */
    private void loggedIn(SharedPreferences p, Response<LoginModel> response) {
        LoginModel body = response.body();
        if (!response.isSuccessful() || body == null || body.getUser_info() == null
                || !"Active".equalsIgnoreCase(body.getUser_info().getStatus())) {
            Toast.makeText(this, "Login failed", Toast.LENGTH_LONG).show();
            status("Login failed");
            EagleLoginUi.showLogin(this);
            return;
        }
        p.edit().putString("login_models", new Gson().toJson(body.getUser_info())).putString("user_id", G).commit();
        CatalogEngine.enter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (G != null) CatalogEngine.homeReady(this);
    }

    @Override
    protected void onDestroy() {
        F.close();
        super.onDestroy();
    }

    /** Shows the loaded catalogue. */
    public void x(boolean loaded) throws Exception {
        List<?>[] lists = {K.a(), K.O(), K.C()};
        List[] cache = {LTVApp.staticItemsA, LTVApp.staticItemsB, LTVApp.staticItemsC};
        LinearLayout categories = findViewById(id("id", "ly_categories"));
        categories.removeAllViews();
        adapters.clear();
        for (int type = 0; type < 3; type++) {
            cache[type].clear();
            cache[type].addAll(lists[type]);
            EagleCategoryOrder.apply(this, type, cache[type]);
            CategoryAdapter adapter = new CategoryAdapter(this, type, cache[type]);
            adapters.add(adapter);
            categories.addView(adapter.view);
            adapter.d();
        }
        status(CatalogEngine.status(this) + ": " + NativeCatalog.rows(F, 0).size() + " channels, "
                + NativeCatalog.rows(F, 1).size() + " movies, " + NativeCatalog.rows(F, 2).size() + " series");
    }

    public String statusText() {
        return ((TextView) findViewById(id("id", "txt_status"))).getText().toString();
    }

    private String status(String text) {
        ((TextView) findViewById(id("id", "txt_status"))).setText(text);
        return text;
    }

    private void downloadFirstMovie() {
        try {
            List<Object> movies = NativeCatalog.rows(F, 1);
            if (movies.isEmpty()) return;
            MovieModel movie = (MovieModel) movies.get(0);
            SharedPreferences p = getSharedPreferences("PREF", MODE_PRIVATE);
            EagleDownloadsActivity.start(this, movie.getName(), "movie", movie.getStream_id(),
                    movie.getContainer_extension(), p.getString("server_url", "") + "/movie/" + G + "/" + H
                            + "/" + movie.getStream_id() + "." + movie.getContainer_extension());
        } catch (Exception ignored) {
        }
    }

    private void openPlayer() {
        if (EaglePipController.resumeExistingPip(this)) return;
        try {
            List<Object> channels = NativeCatalog.rows(F, 0);
            if (channels.isEmpty()) return;
            String stream = NativeCatalog.text(channels.get(0), "getStream_id");
            SharedPreferences p = getSharedPreferences("PREF", MODE_PRIVATE);
            startActivity(new Intent().setClassName(this, "com.lantenex.player.activities.PlayerActivity")
                    .putExtra("url", p.getString("server_url", "") + "/live/" + G + "/" + H + "/" + stream));
        } catch (Exception ignored) {
        }
    }

    private void button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private int id(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /** The host's category adapter: its list is the declared field e, and d() redraws the titles. */
    public static final class CategoryAdapter {
        private final List e;
        private final ChangePlaylistActivity activity;
        private final int type;
        public final LinearLayout view;

        CategoryAdapter(ChangePlaylistActivity activity, int type, List list) {
            this.activity = activity;
            this.type = type;
            this.e = list;
            this.view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
        }

        public List items() {
            return e;
        }

        public void d() {
            view.removeAllViews();
            for (Object category : e) {
                TextView title = new TextView(activity);
                title.setText(((com.lantenex.player.models.CategoryModel) category).getName());
                title.setTextColor(0xFFFFFFFF);
                title.setFocusable(true);
                EagleCategoryActions.bind(title, activity, type, category, this);
                view.addView(title);
            }
        }
    }
}
