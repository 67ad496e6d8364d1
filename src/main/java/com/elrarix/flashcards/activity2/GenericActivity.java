/*
 * Shows a list of training videos and opens the chosen one in an external viewer. The category
 * comes from the shared AppUtils list, and only "Videos" produces rows. The first table build
 * starts SyncManager.fetchVideos and returns an empty table. The fetch callback fills the static
 * videoList and calls refreshTable, which builds again; by then needsFetch is false, so the cached
 * entries are turned into rows. Because the list is static, a later instance can reuse it and skip
 * the fetch within the check period.
 */
package com.elrarix.flashcards.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;

import app.settings.AppSettings;
import app.settings.AppUtils;

import app.card.SyncManager;

import listener.ActionCallback;
import callback.ResultCallback;
import listener.RowClickListener;


import table.TableDef;
import table.TableRow;

public class GenericActivity extends BaseActivity {
    private static final AppUtils uiHelper = AppUtils.getInstance();
    private static final AppSettings appContext = AppSettings.getInstance();

    // Input:
    private String category;  // "Videos"

    // Controls:
    private FooterView titleBar;
    private TableListView videoTable;
    /**
     * This list is shared by every instance and survives after the activity closes. The fetch
     * callback replaces its contents in place.
     */
    private static ArrayList videoList;  // SyncManager.VideoEntry

    // Data:
    private boolean needsFetch;
    private boolean needsRefresh;

    private TableDef buildVideoTable() {
        TableDef tableDef = new TableDef();
        if (category.equals("Videos")) {
            if (videoList == null) videoList = new ArrayList();
            // A fetch is skipped when a list is already cached and isDue says the "VideoCheck"
            // period of 3600 has not elapsed.
            boolean videoCheckTime = uiHelper.isDue("VideoCheck", 3600.0);
            if (needsFetch == true && videoList.size() != 0 && videoCheckTime == false) {
                needsFetch = false;
                }
            // While the fetch is running, the returned table is empty. The rows appear when the
            // callback calls refreshTable.
            if (needsFetch == true) {
                needsFetch = false;
                uiHelper.showProgress(this);
                SyncManager.fetchVideos(new ResultCallback() {
                        public void onResult(Object errorStringObj, Object extraObj) {
                            String errorString = (String)errorStringObj;
                            ArrayList linkArray = (ArrayList)extraObj;
                            uiHelper.hideProgress();
                            // On error the cached list is kept, so the refreshed table shows the
                            // previous entries, or none if nothing was fetched before.
                            if (errorString != null) uiHelper.showMessage("Error", errorString, 1, null);
                            else {
                                videoList.clear();
                                videoList.addAll(linkArray);
                                }
                            refreshTable();
                            }
                        });
                }
            else {
                tableDef.addSection("", "After video starts, please enable fullscreen.", true);
                tableDef.addSection("", null);
                for (SyncManager.VideoEntry entry : (ArrayList<SyncManager.VideoEntry>)videoList) {
                    // Each entry is shown as a zero-padded number, two spaces and the title; for
                    // example, number 3 with title "Intro" becomes "03  Intro". Locale.US keeps
                    // the digits ASCII.
                    tableDef.addRow(-1, 0, (String.format(Locale.US, "%02d  %s", entry.number, entry.title)), null, false, true, entry);
                    }
                tableDef.addSection("", "more to come...", true);
                }
            }
        return tableDef;
        }

    private void onVideoClicked(TableRow tableRow) {
        tableRow.getSectionIndex();
        tableRow.getRowIndex();
        tableRow.getText();

        if (category.equals("Videos")) {
            // The row's data object is the VideoEntry attached when the row was built. Its url is
            // handed to any app that handles ACTION_VIEW.
            SyncManager.VideoEntry entry = (SyncManager.VideoEntry)tableRow.getData();
            Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url));
            startActivity(videoIntent);
            }
        }

    private void onTitleAction(int action) {
        }

    /**
     * Builds a new table definition from the current state and replaces the view's table.
     */
    private void refreshTable() {
        videoTable.setTableDef(buildVideoTable());
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (abortCreate) return;

        // The caller puts the category string at index 0 of the shared list, and the list is
        // cleared once it has been read.
        category = (String)uiHelper.getList().get(0);
        uiHelper.getList().clear();

        // Must be set before the TableListView is created, because its constructor argument calls
        // buildVideoTable, which decides whether to fetch.
        needsFetch = true;
        LinearLayout topView = new LinearLayout(this);
        topView.setOrientation(LinearLayout.VERTICAL);

        String titleStr = uiHelper.translate("Training Videos");
        titleBar = new FooterView(this, titleStr, true, 11, 0, new ActionCallback() {
                public void onAction(int action) {
                    onTitleAction(action);
                    }
                });
        topView.addView(titleBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setTitle(titleBar.getTitle());

        videoTable = new TableListView(this, buildVideoTable(), false, new RowClickListener() {
                public void onRowClick(TableRow tableRow, boolean checkRow) {
                    onVideoClicked(tableRow);
                    }
                });
        topView.addView(videoTable, uiHelper.createLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
        setContentLayout(topView);
        }

    protected  void onRestart() {
        super.onRestart();
        // The table is rebuilt on restart only while needsRefresh is true, and the flag is then
        // cleared.
        if (needsRefresh) {
            refreshTable();
            needsRefresh = false;
            }
        }
    }
