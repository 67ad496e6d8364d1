/*
 * Holds one row of the Category table and writes it back through SQLite statements that are
 * compiled on first use and shared by all instances through static fields. loadForDeck reads a
 * deck's rows in SortOrder and adds each Category to the SectionBucket for its group. Setters
 * raise a dirty flag; saveIfDirty clears it after a successful update, insert adds a new row and
 * takes its id, and delete and deleteAllForDeck remove rows. The cloudIdColumnExists setting picks
 * between the table layout with a CloudID column and the one without, and closeStatements releases
 * the shared statements so they are compiled again on next use.
 */
package app.card;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.listing.SectionBucket;
import app.settings.AppSettings;
import app.settings.AppUtils;

public class Category
{
    /**
     * Compiled lazily against appConfig's database and then reused; closeStatements closes them
     * and sets them to null.
     */
    private static SQLiteStatement insertStatement;
    private static SQLiteStatement updateStatement;
    private static SQLiteStatement deleteStatement;
    private static SQLiteStatement deleteAllStatement;
    /**
     * Raised by setName, setSortOrder, setCloudId and clearCloudId; cleared by insert and by a
     * successful update.
     */
    private boolean dirty;
    private int categoryId;
    private int deckId;
    private int groupIndex;
    private String name;
    private int sortOrder;
    private int cloudId;
    /**
     * Kept only in memory: setHidden does not raise dirty, and no statement here writes this
     * value.
     */
    private boolean hidden;
    private final static AppUtils logger = AppUtils.getInstance();
    private final static AppSettings appConfig = AppSettings.getInstance();

    /**
     * Removes every Category row of the given deck in one statement; failures are logged, not
     * thrown.
     */
    public static void deleteAllForDeck(int deckId)
    {
        // Check for existing statement
        if (deleteAllStatement == null) {
            try {
                deleteAllStatement = appConfig.getDatabase().compileStatement("delete from Category where DeckID = ?");
            } catch (SQLException e) {
                logger.log("Failed to prepare statement (category deleteAllForDeck) with message: " + e.getLocalizedMessage());
            }
        }
        // Set values and run query
        deleteAllStatement.bindLong(1, deckId);
        try {
            deleteAllStatement.execute();
        } catch (SQLException e) {
            logger.log("Failed to execute query (category deleteAllForDeck) with message: " + e.getLocalizedMessage());
        }
        // Bindings are cleared after each run so their values do not carry over to the next use of
        // the shared statement.
        deleteAllStatement.clearBindings();
    }

    public boolean isDisabled()
    {
        return isHidden();
    }

    public static void clearCache()
    {
        closeStatements();
    }

    public void save()
    {
        saveIfDirty();
    }

    public static void closeStatements()
    {
        if (insertStatement != null) insertStatement.close();
        if (updateStatement != null) updateStatement.close();
        if (deleteStatement != null) deleteStatement.close();
        if (deleteAllStatement != null) deleteAllStatement.close();

        // Setting the fields to null makes the next call compile fresh statements.
        insertStatement = null;
        updateStatement = null;
        deleteStatement = null;
        deleteAllStatement = null;
    }

    public static void  loadForDeck(Deck2 deck, SectionBucket[] bucketsList)
    {
        final String query;

        // Rows come back in SortOrder, so each bucket's list gains its categories in that order,
        // appended after anything already in it.
        query = "select * from Category where DeckID = " + deck.getDeckId() + " " + "order by SortOrder";
        final Cursor cursor = AppSettings.getInstance().getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            final Category category;

            // Reads columns by position: 0 is the id, 2 the group index, 3 the name, 4 the sort
            // order and, when that column exists, 5 the cloud id. Column 1, which insert fills
            // with the deck id, is skipped because the deck is passed in.
            category = new Category(
                cursor.getInt(0),
                deck,
                cursor.getInt(2),
                cursor.getString(3),
                cursor.getInt(4),
                 appConfig.cloudIdColumnExists ? cursor.getInt(5) : 0
            );
            // Group indexes start at 1: a category in group 1 goes to bucketsList[0].
            bucketsList[category.getGroupIndex() - 1].getCategories().add(category);
        }
        cursor.close();
    }

    public void insert()
    {
        // Check for existing statement
        if (insertStatement == null) {
            try {
                insertStatement = appConfig.cloudIdColumnExists ?
                    appConfig.getDatabase().compileStatement("insert into Category values (?, ?, ?, ?, ?, ?)") :
                    appConfig.getDatabase().compileStatement("insert into Category values (?, ?, ?, ?, ?)");
            } catch (SQLException e) {
                logger.log("Failed to prepare statement (category initWithValues) with message: " + e.getLocalizedMessage());
                // If compiling fails, nothing is inserted and dirty stays set.
                return;
            }
        }
        // Set values and run query
        insertStatement.bindLong(2, deckId);
        insertStatement.bindLong(3, groupIndex);
        insertStatement.bindString(4, name);
        insertStatement.bindLong(5, sortOrder);
        if (appConfig.cloudIdColumnExists) insertStatement.bindLong(6, cloudId);
        try {
            categoryId = (int)insertStatement.executeInsert();
        } catch (SQLException e) {
            logger.log("Failed to execute query (category initWithValues) with message: " + e.getLocalizedMessage());
        }
        insertStatement.clearBindings();
        dirty = false;
    }

    public void clearCloudId()
    {
        cloudId = 0;
        dirty = true;
    }

    public int getCloudId()
    {
        return cloudId;
    }

    /**
     * Remove the category from the database
     */
    public void delete()
    {
        // Check for existing statement
        if (deleteStatement == null) {
            try {
                deleteStatement = appConfig.getDatabase().compileStatement("delete from Category where CategoryID = ?");
            } catch (SQLException e) {
                logger.log("Failed to prepare statement (category deleteFromDatabase) with message: " + e.getLocalizedMessage());
            }
        }
        // Set values and run query
        deleteStatement.bindLong(1, categoryId);
        try {
            deleteStatement.execute();
        } catch (SQLException e) {
            logger.log("Failed to execute query (category deleteFromDatabase) with message: " + e.getLocalizedMessage());
        }
        deleteStatement.clearBindings();
    }

    /**
     * Returns the category id of this category
     *
     * @return  The category id of this category
     */
    public int getCategoryId()
    {
        return categoryId;
    }

    /**
     * Returns the id of the deck this category belongs to
     *
     * @return The id of the deck this category belongs to
     */
    public int getDeckId()
    {
        return deckId;
    }

    /**
     * Returns true if the category has unsaved changes
     *
     * @return  True if the category has unsaved changes
     */
    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * Returns true if the category is hidden
     *
     * @return  True if the category is hidden
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Returns the group this category belongs to.
     *
     * @return  The group this category belongs to.
     */
    public int getGroupIndex()
    {
        return groupIndex;
    }

    /**
     * Returns the name of the category
     *
     * @return  The name of the category
     */
    public String getName()
    {
        return name;
    }

    /**
     * Save the category if dirty
     */
    public void saveIfDirty()
    {
        if (dirty) {
            if (updateStatement == null) {
                try {
                    // The CloudID layout has four parameters, so the id moves from position 3 to
                    // position 4.
                    updateStatement = appConfig.cloudIdColumnExists ?
                        appConfig.getDatabase().compileStatement("update Category set CategoryName = ?, SortOrder = ?, " + "CloudID = ? where CategoryID = ?") :
                        appConfig.getDatabase().compileStatement("update Category set CategoryName = ?, SortOrder = ? where " + "CategoryID = ?");
                } catch (SQLException e) {
                    logger.log("Failed to prepare statement (category saveIfDirty) with message: " + e.getLocalizedMessage());
                    return;
                }
            }
            // Set values and run query
            updateStatement.bindString(1, name);
            updateStatement.bindLong(2, sortOrder);
            if (appConfig.cloudIdColumnExists) {
                updateStatement.bindLong(3, cloudId);
                updateStatement.bindLong(4, categoryId);
            } else {
                updateStatement.bindLong(3, categoryId);
            }
            try {
                updateStatement.execute();
                // dirty is cleared only when the update runs without an exception, so a failed
                // save is tried again by the next call.
                dirty = false;
            } catch (SQLException e) {
                logger.log("Failed to execute query (category saveIfDirty) with message: " + e.getLocalizedMessage());
            }
            updateStatement.clearBindings();
        }
    }

    /**
     * Sets the cloud id of the category
     * @param cloudId
     */
    public void setCloudId(int cloudId)
    {
        this.cloudId = cloudId;
        dirty = true;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Sets the name of the category
     *
     * @param name  The name of the category
     */
    public void setName(String name)
    {
        if (this.name.equals(name)) return;
        // Tabs become spaces here, while the full constructor turns newlines into spaces.
        this.name = name.replace("\t", " ");
        dirty = true;
    }

    /**
     * Sets the sort order of the category
     * @param sortOrder
     */
    public void setSortOrder(int sortOrder)
    {
        if (this.sortOrder == sortOrder) return;
        this.sortOrder = sortOrder;
        dirty = true;
    }

    public Category(int categoryId, Deck2 deck, int groupIndex, String name, int sortOrder, int cloudId)
    {
        // Builds a category as read from the database; it starts clean, so nothing is written
        // until a setter changes it.
        super();
        this.categoryId = categoryId;
        this.deckId = deck.getDeckId();
        this.groupIndex = groupIndex;
        this.name = name.replace("\n", " ");
        this.sortOrder = sortOrder;
        this.cloudId = cloudId;
        this.dirty = false;
    }

    public Category()
    {
        super();
        // The id stays -1 until insert stores the new row id.
        this.categoryId = -1;
        this.name = "";
    }

}
