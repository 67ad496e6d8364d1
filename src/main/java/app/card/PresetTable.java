/*
 * Holds card layout presets as a grid of 11 presets, each with 2 sections of 5 rows of 8 cells,
 * and converts them to and from a text grammar. In that grammar sections are joined by "||", rows
 * by "|" and cells by ",", and a cell reads as a letter and digit followed by optional size, limit
 * and flags. Preset 0 is filled from layoutPairs, and other presets are copied from it or read
 * through load. load picks the backslash format (parseTilde, parseEscaped) or the pipe format
 * (parseNames, parseGrid), and serialize and getFullSpec write the pipe format back. compute turns
 * one row into parallel lists of HTML pieces, sizes, fonts, effects and colours by calling
 * applyEntry for text cells 1 to 5, sharing maxIndex and maxSize with it, then fills a Summary.
 * Accessors take the preset index from 0 but section, row and cell numbers from 1.
 */
package app.card;

import java.util.ArrayList;
import java.util.Locale;

import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;
import app.util.ColorValue;
import app.model.Summary;

public class PresetTable {
    private static final AppUtils appUtils = AppUtils.getInstance();
    private static final AppSettings appSettings = AppSettings.getInstance();

    /**
     * Index (kind minus 1) of the text field with the largest absolute cell size seen in the
     * current compute call; applyEntry raises it and compute reports it.
     */
    int maxIndex;
    /**
     * Largest absolute cell size seen so far in the current compute call; compute resets it to 0
     * before laying out a row.
     */
    float maxSize;

    /**
     * Eleven presets; index 0 holds the layoutPairs defaults, and loaded and serialized presets
     * start at index 1.
     */
    Group[] groups = new Group[11];
    /**
     * Preset names indexed like groups; getName and setName need the index to exist already, so
     * the constructor adds six or eleven names.
     */
    ArrayList names;
    /**
     * Number of presets, counting from 1, that serialize writes; the constructor sets 0 or 2, and
     * parseNames raises it only when it reads more than two presets.
     */
    int count;

    /**
     * Set by the cell, row and name setters when they store a value; cleared by the constructor
     * and by setDirty(false).
     */
    private boolean dirty;

    /**
     * Every Group, Section, Row and Cell is allocated up front so the accessors never meet a null;
     * preset 0 then gets the layoutPairs defaults, which are copied into the starting custom
     * presets.
     */
    public PresetTable(boolean isFirstPreset) {
        int a;
        for (a = 0; a < groups.length; a++) {
            groups[a] = new Group();
            for (int b = 0; b < groups[a].sections.length; b++) {
                groups[a].sections[b] = new Section();
                for (int c = 0; c < groups[a].sections[b].rows.length; c++) {
                    groups[a].sections[b].rows[c] = new Row();
                    for (int d = 0; d < groups[a].sections[b].rows[c].cells.length; d++) {
                        groups[a].sections[b].rows[c].cells[d] = new Cell();
                    }
                }
            }
        }

        names = new ArrayList();
        resetSpec(0);
        // The first-preset table names six presets and copies the defaults into all five customs;
        // otherwise eleven names exist, but only presets 1 and 2 get the defaults, and count 2
        // makes serialize write just those two.
        if (isFirstPreset) {
            count = 0;
            names.add("Standard");
            names.add("Custom 1");
            names.add("Custom 2");
            names.add("Custom 3");
            names.add("Custom 4");
            names.add("Custom 5");
            copyPreset(0, 1);
            copyPreset(0, 2);
            copyPreset(0, 3);
            copyPreset(0, 4);
            copyPreset(0, 5);
        } else {
            count = 2;
            names.add("Standard");
            names.add("Custom 1");
            names.add("Custom 2");
            copyPreset(0, 1);
            copyPreset(0, 2);
            names.add("Custom 3");
            names.add("Custom 4");
            names.add("Custom 5");
            names.add("Custom 6");
            names.add("Custom 7");
            names.add("Custom 8");
            names.add("Custom 9");
            names.add("Custom 10");
        }

        // The setters used above mark the table dirty, but building defaults is not a user change,
        // so the flag is dropped here.
        dirty = false;
    }

    /**
     * Mode 0 gives the raw cell text that parseGrid reads, mode 1 a translated short label without
     * numbers, and mode 2 a long label with numbers set off by three spaces. Example: kind 1, size
     * 1.0, limit 30, flags 0 in mode 0 gives "T1 1 30".
     */
    private String buildLabel(int presetIdx, int sectionIdx, int rowIdx, int cellIdx, int mode) {
        String result;
        if (mode != 2)
            result = formatLabel(cellIdx, getKind(presetIdx, sectionIdx, rowIdx, cellIdx), mode == 0);
        else
            result = plainLabel(cellIdx, getKind(presetIdx, sectionIdx, rowIdx, cellIdx));
        // An empty cell (kind 0) stays empty, so in mode 0 buildRow writes nothing between its
        // commas.
        if (result.length() == 0)
            return result;
        if (mode != 1) {
            // Cell 8 only stores a text number, so its size and limit are never written.
            if (cellIdx != 8) {
                String sizeStr = formatValue(getSize(presetIdx, sectionIdx, rowIdx, cellIdx));
                int limit = getLimit(presetIdx, sectionIdx, rowIdx, cellIdx);
                int flags = getFlags(presetIdx, sectionIdx, rowIdx, cellIdx);
                // Size is written whenever limit or flags follow, because the reader takes the
                // values by position; limit is written when it differs from 10 or flags follow.
                if (!sizeStr.equals("1") || limit != 10 || flags != 0)
                    result = result + String.format(Locale.US, mode == 0 ? " %s" : "   %s", sizeStr);
                if (limit != 10 || flags != 0)
                    result = result + String.format(Locale.US, mode == 0 ? " %d" : "   %d", limit);
                if (flags != 0 && mode == 0)
                    result = result + String.format(Locale.US, " %d", flags);
            }
            return result;
        }
        return result;
    }

    /**
     * Cells 1 to 5 and 8 are text slots, 6 is picture and 7 is sound, and cell numbers above 8
     * give an empty string. Example: cell 6 with value 2 gives "Picture 2", and cell 3 with value
     * 4 gives "Text 4".
     */
    public static String plainLabel(int cellIdx, int val) {
        if (val == 0)
            return "";
        if (cellIdx > 5 && cellIdx != 8)
            return cellIdx == 6 ? String.format(Locale.US, "Picture %d", val) : (cellIdx == 7 ? String.format(Locale.US, "Sound %d", val) : "");
        return String.format(Locale.US, "Text %d", val);
    }

    /**
     * Follows the same slot rules as plainLabel, but with one-letter prefixes. raw keeps the
     * literal T, P or S that parseGrid expects, while the display form passes the pattern through
     * translation. Example: cell 7 with value 3 and raw set gives "S3".
     */
    private static String formatLabel(int cellIdx, int val, boolean raw) {
        if (val == 0)
            return "";
        if (cellIdx > 5 && cellIdx != 8)
            return cellIdx == 6 ? String.format(raw ? "P%d" : appUtils.translate("P%d"), val) : (cellIdx == 7 ? String.format(raw ? "S%d" : appUtils.translate("S%d"), val) : "");
        return String.format(raw ? "T%d" : appUtils.translate("T%d"), val);
    }

    /**
     * Reads "name:spec" pieces joined by "|||", storing piece n into preset n+1 so that preset 0
     * keeps the defaults. A string with no "|||" is taken as one unnamed spec for preset 1, using
     * only the text before any colon. The first malformed piece stops reading, leaving earlier
     * presets applied and count unchanged. A piece is malformed when it lacks exactly one colon or
     * its name is empty or over 50 characters.
     */
    private void parseNames(String preset) {
        String[] pieces = preset.split("\\|\\|\\|", -1);

        for (int a = 0; a < pieces.length; a++) {
            String[] subpieces = pieces[a].split(":", -1);
            if (pieces.length > 1 && subpieces.length != 2)
                return;
            if (pieces.length == 1) {
                parseSpec(a + 1, subpieces[0]);
                continue;
            }
            String name = subpieces[0];
            String spec = subpieces[1];
            if (name.length() == 0 || name.length() > 50)
                return;
            int groupIdx = a + 1;
            setName(groupIdx, name);
            parseSpec(groupIdx, spec);
        }
        // count follows the piece count only above two, so one or two pieces keep the existing
        // count. Example: "A:s1|||B:s2|||C:s3" sets presets 1 to 3 and count 3.
        if (pieces.length > 2) {
            count = pieces.length;
        }
    }

    /**
     * Reads exactly two "name:spec" pieces joined by "~" into presets 1 and 2; any other piece
     * count changes nothing. A piece without exactly one colon stops reading with earlier pieces
     * applied, and a bad name length stops before that piece's spec is read.
     */
    private void parseTilde(String preset) {
        String[] pieces = preset.split("~", -1);
        if (pieces.length != 2)
            return;

        for (int a = 1; a <= 2; a++) {
            String[] subpieces = pieces[a - 1].split(":", -1);
            if (subpieces.length != 2)
                return;
            String name = subpieces[0];
            if (name.length() == 0 || name.length() > 50)
                break;
            setName(a, name);
            parseSpec(a, subpieces[1]);
        }
    }

    /**
     * Reads up to two sections joined by "||", each of exactly five rows joined by "|", each row
     * holding 7 to 10 comma cells. A count mismatch returns at once: sections and rows read before
     * it keep their new values and the rest keep their old ones. A one-section spec leaves section
     * 2 untouched.
     */
    private void parseGrid(int presetIdx, String spec) {
        if (spec.length() == 0)
            return;

        String[] sectionPieces = spec.split("\\|\\|", -1);
        if (sectionPieces.length > 2)
            return;

        for (int sectionIdx = 1; sectionIdx <= sectionPieces.length; sectionIdx++) {
            String[] rowPieces = sectionPieces[sectionIdx - 1].split("\\|", -1);
            if (rowPieces.length != 5)
                return;

            for (int rowIdx = 1; rowIdx <= 5; ++rowIdx) {
                String[] cellPieces = rowPieces[rowIdx - 1].split(",", -1);
                if (cellPieces.length < 7 || cellPieces.length > 10)
                    return;

                for (int cellIdx = 1; cellIdx <= 7; ++cellIdx) {
                    String[] valuePieces = cellPieces[cellIdx - 1].split(" ", -1);
                    int kind = 0;
                    String head = valuePieces[0];
                    // Only the character after the first is parsed and the leading letter is not
                    // checked, so the cell's position decides whether it is text, picture or
                    // sound. Kinds above 9 in text cells or above 5 in picture and sound cells
                    // become empty.
                    if (head.length() == 2 && (kind = appUtils.parseInt(head.substring(1))) > 0) {
                        if (cellIdx >= 1 && cellIdx <= 5 && kind > 9 || cellIdx >= 6 && cellIdx <= 7 && kind > 5)
                            kind = 0;
                    }

                    // Missing values take the same defaults that buildLabel leaves out when
                    // writing, so a bare "T2" reads back as size 1, limit 10 and flags 0.
                    float size = 1.0f;
                    int limit = 10;
                    int flags = 0;
                    if (valuePieces.length >= 2)
                        size = appUtils.parseFloat(valuePieces[1]);
                    if (valuePieces.length >= 3)
                        limit = appUtils.parseInt(valuePieces[2]);
                    if (valuePieces.length >= 4)
                        flags = appUtils.parseInt(valuePieces[3]);

                    // setCell passes each value through its setter, which replaces out-of-range
                    // sizes and limits.
                    setCell(presetIdx, sectionIdx, rowIdx, cellIdx, kind, size, limit, flags);
                }

                int kind;
                if (cellPieces.length > 7) {
                    String head = cellPieces[7];
                    kind = 0;
                    // The eighth cell names the main text and must start with T; anything else, or
                    // a digit outside 0 to 9, leaves no main text.
                    if (head.length() == 2 && head.startsWith("T")) {
                        kind = appUtils.parseInt(head.substring(1));
                    }

                    if (kind < 0 || kind > 9)
                        kind = 0;
                }
                else {
                    kind = 0;
                }

                // Size 0 is outside the accepted range, so setSize stores 1; limit 0 is kept as
                // is.
                setCell(presetIdx, sectionIdx, rowIdx, 8, kind, 0.0f, 0, 0);

                int weight = 0;
                ColorValue aColor;
                // A missing ninth cell, or a colour that parses to null, gives weight 0, which
                // buildRow treats as no colour.
                if (cellPieces.length > 8 && (aColor = ColorValue.parse(cellPieces[8])) != null)
                    weight = aColor.getValue();

                setWeight(presetIdx, sectionIdx, rowIdx, weight);
            }
        }

    }

    /**
     * Reads the backslash format: exactly two sections split on a backslash, each of exactly three
     * rows of exactly three comma cells, so only rows 1 to 3 of each section change. Each cell may
     * name text T1 to T3 with optional size and limit, picture P1 to P3, or nothing, and the first
     * text found in a row also becomes the row's sound. Example: row "T2,T1,P1" gives cell 1 text
     * 2, cell 2 text 1, picture 1 and sound 2.
     */
    private void parseEscaped(int presetIdx, String spec) {
        if (spec.length() == 0)
            return;

        String[] sectionPieces = spec.split("\\\\", -1);
        if (sectionPieces.length != 2)
            return;

        for (int sectionIdx = 1; sectionIdx <= 2; ++sectionIdx) {
            String[] rowPieces = sectionPieces[sectionIdx - 1].split("\\|", -1);
            if (rowPieces.length != 3)
                return;

            for (int rowIdx = 1; rowIdx <= 3; ++rowIdx) {
                String[] cellPieces = rowPieces[rowIdx - 1].split(",", -1);
                if (cellPieces.length != 3)
                    return;

                // Cells 1, 6 and 7 are cleared first, so a row without text, picture or sound ends
                // empty in those slots; cells 2 and 3 are only overwritten when they hold a text
                // entry.
                setKind(presetIdx, sectionIdx, rowIdx, 1, 0);
                setKind(presetIdx, sectionIdx, rowIdx, 6, 0);
                setKind(presetIdx, sectionIdx, rowIdx, 7, 0);
                int primaryTone = 0;

                for (int cellIdx = 1; cellIdx <= 3; ++cellIdx) {
                    String[] valuePieces = cellPieces[cellIdx - 1].split(" ", -1);
                    int kind = 0;
                    String head = valuePieces[0];
                    if (head.equals("T1"))
                        kind = 1;
                    else if (head.equals("T2"))
                        kind = 2;
                    else if (head.equals("T3"))
                        kind = 3;

                    if (kind >= 1 && kind <= 3) {
                        float size = 1.0f;
                        int limit = 10;
                        if (valuePieces.length >= 2)
                            size = appUtils.parseFloat(valuePieces[1]);
                        if (valuePieces.length >= 3)
                            limit = appUtils.parseInt(valuePieces[2]);

                        // A non-zero primaryTone means an earlier text cell in this row has
                        // already filled the sound slot.
                        if (primaryTone == 0) {
                            primaryTone = kind;
                            setKind(presetIdx, sectionIdx, rowIdx, 7, kind);
                        }

                        setCell(presetIdx, sectionIdx, rowIdx, cellIdx, kind, size, limit, 0);
                    }

                    // Picture names are checked in every cell, so a later P entry in the row
                    // replaces an earlier one.
                    if (head.equals("P1"))
                        setKind(presetIdx, sectionIdx, rowIdx, 6, 1);
                    if (head.equals("P2"))
                        setKind(presetIdx, sectionIdx, rowIdx, 6, 2);
                    if (head.equals("P3"))
                        setKind(presetIdx, sectionIdx, rowIdx, 6, 3);
                }
            }
        }

    }

    /**
     * Built-in specs in the parseGrid grammar: each row has five text slots followed by picture
     * and sound, and "||" starts the second section.
     */
    public static String defaultLayout() {
        return "T1,,,,,P1,S1|T2,T3,,,,P2,S2|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5||" +
                "T2,,,,,P2,S2|T1,T3,,,,P1,S1|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    /**
     * "T1 1.0 30" is text 1 at size 1.0 with limit 30; when laid out, applyEntry follows that text
     * with a spacer of size -30.
     */
    public static String layoutWithDelay() {
        return "T1,,,,,P1,S1|T1 1.0 30,T2,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5||" +
                "T2,,,,,P2,S2|T2 1.0 30,T1,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutShuffled() {
        return "T3,,,,,P3,S3|T1,T2,,,,P1,S1|,,,,,P2,S2|T4,,,,,P4,S4|T5,,,,,P5,S5||" +
                "T2,,,,,P2,S2|T1,,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    /**
     * Appends one text field of the card to the parallel output lists, one entry per size-tagged
     * piece, followed by a spacer entry when limit is positive. Empty kinds, and fields that end
     * up empty, add nothing and leave maxSize alone. The style comes from the active deck when its
     * type is 7, otherwise from the card's deck.
     */
    private void applyEntry(CardItem card, int kind, float size, int limit, int flags,
                            Deck2 session, Deck2 activeDeck,
                            ArrayList<String> outTexts, ArrayList<Integer> outMetrics,
                            ArrayList<Float> outSizes, ArrayList<String> outFonts,
                            ArrayList<Integer> outLevels, ArrayList<String> outColors) {
        if (kind == 0)
            return;

        DeckUtil dkUtil;
        if (activeDeck.getType() == 7)
            dkUtil = activeDeck.getStyle();
        else
            dkUtil = card.getDeck().getStyle();

        String text = card.getField(kind - 1);
        // Strip mode 1 from either the session style or the card's deck style wins over mode 2.
        int stripMode = 0;
        if (session.getStyle().getStripMode() == 1 || card.getDeck().getStyle().getStripMode() == 1)
            stripMode = 1;
        else if (session.getStyle().getStripMode() == 2 || card.getDeck().getStyle().getStripMode() == 2)
            stripMode = 2;

        if (stripMode != 0)
            text = CardItem.stripBracketSegment(text, stripMode, false);

        // Size levels map to scales 1.0, 0.75, 1.25 and 1.75, and any other level to 5.0.
        int level = dkUtil.getSizeLevels()[kind - 1];
        float levelScale;
        if (level == 0)
            levelScale = 1.0f;
        else if (level == 1)
            levelScale = 0.75f;
        else if (level == 2)
            levelScale = 1.25f;
        else if (level == 3)
            levelScale = 1.75f;
        else
            levelScale = 5.0f;

        // On displays that are not large, levels 2 and 3 grow by another quarter; for example,
        // level 3 becomes 1.75 times 1.25 = 2.1875.
        if (!appUtils.isLargeDisplay()) {
            if (level == 2 || level == 3)
                levelScale *= 1.25f;
        }

        String fontId = dkUtil.getFont(kind - 1);
        int effectId = dkUtil.getEffects()[kind - 1];
        // With applyToAllDecks2 set, every field uses the effect of field 1.
        if (appSettings.applyToAllDecks2)
            effectId = dkUtil.getEffects()[0];

        String colorValue = null;
        if (dkUtil.hasColors()) {
            ColorValue cv = dkUtil.getColor(kind - 1);
            // In vocab mode, field 6 takes the colour of field 4.
            if (session.vocabMode && kind == 6)
                cv = dkUtil.getColor(3);
            if (cv != null)
                colorValue = cv.toCss();
        }

        // With flag bit 1 set, the text is still emitted, but with a fully transparent colour.
        boolean invisible = (flags & 1) != 0;
        if (invisible)
            colorValue = "rgba(255, 255, 255, 0)";

        if (session.vocabMode) {
            text = VocabHelper.buildVocabText(card, kind - 1, flags, dkUtil, invisible);
            fontId = VocabHelper.getVocabFont(card, kind - 1);
        }

        // Checked after the vocab rebuild, so a field that is empty for this card adds neither
        // pieces nor the limit spacer.
        if (text == null || text.length() == 0)
            return;

        // SECTION: link tones / tag substitution
        if (!session.vocabMode) {
            if (session.getStyle().getLinks() != null) {
                int linkWhat = session.getStyle().getLink(kind);
                // Flag bit 2 turns off tone colouring for this cell even when the style links a
                // field to it.
                if (linkWhat != 0 && (flags & 2) == 0) {
                    boolean tone23 = DeckStyle.find(session.getStyle().getDeckKey()).getOption(0);
                    text = VocabHelper.applyToneColors(text, card.getField(linkWhat - 1), tone23);
                }
            }
            // The tag field shows the card's cached tag in place of its field text.
            if (session.getStyle().getTagField() == kind && !session.vocabMode)
                text = card.getCachedTag();
        }

        String htmlText = CardItem.convertToHtml(text, card.getDeck());

        ArrayList<String> pieceTexts = new ArrayList<>();
        ArrayList<Float> pieceSizes = new ArrayList<>();
        // splitBySizeTags fills pieceTexts and pieceSizes in step; a piece size of 0 means the
        // piece has no size of its own.
        CardItem.splitBySizeTags(htmlText, pieceTexts, pieceSizes);

        // Cell sizes from 0.1 to 5 are multiplied by the level scale, and the others become
        // negative: -20 gives -220, 30 gives -30, and 1.5 at level 2 on a large display gives
        // 1.875.
        float globalScale;
        if (size < 0.0f)
            globalScale = size - 200.0f;
        else if (size > 5.0f)
            globalScale = -size;
        else
            globalScale = size * levelScale;

        // Only sizes above 5 get this multiplier: 1.0 for level 0, 0.8 for level 1 and 1.2 for any
        // other level. For example, 30 under applyToAllDecks at level 1 gives -30 times 0.8 = -24.
        if ((appSettings.basicMode || appSettings.applyToAllDecks2 || appSettings.applyToAllDecks) && size > 5.0f) {
            float autoMult;
            if (appSettings.basicMode)
                autoMult = appSettings.getPreferences().getDefaultStyle().getSizeLevels()[0] == 0 ? 1.0f : (appSettings.getPreferences().getDefaultStyle().getSizeLevels()[0] == 1 ? 0.8f : 1.2f);
            else if (appSettings.applyToAllDecks2)
                autoMult = card.getDeck().getStyle().getSizeLevels()[0] == 0 ? 1.0f : (card.getDeck().getStyle().getSizeLevels()[0] == 1 ? 0.8f : 1.2f);
            else if (appSettings.applyToAllDecks)
                autoMult = level == 0 ? 1.0f : (level == 1 ? 0.8f : 1.2f);
            else
                autoMult = 1.0f;
            globalScale *= autoMult;
        }

        // Under applyToAllDecks, text fields 1 and 2 of every deck whose display name is not
        // "Intro" switch to the fixed font and grow by a factor of 1.2.
        if (appSettings.applyToAllDecks && kind >= 1 && kind <= 2) {
            String textLang = appUtils.displayName(card.getDeck().getName());
            if (!textLang.equals("Intro")) {
                fontId = "* NotoNaskhArabic-Regular.ttf";
                globalScale *= 1.2f;
            }
        }

        // Piece sizes above 5 are negated like cell sizes, and each piece is scaled by globalScale
        // unless both values are negative, in which case the piece size is kept. Examples: piece 1
        // with global 1.5 gives 1.5, piece 1 with global -30 gives -30, piece 12 with global 1.5
        // gives -18, and piece 12 with global -30 stays -12.
        for (int a4 = 0; a4 < pieceTexts.size(); ++a4) {
            outTexts.add(pieceTexts.get(a4));
            float localSize = pieceSizes.get(a4);
            if (localSize == 0.0f)
                localSize = 1.0f;
            if (appSettings.basicMode && localSize == 11.0f)
                localSize = 1.0f;
            if (localSize > 5.0f)
                localSize = -localSize;
            if (localSize > 0.0f || globalScale > 0.0f)
                localSize *= globalScale;
            // On displays that are not large, negative sizes drop by 3 more in basic mode or while
            // dirtyFlag is off.
            if (appSettings.basicMode && localSize < 0.0f && !appUtils.isLargeDisplay())
                localSize -= 3.0f;
            else if (!appSettings.dirtyFlag && localSize < 0.0f && !appUtils.isLargeDisplay())
                localSize -= 3.0f;
            // outMetrics is optional; when present, it records the field kind of each piece and 0
            // for spacers.
            if (outMetrics != null)
                outMetrics.add(kind);
            outSizes.add(localSize);
            outFonts.add(fontId == null ? "" : fontId);
            outLevels.add(effectId);
            outColors.add(colorValue == null ? "" : colorValue);
        }

        // The spacer carries the limit as a negative size, so limit 30 gives -30; compute later
        // drops a spacer that ends the row.
        if (limit > 0) {
            outTexts.add("&nbsp;");
            if (outMetrics != null)
                outMetrics.add(0);
            outSizes.add((float) (-limit));
            outFonts.add("");
            outLevels.add(0);
            outColors.add("");
        }

        // The largest absolute cell size decides which field compute reports as main text when
        // cell 8 names none; ties keep the earlier field.
        if (Math.abs(size) > maxSize) {
            maxIndex = kind - 1;
            maxSize = Math.abs(size);
        }
    }

    /**
     * Copies cells 1 to 7 and the row weight of every row in both sections; each write goes
     * through a setter, so values are checked again and the table becomes dirty.
     */
    private void copyPreset(int fromIdx, int toIdx) {
        for (int a = 1; a <= 2; a++)
            for (int b = 1; b <= 5; b++) {
                for (int c = 1; c <= 7; c++) {
                    int kind = getKind(fromIdx, a, b, c);
                    float size = getSize(fromIdx, a, b, c);
                    int limit = getLimit(fromIdx, a, b, c);
                    int flags = getFlags(fromIdx, a, b, c);
                    setKind(toIdx, a, b, c, kind);
                    setSize(toIdx, a, b, c, size);
                    setLimit(toIdx, a, b, c, limit);
                    setFlags(toIdx, a, b, c, flags);
                }
                setWeight(toIdx, a, b, getWeight(fromIdx, a, b));
            }
    }

    /**
     * Values strictly between 0 and 5 that are not whole numbers get one decimal, and all others
     * are cut to an integer. Examples: 1.5 gives "1.5", 1.0 gives "1", 30.5 gives "30" and -20
     * gives "-20".
     */
    public static String formatValue(float v) {
        if (v > 0.0 && v < 5.0 && v != 1.0 && v != 2.0 && v != 3.0 && v != 4.0)
            return String.format(Locale.US, "%1.1f", v);

        return String.format(Locale.US, "%d", (int) v);
    }

    /**
     * Single-section specs, which parseGrid applies to section 1 only.
     */
    public static String layoutSimple() {
        return "T1,,,,,P1,S1|T2,,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutSwapped() {
        return "T2,,,,,P2,S2|T1,,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutDelayed() {
        return "T1,,,,,P1,S1|T1 1.0 30,T2,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutDelayedSwapped() {
        return "T2,,,,,P2,S2|T2 1.0 30,T1,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutPairs() {
        return "T1,,,,,P1,S1|T2,,,,,P2,S2|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5||" +
                "T2,,,,,P2,S2|T1,,,,,P1,S1|T3,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutRowsA() {
        return "T1,,,,,P1,S1|T2,T3,,,,P2,S2|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutRowsB() {
        return "T2,,,,,P2,S2|T1,T3,,,,P1,S1|,,,,,P3,S3|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    public static String layoutRowsC() {
        return "T3,,,,,P3,S3|T1,T2,,,,P1,S1|,,,,,P2,S2|T4,,,,,P4,S4|T5,,,,,P5,S5";
    }

    // SECTION: pickSet / mapIndex
    public static PresetTable pickSet(int mode, Deck2 deck) {
        // Modes 3 to 7 share the app-wide layoutSet; all other modes use the deck's own table.
        return (mode < 3 || mode > 7) ? deck.getPresetTable() : appSettings.layoutSet;
    }

    /**
     * Modes 3 to 7 map to presets 1 to 5, modes above 7 drop by 5 (so 8 gives 3), and modes 2 and
     * below are returned unchanged.
     */
    public static int mapIndex(int mode) {
        if (mode >= 3 && mode <= 7)
            return mode - 2;
        if (mode > 2)
            return mode - 5;
        else
            return mode;
    }

    public String getName(int preset) {
        return (String) names.get(preset);
    }

    public int getLimit(int a, int b, int c, int d) {
        return groups[a].sections[b - 1].rows[c - 1].cells[d - 1].limit;
    }

    /**
     * Both sections of a preset in the parseGrid grammar, joined by "||" so that parseSpec can
     * read the string back.
     */
    public String getFullSpec(int preset) {
        String result = "";
        for (int a = 1; a <= 2; a++) {
            result = result + buildSpec(preset, a);
            if (a < 2)
                result = result + "||";
        }
        return result;
    }

    public float getSize(int a, int b, int c, int d) {
        return groups[a].sections[b - 1].rows[c - 1].cells[d - 1].size;
    }

    /**
     * The row weight holds a colour value, which buildRow writes as the ninth row cell and
     * parseGrid reads back.
     */
    public void setWeight(int a, int b, int c, int weight) {
        groups[a].sections[b - 1].rows[c - 1].weight = weight;
        dirty = true;
    }

    /**
     * Out-of-range kinds become 0 (empty). Text cells 1 to 5 and cell 8 accept 1 to 9, and picture
     * and sound cells 6 and 7 accept 1 to 5; for example, kind 7 in cell 6 is stored as 0.
     */
    public void setKind(int a, int b, int c, int d, int kind) {
        if (kind <= 0)
            kind = 0;
        else if (d >= 1 && d <= 5 && kind > 9)
            kind = 0;
        else if (d >= 6 && d <= 7 && kind > 5)
            kind = 0;
        else if (d == 8 && kind > 9)
            kind = 0;

        groups[a].sections[b - 1].rows[c - 1].cells[d - 1].kind = kind;
        dirty = true;
    }

    public void setCell(int a, int b, int c, int d, int kind, float size, int limit, int flags) {
        setKind(a, b, c, d, kind);
        setSize(a, b, c, d, size);
        setLimit(a, b, c, d, limit);
        setFlags(a, b, c, d, flags);
    }

    /**
     * Null or empty input leaves the table as it is; a backslash anywhere selects the tilde
     * format, and otherwise the pipe format is read.
     */
    public void load(String preset) {
        if (preset == null || preset.length() == 0) return;
        if (preset.indexOf("\\") != -1) {
            parseTilde(preset);
        } else {
            parseNames(preset);
        }
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    // SECTION: Flag set/clear and generic setters
    public void setFlag(int a, int b, int c, int d, boolean value) {
        int flags = groups[a].sections[b - 1].rows[c - 1].cells[d - 1].flags;
        // Both setFlag and clearFlag rewrite the whole flags value through setFlags, which marks
        // the table dirty.
        setFlags(a, b, c, d, appUtils.setBit(flags, value ? 1 : 0, 1));
    }

    public void clearFlag(int a, int b, int c, int d, boolean value) {
        int flags = groups[a].sections[b - 1].rows[c - 1].cells[d - 1].flags;
        setFlags(a, b, c, d, appUtils.setBit(flags, value ? 1 : 0, 0));
    }

    public void setFlags(int a, int b, int c, int d, int value) {
        groups[a].sections[b - 1].rows[c - 1].cells[d - 1].flags = value;
        dirty = true;
    }

    /**
     * Unlike the cell setters, this does not touch the dirty flag.
     */
    public void setCount(int value) {
        count = value;
    }

    /**
     * Names that are empty or over 50 characters are ignored, an unchanged name does not mark the
     * table dirty, and the index must already exist in names.
     */
    public void setName(int a, String name) {
        if (name == null || name.length() == 0 || name.length() > 50)
            return;
        if (name.equals(getName(a)))
            return;
        names.set(a, name);
        dirty = true;
    }

    /**
     * Restores both sections of preset a to the layoutPairs defaults; the spec is read in full, so
     * cell 8 and the row colours are reset to 0 as well.
     */
    public void resetSpec(int a) {
        parseSpec(a, layoutPairs());
    }

    /**
     * Non-zero limits must be 6 to 200 in magnitude, or they become 10; 0 is kept. Examples: 3
     * gives 10, 30 and -30 are kept, and 250 gives 10.
     */
    public void setLimit(int a, int b, int c, int d, int value) {
        if (value != 0 && (Math.abs(value) <= 5 || Math.abs(value) > 200))
            value = 10;
        groups[a].sections[b - 1].rows[c - 1].cells[d - 1].limit = value;
        dirty = true;
    }

    /**
     * A backslash selects the three-by-three parseEscaped format; otherwise parseGrid reads the
     * spec.
     */
    public void parseSpec(int preset, String spec) {
        if (spec == null)
            return;

        if (spec.indexOf("\\") != -1) {
            parseEscaped(preset, spec);
        } else {
            parseGrid(preset, spec);
        }
    }

    public void setSize(int a, int b, int c, int d, float size) {
        // Accepted sizes run from -200 to -5 and from 0.1 to 200, and anything else becomes 1.
        // Examples: 0 and -3 give 1, while 0.5 and -20 are kept.
        if (size < -200.0f || (size > -5.0f && size < 0.1) || size > 200.0f)
            size = 1.0f;
        groups[a].sections[b - 1].rows[c - 1].cells[d - 1].size = size;
        dirty = true;
    }

    /**
     * In vocab mode, a row counts when cell 1 names any text. Otherwise it counts when a text cell
     * names a field the card has, or the picture cell a picture it has. The sound cell also counts
     * when it names a sound the card has, or a field of type 99 with content.
     */
    public boolean hasContent(CardItem card, int layoutId, int pageIdx, int rowIdx) {
        Section page = groups[layoutId].sections[pageIdx - 1];
        Row row = page.rows[rowIdx - 1];
        if (card.getDeck().vocabMode) {
            return row.cells[0].kind != 0;
        }
        for (int cellIdx = 1; cellIdx <= 5; ++cellIdx) {
            int kind = row.cells[cellIdx - 1].kind;
            if (kind >= 1 && kind <= 9 && card.getField(kind - 1) != null)
                return true;
        }

        int kind = row.cells[5].kind;
        if (kind >= 1 && kind <= 5 && card.getPicture(kind - 1) != null)
            return true;

        kind = row.cells[6].kind;
        return (kind >= 1 && kind <= 5) && (card.getSound(kind - 1) != null ||
                (card.getDeck().getStyle().getFieldTypes()[kind - 1] == 99 && card.getField(kind - 1) != null));
    }

    /**
     * Cells 1 to 5 return to empty with size 1, limit 10 and flags 0; cells 6 to 8 only lose their
     * kind, and the row weight is kept.
     */
    public void resetPage(int a, int b) {
        for (int c = 1; c <= 5; c++) {
            for (int d = 1; d <= 5; d++) {
                setCell(a, b, c, d, 0, 1.0f, 10, 0);
            }

            setKind(a, b, c, 6, 0);
            setKind(a, b, c, 7, 0);
            setKind(a, b, c, 8, 0);
        }
    }

    /**
     * Scans rows 5 down to 2 and returns the first one with content; row 1 is returned whether or
     * not it has any.
     */
    public int findLastUsed(CardItem card, int layoutId, int plane) {
        int row = 5;
        while (row > 1) {
            if (hasContent(card, layoutId, plane, row))
                return row;
            row--;
        }

        return 1;
    }

    public int getWeight(int a, int b, int c) {
        return groups[a].sections[b - 1].rows[c - 1].weight;
    }

    /** A new table with the built-in layouts. */
    public static PresetTable create() {
        return new PresetTable(false);
    }

    public static PresetTable forMode(int mode, Deck2 deck) {
        return pickSet(mode, deck);
    }

    public static int layoutFor(int mode) {
        return mapIndex(mode);
    }

    /** The row weight, which is stored as a colour value. */
    public int getColor(int a, int b, int c) {
        return getWeight(a, b, c);
    }

    public void setLayoutCount(int count) {
        setCount(count);
    }

    /** The stored text of layout n. */
    public String getLayoutString(int n) {
        return getFullSpec(n);
    }

    public int getLayoutCount() {
        return getCount();
    }

    public String getSpec(int a, int b) {
        return buildSpec(a, b);
    }

    public int getValue(int a, int b, int c, int d) {
        return getKind(a, b, c, d);
    }

    public void setValue(int a, int b, int c, int d, int kind) {
        setKind(a, b, c, d, kind);
    }

    public void setIntValue(int a, int b, int c, int d, int kind) {
        setKind(a, b, c, d, kind);
    }

    public void setFloatValue(int a, int b, int c, int d, float size) {
        setSize(a, b, c, d, size);
    }

    public static PresetTable forDeck(int mode, Deck2 deck) {
        return pickSet(mode, deck);
    }

    public static int getMode(int mode) {
        return mapIndex(mode);
    }

    public int getSideNumber(int a, int b, int c, int d) {
        return getKind(a, b, c, d);
    }

    public int getKind(int a, int b, int c, int d) {
        return groups[a].sections[b - 1].rows[c - 1].cells[d - 1].kind;
    }

    /**
     * At page level, only section 1 of preset 1 is written. Otherwise presets 1 to count are
     * written as "name:spec" joined by "|||", the form parseNames reads, and count 0 gives an
     * empty string.
     */
    public String serialize(boolean isPageLevel) {
        String serialized;
        if (isPageLevel) {
            return buildSpec(1, 1);
        } else {
            serialized = "";
            for (int a = 1; a <= count; a++) {
                serialized = serialized + String.format(Locale.US, "%s:%s", getName(a), getFullSpec(a));
                if (a != count)
                    serialized = serialized + "|||";
            }
            return serialized;
        }
    }

    /**
     * Mode 0 keeps all seven cells, empty ones included, so that parseGrid can find values by
     * position; other modes list only non-empty labels, separated by ", ". In mode 0 the main-text
     * cell and colour are appended only when one of them is set, giving ",T3," for main text 3
     * without a colour, or two commas then the colour when only a colour is set.
     */
    public String buildRow(int a, int b, int c, int mode) {
        String rowText = "";
        String nonce = "";
        for (int d = 1; d <= 7; d++) {
            String cellText = buildLabel(a, b, c, d, mode);
            if (mode == 0) {
                if (d != 1)
                    rowText = rowText + ",";
                rowText = rowText + cellText;
            } else if (cellText.length() != 0) {
                if (rowText.length() != 0)
                    rowText = rowText + ", ";
                rowText = rowText + cellText;
            }
        }

        if (mode == 0) {
            int kind = getKind(a, b, c, 8);
            int weight = getWeight(a, b, c);
            if (kind != 0 || weight != 0) {
                String kindStr = kind == 0 ? "" : String.format(Locale.US, "T%d", kind);
                String weightStr = weight == 0 ? nonce : new ColorValue(weight).encode();
                rowText = String.format(Locale.US, "%s,%s,%s", rowText, kindStr, weightStr);
            }
        }

        return rowText;
    }

    public String buildCellText(int a, int b, int c, int d) {
        return buildLabel(a, b, c, d, 2);
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isFlagTwoSet(int a, int b, int c, int d) {
        return (groups[a].sections[b - 1].rows[c - 1].cells[d - 1].flags & 2) != 0;
    }

    public boolean isFlagOneSet(int a, int b, int c, int d) {
        return (groups[a].sections[b - 1].rows[c - 1].cells[d - 1].flags & 1) != 0;
    }

    public int getFlags(int a, int b, int c, int d) {
        return groups[a].sections[b - 1].rows[c - 1].cells[d - 1].flags;
    }

    /**
     * Writes the five rows of one section in mode 0, joined by "|", the row form that parseGrid
     * splits on.
     */
    public String buildSpec(int a, int b) {
        String result = "";
        for (int c = 1; c <= 5; c++) {
            result = result + buildRow(a, b, c, 0);
            if (c < 5)
                result = result + "|";
        }
        return result;
    }

    /**
     * Clears the outputs and summary, then lays out text cells 1 to 5 in order through applyEntry;
     * the lists stay index-aligned, and outMetrics may be null. maxIndex and maxSize are reset
     * here because applyEntry only ever raises them.
     */
    public void compute(CardItem card, int presetIdx, int sectionIdx, int rowIdx,
                        Deck2 session, Deck2 activeDeck,
                        ArrayList outTexts, ArrayList outMetrics,
                        ArrayList outSizes, ArrayList outFonts,
                        ArrayList outLevels, ArrayList outColors,
                        Summary summary) {
        outTexts.clear();
        if (outMetrics != null)
            outMetrics.clear();
        outSizes.clear();
        outFonts.clear();
        outLevels.clear();
        outColors.clear();
        summary.picture = 0;
        summary.pictureSize = 0.0f;
        summary.sound = 0;
        summary.mainText = 0;
        maxIndex = 0;
        maxSize = 0.0f;
        Row layoutRow = groups[presetIdx].sections[sectionIdx - 1].rows[rowIdx - 1];
        Cell cellA = layoutRow.cells[0];
        applyEntry(card, cellA.kind, cellA.size, cellA.limit, cellA.flags, session, activeDeck,
                outTexts, outMetrics, outSizes, outFonts, outLevels, outColors);
        cellA = layoutRow.cells[1];
        applyEntry(card, cellA.kind, cellA.size, cellA.limit, cellA.flags, session, activeDeck,
                outTexts, outMetrics, outSizes, outFonts, outLevels, outColors);
        cellA = layoutRow.cells[2];
        applyEntry(card, cellA.kind, cellA.size, cellA.limit, cellA.flags, session, activeDeck,
                outTexts, outMetrics, outSizes, outFonts, outLevels, outColors);
        cellA = layoutRow.cells[3];
        applyEntry(card, cellA.kind, cellA.size, cellA.limit, cellA.flags, session, activeDeck,
                outTexts, outMetrics, outSizes, outFonts, outLevels, outColors);
        cellA = layoutRow.cells[4];
        applyEntry(card, cellA.kind, cellA.size, cellA.limit, cellA.flags, session, activeDeck,
                outTexts, outMetrics, outSizes, outFonts, outLevels, outColors);
        // In vocab sub-mode 2, when cell 5 shows field 5, field 6 is added too, using cell 4's
        // size, limit and flags.
        if (session.vocabMode && session.getSubMode() == 2 && layoutRow.cells[4].kind == 5) {
            cellA = layoutRow.cells[3];
            applyEntry(card, 6, cellA.size, cellA.limit, cellA.flags, session, activeDeck,
                    outTexts, outMetrics, outSizes, outFonts, outLevels, outColors);
        }
        // A spacer only matters between entries, so one that ends the row is removed from every
        // list at the same index.
        int lastIdx = outTexts.size() - 1;
        if (outTexts.size() != 0 && ((String) outTexts.get(lastIdx)).equals("&nbsp;")) {
            outTexts.remove(lastIdx);
            if (outMetrics != null)
                outMetrics.remove(lastIdx);
            outSizes.remove(lastIdx);
            outFonts.remove(lastIdx);
            outLevels.remove(lastIdx);
            outColors.remove(lastIdx);
        }
        // At most 15 entries are kept; extra entries are dropped from the end so the lists stay
        // aligned.
        while (outTexts.size() > 15) {
            lastIdx = outTexts.size() - 1;
            outTexts.remove(lastIdx);
            if (outMetrics != null)
                outMetrics.remove(lastIdx);
            outSizes.remove(lastIdx);
            outFonts.remove(lastIdx);
            outLevels.remove(lastIdx);
            outColors.remove(lastIdx);
        }
        cellA = layoutRow.cells[5];
        // The picture is reported only when the card has that picture, while the sound is reported
        // from its kind alone.
        if (cellA.kind >= 1 && cellA.kind <= 5 && card.getPicture(cellA.kind - 1) != null) {
            summary.picture = cellA.kind;
            summary.pictureSize = layoutRow.cells[5].size;
        }
        cellA = layoutRow.cells[6];
        if (cellA.kind >= 1 && cellA.kind <= 5) {
            summary.sound = cellA.kind;
        }
        cellA = layoutRow.cells[7];
        // Without an explicit main text, the field with the largest absolute size is used; if no
        // field produced output, maxIndex is still 0, so field 1 is reported.
        if (cellA.kind >= 1 && cellA.kind <= 9) {
            summary.mainText = cellA.kind;
        } else {
            summary.mainText = maxIndex + 1;
        }
        summary.largestIndex = maxIndex;
    }

    public int getCount() {
        return count;
    }

    /**
     * Holds eight cells: text slots 1 to 5, picture 6, sound 7 and main-text marker 8; weight is
     * the row's colour value.
     */
    public class Row {
        public Cell[] cells = new Cell[8];
        public int weight;
    }

    private class Group {
        public Section[] sections = new Section[2];
    }

    private class Section {
        public Row[] rows = new Row[5];
    }

    /**
     * size, limit and flags shape text layout, and compute also reports the picture cell's size.
     */
    private class Cell {
        public float size;
        public int kind;
        public int limit;
        public int flags;
    }
}
