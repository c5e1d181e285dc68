package com.lorsavia.android.BrightSparksApp.util;

/**
 * Limits actions by several time frames at once, such as so many a day and so many a week.
 */
public class TimeRestriction
{
    private final RestrictionFrame[] timeFrames;

    public TimeRestriction(RestrictionFrame[] timeFrames)
    {
        this.timeFrames = timeFrames;
    }

    /**
     * Returns the first frame whose limit is reached in its running window, or null when another
     * action is allowed.
     */
    public RestrictionFrame checkRestriction()
    {
        long now = System.currentTimeMillis();
        for (RestrictionFrame frame : timeFrames)
        {
            // Windows are rolled first, so an expired window does not block.
            frame.startWindowIfPassed(now);
            if (frame.isLimitReached())
            {
                // The first frame in array order wins when several are full.
                return frame;
            }
        }
        return null;
    }

    /**
     * Counts one action in every frame.
     */
    public void doAction()
    {
        long now = System.currentTimeMillis();
        for (RestrictionFrame frame : timeFrames)
        {
            frame.startWindowIfPassed(now);
            // Counts without checking the limits; call checkRestriction first.
            frame.actionsTaken++;
        }
    }

    public RestrictionFrame[] getTimeFrames()
    {
        return timeFrames;
    }
}
