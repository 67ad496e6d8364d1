/*
 * Shows a deck's card layouts as table sections (Standard, Deck, Add/remove controls, Global) and
 * either makes the tapped layout the deck's active one or, when the title bar is in edit mode,
 * opens a chain of settings screens that edit that layout. The edit chain runs Layout Dir → Layout
 * FB3 (choose side) → Layout TMB (choose slot) → a Select list, and each step stores its choice in
 * the selectedLayout, cardLayouts, layoutIndex, direction, side and tmbSlot fields. valueFor and
 * applyValue later read those fields to find the cell being shown or changed. The screen
 * definitions are built once into the shared settings item map and reused by every later visit.
 * init prepares the same callbacks without building this activity's table.
 */
package com.elrarix.flashcards.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.PresetTable;
import app.settings.AppSettings;
import app.settings.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import listener.ConfirmListener;
import listener.ItemListener;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.util.ColorValue;
import data.ImportTag;

public class CardLayoutActivity extends BaseActivity {
	private final AppUtils util = AppUtils.getUtil();
	private final AppSettings settings = AppSettings.getInstance();
	/**
	 * Set only just before a confirm dialog opens, so onConfirm can refresh the screen that asked
	 * the question.
	 */
	ScreenActivity screen;
	private Deck2 deck;
	private TableListView tableView;
	private FooterView titleBar;
	/**
	 * Layout number chosen for editing, in the numbering of layoutIdAt; cardLayouts and
	 * layoutIndex are derived from it.
	 */
	private int selectedLayout;
	private PresetTable cardLayouts;
	private int layoutIndex;
	/**
	 * 1 for the side 1 → 2 page and 2 for 2 → 1, set in handleClick when the user picks a
	 * direction.
	 */
	private int direction;
	/**
	 * Side number 1-5, taken from the last digit of the tapped FB3 item id.
	 */
	private int side;
	/**
	 * Slot number 1-8 from the tapped TMB item: 1-5 are text rows, 6 picture, 7 sound and 8
	 * pasteboard.
	 */
	private int tmbSlot;
	private ConfirmListener dialogListener;
	/**
	 * Ordered section keys; createTableDef adds one section per key in this order, so a table
	 * section index is also an index into this list.
	 */
	private ArrayList sectionKeys;
	private ItemListener layoutCallbacks;


	/**
	 * Builds one header per section key and then its rows. The Add section gets a "–" and a "+"
	 * row. Every other section gets one row per layout: Standard gets 1, Deck gets the deck's
	 * layout count and Global gets 5. A row is checked when its layout number equals the deck's
	 * current layout.
	 */
	private TableDef createTableDef() {
		TableDef def = new TableDef();
		for (String key:(ArrayList<String>)sectionKeys) {
			String title = null;
			if (key.equals("Deck")) {
				title = "Deck Specific Layouts";
			} else if (key.equals("Add")) {
				title = "";
			} else if (key.equals("Global")) {
				title = "Global Layouts";
			}
			// When one layout applies to all decks, the Deck header gets no title.
			if (settings.applyToAllDecks2 && key.equals("Deck")) {
				title = null;
			}
			def.addHeader(util.localize(title), null);
			if (key.equals("Add")) {
				def.addRow(def.getSections().size()-1, 3, "–", null, null, null, false, true, null);
				def.addRow(def.getSections().size()-1, 3, "+", null, null, null, false, true, null);
			} else {
				int count = key.equals("Standard") ? 1 :
							key.equals("Deck") ? deck.getLayoutTable().getLayoutCount() : 5;
				for (int index=0; index<count; index++) {
					// Index of the header just added, which matches this key's position in
					// sectionKeys, so layoutIdAt can find the key.
					int section = def.getSections().size()-1;
					int layoutNumber = layoutIdAt(section, index);
					PresetTable layoutSet = PresetTable.pickSet(layoutNumber, deck);
					int layoutIndex = PresetTable.mapIndex(layoutNumber);
					boolean checked = (deck.getLayout() == layoutNumber);
					def.addRow(def.getSections().size()-1, 13, layoutSet.getName(layoutIndex), null, "", null,
							0, false, section != 0, checked, true, false, false, null);
				}
			}
		}
		return def;
	}

	// Standard is layout 0, deck layouts are 1-2 then 8 and up, global layouts are 3-7
	private int layoutIdAt(int section, int index) {
		String key = (String)sectionKeys.get(section);
		if (key.equals("Standard")) {
			return 0;
		} else if (key.equals("Deck")) {
			// Deck rows skip ids 3-7, which belong to the global layouts: index 0 → 1, 1 → 2, 2 →
			// 8, 3 → 9.
			return index < 2 ? index + 1 : index + 6;
		} else if (key.equals("Global")) {
			return index + 3;
		}
		return 0;
	}

	/**
	 * Returns the key's position in sectionKeys, or -1 when the section was not added.
	 */
	private int indexOfSection(String key) {
		int index = 0;
		for (String k:(ArrayList<String>)sectionKeys) {
			if (k.equals(key)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Reverses layoutIdAt and returns (section, row) for a layout number; for example, layout 9
	 * gives (Deck section, 3) and layout 4 gives (Global section, 1). When the Global section is
	 * absent, layouts 3-7 fall back to (0, 0).
	 */
	private Point pointForLayout(int layoutNumber) {
		int deckIndex = indexOfSection("Deck");
		int globalIndex = indexOfSection("Global");
		if (layoutNumber == 0) {
			return new Point(0, 0);
		} else if (layoutNumber >= 1 && layoutNumber <= 2) {
			return new Point(deckIndex, layoutNumber-1);
		} else if (layoutNumber >= 3 && layoutNumber <= 7 && globalIndex != -1) {
			return new Point(globalIndex, layoutNumber-3);
		} else if (layoutNumber >= 8) {
			return new Point(deckIndex, layoutNumber-6);
		}
		return new Point(0, 0);
	}

	/**
	 * Rows in the Add section change how many deck layouts exist. Other rows either select a
	 * layout or, while the title bar is in edit mode, open that layout's editor.
	 */
	private void onCellClicked(TableRow row) {
		int section = row.getSection();
		int index = row.getRowIndex();
		TableDef def = row.getTableDef();
		String key = (String)sectionKeys.get(section);
		if (key.equals("Add")) {
			// Row 0 removes a deck layout, keeping at least 2, and row 1 adds one, allowing at
			// most 10.
			if (index == 0 && deck.getLayoutTable().getLayoutCount() > 2) {
				deck.getLayoutTable().setLayoutCount(deck.getLayoutTable().getLayoutCount()-1);
				// The highest deck layout id for count n is n+5. For example, shrinking from 4 to
				// 3 layouts leaves ids 1, 2 and 8, so a deck that was on layout 9 falls back to
				// layout 1.
				if (deck.getLayout() > deck.getLayoutTable().getLayoutCount()+5) {
					deck.setLayout(1);
				}
			} else if (index == 1 && deck.getLayoutTable().getLayoutCount() < 10) {
				deck.getLayoutTable().setLayoutCount(deck.getLayoutTable().getLayoutCount()+1);
			}
			// The row count has changed, so the whole table definition is rebuilt instead of just
			// reloading rows.
			tableView.setTableDef(createTableDef());
			return;
		}
		int layoutNumber = layoutIdAt(section, index);
		if (!titleBar.getInEdit()) {
			// The old point must be read before setLayout overwrites the deck's layout; it tells
			// which row to uncheck.
			Point oldPoint = pointForLayout(deck.getLayout());
			((TableRow)(((TableSection)def.getSections().get(oldPoint.x)).getRows().get(oldPoint.y))).setSelected(false);
			((TableRow)(((TableSection)def.getSections().get(section)).getRows().get(index))).setSelected(true);
			deck.setLayout(layoutNumber);
			tableView.reloadRows();
			// Copies the choice to the filtered decks, except those whose options keep their own
			// layout.
			if (settings.applyToAllDecks2) {
				ArrayList decks = Deck2.filterDecks(settings.getAllDecks(), true, false, true, 0, false);
				for (Deck2 d:(ArrayList<Deck2>)decks) {
					if (!d.getOptions().keepsOwnLayout()) {
						d.setLayout(layoutNumber);
					}
				}
			}
		} else {
			// The Standard layout has no editor. For any other layout, its preset set and index
			// are stored for the screens that follow.
			if (!key.equals("Standard")) {
				selectedLayout = layoutNumber;
				cardLayouts = PresetTable.pickSet(layoutNumber, deck);
				layoutIndex = PresetTable.mapIndex(selectedLayout);
				ScreenDef sd = (ScreenDef)settings.getSettingItems().get("Layout Dir");
				sd.setTitle(row.getLabel());
				util.setNextScreen(sd, layoutCallbacks);
				util.openScreen(this, ScreenActivity.class);
			}
		}
	}

	/**
	 * Dialogs are matched by their message text, and only button 1 acts. After the stored layout
	 * changes, the screen that asked is refreshed so it reads the new values through valueFor.
	 */
	private void onConfirm(String planTitle, String planText, int button) {
		if (planText.equals("Reset this layout to default values?") && button == 1) {
			// Layouts 3, 4 and 5 go back to their own named preset specs; any other layout gets a
			// "Custom" name built from its index in the set and a reset spec.
			if (selectedLayout == 3) {
				cardLayouts.setName(layoutIndex, "Add Front on Back");
				cardLayouts.parseSpec(layoutIndex, PresetTable.layoutWithDelay());
			} else if (selectedLayout == 4) {
				cardLayouts.setName(layoutIndex, "Side 3 on Back");
				cardLayouts.parseSpec(layoutIndex, PresetTable.defaultLayout());
			} else if (selectedLayout == 5) {
				cardLayouts.setName(layoutIndex, "Side 3 on Front");
				cardLayouts.parseSpec(layoutIndex, PresetTable.layoutShuffled());
			} else {
				cardLayouts.setName(layoutIndex, "Custom "+layoutIndex);
				cardLayouts.resetSpec(layoutIndex);
			}
			screen.refresh();
		} else if (planText.equals("Clear this layout?") && button == 1) {
			// Clears only the current direction's page of the layout.
			cardLayouts.resetPage(layoutIndex, direction);
			screen.refresh();
		}
	}

	/**
	 * Registers the layout screen definitions in the shared settings map. Presence of "Layout Dir"
	 * is taken to mean all of them exist, so they are built once and then reused.
	 */
	private void createLayoutDefs() {
		ScreenDef sd;
		HashMap defs = settings.getSettingItems();
		if (defs.containsKey("Layout Dir")) {
			return;
		}
		sd = new ScreenDef("Layout Dir", null, null, "Help: Card Layout", "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection(null, null);
		sd.addDetailedItem(0, "Layout Name", "Name", "Value 1", "Edit", 1, null, null, null,
				false, 0, null);
		sd.addSection("", null);
		sd.addItem(1, "Side 1 → 2",
				String.format(Locale.US, "%s 1 → 2", util.localize("Side")), "Button L w Arrow", null);
		sd.addItem(1, "Side 2 → 1",
				String.format(Locale.US, "%s 2 → 1", util.localize("Side")), "Button L w Arrow", null);
		sd.addSection("\n\n", null);
		sd.addItem(2, "Reset to Defaults", null, "Button", null);

		// Item ids end in the side digit 1-5, which handleClick and valueFor parse from the last
		// character.
		sd = new ScreenDef("Layout FB3", null, null, null, "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection("", null);
		sd.addItem(0, "FB3 1", "Side 1", "Value 1", "Callback");
		sd.addItem(0, "FB3 2", "Side 2", "Value 1", "Callback");
		sd.addItem(0, "FB3 3", "Side 3", "Value 1", "Callback");
		sd.addItem(0, "FB3 4", "Side 4", "Value 1", "Callback");
		sd.addItem(0, "FB3 5", "Side 5", "Value 1", "Callback");
		sd.addSection("\n\n", null);
		sd.addItem(1, "Clear Layout", null, "Button", null);
		sd.addItem(1, "Import Layout", "Import", "Button", null);

		// TMB ids end in the slot digit read by handleClick. Background Color is stored per side
		// with no slot, and valueFor and applyValue handle it directly.
		sd = new ScreenDef("Layout TMB", null, null, null, "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection(null, null);
		sd.addItem(0, "TMB 1", String.format(Locale.US, "(1) %s", util.localize("Card Top")),
				"Value 1", "Callback");
		sd.addItem(0, "TMB 2", "(2)", "Value 1", "Callback");
		sd.addItem(0, "TMB 3", "(3)", "Value 1", "Callback");
		sd.addItem(0, "TMB 4", "(4)", "Value 1", "Callback");
		sd.addItem(0, "TMB 5", String.format(Locale.US, "(5) %s", util.localize("Bottom")),
				"Value 1", "Callback");
		sd.addSection("", null);
		sd.addItem(1, "TMB 6", "Picture", "Value 1", "Callback");
		sd.addItem(1, "TMB 7", "Sound", "Value 1", "Callback");
		sd.addItem(1, "Background Color", null, "Value 1 Color", "Color Picker w Alpha");
		sd.addItem(1, "TMB 8", "Pasteboard", "Value 1", "Callback");

		// Choices on the Select screens are read and written under the id TextPicSnd_ in valueFor
		// and applyValue.
		sd = new ScreenDef("Layout Select Text", null, null, null, "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection("TextPicSnd_", null);
		// These five text entries are a starting list; updateSelectLists replaces them to fit the
		// deck.
		sd.addItem(0, "None", null, "List Item", null);
		sd.addItem(0, "Text 1", null, "List Item", null);
		sd.addItem(0, "Text 2", null, "List Item", null);
		sd.addItem(0, "Text 3", null, "List Item", null);
		sd.addItem(0, "Text 4", null, "List Item", null);
		sd.addItem(0, "Text 5", null, "List Item", null);
		sd.addSection("", null);
		// Size and Padding are cleared to -1 when applyValue gets a null value.
		sd.addDetailedItem(1, "Size", null, "Value 1", "Edit", 4, "A multiplier of the standard size.  (0.8 = 80%; 2 = double size)  Or, if over 5, the font size (e.g. 40 point font). || Size Footer", null, null,
				false, 0, null);
		sd.addDetailedItem(1, "Padding", "Padding Below", "Value 1", "Edit",
				4, "The space between sections (in pixels). || Padding Below Footer", null, null, false, 0, null);
		sd.addItem(1, "Transparent", null, "Bool", null);
		sd.addItem(1, "Color Chinese", null, "Bool", null);

		sd = new ScreenDef("Layout Select Picture", null, null, null, "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection("TextPicSnd_", null);
		sd.addItem(0, "None", null, "List Item", null);
		sd.addItem(0, "Picture 1", null, "List Item", null);
		sd.addItem(0, "Picture 2", null, "List Item", null);
		sd.addItem(0, "Picture 3", null, "List Item", null);
		sd.addItem(0, "Picture 4", null, "List Item", null);
		sd.addItem(0, "Picture 5", null, "List Item", null);
		sd.addSection("", null);
		sd.addDetailedItem(1, "Size", null, "Value 1", "Edit", 4, "A multiplier of the standard size.  (0.8 = 80%; 2 = double size)", null,
				null, false, 0, null);

		sd = new ScreenDef("Layout Select Sound", null, null, null, "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection("TextPicSnd_", null);
		sd.addItem(0, "None", null, "List Item", null);
		sd.addItem(0, "Sound 1", null, "List Item", null);
		sd.addItem(0, "Sound 2", null, "List Item", null);
		sd.addItem(0, "Sound 3", null, "List Item", null);
		sd.addItem(0, "Sound 4", null, "List Item", null);
		sd.addItem(0, "Sound 5", null, "List Item", null);

		sd = new ScreenDef("Layout Select Pasteboard", null, null, null, "Back");
		defs.put(sd.getKey(), sd);
		sd.addSection("TextPicSnd_", null);
		sd.addItem(0, "Default", null, "List Item", null);
		sd.addItem(0, "Text 1", null, "List Item", null);
		sd.addItem(0, "Text 2", null, "List Item", null);
		sd.addItem(0, "Text 3", null, "List Item", null);
		sd.addItem(0, "Text 4", null, "List Item", null);
		sd.addItem(0, "Text 5", null, "List Item", null);

		sd = new ScreenDef("Import Layout", "Import Card Layout", null, "Modal Cancel", null);
		defs.put(sd.getKey(), sd);
		// Starts empty; handleClick fills it each time the import list is opened.
		sd.addSection(null, "Duplicates and sample decks hidden.");
	}

	/**
	 * Rebuilds the Text and Pasteboard choice lists for the deck's field count. The count is
	 * raised to at least 5 and set to 9 for extended-field decks. For example, 3 fields give None
	 * plus Text 1-5. The Picture and Sound lists keep their fixed five entries.
	 */
	private void updateSelectLists(int fileTextFields) {
		ScreenDef sd;
		if (fileTextFields < 5) {
			fileTextFields = 5;
		}
		if (deck.extendedFields) {
			fileTextFields = 9;
		}
		sd = (ScreenDef)settings.getSettingItems().get("Layout Select Text");
		sd.clearSection(0);
		sd.addItem(0, "None", null, "List Item", null);
		for (int p=0; p<fileTextFields; p++) {
			sd.addItem(0, "Text "+(p+1), null, "List Item", null);
		}
		sd = (ScreenDef)settings.getSettingItems().get("Layout Select Pasteboard");
		sd.clearSection(0);
		sd.addItem(0, "Default", null, "List Item", null);
		for (int p=0; p<fileTextFields; p++) {
			sd.addItem(0, "Text "+(p+1), null, "List Item", null);
		}
	}

	private void onPageChanged(int pageIndex) {
		if (pageIndex == 3 || pageIndex == 4) {
			tableView.reloadRows();
		}
	}

	/**
	 * Hides Color Chinese unless the deck has a nonzero field language for the kind stored in the
	 * current cell. For import type 7, the source deck's options are checked instead. Returns true
	 * when the item's visibility changed, so the caller knows a refresh is needed.
	 */
	private boolean syncColorChinese(ScreenDef sd) {
		MenuItem mi = sd.findItem("Color Chinese");
		boolean value = mi.isHidden();
		mi.setHidden(true);
		Deck2 deckForPicker;
		if (deck.getImportType() == 7) {
			deckForPicker = deck.getSourceDeck();
		} else {
			deckForPicker = deck;
		}
		if (deckForPicker.getOptions().getFieldLanguages() != null) {
			int kind = cardLayouts.getKind(layoutIndex, direction, side, tmbSlot);
			if (deckForPicker.getOptions().getFieldLanguage(kind) != 0) {
				mi.setHidden(false);
			}
		}
		return (mi.isHidden() != value);
	}

	/**
	 * Sets up the editor for use from another screen, without this activity's table. It starts on
	 * layout 1, direction 1, builds the screen definitions and sizes the text lists from the
	 * source deck. The returned callbacks are passed to the first screen opened.
	 */
	public ItemListener init(Deck2 deckForPicker) {
		deck = deckForPicker;
		selectedLayout = 1;
		cardLayouts = PresetTable.pickSet(1, deck);
		layoutIndex = PresetTable.mapIndex(selectedLayout);
		direction = 1;
		dialogListener = new ConfirmListener() {
			@Override
			public void onConfirm(String planTitle, String planText, int button) {
				CardLayoutActivity.this.onConfirm(planTitle, planText, button); }};
		layoutCallbacks = new ItemListener() {
			@Override
			public void applyValue(MenuItem mi, String v, ScreenActivity screen) {
				CardLayoutActivity.this.applyValue(mi, v, screen); }
			@Override
			public String validate(MenuItem mi, String v) {
				return CardLayoutActivity.this.validateValue(mi, v); }
			@Override
			public String getValue(MenuItem mi) {
				return CardLayoutActivity.this.valueFor(mi); }
			@Override
			public ArrayList getOptions(MenuItem mi){
				return CardLayoutActivity.this.choicesFor(mi); }
			@Override
			public void openItem(MenuItem mi, ScreenActivity screen) {
				CardLayoutActivity.this.handleClick(mi, screen); }
			@Override
			public void applyValueToDeck(MenuItem mi, String basePageSetLetter, Deck2 srcDeck, Deck2 srcPageSet, boolean night) {
				CardLayoutActivity.this.handleChoice(mi, basePageSetLetter, srcDeck, srcPageSet, night); }
			@Override
			public String getAllDeckValue(MenuItem mi) {
				return CardLayoutActivity.this.hintFor(mi); }
			@Override
			public String getDeckValue(MenuItem mi, Deck2 destDeck, Deck2 destPageSet) {
				return CardLayoutActivity.this.copyHintFor(mi, destDeck, destPageSet); }
		};
		createLayoutDefs();
		updateSelectLists(deck.getSourceDeck().getTextFieldCount());
		return layoutCallbacks;
	}

	/**
	 * Always returns null; there is no all-decks hint for layout items.
	 */
	public String hintFor(MenuItem mi) {
		return null;
	}

	public String copyHintFor(MenuItem mi, Deck2 destDeck, Deck2 destPageSet) {
		return null;
	}

	/**
	 * The deck arrives as the first passed object, and the list is cleared after it is read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialized comes from BaseActivity; when it is set, the existing setup is kept and
		// nothing is rebuilt.
		if (initialized) {
			return;
		}
		deck = (Deck2)util.getPassedObjects().get(0);
		util.getPassedObjects().clear();
		dialogListener = new ConfirmListener() {
			@Override
			public void onConfirm(String planTitle, String planText, int button) {
				CardLayoutActivity.this.onConfirm(planTitle, planText, button); }};
		layoutCallbacks = new ItemListener() {
			@Override
			public void applyValue(MenuItem mi, String v, ScreenActivity screen) {
				CardLayoutActivity.this.applyValue(mi, v, screen); }
			@Override
			public String validate(MenuItem mi, String v) {
				return CardLayoutActivity.this.validateValue(mi, v); }
			@Override
			public String getValue(MenuItem mi) {
				return CardLayoutActivity.this.valueFor(mi); }
			@Override
			public ArrayList getOptions(MenuItem mi){
				return CardLayoutActivity.this.choicesFor(mi); }
			@Override
			public void openItem(MenuItem mi, ScreenActivity screen) {
				CardLayoutActivity.this.handleClick(mi, screen); }
			@Override
			public void applyValueToDeck(MenuItem mi, String basePageSetLetter, Deck2 srcDeck, Deck2 srcPageSet, boolean night) {
				CardLayoutActivity.this.handleChoice(mi, basePageSetLetter, srcDeck, srcPageSet, night); }
			@Override
			public String getAllDeckValue(MenuItem mi) {
				return CardLayoutActivity.this.hintFor(mi); }
			@Override
			public String getDeckValue(MenuItem mi, Deck2 destDeck, Deck2 destPageSet) {
				return CardLayoutActivity.this.copyHintFor(mi, destDeck, destPageSet); }
		};
		// Must run before updateSelectLists, which fetches the Select definitions from the
		// settings map.
		createLayoutDefs();
		sectionKeys = new ArrayList();
		// Section order here fixes the section indexes used by layoutIdAt and pointForLayout.
		if (!settings.applyToAllDecks2) {
			sectionKeys.add("Standard");
		}
		sectionKeys.add("Deck");
		// The Add section needs altTheme or apply-to-all plus a valid database. Global shows when
		// both of those options are off or the database is valid. For example, altTheme on with an
		// invalid database shows neither section.
		if ((settings.altTheme||settings.applyToAllDecks2) && !settings.dbInvalid) {
			sectionKeys.add("Add");
		}
		if ((!settings.altTheme&&!settings.applyToAllDecks2) || !settings.dbInvalid) {
			sectionKeys.add("Global");
		}
		updateSelectLists(deck.getTextFieldCount());
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		titleBar = new FooterView(this, "Card Layout", true, 11, settings.applyToAllDecks2 ? 0 : 3, new ActionCallback() {
			@Override
			public void onAction(int pageIndex) { CardLayoutActivity.this.onPageChanged(pageIndex); }});
		mainLayout.addView(titleBar, -1, -2);
		setTitle(titleBar.getTitle());
		tableView = new TableListView(this, createTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean withEdit) {
				CardLayoutActivity.this.onCellClicked(row); }
		});
		mainLayout.addView(tableView, util.layoutParams(-1, -2, 1, 0, 0));
		// Binds the table to the title bar, whose edit state onCellClicked reads to choose between
		// selecting and editing.
		tableView.bindEditors(titleBar, null);
		setMainView(mainLayout);
	}

	/**
	 * Rebuilds the table after the user returns, since edits may have changed layout names or the
	 * deck's layout count.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();
		tableView.setTableDef(createTableDef());
	}

	public ArrayList choicesFor(MenuItem mi) {
		return null;
	}

	/**
	 * Turns the current field selection into display text for one item id. FB3 and TMB ids read
	 * their last digit as the side or slot, so those ids must end in a single digit. Ids that are
	 * not handled return null.
	 */
	public String valueFor(MenuItem mi) {
		String iid = mi.getId();
		if (iid.equals("Layout Name")) {
			return cardLayouts.getName(layoutIndex);
		} else if (iid.startsWith("FB3 ")) {
			int edge = util.parseInt(iid.substring(iid.length()-1));
			return cardLayouts.buildRow(layoutIndex, direction, edge, 1);
		} else if (iid.startsWith("TMB ")) {
			int digit = util.parseInt(iid.substring(iid.length()-1));
			return cardLayouts.buildCellText(layoutIndex, direction, side, digit);
		} else if (iid.equals("TextPicSnd_")) {
			int kind = cardLayouts.getKind(layoutIndex, direction, side, tmbSlot);
			if (kind == 0) {
				// Kind 0 shows as "Default" on the pasteboard slot and as "None" on every other
				// slot.
				return (tmbSlot == 8) ? "Default" : "None";
			}
			return PresetTable.plainLabel(tmbSlot, kind);
		} else if (iid.equals("Size")) {
			float size = cardLayouts.getSize(layoutIndex, direction, side, tmbSlot);
			return PresetTable.formatValue(size);
		} else if (iid.equals("Padding")) {
			int limit = cardLayouts.getLimit(layoutIndex, direction, side, tmbSlot);
			return ""+limit;
		} else if (iid.equals("Transparent")) {
			return cardLayouts.isFlagOneSet(layoutIndex, direction, side, tmbSlot) ? "YES" : "NO";
		} else if (iid.equals("Color Chinese")) {
			// The stored flag has inverted meaning: when it is set, the item shows "NO".
			return cardLayouts.isFlagTwoSet(layoutIndex, direction, side, tmbSlot) ? "NO" : "YES";
		} else if (iid.equals("Background Color")) {
			// Background color is stored per side in the weight value, with no slot.
			int col = cardLayouts.getWeight(layoutIndex, direction, side);
			ColorValue colorInfo = new ColorValue(col);
			return colorInfo.toText();
		}
		return null;
	}

	/**
	 * Moves one level down the editor chain. Each level stores its choice in a field and then
	 * opens the next screen with the same callbacks. Reset, Clear and Import act on the layout and
	 * direction chosen earlier.
	 */
	public void handleClick(MenuItem mi, ScreenActivity screen) {
		String iid = mi.getId();
		if (iid.equals("Side 1 → 2") || iid.equals("Side 2 → 1")) {
			direction = iid.startsWith("Side 1") ? 1 : 2;
			ScreenDef sd = (ScreenDef)settings.getSettingItems().get("Layout FB3");
			sd.setTitle(mi.getText());
			util.setNextScreen(sd, layoutCallbacks);
			util.openScreen(screen, ScreenActivity.class);
		} else if (iid.startsWith("FB3 ")) {
			side = util.parseInt(iid.substring(iid.length()-1));
			ScreenDef sd = (ScreenDef)settings.getSettingItems().get("Layout TMB");
			String title = String.format(Locale.US, "%s  %s", (direction == 1 ? "1→2" : "2→1"), util.localize(mi.getText()));
			sd.setTitle(title);
			util.setNextScreen(sd, layoutCallbacks);
			util.openScreen(screen, ScreenActivity.class);
		} else if (iid.startsWith("TMB ")) {
			tmbSlot = util.parseInt(iid.substring(iid.length()-1));
			// Slot 6 opens the Picture list, 7 the Sound list, 8 the Pasteboard list, and 1-5 the
			// Text list.
			ScreenDef sd = (ScreenDef)settings.getSettingItems().get((tmbSlot == 6) ? "Layout Select Picture" :
									((tmbSlot == 7) ? "Layout Select Sound" :
									((tmbSlot == 8) ? "Layout Select Pasteboard" : "Layout Select Text")));
			String slotName;
			// Slots above 5 use the item's own text as the title; slot 1 is Top, 5 is Bottom, and
			// 2-4 are Middle.
			if (tmbSlot > 5) {
				slotName = mi.getText();
			} else {
				slotName = (tmbSlot == 1) ? "Top" : ((tmbSlot == 5) ? "Bottom" : "Middle");
			}
			String title = String.format(Locale.US, "%s  %s", util.localize("Side "+side), util.localize(slotName));
			sd.setTitle(title);
			// Only the Text list has Color Chinese, so its visibility is set before the screen
			// shows.
			if (sd.getKey().equals("Layout Select Text")) {
				syncColorChinese(sd);
			}
			util.setNextScreen(sd, layoutCallbacks);
			util.openScreen(screen, ScreenActivity.class);
		} else if (iid.equals("Reset to Defaults")) {
			this.screen = screen;
			util.showDialog(null, "Reset this layout to default values?", 2, dialogListener);
		} else if (iid.equals("Clear Layout")) {
			this.screen = screen;
			util.showDialog(null, "Clear this layout?", 2, dialogListener);
		} else if (iid.equals("Import Layout")) {
			// Builds the import list. The first deck in the filtered list also brings the two
			// default entries and every global layout whose spec differs from the seven standard
			// specs. If the filter returns no decks, the list stays empty.
			int finds = 0;
			ArrayList found = new ArrayList();
			String defaultDirect = PresetTable.layoutSimple();
			String defaultIndirect = PresetTable.layoutSwapped();
			ScreenDef sd = (ScreenDef)settings.getSettingItems().get("Import Layout");
			sd.clearSection(0);
			ArrayList decks = Deck2.filterDecks(settings.getAllDecks(), true, false, true, 0, true);
			for (Deck2 levelDeck:(ArrayList<Deck2>)decks) {
				if (finds == 0) {
					finds = 1;
					ImportTag tag;
					tag = new ImportTag(null, levelDeck.getLayoutTable(), null, 0, 1);
					sd.addDetailedItem(0, "Import Layout Item",
						String.format(Locale.US, "%s\t%s", util.localize("Default"), "1 → 2"), "Button w Subtext L", null, 0, null,
						null, null, false, 0, tag);
					tag = new ImportTag(null, levelDeck.getLayoutTable(), null, 0, 2);
					sd.addDetailedItem(0, "Import Layout Item",
						String.format(Locale.US, "%s\t%s", util.localize("Default"), "2 → 1"), "Button w Subtext L", null, 0, null,
						null, null, false, 0, tag);
					ArrayList standardLayouts = new ArrayList();
					standardLayouts.add(defaultDirect);
					standardLayouts.add(defaultIndirect);
					standardLayouts.add(PresetTable.layoutDelayed());
					standardLayouts.add(PresetTable.layoutDelayedSwapped());
					standardLayouts.add(PresetTable.layoutRowsA());
					standardLayouts.add(PresetTable.layoutRowsB());
					standardLayouts.add(PresetTable.layoutRowsC());
					for (int p=1; p<=5; p++) {
						for (int dir=1; dir<=2; dir++) {
							String layout = settings.layoutSet.getSpec(p, dir);
							if (!standardLayouts.contains(layout)) {
								String title = util.localize("Global Layouts");
								// When localization returns the English text unchanged, the
								// shorter "Global" is used.
								if (title.equals("Global Layouts")) {
									title = "Global";
								}
								sd.addDetailedItem(0, "Import Layout Item",
										String.format(Locale.US, "%s\t%s:  %s", title, settings.layoutSet.getName(p),
												(dir == 1) ? "1 → 2" : "2 → 1"), "Button w Subtext L", null, 0, null,
										null, null, false, 0, new ImportTag(null, settings.layoutSet, null, p, dir));
							}
						}
					}
				}
				// With dirtyFlag set, decks of 5000 or more cards are skipped, but only after the
				// first-pass entries above were added.
				if (settings.dirtyFlag && levelDeck.getCardCount() >= 5000) {
					continue;
				}
				for (int p=1; p<levelDeck.getLayoutTable().getLayoutCount()+1; p++) {
					for (int dir=1; dir<=2; dir++) {
						String layout = levelDeck.getLayoutTable().getSpec(p, dir);
						// The two default specs are skipped, and any spec already listed from an
						// earlier deck is skipped too, so each deck layout appears once.
						if (!layout.equals(defaultDirect) && !layout.equals(defaultIndirect) && !found.contains(layout)) {
							found.add(layout);
							sd.addDetailedItem(0, "Import Layout Item",
									String.format(Locale.US, "%s\t%s:  %s", levelDeck.getDeckName(), levelDeck.getLayoutTable().getName(p),
											(dir == 1) ? "1 → 2" : "2 → 1"), "Button w Subtext L", null, 0, null,
									null, null, false, 0, new ImportTag(null, levelDeck.getLayoutTable(), null, p, dir));
						}
					}
				}
				// Only decks that are not themselves linked list their linked decks, and for each
				// one only layout 1, direction 1 is offered.
				if (!levelDeck.isLinkedDeck()) {
					for (Deck2 linkeeDeck:(ArrayList<Deck2>)levelDeck.getLinkedDecks()) {
						String layout = linkeeDeck.getLayoutTable().getSpec(1, 1);
						if (!layout.equals(defaultDirect) && !layout.equals(defaultIndirect) && !found.contains(layout)) {
							found.add(layout);
							sd.addDetailedItem(0, "Import Layout Item",
									String.format(Locale.US, "%s\t        %s", levelDeck.getDeckName(),
											linkeeDeck.getDeckName()), "Button w Subtext L", null, 0, null,
									null, null, false, 0, new ImportTag(null, linkeeDeck.getLayoutTable(), null, 1, 1));
						}
					}
				}
			}
			util.setNextScreen(sd, layoutCallbacks);
			util.openModalScreen(screen, ScreenActivity.class);
		} else if (iid.equals("Import Layout Item")) {
			ImportTag tag = (ImportTag)mi.getTag();
			PresetTable otherLayoutsTable = (PresetTable)tag.item;
			int src_pagesIndex = tag.type;
			int src_direction = tag.value;
			for (int p=1; p<=5; p++) {
				for (int e=1; e<=7; e++) {
					int kind = otherLayoutsTable.getKind(src_pagesIndex, src_direction, p, e);
					float size = otherLayoutsTable.getSize(src_pagesIndex, src_direction, p, e);
					int limit = otherLayoutsTable.getLimit(src_pagesIndex, src_direction, p, e);
					int flags = otherLayoutsTable.getFlags(src_pagesIndex, src_direction, p, e);
					cardLayouts.setKind(layoutIndex, direction, p, e, kind);
					cardLayouts.setSize(layoutIndex, direction, p, e, size);
					cardLayouts.setLimit(layoutIndex, direction, p, e, limit);
					cardLayouts.setFlags(layoutIndex, direction, p, e, flags);
				}
				int weight = otherLayoutsTable.getWeight(src_pagesIndex, src_direction, p);
				cardLayouts.setWeight(layoutIndex, direction, p, weight);
			}
			screen.finish();
		}
	}

	public void handleChoice(MenuItem mi, String basePageSetLetter, Deck2 srcDeck, Deck2 srcPageSet, boolean night) {

	}

	/**
	 * Writes one edited value into the cell chosen by layoutIndex, direction, side and tmbSlot.
	 * This mirrors valueFor.
	 */
	public void applyValue(MenuItem mi, String value, ScreenActivity screen) {
		String iid = mi.getId();
		if (iid.equals("Layout Name")) {
			cardLayouts.setName(layoutIndex, value);
		} else if (iid.equals("TextPicSnd_")) {
			int kind;
			if (value.equals("None") || value.equals("Default")) {
				kind = 0;
			} else {
				// The last character is the number, for example "Picture 3" → 3. The text lists
				// hold at most 9 entries, so one digit is enough.
				kind = util.parseInt(value.substring(value.length()-1));
			}
			cardLayouts.setKind(layoutIndex, direction, side, tmbSlot, kind);
			// A new kind can change whether Color Chinese applies, and the screen is refreshed
			// only when its visibility actually changed.
			if (screen.getScreen().getKey().equals("Layout Select Text")) {
				if (syncColorChinese(screen.getScreen())) {
					screen.refresh();
				}
			}
		} else if (iid.equals("Size")) {
			float size;
			if (value == null) {
				size = -1.0f;
			} else {
				// A decimal comma is accepted: "1,5" becomes 1.5.
				size = util.parseFloat(value.replace(",", "."));
			}
			cardLayouts.setSize(layoutIndex, direction, side, tmbSlot, size);
		} else if (iid.equals("Padding")) {
			int limit;
			if (value == null) {
				limit = -1;
			} else {
				limit = util.parseInt(value);
			}
			cardLayouts.setLimit(layoutIndex, direction, side, tmbSlot, limit);
		} else if (iid.equals("Transparent")) {
			cardLayouts.clearFlag(layoutIndex, direction, side, tmbSlot, value.equals("YES"));
		} else if (iid.equals("Color Chinese")) {
			// "NO" sets the flag, which matches the inverted reading in valueFor.
			boolean flag = value.equals("NO");
			cardLayouts.setFlag(layoutIndex, direction, side, tmbSlot, flag);
		} else if (iid.equals("Background Color")) {
			ColorValue colorInfo = ColorValue.parse(value);
			cardLayouts.setWeight(layoutIndex, direction, side, colorInfo.toInt());
		}
	}

	/**
	 * Returns an error message, or null to accept the value. Only non-null layout names are
	 * checked: at most 30 characters, with no ':' or '|'.
	 */
	public String validateValue(MenuItem mi, String value) {
		if (mi.getId().equals("Layout Name") && value != null) {
			if (value.length() > 30) {
				return "Layout name cannot be more than 30 characters.";
			} else if (value.indexOf(":") != -1) {
				return "Layout name cannot contain a :";
			} else if (value.indexOf("|") != -1) {
				return "Layout name cannot contain a |";
			}
		}
		return null;
	}
}
