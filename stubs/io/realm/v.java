/*
 * Stand-in for the host's obfuscated Realm.Transaction.
 */
package io.realm;

public interface v {
    void e(w realm);
}
