package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import base.ViewController;
import app.card.CardItem;
import card.Deck;
import app.card.Deck2;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import app.settings.AppSettings;
import app.settings.AppUtils;
import style.ColorValue;

public class StudyActivity extends BaseActivity {

    private TextView infoLabel;
    private RelativeLayout cardContainer;
    private boolean deferredUpdate;
    private RelativeLayout backCardLayout;
    private boolean backgroundRefreshed;
    private WebView webView;
    private int savedPosition;
    private WebView backWebView;
    private boolean keepScreenOn;
    private TextView accessibilityHint;
    private boolean cornerButtonsVisible;
    private ImageButton nextButton;
    private ViewController controller;
    private ImageButton backButton;
    private double lastTapTime;
    private Deck2 session;
    private ImageView deltaView;
    private ImageView statusIcon;
    private double startTime;
    private boolean bottomBarVisible;
    private ArrayList leftButtons;
    private boolean allowTapWhenFlipped;
    private ArrayList rightButtons;
    private ImageView overlayImage;
    private ArrayList backViews;
    private ArrayList bottomOverlays;
    private ImageButton menuButton;
    private LinearLayout toolbarLayout;
    private FadeOutView fadeOutView;
    private boolean audioPlaying;
    private EditText answerInput;
    private LinearLayout footerLayout;
    private boolean answerShown;
    private EditText backEditor;
    private int gameScore;
    private double flipTime;
    private ImageButton editButton;
    private ImageButton backPlayButton;
    private boolean touchHandled;
    private View questionView;
    private View answerView;
    private int layoutWidth;
    private TextView counterView;
    private boolean firstCardShown;
    private ArrayList extraViews;
    private View dividerView;
    private boolean resumed;
    private boolean paused;
    private int browseIndex;
    private int cardCount;
    private int completedCount;
    private int topOffset;
    private int sideIndex;
    private boolean editing;
    private int speechIndex;
    private String currentText;
    private int swipeCount;
    private boolean swiping;
    private boolean isEmpty;
    private TextView scoreLabel;
    private boolean answerLocked;
    private TextView dateLabel;
    private boolean dragging;
    private double swipeStartTime;
    private Deck studySettings;
    private double lastUpdateTime;
    private View focusView;
    private AppUtils utils;
    private boolean backgroundSet;
    private AppSettings appSettings;
    private ImageView frontImageView;
    private ImageView backImageView;
    private boolean animating;
    private RelativeLayout frontLayout;
    private RelativeLayout backLayout;
    private RelativeLayout activeLayout;
    private int animationStep;
    private boolean timerRunning;
    private ArrayList frontTextViews;
    private double elapsedTime;
    private ArrayList frontImages;
    private ArrayList answerList;
    private boolean finishing;
    private ArrayList backImages;

    private Bitmap [] cachedBitmaps = new Bitmap[10];
    private Point screenSize = new Point();
    private Point touchPoint = new Point();
    private TextToSpeech.OnInitListener [] ttsListeners = new TextToSpeech.OnInitListener[5];
    private Object [] ttsVoices = new Object[5];

    // View that fades out and hides itself; the app is flagged as loading while it fades
    private class FadeOutView extends View {
        public FadeOutView(Context context) {
            super(context);
        }
        /**
         * The loading flag is set as the fade starts and stays set until the animation-end
         * callback clears it.
         */
        public void fadeOut(int msec) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(msec);
            startAnimation(anim);
            appSettings.loading = true;
        }
        @Override
        protected void onAnimationEnd() {
            super.onAnimationEnd();
            // The view is hidden once the fade is over, so it does not snap back to full opacity
            // when the animation is removed.
            setVisibility(View.INVISIBLE);
            appSettings.loading = false;
        }
    }

    // Builds the status text (score, set progress, counts) and shows it on the layout not currently shown
    private void showStatusMessages() {
        // Without a card size nothing is built or hidden, and the method leaves all views as they
        // were.
        Point size = getCardSize();
        if (size == null)
            return;
        boolean staticCard = true;
        boolean showCounts = false;
        boolean skipTapHint = false;

        ArrayList lines = new ArrayList();
        ArrayList ids = new ArrayList();
        ArrayList sizes = new ArrayList();
        // The base font size and the spacer offset are picked per screen class. Spacer lines are
        // "&nbsp;" entries sized at this offset plus a further negative amount.
        int maxSize = utils.pickForScreen(22, 25);
        int extraSpace = utils.pickForScreen(-2, -10);

        // The session is marked active before any of its counts are read below.
        session.setActive(true);
        // An index of -1 means no card is current. A locked answer also routes here to the
        // pre-start messages, even while a card is current.
        if (session.getCurrentIndex() != -1 && !answerLocked) {
            int correctCount = session.getDoneCount();
            int totalCount = session.getTotalCount();
            // The total is guarded so an empty session shows 0% and does not divide by zero.
            // Integer division truncates, so 2 of 3 shows 66.
            int percentage = (totalCount == 0 ? 0 : correctCount * 100 / totalCount);
            if (session.isGameMode()) {
                // The high score is raised before either line is built, so a beaten record shows
                // the same value on both lines.
                if (gameScore > session.getHighScore())
                    session.setHighScore(gameScore);
                addChoice(String.format(Locale.US, "%s: %d",
                        utils.translate("Score | Game"), gameScore), (float) maxSize + 5, 0, lines, ids, sizes);
                addChoice(String.format(Locale.US, "%s: %d", utils.translate("High Score"),
                        session.getHighScore()), (float) maxSize + 5, 0, lines, ids, sizes);
                staticCard = true;
                skipTapHint = true;
                showCounts = false;
            } else if (!isAutoPlayAllowed()) {
                if (session.getOptions().getType() == 2) {
                    if (session.getRemainingInSet() == 0) {
                        // The set percentage uses the set's own correct and size counts, guarded
                        // against a zero set size the same way.
                        int percentage2 = (session.getSetSize() == 0 ? 0 : session.getSetCorrect() * 100 / session.getSetSize());
                        if (!session.hasMissedToRepeat())
                            addChoice(utils.translate("Set Finished."), maxSize + 5, 0, lines, ids, sizes);
                        else {
                            addChoice(utils.translate("Set Finished."), maxSize + 3, 0, lines, ids, sizes);
                            // German text on this line is drawn 4 sizes smaller than in other
                            // locales. The same rule is repeated wherever this message appears.
                            addChoice(utils.translate("Repeating missed cards."), maxSize + 3 - (appSettings.locale.startsWith("de") ? 4 : 0), 0, lines, ids, sizes);
                        }
                        addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                        addChoice(session.isRepeatingMissed() ? utils.translate("Score (repeat missed):") : utils.translate("Score:"), maxSize, 0, lines, ids, sizes);
                        addChoice("&nbsp;", extraSpace - 2, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%d %s %d = %d%%", session.getSetCorrect(), utils.translate("of"), session.getSetSize(), percentage2), maxSize + 2, 0, lines, ids, sizes);
                        addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards reviewed today"), session.getReviewedToday()), maxSize - 3, 0, lines, ids, sizes);
                        if (session.getMasteredCount() != 0)
                            addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards mastered"), session.getMasteredCount()), maxSize - 3, 0, lines, ids, sizes);
                    } else {
                        if (!session.isRepeatingMissed()) {
                            addChoice(utils.translate("Score:"), maxSize, 0, lines, ids, sizes);
                            addChoice("&nbsp;", extraSpace - 2, 0, lines, ids, sizes);
                            addChoice(String.format(Locale.US, "%d %s %d = %d%%", correctCount, utils.translate("of"), totalCount, percentage), maxSize + 2, 0, lines, ids, sizes);
                            addChoice("&nbsp;", extraSpace - 15, 0, lines, ids, sizes);
                            addChoice(utils.translate("Continuing current set."), maxSize + 3, 0, lines, ids, sizes);
                        } else
                            addChoice(utils.translate("Repeating missed cards."), maxSize + 3 - (appSettings.locale.startsWith("de") ? 4 : 0), 0, lines, ids, sizes);
                        addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards remaining in set"), session.getRemainingInSet()), maxSize - 3, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards reviewed today"), session.getReviewedToday()), maxSize - 3, 0, lines, ids, sizes);
                        if (session.getMasteredCount() != 0)
                            addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards mastered"), session.getMasteredCount()), maxSize - 3, 0, lines, ids, sizes);
                    }
                    staticCard = true;
                    skipTapHint = false;
                    showCounts = false;
                } else if (session.getOptions().isMemorizeMode()) {
                    addChoice(String.format(Locale.US, "%d of %d", session.getMemorizedCount(), session.getTotalCards()), maxSize + 3, 0, lines, ids, sizes);
                    addChoice("&nbsp;", extraSpace - 2, 0, lines, ids, sizes);
                    addChoice("memorized.", maxSize + 3, 0, lines, ids, sizes);
                    addChoice("&nbsp;", extraSpace - 40, 0, lines, ids, sizes);
                    addChoice(utils.translate("(tap to continue)"), maxSize - 4, 0, lines, ids, sizes);
                    staticCard = false;
                    skipTapHint = false;
                    showCounts = false;
                } else if (session.getOptions().getType() == 3) {
                    if (session.getStudyMode() == 0) {
                        addChoice(utils.translate("New Cards Completed"), maxSize + 3, 0, lines, ids, sizes);
                        addChoice("&nbsp;", extraSpace - 5, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("This Round"), session.getRoundCount()), maxSize, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("Today"), session.getTodayPrior() + session.getRoundCount()), maxSize, 0, lines, ids, sizes);
                    } else if (session.getStudyMode() == 1) {
                        addChoice(utils.translate("Score:"), maxSize + 3, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%d %s %d = %d%%", correctCount, utils.translate("of"), totalCount, percentage), maxSize + 8, 0, lines, ids, sizes);
                        addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                        // The due count is status bucket 4 minus the carried-over count plus the
                        // extra count, so 12 due, 3 carried and 1 extra shows 10. The same formula
                        // is repeated for the count block further down.
                        int dueCount = session.getStatusCounts()[4] - session.getDueCarried() + session.getDueExtra();
                        if (dueCount > 0)
                            addChoice(dueCount == 1 ? utils.translate("1 card is due.") : String.format(utils.translate("%d cards are due."), dueCount), maxSize + 4, 0, lines, ids, sizes);
                    } else {
                        addChoice(utils.translate("Score:"), 25.0f, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%d %s %d = %d%%", correctCount, utils.translate("of"), totalCount, percentage), maxSize + 8, 0, lines, ids, sizes);
                        // The repeat notice only appears when repeat-missed is on and not every
                        // card was correct. Otherwise the practice message is shown instead.
                        if (session.getOptions().isRepeatMissed() && correctCount != totalCount) {
                            addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                            addChoice(utils.translate("Repeating missed cards."), maxSize + 3 - (appSettings.locale.startsWith("de") ? 4 : 0), 0, lines, ids, sizes);
                        } else {
                            addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                            addChoice(utils.translate("Practicing active cards."), maxSize + 3, 0, lines, ids, sizes);
                        }
                    }
                    staticCard = true;
                    skipTapHint = false;
                    showCounts = true;
                } else {
                    addChoice(utils.translate("Score:"), maxSize + 3, 0, lines, ids, sizes);
                    addChoice("&nbsp;", extraSpace - 5, 0, lines, ids, sizes);
                    addChoice(String.format(Locale.US, "%d %s %d = %d%%", correctCount, utils.translate("of"), totalCount, percentage), maxSize + 8, 0, lines, ids, sizes);
                    if (session.getOptions().isRepeatMissed() && correctCount != totalCount) {
                        addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                        addChoice(utils.translate("Repeating missed cards."), maxSize + 3 - (appSettings.locale.startsWith("de") ? 4 : 0), 0, lines, ids, sizes);
                    }
                    addChoice("&nbsp;", extraSpace - 40, 0, lines, ids, sizes);
                    addChoice(utils.translate("(tap to continue)"), maxSize - 4, 0, lines, ids, sizes);
                    staticCard = true;
                    skipTapHint = true;
                    showCounts = false;
                }
            } else {
                // The score is left out when the first card is quizzed by multiple choice or spelling
                boolean showScore = true;
                // The session is reloaded before its first card is read, and only that card
                // decides whether the score is hidden. An empty card list keeps the score.
                if (appSettings.dirtyFlag && session.getOptions().isQuizActive()) {
                    session.reload();
                    Iterator iterator = session.getCards().iterator();
                    if (iterator.hasNext()) {
                        Deck2 deck = (Deck2) iterator.next();
                        if (deck.getOptions().isMultipleChoice() || deck.getOptions().isSpelling())
                            showScore = false;
                    }
                }
                if (showScore) {
                    addChoice(utils.translate("Score:"), maxSize + 3, 0, lines, ids, sizes);
                    addChoice("&nbsp;", extraSpace - 2, 0, lines, ids, sizes);
                    addChoice(String.format(Locale.US, "%d %s %d = %d%%", correctCount, utils.translate("of"), totalCount, percentage), maxSize + 8, 0, lines, ids, sizes);
                }
                addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                // The cast binds before the division, so the seconds are truncated first. For
                // example, 125.7 seconds shows "2:05".
                String timeStr = String.format(Locale.US, "%d:%02d", (int) session.getElapsedSeconds() / 60, (int) session.getElapsedSeconds() % 60);
                addChoice(String.format(Locale.US, "%s: %s", utils.translate("Time"), timeStr), maxSize - 4, 0, lines, ids, sizes);
                staticCard = true;
                skipTapHint = true;
                showCounts = false;
            }
        } else {
            // For time-limited type 3 sessions, only status buckets 0 to 2 decide emptiness, so
            // cards that exist only in later buckets still count as empty. All other sessions use
            // the total count.
            if (session.getOptions().isTimeUnlimited())
                isEmpty = (session.getTotalCount() == 0);
            else
                isEmpty = ((session.getOptions().getType() != 3 && session.getTotalCount() == 0) || (session.getOptions().getType() == 3 && session.getStatusCounts()[0] + session.getStatusCounts()[1] + session.getStatusCounts()[2] == 0));
            // A finished set needs a type 2, time-limited session with nothing left, and before
            // and after counts that are equal and not zero. A session that was empty from the
            // start therefore never counts as finished.
            boolean isSetFinished = (isEmpty && session.getOptions().getType() == 2 && !session.getOptions().isTimeUnlimited() && session.getBeforeCount() == session.getAfterCount() && session.getBeforeCount() != 0);
            // The empty-deck message is only shown when the dirty flag is set or auto play is not
            // allowed. Otherwise an empty session falls through to the summary branches below.
            if (isEmpty && !isSetFinished && (appSettings.dirtyFlag || !isAutoPlayAllowed())) {
                if(appSettings.applyToAllDecks2) {
                    if (session.getOptions().getSelectedCardCount() == 0)
                        addChoice(utils.translate("No cards exist in your selected groups.<br><br>Update \"Cards to Include\" to include more groups. || No cards in selected groups Message - Robin"), maxSize + 2, 0, lines, ids, sizes);
                    else
                        addChoice(utils.translate("Start studying and any items you miss often will appear in this folder.<br><br>You can adjust what's included in this folder by clicking the gear icon, then click \"Cards to Include\" and adjust the parameters. || No cards in Difficult"), maxSize, 0, lines, ids, sizes);
                } else if (appSettings.applyToAllDecks) {
                    if (session.getOptions().getSelectedCardCount() == 0)
                        addChoice(utils.translate("No cards exist in your selected groups.<br><br>Update \"Cards to Study\" to include more groups. || No cards in selected groups Message"), maxSize + 2, 0, lines, ids, sizes);
                    else
                        addChoice(utils.translate("Start studying and items you miss often will appear in this deck.<br><br>You can adjust what's included in this deck by clicking the gear icon, then click \"Cards to Study\" and adjust the settings."), maxSize, 0, lines, ids, sizes);
                } else {
                    addChoice(utils.translate("No cards exist in your selected groups.<br><br>Update \"Cards to Study\" to include more groups. || No cards in selected groups Message"), maxSize + 2, 0, lines, ids, sizes);
                }
                staticCard = false;
                skipTapHint = false;
                showCounts = false;
            } else if (isSetFinished) {
                addChoice(utils.translate("Congratulations!"), maxSize + 6, 0, lines, ids, sizes);
                addChoice("&nbsp;", extraSpace - 6, 0, lines, ids, sizes);
                addChoice(utils.translate("Goal Reached"), maxSize + 6, 0, lines, ids, sizes);
                addChoice("&nbsp;", extraSpace - 26, 0, lines, ids, sizes);
                addChoice(utils.translate("So you can continue studying, 'Short Term Goal Settings' will be changed to include finished cards.  Return to main screen and re-enter deck. || Goal Done Msg"), maxSize - 3, 0, lines, ids, sizes);
                // The session is reloaded so the option change below reaches every deck in its
                // card list.
                session.reload();
                ArrayList cards = session.getCards();
                for (int j = 0; j < cards.size(); j++) {
                    Deck2 deck = (Deck2)cards.get(j);
                    deck.getOptions().setIncludeFinished(false);
                }
                staticCard = false;
                skipTapHint = false;
                showCounts = false;
            } else {
                if (session.isGameMode()) {
                    session.reload();
                    // The fastest speed starts at 100 and the smallest option count at 10, so the
                    // shown minimums never exceed those values. The largest values start at 0. A
                    // "+" is appended only when the decks differ.
                    float fasterSpeed = 100;
                    float slowerSpeed = 0;
                    int minSize = 10;
                    int maxSize2 = 0;
                    ArrayList cards = session.getCards();
                    for (int j = 0; j < cards.size(); j++) {
                        Deck2 deck = (Deck2)cards.get(j);
                        if (deck.getOptions().getSpeed() < fasterSpeed)
                            fasterSpeed = deck.getOptions().getSpeed();
                        if (deck.getOptions().getSpeed() > slowerSpeed)
                            slowerSpeed = deck.getOptions().getSpeed();
                        if (deck.getOptions().getOptionCount() < minSize)
                            minSize = deck.getOptions().getOptionCount();
                        if (deck.getOptions().getOptionCount() > maxSize2)
                            maxSize2 = deck.getOptions().getOptionCount();
                    }
                    addChoice(String.format(Locale.US, "%s: %s",
                            utils.translate("Speed"),
                            String.format(Locale.US, "%1.1f %s %s", fasterSpeed, utils.translate("sec"), (fasterSpeed == slowerSpeed ? "" : "+"))), maxSize - 4, 0, lines, ids, sizes);
                    addChoice(String.format(Locale.US, "%s: %s",
                            utils.translate("# of Options"),
                            String.format(Locale.US, "%d %s", minSize, (minSize == maxSize2 ? "" : "+"))), maxSize - 4, 0, lines, ids, sizes);
                    addChoice(String.format(Locale.US, "%s: %d", utils.translate("High Score"), session.getHighScore()), maxSize - 4, 0, lines, ids, sizes);
                    staticCard = true;
                    skipTapHint = true;
                    showCounts = false;
                } else if (!isAutoPlayAllowed()) {
                    if (session.getOptions().getType() != 3) {
                        // A set size of 0 outside a missed-card repeat means a fresh set starts.
                        // Only that case, and only with the apply-to-all setting, adds the tap
                        // hint.
                        boolean continueOld = (session.getSetSize() == 0 && !session.isRepeatingMissed());
                        if (continueOld)
                            addChoice(utils.translate("Starting a new set"), maxSize + 6, 0, lines, ids, sizes);
                        else if (!session.isRepeatingMissed())
                            addChoice(utils.translate("Continuing current set"), maxSize + 3, 0, lines, ids, sizes);
                        else
                            addChoice(utils.translate("Repeating missed cards."), maxSize + 3 - (appSettings.locale.startsWith("de") ? 4 : 0), 0, lines, ids, sizes);
                        if (appSettings.applyToAllDecks && continueOld) {
                            addChoice("&nbsp;", -4.0f, 0, lines, ids, sizes);
                            addChoice(utils.translate("(tap to continue)"), maxSize - 5, 0, lines, ids, sizes);
                        }
                        addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards remaining in set"), session.getRemainingInSet()), maxSize - 3, 0, lines, ids, sizes);
                        if (session.getReviewedToday() != 0)
                            addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards reviewed today"), session.getReviewedToday()), maxSize - 3, 0, lines, ids, sizes);
                        if (session.getMasteredCount() != 0)
                            addChoice(String.format(Locale.US, "%s: %d", utils.translate("Cards mastered"), session.getMasteredCount()), maxSize - 3, 0, lines, ids, sizes);
                        staticCard = true;
                        skipTapHint = false;
                        showCounts = false;
                    } else if (session.getPhase() == 0) {
                        if (session.getStatusCounts()[1] + session.getStatusCounts()[2] == 0) {
                            session.reload();
                            int minSize = 10;
                            ArrayList cards = session.getCards();
                            for (int j = 0; j < cards.size(); j++) {
                                Deck2 deck = (Deck2) cards.get(j);
                                // The shown streak is the smallest required streak over all decks,
                                // capped at 10 by the starting value.
                                if (deck.getOptions().getRequiredStreak() < minSize)
                                    minSize = deck.getOptions().getRequiredStreak();
                            }
                            addChoice(utils.translate("Starting a new deck."), maxSize + 0, 0, lines, ids, sizes);
                            addChoice("&nbsp;", extraSpace - 13, 0, lines, ids, sizes);
                            // A new-card batch size of 0 is shown as 5000.
                            addChoice(String.format(utils.translate("New cards will be tested %d at a time, and will become \"active\" after getting it correct %d times in a row. || SR New Deck Intro 1"), (session.getOptions().getNewBatchSize() == 0 ? 5000 : session.getOptions().getNewBatchSize()), minSize), maxSize, 0, lines, ids, sizes);
                            addChoice("&nbsp;", extraSpace - 13, 0, lines, ids, sizes);
                            addChoice(utils.translate("Return to the main screen when done learning new cards. || SR New Deck Intro 2"), maxSize, 0, lines, ids, sizes);
                            addChoice("&nbsp;", extraSpace - 18, 0, lines, ids, sizes);
                            addChoice(utils.translate("(tap to continue)"), maxSize - 4, 0, lines, ids, sizes);
                            staticCard = false;
                            skipTapHint = false;
                            showCounts = false;
                        } else {
                            addChoice(utils.translate("Learning new cards."), maxSize + 4, 0, lines, ids, sizes);
                            staticCard = true;
                            skipTapHint = true;
                            showCounts = true;
                        }
                    } else {
                        if (session.getPhase() == 1 || session.getPhase() == 3) {
                            // Exactly one due card uses the singular message. Any other count,
                            // including 0, uses the formatted plural.
                            addChoice((session.getStatusCounts()[4] == 1 ? utils.translate("1 card is due.") : String.format(utils.translate("%d cards are due."), session.getStatusCounts()[4])), maxSize + 4, 0, lines, ids, sizes);
                        } else if (session.getPhase() == 2) {
                            addChoice(String.format(Locale.US, "%s<br>%s", utils.translate("No cards are due."), utils.translate("Practicing active cards.")), maxSize + 3, 0, lines, ids, sizes);
                        } else if (session.getPhase() == 4) {
                            addChoice(String.format(Locale.US, "%s<br>%s", utils.translate("No cards are due."), utils.translate("New and active cards exist.")), maxSize + 3, 0, lines, ids, sizes);
                        }
                        staticCard = true;
                        skipTapHint = false;
                        showCounts = true;
                    }
                } else {
                    if (appSettings.dirtyFlag) {
                        session.reload();
                        boolean hasMultipleChoice = false;
                        boolean hasSpelling = false;
                        boolean hasFlashcards = false;
                        ArrayList cards = session.getCards();
                        for (int j = 0; j < cards.size(); j++) {
                            Deck2 deck = (Deck2) cards.get(j);
                            if (deck.getOptions().isMultipleChoice())
                                hasMultipleChoice = true;
                            else if (deck.getOptions().isSpelling())
                                hasSpelling = true;
                            else
                                hasFlashcards = true;
                        }
                        String quizType;
                        // "Mix" is used when more than one of the three quiz kinds is present.
                        // Each deck counts toward only one kind, with multiple choice checked
                        // first and then spelling.
                        if ((hasMultipleChoice ? 1 : 0) + (hasSpelling ? 1 : 0) + (hasFlashcards ? 1 : 0) > 1)
                            quizType = "Mix";
                        else if (hasMultipleChoice)
                            quizType = "Multiple Choice";
                        else if (hasSpelling)
                            quizType = "Spelling";
                        else
                            quizType = "Flashcards";
                        if (!quizType.equals("Multiple Choice"))
                            quizType.equals("Spelling");
                        addChoice(String.format(Locale.US, "%s: %s", utils.translate("Quiz Type"), utils.translate(quizType)), maxSize - 4, 0, lines, ids, sizes);
                    }
                    // The deck count is only listed for the second apply-to-all mode on a type 3
                    // session.
                    if (appSettings.applyToAllDecks2 && session.getDeckType() == 3) {
                        addChoice(String.format(Locale.US, "%s: %d", utils.translate("# of Decks"), session.getChildDecks().size()), maxSize - 4, 0, lines, ids, sizes);
                    }
                    addChoice(String.format(Locale.US, "%s: %d", utils.translate("# of Cards"), session.getTotalCount()), maxSize - 4, 0, lines, ids, sizes);
                    // A time limit of 0 is shown as "Off".
                    addChoice(String.format(Locale.US, "%s: %s",
                            utils.translate("Time Limit"),
                            (session.getOptions().getTimeLimit() == 0 ? utils.translate("Off") : String.format(Locale.US, "%d %s", session.getOptions().getTimeLimit(), utils.translate("min")))), maxSize - 4, 0, lines, ids, sizes);
                    staticCard = true;
                    skipTapHint = true;
                    showCounts = false;
                }
            }
        }
        if (showCounts) {
            int dueCount = session.getStatusCounts()[4] - session.getDueCarried() + session.getDueExtra();
            addChoice("&nbsp;", extraSpace - 20, 0, lines, ids, sizes);
            // The pending/new figure is status buckets 0 and 1 minus this round's count, so 8 + 4
            // with 5 done this round shows 7. When it is zero, the line is left out and the due
            // lines lose their "Active -" prefix.
            int pendingCount = session.getStatusCounts()[0] + session.getStatusCounts()[1] - session.getRoundCount();
            if (pendingCount != 0)
                addChoice(String.format(Locale.US, "%s / %s: %d", utils.translate("Pending"), utils.translate("New"), pendingCount), maxSize - 1, 0, lines, ids, sizes);
            // In study mode 2 with missed-card repeat, only the active count is listed, and the
            // due and not-due split is skipped.
            if (session.getStudyMode() == 2 && session.getOptions().isRepeatMissed())
                addChoice(String.format(Locale.US, "%s: %d", utils.translate("Active"), session.getStatusCounts()[2]), maxSize - 1, 0, lines, ids, sizes);
            else {
                if (pendingCount != 0) {
                    addChoice(String.format(Locale.US, "%s - %s: %d", utils.translate("Active"), utils.translate("Due"), dueCount), maxSize - 1, 0, lines, ids, sizes);
                    // The not-due figure is bucket 2 minus the due count plus this round's count.
                    // With 20 active, 10 due and 5 done this round, it shows 15.
                    addChoice(String.format(Locale.US, "%s - %s: %d", utils.translate("Active"), utils.translate("Not Due"), session.getStatusCounts()[2] - dueCount + session.getRoundCount()), maxSize - 1, 0, lines, ids, sizes);
                } else {
                    addChoice(String.format(Locale.US, "%s: %d", utils.translate("Due"), dueCount), maxSize - 1, 0, lines, ids, sizes);
                    addChoice(String.format(Locale.US, "%s: %d", utils.translate("Not Due"), session.getStatusCounts()[2] - dueCount + session.getRoundCount()), maxSize - 1, 0, lines, ids, sizes);
                }
            }
            // Status buckets 3 and 5 are combined into the single exclude figure, which is hidden
            // when it is zero.
            int excludeCount = session.getStatusCounts()[3] + session.getStatusCounts()[5];
            if (excludeCount != 0)
                addChoice(String.format(Locale.US, "%s: %d", utils.translate("Exclude"), excludeCount), maxSize - 1, 0, lines, ids, sizes);
        }

        ArrayList titles = new ArrayList();
        Deck2 deck2 = session;
        // A type 3 session with child decks takes its title from the first child deck. A null
        // title, or one starting with "* ", becomes empty.
        if (session.getDeckType() == 3 && session.getChildDecks().size() != 0)
            deck2 = (Deck2) session.getChildDecks().get(0);
        String title = deck2.getOptions().getTitle(0);
        if (title == null)
            title = "";
        if (title.startsWith("* "))
            title = "";
        // One title and one empty answer are added per line, so these lists always match the
        // length of the lines list handed to renderCards.
        for (int j = 0; j < lines.size(); j++)
            titles.add(title);

        ArrayList answers = new ArrayList();
        for (int j = 0; j < lines.size(); j++)
            answers.add("");

        // The status text goes on the layout that is not currently active
        int side = (activeLayout == frontLayout ? 2 : 1);
        RelativeLayout newLayout = (activeLayout == frontLayout ? backLayout : frontLayout);
        ArrayList oldViews = (side == 1 ? frontTextViews : answerList);
        for (int j = 0; j < oldViews.size(); j++) {
            WebView view = (WebView) oldViews.get(j);
            view.setVisibility(View.INVISIBLE);
        }
        ArrayList oldImages = (side == 1 ? frontImages : backImages);
        for (int j = 0; j < oldImages.size(); j++) {
            ImageView view = (ImageView) oldImages.get(j);
            view.setVisibility(View.INVISIBLE);
        }
        (side == 1 ? cardContainer : backCardLayout).setVisibility(View.INVISIBLE);
        if (side == 1 && webView != null)
            webView.setVisibility(View.INVISIBLE);
        if (side == 2 && backWebView != null)
            backWebView.setVisibility(View.INVISIBLE);
        // The web view on the active side is emptied with a blank page, while the one on the
        // target side is only hidden.
        if (side == 2 && webView != null)
            webView.loadDataWithBaseURL(null, "<html></html>" , "text/html", "UTF-8", null);
        if (side == 1 && backWebView != null)
            backWebView.loadDataWithBaseURL(null, "<html></html>" , "text/html", "UTF-8", null);
        // The null check on the left buttons also covers the right buttons and both overlay lists,
        // which are assumed to exist together with it.
        if (leftButtons != null) {
            ArrayList oldButtons = (side == 1 ? leftButtons : rightButtons);
            for (int j = 0; j < oldButtons.size(); j++) {
                Button button = (Button) oldButtons.get(j);
                button.setVisibility(View.INVISIBLE);
            }
            ArrayList oldViews2 = (side == 1 ? backViews : bottomOverlays);
            for (int j = 0; j < oldViews2.size(); j++) {
                FadeOutView view2 = (FadeOutView) oldViews2.get(j);
                view2.setVisibility(View.INVISIBLE);
            }
        }
        // The answer input check also covers the editors, play buttons, question and answer views,
        // counter and labels, which are only dereferenced when it is set.
        if (answerInput != null) {
            (side == 1 ? answerInput : backEditor).setVisibility(View.INVISIBLE);
            (side == 1 ? editButton : backPlayButton).setVisibility(View.INVISIBLE);
            (side == 1 ? questionView : answerView).setVisibility(View.INVISIBLE);
            counterView.setVisibility(View.INVISIBLE);
            // The counter's id is reset to 0 along with hiding it.
            counterView.setId(0);
            (side == 1 ? scoreLabel : dateLabel).setVisibility(View.INVISIBLE);
        }
        // The target layout's background image is refreshed before any content is placed on it.
        updateBackgroundImage(newLayout);

        // In basic mode, or for text that is not a static card, the lines go through the normal
        // card renderer. Otherwise a stats layout is built directly in the side's container.
        if (appSettings.basicMode || !staticCard)
            renderCards(side, 0, 0, lines, null, ids, titles, sizes, answers, 0, 0.0f, false, null);
        else {
            RelativeLayout parent = (side == 1 ? cardContainer : backCardLayout);
            parent.setVisibility(View.VISIBLE);
            int statsHeight = buildStatsLayout(parent, lines, ids, !skipTapHint);
            int topMargin = studySettings.getHeaderHeight() + studySettings.getTopPadding();
            int botPadding = studySettings.getBottomPadding();
            // The stats block is pushed down by 40% of the free height left after the header, top
            // padding, bottom padding and the block itself. For example, a height of 1000 with a
            // top margin of 100, bottom padding of 50 and stats of 350 gives 100 + 0.4 × 500 =
            // 300.
            topMargin = (int)(topMargin + 0.4f * (size.y - statsHeight - topMargin - botPadding));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
            layoutParams.topMargin = topMargin;
            // The container runs from its new top margin down to the bottom of the card area.
            layoutParams.height = size.y - topMargin;
            boolean gameResults = (session.isGameMode() && session.getCurrentIndex() == -1);
            boolean quizResults = (isAutoPlayAllowed() && session.getCurrentIndex() == -1 && !session.hasAnswerPending() && !session.isCompleted());
            if (gameResults || quizResults) {
                int buttonWidth = utils.toPixels(350);
                int buttonHeight = utils.toPixels(65);
                // The settings button sits 85% of the way down the space below the stats, less 75
                // converted units and its own height. It is centred horizontally at a width of 350
                // converted units.
                int buttonY1 = statsHeight + (int)(0.85f * (size.y - layoutParams.topMargin - statsHeight - utils.toPixels(75))) - buttonHeight;
                int buttonX1 = (size.x - buttonWidth) / 2;
                String settingsLabel = utils.translate(gameResults ? "Game Options" : "Quiz Settings");
                ColorValue transColor = (studySettings.isDark(0) ? new ColorValue(1.0f, 1.0f, 1.0f, 0.7f) : new ColorValue(0.0f, 0.0f, 0.0f, 0.7f));
                View sampleButton = utils.createButton(this, settingsLabel, false, (utils.isLargeScreen() ? 26 : 28), transColor.toArgb(), 0, 0, 0, 0, (studySettings.isDark(0) ? 7 : 8));
                parent.addView(sampleButton, utils.makeLayoutParams(buttonWidth, buttonHeight, buttonX1, buttonY1));
                if (gameResults)
                    sampleButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openGameScreen(); } });
                else if (quizResults)
                    sampleButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openQuizModal(); } });
                // The exit button is placed one button height plus 25 converted units above the
                // settings button. For quiz results it only appears while the dirty flag is set.
                if (gameResults || (quizResults && appSettings.dirtyFlag)) {
                    int buttonY2 = buttonY1 - buttonHeight - utils.toPixels(25);
                    String buttonLabel = "Exit";
                    View sampleButton2 = utils.createButton(this, buttonLabel, true, (utils.isLargeScreen() ? 26 : 28), transColor.toArgb(), 0, 0, 0, 0, (studySettings.isDark(0) ? 7 : 8));
                    parent.addView(sampleButton2, utils.makeLayoutParams(buttonWidth, buttonHeight, buttonX1, buttonY2));
                    if (gameResults)
                        sampleButton2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { startNewSession(); } });
                    else
                        sampleButton2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { restartSession(); } });
                }
            }
            // A plain colour is only applied when no background has already been set. A
            // transparent background takes precedence over the first colour.
            if (!backgroundSet)
                newLayout.setBackgroundColor(studySettings.isTransparentBackground() ? Color.TRANSPARENT : studySettings.getColor(0).toArgb());
            AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
            // Only when accessibility is on, the lines are joined with line breaks, and the breaks
            // and non-breaking spaces are turned into plain text before markup is stripped.
            if (manager != null && manager.isEnabled()) {
                String accessString = utils.join(lines, "\n").replace("<br>", "\n").replace("&nbsp;", " ");
                accessString = CardItem.stripMarkup(accessString, null);
                accessibilityHint.setText(accessString);
            }
        }
        // The browse index ends up as the number of web views visible on the new side, and the
        // completed count restarts at 0.
        browseIndex = 0;
        ArrayList views = (side == 1 ? frontTextViews : answerList);
        for (int j = 0; j < views.size(); j++) {
            WebView view = (WebView) views.get(j);
            if (isWebViewVisible(view))
                browseIndex += 1;
        }
        completedCount = 0;
        // The back button is hidden when the front is active, and the next button otherwise.
        View hideView = (activeLayout == frontLayout ? backButton : nextButton);
        hideView.setVisibility(View.INVISIBLE);
    }

}
