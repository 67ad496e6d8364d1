/*
 * Wraps a stored card record (the Card in data) with per-item caches and list state, and supplies
 * static helpers that sort card lists, compute study intervals and turn the deck's own markup into
 * HTML. loadCards builds the items: it either appends one item per stored Card or, in vocab mode,
 * creates numbered placeholder items and attaches stored Card data to them by id, then refreshes
 * sort text from the database. Most instance getters delegate to the Card, adding lazily built
 * caches for stripped field text, plain text, sort ordinals and category lists that setFieldValue,
 * updateFields and clearCache must reset. transformBlob translates category ids inside the binary
 * blob to cloud ids before upload and back to local ids on receipt. The comparators read the
 * current deck's study side or the shared static sortColumn while sorting, so those must be set
 * first.
 */
package app.card;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import app.blob.BlobParser;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;
import data.CardSnapshot;
import card.Card;
import app.core.AppContext;
import app.views.VocabHelper;
import com.elrarix.flashcardslite.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

//Represents a Flashcard object

public class CardItem {

    /**
     * Column used by FieldComparator. Being static, it is shared by every sort and must be set
     * through setSortColumn before sortByField; values outside 0..4 make every pair compare equal,
     * so the list keeps its order.
     */
    private static int sortColumn;
    /**
     * Shared helper singleton used for logging, translation, file access, normalization and
     * randomness throughout the class.
     */
    private static final AppUtils utils = AppUtils.getInstance();
    private static final AppSettings appState = AppSettings.getInstance();
    /**
     * Encodes the converted blob into the value sent under "NumericBlob" in getCloudFields.
     */
    private static AppFacade blobCodec = AppFacade.getInstance();
    /**
     * Its text member supplies the indexOf and substring helpers that splitTagContents calls.
     */
    private static final AppContext strings = AppContext.getInstance();
    /**
     * Shared empty list that getEntries hands to every caller for sides with no category ids; it
     * is created once, so callers must not add to it.
     */
    private static ArrayList emptyList = null;

    //Cards that were studied but have no current streak come first, then by next view date.
    private static class IntervalComparator implements Comparator {
        /**
         * The study side is read from appState's current deck on every comparison, so the whole
         * sort uses whichever side is set when it runs. Example: card A with streak 0 and total 3
         * sorts before card B with streak 2, whatever their dates.
         */
        public int compareByInterval(CardItem cardOne, CardItem cardTwo) {
            Deck2 deck = appState.getCurrentDeck();
            int statOffset = deck.getConfig().getStudySide();
            // A card never answered (total 0) does not count as new here even with streak 0, so it
            // is ordered with the streaked cards by next view date.
            boolean newCardOne = cardOne.getStreak(statOffset) == 0 && cardOne.getTotalCount(statOffset) != 0;
            boolean newCardTwo = cardTwo.getStreak(statOffset) == 0 && cardTwo.getTotalCount(statOffset) != 0;

            if (newCardOne && !newCardTwo)
                return -1;
            if (!newCardOne && newCardTwo)
                return 1;
            if (cardOne.getNextViewDate(statOffset) < cardTwo.getNextViewDate(statOffset))
                return -1;
            if (cardOne.getNextViewDate(statOffset) > cardTwo.getNextViewDate(statOffset))
                return 1;
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            // Collections.sort passes raw Objects; the cast throws ClassCastException if the list
            // holds anything other than CardItem.
            return compareByInterval((CardItem) object1, (CardItem) object2);
        }

    }//ENDING of IntervalComparator class

    /**
     * Orders by current interval ascending, then cards with streak 0 before the rest, then the
     * most recently viewed first. Example: two cards both at 24 h with streak 0 are ordered so
     * that the one viewed later comes first.
     */
    private static class ScheduleComparator implements Comparator {
        public int compareByReview(CardItem cardOne, CardItem cardTwo) {
            Deck2 deck = appState.getCurrentDeck();
            int statOffset = deck.getConfig().getStudySide();
            if (cardOne.getIntervalHours(statOffset) < cardTwo.getIntervalHours(statOffset))
                return -1;
            if (cardOne.getIntervalHours(statOffset) > cardTwo.getIntervalHours(statOffset))
                return 1;
            if (cardOne.getStreak(statOffset) == 0 && cardTwo.getStreak(statOffset) != 0)
                return -1;
            if (cardOne.getStreak(statOffset) != 0 && cardTwo.getStreak(statOffset) == 0)
                return 1;
            if (cardOne.getLastViewDate(statOffset) > cardTwo.getLastViewDate(statOffset))
                return -1;
            if (cardOne.getLastViewDate(statOffset) < cardTwo.getLastViewDate(statOffset))
                return 1;
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByReview((CardItem) object1, (CardItem) object2);
        }

    }//ENDING of ScheduleComparator class

    /**
     * Puts seen cards with streak 0 first, then orders the rest by interval descending, so a 72 h
     * card precedes a 24 h card; dates are never consulted.
     */
    private static class DueOrderComparator implements Comparator {
        public int compareByDue(CardItem cardOne, CardItem cardTwo) {
            Deck2 deck = appState.getCurrentDeck();
            int statOffset = deck.getConfig().getStudySide();
            boolean newCardOne = cardOne.getStreak(statOffset) == 0 && cardOne.getTotalCount(statOffset) != 0;
            boolean newCardTwo = cardTwo.getStreak(statOffset) == 0 && cardTwo.getTotalCount(statOffset) != 0;
            if (newCardOne && !newCardTwo)
                return -1;
            if (!newCardOne && newCardTwo)
                return 1;
            if (cardOne.getIntervalHours(statOffset) > cardTwo.getIntervalHours(statOffset))
                return -1;
            if (cardOne.getIntervalHours(statOffset) < cardTwo.getIntervalHours(statOffset))
                return 1;
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByDue((CardItem) object1, (CardItem) object2);
        }

    }//ENDING of DueOrderComparator class

    /**
     * Splits the list into only two groups. Collections.sort is stable, so cards inside each group
     * keep the order they had, which lets this run after another sort to group without reordering.
     */
    private static class StateComparator implements Comparator {
        public int compareByState(CardItem cardOne, CardItem cardTwo) {
            Deck2 deck = appState.getCurrentDeck();
            int statOffset = deck.getConfig().getStudySide();
            boolean newCardOne = cardOne.getStreak(statOffset) == 0 && cardOne.getTotalCount(statOffset) != 0;
            boolean newCardTwo = cardTwo.getStreak(statOffset) == 0 && cardTwo.getTotalCount(statOffset) != 0;
            if (newCardOne && !newCardTwo)
                return -1;
            if (!newCardOne && newCardTwo)
                return 1;
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByState((CardItem) object1, (CardItem) object2);
        }

    }//ENDING of StateComparator class

    /**
     * Orders by the 0..51 sort key of the column's first letter, then by the column's displayed
     * text ignoring case, with null text counted as empty. Example: "apple" and "Avocado" share a
     * key and then compare as text, so "apple" comes first.
     */
    private static class FieldComparator implements Comparator {
        public int compareByField(CardItem cardOne, CardItem cardTwo) {
            int fieldIndex = sortColumn;
            if (fieldIndex < 0 || fieldIndex >= 5)
                return 0;
            // getSortKey computes and caches a missing key as a side effect, so the first sort on
            // a column fills the ordinals for every card compared.
            int valueOne = cardOne.getSortKey(fieldIndex);
            int valueTwo = cardTwo.getSortKey(fieldIndex);
            if (valueOne < valueTwo)
                return -1;
            if (valueOne > valueTwo)
                return 1;

            String labelOne = cardOne.getFieldText(fieldIndex);
            if (labelOne == null)
                labelOne = "";
            String labelTwo = cardTwo.getFieldText(fieldIndex);
            if (labelTwo == null)
                labelTwo = "";
            return labelOne.compareToIgnoreCase(labelTwo);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareByField((CardItem) object1, (CardItem) object2);
        }

    }//ENDING of FieldComparator class

    //The following are PUBLIC static methods available for any class to use.
    //========================================================================

    public static void setSortColumn(Deck2 deck, int column) {
        // Stored statically, so it affects every later sortByField call regardless of which deck
        // the list belongs to.
        sortColumn = column;
    }

    public static void sortByInterval(ArrayList cardList) {
        // Sorts in place. This sort and the next three dereference the current deck on each
        // comparison, so a null current deck throws NullPointerException as soon as the list has
        // two or more cards.
        Collections.sort(cardList, new IntervalComparator());
    }

    public static void sortBySchedule(ArrayList cardList) {
        Collections.sort(cardList, new ScheduleComparator());
    }

    public static void sortByDue(ArrayList cardList) {
        Collections.sort(cardList, new DueOrderComparator());
    }

    public static void sortByState(ArrayList cardList) {
        Collections.sort(cardList, new StateComparator());
    }

    public static void sortByField(ArrayList cardList) {
        Collections.sort(cardList, new FieldComparator());
    }

    public static void purgeCard(int id) {
        Card.deleteByDeck(id);
    }

    public static String formatIntervalInfo(int schedForm, double lastView, int interval,
                                            double nextView, int overDue, Deck2 deck) {
        // One-element array used as an out-parameter: only the grade-0 call below fills it, with
        // the elapsed hours when the late adjustment applied; otherwise it stays 0.
        int[] deducedDue = new int[1];
        // The three previews run with useFuzz false, so the shown values are repeatable; grades 0,
        // 1 and 2 give the again, good and easy intervals.
        int againInter = computeInterval(schedForm, lastView, interval, nextView,
                overDue, 0, false, deck, deducedDue);
        int nextInterGood = computeInterval(schedForm, lastView, interval, nextView,
                overDue, 1, false, deck, null);
        int nextInterEasy = computeInterval(schedForm, lastView, interval, nextView,
                overDue, 2, false, deck, null);

        String intLabel = CardItem.formatHours(interval, true);
        String againLabel = CardItem.formatHours(againInter, true);
        String nextInter2 = CardItem.formatHours(nextInterGood, true);
        String nextInter3 = CardItem.formatHours(nextInterEasy, true);
        int elapsedHours = deducedDue[0];
        // Example: interval 48 h with grade intervals 12, 120 and 168 and no late adjustment gives
        // "(2)  12h  5  7"; with an elapsed 96 h recorded it gives "(2/4)  12h  5  7".
        if (elapsedHours == 0)
            return String.format(Locale.US, "(%s)  %s  %s  %s", intLabel,
                    againLabel, nextInter2, nextInter3);
        String elapsedStr = CardItem.formatHours(elapsedHours, true);
        return String.format(Locale.US, "(%s/%s)  %s  %s  %s", intLabel,
                elapsedStr, againLabel, nextInter2, nextInter3);
    }

    public static String formatHours(int intervalHours, boolean compactForm) {
        if (compactForm) {
            // Compact form: 0 gives "-", under a day gives the hours with "h", otherwise whole
            // days rounded half up, so 36 h gives "2" and 35 h gives "1".
            if (intervalHours == 0)
                return "-";
            if (intervalHours < 24)
                return intervalHours + "h";
            else
                return String.format(Locale.US, "%d", (int) ((float) intervalHours / 24.0 + 0.5));
        } else {
            // Long form splits into days and leftover hours and picks translated templates: 50 h
            // joins the "%d days" and "%d hours" texts as "2 days 2 hours", 24 h gives the "1 day"
            // text, and anything under a day uses the "%d hours" template even for 1 hour.
            StringBuilder hoursLabel = new StringBuilder(32);
            int days = intervalHours / 24;
            int hours = intervalHours % 24;
            String dayLabel;
            String hourLabel;

            if (days == 0)
                hoursLabel.append(String.format(utils.translate("%d hours"), hours));
            else if (hours == 0) {
                if (days == 1)
                    hoursLabel.append(utils.translate("1 day"));
                else
                    hoursLabel.append(String.format(utils.translate("%d days"), days));
            } else {
                if (days == 1)
                    dayLabel = utils.translate("1 day");
                else
                    dayLabel = String.format(utils.translate("%d days"), days);
                if (hours == 1)
                    hourLabel = utils.translate("1 hour");
                else
                    hourLabel = String.format(utils.translate("%d hours"), hours);

                // Locale.US only affects joining the two already translated pieces.
                hoursLabel.append(String.format(Locale.US, "%s %s", dayLabel, hourLabel));
            }
            return hoursLabel.toString();
        }
    }

    public static void loadCards(Deck2 deck, ArrayList cardList) {
        // Vocab decks first get one placeholder item per vocab entry, with slots 1..count and
        // index equal to list position, before any Card data exists.
        if (deck.vocabMode) {
            for (int i = 0; i < deck.getVocabCount(); i++) {
                CardItem card = new CardItem(deck, i + 1);
                card.setIndex(i);
                cardList.add(card);
            }
        }

        // Every stored Card becomes an item. Outside vocab mode it is appended with its list
        // position as index; in vocab mode it is not appended, and its Card is moved onto the
        // placeholder at position id - 1, so card id 3 fills the third placeholder.
        for (Card nextRow : (ArrayList<Card>) Card.loadCards(deck.getDeckId(), deck.isBundled())) {
            CardItem nextCard = new CardItem(deck, nextRow);
            if (!deck.vocabMode) {
                nextCard.setIndex(cardList.size());
                cardList.add(nextCard);
                continue;
            }
            if (nextCard.getId() == 0)
                utils.logError("FIXTO: can this happen?");
            // Ids above the number of placeholders are dropped without creating an item; setData
            // logs when the placeholder already holds data but still replaces it.
            if (nextCard.getId() <= cardList.size()) {
                CardItem otherCard = (CardItem) cardList.get(nextCard.getId() - 1);
                otherCard.setData(nextCard.getData());
            }
        }

        // Sort text is refreshed only when a database is open, and loadCardsFromDb matches rows
        // against deck.getCards(), not against cardList.
        if (appState.getDatabase() != null) {
            loadCardsFromDb(deck);
        }
    }

    //Reads the sort text of each stored card row and assigns it to the matching loaded card.
    public static void loadCardsFromDb(Deck2 deck) {
        // Columns are read by position (0 is the card id, 2 is sort text), so the Card table's column
        // order must match. Each row does a linear search over the deck's cards.
        Cursor result = AppSettings.getInstance().getDatabase().rawQuery("select * from Card " +
                "where DeckID = " + deck.getDeckId() + " " +
                "order by CardID", null);
        int cardID;
        String sortForm;

        while (result.moveToNext()) {
            // Matched by CardID: the record id in the blob (bytes 80..83) is 0 for every card never synced.
            cardID = result.getInt(0);
            sortForm = result.getString(2);
            for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
                if (card.getCardId() == cardID) {
                    card.setSortText(sortForm);
                    break;
                }
            }
        }
        result.close();
    }

    /**
     * Returns [before, name, after] for the first image or sound tag, or a one-element array
     * holding the input when the opening or closing mark is absent. The offsets 10 and 7 are the
     * lengths of the image and sound openings. Example: "hi [sound:b.mp3] ok" gives "hi ", "b.mp3"
     * and " ok".
     */
    public static String[] splitByAnkiTag(String input, boolean image) {
        if (input == null)
            utils.logError("nil sent to splitByAnkiTag");

        int begPosTag = input.indexOf(image ? "<img src=\"" : "[sound:");
        if (begPosTag == -1)
            return new String[]{input};
        int endPosTag = input.indexOf(image ? ">" : "]", begPosTag);
        if (endPosTag == -1)
            return new String[]{input};
        String part1 = input.substring(0, begPosTag);
        String part2 = input.substring(begPosTag + (image ? 10 : 7), endPosTag);
        if (image) {
            // The image name ends at the first quote, so 'x<img src="a.jpg" />y' gives "a.jpg" and
            // drops the trailing attributes; without a quote the whole text up to ">" is kept.
            int quotePos = part2.indexOf("\"");
            if (quotePos != -1)
                part2 = part2.substring(0, quotePos);
        }
        String part3 = input.substring(endPosTag + 1);
        return new String[]{part1, part2, part3};
    }

    public static String[] splitByBegEndTag(String input, String tag) {
        if (input == null)
            utils.logError("nil sent to splitByBegEndTag");

        String[] parts = null;
        // Finds the opening tag with splitByTag, then searches for the closing tag only in the
        // text after it; any miss returns the input alone. Example: "x<color red>y</color>z" with
        // tag "color" gives ["x", "red", "y", "z"].
        parts = splitByTag(input, tag);
        if (parts.length == 1)
            return new String[]{input};
        String[] parts2 = null;
        // Through splitByTag's second form a closing tag written with a space, such as "</color
        // x>", is also accepted.
        parts2 = splitByTag(parts[2], "/" + tag);
        if (parts2.length == 1)
            return new String[]{input};

        return new String[]{parts[0], parts[1], parts2[0], parts2[2]};
    }

    public static void splitTagContents(String listTag, String input, boolean matchNoSpace, boolean matchSpace,
                                        ArrayList contentList, ArrayList spaceList) {
        // Both output lists are cleared first and then filled in parallel: for each match, the
        // content before the tag and the tag's trimmed attribute text, plus the trailing text
        // paired with "".
        contentList.clear();
        spaceList.clear();
        if (listTag == null || listTag.length() == 0 || input == null || input.length() == 0)
            return;

        // Either tag form can be switched off; a null tag string yields position -1 for that form
        // in the scan below.
        String noSpaceTag = null;
        if (matchNoSpace)
            noSpaceTag = String.format(Locale.US, "<%s>", listTag);
        String spaceTag = null;
        if (matchSpace)
            spaceTag = String.format(Locale.US, "<%s ", listTag);

        int scanFrom = 0;
        while (true) {
            // The earlier of the two forms wins; they never start at the same position because the
            // character after the name differs. Example: tag "li" and input "a<li>b<li x>c" give
            // contents ["a", "b", "c"] and attributes ["", "x", ""].
            int startPos1 = noSpaceTag == null ? -1 : strings.text.indexOf(input, noSpaceTag, scanFrom);
            int startPos2 = spaceTag == null ? -1 : strings.text.indexOf(input, spaceTag, scanFrom);

            int startPos, endPos;
            if ((startPos1 == -1) || (startPos2 != -1 && startPos1 >= startPos2))  //Use space version
                startPos = startPos2;
            else  //Use version without space
                startPos = startPos1;
            if (startPos == -1)
                break;
            boolean usedSpaceTag = startPos == startPos2;
            if (usedSpaceTag)
                endPos = strings.text.indexOf(input, ">", startPos);
            else
                endPos = startPos + noSpaceTag.length() - 1;
            if (endPos == -1)
                break;

            // strings.text.substring is passed a start and a count (startPos - scanFrom), not an
            // end position; the attribute call below does the same.
            String content = strings.text.substring(input, scanFrom, startPos - scanFrom);
            String attrib = "";
            if (usedSpaceTag) {
                int attribLen = endPos - (startPos + spaceTag.length());
                attrib = strings.text.substring(input, startPos + spaceTag.length(), attribLen).trim();
            }
            contentList.add(content);
            spaceList.add(attrib);

            // Scanning resumes after the ">", so text inside a tag is never reported as content.
            scanFrom = endPos + 1;
        }
        String lastRest = strings.text.substringFrom(input, scanFrom);
        contentList.add(lastRest);
        spaceList.add("");
    }

    public static void splitBySizeTags(String input, ArrayList sizeList, ArrayList heightList) {
        if (input == null)
            utils.logError("nil sent to splitBySizeTags");

        boolean expandTags;
        sizeList.clear();
        heightList.clear();
        if (input.length() == 0)
            return;

        String oneHeight;
        String[] parts = null;
        // Each pass consumes one size span: text before it gets height 1.0, text inside gets
        // utils.parseSize of the tag's attribute, and the loop continues on the text after the
        // closing tag. Example: "a<size 2>b</size>c" gives sizes ["a", "b", "c"] with heights
        // [1.0, parseSize("2"), 1.0].
        do {
            parts = splitByBegEndTag(input, "size");
            if (parts.length == 4) {
                expandTags = false;
                String part1 = parts[0];
                String part2 = parts[1];
                String part3 = parts[2];
                String part4 = parts[3];
                // Line breaks next to a span are adjusted: a break ending the leading text stays
                // and is marked with "<pre-size>", breaks just inside the span and the first one
                // after it are removed. Example: "a<br><size 2><br>b<br></size><br>c" gives
                // "a<br><pre-size>", "b" and "c".
                if (part1.endsWith("<br>")) {
                    part1 += "<pre-size>";
                    expandTags = true;
                }
                if (part3.startsWith("<br>")) {
                    part3 = part3.substring(4);
                    expandTags = true;
                } else if (part3.startsWith("<left><br>")) {
                    part3 = "<left>" + part3.substring(10);
                    expandTags = true;
                }
                if (part3.endsWith("<br>")) {
                    part3 = part3.substring(0, part3.length() - 4);
                    expandTags = true;
                }
                if (part4.startsWith("<br>")) {
                    part4 = part4.substring(4);
                    expandTags = true;
                }
                if (expandTags)
                    parts = new String[]{part1, part2, part3, part4};
            }

            // Empty segments are skipped, so a span at the very start adds no 1.0 entry.
            if (parts[0].length() != 0) {
                sizeList.add(parts[0]);
                heightList.add(1.0f);
            }

            // A one-element result means no span remains: the rest of the text was just added and
            // the loop ends.
            if (parts.length == 1)
                break;
            if (parts[2].length() != 0) {
                oneHeight = parts[1];
                sizeList.add(parts[2]);
                heightList.add(utils.parseSize(oneHeight));
            }
            input = parts[3];
        } while (input.length() != 0);
    }

    /**
     * Returns [before, attributes, after], or the input alone. The bare "<tag>" form is searched
     * first across the whole string, so "a<b x>c<b>d" splits at the later "<b>" with empty
     * attributes. Attribute text is not trimmed: "a<b  x>" gives " x".
     */
    public static String[] splitByTag(String input, String tag) {
        if (input == null)
            utils.logError("nil sent to splitByTag");

        String startTag = "<" + tag + ">";
        int startTagPos = input.indexOf(startTag);
        if (startTagPos != -1)
            return new String[]{input.substring(0, startTagPos), "",
                    input.substring(startTagPos + tag.length() + 2)};

        startTag = "<" + tag + " ";
        startTagPos = input.indexOf(startTag);
        if (startTagPos == -1)
            return new String[]{input};
        int endTagPos = input.indexOf(">", startTagPos);
        if (endTagPos == -1)
            return new String[]{input};

        String part1 = input.substring(0, startTagPos);
        String part2 = input.substring(startTagPos + tag.length() + 2, endTagPos);
        String part3 = input.substring(endTagPos + 1);
        return new String[]{part1, part2, part3};
    }

    /**
     * Like splitByTag's attribute form but trimmed; returns null when the input, the spaced tag or
     * its ">" is absent, or when the attributes are blank. The bare "<tag>" form is never matched.
     */
    public static String extractTagAttribute(String input, String tag) {
        if (input == null)
            return null;

        String tagPrefix = "<" + tag + " ";

        int startTagPos = input.indexOf(tagPrefix);
        if (startTagPos == -1)
            return null;
        int endTagPos = input.indexOf(">", startTagPos);
        if (endTagPos == -1)
            return null;
        String tagText = input.substring(startTagPos + tag.length() + 2, endTagPos).trim();
        if (tagText.length() == 0)
            tagText = null;
        return tagText;
    }

    //Returns the next interval in hours for the given grade (0 = again, 1 = good, 2 = easy, 3+ = fixed days).
    public static int computeInterval(int status, double lastView,
                                      int interval, double nextView, int overdue, int grade,
                                      boolean useFuzz, Deck2 deck, int[] elapsedOut) {
        // The result is in hours; 0 means no interval was set, as for a learning card graded 0 or
        // graded 1 before the last learning step.
        int intervalHours = 0;
        // elapsedOut is optional and is written again only when the late adjustment below fires.
        if (elapsedOut != null)
            elapsedOut[0] = 0;
        // The fuzz range is 10% of the interval for grade 1 and 20% for every other positive
        // grade.
        double fuzzGood = 0.1;
        if (grade >= 3) {
            // Fixed grades bypass the scheduler: 200 gives 8640 h (360 days), 201 gives 24 h, and
            // any other grade n of 3 or more gives n days, e.g. 7 gives 168 h.
            if (grade == 200)
                intervalHours = 8640;
            else if (grade == 201)
                intervalHours = 24;
            else
                intervalHours = grade * 24;
        } else {
            int days;
            // Status 0 and 1 use the deck's learning rules: grade 0 leaves 0; grade 1 sets the
            // graduate interval only once overdue + 1 reaches the learning step count, so with 3
            // steps overdue must be at least 2; grade 2 jumps straight to the new-card days times
            // 24.
            if (status <= 1) {
                if (grade != 0) {
                    if (grade == 1) {
                        if (overdue + 1 >= deck.getConfig().getLearningSteps())
                            intervalHours = deck.getConfig().getGraduateIntervalHours();
                    } else {
                        days = deck.getConfig().getNewIntervalDays();
                        intervalHours = days * 24;
                    }
                }
            } else {
                // Dates are in seconds, so nextTime is the last view plus the interval hours times
                // 3600.
                double nextTime = lastView + interval * 3600;
                double reviewTime = System.currentTimeMillis() / 1000.0;
                double ideal;
                // The full calculation runs only when now is at or past nextView and either
                // overdue is non-zero or the interval has also run out; otherwise only grade 0
                // changes the interval, and grades 1 and 2 keep the current one.
                if (!(reviewTime < nextView) && (overdue != 0 || !(reviewTime < nextTime))) {
                    int elapsedHours = (int) ((reviewTime - lastView) / 3600.0);
                    // Example: interval 48 h viewed 96 h ago gives lateHours 48 and latePercent
                    // 1.0; with late adjustment on, the interval becomes 48 + 24 = 72 and
                    // elapsedOut receives 96.
                    int lateHours = elapsedHours - interval;
                    float prevInterval = interval;
                    float latePercent = lateHours / prevInterval;
                    if (deck.getConfig().isLateAdjust() &&
                            (lateHours >= 24 && latePercent > 0.1 || interval < 24 && latePercent > 0.5)) {
                        interval += lateHours / 2;  //Half-way between last interval and real elapsed hours
                        if (elapsedOut != null)
                            elapsedOut[0] = elapsedHours;
                    }
                    if (grade == 0) {
                        // Grade 0 multiplies prevInterval, the value before the late adjustment,
                        // so lateness never enlarges a lapse.
                        ideal = prevInterval * deck.getConfig().getAgainFactor();
                    } else {
                        DeckConfig config = deck.getConfig();
                        float factor;
                        if (grade == 1)
                            factor = config.getGoodFactor();
                        else
                            factor = config.getEasyFactor();
                        float prevDays = prevInterval / 24.0F;
                        // Under 20 days, when the short good factor exceeds the good factor, a
                        // factor is interpolated from the previous days (at least 1) between 1 and
                        // 20 days and the two factors; grade 1 uses it directly, while easy is
                        // scaled by its ratio to the good factor.
                        if (prevDays < 20.0F && deck.getConfig().getShortGoodFactor() > deck.getConfig().getGoodFactor()) {
                            float startPrev = prevDays < 1.0F ? 1.0F : prevDays;
                            float shortFactor = utils.interpolate(startPrev, 1.0F, 20.0F,
                                    deck.getConfig().getShortGoodFactor(), deck.getConfig().getGoodFactor());
                            if (grade == 1)
                                factor = shortFactor;
                            else
                                factor *= shortFactor / deck.getConfig().getGoodFactor();
                        }
                        // The adjusted interval is multiplied, e.g. 72 h times 2.5 gives 180;
                        // adding 0.99 before truncation rounds up, so 180.2 becomes 181 while
                        // 180.0 stays 180.
                        ideal = interval * factor;
                    }
                    interval = (int) (ideal + 0.99);
                } else if (grade == 0) {
                    ideal = interval * deck.getConfig().getAgainFactor();
                    interval = (int) (ideal + 0.99);
                }
                if (grade != 0) {
                    intervalHours = interval;
                } else {
                    // Only grade 0 is clamped here, to the deck's minimum hours and maximum days;
                    // e.g. a 3 h result with a 10 h minimum becomes 10.
                    intervalHours = interval < deck.getConfig().getMinIntervalHours() ?
                            deck.getConfig().getMinIntervalHours() : interval;
                    if (intervalHours > deck.getConfig().getMaxIntervalDays() * 24) {
                        days = deck.getConfig().getMaxIntervalDays();
                        intervalHours = days * 24;
                    }
                }
            }
        }

        //Apply Fuzz
        if (intervalHours != 0 && useFuzz && grade > 0) {
            // Example: 180 h at grade 1 gives range 18 and adds a random value from -18 to +18;
            // grade 1 results under 10 h get range 0 and stay unchanged. Fixed grades of 3 and up
            // are fuzzed at 20% as well.
            int range = (int) (intervalHours * (grade != 1 ? 0.2 : fuzzGood));
            intervalHours += utils.getRandom().nextInt(range * 2 + 1) - range;
        }

        // Only status 2 with grade 1 or 2 is capped, after fuzz, to the mastered maximum in days
        // and raised to the minimum hours; other statuses and grades skip this.
        if (intervalHours != 0 && (grade == 1 || grade == 2) && status == 2) {
            if (intervalHours > deck.getConfig().getMaxMasteredDays() * 24)
                intervalHours = deck.getConfig().getMaxMasteredDays() * 24;
            if (intervalHours < deck.getConfig().getMinIntervalHours())
                intervalHours = deck.getConfig().getMinIntervalHours();
        }
        return intervalHours;
    }

    //Removes the last [..] (mode 1) or {..} (mode 2) section, or returns only its content when extract is set.
    public static String filterBracketed(String text, int mode, boolean extract) {
        // Mode 1 uses square brackets and any other non-zero mode curly braces; mode 0 or empty
        // text changes nothing. Only the last opening mark and the first closing mark after it are
        // used. Example: "cat [noun]" in mode 1 gives "cat", or "noun" with extract; text without
        // brackets gives null with extract.
        if (text != null && text.length() != 0 && mode != 0) {
            int begPos = text.lastIndexOf(mode == 1 ? "[" : "{");
            if (begPos == -1)
                return extract ? null : text;
            int endPos = text.indexOf(mode == 1 ? "]" : "}", begPos);
            if (endPos == -1)
                return extract ? null : text;
            return extract ? text.substring(begPos + 1, endPos)
                    : String.format(Locale.US, "%s%s", text.substring(0, begPos), text.substring(endPos + 1)).trim();
        }
        return extract ? null : text;
    }

    //Initialize a new card item

    public static CardItem createEmpty(Deck2 deck) {
        // All texts and category names are null and all counts, dates and statuses 0, so no
        // learned flag is set and no category is added.
        return new CardItem(deck, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                0, false, 0, 0, 0, 0, 0, 0.0, 0.0, 0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0, 0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0, 0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0, 0,
                0);
    }

    public static String stripBrackets(String sampleText) {
        // Removes ASCII parentheses, then full-width parentheses, then corner brackets, each with
        // its content. Example: "taberu (to eat)" gives "taberu".
        String updated = sampleText;
        updated = removeDelimited(updated, "(", ")");
        updated = removeDelimited(updated, "（", "）");
        updated = removeDelimited(updated, "「", "」");
        return updated.trim();
    }

    //Removes every delimited pair (with its content) from the string.
    private static String removeDelimited(String values, String separator, String partnerSeparator) {
        // Each pass removes from an opening mark to the first closing mark after it and searches
        // again from the same place; an unmatched opening mark stops the loop. Example: "a (b) c
        // (d)" becomes "a  c " and then "a c".
        if (values == null || values.length() == 0)
            return values;
        int begPos = values.indexOf(separator);
        if (begPos == -1)
            return values;
        do {
            begPos = values.indexOf(separator, begPos);
            if (begPos == -1)
                break;
            int endPos = values.indexOf(partnerSeparator, begPos + 1);
            if (endPos == -1)
                break;
            values = values.substring(0, begPos) + values.substring(endPos + 1);
            // When the removed pair ended the string, begPos equals the new length and nothing is
            // left to scan.
            if (begPos == values.length())
                break;
        }
        while (true);
        // String.replace works on non-overlapping pairs, so three spaces become two rather than
        // one.
        values = values.replace("  ", " ");
        return values.trim();
    }

    //Removes markup tags (and bracketed parts, depending on the deck) from a field text.
    public static String stripMarkup(String text, CardItem card) {
        // Order matters: brackets are filtered first, plain-text decks stop there, and the list
        // and size lines lose their newlines before generic tag removal so no blank lines remain.
        if (text != null && text.length() != 0) {
            int bracketMode;
            if (card == null)
                bracketMode = 0;
            else
                bracketMode = card.getDeck().getConfig().getBracketMode();
            if (bracketMode != 0)
                text = filterBracketed(text, bracketMode, false);
            if (card != null && card.getDeck().getConfig().isPlainText())
                return text;
            if (text.indexOf("<") == -1)
                return text;
            if (text.contains("<list>\n"))
                text = text.replace("<list>\n", "");
            if (text.contains("</list>\n"))
                text = text.replace("</list>\n", "");
            if (text.contains("\n</size>"))
                text = text.replace("\n</size>", "");
            int tagPos = 0;
            // Each "<" through the next ">" is cut out, while "< " is left as literal text.
            // Example: "a<b>c</b> < d" gives "ac < d". A "<" with no ">" after it ends the scan
            // and stays in the text.
            while (true) {
                tagPos = text.indexOf("<", tagPos);
                if (tagPos == -1)
                    return text;
                if (text.length() - tagPos >= 2) {
                    int afterPos = tagPos + 2;
                    if (text.substring(tagPos, afterPos).equals("< ")) {
                        tagPos = afterPos;
                        continue;
                    }
                }
                int endPos = text.indexOf(">", tagPos + 1);
                if (endPos == -1)
                    return text;
                text = text.substring(0, tagPos) + text.substring(endPos + 1);
                // If the removed tag ended the string nothing remains to scan.
                if (tagPos == text.length())
                    return text;
            }
        }
        return text;
    }

    /**
     * Collects src values of img tags, or of video tags only when no img tag occurs; returns null
     * instead of an empty list when nothing is found. Example: '<img src="a.jpg"><img
     * src="b.png">' gives ["a.jpg", "b.png"].
     */
    public static ArrayList extractMediaSources(String text) {
        ArrayList sources = null;
        if (text == null)
            return null;
        boolean hasImage = text.contains("<img ");
        boolean hasVideo = text.contains("<video ");
        if (!hasImage && !hasVideo)
            return null;
        while (true) {
            String[] parts = splitByTag(text, hasImage ? "img" : "video");
            if (parts.length == 1)
                return sources;
            String attributes = parts[1];
            int srcPos = attributes.indexOf("src=\"");
            if (srcPos != -1) {
                srcPos += 5;
                int quotePos = attributes.indexOf("\"", srcPos);
                if (quotePos != -1) {
                    if (sources == null)
                        sources = new ArrayList<>();
                    sources.add(attributes.substring(srcPos, quotePos));
                }
            }
            // Continues on the text after the current tag, so each tag is visited once and the
            // loop ends when splitByTag finds no more.
            text = parts[2];
        }
    }

    public static String convertCustomCodesToHtml(String text, Deck2 deck) {
        if (text == null)
            utils.logError("nil sent to convertCustomCodesToHtml");
        // "<sp>" becomes an ideographic space (U+3000) before any escaping, so it survives in
        // plain-text decks.
        String html = text.replace("<sp>", "\u3000");
        // Plain-text decks escape every "<", which also keeps the later table, color, media and
        // list steps from matching any tag.
        if (deck.getConfig().isPlainText())
            html = html.replace("<", "&lt;");
        String result;
        // Newlines become "<br>" everywhere except between the first "<table" and the first
        // "</table>", so the table's own layout lines are not turned into breaks.
        if (html.indexOf("<table") == -1) {
            result = html.replace("\n", "<br>");
        } else {
            int tableStart = html.indexOf("<table");
            int tableEnd = html.indexOf("</table>");
            if (tableEnd != -1 && tableEnd >= tableStart) {
                String before = html.substring(0, tableStart);
                String table = html.substring(tableStart, tableEnd);
                String after = html.substring(tableEnd, html.length());
                result = before.replace("\n", "<br>") + table + after.replace("\n", "<br>");
            } else {
                result = html.replace("\n", "<br>");
            }
        }
        while (true) {
            // Each pass rewrites the first complete color pair into a span, and the loop ends when
            // none remains. Example: "a<color red>b</color>" becomes "a<span style='color:
            // red;'>b</span>".
            String[] parts = splitByBegEndTag(result, "color");
            if (parts.length == 1)
                break;
            result = parts[0] + "<span style='color: " + parts[1] + ";'>" + parts[2] + "</span>" + parts[3];
        }

        ArrayList sources = extractMediaSources(result);
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                String source = (String) sources.get(i);
                // Each quoted source name is replaced by a file URL built from the deck's media
                // directory and utils.fileName of the source.
                result = result.replace("\"" + source + "\"", "\"file:" + deck.getMediaDir(false) + utils.fileName(source) + "\"");
                // For mp4 and m4v sources every "<video " gets a controls attribute and
                // width="-1", each only when the text does not already contain "controls" or
                // "width=".
                if ((source.endsWith("mp4") || source.endsWith("m4v")) && result.contains("<video ")) {
                    if (!result.contains("controls"))
                        result = result.replace("<video ", "<video controls ");
                    if (!result.contains("width="))
                        result = result.replace("<video ", "<video width=\"-1\" ");
                }
            }
        }
        // "[media_dir]" becomes a file URL of the media directory without its trailing slash, so
        // "[media_dir]/a.png" ends up with a single slash.
        if (result.contains("[media_dir]")) {
            String mediaDir = deck.getMediaDir(true);
            result = result.replace("[media_dir]", "file:" + (mediaDir.endsWith("/") ? mediaDir.substring(0, mediaDir.length() - 1) : mediaDir));
        }
        // List conversion runs only with "<list>" present and no "<table>"; its lines are the
        // "<br>"-split text, so it must follow the newline conversion above.
        if (result.contains("<list>") && !result.contains("<table>")) {
            String[] lines = result.split("<br>");
            ArrayList outLines = new ArrayList<>();
            boolean hasListEnd = result.contains("</list>");
            // A double space anywhere in the text switches every list row to splitting cells on
            // two spaces instead of at the first space.
            boolean hasDoubleSpace = result.contains("  ");

            //Leading dots give the nesting level of a list line.
            boolean wideLabels = false;
            for (String line : lines) {
                int level;
                // Dot prefixes: ". " is level 1 up to ".... " at level 4; any other line starting
                // with "." except ".  " counts as level 5.
                if (line.startsWith(".") && !line.startsWith(".  ")) {
                    if (line.startsWith(". "))
                        level = 1;
                    else if (line.startsWith(".. "))
                        level = 2;
                    else if (line.startsWith("... "))
                        level = 3;
                    else if (line.startsWith(".... "))
                        level = 4;
                    else
                        level = 5;
                } else {
                    level = 0;
                }
                if (level != 0) {
                    // After the increment level is the prefix length (dots plus space), so
                    // spacePos - level is the label length. Example: ". apple pie" has label
                    // "apple" of 5 characters, over 4, which sets wideLabels for every row.
                    level++;
                    int spacePos = line.indexOf(" ", level);
                    if (spacePos != -1 && spacePos - level > 4) {
                        wideLabels = true;
                        break;
                    }
                }
            }

            StringBuilder builder = null;
            boolean inList = false;
            int depth = 0;
            for (String line : lines) {
                // A line exactly "<list>" opens a table; lines outside a list pass through
                // unchanged.
                if (!inList && line.equals("<list>")) {
                    builder = new StringBuilder();
                    builder.append("<table style=\"\">");
                    inList = true;
                } else if (!inList) {
                    outLines.add(line);
                } else if (line.length() == 0 && !hasListEnd || hasListEnd && line.equals("</list>")) {
                    for (; depth > 0; depth--)
                        builder.append("</table></td></tr>");
                    builder.append("</table>");
                    outLines.add(builder.toString());
                    inList = false;
                } else {
                    int level;
                    if (line.startsWith(".") && !line.startsWith(".  ")) {
                        if (line.startsWith(". "))
                            level = 1;
                        else if (line.startsWith(".. "))
                            level = 2;
                        else if (line.startsWith("... "))
                            level = 3;
                        else if (line.startsWith(".... "))
                            level = 4;
                        else
                            level = 5;
                    } else {
                        level = 0;
                    }
                    // The dot prefix and its space are cut, so ".. b x" becomes "b x".
                    if (level != 0)
                        line = line.substring(level + 1);
                    // Deeper levels open nested tables inside an indented row and shallower levels
                    // close them, so depth always matches the current line's level.
                    for (; depth < level; depth++) {
                        builder.append("<tr><td></td><td>");
                        builder.append("<table>");
                    }
                    for (; depth > level; depth--)
                        builder.append("</table></td></tr>");
                    String separator = "zxuw";
                    // With single-space rows a "zxuw" marker is inserted as the cell break: at the
                    // first space for normal labels, so "a apple" gives cells "a" and "apple", or
                    // at the start after one "&nbsp;" per depth when labels are wide, giving an
                    // indent cell and the whole line.
                    if (!hasDoubleSpace) {
                        if (!wideLabels) {
                            int spacePos = line.indexOf(" ");
                            if (spacePos != -1)
                                line = String.format(Locale.US, "%s%s%s", line.substring(0, spacePos), "zxuw",
                                        line.substring(spacePos + 1));
                        } else {
                            String indent = "";
                            for (int k = 0; k < depth; k++)
                                indent = indent.concat("&nbsp;");
                            line = String.format(Locale.US, "%s%s%s", indent, "zxuw", line);
                        }
                    }
                    builder.append("<tr>");
                    if (hasDoubleSpace)
                        separator = "  ";
                    String[] cells = line.split(separator, -1);
                    for (int c = 0; c < cells.length; c++) {
                        // Right padding is 0 on the last cell and on depth-0 rows with wide
                        // labels. Otherwise it is 15 px for double-space columns and 10 px for
                        // labels. An empty cell becomes &nbsp; and a first cell of "-" becomes a
                        // bullet.
                        int padding = wideLabels && depth == 0 || c == cells.length - 1 ? 0 : hasDoubleSpace ? 15 : 10;
                        builder.append(String.format(Locale.US,
                                "<td align=\"left\" valign=\"top\" style=\"padding: 0 %dpx 0 0;\">%s</td>",
                                padding,
                                cells[c].length() == 0 ? "&nbsp;"
                                        : cells[c].length() == 0 ? "nbsp;"
                                        : c == 0 && cells[c].equals("-") ? "\u2022" : cells[c]));
                    }
                    builder.append("</tr>");
                }
            }
            // A list still open at the end of the text is closed the same way.
            if (inList) {
                for (; depth > 0; depth--)
                    builder.append("</table></td></tr>");
                outLines.add(builder.append("</table>").toString());
            }
            result = utils.join(outLines, "<br>");
            // With explicit "</list>" markers, the "<br>" that join places after each table is
            // removed.
            if (hasListEnd)
                result = result.replace("</table><br>", "</table>");
            return result;
        }
        return result;
    }

    //The following are PRIVATE methods; these are only called from a LOADED instance of a CardItem object.
    //=====================================================================================================

    //Converts the category ids in a blob between local ids and cloud ids.
    private void transformBlob(byte[] blobData, boolean encode) {
        // Works in place on blobData and needs this.deck set, since categories are looked up
        // through it. Encoding first writes 0 at byte 79. Ids in the four single fields are mapped
        // local to cloud when encoding and cloud to local otherwise; 0 and ids with no matching
        // category are left unchanged.
        if (encode)
            BlobParser.blob().writeByte(blobData, 79, 0);
        for (int fieldIndex = 0; fieldIndex < 4; fieldIndex++) {
            int recordId = BlobParser.blob().readField(blobData, fieldIndex);
            if (recordId != 0) {
                Category orig;
                if (encode)
                    orig = deck.findCategoryById(recordId, fieldIndex);
                else
                    orig = deck.findCategoryByCloudId(recordId, fieldIndex);
                if (orig != null)
                    BlobParser.blob().writeField(blobData, fieldIndex, encode ? orig.getCloudId() : orig.getCategoryId());
            }
        }
        int tagSet = BlobParser.blob().readFlags(blobData, 77);
        if (BlobParser.blob().hasFlag(tagSet, 3)) {
            // When flag 3 of the flags at 77 is set, the id runs for the four sides lie back to
            // back from position 24, with field 44 + side holding each count, so runPos keeps
            // advancing across sides. Example: counts 2, 0, 1, 0 map the ids at positions 24, 25
            // and 26.
            int runPos = 24;
            for (int side = 0; side < 4; side++) {
                int listLen = BlobParser.blob().readField(blobData, 44 + side);
                for (int j = 0; j < listLen; j++) {
                    int recordId = BlobParser.blob().readId(blobData, runPos);
                    Category orig;
                    if (encode)
                        orig = deck.findCategoryById(recordId, side);
                    else
                        orig = deck.findCategoryByCloudId(recordId, side);
                    if (orig != null)
                        BlobParser.blob().writeId(blobData, runPos, encode ? orig.getCloudId() : orig.getCategoryId());
                    runPos++;
                }
            }
        }
    }

    //Adds the categories named in a ";"-separated list, creating missing ones.
    private void addCardsFromList(String names, int side) {
        // A list without ";" is used whole and untrimmed; otherwise parts are trimmed and empty
        // ones dropped, so " a; ;b" gives "a" and "b".
        if (names == null || names.length() == 0)
            return;
        ArrayList nameList = new ArrayList<>();
        if (!names.contains(";")) {
            nameList.add(names);
        } else {
            for (String part : names.split(";", -1)) {
                String name = part.trim();
                if (name.length() != 0)
                    nameList.add(name);
            }
        }
        for (String name : (ArrayList<String>) nameList) {
            Category category = deck.findCategoryByName(name, side);
            if (category != null) {
                addEntry(side, category);
                continue;
            }
            // A name with no category is created only while the side has fewer than 500
            // categories; otherwise it is skipped without notice.
            if (deck.getCategories(side).size() < 500) {
                Category newCategory = new Category(-1, deck, side + 1, name, deck.getCategories(side).size(), 0);
                deck.addCategory(newCategory, false);
                addEntry(side, newCategory);
            }
        }
    }

    /**
     * this.deck must be assigned before transformBlob, which resolves categories through it; the
     * blob is converted to local ids before the Card stores it.
     */
    public CardItem(Deck2 deck, String sortText, String fieldsText, byte[] blob) {
        this.deck = deck;
        transformBlob(blob, false);
        data = new Card(0, deck.getDeckId(), sortText, fieldsText, blob, deck.isBundled());
    }

    public CardItem(Deck2 deck, Card dbCard) {
        this.deck = deck;
        data = dbCard;
    }

    /**
     * Slot-only items have no Card; data stays null until setData or allocateData, which is why
     * several getters check for null.
     */
    public CardItem(Deck2 deck, int slot) {
        this.deck = deck;
        this.slot = slot;
    }

    public CardItem(Deck2 deck, String sideText0, String sideText1, String sideText2, String sideText3,
                    String sideText4, String sideText5, String sideText6, String sideText7, String sideText8,
                    String imageName0, String imageName1, String imageName2, String imageName3, String imageName4,
                    String soundName0, String soundName1, String soundName2, String soundName3, String soundName4,
                    String title, String frontMedia, String backMedia,
                    String extraField0, String extraField1, String extraField2, String extraField3,
                    String categories0, String categories1, String categories2, String categories3,
                    int status0, boolean flagged, int studyCount0, int totalCount0, int correctCount0, int streak0,
                    int intervalHours0, double lastViewDate0, double nextViewDate0, int grade0,
                    int status1, int studyCount1, int totalCount1, int correctCount1, int streak1,
                    int intervalHours1, double lastViewDate1, double nextViewDate1, int grade1,
                    int status2, int studyCount2, int totalCount2, int correctCount2, int streak2,
                    int intervalHours2, double lastViewDate2, double nextViewDate2, int grade2,
                    int status3, int studyCount3, int totalCount3, int correctCount3, int streak3,
                    int intervalHours3, double lastViewDate3, double nextViewDate3, int grade3,
                    int timesSeen) {
        this.deck = deck;

        data = new Card(deck.getDeckId(), deck.isBundled());

        if (this.deck.getBuiltInName() != null && this.deck.getBuiltInName().equals("tocfl"))
            utils.logError("initWithDeck being called for tocfl deck?");

        data.setSideTextAt(0, sideText0);
        data.setSideTextAt(1, sideText1);
        data.setSideTextAt(2, sideText2);
        data.setSideTextAt(3, sideText3);
        data.setSideTextAt(4, sideText4);
        data.setSideTextAt(5, sideText5);
        data.setSideTextAt(6, sideText6);
        data.setSideTextAt(7, sideText7);
        data.setSideTextAt(8, sideText8);
        data.setImageName(0, imageName0);
        data.setImageName(1, imageName1);
        data.setImageName(2, imageName2);
        data.setImageName(3, imageName3);
        data.setImageName(4, imageName4);
        data.setSoundName(0, soundName0);
        data.setSoundName(1, soundName1);
        data.setSoundName(2, soundName2);
        data.setSoundName(3, soundName3);
        data.setSoundName(4, soundName4);

        data.setTitle(title);
        data.setFrontMedia(frontMedia);
        data.setBackMedia(backMedia);

        data.setExtraField(0, extraField0);
        data.setExtraField(1, extraField1);
        data.setExtraField(2, extraField2);
        data.setExtraField(3, extraField3);

        // Runs after deck is set and may create new deck categories as a side effect.
        addCardsFromList(categories0, 0);
        addCardsFromList(categories1, 1);
        addCardsFromList(categories2, 2);
        addCardsFromList(categories3, 3);

        //A status above 2 carries the learned flag.
        boolean learned0 = status0 > 2;
        boolean learned1 = status1 > 2;
        boolean learned2 = status2 > 2;
        boolean learned3 = status3 > 2;
        // Example: status 4 becomes learned with base status 1, while 0 to 2 pass through
        // unlearned.
        int baseStatus0 = status0 > 2 ? status0 - 3 : status0;
        int baseStatus1 = status1 > 2 ? status1 - 3 : status1;
        int baseStatus2 = status2 > 2 ? status2 - 3 : status2;
        int baseStatus3 = status3 > 2 ? status3 - 3 : status3;

        data.setFlagged(flagged);

        data.setStatus(0, baseStatus0);
        data.setLearned(0, learned0);
        data.setStudyCount(0, studyCount0);
        data.setTotalCount(0, totalCount0);
        data.setCorrectCount(0, correctCount0);
        data.setStreak(0, streak0);
        data.setIntervalHours(0, intervalHours0);
        data.setLastViewDate(0, lastViewDate0);
        data.setNextViewDate(0, nextViewDate0);
        data.setGrade(0, grade0);

        data.setStatus(1, baseStatus1);
        data.setLearned(1, learned1);
        data.setStudyCount(1, studyCount1);
        data.setTotalCount(1, totalCount1);
        data.setCorrectCount(1, correctCount1);
        data.setStreak(1, streak1);
        data.setIntervalHours(1, intervalHours1);
        data.setLastViewDate(1, lastViewDate1);
        data.setNextViewDate(1, nextViewDate1);
        data.setGrade(1, grade1);

        data.setStatus(2, baseStatus2);
        data.setLearned(2, learned2);
        data.setStudyCount(2, studyCount2);
        data.setTotalCount(2, totalCount2);
        data.setCorrectCount(2, correctCount2);
        data.setStreak(2, streak2);
        data.setIntervalHours(2, intervalHours2);
        data.setLastViewDate(2, lastViewDate2);
        data.setNextViewDate(2, nextViewDate2);
        data.setGrade(2, grade2);

        data.setStatus(3, baseStatus3);
        data.setLearned(3, learned3);
        data.setStudyCount(3, studyCount3);
        data.setTotalCount(3, totalCount3);
        data.setCorrectCount(3, correctCount3);
        data.setStreak(3, streak3);
        data.setIntervalHours(3, intervalHours3);
        data.setLastViewDate(3, lastViewDate3);
        data.setNextViewDate(3, nextViewDate3);
        data.setGrade(3, grade3);

        data.setTimesSeen(timesSeen);
    }

    //The following are PUBLIC instance methods.
    //==========================================

    public void clearAllMedia() {
        // data.delete() runs first; the setImage and setSound calls then delete "_"-prefixed media
        // files and clear the names, but do nothing at all while the deck is locked.
        data.delete();
        setImage(null, 0);
        setImage(null, 1);
        setImage(null, 2);
        setImage(null, 3);
        setImage(null, 4);
        setSound(null, 0);
        setSound(null, 1);
        setSound(null, 2);
        setSound(null, 3);
        setSound(null, 4);
    }

    public HashMap getCloudFields() {
        // The Card is saved before its fields are read. DeckID, CardID and the modified date are
        // always sent; group 1 adds text (empty in vocab mode) and media notes, group 2 adds the
        // blob converted to cloud ids and then encoded.
        data.save();
        HashMap map = new HashMap<>();
        map.put("DeckID", deck.getCloudDeckId());
        map.put("CardID", data.getCardId());
        map.put("ClientModifiedDate", data.getModifiedDate());
        if (data.isGroup1Changed()) {
            map.put("HasGroup1", Boolean.TRUE);
            if (deck.vocabMode)
                map.put("SideText", "");
            else
                map.put("SideText", data.getCombinedSideText());
            map.put("MediaNotes", data.getMediaNotes());
        }
        if (data.isGroup2Changed()) {
            map.put("HasGroup2", Boolean.TRUE);
            byte[] blob = data.getBlob();
            transformBlob(blob, true);
            map.put("NumericBlob", blobCodec.encode(blob));
        }
        return map;
    }

    public int daysUntilDue(int offset) {
        // Whole days from today's time to the next view date, truncated, so 1.9 days gives 1 and
        // any past date gives 0.
        double today = utils.getTodayTime();
        int dueDays = (int) ((data.getNextViewDate(offset) - today) / 86400.0);
        if (dueDays < 0)
            return 0;
        else
            return dueDays;
    }

    public boolean isPaused() {
        return paused;
    }

    public void saveData() {
        data.save();
    }

    public boolean[] getFlagStates() {
        return flagStates;
    }

    /**
     * Returns the cached ordinal when there is one, otherwise computes and caches it; sides 5 and
     * above read 0 from getFieldOrdinal and so return 0 without computing.
     */
    public int getSortKey(int side) {
        int precomputedValue = getFieldOrdinal(side);
        if (precomputedValue != -1)
            return precomputedValue;

        return computeSortKey(side);
    }

    public int getSlot() {
        return slot;
    }

    public String getSortLetter(int side) {
        // Picks one character of the 52-character table that computeSortKey also uses: keys 0 to
        // 49 are letters, 50 is "#" and 51 is "-". So an empty field shows "-" and a field
        // starting with "-" or any unlisted character shows "#".
        return BlobParser.text()
                .substring("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9#-",
                        getSortKey(side), 1);
    }

    //Stored ordinals are offset by one so that 0 means "not computed".
    public int getFieldOrdinal(int offset) {
        // Unset entries hold 0 and so read as -1, which getSortKey treats as not computed.
        if (offset >= 0 && offset < 5)
            return ordinals[offset] - 1;
        return 0;
    }

    public boolean isLearned(int offset) {
        return data.isLearned(offset);
    }

    public void setStudyCount(int value, int side) {
        data.setStudyCount(side, value);
    }

    public String getSoundName(int offset) {
        // Vocab items keep no media names, so sound and image lookups return null for them.
        if (deck.vocabMode)
            return null;
        return data.getSoundName(offset);
    }

    public void setImageFileName(String name, int offset) {
        data.setImageName(offset, name);
        // Saves at once, unlike setSoundName, which only updates the Card.
        data.save();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSoundPath(int offset, boolean mustExist) {
        String rawMedia = getSoundName(offset);
        String mediaPath = null;
        if (rawMedia == null)
            return null;

        String mediaName;
        // A raw name starting with "|" and longer than 30 characters keeps characters 1 through
        // 26; any other name is reduced with utils.fileName.
        if (rawMedia.startsWith("|") && rawMedia.length() > 30)
            mediaName = rawMedia.substring(1, 27);  //Remote name stored after a "|" marker
        else
            mediaName = utils.fileName(rawMedia);

        String localPath = deck.getMediaDir(true) + mediaName;
        // The local path is used when its file exists, or unconditionally when appState.dirtyFlag
        // is set, the deck's source id is below 5000 and mustExist is false.
        boolean isBundleMode = appState.dirtyFlag && deck.getSourceId() >= 5000;
        if (appState.dirtyFlag && !isBundleMode && !mustExist || utils.fileExists(localPath))
            mediaPath = localPath;

        // Otherwise, without dirtyFlag a relative "BundleMedia/" path is returned unchecked; in
        // bundle mode the asset is copied into the media directory and that copy's path returned;
        // in all other cases null.
        if (mediaPath == null) {
            if (!appState.dirtyFlag) {
                mediaPath = "BundleMedia/" + mediaName;
            } else if (isBundleMode) {
                //Copy the bundled file into the local media directory.
                String destPath = deck.getMediaDir(false);
                if (!utils.fileExists(destPath))
                    utils.makeDir(destPath);
                mediaPath = destPath + mediaName;
                utils.copyAsset("BundleMedia/" + mediaName, mediaPath, true);
            }
        }
        return mediaPath;
    }

    public int getStudyCount(int offset) {
        return data.getStudyCount(offset);
    }

    /**
     * Logs when data is already set but replaces it anyway; loadCards relies on this to attach
     * vocab data to placeholders.
     */
    public void setData(Card card) {
        if (data != null)
            utils.logError("CardData already alloc'd");
        data = card;
    }

    public int getCorrectCount(int offset) {
        return data.getCorrectCount(offset);
    }

    public boolean isFlagged() {
        if (data == null)
            return false;
        return data.isFlagged();
    }

    /**
     * Writes only the cache slot; null marks the side for recomputation by getFieldText.
     */
    public void setFieldText(int offset, String fieldText) {
        fieldTexts[offset] = fieldText;
    }

    public double getNextViewDate(int offset) {
        return data.getNextViewDate(offset);
    }

    /**
     * Marks text fields for upload and informs the deck.
     */
    public void markGroup1Changed() {
        data.setGroup1Changed(true);
        deck.onCardChanged();
    }

    public String getSortText() {
        return data.getSortText();
    }

    /**
     * Order changes set both change groups, so the next getCloudFields sends text and blob.
     */
    public void changeOrder(int order) {
        data.setOrderIndex(order);
        data.setGroup1Changed(true);
        data.setGroup2Changed(true);
    }

    public String getFieldsText() {
        return data.getFieldsText();
    }

    /**
     * Restores order, factor, change flags and all five image and sound references from the
     * snapshot; field texts and statistics are left as they are.
     */
    public void restoreFrom(CardSnapshot snapshot) {
        data.setOrderIndex(snapshot.orderIndex);
        data.setFactor(snapshot.factor);
        data.setGroup1Changed(snapshot.group1Changed);
        data.setGroup2Changed(snapshot.group2Changed);
        for (int i = 0; i < 5; i++) {
            setImageRef(snapshot.getImageRef(i), i);
            setSoundRef(snapshot.getSoundRef(i), i);
        }
    }

    public int getStatus(int offset) {
        if (data == null)
            return 0;
        return data.getStatus(offset);
    }

    public boolean isHidden() {
        if (data == null)
            return false;
        return data.isHidden();
    }

    public void setCorrectCount(int value, int side) {
        data.setCorrectCount(side, value);
    }

    /**
     * Reverses the constructor's split: learned adds 3, so base status 1 with learned set gives 4.
     */
    public int getScheduleKey(int offset) {
        return data.getStatus(offset) + (data.isLearned(offset) ? 3 : 0);
    }

    public int getIntervalHours(int offset) {
        return data.getIntervalHours(offset);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getLastViewDate(int offset) {
        if (data == null)
            return 0.0;  //Card not loaded yet.
        return data.getLastViewDate(offset);
    }

    public void setNextViewDate(double value, int offset) {
        data.setNextViewDate(offset, value);
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLearned(boolean learned, int offset) {
        data.setLearned(offset, learned);
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public String getTitle() {
        if (data == null)
            return null;  //Card not loaded yet.
        return data.getTitle();
    }

    public void setFrontMedia(String value) {
        data.setFrontMedia(value);
    }

    public int[] getFieldCounts() {
        return fieldCounts;
    }

    public int getTotalCount(int offset) {
        return data.getTotalCount(offset);
    }

    public void setBackMedia(String value) {
        data.setBackMedia(value);
    }

    public String getFieldValue(int offset) {
        // Vocab items take their text from VocabHelper by column instead of from the Card.
        if (deck.vocabMode)
            return VocabHelper.getColumnText(deck, this, offset);

        return data.getSideTextAt(offset);
    }

    public int getGrade(int offset) {
        // The deck schedule is loaded lazily on the first grade read.
        if (!deck.isScheduleLoaded())
            deck.loadSchedule();
        return data.getGrade(offset);
    }

    public void setFlagged(boolean flagged) {
        if (data == null)
            return;
        data.setFlagged(flagged);
    }

    public String getFieldForDeck(int cardIndex, int mediaIndex, Deck2 deck, boolean withTone) {
        PresetTable fieldPresets = PresetTable.forDeck(deck.getPresetId(), deck);
        int presetIndex = PresetTable.getMode(deck.getPresetId());
        // With the app-wide override and the deck's auto preset, mode 5 is chosen when the first
        // field is empty or when the second exists and the card was studied on the count side;
        // otherwise mode 4.
        if (appState.presetOverride && deck.getConfig().isAutoPreset()) {
            boolean hasFirstField = getFieldValue(0) != null;
            boolean hasSecondField = getFieldValue(1) != null;
            int studyCount = getStudyCount(deck.getConfig().getCountSide(deck));
            presetIndex = !hasFirstField || hasSecondField && studyCount != 0 ? 5 : 4;
        }
        int sideOrder = fieldPresets.getSideNumber(presetIndex, mediaIndex, cardIndex, 1);
        // The preset's side number is 1-based, and 0 means no side for this index. withTone
        // returns the markup-stripped text, otherwise the raw field.
        if (sideOrder == 0)
            return null;
        if (withTone)
            return getFieldText(sideOrder - 1);
        else
            return getFieldValue(sideOrder - 1);
    }

    public int getStreak(int offset) {
        return data.getStreak(offset);
    }

    public void setImage(Bitmap image, int offset) {
        saveMedia(image, offset, null, false);
    }

    public int getRecordId() {
        return data.getRecordId();
    }

    public void attachImage(Bitmap image, int offset, String name) {
        saveMedia(image, offset, name, false);
    }

    public boolean hasCategories(int offset) {
        if (data == null)
            return false;
        return getEntries(offset).size() != 0;
    }

    public void saveMedia(Bitmap bitmap, int offset, String sourcePath, boolean png) {
        // Does nothing while the deck is locked. The previous image is dropped first, and its file
        // deleted only when its name starts with "_", the prefix used for names made below;
        // passing neither bitmap nor path just clears the image.
        if (deck.getLockState() != 0)
            return;

        String dirStr = deck.getMediaDir(false);

        if (data.getImageName(offset) != null) {
            if (data.getImageName(offset).startsWith("_")) {
                String filePath = dirStr + data.getImageName(offset);
                utils.deleteFile(filePath);
            }
            data.setImageName(offset, null);
            data.setImageRef(offset, null);
        }
        if (bitmap != null || sourcePath != null) {
            if (!utils.fileExists(dirStr) && !utils.makeDir(dirStr))
                utils.logError("Media directory could not be created.");

            int sideNumber = offset + 1;
            // Example: media number 7 on offset 0 gives "_0007_1p.jpg"; a copied file "photo.png"
            // gives "_photo.png".
            String finalName = String.format(Locale.US, "_%04d_%dp.%s", data.getMediaNumber(), sideNumber,
                    png ? "png" : "jpg");
            if (sourcePath != null)
                finalName = "_" + utils.fileName(sourcePath);

            String pathPlain = dirStr + finalName;
            // On a clash a counter replaces the media number, trying "_0001_1p.jpg",
            // "_0002_1p.jpg" and so on with a jpg extension; copied files try "_photo_1.png",
            // "_photo_2.png" and so on until a free name is found.
            if (utils.fileExists(pathPlain)) {
                int addPort = 1;
                while (true) {
                    finalName = String.format(Locale.US, "_%04d_%dp.jpg", addPort, sideNumber);
                    if (sourcePath != null) {
                        String fileName = utils.fileName(sourcePath);
                        finalName = String.format(Locale.US, "_%s_%d.%s", utils.baseName(fileName), addPort,
                                utils.extension(fileName));
                    }
                    pathPlain = dirStr + finalName;
                    if (!utils.fileExists(pathPlain))
                        break;
                    addPort++;
                }
            }

            if (sourcePath == null) {
                try {
                    // JPEG is written at quality 70; a false result from compress or any exception
                    // marks the save as failed.
                    FileOutputStream stream = new FileOutputStream(pathPlain);
                    boolean written;
                    if (png)
                        written = bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    else
                        written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    stream.close();
                    if (!written)
                        finalName = null;
                } catch (Exception e) {
                    finalName = null;
                }
            } else if (utils.copyFile(sourcePath, pathPlain) != null) {
                finalName = null;
            }
            // On failure the partly written file is deleted and the image name becomes null.
            if (finalName == null) {
                utils.logError("Image could not be saved.");
                utils.deleteFile(pathPlain);
            }
            data.setImageName(offset, finalName);
        }

        if (!appState.dirtyFlag)
            data.setDirty(true);
    }

    public void updateFields(String sortText, String fieldsText, byte[] blobData) {
        // Each argument is optional: null, or an empty blob, leaves that part unchanged. New sort
        // text clears the nine stripped-text caches, new fields text clears the tag list, and a
        // new blob is converted to local ids and clears the category lists so getEntries rebuilds
        // them.
        if (sortText != null) {
            data.setSortText(sortText);
            for (int i = 0; i < 9; i++)
                setFieldText(i, null);
        }
        if (fieldsText != null) {
            data.setFieldsText(fieldsText);
            tags = null;
        }
        if (blobData != null && blobData.length != 0) {
            transformBlob(blobData, false);
            data.setBlob(blobData);
            for (int i = 0; i < 4; i++)
                fieldLists[i] = null;
        }
    }

    public boolean matchesEntry(int offset, Category category) {
        // A null category asks whether the side has no categories at all.
        if (category == null)
            return getEntries(offset).size() == 0;
        return getEntries(offset).contains(category);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSortText(String sortText) {
        data.setSortText(sortText);
    }

    public boolean hasEntryOf(int value, int offset) {
        if (value == 0)  //Not-assigned is always 0th category offset
            return getEntries(offset).size() == 0;
        // Other values are compared against the Card's raw stored ids without resolving them to
        // categories.
        return data.getCategoryIds(offset).contains(value);
    }

    public void setBuried(boolean buried) {
        this.buried = buried;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public boolean hasCardData() {
        return data != null;
    }

    public void setIntervalHours(int value, int offset) {
        data.setIntervalHours(offset, value);
        // Sides in status 2 keep at least 1 hour, so 0 becomes 1.
        if (data.getStatus(offset) == 2 && data.getIntervalHours(offset) < 1)
            data.setIntervalHours(offset, 1);
    }

    public void addEntry(int offset, Category category) {
        // Adds to both the cached list and the Card's id list; a category already present is
        // ignored. When getEntries returned the shared empty list, fieldLists is still null and a
        // fresh list is made here.
        if (!getEntries(offset).contains(category)) {
            if (fieldLists[offset] == null)
                fieldLists[offset] = new ArrayList<>();
            fieldLists[offset].add(category);
            data.addCategory(offset, category.getCategoryId());
            deck.onCategoriesChanged();
        }
    }

    public boolean hasMultipleEntries(int offset) {
        return getEntries(offset).size() > 1;
    }

    public void setLastViewDate(double value, int offset) {
        data.setLastViewDate(offset, value);
    }

    public void insertData() {
        data.insert();
    }

    /**
     * Bundled decks without autoSync load the file at full size; all others are scaled to the
     * given bounds.
     */
    public Bitmap loadImage(int offset, int maxWidth, int maxHeight) {
        String rawName = getImageName(offset);
        if (rawName == null)
            return null;

        String mediaName;
        if (rawName.startsWith("|") && rawName.length() > 30)
            mediaName = rawName.substring(1, 27);  //Remote name stored after a "|" marker
        else
            mediaName = utils.fileName(rawName);

        String filePath = deck.getMediaDir(true) + mediaName;
        Bitmap image;
        if (deck.isBundled() && !appState.autoSync)
            image = utils.loadBitmap(filePath);
        else
            image = utils.loadScaledBitmap(filePath, maxWidth, maxHeight);

        // Fallbacks in order: the asset bitmap in basic mode; then, with autoSync on for source
        // ids 901 to 909 or in bundle mode, a copy of the bundled asset loaded from the media
        // directory, replacing any asset bitmap; then a placeholder icon chosen by whether the
        // name is a video file.
        if (image == null) {
            if (appState.basicMode)
                image = utils.loadAssetBitmap(mediaName, maxWidth, maxHeight);

            boolean isBundleMode = appState.dirtyFlag && deck.getSourceId() >= 5000;
            if (appState.autoSync && deck.getSourceId() >= 901 && deck.getSourceId() <= 909 || isBundleMode) {
                //Copy the bundled file into the local media directory and load it from there.
                String destPath = deck.getMediaDir(false);
                if (!utils.fileExists(destPath))
                    utils.makeDir(destPath);

                destPath += mediaName;
                utils.copyAsset("BundleMedia/" + mediaName, destPath, true);
                image = utils.loadScaledBitmap(destPath, maxWidth, maxHeight);
            }
        }
        if (image == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            try (InputStream iconStream = appState.getApplication().getResources()
                    .openRawResource(utils.isVideoFile(mediaName) ? R.drawable.general_video_icon : R.drawable.general_sound_missing)) {
                image = BitmapFactory.decodeStream(iconStream);
            } catch (IOException e) {
                utils.logError("Placeholder icon stream could not be closed.");
            }
        }

        return image;
    }

    public void setEaseLevel(int value) {
        easeLevel = value;
    }

    public void allocateData() {
        // Creates an empty Card for a slot-only item and stores the slot as its order index; like
        // setData it logs and proceeds when data already exists.
        if (data != null)
            utils.logError("CardData already alloc'd");
        data = new Card(0, false);
        data.setOrderIndex(slot);
    }

    public String getImageName(int offset) {
        if (deck.vocabMode)
            return null;
        return data.getImageName(offset);
    }

    public void setTagList(ArrayList tags) {
        this.tags = tags;
    }

    public double[] getWeights() {
        return weights;
    }

    /**
     * Uses the same name rules as getSoundPath but never copies assets; with mustExist an absent
     * file gives null.
     */
    public String getImagePath(int offset, boolean mustExist) {
        String rawMedia = getImageName(offset);
        if (rawMedia == null)
            return null;

        String mediaName;
        if (rawMedia.startsWith("|") && rawMedia.length() > 30)
            mediaName = rawMedia.substring(1, 27);  //Remote name stored after a "|" marker
        else
            mediaName = utils.fileName(rawMedia);

        String mediaPath = deck.getMediaDir(true) + mediaName;
        return !mustExist || utils.fileExists(mediaPath) ? mediaPath : null;
    }

    public void setExtraField(String value, int offset) {
        data.setExtraField(offset, value);
        appState.editable = true;
    }

    public Category getFirstEntry(int offset) {
        return getEntries(offset).size() == 0 ? null : (Category) getEntries(offset).get(0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isBuried() {
        return buried;
    }

    public void setDueOffset(int value) {
        dueOffset = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTitle(String title) {
        if (data == null)
            return;
        data.setTitle(title);
    }

    //Computes sortForm for this field.
    public int computeSortKey(int offset) {
        // Uses the stripped field text, so markup does not decide the letter. The first character
        // goes through utils.normalize and upper-casing and is looked up in the table: one that
        // upper-cases to "A" gives 0, an empty or null field 51, and "-" or any unlisted character
        // 50.
        String fieldStr = getFieldText(offset);
        int puck;
        if (fieldStr == null || fieldStr.length() == 0)
            puck = 51;
        else {
            String firstLetter = fieldStr.substring(0, 1);
            firstLetter = utils.normalize(firstLetter).toUpperCase();
            if (firstLetter.equals("-"))
                puck = 50;
            else {
                int findIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9#-"
                        .indexOf(firstLetter);
                if (findIndex != -1)
                    puck = findIndex;
                else
                    puck = 50;
            }

        }
        // The key is cached, so later getSortKey calls skip this until setFieldValue resets the
        // ordinal.
        setFieldOrdinal(offset, puck);
        return puck;
    }

    public void setImageRef(Card.MediaRef mediaRef, int offset) {
        data.setImageRef(offset, mediaRef);
    }

    public Card getData() {
        return data;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public int getCardId() {
        return data.getCardId();
    }

    public int getEaseLevel() {
        return easeLevel;
    }

    public void setTotalCount(int value, int side) {
        data.setTotalCount(side, value);
    }

    /**
     * Side lists are built lazily from the Card's ids and cached in fieldLists until updateFields
     * or the entry methods change them.
     */
    public ArrayList getEntries(int offset) {
        if (emptyList == null)
            emptyList = new ArrayList<>();

        if (data.getCategoryIds(offset).size() == 0)
            return emptyList;

        if (fieldLists[offset] == null) {
            fieldLists[offset] = new ArrayList<>();
            // Ids with no category in the deck are skipped; badId keeps the last such id, and only
            // that one is removed from the Card.
            int badId = 0;
            for (int next : (ArrayList<Integer>) data.getCategoryIds(offset)) {
                Category category = deck.findCategoryById(next, offset);
                if (category != null)
                    fieldLists[offset].add(category);
                else
                    badId = next;
            }
            if (badId != 0) {
                data.removeCategory(offset, badId);  //Drop an id whose category no longer exists.
            }
        }
        return fieldLists[offset];
    }

    public ArrayList getTagList() {
        return tags;
    }

    public void changeGrade(int grade, int offset) {
        if (!deck.isScheduleLoaded())
            deck.loadSchedule();
        // Grades are clamped so that below -2 becomes 0 and above 13 becomes 13, e.g. -5 gives 0
        // and 20 gives 13, while -2 and -1 stay; the deck is told only when the value changes.
        if (grade < -2)
            grade = 0;
        if (grade > 13)
            grade = 13;
        if (data.getGrade(offset) == grade)
            return;
        data.setGrade(offset, grade);
        deck.onGradeChanged(offset);
    }

    public String joinEntries(int offset) {
        ArrayList entries = getEntries(offset);
        // One category returns its name directly; several are listed in the deck's category order
        // rather than the card's, separated by "; ".
        if (entries.size() == 0)
            return "";
        if (entries.size() == 1)
            return ((Category) entries.get(0)).getName();
        ArrayList results = new ArrayList<>();
        for (Category category : (ArrayList<Category>) deck.getCategories(offset)) {
            if (matchesEntry(offset, category))
                results.add(category.getName());
        }
        return utils.join(results, "; ");
    }

    public String getExtraField(int offset) {
        if (data == null)
            return null;  //Card not loaded yet.
        return data.getExtraField(offset);
    }

    public void setGrade(int value, int offset) {
        data.setGrade(offset, value);
    }

    public String getFieldText(int offset) {
        if (deck.vocabMode)
            return getFieldValue(offset);

        String fieldStr = data.getSideTextAt(offset);
        if (fieldStr == null)
            return null;

        // The cache holds "" when stripping left the text unchanged or empty, and the raw text is
        // then returned. Example: "<b>cat</b>" returns "cat"; "cat" caches "" and returns "cat";
        // '<img src="x">' strips to "" and returns the raw markup.
        if (fieldTexts[offset] == null) {
            String plainText = stripMarkup(fieldStr, this);
            if (plainText.length() == 0 || plainText.equals(fieldStr)) {
                setFieldText(offset, "");
            } else
                setFieldText(offset, plainText);
        }
        return fieldTexts[offset].length() != 0 ? fieldTexts[offset] : fieldStr;
    }

    public void setSoundRef(Card.MediaRef mediaRef, int offset) {
        data.setSoundRef(offset, mediaRef);
    }

    public void clearCache() {
        // Clears the stripped and plain text caches for all nine sides; sort ordinals and category
        // lists are kept.
        for (int side = 0; side < 9; side++) {
            if (fieldTexts[side] != null)
                setFieldText(side, null);
            plainTexts[side] = null;
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setFieldOrdinal(int offset, int value) {
        // Stored as a short plus one, so a value of -1 stores 0 and marks the side as not
        // computed.
        if (offset >= 0 && offset < 5)
            ordinals[offset] = (short) (value + 1);
    }

    public void clearChanges() {
        // With both groups cleared, getCloudFields sends only the deck id, card id and modified
        // date.
        data.setGroup1Changed(false);
        data.setGroup2Changed(false);
    }

    public int getDueOffset() {
        return dueOffset;
    }

    public void setSound(String sourcePath, int offset) {
        // Follows saveMedia's flow for sounds: locked decks are skipped and a "_"-prefixed old
        // file is deleted.
        if (deck.getLockState() != 0)
            return;

        String dirStr = deck.getMediaDir(false);

        if (data.getSoundName(offset) != null) {
            if (data.getSoundName(offset).startsWith("_")) {
                String filePath = dirStr + data.getSoundName(offset);
                utils.deleteFile(filePath);
            }
            data.setSoundName(offset, null);
            data.setSoundRef(offset, null);
        }
        if (sourcePath != null) {
            if (!utils.fileExists(dirStr) && !utils.makeDir(dirStr))
                utils.logError("Media directory could not be created.");

            int sideNumber = offset + 1;
            // Example: media number 7 on offset 0 gives "_0007_1s.mp4", and on a clash
            // "_0001_1s.mp4" and upward.
            String finalName = String.format(Locale.US, "_%04d_%ds.mp4", data.getMediaNumber(), sideNumber);

            String pathPlain = dirStr + finalName;
            if (utils.fileExists(pathPlain)) {
                int addPort = 1;
                while (true) {
                    finalName = String.format(Locale.US, "_%04d_%ds.mp4", addPort, sideNumber);
                    pathPlain = dirStr + finalName;
                    if (!utils.fileExists(pathPlain))
                        break;
                    addPort++;
                }
            }

            // The source file is copied and then deleted, so the caller's file is consumed.
            utils.copyFile(sourcePath, pathPlain);
            utils.deleteFile(sourcePath);
            data.setSoundName(offset, finalName);
        }

        if (!appState.dirtyFlag)
            data.setDirty(true);
    }

    public void resetOrder() {
        data.setOrderIndex(0);
    }

    public String getPlainText(int offset) {
        if (deck.vocabMode)
            return getFieldValue(offset);

        String fieldStr = getFieldText(offset);
        if (fieldStr == null)
            return null;

        // Built from getFieldText, normalized, and lower-cased only on API 23 and below; "" in the
        // cache again means the same as the input.
        if (plainTexts[offset] == null) {
            String plainText = utils.normalize(fieldStr);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                plainText = plainText.toLowerCase();

            if (plainText.length() == 0 || plainText.equals(fieldStr)) {
                plainTexts[offset] = "";
            } else
                plainTexts[offset] = plainText;
        }
        return plainTexts[offset].length() != 0 ? plainTexts[offset] : fieldStr;
    }

    public void setSoundName(String name, int offset) {
        data.setSoundName(offset, name);
    }

    public int getModifiedDate() {
        return data.getModifiedDate();
    }

    public boolean checkEntries(int offset, boolean requireEntry, boolean requireAll) {
        // No categories gives true unless requireEntry is set. requireAll needs every non-hidden
        // deck category of the side to be assigned; otherwise one assigned non-hidden category is
        // enough.
        if (getEntries(offset).size() == 0)
            return !requireEntry;
        if (requireAll) {
            for (Category category : (ArrayList<Category>) deck.getCategories(offset)) {
                if (!category.isHidden() && !matchesEntry(offset, category))
                    return false;
            }
            return true;
        }
        for (Category category : (ArrayList<Category>) getEntries(offset)) {
            if (!category.isHidden())
                return true;
        }
        return false;
    }

    public void setStatus(int status, int offset) {
        // Out-of-range values become 0, and setting the current status again does nothing.
        if (status < 0 || status > 2)
            status = 0;
        if (data.getStatus(offset) == status)
            return;
        int prevStatus = data.getStatus(offset);
        data.setStatus(offset, status);

        if (data.getStatus(offset) == 2) {
            // Entering status 2 raises the interval to the graduate hours of appState's current
            // deck, which need not be this card's deck, or to 20 when there is none; a side never
            // viewed gets the current time as both last and next view date, so it is due at once.
            int minInterval;
            if (appState.getCurrentDeck() != null && appState.getCurrentDeck().getConfig() != null)
                minInterval = appState.getCurrentDeck().getConfig().getGraduateIntervalHours();
            else
                minInterval = 20;
            if (data.getIntervalHours(offset) < minInterval)
                data.setIntervalHours(offset, minInterval);
            if (data.getLastViewDate(offset) == 0.0) {
                data.setLastViewDate(offset, System.currentTimeMillis() / 1000.0);
                data.setNextViewDate(offset, data.getLastViewDate(offset));
            }
        }

        if (prevStatus == 2 && (status == 0 || status == 1)) {
            //Moved back from review; clear its statistics and dates.
            data.setTotalCount(offset, 0);
            data.setCorrectCount(offset, 0);
            data.setStreak(offset, 0);
            data.setGrade(offset, 0);
            data.setIntervalHours(offset, 0);
            data.setLastViewDate(offset, 0.0);
            data.setNextViewDate(offset, 0.0);
        }
    }

    public boolean isGroup1Changed() {
        return data.isGroup1Changed();
    }

    public int getPercentCorrect(int offset) {
        // Integer percent, truncated: 2 of 3 gives 66, and 0 when never answered.
        return getTotalCount(offset) == 0 ? 0 : getCorrectCount(offset) * 100 / getTotalCount(offset);
    }

    public void setStreak(int value, int side) {
        data.setStreak(side, value);
    }

    public boolean isGroup2Changed() {
        return data.isGroup2Changed();
    }

    public Card.MediaRef getImageRef(int offset) {
        return data.getImageRef(offset);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public int getId() {
        return data.getCardId();
    }

    public String getTagText() {
        // The tag field setting is 1-based with 0 meaning none; the text is cached until
        // setFieldValue changes that field.
        if (deck.getConfig().getTagField() == 0)
            return null;
        if (cachedTag == null)
            cachedTag = VocabHelper.getTagText(getFieldValue(deck.getConfig().getTagField() - 1));
        return cachedTag;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setReviewCount(int value) {
        reviewCount = value;
    }

    public int getIndex() {
        return index;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setFieldValue(String value, int offset) {
        // Invalidates every cache tied to the side: stripped and plain text, the sort ordinal, and
        // the tag cache when it is the tag field; only sides 0 to 4 notify the deck.
        data.setSideTextAt(offset, value);
        setFieldText(offset, null);
        plainTexts[offset] = null;
        if (offset < 5)
            deck.onSideTextChanged(offset);
        deck.textChanged = true;
        if (deck.getConfig().getTagField() == offset + 1)
            cachedTag = null;
        setFieldOrdinal(offset, -1);  //Mark the sort ordinal as dirty
        if (!appState.dirtyFlag)
            data.setDirty(true);
    }

    public Deck2 getDeck() {
        return deck;
    }

    public void clearEntries(int offset) {
        // getEntries runs first so that fieldLists is built before clearing; a side with no
        // categories is left untouched.
        if (getEntries(offset).size() == 0)
            return;
        fieldLists[offset].clear();
        data.clearCategories(offset);
        deck.onCategoriesChanged();
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    public void removeEntry(int offset, Category category) {
        if (getEntries(offset).contains(category)) {
            int pos = fieldLists[offset].indexOf(category);
            if (pos != -1)
                fieldLists[offset].remove(pos);
            data.removeCategory(offset, category.getCategoryId());
            deck.onCategoriesChanged();
        }
    }

    public Card.MediaRef getSoundRef(int offset) {
        return data.getSoundRef(offset);
    }

    /**
     * Slot number for vocab placeholders, starting at 1; stays 0 for items built from a Card.
     */
    private int slot;
    private Deck2 deck;
    private Card data;
    /**
     * Lazily built category lists for the four sides; null means getEntries must rebuild from the
     * Card's ids.
     */
    private ArrayList[] fieldLists = new ArrayList[4];
    public boolean needsSave;
    public ArrayList subItems;
    /**
     * Stripped field text per side: null means not computed, "" means the same as the raw text.
     */
    private String[] fieldTexts = new String[9];
    /**
     * Sort keys for sides 0 to 4, stored plus one so that 0 means not computed.
     */
    private short[] ordinals = new short[5];
    /**
     * Normalized text per side, following the same null and "" rules as fieldTexts.
     */
    private String[] plainTexts = new String[9];

    private int[] fieldCounts = new int[4];
    private boolean[] flagStates = new boolean[4];
    private double[] weights = new double[4];

    private int dueOffset;
    private int easeLevel;
    private ArrayList tags;
    private int reviewCount;
    private int maxLength;
    private int index;
    private boolean visible;
    private String cachedTag;
    private boolean paused;
    private boolean selected;
    private boolean marked;
    private boolean buried;
    private boolean suspended;
    private boolean locked;
    private boolean reviewed;

    //Names other screens use for the members above.
    //==============================================

    public ArrayList wordListEntries;
    private final boolean[] intervalCapped = new boolean[4];

    public static String convertToHtml(String text, Deck2 deck) {
        return convertCustomCodesToHtml(text, deck);
    }

    public static String stripBracketSegment(String text, int mode, boolean extract) {
        return filterBracketed(text, mode, extract);
    }

    public static String formatText(String text, CardItem card) {
        return stripMarkup(text, card);
    }

    public static String resolveText(String text, CardItem card) {
        return stripMarkup(text, card);
    }

    /** The text between <tag> and </tag>, or null when the tag is absent. */
    public static String getTagValue(String text, String tag) {
        String[] parts = splitByBegEndTag(text, tag);
        return parts.length == 4 ? parts[2] : null;
    }

    /** 1 for an active card (taking part in study), else 0. */
    public int getState() {
        return isActive() ? 1 : 0;
    }

    /** The study options of the card's deck. */
    public DeckConfig getSettings() {
        return deck.getConfig();
    }

    /** A card takes part in lists and filters unless hidden. */
    public boolean isEligible() {
        return !isHidden();
    }

    /** The section label of a card listed in the order of a side: that side's letter. */
    public String getSortLabel(int offset) {
        return getSortLetter(offset);
    }

    public Deck2 deck() {
        return getDeck();
    }

    public Deck2 getDeckInfo() {
        return getDeck();
    }

    public Deck2 getCategoryDeck() {
        return getDeck();
    }

    public String category(int offset) {
        return joinEntries(offset);
    }

    public String getField(int offset) {
        return getFieldValue(offset);
    }

    public String getFieldRaw(int offset) {
        return getExtraField(offset);
    }

    public String getSideText(int offset, boolean plain) {
        return plain ? getPlainText(offset) : getFieldText(offset);
    }

    public String getCachedTag() {
        return getTagText();
    }

    public String getPicture(int offset) {
        return getImageName(offset);
    }

    public String getMediaName(int offset) {
        return getImageName(offset);
    }

    public String getMediaPath(int offset, boolean mustExist) {
        return getImagePath(offset, mustExist);
    }

    public String getSound(int offset) {
        return getSoundName(offset);
    }

    public String getRawField(int offset) {
        return getSoundName(offset);
    }

    public String getAudio(int offset, boolean mustExist) {
        return getSoundPath(offset, mustExist);
    }

    public String soundFile(int offset, boolean mustExist) {
        return getSoundPath(offset, mustExist);
    }

    public String resolveMediaPath(int offset, boolean mustExist) {
        return getSoundPath(offset, mustExist);
    }

    public void saveRecording(String path, int offset) {
        setSound(path, offset);
    }

    /** Notes are the card's title text. */
    public String getNote() {
        return getTitle();
    }

    public String notes() {
        return getTitle();
    }

    /**
     * Returns the Card's front media text, or null before data exists; getMoreInfo and moreInfo
     * return the same value.
     */
    public String getQuestionText() {
        return data == null ? null : data.getFrontMedia();
    }

    public String getMoreInfo() {
        return data == null ? null : data.getFrontMedia();
    }

    public String moreInfo() {
        return data == null ? null : data.getFrontMedia();
    }

    public void setTags(String text) {
        setFrontMedia(text);
    }

    public String getAnswerText() {
        return data == null ? null : data.getBackMedia();
    }

    // Statistics as the statistics text names them.

    public void setLastStudied(double date) {
        // Writes only side 0's last view date.
        setLastViewDate(date, 0);
    }

    public void setIncorrectCount(int value, int side) {
        // The total is rebuilt as correct plus the given value, e.g. correct 3 and value 2 give
        // total 5, which wrongCount reads back as 2.
        setTotalCount(getCorrectCount(side) + value, side);
    }

    public void setAttemptCount(int value, int side) {
        setStudyCount(value, side);
    }

    public void setStudyTime(int hours, int side) {
        // Goes through setIntervalHours, so sides in status 2 keep at least 1 hour.
        setIntervalHours(hours, side);
    }

    public void setLastResult(int grade, int side) {
        setGrade(grade, side);
    }

    public void setNextDue(double date, int side) {
        setNextViewDate(date, side);
    }

    public void setHistory(int status, int side) {
        // Goes through setStatus, which clamps the value and may clear the side's statistics.
        setStatus(status, side);
    }

    public void setNotes(String text) {
        setTitle(text);
    }

    public void setNote(String text) {
        // Writes the back media text, not the title that setNotes writes.
        setBackMedia(text);
    }

    public int getNoteId() {
        return getRecordId();
    }

    /** The card has edits not yet stored. */
    public boolean isReady() {
        return data != null && data.hasChanges();
    }

    public boolean isActive() {
        return !isHidden();
    }

    public boolean getFlag() {
        return isFlagged();
    }

    public void setFlag(boolean flagged) {
        setFlagged(flagged);
    }

    public boolean isNewCard() {
        // Returns the flagged state.
        return isFlagged();
    }

    public void setFieldMarked(boolean marked) {
        setFlagged(marked);
    }

    public boolean hasEntries(int offset) {
        return hasCategories(offset);
    }

    public int getIntervalOf(int offset) {
        // Returns the side's status, not an interval.
        return getStatus(offset);
    }

    public void setFieldState(int status, int offset) {
        setStatus(status, offset);
    }

    public boolean hasMedia(int offset) {
        // Returns the side's learned flag; isExcluded returns the same.
        return isLearned(offset);
    }

    public boolean isExcluded(int offset) {
        return isLearned(offset);
    }

    public void setFieldFlag(boolean learned, int offset) {
        setLearned(learned, offset);
    }

    public boolean isMarkedCorrect(int offset) {
        // True only for grades above 0; 0, -1 and -2 count as not correct.
        return getGrade(offset) > 0;
    }

    public int getFieldRank(int offset) {
        // Returns -1 for a side not yet computed, unlike getSortKey, which computes it.
        return getFieldOrdinal(offset);
    }

    public int viewCount(int offset) {
        return getStudyCount(offset);
    }

    public int getRepeatCount(int offset) {
        return getStudyCount(offset);
    }

    public void setFieldOrder(int value, int offset) {
        setStudyCount(value, offset);
    }

    public int getMediaCount(int offset) {
        return getTotalCount(offset);
    }

    public void setFieldCount(int value, int offset) {
        setTotalCount(value, offset);
    }

    public int correctCount(int offset) {
        return getCorrectCount(offset);
    }

    public void setLapseCount(int value, int offset) {
        setCorrectCount(value, offset);
    }

    public int wrongCount(int offset) {
        // Derived from the counts, e.g. total 5 and correct 3 give 2.
        return getTotalCount(offset) - getCorrectCount(offset);
    }

    public int streak(int offset) {
        return getStreak(offset);
    }

    public int getDupCount(int offset) {
        return getStreak(offset);
    }

    public void setFieldPos(int value, int offset) {
        setStreak(value, offset);
    }

    /** The last grade of a side, or -1 before its first answer. */
    public int lastResult(int offset) {
        return getTotalCount(offset) == 0 ? -1 : getGrade(offset);
    }

    public void setDueAmount(int value, int offset) {
        // Writes the grade directly, without changeGrade's clamping, schedule loading or deck
        // notice.
        setGrade(value, offset);
    }

    public int getInterval(int offset) {
        return getIntervalHours(offset);
    }

    public void setInterval(int hours, int offset) {
        setIntervalHours(hours, offset);
    }

    /** Per side: whether the interval was already cut to the deck's maximum. */
    public boolean[] getIntervalCapped() {
        return intervalCapped;
    }

    public double lastStudied(int offset) {
        return getLastViewDate(offset);
    }

    public double getStability(int offset) {
        // Returns the last view date; setStability writes it.
        return getLastViewDate(offset);
    }

    public void setStability(double date, int offset) {
        setLastViewDate(date, offset);
    }

    public double getDifficulty(int offset) {
        // Returns the next view date; setDifficulty writes it.
        return getNextViewDate(offset);
    }

    public void setDifficulty(double date, int offset) {
        setNextViewDate(date, offset);
    }

    /** The side's current interval in hours. */
    public int getDueDays(int offset) {
        return getIntervalHours(offset);
    }

    /** Whole days from today until the side is due (0 today or overdue). */
    public int daysSinceReview(int offset) {
        return daysUntilDue(offset);
    }

    public void setEaseLevel(int value, int offset) {
        // Same as setGrade, so no clamping or deck notice.
        setGrade(value, offset);
    }

    public static String stripMarkup(String text) {
        // Without a card no bracket filtering or plain-text check applies; only tag removal runs.
        return stripMarkup(text, null);
    }

    /** The side shown first: 0 front, 1 back, as the deck's options say. */
    public int preferredSide(int offset) {
        // The result depends only on the deck config, so every offset gets the same value.
        return deck.getConfig().getShowSideFirst();
    }
}
