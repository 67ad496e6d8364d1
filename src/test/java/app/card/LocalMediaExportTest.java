package app.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import app.settings.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaExportTest {
	/** Runs the export on a worker thread, as the app does, while the main thread serves it. */
	private SyncManager.SyncResult export(final SyncManager drive, final ArrayList names, final String localDir) throws Exception {
		final SyncManager.SyncResult[] result = new SyncManager.SyncResult[1];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				result[0] = drive.importMediaFolder(names, "Verbs media/", localDir, false, false);
			}
		});
		worker.start();
		for (int i = 0; i < 1000 && worker.isAlive(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result[0];
	}

	@Test
	public void uploadsTheMediaTheFolderLacksAndReportsFailures() throws Exception {
		AppSettings.createInstance();
		AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
		AppUtils.createInstance();
		AppUtils utils = AppUtils.getInstance();
		AppSettings.getInstance().syncConfig = new Preferences();
		SyncManager drive = new SyncManager(3, RuntimeEnvironment.getApplication());
		String localDir = RuntimeEnvironment.getApplication().getFilesDir() + "/media/";
		assertNull(utils.writeFile(new byte[] {1, 2, 3}, localDir + "a.jpg"));

		// a.jpg is copied; b.jpg, missing here, fails and is named, the rest still goes.
		SyncManager.SyncResult result = export(drive, new ArrayList(Arrays.asList("a.jpg", "b.jpg")), localDir);
		assertEquals(1, result.count);
		assertNotNull(result.error);
		assertEquals(Arrays.asList("b.jpg"), result.failedFiles);
		File copy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Verbs media/a.jpg");
		assertTrue(copy.isFile());
		assertArrayEquals(new byte[] {1, 2, 3}, utils.readFile(copy.getPath()));

		// A file already there with the same size is not sent again.
		result = export(drive, new ArrayList(Arrays.asList("a.jpg")), localDir);
		assertNull(result.error);
		assertEquals(0, result.count);
	}
}
