package com.elrarix.flashcards.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity2.QuizResultActivity;
import java.util.Locale;
import l1.ScreenDef;
import l1.TableRow;
import app.base.BaseActivity;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.card.Deck;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.Preferences;
import z0.ColorValue;
import z0.LayoutMetrics;

public class StudyActivity extends BaseActivity {

	private Deck2 activeDeck;
	private RelativeLayout activeLayout;
	private RelativeLayout frontLayout;
	private int cardIndex;
	private int cardLimit;
	private Deck studySettings;
	private boolean hasReadme;
	private float brightness;
	private TextView counterText;
	private TextView contentTextView;
	private String answerText;
	private TextToSpeech.OnInitListener[] ttsInitListeners = new TextToSpeech.OnInitListener[5];
	private TextToSpeech[] ttsEngines = new TextToSpeech[5];
	private Locale[] ttsLocales = new Locale[5];
	private double elapsedTime, cardStartTime, cardStartTime2;
	private int autoPlayCountdown;
	private int lastCardIndex;
	private Object[] speechObjects = new Object[5];
	private boolean needsReset;
	private boolean skipAnswer;
	private boolean keepScreenOn;
	private boolean checkedSpelling;
	private EditText answerInput;
	private boolean hasImage;
	private boolean canRate;
	private TextView scoreLabel;
	private boolean answerChecked;
	private boolean[] speechFlags = new boolean[5];
	private Preferences preferences;
	private double lastSpokenTime;
	private boolean exitRequested;
	private boolean allowTapWhenFlipped;
	private boolean backPressed;
	private ImageButton closeButton;
	private AppSettings appSettings;
	private boolean animating;
	private TextView backLabel;
	private String cardBack;
	private TextView counterLabel;
	private String backTextValue;
	private int backStyle;
	private MediaPlayer mediaPlayer;
	private EditText backEditor;
	private boolean autoAdvance;
	private boolean audioLooping;
	private boolean flipping;
	private boolean flipped;
	private AppUtils utils;
	private int cardNumber;
	private TextView measureView;
	private FadingTextView cardTextView;
	private View divider;
	private Deck2 session;
	private double scaleFactor;
	private boolean hasFinishedSession;
	private boolean neverBack;

	private void onSortMenuItem(TableRow tableRow) {
		// The dialog is dismissed before study restarts; the labels must match the menu text
		// exactly.
		tableRow.getDialog().getDialog().dismiss();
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

		Point size = layout.getScaledSize();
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
}
