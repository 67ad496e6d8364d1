package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for androidx's LocalBroadcastManager (not served here): delivers an Intent to the receivers
 * of this process whose filter matches it, on the main thread.
 */
public class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
	private final ArrayList<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null)
			instance = new LocalBroadcastManager(context.getApplicationContext());
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	public synchronized boolean sendBroadcast(final Intent intent) {
		boolean sent = false;
		for (int i = 0; i < receivers.size(); i++) {
			IntentFilter filter = filters.get(i);
			if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
					intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") < 0)
				continue;
			final BroadcastReceiver receiver = receivers.get(i);
			// A receiver unregistered after this post still gets the Intent, unlike androidx,
			// which skips receivers removed before delivery.
			handler.post(new Runnable() {
				public void run() {
					receiver.onReceive(context, intent);
				}
			});
			sent = true;
		}
		return sent;
	}
}
