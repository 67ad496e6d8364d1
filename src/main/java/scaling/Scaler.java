package scaling;

/**
 * Scales a size with the room there is: a value for a small screen and one for a large screen,
 * and the sizes in between for the screens in between.
 */
public class Scaler {
	private static final Scaler scaler = new Scaler();

	public static Scaler getScaler() {
		return scaler;
	}

	/**
	 * Gives from at size fromSize and below, to at toSize and above, and in between in proportion.
	 * E.g. interpolate(30, 80, 950, 500, 1400) gives 55.
	 */
	public int interpolate(int from, int to, int size, int fromSize, int toSize) {
		if (size <= fromSize)
			return from;
		if (size >= toSize)
			return to;
		return from + (int) ((long) (to - from) * (size - fromSize) / (toSize - fromSize));
	}
}
