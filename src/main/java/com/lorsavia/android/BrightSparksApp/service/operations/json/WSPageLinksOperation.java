/*
 * Builds a GET for the links of one page of an issue. returnData keeps its default of true, so the
 * parsed JSON reaches the delegate.
 */
package com.lorsavia.android.BrightSparksApp.service.operations.json;

import android.content.Context;

import com.lorsavia.android.BrightSparksApp.adapters.PageAdapter;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.android.BrightSparksApp.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Fetches the links of one page of an issue.
 */
public class WSPageLinksOperation extends JSONServiceOperation {

  private WSPageLinksOperation( LorsaviaService service, ServiceDelegate delegate, String url ) {
    super(service, delegate, url, null);
  }

  public static WSPageLinksOperation createPageLinksOperation( Context context, LorsaviaService service, ServiceDelegate delegate,
                                                               DocumentMetadata document, int pageNumber, PageAdapter adapter ) {
    // Example: document 42 and page 3 give the base url followed by /documents/42/pages/3/links.
    // The page number is not checked, so 0 or a negative number goes into the path as written.
    return new WSPageLinksOperation(service, delegate, getServiceUrl(context, "/documents/" + document.getDocumentId()
        + "/pages/" + pageNumber + "/links"));
  }
}
