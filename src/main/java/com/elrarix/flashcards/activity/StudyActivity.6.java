package com.elrarix.flashcards.activity;

import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import app.settings.AppSettings;
import app.settings.AppUtils;
import com.elrarix.flashcards.features.tts.TtsHelper;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import app.card.CardItem;
import app.base.CardPicker;
import model.Deck;
import model.DisplayConfig;
import app.card.Preferences;
import screen.ScreenConfig;
import app.base.BaseActivity;
import ui.BottomPanel;
import ui.ControlBar;
import util.AudioCodec;
import util.ColorValue;
import app.views.VocabHelper;

public class StudyActivity extends BaseActivity
{
   private boolean menuOpen;
   private RelativeLayout rootLayout;
   private BottomPanel bottomPanel;
   private LabelView timerLabel;
   private boolean locked;
   private boolean zoomActive;
   private WebView frontWebView;
   private WebView backWebView;
   private TextView modeLabel;
   private boolean cardEdited;
   private ImageButton menuButton;
   private ImageView moreTextArrow;
   private double speechStartTime;
   private int postponeMode;
   private boolean initialized;
   private Deck session;
   private boolean animationsEnabled;
   private boolean arrowEligible;
   private ImageView leftIcon;
   private ArrayList frontButtons;
   private ImageView rightIcon;
   private boolean answerShown;
   private Animation fadeAnimation;
   private ArrayList backButtons;
   private ControlBar controlBar;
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
   private String pendingText;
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
   private TextView statusLabel;
   private boolean hasAudio;
   private Deck deck;
   private CardPicker cardScheduler;
   private int pendingAnimation;
   private int cardPosition;
   private int selectedField;
   private int cardIdNr;
   private int bottomIndex;
   private int speakingField;
   private int cardIdx;
   private boolean cardSwipeDir;
   private int utteranceCounter;
   private int cardCount;
   private boolean dragging;
   private String currentUtteranceId;
   private ArrayList utterances;
   private boolean restartPending;
   private int utteranceIndex;
   private TextView counterLabel;
   private boolean suppressAnimation;
   private boolean keepScreenOn;
   private DisplayConfig displayConfig;
   private double cardShownTime;
   private boolean muted;
   private View overlayView;
   private AppUtils utils;
   private double animationStamp;
   private AppSettings appSettings;
   private ImageView backgroundImage;
   private Preferences preferences;
   private double soundStartTime;
   private RelativeLayout mainLayout;
   private MediaPlayer mediaPlayer;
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
   private double autoPlayStamp;
   private double lastPlayTapTime;
   private boolean swipeEnabled;
   private ArrayList answerButtons;
   private String lastSoundPath;
   private boolean editable;
   private boolean soundPaused;
   /**
    * The engine arrays hold one slot per field, indexed by 0-based field, so fields 1 to 5.
    */
   private TextToSpeech[] ttsEngines = new TextToSpeech[5];
   private Locale[] ttsLocales = new Locale[5];
   private Object[] ttsVoices = new Object[5];
   private boolean[] ttsReady = new boolean[5];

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
         int fieldTop = ((RelativeLayout.LayoutParams)(currentCardLayout == firstCardLayout ? firstAnswerField : secondAnswerField).getLayoutParams()).topMargin - displayConfig.getTopOffset();
         // An extra 120 dp inset in one orientation only.
         int rightInset = utils.byOrientation(0, utils.dp(120));
         layoutParams.leftMargin = screenSize.x - layoutParams.width - rightInset;
         // With fieldTop 400 and height 100, the button sits 150 below the top offset.
         layoutParams.topMargin = displayConfig.getTopOffset() + (fieldTop - layoutParams.height) / 2;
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
         if (controlBar != null && isVisible(controlBar) && controlBar.isExpanded())
         {
            layoutParams.topMargin = utils.adjustMargin(((RelativeLayout.LayoutParams)controlBar.getLayoutParams()).topMargin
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
            MediaPlayer player = mediaPlayer = new MediaPlayer();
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
            if ((utterances = TtsHelper.splitText(text, session, card)) != null)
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
               speakingField = field;
               utteranceIndex = 0;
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
            if (cardIdx >= cardCount || cardScheduler.hasContent(card, cardPosition, cardIdNr, cardIdx))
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
            if (cardIdx <= 1 || cardScheduler.hasContent(card, cardPosition, cardIdNr, cardIdx))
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
      RelativeLayout previousLayout = currentCardLayout;
      RelativeLayout nextLayout = currentCardLayout = previousLayout == firstCardLayout ? secondCardLayout : firstCardLayout;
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
         cardAnimator.setDisplayedChild(currentCardLayout == firstCardLayout ? 0 : secondChild);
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
         // 128 is the keep-screen-on window flag. Every press clears it unless keepScreenOn is
         // set.
         getWindow().clearFlags(128);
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
                  getWindow().addFlags(128);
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
         int color = (displayConfig.isDark(0) ? new ColorValue(0.6F, 1.0F, 0.6F, 1.0F) : new ColorValue(0.0F, 0.5F, 0.0F, 1.0F)).toColor();
         modeLabel = utils.createLabel(this, null, false, 38, color, 0, 17, false);
         // Screen types 1 and 3 use 59, types 2 and 4 use 23, and others use 11.
         int topMargin = displayConfig.getScreenType() != 1 && displayConfig.getScreenType() != 3 ? displayConfig.getScreenType() != 2 && displayConfig.getScreenType() != 4 ? 11 : 23 : 59;
         mainLayout.addView(modeLabel, utils.layoutParams(-1, 45, 14, 0, 10, 0, 0, 0, topMargin, 0));
         // Created hidden; built only once and reused afterwards.
         modeLabel.setVisibility(4);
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
      ScreenConfig screen = (ScreenConfig)appSettings.getScreens().get(session.getConfig().isAdvancedLayout() ? "Game - Adv Layout" : "Game");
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
            getWindow().addFlags(128);
         }
         playSound(0, 1, 0);
      }
   }
}
