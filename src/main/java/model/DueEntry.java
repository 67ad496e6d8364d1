package model;

import app.card.Deck2;

/** One due card for the due-cards alarm: its deck and when it falls due (seconds since 1970). */
public class DueEntry {
	public Deck2 deck;
	public double dueTime;

	public DueEntry(Deck2 deck, double dueTime) {
		this.deck = deck;
		this.dueTime = dueTime;
	}
}
