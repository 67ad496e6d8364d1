package com.elrarix.flashcards.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elrarix.flashcards.Launcher;
import com.elrarix.flashcards.activity.Screens;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.ColorValue;
import callback.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {
	private final Object[] result = new Object[2];

	private ActivityController<ColorPickerActivity> open(int argb, boolean opacity) {
		result[0] = null;
		return Screens.open(ColorPickerActivity.class, new ColorValue(argb), opacity, "fill", new ResultCallback() {
			public void onResult(Object color, Object arg) {
				result[0] = color;
				result[1] = arg;
			}
		});
	}

	private static void bars(View view, ArrayList<SeekBar> found) {
		if (view instanceof SeekBar)
			found.add((SeekBar) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			bars(((ViewGroup) view).getChildAt(i), found);
	}

	@Test
	public void barsShowTheColorInHundredthsAndThePickGoesBackOnlyWhenChanged() throws Exception {
		Launcher.launch();
		ActivityController<ColorPickerActivity> screen = open(0xff336699, false);
		assertTrue(Screens.texts(screen.get()).containsAll(java.util.Arrays.asList("20", "40", "60")));
		screen.pause();
		assertNull(result[0]);

		screen.resume();
		Screens.tap(screen.get(), "20"); // the value steps its channel up
		Screens.tap(screen.get(), "Green"); // the label steps it down
		assertTrue(Screens.texts(screen.get()).containsAll(java.util.Arrays.asList("21", "39")));
		screen.pause();
		ColorValue picked = (ColorValue) result[0];
		assertEquals("fill", result[1]);
		assertEquals(0.21f, picked.red(), 0.001f);
		assertEquals(0.39f, picked.green(), 0.001f);
		assertEquals(0.6f, picked.blue(), 0.001f);
		assertEquals(1f, picked.alpha(), 0.001f);

		// A clear gray: the All bar starts at its level, moves all three, and the first edit makes it opaque.
		ActivityController<ColorPickerActivity> gray = open(0x00808080, true);
		ArrayList<SeekBar> found = new ArrayList<>();
		bars(gray.get().getWindow().getDecorView(), found);
		assertEquals(5, found.size());
		assertEquals(50, found.get(3).getProgress());
		found.get(3).setProgress(30);
		gray.pause();
		picked = (ColorValue) result[0];
		assertEquals(0.3f, picked.red(), 0.001f);
		assertEquals(0.3f, picked.blue(), 0.001f);
		assertEquals(1f, picked.alpha(), 0.001f);
	}
}
