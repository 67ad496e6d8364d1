package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.elrarix.flashcards.Launcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;

/** Studying a deck from the deck list: browse mode, slideshow, sound and speech, links, the card menu, keys and tap zones. */
@RunWith(RobolectricTestRunner.class)
public class StudyMediaTest {
	private Deck2 deck;

	/** The study screen of a deck "Spanish" of perro/dog, gato/cat and casa/house, opened from the deck list. */
	private Activity study() throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		for (String[] words : new String[][] {{"perro", "dog"}, {"gato", "cat"}, {"casa", "house"}}) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(words[0], 0);
			card.setFieldValue(words[1], 1);
			deck.insertCard(card, true);
		}
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		return Launcher.follow(decks);
	}

	private static void tap(Activity screen, String label) {
		Screens.tap(screen, label);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** The text of each card page shown. */
	private static ArrayList<String> pages(Activity study) {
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

	/** The rows of the dialog shown last (the card menu). */
	private static ArrayList<String> menu() {
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		menu.layout(0, 0, 480, 3000);
		return Launcher.texts(menu);
	}

	/** Taps the row of the dialog shown last that shows label. */
	private static void tapMenuRow(String label) {
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		menu();
		ArrayList<View> found = new ArrayList<View>();
		menu.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty())
			throw new AssertionError("no " + label + " in " + Launcher.texts(menu));
		View row = found.get(0);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Answers the dialog shown last, which asks question, with the button labelled button. */
	private static void answer(String question, String button) {
		assertTrue(menu().toString(), menu().contains(question));
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Drags the Move to Card slider from its start to x and lets it go. */
	private static void drag(SeekBar slider, int x) {
		long now = SystemClock.uptimeMillis();
		int y = slider.getHeight() / 2;
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.a")
	public void browseModeMovesToACardRemovesItAndExits() throws Exception {
		Activity study = study();
		ArrayList<String> order = new ArrayList<String>();
		for (Object card : deck.getSessionCards())
			order.add(((CardItem) card).getFieldValue(0));
		assertEquals("[" + order.get(0) + "]", pages(study).toString());
		tap(study, "Card Menu");
		tapMenuRow("Browse Mode");
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("Browse Mode ON"));
		tap(study, "Card Menu");
		assertTrue(menu().toString(), menu().containsAll(Arrays.asList("Exit Browse Mode", "Lock Screen", "Move to Card", "Remove from Browse")));
		// Move to Card: the slider dragged to its middle shows the second card, moved to without an answer.
		tapMenuRow("Move to Card");
		SeekBar slider = Screens.all(study, SeekBar.class).get(0);
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("1 / 3"));
		drag(slider, slider.getWidth() / 2);
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("2 / 3"));
		assertEquals("[" + order.get(1) + "]", pages(study).toString());
		assertEquals(0, deck.getResults().size());
		tap(study, "X");
		assertEquals(0, Screens.all(study, SeekBar.class).size());
		// Remove from Browse: the third card takes its place, two cards are left.
		tap(study, "Card Menu");
		tapMenuRow("Remove from Browse");
		assertEquals("[" + order.get(2) + "]", pages(study).toString());
		assertEquals(2, deck.getTotalCount());
		// Exit Browse Mode: studying again, Browse Mode offered.
		tap(study, "Card Menu");
		tapMenuRow("Exit Browse Mode");
		answer("Exit Browse Mode?", "Yes");
		assertTrue(!deck.isBrowseMode());
		tap(study, "Card Menu");
		assertTrue(menu().toString(), menu().contains("Browse Mode") && !menu().contains("Exit Browse Mode"));
	}
}
