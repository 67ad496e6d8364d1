package com.elrarix.flashcards.features.library;

import static com.elrarix.flashcards.activity2.Lib2DecksActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrarix.flashcards.Launcher;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.deck.DeckRepository;
import app.deck.DeckRepositoryTest;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** The shared library signed out, as the options open it: its main page loads once, and a featured deck is browsed and downloaded. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	static String shown(Activity screen) {
		return com.elrarix.flashcards.activity2.Lib2DecksActivityTest.rows(screen);
	}

	@Test
	public void loadsTheMainPageOnceThenBrowsesAndDownloadsAFeaturedDeck() throws Exception {
		Activity decks = Launcher.launch();
		final ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils utils = AppUtils.getInstance();
			utils.putPrefString("ReplacementServer", server.getUrl());
			DeckRepository.getInstance().setToken(null);
			server.answer("POST", DeckRepositoryTest.LIBRARY, "{\"action\":\"GetInfoForDownloadLoggedOut\",\"deckArray\":[{\"id\":7,\"name\":\"Verbs\"}],\"groupWithCodeArray\":[{\"id\":9,\"name\":\"Night class\"}]}");
			utils.startActivityWithArgs(decks, LibraryActivity.class, "Main");
			final Activity main = next(decks);
			DeckRepositoryTest.idleUntil(() -> shown(main).contains("Night class"));
			for (int i = 0; i < 20; i++)
				shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			String page = shown(main);
			assertTrue(page, page.contains("Updates (1)") && page.contains("Joined Groups") && page.contains("Sign In"));
			// The rebuild after the load asks for nothing more.
			assertEquals(1, server.requests.size());

			// Featured lists the library's featured decks; a deck opens with a sample of its cards.
			server.answer("POST", DeckRepositoryTest.LIBRARY, "{\"action\":\"GetFeaturedDecks\",\"deckArray\":[{\"id\":12,\"name\":\"Capitals\",\"cardCount\":2}]}");
			assertTrue(tap(main, "Featured"));
			final Activity featured = next(main);
			DeckRepositoryTest.idleUntil(() -> shown(featured).contains("Capitals"));
			server.answer("POST", DeckRepositoryTest.LIBRARY, "{\"action\":\"GetDeckSample\",\"deck\":{\"id\":12,\"name\":\"Capitals\",\"version\":3,\"content\":\"*\\tcolumns\\tText 1\\tText 2\\r\\nFrance\\tParis\\r\\nPeru\\tLima\\r\\n\"}}");
			assertTrue(tap(featured, "Capitals"));
			final Activity detail = next(featured);
			DeckRepositoryTest.idleUntil(() -> shown(detail).contains("Paris"));
			assertTrue(server.requests.get(server.requests.size() - 1).text().contains("\"action\":\"GetDeckSample\""));

			// Download saves the whole deck and records its version.
			server.answer("POST", DeckRepositoryTest.LIBRARY, "{\"action\":\"GetDeck\",\"deck\":{\"id\":12,\"name\":\"Capitals\",\"version\":3,\"content\":\"*\\tcolumns\\tText 1\\tText 2\\r\\nFrance\\tParis\\r\\nPeru\\tLima\\r\\n\"}}");
			assertTrue(tap(detail, "Download"));
			DeckRepositoryTest.idleUntil(() -> DeckRepository.getInstance().downloadPath != null);
			String path = DeckRepository.getInstance().downloadPath;
			assertTrue(path, path.endsWith("12.txt") && new File(path).length() > 0);
			assertEquals(3, utils.getPrefInt("LibraryVersion12"));
		} finally {
			server.stop();
		}
	}
}
