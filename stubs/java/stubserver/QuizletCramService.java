package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stands in for Quizlet (api.quizlet.com/2.0, sign-in page quizlet.com/authorize) and Cram
 * (api.cram.com/v2, sign-in page www.cram.com/oauth2/authorize). A set is the kept file of its
 * path (/api.quizlet.com/2.0/sets/ID with "terms", /api.cram.com/v2/sets/ID with "cards"), as the
 * API gives it: put by a test (a set someone made) or uploaded by the app. A search finds the
 * public sets whose title holds the words; a user's sets are those created by the user (and the
 * kept list of set ids /HOST/.../users/NAME/favorites). The sign-in page is a plain form: sent
 * back with a user name, it sends the redirect back with state and a code, which the token
 * endpoint trades once for a token of that user.
 */
public class QuizletCramService implements ReplacementServer.Service {
	private static final String QUIZLET = "/api.quizlet.com/2.0/", CRAM = "/api.cram.com/v2/";
	private final ReplacementServer server;
	/** Codes and tokens (access and refresh) given out, with the user each is for. */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>(), tokens = new ConcurrentHashMap<String, String>();

	public QuizletCramService(ReplacementServer server) {
		this.server = server;
	}

	@Override
	public byte[] serve(ReplacementServer.Request request) throws Exception {
		String path = request.path;
		if (path.startsWith("/quizlet.com/authorize") || path.startsWith("/www.cram.com/oauth2/authorize"))
			return signIn(request);
		if (path.equals("/api.quizlet.com/oauth/token") || path.equals("/api.cram.com/oauth2/token"))
			return token(request, path.contains("cram"));
		String api = path.startsWith(QUIZLET) ? QUIZLET : path.startsWith(CRAM) ? CRAM : null;
		if (api == null)
			return null;
		boolean cram = api == CRAM;
		String auth = request.header("Authorization");
		String user = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
		String rest = path.substring(api.length());
		if (rest.equals("search/sets")) {
			ArrayList<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject set : sets(api).values())
				if (!"only_me".equals(set.get("visibility")) && matches(set, request.param("q")))
					found.add(summary(set, cram));
			int perPage = Integer.parseInt(request.param(cram ? "limit" : "per_page")), page = Integer.parseInt(request.param("page"));
			JSONObject reply = new JSONObject();
			reply.put(cram ? "total_matches" : "total_results", found.size());
			reply.put("total_pages", (found.size() + perPage - 1) / perPage);
			reply.put(cram ? "results" : "sets", new ArrayList<JSONObject>(found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage))));
			return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		if (rest.startsWith("users/")) {
			String name = rest.substring(6).replace("/sets", "");
			JSONArray mine = new JSONArray(), favorites = new JSONArray();
			for (JSONObject set : sets(api).values())
				if (name.equals(set.get(cram ? "user_name" : "created_by")) && (name.equals(user) || !"only_me".equals(set.get("visibility"))))
					mine.add(summary(set, cram));
			Object ids = JSONValue.parse(String.valueOf(server.get(api + "users/" + name + "/favorites")));
			if (ids instanceof JSONArray)
				for (Object id : (JSONArray) ids)
					if (sets(api).get(String.valueOf(id)) != null)
						favorites.add(summary(sets(api).get(String.valueOf(id)), cram));
			JSONObject reply = new JSONObject();
			reply.put("sets", mine);
			if (cram) {
				JSONObject favorite = new JSONObject();
				favorite.put("sets", favorites);
				reply.put("favorites", favorite);
			} else
				reply.put("favorite_sets", favorites);
			return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		if (rest.startsWith("sets") && (request.method.equals("POST") || request.method.equals("PUT"))) {
			if (user == null)
				throw new ReplacementServer.Status(401, "{\"error\":\"invalid_token\",\"error_description\":\"Please log in again.\"}");
			JSONObject set = request.method.equals("PUT") ? sets(api).get(rest.substring(5)) : new JSONObject();
			if (set == null || request.method.equals("PUT") && !user.equals(set.get(cram ? "user_name" : "created_by")))
				throw new ReplacementServer.Status(404, "{\"error\":\"not_found\",\"error_description\":\"Set not found.\"}");
			JSONObject form = cram ? (JSONObject) JSONValue.parse(request.text()) : null;
			if (set.get("id") == null) {
				set.put("id", sets(api).isEmpty() ? 1 : Long.parseLong(((TreeMap<String, JSONObject>) sets(api)).lastKey()) + 1);
				set.put(cram ? "set_id" : "created_date", cram ? set.get("id") : System.currentTimeMillis() / 1000);
				set.put(cram ? "user_name" : "created_by", user);
			}
			set.put("title", cram ? form.get("title") : request.param("title"));
			set.put("visibility", cram ? "public" : request.param("visibility"));
			JSONArray cards = new JSONArray();
			for (int i = 0; cram ? i < ((JSONArray) form.get("terms")).size() : request.param("terms[" + i + "]") != null; i++) {
				JSONObject card = new JSONObject();
				card.put(cram ? "front" : "term", cram ? ((JSONArray) form.get("terms")).get(i) : request.param("terms[" + i + "]"));
				card.put(cram ? "back" : "definition", cram ? ((JSONArray) form.get("definitions")).get(i) : request.param("definitions[" + i + "]"));
				cards.add(card);
			}
			set.put(cram ? "cards" : "terms", cards);
			set.put(cram ? "card_count" : "term_count", cards.size());
			if (cram)
				set.put("last_modified", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			server.put(api + "sets/" + set.get("id"), set.toJSONString());
			JSONObject reply = new JSONObject();
			reply.put("set_id", set.get("id"));
			return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		return null;
	}

	/** The page asks for a user name; with one, it sends the redirect back with the state and a new code. */
	private byte[] signIn(ReplacementServer.Request request) {
		String user = request.param("user");
		if (user == null || user.trim().length() == 0)
			return ("<html><body><form method=\"get\"><input name=\"user\"><input type=\"hidden\" name=\"state\" value=\"" + request.param("state")
					+ "\"><input type=\"hidden\" name=\"redirect_uri\" value=\"" + request.param("redirect_uri") + "\"><input type=\"submit\" value=\"Log in\"></form></body></html>")
					.getBytes(StandardCharsets.UTF_8);
		String code = UUID.randomUUID().toString();
		codes.put(code, user.trim());
		String redirect = request.param("redirect_uri") + "?state=" + request.param("state") + "&code=" + code;
		return ("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + redirect + "\"></head></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** A code given by the sign-in page (once) or a refresh token given here, traded for new tokens. */
	private byte[] token(ReplacementServer.Request request, boolean cram) {
		boolean refresh = "refresh_token".equals(request.param("grant_type"));
		String user = refresh ? tokens.remove("refresh " + request.param("refresh_token")) : codes.remove(String.valueOf(request.param("code")));
		if (user == null)
			throw new ReplacementServer.Status(400, "{\"error\":\"invalid_grant\",\"error_description\":\"The login code is not valid.\"}");
		String access = UUID.randomUUID().toString(), renew = UUID.randomUUID().toString();
		tokens.put(access, user);
		tokens.put("refresh " + renew, user);
		JSONObject reply = new JSONObject();
		reply.put("access_token", access);
		reply.put("token_type", "bearer");
		reply.put("expires_in", 3600);
		reply.put(cram ? "user_name" : "user_id", user);
		if (cram)
			reply.put("refresh_token", renew);
		return reply.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	/** The kept sets of a site by id, in order of id. */
	private Map<String, JSONObject> sets(String api) {
		TreeMap<String, JSONObject> sets = new TreeMap<String, JSONObject>((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
		for (String path : server.files.keySet())
			if (path.startsWith(api + "sets/"))
				sets.put(path.substring(api.length() + 5), (JSONObject) JSONValue.parse(server.get(path)));
		return sets;
	}

	private static boolean matches(JSONObject set, String query) {
		for (String word : query.toLowerCase().split("\\s+"))
			if (!String.valueOf(set.get("title")).toLowerCase().contains(word))
				return false;
		return true;
	}

	/** A set as a list shows it: without its cards. */
	private static JSONObject summary(JSONObject set, boolean cram) {
		JSONObject summary = new JSONObject(set);
		summary.remove(cram ? "cards" : "terms");
		return summary;
	}
}
