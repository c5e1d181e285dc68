package com.lorsavia.webreader.view.data.response;

/**
 * An advertisement; its size names the screen it is made for ("iphone", "ipad", "ipad-landscape").
 */
public class AdvertisementMetadata extends WSBase {

	private String size;

	public String getSize() {
		// The class has no setter; the size comes only from data.
		return size;
	}
}
