package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * The publication's collection: its short name, title and issues.
 */
public class CollectionMetadata extends WSBase {

	private List<DocumentMetadata> documents;
	private String collection;
	private String title;

	public List<DocumentMetadata> getDocuments() {
		// Returns the held list itself, so changes to it change this collection.
		return documents;
	}

	public String getCollection() {
		return collection;
	}

	public String getTitle() {
		return title;
	}
}
