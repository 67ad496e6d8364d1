package data;

import app.card.Deck2;

/**
 * One deck and the slot (direction / config index) whose study record a DeckStats counts.
 */
public class DeckEntry {
	public Deck2 deck;
	public int languageCode;

	public DeckEntry(Deck2 deck, int languageCode) {
		this.deck = deck;
		this.languageCode = languageCode;
	}
}
