package model;

import android.widget.Button;
import android.widget.ImageButton;

/**
 * One bottom-bar button of the study screen, kept by its id (1-16) so it is built once: the image
 * button and, for the browse slot, its text button.
 */
public class ButtonSlot {
	public final int id;
	public ImageButton button;
	public Button browseButton;

	public ButtonSlot(int id) {
		this.id = id;
	}
}
