package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Keeps each activity's label and launcher-sized icon, loaded once per component on first use.
 */
public class IconCache {
	private static class CacheEntry {
		CharSequence title;
		Bitmap icon;
	}

	private final Context mContext;
	private final PackageManager mPackageManager;
	private final HashMap<ComponentName, CacheEntry> mCache = new HashMap<ComponentName, CacheEntry>();

	public IconCache(Context context) {
		mContext = context;
		mPackageManager = context.getPackageManager();
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The label is kept as a String, so callers may cast it.
	 */
	public CharSequence getTitle(ComponentName component, ResolveInfo info) {
		return cacheLocked(component, info).title;
	}

	public Bitmap getIcon(ComponentName component, ResolveInfo info) {
		return cacheLocked(component, info).icon;
	}

	private synchronized CacheEntry cacheLocked(ComponentName component, ResolveInfo info) {
		CacheEntry entry = mCache.get(component);
		if (entry == null) {
			entry = new CacheEntry();
			entry.title = info.loadLabel(mPackageManager).toString();
			entry.icon = Utilities.createIconBitmap(info.loadIcon(mPackageManager), mContext);
			mCache.put(component, entry);
		}
		return entry;
	}
}
