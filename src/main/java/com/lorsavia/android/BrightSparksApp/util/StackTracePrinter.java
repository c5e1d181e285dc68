package com.lorsavia.android.BrightSparksApp.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTracePrinter
{
    /**
     * The whole trace as printStackTrace writes it, causes included.
     */
    public static String getStackTrace(Throwable e)
    {
        StringWriter writer = new StringWriter();
        // The PrintWriter writes straight through, so no flush is needed.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
