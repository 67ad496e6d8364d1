package app.table;

import table.TableDef;
import table.TableRow;

/**
 * What a table page hands its screen with each TableListView.TableAction: the table being built
 * (LA_CreateTableDef), the row pressed (LA_RowPressed) or the header button pressed
 * (LA_NavBarItemPressed). The screen answers by setting the title (LA_LoadView).
 */
public class TableEvent {
	public TableDef def;
	public TableRow row;
	public String title;
	public String buttonName;
}
