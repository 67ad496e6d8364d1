/*
 * Shows one list screen whose content depends on an integer mode taken from the arguments passed
 * in through the localizer: featured decks (1), library search (2), the user's shared decks (4), a
 * group's decks or the user's ungrouped decks (5), a group search (6) and updatable decks (7).
 * onCreate reads the mode, builds a title bar, a search bar for modes 2 and 6, the table from
 * buildRows, and a sort bar for mode 2. When data is not cached yet, buildRows starts a load and
 * returns an empty table; the load's callback calls buildRows again and installs the result. Row
 * taps open a deck screen, select a group to join, or confirm leaving a group. The sort menu is a
 * shared settings screen; openSortMenu records the current order, and onRestart re-runs the search
 * if the order changed.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcardslite.R;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import data.HttpResponse;

import listener.ActionCallback;
import listener.ItemListener;
import listener.RowClickListener;
import listener.ConfirmListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;

import app.base.BaseActivity;
import app.base.TableListView;
import app.base.FooterView;

import app.settings.AppSettings;
import app.settings.AppUtils;

import app.card.Deck2;
import app.card.Preferences;
import app.deck.Deck;
import app.deck.DeckRepository;
import app.deck.Group;

import app.model.GroupInfo;

public class Lib2DecksActivity extends BaseActivity {
    private final AppUtils localizer = AppUtils.getInstance();
    private final AppSettings appState = AppSettings.getInstance();
    private static final AppContext dialogHelper = AppContext.getInstance();
    private static final DeckRepository deckRepo = DeckRepository.getInstance();

    private Preferences session;
    private FooterView titleBar;
    private LinearLayout rootLayout;
    private TableListView tableView;
    private EditText searchField;
    private TextView countLabel;
    /**
     * Set by openSortMenu and cleared by onRestart, so a sort change triggers at most one reload
     * per visit to the sort menu.
     */
    private boolean sortPending;
    /**
     * Sort order in effect when the sort menu opened; onRestart compares against it to decide
     * whether to search again.
     */
    private int sortBefore;
    private ItemListener sortCallbacks;

    private LinearLayout sortBar;
    /**
     * Read once in onCreate from the first passed argument; every branch in buildRows,
     * onRowSelected and onRestart keys off it.
     */
    int mode;
    /**
     * In mode 5 a null group means the user's decks that belong to no group; otherwise it is the
     * group whose decks are listed.
     */
    Group group;
    /**
     * Non-null only when the second passed argument was a GroupInfo; leaveGroupConfirmed hands it
     * to the group join helper.
     */
    private GroupInfo groupInfo;
    /**
     * Becomes true in the load callback whether or not the load failed, so a later buildRows draws
     * from group.decks instead of loading again.
     */
    private boolean groupLoaded;
    
    public String getLabel(MenuItem item) {
        return null;
    }

    public String getSubtitle(MenuItem item, Deck2 card1, Deck2 card2) {
        return null;
    }

    /**
     * Registers the "Library Sort" screen definition in the shared settings map once; the
     * containsKey check keeps later activity instances from replacing an existing definition. The
     * three item names must match the strings onValueSelected and getCurrentValue compare against.
     */
    private void ensureSortMenu() {
        HashMap screens = this.appState.getSettingItems();
        if (screens.containsKey("Library Sort"))
            return;

        ScreenDef code = new ScreenDef("Library Sort", "Library", "None", "Modal Done", null);
        screens.put(code.getKey(), code);

        code.addSection("Sort By", null);

        code.addItem(0, "Name", null, "List Item", null);
        code.addItem(0, "Popularity", null, "List Item", null);
        code.addItem(0, "Card Count", null, "List Item", null);
    }

    public String getDisplayValue(MenuItem item, String value) {
        return null;
    }

    /**
     * Maps the chosen name to a repository sort order: "Popularity" gives 1, "Card Count" gives 2,
     * anything else gives 0. Only the stored order changes here; the search is re-run later by
     * onRestart.
     */
    public void onValueSelected(MenuItem item, String value, ScreenActivity screen) {
        if (item.getName().equals("Sort By")) {
            if (value.equals("Popularity"))
                DeckRepository.getInstance().setSortOrder(1);
            else if (value.equals("Card Count"))
                DeckRepository.getInstance().setSortOrder(2);
            else
                DeckRepository.getInstance().setSortOrder(0);
        }
    }

    /**
     * The inverse of onValueSelected. Any order other than 1 or 2 is shown as "Name", and items
     * other than "Sort By" get null.
     */
    public String getCurrentValue(MenuItem item) {
        if (item.getName().equals("Sort By")) {
            if (DeckRepository.getInstance().getSortOrder() == 1)
                return "Popularity";
            else if (DeckRepository.getInstance().getSortOrder() == 2)
                return "Card Count";
            else
                return "Name";
        }
        return null;
    }

    public void onItemChanged(MenuItem item, String id, Deck2 card1, Deck2 card2, boolean done) {
    }

    public void onItemAction(MenuItem item, ScreenActivity screen) {
    }

    public ArrayList getOptions(MenuItem item) {
        return null;
    }

    /**
     * Records the order before the modal opens. For example, if sortBefore is 0 and the user picks
     * "Card Count", the order becomes 2, and onRestart sees 2 != 0 and reloads.
     */
    private void openSortMenu() {
        this.sortPending = true;
        this.sortBefore = DeckRepository.getInstance().getSortOrder();
        ScreenDef code = (ScreenDef) this.appState.getSettingItems().get("Library Sort");
        // The sort screen reads and writes values through sortCallbacks, which forward to this
        // activity's menu methods.
        this.localizer.setPendingScreen(code, this.sortCallbacks);
        this.localizer.startModal(this, ScreenActivity.class);
    }

    private void reloadSearchResults() {
        // Clears the count and table first so results from the previous search are not shown while
        // the new one runs.
        this.countLabel.setText("");
        this.tableView.setTableDef(new TableDef());
        
        dialogHelper.dialogs.showProgress(this);
        // Searches with the field's text and the current sort order. On success, each deck in
        // searchResults becomes a row in the single header section. On error an alert is shown and
        // the table stays empty.
        deckRepo.search(this.searchField.getText().toString(), DeckRepository.getInstance().getSortOrder(), new AppContext.DialogCallback() {
            @Override
            public void onComplete(String error) {
                dialogHelper.dialogs.hideProgress();
                if (error != null) {
                    dialogHelper.dialogs.showAlert("Error", error, 1, null);
                } else {
                    TableDef table = new TableDef();
                    table.addHeader(null, null);
                    for (Deck deck : (ArrayList<Deck>) deckRepo.searchResults) {
                        // Each row has type 19, the deck name and formatted detail joined by a
                        // tab, the card count as the second text, and the Deck itself as row data
                        // for onRowSelected.
                        table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), "" + deck.cardCount, null, null, true, true, deck);
                    }
                    countLabel.setText("" + deckRepo.searchResults.size());
                    tableView.setTableDef(table);
                }
            }
        });
    }

    /** Mode 6: the groups whose names hold the search text (all for none), one row each with its GroupInfo. */
    private void searchOther() {
        // When no search field exists the text is empty. A null token is sent as an empty field
        // below.
        final String text = this.searchField == null ? "" : this.searchField.getText().toString();
        final String token = deckRepo.getToken();
        dialogHelper.dialogs.showProgress(this);
        // The request runs on a separate thread. The result is then posted through the localizer's
        // handler, so dialogs and the table are changed from there rather than from the worker
        // thread.
        new Thread(new Runnable() {
            public void run() {
                // The request is one tab-separated line: the command, the token and the search
                // text, ended by CRLF.
                final HttpResponse response = appState.getGroupJoin().sendRequest(String.format(Locale.US, "SearchGroups\t%s\t%s\r\n", token == null ? "" : token, text), null);
                localizer.getHandler().post(new Runnable() {
                    public void run() {
                        dialogHelper.dialogs.hideProgress();
                        if (response.error != null) {
                            dialogHelper.dialogs.showAlert("Error", response.error, 1, null);
                            return;
                        }
                        TableDef table = new TableDef();
                        table.addHeader(null, null);
                        int count = 0;
                        // The reply is parsed one CRLF-separated line at a time. Splitting with
                        // limit -1 keeps trailing empty fields, so a line with empty last columns
                        // still reaches the eight-field minimum. Shorter lines, such as a trailing
                        // empty line, are skipped and not counted.
                        for (String line : response.body.split("\r\n")) {
                            String[] f = line.split("\t", -1);
                            if (f.length < 8)
                                continue;
                            count++;
                            // Fields 0 and 5 to 7 go through parseInt. The last three become
                            // booleans that are true when nonzero. Field 1 is shown as the name
                            // and field 3 as the formatted detail. The GroupInfo is kept as row
                            // data for the mode 6 branch of onRowSelected.
                            table.addRow(0, 19, f[1] + "\t" + localizer.formatDetail(f[3]), "", null, null, true, true, new GroupInfo(localizer.parseInt(f[0]), f[1], f[2], f[3], f[4],
                                    localizer.parseInt(f[5]) != 0, localizer.parseInt(f[6]) != 0, localizer.parseInt(f[7]) != 0, false));
                        }
                        countLabel.setText("" + count);
                        tableView.setTableDef(table);
                    }
                });
            }
        }).start();
    }

    private void onToolbarKey(int key) {
        // Only key 27, the search button the title bar gets in mode 2 when showSearchButton is
        // set, runs a search. countLabel is passed only for its window token.
        if (key == 27)
            onSearchAction(this.countLabel, 0, null);
    }

    /**
     * Clearing focus matters beyond the keyboard: onRowSelected ignores taps while the search
     * field has focus. Empty text does not search. Mode 2 uses the deck repository and other modes
     * use the group search. Returning false leaves the editor action unconsumed.
     */
    private boolean onSearchAction(TextView view, int actionID, KeyEvent event) {
        this.searchField.clearFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (!this.searchField.getText().toString().equals("")) {
            if (this.mode == 2)
                reloadSearchResults();
            else
                searchOther();
        }

        return false;
    }

    /**
     * Index 2 of the compound drawables is the right-hand one. The icon is created only when none
     * is present, so typing more characters does not reload it. Empty text removes all drawables.
     */
    private void updateClearIcon(Editable text) {
        if (text.toString().length() == 0)
            this.searchField.setCompoundDrawables(null, null, null, null);
        else if (this.searchField.getCompoundDrawables()[2] == null) {
            Drawable clearIcon = getResources().getDrawable(R.drawable.general_clear);
            clearIcon.setBounds(0, 0, this.localizer.scaled(30), this.localizer.scaled(30));
            this.searchField.setCompoundDrawables(null, null, clearIcon, null);
        }
    }

    /**
     * Returns a table synchronously. If the needed data is not cached, it starts the load, returns
     * the empty table, and lets the load callback call buildRows again to draw the cached branch.
     * Modes without a branch here, such as 2 and 3, get an empty table.
     */
    private TableDef buildRows() {
        TableDef table = new TableDef();

        if (this.mode == 1) {   // Featured decks
            DeckRepository deckCache = deckRepo;
            // A null featured list means it has never been loaded.
            if (deckCache.featuredDecks == null) {
                dialogHelper.dialogs.showProgress(this);
                deckCache.loadFeatured(new AppContext.DialogCallback() {
                    @Override
                    public void onComplete(String error) {
                        dialogHelper.dialogs.hideProgress();
                        if (error != null) {
                            dialogHelper.dialogs.showAlert("Error", error, 1, null);
                        } else {
                            tableView.setTableDef(buildRows());
                        }
                    }
                });
            } else {
                table.addHeader(null, null);

                for (Deck deck : (ArrayList<Deck>) deckCache.featuredDecks) {
                    table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), "" + deck.cardCount, null, null, true, true, deck);
                }
            }
        }

        else if (this.mode == 4) {  // My shared decks
            DeckRepository deckCache = deckRepo;
            if (!deckCache.myDecksLoaded) {
                dialogHelper.dialogs.showProgress(this);
                deckCache.loadMyDecks(new AppContext.DialogCallback() {
                    @Override
                    public void onComplete(String error) {
                        dialogHelper.dialogs.hideProgress();
                        if (error != null) {
                            dialogHelper.dialogs.showAlert("Error", error, 1, null);
                        } else {
                            tableView.setTableDef(buildRows());
                        }
                    }
                });
            } else {
                // A first pass finds which sections will have rows, so no empty header is added.
                // For example, if every own deck is in public search, only "In Public Search"
                // appears.
                boolean groupPublic = false;
                boolean groupPrivate = false;
                for (Deck deck : (ArrayList<Deck>) deckCache.decks) {
                    if (deck.isOwn) {
                        if (deck.inPublicSearch)
                            groupPublic = true;
                        else
                            groupPrivate = true;
                    }
                }

                if (groupPublic) {
                    table.addHeader("In Public Search", null);
                    for (Deck deck : (ArrayList<Deck>) deckRepo.decks) {
                        if ((deck.isOwn) && (deck.inPublicSearch))
                            table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), deck.cardCount + "", null, null, true, true, deck);
                    }
                }

                if (groupPrivate) {
                    table.addHeader("Private", null);
                    for (Deck deck : (ArrayList<Deck>) deckRepo.decks) {
                        if ((deck.isOwn) && (!deck.inPublicSearch))
                            table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), deck.cardCount + "", null, null, true, true, deck);
                    }
                }
            }
        }

        else if (this.mode == 7) {  // My updatable decks
            table.addHeader(null, null);
            // No load is started for updates; the list is drawn from whatever the repository
            // already holds, and onRestart redraws it on return.
            for (Deck deck : (ArrayList<Deck>) deckRepo.updates) {
                    table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), deck.cardCount + "", null, null, true, true, deck);
            }
        }

        else if (this.mode == 6)    // Group picker
            searchOther();

        else if (this.mode == 5 && this.group == null) {   // Private: the own decks in no group
            // Unlike the other loads, this path shows no progress dialog. Once loaded, it lists
            // only own decks whose groups list is empty.
            if (!deckRepo.myDecksLoaded)
                deckRepo.loadMyDecks(new AppContext.DialogCallback() {
                    @Override
                    public void onComplete(String error) {
                        if (error != null)
                            dialogHelper.dialogs.showAlert("Error", error, 1, null);
                        else
                            tableView.setTableDef(buildRows());
                    }
                });
            else {
                table.addHeader(null, null);
                for (Deck deck : (ArrayList<Deck>) deckRepo.decks)
                    if (deck.isOwn && deck.groups.isEmpty())
                        table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), deck.cardCount + "", null, null, true, true, deck);
            }
        }

        else if (this.mode == 5) {  // Group decks
            if (!this.groupLoaded) {
                dialogHelper.dialogs.showProgress(this);
                deckRepo.loadGroupDecks(this.group, new AppContext.DialogCallback() {
                    @Override
                    public void onComplete(String error) {
                        dialogHelper.dialogs.hideProgress();
                        groupLoaded = true;
                        if (error != null) {
                            dialogHelper.dialogs.showAlert("Error", error, 1, null);
                        } else {
                            tableView.setTableDef(buildRows());
                        }
                    }
                });
            } else {    // Draw the cached deck list
                table.addHeader(null, null);
                // Decks fill section 0. For a non-owner, a second section holding only the "Leave
                // Group" row is added, and onRowSelected recognises it as section 1 in mode 5.
                for (Deck deck : (ArrayList<Deck>) this.group.decks) {
                    table.addRow(table.getSections().size() - 1, 19, deck.name + "\t" + localizer.formatDetail(deck.detail), deck.cardCount + "", null, null, true, true, deck);
                }
                if (!this.group.isOwner) {
                    table.addHeader("", null);
                    // Row type 3 with no data object, so it never reaches the deck-opening branch.
                    table.addRow(table.getSections().size() - 1, 3, "Leave Group", null, "", null, false, true, null);
                }
            }
        }
        
        return table;
    }

    /**
     * Estimates the keyboard height as the gap between the root view and this layout's height
     * minus its bottom padding, then converts it to unscaled units by multiplying by
     * 100/scaled(100). For example, if scaled(100) is 200, a 600-pixel gap becomes 300, which is
     * above 200, so the sort bar is hidden.
     */
    private void updateSortBarVisibility() {
        if (this.mode == 2) {
            int kbHeight = rootLayout.getRootView().getHeight() - (rootLayout.getHeight() - rootLayout.getPaddingBottom());
            int kbHint = (int) (kbHeight * (100.0f / localizer.scaled(100)));

            if (kbHint > 200)
                this.sortBar.setVisibility(View.GONE);
            else {
                // Show the bar again after the current layout pass
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        sortBar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /** Leaves through LibraryScreens, which then rebuilds its group rows and closes this screen. */
    private void leaveGroupConfirmed() {
        // The selected group is set before the request starts, and the request is started with
        // this activity.
        this.appState.getGroupJoin().setSelectedGroup(this.groupInfo);
        this.appState.getGroupJoin().startRequest("Leave Group", this);
    }

    private void onRowSelected(TableRow row) {
        // The section index is used as the row kind: in mode 5, section 1 holds only the leave
        // row.
        int rowType = row.getSection();
        row.getRowIndex();
        row.getText();

        // Taps are ignored while typing; onSearchAction clears focus and re-enables them.
        if ((this.searchField != null) && (this.searchField.hasFocus()))
            return;

        if ((this.mode == 5) && (rowType == 1)) {
            ConfirmListener callback = new ConfirmListener() {
                @Override
                public void onConfirm(String id, String value, int resultCode) {
                    // Only result code 1 from the confirmation leads to leaving.
                    if (resultCode == 1)
                        leaveGroupConfirmed();
                }
            };
            this.localizer.showConfirm(null, "Leave group?", 2, callback);
        } else if (this.mode == 6) {     // groupList
            GroupInfo info = (GroupInfo) row.getData();
            // Stores the tapped group for the join flow and drops any stored password when the
            // group needs none. It then hides or shows the password item on the "Lib2 Join Group"
            // screen and closes this list so the caller continues the join.
            appState.getGroupJoin().setSelectedGroup(info);
            if (!info.requiresPassword)
                appState.getGroupJoin().getJoinRequest().password = null;

            ScreenDef code = (ScreenDef) this.appState.getSettingItems().get("Lib2 Join Group");
            code.getItem("Join Group Password").setHidden(!info.requiresPassword);

            finish();
        } else {
            // Rows in the remaining modes carry a Deck. The second flag is true only for updatable
            // decks from mode 7.
            this.localizer.setPendingDeck(row.getData(), this.mode == 7, Boolean.FALSE);
            this.localizer.startScreen(this, Lib2DeckActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the base activity reports that it aborted, setup stops before any passed arguments
        // are read.
        if (this.aborted)
            return;
        
        this.session = appState.getPreferences();
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Resizing the window for the keyboard is what lets updateSortBarVisibility measure the
        // keyboard through layout heights.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // The first passed argument must be an Integer; any other type makes this cast throw.
        this.mode = (Integer)(this.localizer.getPassedArgs().get(0));
        
        // LibraryScreens opens a group's decks with the GroupInfo of its account reply.
        Object groupArg = this.localizer.getPassedArgs().get(1);
        this.groupInfo = groupArg instanceof GroupInfo ? (GroupInfo) groupArg : null;
        // A GroupInfo is turned into a new Group carrying only its id and name. Otherwise the
        // argument is cast to Group, and null selects the ungrouped-decks listing in mode 5.
        this.group = this.groupInfo == null ? (Group) groupArg : new Group();
        if (this.groupInfo != null) {
            this.group.id = this.groupInfo.id;
            this.group.name = this.groupInfo.name;
        }

        // Clearing the arguments keeps them from being read again by the next screen that uses
        // them.
        this.localizer.getPassedArgs().clear();

        // Adapter that forwards each ItemListener call to the matching method of this activity;
        // openSortMenu hands it to the sort screen.
        this.sortCallbacks = new ItemListener() {
            @Override
            public void applyValue(MenuItem item, String value, ScreenActivity screen) {
                Lib2DecksActivity.this.onValueSelected(item, value, screen);
            }

            @Override
            public String validate(MenuItem item, String value) {
                return Lib2DecksActivity.this.getDisplayValue(item, value);
            }

            @Override
            public String getValue(MenuItem item) {
                return Lib2DecksActivity.this.getCurrentValue(item);
            }

            @Override
            public ArrayList getOptions(MenuItem item) {
                return Lib2DecksActivity.this.getOptions(item);
            }

            @Override
            public void openItem(MenuItem item, ScreenActivity screen) {
                Lib2DecksActivity.this.onItemAction(item, screen);
            }

            @Override
            public void applyValueToDeck(MenuItem item, String id, Deck2 card1, Deck2 card2, boolean done) {
                Lib2DecksActivity.this.onItemChanged(item, id, card1, card2, done);
            }

            @Override
            public String getAllDeckValue(MenuItem item) {
                return Lib2DecksActivity.this.getLabel(item);
            }

            @Override
            public String getDeckValue(MenuItem item, Deck2 card1, Deck2 card2) {
                return Lib2DecksActivity.this.getSubtitle(item, card1, card2);
            }
        };

        // Must run before openSortMenu looks the definition up by name.
        this.ensureSortMenu();

        this.rootLayout = new LinearLayout(this);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        if (this.mode == 2) {
            // Only mode 2 has a sort bar. It is created later in this method, and the listener
            // fires only on layout passes, after onCreate has returned.
            this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateSortBarVisibility();
                }
            });
        }

        // Modes 3 and 4 share a title. Mode 5 and any unlisted mode show the group name, or
        // "Private" when there is no group.
        String tableTitle = null;
        if (this.mode == 1)
            tableTitle = this.localizer.translate("Featured");
        else if ((this.mode == 3) || (this.mode == 4))
            tableTitle = this.localizer.translate("My Shared Decks");
        else if (this.mode == 2)
            tableTitle = this.localizer.translate("Library");
        else if (this.mode == 7)
            tableTitle = this.localizer.translate("Updates");
        else if (this.mode == 6)
            tableTitle = this.localizer.translate("Groups");
        else {
            if (this.group != null)
                tableTitle = this.group.name;
            else
                tableTitle = this.localizer.translate("Private");
        }

        // The fifth argument is 27, the key onToolbarKey reacts to, only in mode 2 with the search
        // button enabled; otherwise it is 0.
        this.titleBar = new FooterView(this, tableTitle, true, 11,
                                       ((this.mode == 2) && (this.appState.showSearchButton)) ? 27 : 0, new ActionCallback() {
            @Override
            public void onAction(int key) {
                onToolbarKey(key);
            }
        });
        this.rootLayout.addView(this.titleBar, -1, -2);
        this.setTitle(this.titleBar.getTitle());

        if ((this.mode == 2) || (this.mode == 6)) {
            LinearLayout searchTool = new LinearLayout(this);
            searchTool.setOrientation(LinearLayout.HORIZONTAL);
            searchTool.setBackgroundColor(this.appState.getPreferences().getTheme().getSearchBarColor());

            // A zero-width focusable view ahead of the field gives focus a place to go when the
            // search field clears its focus.
            LinearLayout dummy = new LinearLayout(this);
            dummy.setFocusable(true);
            dummy.setFocusableInTouchMode(true);
            searchTool.addView(dummy, 0, -1);

            this.searchField = new EditText(this);
            this.searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.localizer.scaled(26));
            this.searchField.setSingleLine();
            this.searchField.setTextColor(Color.WHITE);
            // Tints the field's background white to match the white text on the search bar color.
            this.searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            this.searchField.setHint(this.localizer.translate("Search").toLowerCase());
            // Translucent white, so the hint is dimmer than typed text.
            this.searchField.setHintTextColor(0x70ffffff);

            this.searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // The Done key delivers an editor action, which runs onSearchAction.
            this.searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            this.searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    updateClearIcon(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            this.searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
                    return onSearchAction(view, actionID, event);
                }
            });
            this.searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    Drawable[] drawables = searchField.getCompoundDrawables();
                    // Clears the text on a finger-up within the rightmost 70 scaled pixels, but
                    // only while the clear icon is shown. Returning false lets the field handle
                    // the touch normally as well.
                    if ((drawables[2] != null) && (event.getAction() == MotionEvent.ACTION_UP) && (event.getX() > searchField.getWidth() - localizer.scaled(70))) {
                        searchField.setText("");
                        searchField.setCompoundDrawables(null, null, null, null);
                    }
                    return false;
                }
            });
            searchTool.addView(this.searchField, this.localizer.marginParams(-2, -1, 1, 10, 0,
                            5, 1));

            // Shows the number of rows the last search returned.
            this.countLabel = this.localizer.createLabel(this, "",
                    false, 25, -1, 0, 21, false);
            searchTool.addView(this.countLabel, this.localizer.weightParams(100, -1, 0, 0, 10));

            this.rootLayout.addView(searchTool, -1, this.localizer.scaled(68));
            // The screen opens with focus in the field, so row taps are ignored until a search is
            // run or focus leaves the field.
            searchField.requestFocus();
        }

        // In loading cases the initial table is empty and is replaced later by the load callback.
        this.tableView = new TableListView(this, this.buildRows(),
                    false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean longPress) {
                onRowSelected(row);
            }
        });

        this.rootLayout.addView(this.tableView, this.localizer.weightParams(-1, -2, 1, 0, 0));

        if (this.mode == 2) {
            this.sortBar = new LinearLayout(this);
            this.sortBar.setOrientation(LinearLayout.HORIZONTAL);
            this.sortBar.setBackgroundColor(AppSettings.getInstance().getPreferences().getTheme().getBottomBarColor());
            this.rootLayout.addView(this.sortBar, -1, this.localizer.scaled(68));

            View button = this.localizer.createButton(this, "Sort By",
                    true, 23, this.appState.getPreferences().getTheme().getButtonColor(),
                    0, 0, 0, 0, 1);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSortMenu();
                }
            });
            // The weighted spacer takes the free width, pushing the fixed-width sort button to the
            // right end.
            View expander = new View(this);
            this.sortBar.addView(expander, this.localizer.weightParams(-2, -1,
                    1, 0, 0));
            this.sortBar.addView(button, this.localizer.weightParams(130, -1, 0, 8, 8));
        }

        this.setContentLayout(this.rootLayout);
    }

    /**
     * Runs when returning from a deck screen or the sort menu. Mode 7 redraws updates. Mode 2
     * searches again only if a sort change is pending and the order differs from sortBefore.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.mode == 7)
            this.tableView.setTableDef(this.buildRows());
        if ((this.mode == 2) && (this.sortPending)) {
            if (DeckRepository.getInstance().getSortOrder() != this.sortBefore)
                this.reloadSearchResults();
        }
        // Reset in every case, so returning from a deck screen later cannot trigger a stale sort
        // reload.
        this.sortPending = false;
    }
}
