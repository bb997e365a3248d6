package bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The saved pages, one table each for bookmarks and user sites, in the order they were added.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {
    private static BookmarkDatabase instance;

    private BookmarkDatabase(Context context) {
        super(context, "bookmarks.db", null, 1);
    }

    /**
     * The instance holds the application context, so keeping it doesn't hold on to an activity.
     */
    public static synchronized BookmarkDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables share one layout. The AUTOINCREMENT _id keeps the order in which rows were
        // added, and getAll sorts by it.
        for (String table : new String[]{BookmarkTable.TABLE_BOOKMARK, BookmarkTable.TABLE_SITE}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * True when at least one row has exactly this url. table must be one of BookmarkTable's names.
     */
    public boolean exists(String url, String table) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"}, "url = ?", new String[]{url},
                null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a row even if the url is already stored. Returns the new row id, or -1 when the insert
     * fails.
     */
    public long insert(Bookmark bookmark, String table) {
        ContentValues values = new ContentValues();
        values.put("title", bookmark.getTitle());
        values.put("url", bookmark.getUrl());
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Removes every row with this url and returns how many went, 0 if none matched.
     */
    public int delete(String url, String table) {
        return getWritableDatabase().delete(table, "url = ?", new String[]{url});
    }

    public ArrayList<Bookmark> getAll(String table) {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        // Sorted by _id, so the oldest entry comes first.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"title", "url"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                bookmarks.add(new Bookmark(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return bookmarks;
    }
}
