/*
 * Keeps the recent-search history in the SQLite table h, with one row per item holding an
 * auto-increment id, a timestamp d and a URL u. insert, delete and getEntries each open the
 * database, do their work and close it again with try-with-resources. The history stays short:
 * insert trims the table to the 15 newest rows, and getEntries returns at most 15 rows, newest
 * first.
 */
package raltalix.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class HistoryDatabase extends SQLiteOpenHelper
{
    public Openable openable;
    public ToggleListener listener;
    public RecentAdapter.RecentItem item;

    @Override
    public void onCreate(@NonNull final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE h(id INTEGER NOT NULL CONSTRAINT ident PRIMARY KEY AUTOINCREMENT, d INTEGER NOT NULL, u TEXT NOT NULL);");
    }

    @Override
    public void onUpgrade(@NonNull final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any change of schema version deletes all stored history instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS h;");
        this.onCreate(db);
    }

    public final void insert(@NonNull final RecentAdapter.RecentItem item) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            try {
                // Trimming runs before the insert, so the table can hold 16 rows right after an
                // insert. If the trim fails, the error is ignored and the new row is still
                // written.
                database.execSQL("DELETE FROM h WHERE id NOT IN (SELECT id FROM h ORDER BY d DESC LIMIT 15);");
            } catch (final Exception ignored) {
            }
            final ContentValues values = new ContentValues();
            values.put("u", item.url);
            values.put("d", item.timestamp);
            database.insert("h", null, values);
        }
    }

    public final void delete(@NonNull final RecentAdapter.RecentItem item) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            // A row is removed if it matches either the URL or the timestamp, so all entries with
            // the same URL are deleted together.
            database.delete("h", "u=? OR d=?", new String[]{item.url, Long.toString(item.timestamp)});
        }
    }

    @Nullable
    public final RecentAdapter.RecentItem[] getEntries() {
        try (final SQLiteDatabase database = this.getReadableDatabase();
             final Cursor cursor = database.rawQuery("SELECT u,d FROM h ORDER BY d DESC LIMIT 15", null)) {
            // When there are no rows the method returns null, not an empty array, so callers must
            // check for null.
            RecentAdapter.RecentItem[] items = null;
            if (cursor != null && cursor.moveToFirst()) {
                items = new RecentAdapter.RecentItem[cursor.getCount()];
                do {
                    items[cursor.getPosition()] = new RecentAdapter.RecentItem(cursor.getString(0), cursor.getLong(1));
                } while (cursor.moveToNext());
            }
            return items;
        }
    }

    public interface Openable
    {
        boolean isOpen();
    }

    public interface ResultCallback
    {
        void onResult(final boolean result);
    }

    public HistoryDatabase(@Nullable final Context context) {
        // The database is named h and has version 1; raising the version runs onUpgrade, which
        // wipes the history.
        super(context, "h", null, 1);
    }
}
