package app.settings;

import android.database.sqlite.SQLiteDatabase;
import app.card.Deck2;
import java.util.ArrayList;
import menu.MenuItem;

/**
 * Holds app-wide setting flags and builds the choice lists shown for each settings menu item.
 */
public class AppSettings {

	public boolean basicMode;
	public boolean altTheme;
	public boolean applyToAllDecks;
	public boolean applyToAllDecks2;
	public String syncDeletedCodeList;
	public Deck2 studyDeck;

	private Deck2 deck;
	private AppController app;
	private ArrayList decks;
	private Deck2 currentDeck;
    public int browseTapRightAction ;

	public Deck2 getDeck() {
		return deck;
	}

	private SQLiteDatabase database2;

	public SQLiteDatabase getDatabase2() {
		return database2;
	}

	public int fontSizeD;
	public int answerCount;

	private ArrayList cardsPending;

	/**
	 * Returns the option labels for a settings menu item, chosen by its name, or null when the
	 * name is not recognised. The first matching branch wins, so order matters: the basicMode
	 * "Show Side First" case must stay ahead of the general one, and the startsWith checks cover
	 * whole families of names, such as every "Font Size " item.
	 */
	public ArrayList listOptions(MenuItem newItem) {
		String itemName = newItem.getName();

		ArrayList list;

		if (itemName.equals("Card Order")) {
			// applyToAllDecks2 is checked before applyToAllDecks. "Spaced Repetition" is offered
			// only when neither flag is set and the data store reports it available; otherwise the
			// list stops after the first two or three entries.
			if (applyToAllDecks2)
				return app.makeList("Ordered", "Random", "Short Term Goal / Leitner");
			else if (applyToAllDecks)
				return app.makeList("Ordered", "Random", "Short-Term Goal / Leitner");
			else if (getDataStore().isSpacedRepetitionAvailable())
				return app.makeList("Ordered", "Random", "Short Term Goal / Leitner", "Spaced Repetition");
			else
				return app.makeList("Ordered", "Random");
		}
		else if (itemName.equals("Show Streak")) {
			// studyDeck must be set before any of the streak, interval or review-count items are
			// listed. Both variants have ten entries with "All" first, so flipping the flag keeps
			// positions aligned.
			if (!studyDeck.getOptions().isShowStreakAbove())
				return app.makeList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
			else
				return app.makeList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
		}
		else if (itemName.equals("Other Streak")) {
			if (!studyDeck.getOptions().isOtherStreakAbove())
				return app.makeList("All", "= 0", "≤ 1", "≤ 2", "≤ 3", "≤ 4", "≤ 5", "≤ 6", "≤ 7", "≤ 8");
			else
				return app.makeList("All", "> 0", "> 1", "> 2", "> 3", "> 4", "> 5", "> 6", "> 7", "> 8");
		}
		else if (itemName.equals("Show Interval")) {
			// Both interval variants have nine entries and share their first three, "All",
			// "Pending / New" and "Active"; only the thresholds change direction.
			if (!studyDeck.getOptions().isShowIntervalAbove())
				return app.makeList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days", "≤ 30 days", "≤ 60 days");
			else
				return app.makeList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days", "> 30 days", "> 60 days");
		}
		else if (itemName.equals("Other Interval")) {
			if (!studyDeck.getOptions().isOtherIntervalAbove())
				return app.makeList("All", "Pending / New", "Active", "≤ Target", "≤ 3 days", "≤ 7 days", "≤ 14 days", "≤ 30 days", "≤ 60 days");
			else
				return app.makeList("All", "Pending / New", "Active", "> Target", "> 3 days", "> 7 days", "> 14 days", "> 30 days", "> 60 days");
		}
		else if (itemName.equals("Show Percent Correct"))
			return app.makeList("All", "= 0%", "≤ 10%", "≤ 20%", "≤ 30%", "≤ 40%", "≤ 50%", "≤ 60%", "≤ 70%", "≤ 80%", "≤ 90%");
		else if (itemName.equals("Show Excluded"))
			return app.makeList("All", "Hide Excluded", "Excluded Only");
		else if (itemName.equals("Show Flagged"))
			return app.makeList("All", "Hide Flagged", "Flagged Only");
		else if (itemName.equals("Show Review Count"))
			if (!studyDeck.getOptions().isShowReviewCountBelow())
				return app.makeList("All", "Hide Answered", "Answered Only", "≥ 2", "≥ 3", "≥ 4", "≥ 5", "≥ 6", "≥ 7", "≥ 8");
			else
				return app.makeList("All", "Hide Answered", "Answered Only", "< 2", "< 3", "< 4", "< 5", "< 6", "< 7", "< 8");
		else if (itemName.equals("Other Statistics Set"))
			return app.makeList("1", "2", "3", "4");
		else if (itemName.equals("Category And / Or"))
			return app.makeList("And", "Or");
		else if (itemName.startsWith("Cat X And / Or"))
			return app.makeList("And", "Or");
		else if (itemName.equals("Show Excluded Old"))
			return app.makeList("No", "Yes", "Excluded Only");
		else if (itemName.equals("Show Known"))
			return app.makeList("Unknown Cards", "All Cards", "Known Cards");
		else if (itemName.equals("Repeat Missed"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Show Side First") && basicMode)
			return app.makeList("Side 1", "Side 2");
		else if (itemName.equals("Show Side First"))
			return app.makeList("Side 1", "Side 2", "Random", "Alternate");
		else if (itemName.equals("Stat Direction"))
			return app.makeList("1", "2", "3", "4");
		else if (itemName.equals("Sound Auto Play"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Sound Allow Pause"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Multiple Choice"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Max Options"))
			return app.makeList("2", "3", "4", "5");
		else if (itemName.equals("Limit Options to Category"))
			return app.makeList("Off", "1", "2", "3", "4");
		else if (itemName.equals("Next Card After Wrong"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Ignore Custom Choices"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Custom in Order"))
			return app.makeList("Off", "On");
		else if (itemName.equals("MC Show Detail After"))
			return app.makeList("Off", "Correct", "Wrong", "Correct/Wrong");
		else if (itemName.equals("MC Question Height"))
			return app.makeList("-2", "-1", "Default", "+1", "+2", "+3", "+4", "+5");
		else if (itemName.equals("MC Play Answer"))
			return app.makeList("Off", "On", "1 → 2", "2 → 1");
		else if (itemName.equals("Spelling"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Case Sensitive"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Ignore Punctuation"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Ignore Diacritics"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Show Char Count"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Clear Answer After Wrong"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Play Answer"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Show Detail After"))
			return app.makeList("Off", "Correct", "Wrong", "Correct/Wrong");
		else if (itemName.equals("Spell Multiple Correct"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Spell Answer Text"))
			return app.makeList("Side 2", "Side 1");
		else if (itemName.equals("Alarm"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Alarm Show Bar"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Alarm Vibrate"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Alarm Force Wrong"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Timer Wait for Sound 1"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Timer Wait for Sound 2"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Quiz"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Quiz Pause"))
			return app.makeList("Off", "On");
		else if (itemName.equals("Quiz Feedback"))
			return app.makeList("Off", "On");
		else if (itemName.startsWith("Font Size ")) {
			// Any of the three flags cuts the list to three sizes. Those three keep the same
			// positions as in the full list.
			if (applyToAllDecks2 || basicMode || applyToAllDecks)
				return app.makeList("Small", "Medium", "Large");
			else
				return app.makeList("Small", "Medium", "Large", "x-Large", "Giant");
		}
		else if (itemName.startsWith("Font Name")) {
			// This list is extended in place below, so it relies on makeList returning a list that
			// can be modified.
			list = app.makeList("Standard", "Serif", "Monospace");

			// With no pending entries only the three standard fonts are offered. Extra entries are
			// always appended, so the first three positions never change.
			if (cardsPending != null)
				list.addAll(cardsPending);

			return list;
		}
		else if (itemName.startsWith("Text Align ")) {
			// Outside basicMode all four alignments are offered; in basicMode only "Auto" and
			// "Left", at the same positions.
			if (!basicMode)
				return app.makeList("Auto", "Left", "Center", "Right");
			else
				return app.makeList("Auto", "Left");
		}
		else if (itemName.equals("Swipe Next Means"))
			return app.makeList("Correct", "Wrong", "Disabled");
		else if (itemName.equals("Swipe Back Means"))
			return app.makeList("Undo", "Wrong");
		else if (itemName.equals("Tap to Flip / Slide"))
			return app.makeList("Off", "Flip Only", "Flip + Slide");
		else if (itemName.startsWith("Gesture Standard"))
			return app.makeList("Wrong", "Correct", "Strong Correct", "Undo", "Flip", "Flip Up", "Flip + Slide", "N/A");
        else if (itemName.startsWith("Gesture Browse"))
            return app.makeList("Next", "Previous", "Flip", "Flip Up", "Flip + Slide", "N/A");
		else if (itemName.equals("BtCmd_X"))
			return app.makeList("Back", "Flip");
		else if (itemName.equals("Play Button Location"))
			return app.makeList("Center", "Left", "Right");
		else if (itemName.equals("Swipe Sensitivity"))
			return app.makeList("Standard", "Low", "Swipe Off");
		else if (itemName.equals("Flip Style"))
			return app.makeList("Flip", "1-Step Fade", "2-Step Fade");
		else if (itemName.equals("Slide Style"))
			return app.makeList("Slide", "1-Step Fade", "2-Step Fade");
		else if (itemName.equals("Flip Speed") || itemName.equals("Slide Speed")) {
			// Flip Speed and Slide Speed share one list. The shorter list drops "Slow", so
			// "Standard" sits at position 0 there but at position 1 in the full list. Code that
			// stores the position must know which list was shown.
			if (applyToAllDecks2 || applyToAllDecks)
				return app.makeList("Standard", "Fast", "Very Fast");
			else
				return app.makeList("Slow", "Standard", "Fast", "Very Fast", "Animation Off");
		}
		else if (itemName.equals("Show Footer"))
			return app.makeList("None", "Deck Name", "Source Deck Name", "Category 1", "Category 2");
		else if (itemName.equals("Auto Shut-Off"))
			return app.makeList("Disabled", "5 minutes", "10 minutes", "20 minutes", "30 minutes", "45 minutes", "60 minutes", "90 minutes");
		else if (itemName.equals("Pen Width"))
			return app.makeList("Thin", "Medium", "Thick");
		else if (itemName.equals("Paint Background"))
			return app.makeList("Off", "Light", "Medium", "Strong");
		else if (itemName.equals("First Day of Week"))
			return app.makeList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");
		else if (itemName.equals("Target Streak"))
			return app.makeList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
		else if (itemName.equals("Reduce Streak"))
			return app.makeList("to Zero", "by 0", "by 1", "by 2", "by 3", "by 4", "by 5", "by 6", "by 7", "by 8");
		else if (itemName.equals("Remove After Reach Goal"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Goal Max Cards in Round"))
			return app.makeList("5", "10", "15", "20", "25", "30");
		else if (itemName.equals("Goal Min Cards in Set"))
			return app.makeList("1", "5", "10", "15", "20", "25", "30", "All");
		else if (itemName.equals("Goal New Cards Shown"))
			return app.makeList("In Order", "Random");
		else if (itemName.equals("Flash Goal Bars"))
			return app.makeList("on Left", "on Right", "Off");
		else if (itemName.equals("Goal Show Intro"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Cards Become New"))
			return app.makeList("In Order + Random", "In Order", "Random");
		else if (itemName.equals("Due Cards Priority"))
			return app.makeList("Low Interval", "High Interval", "Oldest Due", "Random");
		else if (itemName.equals("Late Review Adjustment"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("New to Active After"))
			return app.makeList("1 Correct", "2 Correct", "3 Correct", "4 Correct", "5 Correct");
		else if (itemName.equals("Max Cards in Round"))
			return app.makeList("5", "10", "15", "20", "25", "30", "All");
		else if (itemName.equals("SR Repeat Missed"))
			return app.makeList("Next Round", "2 minutes", "15 minutes", "1 hour", "8 hours", "Off");
		else if (itemName.equals("Postpone Due Until"))
			return app.makeList("Off", "1 am", "2 am", "3 am", "4 am", "5 am", "6 am", "7 am", "8 am", "9 am", "10 am", "11 am", "Noon", "1 pm", "2 pm", "3 pm", "4 pm", "5 pm", "6 pm", "7 pm", "8 pm", "9 pm", "10 pm", "11 pm", "Midnight");
		else if (itemName.equals("Confirmation Play"))
			return app.makeList("No", "Always", "If Auto Play");
		else if (itemName.equals("Confirmation Theme"))
			return !altTheme ? app.makeList("Guitar") : app.makeList("Japan");
		else if (itemName.equals("Confirmation Volume"))
			return app.makeList("20%", "40%", "60%", "80%", "100%");
		else if (itemName.equals("Text Vertical Align"))
			return app.makeList("Auto", "Top");
		else if (itemName.equals("TTS Alternate Text"))
			return app.makeList("Off", "Inside [ ]", "Inside { }");
		else if (itemName.equals("TTS Ignore Text in Paren"))
			return app.makeList("No", "Yes");
		else if (itemName.equals("Media Deck")) {
			// "None" always comes first and deck names follow, so position 0 means no media deck.
			list = new ArrayList();
			list.add("None");

			// The result can be empty, in which case only "None" is offered.
			ArrayList cardCompareDecks = Deck2.filterDecks(decks, true, false, false);

			// every deck except the current one can serve as the media deck
			for (Object obj : cardCompareDecks) {
				// This local deck hides the deck field for the rest of the loop.
				Deck2 deck = (Deck2) obj;
				// Decks are matched by id, not by reference. currentDeck is dereferenced once per
				// candidate, so it must be set whenever the filtered list is not empty.
				if (deck.getId() != currentDeck.getId())
					list.add(deck.getName());
			}

			return list;
		}
		else if (itemName.equals("Tocfl Trad Simp"))
			return app.makeList("Simplified", "Traditional", "Simplified + Trad.", "Trad. + Simplified");
		else if (itemName.equals("Tocfl Location Exam"))
			return app.makeList("China / HSK", "Taiwan / TOCFL");
		else if (itemName.equals("TTS Speed"))
			return app.makeList("-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5");
		else {
			// Unknown names are logged and give null rather than an empty list, so callers must
			// check for null before using the result.
			app.logError("Unknown item name in screenGetList: " + itemName);
			return null;
		}
	}

}
