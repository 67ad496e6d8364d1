package app.deck;

import java.util.HashMap;

import app.settings.AppUtils;

/**
 * A join code of a group: people who enter it join the group without a library account. count is
 * how many codes one create request makes.
 */
public class Code {
	public int id;
	public int groupId;
	public String code;
	/** Position in the group's list, from 0. */
	public int index;
	public String created;
	public int used;
	/** 0 means unlimited. */
	public int maxUses;
	public String notes;
	public int count;

	public void copyFrom(Code other) {
		id = other.id;
		groupId = other.groupId;
		code = other.code;
		index = other.index;
		created = other.created;
		used = other.used;
		maxUses = other.maxUses;
		notes = other.notes;
		count = other.count;
	}

	/** The code in blocks of three for reading, e.g. "ABC 123"; spaces are dropped when it is entered. */
	public String getCode() {
		return code == null ? "" : code.replaceAll("(.{3})(?=.)", "$1 ");
	}

	/** The notes on one line. */
	public String getNotesText() {
		return notes == null ? "" : notes.replaceAll("\\s*[\r\n]+\\s*", " ");
	}

	HashMap toMap() {
		HashMap map = new HashMap();
		map.put("id", id);
		map.put("groupId", groupId);
		map.put("code", code);
		map.put("maxUses", maxUses);
		map.put("notes", notes);
		return map;
	}

	/** Null for a null map. */
	static Code fromMap(HashMap map) {
		if (map == null)
			return null;
		AppUtils utils = AppUtils.getInstance();
		Code code = new Code();
		code.id = utils.getMapInt(map, "id");
		code.groupId = utils.getMapInt(map, "groupId");
		code.code = utils.getMapString(map, "code");
		code.created = utils.getMapString(map, "created");
		code.used = utils.getMapInt(map, "used");
		code.maxUses = utils.getMapInt(map, "maxUses");
		code.notes = utils.getMapString(map, "notes");
		return code;
	}
}
