package app.base;

import android.view.View;
import android.view.ViewGroup;

import app.card.Preferences;
import app.card.Theme;
import app.card.ThemeGroup;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * The pieces of the app's start (AppActivity) that screens and tables need, without the storage:
 * settings, utilities, the facade, the preferences and one theme ("Default").
 */
public class AppPieces {
	public static void start() throws Exception {
		if (AppUtils.getInstance() != null)
			return;
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		AppFacade.getInstance().setUp(RuntimeEnvironment.getApplication(), AppSettings.getInstance(), AppUtils.getInstance());
		set("preferences", new Preferences());
		ThemeGroup group = new ThemeGroup(1, "Basic");
		group.getThemes().add(new Theme(1, group, "Default", null, null, true, false, 0, 0));
		set("themeGroups", new ArrayList<ThemeGroup>(Arrays.asList(group)));
	}

	/** The first view of the tree that matches, depth first, or null. */
	public static View find(View view, Predicate<View> match) {
		if (match.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the row at the adapter position of a list of 480 x 3000 pixels. */
	public static void tap(TableListView list, int position) {
		// As on a device, a layout pass shows the rows as they are now before the tap lands.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 3000);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	public static void set(String name, Object value) throws Exception {
		Field field = AppSettings.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(AppSettings.getInstance(), value);
	}
}
