package com.elrarix.flashcards.ui;

import android.app.Activity;

import app.base.TableListView;
import com.elrarix.flashcards.listener.RowListener;
import table.TableDef;

/**
 * The list of the library group screens: a TableListView that reports taps to a RowListener.
 */
public class TableView extends TableListView {
	public TableView(Activity activity, TableDef def, boolean dark, RowListener listener) {
		super(activity, def, dark, listener::onRowClick);
	}

	/** Ties the list to its title bar (edit mode) and its edit bar (null when none). */
	public void attachBars(HeaderBar header, FooterEditBar footer) {
		bindEditors(header, footer);
	}

	/** Redraws the rows after the title bar entered or left edit mode. */
	public void updateEditMode() {
		reloadRows();
	}
}
