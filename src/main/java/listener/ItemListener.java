package listener;

import java.util.ArrayList;

import app.card.Deck2;
import com.elrarix.flashcards.activity.ScreenActivity;
import table.MenuItem;

/**
 * The owner of the values a ScreenActivity screen shows and edits: the app's own value of a menu item,
 * its value for a deck and its sub-deck, or for all decks ("Multi" where they differ).
 */
public interface ItemListener {
	void applyValue(MenuItem item, String value, ScreenActivity screen);
	String validate(MenuItem item, String value);
	String getValue(MenuItem item);
	ArrayList getOptions(MenuItem item);
	void openItem(MenuItem item, ScreenActivity screen);
	void applyValueToDeck(MenuItem item, String value, Deck2 rootDeck, Deck2 subDeck, boolean allDecks);
	String getAllDeckValue(MenuItem item);
	String getDeckValue(MenuItem item, Deck2 rootDeck, Deck2 subDeck);
}
