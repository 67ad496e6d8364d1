package com.elrarix.flashcards.activity;

import static com.elrarix.flashcards.activity.StudyActivityTest.pages;
import static com.elrarix.flashcards.activity.StudyActivityTest.pick;
import static com.elrarix.flashcards.activity.StudyActivityTest.spanish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elrarix.flashcards.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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

	/** The deck list › Edit › Spanish › Advanced › Don't Parse HTML, then the deck opened again. */
	private static void dontParseHtml(Driver app) throws Exception {
		app.back();
		app.tap("Edit");
		app.tap("Spanish");
		app.tap("Advanced");
		app.tap("Don't Parse HTML");
		app.back();
		app.back();
		app.tap("Done");
		app.tap("Spanish");
	}

	private static Deck2 deck() {
		return (Deck2) AppSettings.getInstance().getAllDecks().get(0);
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.a")
	public void spellingOptionsDecideHowATypedAnswerIsGraded() throws Exception {
		Driver app = spanish(new String[][] {{"perro", "dog; hound"}, {"gato", "cat"}, {"casa", "house"}, {"gris", "grey (UK)<spell>grey</spell>"}});
		// Don't Parse HTML: the card's tags stay in the answer read.
		dontParseHtml(app);
		options(app, "Spelling", "Spelling", "On", "Spell Ignore Punctuation", "On", "Spell Case Sensitive", "On",
				"Spell Show Char Count", "On", "Spell Multiple Correct", "On");
		for (int i = 0; i < 4; i++) {
			String front = pages(app.top()).get(0);
			if (front.equals("gris")) {
				// A <spell> tag in the answer gives the answers to type: "grey" is right, not the whole "grey (UK)grey".
				app.type("grey");
				continue;
			}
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
		// Don't Parse HTML: the card's markup shows as text.
		dontParseHtml(app);
		app.tap("Flip");
		assertEquals("[&lt;i>gato&lt;/i>]", pages(app.top()).toString());
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.d")
	public void timersTurnTheCardAndTheSoundsVolumeIsThePlayers() throws Exception {
		Driver app = spanish(WORDS);
		// Every card's side 1 has a 3 s recording; the deck opened again.
		for (CardItem card : deck().getCards())
			StudyMediaTest.sound(card, 3000, 0);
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

	@Test
	@Config(instrumentedPackages = "fresh.options.e")
	public void cardOrderOpensTheSettingsOfTheOrderChosen() throws Exception {
		Driver app = spanish(WORDS);
		// Gear › Card Order › Short Term Goal / Leitner: its settings row opens Short Term Goal; Target Streak 4.
		app.tap("Settings");
		row(app, "Card Order");
		app.tap("Short Term Goal / Leitner");
		app.tap("Short Term Goal Settings");
		assertEquals("Short Term Goal", app.texts().get(0));
		row(app, "Target Streak");
		app.tap("4");
		app.back();
		assertEquals(4, deck().getOptions().getTargetStreak());
		app.back();
		// Card Order › Spaced Repetition: its settings row opens Spaced Repetition; Maximum Interval 100 (cards not updated).
		app.tap("Spaced Repetition");
		app.tap("Spaced Repetition Settings");
		row(app, "Maximum Interval");
		app.type("100");
		app.press("No");
		assertEquals(100, deck().getOptions().getMaximumInterval());
		// Postpone Due Until › 10 pm: hour 22.
		row(app, "Postpone Due Until");
		app.tap("10 pm");
		assertEquals(22, deck().getOptions().getPostponeDueUntil());
	}

	/** The goal bar's segments shown (the streak) and those up to the Target Streak, as "2 of 3". */
	private static String goalBar(Activity study) {
		for (LinearLayout bar : Screens.all(study, LinearLayout.class))
			if (bar.getChildCount() == 12) {
				int filled = 0, target = 0;
				for (int i = 0; i < 12; i++) {
					filled += bar.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
					target += bar.getChildAt(i).getVisibility() != View.GONE ? 1 : 0;
				}
				return filled + " of " + target;
			}
		return null;
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.f")
	public void theGoalBarCountsRightAnswersToTheTargetStreak() throws Exception {
		Driver app = spanish(WORDS);
		options(app, null, "Card Order", "Short Term Goal / Leitner");
		// Each card answered right once: its first result, no streak yet.
		for (int i = 0; i < 3; i++) {
			app.tap("Flip");
			app.tap("Correct");
			assertEquals("0 of 3", goalBar(app.top()));
		}
		// The next set (a tap on the set's end page): a card answered right a second time.
		app.tap("Flip");
		app.tap("Flip");
		app.tap("Correct");
		assertEquals("2 of 3", goalBar(app.top()));
	}

	/** The confirmation sound playing and its volume, or "none". */
	private static String confirmation(Activity study) throws Exception {
		java.lang.reflect.Field path = StudyActivity.class.getDeclaredField("lastSoundPath");
		path.setAccessible(true);
		android.media.MediaPlayer player = StudyMediaTest.player(study);
		return player == null || !player.isPlaying() ? "none" : path.get(study) + " " + shadowOf(player).getLeftVolume();
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.g")
	public void playConfirmationPlaysTheRatingsSound() throws Exception {
		// Robolectric's player reads no file: each sound it is given plays for 5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Driver app = spanish(WORDS);
		options(app, "Sound", "Confirmation Play", "Always", "Confirmation Volume", "80%");
		app.tap("Flip");
		StudyActivityTest.tap(app.top(), "Correct");
		assertEquals("Sounds/guitar_correct.mp3 0.8", confirmation(app.top()));
		app.tap("Flip");
		StudyActivityTest.tap(app.top(), "Wrong");
		assertEquals("Sounds/guitar_wrong.mp3 0.8", confirmation(app.top()));
		options(app, "Sound", "Confirmation Play", "No");
		app.tap("Flip");
		StudyActivityTest.tap(app.top(), "Correct");
		assertEquals("none", confirmation(app.top()));
	}

	@Test
	@Config(instrumentedPackages = "fresh.options.h")
	public void multipleChoicePlayAnswerPlaysTheAnswersSound() throws Exception {
		Driver app = spanish(WORDS);
		// Every card's side 2 has a 5 s recording.
		for (CardItem card : deck().getCards())
			ShadowMediaMetadataRetriever.addMetadata(StudyMediaTest.sound(card, 5000, 1), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		options(app, "Multiple Choice", "Multiple Choice", "On", "MC Play Answer", "On");
		app.back();
		app.tap("Spanish");
		// A right pick plays the answer's recording, and the card stays while it plays.
		CardItem first = deck().getActiveCard();
		pick(app.top(), first, true);
		assertEquals(DataSource.toDataSource(first.getSoundPath(1, true)), shadowOf(StudyMediaTest.player(app.top())).getDataSource());
		assertTrue(deck().getActiveCard() == first);
		// Play Answer 2 → 1, side 1 asked: a right pick plays nothing.
		options(app, "Multiple Choice", "MC Play Answer", "2 → 1");
		pick(app.top(), deck().getActiveCard(), true);
		assertEquals(null, StudyMediaTest.player(app.top()));
	}
}
