package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stands in for the shared library on the app server (flashcards.example): /api/LibUser (accounts),
 * /api/Library (shared decks, groups, join codes; one JSON object with its "action") and /api/Lib2
 * (one tab-separated line: a group's discussion, members and group search). It keeps the accounts,
 * decks, groups, codes and posts the app sends and answers from them. A temporary password is
 * "e-mailed" as the kept file /mail/ADDRESS. Errors answer with a status, as a refusing server would.
 */
public class LibraryService implements ReplacementServer.Service {
	private final ReplacementServer server;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	private final Map<Long, JSONObject> decks = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> groups = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> codes = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> posts = new LinkedHashMap<Long, JSONObject>();
	private long nextId = 1;

	public LibraryService(ReplacementServer server) {
		this.server = server;
	}

	public synchronized byte[] serve(ReplacementServer.Request request) throws Exception {
		if (!request.method.equals("POST") || !request.path.startsWith("/flashcards.example/api/"))
			return null;
		String api = request.path.substring("/flashcards.example/api/".length());
		if (api.equals("Lib2"))
			return lines(request.text().replace("\r\n", "").split("\t", -1)).getBytes(StandardCharsets.UTF_8);
		if (!api.equals("Library") && !api.equals("LibUser"))
			return null;
		JSONObject in = (JSONObject) new JSONParser().parse(request.text());
		JSONObject out = new JSONObject();
		String action = (String) in.get("action");
		out.put("action", action);
		String name = tokens.get(in.get("userToken"));
		JSONObject user = name == null ? null : users.get(name);
		if (api.equals("LibUser"))
			account(action, map(in, "user"), user, out);
		else
			library(action, in, user, String.valueOf(in.get("deviceId")), out);
		return out.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	private void account(String action, JSONObject sent, JSONObject user, JSONObject out) {
		if (action.equals("AddUser")) {
			if (users.containsKey(sent.get("username")))
				throw new ReplacementServer.Status(409, "That username is taken.");
			user = new JSONObject();
			users.put((String) sent.get("username"), user);
			for (String key : new String[] {"username", "password", "publicName", "email"})
				user.put(key, sent.get(key));
		} else if (action.equals("Login")) {
			user = find(sent.get("username"));
			if (user == null || !user.get("password").equals(sent.get("password")))
				throw new ReplacementServer.Status(401, "Wrong username or password.");
		} else if (action.equals("Forgot")) {
			user = find(sent.get("email"));
			if (user != null) {
				user.put("tempPassword", Long.toString(System.nanoTime() % 1000000, 36));
				server.put("/mail/" + sent.get("email"), "Your temporary password: " + user.get("tempPassword"));
			}
			return;
		} else if (action.equals("LoginWithTemp")) {
			user = find(sent.get("email"));
			if (user == null || user.get("tempPassword") == null || !user.get("tempPassword").equals(sent.get("tempPassword")))
				throw new ReplacementServer.Status(401, "Wrong temporary password.");
			user.remove("tempPassword");
			user.put("password", sent.get("password"));
		} else {
			// UpdateUser and UpdatePassword: the signed-in account, with its current password.
			if (user == null || !user.get("password").equals(sent.get("tempPassword")))
				throw new ReplacementServer.Status(401, "Wrong password.");
			if (action.equals("UpdatePassword"))
				user.put("password", sent.get("password"));
			else {
				if (!sent.get("username").equals(user.get("username")) && users.containsKey(sent.get("username")))
					throw new ReplacementServer.Status(409, "That username is taken.");
				users.remove(user.get("username"));
				for (Map.Entry<String, String> token : tokens.entrySet())
					if (token.getValue().equals(user.get("username")))
						token.setValue((String) sent.get("username"));
				for (String key : new String[] {"username", "publicName", "email"})
					user.put(key, sent.get(key));
				users.put((String) user.get("username"), user);
			}
		}
		String token = "t" + nextId++;
		tokens.put(token, (String) user.get("username"));
		out.put("userToken", token);
		out.put("user", shown(user));
	}

	/** The account with this user name or e-mail address, or null. */
	private JSONObject find(Object name) {
		for (JSONObject user : users.values())
			if (user.get("username").equals(name) || name != null && name.equals(user.get("email")))
				return user;
		return null;
	}

	private static JSONObject shown(JSONObject user) {
		JSONObject shown = new JSONObject();
		for (String key : new String[] {"username", "publicName", "email"})
			shown.put(key, user.get(key));
		return shown;
	}

	private void library(String action, JSONObject in, JSONObject user, String device, JSONObject out) {
		String name = user == null ? null : (String) user.get("username");
		JSONObject deck = map(in, "deck"), group = map(in, "group"), code = map(in, "code");
		if (action.startsWith("GetInfoForDownload")) {
			String[] ids = String.valueOf(in.get("deckIdList")).split(","), versions = String.valueOf(in.get("versionList")).split(",");
			JSONArray updates = new JSONArray();
			for (int i = 0; i < ids.length && i < versions.length; i++) {
				JSONObject found = ids[i].isEmpty() ? null : decks.get(Long.parseLong(ids[i]));
				if (found != null && ((Number) found.get("version")).intValue() > Integer.parseInt(versions[i]))
					updates.add(listed(found, name));
			}
			out.put("deckArray", updates);
			out.put("groupWithCodeArray", groups(g -> set(g, "devices").contains(device), name));
			if (action.equals("GetInfoForDownload")) {
				member(user);
				out.put("user", shown(user));
				out.put("groupArray", groups(g -> name.equals(g.get("owner")) || set(g, "members").contains(name), name));
				out.put("hasDeckInLib", decks.values().stream().anyMatch(d -> name.equals(d.get("owner"))));
			}
		} else if (action.equals("GetInfoForUpload") || action.equals("GetOwnedAndRelatedDecks")) {
			member(user);
			out.put("user", shown(user));
			out.put("groupArray", groups(g -> name.equals(g.get("owner")) || set(g, "members").contains(name), name));
			JSONArray list = new JSONArray(), pairs = new JSONArray();
			for (JSONObject found : decks.values())
				if (name.equals(found.get("owner"))) {
					list.add(listed(found, name));
					for (Object groupId : set(found, "groupIds")) {
						JSONObject pair = new JSONObject();
						pair.put("groupId", groupId);
						pair.put("deckId", found.get("id"));
						pairs.add(pair);
					}
				}
			out.put("deckArray", list);
			out.put("groupDeckArray", pairs);
		} else if (action.equals("GetFeaturedDecks") || action.equals("SearchDecks")) {
			// Featured: the public decks downloaded most; a search: the public decks whose name or description holds the text.
			String text = String.valueOf(in.get("searchText")).toLowerCase();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject d : decks.values())
				if (Boolean.TRUE.equals(d.get("inPublicSearch")) && (action.equals("GetFeaturedDecks")
						|| (d.get("name") + " " + d.get("description")).toLowerCase().contains(text)))
					found.add(d);
			long order = action.equals("GetFeaturedDecks") ? 1 : in.get("searchOrderBy") == null ? 0 : (Long) in.get("searchOrderBy");
			found.sort(order == 0 ? Comparator.comparing(d -> String.valueOf(d.get("name")).toLowerCase())
					: Comparator.comparing(d -> -((Number) d.get(order == 1 ? "downloads" : "cardCount")).longValue()));
			JSONArray list = new JSONArray();
			for (JSONObject d : found.subList(0, Math.min(found.size(), action.equals("GetFeaturedDecks") ? 10 : 100)))
				list.add(listed(d, name));
			out.put("deckArray", list);
		} else if (action.startsWith("GetDeck") && !action.startsWith("GetDecksInGroup")) {
			JSONObject found = deck(deck, null);
			JSONObject reply = listed(found, name);
			String content = (String) found.get("content");
			if (action.equals("GetDeckSample")) {
				// The first 20 lines of the deck's text.
				String[] lines = content.split("\r\n");
				content = String.join("\r\n", java.util.Arrays.copyOf(lines, Math.min(lines.length, 20))) + "\r\n";
			} else if (action.equals("GetDeck"))
				found.put("downloads", ((Number) found.get("downloads")).longValue() + 1);
			reply.put("content", content);
			out.put("deck", reply);
		} else if (action.equals("DoesDeckForUserExist")) {
			JSONObject found = decks.get(deck.get("id"));
			out.put("hasDeckInLib", found != null && found.get("owner").equals(deck.get("userId")));
		} else if (action.equals("UploadDeck")) {
			member(user);
			JSONObject found = ((Number) deck.get("id")).longValue() == 0 ? null : deck(deck, name);
			if (found == null) {
				found = new JSONObject();
				found.put("id", nextId++);
				found.put("owner", name);
				found.put("version", 0L);
				found.put("downloads", 0L);
				decks.put((Long) found.get("id"), found);
			}
			for (String key : new String[] {"name", "description", "inPublicSearch", "isProtected", "exportOptions", "quizUpload", "quizOnly", "feedbackEmail", "groupIds"})
				found.put(key, deck.get(key));
			found.put("author", user.get("publicName") != null ? user.get("publicName") : name);
			found.put("updated", System.currentTimeMillis() / 1000);
			if (deck.get("content") != null) {
				found.put("content", deck.get("content"));
				found.put("cardCount", deck.get("cardCount"));
				found.put("version", ((Number) found.get("version")).longValue() + 1);
			}
			JSONObject reply = new JSONObject();
			reply.put("id", found.get("id"));
			reply.put("version", found.get("version"));
			out.put("deck", reply);
		} else if (action.equals("DeleteDeck")) {
			decks.remove(deck(deck, name).get("id"));
		} else if (action.equals("GetDecksInGroup") || action.equals("GetDecksInGroupWithDeviceId")) {
			JSONObject found = group(group, null);
			if (action.equals("GetDecksInGroup") ? user == null || !name.equals(found.get("owner")) && !set(found, "members").contains(name) : !set(found, "devices").contains(device))
				throw new ReplacementServer.Status(403, "Not a member of this group.");
			JSONArray list = new JSONArray();
			for (JSONObject d : decks.values())
				if (set(d, "groupIds").contains(found.get("id")))
					list.add(listed(d, name));
			out.put("deckArray", list);
		} else if (action.equals("CreateGroup") || action.equals("UpdateGroup")) {
			member(user);
			JSONObject found = action.equals("CreateGroup") ? new JSONObject() : group(group, name);
			for (JSONObject other : groups.values())
				if (other != found && String.valueOf(other.get("name")).equalsIgnoreCase(String.valueOf(group.get("name"))))
					throw new ReplacementServer.Status(409, "A group of that name exists.");
			if (action.equals("CreateGroup")) {
				found.put("id", nextId++);
				found.put("owner", name);
				groups.put((Long) found.get("id"), found);
			}
			for (String key : new String[] {"name", "alternateName", "description", "defaultFolder", "membersCanUpload", "isProtected", "quizUpload"})
				found.put(key, group.get(key));
			if (group.get("password") != null || Boolean.TRUE.equals(group.get("clearPassword")))
				found.put("password", group.get("password"));
			// The group's decks are the owner's decks it lists.
			for (JSONObject d : decks.values())
				if (name.equals(d.get("owner"))) {
					set(d, "groupIds").remove(found.get("id"));
					if (((List) group.get("deckIds")).contains(d.get("id")))
						set(d, "groupIds").add(found.get("id"));
				}
			out.put("group", listedGroup(found, name));
		} else if (action.equals("DeleteGroup")) {
			groups.remove(group(group, name).get("id"));
			codes.values().removeIf(c -> c.get("groupId").equals(group.get("id")));
		} else if (action.equals("GetGroupMembers")) {
			JSONArray list = new JSONArray();
			for (Object member : set(group(group, name), "members"))
				list.add(users.containsKey(member) && users.get(member).get("publicName") != null ? users.get(member).get("publicName") : member);
			out.put("memberArray", list);
		} else if (action.equals("JoinGroup")) {
			member(user);
			JSONObject found = null;
			for (JSONObject g : groups.values())
				if (String.valueOf(g.get("name")).equalsIgnoreCase(String.valueOf(group.get("name"))))
					found = g;
			if (found == null)
				throw new ReplacementServer.Status(404, "No group of that name.");
			if (found.get("password") != null && !found.get("password").equals(group.get("password")))
				throw new ReplacementServer.Status(403, "Wrong group password.");
			set(found, "members").add(name);
			out.put("group", listedGroup(found, name));
		} else if (action.equals("LeaveGroup")) {
			set(group(group, null), "members").remove(name);
		} else if (action.equals("JoinGroupWithCode")) {
			JSONObject found = null;
			for (JSONObject c : codes.values())
				if (String.valueOf(c.get("code")).equalsIgnoreCase(String.valueOf(code.get("code"))))
					found = c;
			if (found == null)
				throw new ReplacementServer.Status(404, "No such join code.");
			long max = ((Number) found.get("maxUses")).longValue(), used = ((Number) found.get("used")).longValue();
			JSONObject target = groups.get(found.get("groupId"));
			if (!set(target, "devices").contains(device)) {
				if (max != 0 && used >= max)
					throw new ReplacementServer.Status(403, "This code has been used up.");
				found.put("used", used + 1);
				set(target, "devices").add(device);
			}
			out.put("group", listedGroup(target, name));
		} else if (action.equals("LeaveGroupWithCode")) {
			set(group(group, null), "devices").remove(device);
		} else if (action.equals("GetCodesForGroup")) {
			JSONObject found = group(group, name);
			JSONArray list = new JSONArray();
			for (JSONObject c : codes.values())
				if (c.get("groupId").equals(found.get("id")))
					list.add(c);
			out.put("codeArray", list);
		} else if (action.equals("CreateCodes")) {
			JSONObject found = groups.get(code.get("groupId"));
			if (found == null || !found.get("owner").equals(name))
				throw new ReplacementServer.Status(403, "Not the group's owner.");
			JSONArray list = new JSONArray();
			for (long i = 0; i < (in.get("createCodeCount") == null ? 0 : (Long) in.get("createCodeCount")); i++) {
				JSONObject c = new JSONObject();
				c.put("id", nextId);
				c.put("groupId", found.get("id"));
				c.put("code", Long.toString(nextId++ * 7919 + 1000000, 36).toUpperCase());
				c.put("created", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
				c.put("used", 0L);
				c.put("maxUses", code.get("maxUses"));
				c.put("notes", code.get("notes"));
				codes.put((Long) c.get("id"), c);
				list.add(c);
			}
			out.put("codeArray", list);
		} else if (action.equals("UpdateCode") || action.equals("DeleteCode")) {
			JSONObject found = codes.get(code.get("id"));
			if (found == null || !name.equals(groups.get(found.get("groupId")).get("owner")))
				throw new ReplacementServer.Status(404, "No such code.");
			if (action.equals("DeleteCode"))
				codes.remove(found.get("id"));
			else {
				found.put("maxUses", code.get("maxUses"));
				found.put("notes", code.get("notes"));
			}
		} else if (action.equals("QuizGetGroupNameAndValidate")) {
			JSONObject found = decks.get(map(in, "quizResult").get("deckId"));
			if (found == null || set(found, "groupIds").isEmpty())
				throw new ReplacementServer.Status(404, "This deck has no quiz.");
			out.put("group", listedGroup(groups.get(set(found, "groupIds").iterator().next()), name));
		} else
			throw new ReplacementServer.Status(400, "Unknown action " + action);
	}

	/** A discussion line request: GetDiscussion, AddDiscussionPost, DeleteDiscussionPost, GetGroupMembers, SearchGroups, LeaveGroup. */
	private String lines(String[] f) {
		StringBuilder out = new StringBuilder();
		if (f[0].equals("GetDiscussion") || f[0].equals("GetGroupMembers")) {
			JSONObject group = groups.get(Long.parseLong(f[2]));
			if (group == null)
				throw new ReplacementServer.Status(404, "No such group.");
			if (f[0].equals("GetGroupMembers"))
				for (Object member : set(group, "members"))
					out.append(member).append("\r\n");
			else
				for (JSONObject post : posts.values())
					if (post.get("groupId").equals(group.get("id")))
						out.append(post.get("id")).append('\t').append(post.get("author")).append('\t').append(post.get("date")).append('\t')
							.append(post.get("text")).append('\t').append(f[1].equals(post.get("author")) ? 1 : 0).append("\r\n");
		} else if (f[0].equals("AddDiscussionPost")) {
			JSONObject group = groups.get(Long.parseLong(f[2]));
			if (!users.containsKey(f[1]) || group == null || !f[1].equals(group.get("owner")) && !set(group, "members").contains(f[1]))
				throw new ReplacementServer.Status(403, "Not a member of this group.");
			JSONObject post = new JSONObject();
			post.put("id", nextId++);
			post.put("groupId", group.get("id"));
			post.put("author", f[1]);
			post.put("date", System.currentTimeMillis() / 1000);
			post.put("text", f[3]);
			posts.put((Long) post.get("id"), post);
		} else if (f[0].equals("DeleteDiscussionPost")) {
			JSONObject post = posts.get(Long.parseLong(f[2]));
			if (post == null || !f[1].equals(post.get("author")) && !f[1].equals(groups.get(post.get("groupId")).get("owner")))
				throw new ReplacementServer.Status(403, "You cannot delete this post.");
			posts.remove(post.get("id"));
		} else if (f[0].equals("SearchGroups")) {
			for (JSONObject g : groups.values())
				if (String.valueOf(g.get("name")).toLowerCase().contains(f[2].toLowerCase()))
					out.append(g.get("id")).append('\t').append(g.get("name")).append("\t\t").append(g.get("description") == null ? "" : g.get("description"))
						.append("\t\t1\t").append(Boolean.TRUE.equals(g.get("membersCanUpload")) ? 1 : 0).append('\t').append(g.get("password") != null ? 1 : 0).append("\r\n");
		} else if (f[0].equals("LeaveGroup")) {
			JSONObject group = groups.get(Long.parseLong(f[2]));
			if (group == null || !set(group, "members").remove(tokens.get(f[1])))
				throw new ReplacementServer.Status(404, "Not a member of this group.");
		} else
			throw new ReplacementServer.Status(400, "Unknown request " + f[0]);
		return out.toString();
	}

	private static JSONObject map(JSONObject in, String key) {
		return in.get(key) instanceof JSONObject ? (JSONObject) in.get(key) : new JSONObject();
	}

	/** The kept set under key (made when missing). */
	@SuppressWarnings("unchecked")
	private static Set<Object> set(JSONObject item, String key) {
		if (!(item.get(key) instanceof Set))
			item.put(key, item.get(key) instanceof List ? new HashSet<Object>((List) item.get(key)) : new HashSet<Object>());
		return (Set<Object>) item.get(key);
	}

	private static void member(JSONObject user) {
		if (user == null)
			throw new ReplacementServer.Status(401, "Please sign in.");
	}

	/** The kept deck the request names; with owner, one of that account's decks. */
	private JSONObject deck(JSONObject sent, String owner) {
		JSONObject found = decks.get(sent.get("id"));
		if (found == null || owner != null && !owner.equals(found.get("owner")))
			throw new ReplacementServer.Status(404, "No such deck.");
		return found;
	}

	/** The kept group the request names; with owner, one that account owns. */
	private JSONObject group(JSONObject sent, String owner) {
		JSONObject found = groups.get(sent.get("id"));
		if (found == null || owner != null && !owner.equals(found.get("owner")))
			throw new ReplacementServer.Status(404, "No such group.");
		return found;
	}

	/** A deck as lists show it (without its cards). */
	private static JSONObject listed(JSONObject deck, String user) {
		JSONObject shown = new JSONObject();
		for (String key : new String[] {"id", "name", "description", "author", "cardCount", "version", "updated", "downloads", "inPublicSearch", "isProtected", "exportOptions", "quizUpload", "quizOnly", "feedbackEmail"})
			shown.put(key, deck.get(key));
		shown.put("userId", deck.get("owner"));
		shown.put("isOwn", deck.get("owner").equals(user));
		shown.put("detail", deck.get("cardCount") + " cards, " + deck.get("author"));
		return shown;
	}

	private JSONArray groups(java.util.function.Predicate<JSONObject> which, String user) {
		JSONArray list = new JSONArray();
		for (JSONObject g : groups.values())
			if (which.test(g))
				list.add(listedGroup(g, user));
		return list;
	}

	private JSONObject listedGroup(JSONObject group, String user) {
		JSONObject shown = new JSONObject();
		for (String key : new String[] {"id", "name", "alternateName", "description", "defaultFolder", "membersCanUpload", "isProtected", "quizUpload"})
			shown.put(key, group.get(key));
		shown.put("hasPassword", group.get("password") != null);
		shown.put("isOwner", group.get("owner").equals(user));
		shown.put("isJoined", set(group, "members").contains(user));
		shown.put("ownerName", users.containsKey(group.get("owner")) ? users.get(group.get("owner")).get("publicName") : group.get("owner"));
		return shown;
	}
}
