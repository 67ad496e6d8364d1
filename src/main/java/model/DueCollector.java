package model;

import java.util.ArrayList;

/** The due cards gathered from the decks (Deck2.collectDueCards) for the due-cards alarm. */
public class DueCollector {
	public ArrayList entries = new ArrayList();
}
