/*
 * Tests BaseActivity by driving a small table screen, PageScreen, through Robolectric. The first
 * test launches it with a passed argument and checks the first build, then reloads, refreshes and
 * switches page, checking which of those builds were online. It also checks page titles, closing
 * on a named page and password masking. The second test checks how a screen that finds itself
 * already created shuts down. setUp rebuilds the settings, utilities and facade singletons before
 * each test.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.card.Preferences;
import app.card.Theme;
import app.card.ThemeGroup;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.table.TableEvent;
import com.elrarix.flashcards.activity.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/** A table page showing the deck name it was passed; each build is counted, with whether it was online. */
	public static class PageScreen extends BaseActivity {
		/**
		 * Taken from the first passed argument; it becomes the single row's label and the tail of
		 * the page title.
		 */
		String deck;
		/**
		 * One entry per LA_CreateTableDef event, holding the online flag at that moment, so the
		 * test can tell server builds from rebuilds of loaded data.
		 */
		final ArrayList<Boolean> builds = new ArrayList<Boolean>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The second test shows such a screen finishing; returning here keeps it from reading
			// passed data it was never given.
			if (alreadyCreated)
				return;
			deck = (String) utils.getPassedData().get(0);
			pageName = "Deck";
			setupView(0, 0, true);
		}

		@Override
		protected void onTableEvent(TableListView.TableAction action, TableEvent event) {
			if (action == TableListView.TableAction.LA_LoadView)
				event.title = pageName + ": " + deck;
			else if (action == TableListView.TableAction.LA_CreateTableDef) {
				builds.add(online);
				event.def.addSection("Cards", null);
				event.def.addRow(0, 7, deck, "", "", null, false, true, null);
			}
		}
	}

	/**
	 * Must run before every test, not once per class, because the second test clears the AppUtils
	 * singleton.
	 */
	@Before
	public void setUp() {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		// As AppActivity does, before any screen is built.
		AppFacade.getInstance().setUp(RuntimeEnvironment.getApplication(), AppSettings.getInstance(), AppUtils.getInstance());
	}

	private static void setSetting(String name, Object value) throws Exception {
		Field field = AppSettings.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(AppSettings.getInstance(), value);
	}

	@Test
	public void aScreenLaunchedWithArgumentsBuildsItsPageAndReloadsIt() throws Exception {
		// The header's colors come from the chosen theme, which the full start loads from the database.
		ThemeGroup group = new ThemeGroup(1, "Plain");
		// The group's theme is added after this, but to the same group object the setting now
		// holds, so the screen still sees it.
		setSetting("themeGroups", new ArrayList<ThemeGroup>(Arrays.asList(group)));
		group.getThemes().add(new Theme(1, group, "Default", "", null, true, false, 0, 0));
		setSetting("preferences", new Preferences());
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtils.getInstance().startActivityWithArgs(from, PageScreen.class, "Verbs");
		// Built from the very intent startActivityWithArgs queued, so getPassedData yields "Verbs"
		// in onCreate.
		PageScreen screen = Robolectric.buildActivity(PageScreen.class, shadowOf(from).getNextStartedActivity()).create().get();
		assertFalse(screen.alreadyCreated);
		assertEquals("Verbs", screen.tableView.getTableDef().getSections().get(0).getRows().get(0).getLabel());

		// A reload builds from the server, a refresh from the data loaded; a new page gets its title.
		screen.reloadPage();
		screen.refreshScreen();
		screen.switchPage("Edit");
		// Trace: true from the build in onCreate, true from reloadPage, then false from
		// refreshScreen and false from switchPage.
		assertEquals("[true, true, false, false]", screen.builds.toString());
		assertEquals("Edit: Verbs", screen.footerView.getTitle());
		assertFalse(screen.isFinishing());
		// Reloading a page of this name finishes the screen instead of rebuilding it.
		screen.pageName = "NameSaveCancel";
		screen.reloadPage();
		assertTrue(screen.isFinishing());
		// Each of the four characters becomes one asterisk.
		assertEquals("****", screen.maskPassword("pa5s"));
	}

	@Test
	public void aScreenCreatedAgainClosesAndRestartsTheAppWhenItWasStopped() throws Exception {
		// A non-null saved state marks the screen as re-created; it finishes without starting any
		// other activity.
		PageScreen again = Robolectric.buildActivity(PageScreen.class).create(new Bundle()).get();
		assertTrue(again.alreadyCreated && again.isFinishing());
		assertEquals(null, shadowOf(again).getNextStartedActivity());

		// With the AppUtils singleton cleared, the screen finishes and restarts AppActivity with
		// FLAG_ACTIVITY_CLEAR_TASK set, dropping the old task.
		Field instance = AppUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		PageScreen stopped = Robolectric.buildActivity(PageScreen.class).create().get();
		assertTrue(stopped.alreadyCreated && stopped.isFinishing());
		Intent start = shadowOf(stopped).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), start.getComponent().getClassName());
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}
}
