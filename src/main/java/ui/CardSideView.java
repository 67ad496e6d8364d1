package ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * Web view that shows one side of a card apart from the card layouts; setContent(null, -1)
 * empties it. The side shown is kept as the view's tag.
 */
public class CardSideView extends WebView {
	public CardSideView(Context context) {
		super(context);
	}

	public void setContent(String html, int side) {
		setTag(Integer.valueOf(side));
		loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
	}
}
