/*
 * Stand-in for Amazon Device Messaging, the push service of Amazon devices, which these machines
 * cannot have. Registering issues an id on the device and delivers it to the app the way ADM does:
 * a REGISTRATION broadcast to the app, which its ADMMessageReceiver hands to its handler service.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFS_NAME = "adm_device";

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The id this device holds for the app, null until registered. */
    public String getRegistrationId() {
        return prefs().getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        // Here the id is made on the device at once; real ADM gets it from its servers.
        String registrationId = "amzn1.adm-registration." + UUID.randomUUID();
        prefs().edit().putString(EXTRA_REGISTRATION_ID, registrationId).commit();
        Intent registration = new Intent(ACTION_REGISTRATION);
        registration.setPackage(context.getPackageName());
        registration.addCategory(context.getPackageName());
        registration.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(registration);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
