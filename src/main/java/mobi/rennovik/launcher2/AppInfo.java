/*
 * Holds one installed app's label, version, icon, install path, modification time, storage
 * placement and byte sizes, for list screens such as a task manager and an uninstaller.
 * InitAppInfoClass must run first: it caches the PackageManager, builds the widget and boot
 * receiver package lists, and looks up the size query method; until then every filling path does
 * nothing. Filling reads PackageInfo synchronously, then starts an asynchronous size query whose
 * StatsObserver answer stores the sizes and fires an optional one-shot callback. The static
 * pendingStats counter tracks queries still awaiting an answer across all instances.
 */
package mobi.rennovik.launcher2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppInfo {
	private String packageName;
	private String appName;
	private String appVersionName;
	private int appVersion;
	private Drawable appIcon;
	private Bitmap appIconBitmap;
	private String appSizeStr;
	private long appSize;
	private String appLastModifiedStr;
	private long appLastModified;
	private String path;
	/**
	 * One of the STORE_ constants, chosen by checking SD card first, then isOnPhone, else
	 * phone-only.
	 */
	private int appStoreType;

	public static final int STORE_ON_SD_CARD = 0;
	public static final int STORE_ON_PHONE_ONLY = 1;
	public static final int STORE_ON_PHONE = 2;

	/**
	 * Compared against the PackageInfo installLocation value read reflectively in
	 * getInstalledLocation.
	 */
	public static final int PKG_STOREPREF_AUTO = 0;
	public static final int PKG_STOREPREF_INT = 1;
	public static final int PKG_STOREPREF_EXT = 2;

	/**
	 * Powers of two, so several can be combined in one int.
	 */
	static final int HAS_BOOT_PERMISSION = 1;
	static final int HAS_WIDGET_PROVIDER = 2;
	static final int HAS_BOOT_RECEIVER = 4;
	static final int HAS_ADMIN_PERMISSION = 8;

	// task manager
	private int mRamSize = 0;
	/**
	 * Bitmask of SELECTED_BY_ bits; for example, selected by both screens gives 1 | 2 = 3, and
	 * clearing the task manager bit leaves 2.
	 */
	private long selected = 0;
	// bits of the 'selected' bitfield
	static final int SELECTED_BY_NONE = 0;
	static final int SELECTED_BY_TASK_MANAGER = 1;
	static final int SELECTED_BY_UNINSTALLER = 2;

	/**
	 * True when the package appears in the cached widget or boot receiver lists.
	 */
	boolean mApp2SDRiskFlag = false;
	boolean isSystemApp = false;
	boolean isRunningApp = false;
	PackageStats mPackageSize = null;
	
	/**
	 * Set by registerCallback and invoked with this object once the sizes arrive; notifyCaller
	 * clears both fields afterwards.
	 */
	Method mOnCompletedCallback;
	Object mOnCompletedCallbackObject;

	private boolean defaultAndroidIcon;
	
	private static LauncherApplication mApplication;

	/**
	 * Both statics are set only by InitAppInfoClass and are shared by every instance.
	 */
	static Method GetPackageSizeMethod;
	static PackageManager PackageManagerObject;
	ResolveInfo mSavedResoveeInfo = null;
	int mPid = 0;
	
	/**
	 * Number of size queries sent but not yet answered; raised before each invoke, lowered in
	 * setPackageStats or when the invoke throws.
	 */
	static volatile Integer pendingStats = 0;

	// put the widget providers in a cache to verify widget apps quickly
	static String[] mWidgetPackageNames = null;
	static String[] mBootPackageNames = null;
	public static String APK_FILE_EXT = ".apk";
	public static String ARCHIVED_PROTECTED_APP_FILE_EXT = ".apz";

	// builds internal list "mWidgetPackageNames" containing the name of all
	// packages which contain widgets
	static void InitAppInfoClass(PackageManager pm, LauncherApplication app) {

		// Cached for the filling methods and for the icon cache used in getAppInfo.
		PackageManagerObject = pm;
		mApplication = app;

		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		List<ResolveInfo> broadcastReceivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
		// With no receivers the array stays null, and isWidgetPackage then returns false for any
		// name.
		int count = (broadcastReceivers == null) ? 0 : broadcastReceivers.size();
		if (count > 0)
		{
			mWidgetPackageNames = new String[count];
		}
		for (int i = 0; i < count; ++i) {
			ResolveInfo ri = broadcastReceivers.get(i);
			// A package with several widget receivers appears several times; the linear lookup
			// tolerates duplicates.
			mWidgetPackageNames[i] = ri.activityInfo.packageName;
		}

		// Build a list of which packages have receivers banging on startup...
		intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
		broadcastReceivers = pm.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
		count = (broadcastReceivers == null) ? 0 : broadcastReceivers.size();
		if (count > 0) {
			mBootPackageNames = new String[count];
		}
		for (int i = 0; i < count; ++i) {
			ResolveInfo ri = broadcastReceivers.get(i);
			mBootPackageNames[i] = ri.activityInfo.packageName;
		}

		// The size query method is found by reflection; if the lookup fails GetPackageSizeMethod
		// stays null and the constructors and refreshAppStoreType leave the object empty.
		try {
			Class pmtype = pm.getClass();
			Method gs = pmtype.getMethod("getPackageSizeInfo", String.class, Class.forName("android.content.pm.IPackageStatsObserver"));
			gs.setAccessible(true);
			GetPackageSizeMethod = gs;
		} catch (Exception e) {
		}
	}

	public AppInfo() {

	}

	/**
	 * Saves the ResolveInfo so details can be loaded later through getAppInfoDetails; only running
	 * apps are filled at once.
	 */
	public AppInfo(ResolveInfo resInfo, boolean running) {
		if ((GetPackageSizeMethod != null) && (PackageManagerObject != null)) {
			mSavedResoveeInfo = resInfo;
			this.packageName = resInfo.activityInfo.packageName;
			try {
				isRunningApp = running;
				isSystemApp = ((resInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
				if (isRunningApp) {
					getAppInfo();
				}

			} catch (Exception e) {
			}
		}

	}

	public AppInfo(String pnm) {
		createFromPackageName(pnm);
	}

	/**
	 * The callback is registered before filling so it is already in place when the asynchronous
	 * size answer calls notifyCaller.
	 */
	public AppInfo(String pnm, Object callbackObject, Method cbMethod) {
		registerCallback(callbackObject, cbMethod);
		createFromPackageName(pnm);
	}

	void createFromPackageName(String pnm) {
		if ((GetPackageSizeMethod != null) && (PackageManagerObject != null)) {
			PackageManager pm = PackageManagerObject;
			this.packageName = pnm;

			try {
				PackageInfo pi = PackageManagerObject.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

				isSystemApp = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
				if (isSystemApp) // if it's a system app, go away so we never see it.
				{
					// A system app keeps only its package name and flag, and no size query is
					// sent, so a registered callback is never called.
					return;
				}
				this.appVersionName = pi.versionName;
				this.appName = pi.applicationInfo.loadLabel(pm).toString().trim();
				mApp2SDRiskFlag = isWidgetPackage(this.packageName);
				if (!mApp2SDRiskFlag) {
					mApp2SDRiskFlag = isSelfBootPackage(this.packageName);
				}
				this.appIcon = pi.applicationInfo.loadIcon(pm);
				
				setPath(pi.applicationInfo.sourceDir);
				// The modification time of the APK file at sourceDir becomes the date used for
				// date sorting.
				File file = new File(pi.applicationInfo.sourceDir);
				setAppLastModified(file.lastModified());

				// SD card placement wins; otherwise isOnPhone separates apps that could move from
				// those that stay on internal storage.
				boolean isInstalledOnSd = isOnSDCard(pi.applicationInfo);
				boolean isInstalledOnPhone = isOnPhone(pi);
				if (isInstalledOnSd) {
					this.setAppStoreType(STORE_ON_SD_CARD);
				} else if(isInstalledOnPhone){
					this.setAppStoreType(STORE_ON_PHONE);
				}else{
					this.setAppStoreType(STORE_ON_PHONE_ONLY);
				}

				// The counter is raised before the invoke so hadFinishedStats cannot report done
				// between sending and answering.
				StatsObserver aUsageStats = new StatsObserver(this);
				try {
					synchronized (AppInfo.class) {
						pendingStats++;
					}
					GetPackageSizeMethod.invoke(pm, this.packageName, aUsageStats);
				} catch (Exception e) {
					// No answer comes for a query that failed, so its count is taken back here.
					synchronized (AppInfo.class) {
						pendingStats--;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	static boolean isWidgetPackage(String pn) {
		boolean retval = false;
		if ((pn != null) && (mWidgetPackageNames != null)) {
			for (int i = 0; i < mWidgetPackageNames.length; ++i) {
				if (pn.equals(mWidgetPackageNames[i])) {
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

	static boolean isSelfBootPackage(String pn) {
		boolean retval = false;
		if ((pn != null) && (mBootPackageNames != null)) {
			for (int i = 0; i < mBootPackageNames.length; ++i) {
				if (pn.equals(mBootPackageNames[i])) {
					retval = true;
					break;
				}
			}
		}
		return retval;
	}

	public boolean isMoveRisk() {
		return mApp2SDRiskFlag;
	}

	/**
	 * Fills the object from the saved ResolveInfo, taking title and icon from the launcher icon
	 * cache, then starts a size query.
	 */
	void getAppInfo() {

		ResolveInfo resInfo = mSavedResoveeInfo;

		try {
			if (resInfo != null) {
				ComponentName compName = new ComponentName(resInfo.activityInfo.applicationInfo.packageName, resInfo.activityInfo.name);
				this.appName =  (String)mApplication.getIconCache().getTitle(compName,resInfo);
				PackageInfo pi = PackageManagerObject.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

				// Falls back to the package label when the icon cache has no title for the
				// component.
				if (this.appName == null) {
					this.appName = pi.applicationInfo.loadLabel(this.PackageManagerObject).toString().trim();
				}
				mApp2SDRiskFlag = isWidgetPackage(this.packageName);
				if (!mApp2SDRiskFlag) {
					mApp2SDRiskFlag = isSelfBootPackage(this.packageName);
				}
				this.appVersionName = pi.versionName;

				this.appIcon = new BitmapDrawable(mApplication.getIconCache().getIcon(compName,resInfo));

				
				
				setPath(resInfo.activityInfo.applicationInfo.sourceDir);
				File file = new File(resInfo.activityInfo.applicationInfo.sourceDir);
				setAppLastModified(file.lastModified());

				boolean isInstalledOnSd = isOnSDCard(resInfo.activityInfo.applicationInfo);
				boolean isInstalledOnPhone = isOnPhone(pi);
				if (isInstalledOnSd) {
					this.setAppStoreType(STORE_ON_SD_CARD);
				} else if(isInstalledOnPhone){
					this.setAppStoreType(STORE_ON_PHONE);
				}else{
					this.setAppStoreType(STORE_ON_PHONE_ONLY);
				}

				StatsObserver aUsageStats = new StatsObserver(this);
				try {
					synchronized (AppInfo.class) {
						pendingStats++;
					}
					GetPackageSizeMethod.invoke(PackageManagerObject, this.packageName, aUsageStats);
				} catch (Exception e) {
					synchronized (AppInfo.class) {
						pendingStats--;
					}
				}
				// Cleared only after the whole fill succeeds, so later calls return at once while
				// a failed fill can be retried.
				mSavedResoveeInfo = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * With skipSysApp true, system apps are left unfilled; otherwise getAppInfo runs.
	 */
	public void getAppInfoDetails(boolean skipSysApp) {

		if (!skipSysApp || !isSystemApp) {
			getAppInfo();
		}

	}
	
	/**
	 * True only when package name, version code and version name all match.
	 */
	public boolean matches(AppInfo appInfo){
		return appInfo != null && getPackageName().equals(appInfo.getPackageName())
				&& getAppVersion() == appInfo.getAppVersion()
				&& getAppVersionName().equals(appInfo.getAppVersionName());
	}
	
	/**
	 * For package "com.example.app", version 5 and name "1.2" this gives
	 * "com.example.app-5-1.2.apk".
	 */
	public String generateUniqueApkFileName(){
		return getPackageName() + "-" + getAppVersion() + "-" + getAppVersionName() + APK_FILE_EXT;
	}
	
	public String generateUniqueApzFileName(){
		return getPackageName() + "-" + getAppVersion() + "-" + getAppVersionName() + ARCHIVED_PROTECTED_APP_FILE_EXT;
	}

	/**
	 * For label "Notes" and version name "2.1" the result is "Notes 2.1"; with no version name
	 * only the label is returned.
	 */
	public String getAppNameWithVersion() {
		String name = this.appName;

		if (this.appVersionName != null) {
			name = name + " " + this.appVersionName;
		}
		return name;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public boolean isRunningApp() {
		return this.isRunningApp;
	}

	public int getAppStoreType() {
		return appStoreType;
	}

	public void setAppStoreType(int appStoreType) {
		this.appStoreType = appStoreType;
	}

	/**
	 * Re-reads the storage placement, for example after the app was moved, and requests fresh
	 * sizes.
	 */
	public void refreshAppStoreType() {
		if ((GetPackageSizeMethod != null) && (PackageManagerObject != null)) {
			try {
				PackageInfo pi = PackageManagerObject.getPackageInfo(packageName, 0);

				boolean isInstalledOnSd = isOnSDCard(pi.applicationInfo);
				boolean isInstalledOnPhone = isOnPhone(pi);
				
				if (isInstalledOnSd) {
					this.setAppStoreType(STORE_ON_SD_CARD);
				} else if (isInstalledOnPhone) {
					this.setAppStoreType(STORE_ON_PHONE);
				} else {
					this.setAppStoreType(STORE_ON_PHONE_ONLY);
				}

				StatsObserver aUsageStats = new StatsObserver(this);
				try {
					synchronized (AppInfo.class) {
						pendingStats++;
					}
					GetPackageSizeMethod.invoke(PackageManagerObject, this.packageName, aUsageStats);
				} catch (Exception e) {
					synchronized (AppInfo.class) {
						pendingStats--;
					}
				}
				
			} catch (Exception e) {
			}
		}
	}


	public String getPackageName() {
		return packageName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return this.appName;
	}

	public void setAppVersionName(String appVersionName) {
		// The name passes through filterAbnormalVersionName, so for one package only the numeric
		// part is stored.
		this.appVersionName = filterAbnormalVersionName(packageName, appVersionName);
	}

	public String getAppVersionName() {
		return this.appVersionName;
	}

	public void setAppIcon(Bitmap appIconBitmap) {
		this.appIconBitmap = appIconBitmap;
		this.appIcon = new BitmapDrawable(appIconBitmap);
	}

	public void setAppIcon(Drawable appIcon, int mIconWidth, int mIconHeight) {
		// The last argument is true unless the icon is marked as the default Android icon.
		this.appIconBitmap = Utilities.resizeDrawableBitmap(appIcon, mIconWidth, mIconHeight,!this.isDefaultAndroidIcon());
		this.appIcon = new BitmapDrawable(appIconBitmap);
	}

	public Drawable getAppIcon() {
		return this.appIcon;
	}

	public Bitmap getAppIconBitmap() {
		return this.appIconBitmap;
	}

	/**
	 * Keeps the raw byte count for sorting and a formatted string for display.
	 */
	public void setAppSize(long appSize) {
		this.appSize = appSize;
		this.appSizeStr = Utilities.formatSize(appSize);
	}

	public long getAppSize() {
		return this.appSize;
	}

	public String getAppSizeStr() {
		return this.appSizeStr;
	}

	public void setAppLastModified(long appLastModified) {
		this.appLastModified = appLastModified;
		this.appLastModifiedStr = Utilities.formatDate(appLastModified);
	}

	public long getAppLastModified() {
		return this.appLastModified;
	}

	public String getAppLastModifiedStr() {
		return this.appLastModifiedStr;
	}

	public void setRunning(boolean isRunning) {
		this.isRunningApp = isRunning;
	}

	public void setPid(int pid) {
		this.mPid = pid;
	}

	public int getPid() {
		return this.mPid;
	}

	private void setSelected(long msk) {
		selected |= msk;
	}

	private void clearSelected(long msk) {
		selected &= (~msk);
	}

	/**
	 * Sets or clears only the task manager bit, leaving the uninstaller bit as it was.
	 */
	public void setTaskManagerSelected(boolean isSelected) {
		if (isSelected) {
			setSelected(SELECTED_BY_TASK_MANAGER);
		} else {
			clearSelected(SELECTED_BY_TASK_MANAGER);
		}
	}

	public void setUninstallerSelected(boolean isSelected) {
		if (isSelected) {
			setSelected(SELECTED_BY_UNINSTALLER);
		} else {
			clearSelected(SELECTED_BY_UNINSTALLER);
		}
	}

	public boolean isSelectedByTaskManager() {
		return ((selected & SELECTED_BY_TASK_MANAGER) != 0);
	}

	public boolean isSelectedByUninstaller() {
		return ((selected & SELECTED_BY_UNINSTALLER) != 0);
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public void setDefaultAndroidIcon(boolean isDefault) {
		this.defaultAndroidIcon = isDefault;
	}

	public boolean isDefaultAndroidIcon() {
		return defaultAndroidIcon;
	}

	public void setRamSize(int size) {
		this.mRamSize = size;
	}

	public int getRamSize() {
		return this.mRamSize;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * For the one listed package, keeps the first run of digits and dots; for example "v2.3 beta"
	 * becomes "2.3". Other packages keep their name unchanged.
	 */
	private String filterAbnormalVersionName(String pkgName, String versionName) {
		if (pkgName.equals("com.teslacoilsw.flashlight")) {
			Pattern p = Pattern.compile("[0-9\\.]+");
			Matcher m = p.matcher(versionName);
			if (m.find()) {
				versionName = m.group(0);
			}
		}
		return versionName;
	}

	public void setAppPackageName(String appPkgName) {
		this.packageName = appPkgName;
	}

	public String getAppPackageName() {
		return this.packageName;
	}

	public void setAppIcon(Drawable draw) {
		this.appIcon = draw;
	}

	public static boolean isOnSDCard(ApplicationInfo applicationInfo) {
		return (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	public static boolean isOnPhone(PackageInfo packageInfo) {
		// forward-locked apps are never reported as movable
		if ((packageInfo.applicationInfo.flags & 0x100000) != 0) {
			return false;
		}
		// Falls back to PKG_STOREPREF_INT when the field cannot be read, which makes this method
		// return false.
		int location = getInstalledLocation(PackageInfo.class, packageInfo, "installLocation");
		// install location 0 = auto, 2 = prefer external
		if (location == PKG_STOREPREF_AUTO || location == PKG_STOREPREF_EXT) {
			// Only auto or prefer-external apps whose APK lies under the data path count as on the
			// phone.
			if (packageInfo.applicationInfo.sourceDir.startsWith(Utilities.getDataPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads an int field by name through reflection; the caught exceptions are printed and the
	 * internal-only default is returned.
	 */
	public static int getInstalledLocation(Class<PackageInfo> packageInfoClass, Object packageInfo, String fieldName) {
		int pkgLocation = PKG_STOREPREF_INT;
		try {

			Field fd = packageInfoClass.getField(fieldName);
			pkgLocation = (Integer) fd.get(packageInfo);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return pkgLocation;
	}

	/**
	 * Stores the pair only when both are non-null and reports whether it did.
	 */
	public boolean registerCallback(Object object, Method cbMethod) {
		boolean retval = false;
		if ((object != null) && (cbMethod != null)) {
			mOnCompletedCallback = cbMethod;
			mOnCompletedCallbackObject = object;
			retval = true;
		}
		return retval;
	}

	/**
	 * Exceptions from the callback are dropped; the fields are cleared either way, so the callback
	 * fires at most once.
	 */
	void notifyCaller() {
		if ((mOnCompletedCallback != null) && (mOnCompletedCallbackObject != null)) {
			try {
				mOnCompletedCallback.invoke(mOnCompletedCallbackObject, this);
			} catch (Exception e) {
			}
			mOnCompletedCallback = null;
			mOnCompletedCallbackObject = null;
		}
	}

	/**
	 * Called from StatsObserver when the size query answers; stores the three sizes, sets the
	 * total, notifies, then lowers pendingStats.
	 */
	void setPackageStats(PackageStats pStats) {
		mPackageSize = pStats;
		appDataSize = pStats.dataSize;
		appCacheSize = pStats.cacheSize;
		appCodeSize = pStats.codeSize;
		// For data 10, cache 5 and code 100 bytes the stored size is 115.
		setAppSize(getTotalSize());
		notifyCaller();
		synchronized (AppInfo.class) {
			pendingStats--;
		}
	}

	/**
	 * Sends a size query only when no answer has been stored yet.
	 */
	void startGetPackageStats() {
		if (mPackageSize == null) {
			StatsObserver aUsageStats = new StatsObserver(this);
			try {
				synchronized (AppInfo.class) {
					pendingStats++;
				}
				GetPackageSizeMethod.invoke(PackageManagerObject, this.packageName, aUsageStats);
			} catch (Exception e) {
				synchronized (AppInfo.class) {
					pendingStats--;
				}
			}
		}
	}

	public long getDataSize() {
		return appDataSize;
	}

	public long getCodeSize() {
		return appCodeSize;
	}

	public long getCacheSize() {
		return appCacheSize;
	}

	public long getTotalSize() {
		return appCacheSize + appCodeSize + appDataSize;
	}

	/**
	 * True once every size query sent by any instance has been answered or has failed to send.
	 */
	static boolean hadFinishedStats() {
		return (pendingStats <= 0);
	}

	private long appDataSize;
	private long appCodeSize;
	private long appCacheSize;

	/**
	 * Binder stub handed to the size query; its answer is passed straight to the owning AppInfo.
	 */
	class StatsObserver extends IPackageStatsObserver.Stub {
		AppInfo mInfo;

		StatsObserver(AppInfo ainfo) {
			mInfo = ainfo;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			// The succeeded flag is not checked; the stats are stored as given.
			mInfo.setPackageStats(pStats);
		}

	}

}
