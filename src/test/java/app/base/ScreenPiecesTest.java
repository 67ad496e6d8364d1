/*
 * Each test builds real views on Robolectric activities, drives them with clicks, taps and editor
 * actions, and checks state through getters. Callbacks are recorded into the lists actions,
 * clicks, log and answers, whose contents are then compared in call order. setUp restarts
 * AppPieces with an empty "decks" list and a fresh activity before every test. emptyStore clears
 * BillingClient's static product and purchase collections afterwards. The settings tests pass
 * their arguments through AppUtils.putArgs before building ScreenActivity.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.card.Deck2;
import app.settings.AppUtils;
import app.settings.OptionsStore;
import com.elrarix.flashcards.activity.ScreenActivity;
import callback.ResultCallback;
import com.android.billingclient.api.BillingClient;
import java.util.ArrayList;
import java.util.Arrays;
import listener.ItemListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

/**
 * The rules the deck list and the settings screens rest on, one sandbox for all: the header bar and its edit
 * mode, the table's taps (section toggle, reorder, delete marks), the settings screen's argument forms and
 * text editor, and the premium purchase over the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPiecesTest {
	@Before
	public void setUp() throws Exception {
		// AppPieces is started before the empty deck list is stored, and both happen before any
		// view is built.
		AppPieces.start();
		AppPieces.set("decks", new ArrayList<Deck2>());
		// Shared with show() and the delete-count test; a new activity per test keeps one test's
		// content view out of the next.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void emptyStore() {
		// These collections are static, so without clearing them a product or purchase added in
		// one test would still be there in the next.
		BillingClient.products.clear();
		BillingClient.purchases.clear();
	}

	/**
	 * Every action code FooterView hands its listener, in order.
	 */
	private final ArrayList<Integer> actions = new ArrayList<Integer>();


	private static View button(View view, String text) {
		return AppPieces.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	@Test
	public void editModeStartsTheBarAndEndsTheListsReorder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FooterView footer = new FooterView(activity, "Decks", true, 11, 13, action -> actions.add(action));
		TableListView list = new TableListView(activity, new TableDef(), false, (row, longPress) -> { });
		DeleteCounter counter = new DeleteCounter(activity, 3, footer, list, action -> { });
		// The counter is attached before Edit is tapped, so entering edit mode has a counter to
		// show.
		footer.setFooterEditView(counter);
		list.bindEditors(footer, counter);
		button(footer, "Edit").performClick();
		assertTrue(footer.getInEdit());
		assertEquals(View.VISIBLE, counter.getVisibility());
		button(counter, "Reorder").performClick();
		assertTrue(list.getInReorder());
		button(footer, "Done").performClick();
		assertFalse(footer.getInEdit());
		assertFalse(list.getInReorder());
		assertEquals(View.GONE, counter.getVisibility());
		assertTrue(button(footer, "Edit") != null);
		// Edit reports 3 and Done reports 4; Reorder reaches the list, not this listener.
		assertEquals("[3, 4]", actions.toString());
	}

	@Test
	public void cancelFiveClosesTheScreenAndSixLeavesItToTheListener() {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		button(new FooterView(first, "Edit", true, 5, 7, action -> actions.add(action)), "Cancel").performClick();
		assertTrue(first.isFinishing());
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		FooterView back = new FooterView(second, "Edit", true, 6, 0, action -> actions.add(action));
		button(back, "Cancel").performClick();
		assertFalse(second.isFinishing());
		assertEquals("[5, 6]", actions.toString());
	}

	private Activity activity;
	/**
	 * Row labels passed to the table's row listener, in tap order.
	 */
	private final ArrayList<String> clicks = new ArrayList<String>();


	/** A table of two sections: A B C, then D, all of the type given; the adapter has a spacer header at 0. */
	private TableListView show(int type) {
		TableDef def = new TableDef();
		TableSection first = def.addSection(null, null);
		for (String label : new String[] { "A", "B", "C" })
			first.addItem(type, label, null, null, null, false, true, null);
		def.addSection("Other", null).addItem(type, "D", null, null, null, false, true, null);
		// The row listener records only the label; the longPress flag is ignored here.
		TableListView list = new TableListView(activity, def, false, (row, longPress) -> clicks.add(row.getLabel()));
		activity.setContentView(list);
		return list;
	}

	/**
	 * Writes each label, then "+" if selected and "x" if marked; "AB+C" means only B is selected.
	 */
	private static String rows(TableListView list, int section) {
		StringBuilder text = new StringBuilder();
		for (TableRow row : list.getTableDef().getSections().get(section).getRows())
			text.append(row.getLabel()).append(row.isSelected() ? "+" : "").append(row.isMarked() ? "x" : "");
		return text.toString();
	}

	@Test
	public void aQuickSecondTapOnACheckRowTogglesItsSection() throws Exception {
		TableListView list = show(13);
		// Positions 1 to 3 are A, B and C. The first tap selects only B and reports B; the quick
		// second tap selects all three and reports A, B, C.
		AppPieces.tap(list, 2);
		assertEquals("AB+C", rows(list, 0));
		AppPieces.tap(list, 2);
		assertEquals("A+B+C+", rows(list, 0));
		assertEquals("[B, A, B, C]", clicks.toString());
		// Taps on two different rows are not a quick second tap, so each only toggles its own row:
		// A and C go off, B stays.
		AppPieces.tap(list, 1);
		AppPieces.tap(list, 3);
		assertEquals("AB+C", rows(list, 0));
		AppPieces.tap(list, 2);
		// The pause pushes the next tap past the quick-tap window, so the two taps turn B off and
		// back on instead of toggling the section.
		Thread.sleep(450);
		AppPieces.tap(list, 2);
		assertEquals("AB+C", rows(list, 0));
	}

	@Test
	public void reorderPicksCancelsAndMovesWithinASection() {
		TableListView list = show(3);
		list.setInReorder(true);
		AppPieces.tap(list, 1);
		// Tapping the picked row again cancels the pick.
		AppPieces.tap(list, 1);
		assertNull(list.getInitalSelectedReorderTableRow());
		AppPieces.tap(list, 1);
		// Position 5 is D in the other section; A stays picked and nothing moves, because a move
		// stays within a section.
		AppPieces.tap(list, 5);
		assertEquals("A", list.getInitalSelectedReorderTableRow().getLabel());
		// Dropping on C puts A in C's place ("BCA") and clears the pick. Only this tap reaches the
		// row listener, and A's row index becomes 2.
		AppPieces.tap(list, 3);
		assertNull(list.getInitalSelectedReorderTableRow());
		assertEquals("BCA", rows(list, 0));
		assertEquals("[C]", clicks.toString());
		assertEquals(2, list.getTableDef().getSections().get(0).getRows().get(2).getRowIndex());
	}

	@Test
	public void deleteModeCountsTheMarkedRows() {
		TableListView list = show(3);
		DeleteCounter counter = new DeleteCounter(activity, 3, null, list, action -> { });
		// The footer is null here, so the counter works with the list alone.
		list.bindEditors(null, counter);
		counter.begin();
		// Child 0 is the Delete button; its label tracks the number of marked rows.
		counter.getChildAt(0).performClick();
		assertTrue(list.getInDelete());
		Button delete = (Button) counter.getChildAt(0);
		AppPieces.tap(list, 1);
		// Marks A and D, which is row 5 in section 1, so the count is 2.
		AppPieces.tap(list, 5);
		assertEquals("Ax", rows(list, 0).substring(0, 2));
		assertEquals("Delete (2)", delete.getText().toString());
		AppPieces.tap(list, 2);
		// A quick second tap on B marks its whole section, as a check row's does. A, B and C are
		// now marked, D still is, and the count is 4.
		AppPieces.tap(list, 2);
		assertEquals("AxBxCx", rows(list, 0));
		assertEquals("Delete (4)", delete.getText().toString());
		// Taps in delete mode mark rows without reaching the row listener.
		assertFalse(clicks.contains("B"));
	}

	/** Keeps the values and writes down what the screen asks of it. */
	private final ArrayList<String> log = new ArrayList<String>();
	/**
	 * validate rejects any value longer than 3 characters. getValue returns "Random" for Card
	 * Order, so that row shows as selected. The apply and open methods append to log.
	 */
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


	/**
	 * The ScreenActivity built next reads these arguments. Their count, and the mode in the second
	 * place, choose which screen the tests below get.
	 */
	private ScreenActivity open(Object... args) {
		AppUtils.getInstance().putArgs(args);
		return Robolectric.buildActivity(ScreenActivity.class).setup().get();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		return type.cast(AppPieces.find(view, type::isInstance));
	}

	/**
	 * Each section opens with "|", and each row title is followed by "+" when selected and then
	 * ";".
	 */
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
		// Each note starts a section. Random is selected because getValue returned it.
		assertEquals("|Random+;In Order;|Sync Now;", rows(screen));
		tap(screen, 2);
		// Position 2 is In Order, which is applied through applyValue; position 3 is Sync Now,
		// which is opened through openItem.
		tap(screen, 3);
		assertEquals("[Card Order=In Order, open Sync Now]", log.toString());
	}

	@Test
	public void anEditorStartingWithListShowsTheOptionsAndModeOneAppliesToAllDecks() {
		ScreenActivity screen = open(new MenuItem("Card Order", null, "Value 1", "List All Deck", null, null), 0, null, null, values);
		assertEquals("|Random+;In Order;", rows(screen));
		tap(screen, 2);
		// Mode 1 applies through applyValueToDeck with allDecks true; here position 1 is Random.
		screen = open(new MenuItem("Card Order", null, "Value 1", "List All Deck", null, null), 1, null, null, values);
		tap(screen, 1);
		assertEquals("[Card Order=In Order, Card Order=Random all decks]", log.toString());
	}

	@Test
	public void modeThreeShowsTheDeckTable() {
		ScreenActivity screen = open(new MenuItem("Card Order", null, "Value 1", "List", null, null), 3, null, null, values);
		// Three sections, the middle one with no rows.
		assertEquals("|All Decks;||New Decks;", rows(screen));
	}

	@Test
	public void theEditorValidatesBeforeItAppliesAndAppendsLines() {
		MenuItem limit = new MenuItem("Daily Limit", null, "Value 1", "Edit", 5, null, null, null, false, 0, null);
		// Mode 4 shows a text editor whose maximum is 5 and which starts empty.
		ScreenActivity screen = open(limit, 4, null, null, values);
		EditText editor = find(screen.getWindow().getDecorView(), EditText.class);
		assertEquals("", editor.getText().toString());
		editor.setText("12345");
		// "12345" is 5 characters, so validate returns "Too long" and nothing is applied.
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(log.isEmpty());
		editor.setText("");
		// With true, each appended text goes on its own line: "1", then "1\n2".
		screen.appendText("1", true);
		screen.appendText("2", true);
		assertEquals("1\n2", editor.getText().toString());
		// With false, a blank line comes before the text: "1\n2\n\n3".
		screen.appendText("3", false);
		assertEquals("1\n2\n\n3", editor.getText().toString());
		editor.setText(" 20\t");
		// " 20\t" is trimmed to "20", which passes validate; it is applied to all decks, then the
		// screen finishes.
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("[Daily Limit=20 all decks]", log.toString());
		assertTrue(screen.isFinishing());
	}

	private final ArrayList<Object[]> answers = new ArrayList<Object[]>();
	/**
	 * Stores each (success, message or price) pair the store reports.
	 */
	private final ResultCallback record = new ResultCallback() {
		public void onResult(Object a, Object b) {
			answers.add(new Object[] { a, b });
		}
	};


	private Object[] buy(OptionsStore store) {
		store.purchase(Robolectric.buildActivity(Activity.class).setup().get(), record);
		// Idling the main looper runs the callbacks the purchase posted, so the answer has arrived
		// before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		// The answer is removed so the next buy again expects exactly one.
		return answers.remove(0);
	}

	@Test
	public void thePurchaseStaysUnpaidUntilTheStoreHistoryHoldsIt() {
		// No product in the store: refused with the store error, nothing bought.
		OptionsStore store = new OptionsStore();
		Object[] answer = buy(store);
		assertEquals(Boolean.FALSE, answer[0]);
		assertEquals("Unable to connect to App Store.", answer[1]);
		assertFalse(store.isPurchased());

		// The product is sold but the flow cannot be paid here: the price is read, still unpaid.
		BillingClient.products.put("premium", "$4.99");
		answer = buy(store);
		assertEquals(Boolean.FALSE, answer[0]);
		assertEquals("$4.99", store.getPrice());
		assertFalse(store.isPurchased());

		// Another product bought does not unlock the premium one.
		BillingClient.purchases.add("other");
		// Goes through requestPurchase rather than purchase; the history holds only "other", so
		// nothing is unlocked.
		store.requestPurchase(Robolectric.buildActivity(Activity.class).setup().get(), record);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(store.isPurchased());

		// Only the test's own purchase in the store's history counts as bought.
		BillingClient.purchases.add("premium");
		// A new store reads the history from the start; the earlier store is not reused.
		OptionsStore paid = new OptionsStore();
		paid.requestPurchase(Robolectric.buildActivity(Activity.class).setup().get(), record);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(paid.isPurchased());
	}
}
