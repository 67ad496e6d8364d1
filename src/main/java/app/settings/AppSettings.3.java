package app.settings;

import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import callback.ResultCallback;
import data.AudioCodec;
import data.DeckEntry;
import data.DeckStats;
import data.StatsWriter;
import app.deck.DeckRepository;
import menu.MenuGroup;
import menu.ScreenDef;
import app.card.CardItem;
import app.card.Deck2;
import model.DeckManager;
import app.card.PresetTable;
import model.QueueManager;
import model.RecordManager;
import model.ScreenManager;

public class AppSettings {
	public boolean editPicture;
	public boolean paidHasUpdate;
	private Deck2 selectedDeck;
	public String quizletUser;
	public boolean premiumPaid;
	public boolean fixedKeyboardHeight;
	private byte[] tokenKey;
	public String quizletSearchCreator;
	public boolean pendingUpdate;
	public boolean partnerEnabled;
	public int quizletRetrieveOrder;
	public boolean exportMsgShown;
	public int quizletSortBy;
	public double exportMsgTime;
	public Deck2 currentDeck;
	public String quizletTokenString;
	public ArrayList syncLogList;
	private QueueManager queueManager;
	public boolean quizletCanWrite;
	public ArrayList sysTtsVoiceList;
	public boolean pendingRestart;
	public boolean cramCanWrite;
	public PresetTable layoutSet;
	public String feUser;
	public boolean initialized;
	private DeckManager deckManager;
	public String feTokenString;
	public String feRefreshTokenString;
	private RecordManager recordManager;
	public double feTokenExpires;
	private ScreenManager screenManager;
	public String googleTokenString;
	public String googleRefreshTokenString;
	private int dayOfMonth;
	public double googleTokenExpires;
	public String quizUser;
	public String quizUserInfo;
	public String partnerUserId;
	public boolean syncInProgress;
	public boolean partnerUserIdValid;
	public String partnerUserName;
	public String partnerUserToken;
	public int syncLocation;
	public boolean cloudSyncOn;
	public String cloudSyncToken;
	public String cloudEmail;
	private AppUtils app;
	public String lastMessage;
	public boolean basicMenu;
	public int backupLocation;
	public int standardLeftMeans;
	public int restoreMedia;
	public int standardRightMeans;
	public double syncModifiedDate;
	public int standardUpMeans;
	public double syncMyDbExportDate;
	public int standardDownMeans;
	public double syncImportDbDate;
	public int standardTapMeans;
	public String syncDeletedCodeList;
	public int standardTapLeftMeans;
	public int statDefaultDeckId;
	public int standardTapRightMeans;
	public int statSectionVisibleFlags;
	public boolean pendingReload;
	private int pendingCount;
	public int standardTapTopMeans;
	public int zoomFactor;
	public int standardTapBottomMeans;
	public boolean pendingSave;
	public boolean inForeground;
	public int browseLeftAction;
	public int keyboardHeightPercent;
	private HashMap screenDefs;
	public int browseRightAction;
	public boolean mouseAltControl;
	public int browseUpAction;
	public boolean encryptedExport;
	public int browseDownAction;
	public int bluetoothCmd;
	public int browseTapAction;
	public String recentUrlDir;
	public int browseTapLeftAction;
	public boolean libraryWarningShown;
	private ArrayList decks;
	public int browseTapRightAction;
	public boolean downArrowInfoShown;
	private ArrayList otherDecks;
	public int browseTapTopAction;
	public boolean moreCardInfoMsgShown;
	public int browseTapBottomAction;
	public boolean moreCardInfo2MsgShown;
	public int swipeSensitivity;
	public boolean fullScreen;
	public int showHeader;
	public boolean fullScreenMsgShown;
	public boolean fullVersion;
	public boolean pictureAboveText;
	public boolean deckEditMsgShown;
	public DecksActivity decksActivity;
	public boolean autoPlayVideo;
	public int hideHeaderMsg1Counter;
	public int lockOrientation;
	public boolean hideHeaderMsg2Shown;
	public int multiSelectCatAction;
	public boolean bluetoothMsgShown;
	private boolean[] dirtyFlags = new boolean[4];

	private void onPartnerLogout(ScreenActivity activity) {
		// The token is cleared and saved before the options are rebuilt, because
		// updatePartnerOptions picks its rows from whether the token is null.
		partnerUserToken = null;
		saveSettings();
		updatePartnerOptions();
		activity.refresh();
	}

	private void checkStatsAndSync() {
		uploadStatsReport(false);
	}

	private void uploadStatsReport(boolean forceUpload) {
		if (partnerUserToken == null) { return; }
		if (! forceUpload) {
			if (! app.isOnline()) { return; }
			double statCheckDue = app.getLong("StatCheckDue_2016_01") / 1000.0;
			double seconds = app.getCurrentTime();
			// The due time is stored in milliseconds and compared in seconds, so 1,700,000,000,000
			// stored means 1,700,000,000 seconds. A forced upload skips both the online check and
			// this throttle and leaves the stored due time unchanged.
			if (seconds < statCheckDue) { return; }
			// next check in three days
			app.setLong("StatCheckDue_2016_01", (long) (1000 * (seconds + 3 * 24 * 3600)));
		}
		ArrayList entries = new ArrayList();
		// An empty deck list ends the upload here, before anything is encoded or counted.
		for (Deck2 deck : (ArrayList<Deck2>) Deck2.queryDecks(decks, true, false, false, 0, false)) {
			entries.add(new DeckEntry(deck, 0));
			if (forceUpload) { deck.prepareStats(); }
		}
		if (entries.size() == 0) { return; }
		DeckStats deckStats = new DeckStats(entries);
		byte[] deckStatBytes = new StatsWriter(deckStats).toBytes();
		String encDeckStatBytes = app.encodeBytes(deckStatBytes);
		int[] buckets = new int[14];
		for (int a = 0; a < 14; a++) { buckets[a] = 0; }
		int bucket;
		int mediaCount = 0;
		// count cards per review bucket
		for (DeckEntry entry : (ArrayList<DeckEntry>) entries) {
			Deck2 deck = entry.deck;
			int languageCode = entry.languageCode;
			for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
				// Every card first takes its duplicate count. Answered cards are then replayed in
				// answer order and take their review count instead, so this loop must run before
				// the replay.
				card.getFieldCounts()[languageCode] = card.getDupCount(languageCode);
			}
			for (int a = 0; a < deck.getAnswers().size(); a++) {
				CardItem card = (CardItem) deck.getAnsweredCards().get(a);
				deck.applyAnswer(card, languageCode, (Integer) deck.getAnswers().get(a), true, deck);
				card.getFieldCounts()[languageCode] = card.getReviewCount();
			}
			for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
				// Slot 0 holds only cards with no media and a count of 0. Any other card goes to
				// slot count + 1, with the count capped at 12, so slots 1 to 13 are used. A count
				// of 0 with media lands in slot 1, and a count of 20 lands in slot 13.
				bucket = card.getFieldCounts()[languageCode];
				if (card.getMediaCount(languageCode) == 0 && bucket == 0) {
					buckets[0]++;
				} else {
					if (bucket > 12) { bucket = 12; }
					buckets[bucket + 1]++;
				}
				mediaCount += card.getMediaCount(languageCode);
			}
		}
		byte[] statCountbytes = new byte[14 * 4];
		for (int a = 0; a < 14; a++) {
			// Each slot takes 4 bytes, but only the low byte carries the count and the other three
			// are always 0. A count of 300 is written as 44.
			statCountbytes[a * 4] = (byte) buckets[a];
			statCountbytes[a * 4 + 1] = (byte) 0;
			statCountbytes[a * 4 + 2] = (byte) 0;
			statCountbytes[a * 4 + 3] = (byte) 0;
		}
		String encStatCountBytes = app.encodeBytes(statCountbytes);
		// If either encoding comes back empty, nothing is uploaded. The upload runs on its own
		// thread so the caller does not wait for the network.
		if (encDeckStatBytes.length() == 0 || encStatCountBytes.length() == 0) { return; }
		(new Thread(new StatsUploader(encDeckStatBytes, encStatCountBytes, mediaCount))).start();
	}

	private void updatePartnerOptions() {
		ScreenDef option = (ScreenDef) screenDefs.get("Global Options - Robin");
		// Section 2 is rebuilt from scratch on every call, and the footer is reset so a previous
		// user's name cannot carry over. There are three states: no valid ID shows one row, a
		// valid ID without a token shows the edit rows plus Login, and a token shows the name plus
		// Logout.
		option.clearSection(2);
		MenuGroup optionGroup = option.getSection(2);
		optionGroup.setFooter("");
		if (partnerUserToken == null) {
			if (! partnerUserIdValid) {
				option.addRow(2, "Robin User ID", "User ID", "Value 1", "Callback");
			} else {
				option.addEditRow(2, "Robin User ID", "User ID", "Value 1", "Edit", 2, null, null, null, false, 0, null);
				option.addEditRow(2, "Robin User Name", "User Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
				option.addRow(2, "Robin Login", "Login", "Button", null);
			}
		} else {
			optionGroup.setFooter(String.format(Locale.US, "\n%s", partnerUserName));
			option.addRow(2, "Robin Logout", "Logout", "Button", null);
		}
	}

	private void onEnterBackground() {
		inForeground = false;
		close();
		openDatabase();
		saveSettings();
		notifyDueCards();
		// The day is recorded here so onEnterForeground can tell whether the date changed while
		// the app was away.
		dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		for (Deck2 deck : (ArrayList<Deck2>) Deck2.listDecks(decks, true, false, true)) { deck.saveState(); }
		// Background sync runs only when sync is available and cloud sync is off. It is skipped,
		// with a log entry, while another sync is running.
		if (getDataStore().isSyncAvailable() && ! cloudSyncOn) {
			getSyncManager().log("App moving to background");
			if (syncInProgress) {
				getSyncManager().log("Sync already in progress");
			} else {
				ResultCallback callback = new ResultCallback() {
					@Override
					public void onResult(Object data, Object data2) { handleSyncResult(); }
				};
				getSyncManager().sync(true, false, false, callback);
			}
		}
		syncIfNeeded();
	}

	private void onEnterForeground() {
		inForeground = true;

		// reset today's counts on a new day
		if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
			for (Deck2 deck : (ArrayList<Deck2>) Deck2.listDecks(decks, true, false, true)) {
				deck.setNewCount(0);
				deck.setReviewCount(0);
			}
		}

		loadTranslations();
		stopAlarm();
		app.resume();
		if (getDataStore().isSyncAvailable() && ! cloudSyncOn) {
			getSyncManager().log("App returning to foreground");
			if (syncInProgress) {
				getSyncManager().log("Sync already in progress");
			} else {
				ResultCallback callback = new ResultCallback() {
					@Override
					public void onResult(Object data, Object data2) { handleSyncResult(); }
				};
				getSyncManager().sync(true, false, false, callback);
			}
		}
		syncIfNeeded();
		checkPaid();
		// The partner stats check is throttled inside uploadStatsReport to once every three days.
		if (partnerEnabled) { checkStatsAndSync(); }
		onHookEmpty();
	}

	private void loadPreferences() {
		// basicMenu is only ever true in the full version.
		basicMenu = (fullVersion ? app.getInt("BasicMenu") != 0 : false);
		// A stored 0 means unset, so every gesture default below replaces 0. A gesture cannot be
		// saved as 0.
		standardLeftMeans = app.getInt("StandardLeftMeans"); if (standardLeftMeans == 0) { standardLeftMeans = 2; }
		standardRightMeans = app.getInt("StandardRightMeans"); if (standardRightMeans == 0) { standardRightMeans = 4; }
		standardUpMeans = app.getInt("StandardUpMeans"); if (standardUpMeans == 0) { standardUpMeans = 3; }
		standardDownMeans = app.getInt("StandardDownMeans"); if (standardDownMeans == 0) { standardDownMeans = 1; }
		standardTapMeans = app.getInt("StandardTapMeans"); if (standardTapMeans == 0) { standardTapMeans = 5; }
		standardTapLeftMeans = app.getInt("StandardTapLeftMeans"); if (standardTapLeftMeans == 0) { standardTapLeftMeans = 15; }
		standardTapRightMeans = app.getInt("StandardTapRightMeans"); if (standardTapRightMeans == 0) { standardTapRightMeans = 15; }
		standardTapTopMeans = app.getInt("StandardTapTopMeans"); if (standardTapTopMeans == 0) { standardTapTopMeans = 15; }
		standardTapBottomMeans = app.getInt("StandardTapBottomMeans"); if (standardTapBottomMeans == 0) { standardTapBottomMeans = 15; }
		browseLeftAction = app.getInt("BrowseLeftMeans"); if (browseLeftAction == 0) { browseLeftAction = 8; }
		browseRightAction = app.getInt("BrowseRightMeans"); if (browseRightAction == 0) { browseRightAction = 9; }
		browseUpAction = app.getInt("BrowseUpMeans"); if (browseUpAction == 0) { browseUpAction = 6; }
		browseDownAction = app.getInt("BrowseDownMeans"); if (browseDownAction == 0) { browseDownAction = 5; }
		browseTapAction = app.getInt("BrowseTapMeans"); if (browseTapAction == 0) { browseTapAction = 5; }
		browseTapLeftAction = app.getInt("BrowseTapLeftMeans"); if (browseTapLeftAction == 0) { browseTapLeftAction = 15; }
		browseTapRightAction = app.getInt("BrowseTapRightMeans"); if (browseTapRightAction == 0) { browseTapRightAction = 15; }
		browseTapTopAction = app.getInt("BrowseTapTopMeans"); if (browseTapTopAction == 0) { browseTapTopAction = 15; }
		browseTapBottomAction = app.getInt("BrowseTapBottomMeans"); if (browseTapBottomAction == 0) { browseTapBottomAction = 15; }
		swipeSensitivity = app.getInt("SwipeSensitivity");
		showHeader = app.getInt("ShowHeader");
		pictureAboveText = app.getInt("PictureAboveText") != 0;
		autoPlayVideo = app.getInt("AutoPlayVideo") != 0;
		lockOrientation = app.getInt("LockOrientation");
		multiSelectCatAction = app.getInt("MultiSelectCatAction");
		recentUrlDir = app.getString("RecentUrlDir");
		editPicture = app.getInt("EditPicture") != 0;
		quizletUser = app.getString("QuizletUser");
		quizletSearchCreator = app.getString("QuizletSearchCreator");
		quizletRetrieveOrder = app.getInt("QuizletRetrieveOrder");
		quizletSortBy = app.getInt("QuizletSortBy");
		quizletTokenString = app.getString("QuizletTokenString");
		quizletCanWrite = app.getInt("QuizletCanWrite") != 0;
		cramCanWrite = app.getInt("CramCanWrite") != 0;
		feUser = app.getString("FEUser");
		feTokenString = app.getString("FETokenString");
		feRefreshTokenString = app.getString("FERefreshTokenString");
		feTokenExpires = app.getDouble("FETokenExpires");
		googleTokenString = app.getString("GoogleTokenString");
		googleRefreshTokenString = app.getString("GoogleRefreshTokenString");
		googleTokenExpires = app.getDouble("GoogleTokenExpires");
		String userId = app.getString("Lib2UserGUID");
		// This is a one-time move: the GUID is handed to the repository and then removed, so later
		// loads skip this step.
		if (userId != null) {
			DeckRepository.getInstance().setUserGuid(userId);
			app.setString("Lib2UserGUID", null);
		}
		// The flag makes the sort order copy happen only once.
		if (app.getInt("lib2VarsMoved") == 0) {
			int sortBy = app.getInt("Lib2SortBy");
			DeckRepository.getInstance().setSortBy(sortBy);
			app.setInt("lib2VarsMoved", 1);
		}
		quizUser = app.getString("QuizUser");
		quizUserInfo = app.getString("QuizUserInfo");
		// Partner fields are read only when the partner feature is on. Otherwise they keep their
		// current values.
		if (partnerEnabled) {
			partnerUserId = app.getString("RobinUserID");
			partnerUserIdValid = app.getInt("RobinUserIDValid") != 0;
			partnerUserName = app.getString("RobinUserName");
			partnerUserToken = app.getString("RobinUserToken");
		}
		if (fullVersion) {
			syncLocation = app.getInt("SyncLocation");
			cloudSyncOn = app.getInt("CloudSyncOn") != 0;
			// The stored cloud token is decoded with tokenKey before use.
			cloudSyncToken = AudioCodec.decode(app.getString("CloudSyncToken"), tokenKey);
			cloudEmail = app.getString("CloudEmail");
			backupLocation = app.getInt("BackupLocation");
		}
		restoreMedia = app.getInt("RestoreMedia");
		syncModifiedDate = app.getDouble("SyncModifiedDate");
		syncMyDbExportDate = app.getDouble("SyncMyDbExportDate");
		syncImportDbDate = app.getDouble("SyncImportDbDate");
		syncDeletedCodeList = app.getString("SyncDeletedCodeList");
		statDefaultDeckId = app.getInt("StatDefaultDeckID");
		statSectionVisibleFlags = app.getInt("StatSectionVisibleFlags");
		zoomFactor = app.getInt("ZoomFactor");
		// Values outside 50 to 300 fall back to 100, and the result is passed on to app
		// immediately.
		if (zoomFactor < 50 || zoomFactor > 300) { zoomFactor = 100; }
		app.setZoomFactor(zoomFactor);
		keyboardHeightPercent = app.getInt("KeyboardHeightPercent");
		if (keyboardHeightPercent < 20 || keyboardHeightPercent > 80) { keyboardHeightPercent = 40; }
		// This one-time step turns a stored 50 into 40 and then sets its flag so it never runs
		// again.
		if (app.getInt("KeyHeightUpdated_2014_10") != 1) {
			app.setInt("KeyHeightUpdated_2014_10", 1);
			if (keyboardHeightPercent == 50) { keyboardHeightPercent = 40; }
		}
		// A fixed keyboard height always wins over the stored or migrated percentage.
		if (fixedKeyboardHeight) { keyboardHeightPercent = 45; }
		mouseAltControl = app.getInt("MouseAltControl") != 0;
		encryptedExport = app.getInt("EnableEncryptedExport") != 0;
		bluetoothCmd = app.getInt("BtCmd_X");
		libraryWarningShown = app.getInt("LibraryWarningShown") != 0;
		downArrowInfoShown = app.getInt("DownArrowInfoShown") != 0;
		moreCardInfoMsgShown = app.getInt("MoreCardInfoMsgShown") != 0;
		moreCardInfo2MsgShown = app.getInt("MoreCardInfo2MsgShown") != 0;
		fullScreen = app.getInt("FullScreen") != 0;
		fullScreenMsgShown = app.getInt("FullScreenMsgShown") != 0;
		// Full screen that is already on counts as having shown its message.
		if (fullScreen) { fullScreenMsgShown = true; }
		deckEditMsgShown = app.getInt("DeckEditMsgShown") != 0;
		hideHeaderMsg1Counter = app.getInt("HideHeaderMsg1Counter");
		hideHeaderMsg2Shown = app.getInt("HideHeaderMsg2Shown") != 0;
		bluetoothMsgShown = app.getInt("BluetoothMsgShown") != 0;
		if (! fullVersion) { paidHasUpdate = app.getInt("PaidHasUpdate") != 0; }
		if (! fullVersion) { premiumPaid = app.getInt("PremiumPaid") != 0; }
		exportMsgShown = app.getInt("ExportMsgShown") != 0;
		// The timestamp is only needed while the export message has not been shown.
		if (! exportMsgShown) { exportMsgTime = app.getDouble("ExportMsgShown2"); }
		syncLogList = new ArrayList();
		String logListStr = app.getString("SyncLogList");
		if (logListStr != null && logListStr.length() != 0) { syncLogList.addAll(Arrays.asList(logListStr.split("\n"))); }
		sysTtsVoiceList = new ArrayList();
		String systemVoiceStr = app.getString("SysTtsVoiceList");
		if (systemVoiceStr != null && systemVoiceStr.length() != 0) { sysTtsVoiceList.addAll(Arrays.asList(systemVoiceStr.split("\n"))); }
		layoutSet = new PresetTable(true);
		// A missing first layout name means layouts were never saved, so slots 1 to 3 get the
		// built-in presets. Slots 4 and 5 are always read from storage.
		if (app.getString("Layout1Name") == null) {
			layoutSet.setName(1, "Add Front on Back");
			layoutSet.parseSpec(1, PresetTable.layoutWithDelay());
			layoutSet.setName(2, "Side 3 on Back");
			layoutSet.parseSpec(2, PresetTable.defaultLayout());
			layoutSet.setName(3, "Side 3 on Front");
			layoutSet.parseSpec(3, PresetTable.layoutShuffled());
		} else {
			layoutSet.setName(1, app.getString("Layout1Name"));
			layoutSet.parseSpec(1, app.getString("Layout1Str"));
			layoutSet.setName(2, app.getString("Layout2Name"));
			layoutSet.parseSpec(2, app.getString("Layout2Str"));
			layoutSet.setName(3, app.getString("Layout3Name"));
			layoutSet.parseSpec(3, app.getString("Layout3Str"));
		}
		layoutSet.setName(4, app.getString("Layout4Name"));
		layoutSet.parseSpec(4, app.getString("Layout4Str"));
		layoutSet.setName(5, app.getString("Layout5Name"));
		layoutSet.parseSpec(5, app.getString("Layout5Str"));

		// restore today's new and review counts if they were saved today
		String[] astrData = app.safeString(app.getString("TodaysNewAndReviewCount")).split("\\|", -1);
		if (astrData.length == 4) {
			int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			if (app.parseInt(astrData[0]) == dayOfMonth) {
				String[] deckIds = astrData[1].split(",", -1);
				String[] newCounts = astrData[2].split(",", -1);
				String[] dueCounts = astrData[3].split(",", -1);
				// If the three lists differ in length, nothing is restored. Pairs where both
				// counts are 0 and ids with no matching deck are skipped.
				if (deckIds.length == newCounts.length && deckIds.length == dueCounts.length) {
					for (int a = 0, cnt = deckIds.length; a < cnt; a++) {
						String deckId = deckIds[a];
						int newCount = app.parseInt(newCounts[a]);
						int dueCount = app.parseInt(dueCounts[a]);
						if (newCount != 0 || dueCount != 0) {
							Deck2 deck = Deck2.findDeck(decks, app.parseInt(deckId), true);
							if (deck != null) {
								deck.setNewCount(newCount);
								deck.setReviewCount(dueCount);
							}
						}
					}
				}
			}
		}
		// This is set only after every preference and layout has been loaded.
		initialized = true;
	}

}
