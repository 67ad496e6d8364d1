package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;


import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import table.TableDef;
import table.TableRow;
import table.TableSection;

@RunWith(RobolectricTestRunner.class)
public class TableListViewTest {
	private Activity activity;
	private final ArrayList<String> clicks = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		AppPieces.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A table of two sections: A B C, then D, all of the type given; the adapter has a spacer header at 0. */
	private TableListView show(int type) {
		TableDef def = new TableDef();
		TableSection first = def.addSection(null, null);
		for (String label : new String[] { "A", "B", "C" })
			first.addItem(type, label, null, null, null, false, true, null);
		def.addSection("Other", null).addItem(type, "D", null, null, null, false, true, null);
		TableListView list = new TableListView(activity, def, false, (row, longPress) -> clicks.add(row.getLabel()));
		activity.setContentView(list);
		return list;
	}

	private static String rows(TableListView list, int section) {
		StringBuilder text = new StringBuilder();
		for (TableRow row : list.getTableDef().getSections().get(section).getRows())
			text.append(row.getLabel()).append(row.isSelected() ? "+" : "").append(row.isMarked() ? "x" : "");
		return text.toString();
	}

	@Test
	public void aQuickSecondTapOnACheckRowTogglesItsSection() throws Exception {
		TableListView list = show(13);
		AppPieces.tap(list, 2);
		assertEquals("AB+C", rows(list, 0));
		AppPieces.tap(list, 2);
		assertEquals("A+B+C+", rows(list, 0));
		assertEquals("[B, A, B, C]", clicks.toString());
		AppPieces.tap(list, 1);
		AppPieces.tap(list, 3);
		assertEquals("AB+C", rows(list, 0));
		AppPieces.tap(list, 2);
		Thread.sleep(450);
		AppPieces.tap(list, 2);
		assertEquals("AB+C", rows(list, 0));
	}

	@Test
	public void reorderPicksCancelsAndMovesWithinASection() {
		TableListView list = show(3);
		list.setInReorder(true);
		AppPieces.tap(list, 1);
		AppPieces.tap(list, 1);
		assertNull(list.getInitalSelectedReorderTableRow());
		AppPieces.tap(list, 1);
		AppPieces.tap(list, 5);
		assertEquals("A", list.getInitalSelectedReorderTableRow().getLabel());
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
		list.bindEditors(null, counter);
		counter.begin();
		counter.getChildAt(0).performClick();
		assertTrue(list.getInDelete());
		Button delete = (Button) counter.getChildAt(0);
		AppPieces.tap(list, 1);
		AppPieces.tap(list, 5);
		assertEquals("Ax", rows(list, 0).substring(0, 2));
		assertEquals("Delete (2)", delete.getText().toString());
		AppPieces.tap(list, 2);
		AppPieces.tap(list, 2);
		assertEquals("AxBxCx", rows(list, 0));
		assertEquals("Delete (4)", delete.getText().toString());
		assertFalse(clicks.contains("B"));
	}
}
