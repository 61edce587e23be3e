// Stand-in for AChartEngine's GraphicalView (no registry here serves AChartEngine): draws a chart
// simply, each series or slice in its renderer's colour, inside the renderer's margins: lines (and
// dots when the series renderer fills points), bars side by side per x value, or pie slices from
// the start angle. No axes, labels or legends. It keeps the last touch, and
// getCurrentSeriesAndPoint gives the point, bar or slice under it (within the selectable buffer)
// while clicks are enabled on the renderer, else null.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final CategorySeries slices;
	private final DefaultRenderer renderer;
	private final boolean bars;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean touched;
	private float touchX, touchY;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, CategorySeries slices,
			DefaultRenderer renderer, boolean bars) {
		super(context);
		this.dataset = dataset;
		this.slices = slices;
		this.renderer = renderer;
		this.bars = bars;
	}

	/** Redraws with the model's current data; safe from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touched = true;
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	public SeriesSelection getCurrentSeriesAndPoint() {
		if (!touched || !renderer.isClickEnabled())
			return null;
		RectF area = plotArea();
		int buffer = renderer.getSelectableBuffer();
		if (slices != null) {
			if (Math.hypot(touchX - area.centerX(), touchY - area.centerY()) > radius(area) + buffer)
				return null;
			double angle = Math.toDegrees(Math.atan2(touchY - area.centerY(), touchX - area.centerX()));
			angle = ((angle - renderer.getStartAngle()) % 360 + 360) % 360;
			double start = 0;
			for (int i = 0; i < slices.getItemCount(); i++) {
				start += sweep(i);
				if (angle < start)
					return new SeriesSelection(i, i, slices.getValue(i));
			}
			return null;
		}
		for (int s = dataset.getSeriesCount() - 1; s >= 0; s--) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int k = 0; k < series.getItemCount(); k++) {
				RectF hit = itemRect(area, s, k);
				hit.inset(-buffer, -buffer);
				if (hit.contains(touchX, touchY))
					return new SeriesSelection(k, series.getX(k), series.getY(k));
			}
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor())
			canvas.drawColor(renderer.getBackgroundColor());
		RectF area = plotArea();
		paint.setStyle(Paint.Style.FILL);
		if (slices != null) {
			RectF oval = new RectF(area.centerX() - radius(area), area.centerY() - radius(area),
					area.centerX() + radius(area), area.centerY() + radius(area));
			float start = renderer.getStartAngle();
			for (int i = 0; i < slices.getItemCount() && i < renderer.getSeriesRendererCount(); i++) {
				paint.setColor(renderer.getSeriesRendererAt(i).getColor());
				canvas.drawArc(oval, start, sweep(i), true, paint);
				start += sweep(i);
			}
			return;
		}
		canvas.save();
		canvas.clipRect(area);
		for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
			SimpleSeriesRenderer r = renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			XYSeries series = dataset.getSeriesAt(s);
			for (int k = 0; k < series.getItemCount(); k++) {
				RectF item = itemRect(area, s, k);
				if (bars) {
					canvas.drawRect(item, paint);
					continue;
				}
				if (k > 0) {
					RectF previous = itemRect(area, s, k - 1);
					paint.setStrokeWidth(r instanceof XYSeriesRenderer ? ((XYSeriesRenderer) r).getLineWidth() : 1);
					canvas.drawLine(previous.centerX(), previous.centerY(), item.centerX(), item.centerY(), paint);
				}
				if (r instanceof XYSeriesRenderer && ((XYSeriesRenderer) r).isFillPoints())
					canvas.drawCircle(item.centerX(), item.centerY(),
							((XYMultipleSeriesRenderer) renderer).getPointSize(), paint);
			}
		}
		canvas.restore();
	}

	private RectF plotArea() {
		int[] m = renderer.getMargins();
		return new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
	}

	private float radius(RectF area) {
		return 0.9f * Math.min(area.width(), area.height()) / 2;
	}

	private float sweep(int slice) {
		double total = 0;
		for (int i = 0; i < slices.getItemCount(); i++)
			total += slices.getValue(i);
		return (float) (360 * slices.getValue(slice) / total);
	}

	/** A line point as an empty rectangle at its position, or a bar's rectangle. */
	private RectF itemRect(RectF area, int s, int k) {
		XYSeries series = dataset.getSeriesAt(s);
		double[] xr = range(-1), yr = range(series.getScaleNumber());
		float x = (float) (area.left + (series.getX(k) - xr[0]) / (xr[1] - xr[0]) * area.width());
		float y = (float) (area.bottom - (series.getY(k) - yr[0]) / (yr[1] - yr[0]) * area.height());
		if (!bars)
			return new RectF(x, y, x, y);
		float group = 0.8f * area.width() / Math.max(1, series.getItemCount());
		float width = group / dataset.getSeriesCount();
		float left = x - group / 2 + s * width;
		float base = (float) (area.bottom - (Math.max(0, yr[0]) - yr[0]) / (yr[1] - yr[0]) * area.height());
		return new RectF(left, Math.min(y, base), left + width, Math.max(y, base));
	}

	/** The X range (scale -1) or a Y scale's range: the renderer's where set, else the data's. */
	private double[] range(int scale) {
		XYMultipleSeriesRenderer xy = (XYMultipleSeriesRenderer) renderer;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			if (scale < 0) {
				min = Math.min(min, series.getMinX());
				max = Math.max(max, series.getMaxX());
			} else if (series.getScaleNumber() == scale) {
				min = Math.min(min, series.getMinY());
				max = Math.max(max, series.getMaxY());
			}
		}
		double setMin = scale < 0 ? xy.getXAxisMin() : xy.getYAxisMin(scale);
		double setMax = scale < 0 ? xy.getXAxisMax() : xy.getYAxisMax(scale);
		if (!Double.isNaN(setMin))
			min = setMin;
		if (!Double.isNaN(setMax))
			max = setMax;
		if (!(max > min))
			max = min + 1;
		return new double[] { min, max };
	}
}
