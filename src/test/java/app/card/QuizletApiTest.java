package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.AppUtils;
import data.CardSnapshot;
import data.HttpResponse;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class QuizletApiTest {
	@Test
	public void searchesSetsAndLogsInThroughTheReplacementServer() throws Exception {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
			server.answer("GET", "/api.quizlet.com/2.0/search/sets", "{\"total_pages\":1,\"sets\":[{\"title\":\"Verbs\",\"term_count\":2}]}");
			HttpResponse found = QuizletApi.searchSets("verbs", 1);
			assertNull(found.error);
			assertEquals("Verbs", ((HashMap) ((ArrayList) found.json.get("sets")).get(0)).get("title"));
			ReplacementServer.Request sent = server.requests.get(0);
			assertTrue(sent.query.contains("q=verbs") && sent.query.contains("client_id="));

			// A login code is traded for the token; a reply without one is a failed login.
			server.answer("POST", "/api.quizlet.com/oauth/token", "{\"access_token\":\"t1\",\"user_id\":\"ann\"}");
			HttpResponse login = QuizletApi.requestToken("code7");
			assertNull(login.error);
			assertTrue(server.requests.get(1).text().contains("code=code7"));
			server.answer("POST", "/api.quizlet.com/oauth/token", "{\"error\":\"invalid_grant\"}");
			assertNotNull(QuizletApi.requestToken("bad").error);

			// With a token the user's sets are asked for with it, not with the client id.
			AppSettings.getInstance().quizletTokenString = "t1";
			AppSettings.getInstance().quizletUser = "ann";
			server.answer("GET", "/api.quizlet.com/2.0/users/ann", "{\"sets\":[]}");
			assertNull(QuizletApi.fetchUserSets(0).error);
			String query = server.requests.get(3).query;
			assertTrue(query == null || !query.contains("client_id"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void termsBecomeCardsWithTheImageOnTheDefinitionSide() {
		HashMap term = new HashMap();
		term.put("term", "perro");
		term.put("definition", "dog");
		HashMap image = new HashMap();
		image.put("url", "https://img/dog.jpg");
		term.put("image", image);
		ArrayList terms = new ArrayList();
		terms.add(term);
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		CardSnapshot card = QuizletApi.parseCards(terms, true).get(0);
		assertEquals("perro", card.getValue(0));
		assertEquals("dog", card.getValue(1));
		assertEquals("https://img/dog.jpg", card.getImageUrl(1));
		assertNull(QuizletApi.parseCards(terms, false).get(0).getImageUrl(1));
	}
}
