/*
 * Stand-in for the Google Play licensing library's exception for data that fails to unobfuscate.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
