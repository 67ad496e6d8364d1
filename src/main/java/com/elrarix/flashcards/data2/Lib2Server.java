package com.elrarix.flashcards.data2;

import java.util.ArrayList;
import java.util.Locale;

import app.settings.AppUtils;
import data.HttpResponse;

/**
 * The library's group and discussion requests (one tab-separated line ending in CRLF, posted to
 * the app server's /api/Lib2), with the user's groups, the current group and the draft the group
 * editor works on. Requests block; callers run them on a worker thread.
 */
public class Lib2Server {
	private static Lib2Server instance;

	/** The mode the group editor screens open in. */
	public int mode;
	private boolean dirty;
	private final UserData userData = new UserData();
	private final GroupRecord groupDraft = new GroupRecord();
	private GroupRecord currentGroup;

	/** What the server knows of the user: the groups owned or joined. */
	public static class UserData {
		public ArrayList<GroupRecord> groups = new ArrayList<GroupRecord>();
	}

	public static Lib2Server getInstance() {
		if (instance == null)
			instance = new Lib2Server();
		return instance;
	}

	public ServerResponse request(String body, Object parent) {
		AppUtils utils = AppUtils.getInstance();
		HttpResponse http = utils.httpPost(utils.getBaseUrl() + "/api/Lib2", body);
		ServerResponse response = new ServerResponse();
		response.error = http.error;
		response.body = http.body;
		return response;
	}

	/** The member names, one per reply line. */
	public ServerResponse fetchGroupMembers(String userName, int groupId) {
		ServerResponse response = request(String.format(Locale.US, "GetGroupMembers\t%s\t%d\r\n", userName == null ? "" : userName, groupId), null);
		if (response.error == null)
			for (String line : response.body.split("\r\n"))
				if (line.length() != 0)
					response.members.add(line);
		return response;
	}

	/** Marks the groups or posts as changed, so the screens showing them rebuild. */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean hasPendingChange() {
		return dirty;
	}

	public UserData getUserData() {
		return userData;
	}

	/** Null when no group is current. */
	public GroupRecord getCurrentGroup() {
		return currentGroup;
	}

	/** Makes the group (or none, for null) the current one. */
	public void joinGroup(GroupRecord group) {
		currentGroup = group;
	}

	public GroupRecord getGroupDraft() {
		return groupDraft;
	}
}
