/*
 * Keeps one deck's study options as named text values, and answers any name that is not set from a
 * fixed table of defaults. The values are saved and restored as name=value lines through toString
 * and the text constructor, and copyFrom replaces them all at once. Every write goes through put
 * or putAt. These encode booleans as "1" or "0", keep newlines (and, for list slots, tabs) out of
 * the text, and set changed. Every read goes through getText and the typed parsers, which turn
 * unparsable text into 0 or false, and list options always read as 18 tab-separated slots. The
 * many public accessors map option names onto these stored keys, often several names to one key;
 * the session-aware ones first pick the leading config through lead.
 */
package app.card;

import java.util.HashMap;
import java.util.Map;

import app.util.ColorValue;

/**
 * The study options of one deck (or the defaults of new decks): named values kept as text, saved with the deck
 * through toString() and read back with the text constructor.
 */
public class DeckConfig {
	/** Per-side and per-field lists hold this many entries (9 sides, 18 fields). */
	private static final int SLOTS = 18;
	/**
	 * The options that have been set, keyed by option name. A value is never null, because put
	 * removes a key rather than storing null. A key that is present always wins over DEFAULTS,
	 * even when its text is empty. Only these entries go into toString, so defaults are not saved
	 * with a deck.
	 */
	private final HashMap<String, String> values = new HashMap<String, String>();
	/** Set by every put: the values changed since the deck last saved them (Deck2.save). */
	boolean changed;
	/** The values an option has until it is set: scheduling (hours and days), sessions, sound. */
	private static final HashMap<String, String> DEFAULTS = new HashMap<String, String>();
	static {
		// Read as pairs: each even index is an option name and the entry after it is that option's
		// text. The array must keep an even length, or the loop below reads one past the end. List
		// options such as PlayCounts hold tab-separated slots, so their default fills only the
		// first five of the 18 slots, and getInts reads the rest as 0.
		String[] pairs = {"CorrectIntervalFactor", "1.4", "StrongIntervalFactor", "2.2", "WrongIntervalFactor", "0.5",
				"EarlyCorrectFactor", "1.8", "MinimumInterval", "8",
				"FirstIntervalAfterCorrect", "20", "FirstIntervalAfterStrong", "3", "MaximumInterval", "365",
				"MaxIntervalAfterWrong", "6", "TargetInterval", "21", "NewToActiveAfter", "2", "MaxNewCards", "20",
				"TargetStreak", "3", "ReduceStreak", "15", "MaxOptions", "5", "QuizCardCount", "20", "MaxCardsInRound", "20",
				"PlayCounts", "1\t1\t1\t1\t1", "Volumes", "100\t100\t100\t100\t100", "ConfirmationVolume", "100",
				"RangeFrom", "1", "RangeTo", "100"};
		// DEFAULTS is never written into a deck's text, so editing a value here changes the option
		// of every deck that has not set that key itself.
		for (int i = 0; i < pairs.length; i += 2)
			DEFAULTS.put(pairs[i], pairs[i + 1]);
	}

	/**
	 * An empty config: every getter answers from DEFAULTS, or with "", 0 or false for keys that
	 * have no default.
	 */
	public DeckConfig() {
	}

	/**
	 * Parses the text that toString writes, one name=value pair per line. A null text leaves the
	 * config empty, the same as the no-argument constructor.
	 */
	public DeckConfig(String text) {
		if (text == null)
			return;
		// split drops trailing empty strings, so the final newline that toString writes does not
		// produce an extra line.
		for (String line : text.split("\n")) {
			// Only the first '=' splits the line, so a value may itself contain '='. For
			// "ConfirmationTheme=a=b" the key is ConfirmationTheme and the value is "a=b".
			int at = line.indexOf('=');
			// Lines with no '=' (at is -1) or with an empty name (at is 0) are skipped. If a name
			// appears twice, the last line's value is kept, because each put replaces the earlier
			// one.
			if (at > 0)
				values.put(line.substring(0, at), line.substring(at + 1));
		}
	}

	/**
	 * Writes each option that has been set as one name=value line ending in a newline, the format
	 * the text constructor reads back. HashMap gives no fixed order, so two saves of equal configs
	 * may list their lines differently; the reader does not depend on order.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// A value cannot break this line format, because put and putAt turn every newline into a
		// space before storing it.
		for (Map.Entry<String, String> e : values.entrySet())
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return text.toString();
	}

	/**
	 * Makes this config hold exactly the other's set options, and drops any of its own that the
	 * other lacks. The entries are copied into this object's own map, so later puts on either
	 * config do not show in the other. changed is left as it was.
	 */
	public void copyFrom(DeckConfig other) {
		values.clear();
		values.putAll(other.values);
	}

	/**
	 * Stores one option as text. A Boolean becomes "1" or "0", which getBool reads back as true or
	 * false. Anything else is stored as its toString, so 1.4f gives "1.4" and 30 gives "30". A
	 * null value removes the key, so the option falls back to its default.
	 */
	void put(String key, Object value) {
		// Set first, and even when the new value equals the old one, so any setter call marks the
		// config as needing a save.
		changed = true;
		if (value == null)
			values.remove(key);
		else
			values.put(key, value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString().replace("\n", " "));
	}

	/**
	 * Replaces one slot of a tab-separated list option and stores the whole list again. The
	 * current list comes from getTexts, so an unset key starts from its default: setVolume(2, 50)
	 * on the default Volumes stores "100\t100\t50\t100\t100" followed by 13 empty slots. After any
	 * putAt, the stored text holds 18 slots.
	 */
	void putAt(String key, int index, Object value) {
		changed = true;
		// getTexts returns a new array on each call, so writing into it here does not touch any
		// other caller's copy.
		String[] items = getTexts(key);
		// index must lie in 0..17, or the array write throws before anything is stored (changed is
		// already set by then). A null value clears the slot to "", which getInts reads as 0. Tabs
		// and newlines become spaces, so one value cannot spill into further slots or lines.
		items[index] = value == null ? "" : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString().replace("\t", " ").replace("\n", " ");
		// Joins all 18 slots with tabs through Android's TextUtils. Empty slots at the end are
		// kept as trailing tabs, which the split with limit -1 in getTexts reads back.
		values.put(key, android.text.TextUtils.join("\t", items));
	}

	/**
	 * The raw text of an option: the set value if the key is present, otherwise its default,
	 * otherwise "". Every numeric and list getter goes through here, so they all see the defaults
	 * too.
	 */
	String getText(String key) {
		// containsKey is checked rather than a null result, so a key stored with empty text still
		// hides its default.
		String v = values.containsKey(key) ? values.get(key) : DEFAULTS.get(key);
		return v == null ? "" : v;
	}

	/**
	 * Any text that is not a whole decimal int reads as 0: an unset key with no default, "", and
	 * "1.4" all give 0.
	 */
	int getInt(String key) {
		try {
			return Integer.parseInt(getText(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Uses the same fallback as getInt: missing or unparsable text gives 0. A stored float comes
	 * back from the text put wrote, for example "0.5" for WrongIntervalFactor.
	 */
	float getFloat(String key) {
		try {
			return Float.parseFloat(getText(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Works like getFloat but parses to a double, so the stored text "1.4" becomes the double 1.4.
	 */
	double getDouble(String key) {
		try {
			return Double.parseDouble(getText(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True for any nonzero int text, so both "1" and "2" are true. "0", "" and non-numeric text
	 * such as "true" are false, because getInt turns them into 0.
	 */
	boolean getBool(String key) {
		return getInt(key) != 0;
	}

	/**
	 * Splits a tab-separated list option into exactly SLOTS entries. Missing entries are padded
	 * with "" and entries past the 18th are dropped, so "a\t\tb" gives "a", "", "b" and 15 empty
	 * slots. Each call returns a new array that the caller may change.
	 */
	String[] getTexts(String key) {
		String[] items = new String[SLOTS];
		// The limit -1 keeps empty slots at the end of the text. Empty text takes the other branch
		// and yields no stored entries, where split would have given one empty entry. After
		// padding, both lead to 18 empty slots.
		String[] stored = getText(key).length() != 0 ? getText(key).split("\t", -1) : new String[0];
		for (int i = 0; i < SLOTS; i++)
			items[i] = i < stored.length ? stored[i] : "";
		return items;
	}

	/**
	 * The slots of getTexts as ints, with each empty or unparsable slot read as 0. The default
	 * PlayCounts reads as five 1s followed by thirteen 0s.
	 */
	int[] getInts(String key) {
		String[] items = getTexts(key);
		int[] numbers = new int[SLOTS];
		for (int i = 0; i < SLOTS; i++) {
			try {
				numbers[i] = Integer.parseInt(items[i]);
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
		return numbers;
	}

	/** The options that decide a study direction: a combo or session deck's own options lead over its members'. */
	private DeckConfig lead(Deck2 session) {
		// A null session, or a session whose config is this very object, leaves the choice with
		// this config; any other session's config decides instead. Only identity is compared, so
		// an equal but separate config still counts as a different one.
		return session == null || session.getConfig() == this ? this : session.getConfig();
	}

	/** The card order (0 ordered, 1 random, 2 short-term goal / Leitner, 3 spaced repetition), as the deck options set it. */
	public int getStudyMode() { return getCardOrder(); }
	/**
	 * The getters below read a stored key directly or forward to another getter, and several names
	 * often read the same key. Renaming a key string therefore means changing every accessor that
	 * uses it.
	 */
	public int getLevel() { return getInt("Level"); }
	public boolean isPaused() { return getBool("Paused"); }
	/**
	 * isPersistent and vibrates only forward to the AlarmForceWrong and AlarmVibrate getters, so
	 * they share those keys.
	 */
	public boolean isPersistent() { return isAlarmForceWrong(); }
	public boolean vibrates() { return isAlarmVibrate(); }
	public int getAutoFillIndex() { return getInt("AutoFillIndex"); }
	public void setAutoFillIndex(int value) { put("AutoFillIndex", value); }
	/**
	 * This lowercase-f pair reads and writes the same AutoFillIndex key as the two methods above.
	 */
	public int getAutofillIndex() { return getAutoFillIndex(); }
	public void setAutofillIndex(int value) { setAutoFillIndex(value); }
	public float getFrontPrimaryOrder() { return getFloat("FrontPrimaryOrder"); }
	public float getFrontSecondaryOrder() { return getFloat("FrontSecondaryOrder"); }
	public float getBackPrimaryOrder() { return getFloat("BackPrimaryOrder"); }
	public float getBackSecondaryOrder() { return getFloat("BackSecondaryOrder"); }
	/**
	 * Unlike the getters built on getText, this reads the map directly, so with no Email key set
	 * it returns null: there is no default and no fallback to "".
	 */
	public String getEmail() { return values.get("Email"); }
	public void setEmail(String value) { put("Email", value); }
	/**
	 * Reads the same Email key as getEmail, and likewise returns null when that key is unset.
	 */
	public String getFeedbackUrl() { return values.get("Email"); }
	/**
	 * The sound theme and volume forward to the ConfirmationTheme and ConfirmationVolume options;
	 * the volume reads 100 from DEFAULTS until it is set.
	 */
	public String getSoundTheme() { return getConfirmationTheme(); }
	public int getSoundVolume() { return getConfirmationVolume(); }
	/**
	 * The first side comes from ShowSideFirst, the same key that getSide, sideOrder,
	 * setShowSideFirst and setSideFirst use.
	 */
	public int getFrontSide() { return getShowSideFirst(); }
	public int getKind() { return getInt("Kind"); }
	/**
	 * Reads MaximumInterval, which is 365 until set.
	 */
	public int getMaxInterval() { return getMaximumInterval(); }
	public int getReviewSide() { return getInt("ReviewSide"); }
	public int getSearchIndex() { return getInt("SearchIndex"); }
	public void setAutoPlay(boolean value) { put("SoundAutoPlay", value); }
	/**
	 * setCardThemeId, setColorTheme and setCardTheme all write CardTheme, the key that
	 * getCardTheme, getCardThemeId and styleId read.
	 */
	public void setCardThemeId(int value) { put("CardTheme", value); }
	public void setCentered(boolean value) { put("Centered", value); }
	public void setColorTheme(int value) { put("CardTheme", value); }
	public void setFont(int value) { put("Font", value); }
	public void setOtherDeckIndex(int value) { put("OtherDeckIndex", value); }
	/**
	 * Per-side writes go through putAt, so side must be in 0..17, and the other slots of the list
	 * keep their values.
	 */
	public void setAlignment(int side, int value) { putAt("TextAligns", side, value); }
	public void setFontSizeAdjust(int side, int value) { putAt("FontSizeAdjust", side, value); }
	public void setTextMode(int side, int value) { putAt("TextModes", side, value); }
	// the spaced-repetition settings under the names the scheduler reads
	public float getAgainFactor() { return getWrongIntervalFactor(); }
	public float getShortGoodFactor() { return getEarlyCorrectFactor(); }
	public boolean isLateAdjust() { return isLateReviewAdjustment(); }
	/**
	 * The learning steps read NewToActiveAfter, which is 2 until set; getRequiredStreak reads the
	 * same key.
	 */
	public int getLearningSteps() { return getNewToActiveAfter(); }
	/**
	 * Until they are set, these four read 3 (FirstIntervalAfterStrong), 8 (MinimumInterval), 6
	 * (MaxIntervalAfterWrong) and 365 (MaximumInterval) from DEFAULTS.
	 */
	public int getNewIntervalDays() { return getFirstIntervalAfterStrong(); }
	public int getMinIntervalHours() { return getMinimumInterval(); }
	public int getMaxIntervalDays() { return getMaxIntervalAfterWrong(); }
	public int getMaxMasteredDays() { return getMaximumInterval(); }
	/**
	 * getStudySide reads this config's own StatDirection, while getCountSide lets a leading
	 * session config decide through lead.
	 */
	public int getStudySide() { return getStatDirection(); }
	public int getCountSide(Deck2 deck) { return getStatDirection(deck); }
	public int getBracketMode() { return getInt("BracketMode"); }
	public boolean isPlainText() { return isNoParseHtml(); }
	public boolean isAutoPreset() { return getBool("AutoPreset"); }
	public int getTagField() { return getInt("TagField"); }
	/** The Android voice choice of a side: type 99 with the voice's id. */
	public void setVoice(int side, String voiceId) {
		// Three putAt calls write the side's type, id and extra slots in turn; each call reads its
		// list afresh and sets changed. The extra slot is cleared to "", so no value from an
		// earlier voice choice stays beside the new id.
		putAt("VoiceTypes", side, 99);
		putAt("VoiceIds", side, voiceId);
		putAt("VoiceExtras", side, null);
	}
	/** The study modes of the Learn Mode screen: 1 spelling, 2 timed quiz (multiple choice with quiz), 3 multiple choice. */
	public boolean isStudyMode1() { return isSpelling(); }
	public boolean isStudyMode2() { return isQuiz(); }
	public boolean isStudyMode3() { return isMultipleChoice(); }
	/**
	 * These three give the same answer: the leading config's StatDirection, not clamped. getSide
	 * and getCardOrder(Deck2) pick their keys from the leading config in the same way.
	 */
	public int getStatDirection(Deck2 session) { return lead(session).getStatDirection(); }
	public int getDirection(Deck2 session) { return lead(session).getStatDirection(); }
	public int directionIndex(Deck2 session) { return lead(session).getStatDirection(); }
	public int getSide(Deck2 session) { return lead(session).getShowSideFirst(); }
	public int getCardOrder(Deck2 session) { return lead(session).getCardOrder(); }
	/** The statistics slot (0-3) the deck's cards use when studied through the given deck: its study direction. */
	public int indexOf(Deck2 parent) {
		// Clamps the direction into 0..3: a StatDirection of 5 gives 3 and -1 gives 0.
		// getColumnIndex below skips the clamp and returns the raw direction.
		return Math.max(0, Math.min(3, lead(parent).getStatDirection()));
	}
	/**
	 * These three are aliases of indexOf and are clamped the same way.
	 */
	public int getIndex(Deck2 parent) { return indexOf(parent); }
	public int getCardSetIndex(Deck2 parent) { return indexOf(parent); }
	public int getSideIndex(Deck2 parent) { return indexOf(parent); }
	public int getColumnIndex(Deck2 parent) { return lead(parent).getStatDirection(); }
	/**
	 * side indexes an array SLOTS long, so values outside 0..17 throw; a side that is not set
	 * gives "".
	 */
	public String getFontName(int side) { return getTexts("FontNames")[side]; }
	/**
	 * Returns 1 whenever the field's FieldLanguages slot holds any text, and 0 when it is empty,
	 * so the stored language text itself is not returned. field must be in 0..17.
	 */
	public int getFieldLanguage(int field) { return getFieldLanguages()[field] == null || getFieldLanguages()[field].length() == 0 ? 0 : 1; }
	public String getTitle(int side) { return getTexts("Titles")[side]; }
	public ColorValue getTextColor(int side) { return getColorValue(side); }
	/**
	 * The side's TextColor slot is passed to ColorValue.parse exactly as stored; getTextColor
	 * reads the same slot.
	 */
	public ColorValue getColorValue(int side) { return ColorValue.parse(getTexts("TextColor")[side]); }
	/**
	 * A null color clears the slot to "" through putAt. Otherwise the text from color.format is
	 * stored, with any tabs and newlines turned into spaces.
	 */
	public void setTextColor(ColorValue color, int side) { putAt("TextColor", side, color == null ? null : color.format()); }

	/**
	 * Each list getter returns 18 ints in a new array on every call.
	 */
	public int[] advancePercents() { return getInts("AdvancePercents"); }
	/**
	 * isSpellingMode already includes isSpelling, so this method, isTypeAnswer and isTypingMode
	 * are true exactly when the Spelling flag is on or SpellingMode is nonzero.
	 */
	public boolean allowsNext() { return isSpelling() || isSpellingMode(); }
	public boolean autoRatesTypedAnswers() { return getBool("AutoRatesTypedAnswers"); }
	/**
	 * autoReveal and isAlarm read the same Alarm flag, which setAlarm writes.
	 */
	public boolean autoReveal() { return getBool("Alarm"); }
	public int[] baseAdvanceDelays() { return getInts("BaseAdvanceDelays"); }
	public float gameRevealDelay() { return getFloat("GameRevealDelay"); }
	/**
	 * getCountdown and revealDelay also read AlarmDelay, and setAlarmDelay writes it. The key has
	 * no default, so it reads 0 until set.
	 */
	public float getAlarmDelay() { return getFloat("AlarmDelay"); }
	public int getAnswerAudioMode() { return getSpellPlayAnswer(); }
	public int getAnswerSide() { return getSpellAnswerText(); }
	/**
	 * The delays after sound come in two lists: percentages in SlideDelayAfterSoundPerc and
	 * seconds in SlideDelayAfterSoundSec.
	 */
	public int[] getAudioDelayPercents() { return getSlideDelayAfterSoundPerc(); }
	public int[] getAudioDelays() { return getSlideDelayAfterSoundSec(); }
	/**
	 * VoiceTypes is also read under the names getFieldVoices, getFieldOrders, getSideSoundTypes,
	 * getSideTypes, getSoundIndexes and getVoiceTypes; setVoice writes 99 into it. Slots that are
	 * not set read 0.
	 */
	public int[] getAudioSources() { return getInts("VoiceTypes"); }
	public int getBrowseSetting() { return getInt("BrowseSetting"); }
	public int[] getCardCounts() { return getInts("CardCounts"); }
	/**
	 * CardOrder is the key behind getStudyMode, getMode, getType, studyMode, getOrderMode and
	 * getLayoutType; setCardOrder and setStudyMode write it.
	 */
	public int getCardOrder() { return getInt("CardOrder"); }
	public int getCardTheme() { return getInt("CardTheme"); }
	public int getCardThemeId() { return getInt("CardTheme"); }
	public int getCardsBecomeNew() { return getInt("CardsBecomeNew"); }
	public int getConfirmationPlay() { return getInt("ConfirmationPlay"); }
	public String getConfirmationTheme() { return getText("ConfirmationTheme"); }
	public int getConfirmationVolume() { return getInt("ConfirmationVolume"); }
	/**
	 * Reads 1.4 until set, and getGoodFactor forwards here.
	 */
	public float getCorrectIntervalFactor() { return getFloat("CorrectIntervalFactor"); }
	public float getCountdown() { return getFloat("AlarmDelay"); }
	public int getDeckKind() { return getInt("DeckKind"); }
	public int getDeckType() { return getInt("DeckType"); }
	public int getDefaultLevel() { return getInt("DefaultLevel"); }
	public int[] getDrawingFlags() { return getInts("DrawingFlags"); }
	public int getDueCardsPriority() { return getInt("DueCardsPriority"); }
	public float getEarlyCorrectFactor() { return getFloat("EarlyCorrectFactor"); }
	/**
	 * Forwards to StrongIntervalFactor, which is 2.2 until set.
	 */
	public float getEasyFactor() { return getStrongIntervalFactor(); }
	public String getExcludedCriteria() { return getText("ExcludedCriteria"); }
	public String getFeedbackAddress() { return getText("FeedbackAddress"); }
	public String[] getFieldLanguages() { return getTexts("FieldLanguages"); }
	public int[] getFieldOrders() { return getFieldVoices(); }
	public int[] getFieldVoices() { return getInts("VoiceTypes"); }
	public int[] getFieldVolumes() { return getVolumes(); }
	public int getFirstIntervalAfterCorrect() { return getInt("FirstIntervalAfterCorrect"); }
	public int getFirstIntervalAfterStrong() { return getInt("FirstIntervalAfterStrong"); }
	/**
	 * The Criteria getters return display text built from the stored codes, not the codes
	 * themselves; the codes come from getFlaggedFilter, getStreakFilter and the other int getters.
	 */
	public String getFlaggedCriteria() { return getShowFlagged(); }
	public int getFlashGoalBars() { return getInt("FlashGoalBars"); }
	public int[] getFontSizes() { return getInts("FontSizes"); }
	public float getGameSpeed() { return getFloat("GameSpeed"); }
	public int getGoalMaxCardsInRound() { return getInt("GoalMaxCardsInRound"); }
	public int getGoalMinCardsInSet() { return getInt("GoalMinCardsInSet"); }
	public float getGoodFactor() { return getCorrectIntervalFactor(); }
	/**
	 * Forwards to FirstIntervalAfterCorrect, which is 20 until set.
	 */
	public int getGraduateIntervalHours() { return getFirstIntervalAfterCorrect(); }
	public int getIndex() { return getInt("Index"); }
	public String getIntervalCriteria() { return getShowInterval(); }
	public int getLanguage() { return getInt("Language"); }
	public String[] getLanguages() { return getTexts("Languages"); }
	/**
	 * getLayoutMode reads McQuestionHeight and getLayoutType reads CardOrder, so each one follows
	 * changes to that option.
	 */
	public int getLayoutMode() { return getMcQuestionHeight(); }
	public int getLayoutType() { return getOrderMode(); }
	public int getLimitOptionsToCategory() { return getInt("LimitOptionsToCategory"); }
	public int getLockMode() { return getInt("LockMode"); }
	public int[] getLookupCodes() { return getInts("LookupCodes"); }
	public int getMaxCards() { return getInt("MaxCards"); }
	public int getMaxCardsInRound() { return getInt("MaxCardsInRound"); }
	public int getMaxIntervalAfterWrong() { return getInt("MaxIntervalAfterWrong"); }
	/**
	 * MaxNewCards reads 20 until set; getNewBatchSize forwards here.
	 */
	public int getMaxNewCards() { return getInt("MaxNewCards"); }
	/**
	 * MaxOptions reads 5 until set; getOptionCount forwards here.
	 */
	public int getMaxOptions() { return getInt("MaxOptions"); }
	public int getMaximumInterval() { return getInt("MaximumInterval"); }
	public int getMcPlayAnswer() { return getInt("McPlayAnswer"); }
	public int getMcQuestionHeight() { return getInt("McQuestionHeight"); }
	public int getMcShowDetailAfter() { return getInt("McShowDetailAfter"); }
	/** The media names listed for the deck's cards. */
	public java.util.ArrayList<String> getMediaList() {
		// Builds a new list on each call from the MediaList slots. It keeps slot order and skips
		// empty slots, so it holds at most 18 names and is empty when the key is unset.
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		for (String name : getTexts("MediaList"))
			if (name.length() != 0)
				list.add(name);
		return list;
	}
	public int getMinimumInterval() { return getInt("MinimumInterval"); }
	/** The study mode (3: spaced repetition), as the deck options set it. */
	public int getMode() { return getStudyMode(); }
	public int getNewBatchSize() { return getMaxNewCards(); }
	public int getNewToActiveAfter() { return getInt("NewToActiveAfter"); }
	public int getOptionCount() { return getMaxOptions(); }
	public int getOrderMode() { return getInt("CardOrder"); }
	public int getOtherDeckIndex() { return getInt("OtherDeckIndex"); }
	/**
	 * The Other row uses the OtherInterval code with the OtherIntervalGreater flag; code 30 with
	 * the flag on gives "> 30 days".
	 */
	public String getOtherInterval() { return intervalChoice(getInt("OtherInterval"), isOtherIntervalAbove()); }
	public String getOtherIntervalCriteria() { return getOtherInterval(); }
	public int getOtherStatisticsSet() { return getInt("OtherStatisticsSet"); }
	public String getOtherStreak() { return streakChoice(getInt("OtherStreak"), isOtherStreakAbove()); }
	public String getOtherStreakCriteria() { return getOtherStreak(); }
	/** The Additional Streak / Interval row: the other set's Streak and Interval choices. */
	public String getOtherStreakInterval() { return getOtherStreak() + " / " + getOtherInterval(); }
	public int[] getPauseSeconds() { return getInts("PauseSeconds"); }
	public int[] getPlayCounts() { return getInts("PlayCounts"); }
	public int[] getPlayDelays() { return getInts("PlayDelays"); }
	/**
	 * getPlayMode reads SpellShowDetailAfter.
	 */
	public int getPlayMode() { return getSpellShowDetailAfter(); }
	public int getPostponeDueUntil() { return getInt("PostponeDueUntil"); }
	public int getQuizCardCount() { return getInt("QuizCardCount"); }
	public int getQuizTimeLimit() { return getInt("QuizTimeLimit"); }
	/**
	 * RangeFrom and RangeTo read 1 and 100 from DEFAULTS until set.
	 */
	public int getRangeFrom() { return getInt("RangeFrom"); }
	public int getRangeTo() { return getInt("RangeTo"); }
	/**
	 * ReduceStreak reads 15 until set.
	 */
	public int getReduceStreak() { return getInt("ReduceStreak"); }
	public int[] getRepeatDelays() { return getPlayDelays(); }
	public int getRequiredStreak() { return getNewToActiveAfter(); }
	public String getReviewCountCriteria() { return getShowReviewCount(); }
	public int getSchedulerType() { return getInt("SchedulerType"); }
	public int getSelectedCardCount() { return getInt("SelectedCardCount"); }
	/** The Flagged row's choice from the stored code (0 All, 1 Flagged Only, 2 Hide Flagged). */
	public String getShowFlagged() { return getFlaggedFilter() == 1 ? "Flagged Only" : getFlaggedFilter() == 2 ? "Hide Flagged" : "All"; }
	public int getFlaggedFilter() { return getInt("FlaggedFilter"); }
	public int getShowFooter() { return getInt("ShowFooter"); }
	public String getShowInterval() { return intervalChoice(getInt("ShowInterval"), isShowIntervalAbove()); }
	/** The Review Count row's choice from the stored code (0 All, 1 Hide Answered, 2 Answered Only, k "≥ k - 1"; "< k - 1" when Less is on). */
	public String getShowReviewCount() {
		int code = getInt("ShowReviewCount");
		// Codes from 3 upward display as code minus 1, so code 4 gives "≥ 3", or "< 3" when
		// ShowReviewCountLess is on, and code 3 gives "≥ 2".
		return code == 0 ? "All" : code == 1 ? "Hide Answered" : code == 2 ? "Answered Only" : (isShowReviewCountLess() ? "< " : "\u2265 ") + (code - 1);
	}
	public int getShowSideFirst() { return getInt("ShowSideFirst"); }
	public String getShowStreak() { return streakChoice(getStreakFilter(), isShowStreakAbove()); }
	/** A Streak row's choice from the stored code (0 All, 1 "= 0", n "≤ n - 1"; "> n - 1" when Greater is on). */
	private static String streakChoice(int code, boolean above) {
		// Code 1 gives "= 0" only when above is off; with above on, code 1 gives "> 0". Code 4
		// gives "≤ 3", or "> 3" when above is on.
		return code == 0 ? "All" : (above ? "> " : code == 1 ? "= " : "\u2264 ") + (code - 1);
	}
	/** An Interval row's choice from the stored code (0 All, 400 Pending / New, 401 Active, 402 "≤ Target", n "≤ n days"; "> …" when Greater is on). */
	private static String intervalChoice(int code, boolean above) {
		// Codes 400 and 401 ignore the above flag. Code 402 gives "≤ Target" or "> Target". Any
		// other code n gives "≤ n days", so 30 gives "≤ 30 days", or "> 30 days" when above is on.
		return code == 0 ? "All" : code == 400 ? "Pending / New" : code == 401 ? "Active" : (above ? "> " : "\u2264 ") + (code == 402 ? "Target" : code + " days");
	}
	/**
	 * The code of the main Streak row; getShowStreak pairs it with ShowStreakGreater.
	 */
	public int getStreakFilter() { return getInt("StreakFilter"); }
	/**
	 * getSideDurations, getSlideshowDelays and sideDurations read the same SlideshowDelays list
	 * that setSlideshowDelay writes.
	 */
	public int[] getSideDurations() { return getInts("SlideshowDelays"); }
	public int[] getSideModes() { return getInts("SideModes"); }
	public int[] getSideSoundTypes() { return getInts("VoiceTypes"); }
	public int[] getSideTypes() { return getAudioSources(); }
	public int getSidesShown() { return getInt("SidesShown"); }
	public int[] getSlideDelayAfterSoundPerc() { return getInts("SlideDelayAfterSoundPerc"); }
	public int[] getSlideDelayAfterSoundSec() { return getInts("SlideDelayAfterSoundSec"); }
	public int[] getSlideshowDelays() { return getInts("SlideshowDelays"); }
	/**
	 * getSortOrder reads McPlayAnswer, the same key as getMcPlayAnswer.
	 */
	public int getSortOrder() { return getMcPlayAnswer(); }
	public int[] getSoundIndexes() { return getInts("VoiceTypes"); }
	/**
	 * Speeds is read by getSpeechRates, getSpeeds and getTtsSpeeds, and written one slot at a time
	 * through setSpeed and setTtsSpeed.
	 */
	public int[] getSpeechRates() { return getInts("Speeds"); }
	/**
	 * getSpeed reads a single Speed value, a key separate from the Speeds list.
	 */
	public int getSpeed() { return getInt("Speed"); }
	public float getSpeedCountdown() { return getGameSpeed(); }
	public int[] getSpeeds() { return getInts("Speeds"); }
	public int getSpellAnswerText() { return getInt("SpellAnswerText"); }
	public int getSpellPlayAnswer() { return getInt("SpellPlayAnswer"); }
	public int getSpellShowDetailAfter() { return getInt("SpellShowDetailAfter"); }
	public int getSpellingMode() { return getInt("SpellingMode"); }
	public int getSrRepeatMissed() { return getInt("SrRepeatMissed"); }
	public int getStatDirection() { return getInt("StatDirection"); }
	public int getStatusIndex() { return getInt("StatusIndex"); }
	public String getStreakCriteria() { return getShowStreak(); }
	public String getStreakIntervalSummary() { return getText("StreakIntervalSummary"); }
	public float getStrongIntervalFactor() { return getFloat("StrongIntervalFactor"); }
	public int getStyle() { return getInt("Style"); }
	public int getTargetInterval() { return getInt("TargetInterval"); }
	public int getTargetStreak() { return getInt("TargetStreak"); }
	public int[] getTextAligns() { return getInts("TextAligns"); }
	public int getTimeLimit() { return getQuizTimeLimit(); }
	public float getTimerHideQuestion1() { return getFloat("TimerHideQuestion1"); }
	public float getTimerHideQuestion2() { return getFloat("TimerHideQuestion2"); }
	public float getTimerMcHideAnswers1() { return getFloat("TimerMcHideAnswers1"); }
	public float getTimerMcHideAnswers2() { return getFloat("TimerMcHideAnswers2"); }
	/**
	 * Reads the map directly, like getEmail, so it returns null when ToneText is unset.
	 */
	public String getToneText() { return values.get("ToneText"); }
	public int getTtsAlternateText() { return getInt("TtsAlternateText"); }
	public float getTtsPauseNewline() { return getFloat("TtsPauseNewline"); }
	public float getTtsPausePeriod() { return getFloat("TtsPausePeriod"); }
	public float getTtsPauseTwoSpace() { return getFloat("TtsPauseTwoSpace"); }
	/**
	 * getTtsSettings and getVoiceIds return the same VoiceIds slots.
	 */
	public String[] getTtsSettings() { return getTexts("VoiceIds"); }
	public int[] getTtsSpeeds() { return getInts("Speeds"); }
	public int getType() { return getCardOrder(); }
	public String[] getVoiceExtras() { return getTexts("VoiceExtras"); }
	public String[] getVoiceIds() { return getTexts("VoiceIds"); }
	public String[] getVoiceNames() { return getTexts("VoiceNames"); }
	public int[] getVoiceTypes() { return getInts("VoiceTypes"); }
	public int[] getVolumePercents() { return getVolumes(); }
	public int[] getVolumes() { return getInts("Volumes"); }
	public float getWrongIntervalFactor() { return getFloat("WrongIntervalFactor"); }
	public boolean hasAnswerSide() { return getBool("AnswerSide"); }
	public boolean hasCustomTextColors() { return getBool("CustomTextColors"); }
	public boolean hasInlineStats() { return getBool("InlineStats"); }
	/**
	 * hasMultipleAnswers reads SpellMultipleCorrect, while hasWrongAnswers reads the
	 * MultipleChoice flag.
	 */
	public boolean hasMultipleAnswers() { return isSpellMultipleCorrect(); }
	public boolean hasSound() { return getBool("Sound"); }
	public boolean hasTimeLimit() { return getBool("TimeLimitOn"); }
	public boolean hasWrongAnswers() { return isMultipleChoice(); }
	public boolean hidesCounts() { return getBool("HidesCounts"); }
	public boolean isAdvancedLayout() { return getBool("AdvancedLayout"); }
	public boolean isAlarm() { return getBool("Alarm"); }
	public boolean isAlarmForceWrong() { return getBool("AlarmForceWrong"); }
	public boolean isAlarmShowBar() { return getBool("AlarmShowBar"); }
	public boolean isAlarmVibrate() { return getBool("AlarmVibrate"); }
	public boolean isAudioOnly() { return getBool("AudioOnly"); }
	public boolean isAutoPlay() { return getBool("SoundAutoPlay"); }
	public boolean isAutoSync() { return getBool("AutoSync"); }
	public boolean isBrowseOnly() { return getBool("BrowseOnly"); }
	/**
	 * isCaseSensitive forwards to the SpellCaseSensitive flag.
	 */
	public boolean isCaseSensitive() { return isSpellCaseSensitive(); }
	public boolean isCorrectVisible() { return getBool("CorrectVisible"); }
	public boolean isCustomInOrder() { return getBool("CustomInOrder"); }
	/**
	 * isDirectAnswer reads the NextCardAfterWrong flag.
	 */
	public boolean isDirectAnswer() { return isNextCardAfterWrong(); }
	public boolean isFiltered() { return getBool("Filtered"); }
	public boolean isFixedFade() { return getBool("FixedFade"); }
	public boolean isFlagged() { return getBool("Flagged"); }
	public boolean isGoalNewCardsRandom() { return getBool("GoalNewCardsRandom"); }
	public boolean isGoalShowIntro() { return getBool("GoalShowIntro"); }
	/**
	 * isGrouped forwards to StatsAllDirections.
	 */
	public boolean isGrouped() { return isStatsAllDirections(); }
	public boolean isHideCounter() { return getBool("HideCounter"); }
	public boolean isIgnoreCustomChoices() { return getBool("IgnoreCustomChoices"); }
	public boolean isKnownOnly() { return getBool("KnownOnly"); }
	public boolean isLateReviewAdjustment() { return getBool("LateReviewAdjustment"); }
	public boolean isLimited() { return getBool("Limited"); }
	public boolean isLinked() { return getBool("Linked"); }
	public boolean isLocked() { return getBool("Locked"); }
	public boolean isMathJax() { return getBool("MathJax"); }
	public boolean isMemorizeMode() { return getBool("MemorizeMode"); }
	public boolean isMultipleChoice() { return getBool("MultipleChoice"); }
	public boolean isNextCardAfterWrong() { return getBool("NextCardAfterWrong"); }
	public boolean isNoParseHtml() { return getBool("NoParseHtml"); }
	public boolean isNotifyDisabled() { return getBool("NotifyDisabled"); }
	/**
	 * Each Above/Greater or Below/Less pair reads one key. The Above names supply the flag that
	 * streakChoice and intervalChoice receive.
	 */
	public boolean isOtherIntervalAbove() { return getBool("OtherIntervalGreater"); }
	public boolean isOtherIntervalGreater() { return getBool("OtherIntervalGreater"); }
	public boolean isOtherStreakAbove() { return getBool("OtherStreakGreater"); }
	public boolean isOtherStreakGreater() { return getBool("OtherStreakGreater"); }
	/**
	 * isPauseOnTap and isSoundAllowPause share the SoundAllowPause key.
	 */
	public boolean isPauseOnTap() { return getBool("SoundAllowPause"); }
	public boolean isQuiz() { return getBool("Quiz"); }
	public boolean isQuizActive() { return getBool("QuizActive"); }
	public boolean isQuizFeedbackOff() { return getBool("QuizFeedbackOff"); }
	/**
	 * isQuiz and isQuizMode read the same Quiz flag.
	 */
	public boolean isQuizMode() { return getBool("Quiz"); }
	public boolean isQuizPauseOff() { return getBool("QuizPauseOff"); }
	public boolean isRandom() { return getBool("Random"); }
	public boolean isRandomOrder() { return getBool("RandomOrder"); }
	public boolean isRangeApplyAfter() { return getBool("RangeApplyAfter"); }
	public boolean isRangeEnabled() { return getBool("RangeEnabled"); }
	public boolean isRatingOn() { return getBool("RatingOn"); }
	public boolean isReadOnly() { return getBool("ReadOnly"); }
	public boolean isRemoveAfterReachGoal() { return getBool("RemoveAfterReachGoal"); }
	public boolean isRepeatMissed() { return getBool("RepeatMissed"); }
	public boolean isRetired() { return getBool("Retired"); }
	public boolean isReview() { return getBool("Review"); }
	public boolean isReviewMode() { return getBool("ReviewMode"); }
	public boolean isSelfGraded() { return getBool("SelfGraded"); }
	public boolean isShared() { return getBool("Shared"); }
	public boolean isShowAll() { return getBool("ShowAll"); }
	public boolean isShowIntervalAbove() { return getBool("ShowIntervalGreater"); }
	public boolean isShowIntervalGreater() { return getBool("ShowIntervalGreater"); }
	public boolean isShowReviewCountBelow() { return getBool("ShowReviewCountLess"); }
	public boolean isShowReviewCountLess() { return getBool("ShowReviewCountLess"); }
	public boolean isShowStreakAbove() { return getBool("ShowStreakGreater"); }
	public boolean isShowStreakGreater() { return getBool("ShowStreakGreater"); }
	public boolean isSideEnabled() { return getBool("SideEnabled"); }
	public boolean isSkipped() { return getBool("Skipped"); }
	/**
	 * isSmartDeck forwards to AdvancedLayout.
	 */
	public boolean isSmartDeck() { return isAdvancedLayout(); }
	public boolean isSoundAllowPause() { return getBool("SoundAllowPause"); }
	public boolean isSoundAutoPlay() { return getBool("SoundAutoPlay"); }
	public boolean isSpacedRepetition() { return getBool("SpacedRepetition"); }
	public boolean isSpellCaseSensitive() { return getBool("SpellCaseSensitive"); }
	/**
	 * Returns the SpellKeepAnswerAfterWrong flag, which setSpellKeepAnswerAfterWrong writes;
	 * keepTypedAnswer forwards here.
	 */
	public boolean isSpellClearAnswerAfterWrongOff() { return getBool("SpellKeepAnswerAfterWrong"); }
	public boolean isSpellIgnoreDiacritics() { return getBool("SpellIgnoreDiacritics"); }
	public boolean isSpellIgnorePunctuation() { return getBool("SpellIgnorePunctuation"); }
	public boolean isSpellMultipleCorrect() { return getBool("SpellMultipleCorrect"); }
	public boolean isSpellShowCharCount() { return getBool("SpellShowCharCount"); }
	public boolean isSpelling() { return getBool("Spelling"); }
	public boolean isSpellingEnabled() { return getBool("SpellingEnabled"); }
	/**
	 * True when the Spelling flag is set or SpellingMode holds any nonzero int.
	 */
	public boolean isSpellingMode() { return isSpelling() || getSpellingMode() != 0; }
	public boolean isSplit() { return getBool("Split"); }
	public boolean isStatsAllDirections() { return getBool("StatsAllDirections"); }
	public boolean isTestMode() { return getBool("TestMode"); }
	public boolean isTextVerticalAlignTop() { return getBool("TextVerticalAlignTop"); }
	public boolean isTimeUnlimited() { return getBool("TimeUnlimited"); }
	public boolean isTimerDisabled() { return getBool("TimerDisabled"); }
	public boolean isTimerWaitForSound1() { return getBool("TimerWaitForSound1"); }
	public boolean isTimerWaitForSound2() { return getBool("TimerWaitForSound2"); }
	public boolean isTtsIgnoreTextInParen() { return getBool("TtsIgnoreTextInParen"); }
	public boolean isTypeAnswer() { return isSpelling() || isSpellingMode(); }
	public boolean isTypingMode() { return isSpelling() || isSpellingMode(); }
	public boolean keepTypedAnswer() { return isSpellClearAnswerAfterWrongOff(); }
	public boolean keepsOwnLayout() { return getBool("KeepsOwnLayout"); }
	public int labelMode() { return getInt("LabelMode"); }
	/**
	 * maxStreak forwards to TargetStreak, which is 3 until set.
	 */
	public int maxStreak() { return getTargetStreak(); }
	public int mode() { return getInt("Mode"); }
	public int[] repeatDelays() { return getPlayDelays(); }
	public boolean restartable() { return getBool("Restartable"); }
	public float revealDelay() { return getFloat("AlarmDelay"); }
	/**
	 * Each setter stores its value through put and so marks the config changed. A value is read
	 * back only by getters that use the same key string.
	 */
	public void setAdvancedLayout(boolean value) { put("AdvancedLayout", value); }
	public void setAlarm(boolean value) { put("Alarm", value); }
	public void setAlarmDelay(float value) { put("AlarmDelay", value); }
	public void setAlarmForceWrong(boolean value) { put("AlarmForceWrong", value); }
	public void setAlarmShowBar(boolean value) { put("AlarmShowBar", value); }
	public void setAlarmVibrate(boolean value) { put("AlarmVibrate", value); }
	public void setAnswerVisible(boolean value) { put("AnswerVisible", value); }
	/**
	 * setStudyMode writes this same CardOrder key.
	 */
	public void setCardOrder(int value) { put("CardOrder", value); }
	public void setCardTheme(int value) { put("CardTheme", value); }
	public void setCardsBecomeNew(int value) { put("CardsBecomeNew", value); }
	public void setConfirmationPlay(int value) { put("ConfirmationPlay", value); }
	public void setConfirmationTheme(String value) { put("ConfirmationTheme", value); }
	public void setConfirmationVolume(int value) { put("ConfirmationVolume", value); }
	public void setCorrectIntervalFactor(float value) { put("CorrectIntervalFactor", value); }
	public void setCustomInOrder(boolean value) { put("CustomInOrder", value); }
	public void setCustomTextColors(boolean value) { put("CustomTextColors", value); }
	public void setDefaultDrawing(boolean value) { put("DrawingDefault", value); }
	/**
	 * Per-index setters go through putAt: index must be in 0..17, and the other slots keep their
	 * values.
	 */
	public void setDrawing(int index, int value) { putAt("DrawingFlags", index, value); }
	public void setDueCardsPriority(int value) { put("DueCardsPriority", value); }
	public void setEarlyCorrectFactor(float value) { put("EarlyCorrectFactor", value); }
	public void setFirstIntervalAfterCorrect(int value) { put("FirstIntervalAfterCorrect", value); }
	public void setFirstIntervalAfterStrong(int value) { put("FirstIntervalAfterStrong", value); }
	public void setFlashGoalBars(int value) { put("FlashGoalBars", value); }
	public void setFontName(String value, int index) { putAt("FontNames", index, value); }
	public void setFontSize(int index, int value) { putAt("FontSizes", index, value); }
	public void setGameSpeed(float value) { put("GameSpeed", value); }
	public void setGoalMaxCardsInRound(int value) { put("GoalMaxCardsInRound", value); }
	public void setGoalMinCardsInSet(int value) { put("GoalMinCardsInSet", value); }
	public void setGoalNewCardsRandom(boolean value) { put("GoalNewCardsRandom", value); }
	public void setGoalShowIntro(boolean value) { put("GoalShowIntro", value); }
	public void setIgnoreCustomChoices(boolean value) { put("IgnoreCustomChoices", value); }
	/**
	 * setIncludeFinished writes RemoveAfterReachGoal by calling its setter.
	 */
	public void setIncludeFinished(boolean value) { setRemoveAfterReachGoal(value); }
	/**
	 * The filter codes follow the tables in streakChoice, intervalChoice and getShowReviewCount,
	 * so setIntervalFilter(402) shows as "≤ Target".
	 */
	public void setIntervalFilter(int value) { put("ShowInterval", value); }
	public void setIntervalGreater(boolean value) { put("ShowIntervalGreater", value); }
	public void setKnown(boolean value) { put("Known", value); }
	public void setLanguage(int index, String value) { putAt("Languages", index, value); }
	public void setLateReviewAdjustment(boolean value) { put("LateReviewAdjustment", value); }
	public void setLimitOptionsToCategory(int value) { put("LimitOptionsToCategory", value); }
	public void setLookupCode(int index, int value) { putAt("LookupCodes", index, value); }
	public void setMathJax(boolean value) { put("MathJax", value); }
	public void setMaxCards(int value) { put("MaxCards", value); }
	public void setMaxCardsInRound(int value) { put("MaxCardsInRound", value); }
	public void setMaxIntervalAfterWrong(int value) { put("MaxIntervalAfterWrong", value); }
	public void setMaxNewCards(int value) { put("MaxNewCards", value); }
	public void setMaxOptions(int value) { put("MaxOptions", value); }
	public void setMaximumInterval(int value) { put("MaximumInterval", value); }
	public void setMcPlayAnswer(int value) { put("McPlayAnswer", value); }
	public void setMcQuestionHeight(int value) { put("McQuestionHeight", value); }
	public void setMcShowDetailAfter(int value) { put("McShowDetailAfter", value); }
	public void setMinimumInterval(int value) { put("MinimumInterval", value); }
	public void setMultipleChoice(boolean value) { put("MultipleChoice", value); }
	public void setNewToActiveAfter(int value) { put("NewToActiveAfter", value); }
	public void setNextCardAfterWrong(boolean value) { put("NextCardAfterWrong", value); }
	public void setNoParseHtml(boolean value) { put("NoParseHtml", value); }
	/**
	 * setNotifyOff writes NotifyDisabled, which isNotifyDisabled reads.
	 */
	public void setNotifyOff(boolean value) { put("NotifyDisabled", value); }
	public void setOtherIntervalFilter(int value) { put("OtherInterval", value); }
	public void setOtherIntervalGreater(boolean value) { put("OtherIntervalGreater", value); }
	public void setOtherStatisticsSet(int value) { put("OtherStatisticsSet", value); }
	public void setOtherStreakFilter(int value) { put("OtherStreak", value); }
	public void setOtherStreakGreater(boolean value) { put("OtherStreakGreater", value); }
	public void setOwnOptions(boolean value) { put("OwnOptions", value); }
	public void setPlayCount(int index, int value) { putAt("PlayCounts", index, value); }
	public void setPlayDelay(int index, int value) { putAt("PlayDelays", index, value); }
	public void setPostponeDueUntil(int value) { put("PostponeDueUntil", value); }
	public void setQuiz(boolean value) { put("Quiz", value); }
	public void setQuizCardCount(int value) { put("QuizCardCount", value); }
	/**
	 * Both names write the QuizFeedbackOff key.
	 */
	public void setQuizFeedbackDisabled(boolean value) { put("QuizFeedbackOff", value); }
	public void setQuizFeedbackOff(boolean value) { put("QuizFeedbackOff", value); }
	/**
	 * Both names write the QuizPauseOff key.
	 */
	public void setQuizPauseDisabled(boolean value) { put("QuizPauseOff", value); }
	public void setQuizPauseOff(boolean value) { put("QuizPauseOff", value); }
	public void setQuizTimeLimit(int value) { put("QuizTimeLimit", value); }
	public void setRandom(boolean value) { put("Random", value); }
	public void setRangeApplyAfter(boolean value) { put("RangeApplyAfter", value); }
	public void setRangeEnabled(boolean value) { put("RangeEnabled", value); }
	public void setRangeFrom(int value) { put("RangeFrom", value); }
	public void setRangeTo(int value) { put("RangeTo", value); }
	public void setReduceStreak(int value) { put("ReduceStreak", value); }
	public void setRemoveAfterReachGoal(boolean value) { put("RemoveAfterReachGoal", value); }
	public void setRepeatMissed(boolean value) { put("RepeatMissed", value); }
	public void setReviewCountFilter(int value) { put("ShowReviewCount", value); }
	public void setReviewCountLess(boolean value) { put("ShowReviewCountLess", value); }
	public void setShowFooter(int value) { put("ShowFooter", value); }
	/**
	 * setShowSideFirst and setSideFirst write the same key.
	 */
	public void setShowSideFirst(int value) { put("ShowSideFirst", value); }
	public void setSideFirst(int value) { put("ShowSideFirst", value); }
	public void setSideResult(int index, int value) { putAt("SideResults", index, value); }
	public void setSlideDelayAfterSoundPerc(int index, int value) { putAt("SlideDelayAfterSoundPerc", index, value); }
	public void setSlideDelayAfterSoundSec(int index, int value) { putAt("SlideDelayAfterSoundSec", index, value); }
	public void setSlideshowDelay(int index, int value) { putAt("SlideshowDelays", index, value); }
	public void setSoundAllowPause(boolean value) { put("SoundAllowPause", value); }
	public void setSoundAutoPlay(boolean value) { put("SoundAutoPlay", value); }
	public void setSpeed(int index, int value) { putAt("Speeds", index, value); }
	public void setSpellAnswerText(int value) { put("SpellAnswerText", value); }
	public void setSpellCaseSensitive(boolean value) { put("SpellCaseSensitive", value); }
	public void setSpellIgnoreDiacritics(boolean value) { put("SpellIgnoreDiacritics", value); }
	public void setSpellIgnorePunctuation(boolean value) { put("SpellIgnorePunctuation", value); }
	public void setSpellKeepAnswerAfterWrong(boolean value) { put("SpellKeepAnswerAfterWrong", value); }
	public void setSpellMultipleCorrect(boolean value) { put("SpellMultipleCorrect", value); }
	public void setSpellPlayAnswer(int value) { put("SpellPlayAnswer", value); }
	public void setSpellShowCharCount(boolean value) { put("SpellShowCharCount", value); }
	public void setSpellShowDetailAfter(int value) { put("SpellShowDetailAfter", value); }
	public void setSpelling(boolean value) { put("Spelling", value); }
	public void setSpellingEnabled(boolean value) { put("SpellingEnabled", value); }
	public void setSpellingMode(int value) { put("SpellingMode", value); }
	public void setSrRepeatMissed(int value) { put("SrRepeatMissed", value); }
	public void setStatDirection(int value) { put("StatDirection", value); }
	public void setStatsAllDirections(boolean value) { put("StatsAllDirections", value); }
	public void setStreakGreater(boolean value) { put("ShowStreakGreater", value); }
	public void setStrongIntervalFactor(float value) { put("StrongIntervalFactor", value); }
	/**
	 * Writes CardOrder, so getStudyMode returns the value set here.
	 */
	public void setStudyMode(int value) { setCardOrder(value); }
	public void setTargetInterval(int value) { put("TargetInterval", value); }
	public void setTargetStreak(int value) { put("TargetStreak", value); }
	public void setTextAlign(int index, int value) { putAt("TextAligns", index, value); }
	/**
	 * setTextAlignTop writes TextVerticalAlignTop, which isTextVerticalAlignTop and showsHint
	 * read.
	 */
	public void setTextAlignTop(boolean value) { put("TextVerticalAlignTop", value); }
	/**
	 * setTimed writes TimeLimitOn, which hasTimeLimit reads.
	 */
	public void setTimed(boolean value) { put("TimeLimitOn", value); }
	public void setTimerHideQuestion1(float value) { put("TimerHideQuestion1", value); }
	public void setTimerHideQuestion2(float value) { put("TimerHideQuestion2", value); }
	public void setTimerMcHideAnswers1(float value) { put("TimerMcHideAnswers1", value); }
	public void setTimerMcHideAnswers2(float value) { put("TimerMcHideAnswers2", value); }
	public void setTimerWaitForSound1(boolean value) { put("TimerWaitForSound1", value); }
	public void setTimerWaitForSound2(boolean value) { put("TimerWaitForSound2", value); }
	public void setTtsAlternateText(int value) { put("TtsAlternateText", value); }
	public void setTtsIgnoreTextInParen(boolean value) { put("TtsIgnoreTextInParen", value); }
	public void setTtsPauseNewline(float value) { put("TtsPauseNewline", value); }
	public void setTtsPausePeriod(float value) { put("TtsPausePeriod", value); }
	public void setTtsPauseTwoSpace(float value) { put("TtsPauseTwoSpace", value); }
	/**
	 * Forwards to setSpeed, so it fills the same Speeds slot.
	 */
	public void setTtsSpeed(int index, int value) { setSpeed(index, value); }
	public void setUseAlternate(boolean value) { put("UseAlternate", value); }
	public void setVoiceExtra(int index, String value) { putAt("VoiceExtras", index, value); }
	public void setVoiceId(int index, String value) { putAt("VoiceIds", index, value); }
	public void setVoiceType(int index, int value) { putAt("VoiceTypes", index, value); }
	/**
	 * Volumes starts as five slots of 100; setting one slot keeps the rest.
	 */
	public void setVolume(int index, int value) { putAt("Volumes", index, value); }
	public void setWrongIntervalFactor(float value) { put("WrongIntervalFactor", value); }
	/**
	 * shouldNormalize reads SpellIgnorePunctuation and shouldSimplify reads SpellIgnoreDiacritics.
	 */
	public boolean shouldNormalize() { return isSpellIgnorePunctuation(); }
	public boolean shouldSimplify() { return isSpellIgnoreDiacritics(); }
	public boolean showAnswerLength() { return isSpellShowCharCount(); }
	/**
	 * Reads AlarmShowBar, the same key as isAlarmShowBar.
	 */
	public boolean showRevealCountdown() { return getBool("AlarmShowBar"); }
	public boolean showsAnswerIcons() { return getBool("ShowsAnswerIcons"); }
	public boolean showsHint() { return isTextVerticalAlignTop(); }
	/**
	 * The side advance delays read TimerHideQuestion1 and TimerHideQuestion2 as floats, 0 until
	 * set.
	 */
	public float side1AdvanceDelay() { return getTimerHideQuestion1(); }
	/**
	 * The sound delays are keys separate from the timer ones, and also read 0 until set.
	 */
	public float side1SoundDelay() { return getFloat("Side1SoundDelay"); }
	public boolean side1WaitsForSound() { return isTimerWaitForSound1(); }
	public float side2AdvanceDelay() { return getTimerHideQuestion2(); }
	public float side2SoundDelay() { return getFloat("Side2SoundDelay"); }
	public boolean side2WaitsForSound() { return isTimerWaitForSound2(); }
	public int[] sideDurations() { return getInts("SlideshowDelays"); }
	public int sideOrder() { return getShowSideFirst(); }
	public boolean startWithFront() { return getBool("StartWithFront"); }
	public boolean stopsAtEnd() { return getBool("StopsAtEnd"); }
	/**
	 * streakBarPosition reads FlashGoalBars.
	 */
	public int streakBarPosition() { return getFlashGoalBars(); }
	public int studyMode() { return getCardOrder(); }
	/**
	 * styleId reads CardTheme, the key it shares with getCardTheme.
	 */
	public int styleId() { return getInt("CardTheme"); }
	public boolean useAlternate() { return getBool("UseAlternate"); }
	public boolean usesAnswerButtons() { return getBool("UsesAnswerButtons"); }
	public boolean usesCardDirections() { return getBool("UsesCardDirections"); }
	public boolean usesCardStatus() { return getBool("UsesCardStatus"); }
	public boolean usesCommonLanguage() { return getBool("UsesCommonLanguage"); }
	public boolean usesMathJax() { return isMathJax(); }
	/**
	 * Reads OwnOptions, which setOwnOptions writes.
	 */
	public boolean usesOwnOptions() { return getBool("OwnOptions"); }
	public boolean usesSpeech() { return getBool("UsesSpeech"); }
	public boolean usesStartTime() { return getBool("UsesStartTime"); }

}
