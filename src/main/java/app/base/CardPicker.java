package app.base;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.settings.AppUtils;
import app.util.ColorValue;
import callback.ResultCallback;

/**
 * The answer panel of the study screen: a Wrong and a Correct button across the panel's width,
 * on the card's color. A tap reports (Boolean correct, null) to the callback.
 */
public class CardPicker extends LinearLayout {
	public CardPicker(Activity activity, int width, int height, ColorValue color, int padding, final ResultCallback callback) {
		super(activity);
		AppUtils utils = AppUtils.getInstance();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		setMinimumWidth(width);
		setMinimumHeight(height);
		setBackgroundColor(color.toArgb());
		setPadding(utils.dpToPx(padding), utils.dpToPx(padding), utils.dpToPx(padding), utils.dpToPx(padding));
		boolean dark = !utils.isBrighter(color, new ColorValue(0.5f, 0.5f, 0.5f, 1.0f));
		String[] labels = {"Wrong", "Correct"};
		for (int i = 0; i < labels.length; i++) {
			final boolean correct = i == 1;
			Button button = utils.createButton(activity, labels[i], true, 28, dark ? 0xFFFFFFFF : 0xFF000000, 10, 10, 10, 10, dark ? 7 : 5);
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					callback.onResult(correct, null);
				}
			});
			addView(button, utils.linearLayoutParams(0, -1, 1, 10, 10, 10, 10));
		}
	}

	/** Shows the panel as it now stands; animate fades it in. */
	public void update(boolean animate) {
		if (animate) {
			setAlpha(0f);
			animate().alpha(1f).setDuration(250).start();
		} else
			setAlpha(1f);
	}
}
