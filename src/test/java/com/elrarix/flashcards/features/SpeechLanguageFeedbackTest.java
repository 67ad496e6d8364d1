package com.elrarix.flashcards.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;

import com.elrarix.flashcards.Driver;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.Screens;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.features.tts.TtsActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import stubserver.ReplacementServer;
import table.MenuItem;

/** Text to speech, the app's language, translate and define lookups, and feedback, each run from the start. */
@RunWith(RobolectricTestRunner.class)
public class SpeechLanguageFeedbackTest {
	private Driver app;

	@After
	public void stop() {
		if (app != null)
			app.stop();
	}

	/** Add → Empty Deck named name, back to the deck list; then its cards (side 1 / side 2 pairs). */
	private Deck2 deck(String name, String... cards) throws Exception {
		app.tap("Add");
		app.tap("Empty Deck");
		app.tap("Deck Name");
		app.type(name);
		app.tap("Create Deck");
		for (int i = 0; i < 4 && !(app.top() instanceof DecksActivity); i++)
			app.back();
		Deck2 deck = null;
		for (Object each : AppSettings.getInstance().getAllDecks())
			if (((Deck2) each).getName().equals(name))
				deck = (Deck2) each;
		for (String pair : cards) {
			CardItem card = CardItem.createEmpty(deck);
			card.setFieldValue(pair.split("/", -1)[0], 0);
			if (pair.split("/", -1)[1].length() > 0)
				card.setFieldValue(pair.split("/", -1)[1], 1);
			deck.insertCard(card, false);
		}
		return deck;
	}

	/** A progress dialog ("Loading...", which can't be cancelled) is up. */
	private static boolean loading() {
		return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof android.app.ProgressDialog && dialog.isShowing());
	}

	@Test
	@Config(instrumentedPackages = "fresh.tts")
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void voicesSpeedsSamplesAndTheSoundOfEveryCard() throws Exception {
		ShadowTextToSpeech.addVoice(new Voice("es-es-x-eea-local", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
		app = new Driver();
		app.start();
		Deck2 deck = deck("Spanish", "perro/dog", "gato/cat");
		app.tap("Spanish");
		app.tap("Settings");
		app.tap("Sound");
		TtsActivity tts = (TtsActivity) app.tap("Text to Speech (TTS)");
		com.elrarix.flashcards.Launcher.screenshot(tts, "target/tts.png");

		// Side 1: Amazon Polly, Spanish (Lucia): the sample is asked for and kept.
		app.tap("Voice 1");
		app.tap("Amazon Polly *");
		app.tap("Spanish, European");
		app.tap("Lucia (Neural)");
		assertEquals(90, deck.getConfig().getVoiceTypes()[0]);
		assertEquals("neural Lucia", deck.getConfig().getVoiceExtras()[0]);
		File sample = new File(AppSettings.getInstance().getCacheRoot() + "SampleTtsMp3/Polly neural Lucia 0.mp3");
		app.await(() -> sample.length() > 0);
		ReplacementServer.Request sent = app.server.last("/polly.us-east-1.amazonaws.com/v1/speech");
		assertTrue(sent.text(), sent.text().contains("\"VoiceId\":\"Lucia\"") && sent.text().contains("1 2 3"));
		app.back();
		app.back();
		app.back();
		assertTrue(app.texts().contains("Amazon Polly: Lucia"));

		// Its speed +2.
		app.tap("Voice 1 Speed");
		app.tap("+2");
		for (int i = 0; i < 2 && !(app.top() instanceof TtsActivity); i++)
			app.back();
		assertEquals(2, deck.getConfig().getSpeeds()[0]);
		assertEquals("+2", app.texts().get(app.texts().indexOf("Voice 1 Speed") + 1));

		// Side 2: the Android voice for Spanish (Spain); its sample is spoken.
		app.tap("Voice 2");
		app.tap("Android");
		// The device's engine starts (Robolectric's engine reports no start of its own).
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		app.settle();
		app.tap("Spanish (Spain)");
		app.tap("Default");
		assertEquals(99, deck.getConfig().getVoiceTypes()[1]);
		assertEquals("1 2 3", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		for (int i = 0; i < 4 && !app.texts().contains("Download Sound"); i++)
			app.back();
		assertTrue(app.texts().contains("Spanish (Spain)"));

		// Download Sound: every card's side 1 gets its Polly mp3 (side 2 speaks on the device), and the "Loading..." goes.
		app.tap("Download Sound");
		app.await(() -> deck.getCards().get(1).getSoundName(0) != null && !loading());
		for (CardItem card : deck.getCards()) {
			assertTrue(card.getSoundName(0).startsWith("tts_"));
			assertTrue(new File(card.getSoundPath(0, false)).length() > 0);
			assertNull(card.getSoundName(1));
		}
		assertTrue(app.server.last("/polly.us-east-1.amazonaws.com/v1/speech").text().contains("gato"));
		assertTrue(app.server.last("/polly.us-east-1.amazonaws.com/v1/speech").text().contains("rate=\\\"120%\\\""));

		// Delete Existing TTS Files, side 1: the files go, and so does its "Loading...".
		String path = deck.getCards().get(0).getSoundPath(0, false);
		app.tap("Delete Existing TTS Files");
		app.tap("Delete Existing TTS Files");
		app.await(() -> !new File(path).exists() && !loading());
		assertNull(deck.getCards().get(0).getSoundName(0));

		// The card editor's Download TTS: perro's side 1 sound again.
		for (int i = 0; i < 8 && !(app.top() instanceof DecksActivity); i++)
			app.back();
		app.tap("Edit");
		app.tap("Spanish");
		app.tap("Edit Cards");
		app.tap("perro");
		app.tap("Download TTS");
		app.await(() -> deck.getCards().get(0).getSoundName(0) != null);
		assertTrue(new File(deck.getCards().get(0).getSoundPath(0, false)).length() > 0);
		assertNull(deck.getCards().get(1).getSoundName(0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.voicedata")
	public void theAndroidVoiceDataIsDownloadedAndTheChoiceReadBackOnANewStart() throws Exception {
		Voice missing = new Voice("es-es-x-eea-local", new Locale("es", "ES"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
		ShadowTextToSpeech.addVoice(missing);
		app = new Driver();
		app.start();
		Deck2 deck = deck("Spanish");
		app.tap("Spanish");
		app.tap("Settings");
		app.tap("Sound");
		app.tap("Text to Speech (TTS)");
		app.tap("Voice 1");
		app.tap("Android");
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		app.settle();
		app.tap("Spanish (Spain)");
		// The voice is not on the device: Download has the engine fetch it (an empty text spoken in its language).
		assertEquals("[Android, Spanish (Spain), Download, Android]", app.texts().toString());
		app.tap("Download");
		assertEquals("", shadowOf(engine).getLastSpokenText());
		assertEquals(new Locale("es", "ES"), shadowOf(engine).getCurrentLanguage());
		assertEquals("Downloading...", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The engine has installed it: within the second the voice's rows are offered.
		ShadowTextToSpeech.reset();
		ShadowTextToSpeech.addVoice(new Voice(missing.getName(), missing.getLocale(), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
		app.await(() -> app.texts().contains("Default"));
		app.tap("Default");
		assertEquals(99, deck.getConfig().getVoiceTypes()[0]);
		assertEquals("|es|ES|||", deck.getConfig().getVoiceIds()[0]);
		for (int i = 0; i < 8 && !(app.top() instanceof DecksActivity); i++)
			app.back();

		// A new start (the app's state made again from its database): the deck's voice is read back.
		app.restart();
		Deck2 again = (Deck2) AppSettings.getInstance().getAllDecks().get(0);
		assertTrue(again != deck);
		assertEquals(99, again.getConfig().getVoiceTypes()[0]);
		assertEquals("|es|ES|||", again.getConfig().getVoiceIds()[0]);
		assertEquals("Spanish (Spain)", TtsHelper.getVoiceName(again, 0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.language", qualifiers = "de")
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theAppLanguageIsChosenDownloadedAndShown() throws Exception {
		app = new Driver();
		// What the translators put on the translation server.
		app.server.put("/service.example/languages/fr", "{\"Id\":3,\"Language\":\"French\",\"LanguageLocal\":\"Fran\u00e7ais\",\"LanguageCode\":\"fr\",\"Translators\":\"ann\",\"Active\":1,\"Partial\":0,\"ProdModLongDate\":120,\"PendModLongDate\":150}");
		app.server.put("/service.example/languages/eo", "{\"Id\":4,\"Language\":\"Esperanto\",\"LanguageLocal\":\"Esperanto\",\"LanguageCode\":\"eo\",\"Translators\":\"bob\",\"Active\":0,\"Partial\":1,\"ProdModLongDate\":0,\"PendModLongDate\":90}");
		app.server.put("/service.example/translations/fr.txt", "Decks\tPaquets\r\nEdit\tModifier\r\n");
		app.start();
		// The device speaks German: the bundled table is used.
		assertEquals("Stapel", app.texts().get(0));
		app.tap("Settings");
		app.tap("App Language");
		app.tap("Language");
		app.await(() -> app.texts().contains("French / Fran\u00e7ais"));
		assertEquals("[App Language, Default, French / Fran\u00e7ais, App Language]", app.texts().toString());
		// Asked again within ten minutes, the list is the one kept; a language added on the server meanwhile shows after them.
		app.server.put("/service.example/languages/it", "{\"Id\":5,\"Language\":\"Italian\",\"LanguageLocal\":\"Italiano\",\"LanguageCode\":\"it\",\"Translators\":\"cy\",\"Active\":1,\"Partial\":0,\"ProdModLongDate\":100,\"PendModLongDate\":100}");
		app.back();
		app.tap("Language");
		assertEquals(1, app.server.requests.stream().filter(r -> r.path.equals("/service.example/api/Translate") && r.text().contains("GetLanguages")).count());
		assertFalse(app.texts().contains("Italian / Italiano"));
		AppUtils.getInstance().putPrefLong("TranslateLangCheck", AppUtils.getInstance().getPrefLong("TranslateLangCheck") - 601000);
		app.back();
		app.tap("Language");
		app.await(() -> app.texts().contains("Italian / Italiano"));
		assertEquals(2, app.server.requests.stream().filter(r -> r.path.equals("/service.example/api/Translate") && r.text().contains("GetLanguages")).count());
		// Italian is listed but has no translations file on the server: the download fails with an alert and the app language stays.
		app.tap("Italian / Italiano");
		app.tap("Download and Apply");
		assertEquals("No translations returned.", Driver.alert());
		app.press("OK");
		assertNull(AppUtils.getInstance().getSetting("CurLanguageCode"));
		assertFalse(new File(AppSettings.getInstance().getDataPath() + "Translations/it.txt").exists());
		app.back();
		app.tap("French / Fran\u00e7ais");
		app.tap("Download and Apply");
		assertEquals("GetTranslations", ((java.util.Map) org.json.simple.JSONValue.parse(app.server.last("/service.example/api/Translate").text())).get("Action"));
		assertTrue(new File(AppSettings.getInstance().getDataPath() + "Translations/fr.txt").exists());
		for (int i = 0; i < 5 && !(app.top() instanceof DecksActivity); i++)
			app.back();
		assertEquals("[Paquets, Modifier]", app.texts().subList(0, 2).toString());

		// A translator (ID t1) also sees the languages not yet active; Default gives the device's language back.
		app.tap("Settings");
		app.tap("App Language");
		app.tap("Translator ID");
		com.elrarix.flashcards.Launcher.screenshot(app.top(), "target/translator-id.png");
		// Its note reads dark on the white page (the theme's Header Text Color), not white on white.
		android.widget.TextView note = Screens.all(app.top(), android.widget.TextView.class).stream().filter(v -> v.getText().toString().startsWith("Contact Dana")).findFirst().get();
		assertEquals(0xff0d2640, note.getCurrentTextColor());
		app.type("t1");
		assertTrue(app.texts().contains("t1"));
		app.tap("Language");
		assertTrue(app.texts().contains("Esperanto / Esperanto"));
		assertEquals("t1", ((java.util.Map) org.json.simple.JSONValue.parse(app.server.last("/service.example/api/Translate").text())).get("TranslatorId"));
		app.tap("Default");
		app.tap("Apply");
		for (int i = 0; i < 5 && !(app.top() instanceof DecksActivity); i++)
			app.back();
		assertEquals("Stapel", app.texts().get(0));
	}

	@Test
	@Config(instrumentedPackages = "fresh.feedback")
	public void feedbackOnACardFromTheStudyScreen() throws Exception {
		app = new Driver();
		app.start();
		deck("Spanish", "perro/dog");
		app.tap("Spanish");
		app.tap("Card Menu");
		app.tapInDialog("Send Feedback");
		// Send without a comment: the code's own message, nothing sent.
		app.tap("Send");
		assertEquals("Please enter a comment.", Driver.alert());
		app.press("OK");
		assertNull(app.server.last("/flashcards.example/api/Feedback"));
		app.tap("Comment");
		app.type("Typo on the back");
		app.tap("Email *");
		app.type("ann@mail.example");
		app.tap("Send");
		app.await(() -> app.server.get("/flashcards.example/feedback/1") != null);
		assertEquals("{\"Comment\":\"Typo on the back\",\"CardText\":\"perro\\n____________\\n\\ndog\",\"Action\":\"SendFeedback\",\"DeckName\":\"Spanish\",\"CardId\":\"1\",\"UserEmail\":\"ann@mail.example\"}",
				app.server.get("/flashcards.example/feedback/1"));
		// Back on the study screen; the e-mail is kept for the next feedback.
		assertTrue(app.top() instanceof StudyActivity);
		assertEquals("ann@mail.example", AppUtils.getInstance().getSetting("FeedbackUserEmail"));
	}

	@Test
	@Config(instrumentedPackages = "fresh.cardfeedback")
	public void feedbackOnACardFromTheCardEditor() throws Exception {
		app = new Driver();
		app.start();
		// The deck's feedback address, as Share Deck › Advanced › Feedback Email stores it (LibraryScreens:868,
		// a screen nothing opens in this edition).
		deck("Spanish", "perro/dog").getFeedback().setEmail("author@mail.example");
		app.tap("Edit");
		app.tap("Spanish");
		app.tap("Edit Cards");
		app.tap("perro");
		app.tap("Send Feedback");
		app.tap("Comment");
		app.type("Typo on the back");
		app.tap("Email *");
		app.type("ann@mail.example");
		app.tap("Send");
		app.await(() -> app.server.get("/flashcards.example/feedback/1") != null);
		assertTrue(app.server.get("/flashcards.example/feedback/1"), app.server.get("/flashcards.example/feedback/1").contains("\"AuthorEmail\":\"author@mail.example\""));
		assertTrue(app.top() instanceof com.elrarix.flashcards.activity.CardActivity);
	}

	/** Taps the row of the settings item key whose title is title. */
	private void tapItem(String key, String title) throws Exception {
		Screens.tapRow(app.top(), row -> row.getTag() instanceof MenuItem && ((MenuItem) row.getTag()).getKey().equals(key) && title.equals(row.getTitle()));
		app.settle();
	}

	@Test
	@Config(instrumentedPackages = "fresh.lookup")
	public void translateAndDefineInTheCardEditor() throws Exception {
		app = new Driver();
		app.server.put("/www.googleapis.com/words/es-en", "perro\tdog\ngato\tcat\n");
		app.server.put("/wordnetweb.princeton.edu/entries/dog", "n\ta domesticated carnivore\t\"the dog barked\"\nv\tgo after with the intent to catch\t\"the dogs dogged the fox\"\n");
		app.start();
		Deck2 deck = deck("Spanish", "perro/dog", "gato/");
		app.tap("Edit");
		app.tap("Spanish");
		app.tap("Edit Cards");
		app.tap("perro");
		app.tap("Translate / Define");
		tapItem("Lookup Code", "Text 2");
		app.tap("Translate Text 1");
		app.back();
		tapItem("Language", "Text 1");
		app.tap("Spanish");
		app.back();
		tapItem("Language", "Text 2");
		app.tap("English");
		app.back();
		app.tap("Translate All Missing Text");
		app.await(() -> "Done.\nTranslated: 1".equals(Driver.alert()));
		assertEquals("cat", deck.getCards().get(1).getFieldValue(1));
		app.press("OK");
		assertEquals("dog", deck.getCards().get(0).getFieldValue(1));
		ReplacementServer.Request sent = app.server.last("/www.googleapis.com/language/translate/v2");
		assertTrue(sent.param("q").equals("gato") && sent.param("source").equals("es") && sent.param("target").equals("en") && sent.param("key").length() > 0);

		// Text 3 defines text 2. In the text editor: Translate (side 2) and Define (side 3), the chosen definitions appended.
		tapItem("Lookup Code", "Text 3");
		app.tap("Define Text 2");
		app.back();
		app.back();
		app.tap("dog");
		EditText side = Screens.all(app.top(), EditText.class).get(0);
		side.setText("");
		app.tap("Translate: perro");
		app.await(() -> !AppSettings.getInstance().loading);
		assertEquals("dog", side.getText().toString());
		app.tap("Next");
		app.tap("Define: dog");
		app.await(() -> !AppSettings.getInstance().loading);
		assertTrue(app.texts().containsAll(java.util.Arrays.asList("a domesticated carnivore n", "go after with the intent to catch v")));
		assertEquals("dog", app.server.last("/wordnetweb.princeton.edu/perl/webwn").param("s"));
		app.tap("a domesticated carnivore n");
		app.tap("Close");
		app.tap("Done");
		assertEquals("a domesticated carnivore n <color gray>\"the dog barked\"</color>", deck.getCards().get(0).getFieldValue(2));
	}

	private static String utterances(ArrayList list) {
		StringBuilder out = new StringBuilder();
		for (TtsHelper.Utterance u : (ArrayList<TtsHelper.Utterance>) list)
			out.append(u.text).append('|').append(u.delay).append(u.lastInGroup ? "!" : "").append(' ');
		return out.toString().trim();
	}

	/** What is spoken of a side: pieces with the deck's pauses, tags, text in ( ) left out, alternate text. */
	@Test
	public void aSidesTextIsSplitIntoUtterancesWithTheDecksPauses() {
		app = null;
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		Deck2 deck = new Deck2();
		deck.getOptions().setTtsPausePeriod(0.5F);
		deck.getOptions().setTtsPauseNewline(1.0F);
		deck.getOptions().setTtsPauseTwoSpace(0.25F);
		assertEquals("One.|0.5 Two|0.25 Three|1.0 Four|2.5 five|0.0",
				utterances(TtsHelper.splitText("One. Two  Three\nFour<pause 2.5>five", deck, null)));
		assertNull(TtsHelper.splitText("  ", deck, null));
		deck.getOptions().setTtsIgnoreTextInParen(true);
		assertEquals("cat|0.0", utterances(TtsHelper.splitText("cat (noun)", deck, null)));
		deck.getOptions().setTtsAlternateText(1);
		assertEquals("mao|0.0", utterances(TtsHelper.splitText("\u732b [mao]", deck, null)));
		assertEquals("dog|0.0", utterances(TtsHelper.splitText("dog", deck, null)));
	}
}
