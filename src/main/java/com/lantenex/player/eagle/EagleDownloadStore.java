/*
 * Keeps the download queue as a JSON array in private SharedPreferences and provides the files,
 * state changes and service start-up around it. Every operation reads the whole array, edits it
 * and writes it back with commit. The static synchronized methods serialise these cycles within
 * the process, so updates from the UI and the service worker don't overwrite each other. Records
 * are keyed by account, type and media id, which makes enqueue idempotent per account. States move
 * from queued to downloading and then to completed or failed. enqueue, retry and resumePending
 * start the service, which pulls records through nextQueued.
 */
package com.lantenex.player.eagle;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.veldarex.player.downloads.DownloadNames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EagleDownloadStore {
    /**
     * This is the subfolder under the movies directory that holds both final and partial files.
     */
    static final String DIRECTORY = "NS MAX";
    /**
     * These numbers are persisted in the stored JSON, so changing them would misread existing
     * records.
     */
    static final int STATE_QUEUED = 1;
    static final int STATE_DOWNLOADING = 2;
    static final int STATE_COMPLETED = 3;
    static final int STATE_FAILED = 4;

    /**
     * Renaming this preference file or key would make the stored queue unreachable.
     */
    private static final String PREF = "eagle_downloads_private_v1";
    private static final String ITEMS = "items";

    private EagleDownloadStore() {}

    /**
     * A mutable copy of one stored entry. Changes to it persist only when it is passed to upsert,
     * or through update.
     */
    static final class Record {
        String key;
        long downloadId;
        String title;
        String type;
        String mediaId;
        String extension;
        String fileName;
        String url;
        String accountId;
        long createdAt;
        int state;
        long current;
        long total;
        String error;

        /**
         * Keys here must match those read in from(). JSONObject.put drops a key whose value is
         * null, and from() then reads its default.
         */
        JSONObject json() {
            JSONObject object = new JSONObject();
            put(object, "key", key);
            put(object, "download_id", downloadId);
            put(object, "title", title);
            put(object, "type", type);
            put(object, "media_id", mediaId);
            put(object, "extension", extension);
            put(object, "file_name", fileName);
            put(object, "url", url);
            put(object, "account_id", accountId);
            put(object, "created_at", createdAt);
            put(object, "state", state);
            put(object, "current", current);
            put(object, "total", total);
            put(object, "error", error);
            return object;
        }

        /**
         * Defaults apply when a key is missing. For example, an absent state reads as queued and
         * an absent total as -1, meaning unknown.
         */
        static Record from(JSONObject object) {
            Record record = new Record();
            record.key = object.optString("key", "");
            record.downloadId = object.optLong("download_id", -1L);
            record.title = object.optString("title", "");
            record.type = object.optString("type", "movie");
            record.mediaId = object.optString("media_id", "");
            record.extension = object.optString("extension", "mp4");
            record.fileName = object.optString("file_name", "");
            record.url = object.optString("url", "");
            record.accountId = object.optString("account_id", "");
            record.createdAt = object.optLong("created_at", 0L);
            record.state = object.optInt("state", STATE_QUEUED);
            record.current = object.optLong("current", 0L);
            record.total = object.optLong("total", -1L);
            record.error = object.optString("error", "");
            return record;
        }
    }

    /**
     * The record is null for UNSUPPORTED and FAILED. For EXISTS it is the stored record, not a new
     * one.
     */
    static final class EnqueueResult {
        static final int STARTED = 1;
        static final int EXISTS = 2;
        static final int UNSUPPORTED = 3;
        static final int FAILED = 4;

        final int state;
        final Record record;

        EnqueueResult(int state, Record record) {
            this.state = state;
            this.record = record;
        }
    }

    static synchronized EnqueueResult enqueue(Context context, String title, String type, String mediaId, String extension, String sourceUrl) {
        String url = clean(sourceUrl);
        // Example: " .MKV" becomes "mkv". When that leaves nothing, the extension is taken from
        // the URL path.
        String normalizedExtension = clean(extension).toLowerCase(Locale.US).replace(".", "");
        if (normalizedExtension.isEmpty()) normalizedExtension = extensionFromUrl(url);
        // HLS playlists are rejected whether the extension or anywhere in the URL says m3u8.
        if ("m3u8".equals(normalizedExtension) || url.toLowerCase(Locale.US).contains(".m3u8")) {
            return new EnqueueResult(EnqueueResult.UNSUPPORTED, null);
        }
        if (normalizedExtension.isEmpty()) normalizedExtension = "mp4";
        if (url.isEmpty()) return new EnqueueResult(EnqueueResult.FAILED, null);

        String account = currentAccount(context);
        // Example key: "acc|movie|42". The same title queued from another account gets a separate
        // record.
        String key = account + '|' + clean(type) + '|' + clean(mediaId);
        Record existing = findByKey(context, key);
        // A duplicate is returned as it is stored, without re-queuing it or starting the service.
        if (existing != null) return new EnqueueResult(EnqueueResult.EXISTS, existing);

        Record record = new Record();
        record.key = key;
        record.title = clean(title).isEmpty() ? "Video" : clean(title);
        record.type = clean(type).isEmpty() ? "movie" : clean(type);
        record.mediaId = clean(mediaId);
        record.extension = normalizedExtension;
        record.accountId = account;
        record.createdAt = System.currentTimeMillis();
        record.url = url;
        record.fileName = DownloadNames.namespaced(record.key, fileName(record.title, record.mediaId, record.extension));
        record.downloadId = -1L;
        record.state = STATE_QUEUED;
        record.current = 0L;
        record.total = -1L;
        record.error = "";

        try {
            upsert(context, record);
            // start logs and swallows its own failures, so STARTED means only that the record was
            // stored.
            start(context);
            return new EnqueueResult(EnqueueResult.STARTED, record);
        } catch (Exception error) {
            Log.e("EagleDownloadStore", "Unable to enqueue download: " + error.getClass().getSimpleName());
            return new EnqueueResult(EnqueueResult.FAILED, null);
        }
    }

    /**
     * Retry keeps the partial file and sets current to its length, so the next transfer resumes
     * from there.
     */
    static synchronized EnqueueResult retry(Context context, Record record) {
        if (record == null) return new EnqueueResult(EnqueueResult.FAILED, null);
        record.state = STATE_QUEUED;
        record.error = "";
        record.current = partialFile(context, record).length();
        upsert(context, record);
        start(context);
        return new EnqueueResult(EnqueueResult.STARTED, record);
    }

    static synchronized List<Record> all(Context context) {
        JSONArray array = read(context);
        List<Record> records = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null) records.add(Record.from(object));
        }
        return records;
    }

    static synchronized Record findByKey(Context context, String key) {
        JSONArray array = read(context);
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object != null && key.equals(object.optString("key", ""))) return Record.from(object);
        }
        return null;
    }

    /**
     * The trimmed list is saved before files are deleted. A running transfer then sees contains()
     * return false and stops.
     */
    static synchronized void remove(Context context, String key, boolean deleteFile) {
        JSONArray array = read(context);
        JSONArray next = new JSONArray();
        Record removed = null;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            Record record = Record.from(object);
            if (key.equals(record.key)) removed = record;
            else next.put(object);
        }
        save(context, next);
        if (deleteFile && removed != null) {
            File file = file(context, removed);
            if (file.exists()) file.delete();
            File partial = partialFile(context, removed);
            if (partial.exists()) partial.delete();
        }
    }

    static File file(Context context, Record record) {
        // This is the app-specific external movies directory, falling back to internal files
        // storage when external storage is unavailable.
        File movies = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (movies == null) movies = context.getFilesDir();
        return new File(new File(movies, DIRECTORY), record.fileName);
    }

    static File partialFile(Context context, Record record) {
        // The partial path is the final path plus ".part", so the rename stays within one
        // directory.
        return new File(file(context, record).getAbsolutePath() + ".part");
    }

    static synchronized Record nextQueued(Context context) {
        // This returns the first queued record in stored order. upsert keeps existing positions
        // and appends new records, so that is the oldest queued record.
        for (Record record : all(context)) if (record.state == STATE_QUEUED) return record;
        return null;
    }

    static synchronized boolean contains(Context context, String key) {
        return findByKey(context, key) != null;
    }

    static synchronized void recoverInterrupted(Context context) {
        for (Record record : all(context)) {
            // Records holding a DownloadManager id are cancelled there, then queued again with an
            // unknown total.
            if (record.downloadId >= 0L) {
                try {
                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (manager != null) manager.remove(record.downloadId);
                } catch (Exception ignored) {}
                record.downloadId = -1L;
                record.state = STATE_QUEUED;
                record.current = partialFile(context, record).length();
                record.total = -1L;
                record.error = "";
                upsert(context, record);
            } else if (record.state == STATE_DOWNLOADING) {
                record.state = STATE_QUEUED;
                record.current = partialFile(context, record).length();
                record.error = "";
                upsert(context, record);
            }
        }
    }

    /**
     * A key that has been removed is ignored, so a late progress update cannot bring back a
     * deleted record. Negative counts are stored as zero.
     */
    static synchronized void update(Context context, String key, int state, long current, long total, String error) {
        Record record = findByKey(context, key);
        if (record == null) return;
        record.state = state;
        record.current = Math.max(0L, current);
        record.total = total;
        record.error = clean(error);
        upsert(context, record);
    }

    /**
     * Starts the service once if any record is queued or downloading. It is not synchronized
     * itself, but all() is.
     */
    static void resumePending(Context context) {
        for (Record record : all(context)) {
            if (record.state == STATE_QUEUED || record.state == STATE_DOWNLOADING) {
                start(context);
                return;
            }
        }
    }

    private static void start(Context context) {
        // The application context avoids holding on to the caller, such as an Activity.
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, EagleDownloadService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent);
            else app.startService(intent);
        } catch (Exception error) {
            Log.e("EagleDownloadStore", "Unable to start downloader: " + error.getClass().getSimpleName());
        }
    }

    /**
     * A matching record is replaced in its position; otherwise it is appended. Entries that are
     * not JSON objects are dropped on every write.
     */
    private static void upsert(Context context, Record record) {
        JSONArray array = read(context);
        JSONArray next = new JSONArray();
        boolean replaced = false;
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) continue;
            if (record.key.equals(object.optString("key", ""))) {
                next.put(record.json());
                replaced = true;
            } else {
                next.put(object);
            }
        }
        if (!replaced) next.put(record.json());
        save(context, next);
    }

    /**
     * Missing or unparsable data reads as an empty queue, which the next save then overwrites.
     */
    private static JSONArray read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        try {
            return new JSONArray(preferences.getString(ITEMS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray array) {
        // commit writes synchronously, so the next read, even from another thread, sees this
        // change.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(ITEMS, array.toString()).commit();
    }

    /**
     * Without a current account id, the account falls back to the hex hashCode of the stored
     * server URL and user name joined by '|'.
     */
    private static String currentAccount(Context context) {
        String account = clean(EagleAccountStore.currentId(context));
        if (!account.isEmpty()) return account;
        SharedPreferences legacy = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        return Integer.toHexString((clean(legacy.getString("server_url", "")) + '|' + clean(legacy.getString("user_name", ""))).hashCode());
    }

    private static String extensionFromUrl(String url) {
        try {
            String path = Uri.parse(url).getLastPathSegment();
            if (path == null) return "";
            int dot = path.lastIndexOf('.');
            // Example: "movie.mp4" gives "mp4". A last path segment with no dot or a trailing dot
            // gives "".
            return dot < 0 || dot >= path.length() - 1 ? "" : path.substring(dot + 1);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Example: title "A/B: C" with media id "tt 9" and extension "mp4" gives "A_B_ C_tt_9.mp4".
     * Titles are cut to 80 characters. An empty id becomes a hash of the title and the current
     * time.
     */
    private static String fileName(String title, String mediaId, String extension) {
        String safeTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
        if (safeTitle.length() > 80) safeTitle = safeTitle.substring(0, 80).trim();
        if (safeTitle.isEmpty()) safeTitle = "video";
        String safeId = clean(mediaId).replaceAll("[^A-Za-z0-9_-]", "_");
        if (safeId.isEmpty()) safeId = Integer.toHexString((title + System.currentTimeMillis()).hashCode());
        return safeTitle + '_' + safeId + '.' + extension;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }
}
