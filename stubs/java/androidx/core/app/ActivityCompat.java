package androidx.core.app;

import android.app.Activity;

/** Stand-in for androidx.core's ActivityCompat (not served here): the members the app calls, through the framework. */
public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
