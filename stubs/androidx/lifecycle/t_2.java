/*
 * Stand-in for the host's obfuscated Lifecycle: keeps its observers and hands each event to them.
 */
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public final class t_2 {
    private final r_2 owner;
    private final List<p_2> observers = new ArrayList<>();
    private boolean started;

    public t_2(r_2 owner) {
        this.owner = owner;
    }

    public boolean isAtLeastStarted() {
        return started;
    }

    /**
     * Unlike androidx LifecycleRegistry, a newly added observer is not sent catch-up events for
     * states already reached.
     */
    public void addObserver(p_2 observer) {
        observers.add(observer);
    }

    public void removeObserver(p_2 observer) {
        observers.remove(observer);
    }

    public void handle(Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) started = true;
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) started = false;
        for (p_2 observer : new ArrayList<>(observers)) observer.e(owner, event);
    }
}
