/*
 * Starts the signed host configuration from the service settings when the home screen opens, and
 * acts on eagle_host_change_pending: the saved server is moved to the best allowed host and the
 * playlist screen logs in again with it.
 */
package com.lantenex.player.eagle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class EagleHomeReloadFix {
    /** Per-installation overrides of the settings that ship in res/values/settings.xml. */
    static final String SETTINGS = "eagle_settings";

    private EagleHomeReloadFix() {
    }

    /** A blank control address leaves the control plane unstarted. */
    public static void start(Context context) {
        String address = setting(context, "control_address");
        if (address.isEmpty()) return;
        SignedControlPlane.initialize(context, address, setting(context, "control_app_key"),
                context.getPackageName(), setting(context, "control_key_id"),
                setting(context, "control_public_key"), "ns-max-control");
    }

    /** A service setting: the eagle_settings preference when set, else the shipped string. */
    public static String setting(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        String shipped = id == 0 ? "" : context.getString(id);
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(name, shipped).trim();
    }

    static void onRemoteHostChanged(Context context) {
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        String[] hosts = SignedControlPlane.getHosts(context);
        if (!p.getBoolean("eagle_host_change_pending", false) || hosts.length == 0) return;
        p.edit().putString("server_url", hosts[0]).remove("eagle_host_change_pending").commit();
        Intent intent = new Intent();
        intent.setClassName(context, "com.lantenex.player.activities.ChangePlaylistActivity");
        intent.putExtra("eagle_resume", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
