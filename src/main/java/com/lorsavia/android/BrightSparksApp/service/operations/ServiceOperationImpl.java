/*
 * Base of every web-service request. startOperation marks the operation started and runs
 * runRequest on the shared AsyncTask thread pool. runRequest builds a GET when paramString is
 * empty and a form POST otherwise, saves the body to a cache file named by getCacheFileName and,
 * when returnData is set, parses it with parseResult into result. Back on the main thread,
 * didFinish or didFail runs unless stopOperation was called, and the service's operationEnded is
 * called in every case. setHttpClient must be called before the request runs.
 */
package com.lorsavia.android.BrightSparksApp.service.operations;

import android.os.AsyncTask;
import android.os.Process;

import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.android.BrightSparksApp.util.StringUtils;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Fetches its url (GET, or POST of its parameter string), writes the body to its cache file, then
 * tells its delegate on the main thread and the service that it has ended.
 */
public class ServiceOperationImpl implements ServiceOperation {

  protected LorsaviaService      service;
  protected ServiceDelegate      delegate;
  protected String               url;
  protected String               paramString;
  /**
   * When false, the body is still cached but parseResult is skipped, so result stays null for
   * didFinish.
   */
  protected boolean              returnData = true;
  protected WSBase               result;
  private String                 requester;
  private HttpClient             httpClient;
  private boolean                updateInBackground;
  /**
   * started, stopped and request are volatile because stopOperation runs on a different thread
   * from runRequest.
   */
  private volatile boolean       started;
  private volatile boolean       stopped;
  private volatile HttpUriRequest request;

  public ServiceOperationImpl( LorsaviaService service, ServiceDelegate delegate, String url, String paramString ) {
    this.service = service;
    this.delegate = delegate;
    this.url = url;
    this.paramString = paramString;
  }

  public void startOperation() {
    started = true;
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground( Void... params ) {
        if (updateInBackground) {
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        return runRequest();
      }

      @Override
      protected void onPostExecute( Boolean success ) {
        // A stopped operation gets neither callback, but operationEnded below still runs so the
        // service can let go of it.
        if (!stopped) {
          if (success) {
            didFinish();
          } else {
            didFail();
          }
        }
        service.operationEnded(ServiceOperationImpl.this);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The request itself, on the calling thread; true when the body was cached.
   */
  public boolean runRequest() {
    try {
      if (StringUtils.isEmpty(paramString)) {
        request = new HttpGet(url);
      } else {
        HttpPost post = new HttpPost(url);
        StringEntity entity = new StringEntity(paramString, "UTF-8");
        entity.setContentType("application/x-www-form-urlencoded");
        post.setEntity(entity);
        request = post;
      }
      // Checked after the request object is stored, so a stop that came before this point ends the
      // request here, and a stop that comes later can abort the stored request.
      if (stopped) {
        return false;
      }
      HttpResponse response = httpClient.execute(request);
      HttpEntity entity = response.getEntity();
      // Any status of 300 or more is a failure; the body is consumed first so the connection is
      // released.
      if (response.getStatusLine().getStatusCode() >= 300) {
        if (entity != null) {
          entity.consumeContent();
        }
        return false;
      }
      String fileName = getCacheFileName(url, paramString);
      // The name holds the url's path, so its folders must exist before the file is written.
      new File(fileName).getParentFile().mkdirs();
      writeStreamToFile(entity.getContent(), fileName);
      if (returnData) {
        result = parseResult(new File(fileName));
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * What the delegate is handed for the cached body; none by default.
   */
  protected WSBase parseResult( File file ) throws IOException {
    return null;
  }

  protected void didFinish() {
    if (delegate != null) {
      // Id 0 is always passed; result stays null unless a subclass's parseResult filled it.
      delegate.didFinishServiceOperation(result, 0);
    }
  }

  protected void didFail() {
    if (delegate != null) {
      delegate.didFailServiceOperation(null, 0);
    }
  }

  public boolean stopOperation() {
    stopped = true;
    HttpUriRequest running = request;
    if (running != null) {
      running.abort();
    }
    // True only when startOperation was never called; once the operation has started, its
    // callbacks are skipped through stopped instead.
    return !started;
  }

  /**
   * The url's scheme is dropped and the rest becomes a path under the app's cache folder, with a
   * hash of the parameters when there are any.
   */
  public static String getCacheFileName( String url, String params ) {
    String name = url.replaceFirst("^[a-zA-Z]+://", "").replace(':', '_');
    if (!StringUtils.isEmpty(params)) {
      name += "_" + Integer.toHexString(params.hashCode());
    }
    return new File(LorsaviaApplication.getAppContext().getCacheDir(), name).getPath();
  }

  public static String readFile( File file ) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(in, out);
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  public static void writeStreamToFile( InputStream in, String path ) throws IOException {
    OutputStream out = new FileOutputStream(path);
    try {
      copy(in, out);
    } finally {
      out.close();
    }
  }

  public static void copy( InputStream in, OutputStream out ) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    // Copies in 8 KB chunks until read returns -1; neither stream is closed here, which is left to
    // the callers.
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  public void setRequester( String requester ) {
    this.requester = requester;
  }

  public String getRequester() {
    return requester;
  }

  public void setHttpClient( HttpClient httpClient ) {
    this.httpClient = httpClient;
  }

  public String getUrl() {
    return url;
  }

  public String getParamString() {
    return paramString;
  }

  public void setUpdateInBackground( boolean updateInBackground ) {
    this.updateInBackground = updateInBackground;
  }

  public void setReturnData( boolean returnData ) {
    this.returnData = returnData;
  }

  public boolean isReturnData() {
    return returnData;
  }
}
