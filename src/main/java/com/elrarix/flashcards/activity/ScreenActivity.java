/*
 * Shows one settings page, which is a grouped table of menu items, a single-choice list, a text
 * editor for one value, or a per-deck picker; screenType (0 to 3) picks which. Each launch reads
 * its inputs from util's argument list, which util.putArgs fills just before util.launchActivity,
 * so a row that drills down starts a new ScreenActivity with fresh arguments. Reads and writes go
 * through the ItemListener passed in, and mode chooses between plain values, all-deck values and
 * one deck's value. Footer presses, row taps and keyboard shortcuts all arrive at handleAction or
 * onRowClick. refreshTable rebuilds the table when the page is returned to.
 */
package com.elrarix.flashcards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.card.DeckUtil;
import app.settings.AppSettings;
import app.settings.AppUtils;

import com.elrarix.flashcards.activity2.ColorPickerActivity;
import com.elrarix.flashcards.activity2.HelpActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;
import com.elrarix.flashcardslite.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import listener.ConfirmListener;
import listener.ItemListener;
import callback.ResultCallback;

import model.MenuGroup;
import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.util.ColorValue;

public class ScreenActivity extends BaseActivity {
	private final AppUtils util = AppUtils.getInstance();
	private final AppSettings app = AppSettings.getInstance();

	/**
	 * Set only by screens whose name starts with "Global Options", so other code can reach that
	 * page's setModeTitle or refresh; nothing here clears it.
	 */
	public static ScreenActivity instance;

	private MenuItem item;
	/**
	 * 0 reads and writes the plain value; 1 and 4 work on all decks; 2 and 5 use the given
	 * rootDeck and subDeck; 3 shows the deck picker; 6 labels the value as the one for new decks.
	 */
	private int mode;
	private Deck2 rootDeck;
	private Deck2 subDeck;
	private ItemListener deckHandler;
	private ScreenDef screen;
	/**
	 * 0 is the grouped screen table, 1 the option list, 2 the text editor and 3 the deck picker;
	 * onCreate fixes it, and every click and action is routed by it.
	 */
	private int screenType;

	/**
	 * Holds the options shown in the list's first section, so onRowClick can map a row index back
	 * to its option name.
	 */
	private ArrayList sideNames;
	private LinearLayout contentLayout;
	private EditText editText;
	/**
	 * Set when the auto-correct screen is opened, so onRestart reapplies the editor's input type
	 * from preferences that may have changed.
	 */
	private boolean autoCorrectOpened;
	/**
	 * True only for side fields of a Chinese-mode deck; in that case saves happen only after an
	 * edit, and the footer gets a different right button.
	 */
	private boolean watchText;
	/**
	 * The text watcher sets this on any change, and it is cleared after the editor loads its
	 * value, so it means the user typed since the last load.
	 */
	private boolean textEdited;
	/**
	 * Records that Tab was used, which lets the done action show the keyboard shortcut tip.
	 */
	private boolean tabPressed;
	/**
	 * Item key kept between launching the image picker and onActivityResult, which builds the
	 * result item under this key.
	 */
	private String pendingImageKey;

	private boolean trySave() {
		return saveItem(false);
	}

	/**
	 * Returns true when the value was stored, or needs no storing, and the caller may close; false
	 * keeps the screen open. With isAutoSave set, validation errors are dropped silently instead
	 * of shown.
	 */
	private boolean saveItem(boolean isAutoSave) {
		// Surrounding whitespace and every tab are removed, since Tab is a side-navigation key; an
		// all-blank entry becomes null before validation.
		String newValue = editText.getText().toString().trim().replace("\t", "");
		if (newValue.equals("")) newValue = null;

		String errorMessage = deckHandler.validate(item, newValue);
		if (errorMessage != null) {
			if (!isAutoSave) {
				util.showMessage(null, errorMessage, 1, null);
			}
			return false;
		}

		// Maximum Interval never saves directly. It asks whether to cap existing cards and returns
		// false, so the caller stays open until onUpdateConfirm applies the value and finishes. In
		// mode 2 an unchanged value skips the dialog and counts as saved.
		if (item.getKey().equals("Maximum Interval")) {
			if (mode == 2 && DeckUtil.findOptionDeck(rootDeck, subDeck, "Maximum Interval").getOptions().getMaxInterval() == util.parseInt(newValue)) return true;
			ConfirmListener listener = (typeId, buttonText, buttonIndex) -> onUpdateConfirm(typeId, buttonText, buttonIndex);
			util.showMessage("Update Existing Cards?", "Update intervals that are over the new limit?", 3, listener);
			return  false;
		}
		// Mode 0 writes the plain value; the other modes write to decks, and the last argument is
		// true for the all-deck modes 1 and 4.
		if (mode == 0) {
			deckHandler.applyValue(item, newValue, this);
		} else {
			deckHandler.applyValueToDeck(item, newValue, rootDeck, subDeck, mode == 1 || mode == 4);
		}
		return true;
	}

	/**
	 * Renames side titles only on the text editor of a Chinese-mode deck. A six-character "Side N"
	 * maps N = 1, 2, 3 to Chinese, Pinyin and Definition, and any other digit to Part of Speech;
	 * for example "Side 2" gives sideNum 1 and so "Pinyin". Other names pass through unchanged.
	 */
	private String toSideLabel(String name) {
		if (screenType == 2 && name != null && app.getCurrentDeck() != null && app.getCurrentDeck().chineseMode) {
			if (name.startsWith("Side ") && name.length() == 6) {
				int sideNum = util.parseInt(name.substring(name.length() - 1)) - 1;
				if (sideNum == 0) name = "Chinese";
				else if (sideNum == 1) name = "Pinyin";
				else if (sideNum == 2) name = "Definition";
				else name = "Part of Speech";
			}
		}
		return name;
	}

	/**
	 * Answer to the Maximum Interval dialog. The value is read again from the editor and applied
	 * under "Maximum Interval *" when button index 1 was chosen, otherwise under the plain key;
	 * the screen closes whichever button was pressed.
	 */
	private void onUpdateConfirm(String typeId, String buttonText, int buttonIndex) {
		if (typeId.equals("Update Existing Cards?")) {
			String newValue = editText.getText().toString().trim().replace("\t", "");
			int v1 = util.parseInt(newValue);
			deckHandler.applyValueToDeck(MenuItem.find(buttonIndex == 1 ? "Maximum Interval *" : "Maximum Interval"),"" + v1, rootDeck, subDeck, mode == 1 || mode == 4);
			finish();
		}
	}

	/**
	 * Dispatches an action code from the footer, the keyboard listener or openHelp; codes not
	 * matched here do nothing.
	 */
	private void handleAction(int actionType) {
		if (actionType == 1) {
			deckHandler.openItem(MenuItem.find("_Settings_"), this);
		}
		else if (actionType == 2) {
			// The item's extra holds a string key; removing "/Edit" here, or "Add/" below, gives
			// the key of the item the handler opens.
			String key = ((String)item.getExtra()).replace("/Edit", "");
			MenuItem editItem = new MenuItem(key, null, null, null, null, null);
			deckHandler.openItem(editItem, this);
		}
		else if (actionType == 3) {
			String key = ((String)item.getExtra()).replace("Add/", "");
			MenuItem addItem = new MenuItem(key, null, null, null, null, null);
			deckHandler.openItem(addItem, this);
			footer.refresh();
		}
		else if (actionType == 11) {
			// Auto-save runs only when watched text has changed, and errors stay silent because
			// saveItem is called with isAutoSave.
			if (watchText && textEdited) {
				saveItem(true);
			}
		}
		else if (actionType == 7) {
			if (trySave()) finish();
		}
		else if (actionType == 20) {
			deckHandler.openItem(MenuItem.find("_NoActionSave_"), this);
		}
		else if (actionType == 16 || actionType == 17) {
			// Unwatched fields always save before moving to another side; watched ones save only
			// when edited. A failed save keeps the current side.
			if (!watchText || (watchText && textEdited)) {
				if (!trySave()) return;
			}
			boolean isShort = app.getCurrentDeck().chineseMode;
			// The last character of the key is taken as the side number, so keys are expected to
			// look like "Side 3".
			int currentSide = util.parseInt(item.getKey().substring(item.getKey().length() - 1));
			int sideNum;
			// Sides wrap around: Chinese-mode decks have three and the others five. Forward from 5
			// gives 1, and back from 1 gives 5, or 3 in Chinese mode.
			if (currentSide < (isShort ? 3 : 5)) sideNum = currentSide + 1; else sideNum = 1;
			if (actionType == 17) {
				if (currentSide > 1) sideNum = currentSide - 1; else sideNum = isShort ? 3 : 5;
			}
			// The editor is rebuilt in place for the new side instead of launching a new screen.
			// Its Button subtype and extra come from the lookup text for that side, whose index is
			// zero-based.
			item = new MenuItem("Side " + sideNum, null, null, "Edit", null, null);
			MenuItem lookupItem = new MenuItem("Lookup Text in Edit", null, null, null , 0, null, null, null, false, 0, sideNum - 1);
			String buttonText = deckHandler.getValue(lookupItem);
			item.setSubType(buttonText != null ? "Button" : null);
			item.setExtra(buttonText);
			buildEditor();
			footer.setTitle(toSideLabel(item.getTitle()), true);
			textEdited = false;
			// The soft keyboard is requested for the newly created EditText, since buildEditor
			// replaced the old one.
			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
		else if (actionType == 18) {
			// With dirtyFlag set after Tab was used, the first done shows the shortcut tip once
			// and does not save; the next done saves and closes.
			if (app.dirtyFlag && tabPressed && !app.bluetoothMsgShown) {
				util.showMessage("Tip", "Shortcuts are available when editing text with bluetooth keyboards:\n\ntab = next side\nshift+tab = previous side\ncontrol/alt + p = previous side\ncontrol/alt + d = done + new card.", 1, null);
				app.bluetoothMsgShown = true;
			}
			else if (trySave()) finish();
		}
		else if (actionType == 10) {
			String helpTag;
			// On a grouped screen the help tag comes from whichever footer button starts with
			// "Help: ", checking the left one first; substring(6) drops that six-character prefix.
			// Other screens use the item's help text, if it has any.
			if (screenType == 0) {
				if (screen.getLeftButton() != null && screen.getLeftButton().startsWith("Help: ")) {
					helpTag = screen.getLeftButton().substring(6);
				}
				else helpTag = screen.getRightButton().substring(6);
				util.putArgs(helpTag);
				util.openActivity(this, HelpActivity.class);
			}
			else if (item.getHelp() != null) {
				util.putArgs(item.getHelp());
				util.openActivity(this, HelpActivity.class);
			}

		}
		else if (actionType == 8) {
			// Done on the Definitions screen opens the handler's "Define Modal Done" item; other
			// screens ignore this code.
			if (screenType == 0 && screen.getName() == "Definitions") {
				MenuItem dmd = new MenuItem("Define Modal Done", null, null, null, 0, null, null, null, false, 0, null);
				deckHandler.openItem(dmd, this);
			}
		}
	}

	/**
	 * The Done key on single-line fields saves and closes when the save succeeds; returning false
	 * lets the default editor handling continue.
	 */
	private boolean onEditorDone(TextView v, int actionId, KeyEvent event) {
		if (trySave()) finish();
		return false;
	}

	/**
	 * Called back from the color picker with the chosen color and the item it edits; the color is
	 * stored in its text form.
	 */
	private void applyColor(ColorValue cv, MenuItem item) {
		deckHandler.applyValue(item, cv.toText(), this);
	}

	private void openHelp() {
		handleAction(10);
	}

	/**
	 * Routes a table tap by screenType, using the row's section and row index; openFlag tells
	 * Bool-style rows whether the tap should open the item instead of toggling it.
	 */
	private void onRowClick(TableRow row, boolean openFlag) {
		int groupId = row.getSectionIndex();
		int rowId = row.getRowIndex();
		if (screenType == 0) {
			MenuItem item = (MenuItem) row.getTag();
			String type = item.getType();
			String vv = item.getEditor();
			// An editor of "Screen: name" opens that named screen definition as a new grouped
			// page; substring(8) removes the prefix.
			if (vv != null && vv.startsWith("Screen: ")) {
				String settingsScreenName = vv.substring(8);
				ScreenDef s = (ScreenDef)app.getSettingItems().get(settingsScreenName);
				util.putArgs(s, deckHandler);
				util.launchActivity(this, ScreenActivity.class);
			}
			else if (type.equals("Bool")) {
				// Bool rows store YES or NO from the row's checked state, or open the item when
				// openFlag is set; "Bool w Right Tap" behaves the same way.
				if (!openFlag) deckHandler.applyValue(item, row.isChecked() ? "YES" : "NO", this);
				else deckHandler.openItem(item, this);
			}
			else if (type.equals("Definition")) {
				deckHandler.applyValue(item, row.isChecked() ? "YES" : "NO", this);
			}
			else if (type.equals("Bool w Right Tap")) {
				if (openFlag) deckHandler.openItem(item, this);
				else deckHandler.applyValue(item, row.isChecked() ? "YES" : "NO", this);
			}
			else if (type.equals("List Item")) {
				// A List Item writes its own key into the item named after its group and carries
				// its extra along, so one choice in the group becomes the group's value.
				MenuGroup group = (MenuGroup)screen.getGroups().get(groupId);
				MenuItem gitem = MenuItem.find(group.getName());
				gitem.setExtra(item.getExtra());
				deckHandler.applyValue(gitem, item.getKey(), this);
			}
			else if (type.startsWith("Button") && !util.getType(vv).equals("List") || vv.equals("Callback")) {
				deckHandler.openItem(item, this);
			}
			else if (vv.startsWith("Color Picker")) {
				// The picker receives the current color, whether alpha is editable (an editor
				// ending in "w Alpha"), the item, and a callback that stores the result through
				// applyColor.
				ColorValue cv = ColorValue.parse(deckHandler.getValue(item), true);
				boolean edit = item.getEditor().endsWith("w Alpha");
				ResultCallback callback = (color, target) -> { applyColor((ColorValue) color, (MenuItem) target); };
				util.putArgs(cv, edit, item, callback);
				util.launchActivity(this, ColorPickerActivity.class);
			}
			else if (vv.equals("Image Picker")) {
				// Request code 2 is matched in onActivityResult, which reads pendingImageKey.
				pendingImageKey = item.getKey();
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("image/*");
				startActivityForResult(i, 2);
			}
			else {
				Deck2 pdeck = null;
				Deck2 cdeck = null;
				int dmode = 0;
				// The remaining items open a single-value screen. Editors ending in "All Deck" use
				// mode 1; "Current Deck" uses mode 2, with the current deck as rootDeck and the
				// parent deck as subDeck; anything else uses mode 0.
				if (vv.endsWith("All Deck")) {
					dmode = 1;
				}
				else if (vv.endsWith("Current Deck")) {
					dmode = 2;
					cdeck = app.getCurrentDeck();
					pdeck = app.getParentDeck();
				}
				util.putArgs(item, dmode, cdeck, pdeck, deckHandler);
				util.launchActivity(this, ScreenActivity.class);
			}
		}
		else if (screenType == 1) {
			if (groupId == 0) {
				// Section 0 lists the options; the row index picks the name from sideNames, which
				// fillSideList filled in the same order.
				String name = (String)sideNames.get(rowId);
				if (mode == 0) {
					deckHandler.applyValue(item, name, this);
				}
				else {
					deckHandler.applyValueToDeck(item, name, rootDeck, subDeck, mode == 1 || mode == 4);
				}
				// Only Card Order rebuilds the table after a choice; other options leave the rows
				// as they were.
				if (item.getKey().equals("Card Order")) refreshTable();
			}
			else if (groupId == 1 && mode == 0 && item.getSubType() != null) {
				MenuItem imgItem = (MenuItem)item.getExtra();
				deckHandler.applyValue(imgItem, row.isChecked() ? "YES" : "NO", this);
			}
			else if (groupId == 1) {
				util.putArgs(item, 3, null, null, deckHandler);
				util.launchActivity(this, ScreenActivity.class);
			}
			else if (groupId == 2) {
				if (item.getSubType().equals("Value 1")) {
					MenuItem imgItem = (MenuItem)item.getExtra();
					util.putArgs(imgItem, 2, app.getCurrentDeck(), app.getParentDeck(), deckHandler);
					util.launchActivity(this, ScreenActivity.class);
				}
				else {
					MenuItem imgItem = MenuItem.find(item.getSubType());
					deckHandler.openItem(imgItem, this);
				}
			}
		}
		else if (screenType == 2) {
			// An empty field skips saving; a non-empty one must save first, and when that save
			// fails the tap is ignored.
			if (editText.getText().toString().length() == 0 || trySave()) {
				if (mode == 0 && item.getSubType() != null) {
					if (item.getSubType().equals("Bool")) {
						MenuItem imgItem = (MenuItem)item.getExtra();
						deckHandler.applyValue(imgItem, row.isChecked() ? "YES" : "NO", this);
					}
					else if (item.getSubType().equals("Button") && item.getKey().startsWith("Side ")) {
						deckHandler.openItem(item, this);
					}
				}
				else {
					util.putArgs(item, 3, null, null, deckHandler);
					util.launchActivity(this, ScreenActivity.class);
				}
			}
		}
		else if (screenType == 3) {
			// Sections map to modes: the All Decks row gives 4, a deck or layout row gives 5 with
			// its deck taken from the tag, and New Decks gives 6 with no deck.
			int deckMode = groupId + 4;
			Deck2 ldeck = null;
			if (groupId == 1) ldeck = (Deck2)row.getTag();
			if (item.getKey().equals("Card Theme")) {
				// Card Theme goes to the theme screen instead, flagged true for the All Decks row.
				util.putArgs(ldeck, groupId == 0 ? true : false, false);
				util.launchActivity(this, ThemeCardActivity.class);
			}
			else {
				// A layout (kind 7) passes its owning deck as rootDeck and itself as subDeck; a
				// plain deck is passed as both.
				Deck2 cdeck = ldeck == null ? null : (ldeck.getKind() == 7 ? ldeck.getOwner() : ldeck);
				util.putArgs(item, deckMode, cdeck, ldeck, deckHandler);
				util.launchActivity(this, ScreenActivity.class);
			}
		}
	}

	/**
	 * Rebuilds contentLayout for the current item: a fresh EditText, an optional icon overlay, an
	 * optional table of related rows and an optional notice. handleAction calls it again when
	 * switching sides, so every listener is attached to the new EditText each time.
	 */
	private void buildEditor() {
		contentLayout.removeAllViews();

		editText = new EditText(this);
		editText.setGravity(Gravity.TOP);
		editText.setClickable(false);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, util.px(30));
		editText.setTextColor(AppSettings.getInstance().getPreferences().getTheme().getTextColor());
		editText.setPadding(util.px(20), util.px(15), util.px(20), util.px(15));
		editText.requestFocus();

		// Format 0 is a multi-line text field; any other format is single-line with a Done action.
		int ltype = item.getFormat();

		if (ltype != 0) {
			editText.setSingleLine();
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setOnEditorActionListener((v, actionId, event) -> { return onEditorDone(v, actionId, event); });
		}

		// Keyboard shortcuts exist only on six-character side keys.
		if (item.getKey().startsWith("Side ") && item.getKey().length() == 6) {
			editText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Hardware keyboard shortcuts, handled once per key press
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
							(event.getRepeatCount() == 0)) {
						// Tab is noted before dispatch, so the later done action can show the
						// shortcut tip.
						if (keyCode == KeyEvent.KEYCODE_TAB) {
							tabPressed = true;
						}
						if (keyCode == KeyEvent.KEYCODE_TAB && !event.isShiftPressed()) {
							handleAction(16);
							return true;
						}
						else if (keyCode == KeyEvent.KEYCODE_TAB && event.isShiftPressed()) {
							handleAction(17);
							return true;
						}
						else if (keyCode == KeyEvent.KEYCODE_P && (event.isAltPressed() || event.isCtrlPressed())) {
							handleAction(17);
							return true;
						}
						else if (keyCode == KeyEvent.KEYCODE_D && (event.isAltPressed() || event.isCtrlPressed())) {
							app.imageWidth = 1;
							handleAction(18);
							return true;
						}
					}
					return false;
				}
			});
		}

		if (ltype == 0) {
			editText.setVerticalScrollBarEnabled(true);
			// Multi-line input follows the auto-correct and auto-capitalize preferences; without
			// auto-correct, suggestions are turned off.
			if (app.getPreferences().isAutoCorrect() && app.getPreferences().isAutoCapitalize()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			}
			else if (app.getPreferences().isAutoCorrect()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			}
			else if (app.getPreferences().isAutoCapitalize()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			editText.setSingleLine(false);
			if (item.getKey().startsWith("Side ") && item.getKey().length() == 6 && app.getCurrentDeck() != null && app.getCurrentDeck().chineseMode && item.getKey().equals("Side 2")) {
				editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
		}
		else if (ltype == 1) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		}
		else if (ltype == 2) {
			editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		else if (ltype == 3) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		}
		else if (ltype == 4) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		else  if (ltype == 5) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		// The watcher is attached before the value is loaded, which is why textEdited is reset
		// after setText below.
		if (watchText) {
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable editable) {
					textEdited = true;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
		}

		// On API level 16 the field gets a software layer through reflection; any failure is
		// ignored.
		if (app.getApiLevel() == 16) {
			try {
				Method meth = View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
				meth.invoke(editText, View.LAYER_TYPE_SOFTWARE, new Paint());
			}
			catch (Exception e) { }
		}

		StateListDrawable stateListDrawable = new StateListDrawable();
		// An empty state set matches every state, so the edit color shows whether or not the field
		// is focused.
		stateListDrawable.addState(new int [] {}, new ColorDrawable(app.getPreferences().getTheme().getEditColor()));
		editText.setBackgroundDrawable(stateListDrawable);

		// Format-0 side fields get a gear icon over the field that opens the auto-correct
		// settings, when dirtyFlag is set and the current deck allows auto-correct. Other items
		// with help get a help icon if help is shown, and the rest add the field alone.
		if (item.getKey().startsWith("Side ") && item.getKey().length() == 6 && ltype == 0 && app.dirtyFlag && !app.getCurrentDeck().noAutoCorrect) {
			RelativeLayout editLayout = new RelativeLayout(this);
			editLayout.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			View kv = util.newIconView(this, R.drawable.general_gear_gray_40, 10, 10, 10, 10, 0, 0);
			kv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openAutoCorrect();
				}
			});
			editLayout.addView(kv, util.newGravityParams(80, 80, 11, 0, 12, 0));
			contentLayout.addView(editLayout, util.newLayoutParams(-1, -2, 1, 0, 0));
		}
		else if (item.getHelp() != null && app.getPreferences().showHelp()) {
			RelativeLayout editLayout = new RelativeLayout(this);
			editLayout.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			View kv = util.newIconView(this, R.drawable.general_help_gray, 24, 24, 24, 24, 0, 0);
			kv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openHelp();
				}
			});
			editLayout.addView(kv, util.newGravityParams(80, 80, 11, 0, 12, 0));
			contentLayout.addView(editLayout, util.newLayoutParams(-1, -2, 1, 0, 0));
		}
		else {
			contentLayout.addView(editText, util.newLayoutParams(-1, -2, 1, 0, 0));
		}

		String editItemValue;
		// The initial text follows mode: the plain value, one deck's value, or the all-deck value,
		// where "Multi" appears as an empty field.
		if (mode == 0) {
			editItemValue = deckHandler.getValue(item);
		}
		else if (mode != 1 && mode != 4) {
			editItemValue = deckHandler.getDeckValue(item, rootDeck, subDeck);
		}
		else {
			editItemValue = deckHandler.getAllDeckValue(item);
			if (editItemValue.equals("Multi")) editItemValue = "";
		}
		editText.setText(editItemValue);
		if (editText.getText() != null) {
			editText.setSelection(editText.getText().length());
		}
		// setText fired the watcher, so the flag is cleared to mark the loaded text as unedited.
		textEdited = false;

		// A divider and a small table follow only in the deck modes 1 and 2, or for mode 0 items
		// with a subtype. The table holds "By Deck" in deck modes, a toggle for a Bool subtype, or
		// the extra's text as a button for side items.
		if (mode == 1 || mode == 2 || (mode == 0 && item.getSubType() != null)) {
			View hline = new LinearLayout(this);
			hline.setBackgroundColor(app.getPreferences().getTheme().getLineColor());
			contentLayout.addView(hline, ViewGroup.LayoutParams.MATCH_PARENT, util.px(1));

			TableDef table = new TableDef();
			TableSection section = table.addSection(null, null);

			if (mode == 1 || mode == 2) {
				if (app.getPreferences().showDeckInfo()) {
					section.addItem(3, "By Deck", null, "", null, true, true, null);
				}
			}
			else if (item.getSubType().equals("Bool")) {
				MenuItem gitem = (MenuItem)item.getExtra();
				String buttonText = deckHandler.getValue(gitem);
				section.addRow(13, gitem.getTitle(), null, "", null, 0, false, false, buttonText.equals("YES"), true, gitem.isLocked(), false, gitem);
			}
			else if (item.getSubType().equals("Button") && item.getKey().startsWith("Side ")) {
				section.addRow(0, (String)item.getExtra(), null, null, null, 0, false, false, false, true, false, false, null);
			}

			tableView = new TableListView(this, table, false, (row, openFlag) -> { onRowClick(row, openFlag); });
			contentLayout.addView(tableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// The notice joins the deck scope to the item note. Mode 0 has no scope; otherwise it
		// reads "All Decks", "New Decks", or for example "Sub-deck: Verbs" when the option deck
		// found is not rootDeck, with kind 7 labeled Layout. The scope comes first, as in "Deck:
		// French\nnote", and is dropped when deck info is hidden.
		Deck2 ddeck = DeckUtil.findOptionDeck(rootDeck, subDeck, item.getKey());
		String notice = util.translate(item.getNote());
		String info;
		if (mode == 0) info = null;
		else if (mode == 1 || mode == 4) info = util.translate("All Decks");
		else if (mode == 6) info = util.translate("New Decks");
		else info = String.format(Locale.US, "%s: %s", util.translate(ddeck.getKind() == 7 ? "Layout" : (ddeck != rootDeck ? "Sub-deck" : "Deck")), ddeck.getName());
		if (!app.getPreferences().showDeckInfo()) info = null;
		if (info != null) {
			if (notice == null) notice = info; else notice = String.format(Locale.US, "%s\n%s", info, notice);
		}
		if (notice != null) {
			View hline = new LinearLayout(this);
			hline.setBackgroundColor(AppSettings.getInstance().getPreferences().getTheme().getLineColor());
			contentLayout.addView(hline, ViewGroup.LayoutParams.MATCH_PARENT, util.px(1));
			TextView v = util.newTextView(this, "", false, 23, AppSettings.getInstance().getPreferences().getTheme().getNoteColor(), 0, 17, false);
			v.setText(notice);
			// The height is measured for the screen width minus a 20-unit margin on each side,
			// with 20 units added.
			int sgap = util.px(20);
			int size = util.getScreenWidth() - sgap - sgap;
			int theight = util.measureHeight(v, size, false) + util.px(20);
			contentLayout.addView(v, util.newMarginParams(-1, theight, 0, sgap, sgap, 0, 0));
		}
	}

	/**
	 * Fills the deck picker: an All Decks row, then one row per deck with layouts indented under
	 * it, then New Decks. Each row's subtext is "value | key" from the handler, and the section
	 * order must match the groupId+4 mode mapping in onRowClick.
	 */
	private void fillDecks(TableDef table) {
		table.addSection(null, null).addItem(6, "All Decks", String.format(Locale.US, "%s | %s",
				deckHandler.getAllDeckValue(item), item.getKey()), "", "", true, true, null);
		TableSection section = table.addSection("", null);
		ArrayList<Deck2> decks = (ArrayList<Deck2>)Deck2.listDecks(app.getAllDecks(), true, false, true, DeckUtil.isLayoutOption(item.getKey()) ? 2 : 0, false);

		for (Deck2 deck : decks) {
			// A layout row reads its value with its owner as root and itself as sub, which matches
			// onRowClick.
			Deck2 d2 = deck.getKind() == 7 ? deck.getOwner() : deck;
			String deckValue = deckHandler.getDeckValue(item, d2, deck);
			TableRow row = section.addRow(6, deck.getKind() == 7 ? "       " + deck.getName() : deck.getName(),
					String.format(Locale.US, "%s | %s", deckValue, item.getKey()), null, "", 0, true, false, false, true, false, false, deck);
			// For layout options a row gets state 1 when a plain deck shares options, when a
			// layout's owner does not, or when the deck is locked.
			if (DeckUtil.isLayoutOption(item.getKey()) && ((deck.getKind() != 7 && deck.getOptions().isShared()) || (deck.getKind() == 7 && !deck.getOwner().getOptions().isShared()) || deck.isLocked())) {
				row.setState(1);
			}
		}

		// New Decks is left out only when the app is limited, not unlocked and dbInvalid is set,
		// all at once.
		if (!app.getPreferences().isLimited() || app.getPreferences().isUnlocked() || !app.dbInvalid) {
			section = table.addSection("", null);

			String deckValue = deckHandler.getDeckValue(item, null, null);
			section.addItem(6, "New Decks", String.format(Locale.US, "%s | %s", deckValue, item.getKey()), "", "", true, true, null);
		}
	}

	/**
	 * Turns the screen's groups into sections, and each visible item into a row whose kind depends
	 * on its type string; the item becomes the row tag for onRowClick. Values come from the
	 * handler through an all-deck, current-deck or plain lookup, chosen by the editor's suffix.
	 */
	private void fillScreenTable(TableDef table) {
		// i counts every group, hidden ones included, so it matches the group's position in
		// screen.getGroups().
		int i = -1;
		for (MenuGroup group : (ArrayList<MenuGroup>)screen.getGroups()) {
			++i;
			if (group.isHidden()) continue;
			String name = group.getName();
			// A group name ending in "_" gets no section header.
			if (name != null && name.endsWith("_")) name = null;
			TableSection section = table.addSection(util.translate(name), util.translate(group.getFooter()));
			if (screen != null && (screen.getName().equals("Guide Me") || screen.getName().equals("Quizlet Info"))) {
				section.setStyle(3);
			}
			for (MenuItem item : (ArrayList<MenuItem>)group.getItems()) {
				if (item.isHidden()) continue;
				String buttonType = item.getType();
				String value = null;
				if (item.getEditor() != null && item.getEditor().endsWith("All Deck")) {
					value = deckHandler.getAllDeckValue(item);
				}
				else if (item.getEditor() != null && item.getEditor().endsWith("Current Deck")) {
					value = deckHandler.getDeckValue(item, app.getCurrentDeck(), app.getParentDeck());
				}
				else if (item.getType().equals("List Item")) {
					// List Item rows read the value of the item named after their group, which
					// decides which row is checked.
					value = deckHandler.getValue(MenuItem.find(group.getName()));
				}
				else if (!buttonType.startsWith("Button")) {
					value = deckHandler.getValue(item);
				}
				if (buttonType.equals("Button")) {
					section.addRow(3, item.getTitle(), null, item.getKey().equals("Deck for Copy/Move") ? null : "", null, 0, false, false, false, true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("Button L")) {
					section.addRow(0, item.getTitle(), null, "", null, 0, false, false, false, true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("Button w Arrow")) {
					if (item.getIcon() == 0) {
						section.addRow(3, item.getTitle(), null, "", null, 0, true, false, false, true, item.isLocked(), false, item);
					}
					else {
						section.addRow(4, item.getTitle(), null, "", null, item.getIcon(), true, false, false, true, item.isLocked(), false, item);
					}
				}
				else if (buttonType.equals("Button L w Arrow")) { 
					section.addRow(0, item.getTitle(), null, "", null, 0, true, false, false, true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("Button w Subtext") || buttonType.equals("Button w Subtext L")) {
					TableRow row = section.addRow(5, item.getTitle(), null, null, null, 0, false, false, false, true, item.isLocked(), false, item);
					if (buttonType.equals("Button w Subtext L")) row.setState(1);
				}
				else if (buttonType.equals("Definition")) {
					section.addRow(32, item.getTitle(), null, null, null, 0, false, false, false, true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("Value 1")) {
					// Value rows rewrite the raw value for display: Leitner suffixes are dropped,
					// custom side labels are shown for Show Side First, TTS voice names are filled
					// in, "0" becomes All or Off, and units are added. For example Quiz Time Limit
					// "5" becomes "5 min", and TTS Pause "0.0" becomes "Off".
					if (value != null && value.equals("Short Term Goal / Leitner")) value = "Short Term Goal";
					if (value != null && value.equals("Short-Term Goal / Leitner")) value = "Short-Term Goal";
					if (item.getKey().equals("Show Side First")) {
						if (value.equals("Side 1") && !app.getCurrentDeck().getSideLabel(0).equals("Text 1")) {
							value = util.translate(app.getCurrentDeck().getSideLabel(0));
						}
						if (value.equals("Side 2") && !app.getCurrentDeck().getSideLabel(1).equals("Text 2")) {
							value = util.translate(app.getCurrentDeck().getSideLabel(1));
						}
					}
					if (item.getKey().startsWith("Voice ") && value.equals("Android TTS")) {
						// The key's last digit is the voice number, made zero-based for TtsHelper.
						int voiceNum = util.parseInt(item.getKey().substring(item.getKey().length() - 1)) - 1;
						value = TtsHelper.getVoiceName(app.getCurrentDeck(), voiceNum);
					}
					if (item.getKey().equals("Show Max Cards") && value.equals("0")) value = "All";
					if (item.getKey().equals("Quiz Card Count") && value.equals("0")) value = "All";
					if (item.getKey().equals("Quiz Time Limit")) {
						if (value.equals("0")) value = "Off"; else value += " " + util.translate("min");
					}
					if (item.getKey().equals("Game Speed")) value += " " + util.translate("sec");
					if (item.getKey().startsWith("TTS Pause")) {
						if (value.equals("0.0")) value = "Off"; else value += " " + util.translate("sec");
					}
					// The subtext pairs the displayed value with the item key; items whose editor
					// is "Edit" get none.
					String subtext = value + " | " + item.getKey();
					if (item.getEditor() != null && item.getEditor().equals("Edit")) subtext = null;
					section.addRow(6, item.getTitle(), value, "", subtext, 0, true, false, false, true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("Value 1 No Edit")) {
					section.addItem(6, item.getTitle(), value, "", null,false, false, item);
				}
				else if (buttonType.equals("Value 1 w Subtext")) {
					String subtext = value + " | " + item.getKey();
					section.addItem(12, item.getTitle(), value, null, subtext, true, true, item);
				}
				else if (buttonType.equals("Value 2") || buttonType.equals("Value 2 No Bold")) {
					boolean gray = false;
					boolean joinGroup = false;
					if (screen != null && screen.getName().equals("Lib2 Join Group") && item.isLocked()) {
						joinGroup = true;
					}
					// Password values are masked: a char array of the value's length holds '\0'
					// characters, and each one is replaced by a bullet, so "abc" shows as three
					// bullets.
					if (item.getKey().contains("Password") && value != null) {
						value = new String(new char[value.length()]).replace("\0", "\u2022");
					}
					section.addRow(7, item.getTitle(), value, "", null, 0, !item.isLocked(), gray, false, !item.isLocked(), joinGroup, false, item);
					if (buttonType.equals("Value 2 No Bold")) {
						table.setBold(false);
					}
					// A nonzero value width from the screen sets the label width for the whole
					// table.
					if (screen.getValueWidth() != 0) {
						table.setLabelWidth(screen.getValueWidth());
					}
				}
				else if (buttonType.equals("Value 2 No Edit") || buttonType.equals("Value 2 Lib") || buttonType.equals("Value 2 Comment")) {
					boolean gray = buttonType.equals("Value 2 Comment");
					section.addItem(buttonType.equals("Value 2 No Edit") ? 7 : 8, item.getTitle(), value, "", null, gray, gray, item);
					table.setBold(false);
					if (screen.getValueWidth() != 0) {
						table.setLabelWidth(screen.getValueWidth());
					}
				}
				else if (buttonType.startsWith("Text")) {
					section.addItem(1, value, null, null, null, false, false, null);
					// The font size comes from the item's format when that is nonzero, otherwise
					// 21 on large screens and 24 elsewhere; it is applied to the row just added.
					int fontSize = item.getFormat()!= 0 ? item.getFormat() : util.isLargeScreen() ? 21 : 24;
					((TableRow)section.getRows().get(section.getRows().size() - 1)).setFontSize(fontSize);
					table.setBold(false);
				}
				else if (buttonType.equals("Bool")) {
					// Select Cat Toggle items in the first group get no arrow; every other Bool
					// row does.
					boolean arrow = item.getKey().startsWith("Select Cat Toggle ") && i == 0 ? false : true;
					section.addRow(13, item.getTitle(), null, arrow ? "" : null, null, 0, false, false, value.equals("YES"), true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("Bool w Right Tap")) {
					section.addRow(30, item.getTitle(), null, "", null, 0, false, false, value.equals("YES"), true, item.isLocked(), false, item);
				}
				else if (buttonType.equals("List Item")) {
					section.addRow(14, item.getTitle(), null, "", null, 0, false, false, item.getKey().equals(value), !item.isLocked(), item.isLocked(), false, item);
				}
				else if (buttonType.equals("Value 1 Color")) {
					section.addItem(11, item.getTitle(), value, "", null, true, true, item);
				}
				else {
					// Unknown type strings are logged and produce no row.
					util.logWarning("Unknown screen view 1: " + buttonType);
				}
			}
		}
	}

	/**
	 * Builds the option list: one check row per handler option, checked when it equals the current
	 * value read for the mode, with the deck-scope notice as the first section's footer. Deck
	 * modes add a By Deck section and possibly a section for the subtype; mode 0 adds a toggle for
	 * a Bool subtype.
	 */
	private void fillSideList(TableDef table) {
		String editItemValue = null;
		if (mode == 0) {
			editItemValue = deckHandler.getValue(item);
		}
		else if (mode == 1 || mode == 4) {
			editItemValue = deckHandler.getAllDeckValue(item);
			if (editItemValue.equals("Multi")) editItemValue = "";
		}
		else {
			editItemValue = deckHandler.getDeckValue(item, rootDeck, subDeck);
		}

		Deck2 ddeck = DeckUtil.findOptionDeck(rootDeck, subDeck, item.getKey());
		String notice = util.translate(item.getNote());
		String info;
		if (mode == 0) info = null;
		else if (mode == 1 || mode == 4) info = util.translate("All Decks");
		else if (mode == 6) info = util.translate("New Decks");
		else info = String.format(Locale.US, "%s: %s", util.translate(ddeck.getKind() == 7 ? "Layout" : (ddeck != rootDeck ? "Sub-deck" : "Deck")), ddeck.getName());
		if (!app.getPreferences().showDeckInfo()) info = null;
		if (info != null) {
			if (notice == null) notice = info; else notice = String.format(Locale.US, "%s\n%s", info, notice);
		}

		TableSection section = table.addSection(null, notice);

		// Stored so onRowClick can look up the tapped option by its row index.
		sideNames = deckHandler.getOptions(item);
		for (String name : (ArrayList<String>)sideNames) {
			String sub = name + " | " + item.getKey();
			// For Show Side First, Side 1 and Side 2 show the deck's own label as subtext when it
			// differs from the default Text 1 or Text 2.
			if (item.getKey().equals("Show Side First")) {
				if (name.equals("Side 1") && !app.getCurrentDeck().getSideLabel(0).equals("Text 1")) {
					sub = app.getCurrentDeck().getSideLabel(0);
				}
				if (name.equals("Side 2") && !app.getCurrentDeck().getSideLabel(1).equals("Text 2")) {
					sub = app.getCurrentDeck().getSideLabel(1);
				}
			}
			section.addCheckItem(14, name, sub, name.equals(editItemValue), null);
		}

		if (mode == 1 || mode == 2) {
			section = table.addSection("", null);
			if (app.getPreferences().showDeckInfo()) {
				section.addItem(3, "By Deck", null, "", null, true, true, null);
			}
			// The subtype section appears only for layout types 2 and 3, or for Font Name keys.
			if (item.getSubType() != null
					&& (app.getCurrentDeck().getOptions().getLayoutType() == 2 || app.getCurrentDeck().getOptions().getLayoutType() == 3 || item.getKey().startsWith("Font Name "))) {
				section = table.addSection("", null);
				if (item.getSubType().equals("Value 1")) {
					MenuItem gitem = (MenuItem) item.getExtra();
					String deckValue = deckHandler.getDeckValue(gitem, rootDeck, subDeck);
					section.addItem(6, gitem.getTitle(), deckValue, "", "", true, true, null);
				}
				else {
					MenuItem gitem = MenuItem.find(item.getSubType());
					String deckValue = deckHandler.getDeckValue(gitem, app.getCurrentDeck(), null);
					section.addItem(3, deckValue, null, "", null, true, true, null);
				}
			}
		}
		else if (mode == 0 && item.getSubType() != null) {
			section = table.addSection("", null);
			if (item.getSubType().equals("Bool")) {
				MenuItem gitem = (MenuItem)item.getExtra();
				String buttonText = deckHandler.getValue(gitem);
				section.addRow(13, gitem.getTitle(), null, "", null, 0, false, false, buttonText.equals("YES"), true, gitem.isLocked(), false, gitem);
			}
		}
	}

	/**
	 * Builds a fresh TableDef for list-style screens and hands it to tableView, which onCreate
	 * creates before the first call; screenType 2 adds no rows here.
	 */
	private void refreshTable() {
		TableDef table = new TableDef();
		if (screenType == 0) {
			fillScreenTable(table);
		}
		else if (screenType == 1) {
			fillSideList(table);
		}
		else if (screenType == 3) {
			fillDecks(table);
		}
		tableView.setTableDef(table);
	}

	/**
	 * Opens the Auto Correct settings screen as a grouped page; the flag makes onRestart reapply
	 * the editor's input type on return.
	 */
	public void openAutoCorrect() {
		autoCorrectOpened = true;
		ScreenDef acScreen = (ScreenDef)shared.settings.getSettingItems().get("Auto Correct");
		util.launchActivityWith(this, ScreenActivity.class, acScreen, shared.settings.getSettingsGroup());
	}

	/**
	 * Swaps this page between the basic and advanced Global or Deck Options screens without
	 * starting a new activity.
	 */
	public void setModeTitle(boolean global, boolean basic) {
		loadScreen(global ? (basic ? "Global Options - Basic" : "Global Options - Adv")
				: (basic ? "Deck Options - Basic" : "Deck Options - Adv"));
	}

	/**
	 * Appends text after a newline when compactFlag is set, or after a blank line otherwise; for
	 * example "cat" plus "dog" without compactFlag gives "cat\n\ndog". Null or empty text is
	 * ignored, and the cursor moves to the end.
	 */
	public void appendText(String text, boolean compactFlag) {
		if (text == null || text.length() == 0) return;
		String oldText = editText.getText().toString().trim();
		editText.setText(String.format(Locale.US, "%s%s%s", oldText, oldText.length() == 0 ? "" : (compactFlag ? "\n" : "\n\n"), text));
		editText.setSelection(editText.getText().length());
	}

	/**
	 * Replaces the screen definition by name and rebuilds the table from it.
	 */
	public void loadScreen(String screenName) {
		screen = (ScreenDef)app.getSettingItems().get(screenName);
		refreshTable();
	}

	public void showScreen(String screenName) {
		loadScreen(screenName);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 results go to the sound manager. Request 2 is the image pick started from
		// onRowClick; it is applied only when a picture was chosen, with the Intent carried in the
		// item.
		if (requestCode == 1) {
			app.getSoundManager().handleResult(data);
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			MenuItem imgItem = new MenuItem(pendingImageKey, null, null, null, 0, null, null, null, false, 0, data);
			deckHandler.applyValue(imgItem, null, this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialized comes from BaseActivity; when it is set, the rest of setup is skipped.
		if (initialized) return;
		// A drive's sign-in page sends the browser back here (the manifest's "-auth" addresses): the
		// drive takes the code, and this copy goes, leaving the login screen that started it.
		android.net.Uri auth = getIntent().getData();
		if (auth != null && String.valueOf(auth.getHost()).endsWith("-auth")) {
			(auth.getHost().startsWith("dropbox") ? app.getDropbox() : auth.getHost().startsWith("google") ? app.getSoundManager() : app.getOneDrive()).handleIntent(getIntent());
			finish();
			return;
		}

		// -1 is the color int with all bits set, which is opaque white.
		getWindow().setBackgroundDrawable(new ColorDrawable(-1));
		// Two arguments mean a grouped screen plus its handler; otherwise five are expected: item,
		// mode, root deck, sub deck and handler. The list is cleared right after reading, so the
		// next launch starts empty.
		if (util.getArgs().size() == 2) {
			screen = (ScreenDef)util.getArgs().get(0);
			deckHandler = (ItemListener)util.getArgs().get(1);
			util.getArgs().clear();
			screenType = 0;
			if (screen.getName().startsWith("Global Options")) instance = this;
		}
		else {
			item = (MenuItem)util.getArgs().get(0);
			mode = (Integer)util.getArgs().get(1);
			rootDeck = (Deck2)util.getArgs().get(2);
			subDeck = (Deck2)util.getArgs().get(3);
			deckHandler = (ItemListener)util.getArgs().get(4);
			util.getArgs().clear();

			// Mode 3 is the deck picker; otherwise an editor starting with "List" gives the option
			// list, and anything else the text editor.
			screenType = mode == 3 ? 3 : (item.getEditor().startsWith("List") ? 1 : 2);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		int leftButton = 11, rightButton = 10;
		// Screen button names map to footer codes. Unknown names are logged and give 0, "None"
		// gives 0 without a warning, and a missing right button also gives 0.
		if (screenType == 0) {
			String key = screen.getLeftButton();
			if (key == null || key.equals("Back")) leftButton = 11;
			else if (key.equals("Cancel")) leftButton = 5;
			else if (key.equals("Settings")) leftButton = 1;
			else if (key.startsWith("Help: ")) leftButton = 10;
			else {
				if (!key.equals("None")) util.logWarning("Unknown left button type: " + key);
				leftButton = 0;
			}
			if ((key = screen.getRightButton()) != null) {
				if (key.equals("Modal Done")) rightButton = 8;
				else if (key.equals("Modal Cancel")) rightButton = 9;
				else if (key.equals("No Action Save")) rightButton = 20;
				else if (key.equals("Settings")) rightButton = 1;
				else if (key.startsWith("Help: ")) rightButton = 10;
				else {
					util.logWarning("Unknown right button type: " + key);
					rightButton = 0;
				}
			} else rightButton = 0;
		}
		else if (screenType == 1) {
			// Option lists keep the default right button only when the item has help; string
			// extras starting with "Add Button - " or "Add/Edit Button - " replace it.
			if (item.getHelp() == null) {
				rightButton = 0;
			}
			if (item.getExtra() != null && item.getExtra() instanceof String) {
				String avalue = (String)item.getExtra();
				if (avalue.startsWith("Add Button - ")) {
					rightButton = 2;
				}
				else if (avalue.startsWith("Add/Edit Button - ")) {
					rightButton = 13;
				}
			}
		}
		else if (screenType == 2) {
			// Chinese-mode side fields turn on text watching and keep the default left button with
			// right button 15; other side fields get 5 and 14, and the rest get 5 and 7.
			if (screenType == 2 && app.getCurrentDeck() != null && app.getCurrentDeck().chineseMode && item.getKey().startsWith("Side ") && item.getKey().length() == 6) {
				watchText = true;
			}
			if (!watchText) {
				if (item.getKey().startsWith("Side ") && item.getKey().length() == 6) {
					leftButton = 5;
					rightButton = 14;
				}
				else {
					leftButton = 5;
					rightButton = 7;
				}
			}
			else {
				rightButton = 15;
			}
		}
		else {
			// Only the deck picker reaches this branch; it keeps the default left button and gets
			// no right button.
			if (screenType != 3) leftButton = 0;
			rightButton = 0;
		}

		// The title drops a leading "* ", stops at the first tab and maps side names. Show keys
		// whose title lacks "Show" get it prefixed unless plainTitles is set, so key "Show Hints"
		// titled "Hints" becomes "Show Hints"; Show Max Cards is excluded.
		String notice = screen != null ? screen.getTitle() : item.getTitle();
		if (notice.startsWith("* ")) notice = notice.substring(2);

		if (notice.contains("\t")) notice = notice.substring(0, notice.indexOf("\t"));
		notice = toSideLabel(notice);
		if (screen == null && item.getKey().startsWith("Show") && !item.getKey().equals("Show Max Cards") && !item.getTitle().startsWith("Show") && !app.plainTitles) {
			notice = "Show " + notice;
		}
		footer = new FooterView(this, notice, true, leftButton, rightButton, action -> handleAction(action));
		layout.addView(footer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setTitle(footer.getTitle());

		if (screenType == 2) {
			// The editor keeps the keyboard visible and resizes the layout around it.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			contentLayout = new LinearLayout(this);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			buildEditor();
		}
		else {
			// Other types show a table, and tableView must exist before refreshTable fills it.
			tableView = new TableListView(this, null, false, (row, openFlag) -> { onRowClick(row, openFlag); });
			refreshTable();
			layout.addView(tableView, util.newLayoutParams(-1, -2, 1, 0, 0));
		}

		setContent(layout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to either of these screens clears the sub-deck its rows opened.
		if (screen != null && (screen.getName().equals("Deck Options - SubLayout Top") || screen.getName().equals("Deck Options - ComboType2 Top"))) {
			app.setCurrentSubDeck(null);
		}
		// Table screens reload on return, so values changed on child screens appear; the editor is
		// left as it is.
		if (screenType != 2) refreshTable();
		// A pending count of 6 resets the session count and opens the Sync Log screen.
		if (app.getPendingCount() != 0 && app.getPendingCount() == 6) {
			int lastPendingCount = app.getPendingCount();
			app.setSessionCount(0);
			if (lastPendingCount == 6) {
				ScreenDef sScreen = (ScreenDef)app.getSettingItems().get("Sync Log");
				util.putArgs(sScreen, app.getSettingsGroup());
				util.launchActivity(this, ScreenActivity.class);
			}
		}
		// Back from the auto-correct settings, the multi-line input type is worked out again from
		// the preferences, using the same rule as buildEditor for format 0, and the cursor returns
		// to the end.
		if (autoCorrectOpened) {
			autoCorrectOpened = false;
			if (app.getPreferences().isAutoCorrect() && app.getPreferences().isAutoCapitalize()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			}
			else if (app.getPreferences().isAutoCorrect()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			}
			else if (app.getPreferences().isAutoCapitalize()) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			editText.setSingleLine(false);
			if (editText.getText() != null) {
				editText.setSelection(editText.getText().length());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the reload, so one request triggers one reload.
		if (app.getDeckFolder().needsReload) {
			app.getDeckFolder().needsReload = false;
			app.getDeckFolder().reload(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public ScreenDef getScreen() {
		return screen;
	}

	/**
	 * Public hook that lets other code rebuild the table.
	 */
	public void refresh() {
		refreshTable();
	}
}
