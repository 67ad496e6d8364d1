package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import table.TableDef;
import table.TableSection;

@RunWith(RobolectricTestRunner.class)
public class SwipeDeckLayoutTest {
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void aLeftSwipeOnADeckOpensItsMenuWhoseButtonsReportTheRow() throws Exception {
		AppPieces.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TableDef def = new TableDef();
		TableSection decks = def.addSection(null, null);
		decks.addItem(3, "French", null, null, null, true, true, null);
		decks.addItem(3, "Spanish", null, null, null, true, true, null);
		ArrayList<String> results = new ArrayList<String>();
		SwipeDeckLayout layout = new SwipeDeckLayout(activity, def, false, (row, longPress) -> results.add("tap " + row.getLabel()),
				(command, position) -> results.add(command + " " + position));
		layout.setup();
		TableListView list = layout.getDeckView();
		list.bindEditors(new FooterView(activity, "Decks", true, 11, 3, action -> { }), null);
		activity.setContentView(layout);
		layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, 800);
		View spanish = list.getChildAt(2);
		float y = (spanish.getTop() + spanish.getBottom()) / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 400, y);
		touch(list, MotionEvent.ACTION_MOVE, 300, y);
		touch(list, MotionEvent.ACTION_MOVE, 200, y);
		touch(list, MotionEvent.ACTION_UP, 200, y);
		View delete = null, edit = null;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof android.widget.LinearLayout && layout.getChildAt(i) != list) {
				edit = ((android.widget.LinearLayout) layout.getChildAt(i)).getChildAt(0);
				delete = ((android.widget.LinearLayout) layout.getChildAt(i)).getChildAt(1);
			}
		assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());
		delete.performClick();
		edit.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, ((View) delete.getParent()).getVisibility());
		assertEquals("[DeleteDeck 2, EditDeck 2]", results.toString());
	}
}
