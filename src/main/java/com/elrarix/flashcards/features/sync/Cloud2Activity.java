/*
 * Runs one Android screen that is reused for every page of the cloud sync feature: signing in or
 * out, account upkeep, the sync log, choosing decks to sync and deleting decks in the cloud. The
 * page is picked by a mode string that onCreate takes from the screen arguments. buildTable turns
 * the mode into a table of rows, and each tap or text edit comes back through onCellChanged. Text
 * rows only copy their text into shared fields. Button rows check those fields and call
 * runRequest, whose callback hands the result to onApiResult, which shows an alert, closes the
 * screen or rebuilds the table. Sync progress broadcasts and onRestart also rebuild the table, so
 * everything shown must be derivable from fields, settings and deck entries.
 */
package com.elrarix.flashcards.features.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.SyncManager;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.HelpActivity;

import java.util.ArrayList;
import java.util.Locale;

import cloud.AccountApi;
import cloud.SyncLog;

import listener.ActionCallback;
import callback.ResultCallback;
import listener.RowClickListener;

import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

public class Cloud2Activity extends BaseActivity {

    /**
     * Shared helper used here for translation, alerts, keyboard hiding, opening screens and
     * reading the one-shot screen arguments.
     */
    private static final AppUtils utils = AppUtils.getInstance();
    /**
     * Read for the sync token, the cloud email, the media storage choice and the Dropbox login
     * state. onRestart compares its values with what this screen last showed.
     */
    private static final AppSettings appState = AppSettings.getInstance();
    /**
     * Lets the screen reach the shared objects as app.settings and app.ui.
     */
    private static final AppFacade app = AppFacade.getInstance();

    private FooterView titleBar;
    private TableListView tableView;
    /**
     * Set once in onCreate and changed in place only by the Forgot Password button and by
     * onRestart. buildTable also handles "SyncLocation", which builds no rows.
     */
    private String screenMode; // MainLoggedOut, MainLoggedIn, CreateAccount, SignIn, ForgotPassword, MyAccount,
    //DeleteAccount, Log, DecksToSync, DeleteDecks, StoreMediaOn
    private String email;
    private String password;
    private String confirmPassword;
    /**
     * Holds the temporary password in ForgotPassword mode and the current password in MyAccount,
     * so both modes pass it as the second argument of their request.
     */
    private String currentPassword;
    /**
     * Snapshot of the cloud email taken each time MainLoggedIn builds its table. onRestart
     * rebuilds when the settings value no longer matches it.
     */
    private String syncLocation;
    /**
     * Set just before leaving for the Store Media On page or the Dropbox login, so that the next
     * onRestart rebuilds once to show the new storage and login row, then clears it.
     */
    private boolean storeMediaPending;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // View Events
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void onSyncProgress(String msg, boolean start, boolean done, boolean reset) {
        // Only the start and end of a sync rebuild the table, which swaps Sync Now for the
        // disabled Syncing... row and back and refreshes the latest log. The message and reset
        // flag are not used here, so intermediate progress messages cause no rebuild.
        if (start || done) {
            refreshTable();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Table
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private TableDef buildTable() {
        // Builds a fresh definition on every call from the mode and the shared settings, so
        // refreshTable just swaps it in. The third argument of each row is the key that
        // onCellChanged compares against; renaming a row here means changing the matching branch
        // there.
        TableDef def = new TableDef();
        TableRow row;
        if (screenMode.equals("MainLoggedOut")) {
            def.addSection("", null);
            // Both rows open a new instance of this activity in the matching mode rather than
            // switching this one.
            def.addRow(-1, 0, "Create Account", null, "", null, true, true, null);
            def.addRow(-1, 0, "Sign In", null, "",
                    null, true, true, null);
        } else if (screenMode.equals("CreateAccount")) {
            def.addSection("", null);
            def.addRow(-1, 35, "Email", null, "",
                    null, false, true, null);
            def.addRow(-1, 35, "Password", null, "",
                    null, false, true, null);
            def.addRow(-1, 35, "Confirm Password", null, "",
                    null, false, true, null);
            // The footer of the second section holds the privacy note, so the Create Account
            // button sits apart from the text rows.
            def.addSection("", "\n" + utils.translate("We will never share your email address, and will only email you" +
                    " at your request for a password reset."));
            def.addRow(-1, 3, "Create Account", null, "", null, false, true, null);
        } else if (screenMode.equals("SignIn")) {
            def.addSection("", null);
            def.addRow(-1, 35, "Email", null, "",
                    null, false, true, null);
            def.addRow(-1, 35, "Password", null, "",
                    null, false, true, null);
            def.addSection("", null);
            def.addRow(-1, 3, "Sign In", null, "",
                    null, false, true, null);
            def.addRow(-1, 3, "Forgot Password", null, "",
                    null, false, true, null);
        } else if (screenMode.equals("ForgotPassword")) {
            def.addSection("", null);
            def.addRow(-1, 35, "Email", null, "",
                    null, false, true, null);
            // The numbered headers split the page into two steps: the first sends the reset email,
            // the second signs in with the temporary password while setting a new one.
            def.addSection("1) " + utils.translate("Get Temporary Password"), null);
            def.addRow(-1, 3, "Email Password Reset", null, "",
                    null, false, true, null);
            def.addSection("2) " + utils.translate("Create New Password"), null);
            def.addRow(-1, 35, "Temporary Password", null, "",
                    null, false, true, null);
            def.addRow(-1, 35, "New Password", null, "",
                    null, false, true, null);
            def.addRow(-1, 35, "Confirm Password", null, "",
                    null, false, true, null);
            def.addRow(-1, 3, "Sign In", null, "",
                    null, false, true, null);
        } else if (screenMode.equals("MainLoggedIn")) {
            syncLocation = app.settings.cloudEmail; // may have been changed since previous screen mode
            def.addSection("", null);
            // While idle, Sync Now is disabled whenever cloud sync is off. While a sync runs, a
            // disabled Syncing... row takes its place until a done broadcast rebuilds the table.
            if (SyncStatus.isSyncing() == false) {
                row = def.addRow(-1, 3, "Sync Now", null, "",
                        null, false, true, null);
                row.setDisabled(!app.settings.cloudSyncOn);
            } else {
                row = def.addRow(-1, 3, "Syncing...", null, "",
                        null, false, true, null);
                row.setDisabled(true);
            }
            // The warnings section appears only when SyncLog reports warnings, and Clear Warnings
            // clears them and rebuilds, which removes the section.
            String warning = SyncLog.getWarnings();
            if (warning != null) {
                def.addHeaderSection("Warnings", null, true);
                row = def.addRow(-1, 1, warning, null, null,
                        null, false, false, null);
                row.setTextStyle(23);
                def.addRow(-1, 3, "Clear Warnings", null, "Clear | Verb",
                        null, false,true, null);
            }
            // The section footer shows the signed-in email above the sync switches.
            def.addSection("", app.settings.cloudEmail);
            def.addCheckRow(-1, 13, "Toggle Sync", "Sync",
                    app.settings.cloudSyncOn, null);
            def.addRow(-1, 0, "Decks to Sync", null, "",
                    null, true, true, null);
            def.addRow(-1, 0, "Delete Decks in Cloud", null, "Delete",
                    null, true, true, null);
            def.addRow(-1, 0, "My Account", null, "",
                    null, true, true, null);
            def.addHeaderSection("", null, true);
            def.addCheckRow(-1, 13,
                    "Only Sync on Wi-Fi", "", app.settings.getSyncPrefs().isWifiOnly(), null);
            def.addRow(-1, 6, "Sync Location", "App Server", "",
                    "", true, true, null);
            // Storage value 0 shows App Server and any other value shows Dropbox.
            def.addRow(-1, 6, "Store Media On", appState.getSyncPrefs().getMediaStorage() == 0 ?
                            "App Server" : "Dropbox",
                    "", "", true, true, null);
            // The login row appears only for Dropbox storage without a Dropbox login. For example,
            // storage 1 while logged in shows no row, and storage 0 never shows it.
            if (appState.getSyncPrefs().getMediaStorage() == 1 && appState.getDropbox().isLoggedIn() == false) {
                def.addRow(-1, 3, "Dropbox Login", null, String.format(Locale.US,
                        "%s: %s", utils.translate("Dropbox"),
                        utils.translate("Sign In")), null, true, true, null);
            }
            def.addHeaderSection("Latest Log", "", true);
            // Shows the short form of the log. The Log row opens the full form, built with both
            // flags set.
            row = def.addRow(-1, 1, SyncLog.getLog(false, false),
                    null, null, null, false, false, null);
            row.setTextStyle(23);
            def.addRow(-1, 0, "Log", null, "",
                    null, true, true, null);
        } else if (screenMode.equals("SyncLocation")) {
            // no rows for this screen
        } else if (screenMode.equals("StoreMediaOn")) {
            def.addSection("", null);
            // Each check row carries its storage value as the tag, 0 or 1 as an Integer, which
            // onCellChanged writes back unchanged.
            def.addCheckRow(-1, 14, "App Server", "", appState.getSyncPrefs().getMediaStorage() == 0, 0);
            def.addCheckRow(-1, 14, "Dropbox", "", appState.getSyncPrefs().getMediaStorage() == 1, 1);
        } else if (screenMode.equals("MyAccount")) {
            def.addSection("", app.settings.cloudEmail);
            def.addRow(-1, 3, "Sign Out", null, "",
                    null, false, true, null);
            def.addHeaderSection("Update Account", null, true);
            // One Current Password row serves both Update Email and Update Password.
            def.addRow(-1, 35, "Current Password", null, "",
                    null, false, true, null);
            def.addSection("", null);
            def.addRow(-1, 35, "New Email", null, "",
                    null, false, true, null);
            def.addRow(-1, 3, "Update Email", null, "",
                    null, false, true, null);
            def.addSection("", null);
            def.addRow(-1, 35, "New Password", null, "",
                    null, false, true, null);
            def.addRow(-1, 35, "Confirm Password", null, "",
                    null, false, true, null);
            def.addRow(-1, 3, "Update Password", null, "",
                    null, false, true, null);
            def.addSection("", null);
            def.addRow(-1, 0, "Delete Account", null, "",
                    null, true, true, null);
        } else if (screenMode.equals("DeleteAccount")) {
            // The explanation goes in the section header and the signed-in email in its footer,
            // leaving a single Delete Account button.
            def.addSection(String.format(Locale.US, "%s\n\n%s\n", utils.translate("This will delete your Flashcards " +
                            "Deluxe Sync account including associated data and flashcards."),
                    utils.translate("Deleting your sync account won't affect any flashcards you have " +
                            "installed on your device.")), app.settings.cloudEmail);
            def.addRow(-1, 3, "Delete Account", null, "",
                    null, false, true, null);
        } else if (screenMode.equals("Log")) {
            def.addHeaderSection("Log", null, true);
            // Full log with both flags set. Email Log sends the same text.
            row = def.addRow(-1, 1, SyncLog.getLog(true, true),
                    null, null, null, false, false, null);
            row.setTextStyle(23);
            def.addHeaderSection("", "", false);
            def.addRow(-1, 3, "Email Log", null, "",
                    null, false, true, null);
        } else if (screenMode.equals("DecksToSync")) {
            // Until GetServerDeckInfo returns, the server list is null and this page has no rows.
            // onCreate starts that request and onApiResult rebuilds when it ends.
            if (SyncManager.getServerDecks() != null) {
                def.addSection("", null);
                def.addCheckRow(-1, 13, "Sync New Decks", "",
                        app.settings.getSyncPrefs().isSyncNewDecks(), null);
                // Counts server entries with no local deck. For example, 5 entries of which 2 lack
                // a local deck give syncCount 2, so Cloud Only gets 2 rows and, since 5 > 2, Cloud
                // + Local gets the other 3.
                if (SyncManager.getServerDecks().size() != 0) {
                    int syncCount = 0;
                    for (SyncManager.DeckEntry entry : (ArrayList<SyncManager.DeckEntry>) SyncManager.getServerDecks()) {
                        if (entry.localDeck == null) {
                            syncCount++;
                        }
                    }
                    if (syncCount != 0) {
                        def.addHeaderSection("Cloud Only", null, true);
                        // The three Toggle All keys differ only by suffix; onCellChanged matches
                        // the prefix and uses the tapped row's section to know which decks to
                        // flip.
                        def.addRow(-1, 3, "Toggle All 1", null, "Toggle " +
                                        "All", null, false, true, null);
                        for (SyncManager.DeckEntry entry : (ArrayList<SyncManager.DeckEntry>) SyncManager.getServerDecks()) {
                            if (entry.localDeck == null) {
                                // Cloud-only rows show the entry's own selection flag, since there
                                // is no local deck to hold a sync setting.
                                def.addCheckRow(-1, 13, entry.name, null, entry.syncSelected,
                                        entry);
                            }
                        }
                    }
                    if (SyncManager.getServerDecks().size() > syncCount) {
                        def.addHeaderSection("Cloud + Local", null, true);
                        def.addRow(-1, 3, "Toggle All 2", null, "Toggle " +
                                        "All", null, false, true, null);
                        for (SyncManager.DeckEntry entry : (ArrayList<SyncManager.DeckEntry>) SyncManager.getServerDecks()) {
                            if (entry.localDeck != null) {
                                // Rows for decks present both in the cloud and locally show and
                                // set the local deck's sync flag.
                                def.addCheckRow(-1, 13, entry.name, null, entry.localDeck.isSyncOn(),
                                        entry);
                            }
                        }
                    }
                }
                // Local Only lists local decks whose id matches no server entry, skipping decks
                // excluded from sync. With an empty server list every non-excluded deck lands
                // here.
                ArrayList<Deck2> deckList = Deck2.getDecks(app.settings.getDeckRoot(), true, false, true);
                ArrayList<Deck2> filteredList = new ArrayList<Deck2>();
                for (Deck2 deck : deckList) {
                    boolean found = false;
                    for (SyncManager.DeckEntry entry : (ArrayList<SyncManager.DeckEntry>) SyncManager.getServerDecks()) {
                        if (entry.deckId == deck.getId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found && !deck.isExcludedFromSync()) {
                        filteredList.add(deck);
                    }
                }
                if (filteredList.size() != 0) {
                    def.addHeaderSection("Local Only", null, true);
                    def.addRow(-1, 3, "Toggle All 3", null, "Toggle " +
                                    "All", null, false, true, null);
                    for (Deck2 deck : filteredList) {
                        def.addCheckRow(-1, 13, deck.getName(), null, deck.isSyncOn(), deck);
                    }
                }
            }
        } else if (screenMode.equals("DeleteDecks")) {
            if (SyncManager.getServerDecks() != null) {
                // The Delete Decks button sits in the first section so that the deck list, when
                // present, is section index 1, which onCellChanged reads.
                def.addSection("", utils.translate("Local decks will not be deleted") + "\n");
                row = def.addRow(-1, 3, "Delete Decks", null, "Delete " +
                        "Selected Decks (in Cloud)", null, false, true, null);
                if (SyncManager.getServerDecks().size() != 0) {
                    def.addHeaderSection("Decks in Cloud", null, true);
                    def.addRow(-1, 3, "Toggle All", null, "Toggle All",
                            null, false, true, null);
                    for (SyncManager.DeckEntry entry : (ArrayList<SyncManager.DeckEntry>) SyncManager.getServerDecks()) {
                        // The check state comes from the entry's delete flag, which survives
                        // rebuilds because the entries live in SyncManager.
                        def.addCheckRow(-1, 13, entry.name, null, entry.deleteSelected, entry);
                    }
                }
            }
        }
        return def;
    }

    /**
     * Called from the request callback with the action that started it. A non-null error message
     * takes priority and shows an alert. Successful account changes close the screen, and the
     * Cloud2Activity underneath, if any, gets onRestart and switches mode by the sync token.
     */
    private void onApiResult(String action, String errorMsg) {
        if (errorMsg != null) {
            utils.showAlert("Error", errorMsg, 1, null);
        } else if (action.equals("CreateAccount")) {
            finish();
        } else if (action.equals("Login")) {
            finish();
        } else if (action.equals("UpdateEmail")) {
            finish();
        } else if (action.equals("UpdatePassword")) {
            finish();
        } else if (action.equals("Forgot")) {
            // The same message appears whether or not the address exists, and the screen stays
            // open for step 2.
            utils.showAlert(null, "If the email address was found in our system, an email has been " +
                    "sent with instructions.", 1, null);
        } else if (action.equals("LoginWithTemp")) {
            finish();
        } else if (action.equals("DeleteAccount")) {
            // A successful deletion signs out locally and closes this screen.
            AccountApi.signOut();
            // The callback is empty and finish() is called right after this returns, without
            // waiting for it.
            app.ui.runAfterSave(new ResultCallback() {
                @Override
                public void onResult(Object arg1, Object arg2) {
                }
            });
            finish();
        } else if (action.equals("GetServerDeckInfo")) {
            refreshTable();
        } else if (action.equals("DeleteDecks")) {
            refreshTable();
        }
    }

    /**
     * Rows call this both for text edits and for taps. Text rows only store their text into the
     * shared fields, and button rows validate those fields and send the request. value is the
     * check state, which the table keeps in the row; it matters only for check rows.
     */
    private void onCellChanged(TableRow row, boolean value) {
        // The passed value is replaced by the row's own check state, so every branch below reads
        // what the row currently shows.
        value = row.isChecked();
        // The section index is used only by the Toggle All branches, to find the decks in the
        // tapped row's section.
        int sectionIdx = row.getSectionIndex();
        int cellIdx = row.getRowIndex();
        TableDef def = row.getTableDef();
        if (screenMode.equals("MainLoggedOut")) {
            if (row.getKey().equals("Create Account")) {
                utils.openScreen(this, Cloud2Activity.class, "CreateAccount");
            } else if (row.getKey().equals("Sign In")) {
                utils.openScreen(this, Cloud2Activity.class, "SignIn");
            }
        } else if (screenMode.equals("CreateAccount")) {
            // Fields start null and are set only when a row reports text, so the null checks below
            // catch a field whose row never reported.
            if (row.getKey().equals("Email")) {
                email = row.getText();
            } else if (row.getKey().equals("Password")) {
                password = row.getText();
            } else if (row.getKey().equals("Confirm Password")) {
                confirmPassword = row.getText();
            } else if (row.getKey().equals("Create Account")) {
                utils.hideKeyboard(this);
                // Checks run in order and only the first failure is shown. For example, email
                // "a.b" with no password alerts about the missing @ symbol, not the password.
                if (email == null) {
                    utils.showAlert(null, "Please enter an email address.", 1, null);
                } else if (email.contains("@") == false) {
                    utils.showAlert(null, "Email needs a @ symbol.", 1, null);
                } else if (password == null) {
                    utils.showAlert(null, "Please enter a password.", 1, null);
                } else if (confirmPassword == null) {
                    utils.showAlert(null, "Please re-enter a password.", 1, null);
                } else if (password.equals(confirmPassword) == false) {
                    utils.showAlert(null, "Passwords do not match.", 1, null);
                } else {
                    runAction("CreateAccount");
                }
            }
        } else if (screenMode.equals("SignIn")) {
            if (row.getKey().equals("Email")) {
                email = row.getText();
            } else if (row.getKey().equals("Password")) {
                password = row.getText();
            } else if (row.getKey().equals("Sign In")) {
                utils.hideKeyboard(this);
                if (email == null) {
                    utils.showAlert(null, "Please enter an email address.", 1, null);
                } else if (email.contains("@") == false) {
                    utils.showAlert(null, "Email needs a @ symbol.", 1, null);
                } else if (password == null) {
                    utils.showAlert(null, "Please enter a password.", 1, null);
                } else {
                    runAction("Login");
                }
            } else if (row.getKey().equals("Forgot Password")) {
                // Switches mode in place instead of opening a screen, so email typed on the
                // sign-in page stays in the field. The title set in onCreate is unchanged.
                utils.hideKeyboard(this);
                screenMode = "ForgotPassword";
                refreshTable();
            }
        } else if (screenMode.equals("ForgotPassword")) {
            if (row.getKey().equals("Email")) {
                email = row.getText();
            } else if (row.getKey().equals("Temporary Password")) {
                // The temporary password is kept in currentPassword, which runRequest passes as
                // loginWithTemp's second argument.
                currentPassword = row.getText();
            } else if (row.getKey().equals("New Password")) {
                password = row.getText();
            } else if (row.getKey().equals("Confirm Password")) {
                confirmPassword = row.getText();
            } else if (row.getKey().equals("Email Password Reset")) {
                // Step 1 needs only the email address.
                utils.hideKeyboard(this);
                if (email == null) {
                    utils.showAlert(null, "Please enter your email address.", 1, null);
                } else {
                    runAction("Forgot");
                }
            } else if (row.getKey().equals("Sign In")) {
                utils.hideKeyboard(this);
                if (email == null) {
                    utils.showAlert(null, "Please enter your email address.", 1, null);
                } else if (currentPassword == null) {
                    utils.showAlert(null, "Please enter your temporary password.", 1, null);
                } else if (password == null) {
                    utils.showAlert(null, "Please enter a new password.", 1, null);
                } else if (confirmPassword == null) {
                    utils.showAlert(null, "Please re-enter your new password.", 1, null);
                } else if (password.equals(confirmPassword) == false) {
                    utils.showAlert(null, "Passwords do not match.", 1, null);
                } else {
                    runAction("LoginWithTemp");
                }
            }
        } else if (screenMode.equals("MainLoggedIn")) {
            // Turning sync on also clears the deck-list-sent flag. The rebuild re-evaluates
            // whether Sync Now is enabled.
            if (row.getKey().equals("Toggle Sync")) {
                app.settings.cloudSyncOn = value;
                if (app.settings.cloudSyncOn == true) {
                    app.settings.getSyncPrefs().setDeckListSent(false);
                }
                refreshTable();
            } else if (row.getKey().equals("Sync Now")) {
                runAction("Sync");
            } else if (row.getKey().equals("My Account")) {
                utils.openScreen(this, Cloud2Activity.class, "MyAccount");
            } else if (row.getKey().equals("Only Sync on Wi-Fi")) {
                app.settings.getSyncPrefs().setWifiOnly(value);
            } else if (row.getKey().equals("Log")) {
                utils.openScreen(this, Cloud2Activity.class, "Log");
            } else if (row.getKey().equals("Clear Warnings")) {
                SyncLog.clearWarnings();
                refreshTable();
            } else if (row.getKey().equals("Decks to Sync")) {
                utils.openScreen(this, Cloud2Activity.class, "DecksToSync");
            } else if (row.getKey().equals("Delete Decks in Cloud")) {
                utils.openScreen(this, Cloud2Activity.class, "DeleteDecks");
            } else if (row.getKey().equals("Sync Location")) {
                // The location page is a generic screen described by a screen definition, opened
                // with the settings' screen target.
                ScreenDef screenDef = (ScreenDef) app.settings.getScreenDefs().get("Sync Change Location");
                utils.openScreen(this, ScreenActivity.class, screenDef, app.settings.getScreenTarget());
            } else if (row.getKey().equals("Store Media On")) {
                storeMediaPending = true;
                utils.openScreen(this, Cloud2Activity.class, "StoreMediaOn");
            } else if (row.getKey().equals("Dropbox Login")) {
                storeMediaPending = true;
                // storeMediaPending makes onRestart rebuild after the login flow, so the Dropbox
                // Login row can disappear.
                app.settings.getActionRunner().runAction("Dropbox Login", this);
            }
        } else if (screenMode.equals("StoreMediaOn")) {
            // Every row in this mode is a check row tagged with an Integer. Nothing is rebuilt
            // here; the MainLoggedIn page refreshes on restart because storeMediaPending was set.
            appState.getSyncPrefs().setMediaStorage((Integer) row.getTag());
        } else if (screenMode.equals("MyAccount")) {
            if (row.getKey().equals("Sign Out")) {
                utils.hideKeyboard(this);
                // Signs out and closes without a request callback, unlike the other account
                // actions.
                AccountApi.signOut();
                finish();
            } else if (row.getKey().equals("Current Password")) {
                currentPassword = row.getText();
            } else if (row.getKey().equals("New Email")) {
                email = row.getText();
            } else if (row.getKey().equals("New Password")) {
                password = row.getText();
            } else if (row.getKey().equals("Confirm Password")) {
                confirmPassword = row.getText();
            } else if (row.getKey().equals("Update Email")) {
                utils.hideKeyboard(this);
                // Checks the new address, then the current password, then the @ symbol, stopping
                // at the first failure.
                if (email == null) {
                    utils.showAlert(null, "Please enter a new email address.", 1, null);
                } else if (currentPassword == null) {
                    utils.showAlert(null, "Please enter your current password.", 1, null);
                } else if (email.contains("@") == false) {
                    utils.showAlert(null, "Email needs a @ symbol.", 1, null);
                } else {
                    runAction("UpdateEmail");
                }
            } else if (row.getKey().equals("Update Password")) {
                utils.hideKeyboard(this);
                // Confirmation must match the new password exactly; the current password is sent
                // separately for the server to check.
                if (password == null) {
                    utils.showAlert(null, "Please enter a new password.", 1, null);
                } else if (currentPassword == null) {
                    utils.showAlert(null, "Please enter your current password.", 1, null);
                } else if (confirmPassword == null) {
                    utils.showAlert(null, "Please re-enter new password.", 1, null);
                } else if (password.equals(confirmPassword) == false) {
                    utils.showAlert(null, "Passwords do not match.", 1, null);
                } else {
                    runAction("UpdatePassword");
                }
            } else if (row.getKey().equals("Delete Account")) {
                utils.openScreen(this, Cloud2Activity.class, "DeleteAccount");
            }
        } else if (screenMode.equals("DeleteAccount")) {
            if (row.getKey().equals("Delete Account")) {
                // The tap sends the request directly; onApiResult signs out and closes the screen
                // only after the server succeeds.
                runAction("DeleteAccount");
            }
        } else if (screenMode.equals("Log")) {
            if (row.getKey().equals("Email Log")) {
                // This local variable holds the log text and hides the email field, which is left
                // untouched.
                String email = SyncLog.getLog(true, true);
                utils.sendEmail("Flashcards Deluxe - " + utils.translate("Sync Log"), email, null,
                        this);
            }
        } else if (screenMode.equals("DecksToSync")) {
            if (row.getKey().equals("Sync New Decks")) {
                app.settings.getSyncPrefs().setSyncNewDecks(value);
            } else if (row.getKey().startsWith("Toggle All")) {
                TableSection section = (TableSection) def.getSections().get(sectionIdx);
                for (TableRow row2 : (ArrayList<TableRow>) section.getRows()) {
                    if (row2.getTag() != null) {
                        if (row2.getTag() instanceof SyncManager.DeckEntry) {
                            SyncManager.DeckEntry entry = (SyncManager.DeckEntry) row2.getTag();
                            if (entry.localDeck != null) {
                                entry.localDeck.setSyncOn(!entry.localDeck.isSyncOn());
                            } else {
                                entry.syncSelected = !entry.syncSelected;
                            }
                        } else {
                            Deck2 deck = (Deck2) row2.getTag();
                            deck.setSyncOn(!deck.isSyncOn());
                        }
                    }
                }
                // The flags changed outside the rows, so the table is rebuilt to show them, and
                // the deck list is marked unsent.
                app.settings.getSyncPrefs().setDeckListSent(false);
                refreshTable();
            } else {
                // A single check row already shows its new state, so only the flag is stored and
                // no rebuild happens.
                if (row.getTag() instanceof SyncManager.DeckEntry) {
                    SyncManager.DeckEntry entry = (SyncManager.DeckEntry) row.getTag();
                    if (entry.localDeck != null) {
                        entry.localDeck.setSyncOn(value);
                    } else {
                        entry.syncSelected = value;
                    }
                } else {
                    ((Deck2) row.getTag()).setSyncOn(value);
                }
                app.settings.getSyncPrefs().setDeckListSent(false);
            }
        } else if (screenMode.equals("DeleteDecks")) {
            // Collects the ids of selected entries from section index 1, the deck list that
            // buildTable puts after the button section.
            if (row.getKey().equals("Delete Decks")) {
                ArrayList<Integer> deckIds = new ArrayList<Integer>();
                // the deck section only exists when the cloud has decks
                if (def.getSections().size() >= 2) {
                    TableSection section = (TableSection) def.getSections().get(1);
                    for (TableRow row2 : (ArrayList<TableRow>) section.getRows()) {
                        if (row2.getTag() != null) {
                            SyncManager.DeckEntry entry = (SyncManager.DeckEntry) row2.getTag();
                            if (entry.deleteSelected == true) {
                                deckIds.add(Integer.valueOf(entry.deckId));
                            }
                        }
                    }
                }
                // Nothing selected means no request and no message.
                if (deckIds.size() == 0) {
                    return;
                }
                runRequest("DeleteDecks", deckIds);
            } else if (row.getKey().equals("Toggle All")) {
                // Flips each entry's delete flag in the section; the rebuild then shows the new
                // checks.
                TableSection section = (TableSection) def.getSections().get(sectionIdx);
                for (TableRow row2 : (ArrayList<TableRow>) section.getRows()) {
                    SyncManager.DeckEntry entry = (SyncManager.DeckEntry) row2.getTag();
                    if (entry != null) { // the Toggle All row has no tag
                        entry.deleteSelected = !entry.deleteSelected;
                    }
                }
                refreshTable();
            } else {
                ((SyncManager.DeckEntry) row.getTag()).deleteSelected = value;
            }
        }
    }

    // Refresh everything in the table
    private void refreshTable() {
        // Replaces the whole definition rather than updating rows, so anything shown must come
        // from state that buildTable reads.
        tableView.setTableDef(buildTable());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Requests
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void runAction(final String action) {
        runRequest(action, null);
    }

    /**
     * Sends the request named by action, reading the shared text fields at call time. arg is used
     * only by DeleteDecks, as its list of deck ids.
     */
    private void runRequest(final String action, final Object arg) {
        if (action.equals("Sync") == false) {
            // Sync shows no busy indicator, since its progress arrives through broadcasts and it
            // never uses the result callback below.
            app.ui.showBusy(this);
        }
        // The first callback argument is the error message, null on success. The action is
        // captured so that onApiResult knows which request finished.
        ResultCallback resultCB = new ResultCallback() {
            @Override
            public void onResult(Object arg1, Object arg2) {
                String errorMsg = (String) arg1;
                app.ui.hideBusy();

                onApiResult(action, errorMsg);
            }
        };
        if (action.equals("CreateAccount")) {
            AccountApi.createAccount(email, password, utils.getDeviceInfo(), resultCB);
        } else if (action.equals("Login")) {
            AccountApi.login(email, password, utils.getDeviceInfo(), resultCB);
        } else if (action.equals("UpdateEmail")) {
            // updateEmail gets the current password first and the new address second.
            AccountApi.updateEmail(currentPassword, email, utils.getDeviceInfo(), resultCB);
        } else if (action.equals("UpdatePassword")) {
            AccountApi.updatePassword(currentPassword, password, utils.getDeviceInfo(), resultCB);
        } else if (action.equals("Forgot")) {
            AccountApi.sendPasswordReset(email, utils.getDeviceInfo(), resultCB);
        } else if (action.equals("LoginWithTemp")) {
            // Passes the email, the temporary password and the new password, in that order.
            AccountApi.loginWithTemp(email, currentPassword, password, utils.getDeviceInfo(), resultCB);
        } else if (action.equals("DeleteAccount")) {
            AccountApi.deleteAccount(utils.getDeviceInfo(), resultCB);
        } else if (action.equals("GetServerDeckInfo")) {
            SyncManager.loadServerDecks(resultCB);
        } else if (action.equals("DeleteDecks")) {
            SyncManager.deleteServerDecks((ArrayList<Integer>) arg, resultCB);
        } else if (action.equals("Sync")) {
            // Taps during a sync do nothing, which backs up the disabled Syncing... row.
            if (SyncStatus.isSyncing() == true) {
                return;
            }
            ResultCallback syncCB = new ResultCallback() {
                @Override
                public void onResult(Object arg1, Object arg2) {
                    SyncManager.startSync();
                }
            };
            // The sync starts from the callback, and its start and done broadcasts rebuild the
            // main page.
            app.ui.runAfterSave(syncCB);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity Lifecycle
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class sets skipCreate, the method returns before screenMode and the views
        // are set.
        if (skipCreate) {
            return;
        }
        // The mode is the first screen argument. Clearing the shared list consumes it, so the next
        // screen opened starts with no arguments.
        screenMode = (String) utils.getScreenArgs().get(0);
        utils.getScreenArgs().clear();

        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);
        String title;
        // Modes with no mapping use the mode string itself as the title, so "SyncLocation" shows
        // that string after translation.
        if (screenMode.equals("MainLoggedIn") || screenMode.equals("MainLoggedOut")
                || screenMode.equals("CreateAccount") || screenMode.equals("SignIn")) {
            title = "Sync";
        } else if (screenMode.equals("ForgotPassword")) {
            title = "Forgot Password";
        } else if (screenMode.equals("MyAccount")) {
            title = "My Account";
        } else if (screenMode.equals("DeleteAccount")) {
            title = "Sync";
        } else if (screenMode.equals("Log")) {
            title = "Sync";
        } else if (screenMode.equals("DecksToSync")) {
            title = "Decks to Sync";
        } else if (screenMode.equals("DeleteDecks")) {
            title = "Delete Decks in Cloud";
        } else if (screenMode.equals("StoreMediaOn")) {
            title = "Store Media On";
        } else {
            title = screenMode;
        }
        title = utils.translate(title);
        // 10 adds the help button to the title bar
        int footerType;
        // Only the main logged-in and logged-out pages get footer type 10, whose button id 10
        // onTitleAction maps to help.
        if (screenMode.startsWith("Main")) {
            footerType = 10;
        } else {
            footerType = 0;
        }

        titleBar = new FooterView(this, title, true, 11,
                footerType, new ActionCallback() {
            @Override
            public void onAction(int buttonId) {
                onTitleAction(buttonId);
            }
        });
        // -1 and -2 are the Android layout constants for match-parent width and wrap-content
        // height.
        mainView.addView(titleBar, -1, -2);
        setTitle(titleBar.getTitle());

        // The table is built at once. For the deck pages the server list may still be null, so
        // they start empty until the load finishes.
        tableView = new TableListView(this, buildTable(), false,
                new RowClickListener() {
                    @Override
                    public void onRowClick(TableRow row, boolean state) {
                        onCellChanged(row, state);
                    }
                });
        mainView.addView(tableView, utils.linearParams(-1, -2, 1, 0, 0));

        setMainView(mainView);
        // Only the two main pages listen for sync progress, the only pages with a Sync Now row and
        // latest log.
        if (screenMode.equals("MainLoggedIn") || screenMode.equals("MainLoggedOut")) {
            LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SyncProgress"));
        }
        // Both deck pages need the server deck list, loaded here and shown by the rebuild in
        // onApiResult.
        if (screenMode.equals("DecksToSync") || screenMode.equals("DeleteDecks")) {
            runAction("GetServerDeckInfo");
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate for the main pages, before the base class tears
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Runs when a child screen or another app returns here, and the first matching case wins.
        // For example, after Sign In succeeds and closes, the token is set, so MainLoggedOut
        // becomes MainLoggedIn. A changed cloud email, after Update Email or the location page,
        // only rebuilds.
        super.onRestart();
        if (screenMode.equals("MainLoggedOut") && appState.cloudSyncToken != null) {
            screenMode = "MainLoggedIn";
            refreshTable();
        } else if (screenMode.equals("MainLoggedIn") && appState.cloudSyncToken == null) {
            screenMode = "MainLoggedOut";
            refreshTable();
        } else if (screenMode.equals("MainLoggedIn") && syncLocation != null && !syncLocation.equals(appState.cloudEmail)) {
            refreshTable();
        } else if (storeMediaPending == true) {
            refreshTable();
            storeMediaPending = false;
        }
    }

    private void onTitleAction(int actionId) {
        // Only the help button, id 10, is handled; other button ids are ignored.
        if (actionId == 10) {
            utils.openModalScreen(this, HelpActivity.class, "Sync (App Server)");
        }
    }

    /**
     * A field initializer, so the receiver exists before onCreate registers it.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras missing from the intent give false for each flag and null for the message.
            String progMsg = intent.getStringExtra("Msg");
            boolean done = false;
            boolean start = false;
            boolean reset = false;
            start = intent.getBooleanExtra("Start", false);
            done = intent.getBooleanExtra("Done", false);
            reset = intent.getBooleanExtra("Reset", false);
            onSyncProgress(progMsg, start, done, reset);
        }
    };
}
