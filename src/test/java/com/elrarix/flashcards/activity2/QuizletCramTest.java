package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** Quizlet and Cram: search, a set's detail, download and redownload, sign-in; each test in its own sandbox. */
@RunWith(RobolectricTestRunner.class)
public class QuizletCramTest {
	private final ReplacementServer server = start();

	private static ReplacementServer start() {
		try {
			ReplacementServer server = new ReplacementServer(0, null);
			RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl()).commit();
			return server;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Runs the main looper until done says so (work on other threads included), at most 10 s. */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static EditText field(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (field(((ViewGroup) view).getChildAt(i)) != null)
				return field(((ViewGroup) view).getChildAt(i));
		return null;
	}

	/** Types text into the screen's text field and presses Done. */
	static void type(Activity screen, String text) {
		EditText edit = field(screen.getWindow().getDecorView());
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final HashMap<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** Taps label and builds the Activity that the tap started. */
	public static Activity open(Activity screen, String label) throws Exception {
		shadowOf(screen).clearNextStartedActivities();
		Screens.tap(screen, label);
		Intent next = Screens.started(screen);
		assertNotNull("nothing opened by " + label, next);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Closes the screen on top and comes back to screen, as onRestart. */
	public static void back(Activity top, Activity screen) {
		top.finish();
		Instrumentation steps = new Instrumentation();
		steps.callActivityOnPause(screen);
		steps.callActivityOnStop(screen);
		steps.callActivityOnRestart(screen);
		steps.callActivityOnStart(screen);
		steps.callActivityOnResume(screen);
		shadowOf(Looper.getMainLooper()).idle();
	}


	static Deck2 deck(String name) {
		for (Deck2 deck : Deck2.listDecks(AppSettings.getInstance().getAllDecks(), true, false, true))
			if (deck.getName().equals(name))
				return deck;
		return null;
	}

	static String cards(Deck2 deck) {
		StringBuilder text = new StringBuilder();
		for (CardItem card : deck.getCards())
			text.append(card.getFieldValue(0)).append('/').append(card.getFieldValue(1)).append(' ');
		return text.toString().trim();
	}

	static void press(String button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button.equals("Yes") || button.equals("OK") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private void putQuizletSet(int id, String title, String user, String terms) {
		StringBuilder list = new StringBuilder();
		String[] pairs = terms.split(",");
		for (String pair : pairs)
			if (pair.length() > 0)
				list.append(list.length() == 0 ? "" : ",").append("{\"term\":\"" + pair.split("/")[0] + "\",\"definition\":\"" + pair.split("/")[1] + "\""
						+ (pair.split("/").length > 2 ? ",\"image\":{\"url\":\"https://images.example/" + pair.split("/")[2] + "\"}" : "") + "}");
		server.put("/api.quizlet.com/2.0/sets/" + id, "{\"id\":" + id + ",\"title\":\"" + title + "\",\"created_by\":\"" + user + "\",\"description\":\"By " + user
				+ "\",\"created_date\":1700000000,\"term_count\":" + (terms.length() == 0 ? 0 : pairs.length) + ",\"terms\":[" + list + "]}");
	}

	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void searchQuizletThenDownloadASetAndRedownloadIt() throws Exception {
		// Sets that people made on Quizlet: 201 about animals (two pages of 200), one about food.
		for (int i = 1; i <= 200; i++)
			putQuizletSet(1000 + i, "Animals " + i, "bob", i % 7 == 0 ? "a/b,c/d" : "a/b");
		putQuizletSet(101, "Spanish Animals", "ann", "perro/dog/dog.png,gato/cat");
		putQuizletSet(102, "French Food", "ann", "pain/bread");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.files.put("/images.example/dog.png", png.toByteArray());

		Activity decks = Launcher.launch();
		// Add → Private Deck, deck code "unlockquizlet": the Quizlet row then opens the search.
		Activity add = open(decks, "Add");
		Activity privateDeck = open(add, "Private Deck");
		type(open(privateDeck, "Deck Code"), "unlockquizlet");
		Screens.tap(privateDeck, "Download Cards");
		assertEquals("Y", AppUtils.getInstance().getSetting("UnlockQuizlet"));
		Activity search = open(add, "Quizlet");
		assertTrue(search instanceof QuizletActivity);

		// An empty search sends nothing.
		type(search, "");
		assertNull(server.last("/api.quizlet.com/2.0/search"));
		type(search, "animals");
		await(() -> !AppSettings.getInstance().loading);
		assertEquals(200, ((QuizletActivity) search).results.size());
		Screens.tap(search, "Show More");
		await(() -> !AppSettings.getInstance().loading);
		assertEquals("2", server.last("/api.quizlet.com/2.0/search").param("page"));
		ArrayList<String> shown = Screens.texts(search);
		assertTrue(shown.containsAll(Arrays.asList("Animals 1", "Spanish Animals", "201 / 201")) && !shown.contains("French Food") && !shown.contains("Show More"));

		// Options → Sort By Card Count: the search runs again, larger sets first.
		Activity options = open(search, "Options");
		Screens.tap(options, "Card Count");
		assertEquals(1, AppSettings.getInstance().quizletSortBy);
		back(options, search);
		await(() -> !AppSettings.getInstance().loading);
		assertEquals("Animals 105", ((HashMap) ((QuizletActivity) search).results.get(0)).get("title"));
		assertEquals("1", server.last("/api.quizlet.com/2.0/search").param("page"));

		// The set's detail: its cards and the picture's thumbnail; Download makes the deck.
		Activity set = open(search, "Spanish Animals");
		await(() -> !AppSettings.getInstance().loading);
		assertTrue(Screens.texts(set).containsAll(Arrays.asList("perro", "By ann", "ann", "dog", "gato", "cat", "2 Cards")));
		await(() -> server.last("/images.example/dog.png") != null);
		Screens.tap(set, "Download");
		await(() -> "Would you like to return to the main screen?".equals(alert()));
		Deck2 deck = deck("Spanish Animals");
		assertEquals("perro/dog gato/cat", cards(deck));
		assertEquals("Q:101", deck.getDeckCode());
		press("Yes");
		assertTrue(set.isFinishing());
		back(set, decks);

		// ann adds a card on Quizlet; Edit → the deck → Download / Update brings it in.
		putQuizletSet(101, "Spanish Animals", "ann", "perro/dog,gato/cat,pato/duck");
		Screens.tap(decks, "Edit");
		Activity options2 = open(decks, "Spanish Animals");
		Screens.tap(options2, "Download / Update");
		assertEquals("Your existing cards will be replaced.\n(Card streaks will be maintained.)", alert());
		press("Yes");
		await(() -> cards(deck("Spanish Animals")).equals("perro/dog gato/cat pato/duck"));
	}
}
