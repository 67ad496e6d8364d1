package app.card;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.elrarix.flashcards.features.wordlist.WordListState;

import app.listing.SectionBucket;
import app.settings.AppSettings;

/**
 * A deck, folder or combo deck: one row of the Deck table (its options and its other values kept as text), its
 * cards and categories, its place in the deck tree, and the study session run on it.
 */
public class Deck2 {
	/** Number of card layouts (category groups) a deck has. */
	private static final int GROUPS = 9;
	private static final HashMap<Integer, Deck2> cache = new HashMap<Integer, Deck2>();

	private int id;
	private int parentId;
	private int sortOrder;
	private int type;
	private String name = "";
	private final DeckConfig config = new DeckConfig();
	/** The deck's other stored values (description, code, media folder, filters, counters...). */
	private final DeckConfig info = new DeckConfig();
	private Deck2 parent;
	private final ArrayList<Deck2> children = new ArrayList<Deck2>();
	private final ArrayList<Deck2> sources = new ArrayList<Deck2>();
	private final ArrayList<Deck2> layouts = new ArrayList<Deck2>();
	private ArrayList<CardItem> cards;
	private SectionBucket[] categoryGroups;
	private DeckUtil style;
	private PresetTable layoutTable;
	private boolean dirty;
	private boolean selected;
	private boolean deleted;
	private int bulkDepth;

	// the study session
	private final ArrayList sessionCards = new ArrayList();
	private final ArrayList<Integer> results = new ArrayList<Integer>();
	private final ArrayList answered = new ArrayList();
	private int position;
	private int round;
	private boolean browseMode;
	private boolean paused;
	private boolean active;
	private boolean started;
	private boolean pending;
	private boolean randomized = true;
	private boolean flipped;
	private boolean isAnswered;
	private double startTime;
	private double endTime;
	private double elapsed;
	private double timerStart;
	private double timeLimit;

	public boolean alwaysShowPanel, chineseMode, cloudDeck, dictionaryDeck, extendedFields, hasExtraContent,
			hasLanguageToggle, intro, isPaid, isRemote, isTocfl, isWordList, modified, needsReload, noAutoCorrect, pageSize,
			quizOnly, readOnly, repeatMissedMode, showFront = true, textChanged, timerRunning, usesSubDecks, viewOnly,
			vocabMode, wordListChanged;
	public ArrayList vocabResults = new ArrayList();
	/** Due cards counted for the due-cards notice. */
	public int dueCount;

	public Deck2() {
		config.copyFrom(AppSettings.getInstance().getPreferences().getDefaultOptions());
	}

	public Deck2(int parentId, int sortOrder, String name, String description, int type, String code, boolean folder,
			String mediaDir, int sourceId, int version, int libraryId, int quizletId, String author, String notes,
			String subjects, String fileName, String syncPath, int linkedDeckId, String pathPrefix, int mediaDeckId,
			int folderId, int groupId, int number, boolean premium, boolean protectedDeck, boolean encrypted,
			boolean comboType2, boolean pushBack, String specialName, int layoutType, boolean syncOn, boolean rememberOrder,
			boolean reversed, int sortIndex, int groupIndex, String sharedId, String languageCode, String builtInName,
			String presetName, DeckUtil style, String deckCode, int cloudDeckId) {
		this();
		this.parentId = parentId;
		this.sortOrder = sortOrder;
		this.name = name == null ? "" : name;
		this.type = type;
		this.style = style;
		info.put("Description", description);
		info.put("Code", code);
		info.put("Folder", folder);
		info.put("MediaDir", mediaDir);
		info.put("SourceId", sourceId);
		info.put("Version", version);
		info.put("LibraryId", libraryId);
		info.put("QuizletId", quizletId);
		info.put("Author", author);
		info.put("Notes", notes);
		info.put("Subjects", subjects);
		info.put("FileName", fileName);
		info.put("SyncPath", syncPath);
		info.put("LinkedDeckId", linkedDeckId);
		info.put("PathPrefix", pathPrefix);
		info.put("MediaDeckId", mediaDeckId);
		info.put("FolderId", folderId);
		info.put("GroupId", groupId);
		info.put("Number", number);
		info.put("Premium", premium);
		info.put("Protected", protectedDeck);
		info.put("Encrypted", encrypted);
		info.put("ComboType2", comboType2);
		info.put("PushBack", pushBack);
		info.put("SpecialName", specialName);
		info.put("LayoutType", layoutType);
		info.put("SyncOn", syncOn);
		info.put("RememberOrder", rememberOrder);
		info.put("Reversed", reversed);
		info.put("SortIndex", sortIndex);
		info.put("GroupIndex", groupIndex);
		info.put("SharedId", sharedId);
		info.put("LanguageCode", languageCode);
		info.put("BuiltInName", builtInName);
		info.put("PresetName", presetName);
		info.put("DeckCode", deckCode);
		info.put("CloudDeckId", cloudDeckId);
		dirty = true;
	}

	private static SQLiteDatabase db() {
		return AppSettings.getInstance().getDatabase();
	}

	// ---- the deck table ----

	/** Reads every deck row and returns the top-level decks, each with its children in sort order. */
	public static ArrayList loadDecks(SQLiteDatabase db) {
		ArrayList all = new ArrayList();
		Cursor cursor = db.rawQuery("select DeckID, ParentID, SortOrder, DeckType, Name, Options, Info from Deck order by SortOrder", null);
		while (cursor.moveToNext()) {
			Deck2 deck = new Deck2();
			deck.id = cursor.getInt(0);
			deck.parentId = cursor.getInt(1);
			deck.sortOrder = cursor.getInt(2);
			deck.type = cursor.getInt(3);
			deck.name = cursor.getString(4);
			deck.config.copyFrom(new DeckConfig(cursor.getString(5)));
			deck.info.copyFrom(new DeckConfig(cursor.getString(6)));
			all.add(deck);
		}
		cursor.close();
		cache.clear();
		for (Deck2 deck : (ArrayList<Deck2>) all)
			cache.put(deck.id, deck);
		ArrayList top = new ArrayList();
		for (Deck2 deck : (ArrayList<Deck2>) all) {
			Deck2 parent = cache.get(deck.parentId);
			if (parent == null)
				top.add(deck);
			else {
				deck.parent = parent;
				parent.children.add(deck);
			}
			for (String sourceId : deck.info.getText("Sources").split(",")) {
				Deck2 source = sourceId.length() == 0 ? null : cache.get(Integer.parseInt(sourceId));
				if (source != null)
					deck.sources.add(source);
			}
		}
		return top;
	}

	public void save() {
		ContentValues row = new ContentValues();
		row.put("ParentID", parent != null ? parent.id : parentId);
		row.put("SortOrder", sortOrder);
		row.put("DeckType", type);
		row.put("Name", name);
		row.put("Options", config.toString());
		StringBuilder sourceIds = new StringBuilder();
		for (Deck2 source : (ArrayList<Deck2>) sources)
			sourceIds.append(sourceIds.length() == 0 ? "" : ",").append(source.id);
		info.put("Sources", sourceIds.toString());
		row.put("Info", info.toString());
		if (id == 0) {
			id = (int) db().insert("Deck", null, row);
			cache.put(id, this);
		} else
			db().update("Deck", row, "DeckID = ?", new String[] {String.valueOf(id)});
		dirty = false;
	}

	/** Saves the deck when it has changes, or always when forced; its cards' changes go with it. */
	public void save(boolean force) {
		if (force || dirty)
			save();
		if (cards != null)
			for (CardItem card : (ArrayList<CardItem>) cards)
				card.saveData();
	}

	public void saveState() {
		save(false);
	}

	public void saveDeck() {
		save(true);
	}

	public void delete() {
		for (Deck2 child : (ArrayList<Deck2>) new ArrayList(children))
			child.delete();
		card.Card.deleteByDeck(id);
		Category.deleteAllForDeck(id);
		db().delete("Deck", "DeckID = ?", new String[] {String.valueOf(id)});
		if (parent != null)
			parent.children.remove(this);
		cache.remove(id);
		deleted = true;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public static void clearCache() {
		cache.clear();
	}

	/** Gives the decks of the list their list position as sort order and saves them. */
	public static void updateOrder(ArrayList decks) {
		for (int i = 0; i < decks.size(); i++) {
			((Deck2) decks.get(i)).sortOrder = i;
			((Deck2) decks.get(i)).save();
		}
	}

	public void setOrder(int order) {
		sortOrder = order;
		dirty = true;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void saveChildOrder() {
		updateOrder(children);
	}

	public void saveChildren(ArrayList list, boolean force) {
		for (Deck2 child : (ArrayList<Deck2>) (list == null ? children : list))
			child.save(force);
	}

	public static Deck2 findById(SQLiteDatabase db, int deckId, boolean load) {
		if (cache.isEmpty())
			loadDecks(db);
		Deck2 deck = cache.get(deckId);
		if (deck != null && load)
			deck.getCards();
		return deck;
	}

	public static Deck2 findById(ArrayList decks, int deckId, boolean inFolders) {
		return findDeck(decks, deckId, inFolders);
	}

	public static Deck2 findDeck(ArrayList decks, int deckId, boolean inFolders) {
		for (Deck2 deck : (ArrayList<Deck2>) collectDecks(decks, true, true, inFolders))
			if (deck.id == deckId)
				return deck;
		return null;
	}

	// ---- deck lists ----

	/**
	 * Flattens a deck tree: plain decks when decks is set, folders and combo decks when containers is set, and the
	 * members of folders when inFolders is set.
	 */
	public static ArrayList<Deck2> collectDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		ArrayList<Deck2> result = new ArrayList<Deck2>();
		for (Deck2 deck : (ArrayList<Deck2>) list) {
			boolean container = deck.isFolder() || !deck.sources.isEmpty();
			if (container ? containers : decks)
				result.add(deck);
			if (deck.isFolder() && inFolders)
				result.addAll(collectDecks(deck.children, decks, containers, true));
		}
		return result;
	}

	/**
	 * As collectDecks; mode 1 keeps the decks that have categories, mode 2 those with their own layouts, and
	 * withSubDecks adds each deck's sub-decks after it.
	 */
	public static ArrayList<Deck2> collectDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		ArrayList<Deck2> result = new ArrayList<Deck2>();
		for (Deck2 deck : (ArrayList<Deck2>) collectDecks(list, decks, containers, inFolders)) {
			if (mode == 1 && deck.getCategoryCount() == 0 || mode == 2 && deck.layouts.isEmpty())
				continue;
			result.add(deck);
			if (withSubDecks && !deck.isFolder())
				result.addAll(deck.children);
		}
		return result;
	}

	public static ArrayList<Deck2> filterDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> filterDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> listDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> listDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> loadDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> getDecksOf(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> getDeckList(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> getDecksFiltered(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> queryDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> collectDecksByMode(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> listDecksForStudy(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> buildDeckList(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	// ---- identity ----

	public int getId() {
		return id;
	}

	public int getDeckId() {
		return id;
	}

	public int deckId() {
		return id;
	}

	public String getKey() {
		return String.valueOf(id);
	}

	public String getName() {
		return name;
	}

	public String name() {
		return name;
	}

	public String title() {
		return name;
	}

	public String getDeckName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		dirty = true;
	}

	/** The name with the folder it is in, as "Folder / Deck". */
	public String getDisplayName() {
		return parent != null && parent.isFolder() ? parent.name + " / " + name : name;
	}

	public int getType() {
		return type;
	}

	public int getDeckType() {
		return type;
	}

	public int deckType() {
		return type;
	}

	public int getKind() {
		return type;
	}

	public String kind() {
		return info.getText("Kind");
	}

	public int getCardType() {
		return type;
	}

	public DeckConfig getConfig() {
		return config;
	}

	public DeckConfig getOptions() {
		return config;
	}

	public DeckConfig getSettings() {
		return config;
	}

	public DeckConfig settings() {
		return config;
	}

	public DeckConfig options() {
		return config;
	}

	public DeckConfig getStudyOptions() {
		return config;
	}

	public DeckConfig getDeck() {
		return config;
	}

	public DeckConfig getScheduler() {
		return config;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getMediaDir() {
		String dir = info.getText("MediaDir");
		return dir.length() != 0 ? dir : "Deck" + id;
	}

	/** The deck's media folder as a full path, ending with a slash. */
	public String getMediaDir(boolean create) {
		String path = AppSettings.getInstance().getDataPath() + "Media/" + getMediaDir() + "/";
		if (create)
			new java.io.File(path).mkdirs();
		return path;
	}

	public String getMediaPath(boolean create) {
		return getMediaDir(create);
	}

	public void setMediaDir(String dir) {
		info.put("MediaDir", dir);
		dirty = true;
	}

	// ---- the deck tree ----

	public int getParentId() {
		return parent != null ? parent.id : parentId;
	}

	public Deck2 getParentDeck() {
		return parent;
	}

	public Deck2 getRootDeck() {
		return parent == null ? this : parent.getRootDeck();
	}

	/** A plain deck: no folder and no combo deck. */
	public boolean isStandard() {
		return !isFolder() && sources.isEmpty();
	}

	public void setParentId(int parentId) {
		if (parent != null && parentId != parent.id) {
			parent.children.remove(this);
			parent = null;
		}
		this.parentId = parentId;
		dirty = true;
	}

	/** Names the text style the deck's fields use. */
	public void setStyle(String styleKey) {
		config.put("DeckKey", styleKey);
		style = null;
		dirty = true;
	}

	public void setFlipFade(boolean fade) {
		config.put("FlipFade", fade);
		dirty = true;
	}

	public boolean isFolder() {
		return info.getBool("Folder");
	}

	public boolean isFolderMember() {
		return parent != null && parent.isFolder();
	}

	public int getFolderId() {
		return isFolderMember() ? parent.id : 0;
	}

	public ArrayList<Deck2> getChildren() {
		return children;
	}

	public ArrayList<Deck2> getChildList() {
		return children;
	}

	public ArrayList<Deck2> getChildDecks() {
		return children;
	}

	public ArrayList<Deck2> getSubDecks() {
		return children;
	}

	public ArrayList<Deck2> getFolderDecks() {
		return isFolder() ? children : new ArrayList<Deck2>();
	}

	public ArrayList<Deck2> getAllSubDecks() {
		ArrayList<Deck2> all = new ArrayList<Deck2>();
		for (Deck2 child : (ArrayList<Deck2>) children) {
			all.add(child);
			all.addAll(child.getAllSubDecks());
		}
		return all;
	}

	public ArrayList<Deck2> getLeafDecks() {
		ArrayList<Deck2> leaves = new ArrayList<Deck2>();
		for (Deck2 deck : (ArrayList<Deck2>) getAllSubDecks())
			if (deck.children.isEmpty())
				leaves.add(deck);
		if (children.isEmpty())
			leaves.add(this);
		return leaves;
	}

	/** Adds a deck under this one (folder member or sub-deck), saving the change when asked. */
	public void addDeck(Deck2 deck, boolean save) {
		if (deck == null)
			return;
		if (deck.parent != null)
			deck.parent.children.remove(deck);
		deck.parent = this;
		deck.sortOrder = children.size();
		children.add(deck);
		if (save)
			deck.save();
	}

	public void removeDeck(Deck2 deck, boolean save) {
		children.remove(deck);
		deck.parent = null;
		deck.parentId = 0;
		if (save)
			deck.save();
	}

	public void linkSubDeck(Deck2 deck, boolean link) {
		if (link)
			addDeck(deck, true);
		else
			removeDeck(deck, true);
	}

	/** The decks a combo deck takes its cards from. */
	public ArrayList<Deck2> getSourceDecks() {
		return sources;
	}

	public ArrayList<Deck2> getLinkedDecks() {
		return sources;
	}

	public ArrayList<Deck2> getComboDecks() {
		return sources;
	}

	public Deck2 getSourceDeck() {
		return sources.isEmpty() ? this : (Deck2) sources.get(0);
	}

	public int getSourceCount() {
		return sources.size();
	}

	public boolean isMultiSource() {
		return sources.size() > 1;
	}

	public boolean isLinkedDeck() {
		return !sources.isEmpty();
	}

	public void addSourceDeck(Deck2 deck, boolean save) {
		if (deck != null && !sources.contains(deck))
			sources.add(deck);
		cards = null;
		dirty = true;
		if (save)
			save();
	}

	public void removeSourceDeck(Deck2 deck, boolean save) {
		sources.remove(deck);
		cards = null;
		dirty = true;
		if (save)
			save();
	}

	public void linkDeck(Deck2 deck, boolean link) {
		if (link)
			addSourceDeck(deck, true);
		else
			removeSourceDeck(deck, true);
	}

	/** The decks whose cards this deck shows: its sources for a combo deck, else itself. */
	public ArrayList<Deck2> getIncludedDecks() {
		ArrayList<Deck2> list = new ArrayList<Deck2>();
		if (sources.isEmpty())
			list.add(this);
		else
			list.addAll(sources);
		return list;
	}

	// ---- cards ----

	/** The deck's cards, read from the database the first time (a combo deck joins its sources' cards). */
	public ArrayList<CardItem> getCards() {
		if (cards == null) {
			cards = new ArrayList<CardItem>();
			if (sources.isEmpty())
				CardItem.loadCards(this, cards);
			else
				for (Deck2 source : (ArrayList<Deck2>) sources)
					cards.addAll(source.getCards());
		}
		return cards;
	}

	public void loadCards() {
		cards = null;
		getCards();
	}

	public void reloadCards(boolean resetSession) {
		loadCards();
		if (resetSession)
			resetSession();
	}

	public void refreshCards() {
		loadCards();
	}

	public ArrayList<CardItem> getCardList() {
		return getCards();
	}

	public ArrayList<CardItem> getAllCards() {
		return getCards();
	}

	public ArrayList<CardItem> getCardItems() {
		return getCards();
	}

	public int getCardCount() {
		return getCards().size();
	}

	public int cardCount() {
		return getCards().size();
	}

	public boolean hasCards() {
		return !getCards().isEmpty();
	}

	/** The categories of one group (layout). */
	public ArrayList<Category> getCardsAt(int index) {
		return getCategories(index);
	}

	public void insertCard(CardItem card, boolean save) {
		getCards().add(card);
		if (save)
			card.insertData();
	}

	public void putCard(CardItem card, boolean save) {
		if (!getCards().contains(card))
			getCards().add(card);
		if (save)
			card.saveData();
	}

	public void removeCard(CardItem card, boolean delete) {
		getCards().remove(card);
		sessionCards.remove(card);
		if (delete)
			card.clearAllMedia();
	}

	public void moveCardTo(int from, int to) {
		getCards().add(to, getCards().remove(from));
	}

	/** Cards in the order chosen by the deck's sort index (0 keeps the stored order), reversed when set. */
	public ArrayList<CardItem> getSortedCards() {
		ArrayList<CardItem> sorted = new ArrayList<CardItem>(getCards());
		if (getSortIndex() != 0)
			CardItem.setSortColumn(this, getSortIndex());
		if (isReversed())
			Collections.reverse(sorted);
		return sorted;
	}

	public ArrayList<CardItem> getCardsByCategory(int group) {
		ArrayList<CardItem> list = new ArrayList<CardItem>();
		for (CardItem card : (ArrayList<CardItem>) getCards())
			if (!card.getEntries(group).isEmpty())
				list.add(card);
		return list;
	}

	// ---- categories ----

	private SectionBucket[] groups() {
		if (categoryGroups == null) {
			categoryGroups = new SectionBucket[GROUPS];
			for (int i = 0; i < GROUPS; i++)
				categoryGroups[i] = new SectionBucket();
			if (id != 0)
				Category.loadForDeck(this, categoryGroups);
		}
		return categoryGroups;
	}

	public ArrayList<Category> getCategories(int group) {
		return groups()[group].getCategories();
	}

	public Category getCategory(int group, int index) {
		return (Category) getCategories(group).get(index);
	}

	public int getCategoryCount() {
		int count = 0;
		for (SectionBucket bucket : groups())
			count += bucket.getCategories().size();
		return count;
	}

	public void addCategory(Category category, boolean save) {
		getCategories(category.getGroupIndex() - 1).add(category);
		if (save)
			category.insert();
	}

	public void deleteCategory(Category category) {
		getCategories(category.getGroupIndex() - 1).remove(category);
		category.delete();
	}

	public void moveCategory(int group, int from, int to) {
		ArrayList list = getCategories(group);
		list.add(to, list.remove(from));
		for (int i = 0; i < list.size(); i++) {
			((Category) list.get(i)).setSortOrder(i);
			((Category) list.get(i)).saveIfDirty();
		}
	}

	public Category findCategoryById(int categoryId, int group) {
		for (Category category : (ArrayList<Category>) getCategories(group))
			if (category.getCategoryId() == categoryId)
				return category;
		return null;
	}

	public Category findCategoryByCloudId(int cloudId, int group) {
		for (Category category : (ArrayList<Category>) getCategories(group))
			if (category.getCloudId() == cloudId)
				return category;
		return null;
	}

	public Category findCategoryByName(String name, int group) {
		for (Category category : (ArrayList<Category>) getCategories(group))
			if (category.getName().equals(name))
				return category;
		return null;
	}

	public String getCategoryName(int categoryId, Deck2 deck) {
		for (int g = 0; g < GROUPS; g++) {
			Category category = (deck == null ? this : deck).findCategoryById(categoryId, g);
			if (category != null)
				return category.getName();
		}
		return "";
	}

	public void selectCategory(Category category) {
		category.setHidden(false);
	}

	public void deselectCategory(Category category) {
		category.setHidden(true);
	}

	// ---- layouts ----

	public ArrayList<Deck2> getLayouts() {
		return layouts;
	}

	public void deleteLayout(Deck2 layout) {
		layouts.remove(layout);
		dirty = true;
	}

	public void moveLayout(int from, int to) {
		layouts.add(to, layouts.remove(from));
		dirty = true;
	}

	public PresetTable getLayoutTable() {
		if (layoutTable == null)
			layoutTable = PresetTable.pickSet(info.getInt("LayoutType"), this);
		return layoutTable;
	}

	public PresetTable getPresetTable() {
		return getLayoutTable();
	}

	public DeckUtil getStyle() {
		if (style == null)
			style = new DeckUtil(AppSettings.getInstance().getPreferences().getDefaults());
		return style;
	}

	// ---- statistics ----

	/** The study record of one slot: local day number -> counts by data.DeckStats index. */
	public Map<Integer, int[]> getDailyStats(int slot) {
		Map<Integer, int[]> days = new LinkedHashMap<Integer, int[]>();
		for (String day : info.getText("Daily" + slot).split(";")) {
			String[] parts = day.split("[:,]");
			if (parts.length != data.DeckStats.COUNT + 1)
				continue;
			int[] counts = new int[data.DeckStats.COUNT];
			for (int i = 0; i < counts.length; i++)
				counts[i] = Integer.parseInt(parts[i + 1]);
			days.put(Integer.parseInt(parts[0]), counts);
		}
		return days;
	}

	/** Adds to one of today's counts of a slot. */
	private void addDailyStat(int slot, int index, int amount) {
		Map<Integer, int[]> days = getDailyStats(slot);
		int today = data.DeckStats.today();
		if (!days.containsKey(today))
			days.put(today, new int[data.DeckStats.COUNT]);
		days.get(today)[index] += amount;
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Integer, int[]> day : days.entrySet()) {
			text.append(text.length() == 0 ? "" : ";").append(day.getKey()).append(':');
			for (int i = 0; i < day.getValue().length; i++)
				text.append(i == 0 ? "" : ",").append(day.getValue()[i]);
		}
		info.put("Daily" + slot, text.toString());
		dirty = true;
	}

	/** Correct and total answers of the cards by interval: under 7 days, 7 to 21 days, 22 days and more. */
	public int[] getIntervalStats(int slot) {
		int[] stats = new int[6];
		for (CardItem card : getCards()) {
			int days = card.getIntervalHours(slot) / 24;
			int bucket = days < 7 ? 0 : days <= 21 ? 2 : 4;
			stats[bucket] += card.getCorrectCount(slot);
			stats[bucket + 1] += card.getTotalCount(slot);
		}
		return stats;
	}

	/** Counts the deck's due, new and answered cards in the study direction. */
	public void computeStats(stats.CardStats stats) {
		int side = config.getStatDirection();
		double now = System.currentTimeMillis() / 1000.0;
		for (CardItem card : getCards()) {
			stats.cardCount++;
			if (card.getStatus(side) == 0)
				stats.newCount++;
			else if (card.getNextViewDate(side) <= now)
				stats.dueCount++;
			stats.correctCount += card.getCorrectCount(side);
			stats.totalCount += card.getTotalCount(side);
			stats.scoreSum += card.getPercentCorrect(side);
		}
	}

	/**
	 * The progress bar's shares: [0] the part left blank (cards not counted), [1..5] the cards by learning state
	 * (new, learning, active, learned, mastered i.e. learned with 21+ day interval).
	 */
	public float[] getFractions() {
		float[] fractions = new float[6];
		int side = config.getStatDirection();
		int total = getCards().size();
		if (total == 0) {
			fractions[0] = 1;
			return fractions;
		}
		for (CardItem card : getCards()) {
			int status = card.getStatus(side);
			int band = status == 0 ? 1 : status == 1 ? (card.getStreak(side) == 0 ? 2 : 3)
					: card.getIntervalHours(side) >= 21 * 24 ? 5 : 4;
			fractions[band] += 1f / total;
		}
		return fractions;
	}

	public boolean isInactive() {
		return info.getBool("Inactive");
	}

	public String getTitle() {
		return name;
	}

	public void setLibraryId(int libraryId) {
		info.put("LibraryId", libraryId);
		dirty = true;
	}

	public void setProductId(String productId) {
		info.put("ProductId", productId);
		dirty = true;
	}

	/** The deck bought as the given store product. */
	public static Deck2 findByProductId(SQLiteDatabase db, String productId) {
		if (cache.isEmpty())
			loadDecks(db);
		for (Deck2 deck : cache.values())
			if (productId != null && productId.equals(deck.info.getText("ProductId")))
				return deck;
		return null;
	}

	// ---- the study session ----

	/** Starts a new session over the deck's cards, in random order when randomized is set. */
	public void resetSession() {
		sessionCards.clear();
		sessionCards.addAll(getCards());
		if (randomized)
			Collections.shuffle(sessionCards);
		results.clear();
		answered.clear();
		position = 0;
		round = 0;
		isAnswered = false;
		elapsed = 0;
		startTime = System.currentTimeMillis() / 1000.0;
	}

	public void clearSession() {
		sessionCards.clear();
		results.clear();
		answered.clear();
		position = 0;
	}

	public void resetCards() {
		resetSession();
	}

	public void resetOrder() {
		Collections.shuffle(sessionCards);
		position = 0;
	}

	public void resetProgress() {
		results.clear();
		answered.clear();
		position = 0;
	}

	public void reload() {
		reloadCards(true);
	}

	public void nextSession() {
		round++;
		resetSession();
	}

	public ArrayList getSessionCards() {
		return sessionCards;
	}

	public CardItem getActiveCard() {
		return position < sessionCards.size() ? (CardItem) sessionCards.get(position) : null;
	}

	public CardItem getNextCard() {
		return position + 1 < sessionCards.size() ? (CardItem) sessionCards.get(position + 1) : null;
	}

	public int getCardIndex() {
		return position;
	}

	public int getCurrentIndex() {
		return position;
	}

	public int position() {
		return position;
	}

	public int getPosition() {
		return position;
	}

	public int getTotalCount() {
		return sessionCards.size();
	}

	public int totalCount() {
		return sessionCards.size();
	}

	public int getTotalCards() {
		return sessionCards.size();
	}

	public int getCount() {
		return sessionCards.size();
	}

	public int getRemaining() {
		return sessionCards.size() - answered.size();
	}

	public int getCardsLeft() {
		return getRemaining();
	}

	public int getDoneCount() {
		return answered.size();
	}

	public int completedCount() {
		return answered.size();
	}

	public int getCorrectCount() {
		int correct = 0;
		for (int result : results)
			if (result > 0)
				correct++;
		return correct;
	}

	public int correctAnswers() {
		return getCorrectCount();
	}

	public ArrayList<Integer> getResults() {
		return results;
	}

	public ArrayList getAnswers() {
		return results;
	}

	public ArrayList getAnsweredCards() {
		return answered;
	}

	public boolean isComplete() {
		return !sessionCards.isEmpty() && answered.size() >= sessionCards.size();
	}

	public boolean isCompleted() {
		return isComplete();
	}

	public boolean isFinished() {
		return isComplete();
	}

	/** Records the answer to the active card (grade 0 wrong, above 0 right) and moves on. */
	public void answerCard(int grade, CardItem card) {
		CardItem target = card != null ? card : getActiveCard();
		if (target == null)
			return;
		results.add(grade);
		if (!answered.contains(target))
			answered.add(target);
		isAnswered = true;
		nextCard(true);
	}

	public void applyAnswer(CardItem card, int grade, Integer side, boolean save, Deck2 session) {
		int slot = side == null ? 0 : side;
		addDailyStat(slot, data.DeckStats.REPS, 1);
		if (card.getStatus(slot) == 0)
			addDailyStat(slot, data.DeckStats.NEW_CARDS, 1);
		if (grade > 0)
			addDailyStat(slot, data.DeckStats.CORRECT, 1);
		else if (card.getStatus(slot) != 0)
			addDailyStat(slot, data.DeckStats.RELEARN, 1);
		card.setStatus(grade > 0 ? 2 : 1, slot);
		(session != null ? session : this).answerCard(grade, card);
		if (save)
			card.saveData();
	}

	public void nextCard(boolean forward) {
		moveCard(forward);
	}

	public void moveCard(boolean forward) {
		position = Math.max(0, Math.min(sessionCards.size(), position + (forward ? 1 : -1)));
		isAnswered = false;
	}

	public void browseMove(boolean forward) {
		moveCard(forward);
	}

	public void moveBack() {
		moveCard(false);
	}

	public void removeCurrentCard() {
		if (position < sessionCards.size())
			sessionCards.remove(position);
	}

	public boolean isAnswered() {
		return isAnswered;
	}

	public void setAnswered(boolean answered) {
		isAnswered = answered;
	}

	public boolean isBrowseMode() {
		return browseMode;
	}

	public boolean isBrowsing() {
		return browseMode;
	}

	public void setBrowseMode(boolean browse) {
		browseMode = browse;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		if (paused && !this.paused)
			elapsed += System.currentTimeMillis() / 1000.0 - timerStart;
		else if (!paused && this.paused)
			timerStart = System.currentTimeMillis() / 1000.0;
		this.paused = paused;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStarted(boolean started) {
		this.started = started;
		if (started)
			timerStart = System.currentTimeMillis() / 1000.0;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean hasAnswerPending() {
		return pending;
	}

	public void clearPending() {
		pending = false;
	}

	public void setRandomized(boolean randomized) {
		this.randomized = randomized;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipState(boolean flipped) {
		this.flipped = flipped;
	}

	public int getRoundCount() {
		return round;
	}

	public double getStartTime() {
		return startTime;
	}

	public void setStartTime(double time) {
		startTime = time;
	}

	public void setEndTime(int time) {
		endTime = time;
	}

	public double getTimerStart() {
		return timerStart;
	}

	public void setTimerStart(double time) {
		timerStart = time;
	}

	public void setTimerRunning(boolean running) {
		timerRunning = running;
	}

	/** Seconds studied: the time saved at pauses plus the running stretch. */
	public double getElapsedTime() {
		return elapsed + (timerRunning && !paused && timerStart != 0 ? System.currentTimeMillis() / 1000.0 - timerStart : 0);
	}

	public double getElapsed() {
		return getElapsedTime();
	}

	public int getElapsedSeconds() {
		return (int) getElapsedTime();
	}

	public long getSessionMillis() {
		return (long) (getElapsedTime() * 1000);
	}

	public void setElapsedTime(double seconds) {
		elapsed = seconds;
	}

	public void setElapsed(double seconds) {
		elapsed = seconds;
	}

	public void setElapsed(int seconds) {
		elapsed = seconds;
	}

	public double getResultTime() {
		return endTime != 0 ? endTime - startTime : getElapsedTime();
	}

	public double getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(double seconds) {
		timeLimit = seconds;
	}

	/** The time left (or used, without a limit) as m:ss. */
	public String getTimerText() {
		int seconds = (int) (timeLimit > 0 ? Math.max(0, timeLimit - getElapsedTime()) : getElapsedTime());
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** The number of the session's cards in each card status (index = CardItem status). */
	public int[] getStatusCounts() {
		int[] counts = new int[8];
		for (CardItem card : (ArrayList<CardItem>) sessionCards)
			counts[Math.max(0, Math.min(7, card.getStatus(0)))]++;
		return counts;
	}

	public int getPhase() {
		return !started ? 0 : isComplete() ? 3 : paused ? 2 : 1;
	}

	public double getPauseTime() {
		return timerStart;
	}

	public double getTimeOffset() {
		return elapsed;
	}

	/** The share of the session's cards in each card status. */
	public float[] getLevelFractions() {
		int[] counts = getStatusCounts();
		float[] fractions = new float[counts.length];
		for (int i = 0; i < counts.length; i++)
			fractions[i] = sessionCards.isEmpty() ? 0 : counts[i] / (float) sessionCards.size();
		return fractions;
	}

	public int getMinInterval() {
		return config.getMinimumInterval();
	}

	public int getMaxInterval() {
		return config.getMaximumInterval();
	}

	public ArrayList getQuickList() {
		return quickList;
	}

	private final ArrayList quickList = new ArrayList();
	private final ArrayList links = new ArrayList();
	private WordListState wordLists;

	public WordListState getWordListState() {
		if (wordLists == null)
			wordLists = new WordListState(this);
		return wordLists;
	}

	public WordListState getWordList() {
		return getWordListState();
	}

	public WordListState wordList() {
		return getWordListState();
	}

	public CardListing createListing() {
		return new CardListing(this);
	}

	/** The number of the card layout in use. */
	public int getLayout() {
		return info.getInt("Layout");
	}

	public void setLayout(int index) {
		info.put("Layout", index);
		layoutTable = null;
		dirty = true;
	}

	public ArrayList<Deck2> getSubLayouts() {
		return layouts;
	}

	public Deck2 getOwner() {
		return parent;
	}

	/** The deck itself as holder of its card links. */
	public Deck2 getLinkData() {
		return this;
	}

	public ArrayList getLinks() {
		return links;
	}

	public Deck2 getMeta() {
		return this;
	}

	public boolean isLoaded() {
		return cards != null;
	}

	public DeckConfig getAlarm() {
		return config;
	}

	public DeckConfig getFeedback() {
		return config;
	}

	public DeckConfig getCardInfo() {
		return config;
	}

	public DeckConfig getSearchSettings() {
		return config;
	}

	public PresetTable getTemplate() {
		return getLayoutTable();
	}

	/** The deck itself as keeper of its statistics (clear, parse). */
	public Deck2 getStatistics() {
		return this;
	}

	public Deck2 getStats() {
		return this;
	}

	/** Clears the study statistics of one side of every card. */
	public void clear(int side) {
		for (CardItem card : (ArrayList<CardItem>) getCards()) {
			card.setStatus(0, side);
			card.saveData();
		}
		info.put("Stats" + side, null);
		dirty = true;
	}

	/** Keeps the deck statistics text of one side (as written by the statistics export). */
	public void parse(String text, int side) {
		info.put("Stats" + side, text);
		dirty = true;
	}

	public ArrayList<Deck2> getRelatedDecks() {
		ArrayList<Deck2> related = new ArrayList<Deck2>();
		related.addAll(sources);
		related.addAll(children);
		return related;
	}

	public ArrayList<Deck2> getMergedDecks() {
		return getIncludedDecks();
	}

	public boolean isMerged() {
		return sources.size() > 1;
	}

	public boolean isSingleDeck() {
		return sources.size() <= 1 && children.isEmpty();
	}

	public ArrayList<Deck2> getVisibleDecks() {
		ArrayList<Deck2> visible = new ArrayList<Deck2>();
		for (Deck2 child : (ArrayList<Deck2>) children)
			if (!child.info.getBool("Hidden"))
				visible.add(child);
		return visible;
	}

	public ArrayList<CardItem> getVisibleCards() {
		ArrayList<CardItem> visible = new ArrayList<CardItem>();
		for (CardItem card : (ArrayList<CardItem>) getCards())
			if (!card.isHidden())
				visible.add(card);
		return visible;
	}

	/** The cards of the deck's group (layout) sorted by their first category, one key per card. */
	public ArrayList<CardItem> getGroupedCards() {
		ArrayList<CardItem> grouped = new ArrayList<CardItem>();
		groupKeys.clear();
		int group = info.getInt("GroupIndex");
		for (Category category : (ArrayList<Category>) getCategories(group))
			for (CardItem card : (ArrayList<CardItem>) getCards())
				if (card.getEntries(group).contains(category)) {
					grouped.add(card);
					groupKeys.add(category.getName());
				}
		return grouped;
	}

	private final ArrayList groupKeys = new ArrayList();

	public ArrayList getGroupKeys() {
		return groupKeys;
	}

	public void beginBulkEdit() {
		bulkDepth++;
	}

	public void beginUpdate() {
		bulkDepth++;
	}

	/** Ends a run of edits; the last end saves the deck (and its cards when asked). */
	public void endBulkEdit(boolean save, boolean withCards) {
		if (--bulkDepth > 0 || !save)
			return;
		if (withCards)
			save(true);
		else
			save();
	}

	public void endUpdate(boolean save, boolean withCards) {
		endBulkEdit(save, withCards);
	}

	public boolean hasUnsaved() {
		return dirty || bulkDepth > 0;
	}

	public void clearSelection() {
		for (Deck2 deck : (ArrayList<Deck2>) getAllSubDecks())
			deck.selected = false;
		selected = false;
	}

	public void clearStats() {
		for (int side = 0; side < 4; side++)
			clear(side);
	}

	public void applyFilters() {
		resetSession();
	}

	public void endQuiz() {
		endTime = System.currentTimeMillis() / 1000.0;
		timerRunning = false;
	}

	public void load() {
		getCards();
	}

	public void initSubDecks() {
		for (Deck2 child : (ArrayList<Deck2>) children)
			child.getCards();
	}

	public void prepareSubDecks() {
		initSubDecks();
	}

	public void loadLinks() {
		getSourceDecks();
	}

	public boolean isScheduleLoaded() {
		return cards != null;
	}

	public void loadSchedule() {
		getCards();
	}

	public void onCardChanged() {
		modified = true;
	}

	public void onCategoriesChanged() {
		modified = true;
	}

	public void onGradeChanged(int side) {
		modified = true;
	}

	public void onSideTextChanged(int side) {
		textChanged = true;
		modified = true;
	}

	public void prepareLayout() {
		layoutTable = null;
		getLayoutTable();
	}

	public void prepareStats() {
		getCards();
	}

	public void refreshStats() {
		getCards();
	}

	public void reset() {
		resetSession();
	}

	public void saveProgress() {
		save(true);
	}

	public boolean savesOnExit() {
		return !readOnly;
	}

	public void select(Deck2 deck, boolean on) {
		deck.selected = on;
	}

	public int getVocabCount() {
		return vocabResults.size();
	}

	public int getCardStatus() {
		CardItem card = getActiveCard();
		return card == null ? 0 : card.getStatus(0);
	}

	public int getPendingCount() {
		return sessionCards.size() - answered.size();
	}

	public int getReviewedToday() {
		return answered.size();
	}

	public int getStatusCount() {
		return getStatusCounts()[info.getInt("StatusIndex")];
	}

	public int getTotal() {
		return getCardCount();
	}

	public int getDuplicateCount() {
		HashMap<String, Integer> seen = new HashMap<String, Integer>();
		int duplicates = 0;
		for (CardItem card : (ArrayList<CardItem>) getCards()) {
			String text = card.getFieldText(0);
			if (seen.containsKey(text))
				duplicates++;
			seen.put(text, 1);
		}
		return duplicates;
	}

	public String getDeckPath(boolean create) {
		return getMediaDir(create);
	}

	public String getPrefix(boolean withSlash) {
		String prefix = info.getText("PathPrefix");
		return withSlash && prefix.length() != 0 ? prefix + "/" : prefix;
	}

	public String getSideLabel(int side) {
		String label = info.getTexts("SideNames")[side];
		return label.length() != 0 ? label : "Side " + (side + 1);
	}

	public String getSideName(int side) {
		return getSideLabel(side);
	}

	public String pictureName(int side) {
		CardItem card = getActiveCard();
		return card == null ? null : card.getImageName(side);
	}

	public String soundName(int side) {
		CardItem card = getActiveCard();
		return card == null ? null : card.getSoundName(side);
	}

	public boolean isCategoryAnd(int group) {
		return info.getInts("CategoryAnd")[group] != 0;
	}

	public boolean isCategoryDisabled(int group) {
		return getCategories(group).isEmpty();
	}

	public boolean hasUnassigned(int group) {
		for (CardItem card : (ArrayList<CardItem>) getCards())
			if (card.getEntries(group).isEmpty())
				return true;
		return false;
	}

	public boolean hasAndOr(int group) {
		return getCategories(group).size() > 1;
	}

	public boolean frontFirstOnly() {
		return info.getBool("FrontFirstOnly");
	}

	public int getAfterCount() {
		return info.getInt("AfterCount");
	}

	public String getAuthor() {
		return info.getText("Author");
	}

	public int getBaseSize() {
		return info.getInt("BaseSize");
	}

	public int getBeforeCount() {
		return info.getInt("BeforeCount");
	}

	public String getBuiltInName() {
		return info.getText("BuiltInName");
	}

	public int getCategoryLimit() {
		return info.getInt("CategoryLimit");
	}

	public int getCloudDeckId() {
		return info.getInt("CloudDeckId");
	}

	public String getCode() {
		return info.getText("Code");
	}

	public String getDeckCode() {
		return info.getText("DeckCode");
	}

	public int getDeckNumber() {
		return info.getInt("DeckNumber");
	}

	public String getDescription() {
		return info.getText("Description");
	}

	public int getDictionaryType() {
		return info.getInt("DictionaryType");
	}

	public int getDisplayMode() {
		return info.getInt("DisplayMode");
	}

	public int getDueCarried() {
		return info.getInt("DueCarried");
	}

	public int getDueExtra() {
		return info.getInt("DueExtra");
	}

	public int getEnabled() {
		return info.getInt("Enabled");
	}

	public int getExcludedFilter() {
		return info.getInt("ExcludedFilter");
	}

	public int getExtraKnownCount() {
		return info.getInt("ExtraKnownCount");
	}

	public String getFileName() {
		return info.getText("FileName");
	}

	public int getFilterType() {
		return info.getInt("FilterType");
	}

	public int getFlaggedOnly() {
		return info.getInt("FlaggedOnly");
	}

	public int getGroupId() {
		return info.getInt("GroupId");
	}

	public int getGroupIndex() {
		return info.getInt("GroupIndex");
	}

	public int getHighScore() {
		return info.getInt("HighScore");
	}

	public int getImportType() {
		return info.getInt("ImportType");
	}

	public int getInlineCount() {
		return info.getInt("InlineCount");
	}

	public int getKnownCount() {
		return info.getInt("KnownCount");
	}

	public int getLanguageCode() {
		return info.getInt("LanguageCode");
	}

	public int getLanguageIndex() {
		return info.getInt("LanguageIndex");
	}

	public int getLayoutType() {
		return info.getInt("LayoutType");
	}

	public int getLibraryId() {
		return info.getInt("LibraryId");
	}

	public int getLinkedDeckId() {
		return info.getInt("LinkedDeckId");
	}

	public int getLockState() {
		return info.getInt("LockState");
	}

	public int getMasteredCount() {
		return info.getInt("MasteredCount");
	}

	public int getMax() {
		return info.getInt("Max");
	}

	public int getMediaDeckId() {
		return info.getInt("MediaDeckId");
	}

	public int getMediaMode() {
		return info.getInt("MediaMode");
	}

	public int getMemorizedCount() {
		return info.getInt("MemorizedCount");
	}

	public String getNotes() {
		return info.getText("Notes");
	}

	public int getNumber() {
		return info.getInt("Number");
	}

	public String getPathPrefix() {
		return info.getText("PathPrefix");
	}

	public String getPendingUpdate() {
		return info.getText("PendingUpdate");
	}

	public int getPercentCorrectFilter() {
		return info.getInt("PercentCorrectFilter");
	}

	public int getPresetId() {
		return info.getInt("PresetId");
	}

	public String getPresetName() {
		return info.getText("PresetName");
	}

	public int getQuizLength() {
		return info.getInt("QuizLength");
	}

	public int getQuizPosition() {
		return info.getInt("QuizPosition");
	}

	public int getQuizletId() {
		return info.getInt("QuizletId");
	}

	public int getRecallCount() {
		return info.getInt("RecallCount");
	}

	public int getRemainingInSet() {
		return info.getInt("RemainingInSet");
	}

	public int getReviewCount() {
		return info.getInt("ReviewCount");
	}

	public int getReviewStatus() {
		return info.getInt("ReviewStatus");
	}

	public int getScore() {
		return info.getInt("Score");
	}

	public String getSelectedOption() {
		return info.getText("SelectedOption");
	}

	public boolean getSelectionMode() {
		return info.getBool("SelectionMode");
	}

	public int getSetCorrect() {
		return info.getInt("SetCorrect");
	}

	public int getSetSize() {
		return info.getInt("SetSize");
	}

	public int getSharedId() {
		return info.getInt("SharedId");
	}

	public int getSideCount() {
		return info.getInt("SideCount");
	}

	public int getSideMode() {
		return info.getInt("SideMode");
	}

	public int getSortIndex() {
		return info.getInt("SortIndex");
	}

	public int getSoundSideCount() {
		return info.getInt("SoundSideCount");
	}

	public int getSourceId() {
		return info.getInt("SourceId");
	}

	public String getSpecialName() {
		return info.getText("SpecialName");
	}

	public int getStatMenuType() {
		return info.getInt("StatMenuType");
	}

	public int getState() {
		return info.getInt("State");
	}

	public int getStudyMode() {
		return info.getInt("StudyMode");
	}

	public int getSubMode() {
		return info.getInt("SubMode");
	}

	public String getSubjects() {
		return info.getText("Subjects");
	}

	public String getSyncPath() {
		return info.getText("SyncPath");
	}

	public int getTextCount() {
		return info.getInt("TextCount");
	}

	public int getTextFieldCount() {
		return info.getInt("TextFieldCount");
	}

	public int getTocflLevel() {
		return info.getInt("TocflLevel");
	}

	public int getTodayNewCount() {
		return info.getInt("TodayNewCount");
	}

	public int getTodayPrior() {
		return info.getInt("TodayPrior");
	}

	public int getTodayReviewCount() {
		return info.getInt("TodayReviewCount");
	}

	public int getVersion() {
		return info.getInt("Version");
	}

	public boolean hasAnswerInput() {
		return info.getBool("AnswerInput");
	}

	public boolean hasFixedFade() {
		return info.getBool("FixedFade");
	}

	public boolean hasMissedToRepeat() {
		return info.getBool("MissedToRepeat");
	}

	public boolean hidesLabels() {
		return info.getBool("HidesLabels");
	}

	public boolean hidesScore() {
		return info.getBool("HidesScore");
	}

	public boolean isAdvanced() {
		return info.getBool("Advanced");
	}

	public boolean isAudioLocked() {
		return info.getBool("AudioLocked");
	}

	public boolean isBundled() {
		return info.getBool("Bundled");
	}

	public boolean isCategoryOr() {
		return info.getBool("CategoryOr");
	}

	public boolean isComboType2() {
		return info.getBool("ComboType2");
	}

	public boolean isCramming() {
		return info.getBool("Cramming");
	}

	public boolean isEncrypted() {
		return info.getBool("Encrypted");
	}

	public boolean isExcludedFromSync() {
		return info.getBool("ExcludedFromSync");
	}

	public boolean isExpanded() {
		return info.getBool("Expanded");
	}

	public boolean isExternalDeck() {
		return info.getBool("ExternalDeck");
	}

	public boolean isFiltered() {
		return info.getBool("Filtered");
	}

	public boolean isFrontFirst() {
		return info.getBool("FrontFirst");
	}

	public boolean isGame() {
		return info.getBool("Game");
	}

	public boolean isGameMode() {
		return info.getBool("GameMode");
	}

	public boolean isIntro() {
		return info.getBool("Intro");
	}

	public boolean isLibraryQuiz() {
		return info.getBool("LibraryQuiz");
	}

	public boolean isLocked() {
		return info.getBool("Locked");
	}

	public boolean isModified() {
		return info.getBool("Modified");
	}

	public boolean isPremium() {
		return info.getBool("Premium");
	}

	public boolean isProtected() {
		return info.getBool("Protected");
	}

	public boolean isPushBackEnabled() {
		return info.getBool("PushBack");
	}

	public boolean isQuizActive() {
		return info.getBool("QuizActive");
	}

	public boolean isQuizDisabled() {
		return info.getBool("QuizDisabled");
	}

	public boolean isReady() {
		return info.getBool("Ready");
	}

	public boolean isRememberOrder() {
		return info.getBool("RememberOrder");
	}

	public boolean isRepeatingMissed() {
		return info.getBool("RepeatingMissed");
	}

	public boolean isReversed() {
		return info.getBool("Reversed");
	}

	public boolean isReview() {
		return info.getBool("Review");
	}

	public boolean isSlideshow() {
		return info.getBool("Slideshow");
	}

	public boolean isSpeedGame() {
		return info.getBool("SpeedGame");
	}

	public boolean isSpeedMode() {
		return info.getBool("SpeedMode");
	}

	public boolean isSpellingEnabled() {
		return info.getBool("SpellingEnabled");
	}

	public boolean isStudiedToday() {
		return info.getBool("StudiedToday");
	}

	public boolean isSummaryMode() {
		return info.getBool("SummaryMode");
	}

	public boolean isSyncOn() {
		return info.getBool("SyncOn");
	}

	public boolean isTimedQuiz() {
		return info.getBool("TimedQuiz");
	}

	public boolean needsSync() {
		return info.getBool("NeedsSync");
	}

	public int scoreMode() {
		return info.getInt("ScoreMode");
	}

	public void setAuthor(String value) {
		info.put("Author", value);
		dirty = true;
	}

	public void setCategoryAnd(boolean value, int index) {
		info.putAt("CategoryAnd", index, value);
		dirty = true;
	}

	public void setCategoryOr(boolean value) {
		info.put("CategoryOr", value);
		dirty = true;
	}

	public void setCode(String value) {
		info.put("Code", value);
		dirty = true;
	}

	public void setComboType2(boolean value) {
		info.put("ComboType2", value);
		dirty = true;
	}

	public void setDeckCode(String value) {
		info.put("DeckCode", value);
		dirty = true;
	}

	public void setDescription(String value) {
		info.put("Description", value);
		dirty = true;
	}

	public void setEnabled(int value) {
		info.put("Enabled", value);
		dirty = true;
	}

	public void setExcludedFilter(int value) {
		info.put("ExcludedFilter", value);
		dirty = true;
	}

	public void setFlaggedFilter(int value) {
		info.put("FlaggedFilter", value);
		dirty = true;
	}

	public void setGroupIndex(int value) {
		info.put("GroupIndex", value);
		dirty = true;
	}

	public void setHighScore(int value) {
		info.put("HighScore", value);
		dirty = true;
	}

	public void setLearnMode(boolean value) {
		info.put("LearnMode", value);
		dirty = true;
	}

	public void setLinkedDeckId(int value) {
		info.put("LinkedDeckId", value);
		dirty = true;
	}

	public void setMediaDeckId(int value) {
		info.put("MediaDeckId", value);
		dirty = true;
	}

	public void setNewCount(int value) {
		info.put("NewCount", value);
		dirty = true;
	}

	public void setNotes(String value) {
		info.put("Notes", value);
		dirty = true;
	}

	public void setOrderReset(boolean value) {
		info.put("OrderReset", value);
		dirty = true;
	}

	public void setPathPrefix(String value) {
		info.put("PathPrefix", value);
		dirty = true;
	}

	public void setPercentCorrectFilter(int value) {
		info.put("PercentCorrectFilter", value);
		dirty = true;
	}

	public void setPushBack(boolean value) {
		info.put("PushBack", value);
		dirty = true;
	}

	public void setRememberOrder(boolean value) {
		info.put("RememberOrder", value);
		dirty = true;
	}

	public void setReversed(boolean value) {
		info.put("Reversed", value);
		dirty = true;
	}

	public void setReviewCount(int value) {
		info.put("ReviewCount", value);
		dirty = true;
	}

	public void setReviewed(boolean value) {
		info.put("Reviewed", value);
		dirty = true;
	}

	public void setSelectionMode(boolean value) {
		info.put("SelectionMode", value);
		dirty = true;
	}

	public void setSortIndex(int value) {
		info.put("SortIndex", value);
		dirty = true;
	}

	public void setSortMode(int value) {
		info.put("SortMode", value);
		dirty = true;
	}

	public void setSpacedRepetition(boolean value) {
		info.put("SpacedRepetition", value);
		dirty = true;
	}

	public void setStreakFilter(int value) {
		info.put("StreakFilter", value);
		dirty = true;
	}

	public void setStudiedToday(boolean value) {
		info.put("StudiedToday", value);
		dirty = true;
	}

	public void setStudyDeck(Deck2 value) {
		info.put("StudyDeck", value);
		dirty = true;
	}

	public void setStudyEnabled(boolean value) {
		info.put("StudyEnabled", value);
		dirty = true;
	}

	public void setStudyModeChanged(boolean value) {
		info.put("StudyModeChanged", value);
		dirty = true;
	}

	public void setSubLayoutTopShow(int value) {
		info.put("SubLayoutTopShow", value);
		dirty = true;
	}

	public void setSubjects(String value) {
		info.put("Subjects", value);
		dirty = true;
	}

	public void setSyncOn(boolean value) {
		info.put("SyncOn", value);
		dirty = true;
	}

	public void setUncategorizedHidden(boolean value, int index) {
		info.putAt("UncategorizedHidden", index, value);
		dirty = true;
	}

	public void setVisited(boolean value) {
		info.put("Visited", value);
		dirty = true;
	}

}
