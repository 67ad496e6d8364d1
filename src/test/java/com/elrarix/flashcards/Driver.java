package com.elrarix.flashcards;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrarix.flashcards.activity.AppActivity;
import com.elrarix.flashcards.activity.Screens;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;

/**
 * Drives the app from the start as a user does: each Activity the app starts is built and kept on a
 * stack, and one that finishes gives the screen beneath it back (onRestart), as Android does.
 */
public class Driver {
	public final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	public final ReplacementServer server;
	/** The last Intent for another app (a browser, a mail app) that the app started. */
	public Intent external;

	/** Starts the replacement server and points the app's setting at it, before the start. */
	public Driver() throws Exception {
		server = new ReplacementServer(0, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("Flashcards", 0).edit().putString("ReplacementServer", server.getUrl()).commit();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The start from the launcher Intent, up to the deck list. */
	public Activity start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
		stack.add(Robolectric.buildActivity(AppActivity.class, intent).setup());
		return settle();
	}

	/** The app goes to the background, its process ends and it starts again from the launcher (its state made again from its database). */
	public Activity restart() throws Exception {
		stack.get(stack.size() - 1).pause().stop();
		java.lang.reflect.Field instance = app.settings.AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		stack.clear();
		return start();
	}

	/** Runs pending work, opens what was started and gives back the screen under one that finished. */
	public Activity settle() throws Exception {
		for (int quiet = 0; quiet < 3; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent next = shadowOf(top()).getNextStartedActivity();
			if (next == null)
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() == null)
				external = next;
			if (next != null && next.getComponent() != null) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.pause();
				stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
				if (!below.get().isFinishing())
					below.stop();
				quiet = 0;
			} else if (top().isFinishing() && stack.size() > 1) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				done.pause();
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				if (below.get().isFinishing())
					continue;
				below.restart().start().resume();
				done.stop().destroy();
				quiet = 0;
			} else {
				quiet++;
				Thread.sleep(50);
			}
		}
		while (stack.size() > 1 && stack.get(0).get().isFinishing())
			stack.remove(0);
		return top();
	}

	/** Runs the app until done says so (work on other threads included), at most 20 s. */
	public Activity await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(100);
		}
		assertTrue("timed out; the alert shown: " + alert(), done.getAsBoolean());
		return settle();
	}

	public ArrayList<String> texts() {
		return Screens.texts(top());
	}

	/** Taps the row, button or header button showing the text (or described so). */
	public Activity tap(String label) throws Exception {
		Screens.tap(top(), label);
		return settle();
	}

	/** Types into the screen's text field and ends with the keyboard's Done. */
	public Activity type(String text) throws Exception {
		EditText editor = Screens.all(top(), EditText.class).get(0);
		editor.requestFocus();
		editor.setText(text);
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return settle();
	}

	/** Taps the row showing label in the dialog (a menu) shown last. */
	public Activity tapInDialog(String label) throws Exception {
		View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		assertTrue("no " + label + " in the dialog", view != null);
		for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
			if (row.getParent() instanceof ListView) {
				ListView list = (ListView) row.getParent();
				list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
				return settle();
			}
		view.performClick();
		return settle();
	}

	/** The check box of the row that shows label. */
	public CheckBox checkBox(String label) {
		View row = find(top().getWindow().getDecorView(), label);
		while (row.findViewById(1001) == null)
			row = (View) row.getParent();
		return (CheckBox) row.findViewById(1001);
	}

	private static View find(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (find(((ViewGroup) view).getChildAt(i), label) != null)
				return find(((ViewGroup) view).getChildAt(i), label);
		return null;
	}

	public Activity back() throws Exception {
		top().onBackPressed();
		return settle();
	}

	/** The message of the alert shown last, or null. */
	public static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Presses the alert's button: Yes or OK (positive), No or Cancel (negative). */
	public Activity press(String button) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button.equals("Yes") || button.equals("OK") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		return settle();
	}

	public void stop() {
		server.stop();
	}
}
