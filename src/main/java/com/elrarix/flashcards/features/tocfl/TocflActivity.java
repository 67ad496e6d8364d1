/*
 * Drives a multi-screen account and sync-settings UI from one activity class. The screen name
 * passed in at start picks which rows buildTable lays out, and onRowClicked routes each row click
 * by screen and row title. Text rows store what the user typed into shared fields, and button rows
 * check those fields before sendRequest calls AccountApi, whose callback passes an error string or
 * null to onRequestFinished. Success usually finishes the screen; on the main screen, onRestart
 * and onResume then swap between logged-in and logged-out layouts and start a sync after a fresh
 * login, while sync-progress broadcasts rebuild the table.
 */
package com.elrarix.flashcards.features.tocfl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.card.SyncManager;

import listener.ActionCallback;
import callback.ResultCallback;
import listener.RowClickListener;

import table.TableDef;
import table.TableRow;

import app.base.BaseActivity;
import app.base.FooterView;
import app.base.TableListView;

import app.settings.AppSettings;
import app.settings.AppUtils;

import app.views.VocabHelper;

import cloud.AccountApi;
import cloud.SyncLog;

/**
 * Each instance shows one screen, named in screen. Most screens open a new instance through
 * utils.startScreen, but Forgot Password replaces the Sign In layout inside the same instance.
 */
public class TocflActivity extends BaseActivity {
    private static final AppUtils utils = AppUtils.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

	private FooterView footer;
	private TableListView table;

	/**
	 * Read once in onCreate, then changed only by the Forgot Password click and by onRestart's
	 * logged-in/out swap; every build and click branch compares against it.
	 */
	private String screen;
	/**
	 * The email shown when the logged-in layout was last built; onRestart compares it with the
	 * stored account email to notice a change made on another screen.
	 */
	private String lastEmail;
	/**
	 * These form fields start null and are filled from row values as the user edits rows. The
	 * checks reject only null and, for emails, text without '@'. They persist when the screen
	 * switches in place, so an email typed on Sign In is still set on Forgot Password.
	 */
	private String email;
	private String password;
	private String confirmPassword;
	/**
	 * Holds the current password on My Account and the temporary password on Forgot Password.
	 */
	private String oldPassword;

	/**
	 * Registered in onCreate only for the two main screens; a missing flag extra reads as false.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("Msg");
			boolean start = intent.getBooleanExtra("Start", false);
			boolean done = intent.getBooleanExtra("Done", false);
			boolean reset = intent.getBooleanExtra("Reset", false);
			onSyncProgress(msg, start, done, reset);
		}
	};

	/**
	 * Rebuilds when a sync starts or finishes, so the top row follows SyncManager.isSyncing() at
	 * that moment; msg and reset change nothing here.
	 */
	private void onSyncProgress(String msg, boolean start, boolean done, boolean reset) {
		if (start || done) refresh();
	}

	/**
	 * Returns a new row definition for the current screen on every create and refresh; a screen
	 * name that matches no branch yields an empty table.
	 */
	private TableDef buildTable() {
		TableDef table = new TableDef();

		if (screen.equals("MainLoggedOut")) {
			table.addSection("", null);
			table.addRow(-1, 0, "Create Account", null, "", null, true, true, null);
			table.addRow(-1, 0, "Sign In", null, "", null, true, true, null);
		} else if (screen.equals("CreateAccount")) {
			table.addSection("", null);
			// Rows of type 35 are the ones whose getValue onRowClicked copies into the form
			// fields.
			table.addRow(-1, 35, "Email", null, "", null, false, true, null);
			table.addRow(-1, 35, "Password", null, "", null, false, true, null);
			table.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
			table.addSection("", "\n" + utils.translate("We will never share your email address, and will only email you at your request for a password reset."));
			table.addRow(-1, 3, "Create Account", null, "", null, false, true, null);
		} else if (screen.equals("SignIn")) {
			table.addSection("", null);
			table.addRow(-1, 35, "Email", null, "", null, false, true, null);
			table.addRow(-1, 35, "Password", null, "", null, false, true, null);
			table.addSection("", null);
			table.addRow(-1, 3, "Sign In", null, "", null, false, true, null);
			table.addRow(-1, 3, "Forgot Password", null, "", null, false, true, null);
		} else if (screen.equals("ForgotPassword")) {
			table.addSection("", null);
			table.addRow(-1, 35, "Email", null, "", null, false, true, null);
			table.addSection("1) " + utils.translate("Get Temporary Password"), null);
			table.addRow(-1, 3, "Email Password Reset", null, "", null, false, true, null);
			table.addSection("2) " + utils.translate("Create New Password"), null);
			table.addRow(-1, 35, "Temporary Password", null, "", null, false, true, null);
			table.addRow(-1, 35, "New Password", null, "", null, false, true, null);
			table.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
			table.addRow(-1, 3, "Sign In", null, "", null, false, true, null);
		} else if (screen.equals("MainLoggedIn")) {
			// Recorded on every build of this layout, so onRestart can tell whether the account
			// email changed while another screen was on top.
			lastEmail = app.settings.cloudEmail;
			table.addSection("", null);
			if (!SyncManager.isSyncing()) {
				// Manual sync is enabled only while the sync toggle is on.
				table.addRow(-1, 3, "Sync Now", null, "", null, false, true, null).setEnabled(app.settings.cloudSyncOn);
			} else {
				// While a sync runs, this enabled row replaces the button; its title matches no
				// click branch, so tapping it does nothing.
				table.addRow(-1, 3, "Syncing...", null, "", null, false, true, null).setEnabled(true);
			}
			// The warnings block appears only while SyncLog reports a non-null warning; "Clear
			// Warnings" clears it and refreshes, which drops the block.
			String warning = SyncLog.getWarning();
			if (warning != null) {
				table.addHeader("Warnings", null, true);
				table.addRow(-1, 1, warning, null, null, null, false, false, null).setStyle(23);
				table.addRow(-1, 3, "Clear Warnings", null, "Clear | Verb", null, false, true, null);
			}
			table.addSection("", app.settings.cloudEmail);
            // onRowClicked matches this toggle by its key "Toggle Sync", not by title, unlike the
            // Wi-Fi toggle below.
            table.addToggle(-1, 13, "Toggle Sync", "Sync", app.settings.cloudSyncOn, null);
            table.addToggle(-1, 13, "Only Sync on Wi-Fi", "", app.settings.getPreferences().isWifiOnly(), null);
			table.addRow(-1, 0, "My Account", null, "", null, true, true, null);
			table.addHeader("Latest Log", null, true);
			table.addRow(-1, 1, SyncLog.getLatestLog(false, false), null, null, null, false, false, null).setStyle(23);
			table.addRow(-1, 0, "Log", null, "", null, true, true, null);
		} else if (screen.equals("MyAccount")) {
			table.addSection("", app.settings.cloudEmail);
			table.addRow(-1, 3, "Sign Out", null, "", null, false, true, null);
			table.addHeader("Update Account", null, true);
			table.addRow(-1, 35, "Current Password", null, "", null, false, true, null);
			table.addSection("", null);
			table.addRow(-1, 35, "New Email", null, "", null, false, true, null);
			table.addRow(-1, 3, "Update Email", null, "", null, false, true, null);
			table.addSection("", null);
			table.addRow(-1, 35, "New Password", null, "", null, false, true, null);
			table.addRow(-1, 35, "Confirm Password", null, "", null, false, true, null);
			table.addRow(-1, 3, "Update Password", null, "", null, false, true, null);
		} else if (screen.equals("Log")) {
			table.addHeader("Log", null, true);
			// The log screen passes (true, true) to getLatestLog where the main screen passes
			// (false, false).
			table.addRow(-1, 1, SyncLog.getLatestLog(true, true), null, null, null, false, true, null).setStyle(23);
			table.addHeader("", "", false);
		}

		return table;
	}

	/**
	 * Receives the AccountApi result: a null error means success; otherwise the text is shown in a
	 * dialog and the screen stays open for another try.
	 */
	private void onRequestFinished(String action, String error) {
		// Runs before the error test, so for the matching app id in the free edition any finished
		// Login sets the flag, whether or not it failed; Sign Out clears it again.
		if (app.session.getAppId().equals("com.elrarix.flashcards") && app.settings.freeEdition && action.equals("Login")) VocabHelper.setDevSyncTocfl(true);
		if (error != null) {
			utils.showDialog("Error", error, 1, null);
		} else {
			if (action.equals("CreateAccount")) {
				finish();
			} else if (action.equals("Login")) {
				// Marks a fresh login so the screen that reappears after finish() starts a sync in
				// its onResume.
				VocabHelper.loadComplete = true;
				finish();
			} else if (action.equals("UpdateEmail")) {
				finish();
			} else if (action.equals("UpdatePassword")) {
				finish();
			} else if (action.equals("Forgot")) {
				utils.showDialog(null, "If the email address was found in our system, an email has been sent with instructions.", 1, null);
			} else if (action.equals("LoginWithTemp")) {
				finish();
			}
		}
	}

	/**
	 * Each click either copies a text row's value into a form field or acts on a button row.
	 * Checks stop at the first failure with a dialog. Example: on Create Account with email "a@b"
	 * and passwords "x" and "y", the null checks pass and "Passwords do not match." is shown
	 * without a request.
	 */
	private void onRowClicked(TableRow row, boolean final_) {
		row.getRowIndex();

		if (screen.equals("MainLoggedOut")) {
			if (row.getTitle().equals("Create Account")) {
				utils.startScreen(this, TocflActivity.class, "CreateAccount");
			} else if (row.getTitle().equals("Sign In")) {
				utils.startScreen(this, TocflActivity.class, "SignIn");
			}
		} else if (screen.equals("CreateAccount")) {
			if (row.getTitle().equals("Email")) {
				email = row.getValue();
			} else if (row.getTitle().equals("Password")) {
				password = row.getValue();
			} else if (row.getTitle().equals("Confirm Password")) {
				confirmPassword = row.getValue();
			} else if (row.getTitle().equals("Create Account")) {
				utils.hideKeyboard(this);
				if (email == null) {
					utils.showDialog(null, "Please enter an email address.", 1, null);
				} else if (!email.contains("@")) {
					utils.showDialog(null, "Email needs a @ symbol.", 1, null);
				} else if (password == null) {
					utils.showDialog(null, "Please enter a password.", 1, null);
				} else if (confirmPassword == null) {
					utils.showDialog(null, "Please re-enter a password.", 1, null);
				} else if (!password.equals(confirmPassword)) {
					utils.showDialog(null, "Passwords do not match.", 1, null);
				} else {
					request("CreateAccount");
				}
			}
		} else if (screen.equals("SignIn")) {
			if (row.getTitle().equals("Email")) {
				email = row.getValue();
			} else if (row.getTitle().equals("Password")) {
				password = row.getValue();
			} else if (row.getTitle().equals("Sign In")) {
				utils.hideKeyboard(this);
				if (email == null) {
					utils.showDialog(null, "Please enter an email address.", 1, null);
				} else if (!email.contains("@")) {
					utils.showDialog(null, "Email needs a @ symbol.", 1, null);
				} else if (password == null) {
					utils.showDialog(null, "Please enter a password.", 1, null);
				} else {
					request("Login");
				}
			} else if (row.getTitle().equals("Forgot Password")) {
				utils.hideKeyboard(this);
				// Switches layout in place instead of starting a new screen, so the email and
				// password typed on Sign In stay in the fields.
				screen = "ForgotPassword";
				refresh();
			}
		} else if (screen.equals("ForgotPassword")) {
			if (row.getTitle().equals("Email")) {
				email = row.getValue();
			} else if (row.getTitle().equals("Temporary Password")) {
				oldPassword = row.getValue();
			} else if (row.getTitle().equals("New Password")) {
				password = row.getValue();
			} else if (row.getTitle().equals("Confirm Password")) {
				confirmPassword = row.getValue();
			} else if (row.getTitle().equals("Email Password Reset")) {
				utils.hideKeyboard(this);
				if (email == null) {
					utils.showDialog(null, "Please enter your email address.", 1, null);
				} else {
					request("Forgot");
				}
			} else if (row.getTitle().equals("Sign In")) {
				utils.hideKeyboard(this);
				if (email == null) {
					utils.showDialog(null, "Please enter your email address.", 1, null);
				} else if (oldPassword == null) {
					utils.showDialog(null, "Please enter your temporary password.", 1, null);
				} else if (password == null) {
					utils.showDialog(null, "Please enter a new password.", 1, null);
				} else if (confirmPassword == null) {
					utils.showDialog(null, "Please re-enter your new password.", 1, null);
				} else if (!password.equals(confirmPassword)) {
					utils.showDialog(null, "Passwords do not match.", 1, null);
				} else {
					// Sends the email, the temporary password from oldPassword and the new
					// password together. Unlike Login, success does not set loadComplete, so no
					// sync starts on resume.
					request("LoginWithTemp");
				}
			}
		} else if (screen.equals("MainLoggedIn")) {
			if (row.getKey().equals("Toggle Sync")) {
				// Turning sync on also turns mobile sync off in preferences; the refresh then
				// enables or disables "Sync Now" to match the toggle.
				app.settings.cloudSyncOn = row.isChecked();
				AppSettings appSettings = app.settings;
				if (appSettings.cloudSyncOn) appSettings.getPreferences().setMobileSync(false);
				refresh();
			} else if (row.getTitle().equals("Sync Now")) {
				request("Sync");
			} else if (row.getTitle().equals("My Account")) {
				utils.startScreen(this, TocflActivity.class, "MyAccount");
			} else if (row.getTitle().equals("Only Sync on Wi-Fi")) {
                app.settings.getPreferences().setWifiOnly(row.isChecked());
			} else if (row.getTitle().equals("Log")) {
				utils.startScreen(this, TocflActivity.class, "Log");
			} else if (row.getTitle().equals("Clear Warnings")) {
				SyncLog.clearWarnings();
				refresh();
			}
		} else if (screen.equals("MyAccount")) {
			if (row.getTitle().equals("Sign Out")) {
				utils.hideKeyboard(this);
				// Also clears the dev sync flag that a login may have set, then finishes the
				// screen.
				AccountApi.signOut();
				VocabHelper.setDevSyncTocfl(false);
				finish();
			} else if (row.getTitle().equals("Current Password")) {
				oldPassword = row.getValue();
			} else if (row.getTitle().equals("New Email")) {
				email = row.getValue();
			} else if (row.getTitle().equals("New Password")) {
				password = row.getValue();
			} else if (row.getTitle().equals("Confirm Password")) {
				confirmPassword = row.getValue();
			} else if (row.getTitle().equals("Update Email")) {
				utils.hideKeyboard(this);
				// The password check comes before the '@' check here, unlike on Create Account and
				// Sign In.
				if (email == null) {
					utils.showDialog(null, "Please enter a new email address.", 1, null);
				} else if (oldPassword == null) {
					utils.showDialog(null, "Please enter your current password.", 1, null);
				} else if (!email.contains("@")) {
					utils.showDialog(null, "Email needs a @ symbol.", 1, null);
				} else {
					request("UpdateEmail");
				}
			} else if (row.getTitle().equals("Update Password")) {
				utils.hideKeyboard(this);
				if (password == null) {
					utils.showDialog(null, "Please enter a new password.", 1, null);
				} else if (oldPassword == null) {
					utils.showDialog(null, "Please enter your current password.", 1, null);
				} else if (confirmPassword == null) {
					utils.showDialog(null, "Please re-enter new password.", 1, null);
				} else if (!password.equals(confirmPassword)) {
					utils.showDialog(null, "Passwords do not match.", 1, null);
				} else {
					request("UpdatePassword");
				}
			}
		} else if (screen.equals("Log")) {
			// rows on the log screen trigger nothing
		}
	}

	/**
	 * Rebuilds every row from the current screen and state; called after in-place screen changes,
	 * toggles, clearing warnings and sync broadcasts.
	 */
	private void refresh() {
		table.setTableDef(buildTable());
	}

	private void request(String action) {
		sendRequest(action, null);
	}

	/**
	 * Routes each account action to the matching AccountApi call, using the fields and the server
	 * URL from VocabHelper. The shared callback hides the busy indicator and passes the result on.
	 */
	private void sendRequest(final String action, Object obj) {
		// Sync skips the busy indicator and never uses callback, so hideBusy pairs only with
		// account requests.
		if (!action.equals("Sync")) app.session.showBusy(this);
		ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(Object obj1, Object obj2) {
				// The first result value is taken as the error text; a non-String value there
				// would throw ClassCastException.
				String error = (String) obj1;
				app.session.hideBusy();
				onRequestFinished(action, error);
			}
		};

		if (action.equals("CreateAccount")) {
			AccountApi.createAccount(email, password, VocabHelper.getServerUrl(), callback);
		} else if (action.equals("Login")) {
			AccountApi.login(email, password, VocabHelper.getServerUrl(), callback);
		} else if (action.equals("UpdateEmail")) {
			AccountApi.updateEmail(oldPassword, email, VocabHelper.getServerUrl(), callback);
		} else if (action.equals("UpdatePassword")) {
			AccountApi.updatePassword(oldPassword, password, VocabHelper.getServerUrl(), callback);
		} else if (action.equals("Forgot")) {
			AccountApi.forgotPassword(email, VocabHelper.getServerUrl(), callback);
		} else if (action.equals("LoginWithTemp")) {
			AccountApi.loginWithTemp(email, oldPassword, password, VocabHelper.getServerUrl(), callback);
		} else if (action.equals("Sync")) {
			// A sync already in progress makes Sync Now a no-op; otherwise the session runs its
			// sync step, and when it reports back VocabHelper.syncNow() is called whatever the
			// result values.
			if (SyncManager.isSyncing()) return;

			ResultCallback callback2 = new ResultCallback() {
				@Override
				public void onResult(Object obj1, Object obj2) {
					VocabHelper.syncNow();
				}
			};

			app.session.runSync(callback2);
		}
	}

	private void onFooterAction(int id) {
		// the footer has no actions on these screens
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops here when the base class reports the activity is already set up, so the pending
		// arguments are not read twice.
		if (this.created) return;

		// The screen name comes from the first pending argument; clearing the list leaves it empty
		// for the next screen start.
		screen = (String) utils.getPendingArgs().get(0);
		utils.getPendingArgs().clear();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		String title;
        // The title is chosen per screen, then translated; a screen name that matches no branch is
        // used as its own title.
        if (screen.equals("MainLoggedIn") || screen.equals("MainLoggedOut") || screen.equals("CreateAccount") || screen.equals("SignIn")) {
			title = "Sync";
        } else if (screen.equals("ForgotPassword")) {
			title = "Forgot Password";
		} else if (screen.equals("MyAccount")) {
			title = "My Account";
		} else if (screen.equals("Log")) {
			title = "Sync";
		} else {
			title = screen;
		}
		title = utils.translate(title);
		footer = new FooterView(this, title, true, 11, 0, new ActionCallback() {
			@Override
			public void onAction(int id) {
				onFooterAction(id);
			}
		});
		layout.addView(footer, -1, -2);
		setTitle(footer.getTitle());

		table = new TableListView(this, buildTable(), false, new RowClickListener() {
			@Override
			public void onRowClick(TableRow row, boolean final_) {
				onRowClicked(row, final_);
			}
		});
		layout.addView(table, utils.makeLayoutParams(-1, -2, 1, 0, 0));
		setBody(layout);

		// Only the two main screens listen for sync progress, since only they show the sync row
		// and log.
		if (screen.equals("MainLoggedIn") || screen.equals("MainLoggedOut")) {
			LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("SyncProgress"));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering runs for every screen, including those that never registered the receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a main screen re-picks the layout from the sync token: if a token appeared
		// while another screen was on top, the logged-out layout rebuilds as logged in.
		if (screen.equals("MainLoggedOut") && settings.cloudSyncToken != null) {
			screen = "MainLoggedIn";
			refresh();
		}
		// The checks run in order, so a screen just switched to logged in is then checked for a
		// missing token, and the email check below applies only when the layout ends as logged in.
		if (screen.equals("MainLoggedIn") && settings.cloudSyncToken == null) {
			screen = "MainLoggedOut";
			refresh();
		}
		// Rebuilds when the stored email differs from the one last shown, as after Update Email on
		// My Account; the rebuild records the new email in lastEmail.
		if (screen.equals("MainLoggedIn") && lastEmail != null && !lastEmail.equals(settings.cloudEmail)) refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The first resume after the flag is set consumes it, so a sync starts at most once per
		// login and only when a sync token is present.
		if (VocabHelper.loadComplete) {
			VocabHelper.loadComplete = false;
			if (settings.cloudSyncToken != null) {
				ResultCallback callback = new ResultCallback() {
					@Override
					public void onResult(Object obj1, Object obj2) {
						VocabHelper.syncNow();
					}
				};

				app.session.runSync(callback);
			}
		}
	}
}
