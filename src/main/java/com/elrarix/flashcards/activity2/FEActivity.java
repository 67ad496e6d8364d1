/*
 * One Android screen class serves five variants of a flashcard-set browser, picked by the integer
 * mode passed in through the helper's parameter list: a two-row home menu, a search screen, the
 * user's own and favorite sets, a set list for a given page, and a single set's detail. Navigation
 * pushes new parameters and opens another instance of the same class. Each network request runs in
 * a task on a new Thread and posts its HttpResponse back through the main handler to a matching
 * on...Loaded method. That method hides progress, clears state.loading, shows an alert on error,
 * or else builds a TableDef for tableView. Login, logout and option choices go through modal
 * ScreenActivity screens registered in the shared settings map; their effects are picked up when
 * this screen restarts.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.settings.AppSettings;
import app.settings.AppUtils;

import data.CardSnapshot;
import data.HttpResponse;
import data.PickerDialog;

import listener.ActionCallback;
import listener.CellTextProvider;
import listener.ItemListener;
import callback.ResultCallback;
import listener.RowClickListener;

import login.CramLoginActivity;

import app.card.CramClient;
import app.card.Deck2;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;

public class FEActivity extends BaseActivity {

	/**
	 * Read from the first helper parameter in onCreate: 0 home, 1 search, 2 own and favorite sets,
	 * 3 set list for listPage, 4 detail for setId. Nearly every method branches on it.
	 */
	private int mode;
	/**
	 * Only set in mode 3; SetsLoadTask passes it to CramClient.fetchSets.
	 */
	private int listPage;
	private String screenTitle;
	/**
	 * Only set in mode 4; used by loadSetCards and by row clicks on the detail table.
	 */
	private String setId;
	private LinearLayout rootLayout;
	private FooterView toolbar;
	private TableListView tableView;
	private EditText searchEdit;
	private Button showMoreButton;
	private TextView resultCount;
	private LinearLayout bottomBar;
	private final AppUtils helper = AppUtils.getInstance();
	private final AppSettings state = AppSettings.getInstance();
	
	/**
	 * Set in onCreate when mode 2 starts with no user; onStart consumes it to open the login modal
	 * once the screen has started.
	 */
	private boolean pendingSetUserLogin;
	/**
	 * Set by the Done button of the login modal; in mode 2, onRestart then reloads the sets.
	 */
	private boolean needsReload;
	/**
	 * Written by onLoginSuccess and read once by onRestart, which then clears both fields.
	 */
	private String pendingMessage;
	private String pendingUserName;
	
	/**
	 * Snapshot taken by openOptions so that onRestart reruns the search only when an option
	 * actually changed.
	 */
	private boolean returningFromOptions;
	private int savedRetrieveOrder;
	private int savedSortBy;
	/**
	 * One-based search page: resetSearch sets it to 1 and showMore increments it before each
	 * further request.
	 */
	private int page;
	/**
	 * Accumulates results across pages and is only created in modes 1 and 2, so the search methods
	 * depend on those modes.
	 */
	ArrayList searchResults;
	private ItemListener optionsHandler;
	
	/**
	 * Only mode 0 gets rows here; every other mode starts with an empty table until its load
	 * finishes.
	 */
	private TableDef buildHomeTable () {		
		TableDef tableDef = new TableDef ();
		if (mode == 0) {
			String attention = String.format(Locale.US, "\n! ! ! ! ! ! !\n\n%s %s", helper.localize("Cram.com users: You will no longer be able to download sets from Cram.com beginning 5/1/2015.  They are shutting down our access. || Cram Closing 1"), helper.localize("This only affects Cram.com users, and does not affect already downloaded sets. || Cram Closing 2"));
			tableDef.addSection(null, attention);
			// size() - 1 is the section just added, index 0 here; onRowClicked treats row 0 as My
			// Flashcards and any other row as Search.
			tableDef.addRow(tableDef.getSections().size() -1, 3, "My Flashcards", null, "", null, true, true, null);		
			tableDef.addRow(tableDef.getSections().size() -1, 3, "Search", null, "", null, true, true, null);		
		}
		
		return tableDef;
	}

	/**
	 * Runs on the main thread after UserLoadTask and stores the returned credentials in the shared
	 * state before fetching sets with them.
	 */
	private void onUserLoaded (HttpResponse result) {
		helper.hideProgress();
		state.loading = false;
		
		if (result.error != null) {
			helper.showAlert(result.errorTitle, result.error, 1, null);
			return;
		}
		HashMap map = result.json;
		state.feUser = helper.toStringValue(map.get("user_name"));
		state.feTokenString = helper.toStringValue(map.get("access_token"));
		state.feRefreshTokenString = helper.toStringValue(map.get("refresh_token"));
		int expires = helper.toIntValue(map.get("expires_in"));
		// Turns the relative lifetime into an absolute time, e.g. now 1000 plus expires_in 3600
		// gives 4600 seconds.
		state.feTokenExpires = helper.currentTimeSeconds() + expires;
		loadSets();
		return;		
	}

	/**
	 * Builds the detail table: section 0 holds the name and Download rows, section 1 holds the
	 * metadata, and section 2 holds the cards. Only the first 200 cards are shown, so 350 cards
	 * gives the title "200 of 350 Cards Shown" and 150 cards gives "150 Cards".
	 */
	private void onSetCardsLoaded (HttpResponse result) {
		helper.hideProgress();
		state.loading = false;
		
		if (result.error != null) {
			helper.showAlert(result.errorTitle, result.error, 1, null);
			return;
		}

		HashMap map = result.json;

		ArrayList cards = CramClient.parseCards((ArrayList) map.get("cards"), true);
		int cardCount = cards.size();
		int maxCards = helper.min(cardCount, 200);
		String cardsTitle;
		if (cardCount == maxCards)
			cardsTitle = String.format(Locale.US, "%d %s", cardCount, helper.localize(cardCount == 1 ? "Card" : "Cards"));
		else
			cardsTitle = String.format(Locale.US, "%d of %d Cards Shown", maxCards, cardCount);

		// parseDateSeconds returns 0 when the field is missing or malformed, so formatDate then
		// receives 0.
		double timeDiff = parseDateSeconds(helper.toStringValue(map.get("last_modified")));

		TableDef tableDef = new TableDef ();
		tableDef.setShowHeader(false);
		tableDef.setLabelWidth(120);
		tableDef.addSection(null, null);
		tableDef.addRow(0, 8, "Name", helper.toStringValue(map.get("title")), "", null, false, false, null);
		tableDef.addRow(0, 3, "Download", null, "", null, false, true, null);
		tableDef.addSection("", null);
		tableDef.addRow(1, 8, "Description", helper.toStringValue(map.get("description")), "", null, false, false, null);
		tableDef.addRow(1, 7, "Card Count", "" + cardCount, "", null, false, false, null);
		tableDef.addRow(1, 7, "Updated", helper.formatDate(timeDiff, 1), "", null, false, false, null);
		tableDef.addSection(cardsTitle, null);
		// A card's row index in section 2 equals its index in cards, which loadCardImage relies on
		// when it sets images later.
		for (int card = 0; card < maxCards; card++) {
			CardSnapshot cardSnapshot = (CardSnapshot) cards.get(card);
			tableDef.addRow(2, 23, cardSnapshot.getValue(0), cardSnapshot.getValue(1), null, null, false, false, null);
		}
		tableView.setTableDef(tableDef);
		ArrayList images = new ArrayList ();
		// Only cards with a URL from getImageUrl(1) are queued, each paired with its row index.
		for (int card = 0; card < maxCards; card++) {
			CardSnapshot cardSnapshot = (CardSnapshot) cards.get(card);
			String imageId = cardSnapshot.getImageUrl(1);
			if (imageId != null)
				images.add(new IndexedTitle(card, imageId));
		}
		if (images.size() != 0) {
			// PickerDialog is given the queued items together with a provider that routes each one
			// to loadCardImage; a non-null return from that provider is an error text.
			new PickerDialog ().start(0, images, null, null, 5, false, new CellTextProvider() {
				@Override
				public String getText (PickerDialog pickerDialog, Object obj) {
					return loadCardImage (pickerDialog.getMode(), obj, pickerDialog.getLocalDir(), pickerDialog.getRemoteDir());
				}
			}, null);
		}
	}

	/**
	 * Pairs a card's row index with its image URL; despite the name, title holds the URL.
	 */
	private class IndexedTitle {
		public int index;
		public String title;
		public IndexedTitle (int index, String title) {
			this.index = index;
			this.title = title;
		}
	}

	/**
	 * Builds up to two sections, the user's sets and then the favorites. Each row carries its raw
	 * set map as a tag so that onRowClicked can read set_id. With neither list present, the table
	 * is empty.
	 */
	private void onSetsLoaded (HttpResponse result) {
		helper.hideProgress();
		state.loading = false;

		if (result.error != null) {
			helper.showAlert(result.errorTitle, result.error, 1, null);
			return;
		}

		TableDef tableDef = new TableDef ();
		HashMap map = result.json;
		ArrayList sets = (ArrayList) map.get("sets");
		if (sets != null && sets.size() != 0) {
			tableDef.addSection(helper.localize("My Flashcards"), null);
			for (int set = 0; set < sets.size(); set++) {
				HashMap setRow = (HashMap) sets.get(set);
				String setName = helper.toStringValue(setRow.get("title"));
				String cardCount = helper.toStringValue(setRow.get("card_count"));
				tableDef.addRow(tableDef.getSections().size() - 1, 18, setName, cardCount, null, null, 0, true, true, false, true, false, false, setRow);
			}
		}
		HashMap favorites = (HashMap) map.get("favorites");
		if (favorites != null) {
			sets = (ArrayList) favorites.get("sets");
			if (sets != null && sets.size() != 0) {
				tableDef.addSection(helper.localize("My Favorites"), null);
				for (int set = 0; set < sets.size(); set++) {
					HashMap setRow = (HashMap) sets.get(set);
					String setName = helper.toStringValue(setRow.get("title"));
					String cardCount = helper.toStringValue(setRow.get("card_count"));
					tableDef.addRow(tableDef.getSections().size() - 1, 18, setName, cardCount, null, null, 0, true, true, false, true, false, false, setRow);
				}
			}
		}
		tableView.setTableDef(tableDef);
	};

	private void updateBottomBarVisibility () {
		if (mode == 1) {
		    // Root view height minus this layout's content height; with SOFT_INPUT_ADJUST_RESIZE,
		    // the soft keyboard shrinks the layout and grows this gap.
		    int heightDiff = rootLayout.getRootView().getHeight() - (rootLayout.getHeight() - rootLayout.getPaddingBottom());
	
		    // converts the difference back to unscaled units; a large difference means the keyboard is showing
		    float unscaleFactor = (100.0F / helper.scale(100));      
		    
		    // For example, if scale(100) is 200 the factor is 0.5, so a 500 px gap counts as 250
		    // and hides the bar.
		    if ((int) (heightDiff * unscaleFactor) > 200) {
				bottomBar.setVisibility(View.GONE);
		    }
		    else {
				// Showing is posted, so the visibility change happens after the current layout
				// pass rather than inside the layout callback.
				new Handler().post(new Runnable() {
				    @Override
				    public void run() {
						bottomBar.setVisibility(View.VISIBLE);
				    }
				});
		    }
		}
	}

	/**
	 * Every navigation pushes parameters in the order onCreate reads them (mode first, then any
	 * extra value) and opens a new instance of this activity.
	 */
	private void onRowClicked (TableRow row) {
		int sectionIndex = row.getSectionIndex();
		int rowIndex = row.getRowIndex();

		if (mode == 0) {
			if (rowIndex == 0) { // my flashcards
				helper.setParams(2);
				helper.openActivity(this, FEActivity.class);				
			}
			else { // search
				helper.setParams(1);
				helper.openActivity(this, FEActivity.class);				
			}
		}
		else if (mode == 1) { // search
			// The tag is the set map attached to the row in onSearchLoaded or onSetsLoaded.
			HashMap rowInfo = (HashMap) row.getTag();
			String setId = helper.toStringValue(rowInfo.get("set_id"));
			helper.setParams(4, setId);
			helper.openActivity(this, FEActivity.class);				
		}
		else if (mode == 2) { // my flashcards
			HashMap rowInfo = (HashMap) row.getTag();
			if (sectionIndex != 2) { // set
				String setId = helper.toStringValue(rowInfo.get("set_id"));
				helper.setParams(4, setId);
				helper.openActivity(this, FEActivity.class);				
			}
		}
		else if (mode == 4) {
			// In detail mode, a click on any clickable row hands the set id to loadScreen.
			state.getRandom().loadScreen(setId);
		}
	}

	/**
	 * Marks the modal as closing and finishes the activity held by state.getActivity(); when this
	 * screen restarts, a non-null error message takes precedence over the user name.
	 */
	private void onLoginSuccess (String errorMessage, String userName) {
		// handled in onRestart
		pendingMessage = errorMessage;
		pendingUserName = userName;
		helper.setModalClosing(true);
		state.getActivity().finish();
	}		

	/**
	 * Orders sets by descending card count and breaks ties by case-insensitive title: 30 cards
	 * sorts before 12, and at equal counts "Alpha" sorts before "beta". The casts require
	 * card_count to be a Long and title a String.
	 */
	private static class CardCountComparator implements Comparator {
		public int compareByCardCount (HashMap map1, HashMap map2) {
			int cardCount1 = ((Long) map1.get("card_count")).intValue();
			int cardCount2 = ((Long) map2.get("card_count")).intValue();
			if (cardCount1 < cardCount2)
				return 1;
			else if (cardCount1 > cardCount2)
				return -1;
			else {
				String title1 = (String) map1.get("title");
				String title2 = (String) map2.get("title");
				return title1.toLowerCase().compareTo(title2.toLowerCase());
			}
		}
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByCardCount ((HashMap) arg0, (HashMap) arg1);
		}
	}

	/**
	 * Returns null on success or an error text otherwise. It downloads the image synchronously,
	 * decodes it, shrinks it toward an 80 by 80 box and sets it on the card row whose index is
	 * stored in obj.
	 */
	private String loadCardImage (int section, Object obj, String title, String info) {
		IndexedTitle indexedTitle = (IndexedTitle) obj;

		HttpResponse result = helper.downloadData(indexedTitle.title);
		if (result.error != null) {
			return result.error;
		}
		// An empty body or one starting with '<' is markup rather than image bytes, so both are
		// reported as errors before decoding.
		if (result.data.length == 0) {
			return "error";
		}
		if (result.data[0] == '<') { // markup instead of image data
			return "error";
		}
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inPurgeable = true;
	    bitmapOptions.inInputShareable=true;

		Bitmap loadedImage = BitmapFactory.decodeByteArray(result.data, 0, result.data.length, bitmapOptions);
		if (loadedImage == null) {
			return "error";
		}
		Point newSize = helper.fitSize(new Point (loadedImage.getWidth(), loadedImage.getHeight()), new Point (80, 80));
		// Scales only when either side exceeds the size fitSize returns, so small images are kept
		// as decoded.
		if (loadedImage.getWidth() > newSize.x || loadedImage.getHeight() > newSize.y)
			loadedImage = Bitmap.createScaledBitmap (loadedImage, newSize.x, newSize.y, false);

		// Section 2 is the card section built by onSetCardsLoaded, and the stored index selects
		// the card's row in it.
		TableSection tableSection = (TableSection) tableView.getTableDef().getSections().get(2);

		ArrayList rows = tableSection.getRows();
		final TableRow row = (TableRow) rows.get(indexedTitle.index);

		row.setImage(loadedImage);
		// The view refresh is posted to the main handler so it runs on the main thread, whichever
		// thread calls this method.
		helper.getMainHandler().post(new Runnable () {
			@Override
			public void run () {
				tableView.updateRowView(row);
			}
		});
		return null;
	}

	private class SearchTask implements Runnable {
		/**
		 * The query text and page are captured when the task is created, so later edits to the
		 * field don't affect a request already running.
		 */
		String query;
		int page;
		public SearchTask (String query, int page) {
			this.query = query;
			this.page = page;
		}
		public void run () {
			final HttpResponse result = CramClient.search(query, page);
			helper.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onSearchLoaded (result);
				}
			});
		}
	}
	
	/**
	 * Appends a page of results and rebuilds the whole table from every result gathered so far.
	 */
	private void onSearchLoaded (HttpResponse result) {
		helper.hideProgress();
		state.loading = false;

		if (result.error != null) {
			helper.showAlert(result.errorTitle, result.error, 1, null);
			return;
		}

		HashMap map = result.json;
		int totalMatches = helper.toIntValue(map.get("total_matches"));
		// Assumes 200 results per page: 450 matches gives 3 pages, and 0 matches gives 1, because
		// -1 / 200 truncates to 0.
		int maxPages = (totalMatches - 1) / 200 + 1;
		ArrayList sets = (ArrayList) map.get("results");
		searchResults.addAll(sets);

		resultCount.setText(String.format(Locale.US, "%d\n/ %d", searchResults.size(), totalMatches));

		// Sorting applies to the whole accumulated list, so results from later pages are mixed in
		// with earlier ones by card count.
		if (state.quizletSortBy == 1)
			Collections.sort(searchResults, new CardCountComparator ());
		
		// Show More stays visible only while the current page is below the last page.
		showMoreButton.setVisibility(page >= maxPages ? View.INVISIBLE : View.VISIBLE);

		TableDef tableDef = new TableDef ();
		tableDef.addSection(null, null);
		for (int set = 0; set < searchResults.size(); set++) {
			HashMap setRow = (HashMap) searchResults.get(set);
			String setName = helper.toStringValue(setRow.get("title"));
			String cardCount = helper.toStringValue(setRow.get("card_count"));
			tableDef.addRow(0, 18, setName, cardCount, null, null, 0, true, true, false, true, false, false, setRow);
		}
		tableView.setTableDef(tableDef);
	}
	
	/**
	 * Returns null for every item; optionsHandler.getOptions forwards here.
	 */
	public ArrayList getItemChoices (MenuItem menu) {
		return null;
	}

	public String getItemDetail (MenuItem menu) {
		return null;
	}

	public String getItemExtra (MenuItem menu, Deck2 menuStack, Deck2 itemStack) {
		return null;
	}

	/**
	 * Adds the three modal screen definitions to the shared settings map. Item titles must match
	 * the strings compared in getCurrentValue, setItemValue and onItemAction.
	 */
	private void registerOptionsModals () {

		HashMap map = state.getSettingItems();

		// Only the first name is checked, so the three definitions are assumed to be registered
		// together.
		if (map.containsKey("FE Options"))
			return;
		
		ScreenDef screenDef = new ScreenDef ("FE Options", null, "None", "Modal Done", null );
		map.put(screenDef.getName(), screenDef);
		screenDef.addSection("Retrieve Order", null);
		screenDef.addItem(0, "Most Studied", null, "List Item", null );
		screenDef.addItem(0, "Most Recent", null, "List Item", null );
		screenDef.addSection("Sort By", null);
		screenDef.addItem(1, "Standard", null, "List Item", null );
		screenDef.addItem(1, "Card Count", null, "List Item", null );

		screenDef = new ScreenDef ("FE Login", "Set User", "None", "Modal Done", null );
		map.put(screenDef.getName(), screenDef);
		screenDef.addSection("\n", "\n");
		screenDef.addItem(0, "Login", null, "Button", null );
		screenDef.addSection("Or, enter your Username to view only Public sets", null);
		screenDef.addEditItem(1, "FE User", "Username", "Value 2", "Edit", 2, "This is your Cram.com username. || FE User Footer 1", null, null, false, 0, null);
		screenDef.addItem(1, "Done", null, "Button", null );

		screenDef = new ScreenDef ("FE Logout", "Set User", "None", "Modal Done", null );
		map.put(screenDef.getName(), screenDef);
		screenDef.addSection("\n", null);
		screenDef.addItem(0, "Logout", null, "Button", null );
		screenDef.addItem(0, "FE User", "Username", "Value 2 No Edit", null);
	}

	/**
	 * Opens the logout screen when a token exists and the login screen otherwise, passing
	 * optionsHandler so the modal's item events reach this activity.
	 */
	private void openLoginOrLogout () {
		boolean loggedIn = state.feTokenString != null;
		ScreenDef screenDef = (ScreenDef) state.getSettingItems().get(loggedIn ? "FE Logout" : "FE Login");

		helper.setParams(screenDef, optionsHandler);
		helper.openModalActivity(this, ScreenActivity.class);
	}
	
	/**
	 * Flags the return and snapshots both options before opening the modal; onRestart compares
	 * them against the new values.
	 */
	private void openOptions () {
		returningFromOptions = true;
		savedRetrieveOrder = state.quizletRetrieveOrder;
		savedSortBy = state.quizletSortBy;
		
		ScreenDef screenDef = (ScreenDef) state.getSettingItems().get("FE Options");

		helper.setParams(screenDef, optionsHandler);
		helper.openModalActivity(this, ScreenActivity.class);
	}

	private void showMore () {
		// The page is incremented before runSearch reads it, so the next page is fetched and
		// appended to the existing results.
		page++;
		runSearch ();
	}

	private class UserLoadTask implements Runnable {
		String userName;
		public UserLoadTask (String userName) {
			this.userName = userName;
		}
		public void run () {
			final HttpResponse result = CramClient.requestToken(userName);
			helper.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onUserLoaded (result);
				}
			});
		}
	}

	private class SetCardsTask implements Runnable {
		String setId;
		public SetCardsTask (String setId) {
			this.setId = setId;
		}
		public void run () {
			final HttpResponse result = CramClient.fetchSetCards(setId);
			helper.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onSetCardsLoaded (result);
				}
			});
		}
	}

	private class SetsLoadTask implements Runnable {
		int listPage;
		public SetsLoadTask (int listPage) {
			this.listPage = listPage;
		}
		public void run () {
			// Refreshes the token first whenever one exists, so fetchSets runs with current
			// credentials.
			if (state.feTokenString != null)
				CramClient.refreshToken();
			final HttpResponse result = CramClient.fetchSets(listPage);
			helper.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					onSetsLoaded (result);
				}
			});
		}
	}

	/**
	 * Unlike the other loaders, this does not show progress, although onUserLoaded still hides it.
	 */
	private void loadUser (String userName) {
		state.loading = true;
		Thread thread = new Thread (new UserLoadTask (userName));
		thread.start ();
	}

	private void loadSetCards () {
		helper.showProgress(this);
		state.loading = true;
		Thread thread = new Thread (new SetCardsTask (setId));
		thread.start ();
	}

	private void loadSets () {
		helper.showProgress(this);
		state.loading = true;
		Thread thread = new Thread (new SetsLoadTask (listPage));
		thread.start ();
	}

	/**
	 * Starts over from page 1, clearing the accumulated results, the count label and the table
	 * before the new request. Needs the views that only mode 1 creates.
	 */
	private void resetSearch () {
		page = 1;
		searchResults.clear();
		resultCount.setText("");
		showMoreButton.setVisibility(View.INVISIBLE);
		tableView.setTableDef(new TableDef ());

		runSearch ();
	}
	
	private void runSearch () {
		helper.showProgress(this);
		state.loading = true;
		
		String query = searchEdit.getText().toString();
		Thread thread = new Thread (new SearchTask (query, page));
		thread.start ();
	}

	/**
	 * Hides the keyboard and starts a fresh search only for non-empty text. Returning false leaves
	 * the editor action to the default handling as well.
	 */
	private boolean onSearchAction (TextView textView, int actionId, KeyEvent keyEvent) {

		searchEdit.clearFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
		
		String query = searchEdit.getText().toString();
		if (!query.equals(""))
			resetSearch();
		return false;
	}

	private void updateClearIcon (Editable editable) {

		// Any edit hides Show More, because the remaining pages belong to the previous query.
		showMoreButton.setVisibility(View.INVISIBLE);
		
		if (editable.toString().length() == 0)
			searchEdit.setCompoundDrawables(null, null, null, null);
		else if (searchEdit.getCompoundDrawables()[2] == null) {
			Drawable clearIcon = getResources().getDrawable(R.drawable.general_clear);
			clearIcon.setBounds(0, 0, helper.scale(30), helper.scale(30));
			searchEdit.setCompoundDrawables(null, null, clearIcon, null);
		}
	}

	/**
	 * Parses the timestamp in the default time zone and returns seconds, keeping milliseconds as
	 * the fraction. A null or malformed string throws inside parse, is caught, and gives 0.
	 */
	private double parseDateSeconds (String dateString) {
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(dateString);
		}
		catch (Exception e) {
		}
		if (date == null)
			return 0;
		
		return date.getTime() / 1000.0;
	}

	private void clearTable () {
		tableView.setTableDef(new TableDef ());
	}

	/**
	 * Maps the stored integers to their labels: 1 selects the non-default label and any other
	 * value selects the default. Unknown titles give null.
	 */
	public String getCurrentValue (MenuItem menuItem) {
		String title = menuItem.getTitle();
		String result = null;
		if (title.equals("Retrieve Order")) {
			if (state.quizletRetrieveOrder == 1)
				result = "Most Recent";
			else
				result = "Most Studied";
		}
		else if (title.equals("Sort By")) {
			if (state.quizletSortBy == 1)
				result = "Card Count";
			else
				result = "Standard";
		}
		else if (title.equals("FE User")) {
			result = state.feUser;
		}
		return result;
	}

	public void onItemAction (MenuItem menuItem, ScreenActivity screenActivity) {
		String title = menuItem.getTitle();
		// Clears the table and opens the login activity with a callback that routes its outcome
		// into onLoginSuccess.
		if (title.equals("Login")) {
			clearTable();
			ResultCallback resultCallback = new ResultCallback () {
				@Override
				public void onResult(Object arg1, Object arg2) {
					onLoginSuccess ((String) arg1, (String) arg2);
				}
			};
			helper.setParams(false, resultCallback);
			helper.openActivity(this, CramLoginActivity.class);
		}
		else if (title.equals("Logout")) {
			// Drops every stored credential and write permission, then swaps the open modal to the
			// login screen.
			state.feUser = null;
			state.feTokenString = null;
			state.feRefreshTokenString = null;
			state.cramCanWrite = false;
			screenActivity.loadScreen("FE Login");
			clearTable();
		}
		else if (title.equals("Done")) {
			// Closing through Done flags a reload that onRestart performs in mode 2.
			needsReload = true;
			helper.setModalClosing(true);
			screenActivity.finish();
		}
	}
	
	public void onItemChanged (MenuItem menuItem, String noun, Deck2 menuStack, Deck2 itemStack, boolean userTap) {
	}
	
	/**
	 * Inverse of getCurrentValue: a matching label stores 1 and any other value stores 0. A typed
	 * user name clears the table until the reload.
	 */
	public void setItemValue (MenuItem menuItem, String value, ScreenActivity screenActivity) {
		String title = menuItem.getTitle();
		if (title.equals("Retrieve Order")) {
			int partOrder = value.equals("Most Recent") ? 1 : 0;
			state.quizletRetrieveOrder = partOrder;
		}
		else if (title.equals("Sort By")) {
			int partSort = value.equals("Card Count") ? 1 : 0;
			state.quizletSortBy = partSort;
		}
		else if (title.equals("FE User")) {
			state.feUser = value;
			clearTable();
		}
	}
	
	public String validateItemValue (MenuItem menuItem, String value) {
		return null;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		// Stops setup when the base class has set isAborting.
		if (isAborting) {
			return;
		}

		getWindow().setBackgroundDrawable(new ColorDrawable (0xFFFFFFFF));
		// Resizing the window when the keyboard opens is what lets updateBottomBarVisibility
		// detect the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mode = (Integer) helper.getParams().get(0);
		if (mode == 3) {
			listPage = (Integer) helper.getParams().get(1);
			screenTitle = (String) helper.getParams().get(2);
		}
		else if (mode == 4) {
			setId = (String) helper.getParams().get(1);
		}
		// Clearing the list after reading means the next setParams call starts from empty.
		helper.getParams().clear();
		
		// Only the search and own-sets screens open option or login modals, so only they get the
		// handler and the registered definitions.
		if (mode == 1 || mode == 2) {
			searchResults = new ArrayList ();
			optionsHandler = new ItemListener () {
				public void applyValue (MenuItem menuItem, String value, ScreenActivity screenActivity) {
					FEActivity.this.setItemValue(menuItem, value, screenActivity);
				}
				
				public String validate (MenuItem menuItem, String value) {
					return FEActivity.this.validateItemValue(menuItem, value);
				}

				public String getValue (MenuItem menuItem) {
					return FEActivity.this.getCurrentValue(menuItem);
				}

				public ArrayList getOptions (MenuItem menuItem) {
					return FEActivity.this.getItemChoices(menuItem);
				}

				public void openItem (MenuItem menuItem, ScreenActivity screenActivity) {
					FEActivity.this.onItemAction(menuItem, screenActivity);
				}
				
				public void applyValueToDeck (MenuItem menuItem, String noun, Deck2 menuStack, Deck2 itemStack, boolean userTap) {
					FEActivity.this.onItemChanged(menuItem, noun, menuStack, itemStack, userTap);
				}

				public String getAllDeckValue (MenuItem menuItem) {
					return FEActivity.this.getItemDetail(menuItem);
				}
				
				public String getDeckValue (MenuItem menuItem, Deck2 menuStack, Deck2 itemStack) {
					return FEActivity.this.getItemExtra(menuItem, menuStack, itemStack);
				}
			};
			registerOptionsModals();
		}
		
		rootLayout = new LinearLayout (this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		if (mode == 1) {
			final FEActivity caller = this;
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
				@Override
				public void onGlobalLayout() {
					caller.updateBottomBarVisibility();
				}
			});
		}
		
		String toolbarTitle = mode == 0 ? "Cram" : mode == 1 ? "Search" : mode == 2 ? "My Flashcards" : mode == 4 ? "Deck" : screenTitle;
		// The toolbar's action callback forwards codes to onSearchKey, which reacts only to 27.
		int toolbarRightImage = (mode == 1 && state.allowEdit) ? 27 : 0;
		final FEActivity caller = this;

		toolbar = new FooterView (this, toolbarTitle, true, 11, toolbarRightImage, new ActionCallback () {
			public void onAction (int keyCode) {
				caller.onSearchKey(keyCode);
			}
		});
		rootLayout.addView(toolbar, -1, -2);
		setTitle(toolbar.getTitle());
		
		if (mode == 1) {
			LinearLayout searchLayout = new LinearLayout (this);
			searchLayout.setOrientation(LinearLayout.HORIZONTAL);
			searchLayout.setBackgroundColor(state.getPreferences().getTheme().headerColor());
	
			// A zero-width focusable view gives focus released by searchEdit.clearFocus()
			// somewhere to land other than the edit field.
			LinearLayout dummyLayout = new LinearLayout (this);
			dummyLayout.setFocusable(true);
			dummyLayout.setFocusableInTouchMode(true);
			searchLayout.addView(dummyLayout, 0, -1);
	
			searchEdit = new EditText (this);
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scale(26));
			searchEdit.setSingleLine();
			searchEdit.setTextColor(0xffffffff);
			searchEdit.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
			searchEdit.setHint(helper.localize("Search").toLowerCase());
			searchEdit.setHintTextColor(0x70ffffff);
			searchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			searchEdit.addTextChangedListener(new TextWatcher () {
				@Override
				public void beforeTextChanged (CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged (CharSequence s, int start, int before, int count) {
				}
				@Override
				public void afterTextChanged (Editable editable) {
					updateClearIcon(editable);
				}
			});
			searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener () {
				@Override
				public boolean onEditorAction (TextView textView, int actionId, KeyEvent keyEvent) {
					return onSearchAction(textView, actionId, keyEvent);
				}
			});
			searchEdit.setOnTouchListener(new EditText.OnTouchListener () {
				@Override
				public boolean onTouch (View view, MotionEvent e) {
					// A touch counts as a tap on the clear icon only when the icon is shown and
					// the finger lifts within the rightmost scale(70) pixels. Returning false
					// keeps normal cursor and keyboard handling.
					if (searchEdit.getCompoundDrawables()[2] != null) {
						if (e.getAction() == MotionEvent.ACTION_UP) {
							if (e.getX() > searchEdit.getWidth() - helper.scale(70)) {
								searchEdit.setText("");
								searchEdit.setCompoundDrawables(null, null, null, null);
							}
						}
					}
					return false;
				}
			});
			searchLayout.addView(searchEdit, helper.layoutParamsWithMargins(-2, -1, 1, 10, 0, 5, 1));
			
			resultCount = helper.makeLabel(this, "", false, 25, 0xffffffff, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, false);
			searchLayout.addView(resultCount, helper.layoutParams(100, -1, 0, 0, 10));	

			rootLayout.addView(searchLayout, -1, helper.scale(68));
	
			searchEdit.requestFocus();
		}

		tableView = new TableListView (this, buildHomeTable(), false, new RowClickListener () {
			public void onRowClick (TableRow row, boolean held) {
				onRowClicked (row);
			}
		});
		rootLayout.addView(tableView, helper.layoutParams(-1, -2, 1, 0, 0));

		// Only modes 0 to 2 get a bottom bar, and only mode 1 adjusts it for the keyboard.
		if (mode == 0 || mode == 1 || mode == 2) {
			bottomBar = new LinearLayout (this);
			bottomBar.setOrientation(LinearLayout.HORIZONTAL);
			bottomBar.setBackgroundColor(state.getPreferences().getTheme().barColor());

			rootLayout.addView(bottomBar, -1, helper.scale(68));
	
			if (mode == 0) {
				View spacerView = new View (this);
				bottomBar.addView(spacerView, helper.layoutParams(-2, -1, 1, 0, 0));
				TextView brandLabel = helper.makeStyledLabel(this, "Cram.com", false, 20, state.getPreferences().getTheme().tintColor(), 0, Gravity.CENTER_VERTICAL, false, true);
				bottomBar.addView(brandLabel, helper.layoutParams(-2, -1, 0, 0, 20));
			}
			else if (mode == 1) {
				Button searchOptionsButton = helper.makeButton(this, "Options", true, 23, 0xffffffff, 0, 0, 0, 0, 1);
				searchOptionsButton.setOnClickListener(new View.OnClickListener () {
					public void onClick (View arg0) {
						openOptions ();
					}
				});
				bottomBar.addView(searchOptionsButton, helper.layoutParams(130, -1, 0, 8, 8));
		
				View spacerView = new View (this);
				bottomBar.addView(spacerView, helper.layoutParams(-2, -1, 1, 0, 0));
		
				showMoreButton = helper.makeButton(this, "Show More", true, 23, state.getPreferences().getTheme().tintColor(), 0, 0, 0, 0, 1);
				showMoreButton.setOnClickListener(new View.OnClickListener () {
					public void onClick (View arg0) {
						showMore ();
					}
				});
				bottomBar.addView(showMoreButton, helper.layoutParams(160, -1, 0, 8, 8));
				// Hidden until onSearchLoaded finds more pages.
				showMoreButton.setVisibility(View.INVISIBLE);
			}
			else if (mode == 2) {
				Button setUserButton = helper.makeButton(this, "Set User", true, 23, state.getPreferences().getTheme().tintColor(), 0, 0, 0, 0, 1);
				setUserButton.setOnClickListener(new View.OnClickListener () {
					public void onClick (View arg0) {
						openLoginOrLogout ();
					}
				});
				bottomBar.addView(setUserButton, helper.layoutParams(130, -1, 0, 8, 8));
		
				View spacerView = new View (this);
				bottomBar.addView(spacerView, helper.layoutParams(-2, -1, 1, 0, 0));
		
				TextView brandLabel = helper.makeStyledLabel(this, "Cram.com", false, 20, state.getPreferences().getTheme().tintColor(), 0, Gravity.CENTER_VERTICAL, false, true);
				bottomBar.addView(brandLabel, helper.layoutParams(-2, -1, 0, 0, 30));	
			}
		}

		setRootView(rootLayout);

		// Without a user, the login modal is deferred to onStart through pendingSetUserLogin.
		if (mode == 2) {
			if (state.feUser == null) {
				pendingSetUserLogin = true;
			}
			else
				loadSets ();
		}
		
		if (mode == 4) {
			loadSetCards ();
		}
		else if (mode == 3 ) {
			loadSets ();
		}
	}

	// Search onKey
	
	private void onSearchKey (int keyCode) {	
		// resultCount is passed only to supply a window token for hiding the keyboard.
		if (keyCode == 27)
			onSearchAction(resultCount, 0, null);
	}

	@Override
	protected void onRestart () {
		super.onRestart();

		// Returning from the options modal reruns the search only if retrieve order or sort order
		// changed.
		if (mode == 1) {
			if (returningFromOptions) {
				returningFromOptions = false;
				if (state.quizletRetrieveOrder != savedRetrieveOrder || state.quizletSortBy != savedSortBy) {
					resetSearch();
				}
			}
		}
		else if (mode == 2) {
			// The three checks are ordered: an error message, then a user name to load, then a
			// reload. needsReload stays set whenever an earlier branch wins.
			if (pendingMessage != null) {
				helper.showAlert(null, pendingMessage, 1, null);
			}
			else if (pendingUserName != null) {
				loadUser (pendingUserName);
			}								
			else if (needsReload) {
				needsReload = false;
				if (state.feUser != null) {
					clearTable();
					loadSets ();
				}
			}						
			// Both pending values are cleared on every restart, so each is acted on only once.
			pendingMessage = null;
			pendingUserName = null;
		}
	}

	@Override
	protected void onStart () {
		super.onStart();

		if (mode == 2 && pendingSetUserLogin) {
			// The flag is cleared before opening, so later starts do not reopen the modal.
			pendingSetUserLogin = false;
			openLoginOrLogout ();
		}
	}
}
