package com.elrarix.flashcards.activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import android.widget.TextView;
import android.widget.ViewAnimator;

import app.base.AudioHelper;
import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.CountdownBarView;
import app.base.HtmlCardView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.Deck;
import app.card.Preferences;
import app.card.PresetTable;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.study.CardAnimations;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

/**
 * Main study activity.
 */
public class StudyActivity extends BaseActivity {

    private WebViewClient webClient;
    private TextView cardTextView;
    private TableListView tableListView;
    private boolean hasReadme;
    private RelativeLayout cardContainer;
    private TextView frontLabelB;
    private AudioHelper audioHelper;
    private boolean hasImage;
    private RelativeLayout backCardLayout;
    private FadingTextView contentTextView;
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
    private ArrayList categories;
    private ImageView arrowView;
    private CountdownBarView countdownBar;
    private Animation backOutAnim;
    private ArrayList actionButtons;
    private ImageView frontImage;
    private AudioRecorderView audioPlayer;
    private Animation backInAnim;
    private ArrayList answerList;
    private ImageButton backPlayButton;
    private LinearLayout buttonBar;
    private Animation fadeOutAnim;
    private FadeOutView fadeView;
    private ImageButton editButton;
    private Timer autoAdvanceTimer;
    private Animation fadeAnimation;
    private boolean hasMeta;
    ArrayList backViews;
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
    private ArrayList frontImages;
    private int wrongCount;
    private double audioStartTime;
    private ImageButton menuButton;
    private int scaleFactor;
    private boolean deckLoaded;
    private boolean hasNotification;
    private View cardView;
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
    private TextView answerText;
    private ArrayList frontTextViews;
    private View dividerView;
    private boolean forceMainMode;
    private String currentSide;
    private boolean browseMode;
    private boolean autoAdvance;
    private String activeCardId;
    private Deck2 previousSession;
    private int autoPlayCountdown;
    private int cornerRadius;
    private Deck activeDeck;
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
    private ArrayList rightButtons;
    private TextView backLabel;
    private boolean arrowEligible;
    private int answerLength;
    private TextView backTitle;
    private boolean exitRequested;
    private CardAnimations.CardDataListener cardFace;
    private double answerTime;
    private boolean audioLooping;
    private double elapsedTime;
    private FrameLayout blackOverlay;
    private PresetTable cardScheduler;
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
    private ArrayList leftButtons;
    private Bitmap cardBitmap;
    private double studyStartTime;
    private boolean answerPending;
    private ArrayList historyList;
    private TextView statusText;
    private double imageScale;
    private boolean backgroundSet;
    private ArrayList bottomOverlays;
    private TextView timerText;
    private String cardBack;
    private boolean accessibilityAnnounced;
    private ArrayList backImages;
    private TextView progressText;
    private boolean needsRefresh;
    private boolean needsReset;
    private Bitmap[] backgroundBitmaps = new Bitmap[2];
    private Bitmap[] cachedBitmaps = new Bitmap[10];
    private Point screenSize = new Point();
    private Point upPoint = new Point();
    private TextToSpeech.OnInitListener[] ttsListeners = new TextToSpeech.OnInitListener[5];
    private TextToSpeech[] ttsEngines = new TextToSpeech[5];
    private Locale[] ttsLocales = new Locale[5];
    private Object[] ttsVoices = new Object[5];
    private boolean[] ttsReady = new boolean[5];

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
        		if (session.getLayout() != null)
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

}
