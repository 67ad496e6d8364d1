/*
 * Edits the list of layouts held by a Deck2 passed at index 0: add (up to 20), rename, delete
 * marked rows and reorder. Each row is tagged with its layout, and a tapped row index is used
 * directly on getLayouts(), so row order has to match list order. Naming goes through
 * ScreenActivity: editingLayout holds the layout being named, and the ItemListener reads and
 * writes it. onRestart finishes the add or rename when the editor closes.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;

import listener.ActionCallback;
import callbacks.FooterListener;
import listener.ItemListener;
import listener.RowClickListener;

import table.MenuItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.base.BaseActivity;
import app.base.DeleteCounter;
import app.base.FooterView;
import app.base.TableListView;

import app.card.Deck2;
import app.card.PresetTable;

import app.settings.AppSettings;
import app.settings.AppUtils;

public class LayoutSubEditActivity extends BaseActivity
{
	private final AppUtils core = AppUtils.getInstance();
	private final AppSettings appState = AppSettings.getInstance();

	private ItemListener listener;

	// header
	private FooterView header;
	
	// content
	private TableListView table;
	
	// footer
	private DeleteCounter footer;
	
	private Deck2 layouts;
	
	/**
	 * Layout being named, null when no editor is open; one not yet in layouts.getLayouts() counts
	 * as new.
	 */
	private Deck2 editingLayout;

	private TableDef buildTableDef()
	{
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		
		for (int i0 = 0; i0 < layouts.getLayouts().size(); i0 ++)
		{
			Deck2 layout = (Deck2)(layouts.getLayouts().get(i0));
			String title = layout.getName();
			tableDef.addRow(0, 0, title, null, null, null, 0, true, false, false, true, false, false, layout);
		}
		return tableDef;
	}
	
	private void onFooterAction(int option)
	{
		if (option == 1)
		{
			// delete selected
			TableSection tableSection = (TableSection)table.getTableDef().getSections().get(0);
			for (TableRow tableRow : (ArrayList<TableRow>)tableSection.getRows())
			{
				// Layouts are found through each row's tag rather than by index, so removals don't
				// shift which layout a later marked row refers to.
				if (tableRow.isMarked())
					layouts.deleteLayout((Deck2)tableRow.getTag());
			}
			
			table.setTableDef(buildTableDef());
			// AppSettings receives the current list after each add, delete, reorder and accepted
			// name.
			appState.addLayoutOptions(layouts);
		}
	}
	
	private void onRowAction(TableRow tableRow)
	{
		int row = tableRow.getIndex();
		Deck2 layout = (Deck2)layouts.getLayouts().get(row);
		
		// Reorder takes priority over edit state: a tap moves the first-picked layout to the
		// tapped position, for example from source 0 to destination 3. Outside reorder, taps are
		// ignored in edit state and open the rename screen otherwise.
		if (table.getInReorder())
		{
			// reorder
			int destination = row;
			int source = table.getInitalSelectedReorderTableRow().getIndex();
			layouts.moveLayout(source, destination);
			appState.addLayoutOptions(layouts);
		} else
		{
			if (header.getInEdit())
				return;
			
			// edit selected
			editingLayout = layout;
			
			MenuItem menuItem = new MenuItem("Layout Name", null, null, "Edit", 1, null, null, null, false, 0, null);
			core.setScreenData(menuItem, 0, null, null, listener);
			core.openActivity(this, ScreenActivity.class);
		}
	}

	private void initHelpers()
	{
	}

	private void onHeaderAction(int option)
	{
		if (option == 2)
		{
			// add layout
			
			if (layouts.getLayouts().size() >= 20)
			{
				core.showAlert("", "A maximum of 20 layouts are allowed.", 1, null);
				return;
			}
			
			// This blank Deck2 only carries the typed name; onRestart builds the real layout from
			// that name.
			editingLayout = new Deck2();
			MenuItem menuItem = new MenuItem("Layout Name", null, null, "Edit", 1, null, null, null, false, 0, null);
			core.setScreenData(menuItem, 0, null, null, listener);
			core.openActivity(this, ScreenActivity.class);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (abortCreate)
			return;

		layouts = (Deck2)core.getPassedData().get(0);
		core.getPassedData().clear();
		
		listener = new ItemListener() {
			@Override
			public void applyValue(MenuItem menuItem, String name, ScreenActivity screenActivity)
			{
				LayoutSubEditActivity.this.saveName(menuItem, name, screenActivity);
			}
			@Override
			public String validate(MenuItem menuItem, String name)
			{
				return LayoutSubEditActivity.this.validateName(menuItem, name);
			}
			@Override
			public String getValue(MenuItem menuItem)
			{
				return LayoutSubEditActivity.this.getName(menuItem);
			}
			@Override
			public ArrayList getOptions(MenuItem menuItem)
			{
				return LayoutSubEditActivity.this.getChildItems(menuItem);
			}
			@Override
			public void openItem(MenuItem menuItem, ScreenActivity screenActivity)
			{
				LayoutSubEditActivity.this.onScreenOpened(menuItem, screenActivity);
			}
			@Override
			public void applyValueToDeck(MenuItem parentMenuItem, String itemKey, Deck2 categories, Deck2 options, boolean on)
			{
				LayoutSubEditActivity.this.onItemChanged(parentMenuItem, itemKey, categories, options, on);
			}
			@Override
			public String getAllDeckValue(MenuItem menuItem)
			{
				return LayoutSubEditActivity.this.getHint(menuItem);
			}
			@Override
			public String getDeckValue(MenuItem menuItem, Deck2 details, Deck2 categories)
			{
				return LayoutSubEditActivity.this.getValueText(menuItem, details, categories);
			}};
		
		initHelpers();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// header
		header = new FooterView(this, "Edit Layouts", true, 11, 13, new ActionCallback() {
			@Override
			public void onAction(int index)
			{
				LayoutSubEditActivity.this.onHeaderAction(index);
			}});
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		
		// content
		table = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longTap)
			{
				LayoutSubEditActivity.this.onRowAction(row);
			}});
		mainLayout.addView(table, core.linearParams(-1, -2, 1, 0, 0));
						
		// footer
		footer = new DeleteCounter(this, 3, header, table, new FooterListener() {
			@Override
			public void onFooterAction(int index)
			{
				LayoutSubEditActivity.this.onFooterAction(index);
			}});
		mainLayout.addView(footer, -1, core.dpToPx(68));
		
		header.setFooterEditView(footer);
		table.bindEditors(header, footer);
		
		setContentLayout(mainLayout);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (editingLayout != null)
		{
			// Membership, not an id, tells a new layout from an edited one. For a new layout only
			// its name is used: addLayout creates the entry with a fresh PresetTable, and a name
			// that trims to empty, such as three spaces, adds nothing. An edited layout is redrawn
			// and saved only when dirty.
			if (!layouts.getLayouts().contains(editingLayout))
			{
				if (!core.trim(editingLayout.getName()).equals(""))
				{
					layouts.addLayout(editingLayout.getName(), true, PresetTable.create(), null, 0);
					table.setTableDef(buildTableDef());
					table.setSelection(table.getCount() - 1);
					appState.addLayoutOptions(layouts);
				}
			} else {
				if (editingLayout.isDirty())
				{
					table.setTableDef(buildTableDef());
					appState.saveAll();
				}
			}
			editingLayout = null;
		}
	}

	public String getName(MenuItem menuItem)
	{
		return editingLayout.getName();
	}

	public void onItemChanged(MenuItem parentMenuItem, String itemKey, Deck2 categories, Deck2 options, boolean on)
	{
	}

	public void saveName(MenuItem menuItem, String name, ScreenActivity screenActivity)
	{
		if (name == null)
			return;

		editingLayout.setName(name);
		// Runs on every accepted name, including the temporary one for a new layout.
		layouts.setDirty(true);
		appState.addLayoutOptions(layouts);
	}

	public String validateName(MenuItem menuItem, String name)
	{
		// Every name passes; only a blank name for a new layout is dropped, in onRestart.
		return null;
	}

	public void onScreenOpened(MenuItem menuItem, ScreenActivity screenActivity)
	{
	}

	public String getHint(MenuItem menuItem)
	{
		return null;
	}

	public String getValueText(MenuItem menuItem, Deck2 details, Deck2 categories)
	{
		return null;
	}

	public ArrayList getChildItems(MenuItem arg0)
	{
		return null;
	}
}
