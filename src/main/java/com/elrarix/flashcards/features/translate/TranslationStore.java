/*
 * Holds the app's translation state in static fields and saves it to storage. The list of offered
 * languages goes to Translations/Languages.txt, each language's English-to-translated pairs go to
 * a file named by its code, and the current language code and translator ID go to settings. The
 * static initializer restores the saved language when the class loads, dropping it if its list
 * entry is missing or its translation file is empty. fetchLanguages and fetchTranslations post
 * requests to the server and convert the reply map through TranslationPayload into lists for the
 * caller's callback. Update detection compares the dates in the language list with the mod-date
 * line stored in the loaded translation file.
 */
package com.elrarix.flashcards.features.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import callback.ResultCallback;
import app.settings.AppFacade;
import app.settings.AppUtils;

public abstract class TranslationStore {
    /**
     * Comes from the "mod-date" line of the loaded translation file; it is 0 when no file or no
     * such line was read.
     */
    private static long translationsModDate = 0;
    private static Language currentLanguage;
    private static AppFacade settings = AppFacade.getInstance();
    public static ArrayList<Language> languages = new ArrayList();
    public static HashMap<String, String> translations = new HashMap();
    /**
     * Set by every call to setCurrentLanguage, even when the language is unchanged, and never
     * cleared in this class.
     */
    public static boolean changed = false;
    private static String translatorId = null;

    static {
        currentLanguage = null;
        String languageCode = settings.utils.getSetting("CurLanguageCode");
        if (languageCode != null) {
            loadLanguages();
            for (Language language : languages) {
                if (language.languageCode.equals(languageCode)) {
                    currentLanguage = language;
                    break;
                }
            }
            if (currentLanguage != null) {
                loadTranslations(currentLanguage.languageCode);
                // A language whose file is missing or has no entries is treated as unselected, and
                // its saved code is erased.
                if (translations.size() == 0) {
                    currentLanguage = null;
                    saveCurrentLanguage(null);
                }
            }
            else {
                saveCurrentLanguage(null);
            }
        }

        translatorId = settings.utils.getSetting("TranslatorId");
    }

    public static Language getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Example: prodModDate 200 with a stored date of 150 returns true. pendModDate counts only
     * when a translator ID is set; with no current language the result is always false.
     */
    public static boolean hasUpdates() {
        if (currentLanguage != null) {
            if (currentLanguage.prodModDate > translationsModDate ||
                    (translatorId != null && currentLanguage.pendModDate > translationsModDate))
                return true;
        }
        return false;
    }

    public static Language findLanguage(String languageCode) {
        for (Language lang : languages) {
            if (lang.languageCode.equals(languageCode))
                return lang;
        }
        return null;
    }

    /**
     * Lines are separated by CRLF and fields by tabs. Lines with fewer than nine fields, such as a
     * trailing empty line, are skipped. The list is cleared even when the file cannot be read,
     * leaving it empty.
     */
    public static void loadLanguages() {
        String langPath = settings.appSettings.getDataPath() + "Translations/" + "Languages.txt";
        String content = settings.utils.readTextFile(langPath, false);
        languages.clear();

        if (content != null) {
            String[] langLines = content.split("\r\n", -1);
            for (String line : langLines) {
                String[] fields = line.split("\t", -1);
                if (fields.length >= 9) {
                    Language language = new Language();
                    language.id = settings.utils.parseInt(fields[0]);
                    language.language = fields[1];
                    language.languageLocal = fields[2];
                    language.languageCode = fields[3];
                    language.translators = fields[4];
                    language.active = (settings.utils.parseInt(fields[5]) == 1);
                    language.partial = (settings.utils.parseInt(fields[6]) == 1);
                    language.prodModDate = settings.utils.getLong(fields[7]);
                    language.pendModDate = settings.utils.getLong(fields[8]);
                    languages.add(language);
                }
            }
        }
    }

    /**
     * Each line holds a key, a tab and a value; the "mod-date" key sets the stored date. For other
     * lines, a literal backslash-n in either field becomes a newline. Clearing first means a
     * missing file leaves an empty map and a date of 0.
     */
    public static void loadTranslations(String languageCode) {
        translations.clear();
        translationsModDate = 0;
        String path = settings.appSettings.getDataPath() + String.format(Locale.US, "Translations/%s.txt", languageCode);
        String content = settings.utils.readTextFile(path, false);

        if (content != null) {
            String[] lines = content.split("\r\n", -1);
            for (String line : lines) {
                String[] fields = line.split("\t", -1);
                if (fields.length >= 2) {
                    if (fields[0].equals("mod-date")) {
                        translationsModDate = settings.utils.getLong(fields[1]);
                    }
                    else {
                        translations.put(fields[0].replace("\\n", "\n"), fields[1].replace("\\n", "\n"));
                    }
                }
            }
        }
    }

    private static void saveCurrentLanguage(String languageCode) {
        settings.utils.setSetting("CurLanguageCode", languageCode);
    }

    public static void saveLanguages() {
        String dirPath = settings.appSettings.getDataPath() + "Translations/";
        String langPath = dirPath + "Languages.txt";
        ArrayList fieldList = new ArrayList();
        for (Language language : languages) {
            // The field order matches what loadLanguages reads, with booleans written as 1 or 0.
            String line = String.format(Locale.US, "%d\t%s\t%s\t%s\t%s\t%d\t%d\t%d\t%d", language.id, language.language,
                    language.languageLocal, language.languageCode, language.translators, (language.active ? 1 : 0),
                    (language.partial ? 1 : 0), language.prodModDate, language.pendModDate);
            fieldList.add(line);
        }
        String fieldData = settings.utils.join(fieldList, "\r\n");

        // The Translations directory is created on the first save.
        if (!settings.utils.fileExists(dirPath))
            settings.utils.makeDir(dirPath);
        byte[] bytes = settings.utils.toBytes(fieldData);
        settings.utils.writeBytes(bytes, langPath);
    }

    public static void saveTranslations(String languageCode, ArrayList<Translation> translationArray, long modDate) {
        String dirPath = settings.appSettings.getDataPath() + "Translations/";
        String trPath = dirPath + languageCode + ".txt";
        ArrayList fieldList = new ArrayList();

        // The date is always the first line, for example "mod-date", a tab and 150, followed by
        // one English and translation pair per line.
        String line = String.format(Locale.US, "%s\t%s", "mod-date", modDate);
        fieldList.add(line);

        for (Translation translation : translationArray) {
            line = String.format(Locale.US, "%s\t%s", translation.english, translation.translation);
            fieldList.add(line);
        }

        String fieldData = settings.utils.join(fieldList, "\r\n");

        if (!settings.utils.fileExists(dirPath))
            settings.utils.makeDir(dirPath);
        byte[] bytes = settings.utils.toBytes(fieldData);
        settings.utils.writeBytes(bytes, trPath);
    }

    /**
     * Passing the same reference only flags the change. Otherwise the new language's code is
     * saved, or cleared when null.
     */
    public static void setCurrentLanguage(Language language) {
        if (currentLanguage == language) {
            changed = true;
            return;
        }
        currentLanguage = language;
        changed = true;
        saveCurrentLanguage(language == null ? null : language.languageCode);
    }

    /**
     * Swaps the in-memory reference without saving it or setting changed, for replacing the
     * current language with an equal object after the list is reloaded.
     */
    public static void applyLanguage(Language language) {
        currentLanguage = language;
    }

    /**
     * Null and "" count as equal, so a call that changes nothing writes nothing to settings.
     */
    public static void setTranslatorId(String code) {
        String curValue = (translatorId == null ? "" : translatorId);
        String newValue = (code == null ? "" : code);
        if (curValue.equals(newValue))
            return;
        translatorId = code;
        settings.utils.setSetting("TranslatorId", code);
    }

    /**
     * Sends the translator ID when set and LanguageId 0. An error string is passed through
     * unchanged; on success the callback gets the reply's language list, which is null if the
     * reply has none.
     */
    public static void fetchLanguages(final ResultCallback cb) {
        TranslationPayload payload = new TranslationPayload();
        payload.translatorId = translatorId;
        HashMap params = payload.toMap();
        ResultCallback resultCb = new ResultCallback() {
            @Override
            public void onResult(Object errObj, Object dictObj) {
                String error = (String) errObj;
                HashMap dict = (HashMap) dictObj;
                if (error != null)
                    cb.onResult(error, null);
                else {
                    TranslationPayload payload = TranslationPayload.fromMap(dict);
                    cb.onResult(null, payload.languageArray);
                }
            }
        };
        AppUtils.postRequest("GetLanguages", params, "Translate", getServerUrl(), resultCb);
    }

    /**
     * Same flow as fetchLanguages, but requests one language by its numeric id and returns its
     * translation list.
     */
    public static void fetchTranslations(int languageId, final ResultCallback cb) {
        TranslationPayload payload = new TranslationPayload();
        payload.translatorId = translatorId;
        payload.languageId = languageId;
        HashMap params = payload.toMap();
        ResultCallback resultCb = new ResultCallback() {
            @Override
            public void onResult(Object errObj, Object dictObj) {
                String error = (String) errObj;
                HashMap dict = (HashMap) dictObj;
                if (error != null)
                    cb.onResult(error, null);
                else {
                    TranslationPayload payload = TranslationPayload.fromMap(dict);
                    cb.onResult(null, payload.translationArray);
                }
            }
        };
        AppUtils.postRequest("GetTranslations", params, "Translate", getServerUrl(), resultCb);
    }

    public static String getServerUrl() {
        String path = "https://service.example";
        return path;
    }

    /**
     * Checks only that the file exists, not that it has any entries.
     */
    public static boolean hasTranslationFile(String languageCode) {
        String path = settings.appSettings.getDataPath() + String.format(Locale.US, "Translations/%s.txt", languageCode);
        return settings.utils.fileExists(path);
    }

    public static String getTranslatorId() {
        return translatorId;
    }

    /**
     * Request and reply body. toMap leaves out null strings and always includes LanguageId, while
     * the two lists are filled only when reading a reply.
     */
    public static class TranslationPayload {
        public int languageId;
        public String action;
        public String translatorId;
        ArrayList<Language> languageArray;
        ArrayList<Translation> translationArray;

        /**
         * Missing "LanguageArray" or "TranslationArray" keys leave the matching field null.
         */
        public static TranslationPayload fromMap(HashMap dict) {
            TranslationPayload payload = new TranslationPayload();
            payload.translatorId = settings.getString(dict, "TranslatorId");
            payload.action = settings.getString(dict, "Action");
            payload.languageId = settings.getInt(dict, "LanguageId");
            ArrayList langArray = settings.getList(dict, "LanguageArray");
            if (langArray != null) {
                payload.languageArray = new ArrayList();
                for (Object langObj : langArray) {
                    HashMap langDict = (HashMap) langObj;
                    payload.languageArray.add(Language.fromMap(langDict));
                }
            }
            ArrayList trArray = settings.getList(dict, "TranslationArray");
            if (trArray != null) {
                payload.translationArray = new ArrayList();
                for (Object trObj : trArray) {
                    HashMap trDict = (HashMap) trObj;
                    payload.translationArray.add(Translation.fromMap(trDict));
                }
            }
            return payload;
        }

        public HashMap toMap() {
            HashMap dict = new HashMap();
            if (translatorId != null)
                dict.put("TranslatorId", translatorId);
            if (action != null)
                dict.put("Action", action);
            dict.put("LanguageId", languageId);
            return dict;
        }
    }

    /**
     * One pair of source English text and its translation, as stored one per line in a language
     * file.
     */
    public static class Translation {
        public String english;
        public String translation;

        public static Translation fromMap(HashMap dict) {
            Translation translation = new Translation();
            translation.english = settings.getString(dict, "English");
            translation.translation = settings.getString(dict, "Translation");
            return translation;
        }
    }

    /**
     * Filled either from a server reply map or from a line of Languages.txt. The two dates are
     * compared in hasUpdates against the stored file date, with pendModDate used only for
     * translators.
     */
    public static class Language {
        public int id;
        public String language;
        public String languageLocal;
        public String languageCode;
        public String translators;
        public boolean active;
        public boolean partial;
        public long prodModDate;
        public long pendModDate;

        public static Language fromMap(HashMap<String, Object> map) {
            Language language = new Language();
            language.id = settings.getInt(map, "Id");
            language.language = settings.getString(map, "Language");
            language.languageLocal = settings.getString(map, "LanguageLocal");
            language.languageCode = settings.getString(map, "LanguageCode");
            language.translators = settings.getString(map, "Translators");
            language.active = settings.getBoolean(map, "Active");
            language.partial = settings.getBoolean(map, "Partial");
            language.prodModDate = settings.getLong(map, "ProdModLongDate");
            language.pendModDate = settings.getLong(map, "PendModLongDate");
            return language;
        }

        /**
         * Joins the English name and the local name, for example "Spanish / Español".
         */
        public String getDisplayName() {
            return language + " / " + languageLocal;
        }
    }
}
