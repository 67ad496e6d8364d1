/*
 * Lists the themes from settings.getHistory() in one section per ThemeGroup and checks the theme
 * that is the same object as the current preference theme. Each row carries its Theme as data. A
 * click stores that Theme and calls showThemes again, which builds a new table and layout from
 * scratch.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Theme;
import app.card.ThemeGroup;
import app.settings.AppSettings;
import app.settings.AppUtils;
import listener.RowClickListener;
import table.TableDef;
import table.TableRow;

/**
 * Picks the app's look: one section per theme group, the current theme checked. A pick is stored
 * at once and the screen is built again in the new colours.
 */
public class ThemeAppActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();
	private final AppSettings settings = AppSettings.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When alreadyCreated is set, onCreate stops here and showThemes is not called.
		if (alreadyCreated) return;
		showThemes();
	}

	private void showThemes() {
		Theme current = settings.getPreferences().getTheme();
		TableDef tableDef = new TableDef();
		for (ThemeGroup group : (ArrayList<ThemeGroup>)settings.getHistory()) {
			tableDef.addSection(group.getName(), null);
			// The check test is reference equality, so an equal but separate Theme object would
			// not be checked.
			for (Theme theme : (ArrayList<Theme>)group.getThemes())
				tableDef.addCheckRow(-1, 17, theme.getName(), null, theme == current, theme);
		}

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, utils.translate("App Theme"), false, 11, 0, null);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the header spans the width at its own
		// height.
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		mainLayout.addView(new TableListView(this, tableDef, false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longPress) {
				// After storing the pick, showThemes rebuilds everything, so the check mark moves
				// to the chosen row.
				settings.getPreferences().setTheme((Theme)row.getData());
				showThemes();
			}
		}), utils.linearLayoutParams(-1, -2, 1, 0, 0));
		setContentLayout(mainLayout);
	}
}
