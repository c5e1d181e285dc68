/*
 * Checks how the application turns custom-scheme links into screen intents. The @Before installs a
 * three-document collection (May authorized, non-replica and with articles; April authorized;
 * March with no authorized flag) and brings up the tab activity with its first screen, so
 * getIntentForUrl has both a collection and a tab host to work with. Each test asserts the
 * activity class an intent targets and the current document, page and folio the lookup leaves on
 * the application.
 */
package com.lorsavia.android.BrightSparksApp;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorsavia.android.BrightSparksApp.activities.ArticleActivity;
import com.lorsavia.android.BrightSparksApp.activities.ArticleListActivity;
import com.lorsavia.android.BrightSparksApp.activities.BrowserActivity;
import com.lorsavia.android.BrightSparksApp.activities.LibraryActivity;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.android.BrightSparksApp.activities.ReplicaActivity;
import com.lorsavia.android.BrightSparksApp.activities.SplashActivity;
import com.lorsavia.android.BrightSparksApp.util.BrowserWebViewClient;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	/**
	 * Every link starts with this prefix; the rest is either a keyword such as library or
	 * external/, or a document url.
	 */
	private static final String SCHEME = "lorsaviabrightsparks://";

	@Before
	public void startApp() throws Exception {
		// The stored urls differ in case and trailing slash from the links used below, so the
		// tests also show that lookups ignore both.
		app().setCollection(AppHost.fromJson("{\"collection\":\"bright_sparks\",\"documents\":["
				+ "{\"url\":\"/brightsparks/May\",\"documentId\":5,\"authorized\":true,\"nonReplica\":true,\"hasArticles\":true},"
				+ "{\"url\":\"/brightsparks/april/\",\"documentId\":4,\"authorized\":true},"
				+ "{\"url\":\"/brightsparks/march\",\"documentId\":3}]}", CollectionMetadata.class));
		AppHost.startTabs();
	}

	/**
	 * Compares class names, because an intent carries a component name and not a class.
	 */
	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void libraryAndExternalLinksOpenTheirScreens() {
		assertOpens(LibraryActivity.class, app().getIntentForUrl(SCHEME + "library"));
		// Everything after external/, query included, is expected to come back unchanged as the
		// browser address.
		Intent browser = app().getIntentForUrl(SCHEME + "external/http://example.com/News?id=A");
		assertOpens(BrowserActivity.class, browser);
		assertEquals("http://example.com/News?id=A", app().getBrowserUrl());

		// Building the browser screen from that intent proves the address reaches its WebView and
		// that the view uses BrowserWebViewClient.
		BrowserActivity opened = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		WebView view = (WebView) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://example.com/News?id=A", shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).getWebViewClient() instanceof BrowserWebViewClient);
	}

	@Test
	public void anAuthorizedDocumentOpensItsArticleListOrReplica() {
		// May is non-replica with articles, so an articleid opens ArticleActivity with the id as a
		// string extra and makes document 5 current.
		Intent article = app().getIntentForUrl(SCHEME + "brightsparks/may?articleid=12");
		assertOpens(ArticleActivity.class, article);
		assertEquals("12", article.getStringExtra(LorsaviaActivity.EXTRA_ARTICLE_ID));
		assertEquals(5, app().getCurrentDocument().getDocumentId());

		// Upper case and a trailing slash still find May; without articleid it opens the article
		// list and the current page drops back to -1.
		assertOpens(ArticleListActivity.class, app().getIntentForUrl(SCHEME + "BrightSparks/MAY/"));
		assertEquals(-1, app().getCurrentPage());

		// April is a replica document, so pg=4 opens ReplicaActivity and sets the current page to
		// 4; the document id extra also reads 4 here.
		Intent replica = app().getIntentForUrl(SCHEME + "brightsparks/april?pg=4");
		assertOpens(ReplicaActivity.class, replica);
		assertEquals(4, replica.getIntExtra(LorsaviaActivity.EXTRA_DOCUMENT_ID, 0));
		assertEquals(4, app().getCurrentPage());
		// A folio is kept as written, and a link with no query resets the page to -1 while making
		// the April object the url lookup returns current.
		assertOpens(ReplicaActivity.class, app().getIntentForUrl(SCHEME + "brightsparks/april?folio=iv"));
		assertEquals("iv", app().getCurrentFolio());
		assertOpens(ReplicaActivity.class, app().getIntentForUrl(SCHEME + "brightsparks/april"));
		assertEquals(-1, app().getCurrentPage());
		assertSame(app().getDocumentMetadata("/brightsparks/april"), app().getCurrentDocument());
	}

	@Test
	public void anUnauthorizedOrUnknownDocumentGivesNoIntentAndNotificationsFallBackToTheSplash() {
		// March has no authorization and June is not in the collection, so both give null, while
		// the notification variant falls back to SplashActivity with ACTION_MAIN.
		assertNull(app().getIntentForUrl(SCHEME + "brightsparks/march?pg=2"));
		assertNull(app().getIntentForUrl(SCHEME + "brightsparks/june"));
		Intent fallback = app().getIntentForNotification(SCHEME + "brightsparks/march");
		assertOpens(SplashActivity.class, fallback);
		assertEquals(Intent.ACTION_MAIN, fallback.getAction());
	}

	@Test
	public void articleIdWinsOverPageAndPageOverFolio() {
		// With all three parameters the articleid wins; after the folio is cleared, a link with
		// folio and pg opens the replica at page 2 and leaves the folio null, so pg beats folio.
		assertOpens(ArticleActivity.class, app().getIntentForUrl(SCHEME + "brightsparks/april?folio=x&pg=2&articleid=9"));
		app().setCurrentFolio(null);
		assertOpens(ReplicaActivity.class, app().getIntentForUrl(SCHEME + "brightsparks/april?folio=x&pg=2"));
		assertEquals(2, app().getCurrentPage());
		assertNull(app().getCurrentFolio());
	}
}
