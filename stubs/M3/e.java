/*
 * Stand-in for the host operation that stores a movie resume point.
 */
package M3;

import com.lantenex.player.models.ResumeModel;

import java.util.Collections;

import io.realm.w;

public final class e {
    private final ResumeModel model;

    public e(ResumeModel model, int code) {
        this.model = model;
    }

    public void e(w realm) {
        realm.H(ResumeModel.class).c("name", model.getName()).d().a();
        realm.F(Collections.singletonList(model));
    }
}
