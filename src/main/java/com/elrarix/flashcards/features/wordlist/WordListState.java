package com.elrarix.flashcards.features.wordlist;

import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The word lists installed for a vocabulary deck and which of their words are picked for study, in
 * two slots (normal and alternate). A list's text, as the vocab server sends it, has one word a line,
 * "word<TAB>card numbers" (1-based, comma separated); a line "# title" starts a section. The lists and
 * the picks are kept in <data path>WordLists/<deck type>.json.
 */
public class WordListState {
    /** Set when a card edit changed what the lists show; the study screen then reloads. */
    public static boolean changed;
    /** Set when a word was added to or removed from a list while studying. */
    public static boolean modified;

    private static final AppUtils util = AppUtils.getInstance();

    /** Picks changed and not yet saved. */
    public boolean dirty;
    /** The study's card choice made from the lists is current; cleared when a list changes, so it is made again. */
    public boolean enabled;
    private final Deck2 deck;
    private final ArrayList lists = new ArrayList();

    /** A card's place in a list: scored in a slot when its word is picked there. */
    public static class Entry {
        public WordList info;
        public WordItem word;

        public boolean isScored(int slot) {
            return word.isSelected(slot);
        }
    }

    /** A search-index bucket of the deck: how many cards it holds. */
    public static class Bucket {
        public int count;
    }

    public static class WordItem {
        public String name;
        public ArrayList<Integer> indices = new ArrayList<Integer>();
        private final boolean[] selected = new boolean[2];

        public boolean isSelected(int slot) {
            return selected[slot];
        }

        public void setSelected(int slot, boolean value) {
            selected[slot] = value;
        }
    }

    public static class WordSection {
        public String title = "";
        public ArrayList items = new ArrayList();
    }

    public static class WordList {
        public VocabHelper.WordListItem item;
        public int id;
        public String name;
        public String description;
        public int position;
        public int known;
        public int total;
        public ArrayList sections = new ArrayList();

        /** True when no section has a title. */
        public boolean isUnnamed() {
            for (WordSection section : (ArrayList<WordSection>) sections)
                if (section.title.length() != 0) return false;
            return true;
        }
    }

    public WordListState(Deck2 deck) {
        this.deck = deck;
        reload();
    }

    /** Installs a list from the vocab server in this deck's lists. */
    public void addList(VocabHelper.WordListItem item) {
        if (findList(item.id) != null) return;
        lists.add(makeList(item, new ArrayList<String>()));
        save();
    }

    private String filePath() {
        return AppSettings.getInstance().getDataPath() + "WordLists/" + deck.getDeckType() + ".json";
    }

    public ArrayList getLists() {
        return lists;
    }

    public WordList findList(int id) {
        for (WordList list : (ArrayList<WordList>) lists)
            if (list.id == id) return list;
        return null;
    }

    public void removeList(WordList list) {
        lists.remove(list);
        save();
    }

    public void moveList(int from, int to) {
        lists.add(to, lists.remove(from));
        save();
    }

    // The quick list: cards picked while studying or editing, one "text<TAB>card number" line each, kept as list 0 at the top.
    private WordList quickList() {
        WordList list = findList(0);
        if (list == null) {
            VocabHelper.WordListItem item = new VocabHelper.WordListItem();
            item.name = "Quick List";
            item.deckId = deck.getDeckType();
            item.text = "";
            lists.add(0, list = makeList(item, null));
        }
        return list;
    }

    private String quickLine(CardItem card) {
        int number = deck.getCards().indexOf(card) + 1;
        String front = card.getFieldText(0) == null ? "" + number : card.getFieldText(0).replace('\t', ' ').replace('\n', ' ');
        return (front.startsWith("#") ? " " + front : front) + "\t" + number;
    }

    public boolean contains(CardItem card) {
        return ("\n" + quickList().item.text).contains("\n" + quickLine(card) + "\n");
    }

    public void add(CardItem card) {
        if (contains(card)) return;
        quickList().item.text += quickLine(card) + "\n";
        dirty = true;
    }

    public void remove(CardItem card) {
        WordList list = quickList();
        list.item.text = ("\n" + list.item.text).replace("\n" + quickLine(card) + "\n", "\n").substring(1);
        dirty = true;
    }

    /** Saves a changed quick list and reads the lists again, so counts and card links follow it. */
    public void refresh() {
        save();
        reload();
    }

    /** Reads the lists and picks again, links the deck's cards to their words and counts them. */
    public void reload() {
        lists.clear();
        for (CardItem card : (ArrayList<CardItem>) deck.getCards()) card.wordListEntries = null;
        String text = util.fileExists(filePath()) ? util.readTextFile(filePath(), false) : null;
        Object stored = text == null ? null : JSONValue.parse(text);
        if (stored instanceof JSONArray) {
            for (Object obj : (JSONArray) stored) {
                HashMap map = (HashMap) obj;
                lists.add(makeList(VocabHelper.WordListItem.fromMap(map), (ArrayList<String>) map.get("Selected")));
            }
        }
        quickList();
        for (int i = 0; i < lists.size(); i++) ((WordList) lists.get(i)).position = i;
        dirty = false;
    }

    // Builds a list from its text; picked holds "slot:word" for each pick.
    private WordList makeList(VocabHelper.WordListItem item, ArrayList<String> picked) {
        WordList list = new WordList();
        list.item = item;
        list.id = item.id;
        list.name = item.name;
        list.description = item.desc;
        list.position = lists.size();
        WordSection section = new WordSection();
        list.sections.add(section);
        for (String line : (item.text == null ? "" : item.text).split("\r?\n")) {
            if (line.startsWith("#")) {
                if (section.items.size() > 0 || section.title.length() > 0) list.sections.add(section = new WordSection());
                section.title = line.substring(1).trim();
                continue;
            }
            String[] parts = line.split("\t");
            if (parts[0].trim().length() == 0) continue;
            WordItem word = new WordItem();
            word.name = parts[0].trim();
            boolean known = parts.length > 1;
            for (String number : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                int index = util.parseInt(number.trim());
                word.indices.add(index);
                if (index > 0 && index <= deck.getCards().size()) {
                    CardItem card = (CardItem) deck.getCards().get(index - 1);
                    Entry entry = new Entry();
                    entry.info = list;
                    entry.word = word;
                    if (card.wordListEntries == null) card.wordListEntries = new ArrayList();
                    card.wordListEntries.add(entry);
                    known &= card.isLearned(0);
                }
                else known = false;
            }
            for (int slot = 0; slot < 2; slot++) word.setSelected(slot, picked != null && picked.contains(slot + ":" + word.name));
            section.items.add(word);
            list.total++;
            if (known) list.known++;
        }
        if (section.items.size() == 0 && list.sections.size() > 1) list.sections.remove(section);
        return list;
    }

    /** Writes the lists and picks, and renumbers the lists' positions. */
    public void save() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < lists.size(); i++) {
            WordList list = (WordList) lists.get(i);
            list.position = i;
            JSONObject map = new JSONObject();
            map.put("Id", list.id);
            map.put("DeckId", list.item.deckId);
            map.put("Name", list.name);
            map.put("Desc", list.description);
            map.put("Group", list.item.group);
            map.put("Text", list.item.text);
            JSONArray picked = new JSONArray();
            for (WordSection section : (ArrayList<WordSection>) list.sections)
                for (WordItem word : (ArrayList<WordItem>) section.items)
                    for (int slot = 0; slot < 2; slot++)
                        if (word.isSelected(slot)) picked.add(slot + ":" + word.name);
            map.put("Selected", picked);
            array.add(map);
        }
        util.writeFile(util.toBytes(array.toJSONString()), filePath());
        dirty = false;
    }
}
