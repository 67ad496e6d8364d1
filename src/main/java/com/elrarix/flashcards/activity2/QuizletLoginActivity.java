/*
 * Starts an OAuth authorization-code login in the browser and reports the result to the
 * LoginCallback passed as the second screen argument. onCreate builds the authorize URL with a
 * random state value and a read, or read-plus-write, scope chosen by the first argument. A later
 * intent delivered to onNewIntent only stores its URI; onStart then checks it and calls the
 * callback with either an error text or the code.
 */
package com.elrarix.flashcards.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.settings.AppUtils;
import com.elrarix.flashcards.model.QuizletConfig;
import listener.ActionCallback;
import com.elrarix.flashcards.listener.LoginCallback;
import listener.RowClickListener;
import table.TableDef;
import table.TableRow;
import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

public class QuizletLoginActivity extends BaseActivity {
	private final AppUtils screen = AppUtils.getInstance();
	private FooterView header;
	private TableListView table;
	LoginCallback callback;
	private Uri launchUri;
	private String authState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipSetup) return;

		//Get screen parameters.
		boolean writeAccess = (Boolean)screen.getArgs().get(0);
		callback = (LoginCallback)screen.getArgs().get(1);
        screen.getArgs().clear();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		header = new FooterView(this, "Quizlet Login", true, 11, 0,
					new ActionCallback() {
						@Override
						public void onAction(int action) { }
					});
		layout.addView(header, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(header.getTitle());

		table = new TableListView(this, new TableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean inExpand) { }
		});
		layout.addView(table, screen.layoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));
		setRootView(layout);
		//Start a browser instance
		authState = new BigInteger(130, new SecureRandom()).toString(32);
		String url;
		if (!writeAccess)
			url = String.format(Locale.US, "https://quizlet.com/authorize/?response_type=code&client_id=%s&scope=read&state=%s&redirect_uri=%s",
				QuizletConfig.getClientId(), authState, QuizletConfig.getRedirectUri());
		else
			url = String.format(Locale.US, "https://quizlet.com/authorize/?response_type=code&client_id=%s&scope=read%%20write_set%%20write_group&state=%s&redirect_uri=%s",
				QuizletConfig.getClientId(), authState, QuizletConfig.getRedirectUri());
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stored here; onStart, which follows when the activity comes back, does the
		// checking.
		launchUri = intent.getData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first start no URI has arrived yet, so nothing is reported.
		if (launchUri != null) {
			String error = null, code = null;
			// Cancellation is checked first, by searching the whole URI text, so a cancel is never
			// reported as a state mismatch.
			if (launchUri.toString().indexOf("error=access_denied") != -1) { //Did the user cancel?
				error = "Login canceled.";
			} else if (authState == null || !authState.equals(launchUri.getQueryParameter("state"))) {
				error = "Login state does not match.";
			} else {
				String code2 = launchUri.getQueryParameter("code");
				if (code2 != null && code2.length() != 0)
					code = code2;
				else
					error = "Auth code not found.";
			}
			// Exactly one of error and code is non-null when the callback runs.
			callback.onLoginResult(error, code);
		}
	}
}
