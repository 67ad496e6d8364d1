/*
 * Shows the picture stored on one side of a card, with a single button row below it. The card and
 * the side index come from the passed-data list. Clicking the row clears that side's picture and
 * closes the screen.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.settings.AppUtils;
import listener.RowClickListener;
import table.TableDef;
import table.TableRow;

/**
 * The picture of one side of a card, with a row that removes it from the card. Args (AppUtils
 * passed list): the card and the side's index.
 */
public class CardPictureActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyCreated) return;
		final CardItem card = (CardItem)utils.getPassedData().get(0);
		// The side index is stored as an Integer at index 1 and unboxed here.
		final int side = (Integer)utils.getPassedData().get(1);
		utils.getPassedData().clear();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, utils.translate("Picture"), false, 11, 0, null);
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());

		ImageView picture = new ImageView(this);
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The larger screen dimension is used as both bounds for loading the image. For example,
		// on a 1080 by 2340 screen, both bounds are 2340.
		int size = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		picture.setImageBitmap(card.loadImage(side, size, size));
		mainLayout.addView(picture, utils.linearLayoutParams(-1, 0, 1, 0, 0));

		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		// This is the only row in the table, so any row click below means delete.
		tableDef.addButtonRow(0, 3, utils.translate("Delete Picture"), null, false, true, null);
		mainLayout.addView(new TableListView(this, tableDef, false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean longPress) {
				// Passing null as the image for this side removes it. The screen then closes with
				// nothing left to show.
				card.setImage(null, side);
				finish();
			}
		}), -1, -2);
		setContentLayout(mainLayout);
	}
}
