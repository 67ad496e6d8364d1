package app.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elrarix.flashcards.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.base.CountdownBarView;
import app.settings.AppSettings;
import util.AnswerDiff;
import z0.AudioCodec;

/** The rules that studying rests on: scheduling an answer, the typed-answer diff, encrypted recordings, the countdown bar. */
@RunWith(RobolectricTestRunner.class)
public class StudyRulesTest {
	private Deck2 deck;
	private final double now = System.currentTimeMillis() / 1000.0;

	@Test
	@Config(instrumentedPackages = "fresh.rules.b")
	public void shortTermGoalAndSpacedRepetitionSettingsDecideTheCardsOfASet() throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		for (String front : new String[] {"perro", "gato", "casa", "pez", "pan", "sol"}) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(front, 0);
			deck.insertCard(card, true);
		}
		DeckConfig config = deck.getConfig();
		CardItem perro = deck.getCards().get(0), gato = deck.getCards().get(1), casa = deck.getCards().get(2);
		// Short Term Goal: a wrong answer takes Reduce Streak off a streak (to Zero: all of it); Remove After Reach Goal
		// leaves out a card whose streak reached the Target Streak; Max Cards in Round keeps that many of the rest.
		config.setCardOrder(2);
		config.setTargetStreak(3);
		config.setRemoveAfterReachGoal(true);
		config.setReduceStreak(1);
		for (int grade : new int[] {1, 1, 1})
			deck.applyAnswer(perro, grade, 0, false, deck);
		for (int grade : new int[] {1, 1, 0})
			deck.applyAnswer(gato, grade, 0, false, deck);
		assertEquals(1, gato.getStreak(0));
		config.setReduceStreak(15);
		for (int grade : new int[] {1, 1, 0})
			deck.applyAnswer(casa, grade, 0, false, deck);
		assertEquals(0, casa.getStreak(0));
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 5 && !deck.getSessionCards().contains(perro));
		config.setGoalMaxCardsInRound(2);
		deck.resetSession();
		assertEquals(2, deck.getTotalCount());
		// Spaced Repetition: the new set takes Max New Cards of the new cards, in the deck's order with Cards Become New In Order.
		config.setCardOrder(3);
		config.setMaxNewCards(2);
		config.setCardsBecomeNew(1);
		deck.setStage(0);
		assertTrue(deck.getTotalCount() == 2 && deck.getActiveCard() == deck.getCards().get(3));
	}

	/** A review card (status 2) last seen hoursAgo ago with the given interval, due dueInHours from now. */
	private int review(int interval, int hoursAgo, int dueInHours, int grade, int[] elapsed) {
		return CardItem.computeInterval(2, now - hoursAgo * 3600.0, interval, now + dueInHours * 3600.0, 0, grade, false, deck, elapsed);
	}

	@Test
	@Config(instrumentedPackages = "fresh.rules.a")
	public void intervalsFollowTheDecksFactorsAndAnAnswerUpdatesTheCard() throws Exception {
		Launcher.launch();
		deck = AppSettings.getInstance().addDeck("Spanish", null);
		DeckConfig config = deck.getConfig();
		config.setCorrectIntervalFactor(2.0f);
		config.setEarlyCorrectFactor(1.0f);
		config.setWrongIntervalFactor(0.5f);
		config.setMinimumInterval(8);
		config.setMaximumInterval(365);
		config.setLateReviewAdjustment(false);

		// On time: good doubles the interval, again halves it but never below the minimum.
		assertEquals(96, review(48, 48, 0, 1, null));
		assertEquals(24, review(48, 48, 0, 0, null));
		assertEquals(8, review(10, 10, 0, 0, null));
		// Reviewed before it is due: good keeps the interval, again still shrinks it.
		assertEquals(48, review(48, 12, 36, 1, null));
		assertEquals(24, review(48, 12, 36, 0, null));
		// Good is capped at the Maximum Interval (365 days), again at the Max Interval After Wrong (6 days unless set).
		assertEquals(365 * 24, review(3000 * 24, 3000 * 24, 0, 1, null));
		assertEquals(6 * 24, review(30 * 24, 30 * 24, 0, 0, null));
		config.setMaxIntervalAfterWrong(3);
		assertEquals(3 * 24, review(30 * 24, 30 * 24, 0, 0, null));

		// Late by 72 h on a 48 h interval: with late adjustment the interval first grows half-way (84 h).
		config.setLateReviewAdjustment(true);
		int[] elapsed = new int[1];
		assertEquals(168, review(48, 120, -72, 1, elapsed));
		assertEquals(120, elapsed[0]);
		// Again scales the interval as it was before the adjustment.
		assertEquals(24, review(48, 120, -72, 0, null));

		// Fixed grades from a new card: 200 a year (360 days), 201 a day, others that many days.
		assertEquals(8640, CardItem.computeInterval(0, 0, 0, 0, 0, 200, false, deck, null));
		assertEquals(24, CardItem.computeInterval(0, 0, 0, 0, 0, 201, false, deck, null));
		assertEquals(168, CardItem.computeInterval(0, 0, 0, 0, 0, 7, false, deck, null));
		// A new card answered wrong stays at 0 (it comes back in this session).
		assertEquals(0, CardItem.computeInterval(0, 0, 0, 0, 0, 0, false, deck, null));

		// An answer moves a card through its learning steps and counts today's figures.
		AppSettings.getInstance().saveAll();
		config.setNewToActiveAfter(2);
		deck.getConfig().setFirstIntervalAfterCorrect(20);
		CardItem card = CardItem.createEmpty(deck);
		card.setFieldValue("perro", 0);
		deck.insertCard(card, true);

		// Right once: still learning (one step of two), due again now.
		deck.applyAnswer(card, 1, 0, true, deck);
		assertEquals(1, card.getStatus(0));
		assertEquals(0, card.getIntervalHours(0));
		assertEquals(1, card.getStreak(0));
		// Right twice: it graduates to review with the first interval (20 h, fuzz at most 10 %), due that far ahead.
		deck.applyAnswer(card, 1, 0, true, deck);
		assertEquals(2, card.getStatus(0));
		int interval = card.getIntervalHours(0);
		assertTrue(String.valueOf(interval), interval >= 18 && interval <= 22);
		assertEquals(interval * 3600.0, card.getNextViewDate(0) - card.getLastViewDate(0), 300);
		// Wrong on a studied card: it stays in review with a shorter interval and counts as a rep and a relearn; SR Repeat
		// Missed 1 hour makes it due again that soon.
		config.setSrRepeatMissed(3);
		deck.applyAnswer(card, 0, 0, true, deck);
		assertEquals(now + 3600, card.getNextViewDate(0), 300);
		assertEquals(2, card.getStatus(0));
		assertEquals(0, card.getStreak(0));
		assertEquals(3, card.getTotalCount(0));
		assertEquals(2, card.getCorrectCount(0));
		int[] today = deck.getDailyStats(0).get(data.DeckStats.today());
		assertEquals(3, today[data.DeckStats.REPS]);
		assertEquals(1, today[data.DeckStats.RELEARN]);
		assertEquals(1, today[data.DeckStats.NEW_CARDS]);
		assertEquals(2, today[data.DeckStats.CORRECT]);
		// The session counts the right answers as done.
		assertEquals(2, deck.getDoneCount());
		// What was saved is what a new load reads.
		deck.loadCards();
		CardItem stored = deck.getCards().get(0);
		assertEquals(2, stored.getStatus(0));
		assertEquals(3, stored.getTotalCount(0));
		assertEquals(card.getIntervalHours(0), stored.getIntervalHours(0));

		// Multiple choice: the card and others up to the number of options; another card with the same answer is right too.
		stored.setFieldValue("dog", 1);
		for (String[] words : new String[][] {{"perrito", "dog"}, {"gato", "cat"}, {"pez", "fish"}}) {
			CardItem other = CardItem.createEmpty(deck);
			other.setFieldValue(words[0], 0);
			other.setFieldValue(words[1], 1);
			deck.insertCard(other, true);
		}
		String right = "";
		for (Object slot : deck.buildTagList(stored, 2, deck))
			right += ((data.AnswerSlot) slot).correct ? ((data.AnswerSlot) slot).card.getFieldValue(0) + " " : "";
		assertTrue(right, right.contains("perro ") && right.contains("perrito ") && right.length() == "perro perrito ".length());
		config.setMaxOptions(2);
		java.util.ArrayList<?> two = deck.buildTagList(stored, 2, deck);
		assertEquals(2, two.size());
		assertTrue(((data.AnswerSlot) two.get(0)).card == stored || ((data.AnswerSlot) two.get(1)).card == stored);
		// The card's own wrong answers (Answer 1-4) come before other cards', in their order with Custom in Order;
		// Ignore Custom Choices leaves them out.
		config.setMaxOptions(3);
		config.setCustomInOrder(true);
		stored.setExtraField("wolf", 0);
		stored.setExtraField("fox", 1);
		String own = "";
		for (Object slot : deck.buildTagList(stored, 2, deck))
			own += ((data.AnswerSlot) slot).text != null ? ((data.AnswerSlot) slot).text + " " : "";
		assertEquals("wolf fox ", own);
		config.setIgnoreCustomChoices(true);
		for (Object slot : deck.buildTagList(stored, 2, deck))
			assertNull(((data.AnswerSlot) slot).text);

		// Which set a spaced-repetition round studies: only new cards wait → the new set (0); a due card too → the
		// dialog asks Due or New (3); the set picked is studied alone, and the next round asks again.
		assertEquals(0, deck.getReviewCount());
		stored.setNextViewDate(now - 60, 0);
		assertEquals(3, deck.getReviewCount());
		deck.setSortMode(1);
		deck.setStage(deck.getReviewCount());
		assertEquals(1, deck.getTotalCount());
		assertTrue(deck.getActiveCard() == stored);
		assertEquals(3, deck.getReviewCount());
		// Due Cards Priority: the due set by interval, lowest first (the default) or highest first.
		CardItem due = deck.getCards().get(2);
		due.setStatus(2, 0);
		due.setIntervalHours(240, 0);
		due.setNextViewDate(now - 60, 0);
		deck.setStage(1);
		assertTrue(deck.getTotalCount() == 2 && deck.getActiveCard() == stored);
		config.setDueCardsPriority(2);
		deck.setStage(1);
		assertTrue(deck.getActiveCard() == due);
		due.setStatus(0, 0);
		due.setIntervalHours(0, 0);
		due.setNextViewDate(0, 0);

		// Cards to Study (perro, perrito, gato, pez): an excluded card is left out unless shown; flagged cards alone;
		// a range of card numbers, in the deck or among the cards the other filters take.
		deck.getCards().get(1).setLearned(true, 0);
		deck.resetSession();
		assertEquals(3, deck.getTotalCount());
		deck.setExcludedFilter(2);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 1 && deck.getActiveCard() == deck.getCards().get(1));
		deck.setExcludedFilter(0);
		deck.getCards().get(3).setFlagged(true);
		deck.setFlaggedFilter(1);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 1 && deck.getActiveCard() == deck.getCards().get(3));
		deck.setFlaggedFilter(0);
		config.setRangeEnabled(true);
		config.setRangeFrom(2);
		config.setRangeTo(3);
		deck.resetSession();
		assertEquals(1, deck.getTotalCount());
		config.setRangeApplyAfter(true);
		deck.resetSession();
		assertEquals(2, deck.getTotalCount());
		assertTrue(!deck.getSessionCards().contains(stored));
		// Streak ≤ 1 takes perro (streak 0 after its wrong answer) and the new cards; > 1 none of them.
		config.setRangeEnabled(false);
		deck.setStreakFilter(2);
		assertEquals("\u2264 1", config.getShowStreak());
		deck.resetSession();
		assertEquals(3, deck.getTotalCount());
		config.setStreakGreater(true);
		deck.resetSession();
		assertEquals(0, deck.getTotalCount());
		deck.setStreakFilter(0);
		// Interval (perro active at 20 h, the others new): > 3 days takes none, > Target (0 days) perro.
		config.setIntervalFilter(3);
		config.setIntervalGreater(true);
		assertEquals("> 3 days", config.getShowInterval());
		deck.resetSession();
		assertEquals(0, deck.getTotalCount());
		config.setIntervalFilter(402);
		config.setTargetInterval(0);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 1 && deck.getActiveCard() == stored);
		config.setIntervalFilter(0);
		// Review Count ≥ 3 (code 4) takes perro, answered three times; < 3 the others.
		config.setReviewCountFilter(4);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 1 && deck.getActiveCard() == stored);
		config.setReviewCountLess(true);
		assertEquals("< 3", config.getShowReviewCount());
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 2 && !deck.getSessionCards().contains(stored));
		config.setReviewCountFilter(0);
		// The additional Interval reads the statistics set chosen: Active takes perro on set 1 (its study direction), none on set 2.
		config.setOtherIntervalFilter(401);
		deck.resetSession();
		assertEquals(1, deck.getTotalCount());
		config.setOtherStatisticsSet(1);
		deck.resetSession();
		assertEquals(0, deck.getTotalCount());
		config.setOtherIntervalFilter(0);
		// A quiz with Quiz Card Count 0 takes all the cards.
		config.setQuiz(true);
		config.setQuizCardCount(0);
		deck.resetSession();
		assertEquals(3, deck.getTotalCount());
		config.setQuiz(false);
		// Categories: Animals (perro, gato) and Pets (perro) in group 1, Nouns (pez) in group 2. In a group, Or takes a card
		// in a ticked category or in none, And needs each ticked one, and Unassigned unticked leaves out those in none;
		// the groups are joined by And, or by Or.
		Category animals = new Category(-1, deck, 1, "Animals", 0, 0), pets = new Category(-1, deck, 1, "Pets", 1, 0), nouns = new Category(-1, deck, 2, "Nouns", 0, 0);
		for (Category category : new Category[] {animals, pets, nouns})
			deck.addCategory(category, true);
		CardItem gato = deck.getCards().get(2);
		stored.addEntry(0, animals);
		stored.addEntry(0, pets);
		gato.addEntry(0, animals);
		deck.getCards().get(3).addEntry(1, nouns);
		deck.deselectCategory(animals);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 2 && !deck.getSessionCards().contains(gato));
		deck.selectCategory(animals);
		deck.setCategoryAnd(true, 0);
		deck.setUncategorizedHidden(true, 0);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 1 && deck.getActiveCard() == stored);
		deck.setUncategorizedHidden(true, 1);
		deck.resetSession();
		assertEquals(0, deck.getTotalCount());
		deck.setCategoryOr(true);
		deck.resetSession();
		assertTrue(deck.getTotalCount() == 2 && !deck.getSessionCards().contains(gato));
		// Limit Options to Category 1: the other answers come from cards in perro's category of group 1 (gato) only.
		config.setLimitOptionsToCategory(1);
		for (Object slot : deck.buildTagList(stored, 2, deck))
			assertTrue(((data.AnswerSlot) slot).card == stored || ((data.AnswerSlot) slot).card == gato);
		// An excluded due card is no set to pick: only new cards wait.
		stored.setLearned(true, 0);
		assertEquals(0, deck.getReviewCount());
	}

	private static String diff(String expected, String typed) {
		AnswerDiff answerDiff = new AnswerDiff();
		LinkedList<AnswerDiff.Diff> diffs = answerDiff.computeDiff(expected, typed);
		answerDiff.cleanupSemantic(diffs);
		StringBuilder out = new StringBuilder();
		for (AnswerDiff.Diff d : diffs)
			out.append(d.operation == AnswerDiff.Operation.EQUAL ? "=" : d.operation == AnswerDiff.Operation.DELETE ? "-" : "+").append(d.text).append(' ');
		return out.toString().trim();
	}

	@Test
	public void aTypedAnswerIsMarkedAgainstTheExpectedOne() {
		assertEquals("=c -a +u =t", diff("cat", "cut"));
		assertEquals("=hello", diff("hello", "hello"));
		assertEquals("=hel -lo", diff("hello", "hel"));
		assertEquals("=g +r =ato", diff("gato", "grato"));
		assertEquals("-hola", diff("hola", ""));
		assertEquals("+hola", diff("", "hola"));
		assertEquals("", diff("", ""));
		// A lone shared letter does not split a mostly wrong answer; a longer shared run stays marked right.
		assertEquals("-abc +xby =de", diff("abcde", "xbyde"));
		assertEquals("=a -b +x =cde -f +y", diff("abcdef", "axcdey"));
	}

	@Test
	public void encryptedRecordingsAndTextOpenOnlyWithTheirKey() {
		byte[] key = "deck key".getBytes(StandardCharsets.UTF_8), other = "other key".getBytes(StandardCharsets.UTF_8);
		byte[] audio = new byte[1000];
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i * 7);
		byte[] sealed = AudioCodec.encrypt(audio, key);
		assertArrayEquals(audio, AudioCodec.decrypt(sealed, key));
		assertFalse(java.util.Arrays.equals(sealed, AudioCodec.encrypt(audio, key)));
		byte[] wrong = AudioCodec.decrypt(sealed, other);
		if (wrong != null)
			assertFalse(java.util.Arrays.equals(audio, wrong));
		assertArrayEquals(new byte[0], AudioCodec.decrypt(AudioCodec.encrypt(new byte[0], key), key));
		assertNull(AudioCodec.decrypt(new byte[20], key));
		assertNull(AudioCodec.encrypt(audio, null));

		String side = "Ni hao \u4f60\u597d\tline\n2";
		String text = AudioCodec.encode(side, key, false);
		assertFalse(text.contains("\n"));
		assertEquals(side, AudioCodec.decode(text, key));
		assertNotEquals(side, AudioCodec.decode(text, other));
		assertNull(AudioCodec.decode("not base64 !", key));
		assertEquals("", AudioCodec.encode(null, key, true));
		assertNull(AudioCodec.encode(null, key, false));
		assertEquals("", AudioCodec.decode("", key));
	}

	@Test
	public void aCountdownInsideACardShowsWhileRunningAndHidesWhenTimeIsUp() throws Exception {
		CountdownBarView bar = new CountdownBarView(RuntimeEnvironment.getApplication(), false);
		bar.start(0.2f);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, bar.getVisibility());
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}
}
