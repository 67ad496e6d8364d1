/*
 * Implements the CloudBackend operations for Dropbox, keeping the whole session in app
 * preferences: the access token, the refresh token and the PKCE verifier. Sign-in is split in two.
 * authenticate stores a fresh verifier and opens the browser, and later handleAuthIntent uses that
 * stored verifier to trade the returned code for tokens, so the calls must come in that order.
 * Every folder and file operation normalizes its path with apiPath and goes through call. call
 * attaches the bearer token, places the arguments by endpoint host, retries once after a token
 * refresh and turns 409 and 401 answers into error text.
 */
package app.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.cloud.CloudFile;
import app.settings.AppUtils;
import data.HttpResponse;

///////////////////////////////////////////////////////////////////////////////////////////
// Dropbox through its HTTP API (v2), signed in with OAuth 2 (code flow with PKCE)
///////////////////////////////////////////////////////////////////////////////////////////

public class DropboxBackend extends CloudBackend
{
    /**
     * The browser comes back to the app with this address and the sign-in code. The manifest
     * routes it to the screen that calls SyncManager.handleIntent.
     */
    private static final String REDIRECT_URI = "flashcardslite://dropbox-auth";
    /**
     * RPC endpoints, whose arguments travel as a JSON body; call tells the two hosts apart by this
     * prefix.
     */
    private static final String API = "https://api.dropboxapi.com/2/";
    /**
     * File-transfer endpoints (download, upload), whose arguments travel in a header; any URL
     * starting with this prefix is sent as a content call.
     */
    private static final String CONTENT = "https://content.dropboxapi.com/2/";

    private final AppUtils utils = AppUtils.getInstance();
    /**
     * Holds the signed-in account's email, which handleAuthIntent sets and clearSession blanks.
     */
    private final Preferences config;

    ///////////////////////////////////////////////////////////////////////////////////////////

    public DropboxBackend(Preferences config, Context context)
    {
        this.config = config;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static String apiPath(String path)
    {
        // The API names the root "" and wants no trailing slash: "/_Sync/" is "/_Sync".
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        // Examples: "/" becomes the root "", and "Decks/" becomes "/Decks" once the leading slash
        // is added.
        return path.length() == 0 || path.startsWith("/") ? path : "/" + path;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private String asciiJson(HashMap map)
    {
        // The Dropbox-API-Arg header takes JSON with every non-ASCII character escaped.
        StringBuilder json = new StringBuilder();
        for (char c : utils.toJson(map).toCharArray())
            json.append(c < 128 ? String.valueOf(c) : String.format(Locale.US, "\\u%04x", (int)c));
        return json.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private HttpResponse call(String url, HashMap args, byte[] content)
    {
        // An RPC call sends its arguments as JSON in the body; a content call (download, upload)
        // sends them in the Dropbox-API-Arg header and the file as the body.
        HashMap<String, String> headers = new HashMap<String, String>();
        // Read from preferences on each call, so a token stored by refreshToken or
        // handleAuthIntent is used at once.
        headers.put("Authorization", "Bearer " + utils.getPrefString("DropboxToken"));

        if (url.startsWith(CONTENT))
        {
            headers.put("Dropbox-API-Arg", asciiJson(args));
            headers.put("Content-Type", "application/octet-stream");
        }
        else
            headers.put("Content-Type", "application/json");

        // With no arguments an RPC call sends the literal body "null", which no-argument endpoints
        // such as get_current_account and token revoke accept; content calls send the file bytes
        // (null for a download).
        HttpResponse response = utils.httpRequest("POST", url, url.startsWith(CONTENT) ? content : utils.toBytes(args == null ? "null" : utils.toJson(args)), headers);

        // Only one retry is made. If the refresh fails or the retried call also returns 401, the
        // 401 branch below reports the session as expired.
        if (response.code == 401 && refreshToken())
        {
            // The header map is reused, so only the Authorization value needs replacing before the
            // identical request is repeated.
            headers.put("Authorization", "Bearer " + utils.getPrefString("DropboxToken"));
            response = utils.httpRequest("POST", url, url.startsWith(CONTENT) ? content : utils.toBytes(args == null ? "null" : utils.toJson(args)), headers);
        }

        // A missing path comes back as 409 with "not_found" in its summary.
        if (response.code == 409 && response.body != null && response.body.contains("not_found"))
            response.error = "Path not found (409).";
        else if (response.code == 401)
            response.error = "Dropbox session expired (401). Please log in again.";

        return response;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private boolean refreshToken()
    {
        String refresh = utils.getPrefString("DropboxRefreshToken");
        // Without a stored refresh token there is nothing to trade, and call keeps the original
        // 401.
        if (refresh == null)
            return false;
        // The client_id must match the one used at sign-in (the package name) for the refresh
        // grant to succeed.
        HttpResponse response = utils.httpPost("https://api.dropboxapi.com/oauth2/token", "grant_type=refresh_token&refresh_token=" +
                utils.urlEncode(refresh) + "&client_id=" + utils.urlEncode(utils.getPackageName()));
        String token = response.json == null ? null : utils.getMapString(response.json, "access_token");
        if (token == null)
            return false;
        // Only the access token is replaced; the stored refresh token is left as it is for later
        // refreshes.
        utils.putPrefString("DropboxToken", token);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    static String challenge(String verifier)
    {
        try
        {
            // The PKCE S256 challenge: the 32-byte SHA-256 digest, base64url without padding, is
            // always 43 characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes());
            return android.util.Base64.encodeToString(hash, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            return verifier;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    static String newVerifier(AppUtils utils)
    {
        // 32 random bytes encode to 43 base64url characters without padding, the shortest verifier
        // length PKCE allows.
        byte[] bytes = new byte[32];
        utils.getRandom().nextBytes(bytes);
        return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    static double parseTime(String text)
    {
        // Server times look like "2024-05-01T10:20:30Z" (Google adds milliseconds).
        if (text == null)
            return 0;
        // The pattern has no zone or fraction. parse(String) stops after the seconds and ignores
        // the rest, such as a trailing "Z" or milliseconds, and the UTC zone below supplies the
        // offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            // Seconds since 1970 as a double. Fractions never appear because milliseconds are
            // never parsed, and any unparseable text yields 0 instead of an exception.
            return format.parse(text).getTime() / 1000.0;
        }
        catch (ParseException e)
        {
            return 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Session
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isSupported()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * appFolder chooses access to the app's own folder rather than the whole Dropbox. Without a
     * session the browser opens Dropbox's sign-in page; the session starts when handleAuthIntent
     * gets the code back, so the message now is null.
     */
    @Override
    public void authenticate(Activity activity, boolean appFolder, MessageCallback callback)
    {
        // An existing token counts as signed in, so no browser round trip happens and the callback
        // fires right away.
        if (isLoggedIn())
        {
            callback.onMessage(null);
            return;
        }

        String verifier = newVerifier(utils);
        // Kept in preferences because the code returns in a separate intent, possibly after this
        // object is gone, and handleAuthIntent must send the same verifier.
        utils.putPrefString("DropboxVerifier", verifier);
        utils.putPrefString("DropboxAccessType", appFolder ? "a" : "full");
        // token_access_type=offline asks Dropbox for a refresh token as well, which refreshToken
        // later needs; the challenge sent here is checked against the verifier at the token
        // exchange.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com/oauth2/authorize?response_type=code&token_access_type=offline" +
                "&client_id=" + utils.urlEncode(utils.getPackageName()) + "&redirect_uri=" + utils.urlEncode(REDIRECT_URI) +
                "&code_challenge_method=S256&code_challenge=" + challenge(verifier))));
        callback.onMessage(null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Takes the sign-in code from the redirect, trades it for a token and records the account's
     * email. SyncManager.handleIntent runs it on a worker thread.
     */
    @Override
    public void handleAuthIntent(Intent data)
    {
        final Uri uri = data == null ? null : data.getData();
        // Any intent without a code query parameter, such as a cancelled sign-in, changes nothing.
        if (uri == null || uri.getQueryParameter("code") == null)
            return;

        HttpResponse response = utils.httpPost("https://api.dropboxapi.com/oauth2/token", "grant_type=authorization_code&code=" +
                utils.urlEncode(uri.getQueryParameter("code")) + "&client_id=" + utils.urlEncode(utils.getPackageName()) +
                "&redirect_uri=" + utils.urlEncode(REDIRECT_URI) + "&code_verifier=" + utils.urlEncode(utils.getPrefString("DropboxVerifier")));
        String token = response.json == null ? null : utils.getMapString(response.json, "access_token");

        if (token != null)
        {
            utils.putPrefString("DropboxToken", token);
            // Stored from the same token response; if the response had none, the stored value is
            // null and refreshToken will return false.
            utils.putPrefString("DropboxRefreshToken", utils.getMapString(response.json, "refresh_token"));
            // Runs through call, so the new token is already in preferences when it builds the
            // Authorization header.
            HttpResponse account = call(API + "users/get_current_account", null, null);
            if (account.json != null)
                config.setDropboxEmail(utils.getMapString(account.json, "email"));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isLoggedIn()
    {
        return utils.getPrefString("DropboxToken") != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Ends the session on Dropbox's side as well, then forgets it.
     */
    @Override
    public void disconnect()
    {
        // Revoking needs the token, so it happens before clearSession. The result is ignored and
        // the local session is cleared either way.
        if (isLoggedIn())
            call(API + "auth/token/revoke", null, null);
        clearSession();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearSession()
    {
        utils.putPrefString("DropboxToken", null);
        utils.putPrefString("DropboxRefreshToken", null);
        config.setDropboxEmail(null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Files and folders
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static HashMap pathArgs(String path)
    {
        HashMap args = new HashMap();
        args.put("path", apiPath(path));
        return args;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public StatusData checkFolder(String cloudDir)
    {
        // The root always exists and cannot be queried by metadata, so it is reported present
        // without a request.
        if (apiPath(cloudDir).length() == 0)
            return new StatusData(true, null);

        HttpResponse response = call(API + "files/get_metadata", pathArgs(cloudDir), null);

        // Any 409 is read as "no such item" and reported as absent with no error, so the caller
        // can create the folder.
        if (response.code == 409)
            return new StatusData(false, null);

        // A path that exists but is a file counts as not a folder.
        return new StatusData(response.error == null && "folder".equals(utils.getMapString(response.json, ".tag")), response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ListData listFolder(String cloudDir)
    {
        ArrayList entries = new ArrayList();
        HttpResponse response = call(API + "files/list_folder", pathArgs(cloudDir), null);

        // Pages are fetched until has_more is false. Entries from all pages accumulate in one
        // list, and any failure discards them all.
        while (response.error == null)
        {
            ArrayList items = utils.getMapList(response.json, "entries");

            // This error both stops the loop and makes the result null.
            if (items == null)
                response.error = "Invalid response from Dropbox.";
            else
            for (HashMap item : (ArrayList<HashMap>)items)
            {
                CloudFile cloudFile = new CloudFile();
                cloudFile.name = utils.getMapString(item, "name");
                cloudFile.id = utils.getMapString(item, "id");
                cloudFile.path = utils.getMapString(item, "path_display");
                cloudFile.isFolder = "folder".equals(utils.getMapString(item, ".tag"));
                cloudFile.size = utils.getMapLong(item, "size");
                cloudFile.modified = parseTime(utils.getMapString(item, "server_modified"));
                entries.add(cloudFile);
            }

            if (items == null || !utils.getMapBool(response.json, "has_more"))
                break;

            HashMap args = new HashMap();
            args.put("cursor", utils.getMapString(response.json, "cursor"));
            // Later pages are named by the cursor alone; the path is not sent again.
            response = call(API + "files/list_folder/continue", args, null);
        }

        return new ListData(response.error == null ? entries : null, response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String createFolder(String cloudDir)
    {
        return call(API + "files/create_folder_v2", pathArgs(cloudDir), null).error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public FileData fetchFile(String fileName, CloudFile cloudFileOrNull, int flags)
    {
        // Downloads by path only. The raw file bytes come back in response.data, and on error the
        // data is null.
        HttpResponse response = call(CONTENT + "files/download", pathArgs(fileName), null);
        return new FileData(response.error == null ? response.data : null, response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * SyncManager.deleteFile comes here: the file is removed.
     */
    @Override
    public String deleteFile(String fileName, CloudFile cloudFile)
    {
        return call(API + "files/delete_v2", pathArgs(fileName), null).error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String storeFile(byte [] fileData, String fileName, CloudFile cloudFileOrNull, int flags)
    {
        HashMap args = pathArgs(fileName);
        // Overwrite mode replaces an existing file at the path instead of failing or renaming, so
        // a re-upload updates the same file.
        args.put("mode", "overwrite");
        return call(CONTENT + "files/upload", args, fileData).error;
    }
}
