package app.settings;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's main objects in one place, filled in at start (AppActivity): the application, the
 * settings and the shared services.
 */
public class AppFacade {
	private static AppFacade instance;

	public Application application;
	public AppSettings settings;
	public AppUtils utils;
	/** settings under the names its callers use. */
	public AppSettings controller, appSettings;
	/** utils under the names its callers use. */
	public AppUtils sync, matcher, session, ui, appController;

	public static AppFacade getInstance() {
		if (instance == null)
			instance = new AppFacade();
		return instance;
	}

	/** Fills in the objects from the settings and services made at start. */
	public void setUp(Application application, AppSettings settings, AppUtils utils) {
		this.application = application;
		this.settings = controller = appSettings = settings;
		this.utils = sync = matcher = session = ui = appController = utils;
	}

	public String getMapString(HashMap map, String key) { return utils.getMapString(map, key); }
	public String getString(HashMap map, String key) { return utils.getMapString(map, key); }
	public int getMapInt(HashMap map, String key) { return utils.getMapInt(map, key); }
	public int getInt(HashMap map, String key) { return utils.getMapInt(map, key); }
	public long getMapLong(HashMap map, String key) { return utils.getMapLong(map, key); }
	public long getLong(HashMap map, String key) { return utils.getMapLong(map, key); }
	public boolean getMapBool(HashMap map, String key) { return utils.getMapBool(map, key); }
	public boolean getBoolean(HashMap map, String key) { return utils.getMapBool(map, key); }
	public ArrayList getMapList(HashMap map, String key) { return utils.getMapList(map, key); }
	public ArrayList getList(HashMap map, String key) { return utils.getMapList(map, key); }
	public String encode(byte[] data) { return utils.encodeBase64(data); }
	public byte[] decodeBase64(String text) { return utils.decodeBase64(text); }
}
