/*
 * Binds one registered key to its owner's lifecycle within the registry. On start it installs the
 * callback and contract for the key and delivers any results held while the owner was stopped; on
 * stop it removes only the callback; on destroy it unregisters the key entirely.
 */
package app.activityresult;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.p_2;
import androidx.lifecycle.r_2;

import activity.ActivityResultRegistry;

import contract.ActivityResultContract;

public final class ActivityResultObserver implements p_2 {
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;
    
    public ActivityResultObserver(ActivityResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }
    
    @Override
    public final void e(r_2 owner, Lifecycle.Event event) {
        if (Lifecycle.Event.ON_START == event) {
            // The entry is installed before the held results are delivered below.
            registry.callbacks.put(key, new ActivityResultEntry(callback, contract));
            // Deliver any results that arrived while the owner was stopped.
            if (registry.pendingResults.containsKey(key)) {
                Object o = registry.pendingResults.get(key);
                // Removed before the callback runs so each held result is delivered only once.
                registry.pendingResults.remove(key);
                callback.onResult(o);
            }
            Bundle pendingBundle = registry.pendingResultsBundle;
            // A result saved in the pending bundle under this key is removed from the bundle and
            // passed on as a new ActivityResult carrying the same code and data.
            ActivityResult activityResult = (ActivityResult) com.bumptech.glide.e.v(key, pendingBundle);
            if (activityResult != null) {
                pendingBundle.remove(key);
                callback.onResult(new ActivityResult(activityResult.data, activityResult.resultCode));
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            // Only the callback goes; the key and its request code remain registered until
            // destroy.
            registry.callbacks.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key); 
        }
    }
}
