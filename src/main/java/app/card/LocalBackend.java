package app.card;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import app.cloud.CloudFile;
import app.settings.AppUtils;

///////////////////////////////////////////////////////////////////////////////////////////
// Offline storage: the same folder layout as a cloud drive, kept in the app's folder on the
// device's shared storage, where a computer or a file app can reach it.
///////////////////////////////////////////////////////////////////////////////////////////

public class LocalBackend extends CloudBackend
{
    private final AppUtils utils = AppUtils.getInstance();
    /**
     * Every path the backend gets is relative to this folder, which ends in '/'.
     */
    private final String root;

    ///////////////////////////////////////////////////////////////////////////////////////////

    public LocalBackend(Preferences config, Context context)
    {
        File dir = context.getExternalFilesDir(null);
        root = (dir != null ? dir : context.getFilesDir()).getPath() + "/";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public String getRoot()
    {
        return root;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private File file(String path)
    {
        return new File(root + (path.startsWith("/") ? path.substring(1) : path));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isSupported()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * There is no account: the storage folder is made if needed.
     */
    @Override
    public void authenticate(Activity activity, boolean showUI, MessageCallback callback)
    {
        callback.onMessage(utils.makeDirs(root) ? null : "Storage folder could not be created: " + root);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Always available once its folder can be made.
     */
    @Override
    public boolean isLoggedIn()
    {
        return utils.makeDirs(root);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Nothing is open between calls and there is no sign-in to forget: a logout leaves the files
     * where they are.
     */
    @Override
    public void disconnect()
    {
        clearSession();
    }

    @Override
    public void clearSession()
    {
        // no session is kept
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public StatusData checkFolder(String cloudDir)
    {
        return new StatusData(file(cloudDir).isDirectory(), null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ListData listFolder(String cloudDir)
    {
        File[] files = file(cloudDir).listFiles();

        if (files == null)
            return new ListData(null, "Folder not found: " + cloudDir);

        ArrayList entries = new ArrayList();
        for (File item : files)
        {
            CloudFile cloudFile = new CloudFile();
            cloudFile.name = item.getName();
            cloudFile.path = cloudDir + item.getName();
            cloudFile.isFolder = item.isDirectory();
            cloudFile.size = item.length();
            cloudFile.modified = item.lastModified() / 1000.0;
            entries.add(cloudFile);
        }

        return new ListData(entries, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String createFolder(String cloudDir)
    {
        return utils.makeDirs(file(cloudDir).getPath()) ? null : "Folder could not be created: " + cloudDir;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public FileData fetchFile(String fileName, CloudFile cloudFileOrNull, int flags)
    {
        byte[] data = utils.readFile(file(fileName).getPath());
        return new FileData(data, data == null ? "File not found: " + fileName : null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * SyncManager.deleteFile comes here: the file is removed.
     */
    @Override
    public String deleteFile(String fileName, CloudFile cloudFile)
    {
        return file(fileName).delete() ? null : "File could not be deleted: " + fileName;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String storeFile(byte [] fileData, String fileName, CloudFile cloudFileOrNull, int flags)
    {
        return utils.writeFile(fileData, file(fileName).getPath());
    }
}
