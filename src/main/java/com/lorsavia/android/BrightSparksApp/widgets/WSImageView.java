package com.lorsavia.android.BrightSparksApp.widgets;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view whose image is loaded by the web service.
 */
public class WSImageView extends ImageView {

	/**
	 * With no (Context, AttributeSet) constructor it cannot be inflated from XML.
	 */
	public WSImageView(Context context) {
		super(context);
	}
}
