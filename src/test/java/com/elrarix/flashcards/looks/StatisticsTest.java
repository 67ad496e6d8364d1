package com.elrarix.flashcards.looks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.DeckStatsActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;

/** Deck statistics: opened from the deck list and the card list, figures from the answers recorded, a figure's cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest {
	/** A deck of cards, one a word, stored as the card editor stores them. */
	static Deck2 deck(String name, String... words) {
		Deck2 deck = AppSettings.getInstance().addDeck(name, null);
		for (String word : words) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(word, 0);
			deck.insertCard(card, true);
		}
		AppSettings.getInstance().saveAll();
		return deck;
	}

	/** The rows shown after a header, up to the next of the given headers. */
	private static List<String> rows(Activity screen, String header, String next) {
		ArrayList<String> texts = Screens.texts(screen);
		return texts.subList(texts.indexOf(header) + 1, texts.indexOf(next));
	}

	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void aDecksFiguresComeFromItsAnswersAndAFigureListsItsCards() throws Exception {
		// Show Statistics was ticked in an earlier run (Global Options > View > Advanced).
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putBoolean("Pref.ShowStatistics", true).commit();
		Activity decks = Launcher.launch();
		Deck2 spanish = deck("Spanish", "hola", "gato", "perro");
		Deck2 french = deck("French", "chat");
		// Answers the study screen records: hola right, gato wrong, perro not yet seen; chat right.
		spanish.applyAnswer(spanish.getCards().get(0), 1, 0, true, null);
		spanish.applyAnswer(spanish.getCards().get(1), 0, 0, true, null);
		french.applyAnswer(french.getCards().get(0), 1, 0, true, null);
		AppSettings.getInstance().saveAll();

		Screens.tap(decks, "Statistics");
		Activity list = Launcher.follow(decks);
		assertEquals(Arrays.asList("Statistics", "All Decks", "Spanish", "French"), Screens.texts(list).subList(0, 4));
		Screens.tap(list, "Spanish");
		Activity stats = Launcher.follow(list);
		assertEquals("Spanish", stats.getTitle());
		assertEquals(spanish.getId(), AppSettings.getInstance().statDefaultDeckId);
		// Sections start collapsed; a tap on a header shows its figures.
		assertEquals(Arrays.asList(), rows(stats, "Correct %", "by Streak / Percent"));
		for (String header : new String[] { "Card Reviews (reps)", "Correct %", "by Streak" })
			Screens.tap(stats, header);
		assertEquals(Arrays.asList("Today", "2 reps"), rows(stats, "Card Reviews (reps)", "New Cards Reviewed").subList(0, 2));
		assertEquals(Arrays.asList("This week", "50% (1 of 2)"), rows(stats, "Correct %", "by Streak / Percent").subList(0, 2));
		assertEquals(Arrays.asList("0", "1 cards", "1-2", "1 cards", "3-4", "0 cards", "5-6", "0 cards", "7-8", "0 cards",
			"9-10", "0 cards", "11-12", "0 cards", "Unanswered", "1 cards"), rows(stats, "by Streak", "by Percent"));

		Launcher.screenshot(stats, "target/deck-stats.png");

		// A figure opens the card list of exactly its cards.
		Screens.tap(stats, "1-2");
		Activity cards = Launcher.follow(stats);
		assertTrue(cards instanceof CardListActivity);
		assertTrue(Screens.texts(cards).contains("hola"));
		assertFalse(Screens.texts(cards).contains("gato"));
		assertFalse(Screens.texts(cards).contains("perro"));

		// The card list's View > Statistics opens the deck's figures again, the sections shown kept.
		Screens.tap(cards, "View");
		Activity view = Launcher.follow(cards);
		Screens.tap(view, "Statistics");
		Activity again = Launcher.follow(view);
		assertTrue(again instanceof DeckStatsActivity);
		assertEquals("Spanish", again.getTitle());
		assertEquals("1 cards", rows(again, "by Streak", "by Percent").get(3));
		// The sections shown are saved when the app leaves.
		Launcher.background();
		assertEquals(AppSettings.getInstance().statSectionVisibleFlags, AppUtils.getInstance().getPrefInt("StatSectionVisibleFlags"));
		assertEquals((1 << 1) | (1 << 3) | (1 << 6), AppSettings.getInstance().statSectionVisibleFlags);

		// All Decks, and the options screen of the statistics list.
		Screens.tap(list, "All Decks");
		Activity all = Launcher.follow(list);
		assertEquals("All Decks", all.getTitle());
		assertEquals(65000, AppSettings.getInstance().statDefaultDeckId);
		assertEquals(Arrays.asList("Today", "3 reps"), rows(all, "Card Reviews (reps)", "New Cards Reviewed").subList(0, 2));
		Screens.tap(list, "Settings");
		Activity options = Launcher.follow(list);
		assertEquals("Deck Stats Options", ((ScreenActivity) options).getScreen().getKey());
	}
}
