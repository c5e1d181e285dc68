/*
 * Stand-in for the Google Play licensing library's server-managed policy (see LicenseChecker).
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    /**
     * Ignores both arguments, unlike the library, which keeps its state through them.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
