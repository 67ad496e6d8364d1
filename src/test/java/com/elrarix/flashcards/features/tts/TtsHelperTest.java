package com.elrarix.flashcards.features.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import polly.PollyClient;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class TtsHelperTest {
	private static String texts(ArrayList list) {
		StringBuilder out = new StringBuilder();
		for (TtsHelper.Utterance u : (ArrayList<TtsHelper.Utterance>) list)
			out.append(u.text).append('|').append(u.delay).append(u.lastInGroup ? "!" : "").append(' ');
		return out.toString().trim();
	}

	@Test
	public void splitsTextIntoUtterancesWithTheDecksPauses() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		Deck2 deck = new Deck2();
		deck.getOptions().setTtsPausePeriod(0.5F);
		deck.getOptions().setTtsPauseNewline(1.0F);
		deck.getOptions().setTtsPauseTwoSpace(0.25F);
		assertEquals("One.|0.5 Two|0.25 Three|1.0 Four|2.5 five|0.0!",
				texts(TtsHelper.splitText("One. Two  Three\nFour<pause 2.5>five", deck, null)));
		assertNull(TtsHelper.splitText("  ", deck, null));

		// Text in parentheses can be left out; with alternate text only what is inside [ ] is spoken.
		deck.getOptions().setTtsIgnoreTextInParen(true);
		assertEquals("cat|0.0!", texts(TtsHelper.splitText("cat (noun)", deck, null)));
		deck.getOptions().setTtsAlternateText(1);
		assertEquals("mao|0.0!", texts(TtsHelper.splitText("猫 [mao]", deck, null)));
		assertEquals("dog|0.0!", texts(TtsHelper.splitText("dog", deck, null)));

		assertEquals(1.3F, TtsHelper.speechRate(2), 0.001F);
		assertEquals(80, TtsHelper.pollyRate(-2));
	}

	@Test
	public void pollySampleIsAskedForAndSavedAsMp3() throws Exception {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		ReplacementServer server = new ReplacementServer(0, null);
		try {
			AppUtils.getInstance().putPrefString("ReplacementServer", server.getUrl());
			server.answer("POST", "/polly.us-east-1.amazonaws.com/v1/speech", "ID3-mp3-bytes");
			File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SampleTtsMp3/Polly neural Joanna 0.mp3");
			assertTrue(PollyClient.fetchSample("neural", "Joanna", 110, "Tom & Jerry", file.getPath()));
			assertEquals("ID3-mp3-bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			String sent = server.requests.get(0).text();
			assertTrue(sent.contains("\"VoiceId\":\"Joanna\"") && sent.contains("\"Engine\":\"neural\""));
			assertTrue(sent.contains("rate=\\\"110%\\\"") && sent.contains("Tom &amp; Jerry"));

			// A refused request writes nothing.
			File other = new File(file.getParentFile(), "other.mp3");
			server.stop();
			assertFalse(PollyClient.fetchSample("neural", "Joanna", 100, "x", other.getPath()));
			assertFalse(other.exists());
		} finally {
			server.stop();
		}
	}
}
