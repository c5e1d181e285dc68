/*
 * Registers the device with Google Cloud Messaging and keeps the token in the private gcm_prefs
 * preferences together with the app's version code, reusing it until that code changes. setup,
 * called with a LorsaviaActivity, fills in the context, client and activity that the other methods
 * rely on. It then loads the stored token and, if there is none, registers on an AsyncTask whose
 * main-thread completion sends the token. Sending queues a push-token operation at the head of the
 * activity's LorsaviaService queue. getInstance hands out one lazily created shared instance.
 */
package com.lorsavia.android.BrightSparksApp.notification.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.operations.json.WSPushTokenOperation;

import java.io.IOException;

public class GcmHelper {
  private static final String    TAG                            = "GcmHelper";


  /**
   * Empty until setup reads it from a string resource; register receives it as the sender id.
   */
  private String                 gcmApiKey                      = "";

  public static final String     EXTRA_MESSAGE                  = "message";
  /**
   * Key of the stored token; PROPERTY_APP_VERSION stores the version code it was saved under.
   */
  public static final String     PROPERTY_REG_ID                = "registration_id";
  private static final String    PROPERTY_APP_VERSION           = "appVersion";
  private static final int       PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


  private static final String    PREFS_NAME                     = "gcm_prefs";

  private static GcmHelper       instance                       = null;

  Context                        context;

  GoogleCloudMessaging           gcm;

  String                         registrationId;

  LorsaviaActivity              activity;

  private GcmHelper() {

  }

  private GcmHelper( Context context ) {
    this.context = context;
  }

  public static GcmHelper getInstance() {
    if (instance == null) {
      instance = new GcmHelper();
    }
    return instance;
  }

  /**
   * Must run before sendRegistrationIdToBackend, which dereferences activity;
   * getStoredRegistrationId returns an empty string, not null, when nothing usable is stored.
   */
  public void setup( LorsaviaActivity activity ) {
    context = activity.getLorsaviaApp().getApplicationContext();
    gcmApiKey = context.getString(R.string.gcmAPIKey);
    gcm = GoogleCloudMessaging.getInstance(context);
    registrationId = getStoredRegistrationId(context);
    this.activity = activity;
    if (registrationId.isEmpty()) {
      registerInBackground();
    }
  }


  /**
   * Returns true only for ConnectionResult.SUCCESS; for errors the user can resolve, it also shows
   * the Play Services dialog, whose outcome returns to the activity under request code
   * PLAY_SERVICES_RESOLUTION_REQUEST.
   */
  public boolean checkPlayServices( LorsaviaActivity activity ) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
      } else {
        Log.i(TAG, "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  private void storeRegistrationId( Context context, String regId ) {
    final SharedPreferences prefs = getGcmPreferences(context);
    int appVersion = getAppVersion(context);
    Log.i(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID, regId);
    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    // commit writes synchronously; this runs on the AsyncTask's worker thread.
    editor.commit();
  }

  private String getStoredRegistrationId( Context context ) {
    final SharedPreferences prefs = getGcmPreferences(context);
    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    if (registrationId.isEmpty()) {
      Log.i(TAG, "Registration not found.");
      return "";
    }
    // Example: a token saved under version 12 is discarded once the app reports 13, so setup
    // registers again; a missing stored version reads as Integer.MIN_VALUE.
    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      Log.i(TAG, "App version changed.");
      return "";
    }
    return registrationId;
  }

  public String getRegistrationId() {
    return registrationId;
  }

  /**
   * Registers off the main thread; on IOException registrationId stays empty, nothing is sent to
   * the backend and nothing is stored, so the next setup registers again.
   */
  private void registerInBackground() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground( Void... params ) {
        String msg = "";
        try {
          // setup normally creates gcm; if it is still null, this creates it on the worker thread.
          if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
          }
          // register blocks on the network, which is why it runs in doInBackground; the field is
          // written here on the worker thread and read later in logResult on the main thread.
          registrationId = gcm.register(gcmApiKey);
          msg = "Device registered, registration ID=" + registrationId;



          storeRegistrationId(context, registrationId);
        } catch (IOException ex) {
          msg = "Error :" + ex.getMessage();
        }
        return msg;
      }

      @Override
      protected void onPostExecute( String msg ) {
        logResult(msg);
      }

      protected void logResult( String msg ) {
        Log.d(TAG, msg);
        // onPostExecute runs this on the main thread, and only a non-empty token is sent.
        if (!registrationId.isEmpty()) {
          sendRegistrationIdToBackend();
        }
      }
    }.execute(null, null, null);
  }

  /**
   * A NameNotFoundException becomes a RuntimeException; any other exception is logged and the
   * version code reads as 0.
   */
  private int getAppVersion( Context context ) {
    int versionCode = 0;
    try {
      Log.d(TAG, "regid: getting appversion");
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionCode = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException("Could not get package name: " + e);
    } catch (Exception e) {
      Log.d(TAG, String.valueOf(e.getStackTrace()));
    }
    return versionCode;
  }

  private SharedPreferences getGcmPreferences( Context context ) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public void sendRegistrationIdToBackend() {
    Log.d(TAG, "Found regid = " + registrationId);

    String subscriberId = activity.getLorsaviaApp().getSubscriberId();
    LorsaviaService lorsaviaService = activity.getLorsaviaService();
    if (subscriberId != null) {
      // The helper itself is the requester whose toString tags the operation for cancelRequests.
      lorsaviaService.addOperationToFrontOfQueue(WSPushTokenOperation.createPushTokenOperation(activity.getBaseContext(), lorsaviaService, activity, null, registrationId),
                                                  this);
    }
  }
}
