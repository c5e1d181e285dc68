/*
 * Receives Amazon Device Messaging callbacks as an intent service. The nested ADMReceiver routes
 * the platform's broadcasts to this class. A new registration id is stored in the shared AdmHelper
 * and then pushed to the backend. Each incoming message's extras go to the application, which
 * builds a notification from them.
 */
package com.lorsavia.android.BrightSparksApp.notification.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;

public class ADMIntentService extends ADMMessageHandlerBase {
  private static final String TAG = "ADMIntentService";

  public ADMIntentService() {
    // The base handler needs a name, and the class name is used.
    this(ADMIntentService.class.getName());
  }

  public ADMIntentService( String className ) {
    super(className);
  }

  public static class ADMReceiver extends ADMMessageReceiver {
    public ADMReceiver() {
      super(ADMIntentService.class);
    }
  }

  @Override
  protected void onRegistered( String newRegistrationId ) {
    Log.d(TAG, "adm returning registrationId");

    // Uses the shared AdmHelper; without a screen set up there, the id is only kept.
    AdmHelper admHelper = AdmHelper.getInstance();

    admHelper.setRegistrationId(newRegistrationId);

    admHelper.sendRegistrationIdToBackend();
  }

  @Override
  protected void onUnregistered( String registrationId ) {

  }

  @Override
  protected void onRegistrationError( String error ) {

  }

  @Override
  protected void onMessage( Intent intent ) {
    Bundle extras = intent.getExtras();
    // Falls back to the resource default text when the payload has no "default" key; the whole
    // bundle, not this text, is what is handed to sendNotification below.
    String messageText = extras.getString("default", getString(R.string.new_issue_default_message));

    if (messageText == null) {
      Log.w(TAG, "AdmIntentService:onMessage Unable to extract message data.");
    }

    LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
    app.sendNotification(extras);
  }
}
