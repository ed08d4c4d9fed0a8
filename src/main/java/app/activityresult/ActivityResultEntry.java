/*
 * Immutable pairing of a callback with its contract, stored per key in the registry's callbacks
 * map when an owner starts.
 */
package app.activityresult;

import results.ResultContractBase;

public final class ActivityResultEntry {
    
    public ActivityResultEntry(ActivityResultCallback callback, ResultContractBase contract) {
        this.callback = callback;
        this.contract = contract;
    }
    public final ActivityResultCallback callback;
    public final ResultContractBase contract;
}
