package app.card;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.cloud.CloudFile;
import app.settings.AppSettings;
import app.settings.AppUtils;
import callback.ResultCallback;
import data.CardSnapshot;
import data.CardTextInfo;
import data.HttpResponse;

/**
 * Brings decks in and writes them out as text. The text is tab-separated, one card per line; lines starting with
 * "*<TAB>" carry the deck's name and description, the column kinds ("Text n", "Picture n", "Sound n", "Notes")
 * and, with statistics, each card's per-side statistics. Plain tab-separated text without those lines imports as
 * text columns.
 */
public class DeckUtils {
	/** Text sides and picture/sound slots a deck's text carries. */
	private static final int TEXT_SIDES = 9, MEDIA_SIDES = 5, STAT_SIDES = 4;

	private final AppUtils utils = AppUtils.getInstance();
	private final AppSettings settings = AppSettings.getInstance();

	private static boolean flag(HashMap params, String key) {
		return Boolean.TRUE.equals(params.get(key));
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("\t", "    ").replace("\r\n", "<br>").replace("\n", "<br>");
	}

	private static String unescape(String text) {
		return text.length() == 0 ? null : text;
	}

	// ---- the text format ----

	/** A deck as its text, with each card's statistics when asked. */
	public static String toExportText(Deck2 deck, boolean withStats) {
		ArrayList<CardItem> cards = deck.getCards();
		int sides = 2, pictures = 0, sounds = 0;
		for (CardItem card : cards) {
			for (int i = 0; i < TEXT_SIDES; i++)
				if (card.getFieldValue(i) != null)
					sides = Math.max(sides, i + 1);
			for (int i = 0; i < MEDIA_SIDES; i++) {
				if (card.getImageName(i) != null)
					pictures = Math.max(pictures, i + 1);
				if (card.getSoundName(i) != null)
					sounds = Math.max(sounds, i + 1);
			}
		}
		StringBuilder text = new StringBuilder();
		text.append("*\tdeck-name\t").append(escape(deck.getName())).append("\r\n");
		if (deck.getDescription() != null && deck.getDescription().length() != 0)
			text.append("*\tdeck-description\t").append(escape(deck.getDescription())).append("\r\n");
		text.append("*\tcolumns");
		for (int i = 1; i <= sides; i++)
			text.append("\tText ").append(i);
		for (int i = 1; i <= pictures; i++)
			text.append("\tPicture ").append(i);
		for (int i = 1; i <= sounds; i++)
			text.append("\tSound ").append(i);
		text.append("\tNotes\r\n");
		for (CardItem card : cards) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < sides; i++)
				line.append(i == 0 ? "" : "\t").append(escape(card.getFieldValue(i)));
			for (int i = 0; i < pictures; i++)
				line.append('\t').append(escape(card.getImageName(i)));
			for (int i = 0; i < sounds; i++)
				line.append('\t').append(escape(card.getSoundName(i)));
			line.append('\t').append(escape(card.getTitle()));
			text.append(line).append("\r\n");
		}
		if (withStats)
			for (int c = 0; c < cards.size(); c++) {
				text.append("*\tcard-stats\t").append(c);
				for (int side = 0; side < STAT_SIDES; side++)
					text.append('\t').append(formatSideStats(cards.get(c), side));
				text.append("\r\n");
			}
		return text.toString();
	}

	/**
	 * One side's statistics as "lastStudied,streak,correct,incorrect,attempts,interval,lastResult,nextDue,status"
	 * (dates in seconds since 1970).
	 */
	private static String formatSideStats(CardItem card, int side) {
		return String.format(Locale.US, "%.0f,%d,%d,%d,%d,%d,%d,%.0f,%d", card.getLastViewDate(side), card.getStreak(side),
				card.getCorrectCount(side), card.getTotalCount(side) - card.getCorrectCount(side), card.getStudyCount(side),
				card.getIntervalHours(side), card.getGrade(side), card.getNextViewDate(side), card.getStatus(side));
	}

	/** Reads one side's statistics text (as the export writes it) into slot side of info. */
	public static void parseSideStats(String text, int side, CardTextInfo info) {
		String[] parts = text.split(",");
		double[] values = new double[9];
		for (int i = 0; i < values.length && i < parts.length; i++) {
			try {
				values[i] = Double.parseDouble(parts[i]);
			} catch (NumberFormatException e) {
				values[i] = 0;
			}
		}
		info.lastStudied[side] = values[0];
		info.streak[side] = (int) values[1];
		info.correctCount[side] = (int) values[2];
		info.incorrectCount[side] = (int) values[3];
		info.attemptCount[side] = (int) values[4];
		info.studyTime[side] = (int) values[5];
		info.lastResult[side] = (int) values[6];
		info.nextDue[side] = values[7];
		info.history[side] = (int) values[8];
	}

	/**
	 * Reads a deck's text (as toExportText writes it, or plain tab-separated text) into cards (side texts, and
	 * picture names in imageUrls) and info (Name, Description, and per card the lists Notes and Sounds, and the
	 * card-stats lines as Stats); null or the error.
	 */
	public static String parseLibrary(String content, ArrayList<CardSnapshot> cards, HashMap info) {
		if (content == null)
			return "The deck has no content.";
		ArrayList<String> columns = null;
		ArrayList notes = new ArrayList(), sounds = new ArrayList(), stats = new ArrayList();
		for (String line : content.split("\r?\n")) {
			String[] fields = line.split("\t", -1);
			if (line.startsWith("*\t") && fields.length >= 2) {
				if (fields[1].equals("deck-name") && fields.length > 2)
					info.put("Name", fields[2]);
				else if (fields[1].equals("deck-description") && fields.length > 2)
					info.put("Description", fields[2].replace("<br>", "\n"));
				else if (fields[1].equals("columns")) {
					columns = new ArrayList<String>();
					for (int i = 2; i < fields.length; i++)
						columns.add(fields[i]);
				} else if (fields[1].equals("card-stats"))
					stats.add(fields);
				continue;
			}
			if (line.length() == 0)
				continue;
			// A first line of column kinds alone (as the sample decks begin) names the columns too.
			if (columns == null && cards.isEmpty() && line.matches("((Text|Picture|Sound) \\d+|Notes)(\t((Text|Picture|Sound) \\d+|Notes))*")) {
				columns = new ArrayList<String>(java.util.Arrays.asList(fields));
				continue;
			}
			CardSnapshot card = new CardSnapshot();
			String[] cardSounds = new String[MEDIA_SIDES];
			String note = null;
			for (int i = 0; i < fields.length; i++) {
				String kind = columns != null && i < columns.size() ? columns.get(i) : "Text " + (i + 1);
				int number = kind.lastIndexOf(' ') > 0 ? AppUtils.getInstance().parseInt(kind.substring(kind.lastIndexOf(' ') + 1)) - 1 : -1;
				if (kind.startsWith("Text ") && number >= 0 && number < card.values.length)
					card.values[number] = unescape(fields[i]);
				else if (kind.startsWith("Picture ") && number >= 0 && number < MEDIA_SIDES)
					card.imageUrls[number] = unescape(fields[i]);
				else if (kind.startsWith("Sound ") && number >= 0 && number < MEDIA_SIDES)
					cardSounds[number] = unescape(fields[i]);
				else if (kind.equals("Notes"))
					note = unescape(fields[i]);
			}
			cards.add(card);
			notes.add(note);
			sounds.add(cardSounds);
		}
		info.put("Notes", notes);
		info.put("Sounds", sounds);
		info.put("Stats", stats);
		return null;
	}

	// ---- downloads ----

	/**
	 * Brings a deck in on the calling thread; null or the error. Keys: SourceType (AppServer, Url, FE, Library,
	 * Paid, Quizlet, File, LocalStorage, Dropbox, Google, OneDrive), SourceID, ExistingDeck, FolderDeck, MultiDeck,
	 * MediaOnly, KeepExistingFiles, Append, Sync, CloudDrive, SourceDoc, PubDeckID, VersionNumber. The deck made
	 * or updated is put under NewDeck.
	 */
	public String download(HashMap params) {
		String sourceType = (String) params.get("SourceType");
		String sourceId = (String) params.get("SourceID");
		Deck2 existing = (Deck2) params.get("ExistingDeck");
		HttpResponse response;
		String codePrefix = null;
		SyncManager drive = null;
		if (sourceType.equals("Url")) {
			response = utils.httpGet(sourceId);
		} else if (sourceType.equals("File") && sourceId.toLowerCase(Locale.US).endsWith(".zip")) {
			return downloadZip(params, sourceId);
		} else if (sourceType.equals("File")) {
			response = readFile(sourceId);
		} else if (sourceType.equals("Quizlet")) {
			response = QuizletApi.fetchSet(sourceId.substring(sourceId.lastIndexOf('/') + 1));
			if (response.error == null && response.json != null) {
				ArrayList<CardSnapshot> cards = QuizletApi.parseCards((ArrayList) response.json.get("terms"), true);
				return store(params, cards, new HashMap(), utils.getMapString(response.json, "title"), "Q:" + sourceId);
			}
		} else if (sourceType.equals("LocalStorage") || sourceType.equals("Dropbox") || sourceType.equals("Google")
				|| sourceType.equals("OneDrive")) {
			drive = sourceType.equals("LocalStorage") ? settings.getLocalStorage() : (SyncManager) params.get("CloudDrive");
			codePrefix = drive.getCodePrefix() + ":";
			// Media alone is asked for by a restore: the backup put it beside the deck's file in Backups/.
			if (flag(params, "MediaOnly"))
				return downloadMedia(drive, "Backups/" + drive.buildFileName(existing, 2, null), existing, flag(params, "KeepExistingFiles"));
			if (sourceId == null && existing != null)
				sourceId = existing.getDeckCode().substring(2);
			CloudFile file = (CloudFile) params.get("SourceDoc");
			if (file == null) {
				file = new CloudFile();
				file.name = sourceId.substring(sourceId.lastIndexOf('/') + 1);
			}
			response = drive.readFileAsText(sourceId, file);
		} else if (sourceType.equals("Library")) {
			// The shared library's deck content is the text toExportText wrote when it was shared.
			app.deck.DeckApiClient.Response reply = app.deck.DeckApiClient.getInstance().getDeck(utils.parseInt(sourceId), false,
					existing != null);
			response = new HttpResponse();
			response.error = reply.error;
			if (reply.error == null && reply.data.deck != null) {
				response.body = reply.data.deck.content;
				response.name = reply.data.deck.name;
			}
			codePrefix = "L:";
		} else {
			// The app server serves its own decks (AppServer, FE, Paid).
			HashMap request = new HashMap();
			request.put("Action", "DownloadDeck");
			request.put("SourceType", sourceType);
			request.put("SourceID", sourceId);
			request.put("PubDeckID", params.get("PubDeckID"));
			request.put("VersionNumber", params.get("VersionNumber"));
			request.put("DeviceId", utils.getDeviceId());
			response = utils.httpPost(utils.getBaseUrl() + "/api/Deck", utils.toJson(request));
			if (response.error == null && (response.json == null || !response.json.containsKey("Action")))
				response.error = "Invalid response from server.";
			if (response.error == null)
				response.body = utils.getMapString(response.json, "Text");
			// A paid deck's name comes as its DeckCode when new, as its Url when updated (DeckTransferController.downloadNewDeck, updateDeck).
			if (sourceType.equals("Paid"))
				response.name = (String) params.get(existing == null ? "DeckCode" : "Url");
			codePrefix = "";
		}
		if (response.error != null)
			return response.error;
		ArrayList<CardSnapshot> cards = new ArrayList<CardSnapshot>();
		HashMap info = new HashMap();
		String error = parseLibrary(response.body, cards, info);
		if (error != null)
			return error;
		String name = info.get("Name") != null ? (String) info.get("Name") : response.name != null ? response.name : baseName(sourceId);
		// A drive's file gets the code its caller made for it (e.g. "S:Verbs" for local storage).
		String code = drive != null && params.get("DeckCode") != null ? (String) params.get("DeckCode") : codePrefix == null ? sourceId : codePrefix + sourceId;
		error = store(params, cards, info, name, code);
		// A deck from the shared library keeps its library id, by which its updates are found.
		if (error == null && sourceType.equals("Library") && existing == null) {
			((Deck2) params.get("NewDeck")).setLibraryId(utils.parseInt(sourceId));
			((Deck2) params.get("NewDeck")).saveDeck();
		}
		if (error == null && drive != null)
			error = downloadMedia(drive, sourceId, (Deck2) params.get("NewDeck"), flag(params, "KeepExistingFiles"));
		return error;
	}

	private static String baseName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** A .zip of deck files (as the e-mail export makes): each .txt or .xlsx in it goes in as its own deck. */
	private String downloadZip(HashMap params, String path) {
		String folder = path.substring(0, path.length() - 4) + "/";
		try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(path))) {
			for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				String name = new File(entry.getName()).getName();
				if (entry.isDirectory() || !name.endsWith(".txt") && !name.endsWith(".xlsx"))
					continue;
				utils.makeDirs(folder);
				utils.writeFile(zip.readAllBytes(), folder + name);
				HashMap each = new HashMap(params);
				each.put("SourceID", folder + name);
				String error = download(each);
				if (error != null)
					return error;
			}
		} catch (java.io.IOException e) {
			return "The .zip file could not be read: " + utils.getFileName(path);
		}
		return null;
	}

	/** A local file's text: .xlsx through the workbook reader, else UTF-8 text. */
	private HttpResponse readFile(String path) {
		if (path.toLowerCase(Locale.US).endsWith(".xlsx"))
			return new ExcelConverter().readSheet(path);
		HttpResponse response = new HttpResponse();
		if (!new File(path).exists())
			response.error = "File not found: " + path;
		else
			response.body = utils.decodeText(utils.readFile(path));
		return response;
	}

	/**
	 * Puts the cards into the existing deck (replacing its cards unless Append) or a new deck (in FolderDeck when
	 * given), with notes, sounds and statistics, and saves it.
	 */
	private String store(HashMap params, ArrayList<CardSnapshot> cards, HashMap info, String name, String code) {
		Deck2 deck = (Deck2) params.get("ExistingDeck");
		boolean paid = params.get("PubDeckID") != null;
		if (deck == null) {
			deck = new Deck2();
			// A paid deck keeps the vendor's deck id (a new one is stored under it) and version: the store finds it and its updates by them.
			if (paid)
				deck.setVendorDeck(utils.parseInt((String) params.get("PubDeckID")), utils.parseInt((String) params.get("VersionNumber")));
			deck.setName(name);
			deck.setDeckCode(code);
			if (info.get("Description") != null)
				deck.setDescription((String) info.get("Description"));
			Deck2 folder = (Deck2) params.get("FolderDeck");
			if (folder != null)
				folder.addDeck(deck, false);
			else {
				deck.setOrder(settings.getAllDecks().size());
				settings.getAllDecks().add(deck);
			}
			deck.save();
		} else if (!flag(params, "Append")) {
			for (CardItem card : new ArrayList<CardItem>(deck.getCards()))
				deck.removeCard(card, false);
		}
		if (paid)
			deck.setVendorDeck(0, utils.parseInt((String) params.get("VersionNumber")));
		ArrayList notes = (ArrayList) info.get("Notes");
		ArrayList sounds = (ArrayList) info.get("Sounds");
		ArrayList<CardItem> added = new ArrayList<CardItem>();
		deck.beginBulkEdit();
		for (int c = 0; c < cards.size(); c++) {
			CardSnapshot snapshot = cards.get(c);
			CardItem card = CardItem.createEmpty(deck);
			for (int i = 0; i < snapshot.values.length; i++)
				if (snapshot.values[i] != null)
					card.setFieldValue(snapshot.values[i], i);
			for (int i = 0; i < MEDIA_SIDES; i++) {
				if (snapshot.imageUrls[i] != null)
					card.setImageFileName(snapshot.imageUrls[i], i);
				if (sounds != null && ((String[]) sounds.get(c))[i] != null)
					card.setSoundName(((String[]) sounds.get(c))[i], i);
			}
			if (notes != null && notes.get(c) != null)
				card.setTitle(((String) notes.get(c)).replace("<br>", "\n"));
			deck.insertCard(card, true);
			added.add(card);
		}
		ArrayList stats = (ArrayList) info.get("Stats");
		if (stats != null)
			applyStats(stats, added);
		deck.endBulkEdit(true, true);
		params.put("NewDeck", deck);
		return null;
	}

	/** Puts "*<TAB>card-stats<TAB>index<TAB>side 1..4" lines onto the cards read in this order. */
	private static void applyStats(ArrayList stats, ArrayList<CardItem> cards) {
		CardTextInfo info = new CardTextInfo();
		for (String[] fields : (ArrayList<String[]>) stats) {
			int index = AppUtils.getInstance().parseInt(fields[2]);
			if (index < 0 || index >= cards.size())
				continue;
			CardItem card = cards.get(index);
			for (int side = 0; side < STAT_SIDES && side + 3 < fields.length; side++) {
				if (fields[side + 3].length() == 0)
					continue;
				parseSideStats(fields[side + 3], side, info);
				card.setStatus(info.getHistory(side), side);
				card.setLastViewDate(info.getLastStudied(side), side);
				setSideStats(card, side, info);
			}
			card.saveData();
		}
	}

	/** Puts the counts, interval, result and due date of one side, read by parseSideStats, onto the card. */
	static void setSideStats(CardItem card, int side, CardTextInfo info) {
		card.setStreak(info.getStreak(side), side);
		card.setCorrectCount(info.getCorrectCount(side), side);
		card.setIncorrectCount(info.getIncorrectCount(side), side);
		card.setAttemptCount(info.getAttemptCount(side), side);
		card.setStudyTime(info.getStudyTime(side), side);
		card.setLastResult(info.getLastResult(side), side);
		card.setNextDue(info.getNextDue(side), side);
	}

	/** Fetches the files of the deck file's "<name> Media/" folder (the samples' name) into the deck's media folder. */
	private String downloadMedia(SyncManager drive, String sourceId, Deck2 deck, boolean keepExisting) {
		if (deck == null)
			return null;
		String dir = sourceId.substring(0, sourceId.lastIndexOf('/') + 1) + baseName(sourceId) + " Media/";
		HttpResponse listing = drive.listEntries(dir);
		if (listing.error != null || listing.files == null)
			return null;
		String localDir = deck.getMediaPath(true);
		for (CloudFile file : (ArrayList<CloudFile>) listing.files) {
			if (file.isFolder || keepExisting && new File(localDir + file.name).exists())
				continue;
			String error = drive.downloadFile(dir + file.name, file, localDir + file.name);
			if (error != null)
				return error;
		}
		return null;
	}

	/** download on a worker thread; the callback gets, on the main thread, a map with ErrorMsg, SourceType,
	 * ExistingDeck and NewDeck. */
	public void downloadAsync(final HashMap params, final ResultCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				final HashMap result = new HashMap();
				result.put("ErrorMsg", download(params));
				result.put("SourceType", params.get("SourceType"));
				result.put("ExistingDeck", params.get("ExistingDeck"));
				result.put("NewDeck", params.get("NewDeck"));
				utils.getHandler().post(new Runnable() {
					public void run() {
						callback.onResult(result, null);
					}
				});
			}
		}).start();
	}

	public void importDeck(HashMap params, ResultCallback callback) {
		downloadAsync(params, callback);
	}

	/** Saves a deck after its cards were changed together (moved, copied or imported). */
	public static void updateDeck(Deck2 deck, boolean save) {
		deck.refreshStats();
		deck.setDirty(true);
		if (save)
			deck.save(true);
	}

	/** Runs a cloud sync of the decks; when it ends, refreshes the sync status and ends the sync state (startSync). */
	public void sync() {
		settings.getSyncManager().sync(false, false, true, new ResultCallback() {
			@Override
			public void onResult(Object error, Object unused) {
				utils.refreshSyncStatus();
				settings.endSync();
			}
		});
	}

	/** Sends a promo code to the app server and shows its answer; the server decides what it grants. */
	public void applyPromoCode(final String code) {
		new Thread(new Runnable() {
			public void run() {
				HashMap request = new HashMap();
				request.put("Action", "PromoCode");
				request.put("Code", code);
				request.put("DeviceId", utils.getDeviceId());
				final HttpResponse response = utils.httpPost(utils.getBaseUrl() + "/api/Store", utils.toJson(request));
				final String message = response.error != null ? response.error : utils.getMapString(response.json, "Message");
				utils.getHandler().post(new Runnable() {
					public void run() {
						utils.showMessage("Promo Code", message, 1, null);
					}
				});
			}
		}).start();
	}
}
