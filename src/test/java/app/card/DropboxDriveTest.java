package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cloud.CloudFile;
import app.settings.AppSettings;
import app.settings.AppUtils;
import data.HttpResponse;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxDriveTest {
	@Test
	public void listsExportsAndReadsDeckFilesThroughTheDropboxApi() throws Exception {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		AppUtils utils = AppUtils.getInstance();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			utils.putPrefString("ReplacementServer", server.getUrl());
			AppSettings.getInstance().syncConfig = new Preferences();
			SyncManager drive = new SyncManager(1, RuntimeEnvironment.getApplication());
			assertFalse(drive.isLoggedIn());
			utils.putPrefString("DropboxToken", "tok");
			assertTrue(drive.isLoggedIn());

			// A listing gives files and folders; the request names the folder without a trailing slash.
			server.answer("POST", "/api.dropboxapi.com/2/files/list_folder", "{\"entries\":[{\".tag\":\"file\",\"name\":\"Verbs.txt\","
					+ "\"id\":\"id:1\",\"size\":9,\"server_modified\":\"2024-05-01T10:20:30Z\"},{\".tag\":\"folder\",\"name\":\"Spanish\"}],\"has_more\":false}");
			HttpResponse listing = drive.listEntries("_Sync/");
			assertNull(listing.error);
			ArrayList<CloudFile> files = listing.files;
			assertEquals(2, files.size());
			assertEquals("Verbs.txt", files.get(0).name);
			assertFalse(files.get(0).isFolder);
			assertEquals(1714558830.0, files.get(0).modified, 0.5);
			assertTrue(files.get(1).isFolder);
			assertTrue(server.requests.get(0).text().contains("_Sync\""));

			// A deck exported as text is uploaded as it is; reading it back gives the text.
			assertNull(drive.exportFile("perro\tdog", "Verbs.txt", null, false));
			assertEquals("perro\tdog", server.requests.get(1).text());
			server.answer("POST", "/content.dropboxapi.com/2/files/download", "*\ttsv\tbasic\r\nperro\tdog");
			HttpResponse read = drive.readFileAsText("Verbs.txt", files.get(0));
			assertNull(read.error);
			assertTrue(read.body.contains("perro\tdog"));

			// A refused request is an error, and logging out ends the session.
			utils.putPrefString("ReplacementServer", server.getUrl() + "/nowhere");
			assertNotNull(drive.listEntries("").error);
			drive.logout();
			assertFalse(drive.isLoggedIn());
		} finally {
			server.stop();
		}
	}
}
