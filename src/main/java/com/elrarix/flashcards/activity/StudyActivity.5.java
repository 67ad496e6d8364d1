package com.elrarix.flashcards.activity;

import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Locale;

import app.settings.AppSettings;
import app.settings.AppUtils;
import model.Card;
import com.elrarix.flashcards.activity.CardLayout;
import app.card.Deck2;
import app.card.Preferences;
import app.base.BaseActivity;
import ui.CardBadgeView;
import ui.CardExtraView;
import ui.CardSideView;
import ui.CardToolView;

/**
 * Card study screen. Use this activity to review your cards.
 */
public class StudyActivity extends BaseActivity {
    private TextView statusLabel;
    private CardSideView cardSideView;
    private boolean announceAnswer;
    private TextView categoryLabel;
    private CardBadgeView badgeView;
    private CardTextView cardTextView;
    private TextView messageLabel;
    private TextView shortMessageLabel;
    private boolean holdCard;
    private TextView accessibilityAnchor;
    private boolean sampleMessageShown;
    private boolean accessibilityFocused;
    private ImageView scrollArrowImage;
    private double pauseTime;
    private ImageView flagImage;
    private Deck2 session;
    private boolean useCustomFlip;
    private ImageView notesImage;
    private boolean textOverflows;
    private Animation forwardOutAnimation;
    private ImageView infoImage;
    private Animation forwardInAnimation;
    private ImageView cornerImage;
    private boolean scrollPending;
    private Animation backwardOutAnimation;
    private ImageView alertImage;
    private boolean zoomActive;
    private Animation backwardInAnimation;
    private ImageView markerImage;
    private CardExtraView extraView;
    private Animation altInAnimation;
    private CardToolView toolView;
    private Animation altOutAnimation;
    private LinearLayout streakBar;
    private boolean skipFirstSide;
    private boolean animateByDisplayedChild;
    private EditText frontAnswerEdit;
    private EditText backAnswerEdit;
    private Button okButton;
    private int gameScore;
    private double showDelay;
    private ArrayList reviewCards;
    private int gameWrongCount;
    private int reviewIndex;
    private boolean answerRevealed;
    private int forcedSide;
    private boolean gameOver;
    private boolean resumePending;
    private String pendingText;
    private Deck2 masterDeck;
    private CardLayout cardLayout;
    private int pendingAnimations;
    private int layoutIndex;
    private int replaySide;
    private int startSide;
    private int moveDirection;
    private int currentSide;
    private int savedSide;
    private int sideCount;
    private boolean gestureHandled;
    private TextView headerLabel;
    private boolean answerEntered;
    private int tapCount;
    private boolean keepAnswerState;
    private boolean autoPlayOn;
    private double revealStamp;
    private double autoPlayStart;
    private double advanceStamp;
    private double autoPlayStamp;
    private double soundStamp;
    private AppUtils util;
    private double sideSoundStamp;
    private AppSettings appSettings;
    private ImageView backgroundImage;
    private int lastSoundSide;
    private Preferences preferences;
    private double soundStartTime;
    private RelativeLayout rootLayout;
    private MediaPlayer soundPlayer;
    private boolean cardJustShown;
    private ImageView overlayImage;
    private boolean replaying;
    private boolean testAdvanceScheduled;
    private ViewAnimator flipAnimator;
    private int soundSide;
    private boolean soundScheduled;
    private RelativeLayout frontLayout;
    private boolean advanceScheduled;
    private RelativeLayout backLayout;
    private int soundMode;
    private boolean initialDelayAdded;
    private RelativeLayout activeLayout;
    private int soundRepeatsLeft;
    private boolean extraSideMode;
    private boolean refreshing;
    private TextView cardCountLabel;
    private TextView scoreLabel;
    private TextView streakLabel;
    private boolean waitingForInput;
    private Point screenSize = new Point();
    private boolean[] recognitionActive = new boolean[5];

    private void displayCard(int direction, boolean chooseSide) {
        // keepAnswerState carries an entered answer over into the redraw.
        if (!keepAnswerState) {
            answerEntered = false;
        }
        // The game ends when every card has been shown or on the third wrong answer. The same
        // limit of 3 is printed in the game label below.
        if (session.isGame() && (session.position() == session.cardCount() || gameWrongCount == 3)) {
            gameOver = true;
        }
        Card card = currentCard();
        clearPendingTimers();
        // A refresh redraws the same card, so answer state and extra-side mode are kept.
        if (!refreshing) {
            resetAnswerState();
        }
        if (!refreshing) {
            extraSideMode = false;
        }
        prepareCard(card);
        if (session.isGame()) {
            answerRevealed = false;
        }
        if (card != null) {
            int directionIndex = masterDeck.settings().directionIndex(session);
            // The first matching rule decides the starting side. Side order 0 means front and 1
            // means back, and 3 uses the card's preferred side. Anything that falls through is
            // random. startSide is always 1 or 2.
            if (chooseSide) {
                if (session.settings().startWithFront()) {
                    startSide = 1;
                } else if (masterDeck.settings().sideOrder() == 0) {
                    startSide = 1;
                } else if (masterDeck.settings().sideOrder() == 1) {
                    startSide = 2;
                } else if (session.frontFirstOnly()) {
                    startSide = 1;
                } else if (isAutoPlayMode() && !autoPlayOn) {
                    startSide = 1;
                } else if (masterDeck.settings().sideOrder() == 3) {
                    startSide = card.preferredSide(directionIndex) == 0 ? 1 : 2;
                } else {
                    startSide = util.random().nextInt(2) == 0 ? 1 : 2;
                }
                // Empty leading sides are skipped. The loop stops at sideCount, so the last side
                // is shown even if it is empty.
                currentSide = 1;
                sideCount = cardLayout.sideCount(card, layoutIndex, startSide);
                // Skip leading sides that have no content
                if (!isTimedMode() && !hasBottomOffset()) {
                    while (currentSide < sideCount && !cardLayout.hasContent(card, layoutIndex, startSide, currentSide)) {
                        currentSide++;
                    }
                }
            }
            // A refresh in extra-side mode returns to side 3 when the card has one.
            if (extraSideMode && refreshing && sideCount >= 3) {
                currentSide = 3;
            }
            if (extraSideMode && refreshing && currentSide == 1 && skipFirstSide) {
                currentSide = 2;
            }
            // A non-zero forcedSide overrides every choice above.
            if (forcedSide != 0) {
                currentSide = forcedSide;
            }
            moveDirection = direction;
            fillCardText(card);
            if (reviewCards == null) {
                // Position is zero-based, so 1 is added. A trailing "*" is added when cramming, or
                // in study mode 2 when the card has no previous result (-1), for example "3 of
                // 20*".
                cardCountLabel.setText(String.format(Locale.US, "%d %s %d%s", Integer.valueOf(session.position() + 1), util.translate("of"),
                        Integer.valueOf(session.cardCount()), !session.isCramming() && (session.settings().studyMode() != 2 || card.lastResult(directionIndex) != -1) ? "" : "*"));
            } else {
                cardCountLabel.setText(String.format(Locale.US, "%d %s %d", Integer.valueOf(reviewIndex + 1), util.translate("of"),
                        Integer.valueOf(reviewCards.size())));
            }
            // This is integer percent, guarded against position 0. For example, 7 correct after 9
            // cards shows 77.
            int percentCorrect = session.position() != 0 ? session.correctAnswers() * 100 / session.position() : 0;
            if (session.hidesScore()) {
                scoreLabel.setText("");
            } else if (session.settings().studyMode() == 3 && session.scoreMode() != 2) {
                scoreLabel.setText(Card.formatStats(card.viewCount(directionIndex), card.correctCount(directionIndex), card.wrongCount(directionIndex),
                        card.lastStudied(directionIndex), card.streak(directionIndex), masterDeck));
            } else {
                scoreLabel.setText(String.format(Locale.US, "%s %d%%", util.translate("Correct:"), Integer.valueOf(percentCorrect)));
            }
            streakLabel.setText(String.format(Locale.US, "%s %d", util.translate("Streak:"), Integer.valueOf(card.streak(directionIndex))));
            updatePositionLabel();
            categoryLabel.setText("");
            if (masterDeck.settings().labelMode() == 1) {
                categoryLabel.setText(session.title());
            } else if (masterDeck.settings().labelMode() == 2 && session.deckType() == 3) {
                categoryLabel.setText(card.deck().title());
            } else if (masterDeck.settings().labelMode() == 3 || masterDeck.settings().labelMode() == 4) {
                // Label modes 3 and 4 select category 0 and 1. Semicolons are shown as commas.
                categoryLabel.setText(card.category(masterDeck.settings().labelMode() - 3).replace(";", ","));
            }
            // Game mode runs after the labels are filled and overwrites them, so it must stay
            // after them.
            if (session.isGame()) {
                cardCountLabel.setText("");
                scoreLabel.setText(String.format(Locale.US, "%s %d", util.translate("Score:"), Integer.valueOf(gameScore)));
                streakLabel.setText(String.format(Locale.US, "%s: %d / 3", util.translate("Wrong"), Integer.valueOf(gameWrongCount)));
                statusLabel.setText("");
            }
            if (extraView != null) {
                extraView.refresh();
            }
        } else {
            startSide = 1;
            currentSide = 1;
            sideCount = 1;
            moveDirection = direction;
            showEmptyDeck();
            cardCountLabel.setText("");
            scoreLabel.setText("");
            streakLabel.setText("");
            statusLabel.setText("");
            categoryLabel.setText("");
            if (extraView != null) {
                extraView.setVisibility(4);
            }
            if (cardSideView != null) {
                cardSideView.setVisibility(4);
                cardSideView.setContent(null, -1);
            }
            if (badgeView != null) {
                badgeView.setVisibility(4);
            }
        }
        // A game uses width 0, and otherwise -1, which is MATCH_PARENT.
        int textWidth;
        if (session.isGame()) {
            textWidth = 0;
        } else {
            textWidth = -1;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardTextView.getLayoutParams();
        if (layoutParams.width != textWidth) {
            layoutParams.width = textWidth;
        }
        if (appSettings.showOkButton && session.settings().usesAnswerButtons()) {
            okButton.setVisibility(visibilityFor(card != null));
        }
        scrollArrowImage.setVisibility(visibilityFor(textOverflows && !zoomActive));
        if (isVisible(scrollArrowImage)) {
            // This hint is shown once per settings object. In demo mode it shows only for decks
            // with id below 5000, and it gets a second paragraph there.
            if (!appSettings.arrowMessageShown && (!appSettings.demoMode || session.deckId() < 5000)) {
                if (appSettings.demoMode) {
                    util.showAlert("Scrolling Text || Green Arrow Message Title",
                            String.format(Locale.US, "%s\n\n%s",
                            util.translate("When a card has too much text to fit on the screen, you will see a small green arrow at the bottom.\n\nTo enter text zoom mode, touch and hold anywhere in the text body. || Green Arrow Message"),
                            util.translate("(There is an option to scroll immediately without using a separate zoom mode.) || Green Arrow Message 2")),
                            1, null);
                } else {
                    util.showAlert("Scrolling Text || Green Arrow Message Title",
                            util.translate("When a card has too much text to fit on the screen, you will see a small green arrow at the bottom.\n\nTo enter text zoom mode, touch and hold anywhere in the text body. || Green Arrow Message"),
                            1, null);
                }
                appSettings.arrowMessageShown = true;
            }
        }
        flagImage.setVisibility(visibilityFor(card != null && preferences.showFlags() && card.isFlagged()));
        notesImage.setVisibility(visibilityFor(card != null && !preferences.hideNotesIcon() && card.notes() != null));
        infoImage.setVisibility(visibilityFor(card != null && !preferences.hideInfoIcon() && card.moreInfo() != null));
        updateFlagButton(card);
        updateMarkButton(card);
        updateCardButtons(card);
        if (session.settings().showsAnswerIcons()) {
            updateAnswerButtons(card);
        }
        if (!appSettings.demoMode || session.deckId() < 5000) {
            if (isVisible(notesImage) && !appSettings.notesMessageShown) {
                util.showAlert("Notes",
                        "This card has \"notes\".  When you see a green \"n\" at the bottom of this screen for a card, you can view these notes by tapping the bottom center icon and choosing 'Notes' from the menu. || Notes Message",
                        1, null);
                appSettings.notesMessageShown = true;
            }
            if (isVisible(infoImage) && !appSettings.infoMessageShown) {
                util.showAlert("More Card Info",
                        "When you see a green \"i\" at the bottom of this screen, you can view the extra information on the card by tapping the bottom center icon and choosing 'More Card Info' from the menu. || More Card Info Message",
                        1, null);
                appSettings.infoMessageShown = true;
            }
        }
        if (appSettings.demoMode && session.deckId() == 5001 && card != null && sideCount == 3 && !sampleMessageShown) {
            util.showAlert("Sample", "View side 3 of this card for information.", 1, null);
            sampleMessageShown = true;
        }
        // The update notice is cleared after being shown once.
        if (appSettings.updatesAvailable) {
            util.showAlert(null, "Updates to your flashcards are available.", 1, null);
            appSettings.updatesAvailable = false;
        }
        if (!refreshing) {
            skipFirstSide = false;
        }
        // The view switch is skipped only when a custom flip with a move direction is requested
        // while animations are still pending.
        boolean flipPending = useCustomFlip && moveDirection != 0;
        if (pendingAnimations == 0 || !flipPending) {
            switchCardView(direction);
        }
    }

    private void updateStreakBar(int change) {
        if (session.settings().studyMode() == 2 && masterDeck.settings().streakBarPosition() != 2 && !session.isGame() && !session.settings().usesAnswerButtons()) {
            Card card = currentCard();
            int directionIndex = masterDeck.settings().directionIndex(session);
            int streak = card.streak(directionIndex);
            // A change is applied only if the card has a previous result and this is not a cram
            // session. A change of 0 resets the streak, so 4 becomes 0, while a change of +1 turns
            // 4 into 5.
            if (card.lastResult(directionIndex) != -1 && !session.isCramming()) {
                if (change != 0) {
                    streak += change;
                } else {
                    streak = 0;
                }
            }
            // The streak is clamped to [0, maxStreak]. The bar has 12 segments, so a maxStreak
            // above 12 can never show more than 12.
            int maxStreak = masterDeck.settings().maxStreak();
            if (streak < 0) {
                streak = 0;
            }
            if (streak > maxStreak) {
                streak = maxStreak;
            }
            // The bar is built once, on first use. The position setting (0 gives rule 9, anything
            // else 11) is read only at that moment.
            if (streakBar == null) {
                streakBar = new LinearLayout(this);
                streakBar.setOrientation(1);
                for (int i = 0; i < 12; i++) {
                    View view = new View(this);
                    view.setBackgroundColor(Color.argb(255, 62, 199, 37));
                    streakBar.addView(view, util.linearParams(-1, -2, 1, 0, 0, 8, 0));
                }
                rootLayout.addView(streakBar, util.relativeParams(6, -1, masterDeck.settings().streakBarPosition() == 0 ? 9 : 11, 0, 0, 0, 6, 6, 120, 120));
            }
            // Segments fill from the bottom up
            for (int i = 0; i < 12; i++) {
                // The bar is vertical and children are added top to bottom, so child 11 is the
                // bottom segment.
                View segment = streakBar.getChildAt(11 - i);
                if (i < streak) {
                    segment.setVisibility(0);
                } else if (i < maxStreak) {
                    segment.setVisibility(4);
                } else {
                    segment.setVisibility(8);
                }
            }
            if (streak > 0) {
                fadeView(streakBar, 255, 0, 700);
            }
        }
    }

    private void onSoundCompleted(MediaPlayer player) {
        // Completions from a player other than the current one are ignored.
        if (player != soundPlayer) {
            return;
        }
        int mode = soundMode;
        // Any mode other than 1 or 7 with repeats left restarts here. So the delayed-repeat branch
        // below is only reached in mode 1 or 7.
        if (mode != 1 && mode != 7 && soundRepeatsLeft != 0) {
            startSound(0, 1, 0);
        } else if (reviewCards == null && mode != 1 && mode != 6 && mode != 7 && session.position() == session.cardCount()) {
            startSound(0, 6, 0);
        } else if (soundRepeatsLeft > 1) {
            // repeatDelays is indexed by 1-based side, in seconds.
            int repeatDelay = masterDeck.settings().repeatDelays()[(replaying ? replaySide : soundSide) - 1];
            util.handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StudyActivity.this.replaySound(player);
                }
            }, repeatDelay * 1000);
            soundRepeatsLeft--;
        } else {
            if (!autoPlayOn) {
                // Flag 128 is FLAG_KEEP_SCREEN_ON. It stays set while auto-play is on.
                getWindow().clearFlags(128);
            }
            if (autoPlayOn) {
                int baseDelay = masterDeck.settings().baseAdvanceDelays()[soundSide - 1];
                int lengthPercent = masterDeck.settings().advancePercents()[soundSide - 1];
                if (baseDelay != 0 || lengthPercent != 0) {
                    double soundLength = util.currentTime() - soundStartTime;
                    int sideDuration = masterDeck.settings().sideDurations()[currentSide - 1];
                    // wait is the base delay plus a percentage of how long the sound played. For
                    // example, base 1, a 2.0 s sound and 50 percent give 1 + 2.0 * 50 / 100 = 2.0
                    // s. A side duration of 50 counts as 0.5 s. A new tick is posted only if the
                    // wait is longer than the side's remaining time. For a 3 s side and a 2 s
                    // sound that is 3 - 2 = 1 s, so a 2.0 s wait is posted.
                    double wait = baseDelay + soundLength * lengthPercent / 100.0;
                    // Only reschedule when the wait outlasts the side's own remaining time
                    if (wait > (sideDuration == 50 ? 0.5 : sideDuration) - soundLength) {
                        double stamp = autoPlayStamp = util.currentTime();
                        util.handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StudyActivity.this.autoPlayTick(stamp);
                            }
                        }, (long) (wait * 1000.0));
                    }
                }
            }
            // This runs after any auto-play rescheduling in this branch.
            startSound(1, 0, 0);
        }
    }

    private void switchCardView(int direction) {
        // The two layouts alternate. If the active one is not the front layout, including when
        // none is active yet, the front layout becomes active.
        RelativeLayout oldLayout = activeLayout;
        RelativeLayout newLayout = frontLayout;
        if (oldLayout == newLayout) {
            newLayout = backLayout;
        }
        activeLayout = newLayout;
        Animation inAnimation;
        Animation outAnimation;
        // In this mode the animation follows the displayed child and ignores direction.
        if (animateByDisplayedChild) {
            int displayedChild;
            if (flipAnimator == null) {
                displayedChild = 0;
            } else {
                displayedChild = flipAnimator.getDisplayedChild();
            }
            if (displayedChild == 0) {
                inAnimation = forwardInAnimation;
            } else {
                inAnimation = backwardInAnimation;
            }
            outAnimation = displayedChild == 0 ? forwardOutAnimation : backwardOutAnimation;
        } else if (direction != 0 && direction != 4 && !refreshing) {
            if (direction == 1) {
                inAnimation = forwardInAnimation;
                outAnimation = forwardOutAnimation;
            } else {
                inAnimation = backwardInAnimation;
                outAnimation = backwardOutAnimation;
            }
        } else {
            inAnimation = null;
            outAnimation = null;
        }
        if (useCustomFlip) {
            // Animation type 3 drops only the incoming animation.
            swapLayouts(oldLayout, newLayout, preferences.animationType() == 3 ? null : inAnimation, outAnimation, false);
        } else {
            flipAnimator.setInAnimation(inAnimation);
            flipAnimator.setOutAnimation(outAnimation);
            // Child 0 is the front layout and child 1 is the back layout.
            flipAnimator.setDisplayedChild(activeLayout == frontLayout ? 0 : 1);
        }
        Card card = currentCard();
        View answerEdit;
        if (activeLayout == frontLayout) {
            answerEdit = frontAnswerEdit;
        } else {
            answerEdit = backAnswerEdit;
        }
        if (answerEdit != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService("input_method");
            if (isVisible(answerEdit)) {
                answerEdit.requestFocus();
                inputManager.showSoftInput(answerEdit, 0);
            } else {
                inputManager.hideSoftInputFromWindow(answerEdit.getWindowToken(), 0);
            }
        }
        updateBottomMargins();
        double delay = showDelay;
        // An extra 0.5 s is added only once, for the first card shown.
        if (!initialDelayAdded) {
            delay += 0.5;
            initialDelayAdded = true;
        }
        if (cardJustShown) {
            double stamp = sideSoundStamp = util.currentTime();
            util.handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StudyActivity.this.onSideSoundTimer(stamp);
                }
            }, (long) (delay * 1000.0));
        }
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService("accessibility");
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            // The first time accessibility is on, a focus event (type 8) is sent after 1 s. Later
            // cards are announced directly.
            if (!accessibilityFocused) {
                accessibilityFocused = true;
                util.handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StudyActivity.this.accessibilityAnchor.sendAccessibilityEvent(8);
                    }
                }, 1000L);
            } else {
                announceCard();
            }
        }
        // Auto-advance applies only to a freshly shown card outside auto-play, and only if the
        // starting side has a non-zero advance delay.
        boolean advancePending = card != null && !isAutoPlayMode() && cardJustShown
                && (masterDeck.settings().side1AdvanceDelay() != 0.0F && startSide == 1 || masterDeck.settings().side2AdvanceDelay() != 0.0F && startSide == 2);
        boolean soundPending = card != null && isTimedMode()
                && (masterDeck.settings().side1SoundDelay() != 0.0F && startSide == 1 || masterDeck.settings().side2SoundDelay() != 0.0F && startSide == 2);
        boolean revealPending = card != null && !isAutoPlayMode() && (masterDeck.settings().autoReveal() || session.isGame());
        // In extra-side mode no advance, sound or reveal timer is posted.
        if ((advancePending || soundPending || revealPending) && !extraSideMode) {
            int side;
            String soundPath;
            float soundLength;
            // Timers wait for the side's sound to finish when configured to
            if (cardJustShown && (masterDeck.settings().side1WaitsForSound() && startSide == 1 || masterDeck.settings().side2WaitsForSound() && startSide == 2) && (side = soundSide) != 0
                    && (soundPath = card.soundFile(side - 1, true)) != null) {
                soundLength = soundDuration(soundPath);
            } else {
                soundLength = 0.0F;
            }
            // All timers posted for this card capture the same now. Each stamp is reset to 0
            // first, so a timer type not posted this time keeps stamp 0.
            double now = util.currentTime();
            advanceStamp = 0.0;
            soundStamp = 0.0;
            revealStamp = 0.0;
            if (advancePending) {
                prepareAutoAdvance();
                float advanceDelay;
                if (startSide == 1) {
                    advanceDelay = masterDeck.settings().side1AdvanceDelay();
                } else {
                    advanceDelay = masterDeck.settings().side2AdvanceDelay();
                }
                Handler handler = util.handler();
                Runnable advanceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        StudyActivity.this.onAdvanceTimer(card, now);
                    }
                };
                // The advance fires after the show delay, any awaited sound and the side's advance
                // delay. For example, 0.5 + 2.0 + 3.0 = 5.5 s.
                double advanceAt = soundLength + delay + advanceDelay;
                handler.postDelayed(advanceRunnable, (long) (advanceAt * 1000.0));
                if (isTimedMode()) {
                    testAdvanceScheduled = true;
                } else {
                    advanceScheduled = true;
                }
                advanceStamp = now;
                // The warning is posted 0.8 s before the advance. Requiring advance delay plus
                // sound above 1 s keeps that post time positive.
                if (announceAnswer && advanceDelay + soundLength > 1.0F) {
                    util.handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StudyActivity.this.onAdvanceWarning(card, now);
                        }
                    }, (long) ((advanceAt - 0.800000011920929) * 1000.0));
                }
            }
            float soundDelay;
            // In timed mode, a side sound with a non-zero length also posts the sound timer, even
            // when no sound delay is configured.
            if (!soundPending && (!isTimedMode() || soundLength == 0.0F)) {
                soundDelay = 0.0F;
            } else {
                prepareSideSound(card);
                soundDelay = startSide == 1 ? masterDeck.settings().side1SoundDelay() : masterDeck.settings().side2SoundDelay();
                util.handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StudyActivity.this.onSoundTimer(card, now);
                    }
                }, (long) ((delay + soundLength + soundDelay) * 1000.0));
                soundScheduled = true;
                soundStamp = now;
            }
            if (revealPending) {
                float revealDelay = session.isGame() ? masterDeck.settings().gameRevealDelay() : masterDeck.settings().revealDelay();
                Handler handler = util.handler();
                Runnable revealRunnable = new Runnable() {
                    @Override
                    public void run() {
                        StudyActivity.this.onRevealTimer(card, now);
                    }
                };
                // Reveal and countdown share one base: show delay + awaited sound + sound delay,
                // where the sound delay is 0 if no sound timer was posted. With 0.5 + 0 + 0 and a
                // 3 s reveal delay, the countdown starts at 0.5 s and the reveal fires at 3.5 s.
                double countdownAt = delay + soundLength + soundDelay;
                handler.postDelayed(revealRunnable, (long) ((revealDelay + countdownAt) * 1000.0));
                if (masterDeck.settings().showRevealCountdown() || session.isGame()) {
                    util.handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            StudyActivity.this.startRevealCountdown(card, now);
                        }
                    }, (long) (countdownAt * 1000.0));
                }
                revealStamp = now;
            }
        }
        // These flags are cleared here, so the timers above are posted once per card and the
        // refresh flag lasts one switch.
        cardJustShown = false;
        refreshing = false;
        // hideSystemUi is called only on API 14 and up.
        if (appSettings.sdkVersion() >= 14 && !preferences.keepSystemBars()) {
            hideSystemUi();
        }
    }

    private void showMessage(String text) {
        messageLabel.setText(util.translate(text));
        messageLabel.setVisibility(0);
        // The fade from 254 to 255 over 1 ms makes the label fully opaque at once. It fades out
        // 1.5 s later over 300 ms.
        fadeView(messageLabel, 254, 255, 1);
        util.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StudyActivity activity = StudyActivity.this;
                activity.fadeView(activity.messageLabel, 255, 0, 300);
            }
        }, 1500L);
    }

    private void startAutoPlay() {
        autoPlayOn = true;
        stopPlayback();
        selectButton(toolbarButton(6));
        // The screen is kept on for the whole of auto-play. The first tick is posted 1 s later and
        // carries the start time in seconds.
        getWindow().addFlags(128);
        double start = System.currentTimeMillis() / 1000.0;
        autoPlayStart = start;
        autoPlayStamp = start;
        util.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StudyActivity.this.autoPlayTick(start);
            }
        }, 1000L);
    }

    private void startReplayForward() {
        replaying = true;
        replayForward();
    }

    private void showShortMessage(String text) {
        shortMessageLabel.setText(util.translate(text));
        shortMessageLabel.setVisibility(0);
        // Same as showMessage, but the label fades out after only 0.5 s.
        fadeView(shortMessageLabel, 254, 255, 1);
        util.handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StudyActivity activity = StudyActivity.this;
                activity.fadeView(activity.shortMessageLabel, 255, 0, 300);
            }
        }, 500L);
    }

    private void updateBottomMargins() {
        RelativeLayout.LayoutParams countParams = (RelativeLayout.LayoutParams) cardCountLabel.getLayoutParams();
        RelativeLayout.LayoutParams scoreParams = (RelativeLayout.LayoutParams) scoreLabel.getLayoutParams();
        RelativeLayout.LayoutParams streakParams = (RelativeLayout.LayoutParams) streakLabel.getLayoutParams();
        Point size = displaySize();
        // With no display size, all margins are left as they were.
        if (size == null) {
            return;
        }
        // The margin is a percent of display height. For example, 1920 px at 5 percent is 96 px.
        // It is forced to 0 when there is no bottom offset.
        int margin = (int) ((float) size.y * appSettings.bottomMarginPercent / 100.0F);
        if (!hasBottomOffset()) {
            margin = 0;
        }
        if (countParams != null) {
            countParams.bottomMargin = margin;
        }
        if (scoreParams != null) {
            scoreParams.bottomMargin = margin;
        }
        if (streakParams != null) {
            streakParams.bottomMargin = margin;
        }
        RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) scrollArrowImage.getLayoutParams();
        // The icons sit 5 dp above the labels' margin.
        int iconMargin = margin + util.dpToPx(5);
        arrowParams.bottomMargin = iconMargin;
        ((RelativeLayout.LayoutParams) flagImage.getLayoutParams()).bottomMargin = iconMargin;
        ((RelativeLayout.LayoutParams) notesImage.getLayoutParams()).bottomMargin = iconMargin;
        ((RelativeLayout.LayoutParams) infoImage.getLayoutParams()).bottomMargin = iconMargin;
    }

    private void startReplayBackward() {
        replaying = true;
        replayBackward();
    }

    private void restoreButton(ImageButton button) {
        animateButton(button, 255, button.getId(), 600);
    }
}
