package data;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The study record of a list of DeckEntry, added up by day. Each deck gives, for one slot, its counts
 * per day (Deck2.getDailyStats: day number -> counts in the order of the indexes below) and its
 * correct / total answers per interval bucket (Deck2.getIntervalStats: correct and count for under 7,
 * 7 - 21 and 22+ days). Day 0 is today, weeks are days 0-6, 7-13, ...
 */
public class DeckStats {
	public static final int STUDY_TIME = 0, REPS = 1, RELEARN = 2, NEW_CARDS = 3, CORRECT = 4,
		STREAK_PROGRESS = 5, INTERVAL_PROGRESS = 6, NEW_TO_ACTIVE = 7, COUNT = 8;

	/** One count, read by day back from today. */
	public class Series {
		private final int index;

		Series(int index) {
			this.index = index;
		}

		private int sum(int fromDay, int toDay) {
			int total = 0;
			for (Map.Entry<Integer, int[]> day : days.entrySet()) {
				int back = today - day.getKey();
				if (back >= fromDay && back <= toDay)
					total += index < 0 ? 1 : day.getValue()[index];
			}
			return total;
		}

		public int getDay(int day) {
			return sum(day, day);
		}

		public int getWeek(int week) {
			return sum(week * 7, week * 7 + 6);
		}

		public int getLast30() {
			return sum(0, 29);
		}

		public int getAllTime() {
			return sum(Integer.MIN_VALUE, Integer.MAX_VALUE);
		}

		public int valueAt(int day) { return getDay(day); }

		public int dayCount() { return getAllTime(); }
	}

	private final TreeMap<Integer, int[]> days = new TreeMap<>();
	private final int[] intervals = new int[6];
	private final int today = today();

	public final Series studyTime = new Series(STUDY_TIME);
	public final Series reps = new Series(REPS);
	public final Series relearn = new Series(RELEARN);
	public final Series newCards = new Series(NEW_CARDS);
	public final Series correct = new Series(CORRECT);
	public final Series streakProgress = new Series(STREAK_PROGRESS);
	public final Series intervalProgress = new Series(INTERVAL_PROGRESS);
	public final Series newToActive = new Series(NEW_TO_ACTIVE);
	/** Counts 1 for each day with any record. */
	public final Series activeDays = new Series(-1);
	/** The names StudyActivity reads. */
	public final Series timeStudied = studyTime, answered = reps, studyDays = activeDays;

	public DeckStats(ArrayList entries) {
		for (DeckEntry entry : (ArrayList<DeckEntry>)entries) {
			for (Map.Entry<Integer, int[]> day : entry.deck.getDailyStats(entry.languageCode).entrySet()) {
				int[] total = days.get(day.getKey());
				if (total == null) days.put(day.getKey(), total = new int[COUNT]);
				for (int a = 0; a < COUNT && a < day.getValue().length; a++) total[a] += day.getValue()[a];
			}
			int[] counts = entry.deck.getIntervalStats(entry.languageCode);
			for (int a = 0; a < intervals.length && a < counts.length; a++) intervals[a] += counts[a];
		}
	}

	/** The local day number of now (days since 1970-01-01), the key of Deck2.getDailyStats. */
	public static int today() {
		long now = System.currentTimeMillis();
		return (int)((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
	}

	public int getCorrectByInterval(int bucket) {
		return intervals[bucket * 2];
	}

	public int getCountByInterval(int bucket) {
		return intervals[bucket * 2 + 1];
	}
}
