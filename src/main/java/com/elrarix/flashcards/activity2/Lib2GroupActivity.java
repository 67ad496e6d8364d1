/*
 * Lists groups or group members according to the mode in the first screen argument: 1 shows the
 * groups the user owns, 2 shows a "No Group" row plus owned or joined groups for choosing the
 * current one, and 3 loads from the server the members of the group held in the shared group
 * draft. Adding or editing a group fills that shared draft, clears the dirty flag and opens
 * ScreenActivity with a named screen definition. When this screen restarts and the shared data
 * reports a pending change, the list is rebuilt or the members reloaded.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.settings.AppUtils;
import app.settings.AppSettings;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.listener.ActionListener;
import com.elrarix.flashcards.listener.RowListener;
import table.ScreenDef;
import table.TableDef;
import table.TableRow;
import app.base.BaseActivity;
import com.elrarix.flashcards.ui.HeaderBar;
import com.elrarix.flashcards.ui.TableView;
import com.elrarix.flashcards.data2.GroupRecord;
import com.elrarix.flashcards.data2.ServerResponse;

public class Lib2GroupActivity extends BaseActivity {
	private final AppUtils screen = AppUtils.getInstance();
	private final AppSettings app = AppSettings.getInstance();

	private AppSettings settings;
	private HeaderBar header;
	private TableView table;

	int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipSetup) return;
		settings = app;
		mode = (Integer)screen.getArgs().get(0);
		screen.getArgs().clear();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Any mode other than 1 or 2 gets the members title.
		String title = (mode == 1 ? screen.translate("My Groups") :
				mode == 2 ? screen.translate("Group") : screen.translate("Group Members"));
		header = new HeaderBar(this, title, true, 11,
			(mode == 1 ? 2 :
			 mode == 2 ? 13 : 0), new ActionListener() {
						@Override
						public void onAction(int action) { Lib2GroupActivity.this.onFooterAction(action); }
					});
		layout.addView(header, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(header.getTitle());

		table = new TableView(this, buildTable(), false, new RowListener() {
			@Override
			public void onRowClick(TableRow row, boolean inExpand) { onRowSelected(row); }
		});
		layout.addView(table, screen.layoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));
		table.attachBars(header, null);
		setRootView(layout);
		// Modes 1 and 2 are built at once from local data; mode 3 starts with an empty section and
		// fills in after the server replies.
		if (mode == 3)
			loadMembers();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (app.quizlet().hasPendingChange()) { //Rebuild the list after a change
			// The flag is cleared first so one change causes only one rebuild.
			app.quizlet().setDirty(false);
			if (mode == 3)
				loadMembers();
			else
				table.setTableDef(buildTable());
		}
	}

	private TableDef buildTable() {
		TableDef def = new TableDef();
		def.addSection(null, null);
		if (mode == 1) {
			for (GroupRecord rec: app.quizlet().getUserData().groups) { //Populate with modifiable groups
				// Groups the user only joined are left out, since this list is for groups the user
				// can modify.
				if (!rec.ownedByUser) continue;
				def.addRow(def.getSections().size() - 1, 2, rec.name,
					rec.summary, null, null, 0, true, false, false, true, false, false, rec);
			}
		} else if (mode == 2) {
			// The flag computed from getCurrentGroup() is true on the row of the current group, or
			// on "No Group" when none is set.
			def.addRow(def.getSections().size() - 1, 16, screen.translate("No Group"),
				null, null, null, 0, false, true, app.quizlet().getCurrentGroup() == null, true, false, false, null);
			for (GroupRecord rec: app.quizlet().getUserData().groups) { //Populate with modifiable and joined groups
				if (!rec.ownedByUser && !rec.joined) continue;
				def.addRow(def.getSections().size() - 1, 16, rec.name, 
						rec.summary, null, null, 0, false, true, 
						app.quizlet().getCurrentGroup() == rec, true, false, false, rec);
			}
		}
		return def;
	}

	private void onFooterAction(int action) {
		if (action == 2) {
			//Add a new Group
			app.quizlet().getGroupDraft().id = 0;
			app.quizlet().getGroupDraft().name = null;
			app.quizlet().getGroupDraft().description = null;
			app.quizlet().getGroupDraft().summary = null;
			app.quizlet().getGroupDraft().password = null;
			app.quizlet().getGroupDraft().privateGroup = false;
			app.quizlet().getGroupDraft().joined = false;
			app.quizlet().setDirty(false);
			ScreenDef action2 = (ScreenDef)app.getSettingItems().get("Lib2 Add Group");
			screen.setArgs(new Object[]{action2, app.quizlet().mode});
			screen.openScreen(this, ScreenActivity.class);
		}
		// Actions 3 and 4 only refresh the table's edit state.
		if (action == 3 || action == 4)
			table.updateEditMode();
	}

	private void onRowSelected(TableRow row) {
		GroupRecord rec = (GroupRecord)row.getData();
		// Outside edit mode in mode 2 a tap joins that row's group; the "No Group" row passes
		// null.
		if (!header.getInEdit() && mode == 2) { //Switch current Group?
			app.quizlet().joinGroup(rec);
			return;
		}
		//Edit existing Group
		if (rec != null && rec.ownedByUser) {
			app.quizlet().getGroupDraft().id = rec.id;
			app.quizlet().getGroupDraft().name = rec.name;
			app.quizlet().getGroupDraft().description = rec.description;
			app.quizlet().getGroupDraft().summary = rec.summary;
			app.quizlet().getGroupDraft().password = rec.password;
			app.quizlet().getGroupDraft().privateGroup = rec.privateGroup;
			app.quizlet().getGroupDraft().joined = rec.joined;
			app.quizlet().getGroupDraft().modified = false;
			app.quizlet().setDirty(false);
			ScreenDef action = (ScreenDef)app.getSettingItems().get("Lib2 Edit Group");
			screen.setArgs(new Object[]{action, app.quizlet().mode});
			screen.openScreen(this, ScreenActivity.class);
			return;
		}
		screen.showMessage(null, "You can only edit groups you created.", 1, null);
	}

	private void loadMembers() {
		screen.showBusy(this);
		app.busy = true;
		new Thread(new LoadMembersTask()).start();
	}

	private class LoadMembersTask implements Runnable {
		@Override
		public void run() {
			// The group is taken from the draft's id, so the caller must set the draft before
			// opening mode 3.
			ServerResponse response = app.quizlet().fetchGroupMembers(app.userName, app.quizlet().getGroupDraft().id);
			screen.getHandler().post(new Runnable() {
				@Override
				public void run() {
					screen.hideBusy();
					app.busy = false;
					if (response.error != null) {
						screen.showMessage("Error", response.error, 1, null);
						return;
					}
					TableDef def = new TableDef();
					def.addSection(null, null);
					for (String user: response.members)
						def.addRow(def.getSections().size() - 1, 0, user, null, null, null, false, false, null);
					table.setTableDef(def);
				}
			});
		}
	}
}
