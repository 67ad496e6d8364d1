package model;

import card.Deck;

/** The stored card themes by their place in the stored order, as the first-launch defaults pick them. */
public class ThemePreset {
	public static Deck get(int index) {
		return Deck.themeFor(index);
	}
}
