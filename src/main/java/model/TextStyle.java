package model;

import java.util.ArrayList;

import card.DeckGroup;

/** The card themes (the look of the study screen), loaded as their groups. */
public class TextStyle {
	public static void loadAll(ArrayList list) {
		list.addAll(DeckGroup.getGroups());
	}
}
