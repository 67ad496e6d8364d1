package cloud;

import java.util.HashMap;

import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;

/**
 * The sync account on the app server (service "Sync"), or on the vocab server (service "Tocfl") when
 * its address is passed as the device: each call sends one request with the device's description and
 * answers the callback on the main thread with (error, the reply's ErrorMsg, or null; null).
 * A request that signs in keeps the returned token and email in the settings.
 */
public class AccountApi {
	private static final AppSettings settings = AppSettings.getInstance();

	private static void send(String action, final String email, String device, HashMap params, final ResultCallback callback) {
		AppUtils utils = AppUtils.getInstance();
		// The vocab sync passes its server's address in place of the device: its accounts live there.
		boolean vocab = device.startsWith("http");
		params.put("Device", vocab ? utils.getDeviceInfo() : device);
		if (settings.cloudSyncToken != null)
			params.put("Token", settings.cloudSyncToken);
		AppUtils.sendRequest(action, params, vocab ? "Tocfl" : "Sync", vocab ? device : utils.getBaseUrl(), new ResultCallback() {
			public void onResult(Object error, Object reply) {
				if (error == null)
					error = utils.getMapString((HashMap) reply, "ErrorMsg");
				String token = error == null ? utils.getMapString((HashMap) reply, "Token") : null;
				if (token != null) {
					settings.cloudSyncToken = token;
					settings.cloudEmail = email != null ? email : settings.cloudEmail;
					settings.savePreferences();
				}
				callback.onResult(error, null);
			}
		});
	}

	private static HashMap params(String... pairs) {
		HashMap params = new HashMap();
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		return params;
	}

	public static void createAccount(String email, String password, String device, ResultCallback callback) {
		send("CreateAccount", email, device, params("Email", email, "Password", password), callback);
	}

	public static void login(String email, String password, String device, ResultCallback callback) {
		send("Login", email, device, params("Email", email, "Password", password), callback);
	}

	public static void updateEmail(String password, String email, String device, ResultCallback callback) {
		send("UpdateEmail", email, device, params("Password", password, "NewEmail", email), callback);
	}

	public static void updatePassword(String password, String newPassword, String device, ResultCallback callback) {
		send("UpdatePassword", null, device, params("Password", password, "NewPassword", newPassword), callback);
	}

	/** The server emails a temporary password to the address. */
	public static void sendPasswordReset(String email, String device, ResultCallback callback) {
		send("Forgot", null, device, params("Email", email), callback);
	}

	public static void forgotPassword(String email, String device, ResultCallback callback) {
		sendPasswordReset(email, device, callback);
	}

	public static void loginWithTemp(String email, String tempPassword, String newPassword, String device, ResultCallback callback) {
		send("LoginWithTemp", email, device, params("Email", email, "TempPassword", tempPassword, "NewPassword", newPassword), callback);
	}

	public static void deleteAccount(String device, ResultCallback callback) {
		send("DeleteAccount", null, device, params(), callback);
	}

	/** Forgets the token and email on this device; the account stays on the server. */
	public static void signOut() {
		settings.cloudSyncToken = null;
		settings.cloudEmail = null;
		settings.cloudSyncOn = false;
		settings.savePreferences();
	}
}
