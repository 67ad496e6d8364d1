package app.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import app.base.TableListView;
import app.card.Deck2;
import com.elrarix.flashcards.features.translate.TranslationStore;
import app.util.ColorValue;
import callback.ResultCallback;
import com.elrarix.flashcards.activity.AppActivity;
import com.elrarix.flashcards.activity.DecksActivity;
import data.HttpResponse;
import listener.ConfirmListener;

/**
 * The app's shared services, one instance built at start (AppActivity): the argument list passed
 * between screens, launching screens, dialogs and progress, preferences, screen metrics and layout
 * params, view factories, text and number helpers, files, base64, HTTP and e-mail.
 */
public class AppUtils {
	private static final String TAG = "Flashcards";
	private static final String PREFS_NAME = "Flashcards";
	/** The app's own server, used by the /api/... requests. */
	private static final String SERVER_URL = "https://flashcards.example";
	/** Preference naming a server that stands in for every host, e.g. "http://127.0.0.1:8080". */
	public static final String REPLACEMENT_SERVER_KEY = "ReplacementServer";

	private static AppUtils instance;

	private final Application application;
	private final AppSettings settings;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	/** The arguments the next screen reads by position and then clears. */
	private final ArrayList<Object> passedData = new ArrayList<Object>();
	/** Activities created and not yet destroyed, oldest first. */
	private final ArrayList<Activity> openActivities = new ArrayList<Activity>();
	/** Dialogs asked for while no activity was showing; shown when the next one resumes. */
	private final ArrayList<Runnable> pendingDialogs = new ArrayList<Runnable>();
	private Activity topActivity;
	private SharedPreferences.Editor prefEditor;
	private ProgressDialog progressDialog;
	private ProgressDialog progressBarDialog;
	private int zoomPercent = 100;
	/** Counts hideProgress calls, so a spinner asked for before the latest one is not shown. */
	private volatile int progressHides;
	private boolean returning;
	private Activity returnActivity;
	private Deck2 currentFolder;
	/** Called once the screen returned to (setReturnActivity) shows again. */
	public ResultCallback onReturn;

	private AppUtils() {
		settings = AppSettings.getInstance();
		application = settings.getApplication();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				openActivities.add(activity);
				topActivity = activity;
			}
			public void onActivityStarted(Activity activity) {
				settings.onActivityStarted(activity);
			}
			public void onActivityResumed(Activity activity) {
				topActivity = activity;
				onScreenShown(activity);
			}
			public void onActivityPaused(Activity activity) {
			}
			public void onActivityStopped(Activity activity) {
				settings.onActivityStopped();
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
			public void onActivityDestroyed(Activity activity) {
				openActivities.remove(activity);
				if (topActivity == activity)
					topActivity = openActivities.isEmpty() ? null : openActivities.get(openActivities.size() - 1);
			}
		});
	}

	public static void createInstance() {
		instance = new AppUtils();
	}

	public static AppUtils getInstance() {
		return instance;
	}

	/** Hidden strings stay as they are: this hands its input back unchanged. */
	public static String decode(String text) {
		return text;
	}

	/** Stored card scores and ratios: 32-bit float bits in the blob, doubles in memory. */
	public static class Converter {
		public double fromStored(int value) {
			return Float.intBitsToFloat(value);
		}

		public int toStored(double value) {
			return Float.floatToIntBits((float) value);
		}

		public double defaultValue() {
			return 0;
		}

		/** The current time in whole seconds, as stamped on a changed card. */
		public int currentStamp() {
			return (int) (System.currentTimeMillis() / 1000);
		}
	}

	private static final Converter converter = new Converter();

	public static Converter getConverter() {
		return converter;
	}

	// ---- arguments passed to the next screen ----

	/** The list the next screen reads by position, then clears. */
	public ArrayList<Object> getPassedData() {
		return passedData;
	}

	public void setPassedData(Object... args) {
		passedData.clear();
		passedData.addAll(Arrays.asList(args));
	}

	// ---- launching screens ----

	/** Starts cls from an activity; finishCurrent closes the caller, animated=false skips the transition. */
	public void launchActivity(Activity from, Class<?> cls, boolean animated, boolean finishCurrent) {
		Context context = from != null ? from : application;
		Intent intent = new Intent(context, cls);
		if (from == null)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (from != null) {
			if (!animated)
				from.overridePendingTransition(0, 0);
			if (finishCurrent)
				from.finish();
		}
	}

	/** Starts cls from an activity, with the usual transition. */
	public void launchActivity(Activity from, Class<?> cls) {
		launchActivity(from, cls, true, false);
	}

	public void openActivity(Activity from, Class<?> cls) {
		launchActivity(from, cls);
	}

	public void startActivity(Activity from, Class<?> cls) {
		launchActivity(from, cls);
	}

	public void openScreen(Activity from, Class<?> cls) {
		launchActivity(from, cls);
	}

	/** Arguments for the next screen, as setPassedData. */
	public void openScreen(Object... args) {
		setPassedData(args);
	}

	public void setArgs(Object... args) {
		setPassedData(args);
	}

	public void initDeckList(Object... args) {
		setPassedData(args);
	}


	/** Opens a screen over the caller, fading in as a modal sheet. */
	public void openModalActivity(Activity from, Class<?> cls) {
		from.startActivity(new Intent(from, cls));
		from.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/** Passes args to the next screen and starts it. */
	public void startActivityWithArgs(Activity from, Class<?> cls, Object... args) {
		setPassedData(args);
		launchActivity(from, cls, true, false);
	}

	/** Marks that the current screen is closing back to the one before it. */
	public void setReturning(boolean returning) {
		this.returning = returning;
	}

	public void setFeedbackSent(boolean returning) {
		setReturning(returning);
	}

	public void setFilterActive(boolean returning) {
		setReturning(returning);
	}

	/** The screen that should show once the closing screens are gone; null means whichever shows next. */
	public void setReturnActivity(Activity activity) {
		returnActivity = activity;
	}

	/** The folder the deck list goes back to when the closing screens are gone. */
	public void setCurrentFolder(Deck2 folder) {
		currentFolder = folder;
	}

	/** Ends a return when its target shows: the deck list is rebuilt and onReturn is called. */
	private void onScreenShown(Activity activity) {
		// A screen that is closing as it shows (AppActivity once it starts the deck list) leaves them for the next.
		if (!pendingDialogs.isEmpty() && dialogActivity() != null) {
			ArrayList<Runnable> dialogs = new ArrayList<Runnable>(pendingDialogs);
			pendingDialogs.clear();
			for (Runnable dialog : dialogs)
				dialog.run();
		}
		if (!returning)
			return;
		// A screen between the closing one and the one returned to closes too.
		if (returnActivity != null && returnActivity != activity && openActivities.contains(returnActivity)) {
			activity.finish();
			return;
		}
		if (activity instanceof DecksActivity) {
			DecksActivity decksActivity = (DecksActivity) activity;
			// A folder list above the root list closes when the return is to the root folder.
			if (currentFolder != null && currentFolder == settings.getRootFolder() && decksActivity != settings.getRootDecksActivity()
					&& openActivities.contains(settings.getRootDecksActivity())) {
				decksActivity.finish();
				return;
			}
			decksActivity.refreshTable();
		}
		returning = false;
		returnActivity = null;
		currentFolder = null;
		ResultCallback callback = onReturn;
		onReturn = null;
		if (callback != null)
			callback.onResult(null, null);
	}

	/**
	 * Turns off a filtered view opened from activity (such as a search's card list): the screens
	 * above it close, the one showing now closing itself, so activity shows again unfiltered.
	 */
	public void clearFilter(Activity activity) {
		setReturnActivity(activity);
		int index = openActivities.indexOf(activity);
		if (index >= 0)
			for (Activity above : new ArrayList<Activity>(openActivities.subList(index + 1, openActivities.size())))
				if (above != topActivity)
					above.finish();
	}

	/** Rebuilds the deck list of a decks screen, if one is open. */
	public void refreshDecks(DecksActivity activity) {
		if (activity != null)
			activity.refreshTable();
	}

	/** Rebuilds the root deck list, if it is open. */
	public void reloadDecks() {
		refreshDecks(settings.getRootDecksActivity());
	}

	/** Ends the busy state a caller began (its progress dialog) and shows the sync bar as it stands. */
	public void refreshUi() {
		hideProgress();
		refreshSyncStatus();
	}

	/** Shows the sync bar of the root deck list as the sync state now stands. */
	public void refreshSyncStatus() {
		if (settings.getRootDecksActivity() != null)
			settings.getRootDecksActivity().updateSyncBar();
	}

	/** Activities created and not yet destroyed. */
	public ArrayList<Activity> getOpenActivities() {
		return openActivities;
	}

	/** Restarts the app after a short delay, so settings are read again from the start. */
	public void restart(String message) {
		log(message);
		Intent intent = new Intent(application, AppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pending = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
		closeApp();
	}

	/** Shows the message, if any, and then closes the app. */
	public void fatalError(String message) {
		logError("Fatal: " + message);
		if (message == null || message.length() == 0) {
			closeApp();
			return;
		}
		showMessage("Error", message, 1, new ConfirmListener() {
			public void onConfirm(String title, String text, int button) {
				closeApp();
			}
		});
	}

	public void closeApp() {
		// Waits until the settings written with apply() are on disk before the process ends.
		prefs().edit().commit();
		for (Activity activity : new ArrayList<Activity>(openActivities))
			activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Called when the app comes back to the foreground: screen size and orientation may have changed. */
	public void resume() {
		metrics = null;
	}

	// ---- dialogs and progress ----

	private Activity dialogActivity() {
		Activity activity = topActivity;
		return activity == null || activity.isFinishing() ? null : activity;
	}

	/** Runs a dialog now, or as soon as a screen shows. */
	private void runDialog(final Runnable dialog) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					runDialog(dialog);
				}
			});
		} else if (dialogActivity() == null) {
			pendingDialogs.add(dialog);
		} else
			dialog.run();
	}

	/**
	 * An alert. Buttons: 0 or 1 an OK button (index 0), 2 Cancel (0) and OK (1), 3 No (0) and Yes
	 * (1). The listener gets the title, the message and the index of the button pressed.
	 */
	public void showMessage(final String title, final String message, final int buttons, final ConfirmListener listener) {
		runDialog(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity());
				if (title != null)
					builder.setTitle(translate(title));
				builder.setMessage(message == null ? "" : translate(message));
				builder.setCancelable(false);
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onConfirm(title, message, which == DialogInterface.BUTTON_POSITIVE && buttons >= 2 ? 1 : 0);
					}
				};
				if (buttons >= 2) {
					builder.setNegativeButton(translate(buttons == 3 ? "No" : "Cancel"), click);
					builder.setPositiveButton(translate(buttons == 3 ? "Yes" : "OK"), click);
				} else
					builder.setPositiveButton(translate("OK"), click);
				builder.show();
			}
		});
	}

	/** Shows a view, such as a list of choices, in a dialog; cancelable adds a Cancel button. */
	public void showPopup(final String title, final View content, final boolean cancelable) {
		runDialog(new Runnable() {
			public void run() {
				if (content.getParent() != null)
					((ViewGroup) content.getParent()).removeView(content);
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity()).setView(content).setCancelable(cancelable);
				if (title != null)
					builder.setTitle(translate(title));
				if (cancelable)
					builder.setNegativeButton(translate("Cancel"), null);
				Dialog dialog = builder.show();
				// A list's rows dismiss the dialog that holds them when tapped.
				if (content instanceof TableListView)
					((TableListView) content).getTableDef().setDialog(dialog);
			}
		});
	}

	/** A spinner that blocks the screen until hideProgress. */
	public void showProgress(final Activity activity) {
		final int hides = progressHides;
		runDialog(new Runnable() {
			public void run() {
				if (hides != progressHides || progressDialog != null && progressDialog.isShowing())
					return;
				progressDialog = new ProgressDialog(activity != null && !activity.isFinishing() ? activity : dialogActivity());
				progressDialog.setMessage(translate("Loading..."));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	/** A progress bar with a message and a percentage, shown or updated. */
	public void showProgress(final Activity activity, final String message, final int percent) {
		final int hides = progressHides;
		runDialog(new Runnable() {
			public void run() {
				if (hides != progressHides)
					return;
				if (progressBarDialog == null || !progressBarDialog.isShowing()) {
					progressBarDialog = new ProgressDialog(activity != null && !activity.isFinishing() ? activity : dialogActivity());
					progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBarDialog.setMax(100);
					progressBarDialog.setCancelable(false);
					progressBarDialog.setMessage(translate(message));
					progressBarDialog.show();
				}
				progressBarDialog.setMessage(translate(message));
				progressBarDialog.setProgress(percent);
			}
		});
	}

	/** Moves the progress bar to percent. */
	public void setProgress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				if (progressBarDialog != null)
					progressBarDialog.setProgress(percent);
			}
		});
	}

	/** Closes the spinner and the progress bar. */
	public void hideProgress() {
		progressHides++;
		Runnable hide = new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (progressBarDialog != null && progressBarDialog.isShowing())
					progressBarDialog.dismiss();
				progressDialog = null;
				progressBarDialog = null;
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			hide.run();
		else
			handler.post(hide);
	}

	public void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null)
			view = activity.getWindow().getDecorView();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// ---- threads ----

	/** The main thread's handler. */
	public Handler getHandler() {
		return handler;
	}

	public void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public Random getRandom() {
		return random;
	}

	// ---- preferences ----

	private SharedPreferences prefs() {
		return application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Collects the following puts until commitPrefs. */
	public void beginPrefEdit() {
		prefEditor = prefs().edit();
	}

	public void commitPrefs() {
		if (prefEditor != null)
			prefEditor.apply();
		prefEditor = null;
	}

	private SharedPreferences.Editor editor() {
		return prefEditor != null ? prefEditor : prefs().edit();
	}

	private void done(SharedPreferences.Editor editor) {
		if (editor != prefEditor)
			editor.apply();
	}

	public int getPrefInt(String key) {
		return prefs().getInt(key, 0);
	}

	public void putPrefInt(String key, int value) {
		SharedPreferences.Editor editor = editor();
		done(editor.putInt(key, value));
	}

	public long getPrefLong(String key) {
		return prefs().getLong(key, 0);
	}

	public void putPrefLong(String key, long value) {
		SharedPreferences.Editor editor = editor();
		done(editor.putLong(key, value));
	}

	public float getPrefFloat(String key) {
		return prefs().getFloat(key, 0);
	}

	public void putPrefFloat(String key, float value) {
		SharedPreferences.Editor editor = editor();
		done(editor.putFloat(key, value));
	}

	public boolean getPrefBoolean(String key) {
		return prefs().getBoolean(key, false);
	}

	public void putPrefBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = editor();
		done(editor.putBoolean(key, value));
	}

	/** The string stored under key, or null. */
	public String getPrefString(String key) {
		return prefs().getString(key, null);
	}

	/** Stores value under key; null removes it. */
	public void putPrefString(String key, String value) {
		SharedPreferences.Editor editor = editor();
		done(value == null ? editor.remove(key) : editor.putString(key, value));
	}

	public void markShown(String key, int value) {
		putPrefInt(key, value);
	}

	/** True, and the time stored, when at least seconds have passed since the last true answer for key. */
	public boolean isDue(String key, double seconds) {
		double now = currentTimeSeconds();
		if (now - getPrefLong(key) / 1000.0 < seconds)
			return false;
		putPrefLong(key, (long) (now * 1000));
		return true;
	}

	// ---- time ----

	/** Seconds since 1970, with fractions. */
	public double currentTimeSeconds() {
		return System.currentTimeMillis() / 1000.0;
	}

	public long currentMillis() {
		return System.currentTimeMillis();
	}

	/** Start of today, local time, in seconds since 1970. */
	public double getTodayTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis() / 1000.0;
	}

	/**
	 * A time in seconds since 1970 as text: style 0 date and time, 1 date only, 2 time only, in the
	 * device's short formats.
	 */
	public String formatDate(double seconds, int style) {
		Date date = new Date((long) (seconds * 1000));
		java.text.DateFormat format = style == 1 ? java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
				: style == 2 ? java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
				: java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
		return format.format(date);
	}

	/** ISO 8601 in UTC, as the servers exchange dates. */
	public String formatIsoDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** Reads an ISO 8601 date (UTC, seconds or milliseconds); null when it does not parse. */
	public Date parseDate(String text) {
		if (text == null)
			return null;
		for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(text);
			} catch (java.text.ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	// ---- logging ----

	public void log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public void logWarning(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public void logError(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	// ---- app and device ----

	public Context getContext() {
		return application;
	}

	public String getPackageName() {
		return application.getPackageName();
	}

	public String getVersion() {
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The store page of this app. */
	public String getStoreUrl() {
		return "market://details?id=" + getPackageName();
	}

	public String getDeviceId() {
		String id = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** The app server's address, to which /api/... is added. */
	public String getBaseUrl() {
		return SERVER_URL;
	}

	public static AppSettings getSettings() {
		return AppSettings.getInstance();
	}

	/** The package name, which names the app's edition (e.g. "advvocab", "idiom", "common"). */
	public String getFeatures() {
		return getPackageName();
	}

	public String getLanguage() {
		return getPackageName();
	}

	public String localeName() {
		return getPackageName();
	}

	public String supportedLanguages() {
		return getPackageName();
	}

	/** The last part of a path, e.g. the app name of a package path. */
	public String getPathName(String path) {
		return getFileName(path);
	}

	/** True on an Amazon (Kindle) device. */
	public boolean isChrome() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public boolean isChromeOnly() {
		return isChrome();
	}

	public boolean isNonEnglish() {
		return !isEnglish();
	}

	public boolean isEnglish() {
		return Locale.getDefault().getLanguage().equals("en");
	}

	public boolean isLowEndDevice() {
		android.app.ActivityManager manager = (android.app.ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		return manager.isLowRamDevice();
	}

	/** True when the system's dark theme is on. */
	public boolean isDarkMode() {
		return (application.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public boolean isDimmed() {
		return isDarkMode();
	}

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isOnMobileData() {
		NetworkInfo info = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** True when the database file opens and holds the Card table. */
	public boolean isDatabaseValid() {
		String path = settings.getDataPath() + "Flashcards.sql";
		if (!fileExists(path))
			return false;
		android.database.sqlite.SQLiteDatabase db = null;
		try {
			db = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
			android.database.Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[] {"Card"});
			boolean valid = cursor.moveToFirst() && cursor.getInt(0) == 1;
			cursor.close();
			return valid;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (db != null)
				db.close();
		}
	}

	/** The device and app, as the account server records them, e.g. "Android 14; Google Pixel 7; 3.2". */
	public String getDeviceInfo() {
		return "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + "; " + getVersion();
	}

	/** Sends an e-mail through the apps that take one, with the file attached when a path is given. */
	public void sendEmail(String subject, String body, String attachPath, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(attachPath == null ? "text/plain" : "application/octet-stream");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachPath != null) {
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, getPackageName() + ".provider", new File(attachPath)));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			activity.startActivity(Intent.createChooser(intent, translate("Send Email")));
		} catch (ActivityNotFoundException e) {
			showMessage(null, "No email app is available.", 1, null);
		}
	}

	// ---- text ----

	/**
	 * The UI text for the device language. A key may follow the English text after " || "; the
	 * table is looked up by the key, or by the text when there is none, and the English text is the
	 * fallback.
	 */
	public String translate(String text) {
		if (text == null)
			return null;
		int split = text.indexOf(" || ");
		String english = split < 0 ? text : text.substring(0, split);
		// " | Context" tells a translator where a short word stands; it is not shown.
		if (english.contains(" | "))
			english = english.substring(0, english.indexOf(" | "));
		String key = split < 0 ? text : text.substring(split + 4);
		// The language chosen in App Language goes before the device language's bundled table.
		HashMap table = TranslationStore.getCurrentLanguage() != null ? TranslationStore.translations : settings.translations;
		Object translated = table == null ? null : table.get(key);
		return translated != null ? (String) translated : english;
	}

	public String getTitleFor(String text) {
		return translate(text);
	}

	/** The English text of a translated label (the reverse of translate). */
	public String untranslated(String text) {
		if (text != null && settings.translations != null)
			for (Object entry : settings.translations.entrySet())
				if (text.equals(((Map.Entry) entry).getValue()))
					return (String) ((Map.Entry) entry).getKey();
		return text;
	}

	public String join(List list, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				builder.append(separator);
			builder.append(list.get(i));
		}
		return builder.toString();
	}

	/** A list that can be changed. */
	public ArrayList<String> listOf(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	public ArrayList<String> getConflictChoices(String... items) {
		return listOf(items);
	}

	public int indexOf(String text, String part, int from) {
		return text.indexOf(part, from);
	}

	/** length characters of text from start. */
	public String substring(String text, int start, int length) {
		return text.substring(start, start + length);
	}

	public String mid(String text, int start, int length) {
		return substring(text, start, length);
	}

	public String substringFrom(String text, int start) {
		return text.substring(start);
	}

	/** The parts between separators, empty parts kept. */
	public ArrayList<String> split(String text, String separator) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int at; (at = text.indexOf(separator, start)) >= 0; start = at + separator.length())
			parts.add(text.substring(start, at));
		parts.add(text.substring(start));
		return parts;
	}

	/** The leading integer of the text (after spaces and a sign), 0 when there is none. */
	public int parseInt(String text) {
		return (int) parseLeadingNumber(text, false);
	}

	/** The leading decimal number of the text, 0 when there is none. */
	public float parseFloat(String text) {
		return (float) parseLeadingNumber(text, true);
	}

	public float parseSize(String text) {
		return parseFloat(text);
	}

	/** The leading whole number of the text (as stored dates are), 0 when there is none. */
	public long getLong(String text) {
		return (long) parseNumber(text);
	}

	public double parseNumber(String text) {
		return parseLeadingNumber(text, true);
	}

	private double parseLeadingNumber(String text, boolean decimals) {
		if (text == null)
			return 0;
		String s = text.trim();
		int end = 0;
		if (end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+'))
			end++;
		boolean dot = !decimals;
		while (end < s.length() && (Character.isDigit(s.charAt(end)) || (!dot && s.charAt(end) == '.'))) {
			if (s.charAt(end) == '.')
				dot = true;
			end++;
		}
		try {
			return Double.parseDouble(s.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "YES", "Y", "TRUE" or a non-zero number. */
	public boolean parseFlag(String text) {
		if (text == null)
			return false;
		String s = text.trim().toUpperCase(Locale.US);
		return s.equals("YES") || s.equals("Y") || s.equals("TRUE") || parseInt(s) != 0;
	}

	/** A JSON or map value as text; null stays null, numbers without a fraction lose the ".0". */
	public String asString(Object value) {
		if (value instanceof Double && (Double) value == Math.floor((Double) value) && !Double.isInfinite((Double) value))
			return String.valueOf(((Double) value).longValue());
		return value == null ? null : value.toString();
	}

	/** A JSON or map value as a number; text is parsed, null gives 0. */
	public int asInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return value == null ? 0 : parseInt(value.toString());
	}

	/** Never null: "" for null. */
	public String safeString(String text) {
		return text == null ? "" : text;
	}

	/** Unicode composed form, so equal text compares equal however it was typed. */
	public String normalize(String text) {
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
	}

	/** Compatibility form: full-width letters and digits become plain ones, accents are dropped. */
	public String simplifyText(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
	}

	/** True when search appears in text, ignoring case and accents. */
	public boolean matchesText(String text, String search) {
		return simplifyText(text).toLowerCase(Locale.getDefault()).contains(simplifyText(search).toLowerCase(Locale.getDefault()));
	}

	/**
	 * Tab-separated text as spreadsheets save it: with quotedFields, a field in double quotes may
	 * hold tabs, line breaks (made "<br>") and doubled quotes.
	 */
	public String convertText(String text, boolean quotedFields) {
		if (!quotedFields || text.indexOf('"') < 0)
			return text;
		StringBuilder out = new StringBuilder(text.length());
		boolean fieldStart = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (fieldStart && c == '"') {
				int j = i + 1;
				for (; j < text.length(); j++) {
					char q = text.charAt(j);
					if (q == '"') {
						if (j + 1 < text.length() && text.charAt(j + 1) == '"') {
							out.append('"');
							j++;
						} else
							break;
					} else if (q == '\r') {
						// CR LF inside a field is one break
					} else if (q == '\n')
						out.append("<br>");
					else
						out.append(q);
				}
				i = j;
				fieldStart = false;
				continue;
			}
			out.append(c);
			fieldStart = c == '\t' || c == '\n';
		}
		return out.toString();
	}

	/** A typed answer against the card's: the same after trimming and composing, case ignored unless caseSensitive. */
	public boolean answerMatches(String typed, String answer, boolean caseSensitive) {
		String a = normalize(safeString(typed)).trim(), b = normalize(safeString(answer)).trim();
		return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	/** Text for one field of a tab-separated row: tabs and line breaks become spaces ("" for null). */
	public String encodeField(String text) {
		return safeString(text).replaceAll("[\t\r\n]", " ");
	}

	public int countOccurrences(String text, String part) {
		int count = 0;
		for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + part.length()))
			count++;
		return count;
	}

	/** A web address without its scheme and "www.", for showing. */
	public String shortenUrl(String url) {
		return url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("^www\\.", "");
	}

	/** URL form encoding (UTF-8). */
	public String urlEncode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** name=value pairs joined by "&", form encoded. */
	public String encodeParams(HashMap params) {
		StringBuilder builder = new StringBuilder();
		for (Object entry : params.entrySet()) {
			if (builder.length() > 0)
				builder.append('&');
			Object value = ((Map.Entry) entry).getValue();
			String key = urlEncode(String.valueOf(((Map.Entry) entry).getKey()));
			// A list goes as one indexed pair an item (terms[0]=…&terms[1]=…), as a form reads an array.
			if (value instanceof java.util.List)
				for (int i = 0; i < ((java.util.List) value).size(); i++)
					builder.append(i == 0 ? "" : "&").append(key).append('[').append(i).append("]=").append(urlEncode(String.valueOf(((java.util.List) value).get(i))));
			else
				builder.append(key).append('=').append(urlEncode(value == null ? "" : value.toString()));
		}
		return builder.toString();
	}

	/** A deck's title as shown: the number before the first "-" dropped ("201-Intro" gives "Intro"). */
	public String displayName(String name) {
		return name.replaceFirst("^\\s*\\d+-", "").trim();
	}

	/** The title (displayName) of the deck numbered number ("<number>-<title>"), "" when there is none. */
	public String getDeckName(int number) {
		for (Deck2 deck : Deck2.collectDecks(settings.getAllDecks(), true, true, true))
			if (deck.getName().startsWith(number + "-"))
				return displayName(deck.getName());
		return "";
	}

	/** The first word of a value type such as "List Current Deck" or "Screen: Sound" ("" for null). */
	public String getType(String value) {
		if (value == null)
			return "";
		int end = 0;
		while (end < value.length() && Character.isLetter(value.charAt(end)))
			end++;
		return value.substring(0, end);
	}

	public String formatNumber(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	/** A byte count as B, KB or MB with the given decimals. */
	public String formatSize(long bytes, int decimals) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return formatNumber(bytes / 1024.0, decimals) + " KB";
		return formatNumber(bytes / (1024.0 * 1024.0), decimals) + " MB";
	}

	// ---- JSON and maps ----

	public String toJson(HashMap map) {
		return JSONValue.toJSONString(map);
	}

	/** The JSON object in the text, or null. */
	public HashMap parseJson(String text) {
		Object value = text == null ? null : JSONValue.parse(text);
		return value instanceof Map ? new HashMap((Map) value) : null;
	}

	public String getMapString(HashMap map, String key) {
		return map == null ? null : asString(map.get(key));
	}

	public int getMapInt(HashMap map, String key) {
		return map == null ? 0 : asInt(map.get(key));
	}

	public long getMapLong(HashMap map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : (long) parseNumber(value.toString());
	}

	public boolean getMapBool(HashMap map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Boolean ? (Boolean) value : value != null && parseFlag(value.toString());
	}

	public ArrayList getMapList(HashMap map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof List ? new ArrayList((List) value) : null;
	}

	public HashMap getMap(HashMap map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Map ? new HashMap((Map) value) : null;
	}

	/** The values of a JSON array as text. */
	public ArrayList<String> getStringList(HashMap map, String key) {
		ArrayList list = getMapList(map, key);
		if (list == null)
			return null;
		ArrayList<String> strings = new ArrayList<String>();
		for (Object value : list)
			strings.add(asString(value));
		return strings;
	}

	// ---- numbers ----

	public int min(int a, int b) {
		return Math.min(a, b);
	}

	public int max(int a, int b) {
		return Math.max(a, b);
	}

	/** value mapped from inMin..inMax onto outMin..outMax, held inside that range. */
	public float interpolate(float value, float inMin, float inMax, float outMin, float outMax) {
		float t = (value - inMin) / (inMax - inMin);
		t = Math.max(0, Math.min(1, t));
		return outMin + t * (outMax - outMin);
	}

	public float scaleValue(float value, float inMin, float inMax, float outMin, float outMax) {
		return interpolate(value, inMin, inMax, outMin, outMax);
	}

	public float scale(float value, float inMin, float inMax, float outMin, float outMax) {
		return interpolate(value, inMin, inMax, outMin, outMax);
	}

	/** A margin moved by offset. */
	public int adjustMargin(int margin, int offset) {
		return margin + offset;
	}

	/** A width no wider than maxWidth. */
	public int fitWidth(int width, int maxWidth) {
		return Math.min(width, maxWidth);
	}

	/** flags with bit number bit set to value (0 or 1). */
	public int setBit(int flags, int value, int bit) {
		return value != 0 ? flags | (1 << bit) : flags & ~(1 << bit);
	}

	/** size scaled down, keeping its shape, to fit inside max (never enlarged). */
	public Point fitSize(Point size, Point max) {
		if (size.x <= max.x && size.y <= max.y)
			return new Point(size.x, size.y);
		double scale = Math.min((double) max.x / size.x, (double) max.y / size.y);
		return new Point(Math.max(1, (int) (size.x * scale)), Math.max(1, (int) (size.y * scale)));
	}

	// ---- screen ----

	private DisplayMetrics metrics;

	private DisplayMetrics metrics() {
		if (metrics == null)
			metrics = application.getResources().getDisplayMetrics();
		return metrics;
	}

	/** Pixels for a size in dp, times the zoom factor. */
	public int dpToPx(float dp) {
		return Math.round(dp * metrics().density * zoomPercent / 100f);
	}

	/** dp (CSS pixels in a web view) for a size in pixels. */
	public int pxToDp(int px) {
		return Math.round(px / (metrics().density * zoomPercent / 100f));
	}

	/** A text size in dp times the zoom factor. */
	public int toSp(int size) {
		return Math.round(size * zoomPercent / 100f);
	}

	public int getFontSize(int size) {
		return toSp(size);
	}

	/** The zoom factor in percent (100 = normal) applied to every scaled size. */
	public void setZoomFactor(int percent) {
		zoomPercent = percent;
	}

	/** A note for the zoom setting: the screen this device has. */
	public String getZoomNote() {
		return String.format(Locale.US, "This screen: %d x %d pixels, %.1f inches.", getScreenWidth(), getScreenHeight(), getScreenInches());
	}

	public int getScreenWidth() {
		return metrics().widthPixels;
	}

	public int getScreenHeight() {
		return metrics().heightPixels;
	}

	public Point getDisplaySize() {
		return new Point(getScreenWidth(), getScreenHeight());
	}

	/** The screen diagonal in inches. */
	public float getScreenInches() {
		DisplayMetrics m = metrics();
		double x = m.widthPixels / m.xdpi, y = m.heightPixels / m.ydpi;
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Screens of 600 dp and more on their short side. */
	public boolean isTablet() {
		return Math.min(getScreenWidth(), getScreenHeight()) / metrics().density >= 600;
	}

	public boolean isPhone() {
		return !isTablet();
	}

	public boolean isLandscape() {
		return application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** phoneValue on phones, tabletValue on tablets. */
	public int pickForScreen(int phoneValue, int tabletValue) {
		return isTablet() ? tabletValue : phoneValue;
	}

	public int textSize(int phoneValue, int tabletValue) {
		return pickForScreen(phoneValue, tabletValue);
	}

	public int choose(int phoneValue, int tabletValue) {
		return pickForScreen(phoneValue, tabletValue);
	}

	public boolean isPortrait() {
		return !isLandscape();
	}

	/** The width of the screen in the current orientation, from its two sides. */
	public int layoutWidth(int width, int height) {
		return byOrientation(Math.min(width, height), Math.max(width, height));
	}

	/** portraitValue in portrait, landscapeValue in landscape. */
	public int byOrientation(int portraitValue, int landscapeValue) {
		return isLandscape() ? landscapeValue : portraitValue;
	}

	/** True when the screen is tall enough (500 dp) to show the study stats below the card. */
	public boolean hasRoomForStats() {
		return Math.max(getScreenWidth(), getScreenHeight()) / metrics().density >= 500 && !isLandscape()
				|| Math.min(getScreenWidth(), getScreenHeight()) / metrics().density >= 500;
	}

	/** Pads the view by the system bars, so its content stays clear of them. */
	public void applyWindowInsets(View view) {
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
						insets.getSystemWindowInsetBottom());
				return insets;
			}
		});
		view.requestApplyInsets();
	}

	/** Height of the text view laid out at width; includePadding counts its padding. */
	public int measureHeight(TextView view, int width, boolean includePadding) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight() - (includePadding ? 0 : view.getPaddingTop() + view.getPaddingBottom());
	}

	/** Width of the text view's text on one line; includePadding counts its padding. */
	public int measureWidth(TextView view, boolean includePadding) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredWidth() - (includePadding ? 0 : view.getPaddingLeft() + view.getPaddingRight());
	}

	// ---- layout params (sizes in dp; negative width or height is MATCH_PARENT or WRAP_CONTENT) ----

	private int size(int dp) {
		return dp < 0 ? dp : dpToPx(dp);
	}

	/** LinearLayout params: width, height, weight and the left, right, top and bottom margins. */
	public LinearLayout.LayoutParams linearLayoutParams(int width, int height, int weight, int left, int right, int top, int bottom) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(width), size(height), weight);
		params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
		return params;
	}

	/** LinearLayout params: width, height, weight and the left and right margins. */
	public LinearLayout.LayoutParams linearLayoutParams(int width, int height, int weight, int left, int right) {
		return linearLayoutParams(width, height, weight, left, right, 0, 0);
	}

	/** RelativeLayout params: width, height and two rules each with its anchor view id, no margins. */
	public RelativeLayout.LayoutParams relativeLayoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2) {
		return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, 0, 0, 0, 0);
	}

	/**
	 * RelativeLayout params: width, height, two rules each with its anchor view id (0 for a rule
	 * on the parent; rule and anchor both 0 for none) and the left, right, top and bottom margins.
	 */
	public RelativeLayout.LayoutParams relativeLayoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2,
			int left, int right, int top, int bottom) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size(width), size(height));
		addRule(params, rule1, anchor1);
		addRule(params, rule2, anchor2);
		params.setMargins(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
		return params;
	}

	private void addRule(RelativeLayout.LayoutParams params, int rule, int anchor) {
		if (anchor != 0)
			params.addRule(rule, anchor);
		else if (rule != 0)
			params.addRule(rule);
	}

	/** RelativeLayout params in pixels, placed at x, y from the parent's top left. */
	public RelativeLayout.LayoutParams absoluteParams(int width, int height, int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		return params;
	}

	// ---- views ----

	/** A background for a button style: 5 a light cell, 6 a dark and 7, 8 a light translucent pill; others none. */
	private Drawable buttonBackground(int style) {
		int color = style == 5 ? 0xFFE8E8E8 : style == 6 ? 0x40000000 : style == 7 || style == 8 ? 0x40FFFFFF : 0;
		if (color == 0)
			return null;
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(dpToPx(style == 5 ? 6 : 12));
		return shape;
	}

	/**
	 * A label: translateText translates the text, the size is in dp, bgColor 0 is transparent,
	 * gravity as in Gravity, bold, and singleLine ends long text with an ellipsis.
	 */
	public TextView createLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity,
			boolean bold, boolean singleLine) {
		TextView view = new TextView(context);
		view.setText(text == null ? "" : translateText ? translate(text) : text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(textSize));
		view.setTextColor(textColor);
		if (bgColor != 0)
			view.setBackgroundColor(bgColor);
		view.setGravity(gravity);
		view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
		if (singleLine) {
			view.setSingleLine(true);
			view.setEllipsize(android.text.TextUtils.TruncateAt.END);
		}
		return view;
	}

	/** A label that wraps its text onto more lines. */
	public TextView createLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity,
			boolean bold) {
		return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, false);
	}

	/** A text button: sizes and paddings (left, right, top, bottom) in dp, style as in buttonBackground. */
	public Button createButton(Context context, String text, boolean translateText, int textSize, int textColor, int padLeft, int padRight,
			int padTop, int padBottom, int style) {
		Button button = new Button(context);
		button.setText(text == null ? "" : translateText ? translate(text) : text);
		button.setAllCaps(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(textSize));
		button.setTextColor(textColor);
		button.setPadding(dpToPx(padLeft), dpToPx(padTop), dpToPx(padRight), dpToPx(padBottom));
		button.setMinWidth(0);
		button.setMinHeight(0);
		Drawable background = buttonBackground(style);
		if (background != null)
			button.setBackground(background);
		else
			button.setBackgroundColor(Color.TRANSPARENT);
		return button;
	}

	/** An icon button: paddings (left, right, top, bottom) in dp, style as in buttonBackground, tintColor 0 for none. */
	public ImageButton createImageButton(Context context, int drawableId, int padLeft, int padRight, int padTop, int padBottom, int style,
			int tintColor) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(drawableId);
		button.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
		button.setPadding(dpToPx(padLeft), dpToPx(padTop), dpToPx(padRight), dpToPx(padBottom));
		Drawable background = buttonBackground(style);
		if (background != null)
			button.setBackground(background);
		else
			button.setBackgroundColor(Color.TRANSPARENT);
		if (tintColor != 0)
			button.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
		return button;
	}

	/** A button drawn in textColor on bgColor, pressedColor while pressed. */
	public void styleButton(Button button, int textColor, int bgColor, int pressedColor) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
		states.addState(new int[0], new ColorDrawable(bgColor));
		button.setBackground(states);
		button.setTextColor(textColor);
		button.setAllCaps(false);
	}

	public Drawable colorDrawable(int color) {
		return new ColorDrawable(color);
	}

	/** A copy of the bitmap with every pixel in color, keeping its alpha. */
	public Bitmap tint(Bitmap bitmap, int color) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	public void fillRect(Canvas canvas, Paint paint, int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/** The id of a drawable by name, 0 when there is none. */
	public int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** A drawable by name, null when there is none. */
	public Drawable loadDrawable(Context context, String name) {
		int id = getDrawableId(context, name);
		return id == 0 ? null : context.getResources().getDrawable(id, null);
	}

	public int drawableId(String name) {
		return getDrawableId(application, name);
	}

	/** True when a is brighter (by luminance) than b. */
	public boolean isBrighter(ColorValue a, ColorValue b) {
		return luminance(a) > luminance(b);
	}

	private static double luminance(ColorValue c) {
		return 0.299 * c.red() + 0.587 * c.green() + 0.114 * c.blue();
	}

	// ---- files ----

	public boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	/** Creates the folder and its parents; true when it exists afterwards. */
	public boolean makeDirs(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Deletes a folder with all it holds. */
	public void deleteDir(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files) {
				if (file.isDirectory())
					deleteDir(file.getPath());
				else
					file.delete();
			}
		dir.delete();
	}

	public long fileSize(String path) {
		return new File(path).length();
	}

	/** Names of the files and folders in a folder (empty when it does not exist). */
	public ArrayList<String> listFiles(String path) {
		ArrayList<String> names = new ArrayList<String>();
		String[] list = new File(path).list();
		if (list != null)
			names.addAll(Arrays.asList(list));
		return names;
	}

	/** Copies a file; null on success, else the error. */
	public String copyFile(String source, String destination) {
		byte[] data = readFile(source);
		return data == null ? "Source file could not be read: " + source : writeFile(data, destination);
	}

	/** Copies an asset to a file, unless it exists and overwrite is false; null on success, else the error. */
	public String copyAsset(String asset, String destination, boolean overwrite) {
		if (!overwrite && fileExists(destination))
			return null;
		try {
			InputStream in = application.getAssets().open(asset);
			try {
				return writeFile(readStream(in), destination);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "Asset could not be read: " + asset + " (" + e.getLocalizedMessage() + ")";
		}
	}

	/** Text of an asset (fromAssets) or of a file, UTF-8; null when it cannot be read. */
	public String readTextFile(String path, boolean fromAssets) {
		try {
			if (!fromAssets)
				return decodeText(readFile(path));
			InputStream in = application.getAssets().open(path);
			try {
				return decodeText(readStream(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The bytes of a file; null when it cannot be read. */
	public byte[] readFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				return readStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Writes the bytes to a file, creating its folder; null on success, else the error. */
	public String writeFile(byte[] data, String path) {
		File parent = new File(path).getParentFile();
		if (parent != null && !parent.isDirectory())
			parent.mkdirs();
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return null;
		} catch (IOException e) {
			return "Destination file could not be opened: " + path + " (" + e.getLocalizedMessage() + ")";
		}
	}

	public byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Text of UTF-8 or UTF-16 (with its byte order mark) bytes; null for others. */
	public String decodeText(byte[] data) {
		if (data == null)
			return null;
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
			return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
			return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
		int start = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF ? 3 : 0;
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data, start, data.length - start)).toString();
		} catch (java.nio.charset.CharacterCodingException e) {
			return null;
		}
	}

	/** The name after the last "/". */
	public String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The file name without its extension. */
	public String getBaseName(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** The extension without the dot, "" when there is none. */
	public String getExtension(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** The folder part, up to and with the last "/". */
	public String getDirectory(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/** The first folder of a relative path ("a" for "a/b/c"). */
	public String getTopFolder(String path) {
		int slash = path.indexOf('/');
		return slash < 0 ? path : path.substring(0, slash);
	}

	/** A file name in a web address: each character outside letters, digits and "._-" escaped. */
	public String encodeFileName(String name) {
		return urlEncode(name).replace("+", "%20");
	}

	/** A name that can be a file name: characters a file system refuses become "_". */
	public String cleanFileName(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	/** A file name's base cut to at most 40 characters, so a file name made from a web address stays short. */
	public String shortName(String name) {
		name = getBaseName(name);
		return name.length() <= 40 ? name : name.substring(0, 40);
	}

	public boolean isVideoFile(String name) {
		String ext = getExtension(name).toLowerCase(Locale.US);
		return ext.equals("mp4") || ext.equals("m4v") || ext.equals("mov") || ext.equals("3gp") || ext.equals("webm");
	}

	/** True when a media name names no picture: a video file or web link, shown in a web view instead. */
	public boolean isTextOnly(String name) {
		String ext = name == null ? "" : getExtension(name).toLowerCase(Locale.US);
		return !ext.matches("jpe?g|png|gif|bmp|webp");
	}

	// ---- images ----

	public Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** A bitmap decoded at the smallest power-of-two step still at least maxWidth x maxHeight. */
	public Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** A picture from a content Uri (e.g. picked from the gallery), decoded like loadScaledBitmap; null when unreadable. */
	public Bitmap loadBitmap(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) {
		try {
			InputStream in = resolver.openInputStream(uri);
			byte[] data;
			try {
				data = readStream(in);
			} finally {
				in.close();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public Bitmap loadAssetBitmap(String name, int maxWidth, int maxHeight) {
		try {
			InputStream in = application.getAssets().open(name);
			try {
				byte[] data = readStream(in);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
		int sample = 1;
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight)
			sample *= 2;
		return sample;
	}

	// ---- base64 ----

	public String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** The bytes of base64 text; a data: URL gives the bytes after its comma. */
	public byte[] decodeBase64(String text) {
		int comma = text.startsWith("data:") ? text.indexOf(',') : -1;
		return Base64.decode(text.substring(comma + 1), Base64.DEFAULT);
	}

	// ---- HTTP ----

	/**
	 * Opens every HTTP connection the app makes. When the ReplacementServer setting is set, a URL
	 * http(s)://HOST/path goes to ReplacementServer/HOST/path instead.
	 */
	public HttpURLConnection openConnection(String url) throws IOException {
		String replacement = getPrefString(REPLACEMENT_SERVER_KEY);
		if (replacement != null && replacement.length() != 0) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("^https?://(.*)$").matcher(url);
			if (m.matches())
				url = (replacement.endsWith("/") ? replacement.substring(0, replacement.length() - 1) : replacement) + "/" + m.group(1);
		} else if (url.matches("(?i)^https?://\\d+\\.\\d+\\.\\d+\\.\\d+([:/?#].*)?$"))
			// A fixed IP address in the code (a developer's server) is never called.
			throw new IOException("No server at a fixed address: " + url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		return connection;
	}

	/**
	 * One request: method with an optional body and headers. The reply's bytes go in data and body
	 * (as text), its JSON object in json, its headers in headers; error is set when it failed.
	 */
	public HttpResponse httpRequest(String method, String url, byte[] body, HashMap<String, String> headers) {
		HttpResponse response = new HttpResponse();
		try {
			HttpURLConnection connection = openConnection(url);
			try {
				connection.setRequestMethod(method);
				if (headers != null)
					for (Map.Entry<String, String> header : headers.entrySet())
						connection.setRequestProperty(header.getKey(), header.getValue());
				if (body != null) {
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
				}
				response.code = connection.getResponseCode();
				InputStream in = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
				response.data = in == null ? new byte[0] : readStream(in);
				if (in != null)
					in.close();
				response.body = new String(response.data, StandardCharsets.UTF_8);
				response.headers = new HashMap();
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
					if (header.getKey() != null)
						response.headers.put(header.getKey(), new ArrayList<String>(header.getValue()));
				String type = connection.getContentType();
				if (type != null && type.contains("json") || response.body.startsWith("{"))
					response.json = parseJson(response.body);
				if (response.code >= 400)
					response.error = String.format(Locale.US, "Server error %d.", response.code);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			response.error = e.getLocalizedMessage() == null ? "Unable to connect to server." : e.getLocalizedMessage();
		}
		return response;
	}

	public HttpResponse httpGet(String url) {
		return httpRequest("GET", url, null, null);
	}

	/** POSTs text: JSON when it starts with "{", else form-encoded parameters. */
	public HttpResponse httpPost(String url, String body) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
		return httpRequest("POST", url, toBytes(body), headers);
	}

	/** PUTs data (UTF-8 text, or base64 text sent as its bytes when isBase64) with the given headers. */
	public HttpResponse httpPut(String url, String data, HashMap<String, String> headers, boolean isBase64) {
		return httpRequest("PUT", url, isBase64 ? decodeBase64(data) : toBytes(data), headers);
	}

	/**
	 * A JSON request to a service of a server, on a worker thread: {"Action": action, ...params}
	 * goes to url/api/service, and the callback gets (error, reply map) on the main thread.
	 */
	public static void sendRequest(final String action, final HashMap params, final String service, final String url, final ResultCallback callback) {
		final AppUtils utils = getInstance();
		new Thread(new Runnable() {
			public void run() {
				HashMap request = new HashMap(params);
				request.put("Action", action);
				final HttpResponse response = utils.httpPost(url + "/api/" + service, utils.toJson(request));
				if (response.error == null && (response.json == null || !response.json.containsKey("Action")))
					response.error = "Invalid response from server.";
				utils.getHandler().post(new Runnable() {
					public void run() {
						callback.onResult(response.error, response.error == null ? response.json : null);
					}
				});
			}
		}).start();
	}

	// ---- the names the callers use for the members above ----

	public void putArgs(Object... args) { setPassedData(args); }
	public void setScreenArgs(Object... args) { setPassedData(args); }
	public void setNextScreen(Object... args) { setPassedData(args); }
	public void setTransferData(Object... args) { setPassedData(args); }
	public void stashArgs(Object... args) { setPassedData(args); }
	public void setNavArgs(Object... args) { setPassedData(args); }
	public void setParams(Object... args) { setPassedData(args); }
	public void setNavArg(Object... args) { setPassedData(args); }
	public void stashData(Object... args) { setPassedData(args); }
	public void setScreenData(Object... args) { setPassedData(args); }
	public void setColorArgs(Object... args) { setPassedData(args); }
	public void setItemArgs(Object... args) { setPassedData(args); }
	public void setScreen(Object... args) { setPassedData(args); }
	public void setScreenContent(Object... args) { setPassedData(args); }
	public void setPendingTopic(Object... args) { setPassedData(args); }
	public void setPendingScreen(Object... args) { setPassedData(args); }
	public boolean contains(String text, String search) { return matchesText(text, search); }
	public boolean containsNormalized(String text, String search) { return matchesText(text, search); }
	public void show(Activity activity) { showProgress(activity); }
	public void hide() { hideProgress(); }
	public String joinStrings(List list, String separator) { return join(list, separator); }
	public String getValue(HashMap map, String key) { return getMapString(map, key); }
	public void showSpinner(Activity activity) { showProgress(activity); }
	public void hideSpinner() { hideProgress(); }
	public void showProgressBar() { showProgress(null, "", 0); }
	public void hideProgressBar() { hideProgress(); }
	public void dismissDialogs() { hideProgress(); }
	public void showHelp(Activity from, Class<?> cls, String topic) { startActivityWithArgs(from, cls, topic); }
	public void goBack(Activity activity) { activity.finish(); }

	/** The progress bar at progress (0 to 1) with text, and the percentage after it when showPercent. */
	public void updateProgressBar(String text, float progress, boolean showPercent, Activity activity) {
		int percent = Math.round(progress * 100);
		showProgress(activity, showPercent ? text + " " + percent + "%" : text, percent);
	}
	public void showAlert(String title, String message, int buttons) { showMessage(title, message, buttons, null); }
	public void openActivity(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public ImageButton createImageButton(Context context, int drawableId, int padLeft, int padRight, int padTop, int padBottom, int style) { return createImageButton(context, drawableId, padLeft, padRight, padTop, padBottom, style, 0); }
	public ArrayList getList(HashMap map, String key) { return getMapList(map, key); }
	public String getString(HashMap map, String key) { return getMapString(map, key); }
	public int getInt(HashMap map, String key) { return getMapInt(map, key); }
	public boolean getBoolean(HashMap map, String key) { return getMapBool(map, key); }
	public String formatDate(Date date) { return formatIsoDate(date); }
	public int drawableId(Context context, String name) { return getDrawableId(context, name); }
	public TextView newTextView(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold); }

	/** An icon button showing a drawable: paddings (left, right, top, bottom) in dp, style as in buttonBackground. */
	public ImageButton createImageButton(Context context, Drawable drawable, int padLeft, int padRight, int padTop, int padBottom, int style) {
		ImageButton button = createImageButton(context, 0, padLeft, padRight, padTop, padBottom, style, 0);
		button.setImageDrawable(drawable);
		return button;
	}

	/** A size between phoneValue on the smallest phone (3.15 inches) and tabletValue on the largest tablet (8.21 inches). */
	public float interpolate(float phoneValue, float tabletValue) {
		return interpolate(getScreenInches(), 3.15f, 8.21f, phoneValue, tabletValue);
	}
	public void showMessage(String message) { showMessage(null, message, 1, null); }
	/** The quiz result for the result screen opened next. */
	public void saveQuizResult(Object... result) { setPassedData(result); }
	/** The app's id on the school server: its package name. */
	public String getAppSid() { return getPackageName(); }

	/** Calls back (null, null) on the main thread once the work queued there now has run. */
	public void awaitResult(final ResultCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.onResult(null, null);
			}
		});
	}

	public void showScreen(Object... args) { setPassedData(args); }
	public void showSettings(Object... args) { setPassedData(args); }
	public void setPendingDeck(Object... args) { setPassedData(args); }
	public void prepareScreen(Object... args) { setPassedData(args); }
	public void setScreenDef(Object... args) { setPassedData(args); }
	public void prepareCardList(Object... args) { setPassedData(args); }
	public void setActivityArgs(Object... args) { setPassedData(args); }
	public ArrayList<Object> getArgs() { return getPassedData(); }
	public ArrayList<Object> getParams() { return getPassedData(); }
	public ArrayList<Object> getPendingArgs() { return getPassedData(); }
	public ArrayList<Object> getNavArgs() { return getPassedData(); }
	public ArrayList<Object> getScreenArgs() { return getPassedData(); }
	public ArrayList<Object> getPassedObjects() { return getPassedData(); }
	public ArrayList<Object> getLaunchArgs() { return getPassedData(); }
	public ArrayList<Object> getActivityArgs() { return getPassedData(); }
	public ArrayList<Object> getExtras() { return getPassedData(); }
	public ArrayList<Object> pendingExtras() { return getPassedData(); }
	public ArrayList<Object> getPassedArgs() { return getPassedData(); }
	public ArrayList<Object> getList() { return getPassedData(); }
	public ArrayList<Object> getAllDecks() { return getPassedData(); }
	public void startScreen(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void launch(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void openScreenForResult(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void openActivityOn(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void reopenActivity(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void launchFresh(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void openActivityWithResult(Activity from, Class<?> cls) { launchActivity(from, cls); }
	public void openScreen(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void startScreen(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void openScreenWithTag(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void openActivityWithData(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void openActivityWithDetails(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void startScreenWithDef(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void openOptionScreen(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void openCardList(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void openActivityWith(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public void launchActivityWith(Activity from, Class<?> cls, Object... args) { startActivityWithArgs(from, cls, args); }
	public String sanitizeName(String name) { return cleanFileName(name); }
	public void startActivity(Activity from, Class<?> cls, boolean animated, boolean finishCurrent) { launchActivity(from, cls, animated, finishCurrent); }
	public void launchWithArgs(Activity from, Class<?> cls, boolean animated, boolean finishCurrent) { launchActivity(from, cls, animated, finishCurrent); }
	public void openActivityWithOptions(Activity from, Class<?> cls, boolean animated, boolean finishCurrent) { launchActivity(from, cls, animated, finishCurrent); }
	public void launchActivityAnimated(Activity from, Class<?> cls, boolean animated, boolean finishCurrent) { launchActivity(from, cls, animated, finishCurrent); }
	public void openModalScreen(Activity from, Class<?> cls) { openModalActivity(from, cls); }
	public void showModal(Activity from, Class<?> cls) { openModalActivity(from, cls); }
	public void startModal(Activity from, Class<?> cls) { openModalActivity(from, cls); }
	public void openModalScreen(Activity from, Class<?> cls, Object... args) { setPassedData(args); openModalActivity(from, cls); }
	/** Saves the settings and every deck, then calls back (null, null). */
	public void runAfterSave(ResultCallback callback) {
		settings.saveAll();
		callback.onResult(null, null);
	}

	public void runSync(ResultCallback callback) { runAfterSave(callback); }
	public void showWait(Activity activity) { showProgress(activity); }
	public void showBusy(Activity activity) { showProgress(activity); }
	public void showLoading(Activity activity) { showProgress(activity); }
	public void startLoad(Activity activity) { showProgress(activity); }
	public void showWaitDialog(Activity activity) { showProgress(activity); }
	public void showProgressDialog(Activity activity) { showProgress(activity); }
	public void hideWait() { hideProgress(); }
	public void hideBusy() { hideProgress(); }
	public void hideLoading() { hideProgress(); }
	public void hideWaitDialog() { hideProgress(); }
	public void hideProgressDialog() { hideProgress(); }
	public void updateProgressDialog(Activity activity, String message, int percent) { showProgress(activity, message, percent); }
	public void showAlert(String title, String message, int buttons, ConfirmListener listener) { showMessage(title, message, buttons, listener); }
	public void showDialog(String title, String message, int buttons, ConfirmListener listener) { showMessage(title, message, buttons, listener); }
	public void showError(String title, String message, int buttons, ConfirmListener listener) { showMessage(title, message, buttons, listener); }
	public void showConfirm(String title, String message, int buttons, ConfirmListener listener) { showMessage(title, message, buttons, listener); }
	public void showDialog(String title, View content, boolean cancelable) { showPopup(title, content, cancelable); }
	public void showActionMenu(String title, View content, boolean cancelable) { showPopup(title, content, cancelable); }
	public int getInt(String key) { return getPrefInt(key); }
	public int getIntPref(String key) { return getPrefInt(key); }
	public int getIntSetting(String key) { return getPrefInt(key); }
	public int getRecentInt(String key) { return getPrefInt(key); }
	public int getSettingInt(String key) { return getPrefInt(key); }
	public void setInt(String key, int value) { putPrefInt(key, value); }
	public void putInt(String key, int value) { putPrefInt(key, value); }
	public void setIntPref(String key, int value) { putPrefInt(key, value); }
	public void setPrefInt(String key, int value) { putPrefInt(key, value); }
	public void setIntSetting(String key, int value) { putPrefInt(key, value); }
	public void saveInt(String key, int value) { putPrefInt(key, value); }
	public void savePref(String key, int value) { putPrefInt(key, value); }
	public void putIntSetting(String key, int value) { putPrefInt(key, value); }
	public void putSettingInt(String key, int value) { putPrefInt(key, value); }
	public long getLongPref(String key) { return getPrefLong(key); }
	public void setLong(String key, long value) { putPrefLong(key, value); }
	public void putLong(String key, long value) { putPrefLong(key, value); }
	public void setLongPref(String key, long value) { putPrefLong(key, value); }
	public double getDouble(String key) { return getPrefFloat(key); }
	public void putFloat(String key, float value) { putPrefFloat(key, value); }
	public boolean getBoolean(String key) { return getPrefBoolean(key); }
	public void putBoolean(String key, boolean value) { putPrefBoolean(key, value); }
	public String getString(String key) { return getPrefString(key); }
	public String getSetting(String key) { return getPrefString(key); }
	public void setString(String key, String value) { putPrefString(key, value); }
	public void putString(String key, String value) { putPrefString(key, value); }
	public void setSetting(String key, String value) { putPrefString(key, value); }
	public void putSetting(String key, String value) { putPrefString(key, value); }
	public double now() { return currentTimeSeconds(); }
	public double nowSeconds() { return currentTimeSeconds(); }
	public double currentTime() { return currentTimeSeconds(); }
	public double getCurrentTime() { return currentTimeSeconds(); }
	public double currentSeconds() { return currentTimeSeconds(); }
	public double getNowSeconds() { return currentTimeSeconds(); }
	public double getTime() { return currentTimeSeconds(); }
	public String localize(String text) { return translate(text); }
	public ArrayList<String> makeList(String... items) { return listOf(items); }
	public ArrayList<String> stringList(String... items) { return listOf(items); }
	public ArrayList<String> toList(String... items) { return listOf(items); }
	public String joinList(List list, String separator) { return join(list, separator); }
	public String joinLines(List list, String separator) { return join(list, separator); }
	public int parseIndex(String text) { return parseInt(text); }
	public int toInt(String text) { return parseInt(text); }
	public int parseIntSafe(String text) { return parseInt(text); }
	public int parseInteger(String text) { return parseInt(text); }
	public int parseIntValue(String text) { return parseInt(text); }
	public int getToneNumber(String text) { return parseInt(text); }
	public String toStringValue(Object value) { return asString(value); }
	public String asText(Object value) { return asString(value); }
	public int toIntValue(Object value) { return asInt(value); }
	public String emptyIfNull(String text) { return safeString(text); }
	public String orEmpty(String text) { return safeString(text); }
	public String nonNull(String text) { return safeString(text); }
	public String formatDetail(String text) { return encodeField(text); }
	public void showMessage(String title, String message, int buttons) { showMessage(title, message, buttons, null); }
	public boolean hasContrast(ColorValue a, ColorValue b) { return isBrighter(a, b); }
	public boolean isContrasting(ColorValue a, ColorValue b) { return isBrighter(a, b); }
	public ImageButton newImageButton(Context context, int drawableId, int padLeft, int padRight, int padTop, int padBottom, int style) { return createImageButton(context, drawableId, padLeft, padRight, padTop, padBottom, style); }
	public String resolveTarget(String code) { return safeString(code); }
	public String convertText(String text) { return simplifyText(text); }
	public String getLanguageName(int number) { return getDeckName(number); }
	public void setPendingScreen(Activity activity) { setReturnActivity(activity); }
	public String trim(String text) { return safeString(text).trim(); }
	public String encodeParam(String text) { return urlEncode(text); }
	public String encodeUrl(String text) { return urlEncode(text); }
	public String encodeBytes(byte[] data) { return encodeBase64(data); }
	public String base64(byte[] data) { return encodeBase64(data); }
	public byte[] encodeText(String text) { return toBytes(text); }
	public String sortKey(String text) { return simplifyText(safeString(text)).toLowerCase(Locale.getDefault()); }
	public String fileName(String path) { return getFileName(path); }
	public String baseName(String path) { return getBaseName(path); }
	public String getFileBase(String path) { return getFileName(path); }
	public String stripExtension(String path) { return getBaseName(path); }
	public String extension(String path) { return getExtension(path); }
	public boolean makeDir(String path) { return makeDirs(path); }
	public boolean createDirectory(String path) { return makeDirs(path); }
	public boolean makeDirectory(String path) { return makeDirs(path); }
	public boolean createDir(String path) { return makeDirs(path); }
	public boolean createFolder(String path) { return makeDirs(path); }
	public boolean ensureDir(String path) { return makeDirs(path); }
	public boolean exists(String path) { return fileExists(path); }
	public byte[] readFileBytes(String path) { return readFile(path); }
	public byte[] readFileData(String path) { return readFile(path); }
	public String writeBytes(byte[] data, String path) { return writeFile(data, path); }
	public String writeFile(String text, String path) { return writeFile(toBytes(text), path); }
	public String extractAsset(String asset, String destination, boolean overwrite) { return copyAsset(asset, destination, overwrite); }
	public String copyFile(String asset, String destination, boolean overwrite) { return copyAsset(asset, destination, overwrite); }
	public String readAsset(String path, boolean fromAssets) { return readTextFile(path, fromAssets); }
	public void clearDir(String path) { deleteDir(path); }
	public Bitmap decodeScaled(String path, int maxWidth, int maxHeight) { return loadScaledBitmap(path, maxWidth, maxHeight); }
	public Bitmap decodeUri(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) { return loadBitmap(resolver, uri, maxWidth, maxHeight); }
	public String getAppId() { return getPackageName(); }
	public String getAppPackage() { return getPackageName(); }
	public String packageName() { return getPackageName(); }
	public String getPackageId() { return getPackageName(); }
	public boolean isNetworkAvailable() { return isOnline(); }
	public boolean isMobileNetwork() { return isOnMobileData(); }
	public int screenWidth() { return getScreenWidth(); }
	public int getDisplayWidth() { return getScreenWidth(); }
	public Point displaySize() { return getDisplaySize(); }
	public float getDensity() { return getScreenInches(); }
	public float getTextScale() { return getScreenInches(); }
	public float getScreenSize() { return getScreenInches(); }
	public boolean isLargeScreen() { return isTablet(); }
	public boolean isLargeDisplay() { return isTablet(); }
	public boolean isLargeText() { return isTablet(); }
	public boolean isCompactScreen() { return isPhone(); }
	public int pickSize(int phoneValue, int tabletValue) { return pickForScreen(phoneValue, tabletValue); }
	public int bySize(int phoneValue, int tabletValue) { return pickForScreen(phoneValue, tabletValue); }
	public Point fitWithin(Point size, Point max) { return fitSize(size, max); }
	public int limitCount(int a, int b) { return min(a, b); }
	public Handler handler() { return getHandler(); }
	public Handler mainHandler() { return getHandler(); }
	public Handler getMainHandler() { return getHandler(); }
	public Random random() { return getRandom(); }
	public HttpResponse request(String url, String body) { return httpPost(url, body); }
	public HttpResponse post(String url, String body) { return httpPost(url, body); }
	public HttpResponse fetchUrl(String url) { return httpGet(url); }
	public HttpResponse fetch(String url) { return httpGet(url); }
	public HttpResponse httpDownload(String url) { return httpGet(url); }
	public HttpResponse download(String url) { return httpGet(url); }
	public HttpResponse downloadData(String url) { return httpGet(url); }
	public HttpResponse fetchImage(String url) { return httpGet(url); }
	public String getServerUrl() { return getBaseUrl(); }
	public static void postRequest(String action, HashMap params, String service, String url, ResultCallback callback) { sendRequest(action, params, service, url, callback); }
	public int getResourceId(Context context, String name) { return getDrawableId(context, name); }
	public void logDebug(String message) { log(message); }
	public void logMessage(String message) { log(message); }
	public void reportError(String message) { logError(message); }
	public int measureText(TextView view, int width, boolean includePadding) { return measureHeight(view, width, includePadding); }
	public int textHeight(TextView view, int width, boolean includePadding) { return measureHeight(view, width, includePadding); }
	public int getTextWidth(TextView view, boolean includePadding) { return measureWidth(view, includePadding); }
	public int textWidth(TextView view, boolean includePadding) { return measureWidth(view, includePadding); }
	public ImageButton createIconButton(Context context, int drawableId, int padLeft, int padRight, int padTop, int padBottom, int style, int tintColor) { return createImageButton(context, drawableId, padLeft, padRight, padTop, padBottom, style, tintColor); }
	public ImageButton newIconView(Context context, int drawableId, int padLeft, int padRight, int padTop, int padBottom, int style, int tintColor) { return createImageButton(context, drawableId, padLeft, padRight, padTop, padBottom, style, tintColor); }
	public ImageButton makeIcon(Context context, int drawableId, int padLeft, int padRight, int padTop, int padBottom, int style, int tintColor) { return createImageButton(context, drawableId, padLeft, padRight, padTop, padBottom, style, tintColor); }
	public Button makeButton(Context context, String text, boolean translateText, int textSize, int textColor, int padLeft, int padRight, int padTop, int padBottom, int style) { return createButton(context, text, translateText, textSize, textColor, padLeft, padRight, padTop, padBottom, style); }
	public Button createTextButton(Context context, String text, boolean translateText, int textSize, int textColor, int padLeft, int padRight, int padTop, int padBottom, int style) { return createButton(context, text, translateText, textSize, textColor, padLeft, padRight, padTop, padBottom, style); }
	public Button newButton(Context context, String text, boolean translateText, int textSize, int textColor, int padLeft, int padRight, int padTop, int padBottom, int style) { return createButton(context, text, translateText, textSize, textColor, padLeft, padRight, padTop, padBottom, style); }
	public TextView makeLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold); }
	public TextView newLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold); }
	public TextView createTextView(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold); }
	public TextView makeWrappedLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold, boolean singleLine) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, singleLine); }
	public TextView makeStyledLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold, boolean singleLine) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, singleLine); }
	public TextView newTextView(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold, boolean singleLine) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, singleLine); }
	public TextView createTextField(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold, boolean singleLine) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, singleLine); }
	public TextView makeSmallLabel(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold, boolean singleLine) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, singleLine); }
	public TextView createTextView(Context context, String text, boolean translateText, int textSize, int textColor, int bgColor, int gravity, boolean bold, boolean singleLine) { return createLabel(context, text, translateText, textSize, textColor, bgColor, gravity, bold, singleLine); }
	public Drawable cellBackground(int color) { return colorDrawable(color); }
	public int scaled(float dp) { return dpToPx(dp); }
	public int dp(float dp) { return dpToPx(dp); }
	public int px(float dp) { return dpToPx(dp); }
	public int toPixels(float dp) { return dpToPx(dp); }
	public int toPx(float dp) { return dpToPx(dp); }
	public int scaleDp(float dp) { return dpToPx(dp); }
	public int scaledSize(float dp) { return dpToPx(dp); }
	public int scaleForDevice(float dp) { return dpToPx(dp); }
	public int scaleMargin(float dp) { return dpToPx(dp); }
	public int toDp(float dp) { return dpToPx(dp); }
	public int scaleFontSize(float dp) { return dpToPx(dp); }
	public int sideInset(float dp) { return dpToPx(dp); }
	public int dpVertical(float dp) { return dpToPx(dp); }
	public int scaleX(float dp) { return dpToPx(dp); }
	public int scale(float dp) { return dpToPx(dp); }
	public int toCssPx(int px) { return pxToDp(px); }
	public int scaleForDensity(int px) { return pxToDp(px); }
	public LinearLayout.LayoutParams sideParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams layoutParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams makeLinearParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams newLayoutParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams makeParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams weightParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams weightedLinearParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams linearParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams createLayoutParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams makeLayoutParams(int width, int height, int weight, int left, int right) { return linearLayoutParams(width, height, weight, left, right); }
	public LinearLayout.LayoutParams marginParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams linearParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams layoutParamsDetailed(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams createLinearParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams makeWeightedParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams makeLinearParamsWithMargins(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams makeMarginParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams linearLayoutParamsWithMargins(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams newMarginParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams weightParams(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public LinearLayout.LayoutParams layoutParamsWithMargins(int width, int height, int weight, int left, int right, int top, int bottom) { return linearLayoutParams(width, height, weight, left, right, top, bottom); }
	public RelativeLayout.LayoutParams relativeParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2, int left, int right, int top, int bottom) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, left, right, top, bottom); }
	public RelativeLayout.LayoutParams layoutParamsWithMargins(int width, int height, int rule1, int anchor1, int rule2, int anchor2, int left, int right, int top, int bottom) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, left, right, top, bottom); }
	public RelativeLayout.LayoutParams makeLayoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2, int left, int right, int top, int bottom) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, left, right, top, bottom); }
	public RelativeLayout.LayoutParams buildLayoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2, int left, int right, int top, int bottom) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, left, right, top, bottom); }
	public RelativeLayout.LayoutParams createRelativeParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2, int left, int right, int top, int bottom) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, left, right, top, bottom); }
	public RelativeLayout.LayoutParams layoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2, int left, int right, int top, int bottom) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2, left, right, top, bottom); }
	public RelativeLayout.LayoutParams layoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2); }
	public RelativeLayout.LayoutParams newGravityParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2); }
	public RelativeLayout.LayoutParams createLayoutParams(int width, int height, int rule1, int anchor1, int rule2, int anchor2) { return relativeLayoutParams(width, height, rule1, anchor1, rule2, anchor2); }
	public RelativeLayout.LayoutParams layoutParams(int width, int height, int x, int y) { return absoluteParams(width, height, x, y); }
	public RelativeLayout.LayoutParams makeLayoutParams(int width, int height, int x, int y) { return absoluteParams(width, height, x, y); }
	public RelativeLayout.LayoutParams createLayoutParams(int width, int height, int x, int y) { return absoluteParams(width, height, x, y); }
	public void setCloseRequested(boolean returning) { setReturning(returning); }
	public void markHelpClosing(boolean returning) { setReturning(returning); }
	public void setModalClosing(boolean returning) { setReturning(returning); }
	public void setReturnResult(boolean returning) { setReturning(returning); }
	public void setResultOk(boolean returning) { setReturning(returning); }
	public void setReloadNeeded(boolean returning) { setReturning(returning); }
	public void setReloadDecks(boolean returning) { setReturning(returning); }
	public void setNeedsRefresh(boolean returning) { setReturning(returning); }
	public void setDataChanged(boolean returning) { setReturning(returning); }
	public void setLoginChanged(boolean returning) { setReturning(returning); }
	public ArrayList<Activity> getItems() { return getOpenActivities(); }
	public static AppUtils getStrings() { return getInstance(); }
	public static AppUtils getLogger() { return getInstance(); }
	public static AppUtils getUtil() { return getInstance(); }
	public static AppUtils create() { return getInstance(); }
}
