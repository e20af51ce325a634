// Stand-in for the chart library: point styles.
package d.a.f;

public enum h {
	CIRCLE
}
