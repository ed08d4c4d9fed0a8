/*
 * Stand-in for the host operation that stores a series resume point.
 */
package M3;

import com.lantenex.player.models.ResumeSeriesModel;

import java.util.Collections;

import io.realm.w;

public final class f {
    private final ResumeSeriesModel model;

    public f(ResumeSeriesModel model, int code) {
        this.model = model;
    }

    public void e(w realm) {
        realm.H(ResumeSeriesModel.class).c("name", model.getName()).d().a();
        realm.F(Collections.singletonList(model));
    }
}
