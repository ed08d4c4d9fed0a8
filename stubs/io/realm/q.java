/*
 * Stand-in for the host's obfuscated RealmQuery: b keeps rows whose boolean field is true, c rows
 * whose field equals a text, d finds all, e finds the first or null. Conditions apply in place.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class q {
    private final w realm;
    private final Class<?> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    q(w realm, Class<?> type) {
        this.realm = realm;
        this.type = type;
    }

    public q b(String field) {
        Field flag = field(field);
        conditions.add(row -> Boolean.TRUE.equals(read(flag, row)));
        return this;
    }

    public q c(String field, String value) {
        Field column = field(field);
        conditions.add(row -> value != null && value.equals(String.valueOf(read(column, row))));
        return this;
    }

    /**
     * The matching rows are copied once into a plain list, so later writes to the store do not
     * show in it, unlike Realm's findAll, whose results update live.
     */
    public x d() {
        realm.check();
        synchronized (realm.store) {
            x results = new x(realm);
            for (Object row : realm.store.rows(type)) {
                boolean match = true;
                for (Predicate<Object> condition : conditions) match &= condition.test(row);
                if (match) results.add(row);
            }
            return results;
        }
    }

    public Object e() {
        x results = d();
        return results.isEmpty() ? null : results.get(0);
    }

    private Field field(String name) {
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
