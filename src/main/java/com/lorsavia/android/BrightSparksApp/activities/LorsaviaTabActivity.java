/*
 * Main screen. On creation it hands itself to the application object, then builds a single tab
 * whose content is LibraryActivity, labelled from the library_tab string. isOffline asks the
 * connectivity service for the active network each time it is called.
 */
package com.lorsavia.android.BrightSparksApp.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TabHost;

import com.lorsavia.android.BrightSparksApp.LorsaviaApplication;
import com.lorsavia.android.BrightSparksApp.R;

/**
 * The app's main screen: registers itself with the app and hosts the library tab.
 */
public class LorsaviaTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		app.setTabActivity(this);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("library").setIndicator(getString(R.string.library_tab))
				.setContent(new Intent(this, LibraryActivity.class)));
	}

	/**
	 * True when there is no connected network.
	 */
	public boolean isOffline() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline,
		// as does a network that exists but is not connected.
		return (network == null) || !network.isConnected();
	}
}
