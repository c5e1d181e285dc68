/*
 * Tests push registration through GCM and ADM, and the notifications built from pushed messages,
 * against a stub backend started in a fresh temporary folder for each test. A successful
 * registration ends in one post to /push/token carrying the subscriber id set in @Before and the
 * token; postedToken waits for that post and returns the token. The push helper broadcasts an ADM
 * receive intent, runs the services it starts and waits for one notification, so the notification
 * tests go through the whole receive path.
 */
package com.lorsavia.android.BrightSparksApp.notification;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.device.messaging.ADM;
import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.activities.LibraryActivity;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.android.BrightSparksApp.activities.SplashActivity;
import com.lorsavia.android.BrightSparksApp.notification.adm.AdmHelper;
import com.lorsavia.android.BrightSparksApp.notification.gcm.GcmHelper;
import com.lorsavia.backend.StubBackend;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StubBackend backend;

	@Before
	public void startBackend() throws Exception {
		backend = AppHost.startBackend(folder.getRoot());
		// AppStart's output ties token posts to having a subscriber id; sub-9 is the value
		// postedToken checks in the body.
		app().setSubscriberId("sub-9");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * GcmHelper keeps the registration id and the app version it was made under in this
	 * preferences file.
	 */
	private SharedPreferences gcmPrefs() {
		return app().getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE);
	}

	private String postedToken() throws Exception {
		// The body is form-encoded, so prefixing it with ? lets Uri read its parameters.
		AppHost.waitFor(() -> backend.getPosts().size() == 1);
		assertEquals("/push/token", backend.getPosts().get(0)[0]);
		Uri body = Uri.parse("?" + backend.getPosts().get(0)[1]);
		assertEquals("sub-9", body.getQueryParameter("subscriberId"));
		return body.getQueryParameter("token");
	}

	@Test
	public void gcmRegistersStoresTheIdWithTheVersionAndPostsIt() throws Exception {
		GcmHelper gcm = GcmHelper.getInstance();
		gcm.setup(AppHost.boundScreen());
		String token = postedToken();
		// The token is built from gcm- and the gcmAPIKey resource, and is kept both in the helper
		// and in the preferences with version 1.
		assertTrue(token.startsWith("gcm-" + app().getString(R.string.gcmAPIKey)));
		assertEquals(token, gcm.getRegistrationId());
		assertEquals(token, gcmPrefs().getString(GcmHelper.PROPERTY_REG_ID, null));
		assertEquals(1, gcmPrefs().getInt("appVersion", 0));
	}

	@Test
	public void aStoredIdIsKeptOnlyForTheSameVersion() throws Exception {
		LorsaviaActivity screen = AppHost.boundScreen();
		// A stored id made under version 1 matches the running version, so setup keeps it; after
		// the version is changed to 0 it registers again and posts a new token.
		gcmPrefs().edit().putString(GcmHelper.PROPERTY_REG_ID, "stored").putInt("appVersion", 1).commit();
		GcmHelper.getInstance().setup(screen);
		assertEquals("stored", GcmHelper.getInstance().getRegistrationId());

		gcmPrefs().edit().putInt("appVersion", 0).commit();
		GcmHelper.getInstance().setup(screen);
		assertNotEquals("stored", postedToken());
	}

	@Test
	public void admRegistrationReachesTheServiceAndIsPosted() throws Exception {
		AdmHelper.getInstance().setup(AppHost.boundScreen());
		// ADM delivers the id through a started service, which Robolectric does not run on its
		// own.
		AppHost.runStartedServices();
		String token = postedToken();
		assertEquals(new ADM(app()).getRegistrationId(), token);
		assertEquals(token, AdmHelper.getInstance().getRegistrationId());
	}

	@Test
	public void anAdmIdDeliveredBeforeAnyScreenIsSetUpIsKept() throws Exception {
		// Clears the AdmHelper singleton through reflection so no screen has set it up.
		Field instance = AdmHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // a new process, started by ADM alone
		new ADM(app()).startRegister();
		AppHost.runStartedServices();
		AppHost.waitFor(() -> new ADM(app()).getRegistrationId().equals(AdmHelper.getInstance().getRegistrationId()));
		// The pause and a second run catch services started late; the empty post list shows the id
		// is kept without being posted.
		Thread.sleep(300);
		AppHost.runStartedServices();
		assertTrue(backend.getPosts().isEmpty()); // no crash report either
	}

	private Notification push(String message, String url) throws Exception {
		// setPackage limits the broadcast to this app's receivers.
		Intent pushed = new Intent(ADM.ACTION_RECEIVE).setPackage(app().getPackageName());
		pushed.putExtra("default", message).putExtra("custom_push_url", url);
		// putExtra with null still adds the key, so it is removed to make the message truly
		// absent.
		if (message == null) {
			pushed.removeExtra("default");
		}
		app().sendBroadcast(pushed);
		AppHost.runStartedServices();
		final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		AppHost.waitFor(() -> shadowOf(manager).size() == 1);
		return shadowOf(manager).getNotification(LorsaviaApplication.NOTIFICATION_ID);
	}

	@Test
	public void aPushedMessageShowsANotificationThatOpensItsScreen() throws Exception {
		// The collection's title becomes the notification title.
		app().setCollection(AppHost.fromJson("{\"collection\":\"bright_sparks\",\"title\":\"Bright Sparks Monthly\"}",
				CollectionMetadata.class));
		Notification notification = push("The May issue is out", "lorsaviabrightsparks://library");
		assertEquals("Bright Sparks Monthly", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The May issue is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LibraryActivity.class.getName(), opens.getComponent().getClassName());

		// Opening the saved intent in a new LibraryActivity tracks "notification engaged" with the
		// pushed text.
		AppHost.registerService();
		Robolectric.buildActivity(LibraryActivity.class, opens).setup();
		List<JSONObject> events = LorsaviaApplication.getMixpanel().getTrackedEvents();
		JSONObject engaged = events.get(events.size() - 1);
		assertEquals("notification engaged", engaged.getString("event"));
		assertEquals("The May issue is out", engaged.getJSONObject("properties").getString("notification message"));
	}

	@Test
	public void aMessageWithoutTextOrUrlOpensTheSplashWithTheDefaultText() throws Exception {
		// With no text and no url the notification uses new_issue_default_message and opens the
		// splash, passing that text under NOTIFICATION_MESSAGE.
		Notification notification = push(null, null);
		String text = app().getString(R.string.new_issue_default_message);
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(text, opens.getStringExtra(LorsaviaApplication.NOTIFICATION_MESSAGE));
	}
}
