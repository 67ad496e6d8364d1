package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.AudioRecorderView;
import app.base.BaseActivity;
import app.base.FooterView;
import app.card.CardItem;
import app.settings.AppUtils;

/**
 * Plays and records the sound of one side of a card. Args (AppUtils passed list): the card and the
 * side's index.
 */
public class CardSoundActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();
	private AudioRecorderView recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyCreated) return;
		CardItem card = (CardItem)utils.getPassedData().get(0);
		int side = (Integer)utils.getPassedData().get(1);
		utils.getPassedData().clear();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, utils.translate("Sound"), false, 11, 0, null);
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		recorder = new AudioRecorderView(this, false, false, null);
		recorder.setItem(card, side);
		mainLayout.addView(recorder, -1, utils.dpToPx(100));
		setContentLayout(mainLayout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recorder != null) recorder.stop();
	}
}
