/*
 * Robolectric tests that drive the Global Options menu and neighbouring screens through their
 * rows, checking the intents each row starts, the alarm and notification of the due-cards
 * reminder, the help topics in German, the promo code dialog and font downloads. Some tests build
 * screens with Launcher and Screens; others use a Driver that owns a stub server, the activity
 * stack and the last external intent. Where a test starts a stub server or Driver, it stops it in
 * a finally block so a failed assertion still releases it. Each test names its own instrumented
 * package in its Config.
 */
package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elrarix.flashcards.Driver;
import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.AppActivity;
import com.elrarix.flashcards.activity.Screens;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** The remaining menu jobs of Global Options: training videos, web pages and mail, the due-cards reminder and the promo code. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/**
	 * Launches the deck list and taps Settings; Launcher.follow returns the activity that tap
	 * started, which is Global Options.
	 */
	private static Activity globalOptions() throws Exception {
		Activity decks = Launcher.launch();
		Screens.tap(decks, "Settings");
		return Launcher.follow(decks);
	}

	@Test
	@Config(instrumentedPackages = "fresh.a")
	public void trainingVideosAreListedFromTheServerAndOpenTheirPage() throws Exception {
		// Each test here that starts a server stops it in its finally block, even when an
		// assertion fails.
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			// Each line is number, title and URL, tab separated; the screen pads the number to two
			// digits, so "1" shows as "01  Getting Started".
			server.put("/flashcards.example/Videos.txt", "1\tGetting Started\thttps://videos.example/1\n2\tSpaced Repetition\thttps://videos.example/2\n");
			// commit writes synchronously, so the app already reads the stub server's address when
			// globalOptions launches it.
			RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", Context.MODE_PRIVATE).edit().putString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl()).commit();
			Activity options = globalOptions();
			Screens.tap(options, "Training Videos (in English)");
			Activity videos = Launcher.follow(options);
			assertEquals(GenericActivity.class, videos.getClass());
			assertTrue(Screens.texts(videos).toString(), Screens.texts(videos).contains("01  Getting Started") && Screens.texts(videos).contains("02  Spaced Repetition"));
			Screens.tap(videos, "02  Spaced Repetition");
			// A row tap starts no screen of the app, only an ACTION_VIEW intent carrying that
			// row's URL from the list's third column.
			Intent page = shadowOf(videos).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("https://videos.example/2", page.getDataString());
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.b")
	public void privacyPolicyRatingAndSupportMailLeaveForTheirApps() throws Exception {
		Activity options = globalOptions();
		Screens.tap(options, "Privacy Policy");
		Intent privacy = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getDataString(), privacy.getDataString().endsWith("/PrivacyPolicy.aspx"));
		Screens.tap(options, "Rate in Play Store");
		assertEquals("market://details?id=com.elrarix.flashcardslite", shadowOf(options).getNextStartedActivity().getDataString());
		Screens.tap(options, "Support / Feedback (email)");
		// The started intent only wraps the mail intent, which travels in its EXTRA_INTENT extra.
		Intent mail = shadowOf(options).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:"));
	}

	/** Taps the row, types the value on its edit screen and saves it. */
	private static void edit(Activity screen, String row, String value) throws Exception {
		// Assumes the edit screen has at least one EditText and that the value goes into the first
		// one.
		Screens.tap(screen, row);
		Activity editor = Launcher.follow(screen);
		Screens.all(editor, EditText.class).get(0).setText(value);
		Screens.tap(editor, "Save");
	}

	@Test
	@Config(instrumentedPackages = "fresh.c")
	public void theReminderIsScheduledForDueCardsPostedAndOpensTheApp() throws Exception {
		Activity options = globalOptions();
		// A spaced-repetition deck with cards that fall due in one and in two hours.
		Deck2 deck = AppSettings.getInstance().addDeck("Spanish", null);
		deck.getConfig().setStudyMode(3);
		// Time in seconds, as the multiplication by 1000 when the alarm is checked shows.
		double due = AppUtils.getInstance().currentTime();
		for (String text : new String[] {"perro", "gato"}) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(text, 0);
			card.setStatus(2, deck.getConfig().getStatDirection());
			// due is increased before the call, so perro falls due at now + 3600 and gato at now +
			// 7200; due ends holding gato's time.
			card.setNextViewDate(due += 3600, deck.getConfig().getStatDirection());
			deck.insertCard(card, true);
		}
		AppSettings.getInstance().saveAll();

		// Off by default: leaving the app schedules nothing.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		Screens.tap(options, "Notifications");
		Activity notifications = Launcher.follow(options);
		Screens.tap(notifications, "Notifications On");
		// Turning notifications on either starts a screen at once or asks for POST_NOTIFICATIONS;
		// the test accepts either.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null
			|| shadowOf(notifications).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.POST_NOTIFICATIONS));
		// Total Due shows its default, 5; set to 2 (and Single Deck Due to 1), the alarm goes when the second card falls due.
		assertEquals("5", Screens.texts(notifications).get(Screens.texts(notifications).indexOf("Total Due") + 1));
		edit(notifications, "Total Due", "2");
		edit(notifications, "Single Deck Due", "1");
		// The alarm is only set when the app leaves the foreground, so nothing is checked before
		// this call.
		Launcher.background();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// With Total Due 2, the alarm is the moment the second card falls due: (now + 7200)
		// seconds times 1000 gives milliseconds.
		assertEquals((long) (due * 1000), alarm.getTriggerAtMs());

		// The alarm posts the notice, whose tap brings the app back.
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Flashcards are due.", shadowOf(notice).getContentText());
		// The notice's tap intent targets AppActivity, which reopens the app.
		assertEquals(AppActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@Config(instrumentedPackages = "fresh.d", qualifiers = "de")
	public void helpFromTheGoogleDriveTutorialTopicsLinksSearchAndTheRootInGerman() throws Exception {
		Driver app = new Driver();
		try {
			app.start();
			app.tap("Add");
			app.tap("Google Drive");
			app.tap("Login");
			// The browser signs in on Google's page, which sends the app its code back.
			String page = new String(new URL(app.external.getDataString().replace("https://", app.server.getUrl() + "/")).openStream().readAllBytes(), "UTF-8");
			// The sign-in code returns as an ACTION_VIEW intent with the redirect URI, aimed at
			// ScreenActivity as the browser would deliver it.
			Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.replaceAll("(?s).*url=([^\"]*)\".*", "$1"))).setClass(app.top(), com.elrarix.flashcards.activity.ScreenActivity.class);
			Robolectric.buildActivity(com.elrarix.flashcards.activity.ScreenActivity.class, redirect).setup();
			// The screen the redirect opens finishes itself; only then does the drive listing with
			// Tutorial appear.
			app.await(app.top()::isFinishing);
			app.await(() -> app.texts().contains("Tutorial"));
			// No deck of one's own on the drive: Tutorial opens the drive's help topic, in German where the app's table has it.
			app.tap("Tutorial");
			// Texts read title, breadcrumb path and footer; the breadcrumb keeps the English topic
			// names.
			assertEquals("[Help, Import / Export > Google Drive, Help]", app.texts().toString());
			assertTrue(shadowOf(Screens.all(app.top(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("Melden Sie sich bei Google Drive an"));
			// Back rebuilds the way from the root: Import / Export, then the root.
			app.tap("Back");
			assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Import / Export", "Google Drive", "Sync (App Server)")));
			app.tap("Back");
			assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Decks", "Making, listing and sharing decks", "Karten", "Kartenseiten, Medien und Aussehen")));
			// A child topic and its related topic (a link).
			app.tap("Karten");
			assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Card Layout", "Related Topics", "Options")));
			app.tap("Options");
			// The link's target shows its titles, never the raw key Top_Global.
			assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Global Options", "Deck Options")) && !app.texts().contains("Top_Global"));
			// Search finds by a topic's text; Done ends the search.
			for (ImageButton button : Screens.all(app.top(), ImageButton.class))
				if (button.getContentDescription() == null)
					button.performClick();
			Screens.all(app.top(), EditText.class).get(0).setText("interval");
			// settle lets the search run on the typed text before the results are read.
			app.settle();
			// Fertig is the German Done from the app's table; the search matched the topic by its
			// text "interval".
			assertEquals("[Help, Fertig, Search Results, Spaced Repetition Settings, interval, Help]", app.texts().toString());
			app.tap("Spaced Repetition Settings");
			assertEquals("[Help, Study > Spaced Repetition Settings, Help]", app.texts().toString());
			app.back();
			app.tap("Fertig");
			assertTrue(app.texts().toString(), app.texts().contains("Global Options") && !app.texts().contains("Search Results"));
		} finally {
			app.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.f")
	public void aPromoCodeIsRefusedByTheStoreAndGrantsNothing() throws Exception {
		Driver app = new Driver();
		try {
			app.start();
			app.tap("Settings");
			app.tap("Other");
			// Four quick changes of Copy to Pasteboard show the promo code row.
			for (int i = 0; i < 4; i++)
				Screens.tap(app.top(), "Copy to Pasteboard");
			app.tap("Enter Promo Code");
			// The promo code prompt is a dialog, so its field is found in the latest dialog's
			// decor view, not the activity.
			Screens.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("SPRING24");
			app.press("OK");
			app.await(() -> Driver.alert() != null);
			assertEquals("The code SPRING24 is not valid.", Driver.alert());
			// A refused code leaves premiumPaid false.
			assertFalse(AppSettings.getInstance().premiumPaid);
		} finally {
			app.stop();
		}
	}

	@Test
	@Config(instrumentedPackages = "fresh.e")
	public void aFontFromTheServerIsDownloadedAndPickedForALayoutsSide() throws Exception {
		Driver app = new Driver();
		try {
			app.start();
			app.tap("Add");
			app.tap("Empty Deck");
			app.tap("Deck Name");
			app.type("Spanish");
			app.tap("Create Deck");
			// Backs out at most four screens until the deck list is on top.
			for (int i = 0; i < 4 && !(app.top() instanceof com.elrarix.flashcards.activity.DecksActivity); i++)
				app.back();
			// Study → Deck Options → Advanced Layout; a layout "Verbs"; its options → Font / Alignment → Font → Text 1.
			app.tap("Spanish");
			app.tap("Settings");
			app.tap("Advanced Layout");
			app.tap("Edit Layouts");
			app.tap("Add");
			app.type("Verbs");
			app.back();
			app.tap("Verbs");
			app.tap("Font / Alignment");
			app.tap("Font");
			app.tap("Text 1");
			// No font list on the server yet: the code's own message.
			app.tap("Download Font");
			// Before the list exists the stub server answers 404 and the app shows that status in
			// its alert.
			app.await(() -> "Server error 404.".equals(Driver.alert()));
			app.press("OK");
			// The vendor's list (Android lines only) and its font file.
			app.server.put("/fonts.example/fonts/FontList.txt", "Android\tGentium Plus\tGentiumPlus.ttf\r\niOS\tCharis\tCharis.ttf\r\nAndroid\tAndika\tAndika.ttf\r\n");
			// Real font bytes make the byte-for-byte check of the saved file meaningful.
			byte[] font = java.nio.file.Files.readAllBytes(new java.io.File("src/main/assets/Fonts/Roboto-Medium.ttf").toPath());
			app.server.files.put("/blobstore.example/fonts/Andika.ttf", font);
			app.tap("Download Font");
			app.await(() -> app.top() instanceof com.elrarix.flashcards.activity.ScreenActivity && app.texts().contains("Andika"));
			assertEquals("[Download Font, Gentium Plus, Andika]", app.texts().subList(0, 3).toString());
			app.tap("Andika");
			// Downloaded fonts land under the root path's Fonts folder; the row shows the file
			// with a leading "* ".
			java.io.File saved = new java.io.File(AppSettings.getInstance().getRootPath() + "Fonts/Andika.ttf");
			app.await(saved::exists);
			assertTrue(app.texts().toString(), app.texts().contains("* Andika.ttf"));
			assertTrue(java.util.Arrays.equals(font, java.nio.file.Files.readAllBytes(saved.toPath())));
			app.tap("* Andika.ttf");
			// The layout Verbs is the first layout of the only deck, itself held as a Deck2.
			Deck2 verbs = (Deck2) ((Deck2) AppSettings.getInstance().getAllDecks().get(0)).getLayouts().get(0);
			assertEquals("* Andika.ttf", verbs.getOptions().getFontName(0));
			// Opened again, the Font rows list the downloaded font.
			app.back();
			app.back();
			app.tap("Font");
			app.tap("Text 1");
			assertTrue(app.texts().toString(), app.texts().contains("* Andika.ttf"));
		} finally {
			app.stop();
		}
	}
}
