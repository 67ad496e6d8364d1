package app.card;

import java.util.ArrayList;
import java.util.HashMap;

import app.settings.AppSettings;
import app.settings.AppUtils;
import com.elrarix.flashcards.model.QuizletConfig;
import data.CardSnapshot;
import data.HttpResponse;

/**
 * Quizlet's REST API (version 2.0): set search, a set with its terms, the user's or a class's sets,
 * and the OAuth token for a login code. Requests carry the user's token when logged in, else the
 * client id.
 */
public class QuizletApi {
	private static final String API_URL = "https://api.quizlet.com/2.0/";
	private static final String TOKEN_URL = "https://api.quizlet.com/oauth/token";
	private static final AppUtils utils = AppUtils.getInstance();

	private static HttpResponse get(String path, HashMap params) {
		String token = AppSettings.getInstance().quizletTokenString;
		if (token == null)
			params.put("client_id", QuizletConfig.getClientId());
		return get(API_URL + path, token, params);
	}

	/** A GET of url with params, with the user's token when there is one: Quizlet's and Cram's APIs alike. */
	static HttpResponse get(String url, String token, HashMap params) {
		HashMap<String, String> headers = new HashMap<String, String>();
		if (token != null)
			headers.put("Authorization", "Bearer " + token);
		HttpResponse response = utils.httpRequest("GET", url + "?" + utils.encodeParams(params), null, headers);
		if (response.error != null && response.json != null && response.json.get("error_description") != null) {
			response.errorTitle = url.contains("quizlet") ? "Quizlet" : "Cram";
			response.error = utils.asString(response.json.get("error_description"));
		}
		if (response.error == null && response.json == null)
			response.error = "Invalid response from server.";
		return response;
	}

	public static HttpResponse searchSets(String query, int page) {
		HashMap params = new HashMap();
		params.put("q", query);
		params.put("page", "" + page);
		params.put("per_page", "200");
		return get("search/sets", params);
	}

	public static HttpResponse fetchSet(String setId) {
		return get("sets/" + setId, new HashMap());
	}

	/** The user's sets, favorites and classes, or (groupId not 0) the sets of that class. */
	public static HttpResponse fetchUserSets(int groupId) {
		if (groupId != 0)
			return get("classes/" + groupId, new HashMap());
		return get("users/" + AppSettings.getInstance().quizletUser, new HashMap());
	}

	/** Trades a login code for the access token; the reply holds access_token and user_id. */
	public static HttpResponse requestToken(String code) {
		HashMap params = new HashMap();
		params.put("grant_type", "authorization_code");
		params.put("code", code);
		params.put("redirect_uri", QuizletConfig.getRedirectUri());
		params.put("client_id", QuizletConfig.getClientId());
		HttpResponse response = utils.httpPost(TOKEN_URL, utils.encodeParams(params));
		if (response.error == null && (response.json == null || response.json.get("access_token") == null))
			response.error = "Login failed.";
		return response;
	}

	/** A set's terms as cards: term on side 1, definition on side 2, the term's image with side 2. */
	public static ArrayList<CardSnapshot> parseCards(ArrayList terms, boolean withImages) {
		ArrayList<CardSnapshot> cards = new ArrayList<CardSnapshot>();
		if (terms == null)
			return cards;
		for (HashMap term : (ArrayList<HashMap>) terms) {
			CardSnapshot card = new CardSnapshot();
			card.values[0] = utils.asString(term.get("term"));
			card.values[1] = utils.asString(term.get("definition"));
			if (withImages && term.get("image") instanceof HashMap)
				card.imageUrls[1] = utils.asString(((HashMap) term.get("image")).get("url"));
			cards.add(card);
		}
		return cards;
	}
}
