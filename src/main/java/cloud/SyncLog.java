package cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The cloud sync's log: timed lines of every run since the app started, the warnings a run gave
 * (kept until cleared) and the outcome of the latest run (error, message, detail).
 */
public class SyncLog {
	private static final ArrayList<String> lines = new ArrayList<String>();
	private static final ArrayList<String> warnings = new ArrayList<String>();
	/** Index of the latest run's first line. */
	private static int latestStart;
	private static String error;
	private static String message;
	private static String detail;

	/** A new run begins: its outcome is cleared and its lines start here. */
	public static synchronized void start(String text) {
		latestStart = lines.size();
		error = null;
		message = null;
		detail = null;
		add(text);
	}

	public static synchronized void add(String text) {
		lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\t" + text);
	}

	public static synchronized void warn(String text) {
		warnings.add(text);
		add(text);
	}

	/** The run has ended: error is null on success, message sums up what changed, detail lists it. */
	public static synchronized void finish(String error, String message, String detail) {
		SyncLog.error = error;
		SyncLog.message = message;
		SyncLog.detail = detail;
		add(error != null ? "Error: " + error : message != null ? message : "Sync finished");
	}

	public static synchronized String getError() {
		return error;
	}

	public static synchronized String getMessage() {
		return message;
	}

	public static synchronized String getDetail() {
		return detail;
	}

	/** The warnings, one a line; null when there are none. */
	public static synchronized String getWarnings() {
		return warnings.isEmpty() ? null : String.join("\n", warnings);
	}

	public static String getWarning() {
		return getWarnings();
	}

	public static String getLatestLog(boolean all, boolean withTimes) {
		return getLog(all, withTimes);
	}

	public static synchronized void clearWarnings() {
		warnings.clear();
	}

	/** The lines of every run (all) or of the latest one, with their times or without. */
	public static synchronized String getLog(boolean all, boolean withTimes) {
		StringBuilder text = new StringBuilder();
		for (String line : lines.subList(all ? 0 : latestStart, lines.size()))
			text.append(text.length() == 0 ? "" : "\n").append(withTimes ? line.replace('\t', ' ') : line.substring(line.indexOf('\t') + 1));
		return text.toString();
	}
}
