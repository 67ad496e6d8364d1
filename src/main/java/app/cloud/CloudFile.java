package app.cloud;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

///////////////////////////////////////////////////////////////////////////////////////////
// One entry of a cloud or local folder listing: a file or a subfolder
///////////////////////////////////////////////////////////////////////////////////////////

public class CloudFile
{
    /**
     * The entry's name inside its folder, e.g. "Verbs.txt". Folders have no trailing slash.
     */
    public String name;

    /**
     * The file name used in the local folder when the file is downloaded or uploaded.
     * SyncManager.readContent reads and writes localDir + localName.
     */
    public String localName;

    /**
     * The backend's own id for the entry. Null for an entry not known to the backend, which then
     * stores a new file instead of replacing this one.
     */
    public String id;

    /**
     * The full path the backend reported, with its root folder.
     */
    public String path;

    /**
     * Size in bytes.
     */
    public long size;

    /**
     * When the entry was last changed, in seconds since 1970 (0 when the backend gives none).
     */
    public double modified;

    public boolean isFolder;

    /**
     * True for a Google Drive spreadsheet, which has no file extension.
     */
    public boolean isSpreadsheet;

    /**
     * The folder the entry was listed in, relative to the root folder and ending in '/', e.g.
     * "Spanish/". "" is the root. SyncManager's folder listing fills it.
     */
    public String folder;

    /**
     * Set when the user ticks the entry in a download list.
     */
    public boolean selected;

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Names
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The name without a ".txt" ending, as used in a deck code. ".xlsx" is kept because the
     * deck code marks a spreadsheet deck with it: "Verbs.txt" gives "Verbs" and "Verbs.xlsx" stays
     * "Verbs.xlsx".
     */
    public String baseName()
    {
        if (!isFolder && name.length() > 4 && name.endsWith(".txt"))
            return name.substring(0, name.length() - 4);

        return name;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The name shown in deck lists: a ".txt" or ".xlsx" ending is dropped, so "Verbs.xlsx" shows
     * as "Verbs". Folders and spreadsheets show their name as it is.
     */
    public String displayName()
    {
        if (isFolder || isSpreadsheet)
            return name;

        if (name.length() > 4 && name.endsWith(".txt"))
            return name.substring(0, name.length() - 4);
        else if (name.length() > 5 && name.endsWith(".xlsx"))
            return name.substring(0, name.length() - 5);

        return name;
    }

    public String getDisplayName()
    {
        return displayName();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //// Folder comparison
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static class Comparison
    {
        /**
         * Names from the wanted list that the folder listing does not hold.
         */
        public ArrayList<String> missingNames = new ArrayList<String>();

        /**
         * Listed files whose local copy is missing or has another size. Each one's localName is
         * set to its name.
         */
        public ArrayList<CloudFile> toCopy = new ArrayList<CloudFile>();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Compares a list of wanted file names with a folder listing and the local folder localDir,
     * which ends in '/'. A name with no file of that name in the listing goes to missingNames. A
     * listed file goes to toCopy unless localDir holds a file of the same name and the same size,
     * which counts as current. Folders in the listing are ignored, and a name given twice is
     * handled once. Names must match exactly, case included.
     */
    public static Comparison compare(ArrayList names, ArrayList entries, String localDir)
    {
        Comparison comparison = new Comparison();
        HashMap<String, CloudFile> listed = new HashMap<String, CloudFile>();

        if (entries != null)
        {
            for (CloudFile entry : (ArrayList<CloudFile>)entries)
            {
                if (!entry.isFolder && entry.name != null)
                    listed.put(entry.name, entry);
            }
        }

        HashSet<String> seen = new HashSet<String>();

        for (String fileName : (ArrayList<String>)names)
        {
            if (!seen.add(fileName))
                continue;

            CloudFile entry = listed.get(fileName);

            if (entry == null)
            {
                comparison.missingNames.add(fileName);
                continue;
            }

            File localFile = new File(localDir + fileName);

            if (!localFile.isFile() || localFile.length() != entry.size)
            {
                entry.localName = fileName;
                comparison.toCopy.add(entry);
            }
        }

        return comparison;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Sorts a list of CloudFile entries by name, ignoring case. Names equal apart from case keep
     * a fixed order, upper case first.
     */
    public static void sort(ArrayList files)
    {
        Collections.sort((ArrayList<CloudFile>)files, new Comparator<CloudFile>()
        {
            public int compare(CloudFile a, CloudFile b)
            {
                int result = a.name.compareToIgnoreCase(b.name);
                return result != 0 ? result : a.name.compareTo(b.name);
            }
        });
    }
}
