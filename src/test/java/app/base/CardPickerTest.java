package app.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.AppUtils;
import app.util.ColorValue;

@RunWith(RobolectricTestRunner.class)
public class CardPickerTest {
	@Test
	public void wrongAndCorrectReportTheirAnswerInTextReadableOnTheCardColor() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<Object> results = new ArrayList<Object>();
		CardPicker dark = new CardPicker(activity, 300, 80, new ColorValue(0.1f, 0.1f, 0.2f, 1f), 4, (a, b) -> results.addAll(Arrays.asList(a, b)));
		Button wrong = (Button) dark.getChildAt(0), correct = (Button) dark.getChildAt(1);
		assertEquals("Wrong", wrong.getText().toString());
		wrong.performClick();
		correct.performClick();
		assertEquals(Arrays.asList(false, null, true, null), results);
		assertEquals(0xFFFFFFFF, correct.getCurrentTextColor());

		CardPicker light = new CardPicker(activity, 300, 80, new ColorValue(0.9f, 0.9f, 0.8f, 1f), 4, (a, b) -> { });
		assertEquals(0xFF000000, ((Button) light.getChildAt(1)).getCurrentTextColor());
	}
}
