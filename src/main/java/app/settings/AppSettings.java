package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import app.card.CardItem;
import app.card.Category;
import app.card.CloudExporter;
import app.card.Deck2;
import app.card.DeckConfig;
import app.card.DeckTransferController;
import app.card.DeckUtil;
import app.card.DeckUtils;
import app.card.LibraryScreens;
import app.card.Preferences;
import app.card.PresetTable;
import app.card.SyncManager;
import app.card.SyncSettings;
import app.card.Theme;
import app.card.ThemeGroup;
import app.deck.DeckRepository;
import data.HttpResponse;
import app.util.ColorValue;
import app.views.VocabHelper;
import callback.ResultCallback;
import card.Deck;
import card.SyncState;
import com.elrarix.flashcards.activity.CardLayoutActivity;
import com.elrarix.flashcards.activity.CardListActivity;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.LayoutSubEditActivity;
import com.elrarix.flashcards.activity.MultiDeckIOActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.activity.ThemeAppActivity;
import com.elrarix.flashcards.activity.ThemeCardActivity;
import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.FEActivity;
import com.elrarix.flashcards.activity2.GenericActivity;
import com.elrarix.flashcards.activity2.PaidDecksActivity;
import com.elrarix.flashcards.activity2.QuizletActivity;
import com.elrarix.flashcards.activity2.StudyButtonActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.cardlink.CardLinkActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.sync.CloudSync;
import com.elrarix.flashcards.features.tocfl.TocflActivity;
import com.elrarix.flashcards.features.translate.TranslateActivity;
import com.elrarix.flashcards.features.translate.Translator;
import com.elrarix.flashcards.features.tts.TtsActivity;
import com.elrarix.flashcardslite.R;
import data.CloudManager;
import data.DeckEntry;
import data.DeckImporter;
import data.DeckStats;
import data.FileIndexer;
import data.StatsWriter;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import layout.LayoutMetrics;
import listener.ConfirmListener;
import listener.ItemListener;
import app.cloud.CloudFile;
import model.ColorScheme;
import model.DueCollector;
import model.DueEntry;
import model.MenuGroup;
import model.TextStyle;
import model.ThemePreset;
import database.AppDatabase;
import table.MenuItem;
import table.ScreenDef;
import util.KeyUtil;
import util.LayoutPresets;
import util.UpdateNotes;
import z0.AudioCodec;

/**
 * Holds app-wide settings and session state in one object. Most fields are public and are read or
 * written directly by the screens.
 *
 * Shared application state, reached through getInstance. Startup order in loadData matters: lists,
 * then menus and screens, then media options, then the one-time steps.
 *
 * Holds app-level display flags and turns stored deck options, or the global defaults, into the
 * labels shown for each setting.
 *
 * Holds app-wide setting flags and builds the choice lists shown for each settings menu item.
 *
 * Holds app-wide settings and session state, and dispatches taps on menu items by their display
 * name.
 *
 * Holds the UI-wide flags and applies menu choices to the options of decks and to the default
 * options.
 *
 * Holds the app-wide and per-deck settings edited on the settings screens. applySetting maps each
 * screen choice to its stored code.
 *
 * Holds app-wide settings and state: edition flags, deck lists, activity tracking and background
 * tasks that post their results back through the app handler.
 */
public class AppSettings {
	private static AppSettings instance;
	DecksActivity decksScreen;
	public boolean showStatusBar;
	public boolean autoPlayAudio;
	public boolean useDarkTheme;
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
	public int maxNewCards;
	public double lastStudyTime;
	public boolean showTimer;
	public Deck targetDeck;
	public String languageCode;
	public ArrayList selectedCards;
	public boolean autoAdvance;
	private DeckConfig studyOptions;
	public boolean syncOnStart;
	public ArrayList selectedDecks;
	public boolean showProgress;
	private Deck2 rootFolder;
	public boolean keepScreenOn;
	public Deck cardStyle;
	public boolean showCardCount;
	private Deck2 currentFolder;
	public String frontVoice;
	public boolean soundEnabled;
	public boolean autoFlip;
	private Deck2 trashFolder;
	public String backVoice;
	public boolean showDeckIcons;
	public String deckSortOrder;
	public boolean fullScreen;
	public double answerDelay;
	private boolean editMode;
	public boolean showAnswerButtons;
	public String lastDeckName;
	private float touchSlop;
	private Alarm alarm;
	public String lastFolderName;
	private int pendingCount;
	private SyncState syncState;
	public double speechRate;
	private boolean paused;
	public String email;
	private int syncCount;
	public String password;
	private double lastSyncDate;
	/**
	 * Volatile, so a write from one thread is seen by reads on another without locking. Compound
	 * updates are still not atomic.
	 */
	public volatile boolean busy;
	public String userId;
	public boolean showTags;
	private volatile String statusMessage;
	public boolean cloudSyncOn;
	private ScreenActivity screenActivity;
	public String userName;
	public boolean showNotes;
	private ArrayList deckList;
	public String cachedLocale;
	private ArrayList cardList;
	public int reviewLimit;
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
	private int dbVersion;
	public int upAction;
	public boolean wrapText;
	public boolean showButtons;
	public int downAction;
	public int cardsPerSession;
	public int screenWidth;
	private HashMap imageCache;
	public int leftAction;
	public boolean markMode;
	public int screenHeight;
	public int rightAction;
	public boolean showDeckStats;
	public ArrayList ttsVoices;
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
			app.showMessage(null, "Please enter User ID", 1, null);
			return;
		}
		if (userName == null) {
			app.showMessage(null, "Please enter User Name", 1, null);
			return;
		}
		// Set before the thread is started, so the new thread sees loading already true. Nothing
		// in this method clears it again. A missing field returns before this point and leaves
		// loading unchanged.
		getInstance().loading = true;

		(new Thread(new StudentLogin(activity))).start();
	}

	// Builds the settings screens and registers them by name.

	// Application state
	/**
	 * Read at 1078, 1094 and 1127 with no null check.
	 */
	private Preferences appConfig;
	
	// Flags
	/**
	 * Gates Force English (599) and the font footer (1331).
	 */
	private boolean nonEnglishLanguage;
	public boolean freeEdition;
	public boolean autoSave;
	public boolean paidHasUpdate;
	public boolean closed;
	public boolean confirmed;

	/**
	 * Must be non-null before the build, because 380 calls startsWith on it for every flag
	 * combination.
	 */
	public String locale;
	public boolean dirtyFlag;
	public boolean dbInvalid;
	/**
	 * A separate flag from applyToAllDecks. Some items read only this one, for example Show Bar at
	 * 1151 and Max # of Cards at 1403.
	 */
	public boolean applyToAllDecks2;
	public boolean basicMode;
	
	public int browseTapRightAction;
	public int viewMode;

	/**
	 * Builds every settings screen and stores it in buttonsByName under its getName(). Every flag
	 * field is read while building, so each flag must hold its final value before the call.
	 * Screens built by an earlier call keep the items chosen at that time.
	 */
	private void buildGlobalMenus() {
		
		// Global Options - Adv
		ScreenDef screen = new ScreenDef("Global Options - Adv", "Global Options", "Help: Top_Global",
				"Modal Done", basicMode ? "Back" : "Options");
		// The map holds a reference to this same object, so the items added after the put are
		// visible through buttonsByName. The same put-then-fill order is used for every screen
		// below.
		buttonsByName.put(screen.getName(), screen);

		// Throughout this method, the first argument of addItem and similar calls equals the
		// number of addNote calls made on that screen so far, minus one (some calls pass -1
		// instead). Adding or removing a note means renumbering every item after it. Here: this
		// note is section 0, the credits note is section 1 and the note at 108 is section 2.
		screen.addNote(null, null);
		// With dbInvalid false, the left operand is true and the data store is never asked. Every
		// item in this group then appears. getPreferences() is only consulted when dbInvalid is
		// true.
		if (dbInvalid == false || getPreferences().supportsCardTheme()) {
			screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		}
		if (dbInvalid == false || getPreferences().supportsAppTheme()) {
			screen.addItem(0, "App Theme", null, "Value 1", "Callback");
		}
		if (dbInvalid == false || getPreferences().supportsControl()) {
			screen.addItem(0, "Control", null, "Button L w Arrow", "Screen: Control");
		}
		if (dbInvalid == false || getPreferences().supportsGlobalView()) {
			screen.addItem(0, "Global View Menu", "View", "Button L w Arrow", "Screen: Global View Menu");
		}
		// Slideshow is offered when closed or autoSync is set. The Slideshow screen is registered
		// at 497 regardless.
		if (closed || autoSync) {
			screen.addItem(0, "Slideshow", null, "Button L w Arrow", "Screen: Slideshow");
		}
		if (dirtyFlag) {
			screen.addItem(0, "Cloud Sync", "Sync", "Button L w Arrow", null);
		}

		// Tocfl Sync is labelled "Sync" when confirmed is set and "Tocfl Sync" when only
		// freeEdition is set. Tone Colors becomes the default item only when both flags are false.
		// The Tone Colors screen at 2117 tests the same pair.
		if (confirmed || freeEdition) {
			screen.addItem(0, "Tocfl Sync", confirmed ? "Sync" : "Tocfl Sync", "Button L w Arrow", null);

			screen.addItem(0, "Tone Colors", null, "Button L w Arrow", null);
		} else {
			screen.addItem(0, "Tone Colors", null, "Button L w Arrow", null).setHidden(true);
		}
		if (dirtyFlag) {
			screen.addItem(0, "Notifications", null, "Button L w Arrow", "Callback");
		}
		if (dirtyFlag) {
			screen.addItem(0, "App Language", null, "Button L w Arrow", null);
		}
		// Other Options is offered only when neither basicMode nor confirmed is set. The Other
		// Options screen itself is registered unconditionally at 590.
		if (basicMode == false && confirmed == false) {
			screen.addItem(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options");
		}
		if (basicMode) {
			screen.addItem(0, "Lock Orientation", null, "Bool", null);
		}

		if (freeEdition) {
			screen.addItem(0, "Tocfl Trad Simp", "Simplified / Trad.", "Value 1", "List");
		}
		if (freeEdition) {
			screen.addListItem(0, "Tocfl Location Exam", "Location / Exam", "Value 1", "List",
					"Taiwan: 1) Focus on Taiwan's pronunciation 2) Show difficulty level of words based on TOCFL instead of HSK exam.",
					"");
		}
		
		// Credits
		if (dirtyFlag && autoSave != true) {
			// Only one credits note is ever added. dirtyFlag is tested before confirmed, so the
			// confirmed wording appears only when dirtyFlag is false. When no case matches, the
			// empty note still keeps the section count at three.
			screen.addNote("\nFlashcards Deluxe\nVersion 4.70\n", null);
		} else if (dirtyFlag && autoSave == true) {
			screen.addNote("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.70\n", null);
		} else if (confirmed) {
			screen.addNote("\nài Chinese\nVersion 0.1\n", null);
		} else {
			screen.addNote("", null);
		}
		screen.addNote(null, null);
		
		// Mail PDF Files requires closed together with autoSave not being true.
		if (closed && autoSave != true) {
			screen.addItem(2, "Mail PDF Files", null, "Button", null);
		}
		if (dirtyFlag) {
			screen.addItem(-1, "Training Videos", app.isEnglish() ? "Training Videos (in English)" : "Training Videos",
					"Button", null);
		}

		if (dirtyFlag || autoSync || confirmed) {
			// Locale.US fixes the "%s (%s)" formatting regardless of the device locale. Example:
			// "Support / Feedback (email)" in English. The replace swaps one Arabic wording of the
			// lowercased email label for another. The Basic screen at 166 does not apply this
			// replace.
			screen.addItem(2, "Support / Feedback", String
					.format(Locale.US, "%s (%s)", app.localize("Support / Feedback"), app.localize("Email").toLowerCase())
					.replace("البريد الإلكتروني", "إيميل"), "Button", null);
		}
		// A null store URL leaves out the Rate item; any non-null value adds it.
		if (app.getStoreUrl() != null) {
			screen.addItem(2, "Rate in Play Store", null, "Button", null);
		}
		// startsWith is case-sensitive, so "en" and "en_US" match but "EN" does not. Because of
		// the &&, locale is read here only when dirtyFlag is true.
		if (dirtyFlag && locale.startsWith("en")) {
			screen.addItem(2, "Privacy Policy", null, "Button", null);
		}
		if (dirtyFlag) {
			screen.addItem(2, "Show Basic Menu - Global", "Show Basic Menu", "Button", "Callback");
		}
		// The About item appears only with altTheme, but the About screen at 2136 is always
		// registered.
		if (altTheme) {
			screen.addItem(2, "About", "About", "Button L w Arrow", "Screen: About");
		}
		if (freeEdition) {
			screen.addItem(2, "Tocfl Check for Updates", "Check for Updates", "Button", null);
		}
		if (dirtyFlag) {
			// Translator credits depend only on the locale prefix. For any other locale, this
			// screen still gets an empty note. The Basic screen at 189 adds nothing in that case.
			if (locale.startsWith("de")) {
				screen.addNote("Übersetzung: Max Mustermann", null);
			} else if (locale.startsWith("ko")) {
				screen.addNote("Translation: translator.example", null);
			} else {
				screen.addNote("", null);
			}
		}
		
		// Global Options - Basic
		screen = new ScreenDef("Global Options - Basic", "Global Options", "Help: Top_Global", "Modal Done", "Options");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		screen.addItem(0, "Control", null, "Button L w Arrow", "Screen: Control - Basic");
		screen.addItem(0, "Global View Menu Basic", "View", "Button L w Arrow", "Screen: Global View Menu Basic");

		// autoSave switches between two credit layouts. Only the non-autoSave branch offers
		// Support / Feedback and Rate. Both branches end with section 2, so the Privacy and Show
		// Advanced items after the if/else stay at index 2.
		if (autoSave != true) {
			// Many texts in this method end in " || " plus a tag, as this one does. When editing
			// the visible wording, keep that tail intact, in the same form as the footer strings.
			screen.addNote("\nFlashcards Deluxe\nVersion 4.70\n || Version", null);
			
			screen.addNote(null, null);
			if (dirtyFlag) {
				screen.addItem(-1, "Training Videos",
						app.isEnglish() ? "Training Videos (in English)" : "Training Videos", "Button", null);
			}
			if (dirtyFlag) {
				screen.addItem(2, "Support / Feedback",
						String.format(Locale.US, "%s (%s)", app.localize("Support / Feedback"),
								app.localize("Email").toLowerCase()),
						"Button", null);
			}
			if (app.getStoreUrl() != null) {
				screen.addItem(2, "Rate in Play Store", null, "Button", null);
			}
		} else {
			
			screen.addNote("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.70\n", null);
			screen.addNote(null, null);
			if (dirtyFlag) {
				screen.addItem(-1, "Training Videos",
						app.isEnglish() ? "Training Videos (in English)" : "Training Videos", "Button", null);
			}
		}
		if (dirtyFlag && locale.startsWith("en")) {
			screen.addItem(2, "Privacy Policy", null, "Button", null);
		}

		// The Basic screen always offers the switch to the advanced menu. The reverse switch at
		// 130 is added only when dirtyFlag is set.
		screen.addItem(2, "Show Advanced Menu - Global", "Show Advanced Menu", "Button", "Callback");
		if (dirtyFlag) {
			if (locale.startsWith("de")) {
				screen.addNote("Übersetzung: Max Mustermann", null);
			} else if (locale.startsWith("ko")) {
				screen.addNote("Translation: translator.example", null);
			}
		}
		
		// Global Options - GTown
		screen = new ScreenDef("Global Options - GTown", "Options", "Help: Top_Global", "Modal Done", "Options");
		buttonsByName.put(screen.getName(), screen);

		// Card Options
		screen.addNote(null, null);
		screen.addItem(0, "Card Options", null, "Button L w Arrow", "Screen: Card Options");
		// Unlike the Adv screen, GTown gates on dbInvalid alone and never falls back to the data
		// store's support checks.
		if (dbInvalid == false) {
			screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		}
		if (dbInvalid == false) {
			screen.addItem(0, "App Theme", null, "Value 1", "Callback");
		}
		screen.addItem(0, "Sounds", null, "Button L w Arrow", "Screen: Sounds - GTown");
		screen.addItem(0, "Global View Menu", "View", "Button L w Arrow", "Screen: View - GTown");
		if (dbInvalid == false) {
			screen.addItem(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options");
		}
		screen.addNote("", null);
		screen.addItem(1, "About GT", "About", "Button L w Arrow", null);
		
		// Global Options - GTown - No Decks
		screen = new ScreenDef("Global Options - GTown - No Decks", "Global Options", "Help: Top_Global", "Modal Done",
				"Options");
		buttonsByName.put(screen.getName(), screen);

		// This screen carries only a footer and no items.
		screen.addNote(null, "\nAdd study material first before setting options.");

		// Card Options
		screen = new ScreenDef("Card Options", null, null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order",
				"Card Order Options", false, 0, null);
		screen.addItem(0, "Repeat Missed", "Repeat Missed Cards", "Bool", null);
		
		// Sounds - GTown
		screen = new ScreenDef("Sounds - GTown", "Sounds", null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "TTS Speed", null, "Value 1", "List Current Deck");
		screen.addItem(0, "Auto Play Sound", null, "Bool", null);
		screen.addItem(0, "MC Play Answer", "Mult Choice: Play Answer", "Bool", null);

		screen.addNote("", null);

		screen.addListItem(1, "Confirmation Play", "Play Confirmation", "Value 1", "List Current Deck", null,
				"Confirmation Sounds");
		screen.addListItem(1, "Confirmation Volume", "Confirmation Volume", "Value 1", "List Current Deck", null, null);
		
		// View - GTown
		screen = new ScreenDef("View - GTown", "View", null, "Help: View", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Card Theme", "Card Color", "Value 1", "Callback");
		screen.addItem(0, "Font Size 1", "Font Size", "Value 1", "List Current Deck");
		screen.addItem(0, "Flip Style Toggle", "Card Flip Animation", "Bool", null);
		screen.addItem(0, "Flip Speed", "Card Flip Speed", "Value 1", "List");
		screen.addItem(0, "Show Status Bar", null, "Bool", null);
		screen.addNote("", null);
		screen.addItem(1, "Lock Orientation", null, "Bool", null);
		
		// Learn Modes
		screen = new ScreenDef("Learn Mode", "Study Options", null, "Help: Study Modes", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Choose the direction:", null);
		// Option keys are not in display order. "Study Mode 3" (Multiple Choice) is listed before
		// "Study Mode 2" (Timed Quiz). Code that matches these items must go by key, not by
		// position.
		screen.addItem(0, "Language Mode 0", "Arabic → English", "List Item", null);
		screen.addItem(0, "Language Mode 1", "English → Arabic", "List Item", null);
		
		screen.addNote("Choose the study mode:", null);
		screen.addItem(1, "Study Mode 0", "Practice", "List Item", null);
		screen.addItem(1, "Study Mode 1", "Spelling", "List Item", null);
		screen.addItem(1, "Study Mode 3", "Multiple Choice", "List Item", null);
		screen.addItem(1, "Study Mode 2", "Timed Quiz", "List Item", null);
		
		screen.addNote("", "");
		screen.addItem(2, "Select Decks Continue", "Yallah!", "Button", null);
		
		screen = new ScreenDef("Learn Mode + Select Decks", "Study Options", null, "Help: Study Modes", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Choose the direction:", null);
		screen.addItem(0, "Language Mode 0", "Arabic → English", "List Item", null);
		screen.addItem(0, "Language Mode 1", "English → Arabic", "List Item", null);
		
		screen.addNote("Choose the study mode:", null);
		screen.addItem(1, "Study Mode 0", "Practice", "List Item", null);
		screen.addItem(1, "Study Mode 1", "Spelling", "List Item", null);
		screen.addItem(1, "Study Mode 3", "Multiple Choice", "List Item", null);
		screen.addItem(1, "Study Mode 2", "Timed Quiz", "List Item", null);
		
		screen.addNote("Choose the lesson(s):", null);
		
		screen.addNote("", "");
		// The extra "Choose the lesson(s):" note shifts the Continue button to section 3. The same
		// button sits in section 2 on the Learn Mode screen.
		screen.addItem(3, "Select Decks Continue", "Yallah!", "Button", null);
		
		// Global Options - Taylor
		screen = new ScreenDef("Global Options - Taylor", "Global Options", "Help: Top_Global", "Modal Done", "Options");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		screen.addItem(0, "App Theme", null, "Value 1", "Callback");
		screen.addNote("", null);
		screen.addItem(1, "Show Status Bar", null, "Bool", null);
		screen.addItem(1, "Lock Orientation", null, "Bool", null);
		screen.addNote("", null);
		screen.addNote("\nVersion 4.70", null);
		// Runs only after all four Global Options variants and the Learn Mode screens above have
		// been put in buttonsByName. Moving the call earlier would run it before some of them
		// exist.
		updateVariantGlobalOptions();
		
		// Select Decks
		screen = new ScreenDef("Select Decks", "Selected Decks", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Select Decks Continue", "Study", "Button", null);
		screen.addNote("Decks to Include", null);

		screen = new ScreenDef("Select Decks Quiz", "Take a Quiz", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Decks to Include", null);

		// Control
		screen = new ScreenDef("Control", null, null, "Help: Control", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Signaling wrong and correct", null);
		screen.addItem(0, "Standard", null, "Button", null);
		screen.addItem(0, "Show Correct & Wrong Buttons", null, "Button", null);
		screen.addItem(0, "Love to Tap", null, "Button", null);
		screen.addItem(0, "Easy Scroll", null, "Button", null);
		screen.addNote("", null);
		// The Study Buttons row appears when dirtyFlag or closed is set. The Basic control screen
		// at 400 requires dirtyFlag alone.
		if (dirtyFlag || closed) {
			screen.addItem(1, "Study Buttons", null, "Button L w Arrow", null);
		}
		screen.addNote("", null);
		// The "Screen: ..." strings in this method repeat registered screen names, for example
		// "Control - Advanced" at 340. Renaming a screen means changing both strings.
		screen.addItem(2, "Advanced", null, "Button L w Arrow", "Screen: Control - Advanced");

		// Control - Advanced
		screen = new ScreenDef("Control - Advanced", "Control", null, "Help: Control", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addListItem(0, "Play Button Location", null, "Value 1", "List",
				"\nIf you use \"Tap Bottom\", you'll want"
						+ " to move the sound play button off to one side so as to not interfere. "
						+ "|| Play Loc Footer",
				null);
		screen.addListItem(0, "Swipe Sensitivity", null, "Value 1", "List",
				"\nIf your taps are being interpreted as swipes too often, set the sensitivity to Low. || Swipe Sens Footer",
				null);
		screen.addItem(0, "Hold to Zoom", null, "Bool", null);
		screen.addItem(0, "Hold to Exit Zoom", null, "Bool", null);

		screen.addNote("Standard Mode - Swipe", null);
		// Swipe rows take their choices from "Swipe Commands" and tap rows from "Tap Commands", in
		// both Standard and Browse mode. The section index rises 1 to 4 with each header note.
		screen.addListItem(1, "Gesture Standard Left", "Left", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Right", "Right", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Up", "Up", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Down", "Down", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		screen.addNote("Standard Mode - Tap", null);
		screen.addListItem(2, "Gesture Standard Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(2, "Gesture Standard Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(2, "Gesture Standard Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(2, "Gesture Standard Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		screen.addNote("Browse Mode - Swipe", null);
		screen.addListItem(3, "Gesture Browse Left", "Left", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Right", "Right", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Up", "Up", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Down", "Down", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		screen.addNote("Browse Mode - Tap", null);
		screen.addListItem(4, "Gesture Browse Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(4, "Gesture Browse Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(4, "Gesture Browse Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(4, "Gesture Browse Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		screen.addNote("Bluetooth Controller", null);
		screen.addListItem(-1, "BtCmd_X", "X Button", "Value 1", "List", null, null);
		
		// locale is read here without any guard, so it must be non-null before this method runs,
		// whatever the flags are.
		if (locale.startsWith("en")) {
			screen.addNote("", null);
			screen.addItem(-1, "MouseAltControl", "Alternate Mouse Control", "Bool", null);
		}
		
		screen.addNote("", null);
		
		// Control - Basic
		screen = new ScreenDef("Control - Basic", "Control", null, "Help: Control", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Signaling wrong and correct",
				"\n\"Show Correct & Wrong Buttons\" will allow you to tap your answer at the bottom"
						+ " of the screen.\n\n\"Love to Tap\" will allow you to tap your answer at edges of the screen."
						+ "\n\nSee help above for more information.");
		screen.addItem(0, "Standard", null, "Button", null);
		screen.addItem(0, "Show Correct & Wrong Buttons", null, "Button", null);
		screen.addItem(0, "Love to Tap", null, "Button", null);
		screen.addItem(0, "Easy Scroll", null, "Button", null);
		screen.addNote("", null);
		if (dirtyFlag) {
			screen.addItem(1, "Study Buttons", null, "Button L w Arrow", null);
		}
		
		// Global View Menu
		screen = new ScreenDef("Global View Menu", "View", null, "Help: View", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(-1, "Card Flip Animation", null, "Bool", null);

		// Card Animation is hidden only when dbInvalid is true and at least one of altTheme and
		// basicMode is set. For any other combination it is shown.
		if ((altTheme || basicMode) == false || dbInvalid == false) {
			screen.addItem(-1, "Card Animation", null, "Button L w Arrow", "Screen: Card Animation");
		}

		screen.addNote("", null);
		screen.addEditItem(-1, "Minimum Font Size", null, "Value 1", "Edit", 5,
				"Valid values: 12 - 40\nDefault = 18 || Minimum Font Size Footer", null, null, false, 0, null);

		// Show Status Bar
		if ((altTheme || basicMode) == false || dbInvalid == false) {
			if (dirtyFlag || dbInvalid == false) {
				screen.addItem(-1, "Show Status Bar", null, "Bool", null);
				screen.addItem(-1, "Picture Above Text", null, "Bool", null);
				screen.addListItem(-1, "Show Footer", null, "Value 1", "List All Deck",
						"\nSource deck name is only shown when studying combination decks. || Show Footer Footer",
						"Show Footer");
				screen.addNote("", null);
				screen.addItem(-1, "Deck Listing", null, "Button L w Arrow", "Screen: View Settings - Deck Listing");
				screen.addItem(-1, "Advanced", null, "Button L w Arrow", "Screen: View Settings - Adv");
			} else if (autoSync == false) {
				screen.addItem(-1, "Show Status Bar", null, "Bool", null);
			}
		}
		
		// Global View Menu Basic
		screen = new ScreenDef("Global View Menu Basic", "View", null, "Help: View", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(-1, "Card Flip Animation", null, "Bool", null);
		
		// Card Animation
		screen = new ScreenDef("Card Animation", null, null, "Help: Card Animation", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Flip", null);
		screen.addItem(0, "Flip Style", "Style", "Value 1", "List");
		screen.addItem(0, "Flip Speed", "Speed", "Value 1", "List");
		screen.addNote("New Card", null);
		screen.addItem(1, "Slide Style", "Style", "Value 1", "List");
		screen.addItem(1, "Slide Speed", "Speed", "Value 1", "List");

		// Deck Listing
		screen = new ScreenDef("View Settings - Deck Listing", "Deck Listing", null, "Help: Deck Listing", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(String.format(Locale.US, "%s\n\n%s", app.localize("Show along right side:"),
				app.localize("Standard Decks")), null);
		screen.addItem(0, "DeckListShowCardCount", "Card Count", "Bool", null);
		screen.addNote("Combination Decks", null);
		screen.addItem(1, "DeckListShowComboCardCount", "Card Count", "Bool", null);
		screen.addItem(1, "DeckListShowComboDeckCount", "Deck Count", "Bool", null);
		screen.addNote("Folders", null);
		screen.addItem(2, "DeckListShowFolderDeckCount", "Deck Count", "Bool", null);
		screen.addNote("Short Term Goal", null);
		screen.addItem(3, "DeckListShowGoalProgPerc", "Progress %", "Bool", null);
		screen.addNote("Spaced Repetition", null);
		screen.addItem(4, "DeckListShowSRDueCount", "Due Count", "Bool", null);
		screen.addItem(4, "DeckListShowSRNewCount", "New Count", "Bool", null);
		screen.addItem(4, "DeckListShowSRProgPerc", "Progress %", "Bool", null);
		screen.addItem(4, "DeckListShowSRProgScore", "Score", "Bool", null);
		screen.addItem(4, "DeckListShowSRCardCount", "Card Count", "Bool", null);
		
		// View Settings - Adv
		screen = new ScreenDef("View Settings - Adv", "View", null, "Help: View - Advanced", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		// The zoom note is joined in with +, so a null from getZoomNote() would appear as the text
		// "null" in the footer.
		screen.addEditItem(0, "Zoom Factor", null, "Value 1", "Edit", 4,
				"Affects size of everything in app.\nValid values: 0.8 to 3.0.  Default = 1\nRequires restart.  "
						+ app.getZoomNote() + " || Zoom Factor Footer",
				null, null, false, 0, null);
		screen.addNote("", null);
		screen.addItem(1, "Flash Correct/Wrong", null, "Bool", null);
		screen.addItem(1, "Show Flag Icon", null, "Bool", null);
		screen.addItem(1, "Show Notes Icon", null, "Bool", null);
		screen.addItem(1, "Show More Info Icon", null, "Bool", null);
		screen.addItem(1, "Show Summary Screen", "Show Summary", "Bool", null);
		screen.addNote("", null);
		screen.addItem(2, "Show Statistics", null, "Bool", null);
		screen.addItem(2, "Show Icons", null, "Bool", null);
		screen.addItem(2, "Enable Hidden Icons", null, "Bool", null);
		screen.addNote("", null);
		screen.addItem(3, "Enable Encrypted Export", null, "Bool", null);

		// Slide Settings
		screen = new ScreenDef("Slideshow", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		screen.addNote(null, null);

		// Delay 1 is always added. Delays 2 to 5 each need sideCount to reach their number.
		// Example: sideCount 3 gives delays 1, 2 and 3. A sideCount of 0 or 1 gives only delay 1,
		// and anything above 5 still stops at delay 5.
		int sideCount = getPreferences().sideCount();
		// With applyToAllDecks the first field is labelled just "Delay". Later fields keep the
		// "Side N Delay" wording regardless of the flag.
		screen.addEditItem(0, "Slideshow Delay 1",
				applyToAllDecks ? "Delay" : "Side 1 Delay", "Value 1", "Edit All Deck", 4,
				"In Seconds\nValid values: 0.5 to 45",
				null, null, false, 0, null);
		if (sideCount >= 2) {
			screen.addEditItem(0, "Slideshow Delay 2", "Side 2 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		if (sideCount >= 3) {
			screen.addEditItem(0, "Slideshow Delay 3", "Side 3 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		if (sideCount >= 4) {
			screen.addEditItem(0, "Slideshow Delay 4", "Side 4 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		if (sideCount >= 5) {
			screen.addEditItem(0, "Slideshow Delay 5", "Side 5 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		screen.addNote("", "\n" + app.localize("Start slideshow from Browse Mode."));
		screen.addItem(1, "Auto Shut-Off", null, "Value 1", "List");
		// Repeat is left out in basicMode, so that screen ends with Auto Shut-Off.
		if (basicMode == false) {
			screen.addItem(1, "Slide Show Repeat", "Repeat", "Bool", null);
		}

		// Notifications
		screen = new ScreenDef("Notifications", null, null, "Help: Notifications", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Spaced Repetition Notifications", null);
		screen.addItem(0, "Message Alerts", "Notifications On", "Bool", null);
		screen.addNote("Notify after ___ cards due", null);
		screen.addEditItem(1, "Notify Total Due Count", "Total Due", "Value 1", "Edit", 5,
				"Valid values: 1 to 250.  Default = 5",
				null, null, false, 0, null);
		screen.addEditItem(1, "Notify One Deck Due Count", "Single Deck Due", "Value 1", "Edit", 5,
				"Valid values: 1 to 250.  Default = 5",
				null, null, false, 0, null);
		screen.addNote("Decks to include", null);
		
		screen = new ScreenDef("Sync Select Location", "Sync", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Sync can be used to automatically backup your flashcards to the cloud and to help keep multiple devices in"
				+ " sync.", null);
		screen.addNote("Sync Location", "Recommended");
		screen.addItem(1, "Sync Location - App Server", "App Server", "Button L w Arrow", null);
		screen.addNote("Flashcards are synchronized using Flashcards Deluxe servers.  Sync is fully automatic.  This option is recommended.", null);
		screen.addNote("\n", null);
		// Dropbox is in section 3 because the two notes that describe the App Server option each
		// count as a section.
		screen.addItem(3, "Sync Location - Dropbox", "Dropbox", "Button L w Arrow", null);
		screen.addNote("Flashcards are synchronized using Dropbox.  Sync is not fully automatic.", null);
		
		screen = new ScreenDef("Sync w Loc", "Sync", null, "Help: Sync (Dropbox)", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Sync Now", null, "Button", null);
		screen.addNote("", null);
		screen.addItem(1, "Sync Setup", "Setup", "Button L w Arrow", null);
		screen.addItem(1, "Sync Log", "Log", "Button L w Arrow", "Screen: Sync Log");
		screen.addItem(1, "Sync Location", null, "Value 1", "Screen: Sync Change Location");
		
		screen = new ScreenDef("Sync Change Location", "Sync Location", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Sync Change Location", "Change", "Button", null);
		
		screen = new ScreenDef("Sync Log", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Last Error", null);
		screen.addItem(0, "Log Last Error", null, "Text", null);
		screen.addNote("Sync Log", null);
		screen.addItem(1, "Log Text", null, "Text", null);
		
		screen = new ScreenDef("Sync Log WO Error", "Sync Log", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Log Text", null, "Text", null);
		
		// Other Options
		screen = new ScreenDef("Other Options", "Other", null, "Help: Other", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Card Text Entry", null);
		screen.addItem(0, "Auto Correct", null, "Bool", null);
		screen.addItem(0, "Auto Capitalize", null, "Bool", null);
		screen.addNote("", null);
		screen.addItem(1, "Lock Orientation", null, "Bool", null);
		screen.addItem(1, "Copy to Pasteboard", null, "Bool", null);
		// Force English is listed only while nonEnglishLanguage is true. nonEnglishLanguage also gates
		// the Download Font footer.
		if (nonEnglishLanguage) {
			screen.addItem(1, "Force English", "Show English", "Bool", null);
		}
		screen.addNote("", null);
		screen.addItem(2, "Enter Promo Code", null, "Button", null);
		// Looks up the item by its key right after adding it. The key passed to find must stay
		// identical to the one in the line above.
		screen.find("Enter Promo Code").setHidden(true);

		screen.addNote(null, null);
		// The external-storage toggle is left out whenever autoSync is set.
		if (autoSync == false) {
			screen.addEditItem(-1, "Store Media on External Storage", null, "Bool", null, 0, null, null, null, true, 0,
					null);
		}
		
		// Auto Correct
		screen = new ScreenDef("Auto Correct", null, "None", null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Card Text Entry", null);
		screen.addItem(0, "Auto Correct", null, "Bool", null);
		screen.addItem(0, "Auto Capitalize", null, "Bool", null);
		
		// Deck Statistics Options
		screen = new ScreenDef("Deck Stats Options", "Options", "Help: Deck Statistics (view)", "Modal Done", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "First Day of Week", null, "Value 1", "List");
		// applyToAllDecks picks exactly one of these two items, so the screen always has First Day
		// of Week plus one more row.
		if (applyToAllDecks == false) {
			screen.addItem(0, "Exclude Slideshow Time", null, "Bool", null);
		}
		if (applyToAllDecks) {
			screen.addItem(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);
		}

		// Deck Options - Adv
		ScreenDef screen2;
		// basicMode drops the help link and changes the right-hand label from "Options" to "Back".
		// The screen name is the same either way, so lookups do not change.
		if (basicMode == false) {
			screen2 = new ScreenDef("Deck Options - Adv", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		} else {
			screen2 = new ScreenDef("Deck Options - Adv", "Deck Options", null, "Modal Done", "Back");
		}
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);

		// Card Order
		screen2.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order",
				"Card Order Options", false, 0, null);
		
		// Repeat Missed
		if (dbInvalid == false || getPreferences().supportsRepeatMissed() == false) {
			screen2.addListItem(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
		}

		// Statistics Set
		MenuItem statisticsSetItem = new MenuItem("Stat Direction", "Statistics Set", "Value 1", "List Current Deck",
				0, null, "Statistics Set", null, false, 0, null);
		
		// There are three layouts. The first applies when neither basicMode nor applyToAllDecks2
		// is set. The second applies whenever basicMode is set. The third applies only when
		// basicMode is false and applyToAllDecks2 is true.
		if (basicMode == false && applyToAllDecks2 == false) {
			// Show Side First
			if (dbInvalid == false || getPreferences().supportsShowSideFirst()) {
				screen2.addEditItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null,
						"Show Side First", "Value 1", false, 0, statisticsSetItem);
			}
	
			screen2.addNote("", null);
	
			screen2.addItem(1, "Cards to Study", null, "Button L w Arrow", null);
	
			// Font / Alignment
			if (dbInvalid == false || altTheme == false) {
				screen2.addItem(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
			}
	
			// Sound
			if (dbInvalid == false || getPreferences().supportsSound()) {
				screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
			}
			screen2.addNote("", null);
	
			// Multiple Choice
			if (dbInvalid == false || getPreferences().supportsMultipleChoice()) {
				screen2.addItem(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
			}
	
			// Spelling
			if (dbInvalid == false || getPreferences().supportsSpelling()) {
				screen2.addItem(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
			}
			
			// Drawing
			if (dbInvalid == false || getPreferences().supportsDrawing()) {
				screen2.addItem(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
			}
			
			// Timers / Slideshow
			if (dbInvalid == false || getPreferences().supportsTimers()) {
				screen2.addItem(2, "Timers", app.localize("Timers") + " / " + app.localize("Slideshow"),
						"Button L w Arrow", "Screen: Timers");
			}
			screen2.addNote("", null);
			
			// Card Layout
			if (dbInvalid == false || getPreferences().supportsCardLayout()) {
				screen2.addItem(3, "Card Layout", null, "Value 1", "Callback");
			}
			if (dirtyFlag) {
				screen2.addItem(3, "Advanced Layout", null, "Bool", null);
			}

			if (altTheme) {
				screen2.addItem(3, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
			}
			
			// Card Links
			if (dirtyFlag) {
				screen2.addNote("", null);
				screen2.addItem(4, "Card Links", null, "Button L w Arrow", null);
			}
		} else if (basicMode) {
			// Show Side First
			if (getPreferences().supportsShowSideFirst()) {
				screen2.addEditItem(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null,
						false, 0, null);
			}

			screen2.addNote("", null);

			// Font Size 1
			if (app.getPackageName().equals("com.fillmore.jp.e-boki3") == false
					&& app.getPackageName().equals("com.fillmore.jp.kiken") == false) {
				screen2.addItem(1, "Font Size 1", "Font Size", "Value 1", "List");
			}
			screen2.addItem(1, "Cards to Study", null, "Button L w Arrow", null);
			if (getPreferences().supportsTimers()) {
				screen2.addItem(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");
			}

			screen2.addNote("", null);
			
			if (getPreferences().supportsDrawing()) {
				screen2.addItem(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
			}
			screen2.addItem(2, "Browse Mode", null, "Bool", null);
		} else if (applyToAllDecks2) {
			// Show Side First
			if (getPreferences().supportsShowSideFirst()) {
				screen2.addEditItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null,
						"Show Side First", null, false, 0, null);
			}
			
			// Card Layout
			screen2.addItem(0, "Card Layout", null, "Value 1", "Callback");

			screen2.addNote("", null);

			// Cards to Study
			screen2.addItem(1, "Cards to Study", "Cards to Include", "Button L w Arrow", null);

			// Font / Alignment
			screen2.addItem(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");

			// Sound
			screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
			
			// Timer
			screen2.addItem(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");
			
			screen2.addNote("", null);
			
			// Clear Statistics
			screen2.addItem(2, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
		}
		
		// Deck Options - GTown
		screen2 = new ScreenDef("Deck Options - GTown", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);
		String title = null;
		// The title stays null unless applyToAllDecks2 is set, in which case the row reads "Cards
		// to Include".
		if (applyToAllDecks2) {
			title = "Cards to Include";
		}
		screen2.addItem(0, "Cards to Study", title, "Button L w Arrow", null);
		screen2.addItem(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);
		
		// Deck Options - SubLayout Top
		screen2 = new ScreenDef("Deck Options - SubLayout Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		// Deck Options - ComboType2 Top
		screen2 = new ScreenDef("Deck Options - ComboType2 Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);

		// Card Order
		screen2.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false, 0, null);

		screen2.addNote("", null);

		// Deck Options - SubLayout
		screen2 = new ScreenDef("Deck Options - SubLayout", "Deck Options", null, "Help: Deck Options", "Options");
		buttonsByName.put(screen2.getName(), screen2);
		
		screen2.addNote(null, null);
		screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", null);
		
		screen2.addNote("", null);

		// Card Layout
		screen2.addItem(1, "Card Layout", null, "Button L w Arrow", "Callback");
		
		// Statistics Set
		screen2.addListItem(1, "Stat Direction", "Statistics Set", "Value 1", "List Current Deck", null, "Statistics Set");

		screen2.addNote("", null);
		
		// Repeat Missed
		screen2.addListItem(2, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");

		// Font / Alignment
		screen2.addItem(2, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
		
		// Sound
		screen2.addItem(2, "Sound", null, "Button L w Arrow", "Screen: Sound");

		screen2.addNote("", null);

		// Multiple Choice
		screen2.addItem(3, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");

		// Spelling
		screen2.addItem(3, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
		
		// Drawing
		screen2.addItem(3, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
		
		// Timers / Slideshow
		screen2.addItem(3, "Timers", app.localize("Timers") + " / " + app.localize("Slideshow"), "Button L w Arrow",
				"Screen: Timers - subLayoutOn");
		
		// Card Links
		if (dirtyFlag) {
			screen2.addNote("", null);
			screen2.addItem(4, "Card Links", null, "Button L w Arrow", null);
		}

		// Deck Options - ComboType2
		screen2 = new ScreenDef("Deck Options - ComboType2", "Deck Options", null, "Help: Deck Options", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);
		screen2.addNote("", null);
		
		// Cards to Study
		screen2.addItem(1, "Cards to Study", null, "Button L w Arrow", null);

		// Font / Alignment
		screen2.addItem(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");

		// Sound
		screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
		
		screen2.addNote("", null);

		// Multiple Choice
		screen2.addItem(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");

		// Spelling
		screen2.addItem(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
		
		// Drawing
		screen2.addItem(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
		
		// Timers / Slideshow
		String title2 = app.localize("Timers") + " / " + app.localize("Slideshow");
		screen2.addItem(2, "Timers", title2, "Button L w Arrow", "Screen: Timers - subLayoutOn");
		
		screen2.addNote("", null);
		
		// Card Layout
		screen2.addItem(3, "Card Layout", null, "Button L w Arrow", "Callback");
		
		// Advanced Layout
		screen2.addItem(3, "Advanced Layout", null, "Bool", null);
		// Advanced Layout is added and then marked selected on this ComboType2 screen only. The
		// SubLayout screen has no such row.
		screen2.find("Advanced Layout").setDisabled(true);
		
		// Card Links
		if (dirtyFlag) {
			screen2.addNote("", null);
			screen2.addItem(4, "Card Links", null, "Button L w Arrow", null);
		}

		// Deck Options - Browse Only &c.
		if (basicMode) {
			// These three Browse Only screens exist only in basicMode. Their "Cards to Study
			// Browse Only" target is also registered only in basicMode (1499), so both sides
			// appear or are missing together.
			screen2 = new ScreenDef("Deck Options - Browse Only", "Deck Options", null, "Modal Done", "Back");
			buttonsByName.put(screen2.getName(), screen2);
			screen2.addNote(null, null);
			screen2.addEditItem(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
			screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
			
			screen2 = new ScreenDef("Deck Options - Browse Only 1 Side", "Deck Options", null, "Modal Done", "Back");
			buttonsByName.put(screen2.getName(), screen2);
			screen2.addNote(null, null);
			screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");

			screen2 = new ScreenDef("Deck Options - Browse Only w Sound", "Deck Options", null, "Modal Done", "Back");
			buttonsByName.put(screen2.getName(), screen2);
			screen2.addNote(null, null);
			screen2.addEditItem(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
			screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
			
			screen2.addNote("", null);
			screen2.addItem(1, "Auto Play Sound", null, "Bool", null);
		}

		// Deck Options - Basic
		screen2 = new ScreenDef("Deck Options - Basic", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);

		// Card Order
		screen2.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order",
				"Card Order Options", false, 0, null);
		
		// Repeat Missed
		screen2.addListItem(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");

		// Show Side First
		screen2.addEditItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First",
				"Value 1", false, 0, statisticsSetItem);

		screen2.addNote("", null);
		
		// Sound
		screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
		
		// Multiple Choice
		screen2.addItem(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");

		// Spelling
		screen2.addItem(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");

		// Drawing
		screen2.addItem(1, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
		
		// Browse Mode
		screen2.addItem(1, "Browse Mode", null, "Bool", null);
		
		screen2.addNote("", null);

		// Show Advanced Menu - Deck
		screen2.addItem(2, "Show Advanced Menu - Deck", "Show Advanced Menu", "Button", "Callback");
		
		// Multiple Choice
		screen = new ScreenDef("Multiple Choice", null, null, "Help: Multiple Choice", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Use Multiple Choice
		screen.addItem(0, "Multiple Choice", null, "Value 1", "List Current Deck");

		screen.addNote("", null);

		// Number of Options
		screen.addItem(1, "Max Options", "Number of Options", "Value 1", "List Current Deck");
		
		// MC Play Answer
		screen.addItem(1, "MC Play Answer", "Play Answer", "Value 1", "List Current Deck");
		
		// Limit Options to Category
		screen.addItem(1, "Limit Options to Category", null, "Value 1", "List Current Deck");
		
		// Next Card After Wrong
		screen.addItem(1, "Next Card After Wrong", null, "Value 1", "List Current Deck");
		
		// MC Show Detail After
		screen.addListItem(1, "MC Show Detail After", "Show Detail After", "Value 1",
				"List Current Deck", null, "Show Detail After");
		
		// MC Question Height
		screen.addItem(1, "MC Question Height", "Question Height",
				"Value 1", "List Current Deck");
		
		// Game Speed
		screen.addEditItem(1, "Game Speed", null, "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 30",
				"Speed Game", null, false, 0, null);
		
		screen.addNote("Custom Answers", null);
		screen.addItem(2, "Custom in Order", "Order Custom Answers", "Value 1", "List Current Deck");
		screen.addItem(2, "Ignore Custom Choices", "Ignore Custom Answers", "Value 1",
				"List Current Deck");
		
		screen.addNote("", null);

		// Timers
		screen.addItem(3, "Timers", null, "Button L w Arrow", "Screen: Timers");

		// Spelling
		screen = new ScreenDef("Spelling", null, null, "Help: Spelling", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Use Spelling
		screen.addItem(0, "Spelling", null, "Value 1", "List Current Deck");

		screen.addNote("", null);

		// Clear Answer After Wrong
		screen.addItem(1, "Spell Clear Answer After Wrong", "Clear Answer After Wrong", "Value 1",
				"List Current Deck");
		
		// Show Character Count
		screen.addItem(1, "Spell Show Char Count", "Show Character Count", "Value 1", "List Current Deck");
		
		// Case Sensitive
		screen.addItem(1, "Spell Case Sensitive", "Case Sensitive", "Value 1", "List Current Deck");
		
		// Ignore Punctuation
		screen.addItem(1, "Spell Ignore Punctuation", "Ignore Punctuation", "Value 1",
				"List Current Deck");
		
		// Ignore Diacritics
		screen.addItem(1, "Spell Ignore Diacritics", "Ignore Diacritics", "Value 1",
				"List Current Deck");
		
		// Play Answer
		screen.addItem(1, "Spell Play Answer", "Play Answer", "Value 1", "List Current Deck");
		
		// Show Detail After
		screen.addItem(1, "Spell Show Detail After", "Show Detail After", "Value 1", "List Current Deck");
		
		// Allow Multiple Correct Answers
		screen.addItem(1, "Spell Multiple Correct", "Multiple Correct Answers", "Value 1", "List Current Deck");
		
		// Keyboard Height
		screen.addEditItem(1, "Keyboard Height %", null, "Value 1", "Edit", 5,
				"Height of keyboard as % of screen height.\nValid values: 20 to 80.  Default = 50 || Keyboard Height %",
				"Spelling", null, false, 0, null);
		
		screen.addNote("Advanced", null);
		// The label is wrapped in literal quotes, for example "\"Side 2\"". It goes in the same
		// argument position that carries footer text in other addListItem calls.
		title = String.format(Locale.US, "\"%s\"", app.localize("Side 2"));
		screen.addListItem(2, "Spell Answer Text", "Answer Text", "Value 1", "List Current Deck", title, null);

		// Timers
		screen = new ScreenDef("Timers", app.localize("Timers") + " / " + app.localize("Slideshow"), null,
				"Help: Timers / Slideshow", "Back");
		buttonsByName.put(screen.getName(), screen);

		// The Slideshow section has only this header and footer, so the first item row below is in
		// section 1.
		screen.addNote("Slideshow", "Start slideshow from Browse Mode.");
		
		// Behave like Alarm Timer On
		screen.addNote("Alarm Timer", null);
		screen.addItem(1, "Alarm", "Timer", "Value 1", "List Current Deck");
		screen.addEditItem(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 300.  Default = 6",
				null, null, false, 0, null);
		screen.addItem(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
		screen.addItem(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1",
				"List Current Deck");
		screen.addItem(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
			
		// Hide Question Timer
		title = String.format(Locale.US, "%s\n\n%s", app.localize("Advanced Timers"),
				String.format(Locale.US, "%s 1 → 2", app.localize("Side")));
		screen.addNote(title, null);
		screen.addEditItem(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1",
				"Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0",
				null, null, false, 0, null);

		// Hide MC Answers
		if (appConfig.supportsMultipleChoice()) {
			screen.addEditItem(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1",
					"Edit Current Deck", 4,
					"In Seconds\nValid values: 0 to 30.  Default = 0",
					null, null, false, 0, null);
		}
		
		screen.addItem(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");
		
		title = String.format(Locale.US, "%s 2 → 1", app.localize("Side"));
		screen.addNote(title, null);
		screen.addEditItem(3, "Timer Hide Question 2", "Hide Question Timer", "Value 1",
				"Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0",
				null, null, false, 0, null);

		if (appConfig.supportsMultipleChoice()) {
			screen.addEditItem(3, "Timer MC Hide Answers 2", "Hide MC Answers Timer", "Value 1",
					"Edit Current Deck", 4,
					"In Seconds\nValid values: 0 to 30.  Default = 0",
					null, null, false, 0, null);
		}
		screen.addItem(3, "Timer Wait for Sound 2", "Wait for Sound to Play", "Value 1", "List Current Deck");
		
		// This variant has only the Side 1 → 2 timers. It has no Side 2 → 1 section like the one
		// in the Timers screen at 1087.
		screen = new ScreenDef("Timers - subLayoutOn", app.localize("Timers") + " / " + app.localize("Slideshow"), null, "Help: Timers",
				"Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Slideshow", "Start slideshow from Browse Mode.");

		// Behave like Alarm Timer On
		screen.addNote("Alarm Timer", null);
		screen.addItem(1, "Alarm", "Timer", "Value 1", "List Current Deck");
		screen.addEditItem(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 300.  Default = 6",
				null, null, false, 0, null);
		screen.addItem(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
		screen.addItem(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1",
				"List Current Deck");
		screen.addItem(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
			
		// Hide Question Timer
		screen.addNote(app.localize("Advanced Timers"), null);
		screen.addEditItem(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1",
				"Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0",
				null, null, false, 0, null);

		// Hide MC Answers
		if (appConfig.supportsMultipleChoice()) {
			screen.addEditItem(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1",
					"Edit Current Deck", 4,
					"In Seconds\nValid values: 0 to 30.  Default = 0",
					null, null, false, 0, null);
		}
		
		screen.addItem(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");
		
		// Slide Delay After Sound Dialog
		screen = new ScreenDef("Slide Delay After Sound", "Delay After Sound", null, "Help: Slideshow", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		// Timer Simple
		screen = new ScreenDef("Timer Simple", "Timer", null, "Help: Timers", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Alarm", "Timer", "Value 1", "List Current Deck");
		screen.addEditItem(0, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 300.  Default = 6",
				null, null, false, 0, null);
		screen.addItem(0, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
		screen.addItem(0, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
		// Show Bar is omitted when applyToAllDecks2 is set. The full Timers screens add it without
		// any condition.
		if (applyToAllDecks2 == false) {
			screen.addItem(0, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
		}
		
		// Game
		screen = new ScreenDef("Game", "Game Options", "Help: Speed Game", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Game Speed", null, "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 30",
				null, null, false, 0, null);
		screen.addItem(0, "Max Options", "# of Options", "Value 1", "List Current Deck");
		
		screen.addNote("", null);
		
		screen.addItem(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
		
		screen.addNote("", null);
		
		screen.addItem(2, "Reset High Score", null, "Button", null);
		
		// Game
		screen = new ScreenDef("Game - Adv Layout", "Game Options", "Help: Speed Game", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		// Only a footer pointing elsewhere; the Reset High Score button is in section 1 because of
		// the note at 1179.
		screen.addNote(null, "See Deck Options > Multiple Choice for settings.");

		screen.addNote("\n", null);

		screen.addItem(1, "Reset High Score", null, "Button", null);

		// Quiz Modal
		screen = new ScreenDef("Quiz Modal", "Quiz", "Help: Quiz", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addEditItem(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5,
				"0 = All Cards", null, null, false, 0, null);
		screen.addEditItem(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5,
				"In Minutes\n0 = No time limit", null, null, false, 0, null);
		screen.addItem(0, "Quiz Feedback", "Answer Feedback", "Value 1", "List Current Deck");
		screen.addNote("", null);
		if (getPreferences().supportsMultipleChoice()) {
			screen.addItem(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
		}
		if (getPreferences().supportsSpelling()) {
			screen.addItem(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
		}
		
		// Quiz Modal
		screen = new ScreenDef("Quiz Modal Taylor", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		// The Taylor quiz screen uses the plain "Edit" and "List" kinds, whereas the other two
		// quiz screens use the "Current Deck" variants.
		screen.addItem(0, "Quiz Decks to Include", "Decks to Include", "Value 1", "Callback");
		screen.addNote("", null);
		screen.addEditItem(1, "Quiz Card Count", "# of Cards", "Value 1", "Edit", 5, "0 = All Cards", null, null, false, 0, null);
		screen.addEditItem(1, "Quiz Time Limit", "Time Limit", "Value 1", "Edit", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
		screen.addItem(1, "Quiz Feedback", "Answer Feedback", "Value 1", "List");
		
		// Quiz Modal
		screen = new ScreenDef("Quiz Modal GTown", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5,
				"0 = All Cards", null, null, false, 0, null);
		screen.addEditItem(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5,
				"In Minutes\n0 = No time limit", null, null, false, 0, null);
		screen.addItem(0, "Quiz Feedback", "Immediate Feedback", "Value 1", "List Current Deck");
		
		// Quiz - In Quiz
		screen = new ScreenDef("Quiz In Quiz", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Quiz Exit", "Exit Quiz", "Button", "Callback");

		// Quiz - Quiz Only
		screen = new ScreenDef("Quiz Only Intro", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		// Only the Quiz Only Intro screen marks Exit Quiz as selected. The In Quiz screen above
		// adds the same key without doing so.
		screen.addItem(0, "Quiz Exit", "Exit Quiz", "Button", "Callback").setDisabled(true);

		// Font / Alignment
		screen = new ScreenDef("Font / Alignment", null, null, "Help: Font / Alignment", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Font Name 1-5", "Font", "Value 1", "Callback");
		screen.addItem(0, "Font Size 1-5", "Font Size", "Value 1", "Screen: Font Size 1-5");
		// autoSync hides both Text Colors and Text Vertical Align. Font and font size remain.
		if (autoSync == false) {
			screen.addItem(0, "Text Colors", null, "Value 1", "Screen: Text Colors");
		}
		screen.addItem(0, "Text Align 1-5", "Text Align", "Value 1", "Screen: Text Align 1-5");
		if (autoSync == false) {
			screen.addListItem(0, "Text Vertical Align", null, "Value 1", "List Current Deck", null, null);
		}
		
		screen = new ScreenDef("Text Colors", null, null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Text Colors_", null);
		screen.addItem(0, "Theme Default", null, "List Item", null);
		screen.addItem(0, "Custom", "Custom | Font Colors", "List Item", null);
		
		screen = new ScreenDef("Text Colors Custom", "Text Colors", null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		// The All Text Color row is in section 0. The per-side colors 1 to 5 follow in section 1.
		screen.addItem(0, "All Text Color", null, "Value 1 Color", "Color Picker");
		screen.addNote("", null);
		screen.addItem(1, "Text Color 1", "Text 1", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 2", "Text 2", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 3", "Text 3", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 4", "Text 4", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 5", "Text 5", "Value 1 Color", "Color Picker");
		
		// applyToAllDecks changes only the title and the help string. The key "Goal - Deck" stays
		// the same, so lookups by name still work.
		screen = new ScreenDef("Goal - Deck", applyToAllDecks ? "Short-Term Goal" : "Short Term Goal", null,
				applyToAllDecks ? "Help: Short-Term Goal Settings" : "Help: Short Term Goal Settings", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Target Streak
		screen.addListItem(0, "Target Streak", null, "Value 1", "List Current Deck", null, "Target Streak");
		
		// Reduce Streak
		screen.addListItem(0, "Reduce Streak", "Reduce Streak (on wrong)", "Value 1", "List Current Deck",
				null, "Reduce Streak");

		// Remove After Reach Goal
		screen.addListItem(0, "Remove After Reach Goal", applyToAllDecks ? "Remove after Reach Goal" : null,
				"Value 1", "List Current Deck", null, "Remove After Reach Goal");
		
		// New Cards Shown
		if (dirtyFlag) {
			screen.addListItem(0, "Goal New Cards Shown", "New Cards Shown", "Value 1", "List Current Deck", null,
					"New Cards Shown");
		}
		
		// Max Cards in Round
		screen.addListItem(0, "Goal Max Cards in Round", "Max Cards in Round", "Value 1", "List Current Deck", null,
				"Max Cards in Round (Goal)");
		
		// Min Cards in Set
		if (dirtyFlag) {
			screen.addListItem(0, "Goal Min Cards in Set", "Min Cards in Set", "Value 1", "List Current Deck", null,
					"Min Cards in Set (Goal)");
		}
		
		// Flash Goal Bars
		if (dirtyFlag) {
			screen.addListItem(0, "Flash Goal Bars", "Flash Progress Bars", "Value 1", "List Current Deck", null,
					"Flash Progress Bars");
		}

		// Spaced Repetition - Deck
		screen = new ScreenDef("Spaced Repetition - Deck", "Spaced Repetition", null, "Help: Spaced Repetition Settings",
				"Back");
		buttonsByName.put(screen.getName(), screen);

		// Called right after the Spaced Repetition - Deck screen is registered, and without
		// arguments. The local screen variable is not handed to it.
		addSpacedRepetitionOptions();

		// Font Size 1-5
		screen = new ScreenDef("Font Size 1-5", "Font Size", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		screen.addNote(null, null);

		// Font Name 1-5
		screen = new ScreenDef("Font Name 1-5", "Font", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		screen.addNote(null, null);

		// Download Font
		screen = new ScreenDef("Download Font", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		// The footer is shown only when dirtyFlag is set and nonEnglishLanguage is false; otherwise
		// null is passed.
		screen.addNote(null, dirtyFlag && nonEnglishLanguage == false ?
				"\nIf you are looking for another style of font, contact us." : null);

		// Text Align 1-5
		screen = new ScreenDef("Text Align 1-5", "Text Align", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null,
				"\nAuto: If there are less than six lines of text, text is centered, otherwise it's left-justified. "
						+ "|| Auto Align Footer");
		
		// Drawing
		screen = new ScreenDef("Drawing", "Drawing", null, "Help: Drawing", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Turn drawing on for sides:", null);
		screen.addNote("", String.format(Locale.US, "\n%s", app.localize(
				"If ON, a drawing box will appear at the bottom of the cards where you can hand-write your answer"
						+ " with your finger.  Drawings are not saved. || Drawing Footer 2")));
		screen.addItem(1, "Advanced", null, "Button L w Arrow", "Screen: Drawing - Advanced");
		
		// Drawing - Advanced
		screen = new ScreenDef("Drawing - Advanced", "Drawing", null, "Help: Drawing", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Pen Width", null, "Value 1", "List");
		screen.addItem(0, "Pen Color", null, "Value 1 Color", "Color Picker");
		screen.addItem(0, "Paint Background", "Background", "Value 1", "List");
		screen.addNote("", null);
		screen.addItem(1, "Paint Show Eraser", "Show Eraser", "Bool", null);
		screen.addItem(1, "Paint Show Undo", "Show Undo", "Bool", null);
		screen.addItem(1, "Paint Full Screen", "Full Screen", "Bool", null);
		
		// Cards to Study Main
		screen = new ScreenDef("Cards to Study Main", "Cards to Study", null, "Help: Cards to Study", "Back");
		buttonsByName.put(screen.getName(), screen);

		// With applyToAllDecks the first section gets a null title instead of "Show".
		screen.addNote(applyToAllDecks ? null : "Show", null);

		if (basicMode) {
			screen.addListItem(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
			screen.addListItem(0, "Show Flagged", "Flagged", "Value 1", "List", null, null);
		} else {
			// Show Streak
			MenuItem showStreak = new MenuItem("Show Streak GT", ">", "Bool", null, null, null);
			screen.addEditItem(0, "Show Streak", "Streak", "Value 1", "List", 0, null, "Show Streak",
					applyToAllDecks ? null : "Bool", false, 0, showStreak);
			
			// Show Interval
			if (getPreferences().supportsInterval()) {
				screen.addEditItem(0, "Show Interval", "Interval", "Value 1", "List", 0, null, null,
						"Bool", false, 0, new MenuItem("Show Interval GT", ">", "Bool", null, null, null));
			}
			
			// Show Excluded, Flagged
			screen.addListItem(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
			screen.addListItem(0, "Show Flagged", "Flagged", "Value 1", "List", null, null);
			
			// Show Review Count
			if (dirtyFlag || applyToAllDecks2) {
				screen.addEditItem(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null,
						"Show Review Count", "Bool", false, 0,
						new MenuItem("Show Review Count LT", "<", "Bool", null, null, null));
	
				// Card Range
				if (dirtyFlag) {
					screen.addItem(0, "Range of Cards Main", "Card Range", "Value 1", "Callback");
				}
				
				// Show Max Cards
				if (applyToAllDecks2) {
					screen.addEditItem(0, "Show Max Cards", "Max # of Cards", "Value 1", "Edit", 5, null,
							"Max # of Cards", null, false, 0, null);
				}
			}
	
			// Additional Statistic / Interval
			if (dirtyFlag) {
				screen.addListItem(0, "Other Streak Interval", "Additional Streak / Interval", "Value 1",
						"Screen: Other Streak Interval", null, null);
			}
			
			// Show Review Count
			if (applyToAllDecks) {
				screen.addEditItem(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null,
						"Show Review Count", null, false, 0, null);
			}
		}

		// basicMode replaces the category header with an empty note. Only the first category label
		// changes ("Category" instead of "Category 1").
		screen.addNote(!basicMode ? "Select Categories to Study" : "", null);

		title = basicMode == false ? "Category 1" : "Category";
		screen.addItem(1, "Select Cat to Study 1", title, "Value 1", "Callback");
		screen.addItem(1, "Select Cat to Study 2", "Category 2", "Value 1", "Callback");
		screen.addItem(1, "Select Cat to Study 3", "Category 3", "Value 1", "Callback");
		screen.addItem(1, "Select Cat to Study 4", "Category 4", "Value 1", "Callback");
		
		screen.addNote("", null);

		screen.addListItem(2, "Category And / Or", "And / Or", "Value 1", "List",
				app.localize("Default") + ": " + app.localize("And"), "And / Or");

		// Reset All Excluded (basicMode)
		if (basicMode) {
			screen.addNote("", null);
			screen.addItem(3, "Reset All Excluded", null, "Button", null);
			screen.addItem(3, "Reset All Flagged", null, "Button", null);
		}
		
		// Range of Cards
		screen = new ScreenDef("Range of Cards Off", "Card Range", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote("", null);
		screen.addItem(0, "Range of Cards", "Card Range", "Bool", null);
		
		// Range of Cards
		screen = new ScreenDef("Range of Cards On", "Card Range", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote("", null);
		screen.addItem(0, "Range of Cards", "Card Range", "Bool", null);
		screen.addNote("", null);
		screen.addEditItem(1, "Range From Card", "From Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
		screen.addEditItem(1, "Range To Card", "To Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
		// The asterisk in this footer refers to the "Apply After *" label below; the two strings
		// have to be edited together.
		screen.addNote("", "* Apply after other \"Cards to Study\" filtering");
		screen.addItem(2, "Range Apply After", "Apply After *", "Bool", null);

		// Additional Statistic / Interval
		screen = new ScreenDef("Other Streak Interval", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote("", null);
		screen.addItem(0, "Other Statistics Set", "Statistics Set", "Value 1", "List");
		screen.addNote("", null);
		MenuItem otherStreakItem = new MenuItem("Other Streak GT", ">", "Bool", null, null, null);
		screen.addEditItem(0, "Other Streak", "Streak", "Value 1", "List", 0, null, null, "Bool", false, 0, otherStreakItem);
		screen.addEditItem(0, "Other Interval", "Interval", "Value 1", "List", 0, null, null, "Bool", false, 0,
				new MenuItem("Other Interval GT", ">", "Bool", null, null, null));

		// Category Select
		screen = new ScreenDef("Cards to Study Cat Select", "Category X", null, "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		// Show Known Info
		screen = new ScreenDef("Cards to Study Known", "Cards to Study", null, null, "Back");
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		
		// Show Known
		screen.addItem(0, "Show Known", "Show", "Value 1", "List");

		screen.addItem(0, "Show Flagged Only", null, "Bool", null);
		
		screen.addNote("", null);
		
		// Reset All to Unknown
		screen.addItem(1, "Reset All to Unknown", null, "Button", null);

		// Reset All Flagged
		screen.addItem(1, "Reset All Flagged", null, "Button", null);

		// Show Known Info Browse Only
		if (basicMode) {
			screen = new ScreenDef("Cards to Study Browse Only", "Cards to Study", null, null, "Back");
			buttonsByName.put(screen.getName(), screen);
			
			screen.addNote(null, null);

			screen.addItem(0, "Show Flagged Only", null, "Bool", null);
			screen.addNote("", null);
			screen.addItem(1, "Reset All Flagged", null, "Button", null);
		}
		
		// Sound
		screen = new ScreenDef("Sound", null, null, "Help: Sound", null);
		buttonsByName.put(screen.getName(), screen);

		// The Sound screen has four layouts. A full one is used with dirtyFlag. A
		// speed-and-autoplay one is used with applyToAllDecks2. A per-side one is used without
		// altTheme. With altTheme, the split depends on the data store's sound support.
		if (dirtyFlag) {
			screen.addNote(null, null);

			// TTS
			if (dirtyFlag || applyToAllDecks && dbInvalid == false) {
				screen.addItem(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
			}

			screen.addNote("", null);

			// Play Count
			screen.addItem(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
			
			// Play Delay
			screen.addItem(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");

			// Volume
			screen.addItem(1, "Volume - All Sides", "Volume", "Value 1", "Callback");

			// Auto Play Sound
			screen.addListItem(1, "Sound Auto Play", "Auto Play Sound", "Value 1", "List Current Deck",
					"Double-tap sound play button to toggle Auto-Play on/off.", null);

			// Allow Pause
			screen.addListItem(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck", null,
					"Allow Pause");

			// Confirmation Sounds
			screen.addNote("Confirmation Sounds", null);
			// Show Confirmation
			screen.addListItem(2, "Confirmation Play", "Play Confirmation", "Value 1", "List Current Deck", null,
					"Confirmation Sounds");

			// Theme
			screen.addEditItem(2, "Confirmation Theme", "Theme", "Value 1", "List All Deck", 0, null, null, null, true,
					0, null);
			
			// Volume
			screen.addListItem(2, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);

			// Global
			screen.addNote(String.format(Locale.US, "\n%s", app.localize("Global")), null);
			screen.addItem(3, "Enable Double-Tap", null, "Bool", null);
		} else {
			if (applyToAllDecks2) {
				screen.addNote(null, null);
				screen.addItem(0, "TTS Speed", null, "Value 1", "List Current Deck");
				screen.addNote(null, null);
				screen.addItem(1, "Auto Play Sound", null, "Bool", null);
			} else if (altTheme == false) {
				screen.addNote(null, null);

				// TTS
				if (dirtyFlag || applyToAllDecks && dbInvalid == false) {
					screen.addItem(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
				}

				screen.addNote("", null);

				// Play Count
				screen.addItem(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
				
				// Play Delay
				screen.addItem(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
	
				// Volume
				screen.addItem(1, "Volume - All Sides", "Volume", "Value 1", "Callback");
				
				// Allow Pause
				if (autoSync == false) {
					screen.addItem(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck");
				}

				// Global
				screen.addNote(String.format(Locale.US, "\n%s", app.localize("Global")), null);
				
				// Auto Pronounce
				screen.addItem(2, "Auto Play Sound", null, "Bool", null);
				
				if (dirtyFlag) {
					screen.addItem(2, "Enable Double-Tap", null, "Bool", null);
				}
			} else {
				// The data store is queried only when dbInvalid is true. Otherwise the else branch
				// with the play, delay and volume rows is used.
				if (dbInvalid && getPreferences().supportsSound() == false) {
					screen.addNote("Confirmation Sounds", null);
					screen.addListItem(0, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
					screen.addListItem(0, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
					screen.addListItem(0, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
				} else {
					screen.addNote(null, null);
					screen.addItem(0, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
					screen.addItem(0, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
					screen.addItem(0, "Volume - All Sides", "Volume", "Value 1", "Callback");
					screen.addNote("Confirmation Sounds", null);
					screen.addListItem(1, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
					screen.addListItem(1, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
					screen.addListItem(1, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
					screen.addNote("\nGlobal", null);
					screen.addItem(2, "Auto Play Sound", null, "Bool", null);
					screen.addItem(2, "Enable Double-Tap", null, "Bool", null);
				}
			}
		}

		// Play Count
		screen = new ScreenDef("Play Count - All Sides", "Play Count", null, "Help: Play Count", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);

		// Play Delay
		screen = new ScreenDef("Play Delay - All Sides", "Repeat Delay", null, "Help: Repeat Delay", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Volume
		screen = new ScreenDef("Volume - All Sides", "Volume", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);

		// Add Deck
		screen = new ScreenDef("Add Deck", null, null, "Help: Adding Decks", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		// When dirtyFlag is false and dbInvalid is true, only a short menu is built: empty deck,
		// combo deck and folder. Any other combination gets the full import menu with the service
		// entries.
		if (dirtyFlag == false && dbInvalid) {
			screen.addNote(null, null);
			
			// Add Empty Deck
			screen.addItem(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			screen.addNote("", null);

			// Create Combo Deck
			screen.addItem(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			screen.addItem(1, "New Folder", null, "Button w Arrow", "Screen: New Folder");
		} else {
			screen.addNote("", null);
			
			// Guide Me
			screen.addItem(0, "Guide Me", null, "Button w Arrow", null);
			screen.addNote("", null);

			// The eleventh argument carries a drawable resource id here. The other addEditItem
			// calls in this method pass 0 in that position.
			screen.addEditItem(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_fcd_library, null);

			screen.addEditItem(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_dropbox, null);
			screen.addEditItem(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_google, null);
			screen.addEditItem(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_onedrive, null);

			// Add Private Deck
			screen.addItem(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
			
			screen.addNote("", null);

			// Add Empty Deck
			screen.addItem(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			// Create Combo Deck
			screen.addItem(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			screen.addItem(2, "New Folder", null, "Button w Arrow", "Screen: New Folder");
			
			screen.addNote("", null);
			screen.addNote("", null);

			screen.addEditItem(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);

			screen.addItem(3, "Quizlet Info", "Quizlet", "Button w Arrow", null);
		}
		
		screen = new ScreenDef("Add Deck from Folder", "Add Deck", null, "Help: Adding Decks", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		// Same split as Add Deck at 1640. In the full branch, this screen has no New Folder row.
		if (dirtyFlag == false && dbInvalid) {
			screen.addNote(null, null);
			
			// Add Empty Deck
			screen.addItem(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			screen.addNote("", null);

			// Create Combo Deck
			screen.addItem(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			screen.addItem(1, "New Folder", null, "Button w Arrow", "Screen: New Folder");
		} else {
			screen.addNote("", null);
			
			// Guide Me
			screen.addItem(0, "Guide Me", null, "Button w Arrow", null);
			screen.addNote("", null);

			screen.addEditItem(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_fcd_library, null);

			screen.addEditItem(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_dropbox, null);
			screen.addEditItem(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_google, null);
			screen.addEditItem(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_onedrive, null);

			// Add Private Deck
			screen.addItem(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
			
			screen.addNote("", null);

			// Add Empty Deck
			screen.addItem(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			// Create Combo Deck
			screen.addItem(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			
			screen.addNote("", null);
			screen.addNote("", null);

			screen.addEditItem(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);

			screen.addItem(3, "Quizlet Info", "Quizlet", "Button w Arrow", null);
		}
		
		// Guide Me
		screen = new ScreenDef("Guide Me", null, null, "Help: Adding Decks", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("I want to download pre-made sets:", null);

		screen.addEditItem(0, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_fcd_library, null);

		title = String.format(Locale.US, "%s\n\n%s", app.localize("I want to make my own flashcards..."), app.localize("Within the app:"));
		screen.addNote(title, null);
		
		screen.addItem(1, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");

		screen.addNote("Using Excel:", null);
		screen.addEditItem(2, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_dropbox, null);
		screen.addEditItem(2, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_onedrive, null);

		// The second argument adds the "* recommended" footer under the spreadsheet option.
		screen.addNote("Using an online spreadsheet:", "* recommended if you're not sure");
		screen.addEditItem(3, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_google, null);

		screen.addNote(
				app.localize("I'd rather not use Dropbox or Google Drive and instead create my flashcards in any spreadsheet or") + " "
						+ app.localize("text editor and use the app's website to transfer my flashcards to the app (no account required):"),
				null);
		screen.addItem(4, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
		screen.addNote(" ", null);

		// Quizlet
		screen = new ScreenDef("Quizlet Info", null, null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Quizlet no longer allows Flashcards Deluxe to download their material directly.", null);
		screen.addNote(
				"\nYou can still transfer text-only flashcards from Quizlet:\n\n1) At quizlet.com, view the set you want to transfer"
						+ "\n\n2) Tap the round blue button with 3 dots ... (near the top under the set name)\n\n3) Export\n\n4) Click "
						+ "\"Copy Text\"\n\nYou can now paste into a spreadsheet... or into our website and transfer using the steps below:\n\n5) " + "Go to "
						+ "deckshare.example and click \"Upload\" at top-right\n\n6) Enter a deck code (you create; used to find your "
						+ "flashcards)\n\n7) Enter a deck name\n\n8) Paste your copied text into the \"Flashcard Text\" box\n\n9) Click \"Upload "
						+ "Flashcards\"\n\n10) In Flashcards Deluxe, tap + (add deck), Private Deck, and enter your Deck Code, Download",
				null);
		
		// Add Empty Deck
		screen = new ScreenDef("Add Empty Deck", "Empty Deck", null, "Help: Empty Deck", null);
		buttonsByName.put(screen.getName(), screen);

		// Deck Name and the Create Deck button share section 0 under this header.
		screen.addNote("Add Cards Manually", null);
		
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Add Empty Deck", "Create Deck", "Button", null);
		
		// Create Combo Deck
		screen = new ScreenDef("Create Combo Deck", "Combination Deck", null, "Help: Combination Deck", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, "\nA combination deck allows you to group multiple decks together and study them as a group."
				+ " || Create Combination Footer");
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Create Combo Deck", "Create", "Button", null);
		screen.addNote("Advanced", null);
		// The combo-type switch is in the Advanced section 1.
		screen.addItem(1, "Combo Type 2", "Settings by Sub-deck", "Bool", null);

		// New Folder
		screen = new ScreenDef("New Folder", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, "\nFolders can help organize large number of decks.  "
				+ "Folders only affect the listing of decks. || Create Folder Footer");
		screen.addEditItem(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Create Folder", "Create", "Button", null);
		
		// Edit Deck
		screen = new ScreenDef("Edit Deck", null, null, "Help: Editing / Sharing Decks", "Deck");
		buttonsByName.put(screen.getName(), screen);

		// Same short or full split as 1640. Only the full layout offers Deck Code, Download /
		// Update, Export and Advanced.
		if (dirtyFlag == false && dbInvalid) {
			// Deck Name
			screen.addNote(null, null);
			screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
			screen.addNote("", null);
			
			// Edit Cards
			screen.addItem(1, "Edit Cards", null, "Button w Arrow", null);

			// Clear Statistics
			if (autoSync == false) {
				screen.addItem(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
			}
		} else {
			// Deck Name
			screen.addNote(null, null);
			screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
			// The Deck Code field and its footer exist only in the full layout.
			screen.addEditItem(0, "Deck Code", null, "Value 2", "Edit", 2,
					"A deck code is used when downloading and exporting a private deck.", null, null, false, 0, null);
			screen.addNote("", null);

			// Download / Update
			screen.addItem(1, "Update Cards", "Download / Update", "Button w Arrow", null);

			// Export / Share
			screen.addItem(1, "Export Deck Menu", "Export / Share", "Button w Arrow", null);
			
			screen.addNote("", null);

			// Edit Cards
			screen.addItem(2, "Edit Cards", null, "Button w Arrow", null);

			// Clear Statistics
			screen.addItem(2, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
			
			// Advanced
			screen.addItem(2, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null);
		}
		
		// Edit Deck - Adv
		screen = new ScreenDef("Edit Deck - Adv - Private", "Edit Deck", null, "Help: Editing / Sharing Decks", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addEditItem(0, "Media Dir", null, "Value 2", "Edit", 3,
				"A web URL where your pictures and sounds can be found. || Media Dir Footer", "Media Dir", null,
				false, 0, null);
		screen.addListItem(0, "Media Deck", null, "Value 2", "List", null, "Media Deck");

		screen.addNote("", null);
		// Both HTML-related toggles are in section 1.
		screen.addItem(1, "No Parse Html", "Don't Parse HTML", "Bool", null);
		screen.addItem(1, "MathJax", null, "Bool", null);
		
		screen.addNote("", null);
		
		screen.addItem(2, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
		
		// Edit Deck - Adv - Public
		screen = new ScreenDef("Edit Deck - Adv - Public", "Edit Deck", null, "Help: Push Back Due Dates", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
		
		// Push Back Due Dates
		screen = new ScreenDef("Push Back Due Dates", null, null, "Help: Push Back Due Dates", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Push Back Days", "Days", "Value 1", "Edit", 4,
				"Valid values: -100 to 100",
				null, null, false, 0, null);
		screen.addNote("", null);
		screen.addItem(1, "Push Back Due Dates", null, "Button", null);
		screen.addNote("", null);
		
		// Edit Combo Deck
		screen = new ScreenDef("Edit Combo Deck", null, null, "Help: Combination Deck", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
		
		// Advanced
		screen.addItem(0, "Advanced", null, "Button w Arrow", "Screen: Edit Deck - Adv - Public");

		screen.addNote("Decks to include in combination:", null);
		
		// Folders
		screen = new ScreenDef("Edit Folder", null, null, "Help: Folders", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);

		screen.addNote("Decks to include in folder:", null);
		
		// Paid Deck Options
		screen = new ScreenDef("Paid Deck Options", "Premium Deck", null, null, "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);

		screen.addNote("", null);

		// Edit Cards
		screen.addItem(1, "Edit Cards", null, "Button", null);
		
		// Clear Statistics
		if (autoSync == false) {
			screen.addItem(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
	
			// Advanced
			screen.addItem(1, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null);
			
			screen.addNote("", null);
			
			// Description
			screen.addItem(2, "Description", null, "Value 2 Lib", null);
		}
		
		// Clear Statistics Menu 1
		screen = new ScreenDef("Clear Statistics Menu 1", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Clear:", null);
		
		// Progress
		screen.addItem(0, "Clear Progress", "Progress", "Bool", null);
		
		// Status: Exclude
		screen.addItem(0, "Clear Exclude Status", app.localize("Status") + ": " + app.localize("Exclude"), "Bool", null);
		
		// Flag
		screen.addItem(0, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(1, "Clear Statistics", "Clear Statistics", "Button", null);
		
		// Clear Statistics Menu 1 (GT)
		screen = new ScreenDef("Clear Statistics Menu 1 GTown", "Reset", null, "Help: Reset", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress
		screen.addItem(0, "Clear Progress", "Reset progress Statistics", "Bool", null);
		
		// Status: Exclude
		screen.addItem(0, "Clear Exclude Status", "Include all cards", "Bool", null);
		
		// Flag
		screen.addItem(0, "Clear Flag", "Remove all flags", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(1, "Clear Statistics", "Save Settings", "Button", null);

		// Clear Statistics Menu 2
		screen = new ScreenDef("Clear Statistics Menu 2", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress 1/2
		screen.addItem(0, "Clear Progress 1", app.localize("Progress") + " 1", "Bool", null);
		
		// Status: Exclude 1/2
		screen.addItem(0, "Clear Exclude Status 1", app.localize("Status") + ": " + app.localize("Exclude") + " 1", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 2/2
		screen.addItem(1, "Clear Progress 2", app.localize("Progress") + " 2", "Bool", null);
		
		// Status: Exclude 2/2
		screen.addItem(1, "Clear Exclude Status 2", app.localize("Status") + ": " + app.localize("Exclude") + " 2", "Bool", null);
		
		screen.addNote("", null);
		
		// Flag
		screen.addItem(2, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(3, "Clear Statistics", "Clear Statistics", "Button", null);

		// Clear Statistics Menu 3
		screen = new ScreenDef("Clear Statistics Menu 3", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress 1/3
		screen.addItem(0, "Clear Progress 1", app.localize("Progress") + " 1", "Bool", null);
		
		// Status: Exclude 1/3
		screen.addItem(0, "Clear Exclude Status 1", app.localize("Status") + ": " + app.localize("Exclude") + " 1", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 2/3
		screen.addItem(1, "Clear Progress 2", app.localize("Progress") + " 2", "Bool", null);
		
		// Status: Exclude 2/3
		screen.addItem(1, "Clear Exclude Status 2", app.localize("Status") + ": " + app.localize("Exclude") + " 2", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 3/3
		screen.addItem(2, "Clear Progress 3", app.localize("Progress") + " 3", "Bool", null);
		
		// Status: Exclude 3/3
		screen.addItem(2, "Clear Exclude Status 3", app.localize("Status") + ": " + app.localize("Exclude") + " 3", "Bool", null);
		
		screen.addNote("", null);
		
		// Flag
		screen.addItem(3, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(4, "Clear Statistics", "Clear Statistics", "Button", null);

		// Clear Statistics Menu 4
		screen = new ScreenDef("Clear Statistics Menu 4", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress 1/4
		screen.addItem(0, "Clear Progress 1", app.localize("Progress") + " 1", "Bool", null);
		
		// Status: Exclude 1/4
		screen.addItem(0, "Clear Exclude Status 1", app.localize("Status") + ": " + app.localize("Exclude") + " 1", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 2/4
		screen.addItem(1, "Clear Progress 2", app.localize("Progress") + " 2", "Bool", null);
		
		// Status: Exclude 2/4
		screen.addItem(1, "Clear Exclude Status 2", app.localize("Status") + ": " + app.localize("Exclude") + " 2", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 3/4
		screen.addItem(2, "Clear Progress 3", app.localize("Progress") + " 3", "Bool", null);
		
		// Status: Exclude 3/4
		screen.addItem(2, "Clear Exclude Status 3", app.localize("Status") + ": " + app.localize("Exclude") + " 3", "Bool", null);
		
		screen.addNote("", null);

		// Progress 4/4
		screen.addItem(3, "Clear Progress 4", app.localize("Progress") + " 4", "Bool", null);
		
		// Status: Exclude 4/4
		screen.addItem(3, "Clear Exclude Status 4", app.localize("Status") + ": " + app.localize("Exclude") + " 4", "Bool", null);
		
		screen.addNote("", null);
		
		// Flag
		screen.addItem(4, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(5, "Clear Statistics", "Clear Statistics", "Button", null);
		
		// Send Feedback
		screen = new ScreenDef("Send Feedback", null, "None", "Modal Cancel", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addEditItem(0, "Feedback Comment", "Comment", "Value 2 Comment", "Edit", 0, null, null, null, false, 0, null);
		screen.addNote("", null);
		screen.addItem(1, "Feedback Send", "Send", "Button", null);
		screen.addNote("", null);
		// The info row uses the "Text" kind under the key "Feedback Info".
		screen.addItem(2, "Feedback Info", "Send", "Text", null);
		
		// Single Premium
		screen = new ScreenDef("Single Premium", "Upgrade?", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addItem(0, "Single Premium Purchase", "Purchase", "Button", null);
		
		// Tone Colors
		screen = new ScreenDef("Tone Colors", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);

		// Uses the same confirmed-or-freeEdition test as the Tocfl Sync item at 69.
		if (confirmed || freeEdition) {
			screen.addNote("", null);
			screen.addItem(-1, "Color Characters", null, "Bool", null);
			screen.addItem(-1, "Color Pinyin", null, "Bool", null);
		}
		// Light tones use keys 0-4, dark tones keys 5-9; both are labelled Tone 1-5
		screen.addNote("Light Background", null);
		for (int i = 0; i < 5; i++) {
			// Example: i = 2 gives key "Tone Color 2" with the label "Tone 3"; the dark loop gives
			// key "Tone Color 7" with the same label.
			screen.addItem(-1, "Tone Color " + i, "Tone " + (i + 1), "Value 1 Color", "Color Picker");
		}
		screen.addNote("Dark Background", null);
		for (int i = 0; i < 5; i++) {
			// Keys here run 5 to 9, so they never collide with the light keys 0 to 4.
			screen.addItem(-1, "Tone Color " + (i + 5), "Tone " + (i + 1), "Value 1 Color", "Color Picker");
		}
		screen.addNote("", null);
		screen.addItem(-1, "Tone Colors Reset", "Reset to Defaults", "Button", null);
		
		// About
		screen = new ScreenDef("About", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addItem(0, "About", null, "Text", null);
		
		// Publishing
		screen = new ScreenDef("Publishing Simple", "Publishing", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addItem(0, "Pub Prod UI", "Production UI", "Bool", null);
		screen.addItem(0, "Pub Restart App", "Quit App to Restart", "Button", null);
	}

	public boolean editPicture;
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
	public String quizletTokenString;
	public ArrayList syncLogList;
	public boolean quizletCanWrite;
	public ArrayList sysTtsVoiceList;
	public boolean pendingRestart;
	public boolean cramCanWrite;
	public PresetTable layoutSet;
	public String feUser;
	public boolean initialized;
	public String feTokenString;
	public String feRefreshTokenString;
	public double feTokenExpires;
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
	public String cloudSyncToken;
	public String cloudEmail;
	/**
	 * Used to parse the item number at the end of the prefixed keys such as "Font Size ".
	 */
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
	public int browseTapAction;
	public String recentUrlDir;
	public int browseTapLeftAction;
	public boolean libraryWarningShown;
	private ArrayList decks;
	public boolean downArrowInfoShown;
	private ArrayList otherDecks;
	public int browseTapTopAction;
	public boolean moreCardInfoMsgShown;
	public int browseTapBottomAction;
	public boolean moreCardInfo2MsgShown;
	public int showHeader;
	public boolean fullScreenMsgShown;
	public boolean fullVersion;
	public boolean pictureAboveText;
	public boolean deckEditMsgShown;
	public boolean autoPlayVideo;
	public int hideHeaderMsg1Counter;
	public boolean hideHeaderMsg2Shown;
	public int multiSelectCatAction;
	public boolean bluetoothMsgShown;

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
			double statCheckDue = app.getPrefLong("StatCheckDue_2016_01") / 1000.0;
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
		MenuGroup optionGroup = option.getGroup(2);
		optionGroup.setFooter("");
		if (partnerUserToken == null) {
			if (! partnerUserIdValid) {
				option.addRow(2, "Robin User ID", "User ID", "Value 1", "Callback");
			} else {
				option.addItem(2, "Robin User ID", "User ID", "Value 1", "Edit", 2, null, null, null, false, 0, null);
				option.addItem(2, "Robin User Name", "User Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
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
		if (getPreferences().isSyncAvailable() && ! cloudSyncOn) {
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
		if (getPreferences().isSyncAvailable() && ! cloudSyncOn) {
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
		frontSwipeLeft = app.getInt("StandardLeftMeans"); if (frontSwipeLeft == 0) { frontSwipeLeft = 2; }
		frontSwipeRight = app.getInt("StandardRightMeans"); if (frontSwipeRight == 0) { frontSwipeRight = 4; }
		frontSwipeUp = app.getInt("StandardUpMeans"); if (frontSwipeUp == 0) { frontSwipeUp = 3; }
		frontSwipeDown = app.getInt("StandardDownMeans"); if (frontSwipeDown == 0) { frontSwipeDown = 1; }
		standardTapMeans = app.getInt("StandardTapMeans"); if (standardTapMeans == 0) { standardTapMeans = 5; }
		tapLeftAction = app.getInt("StandardTapLeftMeans"); if (tapLeftAction == 0) { tapLeftAction = 15; }
		tapRightAction = app.getInt("StandardTapRightMeans"); if (tapRightAction == 0) { tapRightAction = 15; }
		tapTopAction = app.getInt("StandardTapTopMeans"); if (tapTopAction == 0) { tapTopAction = 15; }
		tapBottomAction = app.getInt("StandardTapBottomMeans"); if (tapBottomAction == 0) { tapBottomAction = 15; }
		backSwipeLeft = app.getInt("BrowseLeftMeans"); if (backSwipeLeft == 0) { backSwipeLeft = 8; }
		backSwipeRight = app.getInt("BrowseRightMeans"); if (backSwipeRight == 0) { backSwipeRight = 9; }
		backSwipeUp = app.getInt("BrowseUpMeans"); if (backSwipeUp == 0) { backSwipeUp = 6; }
		backSwipeDown = app.getInt("BrowseDownMeans"); if (backSwipeDown == 0) { backSwipeDown = 5; }
		browseTapAction = app.getInt("BrowseTapMeans"); if (browseTapAction == 0) { browseTapAction = 5; }
		backTapLeft = app.getInt("BrowseTapLeftMeans"); if (backTapLeft == 0) { backTapLeft = 15; }
		backTapRight = app.getInt("BrowseTapRightMeans"); if (backTapRight == 0) { backTapRight = 15; }
		backTapTop = app.getInt("BrowseTapTopMeans"); if (backTapTop == 0) { backTapTop = 15; }
		backTapBottom = app.getInt("BrowseTapBottomMeans"); if (backTapBottom == 0) { backTapBottom = 15; }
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
		layouts = layoutSet = new PresetTable(true);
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

    public boolean paidCheckDisabled;
    public boolean specialEdition;
    public boolean arabicEdition;
    private byte[] encryptionKey;
    public boolean externalMediaEnabled;
    public boolean numberedGroupsEdition;
    public double exportMsgShownTime;
    public boolean debugMode;
    private DeckImporter deckImporter;
    public boolean simplifiedStudy;
    public boolean databaseCheckRequired;
    public boolean headerHidden;
    public Theme theme;
    public boolean syncEnabled;
    private DeckConfig filterSettings;
    public String lastError;
    public double lastSyncTime;
    private boolean mediaPathReady;
    private float pushBackDays;
    public String accountName;
    public String accountInfo;
    private volatile boolean stopRequested;
    public volatile String pendingMessage;
    public boolean validationRunning;
    private boolean paidCheckRunning;
    public String refreshToken;
    private ArrayList pendingItems;
    public String tokenInfo;
    public ResultCallback networkClient;
    public Activity rootActivity;
    public Bitmap thumbnail;
    public boolean tutorialShown;
    public Typeface arabicTypeface;
    public HashMap cardCounts;
    public Typeface bodyTypeface;
    public boolean showExportMessage;
    public int selectedTab;
    public boolean importingIntroDeck;
    public int frontSwipeLeft;
    public boolean compactLayout;
    private Activity activity;
    public int frontSwipeRight;
    public double lastBackupTime;
    public boolean darkMode;
    private String dataDir;
    public int frontSwipeUp;
    public double lastCheckTime;
    private String externalDir;
    public int frontSwipeDown;
    public int frontDoubleTap;
    private boolean firstLaunch;
    public int frontTapLeft;
    private boolean dataLoaded;
    public int frontTapRight;
    public int studyLimit;
    public int frontTapTop;
    public int frontTapBottom;
    public int backSwipeLeft;
    private HashMap screens;
    public int backSwipeRight;
    private ItemListener screenHandler;
    public int backSwipeUp;
    public boolean autoPlay;
    private ConfirmListener dialogCallback;
    public int backSwipeDown;
    public int backDoubleTap;
    public boolean tocflDeckPresent;
    public int backTapLeft;
    private ArrayList textStyles;
    public int backTapRight;
    public int backTapTop;
    public boolean shuffleEnabled;
    public LayoutMetrics layoutMetrics;
    private ArrayList colorSchemes;
    public int backTapBottom;
    public boolean timerEnabled;
    private Preferences settings;
    public Preferences syncConfig;
    public int answerButtonsMode;
    private Activity currentActivity;
    public int layoutMode;
    public boolean databaseCheckEnabled;
    public boolean partnerEdition;
    public boolean backupEnabled;
    public boolean exportEdition;

    /**
     * Applies the pending update notes off the main thread, then hands the result back to finish
     * startup.
     */
    private class DeckSyncTask implements Runnable {
        ArrayList list;

        public DeckSyncTask(ArrayList list) {
            this.list = list;
        }

        @Override
        public void run() {
            int deckCount = getAllDecks().size();
            String message = new UpdateNotes().apply(this.list);
            // The deck count is taken before the updates run, so regrouping happens only when they
            // change the number of decks. An update that replaces one deck with another leaves the
            // count equal and skips regrouping.
            if (numberedGroupsEdition && getAllDecks().size() != deckCount) {
                groupByNumberRange(app.getAppId());
                if (premiumPaid) {
                    createSmartDecks();
                }
            }
            // Completion is posted through the app handler, so saving, hiding progress and
            // startApp run on the handler's thread rather than this worker.
            app.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onUpdateDone(message);
                }
            });
        }
    }

    /**
     * Only the first call derives the key, builds menus and screens, and runs the one-time startup
     * steps. When dataLoaded is set, only the style, scheme and deck lists and the global settings
     * are reloaded, and the method returns.
     */
    private void loadData() {
        // Already loaded once: only reload the lists
        if (dataLoaded) {
            textStyles.clear();
            TextStyle.loadAll(textStyles);
            colorSchemes.clear();
            ColorScheme.loadAll(colorSchemes);
            decks.clear();
            Deck2.loadAll(decks);
            settings.load();
            return;
        }
        // The edition picks which seed the key comes from. The key reaches AppDatabase before any
        // list below is loaded.
        encryptionKey = KeyUtil.deriveKey(specialEdition ? buildAlternateKey() : buildServerKey());
        sizeLabels[0] = AppUtils.decode("UD7JZHOEINIZ4PBJJZJV");
        sizeLabels[1] = AppUtils.decode("NbrOY8kW8D+iLLAF3YCD+F+YnoJtLooUXdARsyAI");
        sizeLabels[2] = AppUtils.decode("BmpMTzmkZ2");
        sizeLabels[3] = AppUtils.decode("EGllBohwt9eLoHxDP_BGWPp1OQOX1AM15 BHazTx");
        AppDatabase.getInstance().encryptionKey = encryptionKey;
        TextStyle.loadAll(textStyles = new ArrayList<>());
        ColorScheme.loadAll(colorSchemes = themeGroups = new ArrayList<>());
        Deck2.loadAll(decks = new ArrayList<>());
        // Only the deck with id 1 is checked for a source id starting with "tocfl".
        Deck2 deck = Deck2.findById(decks, 1, true);
        if (deck != null && deck.getBuiltInName() != null && deck.getBuiltInName().startsWith("tocfl")) {
            tocflDeckPresent = true;
        }
        (settings = preferences = appConfig = syncConfig = new Preferences()).load();
        cardCounts = new HashMap<>();
        loadSettings();
        buildMenus();
        screens = screenDefs = buttonsByName = new HashMap<>();
        screenHandler = customColors = itemListener = new ItemListener() {
            @Override
            public void applyValue(MenuItem item, String value, ScreenActivity activity) {
                AppSettings.this.onItemSelected(item, value, activity);
            }

            @Override
            public String validate(MenuItem item, String value) {
                return AppSettings.this.getItemValue(item, value);
            }

            @Override
            public String getValue(MenuItem item) {
                return AppSettings.this.getItemText(item);
            }

            @Override
            public ArrayList getOptions(MenuItem item) {
                return AppSettings.this.getItemOptions(item);
            }

            @Override
            public void openItem(MenuItem item, ScreenActivity activity) {
                AppSettings.this.onItemTapped(item, activity);
            }

            @Override
            public void applyValueToDeck(MenuItem item, String value, Deck2 deck, Deck2 otherDeck, boolean flag) {
                AppSettings.this.onItemChanged(item, value, deck, otherDeck, flag);
            }

            @Override
            public String getAllDeckValue(MenuItem item) {
                return AppSettings.this.getItemDetail(item);
            }

            @Override
            public String getDeckValue(MenuItem item, Deck2 deck, Deck2 otherDeck) {
                return AppSettings.this.getItemDeckText(item, deck, otherDeck);
            }
        };
        buildScreens();
        dialogCallback = new ConfirmListener() {
            @Override
            public void onConfirm(String title, String choice, int button) {
                AppSettings.this.onDefaultsChosen(title, choice, button);
            }
        };
        // This must run after buildScreens, because it reads the "Other Options" screen from the
        // map and dereferences it without a null check.
        refreshMediaOption();
        thumbnail = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        this.bodyTypeface = Typeface.createFromAsset(application.getAssets(), "Fonts/Roboto-Medium.ttf");
        if (arabicEdition) {
            arabicTypeface = Typeface.createFromAsset(application.getAssets(), "Fonts/NotoNaskhArabic-Regular.ttf");
        }
        // Without an activity the data and typefaces are still loaded, but the startup alerts,
        // one-time steps and startApp are all skipped.
        if (activity == null) {
            Log.v("ept", "Returning from data start for low memory.");
            return;
        }
        // In release builds an invalid database stops startup after the alert. Debug builds warn
        // and continue.
        if (databaseCheckEnabled && databaseCheckRequired && !app.isDatabaseValid()) {
            if (!debugMode) {
                app.showAlert(null, "Database is invalid.  Cannot start app.", 1, null);
                return;
            }
            app.showAlert(null, "Warning, database is invalid.", 1, null);
        }
        // First launch: add an intro deck for German and Korean
        if (firstLaunch) {
            // The intro deck is added only in the free edition and only for locales starting with
            // "de" or "ko". Any old temp copy is deleted first. After import, the last deck in the
            // list is moved to position 0.
            int hasIntroDeck = !locale.startsWith("de") && !locale.startsWith("ko") ? 0 : 1;
            if (freeEdition && hasIntroDeck != 0) {
                if (decks.size() != 0) selectDeck((Deck2) decks.get(0), null);
                String fileName;
                if (locale.startsWith("de")) {
                    fileName = "IntroDeckGerman.txt";
                } else if (locale.startsWith("ko")) {
                    fileName = "IntroDeckKorean.txt";
                } else {
                    fileName = null;
                }
                String path = dataDir + "Temp/" + fileName;
                app.deleteFile(path);
                app.copyAsset(fileName, path, true);
                // This flag is set only while importFile runs.
                importingIntroDeck = true;
                getDeckImporter().importFile(path, null);
                importingIntroDeck = false;
                moveCard(decks.size() - 1, 0, null);
            }
        }
        // Each one-time step follows the same pattern. A first launch only writes the marker. An
        // existing install without the marker gets the change once and then the marker. For this
        // app id, flip-fade is turned on for numbered decks 201 to 299 inclusive.
        if (partnerEdition && app.getAppId().equals("com.partnerapps.jp.kiken")) {
            if (firstLaunch) {
                app.putInt("FlipFadeFixed_2014_05", 1);
            } else if (app.getInt("FlipFadeFixed_2014_05") != 1) {
                app.putInt("FlipFadeFixed_2014_05", 1);
                for (Deck2 numberedDeck : (ArrayList<Deck2>) Deck2.collect(decks, true, false, true)) {
                    if (numberedDeck.getNumber() >= 201 && numberedDeck.getNumber() <= 299) {
                        numberedDeck.setFlipFade(true);
                    }
                }
            }
        }
        // Font size adjustment is reset for indexes 0 and 1 once on existing installs.
        if (firstLaunch) {
            app.putInt("FontSizeReset_2014_06", 1);
        } else if (app.getInt("FontSizeReset_2014_06") != 1) {
            app.putInt("FontSizeReset_2014_06", 1);
            getSettings().getDeckDefaults().setFontSizeAdjust(0, 0);
            getSettings().getDeckDefaults().setFontSizeAdjust(1, 0);
        }
        // The free edition shows the export message and records when. The export edition only
        // records the time.
        if (firstLaunch && freeEdition) {
            showExportMessage = true;
            double now = exportMsgShownTime = app.currentTime();
            app.putFloat("ExportMsgShown2", (float) now);
        }
        if (firstLaunch && exportEdition) {
            double now = exportMsgShownTime = app.currentTime();
            app.putFloat("ExportMsgShown2", (float) now);
        }
        // Partner apps: per-app default theme and layout
        if (firstLaunch && partnerEdition) {
            layoutMode = 2;
            getSettings().getDeckDefaults().setCentered(true);
            getSettings().getDeckDefaults().setAlignment(0, 1);
            getSettings().getDeckDefaults().setAlignment(1, 1);
            backSwipeUp = 15;
            backSwipeDown = 15;
            getSettings().setTapAreasEnabled(true);
            int presetTheme0 = ThemePreset.get(0).getId();
            int presetTheme8 = ThemePreset.get(8).getId();
            int presetTheme13 = ThemePreset.get(13).getId();
            if (app.getAppId().equals("com.partnerapps.jp.fp")) {
                getSettings().getDeckDefaults().setColorTheme(presetTheme13);
            } else if (app.getAppId().equals("com.partnerapps.jp.komuinshiken")) {
                getSettings().getDeckDefaults().setColorTheme(presetTheme13);
            } else if (app.getAppId().equals("com.partnerapps.jp.johogijutsu")) {
                getSettings().getDeckDefaults().setColorTheme(presetTheme13);
            } else if (app.getAppId().equals("com.partnerapps.jp.dokugaku")) {
                getSettings().getDeckDefaults().setColorTheme(presetTheme13);
            } else if (!app.getAppId().equals("com.partnerapps.jp.far") && !app.getAppId().equals("com.partnerapps.jp.aa")
                    && !app.getAppId().equals("com.partnerapps.jp.bec") && !app.getAppId().equals("com.partnerapps.jp.reg1")
                    && !app.getAppId().equals("com.partnerapps.jp.reg2") && !app.getAppId().equals("com.partnerapps.jp.cpafarlite")) {
                if (app.getAppId().equals("com.partnerapps.jp.batic")) {
                    getSettings().getDeckDefaults().setColorTheme(presetTheme8);
                } else if (!app.getAppId().equals("com.partnerapps.jp.social1") && !app.getAppId().equals("com.partnerapps.jp.social2")) {
                    if (app.getAppId().equals("com.partnerapps.jp.FP2")) {
                        getSettings().getDeckDefaults().setColorTheme(presetTheme8);
                    } else if (app.getAppId().equals("com.partnerapps.jp.FP3")) {
                        getSettings().getDeckDefaults().setColorTheme(presetTheme13);
                    } else if (app.getAppId().equals("jp.partnerapps.syaroshi")) {
                        getSettings().getDeckDefaults().setColorTheme(presetTheme13);
                    } else if (!app.getAppId().equals("com.partnerapps.jp.kaibo") && !app.getAppId().equals("com.partnerapps.jp.shindan")) {
                        if (app.getAppId().equals("com.partnerapps.jp.kanken")) {
                            getSettings().getDeckDefaults().setColorTheme(presetTheme13);
                            getSettings().setFrontMode(1);
                            getSettings().setBackMode(1);
                        } else if (app.getAppId().equals("com.partnerapps.jp.e-boki3")) {
                            getSettings().getDeckDefaults().setColorTheme(presetTheme0);
                            getSettings().setFrontMode(1);
                            getSettings().setBackMode(1);
                            simplifiedStudy = true;
                        } else if (app.getAppId().equals("com.partnerapps.jp.kiken")) {
                            getSettings().getDeckDefaults().setColorTheme(presetTheme0);
                            simplifiedStudy = true;
                        } else if (app.getAppId().equals("com.partnerapps.jp.anki")) {
                            getSettings().getDeckDefaults().setColorTheme(presetTheme13);
                        }
                    } else {
                        getSettings().getDeckDefaults().setColorTheme(presetTheme0);
                        getSettings().getDeckDefaults().setTextMode(0, 1);
                        getSettings().getDeckDefaults().setTextMode(1, 1);
                        if (app.getAppId().equals("com.partnerapps.jp.kaibo")) {
                            simplifiedStudy = true;
                        }
                    }
                } else {
                    getSettings().getDeckDefaults().setColorTheme(presetTheme13);
                }
            } else {
                getSettings().getDeckDefaults().setColorTheme(presetTheme13);
            }
        }
        // Unlike the first-launch blocks, this runs once on any partner launch that lacks the
        // marker, including the first. It reapplies the swipe and tap settings.
        if (partnerEdition && app.getInt("SettingsFixed_2014_02") != 1) {
            app.putInt("SettingsFixed_2014_02", 1);
            backSwipeUp = 15;
            backSwipeDown = 15;
            getSettings().setTapAreasEnabled(true);
        }
        // These first-launch blocks run in order, so when a build has more than one edition flag,
        // the later block's theme and modes win.
        if (firstLaunch && exportEdition) {
            getSettings().getDeckDefaults().setColorTheme(ThemePreset.get(3).getId());
        }
        if (firstLaunch && arabicEdition) {
            layoutMode = 2;
            getSettings().getDeckDefaults().setColorTheme(ThemePreset.get(3).getId());
            getSettings().setTextDirection(1);
            getSettings().setFrontMode(1);
            getSettings().setBackMode(1);
            getSettings().getDeckDefaults().setFont(2);
            getSettings().getDeckDefaults().setCentered(true);
            app.copyAsset("Fonts/NotoNaskhArabic-Regular.ttf", dataDir + "Fonts/NotoNaskhArabic-Regular.ttf", true);
        }
        if (firstLaunch && numberedGroupsEdition) {
            getSettings().setLargeButtons(true);
            getSettings().getDeckDefaults().setColorTheme(ThemePreset.get(23).getId());
            getSettings().setFrontMode(1);
            getSettings().setBackMode(1);
        }
        // Alignment is set for indexes 0 to 4 here, where the partner block sets only 0 and 1.
        if (firstLaunch && specialEdition) {
            layoutMode = 2;
            for (int index = 0; index < 5; index++) {
                getSettings().getDeckDefaults().setAlignment(index, 1);
            }
            frontSwipeUp = 15;
            frontSwipeDown = 15;
            backSwipeUp = 15;
            backSwipeDown = 15;
            getSettings().setTapMode(2);
        }
        // Layout 1 is the default only for editions that did not already set layout 2 above.
        // Everything is saved at the end so the first-launch defaults persist.
        if (firstLaunch) {
            if (!partnerEdition && !specialEdition && !arabicEdition) {
                layoutMode = 1;
            }
            if (app.isTablet()) {
                getSettings().setLargeButtons(true);
            }
            saveAll();
            settings.save();
            saveState();
        }
        // Apply pending data updates once per app version
        if (!freeEdition) {
            int versionCode = 0;
            try {
                versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {}
            if (versionCode != 0) {
                String key = "UpdatesApplied_" + versionCode;
                if (firstLaunch) {
                    app.putInt(key, 1);
                } else if (app.getInt(key) != 1) {
                    app.putInt(key, 1);
                    ArrayList list = new UpdateNotes().getPending();
                    if (list.size() != 0) {
                        app.showProgress(currentActivity, "Updating...", 0);
                        new Thread(new DeckSyncTask(list)).start();
                        return;
                    }
                }
            }
        }
        // Each marker clears the stored sign-in state for that cloud service once. For the second
        // service this includes its refresh token.
        if (!app.getBoolean("OneDriveLogout2023")) {
            app.putBoolean("OneDriveLogout2023", true);
            app.putBoolean("OneDriveHasLoggedIn", false);
        }
        if (!app.getBoolean("GoogleDriveLogout2024")) {
            app.putBoolean("GoogleDriveLogout2024", true);
            app.putBoolean("GoogleLoggedIn", false);
            app.putString("GoogleRefreshToken", null);
        }
        startApp();
    }

    private void stopAlarm() {
        getAlarm().cancelAlarm();
    }

    /**
     * When sync has finished, the result goes to syncCallback if one is set, otherwise
     * resultPending is set for later pickup. The update alert needs the notice setting, an
     * available or required update, and syncCount above 0. If sync has not finished and no close
     * was requested, the log or update prompt is shown. If a close was requested, the current
     * activity finishes, with exit action 6 when the log should show.
     */
    private void onSyncFinished() {
        if (getSyncStatus().finished) {
            ResultCallback callback = networkClient;
            if (callback != null) {
                callback.onResult(null, null);
            } else {
                getSyncStatus().resultPending = true;
            }
            if (getSettings().isSyncNoticeEnabled() && (getSyncStatus().updateAvailable || getSyncStatus().updateRequired) && syncCount > 0) {
                app.showAlert("Sync", "An update is available.", 1, null);
            }
        } else if (!getSyncStatus().closeRequested) {
            if (getSyncStatus().showLog) {
                ScreenDef logScreen = (ScreenDef) screens.get("Sync Log");
                app.setScreen(logScreen, screenHandler);
                app.openActivity(getMainActivity(), ScreenActivity.class);
            } else if (getSyncStatus().updateAvailable || getSyncStatus().updateRequired) {
                getSyncController().showUpdatePrompt(currentActivity);
            }
        } else if (getSyncStatus().showLog) {
            setExitAction(6);
            currentActivity.finish();
        } else {
            currentActivity.finish();
        }
    }

    private void checkPaid() {
        // Nothing runs in the free edition, when the check is off in settings or paidCheckDisabled
        // is set, or while a check is already running.
        if (!freeEdition && getSettings().isPaidCheckEnabled() && !paidCheckRunning && !paidCheckDisabled) {
            // Seconds until the next check: 3 or 5 days, 15 seconds in debug mode
            double interval = specialEdition ? 259200.0 : 432000.0;
            if (debugMode) {
                interval = 15.0;
            }
            // The due time is stored in milliseconds and compared in seconds. In the special
            // edition at now = 1000 s, the next due value is (1000 + 259200) * 1000 = 260200000
            // ms. It is written before the thread starts, so a check that fails is not retried
            // until the next interval.
            double due = app.getPrefLong("PaidCheckDue_2014_07") / 1000.0;
            double now = app.currentTime();
            if (now < due) {
                return;
            }
            app.putLong("PaidCheckDue_2014_07", (long) ((now + interval) * 1000.0));
            paidCheckRunning = true;
            new Thread(new PaidDeckCheckTask()).start();
        }
    }

    /**
     * The choice strings must match the dialog labels exactly. Any other choice under "Set
     * Defaults?" changes nothing. Each preset fills every front and back gesture slot, the button
     * and answer layouts, the tap mode and answerButtonsMode.
     */
    private void onDefaultsChosen(String title, String choice, int button) {
        if (title != null && title.equals("Set Defaults?") && button == 1) {
            if (choice.equals("Standard")) {
                frontSwipeLeft = 2;
                frontSwipeRight = 4;
                frontSwipeUp = 3;
                frontSwipeDown = 1;
                standardTapMeans = 5;
                tapLeftAction = 15;
                tapRightAction = 15;
                tapTopAction = 15;
                tapBottomAction = 15;
                backSwipeLeft = 8;
                backSwipeRight = 9;
                backSwipeUp = 6;
                backSwipeDown = 5;
                browseTapAction = 5;
                backTapLeft = 15;
                backTapRight = 15;
                backTapTop = 15;
                backTapBottom = 15;
                getSettings().setButtonLayout(LayoutPresets.standardButtons());
                getSettings().setAnswerLayout(LayoutPresets.defaultAnswerButtons());
                getSettings().setTapMode(0);
                answerButtonsMode = 0;
            } else if (choice.equals("Show Correct & Wrong Buttons")) {
                frontSwipeLeft = 2;
                frontSwipeRight = 4;
                frontSwipeUp = 3;
                frontSwipeDown = 1;
                standardTapMeans = 5;
                tapLeftAction = 15;
                tapRightAction = 15;
                tapTopAction = 15;
                tapBottomAction = 15;
                backSwipeLeft = 8;
                backSwipeRight = 9;
                backSwipeUp = 6;
                backSwipeDown = 5;
                browseTapAction = 5;
                backTapLeft = 15;
                backTapRight = 15;
                backTapTop = 15;
                backTapBottom = 15;
                getSettings().setButtonLayout(LayoutPresets.correctWrongButtons());
                getSettings().setAnswerLayout(LayoutPresets.defaultAnswerButtons());
                getSettings().setTapMode(0);
                answerButtonsMode = 1;
            } else if (choice.equals("Love to Tap")) {
                frontSwipeLeft = 15;
                frontSwipeRight = 15;
                frontSwipeUp = 15;
                frontSwipeDown = 15;
                standardTapMeans = 5;
                tapLeftAction = 4;
                tapRightAction = 2;
                tapTopAction = 3;
                tapBottomAction = 1;
                backSwipeLeft = 15;
                backSwipeRight = 15;
                backSwipeUp = 15;
                backSwipeDown = 15;
                browseTapAction = 5;
                backTapLeft = 9;
                backTapRight = 8;
                backTapTop = 6;
                backTapBottom = 5;
                getSettings().setButtonLayout(LayoutPresets.standardButtons());
                getSettings().setAnswerLayout(LayoutPresets.defaultAnswerButtons());
                getSettings().setTapMode(2);
                answerButtonsMode = 0;
            } else if (choice.equals("Easy Scroll")) {
                frontSwipeLeft = 2;
                frontSwipeRight = 4;
                frontSwipeUp = 15;
                frontSwipeDown = 15;
                standardTapMeans = 5;
                tapLeftAction = 15;
                tapRightAction = 15;
                tapTopAction = 3;
                tapBottomAction = 1;
                backSwipeLeft = 8;
                backSwipeRight = 9;
                backSwipeUp = 15;
                backSwipeDown = 15;
                browseTapAction = 5;
                backTapLeft = 15;
                backTapRight = 15;
                backTapTop = 6;
                backTapBottom = 5;
                getSettings().setButtonLayout(LayoutPresets.standardButtons());
                getSettings().setAnswerLayout(LayoutPresets.defaultAnswerButtons());
                getSettings().setTapMode(2);
                answerButtonsMode = 0;
            }
        } else if (!choice.equals("Reset all excluded?") && !choice.equals("Reset all to unknown?") || button != 1) {
            if (choice.equals("Reset all flagged?") && button == 1) {
                currentDeck.loadCards();
                for (CardItem card : (ArrayList<CardItem>) currentDeck.getCards()) {
                    card.setFlagged(false);
                }
            }
        } else {
            currentDeck.loadCards();
            int defaultLevel = currentDeck.getOptions().getDefaultLevel();
            for (CardItem card : (ArrayList<CardItem>) currentDeck.getCards()) {
                card.setStatus(0, defaultLevel);
            }
        }
    }

    /**
     * External media is used only when it is enabled and externalDir is known. "Media/" is
     * appended directly, so both directories must end with a separator, as in "/data/x/" giving
     * "/data/x/Media/".
     */
    private void updateMediaPath() {
        int useExternal = externalMediaEnabled && externalDir != null ? 1 : 0;
        dataPath = new StringBuilder().append(useExternal != 0 ? externalDir : dataDir).append("Media/").toString();
    }

    private void onHookEmpty() {}

    /**
     * The option is looked up in the last group of "Other Options" and is hidden when there is no
     * external directory. The footer marks the folder in use with "* ". hideOption is always false
     * here.
     */
    private void refreshMediaOption() {
        boolean enabled = externalMediaEnabled;
        boolean hideOption = false;
        int useExternal;
        if (enabled && externalDir != null) {
            useExternal = 1;
        } else {
            useExternal = 0;
        }
        ScreenDef optionsScreen = (ScreenDef) screens.get("Other Options");
        // An empty group list makes this index -1.
        MenuGroup group = optionsScreen.getGroup(optionsScreen.getGroups().size() - 1);
        MenuItem item = group.findItem("Store Media on External Storage");
        if (item != null) {
            item.setHidden(externalDir == null ? true : hideOption);
            // The folder in use is marked with "* "
            group.setFooter(externalDir != null
                    ? new StringBuilder().append(useExternal != 0 ? "" : "* ").append("Internal Media: ").append(dataDir)
                    .append("Media/\n\n").append(useExternal == 0 ? "" : "* ").append("External Media: ").append(externalDir)
                    .append("Media/\n\nIf changing media folder, you will need to copy any existing media manually.")
                    .toString() : null);
        }
    }

    private void onUpdateDone(String message) {
        saveAll();
        app.hideProgress();
        startApp();
    }

    /**
     * value only gates the start. The validator is given userId, and nothing starts while
     * validationRunning is set.
     */
    private void startUserValidation(String value) {
        if (value != null && value.length() != 0 && !validationRunning) {
            new Thread(new StudentValidator(userId)).start();
        }
    }

    private void loadFontFamilies(ScreenActivity activity) {
        getInstance().fontListLoading = true;
        new Thread(new FontListTask(activity)).start();
    }

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * The prefix is "Z" for the free edition and "C" otherwise, followed by underscore-joined
     * parts, so the result starts with "Z_SERVER_KEY_" or "C_SERVER_KEY_".
     */
    private String buildServerKey() {
        String prefix = freeEdition ? "Z" : "C";
        return String.format(Locale.US, "%s%s%s%s%s%s%s%s", prefix, "_", "SERVER", "_", "KEY", "_",
                new StringBuilder().append("PLACE").append("HOLDER").toString(), "");
    }

    // Single instance holding the app's state and shared services.
    public boolean homeShown;
    private byte[] dataBuffer;
    public boolean externalMedia;
    public boolean contentDbEnabled;
    public boolean customLiteMode;
    public String statusText;
    public ArrayList logEntries;
    public ArrayList recentItems;
    public DeckStats deckStats;
    public String cloudUser;
    public boolean cloudSignedIn;
    private FileIndexer fileIndexer;
    private DeckImporter importer;
    public double tokenExpiry;
    private CloudManager cloudManager;
    private int activityCount;
    private boolean requestActive;
    /**
     * These are volatile because one thread polls them while another sets them.
     */
    private volatile boolean responseReady;
    private volatile String responseText;
    public boolean shuffleOn;
    private ScreenActivity screen;
    public int backCount;
    private ArrayList voiceList;
    private boolean loaded;
    public boolean syncPaused;
    public boolean hideHeader;
    private Activity permissionActivity;
    public boolean cloudIdColumnExists;
    public double elapsedTime;
    private String secondaryPath;
    private String exportPath;
    private boolean databaseCopied;
    public int cardIndex;
    public int sessionCount;
    public boolean quizMode;
    private int apiLevel;
    public boolean locked;
    private ConfirmListener confirmListener;
    public boolean paidSyncEnabled;
    private SQLiteDatabase contentDatabase;
    public int activityMode;
    private ArrayList entryList;
    public boolean finished;
    public LayoutMetrics answerTable;
    private ArrayList itemList;
    public boolean importExportEnabled;
    public DecksActivity mainDecksActivity;
    public boolean brandedEdition;
    public DecksActivity otherDecksActivity;
    private Deck2 pendingDeck;
    public boolean shareEnabled;
    public boolean liteMode;

    private static class DueComparator implements Comparator {
        public int compareValues(DueEntry first, DueEntry second) {
            double firstTime = first.dueTime;
            double secondTime = second.dueTime;
            if (firstTime == secondTime) {
                return 0;
            }
            if (firstTime < secondTime) {
                return -1;
            }
            return 1;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareValues((DueEntry) object1, (DueEntry) object2);
        }
    }

    private class FeedbackSender implements Runnable {
        @Override
        public void run() {
            String error;
            // Paid decks send feedback through VocabHelper; all others use the HTTP upload. Either
            // way this runs off the main thread.
            if (AppSettings.this.feedbackCard.getDeck().isPaid) {
                Deck2 deck = AppSettings.this.feedbackCard.getDeck();
                AppSettings settings = AppSettings.this;
                error = VocabHelper.submitFeedback(deck, settings.feedbackCard, settings.feedbackComment);
            } else {
                error = AppSettings.this.uploadFeedback();
            }
            // The result is posted back to the handler so the progress indicator and dialogs are
            // handled on the UI thread.
            AppSettings.this.app.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppSettings.this.app.hideProgress();
                    if (error != null) {
                        AppSettings.this.app.showDialog("Upload Error", error, 1, null);
                    } else {
                        ConfirmListener listener = new ConfirmListener() {
                            @Override
                            public void onConfirm(String v1, String v2, int v3) {
                                AppSettings.this.app.setFeedbackSent(true);
                                AppSettings.this.currentActivity.finish();
                            }
                        };
                        AppSettings.this.app.showDialog(null, "Thank you for the feedback.", 1, listener);
                    }
                }
            });
        }
    }

    // Assembled from pieces rather than stored as one literal.
    private String buildKey() {
        return String.format(Locale.US, "%s%s%s%s%s%s%s%s", "p", "lac", "eho", "ld", "erk", "e",
                new StringBuilder().append("y").append("0").toString(), "0");
    }

    private void startVerification(String code, ScreenActivity activity) {
        // busy stays true until onVerificationResult clears it. A failure with a null error clears
        // busy without showing anything.
        getInstance().busy = true;
        app.showProgress(activity);
        new Thread(new VerifyTask(code, activity)).start();
    }

    private void populateGroupDecks() {
        // All three group decks are looked up by localized name and must already exist in decks.
        Deck2 allDecks = Deck2.findByName(decks, app.localize("All Decks"), false);
        Deck2 quizDeck = Deck2.findByName(decks, app.localize("Take a Quiz"), false);
        Deck2 difficultDeck = Deck2.findByName(decks, app.localize("Difficult Cards"), false);
        for (Deck2 deck : (ArrayList<Deck2>) Deck2.flatten(decks, true, false, false)) {
            if (deck.isStandard()) {
                allDecks.addMember(deck, false);
                // Apps whose id contains any of these three strings get no members added to the
                // quiz deck.
                if (!app.getAppId().contains("collo") && !app.getAppId().contains("essentials") && !app.getAppId().contains("advvocab")) {
                    quizDeck.addMember(deck, false);
                }
                difficultDeck.addMember(deck, false);
            }
        }
        // Each group deck gets one addMember(null, true) call after all members are added with
        // false.
        allDecks.addMember(null, true);
        quizDeck.addMember(null, true);
        difficultDeck.addMember(null, true);
    }

    private String getCardText(CardItem card, boolean shortForm) {
        // The short form reads sides 0-3 joined by "\n\n"; the long form reads sides 0-8 joined by
        // CRLF pairs. Null sides add no separator, and if every side is null the result is "".
        int sideCount = shortForm ? 4 : 9;
        String separator = shortForm ? "\n\n" : "\r\n\r\n";
        String text = "";
        for (int side = 0; side < sideCount; side++) {
            String sideText = card.getFieldValue(side);
            if (sideText != null) {
                // Underline tags become underscores and ruby markup becomes inline text before
                // stripMarkup runs. "<ruby><rb>X</rb><rt>y</rt></ruby>" becomes " (X)  [y] ".
                String plainText = CardItem.stripMarkup(sideText.replace("<u>", "_").replace("</u>", "_").replace("</u>", "_")
                        .replace("<ruby>", "").replace("</ruby>", "").replace("<rb>", " (").replace("</rb>", ") ")
                        .replace("<rt>", " [").replace("</rt>", "] "), card);
                if (text.length() == 0) {
                    text = plainText;
                } else {
                    text = String.format(Locale.US, "%s%s%s", text, separator, plainText);
                }
            }
        }
        return text;
    }

    // Groups numbered vocabulary decks ("first-last" names) into range folders.
    private void groupVocabDecks(String appId) {
        ArrayList rootList = decks;
        int index = 0;
        ArrayList list = Deck2.flatten(rootList, true, false, false);
        boolean equals = appId.equals("org.smartsmart.advvocabjp");
        int groupSize = 1000;
        int total;
        int groupCount;
        int jpGroupSize;
        if (equals) {
            total = 3342;
            groupCount = 4;
            jpGroupSize = 1000;
        } else {
            total = 0;
            groupCount = 0;
            jpGroupSize = 0;
        }
        if (appId.equals("org.smartsmart.advvocabko")) {
            groupCount = 3;
            total = 2809;
        } else {
            groupSize = jpGroupSize;
        }
        if (groupCount == 0) {
            return;
        }
        for (int group = 0; group < groupCount; group++) {
            int first = group * groupSize + 1;
            // Ranges are inclusive and the last one is clamped to total. For 3342 that gives
            // 1-1000, 1001-2000, 2001-3000 and 3001-3342.
            int last = groupSize - 1 + first;
            if (last > total) {
                last = total;
            }
            Deck2 groupDeck = addGroupDeck(String.format(Locale.US, "%d-%d", Integer.valueOf(first), Integer.valueOf(last)));
            for (Deck2 deck : (ArrayList<Deck2>) list) {
                int dashIndex = deck.getName().indexOf("-");
                if (dashIndex != -1) {
                    // Only the text before the first dash is parsed, so a deck named "1234-1300"
                    // lands in the group whose range holds 1234.
                    int number = app.parseInt(deck.getName().substring(0, dashIndex));
                    if (number >= first && number <= last) {
                        moveCategory(deck, groupDeck);
                    }
                }
            }
        }
        // Any top-level type 4 deck left with no children is deleted, including groups created
        // just above that matched nothing.
        ArrayList emptyGroups = new ArrayList<>();
        for (Deck2 deck : (ArrayList<Deck2>) getDeckList()) {
            if (deck.getType() == 4 && deck.getChildren().size() == 0) {
                emptyGroups.add(deck);
            }
        }
        for (Deck2 deck : (ArrayList<Deck2>) emptyGroups) {
            deleteDeck(deck, null);
        }
        // This runs groupCount times, even when some of the new groups were deleted as empty.
        for (; index < groupCount; index++) {
            moveDeck(getDeckList().size() - 1, 1, null);
        }
    }

    private void sendFeedback() {
        // Only a null comment is rejected here.
        if (feedbackComment == null) {
            app.showDialog(null, "Please enter a comment before sending.", 1, null);
            return;
        }
        app.showProgress(currentActivity);
        new Thread(new FeedbackSender()).start();
    }

    private void onVerificationResult(boolean success, String error) {
        busy = false;
        if (success) {
            setPremiumPaid(currentActivity);
        } else if (error != null) {
            app.showDialog("Error", error, 1, null);
        }
    }

    private String uploadFeedback() {
        StringBuilder builder = new StringBuilder();
        Locale locale = Locale.US;
        Object[] args = new Object[6];
        args[0] = app.getAppId();
        args[1] = feedbackCard.getDeck().getDeckNumber();
        args[2] = feedbackCard.getDeck().getName();
        args[3] = feedbackCard.getId();
        String comment = this.feedbackComment;
        // Tabs and newlines in the comment become spaces (carriage returns are dropped) so the
        // tab-separated header stays on the single line that ends with CRLF. The card text follows that line.
        args[4] = comment == null ? "" : comment.replace("\t", " ").replace("\r", "").replace("\n", " ");
        args[5] = app.getVersion();
        String body = builder.append(String.format(locale, "UploadFeedback\t%s\t%d\t%s\t%d\t%s\t%s\r\n", args))
                .append(getCardText(feedbackCard, false)).toString();
        HttpResponse result = app.httpPost("https://flashcards.example/Flashcards/HandlePaidFeedback.aspx", body);
        String error = result.error;
        if (error != null) {
            return error;
        }
        // Any reply other than exactly "Ok" is returned as the error text; a null return means
        // success.
        if (!result.body.equals("Ok")) {
            return result.body;
        }
        return null;
    }

    public static void createInstance() {
        instance = new AppSettings();
    }

    // Keeps only the most recent entries.
    private void addLogEntry(String message) {
        // Trimming happens before the add, so the list holds at most 11 entries after this call.
        while (logEntries.size() > 10) {
            logEntries.remove(0);
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        logEntries.add(format.format(new Date()) + "   " + message);
    }

    private void scheduleDueAlarm() {
        // Cancelling first means a disabled setting, or no qualifying card, leaves no stale alarm
        // behind.
        cancelDueAlarm();
        if (!getSettings().isAlarmEnabled()) {
            return;
        }
        DueCollector collector = new DueCollector();
        collector.entries = new ArrayList<>();
        ArrayList rootList = decks;
        int count = 0;
        for (Deck2 deck : (ArrayList<Deck2>) Deck2.flatten(rootList, true, false, true)) {
            // Only decks in schedule mode 3 whose notifications are on take part. Their dueCount is
            // zeroed here and then rebuilt by the walk below.
            if (deck.getSchedule().getMode() == 3 && !deck.getSchedule().isNotifyDisabled()) {
                deck.dueCount = 0;
                deck.collectDueCards(collector);
            }
        }
        // Earliest due time comes first, so the walk counts cards in the order they fall due.
        Collections.sort(collector.entries, new DueComparator());
        double now = app.currentTime();
        for (DueEntry entry : (ArrayList<DueEntry>) collector.entries) {
            count++;
            entry.deck.dueCount++;
            // The alarm goes at the first card where the overall count reaches the minimum and
            // that card's deck has reached its own minimum. With minimums of 5 and 1, that is the
            // fifth-earliest card.
            if (count < getSettings().getMinDueCards() || entry.deck.dueCount < getSettings().getMinDeckDueCards()) {
                continue;
            }
            double dueTime = entry.dueTime;
            // If that card is already due, no alarm is set. The loop still stops, so later cards
            // are never used instead.
            if (dueTime > now) {
                getAlarm().schedule(dueTime, app.localize("Flashcards are due."), 1);
            }
            break;
        }
    }

    public Deck2 addDeck(String name, Deck2 parent) {
        DeckUtil deckSettings = new DeckUtil(getSettings().getDeckDefaults());
        // The new deck's position is its siblings' count, so it goes last. A null parent puts it
        // at top level with parent id 0.
        Deck2 deck = new Deck2(parent == null ? 0 : parent.getId(), (parent == null ? decks : parent.getChildren()).size(), name, null, 0, null, false, null,
                0, 0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null,
                0, false, false, false, 0, 0, null, null, null, null, deckSettings, null, 0);
        insertDeck(deck, parent);
        if (liteMode && customLiteMode) {
            deck.setStyle("customlite");
        }
        return deck;
    }

    public Deck2 addGroupDeck(String name) {
        // Group decks are always type 4, top level, and appended last.
        Deck2 deck = new Deck2(0, decks.size(), name, null, 4, null, false, null, 0, 0, 0, 0, null, null, null, null, null, 0, null,
                0, 0, 0, 0, false, false, false, false, false, null, 0, false, false, false, 0, 0, null, null, null,
                null, null, null, 0);
        insertDeck(deck, null);
        return deck;
    }

    public void setPremiumPaid(Activity activity) {
        premiumPaid = true;
        // The preference is saved before the group decks are filled, so premium status persists
        // even if a later step fails.
        app.putPrefInt("PremiumPaid", 1);
        populateGroupDecks();
        refreshDecks();
        if (activity != null) {
            activity.finish();
        }
    }

    public void moveCategory(Deck2 deck, Deck2 target) {
        ArrayList children;
        // A non-zero parent id must resolve to a deck in decks before the move.
        if (deck.getParentId() == 0) {
            children = decks;
        } else {
            children = Deck2.findById(decks, deck.getParentId(), false).getSubDecks();
        }
        children.remove(deck);
        ArrayList list;
        // Moving a deck onto the parent it already has sends it back to top level instead. Both
        // the old and the new sibling lists get their order saved.
        if (deck.getParentId() != target.getId()) {
            list = target.getSubDecks();
            deck.setParentId(target.getId());
        } else {
            list = decks;
            deck.setParentId(0);
        }
        list.add(deck);
        Deck2.saveOrder(children);
        Deck2.saveOrder(list);
    }

    public void syncIfNeeded() {
        if (SyncState.running) {
            // While a sync is running, the busy and running flags are cleared and any pending
            // retry is started before the auto-sync check runs.
            app.awaitResult(new ResultCallback() {
                @Override
                public void onResult(Object v1, Object v2) {
                    AppSettings.this.busy = false;
                    SyncState.running = false;
                    if (SyncState.pendingRetry) {
                        SyncState.retry();
                    }
                    AppSettings.this.maybeAutoSync();
                }
            });
        } else {
            maybeAutoSync();
        }
    }

    public Alarm getAlarm() {
        if (alarm == null) {
            alarm = new Alarm();
        }
        return alarm;
    }

    public void maybeAutoSync() {
        // All of these must hold before any network check: a token, sync on, not paused, and auto
        // sync not turned off.
        if (cloudSyncToken != null && cloudSyncOn && !syncPaused && !getSettings().isAutoSyncOff()) {
            if (!app.isOnline()) {
                return;
            }
            if (app.isOnMobileData() && getSettings().isWifiOnlySync()) {
                return;
            }
            if (SyncState.isBusy()) {
                return;
            }
            // paidSync is 1 only for the app id named here with paidSyncEnabled set. Branded
            // editions, and paid sync with VocabHelper enabled, go through VocabHelper; everything
            // else uses CloudSync.
            int paidSync = app.getAppId().equals("com.elrarix.flashcards") && paidSyncEnabled ? 1 : 0;
            if (!brandedEdition && (paidSync == 0 || !VocabHelper.isEnabled())) {
                CloudSync.start();
            } else {
                VocabHelper.startSync();
            }
        }
    }

    public ArrayList getItemList() {
        return itemList;
    }

    public void refreshCloud() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object v1, Object v2) {
                AppSettings.this.onCloudFinished();
            }
        };
        getCloudManager().syncAll(false, false, true, callback);
    }

    // Labels are stored with their first six characters moved to the end.
    public String formatTimestamp(int index) {
        String label = sizeLabels[index];
        // This moves the last six characters back to the front, e.g. "GHIJKLABCDEF" becomes
        // "ABCDEFGHIJKL". A label shorter than six characters makes substring throw.
        return (label.substring(label.length() - 6) + label.substring(0, label.length() - 6)).trim();
    }

    public void openCloudFile(CloudFile file) {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(Object v1, Object v2) {
                AppSettings.this.onCloudFinished();
            }
        };
        getCloudManager().openFile(file, callback);
    }

    public DeckImporter getImporter() {
        if (importer == null) {
            importer = new DeckImporter();
        }
        return importer;
    }

    public void initialize(Activity activity) {
        if (!initialized) {
            app = AppUtils.getInstance();
            tablet = app.isTablet();
            loadTranslations();
            permissionActivity = activity;
            this.activity = activity;
            File externalFilesDir = application.getExternalFilesDir(null);
            // Without external storage the method returns before openDatabase, and confirming the
            // dialog ends the app.
            if (externalFilesDir == null) {
                currentActivity = activity;
                ConfirmListener closeListener = new ConfirmListener() {
                    @Override
                    public void onConfirm(String title, String text, int button) {
                        AppSettings.this.app.fatalError("");
                    }
                };
                app.showDialog("Flashcards Deluxe",
                        "No external storage available.\n\nFlashcards Deluxe needs to have access to the SD card in order to save and load your flashcards.\n\nThe app will now close.",
                        1, closeListener);
                return;
            }
            dataPath = externalFilesDir.getAbsolutePath() + "/";
            dataDir = exportPath = dataPath;
            apiLevel = Build.VERSION.SDK_INT;
            String databasePath = dataPath + "Flashcards.sql";
            // Setup below runs only when the database file is missing, so databaseCopied marks a
            // first launch.
            if (!app.fileExists(databasePath)) {
                String copyError = app.copyAsset("Flashcards.sql", databasePath, true);
                // checkSelfPermission returns 0 when granted. If the copy failed and permission is
                // missing, the permission request is shown and the method returns without opening
                // the database.
                if (copyError != null && ContextCompat.checkSelfPermission(application, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    ConfirmListener permissionListener = new ConfirmListener() {
                        @Override
                        public void onConfirm(String title, String text, int button) {
                            ActivityCompat.requestPermissions(AppSettings.this.permissionActivity,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                        }
                    };
                    AppUtils.getInstance().showMessage("Permissions",
                            "This device is requiring that you grant permission to Flashcards Deluxe in order to write to internal memory.\n\nThe app only accesses files within its own app directory:\n"
                            + dataPath
                            + "\n\nTap 'OK' to continue.\n\nIf you have any questions, email Alex at support@flashcards.example",
                            1, permissionListener);
                    return;
                }
                if (copyError != null) {
                    app.fatalError(copyError.startsWith("Destination file could not be opened")
                            ? "Unable to copy database to SD card:\n" + databasePath : copyError);
                }
                app.createDirectory(dataPath + "Media/");
                app.createDirectory(dataPath + "Temp/");
                app.createDirectory(dataPath + "Fonts/");
                firstLaunch = databaseCopied = true;
                if (brandedEdition) {
                    String fontError = app.copyAsset("Fonts/TaiwanKai.ttf", dataPath + "Fonts/TaiwanKai.ttf", true);
                    if (fontError != null) {
                        app.fatalError("Font file could not be copied: \n" + fontError);
                    }
                }
            }
            secondaryPath = null;
            File[] externalFilesDirs = application.getExternalFilesDirs(null);
            // Entry 1 of getExternalFilesDirs is secondary storage. It can be absent or null, and
            // secondaryPath then stays null.
            if (externalFilesDirs.length > 1) {
                File file = externalFilesDirs[1];
                if (file != null && file.getAbsolutePath() != null) {
                    externalDir = secondaryPath = externalFilesDirs[1].getAbsolutePath() + "/";
                    if (!app.fileExists(secondaryPath + "Media")) {
                        app.createDirectory(secondaryPath + "Media");
                    }
                }
            }
            externalMediaEnabled = externalMedia = app.getPrefInt("ExternalMedia") != 0;
            // updateMediaPath runs after the ExternalMedia preference is read and secondaryPath is
            // set.
            updateMediaPath();
            if (contentDbEnabled && app.getAppId().contains("collo")) {
                String contentPath = dataPath + "FlashcardsContent.sql";
                if (!app.fileExists(contentPath)) {
                    String contentError = app.copyAsset("FlashcardsNoBackup.sql", contentPath, true);
                    if (contentError != null) {
                        app.fatalError(contentError.startsWith("Destination file could not be opened")
                                ? "Unable to copy database 2 to SD card:\n" + contentPath : contentError);
                    }
                }
                try {
                    contentDatabase = SQLiteDatabase.openDatabase(contentPath, null, 0);
                } catch (SQLiteException e) {
                    app.fatalError(e.getLocalizedMessage() + "\n" + contentPath);
                }
            }
            if (importExportEnabled) {
                String importPath = dataPath + "Import Export/";
                // The folder and both notes are created only once, when the import folder does not
                // exist, and each note is registered with the file indexer.
                if (!app.fileExists(importPath)) {
                    app.createDirectory(importPath);
                    String importNote = app.localize("Put your .txt or .xlsx files to import in this folder.\r\nThis file (Read me.txt) can be deleted.");
                    byte[] importBytes = app.toBytes(importNote);
                    app.writeFile(importBytes, importPath + "Read me.txt");
                    getFileIndexer().addFile(importPath + "Read me.txt");
                    String fontNote = app.localize("Put your custom font files (.ttf or .otf) in this folder.\r\nThis file (Read me.txt) can be deleted.");
                    byte[] fontBytes = app.toBytes(fontNote);
                    app.writeFile(fontBytes, dataPath + "Fonts/Read me.txt");
                    getFileIndexer().addFile(dataPath + "Fonts/Read me.txt");
                }
            }
            if (partnerEdition && app.getAppId().equals("com.fillmore.jp.social1")) {
                // The preference makes this a one-time step. A fresh copy just sets the flag;
                // otherwise the bundled database is copied once over the existing file.
                if (databaseCopied) {
                    app.putPrefInt("dbCopied_2014_07", 1);
                } else if (app.getPrefInt("dbCopied_2014_07") != 1) {
                    app.putPrefInt("dbCopied_2014_07", 1);
                    app.copyAsset("Flashcards.sql", databasePath, true);
                }
            }
        }
        openDatabase();
        SQLiteDatabase db = database;
        if (db == null) {
            return;
        }
        cloudIdColumnExists = false;
        try {
            // The query throws when the Category table has no CloudID column; that is how the
            // column's presence is detected.
            db.rawQuery("select CloudID from Category where CategoryID=0", null);
            cloudIdColumnExists = true;
        } catch (SQLException e) {
            // Older databases lack the CloudID column.
        }
        if (!cloudIdColumnExists) {
            try {
                // The default of 0 fills the new column for rows that already exist.
                database.execSQL("alter table Category add column CloudID integer not null default 0");
            } catch (SQLException e) {
                app.fatalError("Failed to execute query (Category add cloud ID) with message: " + e.getLocalizedMessage());
            }
            cloudIdColumnExists = true;
        }
        // This runs only after the CloudID column is known to exist.
        upgradeDatabase();
        loadData();
    }

    /**
     * Brings the opened database up to the bundled one (asset Flashcards.sql, which holds every table
     * and column the code's SQL uses): a table an older file lacks is created, and a missing column is
     * added with its declared type and default.
     */
    private void upgradeDatabase() {
        String bundledPath = dataDir + "Temp/Bundled.sql";
        if (app.copyAsset("Flashcards.sql", bundledPath, true) != null) {
            return;
        }
        SQLiteDatabase bundled = SQLiteDatabase.openDatabase(bundledPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor tables = bundled.rawQuery("select name, sql from sqlite_master where type = 'table' and name not like 'sqlite_%' and name <> 'android_metadata'", null);
        while (tables.moveToNext()) {
            String table = tables.getString(0);
            ArrayList<String> columns = getColumnNames(database, table);
            if (columns.isEmpty()) {
                database.execSQL(tables.getString(1));
                continue;
            }
            Cursor info = bundled.rawQuery("pragma table_info(" + table + ")", null);
            while (info.moveToNext()) {
                String defaultValue = info.getString(4);
                if (!columns.contains(info.getString(1))) {
                    database.execSQL("alter table " + table + " add column " + info.getString(1) + " " + info.getString(2)
                            + (defaultValue == null ? "" : (info.getInt(3) != 0 ? " not null" : "") + " default " + defaultValue));
                }
            }
            info.close();
        }
        tables.close();
        bundled.close();
        app.deleteFile(bundledPath);
    }

    private static ArrayList<String> getColumnNames(SQLiteDatabase db, String table) {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    // Waits until no other request is active, then claims the request slot.
    public void beginRequest() {
        while (requestActive) {
            app.sleep(200);
        }
        requestActive = true;
        responseReady = false;
        responseText = null;
    }

    public String awaitResponse() {
        // This blocks the calling thread in 200 ms steps until another thread sets responseReady,
        // so it must not run on the main thread.
        while (!responseReady) {
            app.sleep(200);
        }
        // The request slot is released only after the response has been read, so a waiting
        // beginRequest cannot reset responseText before it is copied.
        String text = responseText == null ? null : new String(responseText);
        requestActive = false;
        return text;
    }

    public FileIndexer getFileIndexer() {
        if (fileIndexer == null) {
            fileIndexer = new FileIndexer();
        }
        return fileIndexer;
    }

    public CloudManager getCloudManager() {
        if (cloudManager == null) {
            cloudManager = new CloudManager();
        }
        return cloudManager;
    }

    public String getExportPath() {
        return exportPath;
    }

    public ArrayList getEntryList() {
        return entryList;
    }

	public DecksActivity decksActivityCopy;
	private OptionsStore optionsStore;
	private SyncManager oneDrive;
	// Read or set by other screens; the edition flags stay false in this build.
	public boolean betaVersion, chromeVersion, registered, extendedEdition, downloadMode, showTodayPercent, skipConnectionCheck;
	public boolean extendedLayout, showInactiveDecks, showProgressBars, plainTitles, googleDisabled;
	public boolean advancedFilters, studyFilter, hideCategories;
	public boolean japaneseEdition, recentDecksEdition, downloadCodeEdition, productIdEdition, noParentDecks, refreshPending, showSearchButton;
	public Bitmap progressMask;
	public int imageWidth, charCount, resumeStep, currentPage;
	public boolean arrowMessageShown, arrowTipShown, notesMessageShown, infoMessageShown, updatesAvailable;
	public boolean gestureOverride, strictQuizMode, detectTutorials, readmeSupport, restartSupport, mouseWheelEnabled, customBuild;
	public boolean customDeckOptions, extendedOptions, useAltQuizModal, browseSliderShown, boldTitles, bothDirections, showOkButton;
	public boolean japaneseTheme, decryptedAudio, hintFirstLetters, browsing, browseEnqueued, pendingRefresh, editable;
	public boolean devServer, presetOverride, advancedVocab, customFont, autoAdvanceRetry;
	public int backTapAction, buttonFadeMode, themeStyle, tipCounter;
	public float bottomMarginPercent;
	public boolean tablet;
	public Typeface customTypeface;
	public Activity hostActivity;
	public LayoutMetrics phonePortraitMetrics, phoneLandscapeMetrics, tabletPortraitMetrics, tabletLandscapeMetrics;
	private byte[] syncTokenKey;
	public Deck2 activeDeck;
	private SyncManager syncManager;
	public PresetTable layouts;
	public boolean statusFlag;
	private SyncManager secondarySyncManager;
	private DeckRepository library;
	private app.card.Statistics statistics;
	private SyncSettings syncSettings;
	private CloudSync cloudSync;
	public boolean syncInterrupted;
	private ArrayList pendingList;
	private int mode;
	public boolean backupPending;
	public String lastSyncMessage;
	public int standardLeftAction;
	public int standardRightAction;
	public int standardUpAction;
	public double syncCheckDate;
	public int standardDownAction;
	public int standardTapAction;
	public int standardTapLeftAction;
	public int standardTapRightAction;
	private int launchCount;
	public int standardTapTopAction;
	public String lastDeckPath;
	public int standardTapBottomAction;
	public boolean tipShown;
	public int lastVersion;
	public boolean enableEncryptedExport;
	public int bluetoothCommandKey;
	private SQLiteDatabase auxDatabase;
	private ArrayList categories = new ArrayList();
	private ArrayList themeGroups;
	private Preferences preferences;
	public boolean paidVersion;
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
		ScreenDef table = (ScreenDef) screens.get("Deck Options - ComboType2 Top");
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
				AppUtils.getInstance().showMessage("Permissions",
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
		ScreenDef table = (ScreenDef) screens.get("Spaced Repetition - Deck");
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
		table.addItem(section + 4, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
		table.addSection("", null);
	}

	/**
	 * What another app shared or opened (InstallOsFileActivity): a deck file is imported
	 * before the list shows, a picture is offered to the card editor. Gives the error to show.
	 */
	public String importReceived() {
		String received = data.ClipboardImage.filePath, error = data.ClipboardImage.errorMessage;
		data.ClipboardImage.filePath = data.ClipboardImage.errorMessage = null;
		if (received != null)
			error = getCardStore().importFromFile(received, null);
		if (data.ClipboardImage.picturePath != null)
			data.ClipboardImage.image = data.ClipboardImage.picturePath;
		return error;
	}

	/**
	 * The deck list is initialised and the decks screen is started before any sync begins.
	 */
	public void startApp() {
		app.initDeckList(decks, null);
		String error = importReceived();
		app.startActivity(activity, DecksActivity.class, true, true);
		if (error != null)
			app.showMessage("Import Error", error, 1, null);
		if (getPreferences().isSyncEnabled()) {
			// If SyncRunning is still 1, the last sync did not finish. Sync is then turned off and
			// syncInterrupted is set, and no new sync starts.
			if (app.getPrefInt("SyncRunning") == 1) {
				// a sync was still marked as running, so it did not finish last time
				getPreferences().setSyncEnabled(false);
				syncInterrupted = true;
			} else {
				getCloudSync().log("App started");
				callback.ResultCallback callback = new callback.ResultCallback() {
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
		ScreenDef table = (ScreenDef) screens.get("Deck Options - SubLayout Top");
		table.clear();
		table.addSection(null, null);
		table.addRow(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false, 0, null);
		table.addSection("Layouts to Show", app.translate("left: options") + "     " + app.translate("right: toggle"));
		for (Deck2 layout : (ArrayList<Deck2>) currentDeck.getSubLayouts()) {
			table.addRow(1, "SLTop Show", layout.getName(), "Bool w Right Tap", null, 0, null, null, null, false, 0, layout);
		}
		table.addSection("", null);
		table.addItem(2, "SLTop Edit Layouts", "Edit Layouts", "Button", null);
		table.addSection("", null);
		table.addItem(3, "Advanced Layout", null, "Bool", null);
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

	/**
	 * Everything is saved while the database is still open. Each cache is cleared before the
	 * close, so no cached object outlives the connection.
	 */
	public void closeDatabase() {
		saveAll();
		preferences.release();
		Deck2.clearCache();
		card.Card.clearCache();
		Category.clearCache();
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
		app.putPrefInt("StandardLeftMeans", frontSwipeLeft);
		app.putPrefInt("StandardRightMeans", frontSwipeRight);
		app.putPrefInt("StandardUpMeans", frontSwipeUp);
		app.putPrefInt("StandardDownMeans", frontSwipeDown);
		app.putPrefInt("StandardTapMeans", standardTapMeans);
		app.putPrefInt("StandardTapLeftMeans", tapLeftAction);
		app.putPrefInt("StandardTapRightMeans", tapRightAction);
		app.putPrefInt("StandardTapTopMeans", tapTopAction);
		app.putPrefInt("StandardTapBottomMeans", tapBottomAction);
		app.putPrefInt("BrowseLeftMeans", backSwipeLeft);
		app.putPrefInt("BrowseRightMeans", backSwipeRight);
		app.putPrefInt("BrowseUpMeans", backSwipeUp);
		app.putPrefInt("BrowseDownMeans", backSwipeDown);
		app.putPrefInt("BrowseTapMeans", browseTapAction);
		app.putPrefInt("BrowseTapLeftMeans", backTapLeft);
		app.putPrefInt("BrowseTapRightMeans", backTapRight);
		app.putPrefInt("BrowseTapTopMeans", backTapTop);
		app.putPrefInt("BrowseTapBottomMeans", backTapBottom);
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
			app.putPrefString("RobinUserID", partnerUserId);
			app.putPrefInt("RobinUserIDValid", partnerUserIdValid ? 1 : 0);
			app.putPrefString("RobinUserName", partnerUserName);
			app.putPrefString("RobinUserToken", partnerUserToken);
		}
		if (paidVersion) {
			app.putPrefInt("SyncLocation", syncLocation);
			app.putPrefInt("CloudSyncOn", cloudSyncOn ? 1 : 0);
			// The token is stored only in encrypted form, using syncTokenKey. It is written only
			// in the paid version, together with the other sync and backup settings.
			app.putPrefString("CloudSyncToken", AudioCodec.encode(cloudSyncToken, syncTokenKey, false));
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
		app.putPrefInt("EnableEncryptedExport", encryptedExport ? 1 : 0);
		app.putPrefInt("BtCmd_X", bluetoothCmd);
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
	public String getMultiDeckValue(table.MenuItem item) {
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
		return decksActivityCopy;
	}

    /**
     * In describeSetting this flag only chooses between the hyphenated and unhyphenated short-term
     * goal labels.
     * Setting either of the two all-decks flags makes applySetting treat the change as applying to
     * all decks.
     */
    public boolean applyToAllDecks;
    public int flagI2;
    public boolean flagR1;
    /**
     * Chooses which built-in confirmation theme name is shown when no theme name is stored.
     */
    public boolean altTheme;

    // Returns the display text for a setting's current value, or null for an unknown setting.
    public String describeSetting(final MenuItem setting, final Deck2 deck, final Deck2 defaultDeck2) {
        // listText stays null unless one of the branches below assigns it.
        String listText = null;

        // null means the global defaults from the data store apply
        final Deck2 currentD2 = DeckUtil.resolveDeck(deck, defaultDeck2, setting.getKey());

        // Each branch reads the resolved deck's options when one was found and the data store
        // defaults otherwise. Keys are compared exactly and case-sensitively against the menu item
        // key.
        if (setting.getKey().equals("Card Order")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getCardOrder();
            } else {
                index = this.getPreferences().getDefaultOptions().getCardOrder();
            }
            // 0 and any value not listed show Ordered.
            if (index == 1) {
                listText = "Random";
            } else if (index == 2) {
                // The two labels differ only by the hyphen. applyToAllDecks picks the hyphenated
                // spelling. The same choice is made for the options label further down.
                if (applyToAllDecks) {
                    listText = "Short-Term Goal / Leitner";
                } else {
                    listText = "Short Term Goal / Leitner";
                }
            } else if (index == 3) {
                listText = "Spaced Repetition";
            } else {
                listText = "Ordered";
            }

        } else if (setting.getKey().equals("Card Order Options")) {
            // Only card order 2 gets the short-term goal label. Random, Ordered, Spaced Repetition
            // and any unlisted order all show the spaced repetition settings label.
            if (currentD2.getOptions().getCardOrder() == 2) {
                // Same hyphen choice as the Card Order label, so the two entries stay spelled
                // alike.
                if (applyToAllDecks) {
                    listText = "Short-Term Goal Settings";
                } else {
                    listText = "Short Term Goal Settings";
                }
            } else {
                listText = "Spaced Repetition Settings";
            }

        } else if (setting.getKey().equals("Repeat Missed")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isRepeatMissed() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isRepeatMissed() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Show Side First")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getShowSideFirst();
            } else {
                index = this.getPreferences().getDefaultOptions().getShowSideFirst();
            }
            // 0 and any value not listed show Side 1.
            if (index == 1) {
                listText = "Side 2";
            } else if (index == 2) {
                listText = "Random";
            } else if (index == 3) {
                listText = "Alternate";
            } else {
                listText = "Side 1";
            }
        } else if (setting.getKey().equals("Stat Direction")) {
            if (currentD2 != null) {
                // The stored direction starts at 0, and the label starts at 1: stored 0 shows "1",
                // stored 2 shows "3".
                listText = "" + (currentD2.getOptions().getStatDirection(null) + 1);
            } else {
                listText = "" + (this.getPreferences().getDefaultOptions().getStatDirection(null) + 1);
            }

        } else if (setting.getKey().equals("Multiple Choice")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isMultipleChoice() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isMultipleChoice() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Max Options")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxOptions();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getMaxOptions();
            }

        } else if (setting.getKey().equals("Limit Options to Category")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getLimitOptionsToCategory();
            } else {
                index = this.getPreferences().getDefaultOptions().getLimitOptionsToCategory();
            }
            // 0 shows Off. Any other value, negative ones included, is shown as the number itself.
            if (index == 0) {
                listText = "Off";
            } else {
                listText = "" + index;
            }

        } else if (setting.getKey().equals("Next Card After Wrong")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isNextCardAfterWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isNextCardAfterWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Ignore Custom Choices")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isIgnoreCustomChoices() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isIgnoreCustomChoices() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Custom in Order")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isCustomInOrder() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isCustomInOrder() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("MC Show Detail After")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getMcShowDetailAfter();
            } else {
                index = this.getPreferences().getDefaultOptions().getMcShowDetailAfter();
            }
            // 0 and any value not listed show Off. Spell Show Detail After uses the same table.
            if (index == 1) {
                listText = "Wrong";
            } else if (index == 2) {
                listText = "Correct/Wrong";
            } else if (index == 3) {
                listText = "Correct";
            } else {
                listText = "Off";
            }
        } else if (setting.getKey().equals("MC Question Height")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getMcQuestionHeight();
            } else {
                index = this.getPreferences().getDefaultOptions().getMcQuestionHeight();
            }
            if (index == 0) {
                listText = "Default";
            } else {
                // Positive offsets get an explicit plus sign, and negative ones keep the minus
                // sign that %d prints: 2 gives "+2", -1 gives "-1". Zero never gets here because
                // it shows "Default" above.
                listText = String.format(Locale.US, "%s%d", (index > 0) ? "+" : "",
                        index);
            }

        } else if (setting.getKey().equals("MC Play Answer")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getMcPlayAnswer();
            } else {
                index = this.getPreferences().getDefaultOptions().getMcPlayAnswer();
            }
            // 1 and 2 show the side order as arrows, and 3 shows On. 0 and any other value show
            // Off.
            if (index == 1) {
                listText = "1 → 2";
            } else if (index == 2) {
                listText = "2 → 1";
            } else if (index == 3) {
                listText = "On";
            } else {
                listText = "Off";
            }

        } else if (setting.getKey().equals("Spelling")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpelling() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSpelling() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Case Sensitive")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellCaseSensitive() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSpellCaseSensitive() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Ignore Punctuation")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellIgnorePunctuation() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSpellIgnorePunctuation() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Ignore Diacritics")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellIgnoreDiacritics() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSpellIgnoreDiacritics() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Show Char Count")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellShowCharCount() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSpellShowCharCount() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Spell Clear Answer After Wrong")) {
            // the stored flag is set when clearing is switched off
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellClearAnswerAfterWrongOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }

            } else {
                if (this.getPreferences().getDefaultOptions().isSpellClearAnswerAfterWrongOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Spell Play Answer")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSpellPlayAnswer();
            } else {
                index = this.getPreferences().getDefaultOptions().getSpellPlayAnswer();
            }
            // Only 1 shows On. Every other value, 0 included, shows Off.
            if (index == 1) {
                listText = "On";
            } else {
                listText = "Off";
            }

        } else if (setting.getKey().equals("Spell Show Detail After")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSpellShowDetailAfter();
            } else {
                index = this.getPreferences().getDefaultOptions().getSpellShowDetailAfter();
            }
            if (index == 1) {
                listText = "Wrong";
            } else if (index == 2) {
                listText = "Correct/Wrong";
            } else if (index == 3) {
                listText = "Correct";
            } else {
                listText = "Off";
            }
        } else if (setting.getKey().equals("Spell Multiple Correct")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSpellMultipleCorrect() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSpellMultipleCorrect() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Spell Answer Text")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSpellAnswerText();
            } else {
                index = this.getPreferences().getDefaultOptions().getSpellAnswerText();
            }
            // Only 1 shows Side 1. 0 and every other value show Side 2, so here the fallback is
            // the opposite side from the Show Side First default.
            if (index != 1) {
                listText = "Side 2";
            } else {
                listText = "Side 1";
            }

        } else if (setting.getKey().equals("Alarm")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarm() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isAlarm() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Alarm Show Bar")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarmShowBar() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isAlarmShowBar() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Alarm Vibrate")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarmVibrate() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isAlarmVibrate() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Alarm Force Wrong")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isAlarmForceWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isAlarmForceWrong() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Alarm Delay")) {
            if (currentD2 != null) {
                // One decimal place, formatted with Locale.US so the separator is always a period
                // whatever the device locale: 2 gives "2.0", 0.75 gives "0.8". Every "%1.1f" label
                // in this method follows this rule.
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getAlarmDelay());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getAlarmDelay());
            }

        } else if (setting.getKey().equals("Timer Wait for Sound 1")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isTimerWaitForSound1() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isTimerWaitForSound1() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Timer Wait for Sound 2")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isTimerWaitForSound2() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isTimerWaitForSound2() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Timer Hide Question 1")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerHideQuestion1());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTimerHideQuestion1());
            }

        } else if (setting.getKey().equals("Timer Hide Question 2")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerHideQuestion2());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTimerHideQuestion2());

            }

        } else if (setting.getKey().equals("Timer MC Hide Answers 1")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerMcHideAnswers1());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTimerMcHideAnswers1());

            }
        } else if (setting.getKey().equals("Timer MC Hide Answers 2")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTimerMcHideAnswers2());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTimerMcHideAnswers2());

            }
        } else if (setting.getKey().equals("Quiz")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isQuiz() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isQuiz() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Quiz Card Count")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getQuizCardCount();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getQuizCardCount();
            }

        } else if (setting.getKey().equals("Quiz Time Limit")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getQuizTimeLimit();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getQuizTimeLimit();
            }
        } else if (setting.getKey().equals("Quiz Pause")) {
            // the stored flag is set when pausing is switched off
            if (currentD2 != null) {
                if (currentD2.getOptions().isQuizPauseOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isQuizPauseOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }
        } else if (setting.getKey().equals("Quiz Feedback")) {
            // the stored flag is set when feedback is switched off
            if (currentD2 != null) {
                if (currentD2.getOptions().isQuizFeedbackOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isQuizFeedbackOff() == true) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Game Speed")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getGameSpeed());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getGameSpeed());
            }

        } else if (setting.getKey().startsWith("Font Size ")) {
            // The item number is only the key's last character, so these keys must end in a single
            // digit from 1 to 9. "Font Size 2" gives num 2 and reads array element 1. The array
            // needs at least num entries; otherwise the lookup throws
            // ArrayIndexOutOfBoundsException. The same rule applies to every prefix key below.
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                final int index = currentD2.getOptions().getFontSizes()[num - 1];
                // 0 and any value not listed show Medium. The defaults branch below uses the same
                // table.
                if (index == 1) {
                    listText = "Small";
                } else if (index == 2) {
                    listText = "Large";
                } else if (index == 3) {
                    listText = "x-Large";
                } else if (index == 4) {
                    listText = "Giant";
                } else {
                    listText = "Medium";
                }
            } else {
                final int index = this.getPreferences().getDefaultOptions().getFontSizes()[num - 1];
                if (index == 1) {
                    listText = "Small";
                } else if (index == 2) {
                    listText = "Large";
                } else if (index == 3) {
                    listText = "x-Large";
                } else if (index == 4) {
                    listText = "Giant";
                } else {
                    listText = "Medium";
                }
            }

        } else if (setting.getKey().startsWith("Font Name ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                final String index = currentD2.getOptions().getFontName(num - 1);
                // A null name shows Standard. Any non-null name, even an empty one, is shown
                // exactly as stored.
                if (index == null) {
                    listText = "Standard";
                } else {
                    listText = index;
                }
            } else {
                // Same null-to-Standard rule applied to the data store defaults.
                final String index = this.getPreferences().getDefaultOptions().getFontName(num - 1);
                if (index == null) {
                    listText = "Standard";
                } else {
                    listText = index;
                }
            }

        } else if (setting.getKey().equals("Download Font Open")) {
            // A fixed label. This key has no deck or default value behind it.
            listText = "Download Font";

        } else if (setting.getKey().startsWith("Text Align ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                final int index = currentD2.getOptions().getTextAligns()[num - 1];
                // 0 and any value not listed show Auto.
                if (index == 1) {
                    listText = "Left";
                } else if (index == 2) {
                    listText = "Center";
                } else if (index == 3) {
                    listText = "Right";
                } else {
                    listText = "Auto";
                }
            } else {
                final int index = this.getPreferences().getDefaultOptions().getTextAligns()[num - 1];
                if (index == 1) {
                    listText = "Left";
                } else if (index == 2) {
                    listText = "Center";
                } else if (index == 3) {
                    listText = "Right";
                } else {
                    listText = "Auto";
                }
            }

        } else if (setting.getKey().equals("Text Vertical Align")) {
            if (currentD2 != null) {
                // Only true shows Top. False shows Auto.
                if (currentD2.getOptions().isTextVerticalAlignTop() == true) {
                    listText = "Top";
                } else {
                    listText = "Auto";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isTextVerticalAlignTop() == true) {
                    listText = "Top";
                } else {
                    listText = "Auto";
                }
            }

        } else if (setting.getKey().equals("Target Streak")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getTargetStreak();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getTargetStreak();
            }

        } else if (setting.getKey().equals("Reduce Streak")) {
            if (currentD2 != null) {
                // A stored 15 shows "to Zero". Every other value shows the number after "by", so 2
                // gives "by 2" and 0 gives "by 0".
                if (currentD2.getOptions().getReduceStreak() == 15) {
                    listText = "to Zero";
                } else {
                    listText = "by " + currentD2.getOptions().getReduceStreak();
                }
            } else {
                if (this.getPreferences().getDefaultOptions().getReduceStreak() == 15) {
                    listText = "to Zero";
                } else {
                    listText = "by " + this.getPreferences().getDefaultOptions().getReduceStreak();
                }
            }

        } else if (setting.getKey().equals("Remove After Reach Goal")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isRemoveAfterReachGoal() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isRemoveAfterReachGoal() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Goal Max Cards in Round")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getGoalMaxCardsInRound();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getGoalMaxCardsInRound();
            }
        } else if (setting.getKey().equals("Goal Min Cards in Set")) {
            if (currentD2 != null) {
                // 0 shows All rather than a count. Any other value shows the number.
                if (currentD2.getOptions().getGoalMinCardsInSet() == 0) {
                    listText = "All";
                } else {
                    listText = "" + currentD2.getOptions().getGoalMinCardsInSet();
                }
            } else {
                if (this.getPreferences().getDefaultOptions().getGoalMinCardsInSet() == 0) {
                    listText = "All";
                } else {
                    listText = "" + this.getPreferences().getDefaultOptions().getGoalMinCardsInSet();
                }
            }

        } else if (setting.getKey().equals("Goal New Cards Shown")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isGoalNewCardsRandom() == false) {
                    listText = "In Order";
                } else {
                    listText = "Random";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isGoalNewCardsRandom() == false) {
                    listText = "In Order";
                } else {
                    listText = "Random";
                }
            }

        } else if (setting.getKey().equals("Flash Goal Bars")) {
            if (currentD2 != null) {
                // 0 shows "on Left" and 1 shows "on Right". Any other value, negatives included,
                // shows Off.
                if (currentD2.getOptions().getFlashGoalBars() == 0) {
                    listText = "on Left";
                } else if (currentD2.getOptions().getFlashGoalBars() == 1) {
                    listText = "on Right";
                } else {
                    listText = "Off";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().getFlashGoalBars() == 0) {
                    listText = "on Left";
                } else if (this.getPreferences().getDefaultOptions().getFlashGoalBars() == 1) {
                    listText = "on Right";
                } else {
                    listText = "Off";
                }
            }

        } else if (setting.getKey().equals("Goal Show Intro")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isGoalShowIntro() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isGoalShowIntro() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Cards Become New")) {
            if (currentD2 != null) {
                // 1 and 2 have their own labels. 0 and any other value show the combined label.
                if (currentD2.getOptions().getCardsBecomeNew() == 1) {
                    listText = "In Order";
                } else if (currentD2.getOptions().getCardsBecomeNew() == 2) {
                    listText = "Random";
                } else {
                    listText = "In Order + Random";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().getCardsBecomeNew() == 1) {
                    listText = "In Order";
                } else if (this.getPreferences().getDefaultOptions().getCardsBecomeNew() == 2) {
                    listText = "Random";
                } else {
                    listText = "In Order + Random";
                }
            }

        } else if (setting.getKey().equals("Due Cards Priority")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().getDueCardsPriority() == 1) {
                    listText = "Oldest Due";
                } else if (currentD2.getOptions().getDueCardsPriority() == 2) {
                    listText = "High Interval";
                } else if (currentD2.getOptions().getDueCardsPriority() != 3) {
                    listText = "Low Interval";
                } else {
                    listText = "Random";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().getDueCardsPriority() == 1) {
                    listText = "Oldest Due";
                } else if (this.getPreferences().getDefaultOptions().getDueCardsPriority() == 2) {
                    // Same mapping as the deck branch above: only exactly 3 shows Random, and 0 or
                    // any unlisted value shows Low Interval.
                    listText = "High Interval";
                } else if (this.getPreferences().getDefaultOptions().getDueCardsPriority() != 3) {
                    listText = "Low Interval";
                } else {
                    listText = "Random";
                }
            }

        } else if (setting.getKey().equals("Late Review Adjustment")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isLateReviewAdjustment() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isLateReviewAdjustment() == false) {
                    listText = "No";
                } else {
                    listText = "Yes";
                }
            }

        } else if (setting.getKey().equals("Max New Cards")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxNewCards();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getMaxNewCards();
            }
        } else if (setting.getKey().equals("New to Active After")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getNewToActiveAfter();
            } else {
                index = this.getPreferences().getDefaultOptions().getNewToActiveAfter();
            }
            // The count is followed by a fixed word, so 3 gives "3 Correct". The same text is used
            // whether the value comes from the deck or from the defaults.
            listText = String.format(Locale.US, "%d Correct", index);

        } else if (setting.getKey().equals("Max Cards in Round")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxCardsInRound();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getMaxCardsInRound();
            }
        } else if (setting.getKey().equals("SR Repeat Missed")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSrRepeatMissed();
            } else {
                index = this.getPreferences().getDefaultOptions().getSrRepeatMissed();
            }
            // 7 shows Off. 0, 5, 6 and any other unlisted value show "Next Round", so the default
            // here is not Off.
            if (index == 1) {
                listText = "2 minutes";
            } else if (index == 2) {
                listText = "15 minutes";
            } else if (index == 3) {
                listText = "1 hour";
            } else if (index == 4) {
                listText = "8 hours";
            } else if (index == 7) {
                listText = "Off";
            } else {
                listText = "Next Round";
            }

        } else if (setting.getKey().equals("Postpone Due Until")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getPostponeDueUntil();
            } else {
                index = this.getPreferences().getDefaultOptions().getPostponeDueUntil();
            }
            // The stored value is read as an hour from 0 to 24. 0 shows Off, 12 shows Noon and 24
            // shows Midnight. 1 to 11 show "N am". Values above 12 have 12 subtracted and show
            // "pm", so 15 gives "3 pm" and 23 gives "11 pm".
            if (index == 0) {
                listText = "Off";
            } else if (index == 12) {
                listText = "Noon";
            } else if (index == 24) {
                listText = "Midnight";
            } else if (index < 12) {
                // 0 and 12 are caught above, so this branch only formats 1 to 11, and any negative
                // value.
                listText = String.format(Locale.US, "%d am", index);
            } else {
                listText = String.format(Locale.US, "%d pm", index - 12);
            }

        } else if (setting.getKey().equals("First Interval After Correct")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getFirstIntervalAfterCorrect();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getFirstIntervalAfterCorrect();
            }
        } else if (setting.getKey().equals("First Interval After Strong")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getFirstIntervalAfterStrong();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getFirstIntervalAfterStrong();
            }

        } else if (setting.getKey().equals("Minimum Interval")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMinimumInterval();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getMinimumInterval();
            }

        } else if (setting.getKey().equals("Maximum Interval")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaximumInterval();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getMaximumInterval();
            }

        } else if (setting.getKey().equals("Target Interval")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getTargetInterval();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getTargetInterval();
            }

        } else if (setting.getKey().equals("Max Interval After Wrong")) {
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getMaxIntervalAfterWrong();
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getMaxIntervalAfterWrong();
            }

        } else if (setting.getKey().equals("Wrong Interval Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getWrongIntervalFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getWrongIntervalFactor());
            }

        } else if (setting.getKey().equals("Correct Interval Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getCorrectIntervalFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getCorrectIntervalFactor());
            }

        } else if (setting.getKey().equals("Strong Interval Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getStrongIntervalFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getStrongIntervalFactor());
            }

        } else if (setting.getKey().equals("Early Correct Factor")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getEarlyCorrectFactor());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getEarlyCorrectFactor());
            }

        } else if (setting.getKey().startsWith("Play Count ")) {
            // The stored count is shown as is. The array must hold at least num entries.
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));

            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getPlayCounts()[num - 1];
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getPlayCounts()[num - 1];
            }
        } else if (setting.getKey().startsWith("Play Delay ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                listText = "" + currentD2.getOptions().getPlayDelays()[num - 1];
            } else {
                listText = "" + this.getPreferences().getDefaultOptions().getPlayDelays()[num - 1];
            }

        } else if (setting.getKey().startsWith("Volume ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            if (currentD2 != null) {
                // The array element becomes text through string concatenation, so it prints as
                // that type's default string form.
                listText = currentD2.getOptions().getVolumes()[num - 1] + "";
            } else {
                listText = this.getPreferences().getDefaultOptions().getVolumes()[num - 1] + "";
            }

        } else if (setting.getKey().equals("Sound Auto Play")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSoundAutoPlay() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSoundAutoPlay() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().equals("Sound Allow Pause")) {
            if (currentD2 != null) {
                if (currentD2.getOptions().isSoundAllowPause() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isSoundAllowPause() == false) {
                    listText = "Off";
                } else {
                    listText = "On";
                }
            }

        } else if (setting.getKey().startsWith("Slideshow Delay ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSlideshowDelays()[num - 1];
            } else {
                index = this.getPreferences().getDefaultOptions().getSlideshowDelays()[num - 1];
            }
            // A stored 50 displays "0.5". Every other value displays as its plain integer, so 2
            // gives "2" and 0 gives "0".
            if (index == 50) {
                listText = "0.5";
            } else {
                listText = index + "";
            }
        } else if (setting.getKey().startsWith("Slide Delay After Sound Sec ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSlideDelayAfterSoundSec()[num - 1];
            } else {
                index = this.getPreferences().getDefaultOptions().getSlideDelayAfterSoundSec()[num - 1];
            }
            // The raw stored number is shown with no unit. The percentage variant below does the
            // same.
            listText = index + "";

        } else if (setting.getKey().startsWith("Slide Delay After Sound Perc ")) {
            final int num = app.parseInt(setting.getKey().substring(setting.getKey().length() - 1));
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getSlideDelayAfterSoundPerc()[num - 1];
            } else {
                index = this.getPreferences().getDefaultOptions().getSlideDelayAfterSoundPerc()[num - 1];
            }
            listText = index + "";

        } else if (setting.getKey().equals("Card Theme")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getCardTheme();
            } else {
                index = this.getPreferences().getDefaultOptions().getCardTheme();
            }
            // The label is the name of the theme whose id is stored (the first theme when none is).
            // No index mapping is done here.
            listText = Deck.load(index).getName();

        } else if (setting.getKey().equals("Show Footer")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getShowFooter();
            } else {
                index = this.getPreferences().getDefaultOptions().getShowFooter();
            }

            // 0 and any value not listed show None.
            if (index == 1) {
                listText = "Deck Name";
            } else if (index == 2) {
                listText = "Source Deck Name";
            } else if (index == 3) {
                listText = "Category 1";
            } else if (index == 4) {
                listText = "Category 2";
            } else {
                listText = "None";
            }

        } else if (setting.getKey().equals("Confirmation Play")) {
            int index;
            if (currentD2 != null) {
                index = currentD2.getOptions().getConfirmationPlay();
            } else {
                index = this.getPreferences().getDefaultOptions().getConfirmationPlay();
            }
            // 0 and any value not listed show No.
            if (index == 1) {
                listText = "Always";
            } else if (index == 2) {
                listText = "If Auto Play";
            } else {
                listText = "No";
            }

        } else if (setting.getKey().equals("Confirmation Theme")) {
            if (currentD2 != null) {

                // An empty stored theme shows a built-in name instead of a blank entry. altTheme
                // picks which built-in name appears. A non-empty stored name is shown exactly as
                // stored.
                if (currentD2.getOptions().getConfirmationTheme().equals("")) {
                    if (altTheme) {
                        listText = "Japan";
                    } else {
                        listText = "Guitar";
                    }
                } else {
                    listText = currentD2.getOptions().getConfirmationTheme();
                }
            } else {
                // Same rule for the data store defaults: empty shows the built-in name chosen by
                // altTheme.
                if (this.getPreferences().getDefaultOptions().getConfirmationTheme().equals("")) {
                    if (altTheme) {
                        listText = "Japan";
                    } else {
                        listText = "Guitar";
                    }
                } else {
                    listText = this.getPreferences().getDefaultOptions().getConfirmationTheme();
                }
            }

        } else if (setting.getKey().equals("Confirmation Volume")) {
            if (currentD2 != null) {
                // The stored number is shown as a percentage string, so 80 gives "80%". No range
                // check is made here.
                listText = currentD2.getOptions().getConfirmationVolume() + "%";
            } else {
                listText = this.getPreferences().getDefaultOptions().getConfirmationVolume() + "%";
            }

        } else if (setting.getKey().equals("TTS Alternate Text")) {
            if (currentD2 != null) {
                // 1 shows square brackets and 2 shows curly braces. 0 and any other value show
                // Off.
                if (currentD2.getOptions().getTtsAlternateText() == 1) {
                    listText = "Inside [ ]";
                } else if (currentD2.getOptions().getTtsAlternateText() == 2) {
                    listText = "Inside { }";
                } else {
                    listText = "Off";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().getTtsAlternateText() == 1) {
                    listText = "Inside [ ]";
                } else if (this.getPreferences().getDefaultOptions().getTtsAlternateText() == 2) {
                    listText = "Inside { }";
                } else {
                    listText = "Off";
                }
            }

        } else if (setting.getKey().equals("TTS Ignore Text in Paren")) {
            if (currentD2 != null) {
                // The branch order is the reverse of the other boolean keys: true is tested first
                // and shows Yes.
                if (currentD2.getOptions().isTtsIgnoreTextInParen() == true) {
                    listText = "Yes";
                } else {
                    listText = "No";
                }
            } else {
                if (this.getPreferences().getDefaultOptions().isTtsIgnoreTextInParen() == true) {
                    listText = "Yes";
                } else {
                    listText = "No";
                }
            }

        } else if (setting.getKey().equals("TTS Pause TwoSpace")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTtsPauseTwoSpace());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTtsPauseTwoSpace());
            }

        } else if (setting.getKey().equals("TTS Pause Period")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTtsPausePeriod());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTtsPausePeriod());
            }

        } else if (setting.getKey().equals("TTS Pause Newline")) {
            if (currentD2 != null) {
                listText = String.format(Locale.US, "%1.1f", currentD2.getOptions().getTtsPauseNewline());
            } else {
                listText = String.format(Locale.US, "%1.1f", this.getPreferences().getDefaultOptions().getTtsPauseNewline());
            }

        } else if (setting.getKey().equals("TTS Speed")) {
            if (currentD2 != null) {
                // Only the first entry of the speed array is shown, with a plus sign on positive
                // values: 3 gives "+3", -2 gives "-2", 0 gives "0". With no resolved deck this key
                // shows an empty string instead of reading the data store defaults as the other
                // keys do.
                final int index = currentD2.getOptions().getTtsSpeeds()[0];
                listText = String.format(Locale.US, "%s%d", (index > 0) ? "+" : "", index);
            } else {
                listText = "";
            }

        }

        // The result is null when the key matched no branch, so callers must handle a null label.
        return listText;

    }

	public Deck2 studyDeck;

	private Deck2 deck;

	public Deck2 getDeck() {
		return deck;
	}

	public SQLiteDatabase getDatabase2() {
		return database;
	}

	private ArrayList cardsPending;

	/**
	 * Returns the option labels for a settings menu item, chosen by its name, or null when the
	 * name is not recognised. The first matching branch wins, so order matters: the basicMode
	 * "Show Side First" case must stay ahead of the general one, and the startsWith checks cover
	 * whole families of names, such as every "Font Size " item.
	 */
	public ArrayList listOptions(MenuItem newItem) {
		String itemName = newItem.getName();

		ArrayList list;

		if (itemName.equals("Card Order")) {
			// applyToAllDecks2 is checked before applyToAllDecks. "Spaced Repetition" is offered
			// only when neither flag is set and the data store reports it available; otherwise the
			// list stops after the first two or three entries.
			if (applyToAllDecks2)
				return app.makeList("Ordered", "Random", "Short Term Goal / Leitner");
			else if (applyToAllDecks)
				return app.makeList("Ordered", "Random", "Short-Term Goal / Leitner");
			else if (getPreferences().isSpacedRepetitionAvailable())
				return app.makeList("Ordered", "Random", "Short Term Goal / Leitner", "Spaced Repetition");
			else
				return app.makeList("Ordered", "Random");
		}
		else if (itemName.equals("Show Streak")) {
			// studyDeck must be set before any of the streak, interval or review-count items are
			// listed. Both variants have ten entries with "All" first, so flipping the flag keeps
			// positions aligned.
			if (!studyDeck.getOptions().isShowStreakAbove())
				return app.makeList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
			else
				return app.makeList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
		}
		else if (itemName.equals("Other Streak")) {
			if (!studyDeck.getOptions().isOtherStreakAbove())
				return app.makeList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
			else
				return app.makeList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
		}
		else if (itemName.equals("Show Interval")) {
			// Both interval variants have nine entries and share their first three, "All",
			// "Pending / New" and "Active"; only the thresholds change direction.
			if (!studyDeck.getOptions().isShowIntervalAbove())
				return app.makeList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days", "≤ 30 days", "≤ 60 days");
			else
				return app.makeList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days", "> 30 days", "> 60 days");
		}
		else if (itemName.equals("Other Interval")) {
			if (!studyDeck.getOptions().isOtherIntervalAbove())
				return app.makeList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days", "≤ 30 days", "≤ 60 days");
			else
				return app.makeList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days", "> 30 days", "> 60 days");
		}
		else if (itemName.equals("Show Percent Correct"))
			return app.makeList("All", "= 0%", "≤ 10%", "≤ 20%", "≤ 30%", "≤ 40%", "≤ 50%", "≤ 60%", "≤ 70%", "≤ 80%", "≤ 90%");
		else if (itemName.equals("Show Excluded"))
			return app.makeList("All", "Hide Excluded", "Excluded Only");
		else if (itemName.equals("Show Flagged"))
			return app.makeList("All", "Hide Flagged", "Flagged Only");
		else if (itemName.equals("Show Review Count"))
			if (!studyDeck.getOptions().isShowReviewCountBelow())
				return app.makeList("All", "Hide Answered", "Answered Only", "≥ 2", "≥ 3", "≥ 4", "≥ 5", "≥ 6", "≥ 7", "≥ 8");
			else
				return app.makeList("All", "Hide Answered", "Answered Only", "< 2", "< 3", "< 4", "< 5", "< 6", "< 7", "< 8");
		else if (itemName.equals("Other Statistics Set"))
			return app.makeList("1", "2", "3", "4");
		else if (itemName.equals("Category And / Or"))
			return app.makeList("And", "Or");
		else if (itemName.startsWith("Cat X And / Or"))
			return app.makeList("And", "Or");
		else if (itemName.equals("Show Excluded Old"))
			return app.makeList("No", "Yes", "Excluded Only");
		else if (itemName.equals("Show Known"))
			return app.makeList("Unknown Cards", "All Cards", "Known Cards");
		else if (itemName.equals("Repeat Missed"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Show Side First") && basicMode)
			return app.makeList("Side 1", "Side 2");
		else if (itemName.equals("Show Side First"))
			return app.makeList("Side 1", "Side 2", "Random", "Alternate");
		else if (itemName.equals("Stat Direction"))
			return app.makeList("1", "2", "3", "4");
		else if (itemName.equals("Sound Auto Play"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Sound Allow Pause"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Multiple Choice"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Max Options"))
			return app.makeList("2", "3", "4", "5");
		else if (itemName.equals("Limit Options to Category"))
			return app.makeList("Off", "1", "2", "3", "4");
		else if (itemName.equals("Next Card After Wrong"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Ignore Custom Choices"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Custom in Order"))
			return app.makeList("Off", "On");
		else if (itemName.equals("MC Show Detail After"))
			return app.makeList("Off", "Correct", "Wrong", "Correct/Wrong");
		else if (itemName.equals("MC Question Height"))
			return app.makeList("-2", "-1", "Default", "+1", "+2", "+3", "+4", "+5");
		else if (itemName.equals("MC Play Answer"))
			return app.makeList("Off", "On", "1 → 2", "2 → 1");
		else if (itemName.equals("Spelling"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Case Sensitive"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Ignore Punctuation"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Ignore Diacritics"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Show Char Count"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Clear Answer After Wrong"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Play Answer"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Show Detail After"))
			return app.makeList("Off", "Correct", "Wrong", "Correct/Wrong");
		else if (itemName.equals("Spell Multiple Correct"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Answer Text"))
			return app.makeList("Side 2", "Side 1");
		else if (itemName.equals("Alarm"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Alarm Show Bar"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Alarm Vibrate"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Alarm Force Wrong"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Timer Wait for Sound 1"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Timer Wait for Sound 2"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Quiz"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Quiz Pause"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Quiz Feedback"))
			return app.makeList("Off", "On");
		else if (itemName.startsWith("Font Size ")) {
			// Any of the three flags cuts the list to three sizes. Those three keep the same
			// positions as in the full list.
			if (applyToAllDecks2 || basicMode || applyToAllDecks)
				return app.makeList("Small", "Medium", "Large");
			else
				return app.makeList("Small", "Medium", "Large", "x-Large", "Giant");
		}
		else if (itemName.startsWith("Font Name")) {
			// This list is extended in place below, so it relies on makeList returning a list that
			// can be modified.
			list = app.makeList("Standard", "Serif", "Monospace");

			// With no pending entries only the three standard fonts are offered. Extra entries are
			// always appended, so the first three positions never change.
			if (cardsPending != null)
				list.addAll(cardsPending);

			return list;
		}
		else if (itemName.startsWith("Text Align ")) {
			// Outside basicMode all four alignments are offered; in basicMode only "Auto" and
			// "Left", at the same positions.
			if (!basicMode)
				return app.makeList("Auto", "Left", "Center", "Right");
			else
				return app.makeList("Auto", "Left");
		}
		else if (itemName.equals("Swipe Next Means"))
			return app.makeList("Correct", "Wrong", "Disabled");
		else if (itemName.equals("Swipe Back Means"))
			return app.makeList("Undo", "Wrong");
		else if (itemName.equals("Tap to Flip / Slide"))
			return app.makeList("Off", "Flip Only", "Flip + Slide");
		else if (itemName.startsWith("Gesture Standard"))
			return app.makeList("Wrong", "Correct", "Strong Correct", "Undo", "Flip", "Flip Up", "Flip + Slide", "N/A");
        else if (itemName.startsWith("Gesture Browse"))
            return app.makeList("Next", "Previous", "Flip", "Flip Up", "Flip + Slide", "N/A");
		else if (itemName.equals("BtCmd_X"))
			return app.makeList("Back", "Flip");
		else if (itemName.equals("Play Button Location"))
			return app.makeList("Center", "Left", "Right");
		else if (itemName.equals("Swipe Sensitivity"))
			return app.makeList("Standard", "Low", "Swipe Off");
		else if (itemName.equals("Flip Style"))
			return app.makeList("Flip", "1-Step Fade", "2-Step Fade");
		else if (itemName.equals("Slide Style"))
			return app.makeList("Slide", "1-Step Fade", "2-Step Fade");
		else if (itemName.equals("Flip Speed") || itemName.equals("Slide Speed")) {
			// Flip Speed and Slide Speed share one list. The shorter list drops "Slow", so
			// "Standard" sits at position 0 there but at position 1 in the full list. Code that
			// stores the position must know which list was shown.
			if (applyToAllDecks2 || applyToAllDecks)
				return app.makeList("Standard", "Fast", "Very Fast");
			else
				return app.makeList("Slow", "Standard", "Fast", "Very Fast", "Animation Off");
		}
		else if (itemName.equals("Show Footer"))
			return app.makeList("None", "Deck Name", "Source Deck Name", "Category 1", "Category 2");
		else if (itemName.equals("Auto Shut-Off"))
			return app.makeList("Disabled", "5 minutes", "10 minutes", "20 minutes", "30 minutes", "45 minutes", "60 minutes", "90 minutes");
		else if (itemName.equals("Pen Width"))
			return app.makeList("Thin", "Medium", "Thick");
		else if (itemName.equals("Paint Background"))
			return app.makeList("Off", "Light", "Medium", "Strong");
		else if (itemName.equals("First Day of Week"))
			return app.makeList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");
		else if (itemName.equals("Target Streak"))
			return app.makeList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
		else if (itemName.equals("Reduce Streak"))
			return app.makeList("to Zero", "by 0", "by 1", "by 2", "by 3", "by 4", "by 5", "by 6", "by 7", "by 8");
		else if (itemName.equals("Remove After Reach Goal"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Goal Max Cards in Round"))
			return app.makeList("5", "10", "15", "20", "25", "30");
		else if (itemName.equals("Goal Min Cards in Set"))
			return app.makeList("1", "5", "10", "15", "20", "25", "30", "All");
		else if (itemName.equals("Goal New Cards Shown"))
			return app.makeList("In Order", "Random");
		else if (itemName.equals("Flash Goal Bars"))
			return app.makeList("on Left", "on Right", "Off");
		else if (itemName.equals("Goal Show Intro"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Cards Become New"))
			return app.makeList("In Order + Random", "In Order", "Random");
		else if (itemName.equals("Due Cards Priority"))
			return app.makeList("Low Interval", "High Interval", "Oldest Due", "Random");
		else if (itemName.equals("Late Review Adjustment"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("New to Active After"))
			return app.makeList("1 Correct", "2 Correct", "3 Correct", "4 Correct", "5 Correct");
		else if (itemName.equals("Max Cards in Round"))
			return app.makeList("5", "10", "15", "20", "25", "30", "All");
		else if (itemName.equals("SR Repeat Missed"))
			return app.makeList("Next Round", "2 minutes", "15 minutes", "1 hour", "8 hours", "Off");
		else if (itemName.equals("Postpone Due Until"))
			return app.makeList("Off", "1 am", "2 am", "3 am", "4 am", "5 am", "6 am", "7 am", "8 am", "9 am", "10 am", "11 am", "Noon", "1 pm", "2 pm", "3 pm", "4 pm", "5 pm", "6 pm", "7 pm", "8 pm", "9 pm", "10 pm", "11 pm", "Midnight");
		else if (itemName.equals("Confirmation Play"))
			return app.makeList("No", "Always", "If Auto Play");
		else if (itemName.equals("Confirmation Theme"))
			return !altTheme ? app.makeList("Guitar") : app.makeList("Japan");
		else if (itemName.equals("Confirmation Volume"))
			return app.makeList("20%", "40%", "60%", "80%", "100%");
		else if (itemName.equals("Text Vertical Align"))
			return app.makeList("Auto", "Top");
		else if (itemName.equals("TTS Alternate Text"))
			return app.makeList("Off", "Inside [ ]", "Inside { }");
		else if (itemName.equals("TTS Ignore Text in Paren"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Media Deck")) {
			// "None" always comes first and deck names follow, so position 0 means no media deck.
			list = new ArrayList();
			list.add("None");

			// The result can be empty, in which case only "None" is offered.
			ArrayList cardCompareDecks = Deck2.filterDecks(decks, true, false, false);

			// every deck except the current one can serve as the media deck
			for (Object obj : cardCompareDecks) {
				// This local deck hides the deck field for the rest of the loop.
				Deck2 deck = (Deck2) obj;
				// Decks are matched by id, not by reference. currentDeck is dereferenced once per
				// candidate, so it must be set whenever the filtered list is not empty.
				if (deck.getId() != currentDeck.getId())
					list.add(deck.getName());
			}

			return list;
		}
		else if (itemName.equals("Tocfl Trad Simp"))
			return app.makeList("Simplified", "Traditional", "Simplified + Trad.", "Trad. + Simplified");
		else if (itemName.equals("Tocfl Location Exam"))
			return app.makeList("China / HSK", "Taiwan / TOCFL");
		else if (itemName.equals("TTS Speed"))
			return app.makeList("-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5");
		else {
			// Unknown names are logged and give null rather than an empty list, so callers must
			// check for null before using the result.
			app.logError("Unknown item name in screenGetList: " + itemName);
			return null;
		}
	}

	private Activity activity2;
	public String feedbackComment, linkedUserId, linkedUserName;
	public double elapsedSeconds;
	public LayoutMetrics auxDeckList, auxDeckList2;
	private boolean clearFlag;
	private ArrayList dirtyCategories;

	/**
	 * Maps a settings menu key to the text shown beside it. Most per-side and per-deck entries
	 * read the active deck, while deck-editing entries read currentDeck and filter entries read
	 * studyDeck. "About" and unknown keys return null.
	 */
	public String getItemValue(MenuItem mi) {
		int number;
		// This is the active deck, used for per-side option arrays. The side counts below come
		// from currentDeck instead.
		Deck2 deck = getActiveDeck();
		String str = mi.getKey();

		if(str.equals("Card Theme")) {
			return getDeckHash(MenuItem.fromKey("Card Theme"));
		}

		if(str.equals("App Theme")) {
			return getSettings().getAppTheme().getName();
		}

		// Gesture keys end with the gesture; the stored value is the action code
		if(str.startsWith("Gesture Standard")) {
			// The "Tap ..." suffixes must be tested before the bare directions, because "Tap Left"
			// also ends with "Left".
			if(str.endsWith("Tap Left")) {
				// Standard-mode action codes are read from these fields, one per gesture suffix.
				// Changing which field a suffix reads changes what the menu shows for that
				// gesture.
				number = tapLeftAction;
			} else if(str.endsWith("Tap Right")) {
				number = tapRightAction;
			} else if(str.endsWith("Tap Top")) {
				number = tapTopAction;
			} else if(str.endsWith("Tap Bottom")) {
				number = tapBottomAction;
			} else if(str.endsWith("Left")) {
				number = frontSwipeLeft;
			} else if(str.endsWith("Right")) {
				number = frontSwipeRight;
			} else if(str.endsWith("Up")) {
				number = frontSwipeUp;
			} else if(str.endsWith("Down")) {
				number = frontSwipeDown;
			} else if(str.endsWith("Tap")) {
				number = standardTapMeans;
			} else {
				// A key with no recognised suffix gets code 0, which shows as "N/A".
				number = 0;
			}

			// Standard mode uses codes 1 to 7. Any other stored value shows "N/A".
			if(number == 1) {
				return "Wrong";
			} else if(number == 2) {
				return "Correct";
			} else if(number == 3) {
				return "Strong Correct";
			} else if(number == 4) {
				return "Undo";
			} else if(number == 5) {
				return "Flip";
			} else if(number == 6) {
				return "Flip Up";
			} else if(number == 7) {
				return "Flip + Slide";
			} else {
				return "N/A";
			}
		} else if(str.startsWith("Gesture Browse")) {
			// Same suffix order as the standard branch, for the same reason.
			if(str.endsWith("Tap Left")) {
				number = backTapLeft;
			} else if(str.endsWith("Tap Right")) {
				number = backTapRight;
			} else if(str.endsWith("Tap Top")) {
				number = backTapTop;
			} else if(str.endsWith("Tap Bottom")) {
				number = backTapBottom;
			} else if(str.endsWith("Left")) {
				number = backSwipeLeft;
			} else if(str.endsWith("Right")) {
				number = backSwipeRight;
			} else if(str.endsWith("Up")) {
				number = backSwipeUp;
			} else if(str.endsWith("Down")) {
				number = backSwipeDown;
			} else if(str.endsWith("Tap")) {
				number = browseTapAction;
			} else {
				number = 0;
			}

			// Browse mode uses codes 5 to 9. Codes 1 to 4 are study actions and show "N/A" here.
			if(number == 9) {
				return "Previous";
			} else if(number == 8) {
				return "Next";
			} else if(number == 5) {
				return "Flip";
			} else if(number == 6) {
				return "Flip Up";
			} else if(number == 7) {
				return "Flip + Slide";
			} else {
				return "N/A";
			}
		} else if(str.equals("Play Button Location")) {
			// Any location other than 1 or 2, including 0, shows as "Center".
			if(getSettings().getPlayButtonLocation() == 1) {
				return "Left";
			} else if(getSettings().getPlayButtonLocation() == 2) {
				return "Right";
			} else {
				return "Center";
			}
		} else if(str.equals("Swipe Sensitivity")) {
			// Values other than 1 and 2 show "Standard".
			if(swipeSensitivity == 1) {
				return "Low";
			} else if(swipeSensitivity == 2) {
				return "Swipe Off";
			} else {
				return "Standard";
			}
		} else if(str.equals("DeckListShowCardCount")) {
			return getSettings().isDeckListShowCardCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowComboCardCount")) {
			return getSettings().isDeckListShowComboCardCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowComboDeckCount")) {
			return getSettings().isDeckListShowComboDeckCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowFolderDeckCount")) {
			return getSettings().isDeckListShowFolderDeckCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowGoalProgPerc")) {
			return getSettings().isDeckListShowGoalProgPerc() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRCardCount")) {
			// The stored flag is a "hide" flag, so it is inverted to answer a "Show" item. The
			// same holds for the Notes, More Info, Double-Tap, Paint Undo and Paint Eraser items.
			return !getSettings().isDeckListHideSRCardCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRDueCount")) {
			return getSettings().isDeckListShowSRDueCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRNewCount")) {
			return getSettings().isDeckListShowSRNewCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRProgPerc")) {
			return getSettings().isDeckListShowSRProgPerc() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRProgScore")) {
			return getSettings().isDeckListShowSRProgScore() ? "YES" : "NO";
		} else if(str.equals("Zoom Factor")) {
			// Zoom is stored as a whole percent and shown as a float factor. For example, 150 /
			// 100f gives "1.5" and 100 gives "1.0".
			return zoomFactor / 100f + "";
		} else if(str.equals("Keyboard Height %")) {
			return keyboardHeightPercent + "";
		} else if(str.equals("MouseAltControl")) {
			return mouseAltControl ? "YES" : "NO";
		} else if(str.equals("BtCmd_X")) {
			return bluetoothCmd == 1 ? "Flip" : "Back";
		} else if(str.equals("Flash Top Icons")) {
			return getSettings().isFlashTopIcons() ? "YES" : "NO";
		} else if(str.equals("Show Statistics")) {
			return getSettings().isShowStatistics() ? "YES" : "NO";
		} else if(str.equals("Show Icons")) {
			return getSettings().isShowIcons() ? "YES" : "NO";
		} else if(str.equals("Enable Hidden Icons")) {
			return getSettings().isHiddenIconsEnabled() ? "YES" : "NO";
		} else if(str.equals("Show Flag Icon")) {
			return getSettings().isShowFlagIcon() ? "YES" : "NO";
		} else if(str.equals("Show Notes Icon")) {
			return !getSettings().isHideNotesIcon() ? "YES" : "NO";
		} else if(str.equals("Show More Info Icon")) {
			return !getSettings().isHideMoreInfoIcon() ? "YES" : "NO";
		} else if(str.equals("Show Summary Screen")) {
			return getSettings().isShowSummaryScreen() ? "YES" : "NO";
		} else if(str.equals("Flash Correct/Wrong")) {
			return getSettings().isFlashCorrectWrong() ? "YES" : "NO";
		} else if(str.equals("Hold to Zoom")) {
			return getSettings().isHoldToZoom() ? "YES" : "NO";
		} else if(str.equals("Hold to Exit Zoom")) {
			return getSettings().isHoldToExitZoom() ? "YES" : "NO";
		} else if(str.equals("Enable Encrypted Export")) {
			return encryptedExport ? "YES" : "NO";
		} else if(str.equals("Picture Above Text")) {
			return pictureAboveText ? "YES" : "NO";
		} else if(str.equals("Auto Play Video")) {
			return autoPlayVideo ? "YES" : "NO";
		} else if(str.equals("Show Status Bar")) {
			return getSettings().isShowStatusBar() ? "YES" : "NO";
		} else if(str.equals("Minimum Font Size")) {
			return getSettings().getMinimumFontSize() + "";
		} else if(str.equals("Card Flip Animation")) {
			// Style 0 is the flip animation, so only 0 answers "YES". "Flip Style Toggle" reads
			// the same value.
			return getSettings().getFlipStyle() == 0 ? "YES" : "NO";
		} else if(str.equals("Flip Style")) {
			if(getSettings().getFlipStyle() == 1) {
				return "1-Step Fade";
			} else if(getSettings().getFlipStyle() == 2) {
				return "2-Step Fade";
			} else {
				return "Flip";
			}
		} else if(str.equals("Flip Style Toggle")) {
			return getSettings().getFlipStyle() == 0 ? "YES" : "NO";
		} else if(str.equals("Slide Style")) {
			if(getSettings().getSlideStyle() == 1) {
				return "1-Step Fade";
			} else if(getSettings().getSlideStyle() == 2) {
				return "2-Step Fade";
			} else {
				return "Slide";
			}
		} else if(str.equals("Flip Speed")) {
			if(getSettings().getFlipSpeed() == 1) {
				return "Fast";
			} else if(getSettings().getFlipSpeed() == 2) {
				return "Very Fast";
			} else if(getSettings().getFlipSpeed() == 3) {
				return "Animation Off";
			} else if(getSettings().getFlipSpeed() == 4) {
				return "Slow";
			} else {
				// Codes are not in speed order: 4 is Slow and 0 or unknown is Standard. The same
				// mapping applies to Slide Speed.
				return "Standard";
			}
		} else if(str.equals("Slide Speed")) {
			if(getSettings().getSlideSpeed() == 1) {
				return "Fast";
			} else if(getSettings().getSlideSpeed() == 2) {
				return "Very Fast";
			} else if(getSettings().getSlideSpeed() == 3) {
				return "Animation Off";
			} else if(getSettings().getSlideSpeed() == 4) {
				return "Slow";
			} else {
				return "Standard";
			}
		} else if(str.equals("Lock Orientation")) {
			return lockOrientation != 0 ? "YES" : "NO";
		} else if(str.equals("Auto Play Sound")) {
			return getSettings().isAutoPlaySound() ? "YES" : "NO";
		} else if(str.equals("Enable Double-Tap")) {
			return !getSettings().isDoubleTapDisabled() ? "YES" : "NO";
		} else if(str.equals("Auto Correct")) {
			return getSettings().isAutoCorrect() ? "YES" : "NO";
		} else if(str.equals("Auto Capitalize")) {
			return getSettings().isAutoCapitalize() ? "YES" : "NO";
		} else if(str.equals("Copy to Pasteboard")) {
			return getSettings().isCopyToPasteboard() ? "YES" : "NO";
		} else if(str.equals("Force English")) {
			return getSettings().isForceEnglish() ? "YES" : "NO";
		} else if(str.equals("Store Media on External Storage")) {
			return externalMediaEnabled ? "YES" : "NO";
		} else if(str.equals("Message Alerts")) {
			return getSettings().isMessageAlerts() ? "YES" : "NO";
		} else if(str.equals("Badge")) {
			return getSettings().isBadge() ? "YES" : "NO";
		} else if(str.equals("Notify Total Due Count")) {
			return getSettings().getNotifyTotalDueCount() + "";
		} else if(str.equals("Notify One Deck Due Count")) {
			return getSettings().getNotifyOneDeckDueCount() + "";
		} else if(str.equals("Notify Deck On/Off")) {
			// For this key and the other keys that cast mi.getData(), the menu item must carry a
			// Deck2. Anything else throws ClassCastException.
			return !((Deck2)mi.getData()).getOptions().isNotifyDisabled() ? "YES" : "NO";
		} else if(str.equals("Push Back Days")) {
			return pushBackDays + "";
		} else if(str.equals("Push Back Deck")) {
			return ((Deck2)mi.getData()).isPushBackEnabled() ? "YES" : "NO";
		} else if(str.equals("Log Last Error")) {
			return getSyncManager().lastError;
		} else if(str.equals("Log Text")) {
			// Sync log entries are shown one per line.
			return app.join(syncLogList, "\n");
		} else if(str.equals("Sync Location")) {
			return "Dropbox";
		} else if(str.equals("First Day of Week")) {
			// 1 to 6 map to Monday through Saturday. Every other value, including 0 and 7, shows
			// "Sunday".
			if(getSettings().getFirstDayOfWeek() == 1) {
				return "Monday";
			} else if(getSettings().getFirstDayOfWeek() == 2) {
				return "Tuesday";
			} else if(getSettings().getFirstDayOfWeek() == 3) {
				return "Wednesday";
			} else if(getSettings().getFirstDayOfWeek() == 4) {
				return "Thursday";
			} else if(getSettings().getFirstDayOfWeek() == 5) {
				return "Friday";
			} else if(getSettings().getFirstDayOfWeek() == 6) {
				return "Saturday";
			} else {
				return "Sunday";
			}
		} else if(str.equals("Exclude Slideshow Time")) {
			return getSettings().isExcludeSlideshowTime() ? "YES" : "NO";
		} else if(str.equals("Deck for Deck Stats All Dir")) {
			return ((Deck2)mi.getData()).getOptions().isStatsAllDirections() ? "YES" : "NO";
		} else if(str.equals("Font Size 1-5")) {
			// one value for all sides is shown as side 1's value
			int fontSize = deck.getOptions().getFontSizes()[0];
			// With a single side the loop does not run, so the entry always counts as uniform. The
			// font size array must hold at least getSideCount() entries.
			int numSides = currentDeck.getSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getFontSizes()[i] != fontSize) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Font Size - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Font Name 1-5")) {
			String fontName = deck.getOptions().getFontName(0);
			// A null name is treated as "", so null and empty names compare equal on every side.
			if(fontName == null) { fontName = ""; }

			int numSides = currentDeck.getSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(!fontName.equals(deck.getOptions().getFontName(i) == null ? "" : deck.getOptions().getFontName(i))) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Font Name - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Text Align 1-5")) {
			int align = deck.getOptions().getTextAligns()[0];
			int numSides = currentDeck.getSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getTextAligns()[i] != align) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				// Uniform alignment shows an empty value rather than a side 1 description.
				return "";
			} else {
				return "Combination";
			}
		} else if(str.equals("Text Colors") || str.equals("Text Colors_")) {
			if(deck.getOptions().hasCustomTextColors()) {
				return "Custom";
			} else {
				return "Theme Default";
			}
		} else if(str.equals("Play Count - All Sides")) {
			int col = deck.getOptions().getPlayCounts()[0];
			// Sound settings compare only the sides that carry sound, so getSoundSideCount()
			// bounds these loops.
			int numSides = currentDeck.getSoundSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getPlayCounts()[i] != col) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Play Count - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Play Delay - All Sides")) {
			int col = deck.getOptions().getPlayDelays()[0];
			int numSides = currentDeck.getSoundSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getPlayDelays()[i] != col) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Play Delay - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Volume - All Sides")) {
			int col = deck.getOptions().getVolumes()[0];
			int numSides = currentDeck.getSoundSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getVolumes()[i] != col) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Volume - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Card Layout")) {
			PresetTable presetTable = PresetTable.pickSet(deck.getLayoutType(), deck);
			int no = PresetTable.mapIndex(deck.getLayoutType());
			return presetTable.getName(no);
		} else if(str.startsWith("Drawing ")) {
			// Only the last character is parsed, so the side number is a single digit. For
			// example, "Drawing 3" reads flag index 2, and only a stored 1 counts as on.
			int no = app.parseInt(str.substring(str.length() - 1));
			boolean on = deck.getOptions().getDrawingFlags()[no - 1] == 1;
			return on ? "YES" : "NO";
		} else if(str.equals("Pen Width")) {
			if(getSettings().getPenWidth() == 1) {
				return "Thin";
			} else if(getSettings().getPenWidth() == 2) {
				return "Thick";
			} else {
				return "Medium";
			}
		} else if(str.equals("Paint Background")) {
			if(getSettings().getPaintBackground() == 1) {
				return "Light";
			} else if(getSettings().getPaintBackground() == 2) {
				return "Strong";
			} else if(getSettings().getPaintBackground() == 3) {
				return "Off";
			} else {
				return "Medium";
			}
		} else if(str.equals("Paint Full Screen")) {
			return getSettings().isPaintFullScreen() ? "YES" : "NO";
		} else if(str.equals("Paint Show Undo")) {
			return !getSettings().isPaintUndoHidden() ? "YES" : "NO";
		} else if(str.equals("Paint Show Eraser")) {
			return !getSettings().isPaintEraserHidden() ? "YES" : "NO";
		} else if(str.equals("Paint Double Tap to Clear")) {
			return getSettings().isPaintDoubleTapToClear() ? "YES" : "NO";
		} else if(str.equals("Browse Mode")) {
			return currentDeck.isBrowseMode() ? "YES" : "NO";
		} else if(str.equals("Advanced Layout")) {
			return currentDeck.getOptions().isAdvancedLayout() ? "YES" : "NO";
		} else if(str.equals("Show Streak")) {
			return studyDeck.getOptions().getShowStreak();
		} else if(str.equals("Other Streak")) {
			return studyDeck.getOptions().getOtherStreak();
		} else if(str.equals("Show Interval")) {
			return studyDeck.getOptions().getShowInterval();
		} else if(str.equals("Other Interval")) {
			return studyDeck.getOptions().getOtherInterval();
		} else if(str.equals("Show Percent Correct")) {
			if(studyDeck.getPercentCorrectFilter() == 0) {
				return "All";
			} else if(studyDeck.getPercentCorrectFilter() == 1) {
				return "= 0%";
			} else {
				// Value 1 means exactly 0%. A value n of 2 or more shows (n - 1) tens, because the
				// "0" after %d is literal. For example, 4 gives "≤ 30%".
				return String.format(Locale.US, "\u2264 %d0%%", studyDeck.getPercentCorrectFilter() - 1);
			}
		} else if(str.equals("Show Excluded")) {
			if(studyDeck.getExcludedFilter() == 1) {
				return "All";
			} else if(studyDeck.getExcludedFilter() == 2) {
				return "Excluded Only";
			} else {
				return "Hide Excluded";
			}
		} else if(str.equals("Show Flagged")) {
			return studyDeck.getOptions().getShowFlagged();
		} else if(str.equals("Show Review Count")) {
			return studyDeck.getOptions().getShowReviewCount();
		} else if(str.equals("Show Max Cards")) {
			return studyDeck.getOptions().getMaxCards() + "";
		} else if(str.equals("Range of Cards Main")) {
			String numberString = "";

			if(studyDeck.getOptions().isRangeEnabled()) {
				if(studyDeck.getOptions().isRangeApplyAfter()) {
					// The trailing " *" marks a range applied after the other filters, e.g. "1 -
					// 50 *".
					numberString = " *";
				}

				return String.format("%d - %d%s", studyDeck.getOptions().getRangeFrom(), studyDeck.getOptions().getRangeTo(), numberString);
			} else {
				return "All";
			}
		} else if(str.equals("Range of Cards")) {
			return studyDeck.getOptions().isRangeEnabled() ? "YES" : "NO";
		} else if(str.equals("Range Apply After")) {
			return studyDeck.getOptions().isRangeApplyAfter() ? "YES" : "NO";
		} else if(str.equals("Range From Card")) {
			return studyDeck.getOptions().getRangeFrom() + "";
		} else if(str.equals("Range To Card")) {
			return studyDeck.getOptions().getRangeTo() + "";
		} else if(str.equals("Other Streak Interval")) {
			return studyDeck.getOptions().getOtherStreakInterval();
		} else if(str.equals("Other Statistics Set")) {
			// The set is stored zero-based and shown one-based. The addition happens before string
			// concatenation, so 0 gives "1". Putting "" first would give "01".
			return studyDeck.getOptions().getOtherStatisticsSet() + 1 + "";
		} else if(str.equals("Show Excluded Old")) {
			if(studyDeck.getExcludedFilter() == 1) {
				return "Yes";
			} else if(studyDeck.getExcludedFilter() == 2) {
				return "Excluded Only";
			} else {
				return "No";
			}
		} else if(str.equals("Show Flagged Only")) {
			if(studyDeck.getFlaggedOnly() == 1) {
				return "YES";
			} else {
				return "NO";
			}
		} else if(str.equals("Category And / Or")) {
			if(studyDeck.isCategoryOr()) {
				return "Or";
			} else {
				return "And";
			}
		} else if(str.startsWith("Select Cat to Study ")) {
			// The last digit of the key is one-based, so "Select Cat to Study 3" reads category
			// index 2.
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			return categoryDeck.getCategoryName(index, studyDeck);
		} else if(str.startsWith("Select Cat Toggle")) {
			Category category = (Category)mi.getData();

			// A Category attached to the item takes precedence. Only without one is the index
			// taken from the key's last digit.
			if(category != null) {
				return !category.isDisabled() ? "YES" : "NO";
			} else {
				int index = app.parseInt(str.substring(str.length() - 1)) - 1;
				boolean nameSearch = !studyDeck.isCategoryDisabled(index);
				return nameSearch ? "YES" : "NO";
			}
		} else if(str.startsWith("Cat X And / Or")) {
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			return studyDeck.isCategoryAnd(index) ? "And" : "Or";
		} else if(str.equals("Show Streak GT")) {
			return studyDeck.getOptions().isShowStreakGreater() ? "YES" : "NO";
		} else if(str.equals("Show Interval GT")) {
			return studyDeck.getOptions().isShowIntervalGreater() ? "YES" : "NO";
		} else if(str.equals("Show Review Count LT")) {
			return studyDeck.getOptions().isShowReviewCountLess() ? "YES" : "NO";
		} else if(str.equals("Other Streak GT")) {
			return studyDeck.getOptions().isOtherStreakGreater() ? "YES" : "NO";
		} else if(str.equals("Other Interval GT")) {
			return studyDeck.getOptions().isOtherIntervalGreater() ? "YES" : "NO";
		} else if(str.equals("Show Known")) {
			// The same stored filter codes are worded as known or unknown cards here.
			int showKnown = currentDeck.getExcludedFilter();

			if(showKnown == 1) {
				return "All Cards";
			} else if(showKnown == 2) {
				return "Known Cards";
			} else {
				return "Unknown Cards";
			}
		} else if(str.equals("Auto Shut-Off")) {
			// Zero minutes means auto shut-off is off.
			if(getSettings().getAutoShutOffMinutes() == 0) {
				return "Disabled";
			} else {
				return String.format(Locale.US, "%d minutes", getSettings().getAutoShutOffMinutes());
			}
		} else if(str.equals("Slide Show Repeat")) {
			return getSettings().isSlideShowRepeat() ? "YES" : "NO";
		} else if(str.equals("Show Side First")) {
			int showSideFirst = currentDeck.getOptions().getShowSideFirst();

			if(showSideFirst == 1) {
				return "Side 2";
			} else if(showSideFirst == 2) {
				return "Random";
			} else if(showSideFirst == 3) {
				return "Alternate";
			} else {
				return "Side 1";
			}
		} else if(str.equals("Font Size 1")) {
			// A fresh item with no decks is passed, so describeSetting gets null for both deck
			// arguments.
			return describeSetting(new MenuItem("Font Size 1", null, null, null, null, null), null, null);
		} else if(str.equals("Repeat Missed")) {
			// describeSetting returns "Yes" or "On". This converts that to the YES/NO form the
			// other toggles use.
			return describeSetting(mi, currentDeck, currentDeck2).equals("Yes") ? "YES" : "NO";
		} else if(str.equals("MC Play Answer")) {
			return describeSetting(mi, currentDeck, currentDeck2).equals("On") ? "YES" : "NO";
		} else if(str.equals("Deck Name")) {
			return currentDeck.getName();
		} else if(str.equals("Deck Code")) {
			return currentDeck.getCode();
		} else if(str.equals("Combo Type 2")) {
			return currentDeck.isComboType2() ? "YES" : "NO";
		} else if(str.equals("Combo Edit Source Deck")) {
			ArrayList selected = currentDeck.isComboType2() ? currentDeck.getComboDecks() : currentDeck.getSourceDecks();
			return selected.contains((Deck2)mi.getData()) ? "YES" : "NO";
		} else if(str.equals("Folder Edit Source Deck")) {
			// Membership is decided only by the source deck's folder id matching the current
			// deck's id.
			return ((Deck2)mi.getData()).getFolderId() == currentDeck.getId() ? "YES" : "NO";
		} else if(str.startsWith("Clear Progress")) {
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			// A key ending in "0" would give -1 and is clamped to 0. The flag arrays hold 4
			// entries, so only trailing digits 1 to 4 stay in range.
			int index2 = index >= 0 ? index : 0;
			return dirtyFlags[index2] ? "YES" : "NO";
		} else if(str.startsWith("Clear Exclude Status")) {
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			int index2 = index >= 0 ? index : 0;
			return clearExcludeFlags[index2] ? "YES" : "NO";
		} else if(str.equals("Clear Flag")) {
			return clearFlag ? "YES" : "NO";
		} else if(str.equals("Media Dir")) {
			return currentDeck.getMediaDir();
		} else if(str.equals("Media Deck")) {
			// Id 0 means no media deck is linked. It is answered without a lookup.
			if(currentDeck.getMediaDeckId() == 0) {
				return "None";
			}

			Deck2 de = Deck2.findById(decks, currentDeck.getMediaDeckId(), true);

			if(de != null) {
				return de.getName();
			} else {
				// the linked media deck no longer exists
				currentDeck.setMediaDeckId(0);
				return "None";
			}
		} else if(str.equals("TTS Redownload Sounds")) {
			return ttsRedownloadSounds ? "YES" : "NO";
		} else if(str.equals("No Parse Html")) {
			return currentDeck.getOptions().isNoParseHtml() ? "YES" : "NO";
		} else if(str.equals("MathJax")) {
			return currentDeck.getOptions().isMathJax() ? "YES" : "NO";
		} else if(str.equals("SLTop Show")) {
			return ((Deck2)mi.getData()).getLayoutType() != 0 ? "YES" : "NO";
		} else if(str.equals("Description")) {
			return currentDeck.getDescription();
		} else if(str.equals("Notes")) {
			return currentDeck.getNotes();
		} else if(str.equals("Author")) {
			return currentDeck.getAuthor();
		} else if(str.equals("Quiz Card Count")) {
			return currentDeck.getOptions().getQuizCardCount() + "";
		} else if(str.equals("Quiz Time Limit")) {
			return currentDeck.getOptions().getQuizTimeLimit() + "";
		} else if(str.equals("Quiz Decks to Include")) {
			// The singular wording is chosen separately so the localized text can differ from the
			// plural.
			if(currentDeck.getSourceDecks().size() == 1) {
				return app.localize("1 Deck");
			}

			return String.format(app.localize("%d Decks"), currentDeck.getSourceDecks().size());
		} else if(str.equals("Quiz Pause")) {
			return !currentDeck.getOptions().isQuizPauseOff() ? "On" : "Off";
		} else if(str.equals("Quiz Feedback")) {
			return !currentDeck.getOptions().isQuizFeedbackOff() ? "On" : "Off";
		} else if(str.equals("Feedback Comment")) {
			return feedbackComment;
		} else if(str.equals("Feedback Info")) {
			return buildExportText(feedbackCard, true);
		} else if(str.equals("Morgan User ID")) {
			return app.safeString(linkedUserId);
		} else if(str.equals("Morgan User Name")) {
			return app.safeString(linkedUserName);
		} else if(str.equals("Choose the direction:")) {
			// Only side-first value 1 maps to Language Mode 1. Random, Alternate and Side 1 all
			// show Language Mode 0.
			return currentDeck.getOptions().getShowSideFirst() == 1 ? "Language Mode 1" : "Language Mode 0";
		} else if(str.equals("Choose the study mode:")) {
			// The modes are tested in order, so the first one set wins even if several are set.
			if(currentDeck.getOptions().isStudyMode1()) {
				return "Study Mode 1";
			} else if(currentDeck.getOptions().isStudyMode2()) {
				return "Study Mode 2";
			} else if(currentDeck.getOptions().isStudyMode3()) {
				return "Study Mode 3";
			} else {
				return "Study Mode 0";
			}
		} else if(str.equals("About")) {
			return null;
		} else if(str.startsWith("Text Color ")) {
			int index = app.parseInt(str.substring(str.length() - 1));
			// The key's digit is a one-based side, so "Text Color 2" reads index 1.
			ColorValue col = deck.getOptions().getTextColor(index - 1);

			if(col == null) {
				// A missing colour is shown as "0 0 0 0" so the value is never null.
				return "0 0 0 0";
			} else {
				return col.toColorString();
			}
		} else if(str.equals("All Text Color")) {
			ColorValue col = deck.getOptions().getTextColor(0);

			if(col == null) {
				return "0 0 0 0";
			} else {
				return col.toColorString();
			}
		} else if(str.equals("Pen Color")) {
			return appConfig.getPenColor().toColorString();
		} else if(str.equals("Color Characters")) {
			return appConfig.isColorCharacters() ? "YES" : "NO";
		} else if(str.equals("Color Pinyin")) {
			return appConfig.isColorPinyin() ? "YES" : "NO";
		} else if(str.equals("Tocfl Trad Simp")) {
			// Codes 0 to 2 are named explicitly. Every other value shows "Trad. + Simplified".
			if(appConfig.getTocflTradSimp() == 0) {
				return "Simplified";
			} else if(appConfig.getTocflTradSimp() == 1) {
				return "Traditional";
			} else if(appConfig.getTocflTradSimp() == 2) {
				return "Simplified + Trad.";
			} else {
				return "Trad. + Simplified";
			}
		} else if(str.equals("Tocfl Location Exam")) {
			return appConfig.isTocflTaiwan() ? "Taiwan / TOCFL" : "China / HSK";
		} else if(str.startsWith("Tone Color ")) {
			int toneNo = app.parseInt(str.substring(str.length() - 1));
			// The tone digit is passed as-is, unlike Text Color, which subtracts one.
			return appConfig.getToneColor(toneNo).toColorString();
		} else {
			// Unknown keys are logged and fall through to return null.
			app.logError("Unknown item name in screenGetValue: " + str);
		}

		return null;
	}

    public boolean escapeKeyDown;
    public Deck2 categoryDeck;
    private DeckTransferController cardStore;
    public boolean isShuffleOn;
    public boolean isSortedAlpha;
    private DeckConfig config;
    public boolean dirty;
    public boolean allowEdit;
    private LibraryScreens libraryScreens;
    public boolean confirmDialogShown;
    private SyncManager cardQuery;
    private int counter;
    private boolean inUse;
    private volatile boolean cancelled;
    private volatile String sessionToken;
    private int createdKind;
    public boolean drawn;
    public double spentSeconds;
    private String cachePath;
    public boolean enabled;
    public int browseHorizAction;
    public boolean ttsRedownloadSounds;
    private int pageSize;
    public int furiganaSize;
    private int androidApiLevel;
    public boolean deckEditEnabled;
    public int lastSelectedDeckIndex;
    private ItemListener customColors;
    public ArrayList pendingDecks;
    private SQLiteDatabase contentDb;
    public boolean syncPending;
    private ArrayList cardRows;
    public DecksActivity decksActivity2;
    private Deck2 currentDeck2;
    public boolean landscape;
    /**
     * One flag per card side, indexes 0 to 3. The Clear Statistics loop reads exactly these four
     * entries, so the length must match that loop.
     */
    private boolean[] dirtyFlags = new boolean[4];

    public ArrayList getAllDecks() {
        return decks;
    }

    /** Runs the action tied to a tapped menu item. */
    public void handleMenuItem(MenuItem item, ScreenActivity activity) {
        // Items are matched by exact, case-sensitive name. A name that matches no branch does
        // nothing.
        String itemName = item.getName();
        if (itemName.equals("Support / Feedback")) {
            String uri1 = "mailto:" + Uri.encode("feedback@flashapp.example") + "?subject=" +
                    Uri.encode("Flashcards Deluxe - " + app.translate("Support / Feedback"));
            Intent intent1 = new Intent(Intent.ACTION_SENDTO);
            intent1.setType("text/plain");
            intent1.setData(Uri.parse(uri1));

            // When both flags are set, confirmed takes precedence over autoSync. Each replaces the
            // default recipient and subject.
            if (confirmed) {
                intent1 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@second-edition.example", null));
                intent1.putExtra(Intent.EXTRA_SUBJECT, "\u00e0i Chinese - " + app.translate("Support / Feedback"));
            }
            else if (autoSync) {
                intent1 = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@client-app.example", null));
                intent1.putExtra(Intent.EXTRA_SUBJECT, "Question about Helping Clients Succeed App");
            }

            // The catch shows a message when no installed app can handle the mail intent.
            try {
                activity.startActivity(Intent.createChooser(intent1, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                app.showMessage(null, "There are no email clients installed.", 1, null);
            }
        }
        else if (itemName.equals("Training Videos")) {
            app.startActivityWithArgs(activity, GenericActivity.class, "Videos");
            return;
        }
        else if (itemName.equals("Rate in Play Store")) {
            String url = app.getStoreUrl();
            // If no store URL is available, the tap is ignored.
            if (url != null) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(url));
                activity.startActivity(intent2);
            }
        }
        else if (itemName.equals("Privacy Policy")) {
            Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/PrivacyPolicy.aspx"));
            activity.startActivity(intent3);
            return;
        }
        else if (itemName.equals("Mail PDF Files")) {
            String path = getDataPath() + "Temp/StudyPsych_FlashCards.zip";
            app.copyAsset("StudyPsych_FlashCards.zip", path, true);
            Intent intent4 = new Intent(Intent.ACTION_SEND);
            intent4.setType("application/zip");
            intent4.putExtra(Intent.EXTRA_SUBJECT, "Brightleaf PDFs");
            intent4.putExtra(Intent.EXTRA_TEXT, "Attached are your Brightleaf PDF files.");
            intent4.putExtra(Intent.EXTRA_STREAM, (androidApiLevel >= 24) ? FileProvider.getUriForFile(application,
                    app.getPackageName() + ".provider", new File(path)) : Uri.fromFile(new File(path)));

            try {
                activity.startActivity(Intent.createChooser(intent4, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                app.showMessage(null, "There are no email clients installed.", 1, null);
            }
        }
        else if (itemName.equals("Guide Me")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Guide Me");
            app.setArgs(screenDef, this.customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Quizlet Info")) {
            if (app.getSetting("UnlockQuizlet") == null) {
                ScreenDef screenDef = (ScreenDef) buttonsByName.get("Quizlet Info");
                app.setArgs(screenDef, this.customColors);
                app.startActivity(activity, ScreenActivity.class);
            }
            else {
                app.startActivityWithArgs(activity, QuizletActivity.class, 1);
                return;
            }
        }
        else if (itemName.equals("Quizlet Library")) {
            app.setArgs(0);
            app.startActivity(activity, QuizletActivity.class);
        }
        else if (itemName.equals("Cram")) {
            app.setArgs(0);
            app.startActivity(activity, FEActivity.class);
        }
        else if (itemName.equals("Shared Library")) {
            app.startActivityWithArgs(activity, LibraryActivity.class, "Main");
        }
        else if (itemName.equals("Paid Decks")) {
            // No action.
        }
        else if (itemName.equals("Add Private Deck Menu")) {
            getRandom();
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Add Private Deck");
            app.setArgs(screenDef, getRandom().getListener());
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Add Empty Deck")) {
            if (closed && autoSave) {
                // In this mode, decks whose code is "customlite" are counted. Once two or more
                // exist, a further empty deck is refused.
                int count = 0;
                for (Object obj2 : Deck2.listDecks(decks, true, false, false)) {
                    if (((Deck2) obj2).getCode().equals("customlite")) {
                        ++count;
                    }
                }
                if (count >= 2) {
                    app.showMessage(null, "Only 2 extra decks can be added in the lite version.", 1, null);
                    return;
                }
            }
            // A deck name is required before anything is created.
            if (currentDeck.getName() == null || currentDeck.getName().length() == 0) {
                app.showMessage(null, "Please enter a deck name.", 1, null);
                return;
            }
            setDefaultDeck(addCategory(currentDeck.getName(), deck));
            // Records what was just created, and DecksActivity gets the app back to it: 1 is an
            // empty deck, 2 a combo deck and 3 a folder.
            createdKind = 1;
            app.setReturnActivity(decksActivity);
            app.setReturning(true);
            activity.finish();
        }
        else if (itemName.equals("Dropbox")) {
            app.setArgs("Dropbox Add", null);
            app.startActivity(activity, MultiDeckIOActivity.class);
        }
        else if (itemName.equals("Google Drive")) {
            // When allowEdit is set, this storage option is refused with a message.
            if (allowEdit) {
                app.showMessage(null, "Google Drive is not supported on Kindle Devices.\n\nI'm sorry for the inconvenience.\nSam", 1, null);
                return;
            }
            app.setArgs("Google Add", null);
            app.startActivity(activity, MultiDeckIOActivity.class);
        }
        else if (itemName.equals("OneDrive")) {
            app.setArgs("OneDrive Add", null);
            app.startActivity(activity, MultiDeckIOActivity.class);
        }
        else if (itemName.equals("Local Storage")) {
            app.setArgs("Local Add", null);
            app.startActivity(activity, MultiDeckIOActivity.class);
        }
        else if (itemName.equals("Update Cards")) {
            String error1 = null;
            if (currentDeck.getCode() == null) {
                error1 = "Please enter a deck code.";
            }
            else if (currentDeck.getCode().contains(".") && !currentDeck.getCode().contains(":") && !currentDeck.getCode().contains("/")) {
                error1 = "To update this deck, add deck again using the same method as originally used.";
            }
            if (error1 != null) {
                app.showMessage(null, error1, 1, null);
                return;
            }
            else {
                getRandom().updateCards(activity);
            }
        }
        else if (itemName.equals("Export Deck Menu")) {
            // Protected decks are never exported.
            if (currentDeck.isProtected()) {
                app.showMessage(null, "This deck is protected and cannot be exported.", 1, null);
                return;
            }
            getRandom().exportDeck(activity);
        }
        else if (itemName.equals("Edit Folder")) {
            // No action.
        }
        else if (itemName.equals("Edit Cards")) {
            app.setArgs(null, currentDeck, 0, null, null, false);
            app.startActivity(activity, CardListActivity.class);
        }
        else if (itemName.equals("Create Combo Deck")) {
            if (currentDeck.getName() == null || currentDeck.getName().length() == 0) {
                app.showMessage(null, "Please enter a deck name.", 1, null);
                return;
            }
            setDefaultDeck(createDeck(currentDeck.getName(), currentDeck.isComboType2(), deck));
            createdKind = 2;
            app.setReturnActivity(decksActivity);
            app.setReturning(true);
            activity.finish();
        }
        else if (itemName.equals("Create Folder")) {
            if (currentDeck.getName() == null || currentDeck.getName().length() == 0) {
                app.showMessage(null, "Please enter a folder name.", 1, null);
                return;
            }
            setDefaultDeck(addRootCategory(currentDeck.getName()));
            createdKind = 3;
            app.setReturnActivity(decksActivity);
            app.setReturning(true);
            activity.finish();
        }
        else if (itemName.equals("Clear Statistics Menu")) {
            // With no current deck the type defaults to 1, which selects the "Clear Statistics
            // Menu 1" screen.
            int type = (currentDeck != null) ? currentDeck.getStatMenuType() : 1;
            ScreenDef screenDef = null;
            if (applyToAllDecks) {
                screenDef = (ScreenDef) buttonsByName.get("Clear Statistics Menu 1 GTown");
            }
            else {
                screenDef = (ScreenDef) buttonsByName.get("Clear Statistics Menu " + type);
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Clear Statistics")) {
            ArrayList selForCheck = new ArrayList();
            // The scope is every study deck, or only the current one. A type 3 deck is handled
            // through its sub-decks instead of itself.
            if (applyToAllDecks2 || (applyToAllDecks && currentDeck == null)) {
                for (Object obj2 : Deck2.listDecksForStudy(decks, true, false, false, 0, false)) {
                    selForCheck.add((Deck2)obj2);
                }
            }
            else {
                if (currentDeck.getType() == 3) {
                    selForCheck.addAll(currentDeck.getSubDecks());
                }
                else {
                    selForCheck.add(currentDeck);
                }
            }

            boolean sel = false;
            for (Object obj2 : selForCheck) {
                Deck2 deck = (Deck2)obj2;
                // Cards are loaded before they are read, because getCards is walked next.
                deck.loadCards();
                for (Object obj3 : deck.getCards()) {
                    CardItem cardItem = (CardItem)obj3;
                    for (int side = 0; side < 4; ++side) {
                        // The exclude flag and the full statistics reset are separate per-side
                        // options, and both can apply to one card.
                        if (clearExcludeFlags[side]) {
                            cardItem.setFieldFlag(false, side);
                            sel = true;
                        }
                        if (dirtyFlags[side]) {
                            cardItem.setFieldOrder(0, side);
                            cardItem.setLapseCount(0, side);
                            cardItem.setStability(0.0, side);
                            cardItem.setFieldCount(0, side);
                            cardItem.setFieldPos(0, side);
                            cardItem.setEaseLevel(0, side);
                            cardItem.setDueAmount(0, side);
                            cardItem.setDifficulty(0.0, side);
                            cardItem.setFieldState(0, side);
                            sel = true;
                        }
                    }
                    // The marked flag is per card, not per side, so it is cleared once, outside
                    // the side loop.
                    if (clearFlag) {
                        cardItem.setFieldMarked(false);
                        sel = true;
                    }
                }
                // Deck statistics are cleared for the same sides whose card fields were reset.
                for (int side = 0; side < 4; ++side) {
                    if (dirtyFlags[side]) {
                        deck.getStatistics().clear(side);
                    }
                }
            }
            if (!sel) {
                app.showMessage(null, "No option was selected.", 1, null);
                return;
            }
            else {
                saveAll();
                // After an all-decks clear, only side 0's two flags and clearFlag are reset. Flags
                // for sides 1 to 3 stay as they were. The refresh shows the new state.
                if (applyToAllDecks) {
                    dirtyFlags[0] = false;
                    clearExcludeFlags[0] = false;
                    clearFlag = false;
                    activity.refresh();
                }
                app.showMessage(null, "Done.", 1, null);
                return;
            }
        }
        else if (itemName.equals("Edit Deck - Advanced")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get(
                    (currentDeck.getType() == 0) ?
                            "Edit Deck - Adv - Private" : "Edit Deck - Adv - Public");
            // Push Back is enabled only when the deck's order mode is 3.
            screenDef.findItem("Push Back Due Menu").setDisabled(currentDeck.getOptions().getOrderMode() != 3);
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
            return;
        }
        else if (itemName.equals("Push Back Due Menu")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Push Back Due Dates");
            // Section 2 is rebuilt on every visit so rows do not pile up. Only decks with order
            // mode 3 are listed, and only the current deck starts selected.
            screenDef.clearSection(2);
            for (Object obj2 : Deck2.listDecks(decks, true, false, true)) {
                Deck2 deck2 = (Deck2) obj2;
                if (deck2.getOptions().getOrderMode() == 3) {
                    deck2.setSelected(deck2 == currentDeck);
                    screenDef.addItem(2, "Push Back Deck", deck2.getName(), "Bool", null, 0, null, null, null, false, 0, deck2);
                }
            }
            // Opens with 1 day when nothing has been set, so the form never starts at the zero
            // value the next branch rejects.
            if (pushBackDays == 0.0f) {
                pushBackDays = 1.0f;
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Push Back Due Dates")) {
            if (pushBackDays == 0.0f) {
                app.showMessage(null, "Please enter a non-zero number of days.", 1, null);
                return;
            }
            // Every deck is saved afterwards, not just the selected ones.
            ArrayList allDecks = Deck2.listDecks(decks, true, false, true);
            for (Object obj2 : allDecks) {
                Deck2 deck = (Deck2)obj2;
                if (deck.getOptions().getOrderMode() == 3 && deck.isSelected()) {
                    deck.loadCards();
                    deck.loadLinks();
                    for (Object obj3 : deck.getLeafDecks()) {
                        Deck2 deck2 = (Deck2)obj3;
                        deck.linkDeck(deck2, true);
                        int index = deck2.getOptions().getSideIndex(deck);
                        for (Object obj4 : deck.getCards()) {
                            CardItem cardItem = (CardItem)obj4;
                            // The flag at this index is set before the shift. A card whose flag is
                            // already set is skipped, so each card is shifted at most once per
                            // side index. Only the cards of deck2, which linkDeck marks.
                            if (cardItem.isPaused() && !cardItem.getFlagStates()[index]) {
                                cardItem.getFlagStates()[index] = true;
                                if (cardItem.getDueDays(index) != 0) {
                                    // Days are converted to seconds. For example, 2 days is 2 ×
                                    // 86400 = 172800. That amount is added to the value read at
                                    // this index, and cards with zero due days are left unchanged.
                                    cardItem.setDifficulty(cardItem.getDifficulty(index) + pushBackDays * 60.0f * 60.0f * 24.0f, index);
                                }
                            }
                        }
                    }
                }
            }
            for (Object obj2 : allDecks) {
                Deck2 deck3 = (Deck2)obj2;
                deck3.save();
            }
            saveAll();
            app.showMessage(null, "Done.", 1, null);
            return;
        }
        else if (itemName.equals("TTS")) {
            app.startActivityWithArgs(activity, TtsActivity.class, "Main", currentDeck, 0, null);
        }
        else if (itemName.equals("Card Order Options")) {
            // Order mode 2 opens the goal screen. Every other mode opens the spaced repetition
            // screen.
            String name = (currentDeck.getOptions().getOrderMode() == 2) ? "Goal - Deck" : "Spaced Repetition - Deck";
            ScreenDef screenDef = (ScreenDef) buttonsByName.get(name);
            if (freeEdition && currentDeck.getOptions().getOrderMode() == 3) {
                addSpacedRepetitionOptions();
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Card Layout")) {
            // With no sub-layout deck, the deck's own layout is edited. A combo type 2 deck edits
            // its sub-deck's layout directly. Otherwise the sub-deck's layout screen is built with
            // a listener made from a new CardLayoutActivity.
            if (currentDeck2 == null) {
                app.setArgs(currentDeck);
                app.startActivity(activity, CardLayoutActivity.class);
            }
            else {
                if (currentDeck.isComboType2()) {
                    app.setArgs(currentDeck2);
                    app.startActivity(activity, CardLayoutActivity.class);
                }
                else {
                    ItemListener layoutListener = new CardLayoutActivity().init(currentDeck2);

                    ScreenDef screenDef = (ScreenDef) buttonsByName.get("Layout FB3");
                    screenDef.setTitle(currentDeck2.getName());
                    app.setArgs(screenDef, layoutListener);
                    app.startActivity(activity, ScreenActivity.class);
                }
            }
        }
        else if (itemName.equals("Font Name 1-5")) {
            // cardsPending is reused as the list of font files. Only .ttf and .otf files are
            // listed, matched case-insensitively, so "Foo.TTF" is included as "* Foo.TTF".
            if (cardsPending == null) {
                cardsPending = new ArrayList();
            }
            cardsPending.clear();
            for (Object obj2 : app.listFiles(dataDir + "Fonts/")) {
                String obj = (String)obj2;
                String ext = app.getExtension(obj).toLowerCase();
                if (ext.equals("ttf") || ext.equals("otf")) {
                    cardsPending.add("* " + obj);
                }
            }
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Font Name 1-5");
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Download Font Open")) {
            openFontDownload(activity);
        }
        else if (itemName.equals("Download Font")) {
            String sel = (String)item.getTag();
            downloadFont(sel, activity);
        }
        else if (itemName.equals("Card Links")) {
            app.setArgs(currentDeck);
            app.startActivity(activity, CardLinkActivity.class);
        }
        else if (itemName.equals("Play Count - All Sides")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Play Count - All Sides");
            screenDef.clearSection(0);
            // Sides 0 to 4 are checked. Only named sides get a row, and rows are numbered from 1,
            // so side 0 becomes "Play Count 1".
            for (int i1 = 0; i1 < 5; i1++) {
                String play = currentDeck.getSideName(i1);
                if (play != null) {
                    screenDef.addItem(0, "Play Count " + (i1 + 1), play,
                            "Value 1", "Edit Current Deck", 5, "Play sound X times\nValid values: 1 to 100.  Default = 1 || Play Count Footer",
                            null, null, false, 0, null);
                }
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Play Delay - All Sides")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Play Delay - All Sides");
            screenDef.clearSection(0);
            for (int i1 = 0; i1 < 5; i1++) {
                String play = currentDeck.getSideName(i1);
                if (play != null) {
                    screenDef.addItem(0, "Play Delay " + (i1 + 1), play,
                            "Value 1", "Edit Current Deck", 5, "Delay X seconds between repeats\nValid values: 0 to 100.  Default = 0 || Repeat Delay Footer",
                            null, null, false, 0, null);
                }
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Volume - All Sides")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Volume - All Sides");
            screenDef.clearSection(0);
            for (int i1 = 0; i1 < 5; i1++) {
                String play = currentDeck.getSideName(i1);
                if (play != null) {
                    screenDef.addItem(0, "Volume " + (i1 + 1), play,
                            "Value 1", "Edit Current Deck", 5, "Valid values: 0 to 100.  Default = 100 || Volume Footer",
                            null, null, false, 0, null);
                }
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Card Theme")) {
            String hash = getDeckHash(MenuItem.find("Card Theme"));
            // For a combination deck, a list picker opens instead of the theme editor.
            if (hash.equals("Combination")) {
                MenuItem menuItem = new MenuItem("Card Theme", null, "Value 1", "List All Deck", null, null);
                app.setArgs(menuItem, 3, null, null, customColors);
                app.startActivity(activity, ScreenActivity.class);
            }
            else {
                app.setArgs(null, Boolean.TRUE, Boolean.TRUE);
                app.startActivity(activity, ThemeCardActivity.class);
            }
        }
        else if (itemName.equals("App Theme")) {
            app.startActivity(activity, ThemeAppActivity.class);
        }
        else if (itemName.equals("Cloud Sync")) {
            // syncLocation 1 with a token opens the logged-in sync screen. 2 opens the location
            // screen. Any other value, including 1 without a token, opens the location picker.
            if (syncLocation == 1 && cloudSyncToken != null) {
                app.startActivityWithArgs(activity, Cloud2Activity.class, "MainLoggedIn");
            }
            else if (syncLocation == 2) {
                app.startActivityWithArgs(activity, ScreenActivity.class, buttonsByName.get("Sync w Loc"), customColors);
            }
            else {
                app.startActivityWithArgs(activity, ScreenActivity.class, buttonsByName.get("Sync Select Location"), customColors);
            }
        }
        else if (itemName.equals("Tocfl Sync")) {
            if (cloudSyncToken == null) {
                app.startActivityWithArgs(activity, TocflActivity.class, "MainLoggedOut");
            }
            else {
                app.startActivityWithArgs(activity, TocflActivity.class, "MainLoggedIn");
            }
        }
        else if (itemName.equals("Tone Colors")) {
            app.startActivityWithArgs(activity, ScreenActivity.class, buttonsByName.get("Tone Colors"), customColors);
        }
        else if (itemName.equals("Sync Setup")) {
            getCardStats().showSetup(activity);
        }
        else if (itemName.equals("Sync Now")) {
            // Sync runs only while the data store is active. The result is handled in the
            // callback, not here.
            if (getPreferences().isActive()) {
                ResultCallback callback = new ResultCallback() {
                    @Override public void onResult(Object p1, Object p2) {
                        handleSyncResult();
                    }
                };
                getSyncManager().sync(false, false, false, callback);
            }
            else {
                app.showMessage(null, "Sync is not active.", 1, null);
                return;
            }
        }
        else if (itemName.equals("Sync Location - App Server") || itemName.equals("Sync Location - Dropbox")) {
            // Choosing one location turns the other off: location 1 deactivates the data store,
            // and location 2 clears cloudSyncOn. Settings are saved before the next screen opens.
            syncLocation = itemName.equals("Sync Location - App Server") ? 1 : 2;
            if (syncLocation == 1) {
                getPreferences().setActive(false);
            }
            else {
                cloudSyncOn = false;
            }
            saveSettings();
            if (syncLocation == 1) {
                app.startActivityWithArgs(activity, Cloud2Activity.class, cloudSyncToken == null ? "MainLoggedOut" : "MainLoggedIn");
            }
            else {
                app.startActivityWithArgs(activity, ScreenActivity.class, buttonsByName.get("Sync w Loc"), customColors);
            }
        }
        else if (itemName.equals("Sync Change Location")) {
            // Location 0 means none is chosen. Both sync paths are switched off and saved before
            // the picker reopens.
            syncLocation = 0;
            getPreferences().setActive(false);
            cloudSyncOn = false;
            saveSettings();
            // Reopens the location picker once the current screen has closed.
            final ResultCallback obj = new ResultCallback() {
                @Override public void onResult(Object p1, Object p2) {
                    app.startActivityWithArgs(getActivity(), ScreenActivity.class, buttonsByName.get("Sync Select Location"), customColors);
                }
            };
            // The return target and callback are set before finish, so the picker opens after this
            // screen closes.
            app.setReturning(true);
            app.setReturnActivity(ScreenActivity.instance);
            app.onReturn = obj;
            activity.finish();
        }
        else if (itemName.equals("Notifications")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Notifications");
            screenDef.clearSection(2);
            for (Object obj2 : Deck2.listDecks(decks, true, false, true)) {
                Deck2 deck2 = (Deck2)obj2;
                if (deck2.getOptions().getOrderMode() == 3) {
                    screenDef.addItem(2, "Notify Deck On/Off", deck2.getName(), "Bool", null, 0, null, null, null, false, 0, deck2);
                }
            }
            MenuGroup group = (MenuGroup) screenDef.getSections().get(2);
            // With no deck to list, the header is blank and the footer explains why.
            group.setHeader(group.getItems().size() == 0 ? "" : "Decks to include");
            group.setFooter(group.getItems().size() == 0 ? "Only spaced repetition decks can create notifications." : null);
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("App Language")) {
            app.setArgs("Main", null);
            app.startActivity(activity, TranslateActivity.class);
            return;
        }
        else if (itemName.equals("Cards to Study")) {
            // A combo type 2 deck takes its category settings from the sub-deck, while studyDeck
            // is the active deck.
            categoryDeck = currentDeck.isComboType2() ? currentDeck2 : currentDeck;
            studyDeck = getActiveDeck();

            ScreenDef screenDef = null;
            if (categoryDeck.getOptions() != null && categoryDeck.getOptions().isKnownOnly()) {
                screenDef = (ScreenDef) buttonsByName.get("Cards to Study Known");
            }
            else {
                categoryDeck.setStudyDeck(studyDeck);
                screenDef = (ScreenDef) buttonsByName.get("Cards to Study Main");
                screenDef.setTitle(studyDeck.getName());
                MenuGroup menuGroup = (MenuGroup) screenDef.getSections().get(0);
                MenuItem menuItem = menuGroup.findItem("Other Streak Interval");
                if (menuItem != null) {
                    menuItem.setHidden(studyDeck.getType() != 7);
                }
                ((MenuGroup) screenDef.getSections().get(1)).setHidden(true);
                ((MenuGroup) screenDef.getSections().get(2)).setHidden(true);
                // The category limit decides how many of the first four rows in section 1 are
                // shown. For example, 2 shows rows 1 and 2, and also shows section 2. Zero, which
                // is forced when applying to all decks, hides both sections.
                int cat = categoryDeck.getCategoryLimit();
                if (applyToAllDecks) {
                    cat = 0;
                }
                if (cat > 0) {
                    ((MenuGroup) screenDef.getSections().get(1)).setHidden(false);
                    for (int i1 = 0; i1 < 4; i1++) {
                        MenuItem menuItem1 = (MenuItem) ((MenuGroup)screenDef.getSections().get(1)).getItems().get(i1);
                        menuItem1.setHidden(i1 >= cat);
                    }
                    if (cat > 1) {
                        ((MenuGroup) screenDef.getSections().get(2)).setHidden(false);
                    }
                }
                if (applyToAllDecks2) {
                    // Only type 3 decks show the streak, review count and max cards rows.
                    boolean val = (currentDeck.getType() != 3);
                    MenuGroup group = (MenuGroup) screenDef.getSections().get(0);
                    group.findItem("Show Streak").setHidden(val);
                    group.findItem("Show Review Count").setHidden(val);
                    group.findItem("Show Max Cards").setHidden(val);
                }

            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Range of Cards Main")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get(
                    studyDeck.getOptions().isRangeEnabled() ? "Range of Cards On" : "Range of Cards Off");
            app.startActivityWithArgs(activity, ScreenActivity.class, screenDef, customColors);
        }
        else if (itemName.startsWith("Select Cat to Study ")) {
            categoryDeck.setStudyDeck(studyDeck);
            // The category number is the last character of the name. "Select Cat to Study 3" gives
            // num 3 and index 2, so only single digits work.
            int num = app.toInt(itemName.substring(itemName.length() - 1));
            int i1 = num - 1;

            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Cards to Study Cat Select");
            screenDef.setTitle("Category " + num);
            if (basicMode) screenDef.setTitle("Category");

            while (screenDef.getSections().size() > 0) screenDef.getSections().remove(0);
            if (categoryDeck.getType() != 3) {
                screenDef.addSection(null, null);
                for (Object obj2 : categoryDeck.getCategories(i1)) {
                    Category cat = (Category)obj2;
                    screenDef.addItem(0, "Select Cat Toggle " + num, cat.getName(), "Bool", null, 0, null, null, null, false, 0, cat);
                }
            }
            else {
                for (Object obj2 : categoryDeck.getSubDecks()) {
                    Deck2 deck2 = (Deck2)obj2;
                    screenDef.addSection(deck2.getName(), null);
                    for (Object obj3 : deck2.getCategories(i1)) {
                        Category cat = (Category)obj3;
                        screenDef.addItem(screenDef.getSections().size() - 1, "Select Cat Toggle " + num, cat.getName(), "Bool", null, 0, null, null, null, false, 0, cat);
                    }
                }
            }
            // An extra section is added only when there are unassigned cards or an and/or choice
            // to show.
            boolean res1 = categoryDeck.hasUnassigned(i1);
            boolean res2 = categoryDeck.hasAndOr(i1);
            if (res1 || res2) {
                screenDef.addSection("", null);
                if (res1) {
                    screenDef.addItem(screenDef.getSections().size() - 1, "Select Cat Toggle " + num, "Unassigned", "Bool", null, 0, null, null, null, false, 0, null);
                }
                if (res2) {
                    screenDef.addListItem(screenDef.getSections().size() - 1, "Cat X And / Or " + num, "And / Or", "Value 1",
                            "List", app.translate("Default") + ": " + app.translate("Or"), null);
                }
            }
            // Basic mode drops the double-tap hint from the footer.
            String footer = (!basicMode) ? "\nDouble-tap a category to select/clear\nall items in the group. || Cat to Study Footer" : null;
            screenDef.addSection(null, footer);
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Reset All to Unknown")) {
            app.showMessage(null, "Reset all to unknown?", 2, this.dialogCallback);
        }
        else if (itemName.equals("Reset All Excluded")) {
            app.showMessage(null, "Reset all excluded?", 2, this.dialogCallback);
        }
        else if (itemName.equals("Reset All Flagged")) {
            app.showMessage(null, "Reset all flagged?", 2, this.dialogCallback);
        }
        else if (itemName.equals("Standard") || itemName.equals("Show Correct & Wrong Buttons") ||
                itemName.equals("Love to Tap") || itemName.equals("Easy Scroll")) {
            app.showMessage("Set Defaults?", item.getName(), 3, this.dialogCallback);
        }
        else if (itemName.equals("Study Buttons")) {
            app.startActivity(activity, StudyButtonActivity.class);
        }

        // Menu mode switches and items of the deck, quiz and account screens.
        if (itemName.equals("Show Advanced Menu - Global")) {
            activity.setModeTitle(true, false);
            basicMenu = false;
        }
        else if (itemName.equals("Show Advanced Menu - Deck")) {
            activity.setModeTitle(false, false);
            basicMenu = false;
            app.showMessage(null, "You can turn basic menus back on in the Global Options screen.", 1, null);
        }
        else if (itemName.equals("Show Basic Menu - Global")) {
            activity.setModeTitle(true, true);
            basicMenu = true;
        }
        else if (itemName.equals("SLTop Show")) {
            currentDeck2 = (Deck2) item.getTag();
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Deck Options - SubLayout");
            screenDef.clearSection(0);
            // Only order modes 2 and 3 get a settings button. Other modes show just Cards to
            // Study.
            if (currentDeck.getOptions().getOrderMode() == 2) {
                screenDef.addButton(0, "Card Order Options", "Short Term Goal Settings", "Button L w Arrow", null);
            }
            else if (currentDeck.getOptions().getOrderMode() == 3) {
                screenDef.addButton(0, "Card Order Options", "Spaced Repetition Settings", "Button L w Arrow", null);
            }
            screenDef.addButton(0, "Cards to Study", null, "Button L w Arrow", null);
            screenDef.setTitle(currentDeck2.getName());
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("ComboType2 Options")) {
            currentDeck2 = (Deck2) item.getTag();
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Deck Options - ComboType2");
            screenDef.clearSection(0);
            if (currentDeck.getOptions().getOrderMode() == 2) {
                screenDef.addButton(0, "Card Order Options", "Short Term Goal Settings", "Button L w Arrow", null);
            }
            else if (currentDeck.getOptions().getOrderMode() == 3) {
                screenDef.addButton(0, "Card Order Options", "Spaced Repetition Settings", "Button L w Arrow", null);
            }
            // Mode 3 uses the spaced repetition variant of Repeat Missed.
            if (currentDeck.getOptions().getOrderMode() != 3) {
                screenDef.addListItem(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
            }
            else {
                screenDef.addListItem(0, "SR Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
            }
            screenDef.addItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null,
                    "Show Side First", "Value 1", false, 0, new MenuItem("Stat Direction", "Statistics Set", "Value 1", "List Current Deck", 0, null, "Statistics Set", null,  false, 0, null));
            screenDef.setTitle(currentDeck2.getName());
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("SLTop Edit Layouts")) {
            app.setArgs(currentDeck);
            app.startActivity(activity, LayoutSubEditActivity.class);
        }
        else if (itemName.equals("Quiz Decks to Include")) {
            ScreenDef screenDef = (ScreenDef) buttonsByName.get("Select Decks Quiz");
            screenDef.clearSection(0);
            ArrayList sel = Deck2.listDecksForStudy(decks, true, false, false, 0, false);

            // Decks without a folder are listed first. After them, a folder toggle is added
            // whenever the folder id changes from the previous deck's, so one folder produces one
            // toggle only when its decks are adjacent in the list.
            if (getInstance().applyToAllDecks2 && getInstance().premiumPaid) {
                for (Object obj2 : sel) {
                    Deck2 deck2 = (Deck2)obj2;
                    if (deck2.getFolderId() == 0) {
                        screenDef.addItem(0, "Combo Edit Source Deck", deck2.getName(), "Bool", null, 0, null, null, null, false, 0, deck2);
                    }
                }
                int folderId = 0;
                for (Object obj2 : sel) {
                    Deck2 deck2 = (Deck2)obj2;
                    if (deck2.getFolderId() == 0) continue;
                    // Expects every non-zero folder id to resolve to a deck.
                    Deck2 folder = Deck2.findDeck(getInstance().getAllDecks(), deck2.getFolderId(), false);
                    if (folder.getId() != folderId) {
                        screenDef.addItem(0, "Combo Edit Folder Toggle", folder.getName(), "Button", null, 0, null, null, null, false, 0, folder);
                    }
                    folderId = folder.getId();
                    screenDef.addItem(0, "Combo Edit Source Deck", deck2.getName(), "Bool", null, 0, null, null, null, false, 0, deck2);
                }
            }
            else {
                for (Object obj2 : sel) {
                    Deck2 deck2 = (Deck2)obj2;
                    // Premium decks are listed only once premium is paid.
                    if (!deck2.isPremium() || getInstance().premiumPaid) {
                        screenDef.addItem(0, "Combo Edit Source Deck", deck2.getName(), "Bool", null, 0, null, null, null, false, 0, deck2);
                    }
                }
            }
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Quiz Exit")) {
            currentDeck.endQuiz();
            enabled = true;
            activity.finish();
        }
        else if (itemName.equals("Reset High Score")) {
            ConfirmListener callback = new ConfirmListener() {
                @Override public void onConfirm(String p1, String p2, int p3) {
                    // 1 means the confirming button was chosen. Any other value leaves the score
                    // as it is.
                    if (p3 == 1) {
                        currentDeck.setHighScore(0);
                        favorite = true;
                    }
                }
            };
            app.showMessage("Reset High Score?", null, 2, callback);
        }
        else if (itemName.equals("Feedback Send")) {
            sendFeedback();
        }
        else if (itemName.equals("Single Premium Purchase") || itemName.equals("Single Premium Restore")) {
            loading = true;
            ResultCallback callback = new ResultCallback() {
                @Override public void onResult(Object p1, Object p2) {
                    onSyncFinished((Boolean) p1, (String) p2);
                }
            };
            if (itemName.equals("Single Premium Purchase")) {
                getOptionsStore().purchase(activity, callback);
            }
        }
        else if (itemName.equals("Robin User ID")) {
            screen = activity;
            MenuItem menuItem = new MenuItem("Robin User ID", "User ID", "Value 1", "Edit", 2, null, null, null, false, 0, null);
            app.setArgs(menuItem, 0, null, null, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Robin Login")) {
            registerUser(activity);
        }
        else if (itemName.equals("Robin Logout")) {
            onPartnerLogout(activity);
        }
        else if (itemName.equals("Robin Log")) {
            ScreenDef screenDef;
            screenDef = (ScreenDef) buttonsByName.get("Sync Log WO Error");
            app.setArgs(screenDef, customColors);
            app.startActivity(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Tocfl Check for Updates")) {
            VocabHelper.checkUpdatesFromMenu(activity);
        }
        else if (itemName.equals("Select Decks Continue")) {
            if (applyToAllDecks) {
                // The statistics direction is flipped: 1 becomes "2", and any other value becomes
                // "1".
                applySetting(new MenuItem("Stat Direction", null, null, null, null, null),
                        (currentDeck.getOptions().getStatDirection() == 1) ? "2" : "1", currentDeck, null, false);
            }
            currentDeck.setSelectionMode(true);
            app.setArgs(getCurrentDeck(), null, 0, 0);
            app.startActivity(activity, StudyActivity.class);
        }
        else if (itemName.equals("Combo Edit Folder Toggle")) {
            Deck2 scrollDeck = (Deck2) item.getTag();
            // The first sub-deck decides the direction for the whole folder. If it is included,
            // every sub-deck is removed; otherwise every sub-deck is added. An empty folder throws
            // here.
            Deck2 firstSub = (Deck2) scrollDeck.getSubDecks().get(0);
            ArrayList cardSummary = currentDeck.isComboType2() ? currentDeck.getIncludedDecks() : currentDeck.getSubDecks();
            boolean inCards = cardSummary.contains(firstSub);
            for (Object obj2 : scrollDeck.getSubDecks()) {
                Deck2 sub = (Deck2) obj2;
                if (inCards) {
                    currentDeck.removeDeck(sub, false);
                }
                else {
                    currentDeck.addDeck(sub, false);
                }
            }
            // Each sub-deck is changed with false, and this single final call with true follows
            // the batch.
            currentDeck.addDeck(null, true);
            activity.refresh();
        }
        else if (itemName.equals("About GT")) {
            app.setArgs("file:///android_asset/BundleMedia/GT_About.html", "About");
            app.startActivity(activity, BrowserActivity.class);
        }
        else if (itemName.equals("Tone Colors Reset")) {
            appConfig.resetToneColors();
            activity.refresh();
        }
        else if (itemName.equals("Pub Restart App")) {
            // Everything is saved before the configuration reloads, so unsaved edits survive the
            // restart.
            saveAll();
            appConfig.reload();
            saveSettings();
            app.restart("App restarted to apply publishing changes.");
        }
        else if (itemName.equals("Enter Promo Code")) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage("Enter Promo Code");
            final EditText input = new EditText(activity);
            alertDialog.setView(input);
            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String promoCode = input.getText().toString();
                            // Empty input does nothing.
                            if (promoCode == null || promoCode.length() == 0) {
                                return;
                            }
                            new DeckUtils().applyPromoCode(promoCode);
                        }
                    });
            alertDialog.show();
        }
        else if (itemName.equals("Debugging Info")) {
            String log = null;
            try {
                // "logcat -d" dumps the current log and exits. Lines are joined with CRLF, and a
                // read failure leaves log null, which shows the error message.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                StringBuilder log2 = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log2.append(line);
                    log2.append("\r\n");
                }
                log = log2.toString();
            } catch (IOException e) {}
            if (log == null) {
                app.showMessage(null, "Error reading log.", 1, null);
                return;
            }
            else {
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Flashcards Deluxe Debug Log");
                intent.putExtra(Intent.EXTRA_TEXT, "Attached is Debug Log.");
                ArrayList<Uri> uris = new ArrayList<Uri>();

                // The Temp directory is created before the log file is written into it.
                String dir = getDataPath() + "Temp/";
                app.makeDirectory(dir);
                String path = getDataPath() + "Temp/Log.txt";
                app.writeBytes(app.toBytes(log), path);
                Uri uri = (androidApiLevel >= 24) ?
                    FileProvider.getUriForFile(application,
                            app.getPackageName() + ".provider", new File(path)) : Uri.fromFile(new File(path));
                uris.add(uri);

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                try {
                    activity.startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    app.showMessage(null, "There are no email clients installed.", 1, null);
                }
            }
        }
    }

    public String getDataPath() {
        return dataPath;
    }

	public boolean advancedFlag;
	
	/**
	 * applySetting reads this deck only when deciding the Repeat Missed labels, not when choosing
	 * which deck to change.
	 */
	private Deck2 currentDeck;

	/**
	 * Holds the option screens by name. Card Order reads three of them to rename their items.
	 * Maps screen name to ScreenDef. Every name registered below is distinct. A second put with an
	 * existing name would replace the earlier screen without any error.
	 */
	private HashMap<String, ScreenDef> buttonsByName;

	/**
	 * Maps the menu label `item` for the option named by `button` to a stored value. It then
	 * writes that value to one deck, or to every deck in origDeckList when strongChallenge is
	 * true, and to the default options when all decks are targeted or no target deck is found.
	 * Labels are compared exactly and case-sensitively, and most mappings fall back to 0 for a
	 * label they do not list.
	 */
	public void applySetting(MenuItem button, String item, Deck2 currentDeck2, Deck2 currentDeckBeforeSubDeck, boolean strongChallenge) {
		// Apply the option to the specified deck / category

		Deck2 thisDeck = DeckUtil.getTargetDeck(currentDeck2, currentDeckBeforeSubDeck, button.getName());
		
		// This flag is true only for a Card Theme change made while applying to all decks.
		boolean thisIsCardTheme = false;
		int tArrayLen, i;
		Deck2 tDeck;
		// This stays null unless strongChallenge is true when the list is built below.
		ArrayList<Deck2> origDeckList = null;

		// When applying to all decks, use the whole deck list unless this is the intro or readme deck
		if (applyToAllDecks || applyToAllDecks2) {
			// The && groups as (special name is null) || (neither "Intro" nor "Readme"), so a deck
			// with no special name counts as an ordinary deck. With a null thisDeck, or an Intro
			// or Readme deck, strongChallenge keeps the value the caller passed.
			if (thisDeck != null && (thisDeck.getSpecialName() == null
					|| !thisDeck.getSpecialName().equals("Intro") && !thisDeck.getSpecialName().equals("Readme"))) {
				// This overwrites the parameter, so every branch below sees the all-decks form
				// even if the caller passed false.
				strongChallenge = true;
			}
			
			// The flag is set only while applying to all decks and is passed on to collectDecks. A
			// Card Theme change made to a single deck never sets it.
			if (button.getName().equals("Card Theme")) {
				thisIsCardTheme = true;
			}
		}
		
		// The category fan-out runs only at the top level, where currentDeckBeforeSubDeck is null
		// or the same deck as currentDeck2. Each recursive call passes a related deck as
		// currentDeckBeforeSubDeck, so it fails this test and the recursion is one level deep,
		// unless a related deck is currentDeck2 itself.
		if ((currentDeckBeforeSubDeck == null || currentDeckBeforeSubDeck == currentDeck2) && !strongChallenge
				&& currentDeck2 != null && !currentDeck2.isSingleDeck() && DeckUtil.isCategorySetting(button.getName())) {
			
			// Apply the option to each related deck as well
			for (Deck2 childDeck : currentDeck2.getRelatedDecks()) {
				// The related decks are handled before the code below runs for this call. Each
				// recursive call goes through the whole method again, so it may also write the
				// default options when its own target deck resolves to null.
				applySetting(button, item, currentDeck2, childDeck, false);
			}
		}
		
		if (strongChallenge) {
			// The list is built only here, so origDeckList stays null unless strongChallenge is
			// true. Every loop over it below is guarded by strongChallenge for that reason.
			// Category settings pass 1 as the fourth argument and all other settings pass 0.
			origDeckList = Deck2.collectDecks(decks, true, false, true, DeckUtil.isCategorySetting(button.getName()) ? 1 : 0, thisIsCardTheme);
		}
		
		if (button.getName().equals("Card Order")) {
			/* -- Card Order -- */
			int tOrder = 1;
			if (!item.equals("Random")) {
				if (item.equals("Short Term Goal / Leitner") || item.equals("Short-Term Goal / Leitner")) {
					tOrder = 2;
				} else if (item.equals("Spaced Repetition")) {
					tOrder = 3;
				} else {
					tOrder = 0;
				}
			}

			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCardOrder(tOrder);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCardOrder(tOrder);
			}
			
			// Applying to all decks, or to no deck, also changes the default setting
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setCardOrder(tOrder);
			}
			
			// The label swap uses the currentDeck field, which is the deck shown on screen, not
			// thisDeck. Once Card Order changes, the three option screens show "SR Repeat Missed"
			// when the order is 3 and "Repeat Missed" otherwise. That choice decides which of the
			// two branches below handles the next pick.
			if (strongChallenge || thisDeck == currentDeck) {
				ScreenDef tScreen1 = buttonsByName.get("Deck Options - Adv");
				ScreenDef tScreen2 = buttonsByName.get("Deck Options - Basic");
				ScreenDef tScreen3 = buttonsByName.get("Deck Options - SubLayout");
				
				if (currentDeck.getOptions().getCardOrder() != 3) {
					// Whether the first screen carries the old label decides whether all three
					// screens are renamed, so the three screens are kept with the same labels.
					if (tScreen1.findItem("SR Repeat Missed") != null) {
						tScreen1.findItem("SR Repeat Missed").setName("Repeat Missed");
						tScreen2.findItem("SR Repeat Missed").setName("Repeat Missed");
						tScreen3.findItem("SR Repeat Missed").setName("Repeat Missed");
					}
				}
				if (currentDeck.getOptions().getCardOrder() == 3) {
					if (tScreen1.findItem("Repeat Missed") != null) {
						tScreen1.findItem("Repeat Missed").setName("SR Repeat Missed");
						tScreen2.findItem("Repeat Missed").setName("SR Repeat Missed");
						tScreen3.findItem("Repeat Missed").setName("SR Repeat Missed");
					}
				}
			}
		} else if (button.getName().equals("Repeat Missed")) {
			/* -- Repeat Missed -- */
			boolean tSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setRepeatMissed(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setRepeatMissed(tSetting);
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setRepeatMissed(tSetting);
			}
		} else if (button.getName().equals("Show Side First")) {
			/* -- Show Side First -- */
			int tOrder = 1;
			// "Side 2" maps to 1, "Random" to 2 and "Alternate" to 3. Anything else maps to 0.
			if (!item.equals("Side 2")) {
				if (item.equals("Random")) {
					tOrder = 2;
				} else if (item.equals("Alternate")) {
					tOrder = 3;
				} else {
					tOrder = 0;
				}
			}

			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setShowSideFirst(tOrder);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setShowSideFirst(tOrder);
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setShowSideFirst(tOrder);
			}
		} else if (button.getName().equals("Stat Direction")) {
			/* -- Stat Direction -- */
			int theDirection = app.parseInt(item) - 1;

			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setStatDirection(theDirection);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setStatDirection(theDirection);
			}
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setStatDirection(theDirection);
			}

		} else if (button.getName().equals("Multiple Choice")) {
			/* -- Multiple Choice -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMultipleChoice(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMultipleChoice(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMultipleChoice(theSetting);
			}

		} else if (button.getName().equals("Max Options")) {
			/* -- Max Options -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxOptions(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxOptions(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMaxOptions(theSetting);
			}

		} else if (button.getName().equals("Limit Options to Category")) {
			/* -- Limit Options to Category -- */
			int theSetting;
			// "Off" is stored as 0. Any other label is parsed as a number.
			if (item.equals("Off")) {
				theSetting = 0;
			} else {
				theSetting = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setLimitOptionsToCategory(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setLimitOptionsToCategory(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setLimitOptionsToCategory(theSetting);
			}

		} else if (button.getName().equals("Next Card After Wrong")) {
			/* -- Next Card After Wrong -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setNextCardAfterWrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setNextCardAfterWrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setNextCardAfterWrong(theSetting);
			}

		} else if (button.getName().equals("Ignore Custom Choices")) {
			/* -- Ignore Custom Choices -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setIgnoreCustomChoices(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setIgnoreCustomChoices(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setIgnoreCustomChoices(theSetting);
			}

		} else if (button.getName().equals("Custom in Order")) {
			/* -- Custom in Order -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCustomInOrder(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCustomInOrder(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setCustomInOrder(theSetting);
			}
		} else if (button.getName().equals("MC Show Detail After")) {
			/* -- MC Show Detail After -- */
			int theSetting = 0;
			// "Wrong" maps to 1, "Correct/Wrong" to 2 and "Correct" to 3. Any other label keeps 0.
			if (item.equals("Wrong")) {
				theSetting = 1;
			} else if (item.equals("Correct/Wrong")) {
				theSetting = 2;
			} else if (item.equals("Correct")) {
				theSetting = 3;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMcShowDetailAfter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMcShowDetailAfter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMcShowDetailAfter(theSetting);
			}
		} else if (button.getName().equals("MC Question Height")) {
			/* -- MC Question Height -- */
			int theSetting;
			
			if (item.equals("Default")) {
				theSetting = 0;
			} else {
				// A leading "+" is stripped before parsing, so "+2" gives 2 and "-2" keeps its
				// sign. "Default" maps to 0.
				if (item.startsWith("+")) {
					item = item.substring(1);
				}
				theSetting = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMcQuestionHeight(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMcQuestionHeight(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMcQuestionHeight(theSetting);
			}
		} else if (button.getName().equals("MC Play Answer")) {
			/* -- MC Play Answer -- */
			int theSetting = 0;
			// "1 → 2" maps to 1, "2 → 1" to 2 and "On" to 3. Anything else maps to 0.
			if (item.equals("1 \u2192 2")) {
				theSetting = 1;
			} else if (item.equals("2 \u2192 1")) {
				theSetting = 2;
			} else if (item.equals("On")) {
				theSetting = 3;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMcPlayAnswer(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMcPlayAnswer(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMcPlayAnswer(theSetting);
			}
		
		} else if (button.getName().equals("Spelling")) {
			/* -- Spelling -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpelling(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpelling(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpelling(theSetting);
			}
			
		} else if (button.getName().equals("Spell Case Sensitive")) {
			/* -- Spell Case Sensitive -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellCaseSensitive(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellCaseSensitive(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellCaseSensitive(theSetting);
			}
		} else if (button.getName().equals("Spell Ignore Punctuation")) {
			/* -- Spell Ignore Punctuation -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellIgnorePunctuation(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellIgnorePunctuation(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellIgnorePunctuation(theSetting);
			}
		} else if (button.getName().equals("Spell Ignore Diacritics")) {
			/* -- Spell Ignore Diacritics -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellIgnoreDiacritics(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellIgnoreDiacritics(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellIgnoreDiacritics(theSetting);
			}
		} else if (button.getName().equals("Spell Show Char Count")) {
			/* -- Spell Show Char Count -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellShowCharCount(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellShowCharCount(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellShowCharCount(theSetting);
			}
		} else if (button.getName().equals("Spell Clear Answer After Wrong")) {
			/* -- Spell Clear Answer After Wrong -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					// The stored option means "keep", the opposite of the menu wording, so "On"
					// stores false in all three places.
					tDeck.getOptions().setSpellKeepAnswerAfterWrong(!theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellKeepAnswerAfterWrong(!theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellKeepAnswerAfterWrong(!theSetting);
			}
		} else if (button.getName().equals("Spell Play Answer")) {
			/* -- Spell Play Answer -- */
			int theSetting = item.equals("On") ? 1 : 0;
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellPlayAnswer(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellPlayAnswer(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellPlayAnswer(theSetting);
			}
		} else if (button.getName().equals("Spell Show Detail After")) {
			/* -- Spell Show Detail After -- */
			int theSetting = 0;
			// This uses the same mapping as MC Show Detail After: "Wrong" is 1, "Correct/Wrong" is
			// 2, "Correct" is 3, and anything else is 0.
			if (item.equals("Wrong")) {
				theSetting = 1;
			} else if (item.equals("Correct/Wrong")) {
				theSetting = 2;
			} else if (item.equals("Correct")) {
				theSetting = 3;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellShowDetailAfter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellShowDetailAfter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellShowDetailAfter(theSetting);
			}
		} else if (button.getName().equals("Spell Multiple Correct")) {
			/* -- Spell Multiple Correct -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellMultipleCorrect(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellMultipleCorrect(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellMultipleCorrect(theSetting);
			}
		} else if (button.getName().equals("Spell Answer Text")) {
			/* -- Spell Answer Text -- */
			int theSetting = item.equals("Side 1") ? 1 : 0;
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellAnswerText(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellAnswerText(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSpellAnswerText(theSetting);
			}
		} else if (button.getName().equals("Alarm")) {
			/* -- Alarm -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarm(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarm(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setAlarm(theSetting);
			}

		} else if (button.getName().equals("Alarm Show Bar")) {
			/* -- Alarm Show Bar -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmShowBar(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmShowBar(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setAlarmShowBar(theSetting);
			}

		} else if (button.getName().equals("Alarm Vibrate")) {
			/* -- Alarm Vibrate -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmVibrate(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmVibrate(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setAlarmVibrate(theSetting);
			}

		} else if (button.getName().equals("Alarm Force Wrong")) {
			/* -- Alarm Force Wrong -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmForceWrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmForceWrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setAlarmForceWrong(theSetting);
			}
			
		} else if (button.getName().equals("Alarm Delay")) {
			/* -- Alarm Delay -- */
			if (item != null) {
				// A decimal comma is turned into a point before parsing, so "1,5" reads as 1.5.
				// The same step appears before every parseFloat below.
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmDelay(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmDelay(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setAlarmDelay(theSetting);
			}
		} else if (button.getName().equals("Timer Wait for Sound 1")) {
			/* -- Timer Wait for Sound 1 -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerWaitForSound1(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerWaitForSound1(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTimerWaitForSound1(theSetting);
			}
		} else if (button.getName().equals("Timer Wait for Sound 2")) {
			/* -- Timer Wait for Sound 2 -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerWaitForSound2(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerWaitForSound2(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTimerWaitForSound2(theSetting);
			}
		} else if (button.getName().equals("Timer Hide Question 1")) {
			/* -- Hide Question 1 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerHideQuestion1(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerHideQuestion1(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTimerHideQuestion1(theSetting);
			}
		} else if (button.getName().equals("Timer Hide Question 2")) {
			/* -- Hide Question 2 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerHideQuestion2(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerHideQuestion2(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTimerHideQuestion2(theSetting);
			}
		} else if (button.getName().equals("Timer MC Hide Answers 1")) {
			/* -- Hide Answers 1 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerMcHideAnswers1(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerMcHideAnswers1(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTimerMcHideAnswers1(theSetting);
			}
		} else if (button.getName().equals("Timer MC Hide Answers 2")) {
			/* -- Hide Answers 2 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerMcHideAnswers2(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerMcHideAnswers2(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTimerMcHideAnswers2(theSetting);
			}
		} else if (button.getName().equals("Quiz")) {
			/* -- Quiz -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuiz(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuiz(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setQuiz(theSetting);
			}

		} else if (button.getName().equals("Quiz Card Count")) {
			/* -- Quiz Card Count -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizCardCount(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizCardCount(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setQuizCardCount(theSetting);
			}
		} else if (button.getName().equals("Quiz Time Limit")) {
			/* -- Quiz Time Limit -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizTimeLimit(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizTimeLimit(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setQuizTimeLimit(theSetting);
			}
		} else if (button.getName().equals("Quiz Pause")) {
			/* -- Quiz Pause -- */
			boolean theSetting = !item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizPauseDisabled(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizPauseDisabled(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setQuizPauseDisabled(theSetting);
			}
		} else if (button.getName().equals("Quiz Feedback")) {
			/* -- Quiz Feedback -- */
			boolean theSetting = !item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizFeedbackDisabled(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizFeedbackDisabled(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setQuizFeedbackDisabled(theSetting);
			}
		} else if (button.getName().equals("Game Speed")) {
			/* -- Game Speed -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGameSpeed(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGameSpeed(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setGameSpeed(theSetting);
			}
			
		} else if (button.getName().startsWith("Font Size ")) {
			/* -- Font Size -- */
			int theType = 0;
			// "Small" maps to 1, "Large" to 2, "x-Large" to 3 and "Giant" to 4. Anything else,
			// including the normal size, maps to 0.
			if (item.equals("Small")) {
				theType = 1;
			} else if (item.equals("Large")) {
				theType = 2;
			} else if (item.equals("x-Large")) {
				theType = 3;
			} else if (item.equals("Giant")) {
				theType = 4;
			}
			
			// The side number is the last character of the button name, and it is stored 0-based:
			// "Font Size 2" writes side index 1. Only single-digit side numbers can be read this
			// way.
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFontSize(sideNum - 1, theType);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFontSize(sideNum - 1, theType);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setFontSize(sideNum - 1, theType);
			}		
		} else if (button.getName().startsWith("Font Name ")) {
			/* -- Font Name -- */
			if (item.equals("Standard")) {
				// "Standard" is stored as null, not as a font name.
				item = null;
			}
			
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFontName(item, sideNum - 1);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFontName(item, sideNum - 1);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setFontName(item, sideNum - 1);
			}		
		} else if (button.getName().startsWith("Text Align ")) {
			/* -- Text Align -- */
			int tType = 0;
			// "Left" maps to 1, "Center" to 2 and "Right" to 3. Any other label maps to 0.
			if (item.equals("Left")) {tType = 1;}
			else if (item.equals("Center")) {tType = 2;}
			else if (item.equals("Right")) {tType = 3;}
			
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTextAlign(sideNum - 1, tType);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTextAlign(sideNum - 1, tType);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTextAlign(sideNum - 1, tType);
			}		
		} else if (button.getName().equals("Text Vertical Align")) {
			/* -- Text Vertical Align -- */
			boolean tSetting = item.equals("Top");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTextAlignTop(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTextAlignTop(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTextAlignTop(tSetting);
			}		
		} else if (button.getName().equals("Target Streak")) {
			/* -- Target Streak -- */
			int tSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTargetStreak(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTargetStreak(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTargetStreak(tSetting);
			}
		} else if (button.getName().equals("Reduce Streak")) {
			/* -- Reduce Streak -- */
			int tSetting;
			// "to Zero" is stored as 15. Any other label has its first three characters dropped
			// before parsing, so a label such as "by 3" gives 3.
			if (item.equals("to Zero")) {
				tSetting = 15;
			} else {
				tSetting = app.parseInt(item.substring(3));
			}
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setReduceStreak(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setReduceStreak(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setReduceStreak(tSetting);
			}
		} else if (button.getName().equals("Remove After Reach Goal")) {
			/* -- Remove After Reach Goal -- */
			boolean theSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setRemoveAfterReachGoal(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setRemoveAfterReachGoal(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setRemoveAfterReachGoal(theSetting);
			}
		} else if (button.getName().equals("Goal Max Cards in Round")) {
			/* -- Goal Max Cards in Round -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalMaxCardsInRound(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalMaxCardsInRound(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setGoalMaxCardsInRound(theSetting);
			}
		} else if (button.getName().equals("Goal Min Cards in Set")) {
			/* -- Goal Min Cards in Set -- */
			int theSetting;
			// "All" is stored as 0. Any other label is parsed as a number.
			if (item.equals("All")) {
				theSetting = 0;
			} else {
				theSetting = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalMinCardsInSet(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalMinCardsInSet(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setGoalMinCardsInSet(theSetting);
			}
		} else if (button.getName().equals("Goal New Cards Shown")) {
			/* -- Goal New Cards Shown -- */
			boolean tSetting = item.equals("In Order");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalNewCardsRandom(!tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalNewCardsRandom(!tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setGoalNewCardsRandom(!tSetting);
			}
		} else if (button.getName().equals("Flash Goal Bars")) {
			/* -- Flash Goal Bars -- */
			int tSetting;
			// "on Left" maps to 0 and "on Right" to 1. Every other label maps to 2, not 0.
			if (item.equals("on Left")) {
				tSetting = 0;
			} else if (item.equals("on Right")) {
				tSetting = 1;
			} else {
				tSetting = 2;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFlashGoalBars(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFlashGoalBars(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setFlashGoalBars(tSetting);
			}
		} else if (button.getName().equals("Goal Show Intro")) {
			/* -- Goal Show Intro -- */
			boolean tSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalShowIntro(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalShowIntro(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setGoalShowIntro(tSetting);
			}
		} else if (button.getName().equals("Cards Become New")) {
			/* -- Cards Become New -- */
			int theSetting;
			// "In Order" maps to 1, "Random" to 2, and anything else to 0.
			if (item.equals("In Order")) {
				theSetting = 1;
			} else if (item.equals("Random")) {
				theSetting = 2;
			} else {
				theSetting = 0;						
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCardsBecomeNew(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCardsBecomeNew(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setCardsBecomeNew(theSetting);
			}
			
			// The status reset applies only to thisDeck, even when strongChallenge wrote the
			// option to every deck. Nothing is reset when thisDeck is null.
			if (thisDeck != null) {
				// Put every card whose status is 1 back to status 0
				ArrayList<CardItem> allCards = thisDeck.getCards(); 		
				int sLen = allCards.size();
				for (int i2=0; i2<sLen; i2++) {
					CardItem tCard = allCards.get(i2);
					// Each card carries four status slots, indices 0 to 3, and every slot that
					// holds 1 is reset.
					for (int j=0; j<4; j++) {
						if (tCard.getStatus(j) == 1) {
							tCard.setStatus(0,j);
						}
					}
				}
				
				// The refresh runs once after all cards are updated, not once per card.
				thisDeck.refreshCards();
			}
		} else if (button.getName().equals("Due Cards Priority")) {
			/* -- Due Cards Priority -- */
			int tSetting;
			// "Oldest Due" maps to 1, "High Interval" to 2 and "Random" to 3. Anything else maps
			// to 0.
			if (item.equals("Oldest Due")) {
				tSetting = 1;
			} else if (item.equals("High Interval")) {
				tSetting = 2;
			} else if (item.equals("Random")) {
				tSetting = 3;
			} else {
				tSetting = 0;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setDueCardsPriority(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setDueCardsPriority(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setDueCardsPriority(tSetting);
			}
		} else if (button.getName().equals("Late Review Adjustment")) {
			/* -- Late Review Adjustment -- */
			boolean theSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setLateReviewAdjustment(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setLateReviewAdjustment(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setLateReviewAdjustment(theSetting);
			}
		} else if (button.getName().equals("Max New Cards")) {
			/* -- Max New Cards -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxNewCards(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxNewCards(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMaxNewCards(theSetting);
			}
		} else if (button.getName().equals("New to Active After")) {
			/* -- New to Active After -- */
			int theSetting = app.parseInt(item.substring(0, 1));
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setNewToActiveAfter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setNewToActiveAfter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setNewToActiveAfter(theSetting);
			}
		} else if (button.getName().equals("Max Cards in Round")) {
			/* -- Max Cards in Round -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxCardsInRound(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxCardsInRound(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMaxCardsInRound(theSetting);
			}
		} else if (button.getName().equals("SR Repeat Missed")) {
			/* -- SR Repeat Missed -- */
			int tSetting;
			// "2 minutes" maps to 1, "15 minutes" to 2, "1 hour" to 3, "8 hours" to 4 and "Off" to
			// 7. Any other label maps to 0.
			if (item.equals("2 minutes")) {
				tSetting = 1;
			} else if (item.equals("15 minutes")) {
				tSetting = 2;
			} else if (item.equals("1 hour")) {
				tSetting = 3;
			} else if (item.equals("8 hours")) {
				tSetting = 4;
			} else if (item.equals("Off")) {
				tSetting = 7;
			} else {
				tSetting = 0;						
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSrRepeatMissed(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSrRepeatMissed(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSrRepeatMissed(tSetting);
			}
		} else if (button.getName().equals("Postpone Due Until")) {
			/* -- Postpone Due Until -- */
			int tSetting;
			// "Off" maps to 0, "Noon" to 12 and "Midnight" to 24. The remaining labels are read as
			// clock hours.
			if (item.equals("Off")) {
				tSetting = 0;
			} else if (item.equals("Noon")) {
				tSetting = 12;
			} else if (item.equals("Midnight")) {
				tSetting = 24;
			} else if (item.endsWith("am")) {
				// An "am" label is read from its first two characters, so "10am" gives 10.
				tSetting = app.parseInt(item.substring(0, 2));
			} else {
				// Any other label is read from its first two characters plus 12, so "3 pm" gives
				// 15 and "10 pm" gives 22.
				tSetting = 12 + app.parseInt(item.substring(0, 2));
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setPostponeDueUntil(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setPostponeDueUntil(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setPostponeDueUntil(tSetting);
			}
		} else if (button.getName().equals("First Interval After Correct")) {
			/* -- First Interval After Correct -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFirstIntervalAfterCorrect(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFirstIntervalAfterCorrect(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setFirstIntervalAfterCorrect(theSetting);
			}
		} else if (button.getName().equals("First Interval After Strong")) {
			/* -- First Interval After Strong -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFirstIntervalAfterStrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFirstIntervalAfterStrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setFirstIntervalAfterStrong(theSetting);
			}
		} else if (button.getName().equals("Minimum Interval")) {
			/* -- Minimum Interval -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMinimumInterval(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMinimumInterval(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMinimumInterval(theSetting);
			}
		} else if (button.getName().equals("Maximum Interval") || button.getName().equals("Maximum Interval *")) {
			/* -- Maximum Interval -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaximumInterval(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaximumInterval(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMaximumInterval(theSetting);
			}
			
			// Capping applies only to the starred button name. The plain "Maximum Interval" just
			// stores the new limit.
			if (button.getName().endsWith("*")) {
				// Cap the interval of the cards in each affected parent deck
				ArrayList<Deck2> changedParents = new ArrayList<Deck2>();
				Deck2 tParent2;
				
				if (strongChallenge) {
					tArrayLen = origDeckList.size();
					for (i=0; i<tArrayLen; i++) {
						tDeck = origDeckList.get(i);
						// When all decks are targeted, decks of type 7 are left out of the parent
						// list, and their cards are reached through a parent deck instead.
						if (tDeck.getDeckType() != 7) {
							changedParents.add(tDeck);
						}
					}
				} else if (thisDeck != null) {
					// For a single deck of type 7, the cap is applied through its parent deck, so
					// the parent's cards are the ones changed.
					tParent2 = thisDeck.getDeckType() == 7 ? thisDeck.getParentDeck() : thisDeck;
					
					changedParents.add(tParent2);
				}
				
				for (Deck2 parentDeck : changedParents) {
					// The subdecks are initialised before getSubDecks is read, so the loop below
					// sees the list initSubDecks produces.
					parentDeck.initSubDecks();
				
					ArrayList<Deck2> allDecks = parentDeck.getSubDecks();
					int subDeckLen = allDecks.size();
					for (int subDeckNum=0; subDeckNum<subDeckLen; subDeckNum++) {
						Deck2 tSub = allDecks.get(subDeckNum);

						// Each subdeck is linked to the parent before its column index is looked
						// up against that parent.
						parentDeck.linkSubDeck(tSub, true);
						
						// colNum picks this subdeck's slot in each card's interval array and
						// capped array, so one card can be capped once per subdeck.
						int colNum = tSub.getOptions().getColumnIndex(parentDeck);
						
						// The parent's card list is walked once for every subdeck, and only active
						// cards are touched.
						ArrayList<CardItem> allCards = parentDeck.getCards(); 		
						int sLen = allCards.size();
						for (int i2=0; i2<sLen; i2++) {
							CardItem tCard = allCards.get(i2);
								
							int cardInterval;
							if (tCard.isActive()) {
								// The capped flag is per card and per column. A column that is
								// already flagged is skipped, even when a lower starred maximum is
								// chosen later. The flag is set before the comparison, so cards
								// already under the limit are marked as well.
								if (!tCard.getIntervalCapped()[colNum]) {
									tCard.getIntervalCapped()[colNum] = true;
									
									cardInterval = tCard.getInterval(colNum);
									
									// The menu value is in days, while card intervals are compared
									// in hours. For example, 30 days gives 720 hours, so a card at
									// 1000 hours is set to 720 and one at 500 is left as it is.
									int maxIntervalInHours = theSetting * 24;
									
									if (cardInterval > maxIntervalInHours) {
										tCard.setInterval(maxIntervalInHours, colNum);
									}
								}
							}
						}
					}
				}
			}
		} else if (button.getName().equals("Target Interval")) {
			/* -- Target Interval -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTargetInterval(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTargetInterval(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTargetInterval(theSetting);
			}
		} else if (button.getName().equals("Max Interval After Wrong")) {
			/* -- Max Interval After Wrong -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxIntervalAfterWrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxIntervalAfterWrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setMaxIntervalAfterWrong(theSetting);
			}
		} else if (button.getName().equals("Wrong Interval Factor")) {
			/* -- Wrong Interval Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setWrongIntervalFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setWrongIntervalFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setWrongIntervalFactor(theSetting);
			}
		} else if (button.getName().equals("Correct Interval Factor")) {
			/* -- Correct Interval Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCorrectIntervalFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCorrectIntervalFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setCorrectIntervalFactor(theSetting);
			}
		} else if (button.getName().equals("Strong Interval Factor")) {
			/* -- Strong Interval Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setStrongIntervalFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setStrongIntervalFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setStrongIntervalFactor(theSetting);
			}
		} else if (button.getName().equals("Early Correct Factor")) {
			/* -- Early Correct Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setEarlyCorrectFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setEarlyCorrectFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setEarlyCorrectFactor(theSetting);
			}
		
		} else if (button.getName().startsWith("Play Count ")) {
			/* -- Play Count -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int playCount = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setPlayCount(sideNum - 1, playCount);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setPlayCount(sideNum - 1, playCount);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setPlayCount(sideNum - 1, playCount);
			}		
		} else if (button.getName().startsWith("Play Delay ")) {
			/* -- Play Delay -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int playDelay = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setPlayDelay(sideNum - 1, playDelay);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setPlayDelay(sideNum - 1, playDelay);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setPlayDelay(sideNum - 1, playDelay);
			}		
		} else if (button.getName().startsWith("Volume ")) {
			/* -- Volume -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int volume = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setVolume(sideNum - 1, volume);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setVolume(sideNum - 1, volume);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setVolume(sideNum - 1, volume);
			}		
		} else if (button.getName().equals("Sound Auto Play")) {
			/* -- Sound Auto Play -- */
			boolean tSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSoundAutoPlay(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSoundAutoPlay(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSoundAutoPlay(tSetting);
			}
		} else if (button.getName().equals("Sound Allow Pause")) {
			/* -- Sound Allow Pause -- */
			boolean tSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSoundAllowPause(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSoundAllowPause(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSoundAllowPause(tSetting);
			}
		} else if (button.getName().startsWith("Slideshow Delay ")) {
			/* -- Slideshow Delay -- */
			// Note that if we change slideshow options for either side in Basic Mode,
			// then change the delay for both side 1 and side 2 as well.
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int intItem;
			
			if (item != null) {
				item = item.replace(",", ".");
			}

			// Values below 1, such as "0.5", are stored as 50. Values of 1 or more go through
			// parseInt instead. The comma is replaced first so that "0,5" also reads as below 1.
			if (app.parseFloat(item) < 1) {
				intItem = 50;
			} else {
				intItem = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSlideshowDelay(sideNum - 1, intItem);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSlideshowDelay(sideNum - 1, intItem);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSlideshowDelay(sideNum - 1, intItem);
			}	
			
			// In Basic Mode, side index 1 is written as well, whichever side's button was used.
			// For the side 2 button this writes the same value twice.
			if (basicMode) {
				// In Basic Mode, apply the setting for side 1 to side 2 as well
				if (strongChallenge) {
					tArrayLen = origDeckList.size();
					for (i=0; i<tArrayLen; i++) {
						tDeck = origDeckList.get(i);
						tDeck.getOptions().setSlideshowDelay(1, intItem);
					}
				} else if (thisDeck != null) {
					thisDeck.getOptions().setSlideshowDelay(1, intItem);				
				}
				
				if (strongChallenge || thisDeck == null) {
					getPreferences().getDefaultOptions().setSlideshowDelay(1, intItem);
				}
			}	
		} else if (button.getName().startsWith("Slide Delay After Sound Sec ")) {
			/* -- Slide Delay After Sound -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int slideDelayAfterSound = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSlideDelayAfterSoundSec(sideNum - 1, slideDelayAfterSound);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSlideDelayAfterSoundSec(sideNum - 1, slideDelayAfterSound);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSlideDelayAfterSoundSec(sideNum - 1, slideDelayAfterSound);
			}		
		} else if (button.getName().startsWith("Slide Delay After Sound Perc ")) {
			/* -- Slide Delay After Sound -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int slideDelayAfterSound = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSlideDelayAfterSoundPerc(sideNum - 1, slideDelayAfterSound);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSlideDelayAfterSoundPerc(sideNum - 1, slideDelayAfterSound);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setSlideDelayAfterSoundPerc(sideNum - 1, slideDelayAfterSound);
			}		
		} else if (button.getName().equals("Card Theme")) {
			/* -- Card Theme -- */
			int theTheme = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCardTheme(theTheme);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCardTheme(theTheme);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setCardTheme(theTheme);
			}
		} else if (button.getName().equals("Show Footer")) {
			/* -- Show Footer -- */
			// 1 = Deck Name, 2 = Source Deck Name, 3 = Category 1, 4 = Category 2, else 0
			int theSetting = 0;
			if (item.equals("Deck Name")) {
				theSetting = 1;
			} else if (item.equals("Source Deck Name")) {
				theSetting = 2;
			} else if (item.equals("Category 1")) {
				theSetting = 3;
			} else if (item.equals("Category 2")) {
				theSetting = 4;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setShowFooter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setShowFooter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setShowFooter(theSetting);
			}		
		} else if (button.getName().equals("Confirmation Play")) {
			/* -- Confirmation Play -- */
			int theSetting = 0;
			// "Always" maps to 1 and "If Auto Play" to 2. Anything else maps to 0.
			if (item.equals("Always")) {
				theSetting = 1;
			} else if (item.equals("If Auto Play")) {
				theSetting = 2;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setConfirmationPlay(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setConfirmationPlay(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setConfirmationPlay(theSetting);
			}		
		} else if (button.getName().equals("Confirmation Theme")) {
			/* -- Confirmation Theme -- */
			if (altTheme) {
				if (item.equals("Japan")) {
					item = "";
				}
			} else {
				if (item.equals("Guitar")) {
					item = "";
				}
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setConfirmationTheme(item);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setConfirmationTheme(item);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setConfirmationTheme(item);
			}		
		} else if (button.getName().equals("Confirmation Volume")) {
			/* -- Confirmation Volume -- */
			item = item.substring(0, item.length() - 1);
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setConfirmationVolume(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setConfirmationVolume(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setConfirmationVolume(theSetting);
			}
			
		} else if (button.getName().equals("TTS Alternate Text")) {
			/* -- TTS Alternate Text -- */
			int theSetting = 0;
			// "Inside [ ]" maps to 1 and "Inside { }" to 2. Anything else maps to 0.
			if (item.equals("Inside [ ]")) {
				theSetting = 1;
			} else if (item.equals("Inside { }")) {
				theSetting = 2;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsAlternateText(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsAlternateText(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTtsAlternateText(theSetting);
			}		
		} else if (button.getName().equals("TTS Ignore Text in Paren")) {
			/* -- TTS Ignore Text in Paren -- */
			boolean theSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsIgnoreTextInParen(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsIgnoreTextInParen(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTtsIgnoreTextInParen(theSetting);
			}		
		} else if (button.getName().equals("TTS Pause TwoSpace")) {
			/* -- TTS TwoSpace -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsPauseTwoSpace(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsPauseTwoSpace(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTtsPauseTwoSpace(theSetting);
			}
		} else if (button.getName().equals("TTS Pause Period")) {
			/* -- TTS Period -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsPausePeriod(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsPausePeriod(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTtsPausePeriod(theSetting);
			}
		} else if (button.getName().equals("TTS Pause Newline")) {
			/* -- TTS Newline -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsPauseNewline(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsPauseNewline(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getPreferences().getDefaultOptions().setTtsPauseNewline(theSetting);
			}
		} else if (button.getName().equals("TTS Speed")) {
			/* -- TTS Speed -- */
			if (item.startsWith("+")) {
				item = item.substring(1);
			}
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsSpeed(0, theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsSpeed(0, theSetting);				
			}			
		}
	}

	public boolean isLoaded() {
		return cancelled;
	}

    public boolean favorite;			// set when the keyboard height % changes
    public boolean paintOptionsChanged;			// set when a drawing / paint option changes
    public boolean settingEnabled;

    public int swipeSensitivity; 			// 0 sensitivity on, 1 sensitivity low, 2 swipe off   
    public int bluetoothCmd;				// 1 for Flip, 0 otherwise
	
    //-------------------------------------------------------------------------- 
    // Gesture actions (standard mode)
    //--------------------------------------------------------------------------
    // (The gestures themselves are kept in frontSwipe*, standardTapMeans and tap*Action, and in backSwipe*,
    // browseTapAction and backTap* for browse mode, as the presets, the Control screens, the prefs and the study
    // screen read them; the fields below are no longer used.)

    public int cardCount;			// swipe left
    public int fontSizeA;			// swipe right
    public int errorCount;			// swipe up
    public int depth;				// swipe down
    public int fontSizeD;			// tap
    public int answerCount;			// tap left
    public int buttonCount;			// tap right
    public int cardCount2;			// tap top
    public int deckCount;			// tap bottom

    //-------------------------------------------------------------------------- 
    // Gesture actions (browse mode)
    //--------------------------------------------------------------------------

    public int lockOrientation;			// 0 unlocked, 1 portrait, 3 landscape
    
    public boolean zoomChanged;			// set when the zoom factor changes
    
    private boolean initialized3;
    
    private boolean offlineMode;
    
    public String syncUserId;
    public String syncUserName;
    
    private double averageTime;			// time of the last tap counted by pageSize
  
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	// applySetting: stores the value chosen on a settings screen for the named item
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------

	public void applySetting(MenuItem item, String name_in, ScreenActivity activity)
	{
        int n;
        float x;
        double time;
        // Read once up front. The drawing and text-color branches write to this deck, while most
        // deck options use currentDeck.
        Deck2 deck2 = getActiveDeck();
        // base_name must be non-null. Most branches also call name_in.equals, so only the
        // free-text fields below tolerate a null name_in.
        String base_name = item.getName();

		if (base_name.startsWith("Gesture Standard")) {
            int gesture = 0;
            // Standard gesture codes are 1 to 7. Any unlisted choice becomes 15.
            if (name_in.equals("Wrong")) gesture = 1;
            else if (name_in.equals("Correct")) gesture = 2;
            else if (name_in.equals("Strong Correct")) gesture = 3;
            else if (name_in.equals("Undo")) gesture = 4;
            else if (name_in.equals("Flip")) gesture = 5;
            else if (name_in.equals("Flip Up")) gesture = 6;
            else if (name_in.equals("Flip + Slide")) gesture = 7;
            else gesture = 15;

            // The two-word "Tap Left", "Tap Right", "Tap Top" and "Tap Bottom" suffixes must be
            // tested before the bare "Left", "Right", "Up" and "Down". Otherwise "Gesture Standard
            // Tap Left" would match "Left" and overwrite frontSwipeLeft. Plain "Tap" comes last for the
            // same reason.
            if (base_name.endsWith("Tap Left")) tapLeftAction = gesture;
            else if (base_name.endsWith("Tap Right")) tapRightAction = gesture;
            else if (base_name.endsWith("Tap Top")) tapTopAction = gesture;
            else if (base_name.endsWith("Tap Bottom")) tapBottomAction = gesture;
            else if (base_name.endsWith("Left")) frontSwipeLeft = gesture;
            else if (base_name.endsWith("Right")) frontSwipeRight = gesture;
            else if (base_name.endsWith("Up")) frontSwipeUp = gesture;
            else if (base_name.endsWith("Down")) frontSwipeDown = gesture;
            else if (base_name.endsWith("Tap")) standardTapMeans = gesture;
        } else if (base_name.startsWith("Gesture Browse")) {
            int gesture = 0;
            // Browse codes 8 and 9 exist only here. 5 to 7 mean the same actions as in standard
            // mode, and any other choice becomes 15.
            if (name_in.equals("Next")) gesture = 8;
            else if (name_in.equals("Previous")) gesture = 9;
            else if (name_in.equals("Flip")) gesture = 5;
            else if (name_in.equals("Flip Up")) gesture = 6;
            else if (name_in.equals("Flip + Slide")) gesture = 7;
            else gesture = 15;

            // Same suffix order as the standard gestures: the "Tap ..." forms first, then the bare
            // directions, then plain "Tap".
            if (base_name.endsWith("Tap Left")) backTapLeft = gesture;
            else if (base_name.endsWith("Tap Right")) backTapRight = gesture;
            else if (base_name.endsWith("Tap Top")) backTapTop = gesture;
            else if (base_name.endsWith("Tap Bottom")) backTapBottom = gesture;
            else if (base_name.endsWith("Left")) backSwipeLeft = gesture;
            else if (base_name.endsWith("Right")) backSwipeRight = gesture;
            else if (base_name.endsWith("Up")) backSwipeUp = gesture;
            else if (base_name.endsWith("Down")) backSwipeDown = gesture;
            else if (base_name.endsWith("Tap")) browseTapAction = gesture;
        } else if (base_name.equals("Play Button Location"))
			{
			// Left is 1, Right is 2, and any other choice is 0.
			getPreferences().setPlayButtonLocation((name_in.equals("Left") ? 1 : (name_in.equals("Right") ? 2 : 0)));
			}
		else if (base_name.equals("Swipe Sensitivity"))
			swipeSensitivity = (name_in.equals("Low") ? 1 : (name_in.equals("Swipe Off") ? 2 : 0));

//---------------------------------------------------------------------------
//      Settings
//---------------------------------------------------------------------------
        	
		else if (base_name.equals("DeckListShowCardCount")) getPreferences().setDeckListShowCardCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowComboCardCount")) getPreferences().setDeckListShowComboCardCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowComboDeckCount")) getPreferences().setDeckListShowComboDeckCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowFolderDeckCount")) getPreferences().setDeckListShowFolderDeckCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowGoalProgPerc")) getPreferences().setDeckListShowGoalProgPerc(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRCardCount")) getPreferences().setDeckListHideSRCardCount(!name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRDueCount")) getPreferences().setDeckListShowSRDueCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRNewCount")) getPreferences().setDeckListShowSRNewCount(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRProgPerc")) getPreferences().setDeckListShowSRProgPerc(name_in.equals("YES"));
		else if (base_name.equals("DeckListShowSRProgScore")) getPreferences().setDeckListShowSRProgScore(name_in.equals("YES"));
        else
			{
    		if (base_name.equals("Zoom Factor")) 
    			{
    			// For example, "1.25" gives 125. The cast truncates, so any part finer than 0.01
    			// is dropped.
    			n = zoomFactor; 							// n is old value
    			x = app.parseFloat(name_in);
    			zoomFactor = (int)(x * 100.0f);		// zoomFactor is new integer value
				// The app zoom and zoomChanged are set only when the integer value actually differs.
				// Keyboard height below sets its flag on every choice.
				if (n != zoomFactor)
					{
					app.setZoomFactor(zoomFactor);
					zoomChanged = true;
					}
    			}
    		else if (base_name.equals("Keyboard Height %"))
    			{
    			keyboardHeightPercent = app.parseInt(name_in);
				favorite = true;
    			}
			else if (base_name.equals("MouseAltControl"))
				mouseAltControl = name_in.equals("YES");
			else if (base_name.equals("BtCmd_X"))
				bluetoothCmd = (name_in.equals("Flip") ? 1 : 0);
    		else if (base_name.equals("Flash Top Icons")) getPreferences().setFlashTopIcons(name_in.equals("YES"));
   			else if (base_name.equals("Show Statistics")) getPreferences().setShowStatistics(name_in.equals("YES"));
   			else if (base_name.equals("Show Icons")) getPreferences().setShowIcons(name_in.equals("YES"));
   			else if (base_name.equals("Enable Hidden Icons")) getPreferences().setEnableHiddenIcons(name_in.equals("YES"));
   			else if (base_name.equals("Show Flag Icon")) getPreferences().setShowFlagIcon(name_in.equals("YES"));
   			else if (base_name.equals("Show Notes Icon")) getPreferences().setHideNotesIcon(!name_in.equals("YES"));
   			else if (base_name.equals("Show More Info Icon")) getPreferences().setHideMoreInfoIcon(!name_in.equals("YES"));
   			else if (base_name.equals("Show Summary Screen")) getPreferences().setShowSummaryScreen(name_in.equals("YES"));
			else if (base_name.equals("Flash Correct/Wrong")) getPreferences().setFlashCorrectWrong(name_in.equals("YES"));
			else if (base_name.equals("Hold to Zoom")) getPreferences().setHoldToZoom(name_in.equals("YES"));
			else if (base_name.equals("Hold to Exit Zoom")) getPreferences().setHoldToExitZoom(name_in.equals("YES"));
			else if (base_name.equals("Enable Encrypted Export")) encryptedExport = name_in.equals("YES");
			else if (base_name.equals("Picture Above Text")) pictureAboveText = name_in.equals("YES");
			else if (base_name.equals("Auto Play Video")) { autoPlayVideo = name_in.equals("YES"); app.saveInt("AutoPlayVideo", autoPlayVideo ? 1 : 0); }
    		else if (base_name.equals("Show Status Bar")) getPreferences().setShowStatusBar(name_in.equals("YES"));
    		else if (base_name.equals("Minimum Font Size")) getPreferences().setMinimumFontSize(app.parseInt(name_in));
    		else if (base_name.equals("Card Flip Animation"))
    			{
    			// YES stores 0 for both flip style and slide speed, and NO stores 1 for both.
    			boolean on = name_in.equals("YES");
    			getPreferences().setFlipStyle((on ? 0 : 1));
    			getPreferences().setSlideSpeed((on ? 0 : 1));
    			}
    		else if (base_name.equals("Flip Style"))
            	{
            	getPreferences().setFlipStyle((name_in.equals("1-Step Fade") ? 1 : (name_in.equals("2-Step Fade") ? 2 : 0)));
            	}
    		else if (base_name.equals("Flip Style Toggle"))
        		{
        		boolean on = name_in.equals("YES");
	   			getPreferences().setFlipStyle((on ? 0 : 1));
	   			}
    		else if (base_name.equals("Slide Style"))
	        	{
	        	getPreferences().setSlideStyle((name_in.equals("1-Step Fade") ? 1 : (name_in.equals("2-Step Fade") ? 2 : 0)));
	        	}
    		else if (base_name.equals("Flip Speed"))
            	{
            	// Speed codes: Fast 1, Very Fast 2, Animation Off 3, Slow 4, anything else 0.
            	getPreferences().setFlipSpeed((name_in.equals("Fast") ? 1 : (name_in.equals("Very Fast") ? 2 : (name_in.equals("Animation Off") ? 3 : (name_in.equals("Slow") ? 4 : 0)))));
            	}
    		else if (base_name.equals("Slide Speed"))
            	{
            	getPreferences().setSlideSpeed((name_in.equals("Fast") ? 1 : (name_in.equals("Very Fast") ? 2 : (name_in.equals("Animation Off") ? 3 : (name_in.equals("Slow") ? 4 : 0)))));
            	}
    		else if (base_name.equals("Lock Orientation"))
    			{
    			if (name_in.equals("NO")) { lockOrientation = 0; activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); }
    			else { n = (app.isPortrait() ? 1 : 0); lockOrientation = (n == 1 ? 1 : 3); activity.setRequestedOrientation(n); }
    			
				// four quick changes in a row reveal the log button
				if (applyToAllDecks2 && cachedLocale != null)
					{
					time = app.currentTime();
					// pageSize and averageTime are shared with the "Copy to Pasteboard" counter
					// below, so changes to either setting count together. A gap above 1.0 (as
					// measured by app.currentTime) starts the count again.
					if (time - averageTime > 1.0) { pageSize = 0; }
					n = ++pageSize;
					// The time is stored after the gap test, so each gap is measured from the
					// previous change, not from the first one. The button is added only when the
					// count is exactly 4, not on the 5th or later changes.
					averageTime = time;
					if (n == 4) { ((ScreenDef)buttonsByName.get("Global Options - Alex")).addItem(2, "Alex Log", "Log", "Button L w Arrow", null); activity.refresh(); }
					}
    			}
			else if (base_name.equals("Auto Play Sound")) getPreferences().setAutoPlaySound(name_in.equals("YES"));
			else if (base_name.equals("Enable Double-Tap")) getPreferences().setDoubleTapDisabled(!name_in.equals("YES"));
			else if (base_name.equals("Auto Correct")) getPreferences().setAutoCorrect(name_in.equals("YES"));
			else if (base_name.equals("Auto Capitalize")) getPreferences().setAutoCapitalize(name_in.equals("YES"));
			else if (base_name.equals("Copy to Pasteboard"))
				{
				getPreferences().setCopyToPasteboard(name_in.equals("YES"));
				// four quick changes in a row reveal the promo code item
				if (dirtyFlag && offlineMode == false)
					{
					time = app.currentTime();
					if ((time - averageTime) > 1.0) { pageSize = 0; }
					n = ++pageSize;
					averageTime = time;
					// Setting offlineMode here closes the guard above, so the promo item is
					// revealed at most once. The "Other Options" screen must be present in
					// buttonsByName.
					if (n == 4) { offlineMode = true; ((ScreenDef)buttonsByName.get("Other Options")).getItem("Enter Promo Code").setHidden(false); activity.refresh(); }
					}
				}
        	else if (base_name.equals("Store Media on External Storage"))
        		{
        		externalMediaEnabled = name_in.equals("YES");
				// The choice is saved and the field assigned before updateMediaPath and
				// refreshMediaOption run.
				app.saveInt("ExternalMedia", (externalMediaEnabled ? 1 : 0));
        		updateMediaPath();
        		refreshMediaOption();
        		activity.refresh();
				}
    		else if (base_name.equals("Force English")) getPreferences().setForceEnglish(name_in.equals("YES"));
			else if (base_name.equals("Message Alerts"))
				{
				getPreferences().setMessageAlerts(name_in.equals("YES"));
				// The request is made only on API 33 and later, only when the permission is not
				// yet granted, and only when the system does not suggest showing a rationale. When
				// a rationale is suggested, no request is made here. The result arrives under
				// request code 1234.
				if (name_in.equals("YES") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
						ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
						!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS))
					{
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1234);
					}
				}
			else if (base_name.equals("Badge")) getPreferences().setBadge(name_in.equals("YES"));
			else if (base_name.equals("Notify Total Due Count")) getPreferences().setNotifyTotalDueCount(app.parseInt(name_in));
			else if (base_name.equals("Notify One Deck Due Count")) getPreferences().setNotifyOneDeckDueCount(app.parseInt(name_in));
			else if (base_name.equals("Notify Deck On/Off")) { ((Deck2)item.getObject()).getSettings().setNotifyOff(!name_in.equals("YES")); }
			else if (base_name.equals("Push Back Days")) pushBackDays = app.parseFloat(name_in);
			else if (base_name.equals("Push Back Deck")) { ((Deck2)item.getObject()).setPushBack(name_in.equals("YES")); }
			else if (base_name.equals("First Day of Week"))
				{
				// Sunday is 0 and Saturday is 6. An unrecognised day falls back to 0.
				getPreferences().setFirstDayOfWeek((name_in.equals("Sunday") ? 0 : name_in.equals("Monday") ? 1 : name_in.equals("Tuesday") ? 2 : name_in.equals("Wednesday") ? 3 : name_in.equals("Thursday") ? 4 : (name_in.equals("Friday") ? 5 : (name_in.equals("Saturday") ? 6 : 0))));
				}
			else if (base_name.equals("Exclude Slideshow Time")) getPreferences().setExcludeSlideshowTime(name_in.equals("YES"));
			else if (base_name.equals("Deck for Deck Stats All Dir"))
				{
    			((Deck2)item.getObject()).getSettings().setStatsAllDirections(name_in.equals("YES"));
				}
            else if (base_name.startsWith("Drawing "))
                {
                // Only the final character is read, so drawing slots are numbered 1 to 9. For
                // example, "Drawing 3" sets slot 2.
                n = app.parseInt(base_name.substring(base_name.length() - 1));
                deck2.getSettings().setDrawing(n - 1, (name_in.equals("YES") ? 1 : 0));
				deck2.getSettings().setDefaultDrawing(false);
                paintOptionsChanged = true; }
            else if (base_name.equals("Pen Width"))
                {
				getPreferences().setPenWidth((name_in.equals("Thin") ? 1 : (name_in.equals("Thick") ? 2 : 0)));
				paintOptionsChanged = true;
				}
			else if (base_name.equals("Paint Background"))
                {
				getPreferences().setPaintBackground((name_in.equals("Light") ? 1 : (name_in.equals("Strong") ? 2 : (name_in.equals("Off") ? 3 : 0))));
				paintOptionsChanged = true;
				}
			else if (base_name.equals("Paint Full Screen")) { getPreferences().setPaintFullScreen(name_in.equals("YES")); paintOptionsChanged = true; }
			else if (base_name.equals("Paint Show Undo")) { getPreferences().setPaintHideUndo(!name_in.equals("YES")); paintOptionsChanged = true; }
			else if (base_name.equals("Paint Show Eraser")) { getPreferences().setPaintHideEraser(!name_in.equals("YES")); paintOptionsChanged = true; }
			else if (base_name.equals("Paint Double Tap to Clear")) { getPreferences().setPaintDoubleTapToClear(name_in.equals("YES")); paintOptionsChanged = true; }
			else if (base_name.equals("Browse Mode")) { currentDeck.setBrowseMode(name_in.equals("YES")); }
			else if (base_name.equals("Advanced Layout"))
				{
				currentDeck.getSettings().setAdvancedLayout(name_in.equals("YES"));
				// Branches on the value read back from the settings. The layout is prepared before
				// its options are added and before the sub-layout screen loads.
				if (currentDeck.getSettings().isAdvancedLayout())
					{
					currentDeck.prepareLayout();
					addLayoutOptions(currentDeck);
	                activity.loadScreen("Deck Options - SubLayout Top");
					}
	            else
	            	{
	            	activity.loadScreen("Deck Options - Adv");
	            	}
				}
//---------------------------------------------------------------------------
//          Study Options
//---------------------------------------------------------------------------

            else if (base_name.equals("Show Streak") || base_name.equals("Other Streak"))
                {
                // "All" gives 0 and "= 0" gives 1. Anything else gives 1 plus its last digit, so a
                // choice ending in "3" gives 4.
                if (name_in.equals("All")) n = 0;
                else if (name_in.equals("= 0")) n = 1;
                else n = 1 + app.parseInt(name_in.substring(name_in.length() - 1));
                if (base_name.equals("Show Streak")) studyDeck.setStreakFilter(n);
                else studyDeck.getSettings().setOtherStreakFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Interval") || base_name.equals("Other Interval"))
                {
                if (name_in.equals("All")) n = 0;
				else if (name_in.equals("Pending / New")) n = 400;
				else if (name_in.equals("Active")) n = 401;
				else if (name_in.endsWith("Target")) n = 402;
                else n = app.parseInt(name_in.substring(0, name_in.length() - 5).substring(2));
                if (base_name.equals("Show Interval")) studyDeck.getSettings().setIntervalFilter(n);
                else studyDeck.getSettings().setOtherIntervalFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Percent Correct"))
                {
                if (name_in.equals("All")) n = 0;
                else if (name_in.equals("= 0%")) n = 1;
                else n = 1 + app.parseInt(name_in.substring(name_in.length() - 3, name_in.length() - 2));
                studyDeck.setPercentCorrectFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Excluded"))
                {
                // "All" gives 1, "Excluded Only" gives 2, and anything else gives 0. The older
                // "Show Excluded Old" / "Show Known" names below map onto the same codes.
                if (name_in.equals("All")) n = 1;
                else if (name_in.equals("Excluded Only")) n = 2;
                else n = 0;
                studyDeck.setExcludedFilter(n);
                categoryDeck.applyFilters();

                if (applyToAllDecks2)
                	{
					// Each deck returned is given the same filter and re-filtered. studyDeck was
					// already handled above.
					ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.filterDecks(decks, true, false, true, 0, false);

                	for (Deck2 deck : decks2)
                		{
                    	deck.setExcludedFilter(n);
                    	deck.applyFilters();
                		}
                	}
				}
            else if (base_name.equals("Show Flagged"))
                {
                n = 0;
                if (name_in.equals("Flagged Only")) n = 1;
                else if (name_in.equals("Hide Flagged")) n = 2;
                studyDeck.setFlaggedFilter(n);
                categoryDeck.applyFilters();

                if (applyToAllDecks2)
                	{
					ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.filterDecks(decks, true, false, true, 0, false);

                	for (Deck2 deck : decks2)
                		{
                    	deck.setFlaggedFilter(n);
                    	deck.applyFilters();
                		}
                	}
				}
            else if (base_name.equals("Show Review Count"))
                {
				n = 0;
                // "All" keeps n at 0. A count ending in digit d gives d + 1, so a choice ending in
                // "3" gives 4.
                if (name_in.equals("All")) ;
                else if (name_in.equals("Hide Answered")) n = 1;
                else if (name_in.equals("Answered Only")) n = 2;
                else n = 2 + (app.parseInt(name_in.substring(name_in.length() - 1)) - 1);
                studyDeck.getSettings().setReviewCountFilter(n);
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Show Max Cards"))
                {
                n = app.parseInt(name_in);
                studyDeck.getSettings().setMaxCards(n);
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Range of Cards"))
                {
                studyDeck.getSettings().setRangeEnabled(name_in.equals("YES"));
				// The range start is raised to at least 1. If the end is below the start, it
				// becomes start + 9, so a start of 1 gives cards 1 to 10.
				if (studyDeck.getSettings().getRangeFrom() < 1) studyDeck.getSettings().setRangeFrom(1);
				if (studyDeck.getSettings().getRangeTo() < studyDeck.getSettings().getRangeFrom()) studyDeck.getSettings().setRangeTo(studyDeck.getSettings().getRangeFrom() + 9); // default range to 10 cards
                categoryDeck.applyFilters();
                activity.loadScreen(studyDeck.getSettings().isRangeEnabled() ? "Range of Cards On" : "Range of Cards Off");
				}
			else if (base_name.equals("Range Apply After"))
				{
                studyDeck.getSettings().setRangeApplyAfter(name_in.equals("YES"));
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Range From Card"))
                {
                studyDeck.getSettings().setRangeFrom(app.parseInt(name_in));
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Range To Card"))
                {
                studyDeck.getSettings().setRangeTo(app.parseInt(name_in));
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Other Statistics Set"))
                {
                n = app.parseInt(name_in);
				// The screen shows one-based numbers and the setting stores them zero-based, so
				// "1" is stored as 0.
				studyDeck.getSettings().setOtherStatisticsSet(n - 1);
				}
            else if (base_name.equals("Show Excluded Old") || base_name.equals("Show Known"))
                {
                n = 0;
                if (name_in.equals("Yes")) n = 1;
				else if (name_in.equals("All Cards")) n = 1;
                else if (name_in.equals("Excluded Only")) n = 2;
                else if (name_in.equals("Known Cards")) n = 2;
                studyDeck.setExcludedFilter(n);
                categoryDeck.applyFilters();
                }
            else if (base_name.equals("Show Flagged Only"))
                {
				n = (name_in.equals("YES") ? 1 : 0);
                studyDeck.setFlaggedFilter(n);
                categoryDeck.applyFilters();
                }
			else if (base_name.equals("Category And / Or"))
                {
                studyDeck.setCategoryOr(name_in.equals("Or"));
                categoryDeck.applyFilters();
				}
            else if (base_name.startsWith("Select Cat Toggle"))
                {
                // The final character of the item name is a one-based category slot, so "... 2"
                // gives index 1. A null object on the item marks the uncategorized row, which is
                // handled by setUncategorizedHidden below.
                int index = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;
                Category category = (Category)item.getObject();
                if (category != null)
                	{
					if (name_in.equals("YES")) studyDeck.selectCategory(category);
					else studyDeck.deselectCategory(category);

					// apply the same choice to categories of the same name in every source deck
					if (categoryDeck.getDeckType() == 3)
						{
						Collection<?> decks = categoryDeck.getSourceDecks();
						for (Iterator iterator = decks.iterator(); iterator.hasNext(); )
							{
							Collection<?> categories = ((Deck2)iterator.next()).getCategories(index);
							for (Iterator iterator2 = categories.iterator(); iterator2.hasNext(); )
								{
								Category category2 = (Category)iterator2.next();
								if (category2.getName().equals(category.getName()))
									{
									if (name_in.equals("YES")) studyDeck.selectCategory(category2);
									else studyDeck.deselectCategory(category2);
									}
								}
							}

						activity.refresh();
						}
                	}
                else studyDeck.setUncategorizedHidden((name_in.equals("NO")), index);
                categoryDeck.applyFilters();
				}
            else if (base_name.startsWith("Cat X And / Or"))
                {
                int index = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;
                studyDeck.setCategoryAnd(name_in.equals("And"), index);
                categoryDeck.applyFilters();
				}
            else if (base_name.equals("Show Streak GT"))
                {
                studyDeck.getSettings().setStreakGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Show Interval GT"))
                {
                studyDeck.getSettings().setIntervalGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Show Review Count LT"))
                {
                studyDeck.getSettings().setReviewCountLess(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Other Streak GT"))
                {
                studyDeck.getSettings().setOtherStreakGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Other Interval GT"))
                {
                studyDeck.getSettings().setOtherIntervalGreater(name_in.equals("YES"));
                categoryDeck.applyFilters();
				activity.refresh();
				}
            else if (base_name.equals("Show Side First"))
                {
                int side = 0;
                if (name_in.equals("Side 2")) side = 1;
				else if (name_in.equals("Random")) side = 2;
				else if (name_in.equals("Alternate")) side = 3;

				currentDeck.getSettings().setSideFirst(side);

                // The side is copied to other decks only in basic mode, when the deck is linked
                // and belongs to a group. Group id 0 means no group.
                if (basicMode && currentDeck.getSettings().isLinked() && currentDeck.getGroupId() != 0)
                	{
                	ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.listDecks(decks, true, false, true);
                	for (Deck2 deck : decks2)
                		{
                		if (deck.getGroupId() == currentDeck.getGroupId()) deck.getSettings().setSideFirst(side);
                		}
                	}
				}

//---------------------------------------------------------------------------
//      Other Deck Options
//---------------------------------------------------------------------------
        		
    		else if (base_name.equals("Font Size 1")) applyDeckSetting(new MenuItem("Font Size 1", null, null, null, null, null), name_in, null, null, false); 
			else if (base_name.equals("Repeat Missed")) applyDeckSetting(item, name_in.equals("YES") ? "Yes" : "No", null, null, true);
			else if (base_name.equals("MC Play Answer")) applyDeckSetting(item, name_in.equals("YES") ? "On" : "Off", null, null, true);
            else if (base_name.equals("Text Colors_"))
                {
				deck2.getSettings().setCustomTextColors(name_in.equals("Custom"));

				if (name_in.equals("Custom"))
					{
					ScreenDef screen_def = (ScreenDef)buttonsByName.get("Text Colors Custom");
					app.setNextScreen(screen_def, customColors);
					app.startActivity(activity, ScreenActivity.class);
					}
				}
			else if (base_name.equals("Auto Shut-Off"))
                {
                if (name_in.equals("Disabled")) { getPreferences().setAutoShutOff(0); }
                else { String s = name_in.substring(0, 2); getPreferences().setAutoShutOff(app.parseInt(s)); }
                }
			else if (base_name.equals("Slide Show Repeat")) getPreferences().setSlideShowRepeat(name_in.equals("YES"));
    		else if (base_name.equals("Deck Name"))
    			{
    			// An empty or null name is ignored for existing decks. Only a deck whose id is -1
    			// accepts it.
    			if (name_in == null || name_in.length() == 0) { if (currentDeck.getId() != -1) { return; } }
				// Names longer than 200 characters are cut and then trimmed. Shorter names are
				// kept as typed, including surrounding spaces.
				if (name_in != null && name_in.length() > 200) name_in = name_in.substring(0, 200).trim();
				currentDeck.setName(name_in);
    			}
    		else if (base_name.equals("Deck Code"))
    			{
    			if (name_in != null) name_in = name_in.trim();
				currentDeck.setCode(name_in);
    			}
            else if (base_name.equals("Combo Type 2"))
				{
                currentDeck.setComboType2(name_in.equals("YES"));
                }
            else if (base_name.equals("Combo Edit Source Deck"))
            	{
            	Deck2 deck_temp = (Deck2)item.getObject();
            	Collection<?> decks = (currentDeck.isFolder() ? currentDeck.getFolderDecks() : currentDeck.getSourceDecks());

            	// Toggles membership: folders use their folder decks, other decks their source
            	// decks.
            	if (decks.contains(deck_temp)) currentDeck.removeSourceDeck(deck_temp, true); else currentDeck.addSourceDeck(deck_temp, true);
            	}
            else if (base_name.equals("Folder Edit Source Deck"))
            	{ moveCategory((Deck2)item.getObject(), currentDeck); }
    		else if (base_name.equals("Media Dir"))
    			{
    			if (name_in != null) name_in = name_in.trim();
    			currentDeck.setMediaDir(name_in);
    			}
    		else if (base_name.equals("Media Deck"))
    			{
    			// Cleared first so that no match leaves no media deck. If several decks share the
    			// name, the last one listed wins.
    			currentDeck.setMediaDeckId(0);					// if not found below then no media deck
				ArrayList<Deck2> decks2 = (ArrayList<Deck2>) Deck2.listDecks(decks, true, false, true);
    			for (Deck2 deck : decks2) {  if (deck.getName().equals(name_in)) currentDeck.setMediaDeckId(deck.getId()); }
    			}
            else if (base_name.equals("Description"))
            	{
            	// Same rule as the deck name, with a cap of 150 characters. The trim happens only
            	// when the cap is hit.
            	if (name_in != null && name_in.length() > 150) name_in = name_in.substring(0, 150).trim();
    			currentDeck.setDescription(name_in);
            	}
            else if (base_name.equals("Notes"))
            	{
            	// Capped at 500 characters, trimmed only when cut.
            	if (name_in != null && name_in.length() > 500) name_in = name_in.substring(0, 500).trim();
    			currentDeck.setNotes(name_in);
            	}
            else if (base_name.equals("Author"))
            	{
            	// Capped at 30 characters, trimmed only when cut.
            	if (name_in != null && name_in.length() > 30) name_in = name_in.substring(0, 30).trim();
    			currentDeck.setAuthor(name_in);
            	}
				
            else if (base_name.startsWith("Clear Progress"))
            	{
            	// The name ends in a digit from 1 to 4, which maps to slots 0 to 3 of the
            	// four-slot array. A digit 0 is clamped to slot 0.
            	n = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;		// last digit to index 
            	if (n < 0) n = 0;
				dirtyFlags[n] = name_in.equals("YES");
				// With applyToAllDecks set, slot 1 always mirrors slot 0 after any change.
				if (applyToAllDecks) dirtyFlags[1] = dirtyFlags[0];
				}
            else if (base_name.startsWith("Clear Exclude Status"))
            	{
            	n = app.parseInt(base_name.substring(base_name.length() - 1)) - 1;		// last digit to index 
            	if (n < 0) n = 0;
				clearExcludeFlags[n] = name_in.equals("YES");
				// Same mirroring of slot 0 into slot 1 as for Clear Progress.
				if (applyToAllDecks) clearExcludeFlags[1] = clearExcludeFlags[0];
				}
            else if (base_name.equals("Clear Flag")) clearFlag = name_in.equals("YES");
            else if (base_name.equals("TTS Redownload Sounds")) ttsRedownloadSounds = name_in.equals("YES");
			else if (base_name.equals("No Parse Html")) { currentDeck.getSettings().setNoParseHtml(name_in.equals("YES")); }
			else if (base_name.equals("MathJax")) { currentDeck.getSettings().setMathJax(name_in.equals("YES")); }
			else if (base_name.equals("SLTop Show"))
				{
                Deck2 deck = (Deck2)item.getObject();
				deck.setSubLayoutTopShow((name_in.equals("YES") ? 1 : 0));
				// The layout is reset after the flag changes.
				deck.prepareLayout();
				}
			else if (base_name.equals("Quiz Card Count")) currentDeck.getSettings().setQuizCardCount(app.parseInt(name_in));
			else if (base_name.equals("Quiz Time Limit")) currentDeck.getSettings().setQuizTimeLimit(app.parseInt(name_in));
			else if (base_name.equals("Quiz Pause")) currentDeck.getSettings().setQuizPauseOff(!name_in.equals("On"));
			else if (base_name.equals("Quiz Feedback")) currentDeck.getSettings().setQuizFeedbackOff(!name_in.equals("On"));

			else if (base_name.equals("Feedback Comment")) feedbackComment = (name_in == null || name_in.length() == 0 ? null : name_in);

			else if (base_name.equals("Alex User ID"))
                {
				// An empty string is stored as null. A sync thread starts only for a non-empty id,
				// and only while isShuffleOn is false.
				syncUserId = (name_in == null || name_in.length() == 0 ? null : name_in);

                if (syncUserId != null && isShuffleOn == false) { startSyncThread(syncUserId); }
                }
			else if (base_name.equals("Alex User Name"))
                {
				syncUserName = (name_in == null || name_in.length() == 0 ? null : name_in);
                }

//---------------------------------------------------------------------------
//		Choice screen
//---------------------------------------------------------------------------
           
            else if (base_name.equals("Choose the direction:"))
                {
                // The choice text ends in 0 or 1. Study mode 1 is disabled when side 2 is shown
                // first, and direction 0 turns spelling off when it is on.
                n = app.parseInt(name_in.substring(name_in.length() - 1)); // 0 for "Side 1 > Side 2", 1 for "Side 2 > Side 1"
                applyDeckSetting(new MenuItem("Show Side First", null, null, null, null, null), (n == 1 ? "Side 2" : "Side 1"), currentDeck, null, false);
				activity.getScreen().getItem("Study Mode 1").setEnabled(n != 1);
                if (n == 0 && currentDeck.getSettings().isSpelling()) applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
                activity.refresh();
				}
            else if (base_name.equals("Choose the study mode:"))
                {
                // The last character of the choice selects a mode from 0 to 3. Every branch sets
                // all three of spelling, multiple choice and quiz, so they never carry over from
                // the previous mode.
                n = app.parseInt(name_in.substring(name_in.length() - 1));
				if (n == 0)			// spelling, multiple choice and quiz off
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "Off", currentDeck, null, false);
					}
				else if (n == 1)	// spelling
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "On", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "Off", currentDeck, null, false);
                    currentDeck.setBrowseMode(false);	// make sure browse mode is off
					}
				else if (n == 2)	// multiple choice with quiz
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "On", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "On", currentDeck, null, false);
                    currentDeck.setBrowseMode(false);	// make sure browse mode is off
					}
				else if (n == 3)	// multiple choice
					{
					applyDeckSetting(new MenuItem("Spelling", null, null, null, null, null), "Off", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Multiple Choice", null, null, null, null, null), "On", currentDeck, null, false);
					applyDeckSetting(new MenuItem("Quiz", null, null, null, null, null), "Off", currentDeck, null, false);
                    currentDeck.setBrowseMode(false);	// make sure browse mode is off
					}

				// Marked as changed for every value, including one outside 0 to 3 that changes no
				// mode.
				currentDeck.setStudyModeChanged(true);
    			}
				
//---------------------------------------------------------------------------
//		Text and Pen colors
//---------------------------------------------------------------------------
    			
    	 	else if (base_name.startsWith("Text Color "))
                {
    			n = app.parseInt(base_name.substring(base_name.length() - 1));
				// The one-based digit in the name becomes a zero-based color slot.
				deck2.getSettings().setTextColor(ColorValue.parse(name_in), n - 1);
                }
            else if (base_name.equals("All Text Color"))
                {
				// Slots 0 to 4 all receive the same color.
				for (int i = 0; i < 5; i++) deck2.getSettings().setTextColor(ColorValue.parse(name_in), i);
                }
			else if (base_name.equals("Pen Color"))
				{
				appConfig.setPenColor(ColorValue.parse(name_in));
				paintOptionsChanged = true;
				}

//---------------------------------------------------------------------------
//		Color Audio (Taiwan)
//---------------------------------------------------------------------------

			else if (base_name.equals("Color Characters")) { appConfig.setColorCharacters(name_in.equals("YES")); }
			else if (base_name.equals("Color Pinyin")) { appConfig.setColorPinyin(name_in.equals("YES")); }
			else if (base_name.equals("Tocfl Trad Simp")) { appConfig.setTocflTradSimp((name_in.equals("Simplified") ? 0 : (name_in.equals("Traditional") ? 1 : (name_in.equals("Simplified + Trad.") ? 2 : 3)))); }
			else if (base_name.equals("Tocfl Location Exam")) { appConfig.setTocflLocationExam(name_in.equals("Taiwan / TOCFL")); } 
    	 	else if (base_name.startsWith("Tone Color "))
                {
                n = app.parseInt(base_name.substring(base_name.length() - 1));
				// The digit is passed unchanged, without the minus one used for text colors.
				appConfig.setToneColor(ColorValue.parse(name_in), n);
                }

            else
				{
				// Unmatched names are only logged, and nothing is stored.
				app.log("Unknown item name in screenSetValue: " + base_name);
				}
			}
		}

	public boolean encryptedPaidList;
	public boolean refreshAfterSync;
	public boolean trialEdition;
	public boolean refreshOnNewDecks;
	public boolean storeEnabled;
	public boolean debugLogging;
	public Deck2 rootDeck;
	public boolean betaFeatures;
	public boolean purchasesEnabled;
	public boolean offlineOnly;
	private SyncManager googleDrive;
	public boolean sampleDecksOnly;
	public boolean restrictedMode;
	public boolean demoMode;
	public boolean testMode;
	private volatile boolean shutdown;
	public int dueMessageCount;
	private int bluetoothStatus;
	private boolean nonEnglish;
	public String language;
	public HashMap translations = new HashMap();
	public int bannerHeight;
	private boolean launching;
	private boolean messagePending;
	public boolean layoutDrawn;
	public boolean ready;
	private listener.ItemListener itemListener;
	public ArrayList recentDecks;
	public String pendingFileName;
	public int textSizeMultiplier;
	private Activity topActivity;
	public boolean cloudSyncEnabled;
	public boolean kioskMode;
	public DecksActivity subDecksActivity;
	public boolean schoolEdition;
	public boolean plainPaidList;
	private Deck2 temporaryDeck;
	public boolean liteEdition;

	public boolean isBasicMode() {
		return this.basicMode;
	}

	// Returns an error message when the value is out of range for the setting, or null when it is valid.
	public String validateSetting(table.MenuItem item, String value) {
		String key = item.getName();
		// Notify Total Due Count is checked in the final else branch (1 to 250). Keys not listed
		// in this chain are accepted without a check.
		if (!key.equals("Notify Total Due Count") && !key.equals("Notify Total Due Count")) {
			if (key.equals("Push Back Days")) {
				int number = app.parseInt(value);
				if (number < -100 || number > 100) {
					return "Please enter a number between -100 and 100.";
				}
			} else if (key.equals("Minimum Font Size")) {
				int number = app.parseInt(value);
				if (number < 12 || number > 40) {
					return "Please enter a number between 12 and 40.";
				}
			} else if (key.equals("Max New Cards")) {
				int number = app.parseInt(value);
				if (value == null || number < 0 || number > 200) {
					return "Please enter a number between 0 and 200.";
				}
			} else if (key.equals("Max Cards in Round")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 10000) {
					return "Please enter a number between 1 and 10000.";
				}
			} else if (key.equals("First Interval After Correct")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 500) {
					return "Please enter a number between 1 and 500.";
				}
			} else if (key.equals("First Interval After Strong")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 200) {
					return "Please enter a number between 1 and 90.";
				}
			} else if (key.equals("Minimum Interval")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 48) {
					return "Please enter a number between 1 and 48.";
				}
			} else if (key.equals("Maximum Interval")) {
				int number = app.parseInt(value);
				if (number < 7 || number > 2700) {
					return "Please enter a number between 7 and 2700.";
				}
			} else if (key.equals("Target Interval")) {
				int number = app.parseInt(value);
				if (number < 7 || number > 730) {
					return "Please enter a number between 7 and 730.";
				}
			} else if (key.equals("Max Interval After Wrong")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 31) {
					return "Please enter a number between 1 and 31.";
				}
			} else if (key.equals("Wrong Interval Factor")) {
				// Commas become dots so decimal-comma input such as "0,5" parses as 0.5. The same
				// conversion is done for the other fractional settings.
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 0.1D || factor > 1.0D) {
					return "Please enter a number between 0.1 and 1.0";
				}
			} else if (key.equals("Correct Interval Factor")) {
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 1.0D || factor > 3.0D) {
					return "Please enter a number between 1.0 and 3.0";
				}
			} else if (key.equals("Strong Interval Factor")) {
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 1.0D || factor > 10.0D) {
					return "Please enter a number between 1.0 and 10.0";
				}
			} else if (key.equals("Early Correct Factor")) {
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 1.0D || factor > 3.0D) {
					return "Please enter a number between 1.0 and 3.0";
				}
			} else if (key.startsWith("Play Count ")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 100) {
					return "Please enter a number between 1 and 100.";
				}
			} else if (key.startsWith("Play Delay ")) {
				int number = app.parseInt(value);
				// Null and empty input are rejected here whatever parseInt returns for them.
				if (number < 0 || number > 100 || value == null || value.length() == 0) {
					return "Please enter a number between 0 and 100.";
				}
			} else if (key.startsWith("Volume ")) {
				int number = app.parseInt(value);
				if (number < 0 || number > 100 || value == null || value.length() == 0) {
					return "Please enter a number between 0 and 100.";
				}
			} else if (key.startsWith("Slideshow Delay ")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.5 || seconds > 45.0F) {
					return "Please enter a number between 0.5 and 45.";
				}
			} else if (key.startsWith("Slide Delay After Sound Sec ")) {
				int number = app.parseInt(value);
				if (number < 0 || number > 45) {
					return "Please enter a number between 0 and 45.";
				}
			} else if (key.startsWith("Slide Delay After Sound Perc ")) {
				int number = app.parseInt(value);
				if (number < 0 || number > 400) {
					return "Please enter a number between 0 and 400.";
				}
			} else if (key.equals("Alarm Delay")) {
				String text = value != null ? value.replace(",", ".") : value;
				float delay = app.parseFloat(text);
				if (delay < 0.5 || delay > 300.0F) {
					return "Please enter a number between 0.5 and 300.";
				}
			} else if (key.equals("Timer Hide Question 1")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Timer Hide Question 2")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Timer MC Hide Answers 1")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Timer MC Hide Answers 2")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Zoom Factor")) {
				// The factor is scaled to a truncated percent. For example, 0.799 becomes 79 and
				// is rejected, while 3.009 becomes 300 and is accepted.
				int percent = (int) (app.parseFloat(value) * 100.0F);
				if (percent < 80 || percent > 300) {
					return "Please enter a number between 0.8 and 3.0.";
				}
			} else if (key.equals("Keyboard Height %")) {
				int number = app.parseInt(value);
				if (number < 20 || number > 80) {
					return "Please enter a number between 20 and 80.";
				}
			}
		} else {
			int number = app.parseInt(value);
			if (number < 1 || number > 250) {
				return "Please enter a number between 1 and 250.";
			}
		}

		// Null means valid, including for keys with no rule.
		return null;
	}

	public byte[] getEncryptionKey() {
		return this.encryptionKey;
	}

	public ArrayList getPendingList() {
		// Created on first use, so callers never receive null.
		if (pendingList == null) {
			pendingList = new ArrayList<>();
		}
		return pendingList;
	}

	public boolean isNonEnglish() {
		return this.nonEnglish;
	}

	public void setTopActivity(Activity activity) {
		topActivity = activity;
	}

	public int getApiLevel() {
		return this.apiLevel;
	}

	public void setCurrentDeck(Deck2 deck) {
		currentDeck = deck;
	}

	public HashMap getButtonsByName() {
		return buttonsByName;
	}

	public void setTemporaryDeck(Deck2 deck) {
		temporaryDeck = deck;
	}

	public listener.ItemListener getItemListener() {
		return itemListener;
	}

	public void setLaunching(boolean launching) {
		this.launching = launching;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void requestShutdown() {
		shutdown = true;
	}

	public SyncManager getGoogleDrive() {
		// Built lazily from the stored application, so init must run before the first call.
		if (googleDrive == null) {
			googleDrive = new SyncManager(2, application);
		}
		return googleDrive;
	}

	public void setSessionToken(String token) {
		sessionToken = token;
	}

	public String getFolderName() {
		return "/Flashcards Deluxe/";
	}

	public void setBluetoothStatus(int status) {
		bluetoothStatus = status;
	}

	public app.card.DeckTransferController getCardStore() {
		if (cardStore == null) {
			cardStore = new app.card.DeckTransferController();
		}
		return cardStore;
	}

	public void setDecksActivity(DecksActivity activity) {
		decksActivity = activity;
	}

	public Preferences getSettings() { return settings; }
	public HashMap<String, ScreenDef> getSettingItems() { return buttonsByName; }
	public HashMap getScreens() { return buttonsByName; }
	public HashMap getScreenDefs() { return buttonsByName; }
	public ItemListener getSettingsGroup() { return itemListener; }
	public ItemListener getEditContext() { return itemListener; }
	public app.card.DeckTransferController getRandom() { return getCardStore(); }
	public app.card.DeckTransferController getTransferController() { return getCardStore(); }
	public SyncSettings getCardStats() { return getSyncSettings(); }
	private SyncSettings getSyncController() { return getSyncSettings(); }
	private void onItemSelected(MenuItem item, String value, ScreenActivity activity) { applySetting(item, value, activity); }
	private String getItemValue(MenuItem item, String value) { return validateSetting(item, value); }
	private String getItemText(MenuItem item) { return getItemValue(item); }
	private ArrayList getItemOptions(MenuItem item) { return listOptions(item); }
	private void onItemTapped(MenuItem item, ScreenActivity activity) { handleMenuItem(item, activity); }
	private void onItemChanged(MenuItem item, String value, Deck2 deck, Deck2 otherDeck, boolean flag) { applySetting(item, value, deck, otherDeck, flag); }
	private void applyDeckSetting(MenuItem item, String value, Deck2 deck, Deck2 otherDeck, boolean flag) { applySetting(item, value, deck, otherDeck, flag); }
	private String getItemDetail(MenuItem item) { return getMultiDeckValue(item); }
	private String getDeckHash(MenuItem item) { return getMultiDeckValue(item); }
	private String getItemDeckText(MenuItem item, Deck2 deck, Deck2 otherDeck) { return describeSetting(item, deck, otherDeck); }
	private String getDeckValue(MenuItem item, Deck2 deck, Deck2 otherDeck) { return describeSetting(item, deck, otherDeck); }
	private void buildScreens() { buildGlobalMenus(); }
	public void saveSettings() { savePreferences(); }
	private void saveState() { savePreferences(); }
	private void loadSettings() { loadPreferences(); }
	private String buildAlternateKey() { return buildKey(); }
	public void addSpacedRepetitionOptions() { loadSpacedRepetitionScreen(); }
	public void addLayoutOptions(Deck2 deck) { loadSubLayoutTop(deck); }
	private void close() { closeDatabase(); }
	private void notifyDueCards() { scheduleDueAlarm(); }
	private void cancelDueAlarm() { stopAlarm(); }
	private void createSmartDecks() { populateGroupDecks(); }
	private DeckImporter getDeckImporter() { return getImporter(); }
	public void moveCard(int fromIndex, int toIndex, Deck2 parent) { moveDeck(fromIndex, toIndex, parent); }
	private ArrayList getDeckList() { return getAllDecks(); }
	private void startSyncThread(String value) { startUserValidation(value); }
	private void openFontDownload(ScreenActivity activity) { loadFontFamilies(activity); }
	private void logMessage(String message) { addLogEntry(message); }
	private void onPremiumPurchased(Activity activity) { setPremiumPaid(activity); }
	private void updateStudentOptions() { updatePartnerOptions(); }
	private void handleSyncResult() { onSyncFinished(); }
	private void onSyncFinished(Boolean success, String error) { onVerificationResult(success, error); }
	private String buildExportText(CardItem card, boolean shortForm) { return getCardText(card, shortForm); }
	private Deck2 getActiveDeck() { return getCurrentDeck(); }

	public SQLiteDatabase getDatabase() { return database; }
	public SQLiteDatabase getDb() { return database; }
	public Preferences getPrefs() { return settings; }
	public Preferences getSyncPrefs() { return settings; }
	public Activity getActivity() { return getCurrentActivity(); }
	public void setCurrentActivity(Activity activity) { currentActivity = activity; }
	public int apiLevel() { return getApiLevel(); }
	public int sdkVersion() { return getApiLevel(); }
	public boolean isArabic() { return isArabicTranslation(); }
	public boolean hasAlwaysFinishSetting() { return isAlwaysFinishActivities(); }
	public SyncManager getDropbox() { return getSyncManager(); }
	public SyncManager getDeckFolder() { return getSyncManager(); }
	public SyncManager getCardTable() { return getOneDrive(); }
	public boolean isRunning() { return launching; }
	public void setRunning(boolean running) { setLaunching(running); }
	public SyncManager getSoundManager() { return getGoogleDrive(); }
	public ArrayList<card.DeckGroup> getThemeGroups() { return card.DeckGroup.getGroups(); }
	public ArrayList<ThemeGroup> getHistory() { return themeGroups; }
	public int getPendingCount() { return createdKind; }
	public void setSessionCount(int count) { createdKind = count; }
	public void setDefaultDeck(Deck2 deck) { setCurrentDeck(deck); }
	public void setCurrentSubDeck(Deck2 deck) { currentDeck2 = deck; }
	public void removeDeck(Deck2 deck, Deck2 parent) { deleteDeck(deck, parent); }
	public DecksActivity getDecksActivity() { return decksActivity; }

	/** The decks chosen for export: the list MultiDeckIOActivity keeps its choice in. */
	public ArrayList getExportDecks() {
		return getPendingList();
	}

	public String getDropboxFolder() { return getFolderPrefix(); }
	public String getDriveFolder() { return getFolderName(); }
	public SyncManager getLocalStorage() { return getSecondarySyncManager(); }
	public SyncManager getFileStore() { return getLocalStorage(); }
	public app.card.DeckTransferController getBackupState() { return getCardStore(); }
	public void setSelectedDeck(Deck2 deck) { selectedDeck = deck; }
	public String getRootPath() { return dataDir; }
	public void syncAll() { refreshCloud(); }
	public void syncWithAccount(CloudFile file) { openCloudFile(file); }
	public void startSync() { syncInProgress = true; }
	public void endSync() { syncInProgress = false; }
	public void setPaused(boolean paused) { this.paused = paused; }
	public void setInitialized(boolean initialized) { this.initialized = initialized; }
	public boolean isBusy() { return busy; }
	private void reloadDecks() { app.reloadDecks(); }
	private void refreshDecks() { app.reloadDecks(); }
	private void onCloudFinished() { app.reloadDecks(); }
	private void onStartupSyncDone() { reloadDecks(); }
	private void setExitAction(int action) { setSessionCount(action); }
	public void resetState() { resetScreens(); }
	public void closeApp() { app.closeApp(); }
	public Activity getHomeScreen() { return getRootDecksActivity(); }
	public void refreshDeck(Deck2 deck, Object unused) { deck.reload(); }

	// Marks every deck changed, so the next saveAll writes them.
	public void markChanged() {
		for (Deck2 deck : (ArrayList<Deck2>) Deck2.collectDecks(decks, true, true, true)) {
			deck.setDirty(true);
		}
	}
	public Deck2 getParentDeck() { return currentDeck2; }
	public byte[] getAudioKey() { return getEncryptionKey(); }
	public ItemListener getRootScreen() { return itemListener; }
	public void prepareUpdate() { saveAll(); }
	public String getCacheRoot() { return getRootPath() + "Temp/"; }
	public boolean isRightToLeft() { return isArabicTranslation(); }
	public boolean isTabletLayout() { return app.isTablet(); }
	public void addComboTypeOptions(Deck2 deck) { loadComboType2Top(deck); }
	public String getUserEmail() { return cloudEmail; }
	public ArrayList getDecks() { return getAllDecks(); }
	public void setLoading(boolean loading) { this.loading = loading; }
	private void initPartner() { checkStatsAndSync(); }

	// startApp turns sync off and sets syncInterrupted when the last sync never finished.
	private void showStartupMessages() {
		if (syncInterrupted) {
			syncInterrupted = false;
			app.showMessage("Sync", "The last sync did not finish, so sync has been turned off.", 1, null);
		}
	}
	private void groupByNumberRange(String appId) { groupVocabDecks(appId); }
	// The partner rows exist only where the partner variant of Global Options is built.
	private void updateVariantGlobalOptions() {
		if (buttonsByName.containsKey("Global Options - Robin")) {
			updatePartnerOptions();
		}
	}

	// Another part's screen catalogue may be built first: the app's own screens are added when missing.
	public void initScreenDefaults() {
		if (!buttonsByName.containsKey("Global Options - Adv")) {
			buildGlobalMenus();
		}
	}
	// The stored menu choice (pref BasicMenu) picks the basic or advanced screens built next.
	private void buildMenus() { setBasicMode(basicMenu); }

	// The first start does not count as entering the foreground (launching), so the periodic checks
	// onEnterForeground makes run here once.
	private void runStartupTasks() {
		syncIfNeeded();
		checkPaid();
	}

	public String getDropboxAccessType() {
		String type = app.getPrefString("DropboxAccessType");
		return type == null ? "" : type;
	}

	// Reopens Flashcards.sql (after a restore replaced it) and, when asked, reloads the lists read from it.
	public void reloadDatabase(boolean reloadLists) {
		// The callers have closed it already to put the file in place.
		if (database != null)
			closeDatabase();
		openDatabase();
		if (reloadLists) {
			dataLoaded = true;
			loadData();
			reloadDecks();
		}
	}

	public void completePurchase(Activity activity) { setPremiumPaid(activity); }
	public Deck2 getRootFolder() { return rootFolder; }
	public Deck2 getDeckRoot() { return rootFolder; }
	public void setRootDeck(Deck2 folder) { currentFolder = folder; }
	public String getDataFolder() { return getDataPath(); }
	public String getRootPath2() { return getFolderPrefix(); }
	public String getExportFolder() { return getExportPath(); }
	public String getSettingValue(MenuItem item) { return getMultiDeckValue(item); }
	public app.card.DeckTransferController getExporter() { return getCardStore(); }
	public app.card.DeckTransferController getActionRunner() { return getCardStore(); }
	public ItemListener getScreenTarget() { return itemListener; }
	public com.elrarix.flashcards.data2.Lib2Server quizlet() { return com.elrarix.flashcards.data2.Lib2Server.getInstance(); }
	public byte[] getCipherKey() { return getEncryptionKey(); }
	public Preferences getThemeManager() { return settings; }
	public Deck2 createParentDeck(String name) { return addGroupDeck(name); }
	private Deck2 addRootCategory(String name) { return addGroupDeck(name); }
	private Deck2 addCategory(String name, Deck2 parent) { return addDeck(name, parent); }
	private void insertDeck(Deck2 deck, Deck2 parent) { addDeck(deck, parent); }
	private void selectDeck(Deck2 deck, Deck2 subDeck) { setCurrentDeck(deck); currentDeck2 = subDeck; }

	public OptionsStore getOptionsStore() {
		if (optionsStore == null) {
			optionsStore = new OptionsStore();
		}
		return optionsStore;
	}

	public DeckRepository getLibrary() {
		if (library == null) {
			library = DeckRepository.getInstance();
		}
		return library;
	}

	public LibraryScreens getGroupJoin() {
		if (libraryScreens == null) {
			libraryScreens = new LibraryScreens();
		}
		return libraryScreens;
	}

	public ArrayList getProducts() {
		if (itemList == null) {
			itemList = new ArrayList();
		}
		return itemList;
	}

	public SyncManager getOneDrive() {
		if (oneDrive == null) {
			oneDrive = new SyncManager(4, application);
		}
		return oneDrive;
	}

	public SyncState getSyncStatus() {
		if (syncState == null) {
			syncState = new SyncState();
		}
		return syncState;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(Activity activity) {
		mainActivity = activity;
	}

	public CloudSync getCloudSync() {
		if (cloudSync == null) {
			cloudSync = new CloudSync();
		}
		return cloudSync;
	}

	// The temporary deck takes precedence over the current one when set.
	public Deck2 getCurrentDeck() {
		Deck2 deck = temporaryDeck;
		return deck == null ? currentDeck : deck;
	}

	/**
	 * The application is stored before Storage.init and before any lazy getter can use it.
	 * Launching stays true until setLaunching(false), which keeps the first activity start from
	 * counting as entering the foreground.
	 */
	public void init(Application application) {
		this.application = application;
		launching = true;
		ready = true;
		h1.Storage.init(application);
		dirtyFlag = cloudSyncEnabled = true;
		kioskMode = false;
		schoolEdition = false;
		plainPaidList = false;
		// This package is the Lite edition, with its limits.
		autoSave = liteEdition = application.getPackageName().endsWith("lite");
		encryptedPaidList = false;
		trialEdition = false;
		refreshOnNewDecks = false;
		storeEnabled = true;
		debugLogging = false;
		betaFeatures = false;
		purchasesEnabled = true;
		offlineOnly = false;
		sampleDecksOnly = false;
		restrictedMode = false;
		demoMode = false;
	}

	public void setActiveDeck(Deck2 deck) {
		activeDeck = deck;
	}

	// Counts started activities; the app comes to the foreground when the first one starts.
	public void onActivityStarted(Activity activity) {
		// Only the start that takes the count from 0 to 1 signals the foreground, and not while
		// launching.
		if (activityCount == 0 && !launching) {
			onEnterForeground();
		}
		activityCount++;
		currentActivity = activity;
	}

	public void setMessagePending(boolean pending) {
		messagePending = pending;
	}

	public void onActivityStopped() {
		// The count is decremented before the test, so the background callback fires when the last
		// started activity stops. Start and stop calls must stay balanced.
		if (--activityCount == 0) {
			onEnterBackground();
		}
	}

	public boolean isAlwaysFinishActivities() {
		// Below API 17 this returns false without reading the system setting, because &&
		// short-circuits.
		return apiLevel >= 17 && Settings.System.getInt(application.getContentResolver(), "always_finish_activities", 0) == 1;
	}

	public void setBasicMode(boolean basicMode) {
		this.basicMode = basicMode;
	}

	/**
	 * Top-level decks go into the root deck list; others go into the parent's child list.
	 */
	public void addDeck(Deck2 deck, Deck2 parent) {
		(parent == null ? decks : parent.getChildList()).add(deck);
	}

	public boolean isArabicTranslation() {
		return Translator.getCurrent() != null
				&& Translator.getCurrent().languageCode.equals("ar");
	}

	// Loads the UI translation table for the device language, if one is bundled.
	public void loadTranslations() {
		// Any language code not starting with "en" counts as non-English, even when no translation
		// file is bundled for it.
		nonEnglishLanguage = nonEnglish = !(language = application.getResources().getConfiguration().locale.getLanguage()).startsWith("en");
		locale = language;
		// Cleared first so entries from a previous language never linger. Unsupported languages
		// end with an empty table.
		translations.clear();
		if (language.startsWith("de") || language.startsWith("ko") || language.startsWith("ja") || language.startsWith("zh") || language.startsWith("zz")) {
			// Only the first two letters name the file. For example, "zh" and its regional
			// variants all read "Translate_zh.txt".
			String text = app.readTextFile("Translate_" + language.substring(0, 2) + ".txt", true);
			if (text != null) {
				// The -1 limit keeps trailing empty strings, which the length check then skips.
				// Every non-empty line must hold a key, a tab and a value. A literal \n in either
				// part becomes a newline.
				for (String line : text.split("\r\n", -1)) {
					if (line.length() > 0) {
						String[] parts = line.split("\t");
						translations.put(parts[0].replace("\\n", "\n"), parts[1].replace("\\n", "\n"));
					}
				}
			}
		}
	}

	public Deck2 createDeck(String name, boolean isCategory, Deck2 parent) {
		DeckUtil deckSettings = new DeckUtil(getPreferences().getDefaults());
		// The new deck's position equals the current sibling count, so it lands after the existing
		// siblings. The parent id is 0 for top-level decks.
		Deck2 deck = new Deck2(parent == null ? 0 : parent.getId(), (parent == null ? decks : parent.getChildren()).size(), name, null, 3, null, isCategory, null, 0,
				0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null, 0,
				false, false, false, 0, 0, null, null, null, null, deckSettings, null, 0);
		addDeck(deck, parent);
		return deck;
	}

	private class PaidDeckCheckTask implements Runnable {
		@Override
		public void run() {
			String packageId = AppSettings.this.app.getPackageId();
			// Dots in the package id become slashes before encoding. For example, "a.b.c" becomes
			// "a/b/c". Locale.US keeps the %d digits ASCII, and the random number from 0 to 98998
			// makes each request URL differ.
			String appParam = AppSettings.this.app.encodeParam(packageId.replace(".", "/"));
			String deviceId = AppSettings.this.app.getDeviceId();
			boolean hasUpdate = false;
			String url = String.format(Locale.US,
					"https://flashcards.example/Flashcards/HandlePaid%s.aspx?app=%s&dev=%s&rnd=%d",
					PaidDecksActivity.getStoreName(), appParam, deviceId, AppSettings.this.app.getRandom().nextInt(99000));
			HttpResponse response = AppSettings.this.app.httpGet(url);
			if (response.error == null) {
				String body = response.body;
				// An error body or transport error leaves hasUpdate false.
				if (body != null && !body.startsWith("Error::")) {
					if (AppSettings.this.encryptedPaidList) {
						// The decrypted text replaces the body before it is split into lines.
						response.body = AudioCodec.decode(response.body, AppSettings.this.getEncryptionKey());
					}
					ArrayList<String> installed = new ArrayList<>();
					ArrayList<String> outdated = new ArrayList<>();
					String[] lines = response.body.split("\r\n", -1);
					// Section of the encrypted list: 1 = SetList, 2 = SetDeckVersion, 3 = CodeSet
					int section = 0;
					for (String line : lines) {
						String[] parts = line.split("\t", -1);
						boolean isEntry;
						// In a plain list, an entry is any line with 3 to 8 tab fields except the
						// "ShortProductID" header. When neither list flag is set, no line counts,
						// so no update is ever reported. In an encrypted list, only lines after a
						// "SetDeckVersion" marker count, until the next marker.
						if (AppSettings.this.plainPaidList) {
							isEntry = parts.length >= 3 && parts.length <= 8 && !parts[0].equals("ShortProductID");
						} else if (!AppSettings.this.encryptedPaidList) {
							isEntry = false;
						} else if (line.equals("SetList")) {
							section = 1;
							isEntry = false;
						} else if (line.equals("SetDeckVersion")) {
							section = 2;
							isEntry = false;
						} else if (line.equals("CodeSet")) {
							section = 3;
							isEntry = false;
						} else {
							isEntry = section == 2 && parts.length >= 3;
						}
						if (isEntry) {
							String productId = parts[0];
							int deckId = AppSettings.this.app.parseInt(parts[1]);
							int version = AppSettings.this.app.parseInt(parts[2]);
							// The "about" product is ignored, but only in the encrypted list.
							if (!AppSettings.this.encryptedPaidList || !productId.equals("about")) {
								Deck2 deck = Deck2.findById(AppSettings.this.decks, deckId, true);
								// A product counts as outdated if any of its listed decks is
								// missing or has a lower version. It counts as installed if any of
								// them is present. The contains checks keep each product once in
								// each list.
								if ((deck == null || deck.getVersion() < version) && !outdated.contains(productId)) {
									outdated.add(productId);
								}
								if (deck != null && !installed.contains(productId)) {
									installed.add(productId);
								}
							}
						}
					}
					// An update is reported only for a product that is both installed and
					// outdated. A product whose decks are all missing does not count.
					for (String productId : installed) {
						if (outdated.contains(productId)) {
							hasUpdate = true;
						}
					}
				}
			}
			// Both fields change on the handler's thread; the running flag is cleared even after an error.
			final boolean result = hasUpdate;
			AppSettings.this.app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					AppSettings.this.paidHasUpdate = result;
					AppSettings.this.paidCheckRunning = false;
				}
			});
		}
	}

	private class FontListTask implements Runnable {
		ScreenActivity screen;

		public FontListTask(ScreenActivity activity) {
			this.screen = activity;
		}

		@Override
		public void run() {
			final HttpResponse response = AppSettings.this.app.httpGet("https://fonts.example/fonts/FontList.txt");
			AppSettings.this.app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					AppSettings.this.app.hideProgress();
					if (response.error != null) {
						AppSettings.this.app.showMessage("Error reading font list.", response.error, 1, null);
					} else {
						// A font is marked as downloaded when its file name, the third field,
						// already exists under the Fonts directory.
						ArrayList fonts = AppSettings.this.app.listFiles(AppSettings.this.dataDir + "Fonts/");
						table.ScreenDef screenDef = (table.ScreenDef) AppSettings.this.buttonsByName.get("Download Font");
						// Section 0 is cleared before it is refilled, so repeated fetches do not
						// duplicate entries. Only "Android" lines with at least three fields are
						// listed.
						screenDef.clearSection(0);
						for (String line : response.body.split("\r\n", -1)) {
							if (line.length() > 0) {
								String[] parts = line.split("\t");
								if (parts.length >= 3 && parts[0].equals("Android")) {
									boolean downloaded = fonts.contains(parts[2]);
									screenDef.addItem(0, "Download Font", parts[1], "Button L", null, 0, null, null, null, downloaded, 0,
											parts[2]);
								}
							}
						}
						// The screen content must be set before the screen starts so the new
						// screen shows this list.
						AppSettings.this.app.setScreenContent(screenDef, AppSettings.this.itemListener);
						AppSettings.this.app.startScreen(FontListTask.this.screen, ScreenActivity.class);
					}
				}
			});
		}
	}

	public String selectedText;
	public int selectedCount;
	public String loggedInName;
	private volatile boolean cancelRequested;
	public String studentSid;
	public boolean studentValidated;
	public String studentName;
	// The font files listed for the Font rows, the same list as cardsPending.
	private ArrayList fontNames = cardsPending = new ArrayList();
	private boolean fontListLoading;
	public String studentToken;
	public int pageIndex;
	private Activity parentActivity;
	public double startTime;
	private String cacheDir;
	private String tempDir;
	public CardItem feedbackCard;
	private Deck previousDeck;
	private boolean[] sectionVisible = new boolean[4];

	private void downloadFont(String fontName, ScreenActivity activity) {
		new Thread(new FontDownloader(fontName, activity)).start();
	}

	private class FontDownloader implements Runnable {
		String fontName;
		ScreenActivity screenActivity;

		public FontDownloader(String fontName, ScreenActivity screenActivity) {
			this.fontName = fontName;
			this.screenActivity = screenActivity;
		}

		@Override
		public void run() {
			String url = "https://blobstore.example/fonts/" + fontName;
			final HttpResponse response = app.httpGet(url);
			// The network call runs on the worker thread; results are handled on the handler's
			// thread.
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					app.hideProgress();
					if (response.error != null) {
						app.showMessage("Error downloading font.", response.error, 1, null);
					} else {
						String path = dataDir + "Fonts/" + fontName;
						String writeError = app.writeFile(response.data, path);
						if (writeError != null) {
							app.showMessage("Error downloading font.", writeError, 1, null);
							return;
						}
						if (!fontNames.contains(fontName)) {
							fontNames.add(fontName);
						}

						// rebuild the list from the TTF/OTF files in the fonts folder
						fontNames.clear();
						ArrayList<String> items = (ArrayList<String>) app.listFiles(dataDir + "Fonts/");
						for (String fontName2 : items) {
							if (app.getExtension(fontName2).toLowerCase().equals("ttf") ||
								app.getExtension(fontName2).toLowerCase().equals("otf")) {
								// Listed fonts carry a "* " prefix ahead of the file name.
								fontNames.add("* " + fontName2);
							}
						}

						getFileIndexer().addFile(dataDir + "Fonts/" + fontName);
						app.hideProgress();
						// The screen closes only on success; on error it stays open behind the
						// message.
						screenActivity.finish();
					}
				}
			});
		}
	}

	/**
	 * Background check of a student SID; on success marks it validated and saves the settings.
	 */
	private class StudentValidator implements Runnable {
		String studentSid;

		public StudentValidator(String studentSid) {
			this.studentSid = studentSid;
		}

		@Override
		public void run() {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", "ValidateStudentSID");
			args.put("studentSID", studentSid);
			args.put("appSID", app.getAppSid());
			String param = app.encodeParams(args);
			String url = app.getBaseUrl() + "/api/Student";
			final HttpResponse response = app.httpPost(url, param);
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (response.error != null) {
						Log.v("ept", "validateJamesUserID error: " + response.error);
					} else {
						String action = app.getMapString(app.parseJson(response.body), "action");
						// An empty or missing action counts as failure, so studentValidated stays
						// false and nothing is saved.
						if ((action == null) || (action.length() == 0)) {
							Log.v("ept", "validateJamesUserID error: no action returned");
						} else {
							studentValidated = true;
							saveSettings();
							updateStudentOptions();
							// Only refreshes if the validated screen is still the current
							// activity.
							if (screen == activity) screen.refresh();
						}
					}
				}
			});
		}
	}

	/**
	 * Sends an unlock code to the app server and hands the answer to onVerificationResult on the main
	 * thread: a reply naming its action is success; no reply is a failure with the error, an empty one
	 * a failure with no message.
	 */
	private class VerifyTask implements Runnable {
		String code;

		public VerifyTask(String code, ScreenActivity screenActivity) {
			this.code = code;
		}

		@Override
		public void run() {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", "VerifyCode");
			args.put("code", code);
			args.put("appSID", app.getAppSid());
			final HttpResponse response = app.httpPost(app.getBaseUrl() + "/api/Store", app.encodeParams(args));
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					app.hideProgress();
					String action = response.error != null ? null : app.getMapString(app.parseJson(response.body), "action");
					onVerificationResult(action != null && action.length() != 0, response.error);
				}
			});
		}
	}

	private class StudentLogin implements Runnable {
		ScreenActivity screenActivity;

		public StudentLogin(final ScreenActivity screenActivity) {
			this.screenActivity = screenActivity;
		}

		@Override
		public void run() {
			int reviewCount = 0;
			// The count sums getMediaCount(0) over every card of the flattened deck list; it is
			// sent as reviewCount.
			for (Deck2 deck : (ArrayList<Deck2>) Deck2.flattenDecks(decks, true, false, false, 0, false)) {
				for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
					reviewCount += card.getMediaCount(0);
				}
			}
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", premiumPaid ? "LoginNoUnlock" : "LoginWithUnlock");
			args.put("studentSID", studentSid);
			args.put("appSID", app.getAppSid());
			args.put("name", studentName);
			args.put("reviewCount", reviewCount);
			String param = app.encodeParams(args);
			String url = app.getBaseUrl() + "/api/Student";
			final HttpResponse response = app.httpPost(url, param);
			// Importing and saving run here on the worker thread, before anything is posted, so
			// the UI callback sees the imported decks.
			if (response.error == null) {
				String blobUrl = app.getMapString(app.parseJson(response.body), "blobUrl");
				if (blobUrl != null) {
					HttpResponse response2 = app.httpDownload(blobUrl);
					// Without download text nothing is imported, but everything is still saved.
					if (response2.body != null) {
						getDeckImporter().importDeckText(response2.body);
					}
					saveAll();
				}
			}
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// Cleared on the UI thread whatever the outcome, so the loading flag never
					// stays stuck after a failed login.
					getInstance().loading = false;
					if (response.error != null) {
						app.showMessage("Error", response.error, 1, null);
					} else {
						String token = app.getMapString(app.parseJson(response.body), "token");
						// A missing or empty token counts as failure: the token, name and settings
						// stay unchanged.
						if ((token == null) || (token.length() == 0)) {
							app.showMessage("Error", "Invalid response from server.", 1, null);
						} else {
							studentToken = token;
							loggedInName = studentName;
							saveSettings();
							updateStudentOptions();
							screenActivity.refresh();
							if (!premiumPaid) {
								onPremiumPurchased(null);
							}
							// Stats are uploaded right after a successful login, using the token
							// just stored.
							uploadStatsReport(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Background upload of base64 stat and streak blobs, then the card data export.
	 */
	private class StatsUploader implements Runnable {
		String statBlob;
		String streakBlob;
		int reviewCount;

		public StatsUploader(String statBlob, String streakBlob, int reviewCount) {
			this.statBlob = statBlob;
			this.streakBlob = streakBlob;
			this.reviewCount = reviewCount;
		}

		@Override
		public void run() {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", "UploadStats");
			args.put("token", studentToken);
			args.put("appSID", app.getAppSid());
			args.put("statBase64Blob", statBlob);
			args.put("streakBase64Blob", streakBlob);
			args.put("reviewCount", reviewCount);
			String param = app.encodeParams(args);
			String url = app.getBaseUrl() + "/api/Student";
			final HttpResponse response = app.httpPost(url, param);
			if (response.error == null) {
				String blobUrl = app.getMapString(app.parseJson(response.body), "blobUrl");
				if (blobUrl != null) {
					// Only reached when the stats POST succeeded and returned a blobUrl; the card
					// data then goes to that URL as a separate PUT.
					String appData = new CloudExporter().exportPayload();
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("x-ms-blob-type", "BlockBlob");
					headers.put("Content-Type", "text/plain; charset=UTF-8");
					HttpResponse response2 = app.httpPut(blobUrl, appData, headers, false);
					// A failed PUT overwrites the POST result, so the UI below reports the whole
					// upload as an error even though the stats POST itself went through.
					if (response2.error != null) response.error = response2.error;
					Log.v("ept", "card stat blob sent.  error: " + response2.error);
				}
			}
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					getInstance().loading = false;
					if (response.error != null) {
						logMessage("Error: " + response.error);
						Log.v("ept", "Upload error: " + response.error);
					} else {
						logMessage("Success");
						Log.v("ept", "Upload success: " + app.getMapString(app.parseJson(response.body), "action"));
					}
				}
			});
		}
	}
}
