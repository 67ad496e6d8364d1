package app.deck;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Locale;

import app.card.Deck2;
import app.card.DeckUtils;
import app.core.AppContext;
import app.settings.AppSettings;
import app.settings.AppUtils;

/**
 * What the app knows of the shared library, and the requests that change it: the account, its
 * groups and shared decks, join codes, search results and updates. Each request answers on the
 * main thread; its callback gets null or the error, after the lists have taken the reply.
 */
public class DeckRepository {
	private static DeckRepository instance;
	private static final DeckApiClient client = DeckApiClient.getInstance();

	/** The signed-in account's token, kept in the settings; null when signed out. */
	public String loginToken;
	/** The account loaded with the main or export data; null until they are loaded. */
	public User user;
	/** The account of the last sign-in or account change. */
	public User currentUser;
	public String accountNote;
	/** Library decks with a newer version than the one on the device. */
	public ArrayList updates = new ArrayList();
	/** Groups joined on this device with a join code. */
	public ArrayList joinedGroups = new ArrayList();
	/** Groups the account owns, has joined, or that hold its decks. */
	public ArrayList groups = new ArrayList();
	/** Decks the account owns (isOwn) and decks of its groups. */
	public ArrayList decks = new ArrayList();
	public ArrayList members = new ArrayList();
	public Group currentGroup;
	public boolean hasSharedDecks;
	public boolean myDecksLoaded;
	public ArrayList searchResults = new ArrayList();
	/** Null until loaded. */
	public ArrayList featuredDecks;
	/** The folder downloads are saved in, and the file of the last download. */
	public String downloadRoot;
	public String downloadPath;

	/** Answers a single-deck request with the deck, which carries its content. */
	public interface LibraryDeckCallback {
		void onResult(String error, Deck deck);
	}

	/** Takes a successful reply into the lists. */
	private interface Reply {
		void take(DeckApiClient.Request data);
	}

	public static DeckRepository getInstance() {
		if (instance == null) {
			instance = new DeckRepository();
			instance.loginToken = AppUtils.getInstance().getPrefString("LibraryToken");
			instance.downloadRoot = AppSettings.getInstance().getDataPath() + "Temp/Library/";
		}
		return instance;
	}

	/** Stores the token of the signed-in account, or null to sign out. */
	public void setToken(String token) {
		loginToken = token;
		AppUtils.getInstance().putPrefString("LibraryToken", token);
	}

	public String getToken() {
		return loginToken;
	}

	/** The account id kept by an earlier version is the token. */
	public void setUserGuid(String userGuid) {
		setToken(userGuid);
	}

	public void setSortBy(int order) {
		setSortOrder(order);
	}

	/** 0 name, 1 popularity, 2 card count. */
	public int getSortOrder() {
		return AppUtils.getInstance().getPrefInt("LibrarySortOrder");
	}

	public void setSortOrder(int order) {
		AppUtils.getInstance().putPrefInt("LibrarySortOrder", order);
	}

	/** Marks the loaded data as old, so the next screen build loads it again. */
	public void refresh() {
		user = null;
		myDecksLoaded = false;
	}

	private DeckApiClient.Callback answer(final AppContext.DialogCallback callback, final Reply reply) {
		return new DeckApiClient.Callback() {
			@Override
			public void onResult(DeckApiClient.Response response) {
				if (response.error == null)
					reply.take(response.data);
				callback.onResult(response.error);
			}
		};
	}

	private static ArrayList list(ArrayList items) {
		return items == null ? new ArrayList() : items;
	}

	/** The library id of each deck on the device that came from the library, and the version of it last downloaded. */
	private String[] installedDecks() {
		ArrayList ids = new ArrayList();
		ArrayList versions = new ArrayList();
		AppUtils utils = AppUtils.getInstance();
		for (Object value : Deck2.loadDecks(AppSettings.getInstance().getAllDecks(), true, false, false)) {
			int id = ((Deck2) value).getLibraryId();
			if (id != 0 && !ids.contains("" + id)) {
				ids.add("" + id);
				versions.add("" + utils.getPrefInt("LibraryVersion" + id));
			}
		}
		return new String[] { utils.join(ids, ","), utils.join(versions, ",") };
	}

	private void takeGroups(DeckApiClient.Request data) {
		if (data.user != null)
			setCurrentUser(data.user);
		user = data.user != null ? data.user : new User();
		groups = list(data.groupArray);
		joinedGroups = list(data.groupWithCodeArray);
		for (Object group : joinedGroups)
			((Group) group).joinedByCode = true;
	}

	private void setCurrentUser(User account) {
		currentUser = account;
		accountNote = String.format(Locale.US, "%s: %s", AppUtils.getInstance().translate("Signed in as"), account.username);
	}

	/** Links the loaded decks and groups by the reply's (groupId, deckId) pairs. */
	private void linkDecks(ArrayList pairs) {
		for (Object group : groups)
			((Group) group).decks.clear();
		for (Object deck : decks)
			((Deck) deck).groups.clear();
		for (Object value : list(pairs)) {
			DeckApiClient.Request.GroupDeck pair = (DeckApiClient.Request.GroupDeck) value;
			Group group = findGroup(pair.groupId);
			Deck deck = findDeck(pair.deckId);
			if (group != null && deck != null) {
				group.decks.add(deck);
				deck.groups.add(group);
			}
		}
	}

	private Group findGroup(int id) {
		for (Object group : groups)
			if (((Group) group).id == id)
				return (Group) group;
		return null;
	}

	private Deck findDeck(int id) {
		for (Object deck : decks)
			if (((Deck) deck).id == id)
				return (Deck) deck;
		return null;
	}

	private Deck ownDeck(int id) {
		Deck deck = findDeck(id);
		return deck != null && deck.isOwn ? deck : null;
	}

	/** Updates of the downloaded decks and the groups joined with a code, without an account. */
	public void loadLoggedOut(AppContext.DialogCallback callback) {
		String[] installed = installedDecks();
		client.fetchDownloadInfoLoggedOut(installed[0], installed[1], answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				updates = list(data.deckArray);
				joinedGroups = list(data.groupWithCodeArray);
				for (Object group : joinedGroups)
					((Group) group).joinedByCode = true;
			}
		}));
	}

	/** The account, its groups, the updates and whether it shares decks. */
	public void loadMain(AppContext.DialogCallback callback) {
		String[] installed = installedDecks();
		client.fetchDownloadInfo(installed[0], installed[1], answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				takeGroups(data);
				updates = list(data.deckArray);
				hasSharedDecks = data.hasDeckInLib;
			}
		}));
	}

	/** The account, its groups and its shared decks, for sharing a deck. */
	public void loadExport(AppContext.DialogCallback callback) {
		client.fetchUploadInfo(answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				takeGroups(data);
				decks = list(data.deckArray);
				linkDecks(data.groupDeckArray);
			}
		}));
	}

	public void loadMyDecks(AppContext.DialogCallback callback) {
		client.getOwnedAndRelatedDecks(answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				decks = list(data.deckArray);
				linkDecks(data.groupDeckArray);
				myDecksLoaded = true;
			}
		}));
	}

	public void loadCodes(final Group group, AppContext.DialogCallback callback) {
		client.getCodesForGroup(group.id, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				group.codes = list(data.codeArray);
				for (int i = 0; i < group.codes.size(); i++)
					((Code) group.codes.get(i)).index = i;
			}
		}));
	}

	public void loadGroupDecks(final Group group, AppContext.DialogCallback callback) {
		group.deviceIdFilter = group.joinedByCode;
		client.getDecksInGroup(group, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				group.decks = list(data.deckArray);
			}
		}));
	}

	public void loadFeatured(AppContext.DialogCallback callback) {
		client.fetchFeaturedDecks(answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				featuredDecks = list(data.deckArray);
			}
		}));
	}

	public void search(String text, int sortOrder, AppContext.DialogCallback callback) {
		client.fetchSearchDecks(text, sortOrder, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				searchResults = list(data.deckArray);
			}
		}));
	}

	/** sample asks for the first cards only; forUpdate for the deck as an update downloads it. */
	public void loadLibraryDeck(int id, boolean sample, boolean forUpdate, final LibraryDeckCallback callback) {
		client.fetchDeck(id, sample, forUpdate, new DeckApiClient.Callback() {
			@Override
			public void onResult(DeckApiClient.Response response) {
				callback.onResult(response.error, response.error == null ? response.data.deck : null);
			}
		});
	}

	/** Saves the deck's content under root as <id>.txt, records it as downloaded and hands over the path. */
	public void download(final String root, final Deck deck, Activity activity, final AppContext.DownloadCallback callback) {
		final AppUtils utils = AppUtils.getInstance();
		utils.showProgress(activity);
		client.fetchDeck(deck.id, false, false, new DeckApiClient.Callback() {
			@Override
			public void onResult(DeckApiClient.Response response) {
				utils.hideProgress();
				String path = root + deck.id + ".txt";
				String error = response.error;
				if (error == null) {
					utils.makeDirs(root);
					error = utils.writeFile(utils.toBytes(response.data.deck.content), path);
				}
				if (error != null) {
					utils.showMessage("Download Error", error, 1, null);
					return;
				}
				addDeck(response.data.deck);
				callback.onResult(path);
			}
		});
	}

	/** Records the library deck's version as the one on the device; it is no longer an update. */
	public void addDeck(Deck deck) {
		AppUtils.getInstance().putPrefInt("LibraryVersion" + deck.id, deck.version);
		for (int i = updates.size() - 1; i >= 0; i--)
			if (((Deck) updates.get(i)).id == deck.id)
				updates.remove(i);
	}

	/** Whether the account already shares the deck. */
	public void checkUpload(Deck2 deck, final AppContext.UploadCallback callback) {
		client.doesDeckForUserExist(deck.getLibraryId(), user.username, new DeckApiClient.Callback() {
			@Override
			public void onResult(DeckApiClient.Response response) {
				callback.onChecked(response.error, response.error == null && response.data.hasDeckInLib);
			}
		});
	}

	/**
	 * Sends the source deck's cards with the edited settings, as a new library deck or over the
	 * shared one; the source deck then keeps the library id.
	 */
	public void uploadDeck(final Deck2 source, Deck edit, Deck sharedDeck, AppContext.DialogCallback callback, AppContext.ProgressCallback progress) {
		// Shared before from this screen, the account's copy is replaced.
		final Deck shared = sharedDeck != null ? sharedDeck : ownDeck(source.getLibraryId());
		final Deck deck = new Deck();
		deck.copyFrom(edit);
		deck.id = shared == null ? 0 : shared.id;
		deck.content = DeckUtils.toExportText(source, false);
		deck.cardCount = source.getCardCount();
		progress.onProgress(AppUtils.getInstance().translate("Uploading"), 0);
		client.uploadDeck(deck, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				Deck target = shared != null ? shared : new Deck();
				target.copyFrom(deck);
				target.id = data.deck != null ? data.deck.id : deck.id;
				target.isOwn = true;
				target.content = null;
				if (shared == null)
					decks.add(target);
				hasSharedDecks = true;
				source.setLibraryId(target.id);
				source.saveDeck();
				// The device now holds the version it sent: the shared deck is no update of itself.
				target.version = data.deck != null ? data.deck.version : target.version;
				addDeck(target);
			}
		}));
	}

	/** Shares the deck under its own name and description, over the account's copy when it has one, and tells the result. */
	public void uploadDeck(Deck2 source) {
		final AppUtils utils = AppUtils.getInstance();
		Deck edit = new Deck();
		edit.name = source.getName();
		edit.description = source.getDescription();
		uploadDeck(source, edit, ownDeck(source.getLibraryId()), new AppContext.DialogCallback() {
			public void onResult(String error) {
				utils.hideProgress();
				utils.showMessage(error == null ? null : "Error", error == null ? utils.translate("The deck was sent to the library.") : error, 1, null);
			}
		}, new AppContext.ProgressCallback() {
			public void onProgress(String text, float progress) {
				utils.setProgress((int) (progress * 100));
			}
		});
	}

	/** Saves the edited settings of a shared deck (its cards stay as they are). */
	public void updateDeck(final Deck edit, final Deck shared, AppContext.DialogCallback callback) {
		client.uploadDeck(edit, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				shared.copyFrom(edit);
			}
		}));
	}

	public void removeDeck(final Deck shared, AppContext.DialogCallback callback) {
		client.deleteDeck(shared.id, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				decks.remove(shared);
				for (Object group : groups)
					((Group) group).decks.remove(shared);
			}
		}));
	}

	/** GetGroupMembers fills members; JoinGroup adds the group the reply names; LeaveGroup and DeleteGroup drop the group. */
	public void groupRequest(final String action, final Group group, AppContext.DialogCallback callback) {
		client.sendGroupRequest(action, group, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				if (action.equals("GetGroupMembers")) {
					members = list(data.memberArray);
				} else if (action.equals("JoinGroup")) {
					data.group.isJoined = true;
					groups.add(data.group);
				} else {
					groups.remove(group);
				}
			}
		}));
	}

	public void joinWithCode(String code, AppContext.DialogCallback callback) {
		client.joinGroupWithCode(code, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				data.group.joinedByCode = true;
				joinedGroups.add(data.group);
			}
		}));
	}

	public void leaveCodeGroup(final Group group, AppContext.DialogCallback callback) {
		client.leaveGroupWithCode(group, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				joinedGroups.remove(group);
			}
		}));
	}

	public void createGroup(final Group group, AppContext.DialogCallback callback) {
		client.sendGroupRequest("CreateGroup", group, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				group.id = data.group != null ? data.group.id : group.id;
				group.isOwner = true;
				group.hasPassword = group.password != null;
				group.password = null;
				groups.add(group);
				for (Object deck : group.decks)
					((Deck) deck).groups.add(group);
			}
		}));
	}

	/** Sends the edited copy; on success the original takes its values and the decks their new group. */
	public void updateGroup(final Group edit, final Group original, AppContext.DialogCallback callback) {
		client.sendGroupRequest("UpdateGroup", edit, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				for (Object deck : original.decks)
					((Deck) deck).groups.remove(original);
				original.copyFrom(edit);
				original.hasPassword = !edit.clearPassword && (edit.hasPassword || edit.password != null);
				original.password = null;
				original.clearPassword = false;
				for (Object deck : original.decks)
					((Deck) deck).groups.add(original);
			}
		}));
	}

	/** Creates count codes with the code's uses and notes. */
	public void createCodes(final Group group, Code code, int count, AppContext.DialogCallback callback) {
		code.groupId = group.id;
		client.createCodes(code, count, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				for (Object value : list(data.codeArray)) {
					((Code) value).index = group.codes.size();
					group.codes.add(value);
				}
			}
		}));
	}

	public void updateCode(final Code edit, final Code original, AppContext.DialogCallback callback) {
		client.updateCode(edit, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				original.copyFrom(edit);
			}
		}));
	}

	public void deleteCode(final Group group, final Code code, AppContext.DialogCallback callback) {
		client.deleteCode(code.id, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				group.codes.remove(code);
			}
		}));
	}

	/**
	 * AddUser, Login, Forgot, LoginWithTemp, UpdateUser or UpdatePassword. A reply with a token
	 * signs in; one with the account makes it current. The main data is then loaded again.
	 */
	public void submitUser(String action, User account, AppContext.DialogCallback callback) {
		client.fetchUser(action, account, answer(callback, new Reply() {
			public void take(DeckApiClient.Request data) {
				if (data.userToken != null)
					setToken(data.userToken);
				if (data.user != null)
					setCurrentUser(data.user);
				refresh();
			}
		}));
	}

	/** Checks the deck's library quiz for this user; the answer carries the name of the quiz's group. */
	public void createQuiz(Deck2 deck, final AppContext.ResultCallback callback) {
		QuizResult quiz = new QuizResult();
		quiz.deckId = deck.getLibraryId();
		quiz.userName = AppSettings.getInstance().quizUser;
		client.getQuizGroupNameAndValidate(quiz, new DeckApiClient.Callback() {
			@Override
			public void onResult(DeckApiClient.Response response) {
				callback.onResult(response.error, response.error == null && response.data.group != null ? response.data.group.name : null);
			}
		});
	}

	public void signOut() {
		setToken(null);
		user = null;
		currentUser = null;
		accountNote = null;
		groups = new ArrayList();
		decks = new ArrayList();
		hasSharedDecks = false;
		myDecksLoaded = false;
	}
}
