package com.elrarix.flashcards.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrarix.flashcards.Launcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.base.TableListView;
import app.settings.AppUtils;
import table.TableRow;

/** Opens the screens of the deck and card editors as their callers do, and taps what a person would. */
public class Screens {
	/** Passes the arguments as the caller does (AppUtils' passed data) and builds the screen. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Object... args) {
		AppUtils.getInstance().setPassedData(args);
		return Robolectric.buildActivity(type).setup();
	}

	/** The Activity the screen started last (null when none), after pending work ran. */
	public static Intent started(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Builds the screen that screen started, with the arguments it passed. */
	public static ActivityController<? extends Activity> next(Activity screen) throws Exception {
		Intent intent = started(screen);
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Leaves the screen for another and comes back to it, as onStop / onRestart. */
	public static void comeBack(ActivityController<? extends Activity> screen) {
		screen.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the button or row whose text or description is label. */
	public static void tap(Activity screen, String label) {
		layout(screen.getWindow().getDecorView());
		View view = find(screen.getWindow().getDecorView(), label);
		if (view == null)
			throw new AssertionError("no " + label + " in " + Launcher.texts(screen.getWindow().getDecorView()));
		ListView list = null;
		for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
			if (row.getParent() instanceof ListView) {
				list = (ListView) row.getParent();
				list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
				break;
			}
		if (list == null)
			view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the first row of the screen's table that wanted accepts (the TableListView's row list). */
	public static void tapRow(Activity screen, Predicate<TableRow> wanted) throws Exception {
		layout(screen.getWindow().getDecorView());
		TableListView list = (TableListView) find(screen.getWindow().getDecorView(), TableListView.class);
		Field field = TableListView.class.getDeclaredField("rows");
		field.setAccessible(true);
		Object[] items = (Object[]) field.get(list);
		for (int position = 0; position < items.length; position++) {
			Field row = items[position].getClass().getDeclaredField("row");
			row.setAccessible(true);
			if (row.get(items[position]) != null && wanted.test((TableRow) row.get(items[position]))) {
				list.setSelection(position);
				layout(screen.getWindow().getDecorView());
				list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no such row in " + texts(screen));
	}

	/** Every view of the type in the screen, in order. */
	public static <T extends View> ArrayList<T> all(Activity screen, Class<T> type) {
		return all(screen.getWindow().getDecorView(), type);
	}

	/** Every view of the type under root, in order. */
	public static <T extends View> ArrayList<T> all(View root, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		ArrayList<View> views = new ArrayList<View>();
		views.add(root);
		for (int i = 0; i < views.size(); i++) {
			if (type.isInstance(views.get(i)))
				found.add(type.cast(views.get(i)));
			for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++)
				views.add(((ViewGroup) views.get(i)).getChildAt(j));
		}
		return found;
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private static View find(View view, String label) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (label.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The texts the screen shows, in order. */
	public static ArrayList<String> texts(Activity screen) {
		layout(screen.getWindow().getDecorView());
		return Launcher.texts(screen.getWindow().getDecorView());
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 3000);
	}
}
