package app.card;

/**
 * The text form of a deck kept in the list of decks deleted since the last sync.
 */
public class SessionStore {
	/** The deck's file name (its name unless set), as the deck file sync names its file; tabs become spaces. */
	public static String encode(Deck2 deck) {
		return deck.getFileName().replace('\t', ' ');
	}
}
