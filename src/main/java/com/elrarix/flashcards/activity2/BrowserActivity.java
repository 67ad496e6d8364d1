/*
 * Reads an address and a title from the shared passed-data list and shows the address in a WebView
 * under a header titled with it. The header's action closes the screen.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import app.settings.AppUtils;
import listener.ActionCallback;

/**
 * Shows a web page or a bundled HTML file; the arguments are its address and its title.
 */
public class BrowserActivity extends BaseActivity {
	private final AppUtils utils = AppUtils.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (alreadyCreated) return;
		// Arguments are read by position: index 0 is the address, index 1 the title.
		String url = (String)utils.getPassedData().get(0);
		String title = (String)utils.getPassedData().get(1);
		// The list is emptied once read, so the next screen that fills it starts again at index 0.
		utils.getPassedData().clear();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		FooterView header = new FooterView(this, title, true, 11, 0, new ActionCallback() {
			@Override
			public void onAction(int action) {
				// Every header action closes the screen; the action code is not checked.
				finish();
			}
		});
		layout.addView(header, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(title);
		WebView web = new WebView(this);
		// A plain WebViewClient keeps followed links loading inside this WebView.
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl(url);
		// A height of 0 with weight 1 gives the page all the height left below the header.
		layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}
}
