/*
 * Routes app analytics to two services: Flurry events through FlurryAgent, sent only while the
 * public FLURRY_ENABLED flag is set, and Mixpanel events through the application's Mixpanel
 * instance, sent only while mixpanelEnabled is set. Every Mixpanel payload passes through
 * addMixpanelCommon. It registers identity and super properties once, then stamps session, device,
 * publication and, when asked, issue fields onto the payload. Article and issue page views are
 * timed. Each one first finishes and sends whatever is queued in mixpanelEvents, then queues
 * itself. The next timed view, a feed article view or stopTimer later closes it with its duration.
 * All state is static and shared by every caller.
 */
package com.lorsavia.android.BrightSparksApp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {

	/**
	 * value() supplies the adLabel for trackViewedAd and trackClickedAd. No Mixpanel payload
	 * carries it; only the sponsor check before the Flurry event in trackViewedAd reads it.
	 */
	public static enum AdType {
		INAPP_BANNER("In-App Banner"), 
		ARTICLE_INTERSTITIAL("Article Interstitial"), 
		SPONSORED("Sponsored Splash Screen"), 
		POPUP("Popup");

		private String label;

		private AdType(String label) {
			this.label = label;
		}

		public String value() {
			return label;
		}
	}
	
	/**
	 * value() supplies the string written to the Mixpanel location field, so LIBRARY is reported
	 * as "store" and CONTENTS as "table of contents".
	 */
	public static enum AdLocation {
		LIBRARY("store"), 
		FEEDS("feeds"), 
		SEARCH("search"), 
		BOOKMARKS("bookmarks"), 
		ARTICLE("article"), 
		LAUNCH("launch"), 
		ISSUE("issue"), 
		CONTENTS("table of contents");

		private String label;

		private AdLocation(String label) {
			this.label = label;
		}

		public String value() {
			return label;
		}
	}

	private static final String TAG = "Tracker";

	public static final String ARTICLE_KEY = "article";
	public static final String AD_KEY = "advertisementUrl";
	public static final String DOCUMENT_PAGE_KEY = "document_and_page";
	public static final String LINK_KEY = "link";
	public static final String TITLE_KEY = "title";
	public static final String URL_KEY = "url";
	public static final String PAGE_KEY = "page";
	public static final String ISSUE_KEY = "issue";

	private static Map<String, String> params;
	/**
	 * Keys already counted by addVisitParams in this process. The set lives in memory only, so it
	 * starts empty on each process start, while the stored counts in SharedPreferences persist.
	 */
	private static Set<String> visitedKeys = new HashSet<String>();

	public static final String PAGE_VIEW = "Page View";
	public static final String ISSUE_REPLICA_VIEW_EVENT = "Issue Replica View";
	public static final String ISSUE_DETAILS_VIEW_EVENT = "Issues Details View";
	public static final String ISSUES_VIEW_EVENT = "Issues View";
	public static final String OPENED_MODULE_EVENT = "Opened module";
	public static final String VIEWED_AD_EVENT = "Viewed Ad";
	public static final String FEED_VIEW_EVENT = "Feed View";
	public static final String OPENED_AD_EVENT = "Opened Ad";
	public static final String SHARED_EVENT = "Share";
	public static final String CLICKED_LINK_EVENT = "Clicked link";
	public static final String CLICKED_AD_FOR_MODULE_EVENT = "Clicked Ad for Module";
	public static final String BOOKMARKED_ARTICLE_EVENT = "Bookmarked Article";
	public static final String SEARCH_PERFORMED_EVENT = "Search performed";
	public static final String ARTICLE_VIEW_EVENT = "Article View";
	public static final String ISSUE_PAGE_VIEW_EVENT = "Issue Page View";
	public static final String VIDEO_PLAY_EVENT = "Played Video";
	public static final String SUBSCRIBE_PAGE_OPENED = "Subscribe Page Opened";

	/**
	 * Public, mutable and read again on every call, so setting it false at runtime stops Flurry
	 * sessions and events from that point on without affecting Mixpanel.
	 */
	public static boolean FLURRY_ENABLED = true;

	public static final String MIXPANEL_ARTICLE_VIEW = "article view";
	public static final String MIXPANEL_PAGE_VIEW = "page view";
	public static final String MIXPANEL_POPUP_VIEW = "popup view";

	public static final String MIXPANEL_APP = "app";
	public static final String MIXPANEL_AMAZON = "amazon";
	public static final String MIXPANEL_GOOGLE_PLAY = "google play";
	
	public static final String MIXPANEL_FIELD_SESSION = "session";
	public static final String MIXPANEL_FIELD_PLATFORM = "platform";
	public static final String MIXPANEL_FIELD_APP_PLATFORM = "app platform";
	public static final String MIXPANEL_FIELD_FIRST_TIME_USER = "first time user";
	public static final String MIXPANEL_FIELD_VIEWPORT_WIDTH = "viewport width";
	public static final String MIXPANEL_FIELD_VIEWPORT_HEIGHT = "viewport height";
	public static final String MIXPANEL_FIELD_PUBLICATION_NAME = "publication name";
	public static final String MIXPANEL_FIELD_TOUCH_DEVICE = "touch device";
	public static final String MIXPANEL_FIELD_STACK = "stack";
	public static final String MIXPANEL_FIELD_DURATION = "$duration";
	public static final String MIXPANEL_FIELD_OFFLINE = "offline";
	public static final String MIXPANEL_FIELD_SHARE_TYPE = "share type";
	public static final String MIXPANEL_FIELD_PAGE_FOLIO = "page folio";
	public static final String MIXPANEL_FIELD_ARTICLE_TITLE = "article title";
	public static final String MIXPANEL_FIELD_ISSUE_NAME = "issue name";
	public static final String MIXPANEL_FIELD_ISSUE_DATE = "issue date";
	public static final String MIXPANEL_FIELD_LOCATION = "location";
	public static final String MIXPANEL_FIELD_NAME = "name";
	public static final String MIXPANEL_FIELD_DOMAIN = "domain";
	public static final String MIXPANEL_FIELD_URL = "url";
	public static final String MIXPANEL_FIELD_TYPE = "type";
	public static final String MIXPANEL_FIELD_POPUP_NAME = "popup name";
	public static final String MIXPANEL_FIELD_POPUP_TYPE = "popup type";
	public static final String MIXPANEL_FIELD_NOTIFICATION_MESSAGE = "notification message";

	public static final String MIXPANEL_EVENT_ADVERTISEMENT_VIEWED = "advertisement viewed";
	public static final String MIXPANEL_EVENT_ADVERTISEMENT_CLICKED = "advertisement clicked";
	public static final String MIXPANEL_EVENT_STOREFRONT_VIEWED = "storefront viewed";
	public static final String MIXPANEL_EVENT_CONTENT_VIEWED = "content viewed";
	public static final String MIXPANEL_EVENT_APP_OPENED = "app opened";
	public static final String MIXPANEL_EVENT_LINK_CLICKED = "link clicked";
	public static final String MIXPANEL_EVENT_NOTIFICATION_ENGAGED = "notification engaged";
	public static final String MIXPANEL_EVENT_SHARED = "shared";

	public static final String MIXPANEL_API_DOMAIN = "api.mixpanel.com";
	public static final boolean MIXPANEL_TRUE = true;
	
	private static boolean mixpanelEnabled = MIXPANEL_TRUE;
	/**
	 * Set only after a registration finishes without a JSONException, so a failed attempt is
	 * retried on the next addMixpanelCommon call.
	 */
	private static boolean superPropertiesRegistered = false;
	
	public static void registerSuperProperties() {
		// The cast assumes getAppContext returns the LorsaviaApplication instance. identify is the
		// first call in the try, so it has already run even when a later put throws.
		LorsaviaApplication app = ((LorsaviaApplication) LorsaviaApplication.getAppContext());
		
		try {
			LorsaviaApplication.getMixpanel().identify(app.getSubscriberId());
			
			JSONObject superProperties = new JSONObject();
			// stack comes from the env string resource, touch device is always true and platform
			// is always "app". Once registered, Mixpanel attaches these to every later event.
			superProperties.put(MIXPANEL_FIELD_STACK, app.getString(R.string.env));
			superProperties.put(MIXPANEL_FIELD_TOUCH_DEVICE, MIXPANEL_TRUE);
			superProperties.put(MIXPANEL_FIELD_PLATFORM, MIXPANEL_APP);
			LorsaviaApplication.getMixpanel().registerSuperProperties(superProperties);
			
			superPropertiesRegistered = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queues the event to be sent later with its duration instead of sending it now. Common
	 * fields, including issue name and date, are stamped at queue time. A null properties object
	 * is ignored, so nothing is queued.
	 */
	public static void timeMixpanelEvent(String event, JSONObject properties) {
		LogWrapper.d(TAG, "timeMixpanelEvent " + properties);
		if (properties != null) {
			addMixpanelCommon(properties);
			mixpanelEvents.add(new MixpanelEvent(event, properties));
		}
	}
	
	public static void trackMixpanelEvent(String event, JSONObject properties) {
		trackMixpanelEvent(event, properties, true);
	}
	
	/**
	 * Stamps the common fields onto the caller's object in place, then sends it at once.
	 * properties must be non-null, because addMixpanelCommon calls put on it without a null check.
	 * Passing withIssueName false leaves out issue name and date.
	 */
	public static void trackMixpanelEvent(String event, JSONObject properties, boolean withIssueName) {
		LogWrapper.d(TAG, "trackMixpanelEvent " + event);
		addMixpanelCommon(properties, withIssueName);
		LorsaviaApplication.getMixpanel().track(event, properties);
	}
	
	public static void addMixpanelCommon(JSONObject properties) {
		addMixpanelCommon(properties, true);
	}
	
	/**
	 * Registers super properties lazily before the first event. Fields put before a JSONException
	 * stay in the object, since the catch only prints the trace.
	 */
	public static void addMixpanelCommon(JSONObject properties, boolean withIssueName) {
		if (!superPropertiesRegistered) {
			registerSuperProperties();
		}
		
		LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
		DisplayMetrics metrics = app.getApplicationContext().getResources().getDisplayMetrics();
		try {
			properties.put(MIXPANEL_FIELD_SESSION, app.getSession());
			properties.put(MIXPANEL_FIELD_FIRST_TIME_USER, app.isFirstTimeUser());
			properties.put(MIXPANEL_FIELD_VIEWPORT_WIDTH, metrics.widthPixels);
			properties.put(MIXPANEL_FIELD_VIEWPORT_HEIGHT, metrics.heightPixels);
			
			DocumentMetadata doc = app.getCurrentDocument();
			if (withIssueName && (doc != null)) {
				// The issue name gets a leading underscore, so a short title "Spring" is sent as
				// "_Spring". Both issue fields are skipped when no document is current.
				properties.put(MIXPANEL_FIELD_ISSUE_NAME, "_" + doc.getShortTitle());
				properties.put(MIXPANEL_FIELD_ISSUE_DATE, doc.getDigitalPublishDate());
			}

			properties.put(MIXPANEL_FIELD_PUBLICATION_NAME, LorsaviaApplication.getPublicationName());
			// Offline is sent as the string "true" or "false", not as a boolean, and is left out
			// when there is no tab activity.
			if (app.getTabActivity() != null)
				properties.put(MIXPANEL_FIELD_OFFLINE, app.getTabActivity().isOffline()+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Session information
	 */
	public static void startFlurryTracking(Context context) {
		// The API key comes from the flurryAPIKey string resource. Each start is meant to be
		// matched by stopFlurryTracking on the same context, which ends the Flurry session.
		if (FLURRY_ENABLED) {
			String flurryKey = context.getString(R.string.flurryAPIKey);
			LogWrapper.d(TAG, "Starting Tracking Session " + flurryKey);
			FlurryAgent.onStartSession(context, flurryKey);
		}
	}

	public static void stopFlurryTracking(Context context) {
		if (FLURRY_ENABLED) {
			FlurryAgent.onEndSession(context);
		}
	}
	
	/**
	 * Public entry to finishRunningEvents. It sends every queued timed event with its duration and
	 * empties the queue.
	 */
	public static void stopTimer() {
		LogWrapper.d(TAG, "Stop timer ");
		finishRunningEvents();
	}

	/**
	 * A queued timed Mixpanel event. finish() and the duration field come from Timer; duration is
	 * read right after finish() when the event is sent.
	 */
	public static class MixpanelEvent extends Timer {
		String eventName;
		JSONObject properties;
		
		MixpanelEvent(String eventName, JSONObject properties) {
			this.eventName = eventName;
			this.properties = properties;
		}
	}
	
	/**
	 * Timed events waiting to be sent. timeMixpanelEvent fills the list, and finishRunningEvents
	 * replaces it with a fresh one once all are sent. It is public, so code elsewhere can read or
	 * change the queue.
	 */
	public static List<MixpanelEvent> mixpanelEvents = new ArrayList<MixpanelEvent>();
	
	private static void logMixpanelEvents() {
		int i = 0;
		for (MixpanelEvent event : mixpanelEvents) {
			LogWrapper.d(TAG, i++ + " (running) EVENT " + event.properties);
		}
	}
	
	/**
	 * Only logs the class and leaves every queued event untouched.
	 */
	public static void restartEvents(Class<?> theClass) {
		LogWrapper.d(TAG, "restartEvents " + theClass);
	}
	
	private static void finishRunningEvents() {
		LogWrapper.d(TAG, "finishRunningEvents");

		logMixpanelEvents();
		
		try {
			// Events are finished, given their duration and sent in queue order.
			// trackMixpanelEvent does not modify this list, so the for-each loop does not hit a
			// concurrent modification.
			for (MixpanelEvent event : mixpanelEvents) {
				event.finish();
				event.properties.put(MIXPANEL_FIELD_DURATION, event.duration);
				LogWrapper.i(TAG, "finish mixpanel event " + event.properties);
				
				// The issue name and date stay as they were when timing began, even if the current
				// document changed meanwhile. The other common fields are written again.
				trackMixpanelEvent(event.eventName, event.properties, false);
			}
			
			// Reached only when the loop ends without an exception; otherwise the list is kept as
			// it is.
			mixpanelEvents = new ArrayList<MixpanelEvent>();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Article View / Feed View
	 */

	public static void trackArticleView(DocumentMetadata doc, String url) {
		// Closes the previous timed view before starting this one, so view durations don't
		// overlap. The url becomes both the Flurry article value and the Mixpanel article title.
		// The event is only queued here and is sent when the next view, a feed article view or
		// stopTimer ends it.
		LogWrapper.d(TAG, "trackArticleView " + url);
		finishRunningEvents();

		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(ARTICLE_KEY, url);
			FlurryAgent.onEvent(ARTICLE_VIEW_EVENT, params);
		}
		
		if (mixpanelEnabled) {
			try {
				LogWrapper.i(TAG, " starting mixpanel article view");
				JSONObject properties = new JSONObject();
				properties.put(MIXPANEL_FIELD_TYPE, MIXPANEL_ARTICLE_VIEW);
				properties.put(MIXPANEL_FIELD_ARTICLE_TITLE, url);
				timeMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only closes any running timed view and starts none. Time spent in a feed article therefore
	 * ends the previous view's duration rather than adding to it.
	 */
	public static void trackFeedArticleView(String feed, String url) {
		LogWrapper.d(TAG, "trackFeedArticleView " + feed + " " + url);
		finishRunningEvents();
	}

	public static void trackBookmarkedArticle(DocumentMetadata doc, String folio, String title) {
		LogWrapper.d(TAG, "trackBookmarkedArticle " + title + " " + folio);
		// Only Flurry records bookmarks, and it receives the title, not the folio, under the
		// article key.
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(ARTICLE_KEY, title);
			FlurryAgent.onEvent(BOOKMARKED_ARTICLE_EVENT, params);
		}
	}

	/*
	 * Page View / Issue Replica View
	 */

	public static void trackIssuePageView(DocumentMetadata doc, List<PageMetadata> pages) {
		// logMixpanelEvents prints the queue here, and finishRunningEvents prints it again before
		// sending.
		logMixpanelEvents();
		finishRunningEvents();
		
		if (FLURRY_ENABLED) {
			FlurryAgent.onEvent(ISSUE_PAGE_VIEW_EVENT);
		}
		
		if (mixpanelEnabled) {
			try {
				LogWrapper.i(TAG, " starting mixpanel page view");
				JSONObject properties = new JSONObject();
				properties.put(MIXPANEL_FIELD_TYPE, MIXPANEL_PAGE_VIEW);
				// Folios keep the order of pages: pages with folios 4 and 5 give the array [4, 5].
				// A null list throws inside this try, so the earlier events have already been sent
				// but no page view is queued.
				JSONArray folios = new JSONArray();
				for (PageMetadata page : pages)
					folios.put(page.getFolio());
				properties.put(MIXPANEL_FIELD_PAGE_FOLIO, folios);
				timeMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void trackIssueReplicaView(String url) {
		// Flurry only, with the url sent under the title key. The log call sits inside the flag
		// check, so nothing is logged while Flurry is off.
		if (FLURRY_ENABLED) {
			LogWrapper.d(TAG, "trackIssueReplicaView " + url);
			Map<String, String> params = new HashMap<String, String>();
			params.put(TITLE_KEY, url);
			FlurryAgent.onEvent(ISSUE_REPLICA_VIEW_EVENT, params);
		}
	}

	/*
	 * Issue Details View / (Library) Storefront / Issues View
	 */
	public static void trackIssueDetailsView(DocumentMetadata doc, String publicationId) {
		LogWrapper.d(TAG, "trackIssueDetailsView " + publicationId);
		// Flurry only, with the publication id sent under the title key.
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(TITLE_KEY, publicationId);
			FlurryAgent.onEvent(ISSUE_DETAILS_VIEW_EVENT, params);
		}
	}

	public static void trackIssuesView() {
		if (FLURRY_ENABLED) {
			LogWrapper.d(TAG, "trackIssuesView");
			FlurryAgent.onEvent(ISSUES_VIEW_EVENT);
		}
	}

	/**
	 * Reached through trackLibraryScreen. It sends an empty payload plus the common fields,
	 * without issue name or date.
	 */
	private static void trackStorefrontViewed() {
		if (mixpanelEnabled) {
			try {
				trackMixpanelEvent(MIXPANEL_EVENT_STOREFRONT_VIEWED, new JSONObject(), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Search Performed / Search Results
	 */

	public static void trackSearchPerformed(String searchTerm, int numResults) {
		LogWrapper.d(TAG, "trackSearchPerformed " + searchTerm);
		// Only the term reaches Flurry; numResults is not sent.
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(TITLE_KEY, searchTerm);
			FlurryAgent.onEvent(SEARCH_PERFORMED_EVENT, params);
		}
	}

	public static void trackSearchResults(String searchTerm, int numResults) {
	}

	/*
	 * Opened module / Viewed Ads / Opened Ads
	 */

	public static void trackOpenedModule(DocumentMetadata doc, String page,
			String moduleId, String moduleTitle, String moduleType) {
		LogWrapper.d(TAG, "trackOpenedModule " + page);
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			// The Flurry value joins the document URL and the page with a slash, so url "x" and
			// page "7" give "x/7". doc must be non-null while Flurry is on.
			params.put(DOCUMENT_PAGE_KEY, doc.getUrl() + "/" + page);
			FlurryAgent.onEvent(OPENED_MODULE_EVENT, params);
		}
	}

	public static void trackViewedAd(String adLabel, String adLocation,
			String advertiserName, String url) {
		LogWrapper.e(TAG, "trackViewedAd " + adLabel + " " + adLocation + " " + advertiserName);
		// equalsIgnoreCase compares whole strings, so "Sponsor" or "sponsor" skip the Flurry
		// event, but "Sponsored Splash Screen" from AdType.SPONSORED does not. Because of the &&
		// order, adLabel is dereferenced only while Flurry is on. Mixpanel still records every ad.
		if (FLURRY_ENABLED && !adLabel.equalsIgnoreCase("Sponsor")) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(AD_KEY, url);
			FlurryAgent.onEvent(VIEWED_AD_EVENT, params);
		}
		
		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				// Mixpanel gets the advertiser name and location but not the url.
				properties.put(MIXPANEL_FIELD_NAME, advertiserName);
				properties.put(MIXPANEL_FIELD_LOCATION, adLocation);
				trackMixpanelEvent(MIXPANEL_EVENT_ADVERTISEMENT_VIEWED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Feed View
	 */

	public static void trackFeedView() {
		if (FLURRY_ENABLED) {
			LogWrapper.d(TAG, "trackFeedView");
			FlurryAgent.onEvent(FEED_VIEW_EVENT);
		}
	}

	/**
	 * Converts the enums to their labels. A null adType or adLocation throws a
	 * NullPointerException here.
	 */
	public static void trackClickedAd(AdType adType, AdLocation adLocation, String adName, String url) {
		trackClickedAd(adType.value(), adLocation.value(), adName, url);
	}
	
	public static void trackClickedAd(String adLabel, String adLocation, String advertiserName, String url) {
		LogWrapper.e(TAG, "trackClickedAd " + adLabel + " | " + adLocation + " | "
				+ advertiserName + " | " + url);
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(AD_KEY, url);
			FlurryAgent.onEvent(OPENED_AD_EVENT, params);
		}
		
		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				// put returns the same object, so the chained calls fill one payload with name,
				// location and url.
				properties.put(MIXPANEL_FIELD_NAME, advertiserName).put(MIXPANEL_FIELD_LOCATION, adLocation).put(MIXPANEL_FIELD_URL, url);
				trackMixpanelEvent(MIXPANEL_EVENT_ADVERTISEMENT_CLICKED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void trackSharedUrl(DocumentMetadata doc, String type, String title, String method, String page) {
		LogWrapper.d(TAG, "trackSharedUrl " + type + " " + title + " " + method);
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(URL_KEY, page);
			FlurryAgent.onEvent(SHARED_EVENT, params);
		}
		
		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				// The type argument goes into the page folio field and method into share type. The
				// Flurry event sends page under the url key.
				properties.put(MIXPANEL_FIELD_SHARE_TYPE, method);
				properties.put(MIXPANEL_FIELD_PAGE_FOLIO, type);
				properties.put(MIXPANEL_FIELD_ARTICLE_TITLE, title);
				trackMixpanelEvent(MIXPANEL_EVENT_SHARED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Clicked Link / Clicked Ad for Module
	 */

	public static void trackClickedLink(DocumentMetadata doc, String url, String type, String title, String clickType) {
		LogWrapper.d(TAG, "trackClickedLink " + url + " " + type + " " + title + " " + clickType);
		if (FLURRY_ENABLED) {
			// An empty clickType is treated as a plain link under the link key. Any other value is
			// sent to Flurry as an ad click for a module under the advertisement key. Mixpanel
			// gets the same link-clicked event in both cases.
			if (StringUtils.isEmpty(clickType)) {
				Map<String, String> params = new HashMap<String, String>();
				params.put(LINK_KEY, url);
				FlurryAgent.onEvent(CLICKED_LINK_EVENT, params);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				params.put(AD_KEY, url);
				FlurryAgent.onEvent(CLICKED_AD_FOR_MODULE_EVENT, params);
			}
		}
		
		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				properties.put(MIXPANEL_FIELD_DOMAIN, extractDomain(url)).put(MIXPANEL_FIELD_PAGE_FOLIO, type).put(MIXPANEL_FIELD_ARTICLE_TITLE, title).put(MIXPANEL_FIELD_URL, url);
				trackMixpanelEvent(MIXPANEL_EVENT_LINK_CLICKED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Video play
	 */

	public static void trackVideoPlay(DocumentMetadata doc, String page, String videoId, String videoName, String videoUrl, String videoType) {
		// Flurry gets url, page, name and the document URL, so doc must be non-null while Flurry
		// is on. Mixpanel records the play as an untimed popup view under content viewed; videoId
		// is not sent.
		LogWrapper.d(TAG, "trackVideoPlay ");
		
		if (FLURRY_ENABLED) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(URL_KEY, videoUrl);
			params.put(PAGE_KEY, page);
			params.put(TITLE_KEY, videoName);
			params.put(ISSUE_KEY, doc.getUrl());
			FlurryAgent.onEvent(VIDEO_PLAY_EVENT, params);
		}
		
		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				properties.put(MIXPANEL_FIELD_TYPE, MIXPANEL_POPUP_VIEW).put(MIXPANEL_FIELD_PAGE_FOLIO, page).put(MIXPANEL_FIELD_POPUP_NAME, videoName).put(MIXPANEL_FIELD_POPUP_TYPE, videoType);
				trackMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void trackAppOpened() {
		LogWrapper.d(TAG, "trackAppOpened ");
		
		// Amazon builds report "amazon" and all others "google play". The event is sent without
		// issue name or date.
		String appName = LorsaviaApplication.isAmazonApp() ? Tracker.MIXPANEL_AMAZON : Tracker.MIXPANEL_GOOGLE_PLAY;

		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				properties.put(MIXPANEL_FIELD_APP_PLATFORM, appName);
				trackMixpanelEvent(MIXPANEL_EVENT_APP_OPENED, properties, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void trackSubscribePageOpened() {
		LogWrapper.d(TAG, "trackSubscribePageOpened");
		if (FLURRY_ENABLED) {
			FlurryAgent.onEvent(SUBSCRIBE_PAGE_OPENED);
		}
	}

	/*
	 * Article advance / text size / links and text page buttons (no-ops)
	 */

	public static void trackArticleAdvance(boolean right) {
	}

	/**
	 * These take arguments but send nothing and leave the timed queue untouched.
	 */
	public static void trackTextSize(boolean increment) {
	}

	public static void trackLinksButton(boolean showLinks) {
	}

	public static void trackTextPageButton(boolean show) {
	}

	/*
	 * User events: sign-in
	 */

	public static void trackSignInAttempt(boolean success) {
	}

	/*
	 * Subscriber events: No access to a locked issue
	 */

	public static void trackNoAccessToIssue() {
	}

	/*
	 * Screen views
	 */
	private static final String MIXPANEL_VIEW_BOOKMARKS = "Bookmarks";
	/**
	 * These names only reach the debug log through logScreenView; no analytics event is sent for
	 * them.
	 */
	private static final String MIXPANEL_VIEW_SEARCH = "Search";
	private static final String MIXPANEL_VIEW_FEED_NAVIGATOR = "Feed Navigator";
	private static final String MIXPANEL_VIEW_FEED_ARTICLE = "Feed Article";
	private static final String MIXPANEL_VIEW_REPLICA = "Replica";
	private static final String MIXPANEL_VIEW_NAVIGATOR = "Navigator";
	private static final String MIXPANEL_VIEW_SHARE = "Share";
	private static final String MIXPANEL_VIEW_SIGN_IN = "Sign In";
	private static final String MIXPANEL_VIEW_ARTICLE = "Article View";
	private static final String MIXPANEL_VIEW_LINKS = "Links";
	private static final String MIXPANEL_VIEW_BUY = "In-App Purchase View";
	private static final String MIXPANEL_VIEW_BUY_PREVIEW = "Buy/Preview";

	/**
	 * Unlike the other screen methods, this one sends a Mixpanel storefront event.
	 */
	public static void trackLibraryScreen() {
		trackStorefrontViewed();
	}

	public static void trackBookmarksScreen() {
		logScreenView(MIXPANEL_VIEW_BOOKMARKS);
	}

	public static void trackSearchScreen() {
		logScreenView(MIXPANEL_VIEW_SEARCH);
	}

	public static void trackFeedNavigatorScreen() {
		logScreenView(MIXPANEL_VIEW_FEED_NAVIGATOR);
	}

	public static void trackFeedArticleScreen() {
		logScreenView(MIXPANEL_VIEW_FEED_ARTICLE);
	}

	public static void trackReplicaScreen() {
		logScreenView(MIXPANEL_VIEW_REPLICA);
	}

	public static void trackNavigatorScreen() {
		logScreenView(MIXPANEL_VIEW_NAVIGATOR);
	}

	public static void trackShareScreen() {
		logScreenView(MIXPANEL_VIEW_SHARE);
	}

	public static void trackSignInScreen() {
		logScreenView(MIXPANEL_VIEW_SIGN_IN);
	}

	public static void trackArticleViewScreen() {
		logScreenView(MIXPANEL_VIEW_ARTICLE);
	}

	public static void trackLinksScreen() {
		logScreenView(MIXPANEL_VIEW_LINKS);
	}

	public static void trackInAppPurchaseScreen() {
		logScreenView(MIXPANEL_VIEW_BUY);
	}

	public static void trackBuyPreviewScreen() {
		logScreenView(MIXPANEL_VIEW_BUY_PREVIEW);
	}

	/*
	 * Utility methods
	 */

	private static String buildLabel(String page, String article, String module) {

		// Only the first non-null argument in the order article, module, page counts. ("3",
		// "Intro", "Ads") gives "Article Intro", (null, null, "3") gives "Page 3", and all null
		// gives "".
		String label = "";
		if (article != null) {
			label += "Article " + article;
		} else if (module != null) {
			label += "Module " + module;
		} else if (page != null) {
			label += "Page " + page;
		}
		return label;
	}
	
	/**
	 * Group 1 is an optional scheme ending in "://" and group 2 is the run before the first '/' or
	 * '?'. The trailing .* takes the rest, so replaceAll keeps group 2 alone. A url without "://",
	 * such as "mailto:someone", keeps its scheme in the result.
	 */
	private static Pattern domainPattern = Pattern.compile("^(\\w+\\:\\/\\/)?([^\\/\\?]*).*");

	// Keeps only the host part: drops an optional scheme and everything from the first '/' or '?'
	private static String extractDomain(String url) {
		return url == null ? null : domainPattern.matcher(url).replaceAll("$2");
	}

	private static int incrementVisitCount(String keyVisit) {
		// Counts persist in the app's private preferences under "visit" plus the key, such as
		// "visithome". A missing entry reads as 0, so the first call stores and returns 1. commit
		// writes synchronously before the count is returned.
		String prefKey = "visit" + keyVisit;
		SharedPreferences prefs = LorsaviaApplication.getAppContext()
				.getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE);
		int visitCount = prefs.getInt(prefKey, 0);
		visitCount++;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefKey, visitCount);
		editor.commit();
		return visitCount;
	}

	private static void addVisitParams(String keyVisit,
			Map<String, String> params) {
		// Each key is counted at most once per process. The first counted visit ever marks a
		// visitor and the second a return, while the third and later add no flag. For example, a
		// stored 1 becomes 2 and adds WT.z_return.
		if (!visitedKeys.contains(keyVisit)) {
			visitedKeys.add(keyVisit);
			int visitCount = incrementVisitCount(keyVisit);
			if (visitCount == 1)
				params.put("WT.z_visitor", "1");
			else if (visitCount == 2)
				params.put("WT.z_return", "1");
		}
	}

	/**
	 * Only writes a debug log; nothing reaches Flurry or Mixpanel.
	 */
	private static void logScreenView(String screen) {
		LogWrapper.d(TAG, "trackScreenView " + screen);
	}

	/**
	 * Passes the labels on, so AdLocation.LIBRARY is reported as "store". A null enum throws here.
	 */
	public static void trackViewedAd(AdType adType, AdLocation adLocation, String adName, String url) {
		trackViewedAd(adType.value(), adLocation.value(), adName, url);
	}

	public static void trackPushNotificationEngaged(String message) {
		// Null or empty messages are dropped before any Mixpanel work.
		if (message == null || message.equals(""))
			return;
		
		if (mixpanelEnabled) {
			try {
				JSONObject properties = new JSONObject();
				properties.put(MIXPANEL_FIELD_NOTIFICATION_MESSAGE, message);
				trackMixpanelEvent(MIXPANEL_EVENT_NOTIFICATION_ENGAGED, properties);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
