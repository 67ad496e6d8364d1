package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.AppSettings;
import app.settings.AppUtils;
import data.AnswerSlot;
import data.ColorValue;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import app.card.CardItem;
import model.Deck;
import app.card.Deck2;
import app.card.Preferences;
import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.CardPicker;
import app.base.CountdownBarView;

public class StudyActivity extends BaseActivity {
	private TextView frontLabel;
	private AudioRecorderView audioPlayer;
	private TextView headerText;
	private WebView webView;
	private int autoPlayCountdown;
	private boolean autoAdvance2;
	private boolean flipped;
	private ImageButton editButton;
	private ImageButton backPlayButton;
	private double lastCardTime;
	private ImageView flagIcon;
	private Deck2 session;
	private ImageView deltaView;
	private ImageView infoIcon;
	private Animation fadeInAnim;
	private ArrayList leftButtons;
	private ImageView backImage;
	private boolean answerShown;
	private ArrayList rightButtons;
	private CardPicker answerPanel;
	private Animation fadeOutAnim;
	private ArrayList backViews;
	private ImageView frontImage;
	private CountdownBarView cardView;
	private ArrayList bottomOverlays;
	private ImageButton navButton;
	private ImageButton settingsButton;
	private FadeOutView fadeView;
	private Timer autoAdvanceTimer;
	private Animation slideAnim;
	private boolean revealedAnswer;
	private String currentDeckName;
	private EditText backEditor;
	private int correctCount;
	private ImageButton nextButton;
	private ArrayList cardList;
	private int wrongCount;
	private ImageButton backButton;
	private boolean answerSaved;
	private boolean isDirty;
	private double cardStartTime;
	private boolean answerChecked;
	private boolean checkedSpelling;
	private boolean canRate;
	private Deck2 activeDeck;
	private int deckType;
	private int counter;
	private int studySide;
	private int autoScrollDelay;
	private boolean flagEnabled;
	private int cardLimit;
	private boolean enabledBefore;
	private String autoSpelling;
	private boolean flipping;
	private ArrayList historyList;
	private boolean answerLocked;
	private TextView footerText;
	private boolean reloading;
	private double fontSize;
	private boolean keepScreenOn;
	private Deck studySettings;
	private double lastSpokenTime;
	private double answerTime;
	private boolean animating;
	private AppUtils utils;
	private double lastTapTime;
	private AppSettings appSettings;
	private ImageView cardImage;
	private int cardIndex;
	private double studyTime;
	private Preferences preferences;
	private int visibleCount;
	private double pauseTime;
	private MediaPlayer mediaPlayer;
	private ImageView previewImage;
	private boolean audioLooping;
	private boolean answerPending;
	private int cardNumber;
	private RelativeLayout frontLayout;
	private int cardOffset;
	private RelativeLayout activeLayout;
	private int shownIndex;
	private Bitmap cardBitmap;
	private double flipTime;
	private boolean needsReset;
	private TextView frontLabelB;
	private boolean animationsEnabled2;
	private TextView backLabel;
	private boolean autoAdvance;
	private Point screenSize = new Point();
	private Point upPoint = new Point();
	/**
	 * Indexed by side minus one, so sides 1 to 5.
	 */
	private TextToSpeech.OnInitListener[] ttsListeners = new TextToSpeech.OnInitListener[5];
	private boolean[] ttsReady = new boolean[5];

	private class FadeOutView extends View {

		public FadeOutView(Context context) {
			super(context);
		}

		/**
		 * loading stays raised for the length of the fade.
		 */
		public void fadeOut(int duration0) {
			Animation anim = new AlphaAnimation(1.0F, 0.0F);
			anim.setDuration((long) duration0);
			startAnimation(anim);
			StudyActivity.this.appSettings.loading = true;
		}

		/**
		 * The alpha animation does not persist its end value, so the view is hidden here to stay
		 * invisible, and loading is lowered.
		 */
		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			setVisibility(View.INVISIBLE);
			StudyActivity.this.appSettings.loading = false;
		}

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

		// 128 is the window's keep-screen-on flag. It is cleared whether or not keepScreenOn was
		// set.
		this.getWindow().clearFlags(128);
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
						elapsedTime > this.activeDeck.getStudyOptions().getTimeLimit()) {
					elapsedTime = this.activeDeck.getStudyOptions().getTimeLimit();
				}

				float speedRatio = elapsedTime /
						this.activeDeck.getStudyOptions().getTimeLimit();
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

}
