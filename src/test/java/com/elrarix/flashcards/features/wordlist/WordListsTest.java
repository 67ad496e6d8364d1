package com.elrarix.flashcards.features.wordlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.CardsTest;
import com.elrarix.flashcards.activity.Screens;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;

/** Word lists of a vocabulary deck: lists added from the vocab server, picked, deleted and reordered. */
@RunWith(RobolectricTestRunner.class)
public class WordListsTest {
	@Test
	@Config(instrumentedPackages = "fresh.w")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addPickAndManageWordLists() throws Exception {
		ReplacementServer server = new ReplacementServer(0, null);
		// The vendor's published lists, for the word cards deck (type 1).
		server.put("/vocab-server.example/Content.json", "{\"WordListArray\": ["
			+ "{\"Id\": 11, \"DeckId\": 1, \"Name\": \"Pets\", \"Desc\": \"Animals at home\", \"Text\": \"# Mammals\\r\\ndog\\t1\\r\\ncat\\t2\\r\\nhorse\\t3\\r\\n# Fish\\r\\ngoldfish\\t4\\r\\n\"},"
			+ "{\"Id\": 12, \"DeckId\": 1, \"Name\": \"Food\", \"Desc\": null, \"Text\": \"bread\\t5\\r\\n\"},"
			+ "{\"Id\": 13, \"DeckId\": 2, \"Name\": \"Phrases\", \"Desc\": null, \"Text\": \"hello\\t1\\r\\n\"}]}");
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString(AppUtils.REPLACEMENT_SERVER_KEY, server.getUrl()).commit();
		ActivityController<? extends Activity> list = CardsTest.cardList("Words", "Other", "Phrasebook");
		for (String word : new String[] {"dog", "cat", "horse", "goldfish"})
			CardsTest.back(CardsTest.addCard(list, word), list);
		// A vocabulary deck of word cards (type 1), as the vocab install leaves it: no screen makes one.
		Deck2 deck = (Deck2) AppSettings.getInstance().getAllDecks().get(0);
		Field type = Deck2.class.getDeclaredField("type");
		type.setAccessible(true);
		type.setInt(deck, 1);

		// The deck list opens a word-list deck's study options with these arguments.
		AppUtils.getInstance().setScreenArgs("StudyOptions", deck, null);
		list.get().startActivity(new Intent(list.get(), WordListActivity.class));
		ActivityController<? extends Activity> options = CardsTest.next(list);
		CardsTest.tap(options, "Manage Lists");
		ActivityController<? extends Activity> manage = CardsTest.next(options);
		// Add List asks the server for the lists of this kind of deck; a tap adds one with its text.
		ActivityController<? extends Activity> add = addList(manage, "Pets");
		assertEquals("GetWordLists", action(server.requests.get(server.requests.size() - 2)));
		assertEquals("GetListText", action(server.last("/vocab-server.example/api/Vocab")));
		CardsTest.back(add, manage);
		CardsTest.back(addList(manage, "Food"), manage);
		// The two lists at the top can't be deleted; Food can.
		CardsTest.tap(manage, "Delete List");
		ActivityController<? extends Activity> delete = CardsTest.next(manage);
		assertEquals("[Delete List, Food, Delete List]", Screens.texts(delete.get()).toString());
		CardsTest.tap(delete, "Food");
		assertEquals("Food", CardsTest.answer(true));
		CardsTest.back(delete, manage);
		CardsTest.tap(manage, "Reorder Lists");
		ActivityController<? extends Activity> reorder = CardsTest.next(manage);
		CardsTest.tap(reorder, "Reorder");
		Screens.tapRow(reorder.get(), row -> "Pets".equals(row.getLabel()));
		Screens.tapRow(reorder.get(), row -> "Quick List".equals(row.getLabel()));
		assertEquals("[Reorder Lists, Pets, Animals at home, Quick List, Reorder, Reorder Lists]", Screens.texts(reorder.get()).toString());
		CardsTest.back(reorder, manage);
		CardsTest.back(manage, options);
		assertEquals("[Study Options, Study, Cards to Study / Word Lists, Pets, 0 / 4, Quick List, 0 / 0, Mode, Basic Study, Spaced Repetition, Slideshow, Direction, Manage Lists, Advanced, Study Options]", Screens.texts(options.get()).toString());
		Launcher.screenshot(options.get(), "target/word-list-options.png");

		// A list's words, picked by section (Toggle All) or one by one, and kept.
		CardsTest.tap(options, "Pets");
		ActivityController<? extends Activity> words = CardsTest.next(options);
		assertEquals("[Pets, Mammals, dog, cat, horse, Toggle All, Long-press to view words., Fish, goldfish, Pets]", Screens.texts(words.get()).toString());
		CardsTest.tap(words, "Toggle All");
		CardsTest.tap(words, "goldfish");

		CardsTest.back(words, options);
		String kept = AppUtils.getInstance().readTextFile(AppSettings.getInstance().getDataPath() + "WordLists/1.json", false);
		assertTrue(kept, kept.contains("\"Selected\":[\"0:dog\",\"0:cat\",\"0:horse\",\"0:goldfish\"]"));

		// Slideshow mode is the one the mode rows then show.
		CardsTest.tap(options, "Slideshow");
		assertTrue(deck.isSlideshow());
		// Spaced repetition mode, then Study: no direction of the deck is on.
		CardsTest.tap(options, "Spaced Repetition");
		CardsTest.tap(options, "Study");
		assertEquals(3, deck.getConfig().getMode());
		assertEquals("Please select a direction.", CardsTest.answer(true));

		// An ordinary deck's options offer to move the study options there.
		AppUtils.getInstance().setScreenArgs("DeckOptions", deck, null);
		options.get().startActivity(new Intent(options.get(), WordListActivity.class));
		ActivityController<? extends Activity> deckOptions = CardsTest.next(options);
		assertEquals("[Study Options, Move Study Options Here, Study Options]", Screens.texts(deckOptions.get()).toString());
		CardsTest.back(deckOptions, options);

		// The quick list, as the card editor's and the study menu's Quick List rows change it: kept
		// by card number and first in the list; refreshed counts follow it.
		WordListState state = deck.getWordListState();
		app.card.CardItem dog = (app.card.CardItem) deck.getCards().get(0);
		state.add(dog);
		state.refresh();
		assertTrue(state.contains(dog) && !state.contains((app.card.CardItem) deck.getCards().get(1)));
		assertEquals(1, state.findList(0).total);
		state.remove(dog);
		state.refresh();
		assertTrue(!state.contains(dog) && state.findList(0).total == 0);
		// A cloud deck's card editor has the Quick List row (no screen makes one either); a card
		// whose front starts with "#" is a word of the quick list, not a section title.
		CardsTest.back(CardsTest.addCard(list, "#hashtag"), list);
		deck.cloudDeck = true;
		CardsTest.tap(list, "#hashtag");
		ActivityController<? extends Activity> card = CardsTest.next(list);
		CardsTest.tap(card, "Quick List");
		CardsTest.back(card, list);
		Screens.comeBack(options);
		CardsTest.tap(options, "Quick List");
		assertEquals("[Quick List, #hashtag, Long-press to view words., Quick List]", Screens.texts(CardsTest.next(options).get()).toString());
		// A phrase deck (type 2, the third deck) adds a list of its kind to its own lists.
		Deck2 phrasebook = (Deck2) AppSettings.getInstance().getAllDecks().get(2);
		type.setInt(phrasebook, 2);
		AppUtils.getInstance().setScreenArgs("StudyOptions", phrasebook, null);
		list.get().startActivity(new Intent(list.get(), WordListActivity.class));
		ActivityController<? extends Activity> phraseOptions = CardsTest.next(list);
		CardsTest.tap(phraseOptions, "Manage Lists");
		ActivityController<? extends Activity> phraseLists = CardsTest.next(phraseOptions);
		CardsTest.back(addList(phraseLists, "Phrases"), phraseLists);
		CardsTest.back(phraseLists, phraseOptions);
		assertTrue(Screens.texts(phraseOptions.get()).toString(), Screens.texts(phraseOptions.get()).contains("Phrases"));
		server.stop();
	}
	private static ActivityController<? extends Activity> addList(ActivityController<? extends Activity> manage, String name) throws Exception {
		CardsTest.tap(manage, "Add List");
		ActivityController<? extends Activity> add = CardsTest.next(manage);
		for (int wait = 0; wait < 50 && !Screens.texts(add.get()).contains(name); wait++) {
			Thread.sleep(100);
			CardsTest.idle();
		}
		CardsTest.tap(add, name);
		assertEquals(name, CardsTest.answer(true));
		Thread.sleep(1000);
		CardsTest.idle();
		return add;
	}

	private static String action(ReplacementServer.Request request) {
		return request.text().replaceAll(".*\"Action\":\"([^\"]*)\".*", "$1");
	}
}
