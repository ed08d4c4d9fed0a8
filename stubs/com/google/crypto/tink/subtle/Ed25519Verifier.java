/*
 * Stand-in for the host's Ed25519 verifier: hands on to Tink's Ed25519Verify and answers false for
 * a signature that does not verify.
 */
package com.google.crypto.tink.subtle;

import java.security.GeneralSecurityException;

public final class Ed25519Verifier {
    private Ed25519Verifier() {
    }

    public static boolean verify(byte[] message, byte[] signature, byte[] publicKey) {
        try {
            new Ed25519Verify(publicKey).verify(signature, message);
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException rejected) {
            return false;
        }
    }
}
