package layout;

import android.graphics.Point;

/**
 * The study screen's measured size in pixels, taken once for each phone/tablet and orientation: the
 * root layout's width and height, and the bottom bar's top and bottom padding as insets.
 */
public class LayoutMetrics {
	public int width;
	public int height;
	public int topInset;
	public int bottomInset;

	public LayoutMetrics(int width, int height, int topInset, int bottomInset) {
		this.width = width;
		this.height = height;
		this.topInset = topInset;
		this.bottomInset = bottomInset;
	}

	public Point getFullSize() {
		return new Point(width, height);
	}
}
