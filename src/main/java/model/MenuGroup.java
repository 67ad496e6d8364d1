package model;

import java.util.ArrayList;

import table.MenuItem;

/**
 * One section of a settings screen (ScreenDef): its header, footer and items. For "List Item"
 * groups the header is also the key of the setting the items choose a value for.
 */
public class MenuGroup {
	private String name;
	private String footer;
	private boolean hidden;
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();

	public MenuGroup(String name, String footer) {
		this.name = name;
		this.footer = footer;
	}

	public String getName() {
		return name;
	}

	public void setHeader(String name) {
		this.name = name;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public ArrayList<MenuItem> getItems() {
		return items;
	}

	/**
	 * Null when no item of this group has the key.
	 */
	public MenuItem findItem(String key) {
		for (MenuItem item : items)
			if (item.getKey().equals(key)) return item;
		return null;
	}
}
