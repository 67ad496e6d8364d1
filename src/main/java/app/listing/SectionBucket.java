package app.listing;

import java.util.ArrayList;

import app.card.Category;

/**
 * The categories of one card layout of a deck, filled in sort order by Category.loadForDeck.
 */
public class SectionBucket {
	private final ArrayList<Category> categories = new ArrayList<Category>();

	public ArrayList<Category> getCategories() {
		return categories;
	}
}
