package data;

/**
 * The statistics of a card's four sides as read from statistics text (DeckUtils.parseSideStats): dates in seconds
 * since 1970, counts, the interval (hours), the last grade and the status.
 */
public class CardTextInfo {
	public final double[] lastStudied = new double[4];
	public final int[] streak = new int[4];
	public final int[] correctCount = new int[4];
	public final int[] incorrectCount = new int[4];
	public final int[] attemptCount = new int[4];
	public final int[] studyTime = new int[4];
	public final int[] lastResult = new int[4];
	public final double[] nextDue = new double[4];
	public final int[] history = new int[4];

	public double getLastStudied(int side) {
		return lastStudied[side];
	}

	public int getStreak(int side) {
		return streak[side];
	}

	public int getCorrectCount(int side) {
		return correctCount[side];
	}

	public int getIncorrectCount(int side) {
		return incorrectCount[side];
	}

	public int getAttemptCount(int side) {
		return attemptCount[side];
	}

	/** The side's interval in hours. */
	public int getStudyTime(int side) {
		return studyTime[side];
	}

	public int getLastResult(int side) {
		return lastResult[side];
	}

	public double getNextDue(int side) {
		return nextDue[side];
	}

	/** The side's status (0 new, 1 learning, 2 review). */
	public int getHistory(int side) {
		return history[side];
	}
}
