// Stand-in for AChartEngine's XYMultipleSeriesRenderer (no registry here serves AChartEngine): a
// line or bar chart's settings, with one Y axis per scale. GraphicalView reads the axis ranges
// (unset ones follow the data) and the point size; the other settings are kept only, since this
// stand-in draws no axes, titles, labels or grid.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.Arrays;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/**
	 * Unset bounds are NaN here, while AChartEngine marks them with MathHelper.NULL_VALUE and
	 * keeps a separate X range for each scale.
	 */
	private double xAxisMin = Double.NaN, xAxisMax = Double.NaN;
	private final double[] yAxisMin, yAxisMax;
	private final String[] yTitles;
	private final Align[] yAxisAligns, yLabelsAligns;
	private String xTitle;
	private int xLabels, yLabels, axesColor, labelsColor, gridColor, marginsColor;
	private Align xLabelsAlign;
	private boolean showGrid, panX, panY, zoomX, zoomY;
	private float axisTitleTextSize, pointSize = 3;

	public XYMultipleSeriesRenderer() {
		this(1);
	}

	public XYMultipleSeriesRenderer(int scales) {
		yAxisMin = new double[scales];
		yAxisMax = new double[scales];
		Arrays.fill(yAxisMin, Double.NaN);
		Arrays.fill(yAxisMax, Double.NaN);
		yTitles = new String[scales];
		yAxisAligns = new Align[scales];
		yLabelsAligns = new Align[scales];
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getYAxisMin(int scale) {
		return yAxisMin[scale];
	}

	public void setYAxisMin(double min) {
		setYAxisMin(min, 0);
	}

	public void setYAxisMin(double min, int scale) {
		yAxisMin[scale] = min;
	}

	public double getYAxisMax(int scale) {
		return yAxisMax[scale];
	}

	public void setYAxisMax(double max) {
		setYAxisMax(max, 0);
	}

	public void setYAxisMax(double max, int scale) {
		yAxisMax[scale] = max;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		setYTitle(title, 0);
	}

	public void setYTitle(String title, int scale) {
		yTitles[scale] = title;
	}

	public void setYAxisAlign(Align align, int scale) {
		yAxisAligns[scale] = align;
	}

	public void setYLabelsAlign(Align align) {
		setYLabelsAlign(align, 0);
	}

	public void setYLabelsAlign(Align align, int scale) {
		yLabelsAligns[scale] = align;
	}

	public void setXLabelsAlign(Align align) {
		xLabelsAlign = align;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public void setPanEnabled(boolean x, boolean y) {
		panX = x;
		panY = y;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		zoomX = x;
		zoomY = y;
	}
}
