/*
 * Tests DeleteCounter, the edit bar above a table list. Its buttons depend on the mode, each click
 * reports an action code through a callback, and the bar drives the list's reorder and delete
 * modes. Delete swaps the bar for a counter button that is disabled until rows are marked. The
 * test also checks reset.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;
import table.TableDef;

@RunWith(RobolectricTestRunner.class)
public class DeleteCounterTest {
	@Test
	public void editBarReportsStartDeleteDeleteReorderAndBackup() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		// As AppActivity does, before any screen is built.
		AppFacade.getInstance().setUp(RuntimeEnvironment.getApplication(), AppSettings.getInstance(), AppUtils.getInstance());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TableListView list = new TableListView(activity, new TableDef(), false, null);
		final ArrayList<Integer> actions = new ArrayList<Integer>();
		// Mode 4 gives all three buttons; the callback collects each reported code in click order.
		DeleteCounter bar = new DeleteCounter(activity, 4, null, list, actions::add);
		bar.begin();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(Arrays.asList("Delete", "Reorder", "Backup/Restore"), labels(bar));

		// Backup/Restore reports 3; Reorder reports 2 and puts the list into reorder mode.
		button(bar, 2).performClick();
		button(bar, 1).performClick();
		assertTrue(list.getInReorder());

		// Delete turns the bar into a counter that works once a row is marked.
		button(bar, 0).performClick();
		assertTrue(list.getInDelete());
		assertEquals(Arrays.asList("Delete (0)"), labels(bar));
		assertFalse(button(bar, 0).isEnabled());
		// A count of 2 enables the button and shows the count in its label; clicking it then
		// reports 1, after the 0 that starting delete reported.
		bar.setDeleteCount(2);
		assertEquals("Delete (2)", button(bar, 0).getText().toString());
		button(bar, 0).performClick();
		assertEquals(Arrays.asList(3, 2, 0, 1), actions);

		// Mode 3 offers no backup; mode 2 only reordering. reset hides the bar.
		DeleteCounter small = new DeleteCounter(activity, 2, null, null, actions::add);
		small.begin();
		assertEquals(Arrays.asList("Reorder"), labels(small));
		// A mode-3 bar with no list or callback only has to load without throwing.
		new DeleteCounter(activity, 3, null, null, null).load();
		small.reset();
		assertEquals(View.GONE, small.getVisibility());
		assertEquals(0, small.getChildCount());
	}

	private static Button button(DeleteCounter bar, int index) {
		return (Button) bar.getChildAt(index);
	}

	/**
	 * Buttons are read by child index, so comparing this list also checks their order.
	 */
	private static ArrayList<String> labels(DeleteCounter bar) {
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++)
			labels.add(button(bar, i).getText().toString());
		return labels;
	}
}
