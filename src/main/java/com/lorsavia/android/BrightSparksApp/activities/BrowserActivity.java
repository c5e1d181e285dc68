/*
 * Builds a WebView in code, gives it a BrowserWebViewClient tied to this activity, makes it the
 * whole screen and loads the browser url held by the application object.
 */
package com.lorsavia.android.BrightSparksApp.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorsavia.android.BrightSparksApp.util.BrowserWebViewClient;

/**
 * The in-app browser: shows the app's browser url.
 */
public class BrowserActivity extends LorsaviaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new BrowserWebViewClient(this));
		setContentView(webView);
		webView.loadUrl(getLorsaviaApp().getBrowserUrl());
	}
}
