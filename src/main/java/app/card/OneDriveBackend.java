/*
 * Reads and writes files on OneDrive through Microsoft Graph, limited to the app's own folder,
 * with the OAuth session kept as preference values. authenticate opens Microsoft's sign-in page
 * with a PKCE challenge and stores the verifier; handleAuthIntent exchanges the returned code for
 * tokens. Paths are turned into Graph item addresses by item, so no id lookup is needed, and every
 * request goes through the inherited call, which renews the access token when it is near expiry.
 * Listings follow Graph's next links page by page, and folder creation makes each level of the
 * path in turn.
 */
package app.card;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import app.cloud.CloudFile;
import data.HttpResponse;

///////////////////////////////////////////////////////////////////////////////////////////
// OneDrive through Microsoft Graph, in the app's own folder (Apps/<app>), signed in with
// OAuth 2 (code flow with PKCE). Paths are given to Graph as they are.
///////////////////////////////////////////////////////////////////////////////////////////

public class OneDriveBackend extends OAuthBackend
{
    /**
     * Must match the redirect registered for the app; it is sent in the sign-in URL and again in
     * the code exchange.
     */
    private static final String REDIRECT_URI = "flashcardslite://onedrive-auth";
    /**
     * Shared base for the authorize page and the token endpoint.
     */
    private static final String LOGIN = "https://login.microsoftonline.com/common/oauth2/v2.0/";
    /**
     * Graph's address of the app folder; every path is resolved below it.
     */
    private static final String ROOT = "https://graph.microsoft.com/v1.0/me/drive/special/approot";

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////

    public OneDriveBackend()
    {
        super(LOGIN + "token", "OneDrive sign-in failed.");
    }

    protected String token()
        { return utils.getPrefString("OneDriveToken"); }

    protected String refreshToken()
        { return utils.getPrefString("OneDriveRefreshToken"); }

    /**
     * Stored as whole seconds, so keepToken drops the fraction of the computed expiry.
     */
    protected double tokenExpires()
        { return utils.getPrefLong("OneDriveTokenExpires"); }

    protected void keepToken(String token, double expires, String refreshToken)
    {
        utils.putPrefString("OneDriveToken", token);
        if (refreshToken != null)
            utils.putPrefString("OneDriveRefreshToken", refreshToken);
        utils.putPrefLong("OneDriveTokenExpires", (long)expires);
        // Set on every token save, so a successful sign-in or refresh marks the session valid for
        // isLoggedIn.
        utils.putPrefBoolean("OneDriveHasLoggedIn", true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The Graph address of a path in the app folder: "Backups/" is ROOT + ":/Backups:", the root
     * is ROOT itself. suffix follows it ("/children", "/content", "").
     */
    private String item(String path, String suffix)
    {
        // Leading and trailing slashes are trimmed so "/Decks/" and "Decks" give the same address,
        // and "/" or "" reach the root branch.
        while (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        if (path.length() == 0)
            return ROOT + suffix;

        // The path is encoded, then "%2F" is turned back to "/" so the slashes stay path
        // separators. For "Decks/French" with "/content" the result is ROOT +
        // ":/Decks/French:/content"; with "" no closing colon is added.
        return ROOT + ":/" + utils.encodeFileName(path).replace("%2F", "/") + (suffix.length() == 0 ? "" : ":" + suffix);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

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
     * Without a session the browser opens Microsoft's sign-in page; the session starts when
     * handleAuthIntent gets the code back, so the message now is null.
     */
    @Override
    public void authenticate(Activity activity, boolean showUI, MessageCallback callback)
    {
        if (isLoggedIn())
        {
            callback.onMessage(null);
            return;
        }

        String verifier = DropboxBackend.newVerifier(utils);
        // Kept in preferences so handleAuthIntent, which runs after the browser returns, can send
        // the same verifier.
        utils.putPrefString("OneDriveVerifier", verifier);
        // offline_access asks for a refresh token, and Files.ReadWrite.AppFolder limits access to
        // the app folder that ROOT points to.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LOGIN + "authorize?response_type=code" +
                "&scope=" + utils.urlEncode("Files.ReadWrite.AppFolder offline_access") +
                "&client_id=" + utils.urlEncode(utils.getPackageName()) + "&redirect_uri=" + utils.urlEncode(REDIRECT_URI) +
                "&code_challenge_method=S256&code_challenge=" + DropboxBackend.challenge(verifier))));
        callback.onMessage(null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void handleAuthIntent(Intent data)
    {
        final Uri uri = data == null ? null : data.getData();
        if (uri == null || uri.getQueryParameter("code") == null)
            return;

        // The returned error text is not used here; on success keepToken stores the tokens and the
        // HasLoggedIn flag.
        tokenRequest("grant_type=authorization_code&code=" + utils.urlEncode(uri.getQueryParameter("code")) +
                "&redirect_uri=" + utils.urlEncode(REDIRECT_URI) + "&code_verifier=" + utils.urlEncode(utils.getPrefString("OneDriveVerifier")));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A stored session counts only while OneDriveHasLoggedIn holds (the app clears it to ask
     * every user to sign in again).
     */
    @Override
    public boolean isLoggedIn()
    {
        // Both conditions must hold, so clearing either one ends the session.
        return utils.getPrefString("OneDriveRefreshToken") != null && utils.getPrefBoolean("OneDriveHasLoggedIn");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Microsoft has no call that ends a refresh token, so the session is forgotten here.
     */
    @Override
    public void disconnect()
    {
        clearSession();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearSession()
    {
        // The expiry is left as it is; without a refresh token, isLoggedIn is false until the next
        // sign-in.
        utils.putPrefString("OneDriveToken", null);
        utils.putPrefString("OneDriveRefreshToken", null);
        utils.putPrefBoolean("OneDriveHasLoggedIn", false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Files and folders
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public StatusData checkFolder(String cloudDir)
    {
        // With suffix "" this fetches the item's own metadata rather than its children.
        HttpResponse response = call("GET", item(cloudDir, ""), null, null);

        // call has already set an error for a 404; here it means the folder is absent, so the
        // error is dropped.
        if (response.code == 404)
            return new StatusData(false, null);

        // Only an item carrying the folder facet counts; a file at the path gives false with no
        // error.
        return new StatusData(response.error == null && response.json != null && response.json.get("folder") != null, response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ListData listFolder(String cloudDir)
    {
        ArrayList entries = new ArrayList();
        // Asks for pages of up to 1000 entries; any further pages are fetched below.
        HttpResponse response = call("GET", item(cloudDir, "/children") + "?$top=1000", null, null);

        // Loops until there is no next link or a request fails.
        while (response.error == null)
        {
            ArrayList items = utils.getMapList(response.json, "value");

            if (items == null)
            {
                // A page without a value list stops the loop and, through the error, discards the
                // entries gathered so far.
                response.error = "Invalid response from OneDrive.";
                break;
            }

            for (HashMap value : (ArrayList<HashMap>)items)
            {
                CloudFile cloudFile = new CloudFile();
                cloudFile.name = utils.getMapString(value, "name");
                cloudFile.id = utils.getMapString(value, "id");
                cloudFile.path = cloudDir + cloudFile.name;
                cloudFile.isFolder = value.get("folder") != null;
                cloudFile.size = utils.getMapLong(value, "size");
                cloudFile.modified = DropboxBackend.parseTime(utils.getMapString(value, "lastModifiedDateTime"));
                entries.add(cloudFile);
            }

            // The next link is a complete URL, so it is passed to call as it stands.
            String next = utils.getMapString(response.json, "@odata.nextLink");
            if (next == null)
                break;
            response = call("GET", next, null, null);
        }

        // Entries are returned only when every page arrived; any failure gives the error alone.
        return new ListData(response.error == null ? entries : null, response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Makes each missing folder of the path in turn.
     */
    @Override
    public String createFolder(String cloudDir)
    {
        // The path made so far; each part is created under it. For "Decks/French/" the calls go to
        // the root's children with Decks, then to Decks' children with French.
        String parent = "";

        for (String name : cloudDir.split("/"))
        {
            if (name.length() == 0)
                continue;

            HashMap meta = new HashMap();
            meta.put("name", name);
            meta.put("folder", new HashMap());
            // With "fail", an existing folder gives a 409 instead of a renamed copy, and the loop
            // treats it as success and moves on to the next level.
            meta.put("@microsoft.graph.conflictBehavior", "fail");
            HttpResponse response = call("POST", item(parent, "/children"), "application/json", utils.toBytes(utils.toJson(meta)));

            // 409: the folder is there already.
            if (response.error != null && response.code != 409)
                return response.error;

            parent += name + "/";
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public FileData fetchFile(String fileName, CloudFile cloudFileOrNull, int flags)
    {
        // The content address returns the file's bytes; a missing file shows up as call's 404
        // error.
        HttpResponse response = call("GET", item(fileName, "/content"), null, null);
        return new FileData(response.error == null ? response.data : null, response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * SyncManager.deleteFile comes here: the file is removed.
     */
    @Override
    public String deleteFile(String fileName, CloudFile cloudFile)
    {
        // The item is addressed by path, so the CloudFile is not needed; the result is null on
        // success.
        return call("DELETE", item(fileName, ""), null, null).error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Graph makes the missing folders of the path itself.
     */
    @Override
    public String storeFile(byte [] fileData, String fileName, CloudFile cloudFileOrNull, int flags)
    {
        // One PUT both creates a new file and replaces an existing one at the path.
        return call("PUT", item(fileName, "/content"), "application/octet-stream", fileData).error;
    }
}
