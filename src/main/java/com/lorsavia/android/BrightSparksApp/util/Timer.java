package com.lorsavia.android.BrightSparksApp.util;

/**
 * Starts when made; finish() stops it and sets duration in seconds.
 */
public class Timer
{
    private final long start = System.currentTimeMillis();
    public double duration;

    public void finish()
    {
        // 0 until finish is called; 1500 ms gives 1.5.
        duration = (System.currentTimeMillis() - start) / 1000.0;
    }
}
