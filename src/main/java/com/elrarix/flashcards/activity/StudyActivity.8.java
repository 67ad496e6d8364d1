package com.elrarix.flashcards.activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.base.AudioRecorderView;
import app.base.BaseActivity;
import base.SyncManager;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import core.AppContext;
import app.deck.DeckRepository;
import listener.RowClickListener;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class StudyActivity extends BaseActivity {
    // MARK: Member Variables -------------------------------------------------------

    private Deck2 session;
    private Deck2 activeDeck;
    private AppUtils utils;
    private AppSettings st;

    private int deckType;
    private ArrayList categories;
    private int postponeMode;
    private boolean flipped;
    private boolean flipped2;
    private boolean animating;

    private ImageView backBackgroundView;
    private ImageView backImage;
    private View backDividerView;
    private ArrayList backViews;
    private Bitmap cardBitmap;

    private ImageButton backButton2;
    private ImageButton nextButton;
    private ImageButton settingsButton;
    private TextView footerText;
    private LinearLayout buttonBar;
    private FadingTextView cardTextView;
    private AudioRecorderView audioPlayer;

    private ArrayList cardList;
    private boolean browseEnabled;
    private boolean browseBlocked;
    private int browseIndex;
    private boolean animationsEnabled;
    private int cardLimit;
    private int cardCount;
    private boolean needsReset;

    /**
     * These arrays run in parallel and are indexed by card side, 0 to 4.
     */
    private TextToSpeech.OnInitListener ttsListeners[] = new TextToSpeech.OnInitListener[5];
    private TextToSpeech ttsEngines[] = new TextToSpeech[5];
    private Locale ttsLocales[] = new Locale[5];
    private Object ttsVoices[] = new Object[5];
    private boolean ttsReady[] = new boolean[5];

    private Timer timer;
    private int cardIndex2;
    private RelativeLayout rootLayout;
    private boolean deferredUpdate;
    private int activeSide;

    private boolean answerShown;
    private int cardIndex;
    private SyncManager audioHelper;
    private double alarmTime;
    private boolean audioLooping;
    private ArrayList answerList;
    private int completedCount;
    private boolean flagEnabled;
    private boolean keepScreenOn;
    private int wrongCount;
    private int correctCount;
    private int cardPosition;
    private int cardPosition2;
    private boolean autoAdvance;
    private boolean autoAdvanceEnabled;
    private boolean exitRequested;
    private int counter;
    private int lastDelay;
    private int lastCardIndex;
    private double cardStartTime;
    private double lastCardTime;
    private boolean hasFinishedSession;
    private boolean timeLimitReached;
    private Point upPoint = new Point();
    private ArrayList leftButtons;


    // MARK: Activity Methods -------------------------------------------------------

    private TableListView createMenu(String menuType) {
        TableDef def = new TableDef();

        if (menuType == "Main") {
            def.addSection(null, null);

            CardItem cv = pickCurrentCard();

            // A null current card means the session has ended, so only end-of-session options are
            // offered.
            boolean hasEndedSession = (cv == null);
            boolean german = st.locale.startsWith("de");

            // While the screen is locked in these states, the only row offered is Unlock Screen,
            // and all other options are suppressed.
            if (browseBlocked && (hasEndedSession || keepScreenOn || st.dirtyFlag)) {
                def.addRow(0, 3, "Unlock Screen", null, "", null, false, true, null);

            } else if (hasEndedSession) {
                if (session.getDeck().getStudyMode() == 2 || session.getDeck().getStudyMode() == 3) {
                    if (!session.isSpeedGame() && !session.getDeck().isQuiz()) def.addRow(0, 3, "Statistics", null, "", null, false, true, null);
                }

                if (st.dirtyFlag) {
                    if (!session.viewOnly) {
                        if (session.isSpeedGame()) def.addRow(0, 3, "Exit Game", null, "", null, false, true, null);
                        else if (session.getDeck().isQuiz()) def.addRow(0, 3, "Exit Quiz", null, "", null, false, true, null);
                        else if (!session.isBrowseMode()) {
                            // Outside German, Speed Game and Quiz share one two-button row (type
                            // 22). In German they get separate rows.
                            if (!german) def.addRow(0, 22, "Speed Game", "Quiz", "", "", false, true, null);
                            else {
                                def.addRow(0, 3, "Speed Game", null, "", null, false, true, null);
                                def.addRow(0, 3, "Quiz", null, "", null, false, true, null);
                            }
                        }
                    }
                }

            } else {
                CardItem card = pickCurrentCard();
                int index = activeDeck.getDeck().getCardSetIndex(session);
                // Speed games and external decks count as cloud decks, and these hide Move to Card
                // and Add Sound.
                boolean cloudDeck = session.isSpeedGame() || session.isExternalDeck();

                if (st.dirtyFlag && !session.viewOnly) {
                    if (session.isSpeedGame()) {
                        def.addRow(-1, 3, "Exit Game", null, "", null, false, true, null);

                    } else {
                        if (session.getDeck().isQuiz())  def.addRow(-1, 3, "Exit Quiz", null, "", null, false, true, null);
                        else if (!session.isBrowseMode()) {
                            if (!german) def.addRow(0, 22, "Speed Game", "Quiz", "", "", false, true, null);
                            else {
                                def.addRow(0, 3, "Speed Game", null, "", null, false, true, null);
                                def.addRow(0, 3, "Quiz", null, "", null, false, true, null);
                            }
                        }
                    }
                }

                if (session.isBrowseMode() && cardList == null && !session.getDeck().isBrowseOnly() && !st.applyToAllDecks && !session.viewOnly) {
                    def.addRow(-1, 3, "Exit Browse Mode", null, "", null, false, true, null);
                }

                if ((st.altTheme || (session.isBrowseMode() && st.dirtyFlag)) && cardList == null && !session.viewOnly) {
                    String buttonText = (browseBlocked) ? "Unlock Screen" : "Lock Screen";
                    def.addRow(-1, 3, buttonText, null, "", null, false, true, null);
                }

                if (st.basicMode && cardList == null && session.getFilterType() == 0 && utils.getAppId().equals("com.fillmore.jp.shindan")) {
                    def.addRow(-1, 3, "Search", null, "", null, false, true, null);
                }

                if (st.basicMode && cardList != null && session.getFilterType() == 0 && utils.getAppId().equals("com.fillmore.jp.shindan")) {
                    def.addRow(-1, 3, "Turn Off Filter", null, "", null, false, true, null);
                }

                if (st.basicMode && utils.getAppId().equals("com.fillmore.jp.dokugaku")) {
                    def.addRow(-1, 3, "過去問ドットコムを開く", null, null, null, false, true, null);
                    def.addRow(-1, 3, "お知らせ掲示板", null, null, null, false, true, null);
                }

                if ((session.getDeck().getStudyMode() == 0 || cardList != null || canBrowse()) && audioHelper == null && !cloudDeck) {
                    def.addRow(-1, 3, "Move to Card", null, "", null, false, true, null);
                }

                if (st.applyToAllDecks2 || session.getDeck().getFeedbackAddress() != null) {
                    def.addRow(-1, 3, "Send Feedback", null, "", null, false, true, null);
                }

                TableSection s0 = (TableSection) def.getSections().get(0);
                // A second section is started only if the first got rows, so the menu never opens
                // with an empty section.
                if (s0.getRows().size() != 0) def.addSection("", null);

                if (st.closed) {
                    if (card.getMoreInfo() != null) def.addRow(-1, 3, "More Card Info", null, "", null, false, true, null);
                    def.addRow(-1, 3, "Notes", null, "", null, false, true, null);

                } else {
                    if (!st.basicMode) {
                        String title2 = (st.altTheme) ? "Personal Notes" : "Notes";
                        def.addRow(-1, 3, "Notes", null, title2, null, false, true, null);
                    }
                    if (card.getMoreInfo() != null) def.addRow(-1, 3, "More Card Info", null, "", null, false, true, null);
                }

                if (session.getDeck().getStudyMode() == 3 && !session.isBrowseMode() && cardList == null && !session.dictionaryDeck) {
                    if (session.getCardStatus() == 0) def.addRow(-1, 3, "Next Review", null, "", null, false, true, null);
                    else if (session.getCardStatus() == 1) def.addRow(-1, 22, "Postpone", "Next Review", "", "", false, true, null);
                }

                // Browse Mode is offered only while the card index is inside the deck: not
                // negative and not yet equal to the card count.
                if (!isFeatureDisabled(4) && !session.isBrowseMode() && session.getCardIndex() >= 0 && session.getCardIndex() != session.getCardCount() && !st.applyToAllDecks && !session.viewOnly) {
                    def.addRow(-1, 3, "Browse Mode", null, "", null, false, true, null);
                }

                if (!cloudDeck && !session.viewOnly && (!session.isAudioLocked() || st.autoSync)) {
                    if ((st.dirtyFlag || st.autoSync || !st.dbInvalid) && audioPlayer == null) {
                        def.addRow(-1, 3, "Add Sound", null, "", null, false, true, null);
                    }
                }

                // Exclude and Include toggle the current card for this session's card set index.
                if (!isSessionActive() && !st.closed && !session.getDeck().isReadOnly() && (!session.viewOnly || session.dictionaryDeck)) {
                    if (!card.isExcluded(index)) {
                        def.addRow(-1, 3, "Exclude", null, "Exclude | Study", null, false, true, null);
                    } else {
                        def.addRow(-1, 3, "Include", null, "Include | Study", null, false, true, null);
                    }
                }

                if (session.isBrowseMode() && cardList == null && !session.getDeck().isBrowseOnly() && !st.basicMode && !st.applyToAllDecks2 && !session.viewOnly) {
                    String title3 = (st.applyToAllDecks) ? "Exclude from Browse" : "";
                    def.addRow(-1, 3, "Remove from Browse", null, title3, null, false, true, null);
                }

                String title4 = (card.isFlagged()) ? "Clear Flag" : "Set Flag";
                def.addRow(-1, 3, title4, null, "", null, false, true, null);

                if (st.dirtyFlag && TtsHelper.findChineseSide(session) != -1) {
                    // Checked once: 1 = Pleco not installed, 2 = installed
                    if (lastDelay == 0) {
                        lastDelay = (getPackageManager().getLaunchIntentForPackage("com.pleco.chinesesystem") == null) ? 1 : 2;
                    }
                    if (lastDelay == 2) {
                        def.addRow(-1, 3, "Launch Pleco", null, "", null, false, true, null);
                    }
                }

                boolean editEnabled = !st.basicMode && !st.closed && !session.viewOnly && !session.isExternalDeck();
                if (editEnabled) def.addRow(-1, 3, "Edit Card", null, "", null, false, true, null);

                if (session.dictionaryDeck && session.getDeck().getStudyMode() == 3 && !session.isBrowseMode() && cardList == null && session.getCardStatus() == 1) {
                    def.addRow(-1, 3, "Postpone", null, "", null, false, true, null);
                }

                if (session.viewOnly) def.addRow(-1, 3, "Edit Card", null, "View Card", null, false, true, null);

                if (!st.basicMode && session.getDeck().isReadOnly() && cardList == null) {
                    def.addRow(-1, 3, "View Cards", null, "", null, false, true, null);
                }

                if (session.dictionaryDeck) {
                    if (session.getDictionaryType() != 2) {
                        // The label depends on whether the current card is already in the quick
                        // list.
                        String title5 = (session.getQuickList().contains(card)) ? "Remove from Quick List" : "Add to Quick List";
                        def.addRow(-1, 3, title5, null, null, null, false, true, null);
                    }

                    def.addRow(-1, 3, "Online Sentences", null, null, null, false, true, null);
                }

                if (st.basicMode && utils.getAppId().equals("com.fillmore.jp.dokugaku")) {
                    def.addRow(-1, 3, "Webテキストを開く", null, null, null, false, true, null);
                }

                if (st.basicMode && utils.getAppId().equals("com.fillmore.jp.dokugaku")) {
                    def.addRow(-1, 3, "図解＆ナレーション講義の紹介", null, null, null, false, true, null);
                }

                if (st.basicMode && (utils.getAppId().equals("com.fillmore.jp.far") || utils.getAppId().equals("com.fillmore.jp.aa") ||
                    utils.getAppId().equals("com.fillmore.jp.bec") || utils.getAppId().equals("com.fillmore.jp.reg1") ||
                    utils.getAppId().equals("com.fillmore.jp.reg2") || utils.getAppId().equals("com.fillmore.jp.cpafarlite") ||
                    utils.getAppId().equals("com.fillmore.jp.batic"))) {
                    def.addRow(-1, 3, "当社からのお知らせ", null, null, null, false, true, null);
                }

                if (st.basicMode && utils.getAppId().equals("com.fillmore.jp.cpafarlite")) {
                    def.addRow(-1, 3, "有料版購入はこちら", null, null, null, false, true, null);
                }
            }

        } else if (menuType == "Postpone") {
            def.addSection(null, null);
            def.addRow(-1, 3, "pp Next Round", null, "Next Round", null, false, true, null);
            def.addSection("", null);
            def.addRow(-1, 22, "pp 1 hour", "pp 8 hours", "1 hour", "8 hours", false, true, null);
            def.addSection("", null);
            def.addRow(-1, 22, "pp 1 day", "pp 3 days", "1 day", "3 days", false, true, null);
            def.addSection("", null);
            def.addRow(-1, 22, "pp 1 week", "pp 3 weeks", "1 week", "3 weeks", false, true, null);

        } else if (menuType == "Next Review") {
            def.addSection(null, null);
            def.addRow(-1, 22, "1 day", "3 days", "", "", false, true, null);
            def.addSection("", null);
            def.addRow(-1, 22, "1 week", "2 weeks", "", "", false, true, null);
            def.addSection("", null);
            def.addRow(-1, 22, "1 month", "2 months", "", "", false, true, null);
            def.addRow(-1, 22, "4 months", "6 months", "", "", false, true, null);
            def.addSection("", null);
            def.addRow(-1, 3, "1 year", null, "", null, false, true, null);
            def.addSection("", null);

            // This offers the opposite of the current card status: New leads to Pending and
            // Pending leads to New.
            if (session.getCardStatus() == 0) def.addRow(-1, 3, "Change Status to Pending", null, "", null, false, true, null);
            else def.addRow(-1, 3, "Change Status to New", null, "", null, false, true, null);
        }

        // All menu types route clicks to one handler, which must tell rows apart by their
        // identifiers.
        TableListView tlv = new TableListView(this, def, false, new RowClickListener() {
            @Override public void onRowClick(TableRow src, boolean longPress) {
                onPostponeChoice(src);
            }
        });

        tlv.compact = true;
        return tlv;
    }

    private void startTimer2() {
        // Any earlier timer is cancelled first so only one timer ticks. A cancelled
        // java.util.Timer cannot be rescheduled, so a new one is created each time. onTimerTick
        // runs on the Timer's background thread, not the UI thread.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                onTimerTick();
            }
        }, 250, 250);
    }

    private void resetStudy() {
        // Elapsed time is zeroed and the timer flag cleared before restarting, so the new run
        // starts its clock from nothing.
        session.setElapsedTime(0.0);
        session.timerRunning = false;
        onStudyPressed();
    }

    private void fadeButton(ImageButton btn, int from, int to, int duration) {
        // Full opacity is restored first so the animation alone controls what is seen. fillAfter
        // keeps the final alpha once the animation ends.
        btn.setAlpha(255);
        Animation anim = new AlphaAnimation(alphaToFloat(from), alphaToFloat(to));
        anim.setDuration(duration);
        anim.setFillAfter(true);
        btn.startAnimation(anim);
        // The target alpha is stored as the button's id, so the next fade (see fadeButtons) starts
        // from where this one ended. The tag is set only when none exists, so an existing tag is
        // kept.
        btn.setId(to);
        if (btn.getTag() == null) btn.setTag("");
    }

    private void moveToCard(int moveTo) {
        // With a card list active, positions refer to cardIndex2 within that list, not the
        // session's own index.
        int current = (cardList == null) ? session.getCardIndex() : cardIndex2;

        // -1 closes the move-to-card view. Clearing audioHelper matters because the "Move to Card"
        // menu row is offered only while audioHelper is null.
        if (moveTo == -1) {
            rootLayout.removeView(audioHelper);
            audioHelper = null;
            if (st.basicMode && session.getDeck().isBrowseOnly()) st.quizletCanWrite = false;

        } else if (moveTo != current) {
            // Elapsed time is saved before the index changes, so it is credited to the card being
            // left.
            saveElapsedTime();

            if (current < moveTo) {
                if (cardList == null) {
                    // In a normal session, moving forward answers each skipped card with result 3,
                    // one card per step. Browse mode only moves, so no answers are recorded.
                    while (session.getCardIndex() < moveTo) {
                        if (session.isBrowseMode()) session.browseMove(true);
                        else session.answerCard(3, null);
                    }
                } else {
                    cardIndex2 = moveTo;
                }
                showSlideAt(1);

            } else {
                if (cardList == null) {
                    while (session.getCardIndex() > moveTo) {
                        if (session.isBrowseMode()) session.browseMove(false);
                        else session.moveBack();
                    }
                } else {
                    cardIndex2 = moveTo;
                }
                showSlideAt(2);
            }
        }
    }

    private void stopTimer() {
        if (timer != null) timer.cancel();
        // This is cleared after cancel because a cancelled Timer is unusable. startTimer2 then
        // always builds a fresh one.
        timer = null;
    }

    private void resetCounters() {
        // The correct and wrong tallies and the finished flag are cleared before restarting study.
        correctCount = 0;
        wrongCount = 0;
        hasFinishedSession = false;
        onStudyPressed();
    }

    private void initTextToSpeech() {
        // This runs before the early return below, so it happens even when no side uses text to
        // speech.
        shutdownTextToSpeech();

        // 99 marks a side that is read with text to speech
        boolean enabled = false;
        for (int i = 0; i < 5; i++) {
            if (session.getDeck().getSideSoundTypes()[i] == 99) enabled = true;
        }
        // With no text to speech side, no engines are created.
        if (enabled == false) return;

        // The listeners are created once and reused on later calls. Each passes its own side index
        // so setupVoice knows which engine reported.
        if (ttsListeners[0] == null) {
            ttsListeners[0] = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    setupVoice(0, status);
                }
            };
            ttsListeners[1] = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    setupVoice(1, status);
                }
            };
            ttsListeners[2] = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    setupVoice(2, status);
                }
            };
            ttsListeners[3] = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    setupVoice(3, status);
                }
            };
            ttsListeners[4] = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    setupVoice(4, status);
                }
            };
        }

        for (int i = 0; i < 5; i++) {
            if (session.getDeck().getSideSoundTypes()[i] == 99) {
                // Setting format: engine|language|country|variant|...
                String engine2;
                Locale locale;
                String tts = session.getDeck().getTtsSettings()[i];
                String[] parts;
                // The split uses limit -1 so trailing empty fields are kept and the count is
                // exact. For example, "e|en|US||a|b" gives 6 parts with an empty variant. Any
                // other count falls back to the default engine with a null locale.
                if (tts != null && (parts = tts.split("\\|", -1)).length == 6) {
                    engine2 = parts[0];
                    locale = new Locale(parts[1], parts[2], parts[3]);
                } else {
                    engine2 = null;
                    locale = null;
                }

                // A non-null engine name selects that engine. Otherwise the platform default is
                // used. Either way the side's own listener receives the init status.
                if (engine2 != null) ttsEngines[i] = new TextToSpeech(this, ttsListeners[i], engine2);
                else ttsEngines[i] = new TextToSpeech(this, ttsListeners[i]);

                // The locale stays null when the side's settings are missing or malformed.
                ttsLocales[i] = locale;
                // The voice is cleared so a voice picked for a previous engine on this side is not
                // carried over.
                ttsVoices[i] = null;
            }
        }
    }

    private void fadeImage(final ImageView iv, int from, int to, int duration) {
        iv.setAlpha(255);
        Animation anim = new AlphaAnimation(alphaToFloat(from), alphaToFloat(to));
        anim.setDuration(duration);
        anim.setFillAfter(true);
        iv.startAnimation(anim);
    }

    private void fadeButtons() {
        ImageButton backBtn = backButton2;
        // The fade starts from the alpha stored in the button id by the previous fade.
        fadeButton(backBtn, backBtn.getId(), 0, 300);

        if (settingsButton != null) {
            fadeButton(settingsButton, settingsButton.getId(), 0, 300);
        }
    }

    private void updateTimer() {
        // Elapsed seconds, truncated to int. With a 5 minute limit (300 s) and 290 s elapsed, the
        // display shows 0:10. At 320 s, max clamps it to 0 and the time counts as expired.
        int deckTime = (int) (utils.currentTime() - session.getStartTime() + session.getTimeOffset());
        int limit = session.getDeck().getTimeLimit();

        boolean timeExpired = false;
        if (limit != 0) {
            // Count down from the time limit (minutes)
            deckTime = utils.max(limit * 60 - deckTime, 0);
            if (deckTime == 0) timeExpired = true;
        }

        // Minutes:seconds, so 125 becomes "2:05". Locale.US keeps the digits ASCII whatever the
        // device locale is.
        String text = String.format(Locale.US, "%d:%02d", deckTime / 60, deckTime % 60);
        cardTextView.setText(text);

        if (session.getDeck().getTimeLimit() != 0 && timeExpired) {
            while (session.getCardIndex() < session.getCardCount()) session.answerCard(3, null);
            showSlideAt(1);
            this.timeLimitReached = true;
        }
    }

    private void startQuiz() {
        // Library quizzes are created through the repository behind a progress dialog. A null
        // error means success, and the returned quiz id is passed to the quiz screen.
        if (session.isLibraryQuiz()) {
            AppContext.getInstance().dialogs.showProgress(this);
            DeckRepository.getInstance().createQuiz(session, new AppContext.ResultCallback() {
                @Override public void onResult(String errMsg, String quizId) {
                    AppContext.getInstance().dialogs.hideProgress();
                    if (errMsg != null) {
                        AppContext.getInstance().dialogs.showAlert("Error", errMsg, 1);
                    } else {
                        // StudyActivity.this is needed because this code runs inside the anonymous
                        // callback.
                        AppContext.getInstance().dialogs.openActivity(StudyActivity.this, LibraryActivity.class, "Quiz [Start]", session, null, null, null, null, quizId);
                    }
                }
            });
        } else {
            // Other quizzes just restart study with cleared elapsed time.
            resetStudy();
        }
    }
}
