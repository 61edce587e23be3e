// Stand-in for AChartEngine's XYMultipleSeriesDataset (no registry here serves AChartEngine): the
// series of a line or bar chart, in the order added.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks AChartEngine's removeSeries and clear.
 */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries s) {
		series.add(s);
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}

	public int getSeriesCount() {
		return series.size();
	}
}
