/*
 * Stand-in for the device attestation service: authorize adds no attestation to the control
 * request, and invalidate has no attested session to forget.
 */
package com.lantenex.player.eagle;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

final class HardwareAttestationClient {
    private HardwareAttestationClient() {
    }

    static void authorize(Context context, HttpURLConnection connection, URL url, String bootstrap, String appKey) {
    }

    static void invalidate(Context context, String appKey) {
    }
}
