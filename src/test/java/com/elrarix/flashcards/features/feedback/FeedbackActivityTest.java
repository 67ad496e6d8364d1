package com.elrarix.flashcards.features.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void send(FeedbackActivity top, ReplacementServer server, int requests) throws Exception {
		Screens.tap(top, "Send");
		for (int i = 0; i < 100 && server.requests.size() < requests; i++)
			Thread.sleep(50);
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void sendPostsTheCardAndKeepsTheEmailOnlyAfterTheServerAccepts() throws Exception {
		Launcher.launch();
		Deck2 deck = new Deck2();
		deck.setName("Verbs");
		deck.save();
		CardItem card = CardItem.createEmpty(deck);
		card.setFieldValue("Q", 0);
		card.setFieldValue("A", 2);
		deck.insertCard(card, false);
		assertEquals("Q\n____________\n\nA", FeedbackManager.getInstance().buildCardText(card));

		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
			ActivityController<FeedbackActivity> screen = Screens.open(FeedbackActivity.class, "Top", card, null);
			FeedbackActivity top = screen.get();
			assertTrue(Screens.texts(top).contains("Send Feedback"));

			// No comment: nothing is sent.
			send(top, server, 0);
			assertEquals("Please enter a comment.", message());
			assertEquals(0, server.requests.size());

			FeedbackManager.FeedbackDraft draft = top.draft;
			draft.comment = "Typo";
			draft.email = "ann@x.example";
			// A reply without "Action" is an error, and the e-mail is not kept.
			server.answer("POST", "/flashcards.example/api/Feedback", "{}");
			send(top, server, 1);
			assertEquals("Invalid response from server.", message());
			String body = server.requests.get(0).text();
			assertTrue(body, body.contains("\"Action\":\"SendFeedback\"") && body.contains("\"Comment\":\"Typo\"") && body.contains("\"CardId\":\"1\"") && body.contains("\"DeckName\":\"Verbs\""));
			assertEquals(null, AppUtils.getInstance().getPrefString("FeedbackUserEmail"));

			server.answer("POST", "/flashcards.example/api/Feedback", "{\"Action\":\"SendFeedback\"}");
			send(top, server, 2);
			assertEquals("ann@x.example", AppUtils.getInstance().getPrefString("FeedbackUserEmail"));
			assertTrue(top.isFinishing());

			// A fresh draft starts with the stored e-mail.
			FeedbackActivity again = Screens.open(FeedbackActivity.class, "Top", card, null).get();
			assertEquals("ann@x.example", again.draft.email);
		} finally {
			server.stop();
		}
	}
}
