/*
 * Covers the launcher screen and the tab activity behind it. The first test stores an email before
 * launch to show that creating the splash restores preferences and tracks an "app opened" event,
 * then waits for the licence check to refuse and finish the splash without starting another
 * screen. The second brings up the tab activity through AppHost.startTabs and checks that the
 * application records it and that the library is showing.
 */
package com.lorsavia.android.BrightSparksApp.activities;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launchRestoresSettingsTracksOpeningAndEndsRefused() throws Exception {
		// Written under PREFS_NAME before the activity exists, so it can only reach
		// getEmailAddress through a restore during launch.
		app().getSharedPreferences(LorsaviaApplication.PREFS_NAME, 0).edit().putString("emailAddress", "reader@example.com")
				.commit();
		AppHost.registerService();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("reader@example.com", app().getEmailAddress());
		List<JSONObject> events = LorsaviaApplication.getMixpanel().getTrackedEvents();
		// The last tracked event is the one this launch produced.
		JSONObject opened = events.get(events.size() - 1);
		assertEquals("app opened", opened.getString("event"));
		assertEquals("google play", opened.getJSONObject("properties").getString("app platform"));

		// Here the licence answer is a refusal, so the splash finishes with the license_refused
		// toast and opens nothing else.
		AppHost.waitFor(() -> splash.isFinishing());
		assertEquals(app().getString(R.string.license_refused), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void tabActivityBehindTheLicenceRegistersAndOpensTheLibrary() throws Exception {
		LorsaviaTabActivity tabs = AppHost.startTabs();
		assertSame(tabs, app().getTabActivity());
		assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);
	}
}
