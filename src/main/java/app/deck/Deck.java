package app.deck;

import java.util.ArrayList;
import java.util.HashMap;

import app.settings.AppUtils;

/**
 * A deck in the shared library: what the library shows about it, its content when downloaded,
 * and the sharing choices its owner makes. groups holds the repository's Group objects.
 */
public class Deck {
	public int id;
	public String userId;
	public String name;
	public String description;
	public String author;
	/** The line deck lists show under the name. */
	public String detail;
	public int cardCount;
	public int version;
	/** Last change, in seconds since 1970. */
	public double updated;
	public boolean hasDownloads;
	public int downloads;
	public boolean isOwn;
	public boolean inPublicSearch;
	public boolean isProtected;
	public int exportOptions;
	public boolean quizUpload;
	public boolean quizOnly;
	public String feedbackEmail;
	/** The cards as library text; only a single-deck request fills it. */
	public String content;
	public ArrayList groups = new ArrayList();
	/** Set once saved changes wait to be taken by the export screen. */
	public boolean changed;

	public void copyFrom(Deck deck) {
		id = deck.id;
		userId = deck.userId;
		name = deck.name;
		description = deck.description;
		author = deck.author;
		detail = deck.detail;
		cardCount = deck.cardCount;
		version = deck.version;
		updated = deck.updated;
		hasDownloads = deck.hasDownloads;
		downloads = deck.downloads;
		isOwn = deck.isOwn;
		inPublicSearch = deck.inPublicSearch;
		isProtected = deck.isProtected;
		exportOptions = deck.exportOptions;
		quizUpload = deck.quizUpload;
		quizOnly = deck.quizOnly;
		feedbackEmail = deck.feedbackEmail;
		content = deck.content;
		groups = new ArrayList(deck.groups);
		changed = deck.changed;
	}

	/** The deck id and the ids of its groups, e.g. "12:3,5"; it changes when the deck's groups do. */
	public String getKey() {
		StringBuilder key = new StringBuilder(id + ":");
		for (Object group : groups)
			key.append(((Group) group).id).append(',');
		return key.toString();
	}

	HashMap toMap() {
		HashMap map = new HashMap();
		map.put("id", id);
		map.put("userId", userId);
		map.put("name", name);
		map.put("description", description);
		map.put("inPublicSearch", inPublicSearch);
		map.put("isProtected", isProtected);
		map.put("exportOptions", exportOptions);
		map.put("quizUpload", quizUpload);
		map.put("quizOnly", quizOnly);
		map.put("feedbackEmail", feedbackEmail);
		map.put("content", content);
		map.put("cardCount", cardCount);
		ArrayList groupIds = new ArrayList();
		for (Object group : groups)
			groupIds.add(((Group) group).id);
		map.put("groupIds", groupIds);
		return map;
	}

	/** Null for a null map. */
	static Deck fromMap(HashMap map) {
		if (map == null)
			return null;
		AppUtils utils = AppUtils.getInstance();
		Deck deck = new Deck();
		deck.id = utils.getMapInt(map, "id");
		deck.userId = utils.getMapString(map, "userId");
		deck.name = utils.getMapString(map, "name");
		deck.description = utils.getMapString(map, "description");
		deck.author = utils.getMapString(map, "author");
		deck.detail = utils.getMapString(map, "detail");
		deck.cardCount = utils.getMapInt(map, "cardCount");
		deck.version = utils.getMapInt(map, "version");
		deck.updated = utils.getMapLong(map, "updated");
		deck.hasDownloads = map.containsKey("downloads");
		deck.downloads = utils.getMapInt(map, "downloads");
		deck.isOwn = utils.getMapBool(map, "isOwn");
		deck.inPublicSearch = utils.getMapBool(map, "inPublicSearch");
		deck.isProtected = utils.getMapBool(map, "isProtected");
		deck.exportOptions = utils.getMapInt(map, "exportOptions");
		deck.quizUpload = utils.getMapBool(map, "quizUpload");
		deck.quizOnly = utils.getMapBool(map, "quizOnly");
		deck.feedbackEmail = utils.getMapString(map, "feedbackEmail");
		deck.content = utils.getMapString(map, "content");
		return deck;
	}
}
