/*
 * Builds a pie chart and a ranked list of up to five activity types from per-type totals read
 * through WorkoutDetails.dbHandler. The totals are distances or durations, depending on
 * WorkoutDetails.displayDistance. onCreate fills mSeries, mRenderer and the row views, and
 * onResume later turns that same series and renderer into the chart view. Tapping a row icon or a
 * pie slice opens RecordBarChartActivity with the activity's type key and localized name as
 * extras. The action bar offers a share action whose intent carries a screenshot of the chart
 * layout, and Up closes the screen.
 */
package com.selvador.android.routetracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;
import java.util.Collections;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class RecordPieChartActivity extends SherlockActivity {
	private CategorySeries mSeries = new CategorySeries("Activity Type");
	private DefaultRenderer mRenderer = new DefaultRenderer();
	private GraphicalView mChartView;
	private WorkoutActivityType workoutType;
	private ArrayList<ActivityMeasurement> activityMeasurement;
	/**
	 * The three id arrays are parallel: index i selects the layout, icon and text of the i-th
	 * ranked row. They must stay as long as pieColors, which bounds the loop in onCreate.
	 */
	private int[] layoutRes = { R.id.topActivityLayout1,
			R.id.topActivityLayout2, R.id.topActivityLayout3,
			R.id.topActivityLayout4, R.id.topActivityLayout5 };
	private int[] imageRes = { R.id.activityImage1, R.id.activityImage2,
			R.id.activityImage3, R.id.activityImage4, R.id.activityImage5 };
	private int[] textRes = { R.id.activityText1, R.id.activityText2,
			R.id.activityText3, R.id.activityText4, R.id.activityText5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_report_pie);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		workoutType = new WorkoutActivityType(this);
		int[] pieColors = { Color.YELLOW, Color.BLUE, Color.GREEN,
				Color.MAGENTA, Color.CYAN };
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLegendTextSize(20);
		mRenderer.setMargins(new int[] { 0, 0, 0, 0 });
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setStartAngle(0);
		// Each entry is an activity type key, and one total is read per key, so the list holds one
		// measurement per listed type.
		String[] activities = getResources().getStringArray(
				R.array.activity_type_preference_value);
		activityMeasurement = new ArrayList<ActivityMeasurement>();
		if (WorkoutDetails.displayDistance) {
			for (String activityType : activities) {
				activityMeasurement.add(new ActivityMeasurement(activityType,
						WorkoutDetails.dbHandler.getActivityTotalDistance(activityType)));
			}
		} else {
			for (String activityType : activities) {
				activityMeasurement
						.add(new ActivityMeasurement(activityType,
								WorkoutDetails.dbHandler
										.getActivityTotalDuration(activityType)));
			}
		}
		// Ranking uses ActivityMeasurement's own ordering, and the loop below takes the first
		// entries of the sorted list as the shown rows.
		Collections.sort(activityMeasurement);
		for (int i = 0; i < pieColors.length; i++) {
			// Stops at the first non-positive total, so a type with no recorded distance or time
			// gets neither a slice nor a revealed row.
			if (activityMeasurement.get(i).getActivityMeasurement() <= 0) {
				break;
			}

			final String actName = activityMeasurement.get(i)
					.getActivityName();
			final String actNameLocale = workoutType
					.getWorkoutTypeLocaleString(actName);
			double actValue;
			String unit;
			// Distance totals are divided by the auto-lap distance so the value is in that unit.
			// Duration totals are in milliseconds, and dividing by 3,600,000 turns them into
			// hours.
			if (WorkoutDetails.displayDistance) {
				actValue = activityMeasurement.get(i).getActivityMeasurement()
						/ WorkoutDetails.autoLapDistance;
				unit = WorkoutDetails.distanceUnit;
			} else {
				actValue = activityMeasurement.get(i).getActivityMeasurement()
						/ (3600 * 1000);
				unit = getString(R.string.hour);

			}
			// Slices are added in ranked order starting at list index 0, so slice index i matches
			// activityMeasurement index i. The chart click handler in onResume relies on this.
			mSeries.add(actNameLocale, actValue);

			final LinearLayout layout = (LinearLayout) findViewById(layoutRes[i]);
			final ImageView image = (ImageView) findViewById(imageRes[i]);
			// The icon is looked up by the untranslated type key, while the chart label and the
			// row use the localized name.
			image.setImageResource(workoutType
					.getWorkoutDrawableResources(actName));

			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row icon sends the same two keys as the pie slice handler in onResume:
					// the raw type key and its localized label.
					Bundle bundle = new Bundle();
					bundle.putString(
							"RECORD_CHART_ACTIVITY_TYPE",
							actName);
					bundle.putString(
							"RECORD_CHART_ACTIVITY_LOCALE",
							actNameLocale);
					Intent newIntent = new Intent(RecordPieChartActivity.this,
							RecordBarChartActivity.class);
					newIntent.putExtras(bundle);
					startActivity(newIntent);
				}
			});
			TextView text = (TextView) findViewById(textRes[i]);
			// "%.1f" keeps one decimal and the unit is appended with no space, so a value of 12.34
			// shows as "12.3" directly followed by the unit string.
			text.setText(String.format("%.1f", actValue) + unit);
			// Rows become visible only once they are filled, so rows beyond the last positive
			// total keep their layout-defined visibility.
			layout.setVisibility(View.VISIBLE);

			// One SimpleSeriesRenderer is added per slice in the same order, which gives slice i
			// the colour pieColors[i].
			SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
			renderer.setColor(pieColors[i]);
			mRenderer.addSeriesRenderer(renderer);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The chart view is built only on the first resume, and later resumes just repaint it. The
		// series filled in onCreate is therefore wrapped once and never added twice.
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.pieChart);
			mChartView = ChartFactory
					.getPieChartView(this, mSeries, mRenderer);

			// Clicks are enabled on the renderer the view already shares. A selectable buffer of
			// 10 sets the tolerance for matching a tap to a slice.
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);
			mChartView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					SeriesSelection seriesSelection = mChartView
							.getCurrentSeriesAndPoint();

					// getCurrentSeriesAndPoint returns null when the tap hit no slice, and then
					// nothing happens. Otherwise the point index goes straight into
					// activityMeasurement, which holds because slices were added from index 0 in
					// list order.
					if (seriesSelection != null) {
						Bundle bundle = new Bundle();
						bundle.putString(
								"RECORD_CHART_ACTIVITY_TYPE",
								activityMeasurement.get(
										seriesSelection.getPointIndex())
										.getActivityName());
						bundle.putString(
								"RECORD_CHART_ACTIVITY_LOCALE",
								workoutType
										.getWorkoutTypeLocaleString(activityMeasurement
												.get(seriesSelection
														.getPointIndex())
												.getActivityName()));
						Intent newIntent = new Intent(
								RecordPieChartActivity.this,
								RecordBarChartActivity.class);
						newIntent.putExtras(bundle);
						startActivity(newIntent);
					}
				}
			});

			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mChartView.repaint();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu
				.findItem(R.id.menu_item_share_action_provider_action_bar);

		// Fetch and store ShareActionProvider
		ShareActionProvider mShareActionProvider = (ShareActionProvider) item
				.getActionProvider();

		// The share intent is built once, when the menu is created, so the screenshot shows the
		// chart layout as it was drawn at that moment.
		mShareActionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);

		mShareActionProvider.setShareIntent(createShareIntent());
		// Return true to display menu
		return true;
	}

	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		// Any exception while capturing or saving the screenshot switches the MIME type to
		// text/plain, and the intent then carries only the message text.
		try {

			// Generate a screenshot
			View v1 = findViewById(R.id.pieChartLayout);
			// Enabling the drawing cache lets getDrawingCache return a bitmap of pieChartLayout.
			// The bitmap is saved to the shared image store, and the returned content path becomes
			// the EXTRA_STREAM uri.
			v1.setDrawingCacheEnabled(true);
			Bitmap bm = v1.getDrawingCache();
			String path = MediaStore.Images.Media.insertImage(
					getContentResolver(), bm, "screenShot", null);
			Uri screenshotUri = Uri.parse(path);

			shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		} catch (Exception ex) {
			// We failed to process a screen shot, default to text.
			shareIntent.setType("text/plain");
		}
		// share text
		StringBuilder shareMessage = new StringBuilder(
				getString(R.string.share_message) + "\n");
		// The message goes into both the title and text extras, whether or not an image was
		// attached.
		shareIntent.putExtra(Intent.EXTRA_TITLE, shareMessage.toString());
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage.toString());
		return shareIntent;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			this.finish();
			break;

		}

		// Returns true for every item, not only Up, so no selection falls through to the
		// superclass handler.
		return true;
	}

}
