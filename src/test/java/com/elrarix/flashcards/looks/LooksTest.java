package com.elrarix.flashcards.looks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.Screens;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;

/** Card layouts, card themes, the app theme and colours, each reached from the deck list. */
@RunWith(RobolectricTestRunner.class)
public class LooksTest {
	/** Global Options, opened with the deck list's gear. */
	static Activity globalOptions(Activity decks) throws Exception {
		Screens.tap(decks, "Settings");
		return Launcher.follow(decks);
	}

	/** Taps the row of a table whose title, without its indent, is title. */
	static void tapRow(Activity screen, String title) throws Exception {
		Screens.tapRow(screen, row -> row.getTitle() != null && row.getTitle().trim().equals(title));
	}

	/** Comes back to a screen that another one covered, as onRestart. */
	static void comeBack(Activity screen) throws Exception {
		java.lang.reflect.Method restart = screen.getClass().getDeclaredMethod("onRestart");
		restart.setAccessible(true);
		restart.invoke(screen);
		Screens.texts(screen);
	}

	/** Calls a screen's own lifecycle step (onPause, onRestart), as Android does when another covers it or it comes back. */
	static void lifecycle(Activity screen, String step) throws Exception {
		Class<?> type = screen.getClass();
		while (true)
			try {
				java.lang.reflect.Method method = type.getDeclaredMethod(step);
				method.setAccessible(true);
				method.invoke(screen);
				break;
			} catch (NoSuchMethodException e) {
				type = type.getSuperclass();
			}
		Screens.texts(screen);
	}

	/** The stored settings of a card theme. */
	static String stored(String column, String name) {
		android.database.Cursor row = AppSettings.getInstance().getDatabase().rawQuery("select " + column + " from CardTheme where Name = ?", new String[] { name });
		String value = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return value;
	}

	static int themeSetting() {
		return AppSettings.getInstance().getPreferences().getDefaultOptions().getCardTheme();
	}

	@Test
	@Config(instrumentedPackages = "fresh.b")
	public void cardThemesArePickedAddedEditedAndReset() throws Exception {
		Activity decks = Launcher.launch();
		Activity options = globalOptions(decks);
		Screens.tap(options, "Card Theme");
		Activity themes = Launcher.follow(options);
		// The built-in themes of the database: a tap on the group picks its first theme.
		tapRow(themes, "Basic");
		assertTrue(Screens.texts(themes).containsAll(Arrays.asList("       Plain", "       Custom Colors", "       Dark", "       Sepia")));
		assertEquals(1, themeSetting());
		tapRow(themes, "Dark");
		assertEquals(3, themeSetting());

		// Add: a copy of the theme picked, named after it, becomes the theme.
		Screens.tap(themes, "Add");
		Activity add = Launcher.follow(themes);
		assertTrue(Screens.texts(add).containsAll(Arrays.asList("Basic/Dark", "Dark 2")));
		Screens.tap(add, "Create");
		assertTrue(add.isFinishing());
		assertEquals(stored("ThemeID", "Dark 2"), String.valueOf(themeSetting()));
		assertEquals(stored("Settings", "Dark"), stored("Settings", "Dark 2"));
		lifecycle(themes, "onRestart");
		assertTrue(Screens.texts(themes).contains("       Dark 2"));

		// Edit: card style and text colour (picked in the colour picker), kept in the database.
		Screens.tap(themes, "Edit");
		tapRow(themes, "Dark 2");
		Activity edit = Launcher.follow(themes);
		assertTrue(Screens.texts(edit).containsAll(Arrays.asList("Basic - Dark 2", "Card Style", "Rounded", "Reset to Default", "Hidden")));
		Screens.tap(edit, "Card Style");
		Screens.tap(Launcher.follow(edit), "Square");
		Screens.tap(edit, "Text Colors");
		Activity text = Launcher.follow(edit);
		Screens.tap(text, "All Text Color");
		Activity picker = Launcher.follow(text);
		assertEquals(Arrays.asList("Choose Color", "Red", "100", "Green", "100", "Blue", "100", "All", "Opacity", "100"), Screens.texts(picker).subList(0, 10));
		Screens.tap(picker, "Red"); // the label steps its channel down
		Screens.tap(picker, "100"); // the value steps it up again, at most 100
		Screens.tap(picker, "Blue");
		Screens.tap(picker, "Blue");
		lifecycle(picker, "onPause");
		Screens.tap(edit, "Hidden");
		lifecycle(themes, "onRestart");
		String settings = stored("Settings", "Dark 2");
		assertTrue(settings, settings.contains("Card Style\t3\r\n") && settings.contains("Text Color 1\tfcfffaff\r\n") && settings.contains("Text Color 5\tfcfffaff\r\n"));
		assertEquals("1", stored("Hidden", "Dark 2"));

		// Reset to Default brings a built-in theme back to its settings in the bundled database.
		String dark = stored("Settings", "Dark");
		tapRow(themes, "Dark");
		edit = Launcher.follow(themes);
		Screens.tap(edit, "Card Style");
		Screens.tap(Launcher.follow(edit), "Full");
		lifecycle(themes, "onRestart");
		assertTrue(stored("Settings", "Dark").contains("Card Style\t5"));
		Screens.tap(edit, "Reset to Default");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dark, stored("Settings", "Dark"));
		assertTrue(Screens.texts(edit).contains("Rounded"));
		// Export with no Dropbox login: the code's own message.
		Screens.tap(edit, "Export to Dropbox");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("EXPORT " + Screens.texts(edit) + " " + ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
	}

	@Test
	@Config(instrumentedPackages = "fresh.c")
	public void explore() throws Exception {
		Activity decks = Launcher.launch();
		Activity options = globalOptions(decks);
		Screens.tap(options, "App Theme");
		Activity app = Launcher.follow(options);
		System.out.println("APP " + Screens.texts(app));
		Screens.tap(app, "White");
		System.out.println("APP " + Screens.texts(app) + " " + AppSettings.getInstance().getPreferences().getTheme().getName());
		app.finish();
		Screens.tap(options, "Tone Colors");
		Activity tones = Launcher.follow(options);
		System.out.println("TONES " + Screens.texts(tones));
		Deck2 deck = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		lifecycle(decks, "onRestart");
		System.out.println("DECKS " + Screens.texts(decks));
		Screens.tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		System.out.println("STUDY " + study + Screens.texts(study));
		Screens.tap(study, "Settings");
		Activity set = Launcher.follow(study);
		System.out.println("SET " + set + Screens.texts(set));
		Screens.tap(set, "Card Layout");
		Activity layout = Launcher.follow(set);
		System.out.println("LAYOUT " + layout + Screens.texts(layout));
	}
}
