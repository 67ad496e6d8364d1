package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.base.AppPieces;
import app.card.Deck2;
import app.settings.AppSettings;

import com.elrarix.flashcards.Driver;
import com.elrarix.flashcards.activity2.ColorPickerActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The deck list and what it reaches, driven from the start as a user drives it (Driver). */
@RunWith(RobolectricTestRunner.class)
public class DeckListTest {
	private Driver driver;

	private Activity top() {
		return driver.top();
	}

	/** The app's start from the launcher Intent, up to the deck list. */
	private Activity start() throws Exception {
		driver = new Driver();
		return driver.start();
	}

	private Activity settle() throws Exception {
		return driver.settle();
	}

	private ArrayList<String> texts() {
		return driver.texts();
	}

	private Activity tap(String label) throws Exception {
		return driver.tap(label);
	}

	private Activity type(String text) throws Exception {
		return driver.type(text);
	}

	private Activity back() throws Exception {
		return driver.back();
	}

	private void add(String menu, String nameRow, String name, String create) throws Exception {
		tap("Add");
		tap(menu);
		if (name != null) {
			tap(nameRow);
			type(name);
		}
		tap(create);
		// The new deck's cards, combo's or folder's decks open next; back leads to the deck list.
		for (int i = 0; i < 4 && !(top() instanceof DecksActivity); i++)
			back();
	}

	/** The message the app shows last; OK closes it. */
	private String message() throws Exception {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getMessage().toString();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return text;
	}

	private ArrayList<String> decks() {
		ArrayList<String> names = new ArrayList<String>();
		for (Object deck : AppSettings.getInstance().getAllDecks())
			names.add(((Deck2) deck).getName());
		return names;
	}

	@Test
	@Config(instrumentedPackages = "fresh.decks")
	public void decksAndFoldersAreAddedOpenedEditedAndDeleted() throws Exception {
		assertTrue(start() instanceof DecksActivity);
		// The tip row goes for good once tapped (pref VideoMsgShown).
		tap("Training videos are available in Settings at top-left.");
		assertEquals("Training videos are available in Settings at top-left.", message());
		assertEquals("[Decks, Edit, Decks]", texts().toString());
		// A deck needs a name.
		tap("Add");
		tap("Empty Deck");
		tap("Create Deck");
		assertEquals("Please enter a deck name.", message());
		back();
		back();
		assertEquals("[]", decks().toString());

		add("Empty Deck", "Deck Name", "Spanish", "Create Deck");
		add("Empty Deck", "Deck Name", "French", "Create Deck");
		add("New Folder", "Folder Name", "Languages", "Create");
		add("Combination Deck", "Deck Name", "Mix", "Create");
		assertEquals("[Decks, Edit, Spanish, French, Languages, Mix, Decks]", texts().toString());
		// A folder takes a deck in the Edit Folder screen and opens as a nested deck list.
		tap("Edit");
		tap("Languages");
		tap("Spanish");
		back();
		tap("Done");
		assertEquals("[Decks, Edit, French, Languages, Mix, Decks]", texts().toString());
		// Show Statistics gives the deck lists built after it their stats button.
		tap("Settings");
		tap("View");
		tap("Advanced");
		tap("Show Statistics");
		back();
		back();
		back();
		tap("Languages");
		assertEquals("[Languages, Edit, Spanish, Languages]", texts().toString());
		assertTrue(tap("Statistics") instanceof DeckStatsActivity);
		back();
		assertTrue(tap("Spanish") instanceof StudyActivity);
		assertTrue(texts().contains("Spanish"));
		back();
		back();
		// Rename, and a deck option (Advanced › MathJax): both kept in the Deck table and after a new start.
		tap("Edit");
		tap("French");
		tap("Deck Name");
		type("French Verbs");
		tap("Advanced");
		tap("MathJax");
		back();
		back();
		tap("Done");
		assertEquals("[Decks, Edit, French Verbs, Languages, Mix, Decks]", texts().toString());
		assertEquals("[French Verbs|MathJax=1]", CardsTest.query("select Name, substr(Options, instr(Options, 'MathJax='), 9) from Deck where DeckID = 2").toString());
		// The app goes to the background, its process ends and it starts again from the launcher.
		driver.restart();
		assertEquals("[Decks, Edit, French Verbs, Languages, Mix, Decks]", texts().toString());
		tap("Edit");
		tap("French Verbs");
		tap("Advanced");
		assertTrue(driver.checkBox("MathJax").isChecked());
		back();
		back();
		// Reorder: the deck picked first moves to the place tapped next.
		tap("Edit");
		tap("Reorder");
		tap("Mix");
		tap("French Verbs");
		tap("Done");
		assertEquals("[Decks, Edit, Mix, French Verbs, Languages, Decks]", texts().toString());
		assertEquals("[Mix, French Verbs, Languages]", decks().toString());
		// Delete the marked decks.
		tap("Edit");
		tap("Delete");
		tap("Mix");
		tap("Delete (1)");
		assertEquals("[Decks, Edit, French Verbs, Languages, Decks]", texts().toString());
		assertEquals("[French Verbs, Languages]", decks().toString());
	}

	@Test
	@Config(instrumentedPackages = "fresh.settings")
	public void settingsRowsAreShownChosenValidatedAndApplied() throws Exception {
		start();
		assertEquals("\u2022 Google Drive: Please log in again if using Google Drive.", message());
		tap("Settings");
		assertTrue(texts().contains(" Flashcards Deluxe Lite: max 6 decks, 6 cards per deck Version 4.70 "));
		// Value row: out of range gets validateSetting's message, in range is saved and shown.
		tap("View");
		tap("Minimum Font Size");
		type("50");
		assertEquals("Please enter a number between 12 and 40.", message());
		type("20");
		assertEquals(20, AppSettings.getInstance().getPreferences().getMinimumFontSize());
		assertEquals("20", texts().get(texts().indexOf("Minimum Font Size") + 1));
		// Bool row.
		boolean flip = AppSettings.getInstance().getPreferences().getFlipStyle() == 0;
		tap("Card Flip Animation");
		assertEquals(flip ? 1 : 0, AppSettings.getInstance().getPreferences().getFlipStyle());
		back();
		// List row in a nested screen.
		tap("Control");
		tap("Advanced");
		tap("Swipe Sensitivity");
		tap("Swipe Off");
		back();
		assertEquals("Swipe Off", texts().get(texts().indexOf("Swipe Sensitivity") + 1));
		back();
		// A control preset sets the gesture codes once confirmed.
		tap("Love to Tap");
		assertEquals("Set Defaults?", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		message();
		assertEquals(4, AppSettings.getInstance().tapLeftAction);
		// The preset's codes are the ones the Control rows show and set, the study screen reads and the prefs keep.
		tap("Advanced");
		assertEquals("Undo", texts().get(texts().indexOf("Tap Left") + 1));
		assertEquals("Previous", texts().get(texts().lastIndexOf("Tap Left") + 1));
		tap("Up");
		tap("Wrong");
		assertEquals(1, AppSettings.getInstance().frontSwipeUp);
		back();
		AppSettings.getInstance().savePreferences();
		assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).getInt("StandardTapLeftMeans", 0));
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).getInt("StandardUpMeans", 0));
		back();
		back();
		// Lock Orientation keeps the screen as it stands (portrait here).
		tap("Other");
		tap("Lock Orientation");
		assertEquals(1, AppSettings.getInstance().lockOrientation);
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, top().getRequestedOrientation());
		back();
		back();
		// The Lite edition's limit of 6 decks.
		for (int i = 1; i <= 6; i++)
			add("Empty Deck", "Deck Name", "Deck " + i, "Create Deck");
		tap("Add");
		assertEquals("Lite version has a limit of 6 decks.", message());
		// A colour row opens the colour picker, with decks too.
		tap("Settings");
		tap("Tone Colors");
		assertTrue(tap("Tone 1") instanceof ColorPickerActivity);
	}

	/** Swipes the deck row showing the name to the left, as a finger does, which shows its Edit / Delete menu. */
	private void swipe(String name) throws Exception {
		texts();
		app.base.TableListView list = (app.base.TableListView) AppPieces.find(top().getWindow().getDecorView(), v -> v instanceof app.base.TableListView);
		View row = AppPieces.find(list, v -> v instanceof android.widget.TextView && name.equals(((android.widget.TextView) v).getText().toString()));
		while (row.getParent() != list)
			row = (View) row.getParent();
		float y = (row.getTop() + row.getBottom()) / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		float[] xs = { 400, 300, 200, 200 };
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now + i * 20, actions[i], xs[i], y, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		settle();
	}

	/** The swipe menu's button (Edit or Delete). */
	private Activity menu(String button) throws Exception {
		app.base.SwipeDeckLayout layout = (app.base.SwipeDeckLayout) AppPieces.find(top().getWindow().getDecorView(), v -> v instanceof app.base.SwipeDeckLayout);
		AppPieces.find(layout, v -> v instanceof android.widget.Button && button.equals(((android.widget.Button) v).getText().toString())).performClick();
		return settle();
	}

	@Test
	@Config(instrumentedPackages = "fresh.deckmenu")
	public void theSwipeMenuEditsAndDeletesAndClearStatisticsResetsTheCards() throws Exception {
		start();
		message();
		tap("Training videos are available in Settings at top-left.");
		message();
		// Two decks, Spanish with a known and flagged card, shown after the sync's "Refresh Deck List".
		AppSettings settings = AppSettings.getInstance();
		Deck2 spanish = settings.addDeck("Spanish", null);
		settings.saveAll();
		app.card.CardItem card = app.card.CardItem.createEmpty(spanish);
		card.setFieldValue("perro", 0);
		card.setFieldValue("dog", 1);
		card.setStatus(2, 0);
		card.setFlagged(true);
		spanish.insertCard(card, true);
		settings.addDeck("French", null);
		settings.saveAll();
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(top())
			.sendBroadcast(new Intent("SyncProgress").putExtra("Msg", "Refresh Deck List"));
		settle();
		assertEquals("[Decks, Edit, Spanish, French, Decks]", texts().toString());

		// A deck option set from Global Options goes to every deck and the defaults.
		tap("Settings");
		tap("View");
		tap("Show Footer");
		tap("Deck Name");
		assertEquals(1, spanish.getOptions().getShowFooter());
		assertEquals(1, ((Deck2) settings.getAllDecks().get(1)).getOptions().getShowFooter());
		assertEquals(1, settings.getPreferences().getDefaultOptions().getShowFooter());
		back();
		assertEquals("Deck Name", texts().get(texts().indexOf("Show Footer") + 1));
		back();
		back();

		// Push Back Due Dates, 2 days, on Spanish studied by Spaced Repetition (the Card Order row's choice, set here).
		spanish.getOptions().setCardOrder(3);
		double due = spanish.getCards().get(0).getDifficulty(0);
		swipe("Spanish");
		menu("Edit");
		tap("Advanced");
		tap("Push Back Due Dates");
		tap("Days");
		type("0");
		Screens.tapRow(top(), row -> "Push Back Due Dates".equals(row.getTitle()) && row.getSectionIndex() == 1);
		assertEquals("Please enter a non-zero number of days.", message());
		tap("Days");
		type("2");
		Screens.tapRow(top(), row -> "Push Back Due Dates".equals(row.getTitle()) && row.getSectionIndex() == 1);
		assertEquals("Done.", message());
		spanish.loadCards();
		// The database keeps the date as a float (steps of 128 s here).
		assertEquals(due + 2 * 86400, spanish.getCards().get(0).getDifficulty(0), 128);
		back();
		back();
		assertEquals("Spanish", top().getTitle());
		Screens.tapRow(top(), row -> "Clear Statistics".equals(row.getTitle()));
		settle();
		tap("Progress");
		tap("Flag");
		Screens.tapRow(top(), row -> "Clear Statistics".equals(row.getTitle()) && row.getSectionIndex() == 1);
		assertEquals("Done.", message());
		spanish.loadCards();
		assertEquals(0, spanish.getCards().get(0).getStatus(0));
		assertTrue(!spanish.getCards().get(0).isFlagged());
		back();
		back();
		swipe("French");
		menu("Delete");
		assertEquals("Delete Deck?", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		message();
		assertEquals("[Decks, Edit, Spanish, Decks]", texts().toString());
		assertEquals("[Spanish]", decks().toString());

		// The intro deck of a German first start reads as a deck through the importer.
		String path = settings.getRootPath() + "Temp/IntroDeckGerman.txt";
		app.settings.AppUtils.getInstance().copyAsset("IntroDeckGerman.txt", path, true);
		assertEquals(null, settings.getImporter().importFile(path, null));
		Deck2 intro = (Deck2) settings.getAllDecks().get(1);
		assertEquals("Einf\u00fchrung", intro.getName());
		assertEquals(4, intro.getCards().size());
		assertEquals("Danke", intro.getCards().get(1).getFieldValue(0));
	}
}
