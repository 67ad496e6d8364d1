/*
 * Holds a library group's settings, the user's standing in it and its loaded decks and join codes,
 * and converts it to and from the plain maps exchanged with the server. fromMap builds a group
 * from a reply and reads hasPassword but never a password. toMap sends only the settings the owner
 * edits, with each deck reduced to its id. copyFrom gives a copy with its own deck and code lists.
 */
package app.deck;

import java.util.ArrayList;
import java.util.HashMap;

import app.settings.AppUtils;

/**
 * A group of the shared library: its settings as the owner edits them, the user's standing in it,
 * and its decks and join codes once loaded. password holds only a newly typed password.
 */
public class Group {
	public int id;
	public String name;
	public String alternateName;
	public String description;
	public String password;
	public boolean hasPassword;
	public boolean clearPassword;
	public String defaultFolder;
	public boolean isOwner;
	public boolean isJoined;
	public boolean joinedByCode;
	public boolean membersCanUpload;
	public boolean isProtected;
	public boolean quizUpload;
	public String ownerName;
	/** Asks for the group's decks by this device's id (a group joined with a code). */
	public boolean deviceIdFilter;
	public ArrayList decks = new ArrayList();
	public ArrayList codes = new ArrayList();
	public boolean codesLoaded;
	public boolean decksLoaded;

	public void copyFrom(Group group) {
		id = group.id;
		name = group.name;
		alternateName = group.alternateName;
		description = group.description;
		password = group.password;
		hasPassword = group.hasPassword;
		clearPassword = group.clearPassword;
		defaultFolder = group.defaultFolder;
		isOwner = group.isOwner;
		isJoined = group.isJoined;
		joinedByCode = group.joinedByCode;
		membersCanUpload = group.membersCanUpload;
		isProtected = group.isProtected;
		quizUpload = group.quizUpload;
		ownerName = group.ownerName;
		deviceIdFilter = group.deviceIdFilter;
		// New lists, so adding or removing decks or codes on the copy leaves the source's lists as
		// they are; the Deck and code objects themselves stay shared.
		decks = new ArrayList(group.decks);
		codes = new ArrayList(group.codes);
		codesLoaded = group.codesLoaded;
		decksLoaded = group.decksLoaded;
	}

	HashMap toMap() {
		HashMap map = new HashMap();
		// hasPassword, isOwner, isJoined, joinedByCode, ownerName, deviceIdFilter and the loaded
		// flags are not sent, and neither are the codes.
		map.put("id", id);
		map.put("name", name);
		map.put("alternateName", alternateName);
		map.put("description", description);
		map.put("password", password);
		map.put("clearPassword", clearPassword);
		map.put("defaultFolder", defaultFolder);
		map.put("membersCanUpload", membersCanUpload);
		map.put("isProtected", isProtected);
		map.put("quizUpload", quizUpload);
		ArrayList deckIds = new ArrayList();
		// Every element of decks must be a Deck, or the cast throws ClassCastException; an empty
		// list sends an empty deckIds.
		for (Object deck : decks)
			deckIds.add(((Deck) deck).id);
		map.put("deckIds", deckIds);
		return map;
	}

	/** Null for a null map. */
	static Group fromMap(HashMap map) {
		if (map == null)
			return null;
		// AppUtils.createInstance must have run first, since getInstance returns null before it.
		AppUtils utils = AppUtils.getInstance();
		Group group = new Group();
		group.id = utils.getMapInt(map, "id");
		group.name = utils.getMapString(map, "name");
		group.alternateName = utils.getMapString(map, "alternateName");
		group.description = utils.getMapString(map, "description");
		// A missing key reads as false, 0 or null; a text flag such as "YES" or "1" reads as true.
		group.hasPassword = utils.getMapBool(map, "hasPassword");
		group.defaultFolder = utils.getMapString(map, "defaultFolder");
		group.isOwner = utils.getMapBool(map, "isOwner");
		group.isJoined = utils.getMapBool(map, "isJoined");
		group.membersCanUpload = utils.getMapBool(map, "membersCanUpload");
		group.isProtected = utils.getMapBool(map, "isProtected");
		group.quizUpload = utils.getMapBool(map, "quizUpload");
		group.ownerName = utils.getMapString(map, "ownerName");
		// password, clearPassword, joinedByCode and deviceIdFilter stay unset, and decks and codes
		// start empty with both loaded flags false.
		return group;
	}
}
