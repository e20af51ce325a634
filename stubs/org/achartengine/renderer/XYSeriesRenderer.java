// Stand-in for the AChartEngine chart library: series renderer with annotations, gradient and
// point style.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/**
 * Keeps its settings in public fields that are read directly, where the library class holds them
 * privately behind getters.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	public int annotationColor = Color.LTGRAY;
	public float annotationTextSize = 10f;
	public Paint.Align annotationAlign = Paint.Align.CENTER;
	public boolean gradient = false;
	public double gradientStartValue;
	public int gradientStartColor;
	public double gradientStopValue;
	public int gradientStopColor;
	public float pointStrokeWidth = 3f;

	public void setAnnotationsColor(int color) {
		annotationColor = color;
	}

	public void setAnnotationsTextSize(float size) {
		annotationTextSize = size;
	}

	public void setAnnotationsTextAlign(Paint.Align align) {
		annotationAlign = align;
	}

	public void setGradientEnabled(boolean enabled) {
		gradient = enabled;
	}

	public void setGradientStart(double value, int color) {
		gradientStartValue = value;
		gradientStartColor = color;
	}

	public void setGradientStop(double value, int color) {
		gradientStopValue = value;
		gradientStopColor = color;
	}

	// Point style; circles are the only style drawn
	public void setPointStyle(PointStyle style) {
	}

	// This stand-in draws each point as a filled circle of this radius.
	public void setPointStrokeWidth(float width) {
		pointStrokeWidth = width;
	}
}
