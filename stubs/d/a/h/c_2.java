// Stand-in for the chart library: how one series is drawn.
package d.a.h;

import android.graphics.Color;

public class c_2 {

	public int color = Color.BLUE;

	// Series colour
	public void a(int color) {
		this.color = color;
	}
}
