/*
 * Keeps quick dials in one SQLite table through static methods. init must run first: it builds the
 * open helper that every other call reaches through db(), and the database file and table are
 * created on the first such call. Top-level adds take the next free position under the null
 * parent, and insertFolderItem turns a run of rows into a folder's children. Reads come back as
 * QuickDialItemData lists sorted by position, then row id. Grids register weakly, and
 * notifyQuickDialUpdated posts a reload of each to the main thread; callers decide when to call it
 * after a write.
 */
package com.mx.garralia.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mx.garralia.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The quick dial store: one table in which a folder is a row too and a child names its folder's
 * row id in parent_id (null at the top level).
 */
public class QuickDialDbWrapper {

    /**
     * The schema in init and every query build their SQL from these names, so a change here alters
     * the table the helper creates and the columns every read expects.
     */
    private static final String TABLE = "quickdial";
    private static final String ID = "_id";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String ICON = "icon";
    private static final String ICON_URL = "icon_url";
    private static final String POSITION = "position";
    private static final String IS_FOLDER = "is_folder";
    private static final String PARENT_ID = "parent_id";
    private static final String DELETABLE = "deletable";

    /**
     * Application context set by init; QuickDialHelper reads it directly to reach shared
     * preferences, so it is null until init has run.
     */
    static Context sContext;
    /**
     * Replaced on each init call; db() dereferences it, so any store call before init throws
     * NullPointerException.
     */
    private static SQLiteOpenHelper sHelper;

    /** The shown quick dial grids, reloaded by notifyQuickDialUpdated. */
    private static final Set<MxQuickDialDragLayer> sLayers = Collections
            .newSetFromMap(new WeakHashMap<MxQuickDialDragLayer, Boolean>());

    /**
     * One row copied out by query: rowId is _id, and parentId is the folder's row id as text (null
     * at the top level). isFolder and deletable are true only when the stored integer is exactly
     * 1.
     */
    public static class QuickDialItemData {
        public int rowId;
        public int position;
        public String title;
        public String url;
        public byte[] icon;
        public boolean isFolder;
        public String parentId;
        public boolean deletable;

        /**
         * Leaves out icon and deletable, so a logged item never prints the icon blob.
         */
        @Override
        public String toString() {
            return "QuickDialItemData [rowId=" + rowId + ", position=" + position + ", title="
                    + title + ", url=" + url + ", isFolder=" + isFolder + ", parentId=" + parentId
                    + "]";
        }
    }

    /** Opens the store on the application's context; called again on each start. */
    public static synchronized void init(Context context) {
        // Holding the application context means the static field never keeps an activity that
        // passed itself in.
        sContext = context.getApplicationContext();
        // Version 1 with no upgrade steps. The file quickdial.db is opened lazily on the first
        // db() call, and onCreate runs only when that file does not exist yet.
        sHelper = new SQLiteOpenHelper(sContext, "quickdial.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // parent_id is TEXT while _id is INTEGER, so children are matched by text such as
                // '5'. is_folder defaults to 0 and deletable to 1 for rows that do not set them.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT, " + URL
                        + " TEXT, " + ICON + " BLOB, " + ICON_URL + " TEXT, " + POSITION
                        + " INTEGER, " + IS_FOLDER + " INTEGER DEFAULT 0, " + PARENT_ID
                        + " TEXT, " + DELETABLE + " INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Every read and write goes through this; SQLiteOpenHelper caches the opened database, so
     * repeated calls reuse one connection.
     */
    private static SQLiteDatabase db() {
        return sHelper.getWritableDatabase();
    }

    /**
     * Weakly held: a grid no longer referenced elsewhere drops out of the set without an
     * unregister call. The lock guards against notifyQuickDialUpdated copying the set from another
     * thread.
     */
    static void register(MxQuickDialDragLayer layer) {
        synchronized (sLayers) {
            sLayers.add(layer);
        }
    }

    /** Every quick dial grid that exists reloads from the store on the UI thread. */
    public static void notifyQuickDialUpdated() {
        // The copy is taken under the lock, so the loop below neither holds the lock on the UI
        // thread nor sees the weak set change while iterating.
        final List<MxQuickDialDragLayer> layers;
        synchronized (sLayers) {
            layers = new ArrayList<MxQuickDialDragLayer>(sLayers);
        }
        // Posted even when called on the main thread, so the reloads run after the caller returns,
        // not inside it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (MxQuickDialDragLayer layer : layers) {
                    layer.reload();
                }
            }
        });
    }

    /** @return the new row id, -2 when the url is already a quick dial, -1 on failure */
    public static long addQuickDial(String title, String url) {
        // Rows added here store no icon and no icon url.
        return addTopLevel(title, url, null, null);
    }

    public static long addWebToQuickDial(String name, String url, String iconUrl, Bitmap icon) {
        // The bitmap is stored as PNG bytes; a null bitmap stores a null icon.
        return addTopLevel(name, url, iconUrl, AppUtils.bitmap2byte(icon));
    }

    /**
     * Synchronized so the duplicate check, position read and insert are not interleaved with
     * another add or folder insert in this class. The duplicate check matches the url anywhere in
     * the table, folders included.
     */
    private static synchronized long addTopLevel(String title, String url, String iconUrl,
            byte[] icon) {
        if (isExistQuickDialItem(url)) {
            return -2;
        }
        // The next top-level slot is one past the highest position, and IFNULL makes an empty top
        // level give 0. Example: positions 0, 1 and 4 give 5, so gaps are not filled.
        Cursor c = db().rawQuery("SELECT IFNULL(MAX(" + POSITION + ") + 1, 0) FROM " + TABLE
                + " WHERE " + PARENT_ID + " IS NULL", null);
        int position = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        ContentValues cv = new ContentValues();
        cv.put(TITLE, title);
        cv.put(URL, url);
        cv.put(ICON_URL, iconUrl);
        cv.put(ICON, icon);
        cv.put(POSITION, position);
        // SQLiteDatabase.insert returns -1 when the row could not be written, which is the failure
        // value named in the javadoc.
        return db().insert(TABLE, null, cv);
    }

    /**
     * Returns the number of rows changed, 0 when no row has that id; the setters at the end of the
     * class pass their one-column values through here.
     */
    public static int updateQuickDial(ContentValues values, int id) {
        return db().update(TABLE, values, ID + " = ?", new String[] { String.valueOf(id) });
    }

    public static boolean isExistQuickDialItem(String url) {
        Cursor c = db().query(TABLE, new String[] { ID }, URL + " = ?", new String[] { url },
                null, null, null);
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    /**
     * Removes every row with this url, wherever it sits, and returns how many went.
     */
    public static int deleteQuickDialItems(String url) {
        return db().delete(TABLE, URL + " = ?", new String[] { url });
    }

    /**
     * Only the row with that id is removed; rows whose parent_id names it are not touched.
     */
    static int deleteQuickDialItem(int rowId) {
        return db().delete(TABLE, ID + " = ?", new String[] { String.valueOf(rowId) });
    }

    /**
     * With parentId null a folder row is made at position and the listed rows go under it in
     * order; with a parentId the listed rows go under that folder from position on, ahead of the
     * children already there.
     *
     * @return the folder's row id
     */
    public static synchronized String insertFolderItem(String parentId, String title,
            int position, String... rowIds) {
        // Children of a new folder start at 0; in an existing folder they start at position.
        int childPosition = 0;
        if (parentId == null) {
            ContentValues cv = new ContentValues();
            cv.put(TITLE, title);
            cv.put(POSITION, position);
            cv.put(IS_FOLDER, 1);
            // The new folder's row id becomes the parent id of the moved rows; if the insert
            // fails, it is the text '-1'.
            parentId = String.valueOf(db().insert(TABLE, null, cv));
        } else {
            childPosition = position;
            // Opens a gap by shifting existing children at or after position by the number of
            // incoming rows. Example: children at 0, 1 and 2, position 1, two rows in: the old 1
            // and 2 become 3 and 4, and the new rows take 1 and 2.
            db().execSQL("UPDATE " + TABLE + " SET " + POSITION + " = " + POSITION + " + ? WHERE "
                    + PARENT_ID + " = ? AND " + POSITION + " >= ?",
                    new Object[] { rowIds.length, parentId, position });
        }
        // Each listed row gets the folder as parent and the next position in argument order; a row
        // id that matches nothing updates nothing.
        for (String rowId : rowIds) {
            ContentValues cv = new ContentValues();
            cv.put(PARENT_ID, parentId);
            cv.put(POSITION, childPosition++);
            db().update(TABLE, cv, ID + " = ?", new String[] { rowId });
        }
        return parentId;
    }

    /**
     * True when a row with that id was renamed; it works on any row, folder or not.
     */
    public static boolean changeFolderName(String rowId, String name) {
        ContentValues cv = new ContentValues();
        cv.put(TITLE, name);
        return db().update(TABLE, cv, ID + " = ?", new String[] { rowId }) > 0;
    }

    /** @param unused not read; the row id alone picks the row */
    public static QuickDialItemData queryQuickDialItemByRowId(int rowId, String unused) {
        // query always returns a list, so a missing id gives null here.
        List<QuickDialItemData> items = query(ID + " = ?", String.valueOf(rowId));
        return items.isEmpty() ? null : items.get(0);
    }

    /** The top level (parentId null) or a folder's children, in position order. */
    static List<QuickDialItemData> queryQuickDialItems(String parentId) {
        // '= NULL' never matches in SQL, so the top level needs IS NULL.
        return parentId == null ? query(PARENT_ID + " IS NULL") : query(PARENT_ID + " = ?",
                parentId);
    }

    private static List<QuickDialItemData> query(String selection, String... args) {
        // Ordering by position, then _id, keeps rows that share a position in id order, so the
        // list order is stable.
        Cursor c = db().query(TABLE, null, selection, args, null, null, POSITION + ", " + ID);
        List<QuickDialItemData> items = new ArrayList<QuickDialItemData>();
        while (c.moveToNext()) {
            QuickDialItemData info = new QuickDialItemData();
            // Columns are looked up by name, so selecting all columns works whatever their order
            // in the table.
            info.rowId = c.getInt(c.getColumnIndexOrThrow(ID));
            info.position = c.getInt(c.getColumnIndexOrThrow(POSITION));
            info.title = c.getString(c.getColumnIndexOrThrow(TITLE));
            info.url = c.getString(c.getColumnIndexOrThrow(URL));
            info.icon = c.getBlob(c.getColumnIndexOrThrow(ICON));
            // A null or any value other than 1 reads as false.
            info.isFolder = c.getInt(c.getColumnIndexOrThrow(IS_FOLDER)) == 1;
            info.parentId = c.getString(c.getColumnIndexOrThrow(PARENT_ID));
            info.deletable = c.getInt(c.getColumnIndexOrThrow(DELETABLE)) == 1;
            items.add(info);
        }
        c.close();
        return items;
    }

    /**
     * A null parentId moves the row to the top level; its position is left as it was.
     */
    public static int updateItemParent(int rowId, String parentId) {
        ContentValues cv = new ContentValues();
        cv.put(PARENT_ID, parentId);
        return updateQuickDial(cv, rowId);
    }

    /**
     * Sets this one row's position; no other row is shifted.
     */
    public static void updateQuickDialItemPosition(int rowId, int position) {
        ContentValues cv = new ContentValues();
        cv.put(POSITION, position);
        updateQuickDial(cv, rowId);
    }

    /**
     * A null icon clears the stored blob.
     */
    public static void updateQuickDialItemIcon(int rowId, byte[] icon) {
        ContentValues cv = new ContentValues();
        cv.put(ICON, icon);
        updateQuickDial(cv, rowId);
    }
}
