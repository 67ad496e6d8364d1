package app.settings;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.PaidDecksActivity;
import com.elrarix.flashcards.data2.Alarm;
import com.elrarix.flashcards.features.translate.Translator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.Preferences;
import app.card.SyncManager;

import z0.AudioCodec;
import z0.DeckListEncoder;
import z0.LayoutMetrics;

/**
 * Holds app-wide settings and state: edition flags, deck lists, activity tracking and background
 * tasks that post their results back through the app handler.
 */
public class AppSettings {
	DecksActivity decksActivity;
	public boolean paidHasUpdate;
	public boolean encryptedPaidList;
	private Deck2 activeDeck;
	public boolean refreshAfterSync;
	public boolean trialEdition;
	private byte[] encryptionKey;
	public String pendingMessage;
	public boolean refreshOnNewDecks;
	public boolean storeEnabled;
	public boolean debugLogging;
	public Deck2 rootDeck;
	public boolean betaFeatures;
	private app.card.DeckTransferController cardStore;
	public boolean purchasesEnabled;
	public boolean offlineOnly;
	private SyncManager syncManager;
	public boolean sampleDecksOnly;
	public boolean restrictedMode;
	public String quizletSearchCreator;
	public boolean demoMode;
	public boolean testMode;
	private Alarm alarm;
	private volatile boolean shutdown;
	private volatile String sessionToken;
	private boolean busy;
	private ArrayList pendingDecks;
	public int dueMessageCount;
	private ArrayList pendingList;
	public boolean deckEditMsgShown;
	private int bluetoothStatus;
	private boolean nonEnglish;
	public String language;
	private AppController app;
	public HashMap translations;
	public String recentUrlDir;
	private Application application;
	public int bannerHeight;
	public boolean bluetoothMsgShown;
	private boolean launching;
	private Activity activity;
	public double syncModifiedDate;
	private String dataDir;
	public int swipeSensitivity;
	public int browseTapAction;
	public String feedbackComment;
	private boolean messagePending;
	private boolean basicMode;
	public int browseLeftAction;
	public int counter;
	public boolean layoutDrawn;
	private int activityCount;
	public String syncDeletedCodeList;
	private int apiLevel;
	public boolean confirmed;
	public boolean ready;
	public int browseRightAction;
	private HashMap buttonsByName;
	public int browseUpAction;
	public boolean mouseAltControl;
	private k1.ItemListener itemListener;
	public int browseDownAction;
	public int browseTapLeftAction;
	public int syncLocation;
	public ArrayList recentDecks;
	public int browseTapRightAction;
	public String pendingFileName;
	public int browseTapTopAction;
	public boolean dirty;
	private ArrayList decks;
	public int browseTapBottomAction;
	public int fontSize;
	public boolean autoSave;
	public LayoutMetrics answerTable;
	public boolean cloudSyncOn;
	private Preferences preferences;
	public int textSizeMultiplier;
	public boolean applyToAllDecks;
	private Activity topActivity;
	public int launchCount;
	public boolean allowEdit;
	public boolean cloudSyncEnabled;
	public DecksActivity mainDecksActivity;
	public boolean autoPlayVideo;
	public boolean kioskMode;
	public DecksActivity subDecksActivity;
	public boolean altTheme;
	public int statSectionVisibleFlags;
	public boolean schoolEdition;
	private Deck2 currentDeck;
	public boolean encryptedExport;
	public boolean plainPaidList;
	private Deck2 temporaryDeck;
	public boolean dbInvalid;
	public boolean liteEdition;

	public boolean isBasicMode() {
		return this.basicMode;
	}

	// Returns an error message when the value is out of range for the setting, or null when it is valid.
	public String validateSetting(l1.MenuItem item, String value) {
		String key = item.getName();
		// Notify Total Due Count is checked in the final else branch (1 to 250). Keys not listed
		// in this chain are accepted without a check.
		if (!key.equals("Notify Total Due Count") && !key.equals("Notify Total Due Count")) {
			if (key.equals("Push Back Days")) {
				int number = app.parseInt(value);
				if (number < -100 || number > 100) {
					return "Please enter a number between -100 and 100.";
				}
			} else if (key.equals("Minimum Font Size")) {
				int number = app.parseInt(value);
				if (number < 12 || number > 40) {
					return "Please enter a number between 12 and 40.";
				}
			} else if (key.equals("Max New Cards")) {
				int number = app.parseInt(value);
				if (value == null || number < 0 || number > 200) {
					return "Please enter a number between 0 and 200.";
				}
			} else if (key.equals("Max Cards in Round")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 10000) {
					return "Please enter a number between 1 and 10000.";
				}
			} else if (key.equals("First Interval After Correct")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 500) {
					return "Please enter a number between 1 and 500.";
				}
			} else if (key.equals("First Interval After Strong")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 200) {
					return "Please enter a number between 1 and 90.";
				}
			} else if (key.equals("Minimum Interval")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 48) {
					return "Please enter a number between 1 and 48.";
				}
			} else if (key.equals("Maximum Interval")) {
				int number = app.parseInt(value);
				if (number < 7 || number > 2700) {
					return "Please enter a number between 7 and 2700.";
				}
			} else if (key.equals("Target Interval")) {
				int number = app.parseInt(value);
				if (number < 7 || number > 730) {
					return "Please enter a number between 7 and 730.";
				}
			} else if (key.equals("Max Interval After Wrong")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 31) {
					return "Please enter a number between 1 and 31.";
				}
			} else if (key.equals("Wrong Interval Factor")) {
				// Commas become dots so decimal-comma input such as "0,5" parses as 0.5. The same
				// conversion is done for the other fractional settings.
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 0.1D || factor > 1.0D) {
					return "Please enter a number between 0.1 and 1.0";
				}
			} else if (key.equals("Correct Interval Factor")) {
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 1.0D || factor > 3.0D) {
					return "Please enter a number between 1.0 and 3.0";
				}
			} else if (key.equals("Strong Interval Factor")) {
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 1.0D || factor > 10.0D) {
					return "Please enter a number between 1.0 and 10.0";
				}
			} else if (key.equals("Early Correct Factor")) {
				String text = value != null ? value.replace(",", ".") : value;
				double factor = app.parseFloat(text);
				if (factor < 1.0D || factor > 3.0D) {
					return "Please enter a number between 1.0 and 3.0";
				}
			} else if (key.startsWith("Play Count ")) {
				int number = app.parseInt(value);
				if (number < 1 || number > 100) {
					return "Please enter a number between 1 and 100.";
				}
			} else if (key.startsWith("Play Delay ")) {
				int number = app.parseInt(value);
				// Null and empty input are rejected here whatever parseInt returns for them.
				if (number < 0 || number > 100 || value == null || value.length() == 0) {
					return "Please enter a number between 0 and 100.";
				}
			} else if (key.startsWith("Volume ")) {
				int number = app.parseInt(value);
				if (number < 0 || number > 100 || value == null || value.length() == 0) {
					return "Please enter a number between 0 and 100.";
				}
			} else if (key.startsWith("Slideshow Delay ")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.5 || seconds > 45.0F) {
					return "Please enter a number between 0.5 and 45.";
				}
			} else if (key.startsWith("Slide Delay After Sound Sec ")) {
				int number = app.parseInt(value);
				if (number < 0 || number > 45) {
					return "Please enter a number between 0 and 45.";
				}
			} else if (key.startsWith("Slide Delay After Sound Perc ")) {
				int number = app.parseInt(value);
				if (number < 0 || number > 400) {
					return "Please enter a number between 0 and 400.";
				}
			} else if (key.equals("Alarm Delay")) {
				String text = value != null ? value.replace(",", ".") : value;
				float delay = app.parseFloat(text);
				if (delay < 0.5 || delay > 300.0F) {
					return "Please enter a number between 0.5 and 300.";
				}
			} else if (key.equals("Timer Hide Question 1")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Timer Hide Question 2")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Timer MC Hide Answers 1")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Timer MC Hide Answers 2")) {
				String text = value != null ? value.replace(",", ".") : value;
				float seconds = app.parseFloat(text);
				if (seconds < 0.0F || seconds > 30.0F) {
					return "Please enter a number between 0 and 30.";
				}
			} else if (key.equals("Zoom Factor")) {
				// The factor is scaled to a truncated percent. For example, 0.799 becomes 79 and
				// is rejected, while 3.009 becomes 300 and is accepted.
				int percent = (int) (app.parseFloat(value) * 100.0F);
				if (percent < 80 || percent > 300) {
					return "Please enter a number between 0.8 and 3.0.";
				}
			} else if (key.equals("Keyboard Height %")) {
				int number = app.parseInt(value);
				if (number < 20 || number > 80) {
					return "Please enter a number between 20 and 80.";
				}
			}
		} else {
			int number = app.parseInt(value);
			if (number < 1 || number > 250) {
				return "Please enter a number between 1 and 250.";
			}
		}

		// Null means valid, including for keys with no rule.
		return null;
	}

	public byte[] getEncryptionKey() {
		return this.encryptionKey;
	}

	public ArrayList getPendingList() {
		// Created on first use, so callers never receive null.
		if (pendingList == null) {
			pendingList = new ArrayList<>();
		}
		return pendingList;
	}

	public boolean isNonEnglish() {
		return this.nonEnglish;
	}

	public void setTopActivity(Activity activity) {
		topActivity = activity;
	}

	public int getApiLevel() {
		return this.apiLevel;
	}

	public void setCurrentDeck(Deck2 deck) {
		currentDeck = deck;
	}

	public HashMap getButtonsByName() {
		return buttonsByName;
	}

	public void setTemporaryDeck(Deck2 deck) {
		temporaryDeck = deck;
	}

	public k1.ItemListener getItemListener() {
		return itemListener;
	}

	public void setLaunching(boolean launching) {
		this.launching = launching;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void requestShutdown() {
		shutdown = true;
	}

	public SyncManager getSyncManager() {
		// Built lazily from the stored application, so init must run before the first call.
		if (syncManager == null) {
			syncManager = new SyncManager(2, application);
		}
		return syncManager;
	}

	public void setSessionToken(String token) {
		sessionToken = token;
	}

	public String getFolderName() {
		return "/Flashcards Deluxe/";
	}

	public void setBluetoothStatus(int status) {
		bluetoothStatus = status;
	}

	public app.card.DeckTransferController getCardStore() {
		if (cardStore == null) {
			cardStore = new app.card.DeckTransferController();
		}
		return cardStore;
	}

	public void setDecksActivity(DecksActivity activity) {
		decksActivity = activity;
	}

	// The temporary deck takes precedence over the current one when set.
	public Deck2 getCurrentDeck() {
		Deck2 deck = temporaryDeck;
		return deck == null ? currentDeck : deck;
	}

	/**
	 * The application is stored before Storage.init and before any lazy getter can use it.
	 * Launching stays true until setLaunching(false), which keeps the first activity start from
	 * counting as entering the foreground.
	 */
	public void init(Application application) {
		this.application = application;
		launching = true;
		ready = true;
		h1.Storage.init(application);
		cloudSyncEnabled = true;
		kioskMode = false;
		schoolEdition = false;
		plainPaidList = false;
		liteEdition = false;
		encryptedPaidList = false;
		trialEdition = false;
		refreshOnNewDecks = false;
		storeEnabled = true;
		debugLogging = false;
		betaFeatures = false;
		purchasesEnabled = true;
		offlineOnly = false;
		sampleDecksOnly = false;
		restrictedMode = false;
		demoMode = false;
	}

	public void setActiveDeck(Deck2 deck) {
		activeDeck = deck;
	}

	// Counts started activities; the app comes to the foreground when the first one starts.
	public void onActivityStarted(Activity activity) {
		// Only the start that takes the count from 0 to 1 signals the foreground, and not while
		// launching.
		if (activityCount == 0 && !launching) {
			onEnterForeground();
		}
		activityCount++;
	}

	public void setMessagePending(boolean pending) {
		messagePending = pending;
	}

	public void onActivityStopped() {
		// The count is decremented before the test, so the background callback fires when the last
		// started activity stops. Start and stop calls must stay balanced.
		if (--activityCount == 0) {
			onEnterBackground();
		}
	}

	public boolean isAlwaysFinishActivities() {
		// Below API 17 this returns false without reading the system setting, because &&
		// short-circuits.
		return apiLevel >= 17 && Settings.System.getInt(application.getContentResolver(), "always_finish_activities", 0) == 1;
	}

	public void setBasicMode(boolean basicMode) {
		this.basicMode = basicMode;
	}

	/**
	 * Top-level decks go into the root deck list; others go into the parent's child list.
	 */
	public void addDeck(Deck2 deck, Deck2 parent) {
		(parent == null ? decks : parent.getChildList()).add(deck);
	}

	public boolean isArabicTranslation() {
		return Translator.getCurrent() != null
				&& Translator.getCurrent().languageCode.equals("ar");
	}

	// Loads the UI translation table for the device language, if one is bundled.
	public void loadTranslations() {
		// Any language code not starting with "en" counts as non-English, even when no translation
		// file is bundled for it.
		nonEnglish = !(language = application.getResources().getConfiguration().locale.getLanguage()).startsWith("en");
		// Cleared first so entries from a previous language never linger. Unsupported languages
		// end with an empty table.
		translations.clear();
		if (language.startsWith("de") || language.startsWith("ko") || language.startsWith("ja") || language.startsWith("zh") || language.startsWith("zz")) {
			// Only the first two letters name the file. For example, "zh" and its regional
			// variants all read "Translate_zh.txt".
			String text = app.readTextFile("Translate_" + language.substring(0, 2) + ".txt", true);
			if (text != null) {
				// The -1 limit keeps trailing empty strings, which the length check then skips.
				// Every non-empty line must hold a key, a tab and a value. A literal \n in either
				// part becomes a newline.
				for (String line : text.split("\r\n", -1)) {
					if (line.length() > 0) {
						String[] parts = line.split("\t");
						translations.put(parts[0].replace("\\n", "\n"), parts[1].replace("\\n", "\n"));
					}
				}
			}
		}
	}

	public Deck2 createDeck(String name, boolean isCategory, Deck2 parent) {
		DeckUtil deckSettings = new DeckUtil(getPreferences().getDefaults());
		// The new deck's position equals the current sibling count, so it lands after the existing
		// siblings. The parent id is 0 for top-level decks.
		Deck2 deck = new Deck2(parent == null ? 0 : parent.getId(), (parent == null ? decks : parent.getChildren()).size(), name, null, 3, null, isCategory, null, 0,
				0, 0, 0, null, null, null, null, null, 0, null, 0, 0, 0, 0, false, false, false, false, false, null, 0,
				false, false, false, 0, 0, null, null, null, null, deckSettings, null, 0);
		addDeck(deck, parent);
		return deck;
	}

	private class DeckImportTask implements Runnable {
		ArrayList items;

		public DeckImportTask(ArrayList items) {
			this.items = items;
		}

		@Override
		public void run() {
			// The size is taken before processing so the reload only happens when processing
			// changed the number of decks.
			int size = AppSettings.this.getAllDecks().size();
			String result = new DeckListEncoder().process(this.items);
			if (AppSettings.this.refreshOnNewDecks && AppSettings.this.getAllDecks().size() != size) {
				AppSettings.this.reloadDecks(AppSettings.this.app.getPackageId());
				if (AppSettings.this.refreshAfterSync) {
					AppSettings.this.refreshDeckList();
				}
			}
			// The result is handed to onUpdateDone through the handler rather than on this worker
			// thread.
			AppSettings.this.app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					AppSettings.this.onUpdateDone(result);
				}
			});
		}
	}

	private class PaidDeckCheckTask implements Runnable {
		@Override
		public void run() {
			String packageId = AppSettings.this.app.getPackageId();
			// Dots in the package id become slashes before encoding. For example, "a.b.c" becomes
			// "a/b/c". Locale.US keeps the %d digits ASCII, and the random number from 0 to 98998
			// makes each request URL differ.
			String appParam = AppSettings.this.app.encodeParam(packageId.replace(".", "/"));
			String deviceId = AppSettings.this.app.getDeviceId();
			boolean hasUpdate = false;
			String url = String.format(Locale.US,
					"https://flashcards.example/Flashcards/HandlePaid%s.aspx?app=%s&dev=%s&rnd=%d",
					PaidDecksActivity.getStoreName(), appParam, deviceId, AppSettings.this.app.getRandom().nextInt(99000));
			z0.HttpResponse response = AppSettings.this.app.httpGet(url);
			if (response.error == null) {
				String body = response.body;
				// An error body or transport error leaves hasUpdate false.
				if (body != null && !body.startsWith("Error::")) {
					if (AppSettings.this.encryptedPaidList) {
						// The decrypted text replaces the body before it is split into lines.
						response.body = AudioCodec.decrypt(response.body, AppSettings.this.getEncryptionKey());
					}
					ArrayList<String> installed = new ArrayList<>();
					ArrayList<String> outdated = new ArrayList<>();
					String[] lines = response.body.split("\r\n", -1);
					// Section of the encrypted list: 1 = SetList, 2 = SetDeckVersion, 3 = CodeSet
					int section = 0;
					for (String line : lines) {
						String[] parts = line.split("\t", -1);
						boolean isEntry;
						// In a plain list, an entry is any line with 3 to 8 tab fields except the
						// "ShortProductID" header. When neither list flag is set, no line counts,
						// so no update is ever reported. In an encrypted list, only lines after a
						// "SetDeckVersion" marker count, until the next marker.
						if (AppSettings.this.plainPaidList) {
							isEntry = parts.length >= 3 && parts.length <= 8 && !parts[0].equals("ShortProductID");
						} else if (!AppSettings.this.encryptedPaidList) {
							isEntry = false;
						} else if (line.equals("SetList")) {
							section = 1;
							isEntry = false;
						} else if (line.equals("SetDeckVersion")) {
							section = 2;
							isEntry = false;
						} else if (line.equals("CodeSet")) {
							section = 3;
							isEntry = false;
						} else {
							isEntry = section == 2 && parts.length >= 3;
						}
						if (isEntry) {
							String productId = parts[0];
							int deckId = AppSettings.this.app.parseInt(parts[1]);
							int version = AppSettings.this.app.parseInt(parts[2]);
							// The "about" product is ignored, but only in the encrypted list.
							if (!AppSettings.this.encryptedPaidList || !productId.equals("about")) {
								Deck2 deck = Deck2.findById(AppSettings.this.decks, deckId, true);
								// A product counts as outdated if any of its listed decks is
								// missing or has a lower version. It counts as installed if any of
								// them is present. The contains checks keep each product once in
								// each list.
								if ((deck == null || deck.getVersion() < version) && !outdated.contains(productId)) {
									outdated.add(productId);
								}
								if (deck != null && !installed.contains(productId)) {
									installed.add(productId);
								}
							}
						}
					}
					// An update is reported only for a product that is both installed and
					// outdated. A product whose decks are all missing does not count.
					for (String productId : installed) {
						if (outdated.contains(productId)) {
							hasUpdate = true;
						}
					}
				}
			}
			// Both fields change on the handler's thread, and busy is cleared even after an error.
			final boolean result = hasUpdate;
			AppSettings.this.app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					AppSettings.this.paidHasUpdate = result;
					AppSettings.this.busy = false;
				}
			});
		}
	}

	/**
	 * Orders due items by ascending value, and equal values compare as 0.
	 */
	private static class DueComparator implements Comparator<z0.DueItem> {
		@Override
		public int compare(z0.DueItem o1, z0.DueItem o2) {
			double first = o1.value;
			double second = o2.value;
			if (first == second) {
				return 0;
			}
			if (first < second) {
				return -1;
			}
			return 1;
		}
	}

	private class FontListTask implements Runnable {
		ScreenActivity screen;

		public FontListTask(ScreenActivity activity) {
			this.screen = activity;
		}

		@Override
		public void run() {
			final z0.HttpResponse response = AppSettings.this.app.httpGet("https://fonts.example/fonts/FontList.txt");
			AppSettings.this.app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					AppSettings.this.app.hideProgress();
					if (response.error != null) {
						AppSettings.this.app.showMessage("Error reading font list.", response.error, 1, null);
					} else {
						// A font is marked as downloaded when its file name, the third field,
						// already exists under the Fonts directory.
						ArrayList fonts = AppSettings.this.app.listFiles(AppSettings.this.dataDir + "Fonts/");
						l1.ScreenDef screenDef = (l1.ScreenDef) AppSettings.this.buttonsByName.get("Download Font");
						// Section 0 is cleared before it is refilled, so repeated fetches do not
						// duplicate entries. Only "Android" lines with at least three fields are
						// listed.
						screenDef.clearSection(0);
						for (String line : response.body.split("\r\n", -1)) {
							if (line.length() > 0) {
								String[] parts = line.split("\t");
								if (parts.length >= 3 && parts[0].equals("Android")) {
									boolean downloaded = fonts.contains(parts[2]);
									screenDef.addItem(0, "Download Font", parts[1], "Button L", null, 0, null, null, null, downloaded, 0,
											parts[2]);
								}
							}
						}
						// The screen content must be set before the screen starts so the new
						// screen shows this list.
						AppSettings.this.app.setScreenContent(screenDef, AppSettings.this.itemListener);
						AppSettings.this.app.startScreen(FontListTask.this.screen, ScreenActivity.class);
					}
				}
			});
		}
	}
}
