/*
 * Shows a library deck's details and a preview of its cards in a table, and lets the user download
 * it or, when opened as an update, replace the local copy. onCreate reads three positional extras,
 * builds a title bar and an empty table, then showLibraryDeckInfo loads the deck, fills the table
 * and queues thumbnail jobs. Tapping the Download row either starts a fresh download or, after
 * confirmation, runs updateExistingDeck, whose import result comes back through onDownloadResult.
 * loadThumbnail writes images into rows of the third table section, so it depends on the section
 * order built in showLibraryDeckInfo.
 */
package com.elrarix.flashcards.activity2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.LinearLayout;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import app.card.DeckUtils;
import app.card.Preferences;
import app.deck.Deck;
import app.deck.DeckRepository;
import app.settings.AppSettings;
import app.settings.AppUtils;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import listener.CellTextProvider;
import listener.ConfirmListener;
import callback.ResultCallback;
import listener.RowClickListener;

import table.TableDef;
import table.TableRow;
import table.TableSection;

import data.CardSnapshot;
import data.HttpResponse;
import data.PickerDialog;

public class Lib2DeckActivity extends BaseActivity {

    private static final AppContext appContext = AppContext.getInstance();
    private static final DeckRepository deckRepository = DeckRepository.getInstance();

    private FooterView titleBar;
    private TableListView deckTable;
    private Preferences settingsStore;
    /**
     * The deck passed in as the first extra; its id, name and counts drive both the table contents
     * and the download or update.
     */
    private Deck libraryInfo;
    /**
     * Picks the "Download" or "Update" label for the download row and which branch onRowAction
     * takes for it.
     */
    private boolean isUpdate;
    private boolean keepExistingFiles;

    private final AppUtils app = AppUtils.getInstance();
    private final AppSettings store = AppSettings.getInstance();

    /**
     * An empty definition lets the table exist before the deck has loaded; showLibraryDeckInfo
     * later replaces it with setTableDef.
     */
    private TableDef createTableDef() {
        return new TableDef();
    }

    /**
     * Receives the import result map: a non-null "ErrorMsg" shows an error dialog and keeps this
     * screen open; otherwise the deck is added to the repository and the activity closes.
     */
    private void onDownloadResult(HashMap values) {
        String error = (String) values.get("ErrorMsg");
        if (error != null) {
            app.showDialog("Download Error", error, 1, null);
        } else {
            DeckRepository.getInstance().addDeck(libraryInfo);
            finish();
        }
    }

    private void onRowAction(TableRow row) {
        // Called when a row is tapped
        deckTable.reloadRows();
        // The row's action string selects the handling; rows with any other action, such as card
        // rows, only cause the reload above.
        String rowID = row.getAction();
        if (rowID.equals("Download TTS")) {
            // The row's checked state is copied into the shared store.initialized flag.
            store.initialized = row.isChecked();
        } else if (rowID.equals("Download")) {
            // Clearing the path first means downloadPath stays null until this download's callback
            // reports its own path.
            deckRepository.downloadPath = null;
            if (!isUpdate) {
                // Fresh download into downloadRoot; when it reports a path, the path is recorded
                // and the deck is passed to schedule on the object from store.getRandom().
                deckRepository.download(deckRepository.downloadRoot, libraryInfo, this, new AppContext.DownloadCallback() {
                    @Override
                    public void onResult(String path) {
                        deckRepository.downloadPath = path;
                        store.getRandom().schedule(libraryInfo);
                    }
                });
            } else {
                // Update path: only a dialog result of 1 proceeds to updateExistingDeck; any other
                // choice leaves everything unchanged.
                ConfirmListener confirmListener = new ConfirmListener() {
                    @Override
                    public void onConfirm(String value1, String value2, int value3) {
                        if (value3 == 1) {
                            updateExistingDeck();
                        }
                    }
                };
                app.showDialog("Re-download Library Deck?", "Your existing cards will be replaced.\n(Card statistics will be maintained.) || Update Confirm", 2, confirmListener);
            }
        }
    }

    /**
     * Runs once per ImageJob key handed back by the picker dialog; returns null on success or an
     * error string when the download fails, the body is empty, starts with '<' (markup rather than
     * image bytes) or does not decode.
     */
    private String loadThumbnail(int position, Object key, String imageURL, String mediaURL) {
        ImageJob job = (ImageJob) key;
        HttpResponse response = app.download(job.imageUrl);
        if (response.error != null) {
            return response.error;
        }
        if (response.data.length == 0) {
            return "error";
        }
        if (response.data[0] == '<') {
            return "error";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder to allow purging of the pixel memory and to share the input byte array.
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, options);
        if (bitmap == null) {
            return "error";
        }
        Point size = new Point(bitmap.getWidth(), bitmap.getHeight());
        Point maxSize = new Point(100, 100);
        size = app.fitSize(size, maxSize);
        // Rescales only when fitSize returns something smaller than the decoded bitmap; if it
        // returns 100x50 for a 400x200 image, 400 > 100 so a scaled copy is made, while a size
        // equal to the bitmap keeps it as decoded.
        if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
        }
        // Section 2 is the card section, and rowIndex equals the card's index in the parsed list,
        // which matches row order because each card adds exactly one row in list order.
        TableRow row = (TableRow) ((TableSection) deckTable.getTableDef().getSections().get(2)).getRows().get(job.rowIndex);
        row.setImage(bitmap);
        // The row view refresh is posted through the app handler rather than run directly in this
        // method.
        app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                deckTable.updateRowView(row);
            }	});
        return null;
    }

    private void showLibraryDeckInfo() {
        // The progress indicator stays up until the load callback, which hides it first on both
        // the error and success paths.
        appContext.progress.show(this);
        deckRepository.loadLibraryDeck(libraryInfo.id, true, false, new DeckRepository.LibraryDeckCallback() {
            @Override
            public void onResult(String error, Deck deck) {
                appContext.progress.hide();
                if (error != null) {
                    appContext.progress.showMessage("Error", error, 1);
                } else {
                    ArrayList<CardSnapshot> cards = new ArrayList<CardSnapshot>();
                    HashMap information = new HashMap<String, String>();
                    // Fills cards and information from the deck content; a non-null return is an
                    // error message and no table is built.
                    error = DeckUtils.parseLibrary(deck.content, cards, information);
                    if (error != null) {
                        appContext.progress.showMessage("Error", error, 1);
                    } else {
                        // Three sections are built: 0 holds name and download, 1 the details, 2
                        // the card preview.
                        TableDef tableDef = new TableDef();
                        tableDef.setSelectable(false);
                        tableDef.setRowHeight(120);
                        tableDef.addSection(null, null);
                        tableDef.addRow(tableDef.getSections().size() - 1, 8, "Name", libraryInfo.name, "", null, false, false, null);
                        // Reset each time the table is built, so the flag is true only after the
                        // user later checks the row that sets it.
                        store.initialized = false;
                        tableDef.addRow(tableDef.getSections().size() - 1, 3, "Download", null, isUpdate == false ? "Download" : "Update", null, false, true, null);
                        tableDef.addSection("", null);
                        tableDef.addRow(tableDef.getSections().size() - 1, 8, "Description", libraryInfo.description, "", null, false, false, null);
                        tableDef.addRow(tableDef.getSections().size() - 1, 7, "Card Count", "" + libraryInfo.cardCount, "", null, false, false, null);
                        tableDef.addRow(tableDef.getSections().size() - 1, 7, "Author", libraryInfo.author, "", null, false, false, null);
                        tableDef.addRow(tableDef.getSections().size() - 1, 7, "Updated", app.formatDate(libraryInfo.updated, 1), "", null, false, false, null);
                        tableDef.addRow(tableDef.getSections().size() - 1, 7, "Protected", deck.isProtected ? "Yes" : "No", "", null, false, false, null);
                        // The download count row appears only when the library deck reports one.
                        if (libraryInfo.hasDownloads) {
                            tableDef.addRow(tableDef.getSections().size() - 1, 7, "Downloads", "" + libraryInfo.downloads, "", null, false, false, null);
                        }
                        String string = "";
                        // When the preview holds fewer cards than the total, e.g. 20 of 150, the
                        // header reads "20 of 150 cards shown"; otherwise it is "1 Card" or "150
                        // Cards".
                        if (libraryInfo.cardCount > cards.size()) {
                            string = String.format(app.translate("%d of %d cards shown"), cards.size(), libraryInfo.cardCount);
                        } else {
                            string = String.format(Locale.US, "%d %s", libraryInfo.cardCount, (libraryInfo.cardCount == 1 ? app.translate("Card") : app.translate("Cards")));
                        }
                        tableDef.addSection(string, null);

                        // Each card becomes one row of tab-separated, markup-stripped, encoded
                        // fields; the count is set by the highest non-null value among indexes 2
                        // to 4, with at least two, so values 0–2 set and 3 null give three fields,
                        // and a non-null value 4 gives five even if 3 is null.
                        for (CardSnapshot item : cards) {
                            String itemText = "";
                            if (item.getValue(4) != null) {
                                itemText = app.encodeField(CardItem.stripMarkup(item.getValue(0), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(1), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(2), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(3), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(4), null));
                            } else if (item.getValue(3) != null) {
                                itemText = app.encodeField(CardItem.stripMarkup(item.getValue(0), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(1), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(2), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(3), null));
                            } else if (item.getValue(2) != null) {
                                itemText = app.encodeField(CardItem.stripMarkup(item.getValue(0), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(1), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(2), null));
                            } else {
                                itemText = app.encodeField(CardItem.stripMarkup(item.getValue(0), null)) + "\t" +
                                           app.encodeField(CardItem.stripMarkup(item.getValue(1), null));
                            }
                            tableDef.addRow(tableDef.getSections().size() - 1, 20, itemText, null, null, null, false, false, null);
                        }
                        deckTable.setTableDef(tableDef);

                        // Jobs keep the card index so each image lands in the matching row; image
                        // 1 is preferred, image 0 is the fallback, and cards with neither get no
                        // job.
                        ArrayList<ImageJob> imageJobs = new ArrayList<ImageJob>();
                        for (int idx = 0; idx < cards.size(); idx++) {
                            CardSnapshot cardItem = cards.get(idx);
                            String imageURL = cardItem.getImageUrl(1);
                            if (imageURL == null) {
                                imageURL = cardItem.getImageUrl(0);
                            }
                            if (imageURL != null) {
                                // Values starting with '|' refer to a stored media file
                                if (imageURL.startsWith("|") == true && imageURL.length() > 30) {
                                    imageURL = "https://cdn.example/media/" + imageURL.substring(1, 27);
                                }
                                imageJobs.add(new ImageJob(idx, imageURL));
                            }
                        }
                        // The picker dialog drives the jobs, asking its text provider for each
                        // key, which calls loadThumbnail; with no images no dialog is shown.
                        if (imageJobs.size() != 0) {
                            PickerDialog pickerDialog = new PickerDialog();
                            pickerDialog.show(0, imageJobs, null, null, 5, false, new CellTextProvider() {
                                @Override
                                public String getText(PickerDialog dialog, Object key) {
                                    return loadThumbnail(dialog.getPosition(), key, dialog.getKey(), dialog.getValue());
                                }
                            }, null);
                        }
                    }
                }
            }
        });
    }

    private void onLibraryAction(int actionID) {
        // Called when a title bar button is tapped
    }

    private void updateExistingDeck() {
        // Find the first local deck that was downloaded from this library deck
        Deck2 existingDeck = null;
        // Picks the first local deck linked to this library id that was downloaded from it (deck
        // code "L:<id>"). The deck shared from this device is skipped.
        for (Object value : Deck2.loadDecks(store.getAllDecks(), true, false, false)) {
            Deck2 deck2 = (Deck2) value;
            if (deck2.getLibraryId() == libraryInfo.id) {
                if (("L:" + libraryInfo.id).equals(deck2.getDeckCode())) {
                    existingDeck = deck2;
                    break;
                }
            }
        }
        // Without a matching local deck nothing is imported and only a message is shown.
        if (existingDeck == null) {
            app.showDialog(null, "No deck found to update.", 1, null);
            return;
        }
        ResultCallback resultCallback = new ResultCallback() {
            @Override
            public void onResult(Object value1, Object value2) {
                onDownloadResult((HashMap) value1);
            }
        };
        // The import targets the matched deck, replaces its cards instead of appending, and
        // reports through resultCallback to onDownloadResult.
        HashMap importInfo = new HashMap<String, Object>();
        importInfo.put("SourceType", "Library");
        importInfo.put("SourceID", "" + libraryInfo.id);
        importInfo.put("ExistingDeck", existingDeck);
        importInfo.put("KeepExistingFiles", true);
        importInfo.put("Append", false);
        new DeckUtils().importDeck(importInfo, resultCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When created is already true, the setup below is skipped so extras and layout are not
        // processed again.
        if (created == true) return;

        settingsStore = store.getPreferences();
        // Extras are read by position (deck, update flag, keep-files flag) and must hold those
        // types; they are cleared afterwards so later screens do not read them.
        libraryInfo = (Deck) app.getExtras().get(0);
        isUpdate = (Boolean) app.getExtras().get(1);
        keepExistingFiles = (Boolean) app.getExtras().get(2);
        app.getExtras().clear();

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        String title = String.format(Locale.US, "%s %s", app.translate("Library"), app.translate("Deck"));
        // Title bar button taps are forwarded to onLibraryAction with the button id.
        titleBar = new FooterView(this, title, true, 11, 0, new ActionCallback() {
            @Override
            public void onAction(int buttonID) {
                onLibraryAction(buttonID);
            }
        });
        // -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT sizes.
        content.addView(titleBar, -1, -2);
        setTitle(titleBar.getTitle());

        // Both short and long clicks go to onRowAction; the isLongClick flag is not passed on.
        deckTable = new TableListView(this, createTableDef(), false, new RowClickListener() {
            @Override
            public void onRowClick(TableRow row, boolean isLongClick) {
                onRowAction(row);
            }
        });
        content.addView(deckTable, app.createLayoutParams(-1, -2, 1, 0, 0));
        setContent(content);
        // The deck load starts only after the table exists, since its callback calls setTableDef
        // on deckTable.
        showLibraryDeckInfo();
    }

    @Override
    protected void onRestart() {
        // Called when this activity becomes visible when it was hidden.
        super.onRestart();
    }

    /**
     * Pairs a card-section row index with the image address; instances are passed as picker keys
     * and cast back in loadThumbnail.
     */
    private class ImageJob {
        public int rowIndex;
        public String imageUrl;

        public ImageJob(int rowIndex, String imageUrl) {
            this.rowIndex = rowIndex;
            this.imageUrl = imageUrl;
        }
    }
}
