/*
 * Shows the in-app help as a tree of topics that loadTopics parses once from the Help.txt asset
 * into static fields, with one activity instance per screen of that tree. Each instance takes its
 * topic from the helper's pending arguments in onCreate and shows either the topic's children and
 * related links in a TableListView or, when the topic has a body, that body as HTML in a WebView.
 * Choosing a row stores the next topic with setPendingTopic and starts another HelpActivity, which
 * reads it back the same way. The search row filters every loaded topic as the user types, and a
 * global layout listener swaps the title bar and search row depending on whether the soft keyboard
 * seems open. Titles, subtitles and bodies are translated lazily for German locales and cached per
 * topic until the locale changes.
 */
package com.elrarix.flashcards.activity2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcardslite.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;
import app.settings.AppSettings;
import app.settings.AppUtils;

import listener.ActionCallback;
import listener.RowClickListener;

import table.TableDef;
import table.TableRow;

public class HelpActivity extends BaseActivity {

	private final AppUtils helper = AppUtils.getInstance();
	private final AppSettings settings = AppSettings.getInstance();

	/**
	 * Shared by every instance. It holds the ancestors still to be opened, top-level first, after
	 * button 12 restarts the screen chain at the root. onStart consumes it one entry per activity.
	 */
	private static ArrayList pendingTopics = new ArrayList();

	/**
	 * hasDetail means the current topic has a body, so the WebView takes the place of the list.
	 * searching stays true from startSearch until button 19 ends it. showingSearchResults is true
	 * only while the search text is non-empty.
	 */
	private boolean hasDetail, showingSearchResults, searching;
	/**
	 * 1 when opened by the name "Top_Global", 2 for "Top_Deck", otherwise 0. It changes how the
	 * "Options" link is labelled and where it leads.
	 */
	private int scope;
	private HelpTopic currentTopic;
	private FooterView toolbar;
	private EditText searchField;
	private LinearLayout titleBar, searchRow, rootLayout;
	private TextView breadcrumbView;
	private WebView webView;
	private ArrayList searchResults;
	private TableListView topicList;
	/**
	 * Set by startSearch before the keyboard has appeared. It stops updateKeyboardState from
	 * hiding the search row during the layouts that run before the keyboard shows.
	 */
	private boolean searchActive;

	/**
	 * Handles toolbar callbacks. Button 19 either ends an active search or, if no search is
	 * active, marks help as closing and finishes. Button 12 rebuilds the ancestor chain from the
	 * root down.
	 */
	private void handleToolbarButton(int buttonType) {
		if (buttonType == 19) {
			if (searching) {
				searching = false;
				searchResults.clear();
				// Clearing the text fires the watcher, so filterTopics runs with an empty filter
				// before the explicit table rebuild below.
				searchField.setText(null);
				if (searchRow.getVisibility() == View.VISIBLE)
					hideKeyboard(searchField, 0, null);
				if (hasDetail) {
					topicList.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				}
				topicList.setTableDef(buildTopicTable());
				toolbar.setRightButtonType(8);
				toolbar.refresh();
			} else { 
				helper.markHelpClosing(true);
				finish();
			}
		}

		// Collects the ancestors between the root and the current topic, excluding both ends, and
		// inserts each at index 0 so the highest one comes first. For example, a topic under P2
		// under P1 under the root gives [P1, P2]. The root is then opened, and each new activity's
		// onStart opens the next entry.
		if (buttonType == 12) {
			HelpTopic topic = currentTopic.parent;

			while (true) {
				if (topic.parent == null)
					break;
				pendingTopics.add(0, topic);
				topic = topic.parent;
			}

			helper.setPendingTopic(rootTopic, 0);
			helper.launchActivityAnimated(this, HelpActivity.class, false, true);
		}
	}

	/**
	 * Shared by the editor action listener and the search-ending path. Returning false leaves the
	 * editor action to the default handling.
	 */
	private boolean hideKeyboard(TextView v, int actionId, KeyEvent event) {
		searchField.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	}

	/**
	 * One node of the help tree. level is its depth, where the root is 0. index is its position
	 * among its parent's children. name is the untranslated key that findTopic and link resolution
	 * match against.
	 */
	private static class HelpTopic {
		private final AppUtils helper = AppUtils.getInstance();
		private final AppSettings settings = AppSettings.getInstance();
		public String name;
		public String subtitle;
		public String body;
		public int level;
		ArrayList children;
		ArrayList links;
		public int index;
		public HelpTopic parent;
		public int helpId;

		/**
		 * Lazily filled translation cache, which is valid while loaded is true. Each getter falls
		 * back to the untranslated field when its translated value is null.
		 */
		private String translatedTitle;
		private String translatedSubtitle;
		private String translatedBody;
		private boolean loaded;

		/**
		 * Runs at most once until reset. It only acts when the locale starts with "de" and the
		 * preferences are not paid. The root uses the plain "Help" key. Every other topic looks up
		 * "Help_" + helpId, and a result that still starts with "Help_" is ignored.
		 */
		private void loadTranslation() {
			if (loaded)
				return;
			loaded = true;

			if (settings.locale.startsWith("de")) {
				if (settings.getPreferences().isPaid() == false) {
					if (name.equals("Help")) {
						translatedTitle = helper.translate("Help");
					} else {
						String s = helper.translate("Help_" + helpId);
						if (s.startsWith("Help_") == false) {
							// The regex matches a literal backslash followed by t, not a tab
							// character. The text must split into exactly two parts: a title and a
							// content part.
							String[] a = s.split("\\\\t", -1);
							if (a.length == 2) {
								String title = a[0]; 
								String content = a[1];
								if (title.length() != 0) {
									translatedTitle = title;
									if (content.length() != 0) {
										// The content replaces the subtitle if the topic has one,
										// otherwise the body. It uses the same "|" conversions
										// that loadTopics applies to the untranslated columns.
										// With an empty title, nothing is replaced.
										if (subtitle != null) {
											translatedSubtitle = content.replace("|", "\n");
										} else {
											if (body != null)
												translatedBody = content.replace("|", "<br>").replace("\u2223", "|");
										}
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Drops the cached translations of this topic and its links so the next getter call
		 * translates again. onCreate calls it for every topic when the locale has changed.
		 */
		public void reset() {
			loaded = false;
			translatedTitle = null;
			translatedSubtitle = null;
			translatedBody = null;
			if (links != null) {
				Iterator i = links.iterator();
				while (i.hasNext()) {
					HelpLink link = (HelpLink) i.next();
					link.reset();
				}
			}
		}

		public String getBody() {
			if (loaded == false)
				loadTranslation();

			return (translatedBody == null ? body : translatedBody);
		}

		public String getTitle() {
			if (loaded == false)
				loadTranslation();

			return (translatedTitle == null ? name : translatedTitle);
		}

		public String getSubtitle() {
			if (loaded == false)
				loadTranslation();

			return (translatedSubtitle == null ? subtitle : translatedSubtitle);
		}
	}

	/**
	 * A "Related Topics" entry under a topic. name is the key matched against topic names when
	 * loading, and target is the topic it resolved to.
	 */
	private static class HelpLink {
		private final AppUtils helper = AppUtils.getInstance();
		private final AppSettings settings = AppSettings.getInstance();
		public String name;
		public HelpTopic target;
		public int helpId;

		private String translatedName;
		private boolean loaded;

		/**
		 * Same rules as the topic translation, except that only the title part is used for the
		 * link label.
		 */
		private void loadTranslation() {
			if (loaded)
				return;
			loaded = true;

			if (settings.locale.startsWith("de")) {
				if (settings.getPreferences().isPaid() == false) {
					String s = helper.translate("Help_" + helpId);
					if (s.startsWith("Help_") == false) {
						String[] a = s.split("\\\\t", -1);
						if (a.length == 2) {
							String title = a[0]; 
							if (title.length() != 0) {
								translatedName = title;
							}
						}
					}
				}
			}
		}

		public void reset() {
			loaded = false;
			translatedName = null;
		}

		public String getTitle() {
			if (loaded == false)
				loadTranslation();

			return (translatedName == null ? name : translatedName);
		}
	}

	/**
	 * The tree is kept in static fields so it is built once per process and shared by every help
	 * screen.
	 */
	private static HelpTopic rootTopic;
	/**
	 * Every topic, including the root, in file order. findTopic, the search and locale resets walk
	 * this list.
	 */
	private static ArrayList allTopics;
	/**
	 * Most recent topic added at each level while loading. A line at level n attaches to the last
	 * topic at level n - 1.
	 */
	private static HelpTopic lastLevel1;
	private static HelpTopic lastLevel2;
	private static HelpTopic lastLevel3;
	private static HelpTopic lastLevel4;
	private static HelpTopic lastLevel5;
	private static HelpTopic lastLevel6;
	/**
	 * Locale seen when the last help screen was created. A change triggers a reset of every cached
	 * translation.
	 */
	private static String lastLanguage;

	/**
	 * Empty subtitle or body strings are stored as null. Null matters elsewhere: it decides row
	 * style, whether a row is selectable, and whether a detail view exists.
	 */
	private void addTopic(int level, String name, String subtitle, String body, int helpId) {
		HelpTopic topic = new HelpTopic();
		topic.name = name;
		if (subtitle.length() != 0)
			topic.subtitle = subtitle;
		if (body.length() != 0)
			topic.body = body;
		topic.level = level;
		topic.helpId = helpId;

		if (level < 1 || level > 7)
			helper.reportError("Level 8 not supported in Help.");

		// Level 1 attaches to the root and level 7 to lastLevel6. Level 7 topics are never
		// remembered, so nothing can be nested under them.
		HelpTopic lastParent = (level == 1 ? rootTopic : (level == 2 ? lastLevel1 : (level == 3 ? lastLevel2 : (level == 4 ? lastLevel3 : (level == 5 ? lastLevel4 : (level == 6 ? lastLevel5 : lastLevel6))))));
		if (lastParent == null)
			helper.reportError("Parent does not exist in Help.");

		if (lastParent.children == null)
			lastParent.children = new ArrayList();

		// The sibling index is the child count before adding. For example, lines "1 A", "2 B", "2
		// C" give B index 0 and C index 1 under A.
		topic.index = lastParent.children.size();
		topic.parent = lastParent;

		lastParent.children.add(topic);

		allTopics.add(topic);

		if (level == 1)
			lastLevel1 = topic;
		else if (level == 2)
			lastLevel2 = topic;
		else if (level == 3)
			lastLevel3 = topic;
		else if (level == 4)
			lastLevel4 = topic;
		else if (level == 5)
			lastLevel5 = topic;
		else if (level == 6)
			lastLevel6 = topic;
	}

	/**
	 * Links use the same level-to-parent rule as topics. Their target is filled in later by
	 * loadTopics.
	 */
	private void addLink(int level, String name, int helpId) {
		HelpLink link = new HelpLink();
		link.name = name;
		link.helpId = helpId;

		if (level < 1 || level > 7)
			helper.reportError("Level 8 not supported in Help.");

		HelpTopic lastParent = (level == 1 ? rootTopic : (level == 2 ? lastLevel1 : (level == 3 ? lastLevel2 : (level == 4 ? lastLevel3 : (level == 5 ? lastLevel4 : (level == 6 ? lastLevel5 : lastLevel6))))));
		if (lastParent == null)
			helper.reportError("Parent does not exist in Help.");

		if (lastParent.links == null)
			lastParent.links = new ArrayList();

		lastParent.links.add(link);
	}

	/**
	 * Called by the text watcher after every change. It does a case-insensitive substring match on
	 * the translated title, subtitle and body of every topic, root included, and keeps the results
	 * in tree file order.
	 */
	private void filterTopics(Editable editable) {
		searchResults.clear();

		String filter = editable.toString().toLowerCase();
		if (filter.length() != 0) {
			Iterator i = allTopics.iterator();
			while (i.hasNext()) {
				HelpTopic topic = (HelpTopic) i.next();
				if (topic.getTitle().toLowerCase().indexOf(filter) != -1 ||
					(topic.getSubtitle() != null && topic.getSubtitle().toLowerCase().indexOf(filter) != -1) ||
					(topic.getBody() != null && topic.getBody().toLowerCase().indexOf(filter) != -1)) {
					searchResults.add(topic);
				}
			}
		}
		showingSearchResults = (filter.length() != 0);

		// While the filter is non-empty, a detail screen shows the result list in place of its
		// WebView. An empty filter brings the body back.
		if (hasDetail) {
			topicList.setVisibility(showingSearchResults == true ? View.VISIBLE : View.GONE);
			webView.setVisibility(showingSearchResults == true ? View.GONE : View.VISIBLE);
		}
		topicList.setTableDef(showingSearchResults == true ? buildSearchResultTable() : buildTopicTable());

		// The clear icon is present only while there is text. It is created once and kept at 30 dp
		// square until the field empties.
		if (editable.toString().length() == 0) {
			searchField.setCompoundDrawables(null, null, null, null);
		} else {
			if (searchField.getCompoundDrawables()[2] == null) {
				Drawable image = getResources().getDrawable(R.drawable.general_clear);
				image.setBounds(0, 0, helper.dp(30), helper.dp(30));
				searchField.setCompoundDrawables(null, null, image, null);
			}
		}
	}
	
	/**
	 * Section 0 holds the children and section 1 holds the links. onTopicSelected relies on this
	 * order, which holds even when there are no children because the header is always added first.
	 */
	private TableDef buildTopicTable() {
		TableDef table = new TableDef();
		table.addHeader(currentTopic.getTitle(), null);

		if (currentTopic.children != null) {
			Iterator i = currentTopic.children.iterator();
			while (i.hasNext()) {
				HelpTopic topic = (HelpTopic) i.next();
				// A child can be opened only if it has children or a body. Subtitle-only leaves
				// are shown but cannot be tapped.
				boolean selectable = 
					(topic.children != null && topic.children.size() != 0) ||
					(topic.body != null);

				if (topic.subtitle == null)
					table.addRow(table.getRows().size() - 1, 1, topic.getTitle(), null, null, null, selectable, selectable, topic);
				else 
					table.addRow(table.getRows().size() - 1, 25, topic.getTitle(), topic.getSubtitle(), null, null, selectable, selectable, topic);
			}
		}

		// For scope 1 or 2, a link named "Options" gets a scope-specific label. onTopicSelected
		// redirects it to the matching topic.
		if (currentTopic.links != null) {
			table.addHeader(helper.translate("Related Topics"), null);
			Iterator i = currentTopic.links.iterator();
			while (i.hasNext()) {
				HelpLink link = (HelpLink) i.next();

				String name = link.getTitle();
				if (scope == 1 && link.name.equals("Options"))
					name = helper.translate("Global Options");
				if (scope == 2 && link.name.equals("Options"))
					name = helper.translate("Deck Options");

				table.addRow(table.getRows().size() - 1, 0, name, null, null, null, true, true, link);
			}
		}

		return table;
	}

	/**
	 * One section, with its header hidden, so every result arrives in onTopicSelected as section
	 * 0.
	 */
	private TableDef buildSearchResultTable() {
		TableDef table = new TableDef();
		table.setShowHeader(false);
		table.addHeader(helper.translate("Search Results"), null);

		Iterator i = searchResults.iterator();
		while (i.hasNext()) {
			HelpTopic topic = (HelpTopic) i.next();
			table.addRow(table.getRows().size() - 1, 1, topic.getTitle(), null, null, null, true, true, topic);
		}

		return table;
	}

	/**
	 * Returns the first topic in file order whose untranslated name matches, so duplicate names
	 * always resolve to the earliest one. It returns null when nothing matches.
	 */
	private HelpTopic findTopic(String name) {
		Iterator i = allTopics.iterator();
		while (i.hasNext()) {
			HelpTopic topic = (HelpTopic) i.next();
			if (topic.name.equals(name))
				return topic;
		}
		return null;
	}

	/**
	 * Called on every global layout of the root layout. It compares the window's root view height
	 * with the layout's height minus its bottom padding.
	 */
	private void updateKeyboardState() {
		View rootView = rootLayout.getRootView();
		int heightDiff = rootView.getHeight() - (rootLayout.getHeight() - rootLayout.getPaddingBottom());
		// Height difference in dp; a large difference means the soft keyboard is shown
		int percent = (int)(heightDiff * (100f / helper.dp(100)));
		// For example, at 2 px per dp, dp(100) is 200, and a 500 px difference becomes 250. That
		// is above 200, so the keyboard is taken as open and the search row stays visible.
		if (percent > 200) {
			titleBar.setVisibility(View.GONE);
			searchRow.setVisibility(View.VISIBLE);
			searchActive = false;
		} else {
			if (searchActive == true)
				return;

			// Posted so the visibility change happens after the current layout pass instead of
			// inside the layout listener.
			new Handler().post(new Runnable() {
				public void run() {
					titleBar.setVisibility(View.VISIBLE);
					searchRow.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Topic rows open the chosen topic in a new screen. A search hit that has a subtitle opens its
	 * parent instead, with the hit's sibling index. Link rows open the link's target.
	 */
	private void onTopicSelected(TableRow row) {
		if (row.getSection() == 0) {
			HelpTopic topic = (HelpTopic) row.getData();
			if (searching && showingSearchResults && topic.subtitle != null) {
				helper.setPendingTopic(topic.parent, topic.index);
			} else {
				helper.setPendingTopic(topic, 0);
			}

			helper.launchActivity(this, HelpActivity.class);

		} else if (row.getSection() == 1) {
			HelpLink link = (HelpLink) row.getData();
			HelpTopic topic = link.target;
			// In scope 1 or 2, an "Options" link goes to the "Global Options" or "Deck Options"
			// topic found by name. If no such topic exists, findTopic returns null.
			if (scope != 0 && link.name.equals("Options")) 
				topic = findTopic(scope == 1 ? "Global Options" : "Deck Options");
			helper.setPendingTopic(topic, 0);
			helper.launchActivity(this, HelpActivity.class);
		}
	}

	/**
	 * Builds the tree only once, guarded by the static root. Lines are split on CRLF, and blank
	 * lines are skipped. Each line has tab-separated columns: level, name, subtitle, body, link
	 * flag and help id.
	 */
	private void loadTopics() {
		if (rootTopic != null)
			return;
		rootTopic = new HelpTopic();
		rootTopic.name = "Help";
		allTopics = new ArrayList();
		allTopics.add(rootTopic);

		String data = helper.readAsset("Help.txt", true);
		String[] a = data.split("\r\n", -1);
		for (int j = 0; j < a.length; j++) {
			String line = a[j];
			if (line.length() == 0)
				continue;
			String[] cols = line.split("\t", -1);

			int level = helper.parseIntValue(cols[0]);
			String name = cols[1];
			String subtitle = cols[2].replace("|", "\n");
			String body = cols[3].replace("|", "<br>").replace("\u2223", "|");
			boolean isLink = helper.parseFlag(cols[4]);
			// On tablets the help id column is ignored and every entry gets 0.
			int helpId = (settings.tablet == false ? helper.parseIntValue(cols[5]) : 0);
			if (isLink == false) {
				addTopic(level, name, subtitle, body, helpId);
			} else {
				addLink(level, name, helpId);
			}
		}

		// Resolves each link to the first topic with the same name and drops links that match
		// none. It iterates over a copy because removing from the list being iterated would break
		// the iterator.
		Iterator i = allTopics.iterator();
		while (i.hasNext()) {
			HelpTopic topic = (HelpTopic) i.next();
			if (topic.links != null && topic.links.size() != 0) {
				ArrayList links = new ArrayList();
				links.addAll(topic.links);
				Iterator j = links.iterator();
				while (j.hasNext()) {
					HelpLink link = (HelpLink) j.next();
					HelpTopic linkTopic = findTopic(link.name);
					if (linkTopic != null)
						link.target = linkTopic;
					else
						topic.links.remove(link);
				}
			}
		}
	}

	/**
	 * Creates one help screen. A single pending argument is a topic name that may need the tree
	 * loaded first. Otherwise the first argument is used as the HelpTopic itself, which assumes
	 * the tree already exists.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (recreated == true)
			return;

		// See if argument on stack
		boolean override = false;
		if (helper.getPendingArgs().size() == 1) {
			String topicName = (String) helper.getPendingArgs().get(0);
			// With applyToAllDecks set, the name is blanked, so unless some topic is named "" the
			// root is shown. scope is then 0.
			if (settings.applyToAllDecks == true)
				topicName = "";

			if (rootTopic == null) 
				loadTopics();

			// override records that an existing topic was reached by name. That turns the toolbar
			// button into type 12, which rebuilds the chain of screens above it.
			currentTopic = findTopic(topicName);
			if (currentTopic == null) {
				currentTopic = rootTopic;
			} else {
				override = true;
			}

			scope = (topicName.equals("Top_Global") ? 1 : (topicName.equals("Top_Deck") ? 2 : 0));
		} else {
			currentTopic = (HelpTopic) helper.getPendingArgs().get(0);
		}
		helper.getPendingArgs().clear();

		// Detail mode is decided by the untranslated body. A translation can change only the text,
		// not whether a body exists.
		hasDetail = (currentTopic.body != null);

		if (lastLanguage == null)
			lastLanguage = settings.locale;
		else if (lastLanguage.equals(settings.locale) == false) {
			lastLanguage = settings.locale;
			Iterator i = allTopics.iterator();
			while (i.hasNext()) {
				HelpTopic topic = (HelpTopic) i.next();
				topic.reset();
			}
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		rootLayout = layout;
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateKeyboardState();
			}
		});

		// The root (level 0) gets button type 0, a topic opened by name gets 12, and any other
		// topic gets 11.
		int buttonType = (currentTopic.level == 0 ? 0 : (override == true ? 12 : 11));

		toolbar = new FooterView(this, "Help", true, buttonType, 8, new ActionCallback() { 
			public void onAction(int buttonType) {
				handleToolbarButton(buttonType);
			}
		});
		layout.addView(toolbar, MATCH_PARENT, WRAP_CONTENT);

		setTitle(toolbar.getTitle());

		topicList = new TableListView(this, buildTopicTable(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean callTouchMethod) {
				onTopicSelected(row);
			}
		});
		topicList.highlighted = true;
		layout.addView(topicList, helper.makeParams(MATCH_PARENT, WRAP_CONTENT, 1, 0, 0));

		if (hasDetail == true) {
			topicList.setVisibility(View.GONE);

			webView = new WebView(this);
			webView.setVerticalScrollBarEnabled(false);
			webView.setBackgroundColor(Color.WHITE);
			webView.getSettings().setAllowFileAccess(true);

			layout.addView(webView, helper.makeParams(MATCH_PARENT, WRAP_CONTENT, 1, 0, 0));

			// Below API 19 the page uses device pixels directly. From 19 on, the viewport is
			// device-width, so the margins and font sizes are passed through scaleForDevice first.
			String html = (
				settings.getApiLevel() < 19 ? 
				"<html><head><meta name='viewport' content='target-densitydpi=device-dpi'/></head><body style='color: black; background-color: white; margin-left: %d; margin-right: %d; margin-top: 30; margin-bottom: 15'>%s</body></html>" : 
				"<html><head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=no'/></head><body style='color: black; background-color: white; margin-left: %d; margin-right: %d; margin-top: 15; margin-bottom: 7'>%s</body></html>"
			);
			int marginLeft = helper.getFontSize(helper.isLargeScreen() ? 21 : 27);
			int marginRight = helper.getFontSize(helper.isLargeScreen() ? 15 : 21);
			int titleSize = helper.dp(27);
			int size = helper.dp(26);

			if (settings.getApiLevel() >= 19) {
				marginLeft = helper.scaleForDevice(marginLeft);
				marginRight = helper.scaleForDevice(marginRight);
				titleSize = helper.scaleForDevice(titleSize);
				size = helper.scaleForDevice(size);
			}

			// Replaces "< " (the space is dropped) with the entity before the body is inserted
			// into the HTML. The Locale.US formatting keeps the %d numbers in ASCII digits.
			String s = currentTopic.getBody().replace("< ", "&lt;");
			s = String.format(Locale.US, "<div style='font-size: %d'><b>%s</b><br><br></div><div style='font-size: %d'>%s<br><br></div>", titleSize, currentTopic.getTitle(), size, s);
			html = String.format(Locale.US, html, marginLeft, marginRight, s);
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		}

		searchRow = new LinearLayout(this);
		searchRow.setOrientation(LinearLayout.HORIZONTAL);
		searchRow.setBackgroundColor(settings.getPreferences().getTheme().getPrimaryColor());

		// This zero-width focusable view sits before the search field. It gives focus somewhere to
		// go when hideKeyboard clears focus from the field.
		LinearLayout dummy = new LinearLayout(this);
		dummy.setFocusable(true);
		dummy.setFocusableInTouchMode(true);
		searchRow.addView(dummy, 0, MATCH_PARENT);

		searchField = new EditText(this);
		searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.dp(26));
		searchField.setSingleLine();
		searchField.setTextColor(Color.WHITE);
		searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		searchField.setHint(helper.translate("Search").toLowerCase());
		searchField.setHintTextColor(0x70FFFFFF);
		searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				filterTopics(editable);
			}
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return hideKeyboard(v, actionId, event);
			}
		});
		searchField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Tap on the clear icon at the right end empties the field
				if (searchField.getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
					// A release in the rightmost 70 dp clears the text and icon. Returning false
					// lets the field still handle the touch normally.
					if (event.getX() > searchField.getWidth() - helper.dp(70)) {
						searchField.setText("");
						searchField.setCompoundDrawables(null, null, null, null);
					}
				}
				return false;
			}
		});
		searchRow.addView(searchField, helper.makeMarginParams(WRAP_CONTENT, MATCH_PARENT, 1, 10, 10, 5, 1));

		// searchRow and titleBar take the same 68 dp slot, and only one is visible at a time. The
		// search row starts hidden.
		layout.addView(searchRow, MATCH_PARENT, helper.dp(68));
		searchRow.setVisibility(View.GONE);

		titleBar = new LinearLayout(this);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setBackgroundColor(AppSettings.getInstance().getPreferences().getTheme().getSecondaryColor());
		layout.addView(titleBar, MATCH_PARENT, helper.dp(68));

		breadcrumbView = helper.makeLabel(this, "", false, 22, Color.WHITE, 0, 16, false);
		breadcrumbView.setMaxLines(2);
		titleBar.addView(breadcrumbView, helper.makeParams(WRAP_CONTENT, MATCH_PARENT, 1, 18, 10));

		View searchButton = helper.makeIcon(this, R.drawable.general_search, 0, 20, 17, 17, 0, 0);

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});
		titleBar.addView(searchButton, WRAP_CONTENT, MATCH_PARENT);

		setContentLayout(layout);		
		updateBreadcrumb();

		// While ancestors remain queued, this screen is only a step in the rebuilt chain. Its list
		// and breadcrumb stay invisible until onRestart.
		if (pendingTopics.size() != 0) {
			if (topicList != null)
				topicList.setVisibility(View.INVISIBLE);
			breadcrumbView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs when the user comes back to an intermediate screen, making the content hidden in
	 * onCreate visible again.
	 */
	protected void onRestart() {
		super.onRestart();

		if (topicList != null)
			topicList.setVisibility(View.VISIBLE);
		breadcrumbView.setVisibility(View.VISIBLE);
	}

	/**
	 * Pops the next queued ancestor and opens it. Each new screen repeats this until the queue is
	 * empty, so the last one opened is the direct parent.
	 */
	protected void onStart() {
		super.onStart();
		if (pendingTopics.size() != 0) {
			HelpTopic topic = (HelpTopic) pendingTopics.get(0);
			pendingTopics.remove(0);
			helper.setPendingTopic(topic, 0);
			helper.launchActivity(this, HelpActivity.class);
		}
	}

	/**
	 * The results list is created lazily on the first search. Button 19 becomes available on the
	 * toolbar until the search ends.
	 */
	private void startSearch() {
		if (searching == false) {
			searching = true;
			showingSearchResults = false;
			if (searchResults == null)
				searchResults = new ArrayList();
			searchResults.clear();
			searchField.setText(null);
			toolbar.setRightButtonType(19);
			toolbar.refresh();
		}

		// searchActive is set before the keyboard opens so that the layout listener does not hide
		// the search row in between.
		searchActive = true;
		titleBar.setVisibility(View.GONE);
		searchRow.setVisibility(View.VISIBLE);
		searchField.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchField, 0);
	}

	/**
	 * Joins the titles from the top-level ancestor down to the current topic with " > ", leaving
	 * out the root. For example, root > A > B shows "A > B", and the root itself shows nothing.
	 */
	private void updateBreadcrumb() {
		if (currentTopic.parent != null) {
			HelpTopic topic = currentTopic;
			String text = topic.getTitle();
			while (true) {
				topic = topic.parent;
				if (topic.parent == null)
					break;
				text = topic.getTitle() + " > " + text;
			}
			breadcrumbView.setText(text);
		} else { 
			breadcrumbView.setText(null);
		}
	}
}
