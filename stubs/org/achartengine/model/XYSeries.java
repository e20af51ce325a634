// Stand-in for the AChartEngine chart library: one series of points and annotation texts.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

	public final List<double[]> points = new ArrayList<double[]>();
	public final List<String> annotations = new ArrayList<String>();
	public final List<double[]> annotationPoints = new ArrayList<double[]>();

	// The title would show in a legend, which this stand-in does not draw.
	public XYSeries(String title) {
	}

	public void add(double x, double y) {
		// Appends in call order; AChartEngine keeps its points sorted by x.
		points.add(new double[]{x, y});
	}

	public void addAnnotation(String text, double x, double y) {
		annotations.add(text);
		annotationPoints.add(new double[]{x, y});
	}
}
