package com.lorsavia.webreader.view.data.response;

/**
 * One page of an issue: its image and thumbnail addresses, number and printed folio.
 */
public class PageMetadata extends WSBase {

	private String image;
	private String tnImage;
	private int pageNumber;
	/**
	 * Kept as a string rather than a number, since a printed folio need not be numeric (links use
	 * folio=iv).
	 */
	private String folio;

	public String getImage() {
		return image;
	}

	public String getTnImage() {
		return tnImage;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getFolio() {
		return folio;
	}
}
