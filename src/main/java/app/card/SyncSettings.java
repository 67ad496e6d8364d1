/*
 * Builds and drives the sync settings screens: a setup screen of sync preferences, an export-decks
 * picker, and a download screen listing what the sync manager found in the cloud. The constructor
 * registers the three ScreenDef objects in the shared settings map. The show methods fill or reuse
 * them, hand them with syncListener to utils.showScreen and start ScreenActivity. ScreenActivity
 * calls back through syncListener, which routes reads to getCurrentValue and getChoices and writes
 * to applyValue and handleItemAction, each switching on the MenuItem key string. State lives in
 * AppSettings preferences, Deck2 flags and the sync manager's lists; the only instance state is
 * the database file awaiting confirmation.
 */
package app.card;

import android.app.Activity;

import com.elrarix.flashcards.activity.ScreenActivity;

import app.cloud.CloudFile;
import listener.ConfirmListener;
import listener.ItemListener;
import table.MenuItem;
import table.ScreenDef;
import app.settings.AppSettings;
import app.settings.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SyncSettings   {

    /**
     * Both helpers are shared singletons, so every SyncSettings instance reads and writes the same
     * preferences and screen map.
     */
    private static final AppUtils utils = AppUtils.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();
    /**
     * Set when a "DL Sql" row is tapped and read later by the confirm dialog callback, so the row
     * tap must happen before onDatabaseDialog runs.
     */
    private CloudFile pendingDownload;

    /**
     * Building here means the screens exist before any show method looks them up by key.
     */
    public SyncSettings() {
        buildSyncScreens();
    }

    /**
     * Adapter that ScreenActivity calls for every item on these screens. validate, getAllDeckValue
     * and getDeckValue all end in methods that return null, and applyValueToDeck ends in an empty
     * method.
     */
    private ItemListener syncListener = new ItemListener() {

        @Override
        public void applyValue(MenuItem item, String newValue, ScreenActivity activity) {
            SyncSettings.this.applyValue(item, newValue, activity);
        }

        @Override
        public String validate(MenuItem item, String choice) {
            return SyncSettings.this.getChoiceText(item, choice);
        }

        @Override
        public String getValue(MenuItem item) {
            return SyncSettings.this.getCurrentValue(item);
        }

        @Override
        public ArrayList getOptions(MenuItem item) {
            return SyncSettings.this.getChoices(item);
        }

        @Override
        public void openItem(MenuItem item, ScreenActivity activity) {
            SyncSettings.this.handleItemAction(item, activity);
        }

        @Override
        public void applyValueToDeck(MenuItem item, String value, Deck2 selectedDeck, Deck2 selectedCard,
                                  boolean moved) {
            SyncSettings.this.onItemChanged(item, value, selectedDeck, selectedCard, moved);
        }

        @Override
        public String getAllDeckValue(MenuItem item) {
            return SyncSettings.this.getSubtitle(item);
        }

        @Override
        public String getDeckValue(MenuItem item, Deck2 deck, Deck2 card) {
            return SyncSettings.this.getConflictText(item, deck, card);
        }
    };

    /**
     * Only the "Download database?" alert is handled, and only option value 1 starts the download
     * of the file stored in pendingDownload; any other choice leaves settings untouched.
     */
    private void onDatabaseDialog(String dialogKey, String option, int optionValue) {
        if (dialogKey.equals("Download database?")) {
            if (optionValue == 1) {
                settings.syncWithAccount(pendingDownload);
            }
        }
    }

    /**
     * Returns early if "Sync Setup" is already in the shared map, so constructing SyncSettings
     * again does not add duplicate screens or sections.
     */
    private void buildSyncScreens() {
        HashMap<String, ScreenDef> screens = settings.getSettingItems();
        if (screens.containsKey("Sync Setup")) {
            return;
        }

        ScreenDef setupScreen = new ScreenDef("Sync Setup", null, null, "Help: Sync", null);
        screens.put(setupScreen.getKey(), setupScreen);
        // Sections are numbered in the order they are added, so the first argument of each addItem
        // (0 to 3) picks the section added before it.
        setupScreen.addSection("", null);
        setupScreen.addItem(0, "Sync Master On", "Sync", "Bool", null);
        setupScreen.addItem(0, "Show Reminder", null, "Bool", null);
        setupScreen.addItem(0, "Sync Wifi Only", "Sync Over Wi-Fi Only", "Bool", null);
        // The export choices in section 1 are those read by getCurrentValue; "Export Individual
        // Decks" opens a sub-screen through handleItemAction.
        setupScreen.addSection("When app closes, export:", "(when needed)");
        setupScreen.addItem(1, "Export Database", "Database", "Bool", null);
        setupScreen.addItem(1, "Export Individual Decks", "Individual Decks", "Value 1", "Callback");
        setupScreen.addSection("During sync", null);
        setupScreen.addItem(2, "Add New Decks", null, "Bool", null);
        setupScreen.addSection("\n", null);
        setupScreen.addItem(3, "Dropbox Logout", "Logout", "Button", null);

        ScreenDef exportDecksScreen;
        screens.put((exportDecksScreen = new ScreenDef("Sync Export Decks", "Export Decks", null, null, null)).getKey(), exportDecksScreen);
        exportDecksScreen.addSection("", null);
        exportDecksScreen.addItem(0, "Export Toggle All", "Toggle All", "Button", null);
        exportDecksScreen.addSection("", null);
        exportDecksScreen.addItem(1, "Export New Decks", null, "Bool", null);
        // Section 2 is left empty here; handleItemAction clears and refills it with one row per
        // non-excluded deck each time the screen is opened.
        exportDecksScreen.addSection("", null);

        ScreenDef downloadScreen;
        // The download screen starts with no sections; showDownloadScreen rebuilds its whole
        // content on every call.
        screens.put((downloadScreen = new ScreenDef("Sync Download", null, null, "Help: Sync", null)).getKey(), downloadScreen);
    }

    public void showSetup(Activity activity) {
        showSetupScreen(activity);
    }

    /**
     * After a sync: the download screen offers what the cloud has that is newer here.
     */
    public void showUpdatePrompt(Activity activity) {
        showDownloadScreen(activity);
    }

    public void show(Activity activity) {
        showDownloadScreen(activity);
    }

    /**
     * Clears the download screen and rebuilds it from the sync manager's four lists. Each group
     * gets a section only when its list is non-empty. Rows pass getItems().size() - 1 as the
     * section index, which is the section just added, because addSection comes right before the
     * rows.
     */
    public void showDownloadScreen(Activity activity) {
        ScreenDef downloadScreen = settings.getSettingItems().get("Sync Download");
        downloadScreen.getItems().clear();
        if (settings.getSyncManager().pending.size() > 0) {
            downloadScreen.addSection("Download Full Database", null);
            for (CloudFile pending : settings.getSyncManager().pending) {
                // Each pending file becomes a button row showing the path after its first six
                // characters and the formatted size, separated by a tab.
                String size = utils.formatSize(pending.size, 0);
                String pendingText = String.format(Locale.US, "%s\t%s", pending.path.substring(6), size);
                downloadScreen.addDeckItem(downloadScreen.getItems().size() - 1, "DL Sql", pendingText,
                        "Button w Subtext", null, 0, null, null,
                        null, pending.selected, 0, pending);
            }
        }

        if (settings.getSyncManager().conflicts.size() > 0 ||
                settings.getSyncManager().selected.size() > 0 ||
                settings.getSyncManager().newFiles.size() > 0) {
            // "or" is placed between the full-database section and the deck choices only when both
            // appear.
            String preText = settings.getSyncManager().pending.size() > 0 ? "or" : "";
            String selectText = utils.translate("Select decks below:") + "\n\n";
            downloadScreen.addSection(preText, selectText);
            downloadScreen.addItem(downloadScreen.getItems().size() -1, "Download Selected Decks", null, "Button", null);
            String title, desc;
            if (settings.getSyncManager().conflicts.size() > 0) {
                downloadScreen.addSection("Conflicts", null);
                downloadScreen.addItem(downloadScreen.getItems().size() -1, "Conflict Set All", "Set All", "Button w Arrow", "List");
                for (Deck2 conflict : settings.getSyncManager().conflicts) {
                    // Both dates are formatted; the service label follows lookup key 1 for Google
                    // and any other value for Dropbox.
                    title = String.format(Locale.US, "%s: %s", utils.translate("Local"), utils.formatDate(conflict.getModifiedDate(), 0));
                    desc = String.format(Locale.US, "%s: %s", utils.translate(settings.getPreferences().getLookupKey() == 1 ? "Google" : "Dropbox"), utils.formatDate(conflict.cloudDate, 0));
                    // The newer side is listed first. For example, a local date of 200 and a cloud
                    // date of 100 gives "Name, Local, cloud"; equal dates put the cloud entry
                    // first because the test is strictly greater.
                    title = String.format(Locale.US, "%s\t%s\t%s", conflict.getName(), (conflict.getModifiedDate() > (conflict).cloudDate) ? title: desc, (conflict.getModifiedDate() > (conflict).cloudDate) ? desc: title);
                    downloadScreen.addDeckItem(downloadScreen.getItems().size() - 1, "Sync Conflict", title, "Value 1 w Subtext", "List",
                            0, null, null, null, false, 0, conflict);
                }
            }

            if (settings.getSyncManager().selected.size() > 0) {
                downloadScreen.addSection("Download & Update", null);
                downloadScreen.addItem(downloadScreen.getItems().size() - 1, "DL Toggle All", "Toggle All", "Button", null);
                for (Deck2 selected : settings.getSyncManager().selected) {
                    // Every rebuild marks all update candidates as selected again, so unchecking
                    // them and reopening the screen resets the choice.
                    selected.setSelected(true);
                    downloadScreen.addDeckItem(downloadScreen.getItems().size() - 1, "DL Selected", selected.getName(), "Bool", null, 0, null, null,
                            null, false, 0, selected);
                }
            }

            if (settings.getSyncManager().newFiles.size() > 0) {
                downloadScreen.addSection("Download New", null);
                downloadScreen.addItem(downloadScreen.getItems().size() - 1, "DL New Toggle All", "Toggle All", "Button", null);
                for (CloudFile newItem : settings.getSyncManager().newFiles) {
                    // Same for new cloud files: each rebuild preselects them all.
                    newItem.selected = true;
                    downloadScreen.addDeckItem(downloadScreen.getItems().size() - 1, "DL New Selected", newItem.displayName().replace(" ~~ ", "/"),
                            "Bool", null, 0, null, null,
                            null, false, 0, newItem);
                }
            }
        }
        utils.showScreen(downloadScreen, this.syncListener);
        utils.startActivity(activity, ScreenActivity.class);
    }

    /**
     * With lookup key 1 the login check goes to getSoundManager, otherwise to getDeckFolder.
     * Either way, a missing login starts the "Dropbox Login" flow instead of showing the setup
     * screen.
     */
    public void showSetupScreen(Activity activity) {
        // Ask for a login first when the current sync service is not connected
        if (!(settings.getPreferences().getLookupKey() != 1 ? settings.getDeckFolder() : settings.getSoundManager()).isLoggedIn()) {
            settings.getRandom().startLogin("Dropbox Login", activity);
        } else {
            HashMap<String, ScreenDef> screens = settings.getSettingItems();
            ScreenDef setupScreen = screens.get("Sync Setup");
            utils.showScreen(setupScreen, this.syncListener);
            utils.startActivity(activity, ScreenActivity.class);
        }
    }

    public String getSubtitle(MenuItem item) {
        return null;
    }

    public String getConflictText(MenuItem item, Deck2 deck, Deck2 card) {
        return null;
    }

    /**
     * Both conflict rows share one choice list; the cloud label follows the lookup key the same
     * way as elsewhere. Every other key returns null.
     */
    public ArrayList getChoices(MenuItem item) {
        String key = item.getKey();
        if ((key.equals("Sync Conflict")) ||
            (key.equals("Conflict Set All"))) {
            return utils.getConflictChoices("Keep Local", settings.getPreferences().getLookupKey() == 1 ? "Use Google" : "Use Dropbox", "(no action)");
        } else {
            return null;
        }
    }

    /**
     * Converts preferences and item data into the text shown on a row. Booleans appear as
     * "YES"/"NO", and a key that matches no branch returns null.
     */
    public String getCurrentValue(MenuItem item) {
        String value = null;
        String key = item.getKey();
        if (key.equals("Sync Master On")) {
            value = (settings.getPreferences().isSyncOn() ? "YES" : "NO" );
        } else if (key.equals("Show Reminder")) {
            value = (settings.getPreferences().isReminderOn() ? "YES" : "NO" );
        } else if (key.equals("Sync Wifi Only")) {
            value = (settings.getPreferences().isWifiOnly() ? "YES" : "NO" );
        } else if (key.equals("Export Database")) {
                value = (settings.getPreferences().isExportDatabase() ? "YES" : "NO" );
        } else if (key.equals("Export Individual Decks")) {
            // The first count covers non-excluded decks only, but the second counts every exported
            // deck, so an exported deck that is also excluded still adds to countExported.
            int countNonExcluded = 0;
            int countExported = 0;
            ArrayList<Deck2> decks = Deck2.getDecks(settings.getAllDecks(), true, false, false);
            for (Deck2 deck : decks) {
                if (!deck.isExcluded()) {
                    countNonExcluded++;
                }
                if (deck.isExported()) {
                    countExported++;
                }
            }
            boolean exportNew = settings.getPreferences().isExportNewDecks();
            // Examples: with export-new on and 5 of 5 non-excluded decks exported, the result is
            // "All". With export-new on and 2 exported, it is "New + 2". With it off and 3
            // exported, it is "3 Decks". With it on and no decks at all, both counts are 0, so the
            // result is "All", not "New".
            if (exportNew && countExported == countNonExcluded) {
                value = "All";
            } else if (exportNew && countExported == 0) {
                value = "New";
            } else if (exportNew) {
                value = String.format(Locale.US, "%s + %d", utils.translate("New"), countExported);
            } else if (countExported == 0) {
                value = "";
            } else if (countExported == 1) {
                value = utils.translate("1 Deck");
            } else {
                value = String.format(utils.translate("%d Decks"), countExported);
            }
        }  else if (key.equals("Export New Decks")) {
            value = (settings.getPreferences().isExportNewDecks() ? "YES" : "NO" );
        } else if (key.equals("Export Deck")) {
            value = ((Deck2)item.getData()).isExported() ? "YES" : "NO";
        } else if (key.equals("Add New Decks")) {
            value = (settings.getPreferences().isAddNewDecks() ? "YES" : "NO" );
        } else if (key.equals("Sync Conflict")) {
            // syncAction 1 means keep local and 2 means take the cloud copy; any other value shows
            // as no action.
            int ca = ((Deck2)item.getData()).syncAction;
            if (ca == 1) {
                value = "Keep Local";
            } else if (ca == 2) {
                value = settings.getPreferences().getLookupKey() == 1 ? "Use Google": "Use Dropbox";
            } else {
                value = "(no action)";
            }
        } else if (key.equals("Conflict Set All")) {
            value = "";
        } else if (key.equals("DL Selected")) {
            value = ((Deck2)item.getData()).isSelected() ? "YES" : "NO";
        } else if (key.equals("DL New Selected")) {
            value = ((CloudFile)item.getData()).selected ? "YES" : "NO";
        }
        return value;
    }

    /**
     * Handles taps on button-style rows; the key chooses the branch and unknown keys do nothing.
     */
    public void handleItemAction(MenuItem item, ScreenActivity activity) {
        String key = item.getKey();
        if (key.equals("Export Individual Decks")) {
            ScreenDef exportDecksScreen = settings.getSettingItems().get("Sync Export Decks");
            // Section 2 is cleared first, so reopening the sub-screen does not duplicate deck
            // rows.
            exportDecksScreen.clearSection(2);
            ArrayList<Deck2> decks = Deck2.getDecks(settings.getAllDecks(), true, false, false);
            for (Deck2 deck : decks) {
                if (!deck.isExcluded()) {
                    exportDecksScreen.addDeckItem(2, "Export Deck", deck.getName(), "Bool",
                            null, 0, null, null, null, false, 0, deck);
                }
            }
            utils.showScreen(exportDecksScreen, this.syncListener);
            utils.startActivity(activity, ScreenActivity.class);
        } else if (key.equals("Export Toggle All")) {
            ArrayList<Deck2> decks = Deck2.getDecks(settings.getAllDecks(), true, false, false);
            if (decks.size() != 0) {
                Deck2 firstDeck = decks.get(0);
                // The new state is the inverse of the first deck's exported flag, even if that
                // deck is excluded. It is applied to the export-new-decks preference and to every
                // non-excluded deck. With an empty deck list nothing changes, but the screen is
                // still refreshed.
                boolean newValue = !firstDeck.isExported();
                settings.getPreferences().setExportNewDecks(newValue);
                for (Deck2 deck : decks) {
                    if (!deck.isExcluded()) {
                        deck.setExported(newValue);
                    }
                }
            }
            activity.refresh();
        } else if (key.equals("Download Selected Decks")) {
            // Counts conflicts with a chosen action plus checked update and new-file rows; syncAll
            // runs only when at least one is counted, otherwise the user gets an alert.
            int actionCount = 0;
            for (Deck2 conflict : settings.getSyncManager().conflicts) {
                if (((Deck2)conflict).syncAction != 0) {
                    actionCount++;
                }
            }
            for (Deck2 selected : settings.getSyncManager().selected) {
                if (((Deck2)selected).isSelected()) {
                    actionCount++;
                }
            }
            for (CloudFile newItem : settings.getSyncManager().newFiles) {
                if (((CloudFile)newItem).selected) {
                    actionCount++;
                }
            }
            if (actionCount == 0) {
                utils.showAlert(null, "No decks have been selected.", 1, null);
            } else {
                settings.syncAll();
            }
        } else if (key.equals("DL Sql")) {
            // Stored in the field because the anonymous listener below reaches it only through
            // onDatabaseDialog after the alert closes.
            pendingDownload = (CloudFile) item.getData();
            ConfirmListener listener = new ConfirmListener() {
                @Override
                public void onConfirm(String dialogKey, String option, int which) {
                    SyncSettings.this.onDatabaseDialog(dialogKey, option, which);
                }
            };
            utils.showAlert("Download database?", pendingDownload.path.substring(6), 2, listener);
        } else if (key.equals("DL Toggle All")) {
            // get(0) relies on the list holding at least one deck, which held when
            // showDownloadScreen added this button. As in the export toggle, the first entry's
            // inverted flag is applied to all of them.
            Deck2 firstDeck = settings.getSyncManager().selected.get(0);
            boolean newValue = !firstDeck.isSelected();
            for (Deck2 deck : settings.getSyncManager().selected) {
                deck.setSelected(newValue);
            }
            activity.refresh();
        } else if (key.equals("DL New Toggle All")) {
            // Same toggle rule for new cloud files: all take the inverse of the first file's flag.
            CloudFile firstNew = settings.getSyncManager().newFiles.get(0);
            boolean newValue = !firstNew.selected;
            for (CloudFile cf : settings.getSyncManager().newFiles) {
                cf.selected = newValue;
            }
            activity.refresh();
        } else if (key.equals("Dropbox Logout")) {
			// Logs out through getDeckFolder whatever the lookup key is, turns sync off and closes
			// the screen.
			settings.getDeckFolder().logout();
			settings.getPreferences().setSyncOn(false);
			activity.finish();
		}
    }

    public void onItemChanged(MenuItem item, String newValue, Deck2 deck, Deck2 card, boolean up) {
    }

    /**
     * Writes a choice made on a row back to preferences or to the row's Deck2/CloudFile data;
     * "YES" is the only value read as true.
     */
    public void applyValue(MenuItem item, String newValue, ScreenActivity activity) {
        String key = item.getKey();
        if (key.equals("Sync Master On")) {
            settings.getPreferences().setSyncOn(newValue.equals("YES"));
            // When sync is switched on while database export, new-deck export and adding new decks
            // are all off, the code also checks exported decks below.
            if (settings.getPreferences().isSyncOn() && !settings.getPreferences().isExportDatabase() && !settings.getPreferences().isExportNewDecks() &&
                    !settings.getPreferences().isAddNewDecks()) {
                ArrayList<Deck2> decks = Deck2.getDecks(settings.getAllDecks(), true, false, false);
                int count = 0;
                for (Deck2 deck : decks) {
                    if (deck.isExported()) {
                        count++;
                    }
                }
                // If no deck is exported either, all three preferences are enabled and every
                // non-excluded deck is marked for export. The refresh redraws the rows that
                // changed.
                if (count == 0) {
                    settings.getPreferences().setExportDatabase(true);
                    settings.getPreferences().setExportNewDecks(true);
                    settings.getPreferences().setAddNewDecks(true);
                    for (Deck2 deck : decks) {
                        if (!deck.isExcluded()) {
                            deck.setExported(true);
                        }
                    }
                    activity.refresh();
                }
            }
        } else if (key.equals("Show Reminder")) {
            settings.getPreferences().setReminderOn(newValue.equals("YES"));
        } else if (key.equals("Sync Wifi Only")) {
            settings.getPreferences().setWifiOnly(newValue.equals("YES"));
        } else if (key.equals("Export Database")) {
            settings.getPreferences().setExportDatabase(newValue.equals("YES"));
        } else if (key.equals("Add New Decks")) {
            settings.getPreferences().setAddNewDecks(newValue.equals("YES"));
        } else if (key.equals("Export New Decks")) {
            settings.getPreferences().setExportNewDecks(newValue.equals("YES"));
        } else if (key.equals("Export Deck")) {
            ((Deck2)item.getData()).setExported(newValue.equals("YES"));
        } else if (key.equals("Sync Conflict")) {
            // Both cloud labels map to 2 whatever the lookup key is; any other text, including
            // "(no action)", resets the action to 0.
            Deck2 deck = (Deck2) item.getData();
            if (newValue.equals("Keep Local")) {
                deck.syncAction = 1;
            } else if (newValue.equals("Use Dropbox") || newValue.equals("Use Google")) {
                deck.syncAction = 2;
            } else {
                deck.syncAction = 0;
            }
        } else if (key.equals("Conflict Set All")) {
            int ca;
            if (newValue.equals("Keep Local")) {
                ca = 1;
            } else if (newValue.equals("Use Dropbox") || newValue.equals("Use Google")) {
                ca = 2;
            } else {
                ca = 0;
            }
            // The chosen action is copied to every conflict at once, then the activity is closed.
            for (Deck2 deck : settings.getSyncManager().conflicts) {
                (deck).syncAction = ca;
            }
            activity.finish();
        } else if (key.equals("DL Selected")) {
            ((Deck2)item.getData()).setSelected(newValue.equals("YES"));
        } else if (key.equals("DL New Selected")) {
            ((CloudFile)item.getData()).selected = newValue.equals("YES");
        }
    }

    /**
     * Always returns null, and validate in syncListener returns this result.
     */
    public String getChoiceText(MenuItem item, String choice) {
        return null;
    }

}
