/*
 * Runs the shared-library screens of the app from one activity class: onCreate reads the screen
 * name and up to six objects from the launch parameters, and onTableEvent switches on that name
 * and on the TableAction to set the title, build the table, handle toolbar buttons and handle row
 * presses. Screens move by relaunching this class with a new name and objects in fixed parameter
 * slots. The static DeckRepository holds the login state, groups, decks and load flags that every
 * screen reads and changes. Edits go into working copies (editDeck, editGroup, editCode) and reach
 * the repository only through an explicit Save, Create, Send or Join row.
 */
package com.elrarix.flashcards.features.library;

import app.base.BaseActivity;

import android.os.Bundle;

import app.deck.Code;
import app.deck.Deck;
import app.deck.DeckRepository;
import app.deck.Group;

import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.activity2.Lib2DeckActivity;
import com.elrarix.flashcards.activity2.Lib2DecksActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.table.TableEvent;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.base.TableListView.TableAction;

import app.card.Deck2;
import app.card.ExcelConverter;

import app.core.AppContext;
import app.core.DateFormatter;

import listener.ConfirmListener;

import app.settings.AppSettings;
import app.settings.AppUtils;

/**
 * Each launched screen is its own instance, so these fields hold that screen's state only. A child
 * screen gets objects from its parent only through the parameter slots that onCreate reads.
 */
public class LibraryActivity extends BaseActivity {
    /**
     * Static and shared by every instance, so a group or deck list changed by one screen's
     * repository call is what the parent screen shows the next time it builds its table.
     */
    private static final DeckRepository repository = DeckRepository.getInstance();
    /**
     * Set from pressedState at the start of a logged-in CreateTableDef. It lets the main and
     * export screens reload from the repository even when online is false, and it is cleared as
     * soon as that load starts.
     */
    boolean forceRefresh;
    /**
     * Set to 2 when a row is pressed on a logged-out Main or Main Export screen and to 0 on
     * logged-in presses. The next logged-in build turns 2 into forceRefresh. Example: the user
     * taps Sign In (pressedState = 2), signs in and returns; the rebuild sees a login token and no
     * user, so it calls loadMain even if online is false.
     */
    int pressedState;
    /**
     * Filled from parameter slot 5. On Edit Code it is the code being edited. On the code
     * SaveCancel screens it is the Code object whose count, maxUses or notes gets the typed value.
     */
    Code selectedCode;
    /**
     * Working copy for Add Group and Edit Group, made fresh in LoadView. Child SaveCancel screens
     * receive it in slot 4 as their selectedGroup.
     */
    Group editGroup;
    /**
     * Template for new codes on Create Codes, and a copy of selectedCode on Edit Code. It is
     * passed to child screens in slot 5.
     */
    Code editCode;
    /**
     * joinGroupName, joinPassword and joinCode keep what the user typed on the Join Group screen
     * so a table rebuild shows it again. Each stays null until its row reports text.
     */
    String joinGroupName;
    String joinPassword;
    String joinCode;
    /**
     * sharedDeck's key, stored just before leaving for a screen that can change groups. The next
     * build compares it with sharedDeck.getKey() and recopies the groups if they differ, then
     * clears it. It is null whenever sharedDeck was null, so the comparison only runs when
     * sharedDeck is set.
     */
    String savedDeckKey;
    /**
     * Read from parameter slot 6 and shown read-only on the Quiz [Start] screen.
     */
    String groupName;
    /**
     * The repository's copy of the deck in the shared library, from slot 2. Main Export may
     * replace it with an owned repository deck whose id matches sourceDeck's library id.
     */
    Deck sharedDeck;
    /**
     * The local Deck2 from slot 1. It supplies the library id, name and description for a new
     * share, and it is the deck handed to checkUpload and uploadDeck.
     */
    Deck2 sourceDeck;
    /**
     * The group a screen works on, from slot 4. On the group-field SaveCancel screens it is the
     * parent's editGroup, so edits land on that working copy.
     */
    Group selectedGroup;
    /**
     * Metadata being edited before a share or save: taken from slot 3 or built by the screen.
     * Switch rows write into it directly, and text screens receive it in slot 3.
     */
    Deck editDeck;

    /**
     * Writes one header line and one line per code as tab-separated text, joins the lines with
     * CRLF, converts the text to an .xlsx file in the export folder, then emails that file.
     * Example row: a code with index 4, used 2, maxUses 10 and null notes gives "5", its created
     * value, its code string, "2", "10" and an empty last column.
     */
    private void emailCodes(Group group) {
        ArrayList arrayList = new ArrayList();
        // The header has no format specifiers, so format returns it as written. Its six columns
        // line up with the six values put into each row below.
        arrayList.add(String.format(Locale.US, "#\tCreated\tCode\tUsed\tMax\tNotes", new Object[0]));
        Iterator it = group.codes.iterator();
        while (it.hasNext()) {
            Code code = (Code) it.next();
            Locale locale = Locale.US;
            Object[] objArr = new Object[6];
            // Code indexes start at 0. Adding 1 makes the first exported row read 1.
            objArr[0] = Integer.valueOf(code.index + 1);
            objArr[1] = code.created;
            objArr[2] = code.getCode();
            objArr[3] = Integer.valueOf(code.used);
            objArr[4] = Integer.valueOf(code.maxUses);
            // Null notes become an empty string so the last column is blank and not the text
            // "null".
            objArr[5] = code.notes != null ? code.notes : "";
            arrayList.add(String.format(locale, "%d\t%s\t%s\t%d\t%d\t%s", objArr));
        }
        AppContext appContext = this.appContext;
        String text = appContext.helper.joinStrings(arrayList, "\r\n");
        // The date becomes part of a file name, so any slash is replaced with a hyphen. A slash
        // would otherwise be read as a directory separator.
        String date = appContext.formatter.formatDate(null, DateFormatter.DateStyle.UtilDateStyleNoTime).replace("/", "-");
        // The file name is the translated title, the group name passed through cleanFileName, and
        // the date, ending in .xlsx.
        String fileName = String.format("%s - %s %s.xlsx", appContext.utils.translate("Join Codes"), appContext.helper.cleanFileName(group.name), date);
        // The folder and file name are joined by plain concatenation, so the export folder string
        // must already end with a separator for the file to land inside it.
        String path = AppSettings.getInstance().getExportFolder() + fileName;
        // The converter returns null on success and an error text otherwise. On an error the
        // method shows an alert and returns, so nothing is emailed.
        String error = new ExcelConverter().convert(text, path);
        if (error != null) {
            appContext.dialogs.showAlert(null, String.format(Locale.US, "Error creating report: %s", error), 1, null);
            return;
        }
        String subject = String.format(Locale.US, "Flashcards Deluxe %s - %s", appContext.utils.translate("Join Codes"), group.name);
        String body = appContext.utils.translate("Attached are your codes.");
        // The subject names the group, and the path of the file just written is passed along with
        // the body.
        AppUtils.getInstance().sendEmail(subject, body, path, this);
    }

    /**
     * Relaunches this class with only a screen name, so the new screen has no deck, group or code
     * objects. The animated flag is set after the launch call.
     */
    private void openScreen(String str, boolean animate) {
        this.appContext.dialogs.openActivity(this, LibraryActivity.class, str);
        animated = animate;
    }

    /**
     * Slots 1 to 3 are null and slots 4 and 5 carry the group and code, which the new instance
     * reads as selectedGroup and selectedCode.
     */
    private void openCodeScreen(String str, Group group, Code code, boolean animate) {
        this.appContext.dialogs.openActivity(this, LibraryActivity.class, str, null, null, null, group, code);
        animated = animate;
    }

    /**
     * Slot 1 (sourceDeck) is null; deck goes to slot 2 (sharedDeck) and deck2 to slot 3 (editDeck)
     * in the new instance.
     */
    private void openDeckScreen(String str, Deck deck, Deck deck2, boolean animate) {
        this.appContext.dialogs.openActivity(this, LibraryActivity.class, str, null, deck, deck2);
        animated = animate;
    }

    /**
     * The group goes to slot 4 and becomes selectedGroup in the new instance. All deck slots are
     * null.
     */
    private void openGroupScreen(String str, Group group, boolean animate) {
        this.appContext.dialogs.openActivity(this, LibraryActivity.class, str, null, null, null, group);
        animated = animate;
    }

    /**
     * Same as openScreen but launches the account activity, with the screen name telling it which
     * account form to show.
     */
    private void openUserScreen(String str, boolean animate) {
        this.appContext.dialogs.openActivity(this, LibUserActivity.class, str);
        animated = animate;
    }

    @Override
    protected void onTableEvent(TableAction tableAction, TableEvent screenEvent) {
        TableDef tableDef;
        String str = this.screenName;
        // The table definition is supplied only when building. For other actions it is taken from
        // the event's row and is null when there is no row, so tableDef is used only inside
        // CreateTableDef branches.
        if (tableAction == TableAction.LA_CreateTableDef) {
            tableDef = screenEvent.def;
        } else {
            TableRow eventRow = screenEvent.row;
            tableDef = eventRow == null ? null : eventRow.getTableDef();
        }
        TableRow row = screenEvent.row;
        // The main library screen has two forms: a login token selects the logged-in rows, and its
        // absence selects the logged-out rows.
        if (str.equals("Main")) {
            if (repository.loginToken == null) {
                if (tableAction == TableAction.LA_LoadView) {
                    screenEvent.title = "Library";
                    this.toolbar.setRightButtonType(10);
                } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                    if (screenEvent.buttonName.equals("Help")) {
                        this.appContext.dialogs.showHelp(this, HelpActivity.class, "Shared Library");
                    }
                } else if (tableAction == TableAction.LA_CreateTableDef) {
                    // When online, the build stops with no rows and loadLoggedOut runs. Its
                    // callback hides the spinner, reports any error and calls refreshScreen so the
                    // table is built again.
                    if (this.online) {
                        this.appContext.dialogs.showSpinner(this);
                        repository.loadLoggedOut(new AppContext.DialogCallback() {
                            @Override
                            public void onComplete(String error) {
                                LibraryActivity.this.appContext.dialogs.hideSpinner();
                                if (error != null) {
                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                }
                                LibraryActivity.this.refreshScreen();
                            }
                        });
                        return;
                    }
                    TableSection librarySection = tableDef.addSection("Flashcards Deluxe Library", null, true);
                    librarySection.addRow(3, "Featured", "", true, null);
                    librarySection.addRow(3, "Search", "", true, null);
                    ArrayList arrayList = repository.updates;
                    // Null or empty update lists both count as no updates. Example: with three
                    // updates the row reads the translated "Updates (3)"; with none it reads
                    // "Updates" and is disabled.
                    boolean hasUpdates = arrayList != null && arrayList.size() != 0;
                    TableRow updatesRow = librarySection.addRow(3, "Updates", hasUpdates ? String.format(Locale.US, "%s (%d)", this.appContext.translate("Updates"), Integer.valueOf(repository.updates.size())) : "Updates", true, null);
                    if (!hasUpdates) {
                        updatesRow.setDisabled(true);
                    }
                    // The header is null when no groups are joined, so the Join Group row then
                    // sits under an untitled section.
                    TableSection joinedSection = tableDef.addSection(repository.joinedGroups.size() == 0 ? null : "Joined Groups", null, true);
                    Iterator it = repository.joinedGroups.iterator();
                    while (it.hasNext()) {
                        Group group = (Group) it.next();
                        // Group rows carry their Group as the tag. The RowPressed fallback casts
                        // that tag to open the group's decks.
                        joinedSection.addRow(0, group.name, null, true, group);
                    }
                    joinedSection.addRow(3, "Join Group", "", true, null);
                    TableSection accountSection = tableDef.addPlainSection(null, null);
                    accountSection.addRow(3, "Create Account", "", true, null);
                    accountSection.addRow(3, "Sign In", "", true, null);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    // Marks that the user left from the logged-out screen. If they sign in and
                    // come back, the logged-in build turns this 2 into forceRefresh and loads the
                    // main data.
                    this.pressedState = 2;
                    // Cleared on every main-screen press. Within this class only the Group Decks
                    // Add screen sets it again, when it loads.
                    repository.currentGroup = null;
                    if (row.getKey().equals("Featured")) {
                        this.appContext.dialogs.openActivity(this, Lib2DecksActivity.class, 1, null);
                    } else if (row.getKey().equals("Search")) {
                        this.appContext.dialogs.openActivity(this, Lib2DecksActivity.class, 2, null);
                    } else if (row.getKey().equals("Updates")) {
                        this.appContext.dialogs.openActivity(this, Lib2DecksActivity.class, 7, null);
                        this.animated = true;
                    } else if (row.getKey().equals("Create Account")) {
                        openUserScreen("Create Account", true);
                    } else if (row.getKey().equals("Sign In")) {
                        openUserScreen("Sign In", true);
                    } else if (row.getKey().equals("Join Group")) {
                        openScreen("Join Group [logged out]", true);
                    } else {
                        // Any key not matched above is a group row, whose tag is the Group to
                        // show.
                        openGroupScreen("Group Decks Add", (Group) row.getTag(), true);
                    }
                }
            } else if (tableAction == TableAction.LA_LoadView) {
                screenEvent.title = "Library";
                this.toolbar.setRightButtonType(10);
                // Logged in: the repository is refreshed each time the view loads, before the
                // table is built.
                repository.refresh();
            } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                if (screenEvent.buttonName.equals("Help")) {
                    this.appContext.dialogs.showHelp(this, HelpActivity.class, "Shared Library");
                }
            } else if (tableAction == TableAction.LA_CreateTableDef) {
                DeckRepository libraryService = repository;
                // pressedState is read into forceRefresh and reset at once, so a single press
                // forces at most one reload.
                this.forceRefresh = this.pressedState == 2;
                this.pressedState = 0;
                // Loads the main data when the user is still unknown and the device is online or a
                // reload is forced. forceRefresh is cleared before the request, and the callback
                // rebuilds through refreshScreen.
                if (libraryService.user == null && (this.online || this.forceRefresh)) {
                    this.forceRefresh = false;
                    this.appContext.dialogs.showSpinner(this);
                    libraryService.loadMain(new AppContext.DialogCallback() {
                        @Override
                        public void onComplete(String error) {
                            LibraryActivity.this.appContext.dialogs.hideSpinner();
                            if (error != null) {
                                LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                            }
                            LibraryActivity.this.refreshScreen();
                        }
                    });
                    return;
                }
                TableSection librarySection = tableDef.addSection("Flashcards Deluxe Library", null, true);
                librarySection.addRow(3, "Featured", "", true, null);
                librarySection.addRow(3, "Search", "", true, null);
                ArrayList updateList = repository.updates;
                boolean hasUpdates = updateList != null && updateList.size() != 0;
                TableRow updatesRow = librarySection.addRow(3, "Updates", hasUpdates ? String.format(Locale.US, "%s (%d)", this.appContext.translate("Updates"), Integer.valueOf(repository.updates.size())) : "Updates", true, null);
                if (!hasUpdates) {
                    updatesRow.setDisabled(true);
                }
                // A token but no user (for example when offline and not forced) shows only My
                // Account under the library rows.
                if (repository.user == null) {
                    tableDef.addPlainSection(null, null).addRow(0, "My Account", "", true, null);
                } else {
                    // The My Shared Decks row joins the library section only when the repository
                    // reports shared decks.
                    if (repository.hasSharedDecks) {
                        librarySection.addRow(3, "My Shared Decks", "", true, null);
                    }
                    Iterator it2 = repository.groups.iterator();
                    // The first pass only decides whether to add a My Groups section, so the
                    // header appears only when at least one group is owned.
                    boolean hasOwnGroups = false;
                    while (it2.hasNext()) {
                        if (((Group) it2.next()).isOwner) {
                            hasOwnGroups = true;
                        }
                    }
                    if (hasOwnGroups) {
                        TableSection myGroupsSection = tableDef.addSection("My Groups", null, true);
                        Iterator it3 = repository.groups.iterator();
                        while (it3.hasNext()) {
                            Group group = (Group) it3.next();
                            if (group.isOwner) {
                                myGroupsSection.addRow(0, group.name, null, true, group);
                            }
                        }
                    }
                    // With a user, the Joined Groups section is always added. It lists groups
                    // flagged isJoined and then every entry of joinedGroups, followed by the Join
                    // Group row.
                    TableSection joinedSection = tableDef.addSection("Joined Groups", null, true);
                    Iterator it4 = repository.groups.iterator();
                    while (it4.hasNext()) {
                        Group group = (Group) it4.next();
                        if (group.isJoined) {
                            joinedSection.addRow(0, group.name, null, true, group);
                        }
                    }
                    Iterator it5 = repository.joinedGroups.iterator();
                    while (it5.hasNext()) {
                        Group group = (Group) it5.next();
                        joinedSection.addRow(0, group.name, null, true, group);
                    }
                    joinedSection.addRow(3, "Join Group", "", true, null);
                    tableDef.addPlainSection(null, null).addRow(0, "My Account", "", true, null);
                }
            } else if (tableAction == TableAction.LA_RowPressed) {
                // Logged-in presses reset pressedState, so returning to this screen does not force
                // a reload.
                this.pressedState = 0;
                repository.currentGroup = null;
                if (row.getKey().equals("Featured")) {
                    this.appContext.dialogs.openActivity(this, Lib2DecksActivity.class, 1, null);
                } else if (row.getKey().equals("Search")) {
                    this.appContext.dialogs.openActivity(this, Lib2DecksActivity.class, 2, null);
                } else if (row.getKey().equals("My Shared Decks")) {
                    openScreen("My Shared Decks [Add]", true);
                } else if (row.getKey().equals("Updates")) {
                    this.appContext.dialogs.openActivity(this, Lib2DecksActivity.class, 7, null);
                    this.animated = true;
                } else if (row.getKey().equals("My Account")) {
                    openUserScreen("My Account", true);
                } else if (row.getKey().equals("Join Group")) {
                    openScreen("Join Group", true);
                } else {
                    // As on the logged-out screen, unmatched keys are group rows tagged with their
                    // Group.
                    openGroupScreen("Group Decks Add", (Group) row.getTag(), true);
                }
            }
        } else if (str.equals("Main Export")) {
            // Logged out, the share screen offers only account creation and sign-in. pressedState
            // 2 makes the first logged-in build load the export data.
            if (repository.loginToken == null) {
                if (tableAction == TableAction.LA_LoadView) {
                    screenEvent.title = "Share Deck";
                    this.toolbar.setRightButtonType(10);
                } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                    if (screenEvent.buttonName.equals("Help")) {
                        this.appContext.dialogs.showHelp(this, HelpActivity.class, "Shared Library");
                    }
                } else if (tableAction == TableAction.LA_CreateTableDef) {
                    TableSection librarySection = tableDef.addSection("Flashcards Deluxe Library", null, true);
                    librarySection.addRow(3, "Create Account", "", true, null);
                    librarySection.addRow(3, "Sign In", "", true, null);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    this.pressedState = 2;
                    if (row.getKey().equals("Create Account")) {
                        openUserScreen("Create Account", true);
                    } else if (row.getKey().equals("Sign In")) {
                        openUserScreen("Sign In", true);
                    }
                }
            } else if (tableAction == TableAction.LA_LoadView) {
                screenEvent.title = "Share Deck";
                this.toolbar.setRightButtonType(10);
                repository.refresh();
            } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                if (screenEvent.buttonName.equals("Help")) {
                    this.appContext.dialogs.showHelp(this, HelpActivity.class, "Shared Library");
                }
            } else if (tableAction == TableAction.LA_CreateTableDef) {
                DeckRepository libraryService2 = repository;
                // Same handling as on the main screen: one press forces at most one reload.
                this.forceRefresh = this.pressedState == 2;
                this.pressedState = 0;
                // The table is built when the user is known, or when there is neither a connection
                // nor a forced reload. Otherwise the else branch loads the export data and
                // rebuilds in the callback.
                if (libraryService2.user != null || (!this.online && !this.forceRefresh)) {
                    if (libraryService2.user == null) {
                        tableDef.addPlainSection(null, null).addRow(0, "My Account", "", true, null);
                    } else {
                        // editDeck is built only once per instance, so later rebuilds keep the
                        // user's edits. An editDeck passed in slot 3 is reused as it is.
                        if (this.editDeck == null) {
                            // The first deck the account owns in the repository whose libraryId matches the source
                            // deck becomes sharedDeck. If none matches, sharedDeck keeps whatever
                            // was passed in as parameter 2.
                            Iterator it6 = libraryService2.decks.iterator();
                            while (true) {
                                if (it6.hasNext()) {
                                    Deck deck = (Deck) it6.next();
                                    if (deck.id == this.sourceDeck.getLibraryId() && deck.isOwn) {
                                        this.sharedDeck = deck;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            // When an owned repository deck exists, the working copy starts from
                            // it. Otherwise it is seeded from the local deck. Example: no match,
                            // so editDeck gets sourceDeck's library id, name and description, and
                            // its groups start empty.
                            Deck newDeck = new Deck();
                            this.editDeck = newDeck;
                            Deck existingDeck = this.sharedDeck;
                            if (existingDeck != null) {
                                newDeck.copyFrom(existingDeck);
                            } else {
                                newDeck.id = this.sourceDeck.getLibraryId();
                                this.editDeck.name = this.sourceDeck.getName();
                                this.editDeck.description = this.sourceDeck.getDescription();
                            }
                        }
                        // Set before leaving for My Groups, My Shared Decks or a group screen. If
                        // sharedDeck's key has changed since then, editDeck's group list is
                        // replaced by sharedDeck's groups before the table is drawn.
                        String savedKey = this.savedDeckKey;
                        if (savedKey != null) {
                            if (!savedKey.equals(this.sharedDeck.getKey())) {
                                this.editDeck.groups.clear();
                                this.editDeck.groups.addAll(this.sharedDeck.groups);
                            }
                            this.savedDeckKey = null;
                        }
                        // Edit Library Deck sets changed on its sharedDeck after a successful
                        // save. A true flag here makes editDeck take the saved values, and the
                        // flag is cleared so the copy happens once.
                        Deck changedDeck = this.sharedDeck;
                        if (changedDeck != null && changedDeck.changed) {
                            this.editDeck.copyFrom(changedDeck);
                            this.sharedDeck.changed = false;
                        }
                        // Group names are joined for display. Example: groups "A" and "B" give "A,
                        // B"; no groups gives the translated "No Group".
                        ArrayList groupNames = new ArrayList();
                        Iterator it7 = this.editDeck.groups.iterator();
                        while (it7.hasNext()) {
                            groupNames.add(((Group) it7.next()).name);
                        }
                        String groupsText;
                        if (groupNames.size() == 0) {
                            groupsText = this.appContext.translate("No Group");
                        } else {
                            groupsText = this.appContext.helper.joinStrings(groupNames, ", ");
                        }
                        TableSection librarySection = tableDef.addSection("Shared Library", null, true);
                        librarySection.addValueRow(41, "Deck Name", this.editDeck.name, "", null, true, null);
                        // The placeholder starts with "* " to match the "* optional" footer below,
                        // marking the description as optional.
                        librarySection.addValueRow(41, "Description", this.editDeck.description, String.format(Locale.US, "* %s", this.appContext.translate("Description")), null, true, null);
                        TableSection optionsSection = tableDef.addPlainSection(null, null);
                        optionsSection.addSwitchRow(13, "In Public Search", "", this.editDeck.inPublicSearch, null);
                        optionsSection.addValueRow(6, "Groups", groupsText, "", null, true, null);
                        Locale locale = Locale.US;
                        optionsSection.addValueRow(6, "Advanced", String.format(locale, "%s: %s", this.appContext.translate("Protect"), this.appContext.translate(this.editDeck.isProtected ? "Yes" : "No")), "", null, true, null);
                        // The footer section holds the Send to Library row. The My Account, My
                        // Shared Decks and My Groups rows follow in their own section.
                        tableDef.addSection(null, String.format(locale, "* %s", this.appContext.translate("optional")), false).addRow(3, "Send to Library", "", false, null);
                        TableSection accountSection = tableDef.addPlainSection(null, null);
                        accountSection.addRow(0, "My Account", "", true, null);
                        accountSection.addRow(0, "My Shared Decks", "", true, null);
                        accountSection.addRow(0, "My Groups", "", true, null);
                    }
                } else {
                    // Load path: forceRefresh is cleared, loadExport runs, and its callback
                    // rebuilds the table through refreshScreen.
                    this.forceRefresh = false;
                    this.appContext.dialogs.showSpinner(this);
                    repository.loadExport(new AppContext.DialogCallback() {
                        @Override
                        public void onComplete(String error) {
                            LibraryActivity.this.appContext.dialogs.hideSpinner();
                            if (error != null) {
                                LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                            }
                            LibraryActivity.this.refreshScreen();
                        }
                    });
                }
            } else if (tableAction == TableAction.LA_RowPressed) {
                this.pressedState = 0;
                // Text, group and advanced rows open child screens with sharedDeck in slot 2 and
                // editDeck in slot 3, and the child writes into the editDeck it receives.
                if (row.getKey().equals("Deck Name")) {
                    openDeckScreen("Deck Name SaveCancel", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("Description")) {
                    openDeckScreen("Description [Deck] SaveCancel", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("In Public Search")) {
                    // Switch rows write their state straight into editDeck; no child screen or
                    // rebuild is needed.
                    this.editDeck.inPublicSearch = row.isChecked();
                } else if (row.getKey().equals("Groups")) {
                    openDeckScreen("Deck Select Groups", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("Advanced")) {
                    openDeckScreen("Advanced [Deck]", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("My Account")) {
                    openUserScreen("My Account", true);
                } else if (row.getKey().equals("My Shared Decks")) {
                    // The deck key is stored and changed is cleared before leaving, so only a save
                    // made after this point makes the rebuild copy the deck again.
                    Deck deck = this.sharedDeck;
                    this.savedDeckKey = deck == null ? null : deck.getKey();
                    Deck currentDeck = this.sharedDeck;
                    if (currentDeck != null) {
                        currentDeck.changed = false;
                    }
                    openScreen("My Shared Decks [Export]", true);
                } else if (row.getKey().equals("My Groups")) {
                    Deck deck = this.sharedDeck;
                    this.savedDeckKey = deck == null ? null : deck.getKey();
                    openScreen("My Groups", true);
                } else if (row.getKey().equals("Send to Library")) {
                    // Only a null name is refused here. Once a name is set, the upload starts with
                    // a spinner.
                    if (this.editDeck.name == null) {
                        this.appContext.dialogs.showAlert(null, "Please enter a deck name.", 1);
                        return;
                    }
                    this.appContext.dialogs.showSpinner(this);
                    // checkUpload reports whether the deck already exists in the library. exists
                    // picks the Replace or Upload wording of the confirmation.
                    repository.checkUpload(this.sourceDeck, new AppContext.UploadCallback() {
                        @Override
                        public void onChecked(String error, boolean exists) {
                            LibraryActivity.this.appContext.dialogs.hideSpinner();
                            if (error != null) {
                                LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                return;
                            }
                            LibraryActivity.this.appContext.dialogs.showConfirm(exists ? "Replace?" : "Upload?", exists ? "Your existing shared deck will be replaced/updated.  Ok?" : "Create a new shared library deck?", 2, new ConfirmListener() {
                                @Override
                                public void onConfirm(String title, String message, int button) {
                                    // Only button 1 goes ahead. Any other button closes the
                                    // confirmation with nothing sent.
                                    if (button == 1) {
                                        LibraryActivity.this.appContext.dialogs.showProgressBar();
                                        // The local deck supplies the content, editDeck the
                                        // library settings, and sharedDeck the existing library
                                        // entry, which is null for a first upload.
                                        LibraryActivity.repository.uploadDeck(LibraryActivity.this.sourceDeck, LibraryActivity.this.editDeck, LibraryActivity.this.sharedDeck, new AppContext.DialogCallback() {
                                            @Override
                                            public void onComplete(String uploadError) {
                                                // The progress bar and dialogs are closed before the
                                                // error check, so both success and failure clear
                                                // them.
                                                LibraryActivity.this.appContext.dialogs.hideProgressBar();
                                                LibraryActivity.this.appContext.dialogs.dismissDialogs();
                                                if (uploadError != null) {
                                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", uploadError, 1);
                                                }
                                            }
                                        }, new AppContext.ProgressCallback() {
                                            @Override
                                            public void onProgress(String text, float progress) {
                                                // Each progress report passes its text and progress
                                                // value on to the progress bar.
                                                LibraryActivity.this.appContext.dialogs.updateProgressBar(text, progress, true, LibraryActivity.this);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } else if (str.equals("Edit Library Deck")) {
            // LoadView copies sharedDeck into a new editDeck, so edits are dropped unless Save
            // Changes runs. sharedDeck must be set; it comes from slot 2 when My Shared Decks
            // [Export] opens this screen.
            if (tableAction == TableAction.LA_LoadView) {
                this.toolbar.setLeftButtonType(5);
                this.editDeck = new Deck();
                this.editDeck.copyFrom(this.sharedDeck);
            } else if (tableAction == TableAction.LA_CreateTableDef) {
                // Builds the same rows as the export screen, but ends with Save Changes and Remove
                // from Library instead of Send to Library and the account rows.
                ArrayList groupNames = new ArrayList();
                Iterator it8 = this.editDeck.groups.iterator();
                while (it8.hasNext()) {
                    groupNames.add(((Group) it8.next()).name);
                }
                String groupsText;
                if (groupNames.size() == 0) {
                    groupsText = this.appContext.translate("No Group");
                } else {
                    groupsText = this.appContext.helper.joinStrings(groupNames, ", ");
                }
                TableSection librarySection = tableDef.addSection("Shared Library", null, true);
                librarySection.addValueRow(41, "Deck Name", this.editDeck.name, "", null, true, null);
                librarySection.addValueRow(41, "Description", this.editDeck.description, String.format(Locale.US, "* %s", this.appContext.translate("Description")), null, true, null);
                TableSection optionsSection = tableDef.addPlainSection(null, null);
                optionsSection.addSwitchRow(13, "In Public Search", "", this.editDeck.inPublicSearch, null);
                optionsSection.addValueRow(6, "Groups", groupsText, "", null, true, null);
                Locale locale2 = Locale.US;
                optionsSection.addValueRow(6, "Advanced", String.format(locale2, "%s: %s", this.appContext.translate("Protect"), this.appContext.translate(this.editDeck.isProtected ? "Yes" : "No")), "", null, true, null);
                tableDef.addSection(null, String.format(locale2, "* %s", this.appContext.translate("optional")), false).addRow(3, "Save Changes", "", false, null);
                tableDef.addPlainSection(null, null).addRow(3, "Remove from Library", "", false, null);
            } else if (tableAction == TableAction.LA_RowPressed) {
                if (row.getKey().equals("Deck Name")) {
                    openDeckScreen("Deck Name SaveCancel", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("Description")) {
                    openDeckScreen("Description [Deck] SaveCancel", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("In Public Search")) {
                    this.editDeck.inPublicSearch = row.isChecked();
                } else if (row.getKey().equals("Groups")) {
                    openDeckScreen("Deck Select Groups", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("Advanced")) {
                    openDeckScreen("Advanced [Deck]", this.sharedDeck, this.editDeck, true);
                } else if (row.getKey().equals("Save Changes")) {
                    // Only a null name is refused. updateDeck receives the edited copy and the
                    // library deck.
                    if (this.editDeck.name == null) {
                        this.appContext.dialogs.showAlert(null, "Please enter a deck name.", 1);
                    } else {
                        this.appContext.dialogs.showSpinner(this);
                        repository.updateDeck(this.editDeck, this.sharedDeck, new AppContext.DialogCallback() {
                            @Override
                            public void onComplete(String error) {
                                LibraryActivity.this.appContext.dialogs.hideSpinner();
                                if (error != null) {
                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                } else {
                                    // Sets the flag that tells the export screen to copy the saved
                                    // values into its own editDeck. Then reloadScreen runs.
                                    LibraryActivity.this.sharedDeck.changed = true;
                                    LibraryActivity.this.reloadScreen();
                                }
                            }
                        });
                    }
                } else if (row.getKey().equals("Remove from Library")) {
                    // Removal runs only after the user confirms with button 1. On success the
                    // screen is reloaded.
                    this.appContext.dialogs.showConfirm("Remove from Library", "Do you want to remove this deck from the shared library?", 2, new ConfirmListener() {
                        @Override
                        public void onConfirm(String title, String message, int button) {
                            if (button == 1) {
                                LibraryActivity.this.appContext.dialogs.showSpinner(LibraryActivity.this);
                                LibraryActivity.repository.removeDeck(LibraryActivity.this.sharedDeck, new AppContext.DialogCallback() {
                                    @Override
                                    public void onComplete(String error) {
                                        LibraryActivity.this.appContext.dialogs.hideSpinner();
                                        if (error != null) {
                                            LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                        } else {
                                            LibraryActivity.this.reloadScreen();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else if (str.equals("Deck Name SaveCancel")) {
            // Shows a text editor seeded with the current name. Its RowPressed is the save, which
            // writes the text into editDeck and calls reloadScreen.
            if (tableAction == TableAction.LA_CreateTableDef) {
                showTextEdit(tableDef, null, this.editDeck.name, 0);
            } else if (tableAction == TableAction.LA_RowPressed) {
                this.editDeck.name = row.getText();
                reloadScreen();
            }
        } else if (str.equals("Description [Deck] SaveCancel")) {
            if (tableAction == TableAction.LA_CreateTableDef) {
                // Same pattern for the description, with a different final argument to
                // showTextEdit.
                showTextEdit(tableDef, null, this.editDeck.description, 1);
            } else if (tableAction == TableAction.LA_RowPressed) {
                this.editDeck.description = row.getText();
                reloadScreen();
            }
        } else if (str.equals("Advanced [Deck]")) {
            // Builds three rows: Protect, Export Additional Deck Options and Feedback Email.
            // exportOptions is stored as an int, so the switch shows on for any nonzero value and
            // writes 1 or 0.
            if (tableAction == TableAction.LA_CreateTableDef) {
                TableSection optionsSection = tableDef.addPlainSection(null, null);
                optionsSection.addSwitchRow(13, "Protect", "", this.editDeck.isProtected, null);
                optionsSection.addSwitchRow(13, "Export Additional Deck Options", "", this.editDeck.exportOptions != 0, null);
                tableDef.addSection(null, "If set, users will be able to \"Send Feedback\" to you about card corrections.", true).addTextRow(38, "Feedback Email", this.editDeck.feedbackEmail, "", 8);
            } else if (tableAction == TableAction.LA_RowPressed) {
                if (row.getKey().equals("Protect")) {
                    this.editDeck.isProtected = row.isChecked();
                } else if (row.getKey().equals("Export Additional Deck Options")) {
                    this.editDeck.exportOptions = row.isChecked() ? 1 : 0;
                } else if (row.getKey().equals("Enable Quiz Upload")) {
                    this.editDeck.quizUpload = row.isChecked();
                } else if (row.getKey().equals("Quiz Only")) {
                    this.editDeck.quizOnly = row.isChecked();
                } else if (row.getKey().equals("Feedback Email")) {
                    // Each text change from the Feedback Email row is stored in editDeck at once;
                    // nothing else saves it.
                    this.editDeck.feedbackEmail = row.getText();
                }
            }
        } else if (str.equals("Deck Select Groups")) {
            // The Add and Edit toolbar buttons lead to group screens. The key saved first lets the
            // rebuild after returning pick up group changes.
            if (tableAction == TableAction.LA_LoadView) {
                screenEvent.title = "Select Groups";
                this.toolbar.setRightButtonType(13);
            } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                Deck deck = this.sharedDeck;
                this.savedDeckKey = deck == null ? null : deck.getKey();
                if (screenEvent.buttonName.equals("Add")) {
                    openScreen("Add Group", true);
                } else if (screenEvent.buttonName.equals("Edit")) {
                    // The toolbar is reset and redrawn before opening the group list. The list
                    // opens in its variant without an Add button.
                    this.toolbar.setRightButtonType(13);
                    this.toolbar.refreshButtons();
                    openScreen("My Groups [no add]", true);
                }
            } else if (tableAction == TableAction.LA_CreateTableDef) {
                // Same key check as on the export screen, run before the switches are built from
                // editDeck's groups.
                String savedKey = this.savedDeckKey;
                if (savedKey != null) {
                    if (!savedKey.equals(this.sharedDeck.getKey())) {
                        this.editDeck.groups.clear();
                        this.editDeck.groups.addAll(this.sharedDeck.groups);
                    }
                    this.savedDeckKey = null;
                }
                // Three passes build at most three sections. Each header is added on its first
                // matching group, so empty categories get no header. Example: A owned, B joined
                // with uploads allowed, C neither but on the deck gives My Groups: A, Joined
                // Groups: B, Other: C.
                TableSection tableSection = null;
                boolean hasMyGroups = false;
                for (Group group : (ArrayList<Group>) repository.groups) {
                    if (group.isOwner) {
                        if (!hasMyGroups) {
                            tableSection = tableDef.addSection("My Groups", null, true);
                            hasMyGroups = true;
                        }
                        tableSection.addSwitchRow(13, group.name, null, this.editDeck.groups.contains(group), group);
                    }
                }
                boolean hasJoinedGroups = false;
                for (Group group : (ArrayList<Group>) repository.groups) {
                    // Joined groups appear only if their members may upload.
                    if (group.isJoined && group.membersCanUpload) {
                        if (!hasJoinedGroups) {
                            tableSection = tableDef.addSection("Joined Groups", null, true);
                            hasJoinedGroups = true;
                        }
                        tableSection.addSwitchRow(13, group.name, null, this.editDeck.groups.contains(group), group);
                    }
                }
                boolean hasOtherGroups = false;
                for (Group group : (ArrayList<Group>) repository.groups) {
                    // Groups that are neither owned nor joined appear only when the deck is
                    // already in them, so they can be unchecked but not added.
                    if (!group.isOwner && !group.isJoined && this.editDeck.groups.contains(group)) {
                        if (!hasOtherGroups) {
                            tableSection = tableDef.addSection("Other", null, true);
                            hasOtherGroups = true;
                        }
                        tableSection.addSwitchRow(13, group.name, null, this.editDeck.groups.contains(group), group);
                    }
                }
            } else if (tableAction == TableAction.LA_RowPressed) {
                // Checked and absent adds the group, unchecked removes it, and checked and already
                // present does nothing, so the list never holds duplicates.
                Group group = (Group) row.getTag();
                if (row.isChecked() && !this.editDeck.groups.contains(group)) {
                    this.editDeck.groups.add(group);
                } else if (!row.isChecked()) {
                    this.editDeck.groups.remove(group);
                }
            }
        } else if (!str.equals("Add Group") && !str.equals("Edit Group")) {
            // These five SaveCancel screens edit one field of selectedGroup, which is the
            // editGroup passed in slot 4 by Add or Edit Group. Save writes the text and calls
            // reloadScreen.
            if (str.equals("Group Name SaveCancel")) {
                if (tableAction == TableAction.LA_CreateTableDef) {
                    showTextEdit(tableDef, null, this.selectedGroup.name, 0);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    this.selectedGroup.name = row.getText();
                    reloadScreen();
                }
            } else if (str.equals("Alternate Name SaveCancel")) {
                if (tableAction == TableAction.LA_CreateTableDef) {
                    showTextEdit(tableDef, null, this.selectedGroup.alternateName, 192);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    this.selectedGroup.alternateName = row.getText();
                    reloadScreen();
                }
            } else if (str.equals("Description [Group] SaveCancel")) {
                if (tableAction == TableAction.LA_CreateTableDef) {
                    showTextEdit(tableDef, null, this.selectedGroup.description, 1);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    this.selectedGroup.description = row.getText();
                    reloadScreen();
                }
            } else if (str.equals("Password [Group] SaveCancel")) {
                if (tableAction == TableAction.LA_CreateTableDef) {
                    showTextEdit(tableDef, null, this.selectedGroup.password, 192);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    this.selectedGroup.password = row.getText();
                    reloadScreen();
                }
            } else if (str.equals("Default Folder SaveCancel")) {
                if (tableAction == TableAction.LA_CreateTableDef) {
                    showTextEdit(tableDef, null, this.selectedGroup.defaultFolder, 0);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    this.selectedGroup.defaultFolder = row.getText();
                    reloadScreen();
                }
            } else if (str.equals("My Groups") || str.equals("My Groups [no add]")) {
                if (tableAction == TableAction.LA_LoadView) {
                    if (str.equals("My Groups")) {
                        this.toolbar.setRightButtonType(2);
                    }
                } else if (tableAction == TableAction.LA_CreateTableDef) {
                    TableSection groupsSection = tableDef.addPlainSection(null, null);
                    Iterator it9 = repository.groups.iterator();
                    while (it9.hasNext()) {
                        Group group = (Group) it9.next();
                        if (group.isOwner) {
                            groupsSection.addRow(0, group.name, null, true, group);
                        }
                    }
                } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                    if (screenEvent.buttonName.equals("Add")) {
                        openScreen("Add Group", true);
                    }
                } else if (tableAction == TableAction.LA_RowPressed) {
                    // Each row's tag is its Group, which is passed in slot 4 to Edit Group.
                    openGroupScreen("Edit Group", (Group) row.getTag(), true);
                }
            } else if (str.equals("Group Select Decks")) {
                if (tableAction == TableAction.LA_LoadView) {
                    screenEvent.title = "Select Decks";
                } else if (tableAction == TableAction.LA_CreateTableDef) {
                    // The My Shared Decks section is always added, even if there are no owned
                    // decks. The Other section appears only for decks the user does not own that
                    // are already in the group, and they are shown checked.
                    TableSection decksSection = tableDef.addSection("My Shared Decks", null, true);
                    Iterator it10 = repository.decks.iterator();
                    while (it10.hasNext()) {
                        Deck deck = (Deck) it10.next();
                        if (deck.isOwn) {
                            decksSection.addSwitchRow(13, deck.name, null, this.selectedGroup.decks.contains(deck), deck);
                        }
                    }
                    boolean hasOtherDecks = false;
                    for (Deck deck : (ArrayList<Deck>) repository.decks) {
                        if (!deck.isOwn && this.selectedGroup.decks.contains(deck)) {
                            if (!hasOtherDecks) {
                                decksSection = tableDef.addSection("Other", null, true);
                                hasOtherDecks = true;
                            }
                            decksSection.addSwitchRow(13, deck.name, null, true, deck);
                        }
                    }
                } else if (tableAction == TableAction.LA_RowPressed) {
                    // Same toggle rule as group selection: add only when checked and absent,
                    // remove whenever unchecked.
                    Deck deck = (Deck) row.getTag();
                    if (row.isChecked() && !this.selectedGroup.decks.contains(deck)) {
                        this.selectedGroup.decks.add(deck);
                    } else if (!row.isChecked()) {
                        this.selectedGroup.decks.remove(deck);
                    }
                }
            } else if (str.equals("Join Codes [Add]")) {
                // For a group not yet created this shows information only and no rows.
                if (tableAction == TableAction.LA_CreateTableDef) {
                    tableDef.addSection("You must first create the group before creating Join Codes.", null, true);
                    tableDef.addSection("Join Codes are used to allow people to join your group without them having to create a Shared Library account.", null, true);
                }
            } else if (str.equals("Join Codes [Edit]")) {
                if (tableAction == TableAction.LA_CreateTableDef) {
                    // Codes are fetched once per group. codesLoaded is set only on success, so a
                    // failed load is tried again on the next build.
                    if (this.online && !this.selectedGroup.codesLoaded) {
                        this.appContext.dialogs.showSpinner(this);
                        repository.loadCodes(this.selectedGroup, new AppContext.DialogCallback() {
                            @Override
                            public void onComplete(String error) {
                                LibraryActivity.this.appContext.dialogs.hideSpinner();
                                if (error != null) {
                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                } else {
                                    LibraryActivity.this.selectedGroup.codesLoaded = true;
                                    LibraryActivity.this.refreshScreen();
                                }
                            }
                        });
                        return;
                    }
                    TableSection codesSection = tableDef.addPlainSection(null, null);
                    codesSection.addRow(3, "Create New Codes", "", true, null);
                    // The label carries the count. Example: four codes give the translated "View
                    // Codes (4)".
                    codesSection.addRow(3, "View Codes", String.format(Locale.US, "%s (%d)", this.appContext.translate("View Codes"), Integer.valueOf(this.selectedGroup.codes.size())), true, null);
                    codesSection.addRow(3, "Email Codes", "", false, null);
                    tableDef.addSection("Join Codes are used to allow people to join your group without them having to create a Shared Library account.", null, true);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    if (row.getKey().equals("Create New Codes")) {
                        openGroupScreen("Create Codes", this.selectedGroup, true);
                    } else if (row.getKey().equals("View Codes")) {
                        openGroupScreen("View Codes", this.selectedGroup, true);
                    } else if (row.getKey().equals("Email Codes")) {
                        emailCodes(this.selectedGroup);
                    }
                }
            } else if (str.equals("Group Members")) {
                // Each online build fetches the member list and rebuilds in the callback.
                // Otherwise the repository's members are shown as rows that cannot be selected.
                if (tableAction == TableAction.LA_CreateTableDef) {
                    if (this.online) {
                        this.appContext.dialogs.showSpinner(this);
                        repository.groupRequest("GetGroupMembers", this.selectedGroup, new AppContext.DialogCallback() {
                            @Override
                            public void onComplete(String error) {
                                LibraryActivity.this.appContext.dialogs.hideSpinner();
                                if (error != null) {
                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                } else {
                                    LibraryActivity.this.refreshScreen();
                                }
                            }
                        });
                        return;
                    }
                    TableSection membersSection = tableDef.addPlainSection(null, null);
                    Iterator it11 = repository.members.iterator();
                    while (it11.hasNext()) {
                        membersSection.addRow(0, (String) it11.next(), null, false, null).setSelectable(false);
                    }
                }
            } else if (!str.equals("Join Group") && !str.equals("Join Group [logged out]")) {
                if (str.equals("Group Decks Add")) {
                    // LoadView sets the title to the group name and makes this group the
                    // repository's current group. The main screens clear it again on their next
                    // row press.
                    if (tableAction == TableAction.LA_LoadView) {
                        screenEvent.title = this.selectedGroup.name;
                        repository.currentGroup = this.selectedGroup;
                    } else if (tableAction == TableAction.LA_CreateTableDef) {
                        // Decks are fetched once per group. decksLoaded is set only after a
                        // successful load, so a failure is tried again on the next build.
                        if (this.online && !this.selectedGroup.decksLoaded) {
                            this.appContext.dialogs.showSpinner(this);
                            repository.loadGroupDecks(this.selectedGroup, new AppContext.DialogCallback() {
                                @Override
                                public void onComplete(String error) {
                                    LibraryActivity.this.appContext.dialogs.hideSpinner();
                                    if (error != null) {
                                        LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                    } else {
                                        LibraryActivity.this.selectedGroup.decksLoaded = true;
                                        LibraryActivity.this.refreshScreen();
                                    }
                                }
                            });
                            return;
                        }
                        Group group = this.selectedGroup;
                        // Owners see only the group name; others also see the owner. Example: a
                        // group "Spanish" owned by someone else named "Sam" shows "Spanish
                        // (Sam)".
                        TableSection decksSection = tableDef.addSection(group.isOwner ? group.name : String.format(Locale.US, "%s  (%s)", group.name, group.ownerName), null, false);
                        Iterator it12 = this.selectedGroup.decks.iterator();
                        while (it12.hasNext()) {
                            // Deck rows have no key and carry the Deck as tag, which is why the
                            // press handler checks for a null key before comparing.
                            decksSection.addValueRow(19, null, null, null, null, true, (Deck) it12.next());
                        }
                        // Owners cannot leave their own group, so the Leave Group row is added
                        // only for non-owners.
                        if (!this.selectedGroup.isOwner) {
                            tableDef.addPlainSection(null, null).addRow(3, "Leave Group", "", false, null);
                        }
                    } else if (tableAction == TableAction.LA_RowPressed) {
                        if (row.getKey() != null && row.getKey().equals("Leave Group")) {
                            this.appContext.dialogs.showConfirm(null, "Leave Group?", 2, new ConfirmListener() {
                                @Override
                                public void onConfirm(String title, String message, int button) {
                                    if (button == 1) {
                                        LibraryActivity.this.appContext.dialogs.showSpinner(LibraryActivity.this);
                                        // A group joined by code is left through leaveCodeGroup;
                                        // other groups use the LeaveGroup request. Both reload the
                                        // screen on success.
                                        if (!LibraryActivity.this.selectedGroup.joinedByCode) {
                                            LibraryActivity.repository.groupRequest("LeaveGroup", LibraryActivity.this.selectedGroup, new AppContext.DialogCallback() {
                                                @Override
                                                public void onComplete(String error) {
                                                    LibraryActivity.this.appContext.dialogs.hideSpinner();
                                                    if (error != null) {
                                                        LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                                    } else {
                                                        LibraryActivity.this.reloadScreen();
                                                    }
                                                }
                                            });
                                        } else {
                                            LibraryActivity.repository.leaveCodeGroup(LibraryActivity.this.selectedGroup, new AppContext.DialogCallback() {
                                                @Override
                                                public void onComplete(String error) {
                                                    LibraryActivity.this.appContext.dialogs.hideSpinner();
                                                    if (error != null) {
                                                        LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                                    } else {
                                                        LibraryActivity.this.reloadScreen();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        } else {
                            // Deck rows open the deck activity with the tagged deck, false, and
                            // whether the group was joined by code.
                            this.appContext.dialogs.openActivity(this, Lib2DeckActivity.class, row.getTag(), Boolean.FALSE, Boolean.valueOf(this.selectedGroup.joinedByCode));
                        }
                    }
                } else if (!str.equals("My Shared Decks [Add]") && !str.equals("My Shared Decks [Export]")) {
                    if (str.equals("Create Codes")) {
                        // LoadView makes a fresh template code with count 1. The other fields
                        // start with whatever Code's constructor sets.
                        if (tableAction == TableAction.LA_LoadView) {
                            Code newCode = new Code();
                            this.editCode = newCode;
                            newCode.count = 1;
                        } else if (tableAction == TableAction.LA_CreateTableDef) {
                            // Without a group password the screen shows only the notice and no
                            // rows that could create codes.
                            if (!this.selectedGroup.hasPassword) {
                                tableDef.addSection("You must add a password to this group before creating codes.", null, true);
                            } else {
                                TableSection codeSection = tableDef.addSection(this.selectedGroup.name, null, false);
                                codeSection.addValueRow(6, "# of Codes to Create", "" + this.editCode.count, "", null, true, null);
                                // A maxUses of 0 is shown as the translated "Unlimited"; any other
                                // value is shown as a number.
                                codeSection.addValueRow(6, "# of Uses per Code", this.editCode.maxUses == 0 ? this.appContext.translate("Unlimited") : "" + this.editCode.maxUses, "", null, true, null);
                                codeSection.addValueRow(6, "Notes", this.editCode.notes, "", null, true, null);
                                tableDef.addPlainSection(null, null).addRow(3, "Create Codes", "", false, null);
                            }
                        } else if (tableAction == TableAction.LA_RowPressed) {
                            if (row.getKey().equals("# of Codes to Create")) {
                                openCodeScreen("# of Codes to Create SaveCancel", this.selectedGroup, this.editCode, true);
                            } else if (row.getKey().equals("# of Uses per Code")) {
                                openCodeScreen("# of Uses per Code SaveCancel", this.selectedGroup, this.editCode, true);
                            } else if (row.getKey().equals("Notes")) {
                                openCodeScreen("Notes [Code] SaveCancel", this.selectedGroup, this.editCode, true);
                            } else if (row.getKey().equals("Create Codes")) {
                                this.appContext.dialogs.showSpinner(this);
                                DeckRepository deckRepository = repository;
                                Group group = this.selectedGroup;
                                Code code = this.editCode;
                                // The template code and its count go to the repository. On success
                                // the screen reloads.
                                deckRepository.createCodes(group, code, code.count, new AppContext.DialogCallback() {
                                    @Override
                                    public void onComplete(String error) {
                                        LibraryActivity.this.appContext.dialogs.hideSpinner();
                                        if (error != null) {
                                            LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                        } else {
                                            LibraryActivity.this.reloadScreen();
                                        }
                                    }
                                });
                            }
                        }
                    } else if (str.equals("Edit Code")) {
                        // LoadView copies selectedCode into editCode, so changes stay local until
                        // Save Changes. The Used row is disabled and is display only.
                        if (tableAction == TableAction.LA_LoadView) {
                            this.toolbar.setLeftButtonType(5);
                            this.editCode = new Code();
                            this.editCode.copyFrom(this.selectedCode);
                        } else if (tableAction == TableAction.LA_CreateTableDef) {
                            TableSection codeSection = tableDef.addSection(this.selectedGroup.name, null, false);
                            codeSection.addValueRow(6, "Used", "" + this.editCode.used, "", null, false, null).setDisabled(true);
                            codeSection.addValueRow(6, "# of Uses per Code", this.editCode.maxUses == 0 ? this.appContext.translate("Unlimited") : "" + this.editCode.maxUses, "", null, true, null);
                            codeSection.addValueRow(6, "Notes", this.editCode.notes, "", null, true, null);
                            tableDef.addPlainSection(null, null).addRow(3, "Save Changes", "", false, null);
                            tableDef.addPlainSection(null, null).addRow(3, "Delete Code", "", false, null);
                        } else if (tableAction == TableAction.LA_RowPressed) {
                            if (row.getKey().equals("# of Uses per Code")) {
                                openCodeScreen("# of Uses per Code SaveCancel", this.selectedGroup, this.editCode, true);
                            } else if (row.getKey().equals("Notes")) {
                                openCodeScreen("Notes [Code] SaveCancel", this.selectedGroup, this.editCode, true);
                            } else if (row.getKey().equals("Save Changes")) {
                                // updateCode receives the edited copy and the original code, and
                                // the screen reloads after a successful update.
                                repository.updateCode(this.editCode, this.selectedCode, new AppContext.DialogCallback() {
                                    @Override
                                    public void onComplete(String error) {
                                        LibraryActivity.this.appContext.dialogs.hideSpinner();
                                        if (error != null) {
                                            LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                        } else {
                                            LibraryActivity.this.reloadScreen();
                                        }
                                    }
                                });
                            } else if (row.getKey().equals("Delete Code")) {
                                // The original selectedCode, not the copy, is deleted from
                                // selectedGroup after button 1 is pressed.
                                this.appContext.dialogs.showConfirm(null, "Delete Code?", 2, new ConfirmListener() {
                                    @Override
                                    public void onConfirm(String title, String message, int button) {
                                        if (button == 1) {
                                            LibraryActivity.this.appContext.dialogs.showSpinner(LibraryActivity.this);
                                            DeckRepository deckRepository2 = LibraryActivity.repository;
                                            LibraryActivity libraryActivity = LibraryActivity.this;
                                            deckRepository2.deleteCode(libraryActivity.selectedGroup, libraryActivity.selectedCode, new AppContext.DialogCallback() {
                                                @Override
                                                public void onComplete(String error) {
                                                    LibraryActivity.this.appContext.dialogs.hideSpinner();
                                                    if (error != null) {
                                                        LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                                    } else {
                                                        LibraryActivity.this.reloadScreen();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    } else if (str.equals("# of Codes to Create SaveCancel")) {
                        // Accepts 1 to 10 codes. Example: "12" shows the valid-range alert and
                        // keeps the screen open, while "5" sets count to 5 and reloads.
                        Locale locale3 = Locale.US;
                        String validValues = String.format(locale3, "%s 1 - 10", this.appContext.translate("Valid values:"));
                        if (tableAction == TableAction.LA_CreateTableDef) {
                            showNumberEdit(tableDef, null, "" + this.selectedCode.count, 2, null, validValues, false);
                        } else {
                            if (tableAction == TableAction.LA_RowPressed) {
                                int count = this.appContext.helper.parseInt(row.getText());
                                if (count <= 0 || count > 10) {
                                    this.appContext.dialogs.showAlert(null, validValues, 1);
                                } else {
                                    this.selectedCode.count = this.appContext.helper.parseInt(row.getText());
                                    reloadScreen();
                                }
                            }
                        }
                    } else if (str.equals("# of Uses per Code SaveCancel")) {
                        // Accepts 0 to 1000 uses, where 0 means unlimited. Example: "-1" or "1001"
                        // shows the alert, while "0" stores 0, which the parent shows as
                        // "Unlimited".
                        String validValues = String.format(Locale.US, "%s 0 - 1000\n0 = %s", this.appContext.translate("Valid values:"), this.appContext.translate("Unlimited"));
                        if (tableAction == TableAction.LA_CreateTableDef) {
                            showNumberEdit(tableDef, null, "" + this.selectedCode.maxUses, 2, null, validValues, false);
                        } else {
                            if (tableAction == TableAction.LA_RowPressed) {
                                int uses = this.appContext.helper.parseInt(row.getText());
                                if (uses < 0 || uses > 1000) {
                                    this.appContext.dialogs.showAlert(null, validValues, 1);
                                } else {
                                    this.selectedCode.maxUses = this.appContext.helper.parseInt(row.getText());
                                    reloadScreen();
                                }
                            }
                        }
                    } else if (str.equals("Notes [Code] SaveCancel")) {
                        // The notes editor writes into the passed code; the parent screen shows
                        // them on its next build.
                        if (tableAction == TableAction.LA_CreateTableDef) {
                            showTextEdit(tableDef, null, this.selectedCode.notes, 1);
                        } else if (tableAction == TableAction.LA_RowPressed) {
                            this.selectedCode.notes = row.getText();
                            reloadScreen();
                        }
                    } else if (str.equals("View Codes")) {
                        if (tableAction == TableAction.LA_CreateTableDef) {
                            // One row per code, keyed by the code string. Example: index 2, used
                            // 1, maxUses 0 gives "3   created   Used: 1 / Unlimited" and then a
                            // second line with the notes text, empty when notes is null.
                            TableSection codesSection = tableDef.addSection(this.selectedGroup.name, null, false);
                            Iterator it13 = this.selectedGroup.codes.iterator();
                            while (it13.hasNext()) {
                                Code code = (Code) it13.next();
                                String codeText = code.getCode();
                                Locale locale4 = Locale.US;
                                Object[] objArr3 = new Object[6];
                                objArr3[0] = Integer.valueOf(code.index + 1);
                                objArr3[1] = code.created;
                                objArr3[2] = this.appContext.translate("Used");
                                objArr3[3] = Integer.valueOf(code.used);
                                objArr3[4] = code.maxUses == 0 ? this.appContext.translate("Unlimited") : "" + code.maxUses;
                                objArr3[5] = code.notes == null ? "" : code.getNotesText();
                                codesSection.addValueRow(2, codeText, String.format(locale4, "%d   %s   %s: %d / %s\n%s", objArr3), null, null, true, code);
                            }
                        } else if (tableAction == TableAction.LA_RowPressed) {
                            // The tapped code goes in slot 5 so Edit Code can copy it.
                            openCodeScreen("Edit Code", this.selectedGroup, (Code) row.getTag(), true);
                        }
                    } else if (str.equals("Quiz [Start]")) {
                        if (tableAction == TableAction.LA_LoadView) {
                            this.toolbar.setRightButtonType(9);
                            this.toolbar.setLeftButtonType(0);
                        } else if (tableAction == TableAction.LA_CreateTableDef) {
                            // Deck and group names are read-only. The user name row reads the quiz
                            // user from the settings singleton.
                            TableSection infoSection = tableDef.addPlainSection(null, null);
                            infoSection.addValueRow(6, "Deck Name", this.sourceDeck.getName(), null, null, false, null).setSelectable(false);
                            infoSection.addValueRow(6, "Group", this.groupName, null, null, false, null).setSelectable(false);
                            tableDef.addPlainSection(null, null).addValueRow(6, "User Name", AppSettings.getInstance().quizUser, "", null, true, null);
                            tableDef.addPlainSection(null, null).addRow(3, "Start Quiz", "", false, null);
                        } else if (tableAction == TableAction.LA_RowPressed) {
                            if (row.getKey().equals("User Name")) {
                                openScreen("User Name SaveCancel", true);
                            } else {
                                // "Start Quiz" has no action on this screen
                                row.getKey().equals("Start Quiz");
                            }
                        }
                    } else if (str.equals("User Name SaveCancel")) {
                        if (tableAction == TableAction.LA_CreateTableDef) {
                            showTextEdit(tableDef, null, AppSettings.getInstance().quizUser, 0);
                        } else if (tableAction == TableAction.LA_RowPressed) {
                            // The name is stored straight into the settings singleton, so Quiz
                            // [Start] shows it after the reload.
                            AppSettings.getInstance().quizUser = row.getText();
                            reloadScreen();
                        }
                    }
                } else {
                    // Both variants list owned decks split by public search. Only the [Add]
                    // variant loads the user's decks first, once, with myDecksLoaded set only
                    // after success.
                    boolean equals = str.equals("My Shared Decks [Add]");
                    if (tableAction == TableAction.LA_CreateTableDef) {
                        if (this.online && equals && !repository.myDecksLoaded) {
                            this.appContext.dialogs.showSpinner(this);
                            repository.loadMyDecks(new AppContext.DialogCallback() {
                                @Override
                                public void onComplete(String error) {
                                    LibraryActivity.this.appContext.dialogs.hideSpinner();
                                    if (error != null) {
                                        LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                    } else {
                                        LibraryActivity.repository.myDecksLoaded = true;
                                        LibraryActivity.this.refreshScreen();
                                    }
                                }
                            });
                            return;
                        }
                        // The first pass decides which of the two headers to add. Decks not owned
                        // by the user are never listed.
                        boolean hasPublic = false;
                        boolean hasPrivate = false;
                        for (Deck deck : (ArrayList<Deck>) repository.decks) {
                            if (deck.isOwn && deck.inPublicSearch) {
                                hasPublic = true;
                            }
                            if (deck.isOwn && !deck.inPublicSearch) {
                                hasPrivate = true;
                            }
                        }
                        if (hasPublic) {
                            TableSection publicSection = tableDef.addSection("In Public Search", null, true);
                            for (Deck deck : (ArrayList<Deck>) repository.decks) {
                                if (deck.isOwn && deck.inPublicSearch) {
                                    publicSection.addValueRow(19, null, null, null, null, true, deck);
                                }
                            }
                        }
                        if (hasPrivate) {
                            TableSection privateSection = tableDef.addSection("Private", null, true);
                            for (Deck deck : (ArrayList<Deck>) repository.decks) {
                                if (deck.isOwn && !deck.inPublicSearch) {
                                    privateSection.addValueRow(19, null, null, null, null, true, deck);
                                }
                            }
                        }
                    } else if (tableAction == TableAction.LA_RowPressed) {
                        Deck deck = (Deck) row.getTag();
                        if (equals) {
                            // The [Add] variant opens the deck activity with the deck and two
                            // false flags.
                            Object[] objArr4 = new Object[3];
                            objArr4[0] = deck;
                            objArr4[2] = objArr4[1] = Boolean.FALSE;
                            this.appContext.dialogs.openActivity(this, Lib2DeckActivity.class, objArr4);
                        } else {
                            // The [Export] variant opens Edit Library Deck with the deck as
                            // sharedDeck and a null editDeck, which that screen creates in
                            // LoadView.
                            openDeckScreen("Edit Library Deck", deck, null, true);
                        }
                    }
                }
            } else {
                boolean isJoinGroup = str.equals("Join Group");
                if (tableAction == TableAction.LA_LoadView) {
                    this.toolbar.setRightButtonType(10);
                } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                    if (screenEvent.buttonName.equals("Help")) {
                        this.appContext.dialogs.showHelp(this, HelpActivity.class, "Shared Library");
                    }
                } else if (tableAction == TableAction.LA_CreateTableDef) {
                    // Logged in, the screen offers group name and password plus a join code under
                    // "or". Logged out, only the join code is offered.
                    if (isJoinGroup) {
                        TableSection groupSection = tableDef.addPlainSection(null, null);
                        groupSection.addTextRow(38, "Group", this.joinGroupName, "", 192);
                        groupSection.addTextRow(38, "Password", this.joinPassword, "", 0);
                    }
                    tableDef.addSection(isJoinGroup ? "or" : null, null, true).addTextRow(38, "Join Code", this.joinCode, "", 192);
                    tableDef.addPlainSection(null, null).addRow(3, "Join", "", false, null);
                } else if (tableAction == TableAction.LA_RowPressed) {
                    // Text rows report on each change. Values are kept in fields so a rebuild or
                    // the Join press can read them.
                    if (row.getKey().equals("Group")) {
                        this.joinGroupName = row.getText();
                    } else if (row.getKey().equals("Password")) {
                        this.joinPassword = row.getText();
                    } else if (row.getKey().equals("Join Code")) {
                        this.joinCode = row.getText();
                    } else if (row.getKey().equals("Join")) {
                        hideKeyboard(this);
                        String enteredGroupName = this.joinGroupName;
                        // A group name or a join code is needed. When both are set, the group name
                        // wins and the code is ignored. Example: name "Bio" with code "AB 12"
                        // sends a JoinGroup request for "Bio".
                        if (enteredGroupName == null && this.joinCode == null) {
                            this.appContext.dialogs.showAlert(null, isJoinGroup ? "Please enter a group name or join code." : "Please enter a join code.", 1);
                        } else {
                            this.appContext.dialogs.showSpinner(this);
                            if (enteredGroupName != null) {
                                // A temporary Group carries only the name and password for the
                                // join request.
                                Group group = new Group();
                                group.name = this.joinGroupName;
                                group.password = this.joinPassword;
                                repository.groupRequest("JoinGroup", group, new AppContext.DialogCallback() {
                                    @Override
                                    public void onComplete(String error) {
                                        LibraryActivity.this.appContext.dialogs.hideSpinner();
                                        if (error != null) {
                                            LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                        } else {
                                            LibraryActivity.this.reloadScreen();
                                        }
                                    }
                                });
                            } else {
                                // Spaces are removed before sending, so "AB 12" is sent as "AB12".
                                repository.joinWithCode(this.joinCode.replace(" ", ""), new AppContext.DialogCallback() {
                                    @Override
                                    public void onComplete(String error) {
                                        LibraryActivity.this.appContext.dialogs.hideSpinner();
                                        if (error != null) {
                                            LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                        } else {
                                            LibraryActivity.this.reloadScreen();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else {
            boolean isAddGroup = str.equals("Add Group");
            // Add starts from an empty Group; Edit copies selectedGroup, so edits stay local until
            // Save Changes.
            if (tableAction == TableAction.LA_LoadView) {
                screenEvent.title = isAddGroup ? "Create Group" : "Edit Group";
                this.toolbar.setRightButtonType(10);
                if (!isAddGroup) {
                    this.toolbar.setLeftButtonType(5);
                }
                if (isAddGroup) {
                    this.editGroup = new Group();
                } else {
                    this.editGroup = new Group();
                    this.editGroup.copyFrom(this.selectedGroup);
                }
            } else if (tableAction == TableAction.LA_NavBarItemPressed) {
                if (screenEvent.buttonName.equals("Help")) {
                    this.appContext.dialogs.showHelp(this, HelpActivity.class, "Shared Library");
                }
            } else if (tableAction == TableAction.LA_CreateTableDef) {
                // The footer says a blank password keeps the current one. It is shown only when
                // editing.
                TableSection groupSection = tableDef.addSection(null, isAddGroup ? null : "Leave password blank to keep as is.", true);
                groupSection.addValueRow(6, "Group Name", this.editGroup.name, "", null, true, null);
                groupSection.addValueRow(6, "Alternate Name", this.editGroup.alternateName, String.format(Locale.US, "%s *", this.appContext.translate("Alternate Name")), null, true, null);
                groupSection.addValueRow(6, "Description", this.editGroup.description, String.format(Locale.US, "%s *", this.appContext.translate("Description")), null, true, null);
                Group group = this.editGroup;
                // When the group has a password that is not held locally, a six-dash placeholder
                // is passed to maskPassword so the row does not look empty.
                groupSection.addTextRow(6, "Password", maskPassword(group.hasPassword && group.password == null ? "------" : group.password), String.format(Locale.US, "%s *", this.appContext.translate("Password")), 0);
                if (!isAddGroup) {
                    groupSection.addSwitchRow(13, "Clear Password", "", this.editGroup.clearPassword, null);
                }
                TableSection contentSection = tableDef.addPlainSection(null, null);
                // Shows how many decks the working copy holds; Group Select Decks changes that
                // list.
                contentSection.addValueRow(6, "Decks", "" + this.editGroup.decks.size(), "", null, true, null);
                contentSection.addValueRow(6, "Join Codes", "", "", null, true, null);
                TableSection optionsSection = tableDef.addPlainSection(null, null);
                optionsSection.addSwitchRow(13, "Members Can Upload", "", this.editGroup.membersCanUpload, null);
                optionsSection.addSwitchRow(13, "Protect", "", this.editGroup.isProtected, null);
                optionsSection.addValueRow(6, "Default Folder", this.editGroup.defaultFolder, String.format(Locale.US, "%s *", this.appContext.translate("Default Folder")), null, true, null);
                if (isAddGroup) {
                    tableDef.addSection(null, String.format(Locale.US, "* %s", this.appContext.translate("optional")), false).addRow(3, "Create Group", "", false, null);
                } else {
                    tableDef.addSection(null, String.format(Locale.US, "* %s", this.appContext.translate("optional")), false).addRow(3, "Save Changes", "", false, null);
                    tableDef.addPlainSection(null, null).addRow(3, "Group Members", "", false, null);
                    tableDef.addPlainSection(null, " ").addRow(3, "Delete Group", "", false, null);
                }
            } else if (tableAction == TableAction.LA_RowPressed) {
                if (row.getKey().equals("Group Name")) {
                    openGroupScreen("Group Name SaveCancel", this.editGroup, true);
                } else if (row.getKey().equals("Alternate Name")) {
                    openGroupScreen("Alternate Name SaveCancel", this.editGroup, true);
                } else if (row.getKey().equals("Description")) {
                    openGroupScreen("Description [Group] SaveCancel", this.editGroup, true);
                } else if (row.getKey().equals("Password")) {
                    openGroupScreen("Password [Group] SaveCancel", this.editGroup, true);
                } else if (row.getKey().equals("Clear Password")) {
                    this.editGroup.clearPassword = row.isChecked();
                } else if (row.getKey().equals("Decks")) {
                    openGroupScreen("Group Select Decks", this.editGroup, true);
                } else if (row.getKey().equals("Join Codes")) {
                    // Passes selectedGroup, the stored group, and not the working copy. The [Add]
                    // variant shows text only.
                    openGroupScreen(isAddGroup ? "Join Codes [Add]" : "Join Codes [Edit]", this.selectedGroup, true);
                } else if (row.getKey().equals("Members Can Upload")) {
                    this.editGroup.membersCanUpload = row.isChecked();
                } else if (row.getKey().equals("Protect")) {
                    this.editGroup.isProtected = row.isChecked();
                } else if (row.getKey().equals("Enable Quiz Upload")) {
                    this.editGroup.quizUpload = row.isChecked();
                } else if (row.getKey().equals("Default Folder")) {
                    openGroupScreen("Default Folder SaveCancel", this.editGroup, true);
                } else if (row.getKey().equals("Create Group")) {
                    // Only a null name is refused. createGroup receives the working copy and the
                    // screen reloads on success.
                    if (this.editGroup.name == null) {
                        this.appContext.dialogs.showAlert(null, "Please enter a group name.", 1);
                    } else {
                        this.appContext.dialogs.showSpinner(this);
                        repository.createGroup(this.editGroup, new AppContext.DialogCallback() {
                            @Override
                            public void onComplete(String error) {
                                LibraryActivity.this.appContext.dialogs.hideSpinner();
                                if (error != null) {
                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                } else {
                                    LibraryActivity.this.reloadScreen();
                                }
                            }
                        });
                    }
                } else if (row.getKey().equals("Save Changes")) {
                    Group changedGroup = this.editGroup;
                    if (changedGroup.name == null) {
                        this.appContext.dialogs.showAlert(null, "Please enter a group name.", 1);
                    } else if (changedGroup.clearPassword && changedGroup.password != null) {
                        AppContext appContext4 = this.appContext;
                        appContext4.dialogs.showAlert("Error", String.format(Locale.US, "You have %s set with a %s.", appContext4.utils.translate("Clear Password"), appContext4.utils.translate("Password")), 1, null);
                    } else {
                        this.appContext.dialogs.showSpinner(this);
                        // The edited copy and the original group go to the repository. On success
                        // the screen reloads.
                        repository.updateGroup(this.editGroup, this.selectedGroup, new AppContext.DialogCallback() {
                            @Override
                            public void onComplete(String error) {
                                LibraryActivity.this.appContext.dialogs.hideSpinner();
                                if (error != null) {
                                    LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                } else {
                                    LibraryActivity.this.reloadScreen();
                                }
                            }
                        });
                    }
                } else if (row.getKey().equals("Delete Group")) {
                    this.appContext.dialogs.showConfirm(null, "Delete Group?", 2, new ConfirmListener() {
                        @Override
                        public void onConfirm(String title, String message, int button) {
                            if (button == 1) {
                                LibraryActivity.this.appContext.dialogs.showSpinner(LibraryActivity.this);
                                // Deletion targets the stored selectedGroup and runs only after
                                // button 1 is pressed.
                                LibraryActivity.repository.groupRequest("DeleteGroup", LibraryActivity.this.selectedGroup, new AppContext.DialogCallback() {
                                    @Override
                                    public void onComplete(String error) {
                                        LibraryActivity.this.appContext.dialogs.hideSpinner();
                                        if (error != null) {
                                            LibraryActivity.this.appContext.dialogs.showAlert("Error", error, 1);
                                        } else {
                                            LibraryActivity.this.reloadScreen();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else if (row.getKey().equals("Group Members")) {
                    // The member list opens without animation, unlike the other screens opened
                    // from here.
                    openGroupScreen("Group Members", this.selectedGroup, false);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.restored) {
            return;
        }
        AppUtils appUtils = this.appUtils;
        // Slot 0 is the screen name. Slots 1 to 6 are optional and are read only when the list is
        // long enough: source Deck2, shared Deck, edit Deck, Group, Code and group name.
        this.screenName = (String) appUtils.getParams().get(0);
        if (appUtils.getParams().size() > 1) {
            this.sourceDeck = (Deck2) appUtils.getParams().get(1);
        }
        if (appUtils.getParams().size() > 2) {
            this.sharedDeck = (Deck) appUtils.getParams().get(2);
        }
        if (appUtils.getParams().size() > 3) {
            this.editDeck = (Deck) appUtils.getParams().get(3);
        }
        if (appUtils.getParams().size() > 4) {
            this.selectedGroup = (Group) appUtils.getParams().get(4);
        }
        if (appUtils.getParams().size() > 5) {
            this.selectedCode = (Code) appUtils.getParams().get(5);
        }
        if (appUtils.getParams().size() > 6) {
            this.groupName = (String) appUtils.getParams().get(6);
        }
        // The shared parameter list is cleared after reading, so the next launch does not see this
        // screen's objects.
        appUtils.getParams().clear();
        super.showScreen(11, 0, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
