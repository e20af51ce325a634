// Stand-in for the AChartEngine chart library: the view that draws a combined chart on black,
// with bars, lines, circles, the x text labels, a y scale and the annotation texts.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * No touch handling here, so the panning and zooming that AChartEngine's view offers are absent.
 */
public class GraphicalView extends View {

	public final XYMultipleSeriesDataset dataset;
	public final XYMultipleSeriesRenderer renderer;
	public final String[] types;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float left, top, right, bottom;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		this.types = types;
	}

	public void repaint() {
		// Invalidates directly, whereas AChartEngine's repaint posts the invalidate to the view's
		// handler.
		invalidate();
	}

	private float x(double value) {
		return (float) (left + (value - renderer.xMin) / (renderer.xMax - renderer.xMin) * (right - left));
	}

	private float y(double value) {
		return (float) (bottom - (value - renderer.yMin) / (renderer.yMax - renderer.yMin) * (bottom - top));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = renderer.labelsTextSize;
		left = renderer.margins[1];
		top = renderer.margins[0] + textSize;
		right = getWidth() - renderer.margins[3];
		bottom = getHeight() - renderer.margins[2] - 2 * textSize;
		canvas.drawColor(Color.BLACK);

		// Axes, y scale and x text labels
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		paint.setTextSize(textSize);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setTextAlign(renderer.yLabelsAlign);
		for (int i = 0; i <= renderer.yLabels; i++) {
			double value = renderer.yMin + i * (renderer.yMax - renderer.yMin) / renderer.yLabels;
			canvas.drawLine(left - 3, y(value), left, y(value), paint);
			canvas.drawText(Long.toString(Math.round(value)), left - 4, y(value) + textSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < renderer.textLabels.size(); i++) {
			canvas.drawText(renderer.textLabels.get(i), x(renderer.textLabelX.get(i)), bottom + textSize * 1.3f, paint);
		}

		for (int s = 0; s < dataset.series.size() && s < renderer.renderers.size(); s++) {
			drawSeries(canvas, dataset.series.get(s), renderer.renderers.get(s), types[s]);
		}
	}

	private void drawSeries(Canvas canvas, XYSeries series, SimpleSeriesRenderer seriesRenderer, String type) {
		XYSeriesRenderer annotated = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
		paint.setShader(null);
		paint.setColor(seriesRenderer.color);
		if (annotated != null && annotated.gradient) {
			// The colour follows the value: the start colour at the start value, the stop colour
			// at the stop value.
			paint.setShader(new LinearGradient(0, y(annotated.gradientStartValue), 0, y(annotated.gradientStopValue),
					annotated.gradientStartColor, annotated.gradientStopColor, Shader.TileMode.CLAMP));
		}

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		Path line = new Path();
		boolean lineStarted = false;
		double halfBar = (1.0d - renderer.barSpacing) / 2;
		for (double[] point : series.points) {
			if (Double.isNaN(point[1]) || Double.isInfinite(point[1]))
				continue;
			double value = Math.max(renderer.yMin, Math.min(renderer.yMax, point[1]));
			if (type.equals("Bar")) {
				canvas.drawRect(x(point[0] - halfBar), y(value), x(point[0] + halfBar), y(renderer.yMin), paint);
			} else if (type.equals("Scatter")) {
				canvas.drawCircle(x(point[0]), y(value), annotated != null ? annotated.pointStrokeWidth : 3f, paint);
			} else if (lineStarted) {
				line.lineTo(x(point[0]), y(value));
			} else {
				line.moveTo(x(point[0]), y(value));
				lineStarted = true;
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2f);
		canvas.drawPath(line, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.restore();

		if (annotated != null) {
			paint.setShader(null);
			paint.setColor(annotated.annotationColor);
			paint.setTextSize(annotated.annotationTextSize);
			paint.setTextAlign(annotated.annotationAlign);
			for (int i = 0; i < series.annotations.size(); i++) {
				double[] at = series.annotationPoints.get(i);
				canvas.drawText(series.annotations.get(i), x(at[0]), y(at[1]), paint);
			}
		}
	}
}
