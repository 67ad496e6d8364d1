package app.settings;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.elrarix.flashcards.activity.DecksActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import k1.ConfirmListener;

import app.card.Theme;
import app.card.ThemeGroup;
import app.card.Deck;
import app.card.SyncManager;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.Preferences;
import app.card.SyncSettings;

import z0.AudioCodec;

public class AppSettings {
	private static AppSettings instance;
	DecksActivity rootDecksActivity;
	public boolean editPicture;
	public boolean paidHasUpdate;
	public String quizletUser;
	private byte[] syncTokenKey;
	public String quizletSearchCreator;
	public boolean partnerEdition;
	public int quizletRetrieveOrder;
	public int quizletSortBy;
	public Deck2 activeDeck;
	public String quizletTokenString;
	public ArrayList syncLogList;
	public boolean quizletCanWrite;
	public ArrayList sysTtsVoiceList;
	private SyncManager syncManager;
	public boolean cramCanWrite;
	public app.card.LayoutSet layouts;
	public String feUser;
	public boolean statusFlag;
	private SyncManager secondarySyncManager;
	public String feTokenString;
	public String feRefreshTokenString;
	private app.card.Library library;
	public double feTokenExpires;
	private app.card.Statistics statistics;
	public String googleTokenString;
	public String googleRefreshTokenString;
	private SyncSettings syncSettings;
	public double googleTokenExpires;
	private app.card.CloudSync cloudSync;
	public String quizUser;
	private int selectedIndex;
	private boolean loaded;
	public String quizUserInfo;
	public String partnerUserId;
	private volatile String statusMessage;
	public boolean partnerUserIdValid;
	public String partnerUserName;
	public boolean syncInterrupted;
	private ArrayList itemList;
	public String partnerUserToken;
	private ArrayList pendingList;
	public int syncLocation;
	public boolean cloudSyncOn;
	private int mode;
	public String cloudSyncToken;
	public String cloudEmail;
	public String pendingMessage;
	public boolean backupPending;
	private App app;
	public HashMap cardCounts;
	public String lastSyncMessage;
	private Application application;
	public boolean basicMenu;
	public int backupLocation;
	private boolean initialized;
	public int standardLeftAction;
	public int restoreMedia;
	private Activity activity;
	public int standardRightAction;
	public double syncModifiedDate;
	private String dataDir;
	public int standardUpAction;
	public double syncCheckDate;
	public int standardDownAction;
	public double syncImportDbDate;
	public int standardTapAction;
	public String syncDeletedCodeList;
	public int standardTapLeftAction;
	public int statDefaultDeckId;
	private boolean paused;
	public int standardTapRightAction;
	public int statSectionVisibleFlags;
	private int launchCount;
	public int standardTapTopAction;
	public int zoomFactor;
	public String lastDeckPath;
	public int standardTapBottomAction;
	public boolean tipShown;
	public int browseLeftAction;
	public int keyboardHeightPercent;
	public int lastVersion;
	private HashMap screens;
	public int browseRightAction;
	public boolean mouseAltControl;
	public int browseUpAction;
	public boolean enableEncryptedExport;
	public int browseDownAction;
	public int bluetoothCommandKey;
	private SQLiteDatabase database;
	public int browseTapAction;
	public String recentUrlDir;
	private SQLiteDatabase auxDatabase;
	public int browseTapLeftAction;
	public boolean libraryWarningShown;
	private ArrayList decks;
	public int browseTapRightAction;
	public boolean downArrowInfoShown;
	private ArrayList categories;
	public int browseTapTopAction;
	public boolean moreCardInfoMsgShown;
	private ArrayList themeGroups;
	public int browseTapBottomAction;
	public boolean moreCardInfo2MsgShown;
	private Preferences preferences;
	public int swipeSensitivity;
	public boolean fullScreen;
	private Activity currentActivity;
	public int showHeader;
	public boolean fullScreenMsgShown;
	public boolean paidVersion;
	public boolean pictureAboveText;
	public boolean deckEditMsgShown;
	public boolean debugMode;
	public DecksActivity decksActivity;
	public int hideHeaderMsg1Counter;
	private Deck2 currentDeck;
	public int lockOrientation;
	public boolean hideHeaderMsg2Shown;
	private Deck2 selectedDeck;
	public int multiSelectCatAction;
	public boolean bluetoothMsgShown;
	private boolean[] dirtyFlags = new boolean[4];
	private boolean[] clearFlags = new boolean[4];

	/**
	 * toIndex is the position in the list after the deck has been removed. For example, moving
	 * index 0 to 2 in [A,B,C] gives [B,C,A]. A null parent means the top-level deck list. The
	 * order values are then renumbered to match the new positions.
	 */
	public void moveDeck(int fromIndex, int toIndex, Deck2 parent) {
		ArrayList list;
		if (parent == null) {
			list = decks;
		} else {
			list = parent.getSubDecks();
		}
		Deck2 deck = (Deck2) list.get(fromIndex);
		list.remove(fromIndex);
		list.add(toIndex, deck);
		Deck2.updateOrder(list);
	}

	/**
	 * Created on first use, and the same instance is returned afterwards.
	 */
	public SyncSettings getSyncSettings() {
		if (syncSettings == null) {
			syncSettings = new SyncSettings();
		}
		return syncSettings;
	}

	public SQLiteDatabase getAuxDatabase() {
		return auxDatabase;
	}

	/**
	 * Created on first use with type 3 and kept for later calls.
	 */
	public SyncManager getSecondarySyncManager() {
		if (secondarySyncManager == null) {
			secondarySyncManager = new SyncManager(3, application);
		}
		return secondarySyncManager;
	}

	/**
	 * Only section 1 is cleared and refilled, and the table's other sections are kept. The rows
	 * come from currentDeck's sub-layouts, and a layout of type 3 gets a trailing " *".
	 */
	public void loadComboType2Top(Deck2 deck) {
		l1.MenuTable table = (l1.MenuTable) screens.get("Deck Options - ComboType2 Top");
		table.clearSection(1);
		for (Deck2 layout : (ArrayList<Deck2>) currentDeck.getSubLayouts()) {
			table.addRow(1, "ComboType2 Options",
					new StringBuilder().append(layout.getName()).append(layout.getType() == 3 ? " *" : "").toString(),
					"Button L w Arrow", null, 0, null, null, null, false, 0, layout);
		}
	}

	/**
	 * Opens read/write (flag 0) and shares the handle through DatabaseHolder. closeDatabase clears
	 * both.
	 */
	public void openDatabase() {
		try {
			database = SQLiteDatabase.openDatabase(dataDir + "Flashcards.sql", null, 0);
			w0.DatabaseHolder.getInstance().database = database;
		} catch (SQLiteException ex) {
			// If opening fails and write permission is not granted, the permission dialog replaces
			// the error message. The request uses code 1, and the method returns without reporting
			// the exception.
			if (ContextCompat.checkSelfPermission(application, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
				ConfirmListener listener = new ConfirmListener() {
					@Override
					public void onConfirm(String s1, String s2, int i1) {
						ActivityCompat.requestPermissions(AppSettings.this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
								1);
					}
				};
				App.getInstance().showDialog("Permissions",
						"This device is requiring that you grant permission to Flashcards Deluxe in order to read/write from internal memory.\n\nThe app only accesses files within its own app directory:\n"
						+ dataDir
						+ "\n\nTap 'OK' to continue.\n\nIf you have any questions, email Sam at support@app.example",
						1, listener);
				return;
			}
			// Any other failure is shown with the full database path.
			app.showMessage(ex.getLocalizedMessage() + "\n" + dataDir + "Flashcards.sql");
		}
	}

	/**
	 * Reads from currentDeck, and a null deck is treated as not being in repeat-missed mode.
	 */
	public void loadSpacedRepetitionScreen() {
		l1.MenuTable table = (l1.MenuTable) screens.get("Spaced Repetition - Deck");
		table.clear();
		Deck2 deck = currentDeck;
		boolean repeatMissed;
		if (deck == null) {
			repeatMissed = false;
		} else {
			repeatMissed = deck.repeatMissedMode;
		}
		int section;
		// In repeat-missed mode, section 0 holds only the Repeat Missed row. Every later section
		// index is shifted up by one through section, so each section must be added before rows
		// that use its index.
		if (repeatMissed) {
			table.addSection("", null);
			table.addListRow(0, "SR Repeat Missed", "Repeat Missed", "Value 1", "List Current Deck", null, "Repeat Missed");
			section = 1;
		} else {
			section = 0;
		}
		table.addSection(repeatMissed ? "" : null, null);
		// Cards Become New, Late Review Adjustment and Postpone Due Until are hidden in
		// repeat-missed mode.
		if (!repeatMissed) {
			table.addListRow(section, "Cards Become New", null, "Value 1", "List Current Deck", null, "Cards Become New");
		}
		table.addRow(section, "Max New Cards", null, "Value 1", "Edit Current Deck", 5,
				"Valid values: 0 to 200.  Default = 10. || Max New Cards Footer", "Max New Cards", null, false, 0, null);
		table.addListRow(section, "New to Active After", null, "Value 1", "List Current Deck", null, "New to Active After");
		table.addRow(section, "Max Cards in Round", null, "Value 1", "Edit Current Deck", 5, "Default = 20",
				"Max Cards in Round (SR)", null, false, 0, null);
		table.addSection("", null);
		int intervalSection = section + 1;
		table.addRow(intervalSection, "First Interval After Correct", null, "Value 1", "Edit Current Deck", 5,
				"In Hours\nValid values: 1 to 500.  Default = 20 || First Interval After Correct Footer",
				"First Interval After Correct", null, false, 0, null);
		table.addRow(intervalSection, "First Interval After Strong", null, "Value 1", "Edit Current Deck", 5,
				"In Days\nValid values: 1 to 90.  Default = 3 || First Interval After Strong Footer",
				"First Interval After Strong", null, false, 0, null);
		table.addRow(intervalSection, "Minimum Interval", null, "Value 1", "Edit Current Deck", 5,
				"In Hours\nValid values: 1 to 48.  Default = 8 || Minimum Interval Footer", "Minimum Interval", null,
				false, 0, null);
		table.addRow(intervalSection, "Maximum Interval", null, "Value 1", "Edit Current Deck", 5,
				"In Days\nValid values: 7 to 2700.  Default = 365 || Maximum Interval Footer", "Maximum Interval", null,
				false, 0, null);
		table.addRow(intervalSection, "Target Interval", null, "Value 1", "Edit Current Deck", 5,
				"In Days\nValid values: 7 to 730.  Default = 90 || Target Interval Footer", "Target Interval", null,
				false, 0, null);
		table.addRow(intervalSection, "Max Interval After Wrong", null, "Value 1", "Edit Current Deck", 5,
				"In Days\nValid values: 1 to 31.  Default = 6 || Max Interval After Wrong Footer",
				"Max Interval After Wrong", null, false, 0, null);
		table.addSection("", null);
		int factorSection = section + 2;
		table.addRow(factorSection, "Wrong Interval Factor", null, "Value 1", "Edit Current Deck", 4,
				"Next interval = current interval * factor\nValid values: 0.1 to 1.0   Default = 0.5 || Wrong Interval Factor Footer",
				"Wrong Interval Factor", null, false, 0, null);
		table.addRow(factorSection, "Correct Interval Factor", null, "Value 1", "Edit Current Deck", 4,
				"Next interval = current interval * factor\nValid values: 1.0 to 3.0   Default = 1.4 || Correct Interval Factor Footer",
				"Correct Interval Factor", null, false, 0, null);
		table.addRow(factorSection, "Early Correct Factor", null, "Value 1", "Edit Current Deck", 4,
				"Used with intervals < 20 days\nValid values: 1.0 to 3.0   Default = 1.8 || Early Correct Factor Footer",
				"Early Correct Factor", null, false, 0, null);
		table.addRow(factorSection, "Strong Interval Factor", null, "Value 1", "Edit Current Deck", 4,
				"Next interval = current interval * factor\nValid values: 1.0 to 10.0   Default = 2.2 || Strong Interval Factor Footer",
				"Strong Interval Factor", null, false, 0, null);
		table.addSection("", null);
		int dueSection = section + 3;
		table.addListRow(dueSection, "Due Cards Priority", null, "Value 1", "List Current Deck", null, "Due Cards Priority");
		if (!repeatMissed) {
			table.addListRow(dueSection, "Late Review Adjustment", null, "Value 1", "List Current Deck", null, "Late Review Adjustment");
		}
		if (!repeatMissed) {
			table.addListRow(dueSection, "Postpone Due Until", null, "Value 1", "List Current Deck", null, "Postpone Due Until");
		}
		table.addSection("\n", null);
		table.addButtonRow(section + 4, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
		table.addSection("", null);
	}

	/**
	 * The deck list is initialised and the decks screen is started before any sync begins.
	 */
	public void startApp() {
		app.initDeckList(decks, null);
		app.startActivity(activity, DecksActivity.class, true, true);
		if (getPreferences().isSyncEnabled()) {
			// If SyncRunning is still 1, the last sync did not finish. Sync is then turned off and
			// syncInterrupted is set, and no new sync starts.
			if (app.getPrefInt("SyncRunning") == 1) {
				// a sync was still marked as running, so it did not finish last time
				getPreferences().setSyncEnabled(false);
				syncInterrupted = true;
			} else {
				getCloudSync().log("App started");
				k1.ResultCallback callback = new k1.ResultCallback() {
					@Override
					public void onResult(Object o1, Object o2) {
						AppSettings.this.onStartupSyncDone();
					}
				};
				// onStartupSyncDone runs when the startup sync reports its result. The remaining
				// startup steps do not wait for it.
				getCloudSync().start(true, true, false, callback);
			}
		}
		runStartupTasks();
		if (partnerEdition) {
			initPartner();
		}
		showStartupMessages();
	}

	/**
	 * Rebuilds the whole table: options in section 0, one toggle row per sub-layout of currentDeck
	 * in section 1, then the edit and advanced sections.
	 */
	public void loadSubLayoutTop(Deck2 deck) {
		l1.MenuTable table = (l1.MenuTable) screens.get("Deck Options - SubLayout Top");
		table.clear();
		table.addSection(null, null);
		table.addRow(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false, 0, null);
		table.addSection("Layouts to Show", app.translate("left: options") + "     " + app.translate("right: toggle"));
		for (Deck2 layout : (ArrayList<Deck2>) currentDeck.getSubLayouts()) {
			table.addRow(1, "SLTop Show", layout.getName(), "Bool w Right Tap", null, 0, null, null, null, false, 0, layout);
		}
		table.addSection("", null);
		table.addButtonRow(2, "SLTop Edit Layouts", "Edit Layouts", "Button", null);
		table.addSection("", null);
		table.addButtonRow(3, "Advanced Layout", null, "Bool", null);
	}

	/**
	 * Decks of type 0 and 2 are flagged deleted and every link to them is cleared. Type 3 is only
	 * flagged. Every type is deleted and removed from its list, and the list order is then
	 * renumbered.
	 */
	public void deleteDeck(Deck2 deck, Deck2 parent) {
		if (deck.getType() != 0 && deck.getType() != 2) {
			if (deck.getType() == 3) {
				deck.setDeleted(true);
			}
		} else {
			deck.setDeleted(true);
			// unlink every deck that points to the deleted one
			for (Deck2 other : (ArrayList<Deck2>) Deck2.collectDecks(decks, true, false, false)) {
				if (other.getLinkedDeckId() == deck.getId()) {
					other.setLinkedDeckId(0);
				}
			}
		}
		ArrayList list;
		if (parent == null) {
			list = decks;
		} else {
			list = parent.getSubDecks();
		}
		deck.delete();
		list.remove(deck);
		Deck2.updateOrder(list);
	}

	public app.card.Statistics getStatistics() {
		if (statistics == null) {
			statistics = new app.card.Statistics();
		}
		return statistics;
	}

	/**
	 * Created on first use with type 1 and kept for later calls.
	 */
	public SyncManager getSyncManager() {
		if (syncManager == null) {
			syncManager = new SyncManager(1, application);
		}
		return syncManager;
	}

	public ArrayList getPendingList() {
		if (pendingList == null) {
			pendingList = new ArrayList<>();
		}
		return pendingList;
	}

	/**
	 * Returns "/" when the sync manager uses the app folder, and "/Flashcards Deluxe/" otherwise.
	 */
	public String getFolderPrefix() {
		return getSyncManager().isAppFolder() ? "/" : "/Flashcards Deluxe/";
	}

	/**
	 * Every screen table is dropped and rebuilt from scratch.
	 */
	public void resetScreens() {
		screens.clear();
		buildScreens();
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void refresh() {
		reloadDecks();
		app.showMessage("");
	}

	public Deck2 getCurrentDeck() {
		return currentDeck;
	}

	/**
	 * Everything is saved while the database is still open. Each cache is cleared before the
	 * close, so no cached object outlives the connection.
	 */
	public void closeDatabase() {
		saveAll();
		preferences.release();
		Deck2.clearCache();
		app.card.Card.clearCache();
		app.card.Category.clearCache();
		Deck.clearCache();
		ThemeGroup.clearCache();
		Theme.clearCache();
		database.close();
		database = null;
		w0.DatabaseHolder.getInstance().database = null;
	}

	public Deck2 getSelectedDeck() {
		return selectedDeck;
	}

	public void saveAll() {
		saveAllDecks(false);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * All deck, category and theme group saves go through one transaction so they are committed
	 * together. A deck saves with the force flag passed in, and saveAll passes false.
	 */
	public void saveAllDecks(boolean force) {
		database.beginTransaction();
		for (Deck2 deck : (ArrayList<Deck2>) Deck2.collectDecks(decks, true, true, true)) {
			deck.save(force);
		}
		for (app.card.Category category : (ArrayList<app.card.Category>) categories) {
			category.save();
		}
		for (ThemeGroup group : (ArrayList<ThemeGroup>) themeGroups) {
			group.save();
		}
		try {
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public Application getApplication() {
		return application;
	}

	public void savePreferences() {
		app.beginPrefEdit();
		app.putPrefInt("BasicMenu", basicMenu ? 1 : 0);
		app.putPrefInt("StandardLeftMeans", standardLeftAction);
		app.putPrefInt("StandardRightMeans", standardRightAction);
		app.putPrefInt("StandardUpMeans", standardUpAction);
		app.putPrefInt("StandardDownMeans", standardDownAction);
		app.putPrefInt("StandardTapMeans", standardTapAction);
		app.putPrefInt("StandardTapLeftMeans", standardTapLeftAction);
		app.putPrefInt("StandardTapRightMeans", standardTapRightAction);
		app.putPrefInt("StandardTapTopMeans", standardTapTopAction);
		app.putPrefInt("StandardTapBottomMeans", standardTapBottomAction);
		app.putPrefInt("BrowseLeftMeans", browseLeftAction);
		app.putPrefInt("BrowseRightMeans", browseRightAction);
		app.putPrefInt("BrowseUpMeans", browseUpAction);
		app.putPrefInt("BrowseDownMeans", browseDownAction);
		app.putPrefInt("BrowseTapMeans", browseTapAction);
		app.putPrefInt("BrowseTapLeftMeans", browseTapLeftAction);
		app.putPrefInt("BrowseTapRightMeans", browseTapRightAction);
		app.putPrefInt("BrowseTapTopMeans", browseTapTopAction);
		app.putPrefInt("BrowseTapBottomMeans", browseTapBottomAction);
		app.putPrefInt("SwipeSensitivity", swipeSensitivity);
		app.putPrefInt("ShowHeader", showHeader);
		app.putPrefInt("PictureAboveText", pictureAboveText ? 1 : 0);
		app.putPrefInt("LockOrientation", lockOrientation);
		app.putPrefInt("MultiSelectCatAction", multiSelectCatAction);
		app.putPrefString("RecentUrlDir", recentUrlDir);
		app.putPrefInt("EditPicture", editPicture ? 1 : 0);
		app.putPrefString("QuizletUser", quizletUser);
		app.putPrefString("QuizletSearchCreator", quizletSearchCreator);
		app.putPrefInt("QuizletRetrieveOrder", quizletRetrieveOrder);
		app.putPrefInt("QuizletSortBy", quizletSortBy);
		app.putPrefString("QuizletTokenString", quizletTokenString);
		app.putPrefInt("QuizletCanWrite", quizletCanWrite ? 1 : 0);
		app.putPrefInt("CramCanWrite", cramCanWrite ? 1 : 0);
		app.putPrefString("FEUser", feUser);
		app.putPrefString("FETokenString", feTokenString);
		app.putPrefString("FERefreshTokenString", feRefreshTokenString);
		app.putPrefFloat("FETokenExpires", (float) feTokenExpires);
		app.putPrefString("GoogleTokenString", googleTokenString);
		app.putPrefString("GoogleRefreshTokenString", googleRefreshTokenString);
		app.putPrefFloat("GoogleTokenExpires", (float) googleTokenExpires);
		app.putPrefString("QuizUser", quizUser);
		app.putPrefString("QuizUserInfo", quizUserInfo);
		// Partner account keys are written only in the partner edition. Otherwise the stored
		// values are left as they were.
		if (partnerEdition) {
			app.putPrefString("JamesUserID", partnerUserId);
			app.putPrefInt("JamesUserIDValid", partnerUserIdValid ? 1 : 0);
			app.putPrefString("JamesUserName", partnerUserName);
			app.putPrefString("JamesUserToken", partnerUserToken);
		}
		if (paidVersion) {
			app.putPrefInt("SyncLocation", syncLocation);
			app.putPrefInt("CloudSyncOn", cloudSyncOn ? 1 : 0);
			// The token is stored only in encrypted form, using syncTokenKey. It is written only
			// in the paid version, together with the other sync and backup settings.
			app.putPrefString("CloudSyncToken", AudioCodec.encrypt(cloudSyncToken, syncTokenKey));
			app.putPrefString("CloudEmail", cloudEmail);
			app.putPrefInt("BackupLocation", backupLocation);
		}
		app.putPrefInt("RestoreMedia", restoreMedia);
		app.putPrefFloat("SyncModifiedDate", (float) syncModifiedDate);
		app.putPrefFloat("SyncImportDbDate", (float) syncImportDbDate);
		app.putPrefString("SyncDeletedCodeList", syncDeletedCodeList);
		app.putPrefInt("StatDefaultDeckID", statDefaultDeckId);
		app.putPrefInt("StatSectionVisibleFlags", statSectionVisibleFlags);
		app.putPrefInt("ZoomFactor", zoomFactor);
		app.putPrefInt("KeyboardHeightPercent", keyboardHeightPercent);
		app.putPrefInt("MouseAltControl", mouseAltControl ? 1 : 0);
		app.putPrefInt("EnableEncryptedExport", enableEncryptedExport ? 1 : 0);
		app.putPrefInt("BtCmd_X", bluetoothCommandKey);
		app.putPrefInt("LibraryWarningShown", libraryWarningShown ? 1 : 0);
		app.putPrefInt("DownArrowInfoShown", downArrowInfoShown ? 1 : 0);
		app.putPrefInt("MoreCardInfoMsgShown", moreCardInfoMsgShown ? 1 : 0);
		app.putPrefInt("MoreCardInfo2MsgShown", moreCardInfo2MsgShown ? 1 : 0);
		app.putPrefInt("FullScreenMsgShown", fullScreenMsgShown ? 1 : 0);
		app.putPrefInt("DeckEditMsgShown", deckEditMsgShown ? 1 : 0);
		app.putPrefInt("HideHeaderMsg1Counter", hideHeaderMsg1Counter);
		app.putPrefInt("HideHeaderMsg2Shown", hideHeaderMsg2Shown ? 1 : 0);
		app.putPrefInt("BluetoothMsgShown", bluetoothMsgShown ? 1 : 0);
		// PaidHasUpdate is written only for the unpaid version.
		if (!paidVersion) {
			app.putPrefInt("PaidHasUpdate", paidHasUpdate ? 1 : 0);
		}
		app.putPrefInt("FullScreen", fullScreen ? 1 : 0);
		app.putPrefString("SyncLogList", app.joinList(syncLogList, "\n"));
		app.putPrefString("SysTtsVoiceList", app.joinList(sysTtsVoiceList, "\n"));
		// Layout slots are numbered 1 to 5, and each slot stores a name and a layout string.
		app.putPrefString("Layout1Name", layouts.getName(1));
		app.putPrefString("Layout1Str", layouts.getLayoutString(1));
		app.putPrefString("Layout2Name", layouts.getName(2));
		app.putPrefString("Layout2Str", layouts.getLayoutString(2));
		app.putPrefString("Layout3Name", layouts.getName(3));
		app.putPrefString("Layout3Str", layouts.getLayoutString(3));
		app.putPrefString("Layout4Name", layouts.getName(4));
		app.putPrefString("Layout4Str", layouts.getLayoutString(4));
		app.putPrefString("Layout5Name", layouts.getName(5));
		app.putPrefString("Layout5Str", layouts.getLayoutString(5));
		int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		ArrayList deckIds = new ArrayList<>();
		ArrayList newCounts = new ArrayList<>();
		ArrayList reviewCounts = new ArrayList<>();
		// only spaced-repetition decks with activity today are stored
		for (Deck2 deck : (ArrayList<Deck2>) Deck2.collectDecks(decks, true, false, true)) {
			// && binds tighter than ||, so a deck is skipped if its scheduler type is neither 2
			// nor 3, or if both of today's counts are zero.
			if (deck.getStudyOptions().getSchedulerType() != 2 && deck.getStudyOptions().getSchedulerType() != 3
					|| deck.getTodayNewCount() == 0 && deck.getTodayReviewCount() == 0) {
				continue;
			}
			deckIds.add("" + deck.getId());
			newCounts.add("" + deck.getTodayNewCount());
			reviewCounts.add("" + deck.getTodayReviewCount());
		}
		// Stored as "day|ids|new|review" with comma-joined lists in matching order. For example,
		// on day 14 with deck 3 at 5 new and 12 review and deck 7 at 0 new and 4 review, the value
		// is "14|3,7|5,0|12,4". Only the day of the month is kept, not the full date.
		app.putPrefString("TodaysNewAndReviewCount",
				String.format(Locale.US, "%s|%s|%s|%s", "" + dayOfMonth, app.joinList(deckIds, ","), app.joinList(newCounts, ","), app.joinList(reviewCounts, ",")));
		app.commitPrefs();
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The value read with no deck is the reference. If any deck in scope gives a different value,
	 * the result is "Combination" for "Card Theme" and "Multi" for every other key. If none
	 * differs, the reference value is returned.
	 */
	public String getMultiDeckValue(l1.MenuItem item) {
		String value = getDeckValue(item, null, null);
		for (Deck2 deck : (ArrayList<Deck2>) Deck2.collectDecksByMode(decks, true, false, true, DeckUtil.isSubLayoutKey(item.getKey()) ? 2 : 0, false)) {
			// A deck of type 7 is compared using the value of its source deck.
			Deck2 source = deck.getType() == 7 ? deck.getSourceDeck() : deck;
			// In the paid version, decks numbered 5000 or above never trigger a mixed result.
			int skip = paidVersion && deck.getNumber() >= 5000 ? 1 : 0;
			if (!value.equals(getDeckValue(item, source, deck)) && skip == 0) {
				return item.getKey().equals("Card Theme") ? "Combination" : "Multi";
			}
		}
		return value;
	}

	public DecksActivity getRootDecksActivity() {
		return rootDecksActivity;
	}
}
