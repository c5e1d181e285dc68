/*
 * Exercises the application object's own state with no screen involved: session expiry, persisted
 * settings, document lookup, text size steps, advertisement choice and subscription-validation
 * timing. Robolectric gives each test a fresh application, so values set in one test do not carry
 * into the next. Several tests pair savePrefs with restorePrefs to stand for a restart, changing
 * fields in between to show that the restore overwrites them.
 */
package com.lorsavia.android.BrightSparksApp;

import static com.lorsavia.android.BrightSparksApp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorsavia.android.BrightSparksApp.util.ExceptionHandler;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LorsaviaApplicationTest {

	/**
	 * One minute in milliseconds, the unit for the session and validation timings below.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Test
	public void startsAsTheManifestDeclares() {
		LorsaviaApplication app = app();
		assertEquals(app, LorsaviaApplication.getAppContext());
		// Both are in place once the application exists, before any activity runs.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// the sessionTimeout string's 30 minutes keep a session alive, and no longer
		app.setSession("s1");
		// 29 minutes back is inside the 30-minute timeout, so getSession keeps s1; 31 minutes back
		// is past it, so getSession hands out a different id.
		app.setSessionLastActive(System.currentTimeMillis() - 29 * MINUTE);
		assertEquals("s1", app.getSession());
		app.setSessionLastActive(System.currentTimeMillis() - 31 * MINUTE);
		assertNotEquals("s1", app.getSession());
	}

	@Test
	public void settingsSurviveARestart() {
		LorsaviaApplication app = app();
		app.setTextSize("LARGER");
		app.setEnterCodeDialogCode("CODE1");
		app.setRefUrlAccessEndDate(new Date(1234567L));
		app.setSubscriberId("sub-1");
		app.setEmailAddress("reader@example.com");
		app.setSalt("salt");
		app.setDeviceId("device");
		app.setBrowserUrl("http://example.com");
		app.resetSubscriptionValidationTime();
		app.addDownloadedDocumentId(3);
		app.setCurrentDocument(AppHost.fromJson("{\"documentId\":7}", DocumentMetadata.class));
		app.setCurrentDocumentViewed();
		// Read before the save so the restored session can be compared with it.
		String session = app.getSession();
		app.savePrefs();
		// These increments come after savePrefs yet still read 2 after the restore, so display
		// counts do not depend on savePrefs.
		app.incrementMessageDisplayCount(5);
		app.incrementMessageDisplayCount(5);

		// a new start: what the app holds now is replaced by what was saved
		app.setTextSize("SMALLEST");
		app.setEnterCodeDialogCode(null);
		app.setEmailAddress(null);
		app.setSalt(null);
		app.setDeviceId(null);
		app.setBrowserUrl(null);
		app.setSession(null);
		// The restore is expected to bring back each field cleared above, as well as the date,
		// subscriber id, downloaded id and viewed flag.
		app.restorePrefs();
		assertEquals("LARGER", app.getTextSize());
		assertEquals("CODE1", app.getEnterCodeDialogCode());
		assertEquals(1234567L, app.getRefUrlAccessEndDate().getTime());
		assertEquals("sub-1", app.getSubscriberId());
		assertEquals("reader@example.com", app.getEmailAddress());
		assertEquals("salt", app.getSalt());
		assertEquals("device", app.getStoredDeviceId());
		assertEquals("http://example.com", app.getBrowserUrl());
		assertEquals(session, app.getSession());
		assertTrue(app.isDocumentDownloaded(3));
		assertTrue(app.isCurrentDocumentViewed());
		// The validation time was reset before the save, so with a one-minute frequency it is not
		// yet due, showing the time was restored.
		app.setSubscriptionValidationFrequency(MINUTE);
		assertFalse(app.subscriptionNeedsValidation());
		assertEquals(2, app.getMessageDisplayCount(5));
		// A message id never incremented counts as 0.
		assertEquals(0, app.getMessageDisplayCount(6));
	}

	@Test
	public void documentsAreFoundByIdAndByUrl() {
		LorsaviaApplication app = app();
		// The first document becomes current when the collection is set.
		app.setCollection(AppHost.fromJson("{\"documents\":[{\"url\":\"/bs/May/\",\"documentId\":5,\"authorized\":true},"
				+ "{\"url\":\"/bs/april\",\"documentId\":4}]}", CollectionMetadata.class));
		assertEquals(5, app.getCurrentDocument().getDocumentId());
		// Upper case and trailing slashes are ignored in both directions, and an unknown url gives
		// null.
		assertSame(app.getCollection().getDocuments().get(1), app.getDocumentMetadata("/BS/APRIL/"));
		assertSame(app.getCollection().getDocuments().get(0), app.getDocumentMetadata("/bs/may"));
		assertNull(app.getDocumentMetadata("/bs/june"));

		DocumentDetails details = AppHost.fromJson("{\"url\":\"/bs/May/\",\"documentId\":5}", DocumentDetails.class);
		app.addDocumentDetails(details);
		// A second details object with the same url does not replace the first, so both lookups
		// below still return the first.
		app.addDocumentDetails(AppHost.fromJson("{\"url\":\"/bs/May/\",\"documentId\":6}", DocumentDetails.class));
		assertSame(details, app.getDocumentDetails(app.getCollection().getDocuments().get(0)));
		assertSame(details, app.getDocumentDetails("/BS/may/"));
		assertNull(app.getDocumentDetails(app.getCollection().getDocuments().get(1)));
		// Copies each collection document's authorized flag onto its matching details, so May's
		// details become authorized.
		app.updateAuthorizedInDocumentDetails(app.getCollection().getDocuments());
		assertTrue(details.isAuthorized());

		// With null set, getCurrentDocument returns the May details added above instead of null.
		app.setCurrentDocument(null);
		assertSame(details, app.getCurrentDocument());
	}

	@Test
	public void textSizeStepsWithinItsRange() {
		LorsaviaApplication app = app();
		// The size is clamped at both ends: a step up from LARGEST stays put, the unknown name
		// HUGE leaves LARGEST in place, and five steps down end at SMALLEST.
		app.setTextSize("LARGEST");
		app.setTextSizeLarger();
		assertEquals("LARGEST", app.getTextSize());
		app.setTextSize("HUGE");
		assertEquals("LARGEST", app.getTextSize());
		for (int i = 0; i < 5; i++) {
			app.setTextSizeSmaller();
		}
		assertEquals("SMALLEST", app.getTextSize());
		// reading the (missing) subscriber id reloads nothing else
		assertNull(app.getSubscriberId());
		assertEquals("SMALLEST", app.getTextSize());
	}

	private static AdvertisementMetadata[] ads() {
		// Four ads: a tablet one, a phone one, one with no size, and a tablet-landscape one.
		return AppHost.fromJson("[{\"size\":\"ipad\"},{\"size\":\"iphone\"},{},{\"size\":\"ipad-landscape\"}]",
				AdvertisementMetadata[].class);
	}

	@Test
	public void aSmallScreenRotatesThroughPhoneAds() {
		LorsaviaApplication app = app();
		assertNull(app.getAdvertisement());
		AdvertisementMetadata[] ads = ads();
		app.setAdvertisements(Arrays.asList(ads));
		// A null list leaves the previous list in use, and the default small screen alternates
		// between the phone ad and the sizeless one.
		app.setAdvertisements(null);
		assertSame(ads[1], app.getAdvertisement());
		assertSame(ads[2], app.getAdvertisement());
		assertSame(ads[1], app.getAdvertisement());
		// A list holding only a tablet ad gives a phone nothing to show.
		app.setAdvertisements(Arrays.asList(ads[0]));
		assertNull(app.getAdvertisement());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
	public void aLargeScreenShowsTabletAdsForItsOrientation() {
		LorsaviaApplication app = app();
		AdvertisementMetadata[] ads = ads();
		app.setAdvertisements(Arrays.asList(ads));
		assertSame(ads[0], app.getAdvertisement());
		assertSame(ads[0], app.getAdvertisement());
		RuntimeEnvironment.setQualifiers("+land");
		assertSame(ads[3], app.getAdvertisement());
	}

	@Test
	public void subscriptionValidationIsDueOnlyWithAFrequencyAndOnceItHasPassed() {
		LorsaviaApplication app = app();
		// With no frequency set, validation is never due; once one is set it is due until the time
		// is reset.
		assertFalse(app.subscriptionNeedsValidation());
		app.setSubscriptionValidationFrequency(MINUTE);
		assertTrue(app.subscriptionNeedsValidation());
		app.resetSubscriptionValidationTime();
		assertFalse(app.subscriptionNeedsValidation());
		// Writing a time two minutes old under subValTime and restoring makes validation due again
		// under the one-minute frequency.
		app.getPreferenceEditor().putLong("subValTime", System.currentTimeMillis() - 2 * MINUTE).commit();
		app.restorePrefs();
		assertTrue(app.subscriptionNeedsValidation());
	}

	@Test
	public void aUserIsFirstTimeOnlyInTheFirstSession() {
		LorsaviaApplication app = app();
		// The first session counts as first time, still after a save and restore, but not once it
		// expires and a new session begins.
		assertTrue(app.isFirstTimeUser());
		String first = app.getSession();
		app.savePrefs();
		app.restorePrefs();
		assertTrue(app.isFirstTimeUser());
		app.setSessionLastActive(System.currentTimeMillis() - 31 * MINUTE);
		assertNotEquals(first, app.getSession());
		assertFalse(app.isFirstTimeUser());
	}
}
