/*
 * Plain data holder for one listed issue, with getters only. authorized is protected so the
 * DocumentDetails subclass can change it. canAccessDocument, the intent builders and the
 * operations read the id, url and authorization from here.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * One issue of the collection, as the web service lists it.
 */
public class DocumentMetadata extends WSBase {

	private String url;
	private int documentId;
	protected boolean authorized;
	private boolean nonReplica;
	private boolean hasArticles;
	private boolean offline;
	private String shortTitle;
	private String digitalPublishDate;

	public String getUrl() {
		return url;
	}

	public int getDocumentId() {
		return documentId;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public boolean isNonReplica() {
		return nonReplica;
	}

	public boolean isHasArticles() {
		return hasArticles;
	}

	public boolean isOffline() {
		return offline;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public String getDigitalPublishDate() {
		return digitalPublishDate;
	}
}
