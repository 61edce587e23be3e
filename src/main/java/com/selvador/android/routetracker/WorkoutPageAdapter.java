/*
 * Serves pager pages straight from a list of ready-made views that the caller owns.
 * instantiateItem attaches the view at a position to the container and returns that same view as
 * the page key. isViewFromObject compares the key by identity.
 */
package com.selvador.android.routetracker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over the list of views it is handed. The list is read on every call, so views added
 * later appear after notifyDataSetChanged. The context is not needed.
 */
public class WorkoutPageAdapter extends PagerAdapter {
	private List<View> views;

	public WorkoutPageAdapter(List<View> views, Context context) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; it stays in the list for the next instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
