package card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A named group of card themes. Groups are known by the themes stored in them; groups the user adds have a
 * name starting with "* " (user groups), the others hold the built-in themes.
 */
public class DeckGroup {
	private static final String USER_MARK = "* ";
	private static final ArrayList<DeckGroup> groups = new ArrayList<DeckGroup>();

	private String name;
	private boolean hidden;
	private int order;
	private final ArrayList<Deck> themes = new ArrayList<Deck>();

	private DeckGroup(String name) {
		this.name = name;
	}

	/** Every group, with its themes read from the database. */
	public static ArrayList<DeckGroup> getGroups() {
		Deck.loadThemes();
		return groups;
	}

	static void clear() {
		groups.clear();
	}

	static DeckGroup findOrAdd(String name) {
		for (DeckGroup group : groups)
			if (group.name.equals(name))
				return group;
		DeckGroup group = new DeckGroup(name);
		groups.add(group);
		return group;
	}

	public static DeckGroup find(String name) {
		for (DeckGroup group : getGroups())
			if (group.name.equals(name) || group.getDisplayName().equals(name))
				return group;
		return null;
	}

	/** Adds a group (a user group when asked) to the groups and to the given list. */
	public static DeckGroup create(String name, boolean userGroup, List list) {
		DeckGroup group = findOrAdd(userGroup ? USER_MARK + name : name);
		if (list != null && list != groups && !list.contains(group))
			list.add(group);
		return group;
	}

	/** Removes an empty group. */
	public static void delete(DeckGroup group, List list) {
		groups.remove(group);
		if (list != null)
			list.remove(group);
	}

	/** Sorts groups: built-in ones first, then by their order and name. */
	public static void sort(List list) {
		Collections.sort((List<DeckGroup>) list, new Comparator<DeckGroup>() {
			@Override
			public int compare(DeckGroup a, DeckGroup b) {
				if (a.isUserGroup() != b.isUserGroup())
					return a.isUserGroup() ? 1 : -1;
				return a.order != b.order ? a.order - b.order : a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	public String getName() {
		return name;
	}

	/** Renames the group and moves its themes with it. */
	public void setName(String name) {
		this.name = isUserGroup() ? USER_MARK + name : name;
		for (Deck theme : themes)
			theme.save();
	}

	public String getDisplayName() {
		return isUserGroup() ? name.substring(USER_MARK.length()) : name;
	}

	public boolean isUserGroup() {
		return name.startsWith(USER_MARK);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public ArrayList<Deck> getThemes() {
		return themes;
	}

	public Deck findTheme(String name) {
		for (Deck theme : themes)
			if (theme.getName().equals(name))
				return theme;
		return null;
	}

	/** Makes and saves a theme with the given settings at a position (-1 at the end). */
	public Deck addTheme(String name, String settings, boolean save, int position) {
		Deck theme = new Deck();
		theme.setGroup(this);
		theme.setName(name);
		theme.applySettings(settings);
		if (position < 0 || position > themes.size())
			themes.add(theme);
		else {
			themes.add(position, theme);
			for (int i = position + 1; i < themes.size(); i++) {
				themes.get(i).setOrder(i);
				if (save)
					themes.get(i).save();
			}
		}
		theme.setOrder(themes.indexOf(theme));
		if (save)
			theme.save();
		return theme;
	}

	public void removeTheme(Deck theme) {
		themes.remove(theme);
		theme.delete();
	}
}
