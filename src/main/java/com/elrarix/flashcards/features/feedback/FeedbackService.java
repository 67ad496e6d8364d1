/*
 * Sends feedback about one card to the server and reports the outcome. sendFeedbackAsync builds a
 * FeedbackRequest from the card, its root deck and the draft on a new background thread.
 * sendRequest turns it into a map and posts it as JSON to the feedback endpoint. The resulting
 * FeedbackResponse reaches the callback through app.handler. A response carries only an error
 * message, which stays null when the post reported no error and the reply had an Action value.
 */
package com.elrarix.flashcards.features.feedback;

import app.card.CardItem;
import app.settings.AppUtils;

import app.core.AppContext;

import java.util.HashMap;

import data.HttpResponse;

public class FeedbackService {
    private static FeedbackService instance;
    private static AppContext app = AppContext.getInstance();

    public static FeedbackService getInstance() {
        if (instance == null) instance = new FeedbackService();
        return instance;
    }

    public abstract static class FeedbackCallback {
        public abstract void onResponse(FeedbackResponse response);
    }

    // =======================================================================================
    //  Message Classes
    // =======================================================================================

    public static class FeedbackRequest {
        public String action;
        public String authorEmail;
        public String cardId; // CardId
        public String cardText; // CardText
        public String comment; // Comment
        public String userEmail;
        public String deckName;

        /**
         * Only Action is read from the reply; sendRequest uses its presence to tell a valid reply
         * from an invalid one.
         */
        public static FeedbackRequest fromMap(HashMap<String, Object> map) {
            FeedbackRequest resp = new FeedbackRequest();
            resp.action = app.json.getValue(map, "Action");
            return resp;
        }
        /**
         * Only non-null fields are put in the map, so absent values are left out of the JSON
         * rather than sent as null.
         */
        public HashMap<String, Object> toMap() {
            HashMap<String, Object> map = new HashMap<>();
            if (action != null)
                map.put("Action", action);
            if (authorEmail != null)
                map.put("AuthorEmail", authorEmail);
            if (comment != null)
                map.put("Comment", comment);
            if (userEmail != null)
                map.put("UserEmail", userEmail);
            if (deckName != null)
                map.put("DeckName", deckName);
            if (cardId != null)
                map.put("CardId", cardId);
            if (cardText != null)
                map.put("CardText", cardText);
            return map;
        }
    }
    public static class FeedbackResponse {
        public String errorMessage;
    }

    // =======================================================================================
    //  HTTP Calls
    // =======================================================================================

    public FeedbackResponse sendRequest(String action, FeedbackRequest opts) {
        // Writes the action into the caller's request object itself.
        opts.action = action;

        HashMap<String, Object> map = opts.toMap();
        AppContext.ErrorBox errorBox = new AppContext.ErrorBox();
        HashMap<String, Object> data = post(map, errorBox);

        // Normalize error to DTO
        FeedbackResponse resp = new FeedbackResponse();

        // A transport error takes priority, and the reply body is then not examined.
        if (errorBox.message != null) {
            resp.errorMessage = errorBox.message;
            return resp;
        }

        FeedbackRequest parsed = FeedbackRequest.fromMap(data);
        // A reply without Action counts as a failure even when the post itself reported no error.
        if (parsed.action == null) {
            resp.errorMessage = "Invalid response from server.";
            return resp;
        }

        // Success is a response whose errorMessage is still null.
        return resp;
    }

    public void sendFeedbackAsync(
            CardItem card,
            FeedbackManager.FeedbackDraft draft,
            FeedbackCallback callback) {
        new Thread(
                new Runnable() {
                    public void run() {

                        // A missing author email is only logged; the request still goes out, and
                        // toMap then omits AuthorEmail.
                        if (card.getDeck().getRootDeck().getEmail() == null) {
                            app.utils.logError("feedbackEmail null in serverStartSendFeedback");
                        }

                        FeedbackRequest opts = new FeedbackRequest();
                        opts.authorEmail = card.getDeck().getRootDeck().getEmail();
                        opts.comment = draft.comment;

                        // Use draft email if provided, otherwise fall back to the stored user email
                        String email = (draft.email != null) ? draft.email : AppUtils.getSettings().getUserEmail();
                        opts.userEmail = email;
                        opts.deckName = card.getDeck().getName();
                        // A card id of 0 falls back to the card's one-based position in its deck,
                        // so the third card gives 3; a card not found in the list gives 0 because
                        // indexOf returns -1.
                        int cardId = (card.getCardId() != 0) ? card.getCardId() : (card.getDeck().getCards().indexOf(card) + 1);
                        opts.cardId = cardId + "";
                        opts.cardText = FeedbackManager.getInstance().buildCardText(card);

                        // Blocking HTTP call, made here off the UI thread.
                        FeedbackResponse response = sendRequest("SendFeedback", opts);

                        final FeedbackResponse responseFinal = response;
                        // Hands the result to app.handler so the callback and the activity code it
                        // reaches run on that handler's thread.
                        app.handler.post(new Runnable() {
                            public void run() {
                                callback.onResponse(responseFinal);
                            }
                        });
                    }
                }).start();
    }

    // =======================================================================================
    //  PrivateMethods
    // =======================================================================================

    public HashMap post(HashMap<String, Object> outMap, AppContext.ErrorBox eBox) {
        // Endpoint is the HTTP base URL plus the fixed feedback path.
        String url = app.http.getBaseUrl() + "/api/Feedback";

        String json = app.json.toJson(outMap);
        HttpResponse resp = app.http.post(url, json);
        // The error is copied even when null, and sendRequest reads a null message as a successful
        // post.
        eBox.message = resp.error;
        return resp.json;
    }

}
