/*
 * Tests LorsaviaService's operation queues using recording operations alongside real JSON and
 * image operations served by a stub backend. Recorded stands for a plain operation and
 * RecordedJson for a JSON one; both add their name to started when the service launches them, so
 * one list gives the launch order across both queues. The queue tests call the service straight
 * after registerService, while the first two tests reach it through a bound screen or
 * ServiceConnectionHelper.
 */
package com.lorsavia.android.BrightSparksApp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.activities.LibraryActivity;
import com.lorsavia.android.BrightSparksApp.service.operations.ImageServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.JSONServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperationImpl;
import com.lorsavia.android.BrightSparksApp.service.operations.json.WSArticleOperation;
import com.lorsavia.android.BrightSparksApp.widgets.WSImageView;
import com.lorsavia.backend.StubBackend;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LorsaviaServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubBackend backend;
	/**
	 * started lists names in launch order across both recorders; stopped lists names in the order
	 * stopOperation was called.
	 */
	private final List<String> started = new ArrayList<String>();
	private final List<String> stopped = new ArrayList<String>();

	/** An operation that only records what the service does with it. */
	private class Recorded implements ServiceOperation {
		final String name;
		String requester;
		boolean running;

		Recorded(String name) {
			this.name = name;
		}

		public void setRequester(String requester) {
			this.requester = requester;
		}

		public String getRequester() {
			return requester;
		}

		public void setHttpClient(HttpClient httpClient) {
		}

		public void startOperation() {
			running = true;
			started.add(name);
		}

		public boolean stopOperation() {
			stopped.add(name);
			// True only while the operation has not been started.
			return !running;
		}

		public String getUrl() {
			return name;
		}
	}

	private class RecordedJson extends JSONServiceOperation {
		final String name;

		RecordedJson(String name) {
			// startOperation below only records, so the operation never sends a request and the
			// null arguments are not used by this test.
			super(null, null, name, null);
			this.name = name;
		}

		public void startOperation() {
			started.add(name);
		}
	}

	@After
	public void stopBackend() {
		// Null when a test never started a backend.
		if (backend != null) {
			backend.stop();
		}
	}

	@Test
	public void boundServiceRunsAnOperationThatCachesAndParsesTheAnswer() throws Exception {
		// The stub serves this file as the article intro of document 7; the test then expects the
		// same text in the cache file named from the operation's url and parameters.
		AppHost.write(folder.getRoot(), "documents/7/articles/intro", "{\"title\":\"Intro\"}");
		backend = AppHost.startBackend(folder.getRoot());
		LorsaviaService service = AppHost.boundScreen().getLorsaviaService();
		final List<WSBase> results = new ArrayList<WSBase>();
		ServiceDelegate delegate = new Delegate() {
			public void didFinishServiceOperation(WSBase data, int id) {
				results.add(data);
			}
		};
		DocumentMetadata doc = AppHost.fromJson("{\"documentId\":7}", DocumentMetadata.class);
		WSArticleOperation operation = WSArticleOperation.createArticleContentOperation(AppHost.app(), service, delegate,
				doc, "intro", true);
		service.addOperationToQueue(operation, this);
		AppHost.waitFor(() -> results.size() == 1);
		assertNotNull(results.get(0));
		File cached = new File(ServiceOperationImpl.getCacheFileName(operation.getUrl(), operation.getParamString()));
		assertEquals("{\"title\":\"Intro\"}", ServiceOperationImpl.readFile(cached));
	}

	@Test
	public void aScreenGoneBeforeItsConnectionLetsItGoAndAPlainActivityNeedsNoDelegate() throws Exception {
		AppHost.registerService();
		// Created and destroyed before the connection arrives, the screen is expected to unbind it
		// and never hold the service.
		ActivityController<LibraryActivity> gone = Robolectric.buildActivity(LibraryActivity.class).create();
		gone.destroy();
		AppHost.waitFor(() -> shadowOf(AppHost.app()).getUnboundServiceConnections().size() == 1);
		assertNull(gone.get().getLorsaviaService());

		// A plain Activity that is not a ServiceDelegate still binds.
		final ServiceConnectionHelper plain = new ServiceConnectionHelper(Robolectric.setupActivity(Activity.class));
		plain.doBindService();
		AppHost.waitFor(() -> plain.isServiceIsBound());
	}

	@Test
	public void queuesRunTwoAtATimeInOrderWithFrontOfQueueFirst() {
		// Each queue runs two operations at once, so a and b start along with j1 and j2, while c,
		// d, e, j3 and j4 wait.
		LorsaviaService service = AppHost.registerService();
		Recorded a = new Recorded("a"), b = new Recorded("b");
		for (Recorded operation : new Recorded[] { a, b, new Recorded("c"), new Recorded("d") }) {
			service.addOperationToQueue(operation, this);
		}
		service.addOperationToFrontOfQueue(new Recorded("e"), this);
		for (String name : new String[] { "j1", "j2", "j3" }) {
			service.addOperationToQueue(new RecordedJson(name), this);
		}
		RecordedJson first = new RecordedJson("j4");
		service.addJsonOperationToFrontOfQueue(first, this);
		assertEquals("[a, b, j1, j2]", started.toString());

		// Ending a starts e, which went to the front, and ending b starts c; ending an operation
		// that was never queued starts nothing, so d waits.
		service.operationEnded(a);
		service.operationEnded(b);
		service.operationEnded(new Recorded("not queued"));
		assertEquals("[a, b, j1, j2, e, c]", started.toString());
		// j4 was still waiting, so ending it starts nothing.
		service.jsonOperationEnded(first);
		assertEquals("[a, b, j1, j2, e, c]", started.toString());
	}

	@Test
	public void cancellingDropsWaitingOperationsAndStopsRunningOnes() throws Exception {
		AppHost.write(folder.getRoot(), "img/cover.jpg", "jpeg");
		backend = AppHost.startBackend(folder.getRoot());
		LorsaviaService service = AppHost.registerService();
		Recorded mine = new Recorded("mine"), other = new Recorded("other");
		// mine and other run; waiting, next and the two image operations wait, split between the
		// requesters me and someone.
		service.addOperationToQueue(mine, "me");
		service.addOperationToQueue(other, "someone");
		service.addOperationToQueue(new Recorded("waiting"), "me");
		service.addOperationToQueue(new Recorded("next"), "someone");
		final List<String> loaded = new ArrayList<String>();
		String url = AppHost.baseUrl() + "/img/cover.jpg";
		service.addOperationToQueue(ImageServiceOperation.createImageOperation(null, service, url, new Images(loaded, "shown")),
				"someone");
		ImageServiceOperation cacheOnly = ImageServiceOperation.createImageOperation(null, service, url,
				new Images(loaded, "cacheOnly"));
		cacheOnly.setReturnData(false);
		service.addOperationToQueue(cacheOnly, "someone");

		// Waiting operations of me are stopped before running ones, giving the order waiting then
		// mine.
		service.cancelRequests("me");
		assertEquals("[waiting, mine]", stopped.toString());
		// Drops the image operation that returns data but keeps cacheOnly, whose returnData is
		// false.
		service.cancelImageRequests(url);
		service.operationEnded(mine);
		service.operationEnded(other);
		// Ending mine starts next; ending other starts cacheOnly, which records in loaded and not
		// in started.
		assertEquals("[mine, other, next]", started.toString());
		AppHost.waitFor(() -> !loaded.isEmpty());
		assertEquals("[cacheOnly]", loaded.toString());
	}

	/**
	 * Records its name on success and the name plus failed on failure, so the loaded list shows
	 * which image operation finished and how.
	 */
	private static class Images implements ImageServiceDelegate {
		final List<String> loaded;
		final String name;

		Images(List<String> loaded, String name) {
			this.loaded = loaded;
			this.name = name;
		}

		public void didFinishLoadingImage(String url, WSImageView imageView) {
			loaded.add(name);
		}

		public void didFailLoadingImage(String url, WSImageView imageView) {
			loaded.add(name + " failed");
		}
	}

	/**
	 * Empty callbacks, so the first test's anonymous subclass overrides only the result it needs.
	 */
	private static class Delegate implements ServiceDelegate {
		public void didFinishServiceOperation(WSBase data, int id) {
		}

		public void didFailServiceOperation(WSBase data, int id) {
		}

		public void serviceConnected() {
		}

		public void serviceDisconnected() {
		}
	}
}
