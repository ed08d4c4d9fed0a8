/*
 * Receives the result delivered for a registered key: a held result as it was stored, or an
 * ActivityResult.
 */
package app.activityresult;

public interface ActivityResultCallback {
    void onResult(Object result);
}
