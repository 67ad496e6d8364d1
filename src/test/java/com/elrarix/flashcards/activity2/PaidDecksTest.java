package com.elrarix.flashcards.activity2;

import static com.elrarix.flashcards.features.library.SharedLibraryTest.alert;
import static com.elrarix.flashcards.features.library.SharedLibraryTest.next;
import static com.elrarix.flashcards.features.library.SharedLibraryTest.until;
import static com.elrarix.flashcards.features.library.SharedLibraryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** The paid decks: the vendor's catalogue, a purchase the store refuses, a purchase a test sets, and its update. */
@RunWith(RobolectricTestRunner.class)
public class PaidDecksTest {
	private ReplacementServer server;

	@After
	public void stop() {
		if (server != null)
			server.stop();
		BillingClient.products.clear();
		BillingClient.purchases.clear();
	}

	/** The vendor's catalogue for this app (store "Unknown"): one product of two decks, at the given deck versions. */
	private void catalogue(int version) {
		AppUtils utils = AppUtils.getInstance();
		String app = utils.getPathName(utils.getAppPackage().replace(".", "/"));
		server.put("/decks.example/catalogue/Unknown/" + app, "ProductID\tCode\r\n"
				+ "verbs1\tc1\t\t\tSpanish Verbs\tRegular and irregular\tA1-B2\t\tAll the verbs\t0\t0\t4\t0\r\n"
				+ "verbs1\t501\t" + version + "\r\nverbs1\t502\t" + version + "\r\n");
		server.put("/decks.example/products/Unknown/c1", "DeckID\tVersion\tName\tText\r\n501\t" + version + "\tRegular\tar verbs\r\n502\t" + version + "\tIrregular\tser, ir\r\n");
		server.put("/decks.example/decks/501.txt", "hablar\tto speak\r\ncomer\tto eat\r\n");
		server.put("/decks.example/decks/502.txt", "ser\tto be\r\nir\tto go" + (version > 1 ? "\r\ntener\tto have" : "") + "\r\n");
	}

	/** The decks and folders on the device, with the decks' card counts. */
	private static java.util.List<String> decks() {
		java.util.List<String> shown = new java.util.ArrayList<String>();
		for (Object deck : app.card.Deck2.loadDecks(app.settings.AppSettings.getInstance().getAllDecks(), true, true, true))
			shown.add(((app.card.Deck2) deck).getName() + (((app.card.Deck2) deck).isFolder() ? "" : " " + ((app.card.Deck2) deck).getCardCount()));
		return shown;
	}

	/** The paid deck list, opened as the deck list's header row opens it (DecksActivity). */
	private static Activity open(Activity decks) throws Exception {
		AppUtils.getInstance().setScreenArgs(null, "", "", "", 0);
		AppUtils.getInstance().openScreen(decks, PaidDecksActivity.class);
		return next(decks).get();
	}

	@Config(instrumentedPackages = "fresh.p")
	@Test
	public void aProductIsRefusedUnpaidDownloadedOnceBoughtAndUpdated() throws Exception {
		server = new ReplacementServer(0, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl()).commit();
		Activity decks = com.elrarix.flashcards.features.library.SharedLibraryTest.launch();
		catalogue(1);
		BillingClient.products.put("verbs1", "$2.99");
		Activity list = open(decks);
		waitFor(list, "$2.99");
		assertTrue(Screens.texts(list).toString(), Screens.texts(list).toString().contains("Spanish Verbs"));
		Screens.tap(list, "Spanish Verbs");
		Activity product = next(list).get();
		waitFor(product, "Buy + Download");
		// Unpaid: the store starts no sale, and nothing is downloaded.
		Screens.tap(product, "Buy + Download");
		assertEquals("Error starting billing process.", alert());
		assertEquals(0, decks().size());

		// Bought (the test's own purchase): Download makes the parent deck and its two decks.
		BillingClient.purchases.add("verbs1");
		list = open(decks);
		waitFor(list, "Spanish Verbs");
		Screens.tap(list, "Spanish Verbs");
		product = next(list).get();
		waitFor(product, "Download");
		Screens.tap(product, "Download");
		until(() -> !app.settings.AppSettings.getInstance().isBusy()); // the download has ended: the decks are read after it, not while their cards come in
		assertEquals("[Spanish Verbs, Regular 2, Irregular 2]", decks().toString());
		assertTrue(server.last("/flashcards.example/api/Deck").text().contains("\"PubDeckID\":\"502\""));

		// The vendor's decks at version 2: the Updates tab lists the product, and Update brings the new card in.
		catalogue(2);
		list = open(decks);
		waitFor(list, "Available Updates");
		Screens.tap(list, "Spanish Verbs");
		product = next(list).get();
		waitFor(product, "Update");
		Screens.tap(product, "Update");
		until(() -> !app.settings.AppSettings.getInstance().isBusy()); // the download has ended: the decks are read after it, not while their cards come in
		assertEquals("[Spanish Verbs, Regular 2, Irregular 3]", decks().toString());
		assertEquals(2, app.card.Deck2.findById(app.settings.AppSettings.getInstance().getDb(), 502, false).getVersion());
		list = open(decks);
		waitFor(list, "Purchased");
		Screens.tap(list, "Updates");
		waitFor(list, "No updates available");
	}
}
