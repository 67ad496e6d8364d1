package com.elrarix.flashcards.features.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.card.Deck2;

@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest {
	@Test
	public void anEngineRowOpensItsVoicesAndNoneClearsTheSide() throws Exception {
		Launcher.launch();
		Deck2 deck = new Deck2();
		deck.setName("Words");
		deck.save();
		deck.getConfig().setVoiceType(0, 90);
		deck.getConfig().setVoiceExtra(0, "Joanna");
		TtsActivity screen = Screens.open(TtsActivity.class, "VoiceSelectMain", deck, 0, null).get();

		Screens.tap(screen, "Amazon Polly *");
		Intent polly = Screens.started(screen);
		assertEquals(TtsActivity.class.getName(), polly.getComponent().getClassName());
		assertEquals(90, deck.getConfig().getVoiceTypes()[0]);

		Screens.tap(screen, "None");
		assertEquals(0, deck.getConfig().getVoiceTypes()[0]);
		assertNull(TtsHelper.getVoiceLabel(deck, 0)); // the side shows None again
	}
}
