package geometry;

/**
 * A box on the screen in pixels: its top-left corner (x, y) and its size.
 */
public class Bounds {
	public int x;
	public int y;
	public int width;
	public int height;

	public Bounds(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(Bounds other) {
		setBounds(other.x, other.y, other.width, other.height);
	}

	public int right() {
		return x + width;
	}

	public int bottom() {
		return y + height;
	}

	/**
	 * Moves the top edge and keeps the bottom edge where it is.
	 */
	public void setTop(int top) {
		height = bottom() - top;
		y = top;
	}

	/**
	 * Moves the bottom edge and keeps the top edge where it is.
	 */
	public void setBottom(int bottom) {
		height = bottom - y;
	}

	/**
	 * Moves the box up or down; its size stays.
	 */
	public void setY(int y) {
		this.y = y;
	}
}
