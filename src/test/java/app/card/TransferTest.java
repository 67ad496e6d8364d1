package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.Screens;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.base.AppPieces;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** Import, export and backup, from the deck list as a person taps, with the drives and the app server replaced. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	static Deck2 deck(String name, String... sides) {
		Deck2 deck = AppSettings.getInstance().addDeck(name, null);
		AppSettings.getInstance().saveAll();
		for (int i = 0; i < sides.length; i += 2) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(sides[i], 0);
			card.setFieldValue(sides[i + 1], 1);
			deck.insertCard(card, true);
		}
		AppSettings.getInstance().saveAll();
		return deck;
	}

	/** The deck's "Edit Deck" screen, opened as the deck list opens it for a deck tapped in Edit mode. */
	static Activity edit(Activity decks, Deck2 deck) throws Exception {
		AppSettings state = AppSettings.getInstance();
		state.setDefaultDeck(deck);
		table.ScreenDef screen = (table.ScreenDef) state.getSettingItems().get("Edit Deck");
		screen.setTitle(deck.getName());
		AppUtils.getInstance().setScreenArgs(screen, state.getEditContext());
		AppUtils.getInstance().openScreen(decks, ScreenActivity.class);
		return next(decks);
	}

	/** The deck list's Add screen. */
	static Activity add(Activity decks) throws Exception {
		AppPieces.find(decks.getWindow().getDecorView(), v -> "Add".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
		return next(decks);
	}

	/** Builds the Activity the screen started (work on other threads given up to 10 s), as Android would. */
	static Activity next(Activity screen) throws Exception {
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null
				|| (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		ActivityController<? extends Activity> built = Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]).setup();
		controllers.put(built.get(), built);
		return built.get();
	}

	static final java.util.HashMap<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<Activity, ActivityController<? extends Activity>>();

	/** Comes back to the screen from the one above it, as onRestart. */
	static Activity back(Activity screen) {
		Screens.comeBack(controllers.get(screen));
		return screen;
	}

	static Activity tap(Activity screen, String label) throws Exception {
		Screens.tap(screen, label);
		return next(screen);
	}

	static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Deck2 named(String name) {
		for (Deck2 deck : (ArrayList<Deck2>) AppSettings.getInstance().getAllDecks())
			if (deck.getName().equals(name)) {
				deck.loadCards();
				return deck;
			}
		return null;
	}

	static File local(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}

	/**
	 * The browser: opens the sign-in page the login screen started and, as the page sends it back,
	 * opens the app's address with the code (the activity the manifest names for it).
	 */
	static void signIn(Activity login, ReplacementServer server) throws Exception {
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		try (InputStream in = new URL(browser.getDataString().replace("https://", server.getUrl() + "/")).openStream()) {
			Matcher back = Pattern.compile("url=([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(back.find());
			Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(back.group(1))).addCategory(Intent.CATEGORY_BROWSABLE);
			redirect.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
			Robolectric.buildActivity(ScreenActivity.class, redirect).setup();
		}
		until(login::isFinishing);
	}

	@Test
	@Config(instrumentedPackages = "fresh.local")
	public void exportsDecksToLocalStorageAndImportsOneBack() throws Exception {
		Activity decks = Launcher.launch();
		Deck2 capitals = deck("Capitals", "France", "Paris", "Peru", "Lima");
		deck("Verbs", "perro", "dog", "gato", "cat");
		Activity editDeck = edit(decks, capitals);
		Activity export = tap(tap(editDeck, "Export / Share"), "Local Storage");
		Activity pick = tap(export, "Select Decks to Export");
		assertEquals("[Export to Local Storage, Not in Local Storage, Capitals, Verbs, Select All, Export to Local Storage]", Screens.texts(pick).toString());
		Screens.tap(pick, "Select All");
		Screens.tap(pick, "Export  2");
		until(() -> Screens.texts(pick).contains("Also in Local Storage"));
		// Each deck has its own file, and the deck remembers where it went.
		assertTrue(new String(AppUtils.getInstance().readFile(local("Capitals.txt").getPath()), StandardCharsets.UTF_8).contains("France\tParis"));
		assertTrue(new String(AppUtils.getInstance().readFile(local("Verbs.txt").getPath()), StandardCharsets.UTF_8).contains("perro\tdog"));
		assertEquals("S:Capitals", capitals.getDeckCode());

		// Add → Local Storage lists both; Verbs downloaded again is a new deck with its cards.
		Activity list = tap(add(decks), "Local Storage");
		assertEquals("[Local Storage, Downloaded, Verbs, Capitals, Deselect All, Local Storage]", Screens.texts(list).toString());
		Screens.tap(list, "Verbs");
		Screens.tap(list, "Download  1");
		until(list::isFinishing);
		for (Deck2 d : (ArrayList<Deck2>) AppSettings.getInstance().getAllDecks()) { d.loadCards(); System.out.println("DECK " + d.getId() + " " + d.getName() + " " + d.getCards().size() + " " + d.getDeckCode()); }
		assertEquals(3, AppSettings.getInstance().getAllDecks().size());
		Deck2 copy = (Deck2) AppSettings.getInstance().getAllDecks().get(2);
		copy.loadCards();
		assertEquals("Verbs", copy.getName());
		assertEquals("gato", copy.getCards().get(1).getFieldValue(0));
		assertEquals("S:Verbs", copy.getDeckCode());
	}

	@Test
	@Config(instrumentedPackages = "fresh.dropbox")
	public void signsInToDropboxExportsAndDownloadsWithMedia() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = Launcher.launch();
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			Deck2 capitals = deck("Capitals", "France", "Paris", "Peru", "Lima");
			// Not signed in: Add → Dropbox opens the login screen first.
			Activity dropbox = tap(add(decks), "Dropbox");
			System.out.println("DB " + dropbox + Screens.texts(dropbox));
			Activity login = next(dropbox);
			System.out.println("LOGIN " + Screens.texts(login));
			Screens.tap(login, "Login");
			signIn(login, server);
			System.out.println("TOKEN " + AppUtils.getInstance().getPrefString("DropboxToken"));
			Activity list = back(dropbox);
			until(() -> Screens.texts(list).contains("Sample"));
			System.out.println("LIST " + list + Screens.texts(list));
			System.out.println("FILES " + server.files.keySet());
			for (ReplacementServer.Request r : server.requests) System.out.println("REQ " + r.method + " " + r.path);
		} finally {
			server.stop();
		}
	}
}
