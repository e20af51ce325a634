// Stand-in for the AChartEngine chart library: series renderer with annotations, gradient and
// point style.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	public int annotationColor = Color.LTGRAY;
	public float annotationTextSize = 10f;
	public Paint.Align annotationAlign = Paint.Align.CENTER;
	public boolean gradient = false;
	public double gradientStartValue;
	public int gradientStartColor;
	public double gradientStopValue;
	public int gradientStopColor;
	public float pointSize = 3f;

	// Annotation colour
	public void b(int color) {
		annotationColor = color;
	}

	// Annotation text size
	public void a(float size) {
		annotationTextSize = size;
	}

	// Annotation alignment
	public void a(Paint.Align align) {
		annotationAlign = align;
	}

	// Gradient on or off
	public void a(boolean enabled) {
		gradient = enabled;
	}

	// Gradient start value and colour
	public void a(double value, int color) {
		gradientStartValue = value;
		gradientStartColor = color;
	}

	// Gradient stop value and colour
	public void b(double value, int color) {
		gradientStopValue = value;
		gradientStopColor = color;
	}

	// Point style; circles are the only style drawn
	public void a(PointStyle style) {
	}

	// Point size
	public void b(float size) {
		pointSize = size;
	}
}
