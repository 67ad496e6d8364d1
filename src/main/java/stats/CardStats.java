package stats;

/**
 * The counts of one deck that Deck2.computeStats fills in for the deck list.
 */
public class CardStats {
	public int dueCount;
	public int newCount;
	public int correctCount;
	public int totalCount;
	public double scoreSum;
	public int cardCount;
}
