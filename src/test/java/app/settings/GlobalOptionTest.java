package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elrarix.flashcards.Launcher;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A global option changed in ScreenActivity is applied, saved, and shown again after the screen is rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class GlobalOptionTest {
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the list row showing the text, as a finger on the row would. */
	static void tapRow(Activity screen, String text) {
		View label = find(screen.getWindow().getDecorView(), text);
		View item = label;
		while (!(item.getParent() instanceof ListView))
			item = (View) item.getParent();
		ListView list = (ListView) item.getParent();
		int position = list.getPositionForView(item);
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
	}

	static CheckBox box(Activity screen, String text) {
		View row = (View) find(screen.getWindow().getDecorView(), text).getParent();
		return (CheckBox) row.findViewById(1001);
	}

	@Test
	public void cardFlipAnimationTurnedOffIsSavedAndShownAgain() throws Exception {
		Activity decks = Launcher.launch();
		ArrayList<View> gear = new ArrayList<View>();
		decks.getWindow().getDecorView().findViewsWithText(gear, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		gear.get(0).performClick();
		Activity options = Launcher.follow(decks);
		tapRow(options, "View");
		Activity view = Launcher.follow(options);
		assertTrue(box(view, "Card Flip Animation").isChecked());

		box(view, "Card Flip Animation").performClick();
		AppSettings settings = AppSettings.getInstance();
		assertEquals(1, settings.getPreferences().getFlipStyle());
		assertEquals(1, settings.getPreferences().getSlideSpeed());

		// The screen opened anew reads the saved value.
		view.finish();
		tapRow(options, "View");
		Activity again = Launcher.follow(options);
		assertTrue(!box(again, "Card Flip Animation").isChecked());

		// Turned on again, both saved values go back to the flip (0).
		box(again, "Card Flip Animation").performClick();
		assertEquals(0, settings.getPreferences().getFlipStyle());
		assertEquals(0, settings.getPreferences().getSlideSpeed());
	}
}
