package app.card;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import anim.CardAnimations;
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
	private static final ArrayList<Deck2> roots = new ArrayList<Deck2>();

	private int id;
	private int vendorId;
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
	/** The set picked in the study screen's "Which set" dialog (setSortMode), -1 when none waits. */
	private int chosenSet = -1;

	public boolean alwaysShowPanel, chineseMode, cloudDeck, dictionaryDeck, extendedFields, hasExtraContent,
			hasLanguageToggle, intro, isPaid, isRemote, isTocfl, isWordList, modified, needsReload, noAutoCorrect, pageSize,
			quizOnly, readOnly, repeatMissedMode, showFront = true, textChanged, timerRunning, usesSubDecks, viewOnly,
			vocabMode, wordListChanged;
	public ArrayList vocabResults = new ArrayList();
	/** Due cards counted for the due-cards notice. */
	public int dueCount;
	/** Cloud sync: when the deck's cloud file was last synced (seconds) and the chosen conflict action. */
	public double cloudDate;
	public int syncAction;
	/** The cards a vocab search kept, in their sorted order. */
	public ArrayList filteredCards;

	/** A new deck with the default study options of new decks. */
	public Deck2() {
		Preferences preferences = AppSettings.getInstance().getPreferences();
		if (preferences != null)
			config.copyFrom(preferences.getDefaultOptions());
	}

	public Deck2(int parentId, int sortOrder, String name, String description, int type, String code, boolean comboType2,
			String mediaDir, int sourceId, int version, int libraryId, int quizletId, String author, String notes,
			String subjects, String fileName, String syncPath, int linkedDeckId, String pathPrefix, int mediaDeckId,
			int folderId, int groupId, int number, boolean premium, boolean protectedDeck, boolean encrypted,
			boolean linked, boolean pushBack, String specialName, int layoutType, boolean syncOn, boolean rememberOrder,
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
		info.put("ComboType2", comboType2);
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
		config.put("Linked", linked);
		info.put("PushBack", pushBack);
		info.put("SpecialName", specialName);
		info.put("Layout", layoutType);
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
			deck.cloudDate = deck.info.getDouble("CloudDate");
			all.add(deck);
		}
		cursor.close();
		cache.clear();
		for (Deck2 deck : (ArrayList<Deck2>) all)
			cache.put(deck.id, deck);
		ArrayList<Deck2> top = new ArrayList<Deck2>();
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
		roots.clear();
		roots.addAll(top);
		return top;
	}

	/** Fills the list with the top-level decks read from the database. */
	public static void loadAll(ArrayList list) {
		list.addAll(loadDecks(AppSettings.getInstance().getDatabase()));
	}

	/** Every deck (the app's deck list, else those read from the given database), flattened as collectDecks does. */
	public static ArrayList<Deck2> getAllDecks(SQLiteDatabase db, boolean decks, boolean containers, boolean inFolders) {
		if (cache.isEmpty())
			loadDecks(db);
		ArrayList appDecks = AppSettings.getInstance().getAllDecks();
		return collectDecks(appDecks != null ? appDecks : roots, decks, containers, inFolders);
	}

	/** The decks under a deck (null: the top level), flattened as collectDecks does. */
	public static ArrayList<Deck2> getDecks(Deck2 root, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(root != null ? root.children : AppSettings.getInstance().getAllDecks(), decks, containers, inFolders);
	}

	public static Deck2 findByName(ArrayList list, String name, boolean inFolders) {
		for (Deck2 deck : collectDecks(list, true, true, inFolders))
			if (deck.name.equals(name))
				return deck;
		return null;
	}

	public static Deck2 findByName(SQLiteDatabase db, String name) {
		return findByName(getAllDecks(db, true, true, true), name, true);
	}

	/** The folder with the given id, or null when that deck is no folder. */
	public static Deck2 findFolderById(SQLiteDatabase db, int deckId, boolean load) {
		Deck2 deck = findById(db, deckId, load);
		return deck != null && deck.isFolder() ? deck : null;
	}

	/** Saves every deck read from the database. */
	public static void saveAll(SQLiteDatabase db) {
		for (Deck2 deck : getAllDecks(db, true, true, true))
			deck.save(false);
	}

	public static void saveOrder(ArrayList decks) {
		updateOrder(decks);
	}

	public static ArrayList<Deck2> collect(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> flatten(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	public static ArrayList<Deck2> flattenDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(list, decks, containers, inFolders, mode, withSubDecks);
	}

	public static ArrayList<Deck2> listDecks(SQLiteDatabase db, boolean decks, boolean containers, boolean inFolders, int mode,
			boolean withSubDecks) {
		return collectDecks(getAllDecks(db, true, true, false), decks, containers, inFolders, mode, withSubDecks);
	}

	public int getCramId() {
		return info.getInt("CramId");
	}

	public static ArrayList<Deck2> getDecks(ArrayList list, boolean decks, boolean containers, boolean inFolders) {
		return collectDecks(list, decks, containers, inFolders);
	}

	/** The deck with the given id, its cards read. */
	public static Deck2 load(ArrayList list, int deckId, boolean inFolders) {
		Deck2 deck = findDeck(list, deckId, inFolders);
		if (deck != null)
			deck.getCards();
		return deck;
	}

	/** When the deck was last saved (seconds since 1970). */
	public double getModifiedDate() {
		return info.getDouble("ModifiedDate");
	}

	/** Keeps the cloud date in the deck's Info, for the next start, without counting as a change made here. */
	public void setCloudDate(double date) {
		info.put("CloudDate", cloudDate = date);
		db().execSQL("update Deck set Info = ? where DeckID = ?", new Object[] {info.toString(), id});
	}

	public boolean isExported() {
		return info.getBool("Exported");
	}

	public void setExported(boolean exported) {
		info.put("Exported", exported);
		dirty = true;
	}

	/** An index of the deck's cards for searching: one bucket per sort letter of the first side, with its card count. */
	public class SearchIndex {
		public boolean ready;
		private final ArrayList<WordListState.Bucket> items = new ArrayList<WordListState.Bucket>();
		private final ArrayList<String> letters = new ArrayList<String>();

		public void build() {
			items.clear();
			letters.clear();
			for (CardItem card : getCards()) {
				String letter = card.getSortLetter(0);
				int at = letters.indexOf(letter);
				if (at == -1) {
					letters.add(letter);
					items.add(new WordListState.Bucket());
					at = items.size() - 1;
				}
				items.get(at).count++;
			}
			ready = true;
		}

		public ArrayList<WordListState.Bucket> getItems() {
			if (!ready)
				build();
			return items;
		}
	}

	private SearchIndex searchIndex;

	public SearchIndex getSearchIndex() {
		if (searchIndex == null)
			searchIndex = new SearchIndex();
		return searchIndex;
	}

	/** The deck's source path: its deck code (e.g. "L:<library id>"). */
	public String getPath() {
		return getDeckCode();
	}

	/** The shared-library id of the deck. */
	public int getServerId() {
		return getLibraryId();
	}

	public int getLocalId() {
		return id;
	}

	public boolean isExcluded() {
		return isExcludedFromSync();
	}

	public void addMember(Deck2 deck, boolean save) {
		addSourceDeck(deck, save);
	}

	/** The due cards of the deck (review cards with a next view date) for the due-cards alarm. */
	public void collectDueCards(model.DueCollector collector) {
		int side = config.getStatDirection();
		for (CardItem card : getCards())
			if (card.getStatus(side) == 2 && card.getNextViewDate(side) != 0)
				collector.entries.add(new model.DueEntry(this, card.getNextViewDate(side)));
	}

	public DeckConfig getSchedule() {
		return config;
	}

	public String getEmail() {
		return config.getEmail();
	}

	/** The deck's media folder path, where its media files are looked up by name. */
	public String getFullName(boolean create) {
		return getMediaDir(create);
	}

	public boolean isSideVisible(int sortIndex, int side) {
		return info.getInts("SideHidden" + sortIndex)[side] == 0;
	}

	public void setSideVisible(int sortIndex, int side, boolean visible) {
		info.putAt("SideHidden" + sortIndex, side, visible ? 0 : 1);
		dirty = true;
	}

	public void setQuizletId(int id) {
		info.put("QuizletId", id);
		dirty = true;
	}

	public void setCramId(int id) {
		info.put("CramId", id);
		dirty = true;
	}

	/** The card's tags (its tag field split at spaces and commas), each cut to maxLength characters. */
	/**
	 * The multiple-choice answers for card: the card itself, its own wrong answers (Answer 1-4, unless Ignore Custom
	 * Choices) and other cards of the deck (of the card's category in the group that Limit Options to Category names),
	 * at most the deck's number of options, in random order (Custom in Order: the card's own in theirs); a card whose
	 * side 2 reads as the card's own is a right answer too.
	 */
	public ArrayList buildTagList(CardItem card, int field, Deck2 deck) {
		DeckConfig options = deck.getConfig();
		int group = options.getLimitOptionsToCategory() - 1;
		ArrayList<Object> others = new ArrayList<Object>(getCards());
		others.remove(card);
		others.removeIf(other -> group >= 0 && !((CardItem) other).matchesEntry(group, card.getFirstEntry(group)));
		Collections.shuffle(others);
		for (int i = 3; i >= 0; i--)
			if (!options.isIgnoreCustomChoices() && card.getExtraField(i) != null && card.getExtraField(i).length() != 0)
				others.add(0, card.getExtraField(i));
		others.add(0, card);
		ArrayList<data.AnswerSlot> slots = new ArrayList<data.AnswerSlot>();
		for (Object other : others) {
			if (slots.size() == Math.min(5, Math.max(2, options.getMaxOptions())))
				break;
			data.AnswerSlot slot = new data.AnswerSlot();
			slot.card = other instanceof CardItem ? (CardItem) other : card;
			slot.text = other instanceof String ? (String) other : null;
			slot.correct = slot.text == null && slot.card.getFieldValue(1).equals(card.getFieldValue(1));
			slots.add(slot);
		}
		if (options.isCustomInOrder() && slots.size() > 1 && slots.get(1).text != null)
			slots.add((int) (Math.random() * slots.size()), slots.remove(0));
		else
			Collections.shuffle(slots);
		return slots;
	}

	public void save() {
		ContentValues row = new ContentValues();
		row.put("ParentID", parent != null ? parent.id : parentId);
		row.put("SortOrder", sortOrder);
		row.put("DeckType", type);
		row.put("Name", name);
		if (layoutTable != null && layoutTable.isDirty()) {
			info.put("LayoutSpec", layoutTable.serialize(false));
			layoutTable.setDirty(false);
		}
		if (!layouts.isEmpty()) {
			StringBuilder text = new StringBuilder();
			for (Deck2 layout : layouts)
				text.append(text.length() == 0 ? "" : "\u0002").append(layout.name).append('\u0001')
						.append(layout.getLayoutTable().serialize(false)).append('\u0001').append(layout.getLayoutType());
			info.put("Layouts", text.toString());
		}
		info.put("ModifiedDate", (long) (System.currentTimeMillis() / 1000));
		row.put("Options", config.toString());
		StringBuilder sourceIds = new StringBuilder();
		for (Deck2 source : (ArrayList<Deck2>) sources)
			sourceIds.append(sourceIds.length() == 0 ? "" : ",").append(source.id);
		info.put("Sources", sourceIds.toString());
		if (linksRead) {
			StringBuilder linkText = new StringBuilder();
			for (CardAnimations link : (ArrayList<CardAnimations>) links)
				linkText.append(linkText.length() == 0 ? "" : ";").append(link.toText());
			info.put("CardLinks", linkText.toString());
		}
		row.put("Info", info.toString());
		if (id == 0) {
			if (vendorId != 0)
				row.put("DeckID", vendorId);
			id = (int) db().insert("Deck", null, row);
			cache.put(id, this);
		} else
			db().update("Deck", row, "DeckID = ?", new String[] {String.valueOf(id)});
		dirty = config.changed = false;
	}

	/** Saves the deck when it or its options have changes or it was never stored, or always when forced; its cards' and categories' changes go with it. */
	public void save(boolean force) {
		if (force || dirty || config.changed || id == 0)
			save();
		if (cards != null)
			for (CardItem card : (ArrayList<CardItem>) cards)
				card.saveData();
		if (categoryGroups != null)
			for (SectionBucket bucket : categoryGroups)
				for (Category category : (ArrayList<Category>) bucket.getCategories())
					category.saveIfDirty();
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
		if (list == null)
			return result;
		for (Deck2 deck : (ArrayList<Deck2>) list) {
			boolean container = !deck.isStandard();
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
			if (mode == 1 && deck.getCategoryCount() == 0 || mode == 2 && deck.getLayouts().isEmpty())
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
		return getSpecialName();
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

	/** Deck types: 0 a plain deck, 3 a combo deck (cards of its source decks), 4 a folder. */
	public boolean isStandard() {
		return type != 3 && type != 4;
	}

	public void setParentId(int parentId) {
		if (parent != null && parentId != parent.id) {
			parent.children.remove(this);
			parent = null;
		}
		if (parent == null && parentId != 0)
			parent = cache.get(parentId);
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
		return type == 4;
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

	/** Marks the cards that come from the given deck, as select does (Push Back walks them so). */
	public void linkDeck(Deck2 deck, boolean link) {
		select(deck, link);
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
		searchIndex = null;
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

	/** The cards of the running study session, or of the deck when no session runs. */
	public int getCardCount() {
		return sessionCards.isEmpty() ? getCards().size() : sessionCards.size();
	}

	public int cardCount() {
		return getCardCount();
	}

	public boolean hasCards() {
		return !getCards().isEmpty();
	}

	/** The categories of one group (layout). */
	public ArrayList<Category> getCardsAt(int index) {
		return getCategories(index);
	}

	/** Adds a card and stores it (a new row when it has none yet, else its changes; save stores them now too). */
	public void insertCard(CardItem card, boolean save) {
		getCards().add(card);
		if (card.getCardId() == 0)
			card.insertData();
		else if (save)
			card.saveData();
	}

	/** Takes a card out of the deck (moved away, or an empty new card dropped) and deletes its row; with delete its media go too. */
	public void putCard(CardItem card, boolean delete) {
		removeCard(card, delete);
	}

	/** Deletes a card from the deck and the database; with clearMedia its media files go too. Lists of the deck reload. */
	public void removeCard(CardItem card, boolean clearMedia) {
		getCards().remove(card);
		needsReload = true;
		sessionCards.remove(card);
		if (clearMedia)
			card.clearAllMedia();
		else if (card.getCardId() != 0)
			card.getData().delete();
	}

	public void moveCardTo(int from, int to) {
		getCards().add(to, getCards().remove(from));
	}

	/** Cards in card order (sort index 0) or by the text of side N (sort index N), reversed when set. */
	public ArrayList<CardItem> getSortedCards() {
		ArrayList<CardItem> sorted = new ArrayList<CardItem>(getCards());
		if (getSortIndex() != 0) {
			CardItem.setSortColumn(this, getSortIndex() - 1);
			CardItem.sortByField(sorted);
		}
		if (isReversed())
			Collections.reverse(sorted);
		return sorted;
	}

	/** The cards a card list shows under the letters of a side (CardListing groups them by that side's sort key). */
	public ArrayList<CardItem> getCardsByCategory(int side) {
		return getSortedCards();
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

	/** Adds a category to its group; a new one (id -1) is stored at once, else save stores its changes. */
	public void addCategory(Category category, boolean save) {
		getCategories(category.getGroupIndex() - 1).add(category);
		if (category.getCategoryId() == -1)
			category.insert();
		else if (save)
			category.saveIfDirty();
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

	/** The deck's named card layouts (each a Deck2 holding its layout table), kept with the deck. */
	public ArrayList<Deck2> getLayouts() {
		if (layouts.isEmpty() && info.getText("Layouts").length() != 0)
			for (String entry : info.getText("Layouts").split("\u0002")) {
				String[] parts = entry.split("\u0001", -1);
				Deck2 layout = new Deck2();
				layout.name = parts[0];
				layout.parent = this;
				layout.info.put("LayoutSpec", parts.length > 1 ? parts[1] : "");
				layout.info.put("SubLayoutTopShow", parts.length > 2 ? parts[2] : "0");
				layouts.add(layout);
			}
		return layouts;
	}

	/** Appends a named layout (position 0 or out of range: at the end, else before that position) and saves the deck when asked. */
	public Deck2 addLayout(String layoutName, boolean save, PresetTable table, String description, int position) {
		Deck2 layout = new Deck2();
		layout.name = layoutName;
		layout.parent = this;
		layout.layoutTable = table;
		layout.info.put("Description", description);
		ArrayList<Deck2> list = getLayouts();
		list.add(position <= 0 || position > list.size() ? list.size() : position, layout);
		dirty = true;
		if (save)
			save();
		return layout;
	}

	/** The settings table of a word-list deck's sub-decks: its layout table. */
	public PresetTable getConfigTable() {
		return getLayoutTable();
	}

	/** Starts a spaced-repetition round over one set of cards (see getReviewCount); -1 takes every card. */
	public void setStage(int stage) {
		info.put("Stage", stage);
		chosenSet = -1;
		// Cards Become New: In Order (1) and In Order + Random (0) take the new cards in the deck's order.
		boolean shuffled = randomized;
		randomized = shuffled && (stage != 0 || config.getCardsBecomeNew() == 2);
		nextSession();
		randomized = shuffled;
		if (stage >= 0)
			sessionCards.removeIf(card -> studySet((CardItem) card) != stage);
		// Max New Cards at a time; In Order + Random shuffles the ones taken.
		limitSession(stage == 0 ? config.getMaxNewCards() : 0);
		if (stage == 0 && config.getCardsBecomeNew() == 0)
			Collections.shuffle(sessionCards);
		// Due Cards Priority: 0 Low Interval, 1 Oldest Due, 2 High Interval, 3 Random (left shuffled).
		int side = config.getStatDirection(), priority = config.getDueCardsPriority();
		if (stage == 1 && priority != 3)
			sessionCards.sort(java.util.Comparator.comparingDouble(card -> priority == 1 ? ((CardItem) card).getNextViewDate(side) : (priority == 2 ? -1 : 1) * ((CardItem) card).getIntervalHours(side)));
	}

	/** A card's set in spaced repetition: 0 new, 1 due, 2 active (learning), -1 none (reviewed, not yet due). */
	private int studySet(CardItem card) {
		int side = config.getStatDirection();
		int status = card.getStatus(side);
		return status == 0 ? 0 : status == 1 ? 2 : card.getNextViewDate(side) <= System.currentTimeMillis() / 1000.0 ? 1 : -1;
	}

	public void deleteLayout(Deck2 layout) {
		layouts.remove(layout);
		if (layouts.isEmpty())
			info.put("Layouts", ""); // else getLayouts reads the deleted ones back
		dirty = true;
	}

	public void moveLayout(int from, int to) {
		layouts.add(to, layouts.remove(from));
		dirty = true;
	}

	/** The deck's own card layouts, kept with the deck as their text form. */
	public PresetTable getLayoutTable() {
		if (layoutTable == null) {
			layoutTable = new PresetTable(false);
			if (info.getText("LayoutSpec").length() != 0)
				layoutTable.load(info.getText("LayoutSpec"));
		}
		return layoutTable;
	}

	public PresetTable getPresetTable() {
		return getLayoutTable();
	}

	public DeckUtil getStyle() {
		if (style == null)
			style = new DeckUtil(config);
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
	public void addDailyStat(int slot, int index, int amount) {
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
		return config.isPaused();
	}

	public String getTitle() {
		return name;
	}

	public void setLibraryId(int libraryId) {
		info.put("LibraryId", libraryId);
		dirty = true;
	}

	/** A paid deck keeps the vendor's deck id (a new one is stored under it; the store finds it by that id) and version. */
	public void setVendorDeck(int deckId, int version) {
		vendorId = deckId;
		info.put("Version", version);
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

	/** Today's count of one statistic (data.DeckStats index) in the study direction. */
	private int todayStat(int index) {
		int[] counts = getDailyStats(config.getStatDirection()).get(data.DeckStats.today());
		return counts == null ? 0 : counts[index];
	}

	private void setTodayStat(int index, int value) {
		addDailyStat(config.getStatDirection(), index, value - todayStat(index));
	}

	/** Session cards in a status; with mastered only those with an interval of 21 days or more. */
	private int countSession(int status, boolean mastered) {
		int side = config.getStatDirection(), count = 0;
		for (CardItem card : (ArrayList<CardItem>) sessionCards)
			if (card.getStatus(side) == status && (!mastered || card.getIntervalHours(side) >= 21 * 24))
				count++;
		return count;
	}

	/** The number of sides the cards use (at least 2), or of sides with sounds. */
	private int usedSides(boolean sounds) {
		int count = sounds ? 0 : 2;
		for (CardItem card : getCards())
			for (int side = 0; side < (sounds ? 5 : 9); side++)
				if ((sounds ? card.getSoundName(side) : card.getFieldValue(side)) != null)
					count = Math.max(count, side + 1);
		return count;
	}

	// ---- the study session ----

	/** Starts a new session over the deck's cards, in random order when randomized is set. */
	public void resetSession() {
		sessionCards.clear();
		// The range counts card numbers in the deck, or, applied after, among the cards the other filters take.
		int number = 0;
		for (CardItem card : getCards()) {
			// Short Term Goal's Remove After Reach Goal leaves out a card whose streak reached the Target Streak.
			boolean taken = isStudied(card) && !(config.getStudyMode() == 2 && config.isRemoveAfterReachGoal() && card.getStreak(config.getStatDirection()) >= config.getTargetStreak());
			if (taken || !config.isRangeApplyAfter())
				number++;
			if (taken && (!config.isRangeEnabled() || number >= config.getRangeFrom() && number <= config.getRangeTo()))
				sessionCards.add(card);
		}
		// Cards to Include's Max # of Cards keeps the first that many.
		limitSession(config.getMaxCards());
		if (randomized)
			Collections.shuffle(sessionCards);
		// A quiz takes its Quiz Card Count of them, a Short Term Goal round its Goal Max Cards in Round.
		limitSession(config.isQuiz() ? config.getQuizCardCount() : config.getStudyMode() == 2 ? config.getGoalMaxCardsInRound() : 0);
		results.clear();
		answered.clear();
		position = 0;
		round = 0;
		isAnswered = false;
		elapsed = 0;
		startTime = System.currentTimeMillis() / 1000.0;
	}

	/** Keeps the session's first count cards (0: all). */
	private void limitSession(int count) {
		if (count > 0 && sessionCards.size() > count)
			sessionCards.subList(count, sessionCards.size()).clear();
	}

	/**
	 * Whether the Cards to Study filters take a card: excluded cards (0 hidden, 1 all, 2 only these), flagged cards
	 * (0 all, 1 only these, 2 hidden), the streak and interval of the study direction and of the additional
	 * statistics set, the review count (0 all, 1 none yet, 2 some, k: at least k - 1, or fewer when Less is on), and
	 * the ticked categories of each group that has categories (the groups joined by And / Or).
	 */
	private boolean isStudied(CardItem card) {
		int side = config.getStatDirection(), other = config.getOtherStatisticsSet(), reviews = config.getInt("ShowReviewCount");
		boolean taken = (getExcludedFilter() == 1 || card.isExcluded(side) == (getExcludedFilter() == 2)) && (getFlaggedOnly() == 0 || card.isFlagged() == (getFlaggedOnly() == 1))
				&& takesStreak(card.getStreak(side), config.getStreakFilter(), config.isShowStreakAbove()) && takesInterval(card, side, config.getInt("ShowInterval"), config.isShowIntervalAbove())
				&& takesStreak(card.getStreak(other), config.getInt("OtherStreak"), config.isOtherStreakAbove()) && takesInterval(card, other, config.getInt("OtherInterval"), config.isOtherIntervalAbove())
				&& (reviews < 3 ? reviews == 0 || card.getTotalCount(side) > 0 == (reviews == 2) : card.getTotalCount(side) >= reviews - 1 != config.isShowReviewCountLess());
		Boolean inCategories = null;
		for (int group = 0; group < 4 && taken; group++)
			if (!getCategories(group).isEmpty()) {
				boolean in = card.checkEntries(group, isCategoryDisabled(group), isCategoryAnd(group));
				inCategories = inCategories == null ? in : isCategoryOr() ? inCategories || in : inCategories && in;
			}
		return taken && (inCategories == null || inCategories);
	}

	/** The Streak filter: 0 all, n at most n - 1, or above it when Greater is on. */
	private static boolean takesStreak(int streak, int code, boolean above) {
		return code == 0 || streak > code - 1 == above;
	}

	/**
	 * The Interval filter: 0 all, 400 pending or new cards (status 0 or 1), 401 active ones (status 2), 402 the
	 * deck's Target Interval, else that many days; at most that long, or longer when Greater is on.
	 */
	private boolean takesInterval(CardItem card, int side, int code, boolean above) {
		if (code == 400 || code == 401)
			return card.getStatus(side) == 2 == (code == 401);
		return code == 0 || card.getIntervalHours(side) > (code == 402 ? config.getTargetInterval() : code) * 24 == above;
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

	/** Starts the session over the deck's cards when none has started yet. */
	private void ensureSession() {
		if (sessionCards.isEmpty() && results.isEmpty() && !getCards().isEmpty())
			resetSession();
	}

	public CardItem getActiveCard() {
		ensureSession();
		return getCurrentIndex() != -1 && position < sessionCards.size() ? (CardItem) sessionCards.get(position) : null;
	}

	public CardItem getNextCard() {
		return position + 1 < sessionCards.size() ? (CardItem) sessionCards.get(position + 1) : null;
	}

	public int getCardIndex() {
		return position;
	}

	/** The card shown, or -1 for none: a quiz not yet started shows its intro (Start Quiz, Quiz Settings), an empty session its message. */
	public int getCurrentIndex() {
		return config.isQuiz() && !started || getTotalCount() == 0 ? -1 : position;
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

	/** The answers given right in this session. */
	public int getDoneCount() {
		return getCorrectCount();
	}

	public int completedCount() {
		return answered.size();
	}

	public int getCorrectCount() {
		int correct = 0;
		for (int result : results)
			if (result == 1 || result == 2)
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
		if (target == null) {
			position = sessionCards.size();
			return;
		}
		results.add(grade);
		if (!answered.contains(target))
			answered.add(target);
		isAnswered = true;
		nextCard(true);
	}

	public void applyAnswer(CardItem card, int grade, Integer side, boolean save, Deck2 session) {
		int slot = side == null ? 0 : side;
		double now = System.currentTimeMillis() / 1000.0;
		// The card menu's codes: status 250 Pending, 251 New; Postpone 210 to 216 (next round, 1 or 8 hours, 1, 3, 7
		// or 21 days) moves the next view only; Next Review in 3 to 180 days (201 one day, 200 one year) makes it active.
		if (grade > 2) {
			if (grade >= 250)
				card.setStatus(grade == 250 ? 1 : 0, slot);
			else if (grade >= 210)
				card.setNextViewDate(now + new int[] {0, 1, 8, 24, 72, 168, 504}[grade - 210] * 3600.0, slot);
			else {
				int days = grade == 201 ? 1 : grade == 200 ? 365 : grade;
				card.setStatus(2, slot);
				card.setIntervalHours(days * 24, slot);
				card.setLastViewDate(now, slot);
				card.setNextViewDate(now + days * 86400.0, slot);
			}
			(session != null ? session : this).answerCard(grade, card);
			if (save)
				card.saveData();
			return;
		}
		// Every answer is a rep; a wrong answer on a studied card is also a relearn.
		addDailyStat(slot, data.DeckStats.REPS, 1);
		if (grade == 0 && card.getStatus(slot) != 0)
			addDailyStat(slot, data.DeckStats.RELEARN, 1);
		if (card.getStatus(slot) == 0)
			addDailyStat(slot, data.DeckStats.NEW_CARDS, 1);
		if (grade > 0)
			addDailyStat(slot, data.DeckStats.CORRECT, 1);
		int status = card.getStatus(slot);
		// A learning card passes its streak as the steps already done; a review card its days overdue.
		int overdue = status <= 1 ? card.getStreak(slot) : card.getNextViewDate(slot) == 0 ? 0 : (int) Math.max(0, (now - card.getNextViewDate(slot)) / 86400);
		int interval = CardItem.computeInterval(status, card.getLastViewDate(slot), card.getIntervalHours(slot),
				card.getNextViewDate(slot), overdue, grade, true, card.getDeck(), null);
		card.setStudyCount(card.getStudyCount(slot) + 1, slot);
		card.setTotalCount(card.getTotalCount(slot) + 1, slot);
		if (grade > 0)
			card.setCorrectCount(card.getCorrectCount(slot) + 1, slot);
		// A wrong answer ends the streak; Short Term Goal's Reduce Streak takes off its count instead (15: to zero).
		card.setStreak(grade > 0 ? card.getStreak(slot) + 1 : config.getStudyMode() != 2 || config.getReduceStreak() == 15 ? 0 : Math.max(0, card.getStreak(slot) - config.getReduceStreak()), slot);
		card.setGrade(grade, slot);
		// A card in review stays there (again shortens it); a learning card graduates once it has an interval.
		card.setStatus(status == 2 || interval > 0 ? 2 : 1, slot);
		card.setIntervalHours(interval, slot);
		card.setLastViewDate(now, slot);
		card.setNextViewDate(now + card.getIntervalHours(slot) * 3600.0, slot);
		// SR Repeat Missed (0 Next Round; 1 to 4: 2 min, 15 min, 1 h, 8 h; 7 Off): a missed review card is due again that soon.
		if (grade == 0 && status == 2 && config.getSrRepeatMissed() < 5)
			card.setNextViewDate(now + new int[] {0, 2, 15, 60, 480}[config.getSrRepeatMissed()] * 60.0, slot);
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

	public void setEndTime(double time) {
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

	/** The deck's word lists, where cards are picked out while studying or editing. */
	public WordListState getQuickList() {
		return getWordListState();
	}

	private final ArrayList links = new ArrayList();
	private boolean linksRead;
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
		return getLayouts();
	}

	public Deck2 getOwner() {
		return parent;
	}

	/** The deck itself as holder of its card links. */
	public Deck2 getLinkData() {
		return this;
	}

	/** The deck's card links, read once from what the deck keeps (CardLinks). */
	public ArrayList getLinks() {
		if (!linksRead) {
			linksRead = true;
			for (String link : info.getText("CardLinks").split(";"))
				if (link.length() != 0)
					links.add(CardAnimations.fromText(link));
		}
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

	/**
	 * The cards grouped by the categories of the deck's group index (1-based; 0 is no grouping), a card under each
	 * of its categories, with the category name of each position in getGroupKeys().
	 */
	public ArrayList<CardItem> getGroupedCards() {
		ArrayList<CardItem> grouped = new ArrayList<CardItem>();
		groupKeys.clear();
		int group = getGroupIndex() - 1;
		if (group < 0)
			return getSortedCards();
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

	/** The deck's kept statistics only; the card list clears the selected cards itself. */
	public void clearStats() {
		for (int side = 0; side < 4; side++)
			info.put("Stats" + side, null);
		dirty = true;
	}

	/** The session starts over with the changed filters when it is next needed (the study screen reloads an emptied one). */
	public void applyFilters() {
		clearSession();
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

	/** Starts a statistics scan: no card is marked as counted in any slot. */
	public void refreshStats() {
		for (CardItem card : getCards())
			java.util.Arrays.fill(card.getFlagStates(), false);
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

	/** Marks (pauses) the cards that come from the given deck and unmarks the others, for a statistics scan. */
	public void select(Deck2 deck, boolean on) {
		deck.selected = on;
		for (CardItem card : getCards())
			card.setPaused(on && card.getDeck() == deck);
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
		return getCards().size();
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

	/** The card editor's label for a side's picture row. */
	public String pictureName(int side) {
		return "Picture " + (side + 1);
	}

	public String soundName(int side) {
		return "Sound " + (side + 1);
	}

	public boolean isCategoryAnd(int group) {
		return info.getInts("CategoryAnd")[group] != 0;
	}

	/** Whether Cards to Study hides the group's cards without a category (its Unassigned row unticked). */
	public boolean isCategoryDisabled(int group) {
		return info.getInts("UncategorizedHidden")[group] != 0;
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
		return config.getShowSideFirst() == 0;
	}

	public int getAfterCount() {
		return Math.max(0, sessionCards.size() - position - 1);
	}

	public String getAuthor() {
		return info.getText("Author");
	}

	public int getBaseSize() {
		return config.getFontSizes()[0];
	}

	public int getBeforeCount() {
		return position;
	}

	public String getBuiltInName() {
		return info.getText("BuiltInName");
	}

	/** The Category rows that Cards to Study offers: up to the last of the first four groups that has categories. */
	public int getCategoryLimit() {
		int limit = 0;
		for (int group = 0; group < 4; group++)
			if (!getCategories(group).isEmpty())
				limit = group + 1;
		return limit;
	}

	public int getCloudDeckId() {
		return info.getInt("CloudDeckId");
	}

	public void setCloudDeckId(int value) {
		info.put("CloudDeckId", value);
		dirty = true;
	}

	public String getCode() {
		return info.getText("Code");
	}

	public String getDeckCode() {
		return info.getText("DeckCode");
	}

	public int getDeckNumber() {
		return getNumber();
	}

	public String getDescription() {
		return info.getText("Description");
	}

	public int getDictionaryType() {
		return info.getInt("DictionaryType");
	}

	public int getDisplayMode() {
		return config.getInt("LayoutMode");
	}

	public int getDueCarried() {
		int count = 0;
		double today = app.settings.AppUtils.getInstance().getTodayTime();
		for (CardItem card : getCards())
			if (card.getStatus(config.getStatDirection()) == 2 && card.getNextViewDate(config.getStatDirection()) < today)
				count++;
		return count;
	}

	public int getDueExtra() {
		return config.getMaxCardsInRound() == 0 ? 0 : Math.max(0, getDueCarried() - config.getMaxCardsInRound());
	}

	public int getEnabled() {
		return info.getInt("Enabled");
	}

	public int getExcludedFilter() {
		return info.getInt("ExcludedFilter");
	}

	public int getExtraKnownCount() {
		return Math.max(0, countSession(2, false) - countSession(2, true));
	}

	public String getFileName() {
		return info.getText("FileName").length() != 0 ? info.getText("FileName") : getName();
	}

	public int getFilterType() {
		return getExcludedFilter();
	}

	public int getFlaggedOnly() {
		return config.getFlaggedFilter();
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
		return getDeckCode().length() > 1 && getDeckCode().charAt(1) == ':' ? "DGOSQCL".indexOf(getDeckCode().charAt(0)) + 1 : 0;
	}

	public int getInlineCount() {
		return answered.size();
	}

	public int getKnownCount() {
		return countSession(2, false);
	}

	public int getLanguageCode() {
		return info.getInt("LanguageCode");
	}

	public int getLanguageIndex() {
		return config.getLanguage();
	}

	/** The deck's card layout; for one of a deck's named layouts, whether Layouts to Show shows it (setSubLayoutTopShow). */
	public int getLayoutType() {
		return parent != null && parent.layouts.contains(this) ? info.getInt("SubLayoutTopShow") : getLayout();
	}

	public int getLibraryId() {
		return info.getInt("LibraryId");
	}

	public int getLinkedDeckId() {
		return info.getInt("LinkedDeckId");
	}

	public int getLockState() {
		return isProtected() ? 1 : 0;
	}

	public int getMasteredCount() {
		return countSession(2, true);
	}

	public int getMax() {
		return getCards().size();
	}

	public int getMediaDeckId() {
		return info.getInt("MediaDeckId");
	}

	/** 1 when the deck takes its media from another deck (the "Media Deck" setting), else 0. */
	public int getMediaMode() {
		return getMediaDeckId() != 0 ? 1 : 0;
	}

	public int getMemorizedCount() {
		int count = 0;
		for (CardItem card : (ArrayList<CardItem>) sessionCards)
			if (card.isLearned(config.getStatDirection()))
				count++;
		return count;
	}

	public String getNotes() {
		return info.getText("Notes");
	}

	public int getNumber() {
		return info.getInt("Number");
	}

	public String getPathPrefix() {
		return info.getText("PathPrefix").length() == 0 ? null : info.getText("PathPrefix");
	}

	/** A store update downloaded and not yet applied (null when none). */
	public String getPendingUpdate() {
		return info.getText("PendingUpdate").length() == 0 ? null : info.getText("PendingUpdate");
	}

	public void setPendingUpdate(String update) {
		info.put("PendingUpdate", update);
		dirty = true;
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

	/** The quiz's length: the cards it takes, the session's. */
	public int getQuizLength() {
		return sessionCards.size();
	}

	public int getQuizPosition() {
		return config.isQuiz() && started ? position : -1;
	}

	public int getQuizletId() {
		return info.getInt("QuizletId");
	}

	public int getRecallCount() {
		return getCorrectCount();
	}

	public int getRemainingInSet() {
		return getRemaining();
	}

	/**
	 * The set a spaced-repetition round studies next: the one picked in the "Which set" dialog, else the only kind of
	 * card waiting (0 new, 1 due, 2 active); 3 when due and new cards wait, 4 when new and active ones do; -1 none.
	 */
	public int getReviewCount() {
		if (chosenSet >= 0)
			return chosenSet;
		boolean[] waiting = new boolean[3];
		for (CardItem card : getCards())
			if (studySet(card) >= 0 && isStudied(card))
				waiting[studySet(card)] = true;
		return waiting[1] && waiting[0] ? 3 : waiting[0] && waiting[2] ? 4 : waiting[1] ? 1 : waiting[2] ? 2 : waiting[0] ? 0 : -1;
	}

	public int getReviewStatus() {
		return getCardStatus();
	}

	public int getScore() {
		return results.isEmpty() ? 0 : getCorrectCount() * 100 / results.size();
	}

	public String getSelectedOption() {
		return info.getText("SelectedOption");
	}

	/** The card layout the study screen shows: the one the Card Layout screen picked. */
	public int getSelectionMode() {
		return getLayout();
	}

	public int getSetCorrect() {
		return getCorrectCount();
	}

	public int getSetSize() {
		return sessionCards.size();
	}

	public int getSharedId() {
		return info.getInt("SharedId");
	}

	public int getSideCount() {
		return usedSides(false);
	}

	public int getSideMode() {
		return info.getInt("SideMode");
	}

	public int getSortIndex() {
		return info.getInt("SortIndex");
	}

	public int getSoundSideCount() {
		return usedSides(true);
	}

	public int getSourceId() {
		return info.getInt("SourceId");
	}

	public String getSpecialName() {
		return info.getText("SpecialName");
	}

	/** The Clear Statistics screen for the deck: 1 (one set of statistics) unless one with more sides was stored. */
	public int getStatMenuType() {
		return Math.max(1, info.getInt("StatMenuType"));
	}

	public int getState() {
		return getPhase();
	}

	public int getStudyMode() {
		return config.getStudyMode();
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
		return usedSides(false);
	}

	public int getTextFieldCount() {
		return usedSides(false);
	}

	public int getTocflLevel() {
		return info.getInt("TocflLevel");
	}

	public int getTodayNewCount() {
		return todayStat(data.DeckStats.NEW_CARDS);
	}

	public int getTodayPrior() {
		return Math.max(0, todayStat(data.DeckStats.REPS) - results.size());
	}

	public int getTodayReviewCount() {
		return todayStat(data.DeckStats.REPS);
	}

	public int getVersion() {
		return info.getInt("Version");
	}

	public boolean hasAnswerInput() {
		return config.isSpelling() || config.isTypeAnswer();
	}

	public boolean hasFixedFade() {
		return config.isFixedFade();
	}

	public boolean hasMissedToRepeat() {
		return config.isRepeatMissed() && results.contains(0);
	}

	public boolean hidesLabels() {
		return config.labelMode() == 0;
	}

	public boolean hidesScore() {
		return config.isQuizFeedbackOff();
	}

	public boolean isAdvanced() {
		return config.isAdvancedLayout();
	}

	/** An encrypted deck's recordings play but can't be replaced (see AudioRecorderView). */
	public boolean isAudioLocked() {
		return isEncrypted();
	}

	public boolean isBundled() {
		return isEncrypted();
	}

	public boolean isCategoryOr() {
		return info.getBool("CategoryOr");
	}

	public boolean isComboType2() {
		return info.getBool("ComboType2");
	}

	public boolean isCramming() {
		return config.getStudyMode() == 3 && config.isPaused();
	}

	public boolean isEncrypted() {
		return info.getBool("Encrypted");
	}

	public boolean isExcludedFromSync() {
		return isBundled();
	}

	public boolean isExpanded() {
		return selected;
	}

	public boolean isExternalDeck() {
		return getDeckCode().length() != 0;
	}

	public boolean isFiltered() {
		return config.isRangeEnabled() || getExcludedFilter() != 0 || getFlaggedOnly() != 0;
	}

	public boolean isFrontFirst() {
		return config.getShowSideFirst() == 0;
	}

	public boolean isGame() {
		return config.hasTimeLimit();
	}

	public boolean isGameMode() {
		return isGame();
	}

	public boolean isIntro() {
		return intro;
	}

	public boolean isLibraryQuiz() {
		return getLibraryId() != 0 && config.isQuiz();
	}

	public boolean isLocked() {
		return isProtected();
	}

	public boolean isModified() {
		return modified;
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
		return config.isQuiz();
	}

	public boolean isQuizDisabled() {
		return !config.isQuiz();
	}

	public boolean isReady() {
		return cards != null;
	}

	public boolean isRememberOrder() {
		return info.getBool("RememberOrder");
	}

	public boolean isRepeatingMissed() {
		return repeatMissedMode;
	}

	public boolean isReversed() {
		return info.getBool("Reversed");
	}

	public boolean isReview() {
		return config.getStudyMode() == 3;
	}

	/** The Slideshow mode of the word-list study options, set there with setSpacedRepetition. */
	public boolean isSlideshow() {
		return info.getBool("Slideshow");
	}

	/** A speed game is on (the card menu's Speed Game until Exit Game). */
	public boolean isSpeedGame() {
		return isGame();
	}

	public boolean isSpeedMode() {
		return isSpeedGame();
	}

	public boolean isSpellingEnabled() {
		return config.isSpelling();
	}

	public boolean isStudiedToday() {
		return info.getBool("StudiedToday");
	}

	public boolean isSummaryMode() {
		return isComplete();
	}

	public boolean isSyncOn() {
		return info.getBool("SyncOn");
	}

	public boolean isTimedQuiz() {
		return config.isQuiz() && config.getQuizTimeLimit() > 0;
	}

	public boolean needsSync() {
		return isSyncOn() && dirty;
	}

	public int scoreMode() {
		return config.getShowFooter();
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
		config.put("FlaggedFilter", value);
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
		config.setQuiz(value);
		started = false;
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
		setTodayStat(data.DeckStats.NEW_CARDS, value);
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
		setTodayStat(data.DeckStats.REPS, value);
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
		chosenSet = value;
		info.put("SortMode", value);
		dirty = true;
	}

	/** The word-list study options' mode rows: on for Slideshow, off for the other modes. */
	public void setSpacedRepetition(boolean value) {
		info.put("Slideshow", value);
		dirty = true;
	}

	public void setStreakFilter(int value) {
		config.put("StreakFilter", value);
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
		dirty = parent.dirty = true;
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
