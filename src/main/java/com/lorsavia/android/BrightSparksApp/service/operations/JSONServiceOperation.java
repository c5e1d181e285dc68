package com.lorsavia.android.BrightSparksApp.service.operations;

import android.content.Context;

import com.google.gson.Gson;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.io.IOException;

/**
 * A web-service call whose JSON answer is parsed into a WSBase for the delegate.
 */
public class JSONServiceOperation extends ServiceOperationImpl {

  /**
   * One Gson instance is shared by all operations.
   */
  private static final Gson     gson = new Gson();

  public JSONServiceOperation( LorsaviaService service, ServiceDelegate delegate, String url, String paramString ) {
    super(service, delegate, url, paramString);
  }

  /**
   * The web service's address of path, from the app's base address.
   */
  public static String getServiceUrl( Context context, String path ) {
    // The path is appended as given, so it must bring its own leading slash, as "/documents/…"
    // does.
    return context.getString(R.string.wsBaseUrl) + path;
  }

  @Override
  protected WSBase parseResult( File file ) throws IOException {
    // Parsed as WSBase itself, so only WSBase's fields are filled.
    return gson.fromJson(readFile(file), WSBase.class);
  }
}
