/*
 * Stand-in for the Google Play licensing library's obfuscator type (see AESObfuscator).
 */
package com.android.vending.licensing;

public interface Obfuscator {

    public String obfuscate(String original);

    public String unobfuscate(String obfuscated) throws ValidationException;
}
