package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import table.TableDef;

@RunWith(RobolectricTestRunner.class)
public class FooterViewTest {
	private final ArrayList<Integer> actions = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		AppPieces.start();
	}

	private static View button(View view, String text) {
		return AppPieces.find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
	}

	@Test
	public void editModeStartsTheBarAndEndsTheListsReorder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FooterView footer = new FooterView(activity, "Decks", true, 11, 13, action -> actions.add(action));
		TableListView list = new TableListView(activity, new TableDef(), false, (row, longPress) -> { });
		DeleteCounter counter = new DeleteCounter(activity, 3, footer, list, action -> { });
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
}
