/*
 * Checks TableDef's row bookkeeping: addRow with -1 appends to the last section, and moveRow
 * reorders one section and renumbers its rows. fillsScreen turns true only when the first section
 * holds a field of type 40. addItem derives a row's title and subtitle from the " || " keys it is
 * given and from the app's translations.
 */
package table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.base.AppPieces;
import app.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableDefTest {
	/**
	 * Joins each row's label with its row index, for example "B0 C1", so one string shows both the
	 * order and the numbering.
	 */
	private static String labels(TableSection section) {
		StringBuilder text = new StringBuilder();
		for (TableRow row : section.getRows())
			text.append(row.getLabel()).append(row.getRowIndex()).append(' ');
		return text.toString().trim();
	}

	@Test
	public void rowsGoToTheLastSectionForMinusOneAndMoveRenumbers() {
		TableDef def = new TableDef();
		def.addSection("First", null);
		TableSection last = def.addSection("Second", null);
		// With -1 every row goes to the last section, Second, and only X lands in First.
		for (String label : new String[] { "A", "B", "C", "D" })
			def.addRow(-1, 3, label, null, null, null, false, true, null);
		def.addRow(0, 3, "X", null, null, null, false, true, null);
		assertEquals("X0", labels(def.getSections().get(0)));
		// Moves A in section 1 from index 0 to index 2: A B C D becomes B C A D, and each row's
		// index is renumbered 0 to 3.
		def.moveRow(1, 0, 2);
		assertEquals("B0 C1 A2 D3", labels(last));
		assertEquals(1, last.getRows().get(2).getSectionIndex());
		// Here -1 also selects the last section, and D moves from index 3 to index 0: B C A D
		// becomes D B C A.
		def.moveRow(-1, 3, 0);
		assertEquals("D0 B1 C2 A3", labels(last));
	}

	@Test
	public void onlyAnEditorInTheFirstSectionFillsTheScreen() {
		TableDef def = new TableDef();
		assertFalse(def.fillsScreen());
		// A type 38 field in the first section and a type 40 field in the second are not enough.
		def.addSection(null, null).addField(38, "Hint", "", "", 0);
		def.addSection(null, null).addField(40, "Hint", "", "", 0);
		assertFalse(def.fillsScreen());
		def.getSections().get(0).addField(40, "Notes", "", "", 0);
		assertTrue(def.fillsScreen());
	}

	@Test
	public void titleKeysSayHowLabelAndValueAreShown() throws Exception {
		AppPieces.start();
		TableSection section = new TableDef().addSection(null, null);
		// "English || key" is how the app writes a text with its own translation key.
		TableRow asIs = section.addItem(6, "Hello || greet", "Ten || ten", null, "", false, true, null);
		// A title key replaces the title with its text, leaves the subtitle null and keeps the
		// label as given.
		TableRow keyed = section.addItem(6, "Hello || greet", null, "Bye || farewell", null, false, true, null);
		assertEquals("Hello || greet", asIs.getTitle());
		assertEquals("Ten", asIs.getSubtitle());
		assertEquals("Bye", keyed.getTitle());
		assertNull(keyed.getSubtitle());
		assertEquals("Hello || greet", keyed.getLabel());
		// ScreenActivity's "value | setting" keys show the value while they have no translation.
		assertEquals("Random", section.addItem(14, "Random", null, "Random | Card Order", null, false, true, null).getTitle());
		AppSettings.getInstance().translations.put("greet", "Hallo");
		// The title key here is empty rather than null, and the title comes from the translation
		// now stored for greet.
		assertEquals("Hallo", section.addItem(6, "Hello || greet", null, "", null, false, true, null).getTitle());
	}
}
