package com.elrarix.flashcards.activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.CountdownBarView;

import card.Deck;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import model.ColorValue;
import model.DeckEntry;
import model.DeckStats;

public class StudyActivity extends BaseActivity {
	private TextView footerText;
	private AudioRecorderView audioPlayer;
	private TextView headerText;
	private boolean autoPlayEnabled;
	private WebView webView;
	private int cardIndex;
	private ImageButton backButton;
	private Deck session;
	private boolean answerChecked;
	private boolean allowTapWhenFlipped;
	private ArrayList answerList;
	private ImageView frontImage;
	private boolean browseEnabled;
	private ImageView backBackgroundView;
	private CountdownBarView cardView;
	private ImageButton nextButton;
	private Animation fadeAnimation;
	private boolean isEditAllowed;
	private LinearLayout bottomBar;
	private boolean keepScreenOn;
	private double elapsedTime;
	private int cardCount;
	private boolean isDirty;
	private boolean audioLooping;
	private double lastCardTime;
	private int cardOffset;
	private float brightness;
	private boolean backgroundRefreshed;
	private boolean arrowEligible;
	private int autoPlayCountdown;
	private String currentAudioPath;
	private boolean answerShown;
	private Deck2 studySettings;
	private double fadeLevel;
	private AppUtils utils;
	private boolean animationsEnabled;
	private AppSettings appSettings;
	private ImageView cornerIcon;
	private boolean hasReadme;
	private View backDividerView;
	private Bitmap progressChartBitmap;
	private int autoAdvanceCount;
	private Bitmap weeklyChartBitmap;
	private ArrayList frontImages;
	private double animationSeconds;
	private ArrayList leftButtons;
	private boolean pendingRefresh;
	private Point screenSize = new Point();
	private TextToSpeech.OnInitListener[] ttsListeners = new TextToSpeech.OnInitListener[5];
	private boolean[] ttsReady = new boolean[5];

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
				for (Deck deck : (ArrayList<Deck>) session.getChildren()) {
					deckEntries.add(new DeckEntry(deck, session.getSettings().getDirection(session)));
					if (appSettings.bothDirections) {
						deckEntries.add(new DeckEntry(deck, session.getSettings().getDirection(session) == 0 ? 1 : 0));
					}
				}
			} else {
				// Merged decks can repeat the same deck. A "name direction" key makes each pair
				// count once. Children of a kind-3 deck take the parent's direction.
				ArrayList<String> addedKeys = new ArrayList<String>();
				for (Deck deck : (ArrayList<Deck>) session.getMergedDecks()) {
					if (deck.getKind() != 3) {
						String key = deck.getName() + " " + deck.getSettings().getDirection(session);
						if (!addedKeys.contains(key)) {
							deckEntries.add(new DeckEntry(deck, deck.getSettings().getDirection(session)));
							addedKeys.add(key);
						}
					} else {
						for (Deck child : (ArrayList<Deck>) deck.getChildren()) {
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
			for (Deck card : (ArrayList<Deck>) session.getCards()) {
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
				for (Deck deck : (ArrayList<Deck>) session.getChildren()) {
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
			Bitmap barBitmap = Bitmap.createScaledBitmap(appSettings.blankBitmap, chartWidth, chartHeight, false);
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
			Bitmap weeklyBitmap = Bitmap.createScaledBitmap(appSettings.blankBitmap, weeklyWidth, chartHeight, false);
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
			button.setBackgroundColor(0);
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
}
