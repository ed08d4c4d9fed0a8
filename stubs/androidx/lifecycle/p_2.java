/*
 * Stand-in for the host's obfuscated lifecycle event observer (LifecycleEventObserver).
 */
package androidx.lifecycle;

public interface p_2 {
    void e(r_2 owner, Lifecycle.Event event);
}
