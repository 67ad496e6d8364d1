package app.card;

import static org.junit.Assert.assertEquals;

import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;

/** The spaced-repetition rule that schedules an answered card: the next interval in hours for each grade. */
@RunWith(RobolectricTestRunner.class)
public class CardIntervalTest {
	private Deck2 deck;
	private final double now = System.currentTimeMillis() / 1000.0;

	/** A review card (status 2) last seen hoursAgo ago with the given interval, due dueInHours from now. */
	private int review(int interval, int hoursAgo, int dueInHours, int grade, int[] elapsed) {
		return CardItem.computeInterval(2, now - hoursAgo * 3600.0, interval, now + dueInHours * 3600.0, 0, grade, false, deck, elapsed);
	}

	@Test
	public void intervalsFollowTheDecksFactorsAndLimits() throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		DeckConfig config = deck.getConfig();
		config.setCorrectIntervalFactor(2.0f);
		config.setEarlyCorrectFactor(1.0f);
		config.setWrongIntervalFactor(0.5f);
		config.setMinimumInterval(8);
		config.setMaximumInterval(365);
		config.setLateReviewAdjustment(false);

		// On time: good doubles the interval, again halves it but never below the minimum.
		assertEquals(96, review(48, 48, 0, 1, null));
		assertEquals(24, review(48, 48, 0, 0, null));
		assertEquals(8, review(10, 10, 0, 0, null));
		// Reviewed before it is due: good keeps the interval, again still shrinks it.
		assertEquals(48, review(48, 12, 36, 1, null));
		assertEquals(24, review(48, 12, 36, 0, null));
		// Good is capped at the longest mastered interval (3650 days).
		assertEquals(3650 * 24, review(3000 * 24, 3000 * 24, 0, 1, null));

		// Late by 72 h on a 48 h interval: with late adjustment the interval first grows half-way (84 h).
		config.setLateReviewAdjustment(true);
		int[] elapsed = new int[1];
		assertEquals(168, review(48, 120, -72, 1, elapsed));
		assertEquals(120, elapsed[0]);
		// Again scales the interval as it was before the adjustment.
		assertEquals(24, review(48, 120, -72, 0, null));

		// Fixed grades from a new card: 200 a year (360 days), 201 a day, others that many days.
		assertEquals(8640, CardItem.computeInterval(0, 0, 0, 0, 0, 200, false, deck, null));
		assertEquals(24, CardItem.computeInterval(0, 0, 0, 0, 0, 201, false, deck, null));
		assertEquals(168, CardItem.computeInterval(0, 0, 0, 0, 0, 7, false, deck, null));
		// A new card answered wrong stays at 0 (it comes back in this session).
		assertEquals(0, CardItem.computeInterval(0, 0, 0, 0, 0, 0, false, deck, null));
	}
}
