/*
 * Builds a read-only table from five positional arguments: the quiz deck, then the card, correct,
 * wrong and seconds counts. It shows these as rows with a derived score and time under the deck's
 * name.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.settings.AppUtils;
import table.TableDef;

/**
 * The result of a quiz. Args (AppUtils passed list): the quiz deck, cards, correct, wrong and
 * seconds spent.
 */
public class QuizResultActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyCreated) return;
		Deck2 deck = (Deck2)utils.getPassedData().get(0);
		// Indexes 1 to 4 hold Integers that are unboxed here, so a missing or null entry would
		// fail at this point.
		int total = (Integer)utils.getPassedData().get(1);
		int correct = (Integer)utils.getPassedData().get(2);
		int wrong = (Integer)utils.getPassedData().get(3);
		int seconds = (Integer)utils.getPassedData().get(4);
		utils.getPassedData().clear();

		TableDef tableDef = new TableDef();
		tableDef.addSection(deck.getName(), null);
		tableDef.addRow(0, 6, utils.translate("Cards"), "" + total, null, null, false, false, null);
		tableDef.addRow(0, 6, utils.translate("Correct"), "" + correct, null, null, false, false, null);
		tableDef.addRow(0, 6, utils.translate("Wrong"), "" + wrong, null, null, false, false, null);
		// The score is a whole percentage rounded down, e.g. 7 correct of 9 gives 700 / 9 = 77%. A
		// total of zero shows 0% instead of dividing by zero.
		tableDef.addRow(0, 6, utils.translate("Score"), (total == 0 ? 0 : correct * 100 / total) + "%", null, null, false, false, null);
		// Minutes and zero-padded seconds, e.g. 125 seconds gives 2:05. Locale.US keeps the digits
		// ASCII.
		tableDef.addRow(0, 6, utils.translate("Time"), String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60), null, null, false, false, null);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, utils.translate("Quiz Results"), false, 0, 8, null);
		mainLayout.addView(header, -1, -2);
		setTitle(header.getTitle());
		// With no row listener, the rows only display values.
		mainLayout.addView(new TableListView(this, tableDef, false, null), utils.linearLayoutParams(-1, -2, 1, 0, 0));
		setContentLayout(mainLayout);
	}
}
