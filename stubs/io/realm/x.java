/*
 * Stand-in for the host's obfuscated RealmResults: the matching rows; a() deletes them from the
 * store.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class x extends ArrayList<Object> {
    private final w realm;

    x(w realm) {
        this.realm = realm;
    }

    public void a() {
        realm.check();
        synchronized (realm.store) {
            Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(this);
            for (java.util.List<Object> rows : realm.store.tables.values()) rows.removeIf(gone::contains);
            clear();
        }
    }
}
