package stats;

import java.util.ArrayList;

/**
 * A collapsible section of the deck statistics screen: its title, its type (the bit of its visible
 * flag, 0 for a plain header) and its lines.
 */
public class Section {
	public String title;
	public int type;
	public boolean collapsed;
	public ArrayList infos = new ArrayList();

	public Section(String title, int type) {
		this.title = title;
		this.type = type;
	}

	public void addLine(String label, String value) {
		infos.add(new CardInfo(label, value, -1, 0));
	}

	public void addRange(String label, String value, int from, int to) {
		infos.add(new CardInfo(label, value, from, to));
	}
}
