package data;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.cloud.CloudFile;
import app.settings.AppUtils;
import listener.CellTextProvider;

/**
 * Runs one job per item on a few worker threads (downloading or uploading media files, loading
 * pictures), with a progress bar unless it is set not to be interactive. The provider does the job
 * for one item and returns null when it succeeded, else an error; the items it failed on are kept.
 * A caller may wait for isDone() on another thread, or pass a Runnable that runs when all is done.
 */
public class PickerDialog {

	private static final AppUtils utils = AppUtils.getInstance();

	private boolean interactive = true;
	private int mode;
	private String localDir;
	private String remoteDir;
	private final ArrayList failedFiles = new ArrayList();
	private volatile boolean done;
	private int finishedCount;

	/** Without interaction no progress bar is shown: the caller shows its own. */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/**
	 * Starts the jobs for items, threads at a time. mode, localDir and remoteDir are handed back to
	 * the provider through the getters. In mode 1 (download) with skipIfExists, a CloudFile whose
	 * local file (localDir + localName) is already there is left out. onDone may be null.
	 */
	public void start(int mode, final ArrayList items, String localDir, String remoteDir, int threads,
			boolean skipIfExists, final CellTextProvider provider, final Runnable onDone) {
		this.mode = mode;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		final ArrayList jobs = new ArrayList();
		for (Object item : items) {
			if (skipIfExists && mode == 1 && item instanceof CloudFile && new File(localDir + ((CloudFile) item).localName).exists())
				continue;
			jobs.add(item);
		}
		if (interactive && jobs.size() != 0)
			utils.showProgress(null, "Loading...", 0);
		final ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads));
		for (final Object item : jobs) {
			pool.execute(new Runnable() {
				public void run() {
					String error;
					try {
						error = provider.getText(PickerDialog.this, item);
					} catch (RuntimeException e) {
						error = e.toString();
					}
					onJobDone(item, error, jobs.size());
				}
			});
		}
		pool.shutdown();
		new Thread(new Runnable() {
			public void run() {
				try {
					pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ignored) {
				}
				if (interactive && jobs.size() != 0)
					utils.hideProgress();
				done = true;
				if (onDone != null)
					utils.getHandler().post(onDone);
			}
		}).start();
	}

	// show and setItems are the names other screens use for start.
	public void show(int mode, ArrayList items, String localDir, String remoteDir, int threads,
			boolean skipIfExists, CellTextProvider provider, Runnable onDone) {
		start(mode, items, localDir, remoteDir, threads, skipIfExists, provider, onDone);
	}

	public void setItems(int mode, ArrayList items, String localDir, String remoteDir, int threads,
			boolean skipIfExists, CellTextProvider provider, Runnable onDone) {
		start(mode, items, localDir, remoteDir, threads, skipIfExists, provider, onDone);
	}

	private synchronized void onJobDone(Object item, String error, int jobCount) {
		if (error != null)
			failedFiles.add(item);
		finishedCount++;
		if (interactive)
			utils.setProgress(finishedCount * 100 / jobCount);
	}

	public boolean isDone() {
		return done;
	}

	/** The items whose job failed; read it once isDone() is true. */
	public synchronized ArrayList getFailedFiles() {
		return new ArrayList(failedFiles);
	}

	public int getMode() {
		return mode;
	}

	public String getLocalDir() {
		return localDir;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	// getPosition, getKey, getTopText, getValue and getBottomText are the names other screens use
	// for getMode, getLocalDir and getRemoteDir.
	public int getPosition() {
		return mode;
	}

	public String getKey() {
		return localDir;
	}

	public String getTopText() {
		return localDir;
	}

	public String getValue() {
		return remoteDir;
	}

	public String getBottomText() {
		return remoteDir;
	}
}
