/*
 * Checks a WebView client that copies pages and resources fetched over HTTP into a file cache and,
 * for a document marked offline, answers requests from that cache. Each test runs against a stub
 * backend serving files written into a temporary folder. The offline flag in the document metadata
 * decides which of the two behaviours the client shows. Cache files are located with
 * ServiceOperationImpl.getCacheFileName and an empty second argument. Because downloads run one
 * after another, tests wait for the cache file of a last page as proof that earlier ones are done.
 */
package com.lorsavia.android.BrightSparksApp.util;

import static com.lorsavia.android.BrightSparksApp.AppHost.baseUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperationImpl;
import com.lorsavia.backend.StubBackend;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CachingWebViewClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubBackend backend;
	private WebView view;

	@Before
	public void serve() throws Exception {
		AppHost.write(folder.getRoot(), "pages/a.html", "<p>A</p>");
		AppHost.write(folder.getRoot(), "pages/style.css", "p{}");
		AppHost.write(folder.getRoot(), "pages/last.html", "last");
		backend = AppHost.startBackend(folder.getRoot());
		view = new WebView(AppHost.app());
	}

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * Only the offline flag is set in the metadata, and the other two constructor arguments are
	 * null, so these tests exercise the client without them.
	 */
	private CachingWebViewClient client(boolean offline) {
		DocumentMetadata doc = AppHost.fromJson("{\"offline\":" + offline + "}", DocumentMetadata.class);
		return new CachingWebViewClient(doc, null, null);
	}

	private static File cacheFile(String url) {
		return new File(ServiceOperationImpl.getCacheFileName(url, ""));
	}

	private static String cached(String url) throws Exception {
		// Returns null rather than failing when the file is absent, so the poll in
		// cacheLastAndWait keeps waiting until the download has landed.
		return cacheFile(url).exists() ? ServiceOperationImpl.readFile(cacheFile(url)) : null;
	}

	/** Downloads run one after another: once this one is cached, the earlier ones are done. */
	private void cacheLastAndWait(CachingWebViewClient client) throws Exception {
		client.onPageFinished(view, baseUrl() + "/pages/last.html");
		AppHost.waitFor(() -> "last".equals(cached(baseUrl() + "/pages/last.html")));
	}

	@Test
	public void onlinePagesAndResourcesAreCachedOnce() throws Exception {
		CachingWebViewClient client = client(false);
		client.onPageFinished(view, baseUrl() + "/pages/a.html");
		// Online, the request is not intercepted (null lets the WebView load it itself), yet the
		// stylesheet still ends up cached, as asserted below.
		assertNull(client.shouldInterceptRequest(view, baseUrl() + "/pages/style.css"));
		// The client writes this response's body to the cache, and the check below shows that the
		// returned response can still be read in full afterwards.
		WebResourceResponse given = client.loadResourceCache(view, baseUrl() + "/pages/given.js",
				new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream("js".getBytes())));
		cacheLastAndWait(client);
		assertEquals("js", new String(given.getData().readAllBytes(), "UTF-8"));
		assertEquals("<p>A</p>", cached(baseUrl() + "/pages/a.html"));
		assertEquals("p{}", cached(baseUrl() + "/pages/style.css"));
		assertEquals("js", cached(baseUrl() + "/pages/given.js"));

		// The served page changes, but its cache file already exists, so finishing the page again
		// leaves the old copy in place.
		AppHost.write(folder.getRoot(), "pages/a.html", "changed");
		client.onPageFinished(view, baseUrl() + "/pages/a.html");
		cacheLastAndWait(client);
		assertEquals("<p>A</p>", cached(baseUrl() + "/pages/a.html"));
	}

	@Test
	public void longPathsMixpanelAndOtherSchemesAreNeverCached() throws Exception {
		CachingWebViewClient client = client(false);
		StringBuilder longName = new StringBuilder(baseUrl() + "/pages/");
		// Grows the URL one character at a time until its cache file name passes 255 characters, a
		// common limit on file name length; such a URL must not be cached.
		while (ServiceOperationImpl.getCacheFileName(longName.toString(), "").length() <= 255) {
			longName.append("x");
		}
		AppHost.write(folder.getRoot(), longName.substring(baseUrl().length()), "long");
		client.onPageFinished(view, longName.toString());
		// A Mixpanel tracking URL and a file: URL are both expected to be skipped.
		client.onPageFinished(view, "http://api.mixpanel.com/track?data=e30");
		client.onPageFinished(view, "file:///android_asset/a.html");
		cacheLastAndWait(client);
		assertFalse(cacheFile(longName.toString()).exists());
		assertFalse(cacheFile("http://api.mixpanel.com/track?data=e30").exists());
		assertFalse(cacheFile("file:///android_asset/a.html").exists());
	}

	@Test
	public void anOfflineDocumentIsServedFromTheCache() throws Exception {
		CachingWebViewClient online = client(false);
		online.onPageFinished(view, baseUrl() + "/pages/a.html");
		cacheLastAndWait(online);
		// With the backend down, the answer below can only come from the cache.
		backend.stop();

		CachingWebViewClient offline = client(true);
		WebResourceResponse answer = offline.shouldInterceptRequest(view, baseUrl() + "/pages/a.html");
		assertEquals("text/html", answer.getMimeType());
		assertEquals("<p>A</p>", new String(answer.getData().readAllBytes(), "UTF-8"));
		// The stylesheet was never cached in this test, so even the offline client leaves it to
		// the WebView.
		assertNull(offline.shouldInterceptRequest(view, baseUrl() + "/pages/style.css"));

		// On a load error the offline client loads the cached HTML itself, and keeps the page URL
		// as base URL so that relative links still resolve against it.
		offline.onReceivedError(view, -2, "offline", baseUrl() + "/pages/a.html");
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
		assertEquals(baseUrl() + "/pages/a.html", loaded.baseUrl);
		assertEquals("<p>A</p>", loaded.data);
		assertEquals("text/html", loaded.mimeType);
		// Restarts the backend so that the stop in the @After method acts on a running instance.
		backend = AppHost.startBackend(folder.getRoot());
	}
}
