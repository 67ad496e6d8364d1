/*
 * Full-size WebView that loads the given URL, with close and back image buttons over its top-right
 * corner. Back steps through the WebView's history and reports "Back" to the callback once no
 * history is left; close always reports "Close". Both reports pass this view as the first
 * argument.
 */
package app.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import callback.ResultCallback;
import app.settings.AppUtils;

/**
 * Creates a WebView in a RelativeLayout to show a webpage
 */
public class WebPageView extends RelativeLayout
{
	private static final AppUtils uiHelper = AppUtils.getInstance();

	private ResultCallback listener;
	private WebView webView;
	private ImageButton backButton;
	private ImageButton closeButton;

	public WebPageView(Context context, String url, int imageMargin, ResultCallback listener)
	{
		super(context);

		this.listener = listener;

		webView = new WebView(context);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			webView.getSettings().setAllowFileAccess(true);
		}

		// Setting any WebViewClient keeps link navigation inside this WebView instead of handing
		// URLs to another app.
		webView.setWebViewClient(new WebViewClient()
		{
		});
		addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		webView.setBackgroundColor(Color.WHITE);

		// Wide viewport plus overview mode zooms pages out to fit the view's width on first load.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.loadUrl(url);

		int buttonSize = 100;
		int buttonMargin = 10;

		closeButton = uiHelper.createImageButton(context, uiHelper.getDrawableId(context, "button_wrong_" + "bs"), 0, 0, imageMargin, 53-imageMargin, 7);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onCloseClicked();
			}
		});
		addView(closeButton, uiHelper.relativeParams(buttonSize, buttonSize, RelativeLayout.ALIGN_PARENT_RIGHT, 0, buttonMargin, 0, 0, 3, 3, 0));

		backButton = uiHelper.createImageButton(context, uiHelper.getDrawableId(context, "button_back_" + "bs"), 0, 0, imageMargin, 53-imageMargin, 7);
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackClicked();
			}
		});
		addView(backButton, uiHelper.relativeParams(buttonSize, buttonSize, RelativeLayout.ALIGN_PARENT_RIGHT, 0, buttonMargin, 0, 0, buttonSize+3, 3, 0));
	}

	/**
	 * Only when the WebView has no page to go back to is the callback told "Back", so the caller
	 * closes the view only after all history is used up.
	 */
	private void onBackClicked()
	{
		if (webView.canGoBack())
			webView.goBack();
		else
			listener.onResult(this, "Back");
	}

	private void onCloseClicked()
	{
		listener.onResult(this, "Close");
	}
}
