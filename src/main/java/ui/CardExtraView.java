package ui;

import android.content.Context;
import android.widget.RelativeLayout;

/** Extra content laid over a card; refresh() lays out and redraws it for the card now shown. */
public class CardExtraView extends RelativeLayout {
	public CardExtraView(Context context) {
		super(context);
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}
}
