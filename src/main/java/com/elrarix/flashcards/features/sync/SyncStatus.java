package com.elrarix.flashcards.features.sync;

import app.card.SyncManager;

/** Whether the app server sync is running (Cloud2Activity's name for SyncManager.isSyncing). */
public class SyncStatus {
	public static boolean isSyncing() {
		return SyncManager.isSyncing();
	}
}
