/*
 * Launch screen showing only the icon. onCreate restores the saved settings and records the app
 * opening. Push setup and the licence check wait for serviceConnected, which runs once the service
 * is bound. The licence result, or the skip when no Google check applies, ends in onAllowed or
 * onDisallowed, and both finish the splash.
 */
package com.lorsavia.android.BrightSparksApp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.R;
import com.lorsavia.android.BrightSparksApp.notification.adm.AdmHelper;
import com.lorsavia.android.BrightSparksApp.notification.gcm.GcmHelper;
import com.lorsavia.android.BrightSparksApp.util.GoogleLicensingHandler;
import com.lorsavia.android.BrightSparksApp.util.Tracker;

/**
 * The launcher: restores the settings, sets up push once the service is bound, and opens the app
 * when the licence allows it.
 */
public class SplashActivity extends LorsaviaActivity implements GoogleLicensingHandler.LicenseNotifier {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.icon);
		setContentView(icon);

		getLorsaviaApp().restorePrefs();
		Tracker.trackAppOpened();
	}

	@Override
	public void serviceConnected() {
		AdmHelper admHelper = AdmHelper.getInstance();
		GcmHelper gcmHelper = GcmHelper.getInstance();
		// Amazon messaging is chosen only on the Amazon build when it is available. Otherwise Play
		// Services must pass its check for GCM setup, and a device with neither gets no push.
		if (LorsaviaApplication.isAmazonApp() && admHelper.checkAdmAvailable()) {
			admHelper.setup(this);
		} else if (gcmHelper.checkPlayServices(this)) {
			gcmHelper.setup(this);
		}

		if ("google".equalsIgnoreCase(getString(R.string.licensing))) {
			new GoogleLicensingHandler(this, this).checkLicensing();
		} else {
			// The Amazon build has no licence check of its own here.
			onAllowed();
		}
	}

	@Override
	public void onAllowed() {
		startActivity(new Intent(this, LorsaviaTabActivity.class));
		// finish removes the splash, so Back from the main screen does not return to it.
		finish();
	}

	@Override
	public void onDisallowed() {
		Toast.makeText(this, R.string.license_refused, Toast.LENGTH_LONG).show();
		finish();
	}
}
