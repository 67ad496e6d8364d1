package table;

/**
 * One option of a settings screen (ScreenDef): its key, title, row type ("Value 1", "Bool",
 * "Button w Arrow", "List Item", ...), editor ("Edit", "List Current Deck", "Screen: X",
 * "Callback", ...) and the extra object a handler reads back. ScreenActivity turns each one into a
 * table row and hands it to the screen's ItemListener.
 */
public class MenuItem {
	private String key;
	private String title;
	private String type;
	private String editor;
	private int format;
	private String note;
	private String help;
	private String subType;
	private boolean locked;
	private int icon;
	private Object extra;
	private boolean hidden;

	/**
	 * A key-only item stands for a setting by name, e.g. for the ItemListener calls.
	 */
	public MenuItem(String key) {
		this(key, null, null, null, null, null);
	}

	public MenuItem(String key, String title, String type, String editor, String note, String help) {
		this(key, title, type, editor, 0, note, help, null, false, 0, null);
	}

	/**
	 * format is the editor's input kind (0 multi-line text, 1 sentence, 2 no suggestions, 3 URI, 4
	 * signed decimal, 5 integer) or a text row's font size. subType names a companion setting shown
	 * with the editor ("Bool", "Value 1", "Button" or a key), whose item or text is the extra.
	 */
	public MenuItem(String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		this.key = key;
		this.title = title;
		this.type = type;
		this.editor = editor;
		this.format = format;
		this.note = note;
		this.help = help;
		this.subType = subType;
		this.locked = locked;
		this.icon = icon;
		this.extra = extra;
	}

	/**
	 * Items are matched by key, so a fresh key-only item stands for any registered one.
	 */
	public static MenuItem find(String key) {
		return new MenuItem(key);
	}

	public static MenuItem fromKey(String key) {
		return find(key);
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return key;
	}

	public String getId() {
		return key;
	}

	/**
	 * Renames the item; find and findItem then match the new key.
	 */
	public void setName(String key) {
		this.key = key;
	}

	/**
	 * Without a title of its own an item shows its key.
	 */
	public String getTitle() {
		return title != null ? title : key;
	}

	public String getLabel() {
		return getTitle();
	}

	public String getText() {
		return getTitle();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public String getEditor() {
		return editor;
	}

	public int getFormat() {
		return format;
	}

	public String getNote() {
		return note;
	}

	public String getHelp() {
		return help;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public Object getExtra() {
		return extra;
	}

	public Object getData() {
		return extra;
	}

	public Object getTag() {
		return extra;
	}

	public Object getObject() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	/**
	 * A locked item shows greyed out; a locked List Item cannot be picked.
	 */
	public boolean isLocked() {
		return locked;
	}

	public void setDisabled(boolean disabled) {
		locked = disabled;
	}

	public void setEnabled(boolean enabled) {
		locked = !enabled;
	}

	public int getIcon() {
		return icon;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setVisible(boolean visible) {
		hidden = !visible;
	}
}
