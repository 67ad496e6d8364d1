/*
 * Shows deck statistics in one of two modes, chosen by launch arguments that onCreate reads. When
 * isStatsMode is true it lists All Decks and each loaded deck, and tapping a row relaunches this
 * activity as a report for that choice. When it is false, loadStats gathers deck and config-index
 * entries, fills the sections list and records two section positions, and only then does
 * buildTableDef turn those sections into table rows. Header taps toggle a section and rebuild the
 * table. Row taps in the due-date, streak, percent and interval sections open CardListActivity
 * with that row's range.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;

import listener.ActionCallback;
import callback.ResultCallback;
import listener.RowClickListener;

import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import stats.CardInfo;
import cardlist.CardListArgs;
import data.DeckEntry;
import data.DeckStats;
import stats.Section;

public class DeckStatsActivity extends BaseActivity {

    /**
     * Shared AppUtils instance, used here to translate text, to pass launch arguments between
     * activities through setArgs and getArgs, and to launch them.
     */
    private final AppUtils strings = AppUtils.getInstance();
    /**
     * Shared settings, read for display flags and section visibility and written for
     * statDefaultDeckId and statSectionVisibleFlags.
     */
    private final AppSettings options = AppSettings.getInstance();

    /**
     * Deck the report covers. When it is null, all loaded decks are combined and buildTableDef
     * leaves every row disabled.
     */
    private Deck2 deck;
    /**
     * True shows the deck list; false shows the statistics sections built by loadStats.
     */
    private boolean isStatsMode;
    /**
     * Set from the third launch argument; in report mode it only decides whether the footer gets
     * option code 12 instead of 11.
     */
    private boolean fromCardList;
    /**
     * All decks from Deck2.loadDecks, loaded in both modes. They are the rows of the list, and the
     * deck set loadStats uses when deck is null.
     */
    private ArrayList decks;
    /**
     * Sections built by loadStats, in display order. A section's index here equals its section
     * index in the table, which onCellClicked and onHeaderClicked rely on.
     */
    private ArrayList sections;

    private FooterView titleBar;
    private TableListView tableView;
    /**
     * Single Date reused by toDate; it is created only in report mode, before loadStats needs it.
     */
    private Date date;
    /**
     * Index in sections of the due-date section; it is set only when SR sections are built.
     */
    private int dueDateSectionIndex;
    /**
     * Index of the by Streak / Percent heading; the streak, percent and interval sections follow
     * it at +1, +2 and +3.
     */
    private int percentSectionIndex;

    /**
     * Rebuilds the whole table from current state, so it runs at creation and after every collapse
     * toggle. In list mode, section 0 holds the All Decks row and section 1 holds one row per
     * deck, tagged with its Deck2. In report mode each Section becomes a header, styled 1 for type
     * 0 headings and 2 otherwise, followed by its rows unless it is collapsed.
     */
    private TableDef buildTableDef() {
        boolean rowEnabled;
        TableDef tableDef = new TableDef();
        if (isStatsMode) {
            tableDef.addSection(null, null);
            // The tag is null here; onCellClicked recognizes this row by its section 0, not by its
            // tag.
            tableDef.addRow(tableDef.getSections().size() - 1, 0, "All Decks", null,"", null, true, true, null);
            tableDef.addSection("", null);
            for (Deck2 d : (ArrayList<Deck2>)decks)
                tableDef.addRow(tableDef.getSections().size() - 1, 0, d.getName(), null, null, null, true, true, d);
        }
        else {
            for (Section section : (ArrayList<Section>)sections) {
                tableDef.addHeader(strings.translate(section.title), null, section.type == 0 ? 1 : 2);
                // Read right after addHeader, so it equals this section's index in sections.
                int sectionIndex = tableDef.getSections().size() - 1;
                if (! section.collapsed)
                    for (CardInfo info : (ArrayList<CardInfo>)section.infos) {
                        // only rows of a single deck that open a card list are clickable
                        rowEnabled = deck != null && (sectionIndex >= percentSectionIndex || sectionIndex == dueDateSectionIndex) && info.from != -1;
                        // Rows made by addRange with a from of -1, such as the due-date Total row,
                        // stay disabled. Sections before the streak and percent heading stay
                        // disabled unless they are the due-date section.
                        tableDef.addRow(tableDef.getSections().size() - 1, 6, info.label, info.subtitle, null, null, rowEnabled, rowEnabled, null);
                    }
            }
            tableDef.setRowHeight(60);
        }
        return tableDef;
    }

    /**
     * Date takes milliseconds, so seconds are multiplied by 1000: 1.5 becomes 1500. The shared
     * date field is returned each time, so each result must be used before the next call.
     */
    private Date toDate(double secs) {
        date.setTime((long)(secs * 1000d));
        return date;
    }

    /**
     * In list mode, the All Decks row stores 65000 as statDefaultDeckId and relaunches with a null
     * deck, while a deck row stores that deck's id and relaunches with it. Both relaunch with
     * isStatsMode false. In report mode, the tapped row's from and to go to CardListActivity. The
     * first CardListArgs value is 7 for due date, 4 for streak, 5 for percent and 6 for interval.
     * The deck's config index and a title such as Streak: 3-4 are also passed.
     */
    private void onCellClicked(TableRow row) {
        CardInfo info;
        int sectionIndex = row.getSectionIndex();
        int rowIndex = row.getRowIndex();
        if (isStatsMode) {
            if (sectionIndex == 0) {
                options.statDefaultDeckId = 65000;
                strings.setArgs(null, false, false);
                strings.launch(this, DeckStatsActivity.class);
            }
            else {
                // The tag set in buildTableDef carries this row's Deck2.
                Deck2 deck = (Deck2)row.getTag();
                options.statDefaultDeckId = deck.getId();
                strings.setArgs(deck, false, false);
                strings.launch(this, DeckStatsActivity.class);
            }
            // Returning here keeps list-mode taps from reading sections, which loadStats never
            // fills in that mode.
            return;
        }
        // The row index maps straight onto infos, because an expanded section shows every info in
        // order and a collapsed one shows none.
        info = (CardInfo)((Section)sections.get(sectionIndex)).infos.get(rowIndex);
        if (sectionIndex == dueDateSectionIndex) {
            CardListArgs cardListArgs = new CardListArgs(7, info.from, info.to,
                this.deck.getConfig().getIndex(this.deck),
                String.format(Locale.US, "%s: %s", strings.translate("Due Date"), info.label), 0,
                null, false);
            strings.setArgs(null, this.deck, this.deck.getSortIndex(), null, cardListArgs, false);
            strings.launch(this, CardListActivity.class);
        }
        // This is a plain if, not else-if. The due-date index is either unset at 0 or set before
        // percentSectionIndex, so it is always below percentSectionIndex + 1 and at most one
        // branch runs.
        if (sectionIndex == percentSectionIndex + 1) {
            CardListArgs cardListArgs = new CardListArgs(4, info.from, info.to,
                this.deck.getConfig().getIndex(this.deck),
                String.format(Locale.US, "%s: %s", strings.translate("Streak"), info.label), 0,
                null, false);
            strings.setArgs(null, this.deck, this.deck.getSortIndex(), null, cardListArgs, false);
            strings.launch(this, CardListActivity.class);
        }
        else if (sectionIndex == percentSectionIndex + 2) {
            CardListArgs cardListArgs = new CardListArgs(5, info.from, info.to,
                this.deck.getConfig().getIndex(this.deck),
                String.format(Locale.US, "%s: %s", strings.translate("Percent"), info.label), 0,
                null, false);
            strings.setArgs(null, this.deck, this.deck.getSortIndex(), null, cardListArgs, false);
            strings.launch(this, CardListActivity.class);
        }
        else if (sectionIndex == percentSectionIndex + 3) {
            CardListArgs cardListArgs = new CardListArgs(6, info.from, info.to,
                this.deck.getConfig().getIndex(this.deck),
                String.format(Locale.US, "%s: %s", strings.translate("Interval"), info.label), 0,
                null, false);
            strings.setArgs(null, this.deck, this.deck.getSortIndex(), null, cardListArgs, false);
            strings.launch(this, CardListActivity.class);
        }
    }

    /**
     * Flips the section's collapsed state and XORs its bit in statSectionVisibleFlags, then
     * rebuilds the table so the rows appear or vanish. For example, tapping by Percent (type 8)
     * flips bit 7, value 128; loadStats later reads a cleared bit as collapsed.
     */
    private void onHeaderClicked(TableSection tableSection) {
        int statSectionVisibleFlags;
        Section section = (Section)sections.get(tableSection.getSectionIndex());
        section.collapsed = ! section.collapsed;
        // bit (type - 1) remembers whether a section is expanded
        statSectionVisibleFlags = options.statSectionVisibleFlags;
        options.statSectionVisibleFlags = statSectionVisibleFlags ^ (1 << (section.type - 1));
        tableView.setTableDef(buildTableDef());
    }

    /**
     * Maps the row indexes used by loadStats to labels: 0 to 6 are days back, 7 to 10 are weeks
     * back, 11 is the last 30 days and 12 is all time. Any other value gives null. For 9 it
     * formats 2 weeks ago and then translates the whole phrase; for 4 it translates only days ago,
     * giving 4 days ago.
     */
    private String dayLabel(int index) {
        if (index == 0) return strings.translate("Today");
        else if (index == 1) return strings.translate("Yesterday");
        else if (index <= 6) return String.format(Locale.US, "%d %s", index, strings.translate("days ago"));
        else if (index == 7) return strings.translate("This week");
        else if (index == 8) return strings.translate("Last week");
        else if (index <= 10) return strings.translate(String.format(Locale.US, "%d %s", index - 7, "weeks ago"));
        else if (index == 11) return strings.translate("Last 30 Days");
        else if (index == 12) return strings.translate("All Time");
        return null;
    }

    /**
     * Works in three steps. It first collects DeckEntry pairs of deck and config index for
     * DeckStats, then emits time, reps, new-card and correct-% rows from those counters. Finally
     * it walks card items directly for the due-date, streak, percent and interval breakdowns. SR
     * sections appear only when a selected deck's config has deck type 3.
     */
    private void loadStats() {
        boolean applyAll;
        boolean showSrSections = false;
        ArrayList<DeckEntry> _deckEntries = new ArrayList<>();
        ArrayList<Integer> indexes;
        // keys of the form "deckId configIndex" keep a deck from being counted twice
        ArrayList<String> includedKeys = new ArrayList<>();
        ArrayList<Deck2> _decks = new ArrayList<>();
        // A single deck limits everything to that deck; otherwise all loaded decks are combined.
        if (deck != null) _decks.add(deck); else _decks.addAll(decks);
        for (Deck2 d : _decks) {
            if (d.getConfig().getDeckType() == 3) showSrSections = true;
            // Ungrouped configs take one config index per deck; grouped configs, handled below,
            // use every distinct index found among the subdecks.
            if (! d.getConfig().isGrouped()) {
                // Type 3 decks contribute their children or grandchildren, never themselves.
                if (d.getType() == 3) {
                    // When the deck is not expanded, each child is paired with the parent's config
                    // index.
                    if (! d.isExpanded())
                        for (Deck2 childDeck : (ArrayList<Deck2>)d.getChildren()) {
                            // Deck id 42 with index 1 gives the key 42 1.
                            String key = "" + childDeck.getId() + " " + d.getConfig().getIndex(d);
                            if (includedKeys.contains(key)) continue;
                            _deckEntries.add(new DeckEntry(childDeck, d.getConfig().getIndex(d)));
                            includedKeys.add(key);
                            // With applyToAllDecks the child is also added under the other index:
                            // 0 becomes 1 and any other index becomes 0. That extra entry is not
                            // recorded in includedKeys.
                            if (options.applyToAllDecks)
                                _deckEntries.add(new DeckEntry(childDeck, d.getConfig().getIndex(d) == 0 ? 1 : 0));
                        }
                    else {
                        // When the deck is expanded, each visible child counts itself, or its own
                        // children if it is type 3. Each one uses the child's config index
                        // resolved against d.
                        for (Deck2 childDeck : (ArrayList<Deck2>)d.getVisibleDecks())
                            if (childDeck.getType() == 3) {
                                for (Deck2 granddaughter : (ArrayList<Deck2>)childDeck.getChildren()) {
                                    String key = "" + granddaughter.getId() + " " + childDeck.getConfig().getIndex(d);
                                    if (includedKeys.contains(key)) continue;
                                    _deckEntries.add(new DeckEntry(granddaughter, childDeck.getConfig().getIndex(d)));
                                    includedKeys.add(key);
                                }
                            }
                            else {
                                String key = "" + childDeck.getId() + " " + childDeck.getConfig().getIndex(d);
                                if (includedKeys.contains(key)) continue;
                                _deckEntries.add(new DeckEntry(childDeck, childDeck.getConfig().getIndex(d)));
                                includedKeys.add(key);
                            }
                    }
                }
                else {
                    // A plain deck counts itself once under its own index, and under the other
                    // index too with applyToAllDecks.
                    String key = "" + d.getId() + " " + d.getConfig().getIndex(d);
                    if (! includedKeys.contains(key)) {
                        _deckEntries.add(new DeckEntry(d, d.getConfig().getIndex(d)));
                        includedKeys.add(key);
                        if (options.applyToAllDecks)
                            _deckEntries.add(new DeckEntry(d, d.getConfig().getIndex(d) == 0 ? 1 : 0));
                    }
                }
            }
            else {
                // Collects each distinct config index of subdecks with card type 1; indexes 0, 1,
                // 0 give [0, 1].
                indexes = new ArrayList<>();
                for (Deck2 child : (ArrayList<Deck2>)d.getAllSubDecks())
                    if (child.getCardType() == 1) {
                        int index = child.getConfig().getIndex(d);
                        if (! indexes.contains(index)) indexes.add(index);
                    }
                // Each child, or the deck itself, then gets one entry per collected index. With no
                // card-type-1 subdecks, nothing is added.
                if (d.getType() == 3) {
                    for (Deck2 subDeck : (ArrayList<Deck2>)d.getChildren())
                        for (int index : (ArrayList<Integer>)indexes) {
                            String key = "" + subDeck.getId() + " " + index;
                            if (includedKeys.contains(key)) continue;
                            _deckEntries.add(new DeckEntry(subDeck, index));
                            includedKeys.add(key);
                        }
                }
                else {
                    for (int index : (ArrayList<Integer>)indexes) {
                        String key = "" + d.getId() + " " + index;
                        if (includedKeys.contains(key)) continue;
                        _deckEntries.add(new DeckEntry(d, index));
                        includedKeys.add(key);
                    }
                }
            }
        }

        int secondsPerDay = 86400;
        // Current time in seconds, the base for the weekday labels of past and future days.
        double now = strings.getNowSeconds();
        // EEE gives a short weekday name in the default locale, used for day rows older than
        // yesterday.
        DateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
        // Every period counter below (studyTime, activeDays, reps, relearn, newCards, correct, the
        // interval counts) is read from this object built over the collected entries.
        DeckStats stats = new DeckStats(_deckEntries);

        sections = new ArrayList<>();
        Section section, section2;
        int min, divisor, duration, hr;
        String timeText, repsText;
        String cardsText = strings.translate("cards");
        // applyToAllDecks switches rows to a bare average; applyToAllDecks2 separately adds totals
        // on their own line.
        applyAll = options.applyToAllDecks;

        // Type 0 sections are headings that have no rows and read no visibility bit.
        section = new Section("by Date", 0);
        sections.add(section);
        section2 = new Section("Time Studied", 1);
        sections.add(section2);
        // Collapsed when bit type-1 of the flags is clear; Time Studied uses bit 0.
        section2.collapsed = (options.statSectionVisibleFlags & (1 << (section2.type - 1))) == 0;
        // Seven day rows: Today, Yesterday, then the weekday names of 2 to 6 days ago.
        for (int a = 0; a < 7; a++) {
            // The counter is scaled by 10/60 and rounded half up: 100 gives 16.67 + 0.5, truncated
            // to 17 minutes.
            min = (int)(stats.studyTime.getDay(a) * 10d / 60d + 0.5d);
            section2.addLine((a <= 1) ? dayLabel(a) : dayOfWeekFormat.format(toDate(now + (-a * secondsPerDay))), String.format(Locale.US, "%d %s", min, strings.translate("min")));
        }
        // Four week rows, labeled by dayLabel 7 to 10.
        for (int a = 0; a < 4; a++) {
            min = (int)(stats.studyTime.getWeek(a) * 10d / 60d + 0.5d);
            int days2 = stats.activeDays.getWeek(a);
            // Average per active day using integer division, or 0 when no day was active; 95
            // minutes over 4 days gives 23.
            int perDay = (days2 == 0) ? 0 : (min / days2);
            timeText = "";
            if (min > 0) {
                // Hours rounded half up: 95 minutes gives 1.58 + 0.5, truncated to 2.
                hr = (int)(min / 60d + 0.5d);
                // A total under 60 minutes stays in minutes; otherwise it is shown in hours, using
                // hr for exactly 1.
                timeText =
                    min < 60 ? String.format(Locale.US, " = %d %s", min, strings.translate("min")) :
                        String.format(Locale.US, " = %d %s", hr, (hr == 1) ? strings.translate("hr") : strings.translate("hrs"));
                // Moves the total onto its own line, so = 2 hrs becomes a newline, 2 hrs and the
                // translated total word.
                if (options.applyToAllDecks2)
                    timeText = String.format(Locale.US, "%s %s", timeText.replace(" = ", "\n"), strings.translate("total | Lowercase"));
            }
            // Without applyAll the row reads 23 min/day (4d) = 2 hrs; with it, only 23 min
            // (avg/day).
            section2.addLine(dayLabel(a + 7),
                applyAll == false ?
                    String.format(Locale.US, "%d %s (%d%s)%s", perDay, strings.translate("min/day"), days2, strings.translate("d"), timeText) :
                    String.format(Locale.US, "%d min (avg/day)", perDay));
        }
        // The last-30-days and all-time rows repeat the week calculation on their own counters.
        min = (int)(stats.studyTime.getLast30() * 10d / 60d + 0.5d);
        divisor = stats.activeDays.getLast30();
        duration = (divisor == 0) ? 0 : (min / divisor);
        timeText = "";
        if (min > 0) {
            hr = (int)(min / 60d + 0.5d);
            timeText =
                min < 60 ? String.format(Locale.US, " = %d %s", min, strings.translate("min")) : String.format(Locale.US, " = %d %s", hr, (hr == 1) ? strings.translate("hr") : strings.translate("hrs"));
            if (options.applyToAllDecks2)
                timeText = String.format(Locale.US, "%s %s", timeText.replace(" = ", "\n"), strings.translate("total | Lowercase"));
        }
        section2.addLine(dayLabel(11),
            applyAll == false ?
                String.format(Locale.US, "%d %s (%d%s)%s", duration, strings.translate("min/day"), divisor, strings.translate("d"), timeText) :
                String.format(Locale.US, "%d min (avg/day)", duration));
        min = (int)(stats.studyTime.getAllTime() * 10d / 60d + 0.5d);
        duration = stats.activeDays.getAllTime();
        duration = (duration == 0) ? 0 : (min / duration);
        timeText = "";
        if (min > 0) {
            hr = (int)(min / 60d + 0.5d);
            timeText =
                min < 60 ? String.format(Locale.US, " = %d %s", min, strings.translate("min")) : String.format(Locale.US, " = %d %s", hr, (hr == 1) ? strings.translate("hr") : strings.translate("hrs"));
            if (options.applyToAllDecks2)
                timeText = String.format(Locale.US, "%s %s", timeText.replace(" = ", "\n"), strings.translate("total | Lowercase"));
        }
        section2.addLine(dayLabel(12),
            applyAll == false ?
                String.format(Locale.US, "%d %s (%d%s)%s", duration, strings.translate("min/day"), stats.activeDays.getAllTime(), strings.translate("d"), timeText) :
                String.format(Locale.US, "%d min (avg/day)", duration));

        // Reviews add reps and relearn for each period, in the same layout as Time Studied but
        // with reps/day and no hour conversion.
        section = new Section("Card Reviews (reps)", 2);
        sections.add(section);
        section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
        for (int a = 0; a < 7; a++) {
            min = stats.reps.getDay(a) + stats.relearn.getDay(a);
            section.addLine((a <= 1) ? dayLabel(a) : dayOfWeekFormat.format(toDate(now + (-a * secondsPerDay))), String.format(Locale.US, "%d %s", min, min == 1 ? strings.translate("rep") : strings.translate("reps")));
        }
        for (int a = 0; a < 4; a++) {
            min = stats.reps.getWeek(a) + stats.relearn.getWeek(a);
            int days2 = stats.activeDays.getWeek(a);
            int perDay = (days2 == 0) ? 0 : (min / days2);
            repsText = "";
            // The total line is added only with applyToAllDecks2 and a nonzero count.
            if (options.applyToAllDecks2 && min > 0)
                repsText = String.format(Locale.US, "\n%d %s %s", min, min == 1 ? strings.translate("rep") : strings.translate("reps"), strings.translate("total | Lowercase"));
            section.addLine(dayLabel(a + 7),
                applyAll == false ?
                    String.format(Locale.US, "%d %s (%d%s)%s", perDay, strings.translate("reps/day"), days2, strings.translate("d"), repsText) :
                    String.format(Locale.US, "%d reps (avg/day)", perDay));
        }
        min = stats.reps.getLast30() + stats.relearn.getLast30();
        divisor = stats.activeDays.getLast30();
        duration = (divisor == 0) ? 0 : (min / divisor);
        repsText = "";
        if (options.applyToAllDecks2 && min > 0)
            repsText = String.format(Locale.US, "\n%d %s %s", min, min == 1 ? strings.translate("rep") : strings.translate("reps"), strings.translate("total | Lowercase"));
        section.addLine(dayLabel(11),
            applyAll == false ?
                String.format(Locale.US, "%d %s (%d%s)%s", duration, strings.translate("reps/day"), divisor, strings.translate("d"), repsText) :
                String.format(Locale.US, "%d reps (avg/day)", duration));
        min = stats.reps.getAllTime() + stats.relearn.getAllTime();
        duration = stats.activeDays.getAllTime();
        duration = (duration == 0) ? 0 : (min / duration);
        repsText = "";
        if (options.applyToAllDecks2 && min > 0)
            repsText = String.format(Locale.US, "\n%d %s %s", min, min == 1 ? strings.translate("rep") : strings.translate("reps"), strings.translate("total | Lowercase"));
        section.addLine(dayLabel(12),
            applyAll == false ?
                String.format(Locale.US, "%d %s (%d%s)%s", duration, strings.translate("reps/day"), stats.activeDays.getAllTime(), strings.translate("d"), repsText) :
                String.format(Locale.US, "%d reps (avg/day)", duration));

        // New cards use the newCards counter alone, labeled card for a count of 1 and cards
        // otherwise.
        section = new Section("New Cards Reviewed", 3);
        sections.add(section);
        section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
        for (int a = 0; a < 7; a++) {
            min = stats.newCards.getDay(a);
            section.addLine((a <= 1) ? dayLabel(a) : dayOfWeekFormat.format(toDate(now + (-a * secondsPerDay))), String.format(Locale.US, "%d %s", min, min == 1 ? strings.translate("card") : cardsText));
        }
        for (int a = 0; a < 4; a++) {
            min = stats.newCards.getWeek(a);
            int days2 = stats.activeDays.getWeek(a);
            int perDay = (days2 == 0) ? 0 : (min / days2);
            repsText = "";
            if (options.applyToAllDecks2 && min > 0)
                repsText = String.format(Locale.US, "\n%d %s %s", min, min == 1 ? strings.translate("card") : cardsText, strings.translate("total | Lowercase"));
            section.addLine(dayLabel(a + 7),
                applyAll == false ?
                    String.format(Locale.US, "%d %s (%d%s)%s", perDay, strings.translate("cards/day"), days2, strings.translate("d"), repsText) :
                    String.format(Locale.US, "%d cards (avg/day)", perDay));
        }
        min = stats.newCards.getLast30();
        divisor = stats.activeDays.getLast30();
        duration = (divisor == 0) ? 0 : (min / divisor);
        repsText = "";
        if (options.applyToAllDecks2 && min > 0)
            repsText = String.format(Locale.US, "\n%d %s %s", min, min == 1 ? strings.translate("card") : cardsText, strings.translate("total | Lowercase"));
        section.addLine(dayLabel(11),
            applyAll == false ?
                String.format(Locale.US, "%d %s (%d%s)%s", duration, strings.translate("cards/day"), divisor, strings.translate("d"), repsText) :
                String.format(Locale.US, "%d cards (avg/day)", duration));
        min = stats.newCards.getAllTime();
        duration = stats.activeDays.getAllTime();
        duration = (duration == 0) ? 0 : (min / duration);
        repsText = "";
        if (options.applyToAllDecks2 && min > 0)
            repsText = String.format(Locale.US, "\n%d %s %s", min, min == 1 ? strings.translate("card") : cardsText, strings.translate("total | Lowercase"));
        section.addLine(dayLabel(12),
            applyAll == false ?
                String.format(Locale.US, "%d %s (%d%s)%s", duration, strings.translate("cards/day"), stats.activeDays.getAllTime(), strings.translate("d"), repsText) :
                String.format(Locale.US, "%d cards (avg/day)", duration));

        // Only week, 30-day and all-time rows, dividing correct by reps: 45 of 60 gives 4500 / 60
        // = 75%, and no reps gives 0%.
        section = new Section("Correct %", 4);
        sections.add(section);
        section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
        for (int a = 0; a < 4; a++) {
            min = stats.correct.getWeek(a);
            int days2 = stats.reps.getWeek(a);
            int perDay = (days2 == 0) ? 0 : (min * 100 / days2);
            section.addLine(dayLabel(a + 7), String.format(Locale.US, "%d%% (%d %s %d)", perDay, min, strings.translate("of"), days2));
        }
        min = stats.correct.getLast30();
        divisor = stats.reps.getLast30();
        duration = (divisor == 0) ? 0 : (min * 100 / divisor);
        section.addLine(dayLabel(11), String.format(Locale.US, "%d%% (%d %s %d)", duration, min, strings.translate("of"), divisor));
        min = stats.correct.getAllTime();
        duration = stats.reps.getAllTime();
        duration = (duration == 0) ? 0 : (min * 100 / duration);
        section.addLine(dayLabel(12), String.format(Locale.US, "%d%% (%d %s %d)", duration, min, strings.translate("of"), stats.reps.getAllTime()));

        // Interval buckets 0, 1 and 2 are shown as under 7 days, 7 to 21 days and 22+ days.
        if (showSrSections) {
            section = new Section("Correct % by Interval (SR)", 5);
            sections.add(section);
            section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
            min = stats.getCorrectByInterval(0);
            divisor = stats.getCountByInterval(0);
            duration = (divisor == 0) ? 0 : (min * 100 / divisor);
            section.addLine(strings.translate("< 7 days"), String.format(Locale.US, "%d%% (%d %s %d)", duration, min, strings.translate("of"), stats.getCountByInterval(0)));
            min = stats.getCorrectByInterval(1);
            divisor = stats.getCountByInterval(1);
            duration = (divisor == 0) ? 0 : (min * 100 / divisor);
            section.addLine(strings.translate("7 - 21 days"), String.format(Locale.US, "%d%% (%d %s %d)", duration, min, strings.translate("of"), stats.getCountByInterval(1)));
            min = stats.getCorrectByInterval(2);
            divisor = stats.getCountByInterval(2);
            duration = (divisor == 0) ? 0 : (min * 100 / divisor);
            section.addLine(strings.translate("22+ days"), String.format(Locale.US, "%d%% (%d %s %d)", duration, min, strings.translate("of"), stats.getCountByInterval(2)));
        }

        int cardCount = 0;
        // Bucket counters shared by each card walk below, zeroed before each one.
        int dates[] = new int[10];
        if (showSrSections) {
            section = new Section("Cards by Due Date (SR)", 6);
            sections.add(section);
            section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
            dueDateSectionIndex = sections.size() - 1;
            for (int a = 0; a < 10; a++) dates[a] = 0;
            // Only decks whose config has deck type 3 are walked.
            for (Deck2 d : (ArrayList<Deck2>)_decks)
                if (d.getConfig().getDeckType() == 3) {
                    d.refreshStats();
                    for (Deck2 subDeck : (ArrayList<Deck2>)d.getLeafDecks()) {
                        // Each leaf deck is selected before its card items are read; configIndex
                        // picks the matching slot in each card's per-config arrays.
                        d.select(subDeck, true);
                        int configIndex = subDeck.getConfig().getIndex(d);
                        for (CardItem cardItem : (ArrayList<CardItem>)d.getCardItems())
                            if (cardItem.isPaused() && (! cardItem.getFlagStates()[configIndex])) {
                                cardItem.getFlagStates()[configIndex] = true;
                                // Only interval state 2 cards are bucketed, by days since review,
                                // capped so that 6 and above share the last row.
                                if (cardItem.getIntervalOf(configIndex) == 2) {
                                    int days2 = cardItem.daysSinceReview(configIndex);
                                    if (days2 > 6) days2 = 6;
                                    dates[days2]++;
                                    cardCount++;
                                }
                            }
                    }
                }
            // Rows are labeled Today, Tomorrow, then the weekday names of the following days; the
            // seventh label ends in + and its range runs from 6 to 9999.
            int jumpSecs = 86400;
            for (int a = 0; a < 7; a++) {
                double time = now + (a * jumpSecs);
                Date d = toDate(time);
                section.addRange((a == 0) ? strings.translate("Today") : (a == 1) ? strings.translate("Tomorrow") : String.format(Locale.US, "%s%s", dayOfWeekFormat.format(d), (a < 6) ? "" : "+"), String.format(Locale.US, "%d %s", dates[a], dates[a] == 1 ? strings.translate("card") : cardsText), a, (a == 6) ? 9999 : a);
            }
            // A from of -1 keeps the Total row disabled in buildTableDef.
            section.addRange(strings.translate("Total"), String.format(Locale.US, "%d %s", cardCount, cardCount == 1 ? strings.translate("card") : cardsText), -1, 0);
        }

        // Heading whose index anchors the click handling of the streak, percent and interval
        // sections.
        section = new Section("by Streak / Percent", 0);
        sections.add(section);
        percentSectionIndex = sections.size() - 1;
        section = new Section("by Streak", 7);
        sections.add(section);
        section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
        // In this walk min counts unanswered cards, not minutes.
        min = 0;
        for (int a = 0; a < 10; a++) dates[a] = 0;
        for (Deck2 d : (ArrayList<Deck2>)_decks) {
            d.refreshStats();
            for (Deck2 subDeck : (ArrayList<Deck2>)d.getLeafDecks()) {
                d.select(subDeck, true);
                int configIndex = subDeck.getConfig().getIndex(d);
                for (CardItem cardItem : (ArrayList<CardItem>)d.getCardItems())
                    if (cardItem.isPaused() && (! cardItem.getFlagStates()[configIndex])) {
                        cardItem.getFlagStates()[configIndex] = true;
                        // A card with zero media count and zero dup count is treated as unanswered
                        // and tallied outside the buckets.
                        if (cardItem.getMediaCount(configIndex) == 0 && cardItem.getDupCount(configIndex) == 0) {
                            min++;
                            continue;
                        }
                        // The bucket is (dupCount + 1) / 2 truncated and capped at 6: dup 0 gives
                        // 0, 1 to 2 give 1, 3 to 4 give 2, and 11 or more give 6.
                        int streak = (int)(((double)cardItem.getDupCount(configIndex) + 1d) / 2d);
                        if (streak > 6) streak = 6;
                        dates[streak]++;
                    }
            }
        }
        // Each row passes the dup range of its bucket as from and to. The Unanswered row uses 0 to
        // -1 and appears only when its count is nonzero.
        section.addRange("0", String.format(Locale.US, "%d %s", dates[0], cardsText), 0, 0);
        section.addRange("1-2", String.format(Locale.US, "%d %s", dates[1], cardsText), 1, 2);
        section.addRange("3-4", String.format(Locale.US, "%d %s", dates[2], cardsText), 3, 4);
        section.addRange("5-6", String.format(Locale.US, "%d %s", dates[3], cardsText), 5, 6);
        section.addRange("7-8", String.format(Locale.US, "%d %s", dates[4], cardsText), 7, 8);
        section.addRange("9-10", String.format(Locale.US, "%d %s", dates[5], cardsText), 9, 10);
        section.addRange("11-12", String.format(Locale.US, "%d %s", dates[6], cardsText), 11, 12);
        if (min != 0) section.addRange(strings.translate("Unanswered"), String.format(Locale.US, "%d %s", min, cardsText), 0, -1);

        section = new Section("by Percent", 8);
        sections.add(section);
        section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
        min = 0;
        for (int a = 0; a < 10; a++) dates[a] = 0;
        for (Deck2 d : (ArrayList<Deck2>)_decks) {
            d.refreshStats();
            for (Deck2 subDeck : (ArrayList<Deck2>)d.getLeafDecks()) {
                d.select(subDeck, true);
                int configIndex = subDeck.getConfig().getIndex(d);
                for (CardItem cardItem : (ArrayList<CardItem>)d.getCardItems())
                    if (cardItem.isPaused() && (! cardItem.getFlagStates()[configIndex])) {
                        cardItem.getFlagStates()[configIndex] = true;
                        if (cardItem.getMediaCount(configIndex) == 0 && cardItem.getDupCount(configIndex) == 0) {
                            min++;
                            continue;
                        }
                        // Answered cards with a zero media count go to the 100% bucket before the
                        // division below.
                        if (cardItem.getMediaCount(configIndex) == 0) {
                            dates[6]++;
                            continue;
                        }
                        // Percent correct over media count, then 20-point buckets: 50% gives 50 /
                        // 20 + 1 = 3 (40-59%), 19% gives 1, 100% or more gives 6, and 0% stays 0.
                        int times = cardItem.getCorrectCount(configIndex) * 100 / cardItem.getMediaCount(configIndex);
                        int streak = (times == 0) ? 0 : (times / 20 + 1);
                        if (streak > 6) streak = 6;
                        dates[streak]++;
                    }
            }
        }
        // Row ranges are the percent bounds of each bucket.
        section.addRange("0%", String.format(Locale.US, "%d %s", dates[0], cardsText), 0, 0);
        section.addRange("1-19%", String.format(Locale.US, "%d %s", dates[1], cardsText), 1, 19);
        section.addRange("20-39%", String.format(Locale.US, "%d %s", dates[2], cardsText), 20, 39);
        section.addRange("40-59%", String.format(Locale.US, "%d %s", dates[3], cardsText), 40, 59);
        section.addRange("60-79%", String.format(Locale.US, "%d %s", dates[4], cardsText), 60, 79);
        section.addRange("80-99%", String.format(Locale.US, "%d %s", dates[5], cardsText), 80, 99);
        section.addRange("100%", String.format(Locale.US, "%d %s", dates[6], cardsText), 100, 100);
        if (min != 0) section.addRange(strings.translate("Unanswered"), String.format(Locale.US, "%d %s", min, cardsText), 0, -1);

        if (showSrSections) {
            section = new Section("by Interval (SR)", 9);
            sections.add(section);
            section.collapsed = (options.statSectionVisibleFlags & (1 << (section.type - 1))) == 0;
            for (int a = 0; a < 10; a++) dates[a] = 0;
            min = 0;
            for (Deck2 d : (ArrayList<Deck2>)_decks)
                if (d.getConfig().getDeckType() == 3) {
                    d.refreshStats();
                    for (Deck2 subDeck : (ArrayList<Deck2>)d.getLeafDecks()) {
                        d.select(subDeck, true);
                        int configIndex = subDeck.getConfig().getIndex(d);
                        for (CardItem cardItem : (ArrayList<CardItem>)d.getCardItems())
                            if (cardItem.isPaused() && (! cardItem.getFlagStates()[configIndex])) {
                                cardItem.getFlagStates()[configIndex] = true;
                                // Interval states 0 and 1 are counted together as Pending / New;
                                // state 2 is bucketed by getDueDays.
                                if (cardItem.getIntervalOf(configIndex) == 0 || cardItem.getIntervalOf(configIndex) == 1)
                                    min++;
                                else if (cardItem.getIntervalOf(configIndex) == 2) {
                                    // interval buckets in hours
                                    hr = cardItem.getDueDays(configIndex);
                                    // The thresholds 72, 168, 336, 720, 2160 and 4320 match the
                                    // row ranges below: 100 falls in bucket 1, and anything over
                                    // 4320 falls in bucket 6.
                                    duration =
                                        hr <= 72 ? 0 :
                                            hr <= 168 ? 1 : hr <= 336 ? 2 : hr <= 720 ? 3 : hr <= 2160 ? 4 : hr <= 4320 ? 5 : 6;
                                    dates[duration]++;
                                }
                            }
                    }
                }
            // Each row carries its bucket's bounds as from and to; the last range tops out at
            // 239976.
            section.addRange(String.format(Locale.US, "\u2264 %s", String.format(strings.translate("%d days"), 3)), String.format(Locale.US, "%d %s", dates[0], cardsText), 0, 72);
            section.addRange(String.format(Locale.US, "\u2264 %s", strings.translate("1 week")), String.format(Locale.US, "%d %s", dates[1], cardsText), 73, 168);
            section.addRange(String.format(Locale.US, "\u2264 %s", String.format(strings.translate("%d weeks"), 2)), String.format(Locale.US, "%d %s", dates[2], cardsText), 169, 336);
            section.addRange(String.format(Locale.US, "\u2264 %s", strings.translate("1 month")), String.format(Locale.US, "%d %s", dates[3], cardsText), 337, 720);
            section.addRange(String.format(Locale.US, "\u2264 %s", String.format(strings.translate("%d months"), 3)), String.format(Locale.US, "%d %s", dates[4], cardsText), 721, 2160);
            section.addRange(String.format(Locale.US, "\u2264 %s", String.format(strings.translate("%d months"), 6)), String.format(Locale.US, "%d %s", dates[5], cardsText), 2161, 4320);
            section.addRange(String.format(Locale.US, "> %s", String.format(strings.translate("%d months"), 6)), String.format(Locale.US, "%d %s", dates[6], cardsText), 4321, 239976);
            if (min != 0) section.addRange(String.format(Locale.US, "%s / %s", strings.translate("Pending"), strings.translate("New")), String.format(Locale.US, "%d %s", min, cardsText), 0, -1);
        }
    }

    /**
     * Handles footer action codes. 1 opens the Deck Stats Options screen with the settings group,
     * 11 clears statDefaultDeckId, and 12 clears it and relaunches this activity as the deck list;
     * other codes do nothing.
     */
    private void onOptionSelected(int index) {
        if (index == 1) {
            ScreenDef screenDef = (ScreenDef)options.getSettingItems().get("Deck Stats Options");
            strings.setArgs(screenDef, options.getSettingsGroup());
            strings.launchFresh(this, ScreenActivity.class);
        }
        else if (index == 11)
            options.statDefaultDeckId = 0;
        else if (index == 12) {
            options.statDefaultDeckId = 0;
            // The arguments are a null deck, isStatsMode true and fromCardList false, in the order
            // onCreate reads them.
            strings.setArgs(null, true, false);
            strings.launchWithArgs(this, DeckStatsActivity.class, false, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When recreated, onCreate stops right after the base call, reading no arguments and
        // building no views here.
        if (this.recreated) {
            return;
        }
        // Arguments arrive in the order deck, isStatsMode, fromCardList, and the list is cleared
        // right after reading them.
        deck = (Deck2)strings.getArgs().get(0);
        isStatsMode = (Boolean)strings.getArgs().get(1);
        fromCardList = (Boolean)strings.getArgs().get(2);
        strings.getArgs().clear();

        // Loaded in both modes: these are the list rows in one mode and the all-decks set for
        // loadStats in the other.
        decks = Deck2.loadDecks(options.getAllDecks(), true, false, true);
        // Stats must exist before buildTableDef below, which reads sections in this mode.
        if (! isStatsMode) {
            date = new Date();
            loadStats();
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        String title = isStatsMode ? strings.translate("Statistics") : (deck != null ? deck.getName() : strings.translate("All Decks"));
        // Option code for the footer: 1 in list mode, 12 when opened from a card list, otherwise
        // 11. Actions come back through onOptionSelected.
        titleBar = new FooterView(this, title, false,
            isStatsMode ? 1 : (! isStatsMode && fromCardList) ? 12 : 11,
            8, new ActionCallback() {
                @Override
                public void onAction(int code) {
                    onOptionSelected(code);
                }
            });
        content.addView(titleBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setTitle(titleBar.getTitle());
        // Single and double taps both go to onCellClicked.
        tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
                @Override
                public void onRowClick(TableRow tableRow, boolean doubleClick) {
                    onCellClicked(tableRow);
                }
            }
        );
        content.addView(tableView, strings.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));
        // Only the report has collapsible headers, so the header listener is attached only here.
        if (! isStatsMode) {
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(Object header, Object data) {
                    onHeaderClicked((TableSection)header);
                }
            };
            tableView.setHeaderRowListener(callback);
        }
        showContent(content);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
