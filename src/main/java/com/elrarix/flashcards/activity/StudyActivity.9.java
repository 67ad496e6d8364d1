package com.elrarix.flashcards.activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;

import app.base.BaseActivity;
import app.base.AudioRecorderView;
import app.base.HtmlCardView;
import app.base.CountdownBarView;

import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;
import app.card.CardItem;
import model.Deck;
import app.card.Deck2;
import app.card.Preferences;
import util.AnswerDiff;
import util.ColorValue;

public class StudyActivity extends BaseActivity {
    private AudioRecorderView audioPlayer;
    private boolean quizFinished;
    private FadingTextView cardTextView;
    private boolean browseBlocked;
    private WebView webView;
    private boolean autoPlayPaused;
    private boolean editMode;
    private boolean layoutPending;
    private ImageButton frontAudioButton;
    private HtmlCardView infoPopup;
    private ImageButton backAudioButton;
    private double pauseStartTime;
    private Deck2 session;
    private ImageView imageView;
    private CountdownBarView cardView;
    private ImageButton backButton2;
    private LinearLayout recordingControls;
    private Animation flipAnimation;
    private Timer autoAdvanceTimer;
    private boolean mistakeShown;
    private boolean audioRecording;
    private EditText answerText;
    private LinearLayout bottomBar;
    private String currentDeckName;
    private boolean speaking;
    private double animationStartTime;
    private ArrayList answerChoices;
    private double animationDuration;
    private View currentView;
    private boolean firstLayoutDone;
    private double scaleFactor;
    private double flipStartTime;
    private View backView;
    private boolean flipped;
    private TextView counterText;
    private TextView timerText;
    private ArrayList categories;
    private boolean audioAutoPlayed;
    private String currentSide;
    private boolean answerShown;
    private boolean imagesLoaded;
    private String answerText2;
    private Deck2 deck;
    private String cardBack;
    private int autoScrollDelay;
    private int layoutWidth;
    private int layoutHeight;
    private int swipeStartX;
    private int cardIndex4;
    private boolean swipeHandled;
    private int swipeStartY;
    private String backTextValue;
    private int sideCount;
    private boolean longPressed;
    private String pendingMessage;
    private boolean hasImage;
    private boolean tapFlipDisabled;
    private ArrayList historyList;
    private boolean answerLocked;
    private int lastRating;
    private boolean rated;
    private double lastTapTime;
    private boolean keepScreenOn;
    private double alarmTime;
    private Deck studySettings;
    private boolean backgroundSet;
    private AppUtils utils;
    private boolean backgroundRefreshed;
    private double lastSwipeTime;
    private AppSettings appSettings;
    private ImageView backImage;
    private int recordSide;
    private double cardStartTime;
    private Preferences preferences;
    private RelativeLayout rootLayout;
    private boolean reloading;
    private boolean scrolling;
    private int cardNumber;
    private RelativeLayout frontLayout;
    private int rateCount;
    private boolean counted;
    private boolean resumed;
    private RelativeLayout activeLayout;
    private boolean needsReset;
    private boolean animationsEnabled;
    private boolean loading;
    private Bitmap[] backgroundBitmaps = new Bitmap[2];
    private Point screenSize = new Point();
    /**
     * Five slots, indexed by side index; ttsReady is checked before a side is read aloud.
     */
    private TextToSpeech.OnInitListener[] ttsListeners = new TextToSpeech.OnInitListener[5];
    private TextToSpeech[] ttsEngines = new TextToSpeech[5];
    private Locale[] ttsLocales = new Locale[5];
    private Object[] ttsVoices = new Object[5];
    private boolean[] ttsReady = new boolean[5];

    /**
     * Results of fitTextLines, one slot per text block, up to 15. fullHeight is set only on
     * overflow.
     */
    public class CardHistory {
        public int totalHeight;
        public boolean hasOverflow;
        public int fullHeight;
        public int[] lineIds = new int[15];
        public int[] ends = new int[15];
    }

    private class Coordinates {
        public int lineId;
        public int lineSpace;
        public int lineCount;
    }

    /**
     * Grades a typed answer when the editor action fires. Key releases are consumed without
     * acting, so each key press submits once. With no expected answer, the card is simply rated 0.
     */
    private boolean onAnswerEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        EditText editText = (EditText) textView;
        if (answerText2 == null) {
            onAnswerSubmitted(0);
            return true;
        }
        boolean correct;
        // id 1 marks that the corrected answer is currently shown
        if (counterText.getId() == 1) {
            // A second submit after a mistake clears the marker and continues instead of grading
            // again.
            counterText.setId(0);
            if (!(hasImage || deck.getSettings().keepTypedAnswer())) {
                lastTapTime = utils.currentTime() + 0.2;
                editText.setText(null);
            }
            if (cardBack == null) {
                counterText.setVisibility(View.INVISIBLE);
            } else {
                showMessage(cardBack, false, false);
            }
            showScoreDelta(0);
            if (isAutoPlayAllowed()) {
                onAnswerSubmitted(0);
            } else if (shouldShowNext(false)) {
                setPendingRefresh(false);
            }
            return true;
        }
        // Returning false on empty input leaves the event to the editor's default handling.
        if (editText.getText() == null || editText.getText().length() == 0) {
            return false;
        }
        // Curly quotes become straight ones, so "don’t" typed on a smart-quote keyboard matches
        // "don't".
        String text = editText.getText().toString().trim().replace("\u2019", "'").replace("\u2018", "'").replace("\u201c", "\"").replace("\u201d", "\"");
        if (appSettings.applyToAllDecks) {
            // Order here is simplify, then normalize, then strip brackets.
            text = CardItem.stripBrackets(normalizeText(utils.simplifyText(text)));
        }
        // With a single expected side, answerMatches decides. Otherwise every entry of categories
        // is tried with the same normalize and simplify steps applied to both strings, and the
        // first match wins.
        if (currentSide != null) {
            correct = utils.answerMatches(text, currentSide, deck.getSettings().isCaseSensitive());
        } else {
            if (deck.getSettings().shouldNormalize()) {
                text = normalizeText(text);
            }
            if (deck.getSettings().shouldSimplify()) {
                text = utils.simplifyText(text);
            }
            correct = false;
            for (Object item : categories) {
                String candidate = (String) item;
                if (deck.getSettings().shouldNormalize()) {
                    candidate = normalizeText(candidate);
                }
                if (deck.getSettings().shouldSimplify()) {
                    candidate = utils.simplifyText(candidate);
                }
                if (deck.getSettings().isCaseSensitive()) {
                    correct = text.equals(candidate);
                } else {
                    correct = text.toLowerCase().equals(candidate.toLowerCase());
                }
                if (correct) {
                    break;
                }
            }
        }
        // In auto-play with auto-rating, a right answer rates 1. A wrong one keeps the typed text
        // in currentDeckName and rates 0.
        if (isAutoPlayAllowed() && session.getSettings().autoRatesTypedAnswers()) {
            if (correct) {
                onAnswerSubmitted(1);
            } else {
                currentDeckName = text;
                onAnswerSubmitted(0);
            }
        } else if (correct) {
            // Delays are in seconds: 0.5 or 0.2 here, later turned into milliseconds.
            double delay = shouldShowNext(true) ? 0.5 : 0.2;
            if (autoScrollDelay != 0 && deck.getSettings().getAnswerAudioMode() == 1) {
                CardItem currentCard = pickCurrentCard();
                // autoScrollDelay is a 1-based side number where 0 means none, so 2 selects side
                // index 1.
                int sideIndex = autoScrollDelay - 1;
                String path = currentCard.resolveMediaPath(sideIndex, true);
                if (path != null) {
                    float duration = getAudioDuration(path);
                    if (duration != 0.0f) {
                        // The card advances when the clip ends, but never sooner than 0.3 s. A 0.1
                        // s clip waits 0.3 s; a 1.8 s clip waits 1.8 s.
                        delay = duration < 0.3d ? 0.3d : duration;
                        playFromIndex(0, 1, autoScrollDelay);
                        updatePlayButtons(true);
                        needsReset = true;
                    }
                } else if (session.getSettings().getSideTypes()[sideIndex] == 99 && ttsReady[sideIndex]) {
                    // side is read by text-to-speech; the next card follows when speech ends
                    playFromIndex(0, 1, autoScrollDelay);
                    updatePlayButtons(true);
                    needsReset = true;
                    animationsEnabled = true;
                    // -1 means no delayed advance is posted below.
                    delay = -1.0d;
                }
            } else if (mistakeShown && !shouldShowNext(true)) {
                delay = 0.0d;
            }
            if (delay == 0.0d) {
                showNextCard();
            } else {
                View targetView;
                RelativeLayout.LayoutParams topParams;
                RelativeLayout.LayoutParams viewParams;
                // The feedback bar copies the answer field's left, top and right margins and its
                // height, so it covers the field on the active side.
                if (activeLayout == frontLayout) {
                    targetView = currentView;
                } else {
                    targetView = backView;
                }
                topParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                viewParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
                viewParams.setMargins(topParams.leftMargin, topParams.topMargin, topParams.rightMargin, 0);
                viewParams.height = topParams.height;
                targetView.setVisibility(0);
                // Green for a correct answer, with a dimmer shade if a mistake was already shown
                // on this card. Each shade has a dark-theme variant.
                ColorValue bg = studySettings.isDarkTheme(0) ? new ColorValue(0.2f, 0.5f, 0.0f, 1.0f) : new ColorValue(0.6f, 1.0f, 0.4f, 1.0f);
                targetView.setBackgroundColor(bg.toColor());
                if (mistakeShown) {
                    bg = studySettings.isDarkTheme(0) ? new ColorValue(0.3f, 0.4f, 0.0f, 1.0f) : new ColorValue(0.7f, 0.9f, 0.5f, 1.0f);
                    targetView.setBackgroundColor(bg.toColor());
                }
                if (delay != -1.0d) {
                    utils.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNextCard();
                        }
                    }, (long) (delay * 1000.0));
                }
            }
        } else {
            backTextValue = text;
            SpannableString spannable = new SpannableString(answerText2);
            // With applyToAllDecks or an image answer, no diff runs and the expected answer is
            // shown uncolored.
            if (!appSettings.applyToAllDecks && !hasImage) {
                AnswerDiff diff = new AnswerDiff();
                LinkedList<AnswerDiff.Diff> diffs = deck.getSettings().isCaseSensitive() ?
                        diff.computeDiff(answerText2, text) :
                        diff.computeDiff(answerText2.toLowerCase(), text.toLowerCase());
                diff.cleanupSemantic(diffs);
                int pos = 0;
                // mark in red the parts of the expected answer that were missed
                for (AnswerDiff.Diff change : diffs) {
                    // pos indexes into the expected answer. DELETE and EQUAL runs exist there and
                    // advance it; INSERT runs are typed extras and do not. For expected "cat" and
                    // typed "cut", the diffs are EQUAL "c", DELETE "a", INSERT "u", EQUAL "t", so
                    // only index 1..2 turns red. The bounds check keeps setSpan inside the string.
                    if (change.operation == AnswerDiff.Operation.DELETE && pos + change.text.length() <= spannable.length()) {
                        // -65536 is ARGB 0xFFFF0000, opaque red.
                        spannable.setSpan(new ForegroundColorSpan(-65536), pos, pos + change.text.length(), 0);
                    }
                    if (change.operation == AnswerDiff.Operation.DELETE || change.operation == AnswerDiff.Operation.EQUAL) {
                        pos += change.text.length();
                    }
                }
            }
            counterText.setText(spannable);
            // Unit 0 is pixels, so the corrected answer matches the edit text's size exactly.
            counterText.setTextSize(0, editText.getTextSize());
            counterText.setTextColor(answerText.getTextColors().getDefaultColor());
            counterText.setVisibility(View.VISIBLE);
            // The next submit sees id 1 and takes the branch at the top.
            counterText.setId(1);
            mistakeShown = true;
            // In a timed quiz only the first wrong answer for the card is kept.
            if (session.isTimedQuiz() && currentDeckName == null) {
                currentDeckName = text;
            }
            lastTapTime = utils.currentTime() + 0.2;
        }
        // Reached only after grading; the early returns above skip it.
        resetSlideTimers();
        return true;
    }

    private void startFadeAnimation(View view, int alpha, int alpha2, int duration) {
        AlphaAnimation animation = new AlphaAnimation(alphaToFloat(alpha), alphaToFloat(alpha2));
        animation.setDuration((long) duration);
        // fillAfter keeps the end alpha after the animation. A duration of 0 therefore sets the
        // alpha at once.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    /**
     * Maps a gesture name to its configured action number, using the back-side setting while the
     * back shows. An unknown name gives 0, which matches no action.
     */
    private void handleGesture(String gesture) {
        int action;
        if (gesture.equals("left")) {
            action = isShowingBack() ? appSettings.backSwipeLeftAction : appSettings.swipeLeftAction;
        } else if (gesture.equals("right")) {
            action = isShowingBack() ? appSettings.backSwipeRightAction : appSettings.swipeRightAction;
        } else if (gesture.equals("up")) {
            action = isShowingBack() ? appSettings.backSwipeUpAction : appSettings.swipeUpAction;
        } else if (gesture.equals("down")) {
            action = isShowingBack() ? appSettings.backSwipeDownAction : appSettings.swipeDownAction;
        } else if (gesture.equals("tap")) {
            action = isShowingBack() ? appSettings.backTapAction : appSettings.tapAction;
        } else if (gesture.equals("tap left")) {
            action = isShowingBack() ? appSettings.backTapLeftAction : appSettings.tapLeftAction;
        } else if (gesture.equals("tap right")) {
            action = isShowingBack() ? appSettings.backTapRightAction : appSettings.tapRightAction;
        } else if (gesture.equals("tap top")) {
            action = isShowingBack() ? appSettings.backTapTopAction : appSettings.tapTopAction;
        } else if (gesture.equals("tap bottom")) {
            action = isShowingBack() ? appSettings.backTapBottomAction : appSettings.tapBottomAction;
        } else if (gesture.equals("key left")) {
            // arrow keys use the action of the opposite swipe direction
            action = isShowingBack() ? appSettings.backSwipeRightAction : appSettings.swipeRightAction;
        } else if (gesture.equals("key right")) {
            action = isShowingBack() ? appSettings.backSwipeLeftAction : appSettings.swipeLeftAction;
        } else if (gesture.equals("key up")) {
            action = isShowingBack() ? appSettings.backSwipeUpAction : appSettings.swipeUpAction;
        } else if (gesture.equals("key down")) {
            action = isShowingBack() ? appSettings.backSwipeDownAction : appSettings.swipeDownAction;
        } else {
            action = 0;
        }
        // action 15 on a tap zone falls back to the plain tap action
        if (gesture.startsWith("tap ") && action == 15) {
            action = isShowingBack() ? appSettings.backTapAction : appSettings.tapAction;
        }
        // For two specific app ids, with the override on and a single side, action 5 becomes 8.
        if (appSettings.gestureOverride && (utils.getAppId().equals("com.fillmore.jp.e-boki3") || utils.getAppId().equals("com.fillmore.jp.kiken")) && sideCount == 1
                && action == 5) {
            action = 8;
        }
        // Strict mode ignores every gesture during auto-play unless typed answers are auto-rated.
        if (appSettings.strictQuizMode && isAutoPlayAllowed() && !session.getSettings().autoRatesTypedAnswers()) {
            return;
        }
        boolean flippedInSpeedMode = session.isSpeedMode() && session.getCardIndex() != -1 && flipped;
        // Without answer choices, and before the first card, past the last card, while locked or
        // when flipped in speed mode, only skipping or tap-to-flip apply.
        if (answerChoices == null && (session.getCardIndex() == -1 || session.getCardIndex() == session.getCardCount() || answerLocked || flippedInSpeedMode)) {
            if (session.getCardIndex() == session.getCardCount() && action == 4 && !flippedInSpeedMode && (!isAutoPlayAllowed() || session.getTimeLimit() == 0.0)) {
                skipCard();
            } else if (gesture.startsWith("tap") && (!tapFlipDisabled || session.getCardIndex() != -1) && (!session.isSpeedMode() || flippedInSpeedMode) && !isAutoPlayAllowed()) {
                if (session.getCardIndex() != -1 && !answerLocked) {
                    goForward();
                } else {
                    flipCard();
                }
            }
        } else if (!isAnswerPending() && !isAnswerShown()) {
            if (action == 1) {
                onAnswerSubmitted(0);
            } else if (action == 2) {
                onAnswerSubmitted(1);
            } else if (action == 3) {
                onAnswerSubmitted(2);
            } else if (action == 4) {
                skipCard();
            } else if (action == 5) {
                advanceSide(false);
                if (keepScreenOn) {
                    refreshAutoPlay();
                }
            } else if (action == 6) {
                advanceSide(true);
                if (keepScreenOn) {
                    refreshAutoPlay();
                }
            } else if (action == 7) {
                if (cardIndex4 == sideCount) {
                    if (isShowingBack()) {
                        markCurrentCard();
                    } else {
                        onAnswerSubmitted(1);
                    }
                } else {
                    advanceSide(false);
                }
            } else if (action == 8) {
                markCurrentCard();
                if (keepScreenOn) {
                    refreshAutoPlay();
                }
            } else if (action == 9) {
                showPreviousCard();
                if (keepScreenOn) {
                    refreshAutoPlay();
                }
            }
        } else if (!session.isSpeedMode() && (!session.isTimedQuiz() || action == 4)) {
            if (isAnswerShown() && (action == 2 || action == 3)) {
                mistakeShown = false;
                onAnswerSubmitted(action == 2 ? 1 : 2);
            } else if (action != 1 && action != 2) {
                if (action == 4) {
                    skipCard();
                } else if (action == 8) {
                    markCurrentCard();
                } else if (action == 9) {
                    showPreviousCard();
                }
            } else if (action == 1 && isAnswerPending() && canRevealAnswer(false)) {
                mistakeShown = true;
                setPendingRefresh(false);
            } else {
                mistakeShown = false;
                onAnswerSubmitted(0);
            }
        }
    }

    private void postTimerUpdate() {
        utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        });
    }

    /**
     * A start time of 0 means the card is not being timed. Timing starts only for a current card,
     * and not while the timer is paused with keepScreenOn.
     */
    private void resetCardStartTime() {
        cardStartTime = 0.0d;
        if (pickCurrentCard() != null && (!keepScreenOn || !preferences.isTimerPaused())) {
            cardStartTime = utils.currentTime();
        }
    }

    private boolean isButtonInBottomBar(int i) {
        View buttonView = findActionButton(i);
        return buttonView != null && buttonView.getParent() == bottomBar;
    }

    private void checkQuizProgress(CardItem card) {
        if (isAutoPlayAllowed()) {
            if (!session.isTimedQuiz() && card != null && session.getCardIndex() == 0 && session.getElapsedTime() == 0.0d) {
                resetQuizState();
            } else if (!session.isTimedQuiz() && card != null && session.getCardIndex() == session.getCardCount() - 1) {
                restartQuiz();
            } else if (session.isTimedQuiz() && card == null) {
                refreshCardText();
            }
            // Cleared on every auto-play check, whichever branch ran.
            currentDeckName = null;
        }
    }

    private void showCountdownBar(CardItem selectedCard, double deadline) {
        // Stale requests are dropped: the deadline must still be alarmTime and the card still
        // current. The bar is created once and reused.
        if (deadline == alarmTime && selectedCard == pickCurrentCard()) {
            if (cardView == null) {
                cardView = new CountdownBarView(this, studySettings.isDarkTheme(0));
                rootLayout.addView(cardView, utils.makeLayoutParams(-1, 5, 14, 0, 12, 0, 0, 0, 0, 100));
            }
            int barHeight = studySettings.getBarBottomMargin();
            int barMargin = studySettings.getBarSideMargin();
            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            barParams.setMargins(barMargin, 0, barMargin, barHeight);
            float duration = session.isSpeedMode() ? deck.getSettings().getSpeedCountdown() : deck.getSettings().getCountdown();
            cardView.start(duration);
            if (session.isSpeedMode()) {
                // In speed mode the countdown start time is kept in scaleFactor.
                scaleFactor = utils.currentTime();
            }
        }
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void resumeSession() {
        if (appSettings.enabled) {
            if (appSettings.dirtyFlag) {
                restartSession();
            } else {
                refreshCardText();
            }
        } else if (session.isTimedQuiz()) {
            // A start of 0 means stopped, so a running timer keeps its start.
            if (session.getTimerStart() == 0.0d && !session.getSettings().isTimerDisabled()) {
                session.setTimerStart(utils.currentTime());
            }
            if (autoAdvanceTimer == null) {
                startTimer2();
                updateTimer();
                // id 46 marks the dimmed card text
                if (cardTextView.getId() != 46) {
                    cardTextView.setTextAlpha(floatToAlpha(0.4f));
                    // A zero-length fade holds the text at 0.4 alpha, because fillAfter keeps it.
                    startFadeAnimation(cardTextView, floatToAlpha(0.4f), floatToAlpha(0.4f), 0);
                    cardTextView.setId(46);
                }
            }
        }
        if (!appSettings.strictQuizMode && !appSettings.applyToAllDecks && session.isTimedQuiz()) {
            updateNavButtons();
        }
    }

    /**
     * From API 29 the visible frame's top wins and the status-bar preference is ignored. Otherwise
     * it is 30 dp when the status bar shows, else 0.
     */
    private int getTopInset() {
        int topInset = 0;
        if (preferences.showsStatusBar()) {
            topInset = utils.dpToPx(30);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            Rect bounds = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
            return bounds.top;
        }
        return topInset;
    }

    private boolean isCurrentSideEnabled() {
        if (session.usesSubDecks) {
            // cardIndex4 is 1-based here.
            return VocabHelper.isSubDeckEnabled(deck, cardIndex4 - 1);
        }
        return appSettings.dirtyFlag ? session.getSettings().isSideEnabled() : preferences.showsAllSides();
    }

    private void toggleCardFlag() {
        if (browseBlocked) {
            return;
        }
        CardItem card = pickCurrentCard();
        if (card == null) {
            return;
        }
        card.setFieldFlag(!card.hasMedia(0), 0);
        updateCorrectButton(card);
    }

    private void pauseSessionTimer() {
        if (session.isTimedQuiz() && session.getTimerStart() != 0.0d) {
            if (!session.getSettings().isTimerDisabled()) {
                // Adds the running span to the elapsed time. With 30 s elapsed, a start at t=100
                // and now at 112, elapsed becomes 42 and the start resets to 0. stopTimer runs
                // even when the timer is disabled.
                session.setElapsedTime(session.getElapsedTime() + (utils.currentTime() - session.getTimerStart()));
                session.setTimerStart(0.0);
                session.setTimerRunning(false);
            }
            stopTimer();
        }
    }

    private void rateHard() {
        findActionButton(3);
        onAnswerSubmitted(2);
    }

    private void onBackButton() {
        // While browsing is blocked, the button flashes instead of leaving.
        if (browseBlocked) {
            flashButton(backButton2);
            return;
        }
        backButton2.setAlpha(255);
        resetTimers();
        finish();
    }

    // Measures each text block and shrinks the scalable ones until they fit the available height.
    private CardHistory fitTextLines(ArrayList contentList, ArrayList sizeList, ArrayList readingList, int availWidth, int availHeight, int fontCategory) {
        // The arrays below have 15 slots, so contentList, sizeList and readingList must hold at
        // most 15 entries each. Each sizeList value is a float. A value of 0 or more is a factor
        // on fontCategory. A value between -200 and 0 is an explicit size, its negation. A value
        // below -200 is a literal size offset by 200, and the shrink loop never rescales it.
        CardHistory history = new CardHistory();
        history.totalHeight = 0;
        history.hasOverflow = false;
        history.fullHeight = 0;

        int[] baseSizes = new int[15];
        float[] sizeFactors = new float[15];
        boolean[] isLiteral = new boolean[15];
        boolean[] isNbsp = new boolean[15];
        float rawScale = 1.0f;

        for (int i = 0; i < contentList.size(); i++) {
            rawScale = (Float) sizeList.get(i);
            isLiteral[i] = rawScale < -200.0f;
            boolean isSpecial = rawScale < 0.0f;
            String content = (String) contentList.get(i);
            // "&nbsp;" entries get mode -1 in fitTextToBox. They never set atLimit or
            // hasNonLiteral, so they neither stop nor keep the shrink loop going.
            isNbsp[i] = isSpecial && content.equals("&nbsp;");
            int sizeBase = fontCategory;
            int ceiling = sizeBase;
            if (rawScale < -200.0f) {
                // For example, -230 gives sizeBase -30 and ceiling 30, and -18 gives ceiling 18.
                // For these special entries the ceiling then becomes dpToPx(ceiling * 1.5), so 18
                // becomes dpToPx(27).
                sizeBase = (int) rawScale + 200;
                ceiling = -sizeBase;
            } else if (rawScale < 0.0f) {
                sizeBase = (int) rawScale;
                ceiling = -sizeBase;
            }
            if (isSpecial) {
                ceiling = utils.dpToPx((int) (ceiling * 1.5));
            }
            if (rawScale >= 0.0f) {
                sizeFactors[i] = rawScale;
            } else {
                sizeFactors[i] = 1.0f;
            }

            Coordinates result;
            if (isSpecial) {
                result = fitTextToBox((String) contentList.get(i), (String) readingList.get(i), availWidth, availHeight, ceiling, isNbsp[i] ? -1 : 0);
            } else {
                result = fitTextWithMargin((String) contentList.get(i), (String) readingList.get(i), availWidth, availHeight, ceiling);
            }
            int lineId = result.lineId;
            history.lineIds[i] = lineId;
            history.ends[i] = result.lineCount;
            history.totalHeight += result.lineSpace;
            baseSizes[i] = lineId;

            // A factor above 1.2 on text starting with a capital, or with a capital right after
            // "(", is cut back to what fits the width. With factor 1.5 and base 20 the expected
            // size is 30; if fitTextSize returns 24, the factor becomes 24 * 1.5 / 30 = 1.2.
            if (sizeFactors[i] > 1.2d && ((String) contentList.get(i)).length() >= 2) {
                String firstChar = ((String) contentList.get(i)).substring(0, 1).toUpperCase();
                if (firstChar.equals("(")) {
                    firstChar = ((String) contentList.get(i)).substring(1, 2).toUpperCase();
                }
                String uppercase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9\u00c1\u00c0\u00c9\u00c8\u00cd\u00cc\u00d3\u00d2\u00da\u00d9";
                if (uppercase.indexOf(firstChar) != -1) {
                    int expectedHeight = (int) (sizeFactors[i] * baseSizes[i]);
                    int actualSize = fitTextSize((String) contentList.get(i), (String) readingList.get(i), expectedHeight, availWidth);
                    if (actualSize < expectedHeight) {
                        sizeFactors[i] = (actualSize * sizeFactors[i]) / expectedHeight;
                    }
                }
            }
        }

        // rawScale still holds the last entry's value here. A single unscaled entry that already
        // fits keeps its first-pass measurements.
        if (contentList.size() == 1 && rawScale == 1.0f && history.totalHeight <= availHeight) {
            return history;
        }

        float scale = 1.0f;
        boolean atLimit = false;
        boolean hasNonLiteral = false;
        // The loop runs at least once, at scale 1. Only non-literal entries take the scale, and no
        // size drops below 3. It stops when everything fits, when an entry hits getFontSize(), or
        // when nothing scalable is left.
        do {
            history.totalHeight = 0;
            atLimit = false;
            hasNonLiteral = false;
            for (int i = 0; i < contentList.size(); i++) {
                int adjustedSize;
                if (isLiteral[i]) {
                    adjustedSize = (int) ((baseSizes[i] * sizeFactors[i]) + 0.5f);
                } else {
                    adjustedSize = (int) ((baseSizes[i] * sizeFactors[i] * scale) + 0.5f);
                }
                if (adjustedSize < 3) {
                    adjustedSize = 3;
                }
                Coordinates result = fitTextToBox((String) contentList.get(i), (String) readingList.get(i), availWidth, availHeight, adjustedSize, isNbsp[i] ? -1 : 0);
                int lineId = result.lineId;
                history.lineIds[i] = lineId;
                history.ends[i] = result.lineCount;
                history.totalHeight += result.lineSpace;
                if (lineId == getFontSize() && !isNbsp[i]) {
                    atLimit = true;
                }
                if (!isLiteral[i] && !isNbsp[i]) {
                    hasNonLiteral = true;
                }
            }
            // Shrinks faster when far over. At a total of 1200 against 1000 the ratio is 1.2,
            // above 1.07, so scale drops by 0.05; otherwise it drops by 0.02. The result kept is
            // the one measured before this decrement.
            scale = (float) (scale - ((double) (((float) history.totalHeight) / availHeight) > 1.07d ? 0.05 : 0.02));
        } while (history.totalHeight > availHeight && !atLimit && hasNonLiteral);

        // On overflow, fullHeight keeps the real height and totalHeight is clamped to the space
        // available.
        if (history.totalHeight > availHeight) {
            history.hasOverflow = true;
            history.fullHeight = history.totalHeight;
            history.totalHeight = availHeight;
        }

        return history;
    }

    private void removeAudioPlayer() {
        rootLayout.removeView(audioPlayer);
        audioPlayer = null;
        ImageButton audioButton = activeLayout == frontLayout ? frontAudioButton : backAudioButton;
        // cardNumber is a 1-based side number where 0 means none. The button comes back only when
        // that side has audio; position 1 is the front, 2 the back.
        if (cardNumber != 0 && pickCurrentCard().resolveMediaPath(cardNumber - 1, true) != null) {
            audioButton.setVisibility(View.VISIBLE);
            positionButton(audioButton, activeLayout != frontLayout ? 2 : 1);
            audioButton.requestLayout();
        }
    }

}
