package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrarix.flashcards.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	private static WebView findWeb(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView web = findWeb(((ViewGroup) view).getChildAt(i));
				if (web != null)
					return web;
			}
		return null;
	}

	@Test
	public void aTopicOpenedByNameShowsItsTextAndHelpOtherwiseListsTheTopics() throws Exception {
		Launcher.launch();
		AppUtils.getInstance().setPassedData("Text to Speech (TTS)");
		HelpActivity topic = Robolectric.buildActivity(HelpActivity.class).setup().get();
		String html = shadowOf(findWeb(topic.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Amazon Polly voices are downloaded"));

		AppUtils.getInstance().setPassedData("No such topic");
		HelpActivity root = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(Launcher.texts(root.getWindow().getDecorView()).contains("Decks"));
	}
}
