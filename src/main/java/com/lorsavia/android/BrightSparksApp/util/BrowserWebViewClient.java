package com.lorsavia.android.BrightSparksApp.util;

import android.webkit.WebViewClient;

import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * The app's WebView client; it keeps the document, page map and screen that its pages belong to.
 */
public class BrowserWebViewClient extends WebViewClient
{
    protected DocumentMetadata metadata;
    protected String[] pageMap;
    protected LorsaviaActivity activity;

    /**
     * All three fields stay null.
     */
    public BrowserWebViewClient()
    {
    }

    /**
     * Only the screen is known; document and page map stay null.
     */
    public BrowserWebViewClient(LorsaviaActivity activity)
    {
        this.activity = activity;
    }

    public BrowserWebViewClient(DocumentMetadata metadata, String[] pageMap, LorsaviaActivity activity)
    {
        this.metadata = metadata;
        this.pageMap = pageMap;
        this.activity = activity;
    }
}
