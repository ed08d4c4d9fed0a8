/*
 * Stand-in for the host's obfuscated lifecycle owner (LifecycleOwner).
 */
package androidx.lifecycle;

public interface r_2 {
    t_2 getLifecycle();
}
