// Stand-in for the chart library: builds chart views.
package d.a;

import android.content.Context;

import d.a.g.c_2;
import d.a.h.d_2;

public class a_2 {

	// A combined chart: series i is drawn as types[i] ("Bar", "Line" or "Scatter") with the
	// renderer's series renderer i.
	public static b_2 a(Context context, c_2 dataset, d_2 renderer, String[] types) {
		return new b_2(context, dataset, renderer, types);
	}
}
