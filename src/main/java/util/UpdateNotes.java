package util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import app.card.DeckTransferController;
import app.settings.AppSettings;
import app.settings.AppUtils;

/**
 * Deck updates shipped with a version of the app: the deck files under the assets folder
 * "Updates/", applied once after the app is updated (AppSettings.DeckSyncTask).
 */
public class UpdateNotes {
	private static final String FOLDER = "Updates";

	/** The asset names of the shipped deck updates, in name order; empty when none ship. */
	public ArrayList getPending() {
		ArrayList list = new ArrayList();
		try {
			String[] names = AppSettings.getInstance().getApplication().getAssets().list(FOLDER);
			if (names != null) {
				Arrays.sort(names);
				for (String name : names) list.add(FOLDER + "/" + name);
			}
		} catch (IOException e) {
			AppUtils.getInstance().logError("Update list: " + e);
		}
		return list;
	}

	/** Imports each update into the decks; returns the errors met, one a line, or null when all went in. */
	public String apply(ArrayList list) {
		StringBuilder errors = new StringBuilder();
		String temp = AppSettings.getInstance().getDataPath() + "Temp/";
		for (Object asset : list) {
			String path = temp + ((String)asset).substring(FOLDER.length() + 1);
			AppUtils.getInstance().copyAsset((String)asset, path, true);
			String err = new DeckTransferController().importFromFile(path, null);
			if (err != null) errors.append(err).append('\n');
		}
		return errors.length() == 0 ? null : errors.toString().trim();
	}
}
