package com.elrarix.flashcards.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.CardPicker;
import app.base.HtmlCardView;
import app.card.CardItem;
import card.Deck;
import app.card.Deck2;
import app.card.Preferences;
import app.settings.AppSettings;
import app.settings.AppUtils;

import com.elrarix.flashcards.activity2.BrowserActivity;
import com.elrarix.flashcards.activity2.StudyNoteActivity;
import com.elrarix.flashcards.features.feedback.FeedbackActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;
import com.elrarix.flashcards.features.wordlist.WordListState;
import java.util.ArrayList;
import java.util.Locale;

import listener.ConfirmListener;
import listener.RecorderListener;
import listener.ResultCallback;

import screen.ScreenDef;

public class StudyActivity extends BaseActivity {
	private static final int MAX_CUSTOM_WIDTH = 500;

	private Bitmap[] backgroundBitmaps = new Bitmap[2];
	private Preferences preferences;
	private String audioPath;
	private boolean debugFlag;
	private boolean autoAdvance2;
	private boolean flagOn;
	private boolean answerChecked;
	private boolean exitRequested;
	private boolean keepScreenOn;
	private boolean isPopupShown;
	private boolean flipping;
	private boolean flipped;
	private boolean forceSideOne;
	private boolean browseBlocked;

	private String currentSide;
	private String answerText;
	private Deck2 session;
	private Deck studySettings;
	private boolean isEditAllowed;
	private AppSettings appSettings;
	private double answerTime;
	private double alarmTime;
	private int cardNumber;
	private int cardIndex2;
	private int cardIndex4;
	private int cardPosition;
	private int cardLimit;
	private int selectedIndex;
	private double cardStartTime;
	private boolean dualMode;
	private int deckType;
	private int correctCount;
	private int wrongCount;
	private int cardOffset;
	private int lastCardIndex;
	private double lastCardTime;
	private double lastSwipeTime;
	private boolean isDirty;
	private boolean reloading;
	private int imageWidth;
	private double fontSize;
	private boolean answerSaved;
	private Animation backInAnim;
	private Animation backOutAnim;
	private Animation fadeOutAnim2;
	private Animation hideBackAnim;
	private Animation fadeAnimation;
	private double animationSeconds;
    private boolean animationsEnabled2;
	private double animationSeconds2;
	private Animation fadeInAnim;
	private ArrayList historyList;
    private CardPicker answerPanel;
    private TextView footerText;
    private TextView headerText;
    private ImageButton nextButton;
    private ImageButton backButton;
    private LinearLayout buttonBar;
    private View dividerView;
    private HtmlCardView infoPopup;
    private AudioRecorderView audioPlayer;
    private ImageView flagIcon;
	private RelativeLayout rootLayout;
    private RelativeLayout activeLayout;
    private RelativeLayout frontLayout;
    private ImageView frontBackgroundView;
    private WebView webView;
    private ImageView imageView;
    private ImageView cardImageView;
    private ArrayList frontTextViews;
    private ArrayList backViews;
    private ArrayList frontImages;
    private ArrayList leftButtons;
    private ArrayList answerList;
	private boolean backgroundSet;
    private int backStyle;
    private ImageView backBackgroundView;
	private AppUtils utils;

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
					public void onRecorderClose() {
						closeAudioRecorder();
					}
					@Override
					public void onRecorderPlay() {}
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
            ActionMenu actionMenu = createMenu("Next Review");
            utils.showActionMenu(null,actionMenu,true);
        }
        else if (tag.equals("Postpone")) {
            ActionMenu actionMenu = createMenu("Postpone");
            utils.showActionMenu(null,actionMenu,true);
        }
        else if (tag.equals("Next Review w Title")) {
			// "w Title" shows the menu titled "Next Review"; the "w Option" tags pass their own
			// tag as the title.
			ActionMenu actionMenu = createMenu("Next Review");
			utils.showActionMenu("Next Review",actionMenu,true);
		}
        else if (tag.equals("Next Review w Option")) {
            ActionMenu actionMenu = createMenu("Next Review");
            utils.showActionMenu(tag,actionMenu,true);
        }
        else if (tag.equals("Postpone w Option")) {
            ActionMenu actionMenu = createMenu("Postpone");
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
							utils.urlEncode(s), utils.urlEncode(appSettings.getDataStore().getName()));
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
				appSettings.database = data;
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
			advanceCard();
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
}
