package ui;

import android.content.Context;
import android.widget.RelativeLayout;

/** Panel along the bottom of the study screen; while present, the play button sits higher. */
public class BottomPanel extends RelativeLayout {
	public BottomPanel(Context context) {
		super(context);
	}
}
