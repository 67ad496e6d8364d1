package data;

import app.card.CardItem;

/**
 * One multiple-choice answer offered for a card: the card it shows (or its own text), whether it
 * is a correct answer, and whether it was picked and submitted.
 */
public class AnswerSlot {
	public CardItem card;
	public String text;
	public boolean correct;
	public boolean submitted;
	public boolean selected;
}
