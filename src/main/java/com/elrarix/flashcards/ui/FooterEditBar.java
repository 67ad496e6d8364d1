package com.elrarix.flashcards.ui;

import android.app.Activity;

import app.base.DeleteCounter;
import callbacks.FooterListener;

/**
 * The edit-mode bar under a library group list (delete marked rows, reorder).
 */
public class FooterEditBar extends DeleteCounter {
	public FooterEditBar(Activity activity, int mode, HeaderBar header, TableView table, FooterListener listener) {
		super(activity, mode, header, table, listener);
	}
}
