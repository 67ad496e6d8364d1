package app.base;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CountdownBarViewTest {
	@Test
	public void barShowsWhileRunningAndHidesWhenTimeIsUp() throws Exception {
		CountdownBarView bar = new CountdownBarView(RuntimeEnvironment.getApplication(), false);
		bar.start(0.2f);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, bar.getVisibility());
		Thread.sleep(400);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}
}
