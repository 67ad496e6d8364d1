package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CramClientTest {
	@Test
	public void renewsTheTokenOnlyWhenItIsAboutToRunOut() throws Exception {
		AppSettings.createInstance();
		AppSettings settings = AppSettings.getInstance();
		settings.init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		AppUtils utils = AppUtils.getInstance();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			utils.putPrefString("ReplacementServer", server.getUrl());
			server.answer("POST", "/api.cram.com/oauth2/token", "{\"access_token\":\"new\",\"refresh_token\":\"r2\",\"expires_in\":3600}");
			settings.feTokenString = "old";
			settings.feRefreshTokenString = "r1";
			settings.feTokenExpires = utils.currentTimeSeconds() + 600;
			CramClient.refreshToken();
			assertEquals(0, server.requests.size());
			assertEquals("old", settings.feTokenString);

			settings.feTokenExpires = utils.currentTimeSeconds() + 30;
			CramClient.refreshToken();
			assertTrue(server.requests.get(0).text().contains("refresh_token=r1"));
			assertEquals("new", settings.feTokenString);
			assertEquals("r2", settings.feRefreshTokenString);
			assertTrue(settings.feTokenExpires > utils.currentTimeSeconds() + 3000);

			// The user's sets are asked for with the renewed token.
			settings.feUser = "ann";
			server.answer("GET", "/api.cram.com/v2/users/ann/sets", "{\"sets\":[],\"favorites\":{\"sets\":[]}}");
			assertEquals(null, CramClient.fetchSets(2).error);
			assertTrue(server.requests.get(1).query.contains("page=2"));
		} finally {
			server.stop();
		}
	}
}
