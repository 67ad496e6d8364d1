package ui;

import android.content.Context;
import android.widget.TextView;

/** Small label shown on a card (a count or a mark). */
public class CardBadgeView extends TextView {
	public CardBadgeView(Context context) {
		super(context);
	}
}
