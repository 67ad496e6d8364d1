/*
 * Builds the shared library screens, keeps the login, account, group and share form values while
 * those screens are edited, and turns button presses into tab-separated request lines posted to
 * the server. Screen definitions go once into the AppSettings setting-item map. Later calls only
 * reshape the "Lib2 Main" group section and the Updates title. ScreenActivity reads and writes
 * values through the listener callbacks, which land in getCurrentValue, onValueSelected and
 * onItemAction. Network work runs on a new thread in RequestTask or ForgotLoginTask. Results are
 * posted back through the util handler, where progress is hidden, state.loading is cleared and
 * screens are opened or closed. The account, shareGroup and updates fields are written on the
 * worker thread and read later on the handler thread.
 */
package app.card;

import android.app.Activity;

import app.deck.DeckRepository;
import app.model.AccountInfo;
import app.model.DeckSummary;
import app.model.GroupInfo;
import data.HttpResponse;
import table.MenuItem;
import table.ScreenDef;
import app.settings.AppSettings;
import app.settings.AppUtils;
import listener.ConfirmListener;
import listener.ItemListener;

import com.elrarix.flashcards.activity.ScreenActivity;
import com.elrarix.flashcards.activity2.Lib2DecksActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LibraryScreens {

    /**
     * Forwards each callback to this instance. validate goes to validateValue, so it returns an
     * error message or null.
     */
    public ItemListener listener = new ItemListener() {
        @Override
        public void applyValue(MenuItem menuItem, String value, ScreenActivity activity) {
            LibraryScreens.this.onValueSelected(menuItem, value, activity);
        }
        @Override
        public String validate(MenuItem menuItem, String value) {
            return LibraryScreens.this.validateValue(menuItem, value);
        }
        @Override
        public String getValue(MenuItem menuItem) {
            return LibraryScreens.this.getCurrentValue(menuItem);
        }
        @Override
        public ArrayList getOptions(MenuItem menuItem) {
            return LibraryScreens.this.getOptions(menuItem);
        }
        @Override
        public void openItem(MenuItem menuItem, ScreenActivity activity) {
            LibraryScreens.this.onItemAction(menuItem, activity);
        }
        @Override
        public void applyValueToDeck(MenuItem menuItem, String value, Deck2 updatedDeck, Deck2 updatedQuiz, boolean str) {
            LibraryScreens.this.onItemChanged(menuItem, value, updatedDeck, updatedQuiz, str);
        }
        @Override
        public String getAllDeckValue(MenuItem menuItem) {
            return LibraryScreens.this.getLabel(menuItem);
        }
        @Override
        public String getDeckValue(MenuItem menuItem, Deck2 updatedDeck, Deck2 updatedQuiz) {
            return LibraryScreens.this.getSubtitle(menuItem, updatedDeck, updatedQuiz);
        }
    };

    /**
     * Shared helper for messages, progress, localizing, parsing and starting screens; the posted
     * UI work in the tasks goes through its handler.
     */
    private static final AppUtils util = AppUtils.getInstance();
    /**
     * Shared app state: it holds the setting-item map that keeps the screen definitions, the
     * current deck and the loading flag set around each request.
     */
    private static final AppSettings state = AppSettings.getInstance();

    /**
     * Form values for the login and account screens, stored by onValueSelected and read by
     * RequestTask. Opening the login screen sets all four to null; opening My Account fills them
     * from account.
     */
    private String loginUsername;
    private String loginPassword;
    private String loginNameShown;
    private String loginEmail;

    /**
     * Account from the last successful GetUserInfo reply. buildMainMenu, findGroupById and the My
     * Account item read it, so a request that sets it must finish before they run.
     */
    private AccountInfo account;
    /**
     * Group chosen on the join screen. Join Group Screen resets it to null, setSelectedGroup sets
     * it, and the JoinGroup and LeaveGroup requests read its id.
     */
    private GroupInfo selectedGroup;
    /**
     * Group the current deck is shared in. It is set to null each time a new account arrives and
     * is then looked up again by findShareGroup before the share screen is shown.
     */
    private GroupInfo shareGroup;
    /**
     * Values of the create and edit group screens. onValueSelected writes it, getCurrentValue
     * reads it, and the Create, Update and Delete Group requests send it.
     */
    private GroupInfo editGroup = new GroupInfo();

    /**
     * The group picked on the join screen; its password is what the user typed.
     */
    public GroupInfo getJoinRequest() {
        return selectedGroup;
    }

    /**
     * Set after a group is created, updated or deleted successfully.
     */
    private boolean groupsChanged;

    /**
     * Decks with updates as parsed by parseDecks. It is null when no deck qualifies or the request
     * fails; refreshUpdatesItem derives the Updates button state from it.
     */
    private ArrayList updates;

    /**
     * Screen that opened the login or account screen. After a login or logout it is told to load
     * the next library screen, while the login or account screen itself is finished.
     */
    private ScreenActivity activity;

    /*
    -----------------------------------------------------------------------------------------------
    Constructor
    -----------------------------------------------------------------------------------------------
    */

    public LibraryScreens() {
        // Each instance registers the screens; buildScreens returns at once if another instance
        // has already put them in the shared map.
        buildScreens();
    }

    /**
     * The first int of addItem, addField and addListItem is a section index that follows the order
     * of the addHeader calls. For example, on "Lib2 Main" the headers give section 0 (Featured,
     * Search), section 1 ("My Groups") and section 2 (Updates, My Account).
     */
    private void buildScreens() {
        HashMap settingItems = state.getSettingItems();
        // The map lives in AppSettings, not in this object, so one built set of screens is shared
        // by all instances. "Lib2 Main" keeps whatever section 1 buildMainMenu last built.
        if (settingItems.containsKey("Lib2 Main Logged Out")) return;

        ScreenDef logoutMain = new ScreenDef("Lib2 Main Logged Out", "Library", null, "Help: Shared Library", "Back");
        settingItems.put(logoutMain.getName(), logoutMain);
        logoutMain.addHeader("Flashcards Deluxe Library", null);
        logoutMain.addItem(0, "Featured", null, "Button w Arrow", null);
        logoutMain.addItem(0, "Search", null, "Button w Arrow", null);
        logoutMain.addHeader("", null);
        logoutMain.addItem(1, "Login Screen", "Login", "Button w Arrow", null);

        // Logged-in main screen. Section 1 under "My Groups" starts empty and is filled by
        // buildMainMenu once an account is loaded.
        ScreenDef mainScreen = new ScreenDef("Lib2 Main", "Library", null, "Help: Shared Library", "Back");
        settingItems.put(mainScreen.getName(), mainScreen);
        mainScreen.addHeader(null, null);
        mainScreen.addItem(0, "Featured", null, "Button w Arrow", null);
        mainScreen.addItem(0, "Search", null, "Button w Arrow", null);
        mainScreen.addHeader("My Groups", null);
        mainScreen.addHeader("", null);
        // Its title and disabled state are reset by refreshUpdatesItem after the library is opened
        // or a login succeeds.
        mainScreen.addItem(2, "Updates", "Updates", "Button L w Arrow", null);
        mainScreen.addItem(2, "My Account", null, "Value 1", "Callback");
        // Create User needs a username and a password, Login needs only a username, and Forgot
        // Login needs only the email. onItemAction checks these before starting a request.
        ScreenDef loginScreen = new ScreenDef("Lib2 Login", "Login", null, "Help: Shared Library", "Back");
        settingItems.put(loginScreen.getName(), loginScreen);
        loginScreen.addHeader(null, null);
        loginScreen.addField(0, "Login Username", "Username", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        loginScreen.addField(0, "Login Password", "Password", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        loginScreen.addHeader("Optional", "Email is only used for forgotten login.");
        loginScreen.addField(1, "Login Name shown", "Name Shown", "Value 2", "Edit", 1, null, null, null, false, 0, null);
        loginScreen.addField(1, "Login Email", "Email", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        loginScreen.addHeader("", null);
        loginScreen.addItem(2, "Create User", "Create New User", "Button", null);
        loginScreen.addItem(2, "Login", null, "Button", null);
        loginScreen.addItem(2, "Forgot Login", null, "Button", null);
        // Filled from account when My Account is opened; the password starts as null, so
        // UpdateUser sends an empty password field.
        ScreenDef accountScreen = new ScreenDef("Lib2 My Account", "My Account", null, "Help: Shared Library", "Back");
        settingItems.put(accountScreen.getName(), accountScreen);
        accountScreen.addHeader(null, "Leave password blank to keep as is.");
        accountScreen.addField(0, "Login Username", "Username", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountScreen.addField(0, "Login Password", "Password", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountScreen.addField(0, "Login Name shown", "Name Shown", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountScreen.addField(0, "Login Email", "Email", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        accountScreen.addHeader("", null);
        accountScreen.addItem(1, "Update User", "Save Changes", "Button", null);
        accountScreen.addHeader("", null);
        accountScreen.addItem(2, "Logout", null, "Button", null);
        // The group row opens a list screen to pick a group, and the password field is written
        // into selectedGroup.password.
        ScreenDef joinScreen = new ScreenDef("Lib2 Join Group", "Join Group", null, "Help: Shared Library", "Back");
        settingItems.put(joinScreen.getName(), joinScreen);
        joinScreen.addHeader(null, null);
        joinScreen.addListItem(0, "Join Group Select", "Group", "Value 2", "Callback", null, null);
        joinScreen.addField(0, "Join Group Password", "Password", "Value 2", "Edit", 2, null, null, null, false, 0, null);
        joinScreen.addHeader("", null);
        joinScreen.addItem(1, "Join Group", "Join", "Button", null);
        // Only the join screen sets a value width here.
        joinScreen.setValueWidth(100);

        // Share-flow screens are the ones loaded when the current deck has a shared id other than
        // -1 (after login, or the logged-out version after logout).
        ScreenDef shareLogoutScreen = new ScreenDef("Lib2 Share Logged Out", "Library", null, "Help: Shared Library (Export)", "Back");
        settingItems.put(shareLogoutScreen.getName(), shareLogoutScreen);
        shareLogoutScreen.addHeader("Flashcards Deluxe Library", null);
        shareLogoutScreen.addItem(0, "Login Screen", "Login", "Button w Arrow", null);
        // Deck Name and Description edit the current deck directly. onValueSelected trims them to
        // 50 and 2000 characters.
        ScreenDef shareScreen = new ScreenDef("Lib2 Share", "Share Deck", null, "Help: Shared Library (Export)", "Back");
        settingItems.put(shareScreen.getName(), shareScreen);
        shareScreen.addHeader("Shared Library", null);
        shareScreen.addField(0, "Deck Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        shareScreen.addItem(0, "Description", "* " + util.localize("Description"), "Value 2", "Edit");
        shareScreen.addHeader("", "If \"In Public Search\" is ON, everyone will have access.");
        shareScreen.addItem(1, "In Public Search", null, "Bool", null);
        shareScreen.addListItem(1, "Share Group Select", util.localize("Group"), "Value 1", "Callback", null, null);
        shareScreen.addItem(1, "Share Advanced", "Advanced", "Button L w Arrow", null);
        shareScreen.addHeader("", "* " + util.localize("optional"));
        shareScreen.addItem(2, "Send to Library", null, "Button", null);
        shareScreen.addHeader("", null);
        shareScreen.addItem(3, "My Account", null, "Value 1", "Callback");
        shareScreen.addItem(3, "My Groups", null, "Button L w Arrow", null);
        shareScreen.addItem(3, "My Shared Decks", null, "Button L w Arrow", null);
        ScreenDef shareAdvScreen = new ScreenDef("Lib2 Share Adv", "Share Deck", null, "Help: Shared Library (Export)", "Back");
        settingItems.put(shareAdvScreen.getName(), shareAdvScreen);
        shareAdvScreen.addHeader(null, null);
        // The hint says the address lets users send feedback. validateValue checks this field
        // before it is stored.
        shareAdvScreen.addField(-1, "Feedback Email", null, "Value 1", "Edit", 2, "If set, users will be able to \"Send Feedback\" to you about card corrections.", null, null, false, 0, null);
        // Create and edit group screens both bind to editGroup. The edit screen also has Clear
        // Password, which Update Group rejects when a new password is also set.
        ScreenDef addScreen = new ScreenDef("Lib2 Add Group", "Create Group", null, "Help: Shared Library (Export)", "Back");
        settingItems.put(addScreen.getName(), addScreen);
        addScreen.addHeader(null, null);
        addScreen.addField(0, "Group Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        addScreen.addField(0, "Group Code", "* " + util.localize("Group Code"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        addScreen.addItem(0, "Group Desc", "* " + util.localize("Description"), "Value 2", "Edit");
        addScreen.addField(0, "Group Password", "* " + util.localize("Password"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        addScreen.addHeader("", null);
        addScreen.addItem(1, "Browsable", null, "Bool", null);
        addScreen.addItem(1, "Members Can Upload", null, "Bool", null);
        addScreen.addHeader("", "\n* " + util.localize("optional"));
        addScreen.addItem(2, "Create Group", null, "Button", null);
        ScreenDef editScreen = new ScreenDef("Lib2 Edit Group", "Edit Group", null, null, "Back");
        settingItems.put(editScreen.getName(), editScreen);
        editScreen.addHeader(null, "Leave password blank to keep as is.");
        editScreen.addField(0, "Group Name", null, "Value 2", "Edit", 1, null, null, null, false, 0, null);
        editScreen.addField(0, "Group Code", "* " + util.localize("Group Code"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        editScreen.addItem(0, "Group Desc", "* " + util.localize("Description"), "Value 2", "Edit");
        editScreen.addField(0, "Group Password", "* " + util.localize("Password"), "Value 2", "Edit", 2, null, null, null, false, 0, null);
        editScreen.addHeader("", null);
        editScreen.addItem(1, "Browsable", null, "Bool", null);
        editScreen.addItem(1, "Members Can Upload", null, "Bool", null);
        editScreen.addItem(1, "Clear Password", null, "Bool", null);
        editScreen.addHeader("", null);
        editScreen.addItem(2, "Update Group", "Save Changes", "Button", null);
        editScreen.addHeader("", null);
        editScreen.addItem(3, "Delete Group", null, "Button", null);
        editScreen.addHeader("", "\n* " + util.localize("optional"));
        editScreen.addItem(4, "Group Members", null, "Button w Arrow", null);
    }

    /*
    -----------------------------------------------------------------------------------------------
    Private helpers
    -----------------------------------------------------------------------------------------------
    */

    private class ForgotLoginTask implements Runnable {
        /**
         * Runs on its own thread, started from the Forgot Login action after the email was checked
         * for null.
         */
        @Override
        public void run() {
            String reqBody = String.format(Locale.US,"ForgotLogin\t%s\r\n", loginEmail);

            // Blocking call: the result is known only on this worker thread, so showing it must be
            // posted to the handler.
            final HttpResponse response = state.getSettings().sendRequest(reqBody, null);

            // Shows the message on the handler's thread and undoes the progress dialog and loading
            // flag set before the thread started.
            util.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    util.hideProgress();
                    state.loading = false;

                    if (response.error == null) {
                        util.showMessage(null, "Your username and a new password have been sent to this email address.", 1, null);
                    } else {
                        util.showMessage("Error", response.error, 1, null);
                    }
                }
            });
        }
    }

    /**
     * Runs one named action off the UI thread: it sends the request, reloads the account on
     * success, then posts a second step to the handler that opens or closes screens for the same
     * action name.
     */
    private class RequestTask implements Runnable {

        /**
         * One of "Open Library", "Open Share", "Create User", "Login", "Update User", "Join
         * Group", "Create Group", "Update Group", "Delete Group" or "Leave Group". Any other name
         * sends nothing and its posted step only hides progress.
         */
        String action;
        /**
         * Screen the request started from. On success for the user and group actions, it is the
         * one finished.
         */
        Activity activity;

        /**
         * Built by startRequest, which has already shown progress and set state.loading.
         */
        public RequestTask(String action, Activity activity) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public void run() {
            // Only the two open actions set this, so only a failed check of an existing session
            // removes the stored token; a failed login or group change keeps it.
            boolean clearToken = false;
            HttpResponse response = null;
            String localUsername = null;

            if (action.equals("Open Library") || action.equals("Open Share")) {
                // a failed check of the stored session drops the token
                clearToken = true;
                // The stored token is sent as the GetUserInfo key. A successful reply confirms the
                // session and fills the account.
                response = fetchUserInfo(DeckRepository.getInstance().getToken());
                if (response.error == null) {
                    // A new account drops any shareGroup found for an earlier one.
                    account = (AccountInfo) response.account;
                    shareGroup = null;

                    if (action.equals("Open Library")) {
                        // Updates are fetched only when opening the library or logging in; Open
                        // Share skips this extra request.
                        updates = loadUpdates();
                    }
                }
            }
            else if (action.equals("Create User") || action.equals("Login") || action.equals("Update User")) {
                String reqBody;

                if (action.equals("Create User")) {
                    // Null optional fields become empty strings so the tab count stays fixed. For
                    // example, username "u1", password "p", no name and no email gives
                    // "CreateUser\tu1\tp\t\t\t" followed by the device id and CRLF.
                    reqBody = String.format(Locale.US,"CreateUser\t%s\t%s\t%s\t%s\t%s\r\n",
                            loginUsername, loginPassword,
                            loginNameShown == null ? "" : loginNameShown,
                            loginEmail != null ? loginEmail : "",
                            util.getDeviceId());
                }
                else if (action.equals("Login")) {
                    // The password may be null here, since the Login button checks only the
                    // username. It is then sent as an empty field.
                    reqBody = String.format(Locale.US,"LoginUser\t%s\t%s\r\n",
                            loginUsername,
                            loginPassword != null ? loginPassword : "");
                }
                else { //Update user
                    // UpdateUser sends the stored token first, then the four form values; a null
                    // password (the My Account default) goes out as an empty field.
                    reqBody = String.format(Locale.US,"UpdateUser\t%s\t%s\t%s\t%s\t%s\r\n",
                            DeckRepository.getInstance().getToken(),
                            loginUsername, loginPassword == null ? "" : loginPassword,
                            loginNameShown == null ? "" : loginNameShown,
                            loginEmail != null ? loginEmail : "");
                }
                // All three user requests return the session key as the reply body when they
                // succeed.
                response = sendRequest(reqBody, null);

                if (response.error == null) {
                    // This body becomes the token on the handler thread. It is also the key for
                    // the GetUserInfo call right after.
                    localUsername = response.body;

                    // Response is replaced, so an error from this second call is the one reported,
                    // and the token is still not stored.
                    response = fetchUserInfo(localUsername);
                    if (response.error == null) {
                        account = (AccountInfo) response.account;
                        shareGroup = null;

                        // Only Login loads updates here; after Create User or Update User, the
                        // updates list and the Updates title are not refreshed.
                        if (action.equals("Login")) {
                            updates = loadUpdates();
                        }
                    }
                }
            }
            else if (action.equals("Join Group") || action.equals("Create Group") || action.equals("Update Group") || action.equals("Delete Group") || action.equals("Leave Group")) {
                String reqBody;

                if (action.equals("Join Group")) {
                    // Join uses selectedGroup and the password typed into it; a group with no
                    // password sends an empty field.
                    reqBody = String.format(Locale.US,"JoinGroup\t%s\t%d\t%s\r\n",
                            DeckRepository.getInstance().getToken(), selectedGroup.id,
                            selectedGroup.password != null ? selectedGroup.password : "");
                }
                else if (action.equals("Create Group")) {
                    // Booleans go out as 1 or 0. For example, a browsable group with uploads off
                    // ends "...\t1\t0\r\n".
                    reqBody = String.format(Locale.US,"CreateGroup\t%s\t%s\t%s\t%s\t%s\t%d\t%d\r\n",
                            DeckRepository.getInstance().getToken(), editGroup.name,
                            editGroup.code == null ? "" : editGroup.code,
                            editGroup.desc == null ? "" : editGroup.desc,
                            editGroup.password != null ? editGroup.password : "",
                            editGroup.browsable ? 1 : 0,
                            editGroup.canUpload ? 1 : 0);
                }
                else if (action.equals("Update Group")) {
                    // Same fields as CreateGroup plus the group id after the token and a
                    // clear-password flag at the end.
                    reqBody = String.format(Locale.US,"UpdateGroup\t%s\t%d\t%s\t%s\t%s\t%s\t%d\t%d\t%d\r\n",
                            DeckRepository.getInstance().getToken(), editGroup.id, editGroup.name,
                            editGroup.code == null ? "" : editGroup.code,
                            editGroup.desc == null ? "" : editGroup.desc,
                            editGroup.password != null ? editGroup.password : "",
                            editGroup.browsable ? 1 : 0,
                            editGroup.canUpload ? 1 : 0,
                            editGroup.clearPassword ? 1 : 0);
                }
                else if (action.equals("Delete Group")) {
                    reqBody = String.format(Locale.US,"DeleteGroup\t%s\t%d\r\n",
                            DeckRepository.getInstance().getToken(), editGroup.id);
                }
                else {
                    // Leave Group uses selectedGroup, not editGroup.
                    reqBody = String.format(Locale.US,"LeaveGroup\t%s\t%d\r\n", DeckRepository.getInstance().getToken(), selectedGroup.id);
                }

                response = sendRequest(reqBody, null);

                if (response.error == null) {
                    // After any group change, the account is read again so account.groups matches
                    // the server before buildMainMenu runs on the handler thread.
                    response = fetchUserInfo(DeckRepository.getInstance().getToken());
                    if (response.error == null) {
                        account = (AccountInfo) response.account;
                        shareGroup = null;
                    }
                }
            }

            // Copies into final locals so the posted Runnable can read them.
            final boolean finalClearToken = clearToken;
            // Response stays null only for an action name that matched no branch; it is then
            // treated as success with no error.
            final String error = response == null ? null : response.error;
            final String finalLocalUsername = localUsername;

            // The rest runs on the handler's thread, after all worker-thread writes to account,
            // updates and shareGroup.
            util.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Done for every action, success or error, so the progress dialog and loading
                    // flag never outlive the request.
                    util.hideProgress();
                    state.loading = false;

                    if (action.equals("Open Library")) {

                        if (error == null) {
                            // Updates title first, then group rows, and only then open "Lib2
                            // Main", so the screen shows the new account.
                            refreshUpdatesItem();
                            buildMainMenu();
                            ScreenDef mainScreen = (ScreenDef) state.getSettingItems().get("Lib2 Main");
                            util.setNextScreen(mainScreen, listener);
                            util.startScreen(activity, ScreenActivity.class);
                        }
                        else {
                            util.showMessage("Error", error, 1, null);
                            // Only here, after the GetUserInfo check fails, is the stored token
                            // cleared.
                            if (finalClearToken) DeckRepository.getInstance().setToken(null);
                        }
                    }
                    else if (action.equals("Open Share")) {
                        if (error == null) {
                            // Runs on this thread after account is set; it needs the account's
                            // deckGroups and the stored token.
                            shareGroup = findShareGroup(state.getCurrentDeck());
                            ScreenDef shareScreen = (ScreenDef) state.getSettingItems().get("Lib2 Share");
                            util.setNextScreen(shareScreen, listener);
                            util.startScreen(activity, ScreenActivity.class);
                        }
                        else {
                            util.showMessage("Error", error, 1, null);
                            if (finalClearToken) DeckRepository.getInstance().setToken(null);
                        }
                    }
                    else if (action.equals("Create User") || action.equals("Login")) {
                        if (error == null) {
                            // The token is stored before findShareGroup below, because
                            // findGroupById returns null when no token is stored.
                            DeckRepository.getInstance().setToken(finalLocalUsername);
                            if (action.equals("Login")) refreshUpdatesItem();
                            // A current deck with a shared id other than -1 marks the share flow,
                            // so the saved screen returns to the share screen instead of the main
                            // menu.
                            if (state.getCurrentDeck() != null && state.getCurrentDeck().getSharedId() != -1) {
                                shareGroup = findShareGroup(state.getCurrentDeck());
                                // LibraryScreens.this.activity is the screen saved when the login
                                // screen was opened. The login screen itself is the task's
                                // activity, finished below.
                                LibraryScreens.this.activity.loadScreen("Lib2 Share");
                            }
                            else {
                                buildMainMenu();
                                LibraryScreens.this.activity.loadScreen("Lib2 Main");
                            }

                            // Closes the login screen so the user is back on the reloaded library
                            // screen.
                            activity.finish();
                        }
                        else {
                            util.showMessage("Error", error, 1, null);
                        }
                    }
                    else if (action.equals("Update User")) {
                        // The account was already reloaded on the worker thread, so only the
                        // account screen needs closing.
                        if (error == null) {
                            activity.finish();
                        }
                        else {
                            util.showMessage("Error", error, 1, null);
                        }
                    }
                    else if (action.equals("Join Group") || action.equals("Leave Group")) {
                        if (error == null) {
                            // Rebuilds group rows from the reloaded account before returning to
                            // the main screen.
                            buildMainMenu();
                            activity.finish();
                        }
                        else util.showMessage("Error", error, 1, null);
                    }
                    else if (action.equals("Create Group") || action.equals("Update Group") || action.equals("Delete Group")) {
                        if (error == null) {
                            // Recorded before rebuilding the menu; the edit or create screen is
                            // then closed.
                            groupsChanged = true;
                            buildMainMenu();
                            activity.finish();
                        }
                        else util.showMessage("Error", error, 1, null);
                    }
                }
            });
        }
    }

    /**
     * Sends GetUserInfo for the key and, on success, turns the reply into an AccountInfo in
     * response.account with body cleared. On error, the response is returned unchanged with no
     * account.
     */
    private HttpResponse fetchUserInfo(String username) {
        String reqBody = String.format(Locale.US,"GetUserInfo\t%s\r\n", username);

        HttpResponse response = sendRequest(reqBody, null);
        if (response.error != null) return response;

        // The -1 limit keeps empty trailing fields and lines, so positions stay fixed; lines that
        // match no layout below are skipped.
        String[] lines = response.body.split("\r\n", -1);

        AccountInfo userInfo = new AccountInfo();

        String[] elements = lines[0].split("\t", -1);
        userInfo.username = elements[0];
        userInfo.name = elements[1];
        userInfo.email = elements[2];
        // Any nonzero integer counts as true.
        userInfo.hasPrivate = util.parseInt(elements[3]) != 0;

        // Each later line is either a group (8 or more fields) or a deck-to-group pair (exactly 2
        // fields).
        for (int i = 1; i < lines.length; i++) {
            elements = lines[i].split("\t", -1);

            // Field 0 is read as an int, fields 1 to 4 as text and fields 5 to 7 as flags. The
            // constructor's last flag is always false here.
            if (elements.length >= 8) {
                GroupInfo group = new GroupInfo(util.parseInt(elements[0]),
                        elements[1], elements[2], elements[3], elements[4],
                        util.parseInt(elements[5]) != 0,
                        util.parseInt(elements[6]) != 0,
                        util.parseInt(elements[7]) != 0,
                        false);

                userInfo.groups.add(group);
            }
            else if (elements.length == 2) {
                // Keys are deck ids as text and values are group ids as text. For example, the
                // line "34\t5" lets findShareGroup map deck 34 to group 5.
                userInfo.deckGroups.put(elements[0], elements[1]);
            }
        }

        // Callers read the parsed account from here; the raw body is not kept.
        response.account = userInfo;
        response.body = null;
        return response;
    }

    /**
     * Lines with fewer than 13 fields are skipped; a missing field 13 (the local id) gives 0. Field 9
     * is read as a number for the rating; the other fields passed are read as ints, with 6, 7 and 11
     * used as nonzero flags.
     */
    private ArrayList parseDecks(String body) {
        // A trailing CRLF gives an empty last line, which has one field and is skipped by the
        // field-count check.
        String[] lines = body.split("\r\n", -1);

        ArrayList decks = new ArrayList();
        for (int i = 0; i < lines.length; i++) {
            String[] elements = lines[i].split("\t", -1);

            // Extra fields past index 13 are ignored.
            if (elements.length >= 13) {
                double rating = util.parseNumber(elements[9]);
                DeckSummary deck = new DeckSummary(util.parseInt(elements[0]),
                        elements[1], elements[2], util.parseInt(elements[3]),
                        elements[4], elements[5], util.parseInt(elements[6]) != 0,
                        util.parseInt(elements[7]) != 0, util.parseInt(elements[8]),
                        rating, util.parseInt(elements[10]),
                        util.parseInt(elements[11]) != 0,
                        util.parseInt(elements[12]), elements.length > 13 ? util.parseInt(elements[13]) : 0);
                decks.add(deck);
            }
        }

        return decks;
    }

    /**
     * Asks the server which of the local decks have updates. It returns the parsed list, or null
     * when no deck qualifies or the request fails; both disable the Updates button.
     */
    private ArrayList loadUpdates() {
        ArrayList serverIds = new ArrayList();
        ArrayList localIds = new ArrayList();

        // Loads every deck in the app's deck list with the given flags, then keeps only decks that
        // have both ids.
        ArrayList<Deck2> decks = Deck2.loadDecks(state.getAllDecks(), true, false, false);
        for (Deck2 deck : decks) {
            // A deck with server id 0 or local id 0 is left out, so the two lists keep the same
            // order and length. For example, decks (10,3), (0,5) and (12,7) give "10,12" and
            // "3,7".
            if (deck.getServerId() == 0 || deck.getLocalId() == 0) continue;
            serverIds.add("" + deck.getServerId());
            localIds.add("" + deck.getLocalId());
        }
        String serverDecks = util.join(serverIds, ",");
        String localDecks = util.join(localIds, ",");
        // With no qualifying deck, no request is sent.
        if (serverDecks.equals("")) return null;

        // A missing token is sent as an empty field, so the request still goes out when logged
        // out.
        String reqBody = String.format(Locale.US,"GetDecksWithUpdates\t%s\t%s\t%s\r\n",
                DeckRepository.getInstance().getToken() != null ? DeckRepository.getInstance().getToken() : "",
                serverDecks, localDecks);

        HttpResponse response = sendRequest(reqBody, null);
        // Errors are swallowed here, so Open Library and Login still succeed without the updates
        // list.
        if (response.error != null) return null;

        return parseDecks(response.body);
    }

    /*
    -----------------------------------------------------------------------------------------------
    Public screen helpers
    -----------------------------------------------------------------------------------------------
    */

    public ArrayList getOptions(MenuItem menuItem) {
        // No item on these screens supplies an option list, so null is returned for every item.
        return null;
    }

    /**
     * Maps each form item to its backing field. Items with no case here, such as the buttons, get
     * null.
     */
    public String getCurrentValue(MenuItem menuItem) {
        String itemName = menuItem.getName();

        if (itemName.equals("Login Username")) return loginUsername;
        if (itemName.equals("Login Password")) return loginPassword;
        if (itemName.equals("Login Name shown")) return loginNameShown;
        if (itemName.equals("Login Email")) return loginEmail;
        // Reads account without a null check, so it is valid only after an account has been
        // loaded.
        if (itemName.equals("My Account")) return account.username;

        // Before a group is picked, the join screen shows empty text rather than null.
        if (itemName.equals("Join Group Select")) return selectedGroup != null ? selectedGroup.name : "";
        if (itemName.equals("Join Group Password")) return selectedGroup != null ? selectedGroup.password : "";

        if (itemName.equals("Deck Name")) return state.getCurrentDeck().getName();
        if (itemName.equals("Description")) return state.getCurrentDeck().getDescription();
        // A deck not shared in a known group shows "No Group".
        if (itemName.equals("Share Group Select")) return shareGroup == null ? "No Group" : shareGroup.name;
        if (itemName.equals("Feedback Email")) return state.getCurrentDeck().getFeedback().getEmail();

        if (itemName.equals("Group Name")) return editGroup.name;
        if (itemName.equals("Group Code")) return editGroup.code;
        if (itemName.equals("Group Desc")) return editGroup.desc;
        if (itemName.equals("Group Password")) return editGroup.password;
        // The three flags are shown as "YES" or "NO". onValueSelected compares to these same
        // strings when it stores a change.
        if (itemName.equals("Browsable")) return editGroup.browsable ? "YES" : "NO";
        if (itemName.equals("Members Can Upload")) return editGroup.canUpload ? "YES" : "NO";
        if (itemName.equals("Clear Password")) return editGroup.clearPassword ? "YES" : "NO";

        return null;
    }

    /**
     * Handles every button and arrow row on the library screens by item name; an unmatched name
     * does nothing.
     */
    public void onItemAction(MenuItem menuItem, ScreenActivity activity) {
        String itemName = menuItem.getName();

        if (itemName.equals("Featured")) {
            // Lib2DecksActivity is opened with a numeric mode chosen here: 1 for Featured, 2 for
            // Search, 3 for My Shared Decks, 5 for a group, 6 for group picking and 7 for Updates.
            util.setNextScreen(1, null);
            util.startScreen(activity, Lib2DecksActivity.class);
        }
        else if (itemName.equals("Search")) {
            util.setNextScreen(2, null);
            util.startScreen(activity, Lib2DecksActivity.class);
        }
        else if (itemName.equals("Login Screen")) {
            // Blanks the form so values from an earlier login or account edit do not carry over.
            loginUsername = loginPassword = loginNameShown = loginEmail = null;
            // Saves the screen that opened login so the login result can reload it.
            this.activity = activity;

            ScreenDef loginScreen = (ScreenDef) state.getSettingItems().get("Lib2 Login");
            util.setNextScreen(loginScreen, listener);
            util.startScreen(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Create User")) {
            // Create User needs both values; the optional name and email may stay null.
            if (loginUsername == null || loginPassword == null) {
                util.showMessage(null, "Please enter a username and password.", 1, null);
                return;
            }

            startRequest("Create User", activity);
        }
        else if (itemName.equals("Login")) {
            // Only the username is checked, so a login with an empty password is allowed and sent
            // as an empty field.
            if (loginUsername == null) {
                util.showMessage(null, "Please enter a username.", 1, null);
                return;
            }

            startRequest("Login", activity);
        }
        else if (itemName.equals("Forgot Login")) {
            // Without an email there is nothing to send the reset to, so no thread starts.
            if (loginEmail == null) {
                util.showMessage(null, "Please enter the email address associated with your account.", 1, null);
                return;
            }

            // Both are undone by ForgotLoginTask's posted step.
            util.showProgress(activity);
            state.loading = true;

            // Runs on a plain thread because sendRequest blocks.
            new Thread(new ForgotLoginTask()).start();
        }
        else if (itemName.equals("Update User")) {
            if (loginUsername == null) {
                util.showMessage(null, "Please enter a username.", 1, null);
                return;
            }
            startRequest("Update User", activity);
        }
        else if (itemName.equals("Logout")) {
            // Logging out is local only: it clears the token without a server request.
            DeckRepository.getInstance().setToken(null);

            // Same share-flow test as after login: the logged-out share screen when the current
            // deck has a shared id, else the logged-out main screen.
            if (state.getCurrentDeck() != null && state.getCurrentDeck().getSharedId() != -1) {
                this.activity.loadScreen("Lib2 Share Logged Out");
            } else {
                this.activity.loadScreen("Lib2 Main Logged Out");
            }
            activity.finish();
        }
        else if (itemName.equals("My Account")) {
            // Prefills the account form from the loaded account.
            loginUsername = account.username;
            // Null password means "keep as is", matching the screen's header hint.
            loginPassword = null;
            loginNameShown = account.name;
            loginEmail = account.email;
            // Saved so that a Logout from this screen reloads the screen that opened it.
            this.activity = activity;

            ScreenDef accountScreen = (ScreenDef) state.getSettingItems().get("Lib2 My Account");
            util.setNextScreen(accountScreen, listener);
            util.startScreen(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Join Group Screen")) {
            // Starts each join with no group picked, so Join Group asks the user to pick one.
            selectedGroup = null;

            ScreenDef joinScreen = (ScreenDef) state.getSettingItems().get("Lib2 Join Group");

            MenuItem passwordItem = joinScreen.getItem("Join Group Password");
            // Re-enabled each time the join screen opens, since the definition is shared and may
            // have been changed elsewhere.
            passwordItem.setDisabled(false);

            util.setNextScreen(joinScreen, listener);
            util.startScreen(activity, ScreenActivity.class);
        }
        else if (itemName.equals("Join Group Select")) {
            // Mode 6 opens the group list to pick from.
            util.setNextScreen(6, null);
            util.startScreen(activity, Lib2DecksActivity.class);
        }
        else if (itemName.equals("Join Group")) {
            // Checks in order: a group must be picked, and a group that requires a password must
            // have one entered.
            if (selectedGroup == null) {
                util.showMessage(null, "Please select a group to join.", 1, null);
            }
            else if (selectedGroup.requiresPassword && selectedGroup.password == null) {
                // A group that needs no password may join with a null password, which is sent as
                // an empty field.
                util.showMessage(null, "Please enter a password.", 1, null);
            }
            else {
                startRequest("Join Group", activity);
            }
        }
        else if (itemName.equals("Add Screen Group")) {
            // Every group row shares this item name, and the tag set in buildMainMenu tells which
            // group was tapped.
            GroupInfo group = (GroupInfo) menuItem.getTag();

            util.setNextScreen(5, group);
            util.startScreen(activity, Lib2DecksActivity.class);
        }
        else if (itemName.equals("Share Group Select")) {
        }
        else if (itemName.equals("Create Group")) {
            // Only the name is required; the code, description and password are optional.
            if (editGroup.name == null) {
                util.showMessage(null, "Please enter a group name.", 1, null);
            }
            else {
                startRequest("Create Group", activity);
            }
        }
        else if (itemName.equals("Update Group")) {
            // A name is required. A new password together with Clear Password is refused before
            // any request.
            if (editGroup.name == null) {
                util.showMessage(null, "Please enter a group name.", 1, null);
            }
            else if (editGroup.password != null && editGroup.clearPassword) {
                util.showMessage(null, "You can't select a password when clearing password.", 1, null);
            }
            else {
                startRequest("Update Group", activity);
            }
        }
        else if (itemName.equals("Delete Group")) {
            // Deletion needs confirmation; only option index 1 starts the request.
            ConfirmListener confirm = new ConfirmListener() {
                @Override
                public void onConfirm(String category, String option, int optionIndex) {
                    if (optionIndex == 1) {
                        // The callback has no screen of its own, so the current activity from
                        // AppSettings is used.
                        startRequest("Delete Group", state.getActivity());
                    }
                }
            };

            // The deletion message is shown in brackets.
            util.showMessage("Delete Group?",
                    String.format(Locale.US, "(%s)", util.localize("Any decks inside this group will get moved to owner's private group.")),
                    2, confirm);
        }
        else if (itemName.equals("Group Members")) {
        }
        else if (itemName.equals("Updates")) {
            util.setNextScreen(7, null);
            util.startScreen(activity, Lib2DecksActivity.class);
        }
        else if (itemName.equals("Share Advanced")) {
            // The advanced share screen is opened with this object as its listener, so Feedback
            // Email goes through validateValue and onValueSelected.
            ScreenDef shareScreen = (ScreenDef) state.getSettingItems().get("Lib2 Share Adv");
            util.startScreenWithDef(activity, ScreenActivity.class, shareScreen, listener);
        }
        else if (itemName.equals("Send to Library")) {
            Deck2 deck = state.getCurrentDeck();

            // An empty deck is not uploaded.
            if (deck.getCardList().size() == 0) {
                util.showMessage(null, "This deck has no cards.", 1, null);
            }
            else {
                // Progress is shown here, and the upload is handed to the library object from
                // AppSettings.
                util.showProgress(activity);
                state.getLibrary().uploadDeck(deck);
            }
        }
        else if (itemName.equals("My Groups")) {
        }
        else if (itemName.equals("My Shared Decks")) {
            util.setNextScreen(3, null);
            util.startScreen(activity, Lib2DecksActivity.class);
        }
    }

    /**
     * No item on these screens reacts to deck changes, so this does nothing.
     */
    public void onItemChanged(MenuItem menuItem, String value, Deck2 updatedDeck, Deck2 updatedQuiz, boolean str) {
    }

    /**
     * Stores edited values in the form fields or the current deck. Join Group Password is kept only
     * once selectedGroup is set.
     */
    public void onValueSelected(MenuItem menuItem, String value, ScreenActivity activity) {
        // Each name updates exactly one field; names not listed are ignored.
        String itemName = menuItem.getName();

        if (itemName.equals("Login Username")) loginUsername = value;
        else if (itemName.equals("Login Password")) loginPassword = value;
        else if (itemName.equals("Login Name shown")) loginNameShown = value;
        else if (itemName.equals("Login Email")) loginEmail = value;

        else if (itemName.equals("Join Group Password")) { if (selectedGroup != null) selectedGroup.password = value; }

        else if (itemName.equals("Deck Name")) {
            // A null deck name is ignored, so the deck keeps its old name.
            if (value == null) return;
            // The cut is made before the trim, so a 60-character name with a space at position 49
            // ends up 49 characters long.
            if (value.length() > 50) value = value.substring(0, 50).trim();
            state.getCurrentDeck().setName(value);
        }
        else if (itemName.equals("Description")) {
            // Unlike the name, a null description is stored as is.
            if (value != null && value.length() > 2000) value = value.substring(0, 2000).trim();
            state.getCurrentDeck().setDescription(value);
        }
        else if (itemName.equals("Feedback Email")) {
            // The value is normalized through util before it is stored.
            state.getCurrentDeck().getFeedback().setEmail(util.normalize(value));
        }

        else if (itemName.equals("Group Name")) editGroup.name = value;
        else if (itemName.equals("Group Code")) editGroup.code = value;
        else if (itemName.equals("Group Desc")) editGroup.desc = value;
        else if (itemName.equals("Group Password")) editGroup.password = value;
        else if (itemName.equals("Browsable")) editGroup.browsable = value.equals("YES");
        else if (itemName.equals("Members Can Upload")) editGroup.canUpload = value.equals("YES");
        else if (itemName.equals("Clear Password")) editGroup.clearPassword = value.equals("YES");
    }

    //Returns error string if error. Returns null changes okay.
    public String validateValue(MenuItem menuItem, String value) {
        // Only Feedback Email is checked. Every other item passes, and the trimmed text is used
        // only for the checks, not returned.
        value = value.trim();

        String itemName = menuItem.getName();

        if (itemName.equals("Feedback Email")) {
            if (value.length() == 0) return null;
            if (value.length() > 50) return "Email must be less than 50 characters.";
            if (!value.contains("@")) return "Invalid email.";
            if (!value.contains(".")) return "Invalid email.";
            return null;
        }

        return null;
    }

    /**
     * Lets the group picker set the group to join; the join screen then shows its name and stores
     * the typed password in it.
     */
    public void setSelectedGroup(GroupInfo group) {
        selectedGroup = group;
    }

    /**
     * Updates the main screen's Updates row from the latest updates list. With 3 decks, the row is
     * enabled and titled "Updates (3)".
     */
    public void refreshUpdatesItem() {
        HashMap settingItems = state.getSettingItems();
        ScreenDef mainScreen = (ScreenDef) settingItems.get("Lib2 Main");

        MenuItem updatesItem = mainScreen.getItem("Updates");
        // A null or empty list disables the row.
        updatesItem.setDisabled(updates == null || updates.size() == 0);

        // A locked row keeps the plain title without a count.
        updatesItem.setTitle(updatesItem.isLocked() ? util.localize("Updates") :
                String.format(Locale.US, "%s (%d)", util.localize("Updates"), updates.size()));
    }

    /**
     * Rewrites section 1 of the shared main screen from the account: an optional "Private" row,
     * one row per group, then "Join Group". It must run after the account is set.
     */
    public void buildMainMenu() {
        HashMap settingItems = state.getSettingItems();
        ScreenDef mainScreen = (ScreenDef) settingItems.get("Lib2 Main");

        // Clears section 1 first, so rebuilding after each group change does not duplicate rows.
        mainScreen.clearSection(1);
        if (account.hasPrivate) {
            mainScreen.addItem(1, "Add Screen Group", "Private", "Button L w Arrow", null);
        }

        Iterator<GroupInfo> it = account.groups.iterator();
        while(it.hasNext()) {
            GroupInfo group = it.next();
            // Each group row is named "Add Screen Group" and carries its GroupInfo in the last
            // argument, which onItemAction reads back as the tag.
            mainScreen.addField(1, "Add Screen Group", group.name, "Button L w Arrow", null, 0, null, null, null, false, 0, group);
        }

        // Always last in the section, after any group rows.
        mainScreen.addItem(1, "Join Group Screen", "Join Group", "Button w Arrow", null);
    }

    public GroupInfo getSelectedGroup() {
        return selectedGroup;
    }

    /** The group the deck is shared in, from the account's deck groups; null shows "No Group". */
    private GroupInfo findShareGroup(Deck2 deck) {
        // A path that resolves with an "L:" prefix uses the number after the first two characters
        // of the path as the deck id; otherwise the server id is used. For example, a path "L:34"
        // gives id 34.
        int localDeckId = util.resolveTarget(deck.getPath()).startsWith("L:") ?
                util.parseInt(deck.getPath().substring(2)) :
                deck.getServerId();
        // Keys in deckGroups are deck ids as text, from the two-field lines of GetUserInfo.
        String groupStr = (String) account.deckGroups.get("" + localDeckId);
        // A deck with no entry maps to group 0, which findGroupById treats as no group.
        int groupId = groupStr == null ? 0 : util.parseInt(groupStr);

        return findGroupById(groupId);
    }

    /**
     * Returns the account group with this id, or null when no token is stored, when the id is 0 or
     * when no group matches.
     */
    public GroupInfo findGroupById(int groupId) {
        String username = DeckRepository.getInstance().getToken();
        if (username == null) return null;

        GroupInfo foundGroup = null;
        // All groups are scanned; if two share an id, the later one is returned.
        if (groupId != 0) {
            Iterator<GroupInfo> it = account.groups.iterator();
            while (it.hasNext()) {
                GroupInfo searchGroup = it.next();
                if (searchGroup.id == groupId) foundGroup = searchGroup;
            }
        }

        return foundGroup;
    }

    /**
     * Shows progress and sets the loading flag on the caller's thread before the worker starts.
     * RequestTask's posted step undoes both.
     */
    public void startRequest(String action, Activity activity) {
        util.showProgress(activity);
        state.loading = true;
        new Thread(new RequestTask(action, activity)).start();
    }

    /**
     * Posts one request line to the app server's library line protocol (/api/Lib2, as
     * Lib2Server does) and waits for the reply: error, or the reply text in body.
     */
    public HttpResponse sendRequest(String reqBody, Object parent) {
        // The parent argument is not passed on; only the base URL plus path and the body reach
        // httpPost.
        return util.httpPost(util.getBaseUrl() + "/api/Lib2", reqBody);
    }

    /**
     * No item label is given here, so null is returned for every item.
     */
    public String getLabel(MenuItem menuItem) {
        return null;
    }

    /**
     * No subtitle is given for any item or deck pair, so null is always returned.
     */
    public String getSubtitle(MenuItem menuItem, Deck2 deck1, Deck2 deck2) {
        return null;
    }
}
