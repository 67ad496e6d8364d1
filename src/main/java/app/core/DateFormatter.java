package app.core;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats dates for display in the user's locale.
 */
public class DateFormatter {

	public enum DateStyle {
		/** The short date of the user's locale without the time, e.g. "3/14/24". */
		UtilDateStyleNoTime
	}

	/**
	 * A null date stands for now.
	 */
	public String formatDate(Date date, DateStyle style) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		return format.format(date == null ? new Date() : date);
	}
}
