package data;

import android.graphics.Bitmap;

/**
 * Something offered for import, kept as the tag of its row: a theme group or theme, a card layout
 * of another deck, a picture found on the web; and the outcome of an import (status, message).
 */
public class ImportTag {
	/** The row's text. */
	public String name;
	/** What the row stands for (a theme group, a deck's layout table, ...) and, for a child row, the child. */
	public Object item;
	public Object subItem;
	/** The kind of row, or for a layout the layout's index. */
	public int type;
	/** A number that goes with the row, e.g. a layout's direction. */
	public int value;

	/** A web picture: its address, the picture once loaded, the file it was saved to and its size text. */
	public String url;
	public Bitmap bitmap;
	public String fileName;
	public String sizeLabel;
	/** 0 until the picture has been handled, 1 after (loaded or failed). */
	public int state;

	/** The outcome of an import: 0 failed (message says why), else done. */
	public int status;
	public String message;

	public ImportTag(String name, Object item, Object subItem, int type, int value) {
		this.name = name;
		this.item = item;
		this.subItem = subItem;
		this.type = type;
		this.value = value;
	}

	public ImportTag(String url, Bitmap bitmap) {
		this.url = url;
		this.bitmap = bitmap;
	}
}
