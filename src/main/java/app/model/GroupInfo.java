package app.model;

/**
 * A library group as the account's user-info reply lists it, and the group form's values. code is
 * the group's join code; requiresPassword tells whether joining needs the password.
 */
public class GroupInfo {
	public int id;
	public String name;
	public String code;
	public String desc;
	public String password;
	public boolean browsable;
	public boolean canUpload;
	public boolean requiresPassword;
	public boolean clearPassword;

	public GroupInfo() {
	}

	public GroupInfo(int id, String name, String code, String desc, String password, boolean browsable, boolean canUpload,
			boolean requiresPassword, boolean clearPassword) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.desc = desc;
		this.password = password;
		this.browsable = browsable;
		this.canUpload = canUpload;
		this.requiresPassword = requiresPassword;
		this.clearPassword = clearPassword;
	}
}
