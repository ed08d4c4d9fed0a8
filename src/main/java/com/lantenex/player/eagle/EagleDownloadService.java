/*
 * Runs queued download records to completion on one background thread while the service stays in
 * the foreground. Each start command posts a job that drains the queue held by EagleDownloadStore.
 * Each record is downloaded into a ".part" file, which is renamed to the final file on success,
 * and state and byte counts are written back to the store. The store is the only shared state.
 * Removing a record's key from it is how a running transfer is stopped, because every loop checks
 * contains() before going on. Progress updates are throttled and reuse the foreground notification
 * id.
 */
package com.lantenex.player.eagle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that downloads queued records into app-private storage,
 * resuming from partial files where the server allows it.
 */
public final class EagleDownloadService extends Service {
    private static final String CHANNEL = "eagle_media_downloads";
    private static final int NOTIFICATION_ID = 9411;
    /**
     * A single worker thread means drains posted by separate start commands run one after another,
     * so two records are never downloaded at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        // Records left in the downloading state by a killed process go back to the queue before
        // any command runs, so nextQueued can return them again.
        EagleDownloadStore.recoverInterrupted(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground before posting work because the store starts it with
        // startForegroundService on API 26+. This indeterminate placeholder is replaced under the
        // same id by the first progress update.
        startForeground(NOTIFICATION_ID, notification("NS MAX", 0, true));
        executor.execute(new Runnable() {
            @Override public void run() {
                drainQueue();
                // stopSelfResult stops the service only when startId is the newest command. A
                // command delivered while this drain ran therefore keeps the service alive for its
                // own drain.
                if (stopSelfResult(startId)) stopForeground(true);
            }
        });
        // If the process is killed, the service is restarted with the intent, and onCreate
        // re-queues the interrupted records.
        return START_REDELIVER_INTENT;
    }

    @Override public void onDestroy() {
        // Interrupting the worker ends a retry back-off sleep in download, which then returns.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void drainQueue() {
        PowerManager.WakeLock wake = null;
        try {
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            if (manager != null) {
                // A partial wake lock keeps the CPU running with the screen off. It is released in
                // the finally block even when a download throws.
                wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EVOPRO:MediaDownload");
                wake.acquire();
            }
            EagleDownloadStore.Record record;
            while ((record = EagleDownloadStore.nextQueued(this)) != null) download(record);
        } finally {
            if (wake != null && wake.isHeld()) wake.release();
        }
    }

    private void download(EagleDownloadStore.Record record) {
        File target = EagleDownloadStore.file(this, record);
        File partial = EagleDownloadStore.partialFile(this, record);
        File parent = partial.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // The bytes already in the partial file are reported as progress before the first request
        // is made.
        EagleDownloadStore.update(this, record.key, EagleDownloadStore.STATE_DOWNLOADING, partial.length(), record.total, "");
        Exception last = null;
        // There are at most three attempts, and they stop early once the record has been removed
        // from the store.
        for (int attempt = 0; attempt < 3 && EagleDownloadStore.contains(this, record.key); attempt++) {
            try {
                // transfer returns false when the record was removed mid-transfer. In that case
                // the method returns without marking the record completed.
                if (transfer(record, partial)) {
                    // An older completed file is deleted first so the renamed partial file can
                    // take its name.
                    if (target.exists()) target.delete();
                    if (!partial.renameTo(target)) throw new IOException("rename_failed");
                    // Size comes from the renamed file, so current and total both equal the bytes
                    // on disk even when the server sent no length.
                    long completed = target.length();
                    EagleDownloadStore.update(this, record.key, EagleDownloadStore.STATE_COMPLETED, completed, completed, "");
                    notifyProgress(record.title, 100, false);
                }
                return;
            } catch (Exception error) {
                last = error;
                if (attempt < 2 && EagleDownloadStore.contains(this, record.key)) {
                    // The back-off is 2 s after the first failure and 4 s after the second. There
                    // is no sleep after the third.
                    try { Thread.sleep((attempt + 1) * 2000L); }
                    catch (InterruptedException stopped) { Thread.currentThread().interrupt(); return; }
                }
            }
        }
        if (EagleDownloadStore.contains(this, record.key)) {
            // Only the exception's class name is stored. For example, both "http_404" and
            // "rename_failed" are recorded as IOException.
            String code = last == null ? "download_failed" : last.getClass().getSimpleName();
            EagleDownloadStore.update(this, record.key, EagleDownloadStore.STATE_FAILED, partial.length(), record.total, code);
        }
    }

    private boolean transfer(EagleDownloadStore.Record record, File partial) throws IOException {
        // The download resumes from however many bytes the partial file already holds.
        long existing = partial.exists() ? partial.length() : 0L;
        HttpURLConnection connection = open(record.url, existing);
        int code = connection.getResponseCode();
        // Range not satisfiable: drop the partial file and start over.
        if (code == 416 && existing > 0L) {
            connection.disconnect();
            partial.delete();
            existing = 0L;
            connection = open(record.url, 0L);
            code = connection.getResponseCode();
        }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new IOException("http_" + code);
        }

        // A 200 reply means the server ignored the Range header. The file is then opened without
        // append and overwritten from byte zero.
        boolean resumed = code == HttpURLConnection.HTTP_PARTIAL && existing > 0L;
        long offset = resumed ? existing : 0L;
        long declared = contentLength(connection);
        // Example: 4,000,000 bytes on disk plus a 206 reply with Content-Length 6,000,000 gives a
        // total of 10,000,000. A missing header gives -1 and indeterminate progress.
        long computedTotal = declared < 0L ? -1L : offset + declared;
        if (record.total != computedTotal) record.total = computedTotal;

        InputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(connection.getInputStream(), 65536);
            output = new BufferedOutputStream(new FileOutputStream(partial, resumed), 65536);
            byte[] buffer = new byte[65536];
            int read;
            long current = offset;
            long lastPublish = 0L;
            while ((read = input.read(buffer)) != -1) {
                // The store is checked once per chunk. Returning false here stops the transfer and
                // leaves whatever is in the partial file.
                if (!EagleDownloadStore.contains(this, record.key)) return false;
                output.write(buffer, 0, read);
                current += read;
                long now = System.currentTimeMillis();
                // Publishing at most every 500 ms limits preference writes and notifications. The
                // flush comes first so the reported count has been handed to the file.
                if (now - lastPublish >= 500L) {
                    output.flush();
                    EagleDownloadStore.update(this, record.key, EagleDownloadStore.STATE_DOWNLOADING, current, computedTotal, "");
                    notifyProgress(record.title, percentage(current, computedTotal), computedTotal <= 0L);
                    lastPublish = now;
                }
            }
            output.flush();
            EagleDownloadStore.update(this, record.key, EagleDownloadStore.STATE_DOWNLOADING, current, computedTotal, "");
            // This last check catches a removal that happened after the final chunk was read.
            return EagleDownloadStore.contains(this, record.key);
        } finally {
            // Close errors are ignored so that both streams and the connection are always
            // released.
            if (input != null) try { input.close(); } catch (Exception ignored) {}
            if (output != null) try { output.close(); } catch (Exception ignored) {}
            connection.disconnect();
        }
    }

    /**
     * "identity" encoding keeps Content-Length equal to the bytes written. The Range header is
     * open-ended and is sent only when resuming.
     */
    private HttpURLConnection open(String url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "NS MAX");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0L) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        connection.connect();
        return connection;
    }

    private void createChannel() {
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Media downloads", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("NS MAX media downloads");
        manager.createNotificationChannel(channel);
    }

    private void notifyProgress(String title, int progress, boolean indeterminate) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification(title, progress, indeterminate));
    }

    @SuppressWarnings("deprecation")
    private Notification notification(String title, int progress, boolean indeterminate) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Intent open = new Intent(this, EagleDownloadsActivity.class);
        // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents on API 31 and
        // later.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title == null || title.trim().isEmpty() ? "NS MAX" : title)
                .setContentText("Downloading")
                .setOnlyAlertOnce(true)
                .setOngoing(progress < 100)
                .setContentIntent(pending)
                .setProgress(100, Math.max(0, progress), indeterminate);
        return builder.build();
    }

    /**
     * Example: 2,500,000 of 10,000,000 bytes gives 25. An unknown or zero total gives 0, and the
     * result is capped at 100.
     */
    private static int percentage(long current, long total) {
        if (current < 0L || total <= 0L) return 0;
        return (int) Math.min(100L, (current * 100L / total));
    }

    /**
     * A missing or unparsable header yields -1, which callers treat as an unknown length.
     */
    private static long contentLength(HttpURLConnection connection) {
        try {
            String value = connection.getHeaderField("Content-Length");
            return value == null ? -1L : Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return -1L;
        }
    }
}
