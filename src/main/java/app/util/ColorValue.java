package app.util;

import java.util.Locale;

/**
 * One RGBA color with each channel held as a fraction from 0 to 1. It converts to and from the
 * Android ARGB int and the text forms the settings, themes and card layouts store.
 *
 * Text forms:
 * - format() and encode() give eight hex digits, red, green, blue then alpha, e.g. "808080ff".
 * - toText() and toColorString() give the four channels as 0..1 fractions separated by spaces, as
 *   the theme definitions hold them, e.g. "0.502 0.502 0.502 1". "0 0 0 0" is fully transparent black.
 * - getHex() gives six hex digits without '#' or alpha, and toHex() the same with a leading '#'.
 * - toCss() and toCssColor() give "rgba(128, 128, 128, 1)".
 * parse reads the hex and the spaced forms, so every text this class writes reads back to the
 * same ARGB int.
 */
public class ColorValue {

	private float red;
	private float green;
	private float blue;
	private float alpha;

	/**
	 * Each channel runs from 0 to 1. Values outside that range are clamped, so a channel scaled
	 * past 1, such as 0.9 * 1.15, gives 1.
	 */
	public ColorValue(float red, float green, float blue, float alpha) {
		this.red = clamp(red);
		this.green = clamp(green);
		this.blue = clamp(blue);
		this.alpha = clamp(alpha);
	}

	/**
	 * Takes an Android ARGB int, e.g. 0xff808080 for opaque mid gray.
	 */
	public ColorValue(int argb) {
		this(((argb >> 16) & 0xff) / 255.0f, ((argb >> 8) & 0xff) / 255.0f, (argb & 0xff) / 255.0f,
				((argb >>> 24) & 0xff) / 255.0f);
	}

	/**
	 * Each channel runs from 0 to max. The color picker passes its 0..100 seek bar values with a
	 * max of 100, so 50 gives 0.5.
	 */
	public ColorValue(int red, int green, int blue, int alpha, int max) {
		this((float)red / max, (float)green / max, (float)blue / max, (float)alpha / max);
	}

	private static float clamp(float value) {
		// NaN fails both tests and is stored as 0.
		if (value > 1.0f)
			return 1.0f;
		if (value >= 0.0f)
			return value;
		return 0.0f;
	}

	/**
	 * Scales a 0..1 channel to 0..255, rounding to the nearest step.
	 */
	private static int toByte(float value) {
		return Math.round(value * 255.0f);
	}

//---------------------------------------------------------------------------
//		Channels, each 0..1
//---------------------------------------------------------------------------

	public float red() {
		return red;
	}

	public float green() {
		return green;
	}

	public float blue() {
		return blue;
	}

	public float alpha() {
		return alpha;
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	public float getAlpha() {
		return alpha;
	}

	/**
	 * Lays the tint over this color, the way a translucent layer is painted over another: a tint
	 * with alpha 0.25 moves each channel a quarter of the way to the tint's channel. An opaque
	 * tint replaces the color.
	 */
	public void blend(int tint) {
		ColorValue over = new ColorValue(tint);
		float outAlpha = over.alpha + alpha * (1.0f - over.alpha);
		// Two fully transparent colors give nothing to mix.
		if (outAlpha <= 0.0f)
			return;
		red = clamp((over.red * over.alpha + red * alpha * (1.0f - over.alpha)) / outAlpha);
		green = clamp((over.green * over.alpha + green * alpha * (1.0f - over.alpha)) / outAlpha);
		blue = clamp((over.blue * over.alpha + blue * alpha * (1.0f - over.alpha)) / outAlpha);
		alpha = clamp(outAlpha);
	}

//---------------------------------------------------------------------------
//		Android ARGB int
//---------------------------------------------------------------------------

	/**
	 * Alpha goes in the top byte, then red, green and blue, as android.graphics.Color uses.
	 */
	public int toInt() {
		return (toByte(alpha) << 24) | (toByte(red) << 16) | (toByte(green) << 8) | toByte(blue);
	}

	public int toArgb() {
		return toInt();
	}

	public int toColor() {
		return toInt();
	}

	public int getColor() {
		return toInt();
	}

	public int getArgb() {
		return toInt();
	}

	/**
	 * The ARGB int, as stored in a preset table row's weight.
	 */
	public int getValue() {
		return toInt();
	}

//---------------------------------------------------------------------------
//		Text forms
//---------------------------------------------------------------------------

	/**
	 * Eight lower-case hex digits in the order red, green, blue, alpha, e.g. "ff000080" for
	 * half-transparent red. It holds no tab, bar, comma or space, so it fits any of the separated
	 * lists it is stored in.
	 */
	public String format() {
		return String.format(Locale.US, "%02x%02x%02x%02x", toByte(red), toByte(green), toByte(blue), toByte(alpha));
	}

	/**
	 * The same text as format(). parse reads it back.
	 */
	public String encode() {
		return format();
	}

	/**
	 * The four channels as 0..1 fractions separated by spaces, in the order red, green, blue,
	 * alpha, the form of the theme definitions. For example, opaque white gives "1 1 1 1".
	 */
	public String toText() {
		return formatFraction(red) + " " + formatFraction(green) + " " + formatFraction(blue) + " " + formatFraction(alpha);
	}

	public String toColorString() {
		return toText();
	}

	/**
	 * Six lower-case hex digits without '#' and without alpha, e.g. "808080".
	 */
	public String getHex() {
		return String.format(Locale.US, "%02x%02x%02x", toByte(red), toByte(green), toByte(blue));
	}

	/**
	 * getHex() with a leading '#', e.g. "#808080", ready for a CSS color.
	 */
	public String toHex() {
		return "#" + getHex();
	}

	/**
	 * A CSS rgba() value with the channels 0..255 and alpha 0..1, e.g. "rgba(255, 255, 255, 0)"
	 * for transparent white.
	 */
	public String toCss() {
		return String.format(Locale.US, "rgba(%d, %d, %d, %s)", toByte(red), toByte(green), toByte(blue), formatFraction(alpha));
	}

	public String toCssColor() {
		return toCss();
	}

	/**
	 * Up to three decimals with trailing zeros dropped, so 1 gives "1" and 0.5 gives "0.5".
	 */
	private static String formatFraction(float value) {
		String text = String.format(Locale.US, "%.3f", value);
		while (text.endsWith("0"))
			text = text.substring(0, text.length() - 1);
		if (text.endsWith("."))
			text = text.substring(0, text.length() - 1);
		return text;
	}

//---------------------------------------------------------------------------
//		Parsing
//---------------------------------------------------------------------------

	/**
	 * Reads the text of format(), encode(), toText() or toColorString(), or six or eight hex
	 * digits with or without a leading '#'. Six digits give an opaque color. Returns null for a
	 * null, empty or unreadable text.
	 */
	public static ColorValue parse(String text) {
		return parse(text, false);
	}

	/**
	 * As parse(String), but when orClear is true an unreadable or missing text gives transparent
	 * black instead of null, so the result can always be used.
	 */
	public static ColorValue parse(String text, boolean orClear) {
		ColorValue color = null;
		if (text != null) {
			text = text.trim();
			if (text.indexOf(' ') != -1 || text.indexOf('\t') != -1)
				color = parseChannels(text);
			else if (text.length() != 0)
				color = fromHex(text);
		}
		if (color == null && orClear)
			color = new ColorValue(0);
		return color;
	}

	/**
	 * Reads three or four 0..1 fractions separated by spaces, red, green, blue and an optional
	 * alpha (1 when left out), as the theme definitions hold them, e.g. "0.350 0.440 0.600" or
	 * "0 0 0 0.300". Any other count, a non-number or a number outside 0..1 gives null.
	 */
	private static ColorValue parseChannels(String text) {
		String[] pieces = text.split("\\s+");
		if (pieces.length != 3 && pieces.length != 4)
			return null;
		float[] values = { 0, 0, 0, 1 };
		for (int i = 0; i < pieces.length; i++) {
			try {
				values[i] = Float.parseFloat(pieces[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			if (!(values[i] >= 0 && values[i] <= 1))
				return null;
		}
		return new ColorValue(values[0], values[1], values[2], values[3]);
	}

	/**
	 * Reads RRGGBBAA or RRGGBB hex digits, in either case, with an optional leading '#'. For
	 * example, "808080ff" is opaque mid gray and "ff0000" opaque red. Any other text gives null.
	 */
	public static ColorValue fromHex(String hex) {
		if (hex == null)
			return null;
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		if (hex.length() != 6 && hex.length() != 8)
			return null;
		long value = 0;
		for (int i = 0; i < hex.length(); i++) {
			int digit = Character.digit(hex.charAt(i), 16);
			if (digit < 0)
				return null;
			value = (value << 4) | digit;
		}
		if (hex.length() == 6)
			value = (value << 8) | 0xff;
		int red = (int)((value >> 24) & 0xff);
		int green = (int)((value >> 16) & 0xff);
		int blue = (int)((value >> 8) & 0xff);
		int alpha = (int)(value & 0xff);
		return new ColorValue(red, green, blue, alpha, 255);
	}
}
