/*
 * Shows the decks for one storage destination (email, Dropbox, Google, local storage or OneDrive)
 * and lets the user pick several to download, update from their server copies, or export. onCreate
 * decodes the navigation arguments into serverType and actionType, builds the header, hint, table
 * and bottom bar, then either defers login to onStart, fills the email list directly, or calls
 * reloadDecks. reloadDecks asks the server or file store to load, and its callback onDecksLoaded
 * sorts the results into the category lists that buildTableDef and updateActionButtons read.
 * Selection lives on each CloudFile or Deck2. onActionClicked hands the selected items to a
 * background task that posts progress and results back through ui.getHandler().
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcardslite.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.SyncManager;
import app.settings.AppSettings;
import app.settings.AppUtils;

import listener.ActionCallback;
import callback.ResultCallback;
import listener.RowClickListener;

import table.ScreenDef;
import table.TableDef;
import table.TableRow;

import app.cloud.CloudFile;
import data.HttpResponse;

public class MultiDeckIOActivity extends BaseActivity {
    private final AppSettings appState = AppSettings.getInstance();
    private final AppUtils ui = AppUtils.getInstance();
    private TableListView tableView;
    private FooterView headerView;
    private TextView hintText;
    private Button selectAllButton;
    private Button actionButton;
    /**
     * Set in onCreate when the server is not logged in; onStart clears it and opens the login
     * dialog.
     */
    private boolean loginPending;
    /**
     * Set before leaving for the login dialog or options screen; onRestart then reloads, and
     * onPause skips saving the export selection while it is set.
     */
    private boolean returningFromLogin;
    /**
     * True only for exports to Dropbox or OneDrive when the shared encryptExport setting is on;
     * matching against server files is then ignored.
     */
    private boolean encryptExport;
    /**
     * True once any listed server file name does not start with "Sample"; it drives the hint text
     * and the tutorial row.
     */
    private boolean hasNonSampleDecks;
    /**
     * 1 for an "...Add" action (download), 2 for "...Update", 3 for anything else (export), taken
     * from the suffix of the navigation argument.
     */
    private int actionType;
    /**
     * 1 Email, 2 Dropbox, 3 Google, 4 Local Storage, 5 OneDrive, taken from the prefix; server
     * stays null for 1 and 4.
     */
    private int serverType;
    /**
     * Subfolder being browsed, or null at the root.
     */
    private String folderPath;
    /**
     * Subfolder names, filled only at the root; allDecks holds every CloudFile listed for the
     * current folder.
     */
    ArrayList folderList;
    ArrayList allDecks;
    /**
     * downloadedDecks and notDownloadedDecks exist only in Add mode; the next three lists exist
     * only in the other modes.
     */
    ArrayList downloadedDecks;
    ArrayList notDownloadedDecks;
    /**
     * serverDecks and loadedDecks are filled in step, so index i of loadedDecks is the server file
     * matching deck i of serverDecks; UpdateTask and ExportTask rely on this.
     */
    ArrayList serverDecks;
    ArrayList localOnlyDecks;
    ArrayList loadedDecks;
    /**
     * Decks exported so far in the current ExportTask run.
     */
    ArrayList exportedDecks;
    private String serverName;
    private SyncManager server;

    /**
     * Drops the two-character tag and returns the folder only when exactly one slash remains:
     * "D:Spanish/Verbs" gives "Spanish", "D:Verbs" and "D:a/b/c" give null. The -1 limit keeps a
     * trailing empty token, so "D:Spanish/" still counts as two tokens.
     */
    private String parseFolderFromPath(String pathPrefix) { //pathPrefix could be null, returns null if not in subfolder
        if (pathPrefix == null) return null;
        String[] tokens = pathPrefix.substring(2).split("/", -1);
        return (tokens.length == 2 ? tokens[0] : null);
    }

    /**
     * Action 1 goes to login when exporting or logged out; otherwise it opens the options screen
     * looked up by title, such as "Add Dropbox Options" for Add or "Update Google Options" for
     * Update. Action 10 opens help with the server name as the topic.
     */
    private void onHeaderAction(int actionCode) {
        if (actionCode == 1) {
            if (actionType == 3 || (server != null && !server.isLoggedIn())) {
                startLogin();
                return;
            }
            // Marked before leaving so onRestart reloads the list with any changed options.
            returningFromLogin = true;
            appState.getRandom().setBusy(false);
            String screenTitle = String.format(Locale.US, "%s %s Options",
                    (actionType == 1 ? "Add" : "Update"), serverName);
            ScreenDef screen = (ScreenDef) appState.getSettingItems().get(screenTitle);
            ui.setNavArg(screen, appState.getRandom().getPendingState());
            ui.openActivity(this, ScreenActivity.class);
        } else if (actionCode == 10) {
            ui.setNavArg(serverName); //use for topic
            ui.openActivity(this, HelpActivity.class);
        }
    }
    /**
     * Counts the selected rows to label and show the action button, and picks the Select All or
     * Deselect All label. In Add mode only not-downloaded files count as unselected, matching
     * onSelectAllClicked, which selects only that group. Example: exporting with 2 of 5 decks
     * checked gives "Export  2", a visible button and "Select All".
     */
    private void updateActionButtons() {
        // The action button keeps the state onCreate gave it.
        if (serverType == 1) return; //This means they are using email, do nothing.
        boolean anyUnselected = false;
        int selectedCount = 0;
        if (actionType == 1) {
            for (CloudFile cloudFile : (ArrayList<CloudFile>)notDownloadedDecks) {
                if (cloudFile.selected) selectedCount++;
                else anyUnselected = true;
            }
            for (CloudFile cloudFile : (ArrayList<CloudFile>)downloadedDecks) {
                if (cloudFile.selected) selectedCount++;
            }
        } else {
            for (Deck2 deck : (ArrayList<Deck2>) serverDecks) {
                if (deck.isSelected()) selectedCount++;
                else anyUnselected = true;
            }
            // Local-only decks are listed, and so counted, only when exporting.
            if (actionType == 3) {
                for (Deck2 deck : (ArrayList<Deck2>) localOnlyDecks) {
                    if (deck.isSelected()) selectedCount++;
                    else anyUnselected = true;
                }
            }
        }
        String title = ui.translate((actionType == 1 ? "Download" : (actionType == 2 ? "Update" : "Export")));
        actionButton.setText(selectedCount == 0 ? title : title + "  " + selectedCount);
        actionButton.setVisibility(selectedCount == 0 ? View.INVISIBLE : View.VISIBLE);
        selectAllButton.setText(ui.translate(anyUnselected ? "Select All" : "Deselect All"));
    }
    /**
     * createSampleDecks is only reached from onDecksLoaded, so server is non-null and logged in
     * here.
     */
    private void createSampleDecks() {
        ui.showProgress(appState.getActivity(), "Creating Samples...", 0);
        new Thread(new CreateSamplesTask()).start();
    }
    /**
     * Writes sample decks to an empty server root off the UI thread. Dropbox and OneDrive get
     * named .txt files with CRLF line ends plus an .xlsx copy; the other branch writes names
     * without an extension and LF line ends. The bundled picture is copied to Temp, then uploaded
     * into the media folder named after the picture sample.
     */
    private class CreateSamplesTask implements Runnable {
        public void run() {
            if (serverType == 2 || serverType == 5) {
                server.exportFile("question 1\tanswer 1\r\nquestion 2\tanswer 2", "Sample.txt", null, false);
                server.exportFile("Text 1\tText 2\tPicture 1\r\ntext on side 1\ttext on side 2\tPic on Side 1.jpg",
                        "Sample with Picture.txt", null, false);
                server.exportFile("Text 1\tText 2\tPicture 1\r\ntext on side 1\ttext on side 2\tPic on Side 1.jpg",
                        "Sample with Picture.xlsx", null, false);
            } else {
                server.exportFile("question 1\tanswer 1\nquestion 2\tanswer 2", "Sample", null, false);
                server.exportFile("Text 1\tText 2\tPicture 1\ntext on side 1\ttext on side 2\tPic on Side 1.jpg",
                        "Sample with Picture", null, false);
            }
            String tempPath = appState.getDataPath() + "Temp/SamplePic.jpg";
            ui.copyFile("BundleMedia/The Starry Night.jpg", tempPath, true);
            server.saveBytes(tempPath, "Sample with Picture Media/Pic on Side 1.jpg", null);
            // Back on the UI thread, the reload lists the new files, so the lists are no longer
            // empty and samples are not created again.
            ui.getHandler().post(new Runnable() {
                public void run() {
                    ui.hideProgress();
                    reloadDecks();
                }
            });
        }
    }
    /**
     * Builds the table from the category lists for the current mode. Each addRow passes
     * getRows().size() - 1, computed after the matching addHeader, so the row goes to the latest
     * entry of getRows(). In Add mode an empty category still adds a header with a null title.
     */
    private TableDef buildTableDef() {
        TableDef table = new TableDef();
        if (actionType == 1) {
            if (notDownloadedDecks.size() == 0) table.addHeader(null, null);
            else {
                table.addHeader(ui.translate("Not downloaded"), null);
                for (CloudFile cloudFile : (ArrayList<CloudFile>) notDownloadedDecks)
                    table.addRow(table.getRows().size() - 1, 13, cloudFile.getDisplayName(), null, cloudFile.selected, cloudFile);
            }
            if (downloadedDecks.size() == 0) table.addHeader(null, null);
            else {
                table.addHeader(ui.translate("Downloaded"), null);
                for (CloudFile cloudFile : (ArrayList<CloudFile>) downloadedDecks)
                    table.addRow(table.getRows().size() - 1, 13, cloudFile.getDisplayName(), null, cloudFile.selected, cloudFile);
            }
            // Folder rows carry their name as data; onRowToggled reopens this screen for that
            // folder.
            if (folderPath == null && folderList.size() != 0) {
                table.addHeader(ui.translate("Folders"), null);
                for (String folderName : (ArrayList<String>) folderList) {
                    table.addRow(table.getRows().size()-1, 0, folderName, null,
                            null, null, true, true, folderName);
                }
            }
            // The tutorial row carries null data, which onRowToggled treats as a help request; it
            // appears only at the Google root with only sample files and a logged-in session.
            if (!hasNonSampleDecks && (serverType == 3) && folderPath == null && (appState.getSoundManager().isLoggedIn())) {
                table.addHeader("", null);
                table.addRow(table.getRows().size()-1, 3, "Tutorial", null, "", null, false, true, null);
            }
        } else if (actionType == 2) {
            table.addHeader(ui.translate("Also in " + serverName), null);
            for (Deck2 deck : (ArrayList<Deck2>)serverDecks)
                table.addRow(table.getRows().size() - 1, 13, deck.getName(), null, deck.isSelected(), deck);
        } else {
            // No section title for email or when no deck matches a server file.
            String headerText = (serverType == 1 || serverDecks.size() == 0 ? null : "Also in " + serverName);
            table.addHeader(ui.translate(headerText), null);
            for (Deck2 deck : (ArrayList<Deck2>)serverDecks)
                table.addRow(table.getRows().size() - 1, 13, deck.getName(), null, deck.isSelected(), deck);
            if (serverType != 1 && localOnlyDecks.size() != 0) {
                // When encrypting, the local-only section is headed "Encrypt" and, per
                // onDecksLoaded, holds every unencrypted deck.
                headerText = (encryptExport ? "Encrypt" : ui.translate("Not in " + serverName));
                table.addHeader(headerText, null);
                for (Deck2 deck : (ArrayList<Deck2>) localOnlyDecks)
                    table.addRow(table.getRows().size() - 1, 13, deck.getName(), null, deck.isSelected(), deck);
            }
        }
        return table;
    }
    /**
     * Callback for reloadDecks with a null message on success. Add mode matches each server file
     * against the file names of the existing local decks. Other modes look up each local deck on
     * the server and split the decks into serverDecks, with the parallel loadedDecks, and
     * localOnlyDecks. It then sets the hint, rebuilds buttons and table, and may create samples.
     */
    private void onDecksLoaded(String errorMessage) {
        hasNonSampleDecks = false;
        loadDeckLists();
        if (errorMessage != null)
            ui.showMessage(serverName + " Error", errorMessage, 1, null);
        else {
            loadDeckLists();
            if (actionType == 1) {
                ArrayList deckNames = new ArrayList();
                // Names are built with the same buildFileName call used for server files, so equal
                // strings mean the deck is already local.
                for (Deck2 deck : (ArrayList<Deck2>)Deck2.filterDecks(appState.getAllDecks(), true, false, false)) {
                    String name = (server != null ? server.buildFileName(deck, 2, null) : appState.getFileStore().buildFileName(deck, 2, null));
                    deckNames.add(name);
                }
                for (CloudFile cloudFile : (ArrayList<CloudFile>)allDecks) {
                    // Files ending in "App Colors" are never listed as decks, though they still
                    // count toward hasNonSampleDecks.
                    if (!cloudFile.name.endsWith("App Colors")) {
                        // Inside a folder the comparison uses the folder path: folder "Spanish"
                        // and file "Verbs" are checked as "Spanish/Verbs".
                        String fileName = (folderPath == null ? cloudFile.name : folderPath + "/" + cloudFile.name);
                        if (deckNames.contains(fileName)) downloadedDecks.add(cloudFile);
                        else notDownloadedDecks.add(cloudFile);
                    }
                    if (!cloudFile.name.startsWith("Sample")) hasNonSampleDecks = true;
                }
            } else {
                for (Deck2 deck : (ArrayList<Deck2>)Deck2.filterDecks(appState.getAllDecks(), true, false, (this.actionType == 3))) {
                    CloudFile cloudFile = null;
                    if (serverType == 2 || serverType == 5)
                        cloudFile = server.findFile(deck, (actionType == 2 ? null : (appState.getPreferences().getFileFormat() == 2 ? "xlsx" : "txt")));
                    else if (serverType == 3)
                        cloudFile = appState.getSoundManager().findFile(deck, null);
                    else if (serverType == 4)
                        cloudFile = appState.getFileStore().getFileFor(deck);
                    if (encryptExport) cloudFile = null; //don't care about deck matching on server
                    if (cloudFile != null) serverDecks.add(deck);
                    else if (!encryptExport || !deck.isEncrypted()) localOnlyDecks.add(deck);
                    if (cloudFile != null) loadedDecks.add(cloudFile);
                    // Update preselects only the active deck; export preselects the decks kept in
                    // the pending list.
                    if (actionType == 2) deck.setSelected(deck == appState.getCurrentDeck());
                    else deck.setSelected(appState.getPendingList().contains(deck));
                }
                if (actionType == 2) {
                    if (serverDecks.size() == 0)
                        ui.showMessage(null, "No names found on server match an existing deck's name or deck code.", 1, null);
                    else if (!serverDecks.contains(appState.getCurrentDeck()))
                        ui.showMessage(null, "No names found on server match the active deck's name or deck code.", 1, null);
                }
            }
        }
        if (actionType == 1 && server != null) {
            // The hint appears only at the root when no non-sample file exists.
            hintText.setVisibility((!hasNonSampleDecks && folderPath == null ? View.VISIBLE : View.GONE));
            if (hintText.getVisibility() == View.VISIBLE) {
                if (serverType == 2) {
                    // The Dropbox folder shown depends on whether the root path has length 1 and
                    // on autoSave.
                    String dirName = appState.getRootPath2().length() == 1 ?
                            (appState.autoSave ? "/Dropbox/Apps/Flashcards Deluxe Lite/" : "/Dropbox/Apps/Flashcards Deluxe/") :
                            "/Dropbox/Flashcards Deluxe/";
                    hintText.setText(String.format("%s\n%s", ui.translate("Put your .txt or .xlsx files to import in the folder:"), dirName));
                } else if (serverType == 3) {
                    String dirName = "/Flashcards Deluxe/";
                    hintText.setText(String.format("%s\n%s", ui.translate("Put your Google Sheets or .xlsx files in the folder:"), dirName));
                } else if (serverType == 5) {
                    String dirName = "/OneDrive/Apps/Flashcards Deluxe/";
                    hintText.setText(String.format("%s\n%s", ui.translate("Put your .txt or .xlsx files to import in the folder:"), dirName));
                }
            }
        }
        updateActionButtons();
        tableView.setTableDef(buildTableDef());
        ui.hideLoading();
        appState.loading = false;
        // Samples are created only at a logged-in root with no error and no files in either list.
        if (server != null && server.isLoggedIn() && errorMessage == null && actionType == 1 && folderPath == null && downloadedDecks.size() == 0 & notDownloadedDecks.size() == 0)
            createSampleDecks();
    }
    /**
     * Downloads the chosen server files off the UI thread and stops at the first error; files
     * fetched before it stay downloaded. Progress shows only for more than one file, as p * 100 /
     * size: 3 files report 0, 33 and 66. On success the deck list is refreshed and the current
     * activity finished.
     */
    private class DownloadTask implements Runnable {
        ArrayList decks;
        public DownloadTask(ArrayList decksToDownload) { decks = decksToDownload; }
        public void run() {
            String errorMessage = null;
            // Starts with an empty response so the error check after the loop has an object to
            // read.
            HttpResponse response = new HttpResponse();
            final boolean canShowProgress = (decks.size() > 1);
            int progressNum = 0;
            for (CloudFile cloudFile : (ArrayList<CloudFile>)decks) {
                if (canShowProgress) { final int p = progressNum;
                    ui.getHandler().post(new Runnable() {
                        public void run() { ui.showProgress(appState.getActivity(), "Downloading Decks...", (p * 100 / decks.size())); }
                    });
                }

                if (server != null) response = appState.getRandom().downloadFromServer(server, cloudFile, canShowProgress);
                else if (serverType == 4)  response = appState.getRandom().downloadLocal(cloudFile, canShowProgress);
                if (response.error != null) break;
                progressNum++;
            }
            if (response.error != null) errorMessage = response.error;
            final String finalErrorMessage = errorMessage;
            ui.getHandler().post(new Runnable() {
                public void run() {
                    ui.hideProgress();
                    if (finalErrorMessage != null)
                        ui.showMessage("Error", finalErrorMessage, 1, null);
                    else {
                        ui.refreshDecks(appState.getDecksActivity());
                        ui.setNeedsRefresh(true);
                        appState.getActivity().finish();
                    }
                }
            });
        }
    }
    /**
     * Overwrites the selected local decks with their server copies off the UI thread. The batch is
     * first passed to backupTexts or updateDecks, then each deck is updated in turn, with
     * isFirstDeck true only for the first call. Stops at the first error.
     */
    private class UpdateTask implements Runnable {
        ArrayList decks;
        public UpdateTask(ArrayList decksToUpdate) { decks = decksToUpdate; }
        public void run() {
            final boolean canShowProgress = (decks.size() > 1);
            // The 0% progress is posted even for a single deck, so the dialog hideProgress closes
            // always exists.
            ui.getHandler().post(new Runnable() {
                public void run() {
                    ui.showProgress(appState.getActivity(), "Updating Decks...", 0);
                }
            });
            if (server != null) server.backupTexts(decks, false);
            else if (serverType == 4) appState.getFileStore().updateDecks(decks);
            String errorMessage = null;
            int progressNum = 0;
            boolean isFirstDeck = true;
            for (Deck2 deck : (ArrayList<Deck2>)decks) {
                if (canShowProgress) { final int p = progressNum;
                    ui.getHandler().post(new Runnable() {
                        public void run() {
                            ui.showProgress(appState.getActivity(), "Updating Decks...", (p * 100 / decks.size()));
                        }
                    });
                }
                // Decks here come from serverDecks, so the index is valid and picks the matching
                // file from the parallel loadedDecks.
                int index = serverDecks.indexOf(deck);
                CloudFile cloudFile = (CloudFile)loadedDecks.get(index);
                if (server != null) errorMessage = appState.getRandom().updateFromServer(server, deck, cloudFile, canShowProgress, isFirstDeck);
                else if (serverType == 4)  errorMessage = appState.getRandom().updateLocal(deck, cloudFile, canShowProgress, isFirstDeck);
                if (errorMessage != null) break;
                progressNum++;
                isFirstDeck = false;
            }
            final String finalErrorMessage = errorMessage;
            ui.getHandler().post(new Runnable() {
                public void run() {
                    ui.hideProgress();
                    if (finalErrorMessage != null)
                        ui.showMessage("Error", finalErrorMessage, 1, null);
                    else {
                        ui.refreshDecks(appState.getDecksActivity());
                        ui.setNeedsRefresh(true);
                        MultiDeckIOActivity.this.finish();
                    }
                }
            });
        }
    }
    /**
     * Exports the selected decks off the UI thread and stops at the first error. Encrypted exports
     * go into a new folder named "Encrypted " plus the current time as yyyy-MM-dd HH-mm, and
     * exportIndex numbers the decks from 1. After each success the deck's path prefix is retagged
     * to the destination.
     */
    private class ExportTask implements Runnable {
        ArrayList decks;
        public ExportTask(ArrayList decksToExport) { decks = decksToExport; }
        public void run() {
            boolean canShowProgress = (decks.size() > 1);
            int progressNum = 0;
            String path = "";
            if (encryptExport) {
                final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm");
                path = String.format(Locale.US, "Encrypted %s/", formatter.format(new Date()));
            }

            String errorMessage = null;
            for (Deck2 deck : (ArrayList<Deck2>)decks) {
                if (canShowProgress) { final int p = progressNum;
                    ui.getHandler().post(new Runnable() {
                        public void run() { ui.showProgress(appState.getActivity(), "Exporting Decks...", (p * 100 / decks.size())); }
                    });
                }
                int index = serverDecks.indexOf(deck);
                // Local-only decks have no match (index -1), so they export with a null file.
                CloudFile cloudFile = (index != -1 ? (CloudFile)loadedDecks.get(index) : null);
                if (encryptExport) appState.getRandom().exportIndex = (progressNum + 1);
                if (server != null) errorMessage = appState.getRandom().exportToServer(server, deck, path, false, 
                    false, false, canShowProgress, cloudFile);
                
                else if (serverType == 4)  errorMessage = appState.getRandom().exportToLocal(deck, "", false, canShowProgress);
                if (errorMessage != null) break;

                // Decks without a prefix take the server's mode tag plus ":"; decks tagged for
                // another service get this service's tag. For local storage server is null and no
                // serverType branch matches, so the prefix stays as it was.
                if (deck.getPathPrefix() == null && server != null) deck.setPathPrefix(server.getModeTag() + ":");
                else if (serverType == 2 && (deck.getPathPrefix().equals("G:") || deck.getPathPrefix().equals("O:"))) deck.setPathPrefix("D:"); //Google or OneDrive > Dropbox
                else if (serverType == 3 && (deck.getPathPrefix().equals("D:") || deck.getPathPrefix().equals("O:"))) deck.setPathPrefix("G:"); //Dropbox or OneDrive > Google
                else if (serverType == 5 && (deck.getPathPrefix().equals("D:") || deck.getPathPrefix().equals("G:"))) deck.setPathPrefix("O:"); //Dropbox or Google > OneDrive
                exportedDecks.add(deck);
                progressNum++;
            }
            // On failure the decks already exported leave the pending list, so it keeps only those
            // still to export.
            if (errorMessage != null)
                for (Deck2 deck : (ArrayList<Deck2>)exportedDecks)
                    appState.getPendingList().remove(deck);
            final String finalErrorMessage = errorMessage;
            ui.getHandler().post(new Runnable() {
                public void run() {
                    ui.hideProgress();
                    if (finalErrorMessage != null)
                        ui.showMessage("Error", finalErrorMessage, 1, null);
                    else {
                        if (serverType == 4) {
                            ui.showMessage(null, ui.translate("Done.\n\n" + appState.getFileStore().getSummary()), 1, null);
                        }
                    }
                    // Reloads in every case, so exported decks move into the matched section.
                    reloadDecks();
                }
            });
        }
    }
    /**
     * Google's session is closed first, as reloadDecks also does. Each mode collects its selected
     * items, reports an empty selection, and otherwise starts the matching task on a new thread.
     */
    private void onActionClicked() {
        if (serverType == 3) appState.getSoundManager().close();
        if (actionType == 1) {
            ArrayList decks = new ArrayList();
            for (CloudFile cloudFile : (ArrayList<CloudFile>)allDecks) { //This checks all decks, not just visible decks.
                if (cloudFile.selected) decks.add(cloudFile);
            }
            if (decks.size() == 0) {
                ui.showMessage(null, "No decks were selected.", 1, null);
            } else {
                // Example: with dirtyFlag and autoSave set, 4 local decks plus 3 selected files
                // makes 7, which is over 6, so nothing is downloaded.
                if (appState.dirtyFlag && appState.autoSave && Deck2.filterDecks(appState.getAllDecks(), true, false, false).size() + decks.size() > 6) {
                        ui.showMessage(null, "Lite version has a limit of 6 decks.", 1, null);
                        return;
                }
                Thread thread = new Thread(new DownloadTask(decks));
                thread.start();
            }
        } else if (actionType == 2) {
            ArrayList decks = new ArrayList();
            for (Deck2 deck : (ArrayList<Deck2>)serverDecks) {
                if (deck.isSelected()) decks.add(deck);
            }
            if (decks.size() == 0) {
                ui.showMessage(null, "No decks were selected", 1, null);
            } else {
                Thread thread = new Thread(new UpdateTask(decks));
                thread.start();
            }
        } else if (actionType == 3) {
            ArrayList decks = new ArrayList();
            for (Deck2 deck : (ArrayList<Deck2>)serverDecks) {
                if (deck.isSelected()) decks.add(deck);
            }
            for (Deck2 deck : (ArrayList<Deck2>)localOnlyDecks) {
                if (deck.isSelected()) decks.add(deck);
            }
            if (decks.size() == 0) {
                ui.showMessage(null, "No decks were selected.", 1, null);
            } else {
                // The pending list is replaced by this selection before the export, and
                // exportedDecks is emptied so failure cleanup only sees this run.
                appState.getPendingList().clear();
                for (Deck2 deck : (ArrayList<Deck2>)decks)
                    appState.getPendingList().add(deck);
                exportedDecks.clear();
                Thread thread = new Thread(new ExportTask(decks));
                thread.start();
            }
        }
    }
    /**
     * In Add mode a row's data picks the action: null is the tutorial row, a String is a folder,
     * and a CloudFile is a selectable file. Other modes toggle the Deck2 selection and refresh the
     * button counts.
     */
    private void onRowToggled(TableRow tableRow) {
        // isChecked is read below; TableListView has already set it.
        tableRow.isChecked();
        if (actionType == 1 & tableRow.getData() == null) {
            // Help topic uses "Google Drive" for the Google server.
            ui.setNavArg((serverName.equals("Google") ? "Google Drive" : serverName)); //use for topic
            ui.openActivity(this, HelpActivity.class);
        } else if (actionType == 1 & (tableRow.getData() instanceof String)) {
            // Reopens this activity with the same two navigation arguments onCreate reads: the
            // action name and the folder.
            ui.setNavArg(serverName + " Add", (String)tableRow.getData());
            ui.reopenActivity(this, MultiDeckIOActivity.class);
        } else {
            if (actionType == 1)
                ((CloudFile)tableRow.getData()).selected = tableRow.isChecked();
            else if (actionType == 2)
                ((Deck2)tableRow.getData()).setSelected(tableRow.isChecked());
            else
                ((Deck2)tableRow.getData()).setSelected(tableRow.isChecked());
            updateActionButtons();
        }
    }
    /**
     * Shows the loading state, empties the category lists and requests a fresh listing;
     * onDecksLoaded receives the result as the error message. The null checks are needed because
     * onCreate allocates only the lists for the current mode.
     */
    private void reloadDecks() {
        ui.showLoading(this);
        if (downloadedDecks != null) downloadedDecks.clear();
        if (notDownloadedDecks != null) notDownloadedDecks.clear();
        if (serverDecks != null) serverDecks.clear();
        if (localOnlyDecks != null) localOnlyDecks.clear();
        if (loadedDecks != null) loadedDecks.clear();
        ResultCallback callback = new ResultCallback() {
            public void onResult(Object result, Object param) {
                String errorMessage = (String) result;
                onDecksLoaded(errorMessage);
            }
        };
        if (serverType == 3) appState.getSoundManager().close();
        if (server != null) {
            server.loadFolder(folderPrefix(), callback);
        } else if (serverType == 4) {
            // The second argument is true for every mode except export.
            appState.getFileStore().loadDecks(callback, (actionType != 3));
        }
    }
    private void onRefreshClicked() {
        reloadDecks();
    }
    /**
     * Gives "" at the root and, for folder "Spanish", "Spanish/".
     */
    private String folderPrefix() {
        return (folderPath == null ? "" : folderPath + "/");
    }
    private void onSelectAllClicked() {
        // Decides from the label updateActionButtons set, so the label and the action always
        // agree.
        boolean selectAll = selectAllButton.getText().equals(ui.translate("Select All"));
        if (actionType == 1) {
            if (selectAll) {
                // Select only marks files not yet downloaded, while deselect clears every listed
                // file.
                for (CloudFile cloudFile : (ArrayList<CloudFile>) notDownloadedDecks) {
                    cloudFile.selected = true;
                }
            } else {
                for (CloudFile cloudFile : (ArrayList<CloudFile>) allDecks) {
                    cloudFile.selected = false;
                }
            }
        } else {
            for (Deck2 deck : (ArrayList<Deck2>)serverDecks) deck.setSelected(selectAll);
            for (Deck2 deck : (ArrayList<Deck2>)localOnlyDecks) deck.setSelected(selectAll);
        }
        updateActionButtons();
        tableView.setTableDef(buildTableDef());
    }
    /**
     * Replaces allDecks and folderList with fresh listings; subfolders are listed only at the
     * root. Email sets neither.
     */
    private void loadDeckLists() {
        if (server != null) {
            allDecks = server.getFileNames(folderPrefix());
            folderList = (folderPath == null ? server.getSubfolderNames("") : new ArrayList());
        } else if (serverType == 4) {
            allDecks = appState.getFileStore().listDecks();
            folderList = new ArrayList();
        }
    }
    /**
     * Marks the return so onRestart reloads, then opens the account dialog titled, for example,
     * "Dropbox Login" or "Dropbox Logout".
     */
    private void startLogin() {
        returningFromLogin = true;
        appState.getRandom().setBusy(false);

        appState.getRandom().showAccountDialog(serverName + (server.isLoggedIn() ? " Logout" : " Login"), this);
    }

    /**
     * Skips all setup when the inherited initialized flag is set. Otherwise reads the action name
     * and folder from the navigation arguments, derives serverType and actionType, builds the
     * screen, and starts loading or login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initialized) return;
        String serverAction = (String) ui.getNavArgs().get(0);
        folderPath = (String) ui.getNavArgs().get(1);
        // Arguments are cleared once read, so a later screen starts with an empty list.
        ui.getNavArgs().clear();
        if (serverAction.equals("Dropbox Update") || serverAction.equals("Google Update") || serverAction.equals("OneDrive Update")) {
            // Updates ignore the passed folder and browse the folder of the active deck's path
            // prefix.
            folderPath = parseFolderFromPath(appState.getCurrentDeck().getPathPrefix());
        }
        // Example: "OneDrive Update" gives serverType 5 with getCardTable() as the server, and
        // actionType 2.
        if (serverAction.startsWith("Email")) {
            serverType = 1;
            serverName = "Email";
        } else if (serverAction.startsWith("Dropbox")) {
            serverType = 2;
            serverName = "Dropbox";
            server = appState.getDeckFolder();
        } else if (serverAction.startsWith("Google")) {
            serverType = 3;
            serverName = "Google";
            server = appState.getSoundManager();
        } else if (serverAction.startsWith("Local")) {
            serverType = 4;
            serverName = "Local Storage";
        } else if (serverAction.startsWith("OneDrive")) {
            serverType = 5;
            serverName = "OneDrive";
            server = appState.getCardTable();
        } else {
            ui.logError("Invalid serverAction: " + serverAction);
        }
        if (serverAction.endsWith("Add")) actionType = 1;
        else if (serverAction.endsWith("Update")) actionType = 2;
        else actionType = 3;
        // At the root the server session is closed before listing.
        if (folderPath == null && server != null) server.close();
        if (serverType == 3) appState.getSoundManager().close();
        loadDeckLists();
        // The lists must exist before buildTableDef runs below.
        if (actionType == 1) {
            downloadedDecks = new ArrayList();
            notDownloadedDecks = new ArrayList();
        } else {
            serverDecks = new ArrayList();
            localOnlyDecks = new ArrayList();
            loadedDecks = new ArrayList();
        }
        if (actionType == 3)
            exportedDecks = new ArrayList();
        appState.getRandom();
        appState.isSortedAlpha = true;
        this.encryptExport = ((actionType == 3 && (serverType == 2 || serverType == 5) && appState.getRandom().encryptExport));
        LinearLayout linearView = new LinearLayout(this);
        linearView.setOrientation(LinearLayout.VERTICAL);
        String headerTitle = (actionType == 1 ? serverName : (actionType == 2 ? "Decks to Update" : "Export to " + serverName));
        // The menu is shown only at the root, for Add or Update, on a remote destination.
        boolean showMoreMenu = (actionType != 3 && folderPath == null && serverType != 4);
        int moreItemMask = (showMoreMenu ? 1 : 0);
        if (showMoreMenu && (serverType == 2 || serverType == 3 || serverType == 5)) moreItemMask = 34;
        headerView = new FooterView(this, headerTitle, true, 11, moreItemMask, new ActionCallback() {
            public void onAction(int actionCode) { onHeaderAction(actionCode); }
        });
        setTitle(headerView.getTitle());
        linearView.addView(headerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (actionType == 1 && server != null) {
            // The hint label exists only in Add mode with a server, matching where onDecksLoaded
            // uses it.
            hintText = ui.createLabel(this, null, false, 24, appState.getPreferences().getTheme().getTextColor(), 0, 3, false, false);
            hintText.setVisibility(View.GONE);
            linearView.addView(hintText, ui.newMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ui.dp(25), ui.dp(25), ui.dp(20), ui.dp(20)));
        }
        tableView = new TableListView(this, buildTableDef(), true, new RowClickListener() {
            public void onRowClick(TableRow tableRow, boolean defaultChecked) {
                onRowToggled(tableRow);
            }
        });
        tableView.highlighted = true;
        linearView.addView(tableView, ui.newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0,0));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(appState.getPreferences().getTheme().getBarColor());
        linearView.addView(layout, LayoutParams.MATCH_PARENT, ui.dp(68));
        int color = appState.getPreferences().getTheme().getButtonColor();
        selectAllButton = ui.createButton(this, "Select All", true, 22, color, 0, 0, 0, 0, 1);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSelectAllClicked(); }
        });
        layout.addView(selectAllButton, ui.newLayoutParams(160, LayoutParams.MATCH_PARENT, 0, 5, 5));
        layout.addView(new View(this), ui.newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
        View refreshButton = ui.createIconButton(this, R.drawable.button_refresh, 0, 0, 14, 14, 0, appState.getPreferences().getTheme().getButtonColor());
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onRefreshClicked(); }
        });
        layout.addView(refreshButton, ui.dp(68), LayoutParams.MATCH_PARENT);
        layout.addView(new View(this), ui.newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
        color =appState.getPreferences().getTheme().getButtonColor();
        actionButton = ui.createButton(this, "", false, 22, color, 0, 0, 0, 0, 1);
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onActionClicked(); }
        });
        layout.addView(actionButton, ui.newLayoutParams(160, LayoutParams.MATCH_PARENT, 0, 5, 5));
        if (serverType == 1)
            refreshButton.setVisibility(View.INVISIBLE);
        // Hidden until updateActionButtons finds a selection.
        actionButton.setVisibility(View.INVISIBLE);
        setRootView(linearView);
        // A logged-out server defers login to onStart; email lists the filtered local decks with
        // their pending selection; the rest load now.
        if (server != null && !server.isLoggedIn()) {
            loginPending = true;
        } else if (serverType == 1) {
            for (Deck2 deck : (ArrayList<Deck2>)Deck2.filterDecks(appState.getAllDecks(), true, false, true)) {
                serverDecks.add(deck);
                deck.setSelected(appState.getPendingList().contains(deck));
                tableView.setTableDef(buildTableDef());
            }
        } else {
            reloadDecks();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (!returningFromLogin && actionType == 3) {
            if (serverDecks.size() != 0 || localOnlyDecks.size() != 0) {
                //keep the selected decks for the next export
                appState.getPendingList().clear();
                for (Deck2 deck : (ArrayList<Deck2>)serverDecks)
                    if (deck.isSelected()) appState.getPendingList().add(deck);
                for (Deck2 deck : (ArrayList<Deck2>)localOnlyDecks)
                    if (deck.isSelected()) appState.getPendingList().add(deck);
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (returningFromLogin) {
            returningFromLogin = false;
            if (appState.getRandom().isReady()) 
                reloadDecks();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (loginPending) {
            loginPending = false;
            startLogin();
        }
    }
}
