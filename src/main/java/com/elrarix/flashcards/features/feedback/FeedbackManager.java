/*
 * Singleton that formats a card's text for feedback and forwards sending to FeedbackService,
 * reducing its response to the error message the caller's DialogCallback receives, where null
 * means success.
 */
package com.elrarix.flashcards.features.feedback;

import app.card.CardItem;

import app.core.AppContext;

import java.util.Locale;

public class FeedbackManager {

    /**
     * Holds the comment and email edited across the feedback pages; either may be null.
     */
    public static class FeedbackDraft {
        public String comment;
        public String email;
    }

    private static FeedbackManager instance;
    private static AppContext app = AppContext.getInstance();

    public static FeedbackManager getInstance() {
        if (instance == null) instance = new FeedbackManager();
        return instance;
    }

    public String buildCardText(CardItem card) {
        String cardText = "";
        // Reads field indices 0 to 4 and skips null fields, putting the separator only between
        // entries: fields "Q", null, "A" give "Q", the separator, then "A".
        for (int f = 0; f < 5; f++) {
            String text = card.getFieldValue(f);
            if (text != null) cardText = String.format(Locale.US, "%s%s%s", cardText, (cardText.length() == 0 ? "" : "\n____________\n\n"), text);
        }
        return cardText;
    }

    public void send(
            CardItem card,
            FeedbackDraft draft,
            AppContext.DialogCallback callback
    ) {
        FeedbackService.getInstance().sendFeedbackAsync(
                card,
                draft,
                new FeedbackService.FeedbackCallback() {
                    @Override
                    public void onResponse(FeedbackService.FeedbackResponse response) {
                        callback.onResult(response.errorMessage);
                    }
                }
        );
    }

}
