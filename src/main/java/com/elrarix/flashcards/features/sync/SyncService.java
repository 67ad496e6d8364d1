package com.elrarix.flashcards.features.sync;

import app.card.SyncManager;
import app.settings.AppUtils;

/** Whether any sync is running: the app server sync, or a deck file sync (SyncRunning is 1). */
public class SyncService {
	public static boolean isRunning() {
		return SyncManager.isSyncing() || AppUtils.getInstance().getPrefInt("SyncRunning") == 1;
	}
}
