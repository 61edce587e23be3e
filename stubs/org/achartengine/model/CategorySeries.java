// Stand-in for AChartEngine's CategorySeries (no registry here serves AChartEngine): the named
// values of a pie chart, one slice each, in the order added. Titles and category names are for
// labels and legends, which this stand-in does not draw.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
	}

	/**
	 * The category is discarded here, while AChartEngine keeps it for getCategory.
	 */
	public void add(String category, double value) {
		values.add(value);
	}

	public int getItemCount() {
		return values.size();
	}

	public double getValue(int index) {
		return values.get(index);
	}
}
