package util;

/**
 * Preset button layouts of the study screen, as button ids in order (see
 * StudyActivity.getOrCreateButton: 1 Wrong, 2 Correct, 3 Strong, 5 Start Slideshow, 7 Card Menu,
 * 8 Flag, 10 More Card Info, 12 Card List, 15 Flip).
 */
public class LayoutPresets {
	/** Study by tapping: no rating buttons in the bar. */
	public static int[] standardButtons() {
		return new int[] {12, 5, 7, 8, 10, 15};
	}

	/** Wrong and Correct at the ends of the bar. */
	public static int[] correctWrongButtons() {
		return new int[] {1, 12, 7, 15, 2};
	}

	/** Buttons offered to answer a card: Wrong, Correct, Strong. */
	public static int[] defaultAnswerButtons() {
		return new int[] {1, 2, 3};
	}
}
