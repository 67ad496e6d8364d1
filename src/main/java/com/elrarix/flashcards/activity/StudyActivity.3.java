package com.elrarix.flashcards.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.AudioPlayer;
import app.base.BaseActivity;
import app.base.CardPicker;
import app.base.TableListView;
import app.base.WebPageView;
import callbacks.ResultCallback;
import callbacks.RowClickListener;
import app.card.CardItem;
import card.Deck;
import app.card.Preferences;
import app.card.PresetTable;
import card.StudySettings;
import com.elrarix.flashcards.features.tts.TtsHelper;
import com.elrarix.flashcardslite.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import links.CardLinks;
import app.settings.AppSettings;
import app.settings.AppUtils;
import table.TableDef;
import table.TableRow;

public class StudyActivity extends BaseActivity {

	private AudioPlayer audioHelper;
	private boolean autoAdvance2;
	private boolean autoAdvance3;
	private boolean deferredUpdate;
	private WebView webView;
	private int cardNumber;
	private boolean hasReadme;
	private boolean needsReset;
	private int layoutSide;
	private boolean flagOn;
	private boolean isAnimating2;
	private ImageButton nextButton;
	private boolean keepScreenOn;
	private ImageButton backButton;
	private double lastTapTime;
	private ImageView imageView;
	private Deck session;
	private boolean animationsEnabled;
	private Animation enterAnimation;
	private Animation fadeAnimation;
	private boolean isVisible;
	private CardPicker answerPanel;
	private ImageView flagIcon;
	private Animation fadeInAnim;
	private boolean resumePrompted;
	private boolean hasFinishedSession;
	private EditText answerInput;
	private EditText backEditor;
	private double animationSeconds;
	private ImageButton editButton;
	private ArrayList cardList;
	private ImageButton backPlayButton;
	private int cardIndex2;
	private boolean browseBlocked;
	private boolean flipped2;
	private TextView counterText;
	private boolean usesMissingPicture;
	private boolean allowTapWhenFlipped;
	private Deck activeDeck;
	private PresetTable cardScheduler;
	private int cardCount2;
	private int cardPosition;
	private int completedCount;
	private int cardOffset;
	private int imageWidth;
	private String currentUtteranceId;
	private boolean answerLocked;
	private int cardCount;
	private CardLinks.Scope cardFace;
	private boolean closeAtEnd;
	private StudySettings studySettings;
	private double cardStartTime;
	private AppUtils utils;
	private double cardStartTime2;
	private AppSettings appSettings;
	private ImageView backImage;
	private Preferences preferences;
	private int layoutToShow;
	private RelativeLayout rootLayout;
	private RelativeLayout bottomLayout;
	private ImageView cardImage;
	private boolean reviewMode;
	private int layoutSide2;
	private RelativeLayout frontLayout;
	private int cardOffset2;
	private boolean animating;
	private RelativeLayout backLayout;
	private RelativeLayout activeLayout;
	private int lastDelay;
	private Bitmap cardBitmap;
	private ArrayList answerList;
	private TextView anchorView;
	private double cardStartTime3;
	private boolean canScrollCard;
	private ArrayList answerPickerData;
	private boolean animating3;
	private Point screenSize = new Point();
	private Point upPoint = new Point();
	private TextToSpeech[] ttsEngines = new TextToSpeech[5];
	private Locale[] ttsLocales = new Locale[5];
	private Object[] ttsVoices = new Object[5];
	private boolean[] ttsReady = new boolean[5];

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
	private void showNextCard() {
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
		currentUtteranceId = utterance.utteranceId;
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
			ArrayList<CardLinks.Link> results = CardLinks.parse(url, session, cardFace);
			// A link that resolves to nothing is still consumed, so nothing loads.
			if (results.size() == 0) return true;
			if (results.size() == 1) {
				openSelectedText(results.get(0));
			} else {
				TableDef tableDef = new TableDef();
				Deck lastDeck = null;
				int i = 0;
				while (i < results.size()) {
					CardLinks.Link link = results.get(i);
					// Cards without their own deck are listed under the session deck.
					Deck deck = (link.card.getDeck() == null ? session : link.card.getDeck());
					// start a new section whenever the linked deck changes
					if (deck != lastDeck) {
						tableDef.setTitle(deck.getDeckName(), null);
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
	 * The deck, scheduler and position are cleared first, so a null return always leaves them
	 * unset. Null comes back when the answer is locked, or when the session is filtered and
	 * flipped2 is set.
	 */
	private CardItem pickCurrentCard() {
		CardItem card = null;
		activeDeck = null;
		cardScheduler = null;
		cardPosition = 0;
		if (answerLocked) return null;
		CardItem current = (cardList == null ? session.getActiveCard() : (CardItem)cardList.get(cardIndex2));
		if (!session.isFiltered()  ||  !flipped2) card = current;
		if (card != null) {
			if (cardList == null) {
				Deck parentDeck = session.getParentDeck();
				activeDeck = (parentDeck == null ? session : parentDeck);
			} else {
				activeDeck = session;
			}
			cardScheduler = PresetTable.forMode(activeDeck.getSelectionMode(), activeDeck);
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
				cardScheduler = PresetTable.forMode(1, activeDeck);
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
				tableDef.setTitle(null, null);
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

}
