/*
 * Runs a small multi-page feedback form about one card, where each page is a separate instance of
 * this activity chosen by pageName. The Top page shows the comment and email values, a Send button
 * and the card's joined field text. Pressing Comment or Email opens an input page that writes into
 * the FeedbackDraft handed along with the card. Send passes the card and draft to FeedbackManager
 * and shows progress until the result callback arrives. On success it stores the email as a
 * setting and goes back.
 */
package com.elrarix.flashcards.features.feedback;

import app.base.BaseActivity;

import android.os.Bundle;

import app.base.TableListView;
import app.card.CardItem;

import app.core.AppContext;

import table.TableDef;
import app.table.TableEvent;
import table.TableRow;
import table.TableSection;

public class FeedbackActivity extends BaseActivity {
	/**
	 * Shared singleton used both to build the card preview and to send the feedback.
	 */
	FeedbackManager feedbackManager = FeedbackManager.getInstance();

	/**
	 * Passed to each input page through openPage; those pages write comment and email into it, and
	 * the Top page reads them when building its rows.
	 */
	FeedbackManager.FeedbackDraft draft;
	CardItem card;

    // =======================================================================================
    // pageMethods
    // =======================================================================================

    private void openPage(String pageName, CardItem card, FeedbackManager.FeedbackDraft draft, boolean saveBack) {
        // onCreate reads the page name, card and draft back by position, so this argument order
        // must stay in step with it.
        appContext.ui.openScreen(this, FeedbackActivity.class, pageName, card, draft);
        keepHistory = saveBack;
    }


    // =======================================================================================
    // tableService
    // =======================================================================================

    @Override
    protected void onTableEvent(TableListView.TableAction action, TableEvent event) {
        // The table definition comes from event.def only while building; for other actions it is
        // taken from the pressed row and stays null when there is no row.
        TableDef def = null;
        if (action == TableListView.TableAction.LA_CreateTableDef) {
            def = event.def;
        }
        else {
            if (event.row == null) def = null;
            else def = event.row.getTableDef();
        }
        TableRow row = event.row;

        // Page names select what this instance renders; the two input pages end in SaveCancel.
        if (pageName.equals("Top")) {
            if (action == TableListView.TableAction.LA_LoadView) {
                event.title = "Send Feedback";
            }
            else if (action == TableListView.TableAction.LA_CreateTableDef) {
                // The section header explains the asterisk that marks the Email row's label as
                // optional.
                TableSection section = def.addSection(null, "* " + appContext.translate("optional"), false);
                section.addValueRow(39, "Comment", draft.comment, "", null, true, null);
                section.addValueRow(39, "Email", draft.email, appContext.translate("Email") + " *", null, true, null);
                section = def.addPlainSection(null, null);
                section.addButton(3, "Send", "", false, null);
                section = def.addSection(appContext.translate("Card") + ":", null, false);
                // Preview of every non-null card field, joined by separator lines.
                String cardText = feedbackManager.buildCardText(card);
                section.addButton(1, cardText, null, false, null).setFontSize(21);
            }

            else if (action == TableListView.TableAction.LA_RowPressed) {
                if (row.getName().equals("Comment")) {
                    openPage("Comment SaveCancel", card, draft, true);
                }
                else if (row.getName().equals("Email")) {
                    openPage("Email SaveCancel", card, draft, true);
                }
                else if (row.getName().equals("Send")) {
                	// Only a null comment blocks sending, and the early return keeps the progress
                	// indicator from showing; email may stay null.
                	if (draft.comment == null) { appContext.ui.showMessage(null, "Please enter a comment.", 1); return; }
                	appContext.ui.showProgress(this);
                	// FeedbackService posts the response through app.handler, so this callback
                	// runs on that handler's thread rather than the background sender thread.
                	feedbackManager.send(card, draft, new AppContext.DialogCallback() {
                        @Override
                        public void onResult(String errorMessage) {
                            appContext.ui.hideProgress();
                            if (errorMessage != null) {
                                appContext.ui.showMessage("Error", errorMessage, 1);
                                return;
                            }

                            // Saved only after a successful send; onCreate reads this setting to
                            // prefill the next new draft.
                            appContext.putSetting("FeedbackUserEmail", draft.email);
                            appContext.ui.goBack(FeedbackActivity.this);
                        }
                    });
                }
            }
        }

        else if (pageName.equals("Comment SaveCancel")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		addInputPage(def, null, draft.comment, 1, null, "Feedback will go to author of this deck.", true);
        	}
			else if (action == TableListView.TableAction.LA_RowPressed) {
				// Copies the entered text into the shared draft before the page reloads.
				draft.comment = row.getValue();
				reloadPage();
			}
        }

        else if (pageName.equals("Email SaveCancel")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		addInputPage(def, null, draft.email, 8, null, "If you'd like the author to be able to get back to you, enter your email address.", true);
        	}
			else if (action == TableListView.TableAction.LA_RowPressed) {
				draft.email = row.getValue();
				reloadPage();
			}
        }

    }


    // =======================================================================================
    // systemCallbacks
    // =======================================================================================

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A restored instance returns here, before the pending arguments are read and before
        // setupView.
        if (restored) return;

    	pageName = (String)utils.getPendingArgs().get(0);
    	this.card = (CardItem)utils.getPendingArgs().get(1);
    	draft = (FeedbackManager.FeedbackDraft)utils.getPendingArgs().get(2);
    	// Cleared after reading so a later screen does not pick up these arguments.
    	utils.getPendingArgs().clear();

    	// A caller may pass no draft; a new one is created with its email prefilled from the
    	// address saved after the last successful send.
    	if (draft == null) {
            draft = new FeedbackManager.FeedbackDraft();
    		draft.email = appContext.getSetting("FeedbackUserEmail");
    	}
        setupView(0, 9, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

}
