/*
 * Shows a list of decks, either the root list or the children of one folder deck, with per-deck
 * statistics, and sends row taps, swipe-menu actions, footer menu items and edit-mode actions on
 * to editors, study screens and settings screens. onCreate builds the views once: a footer, a
 * SwipeDeckLayout body, a DeleteCounter edit bar, an optional stats button and a sync status bar.
 * It also registers a local "SyncProgress" receiver whose messages drive that bar through
 * onSyncProgress. buildTableDef turns the decks list into a TableDef, optionally after a header
 * section whose rows handleRowClick treats apart and which shifts swipe-menu positions by two. The
 * lifecycle methods share state through the AppSettings singleton: onStart registers the screen,
 * onResume and onPause install and drop the sync result callback, and onRestart resets the current
 * deck as needed, saves, rebuilds the table and opens any pending editor.
 */
package com.elrarix.flashcards.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.activity2.PaidDecksActivity;
import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.tocfl.TocflActivity;
import com.elrarix.flashcards.features.translate.TranslationStore;
import com.elrarix.flashcards.features.wordlist.WordListActivity;
import com.elrarix.flashcardslite.R;

import java.util.ArrayList;
import java.util.Locale;

import app.card.Deck2;
import app.card.DeckUtils;
import app.card.Preferences;
import app.card.SessionStore;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;

import listener.ActionCallback;
import listener.ConfirmListener;
import callbacks.FooterListener;
import callback.ResultCallback;
import listener.RowClickListener;

import model.MenuGroup;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.base.BaseActivity;
import app.base.DeleteCounter;
import app.base.FooterView;
import app.base.SwipeDeckLayout;

import cloud.SyncLog;
import stats.CardStats;

public class DecksActivity extends BaseActivity {	
    /**
     * Holds the deck list and its swipe menus; its inner deck view is cached in tableList and
     * rebuilt through setTableDef each time the decks or stats change.
     */
    private SwipeDeckLayout tableView;
	private AppUtils utils;
	private AppSettings state;
	private Preferences prefs;
	private ImageButton statsButton;
	private Button statsTextButton;
	private TextView titleView;
	private LinearLayout rootLayout;
	private LinearLayout syncBar;
	/**
	 * True from a sync "Start" broadcast until a "Reset" broadcast; updateSyncBar shows the bar
	 * only while this is set and cloud sync is on.
	 */
	private boolean syncing;
	/**
	 * Time of the last sync start or finish as returned by utils.now; the delayed hide in
	 * onSyncProgress compares against it to tell whether a newer sync has begun since.
	 */
	private double syncStartTime;
	/**
	 * Untyped list of Deck2 shown on this screen; when state.confirmed is set and the header row
	 * is on, its last entry is a folder drawn as the header row rather than as a deck row.
	 */
	private ArrayList decks;
	/**
	 * Null on the root screen; otherwise the folder whose children are listed, which also selects
	 * the footer style, the add-deck screen and the folder passed to moveCard and removeDeck.
	 */
	private Deck2 parentFolder;
	/**
	 * True when the table starts with a header section (section 0) ahead of the deck rows (section
	 * 1); it changes how row kinds, section indexes and menu positions are read.
	 */
	private boolean hasHeaderRow;
			
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        tableView.hideOverlay();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class reports the activity is already created, everything below is
		// skipped, so no views, receiver or startup messages are made twice.
		if (alreadyCreated) {
			return;
		}
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		// App handler
		utils = AppUtils.create();
		state = AppSettings.getInstance();
		prefs = state.getPreferences();
		// A fresh launch takes the deck list from index 0 and the parent folder from index 1 of
		// utils.getAllDecks, then clears that list so a later screen does not read the same
		// values.
		if (savedInstanceState == null) {
			decks = (ArrayList)utils.getAllDecks().get(0);
			parentFolder = (Deck2)utils.getAllDecks().get(1);
			utils.getAllDecks().clear();
		} else {
			// After a process restore the screen falls back to the full deck list and acts as the
			// root screen, because parentFolder is forced to null.
			decks = state.getAllDecks();
			parentFolder = null;
		}
		// The header row applies only on the root screen in compact layout, and only in basic,
		// apply-to-all or download mode; the two checks below can still turn it on.
		hasHeaderRow = (state.basicMode || state.applyToAllDecks || state.downloadMode)
				&& prefs.isCompact() && parentFolder == null;
		// In confirmed mode a trailing folder deck (type 4) moves into the header row;
		// buildTableDef then skips it in the deck section so it is not drawn twice.
		if (state.confirmed && decks.size() != 0) {
			if (((Deck2)decks.get(decks.size()-1)).getType() == 4) {
				hasHeaderRow = true;
			}
		}
		// Adds the one-time training-video tip row until handleRowClick stores VideoMsgShown = 1.
		if (state.dirtyFlag && utils.getRecentInt("VideoMsgShown") == 0) {
			hasHeaderRow = true;
		}

		// Root view
		final LinearLayout rootView = new LinearLayout(this);
		this.rootLayout = rootView;
		rootView.setOrientation(LinearLayout.VERTICAL);

		// Footer
		String caption = (parentFolder == null) ? utils.translate("Decks") : parentFolder.getName();
		if (state.closed && parentFolder == null) caption = "Content Areas";
		if ((state.applyToAllDecks || state.confirmed) && parentFolder == null) caption = utils.translate("Home");
		// Menu style is picked in order: apply-to-all plus free edition gives 10, else
		// applyToAllDecks2 gives 31, else basic mode gives 3, else 13; confirmed mode overrides
		// all of these with 0.
		int menuStyle =	(state.applyToAllDecks && state.freeEdition ) ? 10 : state.applyToAllDecks2 ? 31 : 
			state.basicMode ? 3 : 13;
		if (state.confirmed) menuStyle = 0;
		// The footer type is 1 on the root screen and 11 on a folder screen, and every footer menu
		// tap goes to handleMenuItem.
		footerView = new FooterView(this, caption, false, parentFolder == null ? 1 : 11, menuStyle, new ActionCallback() {
			public void onAction(int item) {
				handleMenuItem(item);
			}
		});
		rootView.addView(footerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTitle(footerView.getTitle());
		
		// Body view
		final RelativeLayout overlayView = new RelativeLayout(this);
		rootView.addView(overlayView, utils.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));
		
		// Deck list
		LinearLayout bodyPanel = new LinearLayout(this);
		bodyPanel.setOrientation(LinearLayout.VERTICAL);
		overlayView.addView(bodyPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// The swipe menu reports the chosen menu name and the row position, which
		// handleDeckMenuAction turns into an index into decks.
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object result, Object result2) {
				handleDeckMenuAction((String)result, (Integer)result2);
			}
		};
		// Swipe menus are enabled only outside confirmed mode, and each row tap goes to
		// handleRowClick.
		tableView = new SwipeDeckLayout(this, buildTableDef(), !state.confirmed,
				new RowClickListener() {
					public void onRowClick(TableRow row, boolean rowCheckClicked) {
						handleRowClick(row);
					}
				}, callback);
		if (state.dirtyFlag) tableView.setup();
		tableList = tableView.getDeckView();
		if (!state.confirmed) tableList.highlighted = true;
		bodyPanel.addView(tableView, utils.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));
		
		// Delete menu
		final boolean fullDelete = !((!state.dirtyFlag && state.freeEdition) || state.autoSave);
		// The delete bar is tied to the footer and the deck view, and its actions go to
		// handleEditAction (1 deletes marked rows, 3 opens backup/restore).
		deleteCounter = new DeleteCounter(this, fullDelete ? 4 : 3, footerView, tableList,
				new FooterListener() {
					@Override
					public void onFooterAction(int action) {
						handleEditAction(action);
					}
				});
		bodyPanel.addView(deleteCounter, ViewGroup.LayoutParams.MATCH_PARENT, utils.dpToPx(68));
		footerView.setFooterEditView(deleteCounter);
		// Binds both edit controls to the deck view, so entering or leaving edit mode in the
		// footer updates row marking and the delete bar.
		tableList.bindEditors(footerView, deleteCounter);
		
		// Stats button 
		if (prefs.showStatsButton()) {
			View button;
			if (!state.applyToAllDecks2) {
				button = utils.createImageButton(this, R.drawable.general_stats_button, 0, 0, 0, 2, 0, state.getPreferences().getTheme().getAccentColor());
				statsButton = (ImageButton)button;
			} else {
				button = utils.createButton(this, "Stats", false, 26, state.getPreferences().getTheme().getAccentColor(), 0, 0, 0, 2, 0);
				statsTextButton = (Button)button;
			}
			button.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		openDeckStats();
		    	}
	    	});
			button.setContentDescription(utils.translate("Statistics"));
			overlayView.addView(button, utils.relativeLayoutParams(70, 70, 14, 0, 12, 0));
		}
		
		// Sync status
		syncBar = new LinearLayout(this);
		syncBar.setOrientation(LinearLayout.HORIZONTAL);
		syncBar.setBackgroundColor(AppSettings.getInstance().getPreferences().getTheme().getBackgroundColor());
		rootView.addView(syncBar, ViewGroup.LayoutParams.MATCH_PARENT, utils.dpToPx(68));
		titleView = utils.createTextView(this, null, false, 22, state.getPreferences().getTheme().getTextColor(), 0, 16, false, false);
		syncBar.addView(titleView, utils.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 30, 0));
		View image = utils.createImageButton(this, R.drawable.general_circles, 35, 35, 18, 18, 0, state.getPreferences().getTheme().getTextColor());
		image.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		openSyncMenu();
        	}
        });
        image.setContentDescription("Sync Menu");
		syncBar.addView(image, utils.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 5));
		// The bar is shown at creation only on a folder screen while sync is on with a pending
		// message. It restores the text that setStatusText saved in state.pendingMessage.
		if (parentFolder == null || !state.cloudSyncOn || state.pendingMessage == null) {
			syncBar.setVisibility(View.GONE);
		} else {
			titleView.setText(state.pendingMessage);
		}
		// Marks setup as finished for the base class; this happens before setBodyView attaches the
		// root view.
		ready = true;
		
		// Main view loaded
		setBodyView(rootView);

		// Register receivers
		LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SyncProgress"));

		// Disclaim message
		if (state.isLoaded()) {
			if (state.dirtyFlag && state.autoSave) {
				utils.showMessage("Lite Version", "Reminder: This is a DEMO version, allowing you to try out the app risk free.  This version has a limit of 6 decks and 6 cards per deck. || Android Lite 1 Time Msg",
									1, null); 
			} else if (state.dirtyFlag && state.betaVersion) {
				utils.showMessage("Beta Version", "This is a beta version and will expire on 4/30/2013.\nThanks for helping to test.",
						1, null);
			} else if (state.closed && state.autoSave) {
				utils.showMessage("Lite Version", "Reminder: This is a DEMO version, allowing you to try out the app risk free.  The paid version contains our complete set of over 2,500 flash cards.",
						1, null);
			} else if (state.basicMode && utils.getPackageName().equals("com.fillmore.jp.kaibo")) {
				utils.showMessage("", "「購入画面に進む」をタップして、まずはダイジェスト版（無料）をダウンロードください。", 1, null);
			}
		}
		if (state.registered) {
			utils.showMessage(null, "The app crashed during a sync.\nSync has been turned off.", 1, null);
		}
		// The app needs the "Don't keep activities" developer option off; the check itself lives
		// in AppSettings.
		if (state.hasAlwaysFinishSetting()) {
			utils.showMessage(null, "This app requires the following Android setting to be OFF:\n\nDeveloper options > Don't keep activities\n   (near bottom).", 1, null);
		}
		// The preference is written before the message is shown, so this notice appears at most
		// once per install for that package.
		if (state.basicMode && utils.getPackageName().equals("com.fillmore.jp.kiken") && utils.getRecentInt("DOHMsgShown_2014_05") != 1) {
			utils.setIntPref("DOHMsgShown_2014_05", 1);
			if (state.isLoaded()) {
				utils.showMessage("", "まずメニュー上部の「お知らせ」をご覧ください。効果的な使用方法についてご説明しております。", 1, null);
			} else {
				utils.showMessage("", "演習問題を追加しました。ダウンロードして下さい。", 1, null);
			}
		}
		if (state.dirtyFlag) {
			// If the package lookup fails, versionCode stays 0 and the key becomes
			// "WhatsNewShown0". Example: versionCode 57 gives "WhatsNewShown57", so the update
			// note shows once per version.
			int versionCode = 0;
			try{
				versionCode = state.getApplication().getPackageManager().getPackageInfo(state.getApplication().getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e){
				}
			String shownKey = "WhatsNewShown" + versionCode;
			// On the isLoaded path the key is only marked as shown, so the update note is
			// suppressed there and appears only on a later start of the same version that takes
			// the other branch.
			if (state.isLoaded()) {
				utils.setIntPref(shownKey, 1);
			} else if (utils.getRecentInt(shownKey) != 1) {
				utils.setIntPref(shownKey, 1);
				String title = state.locale.startsWith("de") ? "App-Update" : state.locale.startsWith("ko") ? "업데이트 완료" : "App Updated";
				utils.showMessage(title, "• Google Drive: Please log in again if using Google Drive.", 1, null);
			}
		}
		if (state.isLoaded()) {
			state.setPaused(false);
		}
	}
	@Override
    protected void onDestroy() {
		// Unregistered before super.onDestroy so no sync broadcast reaches a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sync result callback is dropped while paused and set again in onResume for the root
		// screen.
		state.networkClient = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the root screen installs the result callback, so a folder screen never calls
		// showSyncResult this way.
		if (parentFolder == null) {
			state.networkClient = new ResultCallback() {
				public void onResult(Object result, Object result2) {
					showSyncResult();
				}
			};
		}
	}

	@Override 
	protected void onRestart() {
		// While the app is running, the starting flag is held during super.onRestart and cleared
		// again after the theme refresh.
		if (state.isRunning()) prefs.setStarting(true);
	    super.onRestart();
	    // Reapplies the current theme colors, since they may have changed in settings; the image
	    // button gets a freshly tinted copy of its drawable.
	    if (prefs.isActive()) {
		    if (prefs.showStatsButton() && !state.applyToAllDecks2) {
		    	Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.general_stats_button);
		    	Bitmap tinted = utils.tint(bm, state.getPreferences().getTheme().getAccentColor());
				statsButton.setImageBitmap(tinted);
		    } else if (prefs.showStatsButton()) {
		    	statsTextButton.setTextColor(state.getPreferences().getTheme().getAccentColor());
		    }
		    syncBar.setBackgroundColor(AppSettings.getInstance().getPreferences().getTheme().getBackgroundColor());
	    }
	    prefs.setStarting(false);
	    // A running state only cancels footer editing and clears the flag; otherwise the current
	    // deck gets the reset checks below.
	    if (state.isRunning()) {
	    	footerView.cancelEdit();
	    	state.setRunning(false);
	    } else {
		    Deck2 deck = state.getCurrentDeck();
		    // Unlocked mode-3 decks are reset on every return to this screen.
		    if (deck != null && deck.getConfig() != null && deck.getConfig().getMode() == 3 && !deck.getConfig().isLocked()) {
		    	deck.reset();
		    }
		    // Reset the deck if it or (for a combo deck) one of its children needs a sync
		    if (deck != null && deck.getConfig() != null && deck.getConfig().getMode() == 2 &&
		    		prefs.shouldSaveHistory() && !deck.getConfig().isLocked()) {
		    	boolean needsRefresh = deck.needsSync();
		    	// For a combo deck (type 3), any child needing sync is enough to force a reset of
		    	// the combo.
		    	if (deck.getType() == 3) {
		    		for (Deck2 subDeck : (ArrayList<Deck2>)deck.getChildren()) {
		    			if (subDeck.needsSync()) needsRefresh = true;
		    		}
		    	}
		    	if (needsRefresh) {
		    		deck.reset();
		    	}
		    }
		    // Check for timed mode
		    if (deck != null && deck.getConfig() != null && deck.getConfig().getMode() == 2) {
		    	deck.setStudiedToday(true);
		    }
		    // needsReload is a one-shot request: the deck is reset once and the flag cleared.
		    if (deck != null && deck.needsReload) {
		    	deck.reset();
		    	deck.needsReload = false;
		    }
	    }
	    // With nothing pending, the default deck is cleared so later actions do not reuse a stale
	    // selection.
	    if (state.getPendingCount() == 0) state.setDefaultDeck(null);

	    // Save changes
	    state.saveAll();

	    // Refresh deck list
	    tableList.setTableDef(buildTableDef());
	    // A translation change resets state and retitles the footer; the flag is cleared first so
	    // this runs only once.
	    if (TranslationStore.changed) {
	    	TranslationStore.changed = false;
		    state.resetState();
		    footerView.setTitle("Decks", true);
	    }
	    
	    // Open pending items
	    if (state.getPendingCount() != 0) {
	    	int pendingCount = state.getPendingCount();
	    	state.setSessionCount(0);
		    if (pendingCount == 1) {
		    	state.setSessionCount(0);
		    	utils.openCardList(this, CardListActivity.class, null, state.getCurrentDeck(), 0, null, null, Boolean.FALSE);
		    } else if (pendingCount == 2) {
		    	openComboEditDialog(state.getCurrentDeck());
		    } else if (pendingCount == 3) {
		    	openFolderEditor(state.getCurrentDeck());
		    } else if (pendingCount == 6) {
		    	ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Sync Log");
		    	utils.setScreenArgs(screenDef, state.getEditContext());
		    	utils.openScreen(this, ScreenActivity.class);
			}
	    }
	    // The confirm handler closes the app after the user acknowledges the message.
	    if (state.zoomChanged) {
	    	// Zoom changes need a restart
	    	ConfirmListener listener = new ConfirmListener() {
            	public void onConfirm(String data, String data2, int result) {
            		state.closeApp();
            	}
            };
            utils.showMessage(null, "You will need to restart the app for the zoom changes to take place.\n\nThe app will now close.", 1, listener);
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Records this screen in shared state; the root screen is kept as decksActivityCopy and
	    // clears decksActivity2, while a folder screen sets decksActivity2.
	    state.setDecksActivity(this);
	    state.setRootDeck(parentFolder);
	    if (parentFolder == null) {
	    	state.decksActivityCopy = this;
	    	state.decksActivity2 = null;
	    } else {
	    	state.decksActivity2 = this;
	    }
	    
	    if (state.isBusy()) {
	    	// Three or more recorded sync crashes (count > 2) turn sync off and reset the counter;
	    	// syncIfNeeded is still called, whatever the result of this check.
	    	if (state.cloudSyncOn && utils.getRecentInt("SyncCrashCount") > 2) {
	    		state.cloudSyncOn = false;
	    		utils.setIntPref("SyncCrashCount", 0);
	    		utils.showMessage(null, utils.translate("Sync has been turned off.") + "\n" + utils.translate("(too many errors)"), 1, null);
	    	}
	    	state.syncIfNeeded();
	    }

	    state.setInitialized(false);
	    // Check the connection at most every 30 minutes
	    if (state.closed && !state.skipConnectionCheck && !state.exportMsgShown) {
	    	double nowTime = utils.now();
	    	// Times are in seconds, so 1800.0 is the 30-minute window; example: elapsedTime 1000
	    	// allows a check only once now exceeds 2800. elapsedTime is not updated here.
	    	if (nowTime > state.elapsedTime + 1800.0) {
	    		utils.startLoad(this);
	    		// The network check runs on its own thread because SyncConnectionCheck blocks on a
	    		// fetch; it posts results back through the handler.
	    		new Thread(new SyncConnectionCheck()).start();
	    	}
	    }
	    // Builds that require a specific device or browser show an error and, once confirmed, a
	    // second error; nothing here prevents further use.
	    if (state.allowEdit && !utils.isChrome()) {
	    	ConfirmListener listener = new ConfirmListener() {
            	public void onConfirm(String data, String data2, int result) {
            		utils.showError(null, "Kindle device not found.", 1, null);
            	}
            };
            utils.showMessage("Error!", "This version of Flashcards Deluxe is designed only to run on Kindle devices.", 1, listener);
	    }
	    if (state.chromeVersion && !utils.isChromeOnly()) {
	    	ConfirmListener listener = new ConfirmListener() {
            	public void onConfirm(String data, String data2, int result) {
            		utils.showError(null, "This version only works in Chrome.", 1, null);
            	}
            };
            utils.showMessage("Error!", "This version of Flashcards Deluxe is designed only to run in Chrome.", 1, listener);
	    }
	    // The footer sync indicator is hidden unless a sync result is still requested; a paused
	    // result is shown now unless the down-arrow info was already shown.
	    if (!state.getSyncManager().requested) footerView.hideSync();
	    if (!state.downArrowInfoShown && state.getSyncManager().requested && state.getSyncManager().paused) {
	    	showSyncResult();
	    }
	    
	    // Periodic study reminders
	    if (state.basicMode && utils.getPackageName().equals("com.fillmore.jp.dokugaku")) {
	    	if (utils.getRecentInt("Gyosei2Member") == 1) {
	    		double day5DueDate = utils.getLongPref("Day5DueDate_2014_01") / 1000.0;
	    		double day7DueDate = utils.getLongPref("Day7DueDate_2014_01") / 1000.0;
	    		double nowTime = utils.now();
	    		// First run schedules both dates. Example: now = 1000 s stores Day5 = (1000 +
	    		// 432000) * 1000 = 433000000 ms and Day7 = (1000 + 604800) * 1000.
	    		if (day5DueDate == 0) {
	    			utils.setLongPref("Day5DueDate_2014_01", (long)((nowTime + (86400 * 5)) * 1000));
	    			utils.setLongPref("Day7DueDate_2014_01", (long)((nowTime + (86400 * 7)) * 1000));
	    		} else if (nowTime > day5DueDate) {
	    			utils.setLongPref("Day5DueDate_2014_01", (long)((nowTime + (86400 * 5)) * 1000));
	    			utils.showMessage("", "常に全体の中でのその条文の位置づけを意識して取り組んで下さい。最初はキツいかもしれませんが、必ず力がつきます！", 1, null);
	    		} else if (nowTime > day7DueDate) {
	    			utils.setLongPref("Day7DueDate_2014_01", (long)((nowTime + (86400 * 365)) * 1000));
	    			utils.showMessage("", "ウォーキングしながら暗記すると脳が活性化してよく覚えられます！", 1, null);
	    		}
	    	}
	    }

	    // Same pattern for another package: the first due date is 2 days after first run, and each
	    // message then re-arms 5 days out.
	    if (state.basicMode && utils.getPackageName().equals("com.fillmore.jp.kiken")) {
    		double day4DueDate = utils.getLongPref("DueDate_2014_05") / 1000.0;
    		double nowTime = utils.now();
    		if (day4DueDate == 0) {
	    		utils.setLongPref("DueDate_2014_05", (long)((nowTime + (86400 * 2)) * 1000));
    		} else if (nowTime > day4DueDate) {
	    		utils.setLongPref("DueDate_2014_05", (long)((nowTime + (86400 * 5)) * 1000));
	    		utils.showMessage("", "１日３～４単位ずつ学習してください。約２０日で完成するように作成しております。", 1, null);
    		}
	    }
	}
	
	/**
	 * Runs on a background thread started from onStart. fetchUrl blocks; when it returns no body,
	 * startSync is called and DeckUtils.sync is posted to the handler. A status refresh is posted
	 * in every case.
	 */
	private class SyncConnectionCheck implements Runnable {
		public void run() {
			if (utils.fetchUrl("https://google.com").body == null) {
				state.startSync();
				utils.getHandler().post(new Runnable() {
					public void run() {
						DeckUtils deckUtils = new DeckUtils();
						deckUtils.sync();
					}
				});
			}
			utils.getHandler().post(new Runnable() {
				public void run() {
					utils.refreshSyncStatus();
				}
			});
		}
	}
	
	/**
	 * Header rows have kind 0, but without a header deck rows also have kind 0, so hasHeaderRow
	 * must be checked before treating a row as a header row.
	 */
	private void handleRowClick(TableRow row) {
		int kind					= row.getKind();
		int index					= row.getIndex();
		if (hasHeaderRow && kind == 0) {
			// The tip row dismisses itself: the header is dropped, the table rebuilt, the tip
			// shown as a message, and VideoMsgShown stored so onCreate will not add it again.
			if (state.dirtyFlag) {
				hasHeaderRow = false;
				tableList.setTableDef(buildTableDef());
				String msg = !utils.isNonEnglish() ? "Training videos are available in Settings at top-left." :
					utils.translate("Training videos (in English) are available in Settings at top-left.");
				utils.showMessage(null, msg, 1, null);
				utils.setIntPref("VideoMsgShown", 1);
				return;
			}
			// Header taps are ignored in edit mode.
			if (footerView.getInEdit()) return;
			// In confirmed mode the header row is the trailing folder, so tapping it opens a
			// nested deck screen for that folder's children.
			if (state.confirmed) {
				Deck2 childDeck = (Deck2)decks.get(decks.size()-1);
				utils.setScreenArgs(childDeck.getChildren(), childDeck);
				utils.openScreen(this, DecksActivity.class);
			} else {
				// The index is the row position inside the header section and matches the order of
				// the rows buildTableDef adds for the same package.
				if (utils.getPackageName().equals("com.fillmore.jp.e-boki3")) {
					if (index == 0) {
						utils.setScreenArgs(null, "", "", "", 1);
						utils.openScreen(this, PaidDecksActivity.class);
					} else {
						utils.setScreenArgs(null, "", "", "", 0);
						utils.openScreen(this, PaidDecksActivity.class);
					}
				} else if (utils.getPackageName().equals("com.fillmore.jp.kiken")) {
					if (index == 0) {
						utils.setScreenArgs("https://docs.example/document/notice-a/pub", "お知らせ");
						utils.openScreen(this, BrowserActivity.class);
					} else if (index == 1) {
						utils.setScreenArgs(null, "", "", "", 1);
						utils.openScreen(this, PaidDecksActivity.class);
					} else {
						utils.setScreenArgs(null, "", "", "", 0);
						utils.openScreen(this, PaidDecksActivity.class);
					}
				} else if (utils.getPackageName().equals("com.fillmore.jp.cpafarlite") && index == 1) {
					// Lite version: open the store page of the paid version
					String packageName = utils.getPackageName().equals("com.fillmore.jp.cpafarlite") ? "market://details?id=com.fillmore.jp.far" : "";
					String url = packageName;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else if (utils.getPackageName().equals("com.fillmore.jp.far") ||
						   utils.getPackageName().equals("com.fillmore.jp.aa") ||
						   utils.getPackageName().equals("com.fillmore.jp.bec") ||
						   utils.getPackageName().equals("com.fillmore.jp.reg1") ||
						   utils.getPackageName().equals("com.fillmore.jp.reg2") ||
						   utils.getPackageName().equals("com.fillmore.jp.cpafarlite") ||
						   utils.getPackageName().equals("com.fillmore.jp.batic")) {
					String url;
					if (utils.getPackageName().equals("com.fillmore.jp.batic")) {
						url = "https://docs.example/document/notice-b/pub";
					} else {
						url = "https://docs.example/document/notice-c/pub";
					}
					utils.setScreenArgs(url, "当社からのお知らせ");
					utils.openScreen(this, BrowserActivity.class);
				} else {
					// The default header row passes its index as the last argument to the
					// paid-decks screen.
					utils.setScreenArgs(null, "", "", "", index);
					utils.openScreen(this, PaidDecksActivity.class);
				}
			}
			return;
		} 
		
		// Normal deck row
		Deck2 deck = (Deck2)row.getData();
		// The tapped deck becomes the default deck before any branch, so the editors, purchase
		// flow and study screen all act on it.
		state.setDefaultDeck(deck);
		// A premium deck in the applyToAllDecks2 configuration is blocked until purchase; without
		// a cached price the store is queried first and onPurchaseResult continues the flow.
		if ((state.applyToAllDecks2 && deck.isPremium()) && !state.premiumPaid) {
			if (state.getOptionsStore().getPrice() == null) {
				state.loading = true;
				ResultCallback callback = new ResultCallback() {
					public void onResult(Object result, Object result2) {
						onPurchaseResult((String)result);
					}
				};
				state.getOptionsStore().requestPurchase(this, callback);
			} else {
				showPremiumPurchase();
			}
			return;
		}
		if (footerView.getInEdit()) {
			// In reorder mode the deck moves from the first selected row's index to the tapped
			// row's index within this screen's folder.
			if (tableList.getInReorder()) {
				int rowIdx	= tableList.getInitalSelectedReorderTableRow().getIndex();
				int newIdx	= row.getIndex();
				state.moveCard(rowIdx, newIdx, parentFolder); 
			} else {
				openDeckEditor(deck);
			}
			return;
		}
		// Folder decks open a nested copy of this activity with their children as the list and
		// themselves as the parent.
		if (deck.getType() == 4) {
			utils.setScreenArgs(deck.getChildren(), deck);
			utils.openScreen(this, DecksActivity.class);
			return;
		}
		if (state.applyToAllDecks2 && deck.getType() != 3) deck.setActive(false);
		if (deck.getConfig().getMode() == 3 && !deck.getConfig().isLocked()) {
			deck.reset();
		}
		if (deck.needsReload) {
			deck.reset();
			deck.needsReload = false;
		}
		deck.setVisited(true);
		// Example: apply-to-all with no selected option gives true, and a selected option of
		// "Select" gives true in any mode; any other option gives false.
		boolean openScreen = (state.applyToAllDecks && deck.getSelectedOption() == null) || 
			(deck.getSelectedOption() != null && deck.getSelectedOption().equals("Select"));
		if ((deck.isWordList && !deck.getConfig().isSkipped()) || openScreen) {
			// openOptions is true only when the selected option is "Select"; word lists and
			// apply-to-all without that option fall to the branches below.
			boolean openOptions = (deck.getSelectedOption() != null) ? deck.getSelectedOption().equals("Select") : false;
			if (openOptions) {
		    	ScreenDef screenDef = (ScreenDef)state.getSettingItems().get(state.applyToAllDecks ?
		    			"Learn Mode + Select Decks" : "Select Decks");
		    	if (state.applyToAllDecks) {
					screenDef.findItem("Study Mode 1").setEnabled(deck.getConfig().getSidesShown() != 1);
		    	}
		    	// Apply-to-all decks use section 2 of the combined screen and the rest use section
		    	// 1; that section is cleared and refilled with one toggle per eligible deck.
		    	int style = state.applyToAllDecks ? 2 : 1;
		    	screenDef.clearSection(style);
		    	// This local list shadows the decks field and holds the filtered copy of it.
		    	ArrayList decks = Deck2.getDecksFiltered(this.decks, true, false, false, 0, false);
		    	// With premium paid in this configuration, top-level decks come first, then folder
		    	// decks grouped under a folder toggle item.
		    	if (AppSettings.getInstance().applyToAllDecks2 && AppSettings.getInstance().premiumPaid) {
		    		// Top level decks
			    	for (Deck2 subDeck : (ArrayList<Deck2>)decks) {
			    		if (subDeck.getFolderId() == 0) {
					    	screenDef.addItem(style, "Combo Edit Source Deck", subDeck.getName(), "Bool", null, 0, null, null,
					    			null, false, 0, subDeck);
			    		}
			    	}

			    	// Folder decks
			    	int folderSort = 0;
			    	for (Deck2 subDeck : (ArrayList<Deck2>)decks) {
			    		if (subDeck.getFolderId() != 0) {
			    			Deck2 folderDeck = Deck2.findDeck(AppSettings.getInstance().getAllDecks(), subDeck.getFolderId(), false);
			    			// A toggle is added when the folder sort order changes from the
			    			// previous deck's. Example: orders 2, 2, 5 add toggles before the
			    			// first and third decks; since folderSort starts at 0, a folder with
			    			// sort order 0 gets none.
			    			if (folderDeck.getSortOrder() != folderSort) {
					    		screenDef.addItem(style, "Combo Edit Folder Toggle", folderDeck.getName(), "Button", null, 0, null, null,
					    				null, false, 0, folderDeck);
			    			}
			    			folderSort = folderDeck.getSortOrder();
					    	screenDef.addItem(style, "Combo Edit Source Deck", subDeck.getName(), "Bool", null, 0, null, null,
					    			null, false, 0, subDeck);
			    		}
			    	}
		    	} else {
		    		// All other configs
			    	for (Deck2 subDeck : (ArrayList<Deck2>)decks) {
			    		// Premium decks are offered only once premium is paid.
			    		if (!subDeck.isPremium() || AppSettings.getInstance().premiumPaid) {
					    	screenDef.addItem(style, "Combo Edit Source Deck", subDeck.getName(), "Bool", null, 0, null, null,
					    			null, false, 0, subDeck);
			    		}
			    	}
		    	}
		    	utils.setScreenArgs(screenDef, state.getEditContext());
				utils.openScreen(this, ScreenActivity.class);
			} else if (state.applyToAllDecks) {
		    	ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Learn Mode");
		    	if (state.applyToAllDecks) {
					screenDef.findItem("Study Mode 1").setEnabled(deck.getConfig().getSidesShown() != 1);
		    	}
		    	utils.setScreenArgs(screenDef, state.getEditContext());
				utils.openScreen(this, ScreenActivity.class);
			} else if (deck.isWordList) {
				utils.setScreenArgs("StudyOptions", deck, null);
				utils.openScreen(this, WordListActivity.class);
			}
		} else {
			// Plain decks go straight to the study screen for the current deck.
			utils.setScreenArgs(state.getCurrentDeck(), null, 0, 0);
			utils.openScreen(this, StudyActivity.class);
		}
	}
	
	private void showPremiumPurchase() {
    	// The header text is group 0 of the "Single Premium" screen; it is rebuilt on each call
    	// from the package-based message, the upgrade question and the store price.
    	ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Single Premium");
    	MenuGroup menuGroup = (MenuGroup)screenDef.getGroups().get(0);
    	// Tests are made in order on substrings of the package name, and the first match wins.
    	String purchaseMessage = utils.getPackageName().contains("collo") ? "These materials are part of the paid version, which includes 11,212 phrases." :
    			utils.getPackageName().contains("essentialsjp") ? "These materials are part of the paid version, which includes 3,415 phrases." :
    			utils.getPackageName().contains("essentialsch") ? "These materials are part of the paid version, which includes 2,501 phrases." :
    			utils.getPackageName().contains("essentialsko") ? "These materials are part of the paid version, which includes 2,108 phrases." :
    			utils.getPackageName().contains("idiom") ? "These materials are part of the paid version, which includes all 500 idioms." :
    			utils.getPackageName().contains("common") ? "These materials are part of the paid version, which includes all 200 common English mistakes by Japanese learners." :
    			utils.getPackageName().contains("advvocabjp") ? "These materials are part of the paid version, which includes all 3,342 vocabulary." :
    			utils.getPackageName().contains("advvocabko") ? "These materials are part of the paid version, which includes all 2,809 vocabulary." :
    			"These materials are part of the paid version.";
    	menuGroup.setHeader(String.format(Locale.US, "\n%s\n%s\n%s\n", utils.translate(purchaseMessage),
    			utils.translate("Do you want to upgrade?"), state.getOptionsStore().getPrice()));
    	utils.setScreenArgs(screenDef, state.getEditContext());
		utils.openScreen(this, ScreenActivity.class);
	}
	
	private void onPurchaseResult(String error) {
		// Clears the loading flag set in handleRowClick before anything else, whichever branch
		// follows.
		state.loading = false;
		if (error != null) {
	    	String purchaseMessage = utils.getPackageName().contains("collo") ? "These materials are part of the paid version, which includes 11,212 phrases." :
	    			utils.getPackageName().contains("essentialsjp") ? "These materials are part of the paid version, which includes 3,415 phrases." :
	    			utils.getPackageName().contains("essentialsch") ? "These materials are part of the paid version, which includes 2,501 phrases." :
	    			utils.getPackageName().contains("essentialsko") ? "These materials are part of the paid version, which includes 2,108 phrases." :
	    			utils.getPackageName().contains("idiom") ? "These materials are part of the paid version, which includes all 500 idioms." :
	    			utils.getPackageName().contains("common") ? "These materials are part of the paid version, which includes all 200 common English mistakes by Japanese learners." :
	    			utils.getPackageName().contains("advvocabjp") ? "These materials are part of the paid version, which includes all 3,342 vocabulary." :
	    			utils.getPackageName().contains("advvocabko") ? "These materials are part of the paid version, which includes all 2,809 vocabulary." :
	    			"These materials are part of the paid version.";
			String msg = String.format(Locale.US, "%s\n\n%s", utils.translate(purchaseMessage),
					utils.translate("Unable to connect to App Store."));
			utils.showMessage(null, msg, 1, null);
		} else if (state.getOptionsStore().isPurchased()) {
			state.completePurchase(null);
			tableList.setTableDef(buildTableDef());
		} else {
			showPremiumPurchase();
		}
	}
	
	private void handleDeckMenuAction(String menu, int position) {
		// The position counts the header section rows too; with a header it is shifted by two, so
		// position 2 becomes decks index 0, and anything below 0 is ignored.
		if (hasHeaderRow) position -= 2;
		if (position < 0) return;
		if (menu.equals("EditDeck")) {
			if (position < 0 || position >= decks.size()) {
				utils.showMessage(null, "Deck not found.\nIf you can reproduce this problem, please contact us so we can try to fix.\nPosition: " + position, 1, null);
				tableView.dismissMenu();
				return;
			}
			Deck2 deck = (Deck2)decks.get(position);
			openDeckEditor(deck);
		} else if (menu.equals("DeleteDeck")) {
			if (position < 0 || position >= decks.size()) {
				utils.showMessage(null, "Deck not found.\nIf you can reproduce this problem, please contact us so we can try to fix.\nPosition: " + position, 1, null);
				tableView.dismissMenu();
				return;
			}
			final Deck2 deck = (Deck2)decks.get(position);
			// Folders that still hold decks cannot be deleted; the swipe menu is closed without
			// asking.
			if (deck.getType() == 4 && deck.getChildren().size() != 0) {
				utils.showMessage(null, "You can't delete a folder when decks are still inside.", 1, null);
				tableView.dismissMenu();
				return;
			}
			ConfirmListener listener = new ConfirmListener() {
				public void onConfirm(String data, String data2, int result) {
					// Only result 1 from the two-button dialog deletes; either way the menu is
					// closed, and the table is rebuilt only after a delete.
					if (result == 1) {
						deleteDeck(deck);
						tableView.dismissMenu();
						refreshTable();
					} else {
						tableView.dismissMenu();
					}
				}
			};
			utils.showMessage("Delete Deck?", deck.getName(), 2, listener);
		}
	}
	
	private void deleteDeck(Deck2 deck) {
		if (deck.getType() == 4 && deck.getChildren().size() != 0) {
			utils.showMessage(null, "You can't delete a folder when decks are still inside.", 1, null);
			return;
		}
		// With history saving on, the encoded deck is added to a tab-separated list for sync.
		// Example: empty list then A then B gives "A\tB"; the modified time is updated too.
		if (state.getPreferences().shouldSaveHistory()) {
    		state.syncDeletedCodeList = utils.orEmpty(state.syncDeletedCodeList).equals("") ? SessionStore.encode(deck) :
    			state.syncDeletedCodeList + "\t" + SessionStore.encode(deck);
    		state.syncModifiedDate = utils.now();
		}
		// Removal is made relative to this screen's folder; the caller rebuilds the table.
		state.removeDeck(deck, parentFolder);
	}
	
	private void openComboEditDialog(Deck2 deck) {
		ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Edit Combo Deck");
		screenDef.setTitle(deck.getName());

		// The Advanced item is hidden for mode-3 combos.
		screenDef.findItem("Advanced").setVisible(deck.getConfig().getMode() != 3);
    	screenDef.clearSection(1);

    	// List of decks
		ArrayList decks = Deck2.getDecksOf(state.getAllDecks(), true, false, deck.isFolderMember());
    	for (Deck2 subDeck : (ArrayList<Deck2>)decks) {
    		// Decks inside folders are skipped, and when the combo itself is a folder member,
    		// auto-sync decks are skipped too; combo sources get a trailing " *".
    		if (!subDeck.isFolderMember() && (!deck.isFolderMember() || !subDeck.getConfig().isAutoSync())) {
    			String name = subDeck.getName() + (subDeck.getType() == 3 ? " *" : "");
    			screenDef.addItem(1, "Combo Edit Source Deck", name, "Bool", null, 0, null, null,
    					null, false, 0, subDeck);
	    	}
	    }

		utils.setScreenArgs(screenDef, state.getEditContext());
		utils.openScreen(this, ScreenActivity.class);
	}
	
	private void openDeckEditor(Deck2 deck) {
		state.setDefaultDeck(deck);
		// Routes by type: 4 opens the folder editor, 3 the combo editor, 0 "Edit Deck", 2 "Paid
		// Deck Options".
		if (deck.getType() == 4) {
			openFolderEditor(deck);
		} else if (deck.getType() == 3) {
			openComboEditDialog(deck);
		} else {
			ScreenDef screenDef = (ScreenDef)state.getSettingItems().get(
				(deck.getType() == 0) ? "Edit Deck" : 
				deck.getType() == 2 ? "Paid Deck Options" : null);
	    	screenDef.setTitle(deck.getName());
	    	utils.setScreenArgs(screenDef, state.getEditContext());
    		utils.openScreen(this, ScreenActivity.class);
		}
	}
	
	private void openFolderEditor(Deck2 deck) {
		ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Edit Folder");
		screenDef.setTitle(deck.getName());
    	screenDef.clearSection(1);
    	// Section 1 lists one toggle per candidate deck, all selectable as folder members.
    	ArrayList decks = Deck2.getDecksOf(state.getAllDecks(), true, false, true);
    	for (Deck2 subDeck : (ArrayList<Deck2>)decks) {
    		screenDef.addItem(1, "Folder Edit Source Deck", subDeck.getName(), "Bool", null, 0, null, null,
    			null, false, 0, subDeck);
    	}		
    	utils.setScreenArgs(screenDef, state.getEditContext());
		utils.openScreen(this, ScreenActivity.class);
	}
	
	private void setStatusText(String msg) {
		titleView.setText(msg);
		// The text is also kept in pendingMessage so a folder screen's onCreate can show the same
		// status when it opens.
		state.pendingMessage = msg;
	}
	
	private void openDeckStats() {
		// Three cases: id 65000 opens stats with (null, FALSE, TRUE); id 0 or an id no longer
		// found opens (null, TRUE, FALSE); a found deck opens (deck, FALSE, TRUE).
		if (state.statDefaultDeckId == 65000) {
			utils.setScreenArgs(null, Boolean.FALSE, Boolean.TRUE);
			utils.openScreenForResult(this, DeckStatsActivity.class);
			return;
		}
		Deck2 selectedDeck = (state.statDefaultDeckId == 0) ? null : 
			Deck2.findDeck(state.getAllDecks(), state.statDefaultDeckId, true);
		// A stored id whose deck no longer exists is reset to 0, so the next call skips the
		// lookup.
		if (state.statDefaultDeckId != 0 && selectedDeck == null) state.statDefaultDeckId = 0;
		if (selectedDeck == null) {
			utils.setScreenArgs(null, Boolean.TRUE, Boolean.FALSE);
			utils.openScreenForResult(this, DeckStatsActivity.class);
		} else {
			utils.setScreenArgs(selectedDeck, Boolean.FALSE, Boolean.TRUE);
			utils.openScreenForResult(this, DeckStatsActivity.class);
		}
	}

	private void handleSyncAction() {
		// A requested result opens the sync log if one exists, otherwise the card stats; either
		// way the request is cleared so the footer does not offer it again.
		if (state.getSyncManager().requested) {
			if (state.getSyncManager().hasLog) {
	    		ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Sync Log");
	    		utils.setScreenArgs(screenDef, state.getEditContext());
		    	utils.openScreen(this, ScreenActivity.class);
			} else {
				state.getCardStats().show(this);
			}
			state.getSyncManager().requested = false;
		} else {
			footerView.hideSync();
		}
	}
	
	private void handleMenuItem(int item) {
    	ScreenDef screenDef;
		// Footer item codes: 1 global options, 2 add deck, 3 enter edit mode, 4 leave edit mode,
		// 21 sync result, 31 stats, 10 help.
		if (item == 1) {
			if (state.applyToAllDecks) { 
				// In apply-to-all mode the first filtered deck becomes the default so the options
				// screen has a deck to act on.
				ArrayList decks = Deck2.getDecksFiltered(state.getAllDecks(), true, false, true, 0, false);
				if (decks.size() != 0) {
					state.setDefaultDeck((Deck2)decks.get(0));
				}
			}
			screenDef = state.applyToAllDecks2 ? (ScreenDef)state.getSettingItems().get("Global Options - Alex") :
    			state.applyToAllDecks ? (ScreenDef)state.getSettingItems().get(state.getAllDecks().size() != 0 ? "Global Options - GTown" :  
    				"Global Options - GTown - No Decks") :
    			(ScreenDef)state.getSettingItems().get(state.basicMode ? "Global Options - Basic" : "Global Options - Adv");
    		// "Tone Colors" in the advanced options stays visible only while no deck or folder
    		// child has tone text; this is set on that screen whatever screenDef was chosen.
    		if (!state.confirmed && !state.extendedEdition) {
    			boolean found = false;
    			for (Deck2 subDeck : (ArrayList<Deck2>)state.getAllDecks()) {
    				if (subDeck.getConfig() != null && subDeck.getConfig().getToneText() != null) {
    					found = true;
    					break;
    				} else if (subDeck.getType() == 4) { // Folder
    					for (Deck2 childDeck : (ArrayList<Deck2>)subDeck.getChildren()) {
    	    				if (childDeck.getConfig() != null && childDeck.getConfig().getToneText() != null) {
    	    					found = true;
    	    					break;
    	    				}
    					}
    				}
    			}
        		((ScreenDef)state.getSettingItems().get("Global Options - Adv")).findItem("Tone Colors").setVisible(!found);
    		}
	    	utils.setScreenArgs(screenDef, state.getEditContext());
			utils.openScreenForResult(this, ScreenActivity.class);
		} else if (item == 2) {
			addDeck();
			tableView.dismissMenu();
		} else if (item == 3) {
			if (state.dirtyFlag && !state.deckEditMsgShown) {
				utils.showMessage("Tip", "To update or export an existing deck, tap on the deck while in Edit mode.", 1, null);
				state.deckEditMsgShown = true; 
			}  
			// Edit mode hides the stats button and updateSyncBar hides the sync bar, since it
			// checks getInEdit; item 4 reverses both.
			if (statsButton != null) statsButton.setVisibility(View.INVISIBLE);
			updateSyncBar();
			tableView.dismissMenu();
		} else if (item == 4) {
			if (statsButton != null) statsButton.setVisibility(View.VISIBLE);
			updateSyncBar();
		} else if (item == 21) {
			handleSyncAction();
		} else if (item == 31) {
			openDeckStats();
		} else if (item == 10) {
			utils.setScreenArgs("");
			utils.openScreenForResult(this, HelpActivity.class);
		}
	}
	
	private void handleEditAction(int item) {
		if (item == 1) {
			// Marked rows are read from the deck section (1 with a header, 0 without), each
			// deleted in turn, then the table is rebuilt once.
			TableSection section = (TableSection)tableList.getTableDef().getSections().get(hasHeaderRow ? 1 : 0);
			ArrayList rows = section.getRows();
			for (TableRow row : (ArrayList<TableRow>)rows) {
				if (row.isMarked()) {
					Deck2 deck = (Deck2)row.getData();
					deleteDeck(deck);
				}
			}
			tableList.setTableDef(buildTableDef());
		} else if (item == 3) {
			openBackupRestore();
		}
	}
	
	private void openBackupRestore() {
		// The backup state is fetched before the altTheme check, and again when the screen args
		// are built.
		state.getBackupState();
		if (state.altTheme) return;
		// With no cards but a non-empty deck folder, a zero backCount is raised to 1 before the
		// screen opens.
		if (state.getCardTable().isEmpty() && !state.getDeckFolder().isEmpty()) {
			if (state.backCount == 0) {
				state.backCount = 1;
			}
		}
    	ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Backup / Restore");
    	utils.setScreenArgs(screenDef, state.getBackupState().getSettingsGroup());
		utils.openScreen(this, ScreenActivity.class);
	}
	
	private void onSyncProgress(String msg, boolean isStart, boolean isDone, boolean isReset) {
		// "Refresh Deck List" is a command rather than a status text; it only rebuilds the table.
		if (msg != null && msg.equals("Refresh Deck List")) {
			refreshTable();
			return;
		}
		// Flags are checked in order: Start, then Reset, then progress (not Done), then Done.
		if (isStart) {
			syncing = true;
			syncStartTime = utils.now();
    		updateSyncBar();
			setStatusText(msg);
		} else if (isReset) {
	        syncing = false;
	        updateSyncBar();
			setStatusText(null);
		} else if (!isDone) {
			setStatusText(msg);
		} else { // isDone
			if (SyncLog.getError() != null) {
				setStatusText(utils.translate("Sync error") + ": " + SyncLog.getError());
			} else if (SyncLog.getMessage() != null) {
				setStatusText(utils.translate("Sync finished") + "\n" + SyncLog.getMessage());
			} else {
				setStatusText(utils.translate("Sync finished"));
			}
			// Connection-only errors count as fine for auto-hiding; any other error or any detail
			// keeps the bar visible.
			boolean errorOk = SyncLog.getError() != null &&
				(SyncLog.getError().equals("Internet not available.") ||
				 SyncLog.getError().equals("No Wi-Fi available."));
			// Hide the status bar after 10 seconds unless another sync started meanwhile
			if (parentFolder == null && (SyncLog.getError() == null || errorOk) && SyncLog.getDetail() == null) {
				// A new token replaces syncStartTime. Example: finish at 100.0, new start at
				// 105.0; at 110.0 the token 100.0 no longer matches, so the Reset broadcast is not
				// sent.
				final double newSyncStartTime = utils.now();
				syncStartTime = newSyncStartTime;
				new Handler().postDelayed(new Runnable() {
				    public void run() {
				    	if (newSyncStartTime == syncStartTime) {
							// The hide goes through the same broadcast path as other updates, so
							// onSyncProgress handles it as a Reset and clears the text and the
							// bar.
							Intent intent = new Intent("SyncProgress");
							intent.putExtra("Msg", "");
							intent.putExtra("Start", false);
							intent.putExtra("Done", false);
							intent.putExtra("Reset", true);
							LocalBroadcastManager.getInstance(appHost.appController.getContext()).sendBroadcast(intent);

						}
				    }
				}, 10 * 1000);
			}
		}
	}
	
	private void openSyncMenu() {
		boolean syncType2 = utils.getPackageName().equals("com.elrarix.flashcards") && state.extendedEdition;
		// Confirmed mode, or the extended edition of the main package with dev sync on, opens the
		// first sync screen; everything else opens the other.
		if (state.confirmed || (syncType2 && VocabHelper.isDevSyncEnabled())) {
	    	utils.openScreenWithTag(this, TocflActivity.class, "MainLoggedIn");
		} else {
	    	utils.openScreenWithTag(this, Cloud2Activity.class, "MainLoggedIn");
		}
	}

	private void showSyncResult() {
		state.getSyncManager().paused = false;
		// With no log, updates or errors the footer shows done and the request is cleared;
		// otherwise it stays requested and shows ready, so handleSyncAction can open it.
		if (!state.getSyncManager().hasLog && !state.getSyncManager().hasUpdates && !state.getSyncManager().hasErrors) {
			footerView.showSyncDone();
			state.getSyncManager().requested = false;
		} else {
			footerView.showSyncReady();
		}
	}

	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg			= intent.getStringExtra("Msg");
            // Missing flags read as false, so an intent with only Msg is treated as a progress
            // update.
            boolean isStart      = intent.getBooleanExtra("Start", false);
            boolean isDone       = intent.getBooleanExtra("Done", false);
            boolean isReset      = intent.getBooleanExtra("Reset", false);
            onSyncProgress(msg, isStart, isDone, isReset);
		}
	};

	private TableDef buildTableDef() {
		TableDef tableDef = new TableDef();
		// The header section holds at most one kind of row set, chosen in order: the tip, the
		// trailing folder, package rows in basic mode, then purchase or download rows.
		if (hasHeaderRow) {
			tableDef.addSection(null, null);
			if (state.dirtyFlag) {
				String msg = !utils.isNonEnglish() ? "Training videos are available in Settings at top-left." :
					utils.translate("Training videos (in English) are available in Settings at top-left.");
				tableDef.addRow(0, 36, msg, "OK", null, "", 0, false, false, false, true, false, false, null); 
			} else if (state.confirmed) {
				Deck2 childDeck = (Deck2)decks.get(decks.size()-1);
				tableDef.addRow(0, 18, childDeck.getName(), "", null, null, R.drawable.general_folder_yellow, false,
					true, false, true, false, false, childDeck); 
			} else if (state.basicMode) {
				if (utils.getPackageName().equals("com.fillmore.jp.dokugaku")) {
					tableDef.addRow(0, 0, "暗記カードの購入", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "Webテキスト", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "図解＆ナレーション講義", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "Web会員向け特典", null, null, null, 0, true, true,
							false, true, false, false, null);
				} else if (utils.getPackageName().equals("com.fillmore.jp.e-boki3")) {
					tableDef.addRow(0, 0, "講義の視聴", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "テキスト・問題集のダウンロード", null, null, null, 0, true, true,
							false, true, false, false, null);
				} else if (utils.getPackageName().equals("com.fillmore.jp.kiken")) {
					tableDef.addRow(0, 0, "お知らせ", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "講義の視聴", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "テキスト・問題集のダウンロード", null, null, null, 0, true, true,
							false, true, false, false, null);
				} else if (utils.getPackageName().equals("com.fillmore.jp.far") ||
						   utils.getPackageName().equals("com.fillmore.jp.aa") ||
						   utils.getPackageName().equals("com.fillmore.jp.bec") ||
						   utils.getPackageName().equals("com.fillmore.jp.reg1") ||
						   utils.getPackageName().equals("com.fillmore.jp.reg2") ||
						   utils.getPackageName().equals("com.fillmore.jp.batic")) {
					tableDef.addRow(0, 0, "当社からのお知らせ", null, null, null, 0, true, true,
							false, true, false, false, null);
				} else if (utils.getPackageName().equals("com.fillmore.jp.cpafarlite")) {
					tableDef.addRow(0, 0, "当社からのお知らせ", null, null, null, 0, true, true,
							false, true, false, false, null);
					tableDef.addRow(0, 0, "有料版購入はこちら", null, null, null, 0, true, true,
							false, true, false, false, null);
				} else if (utils.getPackageName().equals("com.fillmore.jp.anki")) {
					tableDef.addRow(0, 0, "Download Materials", null, "", null, 0, true, true,
							false, true, false, false, null);
				} else {
					String msg = "購入画面に進む";
					tableDef.addRow(0, 0, msg, null, null, null, 0, true, true,
							false, true, false, false, null);
				}
			} else if (state.applyToAllDecks) {
				tableDef.addRow(0, 0, "Purchase Flashcards", null, null, null, 0, true, true,
						false, true, false, false, null);
			} else if (state.downloadMode) {
				tableDef.addRow(0, 0, "Download Material", null, null, null, 0, true, true,
						false, true, false, false, null);
			}
			// The deck section is titled "My Flashcards" unless the tip or confirmed mode is
			// active; without a header there is one untitled section.
			tableDef.addSection(state.dirtyFlag || state.confirmed ? "" : "My Flashcards", null);
		} else {
			tableDef.addSection(null, null);
		}
		
		int cardTotal, statTotal, correctTotal, newTotal, dueTotal;
		double scoreTotal;
		// One CardStats is reused; computeStats fills it per deck, so values are copied out right
		// after each call.
		CardStats stats = new CardStats();
		for (Deck2 deck : (ArrayList<Deck2>)decks) {
			if (deck.getType() != 4) { // Normal deck
				deck.computeStats(stats);
				dueTotal = stats.dueCount;
				newTotal = stats.newCount;
				correctTotal = stats.correctCount;
				statTotal = stats.totalCount;
				scoreTotal = stats.scoreSum;
				cardTotal = stats.cardCount;
			} else { // Folder
				scoreTotal = 0;
				dueTotal = 0;
				cardTotal = 0;
				newTotal = 0;
				correctTotal = 0;
				statTotal = 0;
				for (Deck2 subDeck : (ArrayList<Deck2>)deck.getChildren()) {
					subDeck.computeStats(stats);
					dueTotal += stats.dueCount;
					newTotal += stats.newCount;
					correctTotal += stats.correctCount;
					statTotal += stats.totalCount;
					scoreTotal += stats.scoreSum;
					cardTotal += stats.cardCount;
				}
			}
			String topString;
			if (deck.getConfig() != null && deck.getConfig().getMode() == 2 &&
							prefs.showPercentStat()) {
				// The +0.0001 keeps exact ratios from truncating low: 29/100 as a float times 100
				// is just under 29, so without it the result would be 28. Example: score 7, max 9
				// gives 77%.
				topString = String.format(Locale.US, "%d%%", deck.getMax() == 0 ? 0 : 
					(int)(((float)deck.getScore() / deck.getMax() + 0.0001) * 100.0));
			} else if (statTotal != 0 && (prefs.showDueCount() || prefs.showNewCount())) {
				// Example: 12 due and 3 new gives "12 / 3"; with 0 new it falls to "12 Due" when
				// due counts are on.
				if (prefs.showDueCount() && prefs.showNewCount() && newTotal != 0) {
					topString = String.format(Locale.US, "%d / %d", dueTotal, newTotal);
				} else if (prefs.showDueCount()) {
					topString = String.format(Locale.US, "%d %s", dueTotal, utils.translate("Due"));
				} else {
					topString = String.format(Locale.US, "%d %s", newTotal, utils.translate("New"));
				}
			}  else {
				topString = null;
			}
			// Combo decks show no top line in the applyToAllDecks2 configuration, and an empty one
			// in apply-to-all mode when the combo style is not 0.
			if (state.applyToAllDecks2 && deck.getType() == 3) {
				topString = null;
			} else if (state.applyToAllDecks && deck.getType() == 3 && deck.getConfig().getStyle() != 0) {
				topString = "";
			}
			String bottomString;
			if (statTotal != 0) {
				if (prefs.showPercentCorrect() && prefs.showCorrectCount()) {
					// Example: 17 correct of 20 with score 40 gives "85%, 40".
					bottomString = String.format(Locale.US, "%d%%, %d", 
							(int)(((float)correctTotal / statTotal + 0.0001) * 100.0), (int)scoreTotal);
				} else if (prefs.showPercentCorrect()) {
					bottomString = String.format(Locale.US, "%d%%", 
							(int)(((float)correctTotal / statTotal + 0.0001) * 100.0));
				} else if (prefs.showCorrectCount()) {
					bottomString = String.format(Locale.US, "%d", (int)scoreTotal);
				} else {
					bottomString = null;
				}
			} else {
				bottomString = null;
			}
	    	String rightString;
			if (deck.getType() == 3 || deck.getType() == 4) {
	    		// Folder members count folder decks, others their children; one deck gives "1
	    		// Deck", otherwise the translated "%d Decks" pattern.
	    		int deckCount = (deck.isFolderMember() ? deck.getFolderDecks() : deck.getChildren()).size();
	    		rightString = (deckCount == 1) ? utils.translate("1 Deck") :
	    			String.format(utils.translate("%d Decks"), deckCount);
	    		if (deck.getType() == 3) {
	    			if (state.applyToAllDecks2) {
	    				cardTotal = 0;
	    			} else if (cardTotal == 0) {
	    				cardTotal = deck.getTotal();
	    			}
	    			if (prefs.showComboCardCount() && prefs.showComboDeckCount()) {
	    				rightString = String.format(Locale.US, "%d, %s", cardTotal, rightString);
	    			} else if (prefs.showComboCardCount()) {
	    				rightString = String.format(Locale.US, "%d", cardTotal);
	    			} else if (!prefs.showComboDeckCount()) {
	    				rightString = null;
	    			}
	    		} else if (!prefs.showFolderDecks()) {
	    			rightString = null;
	    		}
			} else if (prefs.showCardCount() && (deck.getConfig().getMode() != 3 || !prefs.hideDeckCount())) {
	    		// The card count uses the summed total when non-zero, otherwise the deck total,
	    		// and is hidden for mode-3 decks when hideDeckCount is on.
	    		rightString = String.format(Locale.US, "%d", cardTotal != 0 ? cardTotal : deck.getTotal());
			} else {
				rightString = null;
			}
			
			if (state.showTodayPercent && deck.getConfig() != null && deck.getConfig().getMode() == 2 && deck.getConfig().getStyle() == 0) {
				if (!deck.isStudiedToday()) deck.setStudiedToday(false);
				// The top line becomes today's recall percentage; 0 reviews gives 0%.
				topString = prefs.showPercentStat() ? ((int)(((deck.getReviewedToday() == 0 ? 0 : ((float)deck.getRecallCount() / deck.getReviewedToday())) + 0.0001) * 100)) + "%" : topString;
			} 
			// Inline stats override the other lines: the top shows the inline count, the bottom
			// that count as a percent of the total, and the right the total unless hidden.
			if (deck.getConfig() != null && deck.getConfig().hasInlineStats()) {
				int inlineCount = deck.getInlineCount();
				topString    = (inlineCount != 0 && prefs.showDueCount()) ? String.format(Locale.US, "%d", inlineCount) : topString;
				// Example: inline count 5 of 20 total gives "25%"; a count of 0 keeps the earlier
				// bottom line.
				bottomString = (inlineCount != 0 && prefs.showPercentCorrect()) ? String.format(Locale.US, "%d%%", (int)(((double)inlineCount / deck.getTotal()) * 100)) : bottomString;
				rightString  = prefs.hideDeckCount() ? rightString : String.format(Locale.US, "%d", deck.getTotal());
			}
			
			ArrayList strings = new ArrayList();
			if (topString != null) strings.add(topString);
			if (bottomString != null) strings.add(bottomString);
			if (rightString != null) strings.add(rightString);
			// The lines present are joined with newlines, so the subtitle may hold zero to three
			// lines.
			String subtitle = utils.join(strings, "\n");
	    			
			// Skips the trailing folder when it is already the header row in confirmed mode.
			if (!state.confirmed || !hasHeaderRow || decks.indexOf(deck) != decks.size()-1) {
				int imageId = deck.getType() == 4 ? R.drawable.general_folder_yellow : 0;
				// Rows go into section 1 or 0 to match the header layout, and the highlight flag
				// is set when any cards are due.
				tableDef.addRow(hasHeaderRow ? 1 : 0, 18, deck.getName(), subtitle, null, null, imageId, false, true, dueTotal > 0, true, false, false, deck);
			}
		}
		
		return tableDef;
	}

	public void refreshTable() {
		// Public so sync broadcasts and delete confirmations can rebuild the list with fresh
		// stats.
		tableList.setTableDef(buildTableDef());
	}

	public void updateSyncBar() {
		// The bar shows only while sync is on and syncing, and never in edit mode.
		if (footerView.getInEdit() || !(state.cloudSyncOn && syncing)) {
			syncBar.setVisibility(View.GONE);
		} else {
			syncBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void addDeck() {
		// The limit applies only when both flags are set; example: 6 existing decks block a
		// seventh.
		if (state.dirtyFlag && state.autoSave) {
			ArrayList decks = Deck2.getDecksOf(state.getAllDecks(), true, false, false);
			if (decks.size() >= 6) {
				utils.showMessage(null, "Lite version has a limit of 6 decks.", 1, null);
				return;
			}
		}
		// A blank deck becomes the default deck for the add screen, which depends on whether this
		// is a folder screen.
		Deck2 deck = new Deck2();
		state.setDefaultDeck(deck);
		utils.setScreenArgs(state.getSettingItems().get(parentFolder == null ? "Add Deck" : "Add Deck from Folder"), state.getEditContext());
		utils.openScreen(this, ScreenActivity.class);
	}
}
