/*
 * Checks Tracker, which sends analytics events to Mixpanel and Flurry, adding common and super
 * properties such as session, viewport, issue and distinct id. Setup ends any pending timed view
 * and starts the app with a current document and subscriber. It then records how many events each
 * service already holds, so mixpanel() and flurry() return only the events of the running test.
 * Timed views are held back and sent with a $duration when the next view starts or stopTimer is
 * called.
 */
package com.lorsavia.android.BrightSparksApp.util;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.BrightSparksApp.AppHost;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private int mixpanelMark;
	private int flurryMark;
	private DocumentMetadata doc;

	@Before
	public void startApp() throws Exception {
		// Ends any timed view left from an earlier test, so it is sent before the marks are taken
		// and not into this test's events.
		Tracker.stopTimer();
		AppHost.startTabs();
		doc = AppHost.fromJson("{\"url\":\"/bs/may\",\"shortTitle\":\"May\",\"digitalPublishDate\":\"2026-05-01\"}",
				DocumentMetadata.class);
		app().setCurrentDocument(doc);
		app().setSubscriberId("sub-1");
		Tracker.startFlurryTracking(app());
		mixpanelMark = LorsaviaApplication.getMixpanel().getTrackedEvents().size();
		flurryMark = FlurryAgent.getEvents().size();
	}

	private List<JSONObject> mixpanel() {
		List<JSONObject> events = LorsaviaApplication.getMixpanel().getTrackedEvents();
		// A view of the recorded list from the mark on, so events sent later in the test show up
		// in it.
		return events.subList(mixpanelMark, events.size());
	}

	/**
	 * Asserts that the most recent Mixpanel event has the given name and returns its properties.
	 */
	private JSONObject lastProperties(String event) throws Exception {
		List<JSONObject> events = mixpanel();
		JSONObject last = events.get(events.size() - 1);
		assertEquals(event, last.getString("event"));
		return last.getJSONObject("properties");
	}

	private List<String> flurry() {
		List<String> events = FlurryAgent.getEvents();
		return events.subList(flurryMark, events.size());
	}

	@Test
	public void eventsCarryTheCommonAndSuperProperties() throws Exception {
		// The library ad location is reported as "store". The document's short title "May" shows
		// up as issue name "_May".
		Tracker.trackViewedAd(Tracker.AdType.INAPP_BANNER, Tracker.AdLocation.LIBRARY, "Acme", "http://acme.example/ad");
		JSONObject p = lastProperties("advertisement viewed");
		assertEquals("Acme", p.getString("name"));
		assertEquals("store", p.getString("location"));
		assertEquals(app().getSession(), p.getString("session"));
		assertTrue(p.getBoolean("first time user"));
		assertEquals(app().getResources().getDisplayMetrics().widthPixels, p.getInt("viewport width"));
		assertEquals(app().getResources().getDisplayMetrics().heightPixels, p.getInt("viewport height"));
		assertEquals("Bright Sparks", p.getString("publication name"));
		assertEquals("false", p.getString("offline"));
		assertEquals("_May", p.getString("issue name"));
		assertEquals("2026-05-01", p.getString("issue date"));
		assertEquals("production", p.getString("stack"));
		assertTrue(p.getBoolean("touch device"));
		assertEquals("app", p.getString("platform"));
		assertEquals("sub-1", p.getString("distinct_id"));

		// The distinct id is read when each event is sent, so a changed subscriber shows at once.
		// "app opened" carries no issue properties.
		app().setSubscriberId("sub-2");
		Tracker.trackAppOpened();
		p = lastProperties("app opened");
		assertEquals("sub-2", p.getString("distinct_id"));
		assertEquals("google play", p.getString("app platform"));
		assertFalse(p.has("issue name"));
	}

	@Test
	public void aTimedViewIsSentWithItsDurationWhenTheNextStarts() throws Exception {
		// An article view is not sent at once; it goes out, with its duration, when the page view
		// below starts.
		Tracker.trackArticleView(doc, "The Big Story");
		assertEquals(0, mixpanel().size());
		PageMetadata[] spread = AppHost.fromJson("[{\"folio\":\"12\"},{\"folio\":\"13\"}]", PageMetadata[].class);
		Tracker.trackIssuePageView(doc, Arrays.asList(spread));
		JSONObject p = lastProperties("content viewed");
		assertEquals("article view", p.getString("type"));
		assertEquals("The Big Story", p.getString("article title"));
		assertTrue(p.getDouble("$duration") >= 0);

		// The first stopTimer sends the pending page view. The second has nothing left to send, so
		// the total stays at 2. Flurry, by contrast, logged each view as soon as it started.
		Tracker.stopTimer();
		p = lastProperties("content viewed");
		assertEquals("page view", p.getString("type"));
		assertEquals("[\"12\",\"13\"]", p.getJSONArray("page folio").toString());
		assertTrue(p.has("$duration"));
		Tracker.stopTimer();
		assertEquals(2, mixpanel().size());
		assertEquals(Arrays.asList("Article View {article=The Big Story}", "Issue Page View {}"), flurry());
	}

	@Test
	public void singleEventsReachBothServices() throws Exception {
		// This overload takes plain strings for type and location. The ad view adds nothing to
		// Flurry, which first sees the click.
		Tracker.trackViewedAd("Sponsor", "launch", "Acme", "http://acme.example");
		Tracker.trackClickedAd(Tracker.AdType.POPUP, Tracker.AdLocation.ARTICLE, "Acme", "http://acme.example/buy");
		assertEquals("article", lastProperties("advertisement clicked").getString("location"));
		// With a scheme, the domain is the host together with its port.
		Tracker.trackClickedLink(doc, "https://www.example.com:8080/a/b?c=d", "12", "Story", null);
		assertEquals("www.example.com:8080", lastProperties("link clicked").getString("domain"));
		// Without a scheme, the domain is the text before the query. The fifth argument changes
		// the Flurry event to "Clicked Ad for Module".
		Tracker.trackClickedLink(doc, "example.com?x=1", "12", "Story", "module");
		assertEquals("example.com", lastProperties("link clicked").getString("domain"));
		Tracker.trackSharedUrl(doc, "12", "Story", "email", "http://bs.example/12");
		assertEquals("email", lastProperties("shared").getString("share type"));
		Tracker.trackVideoPlay(doc, "12", "v1", "Interview", "http://bs.example/v1", "youtube");
		assertEquals("Interview", lastProperties("content viewed").getString("popup name"));
		// None of the next three calls adds a Mixpanel event; only the last two reach Flurry.
		int sent = mixpanel().size();
		Tracker.trackPushNotificationEngaged("");
		Tracker.trackIssuesView();
		Tracker.trackSubscribePageOpened();
		assertEquals(sent, mixpanel().size());
		assertEquals(Arrays.asList("Opened Ad {advertisementUrl=http://acme.example/buy}",
				"Clicked link {link=https://www.example.com:8080/a/b?c=d}",
				"Clicked Ad for Module {advertisementUrl=example.com?x=1}", "Share {url=http://bs.example/12}",
				"Played Video {issue=/bs/may, page=12, title=Interview, url=http://bs.example/v1}", "Issues View {}",
				"Subscribe Page Opened {}"), flurry());

		// Once Flurry tracking stops, the feed view adds nothing to Flurry's list.
		Tracker.stopFlurryTracking(app());
		Tracker.trackFeedView();
		assertEquals(7, flurry().size());
	}
}
