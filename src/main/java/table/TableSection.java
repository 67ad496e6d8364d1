package table;

import java.util.ArrayList;

/**
 * One section of a TableDef: an optional header title, its rows and an optional footer. A null
 * title shows no header, "" a blank spacer. Style 0 is the normal header, 1 a tinted bar, 2 a
 * tappable header with an arrow, 3 a large title. A footer that starts with "screenshot:" shows the
 * drawable named by the rest.
 */
public class TableSection {
	/** "Red" shows the title in red. */
	public String titleColor;

	private TableDef tableDef;
	private int sectionIndex;
	private String title;
	private String footer;
	private int style;
	private ArrayList<TableRow> rows = new ArrayList<TableRow>();

	public TableSection(TableDef tableDef, int sectionIndex, String title, String footer, int style) {
		this.tableDef = tableDef;
		this.sectionIndex = sectionIndex;
		this.title = title;
		this.footer = footer;
		this.style = style;
	}

	public ArrayList<TableRow> getRows() {
		return rows;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	void setSectionIndex(int sectionIndex) {
		this.sectionIndex = sectionIndex;
		for (int i = 0; i < rows.size(); i++)
			rows.get(i).setPosition(sectionIndex, i);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Moves a row within this section and renumbers the rows. Example: rows A B C D with from 0 and
	 * to 2 give B C A D.
	 */
	public void moveRow(int fromIndex, int toIndex) {
		rows.add(toIndex, rows.remove(fromIndex));
		for (int i = 0; i < rows.size(); i++)
			rows.get(i).setPosition(sectionIndex, i);
	}

	/**
	 * The full form: titleKey and subtitleKey say how label and value are shown (see TableRow).
	 */
	public TableRow addRow(int type, String label, String value, String titleKey, String subtitleKey, int image, boolean hasArrow,
			boolean hasEditArrow, boolean selected, boolean enabled, boolean disabled, boolean locked, Object data) {
		TableRow row = new TableRow(sectionIndex, rows.size(), type, label, value, titleKey, subtitleKey, image, hasArrow, hasEditArrow,
				selected, enabled, disabled, locked, data, tableDef);
		rows.add(row);
		return row;
	}

	public TableRow addItem(int type, String label, String value, String titleKey, String subtitleKey, boolean hasArrow, boolean enabled,
			Object data) {
		return addRow(type, label, value, titleKey, subtitleKey, 0, hasArrow, false, false, enabled, false, false, data);
	}

	/**
	 * A tappable row without a value.
	 */
	public TableRow addRow(int type, String label, String titleKey, boolean hasArrow, Object data) {
		return addItem(type, label, null, titleKey, null, hasArrow, true, data);
	}

	public TableRow addButton(int type, String label, String titleKey, boolean hasArrow, Object data) {
		return addRow(type, label, titleKey, hasArrow, data);
	}

	/**
	 * A check or radio row, ticked when selected.
	 */
	public TableRow addCheckItem(int type, String label, String titleKey, boolean selected, Object data) {
		return addRow(type, label, null, titleKey, null, 0, false, false, selected, true, false, false, data);
	}

	public TableRow addSwitchRow(int type, String label, String titleKey, boolean selected, Object data) {
		return addCheckItem(type, label, titleKey, selected, data);
	}

	/**
	 * An editor row (types 35-41) holding value; label is its hint and flags its TableRow.flags.
	 */
	public TableRow addField(int type, String label, String value, String titleKey, int flags) {
		TableRow row = addItem(type, label, value, titleKey, null, false, true, null);
		row.flags = flags;
		return row;
	}

	public TableRow addTextRow(int type, String label, String value, String titleKey, int flags) {
		return addField(type, label, value, titleKey, flags);
	}

	public TableRow addValueRow(int type, String label, String value, String titleKey, String subtitleKey, boolean hasArrow, Object data) {
		return addItem(type, label, value, titleKey, subtitleKey, hasArrow, true, data);
	}
}
