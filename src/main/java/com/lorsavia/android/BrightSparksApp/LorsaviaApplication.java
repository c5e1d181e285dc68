/*
 * Holds process-wide state for the reader app and the preferences that outlive it. onCreate
 * measures the screen (a status bar height guess plus large-screen and tablet flags), switches on
 * debug logging and WebView debugging when allowed, and reads the tracking session timeout.
 * restorePrefs loads text size, subscription data, device id, downloaded and viewed document ids,
 * browser url and tracking session from one SharedPreferences file, and savePrefs writes them
 * back; several setters call savePrefs themselves. Activities share the current collection,
 * document, page, folio, tab and adverts through getters and setters, with document details cached
 * as weak references. getIntentForUrl turns an app-scheme url into a library, browser, article,
 * article-list or replica intent, and sendNotification wraps that intent in a notification.
 */
package com.lorsavia.android.BrightSparksApp;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.lorsavia.android.BrightSparksApp.activities.BrowserActivity;
import com.lorsavia.android.BrightSparksApp.activities.LibraryActivity;
import com.lorsavia.android.BrightSparksApp.activities.SplashActivity;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;
import com.lorsavia.android.BrightSparksApp.activities.LorsaviaTabActivity;
import com.lorsavia.android.BrightSparksApp.auth.AuthenticationHelper;
import com.lorsavia.android.BrightSparksApp.util.ExceptionHandler;
import com.lorsavia.android.BrightSparksApp.util.LogWrapper;
import com.lorsavia.android.BrightSparksApp.util.StringUtils;
import com.lorsavia.android.BrightSparksApp.util.Tracker;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * appContext and tablet are filled in by onCreate, so the static accessors return null or false if
 * called before it runs; the other static fields keep their initial values until then.
 */
public class LorsaviaApplication extends Application {

	private static final String LOG_TAG = "LorsaviaApplication";

	// Shared Preferences keys and name
	public static final String PREFS_NAME = "TtyPrefs";
	/**
	 * Each key below names one entry in the PREFS_NAME file; savePrefs and restorePrefs must use
	 * the same key for a value to survive a restart.
	 */
	private static final String TEXT_SIZE_KEY = "textSize";
	private static final String ENTER_CODE_DIALOG_CODE_KEY = "enterCodeDialogCode";
	private static final String REF_URL_ACCESS_END_KEY = "rfaEnd";
	private static final String SUBSCRIPTION_VALIDATION_TIME_KEY = "subValTime";
	private static final String SUBSCRIBER_ID_KEY = "subid";
	private static final String EMAIL_ADDRESS_KEY = "emailAddress";
	private static final String DEVICE_ID_KEY = "deviceid";
	private static final String SALT_KEY = "NaCl";
	/**
	 * Used as a prefix: the message id is appended, so each message keeps its own display count.
	 */
	private static final String MESSAGE_DISPLAYED_KEY = "message_displayed";
	private static final String DOWNLOADED_DOCS_KEY = "downloaded_docs";
	private static final String VIEWED_DOCS_KEY = "viewed_docs";
	private static final String TRACKING_SESSION_KEY = "trackingSession";
	private static final String TRACKING_SESSION_FIRST_KEY = "trackingSessionFirst";
	private static final String TRACKING_LAST_ACTIVE_KEY = "trackingLastActive";

	private static final String BROWSER_URL_KEY = "extBrowserUrl";

	// notification ID
	public final static int NOTIFICATION_ID = 1;

	// notification extra intent key for notification message
	public static final String NOTIFICATION_MESSAGE = "notification_msg";

	private static final int LDPI_STATUS_BAR_HEIGHT = 19;
	private static final int MDPI_STATUS_BAR_HEIGHT = 25;
	private static final int HDPI_STATUS_BAR_HEIGHT = 38;
	/**
	 * Starts as a density-based guess in onCreate and is replaced by the measured window top
	 * whenever getWindowSize runs.
	 */
	private static int statusBarHeight = 0;

	private static boolean tablet;

	/**
	 * Static, so it resets to true only when the process restarts; shouldDisplayMessageDialog
	 * clears it on first use.
	 */
	private static boolean messageDialogPending = true;
	private static Context appContext;

	DocumentMetadata goBackToDocument;

	int goBackToPage = 0;
	private String deviceId;

	private String amazonUserId;
	/**
	 * Weak references let cached document details be garbage collected; every lookup skips
	 * references whose target is gone.
	 */
	List<WeakReference<DocumentDetails>> documentDetailsList;
	CollectionMetadata collection;
	private MessageData messageData;

	private boolean largeScreen;
	/**
	 * Milliseconds of inactivity after which getSession starts a new tracking session.
	 */
	private long sessionTimeout;
	private String session;
	private String firstSession;
	private long sessionLastActive;
	private String[] articleIds;
	private boolean purchaseStateChange = false;
	private boolean googleRestoreRequested = false;
	private boolean loginStateChange = false;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();

		ExceptionHandler.register(appContext);

		// figure out status bar height and tablet determination
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);

		// Only low, medium and high densities have their own guess; any other density, including
		// extra-high ones, falls back to the medium value of 25.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LDPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MDPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HDPI_STATUS_BAR_HEIGHT;
			break;
		default:
			statusBarHeight = MDPI_STATUS_BAR_HEIGHT;
		}

		// Compares raw pixels, not density-independent units: a 720x1280 screen gives min 720, so
		// largeScreen is true whatever its density.
		largeScreen = Math.min(metrics.widthPixels, metrics.heightPixels) >= 600;

		// Width and height in inches, from pixels over dots per inch; for example 800x1280 at 160
		// dpi on both axes gives 5 and 8 inches.
		float x = metrics.widthPixels / metrics.xdpi;
		float y = metrics.heightPixels / metrics.ydpi;
		// For that example the diagonal is sqrt(25 + 64), about 9.43 inches, which is over 6.9, so
		// the device counts as a tablet.
		double diagonalInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		tablet = diagonalInches > 6.9;

		// Either a debuggable build or the showDebugStatements resource set to "true" (any case)
		// enables both WebView debugging and debug logging.
		boolean webDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		boolean logDebug = "true".equalsIgnoreCase(appContext.getString(R.string.showDebugStatements));
		if (webDebug || logDebug) {
			if (Build.VERSION.SDK_INT >= 19) {
				try {
					// The method is looked up by name at run time, so a platform lacking it throws
					// into the catch below instead of stopping startup.
					Method setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled",
							Boolean.TYPE);
					setWebContentsDebuggingEnabled.invoke(null, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		LogWrapper.isDebug = webDebug || logDebug;

		try {
			String sessionTimeoutInMins = appContext.getString(R.string.sessionTimeout);
			// The resource is in minutes; "30" becomes 30 * 60 * 1000 = 1,800,000 ms.
			sessionTimeout = Long.parseLong(sessionTimeoutInMins) * 60 * 1000;
		} catch (NumberFormatException ex) {
			// timeout parameter is not a valid number, default to 30 minutes
			sessionTimeout = 30 * 60 * 1000;
		}
	}

	/**
	 * Callers must commit or apply the returned editor themselves; nothing here saves it.
	 */
	public SharedPreferences.Editor getPreferenceEditor() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
	}

	/**
	 * Writes every persisted field in one editor and commits it synchronously, so it blocks the
	 * calling thread until the write finishes.
	 */
	public void savePrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(TEXT_SIZE_KEY, textSizeIndex);
		editor.putString(ENTER_CODE_DIALOG_CODE_KEY, enterCodeDialogCode);
		if (refUrlAccessEndDate != null) {
			// Stored as a string of epoch milliseconds rather than a long; restorePrefs parses it
			// back. A null date leaves any earlier saved value in place.
			editor.putString(REF_URL_ACCESS_END_KEY, String.valueOf(refUrlAccessEndDate.getTime()));
		}
		editor.putString(SUBSCRIBER_ID_KEY, subscriberId);
		editor.putString(EMAIL_ADDRESS_KEY, emailAddress);
		editor.putString(SALT_KEY, salt);
		editor.putString(DEVICE_ID_KEY, deviceId);
		editor.putLong(SUBSCRIPTION_VALIDATION_TIME_KEY, subscriptionValidationTime);

		if (downloadedDocumentIds != null) {
			// Ids are joined with a trailing comma, for example {3, 7} becomes "3,7,";
			// String.split drops the trailing empty piece when read back.
			StringBuilder msg = new StringBuilder();
			for (Integer id : downloadedDocumentIds) {
				msg.append(id);
				msg.append(",");
			}
			editor.putString(DOWNLOADED_DOCS_KEY, msg.toString());
		}

		if (viewedDocumentIds != null) {
			StringBuilder msg = new StringBuilder();
			for (Integer id : viewedDocumentIds) {
				msg.append(id);
				msg.append(",");
			}
			editor.putString(VIEWED_DOCS_KEY, msg.toString());
		}

		editor.putString(BROWSER_URL_KEY, getBrowserUrl());

		// getSession may start a new session here if the old one has timed out, so saving can
		// change the session id.
		editor.putString(TRACKING_SESSION_KEY, getSession());

		// only put first session if it hasn't already been put.
		if (!settings.contains(TRACKING_SESSION_FIRST_KEY)) {
			editor.putString(TRACKING_SESSION_FIRST_KEY, getSession());
		}
		editor.putLong(TRACKING_LAST_ACTIVE_KEY, sessionLastActive);
		editor.commit();
	}

	/**
	 * Overwrites the in-memory fields with saved values; missing keys fall back to text size 2, an
	 * empty dialog code, validation time 0 and null for the rest.
	 */
	public void restorePrefs() {
		// check for previously saved user prefs like text size
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		textSizeIndex = settings.getInt(TEXT_SIZE_KEY, 2);
		enterCodeDialogCode = settings.getString(ENTER_CODE_DIALOG_CODE_KEY, "");
		String dateLong = settings.getString(REF_URL_ACCESS_END_KEY, null);
		if (dateLong != null) {
			try {
				// A value that is not a number is printed and skipped, leaving refUrlAccessEndDate
				// as it was.
				refUrlAccessEndDate = new Date(Long.parseLong(dateLong));
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		subscriptionValidationTime = settings.getLong(SUBSCRIPTION_VALIDATION_TIME_KEY, 0);
		subscriberId = settings.getString(SUBSCRIBER_ID_KEY, null);
		emailAddress = settings.getString(EMAIL_ADDRESS_KEY, null);
		salt = settings.getString(SALT_KEY, null);
		deviceId = settings.getString(DEVICE_ID_KEY, null);

	String downloadedDocIds = settings.getString(DOWNLOADED_DOCS_KEY, null);
	if (downloadedDocIds != null) {
		// Each restore replaces the set with a new one built only from the saved string.
		downloadedDocumentIds = new HashSet<Integer>();
		for (String id : downloadedDocIds.split(",")) {
			downloadedDocumentIds.add(Integer.parseInt(id));
		}
	}

	String viewedDocIds = settings.getString(VIEWED_DOCS_KEY, null);
	if (viewedDocIds != null) {
		viewedDocumentIds = new HashSet<Integer>();
		for (String id : viewedDocIds.split(",")) {
			viewedDocumentIds.add(Integer.parseInt(id));
		}
	}
	
	// setSession and the two calls after it store the values as given; no timeout check runs until
	// getSession is next called.
	setBrowserUrl(settings.getString(BROWSER_URL_KEY, null));
	
	setSession(settings.getString(TRACKING_SESSION_KEY, null));
	setFirstSession(settings.getString(TRACKING_SESSION_FIRST_KEY, null));
	setSessionLastActive(settings.getLong(TRACKING_LAST_ACTIVE_KEY, 0));
}

/**
 * Reads then writes, so two callers running at once can both read the same count and lose one
 * increment. For id 5 the key is "message_displayed5".
 */
public void incrementMessageDisplayCount(int id) {
	int count = getMessageDisplayCount(id);
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt(MESSAGE_DISPLAYED_KEY + id, count + 1);
	editor.commit();
}

public int getMessageDisplayCount(int id) {
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	int count = settings.getInt(MESSAGE_DISPLAYED_KEY + id, 0);
	return count;
}

DocumentMetadata currentDocument;
private int currentDocumentIndex;
int currentTabId = -1;
int currentPage = 0;
private float advertisementScaleFactor;
String currentFolio = null;
List<AdvertisementMetadata> advertisements;
private int adRotationIndex = 0;

private boolean advertisementInitialized = false;

private LorsaviaTabActivity tabActivity;
HashSet<Integer> viewedDocumentIds;
HashSet<Integer> downloadedDocumentIds;

private boolean searchEntireCollection = false;
private int feedsEnabled = -1;

private String bpaAccessTimeout = null;
private Date refUrlAccessEndDate;
private String salt;
private long subscriptionValidationFrequency;
private long subscriptionValidationTime;
private String subscriberId;
private String emailAddress;
private String enterCodeDialogCode;
private boolean searchRequested;
private String currentFeedTitle;

private int textSizeIndex = 2;
private final String[] TEXT_SIZES = { "SMALLEST", "SMALLER", "NORMAL",
		"LARGER", "LARGEST" };

/**
 * Returns true only on the first call in a process, clearing the static flag so every later call
 * returns false.
 */
public boolean shouldDisplayMessageDialog() {
	boolean displayDialog = false;
	if (messageDialogPending) {
		messageDialogPending = false;
		displayDialog = true;
	}
	return displayDialog;
}

public CollectionMetadata getCollection() {
	return this.collection;
}

public void setCollection(CollectionMetadata collection) {
	this.collection = collection;
}

public DocumentMetadata getCurrentDocument() {
	// Lazily picks the first collection document, preferring its cached details; an empty list
	// gives null.
	if ((this.currentDocument == null) && (this.collection != null)) {

		List<DocumentMetadata> docs = this.collection.getDocuments();
		if (docs != null && !docs.isEmpty()) {
			DocumentDetails docDetails = getDocumentDetails(docs.get(0));
			if (docDetails != null) {

				this.currentDocument = docDetails;
			} else {
				this.currentDocument = docs.get(0);
			}
		}
	}
	return this.currentDocument;
}

/**
 * Returns the current document itself when it is already a DocumentDetails, otherwise looks it up
 * in the weak cache by document id; null when there is no current document or no live match.
 */
public DocumentDetails getCurrentDocumentDetails() {
	DocumentDetails doc = null;
	if (this.currentDocument instanceof DocumentDetails) {
		doc = (DocumentDetails) this.currentDocument;
	} else if (this.currentDocument != null) {
		doc = getDocumentDetails(this.currentDocument);
	}
	return doc;
}

public void setCurrentDocument(DocumentMetadata currentDocument) {
	if (currentDocument != null) {
		LogWrapper.d(LOG_TAG,
				"setCurrentDocument: " + currentDocument.getUrl());
	}
	this.currentDocument = currentDocument;
}

public int getCurrentTabId() {
	return currentTabId;
}

public void setCurrentTabId(int currentTabId) {
	this.currentTabId = currentTabId;
}

public int getCurrentPage() {
	return currentPage;
}

public void setCurrentPage(int currentPage) {
	this.currentPage = currentPage;
}

public String getCurrentFolio() {
	return currentFolio;
}

public void setCurrentFolio(String currentFolio) {
	this.currentFolio = currentFolio;
}

public void setCurrentDocumentIndex(int currentDocumentIndex) {
	this.currentDocumentIndex = currentDocumentIndex;
}

public List<AdvertisementMetadata> getAdvertisements() {
	return advertisements;
}

public void setAdvertisements(List<AdvertisementMetadata> advertisements) {
	// A null list is ignored, so once adverts are set they cannot be cleared through this method.
	if (advertisements != null) {
		this.advertisements = advertisements;
	}
}

/**
 * Rotates through the adverts, starting where the previous call stopped, and returns the first one
 * whose size fits the screen; synchronized so concurrent callers never read the same index.
 */
public synchronized AdvertisementMetadata getAdvertisement() {
	AdvertisementMetadata ad = null;
	if (this.advertisements != null) {
		// Small screens want size "iphone"; large screens want "ipad" in portrait and
		// "ipad-landscape" otherwise.
		String sizeStr = "iphone";
		if (largeScreen) {
			Configuration config = getResources().getConfiguration();
			sizeStr = config.orientation == Configuration.ORIENTATION_PORTRAIT ? "ipad"
					: "ipad-landscape";
		}
		int numAds = this.advertisements.size();
		// At most one pass over the list. With [A size iphone, B size ipad] on a small screen and
		// index 0, the first call returns A and leaves index 1; the next tries B, then A at 2 % 2
		// = 0, returns A and leaves index 3. If nothing fits, the result is null.
		for (int i = 0; i < numAds; i++) {
			ad = this.advertisements.get(adRotationIndex++ % numAds);

			// test if this ad matches screen size
			String size = ad.getSize();
			if (sizeStr.equalsIgnoreCase(size)
					|| (!largeScreen && StringUtils.isEmpty(size))) {
				return ad;
			}
		}
	}
	return null;
}

public String getCurrentFeedTitle() {
	return currentFeedTitle;
}

public void setCurrentFeedTitle(String currentFeedTitle) {
	this.currentFeedTitle = currentFeedTitle;
}

public boolean isAdvertisementInitialized() {
	return advertisementInitialized;
}

public void setAdvertisementInitialized(boolean advertisementInitialized) {
	this.advertisementInitialized = advertisementInitialized;
}

public void setTabActivity(LorsaviaTabActivity activity) {
	this.tabActivity = activity;
}

public LorsaviaTabActivity getTabActivity() {
	return tabActivity;
}

public int getFeedsEnabled() {
	return feedsEnabled;
}

public void setFeedsEnabled(int feedsEnabled) {
	this.feedsEnabled = feedsEnabled;
}

public int getCurrentDocumentIndex() {
	return currentDocumentIndex;
}

public void setAdvertisementScaleFactor(float scaleFactor) {
	this.advertisementScaleFactor = scaleFactor;
}

public float getAdvertisementScaleFactor() {
	return advertisementScaleFactor;
}

public static Context getAppContext() {
	return appContext;
}

public boolean isSearchEntireCollection() {
	return searchEntireCollection;
}

public void setSearchEntireCollection(boolean searchEntireCollection) {
	this.searchEntireCollection = searchEntireCollection;
}

public String getTextSize() {
	// TEXT_SIZES is indexed by textSizeIndex, and the default 2 maps to "NORMAL".
	return this.textSizeIndex < 0 ? "" : TEXT_SIZES[this.textSizeIndex];
}

public void setTextSize(String size) {
	// A name not in TEXT_SIZES leaves the index unchanged; matching is case-sensitive.
	for (int i = 0; i < TEXT_SIZES.length; i++) {
		if (TEXT_SIZES[i].equals(size)) {
			textSizeIndex = i;
			break;
		}
	}
}

public void setTextSizeLarger() {
	// The change is tracked even when the size is already at its limit and the index stays the
	// same.
	Tracker.trackTextSize(true);
	// Caps the index at 4, the last of the five sizes; setTextSizeSmaller stops at 0 the same way.
	if (textSizeIndex < TEXT_SIZES.length - 1) {
		this.textSizeIndex++;
	}
}

public void setTextSizeSmaller() {
	Tracker.trackTextSize(false);
	if (textSizeIndex > 0) {
		this.textSizeIndex--;
	}
}

public void setEnterCodeDialogCode(String enterCodeDialogCode) {
	this.enterCodeDialogCode = enterCodeDialogCode;
}

public String getEnterCodeDialogCode() {
	return this.enterCodeDialogCode;
}

public String getBrowserUrl() {
	return browserUrl;
}

public void setBrowserUrl(String browserUrl) {
	this.browserUrl = browserUrl;
}

private List<PageMetadata> pageList = null;
private String browserUrl;

public List<PageMetadata> getPageList() {
	return pageList;
}

public void setPageList(List<PageMetadata> pageList) {
	this.pageList = pageList;
}

/**
 * Saved at once through savePrefs, which writes every other persisted field as well.
 */
public void setRefUrlAccessEndDate(Date date) {
	this.refUrlAccessEndDate = date;
	savePrefs();
}

public Date getRefUrlAccessEndDate() {
	return this.refUrlAccessEndDate;
}

/**
 * A null value is ignored. Preferences are saved and tracking super properties refreshed only when
 * the id differs from the one held, so setting the same id again does nothing more.
 */
public void setSubscriberId(String value) {
	if (value != null) {
		boolean isNewSubscriber = true;
		if ((this.subscriberId != null) && value.equals(this.subscriberId)) {
			isNewSubscriber = false;
		}

		this.subscriberId = value;

		if (isNewSubscriber) {
			savePrefs();

			// refresh the tracking super properties for the new subscriber
			Tracker.registerSuperProperties();
		}
	}
}

public String getSubscriberId() {
	// A null subscriber id is read again from the saved settings; no other field is reloaded.
	if (this.subscriberId == null) {
		this.subscriberId = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(SUBSCRIBER_ID_KEY, null);
	}
	return this.subscriberId;
}

public void setEmailAddress(String emailAddress) {
	this.emailAddress = emailAddress;
}

public String getEmailAddress() {
	return emailAddress;
}

public void setSalt(String salt) {
	this.salt = salt;
}

public String getSalt() {
	return this.salt;
}

public MessageData getMessageData() {
	return messageData;
}

public void setMessageData(MessageData messageData) {
	this.messageData = messageData;
}

/**
 * Tries to measure the real status bar from the activity's window; if that throws, the
 * density-based guess from onCreate is returned.
 */
public static int getStatusBarHeight(Activity activity) {
	try {
		getWindowSize(activity);
	} catch (Exception ex) {
		ex.printStackTrace();
	}

	return statusBarHeight;
}

public static Rect getWindowSize(Activity activity) {
	Rect rect = new Rect();
	activity.getWindow().getDecorView()
			.getWindowVisibleDisplayFrame(rect);
	// The top of the visible display frame is taken as the status bar height, and the static value
	// is overwritten for every later caller.
	statusBarHeight = rect.top; // get status bar height
	return rect;
}

/**
 * The saved device id; named apart from Context.getDeviceId(), the int id of a virtual device.
 */
public String getStoredDeviceId() {
	return this.deviceId;
}

public void setDeviceId(String deviceId) {
	this.deviceId = deviceId;
}

/**
 * Returns -1 while no timeout string has been set; otherwise the string is parsed as a decimal
 * integer.
 */
public Integer getBpaAccessTimeout() {
	return this.bpaAccessTimeout == null ? -1 : Integer
			.parseInt(this.bpaAccessTimeout);
}

public void setBpaAccessTimeout(String bpaAccessTimeout) {
	this.bpaAccessTimeout = bpaAccessTimeout;
}

public void setSubscriptionValidationFrequency(long milliseconds) {
	LogWrapper.d(LOG_TAG,
			"setSubscriptionValidationFrequency: " + milliseconds);
	this.subscriptionValidationFrequency = milliseconds;
}

/**
 * A frequency of 0 means validation is never requested. Otherwise the answer is true when more
 * than frequency ms have passed since the last reset; with validation time 0 (never validated) and
 * any positive frequency it is true.
 */
public boolean subscriptionNeedsValidation() {
	boolean needsValidation = false;
	if (this.subscriptionValidationFrequency == 0) {
		LogWrapper
				.w(LOG_TAG,
						"subscriptionNeedsValidation: frequency is not set, returning false");
	} else {
		long timeMillis = new Date().getTime();
		LogWrapper
				.d(LOG_TAG, "subscriptionNeedsValidation: "
						+ timeMillis + " - "
						+ this.subscriptionValidationTime + " >"
						+ this.subscriptionValidationFrequency);
		if ((timeMillis - this.subscriptionValidationTime) > this.subscriptionValidationFrequency) {
			needsValidation = true;
		}
	}
	return needsValidation;
}

/**
 * Updates the in-memory time only; it reaches storage on the next savePrefs.
 */
public void resetSubscriptionValidationTime() {
	this.subscriptionValidationTime = new Date().getTime();
	LogWrapper.d(LOG_TAG,
			"resetSubscriptionValidationTime: "
					+ this.subscriptionValidationTime);
}

/**
 * Gets the Amazon User Id.
 * 
 * @return The Amazon User Id.
 */
public String getAmazonUserId() {
	return amazonUserId;
}

/**
 * Sets the Amazon User Id.
 * 
 * @param userId
 *            The Amazon User Id.
 */
public void setAmazonUserId(String userId) {
	this.amazonUserId = userId;
}

/**
 * Tests to see if this is an Amazon marketplace app.
 */
public static boolean isAmazonApp() {
	// False whenever appContext is null, so this returns false until onCreate has run; otherwise
	// both string resources are compared ignoring case.
	boolean amazon = false;
	if ((appContext != null)
			&& !appContext.getString(R.string.licensing)
					.equalsIgnoreCase("google")) {
		String marketplace = appContext.getString(R.string.marketplace);
		if ((marketplace != null)
				&& marketplace.equalsIgnoreCase("amazon")) {
			amazon = true;
		}
	}
	return amazon;
}

/**
 * For each incoming document, copies its authorized flag onto the first live cached details with
 * an equal url; the url check is case-sensitive here, unlike getDocumentDetails(String).
 */
public void updateAuthorizedInDocumentDetails(
		List<DocumentMetadata> docs) {
	if ((docs != null) && (this.documentDetailsList != null)) {
		// For each document metadata, find corresponding document
		// details and update its authorized value.
		for (DocumentMetadata doc : docs) {
			for (WeakReference<DocumentDetails> ref : this.documentDetailsList) {
				if (ref.get() != null) {
					DocumentDetails docDetails = ref.get();
					if (docDetails.getUrl().equals(doc.getUrl())) {
						docDetails.setAuthorized(doc.isAuthorized());
						break;
					}
				}
			}
		}
	}
}

/**
 * Ignores null and any details whose url matches a live cached entry, so the first instance added
 * for a url stays the one returned by lookups.
 */
public void addDocumentDetails(DocumentDetails documentDetails) {
	if (documentDetails != null) {
		if (this.documentDetailsList == null) {
			this.documentDetailsList = new ArrayList<WeakReference<DocumentDetails>>();
		}
		LogWrapper.d(LOG_TAG,
				"addDocumentDetails adding " + documentDetails.getUrl());
		// check to make sure we do not have duplicates.
		// Duplicates are detected by url among still-live references; cleared references are never
		// removed from the list.
		for (WeakReference<DocumentDetails> ref : this.documentDetailsList) {
			if ((ref.get() != null)
					&& ref.get().getUrl()
							.equals(documentDetails.getUrl())) {
				return;
			}
		}
		this.documentDetailsList
				.add(new WeakReference<DocumentDetails>(documentDetails));
	}
}

/**
 * Returns null while the cache list has never been created, even when doc is itself a
 * DocumentDetails; after that, a DocumentDetails is returned as is and any other document is
 * matched on getDocumentId() with ==.
 */
public DocumentDetails getDocumentDetails(DocumentMetadata doc) {
	DocumentDetails docDetails = null;
	if (this.documentDetailsList != null) {
		if (doc instanceof DocumentDetails) {
			return (DocumentDetails) doc;
		}

		for (WeakReference<DocumentDetails> ref : this.documentDetailsList) {
			if (ref.get() != null) {
				docDetails = ref.get();
				if (docDetails.getDocumentId() == doc.getDocumentId()) {
					return docDetails;
				}
			}
		}
	}
	return null;
}

/**
 * Unlike the lookup by metadata, this creates an empty cache list when there is none; urls are
 * compared ignoring case. A null url returns null.
 */
public DocumentDetails getDocumentDetails(String url) {
	DocumentDetails docDetails = null;
	if (url != null) {
		if (this.documentDetailsList == null) {
			this.documentDetailsList = new ArrayList<WeakReference<DocumentDetails>>();
		}

		for (WeakReference<DocumentDetails> ref : this.documentDetailsList) {
			if (ref.get() != null) {
				docDetails = ref.get();
				if (docDetails.getUrl().equalsIgnoreCase(url)) {
					return docDetails;
				}
			}
		}
	}
	return null;
}

/**
 * One trailing slash is removed from both urls before a case-insensitive compare, so "/issue/12/"
 * matches "/ISSUE/12". Returns the first match, or null when url or collection is null.
 */
public DocumentMetadata getDocumentMetadata(String url) {
	if ((url != null) && (this.collection != null)) {
		// strip off trailing slash if it exists
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		for (DocumentMetadata docMeta : this.collection.getDocuments()) {
			String docUrl = docMeta.getUrl();
			if (docUrl.endsWith("/")) {
				docUrl = docUrl.substring(0, docUrl.length() - 1);
			}
			if (docUrl.equalsIgnoreCase(url)) {
				return docMeta;
			}
		}
	}
	return null;
}

public int getScrollPosition() {
	return this.scrollPosition;
}

public void setScrollPosition(int position) {
	this.scrollPosition = position;
}

public boolean isLoginStateChange() {
	return loginStateChange;
}

public void setLoginStateChange(boolean loginStateChange) {
	this.loginStateChange = loginStateChange;
}

private LorsaviaActivity requestingAuthorizationActivity;
/**
 * Tab ids run from 0 to 4; currentTabId starts at -1, outside this range.
 */
public final static int FEEDS_TAB_ID = 4;
public final static int SEARCH_TAB_ID = 3;
public final static int SAVED_TAB_ID = 2;
public final static int LIBRARY_TAB_ID = 1;
public final static int NAVIGATOR_TAB_ID = 0;
private int scrollPosition;

public LorsaviaActivity getRequestingAuthorizationActivity() {
	return requestingAuthorizationActivity;
}

public void setRequestingAuthorizationActivity(
		LorsaviaActivity requestingAuthorizationActivity) {
	this.requestingAuthorizationActivity = requestingAuthorizationActivity;
}

public DocumentMetadata getGoBackToDocument() {
	return goBackToDocument;
}

public void setGoBackToDocument(DocumentMetadata document) {
	this.goBackToDocument = document;
}

public int getGoBackToPage() {
	return this.goBackToPage;
}

public void setGoBackToPage(int pageNo) {
	this.goBackToPage = pageNo;
}

/**
 * Every added id triggers a full savePrefs so the set survives restarts.
 */
public void addDownloadedDocumentId(int id) {
	if (this.downloadedDocumentIds == null) {
		this.downloadedDocumentIds = new HashSet<Integer>();
	}
	this.downloadedDocumentIds.add(id);
	this.savePrefs();
}

public boolean isDocumentDownloaded(int id) {
	return (this.downloadedDocumentIds != null)
			&& this.downloadedDocumentIds.contains(id);
}

/**
 * Needs a non-null current document; the id is added to the viewed set and all preferences are
 * saved.
 */
public void setCurrentDocumentViewed() {
	if (this.viewedDocumentIds == null) {
		this.viewedDocumentIds = new HashSet<Integer>();
	}
	this.viewedDocumentIds.add(this.currentDocument.getDocumentId());
	this.savePrefs();
}

/**
 * Also reads currentDocument, so it needs one to be set whenever the viewed set exists.
 */
public boolean isCurrentDocumentViewed() {
	return (this.viewedDocumentIds != null)
			&& this.viewedDocumentIds.contains(this.currentDocument
					.getDocumentId());
}

public boolean isSearchRequested() {
	LogWrapper.d(LOG_TAG, "isSearchRequested: "
			+ searchRequested);
	return searchRequested;
}

public void setSearchRequested(boolean searchRequested) {
	LogWrapper.d(LOG_TAG, "setSearchRequested: "
			+ searchRequested);
	this.searchRequested = searchRequested;
}

public boolean isPurchaseStateChange() {
	return purchaseStateChange;
}

public void setPurchaseStateChange(boolean purchaseStateChange) {
	this.purchaseStateChange = purchaseStateChange;
}

public boolean isGoogleRestoreRequested() {
	return googleRestoreRequested;
}

public void setGoogleRestoreRequested(boolean googleRestoreRequested) {
	this.googleRestoreRequested = googleRestoreRequested;
}

public static boolean isTablet() {
	return tablet;
}

public String getLorsaviaAppScheme() {
	return this.collection != null ? "lorsavia" + collection.getCollection().replace("_","") + "://" : "";
}

/**
 * The bundle's "default" entry is the message text, falling back to a string resource;
 * "custom_push_url" chooses where a tap leads.
 */
public void sendNotification(Bundle bundle) {
	String notificationMsg = bundle
			.getString(
					"default",
					getString(R.string.new_issue_default_message));
	String notificationUrl = bundle.getString("custom_push_url", null);
	NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	
	String collectionTitle = collection != null ? collection.getTitle() : "";
	
	Intent notificationIntent = getIntentForNotification(notificationUrl);
	notificationIntent.putExtra(NOTIFICATION_MESSAGE, notificationMsg);
	// Request code 0 and the fixed intent target mean a newer notification's PendingIntent can
	// reuse the earlier one.
	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

	// Set the info for the views that show in the notification panel.
	NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
	                .setSmallIcon(R.drawable.icon)  // the status icon
	                .setContentTitle(collectionTitle)  // the label of the entry
	                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMsg))
	                .setContentText(notificationMsg)  // the contents of the entry
	                .setAutoCancel(true);
	notification.setContentIntent(contentIntent);
	

	// Send the notification.
	mNM.notify(NOTIFICATION_ID, notification.build());

}

/**
 * A url that maps to a document, library or browser intent reopens that screen over the existing
 * stack; a null url or one that maps to nothing launches the splash screen as a launcher start.
 */
public Intent getIntentForNotification(String url) {
	Intent intent = null;
	if (url != null) {
		intent = getIntentForUrl(url);
	}
	
	if (intent != null) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	} else {
		intent = new Intent(appContext, SplashActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
	}
	
	return intent;
}

/**
 * Reads articleid, pg and folio from the url, using the first value of each. An article id wins;
 * otherwise a non-replica document with articles and neither pg nor folio opens the article list
 * with page -1; everything else opens the replica view.
 */
private Intent buildIntentForUrl(String url, LorsaviaActivity activity, DocumentMetadata document) {
	Intent intent = null;
	String articleId = null;
	String page = null;
	String folio = null;

	// read the articleid, pg or folio parameter from the url
	try {
		Map<String, List<String>> params = activity.getUrlParameters(url, true);
		articleId = params.containsKey("articleid") ? params.get("articleid").get(0) : null;
		page = params.containsKey("pg") ? params.get("pg").get(0) : null;
		folio = params.containsKey("folio") ? params.get("folio").get(0) : null;
	} catch (Exception e1) {
		e1.printStackTrace();
	}

	// set the intent according to whichever value exists.
	if (document != null) {
		// Sets the current document before choosing the intent, so the target activity finds it
		// already in place.
		setCurrentDocument(document);
	}
	
	if (articleId != null) {
		intent = activity.getArticleActivityIntent(articleId, false,
				this.articleIds, null);
	} else {
		if (document.isNonReplica() && document.isHasArticles() && (page == null) && (folio == null)) {
			this.setCurrentPage(-1);
			intent = activity.getArticleListIntent(document);
		} else {
			if (page != null) {
				// For example pg=3 sets the current page to 3 before the replica intent is built;
				// a pg that is not a number throws here.
				this.setCurrentPage(Integer.parseInt(page));
			} else if (folio != null) {
				this.setCurrentFolio(folio);
			} else {
				this.setCurrentPage(-1);
			}
			intent = activity.getReplicaActivityIntent(document);
		}
	}

	return intent;
}

public Intent getIntentForUrl(String url) {
	Context context = getApplicationContext();
	Intent i = null;
	
	// strip off schema for processing; an external url keeps its case
	String caseKeptUrl = url.substring(getLorsaviaAppScheme().length());
	url = url.toLowerCase().substring(getLorsaviaAppScheme().length());
	
	// repair a url whose "http://" lost its colon
	if (url.startsWith("http//")) {
		url = "http://" + url.substring("http//".length());
	}
	
	if (url.startsWith("library")) {
		// Library intent
		i = new Intent(context, LibraryActivity.class);
	} else if (url.startsWith("external/")) {
		String externalUrl = caseKeptUrl.substring("external/".length());
		setBrowserUrl(externalUrl);
		i = new Intent(context, BrowserActivity.class);
	} else {
		String path = url;
		// Any other path is treated as a document url inside the collection: "issue/12?pg=3"
		// becomes "/issue/12?pg=3", and the lookup below uses "/issue/12".
		if (!url.startsWith("/")) {
			path = "/" + url;
		}

		// strip off query string for processing.
		String targetUrl = path.indexOf('?') > 0 ? path.substring(0, path
				.indexOf('?')) : path;

		// No intent is built, and null is returned, when the document is unknown or
		// AuthenticationHelper denies access.
		DocumentMetadata doc = getDocumentMetadata(targetUrl);
		
		// action requires authorization..
		if ((doc != null) && AuthenticationHelper.canAccessDocument(doc)) {
			
			LorsaviaTabActivity tabAct = getTabActivity();
			// getTabActivity can return null before a tab activity has been set, and the current
			// activity is cast to LorsaviaActivity, so this path relies on both being in place.
			LorsaviaActivity activity = (LorsaviaActivity) tabAct.getCurrentActivity();
			// The url passed on still holds its query string, so buildIntentForUrl can read pg,
			// folio or articleid from it.
			i = buildIntentForUrl(url, activity, doc);
		}
	}

	return i;
}

public static MixpanelAPI getMixpanel() {
	Context context = LorsaviaApplication.getAppContext();
    String MIXPANEL_TOKEN = context.getString(R.string.mixpanelToken);
    LogWrapper.d(LOG_TAG, "Mixpanel Token " + MIXPANEL_TOKEN);

    // Reads the project token from a string resource and uses MixpanelAPI.getInstance; needs
    // onCreate to have set the app context first.
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);

    return mixpanel;
}
public static String getPublicationName() {
	Context ctx = LorsaviaApplication.getAppContext();
	
	String s = ctx.getString(R.string.publicationName);
	LogWrapper.d(LOG_TAG,"publicationName :"+ s);
	return s;
}
public String getSession() {
	// Starts a new session when there is none or when more than sessionTimeout ms have passed
	// since sessionLastActive. Within this class sessionLastActive changes only here and in
	// setSessionLastActive, so without outside calls a session ends sessionTimeout after it began.
	if (this.session == null || (new Date().getTime() - this.sessionLastActive) > sessionTimeout) {
		this.session = this.generateSessionId();
		this.sessionLastActive = new Date().getTime();
	}
	return this.session;
}

public void setSession(String session) {
	this.session = session;
}

public void setFirstSession(String session) {
	this.firstSession = session;
}

public boolean isFirstTimeUser() {
	// True when either id is missing or the current session is still the first one ever saved.
	return (this.session == null) || (this.firstSession == null) || this.session.equals(this.firstSession);
}

public String generateSessionId() {
	// Epoch milliseconds, a dash, then eight random characters from StringUtils.
	return new Date().getTime() + "-" + StringUtils.generateRandomString(8);
}

public void setSessionLastActive(Long lastActive) {
	this.sessionLastActive = lastActive;
}

public String getAndClearNotificationMsg(Intent launchingIntent) {
	String msg = null;
	// The message is read and then replaced with an empty string, so a second call on the same
	// intent returns "" rather than the message, and a recreated activity does not show it again.
	if ((launchingIntent != null) && (launchingIntent.getExtras() != null)) {
		msg = launchingIntent.getExtras().getString(LorsaviaApplication.NOTIFICATION_MESSAGE);
		launchingIntent.putExtra(NOTIFICATION_MESSAGE, "");
	}
	return msg;
}

public String[] getArticleIds() {
	return this.articleIds;
}

public void setArticleIds(String[] articleIds) {
	this.articleIds = articleIds;
}
}
