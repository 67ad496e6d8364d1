package data;

import java.nio.ByteBuffer;

/**
 * Packs a DeckStats for an upload as big-endian ints: for each count from DeckStats.STUDY_TIME to
 * NEW_TO_ACTIVE its last 30 days (today first), then the correct and total answers of the three
 * interval buckets.
 */
public class StatsWriter {
	private final DeckStats stats;

	public StatsWriter(DeckStats stats) {
		this.stats = stats;
	}

	public byte[] toBytes() {
		DeckStats.Series[] series = { stats.studyTime, stats.reps, stats.relearn, stats.newCards, stats.correct,
				stats.streakProgress, stats.intervalProgress, stats.newToActive };
		ByteBuffer buffer = ByteBuffer.allocate((series.length * 30 + 6) * 4);
		for (DeckStats.Series counts : series)
			for (int day = 0; day < 30; day++)
				buffer.putInt(counts.getDay(day));
		for (int bucket = 0; bucket < 3; bucket++) {
			buffer.putInt(stats.getCorrectByInterval(bucket));
			buffer.putInt(stats.getCountByInterval(bucket));
		}
		return buffer.array();
	}
}
