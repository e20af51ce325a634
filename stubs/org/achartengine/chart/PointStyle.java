// Stand-in for the AChartEngine chart library: point styles.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * Only CIRCLE here; AChartEngine also defines X, TRIANGLE, SQUARE, DIAMOND and POINT.
	 */
	CIRCLE
}
