package com.elrarix.flashcards.activity;

import static com.elrarix.flashcards.activity.StudyActivityTest.pages;
import static com.elrarix.flashcards.activity.StudyActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.elrarix.flashcards.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import app.base.AudioRecorderView;
import app.base.HtmlCardView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;

/** Studying a deck from the deck list: browse mode, slideshow, sound and speech, links, the card menu, keys and tap zones. */
@RunWith(RobolectricTestRunner.class)
public class StudyMediaTest {
	private Deck2 deck;

	/** The study screen of a deck "Spanish" of perro/dog, gato/cat and casa/house, opened from the deck list. */
	private Activity study() throws Exception {
		return study("");
	}

	/** The same, with more after each card's first side. */
	private Activity study(String more) throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		for (String[] words : new String[][] {{"perro", "dog"}, {"gato", "cat"}, {"casa", "house"}}) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(words[0] + more, 0);
			card.setFieldValue(words[1], 1);
			deck.insertCard(card, true);
		}
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		return Launcher.follow(decks);
	}

	/** The study screen of study()'s deck opened again from the deck list, with its controller (to leave it and come back). */
	private ActivityController<? extends Activity> studyScreen() throws Exception {
		study().onBackPressed();
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		return Screens.next(decks);
	}

	/** The rows of the dialog shown last (the card menu). */
	static ArrayList<String> menu() {
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		menu.layout(0, 0, 480, 3000);
		return Launcher.texts(menu);
	}

	/** Taps the row of the dialog shown last that shows label. */
	static void tapMenuRow(String label) {
		View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		menu();
		ArrayList<View> found = new ArrayList<View>();
		menu.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		if (found.isEmpty())
			throw new AssertionError("no " + label + " in " + Launcher.texts(menu));
		View row = found.get(0);
		if (row instanceof Button) {
			row.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return;
		}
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
		// A swipe (Correct while studying) only moves on: the second card, no answer recorded.
		touch(study, 400, 350, 100, 350);
		assertEquals("[" + order.get(1) + "]", pages(study).toString());
		assertEquals(0, deck.getResults().size() + card(order.get(0)).getTotalCount(0));
		tap(study, "Card Menu");
		assertTrue(menu().toString(), menu().containsAll(Arrays.asList("Exit Browse Mode", "Lock Screen", "Move to Card", "Remove from Browse")));
		// Move to Card: the slider dragged to its middle shows the second card, moved to without an answer.
		tapMenuRow("Move to Card");
		SeekBar slider = Screens.all(study, SeekBar.class).get(0);
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("2 / 3"));
		drag(slider, 0);
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("1 / 3"));
		assertEquals("[" + order.get(0) + "]", pages(study).toString());
		assertEquals(0, deck.getResults().size());
		tap(study, "X");
		assertEquals(0, Screens.all(study, SeekBar.class).size());
		// Remove from Browse: the second card takes its place, two cards are left.
		tap(study, "Card Menu");
		tapMenuRow("Remove from Browse");
		assertEquals("[" + order.get(1) + "]", pages(study).toString());
		assertEquals(2, deck.getTotalCount());
		// Exit Browse Mode: studying again, Browse Mode offered.
		tap(study, "Card Menu");
		tapMenuRow("Exit Browse Mode");
		answer("Exit Browse Mode?", "Yes");
		assertTrue(!deck.isBrowseMode());
		tap(study, "Card Menu");
		assertTrue(menu().toString(), menu().contains("Browse Mode") && !menu().contains("Exit Browse Mode"));
	}

	/** Seconds until the study screen shows only page, checked every tenth of a second (fails after limit). */
	static double until(Activity study, String page, double limit) {
		for (int tenths = 0; tenths <= limit * 10; tenths++) {
			if (pages(study).toString().equals("[" + page + "]"))
				return tenths / 10.0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		throw new AssertionError(page + " not shown in " + limit + " s: " + pages(study));
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.b")
	public void theSlideshowTurnsSidesAndCardsOnItsTimerUntilStopped() throws Exception {
		Activity study = study();
		ArrayList<String[]> order = new ArrayList<String[]>();
		for (Object card : deck.getSessionCards())
			order.add(new String[] {((CardItem) card).getFieldValue(0), ((CardItem) card).getFieldValue(1)});
		// The second card has a sound and the deck plays sounds by themselves (the Sound options' Auto Play Sound).
		sound(card(order.get(1)[0]), 5000, 0);
		deck.getConfig().setSoundAutoPlay(true);
		// Slideshow Delay After Sound (deck options; its row shows only with extendedOptions): 2 s after a side 1 sound.
		deck.getConfig().setSlideDelayAfterSoundSec(0, 2);
		tap(study, "Card Menu");
		tapMenuRow("Browse Mode");
		// Start Slideshow: the first tick within a second turns the card, then each side shows for its delay (3 s unset).
		Screens.tap(study, "Start Slideshow");
		assertTrue((study.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		until(study, order.get(0)[1], 1);
		assertEquals(3, until(study, order.get(1)[0], 4), 0.5);
		// The second card's 5 s sound plays by itself (auto-play on); its side waits for the sound to end and 2 s more.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(study)).getState());
		assertEquals(7, until(study, order.get(1)[1], 9), 0.7);
		// Its button is now Stop Slideshow, which ends it.
		Screens.tap(study, "Stop Slideshow");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("[" + order.get(1)[1] + "]", pages(study).toString());
		assertEquals(0, study.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Screens.tap(study, "Start Slideshow");
	}

	/** The card of the deck whose side 1 or 2 is text. */
	private CardItem card(String text) {
		for (Object card : deck.getCards())
			if (((CardItem) card).getFieldValue(0).equals(text) || ((CardItem) card).getFieldValue(1).equals(text))
				return (CardItem) card;
		throw new AssertionError(text);
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.c")
	public void nextReviewAndPostponeFromTheCardMenuSetTheSchedule() throws Exception {
		Launcher.launch();
		Deck2 made = AppSettings.getInstance().addDeck("Spanish", null);
		// Spaced repetition (the deck options' study mode); casa and pan were studied before and are pending.
		made.getConfig().setStudyMode(3);
		AppSettings.getInstance().saveAll();
		for (String[] words : new String[][] {{"perro", "dog"}, {"gato", "cat"}, {"casa", "house"}, {"pan", "bread"}}) {
			CardItem card = CardItem.createEmpty(made);
			card.setFieldValue(words[0], 0);
			card.setFieldValue(words[1], 1);
			card.setStatus(words[0].equals("casa") || words[0].equals("pan") ? 1 : 0, 0);
			made.insertCard(card, true);
		}
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		deck = made;
		double now = System.currentTimeMillis() / 1000.0;
		for (int i = 0; i < 4; i++) {
			String front = pages(study).get(0);
			tap(study, "Card Menu");
			if (front.equals("casa")) {
				// A pending card: Postpone › 8 hours moves its next view only.
				tapMenuRow("Postpone");
				tapMenuRow("8 hours");
			} else {
				tapMenuRow("Next Review");
				assertTrue(menu().toString(), menu().contains(front.equals("pan") ? "Change Status to New" : "Change Status to Pending"));
				tapMenuRow(front.equals("perro") ? "1 week" : front.equals("pan") ? "Change Status to New" : "Change Status to Pending");
			}
		}
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("0 of 4 = 0%"));
		// New (pan) and active cards (gato, casa) wait: the next set is the one picked, and only it.
		tap(study, "Flip");
		assertTrue(menu().toString(), menu().contains("Which set of cards do you want to study?") && menu().contains("Active (Leitner)"));
		tapMenuRow("New");
		assertEquals("[pan]", pages(study).toString());
		assertEquals(1, made.getTotalCount());
		made.loadCards();
		assertEquals(1, card("casa").getStatus(0));
		assertEquals(now + 8 * 3600, card("casa").getNextViewDate(0), 300);
		assertEquals(2, card("perro").getStatus(0));
		assertEquals(7 * 24, card("perro").getIntervalHours(0));
		assertEquals(now + 7 * 86400, card("perro").getNextViewDate(0), 300);
		assertEquals(1, card("gato").getStatus(0));
		assertEquals(0, card("gato").getTotalCount(0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.d")
	public void theCardMenuShowsMoreInfoExcludesAndIncludesAndLocksTheScreen() throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		for (String word : new String[] {"perro", "gato"}) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(word, 0);
			card.setFieldValue("?", 1);
			// The card editor's Extra Info row.
			card.setTags("Plural: " + word + "s");
			deck.insertCard(card, true);
		}
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		String front = pages(study).get(0);
		// More Card Info: the card's extra info in a page over the card, closed by its X.
		tap(study, "Card Menu");
		tapMenuRow("More Card Info");
		HtmlCardView info = Screens.all(study, HtmlCardView.class).get(0);
		assertTrue(shadowOf(Screens.all(info, WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("Plural: " + front + "s"));
		Screens.all(info, ImageButton.class).get(0).performClick();
		assertEquals(0, Screens.all(study, HtmlCardView.class).size());
		// Exclude, then Include; the card is stored excluded on leaving.
		tap(study, "Card Menu");
		tapMenuRow("Exclude");
		assertTrue(card(front).isExcluded(0));
		tap(study, "Card Menu");
		tapMenuRow("Include");
		assertTrue(!card(front).isExcluded(0));
		tap(study, "Card Menu");
		tapMenuRow("Exclude");
		// Lock Screen (offered in browse mode): the menu offers only Unlock Screen until it is tapped.
		tap(study, "Card Menu");
		tapMenuRow("Browse Mode");
		tap(study, "Card Menu");
		tapMenuRow("Lock Screen");
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("Screen locked."));
		tap(study, "Card Menu");
		assertEquals("[Unlock Screen, Cancel]", menu().toString());
		tapMenuRow("Unlock Screen");
		tap(study, "Card Menu");
		assertTrue(menu().toString(), menu().contains("Lock Screen") && menu().contains("Remove from Browse"));
		Launcher.background();
		deck.loadCards();
		assertTrue(card(front).isExcluded(0));
		assertTrue(!card(front.equals("perro") ? "gato" : "perro").isExcluded(0));
	}

	/** The sound file the card plays for side (from 0), as the card editor's Sound row keeps it, ms long. */
	static String sound(CardItem card, int ms, int side) throws Exception {
		String path = AppSettings.getInstance().getDataPath() + "TempRecording.mp4";
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[1234]);
		}
		card.saveRecording(path, side);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(card.getSoundPath(side, true)), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return card.getSoundPath(side, true);
	}

	/** Presses and lets go of the card's play button, as a tap (the button reads touches). */
	static void pressPlay(Activity study) {
		for (ImageButton button : Screens.all(study, ImageButton.class))
			if (button.isShown() && "Play Sound".equals(button.getContentDescription())) {
				long now = SystemClock.uptimeMillis();
				button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
				button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
				return;
			}
		throw new AssertionError("no Play Sound");
	}

	/** The study screen's player, or null when no sound plays. */
	static MediaPlayer player(Activity study) throws Exception {
		java.lang.reflect.Field field = StudyActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(study);
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.e")
	public void aSoundRecordedFromTheCardMenuPlaysAndADoubleTapTurnsOnAutoPlay() throws Exception {
		Activity study = study();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		String front = pages(study).get(0);
		// Add Sound: record, stop (the microphone fills the recorder's file meanwhile), close.
		tap(study, "Card Menu");
		tapMenuRow("Add Sound");
		ArrayList<ImageButton> buttons = Screens.all(Screens.all(study, AudioRecorderView.class).get(0), ImageButton.class);
		buttons.get(0).performClick();
		try (FileOutputStream out = new FileOutputStream(AppSettings.getInstance().getDataPath() + "TempRecording.mp4")) {
			out.write(new byte[1234]);
		}
		buttons.get(1).performClick();
		buttons.get(4).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, Screens.all(study, AudioRecorderView.class).size());
		String path = card(front).getSoundPath(0, true);
		assertEquals(1234, new File(path).length());
		// Play Sound plays it to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		pressPlay(study);
		assertEquals(DataSource.toDataSource(path), shadowOf(player(study)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(study)).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(null, player(study));
		// Two taps within half a second (of the clock) turn on Auto Play Sound for the deck.
		Thread.sleep(600);
		pressPlay(study);
		pressPlay(study);
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains("Auto Play Sound ON"));
		assertTrue(deck.getConfig().isSoundAutoPlay());
	}


	@Test
	@Config(instrumentedPackages = "fresh.media.f")
	public void eachSideIsSpokenByItsOwnVoiceOnePieceAfterAnother() throws Exception {
		// The device speaks Spanish and English.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
		ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		// The deck's Text to Speech options: Voice 1 Android Spanish (Spain), Voice 2 Android English (US).
		deck.getConfig().setVoiceType(0, 99);
		deck.getConfig().setVoiceId(0, "|es|ES|||");
		deck.getConfig().setVoiceType(1, 99);
		deck.getConfig().setVoiceId(1, "|en|US|||");
		AppSettings.getInstance().saveAll();
		CardItem card = CardItem.createEmpty(deck);
		card.setFieldValue("el perro. un perro", 0);
		card.setFieldValue("the dog", 1);
		deck.insertCard(card, true);
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		java.lang.reflect.Field field = StudyActivity.class.getDeclaredField("ttsEngines");
		field.setAccessible(true);
		TextToSpeech[] engines = (TextToSpeech[]) field.get(study);
		// Each side's engine starts (Robolectric's engine reports no start of its own).
		for (int side = 0; side < 2; side++)
			shadowOf(engines[side]).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Play Sound speaks side 1 in Spanish, sentence by sentence.
		pressPlay(study);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[el perro., un perro]", shadowOf(engines[0]).getSpokenTextList().toString());
		assertEquals(new Locale("es", "ES"), shadowOf(engines[0]).getCurrentLanguage());
		assertEquals(null, player(study));
		// The other side in English by its own engine.
		tap(study, "Flip");
		pressPlay(study);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[the dog]", shadowOf(engines[1]).getSpokenTextList().toString());
		assertEquals(new Locale("en", "US"), shadowOf(engines[1]).getCurrentLanguage());
		assertEquals(2, shadowOf(engines[0]).getSpokenTextList().size());
	}

	private static void key(Activity study, int code) {
		study.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		study.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** A finger put on the card at (x, y) and lifted at (toX, toY). */
	private static void touch(Activity study, int x, int y, int toX, int toY) {
		long now = SystemClock.uptimeMillis();
		for (RelativeLayout root : Screens.all(study, RelativeLayout.class))
			if (root.getClass().getSimpleName().equals("CardLayoutView")) {
				root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
			}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.g")
	public void keysTapsAndSwipesActAsTheControlOptionsSet() throws Exception {
		Activity decks = Launcher.launch();
		// Global Options › Control › Show Correct & Wrong Buttons sets the swipes: left Correct, down Wrong.
		StudyActivityTest.showRatingButtons(decks);
		Activity study = study();
		// The top buttons and the bar show each its own picture (a word on a shape), opaque.
		ArrayList<String> pictures = new ArrayList<String>();
		for (ImageButton button : Screens.all(study, ImageButton.class))
			if (button.isShown())
				pictures.add(button.getContentDescription() + " " + button.getImageAlpha() + " " + study.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId()));
		assertEquals("[Back 250 button_back_, Settings 250 button_gear_, Wrong 250 button_wrong_, Card List 250 button_cardlist_, Card Menu 250 button_card_, Flip 250 button_flip_, Correct 250 button_correct_]", pictures.toString());
		ArrayList<String[]> order = new ArrayList<String[]>();
		for (Object card : deck.getSessionCards())
			order.add(new String[] {((CardItem) card).getFieldValue(0), ((CardItem) card).getFieldValue(1)});
		// A tap in the card's middle turns it; Enter turns it back; F flags it.
		touch(study, 240, 350, 240, 350);
		assertEquals("[" + order.get(0)[1] + "]", pages(study).toString());
		key(study, KeyEvent.KEYCODE_ENTER);
		assertEquals("[" + order.get(0)[0] + "]", pages(study).toString());
		key(study, KeyEvent.KEYCODE_F);
		assertTrue(card(order.get(0)[0]).isFlagged());
		// A swipe to the left answers Correct, the down arrow Wrong; each takes the next card.
		touch(study, 400, 350, 100, 350);
		assertEquals("[" + order.get(1)[0] + "]", pages(study).toString());
		assertEquals(1, card(order.get(0)[0]).getCorrectCount(0));
		key(study, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("[" + order.get(2)[0] + "]", pages(study).toString());
		assertEquals(1, card(order.get(1)[0]).getTotalCount(0));
		assertEquals(0, card(order.get(1)[0]).getCorrectCount(0));
		// The digit 5 is a tap; E opens the card editor.
		key(study, KeyEvent.KEYCODE_5);
		assertEquals("[" + order.get(2)[1] + "]", pages(study).toString());
		key(study, KeyEvent.KEYCODE_E);
		assertEquals(CardActivity.class.getName(), shadowOf(study).getNextStartedActivity().getComponent().getClassName());
		// With Spelling on (the deck options), a key held with Ctrl in the answer box acts as the key: Ctrl+F flags the card.
		deck.getConfig().setSpelling(true);
		study.onBackPressed();
		Activity decks2 = Launcher.launch();
		tap(decks2, "Spanish");
		study = Launcher.follow(decks2);
		String front = pages(study).get(0);
		android.widget.EditText box = Screens.all(study, android.widget.EditText.class).get(0);
		boolean flagged = card(front).isFlagged();
		box.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, KeyEvent.META_CTRL_ON));
		assertEquals(!flagged, card(front).isFlagged());
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.k")
	public void theBarsFlagAndMoreCardInfoButtonsFlagTheCardAndShowItsInfo() throws Exception {
		// The Standard bar (the default; Global Options › Control › Study Buttons › Standard) has Flag and More Card Info.
		Activity study = study();
		String front = pages(study).get(0);
		// More Card Info on a card without extra info (the button dimmed) shows nothing.
		tap(study, "More Card Info");
		assertEquals(0, Screens.all(study, HtmlCardView.class).size());
		assertEquals("[" + front + "]", pages(study).toString());
		for (Object card : deck.getCards())
			((CardItem) card).setTags("Plural: " + ((CardItem) card).getFieldValue(0) + "s");
		tap(study, "Flag");
		assertTrue(card(front).isFlagged());
		tap(study, "Flag");
		assertTrue(!card(front).isFlagged());
		tap(study, "More Card Info");
		HtmlCardView info = Screens.all(study, HtmlCardView.class).get(0);
		assertTrue(shadowOf(Screens.all(info, WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("Plural: " + front + "s"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.l")
	public void withTalkBackOnTheHintShowsEachSideAndItIsAnnounced() throws Exception {
		// TalkBack on.
		android.view.accessibility.AccessibilityManager talkBack = (android.view.accessibility.AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
		shadowOf(talkBack).setEnabled(true);
		shadowOf(talkBack).setTouchExplorationEnabled(true);
		// The hint over the card holds the side's text; each side shown is announced, the first one also focused after 1 s.
		Activity study = study();
		String front = pages(study).get(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains(front));
		tap(study, "Flip");
		String back = pages(study).get(0);
		assertTrue(Screens.texts(study).toString(), Screens.texts(study).contains(back));
		ArrayList<String> said = new ArrayList<String>();
		for (android.view.accessibility.AccessibilityEvent event : shadowOf(talkBack).getSentAccessibilityEvents())
			if (event.getEventType() == android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT || event.getText().toString().equals("[" + front + "]"))
				said.add(event.getEventType() + " " + event.getText());
		assertEquals("[16384 [" + front + "], 8 [" + front + "], 16384 [" + back + "]]", said.toString());
	}

	/** Taps the link to url on the card shown, as its WebView would; true when the screen takes it. */
	private static boolean tapLink(Activity study, String url) {
		for (WebView view : Screens.all(study, WebView.class))
			if (view.getVisibility() == View.VISIBLE && shadowOf(view).getLastLoadDataWithBaseURL() != null && shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<a href=\"" + url + "\">"))
				return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		throw new AssertionError("no link to " + url);
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.h")
	public void aWebLinkInACardOpensInAnOverlayOnTheLockedScreen() throws Exception {
		Activity study = study(" <a href=\"http://example.com/more\">more</a> <a href=\"http://example.com/external\">out</a> <a href=\"link:cat\">cat</a> <a href=\"link:lobo\">lobo</a>");
		assertTrue(pages(study).toString(), pages(study).toString().endsWith(" more out cat lobo]"));
		// Unlocked, the card's own WebView loads the page.
		assertTrue(!tapLink(study, "http://example.com/more"));
		tap(study, "Card Menu");
		tapMenuRow("Browse Mode");
		tap(study, "Card Menu");
		tapMenuRow("Lock Screen");
		// Locked: the page opens in an overlay, one ending in "external" in the browser.
		assertTrue(tapLink(study, "http://example.com/more"));
		assertEquals(1, Screens.all(study, app.base.WebPageView.class).size());
		assertTrue(tapLink(study, "http://example.com/external"));
		android.content.Intent view = shadowOf(study).getNextStartedActivity();
		assertEquals("android.intent.action.VIEW http://example.com/external", view.getAction() + " " + view.getData());
		// Deck Options (as the study screen sends them) › Card Links › Add: a text leads to the cards whose Text 2 holds it.
		app.settings.AppUtils.getInstance().openScreen(AppSettings.getInstance().getSettingItems().get("Deck Options - Adv"), AppSettings.getInstance().getSettingsGroup());
		study.startActivity(new android.content.Intent(study, ScreenActivity.class));
		ActivityController<? extends Activity> options = Screens.next(study);
		CardsTest.tap(options, "Card Links");
		ActivityController<? extends Activity> links = CardsTest.next(options);
		CardsTest.tap(links, "Add");
		ActivityController<? extends Activity> add = CardsTest.next(links);
		CardsTest.choose(add, "Target Field", "Text 2");
		CardsTest.tap(add, "Create");
		add.get().finish();
		links.get().finish();
		options.get().finish();
		// A "link:" anchor in the card's text resolves by that link: a card found opens in a new study screen, else a card list search.
		assertTrue(tapLink(study, "link:cat"));
		Activity linked = Launcher.follow(study);
		assertTrue(linked instanceof StudyActivity && linked != study);
		assertEquals("[gato more out cat lobo]", pages(linked).toString());
		assertTrue(tapLink(study, "link:lobo"));
		Activity search = Launcher.follow(study);
		// No card's Text 2 holds "lobo": the search lists none.
		assertTrue(search instanceof CardListActivity);
		assertEquals("[Cards, Edit, 0, List, View, Mode, Filter, Cards]", Screens.texts(search).toString());
	}

	/** Sets row of the Timers / Slideshow options screen (opened from the study screen's gear) to value. */
	private static void timer(Activity study, String row, String value) throws Exception {
		tap(study, "Settings");
		Activity options = Launcher.follow(study);
		tap(options, "Timers / Slideshow");
		Activity timers = Launcher.follow(options);
		Screens.tapRow(timers, r -> row.equals(r.getTitle()));
		Activity edit = Launcher.follow(timers);
		if (Screens.all(edit, android.widget.EditText.class).isEmpty())
			tap(edit, value);
		else {
			android.widget.EditText box = Screens.all(edit, android.widget.EditText.class).get(0);
			box.setText(value);
			box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		}
		edit.finish();
		timers.finish();
		options.finish();
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.i")
	public void aCardsVideoPlaysAndTheAlarmTimerShowsItsBarAndTurnsTheCardWhenItEnds() throws Exception {
		Activity study = study();
		// Gear → Deck Options → Timers: Alarm Timer On, Duration 3 s, Show Bar On, Vibrate On; then the deck is studied anew.
		timer(study, "Timer", "On");
		timer(study, "Duration", "3");
		timer(study, "Show Bar", "On");
		timer(study, "Vibrate", "On");
		// Each card's first side also gets the video clip.mp4 in the deck's media folder.
		new File(deck.getMediaDir(true)).mkdirs();
		try (FileOutputStream out = new FileOutputStream(deck.getMediaDir(true) + "clip.mp4")) {
			out.write(new byte[1234]);
		}
		for (Object card : deck.getCards())
			((CardItem) card).setImageFileName("clip.mp4", 0);
		study.onBackPressed();
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		study = Launcher.follow(decks);
		CardItem first = (CardItem) deck.getSessionCards().get(0);
		assertEquals("[" + first.getFieldValue(0) + "]", pages(study).toString());
		// The video plays in its own WebView under the text.
		String video = null;
		for (WebView view : Screens.all(study, WebView.class))
			if (view.getVisibility() == View.VISIBLE && shadowOf(view).getLastLoadDataWithBaseURL() != null && shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<video"))
				video = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(String.valueOf(video), video != null && video.contains("<video src=\"file:" + deck.getMediaDir(true) + "clip.mp4\" controls"));
		// The bar shows while the alarm runs; the back shows by itself when it ends, 3.5 s after the card (2 s of them passed opening it),
		// and the phone vibrates 100 ms.
		assertEquals(1, Screens.all(study, app.base.CountdownBarView.class).size());
		assertEquals(0, shadowOf((android.os.Vibrator) study.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(1.5, until(study, first.getFieldValue(1), 5), 0.6);
		assertEquals(100, shadowOf((android.os.Vibrator) study.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.j")
	public void aLongPressOnTheCardsPictureOpensTheDrawingPadAndALongPressOnThePadClosesIt() throws Exception {
		Activity study = study();
		// Each card's first side gets the picture dog.jpg in the deck's media folder; the deck is studied anew.
		CardMediaTest.write(400, 300, deck.getMediaDir(true) + "dog.jpg");
		for (Object card : deck.getCards())
			((CardItem) card).setImageFileName("dog.jpg", 0);
		study.onBackPressed();
		Activity decks = Launcher.launch();
		tap(decks, "Spanish");
		study = Launcher.follow(decks);
		RelativeLayout root = null;
		android.widget.ImageView picture = null;
		for (RelativeLayout view : Screens.all(study, RelativeLayout.class))
			if (view.getClass().getSimpleName().equals("CardLayoutView"))
				root = view;
		for (android.widget.ImageView view : Screens.all(root, android.widget.ImageView.class))
			if (view.getId() == 2 && view.getVisibility() == View.VISIBLE && view.getDrawable() != null)
				picture = view;
		// The picture's middle (below the status bar); a finger put there and held 1 s: the drawing pad covers the card.
		RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) picture.getLayoutParams();
		int y = at.topMargin + at.height / 2 + study.getResources().getDimensionPixelSize(study.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		// A short tap there opens no pad (it turns the card; Enter turns it back).
		touch(study, 240, y, 240, y);
		assertEquals(0, Screens.all(study, app.base.DrawingView.class).size());
		key(study, KeyEvent.KEYCODE_ENTER);
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, Screens.all(study, app.base.DrawingView.class).size());
		// A finger stroke on the pad leaves it open; a finger held 1 s on the pad closes it.
		now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 350, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 350, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, Screens.all(study, app.base.DrawingView.class).size());
		now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, Screens.all(study, app.base.DrawingView.class).size());
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.n")
	public void theCardListButtonListsTheDecksCardsAndBackTheStudyGoesOn() throws Exception {
		ActivityController<? extends Activity> study = studyScreen();
		// The bottom bar's Card List: the deck's cards in the order of side 1, under their letters.
		tap(study.get(), "Card List");
		Activity list = Launcher.follow(study.get());
		assertTrue(list instanceof CardListActivity);
		String rows = Screens.texts(list).toString();
		assertTrue(rows, rows.matches(".*C, casa.*G, gato.*P, perro.*"));
		// Back: the study screen shows a card again, and Flip turns it.
		list.onBackPressed();
		Screens.comeBack(study);
		String again = pages(study.get()).get(0);
		assertTrue(again, Arrays.asList("perro", "gato", "casa").contains(again));
		tap(study.get(), "Flip");
		assertEquals("[" + card(again).getFieldValue(1) + "]", pages(study.get()).toString());
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.o")
	public void turningTheScreenKeepsTheCardShown() throws Exception {
		ActivityController<? extends Activity> study = studyScreen();
		tap(study.get(), "Flip");
		String back = pages(study.get()).get(0);
		// Turned to landscape: the same screen, the same side of the same card.
		RuntimeEnvironment.setQualifiers("+land");
		study.configurationChange();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(!study.get().isFinishing());
		assertEquals("[" + back + "]", pages(study.get()).toString());
	}

	@Test
	@Config(instrumentedPackages = "fresh.media.p")
	public void flaggedOnlyAndMultipleChoiceAreChosenFromTheGear() throws Exception {
		ActivityController<? extends Activity> study = studyScreen();
		card("gato").setFlagged(true);
		// The gear's Deck Options › Cards to Study: Streak and Flagged show All; Flagged › Flagged Only: only gato is studied.
		tap(study.get(), "Settings");
		Activity options = Launcher.follow(study.get());
		study.pause().stop();
		tap(options, "Cards to Study");
		Activity cards = Launcher.follow(options);
		assertTrue(Screens.texts(cards).toString(), Screens.texts(cards).toString().contains("Flagged, All") && Screens.texts(cards).toString().contains("Streak, All"));
		tap(cards, "Flagged");
		Activity choice = Launcher.follow(cards);
		tap(choice, "Flagged Only");
		choice.finish();
		cards.finish();
		options.finish();
		study.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(deck.isFiltered());
		assertEquals(1, deck.getTotalCount());
		assertEquals("[gato]", pages(study.get()).toString());
		// The gear's Deck Options › Multiple Choice › On, back (the card shown has no answer buttons), then the gear again:
		// Deck Options opens, and no answer is recorded for the card.
		tap(study.get(), "Settings");
		options = Launcher.follow(study.get());
		tap(options, "Multiple Choice");
		Activity choices = Launcher.follow(options);
		Screens.tapRow(choices, row -> "Multiple Choice".equals(row.getName()));
		choice = Launcher.follow(choices);
		tap(choice, "On");
		choice.finish();
		choices.finish();
		options.finish();
		Screens.comeBack(study);
		assertTrue(deck.getConfig().isMultipleChoice());
		tap(study.get(), "Settings");
		options = Launcher.follow(study.get());
		assertTrue(Screens.texts(options).toString(), Screens.texts(options).contains("Deck Options"));
		assertEquals(0, card("gato").getTotalCount(0));
	}
}
