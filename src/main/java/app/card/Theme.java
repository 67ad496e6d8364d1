/*
 * Holds one color theme: 39 look values plus the stored row of the Theme table (name, base
 * definition, user definition, flag blob and sort order). A look travels as a 40-field
 * pipe-separated definition string. The constructor lays the Default blob down first, then the
 * user definition, a built-in blob chosen by index, or the base definition; save re-serializes a
 * changed look into the user definition and updates the row. Setters act only when the value
 * differs: look setters set modified and notify the app preferences, while stored-field setters
 * set needsSave. Themes live in the groups of the settings history, where the static finders
 * search and fall back to the first theme.
 */
package app.card;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.util.ColorValue;
import app.settings.AppSettings;
import app.settings.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Theme {
    /**
     * Singletons captured once when the class loads; all instances and static methods read the
     * settings flags, the database and the history through appSettings.
     */
    private static final AppUtils util = AppUtils.getInstance();
    private static final AppSettings appSettings = AppSettings.getInstance();

    /**
     * These statements are static, so all themes share one prepared insert, update and delete.
     * Each is compiled on its first use and stays open until closeStatements nulls it.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;
    private static SQLiteStatement deleteStatement;

    /**
     * Row id in the Theme table. insert overwrites it with the id returned by executeInsert, and
     * save and delete use it in their where clauses.
     */
    private int themeId;
    private ThemeGroup group;
    private String name;
    private String baseDef;
    private String userDef;
    /**
     * Both flags are packed into byte 0 of the stored blob: 1 for built-in and 2 for custom, so a
     * theme that is both stores 3.
     */
    private boolean isBuiltIn;
    private boolean isCustom;
    /**
     * Either -1 for no index or a value from 0 to 50. The stored blob keeps -1 as 99, which
     * loadThemes turns back into -1.
     */
    private int themeIndex;
    private int sortOrder;

    /**
     * Set by look setters since the last load or successful save; save then rewrites userDef from
     * the current fields.
     */
    private boolean modified;
    private boolean needsSave;

    /**
     * Bar colors, definition fields 1 to 6. These fields are package-private, so code in this
     * package can write them without the setters, which leaves modified unchanged.
     */
    int tintColor;
    int searchBarTintColor;
    int toolbarTintColor;
    int barTitleColor;
    int barButtonColor;
    int barLineColor;
    String pictureName;

    /**
     * Definition fields 8 to 10. Effect and strength are plain integers, written with %d and read
     * back with util.parseInt.
     */
    int backgroundColor;
    int effect;
    int effectStrength;

    /**
     * Definition fields 11 to 14. When the switch is true, getActiveBackgroundColor returns
     * backgroundColor instead of backgroundColor2.
     */
    boolean background2UseMaster;
    int backgroundColor2;
    int effect2;
    int effectStrength2;

    /**
     * Colors of the first list, definition fields 15 to 25.
     */
    int rowColor;
    int rowTopColor;
    int rowBottomColor;
    int rowHighlightColor;
    int lastRowBottomColor;
    int textColor;
    int rightInfoTextColor;
    int rowSelectedColor;
    int sectionHeaderColor1;
    int sectionHeaderTextColor1;
    int statIconColor;

    /**
     * Definition fields 26 to 37. When the switch is true, the effective getters return the first
     * list's values (rowColor, textColor and so on) instead of the list-2 values below.
     */
    boolean list2UseMaster;
    int rowColor2;
    int rowTopColor2;
    int rowBottomColor2;
    int rowAlternateColor;
    int rowHighlightColor2;
    int lastRowBottomColor2;
    int textColor2;
    int activeCardTextColor;
    int sectionHeaderColor;
    int sectionHeaderTextColor;
    int rowSelectedColor2;

    /**
     * Definition fields 38 and 39, the last two of the definition.
     */
    int headerTextColor;
    int headerTextShadowColor;

    /**
     * Builds a theme from its stored row without leaving it dirty. Look values come in layers: the
     * Default blob first, then the first non-null of userDef, the built-in blob for themeIndex, or
     * baseDef. Example with no settings flags set: themeIndex 3 and no userDef yield the Marine /
     * Tan blob, and baseDef is not consulted.
     */
    public Theme(int id, ThemeGroup parent, String n, String bd, String ud, boolean builtIn, boolean custom, int themeIndex, int sortOrder) {
        themeId = id;
        group = parent;

        // These setters compare against fields that are still null, so any non-empty value sets
        // needsSave; the constructor clears it again at the end.
        setName(n);
        setBaseDef(bd);
        setUserDef(ud);
        isBuiltIn = builtIn;
        isCustom = custom;

        // Out-of-range indexes collapse to -1: 51 and 99 both become -1, so only 0 to 50 reach the
        // blob lookup.
        if (themeIndex < 0 || themeIndex > 50)
            themeIndex = -1;
        this.themeIndex = themeIndex;
        this.sortOrder = sortOrder;

        // Tests the clamped index. With the confirmed setting on, index 4 is always marked custom;
        // the field is set directly, so needsSave is not raised.
        if (appSettings.confirmed && themeIndex == 4)
            isCustom = true;

        // applyDefinition is all or nothing, so this base layer supplies every value when the
        // later string has fewer than 40 fields. Under the applyToAllDecks2, autoSync or
        // applyToAllDecks flags no table has a Default entry: the lookup returns null and nothing
        // is applied here.
        applyDefinition(Theme.getThemeBlobByName("Default"));  // default definition
        String str = userDef;
        if (str == null) {
            // Only reached when no userDef is stored; a built-in blob found by index wins over
            // baseDef.
            if (this.themeIndex != -1)
                str = Theme.getThemeBlobByIndex(this.themeIndex);
            if (str == null)
                str = baseDef;
        }
        if (str != null)
            applyDefinition(str);

        // The setters run by applyDefinition raised modified and may have notified the
        // preferences. Clearing both flags keeps a freshly loaded theme from being written back by
        // its next save; the preferences notification is not reverted.
        modified = false;
        needsSave = false;
    }

    /**
     * Matches the qualified name (group prefix plus name), not the bare name, across all groups in
     * history order. An unknown name returns the first theme, or null when no group has any.
     */
    public static Theme findByName(String n) {
        for (ThemeGroup aGroup: appSettings.getHistory())
            for (Theme theme: aGroup.getThemes())
                if (theme.getQualifiedName().equals(n))
                    return theme;

        return findFirst();
    }

    /**
     * Linear search by row id over all groups; a miss returns findFirst(), the same as the other
     * finders.
     */
    public static Theme findById(int id) {
        for (ThemeGroup aGroup: appSettings.getHistory())
            for (Theme theme: aGroup.getThemes())
                if (theme.getThemeId() == id)
                    return theme;

        return findFirst();
    }

    /**
     * Themes without an index all hold -1, so a search for -1 returns the first of them in history
     * order.
     */
    public static Theme findByIndex(int themeIndex) {
        for (ThemeGroup aGroup: appSettings.getHistory())
            for (Theme theme: aGroup.getThemes())
                if (theme.getThemeIndex() == themeIndex)
                    return theme;

        return findFirst();
    }

    /**
     * Closes the shared statements and nulls them, so the next insert, save or delete compiles a
     * fresh one.
     */
    public static void closeStatements() {
        if (insertStatement != null)
            insertStatement.close();
        if (updateStatement != null)
            updateStatement.close();
        if (deleteStatement != null)
            deleteStatement.close();

        insertStatement = null;
        updateStatement = null;
        deleteStatement = null;
    }

    /**
     * Sorts the list in place by ascending sortOrder. Collections.sort is stable, so themes with
     * equal order keep their current sequence; every element must be a Theme, or the comparator's
     * cast throws.
     */
    public static void sortBySortOrder(ArrayList list) {
        Collections.sort(list, new SortOrderComparator());
    }

    /**
     * Reads every type-4 theme row of the group in SortOrder order and appends a Theme for each to
     * the group's list, without clearing the list first.
     */
    public static void loadThemes(ThemeGroup parent) {
        int parentId = parent.getId();
        // parentId is an int, so only digits are concatenated into the query. Type 4 is the same
        // value that insert binds.
        String sql = "select * from Theme where ThemeType = 4 and ParentID = " + parentId + " order by SortOrder";
        Cursor cursor = AppSettings.getInstance().getDatabase2().rawQuery(sql, null);

        try {
        while (cursor.moveToNext()) {
            // Column positions follow the insert layout: 0 id, 3 name, 4 base definition, 5 user
            // definition, 7 flag blob, 8 sort order.
            byte[] rawTheme = cursor.getBlob(7);

            // Byte 0 holds the flag bits written by insert and save: 0x01 for built-in and 0x02
            // for custom.
            boolean builtIn = (rawTheme[0] & 0x01) != 0;
            boolean custom = (rawTheme[0] & 0x02) != 0;
            // Java bytes are signed, so stored values above 127 arrive negative; the constructor's
            // range check turns those into -1.
            byte index = rawTheme[1];

            if (index > 50)  // 99 is stored for themes without an index
                index = -1;

            // Each construction runs the layered definition lookup, including the
            // settings-dependent blob tables.
            Theme t = new Theme(cursor.getInt(0), parent, cursor.getString(3), cursor.getString(4), cursor.getString(5), builtIn, custom, index, cursor.getInt(8));

            // A row named Poppies is still constructed but never added, so no finder can reach it
            // through the history.
            if ("Poppies".equals(t.getName()))
                continue;

            parent.getThemes().add(t);
        }
        } finally {
            // Closing in finally releases the cursor even when reading or building a row throws.
            cursor.close();
        }
    }

    /**
     * Returns the first theme of the first non-empty group in history; empty groups are skipped
     * because their inner loop body never runs. The result is null only when no group holds a
     * theme.
     */
    public static Theme findFirst() {
        for (ThemeGroup aGroup: appSettings.getHistory())
            for (Theme theme: aGroup.getThemes())
                return theme;

        return null;
    }

    /**
     * An index of -1 matches no table entry, so only the name can select a blob.
     */
    public static String getThemeBlobByName(String name) {
        return getThemeBlob(name, -1);
    }

    /**
     * Picks one table of built-in definition strings from three settings flags, checked in this
     * priority: applyToAllDecks2, autoSync, applyToAllDecks, otherwise the standard table. Within
     * a table a name or index match returns that string; anything unmatched returns null. Example:
     * in the standard table index 5 returns the Sunburst string, while index 1 matches nothing and
     * gives null.
     */
    private static String getThemeBlob(String name, int themeIndex2) {
        // Null becomes empty so the equals calls below cannot throw; index lookups pass a null
        // name.
        if (name == null)
            name = "";

        if (appSettings.applyToAllDecks2) {
            // Index 0 matches in every table, so index 0 maps to the first entry of whichever
            // table is active.
            if (name.equals("Chalkboard - Dark") || themeIndex2 == 0)
                return "Chalkboard - Dark|0 0 0 0.000|0 0 0 0.000|0.000 0.000 0.020 0.000|1 1 1 1|1 1 1 0.900|0 0 0 1|Chalkboard|0 0 0 0.300|0|0|1|0 0 0 0.000|0|0|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1 1 1 0.600|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|1.000 0.980 0.850 0.350|1|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|0 0 0 0.300|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1.000 0.980 0.800|0.300 0.460 0.430 0.950|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
            else if (name.equals("Chalkboard - Light") || themeIndex2 == 1)
                return "Chalkboard - Light|0 0 0 0.100|0 0 0 0.100|0 0 0 0.100|1 1 1 1|1 1 1 1|0 0 0 1|Chalkboard|0 0 0 0.000|0|0|1|0 0 0 0.000|0|0|1 1 1 1|1 1 1 1|1 1 1 0.600|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.250 0.400 0.500|1|1 1 1 1|1 1 1 1|1 1 1 0.600|1 1 1 1|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.100 0.200 0.500|0.370 0.550 0.510|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
        } else {
            if (appSettings.autoSync) {
                if (name.equals("Blue Burst") || themeIndex2 == 0)
                    return "Blue Burst|0.000 0.100 0.240|0.080 0.180 0.350|0.000 0.100 0.240|1 1 1 1|1 1 1 1|0 0 0 1||0.020 0.120 0.260|0|0|0|0.840 0.870 0.960|0|0|0.000 0.070 0.150|1 1 1 1|0 0 0 1|0.000 0.200 0.440 0.500|0 0 0 1|1 1 1 1|0.590 0.730 0.860|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.960 0.970 1.000|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.550 0.620 0.750|1 1 1 1|1.000 0.750 0.150|0.050 0.150 0.250|1 1 1 1";

            } else {
                if (appSettings.applyToAllDecks) {
                    if (name.equals("Red Theme") || themeIndex2 == 0)
                        return "Red Theme|0.760 0.070 0.180|0.760 0.070 0.180|0.760 0.070 0.180|1 1 1 1|1 1 1 1|0 0 0 1||0.870 0.870 0.890|0|0|1|0.840 0.870 0.960|0|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.960 0.970 1.000|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.950 0.500 0.520|1 1 1 1|1.000 0.750 0.150|0.050 0.150 0.250|1 1 1 1";
                } else {
                    // Index 100 and the name Custom__ also resolve to Default. The constructor
                    // never passes 100 because it clamps indexes to 0..50, but getThemeBlobByIndex
                    // accepts any value.
                    if (name.equals("Default") || themeIndex2 == 0 || name.equals("Custom__") || themeIndex2 == 100)
                        return "Default|0.350 0.440 0.600|0.350 0.440 0.600|0.350 0.440 0.600|1 1 1 1|1 1 1 1|0 0 0 1||0.840 0.870 0.960|0|0|1|0.840 0.870 0.960|0|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.960 0.970 1.000|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.550 0.620 0.750|1 1 1 1|1.000 0.750 0.150|0.050 0.150 0.250|1 1 1 1";
                    if (name.equals("Green") || themeIndex2 == 2)
                        return "Green|0.400 0.470 0.170|0.400 0.470 0.170|0.400 0.470 0.170|1 1 1 1|1 1 1 1|0 0 0 1||0.890 0.870 0.830|0|10|1|0.890 0.870 0.830|0|10|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.970 0.970 0.960|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.550 0.630 0.370|1 1 1 1|1.000 0.750 0.150|0.250 0.280 0.250|1 1 1 1";
                    else if (name.equals("Marine / Tan") || themeIndex2 == 3)
                        return "Marine / Tan|0.230 0.440 0.500|0.230 0.440 0.500|0.230 0.440 0.500|1 1 1 1|1 1 1 1|0 0 0 1||0.900 0.870 0.830|0|12|1|0.900 0.870 0.830|0|12|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.970 0.980 0.990|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.440 0.600 0.660|1 1 1 1|1.000 0.750 0.150|0.050 0.200 0.280|1 1 1 1";
                    else if (name.equals("Dark Blue")  || themeIndex2 == 4)
                        return "Dark Blue|0.000 0.100 0.240|0.100 0.200 0.350|0.000 0.100 0.240|1 1 1 1|1 1 1 1|0 0 0 1||0.000 0.140 0.320|1|70|0|0.650 0.690 0.800|0|6|0.000 0.080 0.180 0.500|0.000 0.340 0.560 0.180|0 0 0 1|0.000 0.200 0.440 0.500|0 0 0 1|1 1 1 1|0.690 0.790 0.860|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|0|1 1 1 1|1 1 1 1|0.850 0.850 0.850|0.900 0.920 0.960|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.480 0.550 0.720|1 1 1 1|1.000 0.750 0.150|0.000 0.000 0.150|0.900 0.940 1.000";
                    else if (name.equals("Sunburst")  || themeIndex2 == 5)
                        return "Sunburst|0.100 0.060 0.000|0.670 0.580 0.430|0.100 0.060 0.000|1 1 1 1|1 1 1 1|0 0 0 1||0.780 0.550 0.040|1|85|0|0.870 0.830 0.770|0|8|0.050 0.020 0.000 0.600|0 0 0 0.420|0 0 0 0.900|0.220 0.130 0.000 0.600|0 0 0 0.950|1 1 1 1|0.780 0.760 0.700|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|0|1.000 0.990 0.980|1 1 1 1|0.850 0.850 0.850|0.990 0.970 0.950|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.830 0.740 0.590|1 1 1 1|1.000 0.750 0.150|0.230 0.150 0.040|1 1 1 1";
                    else if (name.equals("White") || themeIndex2 == 6)
                        return "White|0.970 0.970 0.970|0.970 0.970 0.970|0.970 0.970 0.970|0 0 0 1|0.000 0.480 1.000|0.650 0.650 0.670||0.940 0.940 0.960|0|0|1|0.940 0.940 0.960|0|0|1 1 1 1|1 1 1 1|0.780 0.780 0.800|1.000 0.980 0.850|0.780 0.780 0.800|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|1 1 1 1|1 1 1 1|0.850 0.850 0.850|1 1 1 1|1.000 0.980 0.850|0.800 0.800 0.800|0 0 0 1|0.100 0.200 0.500|0.900 0.900 0.910|0 0 0 1|1.000 0.750 0.150|0.320 0.320 0.320|1 1 1 1";
                    else if (name.equals("Blue Abstract") || themeIndex2 == 7)
                        return "Blue Abstract|0.000 0.000 0.050 0.250|0.000 0.000 0.050 0.250|0 0 0 0.150|1 1 1 1|1 1 1 1|0 0 0 1|Blue Abstract|0.500 0.560 0.760 0.500|3|5|1|0 0 0 0.000|0|0|1 1 1 1|1 1 1 1|0.600 0.750 0.950 0.650|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.500 0.500 0.500|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|0.250 0.400 0.500|1|1 1 1 1|1 1 1 1|0.600 0.750 0.950 0.650|0.960 0.970 1.000|1.000 0.980 0.850|0 0 0 0.150|0 0 0 1|0.100 0.200 0.500|0.350 0.550 0.700 0.950|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";
                    else if (name.equals("Poppies") || themeIndex2 == 8)
                        return "Poppies|0.050 0.000 0.000 0.160|0.050 0.000 0.000 0.160|0 0 0 0.100|1 1 1 1|1 1 1 1|0 0 0 1|Poppy|0 0 0 0.000|3|12|1|0 0 0 0.000|0|0|1 1 1 0.750|1 1 1 1|0 0 0 0.000|0.760 0.860 1.000|0 0 0 0.120|0 0 0 1|0.250 0.300 0.500|1.000 0.700 0.000|0.550 0.620 0.750|1 1 1 1|0.000 0.000 0.300|1|1 1 1 0.750|1 1 1 1|0 0 0 0.000|1 1 1 0.750|0.760 0.860 1.000|0 0 0 0.120|0 0 0 1|0.100 0.200 0.500|0.220 0.390 0.660 0.900|1 1 1 1|1.000 0.700 0.000|1 1 1 1|1 1 1 1";
                    else if (name.equals("Space") || themeIndex2 == 9)
                        return "Space|1 1 1 0.050|1 1 1 0.050|0.000 0.000 0.020 0.550|1 1 1 1|1 1 1 0.750|0 0 0 1|Space Blur|0 0 0 0.000|0|0|1|0 0 0 0.000|0|0|0 0 0 0.350|0.200 0.260 0.320 0.500|0.200 0.260 0.320 0.500|0.020 0.100 0.200 0.400|0 0 0 0.700|1 1 1 1|1.000 0.600 0.000|1.000 0.600 0.000|0.550 0.620 0.750|1 1 1 1|0.470 0.550 0.660|1|0 0 0 0.350|0.200 0.260 0.320 0.500|0.200 0.260 0.320 0.500|0 0 0 0.350|0.020 0.100 0.200 0.400|0 0 0 0.700|1 1 1 1|1.000 0.600 0.000|0.200 0.260 0.320|1.000 0.600 0.000|1.000 0.600 0.000|1 1 1 0.600|1 1 1 1";
                    else if (name.equals("Chalkboard") || themeIndex2 == 10)
                        return "Chalkboard|0 0 0 0.000|0 0 0 0.000|0.000 0.000 0.020 0.000|1 1 1 1|1 1 1 0.900|0 0 0 1|Chalkboard|0 0 0 0.300|0|0|1|0 0 0 0.000|0|0|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1 1 1 0.600|1.000 0.750 0.150|0.550 0.620 0.750|1 1 1 1|1.000 0.980 0.850 0.350|1|0 0 0 0.300|1 1 1 0.150|0 0 0 0.650|0 0 0 0.300|1.000 0.980 0.700 0.100|0 0 0 0.400|1 1 1 1|1.000 0.980 0.800|0.300 0.460 0.430 0.950|1 1 1 1|1.000 0.750 0.150|1 1 1 1|1 1 1 1";

                }
            }
        }

        // No entry for this name or index in the selected table.
        return null;
    }

    /**
     * With a null name only the index can match, so -1 or any unlisted index returns null.
     */
    public static String getThemeBlobByIndex(int themeIndex) {
        return getThemeBlob(null, themeIndex);
    }

    /**
     * Empty body; background, effect and picture setters call it after a change, and the call has
     * no effect.
     */
    private void onBarPartChanged() {
    }

    /**
     * Empty body; row, section header, alternate-row and list switch setters call it after a
     * change.
     */
    private void onRowPartChanged() {

    }


    /**
     * Pattern shared by the look setters: an equal value returns with no side effects, and a new
     * one sets modified and, when preferences exist, marks them changed. Nothing reaches the
     * database until save.
     */
    public void setBarTitleColor(int barTextColor) {
        if (this.barTitleColor == barTextColor)
            return;

        this.barTitleColor = barTextColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowColor() {
        return rowColor;
    }

    /**
     * Null and the empty string count as equal and are stored as null, so setBaseDef("") on a
     * theme without a base leaves needsSave untouched. No look fields are reapplied here; the base
     * only matters at the next construction.
     */
    public void setBaseDef(String bd) {
        String current = baseDef == null? "" : baseDef;
        String updated = bd == null? "" : bd;

        if (current.equals(updated))
            return;
        baseDef = bd == null || bd.length() == 0 ? null : bd;
        needsSave = true;
    }

    public int getRowBottomColor() {
        return rowBottomColor;
    }

    /**
     * Same null-equals-empty rule as setBaseDef, so an empty definition field 7 ends up as a null
     * picture name.
     */
    public void setPictureName(String pictureName) {
        String current = this.pictureName == null? "" : this.pictureName;
        String updated = pictureName == null? "" : pictureName;

        if (current.equals(updated))
            return;

        this.pictureName = pictureName == null || pictureName.length() == 0 ? null : pictureName;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowHighlightColor() {
        return rowHighlightColor;
    }

    /**
     * Makes the current look the saved base: serializes it into baseDef, drops userDef and writes
     * the row. Clearing modified before save keeps save from recreating userDef from the same
     * fields.
     */
    public void commitBase() {
        setBaseDef(toDefinitionString());
        setUserDef(null);
        modified = false;
        needsSave = true;
        save();
    }

    public int getRowTopColor() {
        return rowTopColor;
    }

    /**
     * Stored-field setter: marks needsSave but not modified, and sends no preferences
     * notification.
     */
    public void setCustom(boolean isCustom) {
        if (this.isCustom == isCustom)
            return;

        this.isCustom = isCustom;
        needsSave = true;
    }

    public int getLastRowBottomColor() {
        return lastRowBottomColor;
    }

    /**
     * Commas are stripped before storing, e.g. "Blue, Dark" becomes "Blue Dark", and a name made
     * only of commas becomes null. The check compares the unstripped input, so setting "A,B" on a
     * theme named "AB" passes it, stores "AB" again and still sets needsSave.
     */
    public void setName(String n) {
        String current = name == null? "" : name;
        String updated = n == null? "" : n;

        if (current.equals(updated))
            return;

        String safe = n.replace(",", "");
        name = safe == null || safe.length() == 0 ? null : safe;

        needsSave = true;
    }

    public int getRightInfoTextColor() {
        return rightInfoTextColor;
    }

    public void setSearchBarTintColor(int searchbarTintColor) {
        if (this.searchBarTintColor == searchbarTintColor)
            return;

        this.searchBarTintColor = searchbarTintColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowSelectedColor() {
        return rowSelectedColor;
    }

    /**
     * Only needsSave changes; save persists the order and loadThemes reads it back through its
     * order by clause.
     */
    public void setSortOrder(int sortOrder) {
        if (this.sortOrder == sortOrder)
            return;

        this.sortOrder = sortOrder;
        needsSave = true;
    }

    public int getStatIconColor() {
        return statIconColor;
    }

    /**
     * isDark reads this value, so a change here can flip the theme between dark and light.
     */
    public void setBackgroundColor(int bgColor) {
        if (this.backgroundColor == bgColor)
            return;

        this.backgroundColor = bgColor;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setEffect(int effectId) {
        if (this.effect == effectId)
            return;

        this.effect = effectId;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getActiveCardTextColor() {
        return activeCardTextColor;
    }

    public void setEffectStrength(int strength) {
        if (this.effectStrength == strength)
            return;

        this.effectStrength = strength;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getBackgroundColor2() {
        return backgroundColor2;
    }

    public void setRowColor(int rowColor) {
        if (this.rowColor == rowColor)
            return;

        this.rowColor = rowColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * With background2UseMaster set, the second background follows backgroundColor; otherwise
     * backgroundColor2 applies.
     */
    public int getActiveBackgroundColor() {
        return background2UseMaster? backgroundColor: backgroundColor2;
    }

    public void setRowBottomColor(int rowBottomColor) {
        if (this.rowBottomColor == rowBottomColor)
            return;

        this.rowBottomColor = rowBottomColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffect2() {
        return effect2;
    }

    public void setRowHighlightColor(int rowHighlightColor) {
        if (this.rowHighlightColor == rowHighlightColor)
            return;

        this.rowHighlightColor = rowHighlightColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffectStrength2() {
        return effectStrength2;
    }

    public void setRowTopColor(int rowTopColor) {
        if (this.rowTopColor == rowTopColor)
            return;

        this.rowTopColor = rowTopColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public boolean isBackground2UseMaster() {
        return background2UseMaster;
    }

    public void setLastRowBottomColor(int lastRowBottomColor) {
        if (this.lastRowBottomColor == lastRowBottomColor)
            return;

        this.lastRowBottomColor = lastRowBottomColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowAlternateColor() {
        return rowAlternateColor;
    }

    public int getRowColor2() {
        return rowColor2;
    }

    public void setRightInfoTextColor(int rightInfoTextColor) {
        if (this.rightInfoTextColor == rightInfoTextColor)
            return;

        this.rightInfoTextColor = rightInfoTextColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Row color for the second list: the first list's rowColor when list2UseMaster is set, else
     * rowColor2. The other getEffective methods use the same switch.
     */
    public int getEffectiveRowColor() {
        return list2UseMaster? rowColor: rowColor2;
    }

    public void setRowSelectedColor(int rowSelectedColor) {
        if (this.rowSelectedColor == rowSelectedColor)
            return;

        this.rowSelectedColor = rowSelectedColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowBottomColor2() {
        return rowBottomColor2;
    }

    public void setSectionHeaderColor1(int sectionHeaderColor1) {
        if (this.sectionHeaderColor1 == sectionHeaderColor1)
            return;

        this.sectionHeaderColor1 = sectionHeaderColor1;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffectiveRowBottomColor() {
        return list2UseMaster? rowBottomColor: rowBottomColor2;
    }

    public void setSectionHeaderTextColor1(int sectionHeaderTextColor1) {
        if (this.sectionHeaderTextColor1 == sectionHeaderTextColor1)
            return;

        this.sectionHeaderTextColor1 = sectionHeaderTextColor1;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowHighlightColor2() {
        return rowHighlightColor2;
    }

    public void setStatIconColor(int statIconColor) {
        if (this.statIconColor == statIconColor)
            return;

        this.statIconColor = statIconColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowTopColor2() {
        return rowTopColor2;
    }

    public void setTextColor(int textColor) {
        if (this.textColor == textColor)
            return;

        this.textColor = textColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Uses util.hasContrast to compare the effective text color against a fixed opaque mid grey
     * with 0.5 in each channel.
     */
    public boolean isContrastReadable() {
        return util.hasContrast(new ColorValue(0.5f, 0.5f, 0.5f, 1.0f), new ColorValue(getEffectiveTextColor()));
    }

    public void setActiveCardTextColor(int activeCardTextColor) {
        if (this.activeCardTextColor == activeCardTextColor)
            return;

        this.activeCardTextColor = activeCardTextColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffectiveLastRowBottomColor() {
        return list2UseMaster? lastRowBottomColor: lastRowBottomColor2;
    }

    public void setBackgroundColor2(int backgroundColor2) {
        if (this.backgroundColor2 == backgroundColor2)
            return;

        this.backgroundColor2 = backgroundColor2;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getLastRowBottomColor2() {
        return lastRowBottomColor2;
    }

    public void setEffect2(int effect2) {
        if (this.effect2 == effect2)
            return;

        this.effect2 = effect2;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public boolean isList2UseMaster() {
        return list2UseMaster;
    }

    public void setEffectStrength2(int effectStrength2) {
        if (this.effectStrength2 == effectStrength2)
            return;

        this.effectStrength2 = effectStrength2;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getThemeId() {
        return themeId;
    }

    /**
     * Changes which color getActiveBackgroundColor returns; like the other background setters it
     * also calls the bar hook.
     */
    public void setBackground2UseMaster(boolean background2UseMaster) {
        if (this.background2UseMaster == background2UseMaster)
            return;

        this.background2UseMaster = background2UseMaster;
        modified = true;
        onBarPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getRowSelectedColor2() {
        return rowSelectedColor2;
    }

    /**
     * Adds this theme as a new type-4 row under its group and stores the returned row id in
     * themeId. If the statement cannot be compiled it returns with the flags unchanged; if
     * execution fails the error is logged, themeId keeps its previous value and both dirty flags
     * are still cleared.
     */
    public void insert() {
        if (insertStatement == null) {
            try {
                insertStatement = appSettings.getDatabase2().compileStatement("insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            } catch (SQLException e) {
                util.logError("Failed to prepare statement (appTheme insert) with message: " + e.getLocalizedMessage());
                return;
            }
        }

        // Eight-byte flag blob: byte 0 packs built-in (1) and custom (2), byte 1 holds the index
        // or 99 for none, and the rest stay zero. Example: built-in, not custom, index 7 gives 1,
        // 7, 0, 0, 0, 0, 0, 0.
        byte[] blob = new byte[8];
        for (int i = 0; i < 8; i++) blob[i] = (byte)0;
        blob[0] = (byte)((isBuiltIn? 1: 0) + (isCustom? 2: 0));
        blob[1] = (byte)(themeIndex == -1? 99: themeIndex);

        // Parameter 1, the id column, is never bound, so SQLite uses NULL there. Null strings are
        // written as empty, which the setters read back as null; the empty string bound to
        // parameter 7 fills column 6, which loadThemes does not read.
        insertStatement.bindLong(2, group.getId());
        insertStatement.bindLong(3, 4);  // ThemeType
        insertStatement.bindString(4, name == null? "": name);
        insertStatement.bindString(5, baseDef == null? "": baseDef);
        insertStatement.bindString(6, userDef == null? "": userDef);
        insertStatement.bindString(7, "");
        insertStatement.bindBlob(8, blob);
        insertStatement.bindLong(9, sortOrder);

        try {
            themeId = (int)insertStatement.executeInsert();
        } catch (SQLException e) {
            util.logError("Failed to execute query (appTheme insert) with message: " + e.getLocalizedMessage());
        }

        // Clears the bindings so the shared statement carries no values into its next use.
        insertStatement.clearBindings();

        modified = false;
        needsSave = false;
    }

    public void setRowAlternateColor(int rowAlternateColor) {
        if (this.rowAlternateColor == rowAlternateColor)
            return;

        this.rowAlternateColor = rowAlternateColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getBarButtonColor() {
        return barButtonColor;
    }

    public void setRowColor2(int rowColor2) {
        if (this.rowColor2 == rowColor2)
            return;

        this.rowColor2 = rowColor2;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getSectionHeaderColor() {
        return sectionHeaderColor;
    }

    public int getSectionHeaderTextColor() {
        return sectionHeaderTextColor;
    }

    public int getBarLineColor() {
        return barLineColor;
    }

    public int getBarTitleColor() {
        return barTitleColor;
    }

    public String getBaseDef() {
        return baseDef;
    }

    public String getPictureName() {
        return pictureName;
    }

    public void setRowBottomColor2(int rowBottomColor2) {
        if (this.rowBottomColor2 == rowBottomColor2)
            return;

        this.rowBottomColor2 = rowBottomColor2;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffectiveTextColor() {
        return list2UseMaster? textColor: textColor2;
    }

    public void setRowHighlightColor2(int rowHighlightColor2) {
        if (this.rowHighlightColor2 == rowHighlightColor2)
            return;

        this.rowHighlightColor2 = rowHighlightColor2;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Keeps the effective text color's RGB and halves its alpha: an opaque color ends at alpha 0.5
     * and one at 0.6 ends at 0.3.
     */
    public int getDimmedEffectiveColor() {
        ColorValue cv = new ColorValue(getEffectiveTextColor());
        return new ColorValue(cv.red(), cv.green(), cv.blue(), cv.alpha() * 0.5f).toInt();
    }

    public void setRowTopColor2(int rowTopColor2) {
        if (this.rowTopColor2 == rowTopColor2)
            return;

        this.rowTopColor2 = rowTopColor2;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getTextColor2() {
        return textColor2;
    }

    public void setLastRowBottomColor2(int lastRowBottomColor2) {
        if (this.lastRowBottomColor2 == lastRowBottomColor2)
            return;

        this.lastRowBottomColor2 = lastRowBottomColor2;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getHeaderTextColor() {
        return headerTextColor;
    }

    public void release() {

    }

    /**
     * Switching this changes what every getEffective method and the Dark aliases return.
     */
    public void setList2UseMaster(boolean list2UseMaster) {
        if (this.list2UseMaster == list2UseMaster)
            return;

        this.list2UseMaster = list2UseMaster;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getHeaderTextShadowColor() {
        return headerTextShadowColor;
    }

    public void setRowSelectedColor2(int rowSelectedColor2) {
        if (this.rowSelectedColor2 == rowSelectedColor2)
            return;

        this.rowSelectedColor2 = rowSelectedColor2;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Writes one label-tab-value line per look field, grouped by blank lines, joined with CRLF and
     * headed by Group and Name lines. applyProperties reads the same labels, and the Group and
     * Name lines match none of its labels, so import ignores them. Locale.US keeps %d output in
     * ASCII digits.
     */
    public String toExportString() {
        ArrayList list = new ArrayList();
        Locale loc = Locale.US;

        list.add(String.format(loc, "%s\t%s", "Group", group.getName()));
        list.add(String.format(loc, "%s\t%s", "Name", name));
        list.add("");
        list.add(String.format(loc, "%s\t%s", "Tint Color", new ColorValue(tintColor).format()));
        list.add(String.format(loc, "%s\t%s", "Search Bar Tint Color", new ColorValue(searchBarTintColor).format()));
        list.add(String.format(loc, "%s\t%s", "Toolbar Tint Color", new ColorValue(toolbarTintColor).format()));
        list.add(String.format(loc, "%s\t%s", "Bar Title Color", new ColorValue(barTitleColor).format()));
        list.add(String.format(loc, "%s\t%s", "Bar Button Color", new ColorValue(barButtonColor).format()));
        list.add(String.format(loc, "%s\t%s", "Bar Line Color", new ColorValue(barLineColor).format()));
        list.add("");
        list.add(String.format(loc, "%s\t%s", "Picture Name", pictureName == null? "": pictureName));
        list.add("");
        list.add(String.format(loc, "%s\t%s", "Background Color", new ColorValue(backgroundColor).format()));
        list.add(String.format(loc, "%s\t%d", "Effect", effect));
        list.add(String.format(loc, "%s\t%d", "Effect Strength", effectStrength));
        list.add("");
        list.add(String.format(loc, "%s\t%d", "Background 2 Use Master", background2UseMaster? 1: 0));
        list.add(String.format(loc, "%s\t%s", "Background Color 2", new ColorValue(backgroundColor2).format()));
        list.add(String.format(loc, "%s\t%d", "Effect 2", effect2));
        list.add(String.format(loc, "%s\t%d", "Effect Strength 2", effectStrength2));
        list.add("");
        list.add(String.format(loc, "%s\t%s", "Row Color", new ColorValue(rowColor).format()));
        list.add(String.format(loc, "%s\t%s", "Row Top Color", new ColorValue(rowTopColor).format()));
        list.add(String.format(loc, "%s\t%s", "Row Bottom Color", new ColorValue(rowBottomColor).format()));
        list.add(String.format(loc, "%s\t%s", "Row Highlight Color", new ColorValue(rowHighlightColor).format()));
        list.add(String.format(loc, "%s\t%s", "Last Row Bottom Color", new ColorValue(lastRowBottomColor).format()));
        list.add(String.format(loc, "%s\t%s", "Text Color", new ColorValue(textColor).format()));
        list.add(String.format(loc, "%s\t%s", "Right Info Text Color", new ColorValue(rightInfoTextColor).format()));
        list.add(String.format(loc, "%s\t%s", "Row Selected Color", new ColorValue(rowSelectedColor).format()));
        list.add(String.format(loc, "%s\t%s", "Section Header Color 1", new ColorValue(sectionHeaderColor1).format()));
        list.add(String.format(loc, "%s\t%s", "Section Header Text Color 1", new ColorValue(sectionHeaderTextColor1).format()));
        list.add(String.format(loc, "%s\t%s", "Stat Icon Color", new ColorValue(statIconColor).format()));
        list.add("");
        list.add(String.format(loc, "%s\t%d", "List 2 Use Master", list2UseMaster? 1: 0));
        list.add(String.format(loc, "%s\t%s", "Row Color 2", new ColorValue(rowColor2).format()));
        list.add(String.format(loc, "%s\t%s", "Row Top Color 2", new ColorValue(rowTopColor2).format()));
        list.add(String.format(loc, "%s\t%s", "Row Bottom Color 2", new ColorValue(rowBottomColor2).format()));
        list.add(String.format(loc, "%s\t%s", "Row Alternate Color", new ColorValue(rowAlternateColor).format()));
        list.add(String.format(loc, "%s\t%s", "Row Highlight Color 2", new ColorValue(rowHighlightColor2).format()));
        list.add(String.format(loc, "%s\t%s", "Last Row Bottom Color 2", new ColorValue(lastRowBottomColor2).format()));
        list.add(String.format(loc, "%s\t%s", "Text Color 2", new ColorValue(textColor2).format()));
        list.add(String.format(loc, "%s\t%s", "Active Card Text Color", new ColorValue(activeCardTextColor).format()));
        list.add(String.format(loc, "%s\t%s", "Section Header Color", new ColorValue(sectionHeaderColor).format()));
        list.add(String.format(loc, "%s\t%s", "Section Header Text Color", new ColorValue(sectionHeaderTextColor).format()));
        list.add(String.format(loc, "%s\t%s", "Row Selected Color 2", new ColorValue(rowSelectedColor2).format()));
        list.add("");
        list.add(String.format(loc, "%s\t%s", "Header Text Color", new ColorValue(headerTextColor).format()));
        list.add(String.format(loc, "%s\t%s", "Header Text Shadow Color", new ColorValue(headerTextShadowColor).format()));

        return util.join(list, "\r\n");
    }

    public void setSectionHeaderColor(int sectionHeaderColor) {
        if (this.sectionHeaderColor == sectionHeaderColor)
            return;

        this.sectionHeaderColor = sectionHeaderColor;
        modified = true;
        onRowPartChanged();

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Drops the user definition and writes the row, but leaves the in-memory colors as they are.
     * The reverted look appears only after the theme is loaded again, when the constructor falls
     * back to the index blob or baseDef.
     */
    public void clearUserDef() {
        setUserDef(null);
        modified = false;
        needsSave = true;
        save();
    }

    public void setSectionHeaderTextColor(int sectionHeaderTextColor) {
        if (this.sectionHeaderTextColor == sectionHeaderTextColor)
            return;

        this.sectionHeaderTextColor = sectionHeaderTextColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Serializes to the 40-field pipe format that applyDefinition reads: field 0 is the qualified
     * name, which applyDefinition skips, then the 39 look values in its index order. Switches
     * become 1 or 0 and a null picture becomes an empty field, so the count stays at 40.
     */
    public String toDefinitionString() {
        Locale loc = Locale.US;

        return String.format(loc, "%s|%s|%s|%s|%s|%s|%s|%s|%s|%d|%d|%d|%s|%d|%d|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%d|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s", getQualifiedName(),
                new ColorValue(tintColor).format(),
                new ColorValue(searchBarTintColor).format(),
                new ColorValue(toolbarTintColor).format(),
                new ColorValue(barTitleColor).format(),
                new ColorValue(barButtonColor).format(),
                new ColorValue(barLineColor).format(),
                pictureName == null? "": pictureName,
                new ColorValue(backgroundColor).format(),
                effect,
                effectStrength,
                background2UseMaster? 1: 0,
                new ColorValue(backgroundColor2).format(), effect2, effectStrength2,
                new ColorValue(rowColor).format(), new ColorValue(rowTopColor).format(),
                new ColorValue(rowBottomColor).format(), new ColorValue(rowHighlightColor).format(),
                new ColorValue(lastRowBottomColor).format(), new ColorValue(textColor).format(), new ColorValue(rightInfoTextColor).format(),
                new ColorValue(rowSelectedColor).format(), new ColorValue(sectionHeaderColor1).format(), new ColorValue(sectionHeaderTextColor1).format(),
                new ColorValue(statIconColor).format(),
                list2UseMaster? 1: 0, new ColorValue(rowColor2).format(), new ColorValue(rowTopColor2).format(),
                new ColorValue(rowBottomColor2).format(), new ColorValue(rowAlternateColor).format(),
                new ColorValue(rowHighlightColor2).format(), new ColorValue(lastRowBottomColor2).format(), new ColorValue(textColor2).format(), new ColorValue(activeCardTextColor).format(),
                new ColorValue(sectionHeaderColor).format(), new ColorValue(sectionHeaderTextColor).format(),
                new ColorValue(rowSelectedColor2).format(),
                new ColorValue(headerTextColor).format(), new ColorValue(headerTextShadowColor).format());
    }

    public void setTextColor2(int textColor2) {
        if (this.textColor2 == textColor2)
            return;

        this.textColor2 = textColor2;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Removes the row with this themeId. The object stays in its group's list and keeps its id; a
     * compile failure returns without deleting, and an execution failure is logged.
     */
    public void delete() {
        if (deleteStatement == null) {
            try {
                deleteStatement = appSettings.getDatabase2().compileStatement("delete from Theme where ThemeID = ?");
            } catch (SQLException e) {
                util.logError("Failed to prepare statement (appTheme delete) with message: " + e.getLocalizedMessage());
                return;
            }
        }

        deleteStatement.bindLong(1, themeId);

        try {
            deleteStatement.execute();
        } catch (SQLException e) {
            util.logError("Failed to execute query (appTheme delete) with message: " + e.getLocalizedMessage());
        }

        deleteStatement.clearBindings();
    }

    public void setHeaderTextColor(int headerTextColor) {
        if (this.headerTextColor == headerTextColor)
            return;

        this.headerTextColor = headerTextColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getTintColor() {
        return tintColor;
    }

    /**
     * True only for look changes since the last load or successful save; stored-field changes,
     * tracked by needsSave, are not reported here.
     */
    public boolean isModified() {
        return modified;
    }

    public void setHeaderTextShadowColor(int headerTextShadowColor) {
        if (this.headerTextShadowColor == headerTextShadowColor)
            return;

        this.headerTextShadowColor = headerTextShadowColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getToolbarTintColor() {
        return toolbarTintColor;
    }

    /**
     * Tint also drives the search bar tint, and that happens before the equality check. Example:
     * tint A and search bar B; setTintColor(A) leaves tint A and makes the search bar A.
     * applyDefinition and applyProperties set the search bar after tint, so their own search bar
     * value wins.
     */
    public void setTintColor(int tintColor) {
        setSearchBarTintColor(tintColor);

        if (this.tintColor == tintColor)
            return;

        this.tintColor = tintColor;
        modified = true;

        if (appSettings.getPreferences() != null) {
            if (appSettings.getPreferences() != null)
                appSettings.getPreferences().setChanged(true);
        }
    }

    /**
     * Themes in the Basic or Picture group show only their localized name; others get the group's
     * display name, " - " and the localized name. This set of groups differs from the one
     * getQualifiedName skips, which is Basic and Other.
     */
    public String getFullTitle() {
        if (group.getName().equals("Basic") || group.getName().equals("Picture"))
            return getLocalizedName();

        return group.getDisplayName() + " - " + getLocalizedName();
    }

    public void setToolbarTintColor(int toolbarTintColor) {
        if (this.toolbarTintColor == toolbarTintColor)
            return;

        this.toolbarTintColor = toolbarTintColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    /**
     * Key used by findByName and written as field 0 of the definition. Example: "Space" in group
     * Picture gives "Picture - Space", while in group Basic it stays "Space".
     */
    public String getQualifiedName() {
        if (!group.getName().equals("Basic") && !group.getName().equals("Other"))
            return group.getName() + " - " + name;
        return name;
    }

    /**
     * Built-in names are returned as stored; all other names pass through util.localize.
     */
    public String getLocalizedName() {
        if (isBuiltIn)
            return name;

        return util.localize(name);
    }

    /**
     * Same null-equals-empty rule as setBaseDef. save calls this with the serialized look, so an
     * edited theme always keeps a userDef, which the constructor prefers over every other layer.
     */
    public void setUserDef(String ud) {
        String current = userDef == null? "": userDef;
        String updated = ud == null? "": ud;

        if (current.equals(updated))
            return;
        userDef = ud == null || ud.length() == 0 ? null : ud;
        needsSave = true;
    }

    public ThemeGroup getGroup() {
        return group;
    }

    public boolean isBuiltIn() {
        return isBuiltIn;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public String getUserDef() {
        return userDef;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getThemeIndex() {
        return themeIndex;
    }

    /**
     * Imports lines in the toExportString format. Lines apply in order through the setters, so the
     * usual change tracking and preferences notification happen; unknown labels are skipped.
     */
    public void applyProperties(String text) {
        // Stripping carriage returns lets CRLF text from toExportString and plain LF input split
        // the same way.
        text = text.replace("\r", "");
        String[] lines = text.split("\n", -1);

        for (String line: lines) {
            // The -1 limit keeps a trailing empty part, so "Picture Name" followed by a bare tab
            // gives two parts and clears the picture. Blank lines, lines without a tab and values
            // containing a tab give another count and are skipped.
            String[] fields = line.split("\t", -1);
            if (fields.length != 2)
                continue;

            String name = fields[0];
            String value = fields[1];

            // A Tint Color line also sets the search bar tint; a later Search Bar Tint Color line
            // overrides it, which is the order toExportString writes. Switch lines turn on only
            // for the value 1, so 2 turns a switch off.
            if (name.equals("Tint Color"))
                setTintColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Search Bar Tint Color"))
                setSearchBarTintColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Toolbar Tint Color"))
                setToolbarTintColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Bar Title Color"))
                setBarTitleColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Bar Button Color"))
                setBarButtonColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Bar Line Color"))
                setBarLineColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Picture Name"))
                setPictureName(value.length() == 0? null: value);

            else

            if (name.equals("Background Color"))
                setBackgroundColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Effect"))
                setEffect(util.parseInt(value));

            else

            if (name.equals("Effect Strength"))
                setEffectStrength(util.parseInt(value));

            else

            if (name.equals("Background 2 Use Master"))
                setBackground2UseMaster(util.parseInt(value) == 1);

            else

            if (name.equals("Background Color 2"))
                setBackgroundColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Effect 2"))
                setEffect2(util.parseInt(value));

            else

            if (name.equals("Effect Strength 2"))
                setEffectStrength2(util.parseInt(value));

            else

            if (name.equals("Row Color"))
                setRowColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Top Color"))
                setRowTopColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Bottom Color"))
                setRowBottomColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Highlight Color"))
                setRowHighlightColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Last Row Bottom Color"))
                setLastRowBottomColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Text Color"))
                setTextColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Right Info Text Color"))
                setRightInfoTextColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Selected Color"))
                setRowSelectedColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Section Header Color 1"))
                setSectionHeaderColor1(ColorValue.parse(value).toInt());

            else

            if (name.equals("Section Header Text Color 1"))
                setSectionHeaderTextColor1(ColorValue.parse(value).toInt());

            else

            if (name.equals("Stat Icon Color"))
                setStatIconColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("List 2 Use Master"))
                setList2UseMaster(util.parseInt(value) == 1);

            else

            if (name.equals("Row Color 2"))
                setRowColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Top Color 2"))
                setRowTopColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Bottom Color 2"))
                setRowBottomColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Alternate Color"))
                setRowAlternateColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Highlight Color 2"))
                setRowHighlightColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Last Row Bottom Color 2"))
                setLastRowBottomColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Text Color 2"))
                setTextColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Active Card Text Color"))
                setActiveCardTextColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Section Header Color"))
                setSectionHeaderColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Section Header Text Color"))
                setSectionHeaderTextColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Row Selected Color 2"))
                setRowSelectedColor2(ColorValue.parse(value).toInt());

            else

            if (name.equals("Header Text Color"))
                setHeaderTextColor(ColorValue.parse(value).toInt());

            else

            if (name.equals("Header Text Shadow Color"))
                setHeaderTextShadowColor(ColorValue.parse(value).toInt());
        }
    }

    /**
     * Applies a 40-field pipe definition through the setters, so each changed value sets modified.
     * A string with fewer than 40 fields, null included, changes nothing; extra fields are
     * ignored, and field 0, the name, is never read.
     */
    public void applyDefinition(String text) {
        if (text == null)
            text = "";

        // The -1 limit keeps trailing empty fields, so a definition whose last fields are empty
        // still counts 40.
        String[] array = text.split("\\|", -1);

        if (array.length >= 40) {
            // Field 1 is also copied into the search bar tint; field 2 then sets the search bar
            // value it keeps.
            setTintColor(ColorValue.parse(array[1]).toInt());
            setSearchBarTintColor(ColorValue.parse(array[2]).toInt());
            setToolbarTintColor(ColorValue.parse(array[3]).toInt());
            setBarTitleColor(ColorValue.parse(array[4]).toInt());
            setBarButtonColor(ColorValue.parse(array[5]).toInt());
            setBarLineColor(ColorValue.parse(array[6]).toInt());
            // Field 7 is the picture name; an empty field, as in the table entries without a
            // picture, becomes null.
            setPictureName(array[7]);
            setBackgroundColor(ColorValue.parse(array[8]).toInt());
            setEffect(util.parseInt(array[9]));
            setEffectStrength(util.parseInt(array[10]));
            // The switch fields 11 and 26 turn on only for the value 1.
            setBackground2UseMaster(util.parseInt(array[11]) == 1);
            setBackgroundColor2(ColorValue.parse(array[12]).toInt());
            setEffect2(util.parseInt(array[13]));
            setEffectStrength2(util.parseInt(array[14]));
            setRowColor(ColorValue.parse(array[15]).toInt());
            setRowTopColor(ColorValue.parse(array[16]).toInt());
            setRowBottomColor(ColorValue.parse(array[17]).toInt());
            setRowHighlightColor(ColorValue.parse(array[18]).toInt());
            setLastRowBottomColor(ColorValue.parse(array[19]).toInt());
            setTextColor(ColorValue.parse(array[20]).toInt());
            setRightInfoTextColor(ColorValue.parse(array[21]).toInt());
            setRowSelectedColor(ColorValue.parse(array[22]).toInt());
            setSectionHeaderColor1(ColorValue.parse(array[23]).toInt());
            setSectionHeaderTextColor1(ColorValue.parse(array[24]).toInt());
            setStatIconColor(ColorValue.parse(array[25]).toInt());
            setList2UseMaster(util.parseInt(array[26]) == 1);
            setRowColor2(ColorValue.parse(array[27]).toInt());
            setRowTopColor2(ColorValue.parse(array[28]).toInt());
            setRowBottomColor2(ColorValue.parse(array[29]).toInt());
            setRowAlternateColor(ColorValue.parse(array[30]).toInt());
            setRowHighlightColor2(ColorValue.parse(array[31]).toInt());
            setLastRowBottomColor2(ColorValue.parse(array[32]).toInt());
            setTextColor2(ColorValue.parse(array[33]).toInt());
            setActiveCardTextColor(ColorValue.parse(array[34]).toInt());
            setSectionHeaderColor(ColorValue.parse(array[35]).toInt());
            setSectionHeaderTextColor(ColorValue.parse(array[36]).toInt());
            setRowSelectedColor2(ColorValue.parse(array[37]).toInt());
            setHeaderTextColor(ColorValue.parse(array[38]).toInt());
            setHeaderTextShadowColor(ColorValue.parse(array[39]).toInt());
        }
    }

    public String getName() {
        return name;
    }

    /**
     * There are two separate dirty flags. modified means the look changed, so the definition is
     * re-serialized into userDef. needsSave means a stored field changed: name, baseDef, userDef,
     * custom flag or sort order. Either flag causes a full row update, and both are cleared
     * once the update succeeded; a failed update keeps them, so a later save retries it.
     */
    public void save() {
        if (modified || needsSave) {
            if (modified)
                setUserDef(toDefinitionString());

            if (updateStatement == null)
                try {
                    updateStatement = appSettings.getDatabase2().compileStatement("update Theme set Name = ?, BaseDef = ?, UserDef = ?, Blob1 = ?, SortOrder = ? where ThemeID = ?");
                } catch (SQLException e) {
                    util.logError("Failed to prepare statement (appTheme update) with message: " + e.getLocalizedMessage());
                    // Returning here keeps both flags set, so the next save tries again.
                    return;
                }

            // Same flag blob layout as insert, rebuilt each time from the current isBuiltIn,
            // isCustom and themeIndex.
            byte[] blob = new byte[8];
            for (int i = 0; i < 8; i++) blob[i] = (byte)0;
            blob[0] = (byte)((isBuiltIn? 1: 0) + (isCustom? 2: 0));
            blob[1] = (byte)(themeIndex == -1? 99: themeIndex);

            // Bind positions follow the placeholders of the update statement, with ThemeID last
            // for the where clause.
            updateStatement.bindString(1, name == null? "": name);
            updateStatement.bindString(2, baseDef == null? "": baseDef);
            updateStatement.bindString(3, userDef == null? "": userDef);
            updateStatement.bindBlob(4, blob);
            updateStatement.bindLong(5, sortOrder);
            updateStatement.bindLong(6, themeId);

            try {
                updateStatement.execute();
                modified = false;
                needsSave = false;
            } catch (SQLException e) {
                util.logError("Failed to execute query (appTheme update) with message: " + e.getLocalizedMessage());
            }

            // Runs after success and failure alike, so the shared statement carries no values into
            // its next use.
            updateStatement.clearBindings();
        }
    }

    public int getSearchBarTintColor() {
        return searchBarTintColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBarButtonColor(int barButtonColor) {
        if (this.barButtonColor == barButtonColor)
            return;

        this.barButtonColor = barButtonColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffect() {
        return effect;
    }

    public void setBarLineColor(int barLineColor) {
        if (this.barLineColor == barLineColor)
            return;

        this.barLineColor = barLineColor;
        modified = true;

        if (appSettings.getPreferences() != null)
            appSettings.getPreferences().setChanged(true);
    }

    public int getEffectStrength() {
        return effectStrength;
    }


    /**
     * Same as closeStatements.
     */
    public static void clearCache() { closeStatements(); }
    public int getCellColor() { return getRowColor(); }
    /**
     * The Dark aliases return the effective second-list values chosen by list2UseMaster, while
     * their plain counterparts return the first list's fields.
     */
    public int getDarkCellColor() { return getEffectiveRowColor(); }
    public int getSelectedCellColor() { return getRowSelectedColor(); }
    public int getSeparatorColor() { return getRowBottomColor(); }
    public int getDarkSeparatorColor() { return getEffectiveRowBottomColor(); }
    public int getEndSeparatorColor() { return getLastRowBottomColor(); }
    public int getDarkEndSeparatorColor() { return getEffectiveLastRowBottomColor(); }
    public int getDarkTextColor() { return getEffectiveTextColor(); }
    /**
     * Secondary text is the effective text color at half alpha.
     */
    public int getSecondaryTextColor() { return getDimmedEffectiveColor(); }
    public int getValueColor() { return getRightInfoTextColor(); }
    public int getDetailColor() { return getRightInfoTextColor(); }
    public int getHeaderColor() { return getSectionHeaderColor(); }
    public int getSectionTextColor() { return getHeaderTextColor(); }
    public int getBarColor() { return getToolbarTintColor(); }
    public int getBottomBarColor() { return getToolbarTintColor(); }
    public int getSearchBarColor() { return getSearchBarTintColor(); }
    public int getButtonColor() { return getBarButtonColor(); }
    public int getAccentColor() { return getTintColor(); }
    public int getEditColor() { return getRowColor(); }
    public int getLineColor() { return getRowBottomColor(); }
    public int getNoteColor() { return getHeaderTextColor(); }
    /**
     * Lowercase headerColor returns the search bar tint, not the section header color that
     * getHeaderColor returns.
     */
    public int headerColor() { return getSearchBarTintColor(); }
    public int barColor() { return getToolbarTintColor(); }
    public int tintColor() { return getTintColor(); }
    public int getSurfaceColor() { return getSearchBarTintColor(); }
    public int getPrimaryColor() { return getSearchBarTintColor(); }
    public int getSecondaryColor() { return getToolbarTintColor(); }
    public int getFooterColor() { return getToolbarTintColor(); }
    public int getColorInt() { return getTintColor(); }
    /**
     * Both names decide by the background luminance in isDark.
     */
    public boolean isDarkTheme() { return isDark(); }
    public String getImage() { return getPictureName(); }
    public int getColor() { return getBackgroundColor(); }

    /** A theme is dark when its background is closer to black than to white. */
    public boolean isDark() {
        // Color.luminance returns a relative luminance from 0 to 1: white gives 1.0 and counts as
        // light, black gives 0.0 and counts as dark. Only backgroundColor counts, never
        // backgroundColor2.
        return android.graphics.Color.luminance(backgroundColor) < 0.5f;
    }

    /**
     * Orders themes by ascending sortOrder, with equal values comparing as 0. Comparing with < and
     * > instead of subtracting cannot overflow, even for extreme int values.
     */
    private static class SortOrderComparator implements Comparator
    {
       public int compareSortOrder(Theme t1, Theme t2) {
            if (t1.getSortOrder() < t2.getSortOrder())
                return -1;
            if (t1.getSortOrder() > t2.getSortOrder())
                return 1;
            return 0;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            // The raw Comparator casts both arguments, so only lists of Theme objects can be
            // sorted with it.
            return compareSortOrder((Theme)arg0, (Theme)arg1);
        }
    }

}
