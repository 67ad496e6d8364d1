package com.elrarix.flashcards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrarix.flashcards.activity.AppActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as Android's launcher makes it, with Robolectric as the host: AppActivity is built
 * from the launcher Intent, each Activity it starts is followed, and the screen reached is printed
 * with its rows and saved to target/start.png; then the deck list's gear opens Global Options, printed
 * and saved to target/global-options.png. Run: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Activity screen = launch();
		print(screen, "target/start.png");
		// The deck list's gear opens Global Options.
		ArrayList<View> gear = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(gear, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (gear.size() != 0) {
			gear.get(0).performClick();
			print(follow(screen), "target/global-options.png");
		}
	}

	private static void print(Activity screen, String png) throws Exception {
		System.out.println("Screen reached: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
		for (String row : texts(screen.getWindow().getDecorView()))
			System.out.println("  " + row);
		System.out.println("Screenshot: " + screenshot(screen, png));
	}

	/** Builds AppActivity from the launcher Intent and follows the started activities to the last one. */
	public static Activity launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
		Activity screen = open(Robolectric.buildActivity(AppActivity.class, intent)).get();
		return follow(screen);
	}

	/** Lets pending work run, then opens each Activity the current one starts, as Android would. */
	public static Activity follow(Activity screen) throws Exception {
		for (int step = 0; step < 20; step++) {
			Intent next = null;
			// Up to 10 s for what a tap started (work on other threads); a screen just opened starts the next one at once.
			for (int wait = 0; wait < (step == 0 ? 50 : 5) && next == null; wait++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				next = shadowOf(screen).getNextStartedActivity();
				if (next == null)
					next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next == null)
					Thread.sleep(200);
			}
			if (next == null || next.getComponent() == null)
				return screen;
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = open(Robolectric.buildActivity(type, next)).get();
		}
		return screen;
	}

	private static final ArrayList<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> screen) {
		opened.add(screen.setup());
		return screen;
	}

	/** Sends the app to the background, as the Home key does: every screen opened (Robolectric keeps each one resumed) stops. */
	public static void background() {
		for (ActivityController<? extends Activity> screen : opened)
			screen.pause().stop();
		opened.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts shown in a view tree, in order. */
	public static ArrayList<String> texts(View view) {
		ArrayList<String> list = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return list;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			list.add(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return list;
	}

	/** Draws the screen at 480x800 into a PNG file. */
	public static String screenshot(Activity screen, String path) throws Exception {
		View view = screen.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return path;
	}
}
