package app.settings;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.data2.Alarm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ConfirmListener;
import listener.ResultCallback;
import listener.ScreenHandler;

import model.Card;
import model.CloudSettings;
import model.ColorScheme;
import model.Deck;
import model.DeckImporter;
import model.FilterSettings;
import model.GlobalSettings;
import model.Scheduler;
import model.Statistics;
import model.TextStyle;
import model.Theme;
import model.ThemePreset;

import screen.MenuGroup;
import screen.MenuItem;
import screen.ScreenDef;

import storage.AppDatabase;

import util.KeyUtil;
import util.LayoutMetrics;
import util.LayoutPresets;
import util.UpdateNotes;

/**
 * Shared application state, reached through getInstance. Startup order in loadData matters: lists,
 * then menus and screens, then media options, then the one-time steps.
 */
public class AppSettings {
    private static AppSettings instance;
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
    private FilterSettings filterSettings;
    private Scheduler scheduler;
    public String lastError;
    private CloudSettings cloudSettings;
    public double lastSyncTime;
    private boolean mediaPathReady;
    private Statistics statistics;
    private float pushBackDays;
    private Alarm alarm;
    private int dayOfMonth;
    public String accountName;
    private boolean cancelled;
    public String accountInfo;
    private volatile boolean stopRequested;
    public String userId;
    private volatile String pendingMessage;
    public boolean validationRunning;
    private boolean paidCheckRunning;
    public String refreshToken;
    private ArrayList pendingItems;
    public String tokenInfo;
    public ResultCallback syncCallback;
    public Activity rootActivity;
    public Bitmap thumbnail;
    public String locale;
    public boolean tutorialShown;
    public Typeface arabicTypeface;
    private AppUtils app;
    public HashMap cardCounts;
    public String fontName;
    public Typeface bodyTypeface;
    private Application application;
    public boolean showExportMessage;
    public int selectedTab;
    public boolean importingIntroDeck;
    private boolean started;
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
    private String dataPath;
    public int frontDoubleTap;
    public String lastDeckName;
    private boolean firstLaunch;
    public int frontTapLeft;
    private boolean dataLoaded;
    public int frontTapRight;
    public int studyLimit;
    private int syncCount;
    public int frontTapTop;
    public int reviewLimit;
    public int frontTapBottom;
    public boolean soundEnabled;
    public int backSwipeLeft;
    private HashMap screens;
    public int backSwipeRight;
    public int orientation;
    private ScreenHandler screenHandler;
    public int backSwipeUp;
    public boolean autoPlay;
    private ConfirmListener dialogCallback;
    public int backSwipeDown;
    public int backDoubleTap;
    public boolean tocflDeckPresent;
    private SQLiteDatabase database;
    public int backTapLeft;
    private ArrayList decks;
    private ArrayList textStyles;
    public int backTapRight;
    public int backTapTop;
    public boolean shuffleEnabled;
    public LayoutMetrics layoutMetrics;
    private ArrayList colorSchemes;
    public int backTapBottom;
    public boolean timerEnabled;
    private GlobalSettings settings;
    public int answerButtonsMode;
    private Activity currentActivity;
    public int layoutMode;
    public boolean freeEdition;
    public boolean databaseCheckEnabled;
    private Deck currentDeck;
    public boolean autoSync;
    public boolean partnerEdition;
    public boolean backupEnabled;
    public boolean exportEdition;
    /**
     * Each of these arrays holds four entries, indexes 0 to 3.
     */
    private String[] sizeLabels = new String[4];
    private boolean[] dirtyFlags = new boolean[4];
    private boolean[] clearExcludeFlags = new boolean[4];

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
            Deck.loadAll(decks);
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
        ColorScheme.loadAll(colorSchemes = new ArrayList<>());
        Deck.loadAll(decks = new ArrayList<>());
        // Only the deck with id 1 is checked for a source id starting with "tocfl".
        Deck deck = Deck.findById(decks, 1, true);
        if (deck != null && deck.getSourceId() != null && deck.getSourceId().startsWith("tocfl")) {
            tocflDeckPresent = true;
        }
        (settings = new GlobalSettings()).load();
        cardCounts = new HashMap<>();
        loadSettings();
        buildMenus();
        screens = new HashMap<>();
        screenHandler = new ScreenHandler() {
            @Override
            public void itemSelected(MenuItem item, String value, ScreenActivity activity) {
                AppSettings.this.onItemSelected(item, value, activity);
            }

            @Override
            public String itemValue(MenuItem item, String value) {
                return AppSettings.this.getItemValue(item, value);
            }

            @Override
            public String itemText(MenuItem item) {
                return AppSettings.this.getItemText(item);
            }

            @Override
            public ArrayList itemOptions(MenuItem item) {
                return AppSettings.this.getItemOptions(item);
            }

            @Override
            public void itemTapped(MenuItem item, ScreenActivity activity) {
                AppSettings.this.onItemTapped(item, activity);
            }

            @Override
            public void itemChanged(MenuItem item, String value, Deck deck, Deck otherDeck, boolean flag) {
                AppSettings.this.onItemChanged(item, value, deck, otherDeck, flag);
            }

            @Override
            public String itemDetail(MenuItem item) {
                return AppSettings.this.getItemDetail(item);
            }

            @Override
            public String itemDeckText(MenuItem item, Deck deck, Deck otherDeck) {
                return AppSettings.this.getItemDeckText(item, deck, otherDeck);
            }
        };
        buildScreens();
        dialogCallback = new ConfirmListener() {
            @Override
            public void onDialogResult(String title, String choice, int button) {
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
                selectDeck((Deck) decks.get(0), null);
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
                for (Deck numberedDeck : (ArrayList<Deck>) Deck.collect(decks, true, false, true)) {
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
            ResultCallback callback = syncCallback;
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
            double due = app.getLong("PaidCheckDue_2014_07") / 1000.0;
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
                frontDoubleTap = 5;
                frontTapLeft = 15;
                frontTapRight = 15;
                frontTapTop = 15;
                frontTapBottom = 15;
                backSwipeLeft = 8;
                backSwipeRight = 9;
                backSwipeUp = 6;
                backSwipeDown = 5;
                backDoubleTap = 5;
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
                frontDoubleTap = 5;
                frontTapLeft = 15;
                frontTapRight = 15;
                frontTapTop = 15;
                frontTapBottom = 15;
                backSwipeLeft = 8;
                backSwipeRight = 9;
                backSwipeUp = 6;
                backSwipeDown = 5;
                backDoubleTap = 5;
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
                frontDoubleTap = 5;
                frontTapLeft = 4;
                frontTapRight = 2;
                frontTapTop = 3;
                frontTapBottom = 1;
                backSwipeLeft = 15;
                backSwipeRight = 15;
                backSwipeUp = 15;
                backSwipeDown = 15;
                backDoubleTap = 5;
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
                frontDoubleTap = 5;
                frontTapLeft = 15;
                frontTapRight = 15;
                frontTapTop = 3;
                frontTapBottom = 1;
                backSwipeLeft = 8;
                backSwipeRight = 9;
                backSwipeUp = 15;
                backSwipeDown = 15;
                backDoubleTap = 5;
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
                for (Card card : (ArrayList<Card>) currentDeck.getCards()) {
                    card.setFlagged(false);
                }
            }
        } else {
            currentDeck.loadCards();
            int defaultLevel = currentDeck.getOptions().getDefaultLevel();
            for (Card card : (ArrayList<Card>) currentDeck.getCards()) {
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
}
