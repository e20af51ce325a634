// Stand-in for the AChartEngine chart library: builds chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	// A combined chart: series i is drawn as types[i] ("Bar", "Line" or "Scatter") with the
	// renderer's series renderer i.
	public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String[] types) {
		// No checks here; AChartEngine throws when the series count and the types length differ.
		return new GraphicalView(context, dataset, renderer, types);
	}
}
