package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.callback.ConfirmListener;
import app.callback.ItemListener;
import app.callback.ResultCallback;
import app.card.CardItem;
import app.card.CardsConfig;
import app.card.Category;
import app.card.Deck2;
import app.card.DeckTransferController;
import app.card.DeckUtils;
import app.card.LibraryScreens;
import app.card.Preferences;
import app.card.SessionStore;
import app.card.SyncManager;
import app.layout.LayoutMetrics;
import app.menu.MenuGroup;
import app.menu.MenuItem;
import app.menu.ScreenDef;
import app.views.VocabHelper;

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
import com.elrarix.flashcards.activity2.QuizletActivity;
import com.elrarix.flashcards.activity2.StudyButtonActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.cardlink.CardLinkActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.sync.Cloud2Activity;
import com.elrarix.flashcards.features.tocfl.TocflActivity;
import com.elrarix.flashcards.features.translate.TranslateActivity;
import com.elrarix.flashcards.features.tts.TtsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds app-wide settings and session state, and dispatches taps on menu items by their display
 * name.
 */
public class AppSettings {
    DecksActivity decksActivity;
    public boolean escapeKeyDown;
    public boolean autoSync;
    private Deck2 deck;
    public String pendingMessage;
    public boolean premiumPaid;
    public boolean applyToAllDecks;
    public boolean applyToAllDecks2;
    public boolean autoSave;
    public Deck2 categoryDeck;
    public double syncModifiedDate;
    public Deck2 studyDeck;
    private DeckTransferController cardStore;
    public boolean isShuffleOn;
    public boolean isSortedAlpha;
    private CardsConfig config;
    public boolean dirty;
    public boolean mouseAltControl;
    public boolean allowEdit;
    public String partnerUserName;
    private LibraryScreens cardScheduler;
    private boolean clearFlag;
    public boolean confirmDialogShown;
    private SessionStore preferences;
    private float pushBackDays;
    private Alarm alarm;
    public String partnerUserId;
    public double googleTokenExpires;
    private SyncManager cardQuery;
    public String quizUserInfo;
    private int counter;
    private boolean inUse;
    public String quizUser;
    private double averageTime;
    private volatile boolean cancelled;
    public String recentUrlDir;
    private volatile String sessionToken;
    public boolean encryptedExport;
    private ScreenActivity screen;
    public String googleRefreshTokenString;
    private ArrayList cardsPending;
    public int syncLocation;
    public boolean cloudSyncOn;
    public boolean loading;
    private int createdKind;
    public String cloudSyncToken;
    public String feedbackComment;
    private AppUtils app;
    public HashMap cardCounts;
    public String feRefreshTokenString;
    public Typeface bodyTypeface;
    private Application application;
    public boolean basicMenu;
    public int browseTapAction;
    public boolean drawn;
    private boolean initialized;
    public boolean bluetoothMsgShown;
    private Activity currentActivity;
    public double elapsedTime;
    public boolean deckEditMsgShown;
    private String dataPath;
    public int browseLeftAction;
    public double spentSeconds;
    private String cachePath;
    public int browseTapRightAction;
    public boolean finished;
    private String tempPath;
    public int browseUpAction;
    public boolean favorite;
    private boolean archived;
    public int browseDownAction;
    public boolean enabled;
    private boolean loaded;
    public int browseHorizAction;
    public int zoomFactor;
    public boolean ttsRedownloadSounds;
    private int pageSize;
    public int furiganaSize;
    public int bluetoothCmd;
    public String quizletUser;
    private int androidApiLevel;
    public boolean deckEditEnabled;
    public boolean quizletCanWrite;
    public int answerCount;
    public int statSectionVisibleFlags;
    private HashMap buttonsByName;
    public boolean editPicture;
    public int lastSelectedDeckIndex;
    private ItemListener customColors;
    public int buttonCount;
    public boolean dbInvalid;
    private ConfirmListener dialogCallback;
    public int backCount;
    public ArrayList pendingDecks;
    public int swipeSensitivity;
    public String lastDeckName;
    public boolean freeEdition;
    private SQLiteDatabase contentDb;
    public boolean syncOnStart;
    private ArrayList decks;
    public int fontSize;
    public boolean syncPending;
    private ArrayList cardRows;
    public boolean soundEnabled;
    public LayoutMetrics answerTable;
    public boolean showHints;
    private Preferences appConfig;
    public int errorCount;
    private Activity activity2;
    public boolean keepScreenOn;
    public boolean confirmed;
    public DecksActivity decksActivity2;
    private Deck2 currentDeck;
    public boolean fullScreen;
    public boolean basicMode;
    private Deck2 currentDeck2;
    public boolean landscape;
    public boolean closed;
    /**
     * One flag per card side, indexes 0 to 3. The Clear Statistics loop reads exactly these four
     * entries, so the length must match that loop.
     */
    private boolean[] dirtyFlags = new boolean[4];
    private boolean[] clearExcludeFlags = new boolean[4];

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
                activity2.startActivity(intent2);
            }
        }
        else if (itemName.equals("Privacy Policy")) {
            Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/PrivacyPolicy.aspx"));
            activity2.startActivity(intent3);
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
            if (currentDeck.getName() == null) {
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
            if (currentDeck.getName() == null) {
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
            if (currentDeck.getName() == null) {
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
                    for (Object obj3 : deck.getLinkedDecks()) {
                        Deck2 deck2 = (Deck2)obj3;
                        deck.linkDeck(deck2, true);
                        int index = deck2.getOptions().getSideIndex(deck);
                        for (Object obj4 : deck.getCards()) {
                            CardItem cardItem = (CardItem)obj4;
                            // The flag at this index is set before the shift. A card whose flag is
                            // already set is skipped, so each card is shifted at most once per
                            // side index. Paused cards only.
                            if (cardItem.isPaused() && !cardItem.getFlagStates()[index]) {
                                cardItem.getFlagStates()[index] = true;
                                if (cardItem.getDueDays(index) != 0) {
                                    // Days are converted to seconds. For example, 2 days is 2 ×
                                    // 86400 = 172800. That amount is added to the value read at
                                    // this index, and cards with zero due days are left unchanged.
                                    cardItem.setDifficulty(cardItem.getStability(index) + pushBackDays * 60.0f * 60.0f * 24.0f, index);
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
            for (Object obj2 : app.listFiles(dataPath + "Fonts/")) {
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
            String hash = getDeckHash(MenuItem.lookup("Card Theme"));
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
            if (getDataStore().isActive()) {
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
                getDataStore().setActive(false);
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
            getDataStore().setActive(false);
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
            activity2.finish();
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

}
