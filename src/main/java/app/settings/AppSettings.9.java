package app.settings;

import android.app.Activity;
import app.card.CardItem;
import app.card.Category;
import app.card.Deck2;
import app.card.PresetTable;
import app.card.Preferences;
import app.menu.MenuItem;
import app.ui.ColorValue;
import app.ui.LayoutMetrics;
import java.util.ArrayList;
import java.util.Locale;

public class AppSettings {
	public Deck2 studyDeck, categoryDeck;
	private Preferences appConfig;
	private AppController app;
	private Activity activity2;
	public CardItem database;
	public String feedbackComment, linkedUserId, linkedUserName;
	public boolean initialized, pictureAboveText, autoPlayVideo, externalMediaEnabled;
	private ArrayList decks;
	public boolean encryptedExport, ttsRedownloadSounds;
	private Deck2 currentDeck, currentDeck2;
	public int fontSizeA, fontSizeD, swipeSensitivity, zoomFactor, lockOrientation, bluetoothCmd, keyboardHeightPercent;
	public boolean mouseAltControl;
	public int cardCount, cardCount2, deckCount, errorCount, depth, answerCount, standardTapLeftAction;
	public double elapsedSeconds;
	public LayoutMetrics auxDeckList, auxDeckList2;
	public int browseTapLeftAction, browseTapRightAction, browseTapTopAction, browseTapBottomAction;
	public int browseTapAction, browseUpAction, browseDownAction, browseLeftAction, browseRightAction;
	private float pushBackDays;
	public ArrayList syncLogList;
	private boolean[] dirtyFlags = new boolean[4], clearExcludeFlags = new boolean[4];
	private boolean clearFlag;
	private ArrayList dirtyCategories;

	/**
	 * Maps a settings menu key to the text shown beside it. Most per-side and per-deck entries
	 * read the active deck, while deck-editing entries read currentDeck and filter entries read
	 * studyDeck. "About" and unknown keys return null.
	 */
	public String getItemValue(MenuItem mi) {
		int number;
		// This is the active deck, used for per-side option arrays. The side counts below come
		// from currentDeck instead.
		Deck2 deck = getActiveDeck();
		String str = mi.getKey();

		if(str.equals("Card Theme")) {
			return getDeckHash(MenuItem.fromKey("Card Theme"));
		}

		if(str.equals("App Theme")) {
			return getSettings().getAppTheme().getName();
		}

		// Gesture keys end with the gesture; the stored value is the action code
		if(str.startsWith("Gesture Standard")) {
			// The "Tap ..." suffixes must be tested before the bare directions, because "Tap Left"
			// also ends with "Left".
			if(str.endsWith("Tap Left")) {
				// Standard-mode action codes are read from these fields, one per gesture suffix.
				// Changing which field a suffix reads changes what the menu shows for that
				// gesture.
				number = standardTapLeftAction;
			} else if(str.endsWith("Tap Right")) {
				number = answerCount;
			} else if(str.endsWith("Tap Top")) {
				number = cardCount2;
			} else if(str.endsWith("Tap Bottom")) {
				number = deckCount;
			} else if(str.endsWith("Left")) {
				number = cardCount;
			} else if(str.endsWith("Right")) {
				number = fontSizeA;
			} else if(str.endsWith("Up")) {
				number = errorCount;
			} else if(str.endsWith("Down")) {
				number = depth;
			} else if(str.endsWith("Tap")) {
				number = fontSizeD;
			} else {
				// A key with no recognised suffix gets code 0, which shows as "N/A".
				number = 0;
			}

			// Standard mode uses codes 1 to 7. Any other stored value shows "N/A".
			if(number == 1) {
				return "Wrong";
			} else if(number == 2) {
				return "Correct";
			} else if(number == 3) {
				return "Strong Correct";
			} else if(number == 4) {
				return "Undo";
			} else if(number == 5) {
				return "Flip";
			} else if(number == 6) {
				return "Flip Up";
			} else if(number == 7) {
				return "Flip + Slide";
			} else {
				return "N/A";
			}
		} else if(str.startsWith("Gesture Browse")) {
			// Same suffix order as the standard branch, for the same reason.
			if(str.endsWith("Tap Left")) {
				number = browseTapLeftAction;
			} else if(str.endsWith("Tap Right")) {
				number = browseTapRightAction;
			} else if(str.endsWith("Tap Top")) {
				number = browseTapTopAction;
			} else if(str.endsWith("Tap Bottom")) {
				number = browseTapBottomAction;
			} else if(str.endsWith("Left")) {
				number = browseLeftAction;
			} else if(str.endsWith("Right")) {
				number = browseRightAction;
			} else if(str.endsWith("Up")) {
				number = browseUpAction;
			} else if(str.endsWith("Down")) {
				number = browseDownAction;
			} else if(str.endsWith("Tap")) {
				number = browseTapAction;
			} else {
				number = 0;
			}

			// Browse mode uses codes 5 to 9. Codes 1 to 4 are study actions and show "N/A" here.
			if(number == 9) {
				return "Previous";
			} else if(number == 8) {
				return "Next";
			} else if(number == 5) {
				return "Flip";
			} else if(number == 6) {
				return "Flip Up";
			} else if(number == 7) {
				return "Flip + Slide";
			} else {
				return "N/A";
			}
		} else if(str.equals("Play Button Location")) {
			// Any location other than 1 or 2, including 0, shows as "Center".
			if(getSettings().getPlayButtonLocation() == 1) {
				return "Left";
			} else if(getSettings().getPlayButtonLocation() == 2) {
				return "Right";
			} else {
				return "Center";
			}
		} else if(str.equals("Swipe Sensitivity")) {
			// Values other than 1 and 2 show "Standard".
			if(swipeSensitivity == 1) {
				return "Low";
			} else if(swipeSensitivity == 2) {
				return "Swipe Off";
			} else {
				return "Standard";
			}
		} else if(str.equals("DeckListShowCardCount")) {
			return getSettings().isDeckListShowCardCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowComboCardCount")) {
			return getSettings().isDeckListShowComboCardCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowComboDeckCount")) {
			return getSettings().isDeckListShowComboDeckCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowFolderDeckCount")) {
			return getSettings().isDeckListShowFolderDeckCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowGoalProgPerc")) {
			return getSettings().isDeckListShowGoalProgPerc() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRCardCount")) {
			// The stored flag is a "hide" flag, so it is inverted to answer a "Show" item. The
			// same holds for the Notes, More Info, Double-Tap, Paint Undo and Paint Eraser items.
			return !getSettings().isDeckListHideSRCardCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRDueCount")) {
			return getSettings().isDeckListShowSRDueCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRNewCount")) {
			return getSettings().isDeckListShowSRNewCount() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRProgPerc")) {
			return getSettings().isDeckListShowSRProgPerc() ? "YES" : "NO";
		} else if(str.equals("DeckListShowSRProgScore")) {
			return getSettings().isDeckListShowSRProgScore() ? "YES" : "NO";
		} else if(str.equals("Zoom Factor")) {
			// Zoom is stored as a whole percent and shown as a float factor. For example, 150 /
			// 100f gives "1.5" and 100 gives "1.0".
			return zoomFactor / 100f + "";
		} else if(str.equals("Keyboard Height %")) {
			return keyboardHeightPercent + "";
		} else if(str.equals("MouseAltControl")) {
			return mouseAltControl ? "YES" : "NO";
		} else if(str.equals("BtCmd_X")) {
			return bluetoothCmd == 1 ? "Flip" : "Back";
		} else if(str.equals("Flash Top Icons")) {
			return getSettings().isFlashTopIcons() ? "YES" : "NO";
		} else if(str.equals("Show Statistics")) {
			return getSettings().isShowStatistics() ? "YES" : "NO";
		} else if(str.equals("Show Icons")) {
			return getSettings().isShowIcons() ? "YES" : "NO";
		} else if(str.equals("Enable Hidden Icons")) {
			return getSettings().isHiddenIconsEnabled() ? "YES" : "NO";
		} else if(str.equals("Show Flag Icon")) {
			return getSettings().isShowFlagIcon() ? "YES" : "NO";
		} else if(str.equals("Show Notes Icon")) {
			return !getSettings().isHideNotesIcon() ? "YES" : "NO";
		} else if(str.equals("Show More Info Icon")) {
			return !getSettings().isHideMoreInfoIcon() ? "YES" : "NO";
		} else if(str.equals("Show Summary Screen")) {
			return getSettings().isShowSummaryScreen() ? "YES" : "NO";
		} else if(str.equals("Flash Correct/Wrong")) {
			return getSettings().isFlashCorrectWrong() ? "YES" : "NO";
		} else if(str.equals("Hold to Zoom")) {
			return getSettings().isHoldToZoom() ? "YES" : "NO";
		} else if(str.equals("Hold to Exit Zoom")) {
			return getSettings().isHoldToExitZoom() ? "YES" : "NO";
		} else if(str.equals("Enable Encrypted Export")) {
			return encryptedExport ? "YES" : "NO";
		} else if(str.equals("Picture Above Text")) {
			return pictureAboveText ? "YES" : "NO";
		} else if(str.equals("Auto Play Video")) {
			return autoPlayVideo ? "YES" : "NO";
		} else if(str.equals("Show Status Bar")) {
			return getSettings().isShowStatusBar() ? "YES" : "NO";
		} else if(str.equals("Minimum Font Size")) {
			return getSettings().getMinimumFontSize() + "";
		} else if(str.equals("Card Flip Animation")) {
			// Style 0 is the flip animation, so only 0 answers "YES". "Flip Style Toggle" reads
			// the same value.
			return getSettings().getFlipStyle() == 0 ? "YES" : "NO";
		} else if(str.equals("Flip Style")) {
			if(getSettings().getFlipStyle() == 1) {
				return "1-Step Fade";
			} else if(getSettings().getFlipStyle() == 2) {
				return "2-Step Fade";
			} else {
				return "Flip";
			}
		} else if(str.equals("Flip Style Toggle")) {
			return getSettings().getFlipStyle() == 0 ? "YES" : "NO";
		} else if(str.equals("Slide Style")) {
			if(getSettings().getSlideStyle() == 1) {
				return "1-Step Fade";
			} else if(getSettings().getSlideStyle() == 2) {
				return "2-Step Fade";
			} else {
				return "Slide";
			}
		} else if(str.equals("Flip Speed")) {
			if(getSettings().getFlipSpeed() == 1) {
				return "Fast";
			} else if(getSettings().getFlipSpeed() == 2) {
				return "Very Fast";
			} else if(getSettings().getFlipSpeed() == 3) {
				return "Animation Off";
			} else if(getSettings().getFlipSpeed() == 4) {
				return "Slow";
			} else {
				// Codes are not in speed order: 4 is Slow and 0 or unknown is Standard. The same
				// mapping applies to Slide Speed.
				return "Standard";
			}
		} else if(str.equals("Slide Speed")) {
			if(getSettings().getSlideSpeed() == 1) {
				return "Fast";
			} else if(getSettings().getSlideSpeed() == 2) {
				return "Very Fast";
			} else if(getSettings().getSlideSpeed() == 3) {
				return "Animation Off";
			} else if(getSettings().getSlideSpeed() == 4) {
				return "Slow";
			} else {
				return "Standard";
			}
		} else if(str.equals("Lock Orientation")) {
			return lockOrientation != 0 ? "YES" : "NO";
		} else if(str.equals("Auto Play Sound")) {
			return getSettings().isAutoPlaySound() ? "YES" : "NO";
		} else if(str.equals("Enable Double-Tap")) {
			return !getSettings().isDoubleTapDisabled() ? "YES" : "NO";
		} else if(str.equals("Auto Correct")) {
			return getSettings().isAutoCorrect() ? "YES" : "NO";
		} else if(str.equals("Auto Capitalize")) {
			return getSettings().isAutoCapitalize() ? "YES" : "NO";
		} else if(str.equals("Copy to Pasteboard")) {
			return getSettings().isCopyToPasteboard() ? "YES" : "NO";
		} else if(str.equals("Force English")) {
			return getSettings().isForceEnglish() ? "YES" : "NO";
		} else if(str.equals("Store Media on External Storage")) {
			return externalMediaEnabled ? "YES" : "NO";
		} else if(str.equals("Message Alerts")) {
			return getSettings().isMessageAlerts() ? "YES" : "NO";
		} else if(str.equals("Badge")) {
			return getSettings().isBadge() ? "YES" : "NO";
		} else if(str.equals("Notify Total Due Count")) {
			return getSettings().getNotifyTotalDueCount() + "";
		} else if(str.equals("Notify One Deck Due Count")) {
			return getSettings().getNotifyOneDeckDueCount() + "";
		} else if(str.equals("Notify Deck On/Off")) {
			// For this key and the other keys that cast mi.getData(), the menu item must carry a
			// Deck2. Anything else throws ClassCastException.
			return !((Deck2)mi.getData()).getOptions().isNotifyDisabled() ? "YES" : "NO";
		} else if(str.equals("Push Back Days")) {
			return pushBackDays + "";
		} else if(str.equals("Push Back Deck")) {
			return ((Deck2)mi.getData()).isPushBackEnabled() ? "YES" : "NO";
		} else if(str.equals("Log Last Error")) {
			return getSyncManager().lastError;
		} else if(str.equals("Log Text")) {
			// Sync log entries are shown one per line.
			return app.join(syncLogList, "\n");
		} else if(str.equals("Sync Location")) {
			return "Dropbox";
		} else if(str.equals("First Day of Week")) {
			// 1 to 6 map to Monday through Saturday. Every other value, including 0 and 7, shows
			// "Sunday".
			if(getSettings().getFirstDayOfWeek() == 1) {
				return "Monday";
			} else if(getSettings().getFirstDayOfWeek() == 2) {
				return "Tuesday";
			} else if(getSettings().getFirstDayOfWeek() == 3) {
				return "Wednesday";
			} else if(getSettings().getFirstDayOfWeek() == 4) {
				return "Thursday";
			} else if(getSettings().getFirstDayOfWeek() == 5) {
				return "Friday";
			} else if(getSettings().getFirstDayOfWeek() == 6) {
				return "Saturday";
			} else {
				return "Sunday";
			}
		} else if(str.equals("Exclude Slideshow Time")) {
			return getSettings().isExcludeSlideshowTime() ? "YES" : "NO";
		} else if(str.equals("Deck for Deck Stats All Dir")) {
			return ((Deck2)mi.getData()).getOptions().isStatsAllDirections() ? "YES" : "NO";
		} else if(str.equals("Font Size 1-5")) {
			// one value for all sides is shown as side 1's value
			int fontSize = deck.getOptions().getFontSizes()[0];
			// With a single side the loop does not run, so the entry always counts as uniform. The
			// font size array must hold at least getSideCount() entries.
			int numSides = currentDeck.getSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getFontSizes()[i] != fontSize) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Font Size - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Font Name 1-5")) {
			String fontName = deck.getOptions().getFontName(0);
			// A null name is treated as "", so null and empty names compare equal on every side.
			if(fontName == null) { fontName = ""; }

			int numSides = currentDeck.getSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(!fontName.equals(deck.getOptions().getFontName(i) == null ? "" : deck.getOptions().getFontName(i))) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Font Name - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Text Align 1-5")) {
			int align = deck.getOptions().getTextAligns()[0];
			int numSides = currentDeck.getSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getTextAligns()[i] != align) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				// Uniform alignment shows an empty value rather than a side 1 description.
				return "";
			} else {
				return "Combination";
			}
		} else if(str.equals("Text Colors") || str.equals("Text Colors_")) {
			if(deck.getOptions().hasCustomTextColors()) {
				return "Custom";
			} else {
				return "Theme Default";
			}
		} else if(str.equals("Play Count - All Sides")) {
			int col = deck.getOptions().getPlayCounts()[0];
			// Sound settings compare only the sides that carry sound, so getSoundSideCount()
			// bounds these loops.
			int numSides = currentDeck.getSoundSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getPlayCounts()[i] != col) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Play Count - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Play Delay - All Sides")) {
			int col = deck.getOptions().getPlayDelays()[0];
			int numSides = currentDeck.getSoundSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getPlayDelays()[i] != col) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Play Delay - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Volume - All Sides")) {
			int col = deck.getOptions().getVolumes()[0];
			int numSides = currentDeck.getSoundSideCount();
			boolean allTheSame = true;

			for(int i = 1; i < numSides; i++) {
				if(deck.getOptions().getVolumes()[i] != col) {
					allTheSame = false;
				}
			}

			if(allTheSame) {
				return describeSetting(MenuItem.fromKey("Volume - Side 1"), currentDeck, currentDeck2);
			} else {
				return "Combination";
			}
		} else if(str.equals("Card Layout")) {
			PresetTable presetTable = PresetTable.pickSet(deck.getLayoutType(), deck);
			int no = PresetTable.mapIndex(deck.getLayoutType());
			return presetTable.getName(no);
		} else if(str.startsWith("Drawing ")) {
			// Only the last character is parsed, so the side number is a single digit. For
			// example, "Drawing 3" reads flag index 2, and only a stored 1 counts as on.
			int no = app.parseInt(str.substring(str.length() - 1));
			boolean on = deck.getOptions().getDrawingFlags()[no - 1] == 1;
			return on ? "YES" : "NO";
		} else if(str.equals("Pen Width")) {
			if(getSettings().getPenWidth() == 1) {
				return "Thin";
			} else if(getSettings().getPenWidth() == 2) {
				return "Thick";
			} else {
				return "Medium";
			}
		} else if(str.equals("Paint Background")) {
			if(getSettings().getPaintBackground() == 1) {
				return "Light";
			} else if(getSettings().getPaintBackground() == 2) {
				return "Strong";
			} else if(getSettings().getPaintBackground() == 3) {
				return "Off";
			} else {
				return "Medium";
			}
		} else if(str.equals("Paint Full Screen")) {
			return getSettings().isPaintFullScreen() ? "YES" : "NO";
		} else if(str.equals("Paint Show Undo")) {
			return !getSettings().isPaintUndoHidden() ? "YES" : "NO";
		} else if(str.equals("Paint Show Eraser")) {
			return !getSettings().isPaintEraserHidden() ? "YES" : "NO";
		} else if(str.equals("Paint Double Tap to Clear")) {
			return getSettings().isPaintDoubleTapToClear() ? "YES" : "NO";
		} else if(str.equals("Browse Mode")) {
			return currentDeck.isBrowseMode() ? "YES" : "NO";
		} else if(str.equals("Advanced Layout")) {
			return currentDeck.getOptions().isAdvancedLayout() ? "YES" : "NO";
		} else if(str.equals("Show Streak")) {
			return studyDeck.getOptions().getShowStreak();
		} else if(str.equals("Other Streak")) {
			return studyDeck.getOptions().getOtherStreak();
		} else if(str.equals("Show Interval")) {
			return studyDeck.getOptions().getShowInterval();
		} else if(str.equals("Other Interval")) {
			return studyDeck.getOptions().getOtherInterval();
		} else if(str.equals("Show Percent Correct")) {
			if(studyDeck.getPercentCorrectFilter() == 0) {
				return "All";
			} else if(studyDeck.getPercentCorrectFilter() == 1) {
				return "= 0%";
			} else {
				// Value 1 means exactly 0%. A value n of 2 or more shows (n - 1) tens, because the
				// "0" after %d is literal. For example, 4 gives "≤ 30%".
				return String.format(Locale.US, "\u2264 %d0%%", studyDeck.getPercentCorrectFilter() - 1);
			}
		} else if(str.equals("Show Excluded")) {
			if(studyDeck.getExcludedFilter() == 1) {
				return "All";
			} else if(studyDeck.getExcludedFilter() == 2) {
				return "Excluded Only";
			} else {
				return "Hide Excluded";
			}
		} else if(str.equals("Show Flagged")) {
			return studyDeck.getOptions().getShowFlagged();
		} else if(str.equals("Show Review Count")) {
			return studyDeck.getOptions().getShowReviewCount();
		} else if(str.equals("Show Max Cards")) {
			return studyDeck.getOptions().getMaxCards() + "";
		} else if(str.equals("Range of Cards Main")) {
			String numberString = "";

			if(studyDeck.getOptions().isRangeEnabled()) {
				if(studyDeck.getOptions().isRangeApplyAfter()) {
					// The trailing " *" marks a range applied after the other filters, e.g. "1 -
					// 50 *".
					numberString = " *";
				}

				return String.format("%d - %d%s", studyDeck.getOptions().getRangeFrom(), studyDeck.getOptions().getRangeTo(), numberString);
			} else {
				return "All";
			}
		} else if(str.equals("Range of Cards")) {
			return studyDeck.getOptions().isRangeEnabled() ? "YES" : "NO";
		} else if(str.equals("Range Apply After")) {
			return studyDeck.getOptions().isRangeApplyAfter() ? "YES" : "NO";
		} else if(str.equals("Range From Card")) {
			return studyDeck.getOptions().getRangeFrom() + "";
		} else if(str.equals("Range To Card")) {
			return studyDeck.getOptions().getRangeTo() + "";
		} else if(str.equals("Other Streak Interval")) {
			return studyDeck.getOptions().getOtherStreakInterval();
		} else if(str.equals("Other Statistics Set")) {
			// The set is stored zero-based and shown one-based. The addition happens before string
			// concatenation, so 0 gives "1". Putting "" first would give "01".
			return studyDeck.getOptions().getOtherStatisticsSet() + 1 + "";
		} else if(str.equals("Show Excluded Old")) {
			if(studyDeck.getExcludedFilter() == 1) {
				return "Yes";
			} else if(studyDeck.getExcludedFilter() == 2) {
				return "Excluded Only";
			} else {
				return "No";
			}
		} else if(str.equals("Show Flagged Only")) {
			if(studyDeck.getFlaggedOnly() == 1) {
				return "YES";
			} else {
				return "NO";
			}
		} else if(str.equals("Category And / Or")) {
			if(studyDeck.isCategoryOr()) {
				return "Or";
			} else {
				return "And";
			}
		} else if(str.startsWith("Select Cat to Study ")) {
			// The last digit of the key is one-based, so "Select Cat to Study 3" reads category
			// index 2.
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			return categoryDeck.getCategoryName(index, studyDeck);
		} else if(str.startsWith("Select Cat Toggle")) {
			Category category = (Category)mi.getData();

			// A Category attached to the item takes precedence. Only without one is the index
			// taken from the key's last digit.
			if(category != null) {
				return !category.isDisabled() ? "YES" : "NO";
			} else {
				int index = app.parseInt(str.substring(str.length() - 1)) - 1;
				boolean nameSearch = !studyDeck.isCategoryDisabled(index);
				return nameSearch ? "YES" : "NO";
			}
		} else if(str.startsWith("Cat X And / Or")) {
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			return studyDeck.isCategoryAnd(index) ? "And" : "Or";
		} else if(str.equals("Show Streak GT")) {
			return studyDeck.getOptions().isShowStreakGreater() ? "YES" : "NO";
		} else if(str.equals("Show Interval GT")) {
			return studyDeck.getOptions().isShowIntervalGreater() ? "YES" : "NO";
		} else if(str.equals("Show Review Count LT")) {
			return studyDeck.getOptions().isShowReviewCountLess() ? "YES" : "NO";
		} else if(str.equals("Other Streak GT")) {
			return studyDeck.getOptions().isOtherStreakGreater() ? "YES" : "NO";
		} else if(str.equals("Other Interval GT")) {
			return studyDeck.getOptions().isOtherIntervalGreater() ? "YES" : "NO";
		} else if(str.equals("Show Known")) {
			// The same stored filter codes are worded as known or unknown cards here.
			int showKnown = currentDeck.getExcludedFilter();

			if(showKnown == 1) {
				return "All Cards";
			} else if(showKnown == 2) {
				return "Known Cards";
			} else {
				return "Unknown Cards";
			}
		} else if(str.equals("Auto Shut-Off")) {
			// Zero minutes means auto shut-off is off.
			if(getSettings().getAutoShutOffMinutes() == 0) {
				return "Disabled";
			} else {
				return String.format(Locale.US, "%d minutes", getSettings().getAutoShutOffMinutes());
			}
		} else if(str.equals("Slide Show Repeat")) {
			return getSettings().isSlideShowRepeat() ? "YES" : "NO";
		} else if(str.equals("Show Side First")) {
			int showSideFirst = currentDeck.getOptions().getShowSideFirst();

			if(showSideFirst == 1) {
				return "Side 2";
			} else if(showSideFirst == 2) {
				return "Random";
			} else if(showSideFirst == 3) {
				return "Alternate";
			} else {
				return "Side 1";
			}
		} else if(str.equals("Font Size 1")) {
			// A fresh item with no decks is passed, so describeSetting gets null for both deck
			// arguments.
			return describeSetting(new MenuItem("Font Size 1", null, null, null, null, null), null, null);
		} else if(str.equals("Repeat Missed")) {
			// describeSetting returns "Yes" or "On". This converts that to the YES/NO form the
			// other toggles use.
			return describeSetting(mi, currentDeck, currentDeck2).equals("Yes") ? "YES" : "NO";
		} else if(str.equals("MC Play Answer")) {
			return describeSetting(mi, currentDeck, currentDeck2).equals("On") ? "YES" : "NO";
		} else if(str.equals("Deck Name")) {
			return currentDeck.getName();
		} else if(str.equals("Deck Code")) {
			return currentDeck.getCode();
		} else if(str.equals("Combo Type 2")) {
			return currentDeck.isComboType2() ? "YES" : "NO";
		} else if(str.equals("Combo Edit Source Deck")) {
			ArrayList selected = currentDeck.isComboType2() ? currentDeck.getComboDecks() : currentDeck.getSourceDecks();
			return selected.contains((Deck2)mi.getData()) ? "YES" : "NO";
		} else if(str.equals("Folder Edit Source Deck")) {
			// Membership is decided only by the source deck's folder id matching the current
			// deck's id.
			return ((Deck2)mi.getData()).getFolderId() == currentDeck.getId() ? "YES" : "NO";
		} else if(str.startsWith("Clear Progress")) {
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			// A key ending in "0" would give -1 and is clamped to 0. The flag arrays hold 4
			// entries, so only trailing digits 1 to 4 stay in range.
			int index2 = index >= 0 ? index : 0;
			return dirtyFlags[index2] ? "YES" : "NO";
		} else if(str.startsWith("Clear Exclude Status")) {
			int index = app.parseInt(str.substring(str.length() - 1)) - 1;
			int index2 = index >= 0 ? index : 0;
			return clearExcludeFlags[index2] ? "YES" : "NO";
		} else if(str.equals("Clear Flag")) {
			return clearFlag ? "YES" : "NO";
		} else if(str.equals("Media Dir")) {
			return currentDeck.getMediaDir();
		} else if(str.equals("Media Deck")) {
			// Id 0 means no media deck is linked. It is answered without a lookup.
			if(currentDeck.getMediaDeckId() == 0) {
				return "None";
			}

			Deck2 de = Deck2.findById(decks, currentDeck.getMediaDeckId(), true);

			if(de != null) {
				return de.getName();
			} else {
				// the linked media deck no longer exists
				currentDeck.setMediaDeckId(0);
				return "None";
			}
		} else if(str.equals("TTS Redownload Sounds")) {
			return ttsRedownloadSounds ? "YES" : "NO";
		} else if(str.equals("No Parse Html")) {
			return currentDeck.getOptions().isNoParseHtml() ? "YES" : "NO";
		} else if(str.equals("MathJax")) {
			return currentDeck.getOptions().isMathJax() ? "YES" : "NO";
		} else if(str.equals("SLTop Show")) {
			return ((Deck2)mi.getData()).getLayoutType() != 0 ? "YES" : "NO";
		} else if(str.equals("Description")) {
			return currentDeck.getDescription();
		} else if(str.equals("Notes")) {
			return currentDeck.getNotes();
		} else if(str.equals("Author")) {
			return currentDeck.getAuthor();
		} else if(str.equals("Quiz Card Count")) {
			return currentDeck.getOptions().getQuizCardCount() + "";
		} else if(str.equals("Quiz Time Limit")) {
			return currentDeck.getOptions().getQuizTimeLimit() + "";
		} else if(str.equals("Quiz Decks to Include")) {
			// The singular wording is chosen separately so the localized text can differ from the
			// plural.
			if(currentDeck.getSourceDecks().size() == 1) {
				return app.localize("1 Deck");
			}

			return String.format(app.localize("%d Decks"), currentDeck.getSourceDecks().size());
		} else if(str.equals("Quiz Pause")) {
			return !currentDeck.getOptions().isQuizPauseOff() ? "On" : "Off";
		} else if(str.equals("Quiz Feedback")) {
			return !currentDeck.getOptions().isQuizFeedbackOff() ? "On" : "Off";
		} else if(str.equals("Feedback Comment")) {
			return feedbackComment;
		} else if(str.equals("Feedback Info")) {
			return buildExportText(database, true);
		} else if(str.equals("Morgan User ID")) {
			return app.safeString(linkedUserId);
		} else if(str.equals("Morgan User Name")) {
			return app.safeString(linkedUserName);
		} else if(str.equals("Choose the direction:")) {
			// Only side-first value 1 maps to Language Mode 1. Random, Alternate and Side 1 all
			// show Language Mode 0.
			return currentDeck.getOptions().getShowSideFirst() == 1 ? "Language Mode 1" : "Language Mode 0";
		} else if(str.equals("Choose the study mode:")) {
			// The modes are tested in order, so the first one set wins even if several are set.
			if(currentDeck.getOptions().isStudyMode1()) {
				return "Study Mode 1";
			} else if(currentDeck.getOptions().isStudyMode2()) {
				return "Study Mode 2";
			} else if(currentDeck.getOptions().isStudyMode3()) {
				return "Study Mode 3";
			} else {
				return "Study Mode 0";
			}
		} else if(str.equals("About")) {
			return null;
		} else if(str.startsWith("Text Color ")) {
			int index = app.parseInt(str.substring(str.length() - 1));
			// The key's digit is a one-based side, so "Text Color 2" reads index 1.
			ColorValue col = deck.getOptions().getTextColor(index - 1);

			if(col == null) {
				// A missing colour is shown as "0 0 0 0" so the value is never null.
				return "0 0 0 0";
			} else {
				return col.toColorString();
			}
		} else if(str.equals("All Text Color")) {
			ColorValue col = deck.getOptions().getTextColor(0);

			if(col == null) {
				return "0 0 0 0";
			} else {
				return col.toColorString();
			}
		} else if(str.equals("Pen Color")) {
			return appConfig.getPenColor().toColorString();
		} else if(str.equals("Color Characters")) {
			return appConfig.isColorCharacters() ? "YES" : "NO";
		} else if(str.equals("Color Pinyin")) {
			return appConfig.isColorPinyin() ? "YES" : "NO";
		} else if(str.equals("Tocfl Trad Simp")) {
			// Codes 0 to 2 are named explicitly. Every other value shows "Trad. + Simplified".
			if(appConfig.getTocflTradSimp() == 0) {
				return "Simplified";
			} else if(appConfig.getTocflTradSimp() == 1) {
				return "Traditional";
			} else if(appConfig.getTocflTradSimp() == 2) {
				return "Simplified + Trad.";
			} else {
				return "Trad. + Simplified";
			}
		} else if(str.equals("Tocfl Location Exam")) {
			return appConfig.isTocflTaiwan() ? "Taiwan / TOCFL" : "China / HSK";
		} else if(str.startsWith("Tone Color ")) {
			int toneNo = app.parseInt(str.substring(str.length() - 1));
			// The tone digit is passed as-is, unlike Text Color, which subtracts one.
			return appConfig.getToneColor(toneNo).toColorString();
		} else {
			// Unknown keys are logged and fall through to return null.
			app.logError("Unknown item name in screenGetValue: " + str);
		}

		return null;
	}
}
