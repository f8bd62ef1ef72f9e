/*
 * All loading and package work is queued on one worker thread, so loads and package updates never
 * overlap and always run in arrival order. Results travel to the main thread through mHandler, and
 * are bound there only if the weakly held Callbacks still exist. The worker owns mApps and the
 * main thread owns mFolders. The items-table methods at the end run on the main thread and keep
 * mFolders in step with the database. Container -200 marks the drawer, -100 the desktop, and a
 * positive container is a folder's row id.
 */
package mobi.rennovik.launcher2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mobi.rennovik.launcher2.appdb.AppDB;

/**
 * The launcher's data: the launcher activities of the installed packages (each with its row in the
 * apps table), the drawer folders with their contents and the desktop items (the items table).
 * Loads and package changes run one at a time on a worker thread; their results are bound on the
 * main thread through the Callbacks. LauncherApplication registers it for the package added,
 * removed and changed broadcasts.
 */
public class LauncherModel extends BroadcastReceiver {
	private static final String TAG = "LauncherModel";

	/** The app of the last package added; the drawer's genius tab lifts it while it is not launched. */
	public static ShortcutInfo LastInstalledShortcutInfo;

	/**
	 * In the shown code every method is called only from runnables posted to the main thread.
	 */
	public interface Callbacks {
		void bindApps(ArrayList<ShortcutInfo> apps);

		void bindFolders(ArrayList<UserFolderInfo> folders);

		void bindDesktopItems(ArrayList<ItemInfo> items);

		void bindAppsAdded(ArrayList<ShortcutInfo> apps);

		void bindAppsRemoved(ArrayList<ShortcutInfo> apps);

		void bindAppsUpdated(ArrayList<ShortcutInfo> apps);
	}

	/** An apps-table row. */
	private static class AppRow {
		/**
		 * loadApps keys these rows by the flattened component string of the apps table.
		 */
		long id;
		boolean hidden;
		int launchCount;
		/**
		 * 0 marks an app stored during the very first load, which makeApp never shows as new
		 * installed.
		 */
		long installTime;
	}

	private final LauncherApplication mApp;
	private final IconCache mIconCache;
	private final AppDB mAppDB;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** One task at a time; the thread ends when idle. */
	private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/**
	 * Held weakly so the model does not keep its callbacks alive. getCallbacks yields null before
	 * initialize or after collection, and the posted results are then dropped.
	 */
	private WeakReference<Callbacks> mCallbacks;
	/** The drawer's apps as loaded; only the worker touches it. */
	private ArrayList<ShortcutInfo> mApps = new ArrayList<ShortcutInfo>();
	/** The drawer folders; only the main thread touches it. */
	private ArrayList<UserFolderInfo> mFolders = new ArrayList<UserFolderInfo>();
	private ArrayList<EZWidget> mEZWidgets;

	public LauncherModel(LauncherApplication app, IconCache iconCache, AppDB appDB) {
		mApp = app;
		mIconCache = iconCache;
		mAppDB = appDB;
		mWorker.allowCoreThreadTimeOut(true);
		// Clears any value the static kept from an earlier model in the same process.
		LastInstalledShortcutInfo = null;
	}

	public void initialize(Callbacks callbacks) {
		// Must be called before startLoader for the loaded results to be bound.
		mCallbacks = new WeakReference<Callbacks>(callbacks);
	}

	private Callbacks getCallbacks() {
		return mCallbacks != null ? mCallbacks.get() : null;
	}

	/**
	 * Loads apps, folders and desktop items on the worker, then binds them in that order.
	 */
	public void startLoader() {
		mWorker.execute(new Runnable() {
			public void run() {
				// Runs on the worker, because it queries both the database and the package
				// manager.
				final ArrayList<ShortcutInfo> apps = loadApps();
				mApps = apps;
				// The UI gets its own list, so later add and remove calls on mApps in
				// updatePackage do not change the list already bound.
				final ArrayList<ShortcutInfo> boundApps = new ArrayList<ShortcutInfo>(apps);
				final ArrayList<UserFolderInfo> folders = new ArrayList<UserFolderInfo>();
				final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
				loadItems(apps, folders, items);
				mHandler.post(new Runnable() {
					public void run() {
						// Assigned here rather than on the worker, because mFolders belongs to the
						// main thread.
						mFolders = folders;
						Callbacks callbacks = getCallbacks();
						if (callbacks != null) {
							callbacks.bindApps(boundApps);
							// The callbacks get a new list, so changes they make to it leave
							// mFolders as it is.
							callbacks.bindFolders(new ArrayList<UserFolderInfo>(folders));
							callbacks.bindDesktopItems(items);
						}
					}
				});
			}
		});
	}

	private List<ResolveInfo> queryLauncherActivities() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return mApp.getPackageManager().queryIntentActivities(main, 0);
	}

	private static ComponentName componentOf(ResolveInfo info) {
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/**
	 * Syncs the apps table with the installed launcher activities: new components get a row (new
	 * installed unless this is the very first load), rows of gone components are removed.
	 */
	private ArrayList<ShortcutInfo> loadApps() {
		HashMap<String, AppRow> rows = new HashMap<String, AppRow>();
		Cursor c = mAppDB.queryApps();
		try {
			while (c.moveToNext()) {
				AppRow row = new AppRow();
				row.id = c.getLong(0);
				row.hidden = c.getInt(2) != 0;
				row.launchCount = c.getInt(3);
				row.installTime = c.getLong(4);
				rows.put(c.getString(1), row);
			}
		} finally {
			c.close();
		}
		// An empty table means first load, so every app is stored with install_time 0 and none
		// shows as new. On later loads, apps not seen before get the current time.
		long installTime = rows.isEmpty() ? 0 : System.currentTimeMillis();

		ArrayList<ShortcutInfo> apps = new ArrayList<ShortcutInfo>();
		HashSet<ComponentName> seen = new HashSet<ComponentName>();
		for (ResolveInfo info : queryLauncherActivities()) {
			ComponentName cn = componentOf(info);
			// The query can list the same activity more than once, and only the first entry is
			// kept.
			if (!seen.add(cn)) {
				continue;
			}
			// Matched rows are removed from the map, so after the loop the map holds only rows
			// whose component is no longer installed.
			AppRow row = rows.remove(cn.flattenToString());
			apps.add(row != null ? makeApp(cn, info, row) : addApp(cn, info, installTime));
		}
		for (AppRow row : rows.values()) {
			mAppDB.deleteApp(row.id);
		}
		return apps;
	}

	/** Stores a new row; the app is new installed when installTime is not 0. */
	private ShortcutInfo addApp(ComponentName cn, ResolveInfo info, long installTime) {
		ContentValues values = appValues(cn, info);
		values.put("component", cn.flattenToString());
		values.put("hidden", 0);
		values.put("launch_count", 0);
		values.put("install_time", installTime);
		AppRow row = new AppRow();
		// hidden and launchCount keep the AppRow defaults, false and 0, which match the stored
		// values.
		row.id = mAppDB.addApp(values);
		row.installTime = installTime;
		return makeApp(cn, info, row);
	}

	private ContentValues appValues(ComponentName cn, ResolveInfo info) {
		ContentValues values = new ContentValues();
		values.put("title", mIconCache.getTitle(cn, info).toString());
		values.put("icon", IconItemInfo.flattenBitmap(mIconCache.getIcon(cn, info)));
		return values;
	}

	private ShortcutInfo makeApp(ComponentName cn, ResolveInfo info, AppRow row) {
		ShortcutInfo app = new ShortcutInfo();
		app.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		app.mTitle = mIconCache.getTitle(cn, info);
		app.mIcon = mIconCache.getIcon(cn, info);
		app.id = row.id;
		// Drawer apps live in container -200 and carry their apps-table id.
		app.container = -200;
		app.hidden = row.hidden;
		app.launchCount = row.launchCount;
		// For example, installTime 0 (first load) gives false, while a positive time with
		// launchCount 0 gives true until the first launch.
		app.newInstalled = row.installTime > 0 && row.launchCount == 0;
		return app;
	}

	/**
	 * Drawer folders (container -200) with their contents (apps by component), and the desktop
	 * items (container -100). Rows whose app or folder is gone are skipped.
	 */
	private void loadItems(ArrayList<ShortcutInfo> apps, ArrayList<UserFolderInfo> folders, ArrayList<ItemInfo> items) {
		// Folder contents and desktop app items are matched to installed apps through this map, so
		// rows of uninstalled apps find nothing and are skipped.
		HashMap<ComponentName, ShortcutInfo> appsByComponent = new HashMap<ComponentName, ShortcutInfo>();
		for (ShortcutInfo app : apps) {
			appsByComponent.put(app.intent.getComponent(), app);
		}
		HashMap<Long, UserFolderInfo> foldersById = new HashMap<Long, UserFolderInfo>();
		Cursor c = mAppDB.queryItems();
		try {
			while (c.moveToNext()) {
				// The first pass builds every drawer folder, so the second pass can attach
				// contents whatever order the rows come in.
				if (getLong(c, "container") == -200 && getInt(c, "itemType") == 2) {
					UserFolderInfo folder = new UserFolderInfo();
					readItem(c, folder);
					folder.mTitle = getString(c, "title");
					folder.mIcon = getBitmap(c);
					folders.add(folder);
					foldersById.put(folder.id, folder);
				}
			}
			// Rewinds to before the first row so the second moveToNext loop reads the table again.
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				long container = getLong(c, "container");
				int itemType = getInt(c, "itemType");
				String intent = getString(c, "intent");
				try {
					if (container == -100) {
						ItemInfo item = makeDesktopItem(c, itemType, intent, appsByComponent, foldersById);
						if (item != null) {
							readItem(c, item);
							items.add(item);
						}
					} else if (foldersById.containsKey(container) && intent != null) {
						// The content is built from the installed app, so it shows the app's
						// current title and icon, and readItem then gives it the row's id and
						// place.
						ShortcutInfo app = appsByComponent.get(Intent.parseUri(intent, 0).getComponent());
						if (app != null) {
							ShortcutInfo content = new ShortcutInfo(app);
							readItem(c, content);
							foldersById.get(container).add(content);
						}
					}
				} catch (URISyntaxException e) {
					Log.w(TAG, "bad intent of item " + getLong(c, "_id"));
				} catch (NumberFormatException e) {
					Log.w(TAG, "bad folder id of item " + getLong(c, "_id"));
				}
			}
		} finally {
			c.close();
		}
	}

	private ItemInfo makeDesktopItem(Cursor c, int itemType, String intent,
			HashMap<ComponentName, ShortcutInfo> appsByComponent, HashMap<Long, UserFolderInfo> foldersById)
			throws URISyntaxException {
		// Type 0 resolves to an installed app and is dropped once that app is gone. Type 1 keeps
		// its stored intent, title and icon whether or not its target is installed.
		switch (itemType) {
		case 0:
		case 1:
			if (intent == null) {
				return null;
			}
			Intent parsed = Intent.parseUri(intent, 0);
			ShortcutInfo app = parsed.getComponent() != null ? appsByComponent.get(parsed.getComponent()) : null;
			if (itemType == 0) {
				return app != null ? new ShortcutInfo(app) : null;
			}
			ShortcutInfo shortcut = new ShortcutInfo();
			shortcut.itemType = 1;
			shortcut.intent = parsed;
			shortcut.mTitle = getString(c, "title");
			shortcut.mIcon = getBitmap(c);
			return shortcut;
		case 3:
			String uri = getString(c, "uri");
			if (uri == null) {
				return null;
			}
			LiveFolderInfo live = new LiveFolderInfo();
			live.uri = Uri.parse(uri);
			live.baseIntent = intent != null ? Intent.parseUri(intent, 0) : null;
			live.displayMode = getInt(c, "displayMode");
			live.mTitle = getString(c, "title");
			live.mIcon = getBitmap(c);
			return live;
		case 4:
			// For widgets the intent column holds the flattened provider, as written by
			// itemValues.
			ComponentName provider = intent != null ? ComponentName.unflattenFromString(intent) : null;
			// A non-negative id makes a bound widget. Otherwise the row becomes an
			// AppWidgetGuideInfo with its stored title.
			if (provider != null && getInt(c, "appWidgetId") >= 0) {
				return new LauncherAppWidgetInfo(getInt(c, "appWidgetId"), provider);
			}
			return provider != null ? new AppWidgetGuideInfo(4, getString(c, "title"), provider) : null;
		case 5:
			// The intent column holds the target folder's row id as a decimal string. Only drawer
			// folders are in foldersById.
			UserFolderInfo folder = intent != null ? foldersById.get(Long.parseLong(intent)) : null;
			return folder != null ? new FolderShortcutInfo(folder) : null;
		default:
			return null;
		}
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing,
	 * which aborts the whole load.
	 */
	private static void readItem(Cursor c, ItemInfo item) {
		item.id = getLong(c, "_id");
		item.container = getLong(c, "container");
		item.screen = getInt(c, "screen");
		item.cellX = getInt(c, "cellX");
		item.cellY = getInt(c, "cellY");
		item.spanX = getInt(c, "spanX");
		item.spanY = getInt(c, "spanY");
		item.isGesture = getInt(c, "isGesture") != 0;
	}

	private static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static int getInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static long getLong(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	private static Bitmap getBitmap(Cursor c) {
		byte[] data = c.getBlob(c.getColumnIndexOrThrow("icon"));
		// A null blob gives no icon. BitmapFactory also returns null for bytes it cannot decode.
		return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
	}

	// ---- package changes ----

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// For package broadcasts the scheme-specific part of the data URI is the package name.
		final String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
		final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		// The removal half of an update is followed by its added broadcast.
		if (pkg == null || (Intent.ACTION_PACKAGE_REMOVED.equals(action) && replacing)) {
			return;
		}
		mWorker.execute(new Runnable() {
			public void run() {
				// installed is true only for a fresh install. A changed broadcast, or the added
				// half of an update, passes false for both flags, which only refreshes the
				// package's apps.
				updatePackage(pkg, Intent.ACTION_PACKAGE_REMOVED.equals(action),
						Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing);
			}
		});
	}

	/**
	 * Compares the package's apps with its launcher activities now: gone ones are removed, kept ones
	 * refreshed, new ones stored. A fresh install marks its apps new and the last as last installed.
	 */
	private void updatePackage(String pkg, boolean removed, boolean installed) {
		// Keeps the query order, so new apps are stored and added in that order, and the last one
		// becomes LastInstalledShortcutInfo.
		LinkedHashMap<ComponentName, ResolveInfo> current = new LinkedHashMap<ComponentName, ResolveInfo>();
		// On removal no activities are collected, so every app of the package falls into gone
		// below.
		if (!removed) {
			for (ResolveInfo info : queryLauncherActivities()) {
				ComponentName cn = componentOf(info);
				if (cn.getPackageName().equals(pkg)) {
					current.put(cn, info);
				}
			}
		}
		final ArrayList<ShortcutInfo> added = new ArrayList<ShortcutInfo>();
		final ArrayList<ShortcutInfo> gone = new ArrayList<ShortcutInfo>();
		final ArrayList<ShortcutInfo> updated = new ArrayList<ShortcutInfo>();
		long now = System.currentTimeMillis();
		// Walking backwards keeps mApps.remove(i) from shifting entries that have not been visited
		// yet.
		for (int i = mApps.size() - 1; i >= 0; i--) {
			ShortcutInfo app = mApps.get(i);
			ComponentName cn = app.intent.getComponent();
			if (!cn.getPackageName().equals(pkg)) {
				continue;
			}
			// Evicts the cached title and icon so the getters below read them fresh from the
			// package.
			mIconCache.remove(cn);
			// Taken out of the map, so the entries left after this loop are components that had no
			// app yet.
			ResolveInfo info = current.remove(cn);
			if (info == null) {
				mApps.remove(i);
				mAppDB.deleteApp(app.id);
				gone.add(app);
			} else {
				// A new object replaces the old one in mApps, and the UI receives it through
				// bindAppsUpdated.
				ShortcutInfo fresh = new ShortcutInfo(app);
				fresh.mTitle = mIconCache.getTitle(cn, info);
				fresh.mIcon = mIconCache.getIcon(cn, info);
				ContentValues values = appValues(cn, info);
				// A fresh install of a component that already had a row restarts its install time,
				// but marks it new only if it was never launched.
				if (installed) {
					values.put("install_time", now);
					fresh.newInstalled = fresh.launchCount == 0;
					LastInstalledShortcutInfo = fresh;
				}
				mAppDB.updateApp(app.id, values);
				mApps.set(i, fresh);
				updated.add(fresh);
			}
		}
		for (Map.Entry<ComponentName, ResolveInfo> entry : current.entrySet()) {
			// Stored with the current time for every broadcast type, so makeApp marks these apps
			// new installed.
			ShortcutInfo app = addApp(entry.getKey(), entry.getValue(), now);
			mApps.add(app);
			added.add(app);
			if (installed) {
				LastInstalledShortcutInfo = app;
			}
		}
		// Binding order is removed, then updated, then added, and empty lists are not bound at
		// all.
		mHandler.post(new Runnable() {
			public void run() {
				Callbacks callbacks = getCallbacks();
				if (callbacks == null) {
					return;
				}
				if (!gone.isEmpty()) {
					callbacks.bindAppsRemoved(gone);
				}
				if (!updated.isEmpty()) {
					callbacks.bindAppsUpdated(updated);
				}
				if (!added.isEmpty()) {
					callbacks.bindAppsAdded(added);
				}
			}
		});
	}

	// ---- the items table (main thread) ----

	/**
	 * Sets the item's place, stores it and gives it its row id. The folder content editor adds
	 * the drawer's own apps (container -200, with apps-table ids) to a folder; that folder then
	 * holds a stored copy instead, so the drawer's app keeps its id. notify is not used.
	 */
	public void addItemToDatabase(Context context, ItemInfo item, long container, int screen, int cellX, int cellY,
			boolean notify) {
		if (item instanceof ShortcutInfo && item.container == -200 && container > 0) {
			ShortcutInfo copy = new ShortcutInfo((ShortcutInfo) item);
			// The loop finds the item in the target folder by identity and swaps in the copy, so
			// the folder holds the object that receives the new row id.
			for (UserFolderInfo folder : mFolders) {
				// Items compare by identity.
				int index = folder.id == container ? folder.contents.indexOf(item) : -1;
				if (index >= 0) {
					folder.contents.set(index, copy);
				}
			}
			item = copy;
		}
		item.container = container;
		item.screen = screen;
		item.cellX = cellX;
		item.cellY = cellY;
		// The item's id becomes the new row id, replacing any id it had before.
		item.id = mAppDB.addItem(itemValues(item));
		// New drawer folders join mFolders, so isFolderExists and getFolders see them at once.
		if (item instanceof UserFolderInfo && container == -200) {
			mFolders.add((UserFolderInfo) item);
		}
	}

	public void updateItemInDatabase(Context context, ItemInfo item) {
		// The item must already have its row id.
		mAppDB.updateItem(item.id, itemValues(item));
	}

	/**
	 * A folder takes its contents and its desktop shortcuts with it. The drawer's apps have no
	 * row there.
	 */
	public void deleteItemFromDatabase(Context context, ItemInfo item) {
		if (item instanceof UserFolderInfo) {
			mAppDB.deleteFolder(item.id);
			mFolders.remove(item);
		} else if (!(item instanceof ShortcutInfo && item.container == -200)) {
			mAppDB.deleteItem(item.id);
		}
	}

	/**
	 * onAddToDatabase fills the common columns. For widgets, title and intent are then overwritten
	 * with srcResName and the flattened provider, which makeDesktopItem's type 4 branch reads
	 * back.
	 */
	private static ContentValues itemValues(ItemInfo item) {
		ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		if (item instanceof AppWidgetGuideInfo) {
			AppWidgetGuideInfo widget = (AppWidgetGuideInfo) item;
			values.put("title", widget.srcResName);
			values.put("intent", widget.component != null ? widget.component.flattenToString() : null);
		}
		return values;
	}

	/** Among the drawer folders, ignoring case. */
	public boolean isFolderExists(String title) {
		for (UserFolderInfo folder : mFolders) {
			// Folders without a title never match, and a null title argument matches nothing.
			if (folder.mTitle != null && folder.mTitle.toString().equalsIgnoreCase(title)) {
				return true;
			}
		}
		return false;
	}

	/** The default category names that no drawer folder uses yet. */
	public ArrayList<CharSequence> getDefaultUnaddedCategories(Context context, IconCache iconCache) {
		ArrayList<CharSequence> categories = new ArrayList<CharSequence>();
		// Keeps the order of the resource array.
		for (String category : context.getResources().getStringArray(R.array.default_categories)) {
			if (!isFolderExists(category)) {
				categories.add(category);
			}
		}
		return categories;
	}

	public ArrayList<UserFolderInfo> getFolders() {
		// Returns the model's own list, so callers' changes reach the model and must happen on the
		// main thread.
		return mFolders;
	}

	/** The widgets the picker offers (res/xml/ez_widgets.xml), read once; main thread. */
	public ArrayList<EZWidget> getEZWidgets() {
		// Loaded on first use and then kept for the life of the model.
		if (mEZWidgets == null) {
			mEZWidgets = EZWidget.load(mApp, R.xml.ez_widgets);
		}
		return mEZWidgets;
	}
}
