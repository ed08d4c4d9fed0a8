/*
 * Supertype of the launchers that the registry hands out; the subclasses carry the behaviour.
 */
package launcher;

public class ResultLauncher {
}
