// Stand-in for AChartEngine's DefaultRenderer (no registry here serves AChartEngine): a chart's
// settings and its series renderers, in series order. GraphicalView reads the background, margins
// (top, left, bottom, right), start angle, click setting and selectable buffer; the other settings
// are kept only, since this stand-in draws no titles, labels, legends or zoom buttons.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private boolean applyBackgroundColor;
	private int backgroundColor;
	private float chartTitleTextSize, labelsTextSize, legendTextSize, startAngle;
	/**
	 * Margins default to zero here, while AChartEngine starts at 20, 30, 10, 20.
	 */
	private int[] margins = { 0, 0, 0, 0 };
	/**
	 * Pan and zoom start off here, while AChartEngine enables both by default.
	 */
	private boolean zoomButtonsVisible, panEnabled, zoomEnabled, clickEnabled;
	/**
	 * Defaults to 0 here, where AChartEngine uses 15.
	 */
	private int selectableBuffer;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public float getStartAngle() {
		return startAngle;
	}

	public void setStartAngle(float angle) {
		startAngle = angle;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setPanEnabled(boolean enabled) {
		panEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}
}
