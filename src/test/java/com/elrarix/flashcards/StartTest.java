package com.elrarix.flashcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theAppStartsAtTheDeckListWhoseGearOpensGlobalOptions() throws Exception {
		Activity decks = Launcher.launch();
		assertEquals(DecksActivity.class, decks.getClass());
		assertTrue(Launcher.texts(decks.getWindow().getDecorView()).contains("Decks"));

		ArrayList<View> gear = new ArrayList<View>();
		decks.getWindow().getDecorView().findViewsWithText(gear, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		gear.get(0).performClick();
		Activity options = Launcher.follow(decks);
		assertEquals(ScreenActivity.class, options.getClass());
		ArrayList<String> rows = Launcher.texts(options.getWindow().getDecorView());
		assertTrue(rows.toString(), rows.contains("Global Options") && rows.size() > 5);
	}
}
