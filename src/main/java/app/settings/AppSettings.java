package app.settings;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import card.AudioPlayer;
import card.CardCache;
import card.CardScheduler;
import card.CardStyle;
import card.Deck;
import card.DeckFolder;
import card.DeckManager;
import card.ImportJob;
import card.StudyOptions;
import card.StudyStats;
import card.SyncState;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.data2.Alarm;
import java.util.ArrayList;
import java.util.HashMap;
import layout.LayoutMetrics;
import widget.DialogListener;
import widget.ProgressListener;
import widget.ResultListener;

/**
 * Holds app-wide settings and session state in one object. Most fields are public and are read or
 * written directly by the screens.
 */
public class AppSettings {
	private static AppSettings instance;
	DecksActivity decksScreen;
	public boolean showStatusBar;
	public boolean autoPlayAudio;
	public boolean useDarkTheme;
	private Deck currentDeck;
	public String fontName;
	public boolean shuffleCards;
	public boolean showHints;
	private byte[] buffer;
	public String backFontName;
	public boolean reverseMode;
	public boolean confirmDelete;
	public int studyMode;
	public boolean largeFont;
	public boolean vibrateOnAnswer;
	public Deck selectedDeck;
	public int maxNewCards;
	public double lastStudyTime;
	public boolean showTimer;
	public Deck targetDeck;
	public String languageCode;
	public ArrayList selectedCards;
	public boolean autoAdvance;
	private StudyOptions studyOptions;
	public boolean syncOnStart;
	public ArrayList selectedDecks;
	public boolean showProgress;
	private DeckFolder rootFolder;
	public boolean keepScreenOn;
	public CardStyle cardStyle;
	public boolean showCardCount;
	private DeckFolder currentFolder;
	public String frontVoice;
	public boolean soundEnabled;
	public boolean autoFlip;
	private DeckFolder trashFolder;
	public String backVoice;
	public boolean showDeckIcons;
	private CardScheduler scheduler;
	public String deckSortOrder;
	public boolean fullScreen;
	private CardCache cardCache;
	public double answerDelay;
	private boolean editMode;
	public boolean showAnswerButtons;
	private StudyStats stats;
	public String lastDeckName;
	private float touchSlop;
	private Alarm alarm;
	public String lastFolderName;
	private int pendingCount;
	private SyncState syncState;
	public double speechRate;
	private boolean paused;
	private ImportJob importJob;
	public String email;
	private int syncCount;
	private boolean initialized;
	public String password;
	private double lastSyncDate;
	/**
	 * Volatile, so a write from one thread is seen by reads on another without locking. Compound
	 * updates are still not atomic.
	 */
	private volatile boolean busy;
	public String userId;
	public boolean showTags;
	private volatile String statusMessage;
	public boolean cloudSyncOn;
	private boolean syncPending;
	private ScreenActivity screenActivity;
	public String userName;
	public boolean showNotes;
	private ArrayList deckList;
	public String cachedLocale;
	public DialogListener dialogListener;
	private ArrayList cardList;
	public int reviewLimit;
	public Activity currentActivity;
	private ArrayList folderList;
	public boolean highlightNew;
	public boolean loading;
	private int selectedIndex;
	public String serverAddress;
	public int orientation;
	private boolean restored;
	public String backupPath;
	public Bitmap backgroundImage;
	public String appVersion;
	public boolean firstRun;
	public Typeface frontTypeface;
	private AppHelper helper;
	public HashMap settingsMap;
	public String themeName;
	public Typeface backTypeface;
	private Application application;
	public boolean studyStarted;
	public int fontSize;
	public boolean showImages;
	private boolean started;
	public int frontTextSize;
	public int hintDelay;
	public boolean showStats;
	private Activity mainActivity;
	public int backTextSize;
	public double screenDensity;
	public boolean swipeEnabled;
	private String dataPath;
	public int frontTextColor;
	public double textScale;
	public boolean textToSpeechOn;
	private String tempPath;
	public int backTextColor;
	public double imageScale;
	public boolean showFrontFirst;
	private String dbName;
	public int frontBackgroundColor;
	public String dateFormat;
	public boolean hideLearned;
	private boolean dbOpen;
	public int backBackgroundColor;
	public int autoFlipDelay;
	public boolean autoSync;
	private boolean restoring;
	public int frontAlignment;
	public int sessionLength;
	public boolean showSideBar;
	private int retryCount;
	public int backAlignment;
	public int dailyGoal;
	public String lastSyncTime;
	private int dbVersion;
	public int upAction;
	public boolean wrapText;
	public AudioPlayer audioPlayer;
	public boolean showButtons;
	public int downAction;
	public int cardsPerSession;
	public int screenWidth;
	private HashMap imageCache;
	public int leftAction;
	public boolean markMode;
	public int screenHeight;
	private ProgressListener progressListener;
	public int rightAction;
	public boolean showDeckStats;
	public ArrayList ttsVoices;
	private ResultListener resultListener;
	public int tapAction;
	public int statusBarHeight;
	public ArrayList ttsLanguages;
	private SQLiteDatabase database;
	public int tapTopAction;
	public String importPath;
	public boolean sortDecks;
	private SQLiteDatabase backupDatabase;
	public int tapBottomAction;
	public boolean repeatWrong;
	public boolean showCategories;
	private ArrayList undoList;
	public int tapLeftAction;
	public boolean tapToFlip;
	public LayoutMetrics phoneMetrics;
	private ArrayList redoList;
	public int tapRightAction;
	public boolean showFlags;
	public LayoutMetrics tabletMetrics;
	private ArrayList logList;
	public int doubleTapAction;
	public boolean studyReversed;
	public LayoutMetrics portraitMetrics;
	private DeckManager deckManager;
	public int longPressAction;
	public boolean studyNewFirst;
	public LayoutMetrics landscapeMetrics;
	private Activity previousActivity;
	public int shakeAction;
	public boolean editEnabled;
	public boolean showDueDates;
	public DecksActivity decksActivity;
	public boolean autoLock;
	public boolean showKeyboard;
	public boolean confirmExit;
	public DecksActivity parentDecksActivity;
	public boolean showDividers;
	public int colorScheme;
	public boolean showBorders;
	private Deck parentDeck;
	public int lastDeckId;
	public boolean showElapsedTime;
	public boolean rightHanded;
	private Deck editDeck;
	public int lastCardId;
	public boolean showScore;
	public boolean showQuickStart;
	/**
	 * Each of these arrays has exactly four slots, fixed when the object is built, so indexes must
	 * stay within 0..3.
	 */
	private String[] sizeLabels = new String[4];
	private boolean[] clearExcludeFlags = new boolean[4];
	private boolean[] dirtyFlags = new boolean[4];

	/**
	 * Checks the account fields, then registers on a background thread so the caller returns at
	 * once. When cachedLocale is already set it does nothing and shows no message.
	 */
	private void registerUser(ScreenActivity activity) {
		// Already registered
		if (cachedLocale != null) return;
		// Only null is rejected here, so an empty string passes this check and the next one. User
		// ID is checked first, so when both fields are missing only its message is shown.
		if (userId == null) {
			helper.showMessage(null, "Please enter User ID", 1, null);
			return;
		}
		if (userName == null) {
			helper.showMessage(null, "Please enter User Name", 1, null);
			return;
		}
		// Set before the thread is started, so the new thread sees loading already true. Nothing
		// in this method clears it again. A missing field returns before this point and leaves
		// loading unchanged.
		getInstance().loading = true;

		(new Thread(new RegisterUserTask(activity))).start();
	}
}
