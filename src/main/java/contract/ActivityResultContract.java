/*
 * Contract registered with an ActivityResultRegistry: the launch hands it to onLaunch, and the
 * observer stores it beside the key's callback.
 */
package contract;

import results.ResultContractBase;

public abstract class ActivityResultContract extends ResultContractBase {
}
