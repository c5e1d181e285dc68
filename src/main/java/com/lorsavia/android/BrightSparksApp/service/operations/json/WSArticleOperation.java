/*
 * Builds a GET for one article's content. The article name is percent-encoded into the path, and
 * returnData decides whether the body is parsed for the delegate or only cached.
 */
package com.lorsavia.android.BrightSparksApp.service.operations.json;

import android.content.Context;
import android.net.Uri;

import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.android.BrightSparksApp.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Fetches the content of one article of an issue.
 */
public class WSArticleOperation extends JSONServiceOperation {

  private WSArticleOperation( LorsaviaService service, ServiceDelegate delegate, String url ) {
    super(service, delegate, url, null);
  }

  public static WSArticleOperation createArticleContentOperation( Context context, LorsaviaService service, ServiceDelegate delegate,
                                                                  DocumentMetadata document, String articleName, boolean returnData ) {
    // Example: document 42 and article "Front Page" give the base url followed by
    // /documents/42/articles/Front%20Page.
    WSArticleOperation operation = new WSArticleOperation(service, delegate, getServiceUrl(context, "/documents/"
        + document.getDocumentId() + "/articles/" + Uri.encode(articleName)));
    operation.setReturnData(returnData);
    return operation;
  }
}
