package listener;

import table.TableRow;

/**
 * Receives the row tapped in a TableListView; longPress is true for a long press (and for a tap on a
 * type 30 row).
 */
public interface RowClickListener {
	void onRowClick(TableRow row, boolean longPress);
}
