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

	/** Types value into the screen's edit row label, as its text editor hands it back. */
	static void type(Activity screen, String label, String value) throws Exception {
		Screens.tap(screen, label);
		shadowOf(screen).getNextStartedActivity();
		listener.ItemListener editor = (listener.ItemListener) AppUtils.getInstance().getPassedData().get(4);
		editor.applyValue((table.MenuItem) AppUtils.getInstance().getPassedData().get(0), value, (ScreenActivity) screen);
		AppUtils.getInstance().getPassedData().clear();
	}

	/** The message of the last alert shown. */
	static String message() {
		shadowOf(Looper.getMainLooper()).idle();
		return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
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
	public static void signIn(Activity login, ReplacementServer server) throws Exception {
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
		// Peru has notes of its own; the cards are read back from the database, as after a restart.
		capitals.getCards().get(1).setNotes("Andes");
		capitals.getCards().get(1).saveData();
		capitals.loadCards();
		assertTrue(capitals.getCards().get(1).getSortText().startsWith("Peru\tLima"));
		Activity editDeck = edit(decks, capitals);
		Activity export = tap(tap(editDeck, "Export / Share"), "Local Storage");
		Activity pick = tap(export, "Select Decks to Export");
		// The deck whose Export / Share was opened comes chosen.
		assertEquals("[Export to Local Storage, Not in Local Storage, Capitals, Verbs, Select All, Export  1, Export to Local Storage]", Screens.texts(pick).toString());
		Screens.tap(pick, "Select All");
		Screens.tap(pick, "Export  2");
		until(() -> Screens.texts(pick).contains("Also in Local Storage"));
		// Each deck has its own file, and the deck remembers where it went.
		// Each card line carries its own notes and no other card's text.
		String[] lines = new String(AppUtils.getInstance().readFile(local("Capitals.txt").getPath()), StandardCharsets.UTF_8).split("\r?\n");
		assertEquals("France\tParis\t|Peru\tLima\tAndes", lines[2] + "|" + lines[3]);
		assertTrue(new String(AppUtils.getInstance().readFile(local("Verbs.txt").getPath()), StandardCharsets.UTF_8).contains("perro\tdog"));
		assertEquals("S:Capitals", capitals.getDeckCode());
		controllers.get(pick).pause().stop();

		// By e-mail as Excel: both decks chosen, in one .zip of workbooks that read back row by row.
		Activity email = tap(tap(edit(decks, capitals), "Export / Share"), "Email");
		Activity chosen = tap(email, "Decks to Export");
		Screens.tap(chosen, "Verbs");
		controllers.get(chosen).pause().stop();
		type(email, "Format", "Excel");
		Screens.tap(email, "Export");
		Intent chooser = shadowOf(email).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(attached.toString(), attached.getPath().endsWith("Flashcards.zip"));
		File sheets = new File(AppSettings.getInstance().getDataPath() + "Temp/Email/");
		assertTrue(java.util.Arrays.asList(sheets.list()).containsAll(java.util.Arrays.asList("Capitals.xlsx", "Verbs.xlsx", "Flashcards.zip")));
		data.HttpResponse sheet = new ExcelConverter().readSheet(new File(sheets, "Verbs.xlsx").getPath());
		assertTrue(sheet.body, sheet.body.contains("perro\tdog\t\ngato\tcat\t\n"));
		// A file that is no workbook is an error, not an empty deck.
		assertTrue(new ExcelConverter().readSheet(local("Verbs.txt").getPath()).error != null);

		// Add → Local Storage lists both; Verbs downloaded again is a new deck with its cards.
		Activity list = tap(add(decks), "Local Storage");
		assertEquals("[Local Storage, Downloaded, Verbs, Capitals, Deselect All, Local Storage]", Screens.texts(list).toString());
		Screens.tap(list, "Verbs");
		Screens.tap(list, "Download  1");
		until(list::isFinishing);
		assertEquals(3, AppSettings.getInstance().getAllDecks().size());
		Deck2 copy = (Deck2) AppSettings.getInstance().getAllDecks().get(2);
		copy.loadCards();
		assertEquals("Verbs", copy.getName());
		assertEquals("gato", copy.getCards().get(1).getFieldValue(0));
		assertEquals("S:Verbs", copy.getDeckCode());

		// Capitals alone by e-mail as text with its statistics (Peru/Lima answered 4 times right, once wrong, streak 3);
		// the file, opened on another device, gives them back.
		CardItem peru = named("Capitals").getCards().get(1);
		peru.setCorrectCount(4, 0);
		peru.setIncorrectCount(1, 0);
		peru.setStreak(3, 0);
		peru.saveData();
		Activity stats = tap(tap(edit(decks, capitals), "Export / Share"), "Email");
		Screens.tap(stats, "Export Statistics");
		type(stats, "Format", "Text");
		Screens.tap(stats, "Export");
		Intent text = shadowOf(stats).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Capitals", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(((Uri) text.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Temp/Email/Capitals.txt"));
		String sent = new String(AppUtils.getInstance().readFile(sheets.getPath() + "/Capitals.txt"), StandardCharsets.UTF_8);
		assertTrue(sent, sent.contains("*\tcard-stats\t1\t0,3,4,1,"));
		assertEquals(null, AppSettings.getInstance().getRandom().importFromFile(sheets.getPath() + "/Capitals.txt", null));
		Deck2 received = (Deck2) AppSettings.getInstance().getAllDecks().get(3);
		received.loadCards();
		assertEquals(3, received.getCards().get(1).getStreak(0));
		assertEquals(5, received.getCards().get(1).getTotalCount(0));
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
			Activity login = next(dropbox);
			Screens.tap(login, "Login");
			signIn(login, server);
			assertEquals("t1dropbox", AppUtils.getInstance().getPrefString("DropboxToken"));
			// The access token has expired by the time the list loads: the refresh token gets a new one.
			AppUtils.getInstance().putPrefString("DropboxToken", "expired");
			// Back on the list: the empty folder gets the sample decks and their picture.
			Activity list = back(dropbox);
			until(() -> Screens.texts(list).contains("Sample"));
			assertEquals("[Dropbox, Put your .txt or .xlsx files to import in the folder: /Dropbox/Apps/Flashcards Deluxe Lite/, Not downloaded, Sample with Picture, Sample with Picture, Sample, Select All, Dropbox]",
					Screens.texts(list).toString());
			assertTrue(server.files.containsKey("/dropbox/Sample with Picture Media/Pic on Side 1.jpg"));
			assertEquals("t3dropbox", AppUtils.getInstance().getPrefString("DropboxToken"));
			list.finish();

			// Export Capitals: the file and the deck's code.
			Activity pick = tap(tap(tap(edit(decks, capitals), "Export / Share"), "Dropbox"), "Select Decks to Export");
			until(() -> Screens.texts(pick).contains("Capitals"));
			Screens.tap(pick, "Export  1");
			until(() -> Screens.texts(pick).contains("Also in Dropbox"));
			assertTrue(server.get("/dropbox/Capitals.txt").contains("France\tParis"));
			assertEquals("D:Capitals", capitals.getDeckCode());

			// A deck someone put in a folder, with its picture: downloaded with its media.
			server.put("/dropbox/Spanish/Colors.txt", "*\tcolumns\tText 1\tText 2\tPicture 1\r\nrojo\tred\tred.jpg\r\n");
			server.files.put("/dropbox/Spanish/Colors Media/red.jpg", new byte[] {1, 2, 3});
			Activity root = tap(add(decks), "Dropbox");
			until(() -> Screens.texts(root).contains("Spanish"));
			Activity spanish = tap(root, "Spanish");
			until(() -> Screens.texts(spanish).contains("Colors"));
			Screens.tap(spanish, "Colors");
			Screens.tap(spanish, "Download  1");
			until(spanish::isFinishing);
			Deck2 colors = named("Colors");
			assertEquals("red", colors.getCards().get(0).getFieldValue(1));
			assertEquals("D:Spanish/Colors", colors.getDeckCode());
			assertTrue(new File(colors.getMediaPath(false) + "red.jpg").isFile());

			// Capitals changed on Dropbox (another device): Download / Update replaces its cards, after a backup.
			server.put("/dropbox/Capitals.txt", "*\tdeck-name\tCapitals\r\nFrance\tParis\r\nPeru\tLima\r\nChile\tSantiago\r\n");
			Activity update = tap(edit(decks, capitals), "Download / Update");
			until(() -> Screens.texts(update).contains("Capitals"));
			assertEquals("[Decks to Update, Also in Dropbox, Capitals, Deselect All, Update  1, Decks to Update]", Screens.texts(update).toString());
			Screens.tap(update, "Update  1");
			until(update::isFinishing);
			capitals.loadCards();
			assertEquals("Santiago", capitals.getCards().get(2).getFieldValue(1));
			assertTrue(server.get("/dropbox/Backups/Deck Before Update/Capitals.txt").contains("Peru\tLima"));

			// Encrypted export (the "Enable Encrypted Export" option on) goes to its own dated folder, and downloads back.
			AppSettings.getInstance().encryptedExport = true;
			Activity encrypt = tap(tap(edit(decks, capitals), "Export / Share"), "Dropbox");
			Screens.tap(encrypt, "Encrypt");
			Activity chosen = tap(encrypt, "Select Decks to Export");
			until(() -> Screens.texts(chosen).contains("Export  1"));
			assertTrue(Screens.texts(chosen).contains("Encrypt"));
			Screens.tap(chosen, "Export  1");
			until(() -> server.files.keySet().stream().anyMatch(path -> path.endsWith("/Capitals__e.txt")));
			String sealed = server.files.keySet().stream().filter(path -> path.endsWith("/Capitals__e.txt")).findFirst().get();
			assertTrue(sealed, sealed.matches("/dropbox/Encrypted \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d/Capitals__e.txt"));
			assertTrue(!server.get(sealed).contains("Paris"));
			String folder = sealed.substring("/dropbox/".length(), sealed.lastIndexOf('/'));
			Activity top = tap(add(decks), "Dropbox");
			until(() -> Screens.texts(top).contains(folder));
			Activity inside = tap(top, folder);
			until(() -> Screens.texts(inside).size() > 4);
			Screens.tap(inside, Screens.texts(inside).get(2));
			Screens.tap(inside, "Download  1");
			until(inside::isFinishing);
			Deck2 opened = (Deck2) AppSettings.getInstance().getAllDecks().get(AppSettings.getInstance().getAllDecks().size() - 1);
			opened.loadCards();
			assertEquals("Paris", opened.getCards().get(0).getFieldValue(1));

			// The list's settings button → Logout: signed out.
			Activity again = tap(add(decks), "Dropbox");
			Activity options = tap(again, "Settings");
			Screens.tap(options, "Logout");
			assertEquals(null, AppUtils.getInstance().getPrefString("DropboxToken"));
			assertEquals(null, AppUtils.getInstance().getPrefString("DropboxRefreshToken"));
			assertTrue(Screens.texts(options).contains("Login  (root folder)"));
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.onedrive")
	public void signsInToOneDriveDownloadsTheSampleWithItsPictureAndExports() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = Launcher.launch();
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			Deck2 capitals = deck("Capitals", "France", "Paris", "Peru", "Lima");
			Activity onedrive = tap(add(decks), "OneDrive");
			Activity login = next(onedrive);
			// The person declines on the sign-in page: the browser comes back with the refusal, which is shown.
			Screens.tap(login, "Login");
			Uri page = shadowOf(login).getNextStartedActivity().getData();
			Robolectric.buildActivity(ScreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("redirect_uri")
					+ "?error=access_denied&error_description=The+user+has+denied+access."))).create().destroy();
			back(login);
			until(() -> "The user has denied access.".equals(message()));
			assertEquals("The user has denied access.", message());
			assertTrue(!login.isFinishing());
			Screens.tap(login, "Login");
			signIn(login, server);
			Activity list = back(onedrive);
			until(() -> Screens.texts(list).contains("Sample"));
			// The sample with a picture: its header row names the columns, its picture comes from "Sample with Picture Media/".
			Screens.tap(list, "Sample with Picture");
			Screens.tap(list, "Download  1");
			until(list::isFinishing);
			Deck2 sample = named("Sample with Picture");
			assertEquals(1, sample.getCards().size());
			assertEquals("Pic on Side 1.jpg", sample.getCards().get(0).getImageName(0));
			assertTrue(new File(sample.getMediaPath(false) + "Pic on Side 1.jpg").isFile());
			assertEquals("O:Sample with Picture", sample.getDeckCode());

			// Edit Deck → Export / Share → OneDrive: Capitals is chosen, goes up as a file and keeps its code.
			Activity pick = tap(tap(tap(edit(decks, capitals), "Export / Share"), "OneDrive"), "Select Decks to Export");
			until(() -> Screens.texts(pick).contains("Export  1"));
			Screens.tap(pick, "Export  1");
			until(() -> server.files.containsKey("/onedrive/Capitals.txt"));
			assertTrue(server.get("/onedrive/Capitals.txt").contains("Peru\tLima"));
			assertEquals("O:Capitals", capitals.getDeckCode());
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.server")
	public void exportsToTheAppServerAndAddsItBackAsAPrivateDeck() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = Launcher.launch();
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			Deck2 capitals = deck("Capitals", "France", "Paris", "Peru", "Lima");
			Activity export = tap(tap(edit(decks, capitals), "Export / Share"), "App Server");
			// No code yet: the code's own message.
			Screens.tap(export, "Export");
			assertTrue(message(), message().startsWith("Please enter a deck code."));
			type(export, "Deck Code", "capitals1");
			Screens.tap(export, "Export");
			until(() -> message().contains("capitals1"));
			assertEquals("Deck code: capitals1", message());
			assertTrue(server.get("/flashcards.example/Deck/capitals1").contains("France\tParis"));

			// Add → Private Deck: an empty code is refused, a font code ignored, the unlock code kept as a setting.
			Activity add = add(decks);
			Activity privateDeck = tap(add, "Private Deck");
			Screens.tap(privateDeck, "Download Cards");
			assertEquals("Please enter a deck code.", message());
			type(privateDeck, "Deck Code", "Noto.ttf");
			Screens.tap(privateDeck, "Download Cards");
			type(privateDeck, "Deck Code", "capitals1");
			Screens.tap(privateDeck, "Download Cards");
			until(privateDeck::isFinishing);
			assertEquals(2, server.requests.size());
			Deck2 copy = (Deck2) AppSettings.getInstance().getAllDecks().get(AppSettings.getInstance().getAllDecks().size() - 1);
			copy.loadCards();
			assertEquals("Capitals", copy.getName());
			assertEquals("Lima", copy.getCards().get(1).getFieldValue(1));
			assertEquals("capitals1", copy.getDeckCode());

			// The deck changed on the server (exported again from another device): Download / Update → Replace, then Append.
			server.put("/flashcards.example/Deck/capitals1", "*\tdeck-name\tCapitals\r\nFrance\tParis\r\nPeru\tLima\r\nChile\tSantiago\r\n");
			Activity existing = tap(edit(decks, copy), "Download / Update");
			Screens.tap(existing, "Replace All Cards");
			assertEquals("Source deck code: capitals1", message());
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			until(existing::isFinishing);
			copy.loadCards();
			assertEquals(3, copy.getCards().size());
			existing = tap(edit(decks, copy), "Download / Update");
			Screens.tap(existing, "Append");
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			until(existing::isFinishing);
			copy.loadCards();
			assertEquals(6, copy.getCards().size());

			// A deck added by its address on the web (a file someone put there), then changed there: Replace (its picture folder kept).
			server.put("/decks.example/shared/Spanish.txt", "perro\tdog\r\ngato\tcat\r\n");
			Activity byUrl = tap(add(decks), "Private Deck");
			type(byUrl, "Deck Code", "https://decks.example/shared/Spanish.txt");
			Screens.tap(byUrl, "Download Cards");
			until(byUrl::isFinishing);
			Deck2 spanish = named("Spanish");
			assertEquals("https://decks.example/shared/Spanish.txt", spanish.getDeckCode());
			assertEquals("cat", spanish.getCards().get(1).getFieldValue(1));
			AppUtils.getInstance().writeFile(new byte[] {1}, spanish.getMediaPath(true) + "dog.jpg");
			server.put("/decks.example/shared/Spanish.txt", "perro\tdog\r\ngato\tcat\r\npato\tduck\r\n");
			Activity again = tap(edit(decks, spanish), "Download / Update");
			Screens.tap(again, "Replace All Cards");
			assertEquals("Source deck code: https://decks.example/shared/Spanish.txt", message());
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(message().startsWith("If a picture or sound file is to be downloaded and the file name already exists"));
			org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			until(again::isFinishing);
			spanish.loadCards();
			assertEquals("duck", spanish.getCards().get(2).getFieldValue(1));
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.google")
	public void signsInToGoogleDriveAndDownloadsASampleSheet() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = Launcher.launch();
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			Activity google = tap(add(decks), "Google Drive");
			Activity login = next(google);
			Screens.tap(login, "Login");
			signIn(login, server);
			Activity list = back(google);
			until(() -> Screens.texts(list).contains("Sample"));
			assertEquals("[Google, Put your Google Sheets or .xlsx files in the folder: /Flashcards Deluxe/, Not downloaded, Sample, Sample with Picture, Tutorial, Select All, Google]", Screens.texts(list).toString());
			assertTrue(server.files.containsKey("/googledrive/Flashcards Deluxe/Sample with Picture Media/Pic on Side 1.jpg"));
			Screens.tap(list, "Sample");
			Screens.tap(list, "Download  1");
			until(list::isFinishing);
			Deck2 sample = named("Sample");
			assertEquals("answer 2", sample.getCards().get(1).getFieldValue(1));
			assertEquals("G:Sample", sample.getDeckCode());
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.backup")
	public void backsUpToOneDriveAndRestoresTheBackup() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = Launcher.launch();
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			Deck2 capitals = deck("Capitals", "France", "Paris", "Peru", "Lima");
			AppUtils.getInstance().writeFile(new byte[] {1, 2}, capitals.getMediaPath(true) + "map.jpg");
			// Edit → Backup opens Backup / Restore; the location is OneDrive, whose login comes first.
			AppSettings state = AppSettings.getInstance();
			state.getBackupState();
			AppUtils.getInstance().setScreenArgs(state.getSettingItems().get("Backup / Restore"), state.getBackupState().getSettingsGroup());
			AppUtils.getInstance().openScreen(decks, ScreenActivity.class);
			Activity backup = next(decks);
			type(backup, "Backup Location", "OneDrive");
			Activity login = tap(backup, "Full Backup");
			Screens.tap(login, "Login");
			signIn(login, server);
			Activity full = tap(backup, "Full Backup");
			// The Backup button (the title reads Backup too).
			Screens.tap(full, "Backup Media");
			Screens.tapRow(full, row -> row.getSection() == 1 && row.getRowIndex() == 0);
			until(() -> server.files.keySet().stream().anyMatch(path -> path.startsWith("/onedrive/Backups/Flashcards ")));
			String saved = server.files.keySet().stream().filter(path -> path.startsWith("/onedrive/Backups/Flashcards ")).findFirst().get();
			until(() -> server.files.containsKey("/onedrive/Backups/Capitals Media/map.jpg"));
			assertTrue(saved, saved.matches("/onedrive/Backups/Flashcards \\d{4}-\\d\\d-\\d\\d \\d{4}\\.sql"));

			// A deck added after the backup is gone once the backup is restored, and its media comes back.
			new File(capitals.getMediaPath(true) + "map.jpg").delete();
			deck("Later", "a", "b");
			Activity select = tap(backup, "Restore");
			until(() -> Screens.texts(select).size() > 3);
			Activity confirm = tap(select, Screens.texts(select).get(2));
			assertTrue(Screens.texts(confirm).contains("If Missing"));
			Screens.tap(confirm, "Restore Flashcards");
			until(confirm::isFinishing);
			assertEquals(1, state.getAllDecks().size());
			assertEquals("Capitals", ((Deck2) state.getAllDecks().get(0)).getName());
			assertTrue(new File(((Deck2) state.getAllDecks().get(0)).getMediaPath(false) + "map.jpg").isFile());
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.received")
	public void importsDeckFilesOpenedFromAnotherApp() throws Exception {
		// A .zip of two deck files (as the e-mail export makes) opened from another app, the app not running.
		File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Shared decks.zip");
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(shared))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("Shared Capitals.txt"));
			zip.write("France\tParis\r\nPeru\tLima\r\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new java.util.zip.ZipEntry("Verbs.txt"));
			zip.write("*\tdeck-name\tSpanish verbs\r\nperro\tdog\r\n".getBytes(StandardCharsets.UTF_8));
		}
		Activity install = Robolectric.buildActivity(com.elrarix.flashcards.activity2.InstallOsFileActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))).setup().get();
		Activity decks = next(next(install));
		assertTrue(Screens.texts(decks).containsAll(java.util.Arrays.asList("Shared Capitals", "Spanish verbs")));
		assertEquals("Lima", named("Shared Capitals").getCards().get(1).getFieldValue(1));
		assertEquals("dog", named("Spanish verbs").getCards().get(0).getFieldValue(1));

		// With the app running, a deck file opened from another app is imported too, and a refused file's error shows.
		File colors = new File(shared.getParentFile(), "Shared Colors.txt");
		java.nio.file.Files.write(colors.toPath(), "rojo\tred\r\nazul\tblue\r\n".getBytes(StandardCharsets.UTF_8));
		install = Robolectric.buildActivity(com.elrarix.flashcards.activity2.InstallOsFileActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(colors))).setup().get();
		decks = next(next(install));
		assertTrue(Screens.texts(decks).contains("Shared Colors"));
		assertEquals("blue", named("Shared Colors").getCards().get(1).getFieldValue(1));
		File notes = new File(shared.getParentFile(), "notes.doc");
		java.nio.file.Files.write(notes.toPath(), new byte[] { 1 });
		next(next(Robolectric.buildActivity(com.elrarix.flashcards.activity2.InstallOsFileActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes))).setup().get()));
		assertEquals("File extension not .txt .xlsx .zip .fcd .ttf .otf:\nnotes.doc", message());
	}
}
