package com.lorsavia.android.BrightSparksApp.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ServerManagedPolicy;
import com.android.vending.licensing.ValidationException;

import java.util.UUID;

/**
 * Checks the Google Play license and caches a grant on the device, so later denials or server
 * errors still allow a licensed device.
 */
public class GoogleLicensingHandler
{
    private static final String LOG_TAG = "GLH";
    /** Your public licensing key obtained from the market */
    private static final String LICENSE_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";

    /**
     * Salt for the obfuscator.
     */
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Obfuscator
     */
    private Obfuscator obfuscator;

    /**
     * Preferences to store values in
     */
    public static final String PREFERENCES = "articleName";

    /**
     * No obfuscation
     */
    public static final String ACCESS_KEY = "collectionName";

    /**
     * Use an obfuscated description to store the information
     */
    public static final String OBFU_ACCESS_KEY = "issueIdentifier";

    /**
     * The context activity
     */
    private Activity activity;

    /**
     * Notifier that is notified according to the result of the license
     * verification
     */
    private LicenseNotifier notifier;

    /**
     * Google License callback
     */
    private LicenseCheckerCallback callback;

    public GoogleLicensingHandler(Activity activity, LicenseNotifier notifier)
    {
        this.activity = activity;
        this.notifier = notifier;
    }

    public void checkLicensing()
    {
        // Set up the obfuscator by generating an arbitrary string
        String deviceId = Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID);
        obfuscator = new AESObfuscator(SALT, activity.getPackageName(), deviceId);

        if (isCachedLicense())
        {
            notifier.onAllowed();
        }
        else
        {
            // Setup the callback that decides what to do when it hears back
            // from the server
            callback = new LicenseCallback();

            // Create the checker and pass the public key and callback
            LicenseChecker checker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
                    obfuscator), LICENSE_PUBLIC_KEY);

            // Check with the server
            checker.checkAccess(callback);
        }

    }

    /**
     * Whether this device should be allowed with its cached credentials
     * 
     * @return True if there are credentials, else False
     */
    public boolean isCachedLicense()
    {
        boolean result = false;
        SharedPreferences pref = activity.getSharedPreferences(PREFERENCES, 0);
        if (pref.contains(ACCESS_KEY) && pref.contains(OBFU_ACCESS_KEY))
        {
            String accessKey = pref.getString(ACCESS_KEY, "");
            String obfusKey = pref.getString(OBFU_ACCESS_KEY, "");

            try
            {
                result = accessKey.equals(obfuscator.unobfuscate(obfusKey));
            }
            catch (ValidationException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * When Google licensing allows this user to access the content, they will
     * be given a UUID that is stored with the device and always allowed from
     * then on.
     */
    private class LicenseCallback implements LicenseCheckerCallback
    {
        @Override
        public void allow()
        {
            SharedPreferences pref = activity.getSharedPreferences(PREFERENCES, 0);
            SharedPreferences.Editor edit = pref.edit();
            // Each key is written only when it is absent, and existing values are kept.
            String accessKey = UUID.randomUUID().toString();
            if (!pref.contains(ACCESS_KEY))
            {
                edit.putString(ACCESS_KEY, accessKey);
                edit.commit();
            }
            if (!pref.contains(OBFU_ACCESS_KEY))
            {
                String obfuscated = obfuscator.obfuscate(accessKey);
                edit.putString(OBFU_ACCESS_KEY, obfuscated);
                edit.commit();
            }
            notifier.onAllowed();
        }

        @Override
        public void dontAllow()
        {
            // A denial from the server still allows a device that holds a valid cached grant.
            if (isCachedLicense())
            {
                notifier.onAllowed();
            }
            else
            {
                notifier.onDisallowed();
            }
        }

        @Override
        public void applicationError(ApplicationErrorCode errorCode)
        {
            // Licensing errors behave the same way. The error code is logged only when there is no
            // cached grant.
            if (isCachedLicense())
            {
                notifier.onAllowed();
            }
            else
            {
                LogWrapper.d(LOG_TAG, "Error from server " + errorCode);
                notifier.onDisallowed();
            }
        }

    }

    /**
     * onAllowed may be called directly from checkLicensing when a cached grant exists, or
     * otherwise from the license callback.
     */
    public static interface LicenseNotifier
    {
        public void onAllowed();

        public void onDisallowed();
    }

}
