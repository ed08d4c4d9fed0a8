/*
 * Keeps the activity-result keys of one screen: request codes, launched keys, the live callbacks
 * and the results held while their owner is stopped. register ties a key to its owner's lifecycle
 * through an ActivityResultObserver; dispatchResult hands a result to the live callback or holds
 * it. onLaunch is left to the screen that owns the registry.
 */
package activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.r_2;
import androidx.lifecycle.t_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.activityresult.ActivityResult;
import app.activityresult.ActivityResultCallback;
import app.activityresult.ActivityResultEntry;
import app.activityresult.ActivityResultObserver;
import app.activityresult.LifecycleHolder;
import app.activityresult.RegisteredLauncher;
import contract.ActivityResultContract;

public abstract class ActivityResultRegistry {
    private static final String KEY_CODES = "KEY_COMPONENT_ACTIVITY_REGISTERED_RCS";
    private static final String KEY_NAMES = "KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS";
    private static final String KEY_LAUNCHED = "KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS";
    private static final String KEY_PENDING = "KEY_COMPONENT_ACTIVITY_PENDING_RESULT";
    private static final int FIRST_REQUEST_CODE = 0x10000;

    public final Map<String, Integer> requestCodes = new HashMap<>();
    public final Map<Integer, String> keys = new HashMap<>();
    public final ArrayList<String> launchedKeys = new ArrayList<>();
    public final Map<String, ActivityResultEntry> callbacks = new HashMap<>();
    public final Map<String, Object> pendingResults = new HashMap<>();
    public Bundle pendingResultsBundle = new Bundle();
    public final Map<String, LifecycleHolder> holders = new HashMap<>();

    public abstract void onLaunch(int requestCode, ActivityResultContract contract, Intent input);

    public final RegisteredLauncher register(String key, r_2 owner, ActivityResultContract contract,
                                             ActivityResultCallback callback) {
        t_2 lifecycle = owner.getLifecycle();
        if (lifecycle.isAtLeastStarted()) {
            throw new IllegalStateException("LifecycleOwner " + owner + " is attempting to register while current state is started. LifecycleOwners must call register before they are STARTED.");
        }
        if (!requestCodes.containsKey(key)) {
            int code = FIRST_REQUEST_CODE + requestCodes.size();
            while (keys.containsKey(code)) code++;
            requestCodes.put(key, code);
            keys.put(code, key);
        }
        LifecycleHolder holder = holders.get(key);
        if (holder == null) holder = new LifecycleHolder(lifecycle);
        ActivityResultObserver observer = new ActivityResultObserver(this, key, callback, contract);
        lifecycle.addObserver(observer);
        holder.queue.add(observer);
        holders.put(key, holder);
        return new RegisteredLauncher(this, key, contract);
    }

    public final void unregister(String key) {
        if (!launchedKeys.contains(key)) {
            Integer code = requestCodes.remove(key);
            if (code != null) keys.remove(code);
        }
        callbacks.remove(key);
        pendingResults.remove(key);
        pendingResultsBundle.remove(key);
        LifecycleHolder holder = holders.remove(key);
        if (holder != null) {
            for (Object observer : holder.queue) holder.lifecycle.removeObserver((ActivityResultObserver) observer);
            holder.queue.clear();
        }
    }

    /** Returns false when the request code belongs to no key of this registry. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = keys.get(requestCode);
        if (key == null) return false;
        launchedKeys.remove(key);
        ActivityResultEntry entry = callbacks.get(key);
        if (entry != null && entry.callback != null) {
            entry.callback.onResult(new ActivityResult(data, resultCode));
        } else {
            pendingResults.remove(key);
            pendingResultsBundle.putParcelable(key, new ActivityResult(data, resultCode));
        }
        return true;
    }

    public final void onSaveInstanceState(Bundle outState) {
        ArrayList<Integer> codes = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : requestCodes.entrySet()) {
            names.add(entry.getKey());
            codes.add(entry.getValue());
        }
        outState.putIntegerArrayList(KEY_CODES, codes);
        outState.putStringArrayList(KEY_NAMES, names);
        outState.putStringArrayList(KEY_LAUNCHED, new ArrayList<>(launchedKeys));
        outState.putBundle(KEY_PENDING, new Bundle(pendingResultsBundle));
    }

    public final void onRestoreInstanceState(Bundle savedState) {
        if (savedState == null) return;
        ArrayList<Integer> codes = savedState.getIntegerArrayList(KEY_CODES);
        ArrayList<String> names = savedState.getStringArrayList(KEY_NAMES);
        if (codes == null || names == null) return;
        ArrayList<String> launched = savedState.getStringArrayList(KEY_LAUNCHED);
        if (launched != null) launchedKeys.addAll(launched);
        Bundle pending = savedState.getBundle(KEY_PENDING);
        if (pending != null) pendingResultsBundle.putAll(pending);
        for (int index = 0; index < names.size(); index++) {
            String key = names.get(index);
            Integer stale = requestCodes.remove(key);
            if (stale != null) keys.remove(stale);
            requestCodes.put(key, codes.get(index));
            keys.put(codes.get(index), key);
        }
    }
}
