package table;

import android.app.Dialog;

import java.util.ArrayList;

import app.settings.AppUtils;

/**
 * The content of a TableListView: sections of rows plus the table-wide look (row height, label
 * width, bold labels). A section index of -1 in the row adders means the last section.
 */
public class TableDef {
	private ArrayList<TableSection> sections = new ArrayList<TableSection>();
	private int rowHeight;
	private int labelWidth = 140;
	private boolean bold = true;
	private boolean compact;
	private boolean showHeader = true;
	private boolean selectable = true;
	private boolean editable = true;
	private Dialog dialog;

	public ArrayList<TableSection> getSections() {
		return sections;
	}

	public ArrayList<TableSection> getRows() {
		return sections;
	}

	public TableSection addSection(String title, String footer) {
		TableSection section = new TableSection(this, sections.size(), title, footer, 0);
		sections.add(section);
		return section;
	}

	/**
	 * With translate set, title and footer are shown translated.
	 */
	public TableSection addSection(String title, String footer, boolean translate) {
		AppUtils utils = AppUtils.getInstance();
		return addSection(translate && title != null ? utils.translate(title) : title, translate && footer != null ? utils.translate(footer) : footer);
	}

	// addHeader, addPlainSection, addText and addHeaderSection are the names other screens use for
	// addSection.
	public TableSection addHeader(String title, String footer) {
		return addSection(title, footer);
	}

	public TableSection addHeader(String title, String footer, boolean translate) {
		return addSection(title, footer, translate);
	}

	/**
	 * A section whose header has the style (0-3, see TableSection).
	 */
	public TableSection addHeader(String title, String footer, int style) {
		TableSection section = addSection(title, footer);
		section.setStyle(style);
		return section;
	}

	public TableSection addPlainSection(String title, String footer) {
		return addSection(title, footer);
	}

	public TableSection addText(String title, String footer) {
		return addSection(title, footer);
	}

	public TableSection addHeaderSection(String title, String footer, boolean translate) {
		return addSection(title, footer, translate);
	}

	private TableSection sectionAt(int sectionIndex) {
		return sections.get(sectionIndex < 0 ? sections.size() - 1 : sectionIndex);
	}

	public TableRow addRow(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey, boolean hasArrow,
			boolean enabled, Object data) {
		return sectionAt(sectionIndex).addItem(type, label, value, titleKey, subtitleKey, hasArrow, enabled, data);
	}

	public TableRow addRow(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey, int image,
			boolean hasArrow, boolean hasEditArrow, boolean selected, boolean enabled, boolean disabled, boolean locked, Object data) {
		return sectionAt(sectionIndex).addRow(type, label, value, titleKey, subtitleKey, image, hasArrow, hasEditArrow, selected, enabled,
				disabled, locked, data);
	}

	// addValueRow and addColumn are the names other screens use for the short addRow; addIconRow,
	// insertRow and addOptionRow for the full one.
	public TableRow addColumn(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey, boolean hasArrow,
			boolean enabled, Object data) {
		return addRow(sectionIndex, type, label, value, titleKey, subtitleKey, hasArrow, enabled, data);
	}

	public TableRow addValueRow(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey,
			boolean hasArrow, boolean enabled, Object data) {
		return addRow(sectionIndex, type, label, value, titleKey, subtitleKey, hasArrow, enabled, data);
	}

	public TableRow addIconRow(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey, int image,
			boolean hasArrow, boolean hasEditArrow, boolean selected, boolean enabled, boolean disabled, boolean locked, Object data) {
		return addRow(sectionIndex, type, label, value, titleKey, subtitleKey, image, hasArrow, hasEditArrow, selected, enabled, disabled,
				locked, data);
	}

	public TableRow insertRow(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey, int image,
			boolean hasArrow, boolean hasEditArrow, boolean selected, boolean enabled, boolean disabled, boolean locked, Object data) {
		return addRow(sectionIndex, type, label, value, titleKey, subtitleKey, image, hasArrow, hasEditArrow, selected, enabled, disabled,
				locked, data);
	}

	public TableRow addOptionRow(int sectionIndex, int type, String label, String value, String titleKey, String subtitleKey, int image,
			boolean hasArrow, boolean hasEditArrow, boolean selected, boolean enabled, boolean disabled, boolean locked, Object data) {
		return addRow(sectionIndex, type, label, value, titleKey, subtitleKey, image, hasArrow, hasEditArrow, selected, enabled, disabled,
				locked, data);
	}

	/**
	 * A check or radio row, ticked when selected.
	 */
	public TableRow addCheckRow(int sectionIndex, int type, String label, String titleKey, boolean selected, Object data) {
		return sectionAt(sectionIndex).addCheckItem(type, label, titleKey, selected, data);
	}

	// addChoice, addToggle and the six-argument addRow are the names other screens use for
	// addCheckRow.
	public TableRow addChoice(int sectionIndex, int type, String label, String titleKey, boolean selected, Object data) {
		return addCheckRow(sectionIndex, type, label, titleKey, selected, data);
	}

	public TableRow addToggle(int sectionIndex, int type, String label, String titleKey, boolean selected, Object data) {
		return addCheckRow(sectionIndex, type, label, titleKey, selected, data);
	}

	public TableRow addRow(int sectionIndex, int type, String label, String titleKey, boolean selected, Object data) {
		return addCheckRow(sectionIndex, type, label, titleKey, selected, data);
	}

	/**
	 * A row without a value.
	 */
	public TableRow addButtonRow(int sectionIndex, int type, String label, String titleKey, boolean hasArrow, boolean enabled, Object data) {
		return sectionAt(sectionIndex).addItem(type, label, null, titleKey, null, hasArrow, enabled, data);
	}

	public TableRow addRow(int sectionIndex, int type, String label, String titleKey, boolean hasArrow, boolean enabled, Object data) {
		return addButtonRow(sectionIndex, type, label, titleKey, hasArrow, enabled, data);
	}

	/**
	 * Moves a row within one section, as a reorder in TableListView does.
	 */
	public void moveRow(int sectionIndex, int fromIndex, int toIndex) {
		sectionAt(sectionIndex).moveRow(fromIndex, toIndex);
	}

	/**
	 * True when the first section holds a multi-line editor (type 40), which then takes the height
	 * the list has left.
	 */
	public boolean fillsScreen() {
		if (sections.size() == 0) return false;
		for (TableRow row : sections.get(0).getRows())
			if (row.getType() == 40) return true;
		return false;
	}

	/**
	 * 0 means the default row height.
	 */
	public int getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	public int getLabelWidth() {
		return labelWidth;
	}

	public void setLabelWidth(int labelWidth) {
		this.labelWidth = labelWidth;
	}

	public boolean boldLabels() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	/**
	 * Compact tables have smaller blank headers.
	 */
	public boolean isCompact() {
		return compact;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/**
	 * Without the header an untitled first section gets no blank spacer at the top.
	 */
	public boolean showsHeader() {
		return showHeader;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	/**
	 * Unselectable tables show no highlight on a pressed row.
	 */
	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * A table that is not editable keeps its normal look while its screen is in edit mode.
	 */
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * The dialog showing this table as a popup menu, set by whoever shows it.
	 */
	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
}
