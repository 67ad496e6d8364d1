package model;

import java.util.ArrayList;

import app.card.ThemeGroup;

/** The app colour themes, loaded as their groups (each ThemeGroup holds its Themes). */
public class ColorScheme {
	public static void loadAll(ArrayList list) {
		list.addAll(ThemeGroup.loadGroups());
	}
}
