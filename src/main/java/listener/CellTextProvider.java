package listener;

import data.PickerDialog;

/**
 * Gives the text PickerDialog shows for one of its items.
 */
public interface CellTextProvider {
	String getText(PickerDialog dialog, Object item);
}
