package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import animation.CardAnimations;
import java.util.ArrayList;
import java.util.Locale;

import app.base.BaseActivity;
import base.SyncManager;
import app.base.CardPicker;

import app.card.CardItem;
import card.Deck;
import app.card.Deck2;
import app.card.Preferences;

import app.settings.AppSettings;
import app.settings.AppUtils;

import com.elrarix.flashcardslite.R;

public class StudyActivity extends BaseActivity {
    private WebViewClient webClient;
    private TextView headerText;
    private RelativeLayout cardContainer;
    private TextView footerText;
    private SyncManager syncManager;
    private boolean browseEnabled;
    private RelativeLayout backCardLayout;
    private FadingTextView cardTextView;
    private boolean deferredUpdate;
    private WebView currentWebView;
    private TextView backTitle;
    private boolean hasSessionReadme;
    private boolean pendingEdit;
    private TextView accessibilityHint;
    private ImageButton nextButton;
    private boolean labelsHidden;
    private ImageButton backButton;
    private ImageView arrowView;
    private boolean isFlipped;
    private ImageView flagIcon;
    private Deck2 session;
    private boolean animationsEnabled;
    private ImageView deltaView;
    private ImageView infoIcon;
    private boolean autoPlay;
    private boolean autoPlayEnabled;
    private ArrayList pendingCards;
    private ImageView correctIcon;
    private boolean answerShown;
    private ImageView cornerIcon;
    private CardPicker cardPicker;
    private ArrayList savedAnswers;
    private ImageView wrongIcon;
    private ImageButton backButton2;
    private ImageButton settingsButton;
    private boolean needsRedraw;
    ArrayList actionButtons;
    private LinearLayout bottomBar;
    private Button okButton;
    private ArrayList cardList;
    private int cardIndex2;
    private boolean isSpeaking;
    private boolean hasAutoPlay;
    private double startTime;
    private int cardCount;
    private boolean audioPlaying;
    private float brightness;
    private ImageButton extraButton;
    private TextView measureView;
    private View divider;
    private boolean allowTapWhenFlipped;
    private String currentAudioPath;
    private int swipeCount;
    private int scrollOffset;
    private boolean textMode;
    private int lastIndex;
    private boolean flipping;
    private String pendingText;
    private boolean hasImage;
    private TextView statusLabel;
    private boolean answerLocked;
    private boolean reloading;
    private CardAnimations.InfoCardListener infoListener;
    private double lastSwipeTime;
    private FrameLayout ttsOverlay;
    private Deck studySettings;
    private double animT;
    private boolean dualMode;
    private double alarmTime;
    private AppUtils utils;
    private boolean backgroundSet;
    private boolean ttsReady;
    private AppSettings appSettings;
    private ImageView imageView;
    private int activeSide;
    private Preferences preferences;
    private int cardLimit;
    private RelativeLayout rootLayout;
    private ImageView frontBackgroundView;
    private boolean editMode;
    private RelativeLayout bottomLayout;
    private ImageView backBackgroundView;
    private boolean isRestarting;
    private ViewAnimator animator;
    private RelativeLayout frontLayout;
    private View cardFrameView;
    private int fontSize;
    private RelativeLayout backLayout;
    private View backDividerView;
    private int labelType;
    private RelativeLayout activeLayout;
    private Bitmap cacheBitmapA;
    private ArrayList frontTextViews;
    private Bitmap cardBitmap;
    private double cardStartTime;
    private ArrayList frontImages;
    private TextView anchorView;
    private double fadeLevel;
    private boolean isClosing;
    private ArrayList answerList;
    private TextView frontLabelB;
    private String audioPath;
    private boolean isPlaying;
    private ArrayList backImages;
    private TextView backLabel;
    private boolean updated;
    private Bitmap[] backgroundBitmaps = new Bitmap[2];
    private Bitmap[] cachedBitmaps = new Bitmap[10];
    private Point screenSize = new Point(), upPoint = new Point();
    private Locale[] ttsLocales = new Locale[5];

    // Called when card view first loaded.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class sets aborted, nothing below runs and frontTextViews stays null;
        // onDestroy relies on that.
        if (aborted) return;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        utils = AppUtils.getInstance();

        appSettings = AppSettings.getInstance();

        preferences = appSettings.getPreferences();
        if (!preferences.showStatusBar()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Initialize input parameters.
        session = (Deck2)utils.getParams().get(0);
        // Index 0 holds the session and 1 the card list, which may be null. Indexes 2 and 3 are
        // Integers for the start index and count; unboxing throws if either is null.
        cardList = (ArrayList)utils.getParams().get(1);
        cardIndex2 = (Integer)utils.getParams().get(2);
        cardCount = (Integer)utils.getParams().get(3);
        // Clearing empties the shared list, so these values can be read only once. Every get above
        // must run before this line.
        utils.getParams().clear();

        studySettings = Deck.load(session.options().styleId());
        // && binds tighter than ||, so dual mode is on with a background image, or with both a
        // portrait and a landscape image id; one id alone is not enough.
        dualMode = studySettings.backgroundImage() != null || studySettings.portraitImageId() != 0 && studySettings.landscapeImageId() != 0;
        // Card backgrounds are used for border styles 2 to 4, and for style 5 only when it has an
        // image or both orientation ids.
        backgroundSet = studySettings.borderStyle() >= 2 && studySettings.borderStyle() <= 4 ||
                studySettings.borderStyle() == 5 && (studySettings.borderImage() != null || studySettings.borderPortraitId() != 0 && studySettings.borderLandscapeId() != 0);

        int sdkInt = Build.VERSION.SDK_INT;
        if (studySettings.hasFlag(0)) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Card animations and flipping both need API level 19; below it the sides are switched by
        // the ViewAnimator.
        animationsEnabled = appSettings.apiLevel() >= 19;

        prepareAnimations();
        
        if (appSettings.detectTutorials) {
            String name = session.name().toLowerCase();
            // This is a lower-cased substring match, so "My Intro Deck" or "Introduction" also
            // turn browse on.
            if (name.indexOf("tutorial") != -1 || name.indexOf("getting started") != -1 || name.indexOf("readme") != -1 || name.indexOf("intro") != -1) browseEnabled = true;
        }
        
        // Initialize readme.
        if (appSettings.readmeSupport) {
            // The kind match is exact and case-sensitive.
            if (session.kind() != null && session.kind().equals("Readme")) {
                deferredUpdate = true;
                hasSessionReadme = true;
            }
        }

        // Alpha used for faded top buttons.
        brightness = (utils.isDimmed()) ? 0.2f : 0.3f;

        measureView = utils.newTextView(this, null, false, 10, Color.WHITE, 0, 3, false, false);
        appSettings.pendingRefresh = false;
        flipping = appSettings.apiLevel() >= 19;

        rootLayout = new CardLayout(this);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return handleTouch(view, event);
            }
        });
        RelativeLayout outer = new RelativeLayout(this);
        outer.addView(imageView = new ImageView(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bottomLayout = new RelativeLayout(this);
        bottomLayout.addView(rootLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        outer.addView(bottomLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (appSettings.apiLevel() >= 21) {
            utils.applyWindowInsets(bottomLayout);
            outer.setBackgroundColor(Color.BLACK);
        }

        if (!dualMode) {
            rootLayout.setBackgroundColor(studySettings.backgroundStyle().color());
            outer.setBackgroundColor(studySettings.backgroundStyle().color());
        } else { // dual mode
            int n = utils.isLandscape() ? 1 : 0;
            // n is 1 in landscape, so the landscape bitmap goes to slot 0 and the portrait one to
            // slot 1.
            backgroundBitmaps[1 - n] = this.buildThemedBitmap(n != 0);
            imageView.setImageBitmap(backgroundBitmaps[1 - n]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Answers are locked for a mode 2 session that cannot restart, is not finished, is not in
        // browse mode and has no given card list.
        if (session.options().mode() == 2 && !session.options().restartable() && session.completedCount() != session.totalCount() && !session.isBrowseMode() && cardList == null) answerLocked = true;

        if (appSettings.errorCount == 15 && appSettings.depth == 15) autoPlay = true;
        if (appSettings.browseUpAction == 15 && appSettings.browseDownAction == 15) autoPlayEnabled = true;

        webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) { onWebPageLoaded(webView, url); }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return shouldOverrideUrl(view, url); }
        };

        // Without animations the two sides are children of a ViewAnimator. With them, both sit
        // directly in rootLayout, hidden until shown, and animator stays null.
        if (!animationsEnabled) rootLayout.addView(animator = new ViewAnimator(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frontLayout = new RelativeLayout(this);
        // isFlipped is still false here, so this depends only on animationsEnabled and never
        // touches a null animator.
        if (!isFlipped && !animationsEnabled) animator.addView(frontLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (animationsEnabled) {
            rootLayout.addView(frontLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            frontLayout.setVisibility(View.GONE);
        }
        if (backgroundSet) {
            frontBackgroundView = new ImageView(this);
            // Ids 1 to 4 are reused on both sides, so a lookup by id must be made within the right
            // side's layout.
            frontBackgroundView.setId(3);
            frontLayout.addView(frontBackgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        cardFrameView = new View(this);
        cardFrameView.setId(4);
        cardFrameView.setVisibility(View.GONE);
        // Side, top and bottom margins of the card frame.
        int margin3 = 0, margin2 = 0, margin = 0;
        // Style 2 draws a 14dp rounded frame with 23 at the sides, 22 at the top and 37 at the
        // bottom. Styles 1 and 3 keep no side margin but reserve 52 at the top and 79 at the
        // bottom. Any other style leaves all three at 0.
        if (studySettings.borderStyle() == 2) {
            int radius = utils.dpToPx(14);
            // Eight radii: an x and a y radius for each of the four corners.
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
            cardFrameView.setBackgroundDrawable(shape);
            margin3 = 23;
            margin2 = 22;
            margin = 37;
        } else if (studySettings.borderStyle() == 1 || studySettings.borderStyle() == 3) {
            margin2 = 52;
            margin = 79;
        }
        frontLayout.addView(cardFrameView, utils.layoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, 0, 0, margin3, margin3, margin2, margin));
        GuardedWebView webView = new GuardedWebView(this);
        webView.setId(1);
        webView.setWebViewClient(webClient);
        // From API level 30, WebView file access is off by default for apps targeting it, so file
        // URLs would not load without this.
        if (sdkInt >= 30) webView.getSettings().setAllowFileAccess(true);
        frontLayout.addView(webView, LayoutParams.MATCH_PARENT, 0);
        // The web views are kept in lists so onDestroy can detach and destroy each one.
        frontTextViews = new ArrayList(); frontTextViews.add(webView);
        if (appSettings.apiLevel() >= 16) hideFromAccessibility(webView);
        ImageView frontImage = new ImageView(this);
        frontImage.setId(2);
        frontLayout.addView(frontImage, LayoutParams.MATCH_PARENT, 0);
        frontImages = new ArrayList(); frontImages.add(frontImage);
        frontLayout.addView(cardContainer = new RelativeLayout(this), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        frontLayout.addView(nextButton = createPlayButton(false), utils.dpToPx(110), utils.dpToPx(110));
        backLayout = new RelativeLayout(this);
        if (!isFlipped && !animationsEnabled) animator.addView(backLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (animationsEnabled) {
            rootLayout.addView(backLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            backLayout.setVisibility(View.GONE);
        }
        if (backgroundSet) {
            backBackgroundView = new ImageView(this);
            backBackgroundView.setId(3);
            backLayout.addView(backBackgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        backDividerView = new View(this);
        backDividerView.setId(4);
        backDividerView.setVisibility(View.GONE);
        // The back frame repeats the front's rules with the same style, so the margins come out
        // the same as above.
        if (studySettings.borderStyle() == 2) {
            int radius = utils.dpToPx(14);
            ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
            backDividerView.setBackgroundDrawable(shape);
            margin3 = 23;
            margin2 = 22;
            margin = 37;
        } else if (studySettings.borderStyle() == 1 || studySettings.borderStyle() == 3) {
            margin2 = 52;
            margin = 79;
        }
        backLayout.addView(backDividerView, utils.layoutParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, 0, 0, margin3, margin3, margin2, margin));
        GuardedWebView webView2 = new GuardedWebView(this);
        webView2.setId(1);
        webView2.setWebViewClient(webClient);
        if (sdkInt >= 30) webView2.getSettings().setAllowFileAccess(true);
        backLayout.addView(webView2, LayoutParams.MATCH_PARENT, 0);
        answerList = new ArrayList(); answerList.add(webView2);
        if (appSettings.apiLevel() >= 16) hideFromAccessibility(webView2);
        ImageView backImage = new ImageView(this);
        backImage.setId(2);
        backLayout.addView(backImage, LayoutParams.MATCH_PARENT, 0);
        backImages = new ArrayList(); backImages.add(backImage);
        backLayout.addView(backCardLayout = new RelativeLayout(this), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        backLayout.addView(backButton = createPlayButton(false), utils.dpToPx(110), utils.dpToPx(110));

        anchorView = utils.newLabel(this, null, false, 21, studySettings.textStyle().textColor(), 0, Gravity.CENTER_VERTICAL, false);
        if (preferences.showCounters()) rootLayout.addView(anchorView, utils.layoutParamsWithMargins(100 + 50, 30, RelativeLayout.ALIGN_PARENT_LEFT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 32, 0, 0, 0));
        if (appSettings.isTabletLayout()) {
            anchorView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        
        frontLabelB = utils.newLabel(this, null, false, 21, studySettings.textStyle().textColor(), 0, Gravity.CENTER, false);
        // Counters are left out in browse mode, with a given card list, or when the options hide
        // counts. The label is made anyway, so later code can set its visibility without a null
        // check.
        if (preferences.showCounters() && !browseEnabled && cardList == null && !session.options().hidesCounts()) rootLayout.addView(frontLabelB, utils.layoutParams(100 + 150, 30, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0));

        backLabel = utils.newLabel(this, null, false, 21, studySettings.textStyle().textColor(), 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, false);
        // The right counter is also left out for review sessions.
        if (preferences.showCounters() && !browseEnabled && cardList == null && !session.options().hidesCounts() && !session.options().isReview()) rootLayout.addView(backLabel, utils.layoutParamsWithMargins(100 + 50, 30, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 0, 32, 0, 0));

        headerText = utils.newLabel(this, null, false, 22, studySettings.textStyle().textColor(), 0, Gravity.CENTER, false);
        if (preferences.showCounters()) rootLayout.addView(headerText, utils.layoutParamsWithMargins(100, 24, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 0, 0, 0, 22));
        footerText = utils.newLabel(this, null, false, 29, Color.argb(255, 127, 127, 127), 0, Gravity.CENTER, false);
        rootLayout.addView(footerText, utils.layoutParamsWithMargins(-1, 40, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 0, 0, 0, 95));

        // The title text is black for colour schemes other than 0 and 2, and white otherwise.
        cardTextView = createLabel(this, session.name(), 29, (studySettings.colorScheme() != 0 && studySettings.colorScheme() != 2 ? Color.BLACK : Color.WHITE), 0, Gravity.CENTER, false);
        // The title is fully transparent unless buttonFadeMode is 2, which shows it at 0.4.
        cardTextView.setTextAlpha(appSettings.buttonFadeMode == 2 ? floatToAlpha(0.4f) : 0);

        rootLayout.addView(cardTextView, utils.layoutParamsWithMargins(-1, 40, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 80, 80, studySettings.bottomMargin() + 8, 0));

        backTitle = utils.newLabel(this, null, false, 26, Color.WHITE, Integer.MIN_VALUE, Gravity.CENTER, false);
        backTitle.setVisibility(View.INVISIBLE);
        rootLayout.addView(backTitle, utils.layoutParams(-1, 45, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_TOP, 0));

        // Tablets move the corner icons 35 further in, 160 instead of 125. The arrow sits 23 and
        // the info icon 18 beyond that.
        int downShift = (!appSettings.isTabletLayout()) ? 125 : 125 + 35;
        arrowView = new ImageView(this);
        arrowView.setImageResource(R.drawable.general_down_arrow);
        arrowView.setVisibility(View.INVISIBLE);
        rootLayout.addView(arrowView, utils.layoutParamsWithMargins(21, 21, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 0, downShift + 23, 0, 5));
        flagIcon = new ImageView(this);
        flagIcon.setImageResource(R.drawable.general_flag);
        flagIcon.setVisibility(View.INVISIBLE);
        rootLayout.addView(flagIcon, utils.layoutParamsWithMargins(28, 28, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 0, downShift, 0, 5));
        deltaView = new ImageView(this);
        deltaView.setImageResource(R.drawable.general_view_notes);
        deltaView.setVisibility(View.INVISIBLE);
        rootLayout.addView(deltaView, utils.layoutParamsWithMargins(24, 24, RelativeLayout.ALIGN_PARENT_LEFT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, downShift, 0, 0, 5));
        infoIcon = new ImageView(this);
        infoIcon.setImageResource(R.drawable.general_more_info);
        infoIcon.setVisibility(View.INVISIBLE);
        rootLayout.addView(infoIcon, utils.layoutParamsWithMargins(27, 27, RelativeLayout.ALIGN_PARENT_LEFT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, downShift + 18, 0, 0, 5));

        if (session.hidesLabels() || (appSettings.readmeSupport || appSettings.restartSupport) && session.options().restartable()) {
            frontLabelB.setVisibility(View.INVISIBLE);
            backLabel.setVisibility(View.INVISIBLE);
        }

        int bottom = studySettings.bottomMargin() + 2;
        correctIcon = new ImageView(this);
        correctIcon.setImageResource(utils.drawableId(this, "button_correct_" + Deck.answerIconSuffix(studySettings.colorScheme(), true)));
        // The answer icons start invisible. correctIcon and cornerIcon show the same image, 45
        // apart.
        correctIcon.setAlpha(0);
        rootLayout.addView(correctIcon, utils.layoutParamsWithMargins(47, 47, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 0, 100, bottom, 0));
        cornerIcon = new ImageView(this);
        cornerIcon.setImageResource(utils.drawableId(this, "button_correct_" + Deck.answerIconSuffix(studySettings.colorScheme(), true)));
        cornerIcon.setAlpha(0);
        rootLayout.addView(cornerIcon, utils.layoutParamsWithMargins(47, 47, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 0, 145, bottom, 0));
        wrongIcon = new ImageView(this);
        wrongIcon.setImageResource(utils.drawableId(this, "button_wrong_" + Deck.answerIconSuffix(studySettings.colorScheme(), false)));
        wrongIcon.setAlpha(0);
        rootLayout.addView(wrongIcon, utils.layoutParamsWithMargins(47, 47, RelativeLayout.ALIGN_PARENT_LEFT, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 100, 0, bottom, 0));

        int inset = studySettings.bottomMargin();
        // The resting alpha comes from brightness when the style has no fixed fade and fading is
        // on; otherwise it is the style's own fade value.
        backButton2 = utils.newImageButton(this, utils.drawableId(this, "button_back_" + Deck.iconSuffix(studySettings.colorScheme())), 0, 0, inset, 53 - inset, 6);
        // The button's id holds its resting alpha.
        backButton2.setId(studySettings.buttonFade() == 0 && (preferences.autoFadeButtons() || appSettings.buttonFadeMode != 0) ? floatToAlpha(brightness) : toAlpha(studySettings.buttonFade()));
        backButton2.setAlpha(backButton2.getId());
        backButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { handleBack(); }
        });
        backButton2.setContentDescription(utils.localize("Back"));
        rootLayout.addView(backButton2, utils.layoutParamsWithMargins(100, 100, RelativeLayout.ALIGN_PARENT_LEFT, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 3, 0, 3, 0));
        // With a given card list, the right button is a second back button rather than settings.
        String path = (cardList != null) ? "button_back_" : "button_gear_";
        settingsButton = utils.newImageButton(this, utils.drawableId(this, path + Deck.iconSuffix(studySettings.colorScheme())), 0, 0, inset, 53 - inset, 6);
        // Copying the id gives both top buttons the same resting alpha.
        settingsButton.setId(backButton2.getId());
        settingsButton.setAlpha(settingsButton.getId());
        if (cardList == null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { openDeckOptions(); }
            });
            settingsButton.setContentDescription(utils.localize("Settings"));
        } else {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { handleBack(); }
            });
            settingsButton.setContentDescription(utils.localize("Back"));
        }
        rootLayout.addView(settingsButton, utils.layoutParamsWithMargins(100, 100, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 0, 3, 3, 0));
        if (appSettings.restartSupport && session.options().restartable()) settingsButton.setVisibility(View.INVISIBLE);
        // A readme session hides settings and both counters.
        if (deferredUpdate) {
            settingsButton.setVisibility(View.INVISIBLE);
            frontLabelB.setVisibility(View.INVISIBLE);
            backLabel.setVisibility(View.INVISIBLE);
        }
        accessibilityHint = utils.newLabel(this, null, false, 21, Color.TRANSPARENT, 0, Gravity.CENTER, false);
        AccessibilityManager accessibilityManager2 = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The hint is added only while accessibility is on; getSystemService may return null.
        if (accessibilityManager2 != null && accessibilityManager2.isEnabled()) rootLayout.addView(accessibilityHint, utils.layoutParamsWithMargins(15, 15, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_TOP, 0, 0, 0, 120, 0));

        actionButtons = new ArrayList();

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setLayoutParams(utils.layoutParams(LayoutParams.MATCH_PARENT, 100, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0));
        rootLayout.addView(bottomBar);

        if (appSettings.restartSupport && session.options().restartable()) {
            okButton = utils.newButton(this, "Restart", false, 24, 0xFF505050, 0, 0, 0, 0, 0);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showRestartDialog(); }
            });
            rootLayout.addView(okButton, utils.layoutParamsWithMargins(140, 60, RelativeLayout.ALIGN_PARENT_RIGHT, 0, RelativeLayout.ALIGN_PARENT_BOTTOM, 0, 0, 5, 0, 10));
        }

        if (appSettings.readmeSupport && (utils.supportedLanguages().contains("common"))) {
            if (session.options().usesCommonLanguage()) hasImage = true;
        }

        if (hasSessionReadme) hasAutoPlay = true;

        setContentView(outer);
        buildBottomBar();
        updateLayout();

        // The front side is active before the first slide is shown.
        activeLayout = frontLayout;

        // reloading is true only during this first showSlideAt, and only when answers are locked.
        if (answerLocked) reloading = true;
        showSlideAt(0);
        reloading = false;

        if (session.isBrowseMode() && cardList == null && !session.options().isReview()) utils.handler().postDelayed(new Runnable() {
            @Override
            public void run() { showTopNotice("Browse Mode ON"); }
        }, 1000);

        // The 2 second auto-fade applies only with no fixed fade, fade mode 0 and the auto-fade
        // preference.
        if (studySettings.buttonFade() == 0 && appSettings.buttonFadeMode == 0 && preferences.autoFadeButtons()) utils.handler().postDelayed(new Runnable() {
            @Override
            public void run() { fadeButtons(); }
        }, 2000);
        if (studySettings.buttonFade() == 0) {
            // The counter rises once per screen opened while below 8. The tip shows only on the
            // visit that reaches 8 and never again.
            if (appSettings.tipCounter < 8) if (++appSettings.tipCounter == 8) utils.showDialog("Tip", "You can hide the 'back' and 'settings' icons at the top by tapping near the top of the screen.", 1, null);
        }

        if (appSettings.basicMode && session.options().isReview() && appSettings.quizletCanWrite && activeSide != 0) showBrowseView();

        // Low profile mode needs API level 14 and applies only when the status bar is hidden.
        if (appSettings.apiLevel() >= 14 && !preferences.showStatusBar()) setLowProfileUi();

        if (preferences.tapWhenFlipped()) allowTapWhenFlipped = true;
        initTextToSpeech();
    }


    // Releases the bitmaps and web views of the study screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This is null only when onCreate stopped early, before any view or bitmap was made, so
        // there is nothing to release.
        if (frontTextViews == null) return;
        // Bitmaps are taken off their views before being recycled below.
        if (imageView != null) { imageView.setImageBitmap(null);}
        if (frontBackgroundView != null) { frontBackgroundView.setImageBitmap(null);}
        if (backBackgroundView != null) { backBackgroundView.setImageBitmap(null);}
        imageView = null;
        frontBackgroundView = backBackgroundView = null;
        recycleSmallBitmaps();
        recycleCardBitmaps();
        backgroundBitmaps = null;
        cachedBitmaps = null;
        // cardBitmap is recycled together with cacheBitmapA, so it must be non-null whenever
        // cacheBitmapA is.
        if (cacheBitmapA != null) {
            cacheBitmapA.recycle(); cacheBitmapA = null;
            cardBitmap.recycle(); cardBitmap = null;
        }
        for (Object child : frontTextViews) {
            // Each web view is detached from its parent before being destroyed.
            if (((WebView)child).getParent() != null) ((ViewGroup)((WebView)child).getParent()).removeView((WebView)child);
            ((WebView)child).destroy();
        }
        frontTextViews.clear();
        for (Object child : answerList) {
            if (((WebView)child).getParent() != null) ((ViewGroup)((WebView)child).getParent()).removeView((WebView)child);
            ((WebView)child).destroy();
        }
        answerList.clear();

        shutdownTextToSpeech();
    }

    // Mouse wheel over the screen sets or clears the current card's flag.
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (appSettings.mouseWheelEnabled && event.getSource() == InputDevice.SOURCE_MOUSE && event.getAction() == MotionEvent.ACTION_SCROLL) {
            // Wheel up, a positive value, flags the card; wheel down clears the flag.
            boolean up = event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0.0f;
            CardItem card = pickCurrentCard();
            if (card != null) {
                card.setFlagged(up);
                // The flag icon follows the card only when the showFlag preference is on; the flag
                // button is updated regardless.
                if (preferences.showFlag()) flagIcon.setVisibility(visibilityOf(card.isFlagged()));
                updateFlagButton(card);
            }
            // The scroll is consumed even when there is no current card.
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
