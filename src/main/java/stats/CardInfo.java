package stats;

/**
 * One line of a statistics section: its label and value text, and the range of cards it counts
 * (from is -1 where the line opens no card list).
 */
public class CardInfo {
	public String label;
	public String subtitle;
	public int from;
	public int to;

	public CardInfo(String label, String subtitle, int from, int to) {
		this.label = label;
		this.subtitle = subtitle;
		this.from = from;
		this.to = to;
	}
}
