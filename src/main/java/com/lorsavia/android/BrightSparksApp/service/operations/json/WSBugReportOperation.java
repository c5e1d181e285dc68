package com.lorsavia.android.BrightSparksApp.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.operations.JSONServiceOperation;

/**
 * Posts a bug report. It is sent at once, outside the service's queue, because the process usually
 * ends right after a crash.
 */
public class WSBugReportOperation extends JSONServiceOperation {

  public static enum BugType {
    EXCEPTION
  }

  private static final long SEND_TIMEOUT_MILLIS = 10000;

  private WSBugReportOperation( String url, String paramString ) {
    // No service and no delegate: it is never queued, and no one is told when it ends.
    super(null, null, url, paramString);
  }

  public static WSBugReportOperation createBugReportOperation( Context context, String packageName, String versionName,
                                                               String osRelease, String title, String stackTrace, BugType type ) {
    // The encoded query, without '?', becomes the POST body.
    String params = new Uri.Builder().appendQueryParameter("packageName", packageName)
        .appendQueryParameter("versionName", versionName).appendQueryParameter("osRelease", osRelease)
        .appendQueryParameter("title", title).appendQueryParameter("stackTrace", stackTrace)
        .appendQueryParameter("type", type.name()).build().getEncodedQuery();
    final WSBugReportOperation operation = new WSBugReportOperation(getServiceUrl(context, "/bugreport"), params);
    operation.setReturnData(false);
    // Not run by the service, so it takes the client itself.
    operation.setHttpClient(LorsaviaService.getHttpClient());
    // Sent on a thread of its own, as the crashing thread may be the main thread, and waited for.
    Thread sender = new Thread() {
      public void run() {
        operation.runRequest();
      }
    };
    sender.start();
    try {
      // Waits at most 10 seconds; on timeout the operation is returned while still sending.
      sender.join(SEND_TIMEOUT_MILLIS);
    } catch (InterruptedException e) {
      // The interrupt flag is set again for the caller.
      Thread.currentThread().interrupt();
    }
    return operation;
  }
}
