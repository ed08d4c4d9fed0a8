/*
 * Lists the saved logins from EagleAccountStore as rows built in code; each row opens a small
 * dialog with a login button and a delete button. The layout, view ids and drawables are looked up
 * by name at run time, so a missing layout closes the screen and missing views are skipped. Any
 * outcome that changes the active login, or leaves none, starts ChangePlaylistActivity in a fresh
 * task. Its eagle_resume and eagle_new_account extras say whether to continue the current login or
 * begin a new one.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EagleAccountsActivity extends Activity {
    /**
     * Row container; it stays null when the layout has no accounts_list view, and render then does
     * nothing.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // getIdentifier returns 0 for an unknown name, so the screen finishes instead of calling
        // setContentView without a layout.
        int layout = resource("layout", "activity_eagle_accounts");
        if (layout == 0) {
            finish();
            return;
        }
        setContentView(layout);
        EagleWords w = EagleWords.from(this);
        w.applyDirection(findViewById(android.R.id.content));
        // Each label takes the text returned by w.get, which receives the English wording as its
        // second argument.
        setLabel("accounts_title", w.get("getChange_playlist", "Change Playlist"));
        setLabel("accounts_add", w.get("getAdd_playlist", "Add playlist"));
        setLabel("accounts_back", w.get("getBack", "Back"));
        list = (LinearLayout) findViewById(resource("id", "accounts_list"));
        View add = findViewById(resource("id", "accounts_add"));
        if (add != null) add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAccount();
            }
        });
        View back = findViewById(resource("id", "accounts_back"));
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        render();
    }

    /**
     * Rebuilds every row from scratch, so it can run again after a deletion. accounts() captures
     * the active login first, so that login is listed even if it was never saved explicitly.
     */
    private void render() {
        if (list == null) return;
        list.removeAllViews();
        final JSONArray accounts = EagleAccountStore.accounts(this);
        String current = EagleAccountStore.currentId(this);
        View first = null;
        for (int i = 0; i < accounts.length(); i++) {
            final JSONObject a = accounts.optJSONObject(i);
            if (a == null) continue;
            final boolean isCurrent = a.optString("id").equals(current);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(78)));
            // Rows are 78dp tall with an 8dp gap below each; the params are read back after being
            // set so the margin can be added.
            LinearLayout.LayoutParams rowLp = (LinearLayout.LayoutParams) row.getLayoutParams();
            rowLp.bottomMargin = dp(8);
            row.setLayoutParams(rowLp);

            final TextView item = new TextView(this);
            item.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            item.setPadding(dp(18), dp(8), dp(18), dp(8));
            item.setTextColor(0xFFFFFFFF);
            item.setTextSize(18);
            item.setMaxLines(3);
            item.setFocusable(true);
            item.setClickable(true);
            item.setBackgroundResource(resource("drawable", isCurrent
                    ? "accounts_current_item_bg" : "accounts_item_focus_bg"));
            item.setText(accountText(a, isCurrent));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccountActions(a, isCurrent);
                }
            });
            row.addView(item);
            list.addView(row);
            // Focus goes to the current entry, or to the first row if none is current. With rows
            // A, B (current) and C, first becomes A, then B, and C leaves it at B.
            if (first == null || isCurrent) first = item;
        }
        if (first != null) {
            final View focus = first;
            // Posting delays the focus request until the UI thread has finished adding the new
            // rows.
            first.post(new Runnable() {
                @Override
                public void run() {
                    focus.requestFocus();
                }
            });
        }
    }

    /**
     * Builds the action dialog in code; id is read once, so both buttons act on the same entry.
     */
    private void showAccountActions(final JSONObject a, final boolean isCurrent) {
        final String id = a.optString("id");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(20), dp(18), dp(20), dp(18));
        root.setBackgroundResource(resource("drawable", "subscription_card_bg"));

        TextView login = actionButton("دخول", "subscription_back_bg");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // For the current entry nothing in the store changes. Another entry is activated
                // first, and the screen is left only if that switch succeeds.
                if (isCurrent) launchCurrentAccount();
                else switchAccount(id);
            }
        });

        TextView delete = actionButton("حذف", "accounts_delete_focus_bg");
        LinearLayout.LayoutParams dLp = (LinearLayout.LayoutParams) delete.getLayoutParams();
        dLp.topMargin = dp(10);
        delete.setLayoutParams(dLp);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Codes follow deleteAccount: 1 redraws the list in place, 2 reopens with the
                // newly activated login, 3 starts a fresh login because no account remains, and 0
                // keeps the screen and shows a toast.
                int result = EagleAccountStore.deleteAccount(EagleAccountsActivity.this, id);
                if (result == 1) {
                    render();
                } else if (result == 2) {
                    launchCurrentAccount();
                } else if (result == 3) {
                    // deleteAccount() has already committed the cleared account data.
                    launchLogin();
                } else {
                    Toast.makeText(EagleAccountsActivity.this,
                            "تعذر حذف الحساب", Toast.LENGTH_SHORT).show();
                }
            }
        });

        root.addView(login);
        root.addView(delete);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The window is adjusted after show(). It gets a transparent background so only the card
        // drawable shows, a 72% dim behind it, and a width of 62% of the screen, for example
        // 1190px on a 1920px-wide display.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setDimAmount(0.72f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.62f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        login.requestFocus();
    }

    /**
     * Buttons fill the dialog width at 56dp high. Their params are LinearLayout.LayoutParams, so
     * callers can cast them to add margins, as the delete button does.
     */
    private TextView actionButton(String text, String bg) {
        TextView b = new TextView(this);
        b.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        b.setGravity(Gravity.CENTER);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(18);
        b.setFocusable(true);
        b.setClickable(true);
        b.setBackgroundResource(resource("drawable", bg));
        return b;
    }

    /**
     * Builds the row text: the activation code or the user name, depending on the auth mode,
     * followed by an expiry date in dd/MM/yyyy form, or a placeholder when no expiry is known.
     */
    private String accountText(JSONObject a, boolean current) {
        String primary = "active_code".equals(a.optString("auth_mode", "credentials"))
                ? "\u0643\u0648\u062f \u0627\u0644\u062a\u0641\u0639\u064a\u0644: " + a.optString("active_code", "-")
                : "\u0627\u0633\u0645 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645: " + a.optString("user_name", "-");
        long exp = a.optLong("eagle_exp_date", 0L);
        if (exp <= 0) {
            // When the entry has no stored expiry, exp_date is read from the saved login_models
            // JSON. A parse failure leaves 0, which shows the placeholder.
            try {
                exp = new org.json.JSONObject(a.optString("login_models", "{}"))
                        .optLong("exp_date", 0L);
            } catch (Exception ignored) {
            }
        }
        // Values this small are taken as seconds and converted to milliseconds.
        if (exp > 0 && exp < 100000000000L) exp *= 1000L;
        // For example, 1700000000 is below the threshold and becomes 1700000000000 ms. Locale.US
        // keeps ASCII digits, and the date uses the device time zone.
        String expiry = exp > 0
                ? new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(exp))
                : "غير محدد";
        return primary + "   •   ينتهي: " + expiry;
    }

    /**
     * Saves the active login into the list before opening the playlist screen in new-account mode.
     * No task flags are set, so this screen stays underneath.
     */
    private void addAccount() {
        EagleAccountStore.captureCurrent(this);
        Intent i = new Intent();
        i.setClassName(this, "com.lantenex.player.activities.ChangePlaylistActivity");
        i.putExtra("eagle_resume", false);
        i.putExtra("eagle_new_account", true);
        startActivity(i);
    }

    private void switchAccount(String id) {
        if (!EagleAccountStore.activate(this, id)) {
            Toast.makeText(this, "تعذر تبديل الحساب", Toast.LENGTH_SHORT).show();
            return;
        }
        launchCurrentAccount();
    }

    /**
     * NEW_TASK with CLEAR_TASK discards the existing task, so Back cannot return to this screen or
     * any screen before it; finish() also closes this one.
     */
    private void launchCurrentAccount() {
        Intent i = new Intent();
        i.setClassName(this, "com.lantenex.player.activities.ChangePlaylistActivity");
        i.putExtra("eagle_resume", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Resets the task the same way as launchCurrentAccount, but sets eagle_resume false and
     * eagle_new_account true to ask for a new login; it is used once every account has been
     * deleted.
     */
    private void launchLogin() {
        Intent i = new Intent();
        i.setClassName(this, "com.lantenex.player.activities.ChangePlaylistActivity");
        i.putExtra("eagle_resume", false);
        i.putExtra("eagle_new_account", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Returns 0 when no resource of that type and name exists.
     */
    private int resource(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void setLabel(String id, String text) {
        TextView v = findViewById(resource("id", id));
        if (v != null) v.setText(text);
    }

    /**
     * Scales by screen density and rounds, so dp(78) is 156px at density 2.0.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
