/*
 * Robolectric tests for the AppUtils singleton, which is rebuilt before each test in setUp, in the
 * order the app uses. The tests cover launching screens and passing arguments to them, and HTTP
 * calls redirected to a local ReplacementServer. They also check that fixed addresses are refused,
 * and cover preferences with batched edits and dialogs that wait for a screen. The remaining tests
 * cover number, flag and JSON parsing, text helpers, file IO with returned error strings, base64
 * and dates. Asynchronous results are collected by idling the main looper.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.elrarix.flashcards.activity.DecksActivity;
import data.HttpResponse;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	/**
	 * JUnit gives each test its own directory and deletes it afterwards, so the file tests start
	 * from an empty folder.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private AppUtils utils;

	@Before
	public void setUp() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		// AppUtils is created only after the settings have the application.
		AppUtils.createInstance();
		// As AppActivity does, before any screen is built.
		AppFacade.getInstance().setUp(RuntimeEnvironment.getApplication(), AppSettings.getInstance(), AppUtils.getInstance());
		utils = AppUtils.getInstance();
	}

	@Test
	public void argumentsReachTheNextScreenAndLaunchingFollowsItsFlags() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// The trailing arguments are kept by AppUtils, and getPassedData returns them as one list
		// in the order they were passed.
		utils.startActivityWithArgs(from, DecksActivity.class, "Verbs", 3);
		assertEquals(DecksActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList((Object) "Verbs", 3), utils.getPassedData());
		// Passing arguments alone leaves the calling screen open.
		assertFalse(from.isFinishing());

		// finishCurrent closes the caller; with no caller the app starts the screen in a new task.
		utils.launchActivity(from, DecksActivity.class, false, true);
		assertTrue(from.isFinishing());
		utils.launchActivity(null, DecksActivity.class);
		// With a null caller the start is recorded on the application's shadow rather than on an
		// activity's shadow, so the intent is read from there.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void requestsGoThroughTheReplacementServerAndRepliesAreRead() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			utils.putPrefString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl() + "/");
			assertEquals(server.getUrl() + "/api.example/v1/x?q=1", utils.openConnection("https://api.example/v1/x?q=1").getURL().toString());

			server.put("/api.example/deck", "{\"Name\":\"Verbs\",\"Count\":2}");
			HttpResponse json = utils.httpGet("https://api.example/deck");
			assertNull(json.error);
			assertEquals(200, json.code);
			assertEquals("Verbs", utils.getMapString(json.json, "Name"));
			assertEquals(2, utils.getMapInt(json.json, "Count"));

			// A path that was never registered answers 404, which httpGet reports as the text
			// "Server error 404." with json left null.
			HttpResponse missing = utils.httpGet("https://api.example/none");
			assertEquals(404, missing.code);
			assertEquals("Server error 404.", missing.error);
			assertNull(missing.json);

			// A posted form is sent as such; base64 text is PUT as its bytes and read back unchanged.
			utils.httpPost("https://api.example/form", "a=1&b=2");
			assertEquals("a=1&b=2", server.requests.get(server.requests.size() - 1).text());
			// The bytes include 0 and 0xFF, so this is not valid UTF-8 text and the round trip
			// checks raw binary handling.
			byte[] bytes = {0, 1, (byte) 0xFF, 'x'};
			assertNull(utils.httpPut("https://api.example/blob", utils.encodeBase64(bytes), null, true).error);
			HttpResponse blob = utils.httpGet("https://api.example/blob");
			// A body that is not JSON comes back whole in data, and json stays null.
			assertArrayEquals(bytes, blob.data);
			assertNull(blob.json);

			// A service request posts {"Action": ...} and answers on the main thread: the sync service asks
			// a request without a token to sign in.
			Object[] reply = sendRequest("GetServerDeckInfo");
			// The sign-in refusal arrives as ErrorMsg inside the reply map, not as the error
			// argument, which stays null.
			assertNull(reply[0]);
			assertEquals("Please sign in again.", utils.getMapString((HashMap) reply[1], "ErrorMsg"));
			assertTrue(server.requests.get(server.requests.size() - 1).text().contains("\"Action\":\"GetServerDeckInfo\""));
		} finally {
			server.stop();
		}
	}

	/**
	 * Sends the action with an empty parameter map to the "Sync" service at the base URL, then
	 * waits for the callback. The reply holds the error, the map, and whether the callback ran on
	 * the main thread.
	 */
	private Object[] sendRequest(String action) throws InterruptedException {
		final Object[] reply = new Object[3];
		AppUtils.sendRequest(action, new HashMap(), "Sync", utils.getBaseUrl(), (error, map) -> {
			reply[0] = error;
			reply[1] = map;
			reply[2] = Looper.myLooper() == Looper.getMainLooper();
		});
		// Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
		// a callback posted from another thread can run. reply[2] stays null until that happens.
		for (int i = 0; i < 200 && reply[2] == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails both on a timeout (null) and on a callback run off the main thread (false).
		assertEquals(true, reply[2]);
		return reply;
	}

	@Test
	public void aFixedAddressIsNeverCalledWithoutAReplacementServer() throws Exception {
		// These cover a private address with a port, an https address, an address with a query
		// string and an upper-case scheme. With no replacement server stored, openConnection must
		// throw IOException for each one.
		for (String url : new String[] {"http://192.168.0.201:50363/api", "https://10.1.2.3", "http://10.1.2.3?x=1", "HTTP://10.1.2.3/"}) {
			try {
				utils.openConnection(url);
				fail("opened " + url);
			} catch (IOException expected) {
			}
		}
		// httpGet reports the refused address as error text instead of throwing.
		assertNotNull(utils.httpGet("http://10.1.2.3/x").error);
		// A named host passes through unchanged.
		assertEquals("https://api.example/x", utils.openConnection("https://api.example/x").getURL().toString());
	}

	@Test
	public void preferencesRoundTripAndBatchedEditsWaitForTheCommit() {
		utils.putPrefInt("i", 7);
		// 1L << 40 is 1099511627776, which is beyond int range, so this checks the long value is
		// stored whole.
		utils.putPrefLong("l", 1L << 40);
		utils.putPrefFloat("f", 1.5f);
		utils.putPrefBoolean("b", true);
		utils.putPrefString("s", "text");
		assertEquals(7, utils.getPrefInt("i"));
		assertEquals(1L << 40, utils.getPrefLong("l"));
		assertEquals(1.5f, utils.getPrefFloat("f"), 0);
		assertTrue(utils.getPrefBoolean("b"));
		assertEquals("text", utils.getPrefString("s"));
		// Storing null clears the key, so the read gives null rather than "text".
		utils.putPrefString("s", null);
		assertNull(utils.getPrefString("s"));

		// After beginPrefEdit, puts are held back: reads still return 7 until commitPrefs writes
		// the 8.
		utils.beginPrefEdit();
		utils.putPrefInt("i", 8);
		assertEquals(7, utils.getPrefInt("i"));
		utils.commitPrefs();
		assertEquals(8, utils.getPrefInt("i"));

		// isDue answers true once, then not again within the period.
		assertTrue(utils.isDue("shown", 3600));
		assertFalse(utils.isDue("shown", 3600));
		// A period of 0 makes the key due again at once.
		assertTrue(utils.isDue("shown", 0));
	}

	@Test
	public void aMessageWaitsForAScreenAndReportsTheButtonPressed() {
		final int[] pressed = {-1};
		utils.showMessage("Delete?", "Sure?", 3, (title, message, button) -> pressed[0] = button);
		// No screen exists yet, so no dialog is shown; the message appears once the activity below
		// is set up.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Robolectric.buildActivity(Activity.class).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button callback is only observed after the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// With three buttons, the positive one reports index 1.
		assertEquals(1, pressed[0]);

		utils.showMessage(null, "Saved", 1, (title, message, button) -> pressed[0] = button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With a single button, the same positive button reports 0, so the reported index depends
		// on the button count.
		assertEquals(0, pressed[0]);

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		utils.showProgress(screen);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// The 0.42 progress bar appears as a new dialog beside the spinner, and hideProgress
		// closes both.
		utils.updateProgressBar("Copying", 0.42f, true, screen);
		Dialog bar = ShadowDialog.getLatestDialog();
		assertTrue(bar != spinner && bar.isShowing());
		utils.hideProgress();
		assertFalse(spinner.isShowing() || bar.isShowing());
	}

	@Test
	public void numbersAndFlagsAreReadFromTheirLeadingTextAndBadInputGivesZero() {
		// Leading spaces are skipped and reading stops at the first character that is not a digit.
		assertEquals(12, utils.parseInt("  12 apples"));
		// The fraction is cut off, not rounded, so -3.9 gives -3.
		assertEquals(-3, utils.parseInt("-3.9"));
		assertEquals(0, utils.parseInt("abc"));
		assertEquals(0, utils.parseInt("-"));
		assertEquals(0, utils.parseInt(null));
		// An out-of-range value gives Integer.MAX_VALUE instead of wrapping.
		assertEquals(Integer.MAX_VALUE, utils.parseInt("99999999999"));
		// Reading stops at the second dot, so "2.5.1" gives 2.5.
		assertEquals(2.5, utils.parseNumber("2.5.1"), 0);
		assertEquals(-0.5, utils.parseNumber("-.5"), 0);
		assertEquals(0, utils.parseNumber("."), 0);
		assertEquals(1700000000123L, utils.getLong("1700000000123"));

		// The number 2 counts as true, while 0 does not.
		assertTrue(utils.parseFlag(" yes") && utils.parseFlag("Y") && utils.parseFlag("true") && utils.parseFlag("2"));
		assertFalse(utils.parseFlag("no") || utils.parseFlag("0") || utils.parseFlag(null));

		HashMap map = utils.parseJson("{\"n\":3.0,\"x\":2.5,\"s\":\"7 days\",\"b\":\"Yes\",\"t\":true,\"l\":[1,\"a\"]}");
		// A whole-valued double such as 3.0 is read back as "3", while 2.5 keeps its fraction.
		assertEquals("3", utils.getMapString(map, "n"));
		assertEquals("2.5", utils.getMapString(map, "x"));
		// The string "7 days" is read through its leading number, giving 7.
		assertEquals(7, utils.getMapInt(map, "s"));
		assertEquals(7L, utils.getMapLong(map, "s"));
		assertTrue(utils.getMapBool(map, "b") && utils.getMapBool(map, "t"));
		assertFalse(utils.getMapBool(map, "missing"));
		assertEquals(Arrays.asList("1", "a"), utils.getStringList(map, "l"));
		assertNull(utils.getMapList(map, "s"));
		// A top-level array and text that is not JSON both give null rather than a map.
		assertNull(utils.parseJson("[1,2]"));
		assertNull(utils.parseJson("not json"));
	}

	@Test
	public void textIsSplitMatchedAndConvertedAsTheCardsNeed() {
		// Empty fields between separators and after the last one are kept, so "a;;b;" gives four
		// items.
		assertEquals(Arrays.asList("a", "", "b", ""), utils.split("a;;b;", ";"));
		assertEquals(2, utils.countOccurrences("a/b/c", "/"));
		assertTrue(utils.matchesText("Café au lait", "CAFE"));
		// Surrounding spaces are trimmed, and a composed é matches e followed by a combining
		// accent.
		assertTrue(utils.answerMatches(" Cafe\u0301 ", "café", false));
		// The strings differ only in case, so passing true makes case count.
		assertFalse(utils.answerMatches("Café", "café", true));
		// Quoted spreadsheet fields keep their tabs, turn line breaks into <br> and undouble quotes.
		assertEquals("a\tsay \"hi\"\tx<br>y\n2\t3", utils.convertText("a\t\"say \"\"hi\"\"\"\t\"x\r\ny\"\n2\t3", true));
		// With false, quotes are left as they are.
		assertEquals("\"q\"", utils.convertText("\"q\"", false));
		assertEquals("Intro", utils.displayName("201-Intro"));
		assertEquals("List", utils.getType("List Current Deck"));
		// 1536 / 1024 = 1.5, shown with the one decimal asked for.
		assertEquals("1.5 KB", utils.formatSize(1536, 1));
		// A space becomes + and & becomes %26.
		assertEquals("a=1+2&b=%26", utils.encodeParams(new HashMap() {{ put("a", "1 2"); put("b", "&"); }}));
	}

	@Test
	public void filesAreWrittenReadAndCopiedWithErrorsReturned() throws Exception {
		String dir = temp.getRoot().getPath() + "/";
		// writeFile creates the missing sub folder and returns null on success; copyFile does the
		// same for b.
		assertNull(utils.writeFile("ünï".getBytes(StandardCharsets.UTF_8), dir + "sub/a.txt"));
		assertEquals("ünï", utils.readTextFile(dir + "sub/a.txt", false));
		assertNull(utils.copyFile(dir + "sub/a.txt", dir + "b/c.txt"));
		assertEquals(Arrays.asList("c.txt"), utils.listFiles(dir + "b"));

		assertNull(utils.readFile(dir + "none"));
		assertNull(utils.readTextFile(dir + "none", false));
		assertTrue(utils.copyFile(dir + "none", dir + "x").startsWith("Source file could not be read"));
		// A path below a regular file cannot be opened, and the reason comes back as text rather
		// than an exception.
		assertTrue(utils.writeFile(new byte[1], dir + "sub/a.txt/inside").startsWith("Destination file could not be opened"));
		assertTrue(utils.copyAsset("no-such-asset", dir + "y", true).startsWith("Asset could not be read"));
		assertTrue(utils.listFiles(dir + "none").isEmpty());

		// deleteDir removes the folder together with its contents.
		utils.deleteDir(dir + "sub");
		assertFalse(new File(dir + "sub").exists());
		// Only the last extension is dropped, and a dot in a directory name gives no extension.
		assertEquals("a.b", utils.getBaseName("/x/a.b.txt"));
		assertEquals("", utils.getExtension("/x.d/name"));
		assertEquals("a_b_c", utils.cleanFileName("a/b:c"));

		// UTF-16 with a byte order mark, UTF-8 with one, and bytes that are neither.
		assertEquals("hi", utils.decodeText(new byte[] {(byte) 0xFF, (byte) 0xFE, 'h', 0, 'i', 0}));
		assertEquals("hi", utils.decodeText(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'}));
		// 0xC3 must be followed by a continuation byte; 0x28 is not one, so decodeText gives null.
		assertNull(utils.decodeText(new byte[] {(byte) 0xC3, (byte) 0x28}));
	}

	@Test
	public void base64AndDatesRoundTrip() {
		// The loop wraps past 255, so every byte value appears.
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		String text = utils.encodeBase64(bytes);
		assertFalse(text.contains("\n"));
		assertArrayEquals(bytes, utils.decodeBase64(text));
		// A data: URL prefix up to the comma is skipped before decoding.
		assertArrayEquals(new byte[] {'h', 'i'}, utils.decodeBase64("data:text/plain;base64,aGk="));

		Date date = new Date(1710411630000L);
		// Dates are written in UTC with a Z suffix and no milliseconds.
		assertEquals("2024-03-14T10:20:30Z", utils.formatIsoDate(date));
		assertEquals(date, utils.parseDate("2024-03-14T10:20:30Z"));
		assertEquals(new Date(1710411630123L), utils.parseDate("2024-03-14T10:20:30.123Z"));
		// A date alone is read as midnight UTC; the gap to the value above is 37230000 ms, or
		// 10:20:30.
		assertEquals(new Date(1710374400000L), utils.parseDate("2024-03-14"));
		assertNull(utils.parseDate("14/03/2024"));
		assertNull(utils.parseDate(null));
		// formatDate takes seconds, not milliseconds.
		assertTrue(utils.formatDate(1710411630, 1).contains("24"));
	}
}
