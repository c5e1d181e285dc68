package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * An issue with its full details loaded; its access can change while the app runs.
 */
public class DocumentDetails extends DocumentMetadata {

	public void setAuthorized(boolean authorized) {
		// Writes the inherited field, so isAuthorized and canAccessDocument see the change.
		this.authorized = authorized;
	}
}
