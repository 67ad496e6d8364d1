package com.elrarix.flashcards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import listener.ItemListener;
import table.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class CardListActivityTest {
	@Test
	public void aCardAddedAndEditedShowsInTheListAndIsStored() throws Exception {
		Launcher.launch();
		Deck2 deck = AppSettings.getInstance().addDeck("Spanish", null);
		AppSettings.getInstance().saveAll();
		ActivityController<CardListActivity> list = Screens.open(CardListActivity.class, null, deck, 0, "Spanish", null, false);
		Screens.tap(list.get(), "Add");
		ActivityController<? extends Activity> card = Screens.next(list.get());
		// Side 1 opens the text editor (ScreenActivity) with the card screen as its listener.
		Screens.tapRow(card.get(), row -> row.getSection() == 0 && row.getRowIndex() == 0);
		MenuItem side = (MenuItem) AppUtils.getInstance().getPassedData().get(0);
		ItemListener editor = (ItemListener) AppUtils.getInstance().getPassedData().get(4);
		assertEquals(null, editor.validate(side, "perro"));
		editor.applyValue(side, "perro", null);
		card.get().finish();
		Screens.comeBack(list);
		assertTrue(Screens.texts(list.get()).toString(), Screens.texts(list.get()).contains("perro"));
		deck.loadCards();
		assertEquals(1, deck.getCards().size());
		assertEquals("perro", deck.getCards().get(0).getFieldValue(0));

		// A card added and left empty is dropped from the deck.
		Screens.tap(list.get(), "Add");
		Screens.next(list.get()).get().finish();
		Screens.comeBack(list);
		assertEquals(1, deck.getCards().size());
	}
}
