/*
 * Drives the app from its launcher intent under Robolectric against a stub backend and prints a
 * readable log instead of asserting anything. It registers the real service first so the splash
 * screen can bind it, waits until the splash has finished and a GCM registration id exists, then
 * tears the activity down. After that it dumps the analytics events and backend posts gathered
 * during the run. The backend is stopped in the finally block so that a failed run still frees its
 * port.
 */
package com.lorsavia.android.BrightSparksApp;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.BrightSparksApp.activities.SplashActivity;
import com.lorsavia.android.BrightSparksApp.notification.gcm.GcmHelper;
import com.lorsavia.backend.StubBackend;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start. Runs the app in Robolectric from its launcher, SplashActivity,
 * through its lifecycle with the stub backend up, and prints what a person sees and what went out.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The backend serves an empty temporary folder on the port taken from the wsBaseUrl
		// resource, so the app's requests reach it and not the network.
		StubBackend backend = AppHost.startBackend(Files.createTempDirectory("backend").toFile());
		try {
			// This has to come before the activity is built, because binding during setup only
			// returns the service once it is registered with the shadow application.
			AppHost.registerService();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app(), SplashActivity.class);
			ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher)
					.setup();
			SplashActivity splash = controller.get();
			// The first child of the content frame is the view the splash set as its layout.
			View shown = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
			say("Screen: " + app().getString(R.string.app_name) + " splash, showing " + shown.getClass().getSimpleName());
			// Both conditions are needed because the splash can finish before the background
			// registration has stored an id.
			AppHost.waitFor(() -> splash.isFinishing() && !GcmHelper.getInstance().getRegistrationId().isEmpty());
			// The half second and the extra idle let work that background threads post late reach
			// the main looper before the toast is read.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			say("Message: " + ShadowToast.getTextOfLatestToast());
			Intent next = shadowOf(splash).getNextStartedActivity();
			// getNextStartedActivity gives null when the splash started no other screen.
			say("Next screen: " + (next == null ? "none, the splash finished" : next.getComponent().getShortClassName()));
			controller.pause().stop().destroy();

			say("GCM registration id: " + GcmHelper.getInstance().getRegistrationId());
			for (JSONObject event : LorsaviaApplication.getMixpanel().getTrackedEvents()) {
				say("Mixpanel: " + event);
			}
			for (String event : FlurryAgent.getEvents()) {
				say("Flurry: " + event);
			}
			// Each post is a path and body pair, printed on its own line below.
			say("Posted to the backend: " + (backend.getPosts().isEmpty() ? "nothing (no subscriber id yet)" : ""));
			for (String[] post : backend.getPosts()) {
				say("  " + post[0] + " " + post[1]);
			}
		} finally {
			backend.stop();
		}
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
