/*
 * Stand-in for the host's obfuscated Realm: a small object store per file. Rows are the model
 * objects themselves, kept as JSON on disk (one array per model class) and shared by every handle
 * open on the same file. D opens, H starts a query, F inserts copies (inside a transaction), B runs
 * a transaction and writes the file, m.refresh() rereads a file changed on disk, close releases the handle.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class w {
    private static final Map<String, Store> OPEN = new HashMap<>();
    static final Gson GSON = new Gson();

    public final H k;
    public final Refresher m;
    final Store store;
    private boolean closed;

    private w(H config, Store store) {
        this.k = config;
        this.store = store;
        this.m = new Refresher(store);
    }

    public static w D(H config) {
        synchronized (OPEN) {
            String path = config.file.getAbsolutePath();
            Store store = OPEN.get(path);
            if (store == null) {
                store = new Store(config.file);
                store.load();
                OPEN.put(path, store);
            }
            store.handles++;
            return new w(config, store);
        }
    }

    public q H(Class<?> type) {
        check();
        return new q(this, type);
    }

    /**
     * Inserts without checking that a transaction is running, unlike Realm, whose insert throws
     * IllegalStateException outside a write transaction.
     */
    public void F(Collection<?> rows) {
        check();
        synchronized (store) {
            for (Object row : rows) store.rows(row.getClass()).add(GSON.fromJson(GSON.toJsonTree(row), row.getClass()));
        }
    }

    /**
     * If the transaction throws, rows it already added or removed stay changed in memory and are
     * only left off the file, unlike Realm's executeTransaction, which cancels the transaction and
     * drops its changes.
     */
    public void B(v transaction) {
        check();
        synchronized (store) {
            transaction.e(this);
            store.save();
        }
    }

    public void close() {
        if (closed) return;
        closed = true;
        synchronized (OPEN) {
            if (--store.handles == 0) OPEN.remove(store.file.getAbsolutePath());
        }
    }

    void check() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    /** The shared-realm handle: refresh rereads the file when it changed on disk. */
    public static final class Refresher {
        private final Store store;

        Refresher(Store store) {
            this.store = store;
        }

        public void refresh() {
            synchronized (store) {
                if (store.file.lastModified() != store.stamp) store.load();
            }
        }
    }

    static final class Store {
        final File file;
        final Map<String, List<Object>> tables = new LinkedHashMap<>();
        int handles;
        long stamp;

        Store(File file) {
            this.file = file;
        }

        List<Object> rows(Class<?> type) {
            return tables.computeIfAbsent(type.getName(), name -> new ArrayList<>());
        }

        void load() {
            tables.clear();
            try {
                if (!file.exists()) return;
                JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> table : json.entrySet()) {
                    Class<?> type = Class.forName(table.getKey());
                    for (JsonElement row : table.getValue().getAsJsonArray()) rows(type).add(GSON.fromJson(row, type));
                }
                stamp = file.lastModified();
            } catch (Exception error) {
                throw new IllegalStateException("Unreadable store " + file.getName(), error);
            }
        }

        void save() {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, List<Object>> table : tables.entrySet()) {
                JsonArray rows = new JsonArray();
                for (Object row : table.getValue()) rows.add(GSON.toJsonTree(row));
                json.add(table.getKey(), rows);
            }
            try {
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
                stamp = file.lastModified();
            } catch (Exception error) {
                throw new IllegalStateException("Store write failed " + file.getName(), error);
            }
        }
    }
}
