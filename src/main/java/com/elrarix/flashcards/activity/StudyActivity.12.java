package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

import app.settings.AppSettings;
import app.settings.AppUtils;

import data.AnswerSlot;
import data.ColorValue;
import data.Summary;

import app.card.CardItem;
import model.Deck;
import app.card.PresetTable;
import model.Theme;

import widgets.AnswerPanel;
import widgets.AudioPlayerView;
import app.base.BaseActivity;
import app.base.CountdownBarView;
import widgets.ProgressIndicator;

public class StudyActivity extends BaseActivity {
  private TextView titleLabel;
  private AudioPlayerView audioPlayer;
  private RelativeLayout cardContainer;
  private TextView subtitleLabel;
  private ProgressIndicator audioHelper;
  private boolean autoPlayEnabled;
  private RelativeLayout backCardLayout;
  private StudyPanel studyPanel;
  private boolean dualMode;
  private WebView frontWebView;
  private int cardIndex;
  private WebView backWebView;
  private boolean answerShown;
  private ImageButton nextButton;
  private ImageButton backButton;
  private double cardStartTime;
  private Deck session;
  private ImageView flagImage;
  private Animation fadeInAnimation;
  private boolean answerChecked;
  private ArrayList<Button> leftButtons;
  private boolean checkedSpelling;
  private ArrayList<Button> rightButtons;
  private AnswerPanel answerPanel;
  private ArrayList<FadeOutView> backViews;
  private ImageView starImage;
  private CountdownBarView countdownBar;
  private ArrayList<FadeOutView> bottomOverlays;
  private LinearLayout toolbar;
  private Animation fadeOutAnimation;
  private Timer timer;
  private boolean browseEnabled;
  private EditText answerInput;
  private EditText backEditor;
  private ImageButton editButton;
  private ArrayList cardList;
  private int wrongCount;
  private ImageButton backPlayButton;
  private int cardListIndex;
  private View currentView;
  private boolean hasReadme;
  private double lastTapTime;
  private View backView;
  private TextView counterText;
  private ImageButton menuButton;
  private boolean deferredUpdate;
  private TextView measureView;
  private ArrayList<String> categories;
  private boolean flipping;
  private String currentSide;
  private String answerText;
  private Deck activeDeck;
  private int answerLength;
  private PresetTable cardScheduler;
  private int browseIndex;
  private String cardBack;
  private int cardPosition;
  private int completedCount;
  private int autoScrollDelay;
  private int templateIndex;
  private int pendingCount;
  private boolean deckLoaded;
  private int sideIndex;
  private int lastCardIndex;
  private boolean flagOn;
  private boolean hasImage;
  private int answerCount;
  private TextView scoreLabel;
  private int counter;
  private TextView dateLabel;
  private double lastSpokenTime;
  private Theme studySettings;
  private boolean sessionReady;
  private AppUtils utils;
  private double audioStartTime;
  private AppSettings appSettings;
  private ImageView backgroundImage;
  private int activeSide;
  private double fadeLevel;
  private RelativeLayout rootLayout;
  private ImageView overlayImage;
  private boolean hasAutoPlay;
  private boolean audioLooping;
  private int cardNumber;
  private RelativeLayout frontLayout;
  private int cardLimit;
  private RelativeLayout backLayout;
  private View dimView;
  private boolean animating;
  private RelativeLayout activeLayout;
  private ArrayList<WebView> frontTextViews;
  private ArrayList<ImageView> frontImages;
  private double lastSwipeTime;
  private ArrayList<WebView> answerList;
  private boolean paused;
  private ArrayList<ImageView> backImages;
  private boolean finished;
  private boolean keyboardShown;

  /**
   * A view that fades from opaque to transparent and then hides itself, holding
   * appSettings.loading true for the length of the fade.
   */
  private class FadeOutView extends View {
    public void fadeOut(int duration) {
      Animation animation = new AlphaAnimation(1, 0);
      animation.setDuration(duration);
      startAnimation(animation);
      // The flag is cleared only in onAnimationEnd, so each fadeOut must reach that callback for
      // loading to drop back to false.
      appSettings.loading = true;
    }
    @Override
    protected void onAnimationEnd() {
      super.onAnimationEnd();
      // Hiding after the fade keeps the view from reappearing at full opacity once the animation
      // is removed.
      setVisibility(View.INVISIBLE);
      appSettings.loading = false;
    }
    public FadeOutView(Context context) {
      super(context);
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
        }
        else {
          backView = separator;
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
        }
        else {
          backEditor = editText;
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
      int typeIndex1 = cardScheduler.getValue(cardPosition, templateIndex, 1, 1);
      int typeIndex2 = cardScheduler.getValue(cardPosition, templateIndex, 2, 1);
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
      answerText = currentSide = cardBack = null;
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
        // Otherwise a spell-x tag sets currentSide. Otherwise the accepted list is built from the
        // answer text.
        String spellValue = CardItem.getTagValue(result, "spell");
        if (spellValue != null) {
          categories.addAll(utils.split(spellValue, ";"));
        }
        else {
          spellValue = CardItem.getTagValue(result, "spell-x");
          if (spellValue != null) {
            currentSide = spellValue.trim();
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
        int maxLength = cardScheduler.getValue(cardPosition, templateIndex, 2, 7);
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
      cardScheduler.compute(card, cardPosition, templateIndex, sideIndex, session, activeDeck, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results);
      cardNumber = results.audioField;
      cardIndex = results.cardIndex;
      answerCount = results.answerCount;
      animate = ((activeDeck.getSettings().getSideModes()[sideIndex - 1] == 1 && activeDeck.getSettings().isSelfGraded() == false && !canAdvanceCard()));
      if (session.alwaysShowPanel)
        animate = activeDeck.getSettings().getSideModes()[sideIndex - 1] == 1;

      // With a side-1 typed answer or an image, the scratchList4 entries are dropped before
      // rendering.
      if (canAdvanceCard() && deckLoaded)
        scratchList4.clear();
      if (hasImage)
        scratchList4.clear();

      renderCards(side, 0, 0, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results.layout, results.textScale, animate, card);
      activeSide = results.layout;
    }
    else {
      // Summary mode: the tag list is rebuilt when its stored max length differs from the side-2
      // field number, and every slot is then unselected.
      int maxLength = cardScheduler.getValue(cardPosition, templateIndex, 2, 1);
      if (card.getTagList() != null && card.getMaxLength() != maxLength) {
        card.setTagList(null);
      }
      if (card.getTagList() == null)
        card.setTagList(session.buildTagList(card, maxLength, activeDeck));
      card.setMaxLength(maxLength);
      for (Object tag : card.getTagList())
        ((AnswerSlot) tag).selected = false;

      cardScheduler.compute(card, cardPosition, templateIndex, 1, session, activeDeck, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results);
      cardNumber = results.audioField;
      cardIndex = results.cardIndex;
      answerCount = results.answerCount;
      // The main card takes index 0 out of size + 1; each slot follows at index + 1.
      renderCards(side, 0, card.getTagList().size() + 1, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results.layout, results.textScale, false, card);
      activeSide = results.layout;
      animate = false;
      cardLimit = 0;
      for (int index = 0; index < card.getTagList().size(); ++index) {
        AnswerSlot tag = (AnswerSlot) card.getTagList().get(index);
        cardScheduler.compute(tag.card, cardPosition, templateIndex, 2, session, activeDeck, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results);
        cardLimit = results.audioField;
        // A slot with text replaces the computed content with a card built from that text, with
        // layout and scale reset to 0.
        if (tag.text != null) {
          scratchList4.clear();
          scratchList4.add(CardItem.fromText(tag.text, card.getDeck()));
          results.layout = 0;
          results.textScale = 0.0f;
        }

        renderCards(side, index + 1, card.getTagList().size() + 1, scratchList4, scratchList3, scratchList2, scratchList1, scratchList5, scratchList6, results.layout, results.textScale, false, tag.card);
      }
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

}
