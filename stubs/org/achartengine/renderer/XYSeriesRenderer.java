// Stand-in for AChartEngine's XYSeriesRenderer (no registry here serves AChartEngine): a line
// series' colour, line width and whether its points are drawn as dots.
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private float lineWidth = 1;
	private boolean fillPoints;

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}
}
