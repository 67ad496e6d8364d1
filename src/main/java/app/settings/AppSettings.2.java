package app.settings;

import app.card.Preferences;
import app.card.SessionStore;
import app.menu.MenuItem;
import app.menu.ScreenDef;
import com.elrarix.flashcardslite.R;
import java.util.HashMap;
import java.util.Locale;

// Builds the settings screens and registers them by name.
public class AppSettings {

	// Application state
	private AppController app;
	/**
	 * Read at 1078, 1094 and 1127 with no null check.
	 */
	private Preferences appConfig;
	private SessionStore preferences;
	
	// Flags
	public boolean altTheme;
	/**
	 * Gates Force English (599) and the font footer (1331).
	 */
	private boolean uploading;
	public boolean freeEdition;
	public boolean autoSave;
	public boolean paidHasUpdate;
	public boolean closed;
	public boolean confirmed;

	/**
	 * Maps screen name to ScreenDef. Every name registered below is distinct. A second put with an
	 * existing name would replace the earlier screen without any error.
	 */
	private HashMap buttonsByName;

	/**
	 * Must be non-null before the build, because 380 calls startsWith on it for every flag
	 * combination.
	 */
	public String locale;
	public boolean dirtyFlag;
	public boolean dbInvalid;
	public boolean applyToAllDecks;
	/**
	 * A separate flag from applyToAllDecks. Some items read only this one, for example Show Bar at
	 * 1151 and Max # of Cards at 1403.
	 */
	public boolean applyToAllDecks2;
	public boolean basicMode;
	public boolean autoSync;
	
	public int browseTapRightAction;
	public int viewMode;

	/**
	 * Builds every settings screen and stores it in buttonsByName under its getName(). Every flag
	 * field is read while building, so each flag must hold its final value before the call.
	 * Screens built by an earlier call keep the items chosen at that time.
	 */
	private void buildGlobalMenus() {
		
		// Global Options - Adv
		ScreenDef screen = new ScreenDef("Global Options - Adv", "Global Options", "Help: Top_Global",
				"Modal Done", basicMode ? "Back" : "Options");
		// The map holds a reference to this same object, so the items added after the put are
		// visible through buttonsByName. The same put-then-fill order is used for every screen
		// below.
		buttonsByName.put(screen.getName(), screen);

		// Throughout this method, the first argument of addItem and similar calls equals the
		// number of addNote calls made on that screen so far, minus one (some calls pass -1
		// instead). Adding or removing a note means renumbering every item after it. Here: this
		// note is section 0, the credits note is section 1 and the note at 108 is section 2.
		screen.addNote(null, null);
		// With dbInvalid false, the left operand is true and the data store is never asked. Every
		// item in this group then appears. getDataStore() is only consulted when dbInvalid is
		// true.
		if (dbInvalid == false || getDataStore().supportsCardTheme()) {
			screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		}
		if (dbInvalid == false || getDataStore().supportsAppTheme()) {
			screen.addItem(0, "App Theme", null, "Value 1", "Callback");
		}
		if (dbInvalid == false || getDataStore().supportsControl()) {
			screen.addItem(0, "Control", null, "Button L w Arrow", "Screen: Control");
		}
		if (dbInvalid == false || getDataStore().supportsGlobalView()) {
			screen.addItem(0, "Global View Menu", "View", "Button L w Arrow", "Screen: Global View Menu");
		}
		// Slideshow is offered when closed or autoSync is set. The Slideshow screen is registered
		// at 497 regardless.
		if (closed || autoSync) {
			screen.addItem(0, "Slideshow", null, "Button L w Arrow", "Screen: Slideshow");
		}
		if (dirtyFlag) {
			screen.addItem(0, "Cloud Sync", "Sync", "Button L w Arrow", null);
		}

		// Tocfl Sync is labelled "Sync" when confirmed is set and "Tocfl Sync" when only
		// freeEdition is set. Tone Colors becomes the default item only when both flags are false.
		// The Tone Colors screen at 2117 tests the same pair.
		if (confirmed || freeEdition) {
			screen.addItem(0, "Tocfl Sync", confirmed ? "Sync" : "Tocfl Sync", "Button L w Arrow", null);

			screen.addItem(0, "Tone Colors", null, "Button L w Arrow", null);
		} else {
			screen.addItem(0, "Tone Colors", null, "Button L w Arrow", null).setDefaultItem(true);
		}
		if (dirtyFlag) {
			screen.addItem(0, "Notifications", null, "Button L w Arrow", "Callback");
		}
		if (dirtyFlag) {
			screen.addItem(0, "App Language", null, "Button L w Arrow", null);
		}
		// Other Options is offered only when neither basicMode nor confirmed is set. The Other
		// Options screen itself is registered unconditionally at 590.
		if (basicMode == false && confirmed == false) {
			screen.addItem(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options");
		}
		if (basicMode) {
			screen.addItem(0, "Lock Orientation", null, "Bool", null);
		}

		if (freeEdition) {
			screen.addItem(0, "Tocfl Trad Simp", "Simplified / Trad.", "Value 1", "List");
		}
		if (freeEdition) {
			screen.addListItem(0, "Tocfl Location Exam", "Location / Exam", "Value 1", "List",
					"Taiwan: 1) Focus on Taiwan's pronunciation 2) Show difficulty level of words based on TOCFL instead of HSK exam.",
					"");
		}
		
		// Credits
		if (dirtyFlag && autoSave != true) {
			// Only one credits note is ever added. dirtyFlag is tested before confirmed, so the
			// confirmed wording appears only when dirtyFlag is false. When no case matches, the
			// empty note still keeps the section count at three.
			screen.addNote("\nFlashcards Deluxe\nVersion 4.70\n", null);
		} else if (dirtyFlag && autoSave == true) {
			screen.addNote("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.70\n", null);
		} else if (confirmed) {
			screen.addNote("\nài Chinese\nVersion 0.1\n", null);
		} else {
			screen.addNote("", null);
		}
		screen.addNote(null, null);
		
		// Mail PDF Files requires closed together with autoSave not being true.
		if (closed && autoSave != true) {
			screen.addItem(2, "Mail PDF Files", null, "Button", null);
		}
		if (dirtyFlag) {
			screen.addItem(-1, "Training Videos", app.isEnglish() ? "Training Videos (in English)" : "Training Videos",
					"Button", null);
		}

		if (dirtyFlag || autoSync || confirmed) {
			// Locale.US fixes the "%s (%s)" formatting regardless of the device locale. Example:
			// "Support / Feedback (email)" in English. The replace swaps one Arabic wording of the
			// lowercased email label for another. The Basic screen at 166 does not apply this
			// replace.
			screen.addItem(2, "Support / Feedback", String
					.format(Locale.US, "%s (%s)", app.localize("Support / Feedback"), app.localize("Email").toLowerCase())
					.replace("البريد الإلكتروني", "إيميل"), "Button", null);
		}
		// A null store URL leaves out the Rate item; any non-null value adds it.
		if (app.getStoreUrl() != null) {
			screen.addItem(2, "Rate in Play Store", null, "Button", null);
		}
		// startsWith is case-sensitive, so "en" and "en_US" match but "EN" does not. Because of
		// the &&, locale is read here only when dirtyFlag is true.
		if (dirtyFlag && locale.startsWith("en")) {
			screen.addItem(2, "Privacy Policy", null, "Button", null);
		}
		if (dirtyFlag) {
			screen.addItem(2, "Show Basic Menu - Global", "Show Basic Menu", "Button", "Callback");
		}
		// The About item appears only with altTheme, but the About screen at 2136 is always
		// registered.
		if (altTheme) {
			screen.addItem(2, "About", "About", "Button L w Arrow", "Screen: About");
		}
		if (freeEdition) {
			screen.addItem(2, "Tocfl Check for Updates", "Check for Updates", "Button", null);
		}
		if (dirtyFlag) {
			// Translator credits depend only on the locale prefix. For any other locale, this
			// screen still gets an empty note. The Basic screen at 189 adds nothing in that case.
			if (locale.startsWith("de")) {
				screen.addNote("Übersetzung: Max Mustermann", null);
			} else if (locale.startsWith("ko")) {
				screen.addNote("Translation: translator.example", null);
			} else {
				screen.addNote("", null);
			}
		}
		
		// Global Options - Basic
		screen = new ScreenDef("Global Options - Basic", "Global Options", "Help: Top_Global", "Modal Done", "Options");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		screen.addItem(0, "Control", null, "Button L w Arrow", "Screen: Control - Basic");
		screen.addItem(0, "Global View Menu Basic", "View", "Button L w Arrow", "Screen: Global View Menu Basic");

		// autoSave switches between two credit layouts. Only the non-autoSave branch offers
		// Support / Feedback and Rate. Both branches end with section 2, so the Privacy and Show
		// Advanced items after the if/else stay at index 2.
		if (autoSave != true) {
			// Many texts in this method end in " || " plus a tag, as this one does. When editing
			// the visible wording, keep that tail intact, in the same form as the footer strings.
			screen.addNote("\nFlashcards Deluxe\nVersion 4.70\n || Version", null);
			
			screen.addNote(null, null);
			if (dirtyFlag) {
				screen.addItem(-1, "Training Videos",
						app.isEnglish() ? "Training Videos (in English)" : "Training Videos", "Button", null);
			}
			if (dirtyFlag) {
				screen.addItem(2, "Support / Feedback",
						String.format(Locale.US, "%s (%s)", app.localize("Support / Feedback"),
								app.localize("Email").toLowerCase()),
						"Button", null);
			}
			if (app.getStoreUrl() != null) {
				screen.addItem(2, "Rate in Play Store", null, "Button", null);
			}
		} else {
			
			screen.addNote("\nFlashcards Deluxe Lite:\nmax 6 decks, 6 cards per deck\nVersion 4.70\n", null);
			screen.addNote(null, null);
			if (dirtyFlag) {
				screen.addItem(-1, "Training Videos",
						app.isEnglish() ? "Training Videos (in English)" : "Training Videos", "Button", null);
			}
		}
		if (dirtyFlag && locale.startsWith("en")) {
			screen.addItem(2, "Privacy Policy", null, "Button", null);
		}

		// The Basic screen always offers the switch to the advanced menu. The reverse switch at
		// 130 is added only when dirtyFlag is set.
		screen.addItem(2, "Show Advanced Menu - Global", "Show Advanced Menu", "Button", "Callback");
		if (dirtyFlag) {
			if (locale.startsWith("de")) {
				screen.addNote("Übersetzung: Max Mustermann", null);
			} else if (locale.startsWith("ko")) {
				screen.addNote("Translation: translator.example", null);
			}
		}
		
		// Global Options - GTown
		screen = new ScreenDef("Global Options - GTown", "Options", "Help: Top_Global", "Modal Done", "Options");
		buttonsByName.put(screen.getName(), screen);

		// Card Options
		screen.addNote(null, null);
		screen.addItem(0, "Card Options", null, "Button L w Arrow", "Screen: Card Options");
		// Unlike the Adv screen, GTown gates on dbInvalid alone and never falls back to the data
		// store's support checks.
		if (dbInvalid == false) {
			screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		}
		if (dbInvalid == false) {
			screen.addItem(0, "App Theme", null, "Value 1", "Callback");
		}
		screen.addItem(0, "Sounds", null, "Button L w Arrow", "Screen: Sounds - GTown");
		screen.addItem(0, "Global View Menu", "View", "Button L w Arrow", "Screen: View - GTown");
		if (dbInvalid == false) {
			screen.addItem(0, "Other Options", "Other", "Button L w Arrow", "Screen: Other Options");
		}
		screen.addNote("", null);
		screen.addItem(1, "About GT", "About", "Button L w Arrow", null);
		
		// Global Options - GTown - No Decks
		screen = new ScreenDef("Global Options - GTown - No Decks", "Global Options", "Help: Top_Global", "Modal Done",
				"Options");
		buttonsByName.put(screen.getName(), screen);

		// This screen carries only a footer and no items.
		screen.addNote(null, "\nAdd study material first before setting options.");

		// Card Options
		screen = new ScreenDef("Card Options", null, null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order",
				"Card Order Options", false, 0, null);
		screen.addItem(0, "Repeat Missed", "Repeat Missed Cards", "Bool", null);
		
		// Sounds - GTown
		screen = new ScreenDef("Sounds - GTown", "Sounds", null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "TTS Speed", null, "Value 1", "List Current Deck");
		screen.addItem(0, "Auto Play Sound", null, "Bool", null);
		screen.addItem(0, "MC Play Answer", "Mult Choice: Play Answer", "Bool", null);

		screen.addNote("", null);

		screen.addListItem(1, "Confirmation Play", "Play Confirmation", "Value 1", "List Current Deck", null,
				"Confirmation Sounds");
		screen.addListItem(1, "Confirmation Volume", "Confirmation Volume", "Value 1", "List Current Deck", null, null);
		
		// View - GTown
		screen = new ScreenDef("View - GTown", "View", null, "Help: View", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Card Theme", "Card Color", "Value 1", "Callback");
		screen.addItem(0, "Font Size 1", "Font Size", "Value 1", "List Current Deck");
		screen.addItem(0, "Flip Style Toggle", "Card Flip Animation", "Bool", null);
		screen.addItem(0, "Flip Speed", "Card Flip Speed", "Value 1", "List");
		screen.addItem(0, "Show Status Bar", null, "Bool", null);
		screen.addNote("", null);
		screen.addItem(1, "Lock Orientation", null, "Bool", null);
		
		// Learn Modes
		screen = new ScreenDef("Learn Mode", "Study Options", null, "Help: Study Modes", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Choose the direction:", null);
		// Option keys are not in display order. "Study Mode 3" (Multiple Choice) is listed before
		// "Study Mode 2" (Timed Quiz). Code that matches these items must go by key, not by
		// position.
		screen.addItem(0, "Language Mode 0", "Arabic → English", "List Item", null);
		screen.addItem(0, "Language Mode 1", "English → Arabic", "List Item", null);
		
		screen.addNote("Choose the study mode:", null);
		screen.addItem(1, "Study Mode 0", "Practice", "List Item", null);
		screen.addItem(1, "Study Mode 1", "Spelling", "List Item", null);
		screen.addItem(1, "Study Mode 3", "Multiple Choice", "List Item", null);
		screen.addItem(1, "Study Mode 2", "Timed Quiz", "List Item", null);
		
		screen.addNote("", "");
		screen.addItem(2, "Select Decks Continue", "Yallah!", "Button", null);
		
		screen = new ScreenDef("Learn Mode + Select Decks", "Study Options", null, "Help: Study Modes", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Choose the direction:", null);
		screen.addItem(0, "Language Mode 0", "Arabic → English", "List Item", null);
		screen.addItem(0, "Language Mode 1", "English → Arabic", "List Item", null);
		
		screen.addNote("Choose the study mode:", null);
		screen.addItem(1, "Study Mode 0", "Practice", "List Item", null);
		screen.addItem(1, "Study Mode 1", "Spelling", "List Item", null);
		screen.addItem(1, "Study Mode 3", "Multiple Choice", "List Item", null);
		screen.addItem(1, "Study Mode 2", "Timed Quiz", "List Item", null);
		
		screen.addNote("Choose the lesson(s):", null);
		
		screen.addNote("", "");
		// The extra "Choose the lesson(s):" note shifts the Continue button to section 3. The same
		// button sits in section 2 on the Learn Mode screen.
		screen.addItem(3, "Select Decks Continue", "Yallah!", "Button", null);
		
		// Global Options - Taylor
		screen = new ScreenDef("Global Options - Taylor", "Global Options", "Help: Top_Global", "Modal Done", "Options");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Card Theme", null, "Value 1", "Callback");
		screen.addItem(0, "App Theme", null, "Value 1", "Callback");
		screen.addNote("", null);
		screen.addItem(1, "Show Status Bar", null, "Bool", null);
		screen.addItem(1, "Lock Orientation", null, "Bool", null);
		screen.addNote("", null);
		screen.addNote("\nVersion 4.70", null);
		// Runs only after all four Global Options variants and the Learn Mode screens above have
		// been put in buttonsByName. Moving the call earlier would run it before some of them
		// exist.
		updateVariantGlobalOptions();
		
		// Select Decks
		screen = new ScreenDef("Select Decks", "Selected Decks", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Select Decks Continue", "Study", "Button", null);
		screen.addNote("Decks to Include", null);

		screen = new ScreenDef("Select Decks Quiz", "Take a Quiz", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Decks to Include", null);

		// Control
		screen = new ScreenDef("Control", null, null, "Help: Control", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Signaling wrong and correct", null);
		screen.addItem(0, "Standard", null, "Button", null);
		screen.addItem(0, "Show Correct & Wrong Buttons", null, "Button", null);
		screen.addItem(0, "Love to Tap", null, "Button", null);
		screen.addItem(0, "Easy Scroll", null, "Button", null);
		screen.addNote("", null);
		// The Study Buttons row appears when dirtyFlag or closed is set. The Basic control screen
		// at 400 requires dirtyFlag alone.
		if (dirtyFlag || closed) {
			screen.addItem(1, "Study Buttons", null, "Button L w Arrow", null);
		}
		screen.addNote("", null);
		// The "Screen: ..." strings in this method repeat registered screen names, for example
		// "Control - Advanced" at 340. Renaming a screen means changing both strings.
		screen.addItem(2, "Advanced", null, "Button L w Arrow", "Screen: Control - Advanced");

		// Control - Advanced
		screen = new ScreenDef("Control - Advanced", "Control", null, "Help: Control", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addListItem(0, "Play Button Location", null, "Value 1", "List",
				"\nIf you use \"Tap Bottom\", you'll want"
						+ " to move the sound play button off to one side so as to not interfere. "
						+ "|| Play Loc Footer",
				null);
		screen.addListItem(0, "Swipe Sensitivity", null, "Value 1", "List",
				"\nIf your taps are being interpreted as swipes too often, set the sensitivity to Low. || Swipe Sens Footer",
				null);
		screen.addItem(0, "Hold to Zoom", null, "Bool", null);
		screen.addItem(0, "Hold to Exit Zoom", null, "Bool", null);

		screen.addNote("Standard Mode - Swipe", null);
		// Swipe rows take their choices from "Swipe Commands" and tap rows from "Tap Commands", in
		// both Standard and Browse mode. The section index rises 1 to 4 with each header note.
		screen.addListItem(1, "Gesture Standard Left", "Left", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Right", "Right", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Up", "Up", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Down", "Down", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(1, "Gesture Standard Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		screen.addNote("Standard Mode - Tap", null);
		screen.addListItem(2, "Gesture Standard Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(2, "Gesture Standard Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(2, "Gesture Standard Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(2, "Gesture Standard Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		screen.addNote("Browse Mode - Swipe", null);
		screen.addListItem(3, "Gesture Browse Left", "Left", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Right", "Right", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Up", "Up", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Down", "Down", "Value 1", "List", null, "Swipe Commands");
		screen.addListItem(3, "Gesture Browse Tap", "Tap", "Value 1", "List", null, "Swipe Commands");
		screen.addNote("Browse Mode - Tap", null);
		screen.addListItem(4, "Gesture Browse Tap Left", "Tap Left", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(4, "Gesture Browse Tap Right", "Tap Right", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(4, "Gesture Browse Tap Top", "Tap Top", "Value 1", "List", null, "Tap Commands");
		screen.addListItem(4, "Gesture Browse Tap Bottom", "Tap Bottom", "Value 1", "List", null, "Tap Commands");
		screen.addNote("Bluetooth Controller", null);
		screen.addListItem(-1, "BtCmd_X", "X Button", "Value 1", "List", null, null);
		
		// locale is read here without any guard, so it must be non-null before this method runs,
		// whatever the flags are.
		if (locale.startsWith("en")) {
			screen.addNote("", null);
			screen.addItem(-1, "MouseAltControl", "Alternate Mouse Control", "Bool", null);
		}
		
		screen.addNote("", null);
		
		// Control - Basic
		screen = new ScreenDef("Control - Basic", "Control", null, "Help: Control", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Signaling wrong and correct",
				"\n\"Show Correct & Wrong Buttons\" will allow you to tap your answer at the bottom"
						+ " of the screen.\n\n\"Love to Tap\" will allow you to tap your answer at edges of the screen."
						+ "\n\nSee help above for more information.");
		screen.addItem(0, "Standard", null, "Button", null);
		screen.addItem(0, "Show Correct & Wrong Buttons", null, "Button", null);
		screen.addItem(0, "Love to Tap", null, "Button", null);
		screen.addItem(0, "Easy Scroll", null, "Button", null);
		screen.addNote("", null);
		if (dirtyFlag) {
			screen.addItem(1, "Study Buttons", null, "Button L w Arrow", null);
		}
		
		// Global View Menu
		screen = new ScreenDef("Global View Menu", "View", null, "Help: View", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(-1, "Card Flip Animation", null, "Bool", null);

		// Card Animation is hidden only when dbInvalid is true and at least one of altTheme and
		// basicMode is set. For any other combination it is shown.
		if ((altTheme || basicMode) == false || dbInvalid == false) {
			screen.addItem(-1, "Card Animation", null, "Button L w Arrow", "Screen: Card Animation");
		}

		screen.addNote("", null);
		screen.addEditItem(-1, "Minimum Font Size", null, "Value 1", "Edit", 5,
				"Valid values: 12 - 40\nDefault = 18 || Minimum Font Size Footer", null, null, false, 0, null);

		// Show Status Bar
		if ((altTheme || basicMode) == false || dbInvalid == false) {
			if (dirtyFlag || dbInvalid == false) {
				screen.addItem(-1, "Show Status Bar", null, "Bool", null);
				screen.addItem(-1, "Picture Above Text", null, "Bool", null);
				screen.addListItem(-1, "Show Footer", null, "Value 1", "List All Deck",
						"\nSource deck name is only shown when studying combination decks. || Show Footer Footer",
						"Show Footer");
				screen.addNote("", null);
				screen.addItem(-1, "Deck Listing", null, "Button L w Arrow", "Screen: View Settings - Deck Listing");
				screen.addItem(-1, "Advanced", null, "Button L w Arrow", "Screen: View Settings - Adv");
			} else if (autoSync == false) {
				screen.addItem(-1, "Show Status Bar", null, "Bool", null);
			}
		}
		
		// Global View Menu Basic
		screen = new ScreenDef("Global View Menu Basic", "View", null, "Help: View", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(-1, "Card Flip Animation", null, "Bool", null);
		
		// Card Animation
		screen = new ScreenDef("Card Animation", null, null, "Help: Card Animation", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Flip", null);
		screen.addItem(0, "Flip Style", "Style", "Value 1", "List");
		screen.addItem(0, "Flip Speed", "Speed", "Value 1", "List");
		screen.addNote("New Card", null);
		screen.addItem(1, "Slide Style", "Style", "Value 1", "List");
		screen.addItem(1, "Slide Speed", "Speed", "Value 1", "List");

		// Deck Listing
		screen = new ScreenDef("View Settings - Deck Listing", "Deck Listing", null, "Help: Deck Listing", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(String.format(Locale.US, "%s\n\n%s", app.localize("Show along right side:"),
				app.localize("Standard Decks")), null);
		screen.addItem(0, "DeckListShowCardCount", "Card Count", "Bool", null);
		screen.addNote("Combination Decks", null);
		screen.addItem(1, "DeckListShowComboCardCount", "Card Count", "Bool", null);
		screen.addItem(1, "DeckListShowComboDeckCount", "Deck Count", "Bool", null);
		screen.addNote("Folders", null);
		screen.addItem(2, "DeckListShowFolderDeckCount", "Deck Count", "Bool", null);
		screen.addNote("Short Term Goal", null);
		screen.addItem(3, "DeckListShowGoalProgPerc", "Progress %", "Bool", null);
		screen.addNote("Spaced Repetition", null);
		screen.addItem(4, "DeckListShowSRDueCount", "Due Count", "Bool", null);
		screen.addItem(4, "DeckListShowSRNewCount", "New Count", "Bool", null);
		screen.addItem(4, "DeckListShowSRProgPerc", "Progress %", "Bool", null);
		screen.addItem(4, "DeckListShowSRProgScore", "Score", "Bool", null);
		screen.addItem(4, "DeckListShowSRCardCount", "Card Count", "Bool", null);
		
		// View Settings - Adv
		screen = new ScreenDef("View Settings - Adv", "View", null, "Help: View - Advanced", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		// The zoom note is joined in with +, so a null from getZoomNote() would appear as the text
		// "null" in the footer.
		screen.addEditItem(0, "Zoom Factor", null, "Value 1", "Edit", 4,
				"Affects size of everything in app.\nValid values: 0.8 to 3.0.  Default = 1\nRequires restart.  "
						+ app.getZoomNote() + " || Zoom Factor Footer",
				null, null, false, 0, null);
		screen.addNote("", null);
		screen.addItem(1, "Flash Correct/Wrong", null, "Bool", null);
		screen.addItem(1, "Show Flag Icon", null, "Bool", null);
		screen.addItem(1, "Show Notes Icon", null, "Bool", null);
		screen.addItem(1, "Show More Info Icon", null, "Bool", null);
		screen.addItem(1, "Show Summary Screen", "Show Summary", "Bool", null);
		screen.addNote("", null);
		screen.addItem(2, "Show Statistics", null, "Bool", null);
		screen.addItem(2, "Show Icons", null, "Bool", null);
		screen.addItem(2, "Enable Hidden Icons", null, "Bool", null);
		screen.addNote("", null);
		screen.addItem(3, "Enable Encrypted Export", null, "Bool", null);

		// Slide Settings
		screen = new ScreenDef("Slideshow", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		screen.addNote(null, null);

		// Delay 1 is always added. Delays 2 to 5 each need sideCount to reach their number.
		// Example: sideCount 3 gives delays 1, 2 and 3. A sideCount of 0 or 1 gives only delay 1,
		// and anything above 5 still stops at delay 5.
		int sideCount = getDataStore().sideCount();
		// With applyToAllDecks the first field is labelled just "Delay". Later fields keep the
		// "Side N Delay" wording regardless of the flag.
		screen.addEditItem(0, "Slideshow Delay 1",
				applyToAllDecks ? "Delay" : "Side 1 Delay", "Value 1", "Edit All Deck", 4,
				"In Seconds\nValid values: 0.5 to 45",
				null, null, false, 0, null);
		if (sideCount >= 2) {
			screen.addEditItem(0, "Slideshow Delay 2", "Side 2 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		if (sideCount >= 3) {
			screen.addEditItem(0, "Slideshow Delay 3", "Side 3 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		if (sideCount >= 4) {
			screen.addEditItem(0, "Slideshow Delay 4", "Side 4 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		if (sideCount >= 5) {
			screen.addEditItem(0, "Slideshow Delay 5", "Side 5 Delay", "Value 1",
					"Edit All Deck", 4, "In Seconds\nValid values: 0.5 to 45",
					null, null, false, 0, null);
		}
		screen.addNote("", "\n" + app.localize("Start slideshow from Browse Mode."));
		screen.addItem(1, "Auto Shut-Off", null, "Value 1", "List");
		// Repeat is left out in basicMode, so that screen ends with Auto Shut-Off.
		if (basicMode == false) {
			screen.addItem(1, "Slide Show Repeat", "Repeat", "Bool", null);
		}

		// Notifications
		screen = new ScreenDef("Notifications", null, null, "Help: Notifications", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Spaced Repetition Notifications", null);
		screen.addItem(0, "Message Alerts", "Notifications On", "Bool", null);
		screen.addNote("Notify after ___ cards due", null);
		screen.addEditItem(1, "Notify Total Due Count", "Total Due", "Value 1", "Edit", 5,
				"Valid values: 1 to 250.  Default = 5",
				null, null, false, 0, null);
		screen.addEditItem(1, "Notify One Deck Due Count", "Single Deck Due", "Value 1", "Edit", 5,
				"Valid values: 1 to 250.  Default = 5",
				null, null, false, 0, null);
		screen.addNote("Decks to include", null);
		
		screen = new ScreenDef("Sync Select Location", "Sync", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Sync can be used to automatically backup your flashcards to the cloud and to help keep multiple devices in"
				+ " sync.", null);
		screen.addNote("Sync Location", "Recommended");
		screen.addItem(1, "Sync Location - App Server", "App Server", "Button L w Arrow", null);
		screen.addNote("Flashcards are synchronized using Flashcards Deluxe servers.  Sync is fully automatic.  This option is recommended.", null);
		screen.addNote("\n", null);
		// Dropbox is in section 3 because the two notes that describe the App Server option each
		// count as a section.
		screen.addItem(3, "Sync Location - Dropbox", "Dropbox", "Button L w Arrow", null);
		screen.addNote("Flashcards are synchronized using Dropbox.  Sync is not fully automatic.", null);
		
		screen = new ScreenDef("Sync w Loc", "Sync", null, "Help: Sync (Dropbox)", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Sync Now", null, "Button", null);
		screen.addNote("", null);
		screen.addItem(1, "Sync Setup", "Setup", "Button L w Arrow", null);
		screen.addItem(1, "Sync Log", "Log", "Button L w Arrow", "Screen: Sync Log");
		screen.addItem(1, "Sync Location", null, "Value 1", "Screen: Sync Change Location");
		
		screen = new ScreenDef("Sync Change Location", "Sync Location", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Sync Change Location", "Change", "Button", null);
		
		screen = new ScreenDef("Sync Log", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Last Error", null);
		screen.addItem(0, "Log Last Error", null, "Text", null);
		screen.addNote("Sync Log", null);
		screen.addItem(1, "Log Text", null, "Text", null);
		
		screen = new ScreenDef("Sync Log WO Error", "Sync Log", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Log Text", null, "Text", null);
		
		// Other Options
		screen = new ScreenDef("Other Options", "Other", null, "Help: Other", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Card Text Entry", null);
		screen.addItem(0, "Auto Correct", null, "Bool", null);
		screen.addItem(0, "Auto Capitalize", null, "Bool", null);
		screen.addNote("", null);
		screen.addItem(1, "Lock Orientation", null, "Bool", null);
		screen.addItem(1, "Copy to Pasteboard", null, "Bool", null);
		// Force English is listed only while uploading is true. uploading is also read at 1331.
		if (uploading) {
			screen.addItem(1, "Force English", "Show English", "Bool", null);
		}
		screen.addNote("", null);
		screen.addItem(2, "Enter Promo Code", null, "Button", null);
		// Looks up the item by its key right after adding it. The key passed to find must stay
		// identical to the one in the line above.
		screen.find("Enter Promo Code").setDefaultItem(true);

		screen.addNote(null, null);
		// The external-storage toggle is left out whenever autoSync is set.
		if (autoSync == false) {
			screen.addEditItem(-1, "Store Media on External Storage", null, "Bool", null, 0, null, null, null, true, 0,
					null);
		}
		
		// Auto Correct
		screen = new ScreenDef("Auto Correct", null, "None", null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Card Text Entry", null);
		screen.addItem(0, "Auto Correct", null, "Bool", null);
		screen.addItem(0, "Auto Capitalize", null, "Bool", null);
		
		// Deck Statistics Options
		screen = new ScreenDef("Deck Stats Options", "Options", "Help: Deck Statistics (view)", "Modal Done", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "First Day of Week", null, "Value 1", "List");
		// applyToAllDecks picks exactly one of these two items, so the screen always has First Day
		// of Week plus one more row.
		if (applyToAllDecks == false) {
			screen.addItem(0, "Exclude Slideshow Time", null, "Bool", null);
		}
		if (applyToAllDecks) {
			screen.addItem(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);
		}

		// Deck Options - Adv
		ScreenDef screen2;
		// basicMode drops the help link and changes the right-hand label from "Options" to "Back".
		// The screen name is the same either way, so lookups do not change.
		if (basicMode == false) {
			screen2 = new ScreenDef("Deck Options - Adv", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		} else {
			screen2 = new ScreenDef("Deck Options - Adv", "Deck Options", null, "Modal Done", "Back");
		}
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);

		// Card Order
		screen2.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order",
				"Card Order Options", false, 0, null);
		
		// Repeat Missed
		if (dbInvalid == false || getDataStore().supportsRepeatMissed() == false) {
			screen2.addListItem(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");
		}

		// Statistics Set
		MenuItem statisticsSetItem = new MenuItem("Stat Direction", "Statistics Set", "Value 1", "List Current Deck",
				0, null, "Statistics Set", null, false, 0, null);
		
		// There are three layouts. The first applies when neither basicMode nor applyToAllDecks2
		// is set. The second applies whenever basicMode is set. The third applies only when
		// basicMode is false and applyToAllDecks2 is true.
		if (basicMode == false && applyToAllDecks2 == false) {
			// Show Side First
			if (dbInvalid == false || getDataStore().supportsShowSideFirst()) {
				screen2.addEditItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null,
						"Show Side First", "Value 1", false, 0, statisticsSetItem);
			}
	
			screen2.addNote("", null);
	
			screen2.addItem(1, "Cards to Study", null, "Button L w Arrow", null);
	
			// Font / Alignment
			if (dbInvalid == false || altTheme == false) {
				screen2.addItem(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
			}
	
			// Sound
			if (dbInvalid == false || getDataStore().supportsSound()) {
				screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
			}
			screen2.addNote("", null);
	
			// Multiple Choice
			if (dbInvalid == false || getDataStore().supportsMultipleChoice()) {
				screen2.addItem(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
			}
	
			// Spelling
			if (dbInvalid == false || getDataStore().supportsSpelling()) {
				screen2.addItem(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
			}
			
			// Drawing
			if (dbInvalid == false || getDataStore().supportsDrawing()) {
				screen2.addItem(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
			}
			
			// Timers / Slideshow
			if (dbInvalid == false || getDataStore().supportsTimers()) {
				screen2.addItem(2, "Timers", app.localize("Timers") + " / " + app.localize("Slideshow"),
						"Button L w Arrow", "Screen: Timers");
			}
			screen2.addNote("", null);
			
			// Card Layout
			if (dbInvalid == false || getDataStore().supportsCardLayout()) {
				screen2.addItem(3, "Card Layout", null, "Value 1", "Callback");
			}
			if (dirtyFlag) {
				screen2.addItem(3, "Advanced Layout", null, "Bool", null);
			}

			if (altTheme) {
				screen2.addItem(3, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
			}
			
			// Card Links
			if (dirtyFlag) {
				screen2.addNote("", null);
				screen2.addItem(4, "Card Links", null, "Button L w Arrow", null);
			}
		} else if (basicMode) {
			// Show Side First
			if (getDataStore().supportsShowSideFirst()) {
				screen2.addEditItem(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null,
						false, 0, null);
			}

			screen2.addNote("", null);

			// Font Size 1
			if (app.getPackageName().equals("com.fillmore.jp.e-boki3") == false
					&& app.getPackageName().equals("com.fillmore.jp.kiken") == false) {
				screen2.addItem(1, "Font Size 1", "Font Size", "Value 1", "List");
			}
			screen2.addItem(1, "Cards to Study", null, "Button L w Arrow", null);
			if (getDataStore().supportsTimers()) {
				screen2.addItem(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");
			}

			screen2.addNote("", null);
			
			if (getDataStore().supportsDrawing()) {
				screen2.addItem(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
			}
			screen2.addItem(2, "Browse Mode", null, "Bool", null);
		} else if (applyToAllDecks2) {
			// Show Side First
			if (getDataStore().supportsShowSideFirst()) {
				screen2.addEditItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null,
						"Show Side First", null, false, 0, null);
			}
			
			// Card Layout
			screen2.addItem(0, "Card Layout", null, "Value 1", "Callback");

			screen2.addNote("", null);

			// Cards to Study
			screen2.addItem(1, "Cards to Study", "Cards to Include", "Button L w Arrow", null);

			// Font / Alignment
			screen2.addItem(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");

			// Sound
			screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
			
			// Timer
			screen2.addItem(1, "Timer", null, "Button L w Arrow", "Screen: Timer Simple");
			
			screen2.addNote("", null);
			
			// Clear Statistics
			screen2.addItem(2, "Clear Statistics Menu", "Clear Statistics", "Button L w Arrow", null);
		}
		
		// Deck Options - GTown
		screen2 = new ScreenDef("Deck Options - GTown", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);
		String title = null;
		// The title stays null unless applyToAllDecks2 is set, in which case the row reads "Cards
		// to Include".
		if (applyToAllDecks2) {
			title = "Cards to Include";
		}
		screen2.addItem(0, "Cards to Study", title, "Button L w Arrow", null);
		screen2.addItem(0, "Clear Statistics Menu", "Reset", "Button L w Arrow", null);
		
		// Deck Options - SubLayout Top
		screen2 = new ScreenDef("Deck Options - SubLayout Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		// Deck Options - ComboType2 Top
		screen2 = new ScreenDef("Deck Options - ComboType2 Top", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);

		// Card Order
		screen2.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order", null, false, 0, null);

		screen2.addNote("", null);

		// Deck Options - SubLayout
		screen2 = new ScreenDef("Deck Options - SubLayout", "Deck Options", null, "Help: Deck Options", "Options");
		buttonsByName.put(screen2.getName(), screen2);
		
		screen2.addNote(null, null);
		screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", null);
		
		screen2.addNote("", null);

		// Card Layout
		screen2.addItem(1, "Card Layout", null, "Button L w Arrow", "Callback");
		
		// Statistics Set
		screen2.addListItem(1, "Stat Direction", "Statistics Set", "Value 1", "List Current Deck", null, "Statistics Set");

		screen2.addNote("", null);
		
		// Repeat Missed
		screen2.addListItem(2, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");

		// Font / Alignment
		screen2.addItem(2, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");
		
		// Sound
		screen2.addItem(2, "Sound", null, "Button L w Arrow", "Screen: Sound");

		screen2.addNote("", null);

		// Multiple Choice
		screen2.addItem(3, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");

		// Spelling
		screen2.addItem(3, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
		
		// Drawing
		screen2.addItem(3, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
		
		// Timers / Slideshow
		screen2.addItem(3, "Timers", app.localize("Timers") + " / " + app.localize("Slideshow"), "Button L w Arrow",
				"Screen: Timers - subLayoutOn");
		
		// Card Links
		if (dirtyFlag) {
			screen2.addNote("", null);
			screen2.addItem(4, "Card Links", null, "Button L w Arrow", null);
		}

		// Deck Options - ComboType2
		screen2 = new ScreenDef("Deck Options - ComboType2", "Deck Options", null, "Help: Deck Options", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);
		screen2.addNote("", null);
		
		// Cards to Study
		screen2.addItem(1, "Cards to Study", null, "Button L w Arrow", null);

		// Font / Alignment
		screen2.addItem(1, "Font / Alignment", null, "Button L w Arrow", "Screen: Font / Alignment");

		// Sound
		screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
		
		screen2.addNote("", null);

		// Multiple Choice
		screen2.addItem(2, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");

		// Spelling
		screen2.addItem(2, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
		
		// Drawing
		screen2.addItem(2, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
		
		// Timers / Slideshow
		String title2 = app.localize("Timers") + " / " + app.localize("Slideshow");
		screen2.addItem(2, "Timers", title2, "Button L w Arrow", "Screen: Timers - subLayoutOn");
		
		screen2.addNote("", null);
		
		// Card Layout
		screen2.addItem(3, "Card Layout", null, "Button L w Arrow", "Callback");
		
		// Advanced Layout
		screen2.addItem(3, "Advanced Layout", null, "Bool", null);
		// Advanced Layout is added and then marked selected on this ComboType2 screen only. The
		// SubLayout screen has no such row.
		screen2.find("Advanced Layout").setSelected(true);
		
		// Card Links
		if (dirtyFlag) {
			screen2.addNote("", null);
			screen2.addItem(4, "Card Links", null, "Button L w Arrow", null);
		}

		// Deck Options - Browse Only &c.
		if (basicMode) {
			// These three Browse Only screens exist only in basicMode. Their "Cards to Study
			// Browse Only" target is also registered only in basicMode (1499), so both sides
			// appear or are missing together.
			screen2 = new ScreenDef("Deck Options - Browse Only", "Deck Options", null, "Modal Done", "Back");
			buttonsByName.put(screen2.getName(), screen2);
			screen2.addNote(null, null);
			screen2.addEditItem(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
			screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
			
			screen2 = new ScreenDef("Deck Options - Browse Only 1 Side", "Deck Options", null, "Modal Done", "Back");
			buttonsByName.put(screen2.getName(), screen2);
			screen2.addNote(null, null);
			screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");

			screen2 = new ScreenDef("Deck Options - Browse Only w Sound", "Deck Options", null, "Modal Done", "Back");
			buttonsByName.put(screen2.getName(), screen2);
			screen2.addNote(null, null);
			screen2.addEditItem(0, "Show Side First", null, "Value 1", "List", 0, null, "Show Side First", null, false, 0, null);
			screen2.addItem(0, "Cards to Study", null, "Button L w Arrow", "Screen: Cards to Study Browse Only");
			
			screen2.addNote("", null);
			screen2.addItem(1, "Auto Play Sound", null, "Bool", null);
		}

		// Deck Options - Basic
		screen2 = new ScreenDef("Deck Options - Basic", "Deck Options", "Help: Deck Options", "Modal Done", "Options");
		buttonsByName.put(screen2.getName(), screen2);

		screen2.addNote(null, null);

		// Card Order
		screen2.addEditItem(0, "Card Order", null, "Value 1", "List Current Deck", 0, null, "Card Order",
				"Card Order Options", false, 0, null);
		
		// Repeat Missed
		screen2.addListItem(0, "Repeat Missed", null, "Value 1", "List Current Deck", null, "Repeat Missed");

		// Show Side First
		screen2.addEditItem(0, "Show Side First", null, "Value 1", "List Current Deck", 0, null, "Show Side First",
				"Value 1", false, 0, statisticsSetItem);


		screen2.addNote("", null);
		
		// Sound
		screen2.addItem(1, "Sound", null, "Button L w Arrow", "Screen: Sound");
		
		// Multiple Choice
		screen2.addItem(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");

		// Spelling
		screen2.addItem(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");

		// Drawing
		screen2.addItem(1, "Drawing", null, "Button L w Arrow", "Screen: Drawing");
		
		// Browse Mode
		screen2.addItem(1, "Browse Mode", null, "Bool", null);
		
		screen2.addNote("", null);

		// Show Advanced Menu - Deck
		screen2.addItem(2, "Show Advanced Menu - Deck", "Show Advanced Menu", "Button", "Callback");
		
		// Multiple Choice
		screen = new ScreenDef("Multiple Choice", null, null, "Help: Multiple Choice", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Use Multiple Choice
		screen.addItem(0, "Multiple Choice", null, "Value 1", "List Current Deck");

		screen.addNote("", null);

		
		// Number of Options
		screen.addItem(1, "Max Options", "Number of Options", "Value 1", "List Current Deck");
		
		// MC Play Answer
		screen.addItem(1, "MC Play Answer", "Play Answer", "Value 1", "List Current Deck");
		
		// Limit Options to Category
		screen.addItem(1, "Limit Options to Category", null, "Value 1", "List Current Deck");
		
		// Next Card After Wrong
		screen.addItem(1, "Next Card After Wrong", null, "Value 1", "List Current Deck");
		
		// MC Show Detail After
		screen.addListItem(1, "MC Show Detail After", "Show Detail After", "Value 1",
				"List Current Deck", null, "Show Detail After");
		
		// MC Question Height
		screen.addItem(1, "MC Question Height", "Question Height",
				"Value 1", "List Current Deck");
		
		// Game Speed
		screen.addEditItem(1, "Game Speed", null, "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 30",
				"Speed Game", null, false, 0, null);
		
		screen.addNote("Custom Answers", null);
		screen.addItem(2, "Custom in Order", "Order Custom Answers", "Value 1", "List Current Deck");
		screen.addItem(2, "Ignore Custom Choices", "Ignore Custom Answers", "Value 1",
				"List Current Deck");
		
		screen.addNote("", null);

		// Timers
		screen.addItem(3, "Timers", null, "Button L w Arrow", "Screen: Timers");

		// Spelling
		screen = new ScreenDef("Spelling", null, null, "Help: Spelling", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Use Spelling
		screen.addItem(0, "Spelling", null, "Value 1", "List Current Deck");

		screen.addNote("", null);

		// Clear Answer After Wrong
		screen.addItem(1, "Spell Clear Answer After Wrong", "Clear Answer After Wrong", "Value 1",
				"List Current Deck");
		
		// Show Character Count
		screen.addItem(1, "Spell Show Char Count", "Show Character Count", "Value 1", "List Current Deck");
		
		// Case Sensitive
		screen.addItem(1, "Spell Case Sensitive", "Case Sensitive", "Value 1", "List Current Deck");
		
		// Ignore Punctuation
		screen.addItem(1, "Spell Ignore Punctuation", "Ignore Punctuation", "Value 1",
				"List Current Deck");
		
		// Ignore Diacritics
		screen.addItem(1, "Spell Ignore Diacritics", "Ignore Diacritics", "Value 1",
				"List Current Deck");
		
		// Play Answer
		screen.addItem(1, "Spell Play Answer", "Play Answer", "Value 1", "List Current Deck");
		
		// Show Detail After
		screen.addItem(1, "Spell Show Detail After", "Show Detail After", "Value 1", "List Current Deck");
		
		// Allow Multiple Correct Answers
		screen.addItem(1, "Spell Multiple Correct", "Multiple Correct Answers", "Value 1", "List Current Deck");
		
		// Keyboard Height
		screen.addEditItem(1, "Keyboard Height %", null, "Value 1", "Edit", 5,
				"Height of keyboard as % of screen height.\nValid values: 20 to 80.  Default = 50 || Keyboard Height %",
				"Spelling", null, false, 0, null);
		
		screen.addNote("Advanced", null);
		// The label is wrapped in literal quotes, for example "\"Side 2\"". It goes in the same
		// argument position that carries footer text in other addListItem calls.
		title = String.format(Locale.US, "\"%s\"", app.localize("Side 2"));
		screen.addListItem(2, "Spell Answer Text", "Answer Text", "Value 1", "List Current Deck", title, null);

		// Timers
		screen = new ScreenDef("Timers", app.localize("Timers") + " / " + app.localize("Slideshow"), null,
				"Help: Timers / Slideshow", "Back");
		buttonsByName.put(screen.getName(), screen);

		// The Slideshow section has only this header and footer, so the first item row below is in
		// section 1.
		screen.addNote("Slideshow", "Start slideshow from Browse Mode.");
		
		// Behave like Alarm Timer On
		screen.addNote("Alarm Timer", null);
		screen.addItem(1, "Alarm", "Timer", "Value 1", "List Current Deck");
		screen.addEditItem(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 300.  Default = 6",
				null, null, false, 0, null);
		screen.addItem(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
		screen.addItem(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1",
				"List Current Deck");
		screen.addItem(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
			
		// Hide Question Timer
		title = String.format(Locale.US, "%s\n\n%s", app.localize("Advanced Timers"),
				String.format(Locale.US, "%s 1 → 2", app.localize("Side")));
		screen.addNote(title, null);
		screen.addEditItem(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1",
				"Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0",
				null, null, false, 0, null);


		// Hide MC Answers
		if (appConfig.supportsMultipleChoice()) {
			screen.addEditItem(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1",
					"Edit Current Deck", 4,
					"In Seconds\nValid values: 0 to 30.  Default = 0",
					null, null, false, 0, null);
		}
		
		screen.addItem(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");
		
		title = String.format(Locale.US, "%s 2 → 1", app.localize("Side"));
		screen.addNote(title, null);
		screen.addEditItem(3, "Timer Hide Question 2", "Hide Question Timer", "Value 1",
				"Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0",
				null, null, false, 0, null);


		if (appConfig.supportsMultipleChoice()) {
			screen.addEditItem(3, "Timer MC Hide Answers 2", "Hide MC Answers Timer", "Value 1",
					"Edit Current Deck", 4,
					"In Seconds\nValid values: 0 to 30.  Default = 0",
					null, null, false, 0, null);
		}
		screen.addItem(3, "Timer Wait for Sound 2", "Wait for Sound to Play", "Value 1", "List Current Deck");
		
		// This variant has only the Side 1 → 2 timers. It has no Side 2 → 1 section like the one
		// in the Timers screen at 1087.
		screen = new ScreenDef("Timers - subLayoutOn", app.localize("Timers") + " / " + app.localize("Slideshow"), null, "Help: Timers",
				"Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Slideshow", "Start slideshow from Browse Mode.");

		// Behave like Alarm Timer On
		screen.addNote("Alarm Timer", null);
		screen.addItem(1, "Alarm", "Timer", "Value 1", "List Current Deck");
		screen.addEditItem(1, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 300.  Default = 6",
				null, null, false, 0, null);
		screen.addItem(1, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
		screen.addItem(1, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1",
				"List Current Deck");
		screen.addItem(1, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
			
		// Hide Question Timer
		screen.addNote(app.localize("Advanced Timers"), null);
		screen.addEditItem(2, "Timer Hide Question 1", "Hide Question Timer", "Value 1",
				"Edit Current Deck", 4, "In Seconds\nValid values: 0 to 30.  Default = 0",
				null, null, false, 0, null);


		// Hide MC Answers
		if (appConfig.supportsMultipleChoice()) {
			screen.addEditItem(2, "Timer MC Hide Answers 1", "Hide MC Answers Timer", "Value 1",
					"Edit Current Deck", 4,
					"In Seconds\nValid values: 0 to 30.  Default = 0",
					null, null, false, 0, null);
		}
		
		screen.addItem(2, "Timer Wait for Sound 1", "Wait for Sound to Play", "Value 1", "List Current Deck");
		
		// Slide Delay After Sound Dialog
		screen = new ScreenDef("Slide Delay After Sound", "Delay After Sound", null, "Help: Slideshow", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		// Timer Simple
		screen = new ScreenDef("Timer Simple", "Timer", null, "Help: Timers", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Alarm", "Timer", "Value 1", "List Current Deck");
		screen.addEditItem(0, "Alarm Delay", "Duration", "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 300.  Default = 6",
				null, null, false, 0, null);
		screen.addItem(0, "Alarm Vibrate", "Vibrate", "Value 1", "List Current Deck");
		screen.addItem(0, "Alarm Force Wrong", "Mark Wrong On Expire", "Value 1", "List Current Deck");
		// Show Bar is omitted when applyToAllDecks2 is set. The full Timers screens add it without
		// any condition.
		if (applyToAllDecks2 == false) {
			screen.addItem(0, "Alarm Show Bar", "Show Bar", "Value 1", "List Current Deck");
		}
		
		// Game
		screen = new ScreenDef("Game", "Game Options", "Help: Speed Game", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Game Speed", null, "Value 1", "Edit Current Deck", 4,
				"In Seconds\nValid values: 0.5 to 30",
				null, null, false, 0, null);
		screen.addItem(0, "Max Options", "# of Options", "Value 1", "List Current Deck");
		
		screen.addNote("", null);
		
		screen.addItem(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
		
		screen.addNote("", null);
		
		screen.addItem(2, "Reset High Score", null, "Button", null);
		
		// Game
		screen = new ScreenDef("Game - Adv Layout", "Game Options", "Help: Speed Game", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		// Only a footer pointing elsewhere; the Reset High Score button is in section 1 because of
		// the note at 1179.
		screen.addNote(null, "See Deck Options > Multiple Choice for settings.");

		screen.addNote("\n", null);

		screen.addItem(1, "Reset High Score", null, "Button", null);

		// Quiz Modal
		screen = new ScreenDef("Quiz Modal", "Quiz", "Help: Quiz", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addEditItem(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5,
				"0 = All Cards", null, null, false, 0, null);
		screen.addEditItem(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5,
				"In Minutes\n0 = No time limit", null, null, false, 0, null);
		screen.addItem(0, "Quiz Feedback", "Answer Feedback", "Value 1", "List Current Deck");
		screen.addNote("", null);
		if (getDataStore().supportsMultipleChoice()) {
			screen.addItem(1, "Multiple Choice", null, "Button L w Arrow", "Screen: Multiple Choice");
		}
		if (getDataStore().supportsSpelling()) {
			screen.addItem(1, "Spelling", null, "Button L w Arrow", "Screen: Spelling");
		}
		

		// Quiz Modal
		screen = new ScreenDef("Quiz Modal Taylor", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		// The Taylor quiz screen uses the plain "Edit" and "List" kinds, whereas the other two
		// quiz screens use the "Current Deck" variants.
		screen.addItem(0, "Quiz Decks to Include", "Decks to Include", "Value 1", "Callback");
		screen.addNote("", null);
		screen.addEditItem(1, "Quiz Card Count", "# of Cards", "Value 1", "Edit", 5, "0 = All Cards", null, null, false, 0, null);
		screen.addEditItem(1, "Quiz Time Limit", "Time Limit", "Value 1", "Edit", 5, "In Minutes\n0 = No time limit", null, null, false, 0, null);
		screen.addItem(1, "Quiz Feedback", "Answer Feedback", "Value 1", "List");
		
		// Quiz Modal
		screen = new ScreenDef("Quiz Modal GTown", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Quiz Card Count", "# of Cards", "Value 1", "Edit Current Deck", 5,
				"0 = All Cards", null, null, false, 0, null);
		screen.addEditItem(0, "Quiz Time Limit", "Time Limit", "Value 1", "Edit Current Deck", 5,
				"In Minutes\n0 = No time limit", null, null, false, 0, null);
		screen.addItem(0, "Quiz Feedback", "Immediate Feedback", "Value 1", "List Current Deck");
		
		// Quiz - In Quiz
		screen = new ScreenDef("Quiz In Quiz", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addItem(0, "Quiz Exit", "Exit Quiz", "Button", "Callback");

		// Quiz - Quiz Only
		screen = new ScreenDef("Quiz Only Intro", "Quiz", "None", "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		// Only the Quiz Only Intro screen marks Exit Quiz as selected. The In Quiz screen above
		// adds the same key without doing so.
		screen.addItem(0, "Quiz Exit", "Exit Quiz", "Button", "Callback").setSelected(true);

		// Font / Alignment
		screen = new ScreenDef("Font / Alignment", null, null, "Help: Font / Alignment", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Font Name 1-5", "Font", "Value 1", "Callback");
		screen.addItem(0, "Font Size 1-5", "Font Size", "Value 1", "Screen: Font Size 1-5");
		// autoSync hides both Text Colors and Text Vertical Align. Font and font size remain.
		if (autoSync == false) {
			screen.addItem(0, "Text Colors", null, "Value 1", "Screen: Text Colors");
		}
		screen.addItem(0, "Text Align 1-5", "Text Align", "Value 1", "Screen: Text Align 1-5");
		if (autoSync == false) {
			screen.addListItem(0, "Text Vertical Align", null, "Value 1", "List Current Deck", null, null);
		}
		
		screen = new ScreenDef("Text Colors", null, null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Text Colors_", null);
		screen.addItem(0, "Theme Default", null, "List Item", null);
		screen.addItem(0, "Custom", "Custom | Font Colors", "List Item", null);
		
		screen = new ScreenDef("Text Colors Custom", "Text Colors", null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		// The All Text Color row is in section 0. The per-side colors 1 to 5 follow in section 1.
		screen.addItem(0, "All Text Color", null, "Value 1 Color", "Color Picker");
		screen.addNote("", null);
		screen.addItem(1, "Text Color 1", "Text 1", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 2", "Text 2", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 3", "Text 3", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 4", "Text 4", "Value 1 Color", "Color Picker");
		screen.addItem(1, "Text Color 5", "Text 5", "Value 1 Color", "Color Picker");
		
		// applyToAllDecks changes only the title and the help string. The key "Goal - Deck" stays
		// the same, so lookups by name still work.
		screen = new ScreenDef("Goal - Deck", applyToAllDecks ? "Short-Term Goal" : "Short Term Goal", null,
				applyToAllDecks ? "Help: Short-Term Goal Settings" : "Help: Short Term Goal Settings", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Target Streak
		screen.addListItem(0, "Target Streak", null, "Value 1", "List Current Deck", null, "Target Streak");
		
		// Reduce Streak
		screen.addListItem(0, "Reduce Streak", "Reduce Streak (on wrong)", "Value 1", "List Current Deck",
				null, "Reduce Streak");

		// Remove After Reach Goal
		screen.addListItem(0, "Remove After Reach Goal", applyToAllDecks ? "Remove after Reach Goal" : null,
				"Value 1", "List Current Deck", null, "Remove After Reach Goal");
		
		// New Cards Shown
		if (dirtyFlag) {
			screen.addListItem(0, "Goal New Cards Shown", "New Cards Shown", "Value 1", "List Current Deck", null,
					"New Cards Shown");
		}
		
		// Max Cards in Round
		screen.addListItem(0, "Goal Max Cards in Round", "Max Cards in Round", "Value 1", "List Current Deck", null,
				"Max Cards in Round (Goal)");
		
		// Min Cards in Set
		if (dirtyFlag) {
			screen.addListItem(0, "Goal Min Cards in Set", "Min Cards in Set", "Value 1", "List Current Deck", null,
					"Min Cards in Set (Goal)");
		}
		
		// Flash Goal Bars
		if (dirtyFlag) {
			screen.addListItem(0, "Flash Goal Bars", "Flash Progress Bars", "Value 1", "List Current Deck", null,
					"Flash Progress Bars");
		}

		// Spaced Repetition - Deck
		screen = new ScreenDef("Spaced Repetition - Deck", "Spaced Repetition", null, "Help: Spaced Repetition Settings",
				"Back");
		buttonsByName.put(screen.getName(), screen);

		// Called right after the Spaced Repetition - Deck screen is registered, and without
		// arguments. The local screen variable is not handed to it.
		addSpacedRepetitionOptions();

		// Font Size 1-5
		screen = new ScreenDef("Font Size 1-5", "Font Size", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		screen.addNote(null, null);

		// Font Name 1-5
		screen = new ScreenDef("Font Name 1-5", "Font", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		screen.addNote(null, null);

		// Download Font
		screen = new ScreenDef("Download Font", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		// The footer is shown only when dirtyFlag is set and uploading is false; otherwise null is
		// passed.
		screen.addNote(null, dirtyFlag && uploading == false ?
				"\nIf you are looking for another style of font, contact us." : null);

		// Text Align 1-5
		screen = new ScreenDef("Text Align 1-5", "Text Align", null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null,
				"\nAuto: If there are less than six lines of text, text is centered, otherwise it's left-justified. "
						+ "|| Auto Align Footer");
		
		// Drawing
		screen = new ScreenDef("Drawing", "Drawing", null, "Help: Drawing", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Turn drawing on for sides:", null);
		screen.addNote("", String.format(Locale.US, "\n%s", app.localize(
				"If ON, a drawing box will appear at the bottom of the cards where you can hand-write your answer"
						+ " with your finger.  Drawings are not saved. || Drawing Footer 2")));
		screen.addItem(1, "Advanced", null, "Button L w Arrow", "Screen: Drawing - Advanced");
		
		// Drawing - Advanced
		screen = new ScreenDef("Drawing - Advanced", "Drawing", null, "Help: Drawing", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Pen Width", null, "Value 1", "List");
		screen.addItem(0, "Pen Color", null, "Value 1 Color", "Color Picker");
		screen.addItem(0, "Paint Background", "Background", "Value 1", "List");
		screen.addNote("", null);
		screen.addItem(1, "Paint Show Eraser", "Show Eraser", "Bool", null);
		screen.addItem(1, "Paint Show Undo", "Show Undo", "Bool", null);
		screen.addItem(1, "Paint Full Screen", "Full Screen", "Bool", null);
		
		// Cards to Study Main
		screen = new ScreenDef("Cards to Study Main", "Cards to Study", null, "Help: Cards to Study", "Back");
		buttonsByName.put(screen.getName(), screen);

		// With applyToAllDecks the first section gets a null title instead of "Show".
		screen.addNote(applyToAllDecks ? null : "Show", null);

		if (basicMode) {
			screen.addListItem(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
			screen.addListItem(0, "Show Flagged", "Flagged", "Value 1", "List", null, null);
		} else {
			// Show Streak
			MenuItem showStreak = new MenuItem("Show Streak GT", ">", "Bool", null, null, null);
			screen.addEditItem(0, "Show Streak", "Streak", "Value 1", "List", 0, null, "Show Streak",
					applyToAllDecks ? null : "Bool", false, 0, showStreak);
			
			// Show Interval
			if (getDataStore().supportsInterval()) {
				screen.addEditItem(0, "Show Interval", "Interval", "Value 1", "List", 0, null, null,
						"Bool", false, 0, new MenuItem("Show Interval GT", ">", "Bool", null, null, null));
			}
			
			// Show Excluded, Flagged
			screen.addListItem(0, "Show Excluded", "Excluded", "Value 1", "List", null, "Show Excluded");
			screen.addListItem(0, "Show Flagged", "Flagged", "Value 1", "List", null, null);
			
			// Show Review Count
			if (dirtyFlag || applyToAllDecks2) {
				screen.addEditItem(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null,
						"Show Review Count", "Bool", false, 0,
						new MenuItem("Show Review Count LT", "<", "Bool", null, null, null));
	
				// Card Range
				if (dirtyFlag) {
					screen.addItem(0, "Range of Cards Main", "Card Range", "Value 1", "Callback");
				}
				
				// Show Max Cards
				if (applyToAllDecks2) {
					screen.addEditItem(0, "Show Max Cards", "Max # of Cards", "Value 1", "Edit", 5, null,
							"Max # of Cards", null, false, 0, null);
				}
			}
	
			// Additional Statistic / Interval
			if (dirtyFlag) {
				screen.addListItem(0, "Other Streak Interval", "Additional Streak / Interval", "Value 1",
						"Screen: Other Streak Interval", null, null);
			}
			
			// Show Review Count
			if (applyToAllDecks) {
				screen.addEditItem(0, "Show Review Count", "Review Count", "Value 1", "List", 0, null,
						"Show Review Count", null, false, 0, null);
			}
		}

		// basicMode replaces the category header with an empty note. Only the first category label
		// changes ("Category" instead of "Category 1").
		screen.addNote(!basicMode ? "Select Categories to Study" : "", null);


		title = basicMode == false ? "Category 1" : "Category";
		screen.addItem(1, "Select Cat to Study 1", title, "Value 1", "Callback");
		screen.addItem(1, "Select Cat to Study 2", "Category 2", "Value 1", "Callback");
		screen.addItem(1, "Select Cat to Study 3", "Category 3", "Value 1", "Callback");
		screen.addItem(1, "Select Cat to Study 4", "Category 4", "Value 1", "Callback");
		
		screen.addNote("", null);

		screen.addListItem(2, "Category And / Or", "And / Or", "Value 1", "List",
				app.localize("Default") + ": " + app.localize("And"), "And / Or");


		// Reset All Excluded (basicMode)
		if (basicMode) {
			screen.addNote("", null);
			screen.addItem(3, "Reset All Excluded", null, "Button", null);
			screen.addItem(3, "Reset All Flagged", null, "Button", null);
		}
		
		// Range of Cards
		screen = new ScreenDef("Range of Cards Off", "Card Range", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote("", null);
		screen.addItem(0, "Range of Cards", "Card Range", "Bool", null);
		
		// Range of Cards
		screen = new ScreenDef("Range of Cards On", "Card Range", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote("", null);
		screen.addItem(0, "Range of Cards", "Card Range", "Bool", null);
		screen.addNote("", null);
		screen.addEditItem(1, "Range From Card", "From Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
		screen.addEditItem(1, "Range To Card", "To Card #", "Value 1", "Edit", 5, null, null, null, false, 0, null);
		// The asterisk in this footer refers to the "Apply After *" label below; the two strings
		// have to be edited together.
		screen.addNote("", "* Apply after other \"Cards to Study\" filtering");
		screen.addItem(2, "Range Apply After", "Apply After *", "Bool", null);

		// Additional Statistic / Interval
		screen = new ScreenDef("Other Streak Interval", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote("", null);
		screen.addItem(0, "Other Statistics Set", "Statistics Set", "Value 1", "List");
		screen.addNote("", null);
		MenuItem otherStreakItem = new MenuItem("Other Streak GT", ">", "Bool", null, null, null);
		screen.addEditItem(0, "Other Streak", "Streak", "Value 1", "List", 0, null, null, "Bool", false, 0, otherStreakItem);
		screen.addEditItem(0, "Other Interval", "Interval", "Value 1", "List", 0, null, null, "Bool", false, 0,
				new MenuItem("Other Interval GT", ">", "Bool", null, null, null));

		// Category Select
		screen = new ScreenDef("Cards to Study Cat Select", "Category X", null, "Modal Done", "Back");
		buttonsByName.put(screen.getName(), screen);


		// Show Known Info
		screen = new ScreenDef("Cards to Study Known", "Cards to Study", null, null, "Back");
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		
		// Show Known
		screen.addItem(0, "Show Known", "Show", "Value 1", "List");

		screen.addItem(0, "Show Flagged Only", null, "Bool", null);
		
		screen.addNote("", null);
		
		// Reset All to Unknown
		screen.addItem(1, "Reset All to Unknown", null, "Button", null);

		// Reset All Flagged
		screen.addItem(1, "Reset All Flagged", null, "Button", null);

		// Show Known Info Browse Only
		if (basicMode) {
			screen = new ScreenDef("Cards to Study Browse Only", "Cards to Study", null, null, "Back");
			buttonsByName.put(screen.getName(), screen);
			
			screen.addNote(null, null);

			screen.addItem(0, "Show Flagged Only", null, "Bool", null);
			screen.addNote("", null);
			screen.addItem(1, "Reset All Flagged", null, "Button", null);
		}
		
		// Sound
		screen = new ScreenDef("Sound", null, null, "Help: Sound", null);
		buttonsByName.put(screen.getName(), screen);

		// The Sound screen has four layouts. A full one is used with dirtyFlag. A
		// speed-and-autoplay one is used with applyToAllDecks2. A per-side one is used without
		// altTheme. With altTheme, the split depends on the data store's sound support.
		if (dirtyFlag) {
			screen.addNote(null, null);

			// TTS
			if (dirtyFlag || applyToAllDecks && dbInvalid == false) {
				screen.addItem(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
			}

			screen.addNote("", null);

			// Play Count
			screen.addItem(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
			
			// Play Delay
			screen.addItem(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");

			// Volume
			screen.addItem(1, "Volume - All Sides", "Volume", "Value 1", "Callback");

			// Auto Play Sound
			screen.addListItem(1, "Sound Auto Play", "Auto Play Sound", "Value 1", "List Current Deck",
					"Double-tap sound play button to toggle Auto-Play on/off.", null);

			// Allow Pause
			screen.addListItem(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck", null,
					"Allow Pause");

			// Confirmation Sounds
			screen.addNote("Confirmation Sounds", null);
			// Show Confirmation
			screen.addListItem(2, "Confirmation Play", "Play Confirmation", "Value 1", "List Current Deck", null,
					"Confirmation Sounds");

			// Theme
			screen.addEditItem(2, "Confirmation Theme", "Theme", "Value 1", "List All Deck", 0, null, null, null, true,
					0, null);
			
			// Volume
			screen.addListItem(2, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);

			// Global
			screen.addNote(String.format(Locale.US, "\n%s", app.localize("Global")), null);
			screen.addItem(3, "Enable Double-Tap", null, "Bool", null);
		} else {
			if (applyToAllDecks2) {
				screen.addNote(null, null);
				screen.addItem(0, "TTS Speed", null, "Value 1", "List Current Deck");
				screen.addNote(null, null);
				screen.addItem(1, "Auto Play Sound", null, "Bool", null);
			} else if (altTheme == false) {
				screen.addNote(null, null);

				// TTS
				if (dirtyFlag || applyToAllDecks && dbInvalid == false) {
					screen.addItem(0, "TTS", "Text to Speech (TTS)", "Button L w Arrow", "Callback");
				}

				screen.addNote("", null);

				// Play Count
				screen.addItem(1, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
				
				// Play Delay
				screen.addItem(1, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
	
				// Volume
				screen.addItem(1, "Volume - All Sides", "Volume", "Value 1", "Callback");
				
				// Allow Pause
				if (autoSync == false) {
					screen.addItem(1, "Sound Allow Pause", "Allow Pause", "Value 1", "List Current Deck");
				}

				// Global
				screen.addNote(String.format(Locale.US, "\n%s", app.localize("Global")), null);
				
				// Auto Pronounce
				screen.addItem(2, "Auto Play Sound", null, "Bool", null);
				
				if (dirtyFlag) {
					screen.addItem(2, "Enable Double-Tap", null, "Bool", null);
				}
			} else {
				// The data store is queried only when dbInvalid is true. Otherwise the else branch
				// with the play, delay and volume rows is used.
				if (dbInvalid && getDataStore().supportsSound() == false) {
					screen.addNote("Confirmation Sounds", null);
					screen.addListItem(0, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
					screen.addListItem(0, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
					screen.addListItem(0, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
				} else {
					screen.addNote(null, null);
					screen.addItem(0, "Play Count - All Sides", "Play Count", "Value 1", "Callback");
					screen.addItem(0, "Play Delay - All Sides", "Repeat Delay", "Value 1", "Callback");
					screen.addItem(0, "Volume - All Sides", "Volume", "Value 1", "Callback");
					screen.addNote("Confirmation Sounds", null);
					screen.addListItem(1, "Confirmation Play", "Play Confirmation", "Value 1", "List All Deck", null, null);
					screen.addListItem(1, "Confirmation Theme", "Theme", "Value 1", "List All Deck", null, null);
					screen.addListItem(1, "Confirmation Volume", "Volume", "Value 1", "List All Deck", null, null);
					screen.addNote("\nGlobal", null);
					screen.addItem(2, "Auto Play Sound", null, "Bool", null);
					screen.addItem(2, "Enable Double-Tap", null, "Bool", null);
				}
			}
		}

		// Play Count
		screen = new ScreenDef("Play Count - All Sides", "Play Count", null, "Help: Play Count", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);

		// Play Delay
		screen = new ScreenDef("Play Delay - All Sides", "Repeat Delay", null, "Help: Repeat Delay", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Volume
		screen = new ScreenDef("Volume - All Sides", "Volume", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);

		// Add Deck
		screen = new ScreenDef("Add Deck", null, null, "Help: Adding Decks", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		// When dirtyFlag is false and dbInvalid is true, only a short menu is built: empty deck,
		// combo deck and folder. Any other combination gets the full import menu with the service
		// entries.
		if (dirtyFlag == false && dbInvalid) {
			screen.addNote(null, null);
			
			// Add Empty Deck
			screen.addItem(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			screen.addNote("", null);

			// Create Combo Deck
			screen.addItem(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			screen.addItem(1, "New Folder", null, "Button w Arrow", "Screen: New Folder");
		} else {
			screen.addNote("", null);
			
			// Guide Me
			screen.addItem(0, "Guide Me", null, "Button w Arrow", null);
			screen.addNote("", null);

			// The eleventh argument carries a drawable resource id here. The other addEditItem
			// calls in this method pass 0 in that position.
			screen.addEditItem(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_fcd_library, null);

			screen.addEditItem(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_dropbox, null);
			screen.addEditItem(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_google, null);
			screen.addEditItem(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_onedrive, null);

			// Add Private Deck
			screen.addItem(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
			
			screen.addNote("", null);

			// Add Empty Deck
			screen.addItem(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			// Create Combo Deck
			screen.addItem(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			screen.addItem(2, "New Folder", null, "Button w Arrow", "Screen: New Folder");
			
			screen.addNote("", null);
			screen.addNote("", null);

			screen.addEditItem(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);

			screen.addItem(3, "Quizlet Info", "Quizlet", "Button w Arrow", null);
		}
		
		screen = new ScreenDef("Add Deck from Folder", "Add Deck", null, "Help: Adding Decks", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		// Same split as Add Deck at 1640. In the full branch, this screen has no New Folder row.
		if (dirtyFlag == false && dbInvalid) {
			screen.addNote(null, null);
			
			// Add Empty Deck
			screen.addItem(0, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			screen.addNote("", null);

			// Create Combo Deck
			screen.addItem(1, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			screen.addItem(1, "New Folder", null, "Button w Arrow", "Screen: New Folder");
		} else {
			screen.addNote("", null);
			
			// Guide Me
			screen.addItem(0, "Guide Me", null, "Button w Arrow", null);
			screen.addNote("", null);

			screen.addEditItem(1, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_fcd_library, null);

			screen.addEditItem(1, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_dropbox, null);
			screen.addEditItem(1, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_google, null);
			screen.addEditItem(1, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_onedrive, null);

			// Add Private Deck
			screen.addItem(1, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
			
			screen.addNote("", null);

			// Add Empty Deck
			screen.addItem(2, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");
			
			// Create Combo Deck
			screen.addItem(2, "Create Combo Deck", "Combination Deck", "Button w Arrow", "Screen: Create Combo Deck");
			
			screen.addNote("", null);
			screen.addNote("", null);

			screen.addEditItem(3, "Local Storage", null, "Button w Arrow", null, 0, null, null, null, false, 0, null);

			screen.addItem(3, "Quizlet Info", "Quizlet", "Button w Arrow", null);
		}
		
		// Guide Me
		screen = new ScreenDef("Guide Me", null, null, "Help: Adding Decks", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("I want to download pre-made sets:", null);

		screen.addEditItem(0, "Shared Library", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_fcd_library, null);

		title = String.format(Locale.US, "%s\n\n%s", app.localize("I want to make my own flashcards..."), app.localize("Within the app:"));
		screen.addNote(title, null);
		
		screen.addItem(1, "Add Empty Deck Menu", "Empty Deck", "Button w Arrow", "Screen: Add Empty Deck");

		screen.addNote("Using Excel:", null);
		screen.addEditItem(2, "Dropbox", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_dropbox, null);
		screen.addEditItem(2, "OneDrive", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_onedrive, null);

		// The second argument adds the "* recommended" footer under the spreadsheet option.
		screen.addNote("Using an online spreadsheet:", "* recommended if you're not sure");
		screen.addEditItem(3, "Google Drive", null, "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_google, null);

		screen.addNote(
				app.localize("I'd rather not use Dropbox or Google Drive and instead create my flashcards in any spreadsheet or") + " "
						+ app.localize("text editor and use the app's website to transfer my flashcards to the app (no account required):"),
				null);
		screen.addItem(4, "Add Private Deck Menu", "Private Deck", "Button w Arrow", null);
		screen.addNote(" ", null);

		// Quizlet
		screen = new ScreenDef("Quizlet Info", null, null, null, "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Quizlet no longer allows Flashcards Deluxe to download their material directly.", null);
		screen.addNote(
				"\nYou can still transfer text-only flashcards from Quizlet:\n\n1) At quizlet.com, view the set you want to transfer"
						+ "\n\n2) Tap the round blue button with 3 dots ... (near the top under the set name)\n\n3) Export\n\n4) Click "
						+ "\"Copy Text\"\n\nYou can now paste into a spreadsheet... or into our website and transfer using the steps below:\n\n5) " + "Go to "
						+ "deckshare.example and click \"Upload\" at top-right\n\n6) Enter a deck code (you create; used to find your "
						+ "flashcards)\n\n7) Enter a deck name\n\n8) Paste your copied text into the \"Flashcard Text\" box\n\n9) Click \"Upload "
						+ "Flashcards\"\n\n10) In Flashcards Deluxe, tap + (add deck), Private Deck, and enter your Deck Code, Download",
				null);
		
		// Add Empty Deck
		screen = new ScreenDef("Add Empty Deck", "Empty Deck", null, "Help: Empty Deck", null);
		buttonsByName.put(screen.getName(), screen);

		// Deck Name and the Create Deck button share section 0 under this header.
		screen.addNote("Add Cards Manually", null);
		
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Add Empty Deck", "Create Deck", "Button", null);
		
		// Create Combo Deck
		screen = new ScreenDef("Create Combo Deck", "Combination Deck", null, "Help: Combination Deck", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, "\nA combination deck allows you to group multiple decks together and study them as a group."
				+ " || Create Combination Footer");
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Create Combo Deck", "Create", "Button", null);
		screen.addNote("Advanced", null);
		// The combo-type switch is in the Advanced section 1.
		screen.addItem(1, "Combo Type 2", "Settings by Sub-deck", "Bool", null);

		// New Folder
		screen = new ScreenDef("New Folder", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, "\nFolders can help organize large number of decks.  "
				+ "Folders only affect the listing of decks. || Create Folder Footer");
		screen.addEditItem(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Create Folder", "Create", "Button", null);
		
		// Edit Deck
		screen = new ScreenDef("Edit Deck", null, null, "Help: Editing / Sharing Decks", "Deck");
		buttonsByName.put(screen.getName(), screen);

		// Same short or full split as 1640. Only the full layout offers Deck Code, Download /
		// Update, Export and Advanced.
		if (dirtyFlag == false && dbInvalid) {
			// Deck Name
			screen.addNote(null, null);
			screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
			screen.addNote("", null);
			
			// Edit Cards
			screen.addItem(1, "Edit Cards", null, "Button w Arrow", null);

			// Clear Statistics
			if (autoSync == false) {
				screen.addItem(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
			}
		} else {
			// Deck Name
			screen.addNote(null, null);
			screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
			// The Deck Code field and its footer exist only in the full layout.
			screen.addEditItem(0, "Deck Code", null, "Value 2", "Edit", 2,
					"A deck code is used when downloading and exporting a private deck.", null, null, false, 0, null);
			screen.addNote("", null);

			// Download / Update
			screen.addItem(1, "Update Cards", "Download / Update", "Button w Arrow", null);

			// Export / Share
			screen.addItem(1, "Export Deck Menu", "Export / Share", "Button w Arrow", null);
			
			screen.addNote("", null);

			// Edit Cards
			screen.addItem(2, "Edit Cards", null, "Button w Arrow", null);

			// Clear Statistics
			screen.addItem(2, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
			
			// Advanced
			screen.addItem(2, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null);
		}
		
		// Edit Deck - Adv
		screen = new ScreenDef("Edit Deck - Adv - Private", "Edit Deck", null, "Help: Editing / Sharing Decks", "Back");
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addEditItem(0, "Media Dir", null, "Value 2", "Edit", 3,
				"A web URL where your pictures and sounds can be found. || Media Dir Footer", "Media Dir", null,
				false, 0, null);
		screen.addListItem(0, "Media Deck", null, "Value 2", "List", null, "Media Deck");

		screen.addNote("", null);
		// Both HTML-related toggles are in section 1.
		screen.addItem(1, "No Parse Html", "Don't Parse HTML", "Bool", null);
		screen.addItem(1, "MathJax", null, "Bool", null);
		
		screen.addNote("", null);
		
		screen.addItem(2, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
		
		// Edit Deck - Adv - Public
		screen = new ScreenDef("Edit Deck - Adv - Public", "Edit Deck", null, "Help: Push Back Due Dates", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addItem(0, "Push Back Due Menu", "Push Back Due Dates", "Button w Arrow", null);
		
		// Push Back Due Dates
		screen = new ScreenDef("Push Back Due Dates", null, null, "Help: Push Back Due Dates", "Back");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Push Back Days", "Days", "Value 1", "Edit", 4,
				"Valid values: -100 to 100",
				null, null, false, 0, null);
		screen.addNote("", null);
		screen.addItem(1, "Push Back Due Dates", null, "Button", null);
		screen.addNote("", null);
		
		// Edit Combo Deck
		screen = new ScreenDef("Edit Combo Deck", null, null, "Help: Combination Deck", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
		screen.addItem(0, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
		
		// Advanced
		screen.addItem(0, "Advanced", null, "Button w Arrow", "Screen: Edit Deck - Adv - Public");

		screen.addNote("Decks to include in combination:", null);
		
		// Folders
		screen = new ScreenDef("Edit Folder", null, null, "Help: Folders", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Deck Name", "Folder Name", "Value 2", "Edit", 1, null, null, null, false, 0, null);

		screen.addNote("Decks to include in folder:", null);
		
		// Paid Deck Options
		screen = new ScreenDef("Paid Deck Options", "Premium Deck", null, null, "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		screen.addEditItem(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);

		screen.addNote("", null);

		// Edit Cards
		screen.addItem(1, "Edit Cards", null, "Button", null);
		
		// Clear Statistics
		if (autoSync == false) {
			screen.addItem(1, "Clear Statistics Menu", "Clear Statistics", "Button w Arrow", null);
	
			// Advanced
			screen.addItem(1, "Edit Deck - Advanced", "Advanced", "Button w Arrow", null);
			
			screen.addNote("", null);
			
			// Description
			screen.addItem(2, "Description", null, "Value 2 Lib", null);
		}
		

		// Clear Statistics Menu 1
		screen = new ScreenDef("Clear Statistics Menu 1", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("Clear:", null);
		
		// Progress
		screen.addItem(0, "Clear Progress", "Progress", "Bool", null);
		
		// Status: Exclude
		screen.addItem(0, "Clear Exclude Status", app.localize("Status") + ": " + app.localize("Exclude"), "Bool", null);
		
		// Flag
		screen.addItem(0, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(1, "Clear Statistics", "Clear Statistics", "Button", null);
		
		// Clear Statistics Menu 1 (GT)
		screen = new ScreenDef("Clear Statistics Menu 1 GTown", "Reset", null, "Help: Reset", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress
		screen.addItem(0, "Clear Progress", "Reset progress Statistics", "Bool", null);
		
		// Status: Exclude
		screen.addItem(0, "Clear Exclude Status", "Include all cards", "Bool", null);
		
		// Flag
		screen.addItem(0, "Clear Flag", "Remove all flags", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(1, "Clear Statistics", "Save Settings", "Button", null);

		// Clear Statistics Menu 2
		screen = new ScreenDef("Clear Statistics Menu 2", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress 1/2
		screen.addItem(0, "Clear Progress 1", app.localize("Progress") + " 1", "Bool", null);
		
		// Status: Exclude 1/2
		screen.addItem(0, "Clear Exclude Status 1", app.localize("Status") + ": " + app.localize("Exclude") + " 1", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 2/2
		screen.addItem(1, "Clear Progress 2", app.localize("Progress") + " 2", "Bool", null);
		
		// Status: Exclude 2/2
		screen.addItem(1, "Clear Exclude Status 2", app.localize("Status") + ": " + app.localize("Exclude") + " 2", "Bool", null);
		
		screen.addNote("", null);
		
		// Flag
		screen.addItem(2, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(3, "Clear Statistics", "Clear Statistics", "Button", null);

		// Clear Statistics Menu 3
		screen = new ScreenDef("Clear Statistics Menu 3", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress 1/3
		screen.addItem(0, "Clear Progress 1", app.localize("Progress") + " 1", "Bool", null);
		
		// Status: Exclude 1/3
		screen.addItem(0, "Clear Exclude Status 1", app.localize("Status") + ": " + app.localize("Exclude") + " 1", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 2/3
		screen.addItem(1, "Clear Progress 2", app.localize("Progress") + " 2", "Bool", null);
		
		// Status: Exclude 2/3
		screen.addItem(1, "Clear Exclude Status 2", app.localize("Status") + ": " + app.localize("Exclude") + " 2", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 3/3
		screen.addItem(2, "Clear Progress 3", app.localize("Progress") + " 3", "Bool", null);
		
		// Status: Exclude 3/3
		screen.addItem(2, "Clear Exclude Status 3", app.localize("Status") + ": " + app.localize("Exclude") + " 3", "Bool", null);
		
		screen.addNote("", null);
		
		// Flag
		screen.addItem(3, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(4, "Clear Statistics", "Clear Statistics", "Button", null);

		// Clear Statistics Menu 4
		screen = new ScreenDef("Clear Statistics Menu 4", "Clear Statistics", null, "Help: Clear Statistics", "Deck");
		buttonsByName.put(screen.getName(), screen);

		screen.addNote(null, null);
		
		// Progress 1/4
		screen.addItem(0, "Clear Progress 1", app.localize("Progress") + " 1", "Bool", null);
		
		// Status: Exclude 1/4
		screen.addItem(0, "Clear Exclude Status 1", app.localize("Status") + ": " + app.localize("Exclude") + " 1", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 2/4
		screen.addItem(1, "Clear Progress 2", app.localize("Progress") + " 2", "Bool", null);
		
		// Status: Exclude 2/4
		screen.addItem(1, "Clear Exclude Status 2", app.localize("Status") + ": " + app.localize("Exclude") + " 2", "Bool", null);
		
		screen.addNote("", null);
		
		// Progress 3/4
		screen.addItem(2, "Clear Progress 3", app.localize("Progress") + " 3", "Bool", null);
		
		// Status: Exclude 3/4
		screen.addItem(2, "Clear Exclude Status 3", app.localize("Status") + ": " + app.localize("Exclude") + " 3", "Bool", null);
		
		screen.addNote("", null);

		// Progress 4/4
		screen.addItem(3, "Clear Progress 4", app.localize("Progress") + " 4", "Bool", null);
		
		// Status: Exclude 4/4
		screen.addItem(3, "Clear Exclude Status 4", app.localize("Status") + ": " + app.localize("Exclude") + " 4", "Bool", null);
		
		screen.addNote("", null);
		
		// Flag
		screen.addItem(4, "Clear Flag", "Flag", "Bool", null);
		
		screen.addNote("", null);
		
		// Clear Statistics
		screen.addItem(5, "Clear Statistics", "Clear Statistics", "Button", null);
		

		// Send Feedback
		screen = new ScreenDef("Send Feedback", null, "None", "Modal Cancel", null);
		buttonsByName.put(screen.getName(), screen);

		screen.addNote("", null);
		screen.addEditItem(0, "Feedback Comment", "Comment", "Value 2 Comment", "Edit", 0, null, null, null, false, 0, null);
		screen.addNote("", null);
		screen.addItem(1, "Feedback Send", "Send", "Button", null);
		screen.addNote("", null);
		// The info row uses the "Text" kind under the key "Feedback Info".
		screen.addItem(2, "Feedback Info", "Send", "Text", null);
		
		// Single Premium
		screen = new ScreenDef("Single Premium", "Upgrade?", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addItem(0, "Single Premium Purchase", "Purchase", "Button", null);
		
		// Tone Colors
		screen = new ScreenDef("Tone Colors", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);

		// Uses the same confirmed-or-freeEdition test as the Tocfl Sync item at 69.
		if (confirmed || freeEdition) {
			screen.addNote("", null);
			screen.addItem(-1, "Color Characters", null, "Bool", null);
			screen.addItem(-1, "Color Pinyin", null, "Bool", null);
		}
		// Light tones use keys 0-4, dark tones keys 5-9; both are labelled Tone 1-5
		screen.addNote("Light Background", null);
		for (int i = 0; i < 5; i++) {
			// Example: i = 2 gives key "Tone Color 2" with the label "Tone 3"; the dark loop gives
			// key "Tone Color 7" with the same label.
			screen.addItem(-1, "Tone Color " + i, "Tone " + (i + 1), "Value 1 Color", "Color Picker");
		}
		screen.addNote("Dark Background", null);
		for (int i = 0; i < 5; i++) {
			// Keys here run 5 to 9, so they never collide with the light keys 0 to 4.
			screen.addItem(-1, "Tone Color " + (i + 5), "Tone " + (i + 1), "Value 1 Color", "Color Picker");
		}
		screen.addNote("", null);
		screen.addItem(-1, "Tone Colors Reset", "Reset to Defaults", "Button", null);
		
		
		// About
		screen = new ScreenDef("About", null, null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addItem(0, "About", null, "Text", null);
		
		// Publishing
		screen = new ScreenDef("Publishing Simple", "Publishing", null, null, null);
		buttonsByName.put(screen.getName(), screen);
		
		screen.addNote(null, null);
		screen.addItem(0, "Pub Prod UI", "Production UI", "Bool", null);
		screen.addItem(0, "Pub Restart App", "Quit App to Restart", "Button", null);
	}

}
