package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.elrarix.flashcards.Driver;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.Screens;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.card.CardItem;
import app.card.Deck2;
import app.card.QuizletApi;
import app.settings.AppSettings;
import app.settings.AppUtils;
import table.TableRow;

/** Quizlet: search, a set's detail, download and redownload, sign-in and the user's sets; each test in its own sandbox. */
@RunWith(RobolectricTestRunner.class)
public class QuizletCramTest {
	private Driver app;

	@After
	public void stop() {
		app.stop();
	}

	private static Deck2 deck(String name) {
		for (Deck2 deck : Deck2.listDecks(AppSettings.getInstance().getAllDecks(), true, false, true))
			if (deck.getName().equals(name))
				return deck;
		return null;
	}

	private static String cards(Deck2 deck) {
		StringBuilder text = new StringBuilder();
		for (CardItem card : deck.getCards())
			text.append(card.getFieldValue(0)).append('/').append(card.getFieldValue(1)).append(' ');
		return text.toString().trim();
	}

	/** A set someone made on Quizlet: terms "term/definition[/picture]" separated by commas. */
	private void putQuizletSet(int id, String title, String user, String visibility, String terms) {
		StringBuilder list = new StringBuilder();
		String[] pairs = terms.split(",");
		for (String pair : pairs)
			list.append(list.length() == 0 ? "" : ",").append("{\"term\":\"" + pair.split("/")[0] + "\",\"definition\":\"" + pair.split("/")[1] + "\""
					+ (pair.split("/").length > 2 ? ",\"image\":{\"url\":\"https://images.example/" + pair.split("/")[2] + "\"}" : "") + "}");
		app.server.put("/api.quizlet.com/2.0/sets/" + id, "{\"id\":" + id + ",\"title\":\"" + title + "\",\"created_by\":\"" + user + "\",\"description\":\"By " + user
				+ "\",\"visibility\":\"" + visibility + "\",\"created_date\":1700000000,\"term_count\":" + pairs.length + ",\"terms\":[" + list + "]}");
	}

	/** Types text into the screen's field with key, as a person does before leaving the field. */
	private void type(String key, String text) throws Exception {
		for (EditText field : Screens.all(app.top(), EditText.class))
			if (key.equals(((TableRow) field.getTag()).getKey())) {
				field.requestFocus();
				field.setText(text);
				field.clearFocus();
			}
		app.settle();
	}

	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void searchQuizletThenDownloadASetAndRedownloadIt() throws Exception {
		app = new Driver();
		// 200 sets about animals by bob (with ann's: two pages of 200), and one about food.
		for (int i = 1; i <= 200; i++)
			putQuizletSet(1000 + i, "Animals " + i, "bob", "public", i % 7 == 0 ? "a/b,c/d" : "a/b");
		putQuizletSet(101, "Spanish Animals", "ann", "public", "perro/dog/dog.png,gato/cat");
		// ann changed it after making it.
		app.server.put("/api.quizlet.com/2.0/sets/101", app.server.get("/api.quizlet.com/2.0/sets/101").replace("\"created_date\":1700000000", "\"created_date\":1700000000,\"modified_date\":1710000000"));
		putQuizletSet(102, "French Food", "ann", "public", "pain/bread");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		app.server.files.put("/images.example/dog.png", png.toByteArray());

		app.start();
		// A sync account with sync on (Settings → Sync → App Server): the search's rows are sets, with no sync mark.
		app.tap("Settings");
		app.tap("Sync");
		app.tap("App Server");
		app.tap("Create Account");
		type("Email", "ann@mail.example");
		type("Password", "pw1");
		type("Confirm Password", "pw1");
		Screens.tapRow(app.top(), row -> "Create Account".equals(row.getKey()));
		app.await(() -> AppSettings.getInstance().cloudEmail != null);
		Screens.tapRow(app.top(), row -> "Toggle Sync".equals(row.getKey()));
		assertTrue(AppSettings.getInstance().cloudSyncOn);
		for (int i = 0; i < 5 && !(app.top() instanceof DecksActivity); i++)
			app.back();
		// Add → Private Deck, deck code "unlockquizlet": the Quizlet row then opens the search.
		app.tap("Add");
		app.tap("Private Deck");
		app.tap("Deck Code");
		app.type("unlockquizlet");
		app.tap("Download Cards");
		assertEquals("Y", AppUtils.getInstance().getSetting("UnlockQuizlet"));
		QuizletActivity search = (QuizletActivity) app.tap("Quizlet");

		// An empty search sends nothing.
		app.type("");
		assertNull(app.server.last("/api.quizlet.com/2.0/search"));
		app.type("animals");
		app.await(() -> !AppSettings.getInstance().loading);
		assertEquals(200, search.results.size());
		app.tap("Show More");
		app.await(() -> !AppSettings.getInstance().loading);
		assertEquals("2", app.server.last("/api.quizlet.com/2.0/search").param("page"));
		ArrayList<String> shown = app.texts();
		assertTrue(shown.containsAll(Arrays.asList("Spanish Animals", "Animals 1", "201 / 201")) && !shown.contains("French Food") && !shown.contains("Show More"));

		// Options → Sort By Card Count: the search runs again, larger sets first.
		app.tap("Options");
		app.tap("Card Count");
		app.back();
		app.await(() -> !AppSettings.getInstance().loading);
		assertEquals(1, AppSettings.getInstance().quizletSortBy);
		assertEquals("1", app.server.last("/api.quizlet.com/2.0/search").param("page"));
		assertEquals("Animals 105", ((HashMap) search.results.get(0)).get("title"));

		// The set's detail: its cards and the picture's thumbnail; Download makes the deck.
		app.tap("Spanish Animals");
		app.await(() -> !AppSettings.getInstance().loading);
		assertTrue(app.texts().containsAll(Arrays.asList("perro", "By ann", "ann", "dog", "gato", "cat", "2 Cards")));
		// Updated is the date of ann's change, not of the set's making.
		assertTrue(app.texts().contains(AppUtils.getInstance().formatDate(1710000000, 1)) && !app.texts().contains(AppUtils.getInstance().formatDate(1700000000, 1)));
		app.await(() -> app.server.last("/images.example/dog.png") != null);
		app.tap("Download");
		app.await(() -> "Would you like to return to the main screen?".equals(Driver.alert()));
		assertEquals("perro/dog gato/cat", cards(deck("Spanish Animals")));
		assertEquals("Q:101", deck("Spanish Animals").getDeckCode());
		app.press("Yes");
		for (int i = 0; i < 5 && !(app.top() instanceof DecksActivity); i++)
			app.back();
		assertTrue(app.texts().contains("Spanish Animals"));

		// ann adds a card on Quizlet; Edit → the deck → Download / Update brings it in.
		putQuizletSet(101, "Spanish Animals", "ann", "public", "perro/dog,gato/cat,pato/duck");
		app.tap("Edit");
		app.tap("Spanish Animals");
		app.tap("Download / Update");
		assertEquals("Your existing cards will be replaced.\n(Card streaks will be maintained.)", Driver.alert());
		app.press("Yes");
		app.await(() -> cards(deck("Spanish Animals")).equals("perro/dog gato/cat pato/duck"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.b")
	public void signInToQuizletShowsTheUsersSetsAndLogOutForgetsThem() throws Exception {
		app = new Driver();
		putQuizletSet(101, "Spanish Animals", "ann", "public", "perro/dog");
		putQuizletSet(102, "Diary", "ann", "only_me", "hoy/today");
		putQuizletSet(103, "Verbs", "bob", "public", "ir/go");
		app.server.put("/api.quizlet.com/2.0/users/ann/favorites", "[103]");
		app.start();
		// No row of the app opens the Quizlet library (mode 0); it is opened as its handler does.
		AppUtils.getInstance().setArgs(0);
		app.top().startActivity(new Intent(app.top(), QuizletActivity.class));
		app.settle();
		app.tap("my Quizlet.com sets");
		// No user yet: the Set User screen opens; Login opens Quizlet's sign-in page in the browser.
		app.tap("Login");
		Uri authorize = app.external.getData();
		assertTrue(authorize.toString().startsWith("https://quizlet.com/authorize/?response_type=code&client_id=flashcardslite"));

		// The browser: the sign-in page, ann signs in, the redirect comes back to the app with the state and a code.
		String page = new String(new URL(app.server.getUrl() + "/quizlet.com/authorize/?" + authorize.getEncodedQuery() + "&user=ann").openStream().readAllBytes(), StandardCharsets.UTF_8);
		Uri redirect = Uri.parse(page.replaceAll("(?s).*url=([^\"]*)\".*", "$1"));
		assertEquals(authorize.getQueryParameter("state"), redirect.getQueryParameter("state"));
		ActivityController<?> login = app.stack.get(app.stack.size() - 1);
		login.pause().stop();
		login.newIntent(new Intent(Intent.ACTION_VIEW, redirect)).restart().start().resume();
		app.settle();
		// Back on Set User, Done: the code is traded for the token and ann's sets load.
		app.tap("Done");
		app.await(() -> !AppSettings.getInstance().loading && AppSettings.getInstance().quizletTokenString != null);
		assertEquals("ann", AppSettings.getInstance().quizletUser);
		assertTrue(app.server.last("/api.quizlet.com/oauth/token").text().contains("code=" + redirect.getQueryParameter("code")));
		assertEquals("[My Quizlet Sets, My Sets, Diary, 1, Spanish Animals, 1, My Favorites, Verbs, 1, Set User, Powered by Quizlet.com, My Quizlet Sets]", app.texts().toString());
		// The code is good once only.
		assertTrue(QuizletApi.requestToken(redirect.getQueryParameter("code")).error != null);

		// The export's upload (no row of this edition offers Export to Quizlet): the deck's cards go as the new set's terms.
		com.elrarix.flashcards.features.library.SharedLibraryTest.capitals();
		assertNull(new app.card.CloudExporter().uploadToQuizlet(deck("Capitals"), 0));
		String set = app.server.get("/api.quizlet.com/2.0/sets/" + deck("Capitals").getQuizletId());
		assertTrue(set, set.contains("{\"term\":\"Peru\",\"definition\":\"Lima\"}") || set.contains("{\"definition\":\"Lima\",\"term\":\"Peru\"}"));

		// Set User → Logout: the token and user are forgotten.
		app.tap("Set User");
		app.tap("Logout");
		assertNull(AppSettings.getInstance().quizletTokenString);
		assertNull(AppSettings.getInstance().quizletUser);
	}
}
