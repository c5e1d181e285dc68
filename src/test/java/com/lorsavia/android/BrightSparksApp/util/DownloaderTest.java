/*
 * Checks the Downloader, which queues the articles, page images, thumbnails and page links of a
 * document, fetches them one at a time into the cache, and reports each result through a listener.
 * Setup serves "{}" at every path of document 7 with two pages and gets the service from a bound
 * screen. The listener appends "one", "failed" or "all" to heard, so tests can assert the exact
 * order of callbacks.
 */
package com.lorsavia.android.BrightSparksApp.util;

import static com.lorsavia.android.BrightSparksApp.AppHost.baseUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.android.BrightSparksApp.service.operations.ImageServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperationImpl;
import com.lorsavia.backend.StubBackend;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubBackend backend;
	private LorsaviaService service;
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Id 7 matches the documents/7 paths the backend serves.
	 */
	private final DocumentMetadata doc = AppHost.fromJson("{\"documentId\":7}", DocumentMetadata.class);

	private final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
		public void didFinishAllDownloads() {
			heard.add("all");
		}

		public void didFinishSingleDownload() {
			heard.add("one");
		}

		public void didFailDownload() {
			heard.add("failed");
		}
	};

	@Before
	public void serveIssue() throws Exception {
		File root = folder.newFolder("backend");
		for (String path : new String[] { "img/p1.jpg", "img/tn1.jpg", "img/p2.jpg", "img/tn2.jpg", "documents/7/articles/a1",
				"documents/7/articles/a2", "documents/7/pages/1/links", "documents/7/pages/2/links" }) {
			AppHost.write(root, path, "{}");
		}
		backend = AppHost.startBackend(root);
		service = AppHost.boundScreen().getLorsaviaService();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Builds page metadata for pages 1..count; for example pages(2) gives image p1 and thumbnail
	 * tn1 for page 1, and p2 and tn2 for page 2.
	 */
	private List<PageMetadata> pages(int count) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 1; i <= count; i++) {
			json.append(i > 1 ? "," : "").append("{\"image\":\"").append(baseUrl()).append("/img/p").append(i)
					.append(".jpg\",\"tnImage\":\"").append(baseUrl()).append("/img/tn").append(i)
					.append(".jpg\",\"pageNumber\":").append(i).append("}");
		}
		return Arrays.asList(AppHost.fromJson(json.append("]").toString(), PageMetadata[].class));
	}

	private Downloader downloader() {
		return new Downloader(doc, listener, AppHost.app(), service);
	}

	@Test
	public void downloadsEveryFileOfAnIssueIntoTheCache() throws Exception {
		Downloader downloader = downloader();
		// Expects 8 items: 2 articles plus, for each of the 2 pages, an image, a thumbnail and a
		// links file.
		assertEquals(8, downloader.downloadIssue(Arrays.asList("a1", "a2"), pages(2), null));
		downloader.startDownload();
		AppHost.waitFor(() -> heard.contains("all"));
		assertEquals(Arrays.asList("one", "one", "one", "one", "one", "one", "one", "one", "all"), heard);
		// When all items are finished, progress equals the number queued.
		assertEquals(8, downloader.getProgress());
		assertTrue(new File(ImageServiceOperation.getCacheFileName(baseUrl() + "/img/tn2.jpg")).exists());
		assertTrue(new File(ServiceOperationImpl.getCacheFileName(baseUrl() + "/documents/7/pages/2/links", null)).exists());
	}

	@Test
	public void cachedItemsCountAsDoneAndAMissingOneFailsWithoutStopping() throws Exception {
		// Creates an empty cache file for page 1's image so that the downloader treats it as
		// already done.
		File cached = new File(ImageServiceOperation.getCacheFileName(baseUrl() + "/img/p1.jpg"));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		Downloader downloader = downloader();
		// Five items are queued (2 articles, plus image, thumbnail and links for one page). The
		// cached image leaves 4 to fetch and sets progress to 1 at the start. The missing article
		// gives "failed", but the rest still run and "all" still comes.
		assertEquals(4, downloader.downloadIssue(Arrays.asList("missing", "a1"), pages(1), null));
		assertEquals(1, downloader.getProgress());
		downloader.startDownload();
		AppHost.waitFor(() -> heard.contains("all"));
		assertEquals(Arrays.asList("one", "failed", "one", "one", "all"), heard);

		heard.clear();
		downloader = downloader();
		// The first part cached a1, so only the missing article is left to fetch; its failure is
		// reported, and "all" still follows.
		assertEquals(1, downloader.downloadArticles(Arrays.asList("a1", "missing")));
		downloader.startDownload();
		AppHost.waitFor(() -> heard.contains("all"));
		assertEquals(Arrays.asList("failed", "all"), heard);
	}

	@Test
	public void cancelStartsNothingAfterTheRunningDownload() throws Exception {
		Downloader downloader = downloader();
		assertEquals(2, downloader.downloadArticles(Arrays.asList("a1", "a2")));
		downloader.startDownload();
		// Cancelling right after the start lets the running download finish (a1 gets cached), but
		// a2 is never started.
		downloader.cancelDownload();
		AppHost.waitFor(() -> heard.contains("one"));
		// Waits and then drains the main looper, so that any late callback would have been
		// delivered before the test asserts that none came.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("one"), heard);
		assertTrue(new File(ServiceOperationImpl.getCacheFileName(baseUrl() + "/documents/7/articles/a1", null)).exists());
	}
}
