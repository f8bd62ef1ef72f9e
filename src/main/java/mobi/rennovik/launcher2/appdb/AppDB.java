/*
 * Opens the launcher's SQLite database and wraps its two tables. Drawer state lives in apps,
 * updated by _id and counted by flattened component; desktop and folder items live in items. Any
 * version change drops both tables and recreates them empty, so stored items and app state are
 * lost.
 */
package mobi.rennovik.launcher2.appdb;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mobi.rennovik.launcher2.ShortcutInfo;

/**
 * The launcher's database. Table apps: one row per launcher activity (flattened component, title,
 * icon PNG bytes, hidden flag, launch count, install time; 0 for the apps found by the very first
 * load). Table items: the desktop items, the drawer folders and the folders' contents.
 */
public class AppDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "launcher.db";
	private static final int DATABASE_VERSION = 1;

	public AppDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY, component TEXT UNIQUE, title TEXT, icon BLOB,"
				+ " hidden INTEGER DEFAULT 0, launch_count INTEGER DEFAULT 0, install_time INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER,"
				+ " screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER,"
				+ " isGesture INTEGER DEFAULT 0, icon BLOB, uri TEXT, displayMode INTEGER, appWidgetId INTEGER DEFAULT -1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Existing rows are discarded on every upgrade, not migrated.
		db.execSQL("DROP TABLE IF EXISTS apps");
		db.execSQL("DROP TABLE IF EXISTS items");
		onCreate(db);
	}

	public void markAppHidden(long id) {
		setHidden(id, 1);
	}

	public void markAppNotHidden(long id) {
		setHidden(id, 0);
	}

	/**
	 * Stored as 1 or 0 in the hidden column of the row with this _id.
	 */
	private void setHidden(long id, int hidden) {
		ContentValues values = new ContentValues();
		values.put("hidden", hidden);
		updateApp(id, values);
	}

	/**
	 * Counted per component, so a desktop copy of an app shares the drawer app's count.
	 */
	public int getLaunchCounter(ShortcutInfo info) {
		String component = flatComponent(info);
		if (component == null) {
			return 0;
		}
		// The component is bound as a parameter. An app with no row reads as 0, the same as one
		// never launched.
		Cursor c = getReadableDatabase().rawQuery("SELECT launch_count FROM apps WHERE component = ?",
				new String[] { component });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * A launched app is no longer new.
	 */
	public void increaseLaunchCounter(ShortcutInfo info) {
		// The in-memory flag is cleared even when there is no component and no row is updated.
		info.newInstalled = false;
		String component = flatComponent(info);
		if (component != null) {
			// Incremented inside SQL, so no read is needed. A component with no row changes
			// nothing and raises no error.
			getWritableDatabase().execSQL("UPDATE apps SET launch_count = launch_count + 1 WHERE component = ?",
					new Object[] { component });
		}
	}

	private static String flatComponent(ShortcutInfo info) {
		ComponentName cn = info.intent != null ? info.intent.getComponent() : null;
		// Yields the package/class form stored in the component column, or null when the intent or
		// its component is missing.
		return cn != null ? cn.flattenToString() : null;
	}

	/**
	 * Columns _id, component, hidden, launch_count, install_time.
	 */
	public Cursor queryApps() {
		// Returns rows in no set order, and the caller must close the cursor.
		return getReadableDatabase().query("apps",
				new String[] { "_id", "component", "hidden", "launch_count", "install_time" },
				null, null, null, null, null);
	}

	public long addApp(ContentValues values) {
		// Returns the new row id, or -1 when the insert fails, for example on a second row for the
		// same component.
		return getWritableDatabase().insert("apps", null, values);
	}

	public void updateApp(long id, ContentValues values) {
		getWritableDatabase().update("apps", values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteApp(long id) {
		getWritableDatabase().delete("apps", "_id = ?", new String[] { String.valueOf(id) });
	}

	public Cursor queryItems() {
		// Returns all columns ordered by _id; the caller closes the cursor.
		return getReadableDatabase().query("items", null, null, null, null, null, "_id");
	}

	public long addItem(ContentValues values) {
		return getWritableDatabase().insert("items", null, values);
	}

	public void updateItem(long id, ContentValues values) {
		getWritableDatabase().update("items", values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteItem(long id) {
		getWritableDatabase().delete("items", "_id = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * The folder's row, its contents and the desktop shortcuts (item type 5) that point at it.
	 */
	public void deleteFolder(long id) {
		String folderId = String.valueOf(id);
		// One statement removes the folder row, its contents and the type-5 shortcuts whose intent
		// column holds the folder id as text. For folder 12 it deletes _id 12, every row with
		// container 12, and type-5 rows with intent "12".
		getWritableDatabase().delete("items", "_id = ? OR container = ? OR (itemType = 5 AND intent = ?)",
				new String[] { folderId, folderId, folderId });
	}
}
