package com.elrarix.flashcards.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anim.CardAnimations;
import app.base.BaseActivity;
import app.base.CardPicker;
import app.base.CountdownBarView;
import app.base.HtmlCardView;
import app.card.CardItem;
import card.Deck;
import app.card.Preferences;
import java.util.ArrayList;
import app.settings.AppSettings;
import app.settings.AppUtils;

/**
 * Study screen: swaps the front and back card layouts, turns touches and Space/Enter into tap
 * zones, and refits on rotation.
 */
public class StudyActivity extends BaseActivity {

    // ── Fields ────────────────────────────────────────────────────────────────

    private FadingTextView cardTextView;
    private boolean browseBlocked;
    private int cardCounter;
    private boolean editingCard;
    private CountdownBarView countdownBar;
    private boolean autoAdvance3;
    private double lastTapTime;
    private ImageView flagIcon;
    private boolean isPopupShown;
    private Deck session;
    private boolean awaitingPageLoad;
    private ImageView alarmIcon;
    private boolean arrowEligible;
    private Animation enterAnimation;
    private RelativeLayout controlBar;
    private ImageView infoIcon;
    private Animation exitAnimation;
    private double lastCardTime;
    private ImageView backDivider;
    private boolean canShowBack;
    private Animation backOutAnim;
    private ArrayList leftButtons;
    private boolean answerShown;
    private ArrayList rightButtons;
    private CardPicker answerPanel;
    private Animation fadeOutAnim;
    private HtmlCardView infoPopup;
    private LinearLayout buttonBar;
    private Animation hideBackAnim;
    private double animationSeconds;
    private double animationSeconds2;
    private View currentView;
    private boolean hasReadme;
    private double elapsedSeconds;
    private double keyPressTime;
    private int cardIndex;
    private ImageButton closeButton;
    private boolean needsReset;
    private boolean allowTapWhenFlipped;
    private Deck activeDeck;
    private int answerLength;
    private int currentSide;
    private int pendingAction;
    private boolean reviewMode;
    private int mouseClickMode;
    private boolean animationsEnabled;
    private int activeSide;
    private int counter;
    private boolean prefsChanged;
    private TextView scoreLabel;
    private boolean answerLocked;
    private int activeCardIndex;
    private TextView dateLabel;
    private boolean reloading;
    private CardAnimations.CardDataListener cardFace;
    private boolean keepScreenOn;
    private double answerTime;
    private WebChromeClient.CustomViewCallback myCallback;
    private boolean dualMode;
    private double scaleFactor;
    private double restoreTime;
    private AppUtils utils;
    private boolean layoutPending;
    private double backTime;
    private AppSettings appSettings;
    private ImageView imageView;
    private int imageWidth;
    private Preferences preferences;
    private int imageHeight;
    private RelativeLayout rootLayout;
    private boolean isBackVisible;
    private boolean answerPending;
    private boolean hasSizeCacheB;
    private RelativeLayout frontLayout;
    private boolean animating;
    private RelativeLayout backLayout;
    private View decorView;
    private RelativeLayout activeLayout;
    private ArrayList frontImages;
    private boolean flagEnabled;
    private ArrayList answerList;
    private boolean fadingIn;
    private boolean statsLoading;
    private boolean animating3;
    /**
     * Index 0 holds the landscape bitmap, index 1 the portrait one; both are filled by
     * onConfigurationChanged.
     */
    private Bitmap[] backgroundBitmaps = new Bitmap[2];
    /**
     * Holds the touch-down point, not a screen size.
     */
    private Point screenSize = new Point();
    /**
     * Last move point of the current touch.
     */
    private Point upPoint = new Point();
    private TextToSpeech.OnInitListener[] ttsListeners = new TextToSpeech.OnInitListener[5];
    private boolean[] ttsReady = new boolean[5];

    // ── Card navigation / animation ───────────────────────────────────────────

    private void showScoreDelta(int scoreNew) {
        if (scoreLabel != null) {
            // On the back layout the difference goes into dateLabel.
            TextView target = (activeLayout != frontLayout) ? dateLabel : scoreLabel;
            int diff = scoreNew - answerLength;
            // Only positive differences get a sign; negative ones show their magnitude. With
            // answerLength 9, scoreNew 12 shows "+3", 7 shows "2" and 9 shows "0".
            target.setText(((diff > 0) ? "+" : "") + ((diff > 0) ? diff : -diff));
        }
    }

    /**
     * Runs the pending action once a card page has loaded, right away or after a short delay
     * when the current animation is too short or the action has to wait.
     */
    public void onWebPageFinished(WebView view, String url) {
        if (awaitingPageLoad) {
            int action = pendingAction;
            if (action != 0) {
                // The ternary binds looser than &&. Action 3 runs at once when the back animation
                // is longer than 0.1 s. Any other action runs at once only when the front
                // animation is longer than 0.1 s and the action is not 4. Everything else waits 50
                // ms.
                if (action == 3 ? !(animationSeconds2 <= 0.10000000149011612) : !(animationSeconds <= 0.10000000149011612) && action != 4) {
                    finishPendingAction();
                } else {
                    utils.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishPendingAction();
                        }
                    }, 50L);
                }
            }
        }
    }

    /**
     * Toggles the answered state of the session, marks it dirty, saves the settings for long
     * sessions and shows the next slide.
     */
    public void advanceCard() {
        // The first call marks the session answered; the next clears that and marks it reviewed.
        // Both mark it dirty.
        if (!session.isAnswered()){
            session.setAnswered(true);
            session.setDirty(true);
        } else {
            session.setAnswered(false);
            session.setReviewed(true);
            session.setDirty(true);
        }
        // Kind 3 at its last index, where current equals total, is left clean.
        if (session.getCardInfo().getKind() == 3) {
            if (session.getCurrentIndex() == session.getTotalCount()) {
                session.setDirty(false);
            }
        }
        // Only sessions with more than 50 remaining are saved here.
        if (session.getRemaining() > 50){
            appSettings.saveAll();
        }
        showSlideAt(1);
    }

    // ── ChoiceItem builder for the multiple-choice dialog ─────────────────────

    /**
     * Append one option to the choice lists; ranks above 5 are stored negated.
     */
    public void addChoice(String label, float rank, int cardIndex, ArrayList choiceList, ArrayList cardIndexList, ArrayList labelList) {
        choiceList.add(label);
        // Rank 7.5 is stored as -7.5, while rank 5 stays 5. The second list receives the rank and
        // the third the card index.
        cardIndexList.add((rank > 5) ? -(rank) : rank);
        labelList.add(cardIndex);
    }

    // ── Keyboard ──────────────────────────────────────────────────────────────

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            if (!canShowSummary() && !canAdvanceCard()){
                boolean handled = false;
                // Fires on the first key down only; auto-repeats are ignored.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
                    handled = true;
                }
                double timeNow = utils.nowSeconds();
                // a key held for more than a second is handled on release
                if (event.getAction() == KeyEvent.ACTION_UP && (timeNow - keyPressTime > 1.0)){
                    handled = true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    keyPressTime = timeNow;
                }
                if (handled){
                    if (isSessionActive()){
                        // During a session the key stops the timer when keepScreenOn is set,
                        // otherwise starts it.
                        if (keepScreenOn)
                            stopStudyTimer();
                        else
                            startTimer();
                    } else {
                        handleTapZone("tap");
                    }
                }
                // Space and Enter are consumed here even when nothing fires, so they never reach
                // the default key handling.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ── Layout swapping ───────────────────────────────────────────────────────

    /**
     * Switches from {@code oldView} to {@code newView}, either with the given view animations
     * or with an alpha fade, depending on the side's animation style preference.
     */
    public void swapViews(RelativeLayout oldView, RelativeLayout newView, Animation newViewAnim, Animation oldViewAnim, boolean cardBack){
        // Style 1 fades, 2 slides, and anything else uses the given view animations.
        int animationStyle = (cardBack ? preferences.getFrontSide() : preferences.getBackSide());
        boolean      animFade,animSlide;
        animFade = (animationStyle == 1);
        animSlide = (animationStyle == 2);
        // Showing the back of a front-first session always fades.
        if (cardBack && session.isFrontFirst()){
            animFade = true;
        }
        lastCardTime = utils.nowSeconds();
        // Both layouts are reset to visible and opaque, so a swap that interrupts another starts
        // from a known state.
        frontLayout.clearAnimation();
        backLayout.clearAnimation();
        frontLayout.animate().cancel();
        frontLayout.setAlpha(1f);
        frontLayout.setVisibility(View.VISIBLE);
        backLayout.animate().cancel();
        backLayout.setAlpha(1f);
        backLayout.setVisibility(View.VISIBLE);
        // Remembers the outgoing layout; onAnimationDone and the fade listener hide it later.
        controlBar = oldView;
        // Without an incoming animation the old layout is hidden at once.
        if (newViewAnim == null){
            oldView.setVisibility(View.GONE);
        } else if (!animFade && !animSlide) {
            if (oldView != null && newView != null){
                if (oldViewAnim != null) {
                    oldView.startAnimation(oldViewAnim);
                    newView.startAnimation(newViewAnim);
                } else {
                    oldView.setVisibility(View.GONE);
                }
            } else {
                // With a view missing, the layout that is not active is hidden.
                RelativeLayout pairedLayout = (activeLayout == frontLayout) ? backLayout : frontLayout;
                if (pairedLayout == null){
                    utils.logMessage("why oldView null");
                }
                pairedLayout.setVisibility(View.GONE);
            }
        } else {
            // A fade runs both views over the full time. A slide splits it: the old view goes out
            // first, then the new view comes in after a delay. For example, 0.4 s gives a 400 ms
            // fade, or two 200 ms halves.
            double     totalMs    = (cardBack ? animationSeconds2 : animationSeconds) * 1000.0;
            int        duration = (int) (animFade ? totalMs : totalMs / 2.0);
            boolean    animCrossFade = (appSettings.basicMode && session.getNextCard() != null && animFade);
            // In a cross-fade the old view moves to the bottom of the stack so the new one fades
            // in over it. Once that fade is done, the old view drops to zero alpha in 1 ms.
            if (animCrossFade) {
                // Re-adding at index 0 puts the view at the bottom of the z-order.
                rootLayout.removeView(oldView);
                rootLayout.addView(oldView, 0);
            }
            newView.setAlpha(0f);
            long durationMs = duration;
            newView.animate().alpha(1f).setDuration(durationMs).setStartDelay(animFade ? 0L : durationMs).setListener(null);
            oldView.animate().alpha(0f).setDuration(animCrossFade ? 1L : durationMs).setStartDelay(animCrossFade ? durationMs : 0L).setListener(new AnimatorListenerAdapter() {
                // A later swap cancels this fade through animate().cancel(). The flag stops the
                // end callback that follows from hiding a layout the newer swap has just shown.
                private boolean cancelled = false;

                @Override
                public void onAnimationEnd(Animator animation) {
                    // controlBar is read when the fade ends, not when it started.
                    if (!cancelled) controlBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }
            });
        }
    }

    // ── Animation completion ──────────────────────────────────────────────────

    /**
     * Called when a view animation ends: hides the old layout after an outgoing animation,
     * otherwise shows the other layout. Ignored right after a swap has started.
     */
    public void onAnimationDone(Animation anim) {
        // swapViews stamps lastCardTime when a swap starts. Animation ends within 0.1 s of that
        // stamp come from animations the swap has just cut off, so they are ignored and cannot
        // hide or show the new layouts.
        if (!(utils.nowSeconds() - lastCardTime < 0.10000000149011612)) {
            // These four are outgoing animations, so their end hides the remembered layout.
            boolean v2 = (anim == enterAnimation || anim == backOutAnim || anim == fadeOutAnim || anim == hideBackAnim);
            View fadingView = controlBar;
            View oldView = (fadingView == frontLayout ? backLayout : frontLayout);
            if (v2){
                fadingView.setVisibility(View.GONE);
            } else {
                oldView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ── Touch handling ────────────────────────────────────────────────────────

    /**
     * Root touch handler for the study view. On down it schedules long-press checks for the
     * card views, on up it turns short taps into tap zones and longer moves into swipes.
     *
     * @return always {@code true}, the event is consumed.
     */
    public boolean handleTouch(View view, MotionEvent event) {
        if (browseBlocked && keepScreenOn){
            return true;
        }
        if (hasReadme && !allowTapWhenFlipped){
            return true;
        }
        if (session == null) return true;
        CardItem cardList = pickCurrentCard();
        int statusBarHeight = getStatusBarHeight();
        int touchAction = event.getActionMasked();
        if (touchAction == MotionEvent.ACTION_DOWN) {
            // The down point is stored in raw coordinates shifted up by the status bar, so it
            // compares directly with layout top margins.
            screenSize.x = (int)event.getRawX();
            screenSize.y = (int)event.getRawY() - statusBarHeight;
            upPoint.x = screenSize.x;
            upPoint.y = screenSize.y;
            // The down point is recorded even without a current card, so a later up still measures
            // from it.
            if (cardList == null) return true;
            View cardView1 = (GuardedWebView) activeLayout.findViewById(1);
            // Long-press checks are scheduled only in these modes, and never once the session is
            // complete.
            boolean touchChecks = (arrowEligible && !answerShown) || preferences.isTimerOn() || autoAdvance3 || canShowSummary() || canAdvanceCard() || (hasReadme && allowTapWhenFlipped);
            if (touchChecks && !session.isComplete()) {
                if (isHitTarget(cardView1)) {
                    RelativeLayout.LayoutParams cardLayoutParams = (RelativeLayout.LayoutParams)cardView1.getLayoutParams();
                    // Only presses inside the card view's vertical extent, taken from its layout
                    // params, count.
                    if (screenSize.y >= cardLayoutParams.topMargin && screenSize.y <= cardLayoutParams.topMargin + cardLayoutParams.height) {
                        // lastTapTime is cleared on up and replaced on each new down. The delayed
                        // check therefore gets the stamp of the press that scheduled it and can
                        // compare the two.
                        final double timeCapture = lastTapTime = utils.nowSeconds();
                        double waitTime;
                        if ((arrowEligible && !answerShown) || canShowSummary()){
                            waitTime = 0.4;
                        } else {
                            waitTime = 0.6;
                        }
                        utils.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleTouchUp(timeCapture);
                            }
                        }, (long)(waitTime *1000.0));
                    }
                }
            }
            View cardView2 = (ImageView) activeLayout.findViewById(2);
            if (isHitTarget(cardView2)) {
                RelativeLayout.LayoutParams  layoutParams2 = (RelativeLayout.LayoutParams)cardView2.getLayoutParams();
                if (screenSize.y >= layoutParams2.topMargin && screenSize.y <= layoutParams2.topMargin + layoutParams2.height) {
                    final double timeCapture = lastTapTime = utils.nowSeconds();
                    double waitTime;
                    if (!appSettings.altTheme) {
                        waitTime = 0.7;
                    } else {
                        waitTime = 0.9;
                    }
                    utils.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleTapUp(timeCapture);
                        }
                    }, (long) (waitTime * 1000.0));
                }
            }
            // With a summary available, a press between 90 dp and the first button's top also
            // schedules the check.
            if (canShowSummary() && !isHitTarget(cardView1) && !isHitTarget(cardView2)){
                ArrayList buttonBarButtons = (activeLayout == frontLayout ? leftButtons : rightButtons);
                Button firstButton = (Button)buttonBarButtons.get(0);
                if (screenSize.y > utils.dpToPx(90) && screenSize.y < ((RelativeLayout.LayoutParams)firstButton.getLayoutParams()).topMargin){
                    final double timeCapture = lastTapTime = utils.nowSeconds();
                    utils.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleTouchUp(timeCapture);
                        }
                    }, 400L);
                }
            }
        } else if (touchAction == MotionEvent.ACTION_MOVE){
            // While the readme is shown, upPoint keeps the down point.
            if (hasReadme){
                return true;
            }
            upPoint.x = (int)event.getRawX();
            upPoint.y = (int)event.getRawY() - statusBarHeight;
        } else if (touchAction == MotionEvent.ACTION_UP) {
            lastTapTime = 0.0;
            if (isPopupShown){
                return true;
            }
            if (hasReadme){
                return true;
            }
            // animating3 swallows exactly one up, then resets.
            if (animating3){
                animating3 = false;
                return true;
            }
            int touchUpX = (int)event.getRawX();
            int touchUpY = (int)event.getRawY() - statusBarHeight;
            int touchDiffX = Math.abs(touchUpX - screenSize.x);
            int touchDiffY = Math.abs(touchUpY - screenSize.y);
            int swipeThreshold;
            // Sensitivity 1 gives 38, 2 gives 60 and anything else 28. A larger threshold lets
            // more movement count as a tap.
            int swipeMode = appSettings.swipeSensitivity;
            if (swipeMode == 1){
                swipeThreshold = utils.toPixels(38);
            } else if (swipeMode == 2){
                swipeThreshold = utils.toPixels(60);
            } else {
                swipeThreshold = utils.toPixels(28);
            }
            // Within the threshold on both axes the release is a tap, not a swipe.
            boolean isShortSwipe = (touchDiffX <= swipeThreshold && touchDiffY <= swipeThreshold);
            if (isShortSwipe) {
                if (answerPending || hasSizeCacheB) {
                    // when both are pending, the one with the lower order goes first
                    boolean restorePrimary = false;
                    boolean restoreSecondary = hasSizeCacheB;
                    // Side 1 uses the front orders; any other side uses the back orders.
                    float primaryOrder = currentSide == 1 ? activeDeck.getCardInfo().getFrontPrimaryOrder() : activeDeck.getCardInfo().getBackPrimaryOrder();
                    float secondaryOrder = currentSide == 1 ? activeDeck.getCardInfo().getFrontSecondaryOrder() : activeDeck.getCardInfo().getBackSecondaryOrder();
                    // With both pending and different orders, only the lower-order restore runs.
                    // With equal orders both run, primary first. With only one pending, only that
                    // one runs. The tap is consumed in every case.
                    if (answerPending && hasSizeCacheB && primaryOrder != secondaryOrder) {
                        if (primaryOrder < secondaryOrder) {
                            restorePrimary = true;
                            restoreSecondary = false;
                        }
                    } else {
                        restorePrimary = answerPending;
                    }
                    double now = utils.nowSeconds();
                    if (restorePrimary) {
                        answerTime = now;
                        restoreViews(cardList, now);
                    }
                    if (restoreSecondary) {
                        restoreTime = now;
                        restoreCardViews(cardList, now);
                    }
                    return true;
                }
                // A tap during an animation restores the views instead of acting as a tap.
                if (animating) {
                    restoreViews(cardList, answerTime = utils.nowSeconds());
                    return true;
                }
                Point     cardSize = getCardSize();
                boolean   cardInPortrait = (cardSize.y > cardSize.x);
                int cardHSplit;
                int cardVSplit;
                int cardTopVPos;
                int cardBottomVPos;
                // The card is split into a 3x3 grid. A tablet portrait card of 800x1200 gives
                // columns at 200 and 600 and rows at 336 and 780.
                if (utils.isTablet()) {
                    cardHSplit = (int) (cardSize.x * (cardInPortrait ? 0.25f : 0.2f));
                    cardVSplit = (int) (cardSize.x * (cardInPortrait ? 0.75f : 0.8f));
                    cardTopVPos = (int) (cardSize.y * 0.28f);
                    cardBottomVPos = (int) (cardSize.y * (cardInPortrait ? 0.65f : 0.62f));
                } else {
                    cardHSplit = (int) (cardSize.x * (utils.interpolate(0.25f, 0.15f)));
                    cardVSplit = (int)(cardSize.x * (utils.interpolate(0.75f, 0.85f)));
                    cardTopVPos = (int)(cardSize.y * (utils.interpolate(0.28f, 0.25f)));
                    cardBottomVPos = (int)(cardSize.y * (utils.interpolate(0.65f, 0.70f)));
                }
                int majorControlsHeight;

                boolean     swipeEnabled = preferences.isSwipeEnabled();
                // Auto flip only counts when swiping is off.
                boolean     autoFlipEnabled = !swipeEnabled && preferences.isAutoFlip();
                if (!swipeEnabled && !autoFlipEnabled){
                    majorControlsHeight = 30;
                } else {
                    majorControlsHeight = 75;
                }
                // Taps in the bottom band fall through and do nothing. The band is 30 dp, or 75 dp
                // when swipe or auto flip is on.
                int touchUpHeight = cardSize.y - utils.dpToPx(majorControlsHeight);
                int statusBarOffsetHeight = (canShowSummary() || canAdvanceCard() ? utils.dpToPx(70) : utils.dpToPx(80));
                // The top 70 dp, or 80 dp without summary or advance, toggles the nav buttons.
                if (touchUpY < statusBarOffsetHeight) {
                    toggleNavButtons();
                } else {
                    if (touchUpY < touchUpHeight) {
                        // With a mouse and the alt control setting, the whole card is one zone
                        // chosen by mouseClickMode.
                        boolean mouseAltSetting = appSettings.mouseAltControl && event.getSource() == android.view.InputDevice.SOURCE_MOUSE;
                        if (mouseAltSetting){
                            if (mouseClickMode == 1){
                                handleTapZone("tap");
                            } else {
                                handleTapZone("down");
                            }
                        } else {
                            // Corners and the centre give a plain tap; the edge midpoints give a
                            // direction.
                            if (touchUpX < cardHSplit) {
                                if (touchUpY < cardTopVPos) {
                                    handleTapZone("tap");
                                } else if (touchUpY < cardBottomVPos) {
                                    handleTapZone("tap left");
                                } else {
                                    handleTapZone("tap");
                                }
                            } else if (touchUpX < cardVSplit) {
                                if (touchUpY < cardTopVPos) {
                                    handleTapZone("tap top");
                                } else if (touchUpY < cardBottomVPos) {
                                    handleTapZone("tap");
                                } else {
                                    handleTapZone("tap bottom");
                                }
                            } else {
                                if (touchUpY < cardTopVPos) {
                                    handleTapZone("tap");
                                } else if (touchUpY < cardBottomVPos) {
                                    handleTapZone("tap right");
                                } else {
                                    handleTapZone("tap");
                                }
                            }
                        }
                    }
                }
            } else if (swipeThreshold != utils.toPixels(60)) {
                // swipes are ignored at the lowest sensitivity
                if (touchDiffY > touchDiffX) {
                    // Vertical wins only when strictly larger, so an equal diagonal counts as
                    // horizontal. Ending at or above the start counts as "up".
                    if (touchUpY <= screenSize.y) {
                        handleTapZone("up");
                    } else {
                        handleTapZone("down");
                    }
                } else {
                    // A horizontal swipe ending in the top 80 dp is ignored, except on tablets
                    // with summary or advance available.
                    boolean     belowStatusBar = (touchUpY < utils.dpToPx(80));
                    if (utils.isTablet() && (canShowSummary() || canAdvanceCard())) {
                        belowStatusBar = false;
                    }
                    if (!belowStatusBar) {
                        if (touchUpX >= screenSize.x) {
                            handleTapZone("right");
                        } else {
                            handleTapZone("left");
                        }
                    }
                }
            }
        }
        // Every event is consumed.
        return true;
    }

    // ── onBackPressed gate ────────────────────────────────────────────────────

    /**
     * Closes the open overlay when present; otherwise delegates to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        // The readme overlay takes precedence over the popup.
        if (hasReadme){
            toggleWrongOverlay();
        } else if (isPopupShown){
            removeOverlay();
        } else {
            super.onBackPressed();
        }
    }

    // ── Orientation / layout size fitting ────────────────────────────────────

    /**
     * Refits the screen after a configuration change; {@code newConfig} may be {@code null}
     * for a manual refit.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null)
            super.onConfigurationChanged(newConfig);
        Point  cardSize = getCardSize();
        // Nothing is refitted until the card size is known.
        if (cardSize == null) {
            return;
        }
        if (answerPanel != null) {
            addPopup();
        }
        if (dualMode) {
            boolean   isLandscape = utils.isLandscape();
            boolean   forPhone = !isLandscape;
            // Slot 0 holds the landscape bitmap and slot 1 the portrait one. Each is built once
            // and kept, and the small bitmaps are recycled first.
            if (backgroundBitmaps[forPhone ? 1 : 0] == null){
                recycleSmallBitmaps();
                backgroundBitmaps[forPhone ? 1 : 0] = buildThemedBitmap(isLandscape);
            }
            imageView.setImageBitmap(backgroundBitmaps[isLandscape ? 0 : 1]);
        }
        if (answerLocked) {
            // reloading is true only for the duration of this showSlideAt call.
            reloading = true;
            showSlideAt(0);
            reloading = false;
        } else {
            updateCardView(0, false);
        }
    }
}
