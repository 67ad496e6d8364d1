package androidx.core.content;

import android.content.Context;

/** Stand-in for androidx.core's ContextCompat (not served here): the members the app calls, through the framework. */
public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}
}
