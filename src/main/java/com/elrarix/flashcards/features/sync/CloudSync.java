package com.elrarix.flashcards.features.sync;

import app.card.SyncManager;
import app.settings.AppSettings;
import callback.ResultCallback;
import card.SyncState;

/**
 * Starts the syncs: the static start runs the app server sync of the account's decks (or marks a
 * retry when one is running); an instance runs the deck file sync of the chosen cloud drive.
 */
public class CloudSync {

	public static void start() {
		if (SyncState.isBusy()) {
			SyncState.pendingRetry = true;
			return;
		}
		SyncState.running = true;
		SyncManager.startSync();
	}

	public void log(String text) {
		AppSettings.getInstance().getCloudManager().getDrive().log(text);
	}

	public void start(boolean automatic, boolean exportOnly, boolean download, ResultCallback callback) {
		AppSettings.getInstance().getCloudManager().syncAll(automatic, exportOnly, download, callback);
	}
}
