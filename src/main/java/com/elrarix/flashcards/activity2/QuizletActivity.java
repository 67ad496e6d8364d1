/*
 * Lets the user browse Quizlet sets in one of five modes, picked by the navigation arguments that
 * onCreate reads: a start menu, a paged search, the user's own sets, favorites and classes, the
 * sets of one class, and the details of one set. Each network request runs on a new thread through
 * a Runnable task that calls QuizletApi and posts the HttpResponse to the main handler. There a
 * show method rebuilds the TableDef behind the table. Tapping a row opens a new instance of this
 * activity with new navigation arguments, so drilling down stacks activities. Options and login go
 * through shared ScreenDef screens driven by an ItemListener that routes back into this class, and
 * the AppSettings singleton holds the Quizlet user, token, orders and loading flag shared with
 * those screens.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcardslite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.QuizletApi;
import app.settings.AppSettings;
import app.settings.AppUtils;

import listener.ActionCallback;
import listener.CellTextProvider;
import listener.ItemListener;
import callback.ResultCallback;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import com.elrarix.flashcards.listener.LoginCallback;

import data.CardSnapshot;
import data.HttpResponse;
import data.PickerDialog;

public class QuizletActivity extends BaseActivity {
    /**
     * Shared singletons: helper supplies view factories, navigation arguments and threads, and
     * settings holds the Quizlet state that other screens read and write.
     */
    private final AppUtils helper = AppUtils.getInstance();
    private final AppSettings settings = AppSettings.getInstance();

    /**
     * Pairs a card's row position in the card section of the set-detail table with that card's
     * image URL, so that loadThumbnail can find the row to update once the image has been
     * downloaded.
     */
    private class ImageItem {
        public String imageUrl;
        public int index;
        public ImageItem(int i, String u) { index = i; imageUrl = u; }
    }

    //region [Data] Fields
    private int mode;                          // 0=menu, 1=search, 2=my sets, 3=class sets, 4=set detail
    private TableListView table;
    private LinearLayout rootLayout;
    private FooterView titleBar;
    // —— Search mode ——
    private EditText searchField;
    /**
     * Shows loaded results over the total reported by the server; it is created only in search
     * mode.
     */
    private TextView countLabel;
    private Button moreButton;
    /**
     * Built only in modes 0, 1 and 2, so it stays null for class sets and set detail.
     */
    private LinearLayout footerLayout;
    /**
     * One-based page number for the next search request: resetSearch sets it to 1, and loadMore
     * increments it before each further request.
     */
    private int page;
    /**
     * Collects the set maps of every page loaded for the current query. showSearchResults appends
     * to it and rebuilds the whole table from it, so resetSearch must clear it before a new query
     * starts.
     */
    ArrayList results;                          // Parsed search result maps
    /**
     * Set by openOptions together with the two saved orders; onRestart compares the saved orders
     * against the current settings and reruns the search only when one of them changed.
     */
    private boolean returningFromOptions;
    private int savedRetrieveOrder;
    private int savedSortOrder;
    /**
     * Created only in modes 1 and 2, the only modes that open the options or user screens it is
     * handed to.
     */
    private ItemListener optionsHandler;
    // —— Class-Sets mode ——
    private int groupId;
    private String title;
    /**
     * Set in mode 2 when no Quizlet user is stored yet, so onStart opens the user screen instead
     * of loading sets.
     */
    private boolean pendingUserSetsLoad;
    // —— Set-Detail mode ——
    private String setId;
    // —— Login tracking ——
    private boolean loginDone;
    private String pendingToken;
    private String pendingUsername;
    //endregion

    //region [Base] Lifecycle
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when the base class set abortCreate during its own onCreate, so none of the
        // views or fields below are built.
        if (abortCreate) return;
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // Resizing the window for the soft keyboard is what lets updateFooterVisibility measure
        // how much of the screen the keyboard covers.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Argument 0 is always the mode; mode 3 adds a class id and a title, and mode 4 adds a set
        // id.
        mode = (int) helper.getNavArgs().get(0);
        if      (mode == 3) { groupId = (int) helper.getNavArgs().get(1); title = (String) helper.getNavArgs().get(2); }
        else if (mode == 4) { setId = (String) helper.getNavArgs().get(1); }
        // Cleared after reading so the list is empty for the next screen that sets navigation
        // arguments.
        helper.getNavArgs().clear();
        if (mode == 1 || mode == 2) {
            results = new ArrayList();
            // Each callback forwards to a method of this activity, so the shared options screens
            // read and change Quizlet settings through this instance.
            optionsHandler = new ItemListener() {
                @Override
                public void applyValue(MenuItem item, String value, ScreenActivity screen) {
                    QuizletActivity.this.setOptionValue(item, value, screen); }
                @Override
                public String validate(MenuItem item, String value) {
                    return QuizletActivity.this.getOptionError(item, value); }
                @Override
                public String getValue(MenuItem item) {
                    return QuizletActivity.this.getOptionValue(item); }
                @Override
                public ArrayList getOptions(MenuItem item) {
                    return QuizletActivity.this.getOptionList(item); }
                @Override
                public void openItem(MenuItem item, ScreenActivity screen) {
                    QuizletActivity.this.onOptionAction(item, screen); }
                @Override
                public void applyValueToDeck(MenuItem item, String value, Deck2 deck, Deck2 deck2, boolean subscreen) {
                    QuizletActivity.this.onOptionChanged(item, value, deck, deck2, subscreen); }
                @Override
                public String getAllDeckValue(MenuItem item) {
                    return QuizletActivity.this.getFooterText(item); }
                @Override
                public String getDeckValue(MenuItem item, Deck2 deck, Deck2 currentDeck) {
                    return QuizletActivity.this.getValidationMessage(item, deck, currentDeck); }
            };
            // Registers the Quizlet option and login screens in the shared settings map before any
            // button can open them.
            createOptionsScreen();
        }
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        if (mode == 1) {
            // Fires on every layout pass, including the resize caused by the keyboard opening or
            // closing, and re-evaluates whether the footer fits.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() { updateFooterVisibility(); } });
        }
        // Starts from the class title so that mode 3, which no branch below overrides, shows the
        // name of the selected class.
        String footerTitle = title;
        if      (mode == 0) footerTitle = "Quizlet";
        else if (mode == 1) footerTitle = "Quizlet Search";
        else if (mode == 2) footerTitle = "My Quizlet Sets";
        else if (mode == 4) footerTitle = "Quizlet Deck";
        // The fifth argument is 27 only in search mode with editing allowed. onTitleAction runs the
        // search when it receives action 27.
        titleBar = new FooterView(this, footerTitle, true, 11,
                (mode == 1 && settings.allowEdit) ? 27 : 0,
                new ActionCallback() { @Override public void onAction(int event) { onTitleAction(event); } });
        // -1 and -2 are the LayoutParams values MATCH_PARENT and WRAP_CONTENT: full width, height
        // of its content.
        rootLayout.addView(titleBar, -1, -2);
        setTitle(titleBar.getTitle());
        if (mode == 1) {
            LinearLayout searchBar = new LinearLayout(this);
            searchBar.setOrientation(LinearLayout.HORIZONTAL);
            searchBar.setBackgroundColor(settings.getPreferences().getTheme().getSurfaceColor());
            // A zero-width focusable view: when submitSearch clears focus from the field, Android
            // can move focus here instead of straight back to the field.
            LinearLayout focusLayout = new LinearLayout(this);
            focusLayout.setFocusable(true);
            focusLayout.setFocusableInTouchMode(true);
            searchBar.addView(focusLayout, 0, -1);
            searchField = new EditText(this);
            // The size is given in pixels, using the pixel value that helper.dp computes.
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.dp(26));
            searchField.setSingleLine();
            searchField.setTextColor(Color.WHITE);
            // Tints the field's underline background white to match the white text on the surface
            // color.
            searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            searchField.setHint(helper.localize("Search").toLowerCase());
            searchField.setHintTextColor(0x70FFFFFF);
            searchField.setInputType(524289);
            // The Done key reaches submitSearch through the editor action listener below.
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) { updateClearIcon(s); } });
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return submitSearch(v, actionId, event); } });
            searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap on the clear icon at the right end empties the field
                    if (searchField.getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP &&
                        event.getX() > searchField.getWidth() - helper.dp(70)) {
                        searchField.setText("");
                        searchField.setCompoundDrawables(null, null, null, null);
                    }
                    // Returns false so the EditText still handles the touch itself, placing the
                    // cursor and showing the keyboard, even after a clear.
                    return false;
                }
            });
            searchBar.addView(searchField, helper.makeLinearParamsWithMargins(-2, -1, 1, 10, 0, 5, 1));
            countLabel = helper.makeLabel(this, "", false, 25, Color.WHITE, 0, 21, false);
            searchBar.addView(countLabel, helper.makeLinearParams(100, -1, 0, 0, 10));
            rootLayout.addView(searchBar, -1, helper.dp(68));
            // Gives the search field focus so the user can type straight away.
            searchField.requestFocus();
        }
        // Only mode 0 starts with rows; the other modes show an empty table until their background
        // load finishes.
        table = new TableListView(this, buildInitialTable(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean swiped) { QuizletActivity.this.onRowClick(row); } });
        rootLayout.addView(table, helper.makeLinearParams(-1, -2, 1, 0, 0));
        if (mode == 0 || mode == 1 || mode == 2) {
            footerLayout = new LinearLayout(this);
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            footerLayout.setBackgroundColor(settings.getPreferences().getTheme().getBarColor());
            rootLayout.addView(footerLayout, -1, helper.dp(68));
            if (mode == 0) {
                View spacer = new View(this);
                footerLayout.addView(spacer, helper.makeLinearParams(-2, -1, 1, 0, 0));
                TextView footerLabel = helper.makeSmallLabel(this, "Powered by Quizlet.com", true,
                        20, settings.getPreferences().getTheme().getTextColor(), 0, 16, false, true);
                footerLayout.addView(footerLabel, helper.makeLinearParams(-2, -1, 0, 0, 20));
            }
            else if (mode == 1) {
                View optionsBtn = helper.makeButton(this, "Options", true, 23,
                        settings.getPreferences().getTheme().getTextColor(), 0, 0, 0, 0, 1);
                optionsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openOptions(); } });
                footerLayout.addView(optionsBtn, helper.makeLinearParams(130, -1, 0, 8, 8));
                View spacer = new View(this);
                footerLayout.addView(spacer, helper.makeLinearParams(-2, -1, 1, 0, 0));
                moreButton = helper.makeButton(this, "Show More", true, 23,
                        settings.getPreferences().getTheme().getTextColor(), 0, 0, 0, 0, 1);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { loadMore(); } });
                footerLayout.addView(moreButton, helper.makeLinearParams(160, -1, 0, 8, 8));
                // Hidden until showSearchResults finds that more pages remain.
                moreButton.setVisibility(View.INVISIBLE);
            }
            else if (mode == 2) {
                View userBtn = helper.makeButton(this, "Set User", true, 23,
                        settings.getPreferences().getTheme().getTextColor(), 0, 0, 0, 0, 1);
                userBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { openUserScreen(); } });
                footerLayout.addView(userBtn, helper.makeLinearParams(130, -1, 0, 8, 8));
                View spacer = new View(this);
                footerLayout.addView(spacer, helper.makeLinearParams(-2, -1, 1, 0, 0));
                TextView footerLabel = helper.makeSmallLabel(this, "Powered by Quizlet.com", true,
                        20, settings.getPreferences().getTheme().getTextColor(), 0, 16, false, true);
                footerLayout.addView(footerLabel, helper.makeLinearParams(-2, -1, 0, 0, 20));
            }
        }
        setContentLayout(rootLayout);
        // With a stored user the sets load at once. Otherwise loading waits for the user screen
        // that onStart opens.
        if (mode == 2) {
            if (settings.quizletUser == null) pendingUserSetsLoad = true;
            else startUserSetsLoad();
        }
        // Class sets reuse the user-sets request, with the class id captured in groupId.
        if      (mode == 4) startSetDetailLoad();
        else if (mode == 3) startUserSetsLoad();
    }

    /**
     * Runs when the user comes back from a screen this activity opened. In search mode it reruns
     * the query only if the options changed a retrieve or sort order. In mode 2 it checks in
     * order: a non-null first login-callback value is shown through showError, else a stored
     * username starts the token request, else a Done press reloads sets when a user is set.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (mode == 1) {
            if (returningFromOptions) {
                returningFromOptions = false;
                if (settings.quizletRetrieveOrder != savedRetrieveOrder ||
                    settings.quizletSortBy != savedSortOrder) resetSearch();
            }
        }
        else if (mode == 2) {
            if (pendingToken != null) helper.showError(null, pendingToken, 1, null);
            else if (pendingUsername != null) startTokenLogin(pendingUsername);
            else if (loginDone) {
                loginDone = false;
                if (settings.quizletUser != null) { clearResults(); startUserSetsLoad(); }
            }
            // Both are cleared so a later restart does not repeat the same step.
            pendingToken = null;
            pendingUsername = null;
        }
    }

    /**
     * onStart follows onCreate, so the deferred user screen opens once the activity is starting.
     * Clearing the flag stops later starts from reopening it.
     */
    @Override protected void onStart() {
        super.onStart();
        if (mode == 2 && pendingUserSetsLoad) { pendingUserSetsLoad = false; openUserScreen(); }
    }
    //endregion

    //region [UI] User Actions
    private void onTitleAction(int action) {
        // countLabel is passed only so submitSearch can take a window token from it to hide the
        // keyboard.
        if (action == 27) submitSearch(countLabel, 0, null);
    }

    /**
     * Hides the keyboard and, unless the field is empty, starts a fresh search from page 1.
     * Returning false leaves the action unconsumed, so the editor still runs its default handling.
     */
    private boolean submitSearch(TextView v, int actionId, KeyEvent event) {
        searchField.clearFocus();
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (!searchField.getText().toString().equals("")) resetSearch();
        return false;
    }

    /**
     * Runs on every text change. It hides Show More, because loaded pages belong to the previous
     * query. The clear icon is created only when absent, so it is not rebuilt on each keystroke.
     */
    private void updateClearIcon(Editable text) {
        moreButton.setVisibility(View.INVISIBLE);
        if (text.toString().length() == 0) searchField.setCompoundDrawables(null, null, null, null);
        else if (searchField.getCompoundDrawables()[2] == null) {
            Drawable icon = getResources().getDrawable(R.drawable.general_clear);
            icon.setBounds(0, 0, helper.dp(30), helper.dp(30));
            searchField.setCompoundDrawables(null, null, icon, null);
        }
    }

    /**
     * Replacing the definition with an empty TableDef removes every row and section.
     */
    private void clearResults() { table.setTableDef(new TableDef()); }

    private void resetSearch() {
        page = 1;
        results.clear();
        countLabel.setText("");
        moreButton.setVisibility(View.INVISIBLE);
        clearResults();
        startSearch();
    }

    /**
     * Requests the next page. showSearchResults appends it to the results already loaded.
     */
    private void loadMore() { page++; startSearch(); }

    /**
     * The query is read from the field here on the main thread, and SearchTask receives a copy.
     * settings.loading stays true until the matching show method clears it.
     */
    private void startSearch() {
        helper.showLoading(this);
        settings.loading = true;
        new Thread(new SearchTask(searchField.getText().toString(), page)).start();
    }

    private void startSetDetailLoad() {
        helper.showLoading(this);
        settings.loading = true;
        new Thread(new SetDetailTask(setId)).start();
    }

    /**
     * In mode 2 groupId is 0; in mode 3 it is the class id taken from the navigation arguments.
     */
    private void startUserSetsLoad() {
        helper.showLoading(this);
        settings.loading = true;
        new Thread(new UserSetsTask(groupId)).start();
    }

    /**
     * Sets the loading flag; onLoginResponse clears it and, on success, goes on to load the user's
     * sets.
     */
    private void startTokenLogin(String tokenString) {
        settings.loading = true;
        new Thread(new LoginTask(tokenString)).start();
    }

    /**
     * Opens the login screen when no token is stored and the logout screen otherwise, both driven
     * by optionsHandler.
     */
    private void openUserScreen() {
        String key = (settings.quizletTokenString == null) ? "Quizlet Login" : "Quizlet Logout";
        ScreenDef def = (ScreenDef) settings.getSettingItems().get(key);
        helper.setNavArgs(def, optionsHandler);
        helper.openScreen(this, ScreenActivity.class);
    }

    /**
     * Stores the two login-callback values and finishes the activity returned by
     * settings.getActivity(). When this activity restarts, onRestart acts on the stored values.
     */
    private void onLoginSuccess(String tokenString, String username) {
        pendingToken = tokenString;
        pendingUsername = username;
        helper.setReturnResult(true);
        settings.getActivity().finish();
    }

    /**
     * Saves the current retrieve and sort orders so that onRestart can tell whether the options
     * screen changed either one.
     */
    private void openOptions() {
        returningFromOptions = true;
        savedRetrieveOrder = settings.quizletRetrieveOrder;
        savedSortOrder = settings.quizletSortBy;
        ScreenDef def = (ScreenDef) settings.getSettingItems().get("Quizlet Options");
        helper.setNavArgs(def, optionsHandler);
        helper.openScreen(this, ScreenActivity.class);
    }

    /**
     * Each mode opens a new QuizletActivity with navigation arguments for the next level. Mode 0
     * row 0 opens My Sets (mode 2) and row 1 opens Search (mode 1). A set row opens set detail
     * (mode 4) with its id. In mode 4 a tap on any row calls openSet with the displayed set's id.
     */
    private void onRowClick(TableRow row) {
        row.getRowIndex();
        int index = row.getIndex();
        if (mode == 0) {
            if (index == 0) { helper.setNavArgs(2); helper.openActivity(this, QuizletActivity.class); }
            else            { helper.setNavArgs(1); helper.openActivity(this, QuizletActivity.class); }
        }
        else if (mode == 1) {
            HashMap setMap = (HashMap) row.getData();
            String id = helper.asString(setMap.get("id"));
            helper.setNavArgs(4, id);
            helper.openActivity(this, QuizletActivity.class);
        }
        else if (mode == 2) {
            HashMap set2 = (HashMap) row.getData();
            String folderName = helper.asString(set2.get("name"));
            // Class rows come from the groups list, whose maps carry "name", while set maps carry
            // "title". A null name therefore marks a set and a non-null one marks a class.
            if (folderName == null) {
                String childSetId = helper.asString(set2.get("id"));
                helper.setNavArgs(4, childSetId);
                helper.openActivity(this, QuizletActivity.class);
            }
            else {
                int childGroupId = helper.asInt(set2.get("id"));
                String groupTitle = helper.asString(set2.get("name"));
                helper.setNavArgs(3, childGroupId, groupTitle);
                helper.openActivity(this, QuizletActivity.class);
            }
        }
        else if (mode == 3) {
            HashMap setMap2 = (HashMap) row.getData();
            String id2 = helper.asString(setMap2.get("id"));
            helper.setNavArgs(4, id2);
            helper.openActivity(this, QuizletActivity.class);
        }
        else if (mode == 4) settings.getRandom().openSet(setId);
    }
    //endregion

    //region [Display] Table & Layout
    private TableDef buildInitialTable() {
        // Only mode 0 gets rows here, and their order matters because onRowClick maps index 0 to
        // My Sets and index 1 to Search.
        TableDef def = new TableDef();
        if (mode == 0) {
            def.addSection(null, null);
            def.addRow(0, 3, "my Quizlet.com sets", null, "", null, true, true, null);
            def.addRow(0, 3, "Search", null, "", null, true, true, null);
        }
        return def;
    }

    /**
     * Measures how far the window's root view extends below rootLayout's content area and hides
     * the footer when the keyboard takes much of the screen.
     */
    private void updateFooterVisibility() {
        if (mode == 1) {
            int bottomInset = rootLayout.getHeight() - rootLayout.getPaddingBottom();
            int hiddenPx = rootLayout.getRootView().getHeight() - bottomInset;
            // Expresses hiddenPx as a percentage of dp(100). For example, if dp(100) is 300 px and
            // hiddenPx is 800, the result is 800 × (100 / 300) = 266, which exceeds 200 and hides
            // the footer.
            int hiddenPct = (int)(hiddenPx * (100.0f / helper.dp(100)));
            // Hide the footer while the soft keyboard is shown
            if (hiddenPct > 200) footerLayout.setVisibility(View.GONE);
            else new Handler().post(new Runnable() {
                @Override
                public void run() { footerLayout.setVisibility(View.VISIBLE); } });
        }
    }

    /**
     * Downloads one card image and attaches it to its row. It returns null on success, or the
     * response error or "error" when the fetch fails, the body is empty, the body is markup, or
     * the bytes do not decode.
     */
    private String loadThumbnail(int position, Object item, String topText, String action) {
        ImageItem imgItem = (ImageItem) item;
        HttpResponse response = helper.fetchImage(imgItem.imageUrl);
        if (response.error != null) return response.error;
        if (response.data.length == 0) return "error";
        // Body starting with '<' is an HTML/XML page, not an image
        if (response.data[0] == 60) return "error";
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, opts);
        if (bitmap == null) return "error";
        // The bitmap is scaled only when it is larger than the size fitSize returns for an 80 by
        // 80 box, so smaller images keep their size.
        Point size = helper.fitSize(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(80, 80));
        if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y)
            bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
        // Section 2 is the card section built third by showSetDetail, and imgItem.index is the
        // card's row within it.
        TableSection section = (TableSection) table.getTableDef().getSections().get(2);
        TableRow row = (TableRow) section.getRows().get(imgItem.index);
        row.setImage(bitmap);
        // The row's view is refreshed through the main handler, which keeps view work on the main
        // thread.
        helper.mainHandler().post(new Runnable() {
            @Override
            public void run() { table.updateRowView(row); } });
        return null;
    }
    //endregion

    //region [Logic] Data Processing
    private void showSearchResults(HttpResponse response) {
        helper.hideProgress();
        settings.loading = false;
        // On error the table and the collected results stay as they were.
        if (response.error != null) { helper.showError(response.errorTitle, response.error, 1, null); return; }
        HashMap jsonMap = response.json;
        int totalResults = helper.asInt(jsonMap.get("total_results"));
        int totalPages = helper.asInt(jsonMap.get("total_pages"));
        ArrayList<HashMap> resultList = (ArrayList<HashMap>) jsonMap.get("sets");
        results.addAll(resultList);
        // Shows loaded over total on two lines. For example, 2 pages of 20 out of 173 matches
        // gives "40" above "/ 173".
        countLabel.setText(String.format(Locale.US, "%d\n/ %d", results.size(), totalResults));
        // Sorting runs over all accumulated pages, so with Card Count sorting the rows of a newly
        // loaded page can land among earlier ones.
        if (settings.quizletSortBy == 1) Collections.sort(results, new TermCountComparator());
        // Once page reaches totalPages, for example page 3 of 3, no more pages are offered.
        moreButton.setVisibility((page >= totalPages) ? View.INVISIBLE : View.VISIBLE);
        TableDef def = new TableDef();
        def.addSection(null, null);
        for (HashMap result : (ArrayList<HashMap>) results) {
            String resultTitle = helper.asString(result.get("title"));
            String cardCount = helper.asString(result.get("term_count"));
            // Each row keeps its set map as data, which onRowClick reads for the set id.
            def.addRow(0, 18, resultTitle, cardCount, null, null, 0, true, true, false, true, false, false, result);
        }
        table.setTableDef(def);
    }

    /**
     * Builds three sections in a fixed order: name and download, set information, then the cards.
     * loadThumbnail depends on the cards being section 2.
     */
    private void showSetDetail(HttpResponse response) {
        helper.hideProgress();
        settings.loading = false;
        if (response.error != null) { helper.showError(response.errorTitle, response.error, 1, null); return; }
        HashMap jsonMap = response.json;
        ArrayList<CardSnapshot> cards = QuizletApi.parseCards((ArrayList) jsonMap.get("terms"), true);
        int totalCards = cards.size();
        // limit is the number of card rows built. When it is below totalCards the header reads,
        // for example, "200 of 350 Cards Shown".
        int limit = helper.limitCount(totalCards, 200);
        String countHeader;
        if (totalCards == limit) countHeader = String.format(Locale.US, "%d %s", totalCards,
                helper.localize((totalCards == 1) ? "Card" : "Cards"));
        else countHeader = String.format(Locale.US, "%d of %d Cards Shown", limit, totalCards);
        Object modified = jsonMap.get("modified_date");
        // Uses the modified date and falls back to the creation date. Reading it as a Number
        // accepts either an integer or a decimal JSON value.
        double modifiedDate = ((Number) (modified != null ? modified : jsonMap.get("created_date"))).doubleValue();
        TableDef def = new TableDef();
        def.setShowHeader(false);
        def.setRowHeight(120);
        def.addSection(null, null);
        def.addRow(0, 8, "Name", helper.asString(jsonMap.get("title")), "", null, false, false, null);
        def.addRow(0, 3, "Download", null, "", null, false, true, null);
        def.addSection("", null);
        String desc = helper.asString(jsonMap.get("description"));
        // Long descriptions are cut to their first 2000 characters before being placed in a row.
        if (desc != null && desc.length() > 2000) desc = desc.substring(0, 2000);
        def.addRow(1, 8, "Description", desc, "", null, false, false, null);
        def.addRow(1, 7, "Card Count", totalCards + "", "", null, false, false, null);
        def.addRow(1, 7, "Creator", helper.asString(jsonMap.get("created_by")), "", null, false, false, null);
        def.addRow(1, 7, "Updated", helper.formatDate(modifiedDate, 1), "", null, false, false, null);
        def.addSection(countHeader, null);
        for (int i = 0; i < limit; i++) {
            CardSnapshot card = cards.get(i);
            def.addRow(2, 23, card.getValue(0), card.getValue(1), null, null, false, false, null);
        }
        table.setTableDef(def);
        // Collects images only for cards that have a row and an image URL. PickerDialog receives
        // them with a provider that calls loadThumbnail for an item.
        ArrayList<ImageItem> imageItems = new ArrayList();
        for (int i = 0; i < limit; i++) {
            String imgUrl = cards.get(i).getImageUrl(1);
            if (imgUrl != null) imageItems.add(new ImageItem(i, imgUrl));
        }
        // No card has an image, so no downloads are started.
        if (imageItems.size() == 0) return;
        new PickerDialog().setItems(0, imageItems, null, null, 5, false,
                new CellTextProvider() {
                    @Override
                    public String getText(PickerDialog dlg, Object obj) {
                        return loadThumbnail(dlg.getPosition(), obj, dlg.getTopText(), dlg.getBottomText());
                    }
                }, null);
    }

    /**
     * In mode 3 (myOnly) only the class's sets are listed, under no header. Mode 2 adds the
     * Favorites and Classes sections, each only when its list is non-empty.
     */
    private void showUserSets(HttpResponse response) {
        helper.hideProgress();
        settings.loading = false;
        if (response.error != null) { helper.showError(response.errorTitle, response.error, 1, null); return; }
        TableDef def = new TableDef();
        boolean myOnly = mode == 3;
        HashMap jsonMap = response.json;
        ArrayList<HashMap> sets = (ArrayList<HashMap>) jsonMap.get("sets");
        if (sets != null && sets.size() != 0) {
            def.addSection(myOnly ? null : helper.localize("My Sets"), null);
            Collections.sort(sets, new TitleComparator());
            for (HashMap qset : sets) {
                String title2 = helper.asString(qset.get("title"));
                String termCount = helper.asString(qset.get("term_count"));
                // size() - 1 targets the section just added, which keeps rows in the right section
                // when earlier lists were empty. For example, with no sets but some favorites,
                // favorites become section 0.
                def.addRow(def.getSections().size() - 1, 18, title2, termCount, null, null, 0, true, true, false, true, false, false, qset);
            }
        }
        if (!myOnly) {
            ArrayList<HashMap> favSets = (ArrayList<HashMap>) jsonMap.get("favorite_sets");
            if (favSets != null && favSets.size() != 0) {
                def.addSection(helper.localize("My Favorites"), null);
                Collections.sort(favSets, new TitleComparator());
                for (HashMap qset2 : favSets) {
                    String favTitle = helper.asString(qset2.get("title"));
                    String favTermCount = helper.asString(qset2.get("term_count"));
                    def.addRow(def.getSections().size() - 1, 18, favTitle, favTermCount, null, null, 0, true, true, false, true, false, false, qset2);
                }
            }
            ArrayList<HashMap> groups = (ArrayList<HashMap>) jsonMap.get("groups");
            if (groups != null && groups.size() != 0) {
                def.addSection(helper.localize("My Classes"), null);
                // Class maps are sorted by "name", unlike set maps, which sort by "title".
                Collections.sort(groups, new NameComparator());
                for (HashMap group : groups) {
                    String name = helper.asString(group.get("name"));
                    String setCount = helper.asString(group.get("set_count"));
                    def.addRow(def.getSections().size() - 1, 18, name, setCount, null, null, 0, true, true, false, true, false, false, group);
                }
            }
        }
        table.setTableDef(def);
    }
    //endregion

    //region [Logic] Login & Options
    private void onLoginResponse(HttpResponse response) {
        // On success the returned access token and user id are stored in settings and the user's
        // sets load straight away.
        helper.hideProgress();
        settings.loading = false;
        if (response.error != null) { helper.showError(response.errorTitle, response.error, 1, null); return; }
        HashMap jsonMap = response.json;
        settings.quizletTokenString = helper.asString(jsonMap.get("access_token"));
        settings.quizletUser = helper.asString(jsonMap.get("user_id"));
        startUserSetsLoad();
    }

    /**
     * Registers the options, login and logout screens once in the shared settings map; the
     * containsKey check stops later instances from adding them twice. The item names used here are
     * the ones the ItemListener methods below match on.
     */
    private void createOptionsScreen() {
        HashMap settingItems = settings.getSettingItems();
        if (!settingItems.containsKey("Quizlet Options")) {
            ScreenDef optionsScreen = new ScreenDef("Quizlet Options", null, "None", "Modal Done", null);
            settingItems.put(optionsScreen.getKey(), optionsScreen);
            optionsScreen.addText("Sort By", null);
            optionsScreen.addButton(0, "Standard", null, "List Item", null);
            optionsScreen.addButton(0, "Card Count", null, "List Item", null);
            ScreenDef loginScreen = new ScreenDef("Quizlet Login", "Set User", "None", "Modal Done", null);
            settingItems.put(loginScreen.getKey(), loginScreen);
            loginScreen.addText("\n", "\n");
            loginScreen.addButton(0, "Login", null, "Button", null);
            loginScreen.addText("Or, enter your Username to view only Public sets", null);
            loginScreen.addField(1, "Quizlet User", "Username", "Value 2", "Edit", 2,
                    "This is your Quizlet.com username. || Quizlet User Footer 1", null, null, false, 0, null);
            loginScreen.addButton(1, "Done", null, "Button", null);
            ScreenDef logoutScreen = new ScreenDef("Quizlet Logout", "Set User", "None", "Modal Done", null);
            settingItems.put(logoutScreen.getKey(), logoutScreen);
            logoutScreen.addText("\n", null);
            logoutScreen.addButton(0, "Logout", null, "Button", null);
            logoutScreen.addButton(0, "Quizlet User", "Username", "Value 2 No Edit", null);
        }
    }
    //endregion

    //region [Base] ItemListener Implementation
    public String getFooterText(MenuItem item) { return null; }

    public String getValidationMessage(MenuItem item, Deck2 parentDeck, Deck2 currentDeck) { return null; }

    public ArrayList getOptionList(MenuItem item) { return null; }

    /**
     * Turns the stored integer settings into the labels the options screen shows: 1 maps to "Most
     * Recent" or "Card Count", and any other value to the default label.
     */
    public String getOptionValue(MenuItem item) {
        String itemName = item.getName();
        if (itemName.equals("Retrieve Order")) {
            if (settings.quizletRetrieveOrder == 1) return "Most Recent";
            return "Most Studied";
        }
        if (itemName.equals("Sort By")) {
            if (settings.quizletSortBy == 1) return "Card Count";
            return "Standard";
        }
        if (itemName.equals("Quizlet User")) return settings.quizletUser;
        return null;
    }

    /**
     * Handles button items from the Quizlet screens, matched by item name.
     */
    public void onOptionAction(MenuItem item, ScreenActivity screen) {
        String itemName = item.getName();
        // Clears the list and opens QuizletLoginActivity; its callback reaches onLoginSuccess.
        if (itemName.equals("Login")) {
            clearResults();
            LoginCallback loginCb = new LoginCallback() {
                @Override
                public void onLoginResult(String arg1, String arg2) {
                    QuizletActivity.this.onLoginSuccess(arg1, arg2); } };
            helper.setNavArgs(false, loginCb);
            helper.openActivity(this, QuizletLoginActivity.class);
        }
        else if (itemName.equals("Logout")) {
            // Logout clears the stored user, token and write flag, then swaps the open screen to
            // the login screen in place.
            settings.quizletUser = null;
            settings.quizletTokenString = null;
            settings.quizletCanWrite = false;
            screen.loadScreen("Quizlet Login");
            clearResults();
        }
        else if (itemName.equals("Done")) {
            // Sets loginDone for onRestart, which reloads the sets when a user is set, then closes
            // the screen.
            loginDone = true;
            helper.setReturnResult(true);
            screen.finish();
        }
    }

    /**
     * The reverse of getOptionValue: any label other than "Most Recent" or "Card Count" stores 0.
     */
    public void setOptionValue(MenuItem item, String value, ScreenActivity screen) {
        String itemName = item.getName();
        if (itemName.equals("Retrieve Order")) {
            int order = 0;
            if (value.equals("Most Recent")) order = 1;
            settings.quizletRetrieveOrder = order;
        }
        else if (itemName.equals("Sort By")) {
            int sort = (value.equals("Card Count")) ? 1 : 0;
            settings.quizletSortBy = sort;
        }
        else if (itemName.equals("Quizlet User")) {
            // A manually entered username replaces the stored user and empties the list; the
            // reload happens after Done, through loginDone in onRestart.
            settings.quizletUser = value;
            clearResults();
        }
    }

    public String getOptionError(MenuItem item, String value) { return null; }

    public void onOptionChanged(MenuItem item, String value, Deck2 parentDeck, Deck2 currentDeck, boolean page) {}
    //endregion

    //region [Model] Inner Classes
    private static class TermCountComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) { return compareByTermCount((HashMap) obj1, (HashMap) obj2); }
        /**
         * Orders by descending term count. For example, counts 50 and 20 return -1, so the 50-card
         * set comes first. Equal counts fall back to lowercased titles in ascending order, with a
         * missing title treated as an empty string.
         */
        public int compareByTermCount(HashMap map1, HashMap map2) {
            int count1 = AppUtils.getInstance().asInt(map1.get("term_count"));
            int count2 = AppUtils.getInstance().asInt(map2.get("term_count"));
            if (count1 < count2) return 1;
            if (count1 > count2) return -1;
            String name1 = (map1.get("title") == null) ? "" : (String) map1.get("title");
            String name2 = (map2.get("title") != null) ? (String) map2.get("title") : "";
            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }
    }

    /**
     * The query and page are copied at construction, so later changes to the field or to page do
     * not affect a request already running.
     */
    private class SearchTask implements Runnable {
        String query;
        int page;
        public SearchTask(String q, int pg) { query = q; page = pg; }
        @Override
        public void run() {
            // The request runs on this background thread, and the result is posted to the main
            // handler because showSearchResults changes views.
            final HttpResponse result = QuizletApi.searchSets(query, page);
            helper.mainHandler().post(new Runnable() { @Override public void run() { showSearchResults(result); } });
        }
    }

    private class SetDetailTask implements Runnable {
        String setId;
        public SetDetailTask(String id) { setId = id; }
        @Override
        public void run() {
            // Same pattern as SearchTask: fetch in the background, then hand the response to
            // showSetDetail on the main thread.
            final HttpResponse result = QuizletApi.fetchSet(setId);
            helper.mainHandler().post(new Runnable() { @Override public void run() { showSetDetail(result); } });
        }
    }

    private class UserSetsTask implements Runnable {
        int groupId;
        public UserSetsTask(int groupId) { this.groupId = groupId; }
        @Override
        public void run() {
            // Delivers the response to showUserSets on the main thread; in mode 2 it sends groupId
            // 0, and in mode 3 the class id.
            final HttpResponse result = QuizletApi.fetchUserSets(groupId);
            helper.mainHandler().post(new Runnable() { @Override public void run() { showUserSets(result); } });
        }
    }

    private class LoginTask implements Runnable {
        String token;
        public LoginTask(String t) { token = t; }
        @Override
        public void run() {
            // Sends the stored username string through requestToken and passes the response to
            // onLoginResponse on the main thread.
            final HttpResponse result = QuizletApi.requestToken(token);
            helper.mainHandler().post(new Runnable() { @Override public void run() { onLoginResponse(result); } });
        }
    }

    /**
     * Orders set maps by the lowercased sortKey of their title, ascending.
     */
    private static class TitleComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) { return compareByTitle((HashMap) obj1, (HashMap) obj2); }
        public int compareByTitle(HashMap map1, HashMap map2) {
            String key1 = AppUtils.getInstance().sortKey(AppUtils.getInstance().asString(map1.get("title"))).toLowerCase();
            String key2 = AppUtils.getInstance().sortKey(AppUtils.getInstance().asString(map2.get("title"))).toLowerCase();
            return key1.compareTo(key2);
        }
    }

    /**
     * Orders class maps by the lowercased sortKey of their name, ascending.
     */
    private static class NameComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) { return compareByName((HashMap) obj1, (HashMap) obj2); }
        public int compareByName(HashMap map1, HashMap map2) {
            String key1 = AppUtils.getInstance().sortKey(AppUtils.getInstance().asString(map1.get("name"))).toLowerCase();
            String key2 = AppUtils.getInstance().sortKey(AppUtils.getInstance().asString(map2.get("name"))).toLowerCase();
            return key1.compareTo(key2);
        }
    }
    //endregion
}
