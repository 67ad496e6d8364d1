package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.card.SyncManager;
import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	private final Object[] result = new Object[1];
	private final boolean[] done = new boolean[1];

	private final ResultCallback callback = new ResultCallback() {
		public void onResult(Object error, Object data) {
			result[0] = error;
			done[0] = true;
		}
	};

	/** Lets the request thread finish and its answer reach the main thread. */
	private void waitForAnswer() throws InterruptedException {
		for (int i = 0; i < 500 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done[0]);
		done[0] = false;
	}

	@Test
	public void listsAndDeletesTheAccountsDecksInTheCloud() throws Exception {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
			String sync = "/flashcards.example/api/Sync";

			// The account's decks in the cloud; deleting one drops it from the list.
			server.answer("POST", sync, "{\"Action\":\"GetServerDeckInfo\",\"DeckArray\":[{\"DeckId\":5,\"Name\":\"Verbs\"},{\"DeckId\":6,\"Name\":\"Nouns\"}]}");
			SyncManager.loadServerDecks(callback);
			waitForAnswer();
			ArrayList<SyncManager.DeckEntry> decks = SyncManager.getServerDecks();
			assertEquals(2, decks.size());
			assertEquals("Verbs", decks.get(0).name);
			server.answer("POST", sync, "{\"Action\":\"DeleteDecks\"}");
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add(5);
			SyncManager.deleteServerDecks(ids, callback);
			waitForAnswer();
			assertEquals(1, SyncManager.getServerDecks().size());
			assertEquals(6, ((SyncManager.DeckEntry) SyncManager.getServerDecks().get(0)).deckId);
			assertTrue(server.requests.get(server.requests.size() - 1).text().contains("\"DeckIdList\":[5]"));

			// A reply that is no answer of the service is an error.
			server.answer("POST", sync, "{}");
			AccountApi.sendPasswordReset("ann@mail.example", "phone", callback);
			waitForAnswer();
			assertEquals("Invalid response from server.", result[0]);

		} finally {
			server.stop();
		}
	}
}
