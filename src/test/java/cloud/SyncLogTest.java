/*
 * Checks SyncLog's shared static log across two sync runs. Each run is opened by start, can
 * collect warn lines and is closed by finish. It checks the latest run alone, all runs together,
 * the latest outcome, and warnings that stay until cleared.
 */
package cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SyncLogTest {
	@Test
	public void latestRunAndWarningsAreKeptApart() {
		SyncLog.start("Sync started");
		SyncLog.warn("Deck too large");
		// finish takes the error first and the message second: here the message becomes a plain
		// line, while the later call's error is logged with "Error: " in front and leaves
		// getMessage null.
		SyncLog.finish(null, "2 cards sent", null);
		SyncLog.start("Sync started");
		SyncLog.finish("No Wi-Fi available.", null, null);

		// The latest run alone, or every run; warnings stay until cleared; the outcome is the latest.
		assertEquals("Sync started\nError: No Wi-Fi available.", SyncLog.getLog(false, false));
		assertEquals("Sync started\nDeck too large\n2 cards sent\nSync started\nError: No Wi-Fi available.", SyncLog.getLog(true, false));
		assertEquals("No Wi-Fi available.", SyncLog.getError());
		assertNull(SyncLog.getMessage());
		assertEquals("Deck too large", SyncLog.getWarnings());
		SyncLog.clearWarnings();
		assertNull(SyncLog.getWarnings());
	}
}
