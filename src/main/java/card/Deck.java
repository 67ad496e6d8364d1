package card;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.AppSettings;
import app.settings.AppUtils;
import app.util.ColorValue;
import geometry.Margins;

/**
 * A card theme: the look of the study screen (card style and colours, background and card pictures, effects,
 * icons, borders and margins) as "Name<TAB>Value" settings, one row of the CardTheme table, in a DeckGroup.
 */
public class Deck {
	/** Icon colour names by number, as the theme editor offers them. */
	private static final String[] ICON_COLORS = {"White", "Black", "White with Shadow", "Black with Shadow"};
	private static final HashMap<Integer, Deck> cache = new HashMap<Integer, Deck>();

	private int id;
	private int baseThemeId;
	private int order;
	private String name = "";
	private String originalName = "";
	private DeckGroup group;
	/** The settings as stored (the base) and as edited. */
	private String originalSettings = "";
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
	private boolean changed;
	private boolean hidden;

	/** One side of the card (or of the background): colours and the kind of background. */
	public class Side {
		private final int index;

		Side(int index) {
			this.index = index;
		}

		public int getBackgroundType() {
			return getInt("Background Type " + (index + 1));
		}

		public int getBackgroundColor() {
			return Deck.this.getBackgroundColor(index).toColor();
		}

		public int getColor() {
			return getCardColor(index).toColor();
		}

		public int color() {
			return getColor();
		}

		public int textColor() {
			return getTextColor(index).toColor();
		}

		/** Opacity of the card in percent. */
		public int getScore() {
			return values.containsKey("Card Opacity") ? getInt("Card Opacity") : 100;
		}
	}

	public Deck() {
	}

	private String get(String key) {
		return values.get(key);
	}

	private int getInt(String key) {
		try {
			return Integer.parseInt(values.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private ColorValue getColor(String key) {
		return ColorValue.parse(values.get(key), true);
	}

	private void set(String key, Object value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value instanceof ColorValue ? ((ColorValue) value).format() : value.toString());
		changed = true;
	}

	// ---- the table ----

	private static Deck fromRow(Cursor cursor) {
		Deck theme = new Deck();
		theme.id = cursor.getInt(0);
		theme.group = DeckGroup.findOrAdd(cursor.getString(1));
		theme.name = theme.originalName = cursor.getString(2);
		theme.baseThemeId = cursor.getInt(3);
		theme.originalSettings = cursor.getString(4) == null ? "" : cursor.getString(4);
		theme.order = cursor.getInt(5);
		theme.hidden = cursor.getInt(6) != 0;
		theme.applySettings(theme.originalSettings);
		theme.changed = false;
		return theme;
	}

	/** Reads every card theme into its group (once). */
	static void loadThemes() {
		if (!cache.isEmpty())
			return;
		Cursor cursor = AppSettings.getInstance().getDatabase().rawQuery(
				"select ThemeID, GroupName, Name, BaseThemeID, Settings, SortOrder, Hidden from CardTheme order by SortOrder", null);
		while (cursor.moveToNext()) {
			Deck theme = fromRow(cursor);
			cache.put(theme.id, theme);
			theme.group.getThemes().add(theme);
		}
		cursor.close();
	}

	public static void clearCache() {
		cache.clear();
		DeckGroup.clear();
	}

	public void save() {
		ContentValues row = new ContentValues();
		row.put("GroupName", group == null ? "" : group.getName());
		row.put("Name", name);
		row.put("BaseThemeID", baseThemeId);
		row.put("Settings", getSettingsText());
		row.put("SortOrder", order);
		row.put("Hidden", hidden ? 1 : 0);
		if (id == 0) {
			id = (int) AppSettings.getInstance().getDatabase().insert("CardTheme", null, row);
			cache.put(id, this);
		} else
			AppSettings.getInstance().getDatabase().update("CardTheme", row, "ThemeID = ?", new String[] {String.valueOf(id)});
		originalSettings = getSettingsText();
		originalName = name;
		changed = false;
	}

	void delete() {
		AppSettings.getInstance().getDatabase().delete("CardTheme", "ThemeID = ?", new String[] {String.valueOf(id)});
		cache.remove(id);
	}

	public static Deck findById(int themeId) {
		loadThemes();
		return cache.get(themeId);
	}

	/** A theme by "Group/Name"; the empty name gives the default theme. */
	public static Deck findByQualifiedName(String qualifiedName) {
		loadThemes();
		for (Deck theme : cache.values())
			if (theme.getQualifiedName().equals(qualifiedName))
				return theme;
		return qualifiedName.length() == 0 ? getDefault() : null;
	}

	/** The first stored theme, or a blank one when none is stored. */
	public static Deck getDefault() {
		loadThemes();
		return cache.isEmpty() ? new Deck() : cache.values().iterator().next();
	}

	public static Deck load(int themeId) {
		Deck theme = findById(themeId);
		return theme != null ? theme : getDefault();
	}

	/** The theme at a position of the stored order. */
	public static Deck themeFor(int index) {
		loadThemes();
		ArrayList<Deck> themes = new ArrayList<Deck>(cache.values());
		return index >= 0 && index < themes.size() ? themes.get(index) : getDefault();
	}

	/** The settings a built-in theme starts from: those of its base theme in the bundled database. */
	public static String getDefaultSettings(int baseThemeId) {
		String path = getBasePath() + "Temp/CardThemes.sql", settings = "";
		if (AppUtils.getInstance().copyAsset("Flashcards.sql", path, true) != null)
			return settings;
		SQLiteDatabase bundled = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = bundled.rawQuery("select Settings from CardTheme where ThemeID = ?", new String[] {String.valueOf(baseThemeId)});
		if (cursor.moveToFirst())
			settings = cursor.getString(0);
		cursor.close();
		bundled.close();
		return settings;
	}

	// ---- identity ----

	public int getId() {
		return id;
	}

	public int getBaseThemeId() {
		return baseThemeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		changed = true;
	}

	public void restoreName() {
		name = originalName;
	}

	public String getListName() {
		return hidden ? name + " (hidden)" : name;
	}

	public String getFullName() {
		return group == null ? name : group.getDisplayName() + " - " + name;
	}

	/** "Group - Name", the bare name in Basic and Other (as Theme names its own); it names the exported file, so no "/". */
	public String getQualifiedName() {
		return group == null || group.getName().equals("Basic") || group.getName().equals("Other") ? name : group.getName() + " - " + name;
	}

	public DeckGroup getGroup() {
		return group;
	}

	void setGroup(DeckGroup group) {
		this.group = group;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		changed = true;
	}

	public void setOrder(int order) {
		this.order = order;
		changed = true;
	}

	/** Themes the user made (in a user group) against the built-in ones. */
	public boolean isUserTheme() {
		return group != null && group.isUserGroup();
	}

	public boolean isChanged() {
		return changed;
	}

	// ---- settings text ----

	/** "Name<TAB>Value" lines (CRLF) of every setting. */
	public String getSettingsText() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet())
			text.append(e.getKey()).append('\t').append(e.getValue()).append("\r\n");
		return text.toString();
	}

	public void applySettings(String text) {
		values.clear();
		importText(text);
	}

	/** Reads "Name<TAB>Value" lines over the current settings. */
	public void importText(String text) {
		if (text == null)
			return;
		for (String line : text.split("\r?\n")) {
			int tab = line.indexOf('\t');
			if (tab > 0)
				values.put(line.substring(0, tab), line.substring(tab + 1));
		}
		changed = true;
	}

	/** The settings when they differ from the theme's defaults (a built-in theme's base, else those it was saved with), or null. */
	public String getCustomSettings() {
		String defaults = isUserTheme() || baseThemeId == 0 ? originalSettings : getDefaultSettings(baseThemeId);
		return getSettingsText().equals(defaults) ? null : getSettingsText();
	}

	public String getOriginalSettings() {
		return originalSettings;
	}

	/** The theme as a file: its name line, then its settings. */
	public String getExportText() {
		return "Name\t" + name + "\r\n" + getSettingsText();
	}

	// ---- pictures ----

	public static String getBasePath() {
		return AppSettings.getInstance().getDataPath();
	}

	public static String getPictureFolder() {
		return getBasePath() + "Theme Pictures/";
	}

	/** File name of a theme picture in the picture folder, portrait or landscape ("* name" is a user picture). */
	public static String getPictureFileName(String name, boolean portrait) {
		return (name.startsWith("* ") ? name.substring(2) : name) + (portrait ? "" : "_l") + ".png";
	}

	/** A theme picture's path under getBasePath(), in landscape when asked; a built-in picture keeps its name. */
	public static String getFileName(String name, boolean landscape) {
		return name.startsWith("* ") ? "Theme Pictures/" + getPictureFileName(name, !landscape) : name;
	}

	/** The names of the pictures in the picture folder, as "* name" when marked. */
	public static ArrayList<String> getPictureNames(boolean marked) {
		ArrayList<String> names = new ArrayList<String>();
		String[] files = new File(getPictureFolder()).list();
		if (files != null)
			for (String file : files)
				if (file.endsWith(".png") && !file.endsWith("_l.png"))
					names.add((marked ? "* " : "") + file.substring(0, file.length() - 4));
		return names;
	}

	/** The files (portrait and landscape) of the user pictures this theme uses. */
	public ArrayList<String> getPictureFiles() {
		ArrayList<String> files = new ArrayList<String>();
		for (String picture : new String[] {getBackgroundPicture(), getCardPicture()})
			if (picture != null && picture.startsWith("* ")) {
				files.add(getPictureFileName(picture, true));
				files.add(getPictureFileName(picture, false));
			}
		return files;
	}

	/** Saves a picture as PNG into the picture folder, as its portrait or landscape file. */
	public static void savePicture(Bitmap bitmap, String name, boolean portrait) {
		new File(getPictureFolder()).mkdirs();
		try (FileOutputStream out = new FileOutputStream(getPictureFolder() + getPictureFileName(name, portrait))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			android.util.Log.e("Deck", "savePicture", e);
		}
	}

	public static Point getScreenSize() {
		DisplayMetrics metrics = AppSettings.getInstance().getApplication().getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static String iconColorName(int color) {
		return ICON_COLORS[Math.max(0, Math.min(ICON_COLORS.length - 1, color))];
	}

	public static int parseIconColor(String name) {
		for (int i = 0; i < ICON_COLORS.length; i++)
			if (ICON_COLORS[i].equals(name))
				return i;
		return 0;
	}

	/** Suffix of the button pictures of a button style ("" for the standard style). */
	public static String getStyleSuffix(int style) {
		return style == 0 ? "" : "_" + style;
	}

	public static String describe(int style) {
		return getStyleSuffix(style);
	}

	public static String iconSuffix(int scheme) {
		return colorSuffix(scheme);
	}

	/** Suffix of the button pictures of a colour scheme: light schemes use the dark pictures. */
	public static String colorSuffix(int scheme) {
		return scheme == 0 || scheme == 2 ? "" : "_w";
	}

	/** Suffix of the answer icons: the filled ("g") correct icon, in the scheme's colour. */
	public static String answerIconSuffix(int scheme, boolean correct) {
		return (correct ? "g" : "") + colorSuffix(scheme);
	}

	/** Sorts themes by their order, then name. */
	public static void sort(java.util.List<Deck> themes) {
		java.util.Collections.sort(themes, new java.util.Comparator<Deck>() {
			@Override
			public int compare(Deck a, Deck b) {
				return a.order != b.order ? a.order - b.order : a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	// ---- the look ----

	public Side getSide(int side) {
		return new Side(side);
	}

	public Side getCard(int side) {
		return new Side(side);
	}

	public Side backgroundStyle() {
		return new Side(0);
	}

	public Side textStyle() {
		return new Side(0);
	}

	public ColorValue getBackground() {
		return getBackgroundColor();
	}

	public ColorValue getBackgroundColor() {
		return getColor("Background Color");
	}

	public ColorValue getBackgroundColor(int side) {
		return values.containsKey("Background Color " + (side + 1)) ? getColor("Background Color " + (side + 1)) : getBackgroundColor();
	}

	public void setBackgroundColor(ColorValue color) {
		set("Background Color", color);
	}

	public ColorValue getCardColor(int side) {
		return getColor("Card Color " + (side + 1));
	}

	public void setCardColor(ColorValue color, int side) {
		set("Card Color " + (side + 1), color);
	}

	public ColorValue getCardBackground(int side) {
		return getCardColor(side);
	}

	public ColorValue getColor(int side) {
		return getCardColor(side);
	}

	public ColorValue getTextColor(int side) {
		return getColor("Text Color " + (side + 1));
	}

	public void setTextColor(ColorValue color, int side) {
		set("Text Color " + (side + 1), color);
	}

	public ColorValue getBottomTextColor() {
		return getColor("Bottom Text Color");
	}

	public void setBottomTextColor(ColorValue color) {
		set("Bottom Text Color", color);
	}

	public ColorValue getBottomTextBackground() {
		return getColor("Bottom Text Background");
	}

	public void setBottomTextBackground(ColorValue color) {
		set("Bottom Text Background", color);
	}

	public ColorValue getDividerColor() {
		return getColor("Divider Color");
	}

	public boolean hasDivider() {
		return values.containsKey("Divider Color");
	}

	public String getBackgroundPicture() {
		return get("Background Picture");
	}

	public void setBackgroundPicture(String picture) {
		set("Background Picture", picture);
	}

	public String getCardPicture() {
		return get("Card Picture");
	}

	public void setCardPicture(String picture) {
		set("Card Picture", picture);
	}

	public String backgroundImage() {
		return getBackgroundPicture();
	}

	public String getFrontImage() {
		return get("Front Picture") != null ? get("Front Picture") : getCardPicture();
	}

	public String getBackImage() {
		return get("Back Picture") != null ? get("Back Picture") : getCardPicture();
	}

	public String borderImage() {
		return get("Border Picture");
	}

	/** Resource ids of bundled pictures for portrait and landscape (0 when a file is used). */
	public int portraitImageId() {
		return getInt("Portrait Picture Id");
	}

	public int landscapeImageId() {
		return getInt("Landscape Picture Id");
	}

	public int borderPortraitId() {
		return getInt("Border Portrait Id");
	}

	public int borderLandscapeId() {
		return getInt("Border Landscape Id");
	}

	/** A colour counts as dark when its brightness is below one half. */
	private static boolean isDark(ColorValue color) {
		return color.red() * 0.299f + color.green() * 0.587f + color.blue() * 0.114f < 0.5f;
	}

	public boolean isDark(int side) {
		return isDark(getBackgroundColor(side));
	}

	public boolean isDarkTheme(int side) {
		return isDark(side);
	}

	public boolean isDarkMode() {
		return isDark(0);
	}

	/** Text is drawn light on a dark card. */
	public boolean isInverted(int side) {
		return isDark(getCardColor(side));
	}

	public boolean isTransparentBackground() {
		return getBackgroundColor().alpha() == 0;
	}

	public boolean isSingleSided() {
		return !values.containsKey("Card Color 2");
	}

	public boolean isSlotVisible(int slot) {
		return !"0".equals(get("Slot Visible " + (slot + 1)));
	}

	/** Bit flags of a side: 1 light icons, 2 light buttons. */
	public boolean hasFlag(int side) {
		return (getInt("Flags " + (side + 1)) & 1) != 0;
	}

	public boolean hasOption(int side) {
		return (getInt("Flags " + (side + 1)) & 2) != 0;
	}

	public Margins getPadding() {
		return new Margins(getMargin(), getTopPadding(), getMargin(), getBottomPadding());
	}

	public int topMargin() {
		return getInt("Top Margin");
	}

	public int sideMargin() {
		return getInt("Side Margin");
	}

	public int bottomMargin() {
		return getInt("Bottom Margin");
	}

	public int borderStyle() {
		return getInt("Border Style");
	}

	/** The top buttons' opacity (0 to 100), as the card theme's editor sets it. */
	public int buttonFade() {
		return getTopIconOpacity();
	}

	public int colorScheme() {
		return getInt("Color Scheme");
	}

	public int getBackGradientAlpha() {
		return getInt("Back Gradient Alpha");
	}

	public int getBackGradientType() {
		return getInt("Back Gradient Type");
	}

	public int getBackgroundEffect() {
		return getInt("Background Effect");
	}

	public int getBackgroundEffectStrength() {
		return getInt("Background Effect Strength");
	}

	public int getBarBottomMargin() {
		return getInt("Bar Bottom Margin");
	}

	public int getBarSideMargin() {
		return getInt("Bar Side Margin");
	}

	public int getBottomIconColor() {
		return getInt("Bottom Icon Color");
	}

	public int getBottomIconOpacity() {
		return getInt("Bottom Icon Opacity");
	}

	public int getBottomPadding() {
		return getInt("Bottom Padding");
	}

	/** The bottom buttons' opacity (0 to 100), as the card theme's editor sets it. */
	public int getButtonAlpha() {
		return getBottomIconOpacity();
	}

	public int getCardEffect() {
		return getInt("Card Effect");
	}

	public int getCardEffectStrength() {
		return getInt("Card Effect Strength");
	}

	public int getCardOffset() {
		return getInt("Card Offset");
	}

	public int getCardStyle() {
		return getInt("Card Style");
	}

	public int getColorScheme() {
		return getInt("Color Scheme");
	}

	public int getGradientAlpha() {
		return getInt("Gradient Alpha");
	}

	public int getGradientType() {
		return getInt("Gradient Type");
	}

	public int getHeaderHeight() {
		return getInt("Header Height");
	}

	public int getLayoutMode() {
		return getInt("Layout Mode");
	}

	public int getLayoutStyle() {
		return getInt("Layout Style");
	}

	public int getMargin() {
		return getInt("Margin");
	}

	public int getShadowAlpha() {
		return getInt("Shadow Alpha");
	}

	public int getShadowStrength() {
		return getInt("Shadow Strength");
	}

	public int getStyle() {
		return getInt("Style");
	}

	public int getTextSize() {
		return getInt("Text Size");
	}

	public int getToolbarHeight() {
		return getInt("Toolbar Height");
	}

	public int getTopIconColor() {
		return getInt("Top Icon Color");
	}

	public int getTopIconOpacity() {
		return getInt("Top Icon Opacity");
	}

	public int getTopPadding() {
		return getInt("Top Padding");
	}

	public void setBackgroundEffect(int value) {
		set("Background Effect", value);
	}

	public void setBackgroundEffectStrength(int value) {
		set("Background Effect Strength", value);
	}

	public void setBottomIconOpacity(int value) {
		set("Bottom Icon Opacity", value);
	}

	public void setCardEffect(int value) {
		set("Card Effect", value);
	}

	public void setCardEffectStrength(int value) {
		set("Card Effect Strength", value);
	}

	public void setCardStyle(int value) {
		set("Card Style", value);
	}

	public void setShadowStrength(int value) {
		set("Shadow Strength", value);
	}

	public void setTopIconOpacity(int value) {
		set("Top Icon Opacity", value);
	}

	public void setTopIconColor(int value) {
		set("Top Icon Color", value);
	}

	public void setBottomIconColor(int value) {
		set("Bottom Icon Color", value);
	}
}
