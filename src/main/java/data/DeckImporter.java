package data;

import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;

/**
 * Adds the decks of a deck file, or of deck text fetched from a server, to the deck list through the
 * deck transfer controller. Each call returns null or the error text.
 */
public class DeckImporter {
	public String importFile(String path, Deck2 folderDeck) {
		return AppSettings.getInstance().getRandom().importFromFile(path, folderDeck);
	}

	public String importDeckText(String text) {
		String path = AppSettings.getInstance().getRootPath() + "Temp/Import.txt";
		String error = AppUtils.getInstance().writeFile(text, path);
		return error != null ? error : importFile(path, null);
	}
}
