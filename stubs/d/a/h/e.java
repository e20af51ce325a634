// Stand-in for the chart library: series renderer with annotations, gradient and point style.
package d.a.h;

import android.graphics.Color;
import android.graphics.Paint;

import d.a.f.h;

public class e extends c_2 {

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
	public void a(h style) {
	}

	// Point size
	public void b(float size) {
		pointSize = size;
	}
}
