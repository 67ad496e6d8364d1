package app.card;

/**
 * The text form of a deck kept in the list of decks deleted since the last sync.
 */
public class SessionStore {
	/** The deck's code (its cloud or server source) or, without one, its name; tabs become spaces. */
	public static String encode(Deck2 deck) {
		String code = deck.getDeckCode();
		return (code != null && code.length() != 0 ? code : deck.getName()).replace('\t', ' ');
	}
}
