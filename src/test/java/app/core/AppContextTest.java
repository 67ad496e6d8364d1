/*
 * Checks that AppContext.getInstance works when it is asked for before the app's services exist
 * and again after they do. It also checks two smaller behaviours. A DialogCallback hears a call
 * made under either of its method names. The formatter turns a null date into today's short date.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
	@Test
	public void reachesTheServicesMadeAfterItAndCallbacksAnswerUnderEitherName() {
		// Asked for before the app's services exist, it is made again once they do.
		AppContext early = AppContext.getInstance();
		// No AppUtils singleton has been created yet, so this first context holds no utils.
		assertNull(early.utils);
		// The setup follows the same order AppUtilsTest uses: AppSettings is created, AppSettings
		// is given the application, and only then is AppUtils created.
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		AppContext context = AppContext.getInstance();
		assertSame(AppUtils.getInstance(), context.utils);
		assertNotNull(context.mainHandler);
		// Once the context holds the services, repeated calls return that same instance.
		assertSame(context, AppContext.getInstance());

		// Slot 0 records what byResult hears and slot 1 records what byComplete hears.
		final String[] heard = new String[2];
		AppContext.DialogCallback byResult = new AppContext.DialogCallback() {
			public void onResult(String error) {
				heard[0] = error;
			}
		};
		AppContext.DialogCallback byComplete = new AppContext.DialogCallback() {
			public void onComplete(String error) {
				heard[1] = error;
			}
		};
		// Each callback is called through the method it does not override, so these pass only if
		// each default method forwards to the other.
		byResult.onComplete("e1");
		byComplete.onResult("e2");
		assertEquals("e1", heard[0]);
		assertEquals("e2", heard[1]);

		// No date means today, in the locale's short form.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()), context.formatter.formatDate(null, DateFormatter.DateStyle.UtilDateStyleNoTime));
	}
}
