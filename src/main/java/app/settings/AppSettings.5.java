package app.settings;

import android.app.Activity;
import android.app.Application;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.sync.CloudSync;
import com.elrarix.flashcards.features.sync.SyncState;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import listener.ConfirmListener;
import listener.ResultCallback;
import data.Card;
import data.CardFormat;
import data.Catalog;
import data.CloudManager;
import data.Deck;
import data.DeckImporter;
import data.DeckSettings;
import data.DeckStats;
import data.FileIndexer;
import data.Settings;
import data.StudyTimer;
import model.CloudFile;
import model.DueCollector;
import model.DueEntry;
import model.HttpResult;
import model.LayoutMetrics;
import app.views.VocabHelper;

// Single instance holding the app's state and shared services.
public class AppSettings {
    private static AppSettings instance;
    DecksActivity decksActivity;
    public boolean homeShown;
    private Deck selectedDeck;
    public boolean premiumPaid;
    private byte[] dataBuffer;
    public boolean externalMedia;
    public boolean contentDbEnabled;
    public boolean applyToAllDecks;
    public boolean customLiteMode;
    public Deck currentDeck;
    public double lastSyncTime;
    public String statusText;
    public ArrayList logEntries;
    private Catalog catalog;
    public boolean editMode;
    public ArrayList recentItems;
    private CardFormat frontFormat;
    public DeckStats deckStats;
    private CardFormat backFormat;
    public String cloudUser;
    public boolean cloudSignedIn;
    private CardFormat extraFormat;
    private FileIndexer fileIndexer;
    public String refreshToken;
    private DeckImporter importer;
    private boolean restoring;
    private Alarm alarm;
    private StudyTimer studyTimer;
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
    public boolean cloudSyncOn;
    public boolean busy;
    private int selectedIndex;
    public String cloudSyncToken;
    private boolean loaded;
    public Bitmap thumbnail;
    public boolean syncPaused;
    private AppHelper app;
    private Application application;
    public int buttonCount;
    public boolean hideHeader;
    public int cardCount;
    private Activity permissionActivity;
    public boolean cloudIdColumnExists;
    private String dataPath;
    public double elapsedTime;
    private String secondaryPath;
    private String exportPath;
    private boolean databaseCopied;
    public boolean confirmed;
    private boolean initialized;
    public int cardIndex;
    public int sessionCount;
    public boolean quizMode;
    public String feedbackComment;
    private int apiLevel;
    public boolean autoSave;
    public Card feedbackCard;
    public boolean locked;
    public boolean basicMode;
    private ConfirmListener confirmListener;
    private SQLiteDatabase database;
    public boolean paidSyncEnabled;
    private SQLiteDatabase contentDatabase;
    private ArrayList decks;
    public int activityMode;
    private ArrayList entryList;
    public boolean finished;
    public LayoutMetrics answerTable;
    private ArrayList itemList;
    private Settings settings;
    private Activity currentActivity;
    public boolean importExportEnabled;
    public DecksActivity mainDecksActivity;
    public boolean brandedEdition;
    public DecksActivity otherDecksActivity;
    private Deck pendingDeck;
    public boolean partnerEdition;
    public boolean shareEnabled;
    public boolean liteMode;
    private String[] sizeLabels = new String[4]; // One label for each size
    private boolean[] dirtyFlags = new boolean[4];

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
                Deck deck = AppSettings.this.feedbackCard.getDeck();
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
        Deck allDecks = Deck.findByName(decks, app.localize("All Decks"), false);
        Deck quizDeck = Deck.findByName(decks, app.localize("Take a Quiz"), false);
        Deck difficultDeck = Deck.findByName(decks, app.localize("Difficult Cards"), false);
        for (Deck deck : (ArrayList<Deck>) Deck.flatten(decks, true, false, false)) {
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

    private String getCardText(Card card, boolean shortForm) {
        // The short form reads sides 0-3 joined by "\n\n"; the long form reads sides 0-8 joined by
        // CRLF pairs. Null sides add no separator, and if every side is null the result is "".
        int sideCount = shortForm ? 4 : 9;
        String separator = shortForm ? "\n\n" : "\r\n\r\n";
        String text = "";
        for (int side = 0; side < sideCount; side++) {
            String sideText = card.getSideText(side);
            if (sideText != null) {
                // Underline tags become underscores and ruby markup becomes inline text before
                // stripMarkup runs. "<ruby><rb>X</rb><rt>y</rt></ruby>" becomes " (X)  [y] ".
                String plainText = Card.stripMarkup(sideText.replace("<u>", "_").replace("</u>", "_").replace("</u>", "_")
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
        ArrayList list = Deck.flatten(rootList, true, false, false);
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
            Deck groupDeck = addGroupDeck(String.format(Locale.US, "%d-%d", Integer.valueOf(first), Integer.valueOf(last)));
            for (Deck deck : (ArrayList<Deck>) list) {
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
        for (Deck deck : (ArrayList<Deck>) getDeckList()) {
            if (deck.getType() == 4 && deck.getChildren().size() == 0) {
                emptyGroups.add(deck);
            }
        }
        for (Deck deck : (ArrayList<Deck>) emptyGroups) {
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
        // Newlines in the comment become spaces so the tab-separated header stays on the single
        // line that ends with CRLF. The card text follows that line.
        args[4] = comment == null ? "" : comment.replace("\n", " ");
        args[5] = app.getVersion();
        String body = builder.append(String.format(locale, "UploadFeedback\t%s\t%d\t%s\t%d\t%s\t%s\r\n", args))
                .append(getCardText(feedbackCard, false)).toString();
        HttpResult result = app.httpPost("https://flashcards.example/Flashcards/HandlePaidFeedback.aspx", body);
        String error = result.error;
        if (error != null) {
            return error;
        }
        // Any reply other than exactly "Ok" is returned as the error text; a null return means
        // success.
        if (!result.response.equals("Ok")) {
            return result.response;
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
        for (Deck deck : (ArrayList<Deck>) Deck.flatten(rootList, true, false, true)) {
            // Only decks in schedule mode 3 that are not paused take part. Their dueCount is
            // zeroed here and then rebuilt by the walk below.
            if (deck.getSchedule().getMode() == 3 && !deck.getSchedule().isPaused()) {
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

    public Deck addDeck(String name, Deck parent) {
        DeckSettings deckSettings = new DeckSettings(getSettings().getDeckDefaults());
        // The new deck's position is its siblings' count, so it goes last. A null parent puts it
        // at top level with parent id 0.
        Deck deck = new Deck(parent == null ? 0 : parent.getId(), (parent == null ? decks : parent.getChildren()).size(), name, null, 0, null, false, null,
                0, 0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null,
                0, false, false, false, 0, 0, null, null, null, null, deckSettings, null, 0);
        insertDeck(deck, parent);
        if (liteMode && customLiteMode) {
            deck.setStyle("customlite");
        }
        return deck;
    }

    public Deck addGroupDeck(String name) {
        // Group decks are always type 4, top level, and appended last.
        Deck deck = new Deck(0, decks.size(), name, null, 4, null, false, null, 0, 0, 0, 0, null, null, null, null, null, 0, null,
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

    public void moveCategory(Deck deck, Deck target) {
        ArrayList children;
        // A non-zero parent id must resolve to a deck in decks before the move.
        if (deck.getParentId() == 0) {
            children = decks;
        } else {
            children = Deck.findById(decks, deck.getParentId(), false).getSubDecks();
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
        Deck.saveOrder(children);
        Deck.saveOrder(list);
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
            app = AppHelper.getInstance();
            permissionActivity = activity;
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
                    AppHelper.getInstance().showDialog("Permissions",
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
                databaseCopied = true;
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
                    secondaryPath = externalFilesDirs[1].getAbsolutePath() + "/";
                    if (!app.fileExists(secondaryPath + "Media")) {
                        app.createDirectory(secondaryPath + "Media");
                    }
                }
            }
            externalMedia = app.getPrefInt("ExternalMedia") != 0;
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
}
