/*
 * Small string helpers: a null-or-empty test that the service operations use, a bounded
 * search-and-replace, and random strings of letters and digits.
 */
package com.lorsavia.android.BrightSparksApp.util;

import java.security.SecureRandom;

public class StringUtils
{
    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    /**
     * Replaces at most max occurrences of search, from the start; a negative max replaces all.
     */
    public static String replace(String text, String search, String replacement, int max)
    {
        if (isEmpty(text) || isEmpty(search) || replacement == null || max == 0)
        {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        int found;
        // Each pass copies the text up to the match, then the replacement, and matches do not
        // overlap. Example: replace("a-b-c", "-", "+", 1) gives "a+b-c", and max -1 replaces both.
        while (max != 0 && (found = text.indexOf(search, start)) >= 0)
        {
            result.append(text, start, found).append(replacement);
            start = found + search.length();
            max--;
        }
        return result.append(text.substring(start)).toString();
    }

    public static String generateRandomString(int length)
    {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            // Each character is drawn by SecureRandom from the 62 letters and digits; length 0
            // gives an empty string.
            result.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return result.toString();
    }
}
