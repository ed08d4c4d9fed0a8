/*
 * Launcher holding a registry and a key; it declares no behaviour of its own beyond keeping these
 * two references.
 */
package app.activityresult;

import results.ResultContractBase;

import activity.ActivityResultRegistry;

import launcher.ResultLauncher;

public final class PendingLauncher extends ResultLauncher {
    public final ActivityResultRegistry registry;
    public final String key;
    
    public PendingLauncher(ActivityResultRegistry registry, String key, ResultContractBase contract) {
        this.registry = registry;
        this.key = key;
    }
}
