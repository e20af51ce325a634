// Stand-in for the AChartEngine chart library: the chart's axes, labels and series renderers.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps chart settings in public fields that are read directly, where the library class holds them
 * privately behind getters.
 */
public class XYMultipleSeriesRenderer {

	public int yLabels = 5;
	/**
	 * The axis bounds default to 0 here, whereas in AChartEngine an unset bound is computed from
	 * the series data.
	 */
	public double xMin;
	public double xMax;
	public double yMin;
	public double yMax;
	public Paint.Align yLabelsAlign = Paint.Align.CENTER;
	public double barSpacing = 0.0d;
	public int[] margins = new int[]{20, 30, 10, 20};
	public float labelsTextSize = 10f;
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	public final List<Double> textLabelX = new ArrayList<Double>();
	public final List<String> textLabels = new ArrayList<String>();

	public void setYLabels(int count) {
		yLabels = count;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void addXTextLabel(double x, String text) {
		textLabelX.add(x);
		textLabels.add(text);
	}

	// Axis title size, x and y titles and the count of numeric x labels: this stand-in draws
	// neither titles nor numeric x labels.
	public void setAxisTitleTextSize(float size) {
	}

	public void setXTitle(String title) {
	}

	public void setYTitle(String title) {
	}

	public void setXLabels(int count) {
	}

	// Grid, antialiasing, pan, zoom and legend switches: this stand-in has none of them.
	public void setShowGrid(boolean enabled) {
	}

	public void setAntialiasing(boolean enabled) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setShowLegend(boolean enabled) {
	}
}
