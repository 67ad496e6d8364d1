/*
 * Connects the deck import, export, backup and restore screens to the code that moves decks
 * between the device, cloud drives, Quizlet, Cram, an app server and the shared library.
 * initScreens registers its ScreenDefs once in the shared screens map. screenNavigator is the
 * ItemListener handed to ScreenActivity together with a ScreenDef, and ScreenActivity calls back
 * into onItemClicked, getItemValue, setItemValue and getChoiceItems, which branch on the item
 * name. Transfers fill a HashMap of string keys and pass it to DeckUtils for downloads or
 * CloudExporter for exports: synchronously for batch callers, or asynchronously with
 * downloadListener and exportListener. Logins, uploads, backup and restore run on plain threads
 * and post their results back through appUtils.getHandler().
 */
package app.card;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.elrarix.flashcards.activity.MultiDeckIOActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.features.library.LibraryActivity;
import com.elrarix.flashcards.features.sync.SyncService;
import com.elrarix.flashcardslite.R;

import data.CardTextInfo;
import app.cloud.CloudFile;
import data.HttpResponse;
import app.deck.Deck;
import listener.ConfirmListener;
import listener.ItemListener;
import callback.ResultCallback;
import login.CramLoginActivity;
import com.elrarix.flashcards.activity2.QuizletLoginActivity;
import com.elrarix.flashcards.listener.LoginCallback;
import model.MenuGroup;
import table.MenuItem;
import table.ScreenDef;
import app.settings.AppSettings;
import app.settings.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class DeckTransferController {
	/**
	 * The three singletons are shared by all instances; prefs is fetched once when the class
	 * loads, so it stays the object getPrefs() returned at that moment.
	 */
	private static final AppUtils appUtils = AppUtils.getInstance();
	private static final AppSettings appSettings = AppSettings.getInstance();
	private static final Preferences prefs = appSettings.getPrefs();
	/**
	 * Set to true when a cloud login or logout starts and set back to false whenever
	 * openScreenByName opens a screen; callers read it through isLoginPending or isReady.
	 */
	private boolean loginPending;
	/**
	 * The screen that started a Quizlet or Cram login, an upload or an update. The token and
	 * upload callbacks refresh it or show screens on it, and the login handlers hand it back to
	 * appSettings as the current activity, so it must be set before those flows start.
	 */
	private ScreenActivity currentActivity;
	/**
	 * Both counters are zeroed by updateCloudDeck and importLocalDeck when their resetTotal flag
	 * is true; otherwise this class only reads and writes them through the getters and setters.
	 */
	private int progressTotal;
	private int progressDone;
	public int mode;
	/**
	 * Set from the hidden "Encrypt Export" switch. exportToCloud honours it only for drive types 1
	 * and 3, and "Decks to Export" refuses to start when it is on together with TTS or statistics
	 * export for targets 2 or 5.
	 */
	public boolean encryptExport;
	/**
	 * The 1-based place of the deck being exported in an encrypted batch (MultiDeckIOActivity).
	 */
	public int exportIndex;
	/**
	 * Deck code for an App Server export: suggested when the App Server screen opens, edited
	 * through the "Export Deck Code" item, and required to be non-empty before exportToAppServer
	 * runs.
	 */
	private String exportDeckCode;
	/**
	 * Zero means the export creates a new set; any other value makes the export replace that set,
	 * and updateQuizletExportButton retitles the button to match.
	 */
	private int quizletId;
	/**
	 * Same rule as quizletId, for Cram; it changes only through the "Export Cram ID" item.
	 */
	private int cramId;
	/**
	 * Only stored and shown through the "Export Library ID" item; exportToLibrary takes its id
	 * from the deck instead.
	 */
	private int libraryId;

	/**
	 * Receives the answers to alerts shown with it; onDialogResult tells them apart by the alert
	 * title passed back as actionName.
	 */
	private ConfirmListener dialogListener = new ConfirmListener() {
		@Override
		public void onConfirm(String actionName, String message, int id) {
			onDialogResult(actionName, message, id);
		}
	};
	/**
	 * Async DeckUtils downloads report a result map in result1; result2 is ignored.
	 */
	private ResultCallback downloadListener = new ResultCallback() {
		@Override
		public void onResult(Object result1, Object result2) {
			onDownloadResult((HashMap) result1);
		}
	};
	/**
	 * Async CloudExporter exports report a result map in result1, read by onExportResult.
	 */
	private ResultCallback exportListener = new ResultCallback() {
		@Override
		public void onResult(Object result1, Object result2) {
			onExportResult((HashMap) result1);
		}
	};
	/**
	 * Adapter that ScreenActivity calls for every item of a screen opened with it; each call
	 * forwards to the matching controller method. The deck-level hooks (onItemChanged,
	 * getItemSuffix, getDefaultText, getDefaultChoice) do nothing and return null here.
	 */
	private ItemListener screenNavigator = new ItemListener() {
		@Override
		public void applyValue(MenuItem sender, String value, ScreenActivity activity) {
			DeckTransferController.this.setItemValue(sender, value, activity);
		}
		@Override
		public String validate(MenuItem sender, String id) {
			return DeckTransferController.this.getItemSuffix(sender, id);
		}
		@Override
		public String getValue(MenuItem sender) {
			return DeckTransferController.this.getItemValue(sender);
		}
		@Override
		public ArrayList getOptions(MenuItem sender) {
			return DeckTransferController.this.getChoiceItems(sender);
		}
		@Override
		public void openItem(MenuItem sender, ScreenActivity activity) {
			DeckTransferController.this.onItemClicked(sender, activity);
		}
		@Override
		public void applyValueToDeck(MenuItem item, String value, Deck2 deck, Deck2 nextDeck, boolean flag) {
			DeckTransferController.this.onItemChanged(item, value, deck, nextDeck, flag);
		}
		@Override
		public String getAllDeckValue(MenuItem sender) {
			return DeckTransferController.this.getDefaultText(sender);
		}
		@Override
		public String getDeckValue(MenuItem sender, Deck2 deck, Deck2 nextDeck) {
			return DeckTransferController.this.getDefaultChoice(sender, deck, nextDeck);
		}
	};

	/**
	 * initScreens returns early once the screens are registered, so creating further controllers
	 * does not rebuild or duplicate them.
	 */
	public DeckTransferController() {
		initScreens();
	}
	public boolean isLoginPending() {
		return loginPending;
	}
	public int getProgressTotal() {
		return progressTotal;
	}
	public ItemListener getScreenNavigator() {
		return screenNavigator;
	}
	/**
	 * getListener, getSettingsGroup and getPendingState all return the same object as
	 * getScreenNavigator.
	 */
	public ItemListener getListener() {
		return screenNavigator;
	}
	public ItemListener getSettingsGroup() {
		return screenNavigator;
	}
	public ItemListener getPendingState() {
		return screenNavigator;
	}
	/**
	 * setBusy and isReady read and write loginPending, like setLoginPending and isLoginPending.
	 */
	public void setBusy(boolean value) {
		setLoginPending(value);
	}
	public boolean isReady() {
		return isLoginPending();
	}
	/**
	 * openSet and the short wrappers after it forward their arguments unchanged: Quizlet download,
	 * shared "FE" download, opening a named screen, updating or exporting the current deck, and
	 * downloading a library deck.
	 */
	public void openSet(String setId) {
		downloadQuizletDeck(setId);
	}
	public void loadScreen(String setId) {
		downloadSharedDeck(setId);
	}
	public void showAccountDialog(String name, Activity activity) {
		openScreenByName(name, activity);
	}
	public void updateCards(ScreenActivity activity) {
		updateDeck(activity);
	}
	public void exportDeck(ScreenActivity activity) {
		openExportMain(activity);
	}
	public void schedule(Deck libraryDeck) {
		downloadLibraryDeck(libraryDeck);
	}
	// The batch screens pass multiDeck (a deck of a batch, whose progress they show) where the
	// single-deck calls below take it.
	public String exportToServer(SyncManager cloudDrive, Deck2 exportDeck, String subFolder, boolean forcePlainText,
								 boolean mediaOnly, boolean fileUpdate, boolean multiDeck, CloudFile sourceDoc) {
		// multiDeck arrives in exportToCloud's forceXLSX parameter, which adds "MultiDeck" to the
		// export parameters.
		return exportToCloud(cloudDrive, exportDeck, subFolder, forcePlainText, mediaOnly, fileUpdate, multiDeck, sourceDoc);
	}
	public String exportToLocal(Deck2 exportDeck, String subFolder, boolean forcePlainText, boolean multiDeck) {
		return exportToLocalStorage(exportDeck, subFolder, forcePlainText, multiDeck);
	}
	/**
	 * The returned HttpResponse carries the download error in error and the created deck in deck.
	 */
	public HttpResponse downloadFromServer(SyncManager cloudDrive, CloudFile file, boolean multiDeck) {
		return buildCloudDeckRequest(cloudDrive, file, multiDeck);
	}
	public HttpResponse downloadLocal(CloudFile file, boolean multiDeck) {
		return buildLocalDeckRequest(file, multiDeck);
	}
	/**
	 * firstDeck becomes updateCloudDeck's resetTotal, so the first deck of a batch zeroes the
	 * progress counters.
	 */
	public String updateFromServer(SyncManager cloudDrive, Deck2 existingDeck, CloudFile cloudFile, boolean multiDeck, boolean firstDeck) {
		return updateCloudDeck(cloudDrive, existingDeck, cloudFile, multiDeck, firstDeck);
	}
	public String updateLocal(Deck2 existingDeck, CloudFile localFile, boolean multiDeck, boolean firstDeck) {
		return importLocalDeck(existingDeck, localFile, multiDeck, firstDeck);
	}
	public int getProgressDone() {
		return progressDone;
	}
	private void onExportResult(HashMap dataMap) {
		// A missing ErrorMsg means the export succeeded; ExportTo names the target and picks the
		// message.
		String errorMsg = (String) dataMap.get("ErrorMsg");
		String exportTo = (String) dataMap.get("ExportTo");
		if (errorMsg != null) {
			// Messages ending in "canceled." are not shown, so a cancel by the user ends without
			// an alert.
			if (!errorMsg.endsWith("canceled.")) {
				appUtils.showAlert("Export Error", errorMsg, 1, null);
			}
			// Library exports hide the wait indicator on both the error path and the success path.
			if (exportTo.equals("Library")) {
				appUtils.hideWait();
			}
		} else {
			if (exportTo.equals("App Server")) {
				// App Server success reports the deck code that the exporter returned in
				// ExportDeckCode, formatted as the translated label, a colon and the code.
				String deckCode = (String) dataMap.get("ExportDeckCode");
				appUtils.showAlert("Export Finished", String.format(Locale.US, "%s: %s", appUtils.translate("Deck code || Deck Code"), deckCode), 1, null);
			} else if (exportTo.equals("Library")) {
				appUtils.hideWait();
			} else if (exportTo.equals("Quizlet")) {
				appUtils.showAlert(null, "Export Finished", 1, null);
			}
		}
	}
	/**
	 * Runs on the handler after CramUploadTask. On success the button title is refreshed from
	 * cramId before currentActivity redraws, so the screen shows the new title.
	 */
	private void onCramResult(String errorMsg) {
		appUtils.hideProgress();
		if (errorMsg == null) {
			updateCramExportButton();
			currentActivity.refresh();
			appUtils.showAlert(null, "Done.", 1, null);
		} else {
			appUtils.showAlert("Cram Error", errorMsg, 1, null);
		}
	}
	private void onQuizletToken(HttpResponse response) {
		// The wait indicator and the loading flag are cleared before the error check, so they are
		// reset on failure as well.
		appUtils.hideWait();
		appSettings.loading = false;
		String errorMsg = response.error;
		if (errorMsg != null) {
			appUtils.showAlert(response.errorTitle, errorMsg, 1, null);
			return;
		}
		HashMap values = response.json;
		// Stores the token and user id and allows writing; the Quizlet export screen then shown
		// reads the user name back through getItemValue.
		appSettings.quizletTokenString = appUtils.asString(values.get("access_token"));
		appSettings.quizletUser = appUtils.asString(values.get("user_id"));
		appSettings.quizletCanWrite = true;
		currentActivity.showScreen("Export Deck - Quizlet");
	}
	private void onCramToken(HttpResponse response) {
		appUtils.hideWait();
		appSettings.loading = false;
		String errorMsg = response.error;
		if (errorMsg != null) {
			appUtils.showAlert(response.errorTitle, errorMsg, 1, null);
			return;
		}
		HashMap values = response.json;
		appSettings.feUser = appUtils.asString(values.get("user_name"));
		appSettings.feTokenString = appUtils.asString(values.get("access_token"));
		appSettings.feRefreshTokenString = appUtils.asString(values.get("refresh_token"));
		int expiresIn = appUtils.asInt(values.get("expires_in"));
		// Converts the relative lifetime into an absolute time in seconds: if nowSeconds() returns
		// 1000 and expires_in is 3600, feTokenExpires becomes 4600.
		appSettings.feTokenExpires = appUtils.nowSeconds() + expiresIn;
		appSettings.cramCanWrite = true;
		currentActivity.showScreen("Export Deck - Cram");
	}
	/**
	 * Runs on the handler after RestoreListLoader has listed the backup folder, and fills the
	 * "Restore Select" screen with one button per backup file.
	 */
	private void showRestoreList(HttpResponse response, ScreenActivity activity) {
		appUtils.hideWait();
		appSettings.loading = false;
		if (response.error != null) {
			// Any error text containing "404" is shown as "No backups found." instead.
			if (response.error.indexOf("404") != -1) {
				response.error = "No backups found.";
			}
			appUtils.showAlert("Error", response.error, 1, null);
		} else {
			ArrayList<HttpResponse> cloudFileList = new ArrayList<>();
			for (CloudFile cloudFile : (ArrayList<CloudFile>) response.files) {
				// Folders and files that do not end in ".sql" are skipped.
				if (!cloudFile.isFolder && cloudFile.name.endsWith(".sql")) {
					String fileName = cloudFile.name;
					// createBackup names files "Flashcards " (11 chars) plus a "yyyy-MM-dd HHmm"
					// stamp (15 chars) plus ".sql" (4 chars), 30 in all. For those names the label
					// becomes chars 11–23 ("yyyy-MM-dd HH"), a colon, then chars 24–25 ("mm").
					// Other names are shown whole.
					if (fileName.length() == 30) {
						fileName = cloudFile.name.substring(11, 24);
						fileName = String.format(Locale.US, "%s:%s", fileName, cloudFile.name.substring(24, 26));
					}
					HttpResponse cloudFileResponse = new HttpResponse();
					// body keeps the real file name for the download; name holds only the label
					// shown on the button.
					cloudFileResponse.body = cloudFile.name;
					cloudFileResponse.name = fileName;
					cloudFileList.add(cloudFileResponse);
				}
			}
			// The labels start with the year, so for backups named by createBackup the descending
			// string order is also newest-to-oldest.
			Collections.sort(cloudFileList, new BackupDateComparator());
			HashMap screens = appSettings.getScreens();
			ScreenDef screen = (ScreenDef) screens.get("Restore Select");
			// The section is emptied first so that opening the list again does not add the same
			// backups twice.
			screen.clearSection(0);
			for (HttpResponse fileResponse : cloudFileList) {
				// The file name goes in as the item's tag, which the "Restore Select" branch of
				// onItemClicked reads back with getTag.
				screen.addDetailedItem(0, "Restore Select", fileResponse.name, "Button L w Arrow", null, 0, null, null, null, false, 0, fileResponse.body);
			}
			appUtils.setTransferData(screen, screenNavigator);
			appUtils.openActivity(activity, ScreenActivity.class);
		}
	}
	/**
	 * Matches the title of the alert that was answered. The deck is read when the answer arrives,
	 * and only id 1 acts for the confirm-style questions.
	 */
	private void onDialogResult(String actionName, String message, int id) {
		Deck2 deck = appSettings.getCurrentDeck();
		if (actionName.equals("Re-download Library Deck?")) {
			if (id == 1) {
				redownloadLibraryDeck(deck);
			}
		} else if (actionName.equals("Re-download Quizlet Deck?")) {
			if (id == 1) {
				redownloadQuizletDeck(deck);
			}
		} else if (actionName.equals("Re-download Cram Deck?")) {
			if (id == 1) {
				redownloadSharedDeck(deck);
			}
		} else if (actionName.equals("Replace Cards?")) {
			if (id == 1) {
				// If the deck already has a media folder, the user is asked whether to keep
				// existing files. Without one, redownloadUrlDeck gets true, which it stores
				// inverted as KeepExistingFiles false.
				if (appUtils.fileExists(deck.getMediaPath(false))) {
					appUtils.showAlert("Keep existing picture/sound files to speed up download? || Keep Media Q Title",
							"If a picture or sound file is to be downloaded and the file name already exists on your device, do you want to use the existing version?  If no, files will be re-downloaded / replaced. || Keep Media Q Msg",
							3, dialogListener);
				} else {
					redownloadUrlDeck(deck, true, false);
				}
			}
		} else if (actionName.equals("Append Cards?")) {
			if (id == 1) {
				redownloadUrlDeck(deck, false, true);
			}
		} else if (actionName.equals("Keep existing picture/sound files to speed up download? || Keep Media Q Title")) {
			// Answer id 1 (keep) gives false, and redownloadUrlDeck inverts that to
			// KeepExistingFiles true; any other answer re-downloads the files.
			boolean replaceFiles = (id == 1) ? false : true;
			redownloadUrlDeck(deck, replaceFiles, false);
		} else if (actionName.equals("Download Finished")) {
			if (id == 1) {
				// Returns to the root folder and marks it for reload before closing the current
				// screen.
				appUtils.setCurrentFolder(appSettings.getRootFolder());
				appUtils.setReloadNeeded(true);
				appSettings.getCurrentActivity().finish();
			}
		}
	}
	/**
	 * Lists the backup folder on a background thread; showRestoreList clears the wait and loading
	 * flags again.
	 */
	private void startRestore(ScreenActivity activity) {
		appUtils.showWait(activity);
		appSettings.loading = true;
		Thread thread = new Thread(new RestoreListLoader(activity));
		thread.start();
	}
	private void onQuizletLoginFinished(String errorMsg, String code) {
		// The login activity is the app's current activity at this point, so it is closed first
		// and currentActivity becomes current again before any alert or token request.
		appSettings.getCurrentActivity().finish();
		appSettings.setCurrentActivity(currentActivity);
		if (errorMsg != null) {
			appUtils.showAlert(null, errorMsg, 1, null);
		} else {
			requestQuizletToken(code);
		}
	}
	/**
	 * Builds the screen definitions in the shared screens map. "Add Private Deck" is put first and
	 * checked as the marker that the work is done. The first argument of addItem and
	 * addDetailedItem is the index of the group the item joins.
	 */
	private void initScreens() {
		HashMap screens = appSettings.getScreens();
		if (screens.containsKey("Add Private Deck")) {
			return;
		}
		ScreenDef screenDef = new ScreenDef("Add Private Deck", "Private Deck", null, "Help: Private Deck", null);
		screens.put(screenDef.getName(), screenDef);
		// Runs after the first screen is stored and before the rest are built.
		appSettings.initScreenDefaults();
		screenDef.addGroup("Download Private Deck", null);
		screenDef.addDetailedItem(0, "Deck Code", null, "Value 2", "Edit", 2, null, null, null, false, 0, null);
		screenDef.addItem(0, "Add Private Deck", "Download Cards", "Button", null);

		screenDef = new ScreenDef("Add Dropbox Options", "Dropbox Options", "Help: Dropbox", "Modal Done", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Dropbox Logout", "Logout", "Button", null);
		screenDef.addGroup("", null);
		screenDef.addListItem(1, "Text Format", null, "Value 1", "List", null, null);
		String dropboxFolder;
		// A one-character Dropbox access type shows the app-folder path (Lite or full edition) as
		// the footer; any other shows the root-folder path.
		if (appSettings.getDropboxAccessType().length() == 1) {
			dropboxFolder = appSettings.liteEdition ? "/Dropbox/Apps/Flashcards Deluxe Lite/" : "/Dropbox/Apps/Flashcards Deluxe/";
		} else {
			dropboxFolder = "/Dropbox/Flashcards Deluxe/";
		}
		screenDef.addGroup("", dropboxFolder);

		screenDef = new ScreenDef("Add Google Options", "Google Options", "Help: Google Drive", "Modal Done", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Google Logout", "Logout", "Button", null);
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Sort by Date", null, "Bool", null);

		screenDef = new ScreenDef("Add OneDrive Options", "OneDrive Options", "Help: OneDrive", "Modal Done", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "OneDrive Logout", "Logout", "Button", null);
		screenDef.addGroup("", null);
		screenDef.addListItem(1, "Text Format", null, "Value 1", "List", null, null);
		screenDef.addGroup("", "/OneDrive/Apps/Flashcards Deluxe/");

		screenDef = new ScreenDef("Download Existing Deck", "Download", null, "Help: Download / Update", "Deck");
		screens.put(screenDef.getName(), screenDef);
		// The Replace and Append buttons on this screen lead, through onItemClicked, to
		// confirmations handled in onDialogResult.
		screenDef.addGroup("\n",
				"All cards will be replaced, but card statistics will be maintained if text matches.\n\n || Replace All Cards Footer");
		screenDef.addItem(0, "Replace", "Replace All Cards", "Button", null);
		screenDef.addGroup("", "Downloaded cards will be appended\nto the end of this deck. || Append Footer");
		screenDef.addItem(1, "Append", null, "Button", null);

		screenDef = new ScreenDef("Update Dropbox Options", "Dropbox Options", "Help: Dropbox", "Modal Done", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Dropbox Logout", "Logout", "Button", null);
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Append", null, "Bool", null);
		screenDef.addListItem(1, "Text Format", null, "Value 1", "List", null, null);

		screenDef = new ScreenDef("Update Google Options", "Google Options", "Help: Google Drive", "Modal Done", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Append", null, "Bool", null);

		screenDef = new ScreenDef("Update OneDrive Options", "OneDrive Options", "Help: OneDrive", "Modal Done", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Append", null, "Bool", null);

		screenDef = new ScreenDef("Export Deck - Main", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Export", null);
		screenDef.addItem(0, "Export: App Server", "App Server", "Button w Arrow", null);
		screenDef.addItem(0, "Export: Email", "Email", "Button w Arrow", null);
		screenDef.addDetailedItem(0, "Export: Dropbox", "Dropbox", "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_dropbox, null);
		// The Google Drive export entry is left off when googleDisabled is set.
		if (!appSettings.googleDisabled) {
			screenDef.addDetailedItem(0, "Export: Google Drive", "Google Drive", "Button w Arrow", null, 0, null, null, null, false,
					R.drawable.general_google, null);
		}
		screenDef.addDetailedItem(0, "Export: OneDrive", "OneDrive", "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_onedrive, null);
		screenDef.addDetailedItem(0, "Export: Local Storage", "Local Storage", "Button w Arrow", null, 0, null, null, null, false, 0, null);
		screenDef.addGroup("Export / Share", null);
		screenDef.addDetailedItem(1, "Export: Shared Library", "Shared Library", "Button w Arrow", null, 0, null, null, null, false,
				R.drawable.general_fcd_library, null);

		screenDef = new ScreenDef("Export Deck - Server", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("App Server", null);
		screenDef.addDetailedItem(0, "Export Deck Code", "Deck Code", "Value 2", "Edit", 2, null, null, null, false, 0, null);
		screenDef.addItem(0, "Export Media", "Export Media Files", "Bool", null);
		screenDef.addItem(0, "Export TTS", "Export TTS", "Bool", null);
		screenDef.addItem(0, "Export Stats", "Export Statistics", "Bool", null);
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Export Deck", "Export", "Button", null);

		screenDef = new ScreenDef("Export Deck - Email", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Email", null);
		screenDef.addListItem(0, "Decks to Export", null, "Value 1", "Callback", null, null);
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Export Stats", "Export Statistics", "Bool", null);
		screenDef.addListItem(1, "Export Format Email", "Format", "Value 1", "List", null, null);
		screenDef.addGroup("", String.format(Locale.US, "\n\n%s", appUtils.translate("Pictures and sounds are not exported by email.")));
		screenDef.addItem(2, "Export Deck", "Export", "Button", null);

		screenDef = new ScreenDef("Export Deck - Dropbox", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Dropbox", null);
		screenDef.addItem(0, "Export Media", "Export Media Files", "Bool", null);
		screenDef.addItem(0, "Export TTS", "Export TTS", "Bool", null);
		screenDef.addItem(0, "Export Stats", "Export Statistics", "Bool", null);
		screenDef.addListItem(0, "Export Format", "Format", "Value 1", "List", null, "Export Format");
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);
		screenDef.addGroup(" ", null);
		// Added hidden; the Dropbox and OneDrive branches of onItemClicked show it only when
		// appSettings.encryptedExport is set.
		screenDef.addItem(-1, "Encrypt Export", "Encrypt", "Bool", null).setHidden(true);

		screenDef = new ScreenDef("Export Deck - OneDrive", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("OneDrive", null);
		screenDef.addItem(0, "Export Media", "Export Media Files", "Bool", null);
		screenDef.addItem(0, "Export TTS", "Export TTS", "Bool", null);
		screenDef.addItem(0, "Export Stats", "Export Statistics", "Bool", null);
		screenDef.addListItem(0, "Export Format", "Format", "Value 1", "List", null, "Export Format");
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);
		screenDef.addGroup(" ", null);
		screenDef.addItem(-1, "Encrypt Export", "Encrypt", "Bool", null).setHidden(true);

		screenDef = new ScreenDef("Export Deck - Google", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Google Drive", null);
		screenDef.addItem(0, "Export Media", "Export Media Files", "Bool", null);
		screenDef.addItem(0, "Export TTS", "Export TTS", "Bool", null);
		screenDef.addItem(0, "Export Stats", "Export Statistics", "Bool", null);
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);

		screenDef = new ScreenDef("Export Deck - Local Storage", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Local Storage", null);
		screenDef.addItem(0, "Export Media", "Export Media Files", "Bool", null);
		screenDef.addItem(0, "Export TTS", "Export TTS", "Bool", null);
		screenDef.addItem(0, "Export Stats", "Export Statistics", "Bool", null);
		screenDef.addListItem(0, "Export Format", "Format", "Value 1", "List", null, "Export Format");
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Decks to Export", "Select Decks to Export", "Button w Arrow", null);

		screenDef = new ScreenDef("Export Deck - Quizlet", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Quizlet", null);
		screenDef.addItem(0, "Export to Quizlet", "Export", "Button", null);
		screenDef.addGroup("", null);
		// Name, description and subjects are edited on the current deck through getItemValue and
		// setItemValue, which cut them to 50 and 150 characters.
		screenDef.addDetailedItem(1, "Deck Name", null, "Value 2 No Bold", "Edit", 1, null, null, null, false, 0, null);
		screenDef.addDetailedItem(1, "Description", String.format(Locale.US, "* %s", appUtils.translate("Description")), "Value 2 No Bold", "Edit", 0,
				null, null, null, false, 0, null);
		screenDef.addDetailedItem(1, "Subjects", String.format(Locale.US, "* %s", appUtils.translate("Subjects")), "Value 2 No Bold", "Edit", 2,
				"example: history, spanish, english", null, null, false, 0, null);
		screenDef.addItem(1, "Quizlet Export Public", "Public", "Bool", null);
		screenDef.addGroup("", null);
		screenDef.addItem(2, "Quizlet Logout", "Logout", "Button", null);
		screenDef.addItem(2, "Quizlet User", "Username", "Value 2 No Edit", null);
		screenDef.addGroup("", String.format(Locale.US, "\n* %s", appUtils.translate("optional")));
		screenDef.addDetailedItem(3, "Export Quizlet ID", "Quizlet ID", "Value 2 No Bold", "Edit", 4, null, null, null, false, 0, null);

		// Shared as the group footer of both Cram screens below.
		String cramNotice = String.format(Locale.US, "\n! ! ! ! ! ! !\n\n%s %s",
				appUtils.translate("Cram.com users: You will no longer be able to download sets from Cram.com beginning 5/1/2015.  They are shutting down our access. || Cram Closing 1"),
				appUtils.translate("This only affects Cram.com users, and does not affect already downloaded sets. || Cram Closing 2"));

		screenDef = new ScreenDef("Export Deck - Cram", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Cram", cramNotice);
		screenDef.addItem(0, "Export to Cram", "Export", "Button", null);
		screenDef.addGroup("", null);
		screenDef.addDetailedItem(1, "Deck Name", null, "Value 2 No Bold", "Edit", 1, null, null, null, false, 0, null);
		screenDef.addDetailedItem(1, "Description", String.format(Locale.US, "* %s", appUtils.translate("Description")), "Value 2 No Bold", "Edit", 0,
				null, null, null, false, 0, null);
		screenDef.addDetailedItem(1, "Subjects", String.format(Locale.US, "* %s", appUtils.translate("Subjects")), "Value 2 No Bold", "Edit", 2,
				"example: history, spanish, english", null, null, false, 0, null);
		screenDef.addItem(1, "Quizlet Export Public", "Public", "Bool", null);
		screenDef.addGroup("", null);
		screenDef.addItem(2, "Cram Logout", "Logout", "Button", null);
		screenDef.addItem(2, "Cram User", "Username", "Value 2 No Edit", null);

		screenDef = new ScreenDef("Export Deck - Quizlet Login", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Quizlet", null);
		screenDef.addItem(0, "Quizlet Login", "Login", "Button", null);

		screenDef = new ScreenDef("Export Deck - Cram Login", "Export Deck", null, "Help: Export / Share", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Cram", cramNotice);
		screenDef.addItem(0, "Cram Login", "Login", "Button", null);

		screenDef = new ScreenDef("Dropbox Login", "Dropbox", "Help: Dropbox", "Modal Done", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", "/Dropbox/Apps" + (appSettings.liteEdition ? "/Flashcards Deluxe Lite/" : "/Flashcards Deluxe/"));
		// Both Dropbox login buttons reach the same branch; a name ending in "app" asks for the
		// app-folder login instead of the root-folder login.
		screenDef.addItem(0, "Dropbox Login app", "Login", "Button", null);
		screenDef.addGroup("", "/Dropbox/Flashcards Deluxe/");
		screenDef.addItem(1, "Dropbox Login", "Login  (root folder)", "Button", null);
		screenDef.addGroup("",
				String.format(Locale.US, "\n%s\n\n%s",
						appUtils.translate("You can use either login option.  Each stores your data in a different location."),
						appUtils.translate("If you want to share a folder inside /Flashcards Deluxe/ then you need to use the 2nd login option (root folder).")));

		screenDef = new ScreenDef("Dropbox Logout", "Dropbox", "Help: Dropbox", "Modal Done", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Dropbox Logout", "Logout", "Button", null);

		screenDef = new ScreenDef("Google Login", "Google", "Help: Google Drive", "Modal Done", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Google Login", "Login", "Button", null);
		screenDef.addGroup(String.format(Locale.US,
				"\n\nNote: This app does not read your email address or any of your personal Google account information.\n\n\nIf you get an error logging in, please try again a few times.\nSupport: support@mail.example"),
				null);

		screenDef = new ScreenDef("Google Logout", "Google", "Help: Google", "Modal Done", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup(null, null);
		screenDef.addItem(0, "Google Logout", "Logout", "Button", null);

		screenDef = new ScreenDef("OneDrive Login", "OneDrive", "Help: OneDrive", "Modal Done", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "OneDrive Login", "Login", "Button", null);

		screenDef = new ScreenDef("OneDrive Logout", "OneDrive", "Help: OneDrive", "Modal Done", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "OneDrive Logout", "Logout", "Button", null);

		screenDef = new ScreenDef("Backup / Restore", null, null, "Help: Backup Full Database", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Full Backup", null, "Button L w Arrow", null);
		screenDef.addItem(0, "Restore", null, "Button L w Arrow", null);
		screenDef.addGroup("", null);
		screenDef.addItem(1, "Backup Location", null, "Value 1", "List");

		screenDef = new ScreenDef("Backup Full", "Backup", null, "Settings", null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("", null);
		screenDef.addItem(0, "Backup Media", null, "Bool", null);
		screenDef.addItem(0, "Backup TTS", null, "Bool", null);
		screenDef.addGroup("\n", "\nBackups are stored in the\n\"Flashcards Deluxe/Backups\"\nfolder.");
		screenDef.addItem(1, "Backup Now", "Backup", "Button", null);

		// Starts with an empty group; showRestoreList clears section 0 and fills it each time the
		// list loads.
		screenDef = new ScreenDef("Restore Select", "Restore", null, null, null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup(appUtils.translate("Select backup to restore"), null);

		screenDef = new ScreenDef("Restore Confirmation", "Restore", null, null, null);
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("This will delete all flashcards in this app and restore using the backup file you selected.\n\n", null);
		screenDef.addItem(0, "Download Media", null, "Value 1", "List");
		screenDef.addGroup(String.format(Locale.US, "\n%s", appUtils.translate("ARE YOU SURE?")), null);
		screenDef.addItem(1, "Restore Flashcards", null, "Button", null);

		screenDef = new ScreenDef("Backup / Restore Pub", "Backup / Restore", null, "Help: Backup / Restore", "Back");
		screens.put(screenDef.getName(), screenDef);
		screenDef.addGroup("Statistics", null);
		screenDef.addItem(0, "Pub Backup", "Backup", "Button", null);
		screenDef.addItem(0, "Pub Restore", "Restore", "Button", null);
	}
	/**
	 * The token request runs off the main thread; onQuizletToken clears the wait and loading flags
	 * on the handler.
	 */
	private void requestQuizletToken(String code) {
		appUtils.showWait(currentActivity);
		appSettings.loading = true;
		new Thread(new QuizletTokenTask(code)).start();
	}
	private void requestCramToken(String code) {
		appUtils.showWait(currentActivity);
		appSettings.loading = true;
		new Thread(new CramTokenTask(code)).start();
	}
	/**
	 * Same order as the Quizlet case: close the login activity, restore currentActivity, then show
	 * the error or request a token.
	 */
	private void onCramLoginFinished(String errorMsg, String code) {
		appSettings.getCurrentActivity().finish();
		appSettings.setCurrentActivity(currentActivity);
		if (errorMsg != null) {
			appUtils.showAlert(null, errorMsg, 1, null);
		} else {
			requestCramToken(code);
		}
	}
	/**
	 * Runs on the handler after RestoreDownloadTask has written the backup to
	 * FlashcardsRestore.sql.
	 */
	private void onRestoreDownloaded(String errorMsg) {
		if (errorMsg != null) {
			appUtils.showAlert(null, errorMsg, 1, null);
		} else {
			// The database is closed before its file is replaced, and reloadDatabase opens the
			// restored copy.
			appSettings.closeDatabase();
			String rootPath = appSettings.getRootPath();
			String filePathName = rootPath + "Flashcards.sql";
			String restorePathName = rootPath + "FlashcardsRestore.sql";
			appUtils.deleteFile(filePathName);
			// The restore file is copied over the live name and then deleted, so only
			// Flashcards.sql remains.
			appUtils.copyFile(restorePathName, filePathName);
			appUtils.deleteFile(restorePathName);
			appSettings.reloadDatabase(true);
			// Clears the selection so that no deck from the replaced database stays selected.
			appSettings.setSelectedDeck(null);
			// currentPage holds the "Download Media" choice (0 If Missing, 1 Yes, 2 No). Any
			// choice but No downloads media first with the screen kept on; finishRestore clears
			// the flag at the end.
			if (appSettings.currentPage != 2) {
				appSettings.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				new Thread(new MediaDownloadTask()).start();
			} else {
				finishRestore();
			}
		}
	}
	/**
	 * "FE" is the source type the Cram paths use; the result reaches onDownloadResult.
	 */
	public void downloadSharedDeck(String sourceId) {
		HashMap params = new HashMap();
		params.put("SourceType", "FE");
		params.put("SourceID", sourceId);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	private void onDownloadResult(HashMap dataMap) {
		String errorMsg = (String) dataMap.get("ErrorMsg");
		if (errorMsg != null) {
			appUtils.showAlert("Download Error", errorMsg, 1, null);
		} else {
			String sourceType = (String) dataMap.get("SourceType");
			boolean hasExistingDeck = (dataMap.get("ExistingDeck") != null) ? true : false;
			// Downloads from sources other than Library, Quizlet, FE and Paid, and any download
			// into an existing deck, go straight back to the root folder. New decks from those
			// four sources first ask whether to return, and the answer comes back as "Download
			// Finished".
			if ((!sourceType.equals("Library") && !sourceType.equals("Quizlet") && !sourceType.equals("FE") && !sourceType.equals("Paid")) || hasExistingDeck) {
				appUtils.setCurrentFolder(appSettings.getRootFolder());
				appUtils.setReloadNeeded(true);
				appSettings.getCurrentActivity().finish();
			} else {
				appUtils.showAlert("Download Finished", "Would you like to return to the main screen?", 3, dialogListener);
			}
		}
	}
	/**
	 * The numeric library id is sent as a string.
	 */
	public void downloadLibraryDeck(Deck libDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", "Library");
		params.put("SourceID", "" + libDeck.id);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	/**
	 * Used by MediaDownloadTask after a restore to fetch media for each deck. Drive type 1 maps to
	 * Dropbox and any other to OneDrive. Existing files are kept only when "Download Media" is "If
	 * Missing" (currentPage 0). The call blocks and returns the error text.
	 */
	public String downloadCloudDeck(SyncManager cloudDrive, Deck2 existingDeck, boolean fileUpdate) {
		HashMap params = new HashMap();
		params.put("SourceType", (cloudDrive.getDriveType() == 1) ? "Dropbox" : "OneDrive");
		params.put("MultiDeck", true);
		params.put("ExistingDeck", existingDeck);
		params.put("MediaOnly", true);
		if (appSettings.currentPage == 0) {
			params.put("KeepExistingFiles", true);
		} else {
			params.put("KeepExistingFiles", false);
		}
		if (fileUpdate) {
			params.put("Sync", true);
		}
		params.put("CloudDrive", cloudDrive);
		return new DeckUtils().download(params);
	}
	/**
	 * Handles a tap on any item of the screens built in initScreens, branching on the item name.
	 * deck is the app's current deck at the time of the tap.
	 */
	public void onItemClicked(MenuItem sender, ScreenActivity activity) {
		String itemName = sender.getName();
		Deck2 deck = appSettings.getCurrentDeck();
		if (itemName.equals("Add Private Deck")) {
			if (deck.getDeckCode().length() == 0) {
				appUtils.showAlert("", "Please enter a deck code.", 1, null);
				return;
			} else {
				if (deck.getDeckCode() != null) {
					// Codes naming .ttf or .otf files return without downloading.
					if (deck.getDeckCode().endsWith(".ttf") || deck.getDeckCode().endsWith(".otf")) {
						return;
					}
				}
				// This code only stores the UnlockQuizlet setting, clears the deck code and closes
				// the screen; no download takes place.
				if (deck.getDeckCode().equals("unlockquizlet")) {
					appUtils.setSetting("UnlockQuizlet", "Y");
					deck.setDeckCode(null);
					activity.finish();
					return;
				}
				// A code without "/" downloads from the app server, anything else as a URL (see
				// downloadFromUrl).
				downloadFromUrl(deck.getDeckCode());
			}
		} else if (itemName.equals("Replace")) {
			// Codes that are not Dropbox share links ask for confirmation first. Dropbox links go
			// straight to redownloadUrlDeck with false, which it stores inverted as
			// KeepExistingFiles true.
			if (deck.getDeckCode() == null || !deck.getDeckCode().startsWith("https://www.dropbox.com/")) {
				appUtils.showAlert("Replace Cards?", appUtils.translate("Source deck code") + ": " + deck.getDeckCode(),
						2, dialogListener);
			} else {
				redownloadUrlDeck(deck, false, false);
			}
		} else if (itemName.equals("Append")) {
			appUtils.showAlert("Append Cards?", appUtils.translate("Source deck code") + ": " + deck.getDeckCode(),
					2, dialogListener);
		} else if (itemName.startsWith("Export: ")) {
			ScreenDef screenDef = null;
			if (itemName.equals("Export: App Server")) {
				// Export targets as the "Decks to Export" branch maps them: 0 App Server, 1 email,
				// 2 Dropbox, 3 Google Drive, 4 local storage, 5 OneDrive.
				prefs.setExportTarget(0);
				screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - Server");
				String footer = "\n\n" + appUtils.translate("Exporting to \"App Server\" will upload / backup the deck to decks.example.\nAfterwards, you can download to your own computer by going to decks.example and clicking the Export link at the top. || Export App Server Footer");
				screenDef.getGroup(1).setFooter(footer);
				// The TTS switch appears only when media export is on, matching what setItemValue
				// does when "Export Media" changes.
				screenDef.getItem("Export TTS").setHidden(!prefs.getExportMedia());
				// Codes whose second character is ':' get no suggestion. A code with a "." is
				// reduced to its file name without extension, so ".../Spanish.txt" suggests
				// "Spanish"; other codes are suggested as they are.
				if (deck.getDeckCode() == null || deck.getDeckCode().indexOf(":") == 1) {
					exportDeckCode = null;
				} else {
					exportDeckCode = (deck.getDeckCode().indexOf(".") == -1) ? deck.getDeckCode() : appUtils.stripExtension(appUtils.getFileName(deck.getDeckCode()));
				}
			} else if (itemName.equals("Export: Email")) {
				prefs.setExportTarget(1);
				screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - Email");
			} else if (itemName.equals("Export: Dropbox")) {
				prefs.setExportTarget(2);
				// A deck that came from an .xlsx file switches the export format to Excel (2).
				if (deck.getDeckCode() != null && deck.getDeckCode().endsWith(".xlsx")) {
					prefs.setExportFormat(2);
				}
				screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - Dropbox");
				screenDef.getItem("Export TTS").setHidden(!prefs.getExportMedia());
				screenDef.getItem("Encrypt Export").setHidden(!appSettings.encryptedExport);
			} else if (itemName.equals("Export: OneDrive")) {
				prefs.setExportTarget(5);
				if (deck.getDeckCode() != null && deck.getDeckCode().endsWith(".xlsx")) {
					prefs.setExportFormat(2);
				}
				screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - OneDrive");
				screenDef.getItem("Export TTS").setHidden(!prefs.getExportMedia());
				screenDef.getItem("Encrypt Export").setHidden(!appSettings.encryptedExport);
			} else if (itemName.equals("Export: Local Storage")) {
				prefs.setExportTarget(4);
				if (deck.getDeckCode() != null && deck.getDeckCode().endsWith(".xlsx")) {
					prefs.setExportFormat(2);
				}
				screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - Local Storage");
				screenDef.getItem("Export TTS").setHidden(!prefs.getExportMedia());
			} else if (itemName.equals("Export: Google Drive")) {
				prefs.setExportTarget(3);
				screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - Google");
			} else if (itemName.equals("Export: Shared Library")) {
				// The library export opens its own activity and returns before the shared screen
				// opening at the end of this branch.
				appUtils.openActivityWith(activity, LibraryActivity.class, "Main Export", appSettings.getCurrentDeck());
				return;
			} else if (itemName.equals("Export: Quizlet")) {
				prefs.setExportTarget(4);
				// Without a user or write permission the login screen opens, and a successful
				// login later switches to the export screen through onQuizletToken.
				screenDef = (ScreenDef) appSettings.getScreens().get((appSettings.quizletUser == null || !appSettings.quizletCanWrite) ? "Export Deck - Quizlet Login" : "Export Deck - Quizlet");
				// A "Q:123" deck code gives 123; otherwise the deck's stored Quizlet id is used.
				quizletId = (appUtils.emptyIfNull(deck.getDeckCode()).startsWith("Q:")) ? appUtils.parseInt(deck.getDeckCode().substring(2)) : deck.getQuizletId();
				updateQuizletExportButton();
			} else if (itemName.equals("Export: Cram")) {
				prefs.setExportTarget(5);
				screenDef = (ScreenDef) appSettings.getScreens().get((appSettings.feUser == null || !appSettings.cramCanWrite) ? "Export Deck - Cram Login" : "Export Deck - Cram");
				updateCramExportButton();
			}
			// Opens whichever export screen the branch above chose, with this controller's
			// navigator.
			appUtils.setTransferData(screenDef, screenNavigator);
			appUtils.openActivity(activity, ScreenActivity.class);
		} else if (itemName.equals("Decks to Export")) {
			// For Dropbox and OneDrive targets, an encrypted export is refused while TTS or
			// statistics export is on; the screen is refreshed before the alert.
			if ((prefs.getExportTarget() == 2 || prefs.getExportTarget() == 5) && encryptExport) {
				if (prefs.getExportTts()) {
					activity.refresh();
					appUtils.showAlert(null, "Export TTS must be off for encrypted exports.", 1, null);
					return;
				} else if (prefs.getExportStats()) {
					activity.refresh();
					appUtils.showAlert(null, "Export Statistics must be off for encrypted exports.", 1, null);
					return;
				}
			}
			// The string passed on tells MultiDeckIOActivity which export to run for the chosen
			// target.
			if (prefs.getExportTarget() == 1) {
				appUtils.setTransferData("Email Export", null);
			} else if (prefs.getExportTarget() == 2) {
				appUtils.setTransferData("Dropbox Export", null);
			} else if (prefs.getExportTarget() == 3) {
				appUtils.setTransferData("Google Export", null);
			} else if (prefs.getExportTarget() == 4) {
				appUtils.setTransferData("Local Export", null);
			} else if (prefs.getExportTarget() == 5) {
				appUtils.setTransferData("OneDrive Export", null);
			}
			appUtils.openActivity(activity, MultiDeckIOActivity.class);
		} else if (itemName.equals("Export Deck")) {
			if (prefs.getExportTarget() == 0) {
				// App Server exports need a non-empty code, as set on the server screen or typed
				// in.
				if (exportDeckCode == null || exportDeckCode.length() == 0) {
					appUtils.showAlert("", appUtils.translate("Please enter a deck code.\nThis should be a unique name to identify your deck on the server. || Please enter a deck code."), 1, null);
				} else {
					exportToAppServer(deck, exportDeckCode);
				}
			} else if (prefs.getExportTarget() == 1) {
				if (appSettings.getExportDecks().size() == 0) {
					appUtils.showAlert("", "No decks were selected.", 1, null);
				} else {
					// The email export reads the selected decks and exports statistics and the
					// Excel choice (format 2) from the preferences.
					new CloudExporter().exportByEmail(appSettings.getExportDecks(), appSettings.getPrefs().getExportStats(),
							((appSettings.getPrefs().getExportFormat() == 2) ? true : false), activity);
				}
			}
		} else if (itemName.equals("Export to Quizlet")) {
			currentActivity = activity;
			uploadToQuizlet(deck, quizletId);
		} else if (itemName.equals("Export to Cram")) {
			currentActivity = activity;
			uploadToCram(deck, cramId);
		} else if (itemName.equals("Dropbox Login") || itemName.equals("Dropbox Login app")) {
			// The callback checks the login state before the error, so a completed login closes
			// the screen even if an error text came back; with neither, nothing is shown.
			loginPending = true;
			appUtils.showWait(activity);
			ResultCallback listener = new ResultCallback() {
				@Override
				public void onResult(Object result1, Object result2) {
					String errorDesc = (String) result1;
					appUtils.hideWait();
					if (appSettings.getDropbox().isLoggedIn()) {
						appUtils.setLoginChanged(true);
						activity.finish();
					} else if (errorDesc != null) {
						appUtils.showAlert("Dropbox Error", errorDesc, 1, null);
					}
				}
			};
			appSettings.getDropbox().login(activity, itemName.endsWith("app"), listener);
		} else if (itemName.equals("Dropbox Logout")) {
			// After logout the same activity switches to the login screen, and loginPending marks
			// the change for callers.
			appSettings.getDropbox().logout();
			activity.showScreen("Dropbox Login");
			loginPending = true;
		} else if (itemName.equals("Google Login")) {
			loginPending = true;
			appUtils.showWait(activity);
			ResultCallback listener = new ResultCallback() {
				@Override
				public void onResult(Object result1, Object result2) {
					String errorDesc = (String) result1;
					appUtils.hideWait();
					if (appSettings.getGoogleDrive().isLoggedIn()) {
						appUtils.setLoginChanged(true);
						activity.finish();
					} else if (errorDesc != null) {
						appUtils.showAlert("Google Error", errorDesc, 1, null);
					}
				}
			};
			appSettings.getGoogleDrive().login(activity, false, listener);
		} else if (itemName.equals("Google Create")) {
			// Opens the account sign-up page in a viewer for the URL instead of logging in.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://accounts.google.com/SignUpWithoutGmail"));
			activity.startActivity(intent);
		} else if (itemName.equals("Google Logout")) {
			appSettings.getGoogleDrive().logout();
			activity.showScreen("Google Login");
			loginPending = true;
		} else if (itemName.equals("OneDrive Login")) {
			loginPending = true;
			appUtils.showWait(activity);
			ResultCallback listener = new ResultCallback() {
				@Override
				public void onResult(Object result1, Object result2) {
					String errorDesc = (String) result1;
					appUtils.hideWait();
					if (appSettings.getOneDrive().isLoggedIn()) {
						appUtils.setLoginChanged(true);
						activity.finish();
					} else if (errorDesc != null) {
						appUtils.showAlert("Error", errorDesc, 1, null);
					}
				}
			};
			appSettings.getOneDrive().login(activity, false, listener);
		} else if (itemName.equals("OneDrive Logout")) {
			appSettings.getOneDrive().logout();
			activity.showScreen("OneDrive Login");
			loginPending = true;
		} else if (itemName.equals("Quizlet Login")) {
			currentActivity = activity;
			openQuizletLogin(activity);
		} else if (itemName.equals("Quizlet Logout")) {
			// Logout only clears the credentials kept in appSettings and switches to the login
			// screen.
			appSettings.quizletUser = null;
			appSettings.quizletTokenString = null;
			appSettings.quizletCanWrite = false;
			activity.showScreen("Export Deck - Quizlet Login");
		} else if (itemName.equals("Cram Login")) {
			currentActivity = activity;
			openCramLogin(activity);
		} else if (itemName.equals("Cram Logout")) {
			appSettings.feUser = null;
			appSettings.feTokenString = null;
			appSettings.feRefreshTokenString = null;
			appSettings.cramCanWrite = false;
			activity.showScreen("Export Deck - Cram Login");
		} else if (itemName.equals("Full Backup")) {
			// backCount selects the backup drive: 0 Dropbox, anything else OneDrive. Without a
			// login the matching login screen opens instead.
			boolean isLoggedIn = appSettings.backCount == 0 ?
					appSettings.getDropbox().isLoggedIn() :
					appSettings.getOneDrive().isLoggedIn();
			if (!isLoggedIn) {
				String loginItemName = ((appSettings.backCount != 0) ? "OneDrive" : "Dropbox") + " Login";
				openScreenByName(loginItemName, activity);
			} else {
				ScreenDef screenDef = (ScreenDef) appSettings.getScreens().get("Backup Full");
				((MenuGroup) screenDef.getGroups().get(0)).setHeader(appSettings.backCount == 0 ? "Backup to Dropbox" : "Backup to OneDrive");
				screenDef.getItem("Backup TTS").setHidden(!prefs.getBackupMedia());
				appUtils.openScreen(activity, ScreenActivity.class, appSettings.getScreens().get("Backup Full"), screenNavigator);
			}
		} else if (itemName.equals("Backup Now")) {
			boolean isLoggedIn = appSettings.backCount == 0 ?
					appSettings.getDropbox().isLoggedIn() :
					appSettings.getOneDrive().isLoggedIn();
			if (!isLoggedIn) {
				appUtils.showAlert(null, "Please login using the gear icon above.", 1, null);
			} else {
				appUtils.showProgress(activity, "Backing up...", 0);
				// Keeps the screen on while the backup thread runs; BackupRunnable clears the flag
				// when it reports.
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				new Thread(new BackupRunnable()).start();
			}
		} else if (itemName.equals("Restore")) {
			boolean isLoggedIn = appSettings.backCount == 0 ?
					appSettings.getDropbox().isLoggedIn() :
					appSettings.getOneDrive().isLoggedIn();
			if (!isLoggedIn) {
				String loginItemName = ((appSettings.backCount != 0) ? "OneDrive" : "Dropbox") + " Login";
				openScreenByName(loginItemName, activity);
			} else {
				startRestore(activity);
			}
		} else if (itemName.equals("Restore Select")) {
			// Copies the chosen backup's label into the confirmation footer and its file name onto
			// the "Restore Flashcards" button.
			ScreenDef screenDef = (ScreenDef) appSettings.getScreens().get("Restore Confirmation");
			screenDef.getGroup(1).setFooter("\n " + sender.getTitle());
			screenDef.getItem("Restore Flashcards").setExtra(sender.getTag());
			appUtils.setTransferData(screenDef, screenNavigator);
			appUtils.openActivity(activity, ScreenActivity.class);
		} else if (itemName.equals("Restore Flashcards")) {
			downloadDatabase((String) sender.getTag(), activity);
		} else if (!itemName.equals("Pub Backup") && !itemName.equals("Pub Restore") && itemName.equals("_Settings_")) {
			if (appSettings.backCount == 0) {
				String loginItemName = appSettings.getDropbox().isLoggedIn() ? "Dropbox Logout" : "Dropbox Login";
				openScreenByName(loginItemName, activity);
			} else {
				String loginItemName = appSettings.getOneDrive().isLoggedIn() ? "OneDrive Logout" : "OneDrive Login";
				openScreenByName(loginItemName, activity);
			}
		}
	}
	/**
	 * Items not listed here have no choice list and get null.
	 */
	public ArrayList getChoiceItems(MenuItem sender) {
		String itemName = sender.getName();
		if (itemName.equals("Text Format")) {
			return appUtils.listOf("TSV", "Basic TSV");
		} else if (itemName.equals("Export Format")) {
			return appUtils.listOf("Text", "Basic Text", "Excel");
		} else if (itemName.equals("Export Format Email")) {
			return appUtils.listOf("Text", "Excel");
		} else if (itemName.equals("Download Media")) {
			return appUtils.listOf("If Missing", "Yes", "No");
		} else if (itemName.equals("Backup Location")) {
			return appUtils.listOf("Dropbox", "OneDrive");
		} else {
			return null;
		}
	}
	public String getItemValue(MenuItem sender) {
		String itemName = sender.getName();
		Deck2 deck = appSettings.getCurrentDeck();
		if (itemName.equals("Deck Code")) {
			// A new deck with no cards and no code shows recentUrlDir as the suggested code.
			if (deck.getCardCount() == 0 && deck.getDeckCode().length() == 0) {
				return appSettings.recentUrlDir;
			} else {
				return deck.getDeckCode();
			}
		} else if (itemName.equals("Export Deck Code")) {
			return exportDeckCode;
		} else if (itemName.equals("Export Quizlet ID")) {
			// An id of 0 is shown as an empty field.
			return (quizletId != 0) ? ("" + quizletId) : "";
		} else if (itemName.equals("Export Cram ID")) {
			return (cramId != 0) ? ("" + cramId) : "";
		} else if (itemName.equals("Export Library ID")) {
			return (libraryId != 0) ? ("" + libraryId) : "";
		} else if (itemName.equals("Export Media")) {
			return (prefs.getExportMedia() ? "YES" : "NO");
		} else if (itemName.equals("Backup Media")) {
			return (prefs.getBackupMedia() ? "YES" : "NO");
		} else if (itemName.equals("Export TTS")) {
			return (prefs.getExportTts() ? "YES" : "NO");
		} else if (itemName.equals("Backup TTS")) {
			return (prefs.getExportTts() ? "YES" : "NO");
		} else if (itemName.equals("Export Stats")) {
			return (prefs.getExportStats() ? "YES" : "NO");
		} else if (itemName.equals("Shrink Pictures")) {
			return (prefs.getShrinkPictures() ? "YES" : "NO");
		} else if (itemName.equals("Redownload Media")) {
			return (prefs.getRedownloadMedia() ? "YES" : "NO");
		} else if (itemName.equals("Append")) {
			return (prefs.getAppend() ? "YES" : "NO");
		} else if (itemName.equals("Text Format")) {
			// Any format other than 1 shows as "TSV", so the Excel format (2) also shows as TSV on
			// these screens.
			return (prefs.getExportFormat() != 1) ? "TSV" : "Basic TSV";
		} else if (itemName.equals("Export Format")) {
			if (prefs.getExportFormat() == 1) {
				return "Basic Text";
			} else if (prefs.getExportFormat() == 2) {
				return "Excel";
			} else {
				return "Text";
			}
		} else if (itemName.equals("Export Format Email")) {
			return (prefs.getExportFormat() == 2) ? "Excel" : "Text";
		} else if (itemName.equals("Encrypt Export")) {
			return encryptExport ? "YES" : "NO";
		} else if (itemName.equals("Decks to Export")) {
			// A count other than one shows as "N Decks", including "0 Decks"; a single deck shows
			// "Current Deck" only if it is the current deck object itself.
			if (appSettings.getExportDecks().size() != 1) {
				return appSettings.getExportDecks().size() + " Decks";
			} else if (deck == appSettings.getExportDecks().get(0)) {
				return "Current Deck";
			} else {
				return "1 Deck";
			}
		} else if (itemName.equals("Dropbox Email")) {
			return prefs.getDropboxEmail();
		} else if (itemName.equals("Google Email")) {
			return prefs.getGoogleEmail();
		} else if (itemName.equals("Sort by Date")) {
			return prefs.getSortByDate() ? "YES" : "NO";
		} else if (itemName.equals("Quizlet User")) {
			return appSettings.quizletUser;
		} else if (itemName.equals("Quizlet Export Public")) {
			// The preference stores "private", so the shown "Public" value is its inverse.
			return (prefs.getQuizletPrivate() == false) ? "YES" : "NO";
		} else if (itemName.equals("Cram User")) {
			return appSettings.feUser;
		} else if (itemName.equals("Deck Name")) {
			return deck.getName();
		} else if (itemName.equals("Description")) {
			return deck.getDescription();
		} else if (itemName.equals("Subjects")) {
			return deck.getSubjects();
		} else if (itemName.equals("Backup Location")) {
			return appSettings.backCount == 0 ? "Dropbox" : "OneDrive";
		} else if (itemName.equals("Download Media")) {
			// Reads the "Download Media" choice back from currentPage: 0 If Missing, 1 Yes,
			// anything else No.
			if (appSettings.currentPage == 0) {
				return "If Missing";
			} else {
				return (appSettings.currentPage == 1) ? "Yes" : "No";
			}
		} else {
			return null;
		}
	}
	public void onItemChanged(MenuItem item, String value, Deck2 changedDeck, Deck2 nextDeck, boolean flag) {
	}
	public String getItemSuffix(MenuItem sender, String value) {
		return null;
	}
	/**
	 * Stores the value chosen or typed for an item; each branch is the inverse of the matching
	 * getItemValue branch.
	 */
	public void setItemValue(MenuItem sender, String value, ScreenActivity activity) {
		String itemName = sender.getName();
		Deck2 deck = appSettings.getCurrentDeck();
		if (itemName.equals("Deck Code")) {
			deck.setDeckCode(value);
		} else if (itemName.equals("Export Deck Code")) {
			exportDeckCode = value;
		} else if (itemName.equals("Export Quizlet ID")) {
			quizletId = appUtils.parseInt(value);
			updateQuizletExportButton();
		} else if (itemName.equals("Export Cram ID")) {
			cramId = appUtils.parseInt(value);
			updateCramExportButton();
		} else if (itemName.equals("Export Library ID")) {
			libraryId = appUtils.parseInt(value);
		} else if (itemName.equals("Export Media")) {
			prefs.setExportMedia(value.equals("YES"));
			// Turning media export off hides the TTS switch at once, and the refresh redraws the
			// screen.
			activity.getScreen().getItem("Export TTS").setHidden(!prefs.getExportMedia());
			activity.refresh();
		} else if (itemName.equals("Backup Media")) {
			prefs.setBackupMedia(value.equals("YES"));
			activity.getScreen().getItem("Backup TTS").setHidden(!prefs.getBackupMedia());
			activity.refresh();
		} else if (itemName.equals("Export TTS")) {
			prefs.setExportTts(value.equals("YES"));
		} else if (itemName.equals("Backup TTS")) {
			prefs.setExportTts(value.equals("YES"));
		} else if (itemName.equals("Export Stats")) {
			prefs.setExportStats(value.equals("YES"));
		} else if (itemName.equals("Shrink Pictures")) {
			prefs.setShrinkPictures(value.equals("YES"));
		} else if (itemName.equals("Redownload Media")) {
			prefs.setRedownloadMedia(value.equals("YES"));
		} else if (itemName.equals("Append")) {
			prefs.setAppend(value.equals("YES"));
		} else if (itemName.equals("Text Format")) {
			// TSV stores 0 and Basic TSV stores 1, replacing an Excel (2) choice.
			prefs.setExportFormat((value.equals("TSV") ? 0 : 1));
		} else if (itemName.equals("Export Format")) {
			// "Basic Text" gives 1, "Excel" gives 2 and anything else 0.
			prefs.setExportFormat((value.equals("Basic Text") ? 1 : (value.equals("Excel") ? 2 : 0)));
		} else if (itemName.equals("Export Format Email")) {
			prefs.setExportFormat(value.equals("Excel") ? 2 : 0);
		} else if (itemName.equals("Encrypt Export")) {
			encryptExport = value.equals("YES");
		} else if (itemName.equals("Sort by Date")) {
			prefs.setSortByDate(value.equals("YES"));
		} else if (itemName.equals("Quizlet Export Public")) {
			// "NO" for Public stores private as true.
			prefs.setQuizletPrivate(value.equals("NO"));
		} else if (itemName.equals("Deck Name")) {
			if (value == null) {
				return;
			}
			// A 60-character name keeps its first 50 characters with trailing spaces trimmed; a
			// null name leaves the deck unchanged.
			if (value.length() > 50) {
				value = value.substring(0, 50).trim();
			}
			deck.setName(value);
		} else if (itemName.equals("Description")) {
			// Descriptions and subjects are cut to 150 characters; a null value is stored as it
			// is.
			if (value != null && value.length() > 150) {
				value = value.substring(0, 150).trim();
			}
			deck.setDescription(value);
		} else if (itemName.equals("Subjects")) {
			if (value != null && value.length() > 150) {
				value = value.substring(0, 150).trim();
			}
			deck.setSubjects(value);
		} else if (itemName.equals("Backup Location")) {
			// "OneDrive" stores 1 and any other choice 0, the value the backup and restore paths
			// check.
			appSettings.backCount = (value.equals("OneDrive") ? 1 : 0);
		} else if (itemName.equals("Download Media")) {
			// "If Missing" stores 0, "Yes" 1 and anything else 2.
			appSettings.currentPage = value.equals("If Missing") ? 0 : (value.equals("Yes") ? 1 : 2);
		}
	}
	public String getDefaultChoice(MenuItem item, Deck2 deck, Deck2 nextDeck) {
		return null;
	}
	public String getDefaultText(MenuItem item) {
		return null;
	}
	public void setLoginPending(boolean value) {
		loginPending = value;
	}
	public void setProgressTotal(int value) {
		progressTotal = value;
	}
	public void setProgressDone(int value) {
		progressDone = value;
	}
	/**
	 * The login activity reads the flag and listener from the transfer data and reports an error
	 * text in result1 and an authorization code in result2.
	 */
	public void openCramLogin(ScreenActivity activity) {
		ResultCallback listener = new ResultCallback() {
			@Override
			public void onResult(Object result1, Object result2) {
				onCramLoginFinished((String) result1, (String) result2);
			}
		};
		appUtils.setTransferData(Boolean.TRUE, listener);
		appUtils.openActivity(activity, CramLoginActivity.class);
	}
	public void openQuizletLogin(ScreenActivity activity) {
		LoginCallback listener = new LoginCallback() {
			@Override
			public void onLoginResult(String result1, String result2) {
				onQuizletLoginFinished(result1, result2);
			}
		};
		appUtils.setTransferData(Boolean.TRUE, listener);
		appUtils.openActivity(activity, QuizletLoginActivity.class);
	}
	/**
	 * The export list is reset to the current deck alone, so "Decks to Export" starts as "Current
	 * Deck".
	 */
	public void openExportMain(ScreenActivity activity) {
		appSettings.getExportDecks().clear();
		appSettings.getExportDecks().add(appSettings.getCurrentDeck());
		ScreenDef screenDef = (ScreenDef) appSettings.getScreens().get("Export Deck - Main");
		appUtils.setTransferData(screenDef, screenNavigator);
		appUtils.openActivity(activity, ScreenActivity.class);
	}
	/**
	 * Opens the named ScreenDef modally with this navigator and clears loginPending.
	 */
	public void openScreenByName(String name, Activity activity) {
		loginPending = false;
		ScreenDef screenDef = (ScreenDef) appSettings.getScreens().get(name);
		appUtils.setTransferData(screenDef, screenNavigator);
		appUtils.openModalActivity(activity, ScreenActivity.class);
	}
	public void startLogin(String name, Activity activity) {
		openScreenByName(name, activity);
	}
	public void runAction(String name, Activity activity) {
		openScreenByName(name, activity);
	}
	public String exportDeck(SyncManager cloudDrive, Deck2 exportDeck, String subFolder, boolean forcePlainText,
							 boolean mediaOnly, boolean fileUpdate, boolean forceXLSX, CloudFile sourceDoc) {
		// forceXLSX reaches exportToCloud unchanged and only adds "MultiDeck" to the parameters.
		return exportToCloud(cloudDrive, exportDeck, subFolder, forcePlainText, mediaOnly, fileUpdate, forceXLSX, sourceDoc);
	}
	// Applies statistics from tab-separated text: "*" lines select a deck or set deck stats,
	// six-column lines hold a card id, four sides and the notes.
	public void restoreStatistics(String text) {
		ArrayList list = new ArrayList<>();
		new DeckUtils();
		CardTextInfo info = new CardTextInfo();
		// Lines are split on CRLF only; the -1 limit keeps empty trailing fields, so empty side
		// columns still count towards six.
		String[] lines = text.split("\r\n", -1);
		Deck2 deck = null;
		for (String line : lines) {
			String[] fields = line.split("\t", -1);
			if (line.startsWith("*\t") && fields.length == 3) {
				if (fields[1].equals("deck-id")) {
					// A new deck line replaces the list of pending cards; if the deck id is not
					// found, deck stays null and later card and stats lines change nothing.
					list.clear();
					deck = Deck2.findById(appSettings.getDatabase(), appUtils.parseInt(fields[2]), true);
					if (deck != null) {
						deck.loadCards();
						list.addAll(deck.getCards());
					}
				} else if (fields[1].startsWith("deck-stats-")) {
					String key = fields[1];
					// The last character of the key picks the slot, so "deck-stats-2" parses into
					// index 1.
					int index = appUtils.parseInt(key.substring(key.length() - 1)) - 1;
					if (deck != null) {
						deck.getStats().parse(fields[2], index);
					}
				}
			} else if (fields.length == 6) {
				int cardId = appUtils.parseInt(fields[0]);
				// Lines whose id reads as 0 are skipped.
				if (cardId != 0) {
					CardItem card = null;
					Iterator iterator = list.iterator();
					while (iterator.hasNext()) {
						CardItem next = (CardItem) iterator.next();
						if (next.getId() == cardId) {
							card = next;
							// A matched card leaves the list, so a second line with the same id
							// finds nothing and changes nothing.
							list.remove(next);
							break;
						}
					}
					if (card != null) {
						// Columns 1 to 4 hold sides 0 to 3; empty columns leave that side as it
						// was, and only side 0 sets the last-studied time.
						for (int side = 0; side < 4; side++) {
							String sideText = fields[side + 1];
							if (sideText.length() != 0) {
								DeckUtils.parseSideStats(sideText, side, info);
								if (side == 0) {
									card.setLastStudied(info.getLastStudied(0));
								}
								DeckUtils.setSideStats(card, side, info);
								card.setHistory(info.getHistory(side), side);
							}
						}
						String notes = fields[5];
						if (notes.length() != 0) {
							// "|" in the notes column becomes a line break.
							card.setNotes(notes.replace("|", "\n"));
						}
					}
				}
			}
		}
	}
	/**
	 * Routes an update by the deck-code prefix. D, G, O and S codes open the batch update screen.
	 * Q, C and L codes ask for confirmation, answered in onDialogResult. Any other code opens the
	 * Replace / Append screen.
	 */
	public void updateDeck(ScreenActivity activity) {
		Deck2 deck = appSettings.getCurrentDeck();
		currentActivity = activity;
		if (deck.getDeckCode().startsWith("D:")) {
			appUtils.setTransferData("Dropbox Update", null);
			appUtils.openActivity(activity, MultiDeckIOActivity.class);
		} else if (deck.getDeckCode().startsWith("G:")) {
			appUtils.setTransferData("Google Update", null);
			appUtils.openActivity(activity, MultiDeckIOActivity.class);
		} else if (deck.getDeckCode().startsWith("O:")) {
			appUtils.setTransferData("OneDrive Update", null);
			appUtils.openActivity(activity, MultiDeckIOActivity.class);
		} else if (deck.getDeckCode().startsWith("S:")) {
			appUtils.setTransferData("Local Update", null);
			appUtils.openActivity(activity, MultiDeckIOActivity.class);
		} else if (deck.getDeckCode().startsWith("Q:")) {
			appUtils.showAlert("Re-download Quizlet Deck?", "Your existing cards will be replaced.\n(Card streaks will be maintained.) || Update Quizlet Confirm",
					2, dialogListener);
		} else if (deck.getDeckCode().startsWith("C:")) {
			appUtils.showAlert("Re-download Cram Deck?", "Your existing cards will be replaced.\n(Card streaks will be maintained.) || Update Quizlet Confirm",
					2, dialogListener);
		} else if (deck.getDeckCode().startsWith("L:")) {
			appUtils.showAlert("Re-download Library Deck?", "Your existing cards will be replaced.\n(Card streaks will be maintained.) || Update Quizlet Confirm",
					2, dialogListener);
		} else {
			ScreenDef screenDef = (ScreenDef) appSettings.getScreens().get("Download Existing Deck");
			appUtils.setTransferData(screenDef, screenNavigator);
			appUtils.openActivity(activity, ScreenActivity.class);
		}
	}
	/**
	 * Imports a file as a multi-deck download, optionally into folderDeck, and blocks until
	 * DeckUtils returns its error text.
	 */
	public String importFromFile(String filePath, Deck2 folderDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", "File");
		params.put("SourceID", filePath);
		params.put("MultiDeck", true);
		if (folderDeck != null) {
			params.put("FolderDeck", folderDeck);
		}
		return new DeckUtils().download(params);
	}
	public String updateCloudDeck(SyncManager cloudDrive, Deck2 existingDeck, CloudFile cloudFile,
								  boolean forceXLSX, boolean resetTotal) {
		// resetTotal marks the first deck of a batch and zeroes the progress counters.
		if (resetTotal) {
			progressDone = 0;
			progressTotal = 0;
		}
		HashMap params = new HashMap();
		params.put("SourceType", (cloudDrive.getDriveType() == 1) ? "Dropbox" :
				((cloudDrive.getDriveType() == 2) ? "Google" : "OneDrive"));
		String folder = (cloudFile.folder == null) ? "" : cloudFile.folder;
		params.put("SourceID", folder + cloudFile.name);
		if (forceXLSX) {
			params.put("MultiDeck", true);
		}
		params.put("ExistingDeck", existingDeck);
		// Files in Dropbox's "_Sync/" folder always replace the cards and run as a sync; other
		// files follow the user's Append preference.
		if (cloudDrive.getDriveType() == 1 && appUtils.emptyIfNull(cloudFile.folder).equals("_Sync/")) {
			params.put("KeepExistingFiles", false);
			params.put("Append", false);
			params.put("Sync", true);
		} else {
			params.put("KeepExistingFiles", false);
			params.put("Append", prefs.getAppend());
		}
		// Drive type 2 (Google) also passes the CloudFile itself as SourceDoc.
		if (cloudDrive.getDriveType() == 2) {
			params.put("SourceDoc", cloudFile);
		}
		params.put("CloudDrive", cloudDrive);
		return new DeckUtils().download(params);
	}
	public String exportToLocalStorage(Deck2 exportDeck, String subFolder, boolean forcePlainText,
										boolean forceXLSX) {
		// A deck with no code gets one built from "S:" and its local file name, with ".xlsx" added
		// when the format is Excel (2).
		if (exportDeck.getDeckCode().length() == 0) {
			exportDeck.setDeckCode("S:" + appSettings.getLocalStorage().deckFileName(exportDeck, 1,
					null) + ((appSettings.getPrefs().getExportFormat() == 2) ? ".xlsx" : ""));
		}
		HashMap params = new HashMap();
		params.put("Deck", exportDeck);
		params.put("RelativeDir", subFolder);
		params.put("WithStats", prefs.getExportStats());
		// forcePlainText turns off media and Excel output regardless of the preferences.
		params.put("ExportMedia", forcePlainText ? false : prefs.getExportMedia());
		params.put("ExportTTS", prefs.getExportTts());
		if (appSettings.getPrefs().getExportFormat() != 2 || forcePlainText) {
			params.put("ExcelFormat", false);
		} else {
			params.put("ExcelFormat", true);
		}
		params.put("ExportTo", "LocalStorage");
		if (forceXLSX) {
			params.put("MultiDeck", true);
		}
		return new CloudExporter().export(params);
	}
	/**
	 * Orders the restore list entries by their label.
	 */
	private static class BackupDateComparator implements Comparator {
		@Override
		public int compare(Object item1, Object item2) {
			return compareBackups((HttpResponse) item1, (HttpResponse) item2);
		}
		// Newest backup first
		public int compareBackups(HttpResponse a, HttpResponse b) {
			return b.name.compareTo(a.name);
		}
	}
	/**
	 * Runs asynchronously; onExportResult shows the deck code or the error.
	 */
	public void exportToAppServer(Deck2 exportDeck, String deckCode) {
		HashMap params = new HashMap();
		params.put("ExportTo", "App Server");
		params.put("Deck", exportDeck);
		params.put("ExportDeckCode", deckCode);
		params.put("WithStats", prefs.getExportStats());
		params.put("ExportMedia", prefs.getExportMedia());
		params.put("ExportTTS", prefs.getExportTts());
		new CloudExporter().exportAsync(params, exportListener);
	}
	/**
	 * Lists the "Backups/" folder of the chosen backup drive on a background thread and posts the
	 * response to showRestoreList on the handler.
	 */
	private class RestoreListLoader implements Runnable {
		ScreenActivity activity;
		public RestoreListLoader(ScreenActivity activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			SyncManager cloudDrive = (appSettings.backCount == 0) ? appSettings.getDropbox() : appSettings.getOneDrive();
			final HttpResponse response = cloudDrive.listFolder("Backups/");
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					showRestoreList(response, activity);
				}
			});
		}
	}
	public void exportToLibrary(Deck2 exportDeck) {
		// An "L:123" code exports as id 123; otherwise the deck's stored library id is used.
		// Statistics are never sent to the library.
		int exportId = (appUtils.emptyIfNull(exportDeck.getDeckCode()).startsWith("L:")) ?
				appUtils.parseInt(exportDeck.getDeckCode().substring(2)) : exportDeck.getLibraryId();
		HashMap params = new HashMap();
		params.put("ExportTo", "Library");
		params.put("Deck", exportDeck);
		params.put("ExportID", exportId);
		params.put("WithStats", false);
		new CloudExporter().exportAsync(params, exportListener);
	}
	public void uploadToQuizlet(Deck2 deck, int quizletId) {
		// Only a null name is refused; the upload runs on QuizletUploadTask, and onQuizletResult
		// reports on the handler.
		if (deck.getName() == null) {
			appUtils.showAlert(null, "Please enter a deck name.", 1, null);
		} else {
			appUtils.showProgress(appSettings.getCurrentActivity(), "Uploading to Quizlet...", 0);
			Thread thread = new Thread(new QuizletUploadTask(deck, quizletId));
			thread.start();
		}
	}
	public void uploadToCram(Deck2 deck, int cramId) {
		// Same check and threading as uploadToQuizlet, ending in onCramResult.
		if (deck.getName() == null) {
			appUtils.showAlert(null, "Please enter a deck name.", 1, null);
		} else {
			appUtils.showProgress(appSettings.getCurrentActivity(), "Uploading to Cram...", 0);
			Thread thread = new Thread(new CramUploadTask(deck, cramId));
			thread.start();
		}
	}
	/**
	 * uploadMode carries the Quizlet id to replace, 0 meaning a new set; the error or null goes to
	 * onQuizletResult on the handler.
	 */
	private class QuizletUploadTask implements Runnable {
		Deck2 deckToUpload;
		int uploadMode;
		public QuizletUploadTask(Deck2 deck, int uploadMode) {
			deckToUpload = deck;
			this.uploadMode = uploadMode;
		}
		@Override
		public void run() {
			final String err = new CloudExporter().uploadToQuizlet(deckToUpload, uploadMode);
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onQuizletResult(err);
				}
			});
		}
	}
	private void onQuizletResult(String errorMsg) {
		appUtils.hideProgress();
		if (errorMsg == null) {
			// quizletId is derived again from the deck after the upload, so the button title
			// follows any id the upload left on the deck.
			boolean linkedToSet = appSettings.getCurrentDeck().getDeckCode().startsWith("Q:");
			Deck2 deck = appSettings.getCurrentDeck();
			quizletId = linkedToSet ? appUtils.parseInt(deck.getDeckCode().substring(2)) :
					deck.getQuizletId();
			updateQuizletExportButton();
			currentActivity.refresh();
			appUtils.showAlert(null, "Done.", 1, null);
		} else {
			appUtils.showAlert("Quizlet Error", errorMsg, 1, null);
		}
	}
	/**
	 * Sets the button title shown on the Quizlet export screen: "Replace Existing" for a nonzero
	 * id, "Create New" for 0.
	 */
	private void updateQuizletExportButton() {
		HashMap screens = appSettings.getScreens();
		ScreenDef screenDef = (ScreenDef) screens.get("Export Deck - Quizlet");
		screenDef.getItem("Export to Quizlet").setTitle((quizletId != 0) ? "Export  (Replace Existing)" : "Export  (Create New)");
	}
	private void updateCramExportButton() {
		HashMap screens = appSettings.getScreens();
		ScreenDef screenDef = (ScreenDef) screens.get("Export Deck - Cram");
		screenDef.getItem("Export to Cram").setTitle((cramId != 0) ? "Export  (Replace Existing)" : "Export  (Create New)");
	}
	/**
	 * Cram counterpart of QuizletUploadTask, reporting to onCramResult.
	 */
	private class CramUploadTask implements Runnable {
		Deck2 deckToUpload;
		int uploadMode;
		public CramUploadTask(Deck2 deck, int uploadMode) {
			deckToUpload = deck;
			this.uploadMode = uploadMode;
		}
		@Override
		public void run() {
			final String err = new CloudExporter().uploadToCram(deckToUpload, uploadMode);
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onCramResult(err);
				}
			});
		}
	}
	/**
	 * Runs on BackupRunnable's thread. It uploads the database file under "Backups/" and then, if
	 * media backup is on, the media of decks that have a media folder; the first error is
	 * returned.
	 */
	public String createBackup() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmm");
		String backupName = String.format(Locale.US, "Flashcards %s.sql", sdf.format(new Date()));
		// The database is closed while its file uploads and opened again whatever the result.
		appSettings.closeDatabase();
		String localFile = appSettings.getRootPath() + "Flashcards.sql";
		SyncManager cloudDrive = appSettings.backCount == 0 ? appSettings.getDropbox() : appSettings.getOneDrive();
		String err = cloudDrive.uploadFile(localFile, "Backups/" + backupName, null);
		appSettings.openDatabase();
		if (err == null && prefs.getBackupMedia()) {
			final ArrayList<Deck2> eligibleDecks = new ArrayList<>();
			ArrayList<Deck2> deckList = Deck2.getAllDecks(appSettings.getDatabase(), true, false, false);
			for (Deck2 deck : deckList) {
				String mediaPath = deck.getMediaPath(false);
				if (appUtils.fileExists(mediaPath)) {
					eligibleDecks.add(deck);
				}
			}
			// With more than one deck, each export is flagged as multi-deck and progress is shown;
			// a single deck shows none.
			boolean forceXLSX = (eligibleDecks.size() > 1);
			int progress = 0;
			for (final Deck2 deck : eligibleDecks) {
				final int p = progress;
				if (forceXLSX) {
					appUtils.getHandler().post(new Runnable() {
						@Override
						public void run() {
							// Integer percent before each deck: with 8 decks, the fourth (p = 3)
							// shows 300 / 8 = 37.
							appUtils.showProgress(appSettings.getCurrentActivity(), "Exporting Media...", (p * 100) / eligibleDecks.size());
						}
					});
				}
				// Calls exportToCloud on the object appSettings.getRandom() returns, as a
				// plain-text media-only export into "Backups/".
				err = appSettings.getRandom().exportToCloud(cloudDrive, deck, "Backups/", true,
						true, false, forceXLSX, null);
				if (err != null) {
					break;
				}
				progress++;
			}
		}
		return err;
	}
	/**
	 * Runs createBackup and reports on the handler, clearing the keep-screen-on flag set before
	 * the thread started.
	 */
	private class BackupRunnable implements Runnable {
		public BackupRunnable() {
		}
		@Override
		public void run() {
			final String err = createBackup();
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					appUtils.hideProgress();
					appSettings.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (err != null) {
						appUtils.showAlert("Error", err, 1, null);
					} else {
						appUtils.showAlert(null, "Backup Finished.", 1, null);
					}
				}
			});
		}
	}
	public void downloadDatabase(final String backupFile, ScreenActivity activity) {
		// A restore is refused while SyncService is running. hideHeader stays set until
		// finishRestore clears it.
		if (SyncService.isRunning()) {
			appUtils.showAlert(null, "Please wait until sync finishes.", 1, null);
		} else {
			appSettings.hideHeader = true;
			appUtils.showProgress(activity, "Downloading Database...", 0);
			Thread thread = new Thread(new RestoreDownloadTask(backupFile));
			thread.start();
		}
	}
	/**
	 * Downloads the chosen backup from the backup drive into FlashcardsRestore.sql;
	 * onRestoreDownloaded swaps it in on the handler.
	 */
	private class RestoreDownloadTask implements Runnable {
		String backupPath;
		public RestoreDownloadTask(String backupFile) {
			backupPath = backupFile;
		}
		@Override
		public void run() {
			SyncManager cloudDrive = appSettings.backCount == 0 ? appSettings.getDropbox() : appSettings.getOneDrive();
			final String err = cloudDrive.downloadFile("Backups/" + backupPath, null, appSettings.getRootPath() + "FlashcardsRestore.sql");
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onRestoreDownloaded(err);
				}
			});
		}
	}
	/**
	 * Exchanges the login code for a token off the main thread and hands the response to
	 * onQuizletToken on the handler.
	 */
	private class QuizletTokenTask implements Runnable {
		String code;
		public QuizletTokenTask(String code) {
			this.code = code;
		}
		@Override
		public void run() {
			final HttpResponse response = QuizletApi.requestToken(code);
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onQuizletToken(response);
				}
			});
		}
	}
	/**
	 * Cram counterpart of QuizletTokenTask, reporting to onCramToken.
	 */
	private class CramTokenTask implements Runnable {
		String code;
		public CramTokenTask(String code) {
			this.code = code;
		}
		@Override
		public void run() {
			final HttpResponse response = CramClient.requestToken(code);
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					onCramToken(response);
				}
			});
		}
	}
	/**
	 * Ends a restore on the main thread: clears keep-screen-on and hideHeader, hides progress and
	 * returns to the root folder with a reload.
	 */
	public void finishRestore() {
		appSettings.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		appSettings.hideHeader = false;
		appUtils.hideProgress();
		appUtils.setCurrentFolder(appSettings.getRootFolder());
		appUtils.setReloadNeeded(true);
		appSettings.getCurrentActivity().finish();
	}
	/**
	 * Fetches media for each restored deck, one blocking download per deck; errors from
	 * downloadCloudDeck are not checked, and finishRestore runs afterwards.
	 */
	private class MediaDownloadTask implements Runnable {
		@Override
		public void run() {
			final ArrayList<Deck2> deckList = Deck2.getAllDecks(appSettings.getDatabase(), true, false, false);
			int progress = 0;
			for (final Deck2 deck : deckList) {
				final int p = progress;
				appUtils.getHandler().post(new Runnable() {
					@Override
					public void run() {
						// Percent shown before each deck's download: with 4 decks, the third (p =
						// 2) shows 50.
						appUtils.showProgress(appSettings.getCurrentActivity(), "Downloading Media...", (p * 100) / deckList.size());
					}
				});
				SyncManager cloudDrive = (appSettings.backCount == 0) ? appSettings.getDropbox() : appSettings.getOneDrive();
				downloadCloudDeck(cloudDrive, deck, false);
				progress++;
			}
			appUtils.getHandler().post(new Runnable() {
				@Override
				public void run() {
					finishRestore();
				}
			});
		}
	}
	public void downloadFromUrl(String urlOrCode) {
		HashMap params = new HashMap();
		// A value without "/" is treated as an app-server deck code, any other as a URL.
		params.put("SourceType", (urlOrCode.indexOf("/") == -1) ? "AppServer" : "Url");
		params.put("SourceID", urlOrCode);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	/**
	 * Replaces the cards of existingDeck from a local file (Append false) and returns the error
	 * text; resetTotal zeroes the counters first.
	 */
	public String importLocalDeck(Deck2 existingDeck, CloudFile localFile, boolean forceXLSX, boolean resetTotal) {
		if (resetTotal) {
			progressDone = 0;
			progressTotal = 0;
		}
		HashMap params = new HashMap();
		params.put("SourceType", "LocalStorage");
		params.put("SourceID", localFile.name);
		if (forceXLSX) {
			params.put("MultiDeck", true);
		}
		params.put("ExistingDeck", existingDeck);
		params.put("KeepExistingFiles", false);
		params.put("Append", false);
		return new DeckUtils().download(params);
	}
	/**
	 * Passes folderDeck as ExistingDeck and keeps existing media files.
	 */
	public String importFileDeck(Deck2 folderDeck, String filePath) {
		HashMap params = new HashMap();
		params.put("SourceType", "File");
		params.put("SourceID", filePath);
		params.put("MultiDeck", true);
		params.put("ExistingDeck", folderDeck);
		params.put("KeepExistingFiles", true);
		params.put("Append", false);
		return new DeckUtils().download(params);
	}
	public void redownloadSharedDeck(Deck2 existingDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", "FE");
		// Drops the two-character prefix, so "C:12345" sends "12345".
		params.put("SourceID", existingDeck.getDeckCode().substring(2));
		params.put("ExistingDeck", existingDeck);
		params.put("KeepExistingFiles", false);
		params.put("Append", false);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	/**
	 * Blocking download of a store deck; the arguments go under the keys shown, such as pubCode
	 * under "Url" and packId under "PubDeckID".
	 */
	public String downloadPaidDeck(String imageUrlList, String pubCode, int packId, int versionNum,
								   String desc, String shareUrl, Deck2 folderDeck, boolean forceXLSX) {
		HashMap params = new HashMap();
		params.put("SourceType", "Paid");
		params.put("DeckCode", imageUrlList);
		params.put("Url", pubCode);
		params.put("PubDeckID", "" + packId);
		params.put("VersionNumber", "" + versionNum);
		params.put("DeckDescription", desc);
		params.put("Notes", shareUrl);
		if (folderDeck != null) {
			params.put("FolderDeck", folderDeck);
		}
		if (forceXLSX) {
			params.put("MultiDeck", true);
		}
		return new DeckUtils().download(params);
	}
	/**
	 * Blocking store update into existingDeck, keeping existing media and replacing the cards.
	 */
	public String downloadPaidDeckUpdate(Deck2 existingDeck, String pubCode, int deckId,
									   int versionNum, boolean forceXLSX) {
		HashMap params = new HashMap();
		params.put("SourceType", "Paid");
		params.put("Url", pubCode);
		if (forceXLSX) {
			params.put("MultiDeck", true);
		}
		params.put("ExistingDeck", existingDeck);
		params.put("KeepExistingFiles", true);
		params.put("Append", false);
		params.put("PubDeckID", "" + deckId);
		params.put("VersionNumber", "" + versionNum);
		return new DeckUtils().download(params);
	}
	// The paid-deck store's names for the two calls above.
	public String downloadNewDeck(String productId, String name, int deckId, int version, String productDescription,
								  String description, Deck2 parent, boolean multiDeck) {
		// name becomes imageUrlList ("DeckCode"), productId becomes pubCode ("Url"), description
		// becomes desc and productDescription becomes shareUrl ("Notes").
		return downloadPaidDeck(name, productId, deckId, version, description, productDescription, parent, multiDeck);
	}
	public String updateDeck(Deck2 deck, String name, int deckId, int version, boolean multiDeck) {
		return downloadPaidDeckUpdate(deck, name, deckId, version, multiDeck);
	}
	// A store update downloaded earlier and not applied yet is applied from its file, then
	// forgotten. Errors show unless quiet.
	public void finishPendingUpdate(Activity activity, Deck2 deck, boolean quiet) {
		// Blocking call on the stored file path. On success the pending path is cleared and saved,
		// so the update is not applied again.
		HashMap params = new HashMap();
		params.put("SourceType", "File");
		params.put("SourceID", deck.getPendingUpdate());
		params.put("ExistingDeck", deck);
		params.put("KeepExistingFiles", true);
		params.put("Append", false);
		String err = new DeckUtils().download(params);
		if (err == null) {
			deck.setPendingUpdate(null);
			deck.saveDeck();
		} else if (!quiet) {
			appUtils.showAlert("Error", err, 1, null);
		}
	}
	public void redownloadLibraryDeck(Deck2 existingDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", "Library");
		// Drops the "L:" prefix that updateDeck routed on.
		params.put("SourceID", existingDeck.getDeckCode().substring(2));
		params.put("ExistingDeck", existingDeck);
		params.put("KeepExistingFiles", false);
		params.put("Append", false);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	public void redownloadUrlDeck(Deck2 existingDeck, boolean keepExistingFiles, boolean append) {
		HashMap params = new HashMap();
		params.put("SourceType", (existingDeck.getDeckCode().indexOf("/") == -1) ? "AppServer" : "Url");
		params.put("SourceID", existingDeck.getDeckCode());
		params.put("ExistingDeck", existingDeck);
		// The flag is stored inverted: passing true re-downloads existing media, false keeps it.
		params.put("KeepExistingFiles", keepExistingFiles == false);
		params.put("Append", append);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	public void redownloadQuizletDeck(Deck2 existingDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", "Quizlet");
		// Drops the "Q:" prefix that updateDeck routed on.
		params.put("SourceID", existingDeck.getDeckCode().substring(2));
		params.put("ExistingDeck", existingDeck);
		params.put("KeepExistingFiles", false);
		params.put("Append", false);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	public void downloadQuizletDeck(String quizletCodeOrUrl) {
		HashMap params = new HashMap();
		params.put("SourceType", "Quizlet");
		params.put("SourceID", quizletCodeOrUrl);
		new DeckUtils().downloadAsync(params, downloadListener);
	}
	/**
	 * Blocking download of a cloud file into a new deck. Drive type 1 maps to Dropbox, 2 to Google
	 * and any other to OneDrive.
	 */
	public HttpResponse buildCloudDeckRequest(SyncManager cloudDrive, CloudFile file, boolean multiDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", (cloudDrive.getDriveType() == 1) ? "Dropbox" :
				((cloudDrive.getDriveType() == 2) ? "Google" : "OneDrive"));
		String folder = (file.folder == null) ? "" : file.folder;
		params.put("SourceID", folder + file.name);
		boolean fileUpdate = appUtils.emptyIfNull(file.folder).equals("_Sync/");
		if (fileUpdate) {
			// Files in "_Sync/" encode folders with " ~~ " in their names, so a base name "Lang ~~
			// Spanish" gets the code prefix plus ":Lang/Spanish" and the download runs as a sync.
			params.put("DeckCode", String.format(Locale.US, "%s:%s", cloudDrive.getCodePrefix(), file.baseName().replace(" ~~ ", "/")));
		} else {
			params.put("DeckCode", String.format(Locale.US, "%s:%s%s", cloudDrive.getCodePrefix(), folder, file.baseName()));
		}
		if (multiDeck) {
			params.put("MultiDeck", true);
		}
		if (fileUpdate) {
			params.put("Sync", true);
		}
		if (cloudDrive.getDriveType() == 2) {
			params.put("SourceDoc", file);
		}
		params.put("CloudDrive", cloudDrive);
		String err = new DeckUtils().download(params);
		HttpResponse response = new HttpResponse();
		response.error = err;
		// The new deck is read back from the params map under "NewDeck" after the download, and
		// the error text goes into error.
		response.deck = (Deck2) params.get("NewDeck");
		return response;
	}
	public HttpResponse buildLocalDeckRequest(CloudFile file, boolean multiDeck) {
		HashMap params = new HashMap();
		params.put("SourceType", "LocalStorage");
		params.put("SourceID", file.name);
		// Local files get an "S:" code from their base name.
		params.put("DeckCode", String.format(Locale.US, "S:%s", file.baseName()));
		if (multiDeck) {
			params.put("MultiDeck", true);
		}
		String err = new DeckUtils().download(params);
		HttpResponse response = new HttpResponse();
		response.error = err;
		response.deck = (Deck2) params.get("NewDeck");
		return response;
	}
	public String exportToCloud(SyncManager cloudDrive, Deck2 exportDeck, String subFolder,
								boolean forcePlainText, boolean mediaOnly, boolean fileUpdate,
								boolean forceXLSX, CloudFile sourceDoc) {
		// A deck with no code or a Quizlet code gets a code for this drive, except for sync and
		// backup exports. ".xlsx" is added only for Excel format on drives other than type 2.
		if ((exportDeck.getDeckCode().length() == 0 || exportDeck.getDeckCode().startsWith("Q:")) &&
				!fileUpdate && !forcePlainText) {
			exportDeck.setDeckCode(cloudDrive.getCodePrefix() + ":" + cloudDrive.deckFileName(exportDeck, 1, null) +
					((cloudDrive.getDriveType() == 2 || appSettings.getPrefs().getExportFormat() != 2) ? "" : ".xlsx"));
		}
		// Encryption is only offered for Dropbox and drive type 3
		boolean encrypt = (cloudDrive.getDriveType() == 1 || cloudDrive.getDriveType() == 3) && encryptExport;
		if (!fileUpdate && !forcePlainText && !mediaOnly) {
			// For a normal export, a D:, G: or O: code from another drive swaps its first
			// character for this drive's prefix; with a prefix of O, "D:Spanish" becomes
			// "O:Spanish".
			if (exportDeck.getDeckCode() != null && (exportDeck.getDeckCode().startsWith("D:") ||
					exportDeck.getDeckCode().startsWith("G:") || exportDeck.getDeckCode().startsWith("O:"))) {
				if (!exportDeck.getDeckCode().startsWith(cloudDrive.getCodePrefix())) {
					exportDeck.setDeckCode(cloudDrive.getCodePrefix() + exportDeck.getDeckCode().substring(1));
				}
			}
		}
		HashMap params = new HashMap();
		params.put("Deck", exportDeck);
		params.put("RelativeDir", subFolder);
		// Backups and sync exports always include statistics.
		params.put("WithStats", (forcePlainText || fileUpdate) ? true : prefs.getExportStats());
		// Media-only exports always send media; otherwise backups never do, sync exports always
		// do, and normal exports follow the preference.
		params.put("ExportMedia", (mediaOnly ? true : (forcePlainText ? false : ((fileUpdate) ? true : prefs.getExportMedia()))));
		// TTS follows the preference for normal exports and for media-only backups; every other
		// combination sends none.
		params.put("ExportTTS", ((!forcePlainText && !mediaOnly && !fileUpdate) || (forcePlainText && mediaOnly)) ? prefs.getExportTts() : false);
		params.put("MediaOnly", mediaOnly);
		params.put("Sync", fileUpdate);
		params.put("Backup", forcePlainText);
		if (cloudDrive.getDriveType() != 2) {
			// Drive type 2 gets no ExcelFormat key. Other drives use Excel only for format 2 when
			// the export is not a backup, sync or encrypted.
			if (appSettings.getPrefs().getExportFormat() != 2 || forcePlainText || fileUpdate || encrypt) {
				params.put("ExcelFormat", false);
			} else {
				params.put("ExcelFormat", true);
			}
		}
		params.put("ExportTo", (cloudDrive.getDriveType() == 1) ? "Dropbox" : ((cloudDrive.getDriveType() == 2) ? "Google" : "OneDrive"));
		if (forceXLSX) {
			params.put("MultiDeck", true);
		}
		if (cloudDrive.getDriveType() == 2) {
			if (sourceDoc != null) {
				params.put("ExistingDoc", sourceDoc);
			}
		}
		if (encrypt) {
			params.put("Encrypt", true);
		}
		params.put("CloudDrive", cloudDrive);
		return new CloudExporter().export(params);
	}
}
