package com.elrarix.flashcards.activity;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewAnimator;

import anim.CardAnimations;
import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.CardPicker;
import app.base.CountdownBarView;
import app.base.DrawingView;
import app.base.HtmlCardView;
import app.base.TableListView;
import app.base.WebPageView;
import app.callback.RecorderListener;
import app.card.CardItem;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.Preferences;
import app.card.PresetTable;
import app.card.SyncManager;
import app.core.AppContext;
import app.deck.DeckRepository;
import app.model.Summary;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.util.ColorValue;
import app.views.VocabHelper;
import callback.ResultCallback;
import card.Card;
import card.Deck;
import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.QuizResultActivity;
import com.elrarix.flashcards.activity2.StudyNoteActivity;
import com.elrarix.flashcards.features.feedback.FeedbackActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;
import com.elrarix.flashcards.features.wordlist.WordListState;
import com.elrarix.flashcardslite.R;
import data.AnswerSlot;
import data.DeckEntry;
import data.DeckStats;
import geometry.Bounds;
import geometry.Margins;
import info.ListEntry;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import layout.LayoutMetrics;
import links.CardLinks;
import listener.ConfirmListener;
import listener.RowClickListener;
import model.ButtonSlot;
import scaling.Scaler;
import search.SearchCriteria;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;
import ui.BottomPanel;
import ui.CardBadgeView;
import ui.CardExtraView;
import ui.CardSideView;
import ui.ControlBar;
import util.AnswerDiff;
import ui.CardSlider;
import z0.AudioCodec;

/**
 * Main study activity.
 * Card study screen. Use this activity to review your cards.
 * Study screen: swaps the front and back card layouts, turns touches and Space/Enter into tap
 * zones, and refits on rotation.
 */
public class StudyActivity extends BaseActivity {

    private WebViewClient webClient;
    private FadingTextView cardTextView;
    private TableListView tableListView;
    private boolean hasReadme;
    private RelativeLayout cardContainer;
    private TextView frontLabelB;
    private CardSlider audioHelper;
    private boolean hasImage;
    private RelativeLayout backCardLayout;
    private TextView contentTextView;
    private boolean hasSizeCacheB;
    private boolean checkedSpelling;
    private WebView webView;
    private TextView measureView;
    private int cardIndex;
    private boolean dualPaneMode;
    private WebView backWebView;
    private TextView dateLabel;
    private boolean hasStartDate;
    private int cardPosition;
    private TextView headerText;
    private TextView footerText;
    private boolean animating;
    private boolean animationsEnabled;
    private ImageButton nextButton;
    private boolean answerReceived;
    private HtmlCardView infoPopup;
    private boolean flagOn;
    private ImageButton backButton;
    private ImageView imageView;
    private double lastTapTime;
    private int cardNumber;
    private boolean reloading;
    private ImageView deltaView;
    private boolean pendingFinish;
    private Deck2 session;
    private boolean keepScreenOn;
    private ImageView infoIcon;
    private boolean flipped;
    private Animation fadeInAnim;
    private RelativeLayout rootLayout;
    private ImageView flagIcon;
    private boolean isPopupShown;
    private Animation enterAnimation;
    private double lastSwipeTime;
    private ImageView backImage;
    private boolean isFlipped;
    private Animation exitAnimation;
    private ArrayList cardList;
    private ImageView backBackgroundView;
    private boolean hasPendingRefresh;
    private Animation hideBackAnim;
    private ArrayList<String> categories;
    private ImageView arrowView;
    private CountdownBarView countdownBar;
    private Animation backOutAnim;
    ArrayList actionButtons;
    private ImageView frontImage;
    private AudioRecorderView audioPlayer;
    private Animation backInAnim;
    private ArrayList<WebView> answerList;
    private ImageButton backPlayButton;
    private LinearLayout buttonBar;
    private Animation fadeOutAnim;
    private FadeOutView fadeView;
    private ImageButton editButton;
    private Timer autoAdvanceTimer;
    private Animation fadeAnimation;
    private boolean hasMeta;
    private ArrayList<FadeOutView> backViews;
    private boolean answerCorrected;
    private boolean answerCheckable;
    private EditText answerInput;
    private LinearLayout bottomBar;
    private String cardText;
    private boolean showAudioPlayer;
    private EditText backEditor;
    private Button okButton;
    private int completedCount;
    private double animationSeconds;
    private ImageButton playButton;
    private ArrayList<ImageView> frontImages;
    private int wrongCount;
    private double audioStartTime;
    private ImageButton menuButton;
    private double scaleFactor;
    private boolean deckLoaded;
    private boolean hasNotification;
    private CountdownBarView cardView;
    private boolean browseEnabled;
    private double elapsedSeconds;
    private double lastSpokenTime;
    private View divider;
    private int activeSide;
    private boolean isDirty;
    private float brightness;
    private TextView accessibilityHint;
    private ImageButton closeButton;
    private boolean disableSpeechOutput;
    private String answerText;
    private ArrayList<WebView> frontTextViews;
    private View dividerView;
    private boolean forceMainMode;
    private String spellAnswer;
    private boolean browseMode;
    private boolean autoAdvance;
    private String activeCardId;
    private Deck2 previousSession;
    private int autoPlayCountdown;
    private int cornerRadius;
    private Deck2 activeDeck;
    private int postponeMode;
    private String audioPath;
    private int counter;
    private int imageWidth;
    private int activeDeckIndex;
    private int lastCardIndex;
    private int cardLimit;
    private int autoScrollDelay;
    private boolean backPressed;
    private int deckType;
    private boolean dualMode;
    private int backStyle;
    private String currentAudioPath;
    private int cardCount;
    private boolean hasAutoPlay;
    private String backTextValue;
    private boolean showCardBack;
    private int answerMode;
    private boolean answerLocked;
    private ArrayList<Button> rightButtons;
    private TextView backLabel;
    private boolean arrowEligible;
    private int answerLength;
    private TextView backTitle;
    private boolean exitRequested;
    private CardAnimations.CardData cardFace;
    private double answerTime;
    private boolean audioLooping;
    private double elapsedTime;
    private FrameLayout blackOverlay; // Holds the web view's full-screen custom view
    private PresetTable presetTable;
    private double alarmTime;
    private double lastCardTime;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private boolean answerShown;
    private double cardStartTime;
    private double touchStartX;
    private View customView;
    private AppUtils utils;
    private boolean allowTapWhenFlipped;
    private boolean autoPlay;
    private double touchStartY;
    private AppSettings appSettings;
    private ImageView chartImage;
    private int cardOffset;
    private double swipeDistance;
    private Preferences preferences;
    private int fontSize;
    private double pauseTime;
    private RelativeLayout bottomLayout;
    private ImageView clockImage;
    private MediaPlayer mediaPlayer;
    private boolean backgroundRefreshed;
    private RelativeLayout controlBar;
    private ImageView ratingIcon;
    private boolean autoPlayEnabled;
    private boolean responseFlip;
    private ViewAnimator animator;
    private int answerCount;
    private boolean canRate;
    private RelativeLayout frontLayout;
    private View backDividerView;
    private int lastDelay;
    private boolean forceSideOne;
    private RelativeLayout backLayout;
    private View overlayView;
    private int imageHeight;
    private boolean answerSaved;
    private RelativeLayout activeLayout;
    private Bitmap cacheBitmapA;
    private int repeatCount;
    private boolean isEditAllowed;
    private ArrayList<Button> leftButtons;
    private Bitmap cardBitmap;
    private double studyStartTime;
    private boolean answerPending;
    private ArrayList historyList;
    private TextView statusText;
    private double imageScale;
    private boolean backgroundSet;
    private ArrayList<FadeOutView> bottomOverlays;
    private TextView timerText;
    private String cardBack;
    private boolean accessibilityAnnounced;
    private ArrayList<ImageView> backImages;
    private TextView progressText;
    private boolean needsRefresh;
    private boolean needsReset;
    /**
     * Index 0 holds the landscape bitmap, index 1 the portrait one; both are filled by
     * onConfigurationChanged.
     */
    private Bitmap[] backgroundBitmaps = new Bitmap[2];
    private Bitmap[] cachedBitmaps = new Bitmap[10];
    /**
     * Holds the touch-down point, not a screen size.
     */
    private Point screenSize = new Point();
    /**
     * Last move point of the current touch.
     */
    private Point upPoint = new Point();
    /**
     * These arrays run in parallel and are indexed by card side, 0 to 4.
     * Five slots, indexed by side index; ttsReady is checked before a side is read aloud.
     * Indexed by side minus one, so sides 1 to 5.
     */
    private TextToSpeech.OnInitListener[] ttsListeners = new TextToSpeech.OnInitListener[5];
    /**
     * The engine arrays hold one slot per field, indexed by 0-based field, so fields 1 to 5.
     * Parallel arrays: index i of the engine, locale and ready flag refer to the same engine.
     */
    private TextToSpeech[] ttsEngines = new TextToSpeech[5];
    private Locale[] ttsLocales = new Locale[5];
    private Object[] ttsVoices = new Object[5];
    private boolean[] ttsReady = new boolean[5];

    private boolean answerChecked;
    private double fadeLevel;
    private ImageView cornerIcon;
    private Bitmap progressChartBitmap;
    private int autoAdvanceCount;
    private Bitmap weeklyChartBitmap;
    private boolean pendingRefresh;
    private boolean autoAdvance2;
    private boolean autoAdvance3;
    private boolean deferredUpdate;
    private int layoutSide;
    private boolean isAnimating2;
    private boolean isVisible;
    private CardPicker answerPanel;
    private boolean resumePrompted;
    private boolean hasFinishedSession;
    private int cardIndex2;
    private boolean browseBlocked;
    private boolean flipped2;
    private TextView counterText;
    private boolean usesMissingPicture;
    private int cardCount2;
    private String currentUtteranceId;
    private CardLinks.Scope linkScope;
    private boolean closeAtEnd;
    private double cardStartTime2;
    private int layoutToShow;
    private ImageView cardImage;
    private boolean reviewMode;
    private int layoutSide2;
    private int cardOffset2;
    private TextView anchorView;
    private double cardStartTime3;
    private boolean canScrollCard;
    private ArrayList answerPickerData;
    private boolean animating3;
    private boolean refreshPending;
    private boolean openedCardList;
    private boolean sideFlipped;
    private DrawingView drawingView;
    private boolean slideshowPaused;
    private double longPressTime;
    private boolean drawingShown;
    private boolean answerTyped;
    private boolean cardChanged;
    private boolean soundPlaying;
    private Animation slideAnim;
    private boolean menuShown;
    private ImageButton settingsButton;
    private Timer slideTimer;
    private int cardListIndex;
    private boolean optionsOpened;
    private int prevLayoutType;
    private boolean prevFlipped;
    private int prevDeckType;
    private int swipeDirection;
    private int reviewCount;
    private int currentSide;
    private int sideCount;
    private boolean penMode;
    private boolean textFits;
    private boolean keyboardShown;
    private boolean slideshowRunning;
    private double slideshowStartTime;
    private boolean imageBackground;
    private double slideTimerToken;
    private boolean gradientBackground;
    private boolean reviewing;
    private double swipeStartTime;
    private int drawingSide;
    private Preferences prefs;
    private int maxDrawingWidth;
    private boolean recording;
    private int cardHeight;
    private boolean resumeAutoPlay;
    private ArrayList frontViews;
    private boolean answerVisible;
    private boolean zoomed;
    private Point touchStart = new Point();
    private Point touchEnd = new Point();
    private TextView statusLabel;
    private CardSideView cardSideView;
    private boolean announceAnswer;
    private TextView categoryLabel;
    private CardBadgeView badgeView;
    private TextView messageLabel;
    private TextView shortMessageLabel;
    private boolean holdCard;
    private TextView accessibilityAnchor;
    private boolean sampleMessageShown;
    private boolean accessibilityFocused;
    private ImageView scrollArrowImage;
    private ImageView flagImage;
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
    private Animation altOutAnimation;
    private LinearLayout streakBar;
    private boolean skipFirstSide;
    private boolean animateByDisplayedChild;
    private EditText frontAnswerEdit;
    private EditText backAnswerEdit;
    private double showDelay;
    private ArrayList reviewCards;
    private int reviewIndex;
    private boolean answerRevealed;
    private int forcedSide;
    private boolean gameOver;
    private boolean resumePending;
    private String pendingText;
    private Deck2 masterDeck;
    private int pendingAnimations;
    private int layoutIndex;
    private int replaySide;
    private int startSide;
    private int moveDirection;
    private int savedSide;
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
    private ImageView backgroundImage;
    private int lastSoundSide;
    private double soundStartTime;
    private MediaPlayer soundPlayer;
    private boolean cardJustShown;
    private ImageView overlayImage;
    private boolean replaying;
    private boolean testAdvanceScheduled;
    private ViewAnimator flipAnimator;
    private int soundSide;
    private boolean soundScheduled;
    private boolean advanceScheduled;
    private int soundMode;
    private boolean initialDelayAdded;
    private int soundRepeatsLeft;
    private boolean extraSideMode;
    private boolean refreshing;
    private TextView cardCountLabel;
    private TextView scoreLabel;
    private TextView streakLabel;
    private boolean waitingForInput;
    private boolean[] recognitionActive = new boolean[5];
    private boolean menuOpen;
    private BottomPanel bottomPanel;
    private LabelView timerLabel;
    private boolean locked;
    private WebView frontWebView;
    private TextView modeLabel;
    private boolean cardEdited;
    private ImageView moreTextArrow;
    private double speechStartTime;
    private boolean initialized;
    private ImageView leftIcon;
    private ArrayList frontButtons;
    private ImageView rightIcon;
    private ArrayList backButtons;
    private ControlBar controlBarView;
    private Animation nextOutAnimation;
    private ImageView centerIcon;
    private Animation nextInAnimation;
    private Animation previousOutAnimation;
    private ImageButton soundButton;
    private Timer studyTimer;
    private Animation previousInAnimation;
    private boolean paused;
    private boolean resumed;
    private EditText secondAnswerField;
    private boolean alternateAnimation;
    private EditText firstAnswerField;
    private int typingIndex;
    private double timerOffset;
    private ArrayList browseList;
    private int swipeStartX;
    private double animationDuration;
    private int browseIndex;
    private boolean loaded;
    private boolean finished;
    private int selectedButton;
    private boolean openedGame;
    private boolean hasAudio;
    private int pendingAnimation;
    private int selectedField;
    private int cardIdNr;
    private int bottomIndex;
    private int speakingField;
    private int cardIdx;
    private boolean cardSwipeDir;
    private int utteranceCounter;
    private boolean dragging;
    private ArrayList utterances;
    private boolean restartPending;
    private int utteranceIndex;
    private TextView counterLabel;
    private boolean suppressAnimation;
    private double cardShownTime;
    private boolean muted;
    private double animationStamp;
    private RelativeLayout mainLayout;
    private boolean announceAfterAnimation;
    private RelativeLayout contentLayout;
    private boolean fieldSelected;
    private ViewAnimator cardAnimator;
    private int currentField;
    private RelativeLayout firstCardLayout;
    private RelativeLayout secondCardLayout;
    private int soundKind;
    private RelativeLayout currentCardLayout;
    private int autoPlayDelay;
    private boolean shuffled;
    private double lastPlayTapTime;
    private boolean swipeEnabled;
    private ArrayList answerButtons;
    private String lastSoundPath;
    private boolean editable;
    private boolean soundPaused;
    private Deck studySettings;
    private TextToSpeech.OnInitListener[] ttsInitListeners = new TextToSpeech.OnInitListener[5];
    private Object[] speechObjects = new Object[5];
    private boolean skipAnswer;
    private boolean[] speechFlags = new boolean[5];
    private boolean flipping;
    private boolean neverBack;
    private AppSettings st;
    private ImageButton backButton2;
    private Timer timer;
    private boolean flagEnabled;
    private int correctCount;
    private int cardPosition2;
    private boolean autoAdvanceEnabled;
    private boolean timeLimitReached;
    private boolean quizFinished;
    private boolean autoPlayPaused;
    private boolean editMode;
    private boolean layoutPending;
    private ImageButton frontAudioButton;
    private ImageButton backAudioButton;
    private double pauseStartTime;
    private LinearLayout recordingControls;
    private Animation flipAnimation;
    private boolean mistakeShown;
    private boolean audioRecording;
    private String currentDeckName;
    private boolean speaking;
    private double animationStartTime;
    private ArrayList answerChoices;
    private View currentView;
    private boolean firstLayoutDone;
    private double flipStartTime;
    private View backView;
    private boolean audioAutoPlayed;
    private boolean imagesLoaded;
    private String answerText2;
    private Deck2 deck;
    private int layoutWidth;
    private int layoutHeight;
    private int cardIndex4;
    private boolean swipeHandled;
    private int swipeStartY;
    private boolean longPressed;
    private String pendingMessage;
    private boolean tapFlipDisabled;
    private int lastRating;
    private boolean rated;
    private int recordSide;
    private boolean scrolling;
    private int rateCount;
    private boolean counted;
    private boolean loading;
    private boolean editUnlocked;
    private ArrayList clozeList;
    private boolean pendingBack;
    private String currentSlideTitle;
    private TextView titleView;
    private FrameLayout customViewContainer;
    private double answerStartTime;
    private boolean panelsHidden;
    private RelativeLayout frontLayout2;
    private double dragStartTime;
    private boolean explicitAdvance;
    private boolean advanceImmediately;
    private Point downPoint = new Point();
    private static final int MAX_CUSTOM_WIDTH = 500;
    private boolean debugFlag;
    private int selectedIndex;
    private Animation fadeOutAnim2;
    private boolean animationsEnabled2;
    private double animationSeconds2;
    private ImageView frontBackgroundView;
    private ImageView cardImageView;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private Animation fadeInAnimation;
    private ImageView starImage;
    private LinearLayout toolbar;
    private Animation fadeOutAnimation;
    private int templateIndex;
    private int pendingCount;
    private int sideIndex;
    private boolean sessionReady;
    private View dimView;
    private int cardIndex3;
    private WebView frontVideoWebView;
    private boolean cardsLoaded;
    private boolean studyStarted;
    private int savedScrollPosition;
    private ImageView alarmIcon;
    private boolean pendingAlert;
    private boolean audioEnabled;
    private boolean swipeActive;
    private int ttsRetries;
    private int activeTtsIndex;
    private RelativeLayout imageLayout;
    private int scrollSpeed;
    private boolean reverseEnabled;
    private TextView infoLabel;
    private int savedPosition;
    private boolean cornerButtonsVisible;
    private ImageView statusIcon;
    private double startTime;
    private boolean bottomBarVisible;
    private LinearLayout toolbarLayout;
    private FadeOutView fadeOutView;
    private boolean audioPlaying;
    private LinearLayout footerLayout;
    private double flipTime;
    private boolean touchHandled;
    private View questionView;
    private View answerView;
    private TextView counterView;
    private boolean firstCardShown;
    private ArrayList extraViews;
    private int topOffset;
    private boolean editing;
    private int speechIndex;
    private String currentText;
    private int swipeCount;
    private boolean swiping;
    private boolean isEmpty;
    private double lastUpdateTime;
    private View focusView;
    private ImageView frontImageView;
    private ImageView backImageView;
    private int animationStep;
    private boolean timerRunning;
    private boolean finishing;
    private Point touchPoint = new Point();
    private int cardCounter;
    private boolean editingCard;
    private boolean awaitingPageLoad;
    private ImageView backDivider;
    private boolean canShowBack;
    private double keyPressTime;
    private int pendingAction;
    private int mouseClickMode;
    private boolean prefsChanged;
    private int activeCardIndex;
    private WebChromeClient.CustomViewCallback myCallback;
    private double restoreTime;
    private double backTime;
    private boolean isBackVisible;
    private View decorView;
    private boolean fadingIn;
    private boolean statsLoading;
    private SyncManager syncManager;
    private WebView currentWebView;
    private boolean hasSessionReadme;
    private boolean pendingEdit;
    private boolean labelsHidden;
    private ArrayList pendingCards;
    private ImageView correctIcon;
    private CardPicker cardPicker;
    private ArrayList savedAnswers;
    private ImageView wrongIcon;
    private boolean needsRedraw;
    private boolean isSpeaking;
    private ImageButton extraButton;
    private int scrollOffset;
    private boolean textMode;
    private int lastIndex;
    private FrameLayout ttsOverlay;
    private double animT;
    private boolean isRestarting;
    private View cardFrameView;
    private int labelType;
    private boolean isClosing;
    private boolean isPlaying;
    private boolean updated;
    private TextView frontLabel;
    private ImageButton navButton;
    private boolean revealedAnswer;
    private int studySide;
    private boolean enabledBefore;
    private String autoSpelling;
    private double studyTime;
    private int visibleCount;
    private ImageView previewImage;
    private int shownIndex;
    private boolean reverseOrder,
            showCardStats, westernLipMode,
            markedCard;
    private double totalTime;

    /**
     * Subclass of TextView that implements fade effects on screen.
     */
    private class FadingTextView extends TextView {

        /**
         * Constructor.
         * @param c the Context of this view.
         */
        public FadingTextView(Context c) {
            super(c);
        }

        /**
         * Changes only the text colour's alpha and leaves the colour itself as is.
         */
        public void setTextAlpha(int alpha) {
            setTextColor(getTextColors().withAlpha(alpha));
        }

        /**
         * Returning true tells the framework this view applies alpha itself. Only the text
         * colour's alpha changes, and the view's background is not faded.
         */
        @Override
        public boolean onSetAlpha(int alpha) {
        	setTextColor(getTextColors().withAlpha(alpha));
        	return true;
        }
}

    /**
     * A view that fades out to transparency for animation purposes.
     * While the fade runs, appSettings.loading stays true. It is cleared when the animation ends;
     * onCardAdvance also clears it.
     * A view that fades from opaque to transparent and then hides itself, holding
     * appSettings.loading true for the length of the fade.
     * View that fades out and hides itself; the app is flagged as loading while it fades
     */
    private class FadeOutView extends View {

        /**
         * Constructor.
         * @param context the Context for this view.
         */
        public FadeOutView(Context context) {
            super(context);
        }

        /**
         * Causes this view to fade out to transparency.
         * @param duration specifies how fast the fade-out should proceed, in milliseconds.
         */
        public void fadeOut(int duration) {
            // No fill-after is set, so the view would snap back to full opacity when the animation
            // ends. onAnimationEnd hides it to keep it gone.
            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(duration);
            startAnimation(anim);
            // appSettings.loading stays true for the whole fade and is cleared only in
            // onAnimationEnd.
            appSettings.loading = true;
        }

        @Override
        protected void onAnimationEnd() {
            super.onAnimationEnd();
            // INVISIBLE keeps the view's layout space while stopping it from drawing over the
            // card.
            setVisibility(View.INVISIBLE);
            appSettings.loading = false;
        }
    }

    // Toggles between the weekly chart and its tip on the active card side.
    private void updateChartTipVisibility() {
        TextView chartTitle;
        TextView historyTitle;
        ImageView card;
        ImageView clock;
        
        // Views 20 to 23 are looked up in whichever side is active, so the toggle only affects the
        // side on screen.
        if (activeLayout == frontLayout) {
            chartTitle = (TextView)cardContainer.findViewById(20);
            historyTitle = (TextView)cardContainer.findViewById(21);
            card = (ImageView)cardContainer.findViewById(22);
            clock = (ImageView)cardContainer.findViewById(23);
        } else {
            chartTitle = (TextView)backCardLayout.findViewById(20);
            historyTitle = (TextView)backCardLayout.findViewById(21);
            card = (ImageView)backCardLayout.findViewById(22);
            clock = (ImageView)backCardLayout.findViewById(23);
        }
        // A side without the chart image has nothing to toggle. Once the image is found, the other
        // three views are assumed to be present too.
        if (card == null)
            return;
        // If the chart image is showing, the chart, its title and the history title are hidden and
        // the clock image is shown. Otherwise the reverse happens. Calling this twice restores the
        // first state.
        boolean toggle = isViewVisible(card);
        chartTitle.setVisibility(visibilityFor(!toggle));
        historyTitle.setVisibility(visibilityFor(!toggle));
        card.setVisibility(visibilityFor(!toggle));
        clock.setVisibility(visibilityFor(toggle));
        // Every toggle records the tip as shown, not only the first one.
        utils.markShown("WeeklyChartTip_2013_12", 10);
    }

    /**
     * Builds one half of a card fade and records its total length in animationSeconds. Base
     * duration is 450 ms, shifted by the animation-speed preference: 3 gives 1 ms, 1 gives 375, 2
     * gives 300, 4 gives 525, and any other value keeps 450.
     */
    private AlphaAnimation createFadeAnimation(boolean direction, boolean fadeOut) {
    	int duration;
    	if (preferences.getAnimationSpeed() == 3)
    		duration = 1;
    	else if (preferences.getAnimationSpeed() == 1)
    		duration = 450 - 75;
    	else if (preferences.getAnimationSpeed() == 2)
    		duration = 450 - 150;
    	else if (preferences.getAnimationSpeed() == 4)
    		duration = 450 + 75;
    	else
    		duration = 450;
    	
        if (appSettings.basicMode) {
        	// In basic mode, two specific app ids with loaded deck metadata and a non-null layout
        	// get a fixed 375 ms base, overriding the speed preference.
        	if ((utils.getAppId().equals("com.fillmore.jp.e-boki3") || utils.getAppId().equals("com.fillmore.jp.kiken")) && session.getMeta().isLoaded())
        		if (session.getLayoutTable() != null)
        			duration = (int)(450 - 75);
        }
        
    	// A density-dependent amount from utils.scaleValue is added on top of the base. It is cast
    	// to int before adding, so any fraction is dropped.
    	int delay = (int)utils.scaleValue(utils.getDensity(), 3.15f, 8.21f, 0, 60);
    	duration += delay;
    	// When direction is false, the compound assignment truncates back to int. Example: 450 + 0
    	// becomes 315.
    	if (direction == false) {
    		duration *= 0.7;
    	}
		AlphaAnimation animation;
        if (fadeOut) {
            animation = new AlphaAnimation(1, 0);	// Fade out
        } else {
            animation = new AlphaAnimation(0, 1);	// Fade in
        }
        long durationLong = duration;
        animation.setDuration(durationLong);
        // When direction is false, the fade-in waits its own duration so it starts only after the
        // matching fade-out has finished.
        if (fadeOut == false && direction == false) {
            animation.setStartOffset(durationLong);
        }
        // animationSeconds is doubled when direction is false because fade-out and fade-in then
        // run back to back. Example: 315 ms gives 0.63 s.
        animationSeconds = duration / 1000.0;
        if (direction == false) {
            animationSeconds *= 2;
        }
        return animation;
    }

	/**
	 * Lays out the text lines, quiz buttons, today's stats and charts into layout and returns the
	 * y just below the last item. lines and values are parallel lists, and values holds Float
	 * sizes.
	 */
	private int buildStatsLayout(RelativeLayout layout, ArrayList lines, ArrayList values, boolean backSide) {
		Point point = getCardSize();
		int width = point.x;
		int leftPadding = studySettings.getMargin() + utils.choose(0, utils.scaleX(80));
		layout.removeAllViews();
		int colorInt = (studySettings.isDark(0) ? new ColorValue(1.0f, 1.0f, 1.0f, 1.0f) : new ColorValue(0.0f, 0.0f, 0.0f, 1.0f)).toColor();
		int colorInt2 = (studySettings.isDark(0) ? new ColorValue(0.7f, 0.7f, 0.7f, 1.0f) : new ColorValue(0.3f, 0.3f, 0.3f, 1.0f)).toColor();
		int height = 0;
		// Start Quiz appears only before the quiz begins (position -1). Each button advances
		// height by its own height plus a 36dp gap.
		if (isAutoPlayAllowed() && session.getQuizPosition() == -1 && !session.isQuizDisabled()) {
			height += addMenuButton(layout, height, "Start Quiz", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StudyActivity.this.startQuiz();
				}
			}, false);
			height += utils.dp(36);
		}
		if (session.isGame() && session.getQuizPosition() == -1) {
			height += addMenuButton(layout, height, "Start Game", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StudyActivity.this.resetCounters();
				}
			}, false);
			height += utils.dp(36);
		}
		int yPos = height;
		// Consecutive "label: value" lines are collected and laid out as two aligned columns.
		String leftColumn = "";
		String rightColumn = "";
		int hasTwoColumns = 0;
		int columnTextSize = 0;
		int hasTapToContinue = 0;
		// The loop runs one pass past the end, with an empty string, so a pending two-column block
		// at the end of the list is still flushed.
		for (int i = 0; i < (lines.size() + 1); i++) {
			int textSize = 0;
			String str = "";
			if (i < lines.size()) {
				str = ((String) lines.get(i)).replace("<br>", "\n");
				textSize = (int) (((Float) values.get(i)).floatValue() * 1.5);
				// A negative size is used as given with its sign dropped; a positive one is
				// reduced by 5 after the 1.5 scaling. For example, 20 becomes 30 and then 25,
				// while -20 becomes 30.
				textSize = textSize < 0 ? -textSize : textSize - 5;
			}
			int index = str.indexOf(": ");
			// A line with this prefix is never split into label and value, even though it contains
			// ": ".
			if (str.startsWith("Es folgt: W")) {
				index = -1;
			}
			if (hasTwoColumns != 0 && index == -1) {
				// Every collected entry ends in "\n", so dropping the last character removes only
				// the trailing newline. Both strings are non-empty here because hasTwoColumns is
				// set only after appending.
				String leftText = leftColumn.substring(0, (leftColumn.length() - 1));
				String rightText = rightColumn.substring(0, (rightColumn.length() - 1));
				TextView leftView = utils.createLabel(this, leftText, false, columnTextSize, colorInt2, 0, 21, false);
				TextView rightView = utils.createLabel(this, rightText, false, columnTextSize, colorInt, 0, 19, false);
				Point leftPoint = new Point(utils.measureWidth(leftView, true), utils.measureHeight(leftView, width, true));
				Point rightPoint = new Point(utils.measureWidth(rightView, true), utils.measureHeight(rightView, width, true));
				int gap = utils.isPhone() ? utils.dp(23) : utils.dp(27);
				int centerOffset = (((width - leftPoint.x) - rightPoint.x) - gap) / 2;
				// In right-to-left layouts the two columns swap sides: values go at centerOffset
				// and labels go after them.
				if (!appSettings.isRightToLeft()) {
					layout.addView(leftView, utils.layoutParams(leftPoint.x, leftPoint.y, centerOffset, yPos));
					layout.addView(rightView, utils.layoutParams(rightPoint.x, rightPoint.y, centerOffset + leftPoint.x + gap, yPos));
				} else {
					layout.addView(leftView, utils.layoutParams(leftPoint.x, leftPoint.y, (centerOffset + rightPoint.x) + gap, yPos));
					layout.addView(rightView, utils.layoutParams(rightPoint.x, rightPoint.y, centerOffset, yPos));
					// Gravity 21 (right, vertically centred) right-aligns the value column when it
					// sits on the left.
					rightView.setGravity(21);
				}
				yPos += rightPoint.y + 1;
				leftColumn = "";
				rightColumn = "";
				hasTwoColumns = 0;
			}
			if (str.equals("&nbsp;")) {
				// A "&nbsp;" line adds vertical space equal to its text size plus 6dp and draws
				// nothing.
				yPos += utils.dp(textSize) + utils.dp(6);
			} else if (index != -1) {
				leftColumn = leftColumn + String.format(Locale.US, "%s\n", str.substring(0, index));
				rightColumn = rightColumn + String.format(Locale.US, "%s\n", str.substring(index + 2));
				// A block uses the size of its last line minus 2 for all of its rows.
				columnTextSize = textSize - 2;
				hasTwoColumns = 1;
			} else if (i < lines.size()) {
				TextView textView = utils.createLabel(this, str, false, textSize, colorInt, 0, 17, false);
				int measuredHeight = utils.measureHeight(textView, width - (leftPadding * 2), true);
				layout.addView(textView, utils.layoutParams(width - (leftPadding * 2), measuredHeight, leftPadding, yPos));
				if (str.equals(utils.localize("(tap to continue)"))) {
					hasTapToContinue = 1;
				}
				yPos += measuredHeight + 1;
			}
		}
		// The quiz counts as finished when its position reaches its length. Only then are the
		// results and exit buttons added.
		if (isAutoPlayAllowed() && session.getQuizPosition() == session.getQuizLength()) {
			int resultsTop = yPos + utils.dp(45);
			int exitTop = resultsTop + addMenuButton(layout, resultsTop, "Quiz Results", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StudyActivity.this.showQuizResults();
				}
			}, false);
			exitTop += utils.dp(30);
			yPos = exitTop + addMenuButton(layout, exitTop, "Exit Quiz", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StudyActivity.this.confirmExitQuiz();
				}
			}, true);
		}
		float knownFraction;
		if (session.getCardCount() == 0) {
			knownFraction = 0.0f;
		} else {
			knownFraction = (float) session.getKnownCount() / session.getCardCount();
		}
		// The small epsilon stops float error from losing a percent. For example, 29 of 100 known
		// gives 29, not 28.
		int progressPercent = (int) ((knownFraction + 0.0001) * 100.0);
		float firstLevel = session.getLevelFractions()[0];
		if (appSettings.bothDirections) {
			firstLevel = 0.0f;
		}
		// When level 0 has no cards, or bothDirections forces it to zero, the grey level-0 bar is
		// dropped. Levels 1 to 5 are then shown as 5 bars. getLevelFractions must hold at least 6
		// entries.
		int zeroOffset = firstLevel == 0.0f ? 1 : 0;
		int barCount = firstLevel == 0.0f ? 5 : 6;
		float[] progressBars = new float[6];
		for (int bar = 0; bar < barCount; bar++) {
			progressBars[bar] = session.getLevelFractions()[bar + zeroOffset];
		}
		float maxBar = 0.0f;
		for (int bar = 0; bar < barCount; bar++) {
			if (progressBars[bar] > maxBar) {
				maxBar = progressBars[bar];
			}
		}
		// Bars are rescaled so the tallest fills the chart. For example, 0.1 and 0.4 become 0.25
		// and 1.0. Nothing changes if the tallest is already 1 or all bars are 0.
		if (maxBar > 0.0f && maxBar < 1.0f) {
			for (int bar = 0; bar < barCount; bar++) {
				progressBars[bar] = progressBars[bar] / maxBar;
			}
		}
		int extraKnownCapacity = session.getExtraKnownCount();
		int totalCardsCapacity = session.getCardCount();
		ArrayList<DeckEntry> deckEntries = new ArrayList<DeckEntry>();
		// These entries choose which deck and direction pairs the stats cover. bothDirections adds
		// the opposite of direction 0 or 1.
		if (!session.getSettings().usesCardDirections()) {
			if (session.getKind() != 3) {
				deckEntries.add(new DeckEntry(session, session.getSettings().getDirection(session)));
				if (appSettings.bothDirections) {
					deckEntries.add(new DeckEntry(session, session.getSettings().getDirection(session) == 0 ? 1 : 0));
				}
			} else if (!session.isMerged()) {
				for (Deck2 deck : (ArrayList<Deck2>) session.getChildren()) {
					deckEntries.add(new DeckEntry(deck, session.getSettings().getDirection(session)));
					if (appSettings.bothDirections) {
						deckEntries.add(new DeckEntry(deck, session.getSettings().getDirection(session) == 0 ? 1 : 0));
					}
				}
			} else {
				// Merged decks can repeat the same deck. A "name direction" key makes each pair
				// count once. Children of a kind-3 deck take the parent's direction.
				ArrayList<String> addedKeys = new ArrayList<String>();
				for (Deck2 deck : (ArrayList<Deck2>) session.getMergedDecks()) {
					if (deck.getKind() != 3) {
						String key = deck.getName() + " " + deck.getSettings().getDirection(session);
						if (!addedKeys.contains(key)) {
							deckEntries.add(new DeckEntry(deck, deck.getSettings().getDirection(session)));
							addedKeys.add(key);
						}
					} else {
						for (Deck2 child : (ArrayList<Deck2>) deck.getChildren()) {
							String key = child.getName() + " " + deck.getSettings().getDirection(session);
							if (!addedKeys.contains(key)) {
								deckEntries.add(new DeckEntry(child, deck.getSettings().getDirection(session)));
								addedKeys.add(key);
							}
						}
					}
				}
			}
		} else {
			// Only cards with state 1 supply directions, each distinct direction counted once. If
			// no card qualifies, deckEntries stays empty.
			ArrayList<Integer> directions = new ArrayList<Integer>();
			for (CardItem card : (ArrayList<CardItem>) session.getCards()) {
				if (card.getState() == 1) {
					Integer direction = card.getSettings().getDirection(session);
					if (!directions.contains(direction)) {
						directions.add(direction);
					}
				}
			}
			if (session.getKind() != 3) {
				for (Integer direction : directions) {
					int intValue = direction;
					deckEntries.add(new DeckEntry(session, intValue));
				}
			} else {
				for (Deck2 deck : (ArrayList<Deck2>) session.getChildren()) {
					for (Integer direction : directions) {
						int intValue = direction;
						deckEntries.add(new DeckEntry(deck, intValue));
					}
				}
			}
		}
		DeckStats deckStats = new DeckStats(deckEntries);
		boolean statsFit = utils.hasRoomForStats();
		// Today's stats are shown only outside auto-play and games. On phones they also need
		// hasRoomForStats.
		if (!isAutoPlayAllowed() && !session.isGame() && (statsFit || !utils.isPhone())) {
			int statsTop = yPos + utils.dp(38);
			if (hasTapToContinue != 0) {
				statsTop += utils.dp(38);
			}
			if (!utils.isPhone()) {
				statsTop += utils.dp(8);
			}
			ArrayList labels = new ArrayList();
			ArrayList valueTexts = new ArrayList();
			labels.add(utils.localize("Time Studied"));
			// Stored time is scaled by 10/60 and rounded. For example, 90 gives 15.
			int minutes = (int) (deckStats.timeStudied.valueAt(0) * 10.0 / 60.0 + 0.5);
			valueTexts.add(String.format(Locale.US, "%d %s", Integer.valueOf(minutes), utils.localize("min")));
			// This is 1 only in study mode 3 with no reviews, and it hides both the Correct % and
			// Progress lines.
			int noReviews = (session.getSettings().getStudyMode() != 3 || session.getReviewCount() != 0) ? 0 : 1;
			int answered = deckStats.answered.valueAt(0);
			if (noReviews == 0 && answered != 0) {
				labels.add(utils.localize("Correct %"));
				int correct = deckStats.correct.valueAt(0);
				// Integer division truncates. For example, 2 of 3 correct shows 66%.
				int correctPercent = answered == 0 ? 0 : correct * 100 / answered;
				valueTexts.add(String.format(Locale.US, "%d%% (%d %s %d)", Integer.valueOf(correctPercent), Integer.valueOf(correct),
						utils.localize("of"), Integer.valueOf(answered)));
			}
			if (session.getSettings().getStudyMode() == 2 || session.getSettings().getStudyMode() == 3) {
				int progress = session.getSettings().getStudyMode() != 3 ? deckStats.streakProgress.valueAt(0) : deckStats.intervalProgress.valueAt(0) + extraKnownCapacity;
				if (progress != 0 && totalCardsCapacity != 0 && noReviews == 0) {
					labels.add(utils.localize("Progress"));
					// Progress is clamped to ±totalCardsCapacity, so the percentage stays within
					// -100 to 100.
					if (progress < -totalCardsCapacity) {
						progress = -totalCardsCapacity;
					}
					float percent = (float) (progress > totalCardsCapacity ? totalCardsCapacity : progress) / totalCardsCapacity * 100.0f;
					// Values within ±0.1% get two decimals so tiny nonzero progress does not read
					// as 0.0%.
					if ((double) percent < 0.1 && (double) percent > -0.1) {
						valueTexts.add(String.format(Locale.US, "%1.2f%%", Float.valueOf(percent)));
					} else {
						valueTexts.add(String.format(Locale.US, "%1.1f%%", Float.valueOf(percent)));
					}
				}
			}
			int newToActive = deckStats.newToActive.valueAt(0);
			if (newToActive != 0 && session.getSettings().getStudyMode() == 3) {
				labels.add(utils.localize("New to Active"));
				Object[] formatArgs = new Object[2];
				formatArgs[0] = newToActive;
				formatArgs[1] = utils.localize(newToActive == 1 ? "card" : "cards");
				valueTexts.add(String.format(Locale.US, "%d %s", formatArgs));
			}
			String leftText = utils.join(labels, "\n");
			String rightText = utils.join(valueTexts, "\n");
			// Right-to-left layouts put values in the left column and labels in the right.
			if (appSettings.isRightToLeft()) {
				leftText = utils.join(valueTexts, "\n");
				rightText = utils.join(labels, "\n");
			}
			int statsTextSize = utils.isPhone() ? 26 : 29;
			TextView labelView = utils.createLabel(this, leftText, false, statsTextSize, colorInt2, 0, 21, false);
			TextView valueView = utils.createLabel(this, rightText, false, statsTextSize, colorInt, 0, 19, false);
			Point labelPoint = new Point(utils.measureWidth(labelView, true), utils.measureHeight(labelView, width, true));
			Point valuePoint = new Point(utils.measureWidth(valueView, true), utils.measureHeight(valueView, width, true));
			int gap = utils.isPhone() ? utils.dp(23) : utils.dp(27);
			int centerOffset2 = ((width - labelPoint.x) - valuePoint.x - gap) / 2;
			TextView todayView = utils.createLabel(this, utils.localize("Today"), false, utils.isPhone() ? 18 : 20, colorInt2, 0, 19, false);
			Point todayPoint = new Point(utils.measureWidth(todayView, false), utils.measureHeight(todayView, width, true));
			// "Today" is placed above the value column, starting at the same x.
			layout.addView(todayView, utils.layoutParams(todayPoint.x, todayPoint.y, labelPoint.x + centerOffset2 + gap, statsTop));
			statsTop += todayPoint.y + utils.dp(8);
			layout.addView(labelView, utils.layoutParams(labelPoint.x, labelPoint.y, centerOffset2, statsTop));
			layout.addView(valueView, utils.layoutParams(valuePoint.x, valuePoint.y, centerOffset2 + labelPoint.x + gap, statsTop));
			yPos = statsTop + valuePoint.y;
		}
		// The level bar chart and weekly chart are built only for the back side, under the same
		// room check as the stats.
		if (backSide && (statsFit || !utils.isPhone())) {
			yPos += 20;
			if (!utils.isPhone()) {
				yPos += utils.dp(8);
			}
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			Paint textPaint = new Paint();
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			int chartHeight = utils.isPhone() ? utils.dp(171) : (int) (utils.dp(171) * 1.2f);
			int barTop = utils.dp(15);
			int barAreaHeight = utils.dp(119);
			// Integer division can leave chartWidth slightly under the nominal 180dp, and every x
			// position uses this narrower width.
			int barWidth = utils.dp(180) / barCount;
			if (!utils.isPhone()) {
				barTop = (int) (barTop * 1.2d);
				barAreaHeight = (int) (barAreaHeight * 1.2d);
				barWidth = (int) ((utils.dp(180) * 1.2d) / barCount);
			}
			int chartWidth = barWidth * barCount;
			int levelOffset = barCount == 5 ? 1 : 0;
			// In mode 3, a minimum below 24 is labelled in hours with an "h" suffix, and anything
			// else is rounded to days. For example, 36 gives 2 and 60 gives 3. The maximum
			// truncates instead, so 60 gives 2.
			int minLabel = session.getSettings().getStudyMode() != 3 ? 0 : session.getMinInterval() < 24 ? session.getMinInterval() : (int) ((float) session.getMinInterval() / 24.0 + 0.5);
			int maxLabel = session.getSettings().getStudyMode() != 3 ? session.getMaxInterval() : session.getMaxInterval() / 24;
			Bitmap barBitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, chartWidth, chartHeight, false);
			Canvas canvas = new Canvas(barBitmap);
			for (int bar = 0; bar < barCount; bar++) {
				int level = bar + levelOffset;
				int barColor = 0;
				if (level == 0) {
					barColor = new ColorValue(0.5f, 0.5f, 0.5f, 1.0f).toColor();
				} else if (level == 1) {
					barColor = new ColorValue(1.0f, 0.0f, 0.0f, 1.0f).toColor();
				} else if (level == 2) {
					barColor = new ColorValue(1.0f, 0.5f, 0.0f, 1.0f).toColor();
				} else if (level == 3) {
					barColor = new ColorValue(0.92f, 0.88f, 0.0f, 1.0f).toColor();
				} else if (level == 4) {
					barColor = new ColorValue(0.0f, 0.9f, 0.0f, 1.0f).toColor();
				} else if (level == 5) {
					barColor = new ColorValue(0.25f, 0.45f, 1.0f, 1.0f).toColor();
				}
				int barHeight = (int) (barAreaHeight * progressBars[bar]);
				paint.setColor(barColor);
				utils.fillRect(canvas, paint, bar * barWidth, (barTop + barAreaHeight) - barHeight, barWidth - utils.dp(3), barHeight);
			}
			paint.setColor(colorInt);
			int barBottom = barTop + barAreaHeight;
			utils.fillRect(canvas, paint, 0, barBottom - 1, chartWidth - 2, 1);
			String minText = String.format(Locale.US, "%d%s", minLabel, session.getSettings().getStudyMode() != 3 || session.getMinInterval() >= 24 ? "" : "h");
			textPaint.setColor(colorInt2);
			textPaint.setTextSize(utils.dp(18));
			// The minimum label sits under the first level-1 bar. That is the second bar when 6
			// bars are shown, hence the extra barWidth.
			canvas.drawText(minText, (barCount == 6 ? barWidth : 0) + (barWidth / 2) + -1, barBottom + (-textPaint.getFontMetrics().top), textPaint);
			canvas.drawText(String.format(Locale.US, "%d", Integer.valueOf(maxLabel)), ((chartWidth - barWidth) + (barWidth / 2)) - 1, barBottom + (-textPaint.getFontMetrics().top), textPaint);
			canvas.drawText(utils.localize(session.getSettings().getStudyMode() != 3 ? "Streak" : "Interval"), chartWidth / 2, (chartHeight - utils.dp(23)) + (-textPaint.getFontMetrics().top), textPaint);
			TextView progressLabel = utils.createLabel(this, utils.localize("Progress") + ":", false, utils.isPhone() ? 27 : 30, colorInt, 0, 17, false);
			TextView percentView = utils.createLabel(this, progressPercent + "%", false, utils.isPhone() ? 37 : 42, colorInt, 0, 17, false);
			Point labelSize = new Point(utils.measureWidth(progressLabel, false), utils.measureHeight(progressLabel, width, true));
			Point percentSize = new Point(utils.measureWidth(percentView, false), utils.measureHeight(percentView, width, true));
			int labelWidth = utils.max(labelSize.x, percentSize.x);
			int labelGap = utils.isPhone() ? 30 : 37;
			int labelLeft = (((width - labelWidth) - labelGap) - chartWidth) / 2;
			int labelTop = ((chartHeight - labelSize.y) - percentSize.y) / 2 + yPos;
			progressLabel.setId(20);
			percentView.setId(21);
			layout.addView(progressLabel, utils.layoutParams(labelWidth, labelSize.y, labelLeft, labelTop));
			layout.addView(percentView, utils.layoutParams(labelWidth, percentSize.y, labelLeft, labelTop + labelSize.y));
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(barBitmap);
			imageView.setId(22);
			layout.addView(imageView, utils.layoutParams(chartWidth, chartHeight, labelLeft + labelWidth + labelGap, yPos));
			progressChartBitmap = barBitmap;
			// Weekly chart: 9 columns (legend, 7 days, average) and rows for title, minutes and progress.
			int availableWidth = utils.min(utils.dp(550), width) - (leftPadding * 2);
			// The 1 px taken off here and added back in weeklyWidth leaves room for the right-hand
			// grid line. Tablets always use 550dp, even when the screen is narrower.
			int columnWidth = ((!utils.isPhone() ? utils.dp(550) : availableWidth) - 1) / 9;
			int legendHeight = utils.dp(24);
			int weeklyWidth = (columnWidth * 9) + 1;
			// Three equal rows (title, minutes, progress) sit above the day-name legend. The grid
			// lines fall at multiples of rowHeight.
			int rowHeight = ((chartHeight - 1) - legendHeight) / 3;
			Bitmap weeklyBitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, weeklyWidth, chartHeight, false);
			Canvas weeklyCanvas = new Canvas(weeklyBitmap);
			paint.setColor(colorInt2);
			for (int row = 1; row < 4; row++) {
				utils.fillRect(weeklyCanvas, paint, columnWidth, rowHeight * row, (columnWidth * 7) + 1, 1);
			}
			for (int column = 1; column < 9; column++) {
				utils.fillRect(weeklyCanvas, paint, columnWidth * column, rowHeight, 1, (rowHeight * 2) + 1);
			}
			int timeColor = new ColorValue(0.25f, 0.45f, 1.0f, 0.6f).toColor();
			int progressColor = new ColorValue(0.0f, 0.9f, 0.0f, 0.6f).toColor();
			int sizeBoost = !utils.isPhone() ? 1 : 0;
			double now = utils.nowSeconds();
			DateFormat dayFormat = new SimpleDateFormat("EEE");
			textPaint.setColor(colorInt2);
			textPaint.setTextSize(utils.dp(sizeBoost + 18));
			float legendTextHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
			String minLegend = utils.localize("min | Chart");
			int halfColumn = columnWidth / 2;
			int halfRow = rowHeight / 2;
			float timeRowCenter = rowHeight + halfRow;
			weeklyCanvas.drawText(minLegend, halfColumn, timeRowCenter - legendTextHeight / 2.0f + (-textPaint.getFontMetrics().top), textPaint);
			String[] progressLegend = utils.localize("prog\n%").split("\n", -1);
			int progressRowTop = rowHeight * 2;
			float progressRowCenter = progressRowTop + halfRow;
			weeklyCanvas.drawText(progressLegend[0], halfColumn, progressRowCenter - legendTextHeight * 1.0f + (-textPaint.getFontMetrics().top), textPaint);
			if (progressLegend.length == 2) {
				weeklyCanvas.drawText(progressLegend[1], halfColumn, legendTextHeight * 0.0f + progressRowCenter + (-textPaint.getFontMetrics().top), textPaint);
			}
			// This first pass finds the largest time and progress values, so the second pass can
			// scale each day's bar to the tallest. If every day's progress is zero or negative,
			// maxProgress stays 0 and no progress bars are drawn.
			int maxProgress = 0;
			int maxTime = 0;
			for (int day = 0; day < 7; day++) {
				int dayTime = deckStats.timeStudied.valueAt(day);
				if (dayTime != 0 && dayTime > maxTime) {
					maxTime = dayTime;
				}
				int dayProgress;
				if (session.getSettings().getStudyMode() != 3) {
					dayProgress = deckStats.streakProgress.valueAt(day);
				} else {
					dayProgress = deckStats.intervalProgress.valueAt(day);
					if (day == 0) {
						// The extra known count is added to today's interval progress only,
						// matching the "Progress" row above.
						dayProgress += extraKnownCapacity;
					}
				}
				if (dayProgress != 0 && totalCardsCapacity != 0) {
					int clamped = dayProgress < (-totalCardsCapacity) ? -totalCardsCapacity : dayProgress;
					if (clamped > totalCardsCapacity) {
						clamped = totalCardsCapacity;
					}
					if (clamped > maxProgress) {
						maxProgress = clamped;
					}
				}
			}
			int totalTime = 0;
			int totalProgress = 0;
			for (int day = 0; day < 7; day++) {
				textPaint.setColor(colorInt);
				textPaint.setTextSize(utils.dp(sizeBoost * 2 + 20));
				float valueTextHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
				int dayTime = deckStats.timeStudied.valueAt(day);
				if (dayTime != 0) {
					if (maxTime != 0) {
						paint.setColor(timeColor);
						int timeBar = (int) ((float) dayTime / maxTime * rowHeight);
						if (timeBar >= 1) {
							// Today (day 0) is drawn in column 7 and six days ago in column 1, so
							// the oldest day is on the left. The +1 and -1 keep bars inside the 1
							// px grid lines.
							utils.fillRect(weeklyCanvas, paint, (7 - day) * columnWidth + 1, progressRowTop - timeBar + 1, columnWidth - 1, timeBar - 1);
						}
					}
					totalTime += dayTime;
					weeklyCanvas.drawText("" + (int) (dayTime * 10.0 / 60.0 + 0.5), (7 - day) * columnWidth + halfColumn,
							timeRowCenter - valueTextHeight / 2.0f + (-textPaint.getFontMetrics().top), textPaint);
				}
				int dayProgress;
				if (session.getSettings().getStudyMode() != 3) {
					dayProgress = deckStats.streakProgress.valueAt(day);
				} else {
					dayProgress = deckStats.intervalProgress.valueAt(day);
					if (day == 0) {
						dayProgress += extraKnownCapacity;
					}
				}
				if (dayProgress != 0 && totalCardsCapacity != 0) {
					if (dayProgress < (-totalCardsCapacity)) {
						dayProgress = -totalCardsCapacity;
					}
					if (dayProgress > totalCardsCapacity) {
						dayProgress = totalCardsCapacity;
					}
					if (maxProgress != 0) {
						paint.setColor(progressColor);
						int progressBar = (int) ((float) dayProgress / maxProgress * rowHeight);
						if (progressBar >= 1) {
							utils.fillRect(weeklyCanvas, paint, (7 - day) * columnWidth + 1, rowHeight * 3 - progressBar + 1, columnWidth - 1, progressBar - 1);
						}
					}
					float dayPercent = (float) dayProgress / totalCardsCapacity * 100.0f;
					weeklyCanvas.drawText(String.format(Locale.US, "%1.1f", Float.valueOf(dayPercent)), (7 - day) * columnWidth + halfColumn,
							progressRowCenter - valueTextHeight / 2.0f + (-textPaint.getFontMetrics().top), textPaint);
					totalProgress += dayProgress;
				}
				textPaint.setColor(colorInt2);
				textPaint.setTextSize(utils.dp(sizeBoost + 16));
				float dayTextHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
				// Each column's day name is taken from now minus whole 86400-second days.
				weeklyCanvas.drawText(dayFormat.format(new Date((long) ((now + -day * 86400) * 1000.0))), (7 - day) * columnWidth + halfColumn,
						chartHeight - dayTextHeight - 1.0f + (-textPaint.getFontMetrics().top), textPaint);
			}
			textPaint.setColor(colorInt2);
			textPaint.setTextSize(utils.dp(sizeBoost + 16));
			float avgTextHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
			String avgLabel = utils.localize("Avg");
			float avgCenter = columnWidth * 8 + halfColumn;
			weeklyCanvas.drawText(avgLabel, avgCenter, chartHeight - avgTextHeight - 1.0f + (-textPaint.getFontMetrics().top), textPaint);
			textPaint.setColor(colorInt);
			textPaint.setTextSize(utils.dp(sizeBoost * 2 + 20));
			float avgValueHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
			// Averages divide by the days actually studied, capped at the 7 shown, not by 7. Both
			// divisions are integer divisions and truncate before scaling.
			int studyDays = deckStats.studyDays.dayCount();
			if (studyDays > 7) {
				studyDays = 7;
			}
			if (studyDays != 0) {
				String avgMinutes = "" + (int) (totalTime / studyDays * 10.0 / 60.0 + 0.5);
				float halfValueHeight = avgValueHeight / 2.0f;
				weeklyCanvas.drawText(avgMinutes, avgCenter, timeRowCenter - halfValueHeight + (-textPaint.getFontMetrics().top), textPaint);
				float avgPercent = (float) (totalProgress / studyDays) / totalCardsCapacity * 100.0f;
				weeklyCanvas.drawText(String.format(Locale.US, "%1.1f", Float.valueOf(avgPercent)), avgCenter,
						progressRowCenter - halfValueHeight + (-textPaint.getFontMetrics().top), textPaint);
			}
			textPaint.setColor(colorInt2);
			textPaint.setTextSize(utils.dp(utils.isPhone() ? 22 : 24));
			float titleHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
			textPaint.setTextAlign(Paint.Align.LEFT);
			weeklyCanvas.drawText(utils.localize("Weekly Progress"), columnWidth, (rowHeight - titleHeight) / 2.0f + (-textPaint.getFontMetrics().top), textPaint);
			ImageView weeklyView = new ImageView(this);
			weeklyView.setImageBitmap(weeklyBitmap);
			weeklyView.setId(23);
			// The weekly chart starts hidden. Only the level chart shows until the toggle button
			// is tapped.
			weeklyView.setVisibility(View.INVISIBLE);
			int weeklyLeft = (width - weeklyWidth) / 2;
			layout.addView(weeklyView, utils.layoutParams(weeklyWidth, chartHeight, weeklyLeft, yPos));
			weeklyChartBitmap = weeklyBitmap;
			// Transparent button over the charts toggles between the two.
			Button button = new Button(this);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StudyActivity.this.updateChartTipVisibility();
				}
			});
			button.setContentDescription(utils.localize("Toggle chart"));
			layout.addView(button, utils.layoutParams(weeklyWidth, chartHeight, weeklyLeft, yPos));
			yPos += chartHeight;
			int tipCount = utils.getPrefInt("WeeklyChartTip_2013_12");
			// The counter rises on each build that has progress and stops at 10. The tip is shown
			// only on the build that reaches 10.
			if (tipCount < 10 && progressPercent > 0) {
				int newTipCount = tipCount + 1;
				utils.setPrefInt("WeeklyChartTip_2013_12", newTipCount);
				if (newTipCount == 10) {
					utils.showMessage("Tip", "Tap on the colored bar chart to view a weekly progress chart.", 1, null);
				}
			}
		}
		return yPos;
	}

	/**
	 * Counts finished pending steps. The follow-up runs only when the count exactly reaches
	 * cardCount2, so later calls past that point do nothing. Offset 3 animates the switch; any
	 * other non-zero offset goes to transitionToCard.
	 */
	private void finishPendingAction() {
		completedCount++;
		if (completedCount == cardCount2  &&  cardOffset != 0) {
			if (cardOffset == 3) {
				animateCardSwitch();
			} else {
				transitionToCard(cardOffset);
			}
		}
	}


	private void shutdownTextToSpeech() {
		// Below API 14 nothing is shut down. Otherwise every slot is marked not ready, including
		// empty ones.
		if (appSettings.getApiLevel() < 14) return;
		for (int i = 0; i < 5; i++) {
			if (ttsEngines[i] != null) ttsEngines[i].shutdown();
			ttsReady[i] = false;
		}
	}

	private AnimationSet createSlideAnimation(boolean slideIn, boolean leftToRight) {
		// Speed 3 gives 1 ms, so the slide is effectively instant. 1, 2 and 4 give 350, 300 and
		// 450; anything else keeps 400.
		int animationTime = 400;
		if (preferences.getAnimationSpeed() == 3) animationTime = 1;
		if (preferences.getAnimationSpeed() == 1) animationTime = 350;
		if (preferences.getAnimationSpeed() == 2) animationTime = 300;
		if (preferences.getAnimationSpeed() == 4) animationTime = 450;
		// larger screens get a slightly longer slide
		animationTime += (int) utils.interpolate(utils.getScreenInches(), 3.15F, 8.21F, 0.0F, 120.0F);
		AnimationSet slideAnim = new AnimationSet(true);
		slideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		// Offsets are fractions of the view's own width. 0 is its resting place, and -1 or 1 is
		// one full width to the left or right.
		Animation anim;
		if (slideIn  &&  leftToRight) {
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, -1,
											TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 0);
		} else if (slideIn  &&  !leftToRight) {
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1,
											TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 0);
		} else if (!slideIn  &&  leftToRight) {
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 1,
											TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 0);
		} else {
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1,
											TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 0,
											TranslateAnimation.RELATIVE_TO_SELF, 0);
		}
		anim.setDuration(animationTime);
		slideAnim.addAnimation(anim);
		// Seconds, e.g. 360 ms becomes 0.36.
		animationSeconds = animationTime / 1000.0;
		// Without this listener onAnimationDone is never called for this set.
		if (animationsEnabled) {
			slideAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					onAnimationDone(animation);
				}
				public void onAnimationRepeat(Animation animation) {}
			});
		}
		return slideAnim;
	}


	/**
	 * When play is false, exactly one pair shows stop: the next/back buttons outside review mode,
	 * the edit/back-play buttons in it.
	 */
	private void updatePlayButtons(boolean play) {
		StateListDrawable images = new StateListDrawable();
		images.addState(new int[] {android.R.attr.state_pressed},
				getResources().getDrawable(R.drawable.general_play_pressed));
		images.addState(new int[] {android.R.attr.state_focused},
				getResources().getDrawable(R.drawable.general_play_pressed));
		// StateListDrawable takes the first matching entry, so the empty state set must stay last
		// as the fallback.
		images.addState(new int[] { },
				getResources().getDrawable(R.drawable.general_play));
		StateListDrawable images2 = new StateListDrawable();
		images2.addState(new int[] {android.R.attr.state_pressed},
				getResources().getDrawable(R.drawable.general_stop_pressed));
		images2.addState(new int[] {android.R.attr.state_focused},
				getResources().getDrawable(R.drawable.general_stop_pressed));
		images2.addState(new int[] { },
				getResources().getDrawable(R.drawable.general_stop));
		nextButton.setImageDrawable((play || reviewMode) ? images : images2);
		backButton.setImageDrawable((play || reviewMode) ? images : images2);
		if (editButton != null) {
			editButton.setImageDrawable((play || !reviewMode) ? images : images2);
			backPlayButton.setImageDrawable((play || !reviewMode) ? images : images2);
		}
	}


	/**
	 * Acts only if this up belongs to the latest recorded tap. Resetting lastTapTime afterwards
	 * makes a repeat with the same time a no-op.
	 */
	private void handleTouchUp(double tapTime) {
		if (tapTime == lastTapTime) {
			int dx = Math.abs(upPoint.x - screenSize.x);
			int dy = Math.abs(upPoint.y - screenSize.y);
			// Counts as a tap only if movement stays under 30dp on both axes.
			if (dx < utils.dpToPx(30)  &&  dy < utils.dpToPx(30)) {
				if (canShowSummary()  ||  canAdvanceCard()) {
					setPendingRefresh(true);
				} else if (!browseBlocked  ||  (browseBlocked  &&  allowTapWhenFlipped)) {
					animating3 = true;
					toggleWrongOverlay();
				}
			}
		}
		lastTapTime = 0;
	}

	private void showCardsFront() {
		findActionButton(2);
		submitAnswer(1);
	}


	private ImageButton createPlayButton(boolean reverse) {
		ImageButton audioButton = new ImageButton(this);
		audioButton.setBackgroundColor(Color.TRANSPARENT);
		audioButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		int margin = utils.toPixels(18);
		audioButton.setPadding(margin, margin, margin, margin);
		StateListDrawable images = new StateListDrawable();
		images.addState(new int[] {android.R.attr.state_pressed},
				getResources().getDrawable(R.drawable.general_play_pressed));
		images.addState(new int[] {android.R.attr.state_focused},
				getResources().getDrawable(R.drawable.general_play_pressed));
		images.addState(new int[] { },
				getResources().getDrawable(R.drawable.general_play));
		audioButton.setImageDrawable(images);
		audioButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (!reverse) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) onPlayButtonDoubleTap();
					else if (event.getAction() == MotionEvent.ACTION_UP) onPlayButtonSingleTap();
				} else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) beginAutoPlay();
					else if (event.getAction() == MotionEvent.ACTION_UP) beginManualPlay();
				}
				// Returning false leaves the event unconsumed, so the button's normal press
				// handling still runs.
				return false;
			}
		});
		audioButton.setContentDescription(utils.translate("Play Sound"));
		return audioButton;
	}

	private void showMessage(String text, boolean showOnToggled, boolean visible) {
		RelativeLayout layout = (visible ? backLayout : frontLayout);
		TextView textView = (activeLayout == layout ? answerInput : backEditor);
		counterText.setText(text);
		// Toggled messages use a fixed 30dp size and the answer text colour. Otherwise they copy
		// the matching editor's size and use mid grey.
		counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (showOnToggled ? utils.dpToPx(30)
				: textView.getTextSize()));
		counterText.setTextColor((showOnToggled ? answerInput.getTextColors().getDefaultColor()
				: Color.argb(255, 127, 127, 127)));
		counterText.setVisibility(View.VISIBLE);
		counterText.setId(0);
	}


	/**
	 * Rebuilds the answer panel and keeps the old panel's visibility; a first build starts
	 * visible. If the display size is unknown it assumes 500x500.
	 */
	private void layoutAnswerPanel() {
		Point point = getDisplaySize();
		if (point == null) {
			point = new Point(500, 500);
		}
		int topOffset = getTopOffset();
		// Example: 1920 tall, toolbar 150, status bar padding 40, top offset 60 gives 1920 - 150 -
		// 40 - 60 = 1670.
		int panelHeight = point.y - studySettings.getToolbarHeight()
				- (preferences.hasStatusBarPadding() ? 40 : 0) - topOffset;
		int visibility;
		if (answerPanel != null) {
			visibility = answerPanel.getVisibility();
			rootLayout.removeView(answerPanel);
		} else {
			visibility = View.VISIBLE;
		}
		ResultCallback callback = new ResultCallback() {
			public void onResult(Object arg1, Object arg2) {
				onAnswerPanelChanged((Boolean)arg1);
			}
		};
		answerPanel = new CardPicker(this, point.x, panelHeight, studySettings.getColor(0),
				studySettings.getLayoutStyle() != 1  &&  studySettings.getLayoutStyle() != 3 ? 0 : 20, callback);
		// Inserting at the anchor's index places the panel just before the anchor in drawing
		// order. If the anchor is not a child, the index is -1 and the panel is appended.
		int index = rootLayout.indexOfChild(anchorView);
		rootLayout.addView(answerPanel, index, utils.layoutParams(point.x, panelHeight, 0, topOffset));
		answerPanel.setVisibility(visibility);
	}


	/**
	 * Without a card list, playback stops at the last card when the deck stops at the end, and the
	 * end screen shows only if closeAtEnd is set. A card list wraps back to its first entry.
	 */
	private void advanceToNextCard() {
		stopPlayback();
		ArrayList list = cardList;
		if (list == null) {
			if (session.getSettings().stopsAtEnd()  &&  session.getCardIndex() == session.getCardCount() - 1) {
				if (closeAtEnd) showSessionEnd();
				return;
			}
			session.nextCard(true);
		} else if (++cardIndex2 == list.size()) {
			cardIndex2 = 0;
		}
		showSlideAt(1);
	}


	/**
	 * Stored before speaking so later callbacks can be matched to this utterance.
	 */
	private void speakUtterance(TextToSpeech speech, TtsHelper.Utterance utterance, int voiceIndex) {
		// advanceSpeech reads the utterance spoken as currentAudioPath.
		currentUtteranceId = currentAudioPath = utterance.utteranceId;
		// Percent to 0-1, e.g. 80 becomes 0.8.
		float volume = activeDeck.getSettings().getVolumePercents()[voiceIndex] / 100.0F;
		// Queue mode 0 is QUEUE_FLUSH: anything still queued on this engine is dropped. API 21+
		// prefers the chosen voice, then the locale, then the device default.
		if (appSettings.getApiLevel() >= 21) {
			Voice voice = (Voice)ttsVoices[voiceIndex];
			Locale locale = ttsLocales[voiceIndex];
			if (voice != null) {
				speech.setVoice(voice);
			} else if (locale != null) {
				speech.setLanguage(locale);
			} else {
				speech.setLanguage(Locale.getDefault());
			}
			Bundle bundle = new Bundle();
			bundle.putFloat("volume", volume);
			speech.speak(utterance.text, 0, bundle, utterance.utteranceId);
		} else {
			Locale locale = ttsLocales[voiceIndex];
			HashMap<String, String> params = new HashMap<>();
			params.put("utteranceId", utterance.utteranceId);
			params.put("volume", "" + volume);
			// On older APIs a null locale leaves whatever language the engine last had.
			if (locale != null) {
				speech.setLanguage(locale);
			}
			speech.speak(utterance.text, 0, params);
		}
	}


	/**
	 * Returning false lets the WebView load the URL itself. That covers every URL when browsing is
	 * not blocked, and every scheme other than http and link:.
	 */
	private boolean shouldOverrideUrl(WebView webView, String url) {
		if (!browseBlocked) return false;
		if (url.toLowerCase().startsWith("http")) {
			// Opens http links in the external browser when hasReadme is set or the URL ends in
			// "external" (any case). Otherwise it shows them in an in-app overlay.
			if (hasReadme) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else if (url.toLowerCase().endsWith("external")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				ResultCallback block = new ResultCallback() {
					public void onResult(Object arg1, Object arg2) {
						final View view = (View)arg1;
						if (((String)arg2).equals("Close")) {
							toggleWrongOverlay();
							// On Close the overlay is toggled first and the page view removed 75
							// ms later. Any other result removes it at once.
							utils.getHandler().postDelayed(new Runnable() {
								public void run() {
									rootLayout.removeView(view);
								}
							}, 75L);
						} else {
							rootLayout.removeView(view);
						}
					}
				};
				WebPageView webPageView = new WebPageView(this, url, studySettings.getTextSize(), block);
				// -1, -1 are MATCH_PARENT, so the page fills the root layout.
				rootLayout.addView(webPageView, -1, -1);
			}
		} else if (url.toLowerCase().startsWith("link:")) {
			ArrayList<CardLinks.Link> results = CardLinks.parse(url, session, linkScope);
			// A link that resolves to nothing is still consumed, so nothing loads.
			if (results.size() == 0) return true;
			if (results.size() == 1) {
				openSelectedText(results.get(0));
			} else {
				TableDef tableDef = new TableDef();
				Deck2 lastDeck = null;
				int i = 0;
				while (i < results.size()) {
					CardLinks.Link link = results.get(i);
					// Cards without their own deck are listed under the session deck.
					Deck2 deck = (link.card.getDeck() == null ? session : link.card.getDeck());
					// start a new section whenever the linked deck changes
					if (deck != lastDeck) {
						tableDef.addSection(deck.getDeckName(), null);
					}
					tableDef.addRow(-1, 3, "Link", null, link.title, null, false, true, link);
					i++;
					lastDeck = deck;
				}
				TableListView listView = new TableListView(this, tableDef, false, new RowClickListener() {
					public void onRowClick(TableRow row, boolean result) {
						handleDialogChoice(row);
					}
				});
				utils.showDialog(null, listView, true);
			}
		} else {
			return false;
		}
		return true;
	}


	/**
	 * The deck, preset table and position are cleared first, so a null return always leaves them
	 * unset. Null comes back when the answer is locked, or when the session is filtered and
	 * flipped2 is set.
	 */
	private CardItem pickCurrentCard() {
		CardItem card = null;
		activeDeck = null;
		presetTable = null;
		cardPosition = 0;
		if (answerLocked) return null;
		CardItem current = (cardList == null ? session.getActiveCard() : (CardItem)cardList.get(cardIndex2));
		if (!session.isFiltered()  ||  !flipped2) card = current;
		if (card != null) {
			if (cardList == null) {
				Deck2 parentDeck = session.getParentDeck();
				activeDeck = (parentDeck == null ? session : parentDeck);
			} else {
				activeDeck = session;
			}
			presetTable = PresetTable.forMode(activeDeck.getSelectionMode(), activeDeck);
			cardPosition = PresetTable.layoutFor(activeDeck.getSelectionMode());
			if (appSettings.applyToAllDecks  &&  (session.getPresetName() == null  ||
					session.getPresetName().equals("Select"))) {
				// choose the layout from which sides the card actually has
				boolean hasFront = card.getFieldValue(0) != null;
				boolean hasBack = card.getFieldValue(1) != null;
				int repeatCount = card.getRepeatCount(activeDeck.getSettings().getCardOrder(session));
				int layout;
				// Split: 4 if the card has a front and either no back or a repeat count of 0,
				// otherwise 5. Answer side: 6, or 7 without a front. Plain: 1 for both sides, 2
				// for front only, 3 without a front.
				if (session.getSettings().isSplit()) {
					layout = 5;
					if (hasFront  &&  (!hasBack  ||  repeatCount == 0)) layout = 4;
				} else if (session.getSettings().hasAnswerSide()) {
					layout = (!hasFront ? 7 : 6);
				} else {
					layout = (!hasFront ? 3 : (hasBack ? 1 : 2));
				}
				presetTable = PresetTable.forMode(1, activeDeck);
				cardPosition = layout;
			}
		}
		return card;
	}


    private void setDisplayState(int state) {
		submitAnswer(state);
    }

	private void enableMediaAutoplay(WebView webView) {
		// setMediaPlaybackRequiresUserGesture exists only from API 17.
		if (AppSettings.getInstance().getApiLevel() >= 17) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
	}


	private void showBackCard() {
		findActionButton(1);
		submitAnswer(0);
	}


	/**
	 * Review mode 3 sets the stage directly for fewer than 3 review sets. With exactly 3 it offers
	 * Due/New; with more it offers New/Active (Leitner).
	 */
	private void onStudyPressed() {
		if (answerLocked) {
			answerLocked = false;
			showSlideAt(1);
		} else if (session.getSettings().isFlagged()) {
			session.clearPending();
			session.setFlipState(true);
			session.nextSession();
			showSlideAt(1);
		} else if (session.getSettings().getMode() == 3  &&  !session.isFiltered()) {
			if (session.getReviewCount() < 3) {
				session.setStage(session.getReviewCount());
				session.setFlipState(false);
				showSlideAt(1);
			} else {
				TableDef tableDef = new TableDef();
				tableDef.addSection(null, null);
				if (session.getReviewCount() == 3) {
					tableDef.addRow(0, 3, "Due", null, "", null, false, true, null);
					tableDef.addRow(0, 3, "New", null, "", null, false, true, null);
				} else {
					tableDef.addRow(0, 3, "New", null, "", null, false, true, null);
					tableDef.addRow(0, 3, "Active (Leitner)", null, utils.translate("Active") + " (Leitner)", null, false, true, null);
				}
				TableListView listView = new TableListView(this, tableDef, false, new RowClickListener() {
					@Override
					public void onRowClick(TableRow row, boolean exit) {
						onSortMenuItem(row);
					}
				});
				utils.showDialog("Which set of cards do you want to study?", listView, true);
			}
		} else {
			session.nextSession();
			showSlideAt(1);
		}
	}


	/**
	 * Only the first Ctrl key-down, not auto-repeats, is forwarded, and only when the card can
	 * advance. The event is tagged with source 99 before it reaches onKeyDown.
	 */
	private boolean onCtrlKeyDown(View view, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN  &&
				event.getRepeatCount() == 0  &&  event.isCtrlPressed()  &&
				canAdvanceCard()) {
			event.setSource(99);
			return onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	/**
	 * Holds at most 15 line ids and end positions.
	 * Results of fitTextLines, one slot per text block, up to 15. fullHeight is set only on
	 * overflow.
	 */
	public class CardHistory {
		public boolean hasOverflow;
		public int totalHeight, fullHeight;
		public int[] lineIds, ends;

		public CardHistory() {
			lineIds = new int[15];
			ends = new int[15];
		}
	}


	private void openDeckOptions() {
		// A blocked screen only blinks the button and opens nothing.
		if (browseBlocked) blinkButton(settingsButton);
		if (browseBlocked) return;

		// A pending answer is recorded first so leaving for options does not lose it.
		if (session.hasCards() && pickCurrentCard() != null && !answerSaved && canShowSummary()) selectAnswer(null);
		settingsButton.setAlpha(255);

		// remember the settings that the options screen may change
		optionsOpened = answerChecked = true;
		prevLayoutType = session.getDeck().getLayoutType();
		prevFlipped = session.isFlipped();
		prevDeckType = session.getDeck().getType();
		checkedSpelling = session.getStudyOptions().isSpellingMode();
		// The options screens act on the current deck, which the return from them (onRestart) clears.
		appSettings.setCurrentDeck(session);

		appSettings.editable = false;
		appSettings.favorite = false;
		appSettings.paintOptionsChanged = false;
		appSettings.enabled = false;
		
		session.getDeck().setAnswerVisible(false);

		int textCount = session.getTextCount();
		int deckSideCount = session.getSideCount();

		// Quiz-only decks always get 9 text entries regardless of the deck's text count.
		if (session.quizOnly) textCount = 9;

		// create side-based definitions dynamically
		ScreenDef sideDef;
		sideDef = (ScreenDef)appSettings.getSettingItems().get("Font Size 1-5");
		// Each list is emptied and rebuilt so it holds one entry per text or side of the current
		// deck.
		sideDef.reset(0);
		for (int i = 0; i < textCount; i++) sideDef.addItem(0, "Font Size " + (i + 1), "Text " + (i + 1),  "Value 1", "List Current Deck");
		sideDef = (ScreenDef)appSettings.getSettingItems().get("Font Name 1-5");
		sideDef.reset(0);
		for (int i = 0; i < textCount; i++) sideDef.addItemFull(0, "Font Name " + (i + 1), "Text " + (i + 1), "Value 1", "List Current Deck", 0, "See help above about adding custom fonts.", "Font", "Download Font Open", false, 0, null);
		sideDef = (ScreenDef)appSettings.getSettingItems().get("Text Align 1-5");
		sideDef.reset(0);
		for (int i = 0; i < textCount; i++) sideDef.addItem(0, "Text Align " + (i + 1), "Text " + (i + 1),  "Value 1", "List Current Deck");
		sideDef = (ScreenDef)appSettings.getSettingItems().get("Drawing");
		sideDef.reset(0);
		for (int i = 0; i < deckSideCount; i++) sideDef.addItem(0, "Drawing " + (i + 1), "Side " + (i + 1), "Bool", null);

		// rebuild the timer options of both layouts
		for (int i = 0; i < 2; i++) {
			sideDef = (ScreenDef)appSettings.getSettingItems().get(i == 0 ? "Timers" : "Timers - subLayoutOn");
			sideDef.reset(0);

			for (int i2 = 0; i2 < deckSideCount; i2++) {
				sideDef.addItemFull(0, "Slideshow Delay " + (i2 + 1), "Side " + (i2 + 1) + " Delay", "Value 1", "Edit Current Deck", 4, "In Seconds\nValid values: 0.5 to 45", null, null, false, 0, null);
			}

			if(appSettings.extendedOptions)
				sideDef.addItem(0, "Delay After Sound", null, "Button L w Arrow", "Screen: Slide Delay After Sound");
			sideDef.addItem(0, "Auto Shut-Off", null, "Value 1", "List");
			
			sideDef.addItem(0, "Slide Show Repeat", "Repeat", "Bool", null);
		}

		// create delay after sound for every side
		sideDef = (ScreenDef)appSettings.getSettingItems().get("Slide Delay After Sound");
		sideDef.clear();
		for (int i = 0; i < deckSideCount; i++) {
			sideDef.addHeader("Sound " + (i + 1), null);
			sideDef.addItemFull(i, "Slide Delay After Sound Sec " + (i + 1), "Seconds",  "Value 1", "Edit Current Deck", 5, "In Seconds\nValid values: 0 to 45", null, null, false, 0, null);
			sideDef.addItemFull(i, "Slide Delay After Sound Perc " + (i + 1), "% of Sound Length",  "Value 1", "Edit Current Deck", 5, "Valid values: 0 to 400", null, null, false, 0, null);
		}


        ScreenDef screenDef = (ScreenDef)appSettings.getSettingItems().get("Deck Options - Adv");
        ScreenDef screenDefB = (ScreenDef)appSettings.getSettingItems().get("Deck Options - Basic");
        ScreenDef screenDefA2 = (ScreenDef)appSettings.getSettingItems().get("Deck Options - SubLayout");
        ScreenDef screenDefB2 = (ScreenDef)appSettings.getSettingItems().get("Deck Options - SubLayout Top");
        ScreenDef screenDefC = (ScreenDef)appSettings.getSettingItems().get("Deck Options - ComboType2 Top");
		// deck type 3 uses spaced repetition
		if (session.getDeck().getType() != 3 && screenDef.find("SR Repeat Missed") != null) {
			screenDef.find("SR Repeat Missed").setName("Repeat Missed");
			screenDefB.find("SR Repeat Missed").setName("Repeat Missed");
			screenDefA2.find("SR Repeat Missed").setName("Repeat Missed");
		}
		if (session.getDeck().getType() == 3 && screenDef.find("Repeat Missed") != null) {
			screenDef.find("Repeat Missed").setTitle("SR Repeat Missed");
			screenDefB.find("Repeat Missed").setTitle("SR Repeat Missed");
			screenDefA2.find("Repeat Missed").setTitle("SR Repeat Missed");
		}
		// Browse Mode is offered only before the first card or after the last one.
		screenDefB.find("Browse Mode").setVisible(session.getCurrentIndex() < 0 || session.getCurrentIndex() == session.getTotalCount());
		if (!appSettings.basicMode) screenDef.find("Font / Alignment").setVisible(session.getSideMode() == 3);
		if (screenDef.find("Repeat Missed") != null) {
			screenDef.find("Repeat Missed").setEnabled(session.getDeck().isRepeatMissed());
			screenDefB.find("Repeat Missed").setEnabled(session.getDeck().isRepeatMissed());
		}
		screenDef.setLeftButton(session.isAdvanced() ? null : "Help: Deck Options");
		if (appSettings.extendedOptions) screenDef.find("Advanced Layout").setVisible(session.isAdvanced());
		
		// Later assignments override earlier ones, so the custom screen and then quiz mode take
		// precedence over the layout-based choice.
		if (session.getDeck().isBrowseOnly()) {
			if (activeDeck.getDeck().hasSound()) screenDef = (ScreenDef)appSettings.getSettingItems().get("Deck Options - Browse Only w Sound");
			else if (sideCount == 1) screenDef = (ScreenDef)appSettings.getSettingItems().get("Deck Options - Browse Only 1 Side");
			else screenDef = (ScreenDef)appSettings.getSettingItems().get("Deck Options - Browse Only");
		}
		else if (session.getDeck().isSmartDeck()) screenDef = screenDefB2;
		else if (session.isAdvanced()) screenDef = screenDefC;
		else if (appSettings.basicMenu) screenDef = screenDefB;
		if (appSettings.customBuild && appSettings.customDeckOptions) screenDef = (ScreenDef)appSettings.getSettingItems().get("Deck Options - GTown");
		if (session.getDeck().isQuizMode()) {
			// An index other than -1 means a quiz is already under way.
			if (session.getCurrentIndex() != -1) screenDef = (ScreenDef)appSettings.getSettingItems().get("Quiz In Quiz");
			else if (appSettings.extendedOptions && session.isIntro()) screenDef = (ScreenDef)appSettings.getSettingItems().get("Quiz Only Intro");
			else if (!appSettings.extendedOptions) screenDef = (ScreenDef)appSettings.getSettingItems().get(appSettings.useAltQuizModal ? "Quiz Modal Avery" : "Quiz Modal GTown");
		}
		
		if (session.getDeck().isSmartDeck()) appSettings.addLayoutOptions(session);
		if (session.isAdvanced()) appSettings.addComboTypeOptions(session);

        boolean showFront = session.showFront;

		utils.openScreen(screenDef, appSettings.getSettingsGroup());
		utils.startActivity(this, ScreenActivity.class);
	}


    private void openSelectedText(CardAnimations.TextSelection selection) {

		CardAnimations ca = selection.card;
		String linkText = selection.text;
		int type = selection.mode;
		Integer position = 0;

		// Mode 1 opens the selected item in a new study screen, with 2 passed when flagged and 1
		// otherwise; other modes search the card list.
		if (type == 1) {
			boolean flagged = CardAnimations.isFlagged(selection);
			ArrayList list = new ArrayList<>();
			list.add(selection.item);
			utils.openScreen(selection.item.getDeck(), list, position, !flagged ? 1 : 2);
			utils.launchActivity(this, StudyActivity.class);
		}

		// search the card list for the selected text
		else {
			openedCardList = true;
			appSettings.editable = false;

			// Searches the card's own deck, falling back to the session when it has none.
			Deck2 importDeck = ca.getDeck() == null ? session : ca.getDeck();
			if (session.quizOnly) linkText = linkText.trim();

			// Side index is 0-based, so the title shows it plus one.
			String title = "Text " + (ca.getSideIndex() + 1) + ": " + linkText;
			SearchCriteria criteria = new SearchCriteria(13, 0, 0, 0, title, ca.getSideIndex(), linkText, ca.getHeight());
			utils.openScreen(null, importDeck, position, null, criteria, Boolean.TRUE);
			utils.launchActivity(this, CardListActivity.class);
		}
	}


	private void showBrowseView() {
		// Only one slider is created; later calls do nothing while it exists.
		if (audioHelper != null) return;

		Point point3 = getCardSize();
		// Slider length is 94% of the shorter card dimension, capped at 600: an 800x500 card gives
		// 470, a 1080x700 card gives 600.
		int min = point3.x >= point3.y ? point3.y : point3.x;
		int vHalfSize = (int)(min * 0.94F);
		int vHalfSize2 = vHalfSize > 600 ? 600 : vHalfSize;

		ResultCallback resultCb = new ResultCallback() {
			@Override
			public void onResult(Object arg1, Object arg2) {
				StudyActivity.this.moveToCard((Integer)arg1);
			}
		};

		// The slider's range ends at the last valid index, total count minus one.
		if (cardList == null) audioHelper = new CardSlider(this, session.getCurrentIndex(), session.getTotalCount() - 1, studySettings.isDark(0), appSettings.basicMode && session.getDeck().isBrowseOnly() ? 2 : 1, resultCb);
		else audioHelper = new CardSlider(this, cardListIndex, cardList.size() - 1, studySettings.isDark(0), appSettings.basicMode && session.getDeck().isBrowseOnly() ? 2 : 1, resultCb);

		rootLayout.addView(audioHelper, utils.makeLayoutParams(vHalfSize2, 100, 14, 0, 12, 0, 0, 0, 0, 140));
		
		if (appSettings.basicMode && session.getDeck().isBrowseOnly()) appSettings.browseSliderShown = true;
	}

	private void refreshCurrentCard() {
		if (browseBlocked) return;
		CardItem card = pickCurrentCard();
		if (card == null) return;
		updateCardState(card);
		updateCardInfo(card);
	}

	private void onMenuSelected(TableRow selection) {
		// The dialog is dismissed before the action runs.
		selection.getTableDef().getDialog().dismiss();
		String action;
		if (selection.isSecondOption()) action = selection.getValue();
		else action = selection.getLabel();

		// switching the priority also runs the chosen action
		if (action.equals("Switch to Postpone") || action.equals("Switch to Next Review")) {
			boolean postpone = action.equals("Switch to Postpone");
			// Mode 1 stores postpone priority, 2 next-review priority; the matching action then
			// runs.
			int mode = postpone ? 1 : 2;
			postponeMode = mode;
			utils.savePref("PostponeOrNrPriority", mode);
			action = postpone ? "Postpone w Option" : "Next Review w Option";
		}
		handleMenuAction(action);
	}

	private void setLowProfileUi() {
		rootLayout.setSystemUiVisibility(1);  // SYSTEM_UI_FLAG_LOW_PROFILE
	}

	private void exitBrowseMode() {
		handleMenuAction("Exit Browse Mode");
		showNotice("Browse Mode OFF");
	}

	private Deck2 getActiveDeck() {
		Deck2 deck = this.activeDeck;
		// Falls back to the session when no active deck is set.
		return deck == null ? session : deck;
	}

	private CardHistory buildLayoutInfo(ArrayList lines, ArrayList styles, ArrayList fonts, int maxWidth, int maxHeight, int fontSize, CardItem card) {
		ArrayList plainLines = new ArrayList<>();
		for (String line : (ArrayList<String>) lines) {
			// Markup that starts a new line becomes a newline before the text is measured.
			String text = line.replace("<br><pre-size>", " ").replace("<br>", "\n").replace("<ul>", "\n").replace("<li>", "\n");
			// Lines containing a table get a trailing marker appended.
			if (text.contains("<table")) text = text + "#@!";
			// Two spaces after each closing bold tag.
			String cleaned = text.replace("</tr></table>", "").replace("</tr>", "\n").replace("</b>", "</b>  ");
			cleaned.indexOf("<");
			if (!appSettings.boldTitles) {
				plainLines.add(CardItem.formatText(cleaned, card));
				continue;
			}
			// keep lines that are entirely bold marked as bold
			if (line.startsWith("<b>") && line.endsWith("</b>")) {
				plainLines.add("<b>" + CardItem.formatText(cleaned, card));
				continue;
			}
			plainLines.add(CardItem.formatText(cleaned, card));
		}
		return buildTextLines(plainLines, styles, fonts, maxWidth, maxHeight, fontSize);
	}

	private void confirmExitQuiz() {
		ConfirmListener callback = new ConfirmListener() {
			@Override
			public void onConfirm(String title, String button, int index) {
				StudyActivity.this.onExitQuizChoice(title, button, index);
			}
		};
		utils.showAlert("Exit quiz?", null, 2, callback);
	}

	private void recordAnswer(boolean correct) {
		// Quiz-only decks store a per-side result, 1 or 0, at the 0-based side; other decks update
		// the known flag.
		if (session.quizOnly) activeDeck.getDeck().setSideResult(currentSide - 1, correct ? 1 : 0);
		else activeDeck.getDeck().setKnown(!correct);
	}

	private void onSlideTimer(double token) {
		if (!slideshowRunning) return;
		// ignore ticks from an earlier timer
		if (token != slideTimerToken) return;

		// Whole minutes since the slideshow started, truncated: 359 s gives 5, so a 5-minute
		// shut-off triggers only from 360 s on. A shut-off of 0 disables the check.
		int minutes = (int)((utils.currentSeconds() - slideshowStartTime) / 60.0);
		if (prefs.getAutoShutOffMinutes() != 0 && minutes > prefs.getAutoShutOffMinutes()) stopSlideshow();

		ArrayList list = cardList;
		boolean isLastCard = true;
		// The last-card test uses the card list position when a list is open, otherwise the
		// session position; both indexes are 0-based against a size.
		if (list == null ? session.getCurrentIndex() != session.getTotalCount() - 1 : cardListIndex != list.size() - 1) isLastCard = false;

		// wait for the sound to finish
		if (mediaPlayer != null) {
			// While a sound is still playing, the same token is re-posted every 500 ms instead of
			// rescheduling, so the side only advances once the player has been released; a newer
			// timer's token still makes these retries drop out.
			utils.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					StudyActivity.this.onSlideTimer(token);
				}
			}, 500L);
		}
		else if (!prefs.isSlideShowRepeat() && currentSide == sideCount && isLastCard) {
			advanceToNextCard();
			stopSlideshow();
		}
		else {
			// Moving to the next side is skipped if a popup had to be closed or a pause applies;
			// in that case, and on the last side, the card advances instead.
			if (currentSide != sideCount && !closePopups() && !shouldPauseSlide()) showNextSide(false);
			else advanceToNextCard();
			scheduleSlideTimer();
		}
	}

	private void toggleCardFlag() {
		if (browseBlocked) return;
		CardItem card = pickCurrentCard();
		if (card == null) return;
		card.setFlag(!card.getFlag());
		updateFlagButton(card);
	}

	private void stopSlideshow() {
		if (browseBlocked) return;
		autoPlayOn = keepScreenOn = slideshowRunning = false;
		cancelSlideTimer();
		buildBottomBar();
		fadeButton(findActionButton(5));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void showSlideAt(int cardIndex) {
		updateCardView(cardIndex, true);
	}
	
	private void fadeButton(ImageButton button) {
		if (button == null) return;
		fadeButton(button, 255, button.getId(), 600);
	}

	private void onLongPress(double pressTime) {
		// open the drawing pad only if this press is still current and the finger has not moved
		if (pressTime == lastTapTime) {
			int dx = Math.abs(upPoint.x - screenSize.x);
			int dy = Math.abs(upPoint.y - screenSize.y);
			// The finger may drift under 30 dp on each axis and still count as a long press.
			if (dx < utils.dpToPx(30) && dy < utils.dpToPx(30)) {
				closePopups();
				// A plain color background is reused as the pad color; otherwise opaque black
				// (-16777216) on dark sides and white (-1) on light ones. currentSide is 1-based.
				int color = !imageBackground && !gradientBackground && studySettings.backgroundImage() == null && studySettings.getSide(0).getBackgroundType() == 100 ? studySettings.getSide(currentSide - 1).getBackgroundColor()
						: studySettings.isDark(currentSide - 1) ? -16777216 : -1;
				ResultCallback closeCb = new ResultCallback() {
					@Override
					public void onResult(Object arg1, Object arg2) {
						StudyActivity.this.onDrawingClosed();
					}
				};
				// drawingSide 0 means no side text; other values are 1-based sides.
				String sideText = drawingSide == 0 ? null : pickCurrentCard().getSideText(drawingSide - 1, true);
				int displayWidth = utils.getDisplayWidth();
				int maxWidth = getCardSize().x;
				// Pad width is the display width capped at the study screen's measured width.
				int width = displayWidth > maxWidth ? maxWidth : displayWidth;
				DrawingView view = drawingView = new DrawingView(this, "", null, null, color, sideText, width, session, studySettings.isDark(0), penMode, closeCb);
				// -1, -1 make the pad fill the root layout.
				rootLayout.addView(view, -1, -1);
				drawingShown = true;
			}
		}
		// Cleared on every call so the same press cannot open the pad twice.
		longPressTime = 0.0;
	}

    private void displayCard(int direction, boolean chooseSide) {
        // keepAnswerState carries an entered answer over into the redraw.
        if (!keepAnswerState) {
            answerEntered = false;
        }
        // The game ends when every card has been shown or on the third wrong answer. The same
        // limit of 3 is printed in the game label below.
        if (session.isGame() && (session.position() == session.cardCount() || wrongCount == 3)) {
            gameOver = true;
        }
        CardItem card = currentCard();
        clearPendingTimers();
        // A refresh redraws the same card, so answer state and extra-side mode are kept.
        if (!refreshing) {
            resetAnswerState();
            checkQuizProgress(card);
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
                sideCount = presetTable.findLastUsed(card, layoutIndex, startSide);
                // Skip leading sides that have no content
                if (!isTimedMode() && !hasBottomOffset()) {
                    while (currentSide < sideCount && !presetTable.hasContent(card, layoutIndex, startSide, currentSide)) {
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
                frontLabelB.setText("");
            } else if (session.settings().studyMode() == 3 && session.scoreMode() != 2) {
                frontLabelB.setText(Card.formatStats(card.viewCount(directionIndex), card.correctCount(directionIndex), card.wrongCount(directionIndex),
                        card.lastStudied(directionIndex), card.streak(directionIndex), masterDeck));
            } else {
                frontLabelB.setText(String.format(Locale.US, "%s %d%%", util.translate("Correct:"), Integer.valueOf(percentCorrect)));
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
                frontLabelB.setText(String.format(Locale.US, "%s %d", util.translate("Score:"), Integer.valueOf(correctCount)));
                streakLabel.setText(String.format(Locale.US, "%s: %d / 3", util.translate("Wrong"), Integer.valueOf(wrongCount)));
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
            frontLabelB.setText("");
            streakLabel.setText("");
            statusLabel.setText("");
            categoryLabel.setText("");
            if (extraView != null) {
                extraView.setVisibility(View.INVISIBLE);
            }
            if (cardSideView != null) {
                cardSideView.setVisibility(View.INVISIBLE);
                cardSideView.setContent(null, -1);
            }
            if (badgeView != null) {
                badgeView.setVisibility(View.INVISIBLE);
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
            CardItem card = currentCard();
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
                streakBar.setOrientation(LinearLayout.VERTICAL);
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
                    segment.setVisibility(View.VISIBLE);
                } else if (i < maxStreak) {
                    segment.setVisibility(View.INVISIBLE);
                } else {
                    segment.setVisibility(View.GONE);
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
                // The flag stays set while auto-play is on.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (autoPlayOn) {
                int baseDelay = masterDeck.settings().getSlideDelayAfterSoundSec()[soundSide - 1];
                int lengthPercent = masterDeck.settings().getSlideDelayAfterSoundPerc()[soundSide - 1];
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
                        double stamp = autoPlayStamp = slideTimerToken = util.currentTime();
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
        CardItem card = currentCard();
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
                        StudyActivity.this.accessibilityHint.sendAccessibilityEvent(8);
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
                float revealDelay = session.isGame() ? masterDeck.settings().getGameSpeed() : masterDeck.settings().revealDelay();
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
                revealStamp = alarmTime = now;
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
        messageLabel.setVisibility(View.VISIBLE);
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
        autoPlayOn = keepScreenOn = slideshowRunning = true;
        stopPlayback();
        buildBottomBar();
        selectButton(toolbarButton(6));
        // The screen is kept on for the whole of auto-play. The first tick is posted 1 s later and
        // carries the start time in seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        double start = System.currentTimeMillis() / 1000.0;
        autoPlayStart = slideshowStartTime = start;
        autoPlayStamp = slideTimerToken = start;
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
        shortMessageLabel.setVisibility(View.VISIBLE);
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
        RelativeLayout.LayoutParams scoreParams = (RelativeLayout.LayoutParams) frontLabelB.getLayoutParams();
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

   private void positionPlayButton(ImageButton button, int side)
   {
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)button.getLayoutParams();
      Point screenSize = getScreenSize();
      if (showsAnswerButtons())
      {
         // sit just above the first answer button of this side
         RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)((Button)(side == 1 ? frontButtons : backButtons).get(0))
               .getLayoutParams();
         // Right-aligned with the answer button: 1080 - 40 - 120 = 920 for a 1080 px screen, a 40
         // px margin and a 120 px button.
         layoutParams.leftMargin = screenSize.x - buttonParams.rightMargin - layoutParams.width;
         layoutParams.topMargin = buttonParams.topMargin - layoutParams.height;
      }
      else if (isTypingMode())
      {
         // centered vertically between the top bar and the answer field
         int fieldTop = ((RelativeLayout.LayoutParams)(activeLayout == firstCardLayout ? firstAnswerField : secondAnswerField).getLayoutParams()).topMargin - getTopOffset();
         // An extra 120 dp inset in one orientation only.
         int rightInset = utils.byOrientation(0, utils.dp(120));
         layoutParams.leftMargin = screenSize.x - layoutParams.width - rightInset;
         // With fieldTop 400 and height 100, the button sits 150 below the top offset.
         layoutParams.topMargin = getTopOffset() + (fieldTop - layoutParams.height) / 2;
      }
      else
      {
         int centerX;
         // Position 1 puts the button at a quarter of the width, 2 at three quarters, and anything
         // else in the center. On a 1080 px screen that is 270, 810 or 540.
         if (preferences.getPlayButtonPosition() == 1)
         {
            centerX = screenSize.x / 4;
         }
         else if (preferences.getPlayButtonPosition() != 2)
         {
            centerX = screenSize.x / 2;
         }
         else
         {
            centerX = screenSize.x * 3 / 4;
         }
         layoutParams.leftMargin = centerX - layoutParams.width / 2;
         layoutParams.topMargin = screenSize.y - utils.bySize(255, 325);
         // An expanded control bar overrides the default height and lifts the button above the
         // bar.
         if (controlBarView != null && isVisible(controlBarView) && controlBarView.isExpanded())
         {
            layoutParams.topMargin = utils.adjustMargin(((RelativeLayout.LayoutParams)controlBarView.getLayoutParams()).topMargin
                  - layoutParams.height, utils.dpVertical(-20));
         }
         if (bottomPanel != null)
         {
            // The bottom panel lifts it further, after any control bar adjustment.
            layoutParams.topMargin -= utils.bySize(80, 30);
         }
         View webView;
         if (side == 1)
         {
            webView = frontWebView;
         }
         else
         {
            webView = backWebView;
         }
         if (webView != null && isVisible(webView))
         {
            // A visible web view for this side overrides everything above: the button sits just
            // over it.
            layoutParams.topMargin = ((RelativeLayout.LayoutParams)webView.getLayoutParams()).topMargin
                  - layoutParams.height;
         }
      }
   }

   // action: 0 = play, 1 = stop, 2 = pause, 3 = resume
   private void playSound(int action, int kind, int fieldOverride)
   {
      // Resume continues only if the paused sound is still the one this field would play. A
      // different or missing path turns the request into a fresh play.
      if (soundPaused && action == 3)
      {
         // only resume when the paused sound still belongs to this field
         CardItem card = getCurrentCard();
         // Field choice: selected field first, then the override, then the current field. Fields
         // are 1-based, so 1 is subtracted for the index.
         int fieldIndex = (fieldSelected ? selectedField : (fieldOverride != 0 ? fieldOverride : currentField)) - 1;
         String soundPath;
         if (card != null)
         {
            soundPath = card.getSoundPath(fieldIndex, true);
         }
         else
         {
            soundPath = null;
         }
         if (soundPath != null)
         {
            if (lastSoundPath == null || !soundPath.equals(lastSoundPath))
            {
               action = 0;
            }
         }
         else
         {
            action = 0;
         }
      }
      // In basic mode, a play request for the path already loaded is ignored, so repeated taps do
      // not restart it.
      if (appSettings.basicMode && action == 0 && mediaPlayer != null)
      {
         CardItem card = getCurrentCard();
         int fieldIndex = (fieldSelected ? selectedField : (fieldOverride != 0 ? fieldOverride : currentField)) - 1;
         String soundPath;
         if (card != null)
         {
            soundPath = card.getSoundPath(fieldIndex, true);
         }
         else
         {
            soundPath = null;
         }
         if (soundPath != null)
         {
            if (lastSoundPath != null && soundPath.equals(lastSoundPath))
            {
               return;
            }
         }
      }
      // Only the media player can pause. While text-to-speech is speaking, a pause request becomes
      // a stop.
      if (action == 2)
      {
         if (speakingField == 0)
         {
            mediaPlayer.pause();
            updatePlayButtons(true);
            soundPaused = true;
            return;
         }
         action = 1;
      }
      soundPaused = false;
      if (action == 3)
      {
         mediaPlayer.start();
         updatePlayButtons(false);
         return;
      }
      // Any earlier player is stopped and released before a new sound starts. stop() can throw in
      // some player states; that is swallowed so release still runs.
      if (mediaPlayer != null)
      {
         try
         {
            mediaPlayer.stop();
         }
         catch (Exception e) {}
         mediaPlayer.release();
         mediaPlayer = null;
         soundKind = 0;
      }
      currentUtteranceId = null;
      if (speakingField != 0)
      {
         // speakingField is 1-based; the engine arrays are 0-based.
         TextToSpeech speech = ttsEngines[speakingField - 1];
         if (speech != null)
         {
            speech.stop();
         }
         speakingField = 0;
         soundKind = 0;
      }
      if (action == 0)
      {
         CardItem card = getCurrentCard();
         int field;
         if (fieldSelected)
         {
            field = selectedField;
         }
         else if (fieldOverride != 0)
         {
            field = fieldOverride;
         }
         else
         {
            field = currentField;
         }
         int fieldIndex = field - 1;
         String soundPath;
         if (kind == 1)
         {
            soundPath = card.getSoundPath(fieldIndex, true);
            updatePlayButtons(false);
            // onSoundCompleted reads the side played as soundSide.
            soundSide = field;
            soundStartTime = utils.now();
         }
         else
         {
            if (kind == 7)
            {
               soundPath = "Sound/Unlock.mp3";
            }
            else
            {
               String theme = getSoundDeck().getConfig().getSoundTheme();
               if (theme != null)
               {
                  theme = theme.toLowerCase();
               }
               // A missing or empty theme falls back to "japan" or "guitar".
               if (theme == null || theme.equals(""))
               {
                  if (appSettings.japaneseTheme)
                  {
                     theme = "japan";
                  }
                  else
                  {
                     theme = "guitar";
                  }
               }
               // Kinds 2–5 map to wrong, correct, strong and undo; any other kind uses "done".
               // Theme "Guitar" with kind 3 gives "Sounds/guitar_correct.mp3".
               soundPath = "Sounds/" + theme + "_" + (kind == 2 ? "wrong"
                     : kind == 3 ? "correct" : kind == 4 ? "strong" : kind == 5 ? "undo" : "done") + ".mp3";
            }
            updatePlayButtons(true);
         }
         if (soundPath != null)
         {
            AudioManager audioManager = (AudioManager)getSystemService("audio");
            // Audio focus is requested only when other music is already playing.
            if (audioManager.isMusicActive())
            {
               audioManager.requestAudioFocus(null, 3, 3);
            }
            MediaPlayer player = soundPlayer = mediaPlayer = new MediaPlayer();
            // Only automatic plays get the completion callback. A field played by override
            // finishes without calling onSoundCompleted.
            if (fieldOverride == 0)
            {
               player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer completedPlayer) {
                     StudyActivity.this.onSoundCompleted(completedPlayer);
                  }
               });
            }
            // Volumes are stored as percentages: 80 becomes 0.8. Recordings use the per-field
            // volume, effects the sound volume.
            float volume = (kind == 1 ? deck.getConfig().getFieldVolumes()[fieldIndex] : getSoundDeck().getConfig().getSoundVolume()) / 100.0F;
            try
            {
               // Paths with two or more slashes are files on storage; shorter ones are bundled
               // assets. "Sounds/guitar_done.mp3" has one slash, so it opens as an asset.
               if (utils.countOccurrences(soundPath, "/") >= 2)
               {
                  // Encrypted deck recordings are read whole, decrypted and handed over as a
                  // base64 data URI. Generated "/tts_" files and decks marked decryptedAudio play
                  // straight from the path.
                  if (card.getDeckInfo().isEncrypted() && kind == 1 && !appSettings.decryptedAudio && !soundPath.contains("/tts_"))
                  {
                     byte[] data = utils.readFile(soundPath);
                     if (data == null)
                     {
                        // An unreadable file returns here before soundKind and lastSoundPath are
                        // updated.
                        return;
                     }
                     byte[] decoded = AudioCodec.decrypt(data, appSettings.getAudioKey());
                     String dataUri = "data:audio/mp3;base64," + utils.base64(decoded);
                     mediaPlayer.setDataSource(dataUri);
                  }
                  else
                  {
                     mediaPlayer.setDataSource(soundPath);
                  }
               }
               else
               {
                  // built-in sounds ship as assets
                  AssetFileDescriptor descriptor = getAssets().openFd(soundPath);
                  mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
               }
               mediaPlayer.prepare();
               mediaPlayer.setVolume(volume, volume);
               mediaPlayer.start();
               // Recorded only after a successful start; both the resume check and the basic-mode
               // repeat check compare against it.
               lastSoundPath = soundPath;
            }
            catch (Exception e)
            {
               // Any failure while loading goes through the stop path, which releases the player
               // and clears soundKind.
               playSound(1, 0, 0);
            }
         }
         else if (field != 0 && session.getConfig().getFieldVoices()[fieldIndex] == 99 && ttsReady[fieldIndex])
         {
            // no recording: speak the field with text-to-speech
            TextToSpeech speech = ttsEngines[fieldIndex];
            String text = card.getFieldValue(fieldIndex);
            if (session.vocabMode)
            {
               if (fieldIndex == 2)
               {
                  text = VocabHelper.getFirstLine(card.getFieldValue(2));
               }
            }
            else if (appSettings.altTheme && utils.getLanguage().contains("idiom") && fieldIndex == 4)
            {
               text = card.getFieldText(5);
            }
            else if (appSettings.getApiLevel() < 21)
            {
               text = card.getFieldText(fieldIndex);
            }
            if ((historyList = utterances = TtsHelper.splitText(text, session, card)) != null)
            {
               speech.setSpeechRate(TtsHelper.toSpeechRate(session.getConfig().getSpeechRates()[fieldIndex]));
               for (TtsHelper.Utterance utterance : (ArrayList<TtsHelper.Utterance>)utterances)
               {
                  // Utterance ids cycle from 1 to 5000, then wrap back to 1.
                  if (++utteranceCounter > 5000)
                  {
                     utteranceCounter = 1;
                  }
                  utterance.utteranceId = "" + utteranceCounter;
                  utterance.manual = fieldOverride != 0;
                  float delay = utterance.delay;
                  // Pauses of 0.1 s or more are shortened by 0.05 s, so 0.5 becomes 0.45. Shorter
                  // pauses are kept.
                  if (delay >= 0.1)
                  {
                     utterance.delay = (float)(delay - 0.05);
                  }
               }
               // onUtteranceDone reads the field spoken as cardPosition2.
               speakingField = cardPosition2 = field;
               utteranceIndex = lastCardIndex = 0;
               speakUtterance(speech, (TtsHelper.Utterance)utterances.get(0), fieldIndex);
               updatePlayButtons(false);
               // A placeholder player, so checks for a non-null mediaPlayer treat speech as sound
               // in progress. A tap then stops the speech through the stop path, which also
               // releases this unprepared player.
               mediaPlayer = new MediaPlayer();
            }
         }
         else
         {
            updatePlayButtons(true);
         }
         soundKind = kind;
      }
      else
      {
         updatePlayButtons(true);
      }
   }

   private void gotoNextCard(boolean backwards)
   {
      if (getCurrentCard() == null)
      {
         return;
      }
      int animateFlag = 1;
      if (appSettings.basicMode && cardCount == 1)
      {
         return;
      }
      CardItem card = getCurrentCard();
      resetTimers();
      if (!backwards)
      {
         cardIdx++;
      }
      else
      {
         cardIdx--;
      }
      // Side index wraps within 1..cardCount. With 3 sides, moving forward from 3 goes to 1, and
      // moving back from 1 goes to 3.
      if (cardIdx > cardCount)
      {
         cardIdx = 1;
      }
      else if (cardIdx < 1)
      {
         cardIdx = cardCount;
      }
      // skip sides that have nothing to show
      if (!backwards)
      {
         while (true)
         {
            // Empty sides are skipped, but the forward search stops at the last side and the
            // backward one at side 1, so this loop never wraps.
            if (cardIdx >= cardCount || presetTable.hasContent(card, cardPosition, cardIdNr, cardIdx))
            {
               break;
            }
            cardIdx++;
         }
      }
      else
      {
         while (true)
         {
            if (cardIdx <= 1 || presetTable.hasContent(card, cardPosition, cardIdNr, cardIdx))
            {
               break;
            }
            cardIdx--;
         }
      }
      bindCard(card);
      // Set before computing animate, so animate is 0 only when animations are off.
      bottomIndex = 3;
      cardSwipeDir = backwards;
      updateCorrectButton();
      moreTextArrow.setVisibility(visibilityOf(arrowEligible && !answerShown));
      if (isVisible(moreTextArrow))
      {
         // The arrow tip is offered once, and only early in a session (under 5 s) or while
         // dirtyFlag is off. It is marked shown even when basic mode or the alt theme suppresses
         // the message.
         if (!appSettings.arrowTipShown && (!appSettings.dirtyFlag || session.getSessionMillis() < 5000))
         {
            if (!appSettings.basicMode && !appSettings.altTheme)
            {
               utils.showMessage("Scrolling Text || Green Arrow Message Title",
                     String.format(Locale.US, "%s\n\n%s",
                     utils.translate("When a card has too much text to fit on the screen, you will see a small green arrow at the bottom.\n\nTo enter text zoom mode, touch and hold anywhere in the text body. || Green Arrow Message"),
                     utils.translate("(There is an option to scroll immediately without using a separate zoom mode.) || Green Arrow Message 2")),
                     1, null);
            }
            appSettings.arrowTipShown = true;
         }
      }
      int animate = !animationsEnabled || bottomIndex == 0 ? 0 : animateFlag;
      if (pendingAnimation == 0 || animate == 0)
      {
         animateCardSwitch();
      }
   }

   private void gotoNextReview()
   {
      if (getCurrentCard() == null)
      {
         return;
      }
      if (session.getConfig().getStudyMode() != 3)
      {
         return;
      }
      // Postponing applies only in study mode 3, when the review status is not 2, and when
      // canPostpone allows it.
      if (session.getReviewStatus() == 2)
      {
         return;
      }
      if (!canPostpone())
      {
         return;
      }
      String action;
      if (session.getReviewStatus() == 0)
      {
         action = "Next Review w Title";
      }
      else
      {
         if (postponeMode == 0)
         {
            postponeMode = utils.getIntSetting("PostponeOrNrPriority");
         }
         // The setting is cached after the first read; 0 or unset means 1, postpone.
         if (postponeMode == 0)
         {
            postponeMode = 1;
         }
         action = postponeMode == 1 ? "Postpone w Option" : "Next Review w Option";
      }
      handleMenuAction(action);
   }

   private void onPlayButtonDown()
   {
      fieldSelected = false;
      handleDoubleTap();
   }

   private void animateCardSwitch()
   {
      RelativeLayout previousLayout = activeLayout;
      RelativeLayout nextLayout = activeLayout = previousLayout == firstCardLayout ? secondCardLayout : firstCardLayout;
      int secondChild = 1;
      Animation inAnimation;
      Animation outAnimation;
      if (alternateAnimation && !animationsEnabled)
      {
         int displayedChild = cardAnimator.getDisplayedChild();
         if (displayedChild == 0)
         {
            inAnimation = nextInAnimation;
         }
         else
         {
            inAnimation = previousInAnimation;
         }
         outAnimation = displayedChild == 0 ? nextOutAnimation : previousOutAnimation;
      }
      else
      {
         int forward;
         // Forward unless swiping back. With exactly two sides, arriving at side 1 uses the
         // backward animation, so the two sides alternate direction.
         if (!cardSwipeDir && (cardCount != 2 || cardIdx != 1))
         {
            forward = 1;
         }
         else
         {
            forward = 0;
         }
         if (forward != 0)
         {
            inAnimation = nextInAnimation;
         }
         else
         {
            inAnimation = previousInAnimation;
         }
         if (forward != 0)
         {
            outAnimation = nextOutAnimation;
         }
         else
         {
            outAnimation = previousOutAnimation;
         }
      }
      if (animationsEnabled)
      {
         // Animation style 3 passes no in-animation.
         flipCard(previousLayout, nextLayout, preferences.getAnimationStyle() == 3 ? null : inAnimation, outAnimation, true);
      }
      else
      {
         cardAnimator.setInAnimation(inAnimation);
         cardAnimator.setOutAnimation(outAnimation);
         cardAnimator.setDisplayedChild(activeLayout == firstCardLayout ? 0 : secondChild);
      }
      if (announceAfterAnimation)
      {
         // The stamp lets onAnimationFinished ignore callbacks from an older switch. The delay
         // converts seconds to ms plus 50: 0.3 s gives 350 ms.
         double stamp = animationStamp = utils.now();
         utils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
               StudyActivity.this.onAnimationFinished(stamp);
            }
         }, (long)(animationDuration * 1000.0 + 50.0));
      }
      announceAfterAnimation = false;
      AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService("accessibility");
      // announceAfterAnimation was just cleared, so the card is announced here whenever
      // accessibility is on.
      if (accessibilityManager != null && accessibilityManager.isEnabled() && !announceAfterAnimation)
      {
         announceCard();
      }
      if (appSettings.getApiLevel() >= 14 && !preferences.isStatusBarShown())
      {
         hideSystemUi();
      }
   }

   private void showPreviousCard()
   {
      saveElapsedTime();
      ArrayList list = browseList;
      if (list == null)
      {
         // A limited session with no cards left stays put.
         if (session.getConfig().isLimited() && session.getCardsLeft() == 0)
         {
            return;
         }
         session.moveCard(false);
      }
      else if (--browseIndex == -1)
      {
         // Browse mode wraps from the first card to the last: with 5 cards, index 0 becomes 4.
         browseIndex = list.size() - 1;
      }
      showCard(2);
   }

   private void onPlayButtonUp()
   {
      fieldSelected = false;
      handleSingleTap();
   }

   private void onTap()
   {
      findActionButton(15);
      handleGesture("tap");
   }

   private boolean isRatingEnabled()
   {
      // Rating is only for live study: not finished, not browsing, not a review.
      return session.getConfig().isRatingOn() && !session.isFinished() && browseList == null && !session.isReview();
   }

   private void handleDoubleTap()
   {
      if (locked)
      {
         return;
      }
      double now = System.currentTimeMillis() / 1000.0;
      // a second press within half a second toggles auto-play
      if (now - lastPlayTapTime < 0.5 && (!preferences.isDoubleTapMode() || deck.getConfig().isPauseOnTap()))
      {
         if (!soundPaused && (!deck.getConfig().isPauseOnTap() || !preferences.isDoubleTapMode()))
         {
            if (!appSettings.basicMode)
            {
               // Where the auto-play setting lives: per side in vocab mode, in the session config
               // when dirtyFlag is set, otherwise in preferences.
               if (session.vocabMode)
               {
                  VocabHelper.setSideAutoPlay(deck, cardIdx - 1, !VocabHelper.isSideAutoPlay(deck, cardIdx - 1));
               }
               else if (appSettings.dirtyFlag)
               {
                  session.getConfig().setAutoPlay(!session.getConfig().isAutoPlay());
               }
               else
               {
                  preferences.setAutoPlay(!preferences.isAutoPlay());
               }
               showNotice(isAutoPlayOn() ? "Auto Play Sound ON" : "Auto Play Sound OFF");
               if (!isAutoPlayOn() && deck.getConfig().getLockMode() == 2 && locked)
               {
                  locked = false;
                  playSound(0, 7, 0);
               }
            }
         }
         else
         {
            playSound(1, 0, 0);
         }
      }
      // Press time for the hold check. onAutoPlayTimeout compares against it 0.5 s later, and
      // handleSingleTap on release sets it to 0, so auto-play starts only if the button is still
      // held after half a second.
      autoPlayStamp = now;
      lastPlayTapTime = now;
      autoPlayDelay = 0;
      if (!keepScreenOn)
      {
         // Every press clears the flag unless keepScreenOn is set.
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      // The hold timer is armed only when nothing is playing.
      if (mediaPlayer == null)
      {
         utils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
               StudyActivity.this.onAutoPlayTimeout(now);
            }
         }, 500L);
      }
   }

   private void restartStudy()
   {
      stopTimer();
      session.resetProgress();
      session.setLearnMode(false);
      resetCardState();
      session.setDirty(true);
      // Study mode 2 restarts with restartPending set and animation suppressed for that showCard
      // only.
      if (session.getConfig().getStudyMode() == 2)
      {
         restartPending = true;
         suppressAnimation = true;
         showCard(1);
         suppressAnimation = false;
      }
      else
      {
         showCard(1);
      }
   }

   private void restartUntimed()
   {
      resumeTimer();
      session.resetProgress();
      session.setPaused(false);
      session.getConfig().setTimed(false);
      session.setDirty(true);
      if (session.getConfig().getStudyMode() == 2)
      {
         restartPending = true;
         suppressAnimation = true;
         showCard(1);
         suppressAnimation = false;
      }
      else
      {
         showCard(1);
      }
   }

   private void handleSingleTap()
   {
      if (locked)
      {
         return;
      }
      if (autoPlayDelay == 0)
      {
         // An unlock sound (kind 7) is never interrupted by a tap.
         if (soundKind != 7)
         {
            int pauseAction = 2;
            if (mediaPlayer != null && soundKind == 1)
            {
               if (soundPaused)
               {
                  playSound(3, 1, 0);
               }
               else
               {
                  // A playing recording is paused or stopped depending on pause-on-tap.
                  playSound(!deck.getConfig().isPauseOnTap() ? 1 : pauseAction, 0, 0);
               }
            }
            else
            {
               // The per-field pause seconds become the auto-play delay. A positive value keeps
               // the screen on.
               if ((autoPlayDelay = deck.getConfig().getPauseSeconds()[(fieldSelected ? selectedField : currentField) - 1]) > 0 && !keepScreenOn)
               {
                  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
               }
               playSound(0, 1, 0);
               int tipCount = utils.getIntSetting("AutoPlayTip_2011_10");
               // The tip counter stops at 2, and the message shows only on the tap that reaches 2.
               if (tipCount < 2 && (!appSettings.dirtyFlag || session.getSessionMillis() < 5000))
               {
                  int newCount = tipCount + 1;
                  utils.setIntSetting("AutoPlayTip_2011_10", newCount);
                  if (newCount == 2 && !appSettings.basicMode)
                  {
                     utils.showMessage("Tip", "You can toggle auto-play on/off by double-tapping play button.", 1, null);
                  }
               }
            }
         }
      }
      // Clearing the stamp cancels any pending hold from handleDoubleTap.
      autoPlayStamp = 0.0;
   }

   private void startLearnMode()
   {
      session.saveProgress();
      if (modeLabel == null)
      {
         int color = (studySettings.isDark(0) ? new ColorValue(0.6F, 1.0F, 0.6F, 1.0F) : new ColorValue(0.0F, 0.5F, 0.0F, 1.0F)).toColor();
         modeLabel = utils.createLabel(this, null, false, 38, color, 0, 17, false);
         // Screen types 1 and 3 use 59, types 2 and 4 use 23, and others use 11.
         int topMargin = studySettings.borderStyle() != 1 && studySettings.borderStyle() != 3 ? studySettings.borderStyle() != 2 && studySettings.borderStyle() != 4 ? 11 : 23 : 59;
         mainLayout.addView(modeLabel, utils.layoutParams(-1, 45, 14, 0, 10, 0, 0, 0, topMargin, 0));
         // Created hidden; built only once and reused afterwards.
         modeLabel.setVisibility(View.INVISIBLE);
      }
      session.setLearnMode(true);
      resetCardState();
      session.setDirty(true);
      showCard(1);
   }

   private void resumeTimer()
   {
      session.setPaused(false);
      // add the time spent paused to the elapsed time
      session.setElapsedTime(session.getElapsedTime() + utils.now() - session.getPauseTime());
      if (!session.getConfig().hasTimeLimit())
      {
         // Without a configured limit, the time limit is reset to 0.
         session.setTimeLimit(0.0);
      }
      timerLabel.setText(session.getTimerText());
      // Only theme style 2 gets the inset and padding.
      timerLabel.setInset(appSettings.themeStyle != 2 ? 0 : scaledSize(0.4F));
      int padding;
      if (appSettings.themeStyle != 2)
      {
         padding = 0;
      }
      else
      {
         padding = scaledSize(0.4F);
      }
      setViewPadding(timerLabel, padding, padding, 0);
      timerLabel.setId(0);
      refreshHeader();
      refreshFooter();
   }

   // length of the sound file in seconds, with a small margin
   private float getAudioDuration(String path)
   {
      float seconds = 0.0F;
      if (path != null)
      {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         try
         {
            retriever.setDataSource(path);
            // Key 9 is the duration in milliseconds. 2500 ms gives 2.62 s.
            String durationText = retriever.extractMetadata(9);
            seconds = (float)(utils.parseNumber(durationText) / 1000.0F + 0.12);
            retriever.release();
         }
         catch (Exception e) {}
      }
      // 0 when the path is null or the metadata cannot be read.
      return seconds;
   }

   private void openGame()
   {
      openedGame = true;
      ScreenDef screen = (ScreenDef)appSettings.getScreens().get(session.getConfig().isAdvancedLayout() ? "Game - Adv Layout" : "Game");
      utils.prepareScreen(screen, appSettings.getRootScreen());
      utils.openActivity(this, ScreenActivity.class);
   }

   private void startTimedMode()
   {
      session.saveProgress();
      session.getConfig().setTimed(true);
      session.setPaused(false);
      session.setDirty(true);
      showCard(1);
   }

   private void onAutoPlayTimeout(double stamp)
   {
      // still held since the press: start auto-play
      if (stamp == autoPlayStamp)
      {
         // A non-zero delay makes handleSingleTap ignore the release of this hold. handleDoubleTap
         // clears it on the next press.
         autoPlayDelay = 999;
         if (!keepScreenOn)
         {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         }
         playSound(0, 1, 0);
      }
   }

	private void onSortMenuItem(TableRow tableRow) {
		// The dialog is dismissed before study restarts; the labels must match the menu text
		// exactly.
		tableRow.getTableDef().getDialog().dismiss();
		String name = tableRow.getLabel();

		if (name.equals("New")) {
			session.setSortMode(0);
			onStudyPressed();
		}

		else if (name.equals("Due")) {
			session.setSortMode(1);
			onStudyPressed();
		}

		else if (name.equals("Active (Leitner)")) {
			session.setSortMode(2);
			onStudyPressed();
		}
	}

	// Shrinks the text size step by step (mode is the step) until the measured text fits the box height.
	private Coordinates fitTextToBox(String text, String fontName, int boxWidth, int boxHeight, int textSize, int mode) {
		// A start size below the minimum is raised to it unless mode is negative.
		if (textSize < getFontSize()) {
			if (mode >= 0)
				textSize = getFontSize();
		}

		int lineCount = 0;
		int lineSpace = 0;

		Typeface typeface = DeckUtil.getTypeface(fontName);

		boolean useBlankLine = text.indexOf("\n\n") != -1;
		boolean order = text.endsWith("#@!");

		// Stops after one pass when mode is 0 or less, when the spaced height fits the box, or
		// when the size has reached the getFontSize floor.
		while (1 != 0) {
			measureView.setText(text);
			if (!flipping) {
				measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			} else {
				measureView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, utils.toSp(textSize));
			}

			measureView.setTypeface(typeface);

			int measuredHeight = utils.measureText(measureView, boxWidth, false);
			measureView.setText(" ");
			int blankHeight = utils.measureText(measureView, boxWidth, false);

			if (contentTextView != null) {
				if (!flipping) {
					contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				} else {
					contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, utils.toSp(textSize));
				}

				contentTextView.setTypeface(typeface);
				contentTextView.setText(text);
			}

			if (blankHeight == 0) {
				utils.logError("Divide by zero error.");
			}

			// One line's height comes from measuring a single space, so e.g. 180 px of text over a
			// 45 px blank line gives 4 lines.
			lineCount = measuredHeight / blankHeight;

			// Text containing a blank line counts one line fewer, but never below 1.
			if (useBlankLine && lineCount > 1) {
				--lineCount;
			}

			// Adds 10% headroom to the measured height, e.g. 200 px becomes 220.
			lineSpace = (int) (measuredHeight * 1.1F);

			if (order) {
				// Text ending in "#@!" gets an extra 5 dp per line on top of the headroom.
				lineSpace = lineSpace + +utils.toDp(5) * lineCount;
			}

			if (mode <= 0 || lineSpace <= boxHeight || textSize == getFontSize()) {
				break;
			}

			// Mode 2 shrinks in steps of 2 while the overshoot is 100 dp or more, then drops to
			// steps of 1 for finer fitting near the target.
			if (mode == 2) {
				if (lineSpace - boxHeight < utils.toDp(100)) {
					mode = 1;
				}
			}

			textSize = textSize - mode;
			if (textSize < getFontSize()) {
				textSize = getFontSize();
			}
		}

		Coordinates o = new Coordinates();
		// lineId carries the final text size, not a line identifier.
		o.lineId = textSize;
		o.lineCount = lineCount;
		o.lineSpace = lineSpace;
		return o;
	}

	private void openQuizModal() {
		StudyActivity.this.answerChecked = true;
		ScreenDef screenDef = (ScreenDef) appSettings.getSettingItems().get(appSettings.dirtyFlag ? "Quiz Modal" : (appSettings.applyToAllDecks2 ? "Quiz Modal James" : "Quiz Modal GTown"));
		utils.setScreenDef(screenDef, appSettings.getSettingsGroup());
		utils.openActivity(StudyActivity.this, ScreenActivity.class);
	}

	private class Coordinates {
		public int lineId;
		public int lineSpace;
		public int lineCount;
	}

	private boolean shouldShowNext(boolean nth) {
		// Mode 1 applies only when nth is false, mode 3 only when nth is true, and mode 2 always.
		return activeDeck.getConfig().getPlayMode() == 1 && !nth || activeDeck.getConfig().getPlayMode() == 3 && nth || activeDeck.getConfig().getPlayMode() == 2;
	}

	private Bitmap buildCardBitmap(int nth, boolean isChinese) {
		Point cardSize = getCardSize();
		// Below 1 this shrinks the bitmap; the divisor grows with text scale (1.06 above 4, 1.12
		// above 6).
		float scale = 170.0F / utils.getDensity() / (utils.getTextScale() > 6.0F ? 1.12F : (utils.getTextScale() > 4.0F ? 1.06F : 1.0F));

		// Only card style 5 has its scale floored at 0.5.
		if (scale < 0.5F && studySettings.getCardStyle() == 5) {
			scale = 0.5F;
		}

		if (scale < 1.0F) {
			cardSize = new Point((int) (cardSize.x * scale), (int) (cardSize.y * scale));
		}

		Bitmap bitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, cardSize.x, cardSize.y, false);
		Canvas canvas = new Canvas(bitmap);
		Drawable shadowDrawable = null;
		// Rescales the offset from 220 to 170 units, e.g. 44 becomes 34.
		int cardOffset = (int) (studySettings.getCardOffset() / 220.0F * 170.0F);
		int h = cardSize.y - 10 - cardOffset;
		Bitmap shadowBitmap = null;

		if (studySettings.getCardStyle() == 2) {
			shadowBitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, cardSize.x, cardSize.y, false);
			Canvas canvas1 = new Canvas(shadowBitmap);
			Drawable drawable = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_card_mask);
			drawable.setBounds(0, 0, cardSize.x, h);
			drawable.draw(canvas1);
			shadowDrawable = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_card_shadow);
			shadowDrawable.setBounds(0, 0, cardSize.x, h);
			shadowDrawable.setAlpha(toAlpha(studySettings.getShadowAlpha()));
		}

		else if (studySettings.getCardStyle() == 3) {
			int spacing = 26;
			int h1 = cardSize.y;
			shadowBitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, cardSize.x, h1, false);
			Canvas canvas1 = new Canvas(shadowBitmap);
			Drawable drawable = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_square_mask);
			int bottom = h1 - 70 - cardOffset + spacing;
			drawable.setBounds(0, spacing, cardSize.x, bottom);
			drawable.draw(canvas1);
			shadowDrawable = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_square_shadow);
			shadowDrawable.setBounds(0, spacing, cardSize.x, bottom);
			shadowDrawable.setAlpha(toAlpha(studySettings.getShadowAlpha()));
		}

		else if (studySettings.getCardStyle() == 4) {
			shadowBitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, cardSize.x, cardSize.y, false);
			Canvas canvas1 = new Canvas(shadowBitmap);
			Drawable drawable = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_fuzzy);
			drawable.setBounds(0, 0, cardSize.x, h);
			drawable.draw(canvas1);
		}

		if (studySettings.getBackImage() != null) {
			String fileName = Deck.getFileName(studySettings.getBackImage(), isChinese);
			Drawable imageDrawable = null;

			// A "* " prefix selects a file under Deck.getBasePath; any other name is looked up as
			// a resource.
			if (!studySettings.getBackImage().startsWith("* ")) {
				int resourceId = utils.getResourceId(this, fileName);
				imageDrawable = getResources().getDrawable(resourceId);
			} else {
				imageDrawable = Drawable.createFromPath(Deck.getBasePath() + fileName);
			}

			if (imageDrawable != null) {
				imageDrawable.setBounds(0, 0, cardSize.x, cardSize.y);
				imageDrawable.draw(canvas);
			}
		}

		ColorValue backgroundColor = studySettings.getCardBackground(0);

		// A fully transparent colour skips the fill so the image beneath stays visible.
		if (backgroundColor.getAlpha() != 0) {
			canvas.drawColor(backgroundColor.toInt());
		}

		if (studySettings.getBackGradientType() != 0 && studySettings.getBackGradientAlpha() != 0) {
			String resName = studySettings.getBackGradientType() == 1 ? "themebg_gradientlinearblacktoclear" : "themebg_gradientradialwhitetoclear";
			Drawable gradientDrawable = getResources().getDrawable(utils.getResourceId(this, resName));
			gradientDrawable.setBounds(0, 0, cardSize.x, cardSize.y);
			gradientDrawable.setAlpha(toAlpha(studySettings.getBackGradientAlpha()));
			gradientDrawable.draw(canvas);
		}

		// DST_IN keeps the card's pixels only where the mask bitmap is opaque, so this must run
		// after the image, colour and gradient are drawn and before the shadow, or the shadow
		// would be clipped too.
		if (shadowBitmap != null) {
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(shadowBitmap, 0, 0, paint);
			// The mask bitmap is used only for this composite and is released right after.
			shadowBitmap.recycle();
		}

		if (shadowDrawable != null) {
			shadowDrawable.draw(canvas);
		}

		return bitmap;
	}

	private int addMenuButton(RelativeLayout layout, int y, String label, View.OnClickListener listener, boolean isFullWidth) {
		int width = utils.toDp(350);
		// Buttons that are not full width are 10 dp taller and use a font 6 larger; the height is
		// returned so callers can stack buttons.
		int height = utils.toDp((isFullWidth ? 0 : 10) + 65);
		// Centres the 350 dp button within the card width.
		int x = (getCardSize().x - width) / 2;
		ColorValue color = isFullWidth ? (studySettings.hasOption(0) ? new ColorValue(1, 1, 1, 0.7F) : new ColorValue(0, 0, 0, 0.7F)) : (studySettings.hasOption(0) ? new ColorValue(1, 1, 1, 1) : new ColorValue(0, 0, 0, 1));
		View button = utils.createButton(this, label, true, (utils.isLargeText() ? 26 : 28) + (isFullWidth ? 0 : 6), color.toInt(), 0, 0, 0, 0, studySettings.hasOption(0) ? 7 : 8);

		button.setOnClickListener(listener);
		layout.addView(button, utils.createLayoutParams(width, height, x, y));

		return height;
	}

	private void onTimeChanged(double time) {
		// Ignores callbacks whose time is not the current cardStartTime2, so older timers have no
		// effect.
		if (time != cardStartTime2) {
			return;
		}

		if (cardNumber == 0) {
			return;
		}

		if (activeDeck == null) {
			return;
		}

		// cardNumber is 1-based here, indexing getCardCounts from 0.
		autoPlayCountdown = activeDeck.getConfig().getCardCounts()[cardNumber - 1];

		// Adds the keep-screen-on flag only while a countdown is positive and keepScreenOn is
		// false.
		if (autoPlayCountdown > 0 && keepScreenOn == false) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (mediaPlayer == null || backStyle == 1) {
			playSound(0, 1, 0);
		}
	}

	private void showQuizResults() {
		// The end time is stamped only the first time results are shown, while getResultTime is
		// still 0.
		if (session.getResultTime() == 0) {
			session.setEndTime(utils.getCurrentTime());
			session.setPending(false);
		}

		int totalCards = session.getTotalCards();
		int correctCount = session.getCorrectCount();
		int timeSpent = (int) session.getElapsed();
		int wrongCount = 0;

		for (int i = 0; i < session.getResults().size(); i++) {
			// Each result entry equal to 3 is counted into wrongCount.
			if (((Integer) session.getResults().get(i)).intValue() == 3) {
				wrongCount++;
			}
		}

		utils.saveQuizResult(session, totalCards, correctCount, wrongCount, timeSpent);
		utils.openActivity(this, QuizResultActivity.class);
	}

	private Bitmap buildThemedBitmap(boolean isBackSide) {
		LayoutMetrics layout = pickBackground();

		if (layout == null) {
			return null;
		}

		Point size = layout.getFullSize();
		float baseScale = 170.0F / utils.getDensity() / (utils.getTextScale() > 6.0F ? 1.12F : (utils.getTextScale() > 4.0F ? 1.06F : 1.0F));
		// The scale is floored at 0.5, so scaleRatio is above 1 only when clamped; e.g. baseScale
		// 0.4 gives scale 0.5 and ratio 1.25.
		float scale = 0.5F;

		if (!(baseScale < 0.5F)) {
			scale = baseScale;
		}

		// How much larger the scaled drawing is than the unclamped scale.
		float scaleRatio = scale / baseScale;

		if (scale < 1.0F) {
			size = new Point((int) (size.x * scale), (int) (size.y * scale));
		}

		Bitmap bitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, size.x, size.y, false);
		Canvas canvas = new Canvas(bitmap);
		Drawable imageDrawable = null;

		if (studySettings.getFrontImage() != null) {
			String fileName = Deck.getFileName(studySettings.getFrontImage(), isBackSide);

			if (!studySettings.getFrontImage().startsWith("* ")) {
				int resourceId = utils.getResourceId(this, fileName);
				imageDrawable = getResources().getDrawable(resourceId);
			} else {
				imageDrawable = Drawable.createFromPath(Deck.getBasePath() + fileName);
			}

			if (imageDrawable != null) {
				imageDrawable.setBounds(0, 0, size.x, size.y);
				imageDrawable.draw(canvas);
			}
		}

		ColorValue backgroundColor = studySettings.getBackground();

		if (backgroundColor.getAlpha() != 0) {
			canvas.drawColor(backgroundColor.toInt());
		}

		if (studySettings.getGradientType() != 0 && studySettings.getGradientAlpha() != 0) {
			String resName = studySettings.getGradientType() == 1 ? "themebg_gradientlinearblacktoclear" : "themebg_gradientradialwhitetoclear";
			Drawable gradientDrawable = getResources().getDrawable(utils.getResourceId(this, resName));
			gradientDrawable.setBounds(0, 0, size.x, size.y);
			gradientDrawable.setAlpha(toAlpha(studySettings.getGradientAlpha()));
			gradientDrawable.draw(canvas);
		}

		Drawable shadowDrawable = null;

		if (studySettings.hasDivider()) {
			Paint paint = new Paint();
			paint.setColor(studySettings.getDividerColor().toInt());
			canvas.drawRect(0, size.y - (float) 19 * scaleRatio, size.x, size.y, paint);
		}

		Bitmap shadowBitmap = null;

		if (studySettings.getCardStyle() == 1) {
			shadowBitmap = Bitmap.createScaledBitmap(appSettings.thumbnail, size.x, size.y, false);
			Canvas canvas1 = new Canvas(shadowBitmap);

			if (studySettings.getBackImage() != null) {
				String fileName = Deck.getFileName(studySettings.getBackImage(), isBackSide);
				Drawable drawable = null;

				if (!studySettings.getBackImage().startsWith("* ")) {
					int resourceId = utils.getResourceId(this, fileName);
					drawable = getResources().getDrawable(resourceId);
				} else {
					drawable = Drawable.createFromPath(Deck.getBasePath() + fileName);
				}

				if (drawable != null) {
					drawable.setBounds(0, 0, size.x, size.y);
					drawable.draw(canvas1);
				}
			}

			backgroundColor = studySettings.getCardBackground(0);

			if (backgroundColor.getAlpha() != 0) {
				canvas1.drawColor(backgroundColor.toInt());
			}

			if (studySettings.getBackGradientType() != 0 && studySettings.getBackGradientAlpha() != 0) {
				String resName = studySettings.getBackGradientType() == 1 ? "themebg_gradientlinearblacktoclear" : "themebg_gradientradialwhitetoclear";
				Drawable gradientDrawable = getResources().getDrawable(utils.getResourceId(this, resName));
				gradientDrawable.setBounds(0, 0, size.x, size.y);
				gradientDrawable.setAlpha(toAlpha(studySettings.getBackGradientAlpha()));
				gradientDrawable.draw(canvas1);
			}

			int cardOffset = (int) (studySettings.getCardOffset() / 220.0F * 170.0F);
			int top = size.y - (int) ((70.0F - cardOffset) * scaleRatio) - (int) (layout.bottomInset * scale);

			top = top - (int) (layout.topInset * scale);
			int bottom = (int) (26.0F * scaleRatio) + (int) (layout.topInset * scale);

			// When clamped, widens the shadow band; ratio 1.25 gives offset 2, so the height
			// shrinks by 4 and the start moves down by 2.
			if (scaleRatio != 1) {
				int offset = (int) (10 * (scaleRatio - 1));
				top -= 2 * offset;
				bottom += offset;
			}

			shadowDrawable = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_square_shadow);
			// top holds the band's height here, so the band spans from bottom to top + bottom.
			shadowDrawable.setBounds(0, bottom, size.x, top + bottom);
			shadowDrawable.setAlpha(toAlpha(studySettings.getShadowAlpha()));
			// The shadow goes onto the main canvas before the masked card layer, so it sits
			// beneath the card.
			shadowDrawable.draw(canvas);

			Bitmap shadowMaskSource = Bitmap.createScaledBitmap(appSettings.thumbnail, size.x, size.y, false);
			Drawable shadowMask = getResources().getDrawable(com.elrarix.flashcardslite.R.drawable.theme_square_mask);
			shadowMask.setBounds(0, bottom, size.x, top + bottom);

			Canvas shadowMaskCanvas = new Canvas(shadowMaskSource);
			shadowMask.draw(shadowMaskCanvas);

			Paint maskPaint = new Paint();
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas1.drawBitmap(shadowMaskSource, 0, 0, maskPaint);
			canvas.drawBitmap(shadowBitmap, 0, 0, null);
			shadowBitmap.recycle();
			shadowMaskSource.recycle();
		}

		return bitmap;
	}

	private void onAnswerTextChanged(Editable s) {
		if (counterText == null) {
			return;
		}

		if (answerInput.getId() == 1) {
			return;
		}

		// lastSpokenTime is pushed 0.2 s ahead before setText below, so the change event that call
		// raises returns here.
		if (utils.getCurrentTime() < lastSpokenTime) {
			return;
		}

		if (answerText == null) {
			submitAnswer(0);

		} else {
			// An id of 1 marks a pending first edit; clearing it makes this block run once per
			// arming.
			if (counterText.getId() == 1) {
				counterText.setId(0);

				if (!hasImage && !activeDeck.getConfig().isTypingMode()) {
					String text = s.toString();
					String suggestion = null;

					// Keeps only the last typed character when the text grew past backTextValue;
					// otherwise the field is cleared.
					if (text.length() > backTextValue.length()) {
						suggestion = text.substring(text.length() - 1);
					}

					// With auto-play the field is cleared and the answer is submitted.
					if (isAutoPlayAllowed()) {
						suggestion = null;
					}

					EditText inputView = activeLayout == frontLayout ? answerInput : backEditor;
					lastSpokenTime = utils.getCurrentTime() + 0.2;
					inputView.setText(suggestion);

					if (suggestion != null) {
						inputView.setSelection(inputView.getText().length());
					}
				}

				if (cardBack == null) {
					counterText.setVisibility(View.INVISIBLE);

				} else {
					showMessage(cardBack, false, false);
				}

				if (isAutoPlayAllowed()) {
					submitAnswer(0);

				} else if (shouldShowNext(false)) {
					setPendingRefresh(false);
				}
			}
		}

		if (scoreLabel != null) {
			EditText input2 = activeLayout == frontLayout ? answerInput : backEditor;
			showScoreDelta(input2.getText().length());
		}
	}

	private float alphaToFloat(int value) {
		return value / 255.0F;
	}

	private Coordinates fitTextWithMargin(String text, String fontName, int boxWidth, int boxHeight, int textSize) {
		int sixPointFive = 65;
		int sixPointZero = 58;
		int fourPointORgreater = 43;
		// Size as a percent of 100 dp, plus one; e.g. with toDp(100) = 200 and textSize 120 this
		// is 61, which selects the 4.5 step, so re = toPixels(6.3).
		int roundedScaleSize = textSize * 100 / utils.toDp(100) + 1;
		float scaleSize = roundedScaleSize >= sixPointFive ? 6 : (roundedScaleSize >= sixPointZero ? 4.5F : (roundedScaleSize >= fourPointORgreater ? 3 : 2));
		float re = utils.toPixels(scaleSize * 1.4F);
		// Tries the full size, then shrinks by re, 2re and 3re, each only if the last try
		// overflowed the box or had more than 1, 2 or 5 lines. Only the last try uses mode 2,
		// which keeps shrinking inside fitTextToBox.
		Coordinates coord = fitTextToBox(text, fontName, boxWidth, boxHeight, textSize, 0);
		if (coord.lineSpace > boxHeight || coord.lineCount > 1) {
			coord = fitTextToBox(text, fontName, boxWidth, boxHeight, textSize - (int) (re * 1), 0);
			if (coord.lineSpace > boxHeight || coord.lineCount > 2) {
				coord = fitTextToBox(text, fontName, boxWidth, boxHeight, textSize - (int) (re * 2), 0);
				if (coord.lineSpace > boxHeight || coord.lineCount > 5) {
					coord = fitTextToBox(text, fontName, boxWidth, boxHeight, textSize - (int) (re * 3), 2);
				}
			}
		}
		return coord;
	}

	private void restartQuiz() {
		// Captured before resetQuizState overwrites both; only the one the config uses is
		// restored.
		double startTime = session.getStartTime();
		double elapsed = session.getElapsed();
		if (session.getResultTime() != 0) {
			utils.logError("Why restart quiz after viewing results");
		}

		resetQuizState();
		if (session.getConfig().usesStartTime()) {
			session.setStartTime(startTime);
		} else {
			session.setElapsed(elapsed);
		}

		updateTimer();
	}

	/**
	 * E.g. 0.4 becomes 102 after truncation.
	 */
	private int floatToAlpha(float value) {
		return (int) (value * 255.0F);
	}

	private boolean canAdvanceCard() {
		return activeDeck != null && !hasReadme && activeDeck.getConfig().allowsNext() && session.isComplete() == false && !exitRequested && !session.isPaused();
	}

	/**
	 * Scales a setting by 2.5, e.g. 40 becomes 100; an input of 100 gives 250, not 255.
	 */
	private int toAlpha(int value) {
		return (int) (value * 2.5F);
	}

	private void resetQuizState() {
		session.setStarted(true);
		session.setStartTime(utils.getCurrentTime());
		session.setElapsed(0);
		session.setEndTime(0);
		session.setPending(false);
		hasFinishedSession = false;
		// 0.4 maps to 102 of 255 for both the text and the view alpha.
		cardTextView.setTextAlpha(floatToAlpha(0.4F));
		setViewAlpha(cardTextView, floatToAlpha(0.4F), floatToAlpha(0.4F), 0);
		cardTextView.setId(46);

		updateNavButtons();
		updateTimer();
		startTimer2();
	}

	private Point getCardSize() {
		LayoutMetrics background = pickBackground();

		// Returns null when pickBackground yields no layout.
		if (background == null) {
			return null;
		}

		Point size = background.getFullSize();

		return size;
	}

	private void showNextCard() {
		// The sound plays once, and the flag is cleared after it.
		if (needsReset) {
			playSound(1, 0, 0);
			needsReset = false;
		}

		if (shouldShowNext(true)) {
			setPendingRefresh(false);
		} else if (skipAnswer) {
			submitAnswer(0);
		} else {
			submitAnswer(1);
		}
	}

	private void updateNavButtons() {
		if (appSettings.applyToAllDecks2 || appSettings.applyToAllDecks) {
			return;
		}

		// A finished session keeps its buttons as they were.
		if (session.isFinished()) return;

		ImageButton previous = findActionButton(4);
		ImageButton next = findActionButton(12);
		int alpha;

		// During a quiz, previous and next are disabled and fully transparent, and the back label
		// is hidden.
		if (session.isQuizActive()) {
			if (previous != null) {
				previous.setEnabled(false);
				previous.setAlpha(0);
			}

			if (next != null) {
				next.setEnabled(false);
				next.setAlpha(0);
			}

			counterLabel.setVisibility(session.getConfig().isHideCounter() ? View.INVISIBLE : View.VISIBLE);
			backLabel.setVisibility(View.INVISIBLE);

		} else {

			if (!preferences.isColorEnabled()) {
				// With colour turned off the buttons stay enabled but invisible.
				alpha = 0;
			} else {
				alpha = toAlpha(studySettings.getButtonAlpha());
			}

			if (previous != null) {
				previous.setEnabled(true);
				previous.setAlpha(alpha);
			}

			if (next != null) {
				next.setEnabled(true);
				next.setAlpha(alpha);
			}

			counterLabel.setVisibility(View.VISIBLE);
			backLabel.setVisibility(View.VISIBLE);
		}
	}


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
            // Other quizzes start and restart study with cleared elapsed time.
            session.setStarted(true);
            resetStudy();
        }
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
        if (answerText == null) {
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
        if (spellAnswer != null) {
            correct = utils.answerMatches(text, spellAnswer, deck.getSettings().isCaseSensitive());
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
                targetView.setVisibility(View.VISIBLE);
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
            SpannableString spannable = new SpannableString(answerText);
            // With applyToAllDecks or an image answer, no diff runs and the expected answer is
            // shown uncolored.
            if (!appSettings.applyToAllDecks && !hasImage) {
                AnswerDiff diff = new AnswerDiff();
                LinkedList<AnswerDiff.Diff> diffs = deck.getSettings().isCaseSensitive() ?
                        diff.computeDiff(answerText, text) :
                        diff.computeDiff(answerText.toLowerCase(), text.toLowerCase());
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
            // In pixels, so the corrected answer matches the edit text's size exactly.
            counterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText.getTextSize());
            counterText.setTextColor(editText.getTextColors().getDefaultColor());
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
            action = isShowingBack() ? appSettings.backSwipeLeft : appSettings.frontSwipeLeft;
        } else if (gesture.equals("right")) {
            action = isShowingBack() ? appSettings.backSwipeRight : appSettings.frontSwipeRight;
        } else if (gesture.equals("up")) {
            action = isShowingBack() ? appSettings.backSwipeUp : appSettings.frontSwipeUp;
        } else if (gesture.equals("down")) {
            action = isShowingBack() ? appSettings.backSwipeDown : appSettings.frontSwipeDown;
        } else if (gesture.equals("tap")) {
            action = isShowingBack() ? appSettings.browseTapAction : appSettings.standardTapMeans;
        } else if (gesture.equals("tap left")) {
            action = isShowingBack() ? appSettings.backTapLeft : appSettings.tapLeftAction;
        } else if (gesture.equals("tap right")) {
            action = isShowingBack() ? appSettings.backTapRight : appSettings.tapRightAction;
        } else if (gesture.equals("tap top")) {
            action = isShowingBack() ? appSettings.backTapTop : appSettings.tapTopAction;
        } else if (gesture.equals("tap bottom")) {
            action = isShowingBack() ? appSettings.backTapBottom : appSettings.tapBottomAction;
        } else if (gesture.equals("key left")) {
            // arrow keys use the action of the opposite swipe direction
            action = isShowingBack() ? appSettings.backSwipeRight : appSettings.frontSwipeRight;
        } else if (gesture.equals("key right")) {
            action = isShowingBack() ? appSettings.backSwipeLeft : appSettings.frontSwipeLeft;
        } else if (gesture.equals("key up")) {
            action = isShowingBack() ? appSettings.backSwipeUp : appSettings.frontSwipeUp;
        } else if (gesture.equals("key down")) {
            action = isShowingBack() ? appSettings.backSwipeDown : appSettings.frontSwipeDown;
        } else {
            action = 0;
        }
        // action 15 on a tap zone falls back to the plain tap action
        if (gesture.startsWith("tap ") && action == 15) {
            action = isShowingBack() ? appSettings.browseTapAction : appSettings.standardTapMeans;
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
            } else if (card == null) {
                // The quiz has ended: its clock stops.
                stopTimer();
            }
            // Cleared on every auto-play check, whichever branch ran.
            currentDeckName = null;
        }
    }

    private void showCountdownBar(CardItem selectedCard, double deadline) {
        // Stale requests are dropped: the deadline must still be revealStamp and the card still
        // current. The bar is created once and reused.
        if (deadline == revealStamp && selectedCard == pickCurrentCard()) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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

	/**
	 * cardPosition2 is 1-based and selects one of the five entries in ttsEngines.
	 */
	private void onUtteranceDone(String utteranceId) {
		if (utteranceId.equals(currentAudioPath)) {
			int pos = cardPosition2 - 1;			
			speakText(ttsEngines[pos], (TtsHelper.Utterance)historyList.get(lastCardIndex), pos);
		}
	}
	
	private void hideFromAccessibility(WebView view) {
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}
	
	/**
	 * Shrinks fontSize in 5 px steps until the widest word fits on one line within 95% of
	 * maxWidth. Returns fontSize unchanged when every word already fits.
	 */
	private int fitTextSize(String text, String fontName, int fontSize, int maxWidth) {
		Typeface typeface = DeckUtil.getTypeface(fontName);
		// Newlines and hyphens become spaces so each piece is measured as one unbreakable unit.
		text = text.replace("\n", " ");
		text = text.replace("-", " ");
		String[] words = text.split(" ", -1);
		measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		measureView.setTypeface(typeface);
		String longest = "";
		int maxWordWidth = 0;
		for (String word : words) {
			measureView.setText(word);
			int wordWidth = utils.getTextWidth(measureView, false);
			if (wordWidth > maxWordWidth) {
				maxWordWidth = wordWidth;
				longest = word;
			}
		}
		// Keeps a 5% margin. For example, maxWidth 400 becomes 380, so a 390 px word still forces
		// a smaller size.
		maxWidth = (int)((float)maxWidth * .95f);
		if (maxWordWidth > maxWidth) {
			// Only the word that was widest at the starting size is measured again while
			// shrinking.
			measureView.setText(longest);
			measureView.setTypeface(typeface);
			do {
				fontSize -= 5;
				measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			} while (utils.getTextWidth(measureView, false) > maxWidth);
		}
		return fontSize;
	}
	
	private void recycleSmallBitmaps() {
		for (int index = 0; index < backgroundBitmaps.length; index++) {
			if (backgroundBitmaps[index] != null) {
				backgroundBitmaps[index].recycle();
				// Entries are set to null after recycle so repeated calls skip them.
				backgroundBitmaps[index] = null;
			}
		}
	}

	/**
	 * Chains the utterances in historyList one after another. Callbacks for any utterance other
	 * than currentAudioPath are ignored, so a stale engine callback cannot move the sequence on.
	 */
	private void advanceSpeech(final String utteranceId) {
		if (!utteranceId.equals(currentAudioPath)) {
			return;
		}
		final TtsHelper.Utterance currentUtterance = (TtsHelper.Utterance)historyList.get(lastCardIndex);
		if (lastCardIndex < historyList.size() - 1) {
			// The post-increment reads the utterance that just finished and then advances the
			// index. The pause before the next one uses the finished utterance's seconds, so 1.5
			// becomes 1500 ms.
			final TtsHelper.Utterance currentUtterance2 = (TtsHelper.Utterance)historyList.get(lastCardIndex++);
			TtsHelper.Utterance nextUtterance = (TtsHelper.Utterance)historyList.get(lastCardIndex);
			// Set before posting so that onUtteranceDone accepts only this id when the delayed
			// runnable fires.
			currentAudioPath = nextUtterance.utteranceId;
			final TtsHelper.Utterance currentUtterance3 = nextUtterance;
			utils.getHandler().postDelayed(
		 		new Runnable() {
		 			public void run() {
		 				onUtteranceDone(currentUtterance3.utteranceId);
		 			}
		 		}, (long)(currentUtterance2.delay * 1000));
		} else if (currentUtterance.lastInGroup) {
			if (canShowSummary()) {
				// In the summary path, advanceImmediately submits at position 1 straight away.
				// Otherwise it waits 2000 ms and submits at position 0.
				if (advanceImmediately) {
					final int position = 1;
					onCardAdvance(position);
				} else {
					utils.getHandler().postDelayed(
						 new Runnable() {
							public void run() {
								final int position = 0;
								onCardAdvance(position);
							}
					}, 2000);
				}
			} else if (canAdvanceCard()) {
				showNextCard();
			}
		} else if (!currentUtterance.lastInGroup) {
			// autoPlayCountdown is the number of plays left. Above 1, the group replays from index
			// 0 after the repeat delay, in seconds. The settings arrays are indexed by a 1-based
			// side, hence the "- 1".
			if (autoPlayCountdown > 1) {
				int delay = activeDeck.getSettings().getRepeatDelays()[(answerPending ? autoScrollDelay : activeSide) - 1];
				lastCardIndex = 0;
				final TtsHelper.Utterance firstUtterance = (TtsHelper.Utterance)historyList.get(0);
				currentAudioPath = firstUtterance.utteranceId;
				utils.getHandler().postDelayed(
			 		new Runnable() {
			 			public void run() {
			 				onUtteranceDone(firstUtterance.utteranceId);
						}
					}, delay * 1000);
				autoPlayCountdown--;
			} else {
				// The keep-screen-on flag is cleared only when keepScreenOn is off.
				if (!keepScreenOn) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if (keepScreenOn) {
					int audioCardDelay = activeDeck.getSettings().getAudioDelays()[activeSide - 1];
					int audioCardPause = activeDeck.getSettings().getAudioDelayPercents()[activeSide - 1];
					if (audioCardDelay != 0 || audioCardPause != 0) {
						double elapsed = utils.getTime() - audioStartTime;
						int sideSeconds = activeDeck.getSettings().getSideDurations()[cardIndex4 - 1];
						// The wait is a fixed part plus a percentage of the time the audio took.
						// With a delay of 2, a pause of 50 and elapsed = 4, the wait is 2 + 4 * 50
						// / 100 = 4 s.
						double delay = (double)audioCardDelay + elapsed * (double)audioCardPause / 100;
						// A side duration of 50 is treated as 0.5 s. A tick is scheduled only when
						// the wait exceeds the time left on the side.
						if (delay > (sideSeconds == 50 ? 0.5 : (double)sideSeconds) - elapsed) {
							lastCardTime = utils.getTime();
						 	// Copied into a final local so the runnable carries the value from
						 	// scheduling time, even if lastCardTime changes before it runs.
						 	final double tempLastCardTime = lastCardTime;
							utils.getHandler().postDelayed(
								new Runnable() {
									public void run() {
										onTimerTick(tempLastCardTime);
									}
								}, (long)(delay * 1000));
						}
					}
				}
				playSound(1, 0, 0);
			}
		}
	}
	
	private void announceFront() {
		// Announces the accessibility hint's text as a spoken announcement sent through
		// rootLayout.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
	    event.getText().add(accessibilityHint.getText());
	    event.setContentDescription(null);
	    rootLayout.requestSendAccessibilityEvent(accessibilityHint, event);
	}

	private void refreshCard2() {
		toggleWrongOverlay();
	}
		
	private void recycleCardBitmaps() {
		for (int index = 0; index < cachedBitmaps.length; index++) {
			if (cachedBitmaps[index] != null) {
				cachedBitmaps[index].recycle();
				cachedBitmaps[index] = null;
			}
		}
	}

	/**
	 * Index 1 means the front layout is active and 2 means the back. Empty views are hidden, and
	 * non-empty ones collapse to height 0.
	 */
	private void collapseHiddenPanels() {
		int activeIndex = (activeLayout == frontLayout2 ? 1 : 2);
		View textView = (WebView)(activeIndex == 1 ? frontTextViews : answerList).get(0);
		ImageView imageView = (ImageView)(activeIndex == 1 ? frontImages : backImages).get(0);
		if (isViewEmpty(textView)) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			((RelativeLayout.LayoutParams)textView.getLayoutParams()).height = 0;
		}
		if (isViewEmpty(imageView)) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			((RelativeLayout.LayoutParams)imageView.getLayoutParams()).height = 0;
		}
	}
	
	private int visibilityOf(boolean visible) {
		return visible ? View.VISIBLE : View.INVISIBLE;
	}

	/**
	 * Starts only the player that is still current. A callback for a replaced player does nothing.
	 */
	private void startPlayer(MediaPlayer player) {
		if (player == mediaPlayer) {
			mediaPlayer.start();
		}
	}

	private void refreshLayout() {
		onConfigurationChanged(null);
	}
	
	/**
	 * Acts only when answerTime and the current card still match the values captured when the call
	 * was scheduled, so late delayed calls are dropped.
	 */
	private void reloadWeb(CardItem cardItem2, double expectedTime) {
		if (expectedTime == answerTime && cardItem2 == pickCurrentCard()) {
			((WebView)(activeLayout == frontLayout2 ? frontTextViews : answerList).get(0)).reload();
		}
	}
	
	private boolean canBrowse() {
		return session.isBrowseMode() && appSettings.applyToAllDecks2 && session.getSettings().getBrowseSetting() == 2;
	}
	
	private void removeFromBrowse() {
		if (browseBlocked) {
			return;
		}
		handleMenuAction("Remove from Browse");
	}
	
	/**
	 * Same staleness check as reloadWeb. Only views whose height is not 0 are made visible again,
	 * and the panel and animation flags are cleared.
	 */
	private void restoreViews(CardItem cardItem2, double expectedTime) {
		if (expectedTime == answerTime && cardItem2 == pickCurrentCard()) {
			int activeIndex = (activeLayout == frontLayout2 ? 1 : 2);
			View textView = (WebView)(activeIndex == 1 ? frontTextViews : answerList).get(0);
			ImageView imageView = (ImageView)(activeIndex == 1 ? frontImages : backImages).get(0);
			if (((RelativeLayout.LayoutParams)textView.getLayoutParams()).height != 0) {
				textView.setVisibility(View.VISIBLE);
			}
			if (((RelativeLayout.LayoutParams)imageView.getLayoutParams()).height != 0) {
				imageView.setVisibility(View.VISIBLE);
			}
			panelsHidden = false;
			animating = false;
		}
	}

	/**
	 * A card index below 0 or equal to the card count means the summary page is showing. Timers
	 * are reset and elapsed time is saved before the mode flips.
	 */
	private void enterBrowseMode() {
		if (browseBlocked) {
			return;
		}
		if (session.isSummaryMode()) {
			return;
		}
		if (session.getCardIndex() < 0 || session.getCardIndex() == session.getCardCount()) {
			utils.showAlert(null, "Browse mode cannot be set when viewing summary page.", 1, null);
			return;
		}
		resetSlideTimers();
		saveElapsedTime();
		session.setBrowseMode(true);
		// The order is reset only when canBrowse holds, which needs browse setting 2 and
		// applyToAllDecks2.
		if (canBrowse()) {
			session.resetOrder();
			session.setOrderReset(true);
		}
		buildBottomBar();
		showSlideAt(2);
		showTopNotice("Browse Mode ON");
	}

	private boolean canShowSummary() {
		// Needs a deck and no readme. Then either quiz mode outside browse mode without an exit
		// request, or summary mode.
		return activeDeck != null && !hasReadme && (activeDeck.getSettings().isMultipleChoice() && !session.isBrowseMode() && !exitRequested || session.isSummaryMode()); 
	}
	
	/**
	 * Returns null for null. Strips Latin and Arabic-script punctuation, turns "/" into a space
	 * and collapses runs of spaces. For example, "Hello, world!  (yes)" becomes "Hello world yes".
	 */
	private String normalizeText(String text) {
		if (text == null) {
			return null;
		} else {
			text = text.replace(".", "").replace(",", "").replace("!", "").replace("?", "").replace("(", "").replace(")", "").replace(":", "").replace(";", "").replace("/", " ").replace("!", "").replace("\u061f", "").replace(":", "").replace("\u061b", "").replace("\u060c", "").replace(".", "").trim();
			while (text.contains("  ")) {
				text = text.replace("  ", " ");
			}
			return text;
		}
	}

	private void resetTimers() {
		answerTime = 0;
		lastSwipeTime = 0;
		alarmTime = 0;
		cardStartTime2 = 0;
		panelsHidden = false;
		hasSizeCacheB = false;
		animating = false;
		if (cardView != null) {
			cardView.stop();
		}
		// A countdown of 0 stops any further repeats in advanceSpeech.
		autoPlayCountdown = 0;
	}
	
	private boolean isSessionActive() {
		return session.isBrowseMode() || cardList != null;
	}
	
	/**
	 * Position 1 acts as a correct answer, 0 as a wrong one, and 2 skips the rating branch. When
	 * typed answers are enabled, the choice goes straight to submitAnswer.
	 */
	private void onCardAdvance(final int position) {
		appSettings.loading = false;
		boolean answersEnabled = session.hasAnswerInput() && session.getSettings().isTypeAnswer();
		if (needsReset) {
			playSound(1, 0, 0);
			needsReset = false;
		}
		if (answersEnabled) {
			submitAnswer(position == 1 ? 1 : 0);
		} else if (isRatingEnabled(position == 1) && position != 2) {
			// Once pendingBack is set, a later position 1 submits 0, so a card marked back is not
			// later scored as correct.
			if (position == 0) {
				pendingBack = true;
			}
			setPendingRefresh(false);
		} else if (position == 1) {
			if (pendingBack) {
				submitAnswer(0);
			} else {
				submitAnswer(1);
			}
		} else if (activeDeck.getSettings().isDirectAnswer() && position == 0) {
			submitAnswer(0);
		} else {
			pendingBack = true;
			if (fadeView != null) {
				fadeView.fadeOut(500);
			}
		}
	}
	
	/**
	 * If several entries share the id, only the last one is removed. The removal happens after the
	 * loop so the list is not changed while it is being iterated.
	 */
	private void removeById(int databaseId, ArrayList entries) {
		ListEntry match = null;
		for (ListEntry entry : (ArrayList<ListEntry>)entries) {
			if (entry.getId() == databaseId) {
				match = entry;
			}
		}
		if (match != null) {
			entries.remove(match);
		}
	}
	
	private void resetSlideTimers() {
		alarmTime = 0;
		cardStartTime2 = 0;
		if (cardView != null) {
			cardView.stop();
		}
	}
	
	private void removeOverlay() {
		// Drops the reference and the flag together so isPopupShown never refers to a removed
		// view.
		rootLayout.removeView(infoPopup);
		infoPopup = null;
		isPopupShown = false;
	}
	
	private void showRestartDialog() {
		ConfirmListener listener =  new ConfirmListener() {
			public void onConfirm(String string3, String field, int result) {
				onQuizDialogResult(string3, field, result);
			}
		};
		utils.showAlert("Restart quiz?", null, 2, listener);
	}
	
	private void toggleCardFlag(CardItem cardItem2) {
		// Side 0 is used when there is no deck. The flag is read through hasMedia(side) and
		// inverted. With applyToAllDecks the same value is mirrored onto the other side, 0 and 1
		// swapped.
		int side = (activeDeck == null ? 0 : activeDeck.getSettings().getSide(session));
		boolean isMarked = cardItem2.hasMedia(side);
		cardItem2.setFieldFlag(!isMarked, side);
		if (appSettings.applyToAllDecks) {
			cardItem2.setFieldFlag(!isMarked, side == 0 ? 1 : 0);
		}
	}

	/**
	 * Buttons are cached by id in actionButtons. The slot is registered before its button is
	 * built.
	 */
	private ButtonSlot getOrCreateButton(int id) {
		for (ButtonSlot button2 : (ArrayList<ButtonSlot>)actionButtons) {
			if (button2.id == id) {
				return button2;
			}
		}
		// id must be 1–16. Any other id leaves button null, and setAlpha below throws.
		ButtonSlot buttonSlot = new ButtonSlot(id); 
		actionButtons.add(buttonSlot);
		
		ImageButton button = null;
		if (id == 1) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_wrong_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
						showBackCard();
			        }
				}
			);
			button.setContentDescription(utils.translate("Wrong"));
		} else if (id == 2) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_correct_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
						showCardsFront();
			        }
				}
			);
			button.setContentDescription(utils.translate("Correct"));
		} else if (id == 3) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_strong_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			    		markStrong();
			        }
				}
			);
			button.setContentDescription(utils.translate("Strong Correct"));
		} else if (id == 15) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_flip_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	onTapGesture();
			        }
				}
			);
			button.setContentDescription(utils.translate("Flip"));
		} else if (id == 4) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_browse_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	enterBrowseMode();
			        }
				}
			);
			button.setContentDescription(utils.translate("Browse"));
			if (appSettings.applyToAllDecks) {
				// With applyToAllDecks, a text Browse button goes with the browse icon. It is dark
				// on styles other than 0 and 2 and light on those two.
				buttonSlot.browseButton = utils.createTextButton(this, "Browse", false, 24, (studySettings.getStyle() != 0 && studySettings.getStyle() != 2 ? 0x60000000 : 0x60FFFFFF), 25, 25, 25, 25, 6);
				buttonSlot.browseButton.setOnClickListener(
				    new View.OnClickListener() {
				        public void onClick(View view) {
				        	enterBrowseMode();
				        }
				    }
				);
			}
			// In review, quiz or test mode the Browse text button is made invisible with colour 0
			// and disabled.
			if (appSettings.applyToAllDecks && (session.getSettings().isReviewMode() || session.getSettings().isQuizMode() || session.getSettings().isTestMode())) {
				buttonSlot.browseButton.setTextColor(0);
				buttonSlot.browseButton.setEnabled(false);
			}
		} else if (id == 7) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_card_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	goToMainMenu();
			        }
				}
			);
			button.setContentDescription(utils.translate("Card Menu"));
		} else if (id == 12) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_cardlist_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	goToCardList();
			        }
				}
			);
			button.setContentDescription(utils.translate("Card List"));
		} else if (id == 13) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_correct_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 7);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
						markKnown();
			        }
				}
			);
			button.setContentDescription(utils.translate("Known"));
		} else if (id == 8) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_flag_off_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 7);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	toggleCardMark();
			        }
				}
			);
			button.setContentDescription(utils.translate("Flag"));
		} else if (id == 9) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_exclude_off_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 7);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
						refreshCard();
			        }
				}
			);
			button.setContentDescription(utils.translate("Exclude"));
		} else if (id == 10) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_info_off_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 7);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
						showMoreInfo();
			        }
				}
			);
			button.setContentDescription(utils.translate("More Card Info"));
		} else if (id == 5) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_play_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	startTimer();
			        }
				}
			);
			button.setContentDescription(utils.translate("Start Slideshow"));
			if (appSettings.applyToAllDecks) {
				// The same Browse text button is paired with the play icon but leaves browse mode.
				// It uses a more opaque colour, 0x80 instead of 0x60.
				buttonSlot.browseButton = utils.createTextButton(this, "Browse", false, 24, (studySettings.getStyle() != 0 && studySettings.getStyle() != 2 ? 0x80000000 : 0x80FFFFFF), 25, 25, 25, 25, 6);
				buttonSlot.browseButton.setOnClickListener(
				    new View.OnClickListener() {
				        public void onClick(View view) {
				        	exitBrowseMode();
				        }
				    }
				);
			}
			// Disabled whenever a card list is active.
			if (appSettings.applyToAllDecks && cardList != null) {
				buttonSlot.browseButton.setTextColor(0);
				buttonSlot.browseButton.setEnabled(false);
			}
		} else if (id == 6) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_pause_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			        	stopStudyTimer();
			        }
				}
			);
			button.setContentDescription(utils.translate("Stop Slideshow"));
		} else if (id == 14) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_postpone_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 6);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			       		updateNextReviewButton();
			        }
				}
			);
			button.setContentDescription(utils.translate("Postpone, Next Review"));
		} else if (id == 16) {
			button = utils.createImageButton(this, utils.loadDrawable(this, "button_remove_" + Deck.getStyleSuffix(studySettings.getStyle())), 25, 25, 25, 25, 7);
			button.setOnClickListener(
			    new View.OnClickListener() {
			        public void onClick(View view) {
			       		removeFromBrowse();
			        }
				}
			);
			button.setContentDescription(utils.translate("Remove"));
		} else if (id == 11) {
			// id 11 is a blank, disabled placeholder that only fills a slot.
			button = new ImageButton(this);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setEnabled(false);
			button.setContentDescription(utils.translate("Blank"));
		}
		int buttonAlpha = 0;
		if (preferences.useButtonAlpha()) {
			buttonAlpha = toAlpha(studySettings.getButtonAlpha());
		}
		button.setAlpha(buttonAlpha);
		button.setId(buttonAlpha);
		buttonSlot.button = button;
		return buttonSlot;
	}

	// Runs the action chosen from a study screen menu; updatePopup decides whether the
	// low-profile UI is restored afterwards.
    private void handleMenuAction(String tag) {
		// The card is read once here and shared by most branches; Notes and Add Sound read the
		// current card again when they run.
		CardItem data = pickCurrentCard();
		// Edit Card and View Cards clear this so the low-profile UI is not reapplied while this
		// screen is being left.
		boolean updatePopup = true;
		if (tag.equals("Exclude")) {
			toggleCardFlag(data);
			updateExcludeButton(data);
		}
		else if (tag.equals("Include")) {
			toggleCardFlag(data);
			updateExcludeButton(data);
		}
		else if (tag.equals("Set Flag")) {
			data.setFieldMarked(true);
			if (preferences.isFlagIconEnabled()) flagIcon.setVisibility(visibilityOf(data.isNewCard()));
			updateFlagButton(data);
			// The stored count climbs by one per flag set and stops at 3, so the tip appears
			// exactly once: stored values go 1, 2, 3 and the dialog shows when 3 is written.
			if (appSettings.dirtyFlag) {
				int setFlagTipCount = utils.getPrefInt("SetFlagTip_2016_02");
				if (setFlagTipCount<3) {
					utils.setPrefInt("SetFlagTip_2016_02",setFlagTipCount+1);
					if (setFlagTipCount+1==3)
						utils.showDialog("Tip","1-tap flag option available:"+"\n"+"Global Options > Control > Study Buttons",1,null);
				}
			}
		}
		else if (tag.equals("Clear Flag")) {
			data.setFieldMarked(false);
			if (preferences.isFlagIconEnabled()) flagIcon.setVisibility(visibilityOf(data.isNewCard()));
			updateFlagButton(data);
		}
		else if (tag.equals("Edit Card")) {
			updatePopup = false;
			autoAdvance2 = true;
			appSettings.editable = false;
			if (data==null) utils.logError("Why card null in Study screen's Edit Card.");
			utils.stashData(data,session,true);
			utils.openActivity(this,CardActivity.class);
		}
		else if (tag.equals("View Cards")) {
			updatePopup = false;
			goToCardList();
		}
		else if (tag.equals("Browse Mode")) {
			enterBrowseMode();
		}
		else if (tag.equals("Exit Browse Mode")) {
			// Confirmation is asked only when the session was modified; otherwise the same exit
			// steps run at once. In the dialog, only userInt 1 proceeds.
			if (session.isModified()) {
				ConfirmListener listener = new ConfirmListener() {
					@Override
					public void onConfirm(String viewName, String userData, int userInt) {
						if (userInt==1) {
							// Elapsed time is saved before the cards are reset, so it is recorded
							// against the card that was on screen.
							saveElapsedTime();
							if (canBrowse()) {
								session.resetCards();
								session.setBrowseMode(false);
								session.setRandomized(true);
							}
							// Browse mode is switched off here as well, so it is left even when
							// canBrowse() is false and the reset above is skipped.
							session.setBrowseMode(false);
							buildBottomBar();
							showSlideAt(2);
						}
					}
				};
				utils.showDialog(null,"Exit Browse Mode?", 3,listener);
			}
			else {
				saveElapsedTime();
				if (canBrowse()) {
					session.resetCards();
					session.setBrowseMode(false);
					session.setRandomized(true);
				}
				session.setBrowseMode(false);
				buildBottomBar();
				showSlideAt(2);
			}
		}
		else if (tag.equals("Remove from Browse")) {
			// The last card can't be removed, so the session never becomes empty.
			if (session.getCardCount()==1) {
				utils.showDialog(null,"You can't remove the last card.",1,null);
			}
			else {
				saveElapsedTime();
				session.removeCurrentCard();
				showSlideAt(1);
			}
		}
		else if (tag.equals("Notes")) {
            flipped = true;
			utils.stashData(pickCurrentCard());
			utils.openActivityWithOptions(this,StudyNoteActivity.class,true,false);
		}
		else if (tag.equals("More Card Info")) {
			String html = CardItem.convertToHtml(data.getQuestionText(),session);
			// External
			if (html.startsWith("http") && html.toLowerCase().endsWith("external")) {
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(html)));
				return;
			}
			// Regular
			if (html.startsWith("http") && !html.contains("#")) {
				html = utils.shortenUrl(html);
			}
			int backgroundColor;
			// Under any of these conditions the popup uses black or white, depending on slot
			// visibility; otherwise it takes the colour of card cardIndex4-1, so cardIndex4 must
			// be at least 1.
			if (dualMode || backgroundSet || studySettings.isSingleSided() || studySettings.getCard(0).getScore()!=100) {
				if (studySettings.isSlotVisible(cardIndex4-1))
					backgroundColor = Color.BLACK;
				else backgroundColor = Color.WHITE;
			}
			else backgroundColor = studySettings.getCard(cardIndex4-1).getColor();
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(Object obj, Object userData) {
                    removeOverlay();
                }
            };
			infoPopup = new HtmlCardView(this,html,null,null,backgroundColor,null,0,session,studySettings.isSlotVisible(0),flipping,callback);
			// Both sizes are -1 (MATCH_PARENT), so the popup covers the whole root layout until
			// its callback removes the overlay.
			rootLayout.addView(infoPopup,-1,-1);
			isPopupShown = true;
		}
		else if (tag.endsWith(" Quick List")) {
			// The "Add" prefix picks add, and any other prefix picks remove. The modified flag is
			// set only on add.
			if (tag.startsWith("Add")) session.getWordList().add(data);
			else session.getWordList().remove(data);
			session.getWordList().refresh();
			session.getWordList().enabled = false;
			if (tag.startsWith("Add")) WordListState.modified = true;
		}
		else if (tag.equals("Online Sentences")) {
			// The query is the first field of the card, URL-encoded.
			String html = "https://ce.linedict.com/#/cnen/example?query="+utils.urlEncode(data.getFieldValue(0));
			int backgroundColor;
			if (dualMode || backgroundSet || studySettings.isSingleSided() || studySettings.getCard(0).getScore()!=100) {
				if (studySettings.isSlotVisible(cardIndex4-1))
					backgroundColor = Color.BLACK;
				else backgroundColor = Color.WHITE;
			}
			else backgroundColor = studySettings.getCard(cardIndex4-1).getColor();
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(Object obj, Object userData) {
                    removeOverlay();
                }
            };
			infoPopup = new HtmlCardView(this,html,null,null,backgroundColor,null,0,session,studySettings.isSlotVisible(0),flipping,callback);
			rootLayout.addView(infoPopup,-1,-1);
			isPopupShown = true;
		}
		else if (tag.equals("Lock Screen") || tag.equals("Unlock Screen")) {
			// The same toggle serves both tags. The notice appears only on lock and is posted 500
			// ms later.
			browseBlocked = !browseBlocked;
			if (keepScreenOn) stopStudyTimer();
			if (tag.equals("Lock Screen")) {
				Handler mainHandler = utils.getMainHandler();
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showTopNotice("Screen locked.");
					}
				},500);
			}
		}
		else if (tag.equals("Search")) {
            appSettings.hostActivity = this;
			goToCardList();
		}
		else if (tag.equals("Turn Off Filter")) {
			utils.clearFilter(appSettings.hostActivity);
			utils.setFilterActive(true);
			finish();
		}
		else if (tag.equals("過去問ドットコムを開く")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://blog.publisher.example/?mp=140752"));
			startActivity(intent);
		}
		else if (tag.equals("お知らせ掲示板")) {
			utils.stashData("https://docs.google.com/document/d/EXAMPLE_DOC_ID_1/pub","替え歌リクエスト");
			utils.openActivity(this,BrowserActivity.class);
		}
		else if (tag.equals("Webテキストを開く")) {
			utils.stashData("http://www.publisher.example","Webテキスト");
			utils.openActivity(this,BrowserActivity.class);
		}
		else if (tag.equals("図解＆ナレーション講義の紹介")) {
			utils.stashData("http://el.publisher.example/sample_kougi/#index=1","図解＆ナレーション講義の紹介");
			utils.openActivity(this,BrowserActivity.class);
		}
		else if (tag.equals("当社からのお知らせ")) {
			String page;
			if (utils.getPackageName().equals("com.example.publisher.exams"))
				page = "https://docs.google.com/document/d/EXAMPLE_DOC_ID_2/pub";
			else page = "https://docs.google.com/document/d/EXAMPLE_DOC_ID_3/pub";
			utils.stashData(page,"当社からのお知らせ");
			utils.openActivity(this,BrowserActivity.class);
		}
		else if (tag.equals("有料版購入はこちら")) {
			String url = "";
			if (utils.getPackageName().equals("com.example.publisher.lite"))
				url = "market://details?id=com.example.publisher.full";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
		else if (tag.equals("Add Sound")) {
			// The recorder is created only while none is open, so repeated taps do not stack
			// recorders.
			if (audioPlayer==null) {
				Point panelSize = getCardSize();
				int x, y, i, w, h;
				x = panelSize.x;
				y = panelSize.y;
				// The width is 94% of the shorter side of the card, capped at MAX_CUSTOM_WIDTH.
				// For example, 720x1280 gives 676, capped to 500, and 480x800 gives 451.
				w = (int) (0.94f * (x < y ? x : y));
				if (w > MAX_CUSTOM_WIDTH) w = MAX_CUSTOM_WIDTH;
				h = 100;
				RecorderListener event = new RecorderListener() {
					@Override
					public void onClose() {
						closeAudioRecorder();
					}
					@Override
					public void onRecordingSaved() {}
				};
				audioPlayer = new AudioRecorderView(this,true,studySettings.isSlotVisible(0),event);
				i = 0;
				rootLayout.addView(audioPlayer,utils.buildLayoutParams(w,h,14,0,12,i,0,i,0,150));
				// cardNumber is one-based here, so 1 is passed on as 0.
				audioPlayer.setItem(pickCurrentCard(),cardNumber-1);
				// Only the button of the side now showing is hidden.
				ImageButton imageButton = activeLayout==frontLayout?nextButton:backButton;
				imageButton.setVisibility(View.INVISIBLE);
			}
		}
		else if (tag.equals("Move to Card")) {
			showBrowseView();
		}
        else if (tag.equals("Next Review")) {
            TableListView actionMenu = createMenu("Next Review");
            utils.showActionMenu(null,actionMenu,true);
        }
        else if (tag.equals("Postpone")) {
            TableListView actionMenu = createMenu("Postpone");
            utils.showActionMenu(null,actionMenu,true);
        }
        else if (tag.equals("Next Review w Title")) {
			// "w Title" shows the menu titled "Next Review"; the "w Option" tags pass their own
			// tag as the title.
			TableListView actionMenu = createMenu("Next Review");
			utils.showActionMenu("Next Review",actionMenu,true);
		}
        else if (tag.equals("Next Review w Option")) {
            TableListView actionMenu = createMenu("Next Review");
            utils.showActionMenu(tag,actionMenu,true);
        }
        else if (tag.equals("Postpone w Option")) {
            TableListView actionMenu = createMenu("Postpone");
            utils.showActionMenu(tag,actionMenu,true);
        }
        else if (tag.equals("Change Status to Pending")) {
            // Most interval tags pass their day count. "1 day", "1 year" and the two status
            // changes pass codes of 200 and up instead.
            setDisplayState(250);
        }
        else if (tag.equals("Change Status to New")) {
            setDisplayState(251);
        }
        else if (tag.equals("1 day")) {
            setDisplayState(201);
        }
        else if (tag.equals("3 days")) {
            setDisplayState(3);
        }
        else if (tag.equals("1 week")) {
            setDisplayState(7);
        }
        else if (tag.equals("2 weeks")) {
            setDisplayState(14);
        }
        else if (tag.equals("1 month")) {
            setDisplayState(30);
        }
        else if (tag.equals("2 months")) {
            setDisplayState(60);
        }
        else if (tag.equals("4 months")) {
            setDisplayState(120);
        }
        else if (tag.equals("6 months")) {
            setDisplayState(180);
        }
        else if (tag.equals("1 year")) {
            setDisplayState(200);
        }
        else if (tag.equals("pp Next Round")) {
            // The postpone tags map in order onto the consecutive codes 210 to 216.
            submitAnswer(210);
        }
        else if (tag.equals("pp 1 hour")) {
            submitAnswer(211);
        }
        else if (tag.equals("pp 8 hours")) {
            submitAnswer(212);
        }
        else if (tag.equals("pp 1 day")) {
            submitAnswer(213);
        }
        else if (tag.equals("pp 3 days")) {
            submitAnswer(214);
        }
        else if (tag.equals("pp 1 week")) {
            submitAnswer(215);
        }
        else if (tag.equals("pp 3 weeks")) {
            submitAnswer(216);
        }
		else if (tag.equals("Launch Pleco")) {
			// An index of -1 means no source field, and then nothing happens. A null field value
			// is skipped too.
			int index = TtsHelper.findSourceIndex(session);
			if (index!=-1) {
				String s = data.getFieldValue(index);
				if (s!=null) {
					s = CardItem.stripMarkup(s,data);
					// Locale.US keeps the format independent of the device locale.
					String urlSpec = String.format(Locale.US,
							"plecoapi://x-callback-url/s?q=%s&x-source=%s",
							utils.urlEncode(s), utils.urlEncode(appSettings.getPreferences().getName()));
					Intent dialIntent = new Intent(Intent.ACTION_VIEW);
					dialIntent.setData(Uri.parse(urlSpec));
					startActivity(dialIntent);
				}
			}
		}
		else if (tag.equals("Speed Game")) {
			showCompletionLabel();
		}
		else if (tag.equals("Exit Game")) {
			startNewSession();
		}
        else if (tag.equals("Quiz")) {
            restartWithShuffle();
        }
		else if (tag.equals("Exit Quiz")) {
			restartSession();
		}
		else if (tag.equals("Statistics")) {
            answerChecked = true;
		    utils.stashData(session,false,true);
            utils.openActivityWithResult(this,DeckStatsActivity.class);
		}
		else if (tag.equals("Send Feedback")) {
			if (appSettings.applyToAllDecks2) {
				appSettings.feedbackCard = data;
				appSettings.feedbackComment = null;
				ScreenDef screen = (ScreenDef) appSettings.getSettingItems().get("Send Feedback");
				utils.stashData(screen,appSettings.getSettingsGroup());
				utils.openActivityWithResult(this,ScreenActivity.class);
			}
			else {
				utils.openActivityWithDetails(this,FeedbackActivity.class,"Top",data,null);
			}
		}
		// The low-profile UI is restored only on API level 14 or higher, when auto-hide is off and
		// the branch did not clear updatePopup.
		if (appSettings.getApiLevel()>=14 && !preferences.isAutoHideEnabled() && updatePopup)
			setLowProfileUi();
	}

	/**
	 * Only userInt 1 acts, and dialog names other than these two are ignored.
	 */
	private void onQuizDialogResult(String viewName, String userData, int userInt) {
		if (viewName.equals("Exit quiz?") && userInt==1) {
			restartSession();
		}
		else if (viewName.equals("Restart quiz?") && userInt==1) {
			// The text is refreshed before the reset, and the restart reshuffles and then shows
			// slide 2.
			refreshCardText();
			session.resetCards();
			session.setRandomized(true);
			showSlideAt(2);
		}
	}

  /**
   * Lays out one card on the side that is not currently active. It builds the reusable per-side
   * views on first use, hides what the previous card left there, sets up the typed-answer field
   * when enabled, then renders the fields. Nothing changes when getCardSize() returns null.
   */
  private void renderCard(CardItem card) {

    final Point point = getCardSize();
    if (point == null)
      return;

    // One-time build of five buttons, five fade views, five web views and five image views for
    // each side: side 1 goes into frontLayout and side 2 into backLayout.
    if (canShowSummary() && frontTextViews.size() == 1) {
      leftButtons = new ArrayList();
      rightButtons = new ArrayList();
      frontButtons = leftButtons;
      backButtons = rightButtons;
      backViews = new ArrayList();
      bottomOverlays = new ArrayList();
      ColorValue color2 = (studySettings.isDark(0) ? new ColorValue(1f, 1f, 1f, 0.07f) : new ColorValue(0f, 0f, 0f, 0.05f));
      ColorValue color4 = (studySettings.isDark(0) ? new ColorValue(1f, 1f, 1f, 0.15f) : new ColorValue(0f, 0f, 0f, 0.15f));
      // A single client serves all ten web views; onWebPageLoaded is told which view finished
      // loading.
      WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
          onWebPageLoaded(webView, url);
        }
      };
      for (int side = 1; side <= 2; ++side) {
        ViewGroup layout = (side == 1) ? frontLayout : backLayout;
        for (int i = 0; i < 5; ++i) {
          Button button = new Button(StudyActivity.this);
          StateListDrawable drawable = new StateListDrawable();
          drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(color4.toArgb()));
          drawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(color4.toArgb()));
          drawable.addState(new int[] { }, new ColorDrawable(color2.toArgb()));
          button.setBackgroundDrawable(drawable);
          button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              selectAnswer((Button)view);
            }
          });
          // Ids 10..14 are reused on both sides, since each set sits in a different layout.
          button.setId(10 + i);
          layout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT, 0);
          (side == 1 ? leftButtons : rightButtons).add(button);
        }
        for (int i = 0; i < 5; ++i) {
          final FadeOutView view = new FadeOutView(StudyActivity.this);
          view.setVisibility(View.INVISIBLE);
          layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, 0);
          (side == 1 ? backViews : bottomOverlays).add(view);
        }
        for (int i = 0; i < 5; ++i) {
          WebView webView = new GuardedWebView(StudyActivity.this);
          webView.setWebViewClient(client);
          layout.addView(webView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
          (side == 1 ? frontTextViews : answerList).add(webView);

          ImageView imageView = new ImageView(StudyActivity.this);
          layout.addView(imageView, LinearLayout.LayoutParams.MATCH_PARENT, 0);
          (side == 1 ? frontImages : backImages).add(imageView);
        }
      }
    }

    // Clamped at zero so a negative inset never shifts the editor padding or the play button.
    int sep = utils.max(0, utils.sideInset(120));
    // The typed-answer views are built once; a non-null answerInput marks them as built. Each side
    // gets a separator, an editor, a play button and a label, while counterText is shared and
    // added to rootLayout.
    if (canAdvanceCard() && answerInput == null) {
      for (int side = 1; side <= 2; ++side) {
        ViewGroup layout = (side == 1) ? frontLayout : backLayout;
        View separator = new View(StudyActivity.this);
        separator.setVisibility(View.INVISIBLE);
        layout.addView(separator, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        if (side == 1) {
          currentView = separator;
          questionView = separator;
        }
        else {
          backView = separator;
          answerView = separator;
        }
        // 200/1000.0 is 0.2 s. lastSpokenTime is moved that far ahead at each place where editor
        // text is set or reset from code.
        lastSpokenTime = 200/1000.0 + utils.now();;

        EditText editText = new EditText(StudyActivity.this);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setClickable(false);
        editText.setBackgroundColor(studySettings.isDark(0) ? Color.argb(40, 255, 255, 255) : Color.argb(13, 0, 0, 0));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.scale(45));
        editText.setTextColor(studySettings.isDark(0) ? Color.WHITE : Color.BLACK);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.addTextChangedListener(new TextWatcher() {
          public void afterTextChanged(Editable s) {onAnswerTextChanged(s);}
          public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {}
          public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {}
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
            return StudyActivity.this.onEditorAction(editText, actionId, event);
          }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View view, int keyCode, KeyEvent event) {
            return onCtrlKeyDown(view, keyCode, event);
          }
        });
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine(false);
        if (appSettings.customFont)
          editText.setTypeface(appSettings.customTypeface);
        layout.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        if (side == 1) {
          answerInput = editText;
          frontAnswerEdit = firstAnswerField = editText;
        }
        else {
          backEditor = editText;
          backAnswerEdit = secondAnswerField = editText;
        }

        ImageButton button = createPlayButton(true);
        layout.addView(button, utils.scale(110), utils.scale(110));
        if (side == 1) {
          editButton = button;
        }
        else {
          backPlayButton = button;
        }

        TextView textView = utils.createLabel(StudyActivity.this, null, false, 26, (studySettings.isDark(0) ? 0xB0FFFFFF : 0xB0000000), 0, Gravity.CENTER, false);
        textView.setVisibility(View.INVISIBLE);
        layout.addView(textView, utils.scale(50), utils.scale(50));
        if (side == 1) {
          scoreLabel = textView;
        }
        else {
          dateLabel = textView;
        }
      }

      counterText = new TextView(StudyActivity.this);
      counterView = counterText;
      counterText.setGravity(Gravity.CENTER_VERTICAL);
      counterText.setEllipsize(TextUtils.TruncateAt.END);
      if (appSettings.customFont)
        counterText.setTypeface(appSettings.customTypeface);
      rootLayout.addView(counterText, ViewGroup.LayoutParams.MATCH_PARENT, 0);
    }

    final ArrayList scratchList4 = new ArrayList();
    final ArrayList scratchList3 = new ArrayList();
    final ArrayList scratchList2 = new ArrayList();
    final ArrayList scratchList1 = new ArrayList();
    final ArrayList scratchList5 = new ArrayList();
    final ArrayList scratchList6 = new ArrayList();
    final Summary results = new Summary();
    // side is the one being filled: 2 when the front layout is active, otherwise 1; activeLayout2
    // is its layout.
    RelativeLayout activeLayout2 = (activeLayout == frontLayout) ? backLayout : frontLayout;
    final int side = (activeLayout == frontLayout) ? 2 : 1;
    for (WebView webView : (side == 1 ? frontTextViews : answerList))
      webView.setVisibility(View.INVISIBLE);

    for (ImageView imageView : (side == 1 ? frontImages : backImages))
      imageView.setVisibility(View.INVISIBLE);

    (side == 1 ? cardContainer : backCardLayout).setVisibility(View.INVISIBLE);
    if (side == 1 && frontWebView != null)
      frontWebView.setVisibility(View.INVISIBLE);
    if (side == 2 && backWebView != null)
      backWebView.setVisibility(View.INVISIBLE);

    // leftButtons stays null until the choice views are built, so this step is skipped before
    // then.
    if (leftButtons != null) {
      for (Button button : (side == 1 ? leftButtons : rightButtons))
        button.setVisibility(View.INVISIBLE);
      for (final FadeOutView view : (side == 1 ? backViews : bottomOverlays))
        view.setVisibility(View.INVISIBLE);
    }

    if (answerInput != null) {
      (side == 1 ? answerInput : backEditor).setVisibility(View.INVISIBLE);
      (side == 1 ? editButton : backPlayButton).setVisibility(View.INVISIBLE);
      (side == 1 ? currentView : backView).setVisibility(View.INVISIBLE);
      counterText.setVisibility(View.INVISIBLE);
      counterText.setId(0);
      (side == 1 ? scoreLabel : dateLabel).setVisibility(View.INVISIBLE);
    }

    updateBackgroundImage(activeLayout2);

    if (canAdvanceCard()) {
      EditText editText2 = (activeLayout == frontLayout) ? backEditor : answerInput;
      View button2 = (activeLayout == frontLayout) ? backPlayButton : editButton;
      editText2.setVisibility(View.VISIBLE);
      lastSpokenTime = 200/1000.0 + utils.now();;
      editText2.setText(null);
      // Example with scale 1, point.y = 1000, keyboardHeightPercent = 40 and topMargin = 50:
      // keyboardHeight = 400, h2 = 510, h3 = 127, h4 = 102, h6 = 281. The editor then starts at
      // 331 and the counter row below it at 458, so both sit just above the keyboard area.
      int keyboardHeight = (int)(point.y * appSettings.keyboardHeightPercent / 100.0f);
      int h2 = point.y - studySettings.topMargin() - keyboardHeight - utils.scale(40);
      int h3 = (int)(h2 * 0.25f);
      int h4 = (int)(h2 * 0.2f);
      if (appSettings.customFont) {
        h3 = h4 = (int)(h2 * 0.28f);
      }
      // With an image, both rows use 0.49 of h2 less scale(50); with h2 = 510 and scale 1 each is
      // 225, leaving h6 = 60.
      if (hasImage) {
        h4 = (int)((h2 - utils.scale(50)) * 0.49f);
        h3 = h4;
      }
      // The answer length is shown when hints are off and the deck asks for it, or when hints are
      // on and there is no image.
      boolean showCounter = ((appSettings.hintFirstLetters == false && activeDeck.getSettings().showAnswerLength()) ||
          (appSettings.hintFirstLetters && hasImage == false));
      int h6 = h2 - h3 - h4;
      int pad2 = sep + utils.scale(30);
      editText2.setPadding(pad2, 0, pad2 + (showCounter ? utils.scale(25) : 0), 0);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)editText2.getLayoutParams();
      params.setMargins(studySettings.sideMargin(), h6 + studySettings.topMargin(), studySettings.sideMargin(), 0);
      params.height = h3;

      RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)button2.getLayoutParams();
      // Right-aligns the play button sep from the edge and centres it vertically on the editor.
      buttonParams.leftMargin = point.x - buttonParams.width - sep;
      buttonParams.topMargin = params.topMargin + (h3 - buttonParams.height) / 2;

      RelativeLayout.LayoutParams counterParams = (RelativeLayout.LayoutParams)counterText.getLayoutParams();
      counterParams.setMargins(params.leftMargin + editText2.getPaddingLeft(),
        params.topMargin + params.height,
        params.rightMargin + editText2.getPaddingRight(), 0);
      counterParams.height = h4;

      // The values at (side, 1) are 1-based field numbers, and 0 means the side has no field,
      // which is why 1 is subtracted before getFieldText.
      int typeIndex1 = presetTable.getValue(cardPosition, templateIndex, 1, 1);
      int typeIndex2 = presetTable.getValue(cardPosition, templateIndex, 2, 1);
      String side1 = (typeIndex1 == 0) ? null : card.getFieldText(typeIndex1 - 1);
      String side2 = (typeIndex2 == 0) ? null : card.getFieldText(typeIndex2 - 1);
      // deckLoaded means the expected answer is side 1: either the deck answers on side 1, or only
      // side 1 has a field.
      deckLoaded = (activeDeck.getSettings().getAnswerSide() == 1 || (side1 != null && side2 == null));
      String result = deckLoaded ? side1 : side2;
      String answer = result;
      // Only the first line is compared. Curly quotes become straight ones so typed ASCII quotes
      // match, and an answer that trims to nothing counts as none.
      if (answer != null) {
        answer = CardItem.resolveText(answer, card);
        int index = answer.indexOf("\n");
        if (index >= 0)
          answer = answer.substring(0, index);
        answer = answer.replace("\u2019", "'").replace("\u2018", "'");
        answer = answer.replace("\u201c", "\"").replace("\u201d", "\"");
        answer = answer.trim();
        if (answer.length() == 0)
          answer = null;
      }

      if (categories == null)
        categories = new ArrayList();
      categories.clear();
      answerText = spellAnswer = cardBack = null;
      answerLength = 0;
      if (answer != null) {
        // If stripping markup leaves nothing, the raw answer is kept, so answerText is non-empty
        // whenever answer is non-null.
        String tempAnswer = CardItem.stripMarkup(answer).trim();
        if (tempAnswer.length() == 0)
          tempAnswer = answer;
        if (activeDeck.getSettings().hasMultipleAnswers())
          tempAnswer = tempAnswer.replace(";", ",");

        answerText = tempAnswer;
        answerLength = answerText.length();

        // Order of precedence: a spell tag supplies the accepted answers directly, split on ';'.
        // Otherwise a spell-x tag sets spellAnswer. Otherwise the accepted list is built from the
        // answer text.
        String spellValue = CardItem.getTagValue(result, "spell");
        if (spellValue != null) {
          categories.addAll(utils.split(spellValue, ";"));
        }
        else {
          spellValue = CardItem.getTagValue(result, "spell-x");
          if (spellValue != null) {
            spellAnswer = spellValue.trim();
          }
          else {
            ArrayList<String> items = new ArrayList<>();
            if (activeDeck.getSettings().hasMultipleAnswers())
              items.addAll(utils.split(answer, ";"));
            else
              items.add(answer);

            for (String item : items) {
              // Only the first 10 characters are checked for a code point in U+0400..U+04FF; one
              // hit applies the replacement to the whole item and ends the scan.
              for (int i = 0, n1 = utils.min(item.length(), 10); i < n1; ++i) {
                char ch = item.charAt(i);
                if (ch >= 0x0400 && ch <= 0x04ff) {
                  // Strip stress accents from Cyrillic vowels.
                  String from = "\u0435\u0301\u0415\u0301\u043e\u0301\u041e\u0301\u044d\u0301\u042d\u0301\u0430\u0301\u0410\u0301\u0438\u0301\u0418\u0301\u0443\u0301\u0423\u0301\u044b\u0301\u042b\u0301\u044e\u0301\u042e\u0301";
                  String to = "\u0435\u0415\u043e\u041e\u044d\u042d\u0430\u0410\u0438\u0418\u0443\u0423\u044b\u042b\u044e\u042e";
                  // Each two-character slice of from is replaced by the single character at the
                  // same position in to, so both strings must keep 16 entries in the same order.
                  for (int i2 = 0; i2 < 16; ++i2)
                    item = item.replace(from.substring(i2 * 2, i2 * 2 + 2), to.substring(i2, i2 + 1));
                  break;
                }
              }

              if (appSettings.customFont) {
                item = CardItem.stripMarkup(item).trim();
                item = normalizeText(utils.convertText(item));
              }

              // When markup changes the item, both forms are accepted and the stripped form is
              // added first.
              String tempItem = CardItem.stripMarkup(item).trim();
              if (tempItem.length() != 0 && tempItem.equals(item) == false)
                categories.add(tempItem);
              categories.add(item);
            }

            if (activeDeck.getSettings().hasMultipleAnswers()) {
              // With multiple answers the counter shows the length of the first accepted entry,
              // which is the stripped form whenever markup differed.
              answerLength = categories.get(0).length();
            }
          }
        }
      }

      // The other side's text is shown as a message only when side 1 holds the answer.
      cardBack = deckLoaded ? side2 : null;

      int fontSize = utils.textSize(45, 83);
      int fontSizeMin = getFontSize() + utils.scale(3);
      if (appSettings.customFont)
        fontSize = (int)(utils.textSize(50, 83) * 1.2f);
      if (answerText != null) {
        // nextInt(141) gives 0..140, so margin ranges over -90..50 and the width used for fitting
        // changes from card to card; with the counter shown it is fixed at scale(-15).
        int margin = utils.random().nextInt(141) - 90;
        if (showCounter)
          margin = utils.scale(-15);
        int width = utils.screenWidth() - editText2.getPaddingLeft() - editText2.getPaddingRight() - studySettings.sideMargin() * 2 + utils.scale(margin);

        measureView.setText(answerText);
        measureView.setTypeface(Typeface.DEFAULT);
        do {
          measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
          int wordWrapWidth = utils.textWidth(measureView, false);
          if (wordWrapWidth > width && fontSize != fontSizeMin)
            fontSize--;
          else
            break;
        }
        while (true);
      }

      // The font is capped at the counter row height minus 5, so with h4 = 102 it is at most 97
      // px.
      editText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize > counterParams.height - 5 ? counterParams.height - 5 : fontSize);
      editText2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      lastSpokenTime = 200/1000.0 + utils.now();;
      editText2.setSingleLine(false);
      if (answerText != null) {
        // A parseInt result of 0 is treated as non-numeric unless the text is exactly "0"; numeric
        // answers switch the editor to the number keyboard.
        if (utils.parseInt(answerText) != 0 || answerText.equals("0")) {
          editText2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (cardBack != null) {
          showMessage(cardBack, false, true);
        }
      }
      else
        showMessage("No answer text found.", true, true);

      // With an image the editor shows side1, and the font shrinks one px at a time until both
      // side1 and side2 wrap within h3 - scale(40), stopping at scale(26).
      if (hasImage) {
        lastSpokenTime = 200/1000.0 + utils.now();;
        editText2.setText(side1);
        int width = utils.screenWidth() - (answerInput.getPaddingLeft() + answerInput.getPaddingRight() + studySettings.sideMargin() * 2) - utils.scale(15);
        int height = h3 - utils.scale(40);
        fontSize = utils.textSize(35, 40);
        measureView.setTypeface(Typeface.DEFAULT);
        fontSizeMin = utils.scale(26);
        do {
          measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
          measureView.setText(side1);
          int wordWrapWidth = utils.textHeight(measureView, width, true);
          measureView.setText(side2);
          int wordWrapWidth2 = utils.textHeight(measureView,  width, true);
          if ((wordWrapWidth <= height && wordWrapWidth2 <= height) || fontSize == fontSizeMin)
            break;
          fontSize--;
        } while (true);
        editText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
      }

      // Show the play button when the answer field has audio.
      if (!deckLoaded) {
        // A 1-based audio field number for side 2, where 0 means none. Source value 99 counts only
        // on API level 14 or higher.
        int maxLength = presetTable.getValue(cardPosition, templateIndex, 2, 7);
        if (maxLength != 0) {
          autoScrollDelay = maxLength;
          if (card.getAudio(maxLength - 1, true) != null || session.getSettings().getAudioSources()[maxLength - 1] == 99 && appSettings.apiLevel() >= 14) {
            button2.setVisibility(View.VISIBLE);
          }
        }
      }

      if (showCounter) {
        TextView scoreView = (activeLayout == frontLayout) ? dateLabel : scoreLabel;
        scoreView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams scoreParams = (RelativeLayout.LayoutParams)scoreView.getLayoutParams();
        scoreParams.leftMargin = point.x - (!isViewShown(button2) ? utils.scale(38) : buttonParams.width) - sep - utils.scale(26);
        scoreParams.topMargin = params.topMargin + (h3 - scoreParams.height) / 2;
        // With first-letter hints two letters are pre-filled, so the count shown is two less, and
        // the cursor is placed after them.
        scoreView.setText((answerLength - (appSettings.hintFirstLetters ? 2 : 0))+"");
        if (appSettings.hintFirstLetters && answerText != null) {
          // Math.min keeps substring in range for answers shorter than two characters.
          int hintLength = Math.min(2, answerText.length());
          lastSpokenTime = 200/1000.0 + utils.now();;
          editText2.setText(answerText.substring(0, hintLength));
          editText2.setSelection(hintLength);
        }
      }
    }

    boolean animate;
    if (!canShowSummary()) {
      // Normal mode: compute fills the fresh scratch lists and results for this side only.
      presetTable.compute(card, cardPosition, templateIndex, sideIndex, session, activeDeck, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results);
      cardNumber = results.sound;
      cardIndex = results.mainText;
      answerCount = results.largestIndex;
      animate = ((activeDeck.getSettings().getSideModes()[sideIndex - 1] == 1 && activeDeck.getSettings().isSelfGraded() == false && !canAdvanceCard()));
      if (session.alwaysShowPanel)
        animate = activeDeck.getSettings().getSideModes()[sideIndex - 1] == 1;

      // With a side-1 typed answer or an image, the scratchList4 entries are dropped before
      // rendering.
      if (canAdvanceCard() && deckLoaded)
        scratchList4.clear();
      if (hasImage)
        scratchList4.clear();

      renderCards(side, 0, 0, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results.picture, results.pictureSize, animate, card);
      activeSide = results.picture;
    }
    else {
      // Summary mode: the tag list is rebuilt when its stored max length differs from the side-2
      // field number, and every slot is then unselected.
      int maxLength = presetTable.getValue(cardPosition, templateIndex, 2, 1);
      if (card.getTagList() != null && card.getMaxLength() != maxLength) {
        card.setTagList(null);
      }
      if (card.getTagList() == null)
        card.setTagList(session.buildTagList(card, maxLength, activeDeck));
      card.setMaxLength(maxLength);
      for (Object tag : card.getTagList())
        ((AnswerSlot) tag).submitted = false;

      presetTable.compute(card, cardPosition, templateIndex, 1, session, activeDeck, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results);
      cardNumber = results.sound;
      cardIndex = results.mainText;
      answerCount = results.largestIndex;
      // The main card takes index 0 out of size + 1; each slot follows at index + 1.
      renderCards(side, 0, card.getTagList().size() + 1, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results.picture, results.pictureSize, false, card);
      activeSide = results.picture;
      animate = false;
      cardLimit = 0;
      for (int index = 0; index < card.getTagList().size(); ++index) {
        AnswerSlot tag = (AnswerSlot) card.getTagList().get(index);
        presetTable.compute(tag.card, cardPosition, templateIndex, 2, session, activeDeck, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results);
        cardLimit = results.sound;
        // A slot with text replaces the computed content with that text, with layout and scale
        // reset to 0.
        if (tag.text != null) {
          scratchList4.clear();
          scratchList4.add(tag.text);
          results.picture = 0;
          results.pictureSize = 0.0f;
        }

        renderCards(side, index + 1, card.getTagList().size() + 1, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results.picture, results.pictureSize, false, tag.card);
      }
      // Play Answer (selectAnswer) reads the direction studied (the side asked) and the answer side's sound field.
      studySide = templateIndex;
      cardOffset = cardLimit;
    }

    // Counts the web views left visible on this side.
    browseIndex = 0;
    for (WebView webView : (side == 1 ? frontTextViews : answerList)) {
      if (isViewShown(webView))
        browseIndex++;
    }

    completedCount = 0;
    // The panel is shown for side mode 1 when neither typed answers nor the summary are active,
    // and always when session.alwaysShowPanel is set.
    boolean showPanel = (activeDeck.getSettings().getSideModes()[sideIndex - 1] == 1 && !canAdvanceCard() && !canShowSummary());
    if (session.alwaysShowPanel || showPanel) {
      if (answerPanel == null)
        addPopup();
      answerPanel.setVisibility(View.VISIBLE);
      answerPanel.update(animate);
    }
    else {
      if (answerPanel != null)
        answerPanel.setVisibility(View.INVISIBLE);
    }

    audioLooping = hasAutoPlay = false;
    ImageButton button1 = (activeLayout == frontLayout) ? backButton : nextButton;
    button1.setVisibility(View.INVISIBLE);
    if (audioPlayer == null) {
      // The play button appears only when the card has audio for field cardNumber, or the source
      // is 99 on API 14+. Auto-play is then set if canShowAnswer() holds and there is no readme.
      if (cardNumber != 0 && (card.getAudio(cardNumber - 1, true) != null || session.getSettings().getAudioSources()[cardNumber - 1] == 99 && appSettings.apiLevel() >= 14)) {
        button1.setVisibility(View.VISIBLE);
        positionButton(button1, side);
        if (canShowAnswer() && !hasReadme)
          hasAutoPlay = true;
      }
    }
    else {
      if (isViewShown(audioPlayer) == false)
        audioPlayer.setVisibility(View.VISIBLE);
      audioPlayer.setItem(card, cardNumber - 1);
    }

    if (audioHelper != null) {
      // Progress follows cardList when one is active, otherwise the session position; the maximum
      // is count - 1.
      if (cardList == null)
        audioHelper.setProgress(session.getPosition(), session.getCount() - 1);
      else
        audioHelper.setProgress(cardListIndex, cardList.size() - 1);
      audioHelper.setVisibility(View.VISIBLE);
    }
  }
	
	private void updateFlagButton(CardItem card) {
		if (isFlagEnabled(8)) {
			boolean isNew = (card != null && card.isNewCard());
			ImageButton button = findActionButton(8);
			String resName = "button_flag_" + (isNew ? "on" : "off") + "_" + Deck.colorSuffix(studySettings.getColorScheme());
			button.setImageResource(utils.getDrawableId(this, resName));
			button.setAlpha(isNew ? 150 : button.getId());
			flagIcon.setVisibility(visibilityOf(false));
		}
	}
	
	private void handleDialogChoice(TableRow selectedItem) {
		// The dialog is closed before the chosen item opens.
		selectedItem.getTableDef().getDialog().dismiss();
		openSelectedText((CardLinks.Link)selectedItem.getTag());
	}
	
	private FadingTextView createLabel(Context context, String text, int sizeInSp, int textColor, int bgColor, int gravity, boolean bold) {
		FadingTextView labelView = new FadingTextView(context);
		if (text != null)
			labelView.setText(text);
		// A size of 0 selects the default 26, and the scaled value is applied as raw pixels.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (sizeInSp == 0) ? utils.scaledSize(26) : utils.scaledSize(sizeInSp));
		labelView.setTextColor(textColor);
		labelView.setBackgroundColor(bgColor);
		labelView.setGravity(gravity);
		if (bold)
			labelView.setTypeface(null, Typeface.BOLD);
		labelView.setSingleLine();
		return labelView;
	}
	
	private void updateBackgroundImage(RelativeLayout contentLayout) {
		int bitmapIndex;
		
		if (backgroundSet) {
			boolean showDark = utils.isDarkMode();
			// Slot 0 holds the dark bitmap and slot 1 the light one; a bitmap is built only when
			// the current mode's slot is empty.
			bitmapIndex = showDark ? 0 : 1;			
			if (cachedBitmaps[bitmapIndex] == null) {
				recycleCardBitmaps();
				cachedBitmaps[bitmapIndex] = buildCardBitmap(cardIndex4 - 1, showDark);
			}
			ImageView imageView = (ImageView)contentLayout.findViewById(3);
			imageView.setImageBitmap(cachedBitmaps[bitmapIndex]);
		}
		
		// Hidden first so it stays hidden when there is no card or the color is fully transparent.
		View preferredView = contentLayout.findViewById(4);
		preferredView.setVisibility(View.GONE);
		CardItem currentItem = pickCurrentCard();
		if (currentItem != null) {
			int cardColor = presetTable.getColor(cardPosition, cardIndex3, cardIndex4);
			// only shown when the color is not fully transparent
			if ((cardColor & 0xFF000000) != 0) {
				if (studySettings.getCardStyle() == 2) {
					// Style 2 uses a shaped background, so its paint is tinted to keep the shape.
					Paint paint = ((ShapeDrawable)preferredView.getBackground()).getPaint();
					paint.setColor(cardColor);
				} else
					preferredView.setBackgroundColor(cardColor);
				preferredView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateCorrectButton(CardItem currentCard) {
		if (isFlagEnabled(13)) {
			boolean isCorrect = (currentCard != null && currentCard.isMarkedCorrect(0));
			ImageButton correctButton = findActionButton(13);
			correctButton.setImageResource(utils.getDrawableId(this, "button_correct_" + (isCorrect ? "g" : "") + Deck.colorSuffix(studySettings.getColorScheme())));
			correctButton.setAlpha(isCorrect ? 255 : correctButton.getId());
		}
	}
	
	private void goToCardList() {
		// When browsing is blocked the button only fades and the list is not opened.
		if (browseBlocked)
			fadeButton(findActionButton(12));
		if (browseBlocked)
			return;
		// An unsaved answer is recorded before leaving for the list.
		if (session.savesOnExit() && (pickCurrentCard() != null) && !answerSaved && canShowSummary())
			selectAnswer(null);
		
		autoAdvance2 = true;
		appSettings.editable = false;
		utils.prepareCardList(pickCurrentCard(), session, answerCount + 1, null, null, false);
		utils.openActivity(this, CardListActivity.class);
	}
	
	private AlphaAnimation createFadeAnimation2(boolean fadeIn, boolean oneStep) {
		// base duration in milliseconds from the speed setting
		int duration;
		switch (preferences.getAnimationSpeed()) {
			case 0: duration = 450; break;
			case 1: duration = 375; break;
			case 2: duration = 300; break;
			// Near-instant, but the screen-size term is still added.
			case 3: duration = 1; break;
			case 4: duration = 525; break;
			default: duration = 450;
		}
		if (session.hasFixedFade() || (appSettings.basicMode && utils.getPackageName().equals("com.example.partner.edition") && session.getOptions().isFixedFade()))
			duration = 375;
		// Adds a screen-size term interpolated from the 3.15–8.21 range onto 0–60 ms, so speed 0
		// gives 450 ms plus up to 60 ms.
		int totalDuration = duration + (int)utils.interpolate(utils.getScreenSize(), 3.15f, 8.21f, 0.f, 60.f);
		// The compound assignment truncates back to int, so 450 ms becomes 315 ms for fade-out.
		if (!fadeIn)
			totalDuration *= 0.7;
		AlphaAnimation alphaAnimation = (oneStep ? new AlphaAnimation(1, 0) : new AlphaAnimation(0, 1));
		alphaAnimation.setDuration(totalDuration);
		// A two-step fade-out waits one full duration before starting, so the whole effect lasts
		// twice as long.
		if (!oneStep && !fadeIn)
			alphaAnimation.setStartOffset(totalDuration);
		// Stored in seconds and doubled for fade-out: 300 ms out gives 0.6 s.
		animationSeconds2 = (fadeIn ? totalDuration / 1000.0 : 2 * totalDuration / 1000.0);
		return alphaAnimation;
	}
	
	private void renderCards(int cardType, int fieldPos, int fieldCount, ArrayList<String> fieldValues, ArrayList<Integer> ids, ArrayList fieldFormats,
			ArrayList<String> fontNames, ArrayList<Integer> alignValues, ArrayList<String> textColorValues, int mediaCount, float ratio, boolean render2, CardItem card) {
		RelativeLayout baseLayout = (cardType == 1)? this.frontLayout : this.backLayout;
		WebView webView = (WebView)((cardType == 1)? frontTextViews : answerList).get(fieldPos);
		ImageView imageView = (ImageView)((cardType == 1)? frontImages : backImages).get(fieldPos);
		
		View inputView = (cardType == 1)? answerInput : backEditor;
		int checkMode = fieldCount;
		boolean hasCheckmark = (checkMode != 0);
		boolean hasInputBox = (inputView != null && hasInput(inputView));
		boolean hasHint = (card == null)? false : ((((this.activeDeck.getKind() == 7)? activeDeck : card.getDeck()).getSettings().showsHint()));
		Point displaySize = this.getCardSize();
		int screenWidth = displaySize.x;
		int screenHeight = displaySize.y;
		Margins outerMargins = new Margins(0, 0, 0, 0);
		Margins baseMargins = this.studySettings.getPadding();
		Bounds cardBounds = new Bounds(outerMargins.left + baseMargins.left, outerMargins.top + baseMargins.top,
				screenWidth - (outerMargins.left + baseMargins.left + outerMargins.right + baseMargins.right),
				screenHeight - (outerMargins.top + baseMargins.top + outerMargins.bottom + baseMargins.bottom));
		
		if (fieldPos == 0)
			isEditAllowed = false;
		
		// Side-by-side layout: the first field on the left half, the others on the right half
		if (fieldPos == 0)
			if (hasCheckmark && mediaCount!=0)
				if (cardBounds.width > cardBounds.height)
					if (this.activeDeck.getSettings().getLayoutMode() == 0)
						isEditAllowed = true;
		if (this.isEditAllowed) {
			int imageLeft = (int)((double)cardBounds.width*0.5f);
			if (fieldPos == 0)
				cardBounds.setBounds(cardBounds.x, cardBounds.y, (int)(cardBounds.x + imageLeft - 10)-cardBounds.x, cardBounds.height);
			else
				cardBounds.setBounds((int)(cardBounds.x + imageLeft + 10), cardBounds.y, (int)(cardBounds.right() - (cardBounds.x + imageLeft + 10)), cardBounds.height);
		}
		
		int contentRightDp = utils.toCssPx(cardBounds.width);
		int contentBottomDp = utils.toCssPx(cardBounds.height);
		int padPx;
		if (contentRightDp>500 && contentBottomDp>500)
			padPx = utils.toPx(Scaler.getScaler().interpolate(30, 80, contentRightDp, 500, 1400));
		else
			padPx = utils.toPx(Scaler.getScaler().interpolate(15, 30, contentRightDp, 300, 800));
		Margins textMargins = new Margins(padPx, padPx, 0, 0);
		if (hasHint)
			textMargins.top += utils.toPx(Scaler.getScaler().interpolate(20, 50, contentBottomDp, 500, 1400));
		Bounds fittedBounds = new Bounds(cardBounds.x + textMargins.left, cardBounds.y + textMargins.top,
				cardBounds.width - (textMargins.left + textMargins.right), cardBounds.height - (textMargins.top + textMargins.bottom));
		Margins zeroMargins = new Margins(0, 0, 0, 0);
		Bounds zeroBounds = new Bounds(cardBounds.x + zeroMargins.left, cardBounds.y + zeroMargins.top,
				cardBounds.width - (zeroMargins.left + zeroMargins.right), cardBounds.height - (zeroMargins.top + zeroMargins.bottom));
		if (cardBounds.width > cardBounds.height) {
			zeroBounds.y = 0;
			zeroBounds.height = screenHeight;
		}
		
		if (hasCheckmark) {
			int totalHeight = fittedBounds.height;
			if (!isEditAllowed) {
				if (this.activeDeck.getSettings().getLayoutMode() == 0) {
					int step2 = (int)(((float)totalHeight/fieldCount)*0.92f);
					int lastSize = totalHeight - step2*(fieldCount-1);
					if (fieldPos == 0)
						fittedBounds.setBounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, lastSize);
					else
						fittedBounds.setBounds(fittedBounds.x, (fittedBounds.y + lastSize + (step2*(fieldPos-1))) + utils.toPx(4), fittedBounds.width, step2 - utils.toPx(4));
					zeroBounds.setBounds(fittedBounds.x, fittedBounds.y + 4, fittedBounds.width, fittedBounds.height);
				}
				else {
					float heightTotal = totalHeight*(0.73f - 0.08f*this.activeDeck.getSettings().getLayoutMode());
					int step3 = (int)(heightTotal/(fieldCount-1));
					int firstSize = totalHeight - step3*(fieldCount-1);
					if (fieldPos == 0)
						fittedBounds.setBounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, firstSize);
					else
						fittedBounds.setBounds(fittedBounds.x, (fittedBounds.y + firstSize + (step3*(fieldPos-1))) + utils.toPx(4), fittedBounds.width, step3 - utils.toPx(4));
					zeroBounds.setBounds(fittedBounds.x, fittedBounds.y + 4, fittedBounds.width, fittedBounds.height);
				}
			}
			else if (fieldPos != 0) {
				int half = (int)((float)totalHeight/(fieldCount-1));
				fittedBounds.setBounds(fittedBounds.x, fittedBounds.y + (half*(fieldPos-1)) + 4, fittedBounds.width, half - 4);
				zeroBounds.setBounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, fittedBounds.height);
			}
			if (fieldPos != 0) {
				Button arrowBtn = (Button)((cardType == 1)? leftButtons : rightButtons).get(fieldPos-1);
				LayoutParams arrowBtnLp = (LayoutParams)arrowBtn.getLayoutParams();
				arrowBtnLp.setMargins(fittedBounds.x, fittedBounds.y, screenWidth - fittedBounds.x - fittedBounds.width, 0);
				arrowBtnLp.height = fittedBounds.height;
				arrowBtn.setVisibility(View.VISIBLE);
			}
		}
		else if (hasInputBox) {
			fittedBounds.height = ((LayoutParams)inputView.getLayoutParams()).topMargin - fittedBounds.y;
			zeroBounds.set(fittedBounds);
		}
		
		this.arrowEligible = false;
		int gap2 = (hasCheckmark)? utils.scaleDp(8) : (((fieldValues.size() != 0) && mediaCount != 0)? utils.scaleDp(23) : 0);
		Point scaledSize = new Point(0, 0);
		Bitmap imageBitmap = null;
		boolean isWebVideo = false;
		if (mediaCount != 0) {
			if (!utils.isTextOnly(card.getMediaName(mediaCount-1))) {
				imageBitmap = card.loadImage(mediaCount - 1, zeroBounds.width, zeroBounds.height);
				float adjust = 1.5f * ((float)utils.scaleDp(100)/100f);
				if (fieldValues.size() != 0 && ratio <= 1.0f) {
					scaledSize = new Point((int)(imageBitmap.getWidth()*adjust), (int)(imageBitmap.getHeight()*adjust));
				}
				else {
					scaledSize = new Point((int)(imageBitmap.getWidth()*ratio*adjust), (int)(imageBitmap.getHeight()*ratio*adjust));
				}
				imageWidth = scaledSize.x;
				scaledSize = utils.fitSize(scaledSize, new Point(zeroBounds.width, zeroBounds.height));
			}
			else if (fieldPos == 0) {
				isWebVideo = true;
			}
		}
		CardHistory history = null;
		if (fieldValues.size() != 0) {
			int fieldHeight = fittedBounds.height;
			int baseSize = ((mediaCount==0)? utils.pickSize(60, 68) : utils.pickSize(56, 68));
			if (hasCheckmark && fieldPos != 0)
				baseSize -= utils.pickSize(15, 0);
			if (hasInputBox && !appSettings.applyToAllDecks) {
				baseSize += 8;
			}
			int fontPx = utils.scaleDp(baseSize);
			if ((mediaCount!=0) && !isWebVideo) {
				int imageOffset = zeroBounds.bottom() - scaledSize.y;
				int extra = Math.max(fittedBounds.bottom() + gap2 - imageOffset, 0);
				fieldHeight = fieldHeight - extra;
				if (ratio < 0.5)
					ratio = 0.5f;
				float t = ((ratio>1.2)? 1.2f : ratio);
				float ratioX = 1.5f - t;
				float maxHeightRatio = 0.66f*ratioX;
				int maxHeight = (int)((float)fittedBounds.height*maxHeightRatio);
				if (fieldHeight < maxHeight)
					fieldHeight = maxHeight;
			}
			history = buildLayoutInfo(fieldValues, fieldFormats, fontNames, fittedBounds.width - utils.scaleDp(6), fieldHeight, fontPx, card);
		}
		Bounds textBounds = null;
		Bounds imageBounds = null;
		if (fieldValues.size() != 0) {
			textBounds = new Bounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, history.totalHeight);
		}
		if (mediaCount != 0) {
			int currentY = zeroBounds.y;
			if (fieldValues.size() != 0)
				currentY = textBounds.bottom() + gap2;
			int freeSpace;
			if (isWebVideo) {
				freeSpace = (int)(zeroBounds.height*0.6);
				imageBounds = new Bounds(zeroBounds.x, freeSpace, zeroBounds.width, zeroBounds.bottom() - freeSpace);
			}
			else {
				freeSpace = zeroBounds.bottom() - currentY;
				scaledSize = utils.fitSize(scaledSize, new Point(scaledSize.x, freeSpace));
				imageBounds = new Bounds(zeroBounds.x + zeroBounds.width/2 - scaledSize.x/2, zeroBounds.bottom() - scaledSize.y, scaledSize.x, scaledSize.y);
			}
		}
		int bottomEdge = cardBounds.y + (int)(cardBounds.height*0.2f);
		
		int contentHeight = getContentHeight();
		if (fieldValues.size() != 0) {
			if (!hasHint) {
				int freeVert = (mediaCount==0)? fittedBounds.height : ((imageBounds.y - gap2) - fittedBounds.y);
				if (render2)
					freeVert = contentHeight - fittedBounds.y - ((mediaCount==0)? 0 : gap2 + imageBounds.height);
				if (freeVert > textBounds.height) {
					int topShift = freeVert/2 - textBounds.height/2;
					textBounds.y = fittedBounds.y + topShift;
					if (textBounds.y > bottomEdge)
						if (fieldPos == 0) {
							textBounds.y = bottomEdge;
						}
				}
			}
		}
		if (mediaCount != 0) {
			int availableArea;
			int spaceLabel;
			if (fieldValues.size() == 0)
				spaceLabel = zeroBounds.y;
			else
				spaceLabel = textBounds.bottom() + gap2;
			availableArea = zeroBounds.bottom() - spaceLabel;
			if (render2)
				availableArea = contentHeight - spaceLabel;
			if (availableArea > imageBounds.height) {
				imageBounds.y = spaceLabel + (availableArea - imageBounds.height)/3;
				if (hasHint && fieldValues.size() != 0) {
					int hintTop = textBounds.bottom() + gap2*3;
					if (hintTop < imageBounds.y) {
						imageBounds.y = hintTop;
					}
				}
				if (fieldValues.size() == 0)
					if (imageBounds.y > bottomEdge)
						if (fieldPos == 0) {
							imageBounds.y = bottomEdge;
						}
			}
			else if (render2)
				imageBounds.y = spaceLabel;
		}
		boolean bool_betweenside_1 = (appSettings.pictureAboveText && (fieldValues.size() != 0) && (mediaCount != 0));
		if (bool_betweenside_1) {
			int imageBottom = imageBounds.bottom();
			imageBounds.y = textBounds.y;
			textBounds.setBottom(imageBottom);
			boolean bool3 = (cardBounds.width > cardBounds.height);
			if (bool3)
				if (textBounds.bottom() > fittedBounds.bottom()) {
					textBounds.setBottom(fittedBounds.bottom());
					if (imageBounds.bottom() > textBounds.y) {
						imageBounds.setBottom(textBounds.y);
						if (imageBounds.y < 0)
							imageBounds.setY(0);
					}
				}
        }
		if (fieldValues.size() != 0) {
			if (mediaCount != 0 && !bool_betweenside_1)
				textBounds.setTop(imageBounds.y - 10);
			else
				textBounds.setTop(fittedBounds.bottom());
        }
		String htmlString = null;
		if (fieldValues.size() != 0) {
			if (fieldPos == 0)
				this.arrowEligible = history.hasOverflow;
			htmlString = "";
			for (int k10 = 0; k10 < fieldValues.size(); k10++) {
				int alignTypeValue = alignValues.get(k10);
				boolean useCenterAlign = (alignTypeValue == 0 && (history.ends[k10] <= 5 || (canShowSummary() && fieldPos != 0))) || (alignTypeValue == 2);
				if (useCenterAlign && fieldValues.get(k10).indexOf("<left>") != -1)
					useCenterAlign = false;
				String s_alignment = 
						((useCenterAlign)? "center" : ((alignTypeValue == 3)? "right" : "left"));
				
				String fontVal = fontNames.get(k10);
				String textColor = textColorValues.get(k10);
				int fontSize = (!flipping)? history.lineIds[k10] : utils.toCssPx(history.lineIds[k10]);
				String fieldVal = fieldValues.get(k10);
				if (useCenterAlign && fieldVal.contains("<table style=\"\""))
					fieldVal = fieldVal.replace("<table style=\"\"", "<table style=\"margin: 0px auto;\"");
				int id = ((ids == null)? 0 : ids.get(k10));
				if (textColor.equals(""))
					htmlString += String.format(Locale.US, "<div style='font-size: %dpx; font-family: \"%s\"; text-align: %s;' dir='auto'><text%d>%s</text%d></div>%s", fontSize, DeckUtil.cleanFontName(fontVal), s_alignment, id, fieldVal, id, (fieldValues.size() != k10+1)? "" : "");
				else
					htmlString += String.format(Locale.US, "<div style='color: %s; font-size: %dpx; font-family: \"%s\"; text-align: %s;' dir='auto'><text%d>%s</text%d></div>%s", textColor, fontSize, DeckUtil.cleanFontName(fontVal), s_alignment, id, fieldVal, ((textColor.equals("rgba(255, 255, 255, 0)"))? 0 : id), (fieldValues.size() != k10+1)? "" : "");
				if (appSettings.basicMode)
					if (utils.getAppPackage().equals("com.fillmore.jp.dokugaku")) {
						htmlString = htmlString.replace(String.format(Locale.US, "font-size: %dpx; font-family:", fontSize), String.format(Locale.US, "font-size: %dpx; line-height: %dpx; font-family:", fontSize, (int)(fontSize*1.4f)));
					}
				if (this.contentTextView != null)
					this.contentTextView.setGravity((useCenterAlign)? 0x11 : 0x3);
			}
			int shiftY = textBounds.y - cardBounds.y;
			int shiftX1 = textBounds.x - cardBounds.x;
			int shiftX2 = cardBounds.right() - textBounds.right();
			LayoutParams webLp = (LayoutParams)webView.getLayoutParams();
			webLp.leftMargin = cardBounds.x;
			webLp.rightMargin = screenWidth - cardBounds.right();
			webLp.topMargin = cardBounds.y;
			webLp.height = shiftY + textBounds.height;
			if (hasCheckmark && fieldPos != 0) {
				shiftY = textBounds.y - fittedBounds.y;
				webLp.topMargin = fittedBounds.y;
				webLp.height = shiftY + textBounds.height;
			}
			if (bool_betweenside_1) {
				webLp.topMargin = textBounds.y;
				webLp.height = fittedBounds.bottom() - textBounds.y;
				shiftY = 0;
			}
			if (this.contentTextView != null) {
				LayoutParams lp2 = (LayoutParams)this.contentTextView.getLayoutParams();
				lp2.leftMargin = textBounds.x;
				lp2.topMargin = textBounds.y + shiftY;
				lp2.width = textBounds.width;
				lp2.height = textBounds.height;
			}
			String colorStr = this.studySettings.getTextColor(cardNumber-1).toHex();
			ArrayList<String> headerList = new ArrayList<String>();
			
			if (!hasReadme)
				headerList.add(String.format(Locale.US, "a { color: %s; }", ((this.studySettings.isInverted(cardNumber-1))? "#ffffff" : "#000000")));
			else
				headerList.add(String.format(Locale.US, "a { color: %s; text-decoration: none; }", ((this.studySettings.isInverted(cardNumber-1))? "#5090ff" : "#0000f0")));
			for (String font : fontNames)
				if (font.startsWith("* ")) {
					String path = appSettings.getRootPath() + "Fonts/" + font.substring(2);
					String fontDef = String.format(Locale.US, " @font-face { font-family: \"%s\"; src: url(\"file:%s\"); } ", DeckUtil.cleanFontName(font), path);
					if (!headerList.contains(fontDef))
						headerList.add(fontDef);
				}
			
			if (htmlString.contains("<video"))
				if (htmlString.contains("<video width=\"-1\" "))
					htmlString = htmlString.replace("<video width=\"-1\" ", "<video width=\"" + utils.toCssPx(imageBounds.width) + "\" ");
			autoAdvance3 = (htmlString.contains("<video")) || (htmlString.contains("<iframe")) || (htmlString.contains("<a ")) || ((session.getSettings().getMediaList().size() != 0) || session.hasExtraContent);
			if (session.isRemote && (session.getType() == 101))
				if ((fieldValues.size() < 3) || !fieldValues.get(2).equals("我"))
					autoAdvance3 = false;
			webView.getSettings().setSupportZoom(hasReadme);
			webView.getSettings().setBuiltInZoomControls(hasReadme);
			if (hasReadme) {
				if (session.getSettings().getMediaList().size() != 0) {
					this.cardFace = CardAnimations.buildCardData(session, card, htmlString);
					if (this.cardFace != null)
						htmlString = this.cardFace.html;
				}
				String resolvedPath = (mediaCount == 0)? null : pickCurrentCard().getMediaPath(mediaCount-1, true);
				if (resolvedPath != null) {
					int imgWidth = utils.fitWidth(imageWidth, textBounds.width);
					htmlString += String.format(Locale.US, "<br><center><img width=\"%dpx\" src=\"file:%s\"></center>", (flipping)? utils.toCssPx(imgWidth) : imgWidth, resolvedPath);
				}
				webLp.topMargin = cardBounds.y;
				webLp.height = cardBounds.height;
			}
			final String colorStrF = colorStr;
			if (!flipping)
				htmlString = String.format("<!doctype html>"
						+ "<html id='htmlID'>"
						+ "<head><meta name='viewport' content='target-densitydpi=device-dpi'/>"
						+ "<style type=\"text/css\">%s</style>"
						+ "</head><body id='bodyID' style='background-color: transparent; color: %s; margin-left: %dpx; margin-right: %dpx; margin-top: %dpx; margin-bottom: 0; overflow-wrap: break-word; %s'>"
						+ "<div id='divID'>%s</div>"
						+ "</body></html>", utils.join(headerList, " "), colorStrF, shiftX1, shiftX2, shiftY,
						(!hasReadme || !autoAdvance2)? "" : "user-select: none;",
						htmlString);
			else {
				String fmt2 = "<!doctype html>"
						+ "<html id='htmlID'>"
						+ "<head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=" + (hasReadme? "yes" : "no") + "'/>"
						+ "<style type=\"text/css\">%s</style>"
						+ "</head><body id='bodyID' style='background-color: transparent; color: %s; margin-left: %dpx; margin-right: %dpx; margin-top: %dpx; margin-bottom: %dpx; overflow-wrap: break-word; %s'>"
						+ "<div id='divID'>%s</div>"
						+ "</body></html>";
				if ((this.activeDeck != null) && this.activeDeck.getSettings().usesMathJax()) {
					String[] mathJaxFiles = new String[] {"polyfill.min.js", "tex-chtml-full.js"};
					String p_MathJaxSrc = appSettings.getDataPath() + "Temp/" + mathJaxFiles[0];
					String p_MathJaxOut = appSettings.getDataPath() + "Temp/" + mathJaxFiles[1];
					if (!utils.fileExists(p_MathJaxSrc))
						utils.copyAsset("MathJax/" + mathJaxFiles[0], p_MathJaxSrc, true);
					if (!utils.fileExists(p_MathJaxOut))
						utils.copyAsset("MathJax/" + mathJaxFiles[1], p_MathJaxOut, true);
					fmt2 = fmt2.replace("</head>", String.format(Locale.US, "<script src='file://%s'></script><script id='MathJax-script' async src='file://%s'></script></head>", p_MathJaxSrc, p_MathJaxOut));
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setDomStorageEnabled(true);
					webView.getSettings().setAllowFileAccess(true);
				}
				htmlString = String.format(fmt2, utils.join(headerList, " "), colorStrF, utils.toCssPx(shiftX1), utils.toCssPx(shiftX2), utils.toCssPx(shiftY), utils.toCssPx((hasReadme? 30 : 0)),
						(hasReadme && this.autoAdvance2)? "user-select: none;" : "",
						htmlString);
			}
			if (htmlString.contains("<img") && (htmlString.contains(".gif") || htmlString.contains(".GIF")))
				if (webView.getLayerType() == View.LAYER_TYPE_SOFTWARE)
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			autoAdvance = false;
			if (htmlString.contains("<iframe")) {
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadDataWithBaseURL("https://www.google.com", htmlString, "text/html", "UTF-8", null);
				autoAdvance = true;
			}
			else if ((this.activeDeck != null) && this.activeDeck.getSettings().usesMathJax())
				webView.loadDataWithBaseURL("file://" + appSettings.getDataPath(), htmlString, "text/html", "UTF-8", null);
			else if (session.isRemote)
				webView.loadDataWithBaseURL("https://deckhost.example", htmlString, "text/html", "UTF-8", null);
			else
				webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
			webView.setVisibility(View.VISIBLE);
		}
		if ((mediaCount != 0) && !hasReadme)
			if (!isWebVideo) {
				LayoutParams imageLp = (LayoutParams)imageView.getLayoutParams();
				imageLp.leftMargin = imageBounds.x;
				imageLp.rightMargin = screenWidth - (imageLp.leftMargin + imageBounds.width);
				imageLp.topMargin = imageBounds.y;
				imageLp.height = imageBounds.height;
				
				imageView.setImageBitmap(imageBitmap);
				imageView.setVisibility(View.VISIBLE);
			} else {
				WebView videoWebView = (cardType==1)? frontVideoWebView : backWebView;
				if (videoWebView == null) {
					videoWebView = new WebView(this);
					videoWebView.getSettings().setAllowFileAccess(true);
			        videoWebView.setWebChromeClient(new CustomViewChromeClient());
					if (cardType==1)
						frontVideoWebView = videoWebView;
					else
						backWebView = videoWebView;
					videoWebView.setBackgroundColor(0x0ca0a0a0);
					baseLayout.addView(videoWebView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0);
					
					// Full-screen container for videos shown in custom view mode
					if (blackOverlay == null) {
						blackOverlay = new FrameLayout(this);
						blackOverlay.setBackgroundColor(Color.BLACK);
						blackOverlay.setVisibility(View.GONE);
						rootLayout.addView(blackOverlay, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					}
				}
				LayoutParams videoWebViewLp = (LayoutParams)videoWebView.getLayoutParams();
				videoWebViewLp.rightMargin = screenWidth - (imageBounds.x + imageBounds.width);
				videoWebViewLp.leftMargin = imageBounds.x;
				videoWebViewLp.topMargin = imageBounds.y;
				videoWebViewLp.height = imageBounds.height;
				videoWebView.setVisibility(View.VISIBLE);

				String mediaUrl = card.getMediaName(mediaCount-1);
				boolean isYoutube = mediaUrl.contains("youtube.com");
				boolean isVimeo = mediaUrl.contains("vimeo.com");
				
				String webviewPage = (isYoutube || isVimeo)?
						((!isVimeo)?
						String.format(Locale.US, "<html><body style=\"background-color: transparent; margin: 0; margin-left: -1px; padding: 0;\"><center><iframe src=\"%s\" frameborder=\"0\" allowfullscreen width=%dpx height=%dpx;></iframe></center></body></html>", mediaUrl, utils.toCssPx(imageBounds.width) + 1, utils.toCssPx(imageBounds.height))
						:
						String.format(Locale.US, "<html><body style=\"background-color: transparent; margin: 0; margin-left: -1px; padding: 0;\"><center><iframe src=\"%s?title=1&byline=0&portrait=0\" frameborder=\"0\" allowfullscreen width=%dpx height=%dpx;></iframe></center></body></html>",
						mediaUrl, utils.toCssPx(imageBounds.width) + 1, utils.toCssPx(imageBounds.height))
						)
						: (String.format(Locale.US, "<html><body style=\"background-color: transparent; margin: 0; margin-left: -1px; padding: 0;\"><center><video src=\"file:%s\" controls %s preload=\"auto\" allowfullscreen width=%dpx height=%dpx; /></center></body></html>",
						card.getMediaPath(mediaCount-1, true), (appSettings.autoPlayVideo)? "autoplay" : "", utils.toCssPx(imageBounds.width) + 1, utils.toCssPx(imageBounds.height)));
				videoWebView.getSettings().setJavaScriptEnabled(true);
				enableMediaAutoplay(videoWebView);
				videoWebView.loadDataWithBaseURL("https://www.google.com", webviewPage, "text/html", "UTF-8", null);
			}
		if (!backgroundSet)
			if (fieldValues.size() == 0) {
				if (!backgroundSet)
					baseLayout.setBackgroundColor(this.studySettings.isDarkMode()? 0x0 : this.studySettings.getBackgroundColor(cardNumber-1).toColor());
			}
			else {
				String[] bgColors = CardItem.splitByTag(htmlString, "background-color");
				if ((bgColors.length == 3) && (bgColors[1].length() == 7))
					baseLayout.setBackgroundColor(ColorValue.parse(bgColors[1].substring(1)).toColor());
				else
					baseLayout.setBackgroundColor(this.studySettings.isDarkMode()? 0x0 : this.studySettings.getBackgroundColor(cardNumber-1).toColor());
			}
		if ((preferences.isCopyOnSelect()) && (card != null) && (fieldPos == 0)) {
			String fieldValue = null;
			if (cardIndex <= 8) {
				fieldValue = card.getFieldValue(cardIndex-1);
			}
			if (fieldValue != null) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		        clipboard.setText(CardItem.stripMarkup(fieldValue, card));
			}
		}
		AccessibilityManager am = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
		if ((am != null) && am.isEnabled())
			if (fieldPos == 0)
				accessibilityHint.setText(CardItem.stripMarkup(((utils.join(fieldValues, "\n")).replace("<br>", "\n")).replace("&nbsp;", " "), null));
	}

    private void updateInfoButton(CardItem card) {
        if (this.isOptionOn(10)) {
            // Info counts as on only when there is a card and its question text is not null.
            boolean infoOn = card == null || card.getQuestionText() == null ? false : true;
            ImageButton button = this.findActionButton(10);
            // The drawable name joins the on or off state with the style, as in "button_info_on_"
            // plus the style text.
            button.setImageResource(this.utils.getDrawableId(this, "button_info_" + (infoOn ? "on" : "off") + "_" + Deck.describe(this.studySettings.getStyle())));
            int alpha = infoOn ? 150 : button.getId();
            // dimmed when the card has no info
            if(!infoOn) {
                alpha = ((int)(((float)alpha) * 0.6));
            }

            button.setAlpha(alpha);
            this.infoIcon.setVisibility(this.visibilityOf(false));
        }
    }

    private void onAlarmTriggered(CardItem card, double triggerTime) {
        // ignore alarms that were scheduled for an earlier card
        if(triggerTime == this.alarmTime && card == this.pickCurrentCard()) {
            if(this.canShowSummary() && (this.activeDeck.getAlarm().isPersistent() || this.session.isReady())) {
                this.selectAnswer(null);
            }

            // The icon is created once and reused by later alarms.
            if(this.alarmIcon == null) {
                // The icon's vertical offset depends on the layout mode: 63 for modes 1 and 3, 23
                // for modes 2 and 4, otherwise 15.
                int bottom = this.studySettings.getLayoutMode() == 1 || this.studySettings.getLayoutMode() == 3 ? 63 : (this.studySettings.getLayoutMode() == 2 || this.studySettings.getLayoutMode() == 4 ? 23 : 15);
                this.alarmIcon = new ImageView(this);
                this.alarmIcon.setImageResource(this.utils.getDrawableId(this, this.studySettings.hasFlag(0) ? "general_alarm_white" : "general_alarm_black"));
                this.rootLayout.addView(this.alarmIcon, this.utils.buildLayoutParams(57, 57, 14, 0, 10, 0, 0, 0, bottom, 0));
            }

            this.fadeImage(this.alarmIcon, 0xFE, 0xFF, 1);
            // The second fade runs one second after the first.
            this.utils.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StudyActivity.this.fadeImage(StudyActivity.this.alarmIcon, 0xFF, 0, 500);
                }
            }, 1000);
            if(this.activeDeck.getAlarm().vibrates()) {
                Vibrator vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator != null) {
                    vibrator.vibrate(100);
                }
            }

            // Only persistent alarms leave an alert pending.
            if(this.activeDeck.getAlarm().isPersistent()) {
                this.pendingAlert = true;
            }
        }
    }

    /**
     * Base length in milliseconds per speed setting: 3 gives 1, 1 gives 175, 2 gives 150, 4 gives
     * 225, any other value 200.
     */
    private AnimationSet buildTransitionAnimation(boolean backward, boolean outgoing) {
        int animationDuration = this.preferences.getAnimationSpeed() == 3 ? 1 : this.preferences.getAnimationSpeed() == 1 ? 175 : this.preferences.getAnimationSpeed() == 2 ? 150 : this.preferences.getAnimationSpeed() == 4 ? 225 : 200;
        // longer on larger screens
        animationDuration += ((int)this.utils.scale(this.utils.getDensity(), 3.15f, 8.21f, 0f, 60f));
        // Passing true makes every child animation share the interpolator set below, accelerating
        // out and decelerating in.
        AnimationSet set = new AnimationSet(true);
        if(outgoing) {
            set.setInterpolator(new AccelerateInterpolator());
        }
        else {
            set.setInterpolator(new DecelerateInterpolator());
        }

        Animation flip = new FlipAnimation(backward, outgoing);
        flip.setDuration(((long)animationDuration));
        // The incoming half waits one full duration so it starts only when the outgoing half has
        // finished.
        if(!outgoing) {
            flip.setStartOffset(((long)animationDuration));
        }

        set.addAnimation(flip);
        // Scales width only, about the horizontal centre, so the card narrows to a line and widens
        // again.
        ScaleAnimation scale = outgoing ? new ScaleAnimation(1f, 0f, 1f, 1f, 1, 0.5f, 1, 0f) : new ScaleAnimation(0f, 1f, 1f, 1f, 1, 0.5f, 1, 0f);
        scale.setDuration(((long)animationDuration));
        if(!outgoing) {
            scale.setStartOffset(((long)animationDuration));
        }

        set.addAnimation(scale);
        // outgoing and incoming halves together, in seconds
        this.animationSeconds2 = ((double)animationDuration) / 1000.0 * 2.0;
        // With animations disabled no listener is attached, so onAnimationDone is not called from
        // here.
        if(this.animationsEnabled) {
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    StudyActivity.this.onAnimationDone(animation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        return set;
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
                if (this.correctCount > session.getHighScore())
                    session.setHighScore(this.correctCount);
                addChoice(String.format(Locale.US, "%s: %d",
                        utils.translate("Score | Game"), this.correctCount), (float) maxSize + 5, 0, lines, ids, sizes);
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
                    Iterator iterator = session.getIncludedDecks().iterator();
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
                ArrayList cards = session.getIncludedDecks();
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
                    ArrayList cards = session.getIncludedDecks();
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
                            ArrayList cards = session.getIncludedDecks();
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
                        ArrayList cards = session.getIncludedDecks();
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
        // The ends of the animations cut off below find no layout to hide.
        controlBar = null;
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
     * otherwise shows the other layout. Ignored for the animations a swap cuts off.
     */
    public void onAnimationDone(Animation anim) {
        // Ends of the animations a swap has just cut off come while swapViews clears them, when
        // no layout is remembered, so they cannot hide or show the new layouts.
        if (controlBar != null) {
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

    // Called when card view first loaded.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class sets aborted, nothing below runs and frontTextViews stays null;
        // onDestroy relies on that.
        if (aborted) return;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        util = utils = AppUtils.getInstance();

        appSettings = AppSettings.getInstance();

        preferences = appSettings.getPreferences();
        // Parts of this screen name the settings objects st and prefs.
        st = appSettings;
        prefs = preferences;
        if (!preferences.showStatusBar()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Initialize input parameters.
        session = (Deck2)utils.getParams().get(0);
        masterDeck = deck = session;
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
        // Never added to a layout, so it gets its own params for setText's relayout check.
        measureView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        appSettings.pendingRefresh = false;
        flipping = appSettings.apiLevel() >= 19;

        rootLayout = new CardLayoutView(this);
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

        if (appSettings.frontSwipeUp == 15 && appSettings.frontSwipeDown == 15) autoPlay = true;
        if (appSettings.backSwipeUp == 15 && appSettings.backSwipeDown == 15) autoPlayEnabled = true;

        webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) { onWebPageLoaded(webView, url); }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return shouldOverrideUrl(view, url); }
        };

        // Without animations the two sides are children of a ViewAnimator. With them, both sit
        // directly in rootLayout, hidden until shown, and animator stays null.
        if (!animationsEnabled) rootLayout.addView(animator = new ViewAnimator(this), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flipAnimator = cardAnimator = animator;
        // Without the animator the sides are swapped by swapViews (see switchCardView).
        useCustomFlip = animationsEnabled;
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

        // The card display code names the views made above: counters, labels, notices and icons.
        cardCountLabel = counterLabel = anchorView;
        streakLabel = backLabel;
        statusLabel = headerText;
        categoryLabel = footerText;
        messageLabel = shortMessageLabel = backTitle;
        flagImage = flagIcon;
        notesImage = deltaView;
        infoImage = infoIcon;
        scrollArrowImage = moreTextArrow = arrowView;
        mainLayout = rootLayout;
        frontLayout2 = firstCardLayout = currentCardLayout = frontLayout;
        secondCardLayout = backLayout;
        frontWebView = (WebView)frontTextViews.get(0);
        frontAudioButton = nextButton;
        backAudioButton = backButton;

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
        timerLabel = new LabelView(this);
        timerLabel.setTextColor(studySettings.isDark(0) ? Color.WHITE : Color.BLACK);
        rootLayout.addView(timerLabel, utils.layoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_HORIZONTAL, 0, RelativeLayout.ALIGN_PARENT_TOP, 0));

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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean multipleChoice = this.canShowSummary();
		boolean typing = this.canAdvanceCard();
		int answerIndex = 0;
		// Digit keys act as navigation only when neither answer mode holds.
		boolean canNav = !multipleChoice && !typing;
		// While canAdvanceCard() holds, only events whose source is 99 are handled here. All
		// others get the default handling.
		if (typing && keyEvent.getSource() != 99) {
			return super.onKeyDown(keyCode, keyEvent);
		}
		// Only the first down event is handled, so a held key does not repeat navigation. Repeats
		// and key-ups fall through to the default handling.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
			if (multipleChoice) {
				if (keyCode == KeyEvent.KEYCODE_1) {
					answerIndex = 1;
				} else if (keyCode == KeyEvent.KEYCODE_2) {
					answerIndex = 2;
				} else if (keyCode == KeyEvent.KEYCODE_3) {
					answerIndex = 3;
				} else if (keyCode == KeyEvent.KEYCODE_4) {
					answerIndex = 4;
				} else if (keyCode == KeyEvent.KEYCODE_5) {
					answerIndex = 5;
				}

				if (answerIndex != 0) {
					Button answerButton = (Button) (this.activeLayout == this.frontLayout ?
							this.leftButtons : this.rightButtons).get(answerIndex - 1);
					if (this.isUsable(answerButton)) {
						this.selectAnswer(answerButton);
					}
					// A digit 1 to 5 is consumed in multiple-choice even when its button is not
					// usable.
					return true;
				}
			}

			// The first play/pause press also lets the volume keys navigate from then on.
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				this.isDirty = true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
					keyCode == KeyEvent.KEYCODE_W ||
					keyCode == KeyEvent.KEYCODE_I ||
					canNav && keyCode == KeyEvent.KEYCODE_8 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_Y ||
					keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
				this.navigate("key up");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
					keyCode == KeyEvent.KEYCODE_S ||
					keyCode == KeyEvent.KEYCODE_K ||
					canNav && keyCode == KeyEvent.KEYCODE_2 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_A ||
					keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
				this.navigate("key down");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
					keyCode == KeyEvent.KEYCODE_A ||
					keyCode == KeyEvent.KEYCODE_J ||
					canNav && keyCode == KeyEvent.KEYCODE_4 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_X && this.appSettings.bluetoothCmd == 0) {
				this.navigate("key left");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
					keyCode == KeyEvent.KEYCODE_D ||
					keyCode == KeyEvent.KEYCODE_L ||
					canNav && keyCode == KeyEvent.KEYCODE_6 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_B) {
				this.navigate("key right");
				return true;
			}

			if (canNav && (keyCode == KeyEvent.KEYCODE_5 ||
					keyCode == KeyEvent.KEYCODE_0 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_R1 ||
					keyCode == KeyEvent.KEYCODE_BUTTON_R2 ||
					keyCode == KeyEvent.KEYCODE_ENTER ||
					keyCode == KeyEvent.KEYCODE_BUTTON_X && this.appSettings.bluetoothCmd == 1 ||
					keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
					keyCode == KeyEvent.KEYCODE_INSERT)) {
				// The center-type keys start or stop the study timer while a session is active,
				// and otherwise count as a tap.
				if (this.isSessionActive()) {
					if (this.keepScreenOn) {
						this.stopStudyTimer();
					} else {
						this.startTimer();
					}
				} else {
					this.navigate("tap");
				}
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_C ||
					keyCode == KeyEvent.KEYCODE_V ||
					keyCode == KeyEvent.KEYCODE_M) {
				// While typing, M drives the other pair of play buttons through their double- and
				// single-tap handlers. A hidden button makes the key a no-op that is still
				// consumed.
				if (typing && keyCode == KeyEvent.KEYCODE_M) {
					ImageButton playButton = this.activeLayout == this.frontLayout ?
							this.nextButton : this.backButton;
					if (playButton.getVisibility() == View.VISIBLE) {
						this.onPlayButtonDoubleTap();
						this.onPlayButtonSingleTap();
					}
				} else {
					ImageButton playButton1 = this.activeLayout == this.frontLayout ?
							this.editButton : this.backPlayButton;
					if (playButton1.getVisibility() == View.VISIBLE) {
						this.beginAutoPlay();
						this.beginManualPlay();
					}
				}
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_F) {
				CardItem card = this.pickCurrentCard();
				if (card != null) {
					card.setFlagged(!card.isFlagged());
					if (this.preferences.isShowFlagIcon()) {
						this.flagIcon.setVisibility(this.visibilityOf(card.isFlagged()));
					}
					this.updateFlagButton(card);
				}
				return true;
			}

			// Without menu item 9 enabled, X falls through to the default handling.
			if (keyCode == KeyEvent.KEYCODE_X && this.isMenuEnabled(9)) {
				CardItem card = this.pickCurrentCard();
				this.toggleCardFlag(card);
				this.updateExcludeButton(card);
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_E) {
				this.handleMenuAction("Edit Card");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_O) {
				CardItem card = this.pickCurrentCard();
				if (card != null && card.getQuestionText() != null) {
					this.handleMenuAction("More Card Info");
				}
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				this.navigate("tap");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				this.navigate("key left");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
				this.navigate("key right");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && this.isDirty) {
				this.navigate("key up");
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && this.isDirty) {
				this.navigate("key down");
				return true;
			}

			// With mouseAltControl, the mouse back button navigates right instead of leaving the
			// screen.
			if (this.appSettings.mouseAltControl && keyCode == KeyEvent.KEYCODE_BACK &&
					keyEvent.getSource() == InputDevice.SOURCE_MOUSE) {
				this.navigate("key right");
				return true;
			}

			return super.onKeyDown(keyCode, keyEvent);
		}

		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The bottom bar is rebuilt so its control matches the cleared keepScreenOn.
		if (this.keepScreenOn) {
			this.keepScreenOn = false;
			this.buildBottomBar();
		}

		// The flag is cleared whether or not keepScreenOn was set.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (this.mediaPlayer != null) {
			this.playSound(this.getActiveDeck().getStudyOptions().isAudioOnly() ? 2 : 1, 0, 0);
		}

		if (this.audioPlayer != null && this.isUsable(this.audioPlayer)) {
			this.audioPlayer.setItem(this.pickCurrentCard(), this.cardNumber - 1);
		}

		AudioManager audioManager = (AudioManager) this.getSystemService("audio");
		audioManager.abandonAudioFocus(null);
		this.resetSlideTimers();
		this.saveTimeIfShown();
		this.persistHistory();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Low-profile mode is applied only on API 14 and later.
		if (this.appSettings.getApiLevel() >= 14 && !this.preferences.hasLowProfile()) {
			this.setLowProfileUi();
		}

		this.refreshOnResume();
		if (this.answerChecked) {
			this.appSettings.setCurrentDeck(null);
			if (this.appSettings.browsing && this.answerPanel != null) {
				this.reloadAnswerPanel();
			}

			// The && binds tighter than ||, so an empty pending queue alone is enough to take the
			// full reload path.
			if (this.checkedSpelling != this.session.getStudyOptions().isSpellingMode() &&
					this.session.isLoaded() || this.session.getPendingCount() == 0) {
				if (this.session.getStudyOptions().getMode() == 2 &&
						!this.session.getStudyOptions().isRandomOrder() &&
						this.session.getPendingCount() == 0 && !this.session.isBrowsing() &&
						this.cardList == null) {
					this.answerLocked = true;
					this.reloading = true;
				}

				this.session.clearSession();
				this.session.reloadCards(true);
				this.showSlideAt(2);
				// The bottom bar is rebuilt only when the browse state or mode differs from the
				// one it was built for.
				if (this.canRate != this.session.isBrowsing() ||
						this.deckType != this.session.getStudyOptions().getMode()) {
					this.buildBottomBar();
				}

				if (this.session.isBrowsing() && !this.session.getStudyOptions().isRetired()) {
					this.utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							StudyActivity.this.showTopNotice("Browse Mode ON");
						}
					}, 1000L);
				}
			} else if (this.canRate == this.session.isBrowsing()) {
				if (!this.appSettings.editable) {
					if (this.appSettings.browsing) {
						this.showSlideAt(2);
					} else if (this.appSettings.autoAdvanceRetry) {
						this.showSlideAt(2);
					}
				} else {
					this.buildBottomBar();
					this.showSlideAt(2);
				}
			} else {
				this.buildBottomBar();
				this.showSlideAt(2);
			}

			this.settingsButton.setAlpha(this.settingsButton.getId());
			if (this.session.getStudyOptions().usesSpeech()) {
				this.initTextToSpeech();
			}
		} else {
			if (this.autoAdvance2) {
				if (this.session.getPendingCount() == 0 && this.session.getCurrentIndex() != -1) {
					this.session.reloadCards(true);
					this.showSlideAt(2);
				} else if (this.appSettings.editable) {
					this.session.resetSession();
					if (this.pickCurrentCard() != null) {
						this.showSlideAt(2);
					}
				}

				// autoAdvance2 is consumed once per restart.
				this.autoAdvance2 = false;
			}

			// The shared changed flag is cleared here, so a word-list change triggers at most one
			// reload.
			if (this.session.wordListChanged &&
					com.elrarix.flashcards.features.wordlist.WordListState.changed) {
				com.elrarix.flashcards.features.wordlist.WordListState.changed = false;
				if (this.session.getPendingCount() == 0) {
					this.session.reloadCards(true);
					// A slide is shown only if the reload produced pending cards.
					if (this.session.getPendingCount() != 0) {
						this.showSlideAt(2);
					}
				}
			}

			CardItem card = this.pickCurrentCard();
			if (card != null && this.preferences.isShowFlagIcon()) {
				this.flagIcon.setVisibility(this.visibilityOf(card.isFlagged()));
			}

			if (card != null && !this.preferences.isNoteHidden()) {
				this.deltaView.setVisibility(this.visibilityOf(card.getNote() != null));
			}

			if (card != null && !this.preferences.isTagHidden()) {
				this.infoIcon.setVisibility(this.visibilityOf(card.getQuestionText() != null));
			}

			this.updateFlagButton(card);
			this.updateInfoButton(card);
			this.updateExcludeButton(card);
			if (card != null && this.session.getStudyOptions().isCorrectVisible()) {
				this.updateCorrectButton(card);
			}
		}

		// These appSettings flags are consumed by this restart on every branch.
		this.appSettings.autoAdvanceRetry = false;
		this.appSettings.editable = false;
		this.appSettings.browsing = false;
		this.appSettings.browseEnqueued = false;
		// Transitions are suppressed before flipped is reset below.
		if (this.flipped) {
			this.overridePendingTransition(0, 0);
		}

		this.answerChecked = false;
		this.flipped = false;
		this.reloading = false;
		this.finishRestart();
	}

	public void selectAnswer(Button selectedButton) {
		// A card shown before multiple choice was turned on has no answer buttons: no answer to record.
		if (selectedButton == null && this.leftButtons == null) return;
		CardItem card = this.pickCurrentCard();
		// fadeView is cleared on every pick and set again only for a wrong answer.
		this.fadeView = null;
		boolean duplicateMode = this.session.isSpellingEnabled() &&
				this.session.getStudyOptions().isFiltered();
		// Clicks from the layout that is not active are dropped.
		if (selectedButton != null && selectedButton.getParent() != this.activeLayout) {
			return;
		}

		boolean isCorrect;
		boolean hasMultiple;
		boolean hasAll;
		FadeOutView targetOverlay;
		// With no button, one overlay spans from the first answer button to the last. Example:
		// tops of 100 and 400 and a last height of 80 give an overlay 380 high.
		if (selectedButton == null) {
			Button firstBtn = (Button) (this.activeLayout == this.frontLayout ?
					this.leftButtons : this.rightButtons).get(0);
			Button lastBtn = (Button) (this.activeLayout == this.frontLayout ?
					this.leftButtons : this.rightButtons).get(card.getTagList().size() - 1);
			targetOverlay = (FadeOutView) (this.activeLayout == this.frontLayout ?
					this.backViews : this.bottomOverlays).get(0);
			RelativeLayout.LayoutParams fLp =
					(RelativeLayout.LayoutParams) firstBtn.getLayoutParams();
			RelativeLayout.LayoutParams lLp =
					(RelativeLayout.LayoutParams) lastBtn.getLayoutParams();
			RelativeLayout.LayoutParams overlayLp =
					(RelativeLayout.LayoutParams) targetOverlay.getLayoutParams();
			overlayLp.setMargins(fLp.leftMargin, fLp.topMargin,
					fLp.rightMargin, 0);
			overlayLp.height = lLp.topMargin + lLp.height - fLp.topMargin;
			targetOverlay.requestLayout();
			hasMultiple = false;
			isCorrect = false;
			hasAll = false;
		} else {
			// Answer buttons carry ids starting at 10, so id minus 10 is the slot's index in the
			// card's tag list and in the overlay list.
			AnswerSlot slot = (AnswerSlot) card.getTagList().get(selectedButton.getId() - 10);
			isCorrect = slot.correct;
			// Only the first wrong answer text is kept, because currentDeckName is filled only
			// while it is null.
			if (this.session.isSpellingEnabled() && !isCorrect && this.currentDeckName == null) {
				this.currentDeckName = slot.text != null ? slot.text :
						slot.card.getFieldForDeck(2, this.studySide, this.activeDeck, true);
			}

			targetOverlay = (FadeOutView) (this.activeLayout == this.frontLayout ?
					this.backViews : this.bottomOverlays).get(selectedButton.getId() - 10);
			RelativeLayout.LayoutParams btnLp =
					(RelativeLayout.LayoutParams) selectedButton.getLayoutParams();
			RelativeLayout.LayoutParams overlayLp =
					(RelativeLayout.LayoutParams) targetOverlay.getLayoutParams();
			overlayLp.setMargins(btnLp.leftMargin, btnLp.topMargin,
					btnLp.rightMargin, 0);
			overlayLp.height = btnLp.height;
			targetOverlay.requestLayout();
			if (isCorrect) {
				// A correct slot already picked is ignored, so it cannot be scored twice.
				if (slot.submitted) {
					return;
				}

				slot.submitted = true;
				int correctCount = 0;
				for (AnswerSlot aSlot : (ArrayList<AnswerSlot>) card.getTagList()) {
					if (aSlot.correct) {
						correctCount++;
					}
				}

				int submittedCount = 0;
				for (AnswerSlot aSlot : (ArrayList<AnswerSlot>) card.getTagList()) {
					if (aSlot.submitted) {
						submittedCount++;
					}
				}

				// Example: with 3 correct slots, the first two correct picks leave hasMultiple
				// true and the card stays open. The third makes hasAll true. With a single correct
				// slot, hasAll is never set.
				hasMultiple = isCorrect && submittedCount < correctCount;
				hasAll = isCorrect && correctCount > 1 && submittedCount == correctCount;
			} else {
				hasMultiple = false;
				hasAll = false;
			}

			// A wrong pick also shades every correct slot when spaced repetition or rating is on,
			// so the right answers show during the longer delay.
			if (!isCorrect && (this.activeDeck.getStudyOptions().isSpacedRepetition() ||
					this.isRatingEnabled(isCorrect))) {
				for (int idx = 0; idx < card.getTagList().size(); idx++) {
					if (((AnswerSlot) card.getTagList().get(idx)).correct) {
						Button correctBtn = (Button) (this.activeLayout == this.frontLayout ?
								this.leftButtons : this.rightButtons).get(idx);
						FadeOutView correctOverlay =
								(FadeOutView) (this.activeLayout == this.frontLayout ?
										this.backViews : this.bottomOverlays).get(idx);
						RelativeLayout.LayoutParams btnLp1 =
								(RelativeLayout.LayoutParams) correctBtn.getLayoutParams();
						RelativeLayout.LayoutParams overlayLp1 =
								(RelativeLayout.LayoutParams) correctOverlay.getLayoutParams();
						overlayLp1.setMargins(btnLp1.leftMargin, btnLp1.topMargin,
								btnLp1.rightMargin, 0);
						overlayLp1.height = btnLp1.height;
						correctOverlay.requestLayout();
						ColorValue correctColor = this.studySettings.isDarkTheme(0) ?
								new ColorValue(0.3F, 0.4F, 0.0F, 1.0F) :
								new ColorValue(0.7F, 0.9F, 0.5F, 1.0F);
						correctOverlay.setBackgroundColor(correctColor.toColor());
						correctOverlay.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		targetOverlay.setVisibility(View.VISIBLE);
		targetOverlay.clearAnimation();
		if (!isCorrect) {
			this.fadeView = targetOverlay;
		}

		// Color precedence: the duplicate mode first, then a faint color for a partial
		// multi-answer pick, then correct, correct after reveal, and wrong.
		int feedbackColor;
		if (duplicateMode) {
			feedbackColor = this.studySettings.isDarkTheme(0) ?
					new ColorValue(0.0F, 0.2F, 0.35F, 1.0F).toColor() :
					new ColorValue(0.5F, 0.7F, 1.0F, 1.0F).toColor();
		} else if (hasMultiple) {
			feedbackColor = this.studySettings.isDarkTheme(0) ?
					new ColorValue(0.1F, 0.6F, 0.0F, 0.2F).toColor() :
					new ColorValue(0.4F, 1.0F, 0.2F, 0.2F).toColor();
		} else if (isCorrect && !this.revealedAnswer) {
			feedbackColor = this.studySettings.isDarkTheme(0) ?
					new ColorValue(0.1F, 0.6F, 0.0F, 1.0F).toColor() :
					new ColorValue(0.4F, 1.0F, 0.2F, 1.0F).toColor();
		} else if (isCorrect && this.revealedAnswer) {
			feedbackColor = (this.studySettings.isDarkTheme(0) ?
					new ColorValue(0.3F, 0.4F, 0.0F, 1.0F) :
					new ColorValue(0.7F, 0.9F, 0.5F, 1.0F)).toColor();
		} else {
			feedbackColor = (this.studySettings.isDarkTheme(0) ?
					new ColorValue(0.7F, 0.0F, 0.0F, 1.0F) :
					new ColorValue(1.0F, 0.3F, 0.3F, 1.0F)).toColor();
		}

		targetOverlay.setBackgroundColor(feedbackColor);
		// Once all correct slots are picked, every correct overlay takes the final color.
		if (hasAll) {
			for (int idx = 0; idx < card.getTagList().size(); idx++) {
				if (((AnswerSlot) card.getTagList().get(idx)).correct) {
					FadeOutView overlay = (FadeOutView) (this.activeLayout == this.frontLayout ?
							this.backViews : this.bottomOverlays).get(idx);
					overlay.setBackgroundColor(feedbackColor);
				}
			}
		}

		// While more correct slots remain, nothing is scheduled and loading is not raised, so the
		// user can keep picking.
		if (!hasMultiple) {
			if (selectedButton != null) {
				if (duplicateMode) {
					final boolean advanceCorrect = isCorrect;
					this.utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							StudyActivity.this.onCardAdvance(advanceCorrect ? 1 : 0);
						}
					}, 300L);
				} else {
					// Base delays are 0.3 s for correct, 2.0 s for wrong under spaced repetition,
					// and 0.2 s for other wrong picks.
					double advanceDelay;
					if (isCorrect) {
						advanceDelay = 0.3;
					} else if (this.activeDeck.getStudyOptions().isSpacedRepetition()) {
						advanceDelay = 2.0;
					} else {
						advanceDelay = 0.2;
					}

					// The audio branch needs a correct answer or spaced repetition, a nonzero
					// cardOffset, and a sort order of 3 or equal to studySide. Otherwise the fixed
					// delays stay, raised to 0.6 s or 1.5 s when rating is enabled.
					if (!isCorrect && !this.activeDeck.getStudyOptions().isSpacedRepetition() ||
							this.cardOffset == 0 ||
							this.activeDeck.getStudyOptions().getSortOrder() != 3 &&
							this.activeDeck.getStudyOptions().getSortOrder() != this.studySide) {
						if (this.isRatingEnabled(isCorrect)) {
							advanceDelay = isCorrect ? 0.6 : 1.5;
						}
					} else {
						int audioSide = this.cardOffset;
						// spellIdx indexes the media path, the field orders and the five-entry
						// ttsReady array, so cardOffset must be 1 to 5 here.
						int spellIdx = audioSide - 1;
						String audioPath = card.resolveMediaPath(spellIdx, true);
						if (audioPath != null) {
							// The clip length replaces the delay but keeps the floors. A 1.2 s
							// clip gives 1.2 s after a correct pick and 2.0 s after a wrong one.
							float audioDur = this.getAudioDuration(audioPath);
							if (audioDur != 0.0F) {
								advanceDelay = audioDur;
								// keep the answer visible at least as long as without audio
								if (isCorrect && advanceDelay < 0.3) {
									advanceDelay = 0.3;
								}

								if (!isCorrect && advanceDelay < 2.0) {
									advanceDelay = 2.0;
								}

								this.playSound(0, 1, audioSide);
								this.updatePlayButtons(true);
								this.needsReset = true;
							}
						} else if (this.session.getStudyOptions().getFieldOrders()[spellIdx]
								== 99 && this.ttsReady[spellIdx]) {
							this.playSound(0, 1, audioSide);
							this.updatePlayButtons(true);
							this.needsReset = true;
							this.animationsEnabled2 = isCorrect;
							// advancing is left to the end of speech
							advanceDelay = -1.0;
						}
					}

					if (advanceDelay != -1.0) {
						final boolean advanceCorrect = isCorrect;
						this.utils.getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								StudyActivity.this.onCardAdvance(advanceCorrect ? 1 : 0);
							}
						}, (long) (1000.0 * advanceDelay));
					}
				}
			} else {
				this.utils.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						StudyActivity.this.onCardAdvance(2);
					}
				}, 200L);
			}

			// loading is raised whenever an advance has been scheduled.
			this.appSettings.loading = true;
		}

		this.resetSlideTimers();
		if (this.answerPending) {
			this.answerTime = this.utils.nowSeconds();
			this.restoreViews(card, this.answerTime);
		}

		if (this.session.hasCards()) {
			// answerSaved lets wrongCount grow at most once until the flag is cleared, however
			// many wrong picks follow.
			if (!isCorrect && !this.answerSaved) {
				this.wrongCount++;
				this.answerSaved = true;
			}

			// A correct pick after the answer was revealed, or one that still awaits other correct
			// slots, earns no points.
			if (isCorrect && !hasMultiple && !this.revealedAnswer) {
				// The elapsed time loses 0.1 s and is clamped to the time limit. Example: with a
				// 10 s limit, 2.5 s gives ratio 0.24 and 3 points, 5 s gives 0.49 and 2 points,
				// and anything past the limit or negative gives 1 point.
				float elapsedTime = (float) (this.utils.nowSeconds() - this.cardStartTime) -
						0.1F;
				if (elapsedTime < 0.0F ||
						elapsedTime > this.activeDeck.getStudyOptions().getGameSpeed()) {
					elapsedTime = this.activeDeck.getStudyOptions().getGameSpeed();
				}

				float speedRatio = elapsedTime /
						this.activeDeck.getStudyOptions().getGameSpeed();
				int bonusPoints;
				if (speedRatio < 0.33F) {
					bonusPoints = 3;
				} else if (speedRatio < 0.66F) {
					bonusPoints = 2;
				} else {
					bonusPoints = 1;
				}

				this.correctCount += bonusPoints;
				this.showBottomNotice(String.format(Locale.US, "+%d", Integer.valueOf(bonusPoints)));
			}

			// The score labels are refreshed only when the pick ends the card.
			if (!hasMultiple) {
				this.frontLabelB.setText(String.format(Locale.US,
						"%s %d", this.utils.translate("Score:"), Integer.valueOf(this.correctCount)));
				this.backLabel.setText(String.format(Locale.US,
						"%s: %d / 3", this.utils.translate("Wrong"), Integer.valueOf(this.wrongCount)));
			}
		}
	}

    // Names the study code also uses for members above.
    private boolean isViewVisible(View view) { return isVisible(view); }
    private boolean isViewShown(View view) { return isVisible(view); }
    private boolean isWebViewVisible(View view) { return isVisible(view); }
    private boolean isUsable(View view) { return isVisible(view); }
    private boolean isHitTarget(View view) { return isVisible(view); }
    private int visibilityFor(boolean visible) { return visibilityOf(visible); }
    private int getTopOffset() { return getTopInset(); }
    private void showNotice(String text) { showMessage(text); }
    private void showTopNotice(String text) { showMessage(text); }
    private void showBottomNotice(String text) { showShortMessage(text); }
    private void hideSystemUi() { setLowProfileUi(); }
    private void fadeView(View view, int from, int to, int duration) { startFadeAnimation(view, from, to, duration); }
    private void setViewAlpha(View view, int from, int to, int duration) { startFadeAnimation(view, from, to, duration); }
    private void animateButton(ImageButton button, int from, int to, int duration) { fadeButton(button, from, to, duration); }
    private void blinkButton(ImageButton button) { fadeButton(button); }
    private void flashButton(ImageButton button) { fadeButton(button); }
    private void selectButton(ImageButton button) { fadeButton(button); }
    private ImageButton findActionButton(int id) { return getOrCreateButton(id).button; }
    private ImageButton toolbarButton(int id) { return getOrCreateButton(id).button; }
    private void onPlayButtonDoubleTap() { onPlayButtonDown(); }
    private void onPlayButtonSingleTap() { onPlayButtonUp(); }
    private void beginAutoPlay() { onPlayButtonDown(); }
    private void beginManualPlay() { onPlayButtonUp(); }
    private void onExitQuizChoice(String title, String button, int index) { onQuizDialogResult(title, button, index); }
    private void onPostponeChoice(TableRow row) { onMenuSelected(row); }
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) { return onAnswerEditorAction(view, actionId, event); }
    private void onWebPageLoaded(WebView view, String url) { onWebPageFinished(view, url); }
    private void addPopup() { layoutAnswerPanel(); }
    private void reloadAnswerPanel() { layoutAnswerPanel(); }
    private void positionButton(ImageButton button, int side) { positionPlayButton(button, side); }
    private void updateNextReviewButton() { gotoNextReview(); }
    private void swapLayouts(RelativeLayout oldView, RelativeLayout newView, Animation newAnim, Animation oldAnim, boolean back) { swapViews(oldView, newView, newAnim, oldAnim, back); }
    private void flipCard(RelativeLayout oldView, RelativeLayout newView, Animation newAnim, Animation oldAnim, boolean back) { swapViews(oldView, newView, newAnim, oldAnim, back); }
    private boolean isFlagEnabled(int id) { return isButtonInBottomBar(id); }
    private boolean isOptionOn(int id) { return isButtonInBottomBar(id); }
    private boolean isMenuEnabled(int id) { return isButtonInBottomBar(id); }
    private boolean isFeatureDisabled(int id) { return isButtonInBottomBar(id); }
    private void restoreCardViews(CardItem card, double expectedTime) { restoreViews(card, expectedTime); }
    private void handleTapZone(String gesture) { handleGesture(gesture); }
    private void handleTapUp(double pressTime) { onLongPress(pressTime); }
    private void startTimer() { startAutoPlay(); }
    private void stopStudyTimer() { stopSlideshow(); }
    private void startRevealCountdown(CardItem card, double deadline) { showCountdownBar(card, deadline); }
    private void onTimerTick() { postTimerUpdate(); }
    private void startSound(int action, int kind, int field) { playSound(action, kind, field); }
    private void playFromIndex(int action, int kind, int field) { playSound(action, kind, field); }
    private float soundDuration(String path) { return getAudioDuration(path); }
    private void speakText(TextToSpeech speech, TtsHelper.Utterance utterance, int voiceIndex) { speakUtterance(speech, utterance, voiceIndex); }
    private void announceCard() { announceFront(); }
    private void closeAudioRecorder() { removeAudioPlayer(); }
    private void openGameScreen() { openGame(); }
    private void handleBack() { onBackButton(); }
    private CardHistory buildTextLines(ArrayList lines, ArrayList sizes, ArrayList readings, int width, int height, int fontSize) { return fitTextLines(lines, sizes, readings, width, height, fontSize); }
    private void onTapGesture() { onTap(); }
    private void updateCardView(int direction, boolean chooseSide) { displayCard(direction, chooseSide); }
    private void showCard(int cardIndex) { showSlideAt(cardIndex); }
    private CardItem currentCard() { return pickCurrentCard(); }
    private CardItem getCurrentCard() { return pickCurrentCard(); }

    // Answers, sides and card moves.
    /** Records the answer code (0 wrong, 1 correct, 2 strong, a card menu code: see Deck2.applyAnswer; -1 skip) and shows the next card. */
    private void submitAnswer(int code) {
        if (answerLocked) return;
        stopPlayback();
        saveElapsedTime();
        CardItem card = pickCurrentCard();
        // Wrong, correct and strong (0 to 2) are recorded in the card's schedule for its study direction, and so are
        // the card menu's Next Review, Postpone and status codes; a skip (-1) is only recorded in the session.
        // Browse mode only moves.
        if (cardList == null && session.isBrowseMode()) session.browseMove(true);
        else if (cardList == null && code >= 0 && card != null) {
            // A rating (0 to 2) shows the goal bar with the change it makes: +1 right; wrong, 0 (a reset) or less its Reduce Streak.
            int reduce = session.settings().getReduceStreak();
            if (code <= 2) updateStreakBar(code > 0 ? 1 : reduce == 15 ? 0 : -reduce);
            activeDeck.applyAnswer(card, code, masterDeck.settings().directionIndex(session), true, session);
            // Its confirmation sound (2 wrong, 3 correct, 4 strong): Play Confirmation Always (1), or If Auto Play (2) with auto play on.
            int confirmation = getSoundDeck().getConfig().getConfirmationPlay();
            if (code <= 2 && (confirmation == 1 || confirmation == 2 && isAutoPlayOn())) playSound(0, code + 2, 0);
        }
        else if (cardList == null) session.answerCard(3, null);
        else if (++cardIndex2 == cardList.size()) cardIndex2 = 0;
        pendingBack = false;
        showSlideAt(1);
    }
    private void onAnswerSubmitted(int code) { submitAnswer(code); }
    private void skipCard() { submitAnswer(-1); }
    /** A tap on the summary page continues with the next set. */
    private void goForward() { onStudyPressed(); }
    private void flipCard() { gotoNextCard(false); }
    private void showNextSide(boolean backwards) { gotoNextCard(backwards); }
    private void advanceSide(boolean backwards) { gotoNextCard(backwards); }
    private void markCurrentCard() { toggleCardFlag(); }
    private void toggleCardMark() { toggleCardFlag(); }
    private void markStrong() { rateHard(); }
    private void markKnown() {
        getActiveDeck().getDeck().setKnown(true);
        submitAnswer(1);
    }
    /** Shows the next side; refresh is kept in the settings for the screens that redraw after it. */
    private void setPendingRefresh(boolean refresh) {
        appSettings.pendingRefresh = refresh;
        gotoNextCard(false);
    }
    private void toggleWrongOverlay() { gotoNextCard(false); }
    /** Past the card's first side (sides count from 1). */
    private boolean isShowingBack() { return currentSide > 1; }
    /** A typed answer is awaited: typing mode and no graded answer shown yet. */
    private boolean isAnswerPending() { return isTypingMode() && !mistakeShown; }
    /** The graded typed answer (with its corrections) is shown and waits to be rated. */
    private boolean isAnswerShown() { return mistakeShown; }
    /** An answer can be revealed while a later side is left and answers are not locked; strict also needs no answer typed yet. */
    private boolean canRevealAnswer(boolean strict) { return !answerLocked && currentSide < sideCount && (!strict || !answerEntered); }
    private boolean isAutoPlayAllowed() { return session.isQuizActive(); }
    private boolean isAutoPlayOn() {
        if (session.vocabMode) return VocabHelper.isSideAutoPlay(deck, cardIdx - 1);
        return appSettings.dirtyFlag ? session.getConfig().isAutoPlay() : preferences.isAutoPlay();
    }
    private boolean canShowAnswer() { return isAutoPlayOn(); }
    private boolean isAutoPlayMode() { return autoPlay || autoPlayEnabled; }
    private boolean isTimedMode() { return session.isTimedQuiz(); }
    private boolean isTypingMode() { return activeDeck != null && activeDeck.getConfig().isTypingMode(); }
    private boolean showsAnswerButtons() { return session.settings().usesAnswerButtons(); }
    private boolean hasBottomOffset() { return appSettings.bottomMarginPercent > 0; }
    private boolean canPostpone() { return !session.isBrowseMode() && cardList == null; }
    private boolean isRatingEnabled(boolean correct) { return isRatingEnabled(); }
    private void updateCorrectButton() { updateCorrectButton(pickCurrentCard()); }
    private void transitionToCard(int direction) { showSlideAt(direction); }
    private void onAnswerPanelChanged(Boolean shown) { answerShown = shown.booleanValue(); }
    private void showSessionEnd() { showStatusMessages(); }
    private void showEmptyDeck() { showStatusMessages(); }
    /** Renders the card on the side chosen by displayCard; the side's sound field (renderCard's cardNumber) is the one played. */
    private void fillCardText(CardItem card) {
        cardIdNr = templateIndex = cardIndex3 = startSide;
        cardIdx = cardIndex4 = sideIndex = currentSide;
        cardCount = sideCount;
        renderCard(card);
        currentField = cardNumber;
    }
    /** Renders the card on the side gotoNextCard moved to. */
    private void bindCard(CardItem card) {
        currentSide = cardIndex4 = sideIndex = cardIdx;
        renderCard(card);
        currentField = cardNumber;
    }
    private void prepareCard(CardItem card) {
        cardJustShown = card != null;
        // The card's layout, page (start side), side and side count go by several names in this
        // screen; the card display sets the first ones and these follow them.
        layoutIndex = cardPosition;
        resetCardStartTime();
    }
    private void resetAnswerState() {
        answerShown = false;
        answerRevealed = false;
        mistakeShown = false;
        pendingBack = false;
    }
    private void resetCardState() {
        resetAnswerState();
        currentSide = 1;
        cardIdx = 1;
        forcedSide = 0;
    }
    /** Refreshes the current card in place, keeping its side and answer state. */
    private void refreshCardText() {
        refreshing = true;
        displayCard(0, false);
        refreshing = false;
    }
    private void refreshCard() {
        CardItem card = pickCurrentCard();
        if (card == null) return;
        toggleCardFlag(card);
        updateExcludeButton(card);
    }
    private void updateCardState(CardItem card) {
        updateFlagButton(card);
        updateExcludeButton(card);
    }
    private void updateCardInfo(CardItem card) { updateInfoButton(card); }
    private void updateMarkButton(CardItem card) { updateCorrectButton(card); }
    private void updateCardButtons(CardItem card) {
        updateInfoButton(card);
        updateExcludeButton(card);
    }
    /** The wrong/correct/strong buttons answer only while there is a card. */
    private void updateAnswerButtons(CardItem card) {
        for (int id = 1; id <= 3; id++)
            if (isButtonInBottomBar(id)) findActionButton(id).setEnabled(card != null);
    }
    private void updateExcludeButton(CardItem card) {
        if (isButtonInBottomBar(9)) {
            int side = (activeDeck == null ? 0 : activeDeck.getSettings().getSide(session));
            ImageButton button = findActionButton(9);
            button.setAlpha(card != null && card.hasMedia(side) ? 150 : button.getId());
        }
    }
    private void updatePositionLabel() {
        if (audioHelper == null) return;
        if (cardList == null) audioHelper.setProgress(session.getCurrentIndex(), session.getTotalCount() - 1);
        else audioHelper.setProgress(cardIndex2, cardList.size() - 1);
    }
    private void saveElapsedTime() {
        if (cardStartTime != 0.0) {
            long tens = Math.round(session.getElapsedTime() / 10);
            session.setElapsedTime(session.getElapsedTime() + utils.currentTime() - cardStartTime);
            // Today's Time Studied (the summary, the statistics) counts the session's tens of seconds, in the slot answers are counted in.
            getActiveDeck().addDailyStat(masterDeck.settings().directionIndex(session), DeckStats.STUDY_TIME, (int) (Math.round(session.getElapsedTime() / 10) - tens));
        }
        resetCardStartTime();
    }
    private void saveTimeIfShown() {
        if (pickCurrentCard() != null) saveElapsedTime();
    }
    private void persistHistory() {
        session.setDirty(true);
        appSettings.saveAll();
    }
    private void showMoreInfo() { if (pickCurrentCard() != null && pickCurrentCard().getQuestionText() != null) handleMenuAction("More Card Info"); }
    private void goToMainMenu() { utils.showActionMenu(null, createMenu("Main"), true); }
    private void showCompletionLabel() { startTimedMode(); }
    private void startNewSession() { restartUntimed(); }
    private void restartWithShuffle() { startLearnMode(); }
    private void restartSession() { restartStudy(); }
    private void navigate(String gesture) { handleGesture(gesture); }

    // Timers: each posted call carries the stamp it was posted with and does nothing once a newer one was posted.
    private void clearPendingTimers() {
        advanceStamp = 0.0;
        revealStamp = 0.0;
        soundStamp = 0.0;
        sideSoundStamp = 0.0;
        autoPlayStamp = 0.0;
    }
    private void prepareAutoAdvance() {
        advanceScheduled = true;
        cancelSlideTimer();
    }
    private void prepareSideSound(CardItem card) { soundSide = startSide; }
    private void advanceSideOrCard() {
        if (currentSide < sideCount) gotoNextCard(false);
        else advanceToNextCard();
    }
    private void onAdvanceTimer(CardItem card, double stamp) {
        if (stamp != advanceStamp || card != pickCurrentCard()) return;
        advanceScheduled = false;
        advanceSideOrCard();
    }
    private void onAdvanceWarning(CardItem card, double stamp) {
        if (stamp == advanceStamp && card == pickCurrentCard()) announceFront();
    }
    private void onSoundTimer(CardItem card, double stamp) {
        if (stamp != soundStamp || card != pickCurrentCard()) return;
        soundScheduled = false;
        if (currentField != 0) playSound(0, 1, 0);
    }
    private void onRevealTimer(CardItem card, double stamp) {
        onAlarmTriggered(card, stamp);
        if (stamp == revealStamp && card == pickCurrentCard()) setPendingRefresh(false);
    }
    private void onSideSoundTimer(double stamp) {
        // The side's sound plays by itself when renderCard found it and auto-play is on.
        if (stamp == sideSoundStamp && hasAutoPlay) playSound(0, 1, 0);
    }
    private void autoPlayTick(double stamp) {
        onSlideTimer(stamp);
    }
    private void onTimerTick(double stamp) {
        if (stamp == lastCardTime) advanceSideOrCard();
    }
    private void onAnimationFinished(double stamp) {
        if (stamp == animationStamp) announceFront();
    }
    private void refreshAutoPlay() {
        if (autoPlayOn) startAutoPlay();
    }
    private void scheduleSlideTimer() {
        final double token = slideTimerToken = utils.currentTimeSeconds();
        // The side's Slideshow Delay: a stored 50 is 0.5 s; unset (no row of this edition sets it) 3 s.
        int seconds = session.getSettings().getSideDurations()[Math.max(currentSide, 1) - 1];
        utils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StudyActivity.this.onSlideTimer(token);
            }
        }, seconds == 50 ? 500L : seconds == 0 ? 3000L : seconds * 1000L);
    }
    private void cancelSlideTimer() { slideTimerToken = 0.0; }
    private boolean shouldPauseSlide() { return isPopupShown || drawingShown; }
    private boolean closePopups() {
        boolean closed = false;
        if (infoPopup != null) {
            rootLayout.removeView(infoPopup);
            infoPopup = null;
            closed = true;
        }
        if (drawingShown) {
            onDrawingClosed();
            closed = true;
        }
        return closed;
    }
    private void onDrawingClosed() {
        rootLayout.removeView(drawingView);
        drawingView = null;
        drawingShown = false;
    }

    // Sound and speech.
    private void stopPlayback() {
        if (mediaPlayer != null) playSound(1, 0, 0);
        for (TextToSpeech engine : ttsEngines)
            if (engine != null) engine.stop();
    }
    private void replaySound(MediaPlayer player) {
        player.seekTo(0);
        player.start();
    }
    private void replayForward() {
        if (replaySide < sideCount) replaySide++;
        playSound(0, 1, replaySide);
    }
    private void replayBackward() {
        if (replaySide > 1) replaySide--;
        playSound(0, 1, replaySide);
    }
    private Deck2 getSoundDeck() { return activeDeck != null ? activeDeck : session; }
    /** Engine callback: the side's engine is ready once it started and takes the side's language. */
    private void setupVoice(int index, int status) {
        ttsReady[index] = status == TextToSpeech.SUCCESS && ttsEngines[index] != null
                && (ttsLocales[index] == null || ttsEngines[index].setLanguage(ttsLocales[index]) >= TextToSpeech.LANG_AVAILABLE);
        // Each finished utterance moves the speech on (advanceSpeech), on the main thread.
        if (ttsReady[index]) ttsEngines[index].setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onError(String id) {}
            @Override public void onDone(final String id) {
                utils.getHandler().post(new Runnable() { public void run() { advanceSpeech(id); } });
            }
        });
    }

    // Layout.
    private Point getDisplaySize() { return utils.getDisplaySize(); }
    private Point displaySize() { return utils.getDisplaySize(); }
    private Point getScreenSize() { return utils.getDisplaySize(); }
    private int getFontSize() { return studySettings.getTextSize(); }
    private int scaledSize(float factor) { return (int)(factor * getFontSize()); }
    private int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
    }
    private int getContentHeight() { return rootLayout.getHeight() != 0 ? rootLayout.getHeight() : utils.getScreenHeight() - getTopInset(); }
    private boolean hasInput(View view) { return isVisible(view); }
    private boolean isViewEmpty(View view) {
        if (view instanceof ImageView) return ((ImageView)view).getDrawable() == null;
        if (view instanceof WebView) return ((WebView)view).getContentHeight() == 0;
        return view instanceof TextView && ((TextView)view).length() == 0;
    }
    /** Layout metrics kept for this kind of screen and orientation (see CardLayoutView). */
    private LayoutMetrics pickBackground() {
        if (utils.isTablet()) return utils.isLandscape() ? appSettings.tabletLandscapeMetrics : appSettings.tabletPortraitMetrics;
        return utils.isLandscape() ? appSettings.phoneLandscapeMetrics : appSettings.phonePortraitMetrics;
    }
    private void setViewPadding(View view, int horizontal, int top, int bottom) { view.setPadding(horizontal, top, horizontal, bottom); }
    private void refreshHeader() { rootLayout.requestLayout(); }
    private void refreshFooter() { bottomBar.requestLayout(); }
    /** Refits the card shown; before the first card (no side chosen yet) showSlideAt lays it out. */
    private void updateLayout() { if (currentSide != 0) refreshLayout(); }
    private void toggleNavButtons() {
        int visibility = isVisible(backButton2) ? View.INVISIBLE : View.VISIBLE;
        backButton2.setVisibility(visibility);
        settingsButton.setVisibility(visibility);
    }
    /** Fills the bottom bar with the buttons of the preferences' button layout, in order. */
    private void buildBottomBar() {
        bottomBar.removeAllViews();
        for (int id : preferences.getButtonLayout()) {
            // While the slideshow runs its Start button is the Stop button.
            ImageButton button = findActionButton(id == 5 && keepScreenOn ? 6 : id);
            if (button.getParent() != null) ((ViewGroup)button.getParent()).removeView(button);
            bottomBar.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
    }
    /** Moves between cards slide; moves between sides of a card turn. */
    private void prepareAnimations() {
        forwardInAnimation = createSlideAnimation(true, false);
        // onAnimationDone knows the four outgoing animations by the names enterAnimation, backOutAnim, fadeOutAnim and hideBackAnim.
        forwardOutAnimation = enterAnimation = createSlideAnimation(true, true);
        backwardInAnimation = createSlideAnimation(false, false);
        backwardOutAnimation = backOutAnim = createSlideAnimation(false, true);
        nextInAnimation = buildTransitionAnimation(false, false);
        nextOutAnimation = fadeOutAnim = buildTransitionAnimation(false, true);
        previousInAnimation = buildTransitionAnimation(true, false);
        previousOutAnimation = hideBackAnim = buildTransitionAnimation(true, true);
    }
    private void refreshOnResume() {
        if (appSettings.pendingRefresh) refreshCardText();
        appSettings.pendingRefresh = false;
    }
    private void finishRestart() { resumeSession(); }

    /** Timer text with an optional inset shadow (theme style 2). */
    private class LabelView extends TextView {
        public LabelView(Context context) {
            super(context);
        }

        public void setInset(int inset) {
            setShadowLayer(inset, 0, inset, inset == 0 ? Color.TRANSPARENT : 0x80000000);
        }
    }

	private class CardLayoutView extends RelativeLayout {
		public CardLayoutView(Context context) {
			super(context);
		}

		// Records the layout metrics once for each tablet/orientation combination, then relayouts
		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);

			int rootLayoutWidth = rootLayout.getWidth();
			int rootLayoutHeight = rootLayout.getHeight();
			int bottomLayoutPaddingTop = bottomLayout.getPaddingTop();
			int bottomLayoutPaddingBottom = bottomLayout.getPaddingBottom();

			boolean isTablet = utils.isTablet();
			boolean isLandscape = preferences.isLandscape();

			if (isTablet && isLandscape) {
				if (appSettings.tabletLandscapeMetrics == null) {
					appSettings.tabletLandscapeMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);
					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}

			} else if (isTablet && !isLandscape) {
				if (appSettings.tabletPortraitMetrics == null) {

					appSettings.tabletPortraitMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);

					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}

			} else if (!isTablet && isLandscape) {
				if (appSettings.phoneLandscapeMetrics == null) {
					appSettings.phoneLandscapeMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);
					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}

			} else {
				if (appSettings.phonePortraitMetrics == null) {
					appSettings.phonePortraitMetrics = new LayoutMetrics(rootLayoutWidth,
							rootLayoutHeight,
							bottomLayoutPaddingTop,
							bottomLayoutPaddingBottom);
					utils.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLayout();
						}
					}, 0);
				}
			}
		}
	}

	private class GuardedWebView extends WebView {
		public GuardedWebView(Context context) {
			super(context);

			setBackgroundColor(Color.TRANSPARENT);

			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			setFocusable(false);
			setFocusableInTouchMode(false);

			getSettings().setDisplayZoomControls(false);
			getSettings().setAllowFileAccess(true);

			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return !hasReadme && !(answerShown && !canShowSummary());
				}
			});
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (hasReadme && !westernLipMode) {
				super.dispatchTouchEvent(ev); // Send to web view (for links)
				return true;
			} else if (answerShown && !canShowSummary()
					|| hasReadme && westernLipMode) {
				// In these states the study gesture handler sees only the events the web view also
				// consumed.
				boolean rc = super.dispatchTouchEvent(ev); // Send to web view (for links)
				if (rc) {
					handleTouch(null, ev);
				}
				return rc;
			} else {
				// Returning false leaves the event to the views underneath.
				return false;
			}
		}

	}

	/**
	 * An animation that rotates the view on the Y axis about one of its
	 * vertical edges, with a translation on the X axis.
	 */
	private class FlipAnimation extends Animation {

		private float depthScale;
		private Camera camera;
		private int width, height, maxAngle;
		private boolean forward, reverse;

		/**
		 * Creates a new flip Y axis rotation animation.
		 *
		 * @param forward direction of the rotation
		 * @param reverse whether the view turns away from (rather than into) its rest position
		 */
		public FlipAnimation(boolean forward, boolean reverse) {
			this.forward = forward;
			this.reverse = reverse;
			camera = new Camera();
		}

		/**
		 * Rotates about the pivot edge at mid-height: non-reverse runs from ∓maxAngle to 0
		 * (turning in), reverse from 0 to ±maxAngle (turning away).
		 */
		@Override
		protected void applyTransformation(float progress,
				Transformation transformation) {

			int fromAngle = 0;
			int toAngle = 0;
			float centerX = 0;
			if (reverse) {
				toAngle = forward ? maxAngle : -maxAngle;
			} else {
				fromAngle = forward ? -maxAngle : maxAngle;
			}

			final float degree = fromAngle + ((toAngle - fromAngle) * progress);

			// Forward-turning-in and backward-turning-away hinge on the right edge; the other two
			// hinge on the left edge (centerX stays 0).
			if (forward) {
				if (!reverse) {
					centerX = width;
				}
			} else {
				if (reverse) {
					centerX = width;
				}
			}

			// Integer division, so an odd height such as 101 gives a pivot at 50.
			final float centerY = height / 2;

			final Matrix matrix = transformation.getMatrix();

			camera.save();
			camera.rotateY(degree);
			camera.getMatrix(matrix);
			camera.restore();

			float translateX = 0;
			if (forward) {
				if (reverse) {
					translateX = width * depthScale * progress;
				} else {
					translateX = -(width * depthScale) * (1 - progress);
				}
			} else {
				if (reverse) {
					translateX = -(width * depthScale) * progress;
				} else {
					translateX = width * depthScale * (1 - progress);
				}
			}

			// Moving the pivot to the origin before the camera rotation and back afterwards makes
			// the turn hinge on the chosen edge; translateX adds the sideways slide on top.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX + translateX, centerY);
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			this.width = width;
			this.height = height;
			if (utils.isLargeScreen()) {
				maxAngle = 15;
			} else {
				maxAngle = 10;
			}
			if (maxAngle == 10) {
				// Example: width 720 gives depthScale 720 × 5.5556e-5 + 0.0133333 ≈ 0.0533, so the
				// card slides up to about 0.0533 × 720 ≈ 38 px.
				depthScale = width * 5.5556e-5f + 13.3333e-3f;
			} else if (maxAngle == 15) {
				depthScale = width * 7.6389e-5f + 23.3333e-3f;
			} else {
				depthScale = width * 9.0278e-5f + 56.6667e-3f;
			}
		}
	}

	class CustomViewChromeClient extends WebChromeClient {
		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Nothing to hide when no custom view is showing.
			if (dividerView == null) {
				return;
			}

			blackOverlay.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
			blackOverlay.removeView(dividerView);
			// The callback is told only after the view is detached from the overlay. Clearing
			// dividerView afterwards lets the next show request through.
			customViewCallback.onCustomViewHidden();

			dividerView = null;
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				WebChromeClient.CustomViewCallback callback) {

			// The requested orientation is ignored.
			onShowCustomView(view, callback);
		}

		@Override
		public void onShowCustomView(View view,
				WebChromeClient.CustomViewCallback callback) {
			// If a view already exists then immediately terminate the new one
			if (dividerView != null) {
				callback.onCustomViewHidden();
				return;
			}

			dividerView = view;
			blackOverlay.setVisibility(View.VISIBLE);
			blackOverlay.addView(view);
			customViewCallback = callback;
		}

	}

}
