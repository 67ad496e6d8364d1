package com.elrarix.flashcards.listener;

import table.TableRow;

/**
 * Receives the row tapped in a TableView.
 */
public interface RowListener {
	void onRowClick(TableRow row, boolean flag);
}
