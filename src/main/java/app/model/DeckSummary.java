/*
 * Carries one deck of a library deck-list reply as plain public fields, all set once by the
 * constructor in its parameter order.
 */
package app.model;

/**
 * One deck line of a library deck-list reply (fourteen fields in this order).
 */
public class DeckSummary {
	public int id;
	public String name;
	public String description;
	public int cardCount;
	public String author;
	public String updated;
	public boolean isProtected;
	public boolean inPublicSearch;
	public int downloads;
	public double rating;
	public int ratingCount;
	public boolean hasMedia;
	public int version;
	public int localId;

	/**
	 * Arguments must follow the field order exactly: neighbours share types (id and cardCount;
	 * isProtected and inPublicSearch), so swapped values still compile.
	 */
	public DeckSummary(int id, String name, String description, int cardCount, String author, String updated, boolean isProtected,
			boolean inPublicSearch, int downloads, double rating, int ratingCount, boolean hasMedia, int version, int localId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.cardCount = cardCount;
		this.author = author;
		this.updated = updated;
		this.isProtected = isProtected;
		this.inPublicSearch = inPublicSearch;
		this.downloads = downloads;
		this.rating = rating;
		this.ratingCount = ratingCount;
		this.hasMedia = hasMedia;
		this.version = version;
		this.localId = localId;
	}
}
