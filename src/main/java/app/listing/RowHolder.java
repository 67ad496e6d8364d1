package app.listing;

import app.card.CardItem;

/**
 * One row of a card list as CardListing.fillRowInfo gives it: type 0 is a card row (card), type 1 a
 * section header (header).
 */
public class RowHolder {
	public int type;
	public String header;
	public CardItem card;
}
