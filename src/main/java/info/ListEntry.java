package info;

/**
 * One entry of a list shown as a row (title, subtitle and a count), with the database id of the
 * record it stands for.
 */
public class ListEntry {
	private final int id;
	public String title;
	public String subtitle;
	public int count;

	public ListEntry(int id, String title, String subtitle, int count) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.count = count;
	}

	public int getId() {
		return id;
	}
}
