/*
 * Runs a settings screen for the app's display language and translator ID, in one of three modes
 * taken from the first screen argument: "Main", "LanguageSelect" or "LanguageConfirm". buildTable
 * draws the rows for the current mode. onRowClicked responds by launching another instance of this
 * activity in the next mode, opening an edit screen for the translator ID, or starting a download.
 * A downloaded language is written and loaded through TranslationStore before the activity
 * finishes. The current language and translator ID live in TranslationStore and are read again
 * every time the table is rebuilt, so a rebuild always reflects the store.
 */
package com.elrarix.flashcards.features.translate;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.features.translate.TranslationStore.Language;
import com.elrarix.flashcards.features.translate.TranslationStore.Translation;

import java.util.ArrayList;

import listener.ActionCallback;
import listener.ItemListener;
import callback.ResultCallback;
import listener.RowClickListener;


import table.MenuItem;
import table.TableDef;
import table.TableRow;

public class TranslateActivity extends BaseActivity {
    private static final AppUtils app = AppUtils.getInstance();
    private static final AppSettings appConfig = AppSettings.getInstance();
    /**
     * Selects the mode by exact string comparison in buildTable and onRowClicked; any other value
     * gives an empty table and clicks that do nothing.
     */
    private String screenName;
    /**
     * Used only in "LanguageConfirm" mode, where null stands for the built-in default language
     * rather than a missing argument.
     */
    private Language initialLanguage;

    private FooterView titleBar;
    private TableListView tableView;
    private ItemListener rowListener;

    /**
     * True on create so that the first build in "LanguageSelect" mode decides whether to fetch
     * from the server; it is cleared before the fetch so the callback's refreshTable draws the
     * list instead of fetching again.
     */
    private boolean needsLanguageCheck;
    /**
     * Set after opening the translator ID editor so that the "Main" table shows the edited ID when
     * this screen comes back.
     */
    private boolean refreshOnRestart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (createCancelled) return;
        // Arguments are read by position and cast without checks, so the caller must pass a String
        // first and a Language (or null) second; the list is cleared once both are read.
        screenName = (String)app.getArgs().get(0);
        initialLanguage = (TranslationStore.Language)app.getArgs().get(1);
        app.getArgs().clear();
        needsLanguageCheck = true;
        // Adapter that forwards the row-editor callbacks to this activity's methods; it is handed
        // to the editor opened for the translator ID row.
        rowListener = new ItemListener() {
            @Override
            public void applyValue(MenuItem row, String newValue, ScreenActivity activity) {
                TranslateActivity.this.onRowEdited(row, newValue, activity);
            }
            @Override
            public String validate(MenuItem row, String value) {
                return TranslateActivity.this.getRowText(row, value);
            }
            @Override
            public String getValue(MenuItem row) {
                return TranslateActivity.this.getRowValue(row);
            }
            @Override
            public ArrayList getOptions(MenuItem row) {
                return TranslateActivity.this.getRowChoices(row);
            }
            @Override
            public void openItem(MenuItem row, ScreenActivity activity) {
                TranslateActivity.this.onRowAction(row, activity);
            }
            @Override
            public void applyValueToDeck(MenuItem row, String newValue, Deck2 deck, Deck2 deck2, boolean shown) {
                TranslateActivity.this.onRowChanged(row, newValue, deck, deck2, shown);
            }
            @Override
            public String getAllDeckValue(MenuItem row) {
                return TranslateActivity.this.getRowNote(row);
            }
            @Override
            public String getDeckValue(MenuItem row, Deck2 deck1, Deck2 deck2) {
                return TranslateActivity.this.validateRow(row, deck1, deck2);
            }
        };

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // "LanguageConfirm" shows the chosen language's name, or "Default" when it is null; both
        // other modes share the "App Language" title.
        String titleIndent = (screenName.equals("LanguageConfirm") ? (initialLanguage == null ? "Default" : initialLanguage.getDisplayName()) : "App Language");

        titleBar = new FooterView(this, app.translate(titleIndent), true, 11, 8, new ActionCallback() {
            @Override
            public void onAction(int obj) {
                TranslateActivity.this.onTitleSelected(obj);
            }
        });
        layout.addView(titleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setTitle(titleBar.getTitle());

        tableView = new TableListView(this, buildTable(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean isChanged) {
                onRowClicked(row);
            }
        });
        layout.addView(tableView, app.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

        setLayout(layout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds only once per edit, then clears the flag so later restarts keep the existing
        // table.
        if (refreshOnRestart) {
            refreshTable();
            refreshOnRestart = false;
        }
    }

    private void onTitleSelected(int item) {

    }

    /**
     * Dispatches first on the screen mode, then on the clicked row's name or data.
     */
    private void onRowClicked(TableRow instance) {
        instance.getRowIndex();

        if (screenName.equals("Main")) {
            if (instance.getName().equals("Language")) {
                // The arguments are set before the launch so the new instance's onCreate can read
                // them.
                app.openScreen("LanguageSelect", null);
                app.launchActivity(this, TranslateActivity.class);
            }
            else if (instance.getName().equals("Translator ID")) {
                MenuItem item = new MenuItem("Translator ID", null, null, "Edit", 2, "Contact Dana to receive a Translator ID.\nAs a translator, you'll be able to upload your translations to our website and immediate see them in your version of the app.", null, null, false, 0, null);
                app.openScreen(item, 0, null, null, rowListener);
                app.launchActivity(this, ScreenActivity.class);
                refreshOnRestart = true;
            }
        }
        else if (screenName.equals("LanguageSelect")) {
            if (instance.getName().equals("Download Updates")) {
                downloadLanguage(TranslationStore.getCurrentLanguage(), false);
            }
            else if (instance.getData() != TranslationStore.getCurrentLanguage()) {
                refreshTable();
                app.openScreen("LanguageConfirm", instance.getData());
                app.launchActivity(this, TranslateActivity.class);
            }
        }
        else if (screenName.equals("LanguageConfirm")) {
            // Choosing the default needs no download: the language is cleared, the change is
            // flagged, and the screen closes.
            if (initialLanguage == null) {
                TranslationStore.setCurrentLanguage(null);
                app.setDataChanged(true);
                this.finish();
            }
            else if (TranslationStore.hasTranslationFile(initialLanguage.languageCode)) {
                TranslationStore.setCurrentLanguage(initialLanguage);
                TranslationStore.loadTranslations(initialLanguage.languageCode);
                if (TranslationStore.hasUpdates()) {
                    downloadLanguage(TranslationStore.getCurrentLanguage(), true);
                }
                else {
                    app.setDataChanged(true);
                    this.finish();
                }
            }
            else {
                // Without a local file, the download is not silent, so an error shows an alert and
                // the confirmation screen stays open for another try.
                downloadLanguage(initialLanguage, false);
            }
        }
    }

    /**
     * The progress indicator shown here is hidden first thing in the callback, whatever the
     * outcome. When silent is true, a failure closes the screen without an alert.
     */
    private void downloadLanguage(final Language language, final boolean silent) {
        app.showProgress(this);
        ResultCallback cb = new ResultCallback() {
            @Override
            public void onResult(Object errorObj, Object translations) {
                String error = (String) errorObj;
                ArrayList<Translation> translationArray = (ArrayList<Translation>) translations;
                app.hideProgress();
                // A reply with no error but a null or empty list is treated as a failure.
                if (error != null || translationArray == null || translationArray.size() == 0) {
                    if (!silent) {
                        app.showAlert("Error", error != null ? error : "No translations returned.", 1, null);
                    }
                    else {
                        app.setDataChanged(true);
                        TranslateActivity.this.finish();
                    }
                }
                else {
                    // Translators also get pending changes, so the newer of both dates is stored
                    long prodModDate = TranslationStore.getTranslatorId() == null ? language.prodModDate : language.pendModDate > language.prodModDate ? language.pendModDate : language.prodModDate;
                    // For example, prodModDate 100 and pendModDate 150 store 150 for a translator
                    // and 100 otherwise, so hasUpdates reports no update afterwards in either
                    // case.
                    TranslationStore.setCurrentLanguage(language);
                    // The file is saved and then reloaded, so the in-memory map and its stored
                    // date come from what was just written.
                    TranslationStore.saveTranslations(language.languageCode, translationArray, prodModDate);
                    TranslationStore.loadTranslations(language.languageCode);
                    app.setDataChanged(true);
                    TranslateActivity.this.finish();
                }
            }
        };
        TranslationStore.fetchTranslations(language.id, cb);
    }

    public void onRowAction(MenuItem row, ScreenActivity activity) {

    }

    public void onRowChanged(MenuItem row, String oldValue, Deck2 sourceDeck, Deck2 destDeck, boolean toInside) {

    }

    /**
     * Only the translator ID row is handled; edits to other rows are ignored.
     */
    public void onRowEdited(MenuItem row, String newValue, ScreenActivity activity) {
        if (row.getName().equals("Translator ID")) {
            // Null or empty text clears the ID, which is stored as null.
            TranslationStore.setTranslatorId(newValue == null || newValue.length() == 0 ? null : newValue);
            if (TranslationStore.getTranslatorId() != null) {
                // Zeroes the value under the same key that the language screen passes to
                // isDue.
                app.setLong("TranslateLangCheck", 0L);
            }
        }
    }

    public String getRowText(MenuItem instance, String text) {
        return null;
    }

    public String getRowValue(MenuItem instance) {
        // Supplies the editor's starting text; rows other than the translator ID have no value.
        if (instance.getName().equals("Translator ID")) {
            return TranslationStore.getTranslatorId();
        }
        return null;
    }

    public ArrayList getRowChoices(MenuItem instance) {
        return null;
    }

    public String getRowNote(MenuItem instance) {
        return null;
    }

    public String validateRow(MenuItem instance, Deck2 oldValue, Deck2 newValue) {
        return null;
    }

    /**
     * Returns a fresh definition on every call, which refreshTable installs in the list view.
     */
    private TableDef buildTable() {
        TableDef table = new TableDef();

        if (screenName.equals("Main")) {
            table.addText("", null);
            table.addRow(-1, 6, "Language", (TranslationStore.getCurrentLanguage() == null ? "Default" : TranslationStore.getCurrentLanguage().getDisplayName()), "", "", true, true, null);
            table.addText("", "These are translations provided by other users of Flashcards Deluxe.");
            table.addText("", null);
            table.addRow(-1, 6, "Translator ID", TranslationStore.getTranslatorId(), "", null, true, true, null);
            table.addText("", "If you would like to help translate the app into another language, contact Dana at dana@mail.example.");
        }
        else if (screenName.equals("LanguageSelect")) {
            // Translators check more often (30 versus 10*60 in the units isDue uses). The fetch is
            // skipped only when languages are already in memory and the check is not due.
            if (needsLanguageCheck) {
                double interval = (TranslationStore.getTranslatorId() == null ? 10*60 : 30);
                boolean needsCheck = app.isDue("TranslateLangCheck", interval);
                if (TranslationStore.languages.size() != 0 && !needsCheck) {
                    needsLanguageCheck = false;
                }
            }
            // While the fetch runs, this build returns an empty table; the callback rebuilds it on
            // success and also on error, so cached languages still appear.
            if (needsLanguageCheck) {
                needsLanguageCheck = false;
                app.showProgress(this);
                TranslationStore.fetchLanguages(new ResultCallback() {
                    @Override
                    public void onResult(Object errorObj, Object langs) {
                        String error = (String) errorObj;
                        ArrayList<Language> languageArray = (ArrayList<Language>) langs;
                        app.hideProgress();
                        if (error != null) {
                            app.showAlert("Error", error, 1, null);
                            TranslateActivity.this.refreshTable();
                        }
                        else {
                            // The shared list is refilled in place and written to disk.
                            TranslationStore.languages.clear();
                            TranslationStore.languages.addAll(languageArray);
                            TranslationStore.saveLanguages();
                            // The current language is re-pointed to the new object with the same
                            // code, because this screen matches the selected row by reference.
                            // applyLanguage neither persists nor flags a change.
                            if (TranslationStore.getCurrentLanguage() != null) {
                                Language curLang = TranslationStore.findLanguage(TranslationStore.getCurrentLanguage().languageCode);
                                if (curLang != null) {
                                    TranslationStore.applyLanguage(curLang);
                                }
                            }
                            TranslateActivity.this.refreshTable();
                        }
                    }
                });
            }
            else {
                // Falls back to the languages saved on disk when memory holds none.
                if (TranslationStore.languages.size() == 0) {
                    TranslationStore.loadLanguages();
                }
                if (TranslationStore.hasUpdates()) {
                    table.addText("", null);
                    table.addRow(table.getRows().size()-1, 3, "Download Updates", null, "", null, false, true, null);
                }
                table.addText("", null);
                // The "Default" row is checked when no language is set and carries null as its
                // data.
                table.addChoice(table.getRows().size()-1, 14, "Default", "", TranslationStore.getCurrentLanguage() == null, null);
                table.addText("", null);
                for (Language language : TranslationStore.languages) {
                    table.addChoice(table.getRows().size()-1, 14, language.getDisplayName(), "", (TranslationStore.getCurrentLanguage() == language), language);
                }
                // The "no updates" note appears only when a language is selected and hasUpdates is
                // false.
                if (TranslationStore.getCurrentLanguage() != null && !TranslationStore.hasUpdates()) {
                    table.addText("", "No updates available for selected language.");
                }
            }
        }
        else if (screenName.equals("LanguageConfirm")) {
            if (initialLanguage == null) {
                table.addText(String.format("%s: %s", app.translate("Language"), app.translate("Default")), null);
                table.addRow(table.getRows().size()-1, 3, "Apply", null, "", null, false, true, null);
            }
            else {
                table.addText(String.format("%s: %s", app.translate("Language"), initialLanguage.getDisplayName()), null);
                // The button label follows the same file check that onRowClicked uses to choose
                // between loading and downloading.
                table.addRow(table.getRows().size()-1, 3, (TranslationStore.hasTranslationFile(initialLanguage.languageCode) ? "Apply" : "Download and Apply"), null, "", null, false, true, initialLanguage);
                table.addText(String.format("\n%s:\n%s", app.translate("Translators"), initialLanguage.translators), null);
            }
        }

        return table;
    }

    private void refreshTable() {
        tableView.setTableDef(buildTable());
    }
}
