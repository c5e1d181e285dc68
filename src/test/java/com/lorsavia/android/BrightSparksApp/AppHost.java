package com.lorsavia.android.BrightSparksApp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.lorsavia.android.BrightSparksApp.activities.LibraryActivity;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaTabActivity;
import com.lorsavia.android.BrightSparksApp.service.LorsaviaService;
import com.lorsavia.backend.StubBackend;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a run under Robolectric: the service binder, the stub backend, waiting.
 */
public final class AppHost {

	/**
	 * Shared by fromJson, so every test builds its response objects with the same Gson settings.
	 */
	public static final Gson GSON = new Gson();

	public static LorsaviaApplication app() {
		return (LorsaviaApplication) RuntimeEnvironment.getApplication();
	}

	/** Lets bindService hand out the real LorsaviaService, as a device would. */
	public static LorsaviaService registerService() {
		LorsaviaService service = Robolectric.buildService(LorsaviaService.class).create().get();
		// Without this, Robolectric's bindService connects no binder, and ServiceConnectionHelper
		// never receives the service.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), LorsaviaService.class),
				service.onBind(new Intent()));
		return service;
	}

	/** Runs the services that the app started, each with its intent, as a device would. */
	public static void runStartedServices() throws Exception {
		// Idles first so services started by pending main-looper work are queued before the loop
		// drains them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// A service started here may start others; the loop keeps taking them until none are left.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
					.create().startCommand(0, 1);
		}
	}

	/** A screen of the app with LorsaviaService bound through ServiceConnectionHelper. */
	public static LibraryActivity boundScreen() throws Exception {
		registerService();
		final LibraryActivity screen = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		// The binding completes on the main looper, so the service stays null until waitFor idles
		// it.
		waitFor(() -> screen.getLorsaviaService() != null);
		return screen;
	}

	/** The stub backend on the port of the app's wsBaseUrl, serving folder. */
	public static StubBackend startBackend(File folder) throws Exception {
		// The backend listens on the port named in wsBaseUrl so the app's own requests reach it
		// unchanged. A wsBaseUrl without an explicit port gives -1 here.
		StubBackend backend = new StubBackend(folder, URI.create(app().getString(R.string.wsBaseUrl)).getPort());
		backend.start();
		return backend;
	}

	public static String baseUrl() {
		return app().getString(R.string.wsBaseUrl);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10000 ms of wall-clock time. The condition is checked before any idling,
		// so one that already holds returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The short sleep lets background threads, such as the stub backend's, make progress
			// between idles.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * LorsaviaTabActivity up as after the start, its current tab's screen started by the host, as
	 * Robolectric leaves that to it.
	 */
	public static LorsaviaTabActivity startTabs() throws Exception {
		registerService();
		LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
		// Robolectric's TabHost does not start the tab's activity, so the current tab's content
		// intent names the screen to build by hand.
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Activity child = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName())
				.asSubclass(Activity.class), tab).setup().get();
		shadowOf(tabs).setCurrentActivity(child);
		return tabs;
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	public static File write(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		// Creates missing folders, so a path like "documents/7/articles/intro" can be written into
		// an empty folder.
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}
}
