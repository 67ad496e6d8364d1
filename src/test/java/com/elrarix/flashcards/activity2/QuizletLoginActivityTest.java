package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.listener.LoginCallback;

import app.settings.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class QuizletLoginActivityTest {
	private final String[] result = new String[2];

	private ActivityController<QuizletLoginActivity> open(boolean writeAccess) {
		AppUtils.getInstance().setPassedData(writeAccess, new LoginCallback() {
			@Override
			public void onLoginResult(String error, String code) {
				result[0] = error;
				result[1] = code;
			}
		});
		return Robolectric.buildActivity(QuizletLoginActivity.class).setup();
	}

	private void redirect(ActivityController<QuizletLoginActivity> screen, String uri) {
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).pause().stop().restart().start();
	}

	@Test
	public void theRedirectGivesTheCodeOnlyForTheStateItSent() throws Exception {
		Launcher.launch();
		ActivityController<QuizletLoginActivity> screen = open(true);
		Uri authorize = shadowOf(screen.get()).getNextStartedActivity().getData();
		assertTrue(authorize.toString().startsWith("https://quizlet.com/authorize/") && authorize.toString().contains("write_set"));
		String state = authorize.getQueryParameter("state");

		redirect(screen, "flashcardslite://quizlet-auth?state=" + state + "&code=abc");
		assertNull(result[0]);
		assertEquals("abc", result[1]);

		redirect(screen, "flashcardslite://quizlet-auth?state=other&code=abc");
		assertEquals("Login state does not match.", result[0]);
		redirect(screen, "flashcardslite://quizlet-auth?error=access_denied&state=" + state);
		assertEquals("Login canceled.", result[0]);
		redirect(screen, "flashcardslite://quizlet-auth?state=" + state);
		assertEquals("Auth code not found.", result[0]);
	}
}
