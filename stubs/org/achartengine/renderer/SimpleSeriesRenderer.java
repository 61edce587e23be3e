// Stand-in for AChartEngine's SimpleSeriesRenderer (no registry here serves AChartEngine): the
// colour one series (or one pie slice) is drawn in.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
	private int color = Color.BLUE;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
