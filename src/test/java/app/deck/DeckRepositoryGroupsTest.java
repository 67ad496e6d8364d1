package app.deck;

import static app.deck.DeckRepositoryTest.LIBRARY;
import static app.deck.DeckRepositoryTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.card.Deck2;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** Sharing a deck, and the group and join-code jobs, as DeckRepository sends them to /api/Library. */
@RunWith(RobolectricTestRunner.class)
public class DeckRepositoryGroupsTest {
	@Test
	public void sharesADeckAndKeepsGroupsAndCodesInStep() throws Exception {
		com.elrarix.flashcards.Launcher.launch();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
			final DeckRepository library = DeckRepository.getInstance();
			library.user = new User();
			library.user.username = "ann";

			// Share: the deck's cards go up with the edited settings; the device deck then keeps the library id.
			final Deck2 source = new Deck2();
			source.setName("Verbs");
			final Deck edit = new Deck();
			edit.name = "Verbs shared";
			edit.inPublicSearch = true;
			server.answer("POST", LIBRARY, "{\"action\":\"UploadDeck\",\"deck\":{\"id\":31}}");
			final float[] progress = { -1 };
			assertNull(await(cb -> library.uploadDeck(source, edit, null, cb, (text, value) -> progress[0] = value)));
			String sent = server.requests.get(0).text();
			assertTrue(sent, sent.contains("\"name\":\"Verbs shared\"") && sent.contains("deck-name\\tVerbs") && sent.contains("\"inPublicSearch\":true"));
			assertEquals(0, progress[0], 0);
			assertEquals(31, source.getLibraryId());
			Deck shared = (Deck) library.decks.get(library.decks.size() - 1);
			assertTrue(shared.isOwn && library.hasSharedDecks);
			// Asked again, the account has it: the screen offers to replace it.
			server.answer("POST", LIBRARY, "{\"action\":\"DoesDeckForUserExist\",\"hasDeckInLib\":true}");
			final Boolean[] exists = { null };
			library.checkUpload(source, (error, found) -> exists[0] = found);
			DeckRepositoryTest.idleUntil(() -> exists[0] != null);
			assertTrue(exists[0]);

			// A new group with a password: the server knows the password, the device only that there is one.
			final Group group = new Group();
			group.name = "Class A";
			group.password = "secret";
			group.decks.add(shared);
			server.answer("POST", LIBRARY, "{\"action\":\"CreateGroup\",\"group\":{\"id\":5}}");
			assertNull(await(cb -> library.createGroup(group, cb)));
			assertTrue(server.requests.get(server.requests.size() - 1).text().contains("\"password\":\"secret\""));
			assertEquals(5, group.id);
			assertTrue(group.hasPassword && group.isOwner);
			assertNull(group.password);
			assertTrue(shared.groups.contains(group));

			// Editing with Clear Password: the original takes the edit and has no password any more.
			final Group change = new Group();
			change.copyFrom(group);
			change.name = "Class B";
			change.clearPassword = true;
			server.answer("POST", LIBRARY, "{\"action\":\"UpdateGroup\"}");
			assertNull(await(cb -> library.updateGroup(change, group, cb)));
			assertEquals("Class B", group.name);
			assertFalse(group.hasPassword || group.clearPassword);
			assertEquals(1, shared.groups.size());

			// Join codes are numbered in the order they come; creating more continues the numbering.
			server.answer("POST", LIBRARY, "{\"action\":\"GetCodesForGroup\",\"codeArray\":[{\"id\":1,\"code\":\"AAA\"}]}");
			assertNull(await(cb -> library.loadCodes(group, cb)));
			final Code code = new Code();
			code.maxUses = 3;
			server.answer("POST", LIBRARY, "{\"action\":\"CreateCodes\",\"codeArray\":[{\"id\":2,\"code\":\"BBB\"},{\"id\":3,\"code\":\"CCC\"}]}");
			assertNull(await(cb -> library.createCodes(group, code, 2, cb)));
			sent = server.requests.get(server.requests.size() - 1).text();
			assertTrue(sent, sent.contains("\"createCodeCount\":2") && sent.contains("\"groupId\":5"));
			assertEquals(3, group.codes.size());
			assertEquals(2, ((Code) group.codes.get(2)).index);
			final Code first = (Code) group.codes.get(0);
			server.answer("POST", LIBRARY, "{\"action\":\"DeleteCode\"}");
			assertNull(await(cb -> library.deleteCode(group, first, cb)));
			assertFalse(group.codes.contains(first));

			// Joined with a code: the group's decks are asked for by this device; leaving drops it.
			server.answer("POST", LIBRARY, "{\"action\":\"JoinGroupWithCode\",\"group\":{\"id\":9,\"name\":\"Night\"}}");
			assertNull(await(cb -> library.joinWithCode("XYZ", cb)));
			assertTrue(server.requests.get(server.requests.size() - 1).text().contains("deviceId"));
			final Group night = (Group) library.joinedGroups.get(library.joinedGroups.size() - 1);
			assertTrue(night.joinedByCode);
			server.answer("POST", LIBRARY, "{\"action\":\"GetDecksInGroupWithDeviceId\",\"deckArray\":[{\"id\":40,\"name\":\"Nouns\"}]}");
			assertNull(await(cb -> library.loadGroupDecks(night, cb)));
			assertTrue(server.requests.get(server.requests.size() - 1).text().contains("\"action\":\"GetDecksInGroupWithDeviceId\""));
			assertEquals("Nouns", ((Deck) night.decks.get(0)).name);
			server.answer("POST", LIBRARY, "{\"action\":\"LeaveGroupWithCode\"}");
			assertNull(await(cb -> library.leaveCodeGroup(night, cb)));
			assertFalse(library.joinedGroups.contains(night));

			// A failed request changes nothing.
			server.answer("POST", LIBRARY, "{}");
			assertEquals("Invalid response from server.", await(cb -> library.groupRequest("DeleteGroup", group, cb)));
			assertSame(group, library.groups.get(library.groups.indexOf(group)));
		} finally {
			server.stop();
		}
	}
}
