/*
 * Common supertype of activity-result contracts, as stored in an ActivityResultEntry.
 */
package results;

public abstract class ResultContractBase {
}
