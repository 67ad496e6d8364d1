/*
 * Reads and writes files on Google Drive for the app's sync, through Drive's v3 HTTP API, with the
 * OAuth session kept in AppSettings. Sign-in runs in two steps: authenticate opens the browser
 * with a PKCE challenge and stores the verifier, then handleAuthIntent trades the returned code
 * for tokens and records the account's email. Every file operation turns a slash-separated path
 * into a Drive id by walking one folder level per request from "root", unless the caller already
 * holds the id in a CloudFile. Each request goes through the inherited call, which renews an
 * expired access token first.
 */
package app.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import app.cloud.CloudFile;
import app.settings.AppSettings;
import data.HttpResponse;

///////////////////////////////////////////////////////////////////////////////////////////
// Google Drive through its HTTP API (v3), signed in with OAuth 2 (code flow with PKCE). Paths
// are walked folder by folder from the drive's root.
///////////////////////////////////////////////////////////////////////////////////////////

public class GoogleDriveBackend extends OAuthBackend
{
    /**
     * Must match the redirect registered for the app, and it is sent both in the sign-in URL and
     * in the code exchange.
     */
    private static final String REDIRECT_URI = "flashcardslite://google-auth";
    private static final String FILES = "https://www.googleapis.com/drive/v3/files";
    /**
     * Drive marks folders and native spreadsheets only by these mime types, so listing and
     * creation compare against them.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String SHEET = "application/vnd.google-apps.spreadsheet";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Holds the access token, refresh token and expiry that the abstract session accessors read
     * and write.
     */
    private final AppSettings settings = AppSettings.getInstance();
    /**
     * Only used to record or clear the signed-in account's email.
     */
    private final Preferences config;

    ///////////////////////////////////////////////////////////////////////////////////////////

    public GoogleDriveBackend(Preferences config, Context context)
    {
        // The token endpoint and the failure text are what tokenRequest uses for both the code
        // exchange and refresh.
        super("https://oauth2.googleapis.com/token", "Google sign-in failed.");
        this.config = config;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////

    protected String token()
        { return settings.googleTokenString; }

    protected String refreshToken()
        { return settings.googleRefreshTokenString; }

    /**
     * Seconds on the utils.currentTimeSeconds clock, as tokenRequest stores now plus expires_in;
     * call renews once fewer than 60 seconds remain.
     */
    protected double tokenExpires()
        { return settings.googleTokenExpires; }

    protected void keepToken(String token, double expires, String refreshToken)
    {
        settings.googleTokenString = token;
        settings.googleTokenExpires = expires;
        // A refresh response may carry no new refresh token, so the stored one is kept unless
        // replaced; clearing it would end the session in isLoggedIn.
        if (refreshToken != null)
            settings.googleRefreshTokenString = refreshToken;
        settings.savePreferences();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private HttpResponse children(String folderId, String name)
    {
        // Builds a Drive search query for the non-trashed children of folderId, optionally of one
        // exact name. Backslashes are doubled before quotes are escaped, so the backslash added
        // for a quote is not doubled again: Bob's becomes Bob\'s.
        String query = "'" + folderId + "' in parents and trashed = false" + (name == null ? "" : " and name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'");
        // The fields list trims each result to what listFolder and resolve read; one page of up to
        // 1000 is requested and no further page is fetched.
        return call("GET", FILES + "?pageSize=1000&fields=files(id,name,mimeType,size,modifiedTime)&q=" + utils.urlEncode(query), null, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The id of the file or folder at path, "root" for the root; null with the error in
     * error[0] ("not found" when a part is missing). create makes missing folders.
     */
    private String resolve(String path, boolean create, String[] error)
    {
        String id = "root";

        // Empty parts are skipped, so "/Decks//French/" walks Decks then French, and "" or "/"
        // returns "root" with no request.
        for (String name : path.split("/"))
        {
            if (name.length() == 0)
                continue;

            HttpResponse response = children(id, name);
            // Null when the body is missing or holds no files array, which is checked together
            // with the transport error below.
            ArrayList files = utils.getMapList(response.json, "files");

            if (response.error != null || files == null)
            {
                error[0] = response.error != null ? response.error : "Invalid response from Google Drive.";
                return null;
            }

            // Drive allows several items with one name in a folder; the first one returned is
            // taken.
            if (files.size() != 0)
                id = utils.getMapString((HashMap)files.get(0), "id");
            else if (create)
            {
                HashMap meta = new HashMap();
                meta.put("name", name);
                meta.put("mimeType", FOLDER);
                ArrayList parents = new ArrayList();
                parents.add(id);
                meta.put("parents", parents);
                // Creates the missing folder under the current id; its new id becomes the parent
                // for the next path part.
                response = call("POST", FILES, "application/json", utils.toBytes(utils.toJson(meta)));
                if (response.error != null)
                {
                    error[0] = response.error;
                    return null;
                }
                id = utils.getMapString(response.json, "id");
            }
            else
            {
                // checkFolder tells this message apart by its "File not found" prefix, so the
                // prefix must stay.
                error[0] = "File not found: " + path;
                return null;
            }
        }

        return id;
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
     * Without a session the browser opens Google's sign-in page; the session starts when
     * handleAuthIntent gets the code back, so the message now is null.
     */
    @Override
    public void authenticate(Activity activity, boolean showUI, MessageCallback callback)
    {
        // A stored refresh token counts as a session; call renews the access token from it when
        // needed.
        if (isLoggedIn())
        {
            callback.onMessage(null);
            return;
        }

        String verifier = DropboxBackend.newVerifier(utils);
        // Kept in preferences because the code comes back later through handleAuthIntent, which
        // must send the same verifier.
        utils.putPrefString("GoogleVerifier", verifier);
        // access_type=offline asks Google for a refresh token; the client id is the package name,
        // and the S256 challenge is derived from the stored verifier.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.google.com/o/oauth2/v2/auth?response_type=code&access_type=offline" +
                "&scope=" + utils.urlEncode("https://www.googleapis.com/auth/drive email") +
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

        // tokenRequest returns null on success, and only then is the account email fetched; on
        // failure no session is stored, so isLoggedIn stays false.
        if (tokenRequest("grant_type=authorization_code&code=" + utils.urlEncode(uri.getQueryParameter("code")) +
                "&redirect_uri=" + utils.urlEncode(REDIRECT_URI) + "&code_verifier=" + utils.urlEncode(utils.getPrefString("GoogleVerifier"))) == null)
        {
            // Runs with the token just stored, so call does not need to refresh it.
            HttpResponse about = call("GET", "https://www.googleapis.com/drive/v3/about?fields=user(emailAddress)", null, null);
            config.setGoogleEmail(utils.getMapString(utils.getMap(about.json, "user"), "emailAddress"));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isLoggedIn()
    {
        return settings.googleRefreshTokenString != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Ends the session on Google's side as well, then forgets it.
     */
    @Override
    public void disconnect()
    {
        // The revoke response is ignored: the local session is cleared either way.
        if (isLoggedIn())
            utils.httpPost("https://oauth2.googleapis.com/revoke", "token=" + utils.urlEncode(settings.googleRefreshTokenString));
        clearSession();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clearSession()
    {
        settings.googleTokenString = null;
        settings.googleRefreshTokenString = null;
        // An expiry of 0 makes the next call refresh first, which fails without a refresh token
        // until the user signs in again.
        settings.googleTokenExpires = 0;
        settings.savePreferences();
        config.setGoogleEmail(null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Files and folders
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public StatusData checkFolder(String cloudDir)
    {
        String[] error = new String[1];
        String id = resolve(cloudDir, false, error);
        // A missing folder is reported as absent with no error; any other failure, such as a
        // network error, comes back as the message.
        return new StatusData(id != null, id == null && !error[0].startsWith("File not found") ? error[0] : null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ListData listFolder(String cloudDir)
    {
        String[] error = new String[1];
        String id = resolve(cloudDir, false, error);
        if (id == null)
            return new ListData(null, error[0]);

        // A null name lists every child of the folder.
        HttpResponse response = children(id, null);
        ArrayList files = utils.getMapList(response.json, "files");
        if (response.error != null || files == null)
            return new ListData(null, response.error != null ? response.error : "Invalid response from Google Drive.");

        ArrayList entries = new ArrayList();
        for (HashMap item : (ArrayList<HashMap>)files)
        {
            CloudFile cloudFile = new CloudFile();
            cloudFile.name = utils.getMapString(item, "name");
            cloudFile.id = utils.getMapString(item, "id");
            // cloudDir is joined as is, so it is expected to end in '/', e.g. "Decks/" +
            // "French.csv".
            cloudFile.path = cloudDir + cloudFile.name;
            cloudFile.isFolder = FOLDER.equals(utils.getMapString(item, "mimeType"));
            cloudFile.isSpreadsheet = SHEET.equals(utils.getMapString(item, "mimeType"));
            cloudFile.size = utils.getMapLong(item, "size");
            cloudFile.modified = DropboxBackend.parseTime(utils.getMapString(item, "modifiedTime"));
            entries.add(cloudFile);
        }

        return new ListData(entries, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String createFolder(String cloudDir)
    {
        String[] error = new String[1];
        // Null on success, as with the other String results; existing folders along the path are
        // reused, missing ones made.
        return resolve(cloudDir, true, error) == null ? error[0] : null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A Google spreadsheet is fetched as an .xlsx workbook, any other file as it is.
     */
    @Override
    public FileData fetchFile(String fileName, CloudFile cloudFileOrNull, int flags)
    {
        String[] error = new String[1];
        // A known id saves the folder walk of one request per path part.
        String id = cloudFileOrNull != null && cloudFileOrNull.id != null ? cloudFileOrNull.id : resolve(fileName, false, error);
        if (id == null)
            return new FileData(null, error[0]);

        // The export route is chosen only when the given CloudFile marks a native spreadsheet;
        // without one the file is downloaded with alt=media.
        boolean sheet = cloudFileOrNull != null && cloudFileOrNull.isSpreadsheet;
        HttpResponse response = call("GET", FILES + "/" + id + (sheet ? "/export?mimeType=" + utils.urlEncode(XLSX) : "?alt=media"), null, null);
        return new FileData(response.error == null ? response.data : null, response.error);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * SyncManager.deleteFile comes here: the file is removed.
     */
    @Override
    public String deleteFile(String fileName, CloudFile cloudFile)
    {
        String[] error = new String[1];
        String id = cloudFile != null && cloudFile.id != null ? cloudFile.id : resolve(fileName, false, error);
        // Null on success, otherwise the lookup or request error.
        return id == null ? error[0] : call("DELETE", FILES + "/" + id, null, null).error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A name ending in ".gsheet" holds CSV text that becomes a Google spreadsheet of the name
     * without that ending. A file without an id is made first, in its folder, then its content
     * is sent.
     */
    @Override
    public String storeFile(byte [] fileData, String fileName, CloudFile cloudFileOrNull, int flags)
    {
        boolean sheet = fileName.endsWith(".gsheet");
        // Removes the 7 characters of ".gsheet": "Decks/French.gsheet" becomes "Decks/French".
        String path = sheet ? fileName.substring(0, fileName.length() - 7) : fileName;
        // With an id, only the content below is replaced; name and type stay as they are on Drive.
        String id = cloudFileOrNull != null ? cloudFileOrNull.id : null;

        if (id == null)
        {
            String[] error = new String[1];
            int slash = path.lastIndexOf('/');
            // For "Decks/French", slash is 5, so the folder "Decks/" is resolved or made and the
            // name is "French"; with no slash, slash is -1 and the folder part "" resolves to
            // "root".
            String folderId = resolve(path.substring(0, slash + 1), true, error);
            if (folderId == null)
                return error[0];

            HashMap meta = new HashMap();
            meta.put("name", path.substring(slash + 1));
            // The metadata makes the new item a native spreadsheet, into which the CSV text
            // uploaded next is converted.
            if (sheet)
                meta.put("mimeType", SHEET);
            ArrayList parents = new ArrayList();
            parents.add(folderId);
            meta.put("parents", parents);
            HttpResponse response = call("POST", FILES, "application/json", utils.toBytes(utils.toJson(meta)));
            if (response.error != null)
                return response.error;
            id = utils.getMapString(response.json, "id");
        }

        // Sends the bytes to the upload endpoint with a PATCH, which call turns into a POST with a
        // method override; the content type tells Drive whether the body is CSV or raw data.
        return call("PATCH", "https://www.googleapis.com/upload/drive/v3/files/" + id + "?uploadType=media", sheet ? "text/csv" : "application/octet-stream", fileData).error;
    }
}
