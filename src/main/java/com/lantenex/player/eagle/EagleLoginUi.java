/*
 * Login form shown when the host has no login and again after a failed first load: server, user
 * name and password. The server starts as the first signed host when there is one, else the
 * stored server_url. Logging in writes the login keys and resumes the host login screen with them.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class EagleLoginUi {
    private EagleLoginUi() {
    }

    public static AlertDialog showLogin(Activity activity) {
        SharedPreferences p = activity.getSharedPreferences("PREF", Activity.MODE_PRIVATE);
        String[] hosts = SignedControlPlane.getHosts(activity);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText server = field(activity, form, "Server", hosts.length > 0 ? hosts[0] : p.getString("server_url", ""));
        EditText user = field(activity, form, "Username", p.getString("user_name", ""));
        EditText password = field(activity, form, "Password", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EagleWords w = EagleWords.from(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(w.get("getAdd_playlist", "Add playlist"))
                .setView(form)
                .setPositiveButton("Login", (d, which) -> {
                    p.edit().putString("server_url", server.getText().toString().trim())
                            .putString("user_name", user.getText().toString().trim())
                            .putString("password", password.getText().toString().trim())
                            .putString("eagle_auth_mode", "credentials").commit();
                    Intent intent = new Intent();
                    intent.setClassName(activity, "com.lantenex.player.activities.ChangePlaylistActivity");
                    intent.putExtra("eagle_resume", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                })
                .setNegativeButton(w.get("getBack", "Back"), null)
                .create();
        dialog.show();
        return dialog;
    }

    private static EditText field(Activity activity, LinearLayout form, String hint, String value) {
        EditText text = new EditText(activity);
        text.setHint(hint);
        text.setText(value);
        text.setSingleLine(true);
        form.addView(text);
        return text;
    }
}
