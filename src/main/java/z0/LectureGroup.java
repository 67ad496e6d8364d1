package z0;

import java.util.ArrayList;

/**
 * A lecture (or download code) of the store and the products it unlocks.
 */
public class LectureGroup {
	public String id;
	public String name;
	public ArrayList products = new ArrayList();

	public LectureGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
