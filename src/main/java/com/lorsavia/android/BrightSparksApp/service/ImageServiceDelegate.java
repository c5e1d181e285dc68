/*
 * Callbacks telling a caller whether the image at a URL loaded into the given WSImageView.
 */
package com.lorsavia.android.BrightSparksApp.service;

import com.lorsavia.android.BrightSparksApp.widgets.WSImageView;

public interface ImageServiceDelegate {

  public void didFinishLoadingImage(String url, WSImageView imageView);
  public void didFailLoadingImage(String url, WSImageView imageView);
}
