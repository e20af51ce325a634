// Stand-in for the AChartEngine chart library: how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Holds only a color, unlike the library class, which also carries stroke and display settings.
 */
public class SimpleSeriesRenderer {

	public int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}
}
