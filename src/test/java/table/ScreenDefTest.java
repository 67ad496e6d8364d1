/*
 * Checks how ScreenDef places items into groups: an index picks a group and -1 picks the last one
 * added. It also checks that findItem searches every group by title, and that clearSection empties
 * one group but keeps the group object, its name and its footer.
 */
package table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import model.MenuGroup;

public class ScreenDefTest {
	@Test
	public void itemsGoToGroupsAndAreFoundInAnyGroup() {
		ScreenDef screen = new ScreenDef("Study", null, "Back", null, null);
		screen.addNote("General", "Applies to all decks");
		screen.addNote("Sound", null);
		// With -1, Voice 1 goes into the last group added so far, Sound, which is at index 1.
		MenuItem voice = screen.addItem(-1, "Voice 1", "Voice", "Value 1", "List");
		MenuItem hints = screen.addItem(0, "Show Hints", null, "Bool", null);
		assertSame(voice, screen.getGroup(1).getItems().get(0));
		assertSame(hints, screen.getGroup(0).getItems().get(0));
		assertSame(voice, screen.findItem("Voice 1"));
		assertSame(hints, screen.findItem("Show Hints"));
		// A title that no group holds gives null.
		assertNull(screen.findItem("Voice 2"));
		assertEquals("Study", screen.getTitle());
		assertEquals("Show Hints", hints.getTitle());
	}

	@Test
	public void clearSectionEmptiesOneGroupAndKeepsItsTexts() {
		ScreenDef screen = new ScreenDef("Sync", "Sync", null, null, null);
		MenuGroup group = screen.addNote("Log", "Last ten entries");
		screen.addItem(0, "Entry 1", null, "Text", null);
		screen.addNote("Other", null);
		screen.addItem(1, "Entry 2", null, "Text", null);
		// Only group 0 is emptied, and group 1 still holds Entry 2 afterwards.
		screen.clearSection(0);
		assertSame(group, screen.getGroup(0));
		assertTrue(group.getItems().isEmpty());
		assertEquals("Log", group.getName());
		assertEquals("Last ten entries", group.getFooter());
		assertEquals(1, screen.getGroup(1).getItems().size());
	}

}
