/*
 * Lets the user edit the text of one CardItem handed over through the session's passed-object
 * list, using a multi-line EditText placed under a FooterView header. onCreate takes the item,
 * builds the layout and loads the item's note into the editor. The header's callback routes to
 * saveNote, which writes the cleaned text back through setTitle and closes the activity.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import listener.ActionCallback;
import app.card.CardItem;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class StudyNoteActivity extends BaseActivity {
	
	
	final private AppUtils session = AppUtils.getInstance();
	final private AppSettings app = AppSettings.getInstance();
	
	private CardItem note;

	private EditText noteText;
	private FooterView header;
	

	
	/**
	 * Only action 7 saves; any other action code is ignored. The text is trimmed, then its tabs
	 * are removed, and an empty result is stored as null instead of "": for example "\tx\ty "
	 * trims to "x\ty" and becomes "xy", while "  " becomes null.
	 */
	private void saveNote(int footerAction) {
		if (footerAction == 7) {
			String text = noteText.getText().toString().trim().replace("\t", "");
			if (text.equals("")) text = null;
			note.setTitle(text);
			finish();
		}
	}

	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops before any view is built or any passed object is consumed when the inherited
		// abortCreate flag is set.
		if (abortCreate) return;
		
		// Shows the keyboard as soon as the screen opens and resizes the window so the editor
		// stays above it.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Requires the passed-object list to hold the CardItem at index 0, or the get or the cast
		// fails. Clearing the list afterwards keeps the object from leaking into the next activity
		// that reads it.
		note = (CardItem)session.getPassedObjects().get(0);
		session.getPassedObjects().clear();

  		LinearLayout linear = new LinearLayout(this);
  		linear.setOrientation(LinearLayout.VERTICAL);

		String headerTitle = "Notes";
		header = new FooterView(this, headerTitle, true, 5,
				7, new ActionCallback(){
					public void onAction(int footerAction) {
						saveNote(footerAction);
					}
				});
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width at its
		// natural height.
		linear.addView(header, -1, -2);
  		setTitle(header.getTitle());
		
		noteText = new EditText(this);
        EditText text = noteText;
        text.setGravity(Gravity.TOP);
        text.setClickable(false);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, session.scale(30));
        text.setPadding(session.scale(20), session.scale(15), session.scale(20), session.scale(15));
        text.setVerticalScrollBarEnabled(true);
		// Covers all four preference combinations. Auto-correct leaves suggestions on, with or
		// without sentence capitals. Without auto-correct, NO_SUGGESTIONS is added, with sentence
		// capitals only when auto-capitalize is set.
		if ((app.getPreferences().isAutoCorrect()) &&
			(app.getPreferences().isAutoCapitalize())) {
			text.setInputType(InputType.TYPE_CLASS_TEXT |
		    	InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        } else
		if (app.getPreferences().isAutoCorrect()) {
			text.setInputType(InputType.TYPE_CLASS_TEXT |
		    	InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        } else
        if (app.getPreferences().isAutoCapitalize()) {
        	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
        		InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else {
        	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
		text.setSingleLine(false);
  		// A state list with one empty state set matches every state, so the editor stays white
  		// whether focused, pressed or idle.
  		StateListDrawable bgr = new StateListDrawable();
        bgr.addState(new int[]{}, new ColorDrawable(Color.WHITE));
        text.setBackgroundDrawable(bgr);
        linear.addView(text, session.makeLayoutParams(-1, -2, 1, 0, 0));

		text.setText(note.getNote());
		if (text.getText() != null) {
			// Puts the cursor after the loaded text so typing continues at its end.
			text.setSelection(text.getText().length());
		}
		setMainView(linear);
    }
}
