package com.lorsavia.android.BrightSparksApp.auth;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;

public class AuthenticationHelper {

	/**
	 * A document opens only when the web service has authorized it for this reader.
	 */
	public static boolean canAccessDocument(DocumentMetadata doc) {
		// A null document is refused rather than throwing.
		return doc != null && doc.isAuthorized();
	}
}
