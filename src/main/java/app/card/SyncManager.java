/*
 * Wraps one cloud storage backend, chosen by the mode number given to the constructor, and turns
 * app-level requests into backend calls whose paths get the drive's root folder in front. Folder
 * listings are cached in listings, keyed by folder path, each a pair of lists (deck files,
 * subfolder names) that loadFolder, ListingTask, listSyncFolder, syncFile and findFile share. Bulk
 * media transfers start a non-interactive PickerDialog that calls back into readContent for each
 * file while the caller polls until it is done. A second part syncs decks through the drive's
 * _Sync/ folder and sorts what it finds into static lists the download screen reads. A static
 * third part syncs decks with the app server on a single background thread and reports through
 * broadcasts and SyncLog.
 */
package app.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import listener.CellTextProvider;
import callback.ResultCallback;
import app.core.AppContext;
import z0.AudioCodec;
import app.cloud.CloudFile;
import data.HttpResponse;
import data.PickerDialog;
import app.settings.AppSettings;
import app.settings.AppUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import cloud.SyncLog;
import card.SyncState;
import com.elrarix.flashcards.features.sync.SyncUploader;

///////////////////////////////////////////////////////////////////////////////////////////
// Wrapper for cloud storage (so code can support multiple sync targets)
///////////////////////////////////////////////////////////////////////////////////////////

public class SyncManager
{
    /**
     * Shared singletons fetched once when the class loads; every instance and the static
     * server-sync methods read the same settings and preferences.
     */
    private static final AppUtils appUtils = AppUtils.getInstance();
    private static final AppSettings appSettings = AppSettings.getInstance();
    private static final Preferences prefs = AppSettings.getInstance().getPreferences();

    /**
     * Mode 1 selects Dropbox, 2 Google Drive, 3 local storage and 4 OneDrive. rootFolder, buildFileName and
     * several upload paths branch on this value.
     */
    private int mode;
    /**
     * Every file and folder call goes through this; the public methods here put rootFolder() in
     * front of their paths before passing them on.
     */
    private CloudBackend backend;
    /**
     * Set by login; nothing else in this class reads or clears it.
     */
    public boolean started;

    /**
     * Maps a folder path (without the root prefix) to a list of two ArrayLists: index 0 holds
     * CloudFile entries for deck files, index 1 subfolder names. loadFolder puts an empty pair
     * before listing starts, so readers see no entries until ListingTask fills it in place.
     */
    private HashMap listings;
    /**
     * One-letter tag used in deck sync paths: a path "D:Spanish.txt" belongs to mode 1, because
     * buildFileName matches modeTag plus ":".
     */
    private String modeTag;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////

    public SyncManager(int mode, Context activity)
    {
        this.mode = mode;

        // Any mode other than 1 to 4 leaves backend and modeTag null.
        if (mode == 1)
        {
            backend = new DropboxBackend(appSettings.syncConfig, activity);
            modeTag = "D";
        }
        else if (mode == 2)
        {
            backend = new GoogleDriveBackend(appSettings.syncConfig, activity);
            modeTag = "G";
        }
        else if (mode == 3)
        {
            backend = new LocalBackend(appSettings.syncConfig, activity);
            modeTag = "O";
        }
        else if (mode == 4)
        {
            // OneDrive, in the app's folder there.
            backend = new OneDriveBackend();
            // Shares its tag with mode 3, so buildFileName treats a sync path tagged "O:" the same
            // way under either mode.
            modeTag = "O";
        }

        // Starts empty; entries appear only through loadFolder and listSyncFolder, and close
        // empties it again.
        listings = new HashMap();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Helper methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    private String csvField(String text, boolean tsvIsTrue)
    {
        // A null column stays null and is handed on to the join in tsvToCsv as it is.
        if (text == null)
            return null;

        // This check comes before the quoting tests, so such a value is returned untouched even
        // when it holds commas or quotes.
        if (text.startsWith("|") && text.length() > 30)
        {
            // Values with '.' at position 23 and '|' at position 27 are passed through unchanged

            if (AppContext.getInstance().textUtils.mid(text, 23, 1).equals(".") && AppContext.getInstance().textUtils.mid(text, 27, 1).equals("|"))
                return text;
        }

        // A field is quoted when it holds a comma, a double quote, or (on lines not marked by a
        // "*" first column) a pipe; a field with none of these is returned as is.
        boolean quoteForComma = text.indexOf(",") != -1;
        boolean quoteForQuotes = text.indexOf("\"") != -1;
        // tsvIsTrue comes from tsvToCsv and is true for a line whose first column is "*", where
        // pipes are not a reason to quote.
        boolean quoteForPipe = !tsvIsTrue && (text.indexOf("|") != -1);

        if (!quoteForComma && !quoteForQuotes && !quoteForPipe)
        {
            return text;
        }
        else
        {
            // Quotes are doubled before wrapping, following CSV escaping: a"b becomes "a""b".
            if (quoteForQuotes)
                text = text.replace("\"", "\"\"");

            // Pipes become CRLF line breaks inside the quoted field, so a|b comes out as the
            // quoted value a, CRLF, b.
            if (quoteForPipe)
                text = text.replace("|", "\r\n");

            return String.format(Locale.US, "\"%s\"", text);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private String readContent(int fileType, Object object, String folder, String filePath)
    {
        // Per-file worker that PickerDialog calls with its own mode as fileType. Type 1 downloads
        // object (a CloudFile) from filePath plus its name into folder plus its localName; types 2
        // and 3 read folder plus localName and upload to filePath plus name, type 3 encrypting
        // first. Returns null on success or an error message; any other type returns null without
        // doing anything.
        String errorMsg = null;

        if (fileType == 1)
        {
            CloudFile cloudFile = (CloudFile)object;

            String sourceFileName = filePath + cloudFile.name;
            String localMediaFilePath = folder + cloudFile.localName;

            // The fetched bytes are written only when the fetch reported no error.
            CloudBackend.FileData result = backend.fetchFile(sourceFileName, cloudFile, 4);
            errorMsg = result.error;

            // writeFile returns its own error or null, so a failed write replaces the fetch's
            // null.
            if (errorMsg == null)
                errorMsg = appUtils.writeFile(result.data, localMediaFilePath);
        }
        else if (fileType == 2 || fileType == 3)
        {
            // Stays null: a CloudFile without an id is handed to storeFile as null rather than as
            // an existing file.
            CloudFile cloudFile = null;
            CloudFile c = (CloudFile)object;
            String loadFolder = folder + c.localName;
            String saveFileName = filePath + c.name;

            byte[] data = appUtils.readFile(loadFolder);

            // exportMedia starts the dialog in mode 3 when encryptTTS is set, so those files are
            // encrypted with the app's key before upload.
            if (fileType == 3)
                data = AudioCodec.encrypt(data, appSettings.getEncryptionKey());

            if (data == null)
                errorMsg = "Read from file failed.";
            else
                errorMsg = backend.storeFile(data, saveFileName, c.id != null ? c : cloudFile, 4);
        }

        return errorMsg;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private String rootFolder()
    {
        // Only Dropbox and Google Drive have a configured folder; local storage, OneDrive and any
        // other mode use an empty prefix, so their paths are used as given.
        if (mode == 1)
            return appSettings.getDropboxFolder();
        else if (mode == 2)
            return appSettings.getDriveFolder();
        else
            return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private String tsvToCsv(String contents)
    {
        // CRLF is folded to LF first so the split sees one separator; the lines are joined back
        // with CRLF at the end.
        contents = contents.replace("\r\n", "\n");
        ArrayList lines = new ArrayList();
        ArrayList words = new ArrayList();
        // The -1 limit keeps trailing empty strings, so blank lines and empty last columns
        // survive: "a\t" splits into two columns, "a" and "".
        String [] segments = contents.split("\n", -1);
        int a;

        for (String line:segments)
        {
            String [] columns = line.split("\t", -1);
            words.clear();
            // A line whose first column is "*" keeps its pipes unquoted (see csvField).
            boolean tsvIsTrue = columns[0].equals("*");

            for (a = 0; a < columns.length; a++)
                words.add(csvField(columns[a],tsvIsTrue));

            String newLine = appUtils.join(words, ",");

            lines.add(newLine);
        }

        return appUtils.join(lines, "\r\n");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// External methods
    ///////////////////////////////////////////////////////////////////////////////////////////

    public HttpResponse listEntries(String cloudPath)
    {
        // cloudPath is relative to the drive's root; the listing is passed on unfiltered, with
        // files null whenever error is set.
        cloudPath = rootFolder() + cloudPath;
        CloudBackend.ListData result = backend.listFolder(cloudPath);
        HttpResponse response = new HttpResponse();

        response.files = result.error == null ? result.entries : null;
        response.error = result.error;

        return response;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public HttpResponse listTextFiles(String cloudDir, boolean allowSql)
    {
        // Keeps only non-folder entries ending in .txt, plus .sql when allowSql is set; the match
        // is case-sensitive, so "DECK.TXT" is left out.
        String cloudPath = rootFolder() + cloudDir;
        CloudBackend.ListData result = backend.listFolder(cloudPath);
        ArrayList fileNames = new ArrayList();

        if (result.error == null)
        {
            for (CloudFile cloudFile : (ArrayList<CloudFile>)result.entries)
            {
                if (!cloudFile.isFolder && (cloudFile.name.endsWith(".txt") ||
                                    (allowSql && cloudFile.name.endsWith(".sql"))))
                    fileNames.add(cloudFile);
            }
        }

        HttpResponse response = new HttpResponse();
        response.files = result.error != null ? null : fileNames;
        response.error = result.error;

        return response;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean isLoggedIn()
    {
        return backend.isLoggedIn();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList getSubfolderNames(String cloudDir)
    {
        // Reads the cache only: the list is empty until loadFolder has been called for cloudDir
        // and its ListingTask has filled it, and an unknown folder gives a fresh empty list rather
        // than null.
        ArrayList folders = (ArrayList)this.listings.get(cloudDir);

        if (folders == null)
            return new ArrayList();
        else
            return (ArrayList)folders.get(1);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList getFileNames(String cloudDir)
    {
        // Index 0 of the cached pair holds CloudFile objects, as ListingTask adds them.
        ArrayList folders = (ArrayList)this.listings.get(cloudDir);

        if (folders == null)
            return new ArrayList();
        else
            return (ArrayList)folders.get(0);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void login(Activity activity, boolean showDialog, final ResultCallback callback)
    {
        // The callback is also kept in loginCallback so handleIntent can report a sign-in that
        // finishes through the redirect.
        started = true;
        loginCallback = callback;

        backend.authenticate(activity, showDialog, new CloudBackend.MessageCallback()
        {
            @Override
            public void onMessage(String message)
            {
                // Any outcome marks the root listing as stale; the message is passed on as the
                // callback's error value, with no data.
                needsReload = true;
                callback.onResult(message, null);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void logout()
    {
        needsReload = true;
        backend.clearSession();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean isAvailable()
    {
        return backend.isSupported();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String backupTexts(ArrayList decks, final boolean isOnline)
    {
        // Returns null when every deck was backed up, else the first error with a heading; decks
        // after a failure are not attempted.
        String result = null;
        // Only mode 2 looks up existing backups, so its export can write into the file already
        // there; entries is taken without checking the listing's error, and the loop below skips
        // the search when it is null.
        ArrayList dropboxFiles = mode == 2 ? backend.listFolder(rootFolder() + "Backups/Deck Before Update/").entries : null;
        int index = 0;

        for (Deck2 deck : (ArrayList<Deck2>)decks)
        {
            // Copied to a final local so the posted Runnable sees this iteration's index; the bar
            // shows a * 100 / size, so deck index 2 of 5 shows 40.
            final int a = index;

            appUtils.getHandler().post(new Runnable() { public void run()  {
                appUtils.showProgress(appSettings.getActivity(), "Backing up text...", a * 100 / decks.size());
            } });

            // Find existing backup (Google Drive mode only)

            CloudFile existingFile = null;

            if (mode == 2 && dropboxFiles != null)
            {
                // Looks for a Drive spreadsheet named after the deck's flattened name plus "
                // (pre-update)", e.g. "Spanish ~~ Verbs (pre-update)" for a deck whose name is
                // Spanish/Verbs.
                String expectedName = buildFileName(deck,3,null) + " (pre-update)";

                for (CloudFile cloudFile : (ArrayList<CloudFile>)dropboxFiles)
                {
                    if (cloudFile.isSpreadsheet && cloudFile.name.equals(expectedName))
                    {
                        existingFile = cloudFile;
                        break;
                    }
                }
            }

            // Backup

            result = appSettings.getExporter().exportDeck(this, deck, !isOnline ? "Backups/Deck Before Update/" : "_Sync/Deck Before Update/",
                                         true, false, isOnline, true, existingFile);
            // The export above goes to Backups/Deck Before Update/ when isOnline is false and to
            // _Sync/Deck Before Update/ otherwise; it returns null on success, and the first
            // failure ends the loop.
            if (result != null)
            {
                result = "Error backing up text:" + '\n' + result;
                break;
            }

            index++;
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void disconnect()
    {
        // Only forwards to the backend; the cached listings stay as they are.
        backend.disconnect();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void handleEvent(Object event)
    {
        // Hands the event object to the backend's setSession, which does nothing unless the
        // backend overrides it.
        backend.setSession(event);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The sign-in page's redirect (the screen that started the login hands it on): the code is
     * traded for a session on a worker thread, then the login's callback hears the outcome, with
     * the reason a refused sign-in's redirect gives ("error_description", else "error").
     */
    public void handleIntent(final Intent data)
    {
        new Thread(new Runnable() { public void run()
        {
            // handleAuthIntent finishes before the Uri is read and before isLoggedIn is asked, so
            // the check below sees the outcome of the exchange.
            backend.handleAuthIntent(data);
            final android.net.Uri back = data.getData();
            appUtils.getHandler().post(new Runnable() { public void run()
            {
                needsReload = true;
                // The error is null when a session now exists or the intent carries no Uri;
                // otherwise it is the error_description query parameter if present, else the error
                // parameter, which may itself be null.
                if (loginCallback != null)
                    loginCallback.onResult(isLoggedIn() || back == null ? null : back.getQueryParameter(back.getQueryParameter("error_description") != null ? "error_description" : "error"), null);
            }});
        }}).start();
    }

    /**
     * Set by login and read by handleIntent; it stays set after the login finishes, so a later
     * redirect reaches the same callback.
     */
    private ResultCallback loginCallback;

    /**
     * Set when the root listing must be loaded again (after a login or logout); the screen that
     * shows it calls reload when it comes back.
     */
    public boolean needsReload;

    public void reload(final ResultCallback callback)
    {
        // Cleared before loading starts, so a login or logout that finishes during the load sets
        // it again.
        needsReload = false;
        // Loads the root listing; the wrapper forwards the result and lets callback be null.
        loadFolder("", new ResultCallback()
        {
            public void onResult(Object error, Object data)
            {
                if (callback != null)
                    callback.onResult(error, data);
            }
        });
    }

    /**
     * No drive is set up for this service (not logged in).
     */
    public boolean isEmpty()
    {
        return !isLoggedIn();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// The same calls under the names the local-storage screens use (folder root, decks only)
    ///////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList listDecks()
    {
        // The root's cached deck files, filled by loadDecks.
        return getFileNames("");
    }

    public void loadDecks(ResultCallback callback, boolean forDownload)
    {
        loadFolder("", callback);
    }

    public CloudFile getFileFor(Deck2 deck)
    {
        // A null format lets buildFileName pick txt or xlsx from the deck's sync path.
        return findFile(deck, null);
    }

    public String updateDecks(ArrayList decks)
    {
        // isOnline false picks the Backups/Deck Before Update/ folder for every deck.
        return backupTexts(decks, false);
    }

    /**
     * Where the files of the last transfer are: the drive's folder (local storage: the folder on
     * the device).
     */
    public String getSummary()
    {
        // The cast holds because the constructor builds a LocalBackend for mode 3; other modes
        // show rootFolder(), which is empty for OneDrive.
        return appUtils.translate("Folder:") + "\n" + (mode == 3 ? ((LocalBackend)backend).getRoot() : rootFolder());
    }

    public void handleResult(Intent data)
    {
        handleIntent(data);
    }

    /**
     * Forgets the folder listings, so the next look at the drive lists it afresh.
     */
    public void close()
    {
        listings.clear();
    }

    public String uploadText(String fileText, String cloudDir, CloudFile cloudFileOrNull, boolean encrypt)
    {
        return exportFile(fileText, cloudDir, cloudFileOrNull, encrypt);
    }

    public HttpResponse downloadText(String cloudDir, CloudFile cloudFile)
    {
        return readFileAsText(cloudDir, cloudFile);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String createFolder(String cloudDir)
    {
        // Returns the backend's error, or null when the folder was created.
        cloudDir = rootFolder() + cloudDir;
        return backend.createFolder(cloudDir);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String deleteFile(String fileName, CloudFile cloudFile)
    {
        // Goes through the backend's deleteFile with the root-prefixed name.
        fileName =  rootFolder() + fileName;
        return backend.deleteFile(fileName, cloudFile);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean checkFolder(String cloudDir)
    {
        // Only exists is returned, so a failed check reads the same as a missing folder.
        cloudDir = rootFolder() + cloudDir;
        CloudBackend.StatusData result = backend.checkFolder(cloudDir);
        return result.exists;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void uploadFiles(final ArrayList cloudFiles, String cloudDir, String localDir, final boolean skipIfExists, final ArrayList uploadedFiles)
    {
        // The dialog runs in mode 1, which readContent treats as a download of each file from the
        // cloud folder into localDir.
        cloudDir = rootFolder() + cloudDir;
        // Final copy so the posted Runnable can use the prefixed path.
        final String cloudPath = cloudDir;
        final PickerDialog dialog = new PickerDialog();

        CellTextProvider textProvider = new CellTextProvider()
        {
            public String getText(PickerDialog strategy, Object item)
            {
                // Each item goes back through readContent with the dialog's mode and its local and
                // remote folders.
                return readContent(strategy.getMode(), item, strategy.getLocalDir(), strategy.getRemoteDir());
            }
        };

        // Set before start is posted to the handler's thread.
        dialog.setInteractive(false);
        appUtils.getHandler().post(new Runnable() { public void run()
        {
            dialog.start(1, cloudFiles, localDir, cloudPath, 5, skipIfExists, textProvider, null);
        }});

        // Polls every 200 ms until the dialog reports done, so this method blocks its calling
        // thread for the whole transfer.
        while (!dialog.isDone())
        {
            appUtils.sleep(200);
        }

        // Names of files that failed are appended to the caller's list; prepareImport subtracts
        // their count from the files it asked for.
        for (CloudFile file : (ArrayList<CloudFile>)dialog.getFailedFiles())
        {
            uploadedFiles.add(file.name);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String downloadFile(String cloudDir, CloudFile cloudFile, String localFilePath)
    {
        // cloudDir is the file's own path here, not just its folder; the fetched bytes go to
        // localFilePath only when the fetch succeeded.
        cloudDir = rootFolder() + cloudDir;
        String errorMsg = null;
        CloudBackend.FileData result = backend.fetchFile(cloudDir, cloudFile, 4);
        errorMsg = result.error;

        if (errorMsg == null)
            errorMsg = appUtils.writeFile(result.data, localFilePath);

        return errorMsg;
    }

    public class SyncResult
    {
        /**
         * Null on success.
         */
        public String error;
        /**
         * Files copied: the files handed over minus those that failed.
         */
        public int count;
        /**
         * prepareImport returns the comparison's missing names here; importMediaFolder passes
         * null.
         */
        public ArrayList copiedFiles;
        /**
         * Names of files whose transfer failed.
         */
        public ArrayList failedFiles;

        public SyncResult(String error, int count, ArrayList copiedFiles, ArrayList failedFiles)
        {
            this.error = error;
            this.count = count;
            this.copiedFiles = copiedFiles;
            this.failedFiles = failedFiles;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public SyncResult prepareImport(final ArrayList cloudFiles, String cloudDir, String localDir, final boolean skipExisting)
    {
        // Lists the cloud media folder, compares it with cloudFiles and the local folder, and
        // downloads the comparison's toCopy entries into localDir.
        String cloudPath = rootFolder() + cloudDir;
        CloudBackend.ListData result = backend.listFolder(cloudPath);
        String errorMsg = result.error;
        ArrayList removeFileNames = new ArrayList();
        ArrayList failedFiles = new ArrayList();
        int copiedFiles = 0;

        if (errorMsg == null)
        {
            CloudFile.Comparison comparison = CloudFile.compare(cloudFiles, result.entries, localDir);
            // The missing names are handed back to the caller in copiedFiles.
            removeFileNames.addAll(comparison.missingNames);

            for (String cloudFileName : (ArrayList<String>)removeFileNames)
            {
                // If any missing name starts with "tts_", every tts_ name is dropped: ["a.mp3",
                // "tts_1.mp3"] becomes ["a.mp3"]. The break is required because the list being
                // looped over has just been rebuilt.
                if (cloudFileName.startsWith("tts_"))
                {
                    ArrayList remainingFileNames = new ArrayList();

                    for (String a : (ArrayList<String>)removeFileNames)
                    {
                        if (!a.startsWith("tts_"))
                            remainingFileNames.add(a);
                    }

                    removeFileNames.clear();
                    removeFileNames.addAll(remainingFileNames);
                    break;
                }
            }

            if (comparison.toCopy.size() != 0)
            {
                uploadFiles(comparison.toCopy, cloudDir, localDir, skipExisting, failedFiles);
                // With 10 files to copy and 2 failures the count is 8.
                copiedFiles = comparison.toCopy.size() - failedFiles.size();
            }
        }
        else if (errorMsg.contains("error 406_"))
        {
            errorMsg = appUtils.translate("Media subfolder contains too many files.\n(Dropbox has limit of 10,000.)");
        }
        else
        {
            // Any other listing error is dropped unless some wanted name does not start with
            // "tts_", so a missing folder that was to hold only tts_ files is not an error.
            errorMsg = null;

            for (String cloudFileName : (ArrayList<String>)cloudFiles)
            {
                if (!cloudFileName.startsWith("tts_"))
                {
                    errorMsg = String.format(Locale.US,"%s\n%s", appUtils.translate("Media subfolder not found:"), cloudDir);
                    break;
                }
            }
        }

        SyncResult syncResult = new SyncResult(errorMsg, copiedFiles, removeFileNames, failedFiles);
        return syncResult;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public HttpResponse readFileAsText(String cloudDir, CloudFile cloudFile)
    {
        // cloudDir is the file's path; its ending chooses text or workbook handling below.
        cloudDir = rootFolder() + cloudDir;
        String errorMsg = null;
        ExcelConverter xlsConverter = null;
        HttpResponse response = new HttpResponse();
        CloudBackend.FileData result = backend.fetchFile(cloudDir, cloudFile, 4);
        errorMsg = result.error;

        if (errorMsg != null)
        {
            response.error = errorMsg;
            return response;
        }

        if (cloudDir.endsWith(".txt"))
        {
            String cleartext;

            // Names ending "__e.txt" are decrypted with the app's key before decoding; other .txt
            // files are decoded as they are.
            if (!cloudDir.endsWith("__e.txt"))
            {
                cleartext = appUtils.decodeText(result.data);
            }
            else
            {
                byte[] cipherText = AudioCodec.decrypt(result.data, appSettings.getEncryptionKey());
                cleartext = appUtils.decodeText(cipherText);
            }

            // A null from decodeText is reported as an encoding problem with no body.
            if (cleartext == null)
            {
                response.error = "Text file could not be read.\n\nDid you save as UTF-8 or Unicode format?";
                return response;
            }
            else
            {
                // A "*\ttsv\ttrue" line, with true in lower or upper case, turns conversion on.
                boolean tag = cleartext.indexOf("*\ttsv\ttrue") != -1 || cleartext.indexOf("*\ttsv\tTRUE") != -1;

                if (!tag)
                {
                    // Without that line conversion is still on, unless the text has a
                    // "*\ttsv\tbasic" or "*\tanki" line or the import format preference is 1.
                    tag = cleartext.indexOf("*\ttsv\tbasic") == -1 && cleartext.indexOf("*\tanki") == -1 &&
                          prefs.getImportFormat() != 1;
                }

                if (tag)
                    cleartext = appUtils.convertText(cleartext, true);
            }

            response.body = cleartext;
        }
        else if (cloudDir.endsWith(".xlsx") || cloudFile.isSpreadsheet)
        {
            // Workbook bytes go to Temp/Excel.xlsx under the data folder, which readWorkbook then
            // parses; exportFile builds its workbooks at the same path.
            String cloudPath = appSettings.getDataFolder() + "Temp/Excel.xlsx";
            response.error = appUtils.writeFile(result.data, cloudPath);
            if (response.error == null)
            {
                xlsConverter = new ExcelConverter();
                // The converter's response replaces this one, so its body and error are what the
                // caller gets.
                response = xlsConverter.readWorkbook(cloudPath);
            }
        }

        // Other file types come back with neither body nor error set here.
        return response;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String exportMedia(final ArrayList localFiles, String cloudDir, String localDir, final boolean skipIfExists, final boolean encryptTTS, final ArrayList uploadedFiles)
    {
        // Uploads localFiles from localDir into cloudDir under the root through the dialog. The
        // only error returned comes from the mode 2 folder check or create; per-file failures are
        // appended to uploadedFiles instead.
        String cloudPath = rootFolder() + cloudDir;
        final PickerDialog dialog = new PickerDialog();
        String errorMsg = null;

        // Only Google Drive checks for the folder and creates it before uploading.
        if (mode == 2)
        {
            CloudBackend.StatusData statusData = backend.checkFolder(cloudPath);

            errorMsg = statusData.error;
            if (errorMsg != null)
                return errorMsg;

            if (!statusData.exists)
            {
                errorMsg = backend.createFolder(cloudPath);
                if (errorMsg != null)
                    return errorMsg;
            }
        }

        final String uploadDir = cloudPath;

        CellTextProvider textProvider = new CellTextProvider()
        {
            public String getText(PickerDialog strategy, Object item)
            {
                return readContent(strategy.getMode(), item, strategy.getLocalDir(), strategy.getRemoteDir());
            }
        };

        dialog.setInteractive(false);
        appUtils.getHandler().post(new Runnable() { public void run()
        {
            // Mode 2 uploads the bytes as read, mode 3 encrypts them first (see readContent).
            dialog.start(!encryptTTS ? 2 : 3,
                    localFiles, localDir, uploadDir, 5, skipIfExists, textProvider, null);
        }});

        while (!dialog.isDone())
        {
            appUtils.sleep(200);
        }

        // Failed files' names go to the caller's list; the returned error stays null here.
        for (CloudFile file : (ArrayList<CloudFile>)dialog.getFailedFiles())
        {
            uploadedFiles.add(file.name);
        }

        return errorMsg;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String saveBytes(String localFilePath, String cloudDir, CloudFile cloudFile)
    {
        String cloudPath = rootFolder() + cloudDir;
        String errorMsg = null;
        byte [] fileData = null;
        // Reads the whole local file; cloudDir is the target file path under the root.
        fileData = appUtils.readFileData(localFilePath);

        if (fileData == null)
            errorMsg = "Read from file failed.";
        else
            errorMsg = backend.storeFile(fileData, cloudPath, cloudFile, 4);

        return errorMsg;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public SyncResult importMediaFolder(ArrayList localFiles, String cloudDir, String localDir, boolean skipIfExists, boolean encryptTTS)
    {
        // Counts files uploaded: the files handed over minus those that failed.
        int copyConflicts = 0;
        String cloudPath = rootFolder() + cloudDir;
        CloudBackend.ListData result = backend.listFolder(cloudPath);
        String errorMsg = result.error;
        ArrayList failedFiles = new ArrayList();

        // Compute files to upload

        if (errorMsg != null)
        {
            // A missing cloud folder counts as empty, so every local file is uploaded, and
            // exportMedia creates the folder on Google Drive.
            if (errorMsg.contains("404") || errorMsg.contains("not found"))
                errorMsg = null;
        }

        if (errorMsg == null)
        {
            // Get added files

            ArrayList copierFiles = new ArrayList();
            CloudFile.Comparison comparison = CloudFile.compare(localFiles, result.entries, localDir);

            copierFiles.addAll(comparison.toCopy);

            // Each missing name becomes a bare CloudFile with the same local and cloud name, so
            // readContent reads localDir plus that name and uploads it under the same name.
            if (comparison.missingNames.size() != 0)
            {
                for (String file : (ArrayList<String>)comparison.missingNames)
                {
                    CloudFile cloudFile = new CloudFile();
                    cloudFile.name = file;
                    cloudFile.localName = file;
                    copierFiles.add(cloudFile);
                }
            }

            // Nothing to send returns success with a count of 0.
            if (copierFiles.size() == 0)
                return new SyncResult(null, copyConflicts, null, failedFiles);

            // Upload added files to the media folder

            errorMsg = exportMedia(copierFiles, cloudDir, localDir, skipIfExists, encryptTTS, failedFiles);

            // A folder error from exportMedia returns at once with a count of 0.
            if (errorMsg != null)
                return new SyncResult(errorMsg, 0, null, failedFiles);

            copyConflicts = copierFiles.size() - failedFiles.size();

            // Per-file failures still give a count of the files that went up, alongside a general
            // error.
            if (failedFiles.size() != 0)
                errorMsg = "One or more media files were not exported due to an error.  Try exporting again.";
        }

        SyncResult syncResult = new SyncResult(errorMsg, copyConflicts, null, failedFiles);
        return syncResult;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String buildFileName(Deck2 deck, int targetType, String textFormat)
    {
        // targetType 1 gives the name without extension, 2 the name with .txt or .xlsx per
        // textFormat, 3 the name with .txt (".xlsx.txt" for an xlsx deck); any other type gives
        // null. Mode 2 returns early with its own rules.
        String targetName = null;
        String fileName = null;
        String modePrefix = null;

        if (mode == 1 || mode == 3 || mode == 4)
        {
            // E.g. "D:" in mode 1; modes 3 and 4 both use "O:".
            modePrefix = modeTag + ":";

            // With no format given, a sync path ending ".xlsx" picks xlsx and anything else picks
            // txt.
            if (textFormat == null)
                textFormat = deck.getSyncPath() != null && deck.getSyncPath().endsWith(".xlsx") ? "xlsx" : "txt";

            // A sync path tagged for this mode supplies the name after its two-character tag:
            // "D:Spanish/Verbs.txt" gives "Spanish/Verbs.txt". Otherwise the deck's own file name
            // is used.
            if (deck.getSyncPath() != null && deck.getSyncPath().length() >= 3 && deck.getSyncPath().startsWith(modePrefix))
            {
                String qualified = deck.getSyncPath().substring(2);
                fileName = qualified;
            }
            else
                fileName = deck.getFileName();

            // Qualified means the tagged path contains a folder; only names that are neither
            // qualified nor .xlsx go through cleanFileName.
            boolean isQualified = deck.getSyncPath() != null && deck.getSyncPath().startsWith(modePrefix) && deck.getSyncPath().indexOf("/") != -1;

            if (!isQualified && !fileName.endsWith(".xlsx"))
                fileName = appUtils.cleanFileName(fileName);
        }
        else if (mode == 2)
        {
            // Drive returns the name without adding or stripping any extension; only type 3
            // changes it, flattening slashes so "G:Spanish/Verbs" gives "Spanish ~~ Verbs".
            if (deck.getSyncPath() != null && deck.getSyncPath().length() >= 3 && deck.getSyncPath().startsWith("G:"))
                fileName = deck.getSyncPath().substring(2);
            else
                fileName = deck.getFileName();

            if (targetType == 3) // Replace slashes in local file names
                fileName = fileName.replace("/", " ~~ ");

            return fileName;
        }
        else
            return null;

        if (fileName.endsWith(".xlsx"))
        {
            // "Verbs.xlsx" becomes "Verbs"; type 3 then gives "Verbs.xlsx.txt", and type 2 with
            // txt gives "Verbs.txt".
            fileName = fileName.substring(0, fileName.length() - 5); // Take off .xlsx extension

            if (targetType == 1)
                targetName = fileName;
            else if (targetType == 2)
                targetName = fileName + (textFormat.equals("xlsx") ? ".xlsx" : ".txt");
            else if (targetType == 3)
                targetName = fileName + ".xlsx.txt";
            else
                return null;
        }
        else
        {
            // Names not ending in .xlsx are not stripped; the extension is appended to them as
            // they stand.
            if (targetType == 1)
                targetName = fileName;
            else if (targetType == 2)
                targetName = fileName + (textFormat.equals("xlsx") ? ".xlsx" : ".txt");
            else if (targetType == 3)
                targetName = fileName + ".txt";
            else
                return null;
        }

        return targetName;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private class ListingTask implements Runnable
    {
        ResultCallback callback;
        /**
         * Folder path relative to the root, also the key into listings.
         */
        String folderName;

        ///////////////////////////////////////////////////////////////////

        public ListingTask(String cloudDir, ResultCallback callback)
        {
            this.callback = callback;
            this.folderName = cloudDir;
        }

        ///////////////////////////////////////////////////////////////////

        public void run()
        {
            // Runs on its own thread started by loadFolder and reports back on the handler's
            // thread.
            String cloudDir = rootFolder() + folderName;
            CloudBackend.ListData result = backend.listFolder(cloudDir);
            String errorMsg = result.error;

            // Mode 3 errors are passed on as they are; for the other modes a missing folder is
            // handled below.
            if (mode != 3 && errorMsg != null)
            {
                if (errorMsg.contains("404") || errorMsg.contains("not found"))
                {
                    // Create the root folder if it doesn't exist

                    if (rootFolder().length() > 1 && folderName.length() == 0)
                    {
                        // Only the root listing (empty folderName) with a root longer than one
                        // character creates the folder; a missing subfolder keeps its error. After
                        // a successful create the error is null, and a null entries list simply
                        // leaves the pair empty.
                        errorMsg = backend.createFolder(rootFolder());
                        if (errorMsg != null)
                            errorMsg = String.format("Unable to create the %s subfolder.\n\n%s", rootFolder(), errorMsg);
                    }
                }
            }

            if (errorMsg == null && result.entries != null)
            {
                // The pair was stored by loadFolder before this thread started and is filled in
                // place.
                ArrayList fileNames = (ArrayList) ((ArrayList) listings.get(folderName)).get(0);
                ArrayList folderNames = (ArrayList) ((ArrayList) listings.get(folderName)).get(1);

                for (CloudFile cloudFile : (ArrayList<CloudFile>) result.entries)
                {
                    // Deck files are .txt, .xlsx or Drive spreadsheets; each is tagged with its
                    // folder, which findFile compares.
                    if (!cloudFile.isFolder && (cloudFile.name.endsWith(".txt") || cloudFile.name.endsWith(".xlsx") || cloudFile.isSpreadsheet))
                    {
                        cloudFile.folder = folderName;
                        fileNames.add(cloudFile);
                    }
                    else if (cloudFile.isFolder)
                    {
                        // Folders ending " media" in any case, and the Backups, _Sync and _Themes
                        // folders, are left out of the subfolder list.
                        if (!cloudFile.name.toLowerCase().endsWith(" media") && !cloudFile.name.equals("Backups") && !cloudFile.name.equals("_Sync") &&
                                !cloudFile.name.equals("_Themes"))
                            folderNames.add(cloudFile.name);
                    }
                }

                // Sorting applies to Google Drive only, when the preference is on.
                if (mode == 2 && prefs.isSortEnabled())
                    CloudFile.sort(fileNames);
            }

            final String errorMsgFinal = errorMsg;

            // Only the error goes to the callback; the listing itself is read from listings.
            appUtils.getHandler().post(new Runnable() { public void run() { callback.onResult(errorMsgFinal, null); } });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void loadFolder(String cloudDir, ResultCallback callback)
    {
        if (listings.get(cloudDir) != null)
        {
            listings.remove(cloudDir);
        }

        // A fresh empty pair replaces any cached listing at once, so readers see no entries until
        // the task fills it.
        ArrayList listing = new ArrayList();

        listing.add(new ArrayList());
        listing.add(new ArrayList());
        this.listings.put(cloudDir, listing);

        // Without a session the callback runs at once on the calling thread, and the empty pair
        // stays cached.
        if (!backend.isLoggedIn())
        {
            callback.onResult("User is not logged in.", null);
            return;
        }

        Thread thread = new Thread(new ListingTask(cloudDir, callback));
        thread.start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public int getMode()
    {
        return mode;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String getModeTag()
    {
        return modeTag;
    }

    /**
     * The drive as the transfer screens number them: 1 Dropbox, 2 Google Drive, 3 OneDrive.
     */
    public int getDriveType()
    {
        // Mode 4 maps to 3; every other mode is returned unchanged.
        return mode == 4 ? 3 : mode;
    }

    public String getCodePrefix()
    {
        return getModeTag();
    }

    public String deckFileName(Deck2 deck, int targetType, String textFormat)
    {
        return buildFileName(deck, targetType, textFormat);
    }

    public HttpResponse listFolder(String cloudDir)
    {
        return listEntries(cloudDir);
    }

    public String uploadFile(String localFilePath, String cloudDir, CloudFile cloudFile)
    {
        return saveBytes(localFilePath, cloudDir, cloudFile);
    }

    /**
     * True for Dropbox with app-folder access, whose root is the app's own folder.
     */
    public boolean isAppFolder()
    {
        // DropboxBackend keeps the access type chosen at login: "a" for the app folder.
        String accessType = appUtils.getPrefString("DropboxAccessType");
        // Any one-character stored value counts as app-folder access; a missing value counts as
        // not.
        return mode == 1 && accessType != null && accessType.length() == 1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public CloudFile findFile(Deck2 deck, String textFormat)
    {
        // Uses targetType 2, the name with its extension.
        String fileName = buildFileName(deck, 2, textFormat);
        ArrayList fileNames;
        String folderName = "";

        if (fileName.contains("/"))
        {
            // Only the first slash splits: "A/B/C.txt" gives folder "A/" and name "B/C.txt".
            int a = fileName.indexOf("/");
            folderName = fileName.substring(0, 0 + a + 1);
        }

        fileName = folderName.length() == 0 ? fileName : fileName.substring(folderName.length());
        // Looks only in the cached listing for that folder; null when that folder was never
        // loaded.
        fileNames = (ArrayList)listings.get(folderName);

        if (fileNames == null)
            return null;

        CloudFile foundFile = null;
        int conflicts = 0;

        // A match needs both the same name and the folder tag ListingTask set.
        for (CloudFile cloudFile : (ArrayList<CloudFile>)fileNames.get(0))
        {
            if (cloudFile.name.equals(fileName) && cloudFile.folder.equals(folderName))
            {
                foundFile = cloudFile;
                conflicts++;
            }
        }

        // Two or more matches give null just as none do, so an ambiguous name is not picked.
        return conflicts != 1 ? null : foundFile;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String exportFile(String fileText, String cloudDir, CloudFile cloudFileOrNull, boolean encryptTTS)
    {
        String errorMsg = null;
        String cloudPath = rootFolder() + cloudDir;

        // Google Drive stores the text as CSV under cloudDir plus ".gsheet", whatever cloudDir
        // ends with; encryptTTS is read only in the .txt branch.
        if (mode == 2) // TSV -> CSV
        {
            String content = tsvToCsv(fileText);
            byte[] fileData = appUtils.encodeText(content);
            errorMsg = backend.storeFile(fileData, cloudPath + ".gsheet", cloudFileOrNull, 4);
        }
        else if (cloudDir.endsWith(".txt"))
        {
            byte[] fileData = appUtils.encodeText(fileText);

            if (encryptTTS)
                fileData = AudioCodec.encrypt(fileData, appSettings.getEncryptionKey());

            errorMsg = backend.storeFile(fileData, cloudPath, cloudFileOrNull, 4);
        }
        else if (cloudDir.endsWith(".xlsx"))
        {
            // Same temp path readFileAsText uses: the workbook is built there and its bytes
            // uploaded.
            String cloudPath2 = appSettings.getDataFolder() + "Temp/Excel.xlsx";
            errorMsg = new ExcelConverter().writeWorkbook(fileText, cloudPath2);

            if (errorMsg == null)
            {
                byte[] fileData = appUtils.readFile(cloudPath2);
                errorMsg = backend.storeFile(fileData, cloudPath, cloudFileOrNull, 4);
            }
        }

        // Outside mode 2, a path ending in neither .txt nor .xlsx returns null without storing
        // anything.
        return errorMsg;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Deck file sync through the "_Sync/" folder of this drive
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * What the last sync found: database files in _Sync/, decks changed both here and in the
     * cloud, decks changed only in the cloud, and deck files with no local deck. The "Sync
     * Download" screen offers them and syncAll downloads the ones picked.
     */
    public static ArrayList<CloudFile> pending = new ArrayList<CloudFile>();
    /**
     * Decks changed both here and in the cloud; each one's syncAction, set on the download screen,
     * is acted on by the next download run: 1 sends the local deck, 2 moves it to selected.
     */
    public static ArrayList<Deck2> conflicts = new ArrayList<Deck2>();
    /**
     * Decks changed only in the cloud; a download run fetches those still marked selected.
     */
    public static ArrayList<Deck2> selected = new ArrayList<Deck2>();
    /**
     * Cloud deck files with no local deck; a download run fetches those whose selected flag is
     * set.
     */
    public static ArrayList<CloudFile> newFiles = new ArrayList<CloudFile>();
    /**
     * Error of the last sync run, or null after a clean one.
     */
    public static String lastError;
    /**
     * A sync result is waiting to be shown; paused while the user has not looked at it yet.
     * These are one state for the app, whichever drive the sync preferences name.
     */
    public static boolean requested;
    public static boolean paused;
    /**
     * Set together when a run ends: hasLog and hasErrors to whether it failed, hasUpdates to
     * whether any of the four lists is non-empty.
     */
    public static boolean hasLog;
    public static boolean hasUpdates;
    public static boolean hasErrors;

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void log(String text)
    {
        // Each entry gets a local timestamp to the minute in front of the text.
        appSettings.syncLogList.add(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new java.util.Date()) + " " + text);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Runs one sync on a worker thread and answers the callback on the main thread with the error
     * or null. Decks set to export that changed here are sent to _Sync/ (with the database when set),
     * decks deleted here are taken off it; the cloud's newer files are sorted into the lists above. With download set, the decks picked on the download screen
     * (selected, conflicts set to use the cloud, new files ticked) are downloaded first, and
     * conflicts set to keep the local deck are sent.
     */
    public void sync(final boolean automatic, final boolean exportOnly, final boolean download, final ResultCallback callback)
    {
        requested = true;
        paused = automatic;
        log(automatic ? "Automatic sync" : "Sync");
        // Still 1 at the next start means this run did not finish.
        appUtils.putPrefInt("SyncRunning", 1);

        // runSync is called on the instance the sync preferences choose, which need not be this
        // one; its results land in the shared static lists either way.
        new Thread(new Runnable() { public void run()
        {
            // The drive the sync preferences name does the work: Google Drive or Dropbox.
            final String errorMsg = (prefs.getLookupKey() == 1 ? appSettings.getGoogleDrive() : appSettings.getSyncManager()).runSync(exportOnly, download);
            lastError = errorMsg;
            hasLog = hasErrors = errorMsg != null;
            // One new file and nothing else already counts as updates.
            hasUpdates = pending.size() + conflicts.size() + selected.size() + newFiles.size() != 0;
            log(errorMsg != null ? "Error: " + errorMsg : "Sync finished");
            appUtils.putPrefInt("SyncRunning", 0);
            // An automatic run's result waits on the deck list; after Sync Now the log (on an error) or the download screen opens.
            appSettings.getSyncStatus().finished = automatic;
            appSettings.getSyncStatus().showLog = hasErrors;
            appSettings.getSyncStatus().updateAvailable = hasUpdates;
            // The callback runs on the handler's thread, after every status field above is
            // written.
            appUtils.getHandler().post(new Runnable() { public void run() { callback.onResult(errorMsg, null); } });
        }}).start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private CloudFile syncFile(Deck2 deck)
    {
        // Sync files are flat: "Spanish/Verbs" is kept as "Spanish ~~ Verbs.txt".
        String name = buildFileName(deck, mode == 2 ? 3 : 2, null).replace("/", " ~~ ");
        // Drive uses type 3 names and the other drives type 2; Drive names are already flattened,
        // so the replace changes only the others. The cached _Sync/ listing comes from
        // listSyncFolder; before it exists no deck has a file.
        ArrayList listing = (ArrayList)listings.get("_Sync/");

        if (listing != null)
            for (CloudFile cloudFile : (ArrayList<CloudFile>)listing.get(0))
                if (cloudFile.name.equals(name))
                    return cloudFile;

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private String runSync(boolean exportOnly, boolean download)
    {
        // These checks return before anything changes, so a refused run leaves the lists from the
        // last run in place.
        if (!isLoggedIn())
            return "User is not logged in.";

        if (appUtils.isOnMobileData() && prefs.isWifiOnly())
            return "No Wi-Fi available.";

        DeckTransferController transfer = appSettings.getCardStore();
        String errorMsg = null;
        // Handed to updateCloudDeck; true only for its first call in this run.
        boolean first = true;
        // Decks sent or received in this run. Their cloud date comes from the listing made after
        // it, so the next run sees neither side as changed.
        ArrayList<Deck2> done = new ArrayList<Deck2>();

        if (download)
        {
            // Downloads come first and act on the lists from the previous run, before they are
            // cleared below.
            for (Deck2 deck : conflicts)
            {
                // syncAction 1 sends the local deck; after an error no more are sent, but
                // syncAction 2 decks are still moved to selected.
                if (errorMsg == null && deck.syncAction == 1)
                {
                    errorMsg = transfer.exportDeck(this, deck, "_Sync/", false, false, true, false, syncFile(deck));
                    done.add(deck);
                }
                else if (deck.syncAction == 2)
                {
                    deck.setSelected(true);
                    selected.add(deck);
                }
            }

            for (Deck2 deck : selected)
            {
                // Only decks still selected that have a file in the _Sync/ listing this instance
                // last made are downloaded.
                if (errorMsg == null && deck.isSelected() && syncFile(deck) != null)
                {
                    errorMsg = transfer.updateCloudDeck(this, deck, syncFile(deck), false, first);
                    done.add(deck);
                    first = false;
                }
            }

            for (CloudFile cloudFile : newFiles)
            {
                if (errorMsg == null && cloudFile.selected)
                {
                    // A null deck makes updateCloudDeck build a new deck from the file.
                    errorMsg = transfer.updateCloudDeck(this, null, cloudFile, false, first);
                    first = false;
                    // The deck made from it gets its cloud date with the others below.
                    for (Deck2 deck : Deck2.getDecks(appSettings.getAllDecks(), true, false, false))
                        if (syncFile(deck) == cloudFile)
                            done.add(deck);
                }
            }

            // A download error ends the run before the folder is listed again.
            if (errorMsg != null)
                return errorMsg;
        }

        // Listed again because the sends and downloads above may have changed _Sync/.
        errorMsg = listSyncFolder();
        if (errorMsg != null)
            return errorMsg;

        // files is the list inside the cached pair, so removals below change the cache that
        // syncFile reads too.
        ArrayList<CloudFile> files = (ArrayList<CloudFile>)((ArrayList)listings.get("_Sync/")).get(0);
        ArrayList<CloudFile> known = new ArrayList<CloudFile>();
        // Decks deleted here since the last run (the deck list keeps their names) leave _Sync/ too;
        // decks sent or received before whose file has left it were deleted on another device.
        int deleted = 0;
        // syncDeletedCodeList holds tab-separated deck names; a file matches when its display name
        // equals a name or ends with " ~~ " plus it, so "Verbs" matches "Spanish ~~ Verbs" but not
        // "MyVerbs". The inner loop walks a copy so files can be removed during it.
        for (String name : appUtils.emptyIfNull(appSettings.syncDeletedCodeList).split("\t"))
            for (CloudFile cloudFile : new ArrayList<CloudFile>(files))
                if (name.length() != 0 && (" ~~ " + cloudFile.displayName()).endsWith(" ~~ " + name))
                {
                    // A failed delete ends the run, and the deleted-names list is then kept for
                    // the next run.
                    if ((errorMsg = deleteFile("_Sync/" + cloudFile.name, cloudFile)) != null)
                        return errorMsg;
                    files.remove(cloudFile);
                    deleted++;
                    log(appUtils.translate("Deleted") + ": " + name);
                }
        // Cleared only after every name has been handled.
        appSettings.syncDeletedCodeList = null;
        final ArrayList<Deck2> gone = new ArrayList<Deck2>();
        // The four result lists are rebuilt from here on.
        pending.clear();
        conflicts.clear();
        selected.clear();
        newFiles.clear();

        for (Deck2 deck : Deck2.getDecks(appSettings.getAllDecks(), true, false, false))
        {
            CloudFile cloudFile = syncFile(deck);

            // Recorded before the skips below, so files of excluded or already handled decks are
            // not offered as new files.
            if (cloudFile != null)
                known.add(cloudFile);

            if (deck.isExcluded() || done.contains(deck))
                continue;

            // cloudDate is the time set after the deck's last transfer, so a later modified date
            // means a change made here since.
            boolean localChanged = deck.getModifiedDate() > deck.cloudDate;

            // A deck transferred before (cloudDate set) whose file is gone and that has no local
            // change was deleted elsewhere and is removed here; a deck changed here falls through
            // and may be sent again.
            if (cloudFile == null && deck.cloudDate != 0 && !localChanged)
            {
                gone.add(deck);
                continue;
            }

            // A newer cloud file comes before sending: with a local change as well the deck is a
            // conflict, otherwise it is offered for download. exportOnly skips this test, so such
            // a deck may be sent instead.
            if (cloudFile != null && !exportOnly && cloudFile.modified > deck.cloudDate)
            {
                if (localChanged)
                    conflicts.add(deck);
                else
                    selected.add(deck);
            }
            else if (localChanged && (deck.isExported() || (cloudFile == null && prefs.isExportNewDecks())))
            {
                // Sent when the deck is set to export, or when it has no file yet and the
                // preference exports new decks.
                errorMsg = transfer.exportDeck(this, deck, "_Sync/", false, false, true, false, cloudFile);
                if (errorMsg != null)
                    return errorMsg;
                done.add(deck);
                log(appUtils.translate("Exported") + ": " + deck.getName());
            }
        }

        // Files that belong to no local deck: .sql files of other devices are offered as
        // databases, and deck files are offered as new decks when the preference allows and
        // exportOnly is off.
        for (CloudFile cloudFile : files)
        {
            if (known.contains(cloudFile))
                continue;
            // This device's own database file is skipped by name.
            if (cloudFile.name.endsWith(".sql") && !cloudFile.name.equals(databaseName()))
                pending.add(cloudFile);
            else if (!exportOnly && prefs.isAddNewDecks() && (cloudFile.name.endsWith(".txt") || cloudFile.name.endsWith(".xlsx") || cloudFile.isSpreadsheet))
                newFiles.add(cloudFile);
        }

        // Cloud dates come from a second listing so the fresh modified times are seen; if that
        // listing fails no date is set and its error is returned.
        if (done.size() != 0 && (errorMsg = listSyncFolder()) == null)
        {
            for (Deck2 deck : done)
            {
                CloudFile cloudFile = syncFile(deck);
                // The later of now and the file's modified time is kept: now 1000 and a file time
                // of 1005 store 1005, so the next run does not see the cloud file as newer.
                deck.setCloudDate(Math.max(appUtils.currentTimeSeconds(), cloudFile != null ? cloudFile.modified : 0));
            }
        }

        // Removal is posted to the handler's thread, and the deck list is told to refresh
        // afterwards.
        if (gone.size() != 0)
            appUtils.getHandler().post(new Runnable() { public void run()
            {
                for (Deck2 deck : gone)
                {
                    appSettings.removeDeck(deck, null);
                    log(appUtils.translate("Deleted") + ": " + deck.getName());
                }
                refreshDeckList("Refresh Deck List");
            }});

        // The database goes up as this device's copy when decks went up or were deleted here (closed, so the file is whole).
        if (errorMsg == null && prefs.isExportDatabase() && done.size() + deleted != 0)
        {
            appSettings.closeDatabase();
            errorMsg = uploadFile(appSettings.getRootPath() + "Flashcards.sql", "_Sync/" + databaseName(), null);
            // Reopened whatever the upload's outcome.
            appSettings.openDatabase();
            if (errorMsg == null)
                appSettings.syncMyDbExportDate = appUtils.currentTimeSeconds();
        }

        return errorMsg;
    }

    /**
     * This device's copy of the database in _Sync/; the copies of other devices are offered for download.
     */
    private static String databaseName()
    {
        // Named from the device model string, so a device finds its own copy by this name and
        // treats others as other devices'.
        return "Flashcards " + android.os.Build.MODEL + ".sql";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Lists _Sync/ into listings (its files, for syncFile). A missing folder is an empty one: the
     * first export creates it.
     */
    private String listSyncFolder()
    {
        // The empty pair is stored before listing, so syncFile finds an empty folder even when the
        // listing fails.
        ArrayList listing = new ArrayList();
        listing.add(new ArrayList());
        listing.add(new ArrayList());
        listings.put("_Sync/", listing);
        HttpResponse response = listEntries("_Sync/");

        if (response.error != null)
            return response.error.contains("404") || response.error.contains("not found") ? null : response.error;

        for (CloudFile cloudFile : (ArrayList<CloudFile>)response.files)
        {
            // Every entry gets the folder tag, but only files are kept; subfolders of _Sync/ are
            // ignored.
            cloudFile.folder = "_Sync/";
            if (!cloudFile.isFolder)
                ((ArrayList)listing.get(0)).add(cloudFile);
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// App server sync of the account's decks (service "Sync"); one run at a time
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static class DeckEntry
    {
        public String name;
        public int deckId;
        /**
         * The local deck of the same id, null for a deck that is only in the cloud.
         */
        public Deck2 localDeck;
        /**
         * Picked on "Decks to Sync"; startSync fetches only entries without a local deck that have
         * this set.
         */
        public boolean syncSelected;
        public boolean deleteSelected;
    }

    /**
     * Last server deck list: replaced whole by loadServerDecks, trimmed by deleteServerDecks, and
     * startSync links newly made local decks into its entries.
     */
    private static ArrayList serverDecks;
    /**
     * Non-null while a server sync runs; volatile so isSyncing and startSync on other threads see
     * the current value.
     */
    private static volatile Thread syncThread;
    /**
     * Read by the sync thread before each deck; volatile so cancel from another thread is seen.
     */
    private static volatile boolean cancelled;

    ///////////////////////////////////////////////////////////////////////////////////////////

    private static HashMap tokenParams()
    {
        // Every server request carries the account's sync token; startSync refuses to run when it
        // is null.
        HashMap params = new HashMap();
        params.put("Token", appSettings.cloudSyncToken);
        return params;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private static ArrayList<Deck2> localDecks()
    {
        return Deck2.getDecks(appSettings.getDeckRoot(), true, false, true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private static void broadcast(String message, boolean start, boolean done)
    {
        // Listeners for "SyncProgress" get the message and whether a run starts or is done;
        // refreshDeckList sends one with neither flag set.
        Intent intent = new Intent("SyncProgress");
        intent.putExtra("Msg", message);
        intent.putExtra("Start", start);
        intent.putExtra("Done", done);
        LocalBroadcastManager.getInstance(appSettings.getApplication()).sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The decks the account has on the server, as loadServerDecks last read them; null before.
     */
    public static ArrayList getServerDecks()
    {
        return serverDecks;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isSyncing()
    {
        return syncThread != null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public static void loadServerDecks(final ResultCallback callback)
    {
        AppUtils.sendRequest("GetServerDeckInfo", tokenParams(), "Sync", appUtils.getBaseUrl(), new ResultCallback()
        {
            public void onResult(Object error, Object reply)
            {
                // A reply without a DeckArray list keeps the previous serverDecks; the callback
                // still gets error, which is then null.
                ArrayList items = error == null ? appUtils.getMapList((HashMap)reply, "DeckArray") : null;

                if (items != null)
                {
                    ArrayList decks = new ArrayList();
                    ArrayList<Deck2> local = localDecks();

                    for (HashMap item : (ArrayList<HashMap>)items)
                    {
                        DeckEntry entry = new DeckEntry();
                        entry.deckId = appUtils.getMapInt(item, "DeckId");
                        entry.name = appUtils.getMapString(item, "Name");

                        // Linked by local deck id; if several local decks share the id, the last
                        // one wins.
                        for (Deck2 deck : local)
                            if (deck.getId() == entry.deckId)
                                entry.localDeck = deck;

                        decks.add(entry);
                    }
                    serverDecks = decks;
                }
                callback.onResult(error, null);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public static void deleteServerDecks(final ArrayList<Integer> deckIds, final ResultCallback callback)
    {
        HashMap params = tokenParams();
        params.put("DeckIdList", deckIds);

        AppUtils.sendRequest("DeleteDecks", params, "Sync", appUtils.getBaseUrl(), new ResultCallback()
        {
            public void onResult(Object error, Object reply)
            {
                // Runs backwards so removing an entry does not shift the ones still to check; only
                // done when the server accepted the delete.
                if (error == null && serverDecks != null)
                {
                    for (int a = serverDecks.size() - 1; a >= 0; a--)
                        if (deckIds.contains(((DeckEntry)serverDecks.get(a)).deckId))
                            serverDecks.remove(a);
                }
                callback.onResult(error, null);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sends each deck that has sync on, with the cards changed since they were last sent, and
     * asks for the cloud-only decks picked on "Decks to Sync". Progress goes out as "SyncProgress"
     * broadcasts and into SyncLog.
     */
    public static void startSync()
    {
        // A second call while a sync runs does nothing.
        if (syncThread != null)
            return;

        cancelled = false;
        final SyncState status = appSettings.getSyncStatus();
        // Status flags are reset before the thread starts; the update flags only gain true from
        // server replies.
        status.finished = false;
        status.updateAvailable = false;
        status.updateRequired = false;
        syncThread = new Thread(new Runnable() { public void run()
        {
            SyncLog.start("Sync started");
            broadcast(appUtils.translate("Syncing..."), true, false);
            String errorMsg = null;
            int sent = 0;

            // The checks run in order and the first failing one sets the error; decks are then not
            // gathered and the loop below does nothing.
            if (!appUtils.isOnline())
                errorMsg = "Internet not available.";
            else if (appUtils.isOnMobileData() && appSettings.getPreferences().isWifiOnly())
                errorMsg = "No Wi-Fi available.";
            else if (appSettings.cloudSyncToken == null)
                errorMsg = "Sync token missing.";

            ArrayList decks = new ArrayList();

            if (errorMsg == null)
            {
                for (Deck2 deck : localDecks())
                    if (deck.isSyncOn())
                        decks.add(deck);

                // Cloud-only decks join only when picked and not yet linked to a local deck.
                if (serverDecks != null)
                    for (DeckEntry entry : (ArrayList<DeckEntry>)serverDecks)
                        if (entry.localDeck == null && entry.syncSelected)
                            decks.add(entry);
            }

            int received = 0;

            for (Object item : decks)
            {
                // An error or cancel stops before the next deck; the deck under way finishes.
                if (errorMsg != null || cancelled)
                    break;

                HashMap params = tokenParams();
                params.put("Action", "SyncDeck");
                ArrayList cards = new ArrayList();
                ArrayList cloudIds = new ArrayList();
                Deck2 deck = item instanceof Deck2 ? (Deck2)item : null;

                if (deck != null)
                {
                    params.put("DeckId", deck.getCloudDeckId());
                    params.put("Name", deck.getName());

                    for (CardItem card : (ArrayList<CardItem>)deck.getCards())
                    {
                        // A card the cloud has not seen yet goes whole; its cloud id is its record id.
                        if (card.getRecordId() == 0)
                        {
                            // Both change groups are marked on a card with no record id yet.
                            card.getData().setGroup1Changed(true);
                            card.getData().setGroup2Changed(true);
                        }
                        else
                            cloudIds.add(card.getRecordId());
                        HashMap fields = card.getCloudFields();
                        // CloudID is 0 for a card the cloud does not know yet.
                        fields.put("CloudID", card.getRecordId());
                        // Only fields carrying HasGroup1 or HasGroup2 go into CardArray, while
                        // cloudIds lists every card that has a record id.
                        if (fields.containsKey("HasGroup1") || fields.containsKey("HasGroup2"))
                            cards.add(fields);
                    }
                }
                else
                {
                    params.put("DeckId", ((DeckEntry)item).deckId);
                    params.put("Name", ((DeckEntry)item).name);
                }

                params.put("CardArray", cards);
                params.put("CloudIdList", cloudIds);
                // The request is sent on this worker thread and waited for.
                HttpResponse response = appUtils.httpPost(appUtils.getBaseUrl() + "/api/Sync", appUtils.toJson(params));
                errorMsg = response.error;

                // A reply that is not JSON or lacks an Action key is a failure; otherwise a
                // non-null ErrorMsg in it becomes the error.
                if (errorMsg == null && (response.json == null || !response.json.containsKey("Action")))
                    errorMsg = "Invalid response from server.";
                if (errorMsg == null)
                    errorMsg = appUtils.getMapString(response.json, "ErrorMsg");

                if (errorMsg == null)
                {
                    // OR-ed in, so any deck's reply can raise the update flags for the whole run.
                    status.updateAvailable |= appUtils.getMapBool(response.json, "UpdateAvailable");
                    status.updateRequired |= appUtils.getMapBool(response.json, "UpdateRequired");
                    if (deck == null)
                    {
                        // A deck only in the cloud so far: it is made here and filled from the reply.
                        deck = new Deck2();
                        deck.setName((String)params.get("Name"));
                        deck.setSyncOn(true);
                        // The new deck is appended at the end of the deck list.
                        deck.setOrder(appSettings.getAllDecks().size());
                        appSettings.getAllDecks().add(deck);
                        ((DeckEntry)item).localDeck = deck;
                    }
                    // The server's DeckId is saved before cards are applied, so the next run sends
                    // it for this deck.
                    deck.setCloudDeckId(appUtils.getMapInt(response.json, "DeckId"));
                    deck.save();
                    received += applyCards(deck, cards, response.json);
                    SyncLog.add(String.format(Locale.US, "%s: %d %s", params.get("Name"), cards.size(), appUtils.translate("cards sent")));
                    sent += cards.size();
                }
            }

            // The deck list is refreshed once, after all decks.
            if (received != 0)
                refreshDeckList("Refresh Deck List");
            if (received != 0)
                SyncLog.add(String.format(Locale.US, "%d %s", received, appUtils.translate("cards received")));
            // The summary is the cancel note, or the counts when anything moved without error,
            // else null.
            SyncLog.finish(errorMsg, cancelled ? appUtils.translate("Sync cancelled") : errorMsg == null && sent + received != 0 ?
                           String.format(Locale.US, "%d %s, %d %s", sent, appUtils.translate("cards sent"), received, appUtils.translate("cards received")) : null, null);
            status.showLog = errorMsg != null;
            status.finished = true;
            // Cleared before the done broadcast, so a listener that starts a new sync on it is not
            // refused.
            syncThread = null;
            broadcast(null, false, true);
        }});
        syncThread.start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Takes a SyncDeck reply into the deck: the cloud ids given to the cards sent, the cards other
     * devices changed (by cloud id, new ones added) and the cards they deleted. The cards sent and
     * received count as unchanged afterwards. Returns the number of cards received.
     */
    private static int applyCards(Deck2 deck, ArrayList sent, HashMap reply)
    {
        // Cards are indexed by cloud id (the record id) and by local card id; cards without a
        // cloud id share key 0, so the last such card sits there.
        HashMap<Integer, CardItem> byCloudId = new HashMap<Integer, CardItem>();
        HashMap<Integer, CardItem> byId = new HashMap<Integer, CardItem>();
        for (CardItem card : (ArrayList<CardItem>)deck.getCards())
        {
            byCloudId.put(card.getRecordId(), card);
            byId.put(card.getCardId(), card);
        }
        ArrayList<CardItem> done = new ArrayList<CardItem>();
        // Each sent card is looked up by its CardID and queued so its changes are cleared below.
        for (HashMap fields : (ArrayList<HashMap>)sent)
            done.add(byId.get(appUtils.getMapInt(fields, "CardID")));
        // AssignedArray pairs give cloud ids to the cards sent; each id is stored on the card
        // through setTimesSeen.
        for (HashMap pair : (ArrayList<HashMap>)appUtils.getMapList(reply, "AssignedArray"))
            byId.get(appUtils.getMapInt(pair, "CardID")).getData().setTimesSeen(appUtils.getMapInt(pair, "CloudID"));

        ArrayList<HashMap> cards = appUtils.getMapList(reply, "CardArray");
        for (HashMap fields : cards)
        {
            int cloudId = appUtils.getMapInt(fields, "CloudID");
            String blobText = appUtils.getMapString(fields, "NumericBlob");
            byte[] blob = blobText == null ? null : appUtils.decodeBase64(blobText);
            CardItem card = byCloudId.get(cloudId);
            // An unknown cloud id makes a new card in the deck; a known one has its side text
            // replaced, its nine field texts cleared and its media notes and blob set.
            if (card == null)
            {
                card = new CardItem(deck, appUtils.getMapString(fields, "SideText"), appUtils.getMapString(fields, "MediaNotes"), blob);
                deck.insertCard(card, false);
            }
            else
            {
                card.getData().setSideText(appUtils.getMapString(fields, "SideText"));
                for (int i = 0; i < 9; i++)
                    card.setFieldText(i, null);
                card.updateFields(null, appUtils.getMapString(fields, "MediaNotes"), blob);
            }
            card.getData().setTimesSeen(cloudId);
            done.add(card);
        }
        for (CardItem card : done)
        {
            // Saved, changes cleared, then saved again so the cleared state is stored too.
            card.saveData();
            card.clearChanges();
            card.saveData();
        }
        // Deletions go by cloud id and ids with no card here are skipped; ids may arrive as any
        // Number type, hence intValue.
        for (Object cloudId : appUtils.getMapList(reply, "DeletedIdList"))
            if (byCloudId.get(((Number)cloudId).intValue()) != null)
                deck.removeCard(byCloudId.get(((Number)cloudId).intValue()), false);
        // Counts every card in the reply, new or updated.
        return cards.size();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A running sync stops after the deck it is sending.
     */
    public static void cancel()
    {
        cancelled = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Records the outcome of a sync run: an error raises the "SyncErrorCount" setting, success
     * (null) sets it back to 0.
     */
    public static void logSyncError(String error)
    {
        // Two failures then one success set it to 1, 2, then 0.
        appUtils.putPrefInt("SyncErrorCount", error == null ? 0 : appUtils.getPrefInt("SyncErrorCount") + 1);
        SyncLog.finish(error, null, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Tells the deck lists to rebuild, through a "SyncProgress" broadcast with the message.
     */
    public static void refreshDeckList(String message)
    {
        broadcast(message, false, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public static void uploadSentences(ArrayList decks, String service, HttpResponse response)
    {
        SyncUploader.uploadSentences(decks, service, response);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * One help video of the app server's list.
     */
    public static class VideoEntry
    {
        public int number;
        public String title;
        public String url;
    }

    /**
     * Loads the help video list from the app server; the callback gets (error, list of
     * VideoEntry) on the main thread.
     */
    public static void fetchVideos(final ResultCallback callback)
    {
        AppUtils.sendRequest("GetVideos", new HashMap(), "Help", appUtils.getBaseUrl(), new ResultCallback()
        {
            public void onResult(Object error, Object reply)
            {
                ArrayList videos = new ArrayList();
                ArrayList items = error == null ? appUtils.getMapList((HashMap)reply, "VideoArray") : null;

                if (items != null)
                {
                    for (HashMap item : (ArrayList<HashMap>)items)
                    {
                        VideoEntry entry = new VideoEntry();
                        entry.number = appUtils.getMapInt(item, "Number");
                        entry.title = appUtils.getMapString(item, "Title");
                        entry.url = appUtils.getMapString(item, "Url");
                        videos.add(entry);
                    }
                }
                // A reply with no error but no VideoArray is reported as invalid; the list is
                // empty whenever an error is passed.
                callback.onResult(error == null && items == null ? "Invalid response from server." : error, videos);
            }
        });
    }
}
