/*
 * Lets the user search the web for images and attach one to a field of a flashcard. onCreate reads
 * its arguments from utils.getPendingArgs() and builds the screen. A search posts the query to the
 * server on a background thread and hands the reply to onSearchResult on the main thread. That
 * method fills results with ImportTag entries and starts ImageLoader, which runs loadImage for
 * each tag through a PickerDialog. loadImage downloads and scales the image, writes it to tempDir
 * and updates its table row. The paused and settingsOpened flags, set by the lifecycle methods,
 * decide whether background work may still touch the screen.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcardslite.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppSettings;
import app.settings.AppUtils;

import listener.ActionCallback;
import listener.CellTextProvider;
import listener.ItemListener;
import listener.RowClickListener;

import table.MenuItem;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import data.HttpResponse;
import data.ImportTag;
import data.PickerDialog;

public class ImageWebActivity extends BaseActivity
{
    // class members, state

    final private AppUtils  utils = AppUtils.getInstance();
    /**
     * Shared settings instance; the "Web Image Settings" screen definition is stored in its map,
     * so it outlives this activity.
     */
    final private AppSettings app = AppSettings.getInstance();
    /**
     * Set in onPause and cleared in onResume and onRestart; loadImage and onSearchResult stop
     * early while it is set, unless settingsOpened is also set.
     */
    private boolean              paused;
    /**
     * Set while the settings screen launched by openSettings covers this one, so downloads and
     * results keep going during that pause; onRestart clears it on return.
     */
    private boolean              settingsOpened;

    /**
     * Folder where downloaded images are written; search() empties it before each new query, so
     * files from an earlier search are gone.
     */
    private String               tempDir;
    /**
     * ImportTag entries in server order; the index of a tag here equals the index of its table
     * row, which loadImage and onImageTapped rely on.
     */
    private ArrayList            results;
    /**
     * Number of leading results that have table rows; starts at 6 (or fewer) after a search and
     * grows by 12 with each showMore, capped at results.size().
     */
    private int                  shownCount;
    /**
     * Bounding box for the in-memory thumbnail kept on each tag, 150 dp on both sides.
     */
    private int                  thumbSize;
    private String               initialSearch;
    private boolean              autoSearch;
    private CardItem             targetCard;
    private int                  targetField;
    /**
     * Bounding box for the image file saved to tempDir, taken from the pending arguments.
     */
    private int                  maxSize;
    private ItemListener         settingsListener;

    /**
     * Static, so it survives between openings of this screen: if it opens again for the same card
     * and field with no search text of its own, lastSearch is put back in the search field.
     */
    static CardItem lastCard;
    static int lastSlot;
    static String lastSearch;

    // views

    private LinearLayout        rootLayout;
    private FooterView          footer;
    private EditText            searchField;
    private TextView            countLabel;
    private TableListView       table;
    private LinearLayout        optionsBar;
    private Button              showMoreButton;

    /**
     * Sends the query to the server's image search endpoint off the main thread and posts the
     * reply back to onSearchResult through the utils handler.
     */
    private class SearchTask implements Runnable
    {
        String query;

        public SearchTask(String query)
        {
            this.query = query;
        }

        @Override
        public void run()
        {
            final ArrayList urlArray = new ArrayList();

            if (urlArray.size() != 0)
                utils.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run() {onSearchResult(urlArray, null);}
                    });
            else
            {
                final HttpResponse response;
                HashMap params = new HashMap();

                // The query goes as the single form parameter "searchText" in the POST body.
                params.put("searchText", query);
                String sendStr = utils.encodeParams(params);
                String fullUrl = utils.getServerUrl() + "/api/ImageSearch";
                response = utils.post(fullUrl, sendStr);

                // onSearchResult touches views, so it must run on the handler's thread rather than
                // this worker thread.
                utils.getHandler().post(new Runnable()
                    {
                        @Override
                        public void run() {onSearchResult(null, response);}
                    });
            }
        }
    }

    /**
     * Called once for each tag by the PickerDialog provider in ImageLoader; it fills the tag and
     * its row and always returns null. The pause check comes both before and after the download,
     * because the download can take long enough for the user to leave the screen.
     */
    private String loadImage(final int tableCount, Object ioTag, String rowText, String rowSub)
    {
        if (paused && !settingsOpened)
            return null;

        ImportTag   tag = (ImportTag)ioTag;
        int index = results.indexOf(tag);
        // State 1 marks a tag already handled, whether it loaded or not, so a later showMore does
        // not fetch the same URL again.
        if (tag.state == 1)
            return null;
        // Tags beyond shownCount have no row yet; they are left in state 0 and fetched after
        // showMore raises the count.
        if (index < 0 || index >= shownCount)
            return null;

        HttpResponse response = utils.download(tag.url);
        if (paused && !settingsOpened)
            return null;

        Bitmap bitmap;
        String sizeLabel = null;
        String fileBase = null;

        // Bodies with an error, no bytes, or a first byte of 0x3c are not decoded, leaving bitmap
        // null.
        if (response.error == null && response.data.length != 0 && response.data[0] != 0x3c)
        {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPurgeable = true;
            op.inInputShareable = true;
            bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, op);
        }
        else
            bitmap = null;

        if (bitmap != null)
        {
            // scale large images down

            Point newSize = utils.fitSize(
                new Point(bitmap.getWidth(), bitmap.getHeight()),
                new Point(maxSize, maxSize));
            // Images are only shrunk, never enlarged: scaling happens only when a side exceeds the
            // fitted size, and the original bitmap is recycled once replaced.
            if (bitmap.getWidth() > newSize.x || bitmap.getHeight() > newSize.y)
            {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newSize.x, newSize.y, false);
                bitmap.recycle();
                bitmap = scaled;
            }

            // optionally show image pixel dimensions, don't show for standard sizes

            if (bitmap.getWidth() != maxSize && bitmap.getHeight() != maxSize)
                sizeLabel = String.format(Locale.US, "%d x %d", bitmap.getWidth(), bitmap.getHeight());

            // The file name is the sanitized, shortened base name from the URL plus its
            // lower-cased extension, and the same extension picks the output format below.
            String urlName = utils.getFileBase(tag.url);
            fileBase = String.format(Locale.US, "%s.%s",
                utils.shortName(utils.sanitizeName(urlName)),
                utils.getExtension(urlName).toLowerCase());
            String fileExt = utils.getExtension(fileBase);

            // write image to temp folder, PNG or JPEG

            try
            {
                // The file is written from the maxSize-bounded bitmap, before the thumbnail
                // reduction, so onImageTapped attaches the larger version.
                FileOutputStream out = new FileOutputStream(tempDir + fileBase);
                boolean written;
                // PNG keeps its format lossless at quality 100. Any other extension is stored as
                // JPEG at quality 70, even when the name does not end in jpg.
                if (fileExt.equals("png"))
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                else
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();
                if (!written)
                    fileBase = null;
            }
            catch (Exception ignored)
            {
                // A null fileName tells onImageTapped that nothing was saved, so tapping that
                // image does nothing.
                fileBase = null;
            }

            // create a thumbnail from bitmap

            Point thumbSize = utils.fitSize(
                new Point(bitmap.getWidth(), bitmap.getHeight()),
                new Point(this.thumbSize, this.thumbSize));
            // After this step tag.bitmap holds only the thumbnail-sized copy, which keeps memory
            // down when many rows are shown.
            if (bitmap.getWidth() > thumbSize.x || bitmap.getHeight() > thumbSize.y)
            {
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(bitmap, thumbSize.x, thumbSize.y, false);
                bitmap.recycle();
                bitmap = thumbBitmap;
            }
        }

        tag.bitmap = bitmap;
        // State is set even when bitmap is null, so a failed image keeps an empty row and is not
        // retried.
        tag.state = 1;
        tag.fileName = fileBase;
        tag.sizeLabel = sizeLabel;

        // update the row if it is already in the table

        if (table.getTableDef().getSections().size() != 0
            && ((TableSection)table.getTableDef().getSections().get(0)).getRows().size() > index)
        {
            // The row object is changed from the loading thread, but its view is redrawn only
            // through the posted runnable on the handler's thread.
            final TableRow row = (TableRow)((TableSection)table.getTableDef().getSections().get(0))
                .getRows().get(index);
            row.setImage(bitmap);
            row.setSizeText(sizeLabel);

            utils.getHandler().post(new Runnable()
            {
                @Override
                public void run() { table.updateRowView(row); }
            });
        }

        return null;
    }

    /**
     * The settings screen reads and writes values through settingsListener. settingsOpened must be
     * set before the new screen pauses this one, or the pause would stop the image loading that is
     * under way.
     */
    private void openSettings()
    {
        settingsOpened = true;
        final ScreenDef def = (ScreenDef)app.getSettingItems().get("Web Image Settings");
        utils.showSettings(def, settingsListener);
        utils.openScreen(this, ScreenActivity.class);
    }

    /**
     * Rebuilds the whole table from the first shownCount tags. Tags still loading get a null image
     * and label here, which loadImage fills in on the existing row later.
     */
    private void buildTable()
    {
        TableDef tableDef = new TableDef();
        tableDef.setSelectable(false);
        tableDef.setRowHeight(120);
        tableDef.addSection(null, null);

        // one row per shown result

        for (int i = 0; i < shownCount; i++)
        {
            ImportTag tag = (ImportTag)results.get(i);
            tableDef.addColumn(0, 0x21, tag.sizeLabel, null, null, null, false, true, tag.bitmap);
        }

        table.setTableDef(tableDef);
    }

    /**
     * Registers the settings screen definition only once for the app; later openings find the key
     * and reuse it.
     */
    private void registerSettings()
    {
        HashMap map = app.getSettingItems();
        if (map.containsKey("Web Image Settings"))
            return;

        ScreenDef def = new ScreenDef("Web Image Settings", "Image Search", "None", "Modal Done", null);
        map.put(def.getKey(), def);

        def.addSection(null, null);
        // Both items are answered by getOptions, getDisplayValue and applyValue, reached through
        // settingsListener.
        def.addItem(0, "Autofill Search Text", null, "Value 1", "List");
        def.addItem(0, "Quick Search", null, "Bool", null);
    }

    /**
     * With 30 results the count goes 6, 18, 30; min keeps it from passing results.size(). The
     * button stays hidden until ImageLoader finishes and finds more results left.
     */
    private void showMore()
    {
        shownCount = utils.min(shownCount + 12, results.size());
        countLabel.setText(String.format(Locale.US,
            "%d\n/ %d", shownCount, results.size()));
        showMoreButton.setVisibility(View.INVISIBLE);

        buildTable();
        // A new loader pass walks every tag again, but loadImage skips those in state 1 and
        // fetches only the newly shown ones.
        startImageLoad();
    }

    private void search(String query)
    {
        // An empty or null query does nothing, so the loading indicator is never shown without a
        // search to hide it.
        if (query == null || query.length() == 0)
            return;
        utils.showLoading(this);
        clearCache();

        // Remembered so a later opening for the same card and field can put this query back in the
        // search field.
        lastSearch = query;
        Thread thread = new Thread(new SearchTask(query));
        thread.start();
    }

    private void startImageLoad()
    {
        (new Thread(new ImageLoader())).start();
    }

    /**
     * Runs the downloads for the current results through a non-interactive PickerDialog and waits
     * for it to finish.
     */
    private class ImageLoader implements Runnable
    {
        @Override
        public void run()
        {
            final PickerDialog imageLoadDialog = new PickerDialog();
            final CellTextProvider provider = new CellTextProvider()
                {
                    @Override
                    public String getText(PickerDialog dialog, Object tag)
                    {
                        return loadImage(dialog.getMode(), tag, dialog.getLocalDir(), dialog.getRemoteDir());
                    }
                };

            imageLoadDialog.setInteractive(false);
            utils.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The dialog is started on the handler's thread with the whole results
                        // list, and the provider calls loadImage for each tag.
                        imageLoadDialog.start(0, results, null, null, 4, false, provider, null);
                    }
                });

            // This worker thread polls every 200 ms until the dialog reports it is done, then
            // posts the final UI update.
            while (!imageLoadDialog.isDone())
                utils.sleep(200);

            // loading is done, update UI

            utils.getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // allow More button to show if more images available

                        if (shownCount < results.size())
                            showMoreButton.setVisibility(View.VISIBLE);
                        System.gc();
                    }
                });
        }
    }

    // actions

    private void onFooterAction(int buttonTag)
    {
    }

    /**
     * Hides the keyboard first. When the field is not empty, it clears the old results and table
     * so no stale rows stay visible during the new search. Returning false leaves the editor
     * action unconsumed.
     */
    private boolean onEditorDone(TextView v, int actionId, KeyEvent event)
    {
        searchField.clearFocus();
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        if (searchField.getText().toString().equals(""))
            return false;

        results.clear();
        shownCount = 0;
        countLabel.setText("");
        showMoreButton.setVisibility(View.INVISIBLE);
        buildTable();

        search(searchField.getText().toString());
        return false;
    }

    private void onSearchTextChanged(Editable ed)
    {
        // The clear icon sits in the right drawable slot and is added only when text appears and
        // the slot is empty, so typing does not reload it on each keystroke.
        if (ed.toString().length() == 0)
            searchField.setCompoundDrawables(null, null, null, null);
        else if (searchField.getCompoundDrawables()[2] == null)
        {
            Drawable imgX = getResources().getDrawable(R.drawable.general_clear);
            // The icon is 30 dp square; the touch listener in onCreate treats an ACTION_UP in the
            // rightmost 70 dp as a tap on it.
            imgX.setBounds(0, 0, utils.dp(30), utils.dp(30));
            searchField.setCompoundDrawables(null, null, imgX, null);
        }
    }

    private TableDef createTableDef()
    {
        TableDef tableDef = new TableDef();
        return tableDef;
    }

    private void clearCache()
    {
        // delete cache folder, create again

        utils.clearDir(tempDir);
        utils.ensureDir(tempDir);
    }

    /**
     * Runs on the handler's thread. Loading is hidden before the pause check, so the indicator
     * goes away even when the results are dropped.
     */
    private void onSearchResult(ArrayList urlArray, HttpResponse response)
    {
        // done loading, hide loading UI

        utils.hideLoading();
        if (paused && !settingsOpened)
            return;

        // if error, show dialog, else add each result

        String errorStr = null;
        if (urlArray == null)
        {
            if (response.error != null)
                errorStr = response.error;
            else
            {
                // A server reply without error must carry the list under its JSON key "urlArray"
                // (a header name loses its case on the way). Otherwise it is reported as an invalid response.
                urlArray = (ArrayList)response.json.get("urlArray");
                if (urlArray == null)
                    errorStr = "Invalid response from server.";
            }
        }

        if (errorStr != null)
            utils.showAlert("Error", errorStr, 1, null);
        else
        {
            // New tags are appended, so results must already be empty when a search starts, as
            // onEditorDone and onCreate arrange.
            for (String url : (ArrayList<String>)urlArray)
            {
                ImportTag tag = new ImportTag(url, null);
                results.add(tag);
            }
            // Six at first: 20 URLs give "6\n/ 20" in the count label.
            shownCount = utils.min(results.size(), 6);
            countLabel.setText(String.format(Locale.US,
                "%d\n/ %d", shownCount, results.size()));
            showMoreButton.setVisibility(View.INVISIBLE);

            buildTable();
            startImageLoad();
        }
    }

    /**
     * Called on every global layout. A large gap between the root view and this layout is taken to
     * mean the soft keyboard is open.
     */
    private void onLayoutChanged()
    {
        int heightDiff = rootLayout.getRootView().getHeight() - (rootLayout.getHeight()
            - rootLayout.getPaddingBottom());
        // Converts pixels to dp using the size of 100 dp. At a density where dp(100) is 300 px, a
        // 900 px gap is 300 dp, which is over 200, so the options bar hides.
        int heightInDp = (int)(heightDiff * (100f / utils.dp(100)));

        if (heightInDp > 200)
            optionsBar.setVisibility(View.GONE);
        else
        {
            // Showing the bar is posted rather than done at once, so the visibility change comes
            // after the current layout pass.
            Handler mHandler = new Handler();
            mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        optionsBar.setVisibility(View.VISIBLE);
                    } });
        }
    }

    private void onImageTapped(TableRow row)
    {
        row.getRowIndex();
        int colIndex = row.getRowIndex();
        // The row index matches the results index because buildTable adds rows in results order.
        ImportTag tag = (ImportTag)results.get(colIndex);
        // Nothing happens for an image that did not load or whose file could not be written.
        if (tag.bitmap == null || tag.fileName == null)
            return;
        String fullName = tempDir + tag.fileName;

        // The card gets the full path of the saved file in tempDir for targetField, and the screen
        // closes.
        targetCard.attachImage(null, targetField, fullName);
        finish();
    }

    // settings callbacks, called through settingsListener

    public String getHint(MenuItem item) {return null;}
    public String getSummary(MenuItem item, Deck2 deck, Deck2 workingDeck) {return null;}

    /**
     * Option labels for the autofill list; index 0 is "Off" and 1 to 5 are "Text 1" to "Text 5".
     */
    public ArrayList getOptions(MenuItem item)
    {
        if (item.getName().equals("Autofill Search Text"))
            return utils.toList("Off", "Text 1", "Text 2", "Text 3", "Text 4", "Text 5");
        return null;
    }

    /**
     * Autofill is read from the deck config of the target card, so it applies to that whole deck.
     * Quick Search is a global integer setting shown as YES or NO.
     */
    public String getDisplayValue(MenuItem item)
    {
        String name = item.getName();
        if (name.equals("Autofill Search Text"))
            return (targetCard.getDeck().getConfig().getAutofillIndex() == 0 ? "Off" :
                String.format(Locale.US, "Text %d", targetCard.getDeck().getConfig().getAutofillIndex()));
        else if (name.equals("Quick Search"))
            return (utils.getSettingInt("WebImageQuickSearch") != 0 ? "YES" : "NO");
        return null;
    }

    public void onItemTap(MenuItem item, ScreenActivity activity) {}
    public void onItemChanged(MenuItem item, String newValue, Deck2 deck, Deck2 workingDeck, boolean doLayout) {}

    /**
     * The index is parsed from the last character of the label, so "Text 3" stores 3. This works
     * only for single-digit labels, as getOptions supplies. Quick Search is stored as 1 or 0.
     */
    public void applyValue(MenuItem item, String newValue, ScreenActivity activity)
    {
        String name = item.getName();
        if (name.equals("Autofill Search Text"))
        {
            if (newValue.equals("Off"))
                targetCard.getDeck().getConfig().setAutofillIndex(0);
            else
                targetCard.getDeck().getConfig().setAutofillIndex(utils.toInt(newValue.substring(newValue.length() - 1)));
        }
        else if (name.equals("Quick Search"))
            utils.putSettingInt("WebImageQuickSearch", newValue.equals("YES") ? 1 : 0);
    }

    public String validateValue(MenuItem item, String newValue) {return null;}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // skipInit comes from BaseActivity; when it is set, nothing here is built and the fields
        // stay unset.
        if (skipInit)
            return;

        getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The caller must put five arguments in this order: search text, auto-search flag,
        // maxSize, target card, target field. The list is cleared after reading so the next screen
        // does not see them.
        this.initialSearch = (String)utils.getPendingArgs().get(0);
        this.autoSearch = (Boolean)utils.getPendingArgs().get(1);
        this.maxSize = (Integer)utils.getPendingArgs().get(2);
        this.targetCard = (CardItem)utils.getPendingArgs().get(3);
        this.targetField = (Integer)utils.getPendingArgs().get(4);
        utils.getPendingArgs().clear();

        thumbSize = utils.dp(150);

        results = new ArrayList();
        tempDir = app.getDataPath() + "Temp/WebImage/";

        // A passed search text always wins; lastSearch is used only when reopening for the same
        // card and field without one.
        if (targetCard == lastCard && targetField == lastSlot && initialSearch == null)
            initialSearch = lastSearch;
        lastCard = targetCard;
        lastSlot = targetField;

        // Adapter from the settings screen's callback names to this activity's methods. It keeps a
        // reference to this activity, passed in openSettings.
        settingsListener = new ItemListener()
        {
            @Override
            public void applyValue(MenuItem item, String newValue, ScreenActivity activity) {ImageWebActivity.this.applyValue(item, newValue, activity);}
            @Override
            public String validate(MenuItem item, String newValue) {return ImageWebActivity.this.validateValue(item, newValue);}
            @Override
            public String getValue(MenuItem item) {return ImageWebActivity.this.getDisplayValue(item);}
            @Override
            public ArrayList getOptions(MenuItem item) {return ImageWebActivity.this.getOptions(item);}
            @Override
            public void openItem(MenuItem item, ScreenActivity activity) {ImageWebActivity.this.onItemTap(item, activity);}
            @Override
            public void applyValueToDeck(MenuItem item, String newValue, Deck2 deck, Deck2 workingDeck, boolean doLayout) {ImageWebActivity.this.onItemChanged(item, newValue, deck, workingDeck, doLayout);}
            @Override
            public String getAllDeckValue(MenuItem item) {return ImageWebActivity.this.getHint(item);}
            @Override
            public String getDeckValue(MenuItem item, Deck2 deck, Deck2 workingDeck) {return ImageWebActivity.this.getSummary(item, deck, workingDeck);}
        };
        registerSettings();

        // build UI: footer, search bar, image table, options bar

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Each layout pass calls onLayoutChanged, which shows or hides the options bar as the
        // keyboard opens or closes.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout() { onLayoutChanged(); }
            });

        footer = new FooterView(this, "Image Search", true, 0xb, 0,
            new ActionCallback()
            {
                @Override
                public void onAction(int buttonTag) { onFooterAction(buttonTag); }
            });
        rootLayout.addView(footer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(footer.getTitle());

        LinearLayout presetBar = new LinearLayout(this);
        presetBar.setOrientation(LinearLayout.HORIZONTAL);
        presetBar.setBackgroundColor(app.getPreferences().getColors().getBarColor());

        // take focus off of editor so soft keyboard isn't automatically shown

        LinearLayout dummyView = new LinearLayout(this);
        // This empty, focusable view is first in the bar, so it takes the starting focus instead
        // of the search field.
        dummyView.setFocusable(true);
        dummyView.setFocusableInTouchMode(true);
        presetBar.addView(dummyView, 0, ViewGroup.LayoutParams.MATCH_PARENT);

        // search textbox, count label (x of y)

        searchField = new EditText(this);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.dp(24));
        searchField.setSingleLine();
        searchField.setTextColor(0xffffffff);
        searchField.getBackground().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        searchField.setHint(utils.localize("Search").toLowerCase());
        searchField.setHintTextColor(0x70ffffff);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable ed) {onSearchTextChanged(ed);}
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {return onEditorDone(v, actionId, event); }
        });
        searchField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Clears the text only on release inside the rightmost 70 dp, and only while the
                // clear icon is shown. Returning false lets the field still handle the touch
                // normally.
                if (searchField.getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP)
                    if (event.getX() > searchField.getWidth() - utils.dp(70))
                    {
                        searchField.setText("");
                        searchField.setCompoundDrawables(null, null, null, null);
                    }
                return false;
            }
        });
        presetBar.addView(searchField, utils.weightParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 10, 0, 5, 1));

        countLabel = utils.makeLabel(this, "", false, 25, 0xffffffff, 0, Gravity.CENTER_VERTICAL + Gravity.RIGHT, false);
        presetBar.addView(countLabel, utils.layoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 10));

        // The search bar and the options bar are both 68 dp tall; the table between them takes the
        // remaining height through weight 1.
        rootLayout.addView(presetBar, ViewGroup.LayoutParams.MATCH_PARENT, utils.dp(68));

        // create table view, one row per image

        table = new TableListView(this, createTableDef(), false, new RowClickListener()
            {
                @Override
                public void onRowClick(TableRow tableRow, boolean alreadySelected) {onImageTapped(tableRow); }
            });
        rootLayout.addView(table, utils.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));

        // options bar: Options button, Show More button

        optionsBar = new LinearLayout(this);
        optionsBar.setOrientation(LinearLayout.HORIZONTAL);
        optionsBar.setBackgroundColor(AppSettings.getInstance().getPreferences().getColors().getSecondaryColor());
        rootLayout.addView(optionsBar, ViewGroup.LayoutParams.MATCH_PARENT, utils.dp(68));

        Button settingsButton = utils.makeButton(this, "Options", true, 23, app.getPreferences().getColors().getButtonColor(), 0, 0, 0, 0, Gravity.CENTER_HORIZONTAL);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { openSettings(); }
        });
        optionsBar.addView(settingsButton, utils.layoutParams(130, ViewGroup.LayoutParams.MATCH_PARENT, 0, 8, 8));

        View dummyBar = new View(this);
        optionsBar.addView(dummyBar, utils.layoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));

        showMoreButton = utils.makeButton(this, "Show More", true, 23, app.getPreferences().getColors().getButtonColor(), 0, 0, 0, 0, Gravity.CENTER_HORIZONTAL);
        showMoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { showMore(); }
        });
        optionsBar.addView(showMoreButton, utils.layoutParams(160, ViewGroup.LayoutParams.MATCH_PARENT, 0, 8, 8));
        showMoreButton.setVisibility(View.INVISIBLE);

        setScreenView(rootLayout);

        // Set before the search starts, so showMore and buildTable see no rows until
        // onSearchResult sets the first batch.
        shownCount = 0;
        if (initialSearch != null)
            searchField.setText(initialSearch);

        // With autoSearch the saved or passed text is searched at once. Otherwise the field gets
        // focus so the user can type.
        if (autoSearch && initialSearch != null)
            search(initialSearch);

        if (!autoSearch)
            searchField.requestFocus();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops loadImage and onSearchResult from updating the screen after leaving it, unless
        // settingsOpened marks a trip to the settings screen.
        paused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onRestart()
    {
        // Coming back to this instance also ends the settings trip, so a later pause stops work
        // again.
        super.onRestart();
        paused = false;
        settingsOpened = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
