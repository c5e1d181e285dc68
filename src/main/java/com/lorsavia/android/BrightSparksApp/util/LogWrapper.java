/*
 * Wraps android.util.Log. The two-argument level methods print only when the static isDebug flag
 * is set and the truncated tag is loggable at that level; the overloads that take an Exception
 * always print.
 */
package com.lorsavia.android.BrightSparksApp.util;

import android.util.Log;

public class LogWrapper
{

    /**
     * Static and shared by every caller. It is false by default, and constructing an instance sets
     * it back to false.
     */
    public static boolean isDebug;

    public LogWrapper()
    {
        isDebug = false;
    }

    /**
     * Cuts tags to 23 characters, the limit Log.isLoggable enforces on older Android versions;
     * e.g. a 30-character tag keeps its first 23.
     */
    private static String truncateTag(String tag)
    {
        String retVal;
        if (tag.length() > 23)
        {
            retVal = tag.substring(0, 23);
        }
        else
        {
            retVal = tag;
        }
        return retVal;
    }

    public static void d(String tag, String msg)
    {
        if (isDebug && Log.isLoggable(truncateTag(tag), Log.DEBUG))
        {
            Log.d(truncateTag(tag), msg);
        }
    }

    public static void i(String tag, String msg)
    {
        if (isDebug && Log.isLoggable(truncateTag(tag), Log.INFO))
        {
            Log.i(truncateTag(tag), msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if (isDebug && Log.isLoggable(truncateTag(tag), Log.ERROR))
        {
            Log.e(truncateTag(tag), msg);
        }
    }

    public static void v(String tag, String msg)
    {
        if (isDebug && Log.isLoggable(truncateTag(tag), Log.VERBOSE))
        {
            Log.v(truncateTag(tag), msg);
        }
    }

    public static void w(String tag, String msg)
    {
        if (isDebug && Log.isLoggable(truncateTag(tag), Log.WARN))
        {
            Log.w(truncateTag(tag), msg);
        }
    }

    public static String getStackTraceString(Exception e)
    {
        return Log.getStackTraceString(e);
    }

    /**
     * Unlike the two-argument e, this logs without checking isDebug or isLoggable, as does the w
     * overload below.
     */
    public static void e(String tag, String msg, Exception e)
    {
        Log.e(truncateTag(tag), msg, e);
    }

    public static void w(String tag, String msg, Exception e)
    {
        Log.w(truncateTag(tag), msg, e);
    }

    public static String getStackTraceString(Throwable e)
    {
        return Log.getStackTraceString(e);
    }
}
