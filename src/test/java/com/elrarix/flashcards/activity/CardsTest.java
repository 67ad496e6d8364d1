package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrarix.flashcards.Launcher;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.AppSettings;

/** The card editor, card list and categories, each job driven from the start as a person taps. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	/** The deck list, with the decks named made beforehand, as a returning user finds it. */
	static ActivityController<? extends Activity> decks(String... names) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
		next(Robolectric.buildActivity(AppActivity.class, intent).setup());
		for (String name : names)
			AppSettings.getInstance().addDeck(name, null);
		AppSettings.getInstance().saveAll();
		return next(Robolectric.buildActivity(AppActivity.class, intent).setup());
	}

	/** Deck list → Edit → the deck → Edit Cards: the deck's card list. */
	public static ActivityController<? extends Activity> cardList(String deck, String... others) throws Exception {
		ActivityController<? extends Activity> decks = decks(concat(deck, others));
		tap(decks, "Edit");
		tap(decks, deck);
		ActivityController<? extends Activity> editDeck = next(decks);
		tap(editDeck, "Edit Cards");
		return next(editDeck);
	}

	static String[] concat(String first, String... rest) {
		String[] all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	/** The screen the given one started (on it or on the application), built and shown. */
	public static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
		Intent intent = null;
		for (int wait = 0; wait < 50 && intent == null; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(from.get()).getNextStartedActivity();
			if (intent == null)
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null)
				Thread.sleep(100);
		}
		if (intent == null)
			throw new AssertionError("nothing started from " + Screens.texts(from.get()));
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	public static void tap(ActivityController<? extends Activity> screen, String label) {
		Screens.tap(screen.get(), label);
	}

	/** Closes screen (as Back or its own finish) and returns to under, as Android restarts it. */
	public static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> under) {
		if (!screen.get().isFinishing())
			screen.get().onBackPressed();
		screen.pause().stop().destroy();
		Screens.comeBack(under);
	}

	/** Taps the row labelled label on screen, types text in the editor it opens and taps Done. */
	static void type(ActivityController<? extends Activity> screen, String label, String text) throws Exception {
		tap(screen, label);
		ActivityController<? extends Activity> editor = next(screen);
		EditText field = find(editor.get().getWindow().getDecorView(), EditText.class);
		field.setText(text);
		tap(editor, Screens.texts(editor.get()).contains("Done") ? "Done" : "Save");
		back(editor, screen);
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Answers the dialog shown last with its positive (true) or negative button; its message. */
	public static String answer(boolean yes) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The rows of a query on the app's database, each as its columns joined by "|". */
	static ArrayList<String> query(String sql) {
		ArrayList<String> rows = new ArrayList<String>();
		try (Cursor cursor = AppSettings.getInstance().getDatabase().rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					row.append(i == 0 ? "" : "|").append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "blob" : cursor.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Card editor: types each side of a card in the text editor; Done then Back stores it. */
	public static ActivityController<? extends Activity> addCard(ActivityController<? extends Activity> list, String... sides) throws Exception {
		tap(list, "Add");
		ActivityController<? extends Activity> card = next(list);
		for (int i = 0; i < sides.length; i++) {
			final int side = i;
			Screens.tapRow(card.get(), row -> row.getSection() == 0 && row.getRowIndex() == side);
			ActivityController<? extends Activity> editor = next(card);
			find(editor.get().getWindow().getDecorView(), EditText.class).setText(sides[i]);
			tap(editor, "Done");
			back(editor, card);
		}
		return card;
	}

	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void editACardThenDeleteIt() throws Exception {
		ActivityController<? extends Activity> list = cardList("Spanish");
		ActivityController<? extends Activity> card = addCard(list, "perro", "dog");
		type(card, "Notes", "masculine");
		type(card, "Extra Info", "from Latin");
		choose(card, "Status", "Exclude");
		tap(card, "Flag");
		assertTrue(Screens.texts(card.get()).toString(), Screens.texts(card.get()).toString().contains("Status, Exclude, Statistics, Flag, Picture 1")
			&& Screens.texts(card.get()).toString().contains("Sound 3, Notes, masculine, Extra Info, from Latin"));
		back(card, list);
		back(addCard(list, "gato", "cat"), list);
		assertEquals("[Cards, Edit, 2, perro, dog, gato, cat, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		ArrayList<String> stored = query("select SideText, Media_Notes from Card order by CardID");
		assertTrue(stored.toString(), stored.get(0).startsWith("perro\tdog") && stored.get(0).contains("masculine\tfrom Latin") && stored.get(1).startsWith("gato\tcat"));
		app.card.Deck2 deck = (app.card.Deck2) AppSettings.getInstance().getAllDecks().get(0);
		assertTrue(((app.card.CardItem) deck.getCards().get(0)).isFlagged());


		// A saved card shows no wrong answers of its own (not its sides); Delete Card asks first.
		tap(list, "gato");
		card = next(list);
		assertFalse(Screens.texts(card.get()).toString(), Screens.texts(card.get()).contains("Answer 1"));
		tap(card, "Delete Card");
		assertEquals("Delete Card?", answer(true));
		assertTrue(card.get().isFinishing());
		back(card, list);
		assertEquals("[Cards, Edit, 1, perro, dog, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		assertEquals(1, query("select CardID from Card").size());

		// Add, then Back with nothing typed: no card, in the list or when the deck loads again.
		back(addCard(list), list);
		assertEquals("[Cards, Edit, 1, perro, dog, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		deck.loadCards();
		assertEquals(1, deck.getCards().size());
	}

	@Test
	@Config(instrumentedPackages = "fresh.b")
	public void giveACardCategories() throws Exception {
		ActivityController<? extends Activity> list = cardList("Spanish");
		ActivityController<? extends Activity> card = addCard(list, "perro", "dog");
		tap(card, "Category 1");
		ActivityController<? extends Activity> categories = next(card);
		for (String name : new String[] {"Animals", "Food", "Verbs"}) {
			tap(categories, "Add");
			ActivityController<? extends Activity> editor = next(categories);
			find(editor.get().getWindow().getDecorView(), EditText.class).setText(name);
			tap(editor, "Save");
			back(editor, categories);
		}
		tap(categories, "Animals");
		// Edit: rename Food, move Verbs first, then mark Meals and delete it.
		tap(categories, "Edit");
		type(categories, "Food", "Meals");
		assertEquals("[Animals|0, Meals|1, Verbs|2]", query("select CategoryName, SortOrder from Category order by CategoryID").toString());
		tap(categories, "Reorder");
		tap(categories, "Verbs");
		tap(categories, "Animals");
		tap(categories, "Done");
		tap(categories, "Edit");
		tap(categories, "Delete");
		tap(categories, "Meals");
		tap(categories, "Delete (1)");
		assertEquals("[Category 1, Edit, Verbs, Animals, Category 1]", Screens.texts(categories.get()).toString());
		assertEquals("[Animals|1, Verbs|0]", query("select CategoryName, SortOrder from Category order by CategoryID").toString());
		back(categories, card);
		assertTrue(Screens.texts(card.get()).toString(), Screens.texts(card.get()).contains("Animals"));
		back(card, list);
		app.card.Deck2 deck = (app.card.Deck2) AppSettings.getInstance().getAllDecks().get(0);
		deck.loadCards();
		assertEquals("Animals", ((app.card.CardItem) deck.getCards().get(0)).joinEntries(0));
	}
	/** Opens a menu of the screen (a modal ScreenActivity), taps the items in turn, and comes back. */
	static void menu(ActivityController<? extends Activity> screen, String button, String... items) throws Exception {
		tap(screen, button);
		ActivityController<? extends Activity> menu = next(screen);
		for (String item : items) {
			Screens.tapRow(menu.get(), row -> item.equals(row.getLabel()));
			if (menu.get().isFinishing())
				break;
			Intent sub = shadowOf(menu.get()).peekNextStartedActivity();
			if (sub != null)
				menu = next(menu);
		}
		if (!menu.get().isFinishing())
			menu.get().finish();
		back(menu, screen);
	}

	@Test
	@Config(instrumentedPackages = "fresh.c")
	public void browseAndBulkEditTheCardList() throws Exception {
		ActivityController<? extends Activity> list = cardList("Spanish", "French");
		back(addCard(list, "perro", "dog"), list);
		back(addCard(list, "gato", "cat"), list);
		back(addCard(list, "pan", "bread"), list);
		// Every term of a search must match the card.
		EditText search = find(list.get().getWindow().getDecorView(), EditText.class);
		search.setText("perro gato");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Cards, Edit, perro gato, 0, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		search.setText("dog perro");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Cards, Edit, dog perro, 1, perro, dog, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		// A word of only "*." matches no card, and the search comes to an end.
		within(10000, () -> search.setText("perro *."));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Cards, Edit, perro *., 0, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		search.setText("");
		shadowOf(Looper.getMainLooper()).idle();

		// Multi-select two cards and flag them; the Flagged filter then shows just those.
		menu(list, "Mode", "Multi-Select");
		tap(list, "perro");
		tap(list, "pan");
		menu(list, "Mode", "Set Flag", "Set Flag");
		menu(list, "Mode", "Normal Mode");
		menu(list, "Filter", "Flagged");
		assertEquals("[Cards, Edit, 2, perro, dog, pan, bread, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());

		// This Lite edition copies no cards to another deck.
		menu(list, "Mode", "Multi-Select");
		menu(list, "Mode", "Select All");
		menu(list, "Mode", "Copy Cards", "French");
		assertEquals("The Lite version does not support copying or moving cards between decks.", answer(true));
		assertEquals("[1|perro dog, 1|gato cat, 1|pan bread]", query("select DeckID, rtrim(replace(SideText, char(9), ' ')) from Card order by CardID").toString());
		menu(list, "Mode", "Normal Mode");
		menu(list, "Filter", "Clear Filter");

		// A long press studies the card; the Lite edition's limit stops the seventh card.
		ListView rows = find(list.get().getWindow().getDecorView(), ListView.class);
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		assertEquals(StudyActivity.class.getName(), next(list).get().getClass().getName());
		for (String word : new String[] {"uno", "dos", "tres"})
			back(addCard(list, word), list);
		tap(list, "Add");
		assertEquals("Lite version has a limit of 6 cards per deck.", answer(true));
		assertEquals(6, query("select CardID from Card").size());
	}
	@Test
	@Config(instrumentedPackages = "fresh.d")
	public void linkCardsAndWriteAStudyNote() throws Exception {
		ActivityController<? extends Activity> list = cardList("Spanish", "French");
		back(addCard(list, "perro", "dog"), list);
		ActivityController<? extends Activity> decks = decks();
		tap(decks, "Spanish");
		ActivityController<? extends Activity> study = next(decks);
		// Card Menu → Notes: the note typed is saved with the card.
		tap(study, "Card Menu");
		tapIn(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "Notes");
		ActivityController<? extends Activity> note = next(study);
		find(note.get().getWindow().getDecorView(), EditText.class).setText("a loyal friend");
		tap(note, "Save");
		back(note, study);
		assertEquals("[a loyal friend]", query("select trim(Media_Notes, char(9)) from Card").toString());

		// The study screen's gear opens the deck options → Card Links.
		tap(study, "Settings");
		ActivityController<? extends Activity> options = next(study);
		tap(options, "Card Links");
		ActivityController<? extends Activity> links = next(options);
		tap(links, "Add");
		ActivityController<? extends Activity> add = next(links);
		choose(add, "Match Type", "Partial - Partial (by word)");
		choose(add, "Target Deck", "French");
		choose(add, "Target Field", "Text 2");
		tap(add, "Create");
		back(add, links);
		assertEquals("[Card Links, Edit, Partial - Partial (by word), Text 1, French, Text 2, Card Links]", Screens.texts(links.get()).toString());
		app.card.Deck2 spanish = AppSettings.getInstance().getCurrentDeck();
		// Edit: another source field, whole words (offered for word matching only).
		Screens.tapRow(links.get(), row -> row.getRowIndex() == 0);
		ActivityController<? extends Activity> edit = next(links);
		choose(edit, "Source Field", "Text 2");
		tap(edit, "Match Whole Words");
		back(edit, links);
		tap(links, "Add");
		add = next(links);
		tap(add, "Create");
		back(add, links);
		assertEquals("[3 1 French 1 true, 1 0 - 0 false]", describe(spanish));
		tap(links, "Edit");
		tap(links, "Reorder");
		Screens.tapRow(links.get(), row -> row.getRowIndex() == 1);
		Screens.tapRow(links.get(), row -> row.getRowIndex() == 0);
		tap(links, "Done");
		assertEquals("[1 0 - 0 false, 3 1 French 1 true]", describe(spanish));
		tap(links, "Edit");
		tap(links, "Delete");
		Screens.tapRow(links.get(), row -> row.getRowIndex() == 0);
		tap(links, "Delete (1)");
		assertEquals("[Card Links, Edit, Partial - Partial (by word), Text 2, French, Text 2, Card Links]", Screens.texts(links.get()).toString());
		// Kept with the deck when the app saves.
		AppSettings.getInstance().saveAll();
		String info = query("select Info from Deck where Name = 'Spanish'").get(0);
		assertTrue(info, info.contains("3,1," + ((app.card.Deck2) AppSettings.getInstance().getAllDecks().get(1)).getId() + ",1,1"));

		// Card Layout › Add Front on Back: the row shows it, and the card studied shows its front on the back too.
		back(links, options);
		choose(options, "Card Layout", "Add Front on Back");
		assertEquals("Add Front on Back", Screens.texts(options.get()).get(Screens.texts(options.get()).indexOf("Card Layout") + 1));
		back(options, study);
		tap(study, "Flip");
		idle();
		assertEquals("[perro &nbsp; dog]", StudyActivityTest.pages(study.get()).toString());
	}

	static String describe(app.card.Deck2 deck) {
		ArrayList<String> links = new ArrayList<String>();
		for (anim.CardAnimations link : (ArrayList<anim.CardAnimations>) deck.getLinks())
			links.add(link.getMatchType() + " " + link.getSourceField() + " " + (link.getTargetDeck() == null ? "-" : link.getTargetDeck().getName()) + " " + link.getTargetField() + " " + link.isWholeWords());
		return links.toString();
	}

	/** Taps the row labelled row on screen and, in the list it opens, the option. */
	static void choose(ActivityController<? extends Activity> screen, String row, String option) throws Exception {
		tap(screen, row);
		ActivityController<? extends Activity> list = next(screen);
		Screens.tapRow(list.get(), item -> option.equals(item.getLabel()));
		if (!list.get().isFinishing())
			list.get().finish();
		back(list, screen);
	}

	/** Taps the row or button showing label inside a view tree (a dialog's). */
	static void tapIn(View root, String label) {
		for (TextView view : Screens.all(root, TextView.class))
			if (label.equals(view.getText().toString())) {
				for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
					if (row.getParent() instanceof ListView) {
						ListView list = (ListView) row.getParent();
						list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
						shadowOf(Looper.getMainLooper()).idle();
						return;
					}
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + label + " in " + Launcher.texts(root));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs step on this thread; one still running after millis is stopped and fails the test. */
	@SuppressWarnings("removal")
	private static void within(long millis, Runnable step) throws InterruptedException {
		Thread self = Thread.currentThread();
		Thread watch = new Thread(() -> {
			try {
				Thread.sleep(millis);
				self.stop();
			} catch (InterruptedException done) {
			}
		});
		watch.start();
		try {
			step.run();
		} catch (ThreadDeath stopped) {
			throw new AssertionError("still running after " + millis + " ms");
		} finally {
			watch.interrupt();
			watch.join();
		}
	}

	/** The multiple-choice picker's Wrong / Correct buttons report their answer in text readable on the card's color. */
	@Test
	@Config(instrumentedPackages = "fresh.e")
	public void wrongAndCorrectPickerButtons() throws Exception {
		Launcher.launch();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<Object> results = new ArrayList<Object>();
		app.base.CardPicker dark = new app.base.CardPicker(activity, 300, 80, new app.util.ColorValue(0.1f, 0.1f, 0.2f, 1f), 4, (a, b) -> results.addAll(java.util.Arrays.asList(a, b)));
		android.widget.Button wrong = (android.widget.Button) dark.getChildAt(0), correct = (android.widget.Button) dark.getChildAt(1);
		assertEquals("Wrong", wrong.getText().toString());
		wrong.performClick();
		correct.performClick();
		assertEquals(java.util.Arrays.asList(false, null, true, null), results);
		assertEquals(0xFFFFFFFF, correct.getCurrentTextColor());
		app.base.CardPicker light = new app.base.CardPicker(activity, 300, 80, new app.util.ColorValue(0.9f, 0.9f, 0.8f, 1f), 4, (a, b) -> { });
		assertEquals(0xFF000000, ((android.widget.Button) light.getChildAt(1)).getCurrentTextColor());
	}

	@Test
	@Config(instrumentedPackages = "fresh.f")
	public void bulkEditCategoryStatusAndNotes() throws Exception {
		ActivityController<? extends Activity> list = cardList("Spanish");
		ActivityController<? extends Activity> card = addCard(list, "perro", "dog");
		type(card, "Notes", "masculine");
		tap(card, "Category 1");
		ActivityController<? extends Activity> categories = next(card);
		tap(categories, "Add");
		ActivityController<? extends Activity> editor = next(categories);
		find(editor.get().getWindow().getDecorView(), EditText.class).setText("Animals");
		tap(editor, "Save");
		back(editor, categories);
		back(categories, card);
		back(card, list);
		back(addCard(list, "gato", "cat"), list);
		back(addCard(list, "pan", "bread"), list);
		// The card editor's Statistics of a card not yet studied.
		tap(list, "pan");
		card = next(list);
		tap(card, "Statistics");
		ActivityController<? extends Activity> stats = next(card);
		assertEquals("[Statistics, Review Count, 0, Correct Count, 0 (0%), Last Review, Goal / Leitner, Streak, 0, Rounds Until Shown, 0, Statistics]", Screens.texts(stats.get()).toString());
		back(stats, card);
		back(card, list);

		// Multi-Select, then a range from perro to gato; Animals, Exclude and Clear Notes on those two.
		menu(list, "Mode", "Multi-Select");
		tap(list, "Range: Off");
		tap(list, "perro");
		tap(list, "gato");
		menu(list, "Mode", "Set Category 1", "Animals");
		menu(list, "Mode", "Set Status 1", "Exclude");
		menu(list, "Mode", "Clear Notes", "Clear Notes");
		menu(list, "Mode", "Normal Mode");
		// Kept when the app saves.
		AppSettings.getInstance().saveAll();
		assertFalse(query("select Media_Notes from Card").toString().contains("masculine"));
		app.card.Deck2 deck = (app.card.Deck2) AppSettings.getInstance().getAllDecks().get(0);
		deck.loadCards();
		ArrayList<String> cards = new ArrayList<String>();
		for (app.card.CardItem each : (ArrayList<app.card.CardItem>) deck.getCards())
			cards.add(each.getFieldValue(0) + " " + each.joinEntries(0) + " " + each.isExcluded(0));
		assertEquals("[perro Animals true, gato Animals true, pan  false]", cards.toString());

		// Set Category 1 in Add mode on all (none has it twice), then in Remove mode on gato alone.
		menu(list, "Mode", "Multi-Select");
		menu(list, "Mode", "Select All");
		setCategory(list, "Add", "Animals");
		menu(list, "Mode", "Normal Mode");
		menu(list, "Mode", "Multi-Select");
		tap(list, "gato");
		setCategory(list, "Remove", "Animals");
		menu(list, "Mode", "Normal Mode");
		AppSettings.getInstance().saveAll();
		deck.loadCards();
		cards.clear();
		for (app.card.CardItem each : (ArrayList<app.card.CardItem>) deck.getCards())
			cards.add(each.getFieldValue(0) + " " + each.joinEntries(0));
		assertEquals("[perro Animals, gato , pan Animals]", cards.toString());

		// Edit › Reorder: pan moved to the top; Edit › Delete removes the marked card.
		tap(list, "Edit");
		tap(list, "Reorder");
		tap(list, "pan");
		tap(list, "perro");
		tap(list, "Done");
		assertEquals("[Cards, Edit, 3, pan, bread, perro, dog, gato, cat, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		tap(list, "Edit");
		tap(list, "Delete");
		tap(list, "gato");
		tap(list, "Delete (1)");
		assertEquals("[Cards, Edit, 2, pan, bread, perro, dog, List, View, Mode, Filter, Cards]", Screens.texts(list.get()).toString());
		AppSettings.getInstance().saveAll();
		assertEquals("[perro, pan]", query("select substr(SideText, 1, instr(SideText, char(9)) - 1) from Card order by CardID").toString());

		// Both studied right (Correct & Wrong buttons on), then Clear Statistics › Statistics 1 on perro alone.
		ActivityController<? extends Activity> decks = decks();
		tap(decks, "Settings");
		ActivityController<? extends Activity> global = next(decks);
		tap(global, "Control");
		ActivityController<? extends Activity> control = next(global);
		tap(control, "Show Correct & Wrong Buttons");
		answer(true);
		// perro was excluded above: Cards to Study shows excluded cards too.
		deck.setExcludedFilter(1);
		tap(decks, "Spanish");
		ActivityController<? extends Activity> study = next(decks);
		for (int i = 0; i < 2; i++) {
			tap(study, "Flip");
			tap(study, "Correct");
		}
		tap(decks, "Edit");
		tap(decks, "Spanish");
		ActivityController<? extends Activity> editDeck = next(decks);
		tap(editDeck, "Edit Cards");
		list = next(editDeck);
		menu(list, "Mode", "Multi-Select");
		tap(list, "perro");
		menu(list, "Mode", "Clear Statistics", "Statistics 1", "Clear Statistics");
		AppSettings.getInstance().saveAll();
		deck.loadCards();
		cards.clear();
		for (app.card.CardItem each : (ArrayList<app.card.CardItem>) deck.getCards())
			cards.add(each.getFieldValue(0) + " " + each.getCorrectCount(0) + "/" + each.getTotalCount(0) + " " + each.getStatus(0));
		assertEquals("[perro 0/0 0, pan 1/1 1]", cards.toString());
	}

	/** Mode › Set Category 1 on the selected cards: the action (Replace, Add, Remove), then the category. */
	static void setCategory(ActivityController<? extends Activity> list, String action, String category) throws Exception {
		tap(list, "Mode");
		ActivityController<? extends Activity> menu = next(list);
		Screens.tapRow(menu.get(), row -> "Set Category 1".equals(row.getLabel()));
		ActivityController<? extends Activity> set = next(menu);
		choose(set, "Action", action);
		Screens.tapRow(set.get(), row -> category.equals(row.getLabel()));
		if (!set.get().isFinishing())
			set.get().finish();
		back(set, list);
	}
}