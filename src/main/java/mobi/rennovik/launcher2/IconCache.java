/*
 * Caches each activity's label and icon bitmap by ComponentName, loading them on the first
 * request. They come from the caller's ResolveInfo, or from a package-manager lookup when that is
 * null, or from the class name and the default activity icon when the lookup fails. Both getters
 * share the synchronized cacheLocked, so concurrent callers build one entry per component. remove
 * drops an entry so the next request reloads it.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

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
	 * The label is kept as a String, so callers may cast it. A null info is looked up through the
	 * package manager; a component it does not know gets its class name and the default icon.
	 */
	public CharSequence getTitle(ComponentName component, ResolveInfo info) {
		return cacheLocked(component, info).title;
	}

	public Bitmap getIcon(ComponentName component, ResolveInfo info) {
		return cacheLocked(component, info).icon;
	}

	/**
	 * The drawer's "add" cell.
	 */
	public Drawable getAddIcon(Launcher launcher) {
		return launcher.getResources().getDrawable(R.drawable.ic_launcher_add);
	}

	/**
	 * Forgets the component, so the next use reloads it (its package changed or is gone).
	 */
	public synchronized void remove(ComponentName component) {
		mCache.remove(component);
	}

	/**
	 * The ResolveInfo matters only on a miss; a later call for the same component gets the first
	 * entry, whatever info it passes.
	 */
	private synchronized CacheEntry cacheLocked(ComponentName component, ResolveInfo info) {
		CacheEntry entry = mCache.get(component);
		if (entry == null) {
			entry = new CacheEntry();
			if (info == null) {
				info = resolve(component);
			}
			if (info != null) {
				entry.title = info.loadLabel(mPackageManager).toString();
				entry.icon = Utilities.createIconBitmap(info.loadIcon(mPackageManager), mContext);
			} else {
				entry.title = component.getClassName();
				entry.icon = Utilities.createIconBitmap(mPackageManager.getDefaultActivityIcon(), mContext);
			}
			mCache.put(component, entry);
		}
		return entry;
	}

	private ResolveInfo resolve(ComponentName component) {
		// When resolveActivity finds nothing, a ResolveInfo holding only the activity info is
		// built, and its label and icon then come from that activity info; an unknown component
		// returns null.
		ResolveInfo info = mPackageManager.resolveActivity(new Intent().setComponent(component), 0);
		if (info == null) {
			try {
				info = new ResolveInfo();
				info.activityInfo = mPackageManager.getActivityInfo(component, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
		return info;
	}
}
