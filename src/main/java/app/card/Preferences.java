/*
 * Reads and writes the app's settings as named entries in a store reached through the AppUtils
 * singleton, with each key built as PREFIX plus a setting name. Most methods are one-line getters
 * or setters, and many are aliases that share one key, so a value written through one name is read
 * back through all the others on that key. The default deck options are the only cached state:
 * getDefaultOptions parses them lazily, callers flag edits with setChanged, and save writes them
 * back, while load and release drop the cache. Button layouts are kept as comma-separated integer
 * text, and capability checks go through available, which reads the store only when AppSettings
 * reports dbInvalid.
 */
package app.card;

import app.settings.AppUtils;
import app.util.ColorValue;

/**
 * The app-wide preferences, kept in the app's shared preferences under "Pref.<name>", with the default study
 * options of new decks and the current look (theme).
 */
public class Preferences {
	/**
	 * Every key is this prefix plus a name, e.g. "Pref.ThemeId", so changing it would stop every
	 * getter from finding values stored under the old keys.
	 */
	private static final String PREFIX = "Pref.";
	/** Tone colours until one is picked: tones 1-5 on a light background (keys 0-4), then on a dark one (5-9). */
	private static final String[] TONES = {"e30000ff", "00a000ff", "0000e3ff", "8c00b4ff", "808080ff", "ff6666ff", "66ff66ff", "6699ffff", "d580ffff", "b3b3b3ff"};
	/**
	 * Cached parse of the stored default options; null until the first getDefaultOptions call, and
	 * null again after load or release.
	 */
	private DeckConfig defaultOptions;
	/**
	 * Set only through setChanged; save reads it to decide whether to write and then clears it.
	 */
	private boolean changed;

	/**
	 * Looks the singleton up on every call instead of holding a reference in a field.
	 */
	private static AppUtils app() {
		return AppUtils.getInstance();
	}

	/** The study options new decks start with. */
	public DeckConfig getDefaultOptions() {
		// Parsed only when the cache is empty, so later calls return the same object until load or
		// release clears it, and an edit made through one caller's reference is seen by every
		// other caller.
		if (defaultOptions == null)
			defaultOptions = new DeckConfig(app().getPrefString(PREFIX + "DefaultOptions"));
		return defaultOptions;
	}

	/**
	 * Alias of getDefaultOptions; returns the same cached object.
	 */
	public DeckConfig getDefaultSettings() {
		return getDefaultOptions();
	}

	public DeckConfig getDefaults() {
		return getDefaultOptions();
	}

	/**
	 * Builds a new DeckUtil on each call, wrapped around the shared cached options rather than a
	 * copy of them.
	 */
	public DeckUtil getDefaultStyle() {
		return new DeckUtil(getDefaultOptions());
	}

	/**
	 * Must be called with true after editing the object returned by getDefaultOptions, otherwise
	 * save skips the write and the edit is lost when the cache is dropped.
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** Writes the default options when anything changed. */
	public void save() {
		// Both conditions must hold to write: nothing is written if no edit was flagged or the
		// options were never loaded. The flag is cleared either way, so a flag set while the cache
		// was null is discarded.
		if (changed && defaultOptions != null)
			app().putPrefString(PREFIX + "DefaultOptions", defaultOptions.toString());
		changed = false;
	}

	public void load() {
		// Clearing the cache before the re-read discards any unsaved edits; the changed flag is
		// left as it was, so a later save writes the freshly read options back.
		defaultOptions = null;
		getDefaultOptions();
	}

	public void reload() {
		// Same as load.
		load();
	}

	public void release() {
		// Saves before dropping the cache so flagged edits reach the store; the next
		// getDefaultOptions call re-reads and re-parses the stored text.
		save();
		defaultOptions = null;
	}

	/** The chosen look: the theme with the stored id, else the first theme. */
	public Theme getTheme() {
		// Only the theme id is stored, so the theme is resolved again on each call; when findById
		// returns null for the stored id, findFirst supplies the fallback.
		Theme theme = Theme.findById(app().getPrefInt(PREFIX + "ThemeId"));
		return theme != null ? theme : Theme.findFirst();
	}

	/**
	 * This getter and the three after it are aliases of getTheme and return the same result.
	 */
	public Theme getAppTheme() {
		return getTheme();
	}

	public Theme getColorTheme() {
		return getTheme();
	}

	public Theme getColors() {
		return getTheme();
	}

	public Theme getBackground() {
		return getTheme();
	}

	public ColorValue getPenColor() {
		// When parse returns null for the stored text, the fixed colour 0xff000000 is returned
		// instead.
		ColorValue color = ColorValue.parse(app().getPrefString(PREFIX + "PenColor"));
		return color != null ? color : new ColorValue(0xff000000);
	}

	public ColorValue getInkColor() {
		return getPenColor();
	}

	public void setPenColor(ColorValue color) {
		// A null colour is stored as a null string; any other colour is stored in its formatted
		// text form.
		app().putPrefString(PREFIX + "PenColor", color == null ? null : color.format());
	}

	public ColorValue getToneColor(int tone) {
		// Each tone has its own key, e.g. tone 3 reads "Pref.ToneColor3". If nothing is stored,
		// the tone indexes TONES, so it must then be 0 to 9. For example, tone 2 with no stored
		// value parses TONES[2].
		String color = app().getPrefString(PREFIX + "ToneColor" + tone);
		return ColorValue.parse(color == null ? TONES[tone] : color, true);
	}

	public void setToneColor(ColorValue color, int tone) {
		// Writes the same per-tone key that getToneColor reads; a null colour stores null.
		app().putPrefString(PREFIX + "ToneColor" + tone, color == null ? null : color.format());
	}

	public void resetToneColors() {
		// Runs over TONES.length, which is ten keys (tones 0 to 9), and stores null in each, the
		// same value setToneColor stores for a null colour.
		for (int tone = 0; tone < TONES.length; tone++)
			app().putPrefString(PREFIX + "ToneColor" + tone, null);
	}

	/**
	 * Another alias of getDefaultOptions.
	 */
	public DeckConfig getDeckDefaults() {
		return getDefaultOptions();
	}

	public void setTheme(Theme theme) {
		// Needs a non-null theme because getThemeId is called on it; only the id is kept, and
		// getTheme turns it back into a theme.
		app().putPrefInt(PREFIX + "ThemeId", theme.getThemeId());
	}

	public void setDropboxEmail(String email) {
		// Stored exactly as given, with no check; getDropboxEmail reads the same key.
		app().putPrefString(PREFIX + "DropboxEmail", email);
	}

	public void setGoogleEmail(String email) {
		// Stored exactly as given; getGoogleEmail reads the same key.
		app().putPrefString(PREFIX + "GoogleEmail", email);
	}

	/** Where synced media is kept: 0 the app server, 1 Dropbox. */
	public int getMediaStorage() {
		// Returns the stored int as is, with no range check.
		return app().getPrefInt(PREFIX + "MediaStorage");
	}

	public void setMediaStorage(int storage) {
		// Accepts any int; nothing here limits it to the values the getter describes.
		app().putPrefInt(PREFIX + "MediaStorage", storage);
	}

	public boolean isSyncNewDecks() {
		// Shares its key only with setSyncNewDecks.
		return app().getPrefBoolean(PREFIX + "SyncNewDecks");
	}

	public void setSyncNewDecks(boolean sync) {
		app().putPrefBoolean(PREFIX + "SyncNewDecks", sync);
	}

	public boolean isDeckListSent() {
		// Shares its key only with setDeckListSent.
		return app().getPrefBoolean(PREFIX + "DeckListSent");
	}

	public void setDeckListSent(boolean sent) {
		app().putPrefBoolean(PREFIX + "DeckListSent", sent);
	}

	/** The study screen's bottom buttons by id, in order. */
	public int[] getButtonLayout() {
		// An empty stored list, whether never set or written as an empty array, falls back to the
		// standard preset from LayoutPresets.
		int[] buttons = readInts("ButtonLayout");
		return buttons.length != 0 ? buttons : util.LayoutPresets.standardButtons();
	}

	public void setButtonLayout(int[] buttons) {
		// Writing an empty array stores "", which getButtonLayout reads as empty and so replaces
		// with the preset.
		writeInts("ButtonLayout", buttons);
	}

	/** The answer buttons by id, in order. */
	public int[] getAnswerLayout() {
		// Same fallback rule as getButtonLayout, using the default answer-button preset.
		int[] buttons = readInts("AnswerLayout");
		return buttons.length != 0 ? buttons : util.LayoutPresets.defaultAnswerButtons();
	}

	public void setAnswerLayout(int[] buttons) {
		// As with setButtonLayout, an empty array here brings back the default preset on the next
		// read.
		writeInts("AnswerLayout", buttons);
	}

	/**
	 * Turns stored text such as "3,1,4" into {3, 1, 4}, keeping the order the values were written
	 * in.
	 */
	private int[] readInts(String key) {
		String text = app().getPrefString(PREFIX + key);
		// Null and empty text return an empty array early, because "".split(",") yields one empty
		// element that parseInt would reject.
		if (text == null || text.length() == 0)
			return new int[0];
		// split drops trailing empty strings, so "1,2," gives two values; an inner empty part such
		// as "1,,2", or any part that is not a number, makes parseInt throw a
		// NumberFormatException that nothing here catches.
		String[] parts = text.split(",");
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = Integer.parseInt(parts[i]);
		return values;
	}

	private void writeInts(String key, int[] values) {
		// Inverse of readInts: {3, 1, 4} becomes "3,1,4", and negative values keep their minus
		// sign, which parseInt reads back.
		StringBuilder text = new StringBuilder();
		for (int value : values)
			text.append(text.length() == 0 ? "" : ",").append(value);
		app().putPrefString(PREFIX + key, text.toString());
	}

	public void setAutoPlay(boolean autoPlay) {
		app().putPrefBoolean(PREFIX + "AutoPlay", autoPlay);
	}

	/** Server date of the last vocab sync (seconds). */
	public long getLastSyncDate() {
		// Kept as a long; setLastSyncDate writes the same key.
		return app().getPrefLong(PREFIX + "LastSyncDate");
	}

	public void setLastSyncDate(long date) {
		app().putPrefLong(PREFIX + "LastSyncDate", date);
	}

	public int getSortMode() {
		// Returned as stored; nothing in this class writes this key.
		return app().getPrefInt(PREFIX + "SortMode");
	}

	public boolean isShowEtymology() {
		return app().getPrefBoolean(PREFIX + "ShowEtymology");
	}

	public boolean isShowHanziTones() {
		return app().getPrefBoolean(PREFIX + "ShowHanziTones");
	}

	public boolean isShowPinyinTones() {
		return app().getPrefBoolean(PREFIX + "ShowPinyinTones");
	}

	/** Traditional characters (else simplified), as the TOCFL/HSK choice "Tocfl Trad Simp" sets. */
	public boolean isTraditional() {
		// Any non-zero stored value counts as traditional: 1 or 2 gives true, and only 0 gives
		// false.
		return getTocflTradSimp() != 0;
	}

	/** Sends a shared-library request (through the library screens' connection). */
	public data.HttpResponse sendRequest(String body, Object parent) {
		// Keeps no state of its own; forwards the body and parent to the object returned by
		// getGroupJoin and returns its response unchanged.
		return app.settings.AppSettings.getInstance().getGroupJoin().sendRequest(body, parent);
	}

	/** The label of the card editor's second extra-info row. */
	public String getExtraLabel() {
		String label = app().getPrefString(PREFIX + "ExtraLabel");
		// Falls back to the fixed label only when nothing is stored; a stored empty string is
		// returned as is.
		return label != null ? label : "Extra Info 2";
	}

	/** The lite edition is the limited one. */
	public boolean isLimited() {
		// A case-sensitive suffix test on the package name: a package name ending in "lite" gives
		// true, and one ending in "Lite" does not.
		return app().getPackageName().endsWith("lite");
	}

	public boolean isTocflTaiwan() {
		// Reads the TocflLocationExam key, which setTocflLocationExam writes.
		return app().getPrefBoolean(PREFIX + "TocflLocationExam");
	}

	public void setTocflLocationExam(boolean taiwan) {
		app().putPrefBoolean(PREFIX + "TocflLocationExam", taiwan);
	}

	public String getName() {
		String name = app().getPrefString(PREFIX + "Name");
		// Never returns null; a missing name becomes "".
		return name == null ? "" : name;
	}

	/** The number of card sides shown in the study screen (2 unless more are set). */
	public int sideCount() {
		// Values below 2, including 0 and negatives, read as 2; a stored 4 reads as 4.
		return Math.max(2, app().getPrefInt(PREFIX + "SideCount"));
	}

	public int animationType() {
		// Same key as getAnimationStyle and getFlipStyle; setFlipStyle changes all three.
		return app().getPrefInt(PREFIX + "FlipStyle");
	}

	public boolean autoCapitalize() {
		return app().getPrefBoolean(PREFIX + "AutoCapitalize");
	}

	public boolean autoCorrect() {
		return app().getPrefBoolean(PREFIX + "AutoCorrect");
	}

	public boolean autoFadeButtons() {
		return app().getPrefBoolean(PREFIX + "AutoFadeButtons");
	}

	public int getAnimationSpeed() {
		// Shares the FlipSpeed key with getFlipSpeed.
		return app().getPrefInt(PREFIX + "FlipSpeed");
	}

	public int getAnimationStyle() {
		return app().getPrefInt(PREFIX + "FlipStyle");
	}

	public boolean getAppend() {
		return app().getPrefBoolean(PREFIX + "Append");
	}

	public int getAutoShutOffMinutes() {
		// Reads AutoShutOff, which setAutoShutOff writes.
		return app().getPrefInt(PREFIX + "AutoShutOff");
	}

	public int getBackSide() {
		// Reads BackMode, which setBackMode writes, not a key named after this getter.
		return app().getPrefInt(PREFIX + "BackMode");
	}

	public boolean getBackupMedia() {
		return app().getPrefBoolean(PREFIX + "BackupMedia");
	}

	public String getDropboxEmail() {
		return app().getPrefString(PREFIX + "DropboxEmail");
	}

	public int getExportFormat() {
		return app().getPrefInt(PREFIX + "ExportFormat");
	}

	public boolean getExportMedia() {
		return app().getPrefBoolean(PREFIX + "ExportMedia");
	}

	public boolean getExportStats() {
		return app().getPrefBoolean(PREFIX + "ExportStats");
	}

	public int getExportTarget() {
		return app().getPrefInt(PREFIX + "ExportTarget");
	}

	public boolean getExportTts() {
		return app().getPrefBoolean(PREFIX + "ExportTts");
	}

	public int getFileFormat() {
		return app().getPrefInt(PREFIX + "FileFormat");
	}

	public int getFirstDayOfWeek() {
		return app().getPrefInt(PREFIX + "FirstDayOfWeek");
	}

	public int getFlipSpeed() {
		return app().getPrefInt(PREFIX + "FlipSpeed");
	}

	public int getFlipStyle() {
		return app().getPrefInt(PREFIX + "FlipStyle");
	}

	public int getFontSizeIndex() {
		return app().getPrefInt(PREFIX + "FontSizeIndex");
	}

	public int getFrontSide() {
		// Reads FrontMode, which setFrontMode writes.
		return app().getPrefInt(PREFIX + "FrontMode");
	}

	public String getGoogleEmail() {
		return app().getPrefString(PREFIX + "GoogleEmail");
	}

	public int getImportFormat() {
		return app().getPrefInt(PREFIX + "ImportFormat");
	}

	public int getInkWidth() {
		// Shares PenWidth with getPenWidth and setPenWidth.
		return app().getPrefInt(PREFIX + "PenWidth");
	}

	public int getLookupKey() {
		return app().getPrefInt(PREFIX + "LookupKey");
	}

	public int getMinDeckDueCards() {
		// Delegates, so it gets the same fallback of 5 when the stored count is 0.
		return getNotifyOneDeckDueCount();
	}

	public int getMinDueCards() {
		// Delegates, so it also gets the fallback of 5 for a stored 0.
		return getNotifyTotalDueCount();
	}

	public int getMinimumFontSize() {
		return app().getPrefInt(PREFIX + "MinimumFontSize");
	}

	/** The Notifications row's count (1 to 250); 5 until one is set. */
	public int getNotifyOneDeckDueCount() {
		int count = app().getPrefInt(PREFIX + "NotifyOneDeckDueCount");
		// A stored 0 is treated as not set, so writing 0 through setNotifyOneDeckDueCount reads
		// back as 5.
		return count == 0 ? 5 : count;
	}

	public int getNotifyTotalDueCount() {
		int count = app().getPrefInt(PREFIX + "NotifyTotalDueCount");
		// Same rule as the single-deck count: a stored 0 reads as 5.
		return count == 0 ? 5 : count;
	}

	public int getPaintBackground() {
		return app().getPrefInt(PREFIX + "PaintBackground");
	}

	public int getPenWidth() {
		return app().getPrefInt(PREFIX + "PenWidth");
	}

	public int getPlayButtonLocation() {
		// This getter and the two after it all read PlayButtonLocation and return the same value.
		return app().getPrefInt(PREFIX + "PlayButtonLocation");
	}

	public int getPlayButtonPosition() {
		return app().getPrefInt(PREFIX + "PlayButtonLocation");
	}

	public int getPlayButtonSide() {
		return app().getPrefInt(PREFIX + "PlayButtonLocation");
	}

	public boolean getQuizletPrivate() {
		return app().getPrefBoolean(PREFIX + "QuizletPrivate");
	}

	public boolean getRedownloadMedia() {
		return app().getPrefBoolean(PREFIX + "RedownloadMedia");
	}

	public boolean getShrinkPictures() {
		return app().getPrefBoolean(PREFIX + "ShrinkPictures");
	}

	public int getSlideSpeed() {
		return app().getPrefInt(PREFIX + "SlideSpeed");
	}

	public int getSlideStyle() {
		return app().getPrefInt(PREFIX + "SlideStyle");
	}

	public boolean getSortByDate() {
		return app().getPrefBoolean(PREFIX + "SortByDate");
	}

	public int getTocflTradSimp() {
		// Raw stored value; isTraditional reduces it to zero versus non-zero.
		return app().getPrefInt(PREFIX + "TocflTradSimp");
	}

	/** A capability of the data store: every edition's has it but a restricted one (dbInvalid) that says otherwise. */
	private boolean available(String key) {
		// When dbInvalid is false the store is not read and the result is true. When dbInvalid is
		// true, the stored boolean decides, e.g. "Pref.SupportsSound" for supportsSound.
		return !app.settings.AppSettings.getInstance().dbInvalid || app().getPrefBoolean(PREFIX + key);
	}

	/** Pictures on cards. */
	public boolean hasImages() {
		// Goes through available with the key "Images".
		return available("Images");
	}

	public boolean hasLowProfile() {
		return app().getPrefBoolean(PREFIX + "LowProfile");
	}

	/** Sounds on cards. */
	public boolean hasSound() {
		// Same result as supportsSound, so both follow the dbInvalid rule in available.
		return supportsSound();
	}

	public boolean hasStatusBarPadding() {
		return app().getPrefBoolean(PREFIX + "StatusBarPadding");
	}

	public boolean hideDeckCount() {
		// Shares DeckListHideSRCardCount with isDeckListHideSRCardCount and its setter.
		return app().getPrefBoolean(PREFIX + "DeckListHideSRCardCount");
	}

	public boolean hideInfoIcon() {
		// Shares HideMoreInfoIcon with isHideMoreInfoIcon and setHideMoreInfoIcon.
		return app().getPrefBoolean(PREFIX + "HideMoreInfoIcon");
	}

	public boolean hideNotesIcon() {
		return app().getPrefBoolean(PREFIX + "HideNotesIcon");
	}

	public boolean isActive() {
		// One of several readers of SyncOn, together with isSyncAvailable, isSyncEnabled, isSyncOn
		// and shouldSaveHistory; setActive, setSyncEnabled and setSyncOn all write it.
		return app().getPrefBoolean(PREFIX + "SyncOn");
	}

	public boolean isAddNewDecks() {
		return app().getPrefBoolean(PREFIX + "AddNewDecks");
	}

	/** The due-cards notification, turned on by the "Message Alerts" row. */
	public boolean isAlarmEnabled() {
		// Same result as isMessageAlerts; it does not read the Alarm key that isTimerOn reads.
		return isMessageAlerts();
	}

	public boolean isAutoCapitalize() {
		return app().getPrefBoolean(PREFIX + "AutoCapitalize");
	}

	public boolean isAutoCorrect() {
		return app().getPrefBoolean(PREFIX + "AutoCorrect");
	}

	public boolean isAutoFlip() {
		return app().getPrefBoolean(PREFIX + "AutoFlip");
	}

	public boolean isAutoHideEnabled() {
		return app().getPrefBoolean(PREFIX + "AutoHideEnabled");
	}

	public boolean isAutoPlay() {
		// isAutoPlay and isAutoPlaySound share the AutoPlay key, which setAutoPlay and
		// setAutoPlaySound both write.
		return app().getPrefBoolean(PREFIX + "AutoPlay");
	}

	public boolean isAutoPlaySound() {
		return app().getPrefBoolean(PREFIX + "AutoPlay");
	}

	public boolean isAutoSyncOff() {
		return app().getPrefBoolean(PREFIX + "AutoSyncOff");
	}

	public boolean isBadge() {
		return app().getPrefBoolean(PREFIX + "Badge");
	}

	public boolean isColorCharacters() {
		return app().getPrefBoolean(PREFIX + "ColorCharacters");
	}

	public boolean isColorEnabled() {
		return app().getPrefBoolean(PREFIX + "ColorEnabled");
	}

	public boolean isColorPinyin() {
		return app().getPrefBoolean(PREFIX + "ColorPinyin");
	}

	public boolean isCompact() {
		return app().getPrefBoolean(PREFIX + "Compact");
	}

	public boolean isCopyOnSelect() {
		// isCopyOnSelect and isCopyToPasteboard read the same CopyToPasteboard key.
		return app().getPrefBoolean(PREFIX + "CopyToPasteboard");
	}

	public boolean isCopyToPasteboard() {
		return app().getPrefBoolean(PREFIX + "CopyToPasteboard");
	}

	public boolean isDeckListHideSRCardCount() {
		return app().getPrefBoolean(PREFIX + "DeckListHideSRCardCount");
	}

	public boolean isDeckListShowCardCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowCardCount");
	}

	public boolean isDeckListShowComboCardCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowComboCardCount");
	}

	public boolean isDeckListShowComboDeckCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowComboDeckCount");
	}

	public boolean isDeckListShowFolderDeckCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowFolderDeckCount");
	}

	public boolean isDeckListShowGoalProgPerc() {
		return app().getPrefBoolean(PREFIX + "DeckListShowGoalProgPerc");
	}

	public boolean isDeckListShowSRDueCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowSRDueCount");
	}

	public boolean isDeckListShowSRNewCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowSRNewCount");
	}

	public boolean isDeckListShowSRProgPerc() {
		return app().getPrefBoolean(PREFIX + "DeckListShowSRProgPerc");
	}

	public boolean isDeckListShowSRProgScore() {
		return app().getPrefBoolean(PREFIX + "DeckListShowSRProgScore");
	}

	public boolean isDoubleTapDisabled() {
		return app().getPrefBoolean(PREFIX + "DoubleTapDisabled");
	}

	public boolean isDoubleTapMode() {
		return app().getPrefBoolean(PREFIX + "DoubleTapMode");
	}

	public boolean isExcludeSlideshowTime() {
		return app().getPrefBoolean(PREFIX + "ExcludeSlideshowTime");
	}

	public boolean isExportDatabase() {
		return app().getPrefBoolean(PREFIX + "ExportDatabase");
	}

	public boolean isExportNewDecks() {
		return app().getPrefBoolean(PREFIX + "ExportNewDecks");
	}

	public boolean isFlagIconEnabled() {
		// Shares ShowFlagIcon with isShowFlagIcon, showFlag, showFlags and setShowFlagIcon.
		return app().getPrefBoolean(PREFIX + "ShowFlagIcon");
	}

	public boolean isFlashCorrectWrong() {
		return app().getPrefBoolean(PREFIX + "FlashCorrectWrong");
	}

	public boolean isFlashTopIcons() {
		return app().getPrefBoolean(PREFIX + "FlashTopIcons");
	}

	public boolean isForceEnglish() {
		return app().getPrefBoolean(PREFIX + "ForceEnglish");
	}

	public boolean isFullSync() {
		return app().getPrefBoolean(PREFIX + "FullSync");
	}

	public boolean isHiddenIconsEnabled() {
		// Written by setEnableHiddenIcons, whose name differs from the key.
		return app().getPrefBoolean(PREFIX + "HiddenIconsEnabled");
	}

	public boolean isHideMoreInfoIcon() {
		return app().getPrefBoolean(PREFIX + "HideMoreInfoIcon");
	}

	public boolean isHideNotesIcon() {
		return app().getPrefBoolean(PREFIX + "HideNotesIcon");
	}

	public boolean isHoldToExitZoom() {
		return app().getPrefBoolean(PREFIX + "HoldToExitZoom");
	}

	public boolean isHoldToZoom() {
		return app().getPrefBoolean(PREFIX + "HoldToZoom");
	}

	public boolean isLandscape() {
		return app().getPrefBoolean(PREFIX + "Landscape");
	}

	public boolean isMessageAlerts() {
		return app().getPrefBoolean(PREFIX + "MessageAlerts");
	}

	public boolean isNoteHidden() {
		// Reads HideNotesIcon, like hideNotesIcon and isHideNotesIcon.
		return app().getPrefBoolean(PREFIX + "HideNotesIcon");
	}

	/** The paid edition, not this limited one. */
	public boolean isPaid() {
		// Simply the negation of the package-name test in isLimited.
		return !isLimited();
	}

	public boolean isPaidCheckEnabled() {
		return app().getPrefBoolean(PREFIX + "PaidCheckEnabled");
	}

	public boolean isPaintDoubleTapToClear() {
		return app().getPrefBoolean(PREFIX + "PaintDoubleTapToClear");
	}

	public boolean isPaintEraserHidden() {
		// Written by setPaintHideEraser.
		return app().getPrefBoolean(PREFIX + "PaintEraserHidden");
	}

	public boolean isPaintFullScreen() {
		return app().getPrefBoolean(PREFIX + "PaintFullScreen");
	}

	public boolean isPaintUndoHidden() {
		// Written by setPaintHideUndo.
		return app().getPrefBoolean(PREFIX + "PaintUndoHidden");
	}

	public boolean isReminderOn() {
		return app().getPrefBoolean(PREFIX + "ReminderOn");
	}

	public boolean isShowFlagIcon() {
		return app().getPrefBoolean(PREFIX + "ShowFlagIcon");
	}

	public boolean isShowIcons() {
		return app().getPrefBoolean(PREFIX + "ShowIcons");
	}

	public boolean isShowInColumns() {
		return app().getPrefBoolean(PREFIX + "ShowInColumns");
	}

	public boolean isShowStatistics() {
		return app().getPrefBoolean(PREFIX + "ShowStatistics");
	}

	public boolean isShowStatusBar() {
		return app().getPrefBoolean(PREFIX + "ShowStatusBar");
	}

	public boolean isShowSummaryScreen() {
		return app().getPrefBoolean(PREFIX + "ShowSummaryScreen");
	}

	public boolean isSimpleStatus() {
		return app().getPrefBoolean(PREFIX + "SimpleStatus");
	}

	public boolean isSlideRepeat() {
		// isSlideRepeat and isSlideShowRepeat read the same SlideShowRepeat key.
		return app().getPrefBoolean(PREFIX + "SlideShowRepeat");
	}

	public boolean isSlideShowRepeat() {
		return app().getPrefBoolean(PREFIX + "SlideShowRepeat");
	}

	public boolean isSortEnabled() {
		return app().getPrefBoolean(PREFIX + "SortEnabled");
	}

	public boolean isSpacedRepetition() {
		return app().getPrefBoolean(PREFIX + "SpacedRepetition");
	}

	public boolean isSpacedRepetitionAvailable() {
		return available("SpacedRepetitionAvailable");
	}

	public boolean isStatusBarShown() {
		// ShowStatusBar is also read by isShowStatusBar, showStatusBar and showsStatusBar.
		return app().getPrefBoolean(PREFIX + "ShowStatusBar");
	}

	public boolean isSwipeEnabled() {
		return app().getPrefBoolean(PREFIX + "SwipeEnabled");
	}

	public boolean isSyncAvailable() {
		return app().getPrefBoolean(PREFIX + "SyncOn");
	}

	public boolean isSyncEnabled() {
		return app().getPrefBoolean(PREFIX + "SyncOn");
	}

	public boolean isSyncNoticeEnabled() {
		return app().getPrefBoolean(PREFIX + "SyncNoticeEnabled");
	}

	public boolean isSyncOn() {
		return app().getPrefBoolean(PREFIX + "SyncOn");
	}

	public boolean isSyncPaused() {
		return app().getPrefBoolean(PREFIX + "SyncPaused");
	}

	public boolean isTagHidden() {
		return app().getPrefBoolean(PREFIX + "TagHidden");
	}

	public boolean isTimerOn() {
		// Reads the Alarm key, not a key named after timers.
		return app().getPrefBoolean(PREFIX + "Alarm");
	}

	public boolean isTimerPaused() {
		return app().getPrefBoolean(PREFIX + "TimerPaused");
	}

	public boolean isUnlocked() {
		return app().getPrefBoolean(PREFIX + "Unlocked");
	}

	public boolean isWideScreen() {
		return app().getPrefBoolean(PREFIX + "WideScreen");
	}

	public boolean isWifiOnly() {
		return app().getPrefBoolean(PREFIX + "WifiOnly");
	}

	public boolean isWifiOnlySync() {
		// isWifiOnly and isWifiOnlySync share WifiOnly, which setWifiOnly writes.
		return app().getPrefBoolean(PREFIX + "WifiOnly");
	}

	public boolean keepSystemBars() {
		return app().getPrefBoolean(PREFIX + "KeepSystemBars");
	}

	public void setActive(boolean value) {
		// Writes SyncOn, so it changes every SyncOn reader, including shouldSaveHistory.
		app().putPrefBoolean(PREFIX + "SyncOn", value);
	}

	public void setAddNewDecks(boolean value) {
		app().putPrefBoolean(PREFIX + "AddNewDecks", value);
	}

	public void setAppend(boolean value) {
		app().putPrefBoolean(PREFIX + "Append", value);
	}

	public void setAutoCapitalize(boolean value) {
		app().putPrefBoolean(PREFIX + "AutoCapitalize", value);
	}

	public void setAutoCorrect(boolean value) {
		app().putPrefBoolean(PREFIX + "AutoCorrect", value);
	}

	public void setAutoPlaySound(boolean value) {
		// Writes the same AutoPlay key as setAutoPlay.
		app().putPrefBoolean(PREFIX + "AutoPlay", value);
	}

	public void setAutoShutOff(int value) {
		// Writes AutoShutOff, read back by getAutoShutOffMinutes.
		app().putPrefInt(PREFIX + "AutoShutOff", value);
	}

	public void setBackMode(int value) {
		app().putPrefInt(PREFIX + "BackMode", value);
	}

	public void setBackupMedia(boolean value) {
		app().putPrefBoolean(PREFIX + "BackupMedia", value);
	}

	public void setBadge(boolean value) {
		app().putPrefBoolean(PREFIX + "Badge", value);
	}

	public void setColorCharacters(boolean value) {
		app().putPrefBoolean(PREFIX + "ColorCharacters", value);
	}

	public void setColorPinyin(boolean value) {
		app().putPrefBoolean(PREFIX + "ColorPinyin", value);
	}

	public void setCopyToPasteboard(boolean value) {
		app().putPrefBoolean(PREFIX + "CopyToPasteboard", value);
	}

	public void setDeckListHideSRCardCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListHideSRCardCount", value);
	}

	public void setDeckListShowCardCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowCardCount", value);
	}

	public void setDeckListShowComboCardCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowComboCardCount", value);
	}

	public void setDeckListShowComboDeckCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowComboDeckCount", value);
	}

	public void setDeckListShowFolderDeckCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowFolderDeckCount", value);
	}

	public void setDeckListShowGoalProgPerc(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowGoalProgPerc", value);
	}

	public void setDeckListShowSRDueCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowSRDueCount", value);
	}

	public void setDeckListShowSRNewCount(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowSRNewCount", value);
	}

	public void setDeckListShowSRProgPerc(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowSRProgPerc", value);
	}

	public void setDeckListShowSRProgScore(boolean value) {
		app().putPrefBoolean(PREFIX + "DeckListShowSRProgScore", value);
	}

	public void setDoubleTapDisabled(boolean value) {
		app().putPrefBoolean(PREFIX + "DoubleTapDisabled", value);
	}

	public void setEnableHiddenIcons(boolean value) {
		// Writes HiddenIconsEnabled, the key isHiddenIconsEnabled reads.
		app().putPrefBoolean(PREFIX + "HiddenIconsEnabled", value);
	}

	public void setExcludeSlideshowTime(boolean value) {
		app().putPrefBoolean(PREFIX + "ExcludeSlideshowTime", value);
	}

	public void setExportDatabase(boolean value) {
		app().putPrefBoolean(PREFIX + "ExportDatabase", value);
	}

	public void setExportFormat(int value) {
		app().putPrefInt(PREFIX + "ExportFormat", value);
	}

	public void setExportMedia(boolean value) {
		app().putPrefBoolean(PREFIX + "ExportMedia", value);
	}

	public void setExportNewDecks(boolean value) {
		app().putPrefBoolean(PREFIX + "ExportNewDecks", value);
	}

	public void setExportStats(boolean value) {
		app().putPrefBoolean(PREFIX + "ExportStats", value);
	}

	public void setExportTarget(int value) {
		app().putPrefInt(PREFIX + "ExportTarget", value);
	}

	public void setExportTts(boolean value) {
		app().putPrefBoolean(PREFIX + "ExportTts", value);
	}

	public void setFirstDayOfWeek(int value) {
		app().putPrefInt(PREFIX + "FirstDayOfWeek", value);
	}

	public void setFlashCorrectWrong(boolean value) {
		app().putPrefBoolean(PREFIX + "FlashCorrectWrong", value);
	}

	public void setFlashTopIcons(boolean value) {
		app().putPrefBoolean(PREFIX + "FlashTopIcons", value);
	}

	public void setFlipSpeed(int value) {
		app().putPrefInt(PREFIX + "FlipSpeed", value);
	}

	public void setFlipStyle(int value) {
		app().putPrefInt(PREFIX + "FlipStyle", value);
	}

	public void setFontSizeIndex(int value) {
		app().putPrefInt(PREFIX + "FontSizeIndex", value);
	}

	public void setForceEnglish(boolean value) {
		app().putPrefBoolean(PREFIX + "ForceEnglish", value);
	}

	public void setFrontMode(int value) {
		app().putPrefInt(PREFIX + "FrontMode", value);
	}

	public void setHideMoreInfoIcon(boolean value) {
		app().putPrefBoolean(PREFIX + "HideMoreInfoIcon", value);
	}

	public void setHideNotesIcon(boolean value) {
		app().putPrefBoolean(PREFIX + "HideNotesIcon", value);
	}

	public void setHoldToExitZoom(boolean value) {
		app().putPrefBoolean(PREFIX + "HoldToExitZoom", value);
	}

	public void setHoldToZoom(boolean value) {
		app().putPrefBoolean(PREFIX + "HoldToZoom", value);
	}

	public void setLargeButtons(boolean value) {
		app().putPrefBoolean(PREFIX + "LargeButtons", value);
	}

	public void setMessageAlerts(boolean value) {
		app().putPrefBoolean(PREFIX + "MessageAlerts", value);
	}

	public void setMinimumFontSize(int value) {
		app().putPrefInt(PREFIX + "MinimumFontSize", value);
	}

	public void setMobileSync(boolean value) {
		app().putPrefBoolean(PREFIX + "MobileSync", value);
	}

	public void setNotifyOneDeckDueCount(int value) {
		// Stored as given, but a 0 written here reads back as 5.
		app().putPrefInt(PREFIX + "NotifyOneDeckDueCount", value);
	}

	public void setNotifyTotalDueCount(int value) {
		app().putPrefInt(PREFIX + "NotifyTotalDueCount", value);
	}

	public void setPaintBackground(int value) {
		app().putPrefInt(PREFIX + "PaintBackground", value);
	}

	public void setPaintDoubleTapToClear(boolean value) {
		app().putPrefBoolean(PREFIX + "PaintDoubleTapToClear", value);
	}

	public void setPaintFullScreen(boolean value) {
		app().putPrefBoolean(PREFIX + "PaintFullScreen", value);
	}

	public void setPaintHideEraser(boolean value) {
		// Writes PaintEraserHidden, read by isPaintEraserHidden.
		app().putPrefBoolean(PREFIX + "PaintEraserHidden", value);
	}

	public void setPaintHideUndo(boolean value) {
		app().putPrefBoolean(PREFIX + "PaintUndoHidden", value);
	}

	public void setPenWidth(int value) {
		// Also changes getInkWidth, which reads the same PenWidth key.
		app().putPrefInt(PREFIX + "PenWidth", value);
	}

	public void setPlayButtonLocation(int value) {
		// One write changes all three play-button getters.
		app().putPrefInt(PREFIX + "PlayButtonLocation", value);
	}

	public void setQuizletPrivate(boolean value) {
		app().putPrefBoolean(PREFIX + "QuizletPrivate", value);
	}

	public void setRedownloadMedia(boolean value) {
		app().putPrefBoolean(PREFIX + "RedownloadMedia", value);
	}

	public void setReminderOn(boolean value) {
		app().putPrefBoolean(PREFIX + "ReminderOn", value);
	}

	public void setShowFlagIcon(boolean value) {
		app().putPrefBoolean(PREFIX + "ShowFlagIcon", value);
	}

	public void setShowIcons(boolean value) {
		app().putPrefBoolean(PREFIX + "ShowIcons", value);
	}

	public void setShowInColumns(boolean value) {
		app().putPrefBoolean(PREFIX + "ShowInColumns", value);
	}

	public void setShowStatistics(boolean value) {
		app().putPrefBoolean(PREFIX + "ShowStatistics", value);
	}

	public void setShowStatusBar(boolean value) {
		app().putPrefBoolean(PREFIX + "ShowStatusBar", value);
	}

	public void setShowSummaryScreen(boolean value) {
		app().putPrefBoolean(PREFIX + "ShowSummaryScreen", value);
	}

	public void setShrinkPictures(boolean value) {
		app().putPrefBoolean(PREFIX + "ShrinkPictures", value);
	}

	public void setSlideRepeat(boolean value) {
		// setSlideRepeat and setSlideShowRepeat write the same key.
		app().putPrefBoolean(PREFIX + "SlideShowRepeat", value);
	}

	public void setSlideShowRepeat(boolean value) {
		app().putPrefBoolean(PREFIX + "SlideShowRepeat", value);
	}

	public void setSlideSpeed(int value) {
		app().putPrefInt(PREFIX + "SlideSpeed", value);
	}

	public void setSlideStyle(int value) {
		app().putPrefInt(PREFIX + "SlideStyle", value);
	}

	public void setSortByDate(boolean value) {
		app().putPrefBoolean(PREFIX + "SortByDate", value);
	}

	public void setStarting(boolean value) {
		app().putPrefBoolean(PREFIX + "Starting", value);
	}

	public void setSyncEnabled(boolean value) {
		// setSyncEnabled and setSyncOn both write SyncOn, as setActive does.
		app().putPrefBoolean(PREFIX + "SyncOn", value);
	}

	public void setSyncOn(boolean value) {
		app().putPrefBoolean(PREFIX + "SyncOn", value);
	}

	public void setTapAreasEnabled(boolean value) {
		app().putPrefBoolean(PREFIX + "TapAreasEnabled", value);
	}

	public void setTapMode(int value) {
		app().putPrefInt(PREFIX + "TapMode", value);
	}

	public void setTextDirection(int value) {
		app().putPrefInt(PREFIX + "TextDirection", value);
	}

	public void setTocflTradSimp(int value) {
		// Changes isTraditional as well, since that method reads this key.
		app().putPrefInt(PREFIX + "TocflTradSimp", value);
	}

	public void setWifiOnly(boolean value) {
		app().putPrefBoolean(PREFIX + "WifiOnly", value);
	}

	public boolean shouldSaveHistory() {
		// Reads SyncOn, so it follows the sync switch rather than a key of its own.
		return app().getPrefBoolean(PREFIX + "SyncOn");
	}

	public boolean showCardCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowCardCount");
	}

	public boolean showComboCardCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowComboCardCount");
	}

	public boolean showComboDeckCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowComboDeckCount");
	}

	public boolean showCorrectCount() {
		return app().getPrefBoolean(PREFIX + "ShowCorrectCount");
	}

	public boolean showCounters() {
		return app().getPrefBoolean(PREFIX + "ShowCounters");
	}

	public boolean showDeckInfo() {
		return app().getPrefBoolean(PREFIX + "ShowDeckInfo");
	}

	public boolean showDueCount() {
		// Reads DeckListShowSRDueCount, as isDeckListShowSRDueCount does.
		return app().getPrefBoolean(PREFIX + "DeckListShowSRDueCount");
	}

	public boolean showFlag() {
		return app().getPrefBoolean(PREFIX + "ShowFlagIcon");
	}

	public boolean showFlags() {
		// showFlag and showFlags return the same ShowFlagIcon value.
		return app().getPrefBoolean(PREFIX + "ShowFlagIcon");
	}

	public boolean showFolderDecks() {
		return app().getPrefBoolean(PREFIX + "DeckListShowFolderDeckCount");
	}

	public boolean showHelp() {
		return app().getPrefBoolean(PREFIX + "ShowHelp");
	}

	public boolean showNewCount() {
		return app().getPrefBoolean(PREFIX + "DeckListShowSRNewCount");
	}

	public boolean showPercentCorrect() {
		return app().getPrefBoolean(PREFIX + "ShowPercentCorrect");
	}

	public boolean showPercentStat() {
		// Reads DeckListShowSRProgPerc, as isDeckListShowSRProgPerc does.
		return app().getPrefBoolean(PREFIX + "DeckListShowSRProgPerc");
	}

	public boolean showStatsButton() {
		// Shares ShowStatistics with isShowStatistics and setShowStatistics.
		return app().getPrefBoolean(PREFIX + "ShowStatistics");
	}

	public boolean showStatusBar() {
		return app().getPrefBoolean(PREFIX + "ShowStatusBar");
	}

	public boolean showsAllSides() {
		return app().getPrefBoolean(PREFIX + "ShowsAllSides");
	}

	public boolean showsStatusBar() {
		return app().getPrefBoolean(PREFIX + "ShowStatusBar");
	}

	/** The data store's capabilities below. */
	public boolean supportsAppTheme() {
		// Each supports method from here on passes its own key name to available, so each is true
		// whenever dbInvalid is false.
		return available("SupportsAppTheme");
	}

	public boolean supportsCardLayout() {
		return available("SupportsCardLayout");
	}

	public boolean supportsCardTheme() {
		return available("SupportsCardTheme");
	}

	public boolean supportsControl() {
		return available("SupportsControl");
	}

	public boolean supportsDrawing() {
		return available("SupportsDrawing");
	}

	public boolean supportsGlobalView() {
		return available("SupportsGlobalView");
	}

	public boolean supportsInterval() {
		return available("SupportsInterval");
	}

	public boolean supportsMultipleChoice() {
		return available("SupportsMultipleChoice");
	}

	public boolean supportsRepeatMissed() {
		return available("SupportsRepeatMissed");
	}

	public boolean supportsShowSideFirst() {
		return available("SupportsShowSideFirst");
	}

	public boolean supportsSound() {
		// hasSound returns this same value.
		return available("SupportsSound");
	}

	public boolean supportsSpelling() {
		return available("SupportsSpelling");
	}

	public boolean supportsTimers() {
		return available("SupportsTimers");
	}

	public boolean tapWhenFlipped() {
		return app().getPrefBoolean(PREFIX + "TapWhenFlipped");
	}

	/** The bottom buttons take the card theme's opacity. */
	public boolean useButtonAlpha() {
		// Follows the same dbInvalid rule in available as the supports methods.
		return available("UseButtonAlpha");
	}
}
