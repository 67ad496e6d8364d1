package app.card;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppContext;
import app.deck.DeckRepository;
import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;
import com.elrarix.flashcards.activity.ScreenActivity;
import data.HttpResponse;

/**
 * Sends decks out: as a text or Excel file (with its media folder) to a cloud drive or local
 * storage, to the app server (which answers with a deck code), to the shared library, by email,
 * and to Quizlet or Cram. The deck's text is DeckUtils' export format, which its import reads.
 */
public class CloudExporter
{
    private final AppUtils utils = AppUtils.getInstance();
    private final AppSettings settings = AppSettings.getInstance();

    ///////////////////////////////////////////////////////////////////////////////////////////

    private static boolean flag(HashMap params, String key)
    {
        return Boolean.TRUE.equals(params.get(key));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Runs one export on the calling thread; null on success, else the error. Keys: Deck,
     * ExportTo ("Dropbox", "Google", "OneDrive", "LocalStorage", "App Server", "Library"),
     * RelativeDir, WithStats, ExportMedia, ExportTTS, MediaOnly, Sync, Backup, ExcelFormat,
     * ExistingDoc, Encrypt, CloudDrive, ExportDeckCode, ExportID. An app server export puts the
     * deck code it got back under ExportDeckCode.
     */
    public String export(HashMap params)
    {
        Deck2 deck = (Deck2)params.get("Deck");
        String exportTo = (String)params.get("ExportTo");

        if (exportTo.equals("Library"))
            return uploadToLibrary(deck, params.get("ExportID") == null ? 0 : (Integer)params.get("ExportID"));

        String text = flag(params, "MediaOnly") ? null : DeckUtils.toExportText(deck, flag(params, "WithStats"));

        if (exportTo.equals("App Server"))
        {
            HashMap request = new HashMap();
            request.put("Action", "ExportDeck");
            request.put("DeckCode", params.get("ExportDeckCode"));
            request.put("Name", deck.getName());
            request.put("Description", deck.getDescription());
            request.put("Text", text);
            HttpResponse response = utils.httpPost(utils.getBaseUrl() + "/api/Deck", utils.toJson(request));
            if (response.error == null && (response.json == null || !response.json.containsKey("Action")))
                response.error = "Invalid response from server.";
            if (response.error == null)
                params.put("ExportDeckCode", utils.getMapString(response.json, "DeckCode"));
            return response.error;
        }

        SyncManager drive = exportTo.equals("LocalStorage") ? settings.getLocalStorage() : (SyncManager)params.get("CloudDrive");
        String dir = params.get("RelativeDir") == null ? "" : (String)params.get("RelativeDir");
        boolean excel = flag(params, "ExcelFormat");
        boolean encrypt = flag(params, "Encrypt");
        // Sync files are flat ("Spanish/Verbs" is "Spanish ~~ Verbs.txt"); Google names have no
        // extension.
        String name = flag(params, "Sync") ? drive.buildFileName(deck, drive.getMode() == 2 ? 3 : 2, excel ? "xlsx" : "txt").replace("/", " ~~ ") :
                      drive.buildFileName(deck, drive.getMode() == 2 ? 1 : 2, excel ? "xlsx" : "txt");
        if (encrypt && name.endsWith(".txt"))
            name = name.substring(0, name.length() - 4) + "__e.txt";

        String errorMsg = null;

        if (text != null)
        {
            errorMsg = drive.exportFile(text, dir + name, (app.cloud.CloudFile)params.get("ExistingDoc"), encrypt);
        }

        String mediaDir = deck.getMediaPath(false);

        if (errorMsg == null && (flag(params, "ExportMedia") || flag(params, "MediaOnly")) && mediaDir != null && new File(mediaDir).isDirectory())
        {
            ArrayList files = new ArrayList();
            for (String file : utils.listFiles(mediaDir))
                if (flag(params, "ExportTTS") || !file.startsWith("tts_"))
                    files.add(file);

            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            errorMsg = drive.importMediaFolder(files, dir + base + " Media/", mediaDir.endsWith("/") ? mediaDir : mediaDir + "/", false, encrypt).error;
        }

        return errorMsg;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shares the deck in the library through the library's own upload (over the shared deck of
     * that id, or as a new one for 0). That upload answers on the main thread; this one waits.
     */
    private String uploadToLibrary(Deck2 deck, int libraryId)
    {
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        app.deck.Deck edit = new app.deck.Deck();
        edit.name = deck.getName();
        edit.description = deck.getDescription();
        app.deck.Deck shared = null;

        if (libraryId != 0)
        {
            shared = new app.deck.Deck();
            shared.id = libraryId;
        }

        DeckRepository.getInstance().uploadDeck(deck, edit, shared, new AppContext.DialogCallback()
        {
            public void onResult(String message)
            {
                error[0] = message;
                done.countDown();
            }
        }, new AppContext.ProgressCallback()
        {
            public void onProgress(String text, float progress)
            {
                utils.setProgress((int)(progress * 100));
            }
        });

        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            return "Export canceled.";
        }
        return error[0];
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * export on a worker thread; the callback gets, on the main thread, a map with ErrorMsg,
     * ExportTo and ExportDeckCode.
     */
    public void exportAsync(final HashMap params, final ResultCallback callback)
    {
        new Thread(new Runnable() { public void run()
        {
            final HashMap result = new HashMap();
            result.put("ErrorMsg", export(params));
            result.put("ExportTo", params.get("ExportTo"));
            result.put("ExportDeckCode", params.get("ExportDeckCode"));
            utils.getHandler().post(new Runnable() { public void run() { callback.onResult(result, null); } });
        }}).start();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Writes each deck to a text (or Excel) file and opens an email with it attached; several
     * decks go in one .zip.
     */
    public void exportByEmail(ArrayList decks, boolean withStats, boolean excel, ScreenActivity activity)
    {
        String folder = settings.getDataPath() + "Temp/Email/";
        utils.deleteDir(folder);
        utils.makeDirs(folder);
        ArrayList<String> paths = new ArrayList<String>();

        for (Deck2 deck : (ArrayList<Deck2>)decks)
        {
            String path = folder + utils.cleanFileName(deck.getName()) + (excel ? ".xlsx" : ".txt");
            String text = DeckUtils.toExportText(deck, withStats);
            String errorMsg = excel ? new ExcelConverter().buildWorkbook(text, path) : utils.writeFile(utils.toBytes(text), path);
            if (errorMsg != null)
            {
                utils.showMessage("Export Error", errorMsg, 1, null);
                return;
            }
            paths.add(path);
        }

        String attachPath = paths.size() == 1 ? paths.get(0) : folder + "Flashcards.zip";

        if (paths.size() > 1)
        {
            try
            {
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(attachPath));
                for (String path : paths)
                {
                    zip.putNextEntry(new ZipEntry(utils.getFileName(path)));
                    zip.write(utils.readFile(path));
                    zip.closeEntry();
                }
                zip.close();
            }
            catch (IOException e)
            {
                utils.showMessage("Export Error", e.getLocalizedMessage(), 1, null);
                return;
            }
        }

        utils.sendEmail(paths.size() == 1 ? ((Deck2)decks.get(0)).getName() : utils.translate("Flashcards"), "", attachPath, activity);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private HashMap termParams(Deck2 deck)
    {
        // Side 1 of each card is the term and side 2 the definition.
        HashMap params = new HashMap();
        params.put("title", deck.getName());
        ArrayList terms = new ArrayList();
        ArrayList definitions = new ArrayList();
        for (CardItem card : deck.getCards())
        {
            terms.add(utils.safeString(card.getFieldValue(0)));
            definitions.add(utils.safeString(card.getFieldValue(1)));
        }
        params.put("terms", terms);
        params.put("definitions", definitions);
        return params;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a Quizlet set from the deck (setId 0) or replaces that set's terms; a new set's id
     * is kept as the deck's Quizlet id. Null on success, else the error.
     */
    public String uploadToQuizlet(Deck2 deck, int setId)
    {
        HashMap params = termParams(deck);
        params.put("visibility", settings.getPreferences().getQuizletPrivate() ? "only_me" : "public");
        params.put("lang_terms", "en");
        params.put("lang_definitions", "en");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + settings.quizletTokenString);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        HttpResponse response = utils.httpRequest(setId == 0 ? "POST" : "PUT", "https://api.quizlet.com/2.0/sets" + (setId == 0 ? "" : "/" + setId),
                utils.toBytes(utils.encodeParams(params)), headers);
        if (response.error == null && setId == 0)
            deck.setQuizletId(utils.getMapInt(response.json, "set_id"));
        return response.error != null && response.json != null && response.json.get("error_description") != null ?
                utils.asString(response.json.get("error_description")) : response.error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The same for a Cram set: created (setId 0) or replaced, a new set's id kept as the deck's
     * Cram id.
     */
    public String uploadToCram(Deck2 deck, int setId)
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + settings.feTokenString);
        headers.put("Content-Type", "application/json; charset=utf-8");
        HttpResponse response = utils.httpRequest(setId == 0 ? "POST" : "PUT", "https://api.cram.com/v2/sets" + (setId == 0 ? "" : "/" + setId),
                utils.toBytes(utils.toJson(termParams(deck))), headers);
        if (response.error == null && setId == 0)
            deck.setCramId(utils.getMapInt(response.json, "set_id"));
        return response.error;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Every deck's text with its statistics, one after another: the card data sent with a
     * student's stats report.
     */
    public String exportPayload()
    {
        StringBuilder text = new StringBuilder();
        for (Deck2 deck : Deck2.listDecks(settings.getAllDecks(), true, false, true))
            text.append(DeckUtils.toExportText(deck, true));
        return text.toString();
    }
}
