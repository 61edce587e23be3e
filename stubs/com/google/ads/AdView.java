// Stand-in for AdMob's AdView (an ad service this project must not reach): a plain view for
// layouts that loads and shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always 0 by 0, where AdMob's banner takes its ad's size.
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest request) {
	}
}
