/*
 * Opens the login in the browser from onCreate, keeps the redirect that onNewIntent receives, and
 * checks it in onStart, which reports to the callback and finishes.
 */
package login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.base.BaseActivity;
import app.card.CramClient;
import app.settings.AppUtils;
import callback.ResultCallback;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Cram.com OAuth login: opens the authorize page in a browser, takes the redirect through
 * onNewIntent and hands (error, code) to the callback passed as the second argument.
 */
public class CramLoginActivity extends BaseActivity {
	private final AppUtils screen = AppUtils.getInstance();
	private ResultCallback callback;
	private Uri launchUri;
	private String authState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipSetup) return;

		// The launching screen passes the callback at index 1; clearing the list keeps the next
		// screen from reading it.
		callback = (ResultCallback)screen.getPassedData().get(1);
		screen.getPassedData().clear();
		// 130 random bits in base 32 serve as the state value that the redirect must echo back.
		authState = new BigInteger(130, new SecureRandom()).toString(32);
		String url = String.format(Locale.US, "https://www.cram.com/oauth2/authorize?response_type=code&client_id=%s&state=%s&redirect_uri=%s",
			CramClient.CLIENT_ID, authState, CramClient.REDIRECT_URI);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		launchUri = intent.getData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Nothing to report on a start before the browser has returned.
		if (launchUri == null) return;
		String error = null, code = launchUri.getQueryParameter("code");
		// The first failing check gives the error; the code is passed on only when none fails.
		if (launchUri.toString().indexOf("error=access_denied") != -1)
			error = "Login canceled.";
		else if (!authState.equals(launchUri.getQueryParameter("state")))
			error = "Login state does not match.";
		else if (code == null || code.length() == 0)
			error = "Auth code not found.";
		// Cleared so a later onStart does not report the same redirect again.
		launchUri = null;
		finish();
		callback.onResult(error, error == null ? code : null);
	}
}
