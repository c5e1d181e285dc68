package com.lorsavia.android.BrightSparksApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorsavia.android.BrightSparksApp.util.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorsaviaApplicationTest {

	@Test
	public void startsAsTheManifestDeclares() {
		LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
		assertEquals(app, LorsaviaApplication.getAppContext());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// the sessionTimeout string's 30 minutes keep a session alive, and no longer
		app.setSession("s1");
		app.setSessionLastActive(System.currentTimeMillis() - 29 * 60 * 1000L);
		assertEquals("s1", app.getSession());
		app.setSessionLastActive(System.currentTimeMillis() - 31 * 60 * 1000L);
		assertNotEquals("s1", app.getSession());
	}
}
