package ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import callback.ResultCallback;

/**
 * "Move to Card" bar: a slider over the card positions 0..max with the position shown as
 * "n / total", and a close button. The chosen position goes to the callback as an Integer, closing
 * gives -1. Style 2 (browse-only decks) moves while dragging; style 1 moves when the slider is let go.
 */
public class CardSlider extends RelativeLayout {
	private final SeekBar seekBar;
	private final TextView label;

	public CardSlider(Activity activity, int position, int max, boolean dark, final int style, final ResultCallback callback) {
		super(activity);
		int textColor = dark ? Color.WHITE : Color.BLACK;
		setBackgroundColor(dark ? 0xC0000000 : 0xC0FFFFFF);
		Button close = new Button(activity);
		close.setId(1);
		close.setText("X");
		close.setTextColor(textColor);
		close.setBackgroundColor(Color.TRANSPARENT);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				callback.onResult(Integer.valueOf(-1), null);
			}
		});
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		closeParams.addRule(ALIGN_PARENT_RIGHT);
		addView(close, closeParams);
		label = new TextView(activity);
		label.setId(2);
		label.setTextColor(textColor);
		label.setGravity(Gravity.CENTER);
		LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(LEFT_OF, 1);
		addView(label, labelParams);
		seekBar = new SeekBar(activity);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				showPosition();
				if (fromUser && style == 2) callback.onResult(Integer.valueOf(progress), null);
			}
			public void onStartTrackingTouch(SeekBar bar) {
			}
			public void onStopTrackingTouch(SeekBar bar) {
				if (style != 2) callback.onResult(Integer.valueOf(bar.getProgress()), null);
			}
		});
		LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		barParams.addRule(LEFT_OF, 1);
		barParams.addRule(BELOW, 2);
		addView(seekBar, barParams);
		setProgress(position, max);
	}

	/** Moves the slider to a position of 0..max without reporting it. */
	public void setProgress(int position, int max) {
		seekBar.setMax(Math.max(max, 0));
		seekBar.setProgress(position);
		showPosition();
	}

	private void showPosition() {
		label.setText((seekBar.getProgress() + 1) + " / " + (seekBar.getMax() + 1));
	}
}
