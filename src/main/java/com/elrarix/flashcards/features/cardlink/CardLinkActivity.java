/*
 * Lists the card links of a deck passed in through the session and lets the user add, edit,
 * reorder and delete them. Adding and editing both open the shared ScreenActivity. Before a screen
 * opens, the link being worked on is stored in the link field and a ScreenDef is prepared with an
 * ItemListener, whose callbacks read and write that link's fields according to the menu item's
 * name. Deleting and reordering run through the header's edit mode, the DeleteCounter footer and
 * the TableListView. The table is rebuilt from the deck after deletes and in onRestart, and every
 * change marks the deck's link data dirty.
 */
package com.elrarix.flashcards.features.cardlink;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.DeleteCounter;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.Preferences;
import app.settings.AppSettings;
import app.settings.AppUtils;

import anim.CardAnimations;

import com.elrarix.flashcards.activity.ScreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import callbacks.FooterListener;
import listener.ItemListener;
import listener.RowClickListener;


import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

public class CardLinkActivity extends BaseActivity {
	
	
	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	static final private AppUtils session = AppUtils.getInstance();
	static final private AppSettings app = AppSettings.getInstance();
	static final private Preferences settings = app.getPreferences();

	private Deck2 deck;
	/**
	 * The link open in the add or edit screen. The listener's getValue and setValue dereference
	 * it, so it must be set before either screen opens.
	 */
	private CardAnimations link;
	
	private FooterView header;
	private TableListView table;
	private ItemListener listener;
	

	
	private void onHeaderAction(int footerAction) {
    	// Action 2 builds a fresh link but does not add it to the deck; it joins the list only
    	// when Create is pressed in onButtonClick. The Whole Words row's visibility is set before
    	// the screen shows.
    	if (footerAction == 2) {
    		link = new CardAnimations(1, 0, 0, 0, false);
    		updateWholeWordsFlag(link);
			ScreenDef screen = (ScreenDef)app.getScreens().get("Card Link Add");
			session.prepareScreen(screen, listener);
			session.openActivity(this, ScreenActivity.class);
    	}
    }
	
	
	
	/**
	 * Builds a single untitled section with one row per link, tagged with the link itself so that
	 * deletion can find it from the row. With no links the section is still created, which
	 * onFooterAction needs because it reads section 0.
	 */
	private TableDef buildLinkTable() {
		TableDef returnTable = new TableDef();
		
		returnTable.addSection(null, null);
		for (CardAnimations link: (ArrayList<CardAnimations>)deck.getLinkData().getLinks()) {
			String title = null;
			// Only one section exists, so this index is always 0.
			returnTable.addRow(returnTable.getSections().size() - 1, 34,
					null, title, null, null, false, true, link);
		}
		
		return returnTable;
	}
	private void refreshTable() {
		table.setTableDef(buildLinkTable());
	}
	
	private void onRowClicked(TableRow row) {
		// Outside edit mode, a tap opens the edit screen for the link at the row's index. Dirty is
		// set up front because the screen writes straight into that list object. In reorder mode
		// the link moves from the first selected row to the tapped one. For example, with [A, B,
		// C] and a move from 0 to 2, removal leaves [B, C] and insertion gives [B, C, A]. In edit
		// mode without reorder a tap does nothing here.
		if (!header.getInEdit()) {
			link = (CardAnimations)deck.getLinkData().getLinks().get(row.getIndex());
			deck.getLinkData().setDirty(true);
			updateWholeWordsFlag(link);
			ScreenDef screen = (ScreenDef)app.getSettingItems().get("Card Link Edit");
			session.prepareScreen(screen, listener);
			session.openActivity(this, ScreenActivity.class);
		} else if (table.getInReorder()) {
			int fromIndex = table.getInitalSelectedReorderTableRow().getIndex();
			int toIndex = row.getIndex();
			CardAnimations movedCardLink = (CardAnimations)deck.getLinkData().getLinks().get(fromIndex);
			deck.getLinkData().getLinks().remove(fromIndex);
			deck.getLinkData().getLinks().add(toIndex, movedCardLink);
			deck.getLinkData().setDirty(true);
		}
	}

	private void onFooterAction(int footerAction) {
		// Footer action 1 deletes the rows marked for deletion. Links are removed by their tag object, so
		// earlier removals do not shift later ones. The loop walks the old table's rows, and the
		// table is rebuilt afterwards.
		if (footerAction == 1) {
			TableSection section = (TableSection)table.getTableDef().getSections().get(0);
			for (TableRow row: (ArrayList<TableRow>)section.getRows()) {
				if (row.isMarked()) {
					CardAnimations link = (CardAnimations)row.getTag();
					deck.getLinkData().getLinks().remove(link);
					deck.getLinkData().setDirty(true);
				}
			}
			refreshTable();
		}
	}

	public void updateWholeWordsFlag(CardAnimations link) {
		// Whole Words applies only to match types 3 and 4, the two Partial - Partial choices in
		// setValue. Both the add and the edit screen are updated so that whichever opens next
		// agrees with the link.
		boolean visible = (link.getMatchType() == 3) || (link.getMatchType() == 4);
		ScreenDef screen = (ScreenDef)app.getSettingItems().get("Card Link Add");
		screen.getItem("Match Whole Words").setVisible(visible);
		screen = (ScreenDef)app.getSettingItems().get("Card Link Edit");
		screen.getItem("Match Whole Words").setVisible(visible);
	}
	
	
	private void createScreenDefs() {
		HashMap screens = app.getScreens();
		if (screens.containsKey("Card Link Addt")) return;
		
		// The add screen holds the five link fields in section 0 and a Create button in section 1.
		// The edit screen has the same fields but no button, so edits apply as they are made.
		ScreenDef addScreen = new ScreenDef("Card Link Add", "Card Link", null,
			"Help: Card Links", null);
		screens.put(addScreen.getKey(), addScreen);
		addScreen.addSection(null, null);
		addScreen.addItem(0, "Match Type", null, "Value 1", "List");
		addScreen.addItem(0, "Source Field", null, "Value 1", "List");
		addScreen.addItem(0, "Target Deck", null, "Value 1", "Callback");
		addScreen.addItem(0, "Target Field", null, "Value 1", "List");
		addScreen.addItem(0, "Match Whole Words", null, "Bool", null);
		addScreen.addSection("", null);
		addScreen.addItem(1, "Create Card Link", "Create", "Button", null);


		ScreenDef editScreen = new ScreenDef("Card Link Edit", "Card Link", null,
				"Help: Card Links", null);
		screens.put(editScreen.getKey(), editScreen);
		editScreen.addSection(null, null);
		editScreen.addItem(0, "Match Type", null, "Value 1", "List");
		editScreen.addItem(0, "Source Field", null, "Value 1", "List");
		editScreen.addItem(0, "Target Deck", null, "Value 1", "Callback");
		editScreen.addItem(0, "Target Field", null, "Value 1", "List");
		editScreen.addItem(0, "Match Whole Words", null, "Bool", null);
		
		// The picker's section starts empty; onButtonClick refills it each time the picker opens.
		ScreenDef deckScreen = new ScreenDef("Card Link Target Deck", "Target Deck", null, null, null);
		screens.put(deckScreen.getKey(), deckScreen);
		deckScreen.addSection("Target Deck_", null);
	}

	
	

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (abortCreate) return;
		

		// Requires the deck at index 0 of the passed-object list; the list is cleared so later
		// activities do not pick it up.
		deck = (Deck2)session.getPassedObjects().get(0);
		session.getPassedObjects().clear();
		

  		LinearLayout linear = new LinearLayout(this);
  		linear.setOrientation(LinearLayout.VERTICAL);

		String headerTitle = session.localize("Card Links");
		header = new FooterView(this, headerTitle, true, 11,
			13, new ActionCallback(){
				public void onAction(int footerAction) {
					onHeaderAction(footerAction);
				}
		});
		linear.addView(header, -1, -2);
  		setTitle(header.getTitle());

		table = new TableListView(this, buildLinkTable(), false, new RowClickListener(){
			public void onRowClick(TableRow row, boolean mode) {
				CardLinkActivity.this.onRowClicked(row);
			}
		});
		linear.addView(table, session.makeLayoutParams(-1, -2, 1, 0, 0));
		// footerEditView is inherited. Binding it to the header and the table, and both of them to
		// it, keeps edit mode, row marking and the delete count in step.
		footerEditView = new DeleteCounter(this, 3, header, table, new FooterListener(){
			public void onFooterAction(int footerAction) {
				CardLinkActivity.this.onFooterAction(footerAction);
			}
		});
  		linear.addView(footerEditView, -1, session.scale(68));
  		header.setFooterEditView(footerEditView);
  		table.bindEditors(header, footerEditView);
		setMainView(linear);
		
		// Maps each ItemListener callback to a method of this activity. It must exist before
		// onHeaderAction or onRowClicked prepares a screen with it.
		listener = new ItemListener(){
			public String getValue(MenuItem item) {
				return CardLinkActivity.this.getValue(item);
			}
			
			public ArrayList getOptions(MenuItem item) {
				return CardLinkActivity.this.getOptions(item);
			}
			
			public void applyValue(MenuItem item, String value, ScreenActivity screen) {
				CardLinkActivity.this.setValue(item, value, screen);
			}
			
			public void applyValueToDeck(MenuItem item, String value,
					Deck2 popToDeck, Deck2 baseDeck, boolean isDeleteMode) {
				CardLinkActivity.this.onCallbackChanged(item, value, popToDeck,
					baseDeck, isDeleteMode);
			}
			
			public void openItem(MenuItem item, ScreenActivity screen) {
				CardLinkActivity.this.onButtonClick(item, screen);
			}

			public String validate(MenuItem item, String input) {
				return CardLinkActivity.this.getDisplayText(item, input);
			}
			
			public String getDeckValue(MenuItem item, Deck2 baseDeck, Deck2 templateDeck) {
				return CardLinkActivity.this.getPreviewText(item, baseDeck, templateDeck);
			}
			
			public String getAllDeckValue(MenuItem item) {
				return CardLinkActivity.this.getHint(item);
			}
		};
		
        createScreenDefs();
	}
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Returning from the add or edit screen restarts this activity, and rebuilding here shows
    	// links created or changed there.
    	refreshTable();
    }
    

	
	public ArrayList getOptions(MenuItem item) {
		
		if (item.getName().equals("Match Type")) {
			// The order of these names matches the match-type codes 1 to 4 used in setValue.
			return session.makeList("Full - Partial", "Partial - Full",
				"Partial - Partial (by word)", "Partial - Partial (by character)");
		} else
		if (item.getName().equals("Source Field")) {
			ArrayList<String> options = session.makeList("Text 1", "Text 2", "Text 3",
				"Text 4", "Text 5", "Text 6", "Text 7", "Text 8", "Text 9");
			return options;
		} else
		if (item.getName().equals("Target Field")) {
			ArrayList<String> options = session.makeList("Text 1", "Text 2", "Text 3", 
				"Text 4", "Text 5", "Text 6", "Text 7", "Text 8", "Text 9");
			return options;
		} else {
			return null;
		}
	}

	public String getValue(MenuItem item) {
		String name = item.getName();
		
		if (name.equals("Match Type")) {
			return link.getMatchTypeName();
		} else
		if (name.equals("Source Field")) {
			// Fields are stored zero-based and shown one-based, so 0 displays as "Text 1".
			return String.format(Locale.US, "Text %d", link.getSourceField() + 1);
		} else
		if (name.equals("Target Field")) {
			return String.format(Locale.US, "Text %d", link.getTargetField() + 1);
		} else
		if ((name.equals("Target Deck")) || (name.equals("Target Deck_"))) {
			// A link without a target deck shows as "Current".
			return link.getTargetDeck() == null ? "Current" : link.getTargetDeck().getName();
		} else
		if (name.equals("Match Whole Words")) {
			return link.isWholeWords() ? "YES" : "NO";
		} else
		{
			return null;
		}
	}
	
	public void setValue(MenuItem item, String value, ScreenActivity screen) {
		String name = item.getName();

		if (name.equals("Match Type")) {
			// A value that matches none of the four names leaves the type unchanged, but
			// visibility is still refreshed.
			if (value.equals("Full - Partial")) link.setMatchType(1);
			if (value.equals("Partial - Full")) link.setMatchType(2);
			if (value.equals("Partial - Partial (by word)")) link.setMatchType(3);
			if (value.equals("Partial - Partial (by character)")) link.setMatchType(4);
			updateWholeWordsFlag(link);
		} else
		if (name.equals("Source Field")) {
			// Only the last character is parsed, so "Text 9" gives 9 - 1 = 8. This holds for the
			// one-digit names offered in getOptions.
			int v = session.parseInt(value.substring(value.length() - 1)) - 1;
			link.setSourceField(v);
		} else
		if (name.equals("Target Field")) {
			int v = session.parseInt(value.substring(value.length() - 1)) - 1;
			link.setTargetField(v);
		} else
		if ((name.equals("Target Deck")) || (name.equals("Target Deck_"))) {
			// The "Current" item carries no tag and is stored as deck id 0; a picked deck item
			// carries its Deck2 as the tag.
			link.setTargetDeckId(item.getTag() == null ? 0 : ((Deck2)item.getTag()).getId());
		} else
		if (name.equals("Match Whole Words")) {
			link.setWholeWords(value.equals("YES"));
		}
	}
	
	public void onButtonClick(MenuItem item, ScreenActivity screen) {
		String name = item.getName();

		// The picker is rebuilt on each open: it is cleared, "Current" is added first, then one
		// item per deck from buildDeckList, each tagged with its deck for setValue.
		if (name.equals("Target Deck")) {
			ScreenDef deckScreen = (ScreenDef)app.getSettingItems().get("Card Link Target Deck");
			deckScreen.clearSection(0);
			deckScreen.addItem(0, "Current", null, "List Item", null);
			
			ArrayList<Deck2> decks = (ArrayList<Deck2>)Deck2.buildDeckList(
				app.getAllDecks(), true, false, true, 0, false);
			for (Deck2 tdeck: decks) {
				deckScreen.addTaggedItem(0, tdeck.getName(), null, "List Item", null, 0, null, null, null, false, 0, tdeck);
			}
			session.prepareScreen(deckScreen, listener);
			session.openActivity(this, ScreenActivity.class);
		} else
		if (name.equals("Create Card Link")) {
			// The new link joins the deck and the field is cleared; closing the screen returns
			// here, and onRestart then shows the link in the table.
			deck.getLinkData().getLinks().add(link);
			deck.getLinkData().setDirty(true);
			link = null;
			screen.finish();
		}
	}
	
	/**
	 * These remaining listener hooks do nothing or return null.
	 */
	public void onCallbackChanged(MenuItem item, String value, Deck2 popToDeck, Deck2 baseDeck, boolean isDeleteMode) {
	}
	
	public String getPreviewText(MenuItem item, Deck2 baseDeck, Deck2 templateDeck) {
		return null;
	}
	
	public String getHint(MenuItem item) {
		return null;
	}
	
	public String getDisplayText(MenuItem item, String input) {
		return null;
	}
}
