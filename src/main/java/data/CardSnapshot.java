package data;

import card.Card;

/**
 * A card's values held outside the database: the text and picture of each side as a downloaded
 * deck gives them (Quizlet, Cram, the shared library), or the order, factor, change flags and media
 * of a stored card kept to be put back later (CardItem.restoreFrom). Sides are numbered from 0.
 */
public class CardSnapshot {
	public final String[] values = new String[5];
	public final String[] imageUrls = new String[5];
	public final Card.MediaRef[] imageRefs = new Card.MediaRef[5];
	public final Card.MediaRef[] soundRefs = new Card.MediaRef[5];
	public int orderIndex;
	public int factor;
	public boolean group1Changed;
	public boolean group2Changed;

	/** The side's text, null when the side has none. */
	public String getValue(int side) {
		return values[side];
	}

	/** The address of the side's picture, null when the side has none. */
	public String getImageUrl(int side) {
		return imageUrls[side];
	}

	public Card.MediaRef getImageRef(int side) {
		return imageRefs[side];
	}

	public Card.MediaRef getSoundRef(int side) {
		return soundRefs[side];
	}
}
