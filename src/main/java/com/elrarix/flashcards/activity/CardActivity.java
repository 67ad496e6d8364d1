/*
 * Shows one flashcard as a sectioned table and lets the user edit its texts, categories, statuses,
 * pictures, sounds, notes and lookup settings. onCreate reads the card, the parent deck and a flag
 * from the pending extras and decides whether the card is locked or editable. It then fills
 * rowKeys, whose order is the section order, and buildTableDef turns that list into the table
 * again after returning from another screen, taking a picture or downloading speech. Tapping a row
 * stashes arguments and opens ScreenActivity with cardListener, which sends value reads, edits,
 * choices and actions back to getRowValue, onRowEdited, getRowChoices and onRowAction. Lookups,
 * bulk translation and speech downloads run on worker threads and post their results to the main
 * handler, with pendingSideIndex and screen carrying context across.
 */
package com.elrarix.flashcards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;
import app.views.VocabHelper;

import com.elrarix.flashcards.activity2.CardPictureActivity;
import com.elrarix.flashcards.activity2.CardSoundActivity;
import com.elrarix.flashcards.activity2.ImageWebActivity2;
import com.elrarix.flashcards.features.feedback.FeedbackActivity;
import com.elrarix.flashcards.features.tts.TtsHelper;
import com.elrarix.flashcards.features.wordlist.WordListState;
import com.elrarix.flashcardslite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import listener.ConfirmListener;
import listener.ItemListener;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import data.ClipboardImage;
import data.DictionaryEntry;
import data.HttpResponse;
import data.ImportTag;

public class CardActivity extends BaseActivity {

	private AppUtils app;
	private AppSettings state;
	private CardItem card;
	private Deck2 deck;
	private Deck2 parentDeck;
	private boolean editable;
	private boolean locked;
	private FooterView titleBar;
	private TableListView tableView;
	private ItemListener cardListener;
	/**
	 * Section keys in display order. Each branch of buildTableDef adds exactly one section per
	 * key, so onDetailRowClick can map row.getSection() back to its key by index.
	 */
	private ArrayList rowKeys;
	/**
	 * Optional rows appended to the Notes section, in the order they are listed here.
	 */
	private ArrayList extraKeys;
	/**
	 * Taken from deck.getBaseSize(); buildTableDef uses it as the lowest number of side rows shown
	 * for pictures and sounds.
	 */
	private int baseImageSize;
	/**
	 * Zero-based status slot that the Statistics screen rows read in getRowValue. It is set to 0
	 * for a single status or from the "Statistics N" item chosen.
	 */
	private int statsIndex;
	
	/**
	 * Built lazily by languageCodes() and languageNames(); the two lists are parallel, so index i
	 * of one matches index i of the other.
	 */
	ArrayList languageCodes;
	ArrayList languageNames;
	/**
	 * DictionaryEntry results of the last definition lookup. Row tags in the Definitions screen
	 * are indexes into this list.
	 */
	ArrayList definitions;
	/**
	 * Edit screen that started the current lookup; results and selected definitions are appended
	 * to its text.
	 */
	ScreenActivity screen;
	/**
	 * Loaded in onCreate from the inverted preferences DefinHidePOS and DefinHideSentence, where 0
	 * means include.
	 */
	boolean includePartOfSpeech;
	boolean includeExampleSentence;
	/**
	 * One-based side number of the side being edited or given a picture; every consumer subtracts
	 * 1.
	 */
	int pendingSideIndex;
	/**
	 * For each target text 0-4, the source text index to translate from, or -1 when that text has
	 * no translation code. startTranslateAll fills it before TranslateAllTask reads it.
	 */
	int[] translateIndexes = new int[5];
	/**
	 * Written by TranslateAllTask on its worker thread and read by the progress runnables and
	 * onTranslateDone.
	 */
	int translatedCount;
	
	/**
	 * Worker-thread lookup for one text field: with useTranslateApi it calls the Google translate
	 * endpoint, otherwise it fetches the WordNet web page and scrapes definitions. In both cases
	 * it ends by posting showLookupResult to the main thread.
	 */
	private class LookupTask implements Runnable {
		int textIndex;
		String sourceLang;
		String targetLang;
		boolean useTranslateApi;
		public LookupTask(int textIndex, String sourceLang, String targetLang, boolean useTranslateApi) {
			this.textIndex = textIndex; this.sourceLang = sourceLang; this.targetLang = targetLang; this.useTranslateApi = useTranslateApi;
		}
		@Override
		public void run() {
			// The field value is read when the thread runs and URL-encoded so spaces and symbols
			// survive the query string.
			String word = app.urlEncode(card.getFieldValue(textIndex));
			String url;
			if (useTranslateApi) {
				url = String.format(Locale.US, "https://www.googleapis.com/language/translate/v2?q=%s&source=%s&target=%s&format=text&key=%s", word, sourceLang, targetLang, state.formatTimestamp(3));
			} else {
				url = String.format(Locale.US, "http://wordnetweb.princeton.edu/perl/webwn?s=%s", word);
			}
		    HttpResponse response = app.httpGet(url);
		    String json = response.body;
		    String errMessage = null;
		    String resultMsg = "";
		    // The quota check runs before the generic error test, so a 403 whose body reports the
		    // daily limit gets its own message even if response.error is also set.
		    if (response.code == 403 && json != null && json.contains("Daily Limit Exceeded")) {
		    	errMessage = "Daily limit exceeded (all users).\nPlease try again tomorrow.\nSorry for the inconvenience.";
		    } else if (response.error != null) {
		    	errMessage = "An unknown error occurred.  Are you connected to the internet?";
		    } else {
			    if (useTranslateApi) {
					HashMap json_decode = null;
					JSONParser parser = new JSONParser();
					// A ParseException is swallowed on purpose: json_decode stays null and the
					// next test reports "Invalid response."
					try {
						json_decode = (HashMap)parser.parse(json);
					} catch (ParseException e) {
					}
					if (json_decode == null) {
				    	errMessage = "Invalid response.";
					} else if (json_decode.get("error") != null) {
						errMessage = app.asText(json_decode.get("message"));
					} else {
						HashMap data = (HashMap)json_decode.get("data");
						// Several translations are joined with newlines, the first without a
						// leading one; results "a" and "b" give "a\nb".
						for (HashMap hashMap : (ArrayList<HashMap>)data.get("translations")) {
							resultMsg = String.format(Locale.US, "%s%s%s", resultMsg, resultMsg.length() == 0 ? "" : "\n", app.asText(hashMap.get("translatedText")));
						}
					}
			    } else {
			    	// The list is reused across lookups and cleared so rows from an earlier word
			    	// never mix with the new ones.
			    	if (definitions == null) {
			    		definitions = new ArrayList();
			    	}
			    	definitions.clear();
			    	if (json.contains("Your search did not return any results.")) {
				    	errMessage = "Word not found in dictionary.";
			    	} else {
						// Each <li>...</li> body on the page becomes one candidate definition;
						// extractTags gives null when there is none or one is unclosed.
						ArrayList listItems = extractTags(json, "li");
						if (listItems == null) {
					    	errMessage = "Unknown dictionary format.";
						} else {
						    for (String s : (ArrayList<String>)listItems) {
						    	DictionaryEntry definition = parseDictionaryItem(s);
						    	if (definition != null) {
						    		definitions.add(definition);
						    	} else {
						    		// An unparseable item still gets a placeholder entry, so every
						    		// list item yields one row in the Definitions screen.
						    		DictionaryEntry errItem = new DictionaryEntry("Error reading dictionary item.", "", "");
						    		definitions.add(errItem);
						    	}
						    }
						}
			    	}		    	
			    }
		    }
		    // Final copies are needed because the anonymous Runnable can only capture effectively
		    // final locals, and resultMsg and errMessage are reassigned above.
		    final String resultMsgFmt = resultMsg;
		    final String errMessageFmt = errMessage;
		    final boolean useTranslateApiFmt = useTranslateApi;
		    // UI work such as hiding progress and opening screens must run on the main thread, so
		    // the result is posted there.
		    app.mainHandler().post(new Runnable() {
				@Override
				public void run() {
					showLookupResult(useTranslateApiFmt, resultMsgFmt, errMessageFmt);
				}
			});
		}
	}

	/**
	 * Downloads text-to-speech audio for this card on a worker thread. Back on the main thread it
	 * always clears the busy state, shows a message when result.status is 0, and otherwise
	 * rebuilds the table so the sound rows show the new files.
	 */
	private class TtsDownloadTask implements Runnable {
		@Override
		public void run() {
			final ImportTag result = TtsHelper.downloadTts(deck, card, false);
		    app.mainHandler().post(new Runnable() {
				@Override
				public void run() {
			    	app.hideProgress();
					state.loading = false;
					if (result.status == 0) {
				    	app.showMessage(null, result.message == null ? "Error" : result.message, 1, null);
			    		return;
					}
					tableView.setTableDef(buildTableDef());
				}
			});
		}
	}
	
	/**
	 * Fills every empty target text in the card's deck by translating from its source text. The
	 * first pass counts the empty targets as the progress total, and the second sends one request
	 * per empty field.
	 */
	private class TranslateAllTask implements Runnable {
		@Override
		public void run() {
			int total = 0;
			for (CardItem item : (ArrayList<CardItem>)deck.getCards()) {
				// i is the target text; translateIndexes[i] names its source, and -1 skips texts
				// that have no translation code.
				for (int i = 0; i < 5; i++) {
					if (translateIndexes[i] == -1) { continue; }
					if (item.getFieldValue(i) == null) { total++; }
				}
			}
			String errMessage = null;
			translatedCount = 0;
			for (CardItem item : (ArrayList<CardItem>)deck.getCards()) {
				for (int i = 0; i < 5; i++) {
					if (translateIndexes[i] == -1) { continue; }
					// Once errMessage is set, later fields are skipped without requests. Cards
					// already filled keep their new text, and onTranslateDone shows the error.
					if (item.getFieldValue(i) == null && errMessage == null) {
						final int totalFmt = total;
					    app.mainHandler().post(new Runnable() {
							@Override
							public void run() {
								// Progress is posted before each request as a percentage: after 3
								// of 12 fields it shows 25. totalFmt is never 0 here, because this
								// field was counted in the first pass.
								app.setProgress((translatedCount * 100) / totalFmt);
							}
						});
					    
						int sourceIndex = translateIndexes[i];
						// Languages are indexed by text, so the source language belongs to the
						// source text and the target language to the field being filled.
						String sourceLang = deck.getConfig().getLanguages()[sourceIndex];
						String targetLang = deck.getConfig().getLanguages()[i];
						String word = app.urlEncode(item.getFieldValue(sourceIndex));
						String url = String.format(Locale.US, "https://www.googleapis.com/language/translate/v2?q=%s&source=%s&target=%s&format=text&key=%s", word, sourceLang, targetLang, state.formatTimestamp(3));
					    HttpResponse response = app.httpGet(url);
					    String json = response.body;
					    if (response.code == 403 && json != null && json.contains("Daily Limit Exceeded")) {
					    	errMessage = "Daily limit exceeded (all users).\nPlease try again tomorrow.\nSorry for the inconvenience.";
					    } else if (response.error != null) {
					    	errMessage = "An unknown error occurred.  Are you connected to the internet?";
					    } else {
							HashMap json_decode = null;
							JSONParser parser = new JSONParser();
							try {
								json_decode = (HashMap)parser.parse(json);
							} catch (ParseException e) {
							}
							if (json_decode == null) {
						    	errMessage = "Invalid response.";
							} else if (json_decode.get("error") != null) {
								errMessage = app.asText(json_decode.get("message"));
							} else {
								String resultMsg = "";
								HashMap data = (HashMap)json_decode.get("data");
								for (HashMap hashMap : (ArrayList<HashMap>)data.get("translations")) {
									resultMsg = String.format(Locale.US, "%s%s%s", resultMsg, resultMsg.length() == 0 ? "" : "\n", app.asText(hashMap.get("translatedText")));
								}
								// Only a successful response writes the field and bumps the count,
								// so the count reported at the end is the number of fields
								// actually filled.
								item.setFieldValue(resultMsg, i);
								translatedCount++;
							}
					    }
					}
				}
			}
			final String errMessageFmt = errMessage;
		    // Posted whether or not an error occurred, so onTranslateDone always dismisses the
		    // progress display.
		    app.mainHandler().post(new Runnable() {
				@Override
				public void run() {
					onTranslateDone(errMessageFmt);
				}
			});
		}
	}

	/**
	 * Serves getAllDeckValue for cardListener; card rows have no deck-wide value, so it always
	 * returns null.
	 */
	public String getRowSummary(MenuItem row) { return null; }
	
	/**
	 * Serves getDeckValue for cardListener and always returns null, for the same reason as
	 * getRowSummary.
	 */
	public String getRowDetail(MenuItem row, Deck2 rowDeck, Deck2 rowParentDeck) { return null; }
	
	// lookup codes 1-5 translate into a text, 6-10 define it
	private String lookupLabel(int index) {
		// Turns a stored code into a choice label: 3 gives "Translate Text 3", 8 gives "Define
		// Text 3", and 0 or any code outside 1-10 gives "None".
		if (index >= 1 && index <= 5) {
			return "Translate Text " + index;
		} else if (index >= 6 && index <= 10) {
			return "Define Text " + (index - 5);
		}
		return "None";
	}
	
	/**
	 * Inverse of lookupLabel. It reads the last character as the text number, so "Define Text 2"
	 * gives 5 + 2 = 7. "None" matches neither prefix and gives 0. Only single-digit text numbers
	 * work, which covers texts 1-5.
	 */
	private int lookupIndex(String label) {
		if (label == null) { return 0; }
		int textIndex = app.parseIntSafe(label.substring(label.length() - 1));
		if (label.startsWith("Translate Text ")) {
			return textIndex;
		} else if (label.startsWith("Define Text ")) {
			return 5 + textIndex;
		}
		return 0;
	}
	
	/**
	 * Runs on the main thread after LookupTask. It clears the busy state first, so the error path
	 * also dismisses it. A translation is appended to the edit screen. Definitions become toggle
	 * rows in section 0 of the "Definitions" screen, and each row's tag is its index into
	 * definitions.
	 */
	private void showLookupResult(boolean transApi, String msg, String errMessage) {
		app.hideProgress();
		state.loading = false;
		if (errMessage != null) {
			app.showMessage(null, errMessage, 1, null);
    		return;
		}
		if (transApi) {
			screen.appendText(msg, true);
		} else {
            ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Definitions");
            screenDefs.clearSection(0);
            int index = 0;
            for (DictionaryEntry definition : (ArrayList<DictionaryEntry>)definitions) {
	            // Row text is "definition partOfSpeech<TAB>example", with a missing part replaced
	            // by an empty string.
	            screenDefs.addRow(0, "Definition", String.format(Locale.US, "%s %s\t%s", definition.definition, definition.partOfSpeech == null ? "" : definition.partOfSpeech, definition.example == null ? "" : definition.example),
	            		"Definition", null, 0, null, null, null, false, 0, index++);
            }
            app.stashArgs(screenDefs, cardListener);
	        // Opens the definition picker on top of the edit screen that started the lookup, so
	        // "Define Modal Done" can append to that screen.
	        app.openActivityOn(screen, ScreenActivity.class);
		}
	}
	
	/**
	 * Label for the lookup button of a side. Code 2 on side 0 reads text 1 and gives "Translate:
	 * <text 1>", and code 7 reads text 2 and gives "Define: <text 2>". It returns null for sides 5
	 * and up, for a side without a code, or when the source text is empty.
	 */
	private String sideSummary(int side) {
		if (side >= 5) { return null; }
		int lookup = deck.getConfig().getLookupCodes()[side];
		if (lookup == 0) { return null; }
		// Turns the one-based code into a zero-based source index: codes 1-5 subtract 1, and codes
		// 6-10 subtract 6.
		int textIndex = lookup - (lookup <= 5 ? 1 : 6);
		String labelStr = card.getFieldValue(textIndex);
		if (labelStr == null) { return null; }
		return String.format(Locale.US, "%s: %s", app.localize(lookup <= 5 ? "Translate" : "Define"), labelStr);
	}
	
	private void startSideLookup(ScreenActivity screen) {
		// pendingSideIndex was set when the side row or the "Lookup Text in Edit" value was read,
		// and is one-based.
		int sideIndex = pendingSideIndex - 1;
		int lookup = deck.getConfig().getLookupCodes()[sideIndex];
		int textIndex = lookup - (lookup <= 5 ? 1 : 6);
		String sourceLang = deck.getConfig().getLanguages()[textIndex];
		String targetLang = deck.getConfig().getLanguages()[sideIndex];
		boolean isTranslation = lookup <= 5;
		String errMessage = null;
		// Both languages are checked only for translations; a definition lookup needs neither.
		if (lookup == 0) {
			errMessage = "No lookup defined.";
		} else if (isTranslation) {
			if (sourceLang == null) {
				errMessage = "No source language defined.";
			} else if (targetLang == null) {
				errMessage = "No target language defined.";
			} 
		}
		if (errMessage != null) {
			app.showMessage(null, errMessage, 1, null);
			return;
		}
		// Kept so showLookupResult and "Define Modal Done" know which edit screen to update.
		this.screen = screen;
		app.showBusy(screen);
		state.loading = true;
	    new Thread(new LookupTask(textIndex, sourceLang, targetLang, isTranslation)).start();
	}
	
	private void startTranslateAll(ScreenActivity screen) {
		// Maps each text's code to its source index; for example, code 2 on text 4 sets
		// translateIndexes[3] = 1, and definition codes 6-10 leave -1.
		for (int i = 0; i < 5; i++) {
			int lookup = deck.getConfig().getLookupCodes()[i];
			translateIndexes[i] = lookup >= 1 && lookup <= 5 ? lookup - 1 : -1;
		}
		String errMessage = null;
		// Every translation pair is checked before any request is made; the first pair missing a
		// language stops with a message and no thread is started.
		for (int i = 0; i < 5; i++) {
			if (translateIndexes[i] == -1) { continue; }
			String sourceLang = deck.getConfig().getLanguages()[translateIndexes[i]];
			String targetLang = deck.getConfig().getLanguages()[i];
			if (sourceLang == null) {
				errMessage = "No source language defined.";
			} else if (targetLang == null) {
				errMessage = "No target language defined.";
			}
			if (errMessage != null) {
				app.showMessage(null, errMessage, 1, null);
				return;
			}
		}
		
		app.showProgress(screen, "Translating...", 0);
	    new Thread(new TranslateAllTask()).start();
	}
	
	/**
	 * Section 0 holds the picture sources and section 1 the max-size row. Each source either
	 * returns through onActivityResult or writes the image at once, always to side
	 * pendingSideIndex - 1.
	 */
	private void onPictureMenuSelected(TableRow row) {
		Dialog dialog = row.getTableDef().getDialog();
		int section = row.getSection();
		int position = row.getRowIndex();
		if (section == 0) {
			if (row.getAction().equals("Camera")) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String imgFilename = state.getDataPath() + "Temp/Camera.jpg";
				Uri photoUri;
				if (state.getApiLevel() >= Build.VERSION_CODES.N) {
					app.writeBytes(new byte[0], imgFilename);
		            File imgFile = new File(imgFilename);
		            photoUri = FileProvider.getUriForFile(this, app.packageName() + ".provider", imgFile);
				} else {
					photoUri = Uri.fromFile(new File(imgFilename));
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				// Request code 1 marks the camera and 2 the gallery; onActivityResult treats 1 as
				// camera and anything else as a picked URI.
				startActivityForResult(intent, 1);
			} else if (row.getAction().equals("Library")) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 2);
			} else if (row.getAction().equals("Clipboard")) {
				// The clipboard image is decoded at no more than the max size, then scaled only if
				// it is larger than fitSize allows.
				int maxImageSize = pictureMaxSize();
				Bitmap bitmap = app.decodeScaled(ClipboardImage.image, maxImageSize, maxImageSize);
				Point size = app.fitSize(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(maxImageSize, maxImageSize));
				Bitmap bitmap2 = bitmap;
				if (bitmap2.getWidth() > size.x || bitmap2.getHeight() > size.y) {
					bitmap2 = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
				}
				card.setImage(bitmap2, pendingSideIndex - 1);
				// Cleared after use so the next picture menu no longer offers "Clipboard".
				ClipboardImage.image = null;
				tableView.setTableDef(buildTableDef());
			} else if (row.getAction().equals("Online Search")) {
				int maxImageSize = pictureMaxSize();
				String searchWord = null;
				// The search index is one-based, and 0 means no text is used as the search word.
				if (card.getDeck().getConfig().getSearchIndex() != 0) {
					searchWord = card.getFieldValue(card.getDeck().getConfig().getSearchIndex() - 1);
				}
				boolean quickSearch = app.getPrefInt("WebImageQuickSearch") != 0;
				app.stashArgs(searchWord, quickSearch, maxImageSize, card, pendingSideIndex - 1);
				app.openActivity(this, ImageWebActivity2.class);
			}
			// Any source choice closes the popup; the size row below leaves it open so the user
			// can keep cycling.
			dialog.dismiss();
		} else {
			// cycle the maximum picture size
			int size = pictureMaxSize();
			int newSize;
			// Sizes cycle 800 → 1024 → 1600 → 2400 → 800, and any other stored value, such as 500,
			// restarts at 800. The choice is saved for pictureMaxSize and shown by reloading the
			// popup table, which was given id 1.
			if (size == 800) {
				newSize = 1024;
			} else if (size == 1024) {
				newSize = 1600;
			} else if (size == 1600) {
				newSize = 2400;
			} else {
				newSize = 800;
			}
			app.setPrefInt("PicSelectMaxSize", newSize);
			row.setLabel(app.localize("Max size") + ": " + newSize);
            ((TableListView)dialog.findViewById(1)).reloadRows();
		}
	}
	/**
	 * Remembers the side as one-based in pendingSideIndex and builds a popup: "Clipboard" appears
	 * only when an image is waiting, "Camera" only on devices with a camera, and the size row sits
	 * in its own section.
	 */
	private void showPictureMenu(int side) {
		pendingSideIndex = side + 1;
		boolean hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		TableDef tableDef = new TableDef();
		tableDef.addSection(null, null);
		if (ClipboardImage.image != null) { tableDef.addRow(0, 3, "Clipboard", null, "", null, false, true, null); }
		if (hasCamera) { tableDef.addRow(0, 3, "Camera", null, "", null, false, true, null); }
		tableDef.addRow(0, 3, "Library", null, "", null, false, true, null);
		tableDef.addRow(0, 3, "Online Search", null, "", null, false, true, null);
		tableDef.addSection("", null);
		tableDef.addRow(1, 3, app.localize("Max size") + ": " + pictureMaxSize(), null, null, null, false, true, null);
		TableListView popupTableView = new TableListView(this, tableDef, false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean isPicture) {
				onPictureMenuSelected(row);
			}
		});
		// The id lets onPictureMenuSelected find this table again through dialog.findViewById(1).
		popupTableView.setId(1);
		app.showPopup("Add Picture", popupTableView, true);
	}
	
	/**
	 * Registers the shared screen definitions used by this activity in the settings map. The
	 * "Statistics" key acts as a marker, so all of them are built once and reused; the Statistics
	 * layout keeps the spaced-repetition and basicMode settings that were in force at that first
	 * build.
	 */
	private void buildScreenDefs() {
        HashMap map = state.getSettingItems();
        if (map.containsKey("Statistics")) { return; }
        
        ScreenDef screenDefs;
        // Left with an empty section; onDetailRowClick fills it with "Statistics N" items when a
        // card has several statuses.
        screenDefs = new ScreenDef("Statistic Select", "Statistics", null, null, null);
        map.put(screenDefs.getKey(), screenDefs);
        screenDefs.addHeader(null, null);
        
        screenDefs = new ScreenDef("Statistics", null, null, "Help: Statistics", null);
        map.put(screenDefs.getKey(), screenDefs);
        screenDefs.addHeader(null, null);
        screenDefs.addItem(0, "Review Count", null, "Value 1 No Edit", null);
        screenDefs.addItem(0, "Correct Count", null, "Value 1 No Edit", null);
        if (!state.getPreferences().isSpacedRepetition()) {
        	screenDefs.addItem(0, "Last Reviewed", "Last Review", "Value 1 No Edit", null);
        }

        screenDefs.addHeader(!state.basicMode ? "Goal / Leitner" : "", null);
        screenDefs.addItem(1, "Streak", "Streak | Card Detail", "Value 1 No Edit", null);
        screenDefs.addItem(1, "Show Counter", "Rounds Until Shown", "Value 1 No Edit", null);

        if (state.getPreferences().isSpacedRepetition() && !state.basicMode) {
            screenDefs.addHeader("Spaced Repetition", null);
            screenDefs.addItem(2, "Current Interval", null, "Value 1 No Edit", null);
            screenDefs.addItem(2, "Last Reviewed", "Last Review", "Value 1 No Edit", null);
            screenDefs.addItem(2, "Due", "Due | Date", "Value 1 No Edit", null);
            screenDefs.addItem(2, "Due Now", null, "Button", null);
        }

        // Item keys here match the cases in getRowValue and onRowEdited, and onDetailRowClick
        // finds them by key with findItem.
        screenDefs = new ScreenDef("Card Detail Items", null, null, null, null);
        map.put(screenDefs.getKey(), screenDefs);
		screenDefs.addHeader(null, null);
		screenDefs.addItem(0, "Side 1", null, null, "Edit");
		screenDefs.addItem(0, "Side 2", null, null, "Edit");
		screenDefs.addItem(0, "Side 3", null, null, "Edit");
		screenDefs.addItem(0, "Side 4", null, null, "Edit");
		screenDefs.addItem(0, "Side 5", null, null, "Edit");
		screenDefs.addItem(0, "Side 6", null, null, "Edit");
		screenDefs.addItem(0, "Side 7", null, null, "Edit");
		screenDefs.addItem(0, "Side 8", null, null, "Edit");
		screenDefs.addItem(0, "Side 9", null, null, "Edit");
		screenDefs.addItem(0, "Status 1", "Status", null, "List");
		screenDefs.addItem(0, "Status 2", null, null, "List");
		screenDefs.addItem(0, "Status 3", null, null, "List");
		screenDefs.addItem(0, "Status 4", null, null, "List");
		screenDefs.addListItem(0, "Notes", null, null, "Edit", null, "Notes");
		screenDefs.addListItem(0, "Extra Info", null, null, "Edit", null, "Extra Info");
		screenDefs.addListItem(0, "Extra Info 2", null, null, "Edit", null, "Extra Info 2");
		screenDefs.addItem(0, "Answer 1", null, null, "Edit");
		screenDefs.addItem(0, "Answer 2", null, null, "Edit");
		screenDefs.addItem(0, "Answer 3", null, null, "Edit");
		screenDefs.addItem(0, "Answer 4", null, null, "Edit");
		
        // Left empty; updateTranslateItems rebuilds its rows each time the lookup screen is
        // opened.
        screenDefs = new ScreenDef("Translate / Define", null, "Help: Translate / Define", "Modal Done", null);
        map.put(screenDefs.getKey(), screenDefs);
        
        // Section 0 is filled by showLookupResult with one row per definition, and section 1 holds
        // the two include toggles.
        ScreenDef screenDefs2 = new ScreenDef("Definitions", null, "Cancel", "Modal Done", null);
        map.put(screenDefs2.getKey(), screenDefs2);
        screenDefs2.addHeader("Select Definitions", null);
        screenDefs2.addHeader("", "Definitions by WordNet. Princeton University.");
        screenDefs2.addItem(1, "Include Part of Speech", null, "Bool", null);
        screenDefs2.addItem(1, "Include Example Sentence", null, "Bool", null);
	}
	
	/**
	 * Splits on "<tag>", skips the part before the first tag and cuts each later part at "</tag>".
	 * "x<li>a</li><li>b</li>" gives ["a", "b"]. It returns null when the tag never appears or any
	 * part has no closing tag. Tags with attributes do not match.
	 */
	private ArrayList extractTags(String s, String tag) {
		if (s == null) { return null; }
		String[] tagStarts = s.split(String.format(Locale.US, "<%s>", tag));
		if (tagStarts.length == 1) { return null; }
		ArrayList tagStrs = new ArrayList();
		for (int i = 1; i < tagStarts.length; i++) {
			String working = tagStarts[i];
			int pos = working.indexOf(String.format(Locale.US, "</%s>", tag));
			if (pos == -1) { return null; }
			working = working.substring(0, pos);
			tagStrs.add(working);
		}
		return tagStrs;
	}
	
    /**
     * Expects "<a class=\"pos\"> POS ... (definition) <i>example</i>". 16 is the length of the
     * opening marker including its trailing space, and 5 the length of ") <i>". "<a class=\"pos\">
     * n. x (a fruit) <i>an apple</i>" gives "a fruit", "n." and "an apple". Any missing marker
     * returns null.
     */
    private DictionaryEntry parseDictionaryItem(String s) {
    	int pos = s.indexOf("<a class=\"pos\"> ");
    	if (pos == -1) { return null; }
    	s = s.substring(pos + 16);
    	pos = s.indexOf(" ");
    	if (pos == -1) { return null; }
    	String speechPart = s.substring(0, pos);
    	s = s.substring(pos);
    	pos = s.indexOf("(");
    	if (pos == -1) { return null; }
    	s = s.substring(pos + 1);
    	// The definition ends at the first ") <i>", so parentheses inside the definition text stay
    	// in it.
    	pos = s.indexOf(") <i>");
    	if (pos == -1) { return null; }
    	String definStr = s.substring(0, pos);
    	s = s.substring(pos + 5);
    	pos = s.indexOf("</i>");
    	if (pos == -1) { return null; }
    	String exampleStr = s.substring(0, pos);
    	return new DictionaryEntry(definStr, speechPart, exampleStr);
    }
    
	/**
	 * Result 2, from the title bar or the resume sequence, sets the session count to 4 and closes
	 * the card; other results do nothing here.
	 */
	private void onEditorResult(int result) {
		if (result == 2) {
    		state.setSessionCount(4);
			this.finish();
		}
	}

	/**
	 * Hides the progress display first, then either shows the error or saves everything, marks the
	 * deck modified and reports the count, even when it is 0.
	 */
	private void onTranslateDone(String errMessage) {
		app.hideLoading();
		if (errMessage != null) {
    		app.showMessage(null, errMessage, 1, null);
    		return;
		}
		state.saveAll();
		deck.modified = true;
		app.showMessage(null, String.format(Locale.US, "%s\n%s: %d", app.localize("Done."), app.localize("Translated"), translatedCount), 1, null);
	}

	/**
	 * Rebuilds the "Translate / Define" screen: five lookup-code rows, then language rows only for
	 * texts in a translation as target or source, and a Translate All button. For example, code 1
	 * on text 3 adds language rows for texts 1 and 3.
	 */
	private void updateTranslateItems() {
        ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Translate / Define");
        screenDef.clear();
        boolean[] lookups = new boolean[5];
        // Java already zero-fills these arrays; the loops only make the starting state explicit.
        for (int i = 0; i < 5; i++) { lookups[i] = false; }
        boolean[] languages = new boolean[5];
        for (int i = 0; i < 5; i++) { languages[i] = false; }
        boolean hasTranslate = false;
        for (int i = 0; i < 5; i++) {
        	int lookup = deck.getConfig().getLookupCodes()[i];
        	if (lookup >= 1 && lookup <= 5) {
        		lookups[i] = true;
        		languages[i] = true;
        		lookups[lookup - 1] = true;
        		hasTranslate = true;
        	}
        }
        screenDef.addHeader(null, String.format(Locale.US, "%s\n%s\n%s", app.localize("Translations require languages set below."), app.localize("Definitions are English only."), app.localize("Lookup performed in text edit screen or below.")));
        // Rows are added under the header just created, and each row's tag is its text index,
        // which getRowValue and onRowEdited read.
        int lastItemIndex = screenDef.getItems().size() - 1;
        for (int i = 0; i < 5; i++) {
	        screenDef.addRow(lastItemIndex, "Lookup Code", "Text " + (i + 1), "Value 1", "List", 0, null, null, null, false, 0, i);
        }
        if (hasTranslate) {
	        screenDef.addHeader("Language", null);
			int lastItemIndex2 = screenDef.getItems().size() - 1;
	        for (int i = 0; i < 5; i++) {
	        	if (lookups[i]) {
		            screenDef.addRow(lastItemIndex2, "Language", "Text " + (i + 1), "Value 1", "List", 0, null, null, null, false, 0, i);
	        	}
	        }
	        boolean hasMissingText = false;
			// Looks for any card in the parent deck with an empty translation target, stopping at
			// the first card that has one.
			for (CardItem item : (ArrayList<CardItem>)parentDeck.getCards()) {
				for (int i = 0; i < 5; i++) {
					if (languages[i] && item.getFieldValue(i) == null) {
						hasMissingText = true;
					}
				}
				if (hasMissingText) { break; }
			}
			boolean translateAllDimmed = true;
			// TranslateAllTask works on the card's own deck, so the button is enabled only when
			// that deck is the parent deck and some target is still empty.
			if (card.getDeck() == parentDeck && hasMissingText) {
				translateAllDimmed = false;
			}
			screenDef.addHeader("", null);
			screenDef.addRow(screenDef.getItems().size() - 1, "Translate All", "Translate All Missing Text", "Button", null, 0, null, null, null, translateAllDimmed, 0, null);
        }
	}
	
	/**
	 * Works out how many side, category and status rows to show, then adds one section per rowKeys
	 * entry in order. Side count: 5 if side 4 or 5 has text, media or a raw field, 4 if side 3
	 * does, else 3. It is then raised to baseImageSize, so a card with only side 1 and a base of 3
	 * shows 3 sides.
	 */
	private TableDef buildTableDef() {
		TableDef tableDef = new TableDef();
		tableDef.setCompact(false);
		int numSides;
		if (card.getFieldValue(4) != null || card.getMediaName(4) != null || card.getRawField(4) != null
				|| card.getFieldValue(3) != null || card.getMediaName(3) != null || card.getRawField(3) != null) {
			numSides = 5;
		} else if (card.getFieldValue(2) != null || card.getMediaName(2) != null || card.getRawField(2) != null) {
			numSides = 4;
		} else {
			numSides = 3;
		}
		if (numSides < baseImageSize) {
			numSides = baseImageSize;
		}
		// A locked card drops its last side row when that side is empty; only one step is removed.
		if (locked && numSides <= 5) {
			if (card.getFieldValue(numSides - 1) == null && card.getMediaName(numSides - 1) == null && card.getRawField(numSides - 1) == null) {
				numSides--;
			}
		}
		int numCategories;
		// Shows one slot past the highest filled category, up to 4, then raises that to the
		// highest slot any deck card uses. A card with slot 0 filled gives 2; if the deck has
		// cards in slot 2, it becomes 3.
		if (card.hasEntries(3) || card.hasEntries(2)) { 
			numCategories = 4;
		} else if (card.hasEntries(1)) {
			numCategories = 3;
		} else if (card.hasEntries(0)) {
			numCategories = 2;
		} else {
			numCategories = 1;
		}
		int editCategory = 0;
		if (deck.getCardsAt(3).size() != 0) {
			editCategory = 4;
		} else if (deck.getCardsAt(2).size() != 0) {
			editCategory = 3;
		} else if (deck.getCardsAt(1).size() != 0) {
			editCategory = 2;
		} else if (deck.getCardsAt(0).size() != 0) {
			editCategory = 1;
		}
		if (numCategories < editCategory) {
			numCategories = editCategory;
		}
		// When locked, a trailing empty category row is removed, once.
		if (locked && !card.hasEntries(numCategories - 1)) {
			numCategories--;
		}
		// One row per status slot up to the highest slot with a nonzero difficulty: a value in
		// slot 2 gives 3 rows. basicMode always shows one.
		int numStatuses = 1;
		if (card.getDifficulty(3) != 0.0) {
			numStatuses = 4;
		} else if (card.getDifficulty(2) != 0.0) {
			numStatuses = 3;
		} else if (card.getDifficulty(1) != 0.0) {
			numStatuses = 2;
		} else {
			numStatuses = 1;
		}
		if (state.basicMode) {
			numStatuses = 1;
		}
		for (String rowKey : (ArrayList<String>)rowKeys) {
			if (rowKey == "Name") {
				tableDef.addSection(null, null);
				tableDef.addRow(tableDef.getRows().size() - 1, 7, "Source Deck", deck.getName(), "", null, false, false, null);
			} else if (rowKey == "Text") {
				// Shows sides up to the highest filled of sides 6-9, else numSides. With
				// applyToAllDecks2 set, more than five is cut to 5 or 4 depending on the package
				// name, and one package is cut to 3.
				int maxSideNum = 8;
				if (card.getFieldValue(8) != null) {
					maxSideNum = 9;
				} else if (card.getFieldValue(7) != null) {
					maxSideNum = 8;
				} else if (card.getFieldValue(6) != null) {
					maxSideNum = 7;
				} else if (card.getFieldValue(5) != null) {
					maxSideNum = 6;
				} else {
					maxSideNum = numSides;
				}
				if (state.applyToAllDecks2 && maxSideNum > 5) {
					if (app.packageName().contains("idiom")) {
						maxSideNum = 5;
					} else {
						maxSideNum = 4;
					}
				}
				if (state.applyToAllDecks2 && app.packageName().contains("advvocab") && maxSideNum > 3) {
					maxSideNum = 3;
				}
				String sideRangeName = String.format(Locale.US, "%s 1-%d", app.localize("Text"), maxSideNum);
				if (state.basicMode) {
					sideRangeName = "MSA, Variation, English";
				}
				// Later assignments win, so a protected deck's label replaces the read-only blank,
				// which replaces the range label.
				if (deck.readOnly) {
					sideRangeName = "";
				}
				if (deck.isProtected()) {
					sideRangeName = app.localize("This deck is protected");
				}
				tableDef.addSection(sideRangeName, null);
				for (int side = 0; side < maxSideNum; side++) {
					String sideName = null;
					if (state.basicMode && side < 2 && !app.getDeckName(card.getDeck().getLanguageIndex()).equals("Intro")) {
						sideName = "Arabic";
					}
					String sideText = card.getFieldText(side);
					// The side matching the deck's one-based review side shows the card's cached
					// tag instead of its text, except for cloud decks.
					if (card.getDeck().getConfig().getReviewSide() == side + 1 && !deck.cloudDeck) {
						sideText = card.getCachedTag();
					}
					if (deck.cloudDeck) {
						if (side == 1) {
							sideText = VocabHelper.convertToToneMarks(sideText);
						} else if (side == 4) {
							sideText = VocabHelper.convertToToneMarks(sideText);
						}
					}
		        	// Side rows can be edited and clicked only when the card is not locked.
		        	tableDef.addRow(tableDef.getRows().size() - 1, 1, sideText, null, null, null, !locked, !locked, sideName);
		        }
		        if (card.getDeck().getConfig().getFeedbackUrl() != null) {
			        tableDef.addRow(-1, 3, "Send Feedback", null, "", null, false, true, null);
		        }
			} else if (rowKey == "Category") {
				tableDef.addSection("", null);
	        	for (int category = 0; category < numCategories; category++) {
		        	tableDef.addRow(tableDef.getRows().size() - 1, 7, String.format(Locale.US, "Category %d", category + 1), this.card.joinEntries(category).replace(";", ","), "", null, !locked, !locked, null);
		        }
			} else if (rowKey == "Status") {
				tableDef.addSection("", null);
		        if (!parentDeck.getConfig().usesCardStatus()) {
		        	for (int status = 0; status < numStatuses; status++) {
		        		String statusName;
		        		if (numStatuses == 1) {
		        			statusName = app.localize("Status");
		        		} else {
		        			String activeTag = "";
		        			// "* " marks the slot the parent deck currently reviews, only when it
		        			// is not showing all statuses and is not paused.
		        			if (!parentDeck.getConfig().isShowAll() && !parentDeck.isPaused() && parentDeck.getConfig().getStatusIndex() == status) { activeTag = "* "; }
		        			statusName = String.format(Locale.US, "%s%s %d", activeTag, app.localize("Status"), status + 1);
		        		}
		        		ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Card Detail Items");
		        		MenuItem menuItem = screenDefs.findItem(String.format(Locale.US, "Status %d", status + 1));
		        		// Row data "Status N" lets onDetailRowClick find the matching "Card Detail
		        		// Items" entry.
		        		tableDef.addRow(tableDef.getRows().size() - 1, 7, statusName, getRowValue(menuItem), null, "", true, true, "Status " + (status + 1));
		        	}
		        	tableDef.addRow(tableDef.getRows().size() - 1, 0, "Statistics", null, "", null, true, true, "Statistics");
		        	tableDef.addCheckRow(tableDef.getRows().size() - 1, 13, "Flag", "", card.isNewCard(), "Flag");
				} else {
		        	// Decks that use card status show Known and Flag checks instead of the status
		        	// and statistics rows.
		        	tableDef.addCheckRow(tableDef.getRows().size() - 1, 13, "Known", "", card.hasMedia(0), "Known");
		        	tableDef.addCheckRow(tableDef.getRows().size() - 1, 13, "Flag", "", card.isNewCard(), "Flag");
		        }
			} else if (rowKey == "Picture") {
				tableDef.addSection("", null);
	        	for (int side = 0; side < numSides; side++) {
	        		// Thumbnails load at 100 dp. A 23x30 bitmap gets the missing-sound icon and a
	        		// 48-pixel-high one the video icon; anything else is scaled to fit 140x140 and
	        		// shown.
	        		Bitmap image = this.card.loadImage(side, app.dpToPx(100), app.dpToPx(100));
		        	if (image == null) {
		        		tableDef.addRow(tableDef.getRows().size() - 1, 7, deck.pictureName(side), null, "", null, !locked, !locked, null);
		        	} else if (image.getWidth() == 23 && image.getHeight() == 30) {
		        		tableDef.addIconRow(tableDef.getRows().size() - 1, 9, deck.pictureName(side), null, "", null, R.drawable.general_sound_missing, !locked, false, false, true, false, false, null);
		        	} else if (image.getHeight() == 48) {
		        		tableDef.addIconRow(tableDef.getRows().size() - 1, 9, deck.pictureName(side), null, "", null, R.drawable.general_video_icon, !locked, false, false, true, false, false, null);
		        	} else {
		        		Point size = app.fitSize(new Point(image.getWidth(), image.getHeight()), new Point(140, 140));
		    			Bitmap bitmap = Bitmap.createScaledBitmap(image, size.x, size.y, false);
		        		tableDef.addRow(tableDef.getRows().size() - 1, 10, deck.pictureName(side), null, "", null, !locked, !locked, bitmap);
		        	}
		        }
			} else if (rowKey == "Sound") {
				tableDef.addSection("", null);
	        	for (int side = 0; side < numSides; side++) {
	        		String path = card.resolveMediaPath(side, false);
	        		// A side with no media path gets a plain row; otherwise the icon shows whether
	        		// the file exists on disk.
	        		boolean pathExists = path != null && app.fileExists(path);
	        		if (path == null) {
		        		tableDef.addRow(tableDef.getRows().size() - 1, 7, deck.soundName(side), null, "", null, !locked, !locked, null);
	        		} else {
		        		tableDef.addIconRow(tableDef.getRows().size() - 1, 9, deck.soundName(side), null, "", null, pathExists ? R.drawable.general_sound : R.drawable.general_sound_missing, !locked, false, false, true, false, false, null);
	        		}
		        }
		        // one "Download TTS" row if any text-to-speech side is set; dimmed when nothing is missing
		        for (int side = 0; side < 5; side++) {
		        	// Sound index values 1-98 mark a side as using speech. The first such side
		        	// adds the single row and the loop breaks, so the outer index only detects
		        	// whether any side qualifies.
		        	int soundNum = deck.getConfig().getSoundIndexes()[side];
		        	if (soundNum <= 0 || soundNum >= 99) { continue; }
		        	String dataPath = card.getDeck().getPrefix(false);
		        	boolean anyMissing = false;
		        	for (int i = 0; i < 5; i++) {
		        		int num = deck.getConfig().getSoundIndexes()[i];
		        		String soundPath = card.getRawField(i);
		        		boolean hasTts = false;
		        		if (num > 0 && num < 99) { hasTts = true; }
		        		boolean isTtsFile = soundPath != null && soundPath.startsWith("tts_");
		        		boolean hasSound = isTtsFile && app.fileExists(dataPath + soundPath);
		        		if (hasTts) {
		        			// A speech side counts as missing when it has text and either no sound
		        			// field or a "tts_" file that is not on disk; for example, side 2 with
		        			// text and no sound enables the row.
		        			if ((soundPath == null || (isTtsFile && !hasSound)) && card.getFieldValue(i) != null) {
		        				anyMissing = true;
		        			}
		        		}
		        	}
		        	TableRow row = tableDef.addRow(tableDef.getRows().size() - 1, 3, "Download TTS", null, "Download TTS | Command", null, false, true, null);
		        	if (!anyMissing) {
		        		row.setDisabled(true);
		        	}
		        	break;
		        }
			} else if (rowKey == "Notes") {
				tableDef.addSection("", null);
	        	// The Notes row stays editable even on locked cards.
	        	tableDef.addRow(tableDef.getRows().size() - 1, 7, "Notes", this.card.getNote(), "", null, true, true, "Notes");
	        	for (String extraKey : (ArrayList<String>)extraKeys) {
		        	if (extraKey == "ExtraInfo1") {
			        	tableDef.addRow(tableDef.getRows().size() - 1, 7, "Extra Info", this.card.getQuestionText(), "", null, !locked, !locked, "Extra Info");
		        	} else if (extraKey == "ExtraInfo2") {
			        	// Shown for reading only; the row is neither editable nor clickable.
			        	tableDef.addRow(tableDef.getRows().size() - 1, 7, state.getPreferences().getExtraLabel(), this.card.getAnswerText(), "", null, false, false, "Extra Info 2");
		        	} else if (extraKey == "ID") {
			        	tableDef.addRow(tableDef.getRows().size() - 1, 7, "ID", "" + this.card.getCardId(), "", null, false, false, null);
		        	} else if (extraKey == "SendFeedback") {
		                tableDef.addRow(-1, 3, "Send Feedback", null, "", null, true, true, null);
		        	}
		        }
			} else if (rowKey == "Multiple Choice Wrong Answers") {
				tableDef.addSection(app.localize("Multiple Choice Wrong Answers"), null);
				for (int i = 0; i < 4; i++) {
		        	// Four rows for wrong answers, read with getFieldRaw 0-3; their "Answer N"
		        	// labels match the keys onDetailRowClick looks up.
		        	tableDef.addRow(tableDef.getRows().size() - 1, 7, String.format(Locale.US, "Answer %d", i + 1), card.getFieldRaw(i), "", null, true, true, null);
		        }
			} else if (rowKey == "Lookup") {
				tableDef.addSection("", " ");
                tableDef.addRow(tableDef.getRows().size() - 1, 3, "Translate / Define", null, "", null, false, true, null);
			} else if (rowKey == "Quick List") {
				// The check starts on when the card is already in the deck's word list.
				boolean isChecked = deck.wordList().contains(card);
				tableDef.addSection("", null);
		        tableDef.addCheckRow(tableDef.getRows().size() - 1, 13, "Quick List", "", isChecked, null);
			} else if (rowKey == "Delete Card") {
				tableDef.addSection("", " ");
                tableDef.addRow(-1, 3, "Delete Card", null, "", null, false, true, null);
			}
		}
		return tableDef;
	}
	
	/**
	 * Uses the saved size if it lies within 200-2400, else 800 on low-end devices and 1024
	 * elsewhere.
	 */
	private int pictureMaxSize() {
		int size = app.getPrefInt("PicSelectMaxSize");
		if (size < 200 || size > 2400) {
			size = app.isLowEndDevice() ? 800 : 1024;
		}
		return size;
	}

	private ArrayList languageCodes() {
		if (languageCodes == null) {
			// Parallel to languageNames(): "" pairs with "None", and both lists must keep the same
			// order and length.
			languageCodes = app.listOf("", "en", "ar", "ca", "zh-CN", "zh-TW", "cs", "da", "nl", "tl", "fi", "fr", "de", "el", "iw", "hu", "id", "it", "ja", "ko", "la", "no", "pl", "pt", "ru", "es", "sv", "th", "tr", "uk", "vi", "yi");
		}
		return languageCodes;
	}

	/**
	 * Returns null for an unknown name; "None" maps to the empty code, not null.
	 */
	private String languageCodeForName(String name) {
		if (name == null) { return null; }
		int index = languageNames().indexOf(name);
		if (index == -1) { return null; }
		return (String)languageCodes().get(index);
	}

	private ArrayList languageNames() {
		if (languageNames == null) {
			languageNames = app.listOf("None", "English", "Arabic", "Catalan", "Chinese, Simplified", "Chinese, Traditional", "Czech", "Danish", "Dutch", "Filipino", "Finnish", "French", "German", "Greek", "Hebrew", "Hungarian", "Indonesian", "Italian", "Japanese", "Korean", "Latin", "Norwegian", "Polish", "Portuguese", "Russian", "Spanish", "Swedish", "Thai", "Turkish", "Ukrainian", "Vietnamese", "Yiddish");
		}
		return languageNames;
	}
	
	private String languageNameForCode(String code) {
		// A null code shows "None", and a code not in the list shows "Unknown".
		if (code == null) { return "None"; }
		int index = languageCodes().indexOf(code);
		if (index == -1) { return "Unknown"; }
		return (String)languageNames().get(index);
	}

	/**
	 * Maps the tapped section to its rowKeys entry; position is the row index inside that section,
	 * so for side and picture rows it is the zero-based side.
	 */
	private void onDetailRowClick(TableRow row) {
		int section = row.getSection();
		int position = row.getRowIndex();
		String rowKey = (String)rowKeys.get(section);
		if (rowKey == "Text") { 
			if (row.getAction() != null && row.getAction().equals("Send Feedback")) {
	    		app.openActivityWithData(this, FeedbackActivity.class, "Top", card, null);
	    		return;
			}
			// Set before opening the editor so a lookup started there knows which side to fill.
			pendingSideIndex = position + 1;
			ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Card Detail Items");
			MenuItem sideRow = screenDefs.findItem(String.format(Locale.US, "Side %d", pendingSideIndex));
			String summary = sideSummary(position);
			// With a lookup configured, the side item becomes a button labelled with the summary,
			// and onRowAction handles it as a "Side " key.
			sideRow.setSubType(summary == null ? null : "Button");
			sideRow.setExtra(summary);
			app.stashArgs(sideRow, 0, null, null, cardListener);
			app.openActivity(this, ScreenActivity.class);
		} else if (rowKey == "Category") {
			app.stashArgs(1, null, card, position + 1);
			app.openActivity(this, CategoryActivity.class);
		} else if (rowKey == "Status") {
			// Status rows carry their key as data: "Status N", "Statistics", "Flag" or "Known".
			String explicitKey = (String)row.getData();
			if (explicitKey.startsWith("Status ")) {
				ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Card Detail Items");
				MenuItem menuItem = screenDefs.findItem(explicitKey); 
				app.stashArgs(menuItem, 0, null, null, cardListener);
				app.openActivity(this, ScreenActivity.class);
			} else if (explicitKey.equals("Statistics")) {
				// Same slot count as buildTableDef but without the basicMode limit. One slot opens
				// Statistics directly for slot 0; more slots open a list of "Statistics N" items
				// handled by onRowAction.
				int numStatuses;
				if (card.getDifficulty(3) != 0.0) {
					numStatuses = 4;
				} else if (card.getDifficulty(2) != 0.0) {
					numStatuses = 3;
				} else if (card.getDifficulty(1) != 0.0) {
					numStatuses = 2;
				} else {
					numStatuses = 1;
				}
				ScreenDef screenDef = (ScreenDef)state.getSettingItems().get(numStatuses == 1 ? "Statistics" : "Statistic Select");
				if (numStatuses == 1) {
					statsIndex = 0;
					screenDef.setTitle(row.getAction());
		        	boolean isDimmed = false;
		        	// "Due Now" is disabled only for deck kind 3 when the slot has an interval, a
		        	// last-review value and a due value; otherwise it stays enabled.
		        	if (parentDeck.getConfig().getDeckKind() == 3 && card.getDueDays(statsIndex) != 0) {
		        		if (card.getDifficulty(statsIndex) != 0.0) {
		        			isDimmed = true;
		        		}
		        	}
		        	if (isDimmed) {
		        		isDimmed = card.getStability(statsIndex) != 0.0;
		        	}
		        	if (screenDef.findItem("Due Now") != null) {
		        		screenDef.findItem("Due Now").setEnabled(!isDimmed);
		        	}
				} else {
			        screenDef.clearSection(0);
			        for (int i = 0; i < numStatuses; i++) {
			            screenDef.addItem(0, "Statistics " + (i + 1), app.localize("Statistics") + " " + (i + 1), "Button L w Arrow", null);
			        }
				}
				app.stashArgs(screenDef, cardListener);
				app.openActivity(this, ScreenActivity.class);
			} else if (explicitKey.equals("Flag")) {
				card.setFieldMarked(row.isChecked());
			} else if (explicitKey.equals("Known")) {
				card.setFieldFlag(row.isChecked(), 0);
			}
		} else if (rowKey == "Picture") {
			// An existing picture opens its viewer; a deck with a media mode refuses new pictures;
			// otherwise the source menu opens.
			if (card.getMediaName(position) != null) {
				app.stashArgs(card, position);
				app.openActivity(this, CardPictureActivity.class);
			} else if (deck.getMediaMode() != 0) {
	    		app.showMessage(null, "You can't set pictures for decks that use the \"Media Deck\" setting.", 1, null);
			} else {
				showPictureMenu(position);
			}
		} else if (rowKey == "Sound") {
			// The Download TTS row runs TtsDownloadTask with the busy display; any other row opens
			// the sound screen for that side.
			if (row.getAction().equals("Download TTS")) {
				app.showBusy(this);
				state.loading = true;
			    new Thread(new TtsDownloadTask()).start();
			} else {
				app.stashArgs(card, position);
				app.openActivity(this, CardSoundActivity.class);
			}
		} else if (rowKey == "Notes") {
			if (row.getAction().equals("Send Feedback")) {
				// The feedback screen reads the card from shared state, and the comment is reset
				// so an earlier one is not reused.
				state.feedbackCard = card;
				state.feedbackComment = null;
				ScreenDef feedbackScreen = (ScreenDef)state.getSettingItems().get("Send Feedback");
				app.stashArgs(feedbackScreen, state.getSettingsGroup());
				app.openActivity(this, ScreenActivity.class);
			} else {
				ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Card Detail Items");
				MenuItem explicitKey = screenDefs.findItem((String)row.getData());
				app.stashArgs(explicitKey, 0, null, null, cardListener);
				app.openActivity(this, ScreenActivity.class);
			}
		} else if (rowKey == "Multiple Choice Wrong Answers") {
			ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Card Detail Items");
			MenuItem explicitKey = screenDefs.findItem(String.format(Locale.US, "Answer %d", position + 1));
			app.stashArgs(explicitKey, 0, null, null, cardListener);
			app.openActivity(this, ScreenActivity.class);
		} else if (rowKey == "Lookup") {
			updateTranslateItems();
	        ScreenDef explicitKey = (ScreenDef)state.getSettingItems().get("Translate / Define");
	        app.stashArgs(explicitKey, cardListener);
			app.openActivity(this, ScreenActivity.class);
		} else if (rowKey == "Quick List") {
	        // The check adds or removes the card, and the list is saved at once, so its dirty flag
	        // is cleared. WordListState.changed is set only on an add.
	        if (row.isChecked()) {
	        	deck.wordList().add(card);
	        } else {
	        	deck.wordList().remove(card);
	        }
        	deck.wordList().save();
        	deck.wordList().dirty = false;
        	if (row.isChecked()) {
            	WordListState.changed = true;
        	}
		} else if (rowKey == "Delete Card") {
            ConfirmListener confirmListener = new ConfirmListener() {
				@Override
				public void onConfirm(String key, String extra, int item) {
					// Item 1 is the confirm choice; the card is removed inside a begin/end update
					// pair and the screen closes.
					if (item == 1) {
						deck.beginUpdate();
						deck.removeCard(card, false);
						deck.endUpdate(false, false);
						deck.modified = true;
						CardActivity.this.finish();
					}
				}
            };
			app.showMessage(null, "Delete Card?", 2, confirmListener);
		}
	}
	
	/**
	 * Choice lists for the editor. Status rows offer four states for deck kind 3 and two
	 * otherwise. Lookup codes leave out the row's own text, so text 2 gets None plus Translate and
	 * Define for texts 1, 3, 4 and 5, nine choices in all.
	 */
	public ArrayList getRowChoices(MenuItem row) {
		String rowKey = row.getKey();
		if (rowKey.startsWith("Status ")) {
        	if (parentDeck.getConfig().getDeckKind() != 3) {
        		return (ArrayList)app.listOf("Active", "Exclude");
        	}
        	return (ArrayList)app.listOf("Pending", "New", "Active", "Exclude");
		} else if (rowKey.equals("Lookup Code")) {
			int textIndex = (Integer)row.getTag();
			ArrayList items = new ArrayList();
			items.add("None");
			for (int i = 0; i < 5; i++) {
				if (i == textIndex) { continue; }
				items.add("Translate Text " + (i + 1));
			}
			for (int i = 0; i < 5; i++) {
				if (i == textIndex) { continue; }
				items.add("Define Text " + (i + 1));
			}
			return items;
		} else if (rowKey.equals("Language")) {
			return languageNames();
		}
		return null;
	}
	
	/**
	 * Current value shown for each row key, read from the card. Side N reads field N-1, Answer N
	 * reads raw field N-1, and statistics rows use statsIndex.
	 */
	public String getRowValue(MenuItem row) {
		String rowKey = row.getKey();
		if (rowKey.equals("Side 1")) {
			return card.getFieldValue(0);
		} else if (rowKey.equals("Side 2")) {
			return card.getFieldValue(1);
		} else if (rowKey.equals("Side 3")) {
			return card.getFieldValue(2);
		} else if (rowKey.equals("Side 4")) {
			return card.getFieldValue(3);
		} else if (rowKey.equals("Side 5")) {
			return card.getFieldValue(4);
		} else if (rowKey.equals("Side 6")) {
			return card.getFieldValue(5);
		} else if (rowKey.equals("Side 7")) {
			return card.getFieldValue(6);
		} else if (rowKey.equals("Side 8")) {
			return card.getFieldValue(7);
		} else if (rowKey.equals("Side 9")) {
			return card.getFieldValue(8);
		} else if (rowKey.equals("Notes")) {
			return card.getNote();
		} else if (rowKey.equals("Extra Info")) {
			return card.getQuestionText();
		} else if (rowKey.equals("Extra Info 2")) {
			return card.getAnswerText();
		} else if (rowKey.equals("Answer 1")) {
			return card.getFieldRaw(0);
		} else if (rowKey.equals("Answer 2")) {
			return card.getFieldRaw(1);
		} else if (rowKey.equals("Answer 3")) {
			return card.getFieldRaw(2);
		} else if (rowKey.equals("Answer 4")) {
			return card.getFieldRaw(3);
		} else if (rowKey.startsWith("Status ")) {
			// The slot comes from the key's last digit. An excluded slot shows "Exclude" first;
			// for deck kind 3 an interval of 0 shows "Pending", 1 "New", and anything else
			// "Active".
			int status = app.parseIntSafe(rowKey.substring(rowKey.length() - 1)) - 1;
	    	if (parentDeck.getConfig().getDeckKind() != 3) {
	    		return card.hasMedia(status) ? "Exclude" : "Active";
		    } else {
		    	return card.hasMedia(status) ? "Exclude" : card.getIntervalOf(status) == 0 ? "Pending" : card.getIntervalOf(status) == 1 ? "New" : "Active";
		    }
		} else if (rowKey.equals("Review Count")) {
			return String.format(Locale.US, "%d", card.getMediaCount(statsIndex));
		} else if (rowKey.equals("Correct Count")) {
			// Rounded percentage: 2 correct of 3 gives 66.67 + 0.5, truncated to 67. Zero reviews
			// shows 0% without dividing.
			return String.format(Locale.US, "%d (%d%%)", card.getCorrectCount(statsIndex), card.getMediaCount(statsIndex) == 0 ? 0 : (int)(((float)card.getCorrectCount(statsIndex) / (float)card.getMediaCount(statsIndex)) * 100.0 + 0.5));
		} else if (rowKey.equals("Streak")) {
			return String.format(Locale.US, "%d", card.getDupCount(statsIndex));
		} else if (rowKey.equals("Show Counter")) {
			// Rank -2 is shown as 1 and -1 as 0; other ranks show as stored.
			return String.format(Locale.US, "%d", card.getFieldRank(statsIndex) == -2 ? 1 : card.getFieldRank(statsIndex) == -1 ? 0 : card.getFieldRank(statsIndex));
		} else if (rowKey.equals("Current Interval")) {
			return card.getDueDays(statsIndex) == 0 ? "" : CardItem.formatHours(card.getDueDays(statsIndex), false);
		} else if (rowKey.equals("Last Reviewed")) {
			return card.getDifficulty(statsIndex) == 0.0 ? "" : app.formatDate(card.getDifficulty(statsIndex), 0);
		} else if (rowKey.equals("Due")) {
			// The due date is blank unless the slot has both an interval and a last-review value.
			return card.getDueDays(statsIndex) == 0 || card.getDifficulty(statsIndex) == 0.0 ? "" : app.formatDate(card.getStability(statsIndex), 0);
		} else if (rowKey.equals("Lookup Code")) {
			int textIndex = (Integer)row.getTag();
			return lookupLabel(deck.getConfig().getLookupCodes()[textIndex]);
		} else if (rowKey.equals("Language")) {
			int textIndex = (Integer)row.getTag();
			return languageNameForCode(deck.getConfig().getLanguages()[textIndex]);
		} else if (rowKey.equals("Lookup Text in Edit")) {
			int textIndex = (Integer)row.getTag();
			// Reading this value also sets pendingSideIndex, which the lookup started from this
			// row relies on.
			pendingSideIndex = textIndex + 1;
			return sideSummary(textIndex);
		} else if (rowKey.equals("Definition")) {
			int index = (Integer)row.getTag();
			// Rows can outnumber the current definitions, so out-of-range indexes show "NO".
			if (definitions.size() > index) {
				DictionaryEntry definition = (DictionaryEntry)definitions.get(index);
				return definition.selected ? "YES" : "NO";
			}
			return "NO";
		} else if (rowKey.equals("Include Part of Speech")) {
			return includePartOfSpeech ? "YES" : "NO";
		} else if (rowKey.equals("Include Example Sentence")) {
			return includeExampleSentence ? "YES" : "NO";
		}
		return null;
	}
	
	/**
	 * Button actions from ScreenActivity. "Statistics N" opens that slot's statistics, "Due Now"
	 * writes now into the slot, "Side N" starts a lookup, "Translate All" starts bulk translation,
	 * and "Define Modal Done" builds text from the chosen definitions.
	 */
	public void onRowAction(MenuItem row, ScreenActivity screen) {
		String rowKey = row.getKey();
		if (rowKey.startsWith("Statistics ")) {
	        ScreenDef screenDef = (ScreenDef)state.getSettingItems().get("Statistics");
	        // "Statistics 2" selects slot 1; the "Due Now" state is then worked out with the same
	        // rule as onDetailRowClick.
	        statsIndex = app.parseIntSafe(rowKey.substring(rowKey.length() - 1)) - 1;
	        screenDef.setTitle(row.getText());
	        boolean isDimmed = false;
	        if (parentDeck.getConfig().getDeckKind() == 3 && card.getDueDays(statsIndex) != 0) {
	        	if (card.getDifficulty(statsIndex) != 0.0) {
	        		isDimmed = true;
	        	}
	        }
	        if (isDimmed) {
	        	isDimmed = card.getStability(statsIndex) != 0.0;
	        }
	        if (screenDef.findItem("Due Now") != null) {
	        	screenDef.findItem("Due Now").setEnabled(!isDimmed);
	        }
			app.stashArgs(screenDef, cardListener);
			app.openActivity(screen, ScreenActivity.class);
		} else if (rowKey.equals("Due Now")) {
			// Writes app.now() into the slot's difficulty value, which getRowValue shows as the
			// last review, then redraws the open screen.
			card.setDifficulty(app.now(), statsIndex);
			screen.refresh();
		} else if (rowKey.startsWith("Side ")) {
			startSideLookup(screen);
		} else if (rowKey.equals("Translate All")) {
			startTranslateAll(screen);
		} else if (rowKey.equals("Define Modal Done")) {
        	// Selected definitions are joined with a blank line; the part of speech follows after
        	// a space and the example is wrapped in a gray color tag. Two chosen "a fruit" and "a
        	// tree" give "a fruit\n\na tree".
        	String definitionSummary = "";
            for (DictionaryEntry item : (ArrayList<DictionaryEntry>)definitions) {
            	if (!item.selected) { continue; }
            	String summary = item.definition;
    			if (includePartOfSpeech) {
            		if (item.partOfSpeech != null && item.partOfSpeech.length() != 0) {
            			summary += " " + item.partOfSpeech;
    				}
    			}
    			if (includeExampleSentence) {
        			if (item.example != null && item.example.length() != 0) {
        				summary = String.format(Locale.US, "%s <color gray>%s</color>", summary, item.example);
        			}
    			}
            	definitionSummary = String.format(Locale.US, "%s%s%s", definitionSummary, definitionSummary.length() == 0 ? "" : "\n\n", summary);
            }
            // the text goes to the edit screen the lookup was started from
            this.screen.appendText(definitionSummary, false);
		}
	}

	/**
	 * No deck-wide edits exist for card rows, so this callback does nothing.
	 */
	public void onRowChanged(MenuItem row, String newValue, Deck2 rowDeck, Deck2 rowParentDeck, boolean isLeaf) {
	}

	/**
	 * Writes an edited value back to the card, with the key deciding the field or setting.
	 */
	public void onRowEdited(MenuItem row, String value, ScreenActivity screen) {
		String rowKey = row.getKey();
		// For a cloud deck card with no note id, the first edit to a side ("Side 1" to "Side 9",
		// six characters) first inserts the card into the deck.
		if (deck.cloudDeck && rowKey.startsWith("Side ") && rowKey.length() == 6 && card.getNoteId() == 0) {
			deck.beginUpdate();
			deck.insertCard(card, false);
			deck.endUpdate(false, true);
		}
		if (rowKey.equals("Side 1")) {
			card.setFieldValue(value, 0);
		} else if (rowKey.equals("Side 2")) {
			card.setFieldValue(value, 1);
		} else if (rowKey.equals("Side 3")) {
			card.setFieldValue(value, 2);
		} else if (rowKey.equals("Side 4")) {
			card.setFieldValue(value, 3);
		} else if (rowKey.equals("Side 5")) {
			card.setFieldValue(value, 4);
		} else if (rowKey.equals("Side 6")) {
			card.setFieldValue(value, 5);
		} else if (rowKey.equals("Side 7")) {
			card.setFieldValue(value, 6);
		} else if (rowKey.equals("Side 8")) {
			card.setFieldValue(value, 7);
		} else if (rowKey.equals("Side 9")) {
			card.setFieldValue(value, 8);
		} else if (rowKey.equals("Notes")) {
			card.setTitle(value);
		} else if (rowKey.equals("Extra Info")) {
			card.setTags(value);
		} else if (rowKey.equals("Extra Info 2")) {
			card.setNote(value);
		} else if (rowKey.equals("Answer 1")) {
			card.setExtraField(value, 0);
		} else if (rowKey.equals("Answer 2")) {
			card.setExtraField(value, 1);
		} else if (rowKey.equals("Answer 3")) {
			card.setExtraField(value, 2);
		} else if (rowKey.equals("Answer 4")) {
			card.setExtraField(value, 3);
		} else if (rowKey.startsWith("Status ")) {
			int status = app.parseIntSafe(rowKey.substring(rowKey.length() - 1)) - 1;
	    	// For other deck kinds only the exclude flag changes. Kind 3 sets the flag for
	    	// "Exclude", or clears it and stores Pending 0, New 1 or Active 2.
	    	if (parentDeck.getConfig().getDeckKind() != 3) {
	    		card.setFieldFlag(value.equals("Exclude"), status);
		    } else {
	    		if (value.equals("Exclude")) {
	    			card.setFieldFlag(true, status);
	    		} else {
		    		card.setFieldFlag(false, status);
		    		card.setFieldState(value.equals("Pending") ? 0 : value.equals("New") ? 1 : 2, status);
	    		}
		    }
			if (state.basicMode) {
				// In basicMode, slots 0 and 1 mirror each other's exclude flag.
				card.setFieldFlag(card.hasMedia(status), status == 0 ? 1 : 0);
			}
		} else if (rowKey.equals("Lookup Code")) {
			int textIndex = (Integer)row.getTag();
			// The label is stored as its numeric code, and the screen is rebuilt so the language
			// rows follow the new pairs.
			int value2 = lookupIndex(value);
			deck.getConfig().setLookupCode(textIndex, value2);
			updateTranslateItems();
		} else if (rowKey.equals("Language")) {
			int textIndex = (Integer)row.getTag();
			String value2 = languageCodeForName(value);
			// Stored as a code; choosing "None" stores the empty code.
			deck.getConfig().setLanguage(textIndex, value2);
		} else if (rowKey.equals("Definition")) {
			int index = (Integer)row.getTag();
			if (definitions.size() > index) {
				DictionaryEntry definition = (DictionaryEntry)definitions.get(index);
				definition.selected = value.equals("YES");
			}
		} else if (rowKey.equals("Include Part of Speech")) {
			// The preferences store the inverse, where 1 means hide, so they match the reads in
			// onCreate.
			includePartOfSpeech = value.equals("YES");
			app.setPrefInt("DefinHidePOS", includePartOfSpeech ? 0 : 1);
		} else if (rowKey.equals("Include Example Sentence")) {
			includeExampleSentence = value.equals("YES");
			app.setPrefInt("DefinHideSentence", includeExampleSentence ? 0 : 1);
		}
	}

	/**
	 * Returns a message that blocks the edit when autoSave is on, one of two state flags is set
	 * and the deck holds more than 6 cards; null lets the edit through.
	 */
	public String validateRowEdit(MenuItem row, String value) {
		if (state.dirtyFlag && state.autoSave && deck.getCards().size() > 6) {
    		return "Lite version: cannot edit default decks.\n(You can delete them.)";
		}
		if (state.closed && state.autoSave && deck.getCards().size() > 6) {
    		return "Lite version: cannot edit default decks.\n" + "You can create a new deck and add up to 6 cards.";
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result is handled. A photo's rotation comes from its EXIF tag and a
		// picked image's from the MediaStore orientation column. The image is then fitted to the
		// max size and stored on side pendingSideIndex - 1.
		if (resultCode == Activity.RESULT_OK) {
			int maxSize = pictureMaxSize();
			Bitmap bitmap = null;
			if (requestCode == 1) {
				String imageFilename = state.getDataPath() + "Temp/Camera.jpg";
				int rotation = 0;
				try {
	                // Orientation must be read before the temporary file is deleted below; any
	                // failure leaves the normal orientation.
	                ExifInterface exif = new ExifInterface(imageFilename);
	                rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            }
	            catch (Exception e) {
	            }
				int degrees = 0;
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
					degrees = 90;
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
					degrees = 180;
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
					degrees = 270;
				}
				bitmap = app.decodeScaled(imageFilename, maxSize, maxSize);
				// The temporary camera file is removed once decoded, whether or not decoding
				// worked.
				app.deleteFile(imageFilename);
				if (bitmap != null) {
					if (degrees == 90 || degrees == 180 || degrees == 270) {
			    		Matrix matrix = new Matrix();
			    		matrix.postRotate(degrees);
			    		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
				}
			} else {
				Uri selectedImage = data == null ? null : data.getData() ;
				// -1 stays when the orientation cannot be queried, and no rotation is applied.
				int rotation = -1;
				if (selectedImage != null) {
					bitmap = app.decodeUri(getContentResolver(), selectedImage, maxSize, maxSize);
				}
				String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION} ;
				Cursor cur = selectedImage == null ? null : getContentResolver().query(selectedImage, orientationColumn, null, null, null);
				if (cur != null) {
					try {
						if (cur.moveToFirst()) {
							rotation = cur.getInt(0);
						}
					} finally {
						// Closed in finally so the cursor is released even if reading the column
						// throws.
						cur.close();
					}
				}
				if (bitmap != null) {
					if (rotation == 90 || rotation == 180 || rotation == 270) {
			    		Matrix matrix = new Matrix();
			    		matrix.postRotate(rotation);
			    		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
				}
			}
			if (bitmap != null) {
				// The image is scaled only when it exceeds the fitted size, so smaller pictures
				// are stored unchanged.
				Point size = app.fitSize(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(maxSize, maxSize));
				Bitmap bitmap2 = bitmap;
				if (bitmap2.getWidth() > size.x || bitmap2.getHeight() > size.y) {
					bitmap2 = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
				}
				card.setImage(bitmap2, pendingSideIndex - 1);
				tableView.setTableDef(buildTableDef());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipSetup) return;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		app = AppUtils.getInstance();
		state = AppSettings.getInstance();
		// Extras are read in a fixed order (card, parent deck, flag) and cleared so they cannot be
		// picked up again.
		card = (CardItem)app.pendingExtras().get(0);
		parentDeck = (Deck2)app.pendingExtras().get(1);
		boolean someBool = (Boolean)app.pendingExtras().get(2);
		app.pendingExtras().clear();
		deck = card.getDeck();
		baseImageSize = deck.getBaseSize();
		boolean showSourceDeck = parentDeck.getDeckType() == 3;
		// Parent deck type 3 shows the source deck row and disables editing, as does the passed
		// flag. An invalid database under full sync, a read-only non-cloud deck and a protected
		// deck also lock the card. Cloud decks are locked but keep their editable value.
		editable = !showSourceDeck && !someBool;
		if (state.dbInvalid && state.getPreferences().isFullSync()) {
			editable = false;
			locked = true;
		} else if (deck.readOnly && !deck.cloudDeck) {
			editable = false;
			locked = true;
		}
		if (deck.cloudDeck) {
			locked = true;
		}
		if (deck.isProtected()) {
			editable = false;
			locked = true;
		}
		// Picture and sound sections appear when the feature is on and the card is unlocked or
		// already has media on sides 1-5; read-only decks hide both.
		boolean hasPictures = state.getPreferences().hasImages() && (!locked || card.getMediaName(0) != null || card.getMediaName(1) != null || card.getMediaName(2) != null || card.getMediaName(3) != null || card.getMediaName(4) != null);
		boolean hasSound = state.getPreferences().hasSound() && (!locked || card.getRawField(0) != null || card.getRawField(1) != null || card.getRawField(2) != null || card.getRawField(3) != null || card.getRawField(4) != null);
		if (deck.readOnly) {
			hasPictures = false;
			hasSound = false;
		}
		// The order added here is the order of sections on screen.
		rowKeys = new ArrayList();
		if (showSourceDeck) {
			rowKeys.add("Name");
		}
		rowKeys.add("Text");
		if (deck.cloudDeck && deck.getDisplayMode() != 2) {
			rowKeys.add("Quick List");
		}
		if (!locked || card.hasEntries(0) || card.hasEntries(1) || card.hasEntries(2) || card.hasEntries(3)) {
			if (!state.hideCategories && !state.basicMode && !deck.readOnly) {
				rowKeys.add("Category");
			}
		}
		rowKeys.add("Status");
		if (hasPictures) {
			rowKeys.add("Picture");
		}
		if (hasSound) {
			rowKeys.add("Sound");
		}
		rowKeys.add("Notes");
		boolean hasMultipleChoice = false;
		// The parent deck is loaded before its child decks are checked for wrong-answer settings.
		parentDeck.load();
		for (Deck2 childDeck : (ArrayList<Deck2>)parentDeck.getChildDecks()) {
			if (childDeck.getConfig().hasWrongAnswers()) {
				hasMultipleChoice = true;
			}
		}
		if (!locked && (hasMultipleChoice || card.getFieldRaw(0) != null || card.getFieldRaw(1) != null || card.getFieldRaw(2) != null || card.getFieldRaw(3) != null)) {
			rowKeys.add("Multiple Choice Wrong Answers");
		}
		extraKeys = new ArrayList();
		if (!deck.readOnly) {
			// Extra Info is offered under the dirty flag on unprotected decks, or whenever the
			// card already has question text.
			boolean someBoolExtra = (state.dirtyFlag && !deck.isProtected()) || card.getQuestionText() != null;
			if (someBoolExtra) {
				extraKeys.add("ExtraInfo1");
			}
			if (card.getAnswerText() != null) {
				extraKeys.add("ExtraInfo2");
			}
			if (card.getCardId() != 0) {
				extraKeys.add("ID");
			}
	        if (state.dirtyFlag && !deck.isProtected()) {
	    		rowKeys.add("Lookup");
	        }
		}
		if (!locked) {
			rowKeys.add("Delete Card");
		}
		if (deck.cloudDeck) {
			extraKeys.add("SendFeedback");
		}
			
		// Adapter handed to every ScreenActivity opened from here; each callback forwards to the
		// matching method of this activity.
		cardListener = new ItemListener() {
			@Override
   	        public void applyValue(MenuItem row, String value, ScreenActivity screen) {
   	        	CardActivity.this.onRowEdited(row, value, screen);
   	        }

			@Override
			public String validate(MenuItem row, String value) {
				return CardActivity.this.validateRowEdit(row, value);
			}

			@Override
			public String getValue(MenuItem row) {
				return CardActivity.this.getRowValue(row);
			}

			@Override
			public ArrayList getOptions(MenuItem row) {
				return CardActivity.this.getRowChoices(row);
			}

			@Override
			public void openItem(MenuItem row, ScreenActivity screen) {
				CardActivity.this.onRowAction(row, screen);
			}

			@Override
			public void applyValueToDeck(MenuItem row, String newValue, Deck2 rowDeck, Deck2 rowParentDeck, boolean isLeaf) {
				CardActivity.this.onRowChanged(row, newValue, rowDeck, rowParentDeck, isLeaf);
			}

			@Override
			public String getAllDeckValue(MenuItem row) {
				return CardActivity.this.getRowSummary(row);
			}

			@Override
			public String getDeckValue(MenuItem row, Deck2 rowDeck, Deck2 rowParentDeck) {
				return CardActivity.this.getRowDetail(row, rowDeck, rowParentDeck);
			}
		};
		
		// Must run before buildTableDef, since the status rows look up "Card Detail Items".
		buildScreenDefs();
    	includePartOfSpeech = app.getPrefInt("DefinHidePOS") == 0;
    	includeExampleSentence = app.getPrefInt("DefinHideSentence") == 0;

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The title bar gets action 2 only when the card is editable, and its result goes to
		// onEditorResult.
		titleBar = new FooterView(this, "Card", true, 11, editable ? 2 : 0, new ActionCallback() {
			@Override
			public void onAction(final int result) {
				onEditorResult(result);
			}
		});
		linearLayout.addView(titleBar, -1, -2);
		setTitle(titleBar.getTitle());
		tableView = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean isSwitch) {
				onDetailRowClick(row);
			}
   		});
		linearLayout.addView(tableView, app.makeParams(-1, -2, 1, 0, 0));
		setContent(linearLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilt on return from any child screen so edits made there appear.
		tableView.setTableDef(buildTableDef());
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	// A two-step resume: step 1 closes this card through onEditorResult(2), and step 2 opens
    	// the Side 1 editor. Each step is advanced before posting, and the work runs 100 ms later
    	// on the main handler.
    	if (state.resumeStep == 1) {
        	state.resumeStep = 2;
            app.mainHandler().postDelayed(new Runnable() {
    	        @Override
    	        public void run() {
    				onEditorResult(2);
    	        }
    	    }, 100);
    	} else if (state.resumeStep == 2) {
        	state.resumeStep = 0;
            app.mainHandler().postDelayed(new Runnable() {
    	        @Override
    	        public void run() {
    	            ScreenDef screenDefs = (ScreenDef)state.getSettingItems().get("Card Detail Items");
    	            MenuItem menuItem = screenDefs.findItem("Side 1");
    	    		app.stashArgs(menuItem, 0, null, null, cardListener);
    				app.openActivity(CardActivity.this, ScreenActivity.class);
    	        }
    	    }, 100);
    	}
	}
}
