/*
 * Starts RouteTracker from the launcher intent and checks the distance title on its first page.
 * launch also writes the screen's texts to standard output and renders the laid-out window into a
 * PNG. statisticsTitlesFollowTheUnitPreference stores the unit preference before starting, so the
 * activity reads it when it is created.
 */
package com.selvador.android.routetracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts RouteTracker the way the launcher does. {@link #launch()} is also the README's start
 * command: it prints the screen's title, menu titles and the first page's texts, and saves a
 * picture of the screen as target/route-tracker.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteTrackerStartTest {

	/**
	 * setup takes the activity through create, start and resume, so its views and preferences are
	 * ready when this returns.
	 */
	private RouteTracker startFromLauncher() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return (RouteTracker) Robolectric.buildActivity(RouteTracker.class, launch).setup().get();
	}

	@Test
	public void launch() throws Exception {
		RouteTracker activity = startFromLauncher();
		System.out.println("Title: " + activity.getTitle());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		// Only texts that are actually shown are printed, which leaves out pages the pager keeps
		// hidden.
		printTexts(activity.findViewById(R.id.workoutViewPager));
		View screen = activity.getWindow().getDecorView();
		for (int pass = 0; pass < 2; pass++) { // the pager adds its pages in the first pass
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
		}
		// The NATIVE graphics mode on the class makes this draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream fails to open.
		File png = new File("target/route-tracker.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as " + png.getAbsolutePath());
		// With no unit preference stored, the distance title uses the km string.
		assertEquals(activity.getString(R.string.title_distance_km), ((TextView) activity.findViewById(R.id.distanceTitle)).getText().toString());
	}

	@Test
	public void statisticsTitlesFollowTheUnitPreference() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("unit_preference", "2").commit();
		RouteTracker activity = startFromLauncher();
		assertEquals(activity.getString(R.string.title_distance_mile), ((TextView) activity.findViewById(R.id.distanceTitle)).getText().toString());
	}

	/**
	 * Walks depth-first. A hidden group is still entered, but isShown also checks ancestors, so
	 * its TextViews are skipped.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
