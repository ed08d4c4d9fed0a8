/*
 * Stand-in for the host operation that marks the row with a name in one of its lists: code 7 live
 * favourites, 8 live locks, 10 movie favourites, 4 series favourites.
 */
package M3;

import com.lantenex.player.models.EPGChannel;
import com.lantenex.player.models.MovieModel;
import com.lantenex.player.models.SeriesModel;

import io.realm.w;

public final class a {
    private final String name;
    private final int code;

    public a(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public void e(w realm) {
        Class<?> type = code == 10 ? MovieModel.class : code == 4 ? SeriesModel.class : EPGChannel.class;
        for (Object row : realm.H(type).c("name", name).d()) {
            if (row instanceof EPGChannel && code == 8) ((EPGChannel) row).setIs_locked(true);
            else if (row instanceof EPGChannel) ((EPGChannel) row).setIs_favorite(true);
            else if (row instanceof MovieModel) ((MovieModel) row).setIs_favorite(true);
            else ((SeriesModel) row).setIs_favorite(true);
        }
    }
}
