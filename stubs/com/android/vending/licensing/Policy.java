/*
 * Stand-in for the Google Play licensing library's policy type (see LicenseChecker).
 */
package com.android.vending.licensing;

/**
 * Declares no methods, unlike the library's Policy.
 */
public interface Policy {
}
