package ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/** Bar of controls that folds to its first row; expanded while any later row is shown. */
public class ControlBar extends RelativeLayout {
	public ControlBar(Context context) {
		super(context);
	}

	public boolean isExpanded() {
		for (int i = 1; i < getChildCount(); i++)
			if (getChildAt(i).getVisibility() == View.VISIBLE) return true;
		return false;
	}
}
