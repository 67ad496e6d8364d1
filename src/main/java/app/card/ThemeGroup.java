package app.card;

import java.util.ArrayList;

/**
 * A group of app themes (the Theme rows whose ParentID is the group's id), as Theme.loadThemes fills it.
 */
public class ThemeGroup {
	/** Theme rows of this type are groups; their themes have the group's ThemeID as ParentID. */
	private static final int GROUP_TYPE = 3;
	private static ArrayList<ThemeGroup> groups;

	private final int id;
	private final String name;
	private final ArrayList<Theme> themes = new ArrayList<Theme>();

	public ThemeGroup(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Every theme group with its themes, read once from the theme database (the main one when none is open). */
	public static ArrayList<ThemeGroup> loadGroups() {
		if (groups == null) {
			groups = new ArrayList<ThemeGroup>();
			android.database.sqlite.SQLiteDatabase db = app.settings.AppSettings.getInstance().getDatabase2();
			android.database.Cursor cursor = (db != null ? db : app.settings.AppSettings.getInstance().getDatabase()).rawQuery(
					"select ThemeID, Name from Theme where ThemeType = ? order by SortOrder", new String[] {String.valueOf(GROUP_TYPE)});
			while (cursor.moveToNext()) {
				ThemeGroup group = new ThemeGroup(cursor.getInt(0), cursor.getString(1));
				Theme.loadThemes(group);
				groups.add(group);
			}
			cursor.close();
		}
		return groups;
	}

	public static void clearCache() {
		groups = null;
	}

	/** Saves the group's themes. */
	public void save() {
		for (Theme theme : themes)
			theme.save();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The name as shown: user groups carry a leading "* " marker in their stored name. */
	public String getDisplayName() {
		return name.startsWith("* ") ? name.substring(2) : name;
	}

	public ArrayList<Theme> getThemes() {
		return themes;
	}
}
