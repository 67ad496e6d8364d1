package z0;

/**
 * A deck that a store product installs, and the version the catalogue has of it.
 */
public class DeckRequirement {
	public String productId;
	public int deckId;
	public int version;

	public DeckRequirement(String productId, int deckId, int version) {
		this.productId = productId;
		this.deckId = deckId;
		this.version = version;
	}
}
