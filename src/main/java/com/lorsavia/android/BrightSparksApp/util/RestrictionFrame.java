package com.lorsavia.android.BrightSparksApp.util;

/**
 * At most maxActions actions in a window of the given seconds; the window starts at
 * timeFrameStart and a new one starts once it has passed.
 */
public class RestrictionFrame
{
    private final long lengthMillis;
    private final int maxActions;
    private final String note;
    long timeFrameStart;
    int actionsTaken;

    public RestrictionFrame(int seconds, int maxActions, String note)
    {
        // Multiplied as long, so long windows do not overflow: 30 days is 2,592,000,000 ms, more
        // than an int holds.
        this.lengthMillis = seconds * 1000L;
        this.maxActions = maxActions;
        this.note = note;
    }

    /**
     * Starts a new window, with no actions taken, when the running one has passed.
     */
    void startWindowIfPassed(long now)
    {
        // timeFrameStart begins at 0, so the first call always starts a window.
        if (now - timeFrameStart >= lengthMillis)
        {
            timeFrameStart = now;
            actionsTaken = 0;
        }
    }

    boolean isLimitReached()
    {
        // A maxActions of 0 or less is always reached.
        return actionsTaken >= maxActions;
    }

    public String getNote()
    {
        return note;
    }
}
