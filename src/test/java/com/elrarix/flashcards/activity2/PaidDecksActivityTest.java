package com.elrarix.flashcards.activity2;

import static com.elrarix.flashcards.activity2.Lib2DecksActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.deck.DeckRepositoryTest;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;
import z0.ProductItem;

/** The paid deck list as the decks screen opens it, and a purchase that the store does not complete: nothing is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PaidDecksActivityTest {
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(PaidDecksActivity.class, intent).setup().get();
	}

	static String alert() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void listsPaidDecksWithStorePricesAndABuyStaysUnpaid() throws Exception {
		Activity decks = Launcher.launch();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils utils = AppUtils.getInstance();
			utils.putPrefString("ReplacementServer", server.getUrl());
			server.answer("GET", "/decks.example/Flashcards/HandlePaidUnknown.aspx",
					"ProductID\tCode\r\ndeck1\tc1\t\t\tSpanish Verbs\tl1\tl2\tVerbs\tAll the verbs\t0\t0\t120\t0\r\ngone\tc2\t\t\tNot In Store\tl1\tl2\tOld\tx\t0\t0\t5\t0\r\n");
			BillingClient.products.put("deck1", "$2.99");
			utils.setScreenArgs(null, "", "", "", 0);
			utils.openScreen(decks, PaidDecksActivity.class);
			final Activity list = next(decks);
			DeckRepositoryTest.idleUntil(() -> Launcher.texts(list.getWindow().getDecorView()).toString().contains("$2.99"));
			String shown = Launcher.texts(list.getWindow().getDecorView()).toString();
			assertTrue(shown, shown.contains("Spanish Verbs") && shown.contains("120 Cards"));
			// A product the store does not sell is not offered.
			assertFalse(shown, shown.contains("Not In Store"));
			assertTrue(server.requests.get(0).query.startsWith("app="));

			// The product's page offers Buy; the store makes no sale, so nothing is downloaded and the screen is free again.
			assertTrue(tap(list, "Spanish Verbs"));
			final Activity product = next(list);
			DeckRepositoryTest.idleUntil(() -> Launcher.texts(product.getWindow().getDecorView()).toString().contains("Buy + Download"));
			assertTrue(tap(product, "Buy + Download"));
			DeckRepositoryTest.idleUntil(() -> alert().length() > 0);
			assertEquals("Error starting billing process.", alert());
			assertEquals(1, server.requests.size());
			assertFalse(((ProductItem) AppSettings.getInstance().getProducts().get(0)).purchased);
			assertFalse(AppSettings.getInstance().busy);
		} finally {
			server.stop();
		}
	}
}
