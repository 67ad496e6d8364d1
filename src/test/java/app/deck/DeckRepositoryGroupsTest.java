package app.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.card.Deck2;
import app.core.AppContext;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** The rules of groups and join codes, as DeckRepository keeps them in step with the library: owners, passwords, codes' uses, devices joined by code. */
@RunWith(RobolectricTestRunner.class)
public class DeckRepositoryGroupsTest {
	/** The callback's error once the reply has reached the main thread. */
	static String await(java.util.function.Consumer<AppContext.DialogCallback> call) throws Exception {
		final String[] result = { "pending" };
		call.accept(new AppContext.DialogCallback() {
			public void onResult(String error) {
				result[0] = error;
			}
		});
		for (int i = 0; i < 500 && "pending".equals(result[0]); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	static User account(String name) {
		User user = new User();
		user.username = name;
		user.password = "pw";
		return user;
	}

	@Test
	public void groupsAndJoinCodesFollowTheirOwnersAndUses() throws Exception {
		com.elrarix.flashcards.Launcher.launch();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			final DeckRepository library = DeckRepository.getInstance();
			assertNull(await(cb -> library.submitUser("AddUser", account("ann"), cb)));
			assertNull(await(cb -> library.loadExport(cb)));

			// Ann shares a deck, and makes a group with a password holding it.
			final Deck2 source = new Deck2();
			source.setName("Verbs");
			final Deck edit = new Deck();
			edit.name = "Verbs";
			assertNull(await(cb -> library.uploadDeck(source, edit, null, cb, (text, value) -> { })));
			final Deck shared = (Deck) library.decks.get(0);
			final Group group = new Group();
			group.name = "Class A";
			group.password = "secret";
			group.decks.add(shared);
			assertNull(await(cb -> library.createGroup(group, cb)));
			assertTrue(group.hasPassword && group.isOwner && shared.groups.contains(group));
			// A second group of the same name is refused.
			final Group twin = new Group();
			twin.name = "class a";
			assertEquals("Server error 409.", await(cb -> library.createGroup(twin, cb)));

			// Two codes of one use each.
			final Code code = new Code();
			code.maxUses = 1;
			assertNull(await(cb -> library.createCodes(group, code, 2, cb)));
			assertEquals(2, group.codes.size());
			assertEquals(1, ((Code) group.codes.get(1)).index);
			final Code first = (Code) group.codes.get(0), second = (Code) group.codes.get(1);
			assertNull(await(cb -> library.deleteCode(group, second, cb)));
			assertNull(await(cb -> library.loadCodes(group, cb)));
			assertEquals(1, group.codes.size());

			// Bob joins by name: the wrong password is refused, the right one lets him see the group's deck.
			library.signOut();
			assertNull(await(cb -> library.submitUser("AddUser", account("bob"), cb)));
			final Group join = new Group();
			join.name = "Class A";
			join.password = "guess";
			assertEquals("Server error 403.", await(cb -> library.groupRequest("JoinGroup", join, cb)));
			join.password = "secret";
			assertNull(await(cb -> library.groupRequest("JoinGroup", join, cb)));
			final Group joined = (Group) library.groups.get(library.groups.size() - 1);
			assertTrue(joined.isJoined && !joined.isOwner);
			assertNull(await(cb -> library.loadGroupDecks(joined, cb)));
			assertEquals("Verbs", ((Deck) joined.decks.get(0)).name);
			// Not the owner: the codes are not his to see.
			assertEquals("Server error 404.", await(cb -> library.loadCodes(joined, cb)));
			assertNull(await(cb -> library.groupRequest("LeaveGroup", joined, cb)));
			assertFalse(library.groups.contains(joined));

			// Signed out, this device joins with the code; the code is then used up for another device's first use.
			library.signOut();
			assertNull(await(cb -> library.joinWithCode(first.code, cb)));
			final Group byCode = (Group) library.joinedGroups.get(0);
			assertTrue(byCode.joinedByCode);
			assertNull(await(cb -> library.loadGroupDecks(byCode, cb)));
			assertEquals(1, byCode.decks.size());
			assertNull(await(cb -> library.leaveCodeGroup(byCode, cb)));
			assertEquals("Server error 403.", await(cb -> library.loadGroupDecks(byCode, cb)));
			assertEquals("Server error 403.", await(cb -> library.joinWithCode(first.code, cb)));
		} finally {
			server.stop();
		}
	}
}
