/*
 * Shows content in a full-size WebView with a dismiss button and a back button at the top right. A
 * string starting with "http" is loaded as a URL; anything else is wrapped by loadContent into a
 * generated page, which is kept in html. The WebViewClient routes page events to updateBackButton,
 * which shows the back button only while history exists, and to handlePageStarted, which reloads
 * the stored page on back navigation and sets zoom and viewport per page type. dismiss tears down
 * the WebView, deletes the temporary decrypted picture if one was written, and calls the listener
 * with null arguments.
 */
package app.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Locale;

import callback.ResultCallback;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import z0.AudioCodec;
import app.util.ColorValue;

@SuppressWarnings("deprecation")
public class HtmlCardView extends RelativeLayout {

	private final static AppUtils utils = AppUtils.getInstance();

	private final static AppSettings appSettings = AppSettings.getInstance();

	private Deck2 settings;

	private boolean lightTheme;
	private boolean hasPicture;
	private boolean scaleByDensity;
	private boolean goingBack;

	private String bodyColor;
	private String picturePath;
	private String html;

	private ResultCallback listener;

	private WebView webView;

	private ImageButton wrongButton;
	private ImageButton backButton;

	/**
	 * backColor is an ARGB int used both for the WebView background and, as CSS, for the page
	 * body; a null picturePath means no picture.
	 */
	public HtmlCardView(Context context, String html, String styleText, String headHtml, int backColor, String picturePath, int pictureWidth, Deck2 settings, boolean lightTheme, boolean scaleByDensity, ResultCallback listener) {
		super(context);
		this.settings = settings;
		this.lightTheme = lightTheme;
		bodyColor = new ColorValue(backColor).toCssColor();
		hasPicture = (picturePath != null);
		this.scaleByDensity = scaleByDensity;
		this.listener = listener;
		webView = new WebView(context);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			webView.getSettings().setAllowFileAccess(true);
		}
		setWebViewToPlayVideo(webView);
		webView.setBackgroundColor(backColor);
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				updateBackButton(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handlePageStarted(view, url);
			}
		};
		webView.setWebViewClient(client);
		addView(webView, -1, -1);
		// URLs get a white background plus overview mode and wide viewport so the page fits the
		// view width.
		if (html.startsWith("http")) {
			webView.setBackgroundColor(Color.WHITE);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.loadUrl(html);
		} else
			loadContent(html, styleText, headHtml, picturePath, pictureWidth);
		// The icon set is "ws" only for generated pages with lightTheme set, otherwise "bs".
		String type = "bs";
		if (!html.startsWith("http") && lightTheme)
			type = "ws";
		Drawable d = utils.loadDrawable(context, "button_wrong_" + type);
		wrongButton = utils.createImageButton(context, d, 20, 12, 12, 20, 7);
		wrongButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// The id lets the back button anchor itself with LEFT_OF.
		wrongButton.setId(1);
		LayoutParams params = utils.createLayoutParams(80, 80, RelativeLayout.ALIGN_PARENT_RIGHT, 0, 10, 0);
		addView(wrongButton, params);
		d = utils.loadDrawable(context, "button_back_" + type);
		backButton = utils.createImageButton(context, d, 20, 12, 12, 20, 7);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		backButton.setVisibility(View.INVISIBLE);
		// placed to the left of the wrong button (id 1)
		params = utils.createLayoutParams(80, 80, RelativeLayout.LEFT_OF, 1, 10, 0);
		addView(backButton, params);
	}

	private void goBack() {
		// Tells handlePageStarted that the next page start comes from history navigation.
		goingBack = true;
		webView.goBack();
	}

	private void dismiss() {
		removeView(webView);
		webView.destroy();
		webView = null;
		// Only the encrypted branch of loadContent sets this field, so only the temporary
		// decrypted file is deleted.
		if (picturePath != null)
			utils.deleteFile(picturePath);
		listener.onResult(null, null);
	}

	private void loadContent(String html, String styleText, String headHtml, String picturePath, int pictureWidth) {
		String bodyHtml = "";
		if (picturePath != null) {
			webView.clearCache(true);
			String sourcePath = picturePath;
			// For paths containing '%', only the file name is passed through encodeFileName; the
			// directory part is kept.
			if (picturePath.indexOf("%") != -1) {
				picturePath = utils.getDirectory(picturePath) + utils.encodeFileName(utils.getFileName(picturePath));
			}
			// Unencrypted pictures are referenced in place; the width is scaled for density only
			// when scaleByDensity is set.
			if (!settings.isEncrypted())
				bodyHtml = String.format(Locale.US, "<br><center><img width=\"%dpx\" src=\"file:%s\"></center>", scaleByDensity ? utils.scaleForDensity(pictureWidth) : pictureWidth, picturePath);
			else {
				// encrypted pictures are decrypted into a temporary file
				this.picturePath = appSettings.getDataPath() + "Temp/Picture.jpg";
				// If reading or decrypting yields null, no file is written, yet the img tag still
				// points at the temporary path.
				byte[] data = utils.readFile(sourcePath);
				if (data != null)
					data = AudioCodec.decrypt(data, appSettings.getEncryptionKey());
				if (data != null)
					utils.writeFile(data, this.picturePath);
				bodyHtml = String.format(Locale.US, "<br><center><img width=\"%dpx\" src=\"file:%s\"></center>", scaleByDensity ? utils.scaleForDensity(pictureWidth) : pictureWidth, this.picturePath);
			}
		}
		// This template has six slots. The density template below has seven, and the arguments
		// are chosen to match the template in use.
		String formattedText = "<html><head><meta name='viewport' content='target-densitydpi=device-dpi'/>%s</head><body style='background-color: %s; margin-left: 0; margin-right: 0; font-size: %d; margin-top: 45px; margin-bottom: 15px'>" + "<div dir='auto' style='%s'>%s</div>%s</body></html>";
		if (scaleByDensity) {
			formattedText = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=yes'/>%s</head>" + "<body style='background-color: %s; font-size: %d; margin-top: 45px; margin-bottom: 15px; %s margin-left: 0; margin-right: 0;'>" + "<div dir='auto' style='%s'>%s</div>%s</body></html>";
		}
		// The default style takes its text colour from lightTheme, with margins of 24 and 22 on
		// compact screens or 30 and 28 otherwise, scaled by utils and then again for density.
		if (styleText == null) {
			int left = utils.scaleMargin(utils.isCompactScreen() ? 24 : 30);
			int right = utils.scaleMargin(utils.isCompactScreen() ? 22 : 28);
			if (scaleByDensity) {
				left = utils.scaleForDensity(left);
				right = utils.scaleForDensity(right);
			}
			styleText = String.format(Locale.US, "color: %s; margin-left: %d; margin-right: %d;", lightTheme ? "white" : "black", left, right);
		}
		// The base font size is 28 on compact screens or 31 otherwise, scaled the same way as the
		// margins.
		int size = utils.scaleFontSize(utils.isCompactScreen() ? 28 : 31);
		if (scaleByDensity)
			size = utils.scaleForDensity(size);
		if (headHtml == null)
			headHtml = "";
		// In the density template styleText fills both the body style and the div style, so it is
		// passed twice.
		String text = scaleByDensity ? String.format(Locale.US, formattedText, headHtml, bodyColor, size, styleText, styleText, html, bodyHtml)
				: String.format(Locale.US, formattedText, headHtml, bodyColor, size, styleText, html, bodyHtml);
		webView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		// The full generated page is stored so a back navigation can load it again.
		this.html = text;
	}

	@SuppressLint("NewApi")
	private void setWebViewToPlayVideo(WebView webView) {
		AppSettings settings = AppSettings.getInstance();
		// Media autoplay without a user gesture is enabled only at API level 17 or higher, as
		// AppSettings reports it.
		if (settings.getApiLevel() >= 17)
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	}

	public void updateBackButton(WebView view, String url) {
		// Runs after every page load, so the button follows the WebView's current history.
		backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
	}

	public void handlePageStarted(WebView view, String url) {
		// Any URL not starting with "http" counts as the generated page.
		boolean hasUrl = url.startsWith("http");
		if (goingBack) {
			// going back to the generated page: reload it from the stored html
			if (html != null && !hasUrl) {
				// Cleared before the reload so that the page start it triggers is not handled as
				// another back navigation.
				goingBack = false;
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
		goingBack = false;
		// Zoom controls are on for web pages, pages with a picture or density-scaled pages;
		// overview mode, wide viewport and the white background apply only to web pages.
		webView.getSettings().setBuiltInZoomControls(hasUrl || hasPicture || scaleByDensity);
		if (scaleByDensity && AppSettings.getInstance().getApiLevel() >= 11)
			webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(hasUrl);
		webView.getSettings().setUseWideViewPort(hasUrl);
		if (hasUrl)
			webView.setBackgroundColor(Color.WHITE);
	}
}
