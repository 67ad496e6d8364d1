/*
 * Shows a recorder view for one side of a card, taken with the card from the passed-data list. A
 * delete row appears only when that side has a sound. The recorder is stopped whenever the screen
 * pauses.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.settings.AppUtils;
import listener.RowClickListener;
import table.TableDef;
import table.TableRow;

/**
 * Plays, records and removes the sound of one side of a card. Args (AppUtils passed list): the card and the
 * side's index.
 */
public class CardSoundActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();
	/**
	 * The recorder is kept in a field so that onPause can reach it.
	 */
	private AudioRecorderView recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyCreated) return;
		final CardItem card = (CardItem)utils.getPassedData().get(0);
		final int side = (Integer)utils.getPassedData().get(1);
		utils.getPassedData().clear();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, utils.translate("Sound"), false, 11, 0, null);
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		recorder = new AudioRecorderView(this, false, false, null);
		recorder.setItem(card, side);
		// The recorder's height is 100 dp, converted to pixels for this screen.
		mainLayout.addView(recorder, -1, utils.dpToPx(100));
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		// With no sound name, the section stays empty and the click handler can never run.
		if (card.getSoundName(side) != null) tableDef.addButtonRow(0, 3, utils.translate("Delete Sound"), null, false, true, null);
		mainLayout.addView(new TableListView(this, tableDef, false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longPress) {
				// Passing null as the sound for this side removes it, and the screen then closes.
				card.setSound(null, side);
				finish();
			}
		}), -1, -2);
		setContentLayout(mainLayout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The recorder is still null when onCreate returned early, hence the check.
		if (recorder != null) recorder.stop();
	}
}
