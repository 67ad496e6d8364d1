package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.card.LibraryScreens;
import app.deck.DeckRepository;
import app.deck.DeckRepositoryTest;
import app.model.GroupInfo;
import app.settings.AppSettings;
import table.MenuItem;
import table.ScreenDef;
import stubserver.ReplacementServer;

/** The library's group screens as LibraryScreens opens them: a group's decks (mode 5) with Leave Group, and the group picker of Join Group (mode 6). */
@RunWith(RobolectricTestRunner.class)
public class Lib2DecksActivityTest {
	public static final String LIB2 = "/flashcards.example/api/Lib2";

	/** The screen LibraryScreens started, built as Android would. */
	static Activity started() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Lib2DecksActivity.class, next).setup().get();
	}

	/** The texts of all the list's rows, shown or scrolled away. */
	public static String rows(Activity screen) {
		ListView list = find(screen.getWindow().getDecorView(), ListView.class);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			texts.append(Launcher.texts(list.getAdapter().getView(i, null, list))).append('\n');
		return texts.toString();
	}

	/** Taps the first row showing text; false when no row does. */
	public static boolean tap(Activity screen, String text) {
		ListView list = find(screen.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Launcher.texts(row).toString().contains(text))
				return list.performItemClick(row, i, i);
		}
		return false;
	}

	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void opensAGroupsDecksLeavesItAndPicksAGroupToJoin() throws Exception {
		Launcher.launch();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			app.settings.AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
			DeckRepository.getInstance().setToken("tok1");
			final LibraryScreens screens = AppSettings.getInstance().getGroupJoin();
			GroupInfo info = new GroupInfo(5, "Class A", null, null, null, true, false, false, false);
			server.answer("POST", "/flashcards.example/api/Library", "{\"action\":\"GetDecksInGroup\",\"deckArray\":[{\"id\":40,\"name\":\"Nouns\",\"cardCount\":12}]}");
			screens.onItemAction(new MenuItem("Add Screen Group", "Class A", "Button L w Arrow", null, 0, null, null, null, false, 0, info), null);
			final Activity decks = started();
			DeckRepositoryTest.idleUntil(() -> tap(decks, "Nouns"));
			assertTrue(server.requests.get(0).text().contains("\"id\":5"));
			assertEquals("Class A", decks.getTitle().toString());

			// Leave Group, confirmed: the server is told and the screen closes.
			server.answer("POST", LIB2, "ann\tAnn\ta@x.example\t0\r\n");
			assertTrue(tap(decks, "Leave Group"));
			DeckRepositoryTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			DeckRepositoryTest.idleUntil(decks::isFinishing);
			assertTrue(decks.isFinishing());
			assertTrue(server.requests.get(server.requests.size() - 2).text().startsWith("LeaveGroup\ttok1\t5\r\n"));

			// Private (a row with no group): the account's own decks that are in no group.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			server.answer("POST", "/flashcards.example/api/Library", "{\"action\":\"GetOwnedAndRelatedDecks\",\"deckArray\":[{\"id\":41,\"name\":\"Mine\",\"isOwn\":true},{\"id\":42,\"name\":\"Grouped\",\"isOwn\":true}],\"groupDeckArray\":[{\"groupId\":5,\"deckId\":42}]}");
			DeckRepository.getInstance().groups.add(new app.deck.Group());
			((app.deck.Group) DeckRepository.getInstance().groups.get(0)).id = 5;
			screens.onItemAction(new MenuItem("Add Screen Group", "Private", "Button L w Arrow", null, 0, null, null, null, false, 0, null), null);
			final Activity mine = started();
			DeckRepositoryTest.idleUntil(() -> Launcher.texts(mine.getWindow().getDecorView()).contains("Mine"));
			String shown = Launcher.texts(mine.getWindow().getDecorView()).toString();
			assertTrue(shown, shown.contains("Private") && shown.contains("Mine") && !shown.contains("Grouped") && !shown.contains("Leave Group"));

			// Join Group: the picker lists the server's groups; picking one without a password hides the password field.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			server.answer("POST", LIB2, "7\tNight\t\tEvening class\t\t1\t0\t0\r\n8\tDay\t\t\t\t1\t0\t1\r\n");
			screens.onItemAction(new MenuItem("Join Group Select"), null);
			final Activity picker = started();
			DeckRepositoryTest.idleUntil(() -> server.requests.get(server.requests.size() - 1).text().startsWith("SearchGroups\ttok1\t\r\n"));
			// A search by name (Done leaves the field, so rows can be tapped).
			android.widget.EditText field = find(picker.getWindow().getDecorView(), android.widget.EditText.class);
			field.setText("Nig");
			field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
			DeckRepositoryTest.idleUntil(() -> server.requests.get(server.requests.size() - 1).text().equals("SearchGroups\ttok1\tNig\r\n"));
			DeckRepositoryTest.idleUntil(() -> tap(picker, "Night") && screens.getSelectedGroup().id == 7);
			assertEquals(7, screens.getSelectedGroup().id);
			assertFalse(screens.getSelectedGroup().requiresPassword);
			assertTrue(((ScreenDef) AppSettings.getInstance().getSettingItems().get("Lib2 Join Group")).getItem("Join Group Password").isHidden());
			assertTrue(picker.isFinishing());
		} finally {
			server.stop();
		}
	}
}
