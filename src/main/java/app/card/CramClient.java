package app.card;

import java.util.ArrayList;
import java.util.HashMap;

import app.settings.AppSettings;
import app.settings.AppUtils;
import data.CardSnapshot;
import data.HttpResponse;

/**
 * Cram.com's REST API (version 2): set search, the user's sets and favorites, a set's cards, and
 * the OAuth tokens (from a login code, and refreshed before they run out).
 */
public class CramClient {
	private static final String API_URL = "https://api.cram.com/v2/";
	private static final String TOKEN_URL = "https://api.cram.com/oauth2/token";
	public static final String CLIENT_ID = "flashcardslite";
	/** Where Cram sends the login back to (the manifest's flashcardslite://cram-auth filter). */
	public static final String REDIRECT_URI = "flashcardslite://cram-auth";
	private static final AppUtils utils = AppUtils.getInstance();

	private static HttpResponse get(String path, HashMap params) {
		params.put("client_id", CLIENT_ID);
		return QuizletApi.get(API_URL + path, AppSettings.getInstance().feTokenString, params);
	}

	public static HttpResponse search(String query, int page) {
		HashMap params = new HashMap();
		params.put("q", query);
		params.put("page", "" + page);
		params.put("limit", "200");
		return get("search/sets", params);
	}

	/** The user's sets and favorites. */
	public static HttpResponse fetchSets(int page) {
		HashMap params = new HashMap();
		params.put("page", "" + page);
		return get("users/" + AppSettings.getInstance().feUser + "/sets", params);
	}

	public static HttpResponse fetchSetCards(String setId) {
		return get("sets/" + setId, new HashMap());
	}

	private static HttpResponse token(HashMap params) {
		params.put("client_id", CLIENT_ID);
		HttpResponse response = utils.httpPost(TOKEN_URL, utils.encodeParams(params));
		if (response.error == null && (response.json == null || response.json.get("access_token") == null))
			response.error = "Login failed.";
		return response;
	}

	/** Trades a login code for tokens; the reply holds user_name, access_token, refresh_token and expires_in. */
	public static HttpResponse requestToken(String code) {
		HashMap params = new HashMap();
		params.put("grant_type", "authorization_code");
		params.put("code", code);
		params.put("redirect_uri", REDIRECT_URI);
		return token(params);
	}

	/** Renews the access token when it runs out within a minute, keeping the new tokens in the settings. */
	public static void refreshToken() {
		AppSettings settings = AppSettings.getInstance();
		if (settings.feRefreshTokenString == null || settings.feTokenExpires > utils.currentTimeSeconds() + 60)
			return;
		HashMap params = new HashMap();
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", settings.feRefreshTokenString);
		HttpResponse response = token(params);
		if (response.error != null)
			return;
		settings.feTokenString = utils.asString(response.json.get("access_token"));
		if (response.json.get("refresh_token") != null)
			settings.feRefreshTokenString = utils.asString(response.json.get("refresh_token"));
		settings.feTokenExpires = utils.currentTimeSeconds() + utils.asInt(response.json.get("expires_in"));
	}

	/** A set's cards: front on side 1, back on side 2, with the back's image. */
	public static ArrayList parseCards(ArrayList list, boolean withImages) {
		ArrayList cards = new ArrayList();
		if (list == null)
			return cards;
		for (HashMap item : (ArrayList<HashMap>) list) {
			CardSnapshot card = new CardSnapshot();
			card.values[0] = utils.asString(item.get("front"));
			card.values[1] = utils.asString(item.get("back"));
			if (withImages)
				card.imageUrls[1] = utils.asString(item.get("image_url"));
			cards.add(card);
		}
		return cards;
	}
}
