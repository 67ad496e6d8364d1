package com.elrarix.flashcards.activity;

import static com.elrarix.flashcards.activity.StudyActivityTest.pages;
import static com.elrarix.flashcards.activity.StudyActivityTest.pick;
import static com.elrarix.flashcards.activity.StudyActivityTest.spanish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.elrarix.flashcards.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;

/** The deck options set from the study screen's gear, each seen where the study screen acts on it. */
@RunWith(RobolectricTestRunner.class)
public class DeckOptionsTest {
	private static final String[][] WORDS = {{"perro", "dog"}, {"gato", "cat"}, {"casa", "house"}};

	/** The gear › screen (none: the gear's own rows) › each row by its name › its choice, or the value typed; back on the study screen. */
	private static void options(Driver app, String screen, String... rowsAndChoices) throws Exception {
		app.tap("Settings");
		if (screen != null)
			app.tap(screen);
		Activity rows = app.top();
		for (int i = 0; i < rowsAndChoices.length; i += 2) {
			row(app, rowsAndChoices[i]);
			if (Screens.all(app.top(), EditText.class).isEmpty())
				app.tap(rowsAndChoices[i + 1]);
			else
				app.type(rowsAndChoices[i + 1]);
			while (app.top() != rows)
				app.back();
		}
		while (!(app.top() instanceof StudyActivity))
			app.back();
	}

	/** Taps the row of the options screen shown that sets the option of that name. */
	private static void row(Driver app, String name) throws Exception {
		Screens.tapRow(app.top(), r -> r.getData() instanceof table.MenuItem && name.equals(((table.MenuItem) r.getData()).getKey()));
		app.settle();
	}

	private static Deck2 deck() {
		return (Deck2) AppSettings.getInstance().getAllDecks().get(0);
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.a")
	public void spellingOptionsDecideHowATypedAnswerIsGraded() throws Exception {
		Driver app = spanish(new String[][] {{"perro", "dog; hound"}, {"gato", "cat"}, {"casa", "house"}});
		options(app, "Spelling", "Spelling", "On", "Spell Ignore Punctuation", "On", "Spell Case Sensitive", "On",
				"Spell Show Char Count", "On", "Spell Multiple Correct", "On");
		for (int i = 0; i < 3; i++) {
			String front = pages(app.top()).get(0);
			// Show Character Count: the length of the answer (the first of several) beside the box.
			assertTrue(app.texts().toString(), app.texts().contains(front.equals("casa") ? "5" : "3"));
			if (front.equals("casa")) {
				// Case Sensitive: "House" is wrong and the answer is shown; the next Done clears it, then "house" goes on.
				app.type("House");
				assertTrue(app.texts().toString(), app.texts().contains("house"));
				app.type("");
				app.type("house");
			} else
				// Ignore Punctuation: "cat!" is right; Multiple Correct Answers: "hound" is one of perro's answers.
				app.type(front.equals("gato") ? "cat!" : "hound");
		}
		for (CardItem card : deck().getCards())
			assertEquals(card.getFieldValue(0), "1 of 1", card.getCorrectCount(0) + " of " + card.getTotalCount(0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.b")
	public void multipleChoiceOptionsDecideTheAnswersOffered() throws Exception {
		Driver app = spanish(WORDS);
		options(app, "Multiple Choice", "Multiple Choice", "On", "Max Options", "2", "Next Card After Wrong", "On");
		// The deck opened again: each card offers its answer and one other (Number of Options 2).
		app.back();
		app.tap("Spanish");
		CardItem first = deck().getActiveCard();
		assertEquals(2, first.getTagList().size());
		String shown = pages(app.top()).get(0);
		int offered = 0;
		for (String[] words : WORDS)
			offered += shown.contains(words[1]) ? 1 : 0;
		assertTrue(shown, offered == 2 && shown.contains(first.getFieldValue(1)));
		// Next Card After Wrong: a wrong answer goes on to the next card.
		pick(app.top(), first, false);
		assertTrue(deck().getActiveCard() != first);
		assertEquals(0, first.getCorrectCount(0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.c")
	public void showSideFirstAndDontParseHtmlChangeHowACardShows() throws Exception {
		Driver app = spanish(new String[][] {{"<i>gato</i>", "cat"}});
		// The gear › Show Side First › Side 2: the deck opened again shows cat first.
		options(app, null, "Show Side First", "Side 2");
		app.back();
		app.tap("Spanish");
		assertEquals("[cat]", pages(app.top()).toString());
		// The deck list › Edit › Spanish › Advanced › Don't Parse HTML: the card's markup shows as text.
		app.back();
		app.tap("Edit");
		app.tap("Spanish");
		app.tap("Advanced");
		app.tap("Don't Parse HTML");
		app.back();
		app.back();
		app.tap("Done");
		app.tap("Spanish");
		app.tap("Flip");
		assertEquals("[&lt;i>gato&lt;/i>]", pages(app.top()).toString());
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.d")
	public void timersTurnTheCardAndTheSoundsVolumeIsThePlayers() throws Exception {
		Driver app = spanish(WORDS);
		// Every card's side 1 has a 3 s recording; the deck opened again.
		for (CardItem card : deck().getCards())
			StudyMediaTest.sound(card, 3000);
		app.back();
		app.tap("Spanish");
		// Sound › Volume › Side 1: 50.
		app.tap("Settings");
		app.tap("Sound");
		row(app, "Volume - All Sides");
		row(app, "Volume 1");
		app.type("50");
		while (!(app.top() instanceof StudyActivity))
			app.back();
		StudyMediaTest.pressPlay(app.top());
		assertEquals(0.5f, shadowOf(StudyMediaTest.player(app.top())).getLeftVolume(), 0.01f);
		// Timers / Slideshow › Side 1 → 2: Hide Question Timer 2 s, Wait for Sound to Play On; the deck opened again.
		options(app, "Timers / Slideshow", "Timer Hide Question 1", "2");
		app.back();
		app.tap("Spanish");
		// The first card turns to its back by itself.
		StudyMediaTest.until(app.top(), ((CardItem) deck().getSessionCards().get(0)).getFieldValue(1), 3);
	}
}
