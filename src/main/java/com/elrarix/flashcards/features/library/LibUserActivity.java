/*
 * Runs the shared library account pages: create account, sign in, password reset with a temporary
 * password, account editing and a delete-account page, each an instance chosen by pageName. Each
 * page adds its rows on LA_CreateTableDef. On LA_RowPressed it either copies an edited field into
 * the activity's User draft or validates that draft and calls submitAccountRequest with an action
 * name. submitAccountRequest passes the action and User to DeckRepository.submitUser and then
 * shows the error, shows a notice for Forgot, or refreshes the page. onCreate reads the page name
 * and seeds the User from the repository's current user before building the view.
 */
package com.elrarix.flashcards.features.library;

import app.base.BaseActivity;

import android.os.Bundle;

import app.base.TableListView;
import app.deck.DeckRepository;
import app.deck.User;

import app.core.AppContext;

import java.util.Locale;

import table.TableDef;
import app.table.TableEvent;
import table.TableRow;
import table.TableSection;

public class LibUserActivity extends BaseActivity {
	/**
	 * Repository singleton that holds currentUser and accountNote and submits every account
	 * action.
	 */
	private static final DeckRepository userService = DeckRepository.getInstance();
	/**
	 * Not part of the User handed to submitUser, so it serves only the local match check against
	 * user.password.
	 */
	private String confirmPassword;
	/**
	 * Draft of the fields being edited; field rows write into it and the buttons submit the whole
	 * object.
	 */
	private User user; 
		
    /**
     * Only the page name is passed; the new instance builds its own User in onCreate from the
     * repository's current user.
     */
    private void openPage(String pageName, boolean saveBack) {
        appContext.ui.openScreen(this, LibUserActivity.class, pageName);
        keepHistory = saveBack;
    }


    // =======================================================================================
    // tableService
    // =======================================================================================

    @Override
    protected void onTableEvent(TableListView.TableAction action, TableEvent event) {
        // The table definition comes from event.def only while building; otherwise it is taken
        // from the pressed row and stays null when there is none.
        TableDef def = null;
        if (action == TableListView.TableAction.LA_CreateTableDef) {
            def = event.def;
        }
        else {
            if (event.row == null) def = null;
            else def = event.row.getTableDef();
        }
        TableRow row = event.row;

        if (pageName.equals("Create Account")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		TableSection section = def.addPlainSection(null, null);
	        	section.addField(38, "Username", null, "", 192);
	        	section.addField(38, "Password", null, "", 0);
	        	section.addField(38, "Confirm Password", null, "", 0);
	        	// These fields may be left empty, and Email is checked only when it has been
	        	// entered.
	        	section = def.addSection("Optional",
					String.format(Locale.US,"\n%s",
							appContext.translate("We will never share your email address, and will only email you at your request for a password reset.")),
					true
				);
	        	section.addField(38, "Public Name", null, "", 192);
	        	section.addField(38, "Email", null, "", 0);
	        	section = def.addPlainSection(null, null);
	        	section.addButton(3, "Create Account", "", false, null);
        	}
        	if (action == TableListView.TableAction.LA_RowPressed) {
        		// Field rows copy their value into the draft as they are pressed, so the buttons
        		// validate whatever was last entered.
        		if (row.getName().equals("Username")) user.username = row.getValue();
        		else if (row.getName().equals("Password")) user.password = row.getValue();
        		else if (row.getName().equals("Confirm Password")) confirmPassword = row.getValue();
        		else if (row.getName().equals("Public Name")) user.publicName = row.getValue();
        		else if (row.getName().equals("Email")) user.email = row.getValue();
        		else if (row.getName().equals("Create Account")) {

					hideKeyboard(this);

        			// Checks run in order and stop at the first failure: a username with email
        			// "bob" stops at the @ check before the password is looked at.
        			if (user.username == null) showAlert("Please enter a username.");
        			else if (user.email != null && !user.email.contains("@")) showAlert("Email needs a @ symbol.");
        			else if (user.password == null) showAlert("Please enter a password.");
        			else if (confirmPassword == null) showAlert("Please re-enter a password.");
        			else if (!user.password.equals(confirmPassword)) showAlert("Passwords do not match.");
        			else submitAccountRequest("AddUser");
        		}
        	}
        }

        else if (pageName.equals("Sign In")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		TableSection section = def.addPlainSection(null, null);
	        	// Placeholder is built from three translated words, reading "Username or Email" in
	        	// English, and the value lands in user.username either way.
	        	section.addField(38, "Username", null,
					String.format(Locale.US,"%s %s %s",
							appContext.translate("Username"),
							appContext.translate("or"),
							appContext.translate("Email")
					),
                        192);
	        	section.addField(38, "Password", null, "", 0);
	        	section = def.addPlainSection(null, null);
	        	section.addButton(3, "Sign In", "", false, null);
                section.addButton(3, "Forgot Password", "", false, null);
        	}
        	if (action == TableListView.TableAction.LA_RowPressed) {
        		if (row.getName().equals("Username")) user.username = row.getValue();
        		else if (row.getName().equals("Password")) user.password = row.getValue();
        		else if (row.getName().equals("Sign In")) {

					hideKeyboard(this);

        			if (user.username == null) showAlert("Please enter a username.");
        			else if (user.password == null) showAlert("Please enter a password.");
        			else submitAccountRequest("Login");
        		}
        		else if (row.getName().equals("Forgot Password")) {

					hideKeyboard(this);

        			switchPage("Forgot Password");
        		}
        	}
        }
        
        else if (pageName.equals("Forgot Password")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		TableSection section = def.addPlainSection(null, null);
	        	section.addField(37, "Email", null, "", 0);
	        	section = def.addPlainSection(String.format(Locale.US, "1) %s", appContext.translate("Get Temporary Password")), null);
	        	section.addButton(3, "Email Password Reset", "", false, null);
	        	section = def.addPlainSection(String.format(Locale.US, "2) %s", appContext.translate("Create New Password")), null);
	        	section.addField(37, "Temporary Password", null, "", 0);
	        	section.addField(37, "New Password", null, "", 0);
	        	section.addField(37, "Confirm Password", null, "", 0);
	        	section.addButton(3, "Sign In", "", false, null);
        	}
        	if (action == TableListView.TableAction.LA_RowPressed) {
        		// On this page tempPassword holds the emailed temporary password and password
        		// holds the new one.
        		if (row.getName().equals("Email")) user.email = row.getValue();
        		else if (row.getName().equals("Temporary Password")) user.tempPassword = row.getValue();
        		else if (row.getName().equals("New Password")) user.password = row.getValue();
        		else if (row.getName().equals("Confirm Password")) confirmPassword = row.getValue();
        		else if (row.getName().equals("Email Password Reset")) {

					hideKeyboard(this);

        			// Step 1 needs only the email; step 2 below needs the email, the temporary
        			// password and both new-password entries.
        			if (user.email == null) showAlert("Please enter your email address.");
        			else submitAccountRequest("Forgot");
        		}
        		else if (row.getName().equals("Sign In")) {

					hideKeyboard(this);

        			if (user.email == null) showAlert("Please enter your email address.");
        			else if (user.tempPassword == null) showAlert("Please enter your temporary password.");
        			else if (user.password == null) showAlert("Please enter a new password.");
        			else if (confirmPassword == null) showAlert("Please re-enter your new password.");
        			else if (!user.password.equals(confirmPassword)) showAlert("New passwords do not match.");
        			else submitAccountRequest("LoginWithTemp");
        		}
        	}
        }

        else if (pageName.equals("My Account")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		TableSection section = def.addPlainSection(null, userService.accountNote);
	        	section.addButton(3, "Sign Out", "", false, null);
	        	// Sign Out is always offered; the editing rows are added only while the repository
	        	// has a current user.
	        	if (userService.currentUser != null) {
		        	section = def.addSection("Update Account", null, true);
		        	section.addField(37, "Current Password", null, "", 0);
		        	section = def.addPlainSection(null, null);
		        	// Prefilled from the draft, which onCreate seeded from currentUser.
		        	section.addField(38, "Username", user.username, "", 192);
		        	section.addField(38, "Public Name", user.publicName, "", 192);
		        	section.addField(38, "Email", user.email, "", 0);
		        	section.addButton(3, "Update", "", false, null);
		        	section = def.addPlainSection(null, null);
		        	section.addField(37, "New Password", null, "", 0);
		        	section.addField(37, "Confirm Password", null, "", 0);
		        	section.addButton(3, "Update Password", "", false, null);
		        	section = def.addPlainSection(null, null);
		        	section.addButton(0, "Delete Account", "", true, null);
	        	}
        	}
        	if (action == TableListView.TableAction.LA_RowPressed) {
        		if (row.getName().equals("Sign Out")) {

					hideKeyboard(this);

        			userService.signOut();
        			reloadPage();
        		}
        		else if (row.getName().equals("Current Password")) user.tempPassword = row.getValue();
        		else if (row.getName().equals("Username")) user.username = row.getValue();
        		else if (row.getName().equals("Public Name")) user.publicName = row.getValue();
        		else if (row.getName().equals("Email")) user.email = row.getValue();
        		else if (row.getName().equals("New Password")) user.password = row.getValue();
        		else if (row.getName().equals("Confirm Password")) confirmPassword = row.getValue();
        		else if (row.getName().equals("Update")) {

					hideKeyboard(this);

        			// Update needs the current password, a username and a public name; email is
        			// optional but must contain @ when given.
        			if (user.tempPassword == null) showAlert("Please enter your current password.");
        			else if (user.username == null) showAlert("Please enter a username.");
        			else if (user.publicName == null) showAlert("Please enter a public name.");
        			else if (user.email != null && !user.email.contains("@")) showAlert("Email needs a @ symbol.");
        			else submitAccountRequest("UpdateUser");
        		}
        		else if (row.getName().equals("Update Password")) {

					hideKeyboard(this);

        			// Checks run in order: the new password, then the current one, then the
        			// confirmation and its match.
        			if (user.password == null) showAlert("Please enter a new password.");
        			else if (user.tempPassword == null) showAlert("Please enter your current password.");
        			else if (confirmPassword == null) showAlert("Please re-enter new password.");
        			else if (!user.password.equals(confirmPassword)) showAlert("Passwords do not match.");
        			else submitAccountRequest("UpdatePassword");
        		}
        		else if (row.getName().equals("Delete Account")) {
	    			openPage("Delete Account", false);
        		}
        	}
        }

        else if (pageName.equals("Delete Account")) {
        	if (action == TableListView.TableAction.LA_CreateTableDef) {
        		TableSection section = def.addPlainSection(String.format(Locale.US, "%s\n\n%s\n", 
        			appContext.translate("This will delete your Flashcards Deluxe Shared Library account including associated data and flashcards."), 
        			appContext.translate("Deleting your flashcards in the Shared Library won't affect any flashcards you have installed on your device.")
        		), userService.accountNote);
	        	section.addButton(3, "Delete Account", "", false, null);
        	}
        	if (action == TableListView.TableAction.LA_RowPressed) {
        		if (row.getName().equals("Delete Account")) {
		    		// No deletion is performed from this page
        		}
        	}
        }
    }

    /**
     * Used by every page; the action name selects the server operation and also decides how a
     * successful result is handled below.
     */
    private void submitAccountRequest(final String action) {
        appContext.ui.showProgress(this);
        userService.submitUser(action, user, new AppContext.DialogCallback() {
            @Override
            public void onResult(String errorMessage) {
                appContext.ui.hideProgress();
                // On error the draft is left unchanged so the user can correct it and submit
                // again.
                if (errorMessage != null) {
                    appContext.ui.showMessage("Error", errorMessage, 1);
                    return;
                }

                // Forgot shows the same notice whatever the server found, and the page is not
                // reloaded.
                if (action.equals("Forgot")) {
                    showAlert("If the email address was found in our system, an email has been sent with instructions.");
                    return;
                }

                // Were changes to the public name, update the view
                if (action.equals("UpdateUser") && !user.publicName.equals(userService.currentUser.publicName)) {
                    showAlert("Your public name has been changed.");
                    user.publicName = userService.currentUser.publicName;
                    refreshView();
                } else {
                    // Every other successful action, such as Login or AddUser, reloads the current
                    // page.
                    reloadPage();
                }
            }
        });
    }

    // =======================================================================================
    // systemCallbacks
    // =======================================================================================

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        // A restored instance returns here, before the pending arguments are read and before
        // setupView.
        if (restored) return;

        pageName = (String)utils.getPendingArgs().get(0);
        // Cleared so a later screen does not read this page name.
        utils.getPendingArgs().clear();
        // Each instance starts with a fresh User; when signed in it copies the username, public
        // name and email but no passwords, so password fields start empty.
        user = new User();
		if (userService.currentUser != null) {
			user.username = userService.currentUser.username;
			user.publicName = userService.currentUser.publicName;
			user.email = userService.currentUser.email;
		}
        super.setupView(11, 0, true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
