package app.settings;
import java.util.ArrayList;
import java.util.HashMap;
import app.card.CardItem;
import app.card.Deck2;
import app.card.DeckUtil;
import app.ui.MenuItem;
import app.ui.ScreenDef;

/**
 * Holds the UI-wide flags and applies menu choices to the options of decks and to the default
 * options.
 */
public class AppSettings {

	private AppController app;
	
	public boolean basicMode;
	public int deckCount;
	public int browseTapRightAction;
	public int swipeSensitivity;

	/**
	 * Setting either of the two all-decks flags makes applySetting treat the change as applying to
	 * all decks.
	 */
	public boolean applyToAllDecks;
	
	public boolean applyToAllDecks2;
		
	public int fontSizeD;
	public boolean altTheme;
	public boolean advancedFlag;
	public int zoomFactor;
	
	/**
	 * applySetting reads this deck only when deciding the Repeat Missed labels, not when choosing
	 * which deck to change.
	 */
	private Deck2 currentDeck;

	private boolean cancelled;
	/**
	 * Holds the option screens by name. Card Order reads three of them to rename their items.
	 */
	private HashMap<String, ScreenDef> buttonsByName;
	private ArrayList<Deck2> decks;

	/**
	 * Maps the menu label `item` for the option named by `button` to a stored value. It then
	 * writes that value to one deck, or to every deck in origDeckList when strongChallenge is
	 * true, and to the default options when all decks are targeted or no target deck is found.
	 * Labels are compared exactly and case-sensitively, and most mappings fall back to 0 for a
	 * label they do not list.
	 */
	public void applySetting(MenuItem button, String item, Deck2 currentDeck2, Deck2 currentDeckBeforeSubDeck, boolean strongChallenge) {
		// Apply the option to the specified deck / category

		Deck2 thisDeck = DeckUtil.getTargetDeck(currentDeck2, currentDeckBeforeSubDeck, button.getName());
		
		// This flag is true only for a Card Theme change made while applying to all decks.
		boolean thisIsCardTheme = false;
		int tArrayLen, i;
		Deck2 tDeck;
		// This stays null unless strongChallenge is true when the list is built below.
		ArrayList<Deck2> origDeckList = null;

		// When applying to all decks, use the whole deck list unless this is the intro or readme deck
		if (applyToAllDecks || applyToAllDecks2) {
			// The && groups as (special name is null) || (neither "Intro" nor "Readme"), so a deck
			// with no special name counts as an ordinary deck. With a null thisDeck, or an Intro
			// or Readme deck, strongChallenge keeps the value the caller passed.
			if (thisDeck != null && (thisDeck.getSpecialName() == null
					|| !thisDeck.getSpecialName().equals("Intro") && !thisDeck.getSpecialName().equals("Readme"))) {
				// This overwrites the parameter, so every branch below sees the all-decks form
				// even if the caller passed false.
				strongChallenge = true;
			}
			
			// The flag is set only while applying to all decks and is passed on to collectDecks. A
			// Card Theme change made to a single deck never sets it.
			if (button.getName().equals("Card Theme")) {
				thisIsCardTheme = true;
			}
		}
		
		// The category fan-out runs only at the top level, where currentDeckBeforeSubDeck is null
		// or the same deck as currentDeck2. Each recursive call passes a related deck as
		// currentDeckBeforeSubDeck, so it fails this test and the recursion is one level deep,
		// unless a related deck is currentDeck2 itself.
		if ((currentDeckBeforeSubDeck == null || currentDeckBeforeSubDeck == currentDeck2) && !strongChallenge
				&& currentDeck2 != null && !currentDeck2.isSingleDeck() && DeckUtil.isCategorySetting(button.getName())) {
			
			// Apply the option to each related deck as well
			for (Deck2 childDeck : currentDeck2.getRelatedDecks()) {
				// The related decks are handled before the code below runs for this call. Each
				// recursive call goes through the whole method again, so it may also write the
				// default options when its own target deck resolves to null.
				applySetting(button, item, currentDeck2, childDeck, false);
			}
		}
		
		if (strongChallenge) {
			// The list is built only here, so origDeckList stays null unless strongChallenge is
			// true. Every loop over it below is guarded by strongChallenge for that reason.
			// Category settings pass 1 as the fourth argument and all other settings pass 0.
			origDeckList = Deck2.collectDecks(decks, true, false, true, DeckUtil.isCategorySetting(button.getName()) ? 1 : 0, thisIsCardTheme);
		}
		
		if (button.getName().equals("Card Order")) {
			/* -- Card Order -- */
			int tOrder = 1;
			if (!item.equals("Random")) {
				if (item.equals("Short Term Goal / Leitner") || item.equals("Short-Term Goal / Leitner")) {
					tOrder = 2;
				} else if (item.equals("Spaced Repetition")) {
					tOrder = 3;
				} else {
					tOrder = 0;
				}
			}

			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCardOrder(tOrder);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCardOrder(tOrder);
			}
			
			// Applying to all decks, or to no deck, also changes the default setting
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setCardOrder(tOrder);
			}
			
			// The label swap uses the currentDeck field, which is the deck shown on screen, not
			// thisDeck. Once Card Order changes, the three option screens show "SR Repeat Missed"
			// when the order is 3 and "Repeat Missed" otherwise. That choice decides which of the
			// two branches below handles the next pick.
			if (strongChallenge || thisDeck == currentDeck) {
				ScreenDef tScreen1 = buttonsByName.get("Deck Options - Adv");
				ScreenDef tScreen2 = buttonsByName.get("Deck Options - Basic");
				ScreenDef tScreen3 = buttonsByName.get("Deck Options - SubLayout");
				
				if (currentDeck.getOptions().getCardOrder() != 3) {
					// Whether the first screen carries the old label decides whether all three
					// screens are renamed, so the three screens are kept with the same labels.
					if (tScreen1.findItem("SR Repeat Missed") != null) {
						tScreen1.findItem("SR Repeat Missed").setName("Repeat Missed");
						tScreen2.findItem("SR Repeat Missed").setName("Repeat Missed");
						tScreen3.findItem("SR Repeat Missed").setName("Repeat Missed");
					}
				}
				if (currentDeck.getOptions().getCardOrder() == 3) {
					if (tScreen1.findItem("Repeat Missed") != null) {
						tScreen1.findItem("Repeat Missed").setName("SR Repeat Missed");
						tScreen2.findItem("Repeat Missed").setName("SR Repeat Missed");
						tScreen3.findItem("Repeat Missed").setName("SR Repeat Missed");
					}
				}
			}
		} else if (button.getName().equals("Repeat Missed")) {
			/* -- Repeat Missed -- */
			boolean tSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setRepeatMissed(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setRepeatMissed(tSetting);
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setRepeatMissed(tSetting);
			}
		} else if (button.getName().equals("Show Side First")) {
			/* -- Show Side First -- */
			int tOrder = 1;
			// "Side 2" maps to 1, "Random" to 2 and "Alternate" to 3. Anything else maps to 0.
			if (!item.equals("Side 2")) {
				if (item.equals("Random")) {
					tOrder = 2;
				} else if (item.equals("Alternate")) {
					tOrder = 3;
				} else {
					tOrder = 0;
				}
			}

			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setShowSideFirst(tOrder);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setShowSideFirst(tOrder);
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setShowSideFirst(tOrder);
			}
		} else if (button.getName().equals("Stat Direction")) {
			/* -- Stat Direction -- */
			int theDirection = app.parseInt(item) - 1;

			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setStatDirection(theDirection);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setStatDirection(theDirection);
			}
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setStatDirection(theDirection);
			}

		} else if (button.getName().equals("Multiple Choice")) {
			/* -- Multiple Choice -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMultipleChoice(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMultipleChoice(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMultipleChoice(theSetting);
			}

		} else if (button.getName().equals("Max Options")) {
			/* -- Max Options -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxOptions(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxOptions(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMaxOptions(theSetting);
			}

		} else if (button.getName().equals("Limit Options to Category")) {
			/* -- Limit Options to Category -- */
			int theSetting;
			// "Off" is stored as 0. Any other label is parsed as a number.
			if (item.equals("Off")) {
				theSetting = 0;
			} else {
				theSetting = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setLimitOptionsToCategory(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setLimitOptionsToCategory(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setLimitOptionsToCategory(theSetting);
			}

		} else if (button.getName().equals("Next Card After Wrong")) {
			/* -- Next Card After Wrong -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setNextCardAfterWrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setNextCardAfterWrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setNextCardAfterWrong(theSetting);
			}

		} else if (button.getName().equals("Ignore Custom Choices")) {
			/* -- Ignore Custom Choices -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setIgnoreCustomChoices(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setIgnoreCustomChoices(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setIgnoreCustomChoices(theSetting);
			}

		} else if (button.getName().equals("Custom in Order")) {
			/* -- Custom in Order -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCustomInOrder(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCustomInOrder(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setCustomInOrder(theSetting);
			}
		} else if (button.getName().equals("MC Show Detail After")) {
			/* -- MC Show Detail After -- */
			int theSetting = 0;
			// "Wrong" maps to 1, "Correct/Wrong" to 2 and "Correct" to 3. Any other label keeps 0.
			if (item.equals("Wrong")) {
				theSetting = 1;
			} else if (item.equals("Correct/Wrong")) {
				theSetting = 2;
			} else if (item.equals("Correct")) {
				theSetting = 3;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMcShowDetailAfter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMcShowDetailAfter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMcShowDetailAfter(theSetting);
			}
		} else if (button.getName().equals("MC Question Height")) {
			/* -- MC Question Height -- */
			int theSetting;
			
			if (item.equals("Default")) {
				theSetting = 0;
			} else {
				// A leading "+" is stripped before parsing, so "+2" gives 2 and "-2" keeps its
				// sign. "Default" maps to 0.
				if (item.startsWith("+")) {
					item = item.substring(1);
				}
				theSetting = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMcQuestionHeight(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMcQuestionHeight(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMcQuestionHeight(theSetting);
			}
		} else if (button.getName().equals("MC Play Answer")) {
			/* -- MC Play Answer -- */
			int theSetting = 0;
			// "1 → 2" maps to 1, "2 → 1" to 2 and "On" to 3. Anything else maps to 0.
			if (item.equals("1 \u2192 2")) {
				theSetting = 1;
			} else if (item.equals("2 \u2192 1")) {
				theSetting = 2;
			} else if (item.equals("On")) {
				theSetting = 3;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMcPlayAnswer(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMcPlayAnswer(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMcPlayAnswer(theSetting);
			}
		
		} else if (button.getName().equals("Spelling")) {
			/* -- Spelling -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpelling(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpelling(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpelling(theSetting);
			}
			
		} else if (button.getName().equals("Spell Case Sensitive")) {
			/* -- Spell Case Sensitive -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellCaseSensitive(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellCaseSensitive(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellCaseSensitive(theSetting);
			}
		} else if (button.getName().equals("Spell Ignore Punctuation")) {
			/* -- Spell Ignore Punctuation -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellIgnorePunctuation(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellIgnorePunctuation(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellIgnorePunctuation(theSetting);
			}
		} else if (button.getName().equals("Spell Ignore Diacritics")) {
			/* -- Spell Ignore Diacritics -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellIgnoreDiacritics(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellIgnoreDiacritics(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellIgnoreDiacritics(theSetting);
			}
		} else if (button.getName().equals("Spell Show Char Count")) {
			/* -- Spell Show Char Count -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellShowCharCount(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellShowCharCount(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellShowCharCount(theSetting);
			}
		} else if (button.getName().equals("Spell Clear Answer After Wrong")) {
			/* -- Spell Clear Answer After Wrong -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					// The stored option means "keep", the opposite of the menu wording, so "On"
					// stores false in all three places.
					tDeck.getOptions().setSpellKeepAnswerAfterWrong(!theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellKeepAnswerAfterWrong(!theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellKeepAnswerAfterWrong(!theSetting);
			}
		} else if (button.getName().equals("Spell Play Answer")) {
			/* -- Spell Play Answer -- */
			int theSetting = item.equals("On") ? 1 : 0;
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellPlayAnswer(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellPlayAnswer(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellPlayAnswer(theSetting);
			}
		} else if (button.getName().equals("Spell Show Detail After")) {
			/* -- Spell Show Detail After -- */
			int theSetting = 0;
			// This uses the same mapping as MC Show Detail After: "Wrong" is 1, "Correct/Wrong" is
			// 2, "Correct" is 3, and anything else is 0.
			if (item.equals("Wrong")) {
				theSetting = 1;
			} else if (item.equals("Correct/Wrong")) {
				theSetting = 2;
			} else if (item.equals("Correct")) {
				theSetting = 3;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellShowDetailAfter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellShowDetailAfter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellShowDetailAfter(theSetting);
			}
		} else if (button.getName().equals("Spell Multiple Correct")) {
			/* -- Spell Multiple Correct -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellMultipleCorrect(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellMultipleCorrect(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellMultipleCorrect(theSetting);
			}
		} else if (button.getName().equals("Spell Answer Text")) {
			/* -- Spell Answer Text -- */
			int theSetting = item.equals("Side 1") ? 1 : 0;
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSpellAnswerText(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSpellAnswerText(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSpellAnswerText(theSetting);
			}
		} else if (button.getName().equals("Alarm")) {
			/* -- Alarm -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarm(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarm(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setAlarm(theSetting);
			}

		} else if (button.getName().equals("Alarm Show Bar")) {
			/* -- Alarm Show Bar -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmShowBar(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmShowBar(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setAlarmShowBar(theSetting);
			}

		} else if (button.getName().equals("Alarm Vibrate")) {
			/* -- Alarm Vibrate -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmVibrate(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmVibrate(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setAlarmVibrate(theSetting);
			}

		} else if (button.getName().equals("Alarm Force Wrong")) {
			/* -- Alarm Force Wrong -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmForceWrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmForceWrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setAlarmForceWrong(theSetting);
			}
			
		} else if (button.getName().equals("Alarm Delay")) {
			/* -- Alarm Delay -- */
			if (item != null) {
				// A decimal comma is turned into a point before parsing, so "1,5" reads as 1.5.
				// The same step appears before every parseFloat below.
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setAlarmDelay(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setAlarmDelay(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setAlarmDelay(theSetting);
			}
		} else if (button.getName().equals("Timer Wait for Sound 1")) {
			/* -- Timer Wait for Sound 1 -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerWaitForSound1(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerWaitForSound1(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTimerWaitForSound1(theSetting);
			}
		} else if (button.getName().equals("Timer Wait for Sound 2")) {
			/* -- Timer Wait for Sound 2 -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerWaitForSound2(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerWaitForSound2(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTimerWaitForSound2(theSetting);
			}
		} else if (button.getName().equals("Timer Hide Question 1")) {
			/* -- Hide Question 1 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerHideQuestion1(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerHideQuestion1(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTimerHideQuestion1(theSetting);
			}
		} else if (button.getName().equals("Timer Hide Question 2")) {
			/* -- Hide Question 2 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerHideQuestion2(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerHideQuestion2(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTimerHideQuestion2(theSetting);
			}
		} else if (button.getName().equals("Timer MC Hide Answers 1")) {
			/* -- Hide Answers 1 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerMcHideAnswers1(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerMcHideAnswers1(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTimerMcHideAnswers1(theSetting);
			}
		} else if (button.getName().equals("Timer MC Hide Answers 2")) {
			/* -- Hide Answers 2 Delay -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTimerMcHideAnswers2(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTimerMcHideAnswers2(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTimerMcHideAnswers2(theSetting);
			}
		} else if (button.getName().equals("Quiz")) {
			/* -- Quiz -- */
			boolean theSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuiz(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuiz(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setQuiz(theSetting);
			}

		} else if (button.getName().equals("Quiz Card Count")) {
			/* -- Quiz Card Count -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizCardCount(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizCardCount(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setQuizCardCount(theSetting);
			}
		} else if (button.getName().equals("Quiz Time Limit")) {
			/* -- Quiz Time Limit -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizTimeLimit(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizTimeLimit(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setQuizTimeLimit(theSetting);
			}
		} else if (button.getName().equals("Quiz Pause")) {
			/* -- Quiz Pause -- */
			boolean theSetting = !item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizPauseDisabled(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizPauseDisabled(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setQuizPauseDisabled(theSetting);
			}
		} else if (button.getName().equals("Quiz Feedback")) {
			/* -- Quiz Feedback -- */
			boolean theSetting = !item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setQuizFeedbackDisabled(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setQuizFeedbackDisabled(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setQuizFeedbackDisabled(theSetting);
			}
		} else if (button.getName().equals("Game Speed")) {
			/* -- Game Speed -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGameSpeed(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGameSpeed(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setGameSpeed(theSetting);
			}
			
			
		} else if (button.getName().startsWith("Font Size ")) {
			/* -- Font Size -- */
			int theType = 0;
			// "Small" maps to 1, "Large" to 2, "x-Large" to 3 and "Giant" to 4. Anything else,
			// including the normal size, maps to 0.
			if (item.equals("Small")) {
				theType = 1;
			} else if (item.equals("Large")) {
				theType = 2;
			} else if (item.equals("x-Large")) {
				theType = 3;
			} else if (item.equals("Giant")) {
				theType = 4;
			}
			
			// The side number is the last character of the button name, and it is stored 0-based:
			// "Font Size 2" writes side index 1. Only single-digit side numbers can be read this
			// way.
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFontSize(sideNum - 1, theType);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFontSize(sideNum - 1, theType);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setFontSize(sideNum - 1, theType);
			}		
		} else if (button.getName().startsWith("Font Name ")) {
			/* -- Font Name -- */
			if (item.equals("Standard")) {
				// "Standard" is stored as null, not as a font name.
				item = null;
			}
			
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFontName(item, sideNum - 1);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFontName(item, sideNum - 1);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setFontName(item, sideNum - 1);
			}		
		} else if (button.getName().startsWith("Text Align ")) {
			/* -- Text Align -- */
			int tType = 0;
			// "Left" maps to 1, "Center" to 2 and "Right" to 3. Any other label maps to 0.
			if (item.equals("Left")) {tType = 1;}
			else if (item.equals("Center")) {tType = 2;}
			else if (item.equals("Right")) {tType = 3;}
			
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTextAlign(sideNum - 1, tType);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTextAlign(sideNum - 1, tType);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTextAlign(sideNum - 1, tType);
			}		
		} else if (button.getName().equals("Text Vertical Align")) {
			/* -- Text Vertical Align -- */
			boolean tSetting = item.equals("Top");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTextAlignTop(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTextAlignTop(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTextAlignTop(tSetting);
			}		
		} else if (button.getName().equals("Target Streak")) {
			/* -- Target Streak -- */
			int tSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTargetStreak(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTargetStreak(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTargetStreak(tSetting);
			}
		} else if (button.getName().equals("Reduce Streak")) {
			/* -- Reduce Streak -- */
			int tSetting;
			// "to Zero" is stored as 15. Any other label has its first three characters dropped
			// before parsing, so a label such as "by 3" gives 3.
			if (item.equals("to Zero")) {
				tSetting = 15;
			} else {
				tSetting = app.parseInt(item.substring(3));
			}
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setReduceStreak(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setReduceStreak(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setReduceStreak(tSetting);
			}
		} else if (button.getName().equals("Remove After Reach Goal")) {
			/* -- Remove After Reach Goal -- */
			boolean theSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setRemoveAfterReachGoal(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setRemoveAfterReachGoal(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setRemoveAfterReachGoal(theSetting);
			}
		} else if (button.getName().equals("Goal Max Cards in Round")) {
			/* -- Goal Max Cards in Round -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalMaxCardsInRound(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalMaxCardsInRound(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setGoalMaxCardsInRound(theSetting);
			}
		} else if (button.getName().equals("Goal Min Cards in Set")) {
			/* -- Goal Min Cards in Set -- */
			int theSetting;
			// "All" is stored as 0. Any other label is parsed as a number.
			if (item.equals("All")) {
				theSetting = 0;
			} else {
				theSetting = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalMinCardsInSet(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalMinCardsInSet(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setGoalMinCardsInSet(theSetting);
			}
		} else if (button.getName().equals("Goal New Cards Shown")) {
			/* -- Goal New Cards Shown -- */
			boolean tSetting = item.equals("In Order");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalNewCardsRandom(!tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalNewCardsRandom(!tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setGoalNewCardsRandom(!tSetting);
			}
		} else if (button.getName().equals("Flash Goal Bars")) {
			/* -- Flash Goal Bars -- */
			int tSetting;
			// "on Left" maps to 0 and "on Right" to 1. Every other label maps to 2, not 0.
			if (item.equals("on Left")) {
				tSetting = 0;
			} else if (item.equals("on Right")) {
				tSetting = 1;
			} else {
				tSetting = 2;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFlashGoalBars(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFlashGoalBars(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setFlashGoalBars(tSetting);
			}
		} else if (button.getName().equals("Goal Show Intro")) {
			/* -- Goal Show Intro -- */
			boolean tSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setGoalShowIntro(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setGoalShowIntro(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setGoalShowIntro(tSetting);
			}
		} else if (button.getName().equals("Cards Become New")) {
			/* -- Cards Become New -- */
			int theSetting;
			// "In Order" maps to 1, "Random" to 2, and anything else to 0.
			if (item.equals("In Order")) {
				theSetting = 1;
			} else if (item.equals("Random")) {
				theSetting = 2;
			} else {
				theSetting = 0;						
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCardsBecomeNew(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCardsBecomeNew(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setCardsBecomeNew(theSetting);
			}
			
			// The status reset applies only to thisDeck, even when strongChallenge wrote the
			// option to every deck. Nothing is reset when thisDeck is null.
			if (thisDeck != null) {
				// Put every card whose status is 1 back to status 0
				ArrayList<CardItem> allCards = thisDeck.getCards(); 		
				int sLen = allCards.size();
				for (int i2=0; i2<sLen; i2++) {
					CardItem tCard = allCards.get(i2);
					// Each card carries four status slots, indices 0 to 3, and every slot that
					// holds 1 is reset.
					for (int j=0; j<4; j++) {
						if (tCard.getStatus(j) == 1) {
							tCard.setStatus(0,j);
						}
					}
				}
				
				// The refresh runs once after all cards are updated, not once per card.
				thisDeck.refreshCards();
			}
		} else if (button.getName().equals("Due Cards Priority")) {
			/* -- Due Cards Priority -- */
			int tSetting;
			// "Oldest Due" maps to 1, "High Interval" to 2 and "Random" to 3. Anything else maps
			// to 0.
			if (item.equals("Oldest Due")) {
				tSetting = 1;
			} else if (item.equals("High Interval")) {
				tSetting = 2;
			} else if (item.equals("Random")) {
				tSetting = 3;
			} else {
				tSetting = 0;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setDueCardsPriority(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setDueCardsPriority(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setDueCardsPriority(tSetting);
			}
		} else if (button.getName().equals("Late Review Adjustment")) {
			/* -- Late Review Adjustment -- */
			boolean theSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setLateReviewAdjustment(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setLateReviewAdjustment(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setLateReviewAdjustment(theSetting);
			}
		} else if (button.getName().equals("Max New Cards")) {
			/* -- Max New Cards -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxNewCards(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxNewCards(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMaxNewCards(theSetting);
			}
		} else if (button.getName().equals("New to Active After")) {
			/* -- New to Active After -- */
			int theSetting = app.parseInt(item.substring(0, 1));
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setNewToActiveAfter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setNewToActiveAfter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setNewToActiveAfter(theSetting);
			}
		} else if (button.getName().equals("Max Cards in Round")) {
			/* -- Max Cards in Round -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxCardsInRound(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxCardsInRound(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMaxCardsInRound(theSetting);
			}
		} else if (button.getName().equals("SR Repeat Missed")) {
			/* -- SR Repeat Missed -- */
			int tSetting;
			// "2 minutes" maps to 1, "15 minutes" to 2, "1 hour" to 3, "8 hours" to 4 and "Off" to
			// 7. Any other label maps to 0.
			if (item.equals("2 minutes")) {
				tSetting = 1;
			} else if (item.equals("15 minutes")) {
				tSetting = 2;
			} else if (item.equals("1 hour")) {
				tSetting = 3;
			} else if (item.equals("8 hours")) {
				tSetting = 4;
			} else if (item.equals("Off")) {
				tSetting = 7;
			} else {
				tSetting = 0;						
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSrRepeatMissed(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSrRepeatMissed(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSrRepeatMissed(tSetting);
			}
		} else if (button.getName().equals("Postpone Due Until")) {
			/* -- Postpone Due Until -- */
			int tSetting;
			// "Off" maps to 0, "Noon" to 12 and "Midnight" to 24. The remaining labels are read as
			// clock hours.
			if (item.equals("Off")) {
				tSetting = 0;
			} else if (item.equals("Noon")) {
				tSetting = 12;
			} else if (item.equals("Midnight")) {
				tSetting = 24;
			} else if (item.endsWith("am")) {
				// An "am" label is read from its first two characters, so "10am" gives 10.
				tSetting = app.parseInt(item.substring(0, 2));
			} else {
				// Any other label is read from its first character plus 12, so "3pm" gives 15.
				// Only single-digit hours are read in full here.
				tSetting = 12 + app.parseInt(item.substring(0, 1));
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setPostponeDueUntil(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setPostponeDueUntil(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setPostponeDueUntil(tSetting);
			}
		} else if (button.getName().equals("First Interval After Correct")) {
			/* -- First Interval After Correct -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFirstIntervalAfterCorrect(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFirstIntervalAfterCorrect(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setFirstIntervalAfterCorrect(theSetting);
			}
		} else if (button.getName().equals("First Interval After Strong")) {
			/* -- First Interval After Strong -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setFirstIntervalAfterStrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setFirstIntervalAfterStrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setFirstIntervalAfterStrong(theSetting);
			}
		} else if (button.getName().equals("Minimum Interval")) {
			/* -- Minimum Interval -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMinimumInterval(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMinimumInterval(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMinimumInterval(theSetting);
			}
		} else if (button.getName().equals("Maximum Interval") || button.getName().equals("Maximum Interval *")) {
			/* -- Maximum Interval -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaximumInterval(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaximumInterval(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMaximumInterval(theSetting);
			}
			
			// Capping applies only to the starred button name. The plain "Maximum Interval" just
			// stores the new limit.
			if (button.getName().endsWith("*")) {
				// Cap the interval of the cards in each affected parent deck
				ArrayList<Deck2> changedParents = new ArrayList<Deck2>();
				Deck2 tParent2;
				
				if (strongChallenge) {
					tArrayLen = origDeckList.size();
					for (i=0; i<tArrayLen; i++) {
						tDeck = origDeckList.get(i);
						// When all decks are targeted, decks of type 7 are left out of the parent
						// list, and their cards are reached through a parent deck instead.
						if (tDeck.getDeckType() != 7) {
							changedParents.add(tDeck);
						}
					}
				} else if (thisDeck != null) {
					// For a single deck of type 7, the cap is applied through its parent deck, so
					// the parent's cards are the ones changed.
					tParent2 = thisDeck.getDeckType() == 7 ? thisDeck.getParentDeck() : thisDeck;
					
					changedParents.add(tParent2);
				}
				
				for (Deck2 parentDeck : changedParents) {
					// The subdecks are initialised before getSubDecks is read, so the loop below
					// sees the list initSubDecks produces.
					parentDeck.initSubDecks();
				
					ArrayList<Deck2> allDecks = parentDeck.getSubDecks();
					int subDeckLen = allDecks.size();
					for (int subDeckNum=0; subDeckNum<subDeckLen; subDeckNum++) {
						Deck2 tSub = allDecks.get(subDeckNum);

						// Each subdeck is linked to the parent before its column index is looked
						// up against that parent.
						parentDeck.linkSubDeck(tSub, true);
						
						// colNum picks this subdeck's slot in each card's interval array and
						// capped array, so one card can be capped once per subdeck.
						int colNum = tSub.getOptions().getColumnIndex(parentDeck);
						
						// The parent's card list is walked once for every subdeck, and only active
						// cards are touched.
						ArrayList<CardItem> allCards = parentDeck.getCards(); 		
						int sLen = allCards.size();
						for (int i2=0; i2<sLen; i2++) {
							CardItem tCard = allCards.get(i2);
								
							int cardInterval;
							if (tCard.isActive()) {
								// The capped flag is per card and per column. A column that is
								// already flagged is skipped, even when a lower starred maximum is
								// chosen later. The flag is set before the comparison, so cards
								// already under the limit are marked as well.
								if (!tCard.getIntervalCapped()[colNum]) {
									tCard.getIntervalCapped()[colNum] = true;
									
									cardInterval = tCard.getInterval(colNum);
									
									// The menu value is in days, while card intervals are compared
									// in hours. For example, 30 days gives 720 hours, so a card at
									// 1000 hours is set to 720 and one at 500 is left as it is.
									int maxIntervalInHours = theSetting * 24;
									
									if (cardInterval > maxIntervalInHours) {
										tCard.setInterval(maxIntervalInHours, colNum);
									}
								}
							}
						}
					}
				}
			}
		} else if (button.getName().equals("Target Interval")) {
			/* -- Target Interval -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTargetInterval(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTargetInterval(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTargetInterval(theSetting);
			}
		} else if (button.getName().equals("Max Interval After Wrong")) {
			/* -- Max Interval After Wrong -- */
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setMaxIntervalAfterWrong(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setMaxIntervalAfterWrong(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setMaxIntervalAfterWrong(theSetting);
			}
		} else if (button.getName().equals("Wrong Interval Factor")) {
			/* -- Wrong Interval Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setWrongIntervalFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setWrongIntervalFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setWrongIntervalFactor(theSetting);
			}
		} else if (button.getName().equals("Correct Interval Factor")) {
			/* -- Correct Interval Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCorrectIntervalFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCorrectIntervalFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setCorrectIntervalFactor(theSetting);
			}
		} else if (button.getName().equals("Strong Interval Factor")) {
			/* -- Strong Interval Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setStrongIntervalFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setStrongIntervalFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setStrongIntervalFactor(theSetting);
			}
		} else if (button.getName().equals("Early Correct Factor")) {
			/* -- Early Correct Factor -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setEarlyCorrectFactor(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setEarlyCorrectFactor(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setEarlyCorrectFactor(theSetting);
			}
		
		
		} else if (button.getName().startsWith("Play Count ")) {
			/* -- Play Count -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int playCount = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setPlayCount(sideNum - 1, playCount);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setPlayCount(sideNum - 1, playCount);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setPlayCount(sideNum - 1, playCount);
			}		
		} else if (button.getName().startsWith("Play Delay ")) {
			/* -- Play Delay -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int playDelay = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setPlayDelay(sideNum - 1, playDelay);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setPlayDelay(sideNum - 1, playDelay);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setPlayDelay(sideNum - 1, playDelay);
			}		
		} else if (button.getName().startsWith("Volume ")) {
			/* -- Volume -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int volume = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setVolume(sideNum - 1, volume);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setVolume(sideNum - 1, volume);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setVolume(sideNum - 1, volume);
			}		
		} else if (button.getName().equals("Sound Auto Play")) {
			/* -- Sound Auto Play -- */
			boolean tSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSoundAutoPlay(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSoundAutoPlay(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSoundAutoPlay(tSetting);
			}
		} else if (button.getName().equals("Sound Allow Pause")) {
			/* -- Sound Allow Pause -- */
			boolean tSetting = item.equals("On");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSoundAllowPause(tSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSoundAllowPause(tSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSoundAllowPause(tSetting);
			}
		} else if (button.getName().startsWith("Slideshow Delay ")) {
			/* -- Slideshow Delay -- */
			// Note that if we change slideshow options for either side in Basic Mode,
			// then change the delay for both side 1 and side 2 as well.
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int intItem;
			
			if (item != null) {
				item = item.replace(",", ".");
			}

			// Values below 1, such as "0.5", are stored as 50. Values of 1 or more go through
			// parseInt instead. The comma is replaced first so that "0,5" also reads as below 1.
			if (app.parseFloat(item) < 1) {
				intItem = 50;
			} else {
				intItem = app.parseInt(item);
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSlideshowDelay(sideNum - 1, intItem);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSlideshowDelay(sideNum - 1, intItem);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSlideshowDelay(sideNum - 1, intItem);
			}	
			
			// In Basic Mode, side index 1 is written as well, whichever side's button was used.
			// For the side 2 button this writes the same value twice.
			if (basicMode) {
				// In Basic Mode, apply the setting for side 1 to side 2 as well
				if (strongChallenge) {
					tArrayLen = origDeckList.size();
					for (i=0; i<tArrayLen; i++) {
						tDeck = origDeckList.get(i);
						tDeck.getOptions().setSlideshowDelay(1, intItem);
					}
				} else if (thisDeck != null) {
					thisDeck.getOptions().setSlideshowDelay(1, intItem);				
				}
				
				if (strongChallenge || thisDeck == null) {
					getDataStore().getDefaultOptions().setSlideshowDelay(1, intItem);
				}
			}	
		} else if (button.getName().startsWith("Slide Delay After Sound Sec ")) {
			/* -- Slide Delay After Sound -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int slideDelayAfterSound = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSlideDelayAfterSoundSec(sideNum - 1, slideDelayAfterSound);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSlideDelayAfterSoundSec(sideNum - 1, slideDelayAfterSound);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSlideDelayAfterSoundSec(sideNum - 1, slideDelayAfterSound);
			}		
		} else if (button.getName().startsWith("Slide Delay After Sound Perc ")) {
			/* -- Slide Delay After Sound -- */
			String sideStr = button.getName().substring(button.getName().length() - 1);
			int sideNum = app.parseInt(sideStr);
			int slideDelayAfterSound = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setSlideDelayAfterSoundPerc(sideNum - 1, slideDelayAfterSound);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setSlideDelayAfterSoundPerc(sideNum - 1, slideDelayAfterSound);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setSlideDelayAfterSoundPerc(sideNum - 1, slideDelayAfterSound);
			}		
		} else if (button.getName().equals("Card Theme")) {
			/* -- Card Theme -- */
			int theTheme = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setCardTheme(theTheme);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setCardTheme(theTheme);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setCardTheme(theTheme);
			}
		} else if (button.getName().equals("Show Footer")) {
			/* -- Show Footer -- */
			// 1 = Deck Name, 2 = Source Deck Name, 3 = Category 1, 4 = Category 2, else 0
			int theSetting = 0;
			if (item.equals("Deck Name")) {
				theSetting = 1;
			} else if (item.equals("Source Deck Name")) {
				theSetting = 2;
			} else if (item.equals("Category 1")) {
				theSetting = 3;
			} else if (item.equals("Category 2")) {
				theSetting = 4;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setShowFooter(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setShowFooter(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setShowFooter(theSetting);
			}		
		} else if (button.getName().equals("Confirmation Play")) {
			/* -- Confirmation Play -- */
			int theSetting = 0;
			// "Always" maps to 1 and "If Auto Play" to 2. Anything else maps to 0.
			if (item.equals("Always")) {
				theSetting = 1;
			} else if (item.equals("If Auto Play")) {
				theSetting = 2;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setConfirmationPlay(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setConfirmationPlay(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setConfirmationPlay(theSetting);
			}		
		} else if (button.getName().equals("Confirmation Theme")) {
			/* -- Confirmation Theme -- */
			if (altTheme) {
				if (item.equals("Japan")) {
					item = "";
				}
			} else {
				if (item.equals("Guitar")) {
					item = "";
				}
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setConfirmationTheme(item);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setConfirmationTheme(item);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setConfirmationTheme(item);
			}		
		} else if (button.getName().equals("Confirmation Volume")) {
			/* -- Confirmation Volume -- */
			item = item.substring(0, item.length() - 1);
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setConfirmationVolume(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setConfirmationVolume(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setConfirmationVolume(theSetting);
			}
			
		} else if (button.getName().equals("TTS Alternate Text")) {
			/* -- TTS Alternate Text -- */
			int theSetting = 0;
			// "Inside [ ]" maps to 1 and "Inside { }" to 2. Anything else maps to 0.
			if (item.equals("Inside [ ]")) {
				theSetting = 1;
			} else if (item.equals("Inside { }")) {
				theSetting = 2;
			}
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsAlternateText(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsAlternateText(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTtsAlternateText(theSetting);
			}		
		} else if (button.getName().equals("TTS Ignore Text in Paren")) {
			/* -- TTS Ignore Text in Paren -- */
			boolean theSetting = item.equals("Yes");
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsIgnoreTextInParen(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsIgnoreTextInParen(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTtsIgnoreTextInParen(theSetting);
			}		
		} else if (button.getName().equals("TTS Pause TwoSpace")) {
			/* -- TTS TwoSpace -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsPauseTwoSpace(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsPauseTwoSpace(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTtsPauseTwoSpace(theSetting);
			}
		} else if (button.getName().equals("TTS Pause Period")) {
			/* -- TTS Period -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsPausePeriod(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsPausePeriod(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTtsPausePeriod(theSetting);
			}
		} else if (button.getName().equals("TTS Pause Newline")) {
			/* -- TTS Newline -- */
			if (item != null) {
				item = item.replace(",", ".");
			}
			float theSetting = app.parseFloat(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsPauseNewline(theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsPauseNewline(theSetting);				
			}
			
			if (strongChallenge || thisDeck == null) {
				getDataStore().getDefaultOptions().setTtsPauseNewline(theSetting);
			}
		} else if (button.getName().equals("TTS Speed")) {
			/* -- TTS Speed -- */
			if (item.startsWith("+")) {
				item = item.substring(1);
			}
			int theSetting = app.parseInt(item);
			
			if (strongChallenge) {
				tArrayLen = origDeckList.size();
				for (i=0; i<tArrayLen; i++) {
					tDeck = origDeckList.get(i);
					tDeck.getOptions().setTtsSpeed(0, theSetting);
				}
			} else if (thisDeck != null) {
				thisDeck.getOptions().setTtsSpeed(0, theSetting);				
			}			
		}
	}


	public boolean isLoaded() {
		return cancelled;
	}




}
