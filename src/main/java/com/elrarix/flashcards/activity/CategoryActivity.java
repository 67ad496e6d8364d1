/*
 * Lists the categories of one level (layoutIndex - 1) of a Deck2 and lets the user add, rename,
 * delete and reorder them. In mode 1 the user instead ticks categories, which are added to or
 * removed from a CardItem's entries. Input arrives through AppUtils' passed-data list, which
 * onCreate reads once and clears. Renaming goes through ScreenActivity: the category is stored in
 * editingCategory, the editor opens, and the ItemListener's getValue, validate and applyValue read
 * and write that field. When the editor closes, onRestart adds or refreshes the category and
 * clears the field.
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

import app.card.CardItem;
import app.card.Category;
import app.card.Deck2;

import app.settings.AppSettings;
import app.settings.AppUtils;

public class CategoryActivity extends BaseActivity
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
	
	/**
	 * Category being named in ScreenActivity, null when no editor is open; onRestart treats a
	 * category id of -1 as one not yet added to the deck.
	 */
	private Category editingCategory;
	private Deck2 categories;
	/**
	 * 1 selects check-box mode for store; other values list categories for editing.
	 */
	int mode;
	private CardItem store;
	/**
	 * Level number shown in the header; every deck call passes layoutIndex - 1.
	 */
	private int layoutIndex;

	private TableDef buildTableDef()
	{
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		
		// Rows follow the list order exactly, which onRowAction relies on when it maps a tapped
		// row index back to a category. In mode 1 each row's check state comes from
		// store.matchesEntry.
		for (int i0 = 0; i0 < categories.getCategories(layoutIndex - 1).size(); i0 ++)
		{
			Category category = (Category)(categories.getCategories(layoutIndex - 1).get(i0));
			String title = category.getName();
			if (mode == 1)
				tableDef.addRow(0, 13, title, null, null, null, 0, false, true, store.matchesEntry(layoutIndex - 1, category), true, false, false, category);
			else
				tableDef.addRow(0, 0, title, null, null, null, 0, true, false, false, true, false, false, category);
		}
		return tableDef;
	}
	
	private void onFooterAction(int option)
	{
		if (option == 1)
		{
			// delete selected
			TableSection tableSection = (TableSection)table.getTableDef().getSections().get(0);
			// Walks the displayed rows and deletes the categories tagged on the ones marked for deletion. The
			// table is then rebuilt so it matches.
			for (TableRow tableRow : (ArrayList<TableRow>)tableSection.getRows())
			{
				if (tableRow.isMarked())
					categories.deleteCategory((Category)tableRow.getTag());
			}
			
			table.setTableDef(buildTableDef());
		}
	}
	
	private void onRowAction(TableRow tableRow)
	{
		int row = tableRow.getIndex();
		Category category = (Category)categories.getCategories(layoutIndex - 1).get(row);
		
		// In mode 1 outside edit state, a tap syncs store with the row's new check state. During a
		// reorder, the category moves from the first-picked row to the tapped row, for example
		// from source 4 to destination 1. Otherwise the category opens for renaming, except in
		// mode 2 while the header is in edit state.
		if (!header.getInEdit() && (mode == 1))
		{
			if (tableRow.isChecked())
				store.addEntry(layoutIndex - 1, category);
			else
				store.removeEntry(layoutIndex - 1, category);
		} else if (table.getInReorder())
		{
			int destination = row;
			int source = table.getInitalSelectedReorderTableRow().getIndex();
			categories.moveCategory(layoutIndex - 1, source, destination);
		} else
		{
			if (header.getInEdit() && (mode == 2))
				return;
			
			// edit selected
			editingCategory = category;
			
			MenuItem menuItem = new MenuItem("Category", null, null, "Edit", 1, null, null, null, false, 0, null);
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
			// add category
			
			if (categories.getCategories(layoutIndex - 1).size() >= 500)
			{
				core.showAlert("", "A maximum of 500 categories are allowed.", 1, null);
				return;
			}
			
			editingCategory = new Category();
			MenuItem menuItem = new MenuItem("Category", null, null, "Edit", 1, null, null, null, false, 0, null);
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

		// Indexes 0 to 3 hold the mode, the deck, the CardItem and the level; the list is cleared
		// after reading so a later screen starts empty.
		mode = (Integer)core.getPassedData().get(0);
		categories = (Deck2)core.getPassedData().get(1);
		store = (CardItem)core.getPassedData().get(2);
		layoutIndex = (Integer)core.getPassedData().get(3);
		core.getPassedData().clear();
		
		// In mode 1 the passed deck is replaced by the CardItem's own category deck, so the rows
		// shown belong to store.
		if (mode == 1)
			categories = store.getCategoryDeck();
		
		listener = new ItemListener() {
			@Override
			public void applyValue(MenuItem menuItem, String name, ScreenActivity screenActivity)
			{
				CategoryActivity.this.saveName(menuItem, name, screenActivity);
			}
			@Override
			public String validate(MenuItem menuItem, String name)
			{
				return CategoryActivity.this.validateName(menuItem, name);
			}
			@Override
			public String getValue(MenuItem menuItem)
			{
				return CategoryActivity.this.getName(menuItem);
			}
			@Override
			public ArrayList getOptions(MenuItem menuItem)
			{
				return CategoryActivity.this.getChildItems(menuItem);
			}
			@Override
			public void openItem(MenuItem menuItem, ScreenActivity screenActivity)
			{
				CategoryActivity.this.onScreenOpened(menuItem, screenActivity);
			}
			@Override
			public void applyValueToDeck(MenuItem parentMenuItem, String itemKey, Deck2 categories, Deck2 options, boolean on)
			{
				CategoryActivity.this.onItemChanged(parentMenuItem, itemKey, categories, options, on);
			}
			@Override
			public String getAllDeckValue(MenuItem menuItem)
			{
				return CategoryActivity.this.getHint(menuItem);
			}
			@Override
			public String getDeckValue(MenuItem menuItem, Deck2 details, Deck2 categories)
			{
				return CategoryActivity.this.getValueText(menuItem, details, categories);
			}};
		
		initHelpers();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// header
		header = new FooterView(this, "Category " + layoutIndex, true, 11, 13, new ActionCallback() {
			@Override
			public void onAction(int index)
			{
				CategoryActivity.this.onHeaderAction(index);
			}});
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		
		// content
		table = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longTap)
			{
				CategoryActivity.this.onRowAction(row);
			}});
		mainLayout.addView(table, core.linearParams(-1, -2, 1, 0, 0));
						
		// footer
		footer = new DeleteCounter(this, 3, header, table, new FooterListener() {
			@Override
			public void onFooterAction(int index)
			{
				CategoryActivity.this.onFooterAction(index);
			}});
		mainLayout.addView(footer, -1, core.dpToPx(68));
		
		// The footer is built last, so the header and table are linked to it only once all three
		// exist.
		header.setFooterEditView(footer);
		table.bindEditors(header, footer);
		
		setContentLayout(mainLayout);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Runs on return from ScreenActivity. A new category with a non-empty name is appended at
		// this level and the table scrolls to it, while an empty name drops it. An existing
		// category is redrawn and everything is saved only when it is dirty.
		if (editingCategory != null)
		{
			if (editingCategory.getCategoryId() == -1)
			{
				if (!editingCategory.getName().equals(""))
				{
					Category category = new Category(-1, categories, layoutIndex, editingCategory.getName(), categories.getCategories(layoutIndex - 1).size(), 0);
					categories.addCategory(category, false);
					table.setTableDef(buildTableDef());
					table.setSelection(table.getCount() - 1);
				}
			} else {
				if (editingCategory.isDirty())
				{
					table.setTableDef(buildTableDef());
					appState.saveAll();					
				}
			}
			editingCategory = null;
		}
	}

	public String getName(MenuItem menuItem)
	{
		return editingCategory.getName();
	}

	public void onItemChanged(MenuItem parentMenuItem, String itemKey, Deck2 categories, Deck2 options, boolean on)
	{
	}

	public void saveName(MenuItem menuItem, String name, ScreenActivity screenActivity)
	{
		if (name == null)
			return;

		editingCategory.setName(name);
	}

	public String validateName(MenuItem menuItem, String name)
	{
		// Null means the name is accepted: exactly 100 characters passes, 101 returns the message,
		// and a null name passes too.
		if (name != null)
		{
			if (name.length() > 100)
				return "Category must not be more than 100 characters.";
		}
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
