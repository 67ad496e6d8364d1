package app.card;

import java.util.HashMap;

import app.settings.AppUtils;
import data.HttpResponse;

///////////////////////////////////////////////////////////////////////////////////////////
// A drive signed in with OAuth 2 whose token runs out and is renewed with a refresh token
// (Google Drive, OneDrive): the token request and the authorized call they share.
///////////////////////////////////////////////////////////////////////////////////////////

public abstract class OAuthBackend extends CloudBackend
{
    protected final AppUtils utils = AppUtils.getInstance();
    private final String tokenUrl;
    private final String failure;

    protected OAuthBackend(String tokenUrl, String failure)
    {
        this.tokenUrl = tokenUrl;
        this.failure = failure;
    }

    /** The session as the drive keeps it. */
    protected abstract String token();

    protected abstract String refreshToken();

    protected abstract double tokenExpires();

    /** Keeps a new token and its expiry, and the refresh token when one came with it. */
    protected abstract void keepToken(String token, double expires, String refreshToken);

    ///////////////////////////////////////////////////////////////////////////////////////////

    protected String tokenRequest(String params)
    {
        // Gets a token (from a sign-in code or the refresh token) and keeps it with its expiry.
        HttpResponse response = utils.httpPost(tokenUrl, params + "&client_id=" + utils.urlEncode(utils.getPackageName()));
        String token = utils.getMapString(response.json, "access_token");

        if (token == null)
            return response.error != null ? response.error : failure;

        keepToken(token, utils.currentTimeSeconds() + utils.getMapInt(response.json, "expires_in"), utils.getMapString(response.json, "refresh_token"));
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    protected HttpResponse call(String method, String url, String contentType, byte[] body)
    {
        HttpResponse response = new HttpResponse();

        // A token that is (nearly) out of date is renewed first.
        if (tokenExpires() < utils.currentTimeSeconds() + 60)
            response.error = tokenRequest("grant_type=refresh_token&refresh_token=" + utils.urlEncode(refreshToken()));

        if (response.error != null)
            return response;

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token());
        if (contentType != null)
            headers.put("Content-Type", contentType);
        // HttpURLConnection knows no PATCH, which the APIs take as an override of POST.
        if (method.equals("PATCH"))
            headers.put("X-HTTP-Method-Override", "PATCH");

        response = utils.httpRequest(method.equals("PATCH") ? "POST" : method, url, body, headers);

        if (response.code == 404)
            response.error = "Item not found (404).";

        return response;
    }
}
