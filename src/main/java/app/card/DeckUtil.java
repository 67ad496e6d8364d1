package app.card;

import android.graphics.Typeface;

import java.io.File;

import app.settings.AppSettings;
import app.util.ColorValue;

/**
 * A deck's text style (per-field fonts, sizes, effects, colours, links between fields), kept in the deck's
 * options, and the rules that pick which deck a setting is stored on.
 */
public class DeckUtil {
	private final DeckConfig config;

	public DeckUtil(DeckConfig config) {
		this.config = config;
	}

	public int getStripMode() {
		return config.getInt("StripMode");
	}

	public int[] getSizeLevels() {
		return config.getFontSizes();
	}

	public String getFont(int field) {
		return config.getFontName(field);
	}

	public int[] getEffects() {
		return config.getTextAligns();
	}

	public boolean hasColors() {
		return config.hasCustomTextColors();
	}

	public ColorValue getColor(int field) {
		return config.getTextColor(field);
	}

	/** The field each field is linked to (0 none), or null when no field has a link. */
	public int[] getLinks() {
		for (int link : config.getInts("Links"))
			if (link != 0)
				return config.getInts("Links");
		return null;
	}

	public int getLink(int field) {
		return config.getInts("Links")[field];
	}

	public String getDeckKey() {
		return config.getText("DeckKey");
	}

	public int getTagField() {
		return config.getInt("TagField");
	}

	public int[] getFieldTypes() {
		return config.getInts("FieldTypes");
	}

	/** Category settings are the "Cards to Study" category choices and the category selections. */
	public static boolean isCategorySetting(String name) {
		return name.startsWith("Select Cat") || name.equals("Cards to Study Cat Select");
	}

	/** Layout options are the per-side font, size and alignment settings and the card layout. */
	public static boolean isLayoutOption(String key) {
		return key.startsWith("Font Size") || key.startsWith("Font Name") || key.startsWith("Text Align")
				|| key.startsWith("Card Layout") || key.startsWith("Layout");
	}

	public static boolean isSubLayoutKey(String key) {
		return key.contains("SubLayout");
	}

	/**
	 * The deck a setting is kept on: the sub-deck when it keeps its own layout (layout options) or its own options
	 * (other settings), else the root deck.
	 */
	public static Deck2 findOptionDeck(Deck2 root, Deck2 sub, String setting) {
		if (sub == null || sub == root)
			return root;
		boolean own = isLayoutOption(setting) ? sub.getOptions().keepsOwnLayout() : sub.getConfig().usesOwnOptions();
		return own || root == null ? sub : root;
	}

	public static Deck2 getTargetDeck(Deck2 current, Deck2 beforeSubDeck, String setting) {
		return findOptionDeck(beforeSubDeck != null ? beforeSubDeck : current, current, setting);
	}

	/** The deck to change: the given one, else the defaults holder. */
	public static Deck2 resolveDeck(Deck2 deck, Deck2 defaultDeck, String setting) {
		return deck != null ? findOptionDeck(deck.getParentDeck() != null ? deck.getParentDeck() : deck, deck, setting)
				: defaultDeck;
	}

	/** A font's name without the "* " marker of user fonts and without its file extension. */
	public static String cleanFontName(String name) {
		String clean = name.startsWith("* ") ? name.substring(2) : name;
		int dot = clean.lastIndexOf('.');
		return dot > 0 ? clean.substring(0, dot) : clean;
	}

	/** A user font ("* file.ttf" in the Fonts folder) or a system font family. */
	public static Typeface getTypeface(String name) {
		if (name.startsWith("* ")) {
			File file = new File(AppSettings.getInstance().getRootPath() + "Fonts/" + name.substring(2));
			if (file.exists())
				return Typeface.createFromFile(file);
		}
		return Typeface.create(cleanFontName(name), Typeface.NORMAL);
	}
}
