package anim;

import android.net.Uri;

import java.util.ArrayList;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;

/**
 * A card link of a deck: text of one field of a card (the source field) is looked up in a field of
 * the cards of a target deck (0 = the deck itself). Match types: 1 full source in partial target,
 * 2 partial source in full target, 3 partial by word, 4 partial by character; types 3 and 4 can
 * be limited to whole words.
 */
public class CardAnimations {
	private static final String SEPARATORS = " \t\n\r.,;:!?()[]{}<>\"'/\\-\u3000\u3001\u3002\uff0c\uff1f\uff01";

	private int matchType;
	private int sourceField;
	private int targetDeckId;
	private int targetField;
	private boolean wholeWords;

	/** Link text found on a card: the link definition, the text, how to open it (1 = study the card), and the card it leads to. */
	public static class TextSelection {
		public CardAnimations card;
		public String text;
		public int mode;
		public CardItem item;
	}

	/** A card's HTML with its link texts made into "link:" anchors. */
	public static class CardData {
		public String html;
	}

	public CardAnimations(int matchType, int sourceField, int targetDeckId, int targetField, boolean wholeWords) {
		this.matchType = matchType;
		this.sourceField = sourceField;
		this.targetDeckId = targetDeckId;
		this.targetField = targetField;
		this.wholeWords = wholeWords;
	}

	/** Characters that end a word for whole-word matching. */
	public static String getSeparators() {
		return SEPARATORS;
	}

	/**
	 * Wraps the text of each link's source field, where it stands in the HTML, in an anchor
	 * "link:&lt;field&gt;:&lt;text&gt;". Null when the deck has no links or none applies.
	 */
	public static CardData buildCardData(Deck2 deck, CardItem card, String html) {
		String result = html;
		for (CardAnimations link : (ArrayList<CardAnimations>)deck.getLinkData().getLinks()) {
			String text = card.getFieldValue(link.sourceField);
			if (text == null || text.trim().length() == 0 || !result.contains(text)) continue;
			result = replaceInText(result, text, "<a href=\"link:" + link.sourceField + ":" + Uri.encode(text) + "\">" + text + "</a>");
		}
		if (result.equals(html)) return null;
		CardData data = new CardData();
		data.html = result;
		return data;
	}

	/**
	 * Replaces text where it starts outside a tag and outside an anchor, so a field's own markup
	 * ("<b>cat</b>") still matches at its opening tag, but no attribute or earlier link is touched.
	 */
	private static String replaceInText(String html, String text, String replacement) {
		StringBuilder sb = new StringBuilder();
		boolean inAnchor = false;
		int i = 0;
		while (i < html.length()) {
			if (!inAnchor && html.startsWith(text, i)) {
				sb.append(replacement);
				i += text.length();
			} else if (html.charAt(i) == '<') {
				int end = html.indexOf('>', i);
				end = end < 0 ? html.length() : end + 1;
				String tag = html.substring(i, end).toLowerCase();
				if (tag.matches("(?s)<a[\\s>].*")) inAnchor = true;
				else if (tag.matches("(?s)</a[\\s>].*")) inAnchor = false;
				sb.append(html, i, end);
				i = end;
			} else
				sb.append(html.charAt(i++));
		}
		return sb.toString();
	}

	public int getMatchType() {
		return matchType;
	}

	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}

	public String getMatchTypeName() {
		switch (matchType) {
		case 2: return "Partial - Full";
		case 3: return "Partial - Partial (by word)";
		case 4: return "Partial - Partial (by character)";
		default: return "Full - Partial";
		}
	}

	public int getSourceField() {
		return sourceField;
	}

	public void setSourceField(int sourceField) {
		this.sourceField = sourceField;
	}

	public int getTargetField() {
		return targetField;
	}

	public void setTargetField(int targetField) {
		this.targetField = targetField;
	}

	public void setTargetDeckId(int targetDeckId) {
		this.targetDeckId = targetDeckId;
	}

	/** The link as its deck keeps it: "match type,source field,target deck id,target field,whole words (1/0)". */
	public String toText() {
		return matchType + "," + sourceField + "," + targetDeckId + "," + targetField + "," + (wholeWords ? 1 : 0);
	}

	public static CardAnimations fromText(String text) {
		String[] v = text.split(",");
		return new CardAnimations(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), v[4].equals("1"));
	}

	/** The target deck, or null for the link's own deck (id 0 or a deck that no longer exists). */
	public Deck2 getTargetDeck() {
		if (targetDeckId == 0) return null;
		for (Object deck : AppSettings.getInstance().getAllDecks())
			if (((Deck2)deck).getId() == targetDeckId) return (Deck2)deck;
		return null;
	}

	public static boolean isFlagged(TextSelection selection) { return selection.item.isFlagged(); }
	public String getName() { return getMatchTypeName(); }
	public int getStartText() { return sourceField; }
	public int getEndText() { return targetField; }
	public int getSideIndex() { return targetField; }
	public Deck2 getTarget() { return getTargetDeck(); }
	public Deck2 getDeck() { return getTargetDeck(); }
	public boolean getHeight() { return wholeWords; }

	public boolean isWholeWords() {
		return wholeWords;
	}

	public void setWholeWords(boolean wholeWords) {
		this.wholeWords = wholeWords;
	}
}
