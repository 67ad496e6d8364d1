/*
 * Shows the posts of the discussion group passed in as the first screen argument, and lets the
 * user add a comment or delete selected posts. Each server call runs on a background thread as one
 * tab-separated request line, after the busy indicator is shown and app.busy is set; the result is
 * applied on the handler, which clears both. A new comment is typed on a separate ScreenActivity
 * that reads and writes pendingComment through rowCallbacks, and it is sent when this screen
 * restarts. A successful add or delete reloads the list and marks the shared data dirty.
 */
package com.elrarix.flashcards.activity2;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.settings.AppUtils;
import app.settings.AppSettings;
import app.card.Deck2;
import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.listener.ActionListener;
import callbacks.FooterListener;
import com.elrarix.flashcards.listener.RowListener;
import listener.ItemListener;
import table.MenuItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;
import app.base.BaseActivity;
import com.elrarix.flashcards.ui.FooterEditBar;
import com.elrarix.flashcards.ui.HeaderBar;
import com.elrarix.flashcards.ui.TableView;
import com.elrarix.flashcards.data2.DiscussionGroupState;
import com.elrarix.flashcards.data2.DiscussionPost;
import com.elrarix.flashcards.data2.ServerResponse;

import java.util.ArrayList;
import java.util.Locale;

public class Lib2DiscussActivity extends BaseActivity {
	private final AppUtils screen = AppUtils.getInstance();
	private final AppSettings app = AppSettings.getInstance();

	private AppSettings settings;
	private HeaderBar header;
	private TableView table;
	private FooterEditBar footer;

	/**
	 * Group whose id goes into every request; its postCount is overwritten on each successful
	 * load.
	 */
	private DiscussionGroupState group;
	/**
	 * Comment typed on the editor screen; while non-null, every onRestart sends it, and it is
	 * cleared only after a successful add, so a failed add is tried again on the next restart.
	 */
	private String pendingComment;
	/**
	 * Handed to the editor screen, which uses it to read, store and validate the "Comment" cell;
	 * the other callbacks lead to methods that do nothing or return null here.
	 */
	private ItemListener rowCallbacks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (skipSetup) return;
		settings = app;
		group = (DiscussionGroupState)screen.getArgs().get(0);
        // Arguments are cleared once read so the next screen opened does not see this screen's
        // list.
        screen.getArgs().clear();
		rowCallbacks = new ItemListener() {
			@Override public String getValue(MenuItem cell) { return Lib2DiscussActivity.this.getCommentText(cell); }
			@Override public void applyValue(MenuItem cell, String text, ScreenActivity screen) { Lib2DiscussActivity.this.setCommentText(cell, text, screen); }
			@Override public void openItem(MenuItem cell, final ScreenActivity screen) { Lib2DiscussActivity.this.onCellAction(cell, screen); }
			@Override public ArrayList getOptions(MenuItem cell) { return Lib2DiscussActivity.this.getCellChoices(cell); }
			@Override public String validate(MenuItem cell, String text) { return Lib2DiscussActivity.this.validateCellText(cell, text); }
			@Override public String getDeckValue(MenuItem cell, Deck2 a, Deck2 b) { return Lib2DiscussActivity.this.validateCellPair(cell, a, b); }
			@Override public String getAllDeckValue(MenuItem cell) { return Lib2DiscussActivity.this.getCellLabel(cell); }
			@Override public void applyValueToDeck(MenuItem cell, String text, Deck2 a, Deck2 b, boolean complete) {
				Lib2DiscussActivity.this.onCellChanged(cell, text, a, b, complete); }
		};
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		header = new HeaderBar(this, screen.translate("Discuss"), true, 11,
				app.userName != null ? 13 : 0, new ActionListener() {
					@Override
					public void onAction(int action) { Lib2DiscussActivity.this.onHeaderAction(action); }
				});
		layout.addView(header, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setTitle(header.getTitle());

		table = new TableView(this, newTableDef(), false, new RowListener() {
			@Override
			public void onRowClick(TableRow row, boolean inExpand) { onRowSelected(row); }
		});
		layout.addView(table, screen.layoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));

		footer = new FooterEditBar(this, 1, header, table, new FooterListener() {
			@Override
			public void onFooterAction(int action) { Lib2DiscussActivity.this.onFooterAction(action); }
		});
		layout.addView(footer, LinearLayout.LayoutParams.MATCH_PARENT, screen.dp(68));
		header.setFooterEditView(footer);
		table.attachBars(header, footer);
		setRootView(layout);
		// The table starts with an empty definition and is filled when this first load returns.
		reloadDiscussion();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (pendingComment != null) { //Save the new comment to the server
			screen.showBusy(this);
			app.busy = true;
			// The worker reads pendingComment directly rather than a copy taken here.
			new Thread(new AddPostTask()).start();
		}
	}

	private TableDef newTableDef() {
		TableDef def = new TableDef();
		return def;
	}

	private void onHeaderAction(int action) {
		// Action 2 opens the editor on a cell keyed "Comment", passing rowCallbacks so the
		// editor's text goes to pendingComment.
		if (action == 2) {
			MenuItem cell = new MenuItem("Comment", null, null, "Edit", null, null);
			screen.setArgs(new Object[]{cell, 0, null, null, rowCallbacks});
			screen.openScreen(this, ScreenActivity.class);
			return;
		}
	}

	private void onRowSelected(TableRow row) {
		table.reloadRows();
		if (!header.getInEdit()) {}
	}

	private void onFooterAction(int action) {
		if (action == 1) {
			//Delete selected Comments
			ArrayList<DiscussionPost> posts = new ArrayList<DiscussionPost>();
			// Only the first section is scanned; a load builds exactly one section, so it holds
			// every post.
			TableSection section = (TableSection)table.getTableDef().getSections().get(0);
			for (TableRow row: section.getRows())
				if (row.isSelected())
					posts.add((DiscussionPost)row.getData());
			// With no row selected, no request is sent and the busy state is never set.
			if (posts.size() == 0) return;
			screen.showBusy(this);
			app.busy = true;
			new Thread(new DeletePostsTask(posts)).start();
			return;
		}
	}

	private void reloadDiscussion() {
		screen.showBusy(this);
		app.busy = true;
		new Thread(new LoadDiscussionTask()).start();
	}

	public String getCommentText(MenuItem cell) {
		// Returns the pending text only for the "Comment" key and null for any other key, so the
		// editor starts empty on a new comment.
		return !cell.getKey().equals("Comment") ? null : pendingComment;
	}

	public void setCommentText(MenuItem cell, String text, ScreenActivity screen) {
		if (cell.getKey().equals("Comment"))
			pendingComment = text;
	}

	public void onCellAction(MenuItem cell, final ScreenActivity screen) { }
	public ArrayList<String> getCellChoices(MenuItem cell) { return null; }

	/**
	 * Null means valid; for example a 300-character text returns "Max comments length is 255
	 * characters. (300)", and any key other than "Comment" is always accepted.
	 */
	public String validateCellText(MenuItem cell, String text) {
		if (cell.getKey().equals("Comment")) {
			if (text == null || text.length() == 0) return "No comment to save.";
			if (text.length() > 255) return String.format(Locale.US, "Max comments length is %d characters. (%d)", 255, text.length());
		}
		return null;
	}

	public String validateCellPair(MenuItem cell, Deck2 a, Deck2 b) { return null; }
	public String getCellLabel(MenuItem cell) { return null; }
	public void onCellChanged(MenuItem cell, String text, Deck2 a, Deck2 b, boolean complete) { }

	private class LoadDiscussionTask implements Runnable {
		@Override
		public void run() {
			StringBuilder bld = new StringBuilder();
			// Request is the command, the user name (an empty field when logged out) and the group
			// id, tab-separated and ending in CRLF.
			bld.append(String.format(Locale.US, "GetDiscussion\t%s\t%d\r\n",
					(app.userName == null ? "" : app.userName), group.id));
			ServerResponse response = app.quizlet().request(bld.toString(), null);
			screen.getHandler().post(new Runnable() {
				@Override
				public void run() {
					screen.hideBusy();
					app.busy = false;
					if (response.error == null) {
						TableDef def = new TableDef();
						// A single section is created; its second argument carries a login hint
						// only when no user name is set.
						def.addSection(null, (app.userName != null ? null :
							screen.translate("You must be logged in to add a comment.")));
						//Parse table data
						String[] lines = response.body.split("\r\n", -1);
						for (String line: lines) {
							// The -1 limit keeps empty trailing fields; any line with fewer than
							// five fields, such as the empty one after a final CRLF, is skipped.
							String[] fields = line.split("\t", -1);
							if (fields.length < 5) continue;
							double date = screen.parseNumber(fields[2]);
							// For example "7\tann\t12345\thi|there\t1" gives id 7, author "ann",
							// date 12345, text "hi|there" and a true flag, because the fifth field
							// is nonzero.
							DiscussionPost rec = new DiscussionPost(screen.parseInteger(fields[0]), fields[1], date,
								fields[3], screen.parseInteger(fields[4]) != 0);
							// The row label is the author, the date number with 0 decimals and the
							// post's text (its line breaks sent as "|"), separated by tabs.
							String label = rec.author + "\t" + (screen.formatNumber(date, 0)) + "\t" + rec.text.replace("|", "\n");
							def.addRow(def.getSections().size() - 1, 20, label,
								rec.text, null, null, false, false, rec);
						}
						// The count is the number of rows actually parsed, not a value sent by the
						// server.
						group.postCount = ((TableSection)def.getSections().get(def.getSections().size() - 1)).getRows().size();
						table.setTableDef(def);
					} else screen.showMessage("Error", response.error, 1, null);
				}
			});
		}
	}

	private class AddPostTask implements Runnable {
		@Override
		public void run() {
			StringBuilder bld = new StringBuilder();
			bld.append(String.format(Locale.US, "AddDiscussionPost\t%s\t%d\t%s\r\n", 
					app.userName, group.id, pendingComment.replace("\t", " ").replace("\r", "").replace("\n", "|")));
			ServerResponse response = app.quizlet().request(bld.toString(), null);
			screen.getHandler().post(new Runnable() {
				@Override
				public void run() {
					screen.hideBusy();
					app.busy = false;
					if (response.error == null) {
						// Cleared before reloading so the next onRestart does not send the same
						// comment again.
						pendingComment = null;
						reloadDiscussion();
						app.quizlet().setDirty(true);
					} else screen.showMessage("Error", response.error, 1, null);
				}
			});
		}
	}

	private class DeletePostsTask implements Runnable {
		ArrayList<DiscussionPost> posts;

		public DeletePostsTask(ArrayList<DiscussionPost> posts) {
			this.posts = posts;
		}

		@Override
		public void run() {
			// success records that at least one delete went through; perms records that at least
			// one post was skipped for lack of rights.
			boolean success = false, perms = false;
			String error = null;
			for (DiscussionPost rec: posts) {
				// Only the user's own posts, or any post for a group admin, are sent; the others
				// are skipped without a request.
				if (rec.ownPost || group.isAdmin) {
					StringBuilder bld = new StringBuilder();
					bld.append(String.format(Locale.US, "DeleteDiscussionPost\t%s\t%d\r\n",
							app.userName, rec.id));
					ServerResponse response = app.quizlet().request(bld.toString(), null);
					if (response.error != null) {
						error = response.error;
						// The first server error stops the loop, so later posts are not tried
						// while earlier deletions stand.
						break;
					}
					success = true;
				} else
					perms = true;
			}
			// Copied into final locals so the posted runnable can read them.
			final boolean anyDeleted = success, refused = perms;
			final String failure = error;
			screen.getHandler().post(new Runnable() {
				@Override
				public void run() {
					screen.hideBusy();
					app.busy = false;
					// The list is reloaded whenever anything was deleted, even if a refusal or
					// error is also reported.
					if (anyDeleted) {
						reloadDiscussion();
						app.quizlet().setDirty(true);
					}
					// A permission refusal is reported instead of any server error; for a single
					// selected post the shorter message is used.
					if (refused) {
						if (posts.size() == 1) {
							screen.showMessage("Error", "You cannot delete this post.", 1, null);
						} else {
							screen.showMessage("Error", "One or more posts were not deleted because you do not have permission.",
								1, null);
						}
					} else {
						if (failure != null) screen.showMessage("Error", failure, 1, null);
					}
				}
			});
		}
	}
}
