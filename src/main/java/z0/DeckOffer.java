package z0;

/**
 * One deck of a bought product, as the store's download list gives it.
 */
public class DeckOffer {
	public int deckId;
	public int version;
	public String name;
	public String description;
	public int cardCount;

	public DeckOffer(int deckId, int version, String name, String description, int cardCount) {
		this.deckId = deckId;
		this.version = version;
		this.name = name;
		this.description = description;
		this.cardCount = cardCount;
	}
}
