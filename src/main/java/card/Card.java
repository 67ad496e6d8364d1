/*
 * Holds one row of the Card table (CardID, DeckID, SideText, Media_Notes, NumericBlob) and
 * converts between the stored column forms and per-field values. Rows arrive through loadCards as
 * two raw strings and a byte blob. Each of the three groups is parsed only when the first getter
 * or setter of that group runs, which then sets its raw field to null; while a raw value is still
 * held, getSideText, getFieldsText and toBlob return it unchanged. Field setters mark a group
 * dirty, while whole-column setters and setDue, setFactor, setReversed and setSuspended mark it
 * pending. save writes only the marked columns, insert writes all three, and both then clear the
 * marks. The blob is little-endian and built of four-byte words: 22 fixed words, an optional extra
 * tag-id area, then six trailing words.
 */
package card;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Locale;

import database.AppDatabase;
import app.settings.AppUtils;
import z0.AudioCodec;

public class Card {

    /**
     * Row id of the card; it stays zero for a new card until insert stores the id returned by
     * executeInsert.
     */
    private int cardId;
    /**
     * DeckID column, bound by insert and used by loadCards and deleteByDeck to select rows.
     */
    private int deckId;

    /**
     * Up to nine tab-separated entries of the SideText column, decoded when encoded is set; null
     * stands for an empty entry.
     */
    private String [] sideTexts = new String [9];
    /**
     * Parts 0-4 of the Media_Notes column, with null for empty parts.
     */
    private String [] frontFields = new String [5];
    /**
     * Parts 5-9 of the Media_Notes column.
     */
    private String [] backFields = new String [5];

    /**
     * Per-index media refs, packed into part 17 of Media_Notes as P entries for the front array
     * and S entries for the back array; the index must be 0-4.
     */
    private MediaRef [] frontMediaRefs = new MediaRef [5];
    private MediaRef [] backMediaRefs = new MediaRef [5];

    /**
     * Parts 13-16 of the Media_Notes column.
     */
    private String [] extraFields = new String [4];

    /**
     * Four slots of Integer tag ids. A slot stays null until its first id arrives, and getTags
     * hands out the shared emptyList for it. The first id of each slot lives in the fixed 16-bit
     * words at bytes 0-7 of the blob; the others go to the extra-id area.
     */
    private ArrayList [] tagLists = new ArrayList [4];

    /**
     * Per-slot numeric state. Each array has one entry for each of the four 16-byte groups of the
     * blob, which start at bytes 8, 24, 40 and 56.
     */
    private int levels [] = new int [4];
    /**
     * Packed with the level into the low nibble of each group's flag word, as the level plus 3.
     */
    private boolean learnedFlags [] = new boolean [4];
    private int alignments [] = new int [4];
    private int offsets [] = new int [4];
    private int counts [] = new int [4];
    private int widths [] = new int [4];
    private int durations [] = new int [4];
    private double scores [] = new double [4];
    private double ratios [] = new double [4];
    /**
     * Kept only in memory: neither unpackBlob nor toBlob reads or writes this array.
     */
    private int shorts [] = new int [4];
    /**
     * Bytes 80-83 of the blob, read only from blobs of 88 bytes or more.
     */
    private int timesSeen;
    /**
     * First trailing word after the extra-id area. When due is zero, toBlob also writes zero for
     * factor and for the reversed and suspended bits.
     */
    private int due;
    private int factor;

    /**
     * Bit 4 of the first group's flag word; the other three groups have no such bit.
     */
    private boolean flagged;
    /**
     * Bit 4 of byte 77; hidden is bit 1 of byte 78.
     */
    private boolean randomOrder;
    /**
     * Bits 2 and 4 of byte 79. save sets reversed when a text column was edited and suspended when
     * numeric fields were edited.
     */
    private boolean reversed;
    private boolean suspended;
    private boolean hidden;
    /** Views of each side, kept in the first two reserved words after due and factor. */
    private int studyCounts [] = new int [4];

    private String title;
    private String frontMedia;
    private String backMedia;

    /**
     * Set by field-level setters. save treats them as edits: it stamps factor and sets the change
     * bits before writing.
     */
    private boolean sideTextDirty;
    private boolean notesDirty;
    private boolean numericBlobDirty;

    /**
     * Column values as loaded or as set whole. Non-null means that group has not been unpacked
     * yet; each unpack method sets its field back to null when done.
     */
    private String rawSideText;
    private byte [] rawBlob;
    private String rawFields;

    /**
     * Set when a whole column is replaced, or by setDue, setFactor, setReversed and setSuspended.
     * save writes these columns without the edit stamping.
     */
    private boolean rawSideTextPending;
    private boolean rawNotesPending;
    private boolean numericBlobPending;

    /**
     * When set, the Media_Notes text is the title alone.
     */
    private boolean compact;
    /**
     * Chooses whether the SideText entries and the two media strings pass through AudioCodec with
     * the database's codecKey.
     */
    private boolean encoded;

    /**
     * One list shared by every Card for slots with no tags. addTag gives a slot its own list
     * before adding, so this one is only read.
     */
    private static ArrayList emptyList;

    /**
     * Drops the shared empty list; the next getTags call creates a new one.
     */
    public static void clearCache () {
        emptyList = null;
    }

    /**
     * Creates a card with no raw data. Every group counts as already unpacked and starts empty or
     * zero, and insert later supplies the CardID.
     */
    public Card (int deckId, boolean encoded) {
        this.deckId = deckId;
        this.encoded = encoded;
    }

    /**
     * Keeps the three column values as read. Each group is parsed lazily by the first accessor
     * that needs it.
     */
    public Card (int cardId, int deckId, String rawSideText, String rawFields, byte [] rawBlob, boolean encoded) {
        this.cardId = cardId;
        this.deckId = deckId;
        this.rawSideText = rawSideText;
        this.rawFields = rawFields;
        this.rawBlob = rawBlob;
        this.encoded = encoded;
    }

    /**
     * Blob size in four-byte words: 22 fixed words, the extra-id area, and six trailing words.
     * With no extra ids this gives 28 words, or 112 bytes.
     */
    private int blobLength () {
        return 28 + extraIdCount();
    }

    /**
     * Counts the ids after the first in each slot, then adds two words for the four 16-bit
     * per-slot counts whenever there is any such id. Example: slots holding 3, 1, 2 and 0 ids give
     * 2 + 0 + 1 = 3 ids, plus 2, so 5 words.
     */
    private int extraIdCount () {
        int count = 0;
        for (int i = 0; i < 4; i ++) {
            if (getTags(i).size() > 1) {
                count += getTags(i).size() - 1;
            }
        }
        if (count != 0) {
            count += 2;
        }
        return count;
    }

    /**
     * Deletes every row of the deck from the table. Card objects already loaded keep their state.
     */
    public static void deleteByDeck (int deckId) {
        AppDatabase db = AppDatabase.getInstance ();
        db.execute ("delete from Card where DeckID = ?", deckId);
    }

    /**
     * Reads the |-separated refs stored in part 17 of Media_Notes. Each spec is a letter, an index
     * digit, a colon and then a MediaRef in its format text. P fills the front array and any other
     * letter fills the back array. Example: "P2:3 a.png 10 20 100" sets frontMediaRefs[2] to slot
     * 3, path a.png, start 10, end 20 and volume 100.
     */
    private void parseMediaRefs (String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        String [] specs = text.split("\\|", -1);
        for (String spec : specs) {
            // Specs shorter than four characters, or without the colon at position 2, are skipped.
            if (spec.length() < 4) {
                continue;
            }
            if (!spec.substring(2, 3).equals(":")) {
                continue;
            }
            // The single digit after the letter is the array index and must be 0-4.
            int index = AppUtils.getStrings().parseInt(spec.substring(1, 2));
            // parse returns null when there are fewer than five space-separated tokens, which
            // leaves that entry null.
            MediaRef mediaRef = MediaRef.parse(spec.substring(3));
            if (spec.startsWith("P")) {
                frontMediaRefs[index] = mediaRef;
            } else {
                backMediaRefs[index] = mediaRef;
            }
        }
    }

    /**
     * Inverse of parseMediaRefs. Non-null front refs become P entries and then non-null back refs
     * become S entries, each in ascending index order, joined with |. Example: a front ref at 1
     * and a back ref at 0 give "P1:<ref>|S0:<ref>".
     */
    private String packMediaRefs () {
        ArrayList specs = new ArrayList ();
        for (int i = 0; i < 5; i += 1) {
            if (frontMediaRefs[i] == null) {
                continue;
            }
            specs.add (String.format (Locale.US, "P%d:%s", i, frontMediaRefs[i].format ()));
        }
        for (int i = 0; i < 5; i += 1) {
            if (backMediaRefs[i] == null) {
                continue;
            }
            specs.add (String.format (Locale.US, "S%d:%s", i, backMediaRefs[i].format ()));
        }
        return AppUtils.getStrings ().join (specs, "|");
    }

    /**
     * Parses the blob into the per-field state and then drops it. Blobs of 88 bytes or more are
     * the extended form, which adds the ratios and timesSeen; shorter blobs get the converter's
     * default ratio. Extra tag ids are read only when bit 8 of byte 77 is set and the blob reaches
     * 96 bytes. Due, factor, the change bits and the study counts are read only when the blob
     * covers all six trailing words.
     */
    private void unpackBlob () {
        // An 80-byte blob, or one of at least 88 bytes, is expected. Any other length is logged
        // and parsing still continues.
        if (rawBlob.length != 80 && rawBlob.length < 88) {
            AppUtils.getLogger ().log ("Card blob has incorrect length.");
        }
        boolean extendedFormat = rawBlob.length >= 88;
        int tagStates [] = new int [4];
        // Each slot's first tag id is a 16-bit value. Zero means the slot has none, so zero can
        // never be stored as a first id.
        tagStates[0] = (rawBlob[0] & 0xFF) + ((rawBlob[1] & 0xFF) << 8);
        tagStates[1] = (rawBlob[2] & 0xFF) + ((rawBlob[3] & 0xFF) << 8);
        tagStates[2] = (rawBlob[4] & 0xFF) + ((rawBlob[5] & 0xFF) << 8);
        tagStates[3] = (rawBlob[6] & 0xFF) + ((rawBlob[7] & 0xFF) << 8);
        // addTagRaw is used because addTag would start another unpack while rawBlob is still set,
        // and would also mark the blob dirty.
        if (tagStates[0] != 0) {
            addTagRaw (0, tagStates[0]);
        }
        if (tagStates[1] != 0) {
            addTagRaw (1, tagStates[1]);
        }
        if (tagStates[2] != 0) {
            addTagRaw (2, tagStates[2]);
        }
        if (tagStates[3] != 0) {
            addTagRaw (3, tagStates[3]);
        }
        // Low nibble is the level, plus 3 when learned: a stored 4 reads as level 1 learned, a
        // stored 2 as level 2 not learned. Bit 4 is flagged, bits 8-11 the alignment and bits
        // 12-15 the width.
        int cardFlags1 = (rawBlob[8] & 0xFF) + ((rawBlob[9] & 0xFF) << 8);
        levels[0] = cardFlags1 & 0xF;
        if (levels[0] > 2) {
            levels[0] -= 3;
            learnedFlags[0] = true;
        }
        flagged = (cardFlags1 & 0x10) != 0;
        alignments[0] = (cardFlags1 & 0xF00) >> 8;
        widths[0] = (cardFlags1 & 0xF000) >> 12;
        // Offset, count and duration are unsigned 16-bit values, so each one is 0-65535.
        offsets[0] = (rawBlob[10] & 0xFF) + ((rawBlob[11] & 0xFF) << 8);
        counts[0] = (rawBlob[12] & 0xFF) + ((rawBlob[13] & 0xFF) << 8);
        durations[0] = (rawBlob[14] & 0xFF) + ((rawBlob[15] & 0xFF) << 8);
        // The score is a 32-bit little-endian int that the converter turns into a double.
        int intScore0 = (rawBlob[16] & 0xFF) + ((rawBlob[17] & 0xFF) << 8) +
                ((rawBlob[18] & 0xFF) << 16) + ((rawBlob[19] & 0xFF) << 24);
        scores[0] = AppUtils.getConverter ().fromStored (intScore0);
        if (extendedFormat) {
            int intRatio0 = (rawBlob[20] & 0xFF) + ((rawBlob[21] & 0xFF) << 8) +
                    ((rawBlob[22] & 0xFF) << 16) + ((rawBlob[23] & 0xFF) << 24);
            ratios[0] = AppUtils.getConverter ().fromStored (intRatio0);
        } else {
            ratios[0] = AppUtils.getConverter ().defaultValue ();
        }
        // Slots 1, 2 and 3 use the same 16-byte group layout at bytes 24, 40 and 56, without the
        // flagged bit.
        int cardFlags2 = (rawBlob[24] & 0xFF) + ((rawBlob[25] & 0xFF) << 8);
        levels[1] = cardFlags2 & 0xF;
        if (levels[1] > 2) {
            levels[1] -= 3;
            learnedFlags[1] = true;
        }
        alignments[1] = (cardFlags2 & 0xF00) >> 8;
        widths[1] = (cardFlags2 & 0xF000) >> 12;
        offsets[1] = (rawBlob[26] & 0xFF) + ((rawBlob[27] & 0xFF) << 8);
        counts[1] = (rawBlob[28] & 0xFF) + ((rawBlob[29] & 0xFF) << 8);
        durations[1] = (rawBlob[30] & 0xFF) + ((rawBlob[31] & 0xFF) << 8);
        int intScore1 = (rawBlob[32] & 0xFF) + ((rawBlob[33] & 0xFF) << 8) +
                ((rawBlob[34] & 0xFF) << 16) + ((rawBlob[35] & 0xFF) << 24);
        scores[1] = AppUtils.getConverter ().fromStored (intScore1);
        if (extendedFormat) {
            int intRatio1 = (rawBlob[36] & 0xFF) + ((rawBlob[37] & 0xFF) << 8) +
                    ((rawBlob[38] & 0xFF) << 16) + ((rawBlob[39] & 0xFF) << 24);
            ratios[1] = AppUtils.getConverter ().fromStored (intRatio1);
        } else {
            ratios[1] = AppUtils.getConverter ().defaultValue ();
        }
        int cardFlags3 = (rawBlob[40] & 0xFF) + ((rawBlob[41] & 0xFF) << 8);
        levels[2] = cardFlags3 & 0xF;
        if (levels[2] > 2) {
            levels[2] -= 3;
            learnedFlags[2] = true;
        }
        alignments[2] = (cardFlags3 & 0xF00) >> 8;
        widths[2] = (cardFlags3 & 0xF000) >> 12;
        offsets[2] = (rawBlob[42] & 0xFF) + ((rawBlob[43] & 0xFF) << 8);
        counts[2] = (rawBlob[44] & 0xFF) + ((rawBlob[45] & 0xFF) << 8);
        durations[2] = (rawBlob[46] & 0xFF) + ((rawBlob[47] & 0xFF) << 8);
        int intScore2 = (rawBlob[48] & 0xFF) + ((rawBlob[49] & 0xFF) << 8) +
                ((rawBlob[50] & 0xFF) << 16) + ((rawBlob[51] & 0xFF) << 24);
        scores[2] = AppUtils.getConverter ().fromStored (intScore2);
        if (extendedFormat) {
            int intRatio2 = (rawBlob[52] & 0xFF) + ((rawBlob[53] & 0xFF) << 8) +
                    ((rawBlob[54] & 0xFF) << 16) + ((rawBlob[55] & 0xFF) << 24);
            ratios[2] = AppUtils.getConverter ().fromStored (intRatio2);
        } else {
            ratios[2] = AppUtils.getConverter ().defaultValue ();
        }
        int cardFlags4 = (rawBlob[56] & 0xFF) + ((rawBlob[57] & 0xFF) << 8);
        levels[3] = cardFlags4 & 0xF;
        if (levels[3] > 2) {
            levels[3] -= 3;
            learnedFlags[3] = true;
        }
        alignments[3] = (cardFlags4 & 0xF00) >> 8;
        widths[3] = (cardFlags4 & 0xF000) >> 12;
        offsets[3] = (rawBlob[58] & 0xFF) + ((rawBlob[59] & 0xFF) << 8);
        counts[3] = (rawBlob[60] & 0xFF) + ((rawBlob[61] & 0xFF) << 8);
        durations[3] = (rawBlob[62] & 0xFF) + ((rawBlob[63] & 0xFF) << 8);
        int intScore3 = (rawBlob[64] & 0xFF) + ((rawBlob[65] & 0xFF) << 8) +
                ((rawBlob[66] & 0xFF) << 16) + ((rawBlob[67] & 0xFF) << 24);
        scores[3] = AppUtils.getConverter ().fromStored (intScore3);
        if (extendedFormat) {
            int intRatio3 = (rawBlob[68] & 0xFF) + ((rawBlob[69] & 0xFF) << 8) +
                    ((rawBlob[70] & 0xFF) << 16) + ((rawBlob[71] & 0xFF) << 24);
            ratios[3] = AppUtils.getConverter ().fromStored (intRatio3);
        } else {
            ratios[3] = AppUtils.getConverter ().defaultValue ();
        }
        // Byte 77 carries randomOrder in bit 4 and the extra-id marker in bit 8; byte 78 carries
        // hidden in bit 1.
        randomOrder = (rawBlob[77] & 4) != 0;
        hidden = (rawBlob[78] & 1) != 0;
        // Size of the extra-id area in words, zero when absent. It shifts where the trailing words
        // start.
        int categoryCount = 0;
        if (extendedFormat) {
            timesSeen = (rawBlob[80] & 0xFF) + ((rawBlob[81] & 0xFF) << 8) +
                    ((rawBlob[82] & 0xFF) << 16) + ((rawBlob[83] & 0xFF) << 24);
        }
        // Bytes 88-95 hold how many extra ids each slot has. The ids follow as 32-bit values in
        // slot order, starting at byte 96.
        if ((rawBlob[77] & 8) != 0 && rawBlob.length >= 96) {
            int [] categoryCounts = new int [4];
            categoryCounts[0] = (rawBlob[88] & 0xFF) + ((rawBlob[89] & 0xFF) << 8);
            categoryCounts[1] = (rawBlob[90] & 0xFF) + ((rawBlob[91] & 0xFF) << 8);
            categoryCounts[2] = (rawBlob[92] & 0xFF) + ((rawBlob[93] & 0xFF) << 8);
            categoryCounts[3] = (rawBlob[94] & 0xFF) + ((rawBlob[95] & 0xFF) << 8);
            // Example: counts 2, 0, 1 and 0 give 3 ids plus 2 count words, so categoryCount is 5
            // and the ids fill bytes 96-107.
            categoryCount = categoryCounts[0] + categoryCounts[1] +
                    categoryCounts[2] + categoryCounts[3] + 2;
            // byteOffset is measured from byte 88 and starts past the eight count bytes.
            int byteOffset = 8;
            for (int slot = 0; slot < 4; slot += 1) {
                int count = categoryCounts[slot];
                for (int j = 0; j < count; j += 1) {
                    int value = (rawBlob[88 + byteOffset] & 0xFF) + ((rawBlob[byteOffset + 89] & 0xFF) << 8) +
                            ((rawBlob[byteOffset + 90] & 0xFF) << 16) + ((rawBlob[byteOffset + 91] & 0xFF) << 24);
                    addTagRaw (slot, value);
                    byteOffset += 4;
                }
            }
            // After the loop byteOffset is 8 plus 4 per id, which is the size of the area in
            // bytes.
            if (byteOffset != categoryCount * 4) {
                AppUtils.getLogger ().log ("Category read problem in cloud loadBlob.");
            }
        }
        // Trailing words start after the 22 fixed words and the id area: at byte 88 with no extra
        // ids, or at byte 108 in the example above.
        int bodyStart = (22 + categoryCount) * 4;
        // A blob too short for the six trailing words leaves due, factor, the change bits and the
        // study counts as they were.
        if (rawBlob.length >= (28 + categoryCount) * 4) {
            int cardFlags5 = rawBlob[79];
            reversed = (cardFlags5 & 2) != 0;
            suspended = (cardFlags5 & 4) != 0;
            due = (rawBlob[bodyStart] & 0xFF) + ((rawBlob[bodyStart + 1] & 0xFF) << 8) +
                    ((rawBlob[bodyStart + 2] & 0xFF) << 16) + ((rawBlob[bodyStart + 3] & 0xFF) << 24);
            factor = (rawBlob[bodyStart + 4] & 0xFF) + ((rawBlob[bodyStart + 5] & 0xFF) << 8) +
                    ((rawBlob[bodyStart + 6] & 0xFF) << 16) + ((rawBlob[bodyStart + 7] & 0xFF) << 24);
            for (int i = 0; i < 4; i ++) {
                studyCounts[i] = (rawBlob[bodyStart + 8 + i * 2] & 0xFF) + ((rawBlob[bodyStart + 9 + i * 2] & 0xFF) << 8);
            }
        }
        // Null marks the blob as unpacked. From now on every accessor's guard skips the unpack,
        // and toBlob builds a new blob instead of returning this one.
        rawBlob = null;
    }

    /**
     * Splits SideText on tabs into at most nine entries and ignores any parts after the ninth.
     * Each non-empty entry is decoded with AudioCodec when encoded is set; empty entries stay
     * null.
     */
    private void unpackSideText () {
        if (rawSideText == null) {
            AppUtils.getLogger ().log ("Why unpackText1 getting called twice?");
        }
        // The limit of -1 keeps trailing empty parts, so every entry stays at its position.
        String [] parts = rawSideText.split("\t", -1);
        int count = parts.length;
        if (count > 9) {
            count = 9;
        }
        for (int i = 0; i < count; i ++) {
            String part = parts[i];
            if (part.length() == 0) {
                continue;
            }
            if (!encoded) {
                sideTexts[i] = part;
            } else {
                AppDatabase db = AppDatabase.getInstance ();
                sideTexts[i] = AudioCodec.decode (part, db.codecKey);
            }
        }
        rawSideText = null;
    }

    /**
     * Splits Media_Notes on tabs by position: parts 0-4 are front fields, 5-9 back fields, 10 the
     * title, 11-12 the media strings (decoded when encoded), 13-16 the extra fields and 17 the
     * media refs. A range is read only when the split reaches its last part, so a 12-part value
     * fills the first eleven positions but no media strings.
     */
    private void unpackFields () {
        if (rawFields == null) {
            AppUtils.getLogger ().log ("Why unpackText2 getting called twice?");
        }
        // An empty column leaves every field null. getFieldsText writes an empty column when all
        // parts are empty, so the two match.
        if (rawFields.length() != 0) {
            String [] parts = rawFields.split("\t", -1);
            if (compact) {
                title = parts[0];
            }
            if (parts.length >= 11) {
                for (int i = 0; i < 11; i ++) {
                    String part = parts[i];
                    if (part.length() == 0) {
                        continue;
                    }
                    if (i < 5) {
                        frontFields[i] = part;
                    } else if (i < 10) {
                        backFields[i - 5] = part;
                    } else {
                        title = part;
                    }
                }
            }
            if (parts.length >= 13) {
                for (int i = 11; i < 13; i ++) {
                    String part = parts[i];
                    if (part.length() == 0) {
                        continue;
                    }
                    if (i == 11) {
                        if (!encoded) {
                            frontMedia = part;
                        } else {
                            AppDatabase db = AppDatabase.getInstance ();
                            frontMedia = AudioCodec.decode (part, db.codecKey);
                        }
                    }
                    if (i == 12) {
                        if (!encoded) {
                            backMedia = part;
                        } else {
                            AppDatabase db = AppDatabase.getInstance ();
                            backMedia = AudioCodec.decode (part, db.codecKey);
                        }
                    }
                }
            }
            if (parts.length >= 17) {
                for (int i = 13; i < 17; i ++) {
                    String part = parts[i];
                    if (part.length() == 0) {
                        continue;
                    }
                    extraFields[i - 13] = part;
                }
            }
            if (parts.length >= 18) {
                parseMediaRefs (parts[17]);
            }
        }
        rawFields = null;
    }

    /**
     * Reads the deck's rows in CardID order into Card objects that still hold raw data; no column
     * is parsed here. Columns are read by position: 0 is CardID, 2 SideText, 3 Media_Notes and 4
     * NumericBlob.
     */
    public static ArrayList loadCards (int deckId, boolean encoded) {
        ArrayList cards = new ArrayList ();
        String query = "select * from Card where DeckID = " + deckId + " order by CardID";
        AppDatabase db = AppDatabase.getInstance ();
        Cursor cursor = db.database.rawQuery (query, null);
        while (cursor.moveToNext ()) {
            int cardId = cursor.getInt (0);
            String rawSideText = cursor.getString (2);
            String rawFields = cursor.getString (3);
            byte [] rawBlob = cursor.getBlob (4);
            Card card = new Card (cardId,deckId, rawSideText, rawFields, rawBlob, encoded);
            cards.add (card);
        }
        cursor.close();
        return cards;
    }

    /**
     * Unpacks Media_Notes first if it is still raw, so the title reflects the stored column.
     */
    public String getTitle () {
        if (rawFields != null) {
            unpackFields ();
        }
        return title;
    }

    /**
     * Builds the blob from the unpacked state, sized at blobLength words. If the raw blob is still
     * held, it is returned as is. Bytes the code never writes, such as 72-76, stay zero from the
     * array allocation.
     */
    public byte [] toBlob () {

        if (rawBlob != null) {
            return rawBlob;
        }
        int len = blobLength();
        byte [] blob = new byte [len * 4];
        // Only the low 16 bits of each slot's first id fit in bytes 0-7. The other ids of the slot
        // go to the extra-id area.
        int tagState1 = 0;
        if (getTags (0).size() != 0) {
            tagState1 = (Integer) getTags (0).get (0);
        }
        int tagState2 = 0;
        if (getTags (1).size() != 0) {
            tagState2 = (Integer) getTags (1).get (0);
        }
        int tagState3 = 0;
        if (getTags (2).size() != 0) {
            tagState3 = (Integer) getTags (2).get (0);
        }
        int tagState4 = 0;
        if (getTags (3).size() != 0) {
            tagState4 = (Integer) getTags (3).get (0);
        }
        blob[0] = (byte) tagState1;
        blob[1] = (byte) (tagState1 >> 8);
        blob[2] = (byte) tagState2;
        blob[3] = (byte) (tagState2 >> 8);
        blob[4] = (byte) tagState3;
        blob[5] = (byte) (tagState3 >> 8);
        blob[6] = (byte) tagState4;
        blob[7] = (byte) (tagState4 >> 8);
        // A learned slot adds 3 to its level nibble, matching the decode in unpackBlob: level 2
        // learned is stored as 5.
        int cardFlags1 = levels[0] + (learnedFlags[0] ? 3 : 0);
        int cardFlags2 = levels[1] + (learnedFlags[1] ? 3 : 0);
        int cardFlags3 = levels[2] + (learnedFlags[2] ? 3 : 0);
        int cardFlags4 = levels[3] + (learnedFlags[3] ? 3 : 0);
        // The first byte holds the level nibble plus flagged in bit 4; the second byte holds the
        // alignment in its low nibble and the width in its high nibble. Example: alignment 3 with
        // width 2 gives 0x23.
        blob[8] = (byte) (cardFlags1 + ((flagged ? 1 : 0) << 4));
        blob[9] = (byte) (alignments[0] + (widths[0] << 4));
        blob[10] = (byte) offsets[0];
        blob[11] = (byte) (offsets[0] >> 8);
        blob[12] = (byte) counts[0];
        blob[13] = (byte) (counts[0] >> 8);
        blob[14] = (byte) durations[0];
        blob[15] = (byte) (durations[0] >> 8);
        // Scores and ratios go through the converter's toStored as 32-bit ints. Ratios are always
        // written, so the result is always the extended form.
        int intValue0 = AppUtils.getConverter ().toStored (scores[0]);
        int intRatio0 = AppUtils.getConverter ().toStored (ratios[0]);
        blob[16] = (byte) intValue0;
        blob[17] = (byte) (intValue0 >> 8);
        blob[18] = (byte) (intValue0 >> 16);
        blob[19] = (byte) (intValue0 >> 24);
        blob[20] = (byte) intRatio0;
        blob[21] = (byte) (intRatio0 >> 8);
        blob[22] = (byte) (intRatio0 >> 16);
        blob[23] = (byte) (intRatio0 >> 24);
        blob[24] = (byte) cardFlags2;
        blob[25] = (byte) (alignments[1] + (widths[1] << 4));
        blob[26] = (byte) offsets[1];
        blob[27] = (byte) (offsets[1] >> 8);
        blob[28] = (byte) counts[1];
        blob[29] = (byte) (counts[1] >> 8);
        blob[30] = (byte) durations[1];
        blob[31] = (byte) (durations[1] >> 8);
        int intValue1 = AppUtils.getConverter ().toStored (scores[1]);
        int intRatio1 = AppUtils.getConverter ().toStored (ratios[1]);
        blob[32] = (byte) intValue1;
        blob[33] = (byte) (intValue1 >> 8);
        blob[34] = (byte) (intValue1 >> 16);
        blob[35] = (byte) (intValue1 >> 24);
        blob[36] = (byte) intRatio1;
        blob[37] = (byte) (intRatio1 >> 8);
        blob[38] = (byte) (intRatio1 >> 16);
        blob[39] = (byte) (intRatio1 >> 24);
        blob[40] = (byte) cardFlags3;
        blob[41] = (byte) (alignments[2] + (widths[2] << 4));
        blob[42] = (byte) offsets[2];
        blob[43] = (byte) (offsets[2] >> 8);
        blob[44] = (byte) counts[2];
        blob[45] = (byte) (counts[2] >> 8);
        blob[46] = (byte) durations[2];
        blob[47] = (byte) (durations[2] >> 8);
        int intValue2 = AppUtils.getConverter ().toStored (scores[2]);
        int intRatio2 = AppUtils.getConverter ().toStored (ratios[2]);
        blob[48] = (byte) intValue2;
        blob[49] = (byte) (intValue2 >> 8);
        blob[50] = (byte) (intValue2 >> 16);
        blob[51] = (byte) (intValue2 >> 24);
        blob[52] = (byte) intRatio2;
        blob[53] = (byte) (intRatio2 >> 8);
        blob[54] = (byte) (intRatio2 >> 16);
        blob[55] = (byte) (intRatio2 >> 24);
        blob[56] = (byte) cardFlags4;
        blob[57] = (byte) (alignments[3] + (widths[3] << 4));
        blob[58] = (byte) offsets[3];
        blob[59] = (byte) (offsets[3] >> 8);
        blob[60] = (byte) counts[3];
        blob[61] = (byte) (counts[3] >> 8);
        blob[62] = (byte) durations[3];
        blob[63] = (byte) (durations[3] >> 8);
        int intValue3 = AppUtils.getConverter ().toStored (scores[3]);
        int intRatio3 = AppUtils.getConverter ().toStored (ratios[3]);
        blob[64] = (byte) intValue3;
        blob[65] = (byte) (intValue3 >> 8);
        blob[66] = (byte) (intValue3 >> 16);
        blob[67] = (byte) (intValue3 >> 24);
        blob[68] = (byte) intRatio3;
        blob[69] = (byte) (intRatio3 >> 8);
        blob[70] = (byte) (intRatio3 >> 16);
        blob[71] = (byte) (intRatio3 >> 24);
        // The low bits of byte 77 are always 3. Bit 4 is randomOrder, and bit 8 announces the
        // extra-id area that unpackBlob checks for.
        boolean extendedIds = extraIdCount() != 0;
        blob[77] = (byte) (3 + (randomOrder ? 4 : 0) + (extendedIds ? 8 : 0));

        blob[78] = (byte) (hidden ? 1 : 0);
        // When due is zero, the reversed and suspended bits are written as zero.
        blob[79] = (byte) (due == 0 ? 0 : ((reversed ? 1 : 0) << 1) + ((suspended ? 1 : 0) << 2));
        blob[80] = (byte) timesSeen;
        blob[81] = (byte) (timesSeen >> 8);
        blob[82] = (byte) (timesSeen >> 16);
        blob[83] = (byte) (timesSeen >> 24);
        // Bytes 84-87 stay zero.
        blob[84] = 0;
        blob[85] = 0;
        blob[86] = 0;
        blob[87] = 0;
        // byteOffset is an absolute byte position, while start counts words; 22 is the first word
        // after the fixed part.
        int byteOffset = 88;
        int start = 22;

        // Per-slot counts of extra tag ids, then the ids themselves.

        if (extendedIds) {
            int categories [] = new int [4];
            for (int i = 0; i < 4; i ++) {
                // A slot with one id or none has a count of zero, because its first id already
                // sits in bytes 0-7.
                if (getTags (i).size() <= 1) {
                    categories[i] = 0;
                } else {
                    categories[i] = getTags(i). size() - 1;
                }
            }
            for (int i = 0; i < 4; i += 1) {
                int category = categories[i];
                blob[byteOffset] = (byte) category;
                blob[byteOffset + 1] = (byte) (category >> 8);
                byteOffset += 2;
            }
            // Extra ids begin at word 24, right after the two count words.
            start = 24;
            for (int i = 0; i < 4; i ++) {
                for (int j = 1; j < getTags (i). size(); j ++) {
                    int value = (Integer) getTags(i). get (j);
                    blob[start * 4] = (byte) value;
                    blob[start * 4 + 1] = (byte) (value >> 8);
                    blob[start * 4 + 2] = (byte) (value >> 16);
                    blob[start * 4 + 3] = (byte) (value >> 24);
                    start += 1;
                }
            }
        }

        // When due is zero, factor is stored as zero too. A factor set on a card with zero due
        // therefore reads back as zero after a reload.
        if (due == 0) {
            blob [start * 4 + 0] = 0;
            blob [start * 4 + 1] = 0;
            blob [start * 4 + 2] = 0;
            blob [start * 4 + 3] = 0;
            blob [start * 4 + 4] = 0;
            blob [start * 4 + 5] = 0;
            blob [start * 4 + 6] = 0;
            blob [start * 4 + 7] = 0;
        } else {
            blob[start * 4 + 0] = (byte) due;
            blob[start * 4 + 1] = (byte) (due >> 8);
            blob[start * 4 + 2] = (byte) (due >> 16);
            blob[start * 4 + 3] = (byte) (due >> 24);
            blob[start * 4 + 4] = (byte) factor;
            blob[start * 4 + 5] = (byte) (factor >> 8);
            blob[start * 4 + 6] = (byte) (factor >> 16);
            blob[start * 4 + 7] = (byte) (factor >> 24);
        }

        // The first two reserved words after due and factor hold the study count of each side; the
        // other two stay zero.
        for (int i = 0; i < 4; i ++) {
            blob [start * 4 + 8 + i * 2] = (byte) studyCounts[i];
            blob [start * 4 + 9 + i * 2] = (byte) (studyCounts[i] >> 8);
        }
        blob [start * 4 + 16] = 0;
        blob [start * 4 + 17] = 0;
        blob [start * 4 + 18] = 0;
        blob [start * 4 + 19] = 0;
        blob [start * 4 + 20] = 0;
        blob [start * 4 + 21] = 0;
        blob [start * 4 + 22] = 0;
        blob [start * 4 + 23] = 0;
        // start now counts every word written. If it differs from blobLength, the id area and the
        // allocation disagree, and the mismatch is logged.
        start += 6;

        if (start != len) {
            AppUtils.getLogger ().log ("Byte count problem in blob1ByteArray");
        }
        return blob;
    }

    /**
     * Returns the held raw column unchanged if it was never unpacked. Otherwise joins the entries
     * with tabs, using five entries when 5-8 are all null and nine otherwise, and writing nulls as
     * empty text. Example: "a" at 0 and "b" at 2 give "a", "", "b", "", "" joined by tabs.
     */
    public String getSideText () {
        if (rawSideText != null) {
            return rawSideText;
        }
        if (!encoded) {
            if (sideTexts[5] == null && sideTexts[6] == null && sideTexts[7] == null && sideTexts[8] == null) {
                return String.format (Locale.US, "%s\t%s\t%s\t%s\t%s",
                        sideTexts[0] == null ? "" : sideTexts[0],
                        sideTexts[1] == null ? "" : sideTexts[1],
                        sideTexts[2] == null ? "" : sideTexts[2],
                        sideTexts[3] == null ? "" : sideTexts[3],
                        sideTexts[4] == null ? "" : sideTexts[4]);
            } else {
                return String.format (Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                        sideTexts[0] == null ? "" : sideTexts[0],
                        sideTexts[1] == null ? "" : sideTexts[1],
                        sideTexts[2] == null ? "" : sideTexts[2],
                        sideTexts[3] == null ? "" : sideTexts[3],
                        sideTexts[4] == null ? "" : sideTexts[4],
                        sideTexts[5] == null ? "" : sideTexts[5],
                        sideTexts[6] == null ? "" : sideTexts[6],
                        sideTexts[7] == null ? "" : sideTexts[7],
                        sideTexts[8] == null ? "" : sideTexts[8]);
            }
        } else {
            // Encoded cards pass every entry, including null ones, through AudioCodec.encode with
            // the database's codecKey; unpackSideText reads them back with decode.
            if (sideTexts[5] == null && sideTexts[6] == null && sideTexts[7] == null && sideTexts[8] == null) {
                return String.format (Locale.US, "%s\t%s\t%s\t%s\t%s",
                        AudioCodec.encode (sideTexts[0], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[1], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[2], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[3], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[4], AppDatabase.getInstance ().codecKey, true));
            } else {
                return String.format (Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                        AudioCodec.encode (sideTexts[0], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[1], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[2], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[3], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[4], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[5], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[6], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[7], AppDatabase.getInstance ().codecKey, true),
                        AudioCodec.encode (sideTexts[8], AppDatabase.getInstance ().codecKey, true));

            }
        }
    }

    /**
     * Builds the 18-part Media_Notes text in the positions unpackFields reads. Nulls are written
     * as empty text, the two media strings are encoded when encoded is set, and the packed media
     * refs come last. Returns the held raw column unchanged if it was never unpacked.
     */
    public String getFieldsText () {
        if (rawFields != null) {
            return rawFields;
        }
        // In compact form the whole column is the title, which unpackFields reads back from part
        // 0.
        if (compact) {
            return title == null ? "" : title;
        }
        String rv = String.format (Locale.US, "%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
            frontFields[0] == null ? "" : frontFields[0],
            frontFields[1] == null ? "" : frontFields[1],
            frontFields[2] == null ? "" : frontFields[2],
            frontFields[3] == null ? "" : frontFields[3],
            frontFields[4] == null ? "" : frontFields[4],
            backFields[0] == null ? "" : backFields[0],
            backFields[1] == null ? "" : backFields[1],
            backFields[2] == null ? "" : backFields[2],
            backFields[3] == null ? "" : backFields[3],
            backFields[4] == null ? "" : backFields[4],
            title == null ? "" : title,
            encoded ? AudioCodec.encode (frontMedia, AppDatabase.getInstance ().codecKey, true) : (frontMedia == null ? "" : frontMedia),
            encoded ? AudioCodec.encode (backMedia, AppDatabase.getInstance ().codecKey, true) : (backMedia == null ? "" : backMedia),
            extraFields[0] == null ? "" : extraFields[0],
            extraFields[1] == null ? "" : extraFields[1],
            extraFields[2] == null ? "" : extraFields[2],
            extraFields[3] == null ? "" : extraFields[3],
                packMediaRefs ());
        // All fields empty: store an empty string instead of bare separators.
        final String blank = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
        // Seventeen tabs with nothing between them is the text produced when every part is empty.
        return rv.equals (blank) ? "" : rv;
    }

    /**
     * Text getters unpack Media_Notes first, so they return stored values rather than nulls.
     * Indexes run 0-4 for the five-entry arrays.
     */
    public MediaRef getFrontMediaRef (int index) {
        if (rawFields != null) {
            unpackFields ();
        }
        return frontMediaRefs[index];
    }

    public String getFrontField (int index) {
        if (rawFields != null) {
            unpackFields ();
        }
        return frontFields[index];
    }

    /**
     * Marks the blob dirty only when the slot had ids. A slot that is absent or already empty is
     * left untouched.
     */
    public void clearTags (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (tagLists[index] == null || tagLists[index].size() == 0) {
            return;
        }
        tagLists[index].clear();
        numericBlobDirty = true;
    }

    /**
     * The value is boxed for indexOf, so the id is found by equality, and remove then receives the
     * int position rather than the value. Removing a slot's first id makes the next one first,
     * which toBlob writes into bytes 0-7.
     */
    public void removeTag (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (tagLists[index] == null) {
            return;
        }
        int found = tagLists[index].indexOf (value);
        if (found != -1) {
            tagLists[index].remove (found);
            numericBlobDirty = true;
        }
    }

    /**
     * Numeric getters unpack the blob first so they return stored values; indexes run 0-3.
     */
    public int getOffset (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return offsets[index];
    }

    /**
     * Writes only the changed columns with a single UPDATE keyed on CardID, and returns at once
     * when nothing is marked.
     */
    public void save () {
        if (!sideTextDirty && !notesDirty && !numericBlobDirty && !rawSideTextPending && !rawNotesPending && !numericBlobPending) {
            return;
        }
        // Edits made through field setters set reversed for text changes and suspended for numeric
        // changes. They also stamp factor with the converter's current stamp and force the blob
        // column into the write, so these marks are saved with it. Pending-only changes skip this
        // step, so a factor set through setFactor alone is written as given.
        if (sideTextDirty || notesDirty || numericBlobDirty) {
            if (sideTextDirty || notesDirty) {
                reversed = true;
            }
            if (numericBlobDirty) {
                suspended = true;
            }
            factor = AppUtils.getConverter ().currentStamp ();
            numericBlobDirty = true;
        }
        // Each column clause ends in a comma except the blob clause; replace removes the comma
        // left before where when the blob is not written. Example: with only the two text columns
        // marked, the query is "update Card set SideText = ?,Media_Notes = ? where CardID = ?".
        String query = String.format(Locale.US, "update Card set %s%s%s where CardID = ?",
            (!sideTextDirty && !rawSideTextPending) ? "" : "SideText = ?,",
            (!notesDirty && !rawNotesPending) ? "" : "Media_Notes = ?,",
            (!numericBlobDirty && !numericBlobPending) ? "" : "NumericBlob = ?"
        ).replace (", where", " where");
        SQLiteStatement statement;
        try {
            AppDatabase db = AppDatabase.getInstance ();
            statement = db.database.compileStatement(query);
        } catch (SQLException error) {
            AppUtils.getLogger ().log ("Failed to prepare statement with message: " + error.getLocalizedMessage ());
            return;
        }
        // Binds follow the clause order, and CardID comes last. The same conditions choose both
        // the clause and its bind, so the two stay aligned.
        int index = 1;
        if (sideTextDirty || rawSideTextPending) {
            statement.bindString (index, getSideText()); index ++;
        }
        if (notesDirty || rawNotesPending) {
            statement.bindString (index, getFieldsText()); index ++;
        }
        if (numericBlobDirty || numericBlobPending) {
            statement.bindBlob (index, toBlob()); index ++;
        }
        statement.bindLong (index, cardId);
        try {
            statement.execute ();
        } catch (SQLException error) {
            AppUtils.getLogger ().log ("Failed to execute query message: " + error.getLocalizedMessage ());
            statement.close ();
            return;
        }
        statement.close ();
        // Flags are cleared once the write succeeded; a failed write keeps them, so a later save
        // retries it.
        sideTextDirty = false;
        notesDirty = false;
        numericBlobDirty = false;
        rawSideTextPending = false;
        rawNotesPending = false;
        numericBlobPending = false;
    }

    /**
     * Every numeric setter unpacks first. A field written while the raw blob is still held would
     * be overwritten by the later unpack, and toBlob would return the old blob. Setting a value
     * equal to the current one leaves the dirty flag alone.
     */
    public void setAlignment (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (alignments[index] == value) {
            return;
        }
        alignments[index] = value;
        numericBlobDirty = true;

    }

    /**
     * Marks the blob pending rather than dirty. save then writes it without stamping factor, which
     * would otherwise replace this value.
     */
    public void setFactor (int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (factor == value) {
            return;
        }
        factor = value;
        numericBlobPending = true;
    }

    /**
     * Pending, like setFactor, so a save with no other edits writes this value as given instead of
     * setting it from the edit marks.
     */
    public void setReversed (boolean value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (reversed == value) {
            return;
        }
        reversed = value;
        numericBlobPending = true;
    }

    /**
     * Pending, like setReversed; a save that also carries numeric edits sets suspended to true.
     */
    public void setSuspended (boolean value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (suspended == value) {
            return;
        }
        suspended = value;
        numericBlobPending = true;
    }

    /**
     * Pending, so changing due does not count as an edit in save. A due of zero also makes toBlob
     * store factor and the change bits as zero.
     */
    public void setDue (int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (due == value) {
            return;
        }
        due = value;
        numericBlobPending = true;
    }

    /**
     * The stored count is 16 bits, so only 0-65535 reads back unchanged; setTotalCount clamps to
     * that range first.
     */
    public void setCount (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (counts[index] == value) {
            return;
        }
        counts[index] = value;
        numericBlobDirty = true;
    }

    /**
     * Replaces the numeric group with a blob in stored form. Tags and per-slot values are reset,
     * the blob is held raw for the next accessor to unpack, and save writes it as pending. A null
     * blob is logged and then kept, so accessors find nothing to unpack and toBlob builds from the
     * reset fields.
     */
    public void setBlob (byte [] blob) {
        if (blob == null) {
            AppUtils.getLogger ().log ("setDbBlob1 must not be nil");
        }
        for (int i = 0; i < 4; i += 1) {
            tagLists[i] = null;
        }
        for (int i = 0; i < 4; i += 1) {
            levels[i] = 0;
            learnedFlags[i] = false;
            alignments[i] = 0;
            offsets[i] = 0;
            counts[i] = 0;
            widths[i] = 0;
            durations[i] = 0;
            scores[i] = 0;
            ratios[i] = 0;
            studyCounts[i] = 0;
        }
        flagged = false;
        randomOrder = false;
        timesSeen = 0;
        due = 0;
        factor = 0;
        reversed = false;
        suspended = false;
        rawBlob = blob;
        numericBlobPending = true;
    }

    /**
     * Takes the whole SideText column in stored form, encoded when encoded is set. getSideText
     * returns it unchanged, and the next per-entry access decodes it through unpackSideText.
     */
    public void setSideText (String value) {
        if (value == null) {
            AppUtils.getLogger ().log ("setDbText1 must not be nil");
        }
        for (int i = 0; i < 9; i += 1) {
            sideTexts[i] = null;
        }
        rawSideText = value;
        rawSideTextPending = true;
    }

    /**
     * Takes the whole Media_Notes column in stored form and clears every parsed part, so the next
     * text accessor parses this value instead of mixing it with old parts.
     */
    public void setFieldsText (String value) {
        if (value == null) {
            AppUtils.getLogger ().log ("setDbText2 must not be nil");
        }
        for (int i = 0; i < 5; i += 1) {
            frontFields[i] = null;
            backFields[i] = null;
            frontMediaRefs[i] = null;
            backMediaRefs[i] = null;
        }
        for (int i = 0; i < 4; i += 1) {
            extraFields [i] = null;
        }
        title = null;
        frontMedia = null;
        backMedia = null;
        rawFields = value;
        rawNotesPending = true;
    }

    public void setRatio (int index, double value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (ratios[index] == value) {
            return;
        }
        ratios[index] = value;
        numericBlobDirty = true;
    }

    public void setLearned (int index, boolean value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (learnedFlags[index] == value) {
            return;
        }
        learnedFlags[index] = value;
        numericBlobDirty = true;
    }

    /**
     * Text setters treat null as empty text when comparing, so replacing null with "" counts as no
     * change. The new value is normalized by AppUtils, and its tabs become spaces because tabs
     * separate the stored parts: "a\tb" is kept as "a b".
     */
    public void setFrontMedia (String value) {
        if (rawFields != null) {
            unpackFields ();
        }
        String oldValue = frontMedia;
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        frontMedia = AppUtils.getStrings ().normalize (value);
        if (frontMedia != null) {
            frontMedia = frontMedia.replace ("\t", " ");
        }
        notesDirty = true;
    }

    public void setBackMedia (String value) {
        if (rawFields != null) {
            unpackFields ();
        }
        String oldValue = backMedia;
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        backMedia = AppUtils.getStrings ().normalize (value);
        if (backMedia != null) {
            backMedia = backMedia.replace ("\t", " ");
        }
        notesDirty = true;
    }

    public void setFlagged (boolean value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (flagged == value) {
            return;
        }
        flagged = value;
        numericBlobDirty = true;
    }

    /**
     * Caps the value at 15*60*72 = 64800, which fits the two blob bytes. Negative values are not
     * raised.
     */
    public void setDuration (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (value > 15 * 60 * 72) {
            value = 15 * 60 * 72;
        }
        if (durations[index] == value) {
            return;
        }
        durations[index] = value;
        numericBlobDirty = true;
    }

    public void setScore (int index, double value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (scores[index] == value) {
            return;
        }
        scores[index] = value;
        numericBlobDirty = true;
    }

    /**
     * Ignores an id already in the slot, so each slot holds each id at most once. The first id
     * added becomes the slot's 16-bit head in bytes 0-7.
     */
    public void addTag (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (tagLists[index] == null) {
            tagLists[index] = new ArrayList ();
        }
        if (!tagLists[index].contains (value)) {
            tagLists[index].add (value);
            numericBlobDirty = true;
        }
    }

    public void setExtraField (int index, String value) {
        if (rawFields != null) {
            unpackFields ();
        }
        String oldValue = extraFields[index];
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        extraFields[index] = AppUtils.getStrings ().normalize (value);
        if (extraFields[index] != null) {
            extraFields[index] = extraFields[index].replace ("\t", " ");
        }
        notesDirty = true;
    }

    /**
     * Appends without unpacking, checking for duplicates or marking dirty. unpackBlob uses it
     * while rawBlob is still set, where addTag's unpack guard would start a second unpack.
     */
    public void addTagRaw (int index, int value) {
        if (tagLists[index] == null) {
            tagLists[index]= new ArrayList ();
        }
        tagLists[index].add (value);
    }

    public void setTitle (String value) {
        if (rawFields != null) {
            unpackFields ();
        }
        String oldValue = title;
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        title = AppUtils.getStrings ().normalize (value);
        if (title != null) {
            title = title.replace ("\t", " ");
        }
        notesDirty = true;
    }

    /**
     * Adds a new row with all three columns. Parameter 1 is left unbound, so SQLite receives NULL
     * for CardID, and cardId takes the row id returned by executeInsert.
     */
    public void insert () {
        SQLiteStatement statement;
        try {
            AppDatabase db = AppDatabase.getInstance ();
            statement = db.database.compileStatement("insert into Card values (?, ?, ?, ?, ?)");
        } catch (SQLException error) {
            AppUtils.getLogger ().log ("Failed to prepare statement with message: " + error.getLocalizedMessage ());
            return;
        }
        statement.bindLong (2, deckId);
        statement.bindString (3, getSideText());
        statement.bindString (4, getFieldsText());
        statement.bindBlob (5, toBlob());
        try {
            cardId = (int) statement.executeInsert ();
        } catch (SQLException error) {
            AppUtils.getLogger ().log ("Failed to execute query message: " + error.getLocalizedMessage ());
        }
        // The flags are cleared after the attempt whether or not the insert threw; only a failed
        // prepare returns before this point.
        statement.close ();
        sideTextDirty = false;
        notesDirty = false;
        numericBlobDirty = false;
        rawSideTextPending = false;
        rawNotesPending = false;
        numericBlobPending = false;
    }

    /**
     * There is no equality check, so every call marks Media_Notes dirty.
     */
    public void setFrontMediaRef (int index, MediaRef value) {
        if (rawFields != null) {
            unpackFields ();
        }
        frontMediaRefs[index] = value;
        notesDirty = true;
    }

    public int getAlignment (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return alignments[index];
    }

    public void setFrontField (int index, String value) {
        if (rawFields != null) {
            unpackFields ();
        }
        String oldValue = frontFields[index];
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        frontFields[index] = AppUtils.getStrings ().normalize (value);
        if (frontFields[index] != null) {
            frontFields[index] = frontFields[index].replace ("\t", " ");
        }
        notesDirty = true;
    }

    /**
     * True while any column is marked as dirty or pending, which is the same test save uses to
     * decide whether it has anything to write.
     */
    public boolean hasChanges () {
        return sideTextDirty || notesDirty || numericBlobDirty || rawSideTextPending || rawNotesPending || numericBlobPending;
    }

    public void setOffset (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (offsets[index] == value) {
            return;
        }
        offsets[index] = value;
        numericBlobDirty = true;
    }

    /**
     * The cast keeps 16 signed bits, so 40000 becomes -25536. The array is not stored in any
     * column.
     */
    public void setShort (int index, int value) {
        shorts[index] = (short) value;
    }

    /**
     * Returns the slot's live list, so changing it directly bypasses the dirty flag. An empty slot
     * gets the shared emptyList instead.
     */
    public ArrayList getTags (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (emptyList == null) {
            emptyList = new ArrayList ();
        }
        return tagLists[index] != null ? tagLists[index] : emptyList;
    }

    public void setBackMediaRef (int index, MediaRef value) {
        if (rawFields != null) {
            unpackFields ();
        }
        backMediaRefs[index] = value;
        notesDirty = true;
    }

    public void setBackField (int index, String value) {
        if (rawFields != null) {
            unpackFields ();
        }
        String oldValue = backFields[index];
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        backFields[index] = AppUtils.getStrings ().normalize (value);
        if (backFields[index] != null) {
            backFields[index] = backFields[index].replace ("\t", " ");
        }
        notesDirty = true;
    }

    public int getFactor () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return factor;
    }

    /**
     * The level shares a nibble with the +3 for learned, so only levels 0-2 read back as set.
     * Level 4 not learned, for example, reloads as level 1 learned.
     */
    public void setLevel (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (levels[index] == value) {
            return;
        }
        levels[index] = value;
        numericBlobDirty = true;
    }

    public boolean isReversed () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return reversed;
    }

    /**
     * Caps at 12, within its nibble; lower values are not checked.
     */
    public void setWidth (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (value > 12) {
            value = 12;
        }
        if (widths[index] == value) {
            return;
        }
        widths[index] = value;
        numericBlobDirty = true;
    }

    public boolean isSuspended () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return suspended;
    }

    /**
     * Unpacks SideText first, then marks it dirty so save writes the joined entries. The index
     * must be 0-8.
     */
    public void setSideTextAt (int index, String value) {
        if (rawSideText != null) {
            unpackSideText ();
        }
        String oldValue = sideTexts[index];
        String test1 = oldValue == null ? "" : oldValue;
        String test2 = value == null ? "" : value;
        if (test1.equals (test2)) {
            return;
        }
        sideTexts[index] = AppUtils.getStrings ().normalize (value);
        if (sideTexts[index] != null) {
            sideTexts[index] = sideTexts[index].replace ("\t", " ");
        }
        sideTextDirty = true;
    }

    public int getDue () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return due;
    }

    /**
     * Shares bytes 80-83 with getRecordId, and reads back only from blobs of 88 bytes or more.
     */
    public void setTimesSeen (int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (timesSeen == value) {
            return;
        }
        timesSeen = value;
        numericBlobDirty = true;
    }

    public int getCount (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return counts[index];
    }

    public void setRandomOrder (boolean value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        if (randomOrder == value) {
            return;
        }
        randomOrder = value;
        numericBlobDirty = true;
    }

    /**
     * Deletes the row by CardID; the object keeps its state and its id.
     */
    public void delete () {
        AppDatabase db = AppDatabase.getInstance ();
        db.execute ("delete from Card where CardID = ?", cardId);
    }

    public int getShort (int index) {
        return shorts[index];
    }

    public double getRatio (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return ratios[index];
    }

    public MediaRef getBackMediaRef (int index) {
        if (rawFields != null) {
            unpackFields ();
        }
        return backMediaRefs[index];
    }

    public boolean isLearned (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return learnedFlags[index];
    }

    public String getBackField (int index) {
        if (rawFields != null) {
            unpackFields ();
        }
        return backFields[index];
    }

    public String getFrontMedia () {
        if (rawFields != null) {
            unpackFields ();
        }
        return frontMedia;
    }

    public int getLevel (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return levels[index];
    }

    public String getBackMedia () {
        if (rawFields != null) {
            unpackFields ();
        }
        return backMedia;
    }

    public int getWidth (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return widths[index];
    }

    public boolean isFlagged () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return flagged;
    }

    /**
     * Unpacks SideText first if it is still raw; returns null for an empty or missing entry.
     */
    public String getSideTextAt (int index) {
        if (rawSideText != null) {
            unpackSideText ();
        }
        return sideTexts[index];
    }

    public int getCardId () {
        return cardId;
    }

    public int getDuration (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return durations[index];
    }

    public double getScore (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return scores[index];
    }

    public int getTimesSeen () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return timesSeen;
    }

    public String getExtraField (int index) {
        if (rawFields != null) {
            unpackFields ();
        }
        return extraFields[index];
    }

    /** The card's notes (the title text). */
    public String getNote () {
        return getTitle ();
    }

    /**
     * The score line of a side: percent correct with correct and answered counts, the streak, and
     * the day last studied when there is one.
     */
    public static String formatStats (int views, int correct, int wrong, double lastStudied, int streak, app.card.Deck2 deck) {
        int answered = correct + wrong;
        // The percent uses integer division: 7 correct and 3 wrong give "70% (7/10)", and views 5
        // with streak 2 complete the line as "5×  streak 2". With no answers the percent is 0.
        String text = String.format (Locale.US, "%d%% (%d/%d)  %d×  streak %d", answered == 0 ? 0 : correct * 100 / answered,
                correct, answered, views, streak);
        // lastStudied is in seconds; it is turned into milliseconds for Date and shown in the
        // default locale's short date format.
        if (lastStudied != 0) {
            text += "  " + java.text.DateFormat.getDateInstance (java.text.DateFormat.SHORT).format (new java.util.Date ((long) (lastStudied * 1000)));
        }
        return text;
    }

    // Per-side study state as the card item reads it: status is the level, the total and correct
    // counts are the count and offset words, the interval is the duration word (hours), the streak
    // and the grade are the width and alignment nibbles, and the last and next view dates are the
    // score and ratio values.

    public int getStatus (int index) {
        return getLevel (index);
    }

    public void setStatus (int index, int value) {
        setLevel (index, value);
    }

    public int getStudyCount (int index) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return studyCounts[index];
    }

    public void setStudyCount (int index, int value) {
        if (rawBlob != null) {
            unpackBlob ();
        }
        // Clamped to 0-65535 to fit two bytes. The blob is always marked dirty, even when the
        // value is unchanged.
        studyCounts[index] = Math.max (0, Math.min (0xFFFF, value));
        numericBlobDirty = true;
    }

    public int getTotalCount (int index) {
        return getCount (index);
    }

    public void setTotalCount (int index, int value) {
        // Clamped to the 16 bits its blob word holds.
        setCount (index, Math.max (0, Math.min (0xFFFF, value)));
    }

    public int getCorrectCount (int index) {
        return getOffset (index);
    }

    public void setCorrectCount (int index, int value) {
        setOffset (index, Math.max (0, Math.min (0xFFFF, value)));
    }

    public int getIntervalHours (int index) {
        return getDuration (index);
    }

    public void setIntervalHours (int index, int value) {
        // Clamped to 0-65535 here, after which setDuration caps at 64800, so 70000 is stored as
        // 64800.
        setDuration (index, Math.max (0, Math.min (0xFFFF, value)));
    }

    public int getStreak (int index) {
        return getWidth (index);
    }

    public void setStreak (int index, int value) {
        // Clamped to 0-15 here, after which setWidth caps at 12.
        setWidth (index, Math.max (0, Math.min (15, value)));
    }

    public int getGrade (int index) {
        return getAlignment (index);
    }

    public void setGrade (int index, int value) {
        // Clamped to 0-15 to fit the alignment nibble, which setAlignment does not check.
        setAlignment (index, Math.max (0, Math.min (15, value)));
    }

    public double getLastViewDate (int index) {
        return getScore (index);
    }

    public void setLastViewDate (int index, double value) {
        setScore (index, value);
    }

    public double getNextViewDate (int index) {
        return getRatio (index);
    }

    public void setNextViewDate (int index, double value) {
        setRatio (index, value);
    }

    // Media: the front fields are the picture names and the back fields the sound names of the
    // five sides; the P and S media refs go with them.

    public String getImageName (int index) {
        return getFrontField (index);
    }

    public void setImageName (int index, String value) {
        setFrontField (index, value);
    }

    public String getSoundName (int index) {
        return getBackField (index);
    }

    public void setSoundName (int index, String value) {
        setBackField (index, value);
    }

    public MediaRef getImageRef (int index) {
        return getFrontMediaRef (index);
    }

    public void setImageRef (int index, MediaRef value) {
        setFrontMediaRef (index, value);
    }

    public MediaRef getSoundRef (int index) {
        return getBackMediaRef (index);
    }

    public void setSoundRef (int index, MediaRef value) {
        setBackMediaRef (index, value);
    }

    /** Media file names are numbered by card. */
    public int getMediaNumber () {
        return cardId;
    }

    public ArrayList getCategoryIds (int index) {
        return getTags (index);
    }

    public void addCategory (int index, int categoryId) {
        addTag (index, categoryId);
    }

    public void removeCategory (int index, int categoryId) {
        removeTag (index, categoryId);
    }

    public void clearCategories (int index) {
        clearTags (index);
    }

    public byte [] getBlob () {
        return toBlob ();
    }

    /** The SideText column (the notes are the title). */
    public String getSortText () {
        return getSideText ();
    }

    public void setSortText (String value) {
        setSideText (value);
    }

    /** The SideText column as stored. */
    public String getCombinedSideText () {
        return getSideText ();
    }

    /** The Media_Notes column as stored. */
    public String getMediaNotes () {
        return getFieldsText ();
    }

    /** The latest view of any side, as a stored date number. */
    public int getModifiedDate () {
        // Starts at zero, so a card that was never viewed, or that has only negative dates, gives
        // the converter's stored form of zero.
        double latest = 0;
        for (int i = 0; i < 4; i ++) {
            latest = Math.max (latest, getLastViewDate (i));
        }
        return AppUtils.getConverter ().toStored (latest);
    }

    /** The record id kept in bytes 80-83 of the blob. */
    public int getRecordId () {
        return getTimesSeen ();
    }

    public boolean isHidden () {
        if (rawBlob != null) {
            unpackBlob ();
        }
        return hidden;
    }

    /** Marks the media and notes text for saving. */
    public void setDirty (boolean value) {
        // Sets only the Media_Notes flag, so false clears it without touching the other flags.
        notesDirty = value;
    }

    /** The card's place in its deck's order, kept as the due word. */
    public void setOrderIndex (int value) {
        // Goes through setDue, so the change is pending and save does not stamp factor.
        setDue (value);
    }

    public boolean isGroup1Changed () {
        // The reversed bit, which save sets when a text column was edited.
        return isReversed ();
    }

    public void setGroup1Changed (boolean value) {
        setReversed (value);
    }

    public boolean isGroup2Changed () {
        // The suspended bit, which save sets when numeric fields were edited.
        return isSuspended ();
    }

    public void setGroup2Changed (boolean value) {
        setSuspended (value);
    }

    /**
     * One media reference stored as five space-separated tokens: slot, path, start, end and
     * volume.
     */
    public static class MediaRef {

        public int slot;
        public String path;
        public int start;
        public int end;
        public int volume;

        /**
         * Returns null for null input or fewer than five tokens. An empty path token, which format
         * writes for a null path, becomes null, and an end of 0 means the end equals the start.
         * There is no escaping, so path is exactly the second token.
         */
        public static MediaRef parse (String str) {
            String [] parts = str == null ? null : str.split (" ");
            if (parts == null || parts.length < 5) {
                return null;
            }
            MediaRef mediaRef = new MediaRef();
            mediaRef.slot = AppUtils.getStrings ().parseInt (parts[0]);
            mediaRef.path = parts[1];
            if (mediaRef.path.length() == 0) {
                mediaRef.path = null;
            }
            mediaRef.start = AppUtils.getStrings ().parseInt (parts[2]);
            mediaRef.end = AppUtils.getStrings ().parseInt (parts[3]);
            if (mediaRef.end == 0) {
                mediaRef.end = mediaRef.start;
            }
            mediaRef.volume = AppUtils.getStrings ().parseInt (parts[4]);
            return mediaRef;
        }

        public String format () {
            // Writes end as 0 when it equals start, the form parse reads back. Example: start 10
            // and end 10 give "slot path 10 0 volume".
            return String.format (Locale.US, "%d %s %d %d %d",
                    slot, path == null ? "" : path,
                    start, end != start ? end : 0,
                    volume);
        }
    }
}
