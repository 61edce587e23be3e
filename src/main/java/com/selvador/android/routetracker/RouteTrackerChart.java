/*
 * Wraps an AChartEngine line chart with two Y scales, plotting elevation (scale 0, left axis) and
 * pace (scale 1, right axis) against distance or elapsed time. The constructor builds the series
 * and the renderer, but no view exists until refreshGraph first creates and attaches one; later
 * calls repaint it. addPointToChart appends one sample to both series, taking x from
 * WorkoutDetails, and reset clears both series without redrawing.
 */
package com.selvador.android.routetracker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class RouteTrackerChart {

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private XYSeries mCurrentSeries;
	private XYSeries paceSeries;
	private XYSeries elevationSeries;
	private GraphicalView mChartView;
	private Context mContext;
	private LinearLayout chartLayout;

	public RouteTrackerChart(Context context, LinearLayout layout) {
		mContext = context;
		// The second argument is the scale index. Pace uses scale 1 and elevation scale 0, which
		// matches the axis titles and alignment set below.
		paceSeries = new XYSeries(context.getString(R.string.pace), 1);
		elevationSeries = new XYSeries(context.getString(R.string.elevation), 0);
		// Adding elevation first makes it series 0, so it pairs with the first (red) series
		// renderer, and pace gets the yellow one.
		mDataset.addSeries(elevationSeries);
		mDataset.addSeries(paceSeries);
		chartLayout = layout;
		// Replaces the field's initial renderer with one that supports two Y scales. This must
		// happen before setRenderer so the series renderers attach to the renderer actually used.
		mRenderer = new XYMultipleSeriesRenderer(2);
		setRenderer(mRenderer, new int[] { Color.RED, Color.YELLOW });
		int length = mRenderer.getSeriesRendererCount();
		// Loops over the two series renderers created by setRenderer, one per colour, so both
		// lines draw filled points.
		for (int i = 0; i < length; i++) {
			((XYSeriesRenderer) mRenderer.getSeriesRendererAt(i))
					.setFillPoints(true);
		}
		mRenderer.setPanEnabled(false);
		mRenderer.setZoomEnabled(false);
		// XLabels
		mRenderer.setXLabels(10);
		mRenderer.setXLabelsAlign(Paint.Align.RIGHT);
		// YLabels
		mRenderer.setYLabels(10);

		// 0=elevation
		mRenderer.setYTitle(mContext.getString(R.string.elevation), 0);

		// 1=pace
		mRenderer.setYTitle(mContext.getString(R.string.pace), 1);

		// pace axis starts at 0
		mRenderer.setYAxisMin(0, 1);

		// 0=elevation
		mRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
		// 1=pace
		mRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);

		// 0=elevation
		mRenderer.setYLabelsAlign(Paint.Align.LEFT, 0);
		// 1=pace
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT, 1);

		mRenderer.setAxesColor(Color.LTGRAY);
		mRenderer.setLabelsColor(Color.LTGRAY);
		mRenderer.setShowGrid(false);
		mRenderer.setGridColor(Color.GRAY);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		mRenderer.setMarginsColor(0x00010101);

		mRenderer.setPanEnabled(false, false);
	}

	protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors) {
		renderer.setAxisTitleTextSize(20);
		renderer.setChartTitleTextSize(25);
		renderer.setLabelsTextSize(20);
		renderer.setLegendTextSize(20);
		renderer.setPointSize(2f);
		renderer.setMargins(new int[] { 20, 35, 35, 35 });
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setLineWidth(2);
			renderer.addSeriesRenderer(r);
		}
	}

	public void refreshGraph() {
		if (mChartView == null) {
			// The X-axis title is fixed when the view is created, so changing displayDistance
			// afterwards does not retitle an existing chart.
			if (WorkoutDetails.displayDistance) {
				mRenderer.setXTitle(mContext.getString(R.string.distance));
			} else {
				mRenderer.setXTitle(mContext.getString(R.string.time));
			}
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(100);
			mChartView = ChartFactory.getLineChartView(mContext, mDataset,
					mRenderer);

			chartLayout.addView(mChartView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			mChartView.repaint();
		}
	}

	public void addPointToChart(double elevation, double avgSpeed) {
		double x;

		if (WorkoutDetails.displayDistance) {
			// In distance mode x counts auto-lap units; otherwise the duration is divided by 60000
			// to go from milliseconds to minutes.
			x = WorkoutDetails.totalDistance / WorkoutDetails.autoLapDistance;
		} else {
			x = WorkoutDetails.getDuration() / 60000L;
		}
		// Both series get the same x, so each elevation point lines up with the pace point from
		// the same sample.
		elevationSeries.add(x, elevation);
		paceSeries.add(x, avgSpeed);

		// Points added before refreshGraph has created the view still build up in the series and
		// are drawn once the view exists.
		if (mChartView != null) {
			mChartView.repaint();
		}

	}

	/**
	 * Clears the data only; the chart shows the cleared series at the next repaint from
	 * addPointToChart or refreshGraph.
	 */
	public void reset() {
		paceSeries.clear();
		elevationSeries.clear();

	}

}
