/*
 * Holds a lifecycle, rejected at construction when null, together with a list that starts empty.
 */
package app.activityresult;

import androidx.lifecycle.t_2;

import checks.NullChecks;

import java.util.ArrayList;

public final class LifecycleHolder {
    
    public LifecycleHolder(t_2 lifecycle) {
        NullChecks.checkParameter(lifecycle, "lifecycle");
        this.lifecycle = lifecycle;
        queue = new ArrayList();
    }
    public final t_2 lifecycle;
    public final ArrayList queue;
}
