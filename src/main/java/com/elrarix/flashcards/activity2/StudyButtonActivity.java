/*
 * Shows two check rows for the study buttons, each checked when settings.answerButtonsMode equals
 * its index. A click stores that row index as the mode and sets the button layout from the
 * matching LayoutPresets preset.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.settings.AppSettings;
import app.settings.AppUtils;
import listener.RowClickListener;
import table.TableDef;
import table.TableRow;
import util.LayoutPresets;

/**
 * Picks the buttons of the study screen: the standard set, or the set with Correct and Wrong
 * buttons (AppSettings.answerButtonsMode 0 / 1), as the Control presets set them.
 */
public class StudyButtonActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();
	private final AppSettings settings = AppSettings.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyCreated) return;
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		// The row order must match the mode values: row 0 is mode 0 and row 1 is mode 1.
		tableDef.addCheckRow(0, 14, utils.translate("Standard"), null, settings.answerButtonsMode == 0, null);
		tableDef.addCheckRow(0, 14, utils.translate("Show Correct & Wrong Buttons"), null, settings.answerButtonsMode == 1, null);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, utils.translate("Study Buttons"), false, 11, 0, null);
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		mainLayout.addView(new TableListView(this, tableDef, false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longPress) {
				// The row index is stored directly as the mode, so adding or reordering rows
				// changes which mode a row means.
				settings.answerButtonsMode = row.getRowIndex();
				// Row 0 uses the standard preset. Any other row uses the correct-and-wrong preset,
				// keeping the layout in step with the mode set above.
				settings.getSettings().setButtonLayout(row.getRowIndex() == 0 ? LayoutPresets.standardButtons() : LayoutPresets.correctWrongButtons());
			}
		}), utils.linearLayoutParams(-1, -2, 1, 0, 0));
		setContentLayout(mainLayout);
	}
}
