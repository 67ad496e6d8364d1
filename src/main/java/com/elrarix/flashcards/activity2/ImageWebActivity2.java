/*
 * Lets the user run a web image search inside an embedded WebView and pick an image by
 * long-pressing it, then saves that image into a slot of a card. onCreate reads five positional
 * launch arguments from a shared list and clears that list. It then builds the title bar, search
 * field, web view and bottom bar. A long-press reaches onCreateContextMenu, which decodes inline
 * base64 data or downloads the URL on a worker thread; deliverImage then scales the bitmap, saves
 * it and finishes. Static fields remember the last query and target across launches, and
 * settingsListener routes the "Web Image Settings" screen back to the setting methods at the end.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcardslite.R;

import app.base.BaseActivity;
import app.base.FooterView;
import app.card.CardItem;
import app.card.Deck2;
import app.settings.AppFacade;
import app.settings.AppSettings;
import app.settings.AppUtils;

import app.core.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import listener.ActionCallback;
import listener.ItemListener;

import table.MenuItem;
import table.ScreenDef;

import data.HttpResponse;

public class ImageWebActivity2 extends BaseActivity {
    private final AppUtils helper = AppUtils.getInstance();
    private final AppSettings registry = AppSettings.getInstance();
    private ItemListener settingsListener;

    private LinearLayout rootLayout;
    private FooterView titleBar;
    private WebView webView;
    private EditText searchField;
    private LinearLayout bottomBar;

    private String initialQuery;
    private boolean autoSearch;
    /**
     * Largest width and height in pixels a delivered image may have; deliverImage fits the picture
     * inside a maxImageSize by maxImageSize square.
     */
    private int maxImageSize;

    private CardItem source; // where to write the picked image
    /**
     * Slot index passed to saveMedia together with source, so one card can receive images in
     * different slots.
     */
    private int sourceIndex;
    // Last image target; the last query is restored when reopened for the same slot
    static String lastQuery;
    /**
     * Compared by reference in onCreate, so only the same CardItem object counts as the same
     * target, not an equal one.
     */
    static CardItem lastSource;
    static int lastSourceIndex;

    /**
     * Registers the settings screen once in the shared settings map; the containsKey check stops
     * later launches from adding it again. openOptions looks the screen up under the same name, so
     * the two strings must match.
     */
    private void ensureSettingsDefined() {
        HashMap menuItems = registry.getSettingItems();
        if (menuItems.containsKey("Web Image Settings")) return;

        ScreenDef settings = new ScreenDef("Web Image Settings", "Image Search", "None", "Modal Done", null);
        menuItems.put(settings.getName(), settings);
        settings.addText(null, "\n");

        // "Autofill Search Text" gets its choices from getSettingOptions, and "Quick Search" is
        // read and written through the stored int "WebImageQuickSearch".
        settings.addItem(0, "Autofill Search Text", null, "Value 1", "List");
        settings.addItem(0, "Quick Search", null, "Bool", null);

        settings.addText(getHelpText(), null);
    }

    private void onTitleItemSelected(int position) {
    }

    /**
     * Runs for any editor action, since actionId is ignored. It hides the keyboard before
     * searching and skips the search when the field is empty. Returning false leaves the editor's
     * own handling of the action in place.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        searchField.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (!searchField.getText().toString().equals("")) {
            searchImages(searchField.getText().toString());
        }
        return false;
    }

    /**
     * Index 2 of the compound drawables is the right-hand icon, which the touch listener in
     * onCreate treats as the clear button. The null check avoids loading a new drawable on every
     * keystroke once the icon is already shown.
     */
    private void updateClearIcon(final Editable s) {
        if (s.toString().length() == 0) {
            searchField.setCompoundDrawables(null, null, null, null);
        } else if (searchField.getCompoundDrawables()[2] == null) {
            Drawable img = getResources().getDrawable(R.drawable.general_clear);
            img.setBounds(0, 0, helper.dp(30), helper.dp(30));
            searchField.setCompoundDrawables(null, null, img, null);
        }
    }

    /**
     * Back walks the WebView history first, so the screen only closes once there is no earlier
     * page.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    /**
     * Null bytes or data that BitmapFactory cannot decode show a toast and leave the screen open
     * so the user can pick another image. Otherwise the bitmap is scaled down only when fitWithin
     * returns a size smaller than the image in some dimension. A fitted size equal to the image
     * leaves it untouched, and smaller images are never enlarged.
     */
    private void deliverImage(byte[] bytes) {
        Bitmap image = null;
        if (bytes != null) {
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        if (image == null) {
            Toast.makeText(this, "Not a valid image.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Scale the picture appropriately.
        Point size = helper.fitWithin(new Point(image.getWidth(), image.getHeight()), new Point(maxImageSize, maxImageSize));
        if (image.getWidth() > size.x || image.getHeight() > size.y) {
            image = Bitmap.createScaledBitmap(image, (int) size.x, (int) size.y, false);
        }

        // Also passes whether the bitmap has an alpha channel, then closes the screen, because one
        // save completes the pick.
        source.saveMedia(image, sourceIndex, null, image.hasAlpha());
        finish();
    }

    /**
     * Plain text, not HTML, used both as the footer of the settings screen and in the one-time
     * dialog in searchImages.
     */
    private String getHelpText() {
        StringBuilder htmlCode = new StringBuilder();
        htmlCode.append("To select an image:");
        htmlCode.append("\n\n1) Tap small image to show larger version (for better quality)");
        htmlCode.append("\n2) Long-press image");
        return htmlCode.toString();
    }

    /**
     * Runs on every global layout pass. With SOFT_INPUT_ADJUST_RESIZE, the keyboard shrinks the
     * layout, so heightDiff grows. hiddenPct rescales the difference so that 100dp counts as 100.
     * For example, if dp(100) is 300px, an 800px difference gives about 266, which is over 200, so
     * the bar is hidden. Showing the bar is posted to run after the current layout callback
     * instead of being done inside it.
     */
    private void updateBottomBarVisibility() {
        int heightDiff = rootLayout.getRootView().getHeight() -
                (rootLayout.getHeight() - rootLayout.getPaddingBottom());

        // Hide the bottom bar while the soft keyboard is shown
        float hiddenPct = heightDiff * (100.0F / helper.dp(100));
        if ((int) hiddenPct > 200) {
            bottomBar.setVisibility(View.GONE);
        } else {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The settings definition and listener are handed to the helper before ScreenActivity opens,
     * and that screen then calls back through settingsListener.
     */
    private void openOptions() {
        ScreenDef settings = (ScreenDef) registry.getSettingItems().get("Web Image Settings");
        helper.showSettings(settings, settingsListener);
        helper.openActivity(this, ScreenActivity.class);
    }

    /**
     * Stores lastQuery so a reopen for the same slot can refill the field. The phrase is
     * URL-encoded into the q parameter of the image-search URL. The stored flag
     * "ImageSearchMsgShow" goes from 0 to 1 on the first search, so the help dialog appears only
     * that once.
     */
    private void searchImages(String phrase) {
        lastQuery = phrase;
        String searchText = helper.encodeUrl(phrase);

        String searchUrl = String.format(Locale.US, "https://www.google.com/search?tbm=isch&safe=active&q=%s", searchText);
        webView.loadUrl(searchUrl);

        if (AppUtils.getInstance().getInt("ImageSearchMsgShow") == 0) {
            AppUtils.getInstance().putInt("ImageSearchMsgShow", 1);
            String message = getHelpText();
            AppUtils.getInstance().showDialog(null, message, 1, null);
        }
    }

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // When the base class flags a duplicate launch, none of the setup below runs and the
        // launch arguments are left unread.
        if (duplicateLaunch) return;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // -------- Params --------
        initialQuery = (String) helper.getLaunchArgs().get(0);
        autoSearch = (Boolean) helper.getLaunchArgs().get(1);
        maxImageSize = (Integer) helper.getLaunchArgs().get(2);
        source = (CardItem) helper.getLaunchArgs().get(3);
        sourceIndex = (Integer) helper.getLaunchArgs().get(4);
        helper.getLaunchArgs().clear();
        // For example, searching "cat" for card A slot 0, closing, then reopening for A slot 0
        // with a null query puts "cat" back in the field. Reopening for another slot gets no
        // query.
        if (source == lastSource && sourceIndex == lastSourceIndex && initialQuery == null) {
            initialQuery = lastQuery;
        }
        lastSource = source;
        lastSourceIndex = sourceIndex;
        // ------------------------

        settingsListener = new ItemListener() {
            @Override
            public void applyValue(MenuItem item, String setValue, ScreenActivity activity) {
                ImageWebActivity2.this.onSettingValueChanged(item, setValue, activity);
            }

            @Override
            public String validate(MenuItem item, String setValue) {
                return ImageWebActivity2.this.getSettingDescription(item, setValue);
            }

            @Override
            public String getValue(MenuItem item) {
                return ImageWebActivity2.this.getSettingValue(item);
            }

            @Override
            public ArrayList getOptions(MenuItem item) {
                return ImageWebActivity2.this.getSettingOptions(item);
            }

            @Override
            public void openItem(MenuItem item, ScreenActivity activity) {
                ImageWebActivity2.this.onSettingActivated(item, activity);
            }

            @Override
            public void applyValueToDeck(MenuItem item, String setValue, Deck2 selectedDeck, Deck2 parentDeck, boolean onLongPress) {
                ImageWebActivity2.this.onSettingSelectionChanged(item, setValue, selectedDeck, parentDeck, onLongPress);
            }

            @Override
            public String getAllDeckValue(MenuItem item) {
                return ImageWebActivity2.this.getSettingHint(item);
            }

            @Override
            public String getDeckValue(MenuItem item, Deck2 selectedDeck, Deck2 parentDeck) {
                return ImageWebActivity2.this.getSettingDetail(item, selectedDeck, parentDeck);
            }
        }; // end settingsListener

        // Must run before the Options button can be pressed, because openOptions casts the map
        // entry without a null check.
        ensureSettingsDefined();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout = mainLayout;

        // updateBottomBarVisibility reads rootLayout and bottomBar. Both are assigned in this
        // method before showLayout attaches the views.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateBottomBarVisibility();
            }
        });

        titleBar = new FooterView(this, "Image Search", true, 11, 0, new ActionCallback() {
            @Override
            public void onAction(int position) {
                ImageWebActivity2.this.onTitleItemSelected(position);
            }
        });
        mainLayout.addView(titleBar, -1, -2);

        setTitle(titleBar.getTitle());

        LinearLayout searchArea = new LinearLayout(this);
        searchArea.setOrientation(LinearLayout.HORIZONTAL);
        searchArea.setBackgroundColor(registry.getPreferences().getTheme().getHeaderColor());

        // Zero-width focusable view placed before the search field, giving focus a place to go
        // when the field clears its focus.
        LinearLayout dummyLayout = new LinearLayout(this);
        dummyLayout.setFocusable(true);
        dummyLayout.setFocusableInTouchMode(true);
        searchArea.addView(dummyLayout, 0, -1);

        searchField = new EditText(this);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.dp(24));
        searchField.setSingleLine();
        searchField.setTextColor(Color.WHITE);
        searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        searchField.setHint(helper.translate("Search").toLowerCase());
        searchField.setHintTextColor(0x70ffffff);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The keyboard shows a Done key, which onSearchAction treats as a search request.
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                ImageWebActivity2.this.updateClearIcon(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return ImageWebActivity2.this.onSearchAction(v, actionId, event);
            }
        });
        // A finger-up inside the rightmost 70dp, while the clear icon is shown, empties the field.
        // For example, with a 600px-wide field and dp(70) equal to 210, taps past x=390 clear it.
        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        searchField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (searchField.getCompoundDrawables()[2] != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getX() > searchField.getWidth() - helper.dp(70)) {
                            searchField.setText("");
                            searchField.setCompoundDrawables(null, null, null, null);
                        }
                    }
                }
                return false;
            }
        });

        searchArea.addView(searchField, helper.makeWeightedParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1, 10, 0, 5, 1));
        mainLayout.addView(searchArea, -1, helper.dp(68));

        webView = new WebView(this);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app. registerForContextMenu below is what sends long-presses to
        // onCreateContextMenu.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        registerForContextMenu(webView);
        mainLayout.addView(webView, helper.makeParams(-1, -2, 1, 0, 0));

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(AppSettings.getInstance().getPreferences().getTheme().getFooterColor());
        mainLayout.addView(bottomBar, -1, helper.dp(68));

        View optionButton = helper.makeButton(this, "Options", true, 23, registry.getPreferences().getTheme().getButtonColor(), 0, 0, 0, 0, 1);
        optionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOptions();
            }
        });
        bottomBar.addView(optionButton, helper.makeParams(130, -1, 0, 8, 8));

        View spacer = new View(this);
        // Weight 1 makes the spacer take the free width, pushing Back to the right edge.
        bottomBar.addView(spacer, helper.makeParams(-2, -1, 1, 0, 0));

        View backButton = helper.makeButton(this, "Back", true, 23, registry.getPreferences().getTheme().getButtonColor(), 0, 0, 0, 0, 1);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBackOrFinish();
            }
        });
        bottomBar.addView(backButton, helper.makeParams(160, -1, 0, 8, 8));

        showLayout(mainLayout);
        // setText fires afterTextChanged, so a prefilled query also gets the clear icon. Without
        // autoSearch, focus goes to the field for typing instead of searching.
        if (initialQuery != null) {
            searchField.setText(initialQuery);
        }
        if (autoSearch && initialQuery != null) {
            searchImages(searchField.getText().toString());
        }
        if (!autoSearch) {
            searchField.requestFocus();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        WebView.HitTestResult hitTestResult = webView.getHitTestResult();

        if (hitTestResult.getType() != WebView.HitTestResult.IMAGE_TYPE && hitTestResult.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            Toast.makeText(this, "Not a valid image.", Toast.LENGTH_SHORT).show();
            return;
        }

        final String url = hitTestResult.getExtra();
        if (url == null || url.length() == 0) return;

        // inline data (base64) or a remote URL
        if (url.startsWith("data")) {
            String[] tokens = url.split(",", -1);
            byte[] bytes = AppFacade.getInstance().utils.decodeBase64(tokens[1]);
            deliverImage(bytes);
        } else {
            final String pageUrl = url;

            // The fetch runs on a new thread, and the result is posted back through the shared
            // handler. There the progress indicator is hidden, and deliverImage touches the UI and
            // calls finish.
            AppContext.getInstance().progress.show(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpResponse response = helper.fetch(pageUrl);

                    AppContext.getInstance().handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppContext.getInstance().progress.hide();
                            if (response.error == null) {
                                deliverImage(response.data);
                            } else {
                                Toast.makeText(ImageWebActivity2.this, "Unable to download.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public void onSettingActivated(MenuItem settingItem, ScreenActivity activity) {
    }

    public void onSettingSelectionChanged(MenuItem settingItem, String name, Deck2 selectedDeck, Deck2 parentDeck, boolean onLongPress) {
    }

    /**
     * "Off" stores index 0. Any other choice parses its last character, so "Text 3" stores 3 on
     * the target card's deck. Quick Search stores 1 only for the exact value "YES".
     */
    public void onSettingValueChanged(MenuItem settingItem, String name, ScreenActivity activity) {
        String setting = settingItem.getName();
        if (setting.equals("Autofill Search Text")) {
            if (name.equals("Off")) source.getDeck().getSearchSettings().setAutoFillIndex(0);
            else source.getDeck().getSearchSettings().setAutoFillIndex(helper.toInt(name.substring(name.length() - 1)));
        } else if (setting.equals("Quick Search")) {
            helper.putInt("WebImageQuickSearch", name.equals("YES") ? 1 : 0);
        }
    }

    public String getSettingHint(MenuItem settingItem) {
        return null;
    }

    public String getSettingDetail(MenuItem settingItem, Deck2 selectedDeck, Deck2 parentDeck) {
        return null;
    }

    /**
     * List positions 0 to 5 match the autofill index values written by onSettingValueChanged.
     */
    public ArrayList getSettingOptions(MenuItem settingItem) {
        if (settingItem.getName().equals("Autofill Search Text")) {
            return helper.makeList("Off", "Text 1", "Text 2", "Text 3", "Text 4", "Text 5");
        }
        return null;
    }

    public String getSettingDescription(MenuItem settingItem, String name) {
        return null;
    }

    /**
     * Inverse of onSettingValueChanged: index 0 gives "Off", index 3 gives "Text 3", and any
     * non-zero stored Quick Search value gives "YES".
     */
    public String getSettingValue(MenuItem settingItem) {
        String setting = settingItem.getName();
        if (setting.equals("Autofill Search Text")) {
            return source.getDeck().getSearchSettings().getAutoFillIndex() == 0
                    ? "Off"
                    : String.format(Locale.US, "Text %d", source.getDeck().getSearchSettings().getAutoFillIndex());
        } else if (setting.equals("Quick Search")) {
            return helper.getInt("WebImageQuickSearch") != 0 ? "YES" : "NO";
        }
        return null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
