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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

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
import app.card.PresetTable;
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
		assertTrue(Screens.texts(add).containsAll(Arrays.asList("Dark", "Dark 2")));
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
		confirm();
		assertEquals("User is not logged in.", message());
	}

	/** Types a value into the editor screen the app opened and presses Done. */
	static void type(Activity editor, String value) throws Exception {
		EditText field = Screens.all(editor, EditText.class).get(0);
		field.setText(value);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
		if (editor.isFinishing())
			lifecycle(editor, "onDestroy"); // gone, as Android destroys a finished screen
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	@Config(instrumentedPackages = "fresh.c")
	public void cardLayouts() throws Exception {
		Activity decks = Launcher.launch();
		Deck2 spanish = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		lifecycle(decks, "onRestart");
		Screens.tap(decks, "Spanish");
		Activity study = Launcher.follow(decks);
		Screens.tap(study, "Settings");
		Activity deckOptions = Launcher.follow(study);
		Screens.tap(deckOptions, "Card Layout");
		Activity layouts = Launcher.follow(deckOptions);
		assertEquals(Arrays.asList("Card Layout", "Edit", "Standard", "Deck Specific Layouts", "Custom 1", "Custom 2", "Global Layouts",
			"Add Front on Back", "Side 3 on Back", "Side 3 on Front", "Custom 4", "Custom 5"), Screens.texts(layouts).subList(0, 12));
		// Choose a layout for the deck.
		Screens.tap(layouts, "Custom 2");
		assertEquals(2, spanish.getLayout());

		// Edit one: its name (checked), a slot's kind and size; Reset to Defaults; Clear Layout.
		Screens.tap(layouts, "Edit");
		Screens.tap(layouts, "Custom 1");
		Activity layout = Launcher.follow(layouts);
		assertEquals(Arrays.asList("Custom 1", "Name", "Custom 1", "Side 1 → 2", "Side 2 → 1"), Screens.texts(layout).subList(0, 5));
		Screens.tap(layout, "Name");
		Activity name = Launcher.follow(layout);
		type(name, "Verbs: 1");
		assertEquals("Layout name cannot contain a :", message());
		assertFalse(name.isFinishing());
		type(name, "Verbs");
		assertTrue(name.isFinishing());
		assertEquals("Verbs", spanish.getLayoutTable().getName(1));
		lifecycle(layout, "onRestart");
		Screens.tap(layout, "Side 1 → 2");
		Activity sides = Launcher.follow(layout);
		assertEquals(Arrays.asList("Side 1", "T1, P1, S1"), Screens.texts(sides).subList(1, 3));
		Screens.tap(sides, "Side 1");
		Activity slots = Launcher.follow(sides);
		Screens.tap(slots, "(1) Card Top");
		Activity kinds = Launcher.follow(slots);
		Screens.tap(kinds, "Text 2");
		assertEquals(2, spanish.getLayoutTable().getKind(1, 1, 1, 1));
		Screens.tap(kinds, "Size");
		type(Launcher.follow(kinds), "1,5");
		assertEquals(1.5f, spanish.getLayoutTable().getSize(1, 1, 1, 1), 0.001f);
		lifecycle(slots, "onRestart");
		assertEquals("Text 2   1.5", Screens.texts(slots).get(2));
		lifecycle(sides, "onRestart");
		assertEquals(Arrays.asList("Side 1", "T2, P1, S1"), Screens.texts(sides).subList(1, 3));
		// The layout is kept with the deck when the app leaves.
		Launcher.background();
		assertTrue(info("Spanish").contains("LayoutSpec=Verbs:T2 1.5,,,,,P1,S1|T2,"));

		// Clear Layout; Reset to Defaults.
		Screens.tap(sides, "Clear Layout");
		confirm();
		assertEquals(0, spanish.getLayoutTable().getKind(1, 1, 1, 1));
		Screens.tap(layout, "Reset to Defaults");
		confirm();
		assertEquals("Custom 1", spanish.getLayoutTable().getName(1));
		assertEquals(spanish.getLayoutTable().getSpec(2, 1), spanish.getLayoutTable().getSpec(1, 1));

		// Import Layout: the defaults and the changed global layouts (the deck's own are the defaults again).
		Screens.tap(sides, "Import");
		Activity imports = Launcher.follow(sides);
		assertEquals(Arrays.asList("Import Card Layout", "Default", "1 → 2", "Default", "2 → 1", "Global", "Add Front on Back:  1 → 2",
			"Global", "Add Front on Back:  2 → 1", "Duplicates and sample decks hidden."), Screens.texts(imports).subList(0, 10));
		Screens.tap(imports, "Add Front on Back:  1 → 2");
		assertTrue(imports.isFinishing());
		lifecycle(imports, "onDestroy");
		assertEquals(AppSettings.getInstance().layoutSet.getSpec(1, 1), spanish.getLayoutTable().getSpec(1, 1));
		// Deck Options > Advanced Layout > Edit Layouts: the deck's own layouts, added, renamed, reordered, deleted.
		Screens.tap(deckOptions, "Advanced Layout");
		Screens.tap(deckOptions, "Edit Layouts");
		Activity edit = Launcher.follow(deckOptions);
		for (String layoutName : new String[] { "Nouns", "Verbs" }) {
			Screens.tap(edit, "Add");
			type(Launcher.follow(edit), layoutName);
			lifecycle(edit, "onRestart");
		}
		assertEquals(Arrays.asList("Edit Layouts", "Edit", "Nouns", "Verbs"), Screens.texts(edit).subList(0, 4));
		// A rename marks the deck changed, so it is stored.
		Screens.tap(edit, "Nouns");
		type(Launcher.follow(edit), "Names");
		lifecycle(edit, "onRestart");
		assertTrue(info("Spanish").contains("Layouts=Names\u0001"));
		Screens.tap(edit, "Edit");
		Screens.tap(edit, "Reorder");
		Screens.tap(edit, "Verbs");
		Screens.tap(edit, "Names");
		assertEquals(Arrays.asList("Verbs", "Names"), Screens.texts(edit).subList(2, 4));
		assertEquals("Verbs", spanish.getLayouts().get(0).getName());
		Screens.tap(edit, "Done");
		// Delete the marked layouts (all: none come back from the deck's stored text).
		Screens.tap(edit, "Edit");
		Screens.tap(edit, "Delete");
		Screens.tap(edit, "Verbs");
		Screens.tap(edit, "Names");
		Screens.tap(edit, "Delete (2)");
		assertEquals(0, spanish.getLayouts().size());
		// At most 20 layouts: the code's own message.
		while (spanish.getLayouts().size() < 20)
			spanish.addLayout("More", false, PresetTable.create(), null, 0);
		Screens.tap(edit, "Add");
		assertEquals("A maximum of 20 layouts are allowed.", message());
	}

	/** The Info column of a deck's row. */
	static String info(String deck) {
		android.database.Cursor row = AppSettings.getInstance().getDatabase().rawQuery("select Info from Deck where Name = ?", new String[] { deck });
		String value = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return value;
	}

	@Test
	@Config(instrumentedPackages = "fresh.d")
	public void appThemeAndToneColors() throws Exception {
		Activity decks = Launcher.launch();
		Activity options = globalOptions(decks);
		Screens.tap(options, "App Theme");
		Activity app = Launcher.follow(options);
		assertEquals(Arrays.asList("App Theme", "Basic", "Default", "White", "Green", "Marine / Tan", "Dark Blue", "Sunburst"), Screens.texts(app).subList(0, 8));
		Screens.tap(app, "White");
		assertEquals("White", AppSettings.getInstance().getPreferences().getTheme().getName());
		lifecycle(options, "onRestart");
		assertEquals("White", Screens.texts(options).get(Screens.texts(options).indexOf("App Theme") + 1));

		// Tone 1 on a light background: picked with the sliders, labels and values, and kept.
		Screens.tap(options, "Tone Colors");
		Activity tones = Launcher.follow(options);
		Screens.tap(tones, "Tone 1");
		Activity picker = Launcher.follow(tones);
		assertEquals(Arrays.asList("Choose Color", "Red", "89", "Green", "0", "Blue", "0", "All"), Screens.texts(picker).subList(0, 8));
		lifecycle(picker, "onPause");
		assertEquals(null, AppUtils.getInstance().getPrefString("Pref.ToneColor0")); // nothing changed, nothing sent back
		Screens.tap(picker, "89"); // a value steps its channel up
		Screens.tap(picker, "Green"); // a label steps it down (not below 0)
		Screens.tap(picker, "Blue");
		ArrayList<SeekBar> bars = Screens.all(picker, SeekBar.class);
		assertEquals(4, bars.size());
		bars.get(2).setProgress(40);
		lifecycle(picker, "onPause");
		assertEquals("e60066ff", AppUtils.getInstance().getPrefString("Pref.ToneColor0"));
		assertEquals(0xffe60066, AppSettings.getInstance().getPreferences().getToneColor(0).toInt());
		Screens.tap(tones, "Reset to Defaults");
		assertEquals(null, AppUtils.getInstance().getPrefString("Pref.ToneColor0"));
		assertEquals(0xffe30000, AppSettings.getInstance().getPreferences().getToneColor(0).toInt());
	}

	@Test
	@Config(instrumentedPackages = "fresh.e")
	public void cardThemesGoToDropboxWithTheirPicturesAndComeBack() throws Exception {
		com.elrarix.flashcards.Driver d = new com.elrarix.flashcards.Driver();
		try {
			d.start();
			// Signed in to Dropbox from the deck list's Add › Dropbox, the way its decks are.
			d.tap("Add");
			d.tap("Dropbox");
			d.tap("Login");
			try (java.io.InputStream in = new java.net.URL(d.external.getDataString().replace("https://", d.server.getUrl() + "/")).openStream()) {
				java.util.regex.Matcher back = java.util.regex.Pattern.compile("url=([^\"]*)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
				assertTrue(back.find());
				android.content.Intent redirect = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(back.group(1))).addCategory(android.content.Intent.CATEGORY_BROWSABLE);
				org.robolectric.Robolectric.buildActivity(ScreenActivity.class, redirect.setClassName(d.top(), ScreenActivity.class.getName())).setup();
			}
			d.await(() -> AppUtils.getInstance().getPrefString("DropboxToken") != null);
			while (!(d.top() instanceof com.elrarix.flashcards.activity.DecksActivity))
				d.back();
			d.tap("Settings");
			d.tap("Card Theme");
			d.tap("Edit");
			tapRow(d.top(), "Dark");
			d.settle();
			// A picture of the user's as the background: Background › Picture › Add, picked from the library.
			d.tap("Background");
			d.tap("Picture");
			d.tap("Add");
			d.tap("Portrait");
			java.io.File png = new java.io.File(AppSettings.getInstance().getRootPath() + "Temp/stars.png");
			png.getParentFile().mkdirs();
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
				android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
			shadowOf(d.top()).receiveResult(d.external, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
			d.tap("Name");
			d.type("Stars");
			tapRow(d.top(), "Add");
			d.settle();
			d.tap("* Stars");
			while (!d.texts().contains("Export to Dropbox"))
				d.back();
			d.tap("Export to Dropbox");
			d.press("Yes");
			d.await(() -> d.alert() != null && d.alert().startsWith("Export"));
			assertEquals("Export done:\n/_Themes/\nCard Theme Dark.txt", d.alert());
			d.press("OK");
			String text = new String(d.server.files.get("/dropbox/_Themes/Card Theme Dark.txt"), "UTF-8");
			assertTrue(text, text.startsWith("Name\tDark\r\n") && text.contains("\t* Stars\r\n") && text.contains("Card Style\t2\r\n"));
			byte[] picture = AppUtils.getInstance().readFile(card.Deck.getPictureFolder() + "Stars.png");
			assertTrue(Arrays.equals(picture, d.server.files.get("/dropbox/_Themes/Stars.png")));
			assertTrue(d.server.files.containsKey("/dropbox/_Themes/Stars_l.png"));
			// Changed here, then imported back: the settings and the missing picture file return.
			d.tap("Card Style");
			d.tap("Full");
			d.back();
			new java.io.File(card.Deck.getPictureFolder() + "Stars.png").delete();
			d.tap("Import from Dropbox");
			d.await(() -> d.texts().contains("Import Card Theme"));
			assertEquals("[Import Card Theme, Dark, Import Card Theme]", d.texts().toString());
			d.tap("Dark");
			d.await(() -> !AppSettings.getInstance().loading);
			assertEquals("Rounded", d.texts().get(d.texts().indexOf("Card Style") + 1));
			assertTrue(Arrays.equals(picture, AppUtils.getInstance().readFile(card.Deck.getPictureFolder() + "Stars.png")));
			// Delete Picture (the picture list's Edit) removes both files.
			d.tap("Background");
			d.tap("Picture");
			d.tap("Edit");
			d.tap("* Stars");
			assertFalse(new java.io.File(card.Deck.getPictureFolder() + "Stars.png").exists() || new java.io.File(card.Deck.getPictureFolder() + "Stars_l.png").exists());
			while (!d.texts().contains("Export to Dropbox"))
				d.back();
			d.back();
			assertTrue(stored("Settings", "Dark").contains("Card Style\t2\r\n"));
			// Theme groups: one of the user's made from Add's Group list, a theme created in it, the group
			// renamed (its themes move with it), hidden; a group with themes can't be deleted, an empty one can.
			d.tap("Done");
			d.tap("Add");
			d.tap("Group");
			for (String group : new String[] { "Mine", "Spare" }) {
				d.tap("Add");
				d.type(group);
			}
			d.tap("* Mine");
			while (!d.texts().contains("Create"))
				d.back();
			d.tap("Create");
			assertEquals("* Mine", stored("GroupName", "Plain 2"));
			d.tap("Edit");
			tapRow(d.top(), "Mine");
			d.settle();
			d.tap("Name");
			d.type("Own");
			assertEquals("* Own", stored("GroupName", "Plain 2"));
			d.tap("Hidden");
			assertTrue(card.DeckGroup.find("* Own").isHidden());
			d.tap("Delete");
			assertEquals("Can't delete a non-empty group.", d.alert());
			d.press("OK");
			d.back();
			tapRow(d.top(), "Spare");
			d.settle();
			d.tap("Delete");
			assertEquals(null, card.DeckGroup.find("* Spare"));
			// Reorder: Sepia picked, dropped on Plain; the order is stored.
			d.tap("Reorder");
			d.tap("       Sepia");
			d.tap("       Plain");
			assertEquals(Arrays.asList("       Sepia", "       Plain", "       Custom Colors", "       Dark", "Own", "       Plain 2"), d.texts().subList(3, 9));
			assertEquals("1", stored("SortOrder", "Sepia"));
			assertEquals("2", stored("SortOrder", "Plain"));
		} finally {
			d.stop();
		}
	}
}
