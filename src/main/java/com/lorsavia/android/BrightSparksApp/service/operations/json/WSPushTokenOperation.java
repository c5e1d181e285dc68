/*
 * Builds a form POST carrying subscriberId and token, then the extra pairs. returnData is off, so
 * the answer is cached but the delegate gets no parsed result.
 */
package com.lorsavia.android.BrightSparksApp.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.android.BrightSparksApp.service.operations.JSONServiceOperation;

import java.util.Map;

/**
 * Posts the device's push token with the app's subscriber id, and any extra parameters.
 */
public class WSPushTokenOperation extends JSONServiceOperation {

  private WSPushTokenOperation( LorsaviaService service, ServiceDelegate delegate, String url, String paramString ) {
    super(service, delegate, url, paramString);
  }

  public static WSPushTokenOperation createPushTokenOperation( Context context, LorsaviaService service, ServiceDelegate delegate,
                                                               Map<String, String> extraParams, String token ) {
    // The application context is cast to LorsaviaApplication, so the context passed in must belong
    // to this app.
    LorsaviaApplication app = (LorsaviaApplication) context.getApplicationContext();
    Uri.Builder params = new Uri.Builder().appendQueryParameter("subscriberId", app.getSubscriberId())
        .appendQueryParameter("token", token);
    if (extraParams != null) {
      // appendQueryParameter encodes each key and value and adds them in the map's iteration
      // order; an extra key equal to subscriberId or token is added again rather than replacing
      // the first one.
      for (Map.Entry<String, String> param : extraParams.entrySet()) {
        params.appendQueryParameter(param.getKey(), param.getValue());
      }
    }
    WSPushTokenOperation operation = new WSPushTokenOperation(service, delegate, getServiceUrl(context, "/push/token"),
        params.build().getEncodedQuery());
    operation.setReturnData(false);
    return operation;
  }
}
