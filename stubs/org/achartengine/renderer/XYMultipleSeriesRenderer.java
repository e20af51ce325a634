// Stand-in for the AChartEngine chart library: the chart's axes, labels and series renderers.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	public int yLabels = 5;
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

	public void w(int count) {
		yLabels = count;
	}

	public void c(double min) {
		xMin = min;
	}

	public void b(double max) {
		xMax = max;
	}

	public void e(double min) {
		yMin = min;
	}

	public void d(double max) {
		yMax = max;
	}

	public void a(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void a(double spacing) {
		barSpacing = spacing;
	}

	public void a(int[] margins) {
		this.margins = margins;
	}

	public void a(float size) {
		labelsTextSize = size;
	}

	// Adds the renderer of the next series
	public void a(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	// Adds a text label on the x axis
	public void a(double x, String text) {
		textLabelX.add(x);
		textLabels.add(text);
	}

	// Axis title size, x and y titles and the count of numeric x labels: this stand-in draws
	// neither titles nor numeric x labels.
	public void c(float size) {
	}

	public void a(String title) {
	}

	public void b(String title) {
	}

	public void v(int count) {
	}

	// Grid, antialiasing, pan, zoom and legend switches: this stand-in has none of them.
	public void d(boolean enabled) {
	}

	public void a(boolean enabled) {
	}

	public void a(boolean x, boolean y) {
	}

	public void b(boolean x, boolean y) {
	}

	public void g(boolean enabled) {
	}
}
