package app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.core.AppContext;
import app.settings.AppFacade;
import app.settings.AppUtils;
import app.table.TableEvent;
import com.elrarix.flashcards.activity.AppActivity;
import listener.ActionCallback;
import listener.RowClickListener;
import table.TableDef;
import table.TableRow;

/**
 * The base of the app's screens. A screen reads its arguments from AppUtils' passed list once, in
 * onCreate; when Android creates it again (after the app was stopped or its state was dropped)
 * those are gone, so alreadyCreated is set, the screen closes and the subclass's onCreate returns
 * at once. When the app itself was stopped, it starts again from AppActivity.
 */
public class BaseActivity extends Activity {
	/** Set in onCreate when this screen is created again: the subclass's onCreate stops at once. */
	protected boolean alreadyCreated;
	/** alreadyCreated under the names the screens read it by. */
	protected boolean abortCreate, initialized, skipSetup, skipCreate, recreated, aborted, duplicateLaunch, skipInit, isAborting, created,
			creationAborted, createCancelled, restored;
	/** False when the footer must not offer a close button on this screen. */
	public boolean closable = true;
	/** Set once the screen has built its views. */
	protected boolean ready;
	protected FooterView footerView, footer;
	protected TableListView tableList, tableView;
	protected DeleteCounter deleteCounter, footerEditView;
	/** The app's main objects. */
	protected AppFacade app = AppFacade.getInstance(), shared = app, appHost = app;
	protected AppUtils utils = AppUtils.getInstance();
	protected AppContext appContext = AppContext.getInstance();
	/**
	 * Table pages (setupView): the page this screen shows, and whether it stays behind the page it
	 * opens (false closes it once the next page shows).
	 */
	protected String pageName, screenName;
	protected boolean keepHistory = true;
	/** True while the page builds from the server: on its first build and on reloadScreen, not on refreshScreen. */
	protected boolean online;
	protected FooterView toolbar;
	protected AppUtils appUtils = utils;
	/** False when the page just opened from this one shows without a transition. */
	protected boolean animated = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alreadyCreated = savedInstanceState != null || AppUtils.getInstance() == null;
		abortCreate = initialized = skipSetup = skipCreate = recreated = aborted = duplicateLaunch = skipInit = isAborting = created = creationAborted =
				createCancelled = restored = alreadyCreated;
		if (!alreadyCreated)
			return;
		if (AppUtils.getInstance() == null)
			startActivity(new Intent(this, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}

	/** Shows the screen's root view, kept clear of the system bars. */
	protected void setContentLayout(View layout) {
		setContentView(layout);
		AppUtils.getInstance().applyWindowInsets(layout);
	}

	protected void setContent(View layout) { setContentLayout(layout); }
	protected void setRootView(View layout) { setContentLayout(layout); }
	protected void setMainView(View layout) { setContentLayout(layout); }
	protected void setBodyView(View layout) { setContentLayout(layout); }
	protected void showContent(View layout) { setContentLayout(layout); }
	protected void showLayout(View layout) { setContentLayout(layout); }
	protected void setScreenView(View layout) { setContentLayout(layout); }
	protected void setLayout(View layout) { setContentLayout(layout); }
	protected void setBody(View layout) { setContentLayout(layout); }

	/**
	 * Builds a table page: a header with the title the page gives (LA_LoadView) and its left and
	 * right buttons, over a table the page fills (LA_CreateTableDef); rows pressed and header
	 * buttons reach onTableEvent.
	 */
	protected void setupView(int leftButton, int rightButton, boolean isHeader) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		toolbar = footerView = new FooterView(this, "", isHeader, leftButton, rightButton, new ActionCallback() {
			public void onAction(int action) {
				TableEvent buttonEvent = new TableEvent();
				buttonEvent.buttonName = action == 10 ? "Help" : action == 2 ? "Add" : action == 3 ? "Edit" : String.valueOf(action);
				onTableEvent(TableListView.TableAction.LA_NavBarItemPressed, buttonEvent);
			}
		});
		TableEvent event = new TableEvent();
		onTableEvent(TableListView.TableAction.LA_LoadView, event);
		footerView.setTitle(event.title, true);
		layout.addView(footerView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		online = true;
		tableView = new TableListView(this, buildPageTable(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean longPress) {
				TableEvent rowEvent = new TableEvent();
				rowEvent.row = row;
				onTableEvent(longPress ? TableListView.TableAction.LA_RowLongPressed : TableListView.TableAction.LA_RowPressed, rowEvent);
			}
		});
		layout.addView(tableView, utils.linearLayoutParams(-1, -2, 1, 0, 0));
		setContentLayout(layout);
		online = false;
	}

	protected void showScreen(int leftButton, int rightButton, boolean isHeader) {
		setupView(leftButton, rightButton, isHeader);
	}

	private TableDef buildPageTable() {
		TableEvent event = new TableEvent();
		event.def = new TableDef();
		onTableEvent(TableListView.TableAction.LA_CreateTableDef, event);
		return event.def;
	}

	/** What a table page does with its table's events; pages override it. */
	protected void onTableEvent(TableListView.TableAction action, TableEvent event) {
		utils.log("Table event " + action + " not handled on " + getClass().getSimpleName());
	}

	/** Builds the page's table again from its data. */
	protected void refreshView() {
		tableView.setTableDef(buildPageTable());
	}

	/** Builds the page's table again from the data already loaded. */
	protected void refreshScreen() {
		online = false;
		refreshView();
	}

	/**
	 * The page's work is done. An edit page ("... SaveCancel") closes, and the page below shows
	 * its data anew; another page builds again from the server.
	 */
	protected void reloadPage() {
		String page = pageName != null ? pageName : screenName;
		if (page != null && page.endsWith("SaveCancel")) {
			finish();
			return;
		}
		online = true;
		refreshView();
		online = false;
	}

	/** An edit page: one field holding value, with a title, a hint, a footer note and the keyboard type. */
	protected void addInputPage(TableDef def, String title, String value, int inputType, String hint, String footer, boolean focus) {
		def.addSection(title, footer, false).addField(38, "Value", value, hint == null ? "" : hint, inputType);
		if (focus)
			getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	protected void showTextEdit(TableDef def, String title, String value, int inputType) {
		addInputPage(def, title, value, inputType, null, null, true);
	}

	protected void showNumberEdit(TableDef def, String title, String value, int inputType, String hint, String footer, boolean focus) {
		addInputPage(def, title, value, inputType, hint, footer, focus);
	}

	protected void reloadScreen() {
		reloadPage();
	}

	/** Shows another page of this screen in place of the current one. */
	protected void switchPage(String name) {
		pageName = name;
		TableEvent event = new TableEvent();
		onTableEvent(TableListView.TableAction.LA_LoadView, event);
		footerView.setTitle(event.title, true);
		refreshView();
	}

	/** A password as shown in a row: one "*" per character. */
	protected String maskPassword(String password) {
		return password == null ? "" : password.replaceAll(".", "*");
	}

	protected void showAlert(String message) {
		utils.showMessage(null, message, 1, null);
	}

	protected void hideKeyboard(Activity activity) {
		utils.hideKeyboard(activity);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if ((pageName != null || screenName != null) && tableView != null)
			refreshScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!animated)
			overridePendingTransition(0, 0);
		animated = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ((pageName != null || screenName != null) && !keepHistory)
			finish();
	}
}
