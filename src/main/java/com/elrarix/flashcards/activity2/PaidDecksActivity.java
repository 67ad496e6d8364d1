/*
 * Lists downloadable flashcard decks from a server, lets the user buy or fetch one, and installs
 * its decks. onCreate reads five positional activity arguments and derives a mode (0 is one
 * product's detail page, 1 the product list) plus several edition flags, then builds the views and
 * a billing client whose successful connection starts either startCodeFetch or startLectureFetch.
 * Network and billing work runs on plain threads (DeckLoader, DownloadFinisher, CodeCountUpdater),
 * which hand results back through utils.getHandler() to UI-thread code such as onProductsLoaded,
 * showDeckDetail and the tail of finishDownload. The product list lives in the shared
 * settings.getProducts() list: fetchDecks fills it, and refreshTable, findDeckById and
 * onProductsLoaded read it, while settings.busy stays set while work is in flight. Tapping a row
 * in the list relaunches this activity with that product, so its detail page can call
 * startPurchase and then downloadDecks.
 */
package com.elrarix.flashcards.activity2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import h0.b_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import listener.ActionCallback;
import listener.RowClickListener;

import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;

import app.settings.AppSettings;
import app.settings.AppUtils;

import app.card.Deck2;

import z0.AudioCodec;
import z0.DeckOffer;
import z0.DeckRequirement;
import data.HttpResponse;
import z0.LectureGroup;
import z0.ProductItem;

public class PaidDecksActivity extends BaseActivity {
    /**
     * Shared singletons; settings also carries the product list, the busy flag and the edition
     * switches read throughout this class.
     */
    private final AppUtils utils = AppUtils.getInstance();
    private final AppSettings settings = AppSettings.getInstance();

    /**
     * The product shown on the mode 0 detail page, taken from the first activity argument; null in
     * list mode.
     */
    private ProductItem productItem;
    /**
     * The second to fourth activity arguments; only their emptiness picks the mode, and in modes 2
     * to 4 one of them becomes the footer title.
     */
    private String loginName;
    private String password;
    private String lectureCode;

    /**
     * 0 is the detail page for productItem and 1 the product list; 2 to 4 depend on which of
     * loginName, password and lectureCode is first empty. Only modes 0 and 1 start a fetch or
     * react to row taps.
     */
    private int mode;

    /**
     * True when the fifth argument is non-zero and not 3; rows then open a browser page instead of
     * buying.
     */
    private boolean isWebEntry;
    /**
     * The fifth activity argument; 1 and the other non-zero values pick different row layouts and
     * link handling, and 3 is turned into a member-area entry and reset to 0.
     */
    private int webType;
    /**
     * Set to "member" only for webType 3; refreshTable lists only products whose category matches
     * it.
     */
    private String memberType;

    private FooterView tabView;
    private TableListView deckTable;
    private LinearLayout addLectureBar;

    /**
     * Created in onCreate; its connection callback starts the first fetch, and fetchDecks blocks a
     * worker thread on its queries.
     */
    private BillingClient billingClient;
    /**
     * When set, product data comes from the server alone: fetchDecks makes no billing queries,
     * formatDeckRow shows a fixed price label and startPurchase skips the payment flow.
     */
    private boolean webMode;
    /**
     * When true, downloads use the product ID with a "_sample" suffix and leave the purchased flag
     * unchanged.
     */
    private boolean sampleMode;
    /**
     * Selects the sectioned server format in fetchDecks, matching of parent decks by product ID,
     * and sending productId rather than productCode when downloading.
     */
    private boolean useProductId;
    /**
     * Switches refreshTable to a list of products with hasUpdate; footer actions 29 and 30 toggle
     * it, and a load that found updates forces it on.
     */
    private boolean showUpdatesOnly;
    /**
     * Reset by startLectureFetch and set by fetchDecks when any product needs an update.
     */
    private boolean hasUpdates;
    /**
     * Equal to settings.downloadCodeEdition. Lectures then come from the server's CodeSet rows
     * instead of the saved list, and rows show a download status instead of a price.
     */
    private boolean codeMode;
    /**
     * Non-null only after resetLectureList, which makes the screen group products by lecture; the
     * saved LectureIDList setting mirrors it.
     */
    ArrayList selectedLectures;
    /**
     * Every lecture ID the server reported; the add dialog accepts an entered ID only when it
     * appears here.
     */
    ArrayList lectureIds;
    /**
     * Lecture groups built from CodeSet rows, searched by findLectureById so that each ID gets
     * exactly one group.
     */
    ArrayList allLectures;

    /**
     * Runs on the UI thread after DeckLoader's fetchDecks, with error null on success. The wait
     * dialog and the busy flag are cleared first, so both are cleared even when the error alert
     * returns early.
     */
    private void onProductsLoaded(final String error) {
        utils.hideWaitDialog();
        settings.busy = false;
        if (error != null) {
            utils.showAlert("Error", error, 1, null);
            return;
        }

        // Outside code mode each product category is read as "lectureID|lectureName": a category
        // of "l7|Grammar" names the selected lecture "l7" and adds the product to it, and products
        // of unselected lectures are left out of the grouping. In code mode the grouping was
        // already done while parsing CodeSet rows.
        if (selectedLectures != null && !codeMode) {
            for (ProductItem item : (ArrayList<ProductItem>) settings.getProducts()) {
                String[] fields = item.category.split("\\|", -1);
                String lectureID = fields[0];
                String lectureName = fields[1];

                LectureGroup lecture = findSelectedLecture(lectureID);
                if (lecture != null) {
                    lecture.name = lectureName;
                    lecture.products.add(item);
                }
            }
        }

        // A load that found updates opens on the updates view and highlights footer tab 1 to
        // match.
        if (hasUpdates) {
            showUpdatesOnly = true;
            tabView.highlightTab(1);
        }

        refreshTable();

        // With lecture grouping on but nothing selected, the user is asked for a first ID right
        // away.
        if (selectedLectures != null && selectedLectures.size() == 0)
            showAddLectureDialog();
    }

    /**
     * Runs on a worker thread, fills settings.getProducts() and returns an error message, or null
     * on success. It busy-waits on the billing callbacks, so it must not run on the UI thread.
     */
    private String fetchDecks() {
        // Cleared first, so a failed request leaves an empty list rather than stale entries.
        settings.getProducts().clear();

        String appPname = utils.getAppPackage();
        // The package name, with dots turned into slashes, goes through utils.getPathName to give
        // the app path sent to the server. Web entries append "web" and the webType number, except
        // that webType 1 adds nothing after "web"; webType 2, for example, gives the path followed
        // by "web2".
        String pathName = utils.getPathName(appPname.replace(".", "/"));
        if (isWebEntry)
            pathName = String.format(Locale.US, "%s%s%s", pathName, "web", webType == 1 ? "" : "" + webType);
        String deviceID = utils.getDeviceId();
        String storeName = getStoreName();
        // One package overrides both the store suffix and the app path.
        if (appPname.equals("com.elrarix.flashcardsinapp")) {
            storeName = "GTown2";
            pathName = "yallah";
        }
        // The store name becomes the page suffix, and a random number from 0 to 98999 is sent as
        // rnd.
        String url = String.format(Locale.US, "https://decks.example/Flashcards/HandlePaid%s.aspx?app=%s&dev=%s&rnd=%d", storeName, pathName, deviceID, utils.getRandom().nextInt(99000));

        HttpResponse response = utils.httpGet(url);
        if (response.error != null) {
            return response.error;
        }
        // Server-side errors arrive as a body starting with "Error::"; the seven characters of
        // that prefix are cut off to leave the message.
        if (response.body.startsWith("Error::"))
            return response.body.substring(7);

        String decksString = response.body;
        // In lecture mode the body arrives encoded and is decoded with the settings cipher key
        // before parsing.
        if (selectedLectures != null)
            decksString = AudioCodec.decode(decksString, settings.getCipherKey());

        // Rows are CRLF separated and fields are tab separated; the limit of -1 keeps trailing
        // empty fields, so the field counts checked below stay stable.
        String[] rows = decksString.split("\r\n", -1);
        ArrayList deckItems = new ArrayList();
        ArrayList productIDs = new ArrayList();
        ArrayList requirements = new ArrayList();

        // Flat format: row 0 is skipped, rows with 13 or more fields are products, and rows with 3
        // to 8 fields are deck requirements holding a product ID and two integers, the deck ID and
        // the version.
        if (!useProductId) {
            for (int i = 1; i < rows.length; i++) {
                String[] fields = rows[i].split("\t", -1);
                if (fields.length >= 13) {
                    // Fields 9 and 10 become flags by comparing them with 1; fields 11 and 12 are
                    // parsed as integers.
                    ProductItem item = new ProductItem(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8],
                            utils.parseInt(fields[9]) == 1, utils.parseInt(fields[10]) == 1, utils.parseInt(fields[11]), utils.parseInt(fields[12]));
                    // Products whose ID ends in "dev" are kept only in debug mode.
                    if (!item.productId.endsWith("dev") || settings.debugMode) {
                        deckItems.add(item);
                        // Only products whose category comes out empty are queued for the billing
                        // query. Outside web mode, a product with a category therefore reaches the
                        // list only if it is free.
                        if (utils.nonNull(item.category).equals(""))
                            productIDs.add(item.productId);
                        // Two packages remap categories so that their products fall into the
                        // groups refreshTable filters on: member2 and member3 become member, and
                        // quiz becomes empty.
                        if (settings.japaneseEdition && utils.getAppPackage().equals("com.fillmore.jp.dokugaku"))
                            if (item.category != null && (item.category.equals("member2") || item.category.equals("member3")))
                                item.category = "member";
                        if (settings.japaneseEdition && utils.getAppPackage().equals("com.fillmore.jp.kiken"))
                            if (item.category != null && item.category.equals("quiz"))
                                item.category = "";
                    }

                    // For every 13-field row, including the dev products skipped above, the
                    // lecture ID before the first "|" of the category is recorded in lectureIds,
                    // so the add-lecture dialog can check entries against it.
                    if (selectedLectures != null) {
                        String lectureID = item.category.split("\\|", -1)[0];
                        if (!lectureIds.contains(lectureID))
                            lectureIds.add(lectureID);
                    }
                } else if (fields.length >= 3 && fields.length <= 8 && !fields[0].equals("ShortProductID")) {
                    // A row with 3 to 8 fields is a requirement unless it is the header row, whose
                    // first field is "ShortProductID".
                    DeckRequirement dr = new DeckRequirement(fields[0], utils.parseInt(fields[1]), utils.parseInt(fields[2]));
                    requirements.add(dr);
                }
            }

            // A product needs an update when an installed deck is older than its required version
            // (the loop stops at the first such deck), or when some of its decks are installed and
            // others are missing. For example, requirements for deck 5 at v2 and deck 6 at v1,
            // with deck 5 installed at v2 and deck 6 absent, set both flags.
            for (ProductItem item : (ArrayList<ProductItem>) deckItems) {
                item.hasUpdate = false;
                boolean requirementFound = false;
                boolean deckFound = false;

                for (DeckRequirement dr : (ArrayList<DeckRequirement>) requirements) {
                    if (!dr.productId.equals(item.productId))
                        continue;
                    Deck2 deck = Deck2.findById(settings.getDb(), dr.deckId, true);
                    if (deck != null && deck.getVersion() < dr.version) {
                        item.hasUpdate = true;
                        break;
                    }
                    if (deck == null)
                        requirementFound = true;
                    else
                        deckFound = true;
                }
                // Some of the product's decks are installed and some are missing
                if (!item.hasUpdate && requirementFound && deckFound)
                    item.hasUpdate = true;
                if (item.hasUpdate)
                    hasUpdates = true;
            }
        } else {
            // Sectioned format: the marker rows "SetList", "SetDeckVersion" and "CodeSet" set how
            // the rows after them are read, and unlike the flat format, row 0 is parsed too. The
            // saved lecture list is read here to choose which CodeSet lectures start out selected.
            String lectureString = utils.getSetting("LectureIDList");
            if (lectureString == null)
                lectureString = "";
            List lectureIDs = Arrays.asList(lectureString.split("\t", -1));

            int sectionType = 0;
            for (int i = 0; i < rows.length; i++) {
                String row = rows[i];
                if (row.equals("SetList"))
                    sectionType = 1;
                else if (row.equals("SetDeckVersion"))
                    sectionType = 2;
                else if (row.equals("CodeSet"))
                    sectionType = 3;
                else {
                    String[] fields = row.split("\t", -1);
                    if (sectionType == 1 && fields.length >= 6) {
                        // SetList fields 0 to 5 fill the same constructor positions as flat-format
                        // fields 0, 4, 7, 8, 11 and 12; the other positions get null or false.
                        ProductItem item = new ProductItem(fields[0],null, null,null, fields[1],  null,null,fields[2],
                                fields[3],false,false,utils.parseInt(fields[4]), utils.parseInt(fields[5]));
                        // In one package, the server ID ab3elev is renamed to product1 before any
                        // lookup uses it.
                        if (appPname.equals("com.elrarix.flashcardsinapp") && item.productId.equals("ab3elev"))
                            item.productId = "product1";
                        // Web mode stores products straight into the shared list, where CodeSet
                        // rows and findDeckById can see them; otherwise they wait in deckItems for
                        // the billing query.
                        if (webMode)
                            settings.getProducts().add(item);
                        else {
                            deckItems.add(item);
                            productIDs.add(item.productId);
                        }
                        // A product counts as purchased as soon as a deck carrying its product ID
                        // is installed.
                        if (Deck2.findByProductId(settings.getDb(), item.productId) != null)
                            item.purchased = true;
                    } else if (sectionType == 2 && fields.length >= 3) {
                        DeckRequirement req = new DeckRequirement(fields[0], utils.parseInt(fields[1]), utils.parseInt(fields[2]));
                        requirements.add(req);
                        // In the recent-decks edition, requirements on deck IDs 91 to 96 are
                        // removed again, which matches downloadDecks installing those offers as
                        // deck 99.
                        if (settings.recentDecksEdition && req.deckId >= 91 && req.deckId <= 96)
                            requirements.remove(req);
                    } else if (sectionType == 3 && fields.length >= 3) {
                        // CodeSet rows hold a lecture ID, a lecture name and a product ID. The
                        // first row for an ID creates its group, records the ID and selects the
                        // group when the saved list holds it; later rows only add products. The
                        // product is looked up in the shared list, so it must come from an earlier
                        // SetList row stored there.
                        String lectureID = fields[0];
                        LectureGroup lecture = findLectureById(lectureID);
                        if (lecture == null) {
                            lecture = new LectureGroup(lectureID, fields[1]);
                            allLectures.add(lecture);
                            lectureIds.add(lectureID);
                            if (lectureIDs.contains(lectureID))
                                selectedLectures.add(lecture);
                        }
                        ProductItem deck = findDeckById(fields[2]);
                        if (deck != null)
                            lecture.products.add(deck);
                    }
                }
            }

            ArrayList deckItems2 = new ArrayList();
            // In code mode the update check covers only the products of selected lectures, each
            // checked once even when several lectures share it; otherwise it covers the whole
            // shared list.
            if (codeMode) {
                for (Object obj : selectedLectures) {
                    LectureGroup lecture = (LectureGroup)obj;
                    for (Object obj2 : lecture.products) {
                        ProductItem item = (ProductItem)obj2;
                        if (!deckItems2.contains(item))
                            deckItems2.add(item);
                    }
                }
            } else
                deckItems2.addAll(settings.getProducts());

            for (Object obj : deckItems2) {
                ProductItem item = (ProductItem)obj;
                item.hasUpdate = false;
                boolean requirementFound = false;
                boolean deckFound = false;

                // Unlike the flat format, this loop checks every requirement; the two flags are
                // then combined the same way.
                for (DeckRequirement dr : (ArrayList<DeckRequirement>) requirements) {
                    if (!dr.productId.equals(item.productId))
                        continue;
                    Deck2 deck = Deck2.findById(settings.getDb(), dr.deckId, true);
                    if (deck == null)
                        requirementFound = true;
                    if (deck != null)
                        deckFound = true;
                    if (deck != null && deck.getVersion() < dr.version) {
                        item.hasUpdate = true;
                    }
                }
                // With no matching requirements both flags stay false, so the product gets status
                // 2.
                if (!item.hasUpdate && requirementFound && deckFound)
                    item.hasUpdate = true;
                // 3 = update available, 1 = downloaded, 2 = not downloaded
                item.status = item.hasUpdate ? 3 : deckFound ? 1 : 2;
                if (item.hasUpdate)
                    hasUpdates = true;
            }
        }

        // Web mode needs no billing data. deckItems is appended here; in the sectioned format it
        // is empty, because web mode put the products straight into the shared list.
        if (webMode) {
            if (!codeMode)
                settings.getProducts().addAll(deckItems);
        } else {
            // details maps each product ID to its returned details. flag is an HttpResponse used
            // only for its done field, which each callback sets and the loops below poll every 100
            // ms.
            final HashMap details = new HashMap();
            final HttpResponse flag = new HttpResponse();
            flag.done = false;

            // One query entry is built per queued product ID, each with the type string "inapp".
            ArrayList queryProducts = new ArrayList();
            for (Object obj : productIDs) {
                String productID = (String)obj;
                queryProducts.add(QueryProductDetailsParams.Product.a()
                        .b(productID)
                        .c("inapp")
                        .a());
            }
            QueryProductDetailsParams qpdp = QueryProductDetailsParams.a()
                    .b(queryProducts)
                    .a();

            // The callback fills details only when the result code is 0, but it sets done either
            // way, so the wait below ends once the callback has run.
            billingClient.d(qpdp, new h0.c_2() {
                @Override
                public void a(BillingResult result, List details2) {
                    if (result.b() == 0) {
                        for (ProductDetails item : (List<ProductDetails>) details2) {
                            String productID = item.b();
                            details.put(productID, item);
                        }
                    }
                    flag.done = true;
                }
            });
            // Wait for the asynchronous billing query to finish
            while (!flag.done)
                utils.sleep(100);

            // Getting no details at all fails the whole load, even when some products are free.
            if (details.size() == 0)
                return "Unable to retrieve products from Google Play store.";

            // Collects the product IDs from the history records, each only once; the flag is reset
            // first so the next wait is for this query alone.
            final ArrayList purchases = new ArrayList();
            flag.done = false;
            h0.f_2 qphp = h0.f_2.a()
                    .b("inapp")
                    .a();
            billingClient.e(qphp, new h0.d_2() {
                @Override
                public void a(BillingResult result, List data) {
                    if (data != null) {
                        for (PurchaseHistoryRecord purchase : (List<PurchaseHistoryRecord>) data) {
                            for (String productID : (List<String>) purchase.b()) {
                                if (!purchases.contains(productID))
                                    purchases.add(productID);
                            }
                        }
                    }
                    flag.done = true;
                }
            });
            while (!flag.done)
                utils.sleep(100);

            // Free products are listed without billing data. Paid products are listed only when
            // details came back: they take their price text from the details and count as
            // purchased when the history holds their ID. Paid products without details are left
            // out.
            for (ProductItem item : (ArrayList<ProductItem>) deckItems) {
                if (item.free) {
                    settings.getProducts().add(item);
                    continue;
                }
                ProductDetails details2 = (ProductDetails)details.get(item.productId);
                if (details2 != null) {
                    item.price = details2.a().a();
                    item.productDetails = details2;
                    if (purchases.contains(details2.b()))
                        item.purchased = true;
                    settings.getProducts().add(item);
                }
            }
        }
        return null;
    }

    /**
     * Builds the mode 0 detail page on the UI thread: a section with the title and the count and
     * price line, an action button row, then a description section. DeckTableRefresher posts this
     * method, so it also ends the wait dialog and clears the busy flag.
     */
    private void showDeckDetail() {
        utils.hideWaitDialog();
        settings.busy = false;

        TableDef tableDef = newTableDef();
        String[] cells = formatDeckRow(productItem);

        // Update takes precedence over download, and only products that are neither paid for nor
        // free show the buy label; code mode relabels the button from the download status alone.
        String buttonLabel;
        if (productItem.hasUpdate)
            buttonLabel = "Update";
        else if (productItem.purchased || productItem.free)
            buttonLabel = "Download";
        else
            buttonLabel = "Buy + Download";
        if (codeMode)
            buttonLabel = (productItem.status == 2 ? "Download" : "Update");

        tableDef.addSection("\n" + productItem.title + "\n" + cells[1] + "\n", null);
        // addRow takes a section index, and the section count minus one is the section just added.
        tableDef.addRow(tableDef.getRows().size() - 1, 3, buttonLabel, null, "", null, false, true, null).setState(1);
        TableSection section = tableDef.addSection("\n" + utils.translate("Description"), null);
        tableDef.addRow(tableDef.getRows().size() - 1, 1, productItem.description, null, null, null, false, false, null);

        // The description row uses font size 24 on tablets and 27 on phones, applied to the last
        // row of the description section.
        int h;
        if (utils.isTablet())
            h = 24;
        else
            h = 27;
        ((TableRow) section.getRows().get(section.getRows().size() - 1)).setFontSize(h);

        tableDef.setEditable(false);
        deckTable.setTableDef(tableDef);
    }

    /**
     * Searches every lecture group built from CodeSet rows for an exact ID match; returns null
     * when none matches.
     */
    private LectureGroup findLectureById(String lectureID) {
        for (Object obj : allLectures) {
            LectureGroup lecture = (LectureGroup)obj;
            if (lecture.id.equals(lectureID))
                return lecture;
        }
        return null;
    }

    /**
     * Searches the shared product list by product ID and returns the first match, or null; only
     * products already stored there can be found.
     */
    private ProductItem findDeckById(String deckID) {
        for (ProductItem item : (ArrayList<ProductItem>) settings.getProducts())
            if (item.productId.equals(deckID))
                return item;
        return null;
    }

    /**
     * Works like findLectureById but over the selected lectures only; the add dialog relies on it
     * to refuse an ID that is already chosen.
     */
    private LectureGroup findSelectedLecture(String lectureID) {
        for (Object obj : selectedLectures) {
            LectureGroup lecture = (LectureGroup)obj;
            if (lecture.id.equals(lectureID))
                return lecture;
        }
        return null;
    }

    private void onDeckClicked(TableRow tableRow) {
        int mode = this.mode;

        // Web entries never buy: webType 1 opens the product description as a page, and the other
        // types pick one of two links.
        if (isWebEntry) {
            ProductItem item = (ProductItem)tableRow.getData();
            if (webType == 1) {
                // One package uses a fixed subtitle instead of the product title.
                String subtitle = utils.getAppPackage().equals("com.fillmore.jp.dokugaku") ? "Webテキスト" : item.title;
                utils.setActivityArgs(item.description, subtitle);
                utils.launchActivity(this, BrowserActivity.class);
            } else {
                // The link may hold two URLs separated by "="
                String url = item.description;
                // Exactly two parts means "A=B" opens A on a tablet and B on a phone; any other
                // count opens the full text unchanged.
                String[] fields = url.split("=", -1);
                if (fields.length == 2) {
                    if (utils.isTablet())
                        url = fields[0];
                    else
                        url = fields[1];
                }
                utils.setActivityArgs(url, item.title);
                utils.launchActivity(this, BrowserActivity.class);
            }
            return;
        }

        // On the detail page, a tap on any row starts the purchase or download.
        if (mode == 0) {
            startPurchase();
            return;
        }

        // In the list, a tap opens this activity again with the product first, then three empty
        // strings and 0, so the new instance runs in mode 0 with webType 0. Modes 2 to 4 do
        // nothing on a tap.
        if (mode == 1) {
            ProductItem item = (ProductItem)tableRow.getData();
            utils.setActivityArgs(item, "", "", "", 0);
            utils.launchActivity(this, PaidDecksActivity.class);
        }
    }

    /**
     * Turns on lecture grouping by creating the three lists on first use, then empties them.
     * Outside code mode the selection is rebuilt from the tab-separated LectureIDList setting with
     * empty names, which onProductsLoaded fills in later; a missing or empty setting leaves
     * nothing selected. In code mode, fetchDecks chooses the selection from CodeSet rows.
     */
    private void resetLectureList() {
        if (selectedLectures == null) {
            selectedLectures = new ArrayList();
            lectureIds = new ArrayList();
            allLectures = new ArrayList();
        }

        selectedLectures.clear();
        lectureIds.clear();
        allLectures.clear();

        if (!codeMode) {
            String lectureString = utils.getSetting("LectureIDList");
            if (lectureString == null)
                lectureString = "";
            if (lectureString.length() == 0)
                return;
            String[] lectureIDs = lectureString.split("\t", -1);
            for (int i = 0; i < lectureIDs.length; i++) {
                LectureGroup lecture = new LectureGroup(lectureIDs[i], "");
                selectedLectures.add(lecture);
            }
        }

    }
    /**
     * Runs on a worker thread for the detail page's product: it fetches the product's deck offers,
     * then downloads, updates or finishes each deck, and returns an error message or null. The
     * first failing deck stops the loop, and decks handled before it stay as they are.
     */
    private String downloadDecks() {
        String storeName = getStoreName();
        // The sectioned editions identify the product by its ID, the flat one by its product code.
        String productToken = useProductId ? productItem.productId : productItem.productCode;
        final String url = String.format(Locale.US, "https://decks.example/Flashcards/HandlePaid%s.aspx?prod=%s", storeName, productToken);

        HttpResponse response = utils.httpGet(url);
        if (response.error != null)
            return response.error;
        if (response.body.startsWith("Error::"))
            return response.body.substring(7);

        String decksString = response.body;

        String[] rows = decksString.split("\r\n", -1);
        ArrayList deckOffers = new ArrayList();
        // Row 0 is skipped, and rows with fewer than 4 fields are ignored; a fifth field is
        // optional and counts as 0 when absent.
        for (int i = 1; i < rows.length; i++) {
            String[] fields = rows[i].split("\t", -1);
            if (fields.length < 4)
                continue;
            DeckOffer offer = new DeckOffer(utils.parseInt(fields[0]), utils.parseInt(fields[1]), fields[2], fields[3], fields.length >= 5 ? utils.parseInt(fields[4]) : 0);
            deckOffers.add(offer);

            // The offer is already in the list, so changing its ID here still affects the loop
            // below: offers for IDs 91 to 96 all install as deck 99.
            if (settings.recentDecksEdition && offer.deckId >= 91 && offer.deckId <= 96)
                offer.deckId = 99;
        }
        if (deckOffers.size() == 0)
            return "No decks found for product: " + productItem.productCode;

        // Progress is shown only when there is more than one deck.
        boolean showProgress = (deckOffers.size() > 1);

        Deck2 parentDeck = null;
        // A parent folder is used when there are several decks, or in the download-code edition,
        // unless parent decks are turned off; turning them off also hides progress.
        if ((showProgress || settings.downloadCodeEdition) && !settings.noParentDecks) {
            if (!useProductId) {
                // Before an update in the flat format, the folder of the first installed offered
                // deck is renamed to the current title, so the lookup by name below finds it
                // instead of creating a second folder.
                if (productItem.hasUpdate) {
                    Deck2 deck = null;
                    for (Object obj : deckOffers) {
                        DeckOffer offer = (DeckOffer)obj;
                        deck = Deck2.findById(settings.getDb(), offer.deckId, true);
                        if (deck != null)
                            break;
                    }
                    if (deck != null) {
                        Deck2 deck2 = Deck2.findFolderById(settings.getDb(), deck.getParentId(), false);
                        if (deck2 != null && !deck2.getName().equals(productItem.title))
                            deck2.setName(productItem.title);
                    }
                }

                parentDeck = Deck2.findByName(settings.getDb(), productItem.title);
                if (parentDeck == null)
                    parentDeck = settings.createParentDeck(productItem.title);
            } else {
                // The sectioned editions match the folder by product ID, so a changed title
                // renames the existing folder instead of creating another one.
                parentDeck = Deck2.findByProductId(settings.getDb(), productItem.productId);
                if (parentDeck == null) {
                    parentDeck = settings.createParentDeck(productItem.title);
                    parentDeck.setProductId(productItem.productId);
                } else if (!parentDeck.getName().equals(productItem.title))
                    parentDeck.setName(productItem.title);
            }
        } else if (settings.noParentDecks)
            showProgress = false;

        int i = 0;
        int priority = 0;
        for (Object obj : deckOffers) {
            DeckOffer offer = (DeckOffer)obj;

            // Before each deck, progress is its index over the total, so 4 offers report 0, 25, 50
            // and 75 percent. The index is copied to a final local so the posted Runnable can use
            // it.
            if (showProgress) {
                final int progress = i;
                utils.getHandler().post(new Runnable() {
                    public void run() {
                        utils.updateProgressDialog(settings.getCurrentActivity(), "Downloading...\n" + productItem.title, 100 * progress / deckOffers.size());
                    }
                });
            }

            Deck2 deck = Deck2.findById(settings.getDb(), offer.deckId, true);
            if (deck == null) {
                // Installing a new deck marks the product purchased, unless this is a sample
                // download.
                if (!sampleMode)
                    productItem.purchased = true;
                String adsID = sampleMode ? productItem.productId + "_sample" : productItem.productId;
                String adsName = offer.name;
                // The description joins two description lines and the category with newlines. Each
                // of the three checks drops one trailing newline, so "A\n\n", produced when both
                // later parts are empty, becomes "A".
                String description = String.format(Locale.US, "%s\n%s\n%s", productItem.descriptionLine1, productItem.descriptionLine2, productItem.category);
                if (description.endsWith("\n"))
                    description = description.substring(0, description.length() - 1);
                if (description.endsWith("\n"))
                    description = description.substring(0, description.length() - 1);
                if (description.endsWith("\n"))
                    description = description.substring(0, description.length() - 1);

                Deck2 parentDeck2 = parentDeck;
                // In the recent-decks edition, deck 99 is installed without a parent.
                if (settings.recentDecksEdition && offer.deckId == 99)
                    parentDeck2 = null;
                String errorString = settings.getTransferController().downloadNewDeck(adsID, adsName, offer.deckId, offer.version, productItem.description, description, parentDeck2, showProgress);
                if (errorString != null)
                    return errorString;
            } else {
                // An installed deck is updated only when the offer's version is newer; otherwise
                // any pending update it holds is finished.
                if (offer.version > deck.getVersion()) {
                    String errorString = settings.getTransferController().updateDeck(deck, offer.name, offer.deckId, offer.version, showProgress);
                    if (errorString != null)
                        return errorString;
                } else if (deck.getPendingUpdate() != null)
                    settings.getTransferController().finishPendingUpdate(settings.getMainActivity(), deck, false);
            }

            // During an update the decks get consecutive order values in offer order, and the
            // parent saves that order after the loop.
            if (productItem.hasUpdate) {
                Deck2 deck3 = Deck2.findById(settings.getDb(), offer.deckId, true);
                if (deck3 != null)
                    deck3.setOrder(priority);
                priority++;
            }
            i++;
        }

        if (productItem.hasUpdate && parentDeck != null)
            parentDeck.saveChildOrder();

        return null;
    }

    /**
     * Worker-thread body for startLectureFetch; the result is handed to onProductsLoaded through
     * the handler.
     */
    private class DeckLoader implements Runnable {
        public void run() {
            String error = fetchDecks();
            utils.getHandler().post(new Runnable() {
                public void run() {
                    onProductsLoaded(error);
                }
            });
        }
    }
    /**
     * The list and hasUpdates are cleared before the thread starts, so a reload never mixes in old
     * entries or an old update flag.
     */
    private void startLectureFetch() {
        utils.showWaitDialog(this);
        settings.busy = true;
        settings.getProducts().clear();
        hasUpdates = false;
        new Thread(new DeckLoader()).start();
    }

    /**
     * Does no network work: it only posts showDeckDetail, which uses the product passed into this
     * activity.
     */
    private class DeckTableRefresher implements Runnable {
        public void run() {
            utils.getHandler().post(new Runnable() {
                public void run() {
                    showDeckDetail();
                }
            });
        }
    }
    /**
     * Entry point for the detail page once billing connects.
     */
    private void startCodeFetch() {
        utils.showWaitDialog(this);
        settings.busy = true;
        new Thread(new DeckTableRefresher()).start();
    }

    /**
     * Called on the DownloadFinisher thread. The download runs there, and all view and deck-tree
     * work is posted back.
     */
    private void finishDownload() {
        final String result = downloadDecks();
        utils.getHandler().post(new Runnable() {
            public void run() {
                // In the recent-decks edition, deck 2 is refreshed and deck 99's children are
                // rebuilt from Deck2.listDecks, and then all decks are saved; this happens even
                // when the download failed.
                if (settings.recentDecksEdition) {
                    Deck2 oeDeck = Deck2.findById(settings.getDb(), 2, false);
                    if (oeDeck != null)
                        settings.refreshDeck(oeDeck, null);
                    Deck2 recentlyAddedDeck = Deck2.findById(settings.getDb(), 99, false);
                    if (recentlyAddedDeck != null) {
                        recentlyAddedDeck.getChildren().clear();
                        ArrayList cards = Deck2.listDecks(settings.getDb(), true, false, false, 0, false);
                        for (Object obj : cards) {
                            Deck2 deck = (Deck2)obj;
                            recentlyAddedDeck.getChildren().add(deck);
                        }
                        recentlyAddedDeck.saveChildren(null, true);
                    }
                    Deck2.saveAll(settings.getDb());
                }

                // Both dialogs are closed because downloadDecks may have opened a progress dialog.
                utils.hideWaitDialog();
                utils.hideProgressDialog();
                settings.busy = false;
                if (result != null) {
                    utils.showAlert("Error", result, 1, null);
                    return;
                }
                // On success, the home screen is told to reload its decks and the current activity
                // closes.
                utils.setPendingScreen(settings.getHomeScreen());
                utils.setReloadDecks(true);
                settings.getCurrentActivity().finish();
            }
        });
    }
    private class DownloadFinisher implements Runnable {
        public void run() {
            finishDownload();
        }
    }
    /**
     * Uses the current activity for the wait dialog, because the billing listener also calls this
     * method.
     */
    private void startPurchaseFetch() {
        utils.showWaitDialog(settings.getCurrentActivity());
        settings.busy = true;
        new Thread(new DownloadFinisher()).start();
    }

    // Reports a used download code to the server
    private class CodeCountUpdater implements Runnable {
        String lectureId;
        public CodeCountUpdater(String lectureId) {
            super();
            this.lectureId = lectureId;
        }
        /**
         * The POST body is one CRLF-terminated line, "UpdateCodeUsedCount|app path|lecture ID".
         * Its reply is ignored, and the lecture list is reloaded on the UI thread afterwards
         * either way.
         */
        public void run() {
            String productId = utils.getAppPackage();
            String pathName = utils.getPathName(productId.replace(".", "/"));
            String storeName = getStoreName();
            final String url = String.format(Locale.US, "https://decks.example/Flashcards/HandlePaid%s.aspx", storeName);

            String s = String.format(Locale.US, "UpdateCodeUsedCount|%s|%s\r\n", pathName, lectureId);
            utils.httpPost(url, s);
            utils.getHandler().post(new Runnable() {
                public void run() {
                    resetLectureList();
                    startLectureFetch();
                }
            });
        }
    }

    /**
     * Footer callback: action 29 shows every product and action 30 only those with updates; other
     * actions are ignored.
     */
    private void handleAction(int action) {
        if (action == 29) {
            showUpdatesOnly = false;
            refreshTable();
        }
        if (action == 30) {
            showUpdatesOnly = true;
            refreshTable();
        }
    }

    /**
     * Rebuilds the whole table from the shared list in one of four layouts, checked in this order:
     * web entries, updates only, lecture sections, then the purchasable and purchased sections.
     */
    private void refreshTable() {
        TableDef tableDef = newTableDef();

        if (isWebEntry) {
            tableDef.addSection(null, null);
            for (Object obj : settings.getProducts()) {
                ProductItem item = (ProductItem)obj;
                // Web rows carry their product as row data for onDeckClicked; the flag after the
                // two nulls is set only for webType 1.
                tableDef.addRow(tableDef.getRows().size() - 1, 0, item.title, null, null, null, webType == 1, true, item);
            }
            deckTable.setTableDef(tableDef);
            return;
        }

        // Update rows show the subtitle, then the status text in code mode or the count and price
        // line otherwise.
        if (showUpdatesOnly) {
            String sectionTitle = hasUpdates ? "Available Updates": "No updates available";
            tableDef.addSection(sectionTitle, null);
            for (Object obj : settings.getProducts()) {
                ProductItem item = (ProductItem) obj;
                if (item.hasUpdate) {
                    String[] cells = formatDeckRow(item);
                    tableDef.insertRow(tableDef.getRows().size() - 1, 26, item.title, cells[0] + "\t" + (cells[2] != null ? cells[2] : cells[1]), null, null, 0, true, true, false, true, false, false, item);
                }
            }
            deckTable.setTableDef(tableDef);
            return;
        }

        // Each lecture section is headed by the lecture name, which stays empty until
        // onProductsLoaded fills it in.
        if (selectedLectures != null) {
            for (Object obj : selectedLectures) {
                LectureGroup lecture = (LectureGroup)obj;
                tableDef.addSection(lecture.name, null);
                for (Object obj2 : lecture.products) {
                    ProductItem item = (ProductItem)obj2;
                    String[] cells = formatDeckRow(item);
                    tableDef.insertRow(tableDef.getRows().size() - 1, 26, item.title, cells[0] + "\t" + (cells[2] != null ? cells[2] : cells[1]), null, null, 0, true, true, false, true, false, false, item);
                }
            }
            deckTable.setTableDef(tableDef);
            return;
        }

        // The section title depends on the edition, memberType and the package.
        String canPurchaseTitle;
        if (settings.japaneseEdition && !showUpdatesOnly) {
            if (utils.nonNull(memberType).equals("member"))
                canPurchaseTitle = "Web会員向けアプリ";
            else if (utils.getAppPackage().equals("com.fillmore.jp.e-boki3") || utils.getAppPackage().equals("com.fillmore.jp.kiken"))
                canPurchaseTitle = "ダウンロード可能なコンテンツ";
            else
                canPurchaseTitle = "Available for Purchase";
        } else
            canPurchaseTitle = "Available for Purchase";
        tableDef.addSection(canPurchaseTitle, null);
        boolean hasPurchased = false;

        // Only products whose category matches memberType are listed, and purchased ones are held
        // back for the second section. Any purchased product sets hasPurchased, whatever its
        // category, so the Purchased header can appear with no rows under it.
        for (Object obj : settings.getProducts()) {
            ProductItem item = (ProductItem) obj;

            if (item.purchased)
                hasPurchased = true;
            else if (utils.nonNull(item.category).equals(utils.nonNull(memberType))) {
                String[] cells = formatDeckRow(item);
                tableDef.insertRow(tableDef.getRows().size() - 1, 26, item.title, cells[0] + "\t" + cells[1], null, null, 0, true, true, false, true, false, false, item);
            }
        }

        if (hasPurchased) {
            tableDef.addSection(utils.translate("Purchased"), null);
            for (Object obj : settings.getProducts()) {
                ProductItem item = (ProductItem) obj;
                if (item.purchased && utils.nonNull(item.category).equals(utils.nonNull(memberType))) {
                    String[] cells = formatDeckRow(item);
                    tableDef.insertRow(tableDef.getRows().size() - 1, 26, item.title, cells[0] + "\t" + cells[1], null, null, 0, true, true, false, true, false, false, item);
                }
            }
        }

        deckTable.setTableDef(tableDef);
    }

    /**
     * Returns three cells: the subtitle; the count text, six spaces and the price; and, in code
     * mode only, a download status (null otherwise).
     */
    private String[] formatDeckRow(ProductItem item) {
        String subtitle = item.subtitle;
        String cardNumber;
        String price = "";
        // A cardCount of 1 gives "1 Card", and 40 gives "40 Cards".
        cardNumber = String.format(Locale.US, "%d %s", item.cardCount, item.cardCount == 1 ? "Card" : "Cards");

        // A subtitle of the form "text|count" overrides the card count
        int pos = subtitle.indexOf("|");
        // A subtitle of "Unit 1|12 lessons" becomes "Unit 1" with the count text "12 lessons".
        if (pos != -1) {
            cardNumber = subtitle.substring(pos + 1);
            subtitle = subtitle.substring(0, pos);
        }

        // A lone "-" means no subtitle.
        if (subtitle != null && subtitle.equals("-"))
            subtitle = "";
        // The price is blank for updates, for purchased products and for everything in lecture
        // mode. Free products show a translated word, web mode shows a fixed label, and a missing
        // store price shows "Error".
        if (item.hasUpdate || selectedLectures != null || item.purchased)
            price = "";
        else if (item.free)
            price = utils.translate("Free");
        else if (webMode)
            price = "$1.88";
        else {
            price = item.price;
            if (price == null)
                price = "Error";
        }

        // Status 2 maps to not downloaded, 3 to update available, and any other value to
        // downloaded.
        String subtitle2 = (codeMode ? (item.status == 2 ? "Not Downloaded" : (item.status == 3 ? "Update Available" : "Downloaded")) : null);
        return new String[] { subtitle, cardNumber + "      " + price, subtitle2};
    }

    /**
     * Asks for one ID. The input is lower-cased before matching, so a server lecture ID is
     * accepted only if it is already lower case.
     */
    private void showAddLectureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(utils.translate(settings.japaneseEdition ? "Lecture ID" : "Login Name"));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout outerView = new LinearLayout(this);
        outerView.setOrientation(LinearLayout.HORIZONTAL);
        outerView.addView(input, utils.linearLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0, 50, 50));
        builder.setView(outerView);

        builder.setPositiveButton(settings.japaneseEdition ? "ダウンロード" : "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String lectureString = input.getText().toString();
                // Empty input closes the dialog with no effect.
                if (lectureString == null || lectureString.length() == 0)
                    return;

                String lectureID = lectureString.toLowerCase();
                // An ID that is already selected is refused, an ID the server reported is added
                // and saved, and any other ID is reported as not found.
                LectureGroup lecture = findSelectedLecture(lectureID);
                if (lecture != null)
                    utils.showAlert(null, settings.downloadCodeEdition ? "Download code already added." : "Lecture ID already added.", 1, null);
                else if (lectureIds.contains(lectureID)) {
                    lecture = new LectureGroup(lectureID, "");
                    selectedLectures.add(lecture);
                    saveLectureIds();
                    // The download-code edition first reports the use to the server, and
                    // CodeCountUpdater reloads the list afterwards.
                    if (settings.downloadCodeEdition) {
                        utils.showWaitDialog(PaidDecksActivity.this);
                        new Thread(new CodeCountUpdater( lectureID)).start();
                    } else {
                        resetLectureList();
                        startLectureFetch();
                    }
                } else
                    utils.showAlert(null, settings.downloadCodeEdition ? "Download code not found." : "Lecture ID not found.", 1, null);
            }
        });
        builder.setNegativeButton(settings.japaneseEdition ? "キャンセル" : "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Stores the selected IDs, tab-joined in selection order, in the LectureIDList setting that
     * resetLectureList and fetchDecks read.
     */
    private void saveLectureIds() {
        ArrayList lectureIds = new ArrayList();
        for (Object obj : selectedLectures) {
            LectureGroup lecture = (LectureGroup)obj;
            lectureIds.add(lecture.id);
        }
        utils.putSetting("LectureIDList", utils.join(lectureIds, "\t"));
    }
    /**
     * Handler for the button on the bar shown in list mode with lecture grouping.
     */
    private void onAddLectureClicked() {
        showAddLectureDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has flagged creation as aborted, none of the setup below runs.
        if (creationAborted)
            return;

        // Five positional arguments set by the launcher through utils.setActivityArgs are consumed
        // and then cleared; onDeckClicked passes a product, three empty strings and 0.
        productItem = (ProductItem)utils.getActivityArgs().get(0);
        loginName = (String)utils.getActivityArgs().get(1);
        password = (String)utils.getActivityArgs().get(2);
        lectureCode = (String)utils.getActivityArgs().get(3);
        webType = (Integer)utils.getActivityArgs().get(4);
        utils.getActivityArgs().clear();

        isWebEntry = (webType != 0);
        // webType 3 is a member-area entry: it shows the normal list filtered to member products,
        // and the visit is recorded in MemberAreaEntered.
        if (webType == 3) {
            isWebEntry = false;
            webType = 0;
            memberType = "member";
            utils.putIntSetting("MemberAreaEntered", 1);
        }

        // With no product, a loginName of "x" and an empty password, for example, the mode is 2.
        if (productItem != null)
            mode = 0;
        else
            mode = (loginName.length() == 0 ? 1 : (password.length() == 0 ? 2 : (lectureCode.length() == 0 ? 3 : 4)));

        // Web mode is turned on for web entries, debug mode, member areas and two packages; it
        // skips the billing queries and payment.
        if (isWebEntry || settings.debugMode || memberType != null)
            webMode = true;
        if (settings.japaneseEdition && (utils.getAppPackage().equals("com.fillmore.jp.e-boki3") || utils.getAppPackage().equals("com.fillmore.jp.kiken")))
            webMode = true;

        useProductId = (settings.downloadCodeEdition || settings.recentDecksEdition || settings.productIdEdition);
        codeMode = settings.downloadCodeEdition;

        // One package and the download-code edition group products by lecture; creating the lists
        // here is what switches that grouping on.
        if (utils.getAppPackage().equals("com.fillmore.jp.anki") || settings.downloadCodeEdition) {
            webMode = true;
            resetLectureList();
        }

        settings.refreshPending = false;
        LinearLayout outerView = new LinearLayout(this);
        outerView.setOrientation(LinearLayout.VERTICAL);

        // The footer title falls back through edition, entry type and mode. In list mode without a
        // web entry it is cleared, and flags 28 are set, which go with the two tab labels set
        // below.
        String footerTitle = settings.japaneseEdition ? "アプリ一覧" : "FIX ME";
        if (isWebEntry) {
            footerTitle = (webType == 1 ? "Webテキスト目次" : "図解＆ナレーション講義");
            if (utils.getAppPackage().equals("com.fillmore.jp.e-boki3") || utils.getAppPackage().equals("com.fillmore.jp.kiken"))
                footerTitle = "講義の視聴";
        } else if (memberType == "member") {
            footerTitle = "Web会員向け特典";
        }

        int footerFlags;
        if (mode == 0)
            footerTitle = productItem.title;
        else if (mode == 2)
            footerTitle = loginName;
        else if (mode == 3)
            footerTitle = password;
        else if (mode != 1)
            footerTitle = lectureCode;

        if (!isWebEntry && mode == 1) {
            footerTitle = "";
            footerFlags = 28;
        } else
            footerFlags = 0;

        // Footer actions are routed to handleAction.
        tabView = new FooterView(this, footerTitle,true, 11, footerFlags, new ActionCallback() {
            public void onAction(int action) {
                handleAction(action);
            }
        });
        outerView.addView(tabView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        setTitle(tabView.getTitle());

        if (footerFlags == 28) {
            String title = (memberType != null && memberType.equals("member")? "有料アプリ" :
                    utils.getAppPackage().equals("com.fillmore.jp.anki") ? utils.translate("Materials") : (settings.downloadCodeEdition ? "Material" : utils.translate("Paid")));
            tabView.setTabLabel(0, title);
            tabView.setTabLabel(1, utils.translate("Updates"));
            tabView.highlightTab(0);
        }

        // Row taps go to onDeckClicked; rows are highlighted in every mode except the detail page.
        deckTable = new TableListView(this, newTableDef(), false, new RowClickListener() {
            public void onRowClick(TableRow tableRow, boolean accessoryClicked) {
                onDeckClicked(tableRow);
            }
        });
        if (mode != 0)
            deckTable.highlighted = true;
        outerView.addView(deckTable, utils.linearLayoutParams(-1, -2, 1, 0, 0));

        // The add bar appears only in list mode with lecture grouping, and a flexible spacer on
        // each side centers its button.
        if (mode == 1 && selectedLectures != null) {
            addLectureBar = new LinearLayout(this);
            addLectureBar.setOrientation(LinearLayout.HORIZONTAL);
            addLectureBar.setBackgroundColor(settings.getThemeManager().getTheme().getBarColor());
            outerView.addView(addLectureBar, -1, utils.dpToPx(68));

            View v = utils.createButton(this, settings.japaneseEdition ? "Add Lecture" : "Enter Login Name", true,24, settings.getThemeManager().getTheme().getTextColor(), 30, 30, 0, 0, 1);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onAddLectureClicked();
                }
            });

            View spacerView = new View(this);
            addLectureBar.addView(spacerView, utils.linearLayoutParams(0 - 2, -1, 1, 0, 0));
            addLectureBar.addView(v, utils.linearLayoutParamsWithMargins(0 - 2, -1, 0, 0, 0, 0, 0));
            spacerView = new View(this);
            addLectureBar.addView(spacerView, utils.linearLayoutParams(0 - 2, -1, 1, 0, 0));
        }

        // Result handler for the payment flow: the busy flag set by startPurchase is cleared
        // first. Code 0 downloads only when a first purchase exists and its b() value is 1;
        // otherwise it shows a message, and any other code shows the canceled alert.
        billingClient = BillingClient.c(this)
                .c(new h0.e_2() {
            @Override
            public void a(BillingResult result, List purchases) {
                settings.busy = false;
                int resultCode = result.b();
                // 7 = item already owned, 0 = ok
                if (resultCode == 7)
                    startPurchaseFetch();
                else if (resultCode == 0) {
                    Purchase purchase = (purchases != null && purchases.size() >= 1 ? (Purchase) purchases.get(0) : null);
                    if (purchase == null)
                        utils.showAlert(null, "No purchase information returned.", 1, null);
                    else if (purchase.b() == 1)
                        startPurchaseFetch();
                    else
                        utils.showAlert(null, "Purchase pending...", 1, null);
                } else
                    utils.showAlert(null, "Purchase canceled.", 1, null);
            }
        })
            .b()
            .a();
        // The first fetch starts only from this callback, and only after a result of 0: mode 0
        // builds the detail page and mode 1 loads the list, while other modes load nothing. The
        // second callback shows a connection alert.
        billingClient.f(new b_2() {
            @Override
            public void a(BillingResult result) {
                if (result.b() == 0) {
                    if (mode == 0)
                        startCodeFetch();
                    if (mode == 1)
                        startLectureFetch();
                }
            }

            @Override
            public void b() {
                utils.showAlert(null, "Unable to connect to Google Play store.",0, null);
            }
        });

        setContentLayout(outerView);
    }

    private TableDef newTableDef() {
        return new TableDef();
    }

    /**
     * Products that are free, already purchased, in need of an update, or in web mode skip payment
     * and download directly. Otherwise the payment flow is launched with the productDetails that
     * fetchDecks attached. A non-zero launch result clears the busy flag and shows an alert; the
     * outcome of a launched flow arrives in the listener set up in onCreate.
     */
    public void startPurchase() {
        if (productItem.free || productItem.purchased || productItem.hasUpdate || webMode)
            startPurchaseFetch();
        else {
            settings.busy = true;
            ImmutableList productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.a()
                            .b(productItem.productDetails)
                            .a());
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.a()
                            .b(productList)
                            .a();
            BillingResult responseCode = billingClient.b(this, billingFlowParams);

            if (responseCode.b() != 0) {
                settings.busy = false;
                utils.showAlert(null,"Error starting billing process.", 1, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is null when onCreate returned early.
        if (billingClient != null)
            billingClient.a();
    }

    /**
     * Chooses the server page suffix for every request. The first edition flag that is set wins,
     * in the order recent-decks, download-code, Japanese, so an app with two flags set uses the
     * earlier one.
     */
    static public String getStoreName() {
        if (AppSettings.getInstance().recentDecksEdition)
            return "GTown2";
        if (AppSettings.getInstance().downloadCodeEdition)
            return "Ninety";
        if (AppSettings.getInstance().japaneseEdition)
            return "Fillmore";
        return "Unknown";
    }
}
