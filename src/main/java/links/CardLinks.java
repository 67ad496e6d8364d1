package links;

import java.util.ArrayList;
import java.util.Locale;

import android.net.Uri;

import anim.CardAnimations;
import app.card.CardItem;
import app.card.Deck2;

/**
 * Resolves a "link:&lt;field&gt;:&lt;text&gt;" address that a card's HTML carries (see
 * CardAnimations.buildCardData) into the cards it leads to, by the card links of the deck.
 */
public class CardLinks {

	/** Where links are looked up: in each link's target deck (LINKED) or in the given deck only (DECK). */
	public enum Scope { LINKED, DECK }

	/** One place a link leads to: a card to study (mode 1) or, when no card matches, a search for the text (mode 2). */
	public static class Link extends CardAnimations.TextSelection {
		public String title;
	}

	/** The targets of the address, in link order; empty when no link of the deck applies. */
	public static ArrayList<Link> parse(String url, Deck2 deck, Scope scope) {
		ArrayList<Link> links = new ArrayList<Link>();
		// "link:<field>:<text>" names the source field; a plain "link:<text>" goes through every link.
		String rest = url.substring(5);
		int colon = rest.indexOf(':');
		int field = -1;
		if (colon > 0 && rest.substring(0, colon).matches("\\d+")) {
			field = Integer.parseInt(rest.substring(0, colon));
			rest = rest.substring(colon + 1);
		}
		String text = Uri.decode(rest);
		if (text.length() == 0) return links;
		for (CardAnimations def : (ArrayList<CardAnimations>)deck.getLinkData().getLinks()) {
			if (field != -1 && def.getSourceField() != field) continue;
			Deck2 target = scope == Scope.DECK || def.getTargetDeck() == null ? deck : def.getTargetDeck();
			int found = 0;
			for (CardItem card : (ArrayList<CardItem>)target.getCards()) {
				String value = card.getFieldValue(def.getTargetField());
				if (value == null || !matches(def, text, value)) continue;
				links.add(link(def, text, 1, card, value));
				found++;
			}
			if (found == 0) links.add(link(def, text, 2, null, text));
		}
		return links;
	}

	private static Link link(CardAnimations def, String text, int mode, CardItem card, String title) {
		Link link = new Link();
		link.card = def;
		link.text = text;
		link.mode = mode;
		link.item = card;
		link.title = title;
		return link;
	}

	/** Match types: 1 the text within the value, 2 the value within the text, 3 a shared word, 4 a shared character. */
	private static boolean matches(CardAnimations def, String text, String value) {
		String a = text.toLowerCase(Locale.US), b = value.toLowerCase(Locale.US);
		switch (def.getMatchType()) {
		case 2: return contains(a, b, def.isWholeWords());
		case 3:
			for (String word : a.split("\\s+"))
				if (word.length() > 0 && contains(b, word, def.isWholeWords())) return true;
			return false;
		case 4:
			for (int i = 0; i < a.length(); i++)
				if (!Character.isWhitespace(a.charAt(i)) && b.indexOf(a.charAt(i)) != -1) return true;
			return false;
		default: return contains(b, a, def.isWholeWords());
		}
	}

	/** Whether part stands in whole, and with wholeWords only between separators or the ends. */
	private static boolean contains(String whole, String part, boolean wholeWords) {
		for (int pos = whole.indexOf(part); pos != -1; pos = whole.indexOf(part, pos + 1)) {
			if (!wholeWords) return true;
			int end = pos + part.length();
			boolean before = pos == 0 || CardAnimations.getSeparators().indexOf(whole.charAt(pos - 1)) != -1;
			boolean after = end == whole.length() || CardAnimations.getSeparators().indexOf(whole.charAt(end)) != -1;
			if (before && after) return true;
		}
		return false;
	}
}
