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
import org.robolectric.RuntimeEnvironment;

import app.core.AppContext;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** The shared library's account and search, as DeckRepository sends them to /api/LibUser and /api/Library. */
@RunWith(RobolectricTestRunner.class)
public class DeckRepositoryTest {
	public static final String LIBRARY = "/flashcards.example/api/Library", LIB_USER = "/flashcards.example/api/LibUser";

	/** The callback's error once the reply has reached the main thread. */
	public static String await(java.util.function.Consumer<AppContext.DialogCallback> call) throws Exception {
		final String[] result = { "pending" };
		call.accept(new AppContext.DialogCallback() {
			public void onResult(String error) {
				result[0] = error;
			}
		});
		idleUntil(() -> !"pending".equals(result[0]));
		return result[0];
	}

	/** Runs the main thread's work until done holds (at most 5 s). */
	public static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static ReplacementServer start() throws Exception {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		ReplacementServer server = new ReplacementServer(0, null);
		AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
		return server;
	}

	@Test
	public void signsInSearchesWithTheTokenAndSignsOut() throws Exception {
		ReplacementServer server = start();
		try {
			final DeckRepository library = DeckRepository.getInstance();
			// Sign in: the account request goes to LibUser; the token it returns is kept and sent with later requests.
			server.answer("POST", LIB_USER, "{\"action\":\"Login\",\"userToken\":\"tok1\",\"user\":{\"username\":\"ann\"}}");
			final User login = new User();
			login.username = "ann";
			login.password = "pw";
			assertNull(await(cb -> library.submitUser("Login", login, cb)));
			String sent = server.requests.get(0).text();
			assertTrue(sent, sent.contains("\"action\":\"Login\"") && sent.contains("\"password\":\"pw\""));
			assertEquals("tok1", library.loginToken);
			assertEquals("tok1", AppUtils.getInstance().getPrefString("LibraryToken"));
			assertEquals("ann", library.currentUser.username);

			// A wrong password: the server's reply without an action is an error and keeps the token.
			server.answer("POST", LIB_USER, "{\"error\":\"bad\"}");
			assertEquals("Invalid response from server.", await(cb -> library.submitUser("Login", login, cb)));
			assertEquals("tok1", library.loginToken);

			// Search with the chosen sort order; the results replace the list.
			server.answer("POST", LIBRARY, "{\"action\":\"SearchDecks\",\"deckArray\":[{\"id\":7,\"name\":\"Verbs\",\"cardCount\":3,\"version\":4}]}");
			assertNull(await(cb -> library.search("verbs", 1, cb)));
			sent = server.requests.get(2).text();
			assertTrue(sent, sent.contains("\"searchText\":\"verbs\"") && sent.contains("\"userToken\":\"tok1\"") && sent.contains("\"searchOrderBy\":1"));
			assertEquals("Verbs", ((Deck) library.searchResults.get(0)).name);

			// Signing out drops the token: the next request carries none.
			library.signOut();
			server.answer("POST", LIBRARY, "{\"action\":\"GetFeaturedDecks\",\"deckArray\":[]}");
			assertNull(await(cb -> library.loadFeatured(cb)));
			assertFalse(server.requests.get(server.requests.size() - 1).text().contains("userToken"));
			assertTrue(library.featuredDecks.isEmpty());
		} finally {
			server.stop();
		}
	}
}
