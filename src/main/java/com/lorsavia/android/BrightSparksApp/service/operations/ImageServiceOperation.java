/*
 * Image download built on ServiceOperationImpl with no delegate and no parameters, so it is a GET
 * whose cache file is named from the url alone. On success, the cached file is decoded into the
 * view when returnData is set. The image delegate, when one is given, hears of success or failure
 * along with the url and the view.
 */
package com.lorsavia.android.BrightSparksApp.service.operations;

import android.graphics.BitmapFactory;

import com.lorsavia.android.BrightSparksApp.service.ImageServiceDelegate;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.widgets.WSImageView;

/**
 * Loads an image into the cache and, when it returns data, into its view.
 */
public class ImageServiceOperation extends ServiceOperationImpl {

  private WSImageView          imageView;
  private ImageServiceDelegate imageDelegate;

  private ImageServiceOperation( WSImageView imageView, LorsaviaService service, String imageUrl, ImageServiceDelegate imageDelegate ) {
    super(service, null, imageUrl, null);
    this.imageView = imageView;
    this.imageDelegate = imageDelegate;
  }

  public static ImageServiceOperation createImageOperation( WSImageView imageView, LorsaviaService service, String imageUrl, ImageServiceDelegate imageDelegate ) {
    return new ImageServiceOperation(imageView, service, imageUrl, imageDelegate);
  }

  public static String getCacheFileName( String imageUrl ) {
    return getCacheFileName(imageUrl, null);
  }

  @Override
  protected void didFinish() {
    if (returnData && (imageView != null)) {
      // getCacheFileName(url) passes null parameters, which matches the name runRequest wrote,
      // since paramString is null here.
      imageView.setImageBitmap(BitmapFactory.decodeFile(getCacheFileName(url)));
    }
    if (imageDelegate != null) {
      imageDelegate.didFinishLoadingImage(url, imageView);
    }
  }

  @Override
  protected void didFail() {
    if (imageDelegate != null) {
      imageDelegate.didFailLoadingImage(url, imageView);
    }
  }
}
