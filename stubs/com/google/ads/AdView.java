/*
 * Stand-in for the ad network's banner view, which can't be had here. It is made from the layout
 * and shows nothing: loadAd hides it.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadAd(AdRequest request) {
		setVisibility(GONE);
	}
}
