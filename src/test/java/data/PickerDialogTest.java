/*
 * Runs PickerDialog's download without interaction over four files and checks three outcomes:
 * which files reach the fetch callback, which are kept as failed, and whether the done action runs
 * on the main looper. The callback's log is a synchronized list, and the test idles the main
 * looper itself until the done action has run.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.base.AppPieces;
import app.cloud.CloudFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogTest {
	private static CloudFile file(String name) {
		CloudFile file = new CloudFile();
		file.name = file.localName = name;
		return file;
	}

	@Test
	public void downloadSkipsFilesThereKeepsFailuresAndRunsOnDone() throws Exception {
		AppPieces.start();
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// Only a.mp3 already exists in the target folder, so it is expected to be skipped and
		// never reach the callback.
		new File(dir, "a.mp3").createNewFile();
		CloudFile a = file("a.mp3"), b = file("b.mp3"), c = file("c.jpg"), d = file("d.txt");
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		final boolean[] finished = new boolean[1];
		PickerDialog picker = new PickerDialog();
		picker.setInteractive(false);
		picker.start(1, new ArrayList(Arrays.asList(a, b, c, d)), dir.getPath() + "/", "/media/", 2, true, (dialog, item) -> {
			asked.add(((CloudFile) item).name);
			// A thrown exception (d.txt) and a non-null return such as "404" (c.jpg) both count as
			// failures, while null (b.mp3) counts as success.
			if (item == d)
				throw new IllegalStateException("disk full");
			return item == c ? "404" : null;
		}, () -> finished[0] = Looper.myLooper() == Looper.getMainLooper());
		// Polls at most 100 times, 20 ms apart (about two seconds), idling the main looper each
		// time so that posted work, the done action included, can run.
		for (int i = 0; i < 100 && !finished[0]; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(finished[0] && picker.isDone());
		// The list is sorted so that the assertion does not depend on the order of the calls.
		Collections.sort(asked);
		assertEquals(Arrays.asList("b.mp3", "c.jpg", "d.txt"), asked);
		ArrayList failed = picker.getFailedFiles();
		assertEquals(2, failed.size());
		assertTrue(failed.contains(c) && failed.contains(d));
	}
}
