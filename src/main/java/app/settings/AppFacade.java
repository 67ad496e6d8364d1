package app.settings;

import android.app.Application;

/**
 * The app's main objects in one place, filled in at start (AppActivity): the application, the
 * settings and the shared services.
 */
public class AppFacade {
	private static AppFacade instance;

	public Application application;
	public AppSettings settings;
	public AppUtils utils;

	public static AppFacade getInstance() {
		if (instance == null)
			instance = new AppFacade();
		return instance;
	}
}
