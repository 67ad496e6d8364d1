package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.base.AppPieces;
import app.base.TableListView;
import app.card.Deck2;
import app.settings.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

import listener.ItemListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import table.MenuItem;
import table.ScreenDef;
import table.TableRow;
import table.TableSection;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {
	/** Keeps the values and writes down what the screen asks of it. */
	private final ArrayList<String> log = new ArrayList<String>();
	private final ItemListener values = new ItemListener() {
		public void applyValue(MenuItem item, String value, ScreenActivity screen) { log.add(item.getKey() + "=" + value); }
		public String validate(MenuItem item, String value) { return value != null && value.length() > 3 ? "Too long" : null; }
		public String getValue(MenuItem item) { return item.getKey().equals("Card Order") ? "Random" : "YES"; }
		public ArrayList getOptions(MenuItem item) { return new ArrayList<String>(Arrays.asList("Random", "In Order")); }
		public void openItem(MenuItem item, ScreenActivity screen) { log.add("open " + item.getKey()); }
		public void applyValueToDeck(MenuItem item, String value, Deck2 rootDeck, Deck2 subDeck, boolean allDecks) {
			log.add(item.getKey() + "=" + value + (allDecks ? " all decks" : " one deck"));
		}
		public String getAllDeckValue(MenuItem item) { return "Multi"; }
		public String getDeckValue(MenuItem item, Deck2 rootDeck, Deck2 subDeck) { return "7"; }
	};

	@Before
	public void setUp() throws Exception {
		AppPieces.start();
		AppPieces.set("decks", new ArrayList<Deck2>());
	}

	private ScreenActivity open(Object... args) {
		AppUtils.getInstance().putArgs(args);
		return Robolectric.buildActivity(ScreenActivity.class).setup().get();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		return type.cast(AppPieces.find(view, type::isInstance));
	}

	private static String rows(ScreenActivity screen) {
		StringBuilder text = new StringBuilder();
		for (TableSection section : find(screen.getWindow().getDecorView(), TableListView.class).getTableDef().getSections()) {
			text.append('|');
			for (TableRow row : section.getRows())
				text.append(row.getTitle()).append(row.isSelected() ? "+" : "").append(';');
		}
		return text.toString();
	}

	private static void tap(ScreenActivity screen, int position) {
		AppPieces.tap(find(screen.getWindow().getDecorView(), TableListView.class), position);
	}

	@Test
	public void twoArgumentsShowASettingsScreenWhoseRowsApplyAndOpen() {
		ScreenDef def = new ScreenDef("Study", "Study Options", "Back", null, null);
		def.addNote("Card Order", null);
		def.addItem(0, "Random", null, "List Item", null);
		def.addItem(0, "In Order", null, "List Item", null);
		def.addNote("More_", null);
		def.addItem(1, "Sync Now", null, "Button", "Callback");
		ScreenActivity screen = open(def, values);
		assertEquals("Study Options", screen.getTitle());
		assertEquals("|Random+;In Order;|Sync Now;", rows(screen));
		tap(screen, 2);
		tap(screen, 3);
		assertEquals("[Card Order=In Order, open Sync Now]", log.toString());
	}

	@Test
	public void anEditorStartingWithListShowsTheOptionsAndModeOneAppliesToAllDecks() {
		ScreenActivity screen = open(new MenuItem("Card Order", null, "Value 1", "List All Deck", null, null), 0, null, null, values);
		assertEquals("|Random+;In Order;", rows(screen));
		tap(screen, 2);
		screen = open(new MenuItem("Card Order", null, "Value 1", "List All Deck", null, null), 1, null, null, values);
		tap(screen, 1);
		assertEquals("[Card Order=In Order, Card Order=Random all decks]", log.toString());
	}

	@Test
	public void modeThreeShowsTheDeckTable() {
		ScreenActivity screen = open(new MenuItem("Card Order", null, "Value 1", "List", null, null), 3, null, null, values);
		assertEquals("|All Decks;||New Decks;", rows(screen));
	}

	@Test
	public void theEditorValidatesBeforeItAppliesAndAppendsLines() {
		MenuItem limit = new MenuItem("Daily Limit", null, "Value 1", "Edit", 5, null, null, null, false, 0, null);
		ScreenActivity screen = open(limit, 4, null, null, values);
		EditText editor = find(screen.getWindow().getDecorView(), EditText.class);
		assertEquals("", editor.getText().toString());
		editor.setText("12345");
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(log.isEmpty());
		editor.setText("");
		screen.appendText("1", true);
		screen.appendText("2", true);
		assertEquals("1\n2", editor.getText().toString());
		screen.appendText("3", false);
		assertEquals("1\n2\n\n3", editor.getText().toString());
		editor.setText(" 20\t");
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("[Daily Limit=20 all decks]", log.toString());
		assertTrue(screen.isFinishing());
	}
}
