/*
 * Caller callbacks: operation success or failure with WSBase data and id, plus service connect and
 * disconnect.
 */
package com.lorsavia.android.BrightSparksApp.service;

import com.lorsavia.webreader.view.data.response.WSBase;

public interface ServiceDelegate {

  public void didFinishServiceOperation( WSBase data, int id );

  public void didFailServiceOperation( WSBase data, int id );

  public void serviceConnected();

  public void serviceDisconnected();
}
