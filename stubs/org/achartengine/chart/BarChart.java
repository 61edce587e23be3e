// Stand-in for AChartEngine's BarChart (no registry here serves AChartEngine): only its Type,
// which ChartFactory.getBarChartView takes. DEFAULT puts each x value's bars side by side.
package org.achartengine.chart;

/**
 * Only DEFAULT here; AChartEngine also has STACKED.
 */
public class BarChart {
	public enum Type {
		DEFAULT
	}
}
