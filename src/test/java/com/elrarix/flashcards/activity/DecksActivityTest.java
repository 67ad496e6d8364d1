package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import app.base.AppPieces;

import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecksActivityTest {
	private static View described(View view, String description) {
		return AppPieces.find(view, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
	}

	@Test
	public void theDeckListOpensTheAddDeckAndSettingsScreens() throws Exception {
		Activity decks = Launcher.launch();
		assertTrue(decks instanceof DecksActivity);
		described(decks.getWindow().getDecorView(), "Add").performClick();
		Activity add = Launcher.follow(decks);
		assertEquals("Add Deck", ((ScreenActivity) add).getScreen().getKey());
		shadowOf(decks).clearNextStartedActivities();
		described(decks.getWindow().getDecorView(), "Settings").performClick();
		Activity settings = Launcher.follow(decks);
		assertTrue(((ScreenActivity) settings).getScreen().getKey().startsWith("Global Options"));
		assertTrue(Launcher.texts(settings.getWindow().getDecorView()).size() > 3);
	}
}
