/*
 * Holds the device's Amazon Device Messaging registration in one lazily created shared instance.
 * setup, called from a LorsaviaActivity, creates the ADM client and reads any existing id. If
 * there is none, it starts registration, whose result arrives in ADMIntentService.onRegistered.
 * That callback stores the id here and calls sendRegistrationIdToBackend, which queues a
 * push-token operation on the activity's LorsaviaService.
 */
package com.lorsavia.android.BrightSparksApp.notification.adm;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.operations.json.WSPushTokenOperation;

public class AdmHelper {
  private static final String TAG = "AdmHelper";
  private static AdmHelper instance = null;
  Context                   context;
  private ADM               admClient;
  String                    registrationId;
  LorsaviaActivity         activity;

  private AdmHelper() {

  }

  private AdmHelper( Context context ) {
    this.context = context;
  }

  public static AdmHelper getInstance() {
    if (instance == null) {
      instance = new AdmHelper();
    }
    return instance;
  }

  public void setup( LorsaviaActivity activity ) {
    context = activity.getLorsaviaApp().getApplicationContext();
    admClient = new ADM(context);
    registrationId = admClient.getRegistrationId();
    this.activity = activity;
    // A null id and an empty id both mean unregistered; when an id already exists, setup sends
    // nothing itself.
    if (registrationId == null || registrationId.isEmpty()) {
      Log.d(TAG, "No regid found - adm will startRegister.");
      admClient.startRegister();
    }
  }


  /**
   * Checks at run time whether the ADM class can be loaded, returning false instead of failing
   * when it is absent.
   */
  public boolean checkAdmAvailable() {
    try {
      Class.forName("com.amazon.device.messaging.ADM");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Nothing is sent before setup() has stored an activity, or while there is no subscriber id;
   * the token operation jumps ahead of other queued work.
   */
  public void sendRegistrationIdToBackend() {
    Log.d(TAG, "Found regid = " + registrationId);
    if (activity == null) {
      return;
    }

    String subscriberId = activity.getLorsaviaApp().getSubscriberId();
    LorsaviaService lorsaviaService = activity.getLorsaviaService();
    if (subscriberId != null) {
      // Passes this helper as requester, so its toString tags the operation for
      // LorsaviaService.cancelRequests.
      lorsaviaService.addOperationToFrontOfQueue(WSPushTokenOperation.createPushTokenOperation(activity.getBaseContext(), lorsaviaService, activity, null, registrationId),
                                                  this);
    }
  }

  public String getRegistrationId() {
    return registrationId;
  }

  public void setRegistrationId( String registrationId ) {
    this.registrationId = registrationId;
  }

}
