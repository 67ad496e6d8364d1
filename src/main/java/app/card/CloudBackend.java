/*
 * Declares the calls every storage backend answers: sign-in and session handling, folder check,
 * listing and creation, and file fetch, store and delete. Calls that return more than one value
 * answer with a StatusData, FileData or ListData holder, each carrying an error string that is
 * null on success. isSupported, setSession and handleAuthIntent have default bodies (false, and
 * two that do nothing), which a backend may replace; the rest are abstract. SyncManager holds one
 * backend and routes all its drive work through these methods.
 */
package app.card;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import app.cloud.CloudFile;

///////////////////////////////////////////////////////////////////////////////////////////
// Abstract backend for Android cloud storage.  Implemented for Dropbox, Google Drive and offline storage
///////////////////////////////////////////////////////////////////////////////////////////

public abstract class CloudBackend
{
    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Status functions
    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean isSupported()
        { return false; }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Client functions
    ///////////////////////////////////////////////////////////////////////////////////////////

    public interface MessageCallback
        { public void onMessage(String message); }

    /**
     * The outcome reaches the caller through callback.onMessage; SyncManager.login marks its
     * listing for reload when it fires and passes the message on as the error value.
     */
    public abstract void authenticate(Activity activity, boolean showUI, MessageCallback callback);

    public abstract boolean isLoggedIn();

    ///////////////////////////////////////////////////////////////////////////////////////////

    public abstract void disconnect();

    /**
     * SyncManager.logout calls this; disconnect is a separate call that SyncManager.disconnect
     * forwards.
     */
    public abstract void clearSession();

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void setSession(Object result)
        {}

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void handleAuthIntent(Intent data)
        {}

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Data structures for returning multiple values
    ///////////////////////////////////////////////////////////////////////////////////////////

    public class StatusData
        { public boolean exists; public String error;
          /**
           * exportMedia reads error first and trusts exists only when error is null;
           * SyncManager.checkFolder returns exists alone.
           */
          public StatusData(boolean exists, String error) { this.exists = exists; this.error = error; } }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public class FileData
        { public byte [] data; public String error;
          /**
           * Callers write or decode data only when error is null.
           */
          public FileData(byte [] data, String error) { this.data = data; this.error = error; } }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public class ListData
        { public ArrayList entries; public String error;
          /**
           * SyncManager treats entries as a list of CloudFile objects and reads it only after
           * checking error.
           */
          public ListData(ArrayList entries, String error) { this.entries = entries; this.error = error; } }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// File/folder functions
    ///////////////////////////////////////////////////////////////////////////////////////////

    public abstract StatusData checkFolder(String cloudDir);

    /**
     * Paths passed here already carry SyncManager's root folder in front.
     */
    public abstract ListData listFolder(String cloudDir);

    /**
     * Returns null on success, otherwise an error message. deleteFile and storeFile follow the
     * same rule.
     */
    public abstract String createFolder(String cloudDir);

    ///////////////////////////////////////////////////////////////////////////////////////////

    public abstract FileData fetchFile(String fileName, CloudFile cloudFileOrNull, int flags);

    public abstract String deleteFile(String fileName, CloudFile cloudFile);

    public abstract String storeFile(byte [] fileData, String fileName, CloudFile cloudFileOrNull, int flags);
}
