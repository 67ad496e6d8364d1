/*
 * Lets the user pick the card theme for one deck, for all decks or for new decks, and edit, add,
 * reorder, hide, delete, export and import themes and their groups. onCreate reads three
 * positional screen args, chooses currentTheme and registers the sub-screen definitions once in
 * the app-wide settings dictionary. It then builds a header, a table and a footer; rebuildRows
 * turns DeckGroup and Deck lists into ImportTag rows, and buildTableDef renders those rows. Each
 * ScreenActivity it opens calls back through screenHandler into getValue, setValue, validateValue,
 * getOptions and importFiles. Those methods work on editTheme, editGroup and the add and picture
 * fields, so these must be set before a screen opens. Cloud transfers run on background threads
 * and post their results to the main thread through utils.getHandler(), which then finishes or
 * refreshes the screen held in targetScreen.
 */
package com.elrarix.flashcards.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.elrarix.flashcards.activity2.ColorPickerActivity;

import app.base.BaseActivity;
import app.base.DeleteCounter;
import app.base.FooterView;
import app.base.TableListView;

import card.Deck;
import app.card.Deck2;
import card.DeckGroup;

import app.settings.AppSettings;
import app.settings.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import listener.ConfirmListener;
import callbacks.FooterListener;
import listener.ItemListener;
import callback.ResultCallback;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;

import app.cloud.CloudFile;
import app.util.ColorValue;
import data.HttpResponse;
import data.ImportTag;

public class ThemeCardActivity extends BaseActivity {
	
	private final AppUtils utils = AppUtils.getInstance();
	private final AppSettings app = AppSettings.getInstance();

    /**
     * Used as the screen's header; its getInEdit() flag decides whether rows are listed and
     * clicked in edit mode.
     */
    private FooterView header;
    private DeleteCounter footerView;
    private TableListView tableView;

    /**
     * Handed to every sub-screen through setScreenArgs or setItemArgs, so that the values shown
     * and entered there are read from and written to this activity.
     */
    private ItemListener screenHandler;
    /**
     * The sub-screen that started a confirm dialog or a cloud action. Progress is shown on it, and
     * it is refreshed or finished when the action completes. importFiles sets it before each such
     * action.
     */
    private ScreenActivity targetScreen;

	/**
	 * Null when the theme is chosen for new decks; buildTableDef then titles the list "New Decks".
	 */
	private Deck2 deck;
	private boolean allDecks;
	private boolean showHint;
    
	/**
	 * One ImportTag per row of table section 0, in the same order, so a row index is also an index
	 * into this list. Group rows hold a DeckGroup in item and have type 1 when expanded or 0 when
	 * collapsed. Theme rows hold a Deck in subItem and have type 2.
	 */
	ArrayList rows;

	/**
	 * The selected theme. It is null when all decks are being set and the "Card Theme" setting is
	 * "Combination".
	 */
	private Deck currentTheme;
	private DeckGroup editGroup;
	/**
	 * The theme shown on the "Edit Card Theme" screen; getValue, setValue, onConfirm and the cloud
	 * runnables all read it.
	 */
	private Deck editTheme;
	/**
	 * Selects the reduced layout in buildEditScreen; it is set to true only when a tapped theme
	 * has base theme id 2.
	 */
	private boolean simpleMode;
	/**
	 * The source, target group and name for the add screen, prefilled by startAddLayout and
	 * changed by setValue.
	 */
	private Deck addSource;
	private DeckGroup addTargetGroup;
	private String addName;
	/**
	 * Name and bitmaps for the add-picture screen, cleared each time that screen is opened.
	 */
	private String pictureName;
	private Bitmap portraitBitmap;
	private Bitmap landscapeBitmap;
	/**
	 * Created lazily by LoadImportListRunnable. It holds theme names with the "Card Theme " prefix
	 * and the ".txt" suffix removed.
	 */
	ArrayList importList;

    // --------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------- Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the base class sets skipCreate, none of the setup below runs.
        super.onCreate(savedInstanceState);
        if (skipCreate) return;


		// The caller must put a Deck2 (which may be null) and two Booleans at positions 0 to 2.
		// The list is cleared afterwards so that the next screen opened does not see these values.
		// A null Boolean would throw while unboxing.
		deck = (Deck2) utils.getScreenArgs().get(0);
		allDecks = (Boolean)utils.getScreenArgs().get(1);
		showHint = (Boolean)utils.getScreenArgs().get(2);
		utils.getScreenArgs().clear();
        rows = new ArrayList();
        if (allDecks){
        	// With all decks and the "Combination" setting there is no single selected theme, so
        	// no group is bolded or expanded because of a selection.
        	currentTheme = app.getSettingValue(MenuItem.find("Card Theme")).equals("Combination") ? null : Deck.findById(app.getPreferences().getDefaultSettings().getCardThemeId());
        }
        else {
        	// A single deck uses its own theme id; new decks use the id from the default settings.
        	if (deck == null) currentTheme = Deck.findById(app.getPreferences().getDefaultSettings().getCardThemeId());
        	else currentTheme = Deck.findById(deck.getSettings().getCardThemeId());
        }
        
		// item listener
        screenHandler = new ItemListener(){
			// Each callback forwards to a method of this activity. The names do not always match:
			// applyValue goes to setValue, openItem goes to importFiles, getAllDeckValue goes to
			// getSummary and getDeckValue goes to getDeckDefault.
			@Override
			public void applyValue(MenuItem m, String v, ScreenActivity s){ ThemeCardActivity.this.setValue(m,v,s); }
			@Override
			public String validate(MenuItem m, String s){ return ThemeCardActivity.this.validateValue(m, s); }
			@Override
			public String getValue(MenuItem m){ return ThemeCardActivity.this.getValue(m); }
			@Override
			public void applyValueToDeck(MenuItem m, String k, Deck2 d1, Deck2 d2, boolean b){ ThemeCardActivity.this.onDeckSelected(m, k, d1, d2, b); }
			@Override
			public ArrayList getOptions(MenuItem m){ return ThemeCardActivity.this.getOptions(m); }
			@Override
			public void openItem(MenuItem m, ScreenActivity s){ ThemeCardActivity.this.importFiles(m, s); }
			@Override
			public String getAllDeckValue(MenuItem m){ return ThemeCardActivity.this.getSummary(m); }
			@Override
			public String getDeckValue(MenuItem m, Deck2 d1, Deck2 d2){ return ThemeCardActivity.this.getDeckDefault(m, d1, d2); }
	    };
		// The sub-screen definitions are looked up by name later, so they must be registered
		// before any row can be clicked.
		registerScreens();

    	LinearLayout v0 = new LinearLayout(this);
		v0.setOrientation(LinearLayout.VERTICAL);
		int b = (app.dirtyFlag ? 13 : 0);
		// The header title depends on app.applyToAllDecks. The -1 and -2 are LinearLayout's
		// MATCH_PARENT width and WRAP_CONTENT height.
		v0.addView(header = new FooterView(this, app.applyToAllDecks ? "Card Color" : "Card Theme", true, 11, b,
				new ActionCallback() {
			@Override
			public void onAction(int i){ onScreenAction(i); }
		}), -1, -2);
		setTitle(header.getTitle());
		// The header must already exist, because rebuildRows reads its edit state, and rows must
		// be filled before buildTableDef reads them.
		rebuildRows();
		tableView = new TableListView(this, buildTableDef(), false, new RowClickListener(){
			@Override
			public void onRowClick(TableRow r, boolean b){ onRowClicked(r, b); }
		}); 
		tableView.enableLongPress();
		v0.addView(tableView, utils.layoutParams(-1, -2, 1, 0, 0));
		
		// footer
        v0.addView(footerView = new DeleteCounter(this, 2, header, tableView, new FooterListener(){
    		@Override
    		public void onFooterAction(int i){ ThemeCardActivity.this.onFooterAction(i); }
    	}), -1, utils.dpToPx(68));
		
		// These links need the footer, so they come after it has been added.
		header.setFooterEditView(footerView);
		tableView.bindEditors(header, footerView);
		setContentLayout(v0);
    }

    /**
     * Runs when a sub-screen closes. Those screens may have changed the theme setting, renamed,
     * hidden or deleted themes, or reordered groups, so currentTheme, the rows and the table are
     * all rebuilt here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (allDecks){
        	currentTheme = app.getSettingValue(MenuItem.find("Card Theme")).equals("Combination") ? null : Deck.findById(app.getPreferences().getDefaultSettings().getCardThemeId());
        }
        else {
        	if (deck == null) currentTheme = Deck.findById(app.getPreferences().getDefaultSettings().getCardThemeId());
        	else currentTheme = Deck.findById(deck.getSettings().getCardThemeId());
        }
        // The theme edited there is stored.
        if (editTheme != null && editTheme.isChanged()) editTheme.save();
        rebuildRows();
        tableView.setTableDef(buildTableDef());
    }
    
    
    // --------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------- Actions

    private void startExport(){
    	// Export needs a logged-in cloud folder. When there is none, only a message is shown and
    	// loading is not set. targetScreen must already hold the screen on which the progress is
    	// shown.
    	if (!app.getDeckFolder().isLoggedIn()){
   			utils.showMessage(null, "User is not logged in.", 1, null);
    		return;
    	}	
    	
    	app.loading = true;
    	utils.showProgress(targetScreen);
		new Thread(new ExportRunnable()).start();
	}

	/**
	 * This path has no login check. The names it receives come from the list that loadImportList
	 * fetched after its own check.
	 */
	private void startImport(String name){
    	
    	app.loading = true;
    	utils.showProgress(targetScreen);
		new Thread(new ImportRunnable(name)).start();
	}

    /**
     * Accepts a path only if it resolves inside the picture folder. Canonical paths resolve ".."
     * and symbolic links. The trailing separator stops a sibling folder from matching: for a base
     * "/p/pics", the path "/p/pics2/a.png" gives no match, while "/p/pics/a.png" matches. An
     * IOException returns false, so the caller skips that file.
     */
    private static boolean isInPictureFolder(String path){
    	try {
    		String base = new File(Deck.getPictureFolder()).getCanonicalPath();
    		String target = new File(path).getCanonicalPath();
    		if (!base.endsWith(File.separator)) base = base + File.separator;
    		return target.startsWith(base);
    	}
    	catch (IOException e){
    		return false;
    	}
    }

    /**
     * Fetches the cloud file list on a thread; showImportList or onImportDone then runs on the
     * main thread to end the progress display.
     */
    private void loadImportList(){
    	if (!app.getDeckFolder().isLoggedIn()){
   			utils.showMessage(null, "User is not logged in.", 1, null);
    		return;
    	}	
    	
    	app.loading = true;
    	utils.showProgress(targetScreen);
		new Thread(new LoadImportListRunnable()).start();
	}
    
    
    // --------------------------------------------------------------------------------------------
	// -------------------------------------------------------------------------------- Utilities

	private void registerScreens(){
		// screen definitions are registered only once
		HashMap dict = app.getSettingItems(); 
		// All definitions are added in one pass, so the presence of the first key shows that every
		// other definition is already in the shared dictionary.
		if (dict.containsKey("Edit Card Theme"))
			return;
		
		// Registered empty; buildEditScreen refills it from editTheme before each opening.
		ScreenDef s1 = new ScreenDef("Edit Card Theme", "Edit Card Theme", null, null, "Back");
		dict.put(s1.getName(), s1);
		
		s1 = new ScreenDef("Theme Background", "Background", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		// The first argument of addItem and addFullItem is the index of the section to add to,
		// counted in the order of the addSection calls.
		s1.addFullItem(0, "Background Picture", "Picture", "Value 1", "List", 0, null, null, null, false, 0, "Add/Edit Button - BG Picture");
		s1.addItem(0, "Background Color", null, "Value 1 Color", "Color Picker w Alpha");
		s1.addItem(0, "Background Effect", "Effect", "Value 1", "List");
		// Strength and opacity values entered here are checked by validateValue against the range
		// 0 to 100, through their " Strength" and " Opacity" suffixes.
		s1.addFullItem(0, "Background Effect Strength", "Effect Strength", "Value 1", "Edit", 5, null, null, null, false, 0, null);
		s1.addSection("", null);
		s1.addItem(1, "Top Icon Color", null, "Value 1", "List");
		s1.addFullItem(1, "Top Icon Opacity", null, "Value 1", "Edit", 5, null, null, null, false, 0, null);
		s1.addItem(1, "Bottom Icon Color", null, "Value 1", "List");
		s1.addFullItem(1, "Bottom Icon Opacity", null, "Value 1", "Edit", 5, null, null, null, false, 0, null);
		s1.addItem(1, "Bottom Text Color", null, "Value 1 Color", "Color Picker w Alpha");
		s1.addItem(1, "Bottom Text Background", null, "Value 1 Color", "Color Picker w Alpha");
		
		s1 = new ScreenDef("Theme Card Colors", "Card Colors", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addItem(0, "All Card Color", null, "Button L w Arrow", null);
		s1.addSection("", null);		 
		// Produces the keys "Side 1 Color" to "Side 5 Color". getValue and setValue read the digit
		// at character 5, so "Side 3 Color" maps to side index 2.
		for (int i = 0; i < 5; i++)
			s1.addItem(1, String.format(Locale.US, "Side %d Color", i + 1), null, "Value 1 Color", "Color Picker w Alpha");
		s1.addSection("", null);		 
		s1.addFullItem(2, "Card Picture", "Picture", "Value 1", "List", 0, null, null, null, false, 0, "Add/Edit Button - Card Picture");
		s1.addItem(2, "Card Effect", "Effect", "Value 1", "List");
		s1.addFullItem(2, "Card Effect Strength", "Effect Strength", "Value 1", "Edit", 5, null, null, null, false, 0, null);
		s1.addSection("", null);		 
		s1.addFullItem(3, "Shadow Strength", null, "Value 1", "Edit", 5, null, null, null, false, 0, null);

		// The simple variants use "Color Picker" in place of "Color Picker w Alpha" and leave out
		// the picture, effect and shadow rows. They are used when simpleMode is true.
		s1 = new ScreenDef("Theme Card Colors Simple", "Card Colors", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addItem(0, "All Card Color", null, "Button L w Arrow", null);
		s1.addSection("", null);		 
		for (int i = 0; i < 5; i++)
			s1.addItem(1, String.format(Locale.US, "Side %d Color", i + 1), null, "Value 1 Color", "Color Picker");
		
		s1 = new ScreenDef("Theme Text Colors", "Text Colors", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addItem(0, "All Text Color", null, "Button L w Arrow", null);
		s1.addSection("", null);		 
		for (int i = 0; i < 5; i++)
			s1.addItem(1, String.format(Locale.US, "Side %d Text", i + 1), null, "Value 1 Color", "Color Picker w Alpha");

		s1 = new ScreenDef("Theme Text Colors Simple", "Text Colors", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addItem(0, "All Text Color", null, "Button L w Arrow", null);
		s1.addSection("", null);		 
		for (int i = 0; i < 5; i++)
			s1.addItem(1, String.format(Locale.US, "Side %d Text", i + 1), null, "Value 1 Color", "Color Picker");

		// Reads and writes addSource, addTargetGroup and addName through getValue and setValue.
		// "Add Create" runs the creation in importFiles.
		s1 = new ScreenDef("Add Card Theme", null, null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addItem(0, "Add Source", "Source", "Value 1", "List");
		s1.addSection("", null);		 
		s1.addFullItem(1, "Add Target Group", "Group", "Value 1", "List", 0, null, null, null, false, 0, "Add Button - Group");
		s1.addFullItem(1, "Add Name", "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
		s1.addSection("", null);		 
		s1.addItem(2, "Add Create", "Create", "Button", null);
		
		// System groups get a read-only name and no delete row; user groups get the editable
		// version below.
		s1 = new ScreenDef("Edit Card Theme Group", "Group", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addItem(0, "Edit Group - Name", "Name", "Value 1 No Edit", null);
		s1.addSection("", "\n");		 
		s1.addItem(1, "Group Hidden", "Hidden", "Bool", null);

		s1 = new ScreenDef("Edit User Card Theme Group", "Group", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, null);
		s1.addFullItem(0, "Edit Group - Name", "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
		s1.addSection("", "\n");		 
		s1.addItem(1, "Group Hidden", "Hidden", "Bool", null);
		s1.addItem(1, "Edit Group - Delete", "Delete", "Button", null);

		// importFiles enforces the footer rule: adding with both bitmaps null shows a message
		// instead.
		s1 = new ScreenDef("Card Theme Add Picture", "Add Picture", null, null, "Back");
		dict.put(s1.getName(), s1);
		s1.addSection(null, "At least one required.");
		s1.addItem(0, "Portrait", null, "Value 1", "Image Picker");
		s1.addItem(0, "Landscape", null, "Value 1", "Image Picker");
		s1.addSection("", null);		 
		s1.addFullItem(1, "Add Picture - Name", "Name", "Value 1", "Edit", 1, null, null, null, false, 0, null);
		s1.addSection("", null);		 
		s1.addItem(2, "Add Picture - Add", "Add", "Button", null);
		
		// This screen and the import screen are filled in later, by importFiles and
		// showImportList, just before they are opened.
		s1 = new ScreenDef("Card Theme Delete Picture", "Delete Picture", null, null, "Back");
		dict.put(s1.getName(), s1);

		s1 = new ScreenDef("Card Theme Import", "Import Card Theme", null, null, "Back");
		dict.put(s1.getName(), s1);
	}
	
	/**
	 * Clears and refills the shared "Edit Card Theme" definition from editTheme and simpleMode, so
	 * both must be set before the call. setValue calls it again when Card Style changes, because
	 * the Card Colors row depends on the style. The variable i tracks the index of the section
	 * most recently added.
	 */
	private void buildEditScreen(){
		Deck t0 = editTheme;
		ScreenDef s1 = (ScreenDef) app.getSettingItems().get("Edit Card Theme");
		s1.clear();
		s1.addSection(null, null);
		int i = s1.getSections().size() - 1;
		// System themes show only a read-only full name; user themes show their group and an
		// editable name.
		if (!t0.isUserTheme())
			s1.addItem(i, "Full Name", "Name", "Value 1 No Edit", null);
		else {
			s1.addItem(i, "Group", null, "Value 1 No Edit", null);
			s1.addFullItem(i, "Name", null, "Value 1", "Edit", 1, null, null, null, false, 0, null); 
		}
		if (!simpleMode){
			s1.addSection("", null);
			i = s1.getSections().size() - 1;
			s1.addItem(i, "Card Style", null, "Value 1", "List");
			s1.addItem(i, "Background", null, "Value 1 Color", "Screen: Theme Background");
			// Style 0, shown as "Clear" by getValue, has no Card Colors row.
			if (t0.getCardStyle() != 0)
				s1.addItem(i, "Card Colors", null, "Value 1 Color", "Screen: Theme Card Colors");
			s1.addItem(i, "Text Colors", null, "Value 1 Color", "Screen: Theme Text Colors");
		}
		else {
			// In simple mode the background color is picked directly, without alpha, and card and
			// text colors use the simple sub-screens.
			s1.addSection("", "\n");
			i = s1.getSections().size() - 1;
			s1.addItem(i, "Background Color", null, "Value 1 Color", "Color Picker");
			s1.addItem(i, "Card Colors", null, "Value 1 Color", "Screen: Theme Card Colors Simple");
			s1.addItem(i, "Text Colors", null, "Value 1 Color", "Screen: Theme Text Colors Simple");
		}
		// Simple mode leaves out reset, cloud export and import, hiding and deleting.
		if (!simpleMode){
			s1.addSection("", null);
			s1.addItem(s1.getSections().size() - 1, "Reset to Default", null, "Button", null);
			s1.addSection("", null);
			i = s1.getSections().size() - 1;
			s1.addItem(i, "Export to Dropbox", null, "Button", null);
			s1.addItem(i, "Import from Dropbox", null, "Button", null);
			s1.addSection("", null);
			s1.addItem(s1.getSections().size() - 1, "Hidden", null, "Bool", null);
			if (t0.isUserTheme())
				s1.addItem(s1.getSections().size() - 1, "Edit Theme - Delete", "Delete", "Button", null);
		}
	}

	/**
	 * Outside edit mode, a group is listed if it is not hidden and has a visible theme, or if it
	 * holds currentTheme. A group is expanded when it holds currentTheme, or always in edit mode.
	 * Expanded groups list their visible themes and also currentTheme even when it is hidden. For
	 * example, a hidden group holding the current theme is still listed and expanded.
	 */
	private void rebuildRows(){
    	rows.clear();
        boolean inEdit = header.getInEdit();
		for (DeckGroup group: (ArrayList<DeckGroup>) DeckGroup.getGroups()){
    		// For a hidden group the inner loop is skipped, so hasVisible stays false.
    		boolean hasVisible = false; 
    		if (!group.isHidden())
	    		for (Deck theme: (ArrayList<Deck>) group.getThemes())
	    			if (!theme.isHidden()) hasVisible = true;
    		boolean select = (currentTheme != null && group == currentTheme.getGroup()) || inEdit;
    		if (!inEdit)
    			if (!hasVisible && (currentTheme == null || group != currentTheme.getGroup())) continue;

    		// Type 1 marks an expanded group and type 0 a collapsed one. onRowClicked uses this
    		// type to decide what a tap on the group selects.
    		ImportTag groupRow = new ImportTag(group.getName(), group, null, select ? 1 : 0, 0);
    		// When app.applyToAllDecks is set, group rows are left out and only the theme rows of
    		// expanded groups appear.
    		if (!app.applyToAllDecks) rows.add(groupRow);

	    	if (select){
	    		for (Deck theme: (ArrayList<Deck>) group.getThemes()){
	    			if (!theme.isHidden() || inEdit || theme == currentTheme)
	    				rows.add(new ImportTag(theme.getName(), null, theme, 2, 0));
	    		}
	    	}
    	}
    }
	
	/**
	 * Moves one row, then renumbers from 1 in the new row order. A group move renumbers only group
	 * rows and re-sorts DeckGroup.getGroups(). A theme move renumbers only themes in the moved theme's
	 * group and re-sorts that group's list. For example, with groups A, B, C, moving C to the top
	 * gives C=1, A=2, B=3.
	 */
	private void moveRow(int index, int newIndex){
    	if (index == newIndex) return;
    	ImportTag sd0 = (ImportTag) rows.get(index);
    	// rebuildRows fills exactly one of item and subItem, so one of these two values is null.
    	DeckGroup movedGroup = (DeckGroup) sd0.item;
    	Deck movedTheme = (Deck) sd0.subItem;
		rows.remove(index);
		rows.add(newIndex, sd0);
		// renumber the order of the groups, or of the themes in the moved theme's group
        if (movedGroup != null){
	        // The counter advances only on group rows, so theme rows between groups do not affect
	        // the numbering.
	        int cnt = 1;
	        for (ImportTag sd1: (ArrayList<ImportTag>) rows){
	        	DeckGroup group = (DeckGroup) sd1.item;
	        	if (group != null){ group.setOrder(cnt); cnt++; }
		    }
	        // The shared group list is re-sorted by the new order so that rebuildRows lists the
	        // groups in that order.
	        DeckGroup.sort(DeckGroup.getGroups());
		}
        else {
	        // Only themes in the moved theme's own group are renumbered and saved; themes in other
	        // groups keep their order.
	        DeckGroup group = movedTheme.getGroup();
	        int cnt = 1;
	        for (ImportTag sd1: (ArrayList<ImportTag>) rows){
	        	Deck theme = (Deck) sd1.subItem;
	        	if (theme != null && theme.getGroup() == group){ theme.setOrder(cnt); theme.save(); cnt++; }
		    }
	        Deck.sort(group.getThemes());
    	}
    	// The rows are recreated from the sorted lists, replacing the manual remove and insert
    	// above.
    	rebuildRows();
    	tableView.setTableDef(buildTableDef());
	}

	/**
	 * Prefills the add screen from the selected theme, or from Deck.getDefault() when none is
	 * selected. The suggested name is the first free "<base> n" in the target group, counting from
	 * n = 2.
	 */
	private void startAddLayout(){
		addSource = currentTheme;
		if (addSource == null) addSource = Deck.getDefault();
		addTargetGroup = addSource.getGroup();
		addName = addSource.getName();
		// When the last character parses to a positive number, it and any trailing space are
		// dropped. For example, "Blue 2" gives the base "Blue", and the loop then tries "Blue 2",
		// "Blue 3" and so on.
		int i = utils.parseInt(addName.substring(addName.length() - 1));
		if (i > 0) addName = addName.substring(0, addName.length() - 1).trim();
		// find a free name by appending a number
		String check;
		// This loop ends only when findTheme returns null for a candidate name.
		for (int n = 2; true; n++){ 
			check = addName + " " + n;
			if (addTargetGroup.findTheme(check) == null) break;
		}
		addName = check;
		ScreenDef s1 = (ScreenDef)app.getSettingItems().get("Add Card Theme");
		utils.setScreenArgs(s1, screenHandler);
		utils.openScreen(this, ScreenActivity.class);
	}

	/**
	 * The screen passed in must already be registered and filled.
	 */
	private void startEditLayout(ScreenDef s1){
		utils.setScreenArgs(s1, screenHandler);
		utils.openScreen(this, ScreenActivity.class);
	}
	
	/**
	 * Section 0 lists rows in the same order, so a row index there is also an index into rows.
	 * When not in edit mode, a second section shows a screenshot of the current theme. When
	 * showHint and app.dirtyFlag are both set, a third section holds the "By Deck" row.
	 */
	private TableDef buildTableDef(){
    	TableDef t1 = new TableDef();
    	// No section header is shown in edit mode. Otherwise the header is "All Decks", "Deck:
    	// <name>" or "New Decks", depending on allDecks and deck.
    	t1.addSection(null, !header.getInEdit() ? (allDecks ? utils.localize("All Decks") : (deck != null ? String.format(Locale.US, "%s: %s", utils.localize("Deck"), deck.getName()) : utils.localize("New Decks"))) : null);
    	for (ImportTag sd0: (ArrayList<ImportTag>) rows){
    		DeckGroup group = (DeckGroup) sd0.item;
    		Deck theme = (Deck) sd0.subItem;
    		int deckType = sd0.type;
    		// Theme rows are indented with leading spaces and are 14 tall; group rows use the
    		// group's display name and are 27 tall.
    		String name = (deckType == 2 ? String.format(Locale.US, "       %s", theme.getListName()) : group.getDisplayName());
    		// A row is bolded (state 1) if it is the expanded group holding currentTheme or the
    		// current theme itself. Only the current theme row gets the check mark.
    		boolean bold = (deckType == 1 && group != null && currentTheme != null && group == currentTheme.getGroup()) || (deckType == 2 && theme == currentTheme); 
    		int h = (deckType == 2 ? 14 : 27);
    		boolean check = (deckType == 2 && theme == currentTheme);
    		TableRow r = t1.addRow(t1.getSections().size() - 1, h, name, null, null, null, 0, false, true, check, true, false, false, null);
    		if (bold) r.setState(1);
    		if (deckType == 2) r.isChild = true;
    	}
    	if (!header.getInEdit()){
    		// Looks up a drawable named "x_theme" followed by the base theme id. getIdentifier
    		// returns 0 when no such drawable exists, and the section then gets no screenshot.
    		int id = (currentTheme == null ? 0 : app.getApplication().getResources().getIdentifier("x_theme" + currentTheme.getBaseThemeId(), "drawable", app.getApplication().getApplicationInfo().packageName));
			t1.addSection(null, id != 0 ? "screenshot:" + id : null);
	    	// The hint section is section 2, which onRowClicked treats as the per-deck list row.
	    	if (showHint && app.dirtyFlag){
	    		t1.addSection("", utils.localize("Long-press a theme to edit."));
	    		t1.addRow(t1.getSections().size() - 1, 0, "By Deck", null, "", null, true, true, null);
	    	}
    	}
    	return t1;
    }
	
	/**
	 * Handles header action codes: 2 opens the add screen, and 3 and 4 rebuild the list. Because
	 * rebuildRows and buildTableDef read header.getInEdit(), the rebuild picks up the header's
	 * current edit state. Other codes are ignored.
	 */
	private void onScreenAction(int i){
		switch (i){
	    case 2: {
	    	startAddLayout();
	    	break; }
	    case 3: 
	    case 4: {
	    	rebuildRows();
	    	tableView.setTableDef(buildTableDef());
	    	break; }
	    }
	}
	
	/**
	 * Footer actions have no effect on this screen.
	 */
	private void onFooterAction(int i){
	}
	
    /**
     * Section 0 rows map to rows by index. Section 2 is the hint row. Other sections are not
     * handled.
     */
    private void onRowClicked(TableRow row, boolean isLongPress){
    	int section = row.getSection();
    	int rowNum = row.getRowIndex();

    	if (section == 0){
	        // select clicked
	        ImportTag sd0 = (ImportTag) rows.get(rowNum);
	        DeckGroup group = (DeckGroup) sd0.item;
	        Deck theme = (Deck) sd0.subItem;
	        int deckType = sd0.type;
	        
	        // A long press opens the full editor only for a theme row outside edit mode; long
	        // presses on group rows or in edit mode do nothing.
	        if (isLongPress){
	        	if (deckType == 2 && !header.getInEdit()){
	        		// edit theme layout
					editTheme = theme;
					simpleMode = false;
					buildEditScreen();
			        ScreenDef s1 = (ScreenDef) app.getSettingItems().get("Edit Card Theme");
			        utils.setScreenArgs(s1, screenHandler);
			        utils.openScreen(this, ScreenActivity.class);
	        	}
	        	return;
	        }
	        
	    	if (header.getInEdit()){
	    		// During a reorder, the row first picked up is moved to the position that was
	    		// tapped.
	    		if (tableView.getInReorder()) moveRow(tableView.getInitalSelectedReorderTableRow().getRowIndex(), rowNum);
	    		else { 
	    			// A group row opens the user or the system group screen, depending on
	    			// isUserGroup.
	    			if (group != null){
        				// edit group layout
	    				editGroup = group;
	    				startEditLayout(editGroup.isUserGroup() ? (ScreenDef) app.getSettingItems().get("Edit User Card Theme Group") : 
	    					(ScreenDef) app.getSettingItems().get("Edit Card Theme Group")); 
	    			}
	    			else {
	    				// edit theme layout
						editTheme = theme;
						simpleMode = false;
						buildEditScreen();
				        ScreenDef s1 = (ScreenDef) app.getSettingItems().get("Edit Card Theme");
				        utils.setScreenArgs(s1, screenHandler);
				        utils.openScreen(this, ScreenActivity.class);
	    			}	    			
	    		}
	    	}
	    	else {
	    		// A type 1 row is already expanded, so its tap keeps the selection. A collapsed
	    		// type 0 group selects its first theme. Outside edit mode a collapsed group is
	    		// listed only when it has a visible theme, so its theme list is not empty.
	    		Deck select = currentTheme;
	    		if (deckType == 1) select = currentTheme;
	    		else if (deckType == 2) select = theme;
	    		else select = (Deck) group.getThemes().get(0);
	    		// Only a real change is stored and redrawn. The setting is applied to the shown
	    		// deck, or to all decks, through app.applySetting.
	    		if (select != currentTheme){
	        		currentTheme = select;
	        		app.applySetting(MenuItem.find("Card Theme"), "" + currentTheme.getId(), deck, null, allDecks);
	    			rebuildRows();
	    			tableView.setTableDef(buildTableDef());
	    		}
	    		// Tapping a theme with base theme id 2 also opens its editor in simple mode.
	    		if (deckType == 2 && currentTheme.getBaseThemeId() == 2){
	    			// simple theme layout
    				editTheme = currentTheme;
    				simpleMode = true;
    				buildEditScreen();
	    	        ScreenDef s2 = (ScreenDef) app.getSettingItems().get("Edit Card Theme");
			        utils.setScreenArgs(s2, screenHandler);
			        utils.openScreen(this, ScreenActivity.class);
	    		}
	    	}
    	}
    	else if (section == 2){
	        // card theme of each deck
	        MenuItem m3 = new MenuItem("Card Theme", null, "Value 1", "List All Deck", null, null); 
		    utils.setItemArgs(m3, 3, null, null, app.getSettingsGroup());
		    utils.openScreen(this, ScreenActivity.class);
    	}
    }

	/**
	 * Dispatches on the title or message of the dialog that was confirmed, and acts only on button
	 * 1. targetScreen must be the screen that opened the dialog.
	 */
	private void onConfirm(String title, String message, int buttonNum){
		if (title != null && title.equals("Reset?") && buttonNum == 1){
			// Does nothing when the theme is neither customised nor changed. A user theme is
			// restored to its original settings; a system theme gets the defaults for its base
			// theme id.
			if (editTheme.getCustomSettings() != null || editTheme.isChanged()){
				String n = editTheme.isUserTheme() ? editTheme.getOriginalSettings() : Deck.getDefaultSettings(editTheme.getBaseThemeId());
				editTheme.applySettings(n);
				editTheme.save();
			}
    		targetScreen.refresh();
    		utils.showMessage(null, "Done.", 1, null);
		}
		else if (message != null && message.equals("Delete theme?") && buttonNum == 1){
			// Every deck listed by Deck2.collectDecks, and the new-deck default, that uses the
			// deleted theme's id is switched to the theme looked up here before the theme is
			// removed.
			Deck t2 = Deck.findByQualifiedName("");
			for (Deck2 listedDeck: (ArrayList<Deck2>) Deck2.collectDecks(app.getAllDecks(), true, false, true)){
				if (listedDeck.getSettings().getCardThemeId() == editTheme.getId())
					listedDeck.getSettings().setCardThemeId(t2.getId());
			}
			if (app.getPreferences().getDefaultSettings().getCardThemeId() == editTheme.getId())
				app.getPreferences().getDefaultSettings().setCardThemeId(t2.getId());
			// The editor screen is closed because editTheme is now null and its rows would no
			// longer have a theme to read.
			editTheme.getGroup().removeTheme(editTheme);
			editTheme = null;
			targetScreen.finish();
		}
		else if (title != null && title.equals("Export?") && buttonNum == 1){
    		startExport();
		}
	}		
	
	/**
	 * Runs on the main thread after ExportRunnable. It clears the progress display and
	 * app.loading, then reports either the cloud path of the file or the error.
	 */
	private void onExportDone(String fileName, String error){
		utils.hideProgress();
		app.loading = false;
		if (error == null) utils.showMessage(null, "Export done:\n" + app.getRootPath2() + "_Themes/\n" + fileName, 1, null);
    	else utils.showMessage("Export Error", error, 1, null);
	}	

	/**
	 * On success the screen in targetScreen, the import list, is closed; on error it stays open
	 * and the message is shown.
	 */
	private void onImportDone(String error){
		utils.hideProgress();
		app.loading = false;
		if (error != null) utils.showMessage("Import Error", error, 1, null);
    	else targetScreen.finish();
	}	
	
	private void showImportList(){
	    utils.hideProgress();
		app.loading = false;
	    // An empty list shows a message and opens no screen.
	    if (importList.size() == 0)
		    utils.showMessage(null, "Nothing found to import.", 1, null);
	    else {
    	    ScreenDef s0 = (ScreenDef)app.getSettingItems().get("Card Theme Import");
    	    s0.clear();
    	    s0.addSection(null, null);
    	    // Each item's tag holds the bare theme name, which importFiles passes on to
    	    // startImport.
    	    for (String s: (ArrayList<String>)importList)
    	    	s0.addFullItem(0, "Import File Selected", s, "Button L", null, 0, null, null, null, false, 0, s);
			utils.setScreenArgs(s0, screenHandler);
	        utils.openScreen(this, ScreenActivity.class);
		}
	}
    
    // --------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------- ImportExportRunnable

    private class ExportRunnable implements Runnable {
    	/**
    	 * Runs off the main thread. It uploads editTheme's export text as "_Themes/Card Theme
    	 * <qualified name>.txt" and then, if needed, the theme's picture files. The result goes
    	 * back to onExportDone through the handler.
    	 */
    	@Override
    	public void run(){
    		final String name = String.format(Locale.US, "Card Theme %s.txt", editTheme.getQualifiedName());
    		String cloudId = editTheme.getExportText();
    		String error = app.getDeckFolder().uploadText(cloudId, "_Themes/" + name, null, false);
    		// Pictures are uploaded only when the background or card picture value starts with "*
    		// ", and only if the text upload succeeded.
    		if (error == null && (
    				(editTheme.getBackgroundPicture() != null && editTheme.getBackgroundPicture().startsWith("* ")) || (editTheme.getCardPicture() != null && editTheme.getCardPicture().startsWith("* ")))){
    			// export image files
    			HttpResponse response = app.getDeckFolder().listFolder("_Themes/");
    			for (String n: (ArrayList<String>) editTheme.getPictureFiles()){
    				String path = Deck.getPictureFolder() + n;
    				// Files that resolve outside the picture folder are skipped, and so are empty
    				// or missing local files.
    				if (!isInPictureFolder(path)) continue;
    				long size = utils.fileSize(path);
    				if (size > 0){
	    				CloudFile cf = null;
	    				if (response.files != null){
			    			for (CloudFile o: (ArrayList<CloudFile>) response.files)
			    				if (o.name.equals(n)) cf = o;
	    				}
	    				// A cloud file with the same name and size counts as already uploaded.
	    				// After the first failed upload, error is set and no further files are
	    				// sent.
	    				if (cf != null && cf.size == size) continue;
			    		if (error == null)
			    			error = app.getDeckFolder().uploadFile(path, "_Themes/" + n, null);
    				}
    			}
    		}
    		// Copied into final locals so that the posted Runnable can read them on the main
    		// thread.
    		final String resultError = error;
        	utils.getHandler().post(new Runnable(){
        		@Override
        		public void run(){ onExportDone(name, resultError); }
        	});
    	}
    }
    
    private class ImportRunnable implements Runnable {
    	String themeName;
    	public ImportRunnable(String s){ themeName = s; }
    	@Override
    	public void run(){
    		// Uses the same naming scheme as ExportRunnable, so the name "Ocean" reads
    		// "_Themes/Card Theme Ocean.txt".
    		String path = "_Themes/Card Theme " + themeName + ".txt";
    		HttpResponse response = app.getDeckFolder().downloadText(path, null);
    		final String error = response.error;
        	if (error == null){
        		// The downloaded text replaces editTheme's settings, and restoreName is then
        		// called on user themes.
        		editTheme.importText(response.body);
        		if (editTheme.isUserTheme()) editTheme.restoreName();
    			// compare image files
    			response = app.getDeckFolder().listFolder("_Themes/");
    			for (String n: (ArrayList<String>) editTheme.getPictureFiles()){
    				String nameLocalFP = Deck.getPictureFolder() + n;
    				if (!isInPictureFolder(nameLocalFP)) continue;
    				long size = utils.fileSize(nameLocalFP);
    				CloudFile cf = null;
    				if (response.files != null){
		    			for (CloudFile o: (ArrayList<CloudFile>) response.files)
		    				if (o.name.equals(n)) cf = o;
    				}
		    		if (cf == null || cf.size != size) app.getDeckFolder().downloadFile("_Themes/" + n, null, nameLocalFP);
    			}
        	}
        	// Runs onImportDone on the main thread whether the download succeeded or failed.
        	utils.getHandler().post(new Runnable(){
        		@Override
        		public void run(){ onImportDone(error); }
        	});
    	}
    }

    /**
     * Runs off the main thread and fills importList, which showImportList reads after the post.
     */
    private class LoadImportListRunnable implements Runnable {
    	@Override
    	public void run(){
    		if (importList == null) importList = new ArrayList();
    		else importList.clear();
    		// Only files named "Card Theme <name>.txt" are kept. Removing 4 characters and then
    		// the first 11 turns "Card Theme Ocean.txt" into "Ocean".
    		HttpResponse response = app.getDeckFolder().listFolder("_Themes/");
    		final String listError = response.error;
        	if (response.error == null){
        		for (CloudFile cf: (ArrayList<CloudFile>) response.files)
        			if (cf.name.startsWith("Card Theme ") && cf.name.endsWith(".txt"))
        				importList.add(cf.name.substring(0, cf.name.length() - 4).substring(11));
        	}
        	// On a listing error, onImportDone shows the message and leaves targetScreen open.
        	utils.getHandler().post(new Runnable(){
        		@Override
        		public void run(){
        			if (listError == null) showImportList();
        			else onImportDone(listError);
        		}
        	});
    	}
    }
    
    // --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------- ScreenActivity

    // From ItemListener interface
    
    public String getSummary(MenuItem m){ return null; }
    /**
     * These ItemListener callbacks return null or do nothing, because no screen opened with
     * screenHandler uses them.
     */
    public String getDeckDefault(MenuItem m, Deck2 d, Deck2 d2){ return null; }
    
    public void onDeckSelected(MenuItem m, String summary, Deck2 defaultDeck, Deck2 selectedDeck, boolean allDecks){
    }
    
	/**
	 * Turns a screen item key into its display text. Numeric codes map to the same labels that
	 * setValue parses and getOptions offers. The add, group and picture keys do not touch t0, so
	 * they work while editTheme is null.
	 */
	public String getValue(MenuItem m){
    	Deck t0 = editTheme;
    	String fieldName = m.getKey();
    	if (fieldName.equals("Full Name")) return t0.getFullName();
    	if (fieldName.equals("Name")) return t0.getName();
    	if (fieldName.equals("Group")) return t0.getGroup().getName();
    	// Codes 1 to 5 map to named styles, and any other value shows "Clear", which setValue
    	// stores as 0. For example, style 4 shows "Fuzzy".
    	if (fieldName.equals("Card Style")) return t0.getCardStyle() == 1 ? "Clear (Square)" : (t0.getCardStyle() == 2 ? "Rounded" : 
    			(t0.getCardStyle() == 3 ? "Square" : (t0.getCardStyle() == 4 ? "Fuzzy" : 
    			(t0.getCardStyle() == 5 ? "Full" : "Clear"))));
    	if (fieldName.equals("Top Icon Color")) return Deck.iconColorName(t0.getTopIconColor()); 
    	if (fieldName.equals("Top Icon Opacity")) return "" + t0.getTopIconOpacity(); 
    	if (fieldName.equals("Bottom Icon Color")) return Deck.iconColorName(t0.getBottomIconColor()); 
    	if (fieldName.equals("Bottom Icon Opacity")) return "" + t0.getBottomIconOpacity(); 
    	if (fieldName.equals("Background Picture")) return t0.getBackgroundPicture() != null ? t0.getBackgroundPicture() : "None"; 
    	if (fieldName.equals("Background Effect")) return t0.getBackgroundEffect() == 1 ? "Linear Black to Clear" : (t0.getBackgroundEffect() == 2 ? 
    			"Radial White to Clear" : "None"); 
    	if (fieldName.equals("Background Effect Strength")) return "" + t0.getBackgroundEffectStrength(); 
    	if (fieldName.equals("Card Picture")) return t0.getCardPicture() != null ? t0.getCardPicture() : "None"; 
    	if (fieldName.equals("Card Effect")) return t0.getCardEffect() == 1 ? "Linear Black to Clear" : (t0.getCardEffect() == 2 ? 
    			"Radial White to Clear" : "None"); 
    	if (fieldName.equals("Card Effect Strength")) return "" + t0.getCardEffectStrength(); 
    	if (fieldName.equals("Shadow Strength")) return "" + t0.getShadowStrength(); 
    	if (fieldName.equals("Add Source")) return addSource.getQualifiedName(); 
    	if (fieldName.equals("Add Target Group")) return addTargetGroup.getName(); 
    	if (fieldName.equals("Add Name")) return addName; 
    	if (fieldName.equals("Add Group Name")) return ""; 
    	if (fieldName.equals("Edit Group - Name")) return editGroup.getName(); 
    	if (fieldName.equals("Add Picture - Name")) return pictureName; 
    	if (fieldName.equals("Hidden")) return t0.isHidden() ? "YES" : "NO";
    	if (fieldName.equals("Group Hidden")) return editGroup.isHidden() ? "YES" : "NO";
    	// The "Background" summary row and the "Background Color" row both show the same
    	// background color.
    	if (fieldName.equals("Background")) return t0.getBackgroundColor().toText();
    	if (fieldName.equals("Background Color")) return t0.getBackgroundColor().toText();
    	if (fieldName.equals("Bottom Text Color")) return t0.getBottomTextColor().toText();
    	if (fieldName.equals("Bottom Text Background")) return t0.getBottomTextBackground().toText();
    	// The "Text Colors" and "Card Colors" summary rows show the color of side 1, which is
    	// index 0.
    	if (fieldName.equals("Text Colors")) return t0.getTextColor(0).toText();
    	if (fieldName.equals("Card Colors")) return t0.getCardColor(0).toText();
    	if (fieldName.equals("Card Color")) return t0.getCardColor(0).toText();
    	if (fieldName.startsWith("Side ")){
    		// The single digit at character 5 of "Side n ..." gives side n, stored at index n - 1.
    		int sideNum = utils.parseInt(fieldName.substring(5, 6));
    		if (fieldName.endsWith("Text"))
    			return t0.getTextColor(sideNum - 1).toText();
    		else return t0.getCardColor(sideNum - 1).toText();
    	}
    	// The picker rows show only whether a bitmap has been chosen.
    	if (fieldName.equals("Portrait")) return portraitBitmap != null ? "(picture)" : ""; 
    	if (fieldName.equals("Landscape")) return landscapeBitmap != null ? "(picture)" : ""; 
    	return null;
    }
    
    /**
     * Writes a value entered on a sub-screen back to editTheme, editGroup or the add and picture
     * fields. Label strings are turned back into the codes that getValue displays, and unknown
     * labels fall back to 0.
     */
    public void setValue(MenuItem m, String value, ScreenActivity s){
    	String fieldName = m.getKey();
    	// A null name leaves the current name unchanged. The same applies to the other name fields
    	// below.
    	if (fieldName.equals("Name"))
    		{ if (value != null) editTheme.setName(value); }
    	else if (fieldName.equals("Card Style"))
    		{ editTheme.setCardStyle(value.equals("Clear (Square)") ? 1 : (value.equals("Rounded") ? 2 :
    			(value.equals("Square") ? 3 : (value.equals("Fuzzy") ? 4 :
    			(value.equals("Full") ? 5 : 0))))); buildEditScreen(); }
    	else if (fieldName.equals("Top Icon Color")) editTheme.setTopIconColor(Deck.parseIconColor(value)); 
    	else if (fieldName.equals("Top Icon Opacity")) editTheme.setTopIconOpacity(utils.parseInt(value)); 
    	else if (fieldName.equals("Bottom Icon Color")) editTheme.setBottomIconColor(Deck.parseIconColor(value)); 
    	else if (fieldName.equals("Bottom Icon Opacity")) editTheme.setBottomIconOpacity(utils.parseInt(value)); 
    	else if (fieldName.equals("Background Picture")) editTheme.setBackgroundPicture(value.equals("None") ? null : value); 
    	else if (fieldName.equals("Background Effect")) editTheme.setBackgroundEffect(value.equals("Linear Black to Clear") ? 1 : 
    		(value.equals("Radial White to Clear") ? 2 : 0)); 
    	else if (fieldName.equals("Background Effect Strength")) editTheme.setBackgroundEffectStrength(utils.parseInt(value)); 
    	else if (fieldName.equals("Card Picture")) editTheme.setCardPicture(value.equals("None") ? null : value); 
    	else if (fieldName.equals("Card Effect")) editTheme.setCardEffect(value.equals("Linear Black to Clear") ? 1 : 
    		(value.equals("Radial White to Clear") ? 2 : 0)); 
    	else if (fieldName.equals("Card Effect Strength")) editTheme.setCardEffectStrength(utils.parseInt(value)); 
    	else if (fieldName.equals("Shadow Strength")) editTheme.setShadowStrength(utils.parseInt(value)); 
    	else if (fieldName.equals("Add Source")) addSource = Deck.findByQualifiedName(value); 
    	else if (fieldName.equals("Add Target Group")) addTargetGroup = DeckGroup.find(value); 
    	else if (fieldName.equals("Add Name"))
    		{ if (value != null) addName = value; }
    	else if (fieldName.equals("Add Group Name"))
			{ if (value != null && DeckGroup.find(value) == null){ DeckGroup.create(value, true, DeckGroup.getGroups()); } }
    	else if (fieldName.equals("Edit Group - Name"))
			{ if (value != null) editGroup.setName(value); }
    	else if (fieldName.equals("Add Picture - Name"))
			{ if (value != null) pictureName = value; }
		else if (fieldName.equals("Hidden")) editTheme.setHidden(value.equals("YES"));
		else if (fieldName.equals("Group Hidden")) editGroup.setHidden(value.equals("YES"));
		else if (fieldName.equals("Background Color")) editTheme.setBackgroundColor(ColorValue.parse(value));
		else if (fieldName.equals("Bottom Text Background")) editTheme.setBottomTextBackground(ColorValue.parse(value));
		else if (fieldName.equals("Bottom Text Color")) editTheme.setBottomTextColor(ColorValue.parse(value));
		else if (fieldName.startsWith("Side ")){
    		// Uses the same side parsing as getValue: "Side 2 Text" sets text color index 1.
    		int sideNum = utils.parseInt(fieldName.substring(5, 6));
    		if (fieldName.endsWith("Text"))
    			editTheme.setTextColor(ColorValue.parse(value), sideNum - 1);
    		else editTheme.setCardColor(ColorValue.parse(value), sideNum - 1);
    	}
		else if (fieldName.equals("Portrait") || fieldName.equals("Landscape")){
	        // For the image pickers, the item's tag holds the picker's result Intent.
	        Intent result = (Intent)m.getTag();
	        Point screenSize = Deck.getScreenSize();
	        // The bitmap is loaded within a square whose side is the longer screen side, so that
	        // it can later be scaled to either orientation.
	        int bigSide = utils.max(screenSize.x, screenSize.y);
	        Bitmap resultBitmap = null;
	        Uri imageUri = result.getData();
	        if (imageUri != null) resultBitmap = utils.loadBitmap(getContentResolver(), imageUri, bigSide, bigSide);
		    // When the load fails, the bitmap chosen earlier is kept.
		    if (resultBitmap != null){
		    	if (fieldName.equals("Portrait")) portraitBitmap = resultBitmap;
		    	else landscapeBitmap = resultBitmap;
		    }
		}
    }
    
    /**
     * The number ranges are applied by key suffix, so any key ending in " Opacity" or " Strength"
     * must be between 0 and 100.
     */
    public String validateValue(MenuItem m, String value){
    	// returns an error message, or null if the value is valid
    	String fieldName = m.getKey();
    	if (fieldName.endsWith(" Opacity") || fieldName.endsWith(" Strength")){
    		int v = utils.parseInt(value);
    		// For example, "150" for "Top Icon Opacity" returns this message.
    		if (v < 0 || v > 100) return "Please enter a number between 0 and 100.";
    	}
    	else if (fieldName.equals("Shadow Strength")){
    		int v = utils.parseInt(value);
    		if (v < 0 || v > 100) return "Please enter a number between 0 and 100.";
    	}
    	else if (fieldName.endsWith(" Offset")){
    		// Offsets may be negative; margins may not.
    		int v = utils.parseInt(value);
    		if (v < -50 || v > 50) return "Please enter a number between -50 and 50.";
    	}
    	else if (fieldName.endsWith(" Margin")){
    		int v = utils.parseInt(value);
    		if (v < 0 || v > 100) return "Please enter a number between 0 and 100.";
    	}
    	else if (fieldName.equals("Add Group Name"))
    		{ if (value != null && DeckGroup.find(value) != null) return "A group with this name already exists."; }
    	return null;
    }
    
    /**
     * Supplies the choices for list items. The labels must match the strings that setValue
     * compares against, or they fall back to code 0.
     */
    public ArrayList getOptions(MenuItem m){
    	String fieldName = m.getKey();
    	if (fieldName.equals("Card Style")) 
    		return utils.stringList("Clear", "Clear (Square)", "Rounded", "Square", "Fuzzy", "Full");
    	if (fieldName.equals("Top Icon Color")) 
    		return utils.stringList("White", "Black", "White with Shadow", "Black with Shadow");
    	if (fieldName.equals("Bottom Icon Color")) 
    		return utils.stringList("White", "Black", "White with Shadow", "Black with Shadow");
    	if (fieldName.equals("Bottom Text Color")) 
    		return utils.stringList("White", "Black", "White with Shadow", "Black with Shadow");
    	// Both picture lists offer "None", the built-in picture names and the names returned by
    	// Deck.getPictureNames(true).
    	if (fieldName.endsWith("Picture")){
    		ArrayList<String> s1 = new ArrayList();
    		s1.addAll(utils.stringList("None", "Paper", "Sky", "Sky 2", "Wood", "Chalkboard", "Green Leaf"));
    		s1.addAll(Deck.getPictureNames(true));
    		return s1;
    	}
    	if (fieldName.endsWith("Effect")) 
    		return utils.stringList("None", "Linear Black to Clear", "Radial White to Clear");
    	// Lists every theme, hidden ones included, by qualified name, because setValue looks the
    	// source up with Deck.findByQualifiedName.
    	if (fieldName.equals("Add Source")){
			ArrayList<String> deckList = new ArrayList();
    		for (DeckGroup group: (ArrayList<DeckGroup>) DeckGroup.getGroups()){
	    		for (Deck theme: (ArrayList<Deck>) group.getThemes())
	   				deckList.add(theme.getQualifiedName());
	    	}
    		return deckList;
    	}
    	// The names listed here are the ones that setValue resolves with DeckGroup.find.
    	if (fieldName.equals("Add Target Group")){
    		ArrayList<String> groupNames = new ArrayList();
	    	for (DeckGroup group: (ArrayList<DeckGroup>) DeckGroup.getGroups())
	    		groupNames.add(group.getName());
	    	return groupNames;
    	}
    	return null;
    }
    
    /**
     * Handles buttons and other items that start an action, chosen by item key. Actions that need
     * a confirmation or cloud work first store the calling screen in targetScreen so that the
     * result can refresh or close it.
     */
    public void importFiles(MenuItem m, ScreenActivity s){
    	String fieldName = m.getKey();
		// Opens the color picker with the side 1 color as the start value; onColorPicked then
		// applies the picked color to all five sides.
		if (fieldName.equals("All Text Color")){
			ColorValue cur = editTheme.getTextColor(0);
			ResultCallback cb = new ResultCallback(){ @Override public void onResult(Object obj, Object item){ onColorPicked((ColorValue)obj, (MenuItem) item); }};
			utils.setColorArgs(cur, true, m, cb);
		  	utils.openScreen(this, ColorPickerActivity.class);
		}
		else if (fieldName.equals("All Card Color")){
			ColorValue cur = editTheme.getCardColor(0);
			ResultCallback cb = new ResultCallback(){ @Override public void onResult(Object obj, Object item){ onColorPicked((ColorValue)obj, (MenuItem) item); }};
			utils.setColorArgs(cur, true, m, cb);
		  	utils.openScreen(this, ColorPickerActivity.class);
		}
    	else if (fieldName.equals("Reset to Default")){
    		targetScreen = s;
	    	ConfirmListener confirmListener = new ConfirmListener(){
	    		@Override
	    		public void onConfirm(String title, String message, int buttonNum){
	    			ThemeCardActivity.this.onConfirm(title, message, buttonNum);
	    		}};
    		utils.showMessage("Reset?", "Reset this theme to default settings?", 2, confirmListener);
		}
    	else if (fieldName.equals("Add Create")){
        	// The new theme must have a name that is not already used in the target group.
        	if (addName == null) utils.showMessage(null, "Please enter a theme name.", 1, null);
        	else if (addTargetGroup.findTheme(addName) != null) utils.showMessage(null, "Name already exists.", 1, null);
        	else {
        		// The new theme starts from the source theme's settings text and becomes the
        		// selected theme. After the add screen closes, onRestart redraws the list.
        		currentTheme = addTargetGroup.addTheme(addName, addSource.getSettingsText(), true, -1);
        		app.applySetting(MenuItem.find("Card Theme"), "" + currentTheme.getId(), deck, null, allDecks);
	    		s.finish();
        	}
		}
    	else if (fieldName.equals("Edit Group - Delete")){
			// Only user groups with no themes can be deleted.
			if (!editGroup.isUserGroup())
	    		utils.showMessage(null, "Can't delete system group.", 1, null);
			else if (editGroup.getThemes().size() != 0)
	    		utils.showMessage(null, "Can't delete a non-empty group.", 1, null);
			else {
				DeckGroup.delete(editGroup, DeckGroup.getGroups());
				editGroup = null;
	    		s.finish();
			}
		}
    	else if (fieldName.equals("Edit Theme - Delete")){
			// System themes cannot be deleted. For user themes, onConfirm matches on the dialog's
			// message "Delete theme?", because the dialog has no title.
			if (!editTheme.isUserTheme())
	    		utils.showMessage(null, "Can't delete system theme.", 1, null);
			else {
		    	ConfirmListener confirmListener = new ConfirmListener(){
		    		@Override
		    		public void onConfirm(String title, String message, int buttonNum){
		    			ThemeCardActivity.this.onConfirm(title, message, buttonNum);
		    		}};
		    	targetScreen = s;
	    		utils.showMessage(null, "Delete theme?", 2, confirmListener);
			}
		}
    	else if (fieldName.equals("Add Button - Group")){
			// Opens a single edit field whose value goes through validateValue and setValue. It
			// creates the group only when the name is not already used.
			MenuItem m2 = new MenuItem("Add Group Name", "Group Name", null, "Edit", 1, null, null, null, false, 0, null);
			utils.setItemArgs(m2, 0, null, null, screenHandler);
            utils.openScreen(this, ScreenActivity.class);
		}
    	else if (fieldName.equals("Add Button - BG Picture") || fieldName.equals("Add Button - Card Picture")){
    		// The picture fields are cleared so that the add screen does not show an earlier pick.
    		pictureName = "";
    		portraitBitmap = null;
    		landscapeBitmap = null;
    		ScreenDef s1 = (ScreenDef) app.getSettingItems().get("Card Theme Add Picture");
	        utils.setScreenArgs(s1, screenHandler);
	        utils.openScreen(this, ScreenActivity.class);
		}
    	else if (fieldName.equals("Edit Button - BG Picture") || fieldName.equals("Edit Button - Card Picture")){
			// Rebuilds the delete list from the picture names; each item's tag is the picture
			// name.
			ScreenDef s1 = (ScreenDef)app.getSettingItems().get("Card Theme Delete Picture");
			s1.clear();
		    s1.addSection(null, null);
		    for (String n: (ArrayList<String>) Deck.getPictureNames(true))
		    	s1.addFullItem(0, "Delete Picture Selected", n, "Button L", null, 0, null, null, null, false, 0, n);
	        utils.setScreenArgs(s1, screenHandler);
	        utils.openScreen(this, ScreenActivity.class);
		}
    	else if (fieldName.equals("Delete Picture Selected")){
			// Deletes both stored variants of the picture, the true and the false file names,
			// which are the same two files that savePicture writes.
			String name = Deck.getPictureFileName((String) m.getTag(), true);
			utils.deleteFile(Deck.getPictureFolder() + name);
			name = Deck.getPictureFileName((String) m.getTag(), false);
			utils.deleteFile(Deck.getPictureFolder() + name);
	        s.finish();
		}
    	else if (fieldName.equals("Add Picture - Add")){
    		// At least one bitmap and a non-empty name are required before anything is saved.
    		if (portraitBitmap == null && landscapeBitmap == null)
    			utils.showMessage(null, "Please select at least one picture.", 1, null);
    		else if (pictureName == null || pictureName.length() == 0)
    			utils.showMessage(null, "Please enter a picture name.", 1, null);
    		else {
				String path = Deck.getPictureFolder(); 
				if (!utils.fileExists(path)) utils.createFolder(path);
    			Point screenSize = Deck.getScreenSize();
    			// the landscape picture is stored with width and height swapped
    		    Bitmap b = portraitBitmap != null ? portraitBitmap : landscapeBitmap;
    			// Bitmaps are scaled only when their size differs from the target size.
    			if (b.getWidth() != screenSize.x || b.getHeight() != screenSize.y)
    				b = Bitmap.createScaledBitmap(b, screenSize.x, screenSize.y, false);
    		    Deck.savePicture(b, pictureName, true);
    		    Bitmap b2 = landscapeBitmap != null ? landscapeBitmap : portraitBitmap;
    			if (b2.getWidth() != screenSize.y || b2.getHeight() != screenSize.x)
    				b2 = Bitmap.createScaledBitmap(b2, screenSize.y, screenSize.x, false);
    		    Deck.savePicture(b2, pictureName, false);
    		    s.finish();
    		}
		}
    	else if (fieldName.equals("Export to Dropbox")){
    		// After confirmation, onConfirm matches the "Export?" title and calls startExport.
    		targetScreen = s;
	    	ConfirmListener confirmListener = new ConfirmListener(){
	    		@Override
	    		public void onConfirm(String title, String message, int buttonNum){
	    			ThemeCardActivity.this.onConfirm(title, message, buttonNum);
	    		}};
    		utils.showMessage("Export?", "Export card theme settings to Dropbox?", 2, confirmListener);
    	}
    	else if (fieldName.equals("Import from Dropbox")){
    		// The import list screen opens only after the cloud listing finishes.
    		targetScreen = s;
    		loadImportList();
    	}
    	else if (fieldName.equals("Import File Selected")){
    		// The tag holds the bare theme name set by showImportList.
    		targetScreen = s;
    		startImport((String)m.getTag());
    	}
    }
    
    /**
     * Runs as the ColorPickerActivity result callback and applies one color to all five sides of
     * editTheme.
     */
    private void onColorPicked(ColorValue cv, MenuItem m){
		String fieldName = m.getKey();
		if (fieldName.equals("All Text Color")){
			for (int i = 0; i < 5; i++) editTheme.setTextColor(cv, i);
		}
		if (fieldName.equals("All Card Color")){
			for (int i = 0; i < 5; i++) editTheme.setCardColor(cv, i);
		}
	}
}
