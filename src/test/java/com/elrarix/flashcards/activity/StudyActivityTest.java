package com.elrarix.flashcards.activity;

import static com.elrarix.flashcards.activity.StudyMediaTest.tapMenuRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrarix.flashcards.Driver;
import com.elrarix.flashcards.Launcher;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;

/** Studying a deck from the deck list: flip, rate, the summary, deck options from the gear, typed answers, math cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudyActivityTest {
	private Deck2 deck;

	/** The deck list after a deck "Spanish" of perro/dog and gato/cat was made. */
	private Activity deckList() throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		for (String[] words : new String[][] {{"perro", "dog"}, {"gato", "cat"}}) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(words[0], 0);
			card.setFieldValue(words[1], 1);
			deck.insertCard(card, true);
		}
		return Launcher.launch();
	}

	static void tap(Activity screen, String label) {
		Screens.tap(screen, label);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Global Options › Control › "Show Correct & Wrong Buttons" › Yes, from the deck list. */
	static void showRatingButtons(Activity decks) throws Exception {
		tap(decks, "Settings");
		Activity global = Launcher.follow(decks);
		tap(global, "Control");
		Activity control = Launcher.follow(global);
		tap(control, "Show Correct & Wrong Buttons");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		control.finish();
		global.finish();
	}

	/** The text of each card page shown (the two pages take turns). */
	static ArrayList<String> pages(Activity study) {
		ArrayList<String> shown = new ArrayList<String>();
		for (RelativeLayout page : Screens.all(study, RelativeLayout.class))
			if (page.getClass() == RelativeLayout.class && page.getVisibility() == View.VISIBLE && page.getParent() != null && page.getParent().getClass().getSimpleName().equals("CardLayoutView")) {
				StringBuilder text = new StringBuilder();
				for (WebView view : Screens.all(study, WebView.class))
					if (view.getParent() == page && view.getVisibility() == View.VISIBLE && shadowOf(view).getLastLoadDataWithBaseURL() != null)
						text.append(shadowOf(view).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
				shown.add(text.toString());
			}
		return shown;
	}

	private static String other(String side) {
		return side.equals("perro") ? "dog" : side.equals("gato") ? "cat" : side;
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.a", qualifiers = "w360dp-h640dp")
	public void aDeckIsStudiedFlippedRatedAndSummed() throws Exception {
		Activity decks = deckList();
		// Global Options → Control → "Show Correct & Wrong Buttons" puts the rating buttons in the bottom bar.
		showRatingButtons(decks);

		tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		assertTrue(study instanceof StudyActivity);
		ArrayList<String> first = pages(study);
		assertEquals(1, first.size());
		String front = first.get(0);
		assertTrue(front, front.equals("perro") || front.equals("gato"));
		Launcher.screenshot(study, "target/study.png");
		tap(study, "Flip");
		assertEquals("[" + other(front) + "]", pages(study).toString());
		// Six seconds on the back (the screen times cards by the wall clock); Correct: the next card's front, and only its page.
		Thread.sleep(6000);
		tap(study, "Correct");
		String next = front.equals("perro") ? "gato" : "perro";
		assertEquals("[" + next + "]", pages(study).toString());
		tap(study, "Flip");
		assertEquals("[" + other(next) + "]", pages(study).toString());
		tap(study, "Wrong");
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("1 of 2 = 50%"));
		// Today's figures under the score (label and value columns); a tap continues with the next set.
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("Time Studied Correct %") && Screens.texts(study).contains("0 min 50% (1 of 2)"));
		// Today's Time Studied, kept in tens of seconds, holds the six seconds.
		assertTrue(deck.getDailyStats(0).get(data.DeckStats.today())[data.DeckStats.STUDY_TIME] >= 1);
		tap(study, "Flip");
		String again = pages(study).get(0);
		assertTrue(again, again.equals("perro") || again.equals("gato"));

		// Stored: the right card took its first learning step, the wrong one is back to learning.
		deck.loadCards();
		for (CardItem card : deck.getCards()) {
			boolean right = card.getFieldValue(0).equals(front);
			assertEquals(1, card.getStatus(0));
			assertEquals(right ? 1 : 0, card.getStreak(0));
			assertEquals(right ? 1 : 0, card.getCorrectCount(0));
			assertEquals(1, card.getTotalCount(0));
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.b")
	public void typedAnswersTurnedOnInDeckOptionsAreGraded() throws Exception {
		Activity decks = deckList();
		tap(decks, "Spanish");
		ActivityController<? extends Activity> study = Screens.next(decks);
		assertEquals(0, shown(study.get()).size());
		// The gear opens the deck's options; Spelling → Spelling → On.
		tap(study.get(), "Settings");
		Activity options = Launcher.follow(study.get());
		assertTrue(Screens.texts(options).toString(), Screens.texts(options).contains("Deck Options"));
		tap(options, "Spelling");
		Activity spelling = Launcher.follow(options);
		Screens.tapRow(spelling, row -> "Spelling".equals(row.getName()));
		Activity choice = Launcher.follow(spelling);
		tap(choice, "On");
		choice.finish();
		spelling.finish();
		options.finish();
		Screens.comeBack(study);
		assertTrue(deck.getConfig().isSpelling());

		// Back on the card, an answer box is shown; a wrong answer shows the expected one.
		ArrayList<EditText> boxes = shown(study.get());
		assertEquals(1, boxes.size());
		String front = pages(study.get()).get(0);
		boxes.get(0).setText("kat");
		boxes.get(0).onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The expected answer shows under the box with what was missed in red ("kat" for "cat": the c; for "dog": all).
		TextView shown = null;
		for (TextView view : Screens.all(study.get(), TextView.class))
			if (view.isShown() && view.getText().toString().equals(other(front)) && view.getText() instanceof Spanned)
				shown = view;
		assertTrue(Screens.texts(study.get()).toString(), shown != null);
		ForegroundColorSpan[] red = ((Spanned) shown.getText()).getSpans(0, shown.getText().length(), ForegroundColorSpan.class);
		assertEquals(1, red.length);
		assertEquals(0, ((Spanned) shown.getText()).getSpanStart(red[0]));
		assertEquals(front.equals("gato") ? 1 : 3, ((Spanned) shown.getText()).getSpanEnd(red[0]));
		// Spelling turned Off again: on return the card is shown anew, without the answer box.
		tap(study.get(), "Settings");
		options = Launcher.follow(study.get());
		tap(options, "Spelling");
		spelling = Launcher.follow(options);
		Screens.tapRow(spelling, row -> "Spelling".equals(row.getName()));
		choice = Launcher.follow(spelling);
		tap(choice, "Off");
		choice.finish();
		spelling.finish();
		options.finish();
		Screens.comeBack(study);
		assertEquals(0, shown(study.get()).size());
	}

	private static ArrayList<EditText> shown(Activity study) {
		ArrayList<EditText> boxes = new ArrayList<EditText>();
		for (EditText box : Screens.all(study, EditText.class))
			if (box.isShown())
				boxes.add(box);
		return boxes;
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.c")
	public void aMathCardLoadsMathJaxAndTheCardMenuFlagsAndOpensNotesAndTheEditor() throws Exception {
		Activity decks = deckList();
		// The deck's MathJax setting (the Edit Deck screen's MathJax row).
		deck.getConfig().setMathJax(true);
		tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		String temp = AppSettings.getInstance().getDataPath() + "Temp/";
		assertTrue(new File(temp + "polyfill.min.js").length() > 0);
		assertTrue(new File(temp + "tex-chtml-full.js").length() > 100000);
		String html = null;
		for (WebView view : Screens.all(study, WebView.class))
			if (view.isShown() && shadowOf(view).getLastLoadDataWithBaseURL() != null)
				html = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<script id='MathJax-script' async src='file://" + temp + "tex-chtml-full.js'>"));

		// The card menu: Set Flag flags the card shown; Notes and Edit Card open their screens.
		String front = pages(study).get(0);
		tap(study, "Card Menu");
		tapMenuRow("Set Flag");
		String[][] opens = {{"Notes", "StudyNoteActivity"}, {"Edit Card", "CardActivity"}};
		for (String[] open : opens) {
			tap(study, "Card Menu");
			tapMenuRow(open[0]);
			assertEquals(open[0], open[1], shadowOf(study).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		// Leaving the screen stores the flag.
		Launcher.background();
		deck.loadCards();
		for (CardItem card : deck.getCards())
			assertEquals(card.getFieldValue(0), card.getFieldValue(0).equals(front), card.isFlagged());
	}

	// study-a

	/** Taps the answer button of the shown card's slot that is right (or wrong). */
	static void pick(Activity study, CardItem card, boolean right) {
		ArrayList<?> slots = card.getTagList();
		for (int i = 0; i < slots.size(); i++)
			if (((data.AnswerSlot) slots.get(i)).correct == right)
				for (android.widget.Button button : Screens.all(study, android.widget.Button.class))
					if (button.getId() == 10 + i && button.isShown()) {
						button.performClick();
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
						return;
					}
		throw new AssertionError("no " + right + " answer button");
	}

	/** The points shown for the last right answer ("+3"). */
	private static int points(Activity study) {
		for (String text : Screens.texts(study))
			if (text.matches("\\+\\d"))
				return Integer.parseInt(text.substring(1));
		throw new AssertionError("no points in " + Screens.texts(study));
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.d")
	public void aSpeedGameOfMultipleChoiceScoresFastRightAnswers() throws Exception {
		Activity decks = deckList();
		tap(decks, "Spanish");
		ActivityController<? extends Activity> study = Screens.next(decks);
		// Gear → Deck Options → Multiple Choice: Multiple Choice On, Game Speed 30 (seconds a card).
		tap(study.get(), "Settings");
		Activity options = Launcher.follow(study.get());
		tap(options, "Multiple Choice");
		Activity choices = Launcher.follow(options);
		Screens.tapRow(choices, row -> "Multiple Choice".equals(row.getName()));
		Activity onOff = Launcher.follow(choices);
		tap(onOff, "On");
		onOff.finish();
		Screens.tapRow(choices, row -> "Game Speed".equals(row.getName()));
		Activity speed = Launcher.follow(choices);
		EditText box = Screens.all(speed, EditText.class).get(0);
		box.setText("30");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		speed.finish();
		choices.finish();
		options.finish();
		Screens.comeBack(study);
		// Back to the deck list and into the deck again: each card offers its own answer and the other card's.
		study.get().onBackPressed();
		tap(decks, "Spanish");
		Activity game = Launcher.follow(decks);
		// Card Menu › Speed Game (the Speed Game | Quiz row) starts the game.
		tap(game, "Card Menu");
		tapMenuRow("Speed Game");
		// Each card offers its own answer and the other card's, in its page.
		CardItem first = deck.getActiveCard();
		String shown = pages(game).get(0);
		assertTrue(shown, shown.startsWith(first.getFieldValue(0)) && shown.contains("dog") && shown.contains("cat"));
		assertEquals(2, first.getTagList().size());
		// The right answer at once: speed points (more than 1 within a third of the 30 s; under 0.1 s counts as 1).
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// The game's countdown bar runs for the card's 30 s.
		assertEquals(View.VISIBLE, Screens.all(game, app.base.CountdownBarView.class).get(0).getVisibility());
		pick(game, first, true);
		int points = points(game);
		assertTrue("+" + points, points > 1);
		// The second card: a wrong answer first, then the right one; it counts as wrong.
		CardItem second = deck.getActiveCard();
		assertTrue(second != first);
		pick(game, second, false);
		pick(game, second, true);
		points += points(game);
		// The summary: the game's score and high score (label and value columns), and Start Game for another round.
		ArrayList<String> summary = Screens.texts(game);
		assertTrue(summary.toString(), summary.contains("Score High Score") && summary.contains(points + " " + points) && summary.contains("Start Game"));
		// Card Menu › Exit Game ends it.
		tap(game, "Card Menu");
		tapMenuRow("Exit Game");
		assertTrue(!deck.isGame());
		deck.loadCards();
		for (CardItem card : deck.getCards()) {
			assertEquals(1, card.getTotalCount(0));
			assertEquals(card.getFieldValue(0).equals(first.getFieldValue(0)) ? 1 : 0, card.getCorrectCount(0));
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.e", qualifiers = "w360dp-h640dp")
	public void aShortTermGoalSetEndsWithItsSummaryAndTheStatisticsEntry() throws Exception {
		Activity decks = deckList();
		// Card Order "Short Term Goal / Leitner" (the deck options set it where that order is offered), multiple choice on.
		deck.getConfig().setCardOrder(2);
		deck.getConfig().setMultipleChoice(true);
		tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		pick(study, deck.getActiveCard(), true);
		pick(study, deck.getActiveCard(), true);
		ArrayList<String> summary = Screens.texts(study);
		assertTrue(summary.toString(), summary.contains("Set Finished.") && summary.contains("2 of 2 = 100%") && summary.contains("0 min 100% (2 of 2)"));
		// The card menu of a finished set offers Statistics: the deck's figures.
		tap(study, "Card Menu");
		tapMenuRow("Statistics");
		Activity stats = Launcher.follow(study);
		assertTrue(stats instanceof DeckStatsActivity);
		assertTrue(Screens.texts(stats).toString(), Screens.texts(stats).contains("Spanish"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.s", qualifiers = "w360dp-h640dp")
	public void spacedRepetitionPickedInCardOrderAsksWhichSetAndSchedulesFromTheCardMenu() throws Exception {
		Activity decks = deckList();
		showRatingButtons(decks);
		tap(decks, "Spanish");
		ActivityController<? extends Activity> study = Screens.next(decks);
		// The gear › Card Order › Spaced Repetition.
		tap(study.get(), "Settings");
		Activity options = Launcher.follow(study.get());
		Screens.tapRow(options, row -> "Card Order".equals(row.getName()));
		Activity order = Launcher.follow(options);
		assertEquals("[Card Order, Ordered, Random, Short Term Goal / Leitner, Spaced Repetition, Card Order]", Screens.texts(order).toString());
		Launcher.screenshot(order, "target/card-order.png");
		tap(order, "Spaced Repetition");
		order.finish();
		options.finish();
		Screens.comeBack(study);
		// Both new cards answered Wrong are being learned; the next set takes them, and the card menu offers Next Review and Postpone.
		for (String button : new String[] {"Flip", "Wrong", "Flip", "Wrong", "Flip"})
			tap(study.get(), button);
		String renewed = pages(study.get()).get(0);
		tap(study.get(), "Card Menu");
		tapMenuRow("Next Review");
		tapMenuRow("Change Status to New");
		tap(study.get(), "Card Menu");
		tapMenuRow("Postpone");
		tapMenuRow("8 hours");
		deck.loadCards();
		for (CardItem card : deck.getCards()) {
			assertEquals(card.getFieldValue(0).equals(renewed) ? 0 : 1, card.getStatus(0));
			if (!card.getFieldValue(0).equals(renewed))
				assertEquals(System.currentTimeMillis() / 1000.0 + 8 * 3600, card.getNextViewDate(0), 300);
		}
		// The set's card menu offers Statistics; the next set is the one picked in the which-set dialog.
		tap(study.get(), "Card Menu");
		assertTrue(StudyMediaTest.menu().toString(), StudyMediaTest.menu().contains("Statistics"));
		tapMenuRow("Cancel");
		tap(study.get(), "Flip");
		assertTrue(StudyMediaTest.menu().toString(), StudyMediaTest.menu().containsAll(java.util.Arrays.asList("Which set of cards do you want to study?", "New", "Active (Leitner)")));
		tapMenuRow("New");
		assertEquals("[" + renewed + "]", pages(study.get()).toString());
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.q")
	public void aQuizFromTheCardMenuRunsFromStartQuizToItsResults() throws Exception {
		Activity decks = deckList();
		// Multiple choice on (deck options); a first set ends on its summary. The quiz takes the deck's 2 cards.
		deck.getConfig().setMultipleChoice(true);
		tap(decks, "Spanish");
		ActivityController<? extends Activity> controller = Screens.next(decks);
		Activity study = controller.get();
		pick(study, deck.getActiveCard(), true);
		pick(study, deck.getActiveCard(), true);
		// Card Menu › Quiz (the Speed Game | Quiz row): the quiz intro offers Start Quiz.
		tap(study, "Card Menu");
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Quiz", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(deck.getConfig().isQuiz());
		tap(study, "Start Quiz");
		// The quiz clock shows over the first card and runs; one right, one wrong then right.
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("0:00") && pages(study).size() == 1);
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).toString().matches(".*\\b0:0[1-9]\\b.*"));
		pick(study, deck.getActiveCard(), true);
		pick(study, deck.getActiveCard(), false);
		pick(study, deck.getActiveCard(), true);
		ArrayList<String> end = Screens.texts(study);
		assertTrue(end.toString(), end.contains("1 of 2 = 50%") && end.contains("Quiz Results") && end.contains("Exit Quiz"));
		Launcher.screenshot(study, "target/quiz-end.png");
		// The quiz's clock stops at its end.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(end, Screens.texts(study));
		tap(study, "Quiz Results");
		Activity results = Launcher.follow(study);
		ArrayList<String> shown = Screens.texts(results);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Spanish", "Cards", "2", "Correct", "1", "Score", "50%")));
		results.finish();
		Screens.comeBack(controller);
		// Exit Quiz, confirmed: the quiz is off and the deck's first card shows again.
		tap(study, "Exit Quiz");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(!deck.getConfig().isQuiz() && deck.getCurrentIndex() == 0 && pages(study).size() == 1 && !Screens.texts(study).contains("Quiz Results"));
		// The quiz clock stops with it.
		String after = Screens.texts(study).toString();
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(after, Screens.texts(study).toString());
	}

	/**
	 * From the start, through the screens: rating buttons on (Global Options), a deck "Spanish" of perro/dog (in
	 * Category 1 "Animals"), gato/cat and casa/house typed in the card editor, then studied from the deck list.
	 */
	private Driver spanishFromTheStart() throws Exception {
		Driver app = spanish(new String[][] {{"perro", "dog"}, {"gato", "cat"}, {"casa", "house"}});
		deck = (Deck2) AppSettings.getInstance().getAllDecks().get(0);
		return app;
	}

	/** The same with these cards (side 1, side 2), studied from the deck list. */
	static Driver spanish(String[][] cards) throws Exception {
		Driver app = new Driver();
		app.start();
		app.tap("Settings");
		app.tap("Control");
		app.tap("Show Correct & Wrong Buttons");
		app.press("Yes");
		app.back();
		app.back();
		app.tap("Add");
		app.tap("Empty Deck");
		app.tap("Deck Name");
		app.type("Spanish");
		app.tap("Create Deck");
		for (String[] words : cards) {
			app.tap("Add");
			for (int side = 0; side < 2; side++) {
				final int row = side;
				Screens.tapRow(app.top(), r -> r.getSection() == 0 && r.getRowIndex() == row);
				Screens.all(app.settle(), EditText.class).get(0).setText(words[side]);
				app.tap("Done");
			}
			if (words[0].equals("perro")) {
				app.tap("Category 1");
				app.tap("Add");
				Screens.all(app.top(), EditText.class).get(0).setText("Animals");
				app.tap("Save");
				app.tap("Animals");
				app.back();
			}
			app.back();
		}
		app.back();
		app.tap("Spanish");
		return app;
	}

	/** The gear › Cards to Study › row › choice: the row's value shown after, back on the study screen. */
	private static String cardsToStudy(Driver app, String row, String choice) throws Exception {
		app.tap("Settings");
		app.tap("Cards to Study");
		app.tap(row);
		app.tap(choice);
		app.back();
		String shown = app.texts().get(app.texts().indexOf(row) + 1);
		app.back();
		app.back();
		return shown;
	}

	/** The fronts of the session's cards, in alphabetical order. */
	private String session() {
		ArrayList<String> fronts = new ArrayList<String>();
		for (Object card : deck.getSessionCards())
			fronts.add(((CardItem) card).getFieldValue(0));
		java.util.Collections.sort(fronts);
		return fronts.toString();
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.f")
	public void eachCardsToStudyFilterChangesTheCardsStudied() throws Exception {
		Driver app = spanishFromTheStart();
		// No card is active yet: Interval › Active leaves none, and the study screen says so.
		assertEquals("Active", cardsToStudy(app, "Interval", "Active"));
		assertEquals("[No cards exist in your selected groups. Update \"Cards to Study\" to include more groups.]", pages(app.top()).toString());
		cardsToStudy(app, "Interval", "All");
		// One card answered right; Review Count › Hide Answered studies the two others, Answered Only that one.
		String first = pages(app.top()).get(0);
		app.tap("Flip");
		app.tap("Correct");
		ArrayList<String> others = new ArrayList<String>(java.util.Arrays.asList("casa", "gato", "perro"));
		others.remove(first);
		assertEquals("Hide Answered", cardsToStudy(app, "Review Count", "Hide Answered"));
		assertEquals(others.toString(), session());
		assertEquals("Answered Only", cardsToStudy(app, "Review Count", "Answered Only"));
		assertEquals("[" + first + "]", session());
		// Right a second time, it is active (status 2): Interval › Active takes it alone, Pending / New the others.
		assertEquals("[" + first + "]", pages(app.top()).toString());
		app.tap("Flip");
		app.tap("Correct");
		assertEquals(2, deck.getCards().get(java.util.Arrays.asList("perro", "gato", "casa").indexOf(first)).getStatus(0));
		assertEquals("All", cardsToStudy(app, "Review Count", "All"));
		assertEquals("Active", cardsToStudy(app, "Interval", "Active"));
		assertEquals("[" + first + "]", session());
		assertEquals("Pending / New", cardsToStudy(app, "Interval", "Pending / New"));
		assertEquals(others.toString(), session());
		// Category 1 › Animals unticked: perro, its only card, is left out.
		cardsToStudy(app, "Interval", "All");
		cardsToStudy(app, "Category 1", "Animals");
		assertEquals("[casa, gato]", session());
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.g", qualifiers = "w360dp-h640dp")
	public void aQuizTakesTheNumberOfCardsSetInQuizSettings() throws Exception {
		Driver app = spanishFromTheStart();
		for (int i = 0; i < 3; i++) {
			app.tap("Flip");
			app.tap("Correct");
		}
		// Card Menu › Quiz: the intro (Quiz Type, # of Cards, Time Limit) with Start Quiz and Quiz Settings.
		app.tap("Card Menu");
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Quiz", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		app.settle();
		assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Start Quiz", "Flashcards 3 Off", "Quiz Settings")));
		Launcher.screenshot(app.top(), "target/quiz-intro.png");
		// Quiz Settings › # of Cards 2: the quiz takes 2 of the 3 cards and ends after them.
		app.tap("Quiz Settings");
		app.tap("# of Cards");
		app.type("2");
		app.back();
		app.tap("Start Quiz");
		assertEquals(2, deck.getTotalCount());
		for (int i = 0; i < 2; i++) {
			app.tap("Flip");
			app.tap("Correct");
		}
		assertTrue(app.texts().toString(), app.texts().contains("2 of 2 = 100%") && app.texts().contains("Quiz Results"));
		// Exit Quiz, then Card Menu › Quiz again: a new quiz with its start page, its 2 questions and its end page.
		app.tap("Exit Quiz");
		app.press("Yes");
		app.tap("Card Menu");
		found.clear();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Quiz", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		app.settle();
		assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Start Quiz", "Flashcards 2 Off", "Quiz Settings")));
		app.tap("Start Quiz");
		for (int i = 0; i < 2; i++) {
			app.tap("Flip");
			app.tap("Correct");
		}
		assertTrue(app.texts().toString(), app.texts().contains("2 of 2 = 100%") && app.texts().contains("Quiz Results"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.study.h")
	public void aLayoutTurnedOnInLayoutsToShowStaysOn() throws Exception {
		Driver app = spanishFromTheStart();
		// The gear › Advanced Layout › Edit Layouts › Add "Verbs"; its toggle in Layouts to Show turned on.
		app.tap("Settings");
		app.tap("Advanced Layout");
		app.tap("Edit Layouts");
		app.tap("Add");
		app.type("Verbs");
		app.back();
		assertTrue(app.texts().toString(), app.texts().contains("Layouts to Show"));
		assertTrue(!app.checkBox("Verbs").isChecked());
		app.checkBox("Verbs").performClick();
		app.settle();
		// The screen shown again (back from Edit Layouts) reads it on; the deck's Card Layout stays the same.
		app.tap("Edit Layouts");
		app.back();
		assertTrue(app.checkBox("Verbs").isChecked());
		assertEquals(0, deck.getLayout());
		// A new start: the gear opens on Layouts to Show (Advanced Layout is on), and Verbs is still on.
		app.back();
		app.back();
		app.restart();
		app.tap("Spanish");
		app.tap("Settings");
		assertTrue(app.checkBox("Verbs").isChecked());
	}
}
