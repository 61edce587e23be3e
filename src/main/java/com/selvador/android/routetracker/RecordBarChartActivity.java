/*
 * Draws a bar chart that compares this year and last year month by month for one activity type,
 * showing distance in the chosen unit or duration in hours, using the database handler and
 * settings held in WorkoutDetails. onCreate fills the dataset and the renderer, onResume builds
 * the chart view the first time and only repaints it later, and the options menu shares a
 * screenshot of the chart layout.
 */
package com.selvador.android.routetracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class RecordBarChartActivity extends SherlockActivity {

	private GraphicalView mChartView;

	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_report_bar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The type selects both the icon and the database rows; the locale string is only shown in
		// the title.
		String activity = this.getIntent().getExtras()
				.getString("RECORD_CHART_ACTIVITY_TYPE");

		String activityLocale = this.getIntent().getExtras()
				.getString("RECORD_CHART_ACTIVITY_LOCALE");

		ImageView image = (ImageView) findViewById(R.id.barChartImage);
		image.setImageResource(new WorkoutActivityType(this).getWorkoutDrawableResources(activity));

		TextView period = (TextView) findViewById(R.id.barChartTitle);
		period.setText(getString(R.string.record_report) + " - "
				+ activityLocale);

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);

		// Builds two series, the current year first and then the previous one, so series 0 is this
		// year and series 1 is last year.
		for (int y = year; y >= year - 1; y--) {
			XYSeries series = new XYSeries(y + " ");
			if (WorkoutDetails.displayDistance) {
				for (int i = 1; i <= 12; i++) {
					// Distance is divided by autoLapDistance to give the displayed unit, e.g. 5000
					// / 1000 = 5.
					series.add(i, (WorkoutDetails.dbHandler
							.fetchMonthlyDistanceByActivityType(activity, y, i) / ((double) WorkoutDetails.autoLapDistance)));
				}
			} else {
				for (int i = 1; i <= 12; i++) {
					// Duration is divided by 3600000 to turn milliseconds into hours, e.g. 5400000
					// gives 1.5.
					series.add(i, (WorkoutDetails.dbHandler
							.fetchMonthlyDurationByActivityType(activity, y, i) / (3600 * 1000.00)));
				}
			}
			dataset.addSeries(series);
		}
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		// A zero alpha makes the margins transparent as well as the background.
		mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		mRenderer.setXTitle(getString(R.string.record_menu_month_activities));
		if (WorkoutDetails.displayDistance)
			mRenderer.setYTitle(WorkoutDetails.distanceUnit);
		else
			mRenderer.setYTitle(getString(R.string.hour));
		mRenderer.setXLabels(12);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		// Starting at 0.5 and ending at 12.5 leave room for January's bar at x = 1 and December's at
		// x = 12.
		mRenderer.setXAxisMin(0.5);
		mRenderer.setXAxisMax(12.5);
		mRenderer.setYAxisMin(0);
		// The Y axis ends 10% above the taller series, e.g. a highest bar of 12 gives a maximum of
		// 13.2, leaving room above the bars.
		double maxDouble = dataset.getSeriesAt(0).getMaxY();
		if (maxDouble < dataset.getSeriesAt(1).getMaxY())
			maxDouble = dataset.getSeriesAt(1).getMaxY();
		mRenderer.setYAxisMax(1.1 * maxDouble);

		mRenderer.setAxisTitleTextSize(20);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLegendTextSize(20);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setMargins(new int[] { 50, 50, 50, 50 });
		// create a new renderer for the new series
		SimpleSeriesRenderer r = new SimpleSeriesRenderer();
		r.setColor(Color.CYAN);
		mRenderer.addSeriesRenderer(r);

		r = new SimpleSeriesRenderer();
		r.setColor(Color.MAGENTA);
		mRenderer.addSeriesRenderer(r);

		mRenderer.setPanEnabled(false);
		mRenderer.setZoomEnabled(false);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The chart view is built only once; later resumes just repaint it with the same dataset
		// and renderer.
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.barChart);
			mChartView = ChartFactory.getBarChartView(this, dataset, mRenderer,
					BarChart.Type.DEFAULT);

			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);

			layout.addView(mChartView, new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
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
		ShareActionProvider mShareActionProvider = (ShareActionProvider) item.getActionProvider();

		mShareActionProvider.setShareHistoryFileName(ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Intent myShareIntent = createShareIntent();
		// Set the share Intent

		mShareActionProvider.setShareIntent(myShareIntent);

		return true;
	}

	private Intent createShareIntent() {

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		// Takes a screenshot of the chart layout from its drawing cache and stores it in the media
		// store to get a shareable URI.
		try {

			View v1 = findViewById(R.id.barChartLayout);
			v1.setDrawingCacheEnabled(true);

			Bitmap bm = v1.getDrawingCache();

			String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm,
					"screenShot", null);
			Uri screenshotUri = Uri.parse(path);

			shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

		} catch (Exception ex) {
			// If the screenshot cannot be made or stored, the intent is sent as text only.
			shareIntent.setType("text/plain");
		}

		StringBuilder shareMessage = new StringBuilder(
				getString(R.string.share_message) + "\n");

		shareIntent.putExtra(Intent.EXTRA_TITLE, shareMessage.toString());
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage.toString());
		return shareIntent;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button in the action bar closes this screen.
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
