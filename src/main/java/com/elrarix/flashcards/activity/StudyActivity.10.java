package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anim.CardAnimations;
import app.base.BaseActivity;
import app.base.CardPicker;
import app.base.CountdownBarView;
import app.base.HtmlCardView;
import app.card.CardItem;
import card.Deck;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.Preferences;
import com.elrarix.flashcards.features.tts.TtsHelper;
import dialog.ConfirmListener;
import java.util.ArrayList;
import model.ButtonSlot;
import model.ListEntry;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class StudyActivity extends BaseActivity {
	private boolean flipping;
	private FadingTextView cardTextView;
	private boolean browseBlocked;
	private boolean editUnlocked;
	private TextView accessibilityHint;
	private HtmlCardView infoPopup;
	private double lastTapTime;
	private boolean isPopupShown;
	private Deck2 session;
	private boolean browseEnabled;
	private Animation fadeAnimation;
	private CardPicker answerPanel;
	private Animation fadeInAnim;
	private ArrayList clozeList;
	private CountdownBarView cardView;
	private FadeOutView fadeView;
	private Animation fadeOutAnim;
	private boolean pendingBack;
	ArrayList actionButtons;
	private EditText answerInput;
	private String currentSlideTitle;
	private ArrayList cardList;
	private boolean hasReadme;
	private boolean autoPlay;
	private TextView measureView;
	private View dividerView;
	private String currentDeckName;
	private Deck2 activeDeck;
	private int autoScrollDelay;
	private int cardPosition2;
	private int cardIndex4;
	private boolean forceSideOne;
	private String currentAudioPath;
	private boolean reloading;
	private ArrayList historyList;
	private TextView titleView;
	private int lastCardIndex;
	private boolean autoAdvance;
	private CardAnimations.CardDataListener cardFace;
	private boolean keepScreenOn;
	private double alarmTime;
	private FrameLayout customViewContainer;
	private Deck studySettings;
	private double cardStartTime;
	private double answerTime;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private double lastCardTime;
	private double lastSwipeTime;
	private View customView;
	private AppUtils utils;
	private boolean animationsEnabled;
	private double cardStartTime2;
	private AppSettings appSettings;
	private ImageView imageView;
	private int imageWidth;
	private double answerStartTime;
	private Preferences preferences;
	private int backStyle;
	private double audioStartTime;
	private RelativeLayout rootLayout;
	private MediaPlayer mediaPlayer;
	private boolean answerPending;
	private boolean panelsHidden;
	private int activeSide;
	private boolean hasSizeCacheB;
	private RelativeLayout frontLayout2;
	private int cardNumber;
	private boolean animating;
	private int cardLimit;
	private RelativeLayout activeLayout;
	private int autoPlayCountdown;
	private boolean exitRequested;
	private ArrayList frontTextViews;
	private double dragStartTime;
	private boolean explicitAdvance;
	private ArrayList frontImages;
	private boolean needsReset;
	private ArrayList answerList;
	private String audioPath;
	private boolean advanceImmediately;
	private ArrayList backImages;
	private boolean isEditAllowed;
	private Bitmap[] backgroundBitmaps = new Bitmap[2];
	private Bitmap[] cachedBitmaps = new Bitmap[10];
	private Point downPoint = new Point();
	private Point upPoint = new Point();
	private TextToSpeech[] ttsEngines = new TextToSpeech[5];
	private boolean[] ttsReady = new boolean[5];
	
	/**
	 * While the fade runs, appSettings.loading stays true. It is cleared when the animation ends;
	 * onCardAdvance also clears it.
	 */
	private class FadeOutView extends View {
		public FadeOutView(Context context) {
			super(context);
		}

		public void fadeOut(int duration) {
			Animation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(duration);
			startAnimation(animation);
			appSettings.loading = true;
		}
		
		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			setVisibility(View.INVISIBLE);
			appSettings.loading = false;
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
		 		}, (long)(currentUtterance2.seconds * 1000));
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
		return activeDeck != null && !hasReadme && (activeDeck.getSettings().isQuizMode() && !session.isBrowseMode() && !exitRequested || session.isSummaryMode()); 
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
			public void onResult(String string3, String field, int result) {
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
			button.setBackgroundColor(0);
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
}
