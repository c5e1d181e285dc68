/*
 * Stand-in for the Google Play licensing library (its licence server cannot be had here).
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    public void allow();

    public void dontAllow();

    public void applicationError(ApplicationErrorCode errorCode);

    /**
     * Empty here, unlike the library's codes.
     */
    public enum ApplicationErrorCode {
    }
}
