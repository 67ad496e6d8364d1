package app.settings;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import java.util.ArrayList;
import java.util.HashMap;

import app.card.CardItem;
import app.card.CloudExporter;
import app.card.Deck;
import app.dialog.ConfirmListener;
import app.views.VocabHelper;
import app.net.HttpResponse;
import app.net.LayoutMetrics;

public class AppSettings {
	public boolean premiumPaid;
	public String selectedText;
	public int selectedIndex;
	public int selectedCount;
	public double lastSyncTime;
	public boolean syncPending;
	public String importPath;
	public String exportPath;
	public String loggedInName;
	private int retryCount;
	private volatile boolean cancelRequested;
	public String studentSid;
	public boolean studentValidated;
	private ScreenActivity screen;
	public String studentName;
	private ArrayList fontNames;
	public String studentToken;
	public boolean loading;
	private boolean initialized;
	private AppController app;
	public String lastError;
	public int pageIndex;
	public boolean dirty;
	private Activity parentActivity;
	public double startTime;
	private String dataDir;
	public int errorCount;
	public double elapsedTime;
	private String cacheDir;
	private String tempDir;
	public boolean enabled;
	public int backCount;
	public boolean autoSync;
	private int pageSize;
	public int zoomFactor;
	public String feedbackComment;
	private int swipeSensitivity;
	public CardItem feedbackCard;
	public boolean encryptedExport;
	public int androidApiLevel;
	private SQLiteDatabase database;
	private ArrayList decks;
	public boolean showStats;
	public LayoutMetrics layoutMetrics;
	public int browseDownAction;
	private Activity activity;
	public DecksActivity decksActivity;
	private Deck currentDeck;
	private Deck previousDeck;
	private boolean[] sectionVisible = new boolean[4];

	private class FontDownloader implements Runnable {
		String fontName;
		ScreenActivity screenActivity;

		public FontDownloader(String fontName, ScreenActivity screenActivity) {
			this.fontName = fontName;
			this.screenActivity = screenActivity;
		}

		@Override
		public void run() {
			String url = "https://blobstore.example/fonts/" + fontName;
			final HttpResponse response = app.httpGet(url);
			// The network call runs on the worker thread; results are handled on the handler's
			// thread.
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					app.hideProgress();
					if (response.error != null) {
						app.showMessage("Error downloading font.", response.error, 1, null);
					} else {
						String path = dataDir + "Fonts/" + fontName;
						app.writeFile(response.data, path);
						if (!fontNames.contains(fontName)) {
							fontNames.add(fontName);
						}

						// rebuild the list from the TTF/OTF files in the fonts folder
						fontNames.clear();
						ArrayList<String> items = (ArrayList<String>) app.listFiles(dataDir + "Fonts/");
						for (String fontName2 : items) {
							if (app.getExtension(fontName2).toLowerCase().equals("ttf") ||
								app.getExtension(fontName2).toLowerCase().equals("otf")) {
								// Listed fonts carry a "* " prefix ahead of the file name.
								fontNames.add("* " + fontName2);
							}
						}

						getFileStore().register(dataDir + "Fonts/" + fontName);
						app.hideProgress();
						// The screen closes only on success; on error it stays open behind the
						// message.
						screenActivity.finish();
					}
				}
			});
		}
	}

	private class FeedbackSender implements Runnable {
		@Override
		public void run() {
			final String errorMsg;
			// Each deck decides the route: decks that allow feedback submit through VocabHelper,
			// all others go through postFeedback.
			if (feedbackCard.getDeck().feedbackAllowed) {
				Deck deck = feedbackCard.getDeck();
				errorMsg = VocabHelper.submitFeedback(deck, feedbackCard, feedbackComment);
			} else {
				errorMsg = postFeedback();
			}
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					app.hideProgress();
					if (errorMsg != null) {
						app.showMessage("Upload Error", errorMsg, 1, null);
					} else {
						ConfirmListener listener = new ConfirmListener() {
							@Override
							public void onConfirm(String result, String textResult, int option) {
								app.setFeedbackSent(true);
								// The feedback screen closes only after the user confirms the
								// thank-you message.
								activity.finish();
							}
						};
						app.showMessage(null, "Thank you for the feedback.", 1, listener);
					}
				}
			});
		}
	}

	/**
	 * Background check of a student SID; on success marks it validated and saves the settings.
	 */
	private class StudentValidator implements Runnable {
		String studentSid;

		public StudentValidator(String studentSid) {
			this.studentSid = studentSid;
		}

		@Override
		public void run() {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", "ValidateStudentSID");
			args.put("studentSID", studentSid);
			args.put("appSID", app.getAppSid());
			String param = app.encodeParams(args);
			String url = app.getBaseUrl() + "/api/Student";
			final HttpResponse response = app.httpPost(url, param);
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (response.error != null) {
						Log.v("ept", "validateJamesUserID error: " + response.error);
					} else {
						String action = app.extractField(response.body, "action");
						// An empty or missing action counts as failure, so studentValidated stays
						// false and nothing is saved.
						if ((action == null) || (action.length() == 0)) {
							Log.v("ept", "validateJamesUserID error: no action returned");
						} else {
							studentValidated = true;
							saveSettings();
							updateStudentOptions();
							// Only refreshes if the validated screen is still the current
							// activity.
							if (screen == activity) screen.refresh();
						}
					}
				}
			});
		}
	}

	private class StudentLogin implements Runnable {
		ScreenActivity screenActivity;

		public StudentLogin(final ScreenActivity screenActivity) {
			this.screenActivity = screenActivity;
		}

		@Override
		public void run() {
			int reviewCount = 0;
			// The count sums getMediaCount(0) over every card of the flattened deck list; it is
			// sent as reviewCount.
			for (Deck deck : (ArrayList<Deck>) Deck.flattenDecks(decks, true, false, false, 0, false)) {
				for (CardItem card : (ArrayList<CardItem>) deck.getCards()) {
					reviewCount += card.getMediaCount(0);
				}
			}
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", premiumPaid ? "LoginNoUnlock" : "LoginWithUnlock");
			args.put("studentSID", studentSid);
			args.put("appSID", app.getAppSid());
			args.put("name", studentName);
			args.put("reviewCount", reviewCount);
			String param = app.encodeParams(args);
			String url = app.getBaseUrl() + "/api/Student";
			final HttpResponse response = app.httpPost(url, param);
			// Importing and saving run here on the worker thread, before anything is posted, so
			// the UI callback sees the imported decks.
			if (response.error == null) {
				String blobUrl = app.extractField(response.body, "blobUrl");
				if (blobUrl != null) {
					HttpResponse response2 = app.httpDownload(blobUrl);
					// Without download text nothing is imported, but everything is still saved.
					if (response2.text != null) {
						getDeckImporter().importDeckText(response2.text);
					}
					saveAll();
				}
			}
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// Cleared on the UI thread whatever the outcome, so the loading flag never
					// stays stuck after a failed login.
					getInstance().loading = false;
					if (response.error != null) {
						app.showMessage("Error", response.error, 1, null);
					} else {
						String token = app.extractField(response.body, "token");
						// A missing or empty token counts as failure: the token, name and settings
						// stay unchanged.
						if ((token == null) || (token.length() == 0)) {
							app.showMessage("Error", "Invalid response from server.", 1, null);
						} else {
							studentToken = token;
							loggedInName = studentName;
							saveSettings();
							updateStudentOptions();
							screenActivity.refresh();
							if (!premiumPaid) {
								onPremiumPurchased(null);
							}
							// Stats are uploaded right after a successful login, using the token
							// just stored.
							uploadStatsReport(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Background upload of base64 stat and streak blobs, then the card data export.
	 */
	private class StatsUploader implements Runnable {
		String statBlob;
		String streakBlob;
		int reviewCount;

		public StatsUploader(String statBlob, String streakBlob, int reviewCount) {
			this.statBlob = statBlob;
			this.streakBlob = streakBlob;
			this.reviewCount = reviewCount;
		}

		@Override
		public void run() {
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("action", "UploadStats");
			args.put("token", studentToken);
			args.put("appSID", app.getAppSid());
			args.put("statBase64Blob", statBlob);
			args.put("streakBase64Blob", streakBlob);
			args.put("reviewCount", reviewCount);
			String param = app.encodeParams(args);
			String url = app.getBaseUrl() + "/api/Student";
			final HttpResponse response = app.httpPost(url, param);
			if (response.error == null) {
				String blobUrl = app.extractField(response.body, "blobUrl");
				if (blobUrl != null) {
					// Only reached when the stats POST succeeded and returned a blobUrl; the card
					// data then goes to that URL as a separate PUT.
					String appData = new CloudExporter().exportPayload();
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("x-ms-blob-type", "BlockBlob");
					headers.put("Content-Type", "text/plain; charset=UTF-8");
					HttpResponse response2 = app.httpPut(blobUrl, appData, headers, false);
					// A failed PUT overwrites the POST result, so the UI below reports the whole
					// upload as an error even though the stats POST itself went through.
					if (response2.error != null) response.error = response2.error;
					Log.v("ept", "card stat blob sent.  error: " + response2.error);
				}
			}
			app.getHandler().post(new Runnable() {
				@Override
				public void run() {
					getInstance().loading = false;
					if (response.error != null) {
						logMessage("Error: " + response.error);
						Log.v("ept", "Upload error: " + response.error);
					} else {
						logMessage("Success");
						Log.v("ept", "Upload success: " + app.extractField(response.body, "action"));
					}
				}
			});
		}
	}
}
