/*
 * Builds and runs one table-based settings screen whose rows and tap handling depend on a mode
 * string passed in through the shared navigator arguments. onCreate reads the mode, deck, optional
 * word list and optional word from that argument list and clears it. It then builds a toolbar and
 * a TableListView from buildTableDef. onRowClicked dispatches each tap by mode, then by row kind
 * or label: it changes deck configuration, template or word-list state directly, or pushes new
 * arguments and opens another instance of this screen or a ScreenActivity. refreshTable and
 * onRestart rebuild the rows so they show values changed here or in child screens.
 */
package com.elrarix.flashcards.features.wordlist;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.DeleteCounter;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity.StudyActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;

import listener.ActionCallback;
import listener.ConfirmListener;
import callback.ResultCallback;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * WordListActivity — a multi-modal screen reused for several "word list" concepts:
 * <ul>
 * <li>"StudyOptions" — study options for a deck.</li>
 * <li>"DirectionOptions" — per-direction options (question format, spelling, sound,
 * TTS voice, play-button location).</li>
 * <li>"Question" / "SpellingAnswer" — pick a question format / spelling mode.</li>
 * <li>"DeckOptions" — deck options, optionally including the study options.</li>
 * <li>"CardsToStudy" / "CardsToStudy_Alt" / "CardsToStudy_AltDir" — advanced
 * per-direction criteria (streak/interval/review count/etc.) and
 * "other direction" pairing.</li>
 * <li>"BasicStudyOptions" — random / repeat-missed toggles.</li>
 * <li>"Slideshow" / "Slideshow_AfterSound" — slideshow timing settings.</li>
 * <li>"Sound" / "SoundSideN" / "ChineseVoice" / "EnglishVoice" — sound
 * assignment and TTS voice selection.</li>
 * <li>"WordList" / "WordList_ShowWords" — the word selection of a word list.</li>
 * <li>"ManageLists" / "AddList" / "DeleteList" / "ReorderLists" — word-list
 * management.</li>
 * </ul>
 * Settings drill-downs are opened as settings screens via {@link ScreenActivity}.
 */
public class WordListActivity extends BaseActivity {
    /**
     * Shared singleton that carries arguments between screens and shows dialogs, progress and new
     * screens; putArgs calls here must match the argument order onCreate reads.
     */
    private static final AppUtils navigator = AppUtils.getInstance();

    /**
     * Shared settings singleton holding preferences, all decks, the current deck and the
     * categoryDeck/studyDeck fields that are set before settings screens open.
     */
    private static final AppSettings appState = AppSettings.getInstance();

    // Which branch of the multi-modal screen to build.
    private String mode;

    // The deck this screen edits.
    private Deck2 deck;

    /**
     * Third navigator argument, possibly null; WordList mode reads its sections, and onRestart
     * skips the rebuild while it is non-null.
     */
    private WordListState.WordList selectedList;

    /**
     * Fourth navigator argument, set only when four arguments were passed; WordList_ShowWords
     * reads its card indices and the title falls back to its name.
     */
    private WordListState.WordItem selectedWord;

    /**
     * Table view built in onCreate; refreshTable and the Toggle All handler replace its definition
     * in place.
     */
    private TableListView table;

    /**
     * Toolbar created in onCreate; its title also becomes the activity title.
     */
    private FooterView toolbar;

    // AddList: cached array of available word lists fetched from the server.
    public ArrayList wordLists;

    // ----------------------------------------------------------------------
    // Table definition per mode
    // ----------------------------------------------------------------------

    private TableDef buildTableDef() {
        // A new TableDef is created on every call, so each refresh rebuilds every row from the
        // current deck and settings state, and a mode matching no branch gives an empty table. The
        // kind values onRowClicked tests follow the position of a row's section in these branches
        // (SoundSide's check rows sit in the first section and are kind 0, its Play Count rows
        // kind 1), so adding or reordering sections changes which handler a row reaches.
        TableDef t = new TableDef();
        // The spacer header makes the Study row section 0, so its tap arrives as kind 0;
        // addStudyItems then adds sections 1 to 4, which handleAction dispatches on.
        if (mode.equals("StudyOptions")) {
            t.addHeader("", null); // spacer
            t.addRow(t.getSections().size() - 1, 3, "Study", null, "", null, false, true, null);
            addStudyItems(t);
            t.addHeader("", null); // spacer
        } else if (mode.equals("DirectionOptions")) {
            // The template value at this slot is 0 or 2 as written by the Question handler; side
            // mode 0 counts 0 as "Chinese first", and other side modes count nonzero as "Chinese
            // first". Example: side mode 2 with a stored 2 gives true and shows "Pinyin + Sound".
            int chineseRow = deck.getTemplate().getValue(1, 1, 1, 2);
            boolean questionChineseFirst = deck.getSideMode() == 0 ? (chineseRow == 0) : (chineseRow != 0);
            // Off maps to 0, otherwise the stored mode plus one, so a stored mode of 1 gives 2 and
            // the label "Pinyin"; the same numbering is used as row tags in SpellingAnswer mode.
            int spellingMode = deck.getConfig().isSpellingEnabled() ? (deck.getConfig().getSpellingMode() + 1) : 0;
            String spellingLabel = spellingMode == 0 ? "Off" : (spellingMode == 1 ? "Chinese" : (spellingMode == 2 ? "Pinyin" : "Tone"));
            // Side mode 0 offers Chinese-based question formats, side mode 1 has only the spelling
            // row, and any other side mode offers sound-based formats.
            if (deck.getSideMode() == 0) {
                t.addHeader("", null);
                t.addRow(-1, 6, "Question", questionChineseFirst
                        ? "Chinese"
                        : "Chinese + Pinyin", "", "", true, true, null);
                t.addRow(-1, 6, "Spelling Answer", spellingLabel, "Spelling",
                        "", true, true, null);
            } else if (deck.getSideMode() == 1) {
                // No question-format row for side mode 1.
                t.addHeader("", null);
                t.addRow(-1, 6, "Spelling Answer", spellingLabel, "Spelling",
                        "", true, true, null);
            } else {
                t.addHeader("", null);
                t.addRow(-1, 6, "Question", questionChineseFirst
                        ? "Pinyin + Sound"
                        : "Sound Only", "", "", true, true, null);
                t.addRow(-1, 6, "Spelling Answer", spellingLabel, "Spelling",
                        "", true, true, null);
            }
            // These Side 1/Side 2 rows describe this direction deck itself; tapping one opens
            // SoundSide1 or SoundSide2 for the same deck.
            t.addSection("Sound", null, true);
            t.addRow(-1, 6, "Side 1", VocabHelper.getSoundName(deck, 0), "", "",
                    true, true, null);
            t.addRow(-1, 6, "Side 2", VocabHelper.getSoundName(deck, 1), "", "",
                    true, true, null);
            t.addHeader("", null);
            t.addSection("Sound - Global", null, true);
            // Voices are read from the root deck's config, slot 0 for Chinese and slot 2 for
            // English, the same slots the ChineseVoice/EnglishVoice handler writes.
            String ttsVoiceC = TtsHelper.getVoiceLabel(deck.getRootDeck().getConfig().getVoiceIds()[0]);
            String ttsVoiceE = TtsHelper.getVoiceLabel(deck.getRootDeck().getConfig().getVoiceIds()[2]);
            // Preference value 1 shows Left, 2 shows Right, and any other value shows Center.
            String playSide = appState.getPreferences().getPlayButtonSide() == 1 ? "Left" : (appState.getPreferences().getPlayButtonSide() == 2 ? "Right" : "Center");
            t.addRow(-1, 6, "Chinese Voice", ttsVoiceC, "", "", true, true, null);
            t.addRow(-1, 6, "English Voice", ttsVoiceE, "", "", true, true, null);
            t.addRow(-1, 6, "Play Button Location", playSide, "", "",
                    true, true, null);
        } else if (mode.equals("Question")) {
            // Same derivation as DirectionOptions; the tag on each check row (0 or 1) is the
            // choice index the Question handler reads back.
            int chineseRow = deck.getTemplate().getValue(1, 1, 1, 2);
            boolean questionChineseFirst = deck.getSideMode() == 0 ? (chineseRow == 0) : (chineseRow != 0);
            if (deck.getSideMode() == 0) {
                t.addHeader("", null);
                // Round trip: tapping "Chinese" (tag 0) makes the handler store 0, and with side
                // mode 0 a stored 0 makes questionChineseFirst true, so this row comes back
                // checked.
                t.addCheckRow(-1, 14, "Chinese", "", questionChineseFirst, 0);
                t.addCheckRow(-1, 14, "Chinese + Pinyin", "", !questionChineseFirst, 1);
            } else if (deck.getSideMode() == 2) {
                t.addHeader("", null);
                t.addCheckRow(-1, 14, "Pinyin + Sound", "", questionChineseFirst, 0);
                t.addCheckRow(-1, 14, "Sound Only", "", !questionChineseFirst, 1);
            }
        } else if (mode.equals("SpellingAnswer")) {
            // Each row's tag is the spelling number itself (0 Off, 1 Chinese, 2 Pinyin, 3 Tone),
            // which the handler turns back into enabled plus mode minus one.
            int spellingMode = deck.getConfig().isSpellingEnabled() ? (deck.getConfig().getSpellingMode() + 1) : 0;
            t.addHeader("", null);
            t.addCheckRow(-1, 14, "Off", "", spellingMode == 0, 0);
            // The Chinese spelling option is left out when side mode is 0, so tags then run 0, 2,
            // 3.
            if (deck.getSideMode() != 0) {
                t.addCheckRow(-1, 14, "Chinese", "", spellingMode == 1, 1);
            }
            t.addCheckRow(-1, 14, "Pinyin", "", spellingMode == 2, 2);
            t.addCheckRow(-1, 14, "Tone", "", spellingMode == 3, 3);
        } else if (mode.equals("DeckOptions")) {
            // Introduction decks get only an explanatory section with no tappable rows.
            if (!deck.intro) {
                // "Move Study Options Here" checkbox + study options
                t.addSection("", null, false);
                // This checkbox sits in section 0, so its tap reaches the kind 0 branch of the
                // DeckOptions handler; the study rows follow only while own options are in use.
                t.addCheckRow(t.getSections().size() - 1, 13, "Move Study Options",
                        "Move Study Options Here", deck.getConfig().usesOwnOptions(), null);
                if (deck.getConfig().usesOwnOptions()) {
                    addStudyItems(t);
                }
            } else {
                t.addSection(" ", null, false);
                t.addSection("No options are available for Introduction decks.", null, true);
            }
        } else if (mode.equals("CardsToStudy")) {
            // The Use Alt checkbox sits in its own section ahead of the criteria rows, whose
            // labels the handler matches to choose which settings item to open.
            t.addSection("Word Lists", null, true);
            t.addCheckRow(t.getSections().size() - 1, 13, "Use Alt",
                    "Use Alternate WL Selections", deck.getConfig().useAlternate(), null);
            t.addSection("Additional Criteria", null, true);
            t.addRow(t.getSections().size() - 1, 6, "Streak", deck.getConfig().getStreakCriteria(), "", "", true, true, null);
            t.addRow(t.getSections().size() - 1, 6, "Interval", deck.getConfig().getIntervalCriteria(), "", "", true, true, null);
            t.addRow(t.getSections().size() - 1, 6, "Excluded", deck.getConfig().getExcludedCriteria(), "", "", true, true, null);
            t.addRow(t.getSections().size() - 1, 6, "Flagged", deck.getConfig().getFlaggedCriteria(), "", "", true, true, null);
            t.addRow(t.getSections().size() - 1, 6, "Review Count", deck.getConfig().getReviewCountCriteria(), "", "", true, true, null);
            // For deck types 1 and 3, the subdeck loop keeps the first summary that differs from
            // "All"; if every subdeck reports "All", or there are none, the row shows "All".
            if (deck.getDeckType() == 1 || deck.getDeckType() == 3) {
                // Shows the first sub-deck summary that isn't "All".
                String streakInterval = "All";
                for (Deck2 subDeck : (ArrayList<Deck2>) deck.getSubDecks()) {
                    String summary = subDeck.getConfig().getStreakIntervalSummary();
                    if (!summary.equals("All")) {
                        streakInterval = summary;
                        break;
                    }
                }
                t.addRow(t.getSections().size() - 1, 6, "Additional Streak / Interval", streakInterval,
                        "", "", true, true, null);
            }
        } else if (mode.equals("CardsToStudy_Alt")) {
            // One section per subdeck; the other direction is found by using that subdeck's stored
            // other-deck index as a position in this deck's subdeck list. Every row is tagged with
            // the subdeck so the handler knows which direction was tapped.
            for (Deck2 subDeck : (ArrayList<Deck2>) deck.getSubDecks()) {
                Deck2 otherDeck = (Deck2) deck.getSubDecks().get(subDeck.getConfig().getOtherDeckIndex());
                t.addSection(subDeck.getName(), null, true);
                t.addRow(-1, 6, "Other Direction", otherDeck.getName(),
                        "", "", true, true, subDeck);
                t.addRow(-1, 6, "Streak", subDeck.getConfig().getOtherStreakCriteria(),
                        "", "", true, true, subDeck);
                t.addRow(-1, 6, "Interval", subDeck.getConfig().getOtherIntervalCriteria(),
                        "", "", true, true, subDeck);
            }
        } else if (mode.equals("CardsToStudy_AltDir")) {
            // The deck here is a single direction, so the choices are its root's subdecks; the row
            // whose config index equals this deck's other-deck index is checked, and the deck's
            // own row is disabled.
            t.addSection(null, null, false);
            for (Deck2 subDeck : (ArrayList<Deck2>) deck.getRootDeck().getSubDecks()) {
                boolean isSelected = subDeck == deck;
                boolean isChecked = deck.getConfig().getOtherDeckIndex() == subDeck.getConfig().getIndex();
                TableRow row = t.addCheckRow(-1, 14, subDeck.getName(), "",
                        isChecked, subDeck);
                if (isSelected) {
                    row.setDisabled(true);
                }
            }
        } else if (mode.equals("BasicStudyOptions")) {
            // Both checkboxes sit in the first section and are told apart by label in the handler.
            t.addSection("", null, false);
            t.addCheckRow(-1, 13, "Random", "",
                    deck.getConfig().isRandom(), null);
            t.addCheckRow(-1, 13, "Repeat Missed", "",
                    deck.getConfig().isRepeatMissed(), null);
        } else if (mode.equals("Slideshow")) {
            // The top rows carry a null tag and the per-subdeck rows carry their subdeck; the
            // Slideshow handler uses that tag to tell global rows from direction rows.
            t.addSection("", null, false);
            t.addRow(-1, 6, "Auto Shut-Off",
                    appState.getItemValue(new MenuItem("Auto Shut-Off")), "", "", true, true, null);
            t.addCheckRow(-1, 13, "Slide Show Repeat", "",
                    appState.getPreferences().isSlideRepeat(), null);
            for (Deck2 subDeck : (ArrayList<Deck2>) deck.getSubDecks()) {
                // Deck type 2 gets untitled sections instead of subdeck names.
                t.addSection(deck.getDeckType() == 2 ? "" : subDeck.getName(), null, true);
                t.addRow(-1, 6, "Side 1 Delay",
                        appState.describeSetting(new MenuItem("Slideshow Delay 1"), deck, subDeck), "", null, true, true, subDeck);
                t.addRow(-1, 6, "Side 2 Delay",
                        appState.describeSetting(new MenuItem("Slideshow Delay 2"), deck, subDeck), "", null, true, true, subDeck);
                // Plain row with no value; tapping it opens Slideshow_AfterSound for the tagged
                // subdeck.
                t.addRow(-1, 0, "Delay After Sound", null, null, null,
                        true, true, subDeck);
            }
        } else if (mode.equals("Slideshow_AfterSound")) {
            // Chinese comes first so its rows are kind 0 and map to setting suffix 1; English rows
            // are kind 1 and map to suffix 3, matching the setting names read here.
            t.addSection("Chinese", null, true);
            t.addRow(-1, 6, "Seconds",
                    appState.describeSetting(new MenuItem("Slide Delay After Sound Sec 1"), deck.getRootDeck(), deck),
                    "", null, true, true, deck);
            t.addRow(-1, 6, "% of Sound Length",
                    appState.describeSetting(new MenuItem("Slide Delay After Sound Perc 1"), deck.getRootDeck(), deck),
                    "", null, true, true, deck);
            t.addSection("English", null, true);
            t.addRow(-1, 6, "Seconds",
                    appState.describeSetting(new MenuItem("Slide Delay After Sound Sec 3"), deck.getRootDeck(), deck),
                    "", null, true, true, deck);
            t.addRow(-1, 6, "% of Sound Length",
                    appState.describeSetting(new MenuItem("Slide Delay After Sound Perc 3"), deck.getRootDeck(), deck),
                    "", null, true, true, deck);
        } else if (mode.equals("Sound")) {
            // Each direction gets its own Side 1/Side 2 rows tagged with the subdeck, so the
            // handler opens SoundSide for that subdeck rather than for this deck.
            for (Deck2 subDeck : (ArrayList<Deck2>) deck.getSubDecks()) {
                t.addSection(deck.getDeckType() == 2 ? "" : subDeck.getName(), null, true);
                t.addRow(-1, 6, "Side 1", VocabHelper.getSoundName(subDeck, 0),
                        "", "", true, true, subDeck);
                t.addRow(-1, 6, "Side 2", VocabHelper.getSoundName(subDeck, 1),
                        "", "", true, true, subDeck);
                t.addSection(" ", null, false);
                String loc = appState.getPreferences().getPlayButtonSide() == 1 ? "Left" : (appState.getPreferences().getPlayButtonSide() == 2 ? "Right" : "Center");
                // Tagged null because it does not belong to a direction; the handler matches it by
                // label.
                t.addRow(-1, 6, "Play Button Location", loc, "", "", true, true, null);
            }
        } else if (mode.startsWith("SoundSide")) {
            // SoundSide1 uses side 0 and any other SoundSide mode uses side 1.
            int side = mode.equals("SoundSide1") ? 0 : 1;
            // Sound numbers are 0 None, 1 Chinese and 3 English; the row order None, Chinese,
            // English gives indices 0, 1, 2, which the handler maps back to 0, 1, 3.
            int soundNum = VocabHelper.getSoundNum(deck, side);
            t.addSection(deck.getName(), null, true);
            t.addCheckRow(-1, 14, "None", "", soundNum == 0, null);
            t.addCheckRow(-1, 14, "Chinese", "", soundNum == 1, null);
            t.addCheckRow(-1, 14, "English", "", soundNum == 3, null);
            t.addSection("", null, false);
            // The play-count and delay arrays are indexed by sound number minus one, so English
            // (3) reads index 2; with None there is no index and the value is null.
            TableRow playCountRow = t.addRow(-1, 6, "Play Count",
                    soundNum == 0 ? null : String.valueOf(deck.getConfig().getPlayCounts()[soundNum - 1]),
                    "", null, true, true, null);
            TableRow repeatDelayRow = t.addRow(-1, 6, "Repeat Delay",
                    soundNum == 0 ? null : String.valueOf(deck.getConfig().getRepeatDelays()[soundNum - 1]),
                    "", null, true, true, null);
            // With no sound assigned, both rows are disabled because they have no array entry to
            // edit.
            if (soundNum == 0) {
                playCountRow.setDisabled(true);
                repeatDelayRow.setDisabled(true);
            }
            t.addSection("", "Double tap the play sound button in the study screen to toggle auto-play on/off.",
                    true);
            t.addCheckRow(-1, 13, "Auto Play", "",
                    VocabHelper.isSubDeckEnabled(deck, side), null);
        } else if (mode.equals("ChineseVoice") || mode.equals("EnglishVoice")) {
            // Chinese voice uses slot 0 and English voice slot 2 of the deck's voice ids; the
            // label of the current id is compared with each voice title to decide which row is
            // checked.
            boolean isChinese = mode.equals("ChineseVoice");
            int voiceIndex = isChinese ? 0 : 2;
            String selectedVoice = TtsHelper.getVoiceLabel(deck.getConfig().getVoiceIds()[voiceIndex]);
            for (TtsHelper.VoiceGroup voiceGroup : (ArrayList<TtsHelper.VoiceGroup>) TtsHelper.voiceGroups) {
                // Disabled groups are skipped, and a group's header is added only once a voice
                // whose title contains the wanted language is found, so groups without a match
                // leave no empty header.
                if (!voiceGroup.enabled) continue;
                boolean groupItemAdded = false;
                for (TtsHelper.VoiceItem voice : (ArrayList<TtsHelper.VoiceItem>) voiceGroup.items) {
                    if (!voice.title.contains(isChinese ? "Chinese" : "English")) continue;
                    if (!groupItemAdded) {
                        t.addHeader(voiceGroup.title, null);
                        groupItemAdded = true;
                    }
                    t.addCheckRow(-1, 14, voice.title, null, voice.title.equals(selectedVoice), voice);
                }
            }
        } else if (mode.equals("WordList")) {
            // The alternate selection set is used when the deck is set to use alternate
            // selections, so toggling Use Alt shows a separate set of checked words.
            int altIndex = deck.getConfig().useAlternate() ? 1 : 0;
            for (WordListState.WordSection section : (ArrayList<WordListState.WordSection>) selectedList.sections) {
                // An unnamed list's empty section titles become null headers, and only the first
                // section carries the long-press hint.
                t.addHeader(selectedList.isUnnamed() && section.title.length() == 0
                        ? null
                        : section.title, selectedList.sections.indexOf(section) == 0 ? "Long-press to view words." : null);
                for (WordListState.WordItem word : (ArrayList<WordListState.WordItem>) section.items) {
                    t.addCheckRow(t.getSections().size() - 1, 13, word.name, null,
                            word.isSelected(altIndex), word).radio = true;
                }
                // Toggle All appears only for sections with three or more words; it is tagged with
                // the section so the handler can flip each word in it.
                if (section.items.size() >= 3) {
                    t.addRow(t.getSections().size() - 1, 3, "Toggle All", null, "", null, false, true, section);
                }
            }
            t.addHeader("", null); // spacer
        } else if (mode.equals("WordList_ShowWords")) {
            // Deck type 2 takes its cards from the deck that findDeck returns for direction 1;
            // other types use this deck's own cards.
            Deck2 wordDeck = deck.getDeckType() != 2 ? deck : Deck2.findDeck(appState.getAllDecks(), 1, true);
            t.addSection(null, null, false);
            for (int index : (ArrayList<Integer>) selectedWord.indices) {
                // Word indices start at 1, so 0 and anything above the card count are skipped;
                // with 10 cards, index 10 reads card 9 and index 11 is dropped.
                if (index > 0 && index <= wordDeck.getCards().size()) {
                    CardItem card = (CardItem) wordDeck.getCards().get(index - 1); // word indices start at 1
                    String text = String.format(Locale.US, "%s [%s]  %s", "", "", "");
                    t.addRow(-1, 0, text, null, null, null, false, false, null);
                }
            }
        } else if (mode.equals("ManageLists")) {
            // Three fixed action rows, told apart by label in the handler.
            t.addHeader("", null);
            t.addRow(t.getSections().size() - 1, 0, "Add List", null, "", null, true, true, null);
            t.addRow(t.getSections().size() - 1, 0, "Delete List", null, "", null, true, true, null);
            t.addRow(t.getSections().size() - 1, 0, "Reorder Lists", null, "", null, true, true, null);
        } else if (mode.equals("AddList")) {
            // A null list means the first build: the field is set to an empty list before the
            // request, so any rebuild while waiting goes to the else branch and does not request
            // again. The first build itself returns an empty table.
            if (wordLists == null) {
                wordLists = new ArrayList();
                ResultCallback resultCallback = new ResultCallback() {
                    @Override
                    public void onResult(Object errorObj, Object resultObj) {
                        String error = (String) errorObj;
                        HashMap result = (HashMap) resultObj;
                        // On error only a dialog appears and the list stays empty; on success the
                        // lists are appended and the table is rebuilt from the else branch.
                        navigator.hideProgress();
                        if (error != null) {
                            navigator.showDialog("Error", error, 1, null);
                        } else {
                            VocabHelper.SyncData serverData = VocabHelper.SyncData.fromMap(result);
                            wordLists.addAll(serverData.wordListArray);
                            refreshTable();
                        }
                    }
                };
                navigator.showProgress(this);
                AppUtils.sendRequest("GetWordLists", new HashMap<>(), "Vocab", VocabHelper.getServerUrl(), resultCallback);
            } else {
                t.addHeader("", null);
                // Only server lists whose deckId equals this deck's type are shown, and lists
                // already found in the deck's state are disabled, so adding a list greys it out on
                // the next refresh.
                for (VocabHelper.WordListItem wordList : (ArrayList<VocabHelper.WordListItem>) wordLists) {
                    if (wordList.deckId == deck.getDeckType()) {
                        boolean alreadyInstalled = deck.getWordListState().findList(wordList.id) != null;
                        TableRow row = t.addRow(t.getSections().size() - 1, 2, wordList.name,
                                wordList.desc, null, null, false, true, wordList);
                        if (alreadyInstalled) {
                            row.setDisabled(true);
                        }
                    }
                }
            }
        } else if (mode.equals("DeleteList")) {
            // Lists at position 0 or 1 are left out, so they cannot be picked for deletion.
            t.addHeader("", null);
            for (WordListState.WordList wordList : (ArrayList<WordListState.WordList>) deck.getWordListState().getLists()) {
                if (wordList.position <= 1) {
                    continue;
                }
                t.addRow(t.getSections().size() - 1, 2, wordList.name, wordList.description,
                        null, null, false, true, wordList);
            }
        } else if (mode.equals("ReorderLists")) {
            // Every list is shown; the reorder handler moves lists by the row indices of this
            // single section.
            t.addHeader("", null);
            for (WordListState.WordList wordList : (ArrayList<WordListState.WordList>) deck.getWordListState().getLists()) {
                t.addRow(t.getSections().size() - 1, 2, wordList.name, wordList.description,
                        null, null, false, true, wordList);
            }
        }
        return t;
    }

    /**
     * Adds the study-options rows. Used directly by buildTableDef for the
     * "StudyOptions" mode, and for "DeckOptions" when "Move Study Options Here"
     * is checked.
     */
    private void addStudyItems(TableDef t) {
        // State is reloaded only when it is not dirty, so unsaved selection changes are kept
        // rather than overwritten from storage.
        if (!deck.getWordListState().dirty) {
            deck.getWordListState().reload();
        }
        // The title and its red colour flag that the alternate word-list selections are in use.
        TableSection wordListSection = t.addSection(deck.getConfig().useAlternate()
                ? "Cards to Study: Use Alternate"
                : "Cards to Study / Word Lists", null, true);
        if (deck.getConfig().useAlternate()) {
            wordListSection.titleColor = "Red";
        }
        for (WordListState.WordList wordList : (ArrayList<WordListState.WordList>) deck.getWordListState().getLists()) {
            // Each list row shows known over total, e.g. "12 / 40", and is tagged with its list so
            // handleAction can open WordList mode for it.
            t.addRow(t.getSections().size() - 1, 6, wordList.name,
                    wordList.known + " / " + wordList.total, null, null, true, true, wordList);
        }
        // The three radio rows have indices 0 Basic, 1 Spaced Repetition and 2 Slideshow, which
        // handleAction uses to set the study mode.
        t.addHeader("Mode", null);
        // Basic is checked only when the mode is not 3 and the deck is not a slideshow; mode 3
        // checks Spaced Repetition.
        TableRow basicRow = t.addCheckRow(t.getSections().size() - 1, 14, "Basic Study", null,
                deck.getConfig().getMode() != 3 && !deck.isSlideshow(), null);
        basicRow.radio = true;
        TableRow spacedRow = t.addCheckRow(t.getSections().size() - 1, 14, "Spaced Repetition", "",
                deck.getConfig().getMode() == 3, null);
        spacedRow.radio = true;
        TableRow slideshowRow = t.addCheckRow(t.getSections().size() - 1, 14, "Slideshow", "",
                deck.getConfig().getMode() != 3 && deck.isSlideshow(), null);
        slideshowRow.radio = true;
        // Direction section
        t.addSection("Direction", null, true);
        // One check row per direction, tagged with the direction deck; deck type 2 uses style 14
        // rather than 13.
        for (Deck2 direction : (ArrayList<Deck2>) deck.getSubDecks()) {
            t.addCheckRow(t.getSections().size() - 1, deck.getDeckType() == 2 ? 14 : 13,
                    direction.getName(), "", direction.getEnabled() == 1, direction).radio = true;
        }
        // These two rows fall in the fourth section, reaching kind 4 in handleAction where they
        // are matched by label.
        t.addHeader("", null);
        t.addRow(t.getSections().size() - 1, 3, "Manage Lists", null, "", null, true, true, null);
        t.addRow(t.getSections().size() - 1, 3, "Advanced", null, "", null, true, true, null);
    }

    // ----------------------------------------------------------------------
    // Actions
    // ----------------------------------------------------------------------

    /**
     * Handles taps on the study-options rows (sections 1 to 4). Used from
     * onRowClicked for the "StudyOptions"/"DeckOptions" modes.
     */
    private void handleAction(TableDef t, TableRow row, boolean accessoryTap) {
        // Kind 1 rows are word lists; an untagged row is ignored, otherwise WordList mode opens
        // for the tagged list.
        if (row.getKind() == 1) {
            if (row.getTag() == null) {
                return;
            }
            WordListState.WordList selectedList = (WordListState.WordList) row.getTag();
            navigator.putArgs("WordList", deck, selectedList);
            navigator.openActivity(this, WordListActivity.class);
        }
        else if (row.getKind() == 2) {
            // A body tap sets the study mode from the row index: index 1 gives 3, other indices
            // give 1 when random is on and 0 otherwise. Example: tapping Basic (index 0) with
            // random off stores mode 0 and a false spaced-repetition flag, since that flag is true
            // only for index 2.
            if (!accessoryTap) {
                deck.getConfig().setStudyMode(row.getIndex() == 1 ? 3 : (deck.getConfig().isRandom() ? 1 : 0));
                deck.setSpacedRepetition(row.getIndex() == 2);
                deck.saveDeck();
            }
            else if (row.getLabel().equals("Basic Study")) {
                navigator.openScreen(this, WordListActivity.class, "BasicStudyOptions", deck, null);
            }
            else if (row.getLabel().equals("Spaced Repetition")) {
                // Spaced repetition options are added to the settings items before the "Spaced
                // Repetition - Deck" entry is looked up.
                appState.addSpacedRepetitionOptions();
                ScreenDef screenItem = (ScreenDef) appState.getSettingItems().get("Spaced Repetition - Deck");
                navigator.openScreen(this, ScreenActivity.class, screenItem, appState.getSettingsGroup());
            }
            else if (row.getLabel().equals("Slideshow")) {
                navigator.openScreen(this, WordListActivity.class, "Slideshow", deck, null);
            }
        }
        else if (row.getKind() == 3) {
            // Kind 3 rows carry a direction deck; a body tap stores the check state as 1 or 0 and
            // saves the parent deck.
            Deck2 direction = (Deck2) row.getTag();
            if (!accessoryTap) {
                direction.setEnabled(row.isChecked() ? 1 : 0);
                deck.saveDeck();
            }
            else {
                // The accessory opens DirectionOptions with the direction as its deck, so that
                // screen's template and config edits apply to the direction.
                navigator.openScreen(this, WordListActivity.class, "DirectionOptions", direction, null);
            }
        }
        else if (row.getKind() == 4) {
            // Kind 4 rows are matched by label and open ManageLists or CardsToStudy for this deck.
            if (row.getLabel().equals("Manage Lists")) {
                navigator.putArgs("ManageLists", deck, null);
                navigator.openActivity(this, WordListActivity.class);
            }
            else if (row.getLabel().equals("Advanced")) {
                navigator.putArgs("CardsToStudy", deck, null);
                navigator.openActivity(this, WordListActivity.class);
            }
        }
    }

    /**
     * Routes a row tap for the current mode. Settings drill-downs open a
     * {@link ScreenActivity}; the rows reflect the new values on the next
     * {@link #refreshTable}.
     */
    private void onRowClicked(TableRow row, boolean accessoryTap) {
        // Kind, index and table definition are read from the row; kind gives the section the row
        // belongs to, and labels or tags decide within a section.
        int kind = row.getKind();
        int i = row.getIndex();
        TableDef t = row.getTableDef();
        if (mode.equals("StudyOptions")) {
            // Studying needs at least one enabled direction in the app's current deck, which is
            // checked here rather than this screen's deck.
            if (kind == 0) {
                boolean selected = false;
                for (Deck2 direction : (ArrayList<Deck2>) appState.getCurrentDeck().getSubDecks()) {
                    if (direction.getEnabled() == 1) {
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    navigator.showDialog(null, "Please select a direction.", 1, null);
                    return;
                }
                // Study is enabled on this deck, but the current deck from app state is what gets
                // passed to StudyActivity.
                deck.setStudyEnabled(true);
                navigator.putArgs(appState.getCurrentDeck(), null, 0, 0);
                navigator.openActivity(this, StudyActivity.class);
            }
            else if (kind >= 1 && kind <= 4) {
                handleAction(t, row, accessoryTap);
            }
        }
        else if (mode.equals("DirectionOptions")) {
            // DirectionOptions rows are matched by label; any label not listed is taken as a Side
            // row.
            if (row.getLabel().equals("Question")) {
                navigator.openScreen(this, WordListActivity.class, "Question", deck, null);
            }
            else if (row.getLabel().equals("Spelling Answer")) {
                navigator.openScreen(this, WordListActivity.class, "SpellingAnswer", deck, null);
            }
            else if (row.getLabel().equals("Chinese Voice") || row.getLabel().equals("English Voice")) {
                // Removing the space turns the label into the matching mode name, e.g. "Chinese
                // Voice" becomes "ChineseVoice".
                String mode2 = row.getLabel().replace(" ", "");
                // When TTS is not ready, a progress indicator shows while it initializes, and the
                // voice screen opens from the callback, whose result values are ignored.
                if (TtsHelper.isAvailable()) {
                    // The root deck is passed, so the voice screen reads its current selection
                    // from the root config.
                    navigator.putArgs(mode2, deck.getRootDeck(), null);
                    navigator.openActivity(this, WordListActivity.class);
                } else {
                    navigator.showProgress(this);
                    TtsHelper.initialize(new ResultCallback() {
                        @Override
                        public void onResult(Object a, Object b) {
                            navigator.hideProgress();
                            navigator.putArgs(mode2, deck.getRootDeck(), null);
                            navigator.openActivity(WordListActivity.this, WordListActivity.class);
                        }
                    });
                }
            }
            else if (row.getLabel().equals("Play Button Location")) {
                // Play Button Location is a global list setting, so no deck is passed to the
                // settings screen.
                MenuItem item = new MenuItem("Play Button Location", null, null, "List", 0, null, null, null, false, 0, null);
                navigator.openScreen(this, ScreenActivity.class, item, 0, null, null, appState.getSettingsGroup());
            }
            else {
                // "Side 1" opens SoundSide1 and any other remaining label opens SoundSide2.
                int side = row.getLabel().equals("Side 1") ? 1 : 2;
                navigator.putArgs("SoundSide" + side, deck, null);
                navigator.openActivity(this, WordListActivity.class);
            }
        }
        else if (mode.equals("Question")) {
            // The tag is the choice index from buildTableDef. Side mode 0 treats index 1 (Chinese
            // + Pinyin) as Chinese first, side mode 2 treats index 0 (Pinyin + Sound) as Chinese
            // first, and other side modes store false.
            int index = (int) row.getTag();
            boolean chineseFirst;
            if (deck.getSideMode() == 0) {
                chineseFirst = index != 0;
            } else if (deck.getSideMode() == 2) {
                chineseFirst = index == 0;
            } else {
                chineseFirst = false;
            }
            // The same template slot gets both an int (2 or 0) and a float (-30 or 1), written
            // together so both values follow the chosen format.
            deck.getTemplate().setIntValue(1, 1, 1, 2, chineseFirst ? 2 : 0);
            deck.getTemplate().setFloatValue(1, 1, 1, 2, chineseFirst ? -30.0F : 1.0F);
            // Choosing Sound Only on side mode 2 sets template slot 7 to 1 when it is 0; a nonzero
            // value is left unchanged.
            if (deck.getSideMode() == 2 && !chineseFirst && deck.getTemplate().getValue(1, 1, 1, 7) == 0) {
                deck.getTemplate().setIntValue(1, 1, 1, 7, 1);
            }
        }
        else if (mode.equals("SpellingAnswer")) {
            // Tag 0 turns spelling off and resets the mode to 0; tag n turns it on with mode n-1,
            // so Tone (3) stores 2, which buildTableDef reads back as 3.
            int spellingMode = (int) row.getTag();
            if (spellingMode == 0) {
                deck.getConfig().setSpellingEnabled(false);
                deck.getConfig().setSpellingMode(0);
            }
            else {
                deck.getConfig().setSpellingEnabled(true);
                deck.getConfig().setSpellingMode(spellingMode - 1);
            }
        }
        else if (mode.equals("DeckOptions")) {
            // The checkbox flips own-options and rebuilds at once, so the study rows appear or
            // disappear without leaving the screen.
            if (kind == 0) {
                // "Move Study Options Here" checkbox
                deck.getConfig().setOwnOptions(row.isChecked());
                refreshTable();
            }
            else if (deck.getConfig().usesOwnOptions() && row.getKind() >= 1 && row.getKind() <= 4) {
                handleAction(t, row, accessoryTap);
            }
            else if (row.getLabel().equals("Basic Study")) {
                navigator.openScreen(this, WordListActivity.class, "BasicStudyOptions", deck, null);
            }
            else if (row.getLabel().equals("Spaced Repetition")) {
                appState.addSpacedRepetitionOptions();
                ScreenDef screenItem = (ScreenDef) appState.getSettingItems().get("Spaced Repetition - Deck");
                navigator.openScreen(this, ScreenActivity.class, screenItem, appState.getSettingsGroup());
            }
            else if (row.getLabel().equals("Slideshow")) {
                navigator.openScreen(this, WordListActivity.class, "Slideshow", deck, null);
            }
            else if (row.getLabel().equals("Sound")) {
                navigator.openScreen(this, WordListActivity.class, "Sound", deck, null);
            }
        }
        else if (mode.equals("CardsToStudy")) {
            // Use Alt changes which selection set word lists use, and the word-list state is saved
            // right away.
            if (row.getLabel().equals("Use Alt")) {
                deck.getConfig().setUseAlternate(row.isChecked());
                deck.getWordListState().save();
            }
            else {
                MenuItem item;
                // The selection is cleared before any criterion screen or the Alt screen opens.
                deck.clearSelection();
                if (row.getLabel().equals("Additional Streak / Interval")) {
                    navigator.putArgs("CardsToStudy_Alt", deck, null);
                    navigator.openActivity(this, WordListActivity.class);
                }
                else {
                    // Both shared deck fields are set to this deck before the settings screen
                    // opens.
                    appState.categoryDeck = deck;
                    appState.studyDeck = deck;
                    if (row.getLabel().equals("Streak")) {
                        // The GT item is built first and passed as the last argument of the outer
                        // list item, so the settings screen gets a list with a nested comparison
                        // toggle.
                        item = new MenuItem("Show Streak GT", ">", "Bool", null, null, null);
                        item = new MenuItem("Show Streak", null, null, "List", 0, null, "Show Streak", "Bool", false, 0, item);
                    }
                    else if (row.getLabel().equals("Interval")) {
                        item = new MenuItem("Show Interval GT", ">", "Bool", null, null, null);
                        item = new MenuItem("Show Interval", null, null, "List", 0, null, "Show Interval", "Bool", false, 0, item);
                    }
                    else if (row.getLabel().equals("Flagged")) {
                        item = new MenuItem("Show Flagged", null, null, "List", 0, null, null, null, false, 0, null);
                    }
                    else if (row.getLabel().equals("Excluded")) {
                        item = new MenuItem("Show Excluded", null, null, "List", 0, null, null, null, false, 0, null);
                    }
                    else if (row.getLabel().equals("Review Count")) {
                        item = new MenuItem("Show Review Count LT", "<", "Bool", null, null, null);
                        item = new MenuItem("Show Review Count", null, null, "List", 0, null, "Show Review Count", "Bool", false, 0, item);
                    }
                    else {
                        // Covers labels without a criterion; the rows built in this mode all match
                        // an earlier branch.
                        item = null;
                    }
                    navigator.putArgs(item, 0, null, null, appState.getSettingsGroup());
                    navigator.openActivity(this, ScreenActivity.class);
                }
            }
        }
        else if (mode.equals("CardsToStudy_Alt")) {
            // The tagged subdeck becomes the deck of CardsToStudy_AltDir, which then lists its
            // root's subdecks as candidates.
            if (row.getLabel().equals("Other Direction")) {
                navigator.putArgs("CardsToStudy_AltDir", row.getTag(), null);
                navigator.openActivity(this, WordListActivity.class);
            }
            else if (row.getLabel().equals("Streak") || row.getLabel().equals("Interval")) {
                MenuItem item;
                appState.categoryDeck = deck;
                // The study deck is the tapped direction while the category deck stays this deck,
                // so the Other Streak/Interval setting applies to that direction.
                appState.studyDeck = (Deck2) row.getTag();
                if (row.getLabel().equals("Streak")) {
                    item = new MenuItem("Other Streak GT", ">", "Bool", null, null, null);
                    item = new MenuItem("Other Streak", "Show Streak", null, "List", 0, null, null, "Bool", false, 0, item);
                }
                else {
                    item = new MenuItem("Other Interval GT", ">", "Bool", null, null, null);
                    item = new MenuItem("Other Interval", "Show Interval", null, "List", 0, null, null, "Bool", false, 0, item);
                }
                navigator.putArgs(item, 0, null, null, appState.getSettingsGroup());
                navigator.openActivity(this, ScreenActivity.class);
            }
        }
        else if (mode.equals("CardsToStudy_AltDir")) {
            // Stores the chosen direction's config index as this deck's other-deck index; the
            // deck's own row is disabled in the build.
            Deck2 directionDeck = (Deck2) row.getTag();
            deck.getConfig().setOtherDeckIndex(directionDeck.getConfig().getIndex());
        }
        else if (mode.equals("BasicStudyOptions")) {
            // Random also sets the study mode to 1 or 0 and saves the deck; Repeat Missed changes
            // only the config flag.
            if (row.getLabel().equals("Random")) {
                deck.getConfig().setRandom(row.isChecked());
                deck.getConfig().setStudyMode(deck.getConfig().isRandom() ? 1 : 0);
                deck.saveDeck();
            }
            else if (row.getLabel().equals("Repeat Missed")) {
                deck.getConfig().setRepeatMissed(row.isChecked());
            }
        }
        else if (mode.equals("Slideshow")) {
            // A null tag marks the global rows at the top; tagged rows belong to a direction.
            Deck2 rowDeck = (Deck2) row.getTag();
            if (rowDeck == null) {
                if (row.getLabel().equals("Auto Shut-Off")) {
                    MenuItem item = new MenuItem("Auto Shut-Off", null, null, "List", 0, null, null, null, false, 0, null);
                    navigator.openScreen(this, ScreenActivity.class, item, 0, null, null, appState.getSettingsGroup());
                }
                else if (row.getLabel().equals("Slide Show Repeat")) {
                    appState.getPreferences().setSlideRepeat(row.isChecked());
                }
            }
            else if (row.getLabel().equals("Side 1 Delay") || row.getLabel().equals("Side 2 Delay")) {
                // The setting names "Slideshow Delay 1" and "Slideshow Delay 2" match the keys
                // buildTableDef describes; both the deck and the tapped direction are passed to
                // the settings screen.
                int side = row.getLabel().equals("Side 1 Delay") ? 1 : 2;
                MenuItem item = new MenuItem("Slideshow Delay " + side, "Side " + side + " Delay", null,
                        "Edit Current Deck", 4, "In Seconds\nValid values: 1 to 45", null, null, false, 0, null);
                navigator.openScreen(this, ScreenActivity.class, item, 5, deck, rowDeck, appState.getSettingsGroup());
            }
            else if (row.getLabel().equals("Delay After Sound")) {
                // The direction deck becomes this mode's deck, so Slideshow_AfterSound reaches the
                // parent through getRootDeck.
                navigator.openScreen(this, WordListActivity.class, "Slideshow_AfterSound", rowDeck, null);
            }
        }
        else if (mode.equals("Slideshow_AfterSound")) {
            // Kind 0 is the Chinese section (suffix 1) and any other kind is English (suffix 3);
            // e.g. "Seconds" under English edits "Slide Delay After Sound Sec 3".
            int index3 = row.getKind() == 0 ? 1 : 3;
            if (row.getLabel().equals("Seconds")) {
                MenuItem item = new MenuItem("Slide Delay After Sound Sec " + index3, "Seconds", null,
                        "Edit Current Deck", 4, "In Seconds\nValid values: 0 to 45", null, null, false, 0, null);
                navigator.openScreen(this, ScreenActivity.class, item, 5, deck.getRootDeck(), deck, appState.getSettingsGroup());
            }
            else {
                MenuItem item = new MenuItem("Slide Delay After Sound Perc " + index3, "% of Sound Length", null,
                        "Edit Current Deck", 4, "Valid values: 0 to 400", null, null, false, 0, null);
                navigator.openScreen(this, ScreenActivity.class, item, 5, deck.getRootDeck(), deck, appState.getSettingsGroup());
            }
        }
        else if (mode.equals("Sound")) {
            // Rows other than Play Button Location are the per-direction Side rows.
            if (row.getLabel().equals("Play Button Location")) {
                MenuItem item = new MenuItem("Play Button Location", null, null, "List", 0, null, null, null, false, 0, null);
                navigator.openScreen(this, ScreenActivity.class, item, 0, null, null, appState.getSettingsGroup());
            }
            else {
                int side = row.getLabel().equals("Side 1") ? 1 : 2;
                // The tagged direction deck is passed so SoundSide edits that direction.
                navigator.putArgs("SoundSide" + side, row.getTag(), null);
                navigator.openActivity(this, WordListActivity.class);
            }
        }
        else if (mode.startsWith("SoundSide")) {
            // As in the build, SoundSide1 is side 0 and any other SoundSide mode is side 1.
            int side = mode.equals("SoundSide1") ? 0 : 1;
            if (kind == 0) {
                // Row index 0, 1, 2 maps to sound number 0, 1, 3; the rebuild refreshes the checks
                // and enables or disables the Play Count and Repeat Delay rows.
                int number = row.getIndex() == 0 ? 0 : (row.getIndex() == 1 ? 1 : 3);
                VocabHelper.setSoundNum(deck, side, number);
                refreshTable();
            }
            else if (kind == 1) {
                // The current sound number becomes the setting suffix, e.g. English gives "Play
                // Count 3"; these rows are disabled in the build when the number is 0.
                int index = VocabHelper.getSoundNum(deck, side);
                if (row.getLabel().equals("Play Count")) {
                    MenuItem item = new MenuItem("Play Count " + index, "Play Count", null,
                            "Edit Current Deck", 5, "Play sound X times\nValid values: 1 to 100.  Default = 1 || Play Count Footer", null, null, false, 0, null);
                    navigator.openScreen(this, ScreenActivity.class, item, 5, deck.getRootDeck(), deck, appState.getSettingsGroup());
                }
                else if (row.getLabel().equals("Repeat Delay")) {
                    MenuItem item = new MenuItem("Play Delay " + index, "Repeat Delay", null,
                            "Edit Current Deck", 5, "Delay X seconds between repeats\nValid values: 0 to 100.  Default = 0 || Repeat Delay Footer", null, null, false, 0, null);
                    navigator.openScreen(this, ScreenActivity.class, item, 5, deck.getRootDeck(), deck, appState.getSettingsGroup());
                }
            }
            else {
                // The remaining section holds only Auto Play, so its check state is stored for
                // this side.
                VocabHelper.setSubDeckEnabled(deck, side, row.isChecked());
            }
        }
        else if (mode.equals("ChineseVoice") || mode.equals("EnglishVoice")) {
            // The selection is written to the deck found for each of directions 1 to 3, slot 0 for
            // Chinese and 2 for English, which is where DirectionOptions reads the labels.
            boolean isChinese = mode.equals("ChineseVoice");
            TtsHelper.VoiceItem selectedVoice = (TtsHelper.VoiceItem) row.getTag();
            for (int dir = 1; dir <= 3; dir++) {
                Deck2.findDeck(appState.getAllDecks(), dir, true).getConfig()
                        .setVoice(isChinese ? 0 : 2, selectedVoice.getId());
            }
        }
        else if (mode.equals("WordList")) {
            // A body tap changes selections in the current selection set, picked by the alternate
            // flag.
            if (!accessoryTap) {
                int altIndex = deck.getConfig().useAlternate() ? 1 : 0;
                // Toggle All flips each word separately rather than setting one value, so a
                // section with 2 of 5 selected ends with the other 3 selected; the table is
                // rebuilt to show the new states.
                if (row.getLabel().equals("Toggle All")) {
                    WordListState.WordSection section = (WordListState.WordSection) row.getTag();
                    for (WordListState.WordItem word : (ArrayList<WordListState.WordItem>) section.items) {
                        word.setSelected(altIndex, !word.isSelected(altIndex));
                    }
                    deck.getWordListState().save();
                    table.setTableDef(buildTableDef());
                }
                else {
                    ((WordListState.WordItem) row.getTag()).setSelected(altIndex, row.isChecked());
                    // A single word takes the row's check state and the word-list state is saved.
                    deck.getWordListState().save();
                }
                // The deck is saved after either kind of change.
                deck.saveDeck();
            }
            else if (!row.getLabel().equals("Toggle All")) {
                // Long-press or accessory on a word passes it as the fourth argument, which
                // onCreate reads into selectedWord for WordList_ShowWords.
                navigator.putArgs("WordList_ShowWords", deck, selectedList, row.getTag());
                navigator.openActivity(this, WordListActivity.class);
            }
        }
        else if (mode.equals("ManageLists")) {
            // Each row opens the matching list-management mode for this deck.
            if (row.getLabel().equals("Add List")) {
                navigator.putArgs("AddList", deck, null);
                navigator.openActivity(this, WordListActivity.class);
            }
            else if (row.getLabel().equals("Delete List")) {
                navigator.putArgs("DeleteList", deck, null);
                navigator.openActivity(this, WordListActivity.class);
            }
            else if (row.getLabel().equals("Reorder Lists")) {
                navigator.putArgs("ReorderLists", deck, null);
                navigator.openActivity(this, WordListActivity.class);
            }
        }
        else if (mode.equals("AddList")) {
            // The confirm dialog has two buttons and button index 1 confirms; GetListText is
            // requested for the tapped list's id.
            VocabHelper.WordListItem item = (VocabHelper.WordListItem) row.getTag();
            ConfirmListener listener = new ConfirmListener() {
                @Override
                public void onConfirm(String selected, String value, int index3) {
                    if (index3 == 1) {
                        ResultCallback result = new ResultCallback() {
                            @Override
                            public void onResult(Object errorObj, Object resultObj) {
                                String error = (String) errorObj;
                                HashMap resultMap = (HashMap) resultObj;
                                navigator.hideProgress();
                                if (error != null) {
                                    navigator.showDialog("Error", error, 1, null);
                                    return;
                                }
                                VocabHelper.SyncData serverData = VocabHelper.SyncData.fromMap(resultMap);
                                // The response must contain exactly one word list; anything else
                                // shows an error and changes nothing.
                                if (serverData.wordListArray == null || serverData.wordListArray.size() != 1) {
                                    navigator.showDialog("Error", "Invalid response from server.", 1, null);
                                    return;
                                }
                                // After the list is added the rebuild finds it installed, so its
                                // row turns disabled.
                                deck.getWordListState().addList((VocabHelper.WordListItem) serverData.wordListArray.get(0));
                                refreshTable();
                            }
                        };
                        navigator.showProgress(WordListActivity.this);
                        VocabHelper.SyncData requestData = new VocabHelper.SyncData();
                        requestData.wordListId = item.id;
                        AppUtils.sendRequest("GetListText", requestData.toMap(), "Vocab", VocabHelper.getServerUrl(), result);
                    }
                }
            };
            navigator.showDialog("Add List?", item.name, 2, listener);
        }
        else if (mode.equals("DeleteList")) {
            // With two or fewer lists, deletion is refused before any confirmation is shown.
            if (deck.getWordListState().getLists().size() <= 2) {
                navigator.showDialog(null, "You can't delete the last word list.", 1, null);
                return;
            }
            WordListState.WordList wordList = (WordListState.WordList) row.getTag();
            ConfirmListener listener = new ConfirmListener() {
                @Override
                public void onConfirm(String selected, String value, int index4) {
                    if (index4 == 1) {
                        // Removal happens only on confirm, and the rebuild drops the row.
                        deck.getWordListState().removeList(wordList);
                        refreshTable();
                    }
                }
            };
            navigator.showDialog("Delete List?", wordList.name, 2, listener);
        }
        else if (mode.equals("ReorderLists")) {
            // The list moves from the row where the reorder started to the index of the row it was
            // dropped on.
            int index2 = table.getInitalSelectedReorderTableRow().getIndex();
            int newIndex = row.getIndex();
            deck.getWordListState().moveList(index2, newIndex);
        }
    }

    /**
     * Replaces the whole definition, so any state change shows once this is called.
     */
    private void refreshTable() {
        table.setTableDef(buildTableDef());
    }

    // ----------------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the base class sets skipCreate, no arguments are read and no views are built.
        super.onCreate(savedInstanceState);
        if (skipCreate) {
            return;
        }
        // Arguments: mode, deck, word list and an optional word item.
        mode = (String) navigator.getArgs().get(0);
        // Argument order is 0 mode, 1 deck, 2 word list, 3 optional word, the same order putArgs
        // and openScreen use when opening this screen.
        deck = (Deck2) navigator.getArgs().get(1);
        selectedList = (WordListState.WordList) navigator.getArgs().get(2);
        if (navigator.getArgs().size() >= 4) {
            selectedWord = (WordListState.WordItem) navigator.getArgs().get(3);
        }
        // The shared argument list is cleared once read so the next screen opened starts from
        // empty arguments.
        navigator.getArgs().clear();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Modes without a fixed title use the selected word's name, then the selected list's name,
        // then the mode string; e.g. WordList shows the list name and WordList_ShowWords the word
        // name.
        String titleText = mode.equals("StudyOptions")
                ? "Study Options"
                : (mode.equals("CardsToStudy")
                        ? "Cards to Study"
                        : (mode.equals("CardsToStudy_Alt")
                                ? "Additional Streak / Interval"
                                : (mode.equals("CardsToStudy_AltDir")
                                        ? "Other Direction"
                                        : (mode.equals("ManageLists")
                                                ? "Manage Lists"
                                                : (mode.equals("AddList")
                                                        ? "Add List"
                                                        : (mode.equals("DeleteList")
                                                                ? "Delete List"
                                                                : (mode.equals("ReorderLists")
                                                                        ? "Reorder Lists"
                                                                        : (mode.equals("DeckOptions")
                                                                                ? "Study Options"
                                                                                : (mode.equals("DirectionOptions") ? deck.getName()
                                                                                        : (mode.equals("Question") ? "Question"
                                                                                                : (mode.equals("SpellingAnswer") ? "Spelling"
                                                                                                        : (mode.equals("BasicStudyOptions") ? "Basic Study"
                                                                                                                : (mode.equals("SoundSide1") ? "Sound Side 1"
                                                                                                                        : (mode.equals("SoundSide2") ? "Sound Side 2"
                                                                                                                                : (mode.equals("ChineseVoice") ? "Chinese Voice"
                                                                                                                                        : (mode.equals("EnglishVoice") ? "English Voice"
                                                                                                                                                : (mode.equals("Slideshow_AfterSound") ? "Delay After Sound"
                                                                                                                                                        : (selectedWord != null ? selectedWord.name : (selectedList != null ? selectedList.name : mode)))))))))))))))))));
        titleText = navigator.getTitleFor(titleText);
        // The toolbar's action callback forwards each tag to onToolbarItem.
        layout.addView(toolbar = new FooterView(this, titleText, true, 11, 0, new ActionCallback() {
            @Override
            public void onAction(int tag) {
                onToolbarItem(tag);
            }
        }), -1, -2);
        setTitle(toolbar.getTitle());
        // The table starts with the current mode's rows, and its click listener forwards every
        // tap, with the accessory flag, to onRowClicked.
        layout.addView(table = new TableListView(this, buildTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean customAction) {
                onRowClicked(row, customAction);
            }
        }), navigator.layoutParams(-1, -2, 1, 0, 0));
        // Long press is turned on only for these modes, where it is used to view a list's or
        // word's details.
        if (mode.equals("WordList") || mode.equals("StudyOptions") || mode.equals("DeckOptions")) {
            table.enableLongPress();
        }
        // ReorderLists adds a DeleteCounter bound to the table, which is loaded and shown at once.
        if (mode.equals("ReorderLists")) {
            layout.addView(deleteCounter = new DeleteCounter(this, 2, null, table, null), -1, navigator.dpToPx(68));
            table.bindEditors(null, deleteCounter);
            deleteCounter.load();
            deleteCounter.show();
        }
        setContentLayout(layout);
    }

    /**
     * Rebuilds the table when returning from a child screen.
     */
    @Override
    protected void onRestart() {
        // Returning from a child screen rebuilds the rows so changed settings show, unless a word
        // list was passed in.
        super.onRestart();
        // The word-list screens are not rebuilt here.
        if (selectedList == null) refreshTable();
        // A StudyOptions screen in study mode 3 also saves the deck on return.
        if (mode.equals("StudyOptions") && deck.getConfig().getMode() == 3) {
            deck.saveDeck();
        }
    }

    private void onToolbarItem(int tag) {
    }

}
