package app.deck;

import java.util.HashMap;

import app.settings.AppUtils;

/**
 * A shared library account as the account pages edit it. tempPassword carries the emailed
 * temporary password, or the current password when the account is changed.
 */
public class User {
	public String username;
	public String password;
	public String publicName;
	public String email;
	public String tempPassword;

	HashMap toMap() {
		HashMap map = new HashMap();
		map.put("username", username);
		map.put("password", password);
		map.put("publicName", publicName);
		map.put("email", email);
		map.put("tempPassword", tempPassword);
		return map;
	}

	/** Null for a null map. */
	static User fromMap(HashMap map) {
		if (map == null)
			return null;
		AppUtils utils = AppUtils.getInstance();
		User user = new User();
		user.username = utils.getMapString(map, "username");
		user.publicName = utils.getMapString(map, "publicName");
		user.email = utils.getMapString(map, "email");
		return user;
	}
}
