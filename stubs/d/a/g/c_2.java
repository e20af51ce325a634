// Stand-in for the chart library: the dataset, a list of series.
package d.a.g;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

	public final List<d_2> series = new ArrayList<d_2>();

	// Adds a series
	public void a(d_2 s) {
		series.add(s);
	}
}
