/*
 * Launcher bound to one registry key and contract that hands launches to the registry. launch
 * looks up the key's request code, marks the key as launched, calls registry.onLaunch, and removes
 * the mark again if that call throws.
 */
package app.activityresult;

import android.content.Intent;

import activity.ActivityResultRegistry;

import contract.ActivityResultContract;

import launcher.ResultLauncher;

public final class RegisteredLauncher extends ResultLauncher {
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultContract contract;
    
    public RegisteredLauncher(ActivityResultRegistry registry, String key,ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }
  
    public final void launch(Intent input) {
        // A key without a request code has not been registered or has been unregistered, so launch
        // fails before touching registry state.
        if (registry.requestCodes.get(key) == null) {
            throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
        }
        int requestCode = registry.requestCodes.get(key);
        // Marked before onLaunch; if the launch throws, the mark is removed and the exception
        // rethrown so a failed launch leaves no launched key behind.
        registry.launchedKeys.add(key);
        try {
            registry.onLaunch(requestCode, contract, input);
        }catch(Exception e) {
            registry.launchedKeys.remove(key);
            throw e;
        }
    }

}
