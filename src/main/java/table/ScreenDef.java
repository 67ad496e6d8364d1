package table;

import java.util.ArrayList;

import model.MenuGroup;

/**
 * A settings screen as ScreenActivity shows it: a key, a title, the header bar buttons and groups
 * of items. Items are added to a group by index; -1 means the last group. The screens are kept in
 * AppSettings.getSettingItems() under their key.
 */
public class ScreenDef {
	private String key;
	private String title;
	private String leftButton;
	private String rightButton;
	private String backTitle;
	private int valueWidth;
	private ArrayList<MenuGroup> groups = new ArrayList<MenuGroup>();

	/**
	 * leftButton: null or "Back", "Cancel", "Settings", "Help: topic", "None". rightButton:
	 * "Modal Done", "Modal Cancel", "No Action Save", "Settings", "Help: topic" or null. backTitle
	 * is the text of the button that leads back here.
	 */
	public ScreenDef(String key, String title, String leftButton, String rightButton, String backTitle) {
		this.key = key;
		this.title = title;
		this.leftButton = leftButton;
		this.rightButton = rightButton;
		this.backTitle = backTitle;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return key;
	}

	/**
	 * Without a title of its own a screen shows its key.
	 */
	public String getTitle() {
		return title != null ? title : key;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLeftButton() {
		return leftButton;
	}

	public void setLeftButton(String leftButton) {
		this.leftButton = leftButton;
	}

	public String getRightButton() {
		return rightButton;
	}

	public String getBackTitle() {
		return backTitle;
	}

	/**
	 * Width of the label column of "Value 2" rows; 0 keeps the table's default.
	 */
	public int getValueWidth() {
		return valueWidth;
	}

	public void setValueWidth(int valueWidth) {
		this.valueWidth = valueWidth;
	}

	public ArrayList<MenuGroup> getGroups() {
		return groups;
	}

	public ArrayList<MenuGroup> getSections() {
		return groups;
	}

	public ArrayList<MenuGroup> getItems() {
		return groups;
	}

	public MenuGroup getGroup(int index) {
		return groups.get(index);
	}

	/**
	 * Adds a group with a header (null for none) and a footer.
	 */
	public MenuGroup addNote(String header, String footer) {
		MenuGroup group = new MenuGroup(header, footer);
		groups.add(group);
		return group;
	}

	// addSection, addHeader, addGroup and addText are the names other screens use for addNote.
	public MenuGroup addSection(String header, String footer) {
		return addNote(header, footer);
	}

	public MenuGroup addHeader(String header, String footer) {
		return addNote(header, footer);
	}

	public MenuGroup addGroup(String header, String footer) {
		return addNote(header, footer);
	}

	public MenuGroup addText(String header, String footer) {
		return addNote(header, footer);
	}

	public MenuItem addItem(int group, String key, String title, String type, String editor) {
		return addItem(group, key, title, type, editor, 0, null, null, null, false, 0, null);
	}

	public MenuItem addSetting(int group, String key, String title, String type, String editor) {
		return addItem(group, key, title, type, editor);
	}

	public MenuItem addButton(int group, String key, String title, String type, String editor) {
		return addItem(group, key, title, type, editor);
	}

	public MenuItem addRow(int group, String key, String title, String type, String editor) {
		return addItem(group, key, title, type, editor);
	}

	public MenuItem addListItem(int group, String key, String title, String type, String editor, String note, String help) {
		return addItem(group, key, title, type, editor, 0, note, help, null, false, 0, null);
	}

	public MenuItem addListRow(int group, String key, String title, String type, String editor, String note, String help) {
		return addListItem(group, key, title, type, editor, note, help);
	}

	/**
	 * The full form; the arguments after group are those of the MenuItem constructor.
	 */
	public MenuItem addItem(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		MenuItem item = new MenuItem(key, title, type, editor, format, note, help, subType, locked, icon, extra);
		groups.get(group < 0 ? groups.size() - 1 : group).getItems().add(item);
		return item;
	}

	// addEditItem, addDetailedItem, addFullItem, addItemFull, addField, addDeckItem and addRow are
	// the names other screens use for the full addItem.
	public MenuItem addEditItem(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addDetailedItem(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addFullItem(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addItemFull(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addField(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addDeckItem(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addRow(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addTaggedItem(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	public MenuItem addNumberSetting(int group, String key, String title, String type, String editor, int format, String note, String help,
			String subType, boolean locked, int icon, Object extra) {
		return addItem(group, key, title, type, editor, format, note, help, subType, locked, icon, extra);
	}

	/**
	 * The first item with the key, or null.
	 */
	public MenuItem findItem(String key) {
		for (MenuGroup group : groups) {
			MenuItem item = group.findItem(key);
			if (item != null) return item;
		}
		return null;
	}

	public MenuItem find(String key) {
		return findItem(key);
	}

	public MenuItem getItem(String key) {
		return findItem(key);
	}

	public MenuItem itemAt(int group, int index) {
		return groups.get(group).getItems().get(index);
	}

	/**
	 * Empties one group, which keeps its place, header and footer.
	 */
	public void clearSection(int group) {
		groups.get(group).getItems().clear();
	}

	public void reset(int group) {
		clearSection(group);
	}

	/**
	 * Removes every group.
	 */
	public void clear() {
		groups.clear();
	}
}
