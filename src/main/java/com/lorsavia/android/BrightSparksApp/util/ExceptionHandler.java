/*
 * Installs a process-wide handler for uncaught exceptions that files a bug report with package and
 * device details, then passes the exception on to the handler that was installed before it.
 * Reports are limited by time windows whose counters persist in SharedPreferences. register must
 * run first: it keeps the previous handler, loads the saved counters, and gathers the package and
 * build fields that uncaughtException uses. The counters are saved after each report, so the
 * limits hold across process restarts.
 */
package com.lorsavia.android.BrightSparksApp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.service.operations.json.WSBugReportOperation;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    public static final String TAG = "ExceptionHandler";
    /**
     * The handler that was in place before register ran. It also serves as the registered flag,
     * and uncaughtException forwards every exception to it.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Register this exception handler to handle any uncaught exceptions in the
     * application. Any calls after the first are no-ops
     * 
     * @param context
     *            The application context
     * @return True if successful registration, False if already registered
     */
    public static boolean register(Context context)
    {
        boolean success = false;
        if (defaultHandler == null)
        {
            LogWrapper.d(TAG, "Register exception handler");
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Counters are loaded before this handler is installed, so a crash right after
            // registration is already checked against the saved limits. This uses the context from
            // LorsaviaApplication, not the argument.
            restoreRestrictions();
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

            // Extract some useful info
            PackageManager manager = context.getPackageManager();
            PackageInfo info;
            try
            {
                info = manager.getPackageInfo(context.getPackageName(), 0);
                packageName = info.packageName;
                versionName = info.versionName;
                osRelease = android.os.Build.VERSION.RELEASE;

                // Multi-line text logged with each uncaught exception. If the package lookup fails
                // it stays empty, and the package and version fields stay null.
                deviceInfo = "Version: " + info.versionName + "\nPackage Name: "
                        + info.packageName + "\nDevice Model: " + android.os.Build.MODEL
                        + "\nManufacturer: " + android.os.Build.MANUFACTURER
                        + "\nVersion Release:" + android.os.Build.VERSION.RELEASE + "\nBoard:"
                        + android.os.Build.BOARD + "\nBrand:" + android.os.Build.BRAND + "\nDevice:"
                        + android.os.Build.DEVICE + "\nDisplay:" + android.os.Build.DISPLAY
                        + "\nFingerprint:" + android.os.Build.FINGERPRINT + "\nHost:"
                        + android.os.Build.HOST + "\nID:" + android.os.Build.ID + "\nModel:"
                        + android.os.Build.MODEL + "\nProduct:" + android.os.Build.PRODUCT
                        + "\nTags:" + android.os.Build.TAGS + "\nTime:" + android.os.Build.TIME
                        + "\nType:" + android.os.Build.TYPE + "\nUser:" + android.os.Build.USER
                        + "\n";
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Should never occur
                e.printStackTrace();
            }

            LogWrapper.d(TAG, deviceInfo);

            success = true;
        }
        return success;
    }

    private static final int RESTRICTION_VERSION = 1;
    private static final String VERSION_KEY = "VERSION";
    private static final String TIME_FRAME_START_KEY = "timeFrameStart";
    private static final String ACTIONS_TAKEN_KEY = "actionsTaken";
    private static String packageName;
    private static String versionName;
    private static String osRelease;

    private static String PREFS_NAME = "timeRestrictions";
    private static String deviceInfo = "";

    /**
     * 86400 and 604800 are one day and one week in seconds, matching the notes. A report is sent
     * only when no frame is over its count. The order of the frames fixes the key suffixes 0 and 1
     * used in saveRestrictions.
     */
    private static TimeRestriction timeRestriction = new TimeRestriction(new RestrictionFrame[] {
            new RestrictionFrame(86400, 2, "Max 2 bugs a day."),
            new RestrictionFrame(604800, 4, "Max 4 bugs a week") });

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        try
        {
            LogWrapper.i(TAG, "Unhandled exception on " + t);
            LogWrapper.i(TAG, deviceInfo);

            Context context = LorsaviaApplication.getAppContext();
            // When the profile string equals dev, ignoring case, the exception is only logged and
            // nothing is sent.
            if (context.getString(R.string.profile).equalsIgnoreCase("dev"))
            {
                LogWrapper.d(TAG,
                        "Not sending exception to bug log because we are using the dev profile");
            }
            else
            {
                RestrictionFrame restrictionViolated = timeRestriction.checkRestriction();
                if (restrictionViolated == null)
                {

                    String stackTrace = StackTracePrinter.getStackTrace(e);
                    // The title is the throwable's class plus its direct cause, e.g. "class
                    // java.lang.IllegalStateException caused by class java.io.IOException". Deeper
                    // causes appear only in the stack trace.
                    String title = e.getClass().toString();
                    Throwable cause = e.getCause();

                    if (cause != null)
                    {
                        title += (" caused by " + cause.getClass().toString());
                    }

                    WSBugReportOperation.createBugReportOperation(context, packageName,
                            versionName, osRelease, title, stackTrace,
                            WSBugReportOperation.BugType.EXCEPTION);
                    // The report is counted and saved right after it is created, so the limit
                    // survives the process exit that follows.
                    timeRestriction.doAction();
                    saveRestrictions();
                }
                else
                {
                    LogWrapper.i(TAG,
                            "Cannot send anymore crashes: " + restrictionViolated.getNote());

                }
            }
        }
        catch (Exception s)
        {
            // Any failure while reporting is swallowed after the original exception's stack trace
            // is logged, so the forwarding below still happens.
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
        }
        finally
        {
            // re-throw critical exception further to the os (important)
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Writes the version and, for each frame i, the keys timeFrameStart<i> and actionsTaken<i>,
     * e.g. timeFrameStart0 and actionsTaken1. commit writes synchronously, which matters when this
     * is called from a crashing process.
     */
    public static void saveRestrictions()
    {
        Context context = LorsaviaApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(VERSION_KEY, RESTRICTION_VERSION);

        RestrictionFrame[] timeFrames = timeRestriction.getTimeFrames();

        for (int i = 0; i < timeFrames.length; i++)
        {
            editor.putLong(TIME_FRAME_START_KEY + i, timeFrames[i].timeFrameStart);
            editor.putInt(ACTIONS_TAKEN_KEY + i, timeFrames[i].actionsTaken);
        }

        editor.commit();
    }

    public static void restoreRestrictions()
    {
        Context context = LorsaviaApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        RestrictionFrame[] timeFrames = timeRestriction.getTimeFrames();

        // A missing version reads as 0, so the first run also clears the prefs. After a clear, the
        // in-memory frames keep their current values.
        int version = prefs.getInt(VERSION_KEY, 0);
        if (version != RESTRICTION_VERSION)
        {
            LogWrapper.d(TAG, "Old restriction version, removing old time restrictions");
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
        else
        {
            for (int i = 0; i < timeFrames.length; i++)
            {
                // Missing keys default to 0 for both the start time and the count.
                timeFrames[i].timeFrameStart = prefs.getLong(TIME_FRAME_START_KEY + i, 0);
                timeFrames[i].actionsTaken = prefs.getInt(ACTIONS_TAKEN_KEY + i, 0);
            }

        }
    }

}
