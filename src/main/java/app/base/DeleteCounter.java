package app.base;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.settings.AppUtils;
import callbacks.FooterListener;

/**
 * The bar under a list while its footer is in edit mode (FooterView.startEdit calls begin). It
 * offers Delete (mode 3 and 4), Reorder and, in mode 4, Backup/Restore. Delete puts the list in
 * delete mode and turns into a "Delete (n)" button counting the marked rows. The listener hears
 * 0 when delete mode starts, 1 when the marked rows are to be deleted, 2 when reordering starts
 * and 3 for Backup/Restore.
 */
public class DeleteCounter extends LinearLayout {
	private final Activity activity;
	private final int mode;
	private final FooterView footer;
	private final TableListView listView;
	private final FooterListener listener;
	private Button deleteButton;

	public DeleteCounter(Activity activity, int mode, FooterView footer, TableListView listView, FooterListener listener) {
		super(activity);
		this.activity = activity;
		this.mode = mode;
		this.footer = footer;
		this.listView = listView;
		this.listener = listener;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
		setVisibility(GONE);
	}

	public TableListView getListView() {
		return listView;
	}

	/** Edit mode starts: the choices are built and shown. */
	public void begin() {
		load();
		show();
	}

	/** Builds the choices of this mode. */
	public void load() {
		removeAllViews();
		deleteButton = null;
		if (mode >= 3)
			addButton("Delete", new OnClickListener() {
				public void onClick(View v) {
					startDelete();
				}
			});
		addButton("Reorder", new OnClickListener() {
			public void onClick(View v) {
				if (listView != null) {
					listView.setInReorder(true);
					listView.reloadRows();
				}
				report(2);
			}
		});
		if (mode == 4)
			addButton("Backup/Restore", new OnClickListener() {
				public void onClick(View v) {
					report(3);
				}
			});
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	/** Edit mode ends: the bar empties and hides. */
	public void reset() {
		removeAllViews();
		deleteButton = null;
		setVisibility(GONE);
	}

	/** Shows how many rows are marked; the delete button works when there is at least one. */
	public void setDeleteCount(int count) {
		if (deleteButton == null)
			return;
		deleteButton.setText(AppUtils.getInstance().translate("Delete") + " (" + count + ")");
		deleteButton.setEnabled(count > 0);
	}

	private void startDelete() {
		if (listView != null) {
			listView.setInDelete(true);
			listView.reloadRows();
		}
		report(0);
		removeAllViews();
		deleteButton = addButton("Delete", new OnClickListener() {
			public void onClick(View v) {
				report(1);
				if (footer != null)
					footer.cancelEdit();
			}
		});
		setDeleteCount(0);
	}

	private Button addButton(String text, OnClickListener click) {
		AppUtils utils = AppUtils.getInstance();
		Button button = utils.createButton(activity, text, true, 26, Color.BLACK, 20, 20, 0, 0, 5);
		button.setOnClickListener(click);
		addView(button, utils.linearLayoutParams(-2, -1, 0, 8, 8, 8, 8));
		return button;
	}

	private void report(int action) {
		if (listener != null)
			listener.onFooterAction(action);
	}
}
