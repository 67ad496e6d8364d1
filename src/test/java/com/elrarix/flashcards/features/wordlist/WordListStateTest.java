package com.elrarix.flashcards.features.wordlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.views.VocabHelper;

@RunWith(RobolectricTestRunner.class)
public class WordListStateTest {
	private static CardItem card(Deck2 deck, String text, boolean learned) {
		CardItem card = CardItem.createEmpty(deck);
		card.setFieldValue(text, 0);
		card.setLearned(learned, 0);
		deck.insertCard(card, false);
		return card;
	}

	@Test
	public void listsLinkWordsToCardsAndKeepPicksAndTheQuickList() throws Exception {
		Launcher.launch();
		Deck2 deck = new Deck2();
		deck.setName("Animals");
		deck.save();
		AppSettings.getInstance().getAllDecks().add(deck);
		CardItem cat = card(deck, "cat", true);
		CardItem dog = card(deck, "dog", false);

		// A list from the vocab server: a section per "# title", each word with its card numbers.
		VocabHelper.WordListItem item = new VocabHelper.WordListItem();
		item.id = 5;
		item.deckId = deck.getId();
		item.name = "Pets";
		item.text = "# Cats\r\ncat\t1\r\n# Dogs\r\ndog\t2,9\r\n";
		WordListState.addList(item);
		WordListState state = deck.getWordListState();
		WordListState.WordList list = state.findList(5);
		assertEquals(2, list.sections.size());
		assertEquals("Dogs", ((WordListState.WordSection) list.sections.get(1)).title);
		assertEquals(2, list.total);
		assertEquals(1, list.known); // dog is unlearned and card 9 does not exist
		assertTrue(((WordListState.Entry) cat.wordListEntries.get(0)).info == list);

		// Picks are kept per slot across a reload; the quick list stays first.
		WordListState.WordItem word = (WordListState.WordItem) ((WordListState.WordSection) list.sections.get(0)).items.get(0);
		word.setSelected(1, true);
		state.save();
		state.reload();
		word = (WordListState.WordItem) ((WordListState.WordSection) state.findList(5).sections.get(0)).items.get(0);
		assertTrue(word.isSelected(1) && !word.isSelected(0));
		assertEquals("Quick List", ((WordListState.WordList) state.getLists().get(0)).name);

		state.add(dog);
		assertTrue(state.contains(dog) && !state.contains(cat));
		state.refresh();
		assertEquals(1, ((WordListState.WordList) state.getLists().get(0)).total);
		state.remove(dog);
		state.refresh();
		assertFalse(state.contains(dog));
		state.moveList(1, 0);
		assertEquals(5, ((WordListState.WordList) state.getLists().get(0)).id);
		state.removeList(state.findList(5));
		assertNull(state.findList(5));
	}
}
