// Stand-in for AChartEngine's XYSeries (no registry here serves AChartEngine): a named list of
// (x, y) points drawn against Y scale scaleNumber, keeping its minimum and maximum as points come.
// An empty series has min Double.MAX_VALUE and max -Double.MAX_VALUE. The title is for legends,
// which this stand-in does not draw.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final int scaleNumber;
	private final List<double[]> points = new ArrayList<double[]>();
	private double minX, maxX, minY, maxY;

	public XYSeries(String title) {
		this(title, 0);
	}

	/**
	 * The title is discarded here, while AChartEngine keeps it and returns it from getTitle.
	 */
	public XYSeries(String title, int scaleNumber) {
		this.scaleNumber = scaleNumber;
		clear();
	}

	public void add(double x, double y) {
		points.add(new double[] { x, y });
		minX = Math.min(minX, x);
		maxX = Math.max(maxX, x);
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
	}

	public void clear() {
		points.clear();
		minX = minY = Double.MAX_VALUE;
		maxX = maxY = -Double.MAX_VALUE;
	}

	public int getScaleNumber() {
		return scaleNumber;
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}
}
