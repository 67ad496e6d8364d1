package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.AppActivity;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.Screens;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.card.CardItem;
import app.card.Deck2;
import app.card.SyncManager;
import app.settings.AppSettings;
import app.settings.AppUtils;
import com.elrarix.flashcards.features.sync.SyncService;
import stubserver.ReplacementServer;
import table.TableRow;

/**
 * The app server's cloud sync, driven from the deck list as a user drives it. The first three
 * methods are two devices (two app databases) against one replacement server, run in name order:
 * the server and the first device's database pass between their sandboxes through system properties.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSyncTest {
	static final String SERVER = "cloudSyncTest.server", DEVICE1 = "cloudSyncTest.device1";

	/** Waits (letting the main thread run) until done holds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Types text into the field row with key, as a person does before leaving the field. */
	static void type(Activity screen, String key, String text) {
		Screens.texts(screen);
		ArrayList<View> fields = new ArrayList<View>();
		collect(screen.getWindow().getDecorView(), fields);
		for (View view : fields)
			if (((TableRow) view.getTag()).getKey().equals(key)) {
				view.requestFocus();
				((EditText) view).setText(text);
				view.clearFocus();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no field " + key);
	}

	private static void collect(View view, ArrayList<View> fields) {
		if (view instanceof EditText && view.getTag() instanceof TableRow)
			fields.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), fields);
	}

	static void tapKey(Activity screen, String key) throws Exception {
		Screens.tapRow(screen, row -> key.equals(row.getKey()));
	}

	/** The message of the alert shown last, dismissed. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	/** Starts the app with the server as its ReplacementServer: the deck list. */
	static Activity start(String url) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString(AppUtils.REPLACEMENT_SERVER_KEY, url).commit();
		// As Launcher.launch, stopping at the deck list rather than waiting for more screens.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
		Activity decks = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		while (!(decks instanceof DecksActivity)) {
			Activity from = decks;
			idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent next = shadowOf(from).getNextStartedActivity();
			next = next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			decks = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		return decks;
	}

	/** Opens the sync screen from Global Options, with the app server as the sync location. */
	static ActivityController<? extends Activity> openSync(Activity decks) throws Exception {
		Screens.tap(decks, "Settings");
		Activity options = Screens.next(decks).get();
		Screens.tap(options, "Sync");
		Activity location = Screens.next(options).get();
		Screens.tap(location, "App Server");
		return Screens.next(location);
	}

	/** Signs in (or creates the account) from the logged-out sync screen and turns sync on. */
	static void signIn(ActivityController<? extends Activity> main, String action, String password) throws Exception {
		Screens.tap(main.get(), action.equals("CreateAccount") ? "Create Account" : "Sign In");
		Activity form = Screens.next(main.get()).get();
		type(form, "Email", "ann@mail.example");
		type(form, "Password", password);
		if (action.equals("CreateAccount"))
			type(form, "Confirm Password", password);
		tapKey(form, action.equals("CreateAccount") ? "Create Account" : "Sign In");
		idleUntil(form::isFinishing);
		Screens.comeBack(main);
		tapKey(main.get(), "Toggle Sync");
		assertTrue(AppSettings.getInstance().cloudSyncOn);
	}

	/** Ticks the deck on Decks to Sync, comes back and taps Sync Now; waits for the sync to end. */
	static void syncDeck(ActivityController<? extends Activity> main, String deck) throws Exception {
		tapKey(main.get(), "Decks to Sync");
		Activity decksToSync = Screens.next(main.get()).get();
		idleUntil(() -> Screens.texts(decksToSync).contains(deck));
		tapKey(decksToSync, deck);
		decksToSync.finish();
		Screens.comeBack(main);
		syncNow(main);
	}

	static void syncNow(ActivityController<? extends Activity> main) throws Exception {
		tapKey(main.get(), "Sync Now");
		idleUntil(() -> !SyncManager.isSyncing() && !Screens.texts(main.get()).contains("Syncing..."));
	}

	static Deck2 deck(String name) {
		return Deck2.findByName(AppSettings.getInstance().getAllDecks(), name, true);
	}

	static String cards(Deck2 deck) {
		ArrayList<String> texts = new ArrayList<String>();
		for (CardItem card : deck.getCards())
			texts.add(card.getFieldValue(0) + "/" + card.getFieldValue(1));
		java.util.Collections.sort(texts);
		return texts.toString();
	}

	static File database() {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Flashcards.sql");
	}

	@Test
	@Config(instrumentedPackages = "fresh.device1")
	public void a1_firstDeviceCreatesTheAccountAndSendsItsDeck() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		System.getProperties().put(SERVER, server);
		Activity decks = start(server.getUrl());
		new data.DeckImporter().importDeckText("*\tdeck-name\tCapitals\r\nFrance\tParis\r\nSpain\tMadrid\r\n");
		ActivityController<? extends Activity> main = openSync(decks);

		// An empty email is refused by the form; the account is made with the fields filled.
		Screens.tap(main.get(), "Create Account");
		Activity form = Screens.next(main.get()).get();
		tapKey(form, "Create Account");
		assertEquals("Please enter an email address.", alert());
		form.finish();
		signIn(main, "CreateAccount", "pw1");

		syncDeck(main, "Capitals");
		assertTrue(SyncLog.getLog(false, false), SyncLog.getLog(false, false).contains("Capitals: 2 cards sent"));
		assertTrue(Screens.texts(main.get()).toString(), Screens.texts(main.get()).toString().contains("2 cards sent"));
		ReplacementServer.Request sent = server.last("/flashcards.example/api/Sync");
		assertTrue(sent.text(), sent.text().contains("\"Action\":\"SyncDeck\"") && sent.text().contains("\"Name\":\"Capitals\""));

		// The first device's database, for its next start.
		File copy = File.createTempFile("device1", ".sql");
		Files.copy(database().toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(DEVICE1, copy.getPath());
	}

	static String url() throws Exception {
		Object server = System.getProperties().get(SERVER);
		return (String) server.getClass().getMethod("getUrl").invoke(server);
	}

	/** Waits for the alert with the message, and dismisses it. */
	static void awaitAlert(String message) throws Exception {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		alert();
	}

	static CardItem card(Deck2 deck, String front) {
		for (CardItem card : deck.getCards())
			if (card.getFieldValue(0).equals(front))
				return card;
		return null;
	}

	@Test
	@Config(instrumentedPackages = "fresh.device2")
	public void a2_secondDeviceSignsInTakesTheDeckAndChangesIt() throws Exception {
		Activity decks = start(url());
		ActivityController<? extends Activity> main = openSync(decks);

		// A wrong password gets the server's answer.
		Screens.tap(main.get(), "Sign In");
		Activity form = Screens.next(main.get()).get();
		type(form, "Email", "ann@mail.example");
		type(form, "Password", "pw2");
		tapKey(form, "Sign In");
		awaitAlert("Incorrect email or password.");
		form.finish();
		signIn(main, "Login", "pw1");

		// The deck only in the cloud is ticked on Decks to Sync and comes down with its cards.
		syncDeck(main, "Capitals");
		Deck2 capitals = deck("Capitals");
		assertEquals("[France/Paris, Spain/Madrid]", cards(capitals));
		assertTrue(Screens.texts(decks).toString(), Screens.texts(decks).contains("Capitals"));

		// This device edits a card and studies it, deletes one and adds one; Sync Now sends them.
		CardItem france = card(capitals, "France");
		france.setFieldValue("Paris, FR", 1);
		france.getData().setStreak(0, 3);
		france.saveData();
		capitals.removeCard(card(capitals, "Spain"), false);
		CardItem peru = CardItem.createEmpty(capitals);
		peru.setFieldValue("Peru", 0);
		peru.setFieldValue("Lima", 1);
		capitals.insertCard(peru, true);
		syncNow(main);
		assertTrue(SyncLog.getLog(false, false), SyncLog.getLog(false, false).contains("Capitals: 2 cards sent"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.device1again")
	public void a3_firstDeviceGetsTheSecondDevicesChanges() throws Exception {
		// The first device starts again on its own database; this edition keeps no sync sign-in, so it signs in again.
		File saved = new File(System.getProperty(DEVICE1));
		database().getParentFile().mkdirs();
		Files.copy(saved.toPath(), database().toPath(), StandardCopyOption.REPLACE_EXISTING);
		Activity decks = start(url());
		assertEquals("[France/Paris, Spain/Madrid]", cards(deck("Capitals")));
		ActivityController<? extends Activity> main = openSync(decks);
		signIn(main, "Login", "pw1");
		syncNow(main);

		Deck2 capitals = deck("Capitals");
		assertEquals("[France/Paris, FR, Peru/Lima]", cards(capitals));
		assertEquals(3, card(capitals, "France").getData().getStreak(0));
		Object server = System.getProperties().get(SERVER);
		server.getClass().getMethod("stop").invoke(server);
		saved.delete();
	}

	/** Opens the screen of the row with key from main. */
	static Activity open(ActivityController<? extends Activity> main, String key) throws Exception {
		tapKey(main.get(), key);
		return Screens.next(main.get()).get();
	}

	/** Taps the button and waits for the screen to close; back on main. */
	static void submit(ActivityController<? extends Activity> main, Activity form, String key) throws Exception {
		tapKey(form, key);
		idleUntil(form::isFinishing);
		Screens.comeBack(main);
	}

	@Test
	@Config(instrumentedPackages = "fresh.account")
	public void b_accountIsUpdatedRecoveredAndDeleted() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			ActivityController<? extends Activity> main = openSync(start(server.getUrl()));
			signIn(main, "CreateAccount", "pw1");
			AppSettings settings = AppSettings.getInstance();

			// Update Email checks the current password on the server.
			Activity account = open(main, "My Account");
			type(account, "Current Password", "wrong");
			type(account, "New Email", "bob@mail.example");
			tapKey(account, "Update Email");
			awaitAlert("Incorrect password.");
			type(account, "Current Password", "pw1");
			submit(main, account, "Update Email");
			assertEquals("bob@mail.example", settings.cloudEmail);
			assertTrue(Screens.texts(main.get()).contains("bob@mail.example"));

			account = open(main, "My Account");
			type(account, "Current Password", "pw1");
			type(account, "New Password", "pw2");
			type(account, "Confirm Password", "pw2");
			submit(main, account, "Update Password");

			// Sign Out forgets the sign-in here; the main screen shows the logged-out rows.
			account = open(main, "My Account");
			tapKey(account, "Sign Out");
			Screens.comeBack(main);
			assertEquals(null, settings.cloudSyncToken);
			assertTrue(Screens.texts(main.get()).contains("Create Account"));

			// Forgot Password: the server mails a temporary password, which signs in with a new one.
			Screens.tap(main.get(), "Sign In");
			Activity form = Screens.next(main.get()).get();
			type(form, "Email", "bob@mail.example");
			tapKey(form, "Forgot Password");
			tapKey(form, "Email Password Reset");
			awaitAlert("If the email address was found in our system, an email has been sent with instructions.");
			String mail = server.get("/mail/bob@mail.example");
			type(form, "Temporary Password", mail.substring(mail.indexOf(": ") + 2));
			type(form, "New Password", "pw3");
			type(form, "Confirm Password", "pw3");
			submit(main, form, "Sign In");
			assertTrue(settings.cloudSyncToken != null);

			// Delete Account removes it from the server and signs out here.
			account = open(main, "My Account");
			tapKey(account, "Delete Account");
			Activity delete = Screens.next(account).get();
			tapKey(delete, "Delete Account");
			idleUntil(() -> settings.cloudSyncToken == null);
			AccountApi.login("bob@mail.example", "pw3", "phone", (error, data) -> alertText = (String) error);
			idleUntil(() -> alertText != null);
			assertEquals("Incorrect email or password.", alertText);
		} finally {
			server.stop();
		}
	}

	static String alertText;

	static long count(ReplacementServer server, String text) {
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> r.text().contains(text)).count();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.vocab")
	public void c_vocabularyAccountSyncUpdatesAndFeedback() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = start(server.getUrl());
			// The vocab edition's three decks (words, characters, sentences) are decks 1 to 3.
			new data.DeckImporter().importDeckText("*\tdeck-name\tWords\r\n\u4f60\u597d\thello\r\n");
			new data.DeckImporter().importDeckText("*\tdeck-name\tCharacters\r\n\u597d\tgood\r\n");
			new data.DeckImporter().importDeckText("*\tdeck-name\tSentences\r\n\u4f60\u597d\u55ce\thow are you\r\n");
			// The vocab sync screen, as Global Options' "Tocfl Sync" item opens it (an item of the free edition's options).
			AppUtils.getInstance().startActivityWithArgs(decks, com.elrarix.flashcards.features.tocfl.TocflActivity.class, "MainLoggedOut");
			ActivityController<? extends Activity> main = Screens.next(decks);
			signIn(main, "CreateAccount", "pw1");
			assertTrue(server.last("/vocab-server.example/api/Tocfl").text().contains("\"Action\":\"CreateAccount\""));

			// Sync Now sends the study records of the three vocab decks in turn.
			tapKey(main.get(), "Sync Now");
			idleUntil(() -> count(server, "UploadSentences") == 1 && SyncLog.getLog(true, false).endsWith("Sync finished"));
			assertEquals(1, count(server, "UploadVocab"));
			assertEquals(1, count(server, "UploadChars"));

			// Content the vendor published: the check from the menu offers it, and applying records the server's date.
			server.put("/vocab-server.example/Content.json", "{\"VocabArray\":[{\"Id\":1,\"Traditional\":\"\u4f60\u597d\",\"English\":\"hello; hi\",\"ModifiedDate\":\"2026-12-01T00:00:00Z\"}],\"WordListArray\":[]}");
			app.views.VocabHelper.checkUpdatesFromMenu(decks);
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Apply?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			awaitAlert("Done");
			assertTrue(AppSettings.getInstance().getPreferences().getLastSyncDate() > 0);
			app.views.VocabHelper.checkUpdatesFromMenu(decks);
			awaitAlert("No updates available.\n\n(Content updates are generally applied automatically when using Wi-Fi.)");

			// The automatic check asks at most every four days.
			long checks = count(server, "GetUpdates");
			app.views.VocabHelper.checkForUpdates();
			idleUntil(() -> count(server, "GetUpdates") == checks + 1);
			app.views.VocabHelper.checkForUpdates();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(checks + 1, count(server, "GetUpdates"));

			// Feedback on a vocab card reaches the vocab server.
			Deck2 words = deck("Words");
			assertEquals(null, app.views.VocabHelper.submitFeedback(words, words.getCards().get(0), "Tone\nis wrong"));
			assertTrue(server.last("/vocab-server.example/api/Vocab").text().contains("Tone; is wrong"));
		} finally {
			server.stop();
		}
	}

	/** The app's automatic sync check (on start, on return and on leaving); true when it sent the deck. */
	static boolean autoSync(ReplacementServer server) throws Exception {
		long before = count(server, "SyncDeck");
		AppSettings.getInstance().syncIfNeeded();
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> !SyncManager.isSyncing());
		return count(server, "SyncDeck") > before;
	}

	static void network(int type) {
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	@Test
	@Config(instrumentedPackages = "fresh.auto")
	public void d_automaticSyncRunsWhenOnAndNotWhenOffPausedOrOffWifi() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = start(server.getUrl());
			new data.DeckImporter().importDeckText("*\tdeck-name\tCapitals\r\nFrance\tParis\r\n");
			ActivityController<? extends Activity> main = openSync(decks);
			signIn(main, "CreateAccount", "pw1");
			syncDeck(main, "Capitals");
			// The deck list shows the sync in its status bar, and hides it 10 s after the end.
			ViewGroup bar = (ViewGroup) app.base.AppPieces.find(decks.getWindow().getDecorView(), v -> "Sync Menu".equals(v.getContentDescription())).getParent();
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals("Sync finished\n1 cards sent, 0 cards received", ((android.widget.TextView) bar.getChildAt(0)).getText().toString());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals(View.GONE, bar.getVisibility());
			network(android.net.ConnectivityManager.TYPE_WIFI);
			assertTrue(autoSync(server));

			// Media storage on Dropbox asks for the Dropbox sign-in on the sync screen.
			Activity media = open(main, "Store Media On");
			tapKey(media, "Dropbox");
			media.finish();
			Screens.comeBack(main);
			assertEquals(1, AppSettings.getInstance().getSyncPrefs().getMediaStorage());
			assertTrue(Screens.texts(main.get()).contains("Dropbox: Sign In"));
			Launcher.screenshot(main.get(), "target/cloud-sync.png");

			AppSettings settings = AppSettings.getInstance();
			settings.syncPaused = true;
			assertFalse(autoSync(server));
			settings.syncPaused = false;

			// Only Sync on Wi-Fi: none on mobile data, and Sync Now says why.
			tapKey(main.get(), "Only Sync on Wi-Fi");
			network(android.net.ConnectivityManager.TYPE_MOBILE);
			assertFalse(autoSync(server));
			syncNow(main);
			assertEquals("No Wi-Fi available.", SyncLog.getError());
			network(android.net.ConnectivityManager.TYPE_WIFI);
			assertTrue(autoSync(server));

			// Delete Decks in Cloud takes the ticked deck off the server; the local deck stays.
			Activity delete = open(main, "Delete Decks in Cloud");
			idleUntil(() -> Screens.texts(delete).contains("Capitals"));
			tapKey(delete, "Capitals");
			tapKey(delete, "Delete Decks");
			idleUntil(() -> !Screens.texts(delete).contains("Capitals"));
			assertEquals(0, SyncManager.getServerDecks().size());
			assertTrue(deck("Capitals") != null);

			// Sync turned off: none.
			tapKey(main.get(), "Toggle Sync");
			assertFalse(settings.cloudSyncOn);
			assertFalse(autoSync(server));
		} finally {
			server.stop();
		}
	}

	/** Another device of the same Dropbox account stores (data) or deletes (null) a file in the app's folder. */
	static void otherDevice(ReplacementServer server, String path, byte[] data) throws Exception {
		String arg = "{\"path\":\"" + path + "\"}";
		java.net.HttpURLConnection call = (java.net.HttpURLConnection) new java.net.URL(server.getUrl() + (data != null ? "/content.dropboxapi.com/2/files/upload" : "/api.dropboxapi.com/2/files/delete_v2")).openConnection();
		call.setDoOutput(true);
		call.setRequestProperty("Authorization", "Bearer " + AppUtils.getInstance().getPrefString("DropboxToken"));
		call.setRequestProperty("Dropbox-API-Arg", arg);
		call.getOutputStream().write(data != null ? data : arg.getBytes("UTF-8"));
		assertEquals(200, call.getResponseCode());
	}

	/** The screen the app started last from anywhere, built. */
	static ActivityController<? extends Activity> opened() throws Exception {
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
	}

	@Test
	@Config(instrumentedPackages = "fresh.dropbox")
	public void e_dropboxSyncSendsDecksDeletionsAndTheDatabaseAndOffersTheCloudsChanges() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			Activity decks = start(server.getUrl());
			new data.DeckImporter().importDeckText("*\tdeck-name\tCapitals\r\nFrance\tParis\r\n");
			new data.DeckImporter().importDeckText("*\tdeck-name\tVerbs\r\nser\tto be\r\n");
			new data.DeckImporter().importDeckText("*\tdeck-name\tColors\r\nrojo\tred\r\n");
			new data.DeckImporter().importDeckText("*\tdeck-name\tNumbers\r\nuno\tone\r\n");
			((DecksActivity) decks).refreshTable();
			// Global Options › Sync › Dropbox; Setup asks for the Dropbox sign-in first, then turns sync on.
			Screens.tap(decks, "Settings");
			Activity options = Screens.next(decks).get();
			Screens.tap(options, "Sync");
			Activity location = Screens.next(options).get();
			Screens.tap(location, "Dropbox");
			ActivityController<? extends Activity> dropbox = Screens.next(location);
			Screens.tap(dropbox.get(), "Setup");
			Activity login = Screens.next(dropbox.get()).get();
			Screens.tap(login, "Login");
			app.card.TransferTest.signIn(login, server);
			Screens.comeBack(dropbox);
			// Sync Now before sync is on gets the code's message.
			Screens.tap(dropbox.get(), "Sync Now");
			assertEquals("Sync is not active.", alert());
			Screens.tap(dropbox.get(), "Setup");
			Activity setup = Screens.next(dropbox.get()).get();
			Screens.tap(setup, "Sync");
			assertTrue(AppSettings.getInstance().getPreferences().isExportDatabase());

			// Sync Now sends each deck and the database to _Sync/.
			Screens.tap(dropbox.get(), "Sync Now");
			String mine = "/dropbox/_Sync/Flashcards " + android.os.Build.MODEL + ".sql";
			idleUntil(() -> server.files.containsKey(mine));
			assertTrue(server.get("/dropbox/_Sync/Capitals.txt").contains("France\tParis"));
			assertTrue(server.files.containsKey("/dropbox/_Sync/Verbs.txt") && server.files.containsKey("/dropbox/_Sync/Colors.txt"));
			// A restart reads the decks back from the database: those synced keep their cloud date, so below only the
			// decks changed since are offered, and Colors, gone from _Sync/, is removed.
			idleUntil(() -> AppUtils.getInstance().getPrefInt("SyncRunning") == 0);
			AppSettings.getInstance().reloadDatabase(true);

			// Another device (a second later) changes Capitals and Numbers, adds Andes, deletes Colors and puts its
			// database there; this one changes Capitals and Numbers too.
			Thread.sleep(2000);
			otherDevice(server, "/_Sync/Capitals.txt", server.get("/dropbox/_Sync/Capitals.txt").replace("Paris", "Paris, FR").getBytes("UTF-8"));
			otherDevice(server, "/_Sync/Andes.txt", "*\tdeck-name\tAndes\r\nPeru\tLima\r\n".getBytes("UTF-8"));
			otherDevice(server, "/_Sync/Flashcards Tablet.sql", server.files.get(mine));
			otherDevice(server, "/_Sync/Colors.txt", null);
			otherDevice(server, "/_Sync/Numbers.txt", server.get("/dropbox/_Sync/Numbers.txt").replace("one", "1").getBytes("UTF-8"));
			Deck2 numbers = deck("Numbers");
			card(numbers, "uno").setFieldValue("one (here)", 1);
			numbers.save();
			Deck2 capitals = deck("Capitals");
			card(capitals, "France").setFieldValue("Paris (here)", 1);
			capitals.save();

			// Back in the app, the automatic sync takes Colors away; the deck list's Sync button shows what came.
			java.lang.reflect.Method foreground = AppSettings.class.getDeclaredMethod("onEnterForeground");
			foreground.setAccessible(true);
			foreground.invoke(AppSettings.getInstance());
			idleUntil(() -> app.base.AppPieces.find(decks.getWindow().getDecorView(), v -> "Sync".equals(v.getContentDescription()) && v.isShown()) != null);
			assertEquals(null, deck("Colors"));
			assertFalse(Screens.texts(decks).contains("Colors"));
			Screens.tap(decks, "Sync");
			ActivityController<? extends Activity> download = opened();
			Launcher.screenshot(download.get(), "target/sync-download.png");
			ArrayList<String> rows = Screens.texts(download.get());
			assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Download Full Database", "/Flashcards Tablet.sql", "Conflicts", "Capitals", "(no action)", "Download New", "Andes")));
			assertFalse(rows.contains("Flashcards " + android.os.Build.MODEL + ".sql") || rows.contains("Verbs"));

			// Nothing picked: the code's message.
			Screens.tap(download.get(), "Toggle All");
			Screens.tap(download.get(), "Download Selected Decks");
			assertEquals("No decks have been selected.", alert());
			Screens.tap(download.get(), "Toggle All");
			// Verbs deleted on the deck list meanwhile; the conflict takes Dropbox's Capitals. Download Selected
			// Decks brings it and the new deck Andes, and takes Verbs off _Sync/.
			Screens.tap(decks, "Edit");
			Screens.tap(decks, "Delete");
			Screens.tap(decks, "Verbs");
			Screens.tap(decks, "Delete (1)");
			Screens.tap(download.get(), "(no action)");
			Activity choice = Screens.next(download.get()).get();
			Screens.tap(choice, "Use Dropbox");
			Screens.comeBack(download);
			// Numbers keeps this device's copy.
			Screens.tap(download.get(), "(no action)");
			choice = Screens.next(download.get()).get();
			Screens.tap(choice, "Keep Local");
			Screens.comeBack(download);
			assertTrue(Screens.texts(download.get()).containsAll(java.util.Arrays.asList("Use Dropbox", "Keep Local")));
			Screens.tap(download.get(), "Download Selected Decks");
			idleUntil(() -> deck("Andes") != null && !SyncService.isRunning());
			assertEquals("[France/Paris, FR]", cards(deck("Capitals")));
			assertEquals("[Peru/Lima]", cards(deck("Andes")));
			// The decks that came down or went up are no longer in conflict, Andes (new here) too.
			assertEquals(0, SyncManager.conflicts.size());
			assertFalse(server.files.containsKey("/dropbox/_Sync/Verbs.txt"));
			assertTrue(server.get("/dropbox/_Sync/Numbers.txt").contains("uno\tone (here)"));
			assertEquals("[uno/one (here)]", cards(deck("Numbers")));

			// The other device's database, downloaded, takes the place of this one's: Verbs is back, Andes gone.
			Screens.tap(download.get(), "/Flashcards Tablet.sql");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil(() -> deck("Verbs") != null);
			assertEquals(null, deck("Andes"));
		} finally {
			server.stop();
		}
	}
}
