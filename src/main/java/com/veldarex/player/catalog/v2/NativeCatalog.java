/*
 * Reaches another app's classes only by name, through reflection. It opens and closes database
 * handles, builds and runs queries over the three catalog model classes, wraps work in a write
 * callback, issues network calls through the Retrofit Call interface and constructs operation
 * objects. Collection numbers 0 to 2 index MODEL and ID throughout, and CatalogProfiles relies on
 * find, flagged, get, text, set and nativeState. Every lookup is by exact public name and
 * parameter types, so a missing class, member or signature shows up as a reflection exception at
 * run time.
 */
package com.veldarex.player.catalog.v2;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;

/** Isolates every compatibility-sensitive name that is reached through reflection. */
public final class NativeCatalog {
    /**
     * Callback that runs with the handle the write callback receives; it may throw any exception.
     */
    public interface Work { void run(Object realm) throws Exception; }
    public static final String[] MODEL = {
            "com.lantenex.player.models.EPGChannel",
            "com.lantenex.player.models.MovieModel",
            "com.lantenex.player.models.SeriesModel"};
    /**
     * Id field for each collection, used as the query field name by find.
     */
    public static final String[] ID = {"stream_id", "stream_id", "series_id"};

    private NativeCatalog() {}

    public static Class<?> type(String name) throws Exception { return Class.forName(name); }

    /**
     * getField sees only public fields, including inherited ones, so both accessors need a public
     * field with this exact name.
     */
    public static Object field(Object target, String name) throws Exception {
        Field value = target.getClass().getField(name);
        return value.get(target);
    }

    public static void field(Object target, String name, Object value) throws Exception {
        Field item = target.getClass().getField(name);
        item.set(target, value);
    }

    public static Object invoke(Object target, String name, Class<?>[] signature, Object... values)
            throws Exception {
        // getMethod finds only public methods with exactly this parameter list.
        // InvocationTargetException is unwrapped so callers see the exception the target threw; a
        // cause that is neither an Exception nor an Error leaves the wrapper itself to be thrown.
        try {
            Method method = target.getClass().getMethod(name, signature);
            return method.invoke(target, values);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw error;
        }
    }

    public static Object get(Object target, String name) throws Exception {
        return invoke(target, name, new Class<?>[0]);
    }

    public static String text(Object target, String name) throws Exception {
        Object value = get(target, name);
        // A null result becomes an empty string, which CatalogProfiles.key treats as a missing id.
        return value == null ? "" : value.toString();
    }

    public static void set(Object target, String name, Class<?> type, Object value) throws Exception {
        // type must be the declared parameter type, for example long.class rather than Long.class.
        // Reflection unboxes the value, and a null value for a primitive parameter throws.
        invoke(target, name, new Class<?>[]{type}, value);
    }

    public static Object open(Context context, String path) throws Exception {
        // Configures the builder by setting its public fields b, c and k directly, then builds the
        // configuration through a and opens it.
        Object builder = type("io.realm.G").getConstructor(Context.class).newInstance(context);
        field(builder, "b", path);
        Field version = builder.getClass().getField("c");
        version.setLong(builder, 1L);
        Field delete = builder.getClass().getField("k");
        delete.setBoolean(builder, true);
        Object configuration = get(builder, "a");
        return openConfig(configuration);
    }

    public static Object openConfig(Object configuration) throws Exception {
        return type("io.realm.w").getMethod("D", type("io.realm.H"))
                .invoke(null, configuration);
    }

    public static Object config(Object realm) throws Exception { return field(realm, "k"); }

    public static void close(Object realm) throws Exception {
        // A null handle is ignored, so close can be called on a handle that was never opened.
        if (realm != null) get(realm, "close");
    }

    public static void refresh(Object realm) throws Exception {
        get(field(realm, "m"), "refresh");
    }

    public static Object query(Object realm, String className) throws Exception {
        return invoke(realm, "H", new Class<?>[]{Class.class}, type(className));
    }

    public static List<Object> rows(Object realm, int collection) throws Exception {
        return (List<Object>) get(query(realm, MODEL[collection]), "d");
    }

    public static List<Object> flagged(Object realm, int collection, String flag)
            throws Exception {
        Object query = query(realm, MODEL[collection]);
        invoke(query, "b", new Class<?>[]{String.class}, flag);
        return (List<Object>) get(query, "d");
    }

    public static Object find(Object realm, int collection, String field, String value)
            throws Exception {
        Object query = query(realm, MODEL[collection]);
        // Returns whatever e gives for this single-field equality query; CatalogProfiles checks
        // that result for null before using it.
        invoke(query, "c", new Class<?>[]{String.class, String.class}, field, value);
        return get(query, "e");
    }

    public static void remove(Object realm, String className) throws Exception {
        get(get(query(realm, className), "d"), "a");
    }

    public static void insert(Object realm, Collection<?> rows) throws Exception {
        invoke(realm, "F", new Class<?>[]{Collection.class}, rows);
    }

    public static void transaction(Object realm, Work work) throws Exception {
        Class<?> listenerType = type("io.realm.v");
        // The proxy implements the listener interface, and only its method e runs the work, with
        // the first argument passed as the handle. hashCode, equals and toString are answered by
        // identity so the proxy behaves as an ordinary object, and every other method returns
        // null.
        Object proxy = Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[]{listenerType}, (value, method, arguments) -> {
                    if (method.getName().equals("e")) {
                        work.run(arguments[0]);
                        return null;
                    }
                    if (method.getName().equals("hashCode")) return System.identityHashCode(value);
                    if (method.getName().equals("equals")) return value == arguments[0];
                    if (method.getName().equals("toString")) return "CatalogAtomicWrite";
                    return null;
                });
        invoke(realm, "B", new Class<?>[]{listenerType}, proxy);
    }

    public static Object api(String endpoint) throws Exception {
        return type("R3.j").getMethod("a", String.class).invoke(null, endpoint);
    }

    public static Object call(String endpoint, String methodName, String userId, String accountType)
            throws Exception {
        return type("R3.a").getMethod(methodName, String.class, String.class)
                .invoke(api(endpoint), userId, accountType);
    }

    public static Object execute(Object call) throws Exception {
        try {
            // Call.execute runs the request synchronously on the calling thread, and its cause is
            // unwrapped as in invoke.
            return type("retrofit2.Call").getMethod("execute").invoke(call);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof Exception) throw (Exception) error.getCause();
            throw error;
        }
    }

    /**
     * code returns an int, which reflection boxes to Integer before the cast.
     */
    public static int code(Object response) throws Exception { return (Integer) get(response, "code"); }
    public static Object body(Object response) throws Exception { return get(response, "body"); }

    public static void cancel(Object call) {
        // Best effort: any failure, including a missing class, is ignored.
        try { type("retrofit2.Call").getMethod("cancel").invoke(call); }
        catch (Exception ignored) {}
    }

    public static String json(Object value) throws Exception {
        Object gson = type("com.google.gson.h").getConstructor().newInstance();
        return (String) invoke(gson, "f", new Class<?>[]{Object.class}, value);
    }

    public static Object category(String name, String id) throws Exception {
        return type("com.lantenex.player.models.CategoryModel")
                .getConstructor(String.class, String.class).newInstance(name, id);
    }

    public static void nativeState(Object realm, String operationName, Object name, int collection)
            throws Exception {
        // A String name is matched against a String parameter; any other name is matched by its
        // exact runtime class. A subclass instance therefore finds no constructor declared for its
        // supertype, and a null name throws.
        Class<?> argument = name instanceof String ? String.class : name.getClass();
        Class<?> operationType = type("M3." + operationName);
        Object operation = operationType.getConstructor(argument, int.class)
                .newInstance(name, collection);
        // The operation is built from the name and collection code and then run against the handle
        // through its method e.
        invoke(operation, "e", new Class<?>[]{type("io.realm.w")}, realm);
    }
}
