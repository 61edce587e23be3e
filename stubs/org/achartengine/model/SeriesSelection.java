// Stand-in for AChartEngine's SeriesSelection (no registry here serves AChartEngine): the point or
// slice a touch landed on, by its index in its series, with its x and y values.
package org.achartengine.model;

public class SeriesSelection {
	private final int pointIndex;
	private final double xValue;
	private final double value;

	/**
	 * Lacks AChartEngine's series index and its getSeriesIndex.
	 */
	public SeriesSelection(int pointIndex, double xValue, double value) {
		this.pointIndex = pointIndex;
		this.xValue = xValue;
		this.value = value;
	}

	public int getPointIndex() {
		return pointIndex;
	}

	public double getXValue() {
		return xValue;
	}

	public double getValue() {
		return value;
	}
}
