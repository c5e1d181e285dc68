/*
 * Shared base for the app's screens. onCreate binds the service through ServiceConnectionHelper
 * and onDestroy unbinds it, so each bind is paired with one unbind over the activity's life.
 * onStart and onStop bracket the tracking session. The ServiceDelegate callbacks do nothing here,
 * and subclasses override the ones they need, as SplashActivity does with serviceConnected. The
 * intent builders put the EXTRA_ keys below, which the target screens read back, and
 * getUrlParameters splits a url's query string for callers.
 */
package com.lorsavia.android.BrightSparksApp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.ServiceConnectionHelper;
import com.lorsavia.android.BrightSparksApp.service.ServiceDelegate;
import com.lorsavia.android.BrightSparksApp.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: binds LorsaviaService while it lives, runs the Flurry session while
 * it shows, and tracks the notification message that opened it.
 */
public class LorsaviaActivity extends Activity implements ServiceDelegate {

	/**
	 * Keys of the extras that the intent builders below put; a screen reading them must use these
	 * same names.
	 */
	public static final String EXTRA_ARTICLE_ID = "articleId";
	public static final String EXTRA_FROM_REPLICA = "fromReplica";
	public static final String EXTRA_ARTICLE_IDS = "articleIds";
	public static final String EXTRA_ARTICLE_TITLE = "articleTitle";
	public static final String EXTRA_DOCUMENT_ID = "documentId";
	public static final String EXTRA_DOCUMENT_URL = "documentUrl";

	private ServiceConnectionHelper serviceConnectionHelper;
	/**
	 * Null until setLorsaviaService is called, and getLorsaviaService hands it out as is, so
	 * callers must allow for null.
	 */
	private LorsaviaService lorsaviaService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceConnectionHelper = new ServiceConnectionHelper(this);
		serviceConnectionHelper.doBindService();
		trackNotificationEngaged(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent rather than the one that
		// first created the activity.
		setIntent(intent);
		trackNotificationEngaged(intent);
	}

	private void trackNotificationEngaged(Intent intent) {
		Tracker.trackPushNotificationEngaged(getLorsaviaApp().getAndClearNotificationMsg(intent));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.startFlurryTracking(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.stopFlurryTracking(this);
	}

	@Override
	protected void onDestroy() {
		// Unbinding runs before super.onDestroy, so the binding made in onCreate is released while
		// the activity is still alive.
		serviceConnectionHelper.doUnbindService();
		super.onDestroy();
	}

	public LorsaviaApplication getLorsaviaApp() {
		return (LorsaviaApplication) getApplication();
	}

	public LorsaviaService getLorsaviaService() {
		return lorsaviaService;
	}

	public void setLorsaviaService(LorsaviaService lorsaviaService) {
		this.lorsaviaService = lorsaviaService;
	}

	/**
	 * The query parameters of url by name, each with its values in order; decode URL-decodes them.
	 */
	public Map<String, List<String>> getUrlParameters(String url, boolean decode)
			throws UnsupportedEncodingException {
		// Example: "page?x=1&x=a%20b&y" with decode gives x -> [1, a b] and y -> [""]. A url with
		// no '?' gives an empty map, while a bare trailing '?' gives one empty key with an empty
		// value.
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		int queryStart = url.indexOf('?');
		if (queryStart >= 0) {
			for (String param : url.substring(queryStart + 1).split("&")) {
				// The limit of 2 keeps any later '=' inside the value, so "k=a=b" gives key k and
				// value "a=b".
				String[] pair = param.split("=", 2);
				String key = decode ? URLDecoder.decode(pair[0], "UTF-8") : pair[0];
				String value = pair.length > 1 ? pair[1] : "";
				if (decode) {
					value = URLDecoder.decode(value, "UTF-8");
				}
				// Repeated keys share one list, so their values keep the order they have in the
				// url.
				if (!params.containsKey(key)) {
					params.put(key, new ArrayList<String>());
				}
				params.get(key).add(value);
			}
		}
		return params;
	}

	public Intent getArticleActivityIntent(String articleId, boolean fromReplica, String[] articleIds,
			String articleTitle) {
		Intent intent = new Intent(this, ArticleActivity.class);
		intent.putExtra(EXTRA_ARTICLE_ID, articleId);
		intent.putExtra(EXTRA_FROM_REPLICA, fromReplica);
		intent.putExtra(EXTRA_ARTICLE_IDS, articleIds);
		intent.putExtra(EXTRA_ARTICLE_TITLE, articleTitle);
		return intent;
	}

	public Intent getArticleListIntent(DocumentMetadata document) {
		return putDocument(new Intent(this, ArticleListActivity.class), document);
	}

	public Intent getReplicaActivityIntent(DocumentMetadata document) {
		return putDocument(new Intent(this, ReplicaActivity.class), document);
	}

	private Intent putDocument(Intent intent, DocumentMetadata document) {
		intent.putExtra(EXTRA_DOCUMENT_ID, document.getDocumentId());
		intent.putExtra(EXTRA_DOCUMENT_URL, document.getUrl());
		return intent;
	}

	@Override
	public void didFinishServiceOperation(WSBase data, int id) {
	}

	@Override
	public void didFailServiceOperation(WSBase data, int id) {
	}

	@Override
	public void serviceConnected() {
	}

	@Override
	public void serviceDisconnected() {
	}
}
