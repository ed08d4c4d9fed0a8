/*
 * Stand-in for the host's category cache: the adult-category id filters (a live, b movies) and
 * the hidden ids each list was last rebuilt with.
 */
package M3;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class k {
    public static final Set<String> a = new HashSet<>();
    public static final Set<String> b = new HashSet<>();
    public static final List<Object> hiddenLive = new ArrayList<>();
    public static final List<Object> hiddenMovies = new ArrayList<>();
    public static final List<Object> hiddenSeries = new ArrayList<>();

    private k() {
    }

    public static void a(Context context, List<?> hidden) { replace(hiddenLive, hidden); }
    public static void c(List<?> hidden, g.i activity) { replace(hiddenMovies, hidden); }
    public static void b(List<?> hidden, g.i activity) { replace(hiddenSeries, hidden); }

    private static void replace(List<Object> target, List<?> hidden) {
        target.clear();
        target.addAll(hidden);
    }
}
