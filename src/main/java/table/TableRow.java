package table;

import android.graphics.Bitmap;

import app.settings.AppUtils;

/**
 * One row of a TableDef as TableListView draws it. The row keeps its label and value as given
 * (handlers match on them) and shows them translated through their keys: a null key shows the text
 * as it is, "" translates the text itself and any other key is translated instead. Its type picks
 * the layout (0-41, see TableListView); taps change its selected and marked state.
 */
public class TableRow {
	/** Long presses reach the listener only on rows that set this. */
	public boolean longPressable;
	/** A non-transparent tint is blended into the row's text color. */
	public int tint;
	/** Width of the label column of type 7 and 8 rows; 0 takes the table's. */
	public int labelWidth;
	/** Editor bits: 1 expert, 2 number, 4 decimal, 8 e-mail, 0x10 URL, 0x20 password, 0x40 no caps, 0x80 no correction, 0x100 no Done. */
	public int flags;
	/** A row that belongs to the group row above it. */
	public boolean isChild;
	/** Longest text an editor row takes; 0 means no limit. */
	public int maxLength;
	/** A radio row that stays selected when tapped again. */
	public boolean radio;

	private int sectionIndex;
	private int rowIndex;
	private int type;
	private String label;
	private String value;
	private String titleKey;
	private String subtitleKey;
	private int image;
	private boolean hasArrow;
	private boolean hasEditArrow;
	private boolean selected;
	private boolean enabled;
	private boolean disabled;
	private boolean locked;
	private boolean marked;
	private boolean secondOption;
	private int state;
	private int textSize;
	private Object data;
	private TableDef tableDef;

	public TableRow(int sectionIndex, int rowIndex, int type, String label, String value, String titleKey, String subtitleKey,
			boolean hasArrow, boolean enabled, Object data, TableDef tableDef) {
		this(sectionIndex, rowIndex, type, label, value, titleKey, subtitleKey, 0, hasArrow, false, false, enabled, false, false, data, tableDef);
	}

	/**
	 * hasEditArrow shows the arrow while the list is in edit mode; disabled rows show grey text and
	 * locked rows cannot be moved in reorder mode.
	 */
	public TableRow(int sectionIndex, int rowIndex, int type, String label, String value, String titleKey, String subtitleKey,
			int image, boolean hasArrow, boolean hasEditArrow, boolean selected, boolean enabled, boolean disabled, boolean locked,
			Object data, TableDef tableDef) {
		this.sectionIndex = sectionIndex;
		this.rowIndex = rowIndex;
		this.type = type;
		this.label = label;
		this.value = value;
		this.titleKey = titleKey;
		this.subtitleKey = subtitleKey;
		this.image = image;
		this.hasArrow = hasArrow;
		this.hasEditArrow = hasEditArrow;
		this.selected = selected;
		this.enabled = enabled;
		this.disabled = disabled;
		this.locked = locked;
		this.data = data;
		this.tableDef = tableDef;
	}

	private static String shown(String text, String key) {
		if (key == null) return text;
		if (key.length() == 0) return text == null ? null : translated(text);
		return translated(key);
	}

	/**
	 * A "text | context" key (ScreenActivity's "value | setting") without a translation of its own
	 * shows its text part.
	 */
	private static String translated(String key) {
		String shown = AppUtils.getInstance().translate(key);
		int split = shown.equals(key) ? key.indexOf(" | ") : -1;
		return split < 0 ? shown : AppUtils.getInstance().translate(key.substring(0, split));
	}

	/**
	 * TableDef keeps the positions in step when rows move.
	 */
	void setPosition(int sectionIndex, int rowIndex) {
		this.sectionIndex = sectionIndex;
		this.rowIndex = rowIndex;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	public int getKind() {
		return sectionIndex;
	}

	public int getSection() {
		return sectionIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getIndex() {
		return rowIndex;
	}

	public int getType() {
		return type;
	}

	public TableDef getTableDef() {
		return tableDef;
	}

	/**
	 * The text as given, untranslated.
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	// getKey, getName and getAction are the names other screens use for getLabel.
	public String getKey() {
		return label;
	}

	public String getName() {
		return label;
	}

	public String getAction() {
		return label;
	}

	/**
	 * The text shown.
	 */
	public String getTitle() {
		return shown(label, titleKey);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return value;
	}

	/**
	 * A picture row shows its size as its value.
	 */
	public void setSizeText(String value) {
		setValue(value);
	}

	/**
	 * The value shown.
	 */
	public String getSubtitle() {
		return shown(value, subtitleKey);
	}

	public int getImage() {
		return image;
	}

	/**
	 * A loaded picture replaces the row's data; TableListView.updateRowView shows it.
	 */
	public void setImage(Bitmap bitmap) {
		data = bitmap;
	}

	public Object getData() {
		return data;
	}

	public Object getTag() {
		return data;
	}

	public int getState() {
		return state;
	}

	public int getOption() {
		return state;
	}

	/**
	 * 1 marks the row: bold value colored text for check rows, grey text for value rows, left
	 * aligned text for type 5, the open arrow for type 27.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 0 means the row type's default size.
	 */
	public int getTextSize() {
		return textSize;
	}

	public void setFontSize(int textSize) {
		this.textSize = textSize;
	}

	// setTextStyle and setStyle are the names other screens use for setFontSize.
	public void setTextStyle(int textSize) {
		setFontSize(textSize);
	}

	public void setStyle(int textSize) {
		setFontSize(textSize);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isChecked() {
		return selected;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * An unselectable row takes no taps, as a disabled one.
	 */
	public void setSelectable(boolean selectable) {
		setEnabled(selectable);
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean hasArrow() {
		return hasArrow;
	}

	public boolean hasEditArrow() {
		return hasEditArrow;
	}

	/**
	 * Type 22 rows have two buttons; this tells whether the second one was pressed.
	 */
	public boolean isSecondOption() {
		return secondOption;
	}

	public void setSecondOption(boolean secondOption) {
		this.secondOption = secondOption;
	}
}
