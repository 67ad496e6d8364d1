/*
 * Builds the filtered, optionally sectioned row list that a card list view reads through
 * fillRowInfo. Setters store filter, grouping and search settings; rebuild then takes a card list
 * from the Deck2 and runs up to three passes (range marks, the filterMode test, the parsed search
 * terms), each of which can clear a card's needsSave flag to hide it. The cards that are still
 * flagged go into cardOrder, along with section header entries. fillRowInfo later turns a row
 * number back into either a card or a header label. The text pass reads searchTerms, which only
 * setFilterText fills, so search text must be set through it before rebuild.
 */
package app.card;

import android.os.Build;

import anim.CardAnimations;
import app.listing.RowHolder;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;
import java.util.ArrayList;
import java.util.Iterator;

public class CardListing
{
    /**
     * Static, so all instances share it, and each constructor reassigns it; its matcher does the
     * substring searches in rebuild.
     */
    private static AppFacade textUtils;
    /**
     * Number of valid entries at the front of cardOrder, header rows included.
     */
    private int rowCount;
    private Deck2 deck;
    /**
     * Card list chosen by rebuild; cardOrder entries of zero or more index into it.
     */
    private ArrayList cards;
    private CardItem selectedCard;
    /**
     * Row table: a value of zero or more is an index into cards, and a value of -n names
     * sectionLabels entry n-1. Only the first rowCount entries are valid.
     */
    private int[] cardOrder;
    /**
     * Zero means no grouping; a value g is passed on as group index g-1. A non-zero secondaryGroup
     * takes precedence over primaryGroup in rebuild.
     */
    private int primaryGroup;
    private int secondaryGroup;
    /**
     * Number of cards kept by the last rebuild, with header rows excluded.
     */
    private int visibleCount;
    private int sectionCount;
    /**
     * Group key for each position of cards; filled only when secondaryGroup is non-zero and null
     * otherwise.
     */
    private ArrayList sectionKeys;
    private ArrayList sectionLabels;
    /**
     * Selects the test rebuild applies: 1, 2, 3, 9, 11, 12, 13 and 14 each test one card property
     * or field, 4 to 8 use the per-sub-deck range marks, and any other value keeps every card.
     */
    private int filterMode;
    private int matchType;
    private int matchValue;
    private int matchIndex;
    /**
     * Inclusive bounds for the range filters; a rangeMax of -1 also admits cards whose media count
     * is zero (modes 4 and 5) or whose interval is at most 1 (mode 6).
     */
    private int rangeMin;
    private int rangeMax;
    /**
     * Lowercased, space-collapsed search text, or null; it is only set through setFilterText.
     */
    private String filterText;
    /**
     * Text for filterMode 13, compared against the field that matchValue selects.
     */
    private String searchText;
    private boolean wholeWord;
    /**
     * Raised by some setters when a value changes, and cleared at the end of rebuild.
     */
    private boolean dirty;
    private boolean autoCorrect;
    /**
     * True when the raw text given to setFilterText ended with a space; it is passed on to
     * VocabHelper.applyFilter.
     */
    private boolean trailingSpace;
    /**
     * Result of VocabHelper.applyFilter; only rebuild in vocab mode updates it.
     */
    private boolean hasResults;
    /**
     * One SearchTerm per space-separated word of filterText; a card has to match all of them to
     * stay.
     */
    private ArrayList searchTerms;
    private final static AppUtils appUtils = AppUtils.getInstance();
    private final static AppSettings appConfig = AppSettings.getInstance();
    /**
     * One word of the search text. matchMode 0 is a plain substring; 1 (word ending in ".") is a
     * whole word; 2 (ending in "*") is text at the start of a field; 3 (ending in "*.") is text at
     * the start of a field followed by a separator.
     */
    public static class SearchTerm
    {
        public String text;
        public int matchMode;
        public int hits;
    }
    /**
     * sectionLabels is created here because rebuild clears it. cards and cardOrder stay null until
     * the first rebuild, so fillRowInfo needs a rebuild before it is called.
     */
    public CardListing(Deck2 deck)
    {
        super();
        this.deck = deck;
        this.sectionLabels = new ArrayList();
        textUtils = AppFacade.getInstance();
    }

    // Negative entries of cardOrder refer to section headers, the others to indexes into cards
    public void fillRowInfo(int row, RowHolder holder) {
        // Card rows get type 0 and header rows type 1. An index past the end of cards gives a null
        // card instead of an exception.
        int index = this.cardOrder[row];
        if(index >= 0) {
            holder.type = 0;
            holder.header = null;
            // The mirrored lookup below applies only to an ungrouped listing of a reversed deck in
            // which every card is visible; in all other cases the stored index is used as is.
            if((this.primaryGroup != 0 || this.secondaryGroup != 0) || !this.deck.isReversed()) {
                if(index < this.cards.size()) {
                    holder.card = (CardItem)this.cards.get(index);
                } else {
                    holder.card = null;
                }
            } else if(this.visibleCount != this.deck.getAllCards().size()) {
                if(index < this.cards.size()) {
                    holder.card = (CardItem)this.cards.get(index);
                } else {
                    holder.card = null;
                }
            } else {
                // Counts from the end of cards: with 10 cards, stored index 0 reads card 9 and
                // index 9 reads card 0.
                index = this.cards.size() - index - 1;
                if(index < this.cards.size()) {
                    holder.card = (CardItem)this.cards.get(index);
                } else {
                    holder.card = null;
                }
            }
        } else {
            holder.type = 1;
            holder.card = null;
            // Header entries are stored as -(label position + 1), so -1 reads label 0 and -3 reads
            // label 2.
            holder.header = (String)this.sectionLabels.get(-index - 1);
        }
    }

    public CardItem getSelectedCard() {
        return this.selectedCard;
    }

    /**
     * Row of the selected card from the last rebuild, or -1 when that card is not shown.
     */
    public int getSelectedRow() {
        return this.selectedRow;
    }

    public int getFilterMode() {
        return this.filterMode;
    }

    public int getRowCount() {
        return this.rowCount;
    }

    public String getFilterText() {
        return this.filterText;
    }

    public int getVisibleCount() {
        return this.visibleCount;
    }

    public ArrayList getCards() {
        return this.cards;
    }

    private int selectedRow;

    /**
     * Recomputes cards, cardOrder, sectionLabels, visibleCount, rowCount and selectedRow from the
     * current settings. A card stays visible only while needsSave is true; the passes below may
     * clear it, and only the reset at the start sets it.
     */
    public void rebuild() {
        // A non-zero secondaryGroup uses the deck's grouped list with a parallel key list.
        // Otherwise rebuild uses, without keys, either the vocab list, the sorted list or one
        // category's cards.
        if(this.secondaryGroup == 0) {
            if(this.deck.vocabMode) {
                this.cards = this.deck.getAllCards();
            } else if(this.primaryGroup == 0) {
                this.cards = this.deck.getSortedCards();
            } else {
                this.cards = this.deck.getCardsByCategory(this.primaryGroup - 1);
            }
            this.sectionKeys = null;
        } else {
            this.cards = this.deck.getGroupedCards();
            this.sectionKeys = this.deck.getGroupKeys();
        }
        // Grows the row table when fewer than 500 spare slots remain. With 100 cards the table
        // gets 610 slots and is reused until the list holds 111 cards, at which point it grows to
        // 621. The spare slots hold the section header rows.
        if(this.cardOrder == null || this.cards.size() + 500 > this.cardOrder.length) {
            this.cardOrder = new int[this.cards.size() + 510];
        }

        // True when normalizing changes the filter text
        boolean accented = this.filterText != null && !this.filterText.equals(appUtils.normalize(this.filterText));

        // Every card of the deck starts visible; the passes below clear needsSave on the cards
        // they hide.
        Iterator iterator = this.deck.getAllCards().iterator();
        while(iterator.hasNext()) {
            ((CardItem)iterator.next()).needsSave = true;
        }

        // Range filters mark the matching cards of each sub deck
        if(this.filterMode == 8 || this.filterMode == 4 || this.filterMode == 5 || this.filterMode == 6 || this.filterMode == 7) {
            // Marks are cleared first, so a card ends up marked if it matched in at least one leaf
            // sub deck.
            for(CardItem card : (ArrayList<CardItem>) this.deck.getAllCards()) {
                card.setMarked(false);
            }

            this.deck.prepareSubDecks();
            for(Deck2 subDeck : (ArrayList<Deck2>) this.deck.getLeafDecks()) {
                this.deck.select(subDeck, true);
                // deckIndex is this deck's position among the sub deck's study options, and it
                // selects which per-deck values the card calls below read.
                int deckIndex = subDeck.getStudyOptions().indexOf(this.deck);
                for(CardItem card : (ArrayList<CardItem>) this.deck.getAllCards()) {
                    // Cards that are not eligible are never marked, so the range filters hide
                    // them.
                    if(!card.isEligible()) {
                        continue;
                    }

                    boolean matches;
                    if(this.filterMode == 4) {
                        // Mode 4 matches cards whose getDupCount value lies within [rangeMin,
                        // rangeMax] and whose media count is non-zero, or, when rangeMax is -1,
                        // cards whose media count is zero. Example: rangeMin 2 and rangeMax 5
                        // match a card with count 3 and media count 1.
                        matches = card.getDupCount(deckIndex) >= this.rangeMin && card.getDupCount(deckIndex) <= this.rangeMax && card.getMediaCount(deckIndex) != 0
                                || card.getMediaCount(deckIndex) == 0 && this.rangeMax == -1;
                    } else if(this.filterMode == 5) {
                        matches = card.getPercentCorrect(deckIndex) >= this.rangeMin && card.getPercentCorrect(deckIndex) <= this.rangeMax && card.getMediaCount(deckIndex) != 0
                                || card.getMediaCount(deckIndex) == 0 && this.rangeMax == -1;
                    } else if(this.filterMode == 6) {
                        // Mode 6 needs an interval of exactly 2 for the range test; with rangeMax
                        // -1 it also matches cards whose interval is at most 1.
                        matches = card.getDueDays(deckIndex) >= this.rangeMin && card.getDueDays(deckIndex) <= this.rangeMax && card.getIntervalOf(deckIndex) == 2
                                || card.getIntervalOf(deckIndex) <= 1 && this.rangeMax == -1;
                    } else if(this.filterMode == 7) {
                        // Mode 7 has no separate case for rangeMax -1.
                        matches = card.daysSinceReview(deckIndex) >= this.rangeMin && card.daysSinceReview(deckIndex) <= this.rangeMax && card.getIntervalOf(deckIndex) == 2;
                    } else {
                        // Mode 8 marks every eligible card.
                        matches = this.filterMode == 8;
                    }

                    if(matches) {
                        card.setMarked(true);
                    }
                }
            }

            // Cards left unmarked are hidden before the per-card tests run.
            for(CardItem card : (ArrayList<CardItem>) this.deck.getAllCards()) {
                if(!card.isMarked()) {
                    card.needsSave = false;
                }
            }
        }

        // Per-card filter pass: continue cardLoop keeps the card, while leaving the hide block
        // falls through to clearing needsSave.
        cardLoop:
        for(CardItem card : (ArrayList<CardItem>) this.cards) {
            if(!card.needsSave) {
                continue;
            }

            hide: {
                // Mode 1 keeps the cards for which hasEntryOf(matchType, matchValue) holds.
                if(this.filterMode == 1) {
                    if(card.hasEntryOf(this.matchType, this.matchValue)) {
                        continue cardLoop;
                    }
                } else {
                    boolean keep;
                    if(this.filterMode == 2) {
                        // Mode 2 keeps a card whose interval at matchIndex equals matchType and
                        // which has no media there. With matchType 2 it also keeps any card
                        // without media, unless the study mode is 3. With matchType 3 it keeps
                        // only cards that have media.
                        keep = this.matchType != 3 && card.getIntervalOf(this.matchIndex) == this.matchType && !card.hasMedia(this.matchIndex);
                        if(this.matchType == 2 && this.deck.getStudyOptions().getMode() != 3 && !card.hasMedia(this.matchIndex)) {
                            keep = true;
                        }
                        if(this.matchType == 3 && card.hasMedia(this.matchIndex)) {
                            continue cardLoop;
                        }
                    } else {
                        if(this.filterMode == 3) {
                            // Mode 3: matchType 1 keeps new cards, and any other matchType keeps
                            // cards that are not new.
                            if(card.isNewCard() == (this.matchType == 1)) {
                                continue cardLoop;
                            }
                            break hide;
                        }
                        if(this.filterMode == 14) {
                            // Mode 14 applies the same rule to hasMedia(matchIndex).
                            if(card.hasMedia(this.matchIndex) == (this.matchType == 1)) {
                                continue cardLoop;
                            }
                            break hide;
                        }
                        if(this.filterMode == 9) {
                            // Modes 9, 11 and 12 keep, in turn, cards with a note, locked cards
                            // and flagged cards.
                            if(card.getNote() != null) {
                                continue cardLoop;
                            }
                            break hide;
                        }
                        if(this.filterMode == 11) {
                            if(card.isLocked()) {
                                continue cardLoop;
                            }
                            break hide;
                        }
                        if(this.filterMode == 12) {
                            if(card.isFlagged()) {
                                continue cardLoop;
                            }
                            break hide;
                        }
                        // Any mode not handled above and outside 4 to 8 keeps the card, unless it
                        // is mode 13 with non-empty searchText.
                        if(this.filterMode != 8 && this.filterMode != 4 && this.filterMode != 5 && this.filterMode != 6 && this.filterMode != 7) {
                            if(this.filterMode == 13 && this.searchText != null && this.searchText.length() != 0) {
                                // Mode 13 compares only the field that matchValue selects.
                                String value = card.getFieldValue(this.matchValue);
                                if(!this.wholeWord) {
                                    if(this.deck.vocabMode) {
                                        // In vocab mode, VocabHelper.isExcluded makes the
                                        // decision.
                                        if(!VocabHelper.isExcluded(card, this.matchValue, this.searchText)) {
                                            continue cardLoop;
                                        }
                                        break hide;
                                    }

                                    if(value != null && appUtils.matchesText(value, this.searchText)) {
                                        continue cardLoop;
                                    }
                                    break hide;
                                }

                                // Whole word match: the text must be surrounded by separators
                                String term = this.searchText;
                                // Tries each occurrence in turn until one has separators on both
                                // sides; running out of occurrences hides the card.
                                int from = 0;
                                while(true) {
                                    int pos = textUtils.matcher.indexOf(value, term, from);
                                    if(pos == -1) {
                                        break hide;
                                    }

                                    // Field edges count as a space. For value "cat dog" and term
                                    // "dog", pos is 4, before is the character at index 3, and
                                    // after is " " because 4 + 3 equals the length 7.
                                    String before = pos == 0 ? " " : value.substring(pos - 1, pos);
                                    String after = pos + term.length() == value.length() ? " "
                                            : value.substring(term.length() + pos, term.length() + pos + 1);
                                    boolean separatedBefore = CardAnimations.getSeparators().contains(before);
                                    boolean separatedAfter = CardAnimations.getSeparators().contains(after);
                                    if(separatedBefore && separatedAfter) {
                                        break;
                                    }

                                    // Resumes after the rejected occurrence, so occurrences that
                                    // overlap it are not tried.
                                    from = pos + term.length();
                                }
                            }
                            continue cardLoop;
                        }
                        keep = card.isMarked();
                    }

                    if(keep) {
                        continue cardLoop;
                    }
                }
            }

            card.needsSave = false;
        }

        // Vocab mode hands text filtering to VocabHelper and switches cards to deck.vocabResults,
        // so the row indexes below refer to that list.
        if(this.deck.vocabMode) {
            this.hasResults = VocabHelper.applyFilter(this.deck, this.filterText, this.trailingSpace, this.autoCorrect);
            this.cards = this.deck.vocabResults;
        }

        // Text pass for the normal mode: a card stays only if the parsed search terms match its
        // fields.
        if(!this.deck.vocabMode && this.filterText != null && this.filterText.length() != 0) {
            searchLoop:
            for(CardItem card : (ArrayList<CardItem>) this.cards) {
                if(!card.needsSave) {
                    continue;
                }

                hide: {
                    // A single plain term takes the shorter path below; several terms, or one term
                    // with a suffix, go through the per-term loop.
                    if(this.searchTerms.size() != 1 || ((SearchTerm)this.searchTerms.get(0)).matchMode != 0) {
                        // Every term has to match in one of the fields
                        for(SearchTerm term : (ArrayList<SearchTerm>) this.searchTerms) {
                            // A plain term needs a substring match in one of fields 0 to 8;
                            // reaching field 9 without one hides the card.
                            if(term.matchMode == 0) {
                                int field = 0;
                                while(true) {
                                    if(field >= 9) {
                                        break hide;
                                    }

                                    String fieldText;
                                    if(accented) {
                                        fieldText = card.getFieldText(field);
                                    } else {
                                        fieldText = card.getPlainText(field);
                                    }

                                    if(fieldText != null && textUtils.matcher.contains(fieldText, term.text)) {
                                        break;
                                    }
                                    field++;
                                }
                            } else {
                                boolean found = false;
                                for(int field = 0; field < 9; field++) {
                                    String fieldText;
                                    if(accented) {
                                        fieldText = card.getFieldText(field);
                                    } else {
                                        fieldText = card.getPlainText(field);
                                    }

                                    if(fieldText != null) {
                                        String text = term.text;
                                        int mode = term.matchMode;
                                        int from = 0;
                                        while(true) {
                                            // Walks through the occurrences of the term in the
                                            // field until one satisfies the term's mode.
                                            int pos = textUtils.matcher.indexOf(fieldText, text, from);
                                            if(pos == -1) {
                                                break;
                                            }

                                            String before = pos == 0 ? " " : fieldText.substring(pos - 1, pos);
                                            String after;
                                            if(mode == 2) {
                                                after = null;
                                            } else if(pos + text.length() == fieldText.length()) {
                                                after = " ";
                                            } else {
                                                after = fieldText.substring(text.length() + pos, text.length() + pos + 1);
                                            }

                                            // Mode 1 needs separators on both sides, mode 2 only
                                            // needs the text at position 0, and mode 3 needs
                                            // position 0 plus a separator after. Example: a mode 3
                                            // term "run" matches "run fast" if " " is in the
                                            // separator set, and matches "runner" only if "n" is.
                                            boolean separatedBefore = mode != 1 ? false : CardAnimations.getSeparators().contains(before);
                                            boolean separatedAfter;
                                            if(mode == 2) {
                                                separatedAfter = false;
                                            } else {
                                                separatedAfter = CardAnimations.getSeparators().contains(after);
                                            }

                                            if(mode == 1 ? separatedBefore && separatedAfter : mode == 2 ? pos == 0 : mode == 3 && pos == 0 && separatedAfter) {
                                                found = true;
                                                break;
                                            }

                                            // Stepping by at least one keeps the loop moving when
                                            // the term text is empty, as it is for a word that is
                                            // just "*", "." or "*.".
                                            from = pos + Math.max(text.length(), 1);
                                            if(from > fieldText.length()) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                // A term with no qualifying occurrence in any field hides the
                                // card.
                                if(!found) {
                                    break hide;
                                }
                            }
                        }
                        // Every term matched, so the card stays.
                        continue searchLoop;
                    }

                    // Only fields 0 and 1 are searched when advancedVocab is set and the
                    // "advvocab" feature is present; otherwise fields 0 to 8 are searched.
                    int fieldCount = appConfig.advancedVocab && appUtils.getFeatures().contains("advvocab") ? 2 : 9;
                    SearchTerm term = (SearchTerm)this.searchTerms.get(0);
                    for(int field = 0; field < fieldCount; field++) {
                        // On API level 23 and below, plain text is searched with
                        // containsNormalized; setFilterText has already normalized the filter text
                        // on those levels.
                        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            String fieldText = card.getPlainText(field);
                            if(fieldText != null && textUtils.matcher.containsNormalized(fieldText, term.text)) {
                                continue searchLoop;
                            }
                        } else {
                            String fieldText;
                            if(accented) {
                                fieldText = card.getFieldText(field);
                            } else {
                                fieldText = card.getPlainText(field);
                            }

                            if(fieldText != null && textUtils.matcher.contains(fieldText, term.text)) {
                                continue searchLoop;
                            }
                        }
                    }
                }

                card.needsSave = false;
            }
        }

        // Row pass: writes the kept cards into cardOrder in list order and inserts a header row
        // before each run of cards that share a key.
        this.visibleCount = 0;
        this.rowCount = 0;
        this.sectionCount = 0;
        this.sectionLabels.clear();
        int lastKey = -1;
        this.selectedRow = -1;
        int index = -1;
        for(CardItem card : (ArrayList<CardItem>) this.cards) {
            // index advances before the visibility check, so it always equals the card's position
            // in cards and in sectionKeys.
            ++index;
            if(!card.needsSave) {
                continue;
            }

            int key;
            if(this.secondaryGroup == 0) {
                if(this.primaryGroup == 0) {
                    key = 0;
                } else {
                    key = card.getSortKey(this.primaryGroup - 1);
                }
            } else {
                key = (Integer)this.sectionKeys.get(index);
            }

            // A change of key opens a new section, so a key that comes back after a different key
            // opens another section.
            if(key != lastKey) {
                ++this.sectionCount;
                // This only logs when there are more than 501 sections; the count keeps growing.
                if(this.sectionCount > 501) {
                    appUtils.log("More than 501 sections in card listing.");
                }

                String label;
                if(this.secondaryGroup == 0) {
                    if(this.primaryGroup == 0) {
                        label = "";
                    } else {
                        label = card.getSortLabel(this.primaryGroup - 1);
                    }
                } else {
                    Deck2 source;
                    // For deck type 3, category names come from its first linked deck; with no
                    // linked decks, every section is labelled "(no category)".
                    if(this.deck.getDeckType() == 3 && this.deck.getLinkedDecks().size() == 0) {
                        source = null;
                    } else if(this.deck.getDeckType() == 3) {
                        source = (Deck2)this.deck.getLinkedDecks().get(0);
                    } else {
                        source = this.deck;
                    }

                    Category category = source == null ? null : source.getCategory(key, this.secondaryGroup - 1);
                    if(category == null) {
                        label = "(no category)";
                    } else {
                        label = category.getName();
                    }
                }

                this.sectionLabels.add(label);
                // An ungrouped listing keeps a single empty label but gets no header row. The
                // header value is minus the label count, so the first header is -1.
                if(this.primaryGroup != 0 || this.secondaryGroup != 0) {
                    this.cardOrder[this.rowCount] = -this.sectionLabels.size();
                    ++this.rowCount;
                }

                lastKey = key;
            }

            ++this.visibleCount;
            int row = this.rowCount;
            this.cardOrder[row] = index;
            this.rowCount = row + 1;
            // selectedRow stays -1 unless the selected card is among the kept cards; the
            // comparison is by identity.
            if(this.selectedCard != null && card == this.selectedCard) {
                this.selectedRow = row;
            }
        }

        // An empty result forces rowCount to 0.
        if(this.visibleCount == 0) {
            this.rowCount = 0;
        }

        this.dirty = false;
    }

    /**
     * Whether the filtered text returned results
     *
     * @return true if the filtered text returned results
     */
    public boolean hasResults() {
        return this.hasResults;
    }

    /**
     * Sets the current selected card
     *
     * @param card The selected card
     */
    public void setSelectedCard(CardItem card) {
        this.selectedCard = card;
    }

    /**
     * Sets the autocorrect flag
     *
     * @param autoCorrect The autocorrect flag
     */
    public void setAutoCorrect(boolean autoCorrect) {
        this.autoCorrect = autoCorrect;
    }

    /**
     * Sets the filter mode
     *
     * @param mode The filter mode to be set
     */
    public void setFilterMode(int mode) {
        // dirty is raised only when the mode actually changes.
        if(this.filterMode == mode) {
            return;
        }

        this.filterMode = mode;
        this.dirty = true;
    }

    /**
     * Unlike setRangeMin, this does not raise dirty.
     */
    public void setRangeMax(int max) {
        this.rangeMax = max;
    }

    public void setRangeMin(int min) {
        if(this.rangeMin == min) {
            return;
        }

        this.rangeMin = min;
        this.dirty = true;
    }

    /**
     * Like setSearchText, setMatchValue and setWholeWord, this stores the value without raising
     * dirty.
     */
    public void setMatchIndex(int matchIndex) {
        this.matchIndex = matchIndex;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setMatchValue(int matchValue) {
        this.matchValue = matchValue;
    }

    public void setMatchType(int matchType) {
        if(this.matchType == matchType) {
            return;
        }

        this.matchType = matchType;
        this.dirty = true;
    }

    public void setWholeWord(boolean wholeWord) {
        this.wholeWord = wholeWord;
    }

    public void setSecondaryGroup(int group) {
        if(this.secondaryGroup == group) {
            return;
        }

        this.secondaryGroup = group;
        this.dirty = true;
    }
    public void setPrimaryGroup(int group) {
        if(this.primaryGroup == group) {
            return;
        }

        this.primaryGroup = group;
        this.dirty = true;
    }

    public void setFilterText(String text) {
        if(text != null) {
            // Records whether the raw text ended in a space, then trims it and collapses runs of
            // spaces: "  Big   cat " becomes "Big cat" with trailingSpace true.
            this.trailingSpace = text.endsWith(" ");
            text = text.trim();
            while(text.contains("  ")) {
                text = text.replace("  ", " ");
            }
        }

        String current;
        // The comparison treats null and empty alike, but it compares against the stored
        // lowercased text, so "Cat" against a stored "cat" counts as a change.
        if(this.filterText == null) {
            current = "";
        } else {
            current = this.filterText;
        }

        String updated;
        if(text == null) {
            updated = "";
        } else {
            updated = text;
        }
        // An unchanged text returns here, with only trailingSpace updated.
        if(current.equals(updated)) {
            return;
        }

        // The stored text is lowercased, and empty text is stored as null so that rebuild skips
        // the text pass.
        if(text != null && text.length() != 0) {
            updated = text.toLowerCase();
        } else {
            updated = null;
        }

        this.filterText = updated;
        // On API level 23 and below, the filter text is also normalized.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if(this.filterText != null) {
                this.filterText = appUtils.normalize(this.filterText);
            }
        }
        if(this.searchTerms == null) {
            this.searchTerms = new ArrayList();
        }
        this.searchTerms.clear();
        if(this.filterText != null && this.filterText.length() > 0) {
            // A limit of -1 keeps empty pieces, but the trimming and collapsing above leave none.
            String[] words = this.filterText.split(" ", -1);
            int wordCount = words.length;

            for(int w = 0; w < wordCount; ++w) {
                String word = words[w];
                String termText;
                int matchMode;
                // Suffixes are tested longest first, so "run*." becomes mode 3 with text "run"
                // instead of mode 1 with "run*". Example: "big* dog." gives ("big", 2) and ("dog",
                // 1).
                if(word.endsWith("*.")) {
                    matchMode = 3;
                    termText = word.substring(0, word.length() - 2);
                } else if(word.endsWith("*")) {
                    matchMode = 2;
                    termText = word.substring(0, word.length() - 1);
                } else if(word.endsWith(".")) {
                    matchMode = 1;
                    termText = word.substring(0, word.length() - 1);
                } else {
                    termText = word;
                    matchMode = 0;
                }

                SearchTerm term = new SearchTerm();
                term.text = termText;
                term.matchMode = matchMode;
                term.hits = 0;
                this.searchTerms.add(term);
            }
        }

        // Any change in the filter text raises dirty.
        this.dirty = true;
    }
}
