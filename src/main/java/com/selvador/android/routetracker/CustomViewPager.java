/*
 * A ViewPager with a switch that turns off its own touch handling.
 */
package com.selvador.android.routetracker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so that a page such as the map gets the drags
 * instead.
 */
public class CustomViewPager extends ViewPager {
	/**
	 * Starts true, so the pager pages like a plain ViewPager until setPagingEnabled(false) is
	 * called.
	 */
	private boolean pagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pagingEnabled)
			return super.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, returning false means the pager never takes a gesture away from its
		// child. onTouchEvent above also refuses any touch that reaches the pager itself.
		if (pagingEnabled)
			return super.onInterceptTouchEvent(event);
		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	public boolean isPagingEnabled() {
		return pagingEnabled;
	}
}
