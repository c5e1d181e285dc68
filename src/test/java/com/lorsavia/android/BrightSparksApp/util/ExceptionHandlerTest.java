/*
 * Checks the app's uncaught-exception handler. It posts a bug report to the backend's /bugreport,
 * then hands the exception to the handler that was installed before it. Reports are limited by
 * time-window counters that persist in the "timeRestrictions" preferences and are tied to a stored
 * VERSION. Setup replaces the static defaultHandler with a recorder through reflection, resets
 * those preferences and reloads the restrictions. Teardown puts the old handler back.
 */
package com.lorsavia.android.BrightSparksApp.util;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.backend.StubBackend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubBackend backend;
	private final List<Throwable> handedOn = new ArrayList<Throwable>();
	/**
	 * Holds the previous static handler so teardown can restore it.
	 */
	private Object installedBefore;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.startBackend(folder.getRoot());
		// the handler that was installed before this app's: a recording one
		installedBefore = set(ExceptionHandler.class, "defaultHandler", (Thread.UncaughtExceptionHandler) (t, e) -> handedOn.add(e));
		prefs().edit().clear().putInt("VERSION", 1).commit();
		ExceptionHandler.restoreRestrictions();
	}

	@After
	public void tearDown() throws Exception {
		set(ExceptionHandler.class, "defaultHandler", installedBefore);
		backend.stop();
	}

	/**
	 * Replaces a static field by reflection (hence the null target) and returns its old value, so
	 * callers can put it back.
	 */
	private static Object set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	private SharedPreferences prefs() {
		return app().getSharedPreferences("timeRestrictions", 0);
	}

	/**
	 * Throws on a fresh thread and joins it, so the handler has already run and posted before the
	 * test asserts. The argument must be a RuntimeException, or the cast itself throws instead.
	 */
	private void crash(Throwable e) throws Exception {
		Thread thread = new Thread(() -> {
			throw (RuntimeException) e;
		});
		thread.start();
		thread.join();
	}

	@Test
	public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
		RuntimeException e = new RuntimeException("boom", new IllegalStateException());
		crash(e);
		assertEquals(1, backend.getPosts().size());
		assertEquals("/bugreport", backend.getPosts().get(0)[0]);
		// The post body is form-encoded, so prefixing "?" lets Uri parse it as a query and read
		// each parameter.
		Uri report = Uri.parse("?" + backend.getPosts().get(0)[1]);
		assertEquals("class java.lang.RuntimeException caused by class java.lang.IllegalStateException",
				report.getQueryParameter("title"));
		assertTrue(report.getQueryParameter("stackTrace").contains("boom"));
		assertTrue(report.getQueryParameter("stackTrace").contains("Caused by: java.lang.IllegalStateException"));
		assertEquals("EXCEPTION", report.getQueryParameter("type"));
		assertEquals(app().getPackageName(), report.getQueryParameter("packageName"));
		assertEquals("1.0", report.getQueryParameter("versionName"));
		assertEquals(Build.VERSION.RELEASE, report.getQueryParameter("osRelease"));
		assertSame(e, handedOn.get(0));
	}

	@Test
	public void limitsHoldAcrossRestarts() throws Exception {
		// Three crashes give only two reports, but all three exceptions are handed on. Both
		// counters stand at 2 because they count sent reports only.
		for (int i = 0; i < 3; i++) {
			crash(new RuntimeException());
		}
		assertEquals(2, backend.getPosts().size());
		assertEquals(3, handedOn.size());
		assertEquals(2, prefs().getInt("actionsTaken0", 0));
		assertEquals(2, prefs().getInt("actionsTaken1", 0));

		// a new start with a fresh day but 4 reports this week
		prefs().edit().putLong("timeFrameStart0", 0).putInt("actionsTaken1", 4).commit();
		// Reloading reads the stored counters back. The day frame restarts, but the weekly count
		// of 4 keeps this crash from being posted.
		ExceptionHandler.restoreRestrictions();
		crash(new RuntimeException());
		assertEquals(2, backend.getPosts().size());

		// counters of another version are cleared and not read
		prefs().edit().putInt("VERSION", 0).commit();
		// A stored VERSION other than the app's makes the reload drop the saved counters.
		ExceptionHandler.restoreRestrictions();
		assertFalse(prefs().contains("actionsTaken1"));
	}

	@Test
	public void theDevProfileSendsNothing() throws Exception {
		final Resources resources = app().getResources();
		// Resources that answer "dev" for the profile string and pass every other lookup through.
		Resources dev = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.profile ? "dev" : resources.getString(id);
			}
		};
		// Swaps the application's static context for one that returns the dev resources. The
		// finally block restores it even if the crash helper fails.
		Object appContext = set(LorsaviaApplication.class, "appContext", new ContextWrapper(app()) {
			@Override
			public Resources getResources() {
				return dev;
			}
		});
		try {
			crash(new RuntimeException());
		} finally {
			set(LorsaviaApplication.class, "appContext", appContext);
		}
		// In the dev profile nothing is posted and no counter moves, but the exception is still
		// handed on.
		assertEquals(0, backend.getPosts().size());
		assertEquals(0, prefs().getInt("actionsTaken0", 0));
		assertEquals(1, handedOn.size());
	}

	@Test
	public void aWindowThatHasPassedStartsAfresh() {
		// A frame of 86400 seconds (one day) allowing 1 action; after doAction, checkRestriction
		// returns this frame as the limit that is reached.
		RestrictionFrame day = new RestrictionFrame(86400, 1, "one a day");
		TimeRestriction restriction = new TimeRestriction(new RestrictionFrame[] { day });
		restriction.doAction();
		assertSame(day, restriction.checkRestriction());
		// Moving the start back a full day (86400 × 1000 ms) expires the window, so the check
		// passes and resets the count to 0.
		day.timeFrameStart = System.currentTimeMillis() - 86400 * 1000L;
		assertNull(restriction.checkRestriction());
		assertEquals(0, day.actionsTaken);
	}
}
