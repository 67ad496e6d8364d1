package com.elrarix.flashcards.activity;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import callback.AlertCallback;
import callback.ResultCallback;
import app.settings.AppSettings;
import app.settings.AppUtils;
import java.util.ArrayList;
import java.util.Timer;

import app.card.CardItem;
import com.elrarix.flashcards.activity.CardLayout;
import model.Deck;
import app.card.Preferences;
import render.CardAnimations;
import screen.MenuSelection;
import screen.ScreenDef;
import search.SearchCriteria;
import app.base.BaseActivity;
import ui.CardSlider;
import ui.DrawingView;
import ui.InfoPanelView;
import ui.MenuBarView;

public class StudyActivity extends BaseActivity {
	private CardSlider cardSlider;
	private boolean browseBlocked;
	private WebView webView;
	private boolean refreshPending;
	private boolean openedCardList;
	private boolean sideFlipped;
	private DrawingView drawingView;
	private boolean slideshowPaused;
	private ImageView arrowView;
	private double longPressTime;
	private int postponeMode;
	private boolean drawingShown;
	private Deck session;
	private boolean answerTyped;
	private Animation fadeInAnim;
	private boolean cardChanged;
	private Animation fadeOutAnim;
	private boolean soundPlaying;
	private Animation slideAnim;
	private boolean menuShown;
	private InfoPanelView infoPanel;
	private MenuBarView menuBar;
	private LinearLayout buttonBar;
	private ImageButton settingsButton;
	private Timer slideTimer;
	private ArrayList cardList;
	private int cardListIndex;
	private boolean answerSaved;
	private boolean optionsOpened;
	private boolean prevLayoutType;
	private boolean prevFlipped;
	private Deck activeDeck;
	private int prevDeckType;
	private int cardOffset;
	private int swipeDirection;
	private int reviewCount;
	private boolean animating;
	private int currentSide;
	private int sideCount;
	private boolean penMode;
	private ArrayList historyList;
	private boolean textFits;
	private int imageWidth;
	private boolean keyboardShown;
	private boolean slideshowRunning;
	private CardLayout cardLayout;
	private double slideshowStartTime;
	private boolean imageBackground;
	private double slideTimerToken;
	private AppUtils utils;
	private boolean gradientBackground;
	private boolean reviewing;
	private double swipeStartTime;
	private AppSettings appSettings;
	private ImageView imageView;
	private int drawingSide;
	private Preferences prefs;
	private int maxDrawingWidth;
	private double lastTapTime;
	private RelativeLayout rootLayout;
	private MediaPlayer mediaPlayer;
	private RelativeLayout frontLayout;
	private boolean recording;
	private ViewAnimator animator;
	private RelativeLayout bottomLayout;
	private int cardHeight;
	private double audioStartTime;
	private boolean resumeAutoPlay;
	private ArrayList frontViews;
	private ArrayList backViews;
	private boolean answerVisible;
	private boolean zoomed;
	private Point touchStart = new Point();
	private Point touchEnd = new Point();

	/**
	 * Holds at most 15 line ids and end positions.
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
		if (session.hasCards() && pickCurrentCard() != null && !answerSaved) selectAnswer(null);
		settingsButton.setAlpha(255);

		// remember the settings that the options screen may change
		optionsOpened = true;
		prevLayoutType = session.getDeck().getLayoutType();
		prevFlipped = session.isFlipped();
		prevDeckType = session.getDeck().getType();

		appSettings.editable = false;
		appSettings.favorite = false;
		appSettings.archived = false;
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
		sideDef.clearAll();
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
			screenDef.find("SR Repeat Missed").setTitle("Repeat Missed");
			screenDefB.find("SR Repeat Missed").setTitle("Repeat Missed");
			screenDefA2.find("SR Repeat Missed").setTitle("Repeat Missed");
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
		screenDef.setHelp(session.isAdvanced() ? null : "Help: Deck Options");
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
			utils.openScreen(selection.item.getData(), list, position, !flagged ? 1 : 2);
			utils.launchActivity(this, StudyActivity.class);
		}

		// search the card list for the selected text
		else {
			openedCardList = true;
			appSettings.editable = false;

			// Searches the card's own deck, falling back to the session when it has none.
			Deck importDeck = ca.getDeck() == null ? session : ca.getDeck();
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
		if (cardSlider != null) return;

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
		if (cardList == null) cardSlider = new CardSlider(this, session.getCurrentIndex(), session.getTotalCount() - 1, cardLayout.isDarkBackground(0), appSettings.basicMode && session.getDeck().isBrowseOnly() ? 2 : 1, resultCb);
		else cardSlider = new CardSlider(this, cardListIndex, cardList.size() - 1, cardLayout.isDarkBackground(0), appSettings.basicMode && session.getDeck().isBrowseOnly() ? 2 : 1, resultCb);

		rootLayout.addView(cardSlider, utils.makeLayoutParams(vHalfSize2, 100, 14, 0, 12, 0, 0, 0, 0, 140));
		
		if (appSettings.basicMode && session.getDeck().isBrowseOnly()) appSettings.browseSliderShown = true;
	}

	private void refreshCurrentCard() {
		if (browseBlocked) return;
		CardItem card = pickCurrentCard();
		if (card == null) return;
		updateCardState(card);
		updateCardInfo(card);
	}

	private void onMenuSelected(MenuSelection selection) {
		// The dialog is dismissed before the action runs.
		selection.getScreen().getDialog().dismiss();
		String action;
		if (selection.usesShortText()) action = selection.getShortText();
		else action = selection.getText();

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

	private Deck getActiveDeck() {
		Deck deck = this.activeDeck;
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
		AlertCallback callback = new AlertCallback() {
			@Override
			public void onButtonClicked(String title, String button, int index) {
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
		slideshowRunning = false;
		cancelSlideTimer();
		fadeButton(findActionButton(5));
		getWindow().clearFlags(128);  // FLAG_KEEP_SCREEN_ON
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
		if (pressTime == longPressTime) {
			int dx = Math.abs(touchEnd.x - touchStart.x);
			int dy = Math.abs(touchEnd.y - touchStart.y);
			// The finger may drift under 30 dp on each axis and still count as a long press.
			if (dx < utils.dpToPx(30) && dy < utils.dpToPx(30)) {
				closePopups();
				// A plain color background is reused as the pad color; otherwise opaque black
				// (-16777216) on dark sides and white (-1) on light ones. currentSide is 1-based.
				int color = !imageBackground && !gradientBackground && !cardLayout.hasBackgroundImage() && cardLayout.getSide(0).getBackgroundType() == 100 ? cardLayout.getSide(currentSide - 1).getBackgroundColor()
						: cardLayout.isDarkBackground(currentSide - 1) ? -16777216 : -1;
				ResultCallback closeCb = new ResultCallback() {
					@Override
					public void onResult(Object arg1, Object arg2) {
						StudyActivity.this.onDrawingClosed();
					}
				};
				// drawingSide 0 means no side text; other values are 1-based sides.
				String sideText = drawingSide == 0 ? null : pickCurrentCard().getSideText(drawingSide - 1, true);
				int displayWidth = utils.getDisplayWidth();
				int maxWidth = maxDrawingWidth;
				// Pad width is the display width capped at maxDrawingWidth.
				int width = displayWidth > maxWidth ? maxWidth : displayWidth;
				DrawingView view = drawingView = new DrawingView(this, "", null, null, color, sideText, width, session, cardLayout.isDarkBackground(0), penMode, closeCb);
				// -1, -1 make the pad fill the root layout.
				rootLayout.addView(view, -1, -1);
				drawingShown = true;
			}
		}
		// Cleared on every call so the same press cannot open the pad twice.
		longPressTime = 0.0;
	}
}
