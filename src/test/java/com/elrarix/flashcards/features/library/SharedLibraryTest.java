package com.elrarix.flashcards.features.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrarix.flashcards.Driver;
import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import java.time.Duration;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.base.AppPieces;
import app.card.Deck2;
import app.core.AppContext;
import app.deck.Code;
import app.deck.Deck;
import app.deck.DeckRepository;
import app.deck.Group;
import app.deck.User;
import app.settings.AppUtils;
import stubserver.ReplacementServer;
import table.TableRow;

/** The shared library from the start (accounts; sharing, finding, downloading and updating a deck; a group's discussion), and the rules of groups and join codes. */
@RunWith(RobolectricTestRunner.class)
public class SharedLibraryTest {
	private ReplacementServer server;

	/** The deck list, with the app pointed at a fresh replacement server. */
	private Activity start() throws Exception {
		server = new ReplacementServer(0, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl()).commit();
		return launch();
	}

	/** The app as Android's launcher starts it, up to the deck list. */
	public static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), com.elrarix.flashcards.activity.AppActivity.class.getName());
		Activity screen = Robolectric.buildActivity(com.elrarix.flashcards.activity.AppActivity.class, intent).setup().get();
		while (!(screen instanceof com.elrarix.flashcards.activity.DecksActivity))
			screen = next(screen).get();
		return screen;
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Add (the deck list's button) → Shared Library. */
	private static Activity library(Activity decks) throws Exception {
		AppPieces.find(decks.getWindow().getDecorView(), v -> "Add".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
		Activity add = next(decks).get();
		Screens.tap(add, "Shared Library");
		return next(add).get();
	}

	/** Runs the app's work (its own threads included) until the screen shows text, at most 10 s. */
	public static void waitFor(Activity screen, String text) throws Exception {
		for (int i = 0; i < 200 && !Screens.texts(screen).toString().contains(text); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(text + " not in " + Screens.texts(screen), Screens.texts(screen).toString().contains(text));
	}

	/** Runs the app's work until an alert is shown; gives its message and closes it. */
	public static String alert() throws Exception {
		until(() -> message() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String message = message();
		dialog.dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	/** The message of the alert showing, or null. */
	public static String message() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
		return text == null || text.getText().length() == 0 ? null : text.getText().toString();
	}

	/** Types text into the field row named name, and leaves it as the user does. */
	public static void type(Activity screen, String name, String text) {
		Screens.texts(screen);
		EditText field = (EditText) AppPieces.find(screen.getWindow().getDecorView(), v -> v instanceof EditText && v.getTag() instanceof TableRow && name.equals(((TableRow) v.getTag()).getName()));
		field.setText(text);
		field.getOnFocusChangeListener().onFocusChange(field, false);
	}

	/** A deck made on this device (as a file import makes it): Capitals, France/Paris (with a picture on the web) and Peru/Lima. */
	public static void capitals() throws Exception {
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Capitals.txt");
		java.nio.file.Files.write(file.toPath(), "*\tcolumns\tText 1\tText 2\tPicture 2\r\nFrance\tParis\thttps://images.example/paris.png\r\nPeru\tLima\r\n".getBytes("UTF-8"));
		assertEquals(null, new app.card.DeckTransferController().importFromFile(file.getPath(), null));
	}

	/** Runs the app's work until the screen started another; builds that one as Android would. */
	public static ActivityController<? extends Activity> next(Activity from) throws Exception {
		Intent intent = null;
		for (int i = 0; i < 200 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			intent = shadowOf(from).getNextStartedActivity();
			if (intent == null)
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null)
				Thread.sleep(20);
		}
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Answers the confirmation shown with its first (OK) button. */
	public static String confirm() throws Exception {
		until(() -> message() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String message = message();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Creates the account on the library's Create Account page, as a user fills it in. */
	public static void signUp(Activity page, String name, String password, String publicName, String email) throws Exception {
		type(page, "Username", name);
		type(page, "Password", password);
		type(page, "Confirm Password", password);
		type(page, "Public Name", publicName);
		type(page, "Email", email);
		Screens.tap(page, "Create Account");
		until(() -> AppUtils.getInstance().getPrefString("LibraryToken") != null);
	}

	public static void until(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Config(instrumentedPackages = "fresh.a")
	@Test
	public void accountIsCreatedSignedInRecoveredAndUpdated() throws Exception {
		Activity decks = start();
		Activity main = library(decks);
		waitFor(main, "Create Account");
		Screens.tap(main, "Create Account");
		Activity page = next(main).get();
		// The code's own check: no username.
		Screens.tap(page, "Create Account");
		assertEquals("Please enter a username.", alert());
		signUp(page, "ann", "pw1", "Ann", "ann@mail.example");
		assertTrue(server.last("/flashcards.example/api/LibUser").text().contains("\"action\":\"AddUser\""));

		// Signed in, the library shows the account's page; My Account names the account and signs out.
		main = library(decks);
		waitFor(main, "My Account");
		assertTrue(server.last("/flashcards.example/api/Library").text().contains("\"userToken\":\"" + AppUtils.getInstance().getPrefString("LibraryToken") + "\""));
		Screens.tap(main, "My Account");
		page = next(main).get();
		waitFor(page, "Signed in as: ann");
		Screens.tap(page, "Sign Out");
		assertEquals(null, AppUtils.getInstance().getPrefString("LibraryToken"));

		// Sign in with the e-mail address: a wrong password is refused, the right one signs in.
		main = library(decks);
		waitFor(main, "Sign In");
		Screens.tap(main, "Sign In");
		page = next(main).get();
		type(page, "Username", "ann@mail.example");
		type(page, "Password", "wrong");
		Screens.tap(page, "Sign In");
		assertEquals("Server error 401.", alert());
		assertEquals(null, AppUtils.getInstance().getPrefString("LibraryToken"));

		// Forgot Password: the server e-mails a temporary password, which signs in with a new one.
		Screens.tap(page, "Forgot Password");
		type(page, "Email", "ann@mail.example");
		Screens.tap(page, "Email Password Reset");
		assertEquals("If the email address was found in our system, an email has been sent with instructions.", alert());
		String mail = server.get("/mail/ann@mail.example");
		type(page, "Temporary Password", mail.substring(mail.indexOf(": ") + 2));
		type(page, "New Password", "pw2");
		type(page, "Confirm Password", "pw2");
		Screens.tap(page, "Sign In");
		until(() -> AppUtils.getInstance().getPrefString("LibraryToken") != null);

		// My Account: a new public name with the current password.
		main = library(decks);
		waitFor(main, "My Account");
		Screens.tap(main, "My Account");
		page = next(main).get();
		type(page, "Current Password", "pw2");
		type(page, "Public Name", "Annie");
		Screens.tap(page, "Update");
		until(() -> "Annie".equals(DeckRepository.getInstance().currentUser.publicName));
		type(page, "New Password", "pw3");
		type(page, "Confirm Password", "pw3");
		Screens.tap(page, "Update Password");
		until(() -> server.last("/flashcards.example/api/LibUser").text().contains("UpdatePassword"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(null, message());
	}

	@Config(instrumentedPackages = "fresh.b")
	@Test
	public void aDeckIsSharedFoundAndDownloaded() throws Exception {
		Activity decks = start();
		capitals();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		server.files.put("/images.example/paris.png", png.toByteArray());
		decks = launch();
		Screens.tap(decks, "Edit");
		Screens.tap(decks, "Capitals");
		Activity edit = next(decks).get();
		Screens.tap(edit, "Export / Share");
		Activity export = next(edit).get();
		Screens.tap(export, "Shared Library");
		ActivityController<? extends Activity> share = next(export);
		Screens.tap(share.get(), "Create Account");
		signUp(next(share.get()).get(), "ann", "pw1", "Ann", "ann@mail.example");
		Screens.comeBack(share);
		waitFor(share.get(), "Send to Library");
		Screens.tap(share.get(), "In Public Search");
		Screens.tap(share.get(), "Send to Library");
		assertEquals("Create a new shared library deck?", confirm());
		until(() -> server.last("/flashcards.example/api/Library").text().contains("UploadDeck"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		// Another search finds it; its page shows its cards; Download adds it to the decks.
		Screens.tap(decks, "Done");
		Activity main = library(decks);
		waitFor(main, "Search");
		Screens.tap(main, "Search");
		Activity search = next(main).get();
		EditText field = (EditText) AppPieces.find(search.getWindow().getDecorView(), v -> v instanceof EditText);
		field.setText("capit");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(search, "Capitals");
		Screens.tap(search, "Capitals");
		Activity detail = next(search).get();
		waitFor(detail, "Paris");
		// Paris's picture is fetched and shown as its row's thumbnail.
		final Activity page = detail;
		until(() -> Screens.texts(page) != null && AppPieces.find(page.getWindow().getDecorView(), v -> v.getId() == 1003 && v.getVisibility() == View.VISIBLE
				&& ((android.widget.ImageView) v).getDrawable() != null) != null);
		Screens.tap(detail, "Download");
		assertEquals("Would you like to return to the main screen?", confirm());
		until(() -> names().size() == 2 && names().get(1).getCardCount() == 2);
		assertEquals(names().get(0).getLibraryId(), names().get(1).getLibraryId());

		// Shared again from the same page, the library's copy is replaced by a newer version, which this device holds: no update.
		Screens.comeBack(share);
		Screens.tap(share.get(), "Send to Library");
		assertEquals("Your existing shared deck will be replaced/updated.  Ok?", confirm());
		until(() -> server.last("/flashcards.example/api/Library").text().contains("UploadDeck"));
		assertTrue(server.last("/flashcards.example/api/Library").text().contains("\"id\":" + names().get(0).getLibraryId()));
		main = library(decks);
		waitFor(main, "Search");
		assertFalse(Screens.texts(main).toString(), Screens.texts(main).contains("Updates (1)"));
		// Ann adds Chile on her other device and shares it from there: the library then shows one update.
		another("Library", "{\"action\":\"UploadDeck\",\"userToken\":\"" + AppUtils.getInstance().getPrefString("LibraryToken") + "\",\"deck\":{\"id\":" + names().get(0).getLibraryId()
				+ ",\"name\":\"Capitals\",\"inPublicSearch\":true,\"groupIds\":[],\"cardCount\":3,\"content\":\"France\\tParis\\r\\nPeru\\tLima\\r\\nChile\\tSantiago\\r\\n\"}}");
		main = library(decks);
		waitFor(main, "Updates (1)");
		Screens.tap(main, "Updates (1)");
		Activity updates = next(main).get();
		waitFor(updates, "Capitals");
		Screens.tap(updates, "Capitals");
		detail = next(updates).get();
		waitFor(detail, "Update");
		Screens.tap(detail, "Update");
		assertEquals("Your existing cards will be replaced.\n(Card statistics will be maintained.)", confirm());
		until(() -> server.last("/flashcards.example/api/Library").text().contains("GetDeckForUpdate"));
		until(() -> !DeckRepository.getInstance().updates.iterator().hasNext() && names().size() == 2 && names().get(1).getCardCount() == 3);
		assertEquals(3, AppUtils.getInstance().getPrefInt("LibraryVersion" + names().get(1).getLibraryId()));
	}

	@Config(instrumentedPackages = "fresh.c")
	@Test
	public void aGroupIsMadeGivenJoinCodesAndJoinedWithOne() throws Exception {
		Activity decks = start();
		capitals();
		decks = launch();
		Screens.tap(decks, "Edit");
		Screens.tap(decks, "Capitals");
		Activity edit = next(decks).get();
		Screens.tap(edit, "Export / Share");
		Activity export = next(edit).get();
		Screens.tap(export, "Shared Library");
		ActivityController<? extends Activity> share = next(export);
		Screens.tap(share.get(), "Create Account");
		signUp(next(share.get()).get(), "ann", "pw1", "Ann", "ann@mail.example");
		Screens.comeBack(share);
		waitFor(share.get(), "My Groups");

		// My Groups → Add → Group Name → Create Group.
		Screens.tap(share.get(), "My Groups");
		ActivityController<? extends Activity> groups = next(share.get());
		Screens.tap(groups.get(), "Add");
		ActivityController<? extends Activity> add = next(groups.get());
		Screens.tapRow(add.get(), row -> "Create Group".equals(row.getKey()));
		assertEquals("Please enter a group name.", alert());
		Screens.tap(add.get(), "Group Name");
		Activity name = next(add.get()).get();
		type(name, "Value", "Night class");
		Screens.comeBack(add);
		// Join codes need a group password (the code's own rule).
		Screens.tap(add.get(), "Password *");
		type(next(add.get()).get(), "Value", "secret");
		Screens.comeBack(add);
		Screens.tapRow(add.get(), row -> "Create Group".equals(row.getKey()));
		until(() -> server.last("/flashcards.example/api/Library").text().contains("CreateGroup"));
		Screens.comeBack(groups);
		waitFor(groups.get(), "Night class");

		// Edit Group → Join Codes → Create New Codes → Create Codes; View Codes lists them; Email Codes attaches the .xlsx.
		Screens.tap(groups.get(), "Night class");
		ActivityController<? extends Activity> group = next(groups.get());
		Screens.tap(group.get(), "Join Codes");
		ActivityController<? extends Activity> codes = next(group.get());
		waitFor(codes.get(), "Create New Codes");
		Screens.tap(codes.get(), "Create New Codes");
		ActivityController<? extends Activity> create = next(codes.get());
		Screens.tapRow(create.get(), row -> "Create Codes".equals(row.getKey()));
		until(() -> server.last("/flashcards.example/api/Library").text().contains("CreateCodes"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Screens.comeBack(codes);
		waitFor(codes.get(), "View Codes (1)");
		Screens.tap(codes.get(), "Email Codes");
		Intent mail = null;
		for (int i = 0; i < 100 && mail == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			mail = shadowOf(codes.get()).getNextStartedActivity();
		}
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Flashcards Deluxe Join Codes - Night class", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String attached = String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(attached, attached.endsWith(".xlsx") && attached.contains("Night%20class"));
		// The report was written in the app's own folder, where Local Storage exports go too.
		java.io.File report = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), android.net.Uri.parse(attached).getLastPathSegment());
		assertTrue(report.getPath(), report.isFile());

		// Signed out, this device joins the group with the code, and the library lists it under Joined Groups.
		String code = ((Code) ((Group) DeckRepository.getInstance().groups.get(0)).codes.get(0)).code;
		DeckRepository.getInstance().signOut();
		Screens.tap(decks, "Done");
		Activity main = library(decks);
		waitFor(main, "Join Group");
		Screens.tap(main, "Join Group");
		Activity join = next(main).get();
		Screens.tapRow(join, row -> "Join".equals(row.getKey()));
		assertEquals("Please enter a join code.", alert());
		type(join, "Join Code", code.substring(0, 3) + " " + code.substring(3));
		Screens.tapRow(join, row -> "Join".equals(row.getKey()));
		until(() -> DeckRepository.getInstance().joinedGroups.size() == 1);
		assertTrue(server.last("/flashcards.example/api/Library").text().contains("\"code\":\"" + code + "\""));
		main = library(decks);
		waitFor(main, "Joined Groups");
		waitFor(main, "Night class");
	}

	@Config(instrumentedPackages = "fresh.d")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void aGroupsDiscussionShowsItsPosts() throws Exception {
		Activity decks = start();
		Activity main = library(decks);
		waitFor(main, "Create Account");
		Screens.tap(main, "Create Account");
		signUp(next(main).get(), "ann", "pw1", "Ann", "ann@mail.example");
		// Ann's group, made as the group editor sends it, and her post in its discussion.
		final app.deck.Group group = new app.deck.Group();
		group.name = "Night class";
		final String[] error = { "pending" };
		DeckRepository.getInstance().createGroup(group, new app.core.AppContext.DialogCallback() {
			public void onResult(String e) {
				error[0] = e;
			}
		});
		until(() -> error[0] == null);
		assertEquals("", app.settings.AppSettings.getInstance().quizlet().request("AddDiscussionPost\tann\t" + group.id + "\tSee you|at eight\r\n", null).body);
		// Nothing in the app names the discussion's user (AppSettings.userName); here it is Ann.
		app.settings.AppSettings.getInstance().userName = "ann";
		com.elrarix.flashcards.data2.DiscussionGroupState state = new com.elrarix.flashcards.data2.DiscussionGroupState();
		state.id = group.id;
		state.isAdmin = true;
		AppUtils.getInstance().setArgs(new Object[] { state });
		Activity discuss = Robolectric.buildActivity(com.elrarix.flashcards.activity2.Lib2DiscussActivity.class).setup().get();
		waitFor(discuss, "ann");
		// The post's row shows its author and text (row type 20 shows the label's fields; the row's data is the post, not a picture).
		assertTrue(Screens.texts(discuss).toString(), Screens.texts(discuss).toString().contains("See you at eight"));
		assertEquals(1, state.postCount);
		Launcher.screenshot(discuss, "target/discussion.png");
	}

	/** A deck the signed-in user shared earlier (from another device), with no cards. */
	private static void sharedEarlier(String name, boolean inPublicSearch) throws Exception {
		Deck2 source = new Deck2();
		source.setName(name);
		Deck edit = new Deck();
		edit.name = name;
		edit.inPublicSearch = inPublicSearch;
		assertNull(await(cb -> DeckRepository.getInstance().uploadDeck(source, edit, null, cb, (text, value) -> { })));
	}

	@Config(instrumentedPackages = "fresh.e")
	@Test
	public void ownSharedDecksAreFeaturedSortedListedEditedAndRemoved() throws Exception {
		Driver app = new Driver();
		server = app.server;
		app.start();
		capitals();
		app.start();
		// Capitals shared in public search from its Export / Share page; two more shared earlier, one private.
		app.tap("Edit");
		app.tap("Capitals");
		app.tap("Export / Share");
		app.tap("Shared Library");
		app.tap("Create Account");
		signUp(app.top(), "ann", "pw1", "Ann", "ann@mail.example");
		app.back();
		app.tap("In Public Search");
		app.tap("Send to Library");
		assertEquals("Create a new shared library deck?", confirm());
		until(() -> server.last("/flashcards.example/api/Library").text().contains("UploadDeck"));
		app.settle();
		sharedEarlier("Atlas capitals", true);
		sharedEarlier("Travel notes", false);
		// My Shared Decks lists them as public and private; Travel notes gets a description, then leaves the library.
		app.tap("My Shared Decks");
		assertTrue(app.texts().toString(), app.texts().toString().contains("In Public Search, Capitals, 2, Atlas capitals, 0, Private, Travel notes, 0"));
		app.tap("Travel notes");
		app.tap("* Description");
		type(app.top(), "Value", "Maps and phrases");
		app.back();
		app.tap("Save Changes");
		app.await(() -> server.last("/flashcards.example/api/Library").text().contains("\"description\":\"Maps and phrases\""));
		app.tap("Remove from Library");
		assertEquals("Do you want to remove this deck from the shared library?", confirm());
		app.await(() -> server.last("/flashcards.example/api/Library").text().contains("DeleteDeck"));

		// Add › Shared Library: Featured shows the public decks; a search sorts by name, then by card count.
		for (int i = 0; i < 6 && !(app.top() instanceof com.elrarix.flashcards.activity.DecksActivity); i++)
			app.back();
		app.tap("Add");
		app.tap("Shared Library");
		app.await(() -> app.texts().contains("My Shared Decks"));
		app.tap("Featured");
		app.await(() -> app.texts().contains("Capitals"));
		assertTrue(app.texts().contains("Atlas capitals") && !app.texts().contains("Travel notes"));
		app.back();
		app.tap("Search");
		app.type("capit");
		app.await(() -> app.texts().contains("Capitals"));
		assertTrue(app.texts().indexOf("Atlas capitals") < app.texts().indexOf("Capitals"));
		app.tap("Sort By");
		app.tap("Card Count");
		app.back();
		app.await(() -> app.texts().contains("Capitals"));
		assertTrue(server.last("/flashcards.example/api/Library").text().contains("\"searchOrderBy\":2"));
		assertTrue(app.texts().indexOf("Capitals") < app.texts().indexOf("Atlas capitals"));
		// My Shared Decks from the library: the two public decks, Travel notes gone.
		app.back();
		app.tap("My Shared Decks");
		app.await(() -> app.texts().contains("Capitals"));
		assertTrue(app.texts().contains("Atlas capitals") && !app.texts().contains("Private") && !app.texts().contains("Travel notes"));
	}

	/** What another device (Ann's other one, or Bob's) sends to the library's api; the reply's text. */
	private static String another(String api, String json) {
		return AppUtils.getInstance().httpPost(AppUtils.getInstance().getBaseUrl() + "/api/" + api, json).body;
	}

	@Config(instrumentedPackages = "fresh.f")
	@Test
	public void aGroupIsEditedShowsItsMembersIsDeletedAndAnotherIsJoinedAndLeft() throws Exception {
		Driver app = new Driver();
		server = app.server;
		app.start();
		capitals();
		app.start();
		app.tap("Edit");
		app.tap("Capitals");
		app.tap("Export / Share");
		app.tap("Shared Library");
		app.tap("Create Account");
		signUp(app.top(), "ann", "pw1", "Ann", "ann@mail.example");
		app.back();
		// Ann's group (made earlier); bob joins it with its password, and makes a group of his own.
		final Group group = new Group();
		group.name = "Night class";
		group.password = "secret";
		assertNull(await(cb -> DeckRepository.getInstance().createGroup(group, cb)));
		String token = another("LibUser", "{\"action\":\"AddUser\",\"user\":{\"username\":\"bob\",\"password\":\"pw\",\"publicName\":\"Bob\"}}").replaceAll(".*\"userToken\":\"([^\"]*)\".*", "$1");
		another("Library", "{\"action\":\"JoinGroup\",\"userToken\":\"" + token + "\",\"group\":{\"name\":\"Night class\",\"password\":\"secret\"}}");
		another("Library", "{\"action\":\"CreateGroup\",\"userToken\":\"" + token + "\",\"group\":{\"name\":\"Chess club\",\"password\":\"knight\",\"deckIds\":[]}}");

		// My Groups › Night class: Group Members lists Bob; a description is saved; Delete Group removes it.
		app.tap("My Groups");
		app.tap("Night class");
		app.tap("Group Members");
		app.await(() -> app.texts().contains("Bob"));
		app.back();
		app.tap("Description *");
		type(app.top(), "Value", "Tuesdays");
		app.back();
		app.tap("Save Changes");
		app.await(() -> server.last("/flashcards.example/api/Library").text().contains("\"description\":\"Tuesdays\""));
		app.tap("Delete Group");
		assertEquals("Delete Group?", confirm());
		app.await(() -> server.last("/flashcards.example/api/Library").text().contains("DeleteGroup"));

		// Add › Shared Library › Join Group by name and password, then the group's page › Leave Group.
		for (int i = 0; i < 8 && !(app.top() instanceof com.elrarix.flashcards.activity.DecksActivity); i++)
			app.back();
		app.tap("Add");
		app.tap("Shared Library");
		app.await(() -> app.texts().contains("Join Group"));
		assertFalse(app.texts().contains("Night class"));
		app.tap("Join Group");
		type(app.top(), "Group", "Chess club");
		type(app.top(), "Password", "knight");
		Screens.tapRow(app.top(), row -> "Join".equals(row.getKey()));
		app.await(() -> server.last("/flashcards.example/api/Library").text().contains("JoinGroup"));
		app.back();
		app.await(() -> app.texts().contains("Chess club"));
		app.tap("Chess club");
		app.await(() -> app.texts().contains("Chess club  (Bob)"));
		app.tap("Leave Group");
		assertEquals("Leave Group?", confirm());
		app.await(() -> server.last("/flashcards.example/api/Library").text().contains("LeaveGroup"));
		app.back();
		app.await(() -> app.texts().contains("Join Group") && !app.texts().contains("Chess club"));
	}

	/** The callback's error once the reply has reached the main thread. */
	static String await(java.util.function.Consumer<AppContext.DialogCallback> call) throws Exception {
		final String[] result = { "pending" };
		call.accept(new AppContext.DialogCallback() {
			public void onResult(String error) {
				result[0] = error;
			}
		});
		for (int i = 0; i < 500 && "pending".equals(result[0]); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	static User account(String name) {
		User user = new User();
		user.username = name;
		user.password = "pw";
		return user;
	}

	@Config(instrumentedPackages = "fresh.g")
	@Test
	public void groupsAndJoinCodesFollowTheirOwnersAndUses() throws Exception {
		launch();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl());
			final DeckRepository library = DeckRepository.getInstance();
			assertNull(await(cb -> library.submitUser("AddUser", account("ann"), cb)));
			assertNull(await(cb -> library.loadExport(cb)));

			// Ann shares a deck, and makes a group with a password holding it.
			final Deck2 source = new Deck2();
			source.setName("Verbs");
			final Deck edit = new Deck();
			edit.name = "Verbs";
			assertNull(await(cb -> library.uploadDeck(source, edit, null, cb, (text, value) -> { })));
			final Deck shared = (Deck) library.decks.get(0);
			final Group group = new Group();
			group.name = "Class A";
			group.password = "secret";
			group.decks.add(shared);
			assertNull(await(cb -> library.createGroup(group, cb)));
			assertTrue(group.hasPassword && group.isOwner && shared.groups.contains(group));
			// A second group of the same name is refused.
			final Group twin = new Group();
			twin.name = "class a";
			assertEquals("Server error 409.", await(cb -> library.createGroup(twin, cb)));

			// Two codes of one use each.
			final Code code = new Code();
			code.maxUses = 1;
			assertNull(await(cb -> library.createCodes(group, code, 2, cb)));
			assertEquals(2, group.codes.size());
			assertEquals(1, ((Code) group.codes.get(1)).index);
			final Code first = (Code) group.codes.get(0), second = (Code) group.codes.get(1);
			assertNull(await(cb -> library.deleteCode(group, second, cb)));
			assertNull(await(cb -> library.loadCodes(group, cb)));
			assertEquals(1, group.codes.size());

			// Bob joins by name: the wrong password is refused, the right one lets him see the group's deck.
			library.signOut();
			assertNull(await(cb -> library.submitUser("AddUser", account("bob"), cb)));
			final Group join = new Group();
			join.name = "Class A";
			join.password = "guess";
			assertEquals("Server error 403.", await(cb -> library.groupRequest("JoinGroup", join, cb)));
			join.password = "secret";
			assertNull(await(cb -> library.groupRequest("JoinGroup", join, cb)));
			final Group joined = (Group) library.groups.get(library.groups.size() - 1);
			assertTrue(joined.isJoined && !joined.isOwner);
			assertNull(await(cb -> library.loadGroupDecks(joined, cb)));
			assertEquals("Verbs", ((Deck) joined.decks.get(0)).name);
			// Not the owner: the codes are not his to see.
			assertEquals("Server error 404.", await(cb -> library.loadCodes(joined, cb)));
			assertNull(await(cb -> library.groupRequest("LeaveGroup", joined, cb)));
			assertFalse(library.groups.contains(joined));

			// Signed out, this device joins with the code; the code is then used up for another device's first use.
			library.signOut();
			assertNull(await(cb -> library.joinWithCode(first.code, cb)));
			final Group byCode = (Group) library.joinedGroups.get(0);
			assertTrue(byCode.joinedByCode);
			assertNull(await(cb -> library.loadGroupDecks(byCode, cb)));
			assertEquals(1, byCode.decks.size());
			assertNull(await(cb -> library.leaveCodeGroup(byCode, cb)));
			assertEquals("Server error 403.", await(cb -> library.loadGroupDecks(byCode, cb)));
			assertEquals("Server error 403.", await(cb -> library.joinWithCode(first.code, cb)));
		} finally {
			server.stop();
		}
	}

	/** The decks on the device. */
	public static java.util.List<app.card.Deck2> names() {
		java.util.List<app.card.Deck2> list = new java.util.ArrayList<app.card.Deck2>();
		for (Object deck : app.card.Deck2.loadDecks(app.settings.AppSettings.getInstance().getAllDecks(), true, false, false))
			list.add((app.card.Deck2) deck);
		return list;
	}
}
