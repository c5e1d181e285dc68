package com.lorsavia.android.BrightSparksApp.service.operations;

import org.apache.http.client.HttpClient;

/**
 * One request that LorsaviaService queues and runs.
 */
public interface ServiceOperation {

  public void setRequester( String requester );

  public String getRequester();

  /**
   * Needed before the request runs; runRequest executes with this client.
   */
  public void setHttpClient( HttpClient httpClient );

  /**
   * Runs the request off the main thread.
   */
  public void startOperation();

  /**
   * Stops the operation; true when it had not started yet, so a pending one can be dropped.
   */
  public boolean stopOperation();

  public String getUrl();
}
