/*
 * Serves read-only search suggestions from AppDB. query opens the readable database and returns
 * rows of the apps table, with title, icon and component renamed to the suggestion columns that
 * SearchManager reads, and every write method throws.
 */
package mobi.rennovik.launcher2.appdb;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The apps search (authority mobi.rennovik.launcher2.appdb): rows of the apps table as search
 * suggestions. The keyword of "title LIKE ?" matches the titles that contain it.
 */
public class AppSearchProvider extends ContentProvider {
    private AppDB mAppDB;

    @Override
    public boolean onCreate() {
        // The helper is created once here, and query uses it without a null check.
        mAppDB = new AppDB(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The arguments are cloned so the caller's array keeps the bare keyword. Only the first
        // argument is wrapped, so "ma" becomes "%ma%". Null or empty arguments pass through
        // unchanged.
        String[] args = selectionArgs == null ? null : selectionArgs.clone();
        if (args != null && args.length > 0) {
            args[0] = "%" + args[0] + "%";
        }
        // The selection and sort order come from the caller unchanged, and there is no grouping or
        // having clause.
        return mAppDB.getReadableDatabase().query("apps", new String[] {
                "_id", "title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, "icon AS " + SearchManager.SUGGEST_COLUMN_ICON_1,
                "component AS " + SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA}, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
