/*
 * Starts the app under Robolectric through Launcher, and each test names its own instrumented
 * package. From the deck list the tests check three things: the rows of Global Options, the
 * preferences written once every opened screen stops, and the card text before and after Flip.
 * Launcher.launch returns the screen the start reaches. After each tap, Launcher.follow waits for
 * the Activity the tap started and returns it, so each test taps and then follows.
 */
package com.elrarix.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.Screens;
import com.elrarix.flashcards.activity.StudyActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;

import static org.robolectric.Shadows.shadowOf;

/** The values the whole app reads: this edition's flags, the settings saved on leaving, and the tap that flips a card. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void globalOptionsShowTheRowsOfThisLiteEdition() throws Exception {
		Activity decks = Launcher.launch();
		Screens.tap(decks, "Settings");
		ArrayList<String> rows = Screens.texts(Launcher.follow(decks));
		for (String row : new String[] {"Sync", "Notifications", "App Language", "Training Videos (in English)"})
			assertTrue(row + " in " + rows, rows.contains(row));
		// The limits sit inside a longer row, so the whole list's text is searched rather than
		// looked up as a row.
		assertTrue(rows.toString(), rows.toString().contains("max 6 decks, 6 cards per deck"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.b")
	public void leavingTheAppSavesTheSettings() throws Exception {
		Launcher.launch();
		// Layout 1 is left untouched, yet its name is expected in the preferences too, so saving
		// covers unchanged layouts as well.
		AppSettings.getInstance().layouts.setName(4, "Mine");
		// Settings › X Button › Flip and Enable Encrypted Export on.
		AppSettings.getInstance().bluetoothCmd = 1;
		AppSettings.getInstance().encryptedExport = true;
		// Pauses and stops each opened screen and runs pending main-looper work; the preferences
		// below are read only after that.
		Launcher.background();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", Context.MODE_PRIVATE);
		assertEquals("Add Front on Back", prefs.getString("Layout1Name", null));
		assertEquals("Mine", prefs.getString("Layout4Name", null));
		// bluetoothCmd and encryptedExport are stored as ints under keys of other names, with true
		// kept as 1.
		assertEquals(1, prefs.getInt("BtCmd_X", 0));
		assertEquals(1, prefs.getInt("EnableEncryptedExport", 0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.c")
	public void aTapOnFlipShowsTheBackOfTheCard() throws Exception {
		Activity decks = Launcher.launch();
		// The deck and card are made directly through AppSettings and saved, and the deck list is
		// refreshed so that a row showing Spanish exists to tap.
		Deck2 deck = AppSettings.getInstance().addDeck("Spanish", null);
		CardItem card = CardItem.createEmpty(deck);
		// Field 0 is the front and field 1 the back, as the check before and after Flip shows.
		card.setFieldValue("perro", 0);
		card.setFieldValue("dog", 1);
		deck.insertCard(card, true);
		AppSettings.getInstance().saveAll();
		((DecksActivity) decks).refreshTable();
		Screens.tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		assertEquals(StudyActivity.class, study.getClass());
		assertTrue(shown(study), shown(study).contains("perro") && !shown(study).contains("dog"));
		Screens.tap(study, "Flip");
		assertTrue(shown(study), shown(study).contains("dog"));
	}

	/** The HTML the study screen's card views show. */
	private static String shown(Activity study) {
		// Views that are hidden or have loaded no data are skipped, and the data of the rest is
		// joined in view order.
		StringBuilder html = new StringBuilder();
		for (WebView view : Screens.all(study, WebView.class))
			if (view.isShown() && shadowOf(view).getLastLoadDataWithBaseURL() != null)
				html.append(shadowOf(view).getLastLoadDataWithBaseURL().data);
		return html.toString();
	}
}
