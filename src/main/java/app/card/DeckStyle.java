package app.card;

/**
 * A deck's named look: the card theme of that name (or the default theme) read for its darkness and options.
 */
public class DeckStyle {
	private final card.Deck theme;

	private DeckStyle(card.Deck theme) {
		this.theme = theme;
	}

	/** The style named by a deck's style key (a theme's qualified name), else the default theme's. */
	public static DeckStyle lookup(String name) {
		card.Deck theme = name == null ? null : card.Deck.findByQualifiedName(name);
		return new DeckStyle(theme != null ? theme : card.Deck.getDefault());
	}

	public static DeckStyle find(String name) {
		return lookup(name);
	}

	public boolean isDark(int side) {
		return theme.isDark(side);
	}

	public boolean getOption(int side) {
		return theme.hasOption(side);
	}
}
