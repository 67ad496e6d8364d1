/*
 * Shows a TableDef as a scrolling list. Sections are flattened into header, row and footer items,
 * and each item's view is built fresh from its row type. Taps, long presses and checkbox, radio
 * and button clicks change TableRow objects, and those changes are reported through the
 * RowClickListener. The rows array, rebuilt by updateRows from the current TableDef, is the shared
 * index for the adapter and every click handler; each built view carries its position as its id,
 * so visible children can be mapped back into it. Because reloadRows only redraws, a changed
 * definition needs updateRows before reloadRows, the order setTableDef keeps. Delete, reorder and
 * edit modes (edit read from the bound FooterView) change both how rows are drawn and how clicks
 * are handled, and a bound CommandHandler receives left swipes and can block scrolling.
 */
package app.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcardslite.R;

import java.util.ArrayList;
import java.util.Locale;

import anim.CardAnimations;
import app.settings.AppSettings;
import app.settings.AppUtils;
import info.ListEntry;
import app.callback.CommandHandler;
import callback.ResultCallback;
import listener.RowClickListener;
import app.card.Deck2;
import app.card.Theme;
import table.TableDef;
import table.TableRow;
import table.TableSection;
import app.util.ColorValue;

public class TableListView extends ListView {
    /**
     * Shared singletons: most sizes below go through helper.scaled, and settings flags such as
     * isArabic, applyToAllDecks and extendedLayout switch layout order, gravity and fonts per row
     * type.
     */
    private static final AppUtils helper = AppUtils.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

	/**
	 * highlighted colors plain section headers with the theme's header colors, compact shrinks the
	 * empty-title spacer, and dimmed selects the dim palette; all are read while views are built,
	 * so a change shows only once the adapter redraws.
	 */
	public boolean highlighted = false;
	public boolean compact = false;
	public boolean dimmed = false;
	/**
	 * Holds the most recently built multi-line field; getView reassigns it each time it builds one
	 * and nothing here clears it.
	 */
	public EditText activeEditor;
	private boolean darkMode = false;
	/**
	 * Set from outside; getView, onRowClicked and the swipe detector read them, so a change
	 * appears in rows only after their views are rebuilt, for example by reloadRows.
	 */
	private boolean inDelete = false;
	private boolean inReorder = false;
	private boolean pendingReload = false; // set by setTableDef while a row press is handled
	/**
	 * Recomputed by the adapter's measureContent on every getCount: the height the first section
	 * takes above a full-screen text field, which getView subtracts from the list height.
	 */
	private int contentHeight;
	/**
	 * Stamped the first time a multi-line field is built and never reset, which confines automatic
	 * focus to the first half-second after that moment.
	 */
	private long lastTapTime;
    private Context context;
    /**
     * The row picked first in reorder mode; reloadRows clears it, so any redraw also cancels a
     * half-made move.
     */
    private TableRow reorderStart;
    private TableDef tableDef;
    /**
     * Flattened items indexed by ListView position; each wrapper view's id is set to its position,
     * which is how visible children are mapped back into this array.
     */
    private RowItem[] rows;
    private ResultCallback headerListener;
    /**
     * lastGroup, lastRow and lastClickTime remember the previous checkbox toggle for the
     * double-tap test in toggleCheck; lastGroup becomes -1 after a section-wide toggle so the next
     * tap starts fresh.
     */
    private int lastGroup;
    private int lastRow;
    private double lastClickTime;
    private CommandHandler overlayListener;
	private OnClickListener checkClickListener;
	private OnClickListener radioClickListener;
	private OnClickListener buttonClickListener;
	private RowClickListener rowListener;
	/**
	 * First scroll direction of the current gesture: 1 left, 2 right, 3 up, 4 down, 0 not yet
	 * decided. swallowClick is set when a left swipe was reported so the item click that may
	 * follow is dropped once.
	 */
	private int swipeDirection = 0;
    private boolean swallowClick;
    
    /**
     * editView supplies getInEdit, which switches rows between normal and edit layouts and blocks
     * long presses, swipes and radio selection; deleteCounter receives the marked-row total in
     * delete mode. Both stay null until bindEditors.
     */
    private FooterView editView;
    private DeleteCounter deleteCounter;

	/**
	 * The three click listeners below are shared by every checkbox, radio and button view getView
	 * builds; each takes the control's parent (the row layout) and asks the list for its position.
	 * rows is filled only for a non-null TableDef, and with rows null the adapter reports zero
	 * items.
	 */
	public TableListView(Context c, TableDef t, boolean dark, RowClickListener mp) {
		super(c);

		context = c;
		tableDef = t;
        darkMode = dark;
        
		if (t != null)
			updateRows();
        
		rowListener = mp;
        
		checkClickListener = new OnClickListener() {
			public void onClick(View v) {
                ViewGroup vg = (ViewGroup) v.getParent();
                int position = getPositionForView(vg);
                toggleCheck(position, vg);
            }
        };
        
		radioClickListener = new OnClickListener() {
			public void onClick(View v) {
                ViewGroup vg = (ViewGroup) v.getParent();
                int position = getPositionForView(vg);
                onRadioSelected(position, vg);
            }
        };
        
		buttonClickListener = new OnClickListener() {
			public void onClick(View v) {
                ViewGroup vg = (ViewGroup) v.getParent();
                int position = getPositionForView(vg);
                // The tag is the Integer 1 or 2 set on the two buttons of a type 22 row.
                int id = (Integer) v.getTag();
                onButtonPressed(position, vg, id);
            }
        };

		// The adapter reads rows and tableDef, so updateRows above has already run for a non-null
		// definition.
		setAdapter(new TableAdapter());
        
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onRowClicked(position, (ViewGroup) v);
            }
        });
        
		setBackgroundColor(Color.TRANSPARENT);
		setCacheColorHint(0xffffffff);
		// Dividers are off because getView appends its own one-unit separator views below items.
		setDividerHeight(0);
	}

	/**
	 * Until this is called editView is null, which the row code treats as not editing, and the
	 * swipe detector stays inactive.
	 */
	public void bindEditors(FooterView ef, DeleteCounter dc) {
		editView = ef;
		deleteCounter = dc;
	}

	/**
	 * Long presses are reported only after this call; before it the list has no long-click
	 * listener.
	 */
	public void enableLongPress() {
		setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                return onRowLongClicked(position, (ViewGroup) v);
            }
        });
	}

	/**
	 * While the overlay listener reports its overlay as visible, move events are consumed here and
	 * never reach the list, so it does not scroll; down and up events still pass through.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE && overlayListener != null)
			if ((Boolean) overlayListener.handleCommand("OverlayVisible", 0))
                return true;
		return super.dispatchTouchEvent(event);
	}

	public boolean getInDelete() {
        return inDelete;
    }

	public boolean getInReorder() {
        return inReorder;
    }

	/**
	 * Null when no row is picked or after any reloadRows.
	 */
	public TableRow getInitalSelectedReorderTableRow() {
		return reorderStart;
	}

	public TableDef getTableDef() {
        return tableDef;
    }

	/**
	 * Only redraws; it does not rebuild rows, so after the TableDef's content changes updateRows
	 * (or refreshRows) must run first, as setTableDef does.
	 */
	public void reloadRows() {
		reorderStart = null;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	public void setHeaderRowListener(ResultCallback hrl) {
		headerListener = hrl;
	}

	/**
	 * pendingReload is set after the rebuild so onRowClicked can tell that its listener replaced
	 * the table during the call; only onRowClicked resets it, just before each reorder drop.
	 */
	public void setTableDef(TableDef t) {
		tableDef = t;
		updateRows();
		reloadRows();
		pendingReload = true;
	}

	public void setInDelete(boolean b) {
		inDelete = b;
	}

	public void setInReorder(boolean b) {
		inReorder = b;
	}

	/**
	 * Without this call no swipes are reported and move events are never blocked. The detector
	 * sees events only while not deleting, not reordering and not in edit mode, and a null
	 * editView also keeps it from running.
	 */
	public void setOverlayListener(final CommandHandler l) {
		overlayListener = l;
        
        final ListView table = this;
        
		final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Each new touch resets both fields, so a swipe decision lasts a single gesture.
				swallowClick = false;
				swipeDirection = 0;
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Direction is fixed on the first scroll callback only. distanceX is the previous
				// x minus the current x, so a positive value means the finger moved left. Example:
				// distanceX 12 and distanceY -3 give 1 (left); distanceX -2 and distanceY 9 give 3
				// (up).
				if (swipeDirection == 0 && swallowClick == false) {
					if (Math.abs(distanceX) > Math.abs(distanceY))
						swipeDirection = distanceX > 0 ? 1 : 2;
					else
						swipeDirection = distanceY > 0 ? 3 : 4;
					if (swipeDirection == 1) {
						swallowClick = true;
						// The position comes from the gesture's first touch point, so the swipe is
						// reported for the row where it began even if the finger leaves that row.
						int position = table.pointToPosition(Math.round(e1.getX()), Math.round(e1.getY()));
						if (position != INVALID_POSITION)
							overlayListener.handleCommand("SwipeLeft", position);
					}
				}
				// Returning false leaves the list free to scroll; the detector never consumes
				// events.
				return false;
			}

			@Override
            public void onLongPress(MotionEvent e) {
            }
		});
        
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!inDelete && !inReorder && editView != null && !editView.getInEdit())
					detector.onTouchEvent(event);
				// Always false, so the ListView still handles every touch itself after the
				// detector has seen it.
				return false;
			}
		});
	}

	/**
	 * The row is not added to tableDef here; it carries section and row index 0, and the listener
	 * decides what to do with the title.
	 */
	public void addRow(String title) {
		TableRow row = new TableRow(0, 0, 0, title, null, null, null, false, false, null, tableDef);
		rowListener.onRowClick(row, false);
	}

	/**
	 * Button 2 sets the row's second option to true and button 1 sets it to false before the row
	 * is reported.
	 */
	private void onButtonPressed(int position, ViewGroup vg, int buttonId) {
        RowItem item = rows[position];
        TableRow row = item.getRow();
		row.setSecondOption(buttonId == 2);
		rowListener.onRowClick(row, false);
	}

	private void onRadioSelected(int position, final ViewGroup vg) {
		// Wrapper ids equal list positions, so these are the positions of the first and last
		// visible items; only those radio buttons change in place, and the others show the new
		// selection when their views are next built.
		int firstPosition = getChildAt(0).getId();
		int lastPosition = getChildAt(getChildCount()-1).getId();
        
        RowItem item = rows[position];
        TableRow row = item.getRow();

        TableSection section = (TableSection) tableDef.getSections().get(row.getSectionIndex());
		// A section's rows sit side by side in rows (see updateRows), so subtracting the row index
		// gives the position of row 0. Example: a header at 4 and three rows at 5 to 7; tapping
		// row index 1 at position 6 gives start 5 and end 3 + 5 - 1 = 7.
		int startPosition = position - row.getRowIndex();
		int endPosition = section.getRows().size() + startPosition - 1;
        
		// type 17 spans the whole table
		if (row.getType() == 17) {
			endPosition = rows.length - 1;
			startPosition = 0;
		}
        
        // tapping a selected type 15 row clears the selection, unless the row is a radio row
        boolean deselect = row.isSelected() && row.getType() == 15 && !row.radio;
        
		// Header and footer items hold no row and are skipped, which matters for type 17, where
		// the range covers every item in the table.
		for (int i = startPosition; i <= endPosition; i++) {
            RowItem ri = rows[i];
            TableRow tr = ri.getRow();
			if (tr != null) {
				tr.setSelected(i == position && !deselect);
				if (i >= firstPosition && i <= lastPosition) {
					// Visible position i maps to child i - firstPosition; rows without a radio
					// button (id 1002) keep only their flag change.
					ViewGroup vg1 = (ViewGroup) getChildAt(i - firstPosition);
					RadioButton rb = (RadioButton) vg1.findViewById(1002);
					if (rb != null)
						rb.setChecked(i == position && !deselect);
				}
			}
		}
        
		// The listener is called once, with the tapped row, after every selection flag in the
		// range is set.
		rowListener.onRowClick(row, false);
	}

	private void onRowClicked(int position, final ViewGroup vg) {
		// A left swipe was already reported for this gesture, so its trailing click is dropped and
		// the flag cleared.
		if (swallowClick) {
			swallowClick = false;
			return;
		}

        RowItem item = rows[position];
		// vg is the wrapper built by getView; its first child is the row layout that holds the
		// controls and the cell background.
		final ViewGroup vgInner = (ViewGroup) vg.getChildAt(0);

		// Headers reach here only in style 2 groups, the only non-row items isEnabled allows; the
		// section goes to headerListener. Footers of those groups fall through to the return
		// below.
		if (item.getType() == RowItem.GROUP_HEADER) {
			headerListener.onResult(item.getGroup(), null);
			return;
		}

		if (item.getType() != RowItem.ROW_REGULAR)
			return;

        TableRow row = item.getRow();
        int rowType = row.getType();
        
		// if Reordering Rows, Handle Click Differently
		if (inReorder) {
			if (row.isLocked())
				return;
			if (reorderStart == null) {
				reorderStart = row;
				vgInner.setBackgroundDrawable(helper.cellBackground(-3904));
			} else if (row == reorderStart) {
				vgInner.setBackgroundDrawable(helper.cellBackground(-1));
				reorderStart = null;
			} else if (row.getSectionIndex() == reorderStart.getSectionIndex()) {
				this.pendingReload = false; // setTableDef sets this if the listener reloads the table
                rowListener.onRowClick(row, false);
				// If the listener called setTableDef, the flag is true again and the indices are
				// not applied to the newly loaded definition; otherwise the move is made locally
				// and the list is rebuilt and redrawn.
				if (this.pendingReload == false) {
					int fromIndex = reorderStart.getRowIndex();
					int toIndex = row.getRowIndex();
					tableDef.moveRow(row.getSectionIndex(), fromIndex, toIndex);
					updateRows();
					reloadRows();
				}
				// Cleared on both paths; when the local move ran, reloadRows has already cleared
				// it.
				reorderStart = null;
			}
			return;
		}

        // Types 14 to 17 use the radio logic. In delete mode every regular row toggles, type 32
        // always toggles, and type 13 toggles only outside edit mode.
        boolean selectable = (rowType == 14) || (rowType == 15) || (rowType == 16) || (rowType == 17);
        boolean toggle = inDelete || rowType == 32 || (rowType == 13 && (editView == null || editView.getInEdit() == false));

		if (toggle) {
			CheckBox c = (CheckBox) vgInner.findViewById(1001);
			// Flipping the box first lets toggleCheck read the new state, just as when the box
			// itself is tapped. This needs the checkbox with id 1001, which getView adds to every
			// row in delete mode and to types 13 and 32.
			c.setChecked(c.isChecked() == false);
			toggleCheck(position, vgInner);
		} else if (rowType == 30)
			rowListener.onRowClick(row, true);
		else if (selectable && (editView == null || editView.getInEdit() == false))
			onRadioSelected(position, vgInner);
		else
			rowListener.onRowClick(row, false);
	}

	/**
	 * Ignored in edit mode, for header and footer items and for rows that are not longPressable;
	 * those return false so the press is not consumed.
	 */
	private boolean onRowLongClicked(int position, final ViewGroup vg) {
		if (editView != null && editView.getInEdit())
			return false;

        RowItem item = rows[position];
		if (item.getType() != RowItem.ROW_REGULAR)
			return false;

        TableRow row = item.getRow();
		if (row.longPressable == false)
			return false;

		rowListener.onRowClick(row, true);
		return true;
	}

	private void toggleCheck(int position, final ViewGroup vg) {
        // vg is the row layout from both callers (the checkbox's parent, or the wrapper's first
        // child), so the checkbox is found directly inside it.
        CheckBox checkBox = (CheckBox) vg.findViewById(1001);
        RowItem item = rows[position];
        TableRow row = item.getRow();
        int groupIndex = row.getSectionIndex();
        int rowIndex = row.getRowIndex();
		double currentClickTime = helper.currentSeconds();

		// a quick second tap on the same row toggles the whole section
		if (groupIndex == lastGroup && rowIndex == lastRow && currentClickTime - lastClickTime < 0.4) {
            int count = 0;
            TableSection section = (TableSection) tableDef.getSections().get(groupIndex);
			if (section.getRows().size() > 1) {
				boolean ok = true;
				for (TableRow r : (ArrayList<TableRow>) section.getRows())
					if (r.getType() != 13 && inDelete == false) {
						ok = false;
						break;
					}
				if (ok) {
					boolean status = !checkBox.isChecked();
					for (TableRow r : (ArrayList<TableRow>) section.getRows()) {
						if (inDelete)
							r.setMarked(status);
						else
							r.setSelected(status);
						if (inDelete == false)
							rowListener.onRowClick(r, false);
					}

					// update Delete Count View
					if (inDelete) {
						// The total counts marked rows in all sections, not only the tapped one.
						for (TableSection s : (ArrayList<TableSection>) tableDef.getSections())
							for (TableRow r : (ArrayList<TableRow>) s.getRows())
								if (r.isMarked())
									count++;
						deleteCounter.setDeleteCount(count);
					}

					// Resetting lastGroup keeps a third quick tap from toggling the section again;
					// reloadRows redraws the checkboxes that were not touched directly.
					lastGroup = -1;
					reloadRows();
					return;
				}
			}
		}

		// update temporary row status
		lastGroup = groupIndex;
		// Recorded before the row changes, so the next tap is compared with this one.
		lastRow = rowIndex;
		lastClickTime = currentClickTime;

		if (inDelete)
			row.setMarked(checkBox.isChecked());
		else
			row.setSelected(checkBox.isChecked());

		// In delete mode only the mark changes and the counter is refreshed; the listener hears
		// about the row only in normal mode.
		if (inDelete) {
            int count = 0;
			for (TableSection s : (ArrayList<TableSection>) tableDef.getSections())
				for (TableRow r : (ArrayList<TableRow>) s.getRows())
					if (r.isMarked())
						count++;
			deleteCounter.setDeleteCount(count);
		} else
            rowListener.onRowClick(row, false);
	}

	/**
	 * Searches only the views currently attached; their ids are positions in rows.
	 */
	private ViewGroup findRowView(TableRow row) {
		for (int i=0; i<this.getChildCount(); i++) {
			if (rows[getChildAt(i).getId()].getRow() == row)
				return (ViewGroup) this.getChildAt(i);
		}
		return null;
	}

	/**
	 * Updates the image (id 1003) and label (id 1004) of an on-screen row without rebuilding the
	 * list; an off-screen row is skipped and shows the new data when its view is next built. The
	 * row's data is cast to Bitmap.
	 */
	public void updateRowView(TableRow row) {
		ViewGroup vg = findRowView(row);
		if (vg != null) {
			ImageView iv = (ImageView) vg.findViewById(1003);
			if (iv != null) {
				iv.setImageBitmap((Bitmap) row.getData());
				iv.setVisibility(View.VISIBLE);
			}
			TextView tv = (TextView) vg.findViewById(1004);
			if (tv != null)
				tv.setText(row.getLabel());
		}
	}

	/**
	 * Rebuilds rows without notifying the adapter, so reloadRows must follow to redraw.
	 */
	public void refreshRows() {
		updateRows();
	}

	private void updateRows() {
		// Outside DecksActivity an untitled first section gets an empty title, which adds a blank
		// spacer header at the top, unless the table shows no header. measureContent and getView
		// read the length of that title.
		if (tableDef.getSections().size() > 0 && tableDef.showsHeader() && !(context instanceof DecksActivity)) {
			TableSection s = (TableSection) tableDef.getSections().get(0);
			if (s.getTitle() == null)
				s.setTitle(""); // add index space at top of page
		}

		// Unselectable tables show no highlight on a pressed row.
		if (!tableDef.isSelectable())
			setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Counting first sizes the array exactly. Example: section one with title "" and three
		// rows, section two with a title, two rows and a footer gives 1 + 3 + 1 + 2 + 1 = 8 items.
		int rowCount = 0;
		for (TableSection s : (ArrayList<TableSection>) tableDef.getSections()) {
			if (s.getTitle() != null)
				rowCount++;
			if (s.getFooter() != null)
				rowCount++;
			rowCount += s.getRows().size();
		}

		rows = new RowItem[rowCount];

        int index = 0;
		// Each section adds its header, its rows in order, then its footer; onRadioSelected and
		// the separator choice in getView rely on this order.
		for (TableSection s : (ArrayList<TableSection>) tableDef.getSections()) {
			if (s.getTitle() != null)
				rows[index++] = new RowItem(RowItem.GROUP_HEADER, null, s);

            for (TableRow r : (ArrayList<TableRow>) s.getRows())
				rows[index++] = new RowItem(RowItem.ROW_REGULAR, r, null);

			if (s.getFooter() != null)
				rows[index++] = new RowItem(RowItem.GROUP_FOOTER, null, s);
		}
	}

	//===========================================================================
	// RowItem definition
	//===========================================================================
    private class RowItem {
		/**
		 * An item is a header or footer carrying its section, or a regular row carrying its
		 * TableRow; the other reference stays null.
		 */
		public static final int GROUP_HEADER = 1;
		public static final int GROUP_FOOTER = 2;
		public static final int ROW_REGULAR = 0;
		private TableRow row;
		private TableSection group;
		private int type;

		public RowItem(int type, TableRow row, TableSection group) {
			this.type = type;
			this.row = row;
			this.group = group;
		}

		public int getType() {
			return type;
		}

		public TableRow getRow() {
			return row;
		}

		public TableSection getGroup() {
			return group;
		}
	}

	//===========================================================================
	// Column Adapter Class
	//===========================================================================
    private class TableAdapter extends BaseAdapter {
		/**
		 * Refreshed from the screen width on each getCount and used for the label measurements in
		 * measureContent and getView.
		 */
		private int width;

		// height taken by the first section, used to size a full-screen text field
		private void measureContent() {
			// Reset on each call, so it stays 0 unless the table fills the screen. The first
			// section's title and footer heights follow the formulas getView uses for those items,
			// then each row adds 68 scaled, except expert multi-line fields (type 40 with flag 1),
			// which add nothing.
			contentHeight = 0;
			if (tableDef == null || tableDef.fillsScreen() == false)
				return;
            TableSection s = (TableSection) tableDef.getSections().get(0);

			boolean largeTitle = s.getStyle() == 3;
			int hIndent = (largeTitle ? 5 : 0) + 18;
			int rightIndent = (!settings.isArabic() ? 10 : 24) + (largeTitle ? 5 : 0);

			TextView tvTitleMeasure = helper.makeLabel(context, "", false, 23, 0, 0, 16, true);
			if (largeTitle) {
				tvTitleMeasure.setTypeface(null, Typeface.NORMAL);
				tvTitleMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaled(24));
			}
			String groupTitle = s.getTitle();
			tvTitleMeasure.setText(groupTitle);
			if (groupTitle.length() == 0)
				contentHeight += helper.scaled(compact || tableDef.isCompact() ? 16 : 36);
			else {
				int labelWidth = width - helper.scaled(hIndent) - helper.scaled(rightIndent);
				contentHeight += helper.measureHeight(tvTitleMeasure, labelWidth, false) + helper.scaled(30);
			}

			String groupSubtitle = s.getFooter();
			// Footers over 200 characters use a different gravity and the wider 30 indent,
			// matching getView; the footer is measured even when it is null.
			boolean subtitleMultiLine = groupSubtitle != null && groupSubtitle.length() > 200;
			TextView tvSubTitleMeasure = helper.makeLabel(context, "", false, 23, 0, 0, subtitleMultiLine ? 3 : 17, false);
			int indent = subtitleMultiLine == false ? 20 : 30;
			tvSubTitleMeasure.setText(groupSubtitle);
			int width1 = width - helper.scaled(indent) - helper.scaled(20);
			contentHeight += helper.scaled(20) + helper.measureHeight(tvSubTitleMeasure, width1, false) + helper.scaled(10);

			for (TableRow r : (ArrayList<TableRow>) s.getRows()) {
				if (r.getType() == 40 && (r.flags & 1) != 0)
					continue;
				contentHeight += helper.scaled(68);
			}
		}

		/**
		 * ListView calls getCount before building views, so width and contentHeight are current
		 * when getView reads them.
		 */
		public int getCount() {
			width = helper.screenWidth();
			measureContent();
			return rows == null ? 0 : rows.length;
		}

		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
		public int getItemViewType(int position) { return 0; }
		public int getViewTypeCount() { return 1; }

		/**
		 * Headers and footers are enabled only in style 2 groups; regular rows need isEnabled and
		 * must not be type 22, whose two buttons take the taps instead.
		 */
		public boolean isEnabled(int position) {
			RowItem item = rows[position];
			if (item.getType() != RowItem.ROW_REGULAR)
				return item.getGroup().getStyle() == 2;
			TableRow row = item.getRow();
			return row.isEnabled() && row.getType() != 22;
		}
        
		/**
		 * A new view tree is built on every call and convertView is never reused, so control state
		 * lives only in TableRow. Every item except type 24 is returned inside a vertical wrapper
		 * whose id is its position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RowItem item = rows[position];
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            // A row height of 0 in the TableDef falls back to 68 scaled.
            int defaultHeight = helper.scaled(tableDef.getRowHeight());
            if (defaultHeight == 0)
                defaultHeight = helper.scaled(68);
            
            Theme theme = settings.getPreferences().getTheme();
            // The dim palette applies only when dimmed is set and the theme's text is white;
            // isBlack also needs a dark theme and picks the darker shades.
            boolean dimColor = dimmed && theme.getTextColor() == Color.WHITE;
            boolean isBlack = dimColor && theme.isDark();
            int height = defaultHeight;

			if (item.getType() == RowItem.GROUP_HEADER) {
				TableSection group = item.getGroup();
				// Styles 0 and 3 are plain titles (3 larger and not bold), style 1 a short colored
				// bar, and style 2 a tappable header with an arrow.
				if (group.getStyle() == 0 || group.getStyle() == 3) {
					boolean largeTitle = group.getStyle() == 3;
					int indentAmount = (settings.isArabic() ? 24 : 10) + (largeTitle ? 5 : 0);
					TextView tvLabel = helper.makeLabel(context, "", false, 23, highlighted ? theme.getHeaderTextColor() : theme.getSectionTextColor(), 0, 16, true);
					rowView.addView(tvLabel, helper.marginParams(-1, -1, 0, 28, indentAmount, 10, 0));

					if (highlighted)
						rowView.setBackgroundColor(theme.getHeaderColor());
                    
					if (dimColor == true)
						rowView.setBackgroundColor(isBlack == true ? -14273465 : -4142896);

					if (largeTitle) {
						tvLabel.setTypeface(null, Typeface.NORMAL);
						tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaled(24));
					}
                    
					String labelText = group.getTitle();
					tvLabel.setText(labelText);
					// An empty title becomes a spacer of 16 or 36 scaled; otherwise the height is
					// the measured title plus 30 scaled.
					if (labelText.length() == 0)
						height = helper.scaled(compact || tableDef.isCompact() ? 16 : 36);
					else {
						int labelWidth = width - helper.scaled(28) - helper.scaled(indentAmount);
						height = helper.scaled(30) + helper.measureHeight(tvLabel, labelWidth, false);
					}

					if (settings.autoSync && helper.untranslated(labelText).equals("My Flashcards")) {
						tvLabel.setTextColor(0xffa0a0b0);
						tvLabel.setTypeface(null, Typeface.NORMAL);
                        height += 5;
                        rowView.setBackgroundColor(Color.TRANSPARENT);
					}

					// A "Red" title uses a dark red when the section text color is dark
					// (components summing under 2.0) and a bright red otherwise.
					if (group.titleColor != null && group.titleColor.equals("Red")) {
						ColorValue c3 = new ColorValue(theme.getSectionTextColor());
						tvLabel.setTextColor(c3.red()+c3.green()+c3.blue() < 2.0F ? 0xff880000 : 0xffdd0000);
					}
				} else if (group.getStyle() == 1) {
                    int color = theme.getHeaderTextColor();
					// Example: white 0xffffffff masks to 0x00ffffff, and subtracting 0x40000000
					// wraps to 0xc0ffffff, an alpha of 192 out of 255.
					color = (color & 0xffffff) - 0x40000000; // 25% transparent
					TextView tvLabel = helper.makeLabel(context, "", false, 24, color, 0, 17, false);
					rowView.addView(tvLabel, helper.marginParams(-1, -1, 0, 0, 0, 0, 1));
					ColorValue c = new ColorValue(theme.getHeaderColor());
					// The bar background is the header color scaled to 70 percent per channel at
					// full alpha.
					rowView.setBackgroundColor(new ColorValue(c.red() * 0.7F, c.green() * 0.7F, c.blue() * 0.7F, 1.0F).toArgb());
					tvLabel.setText(group.getTitle());
					height = helper.scaled(36);
				} else if (group.getStyle() == 2) {
					TextView tvLabel = helper.makeLabel(context, "", false, 26, theme.getHeaderTextColor(), 0, 16, false);
					rowView.addView(tvLabel, helper.marginParams(-2, -1, 1, 18, 0, 0, 0));
					rowView.setBackgroundColor(theme.getHeaderColor());
					tvLabel.setText(group.getTitle());
					ImageView iView = new ImageView(context);
                    // The arrow points down when the group has rows and uses the other image when
                    // it is empty.
                    iView.setImageResource(group.getRows().size() == 0 ? R.drawable.general_stats_arrow : R.drawable.general_stats_arrow_down);
					rowView.addView(iView, helper.sideParams(35, -1, 0, 0, 8));
				}
			} else if (item.getType() == RowItem.GROUP_FOOTER) {
				String footer = item.getGroup().getFooter();
				// A footer starting with "screenshot:" shows an image; substring(11) drops that
				// 11-character prefix, so "screenshot:intro" looks up "intro", at a fixed 440
				// scaled height.
				if (!footer.startsWith("screenshot:")) {
					boolean largeFooter = footer.length() > 200;
					TextView tvLabel1 = helper.makeLabel(context, "", false, 23, theme.getSectionTextColor(), 0, largeFooter ? 3 : 17, false);
					int indent = largeFooter ? 30 : 20;
					rowView.addView(tvLabel1, helper.marginParams(-1, -1, 0, indent, 20, 10, 10));
					tvLabel1.setText(footer);
					int labelWidth = width - helper.scaled(indent) - helper.scaled(20);
					height = helper.scaled(20) + helper.measureHeight(tvLabel1, labelWidth, false) + helper.scaled(10);
				} else {
					// footer shows a bundled image named after the prefix
					ImageView iv = new ImageView(context);
					iv.setImageResource(helper.drawableId(footer.substring(11)));
					rowView.addView(iv, helper.marginParams(-1, -1, 0, 0, 0, 20, 20));
					height = helper.scaled(440);
				}
            } else {
                TableRow tableRow = item.getRow();
                int rowType = tableRow.getType();
                int textColor = tableRow.isDisabled() ? theme.getSecondaryTextColor() : theme.getTextColor();
                int tintColor = theme.getSecondaryTextColor();

				// A table that is not editable keeps its normal rows in edit mode.
				boolean editing = editView != null && editView.getInEdit() && tableDef.isEditable();
				// No arrow in delete or reorder mode; otherwise hasArrow applies outside edit and
				// hasEditArrow during edit. The arrow's room is taken into account through
				// rightMargin and arrowWidth in the label measurements.
				boolean showArrow = !inDelete && !inReorder && (!editing && tableRow.hasArrow() || editing && tableRow.hasEditArrow());
				int extraHeight = helper.scaled(38);
				int rightMargin = showArrow ? 18 : 30;
				int arrowWidth = showArrow ? 34 : 0;

                rowView.setBackgroundDrawable(helper.cellBackground(darkMode ? theme.getDarkCellColor() : theme.getCellColor()));
                
				if (dimColor == true) {
                    if (isBlack == false) {
                        rowView.setBackgroundDrawable(helper.cellBackground(settings.applyToAllDecks2 ? -3091240 : -592138));
                        textColor = Color.BLACK;
                    } else {
                        rowView.setBackgroundDrawable(helper.cellBackground(-15459035));
                        textColor = Color.WHITE;
                    }
                }
                
                // A tint other than transparent is blended into the text color before any label is
                // made.
                if (tableRow.tint != Color.TRANSPARENT) {
                    ColorValue c = new ColorValue(textColor);
                    c.blend(tableRow.tint);
                    textColor = c.toArgb();
                }
                
				// In delete mode every regular row starts with a checkbox (id 1001) on the shared
				// listener, checked when the row is marked.
				if (inDelete) {
					CheckBox checkBox = new CheckBox(context);
					checkBox.setId(1001);
					checkBox.setFocusable(false);
					checkBox.setOnClickListener(checkClickListener);
					rowView.addView(checkBox, helper.sideParams(-2, -1, 0, 8, 2));
					if (tableRow.isMarked())
						checkBox.setChecked(true);
				}

                switch (rowType) {
                    case 0:
                    case 1: {
                        // Type 0 stays on one line; type 1 wraps, and its height is the measured
                        // text plus 38 scaled. Example at scale 1 on a 480-wide screen with an
                        // arrow: 480 - 28 - 18 - 34 = 400 pixels of text width.
                        int textSize = tableRow.getTextSize() == 0 ? 26 : tableRow.getTextSize();
                        TextView tv = helper.makeLabel(context, "", false, textSize, textColor, 0, 16, tableDef.boldLabels());
                        if (rowType == 0)
                            tv.setMaxLines(1);
                        int right = !settings.isArabic() ? rightMargin : 26;
                        rowView.addView(tv, helper.sideParams(-2, -1, 1, 28, right));
                        tv.setText(tableRow.getTitle());
                        if (tableRow.isDisabled())
                            tv.setContentDescription(tv.getText() + " (Disabled)");
                        if (rowType == 1) {
                            int labelWidth = width - helper.scaled(28) - helper.scaled(right) - helper.scaled(arrowWidth);
                            height = helper.measureHeight(tv, labelWidth, false) + extraHeight;
                            if (settings.applyToAllDecks)
                                tv.setGravity(19);
                            if (tv.getText() == null || tv.getText().length() == 0)
                                tv.setContentDescription("Text " + (tableRow.getRowIndex() + 1) + " Blank");
                        }
                        if (settings.autoSync && helper.untranslated(tableRow.getTitle()).equals("Download Material"))
                            tv.setTextColor(Color.WHITE);
                        if (settings.applyToAllDecks && tableRow.getData() != null && tableRow.getData() instanceof String && tableRow.getData().equals("Arabic")) {
                            tv.setTypeface(settings.arabicTypeface);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.4F);
                        }
                        break;
                    }
                    case 2: {
                        LinearLayout l = new LinearLayout(context);
                        l.setOrientation(LinearLayout.VERTICAL);
                        rowView.addView(l, helper.sideParams(-2, -1, 1, 28, rightMargin));

                        TextView tv1 = helper.makeLabel(context, "", false, 26, tableRow.isDisabled() ? tintColor : textColor, 0, 80, true);
                        l.addView(tv1, -1, helper.scaled(48));
                        tv1.setText(tableRow.getTitle());

                        TextView tv2 = helper.makeLabel(context, "", false, 22, tintColor, 0, 80, false);
                        tv2.setText(tableRow.getSubtitle());
                        int labelWidth = width - helper.scaled(28) - helper.scaled(rightMargin) - helper.scaled(arrowWidth);
                        int height1 = helper.measureHeight(tv2, labelWidth, false) + helper.scaled(10);
                        l.addView(tv2, -1, height1);
                        height = helper.scaled(48) + height1 + helper.scaled(15);
                        break;
                    }
                    case 3: {
                        TextView tv = helper.makeLabel(context, "", false, 26, textColor, 0, 17, false);
                        rowView.addView(tv, helper.sideParams(-2, -1, 1, 0, 0));
                        tv.setText(tableRow.getTitle());
                        if (tableRow.isDisabled())
                            tv.setContentDescription(tv.getText() + " (Disabled)");
                        if (settings.applyToAllDecks && tableRow.getTitle() != null && tableRow.getTitle().equals("Yallah!"))
                            tableRow.setState(1);
                        // Only state 1 changes the look, to a filled cell with bold white text;
                        // the check above can store state 1 in a "Yallah!" row, so the change
                        // persists in the row.
                        if (tableRow.getState() == 1) {
                            rowView.setBackgroundDrawable(helper.cellBackground(-14634960));
                            tv.setTextColor(Color.WHITE);
                            tv.setTypeface(null, Typeface.BOLD);
                        }
                        if (tableRow.getTitle() != null && tableRow.getTitle().equals("Delete Account") && rowType == 3)
                            tv.setTextColor(0xffff0000);
                        break;
                    }
                    case 4: {
                        rowView.addView(new View(context), helper.sideParams(5, -1, 1, 0, 0));
                        ImageView iv = new ImageView(context);
                        rowView.addView(iv, helper.sideParams(56, -1, 0, 0, 0));
                        TextView tv = helper.makeLabel(context, "", false, 26, textColor, 0, 16, false);
                        rowView.addView(tv, helper.sideParams(-2, -1, 0, 18, 0));
                        rowView.addView(new View(context), helper.sideParams(5, -1, 1, 0, 0));
                        iv.setImageResource(tableRow.getImage());
                        tv.setText(tableRow.getTitle());
                        break;
                    }
                    case 5: {
                        // Fixed height for a 52 scaled title line and a 34 scaled subtitle line
                        // plus 8 pixels. The title holds both texts separated by a tab, and state
                        // 0 centers them.
                        height = helper.scaled(52) + helper.scaled(34) + 8;
                        LinearLayout l = new LinearLayout(context);
                        l.setOrientation(LinearLayout.VERTICAL);
                        rowView.addView(l, helper.sideParams(-2, -1, 1, 0, 0));
                        boolean centered = tableRow.getState() == 0;
                        String[] values = tableRow.getTitle().split("\t");
                        TextView tv1 = helper.makeLabel(context, "", false, 26, textColor, 0, (centered ? 1 : 3) + 80, true);
                        l.addView(tv1, helper.sideParams(-1, 52, 0, 18, 18));
                        tv1.setText(values[0]);
                        TextView tv2 = helper.makeLabel(context, "", false, 22, centered ? tintColor : textColor, 0, (centered ? 1 : 3) + 16, false);
                        l.addView(tv2, helper.sideParams(-1, 34, 0, 18, 18));
                        tv2.setText(values.length <= 1 ? null : values[1]);
                        break;
                    }
                    case 6: {
						TextView tv = helper.makeLabel(context, "", false, 26, tableRow.getState() == 1 ? tintColor : textColor, 0, 16, false);
						TextView tv2 = helper.makeLabel(context, "", false, 26, tableRow.isDisabled() == false && tableRow.getState() != 1 ? theme.getValueColor() : tintColor, 0, 21, false);

						if (!settings.isArabic()) {
							rowView.addView(tv, helper.sideParams(-2, -1, 1, 28, 0));
							rowView.addView(tv2, helper.sideParams(-2, -1, 0, 0, rightMargin));
						} else {
							rowView.addView(tv2, helper.sideParams(-2, -1, 0, 26, 0));
							rowView.addView(tv, helper.sideParams(-2, -1, 1, 0, 24));
							tv2.setGravity(19);
							tv.setGravity(21);
						}
						tv.setText(tableRow.getTitle());
						tv2.setText(tableRow.getSubtitle());
						
						// text has >= 2 lines
						if (settings.extendedLayout && tableRow.getSubtitle() != null && tableRow.getSubtitle().contains("\n"))
							height += helper.scaled(20);
						break;
                    }
                    case 7:
                    case 8: {
						TextView tv1 = helper.makeLabel(context, "", false, 22, !tableRow.isDisabled() ? theme.getValueColor() : tintColor, 0, 21, false);
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 26, textColor, 0, 16, tableDef.boldLabels(), rowType == 7);
						// The label column width comes from the row, or from the table when the
						// row's is 0; the label view takes that width plus 18.
						int labelWidth = tableRow.labelWidth;
						if (labelWidth == 0)
							labelWidth = tableDef.getLabelWidth();
						if (!settings.isArabic()) {
							rowView.addView(tv1, helper.marginParams(labelWidth + 18, -1, 0, 0, 20, 2, 0));
							rowView.addView(tv2, helper.sideParams(-2, -1, 1, 0, 16));
						} else {
							rowView.addView(tv2, helper.sideParams(-2, -1, 1, 16, 0));
							rowView.addView(tv1, helper.marginParams(labelWidth + 18, -1, 0, 20, 0, 2, 0));
							tv2.setGravity(21);
							tv1.setGravity(19);
						}
						tv1.setText(tableRow.getTitle());
						tv2.setText(tableRow.getSubtitle());
						// Type 8 wraps the value and grows to fit it; the width subtracts the
						// label column, the margins and, with an arrow, 34 more scaled units.
						if (rowType == 8) {
							int valueWidth = width - helper.scaled(18) - helper.scaled(labelWidth) - helper.scaled(20) - helper.scaled(16)
									- (tableRow.hasArrow() ? helper.scaled(18) + helper.scaled(16) : 0);
							height = helper.measureHeight(tv2, valueWidth, false) + extraHeight;
						}
                        break;
                    }
                    case 9: {
						TextView tv = helper.makeLabel(context, "", false, 22, theme.getValueColor(), 0, 21, false);
						tv.setText(tableRow.getTitle());
						View v1 = new View(context);
						ImageView iv = new ImageView(context);
						iv.setImageResource(tableRow.getImage());
						View v2 = new View(context);
                        
						if (settings.isArabic() == false) {
							rowView.addView(tv, helper.marginParams(158, -1, 0, 0, 20, 2, 0));
							rowView.addView(v1, helper.sideParams(-2, -1, 1, 0, 0));
							rowView.addView(iv, helper.sideParams(40, -1, 0, 0, 0));
							rowView.addView(v2, helper.sideParams(-2, -1, 1, 0, 0));
						} else {
							rowView.addView(v1, helper.sideParams(-2, -1, 1, 0, 0));
							rowView.addView(iv, helper.sideParams(40, -1, 0, 0, 0));
							rowView.addView(v2, helper.sideParams(-2, -1, 1, 0, 0));
							rowView.addView(tv, helper.marginParams(158, -1, 0, 20, 0, 2, 0));
							tv.setGravity(19);
						}
                        break;
                    }
                    case 10: {
						TextView tv = helper.makeLabel(context, "", false, 22, theme.getValueColor(), 0, 21, false);
						tv.setText(tableRow.getTitle());
						View v1 = new View(context);
						ImageView iv = new ImageView(context);
						// The data must be a Bitmap here; the height is the bitmap's height plus 8
						// scaled above and below.
						Bitmap bitmap = (Bitmap) tableRow.getData();
						iv.setImageBitmap(bitmap);
						View v2 = new View(context);

						if (settings.isArabic() == false) {
							rowView.addView(tv, helper.marginParams(158, -1, 0, 0, 20, 2, 0));
							rowView.addView(v1, helper.sideParams(-2, -1, 1, 0, 0));
							rowView.addView(iv, helper.marginParams(bitmap.getWidth(), bitmap.getHeight(), 0, 0, 0, 8, 8));
							rowView.addView(v2, helper.sideParams(-2, -1, 1, 0, 0));
						} else {
							rowView.addView(v1, helper.sideParams(-2, -1, 1, 0, 0));
							rowView.addView(iv, helper.marginParams(bitmap.getWidth(), bitmap.getHeight(), 0, 0, 0, 8, 8));
							rowView.addView(v2, helper.sideParams(-2, -1, 1, 0, 0));
							rowView.addView(tv, helper.marginParams(158, -1, 0, 20, 0, 2, 0));
							tv.setGravity(19);
						}

						height = helper.scaled(8) + helper.scaled(bitmap.getHeight()) + helper.scaled(8);
                        break;
                    }
                    case 11: {
						TextView tv = helper.makeLabel(context, "", false, 26, textColor, 0, 16, false);
						rowView.addView(tv, helper.sideParams(-2, -1, 1, 28, 0));
						tv.setText(tableRow.getTitle());

						// color swatch
						if (ColorValue.parse(tableRow.getValue(), true).getAlpha() != 0) {
							RelativeLayout l = new RelativeLayout(context);
							l.setBackgroundColor(Color.BLACK);
							rowView.addView(l, helper.marginParams(48, -1, 0, 10, 15, 10, 10));
							View v = new RelativeLayout(context);
							v.setBackgroundColor(ColorValue.parse(tableRow.getValue(), true).toColor());
							l.addView(v, helper.relativeParams(-1, -1, 0, 0, 0, 0, 2, 2, 2, 2));
						}
                        break;
                    }
                    case 12: {
						height = helper.scaled(130) + 20;
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 0, 0));
						LinearLayout l1 = new LinearLayout(context);
						l1.setOrientation(LinearLayout.HORIZONTAL);
						l.addView(l1);
						TextView tv1 = helper.makeLabel(context, "", false, 26, textColor, 0, 16, true);
						l1.addView(tv1, helper.sideParams(-2, 78, 1, 28, 0));
						TextView tv2 = helper.makeLabel(context, "", false, 26, theme.getValueColor(), 0, 21, false);
						l1.addView(tv2, helper.sideParams(-2, 78, 0, 0, rightMargin));
						TextView tv3 = helper.makeLabel(context, "", false, 22, tintColor, 0, 21, false);
						l.addView(tv3, helper.sideParams(320, 29, 0, 28, 0));
						TextView tv4 = helper.makeLabel(context, "", false, 22, tintColor, 0, 21, false);
						l.addView(tv4, helper.sideParams(320, 29, 0, 28, 0));
						// The first tab-separated part is the heading, and the second and third go
						// on the two small lines; missing parts leave those lines empty.
						String[] values = tableRow.getTitle().split("\t");
						tv1.setText(values[0]);
						tv2.setText(tableRow.getSubtitle());
						tv3.setText(values.length <= 1 ? null : values[1]);
						tv4.setText(values.length <= 2 ? null : values[2]);
                        break;
                    }
                    case 13:
                    case 30: {
						boolean website = rowType == 30;
						TextView tv;
						// State 0 uses the normal label style; any other state uses the value
						// color in bold.
						if (tableRow.getState() == 0)
							tv = helper.makeLabel(context, "", false, 26, textColor, 0, 16, tableDef.boldLabels());
						else
							tv = helper.makeLabel(context, "", false, 26, theme.getValueColor(), 0, 16, true);
						tv.setText(tableRow.getTitle());
						CheckBox box = new CheckBox(context);
						box.setId(1001);
						box.setFocusable(false);
						box.setOnClickListener(checkClickListener);
						if (!tableRow.isEnabled())
							box.setEnabled(false);
						if (tableRow.isSelected())
							box.setChecked(true);
						// With isArabic the checkbox goes before the text, while type 30 keeps the
						// normal order; in edit mode the checkbox is left out, so only the text
						// shows.
						if (settings.isArabic() && rowType != 30) {
							if (editView == null || !editView.getInEdit())
								rowView.addView(box, helper.sideParams(-2, -1, 0, 16, 0));
							rowView.addView(tv, helper.sideParams(-2, -1, 1, 0, 26));
							break;
						}
						rowView.addView(tv, helper.sideParams(-2, -1, 1, 28, 0));
						if (editView != null && editView.getInEdit())
							break;
						// Type 30 rows get a one-unit divider in the text color before the
						// checkbox.
						if (website) {
							View divider = new View(context);
							divider.setBackgroundColor(textColor);
							rowView.addView(divider, helper.sideParams(1, -1, 0, 0, 10));
						}
						rowView.addView(box, helper.sideParams(-2, -1, 0, 0, 14));
                        break;
                    }
                    case 14:
                    case 15:
                    case 17: {
						TextView tv = helper.makeLabel(context, "", false, 26, textColor, 0, 16, false);
						tv.setText(tableRow.getTitle());
                        // Radio buttons use id 1002 so onRadioSelected can find them in visible
                        // rows; in edit mode they are left out.
                        RadioButton rb = new RadioButton(context);
                        rb.setId(1002);
                        rb.setFocusable(false);
                        rb.setOnClickListener(radioClickListener);
						if (!tableRow.isEnabled())
							rb.setEnabled(false);
						if (tableRow.isSelected())
							rb.setChecked(true);
						if (!settings.isArabic()) {
							rowView.addView(tv, helper.sideParams(-2, -1, 1, 28, 0));
							if (editView == null || !editView.getInEdit())
								rowView.addView(rb, helper.sideParams(-2, -1, 0, 0, 10));
						} else {
							if (editView == null || !editView.getInEdit())
								rowView.addView(rb, helper.sideParams(-2, -1, 0, 16, 0));
							rowView.addView(tv, helper.sideParams(-2, -1, 1, 0, 26));
						}
                        break;
                    }
                    case 16: {
						// Fixed height of a 48 scaled title and a 30 scaled subtitle plus 12
						// pixels; the radio is left out in edit mode.
						height = helper.scaled(48) + helper.scaled(30) + 12;
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 28, 10));
						TextView tv1 = helper.makeLabel(context, "", false, 26, textColor, 0, 80, true);
						l.addView(tv1, -1, helper.scaled(48));
						tv1.setText(tableRow.getTitle());
						TextView tv2 = helper.makeLabel(context, "", false, 22, tintColor, 0, 80, false);
						l.addView(tv2, -1, helper.scaled(30));
						tv2.setText(tableRow.getSubtitle());
						if (editView != null && editView.getInEdit())
							break;
                        RadioButton rb = new RadioButton(context);
                        rb.setId(1002);
                        rb.setFocusable(false);
                        rb.setOnClickListener(radioClickListener);
						if (!tableRow.isEnabled())
							rb.setEnabled(false);
						rowView.addView(rb, helper.sideParams(-2, -1, 0, 0, 10));
						if (tableRow.isSelected())
							rb.setChecked(true);
                        break;
                    }
                    case 18: {
						AppSettings appSettings = AppSettings.getInstance();
						Deck2 deck;
						boolean showBar;
						// Only rows whose data is a Deck2 can show the progress bar, and only with
						// progress bars switched on and deck options with mode 2 and level 0.
						if (tableRow.getData() instanceof Deck2) {
							deck = (Deck2) tableRow.getData();
							showBar = appSettings.showProgressBars && deck.getOptions() != null
									&& deck.getOptions().getMode() == 2 && deck.getOptions().getLevel() == 0;
						} else {
							deck = null;
							showBar = false;
						}

						// Icon and labels go into content: the row itself, or, when a bar is
						// shown, a horizontal layout stacked over the bar in the same holder.
						LinearLayout content = rowView;
						if (showBar) {
							RelativeLayout holder = new RelativeLayout(context);
							rowView.addView(holder, helper.sideParams(-2, -1, 1, 0, 0));
							LinearLayout inner = new LinearLayout(context);
							inner.setOrientation(LinearLayout.HORIZONTAL);
							holder.addView(inner, -1, -1);

							int lastBar = -1;
							// lastBar is the index of the last nonzero value among fractions[1] to
							// fractions[5], shifted down by one to match segment i. Example:
							// fractions[1..5] of 0.2, 0.3, 0, 0.4, 0 give lastBar 3; no nonzero
							// value leaves -1 and no bar is drawn.
							for (int i = 1; i < 6; i++)
								if (deck.getFractions()[i] > 0.0F)
									lastBar = i - 1;

							if (lastBar != -1) {
								Point size = helper.displaySize();
								int span = helper.layoutWidth(size.x, size.y);
								int barLeft = helper.scaled(19);
								int barWidth = span - barLeft - helper.scaled(150);
								int barHeight = helper.scaled(6);
								// An even height gives a whole-number radius for the rounded ends.
								if (barHeight % 2 == 1)
									barHeight++;
								int radius = barHeight / 2;

								// one colored segment per fraction
								Bitmap bar = Bitmap.createScaledBitmap(appSettings.progressMask, barWidth, barHeight, false);
								Canvas canvas = new Canvas(bar);
								Paint paint = new Paint();
								paint.setStyle(Paint.Style.FILL);
								int x = 0;
								for (int i = 0; i < 5; i++) {
									int color;
									if (i == 0)
										color = new ColorValue(1.0F, 0.0F, 0.0F, 1.0F).toArgb();
									else if (i == 1)
										color = new ColorValue(1.0F, 0.5F, 0.0F, 1.0F).toArgb();
									else if (i == 2)
										color = new ColorValue(0.92F, 0.88F, 0.0F, 1.0F).toArgb();
									else
										color = i == 3 ? new ColorValue(0.0F, 0.9F, 0.0F, 1.0F).toArgb()
												: i == 4 ? new ColorValue(0.25F, 0.45F, 1.0F, 1.0F).toArgb() : 0;
									paint.setColor(color);
									float fraction = deck.getFractions()[i + 1];
									if (fraction != 0.0F) {
										int segment;
										// Segments are barWidth times their fraction, except the
										// last nonzero one, which takes whatever width is left so
										// rounding leaves no gap. Example with barWidth 300 and
										// the fractions above: 60, 90, then 300 - 150 = 150.
										if (i != lastBar)
											segment = (int) (barWidth * fraction);
										else
											segment = barWidth - x;
										helper.fillRect(canvas, paint, x, 0, segment, barHeight);
										x += segment;
									}
								}

								// rounded mask keeps only the covered part of the bar
								Bitmap mask = Bitmap.createScaledBitmap(appSettings.progressMask, barWidth, barHeight, false);
								Canvas maskCanvas = new Canvas(mask);
								Paint maskPaint = new Paint();
								maskPaint.setStyle(Paint.Style.FILL);
								maskPaint.setColor(Color.BLACK);
								maskPaint.setAntiAlias(true);
								// fractions[0] is the part left uncovered at the end: barWidth 300
								// with fractions[0] 0.1 gives a 270-wide mask. A rectangle between
								// two end circles forms a rounded shape, and DST_IN scales the
								// bar's pixels by the mask's alpha.
								int maskWidth = barWidth - (int) (barWidth * deck.getFractions()[0]);
								helper.fillRect(maskCanvas, maskPaint, radius, 0, maskWidth - radius * 2, barHeight);
								float r = radius;
								maskCanvas.drawCircle(r, r, r, maskPaint);
								maskCanvas.drawCircle(maskWidth - radius, r, r, maskPaint);
								Paint maskApply = new Paint();
								maskApply.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
								canvas.drawBitmap(mask, 0.0F, 0.0F, maskApply);

								ImageView barView = new ImageView(context);
								barView.setImageBitmap(bar);
								// 128 of 255 draws the bar at about half opacity, placed 54 scaled
								// from the top.
								barView.setAlpha(128);
								holder.addView(barView, helper.absoluteParams(barWidth, barHeight, barLeft, helper.scaled(54)));
							}
							content = inner;
						}

						// Selection highlights the cell except in reorder mode, where onRowClicked
						// paints its own highlight.
						if (tableRow.isSelected() && !inReorder)
							rowView.setBackgroundDrawable(helper.cellBackground(theme.getSelectedCellColor()));

						if (tableRow.getImage() != 0) {
							ImageView iv = new ImageView(context);
							iv.setImageResource(tableRow.getImage());
							content.addView(iv, helper.sideParams(35, -1, 0, 18, 0));
						}

						View syncMark = new TextView(context);
						// The mark is colored only for a deck needing sync, with a cloud e-mail
						// set, sync on and not paused, outside edit mode and with
						// applyToAllDecks2; otherwise it is invisible yet still takes its 10 units
						// in the non-isArabic layout.
						if (appSettings.cloudEmail != null && appSettings.cloudSyncOn && !appSettings.getPreferences().isSyncPaused()
								&& deck != null && deck.needsSync() && !editing && appSettings.applyToAllDecks2)
							syncMark.setBackgroundColor(helper.isBrighter(new ColorValue(0.5F, 0.5F, 0.5F, 1.0F),
									new ColorValue(theme.getDetailColor())) ? 553648127 : 536870912);
						else
							syncMark.setVisibility(View.INVISIBLE);

						TextView tvTitle = helper.makeLabel(context, "", false, 27, darkMode ? theme.getDarkTextColor() : theme.getTextColor(), 0, 16, false);
						TextView tvValue = helper.makeLabel(context, "", false, 21, theme.getDetailColor(), 0, 21, false);
						int left = tableRow.getImage() == 0 ? 22 : 16;
						if (!appSettings.isArabic()) {
							content.addView(tvTitle, helper.sideParams(-2, -1, 1, left, 0));
							content.addView(tvValue, helper.marginParams(-2, -1, 0, 0, editing ? 8 : 18, -2, 0));
							content.addView(syncMark, helper.marginParams(10, -1, 0, 0, 0, 0, 0));
						} else {
							left += 4;
							content.addView(tvValue, helper.marginParams(-2, -1, 0, left, 0, -2, 0));
							content.addView(tvTitle, helper.sideParams(-2, -1, 1, 0, editing ? 16 : 26));
							tvValue.setGravity(19);
							tvTitle.setGravity(21);
						}
						tvTitle.setText(tableRow.getLabel());
						tvValue.setText(tableRow.getValue());

						// shrink the value text when it has three lines
						String value = tableRow.getValue();
						// Counts lines up to three. Example: "a\nb" gives 2, and "a\nb\nc\nd"
						// still gives 3.
						int firstBreak = value.indexOf("\n");
						int lines;
						if (firstBreak == -1)
							lines = 1;
						else if (value.indexOf("\n", firstBreak + 1) == -1)
							lines = 2;
						else
							lines = 3;
						tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaled(lines == 3 ? 20 : 21));
						tvValue.setLineSpacing(0.0F, lines == 3 ? 0.9F : 1.0F);

						// Inactive decks draw both labels at alpha 80 of the dark text color when
						// extendedLayout is on and inactive decks are not being shown.
						if (appSettings.extendedLayout && deck != null && deck.isInactive() && !appSettings.showInactiveDecks) {
							int argb = Color.argb(80, Color.red(theme.getDarkTextColor()), Color.green(theme.getDarkTextColor()), Color.blue(theme.getDarkTextColor()));
							tvTitle.setTextColor(argb);
							tvValue.setTextColor(argb);
						}
                        break;
                    }
                    case 19: {
						// Fixed height of 105 scaled plus 10 pixels; the subtitle is capped at two
						// lines.
						height = helper.scaled(105) + 10;
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 0, 0));
						TextView tv1 = helper.makeWrappedLabel(context, "", false, 26, textColor, 0, 80, true, true);
						l.addView(tv1, helper.sideParams(-1, 50, 0, 28, 0));
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 22, tintColor, 0, 48, false, false);
						tv2.setMaxLines(2);
						l.addView(tv2, helper.marginParams(-1, -2, 0, 28, 0, 2, 0));
						TextView tv3 = helper.makeLabel(context, "", false, 24, tintColor, 0, 21, false);
						rowView.addView(tv3, helper.sideParams(-2, -1, 0, 8, 8));
						// With a label, the title holds the tab-separated text; without one, the
						// row's data is the shared library's deck (LibraryActivity's My Shared Decks).
						if (tableRow.getLabel() != null) {
							String[] values = tableRow.getTitle().split("\t");
							tv1.setText(values[0]);
							tv2.setText(values.length <= 1 ? null : values[1]);
							tv3.setText(tableRow.getSubtitle());
						} else {
							app.deck.Deck entry = (app.deck.Deck) tableRow.getData();
							tv1.setText(entry.name);
							tv2.setText(entry.detail);
							tv3.setText("" + entry.cardCount);
						}
                        break;
                    }
                    case 20: {
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 0, 0));
						TextView tv1 = helper.makeWrappedLabel(context, "", false, 26, textColor, 0, 80, true, true);
						l.addView(tv1, helper.sideParams(-1, 45, 0, 28, 0));
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 23, tintColor, 0, 16, false, true);
						l.addView(tv2, helper.sideParams(-1, 30, 0, 28, 0));
						// A limit of -1 keeps trailing empty parts, so each tab adds a line even
						// when nothing follows it. Example: "A\tB\tC\t" gives four parts, two
						// extra lines and a height of 87 + 60 scaled.
						String[] values = tableRow.getTitle().split("\t", -1);
						tv1.setText(values[0]);
						tv2.setText(values.length <= 1 ? null : values[1]);
						height = helper.scaled(87);
						for (int i = 2; i < values.length; i++) {
							TextView tv = helper.makeWrappedLabel(context, "", false, 23, tintColor, 0, 16, false, true);
							l.addView(tv, helper.sideParams(-1, 30, 0, 28, 0));
							tv.setText(values[i]);
							height += helper.scaled(30);
						}
						ImageView iv = new ImageView(context);
						iv.setId(1003);
						// A row's data is its picture only when it is one (a discussion post's row holds the post).
						if (!(tableRow.getData() instanceof Bitmap))
							iv.setVisibility(View.GONE);
						else
							iv.setImageBitmap((Bitmap) tableRow.getData());
						// Equal top and bottom margins of (height - 80) / 2 leave the image 80
						// scaled tall and centered. Example at scale 1: height 117 gives 18 each.
						int topHeight = (height - helper.scaled(80)) / 2;
						LinearLayout.LayoutParams params = helper.marginParams(-2, -1, 0, 10, 10, 0, 0);
                        params.topMargin = topHeight;
                        params.bottomMargin = topHeight;
                        rowView.addView(iv, params);
                        break;
                    }
                    case 21: {
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 0, 0));

						LinearLayout l1 = new LinearLayout(context);
						l1.setOrientation(LinearLayout.HORIZONTAL);
						l.addView(l1, -1, -2);
						TextView tv1 = helper.makeWrappedLabel(context, "", false, 23, tintColor, 0, 16, false, true);
						l1.addView(tv1, helper.marginParams(-2, -2, 1, 18, 0, 12, 0));
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 23, tintColor, 0, 16, false, true);
						l1.addView(tv2, helper.marginParams(-2, -2, 0, 0, 18, 12, 0));
						TextView tv3 = helper.makeLabel(context, "", false, 25, textColor, 0, 16, false);
						l.addView(tv3, helper.marginParams(-1, -2, 0, 18, 10, 10, 0));

						String[] values = tableRow.getTitle().split("\t");
						tv1.setText(values[0]);
						tv2.setText(values.length <= 1 ? null : values[1]);
						tv3.setText(tableRow.getSubtitle());

						// The height is 72 scaled plus the wrapped body text measured against the
						// width minus 28 scaled of margins.
						int width1 = width - helper.scaled(18) - helper.scaled(10);
						height = helper.scaled(72) + helper.measureHeight(tv3, width1, false);
                        break;
                    }
					case 22: {
						Button b1 = helper.makeButton(context, "", false, 26, textColor, 0, 0, 0, 0, 5);
						// Tags 1 and 2 tell onButtonPressed which half was tapped.
						b1.setTag(Integer.valueOf(1));
						b1.setOnClickListener(buttonClickListener);
						rowView.addView(b1, helper.sideParams(0, -1, 1, 0, 0));
						View v = new View(context);
						v.setBackgroundColor(darkMode ? theme.getDarkSeparatorColor() : theme.getSeparatorColor());
						if (dimColor)
							v.setBackgroundColor(isBlack ? -14272697 : -4473925);
						rowView.addView(v, helper.sideParams(1, -1, 0, 0, 0));
						Button b2 = helper.makeButton(context, "", false, 26, textColor, 0, 0, 0, 0, 5);
						b2.setTag(Integer.valueOf(2));
						b2.setOnClickListener(buttonClickListener);
						rowView.addView(b2, helper.sideParams(0, -1, 1, 0, 0));
						b1.setText(tableRow.getTitle());
						b2.setText(tableRow.getSubtitle());
                        break;
                    }
                    case 23: {
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 18, 16));
						l.addView(new View(context), helper.sideParams(-1, -2, 1, 0, 0));
						TextView tv1 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 16, true, true);
						tv1.setText(tableRow.getTitle());
						l.addView(tv1, -1, -2);
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 22, tintColor, 0, 16, false, true);
						tv2.setText(tableRow.getSubtitle());
						l.addView(tv2, -1, -2);
						l.addView(new View(context), helper.sideParams(-1, -2, 1, 0, 0));
						ImageView iv = new ImageView(context);
						iv.setId(1003);
						if (tableRow.getData() == null)
							iv.setVisibility(View.GONE);
						else
							iv.setImageBitmap((Bitmap) tableRow.getData());
						rowView.addView(iv, helper.marginParams(-2, -1, 0, 0, 0, 8, 8));
						// One default row height plus 8 scaled. The image has id 1003 so
						// updateRowView can fill it later, and it stays hidden while the data is
						// null.
						height = defaultHeight + helper.scaled(8);
                        break;
                    }
                    case 24: {
						rowView.setBackgroundColor(Color.WHITE);
						TextView tv1 = helper.makeLabel(context, "", false, 24, 0xff000000, 0, 16, false);
						rowView.addView(tv1, helper.marginParams(-1, -1, 0, 18, 0, 10, 24));
						tv1.setText(tableRow.getTitle());
						// Type 24 returns the bare row at wrap-content height, without the
						// wrapper, separator or position id the other items get.
						rowView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
						return rowView;
                    }
                    case 25: {
                        LinearLayout l = new LinearLayout(context);
                        l.setOrientation(LinearLayout.VERTICAL);
                        rowView.addView(l, helper.sideParams(-2, -1, 1, 28, tableRow.hasArrow() ? 0 : 16));
                        TextView tv1 = helper.makeLabel(context, "", false, 26, textColor, 0, 16, tableDef.boldLabels());
                        tv1.setText(tableRow.getTitle());
                        l.addView(tv1, helper.marginParams(-1, -2, 0, 0, 0, 16, 10));
                        TextView tv2 = helper.makeLabel(context, "", false, 23, textColor, 0, 16, false);
                        tv2.setText(tableRow.getSubtitle());
                        l.addView(tv2, helper.sideParams(-1, -2, 0, 0, 0));
                        int width1 = width - helper.scaled(18) - (tableRow.hasArrow() ? helper.scaled(18) + helper.scaled(16) : helper.scaled(16));
                        height = helper.measureHeight(tv1, width1, false) + helper.measureHeight(tv2, width1, false) + extraHeight + helper.scaled(20);
                        break;
                    }
                    case 26: {
						height = helper.scaled(130);
                        LinearLayout l = new LinearLayout(context);
                        l.setOrientation(LinearLayout.VERTICAL);
                        rowView.addView(l, helper.sideParams(-2, -1, 1, 18, 0));
						TextView tv1 = helper.makeWrappedLabel(context, "", false, 28, textColor, 0, 16, true, true);
                        l.addView(tv1, helper.marginParams(-1, -2, 0, 0, 0, 12, 0));
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 24, textColor, 0, 16, false, true);
						l.addView(tv2, helper.sideParams(-1, -2, 0, 0, 0));
						TextView tv3 = helper.makeWrappedLabel(context, "", false, 24, tintColor, 0, 16, false, true);
						l.addView(tv3, helper.sideParams(-1, -2, 0, 0, 0));

						tv1.setText(tableRow.getTitle());
						// The subtitle holds two tab-separated parts; the second turns red when it
						// reads "Not Downloaded" or "Update Available".
						String[] values = tableRow.getSubtitle().split("\t");
						tv2.setText(values[0]);
						tv3.setText(values[1]);

						if (values[1].equals("Not Downloaded") || values[1].equals("Update Available"))
							tv3.setTextColor(0xffff0000);
                        break;
                    }
                    case 27: {
						TextView tv;
						// The arrow's image follows state 0 or not, tinted gray; in edit mode the
						// arrow is left out.
						if (tableRow.getState() == 0)
							tv = helper.makeLabel(context, "", false, 26, textColor, 0, 16, tableDef.boldLabels());
						else
							tv = helper.makeLabel(context, "", false, 26, theme.getValueColor(), 0, 16, true);
						rowView.addView(tv, helper.sideParams(-2, -1, 1, 28, 0));
						tv.setText(tableRow.getTitle());
						if (editView != null && editView.getInEdit())
							break;
						ImageView iv = new ImageView(context);
						Bitmap b3 = BitmapFactory.decodeResource(getResources(), tableRow.getState() == 0 ?
                                R.drawable.general_stats_arrow : R.drawable.general_stats_arrow_down);
						iv.setImageBitmap(helper.tint(b3, Color.GRAY));
						rowView.addView(iv, helper.sideParams(35, -1, 0, 0, 8));
                        break;
                    }
                    case 28: {
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 28, 10));
						String[] values = tableRow.getTitle().split("\t");
						l.addView(helper.makeLabel(context, values[0], false, 30, textColor, 0, 80, true), -1, helper.scaled(56));
						TextView tv = helper.makeLabel(context, values[1], false, 26, textColor, 0, 16, false);
						int width1 = width - helper.scaled(38);
						// The height is 56 scaled for the heading, plus the measured body with 25
						// scaled of padding, plus 4 scaled; the title is split at its tab into
						// heading and body.
						int height1 = helper.measureHeight(tv, width1, true) + helper.scaled(25);
						l.addView(tv, -1, height1);
						height = helper.scaled(56) + height1 + helper.scaled(4);
                        break;
                    }
                    case 29: {
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 0, 0));
						// uniformHeight is false only with extendedLayout and a locale name
						// containing "common"; each value line then gets 64 instead of 32 scaled,
						// and applyToAllDecks adds 5 more.
						boolean uniformHeight = !(settings.extendedLayout && helper.localeName().contains("common"));
						int regularTextSize1 = uniformHeight ? 32 : 64;
						if (settings.applyToAllDecks) // make space for extra BIG height for Arabic
							regularTextSize1 += 5;
						TextView tv1 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 83, false, false);
						l.addView(tv1, helper.marginParams(-1, -2, 1, 18, 0, 0, 5));
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 19, false, uniformHeight);
						l.addView(tv2, helper.sideParams(-1, regularTextSize1, 0, 48, 0));

						tv1.setText(tableRow.getLabel());

						String[] values = tableRow.getValue().split("\t", -1);
						tv2.setText(values[0]);
						TextView tv3 = null;

						if (values.length > 1) {
							tv3 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 19, false, uniformHeight);
							l.addView(tv3, helper.sideParams(-1, regularTextSize1, 0, 48, 0));
							tv3.setText(values[1]);
						}

						if (settings.applyToAllDecks) {
							if (settings.getCurrentDeck().getOptions().getLanguage() == 1) {
								tv2.setTypeface(settings.arabicTypeface);
								tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv2.getTextSize()*1.1f);
								if (tv3 != null) {
									tv3.setTypeface(settings.arabicTypeface);
									tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv3.getTextSize()*1.1f);
								}
							} else {
								tv1.setTypeface(settings.arabicTypeface);
								tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv1.getTextSize()*1.4f);
							}
						}

						int width1 = width - helper.scaled(65); // 65 includes picture
						// Example at scale 1: a label measuring 30 and two value lines of 32 give
						// 22 + 30 + 64 = 116, so the picture margins below become (116 - 80) / 2 =
						// 18.
						height = helper.scaled(22) + helper.measureHeight(tv1, width1, true) + helper.scaled(regularTextSize1) * (tv3 == null ? 1 : 2);
						l.addView(new View(context), -1, helper.scaled(10));
						ImageView iv = new ImageView(context);
						iv.setImageBitmap((Bitmap) tableRow.getData());
						int topHeight = (height - helper.scaled(80)) / 2;
						LinearLayout.LayoutParams params = helper.marginParams(-2, -1, 0, 10, 20, 0, 0);
                        params.topMargin = topHeight;
                        params.bottomMargin = topHeight;
                        rowView.addView(iv, params);
                        break;
                    }
                    case 32: {
						helper.makeLabel(context, "", false, 26, textColor, 0, 16, tableDef.boldLabels());
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 28, 0));
						String[] values = tableRow.getTitle().split("\t");
						String subtitle = values.length > 1 && values[1].length() != 0 ? values[1] : null;
						TextView tv1 = helper.makeLabel(context, "", false, 26, textColor, 0, 16, true);
						tv1.setText(values[0]);
						l.addView(tv1, helper.marginParams(-1, -2, 0, 0, 0, 16, subtitle == null ? 16 : 10));
						if (values.length > 1 && values[1].length() != 0) {
							TextView tv2 = helper.makeLabel(context, "", false, 24, tintColor, 0, 16, false);
							tv2.setText(values[1]);
							l.addView(tv2, helper.marginParams(-1, -2, 0, 0, 0, 0, 16));
						}
						CheckBox box = new CheckBox(context);
						box.setId(1001);
						box.setFocusable(false);
						box.setOnClickListener(checkClickListener);
						rowView.addView(box, helper.sideParams(-2, -1, 0, 0, 10));
						if (tableRow.isSelected())
							box.setChecked(true);
						// -2 lets the wrapper size this row to its content instead of a fixed
						// height.
						height = -2;
                        break;
                    }
                    case 33: {
						RelativeLayout viewGroup = new RelativeLayout(context);
						rowView.addView(viewGroup, helper.marginParams(-1, -1, 0, 0, 0, 1, 1));
						ImageView iv = new ImageView(context);
						iv.setId(1003);
						iv.setImageBitmap((Bitmap) tableRow.getData());
						viewGroup.addView(iv, -1, -1);

						View tv = helper.makeWrappedLabel(context, tableRow.getTitle(), false, 22, tintColor, 0, 21, false, true);
						tv.setId(1004);
						viewGroup.addView(tv, helper.relativeParams(150, 30, 11, 0, 12, 0, 0, 15, 0, 4));
						// Type 33 is an image tile with a caption (ids 1003 and 1004, both
						// refreshed by updateRowView), fixed at 150 scaled.
						rowView.setBackgroundDrawable(helper.cellBackground(-1775368));
                        height = helper.scaled(150);
                        break;
                    }
					case 34: {
						height = helper.scaled(155);
						LinearLayout l = new LinearLayout(context);
						l.setOrientation(LinearLayout.VERTICAL);
						rowView.addView(l, helper.sideParams(-2, -1, 1, 18, 10));

						TextView tv1 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 16, false, true);
						l.addView(tv1, helper.marginParams(-1, -2, 0, 0, 0, 12, 0));
						TextView tv2 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 16, false, true);
						l.addView(tv2, helper.sideParams(-1, -2, 0, 0, 0));
						TextView tv3 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 16, false, true);
						l.addView(tv3, helper.sideParams(-1, -2, 0, 0, 0));
						TextView tv4 = helper.makeWrappedLabel(context, "", false, 25, textColor, 0, 16, false, true);
						l.addView(tv4, helper.sideParams(-1, -2, 0, 0, 0));

						// The row's data must be a CardAnimations; text indexes are shown counting
						// from 1, so start text 0 reads "Text 1" before translation.
						CardAnimations a = (CardAnimations) tableRow.getData();

						tv1.setText(helper.translate(a.getName()));
						tv2.setText(helper.translate(String.format(Locale.US, "Text %d", Integer.valueOf(a.getStartText() + 1))));
						tv3.setText(a.getTarget() == null ? helper.translate("Current") : a.getTarget().getTitle());
						tv4.setText(helper.translate(String.format(Locale.US, "Text %d", Integer.valueOf(a.getEndText() + 1))));
                        break;
                    }
                    case 35:
                    case 37:
                    case 38:
                    case 40: {
						// Types 35, 37, 38 and 40 are text fields: 38 adds a caption above the
						// text and 40 is multi-line, where flag 1 marks the expert variant and
						// 0x100 turns off the Done handling. Flags 8, 0x10 and 0x20 (or a label
						// containing Email, URL or Password) pick e-mail, URL and password input;
						// 0x40 and 0x80 turn off auto-capitalize and auto-correct.
						boolean headerField = rowType == 38;
						boolean multiLine = rowType == 40;
						boolean expert = multiLine && (tableRow.flags & 1) != 0;
						boolean noDoneAction = multiLine && !expert && (tableRow.flags & 0x100) != 0;
						boolean email = (tableRow.getLabel() != null && tableRow.getLabel().contains("Email")) || (tableRow.flags & 8) != 0;
						boolean url = (tableRow.getLabel() != null && tableRow.getLabel().contains("URL")) || (tableRow.flags & 0x10) != 0;
						boolean password = (tableRow.getLabel() != null && tableRow.getLabel().contains("Password")) || (tableRow.flags & 0x20) != 0;

						// auto-capitalize and auto-correct follow the settings, except for e-mail, URL and password fields
						boolean inputAutoCaps = rowType != 35 &&
							settings.getPreferences().autoCapitalize() &&
							(tableRow.flags & 0x40) == 0 &&
							!email && !url && !password;
						boolean inputAutoCorrect = rowType != 35 &&
							settings.getPreferences().autoCorrect() &&
							(tableRow.flags & 0x80) == 0 &&
							!email && !url && !password;

						RelativeLayout viewGroup = new RelativeLayout(context);
						rowView.addView(viewGroup, helper.marginParams(-2, -1, 1, 0, 0, 0, 0));
						final EditText editText = new EditText(context);
						editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaled(tableRow.getTextSize() == 0 ? 28 : tableRow.getTextSize()));
						Theme t4 = settings.getPreferences().getTheme();
						editText.setTextColor(multiLine ? t4.getTextColor() : t4.getValueColor());
                        StateListDrawable bg = new StateListDrawable();
                        bg.addState(new int[0], new ColorDrawable(settings.getPreferences().getTheme().getCellColor()));
                        editText.setBackgroundDrawable(bg);
						// The cursor is placed after the initial value.
						editText.setText(tableRow.getValue());

						if (editText.getText() != null)
		                	editText.setSelection(editText.getText().length());

						// The row is kept in the tag so every listener below reads and writes the
						// row this field belongs to.
						editText.setTag(tableRow);
						if (tableRow.maxLength > 0)
							editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(tableRow.maxLength) });
						viewGroup.addView(editText, -1, -1);
						// Input type is chosen in order: URL first, then flag 2 numeric, then flag
						// 4, then the auto-capitalize and auto-correct combinations; single-line
						// e-mail and password fields replace it again below.
						if (url)
							editText.setInputType(33);
						else {
							int flags = tableRow.flags;
							if ((flags & 2) != 0)
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							else if ((flags & 4) != 0)
								editText.setInputType(12290);
							else if (inputAutoCaps && inputAutoCorrect)
								editText.setInputType(49153);
							else if (inputAutoCaps)
								editText.setInputType(540673);
							else if (inputAutoCorrect)
								editText.setInputType(32769);
							else
								editText.setInputType(524289);
						}

						if (!multiLine) {
							editText.setGravity(19);
							editText.setPadding(helper.scaled(28), helper.scaled(2), helper.scaled(rightMargin), helper.scaled(0));
							if (email)
								editText.setInputType(524320);
							else if (password) {
								editText.setInputType(524416);
								editText.setTransformationMethod(new PasswordTransformationMethod());
							}

							// The title is the hint, drawn in the theme text color at 30 percent
							// alpha.
							editText.setHint(tableRow.getTitle());
							ColorValue hint = new ColorValue(settings.getPreferences().getTheme().getTextColor());
							editText.setHintTextColor(new ColorValue(hint.red(), hint.green(), hint.blue(), 0.3F).toArgb());
							// Header fields push the text down 20 scaled to make room for a
							// caption tagged 1, whose visibility follows whether the field has
							// text, here and in afterTextChanged.
							if (headerField) {
								editText.setPadding(helper.scaled(28), editText.getPaddingTop()+helper.scaled(20), editText.getPaddingRight(), editText.getPaddingBottom());
								height = helper.scaled(90);
								// small caption above the text, shown once the field has text
								View v2 = helper.makeLabel(context, tableRow.getTitle(), false, 22, theme.getSecondaryTextColor(), 0, 53, false);
								v2.setTag(Integer.valueOf(1));
								viewGroup.addView(v2, helper.relativeParams(-1, -1, 0, 0, 0, 0, 0, rightMargin, 6, 0));
								v2.setVisibility(editText.getText() != null && editText.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);
							}
						} else {
							editText.setGravity(51);
							editText.setPadding(helper.scaled(26), helper.scaled(18), helper.scaled(26), helper.scaled(5));
							if (expert)
								editText.setInputType(editText.getInputType() | 0x20001);
							else if (email)
								editText.setInputType(524320);

							activeEditor = editText;

							// only take focus right after the table was first shown
							if (lastTapTime == 0L)
								lastTapTime = helper.currentMillis();
							if (helper.currentMillis() < lastTapTime + 500L) {
								editText.requestFocus();
							}

							// The multi-line field fills what the list has left below the first
							// section. Example at scale 1: list height 1200 and contentHeight 700
							// give 500, which a non-expert field cuts to 200; a result under the
							// default row height is raised to it.
							height = getHeight() - contentHeight;
							if (height < defaultHeight)
								height = defaultHeight;
							if (!expert && height > helper.scaled(150))
								height = helper.scaled(200);
						}

						// Every keystroke writes the raw text into the row, without the trimming
						// done on focus loss or Done.
						editText.addTextChangedListener(new TextWatcher() {
							public void afterTextChanged(Editable s) {
								TableRow tableRow1 = (TableRow) editText.getTag();
								tableRow1.setValue(editText.getText().toString());
								if (tableRow1.getType() == 38) { // Header Field
									((TextView) ((RelativeLayout) editText.getParent()).findViewWithTag(1))
											.setVisibility(editText.getText() != null && editText.getText().length() != 0 ? View.VISIBLE : View.INVISIBLE);
                                }
							}

							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}

							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}
						});

						// Losing focus commits the trimmed value with tabs replaced by spaces,
						// stores null when nothing is left, and reports the row. Example: "  a\tb
						// " becomes "a b".
						if (!multiLine)
							editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public void onFocusChange(View v, boolean hasFocus) {
									if (hasFocus)
										return;
									EditText et = (EditText) v;
									TableRow r = (TableRow) et.getTag();
									String t = et.getText().toString().trim();
									if (t.contains("\t"))
										t = t.replace("\t"," ").trim();
									r.setValue(t.length() == 0 ? null : t);
									rowListener.onRowClick(r, false);
								}
							});

						// Multi-line fields without the expert flag or 0x100 commit the same way
						// on Done.
						if (multiLine && !expert && !noDoneAction)
							editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									// This commits the value the same way focus loss does for
									// single-line fields. Returning false keeps the default Done
									// handling.
									if (actionId == EditorInfo.IME_ACTION_DONE) {
										EditText et = (EditText) v;
										v.clearFocus();
										TableRow r = (TableRow) et.getTag();
										String t = et.getText().toString().trim();
										if (t.contains("\t"))
											t = t.replace("\t"," ").trim();
										r.setValue(t.length() == 0 ? null : t);
										rowListener.onRowClick(r, false);
									}
									return false;
								}
							});

						// hide the keyboard on Done unless the next row is also a field
						if (!multiLine) {
							// For single-line fields, Done clears focus and hides the keyboard
							// when the field is the last of its section or the next row is not a
							// 35, 37 or 40 field; otherwise no Done listener is set here.
							TableSection g = (TableSection) tableRow.getTableDef().getSections().get(tableRow.getSectionIndex());
							boolean isLastRow = tableRow.getRowIndex() == g.getRows().size() - 1;
							boolean closeKeyboard = isLastRow;
							if (!isLastRow) {
								TableRow r2 = (TableRow) g.getRows().get(tableRow.getRowIndex() + 1);
								if (r2.getType() != 35 && r2.getType() != 37 && r2.getType() != 40)
									closeKeyboard = true;
							}
							if (closeKeyboard) {
								editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
										if (actionId == EditorInfo.IME_ACTION_DONE) {
											v.clearFocus();
											InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
										}
										return false;
									}
								});
							}
						}
                        break;
                    }
                    case 36: {
						// One line of dark text: a glyph label, the title filling the middle, then
						// the subtitle in the detail color.
						TextView tv1 = helper.makeLabel(context, tableRow.getTitle(), false, 26, theme.getDarkTextColor(), 0, 16, false);
						TextView tv2 = helper.makeLabel(context, "\u24d8", false, 30, theme.getDarkTextColor(), 0, 16, false);
						TextView tv3 = helper.makeLabel(context, tableRow.getSubtitle(), false, 22, theme.getDetailColor(), 0, 16, false);
						rowView.addView(tv2, helper.sideParams(-2, -1, 0, 18, 18));
						rowView.addView(tv1, helper.sideParams(-2, -1, 1, 0, 0));
						rowView.addView(tv3, helper.sideParams(-2, -1, 0, 15, 26));
                        break;
                    }
                    case 39: {
                        LinearLayout l = new LinearLayout(context);
                        l.setOrientation(LinearLayout.VERTICAL);
                        rowView.addView(l, helper.sideParams(-2, -1, 1, 28, rightMargin));
                        TextView tv1 = helper.makeLabel(context, "", false, 22, !tableRow.isDisabled() ? theme.getValueColor() : tintColor, 0, 80, true);
                        tv1.setText(tableRow.getTitle());
                        l.addView(tv1, helper.marginParams(-1, 44, 0, 0, 0, 0, 10));
                        TextView tv2 = helper.makeLabel(context, "", false, 26, textColor, 0, 48, false);
                        tv2.setText(tableRow.getSubtitle());
                        int labelWidth = width - helper.scaled(28) - helper.scaled(rightMargin) - helper.scaled(arrowWidth);
                        int height1 = helper.measureHeight(tv2, labelWidth, false) + helper.scaled(10);
                        l.addView(tv2, -1, height1);
                        // The height is 54 scaled for the top line, plus the measured body with 10
                        // scaled, plus 10 scaled.
                        height = helper.scaled(54) + height1 + helper.scaled(10);
                        break;
                    }
                    case 41: {
						RelativeLayout viewGroup = new RelativeLayout(context);
						rowView.addView(viewGroup, helper.marginParams(-2, -1, 1, 0, 0, 0, 0));
						String value = tableRow.getValue();
						// Type 41 is read-only and shaped like a header field: with an empty value
						// the title shows as a faded hint and the caption is blank; otherwise the
						// value shows with the title as its caption.
						boolean empty = value == null || value.length() == 0;
						ColorValue c = new ColorValue(settings.getPreferences().getTheme().getTextColor());
						int hintColor = new ColorValue(c.red(), c.green(), c.blue(), 0.3F).toArgb();
						viewGroup.addView(helper.makeLabel(context, empty ? tableRow.getTitle() : value, false, 28, empty ? hintColor : theme.getValueColor(), 0, 16, false),
								helper.relativeParams(-1, -1, 0, 0, 0, 0, 28, rightMargin, 20, 0));
						viewGroup.addView(helper.makeLabel(context, empty ? "" : tableRow.getTitle(), false, 22, theme.getSecondaryTextColor(), 0, 53, false),
								helper.relativeParams(-1, -1, 0, 0, 0, 0, 0, rightMargin, 6, 0));
						height = helper.scaled(90);
                        break;
                    }
                }

				// The arrow goes last, at the right edge; a type 18 row in edit mode shows the red
				// variant.
				if (showArrow) {
					ImageView iv = new ImageView(context);
					iv.setImageResource(R.drawable.general_arrow_right);
					if (rowType == 18 && editing)
						iv.setImageResource(R.drawable.general_arrow_red);
					rowView.addView(iv, helper.sideParams(18, -1, 0, 0, 16));
				}
            }

			LinearLayout wrapper = new LinearLayout(context);
			wrapper.setOrientation(LinearLayout.VERTICAL);
			// The row gets the fixed height chosen above; the separator is added to the wrapper
			// below the row, not inside it.
			wrapper.addView(rowView, -1, height);

			// separator below the row; the last row of a section uses the end color
			int separatorColor = item.getType() == RowItem.ROW_REGULAR && position != rows.length - 1 && rows[position + 1].getType() == RowItem.ROW_REGULAR
					? (darkMode ? theme.getDarkSeparatorColor() : theme.getSeparatorColor())
					: (darkMode ? theme.getDarkEndSeparatorColor() : theme.getEndSeparatorColor());
			if (dimColor)
				separatorColor = isBlack ? -14272697 : -4473925;
			boolean showSeparator;
			// Headers and footers of style 2 groups always get a separator at 80 percent of the
			// header color; other headers and footers get one only when a regular row follows
			// them, and regular rows always get one.
			if (item.getType() != RowItem.ROW_REGULAR) {
				if (item.getGroup().getStyle() == 2) {
					ColorValue c = new ColorValue(theme.getHeaderColor());
					separatorColor = new ColorValue(c.red() * 0.8F, c.green() * 0.8F, c.blue() * 0.8F, 1.0F).toArgb();
					showSeparator = true;
				} else
					showSeparator = !(position == rows.length - 1 || rows[position + 1].getType() != RowItem.ROW_REGULAR);
			} else
				showSeparator = true;
			if (showSeparator) {
				View separator = new View(context);
				separator.setBackgroundColor(separatorColor);
				wrapper.addView(separator, -1, helper.scaled(1));
			}

			// The id equals the position; findRowView and onRadioSelected read it back to map
			// visible children into rows.
			wrapper.setId(position);
            return wrapper;
        }
    }

    public enum TableAction {
        LA_LoadView,
        LA_CreateTableDef,
        LA_RowPressed,
        LA_NavBarItemPressed,
        LA_RowLongPressed,
        LA_OverlayPressed,
        LA_DeletePressed,
        LA_Move,
        LA_Scroll
    }
}
