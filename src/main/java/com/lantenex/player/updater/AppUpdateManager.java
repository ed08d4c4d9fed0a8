/*
 * Updater that AutoUpdates reaches by name: fetchRelease reads the release feed at the update
 * address setting (a JSON object with one release per app key), currentVersionCode gives the installed version, and showRelease offers
 * the release in a dialog. Updating downloads the package and installs it only when its signing
 * certificate's SHA-256 equals the certificate given; anything else is refused.
 */
package com.lantenex.player.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import com.lantenex.player.eagle.EagleHomeReloadFix;

import org.json.JSONObject;

public final class AppUpdateManager {
    private AppUpdateManager() {
    }

    /** One release as the feed describes it. */
    static final class Release {
        long versionCode;
        boolean mandatory;
        String versionName;
        String url;
        String notes;
    }

    /** Returns null when no update address is set or the feed has no usable release. */
    static Release fetchRelease(Context context, String appKey) throws Exception {
        String address = EagleHomeReloadFix.setting(context, "update_address");
        if (address.isEmpty()) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(connection.getInputStream(), body);
            JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).optJSONObject(appKey);
            if (json == null) return null;
            Release release = new Release();
            release.versionCode = json.optLong("versionCode", 0L);
            release.mandatory = json.optBoolean("mandatory", false);
            release.versionName = json.optString("versionName", String.valueOf(release.versionCode));
            release.url = json.optString("url", "");
            release.notes = json.optString("notes", "");
            return release.versionCode > 0 && !release.url.isEmpty() ? release : null;
        } finally {
            connection.disconnect();
        }
    }

    static long currentVersionCode(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
    }

    static Dialog showRelease(Activity activity, String appKey, String certificate, Release release) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update " + release.versionName)
                .setMessage(release.notes.isEmpty() ? "A new version is available." : release.notes)
                .setCancelable(!release.mandatory)
                .setPositiveButton("Update", (dialog, which) -> update(activity, certificate, release));
        if (!release.mandatory) builder.setNegativeButton("Later", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static void update(Activity activity, String certificate, Release release) {
        Context app = activity.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(app.getCacheDir(), "update-" + release.versionCode + ".apk");
            boolean installed = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(release.url).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                } finally {
                    connection.disconnect();
                }
                if (signedWith(app, file, certificate)) {
                    install(app, file);
                    installed = true;
                }
            } catch (Exception ignored) {
            }
            if (!installed) file.delete();
            boolean done = installed;
            main.post(() -> Toast.makeText(app, done ? "Installing update"
                    : "Update refused: the package is not signed with the expected certificate", Toast.LENGTH_LONG).show());
        }, "ns-max-update-download").start();
    }

    /** True only when every signer of the package has the expected SHA-256 certificate digest. */
    static boolean signedWith(Context context, File file, String certificate) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || info.signingInfo == null) return false;
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        if (signers == null || signers.length == 0) return false;
        for (Signature signer : signers) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte item : digest) hex.append(String.format(Locale.US, "%02x", item & 0xff));
            if (!hex.toString().equalsIgnoreCase(certificate)) return false;
        }
        return true;
    }

    private static void install(Context context, File file) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new java.io.FileInputStream(file); OutputStream out = session.openWrite("update.apk", 0, file.length())) {
                copy(in, out);
                session.fsync(out);
            }
            Intent done = new Intent("com.syvador.pro.UPDATE_INSTALLED").setPackage(context.getPackageName());
            session.commit(PendingIntent.getBroadcast(context, sessionId, done, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
    }
}
