/*
 * Shows one deck's cards as a scrolling list with a search box, a visible-count label, a top bar,
 * an action footer and a bottom toolbar whose buttons open menus. onCreate takes six positional
 * arguments from the shared AppUtils argument list, settles the deck's sort and group indexes,
 * builds a CardListing and the views. The inner CardListView and its CardAdapter draw each row
 * from listing.fillRowInfo into one static RowHolder. Menus are ScreenDef objects registered once
 * in the settings item map and shown by ScreenActivity. The ItemListener sends choices back to
 * onOptionChosen and onItemAction, which set needsRefresh, and onRestart rebuilds the listing when
 * the user returns. A card's visible flag also serves as its checked state in multi-select.
 */
package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.DeleteCounter;
import app.base.FooterView;
import app.card.CardItem;
import app.card.Category;
import app.card.CardListing;
import app.card.Deck2;
import app.card.DeckUtils;
import app.card.Preferences;
import app.card.Theme;
import cardlist.CardListArgs;
import app.listing.RowHolder;
import listener.ActionCallback;
import callbacks.FooterListener;
import listener.ItemListener;
import listener.RowClickListener;
import table.MenuItem;
import table.ScreenDef;
import table.TableRow;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;

public class CardListActivity extends BaseActivity {
    /**
     * Static holder shared by every fillRowInfo call in this class. Its card, type and header
     * fields are valid only until the next fillRowInfo call, so each caller reads it straight
     * after filling it.
     */
    private static RowHolder cellHolder = new RowHolder();

    private AppUtils utils;
    private AppSettings settings;
    private Preferences prefs;
    private CardListing listing;
    /**
     * Set by the menu handlers and onRestart's checks; onRestart consumes it by reapplying the
     * deck's sort and group, rebuilding the listing and clearing it.
     */
    private boolean needsRefresh;
    /**
     * Bridge handed to every ScreenActivity menu opened from here, so that screen's reads, choices
     * and taps come back to this activity's handlers.
     */
    private ItemListener itemListener;

    private LinearLayout root;
    private FooterView topBar;
    private CardListView cardList;
    private EditText searchBox;
    private TextView countLabel;
    private Button tocflToggle;
    private LinearLayout bottomBar;
    private DeleteCounter actionBar;

    /**
     * True between the "Multi-Select" and "Normal Mode" menu items; rows then get checkboxes and a
     * tap toggles the check instead of opening the card.
     */
    private boolean multiSelect;
    /**
     * Taken from argument 5; when true a short tap opens study and a long press opens the card
     * editor, the reverse of the default.
     */
    private boolean swapTapAction;
    /**
     * Passed to listing.setAutoCorrect on every search for decks with a language toggle; seeded
     * from the stored "TocflIsEnglish" preference.
     */
    private boolean tocflFilter;
    /**
     * Drives the toggle button's "E"/"C" label and is resynced from listing.hasResults after each
     * search, so it can differ from tocflFilter.
     */
    private boolean englishMode;
    private boolean noCategories;
    /**
     * Set for Tocfl decks at level 3; isColumnLayout then always reports false, and showListMenu
     * picks the menu without "Show in Columns".
     */
    private boolean restrictedTocfl;
    private boolean otherDeck;
    /**
     * True from onStop until onRestart; onSearchChanged ignores text changes while it is set.
     */
    private boolean inBackground;
    /**
     * One flag per statistic index 0 to 3, set by the "Clear Stat N" switches and read when "Clear
     * Statistics" runs; the flags keep their values between openings of that menu.
     */
    private boolean[] clearStatFlags = new boolean[4];
    /**
     * Paired with pendingCard: true when the editor was opened on a card addCard just created,
     * false for an existing card. onRestart decides what to keep from both and clears them.
     */
    private boolean pendingNew;

    /**
     * Range selection state: rangeSelecting is switched by header actions 23 and 22, rangeStart is
     * -1 until the first checkbox of a range is tapped, and rangeValue is the checked state copied
     * over the range.
     */
    private boolean rangeSelecting;
    private boolean rangeValue;
    private int rangeStart;

    /**
     * Count of checked cards, recomputed only when showModeMenu opens the multi-select menu; the
     * bulk actions show "No cards selected." when it is zero.
     */
    private int selectedCount;
    /**
     * Zero-based category or status index picked in a "Show Category N" or "Show Status N" step
     * and read by the following "Filter Category" or "Filter Status" choice.
     */
    private int categoryFilter;
    /**
     * Carries one value from the first step of a two-step menu to the second: the category index
     * for Set Category, the status index for Set Status, or 1 for copy and 2 for move.
     */
    private int pendingIndex;
    /**
     * savedOrder, savedGroup and openedStats record the deck's sort and group when Statistics is
     * opened, so onRestart can restore them and clear any filter on return.
     */
    private int savedOrder;
    private int savedGroup;
    /**
     * Status count, fetched from the deck the first time a menu needs it (while it is still 0) and
     * reused after that.
     */
    private int statusCount;
    private boolean openedStats;

    private Deck2 deck;
    private String sourceName;
    private CardItem pendingCard;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns when the base class reports the activity as already initialized, so none of the
        // setup below runs a second time.
        if(initialized) return;

        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        utils = AppUtils.getInstance();
        settings = AppSettings.getInstance();
        prefs = settings.getPreferences();

        // Arguments are read by position: card to select, deck, sort hint, display name, listing
        // arguments, swap flag. The casts need every caller to put exactly these types in this
        // order, as "Other Deck Detail" does with (null, deck, 1, null, null, false).
        CardItem initialCard = (CardItem)utils.getArgs().get(0);
        deck = (Deck2)utils.getArgs().get(1);
        int sortHint = (Integer)utils.getArgs().get(2);
        String displayName = (String)utils.getArgs().get(3);
        CardListArgs listingArgs = (CardListArgs)utils.getArgs().get(4);
        swapTapAction = (Boolean)utils.getArgs().get(5);
        // Clearing the shared list leaves the next screen to start with an empty argument list.
        utils.getArgs().clear();

        // Identity comparison: the deck counts as "other" unless it is the very object settings
        // holds as current.
        otherDeck = deck != settings.getCurrentDeck();
        listing = deck.createListing();
        sourceName = displayName;

        // Without remembered order the caller's hint picks the sort, with hints above 5 mapped to
        // 1 (hint 7 gives 1, hint 3 stays 3), and grouping is switched off.
        if(!deck.isRememberOrder()) {
            deck.setSortIndex(sortHint > 5 ? 1 : sortHint);
            deck.setGroupIndex(0);
        }

        // The overrides below run after the remember-order step, so they win over it: Tocfl decks
        // always sort by index 0, and level 3 also marks the deck restricted.
        if(deck.isTocfl) {
            deck.setSortIndex(0);
            if(deck.getTocflLevel() == 3) restrictedTocfl = true;
        }

        // basicMode takes precedence over the other flags. Either applyToAllDecks2 or autoSync
        // forces index 0, one column and font index 1 on tablets or 0 otherwise. Package ids
        // containing "advvocab" then switch to index 1 with columns. applyToAllDecks alone sorts
        // by 3 unless the Tocfl level is 1.
        if(settings.basicMode) {
            deck.setSortIndex(0);
        }
        else if((settings.applyToAllDecks2) || (settings.autoSync)) {
            deck.setSortIndex(0);
            prefs.setShowInColumns(false);
            prefs.setFontSizeIndex(utils.isTablet() ? 1 : 0);
            if(utils.getPackageId().contains("advvocab")) {
                deck.setSortIndex(1);
                prefs.setShowInColumns(true);
            }
        }
        else if((settings.applyToAllDecks) && (deck.getTocflLevel() != 1)) {
            deck.setSortIndex(3);
        }

        // The listing takes the final indexes here, before the rebuild below, so the first drawn
        // list already matches them.
        listing.setPrimaryGroup(deck.getSortIndex());
        listing.setSecondaryGroup(deck.getGroupIndex());
        listing.setSelectedCard(initialCard);

        // Filters start cleared, and the caller's listing arguments, when present, then set mode,
        // range, match and search values.
        listing.setFilterText(null);
        listing.setFilterMode(0);

        if(listingArgs != null) {
            listing.setFilterMode(listingArgs.filterMode);
            listing.setRangeMin(listingArgs.rangeMin);
            listing.setRangeMax(listingArgs.rangeMax);
            listing.setMatchIndex(listingArgs.matchIndex);
            listing.setMatchValue(listingArgs.matchValue);
            listing.setSearchText(listingArgs.searchText);
            listing.setWholeWord(listingArgs.wholeWord);
        }

        itemListener = new ItemListener() {
                @Override public void applyValue(MenuItem option, String value, ScreenActivity screen) {
                    CardListActivity.this.onOptionChosen(option, value, screen);
                }

                @Override public String validate(MenuItem option, String value) {
                    return CardListActivity.this.validateOption(option, value);
                }

                @Override public String getValue(MenuItem option) {
                    return CardListActivity.this.getOptionValue(option);
                }

                @Override public ArrayList getOptions(MenuItem option) {
                    return CardListActivity.this.getOptionChoices(option);
                }

                @Override public void openItem(MenuItem item, ScreenActivity screen) {
                    CardListActivity.this.onItemAction(item, screen);
                }

                @Override public void applyValueToDeck(MenuItem item, String data1, Deck2 deck1, Deck2 deck2, boolean flag) {
                    CardListActivity.this.onItemUpdated(item, data1, deck1, deck2, flag);
                }

                @Override public String getAllDeckValue(MenuItem item) {
                    return CardListActivity.this.getItemDetail(item);
                }

                @Override public String getDeckValue(MenuItem item, Deck2 deck1, Deck2 deck2) {
                    return CardListActivity.this.getItemSummary(item, deck1, deck2);
                }
            };
        // Registers the shared menu definitions; buildMenus returns without change when "View"
        // already exists, so they are built once per settings item map.
        buildMenus();
        listing.rebuild();

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Runs on every layout pass of the root; onLayoutChanged uses it to detect the soft
        // keyboard and hide or show the bars.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() { onLayoutChanged(); }
            });

        // Category menus are blocked for wide-screen preferences when settings.enabled is set, and
        // always for Tocfl and multi-source decks; showViewMenu then leaves out every "View
        // Category" row.
        boolean blockCategories = (settings.enabled) && (settings.getPreferences().isWideScreen());
        if((deck.isTocfl) || deck.isMultiSource()) blockCategories = true;
        noCategories = blockCategories;

        String title = !otherDeck ? utils.translate("Cards") : deck.getDisplayName();
        // Right button type 13 is used unless the deck type is 3 or categories are blocked; decks
        // with a language toggle always get type 2.
        int rightImage = (deck.getDeckType() != 3) && (!noCategories) ? 13 : 0;
        if(deck.hasLanguageToggle) rightImage = 2;
        topBar = new FooterView(this, title, false, 11, rightImage, new ActionCallback() {
                public void onAction(int action) {
                    onHeaderAction(action);
                }
            });
        root.addView(topBar, -1, -2);
        setTitle(topBar.getTitle());

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setBackgroundColor(settings.getPreferences().getTheme().getSearchBarTintColor());

        // invisible focus holder so the search box does not take focus on start
        LinearLayout parent = new LinearLayout(this);
        parent.setFocusable(true);
        parent.setFocusableInTouchMode(true);
        // Zero width keeps the focus holder out of sight while it can still take the focus.
        searchRow.addView(parent, 0, -1);

        searchBox = new EditText(this);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.dp(26));
        searchBox.setSingleLine();
        searchBox.setTextColor(Color.WHITE);
        searchBox.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        searchBox.setHint(utils.translate("Search").toLowerCase());
        searchBox.setHintTextColor(0x70FFFFFF);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchBox.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) { onSearchChanged(s); }
                public void beforeTextChanged(CharSequence s,int a,int b,int c) {}
                public void onTextChanged(CharSequence s,int a,int b,int c) {}
            });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int ac, KeyEvent e) {
                    return onSearchDone(v, ac, e);
                }
            });
        // Acts as the clear button: a release within the rightmost 70 dp, while a right-hand
        // drawable is shown, empties the text. Returning false leaves normal EditText touch
        // handling in place, and the emptied text reaches onSearchChanged through the watcher.
        searchBox.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if((searchBox.getCompoundDrawables()[2] != null) && (event.getAction() == MotionEvent.ACTION_UP)) {
                        if(event.getX() > searchBox.getWidth() - utils.dp(70)) {
                            searchBox.setText("");
                            searchBox.setCompoundDrawables(null, null, null, null);
                        }
                    }
                    return false;
                }
            });
        // A caller-supplied hint replaces the translated "Search" hint when listing arguments were
        // given.
        if(listingArgs != null) searchBox.setHint(listingArgs.hint);
        searchRow.addView(searchBox, utils.layoutParamsDetailed(-2, -1, 1, 10, 0, 5, 1));

        countLabel = utils.createLabel(this, "" + listing.getVisibleCount(), false, 25, settings.getPreferences().getTheme().getBarTitleColor(),
                0, 21, false);
        searchRow.addView(countLabel, utils.layoutParams(100, -1, 0, 0, 20));

        root.addView(searchRow, -1, utils.dp(68));

        if(deck.hasLanguageToggle) {
            // The toggle starts from the stored preference, and tocflFilter and englishMode both
            // take that value until a search or a tap changes them.
            boolean tocflDefault = isTocflEnglish();
            tocflFilter = tocflDefault;
            englishMode = tocflDefault;
            tocflToggle = createToggleButton(tocflDefault);
            searchRow.addView(tocflToggle, utils.layoutParams(40, 40, 0, 0, 15));
        }

        // False only when viewing another deck without the swap flag; CardListView takes it as
        // normalMode, and only then is a long-press listener installed.
        boolean listFocused = otherDeck && !swapTapAction ? false : true;
        cardList = new CardListView(this, listFocused, new RowClickListener() {
                public void onRowClick(TableRow row, boolean longClick) {
                    CardListActivity.this.onRowClick(row, longClick);
                }
            });
        root.addView(cardList, utils.layoutParams(-1, -2, 1, 0, 0));

        // Action footer for edit mode; its actions go to onFooterAction, and the top bar and list
        // keep references to it for showing it and setting the checked count.
        actionBar = new DeleteCounter(this, 3, topBar, null, new FooterListener() {
                public void onFooterAction(int action) {
                    CardListActivity.this.onFooterAction(action);
                }
            });
        root.addView(actionBar, -1, utils.dp(68));

        topBar.setFooterEditView(actionBar);
        cardList.setHeaders(topBar, actionBar);

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(settings.getPreferences().getTheme().getToolbarTintColor());
        root.addView(bottomBar, -1, utils.dp(68));

        // Tocfl decks get 40 dp spacers at both ends of the toolbar.
        boolean tocfl = deck.isTocfl;
        if(tocfl) {
            View spacer = new View(this);
            bottomBar.addView(spacer, utils.dp(40), -1);
        }

        // List, View and Mode buttons appear only when none of these three settings flags is set,
        // and View and Mode are also left out for Tocfl decks. Filter is added in every case.
        if((!settings.applyToAllDecks2) && (!settings.autoSync) && (!settings.applyToAllDecks)) {
            Button listBtn = utils.createButton(this, "List", true, 24, settings.getPreferences().getTheme().getBarButtonColor(),
                    0, 0, 0, 0, 1);
            listBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { showListMenu(); }
                });
            bottomBar.addView(listBtn, utils.dp(100), -1);

            View gap = new View(this);
            bottomBar.addView(gap, utils.layoutParams(-2, -1, 1, 0, 0));

            if(!tocfl) {
                Button viewBtn = utils.createButton(this, "View | Card List", true, 24, settings.getPreferences().getTheme().getBarButtonColor(),
                        0, 0, 0, 0, 1);
                viewBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { showViewMenu(); }
                    });
                bottomBar.addView(viewBtn, utils.dp(100), -1);

                gap = new View(this);
                bottomBar.addView(gap, utils.layoutParams(-2, -1, 1, 0, 0));

                Button modeBtn = utils.createButton(this, "Mode", true, 24, settings.getPreferences().getTheme().getBarButtonColor(),
                        0, 0, 0, 0, 1);
                modeBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { showModeMenu(); }
                    });
                bottomBar.addView(modeBtn, utils.dp(100), -1);
            }
        }

        View endGap = new View(this);
        bottomBar.addView(endGap, utils.layoutParams(-2, -1, 1, 0, 0));

        Button filterBtn = utils.createButton(this, "Filter", true, 24, settings.getPreferences().getTheme().getBarButtonColor(),
                0, 0, 0, 0, 1);
        filterBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showFilterMenu(); }
            });
        bottomBar.addView(filterBtn, utils.dp(100), -1);

        if(tocfl) {
            View trailing = new View(this);
            bottomBar.addView(trailing, utils.dp(40), -1);
        }

        // In basicMode the toolbar is never shown; onLayoutChanged also returns early in this
        // mode, so nothing shows it again.
        if(settings.basicMode) bottomBar.setVisibility(View.GONE);

        setContent(root);

        // Scrolls to the row of the card passed in, when the rebuilt listing contains it.
        if(listing.getSelectedRow() != -1) cardList.setSelection(listing.getSelectedRow());
    }

    @Override protected void onRestart() {
        super.onRestart();
        inBackground = false;

        boolean selectionNeedsScroll = false;
        // Decides what to keep after the card editor closes. A new card is kept, saved and
        // selected if it is ready or has any of fields 0 to 4, media 0 or raw field 0. An empty
        // new card with a nonzero id goes to deck.putCard in a bulk edit, the same call footer
        // action 1 uses on checked cards. An edited card is saved only when ready.
        if(pendingCard != null) {
            if(pendingNew) {
                if((pendingCard.isReady()) || (pendingCard.getFieldValue(0) != null) || (pendingCard.getFieldValue(1) != null)
                        || (pendingCard.getFieldValue(2) != null) || (pendingCard.getFieldValue(3) != null)
                        || (pendingCard.getFieldValue(4) != null) || (pendingCard.getMediaName(0) != null)
                        || (pendingCard.getRawField(0) != null)) {
                    settings.saveAll();
                    listing.setSelectedCard(pendingCard);
                    selectionNeedsScroll = true;
                    needsRefresh = true;
                }
                else if(pendingCard.getId() != 0) {
                    deck.beginBulkEdit();
                    deck.putCard(pendingCard, false);
                    deck.endBulkEdit(false, false);
                    needsRefresh = true;
                }
            }
            else {
                if(pendingCard.isReady()) {
                    settings.saveAll();
                    needsRefresh = true;
                }
            }
            // Cleared in every case so the next restart does not handle the same card again.
            pendingCard = null;
            pendingNew = false;
        }

        // For decks of type 3 with unsaved changes the selection is dropped and the list rebuilt.
        if((deck.getDeckType() == 3) && (deck.hasUnsaved())) {
            listing.setSelectedCard(null);
            needsRefresh = true;
        }

        // Any active grouping forces a rebuild on every return, since grouped rows may change
        // while the user is away.
        if(deck.getGroupIndex() != 0) needsRefresh = true;

        // Coming back from statistics restores the sort and group saved when it opened, and clears
        // the filter, search text and hint.
        if(openedStats) {
            listing.setPrimaryGroup(savedOrder);
            listing.setSecondaryGroup(savedGroup);
            listing.setFilterText(null);
            listing.setFilterMode(0);
            searchBox.setText("");
            searchBox.setHint(null);
            openedStats = false;
            needsRefresh = true;
        }

        // A nonzero pending count resets the session count and goes straight into addCard, which
        // opens the card editor again.
        if(settings.getPendingCount() != 0) {
            settings.setSessionCount(0);
            addCard();
            needsRefresh = true;
        }

        if(deck.needsReload) {
            needsRefresh = true;
            deck.needsReload = false;
        }

        // Rebuilds with the deck's current sort and group, and scrolls to the selection only when
        // a new card was just kept and the deck is not reversed.
        if(needsRefresh) {
            needsRefresh = false;
            listing.setPrimaryGroup(deck.getSortIndex());
            listing.setSecondaryGroup(deck.getGroupIndex());
            listing.rebuild();
            cardList.refreshRows();
            if((!deck.isReversed()) && (selectionNeedsScroll) && (listing.getSelectedRow() != -1)) {
                cardList.setSelection(listing.getSelectedRow());
            }
        }

        // The count label is updated on every restart, whether or not a rebuild happened.
        countLabel.setText("" + listing.getVisibleCount());
    }

    @Override protected void onStop() {
        super.onStop();
        inBackground = true;
    }

    // hides the bars while the soft keyboard is shown
    private void onLayoutChanged() {
        if(settings.basicMode) return;

        // Converts pixels to dp so the threshold does not depend on density. At 2 px per dp,
        // dp(100) is 200, the factor is 0.5, and a 600 px gap counts as 300, above 200, so the
        // keyboard is treated as shown.
        float keyboardFactor = 100.0F / utils.dp(100);
        // The gap is the root view's full height minus the space this layout actually gets; with
        // the resize input mode set in onCreate, a shown keyboard makes that gap grow.
        int keyboardHeight = root.getRootView().getHeight() - (root.getHeight() - root.getPaddingBottom());
        boolean keyboardShown = (int)(keyboardHeight * keyboardFactor) > 200;
        if(keyboardShown) {
            bottomBar.setVisibility(View.GONE);
            actionBar.setVisibility(View.GONE);
        }
        else {
            // Showing a bar is posted to run after the current layout pass. It restores the
            // toolbar, or the footer when the top bar is in edit mode, so only one of them comes
            // back.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                    public void run() {
                        if(!topBar.getInEdit()) {
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            actionBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
        }
    }

    private void addCard() {
        // With autoSave set, decks at 6 or more cards get the limit message and no new card.
        if((settings.autoSave) && (deck.getCards().size() >= 6)) {
            String msg = "Lite version has a limit of 6 cards per deck.";
            utils.showMessage(null, msg, 1, null);
            return;
        }

        settings.saveAll();
        CardItem card = CardItem.createEmpty(deck);
        // Decks without a language toggle get the empty card inserted before the editor opens;
        // onRestart keeps it or passes it back to the deck depending on what the editor filled in.
        if(!deck.hasLanguageToggle) {
            deck.beginBulkEdit();
            deck.insertCard(card, false);
            deck.endBulkEdit(false, true);
        }
        pendingCard = card;
        pendingNew = true;
        if(card == null) utils.logError("Why card null in addAction.");
        // CardActivity receives (card, deck, false) through the shared argument list.
        utils.putArgs(pendingCard, deck, false);
        utils.startScreen(this, CardActivity.class);
    }

    private void onHeaderAction(int action) {
        // Action codes come from the top bar: 2 adds a card, 3 hides the toolbar, 4 brings it back
        // and leaves select and pick modes, and 23 and 22 start and end range selection.
        if(action == 2) {
            addCard();
        }
        else if(action == 3) {
            bottomBar.setVisibility(View.GONE);
        }
        else if(action == 4) {
            bottomBar.setVisibility(View.VISIBLE);
            if((cardList.isSelectMode()) || (cardList.isPickMode())) {
                cardList.setSelectMode(false);
                cardList.setPickMode(false);
                cardList.refreshRows();
            }
        }
        else if(action == 23) {
            // Starting a range swaps the right button to 22 so the next press ends it; rangeStart
            // -1 means no first row yet.
            rangeSelecting = true;
            topBar.setRightButtonType(22);
            topBar.refresh();
            rangeStart = -1;
        }
        else if(action == 22) {
            rangeSelecting = false;
            topBar.setRightButtonType(23);
            topBar.refresh();
            // Ending a range also restores the toolbar tint that toggleRowCheck turns red while a
            // range start is pending.
            bottomBar.setBackgroundColor(settings.getPreferences().getTheme().getToolbarTintColor());
        }
    }

    private void onFooterAction(int action) {
        // Action 0 clears every card's visible flag so checking starts from nothing, then shows
        // checkboxes.
        if(action == 0) {
            for(CardItem card: deck.getCards()) card.setVisible(false);
            cardList.setSelectMode(true);
            cardList.refreshRows();
        }
        else if(action == 1) {
            // Checked cards are collected first, so the deck's list is no longer being walked
            // while putCard runs on each of them inside one bulk edit.
            ArrayList<CardItem> visible = new ArrayList<CardItem>();
            for(CardItem card: deck.getCards()) {
                if(card.isVisible()) visible.add(card);
            }

            deck.beginBulkEdit();
            for(CardItem card: visible) {
                deck.putCard(card, true);
            }
            deck.endBulkEdit(true, false);

            listing.rebuild();
            cardList.refreshRows();
            countLabel.setText("" + listing.getVisibleCount());
        }
        else if(action == 2) {
            // Reordering by tapping two rows is only allowed when the list is in card order (sort
            // index 0); otherwise edit mode is cancelled and the user is told how to switch.
            if(deck.getSortIndex() == 0) {
                cardList.setPickMode(true);
                cardList.refreshRows();
            }
            else {
                topBar.cancelEdit();
                String msg = "To reorder cards, first change the list's Order By setting to \"Card Order\".  Tap \"List\" at bottom then \"Card Order\".";
                utils.showMessage(null, msg, 1, null);
            }
        }
    }

    private boolean onSearchDone(TextView v, int actionId, KeyEvent event) {
        // Clears focus and hides the keyboard. Returning false lets the default Done handling run
        // as well.
        searchBox.clearFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        return false;
    }

    private void onSearchChanged(Editable s) {
        // Text changes that arrive while the activity is stopped are ignored, so they trigger no
        // rebuild.
        if(inBackground) return;

        String filterText = s.toString();
        listing.setFilterText(filterText);
        // The autocorrect flag is refreshed on every search so a toggle tap, which calls back into
        // this method, takes effect on the same text.
        if(deck.hasLanguageToggle) {
            listing.setAutoCorrect(tocflFilter);
        }
        listing.rebuild();
        cardList.refreshRows();
        countLabel.setText("" + listing.getVisibleCount());

        // englishMode follows the listing's hasResults after each search, so the toggle label can
        // change without a tap.
        if((deck.hasLanguageToggle) && (listing.hasResults() != englishMode)) {
            englishMode = listing.hasResults();
            updateToggleLabel();
        }

        if(deck.isTocfl) {
            // Tocfl decks jump back to the first row after each search when any row is visible.
            if(listing.getVisibleCount() != 0) cardList.setSelection(0);
        }

        // Adds the 30 dp clear icon only when none is shown yet and removes it when the text is
        // empty; the touch listener in onCreate checks for this icon.
        if(s.toString().length() == 0) {
            searchBox.setCompoundDrawables(null, null, null, null);
        }
        else if(searchBox.getCompoundDrawables()[2] == null) {
            Drawable clearIcon = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.general_clear);
            clearIcon.setBounds(0, 0, utils.dp(30), utils.dp(30));
            searchBox.setCompoundDrawables(null, null, clearIcon, null);
        }
    }

    private void onRowClick(TableRow row, boolean onLongClick) {
        // Rows without card data do nothing.
        CardItem card = (CardItem)row.getData();
        if(card == null) return;

        if(!topBar.getInEdit()) {
            if(multiSelect) utils.logError("Why listViewCallback in Bulk mode.");

            if(!onLongClick) {
                // Counts short taps in the "CardLongPressTip" preference. Taps 1 to 4 open
                // normally; the fifth raises the count to 5, shows the tip and opens nothing;
                // later taps find 5 and are no longer counted.
                int tapCount = utils.getIntPref("CardLongPressTip");
                if(tapCount < 5) {
                    utils.setIntPref("CardLongPressTip", tapCount + 1);

                    if(tapCount + 1 == 5) {
                        String message = !settings.isNonEnglish()
                                ? "You can long-press a card in this card listing screen to view it as a flashcard."
                                : "You can long-press a card in the card listing screen to view it as a flashcard.";
                        utils.showMessage("Tip", message, 1, null);
                        return;
                    }
                }

                // A short tap opens the editor and a long press opens study, and swapTapAction
                // reverses both.
                if(!swapTapAction) {
                    openCard(card);
                }
                else {
                    openStudy(card);
                }
            }
            else if(!swapTapAction) {
                openStudy(card);
            }
            else {
                openCard(card);
            }
        }
        else {
            // In pick mode a row index from the list is passed to moveCardTo: the first picked row
            // is the source and this row the destination, and the rebuild redraws the new order.
            if(cardList.isPickMode()) {
                int fromPos = cardList.getPendingRow();
                int toPos = row.getIndex();
                deck.moveCardTo(fromPos, toPos);
                listing.rebuild();
            }
        }
    }

    private void openCard(CardItem card) {
        if(card == null) return;
        // pendingNew false tells onRestart to save only if the edited card is ready.
        pendingCard = card;
        pendingNew = false;
        utils.putArgs(card, deck, false);
        utils.startScreen(this, CardActivity.class);
    }

    private void openStudy(CardItem target) {
        // Study gets only listing cards whose needsSave is set, starting at the tapped card's
        // place in that sublist. With listing [A true, B false, C true] and target C, the list is
        // [A, C] and the start is 1; a target not in the sublist starts at 0.
        int startIndex = 0;
        int index = 0;
        ArrayList<CardItem> results = new ArrayList<CardItem>();
        for(CardItem card1: (ArrayList<CardItem>)listing.getCards()) {
            if(!card1.needsSave) continue;
            results.add(card1);
            if(card1 == target) startIndex = index;
            index++;
        }

        utils.putArgs(deck, results, startIndex, 0);
        utils.startScreen(this, StudyActivity.class);
    }

    private String copyMediaFile(String sourceDir, String targetDir, String field) {
        // Null or empty media fields stay null, so cards without media copy no file.
        if((field == null) || (field.length() == 0)) return null;

        // A failed directory creation is logged and the copy still goes ahead.
        if((!utils.fileExists(targetDir)) && (!utils.makeDirs(targetDir))) utils.logError("Destination media directory could not be created.");

        String fileName = utils.getFileName(field);

        // A field starting with "|" and longer than 30 characters copies the file named by its
        // characters 1 to 26 and is returned unchanged.
        if((field.startsWith("|")) && (field.length() > 30)) {
            String prefix = field.substring(1, 27);
            utils.copyFile(sourceDir + prefix, targetDir + prefix);
        }
        else if(!utils.fileExists(targetDir + fileName)) {
            utils.copyFile(sourceDir + fileName, targetDir + fileName);
        }
        else {
            // pick the first free "name_N.ext" in the target directory
            for(Integer index = 1; ; ++index) {
                // Tries "name_1.ext", "name_2.ext" and so on until one is free. With cat.jpg and
                // cat_1.jpg taken, cat_2.jpg is used and the returned field has the file name
                // replaced to match.
                String next = String.format(Locale.US, "%s_%d.%s", utils.getBaseName(fileName), index, utils.getExtension(fileName));
                if(!utils.fileExists(targetDir + next)) {
                    utils.copyFile(sourceDir + fileName, targetDir + next);
                    field = field.replace(fileName, next);
                    break;
                }
            }
        }

        return field;
    }

    public void onOptionChosen(MenuItem option, String value, ScreenActivity screen) {
        String optionKey = option.getKey();
        if((optionKey.equals("Order By")) || (optionKey.equals("When \"Order By\" set to:"))) {
            // "Card Order" maps to 0; any other value is parsed from its last character, so "Side
            // 3" gives 3. getOptionValue produces the same strings in reverse.
            deck.setSortIndex(!value.equals("Card Order") ? utils.parseIndex(value.substring(value.length() - 1)) : 0);
            deck.save();
            // A choice from the main "Order By" list closes the menu with a result; the same
            // choice inside "Sides to Show" only refreshes that screen.
            if(!optionKey.equals("Order By")) {
                screen.refresh();
            }
            else {
                utils.setResultOk(true);
                screen.finish();
            }
        }
        else if(optionKey.startsWith("Show Side ")) {
            // The option key ends in a 1-based side number; the stored index is zero-based.
            int sideNumber = utils.parseIndex(optionKey.substring(optionKey.length() - 1));
            int sideIndex = sideNumber - 1;
            boolean visible = value.equals("YES") ? true : false;
            // Hiding the side the list is sorted by is refused: with sort index 2, setting "Show
            // Side 2" to NO just refreshes the screen so the switch goes back on.
            if((visible) || (deck.getSortIndex() != sideNumber)) {
                deck.setSideVisible(deck.getSortIndex(), sideIndex, visible);
            }
            else {
                screen.refresh();
            }
        }
        else if(optionKey.equals("Group By Category")) {
            // "Off" maps to 0 and any other value is parsed as the group number, the inverse of
            // getOptionValue.
            deck.setGroupIndex(!value.equals("Off") ? utils.parseIndex(value) : 0);
            deck.save();
        }
        else if(optionKey.equals("Reverse Order")) {
            deck.setReversed(value.equals("YES") ? true : false);
        }
        else if(optionKey.equals("Remember Order By")) {
            deck.setRememberOrder(value.equals("YES") ? true : false);
        }
        else if(optionKey.equals("Font Size")) {
            // "Small" is font index 1 and anything else 0; getView uses index 0 for the 29 px text
            // and 25 otherwise.
            prefs.setFontSizeIndex(value.equals("Small") ? 1 : 0);
        }
        else if(optionKey.equals("Show in Columns")) {
            prefs.setShowInColumns(value.equals("YES") ? true : false);
        }
        else if(optionKey.equals("Category Action")) {
            // Category Action is kept in settings.charCount: Replace 0, Add 1, Remove 2; "Category
            // for Mode" reads it to decide how categories change.
            settings.charCount = value.equals("Add") ? 1 : value.equals("Remove") ? 2 : 0;
        }
        else if(optionKey.startsWith("Clear Stat ")) {
            int index = utils.parseIndex(optionKey.substring(optionKey.length() - 1));
            // The key's last digit is the statistic index, 0 to 3 as built in "Clear Statistics
            // Menu".
            clearStatFlags[index] = value.equals("YES") ? true : false;
        }
        // Every option choice forces a rebuild when this activity restarts.
        needsRefresh = true;
    }

    public void onItemUpdated(MenuItem item, String data1, Deck2 deck1, Deck2 deck2, boolean flag) {
    }

    public void onItemAction(MenuItem item, ScreenActivity screen) {
        // Branches that open another menu return straight away and leave this one open; the rest
        // fall through to the end, which marks a refresh and closes the menu with a result.
        String itemKey = item.getKey();
        if(itemKey.startsWith("View Category ")) {
            // Here the category number is passed 1-based, with the deck from getTargetDeck and a
            // leading 2 as the other arguments.
            int catIndex = utils.parseIndex(itemKey.substring(itemKey.length() - 1));
            Deck2 target = getTargetDeck();
            utils.putArgs(2, target, null, catIndex);
            utils.startScreen(this, CategoryActivity.class);
            return;
        }
        else if(itemKey.equals("Other Deck")) {
            // Rebuilds the deck picker each time with one entry per deck from getDeckList; the
            // current deck's entry gets true in the flag position.
            ScreenDef view = (ScreenDef)settings.getSettingItems().get("Other Deck");
            view.clearSection(0);
            for(Deck2 deck: Deck2.getDeckList(settings.getAllDecks(), true, false, true)) {
                view.addItemFull(0, "Other Deck Detail", deck.getDisplayName(), "Button L w Arrow", null, 0, null, null, null, (deck == this.deck) ? true : false, 0, deck);
            }
            utils.putArgs(view, itemListener);
            utils.startScreen(screen, ScreenActivity.class);
            return;
        }
        else if(itemKey.equals("Other Deck Detail")) {
            Deck2 target = (Deck2)item.getData();
            // Opens another listing with arguments in onCreate's order: no start card, the chosen
            // deck, sort hint 1, no name, no listing arguments, swap off.
            utils.putArgs(null, target, 1, null, null, false);
            utils.startScreen(this, CardListActivity.class);
            return;
        }
        else if(itemKey.equals("Statistics")) {
            utils.putArgs(deck, false, true);
            utils.startScreen(this, DeckStatsActivity.class);
            // Sort and group are recorded after the start call but before this activity can
            // restart, so onRestart can restore them.
            savedOrder = deck.getSortIndex();
            savedGroup = deck.getGroupIndex();
            openedStats = true;
            return;
        }
        else if(itemKey.equals("Normal Mode")) {
            // Leaves multi-select with the same title and right button type 13 that onCreate uses
            // for the current deck; card visible flags are left as they are.
            String title = !otherDeck ? utils.translate("Cards") : deck.getDisplayName();
            topBar.setTitle(title, false);
            topBar.setRightButtonType(13);
            topBar.refresh();
            multiSelect = false;
            bottomBar.setBackgroundColor(settings.getPreferences().getTheme().getToolbarTintColor());
        }
        else if(itemKey.equals("Multi-Select")) {
            // Every visible flag is cleared so the selection starts empty, and any range in
            // progress is dropped.
            for(CardItem card: deck.getCards()) card.setVisible(false);
            topBar.setTitle(utils.translate("Multi-Select"), true);
            multiSelect = true;
            rangeSelecting = false;
            topBar.setRightButtonType(23);
            topBar.refresh();
        }
        else if(itemKey.equals("Select All")) {
            // Only cards with needsSave set are checked, the same rule openStudy uses.
            for(CardItem card: deck.getCards()) {
                if(card.needsSave) card.setVisible(true);
            }
        }
        else if(itemKey.startsWith("Set Category ")) {
            // selectedCount comes from the last showModeMenu, so the check reflects cards checked
            // when the Mode menu was opened.
            if(selectedCount == 0) {
                showNoCardsMessage();
            }
            else {
                // The key's 1-based number becomes a zero-based category index. Section 1 is
                // rebuilt with the target deck's categories, and the fixed "Clear Category" item
                // in section 2 has no data, so choosing it gives a null category.
                int catIndex = utils.parseIndex(itemKey.substring(itemKey.length() - 1)) - 1;
                Deck2 target = getTargetDeck();
                ScreenDef view = (ScreenDef)settings.getSettingItems().get("Set Category X");
                view.setTitle("Category " + (catIndex + 1));
                view.clearSection(1);
                for(Category category: target.getCategories(catIndex)) {
                    view.addItemFull(1, "Category for Mode", category.getName(), "Button", null, 0, null, null, null, false, 0, category);
                }
                utils.putArgs(view, itemListener);
                utils.startScreen(screen, ScreenActivity.class);
                pendingIndex = catIndex;
            }
            return;
        }
        else if(itemKey.equals("Category for Mode")) {
            int catIndex = pendingIndex;
            Category category = (Category)item.getData();
            Deck2 target = getTargetDeck();

            // A null category clears the category on checked cards. In Add mode clearing is
            // refused with a message, since only Replace and Remove allow it.
            if(category == null) {
                if(settings.charCount == 1) {
                    String msg = String.format(Locale.US, "%s can only be used with \"%s\" or \"%s\"",
                            utils.translate("Clear Category"), utils.translate("Replace"), utils.translate("Remove"));
                    utils.showMessage(null, msg, 1, null);
                    return;
                }
                for(CardItem card: target.getCards()) {
                    if(card.isVisible()) card.clearEntries(catIndex);
                }
            }
            else {
                // On each checked card of the target deck: Replace (0) clears then adds the
                // category, Add (1) only adds it, Remove (2) removes it.
                for(CardItem card: target.getCards()) {
                    if(!card.isVisible()) continue;
                    if(settings.charCount == 0) {
                        card.clearEntries(catIndex);
                        card.addEntry(catIndex, category);
                    }
                    else if(settings.charCount == 1) {
                        card.addEntry(catIndex, category);
                    }
                    else if(settings.charCount == 2) {
                        card.removeEntry(catIndex, category);
                    }
                }
            }
        }
        else if(itemKey.startsWith("Set Status Dir ")) {
            if(selectedCount == 0) {
                showNoCardsMessage();
            }
            else {
                // "Set Status Dir 0" is used when the deck has one status and maps to index 0;
                // "Dir N" for N of 1 or more maps to N-1 with a numbered title.
                int dirIndex = utils.parseIndex(itemKey.substring(itemKey.length() - 1));
                int statIndex = dirIndex == 0 ? 0 : dirIndex - 1;
                ScreenDef view = (ScreenDef)settings.getSettingItems().get("Set Status Detail");
                view.setTitle(dirIndex == 0 ? "Status" : "Status " + (statIndex + 1));
                pendingIndex = statIndex;
                view.clearSection(0);
                // Each item key ends in the state it sets: scheduler type 3 offers 0 to 3, any
                // other type only 0 and 3.
                if(deck.getScheduler().getType() != 3) {
                    view.addItem(0, "Set Status Detail 0", "Active", "Button", null);
                    view.addItem(0, "Set Status Detail 3", "Exclude", "Button", null);
                }
                else {
                    view.addItem(0, "Set Status Detail 0", "Pending", "Button", null);
                    view.addItem(0, "Set Status Detail 1", "New", "Button", null);
                    view.addItem(0, "Set Status Detail 2", "Active", "Button", null);
                    view.addItem(0, "Set Status Detail 3", "Exclude", "Button", null);
                }
                utils.putArgs(view, itemListener);
                utils.startScreen(screen, ScreenActivity.class);
            }
            return;
        }
        else if(itemKey.startsWith("Set Status Detail")) {
            int statIndex = pendingIndex;
            int newState = utils.parseIndex(itemKey.substring(itemKey.length() - 1));
            for(CardItem card: deck.getCards()) {
                if(!card.isVisible()) continue;
                // State 3 only sets the per-index flag and keeps the state; any other state is
                // stored and the flag cleared.
                if(newState != 3) {
                    card.setFieldState(newState, statIndex);
                    card.setFieldFlag(false, statIndex);
                }
                else {
                    card.setFieldFlag(true, statIndex);
                }
            }
        }
        else if(itemKey.equals("Clear Statistics Menu")) {
            // Finds the highest statistic index with a nonzero difficulty among checked cards and
            // offers switches from 0 up to it; if checked cards have difficulty only at index 2,
            // switches 0, 1 and 2 are shown. Index 0 is always offered.
            int maxStat = 0;
            for(CardItem card: deck.getCards()) {
                if(!card.isVisible()) continue;
                for(int index = 0; index < 4; ++index) {
                    if(card.getDifficulty(index) != 0) {
                        if(index > maxStat) maxStat = index;
                    }
                }
            }
            ScreenDef view = (ScreenDef)settings.getSettingItems().get("Clear Statistics Menu");
            view.clearSection(0);
            for(int index = 0; index <= maxStat; ++index) {
                view.addItem(0, "Clear Stat " + index, utils.translate("Statistics") + " " + (index + 1), "Bool", null);
            }
            utils.putArgs(view, itemListener);
            utils.startScreen(screen, ScreenActivity.class);
            return;
        }
        else if(itemKey.equals("Clear Statistics")) {
            if(selectedCount == 0) {
                showNoCardsMessage();
                return;
            }
            else {
                // Resets eight per-index values to zero on checked cards, only for the indexes
                // whose clearStatFlags switch is on.
                deck.clearStats();
                for(CardItem card: deck.getCards()) {
                    if(!card.isVisible()) continue;
                    for(int index = 0; index < 4; ++index) {
                        if(clearStatFlags[index]) {
                            card.setFieldOrder(0, index);
                            card.setLapseCount(0, index);
                            card.setStability(0.0, index);
                            card.setFieldCount(0, index);
                            card.setFieldPos(0, index);
                            card.setEaseLevel(0, index);
                            card.setDueAmount(0, index);
                            card.setFieldState(0, index);
                        }
                    }
                }
            }
        }
        else if((itemKey.equals("Set Flag")) || (itemKey.equals("Clear Flag"))) {
            if(selectedCount == 0) {
                showNoCardsMessage();
                return;
            }
            else {
                boolean value = itemKey.equals("Set Flag") ? true : false;
                for(CardItem card: deck.getCards()) {
                    if(!card.isVisible()) continue;
                    card.setFieldMarked(value);
                }
            }
        }
        else if(itemKey.equals("Clear Notes")) {
            if(selectedCount == 0) {
                showNoCardsMessage();
                return;
            }
            else {
                for(CardItem card: deck.getCards()) {
                    // Clear Notes sets each checked card's title to null.
                    if(card.isVisible()) card.setTitle(null);
                }
            }
        }
        else if((itemKey.equals("Copy Cards")) || (itemKey.equals("Move Cards"))) {
            if(selectedCount == 0) {
                showNoCardsMessage();
            }
            else {
                // 1 means copy and 2 move; the value is kept in pendingIndex for the deck choice
                // that follows. When moving, the source deck's entry gets true in the flag
                // position.
                int actionIndex = itemKey.equals("Copy Cards") ? 1 : 2;
                ScreenDef view = (ScreenDef)settings.getSettingItems().get("Choose Deck for Copy/Move");
                view.setTitle(actionIndex == 1 ? "Copy Cards" : "Move Cards");
                view.getGroup(0).setHeader(actionIndex == 1 ?
                        "Select deck to copy cards to:" : "Select deck to move cards to:");
                view.clearSection(0);
                Deck2 target = getTargetDeck();
                for(Deck2 deck1: Deck2.getDeckList(settings.getAllDecks(), true, false, false)) {
                    view.addItemFull(0, "Deck for Copy/Move", deck1.getDisplayName(),
                            "Button", null, 0, null, null, null, (deck1 == target) && (actionIndex == 2) ? true : false, 0, deck1);
                }
                utils.putArgs(view, itemListener);
                utils.startScreen(screen, ScreenActivity.class);
                pendingIndex = actionIndex;
            }
            return;
        }
        else if(itemKey.equals("Deck for Copy/Move")) {
            // With autoSave set, copying and moving are refused with a message.
            if(settings.autoSave) {
                String message = "The Lite version does not support copying or moving cards between decks.";
                utils.showMessage("Lite Version", message, 1, null);
                return;
            }

            int actionIndex = pendingIndex;
            Deck2 target = getTargetDeck();
            Deck2 destination = (Deck2)item.getData();

            destination.beginBulkEdit();
            String srcPath = target.getDeckPath(false);
            String dstPath = destination.getDeckPath(false);

            ArrayList<CardItem> cards = new ArrayList<CardItem>();
            // Checked cards are collected from the target deck's visible cards before any insert,
            // so the move step below works on the same set.
            for(CardItem card: target.getVisibleCards()) {
                if(!card.isVisible()) continue;
                cards.add(card);
            }

            settings.getDatabase2().beginTransaction();
            for(CardItem card: cards) {
                // Each copy is a new card in the destination built from the source's fields, note,
                // texts, categories and per-side statistics. Media and raw fields go through
                // copyMediaFile, so renamed files get their new names in the copy.
                destination.insertCard(new CardItem(destination, card.getFieldValue(0), card.getFieldValue(1),
                        card.getFieldValue(2), card.getFieldValue(3), card.getFieldValue(4), card.getFieldValue(5),
                        card.getFieldValue(6), card.getFieldValue(7), card.getFieldValue(8),
                        copyMediaFile(srcPath, dstPath, card.getMediaName(0)),
                        copyMediaFile(srcPath, dstPath, card.getMediaName(1)),
                        copyMediaFile(srcPath, dstPath, card.getMediaName(2)),
                        copyMediaFile(srcPath, dstPath, card.getMediaName(3)),
                        copyMediaFile(srcPath, dstPath, card.getMediaName(4)),
                        copyMediaFile(srcPath, dstPath, card.getRawField(0)),
                        copyMediaFile(srcPath, dstPath, card.getRawField(1)),
                        copyMediaFile(srcPath, dstPath, card.getRawField(2)),
                        copyMediaFile(srcPath, dstPath, card.getRawField(3)),
                        copyMediaFile(srcPath, dstPath, card.getRawField(4)),
                        card.getNote(), card.getQuestionText(), card.getAnswerText(),
                        card.getFieldRaw(0), card.getFieldRaw(1), card.getFieldRaw(2), card.getFieldRaw(3),
                        card.joinEntries(0), card.joinEntries(1), card.joinEntries(2), card.joinEntries(3),
                        card.getScheduleKey(0), card.isNewCard(), 0, card.getMediaCount(0),
                        card.getCorrectCount(0), card.getDupCount(0),card.getDueDays(0),
                                card.getDifficulty(0), card.getStability(0), card.getFieldRank(0),
                        card.getScheduleKey(1), 0, card.getMediaCount(1),
                        card.getCorrectCount(1), card.getDupCount(1),card.getDueDays(1),
                                card.getDifficulty(1), card.getStability(1), card.getFieldRank(1),
                        card.getScheduleKey(2), 0, card.getMediaCount(2),
                        card.getCorrectCount(2), card.getDupCount(2), card.getDueDays(2),
                                card.getDifficulty(2), card.getStability(2), card.getFieldRank(2),
                        card.getScheduleKey(3), 0, card.getMediaCount(3),
                        card.getCorrectCount(3), card.getDupCount(3),card.getDueDays(3),
                                card.getDifficulty(3), card.getStability(3), card.getFieldRank(3),
                        0), true);
            }
            // All inserts share one database transaction, marked successful and always ended.
            try {
                settings.getDatabase2().setTransactionSuccessful();
            } finally {
                settings.getDatabase2().endTransaction();
            }
            destination.endBulkEdit(true, true);

            // A move then passes the original cards to the source deck's putCard in a second
            // transaction and updates that deck.
            if(actionIndex == 2) {
                target.beginBulkEdit();
                settings.getDatabase2().beginTransaction();
                for(CardItem card: cards) {
                    target.putCard(card, true);
                }
                try {
                    settings.getDatabase2().setTransactionSuccessful();
                } finally {
                    settings.getDatabase2().endTransaction();
                }
                target.endBulkEdit(true, false);
                DeckUtils.updateDeck(target, true);
            }

            settings.saveAll();
        }
        else if(itemKey.equals("Show All")) {
            listing.setFilterText(null);
            listing.setFilterMode(0);
            searchBox.setText(null);
            searchBox.setHint(null);
        }
        else if(itemKey.startsWith("Show Category ")) {
            // The key's 1-based number becomes a zero-based category index for the filter step. An
            // "Unassigned" item without data is added after the deck's categories.
            categoryFilter = utils.parseIndex(itemKey.substring(itemKey.length() - 1)) - 1;
            ArrayList<Category> categories = getTargetDeck().getCategories(categoryFilter);
            ScreenDef view = (ScreenDef)settings.getSettingItems().get("Filter Category");
            view.clearSection(0);
            for(Category category: categories) {
                view.addItemFull(0, "Filter Category", category.getName(), "Button", null, 0, null, null, null, false, 0, category);
            }
            view.addItem(0, "Filter Category", "Unassigned", "Button", null);
            utils.putArgs(view, itemListener);
            utils.startScreen(screen, ScreenActivity.class);
            return;
        }
        else if(itemKey.equals("Filter Category")) {
            // Filter mode 1 matches on category index and id; "Unassigned" has no data and matches
            // with type 0. The hint shows the category and label, since the search text is
            // cleared.
            listing.setFilterMode(1);
            listing.setMatchValue(categoryFilter);
            Category category = (Category)item.getData();
            listing.setMatchType(category == null ? 0 : category.getCategoryId());
            listing.setFilterText(null);
            searchBox.setText(null);
            searchBox.setHint(String.format(Locale.US, "%s: %s", utils.translate("Category " + (categoryFilter + 1)), item.getLabel()));
        }
        else if(itemKey.startsWith("Show Status")) {
            categoryFilter = utils.parseIndex(itemKey.substring(itemKey.length() - 1)) - 1;
            // A negative parse result is clamped to 0, while "Show Status 2" gives index 1. The
            // menu depends on the scheduler: known-only, type other than 3, or type 3.
            if(categoryFilter < 0) categoryFilter = 0;
            ScreenDef view = (ScreenDef)settings.getSettingItems().get(deck.getScheduler().isKnownOnly()
                    ? "Filter Status Known" : deck.getScheduler().getType() != 3
                    ? "Filter Status" : "Filter Status SR");
            utils.putArgs(view, itemListener);
            utils.startScreen(screen, ScreenActivity.class);
            return;
        }
        else if(itemKey.equals("Filter Status")) {
            listing.setFilterMode(2);
            // Labels map to match types: Pending 0, New 1, Exclude 3, and Active or any other
            // label 2. Known-only schedulers then use Known 3 and everything else 0.
            listing.setMatchType(item.getLabel().equals("Pending") ? 0
                    : item.getLabel().equals("New") ? 1 : item.getLabel().equals("Exclude") ? 3 : 2);
            if(deck.getScheduler().isKnownOnly()) listing.setMatchType(item.getLabel().equals("Known") ? 3 : 0);
            listing.setMatchIndex(categoryFilter);
            listing.setFilterText(null);
            searchBox.setText(null);
            // With a single status the hint has no number; otherwise it shows the 1-based status
            // index.
            searchBox.setHint(statusCount == 1 ? String.format(Locale.US, "%s: %s", utils.translate("Status"),
                    utils.translate(item.getLabel())) : String.format(Locale.US, "%s %d: %s",
                    utils.translate("Status"), categoryFilter + 1, utils.translate(item.getLabel())));
        }
        else if(itemKey.equals("Show Flagged")) {
            listing.setFilterMode(3);
            listing.setMatchType(1);
            listing.setFilterText(null);
            searchBox.setText(null);
            searchBox.setHint(utils.translate("Flagged"));
        }
        else if(itemKey.equals("Show Excluded")) {
            listing.setFilterMode(14);
            listing.setMatchType(1);
            listing.setMatchIndex(0);
            listing.setFilterText(null);
            searchBox.setText(null);
            searchBox.setHint(utils.translate("Excluded"));
        }
        else if(itemKey.equals("Cards to Study")) {
            listing.setFilterMode(8);
            listing.setFilterText(null);
            searchBox.setText(null);
            searchBox.setHint(utils.translate("Cards to Study"));
        }
        else if(itemKey.equals("with Notes")) {
            listing.setFilterMode(9);
            listing.setFilterText(null);
            searchBox.setText(null);
            searchBox.setHint(utils.translate("with Notes"));
        }
        else if(itemKey.equals("Duplicates")) {
            ScreenDef dupMenu = (ScreenDef)settings.getSettingItems().get("Filter Duplicates");
            dupMenu.clearSection(0);
            int dupCount = deck.getDuplicateCount();
            // At most five duplicate entries are offered, one per text field, even when the deck
            // reports more.
            if(dupCount > 5) dupCount = 5;
            for(int index = 1; index <= dupCount; ++index) {
                dupMenu.addItem(0, "Duplicates " + index, "Text " + index, "Button", null);
            }
            utils.putArgs(dupMenu, itemListener);
            utils.startScreen(screen, ScreenActivity.class);
            return;
        }
        else if(itemKey.startsWith("Duplicates ")) {
            int dupIndex = utils.parseIndex(itemKey.substring(itemKey.length() - 1));
            int index = dupIndex - 1;
            // Locks are cleared, then every ordered pair of cards is compared on field N-1
            // ignoring case, and both cards of a match are locked for filter mode 11. n cards take
            // n² comparisons, so 1,000 cards need about a million.
            for(CardItem card1: deck.getCards()) card1.setLocked(false);
            for(CardItem card1: deck.getCards()) {
                for(CardItem card2: deck.getCards()) {
                    if((card1 != card2) && (card1.getFieldValue(index) != null) && (card2.getFieldValue(index) != null)
                            && (card1.getFieldValue(index).equalsIgnoreCase(card2.getFieldValue(index)))) {
                        card1.setLocked(true);
                        card2.setLocked(true);
                    }
                }
            }
            listing.setFilterMode(11);
            listing.setFilterText(null);
            searchBox.setText(null);
            searchBox.setHint(utils.translate("Duplicates") + ": " + utils.translate("Text " + dupIndex));
        }

        // Common ending for actions that do not return early: refresh on restart, report success,
        // close the menu.
        needsRefresh = true;
        utils.setResultOk(true);
        screen.finish();
    }

    private Deck2 getTargetDeck() {
        // Decks of type 3 act through their first source deck for categories and bulk changes.
        if(deck.getDeckType() == 3) return deck.getSourceDecks().get(0);
        return deck;
    }

    public String getItemSummary(MenuItem item, Deck2 deck1, Deck2 deck2) {
        return null;
    }

    public String getItemDetail(MenuItem item) {
        return null;
    }

    public String validateOption(MenuItem option, String value) {
        return null;
    }

    public String getOptionValue(MenuItem option) {
        String optionKey = option.getKey();
        // Returns the current value as the same string onOptionChosen parses, so each menu row
        // shows what is stored; keys not handled here give null.
        if((!optionKey.equals("Order By")) && (!optionKey.equals("When \"Order By\" set to:"))) {
            if(optionKey.startsWith("Show Side ")) {
                int sideNumber = utils.parseIndex(optionKey.substring(optionKey.length() - 1));
                int sideIndex = sideNumber - 1;
                return deck.isSideVisible(deck.getSortIndex(), sideIndex) ? "YES" : "NO";
            }
            else if(optionKey.equals("Group By Category")) {
                return deck.getGroupIndex() == 0 ? "Off" : "" + deck.getGroupIndex();
            }
            else if(optionKey.equals("Reverse Order")) {
                return deck.isReversed() ? "YES" : "NO";
            }
            else if(optionKey.equals("Remember Order By")) {
                return deck.isRememberOrder() ? "YES" : "NO";
            }
            else if(optionKey.equals("Font Size")) {
                return prefs.getFontSizeIndex() == 1 ? "Small" : "Medium";
            }
            else if(optionKey.equals("Show in Columns")) {
                return prefs.isShowInColumns() ? "YES" : "NO";
            }
            else if(optionKey.equals("Category Action")) {
                int mode = settings.charCount;
                return (mode == 0) ? "Replace" : ((mode == 1) ? "Add" : "Remove");
            }
            else if(optionKey.startsWith("Clear Stat ")) {
                int statIndex = utils.parseIndex(optionKey.substring(optionKey.length() - 1));
                return clearStatFlags[statIndex] ? "YES" : "NO";
            }
            else {
                return null;
            }
        }
        else {
            // Sort index 0 reads "Card Order", any other n reads "Side n", matching the list items
            // built in showListMenu.
            return deck.getSortIndex() == 0 ? "Card Order" : "Side "
                    + deck.getSortIndex();
        }
    }

    public ArrayList getOptionChoices(MenuItem option) {
        String optionKey = option.getKey();
        if(optionKey.equals("Group By Category")) {
            Deck2 targetDeck = getTargetDeck();
            // Offers "Off" plus one entry per category, up to four: 2 categories give Off, 1, 2,
            // and 6 give Off and 1 to 4.
            int categoryCount = targetDeck.getCategoryCount();
            if(categoryCount == 0) {
                return utils.listOf("Off");
            }
            if(categoryCount == 1) {
                return utils.listOf("Off", "1");
            }
            if(categoryCount == 2) {
                return utils.listOf("Off", "1","2");
            }
            if(categoryCount == 3) {
                return utils.listOf("Off", "1","2", "3");
            }
            return utils.listOf("Off", "1","2", "3", "4");
        }
        else if(optionKey.equals("Font Size")) {
            return utils.listOf("Small", "Medium");
        }
        else if(optionKey.equals("Category Action")) {
            return utils.listOf("Replace", "Add", "Remove");
        }
        else {
            return null;
        }
    }

    /**
     * Each ScreenDef is registered under its key; addHeader opens sections in order and addItem's
     * first argument picks the section. Sections that depend on the deck are left empty here and
     * filled each time a menu opens.
     */
    private void buildMenus() {
        ScreenDef list;
        HashMap<String,ScreenDef> items = settings.getSettingItems();
        // "View" exists once this has run, so further calls change nothing.
        if(items.containsKey("View")) return;

        list = new ScreenDef("List", "List", "Help: List", "Modal Done", null);
        items.put(list.getKey(), list);

        // Section 0 (under "Order By") is filled with the sort items in showListMenu; items ending
        // in "Screen: X" name another key registered here.
        list.addHeader("Order By", null);
        list.addHeader("", null);
        list.addItem(1, "Set Sides to Show", null, "Button w Arrow", "Screen: Sides to Show");
        list.addHeader("", null);
        list.addItem(2, "Group By Category", null, "Value 1", "List");
        list.addItem(2, "Reverse Order", null, "Bool", null);
        list.addItem(2, "Remember Order By", null, "Bool", null);
        list.addHeader("", null);
        list.addItem(3, "Font Size", null, "Value 1", "List");
        list.addItem(3, "Show in Columns", null, "Bool", null);

        list = new ScreenDef("List Tocfl", "List", null, "Modal Done", null);
        items.put(list.getKey(), list);
        list.addHeader("", null);
        list.addItem(0, "Font Size", null, "Value 1", "List");
        list.addItem(0, "Show in Columns", null, "Bool", null);

        list = new ScreenDef("List Tocfl no sic", "List", null, "Modal Done", null);
        items.put(list.getKey(), list);
        list.addHeader("", null);
        list.addItem(0, "Font Size", null, "Value 1", "List");

        // Both sections are filled per deck in showListMenu: the sort choices and one switch per
        // side.
        list = new ScreenDef("Sides to Show", null, null, "Help: List", null);
        items.put(list.getKey(), list);
        list.addHeader("When \"Order By\" set to:", null);
        list.addHeader("Show the following sides:", null);

        list = new ScreenDef("View", "View | Card List", "None", "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader("", null);
        list.addHeader("", null);
        list.addItem(1, "Other Deck", null, "Button w Arrow", null);
        list.addItem(1, "Statistics", null, "Button w Arrow", null);

        list = new ScreenDef("Other Deck", "Select Deck", "None", "Modal Done", utils.translate("Select"));
        items.put(list.getKey(), list);
        list.addHeader(null, null);

        list = new ScreenDef("Mode in Normal", "Mode", "None", "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader("", null);
        list.addItem(0, "Multi-Select", null, "Button", null);

        // Sections 2 and 3 start empty and get category, status, flag, notes and statistics
        // actions in showModeMenu.
        list = new ScreenDef("Mode in Multi", "Mode", "None", "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader(null, null);
        list.addItem(0, "Normal Mode", null, "Button", null);
        list.addItem(0, "Select All", null, "Button", null);
        list.addHeader("Multi-Card Action", null);
        list.addItem(1, "Copy Cards", null, "Button w Arrow", null);
        list.addItem(1, "Move Cards", null, "Button w Arrow", null);
        list.addHeader("", null);
        list.addHeader("", null);

        list = new ScreenDef("Set Status Detail", "Set Status X", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader(null, null);

        list = new ScreenDef("Clear Statistics Menu", "Clear Statistics", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader(null, null);
        list.addHeader("", null);
        list.addItem(1, "Clear Statistics", null, "Button", null);

        list = new ScreenDef("Set Flag Menu", "Set Flag", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader(null, null);
        list.addItem(0, "Set Flag", null, "Button", null);
        list.addItem(0, "Clear Flag", null, "Button", null);

        list = new ScreenDef("Clear Notes Menu", "Clear Notes", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader("", null);
        list.addItem(0, "Clear Notes", null, "Button", null);

        // The fixed "Clear Category" item has no data, which "Category for Mode" reads as a clear
        // request.
        list = new ScreenDef("Set Category X", "Category X", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader("Assign Cards to Category", null);
        list.addItem(0, "Category Action", "Action", "Value 1", "List");
        list.addHeader("", null);
        list.addHeader("", null);
        list.addItem(2, "Category for Mode", "Clear Category", "Button", null);

        list = new ScreenDef("Choose Deck for Copy/Move", "Copy or Move", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader("Select deck to copy/move cards to", null);

        // Starts empty because showFilterMenu clears and rebuilds it every time it opens.
        list = new ScreenDef("Filter w Cat 1234", "Filter", "None", "Modal Cancel", null);
        items.put(list.getKey(), list);

        list = new ScreenDef("Filter Category", "Show Category", null, null, null);
        items.put(list.getKey(), list);
        list.addHeader("Filter on Category", null);

        list = new ScreenDef("Filter Status", "Show Status", null, null, null);
        items.put(list.getKey(), list);
        list.addHeader("Filter on Status", null);
        list.addItem(0, "Filter Status", "Active", "Button", null);
        list.addItem(0, "Filter Status", "Exclude", "Button", null);

        list = new ScreenDef("Filter Status Known", "Show Status", null, null, null);
        items.put(list.getKey(), list);
        list.addHeader("Filter on Status", null);
        list.addItem(0, "Filter Status", "Unknown", "Button", null);
        list.addItem(0, "Filter Status", "Known", "Button", null);

        list = new ScreenDef("Filter Status SR", "Show Status", null, null, null);
        items.put(list.getKey(), list);
        list.addHeader("Filter on Status", null);
        list.addItem(0, "Filter Status", "Pending", "Button", null);
        list.addItem(0, "Filter Status", "New", "Button", null);
        list.addItem(0, "Filter Status", "Active", "Button", null);
        list.addItem(0, "Filter Status", "Exclude", "Button", null);

        list = new ScreenDef("Filter Duplicates", "Duplicates", null, "Modal Cancel", null);
        items.put(list.getKey(), list);
        list.addHeader(null, null);
    }

    private boolean isColumnLayout() {
        // Columns need the preference on and the deck not Tocfl level 3.
        return (prefs.isShowInColumns()) && (!restrictedTocfl) ? true : false;
    }

    private void showNoCardsMessage() {
        String msg = "No cards selected.";
        utils.showMessage(null, msg, 1, null);
    }

    private boolean hasSingleSource() {
        // True for any deck other than type 3, and for type 3 decks with exactly one source.
        return (deck.getDeckType() != 3) || (deck.getSourceDecks().size() == 1);
    }

    private boolean isTocflEnglish() {
        return utils.getIntPref("TocflIsEnglish") != 0;
    }

    private void setTocflEnglish(boolean english) {
        utils.setIntPref("TocflIsEnglish", english ? 1 : 0);
    }

    private Button createToggleButton(boolean english) {
        Button button = utils.createButton(this, english ? "E" : "C", false, 24, -1, 0, 0, 0, 0, 9);
        button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { toggleLanguage(); }
            });
        return button;
    }

    private void toggleLanguage() {
        // Flips the language, stores it in the preference, and reruns the current search so the
        // list follows at once.
        boolean english = !englishMode;
        englishMode = english;
        tocflFilter = english;
        setTocflEnglish(english);
        updateToggleLabel();
        onSearchChanged(searchBox.getText());
    }

    private void updateToggleLabel() {
        tocflToggle.setText(englishMode ? "E" : "C");
    }

    private void showListMenu() {
        // Rebuilds the sort items in both menus and one side switch per side, matching the deck's
        // current side count.
        int sideCount = deck.getSideCount();
        ScreenDef listMenu = (ScreenDef)settings.getSettingItems().get("List");
        listMenu.clearSection(0);
        listMenu.addItem(0, "Card Order", "Card Order | Card List", "List Item", null);
        for(int index = 1; index <= sideCount; index++) {
            listMenu.addItem(0, "Side " + index, null, "List Item", null);
        }
        // Grouping is disabled for combination decks with several sources.
        listMenu.findItem("Group By Category").setDisabled(!hasSingleSource());

        ScreenDef sidesMenu = (ScreenDef)settings.getSettingItems().get("Sides to Show");
        sidesMenu.clearSection(0);
        sidesMenu.addItem(0, "Card Order", "Card Order | Card List", "List Item", null);
        for(int index = 1; index <= sideCount; index++) {
            sidesMenu.addItem(0, "Side " + index, null, "List Item", null);
        }
        sidesMenu.clearSection(1);
        for(int index = 1; index <= sideCount; index++) {
            sidesMenu.addItem(1, "Show Side " + index, "Side" + index, "Bool", null);
        }

        ScreenDef defaultMenu = (ScreenDef)settings.getSettingItems().get("List");
        // Tocfl decks use a shorter menu: levels below 3 get "List Tocfl", others the variant
        // without "Show in Columns".
        ScreenDef menu = deck.isTocfl ? (ScreenDef)settings.getSettingItems().get(deck.getTocflLevel() < 3 ? "List Tocfl" : "List Tocfl no sic") : defaultMenu;
        utils.putArgs(menu, itemListener);
        utils.showModal(this, ScreenActivity.class);
    }

    private void showViewMenu() {
        ScreenDef menu = (ScreenDef)settings.getSettingItems().get("View");
        menu.clearSection(0);
        if(!noCategories) {
            if(hasSingleSource()) {
                int categoryCount = getTargetDeck().getCategoryCount();
                // Offers one more category row than exist while under four: 2 categories give 3
                // rows, 4 give 4.
                int rowCount = categoryCount < 4 ? categoryCount + 1 : categoryCount;
                for(int index = 1; index <= rowCount; index++) {
                    menu.addItem(0, "View Category " + index, null, "Button w Arrow", null);
                }
            }
            else {
                // Multi-source decks get a single "View Category" item with true in the flag
                // position.
                menu.addItemFull(0, "View Category", null, "Button w Arrow", null, 0, null, null, null, true, 0, null);
            }
        }
        // Filter modes 4 to 7, read from a new listing of the deck, together with another deck
        // being shown, disable menu.itemAt(1, 0).
        boolean filtered = (deck.createListing().getFilterMode() == 4) || (deck.createListing().getFilterMode() == 5)
                || (deck.createListing().getFilterMode() == 6) || (deck.createListing().getFilterMode() == 7);
        menu.itemAt(1, 0).setDisabled(otherDeck || filtered);
        utils.putArgs(menu, itemListener);
        utils.showModal(this, ScreenActivity.class);
    }

    private void showModeMenu() {
        ScreenDef menu;
        // The multi-select menu is rebuilt each time it opens, since categories, statuses, notes
        // and the checked count can change.
        if(multiSelect) {
            menu = (ScreenDef)settings.getSettingItems().get("Mode in Multi");
            Deck2 target = getTargetDeck();
            int categoryCount = target.getCategoryCount();
            menu.clearSection(2);
            if(categoryCount != 0) {
                for(int index = 1; index <= categoryCount; index++) {
                    menu.addItem(2, "Set Category " + index, null, "Button w Arrow", null);
                }
            }
            else {
                // A deck with no categories still shows one "Set Category 1" item, with true in
                // the flag position.
                menu.addItemFull(2, "Set Category 1", null, "Button w Arrow", null, 0, null, null, null, true, 0, null);
            }

            menu.clearSection(3);
            if(statusCount == 0) statusCount = target.getStatusCount();
            // One status gives a single unnumbered item (Dir 0); otherwise items are added for 1
            // up to the count, with at most four.
            if(statusCount == 1) {
                menu.addItem(3, "Set Status Dir 0", "Set Status", "Button w Arrow", null);
            }
            else {
                menu.addItem(3, "Set Status Dir 1", utils.translate("Set Status") + " 1", "Button w Arrow", null);
                if(statusCount >= 2) menu.addItem(3, "Set Status Dir 2", utils.translate("Set Status") + " 2", "Button w Arrow", null);
                if(statusCount >= 3) menu.addItem(3, "Set Status Dir 3", utils.translate("Set Status") + " 3", "Button w Arrow", null);
                if(statusCount >= 4) menu.addItem(3, "Set Status Dir 4", utils.translate("Set Status") + " 4", "Button w Arrow", null);
            }
            menu.addItem(3, "Set Flag Menu", "Set Flag", "Button w Arrow", "Screen: Set Flag Menu");
            // "Clear Notes" is added only when at least one card has a note.
            for(CardItem card: deck.getCards()) {
                if(card.getNote() != null) {
                    menu.addItem(3, "Clear Notes Menu", "Clear Notes", "Button w Arrow", "Screen: Clear Notes Menu");
                    break;
                }
            }
            menu.addItem(3, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
            menu.findItem("Copy Cards").setDisabled(deck.isMultiSource());
            menu.findItem("Move Cards").setDisabled(deck.isMultiSource());

            // Counts checked cards now; the bulk actions later rely on this count, and the header
            // shows it as "(N cards selected)".
            selectedCount = 0;
            for(CardItem card: deck.getCards()) {
                if(card.isVisible()) selectedCount++;
            }
            menu.getGroup(1).setHeader(String.format(Locale.US, "%s\n(%s)", utils.translate("Multi-Card Action"),
                    selectedCount == 1 ? utils.translate("1 card selected") : String.format(utils.translate("%d cards selected"), selectedCount)));
        }
        else {
            menu = (ScreenDef)settings.getSettingItems().get("Mode in Normal");
            boolean singleSource = hasSingleSource();
            // Multi-select is disabled for combination decks with several sources, and the footer
            // says why.
            menu.itemAt(0, 0).setDisabled(!singleSource);
            menu.getGroup(0).setFooter(singleSource
                    ? "\n\"Multi-Select\" mode allows you to copy/move cards across decks.  It can also be used to update the category, status and flag of multiple cards at once. || Multi Select Footer"
                    : "\nMulti-select mode is not available for combination decks with more than one source deck.\n\nYou can view other deck listings by tapping View : Other Deck.");
        }
        utils.putArgs(menu, itemListener);
        utils.showModal(this, ScreenActivity.class);
    }

    private void showFilterMenu() {
        ScreenDef menu = (ScreenDef)settings.getSettingItems().get("Filter w Cat 1234");
        // The filter menu is cleared and rebuilt on each opening; what it offers depends on the
        // settings flags and the deck type.
        menu.clear();
        menu.addHeader("", null);
        // "Clear Filter" is disabled when there is no search text and filter mode is 0.
        menu.addItem(-1, "Show All", "Clear Filter", "Button", null).setDisabled((listing.getFilterText() == null) && (listing.getFilterMode() == 0));
        menu.addHeader("", null);
        menu.addItem(-1, "Show Flagged", "Flagged", "Button", null);
        if((settings.getPreferences().isSimpleStatus()) || (deck.isTocfl)) {
            menu.addItem(-1, "Show Excluded", "Excluded", "Button", null);
        }
        menu.addItem(-1, "with Notes", null, "Button", null);
        if((settings.advancedFilters) || (settings.studyFilter)) {
            menu.addItem(-1, "Cards to Study", settings.applyToAllDecks2 ? "Cards to Include" : null, "Button", null);
        }
        if((settings.advancedFilters) && (!deck.isTocfl)) {
            menu.addHeader("", null);
            int categoryCount = deck.getCategoryCount();
            if(categoryCount != 0) {
                for(int index = 1; index <= categoryCount; index++) {
                    MenuItem categoryItem = menu.addItem(-1, "Show Category " + index, "Category " + index, "Button w Arrow", null);
                    if(!hasSingleSource()) categoryItem.setDisabled(true);
                }
            }
            else {
                menu.addItemFull(-1, "Show Category 1", "Category 1", "Button w Arrow", null, 0, null, null, null, true, 0, null);
            }
        }
        if((!settings.getPreferences().isSimpleStatus()) && (!deck.isTocfl)) {
            menu.addHeader("", null);
            if(statusCount == 0) statusCount = deck.getStatusCount();
            // Several statuses give one numbered item each, unless applyToAllDecks is set; one
            // status gives the unnumbered "Show Status".
            if((statusCount != 1) && (!settings.applyToAllDecks)) {
                for(int index = 1; index <= statusCount; index++) {
                    menu.addItem(-1, "Show Status " + index, "Status " + index, "Button w Arrow", null);
                }
            }
            else {
                menu.addItem(-1, "Show Status", "Status", "Button w Arrow", null);
            }
        }
        if((settings.advancedFilters) && (!deck.isTocfl)) {
            menu.addHeader("", null);
            menu.addItem(-1, "Duplicates", null, "Button w Arrow", null);
        }
        utils.putArgs(menu, itemListener);
        utils.showModal(this, ScreenActivity.class);
    }

    private class CardListView extends ListView {
        /**
         * Up to five zero-based side indexes in display order, filled by getCount, with
         * visibleSideCount entries in use.
         */
        private int[] sideIndexes;
        private int visibleSideCount;
        private View.OnClickListener checkClick;
        private RowClickListener rowListener;
        private DeleteCounter actionBar;
        private FooterView footerView;

        private boolean selectMode;
        private boolean pickMode;

        /**
         * Row picked first in pick mode, or -1 while none is picked.
         */
        private int pendingRow;
        private Context ctx;

        public boolean isSelectMode() {
            return selectMode;
        }

        public boolean isPickMode() {
            return pickMode;
        }

        public int getPendingRow() {
            return pendingRow;
        }

        public void refreshRows() {
            // Every reset of the data drops any half-done pick.
            pendingRow = -1;
            ((BaseAdapter)getAdapter()).notifyDataSetChanged();
        }

        public void setSelectMode(boolean value) {
            selectMode = value;
        }

        public void setPickMode(boolean value) {
            pickMode = value;
        }

        public void setHeaders(FooterView top, DeleteCounter bottom) {
            footerView = top;
            actionBar = bottom;
        }

        public CardListView(Context context, boolean normalMode, RowClickListener rowListener) {
            super(context);
            sideIndexes = new int[5];
            ctx = context;
            this.rowListener = rowListener;
            // The checkbox is a child of its row, so the row's list position comes from the parent
            // view.
            checkClick = new View.OnClickListener() {
                public void onClick(View v) {
                    ViewGroup row = (ViewGroup)v.getParent();
                    int rowIndex = getPositionForView(row);
                    toggleRowCheck(rowIndex, row);
                }
            };
            pendingRow = -1;
            setAdapter(new CardAdapter());

            setOnItemClickListener(new OnItemClickListener() {
                    @Override public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                        onRowTapped(position, (ViewGroup)v);
                    }
                });
            // Without normalMode no long-press listener is set, so a long press falls back to the
            // list's default handling.
            if(normalMode) {
                setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
                        return onRowLongPressed(position, (ViewGroup)v);
                    }
                });
            }

            setBackgroundColor(Color.TRANSPARENT);
            setCacheColorHint(Color.WHITE);
            setDivider(new ColorDrawable(settings.getPreferences().getTheme().getTintColor()));
            setDividerHeight(1);
            setFastScrollEnabled(true);
        }

        private void toggleRowCheck(int position, ViewGroup row) {
            CheckBox check = (CheckBox)row.getChildAt(0);

            // Copies the checkbox state into the card's visible flag; in select mode it then
            // counts every checked card for the footer.
            listing.fillRowInfo(position, cellHolder);
            cellHolder.card.setVisible(check.isChecked());
            if(selectMode) {
                int checkedCount = 0;
                for(CardItem card: deck.getCards()) {
                    if(card.isVisible()) checkedCount++;
                }
                actionBar.setDeleteCount(checkedCount);
            }

            // range mode: first tap marks the start, second tap applies its state to the whole range
            if((rangeSelecting) && (rangeStart == -1)) {
                rangeStart = position;
                rangeValue = cellHolder.card.isVisible();
                bottomBar.setBackgroundColor(0xFF802020);
            }
            else if(rangeSelecting) {
                int index1 = position > rangeStart ? rangeStart : position;
                int index2 = position > rangeStart ? position : rangeStart;
                for(int index = index1; index <= index2; index++) {
                    listing.fillRowInfo(index, cellHolder);
                    if(cellHolder.type == 0) {
                        cellHolder.card.setVisible(rangeValue);
                    }
                }
                cardList.refreshRows();
                bottomBar.setBackgroundColor(settings.getPreferences().getTheme().getToolbarTintColor());
                rangeStart = -1;
            }
        }

        private void onRowTapped(int position, ViewGroup row) {
            // A row tap in these modes flips the checkbox itself, since only a direct checkbox
            // click fires checkClick.
            if((selectMode) || (multiSelect)) {
                CheckBox check = (CheckBox)row.getChildAt(0);
                check.setChecked(!check.isChecked());
                toggleRowCheck(position, row);
            }
            else if(pickMode) {
                if(pendingRow == -1) {
                    pendingRow = position;
                    row.setBackgroundDrawable(utils.colorDrawable(0xFFFFF0C0));
                }
                else if(position == pendingRow) {
                    row.setBackgroundDrawable(utils.colorDrawable(Color.WHITE));
                    pendingRow = -1;
                }
                else {
                    TableRow tableRow = new TableRow(0, position, 0, null, null, null,
                            null, false, false, cellHolder.card, null);
                    rowListener.onRowClick(tableRow, false);
                    refreshRows();
                    pendingRow = -1;
                }
            }
            else {
                // Header rows are ignored. In basicMode the tap is reported as a long press, so it
                // follows the long-press path in onRowClick.
                listing.fillRowInfo(position, cellHolder);
                if(cellHolder.type != 0) return;
                TableRow tableRow = new TableRow(0, position, 0, null, null, null, null, false, false,
                        cellHolder.card, null);
                rowListener.onRowClick(tableRow, settings.basicMode);
            }
        }

        private boolean onRowLongPressed(int position, ViewGroup row) {
            if(!footerView.getInEdit()) {
                // Long presses do nothing in edit mode or multi-select and on header rows.
                if(multiSelect) return false;
                listing.fillRowInfo(position, cellHolder);
                if(cellHolder.type != 0) return false;
                TableRow tableRow = new TableRow(0, position, 0, null, null, null,
                        null, false, false, cellHolder.card, null);
                rowListener.onRowClick(tableRow, true);
                return true;
            }
            return false;
        }

        private class CardAdapter extends BaseAdapter {
            @Override public boolean isEnabled(int position) {
                // Header rows (type other than 0) cannot be tapped.
                listing.fillRowInfo(position, cellHolder);
                return cellHolder.type != 0 ? false : true;
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return 0;
            }

            public int getViewTypeCount() {
                return 1;
            }

            public int getItemViewType(int position) {
                return 0;
            }

            @Override public int getCount() {
                // Works out the side order on each count request: the sort side first (sort index
                // n puts side n-1 first), then the remaining shown sides. With sort 2 and sides 0,
                // 1, 3 shown the order is [1, 0, 3]; getView uses this result.
                int skipSide = -1;
                visibleSideCount = 0;
                if(deck.getSortIndex() >= 1) {
                    skipSide = deck.getSortIndex() - 1;
                    sideIndexes[visibleSideCount++] = skipSide;
                }
                for(int index = 0; index < 5; index++) {
                    if((index != skipSide) && (deck.isSideVisible(deck.getSortIndex(), index))) {
                        sideIndexes[visibleSideCount++] = index;
                    }
                }

                return listing.getRowCount();
            }

            private void bindSide(Deck2 formatDeck, CardItem card, int sideIndex, TextView view) {
                if(!deck.hasLanguageToggle) {
                    String fieldText = "";

                    // The scheduler's front side is 1-based, so side index 0 matches front side 1
                    // and shows the card's cached tag.
                    if(card.getDeck().getScheduler().getFrontSide() == sideIndex + 1) {
                        fieldText = card.getCachedTag();
                    }
                    else if(card.getFieldValue(sideIndex) != null) {
                        fieldText = card.getFieldText(sideIndex);
                    }
                    else if(card.getMediaName(sideIndex) != null) {
                        fieldText = "(picture)";
                    }
                    else if(card.getRawField(sideIndex) != null) {
                        fieldText = "(sound)";
                    }
                    else if((settings.applyToAllDecks) && (sideIndex == 0) && (card.getFieldValue(0) == null)) {
                        fieldText = card.getFieldText(1);
                    }

                    view.setText(fieldText);
                }
                else {
                    VocabHelper.setCellText(formatDeck, card, sideIndex, view);
                }
            }

            @SuppressWarnings("deprecation")
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                Theme theme;
                // Each row view is built new on every call; convertView is not used.
                listing.fillRowInfo(position, cellHolder);

                int rowHeight;
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                theme = settings.getPreferences().getTheme();

                if(cellHolder.type == 1) {
                    // Header rows are 36 dp high with the header text on the section colour.
                    rowHeight = 36;
                    TextView label = utils.createLabel(ctx, "", false, 22, theme.getSectionHeaderTextColor(), 0, 16, true);
                    row.addView(label, utils.layoutParams(-1, -1, 0, 18, 0));
                    row.setBackgroundColor(theme.getSectionHeaderColor());
                    label.setText(cellHolder.header);
                }
                else {
                    row.setBackgroundDrawable(utils.colorDrawable(theme.getRowColor()));
                    CardItem card = cellHolder.card;
                    // Card rows without a card are drawn as an empty 60 dp row.
                    if(card == null) {
                        row.setLayoutParams(new AbsListView.LayoutParams(-1, utils.dp(60)));
                        return row;
                    }

                    if((selectMode) || (multiSelect)) {
                        CheckBox check = new CheckBox(ctx);
                        check.setFocusable(false);
                        check.setOnClickListener(checkClick);
                        row.addView(check, -2, -1);
                        if(card.isVisible()) check.setChecked(true);
                    }

                    // Sides are stacked when columns are off and more than one side is shown. Font
                    // index 0 gives 29 px text and 39 per side, so three sides make 3 × 39 + 15 =
                    // 132 dp.
                    boolean stackedMode = !isColumnLayout() && visibleSideCount != 1;
                    int textSize = (prefs.getFontSizeIndex() == 0) ? 29 : 25;
                    int sideHeight;
                    if(!stackedMode) {
                        // Column rows are 60 dp at font index 0 or 50 otherwise, plus 5 when
                        // applyToAllDecks is set.
                        rowHeight = (prefs.getFontSizeIndex() != 0 ? 50 : 60) + (settings.applyToAllDecks ? 5 : 0);
                        sideHeight = 0;
                    }
                    else {
                        sideHeight = textSize + 10;
                        rowHeight = visibleSideCount * sideHeight + 15;
                    }
                    int leftMargin = stackedMode ? 18 : 8;
                    // The selected card is drawn in the active text colour.
                    int textColor = card == listing.getSelectedCard() ? theme.getActiveCardTextColor()
                            : theme.getEffectiveRowColor();
                    if(!stackedMode) {
                        for(int index = 0; index < visibleSideCount; index++) {
                            int side = sideIndexes[index];

                            // Images are requested at most 500 wide in columns and 200 when
                            // stacked, at the row height.
                            Bitmap image = card.loadImage(side, 500, rowHeight);
                            TextView label;
                            if(image == null) {
                                label = utils.createTextField(ctx, "", false, textSize, textColor, 0, 16, false, true);
                                bindSide(deck, card, side, label);
                                row.addView(label, utils.layoutParams(0, -1, 1, (index == 0 ? leftMargin : 0) + 10, 10));
                                // With applyToAllDecks, sides 0 and 1 use the arabicTypeface font
                                // at 1.4 times the size unless the deck's language name is
                                // "Intro".
                                if((settings.applyToAllDecks) && (side < 2)
                                        && (!utils.getLanguageName(deck.getLanguageCode()).equals("Intro"))) {
                                    label.setTypeface(settings.arabicTypeface);
                                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * 1.4f);
                                }
                            }
                            else if(card.getFieldValue(side) != null) {
                                LinearLayout layout = new LinearLayout(ctx);
                                layout.setOrientation(LinearLayout.HORIZONTAL);
                                row.addView(layout, utils.layoutParams(0, -1, 1, (index == 0 ? leftMargin : 0) + 10, 10));

                                label = utils.createTextField(ctx, "", false, textSize, textColor, 0, 16, false, true);
                                bindSide(deck, card, side, label);
                                layout.addView(label, utils.layoutParamsDetailed(0, -1, 1, 0, 8, 0, 0));

                                // A side with text and an image shows the text, then the image in
                                // a square of row height minus 10; images 30 high get 10 margins,
                                // others 3.
                                int imageWidth = rowHeight - 10;
                                ImageView imageView = new ImageView(ctx);
                                imageView.setImageBitmap(image);
                                layout.addView(imageView, utils.layoutParamsDetailed(imageWidth, -1,
                                        0, 0, 0, image.getHeight() == 30 ? 10 : 3, image.getHeight() == 30 ? 10 : 3));
                            }
                            else {
                                ImageView imageView = new ImageView(ctx);
                                imageView.setImageBitmap(image);
                                row.addView(imageView, utils.layoutParamsDetailed(0, -1,
                                        1, (index == 0 ? leftMargin : 0) + 10, 10, image.getHeight() == 30 ? 10 : 3, image.getHeight() == 30 ? 10 : 3));
                            }
                        }

                        // Language-toggle decks add a 32-wide tag column filled by VocabHelper for
                        // side 3.
                        if(deck.hasLanguageToggle) {
                            TextView tagView = utils.createTextField(ctx, "", false, 16, theme.getEffectiveTextColor(),
                                    0, 21, false, false);
                            VocabHelper.setCellText(deck, card, 3, tagView);
                            row.addView(tagView, utils.layoutParams(32, -1, 0, 0, 10));
                        }
                    }
                    else {
                        LinearLayout contentLayout = new LinearLayout(ctx);
                        contentLayout.setOrientation(LinearLayout.VERTICAL);
                        row.addView(contentLayout, utils.layoutParams(-2, -1, 1, leftMargin, 10));

                        for(int index = 0; index < visibleSideCount; index++) {
                            int side = sideIndexes[index];

                            Bitmap image = card.loadImage(side, 200, rowHeight);
                            TextView label;
                            if(image == null) {
                                label = utils.createTextField(ctx, "", false, textSize, textColor, 0, 16, false, true);
                                bindSide(deck, card, side, label);
                                contentLayout.addView(label, utils.layoutParamsDetailed(-1, sideHeight, 0, 0, 0, index == 0 ? 6 : 0, 0));
                            }
                            else if(card.getFieldValue(side) != null) {
                                LinearLayout layout = new LinearLayout(ctx);
                                layout.setOrientation(LinearLayout.HORIZONTAL);
                                contentLayout.addView(layout, utils.layoutParamsDetailed(-1, sideHeight, 0, 0, 0, index == 0 ? 6 : 0, 0));
                                label = utils.createTextField(ctx, "", false, textSize, textColor, 0, 16, false, true);
                                bindSide(deck, card, side, label);
                                layout.addView(label, utils.layoutParamsDetailed(0, -1, 1, 0, 8, 0, 0));
                                int imageWidth = rowHeight - 10;
                                ImageView imageView = new ImageView(ctx);
                                imageView.setImageBitmap(image);
                                layout.addView(imageView, utils.layoutParamsDetailed(imageWidth, -1,
                                        0, 0, 0, image.getHeight() == 30 ? 10 : 3, image.getHeight() == 30 ? 10 : 3));
                            }
                            else {
                                // Image-only sides shrink by the top margin so the side keeps its
                                // height.
                                int imageMargin = image.getHeight() == 30 ? 10 : 3;
                                ImageView imageView = new ImageView(ctx);
                                imageView.setImageBitmap(image);
                                contentLayout.addView(imageView, utils.layoutParamsDetailed(-1, sideHeight - imageMargin + 3,
                                        0, 0, 0, imageMargin, 1));
                            }
                        }

                        if(deck.hasLanguageToggle) {
                            TextView tagView = utils.createTextField(ctx, "", false, 16, theme.getEffectiveTextColor(),
                                    0, 21, false, false);
                            VocabHelper.setCellText(deck, card, 3, tagView);
                            row.addView(tagView, utils.layoutParams(32, -1, 0, 0, 10));
                        }
                    }

                    View rightPad = new View(ctx);
                    // A 12 dp blank strip ends every card row.
                    row.addView(rightPad, utils.dp(12), 0);
                }

                // The height worked out above is applied in dp to the whole row.
                row.setLayoutParams(new AbsListView.LayoutParams(-1, utils.dp(rowHeight)));
                return row;
            }
        }
    }

}
