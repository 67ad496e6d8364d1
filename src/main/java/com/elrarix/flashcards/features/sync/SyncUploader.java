package com.elrarix.flashcards.features.sync;

import java.util.ArrayList;
import java.util.HashMap;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;
import data.HttpResponse;

/**
 * Sends the study records of the built-in vocab decks to the vocab server, on the calling thread.
 * decks holds the three decks by type: word cards, word entries (characters), sentences. Each
 * call sends the cards changed since they were last sent and leaves its outcome in response.error
 * (null on success), so a caller can run the three in turn and stop at the first error.
 */
public class SyncUploader {

	public static void uploadVocab(ArrayList decks, String service, HttpResponse response) {
		upload("UploadVocab", (Deck2) decks.get(0), service, response);
	}

	public static void uploadChars(ArrayList decks, String service, HttpResponse response) {
		upload("UploadChars", (Deck2) decks.get(1), service, response);
	}

	public static void uploadSentences(ArrayList decks, String service, HttpResponse response) {
		upload("UploadSentences", (Deck2) decks.get(2), service, response);
	}

	private static void upload(String action, Deck2 deck, String service, HttpResponse response) {
		AppUtils utils = AppUtils.getInstance();
		ArrayList cards = new ArrayList();
		if (deck != null)
			for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
				HashMap fields = card.getCloudFields();
				if (fields.containsKey("HasGroup1") || fields.containsKey("HasGroup2"))
					cards.add(fields);
			}
		HashMap request = new HashMap();
		request.put("Action", action);
		request.put("Token", AppSettings.getInstance().cloudSyncToken);
		request.put("CardArray", cards);
		HttpResponse reply = utils.httpPost(VocabHelper.getServerUrl() + "/api/" + service, utils.toJson(request));
		response.error = reply.error;
		if (response.error == null && (reply.json == null || !reply.json.containsKey("Action")))
			response.error = "Invalid response from server.";
		response.json = reply.json;
	}
}
