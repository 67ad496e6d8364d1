/*
 * One activity class serves several text-to-speech screens, chosen by a mode string passed in
 * through util.getArgs. The modes are the deck's main TTS page, an engine picker, Android, Polly
 * and iSpeech voice lists, and a page for deleting generated TTS files. buildTable turns the
 * current mode into a TableDef, and onRowClick handles taps for that same mode. A tap either
 * writes voice type, id, extra or speed into the deck config for voiceIndex, or opens another
 * instance of this activity in a deeper mode. Slow work runs on new threads and reports back
 * through app.sync's handler, which refreshes the table. Sample audio goes through a single
 * MediaPlayer field that each new playback replaces and onDestroy releases.
 */
package com.elrarix.flashcards.features.tts;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.HelpActivity;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import listener.ItemListener;
import callback.ResultCallback;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;

public class TtsActivity extends BaseActivity {
    /**
     * Package-visible so the download tasks in this package can reach app.sync's handler when a
     * sample is ready.
     */
    static AppFacade app = AppFacade.getInstance();
    private static final AppUtils util = AppUtils.getInstance();
    private static final AppSettings data = AppSettings.getInstance();

    /**
     * Chooses which screen this instance shows. It is read from the launch arguments in onCreate
     * and tested in buildTable, onRowClick and the title logic.
     */
    private String screenMode;
    private Deck2 deck;
    /**
     * Deck side whose voice or speed is being edited. It indexes both the voice setters and the
     * speeds array.
     */
    private int voiceIndex;
    /**
     * Voice group picked on the previous screen. The VoiceSelectAndroid2 and VoiceSelectPolly2
     * modes read its title, voices, locale and sampleText.
     */
    private TtsHelper.VoiceItem voiceItem;
    private TableListView table;
    private FooterView titleBar;
    private ItemListener itemListener;

    private MediaPlayer player;

    /**
     * Name of the newest sample that had to be downloaded. A download task plays its file only
     * while this still equals its own name, so only the last request is heard.
     */
    public String sampleFileName;
    /**
     * True while the Android voice-data poll runs. pollDownloadStatus stops as soon as it is
     * false, which both a finished download and onPause cause.
     */
    private boolean downloading;

    /**
     * Registers the options screen in the shared screen map. The containsKey guard turns repeat
     * calls, from the static block and from every onCreate, into no-ops.
     */
    private static void initOptions() {
        HashMap items = data.getScreenDefs();

        if (items.containsKey("TTS Options New")) return;

        ScreenDef option = new ScreenDef("TTS Options New", "TTS Options", "Help: Text to Speech (TTS)", "Modal Done", null);
        items.put(option.getName(), option);

        option.addSection("", null);
        option.addSetting(-1, "TTS Alternate Text", "Alternative TTS Text", "Value 1", "List Current Deck");
        option.addSetting(-1, "TTS Ignore Text in Paren", "Ignore Text in  (  )", "Value 1", "List Current Deck");
        option.addSection("Android Engine Only", "Custom HTML available:\n<pause 1.0>\n<pause-twospace 1.0>\n<pause-period 1.0>\n<pause-newline 1.0>");
        // The three pause settings share one layout: 4 is passed as the length argument, and the
        // hint reads the localized "In Seconds" followed by the range 0.0 - 60.0.
        option.addNumberSetting(-1, "TTS Pause TwoSpace", "Pause after Two Spaces", "Value 1",
                "Edit Current Deck", 4, util.localize("In Seconds") + "\n0.0 - 60.0", null, null, false, 0, null);
        option.addNumberSetting(-1, "TTS Pause Period", "Pause after Period", "Value 1", "Edit Current Deck",
                4, util.localize("In Seconds") + "\n0.0 - 60.0", null, null, false, 0, null);
        option.addNumberSetting(-1, "TTS Pause Newline", "Pause after New Line", "Value 1", "Edit Current Deck",
                4, util.localize("In Seconds") + "\n0.0 - 60.0", null, null, false, 0, null);
    }

    static {
        initOptions();
    }

    /**
     * Uses a specific Voice when one is given, otherwise falls back to the locale. QUEUE_FLUSH
     * drops any speech still queued, so a new tap cuts off the previous sample.
     */
    private void speakText(TextToSpeech tts, Voice voice, Locale locale, String text) {
        if (voice != null) {
            tts.setVoice(voice);
        }
        else {
            tts.setLanguage(locale);
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Title-bar action 1 opens the options screen that initOptions registered, for the
     * controller's current deck. Action 10 opens the TTS help page, and any other action is
     * ignored.
     */
    private void onTitleButton(int button) {
        if (button == 1) {
            ScreenDef def = (ScreenDef) app.controller.getScreenDefs().get("TTS Options New");
            util.openScreen(this, ScreenActivity.class, def, app.controller.getCurrentDeck());
        }
        else if (button == 10) {
            util.openScreen(this, HelpActivity.class, "Text to Speech (TTS)");
        }
    }

    // Checks once a second whether the Android voice data has finished downloading.
    private void pollDownloadStatus() {
        util.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the flag is false the chain ends here without rescheduling. This happens
                // after onPause, or after a previous tick already saw the download finish.
                if (!downloading) return;

                TtsHelper.updateStatus(voiceItem);
                // Download state is read only from the first voice in the group, after
                // TtsHelper.updateStatus has refreshed it. This matches how VoiceSelectAndroid2
                // decides between listing voices and showing Download.
                TtsHelper.PollyVoiceItem pollyItem = (TtsHelper.PollyVoiceItem) voiceItem.voices.get(0);
                if (pollyItem.downloaded) {
                    downloading = false;
                    refreshTable();
                }
                else {
                    pollDownloadStatus();
                }
            }
        }, 1000);
    }

    /**
     * Builds the rows for the current screenMode. A mode not listed here yields an empty TableDef.
     */
    private TableDef buildTable() {
        TableDef def = new TableDef();

        if (screenMode.equals("Main")) {
            int num = deck.getSideCount();
            boolean voiceMissing = false;
            boolean hasFile = false;

            // Scans every card to decide which Main-page buttons are enabled. voiceMissing is set
            // when a side needs a voice, has a non-null field, and has either no sound or a tts_
            // sound whose file is absent. hasFile is set when any tts_ file exists. Example: voice
            // type 90, sound null and field "cat" sets voiceMissing.
            for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
                String name = card.getDeck().getFullName(false);
                for (int side = 0; side < num; side ++) {
                    int voiceType = deck.getConfig().getVoiceTypes()[side];
                    String media = card.getSoundName(side);
                    // Voice types 1 through 98 count as needing a downloaded file. 0 (no voice)
                    // and 99 (the type stored for Android voices) do not.
                    boolean needsVoice = voiceType > 0 && voiceType < 99;
                    boolean needsMedia = media != null && media.startsWith("tts_");
                    // The file is looked up as the card's deck full name followed by the sound
                    // name, and only for sounds starting with tts_.
                    boolean foundMedia = needsMedia && util.fileExists(name + media);
                    if (needsVoice && (media == null || (needsMedia && !foundMedia)) && card.getFieldValue(side) != null) voiceMissing = true;
                    if (foundMedia) hasFile = true;
                }
                // Both flags only ever turn true, so once both are set the rest of the deck cannot
                // change the result.
                if (hasFile && voiceMissing) break;
            }

            def.addSection("TTS Voice", null, true);
            for (int side = 0; side < num; side++) {
                // The row data carries the side index, which onRowClick forwards as the voiceIndex
                // of the next screen.
                def.addRow(-1, 6, "Voice " + (side+1), TtsHelper.getVoiceName(deck, side), "", null, true, true, side);
            }

            def.addSection("", null, false);
            def.addButtonRow(-1, 3, "Download Sound", "", false, true, null).setEnabled(voiceMissing);

            def.addSection("TTS Speed", null, true);
            for (int side = 0; side < num; side++) {
                def.addRow(-1, 6, "Voice " + (side+1) + " Speed", TtsHelper.getVoiceSpeed(deck, side), "", null, true, true, side);
            }
            def.addSection("", null, false);
            def.addButtonRow(-1, 0, "Delete Existing TTS Files", "", true, true, null).setEnabled(hasFile);

            def.addSection("Sample Text", null, true);
            for (int i = 0; i < num; i++) {
                // Sample text comes from the first card's field for each side. With no cards it is
                // null, and the row is capped at 100 characters.
                String text = deck.getCardCount() > 0 ? ((CardItem) deck.getCardList().get(0)).getFieldText(i) : null;
                TableRow row = def.addRow(-1, 7, "Text " + (i+1), text, "", null, false, true, null);
                row.maxLength = 100;
            }
        }

        else if (screenMode.equals("VoiceSelectMain")) {
            def.addSection("Current Voice", null, true);
            String label = TtsHelper.getVoiceLabel(deck, voiceIndex);
            def.addButtonRow(-1, 1, label == null ? util.localize("None") : label, null, false, false, null);
            // A None row appears only when a voice is set. It is built with type 3, the type that
            // onRowClick treats as clearing the voice.
            if (label != null) {
                def.addButtonRow(-1, 3, "None", "", false, true, null);
            }

            def.addSection("TTS Engines", "* requires mp3 download", true);
            def.addButtonRow(-1, 0, "Android", "", true, true, null);
            def.addButtonRow(-1, 0, "Amazon Polly", util.localize("Amazon Polly") + " *", true, true, null);
        }

        else if (screenMode.equals("VoiceSelectAndroid")) {
            // With the old UI each voice is a check row that is selected directly. With the new UI
            // each group is a button that opens VoiceSelectAndroid2.
            boolean useNewTtsUi = TtsHelper.newAndroidUi;
            String selVoice = TtsHelper.getSelectedVoice(deck, voiceIndex);
            for (TtsHelper.VoiceGroup preset : (ArrayList<TtsHelper.VoiceGroup>) TtsHelper.voiceGroups) {
                if (!preset.enabled) continue;
                def.addSection(preset.title, null, true);
                for (TtsHelper.VoiceItem item : (ArrayList<TtsHelper.VoiceItem>) preset.items) {
                    if (!useNewTtsUi) {
                        def.addCheckRow(-1, 17, item.title, null, item.getId().equals(selVoice), item);
                    }
                    else {
                        def.addButtonRow(-1, 0, item.title, null, true, true, item);
                    }
                }
            }
            def.addHeader(null, "");
        }

        else if (screenMode.equals("VoiceSelectAndroid2")) {
            String selVoice = TtsHelper.getSelectedVoice(deck, voiceIndex);
            // Until the group's first voice reports downloaded, the screen offers only a Download
            // row. Afterwards it shows a Default row plus one row per voice.
            TtsHelper.PollyVoiceItem first = (TtsHelper.PollyVoiceItem) voiceItem.voices.get(0);
            boolean downloaded = first.downloaded;
            if (downloaded) {
                def.addHeader(voiceItem.title, null);
                // The Default row carries null data, which onRowClick maps to the group's own id.
                // The per-voice rows are added only when the group has more than one voice.
                def.addOptionRow(-1, 14, "Default", null, "", null, 0, false, false, voiceItem.getId().equals(selVoice), downloaded, !downloaded, false, null);
                if (voiceItem.voices.size() > 1) {
                    for (TtsHelper.PollyVoiceItem item : (ArrayList<TtsHelper.PollyVoiceItem>) voiceItem.voices) {
                        def.addOptionRow(-1, 14, item.label, null, null, null, 0, false, false, item.getId().equals(selVoice), downloaded, !downloaded, false, item);
                    }
                }
            }
            else {
                def.addHeader(voiceItem.title, null);
                def.addButtonRow(-1, 3, "Download", "", false, true, null);
            }
            def.addHeader(null, "");
        }

        else if (screenMode.equals("VoiceSelectPolly")) {
            ArrayList items = TtsHelper.getPollyVoices();
            def.addSection("", null, false);
            for (TtsHelper.VoiceItem item : (ArrayList<TtsHelper.VoiceItem>) items) {
                def.addButtonRow(-1, 0, item.title, null, true, true, item);
            }
            def.addHeader(null, "");
        }

        else if (screenMode.equals("VoiceSelectPolly2")) {
            String selVoice = TtsHelper.getSelectedVoice(deck, voiceIndex);
            def.addSection(voiceItem.title, null, false);
            for (TtsHelper.PollyVoiceItem preset : (ArrayList<TtsHelper.PollyVoiceItem>) voiceItem.voices) {
                // The check mark compares getKey(), which is the value onRowClick stores as the
                // voice extra for Polly.
                def.addCheckRow(-1, 14, preset.label, null, preset.getKey().equals(selVoice), preset);
            }
            def.addHeader(null, "");
        }

        else if (screenMode.equals("VoiceSelectISpeech")) {
            String selVoice = TtsHelper.getSelectedVoice(deck, voiceIndex);
            ArrayList presets = TtsHelper.getISpeechVoices();
            def.addSection("", null, false);
            for (TtsHelper.VoiceItem item : (ArrayList<TtsHelper.VoiceItem>) presets) {
                def.addCheckRow(-1, 14, item.title, null, item.getKey().equals(selVoice), item);
            }
            def.addHeader(null, "");
        }

        else if (screenMode.equals("Delete")) {
            // Shows a section only for sides with at least one tts_ sound whose path resolves.
            // Each section's delete row carries the side index as data.
            int num = deck.getSideCount();
            for (int side = 0; side < num; side++) {
                boolean hasFile = false;
                for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
                    String media = card.getSoundName(side);
                    if (media != null && media.startsWith("tts_") && card.getSoundPath(side, true) != null) hasFile = true;
                    if (hasFile) break;
                }

                if (!hasFile) continue;

                def.addSection("Voice " + (side+1), null, true);
                String label = TtsHelper.getVoiceLabel(deck, side);
                if (label == null) label = util.localize("None");
                def.addButtonRow(-1, 1, label, null, false, false, null);
                def.addButtonRow(-1, 3, "Delete Existing TTS Files", "", false, true, side);
            }
        }

        return def;
    }

    private void onRowClick(TableRow row) {
        int rowType = row.getType();
        int option = row.getOption();

        if (screenMode.equals("Main")) {
            // The "Voice N" rows open voice selection for the side stored in the row's data.
            if (row.getKey().matches("Voice \\d")) {
                util.openOptionScreen(this, TtsActivity.class, "VoiceSelectMain", deck, row.getData(), null);
            }
            else if (row.getKey().endsWith("Speed")) {
                // Opens a list screen named "Speed N" with a 1-based side, so side 0 gives "Speed
                // 1". setScreenValue and getScreenValueText read the side back from the name's
                // last character.
                int side = (int) row.getData();
                MenuItem item = new MenuItem("Speed " + (side+1), "Voice " + (side+1) + " Speed", null, "List", 0, null, null, null, false, 0, null);
                util.openOptionScreen(this, ScreenActivity.class, item, 0, null, null, itemListener);
            }
            else if (row.getKey().equals("Download Sound")) {
                if (!util.isOnline()) {
                    util.showMessage(null, "No internet connection.", 1, null);
                    return;
                }
                // Voice types below 90 and 91 belong to the retired iSpeech engine.
                boolean usesISpeech = false;
                // Every one of the first five voice slots is checked, not just the deck's used
                // sides. Any type from 1 to 89, or exactly 91, blocks the download.
                for (int side = 0; side < 5; side++) {
                    int voiceType = deck.getConfig().getVoiceTypes()[side];
                    if ((voiceType > 0 && voiceType < 90) || (voiceType == 91)) {
                        usesISpeech = true;
                    }
                }
                if (usesISpeech) {
                    util.showMessage(null, "iSpeech voices are no longer supported.  Please select another voice.", 1, null);
                    return;
                }
                // The deck download runs on a new thread. The code posted back to app.sync's
                // handler then marks the deck changed, reloads decks, refreshes the UI and
                // rebuilds this table.
                util.showProgressDialog(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TtsHelper.downloadTts(deck, null, false);
                        app.sync.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                app.controller.markChanged();
                                app.sync.reloadDecks();
                                app.sync.refreshUi();
                                app.controller.dirty = true;
                                refreshTable();
                            }
                        });
                    }
                }).start();
            }
            else if (row.getKey().equals("Delete Existing TTS Files")) {
                util.openOptionScreen(this, TtsActivity.class, "Delete", deck, 0, null);
            }
        }
        else if (screenMode.equals("VoiceSelectMain")) {
            // The type 3 row is the None button: it clears the type, id and extra for this side
            // and sets data.dirty so the change is saved.
            if (rowType == 3) {
                deck.getConfig().setVoiceType(voiceIndex, 0);
                deck.getConfig().setVoiceId(voiceIndex, null);
                deck.getConfig().setVoiceExtra(voiceIndex, null);
                data.dirty = true;
                refreshTable();
            }
            else if (rowType == 0) {
                if (row.getKey().equals("Android")) {
                    // Android voices load on demand. When none are loaded yet, a wait dialog
                    // covers the asynchronous load, and its callback opens the list afterwards.
                    boolean hasAndroid = TtsHelper.hasAndroidVoices();
                    if (hasAndroid) {
                        util.openOptionScreen(this, TtsActivity.class, "VoiceSelectAndroid", deck, voiceIndex, null);
                    }
                    else {
                        app.sync.showWaitDialog(this);
                        TtsHelper.loadAndroidVoices(new ResultCallback() {
                            @Override
                            public void onResult(Object data, Object data2) {
                                app.sync.hideWaitDialog();
                                util.openOptionScreen(TtsActivity.this, TtsActivity.class, "VoiceSelectAndroid", TtsActivity.this.deck, voiceIndex, null);
                            }
                        });
                    }
                }
                else if (row.getKey().equals("Amazon Polly")) {
                    util.openOptionScreen(this, TtsActivity.class, "VoiceSelectPolly", deck, voiceIndex, null);
                }
                else if (option == 2) {
                    util.openOptionScreen(this, TtsActivity.class, "VoiceSelectISpeech", deck, voiceIndex, null);
                }
            }
        }
        else if (screenMode.equals("VoiceSelectAndroid")) {
            if (!TtsHelper.newAndroidUi) {
                TtsHelper.VoiceItem item = (TtsHelper.VoiceItem) row.getData();
                // Android choices are stored as type 99 with the voice id, and the extra is
                // cleared. The sample is then spoken at once at the side's configured speed,
                // converted by TtsHelper.speechRate.
                deck.getConfig().setVoiceType(voiceIndex, 99);
                deck.getConfig().setVoiceId(voiceIndex, item.getId());
                deck.getConfig().setVoiceExtra(voiceIndex, null);
                data.dirty = true;
                if (item.sampleText != null) {
                    TextToSpeech tts = item.holder.tts;
                    tts.setLanguage(item.locale);
                    tts.setSpeechRate(TtsHelper.speechRate(deck.getConfig().getSpeeds()[voiceIndex]));
                    tts.speak(item.sampleText, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
            else {
                TtsHelper.VoiceItem item = (TtsHelper.VoiceItem) row.getData();
                util.openOptionScreen(this, TtsActivity.class, "VoiceSelectAndroid2", deck, voiceIndex, item);
            }
        }
        else if (screenMode.equals("VoiceSelectAndroid2")) {
            if (!row.getKey().equals("Download")) {
                TtsHelper.PollyVoiceItem item = (TtsHelper.PollyVoiceItem) row.getData();
                deck.getConfig().setVoiceType(voiceIndex, 99);
                // Null row data means the Default row was tapped, so the group's own id is stored
                // instead of a single voice's id.
                deck.getConfig().setVoiceId(voiceIndex, item != null ? item.getId() : voiceItem.getId());
                deck.getConfig().setVoiceExtra(voiceIndex, null);
                data.dirty = true;
                if (voiceItem.sampleText != null) {
                    TextToSpeech tts = voiceItem.holder.tts;
                    if (item == null) speakText(tts, null, voiceItem.locale, voiceItem.sampleText);
                    else speakText(tts, item.androidVoice, null, voiceItem.sampleText);
                }
            }
            else {
                if (!util.isOnline()) {
                    util.showMessage(null, "No internet connection.", 1, null);
                    return;
                }
                // Ignores repeat taps while a poll chain is already running, so at most one chain
                // reschedules itself.
                if (downloading) return;

                // Speaking empty text makes the engine fetch the missing voice data.
                TextToSpeech tts = voiceItem.holder.tts;
                speakText(tts, null, voiceItem.locale, "");
                Toast toast = Toast.makeText(this, util.localize("Downloading..."), Toast.LENGTH_SHORT);
                toast.show();
                // The flag must be true before polling starts, otherwise the first tick would end
                // the chain immediately.
                downloading = true;

                pollDownloadStatus();
            }
        }
        else if (screenMode.equals("VoiceSelectPolly")) {
            TtsHelper.VoiceItem item = (TtsHelper.VoiceItem) row.getData();
            util.openOptionScreen(this, TtsActivity.class, "VoiceSelectPolly2", deck, voiceIndex, item);
        }
        else if (screenMode.equals("VoiceSelectPolly2")) {
            TtsHelper.PollyVoiceItem item = (TtsHelper.PollyVoiceItem) row.getData();
            // Polly choices are stored as type 90 with the preset key in the extra and no id.
            // iSpeech below uses the same layout with type 91.
            deck.getConfig().setVoiceType(voiceIndex, 90);
            deck.getConfig().setVoiceExtra(voiceIndex, item.getKey());
            deck.getConfig().setVoiceId(voiceIndex, null);
            data.dirty = true;
            if (voiceItem.sampleText != null) {
                playSample(item, null, voiceItem.sampleText);
            }
        }
        else if (screenMode.equals("VoiceSelectISpeech")) {
            TtsHelper.VoiceItem item = (TtsHelper.VoiceItem) row.getData();
            deck.getConfig().setVoiceType(voiceIndex, 91);
            deck.getConfig().setVoiceExtra(voiceIndex, item.getKey());
            deck.getConfig().setVoiceId(voiceIndex, null);
            data.dirty = true;

            if (item.sampleText != null) {
                playSample(null, item, item.sampleText);
            }
        }
        else if (screenMode.equals("Delete")) {
            // The side comes from the delete row built in buildTable. The deletion runs on a new
            // thread, and the same reload sequence as the download path runs afterwards through
            // app.sync's handler.
            final int side = (int) row.getData();
            util.showProgressDialog(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TtsHelper.deleteTtsFiles(deck, side);
                    app.sync.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            app.controller.markChanged();
                            app.sync.reloadDecks();
                            app.sync.refreshUi();
                            app.controller.dirty = true;
                            refreshTable();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Stops and releases any earlier player first, so only one sample sounds and its native
     * resources are freed. stop can throw depending on the player's state, which is why it is
     * caught and ignored.
     */
    final void playFile(String fileUrl) {
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception e) {
            }
            player.release();
            player = null;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(fileUrl);
            // prepare() is synchronous, so playback starts as soon as it returns. On any failure
            // during setup the new player is released and the field is left null.
            player.prepare();
            player.setVolume(1.0F, 1.0F);
            player.start();
        }
        catch (Exception e) {
            player.release();
            player = null;
        }
    }

    // Plays a cached sample mp3, or downloads it first when it is not cached yet.
    private void playSample(TtsHelper.PollyVoiceItem pItem, TtsHelper.VoiceItem iItem, String text) {
        // If the cache folder is missing and cannot be created, the error is only logged and the
        // method carries on.
        String mp3dir = app.controller.getCacheRoot() + "SampleTtsMp3/";
        if (!app.sync.fileExists(mp3dir) && !app.sync.makeDirs(mp3dir)) app.sync.logError("SampleTtsMp3 directory could not be created.");
        int rate = deck.getConfig().getSpeeds()[voiceIndex];
        // The cache name encodes engine, voice and speed, so each speed is cached separately; for
        // example, rate -2 ends the name with " -2.mp3". Locale.US keeps the digits ASCII.
        String mp3name = pItem != null ?
                String.format(Locale.US, "Polly %s %s %d.mp3", pItem.engine, pItem.voiceName, rate) :
                String.format(Locale.US, "iSpeech %s %d.mp3", iItem.iSpeechKey, rate);
        String fileUrl = mp3dir + mp3name;
        if (app.sync.fileExists(fileUrl)) {
            playFile(fileUrl);
        }
        else {
            // Set before the thread starts, so the task's later comparison sees this request as
            // the newest one.
            sampleFileName = mp3name;
            if (pItem != null) {
                new Thread(new PollyDownloadTask(this, pItem, rate, text, fileUrl, mp3name)).start();
            }
            else {
                new Thread(new ISpeechDownloadTask(this, iItem, rate, text, fileUrl, mp3name)).start();
            }
        }
    }

    private void refreshTable() {
        table.setTableDef(buildTable());
    }

    /**
     * The side comes from the name's last character: "Speed 2" writes speeds[1]. A leading plus
     * sign is stripped before parsing, so "+3" stores 3.
     */
    public void setScreenValue(MenuItem item, String str, ScreenActivity screen) {
        String name = item.getName();
        if (name.startsWith("Speed ")) {
            int side = util.parseInt(name.substring(name.length()-1)) - 1;
            if (str.startsWith("+")) str = str.substring(1);
            deck.getConfig().setSpeed(side, util.parseInt(str));
        }
    }

    public String getScreenValueOption(MenuItem item, String str) {
        return null;
    }

    public String getScreenLabel(MenuItem item) {
        return null;
    }

    public String getScreenSubtitle(MenuItem item, Deck2 origDeck, Deck2 currDeck) {
        return null;
    }

    /**
     * Offers speeds from -5 to +5 in the same text form that getScreenValueText produces, so the
     * current value matches one entry.
     */
    public ArrayList getScreenList(MenuItem item) {
        String name = item.getName();
        if (name.startsWith("Speed ")) {
            return util.listOf(new String[]{"-5", "-4", "-3", "-2", "-1", "0", "+1", "+2", "+3", "+4", "+5" });
        }
        util.logError("Unknown item name in screenGetList: " + name);
        return null;
    }

    /**
     * Positive speeds get an explicit plus sign: 2 gives "+2", 0 gives "0", and -1 gives "-1".
     */
    public String getScreenValueText(MenuItem item) {
        String name = item.getName();
        if (name.startsWith("Speed ")) {
            int side = util.parseInt(name.substring(name.length()-1));
            int speed = deck.getConfig().getSpeeds()[side-1];
            return String.format(Locale.US, "%s%d", speed > 0 ? "+" : "", speed);
        }
        return null;
    }

    public void onScreenAction(MenuItem item, ScreenActivity screen) {
    }

    public void onScreenChanged(MenuItem item, String itemName, Deck2 origDeck, Deck2 currDeck, boolean firstPass) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup is skipped when the base class already reports this instance as initialized.
        if (initialized) return;

        // Arguments arrive in the order mode, deck, side, voice group, matching the
        // openOptionScreen calls above. They are cleared after reading so the next screen starts
        // from an empty list.
        screenMode = (String) util.getArgs().get(0);
        deck = (Deck2) util.getArgs().get(1);
        voiceIndex = (int) util.getArgs().get(2);
        voiceItem = (TtsHelper.VoiceItem) util.getArgs().get(3);
        util.getArgs().clear();

        // Adapter that forwards the options screen's callbacks to this activity's screen methods.
        // It is handed to the Speed list screen.
        itemListener = new ItemListener() {
            @Override
            public void applyValue(MenuItem item, String str, ScreenActivity screen) {
                TtsActivity.this.setScreenValue(item, str, screen);
            }

            @Override
            public String validate(MenuItem item, String str) {
                return TtsActivity.this.getScreenValueOption(item, str);
            }

            @Override
            public String getValue(MenuItem item) {
                return TtsActivity.this.getScreenValueText(item);
            }

            @Override
            public ArrayList getOptions(MenuItem item) {
                return TtsActivity.this.getScreenList(item);
            }

            @Override
            public void openItem(MenuItem item, ScreenActivity screen) {
                TtsActivity.this.onScreenAction(item, screen);
            }

            @Override
            public void applyValueToDeck(MenuItem item, String itemName, Deck2 origDeck, Deck2 currDeck, boolean firstPass) {
                TtsActivity.this.onScreenChanged(item, itemName, origDeck, currDeck, firstPass);
            }

            @Override
            public String getAllDeckValue(MenuItem item) {
                return TtsActivity.this.getScreenLabel(item);
            }

            @Override
            public String getDeckValue(MenuItem item, Deck2 origDeck, Deck2 currDeck) {
                return TtsActivity.this.getScreenSubtitle(item, origDeck, currDeck);
            }
        };

        initOptions();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Every VoiceSelect sub-mode shares its engine's title through startsWith; for example,
        // VoiceSelectPolly2 is titled "Amazon Polly".
        String title = screenMode;
        if (title.equals("Main")) title = "TTS";
        else if (screenMode.equals("VoiceSelectMain")) title = "Voice " + (voiceIndex+1);
        else if (screenMode.startsWith("VoiceSelectAndroid")) title = "Android";
        else if (screenMode.startsWith("VoiceSelectPolly")) title = "Amazon Polly";
        else if (screenMode.startsWith("VoiceSelectISpeech")) title = "iSpeech";
        title = util.localize(title);
        // Only the Main screen passes flags 34 to the title bar; its actions arrive in
        // onTitleButton.
        int flags = (screenMode.equals("Main")) ? 34 : 0;
        titleBar = new FooterView(this, title, false, 11, flags, new ActionCallback() {
            @Override
            public void onAction(int action) {
                onTitleButton(action);
            }
        });
        layout.addView(titleBar, -1, -2);
        setTitle(titleBar.getTitle());

        table = new TableListView(this, buildTable(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean hasLongPress) {
                TtsActivity.this.onRowClick(row);
            }
        });
        layout.addView(table, util.makeLayoutParams(-1, -2, 1, 0, 0));

        setContent(layout);

        // The tip is shown once, only on the old Android UI. Storing 1 in the int setting keeps it
        // from showing again.
        if (screenMode.equals("VoiceSelectAndroid") && !TtsHelper.newAndroidUi && util.getIntSetting("TtsPre21_2019_06") != 1) {
            util.setIntSetting("TtsPre21_2019_06", 1);
            String message = "Not all languages may currently be installed.  Selecting a language will auto-install Google voice data.";
            util.showMessage("Tip", message, 1, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the voice-data poll at its next tick.
        downloading = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the rows on return, so changes made on screens opened from here show up, such
        // as a new voice, a speed or deleted files.
        refreshTable();
    }

    @Override
    protected void onDestroy() {
        // Frees the sample player, which may have been left playing or holding native resources.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
