/*
 * Shows a settings table for one deck, taken from index 0 of AppUtils' passed data. The table has
 * a value row with the deck name and a Clear Statistics button row. Row taps, header actions and
 * every ItemListener callback end in methods that change nothing, returning null where a value is
 * expected. onRestart only calls the superclass. The deck name also becomes the header title and,
 * through it, the window title.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;

import listener.ActionCallback;
import listener.ItemListener;
import listener.RowClickListener;

import table.MenuItem;
import table.TableDef;
import table.TableRow;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;

import app.card.Deck2;

import app.settings.AppSettings;
import app.settings.AppUtils;

public class ComboEditActivity extends BaseActivity
{
	private final AppUtils core = AppUtils.getInstance();
	private final AppSettings appState = AppSettings.getInstance();

	private ItemListener listener;

	// header
	private FooterView header;
	
	// content
	private TableListView table;
	
	/**
	 * Deck whose name is shown; read once in onCreate.
	 */
	private Deck2 deck;

	private TableDef buildTableDef()
	{
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		
		// Both rows go into the single section added just above; the name is read from the deck
		// when the table is built.
		tableDef.addValueRow(0, 7, "Deck Name", deck.getName(), "", null, true, true, null);
		tableDef.addButtonRow(0, 3, "Clear Statistics", "", true, true, null);
		
		return tableDef;
	}
	
	private void onRowAction(TableRow tableRow)
	{
		tableRow.getIndex();
	}
	
	
	private void initHelpers()
	{
	}

	private void onHeaderAction(int option)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (abortCreate)
			return;

		// Only index 0 is read, and the list is cleared afterwards so a later screen starts with
		// empty passed data.
		deck = (Deck2)core.getPassedData().get(0);
		core.getPassedData().clear();
		
		// Each ScreenActivity callback maps to the same-purpose method below. This activity never
		// opens ScreenActivity itself, so the listener is only created and held.
		listener = new ItemListener() {
			@Override
			public void applyValue(MenuItem menuItem, String name, ScreenActivity screenActivity)
			{
				ComboEditActivity.this.saveName(menuItem, name, screenActivity);
			}
			@Override
			public String validate(MenuItem menuItem, String name)
			{
				return ComboEditActivity.this.validateName(menuItem, name);
			}
			@Override
			public String getValue(MenuItem menuItem)
			{
				return ComboEditActivity.this.getName(menuItem);
			}
			@Override
			public ArrayList getOptions(MenuItem menuItem)
			{
				return ComboEditActivity.this.getChildItems(menuItem);
			}
			@Override
			public void openItem(MenuItem menuItem, ScreenActivity screenActivity)
			{
				ComboEditActivity.this.onScreenOpened(menuItem, screenActivity);
			}
			@Override
			public void applyValueToDeck(MenuItem parentMenuItem, String itemKey, Deck2 categories, Deck2 options, boolean on)
			{
				ComboEditActivity.this.onItemChanged(parentMenuItem, itemKey, categories, options, on);
			}
			@Override
			public String getAllDeckValue(MenuItem menuItem)
			{
				return ComboEditActivity.this.getHint(menuItem);
			}
			@Override
			public String getDeckValue(MenuItem menuItem, Deck2 details, Deck2 categories)
			{
				return ComboEditActivity.this.getValueText(menuItem, details, categories);
			}};
		
		initHelpers();

		// A vertical layout stacks the header, with wrap-content height, above the table.
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// header
		header = new FooterView(this, deck.getName(), false, 11, 10, new ActionCallback() {
			@Override
			public void onAction(int index)
			{
				ComboEditActivity.this.onHeaderAction(index);
			}});
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		
		// content
		table = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow rowl, boolean longTap)
			{
				ComboEditActivity.this.onRowAction(rowl);
			}});
		mainLayout.addView(table, core.linearParams(-1, -2, 1, 0, 0));
						
		setContentLayout(mainLayout);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	public String getName(MenuItem menuItem)
	{
		return null;
	}

	public void onItemChanged(MenuItem parentMenuItem, String itemKey, Deck2 categories, Deck2 options, boolean on)
	{
	}

	public void saveName(MenuItem menuItem, String name, ScreenActivity screenActivity)
	{
	}

	public String validateName(MenuItem menuItem, String name)
	{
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
