/*
 * Stand-in for the Google Play licensing library's checker. The licence server cannot be had here,
 * so this stand-in always refuses: every check answers dontAllow().
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String publicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Answers at once on the caller's thread; the library answers later.
        callback.dontAllow();
    }
}
