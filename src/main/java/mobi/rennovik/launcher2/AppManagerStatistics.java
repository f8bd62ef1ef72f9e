/*
 * Builds a device-statistics panel inside an activity. On construction it finds its views, fills
 * in memory, internal-storage and SD-card figures with used-percentage bars, and reads a battery
 * snapshot. A cache-size total is built from an app list: user apps are added at once, and system
 * apps are added after their asynchronous stats requests finish. The total is then adjusted as
 * apps are added or removed. Tapping the clear-cache layout starts a background task that calls a
 * package-manager method through reflection in three growing rounds, waiting on a shared static
 * flag that an observer sets after each round; the shown total is then reset to zero.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds the activity's statistics views and the running cache total; every view is found in the
 * activity passed to the constructor.
 */
public class AppManagerStatistics {

    Activity mContext;

    LauncherApplication mApplication;

    MyLinearLayout mRootLayout;

    private View mStatisticsView;

    // phone memory color bar
    LinearColorBar mMemoryBar;

    // internal storage color bar
    LinearColorBar mInternalStorageBar;

    // sd card color bar
    LinearColorBar mSDCardBar;

    // cache memory size text
    TextView mCacheSizeTextView;

    // battery life text
    TextView mBatteryLifeTextView;

    // clear cache layout
    LinearLayout mClearCacheLayout;

    // total memory text view under phone memory
    TextView mTotalMemoryTextView;

    // used memory text view under phone memory
    TextView mUsedMemoryTextView;

    // free memory text view under phone memory
    TextView mFreeMemoryTextView;

    // total text view under internal storage
    TextView mTotalInternalTextView;

    // used text view under internal storage
    TextView mUsedInternalTextView;

    // free text view under internal storage
    TextView mFreeInternalTextView;

    // total sdcard text view under sdcard storage
    TextView mTotalExternalSDCardTextView;

    // used sdcard text view under sdcard storage
    TextView mUsedExternalSDCardTextView;

    // free sdcard text view under sdcard storage
    TextView mFreeExternalSDCardTextView;

    // battery temperature
    TextView mBatteryTempTextView;

    // battery health status
    TextView mBatteryHealthTextView;

    // battery voltage
    TextView mBatteryVoltageTextView;

    // battery charge status
    TextView mBatteryChargeStatusTextView;

    // battery charge status image
    ImageView mBatteryStatusImage;

    /**
     * All views are looked up in the activity rather than in statisticsView, so every id must
     * exist in the activity's layout or the setText and setRatios calls below throw
     * NullPointerException. Storage and memory are read only once, here.
     */
    public AppManagerStatistics(Activity context, View statisticsView) {
        mContext = context;
        mStatisticsView = statisticsView;
        // The cast requires the application object to be a LauncherApplication, or a
        // ClassCastException is thrown.
        mApplication = (LauncherApplication) context.getApplicationContext();
        mRootLayout = (MyLinearLayout) context
                .findViewById(R.id.app_manager_root_layout);
        // Giving the root layout a click listener makes it clickable, so taps on its empty area
        // are consumed instead of reaching views behind it.
        mRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing.
            }
        });
        mMemoryBar = (LinearColorBar) context
                .findViewById(R.id.app_manager_phone_status_memory_bar);
        mInternalStorageBar = (LinearColorBar) context
                .findViewById(R.id.app_manager_phone_status_internal_storage_bar);
        mSDCardBar = (LinearColorBar) context
                .findViewById(R.id.app_manager_phone_status_sd_card_bar);
        mCacheSizeTextView = (TextView) context
                .findViewById(R.id.cache_size_text);
        mBatteryLifeTextView = (TextView) context
                .findViewById(R.id.battery_life_text);
        mClearCacheLayout = (LinearLayout) context
                .findViewById(R.id.clear_cache_layout);
        mTotalMemoryTextView = (TextView) context
                .findViewById(R.id.app_manager_status_text_all_memory);
        mUsedMemoryTextView = (TextView) context
                .findViewById(R.id.app_manager_status_text_used_memory);
        mFreeMemoryTextView = (TextView) context
                .findViewById(R.id.app_manager_status_text_free_memory);
        mTotalInternalTextView = (TextView) context
                .findViewById(R.id.app_manager_status_text_all_internal_storage);
        mUsedInternalTextView = (TextView) context
                .findViewById(R.id.app_manager_status_text_used_internal_storage);
        mFreeInternalTextView = (TextView) context
                .findViewById(R.id.app_manager_status_text_free_internal_storage);
        mTotalExternalSDCardTextView = (TextView) context
                .findViewById(R.id.app_manager_text_all_external_sdcard_storage);
        mUsedExternalSDCardTextView = (TextView) context
                .findViewById(R.id.app_manager_text_used_external_sdcard_storage);
        mFreeExternalSDCardTextView = (TextView) context
                .findViewById(R.id.app_manager_text_free_external_sdcard_storage);
        mBatteryTempTextView = (TextView) context
                .findViewById(R.id.app_manager_battery_temp_text);
        mBatteryHealthTextView = (TextView) context
                .findViewById(R.id.app_manager_battery_health_status_text);
        mBatteryVoltageTextView = (TextView) context
                .findViewById(R.id.app_manager_battery_voltage_text);
        mBatteryChargeStatusTextView = (TextView) context
                .findViewById(R.id.app_manager_battery_charge_status_text);
        mBatteryStatusImage = (ImageView)context
                .findViewById(R.id.app_manager_battery_status_image);

        // The cache size stays blank until onAppListReady has summed the totals.
        mCacheSizeTextView.setText("");

        // get internal storage size
        long freeInterStorage = Utilities.getAvailPhoneStorageSize(mContext);
        long totalInterStorage = Utilities.getTotalPhoneStorageSize(mContext);
        // Used space is not read directly but derived as total minus free.
        long usedInterStorage = totalInterStorage - freeInterStorage;


        setTotalInternalStorage(totalInterStorage);
        setFreeInternalStorage(freeInterStorage);
        setUsedInternalStorage(usedInterStorage);

        // set the original rainbow internal storage bar
        int percentInterStorage = (int) ((double) freeInterStorage * 100 / totalInterStorage);
        // The bar takes the used percentage: free is turned into a truncated whole percent and
        // subtracted from 100. For 30 GB free of 120 GB, percent is 25 and the ratio is 75.
        // Because the division is done in double, a zero total does not throw an
        // ArithmeticException.
        mInternalStorageBar.setRatios(100 - percentInterStorage);

        // get sd card size
        long freeSDStorage = Utilities.getAvailSDCardStorageSize(mContext);
        long totalSDStorage = Utilities.getTotalSDCardStorageSize(mContext);
        long usedSDStorage = totalSDStorage - freeSDStorage;


        setTotalExternalSDCardStorage(totalSDStorage);
        setFreeExternalSDCardStorage(freeSDStorage);
        setUsedExternalSDCardStorage(usedSDStorage);

        // set the original rainbow sd card storage bar
        int percentSdCardStorage = (int) ((double) freeSDStorage * 100 / totalSDStorage);
        // Same derivation as the internal bar: 8 GB free of 32 GB gives 25 free, so the ratio is
        // 75.
        mSDCardBar.setRatios(100 - percentSdCardStorage);

        // get memory size
        long totalMemory = Utilities.getTotalMemory();

        setTotalMemory(totalMemory);

        long freeMemory = Utilities.getAvailableMemory(mContext);

        setFreeMemory(freeMemory);

        // Used memory comes from two separate readings, total and available, rather than from a
        // single query.
        setUsedMemory(totalMemory - freeMemory);

        // set the original rainbow memory bar
        int percentMemory = (int) ((double) freeMemory * 100 / totalMemory);
        mMemoryBar.setRatios(100 - percentMemory);

        // clear all system cache layout
        mClearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing runs in an AsyncTask because deleteCache blocks while it polls for each
                // observer callback.
                ClearAllCacheInAsyncTask();
            }
        });
        
        setBatteryStatus();
    }
    
	/**
	 * Converts millivolts to volts by float division, so 3850 becomes "3.85V" and the
	 * missing-extra default of -1 becomes "-0.001V".
	 */
	private String getVoltageString(int voltage) {
		// voltage is reported in millivolts
		float value = voltage / 1000f;
		return String.valueOf(value) + "V";
	}

	/**
	 * Maps BatteryManager health codes to localized strings; any other code, including the -1
	 * default used when the extra is absent, yields an empty string.
	 */
	private String getHealthString(int health) {
		String healthValue = "";
		switch (health) {
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			healthValue = mContext.getString(R.string.battery_unknown);
			break;
		case BatteryManager.BATTERY_HEALTH_GOOD:
			healthValue = mContext.getString(R.string.battery_good);
			break;

		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			healthValue = mContext.getString(R.string.battery_overheat);
			break;

		case BatteryManager.BATTERY_HEALTH_DEAD:
			healthValue = mContext.getString(R.string.battery_dead);
			break;

		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			healthValue = mContext.getString(R.string.battery_over_voltage);
			break;

		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			healthValue = mContext.getString(R.string.battery_unspecified_failure);
			break;
		}
		
		return healthValue;
	}

	/**
	 * Integer division truncates toward zero, so 253 gives "25" followed by the degree Celsius
	 * sign, and -1 gives "0".
	 */
	private String getTempString(int temp) {
		// temperature is reported in tenths of a degree
		int value = temp / 10;
		return String.valueOf(value) + "\u2103";
	}
	

    /**
     * Passing a null receiver registers nothing and only returns the last sticky
     * ACTION_BATTERY_CHANGED intent, so this is a one-time snapshot; call it again to refresh.
     * Every extra missing from the intent defaults to -1. The charging state is set separately by
     * setBatteryChargerPluged.
     */
    void setBatteryStatus(){
    	Intent batteryStatus = mContext.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	
    	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	
    	int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
    	
    	int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    	
    	int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    	
    	// The raw EXTRA_LEVEL value is shown with a percent sign; EXTRA_SCALE is not read.
    	mBatteryLifeTextView.setText("|" + level + "%");
    	mBatteryTempTextView.setText(getTempString(temp));
    	mBatteryHealthTextView.setText(getHealthString(health));
    	mBatteryVoltageTextView.setText(getVoltageString(voltage));
    }

    /**
     * Free and used values in all three sections share one opaque colour each (0xff82bb35 for
     * free, 0xff7d7d7d for used) and a ":" prefix. Totals use a "|" prefix and keep the default
     * colour.
     */
    void setFreeMemory(long freeMem) {
        mFreeMemoryTextView.setText(":" + Utilities.formatSize(freeMem));
        mFreeMemoryTextView.setTextColor(0xff82bb35);
    }

    void setUsedMemory(long usedMem) {
        mUsedMemoryTextView.setText(":" + Utilities.formatSize(usedMem));
        mUsedMemoryTextView.setTextColor(0xff7d7d7d);
    }

    void setTotalMemory(long totalMem) {
        mTotalMemoryTextView.setText("|" + Utilities.formatSize(totalMem));
    }

    void setFreeInternalStorage(long freeInterStorage) {
        mFreeInternalTextView.setTextColor(0xff82bb35);
        mFreeInternalTextView.setText(":"
                + Utilities.formatSize(freeInterStorage));
    }

    void setUsedInternalStorage(long usedInterStorage) {
        mUsedInternalTextView.setTextColor(0xff7d7d7d);
        mUsedInternalTextView.setText(":"
                + Utilities.formatSize(usedInterStorage));
    }

    void setTotalInternalStorage(long totalInterStorage) {
        mTotalInternalTextView.setText("|"
                + Utilities.formatSize(totalInterStorage));
    }

    void setFreeExternalSDCardStorage(long freeSDStorage) {
        mFreeExternalSDCardTextView.setTextColor(0xff82bb35);
        mFreeExternalSDCardTextView.setText(":"
                + Utilities.formatSize(freeSDStorage));
    }

    void setUsedExternalSDCardStorage(long usedSDStorage) {
        mUsedExternalSDCardTextView.setTextColor(0xff7d7d7d);
        mUsedExternalSDCardTextView.setText(":"
                + Utilities.formatSize(usedSDStorage));
    }

    void setTotalExternalSDCardStorage(long totalSdCardSize) {
        mTotalExternalSDCardTextView.setText("|"
                + Utilities.formatSize(totalSdCardSize));
    }

    void setFreeInternalSDCardStorage(long freeSDStorage) {

    }

    void setUsedInternalSDCardStorage(long usedSDStorage) {

    }

    void setTotalInternalSDCardStorage(long totalSdCardSize) {

    }
    
    

    /**
     * Any nonzero statusPlug counts as plugged in. Zero shows the full-battery icon and
     * "NotCharging". Both labels are fixed text, not string resources.
     */
    public void setBatteryChargerPluged(int statusPlug){
    	if(statusPlug != 0){
    		mBatteryStatusImage.setImageResource(R.drawable.app_manager_status_battery_status_pluged);
    		mBatteryChargeStatusTextView.setText("Charging");
    	}else{
    		mBatteryStatusImage.setImageResource(R.drawable.app_manager_status_icon_battery_status_full);
    		mBatteryChargeStatusTextView.setText("NotCharging");
    	}
    }

    /*
     * ---------------------get cache size----------------------------
     */
    private long totalCache;
    /**
     * totalCache above is the running sum shared by onAppListReady, onAppAdded, onAppRemoved and
     * the clear task; only the clear task resets it to zero.
     */
    private List<AppInfo> mAppList;

    /**
     * Shows the total once all system app stats have arrived, without blocking the UI thread
     * meanwhile. User app cache sizes are added straight away. System apps first start an
     * asynchronous stats request, and their sizes are added only after AppInfo reports every
     * request finished. Each call adds to the running total rather than resetting it.
     */
    public void onAppListReady(final List<AppInfo> applist) {
    	/* get system app data size */
        mAppList = applist;
        // First pass: user apps' sizes are added now. System apps only start their stats request
        // here, so their sizes are not read yet.
        for (int i = applist.size() - 1; i >= 0; i--) {
            AppInfo appInfo = applist.get(i);
            if (appInfo.isSystemApp()) {
                appInfo.startGetPackageStats();
            }else{
            	totalCache += appInfo.getCacheSize();
            }
        }
        
        // The second pass waits until the stats are finished: until then it is tried again a
        // millisecond later, so the UI thread is not blocked.
        new Runnable() {
            public void run() {
                // run() is first called directly on the caller's thread. While stats are pending,
                // it reposts itself through the text view's handler every 1 ms, so later attempts
                // run on the UI thread. The flag comes from AppInfo as a whole, not from one app.
                if (!AppInfo.hadFinishedStats()) {
                    mCacheSizeTextView.postDelayed(this, 1);
                    return;
                }
                // System apps are added only in this loop and user apps only in the first, so
                // within one call each app is counted once.
                for (int i = applist.size() - 1; i >= 0; i--) {
                    AppInfo appInfo = applist.get(i);
                    if (appInfo.isSystemApp()) {
                        totalCache += appInfo.getCacheSize();
                    }
                }

                setCacheSizeText(totalCache);
            }
        }.run();
    }

    void setCacheSizeText(long totalCache) {
        mCacheSizeTextView.setText(Utilities.formatSize(totalCache));
    }

    /**
     * These adjust the total but do not refresh the text; the new value appears at the next
     * setCacheSizeText call.
     */
    public void onAppAdded(AppInfo appInfo) {
        totalCache += appInfo.getCacheSize();
    }

    public void onAppRemoved(AppInfo appInfo) {
        totalCache -= appInfo.getCacheSize();
    }

    /*
     * ---------------------clear cache----------------------------------
     */

    private Method mGetPackageSize = null;
    static volatile boolean clearCacheResult = false;
    static boolean getPackageSizeResult = false;
    static PackageStats getPackageSize = null;

    /**
     * Calls PackageManager.freeStorageAndNotify, found by reflection, three times, asking for
     * Integer.MAX_VALUE bytes (2147483647), then 20 and 200 times that. The long cast before
     * multiplying keeps the products, 42949672940 and 429496729400, from overflowing int. Returns
     * true only if all three rounds finish with no exception reaching the outer catch, such as a
     * missing method or an interrupted sleep. A null context returns false at once.
     */
    static boolean deleteCache(Context context) {
        boolean result = false;
        if (context != null) {
            try {

                Class<?> pm = Class.forName("android.content.pm.PackageManager");

                Method freeStorageMethod = pm.getDeclaredMethod(
                        "freeStorageAndNotify", long.class, Class
                                .forName("android.content.pm.IPackageDataObserver"));
                freeStorageMethod.setAccessible(true);
                // The flag is reset before each call and set by ClearCacheObserver when removal
                // completes. If invoke throws, the flag is set here so the wait that follows ends
                // at once.
                clearCacheResult = false;
                ClearCacheObserver clearCacheObserver = new ClearCacheObserver();
                try {
                    freeStorageMethod.invoke(context.getPackageManager(),
                            (long) Integer.MAX_VALUE, clearCacheObserver);
                } catch (Exception e) {
                    clearCacheResult = true;
                }

                // Blocks the calling thread, polling every 10 ms. The flag is volatile, so the
                // observer's write from another thread becomes visible here.
                while (!clearCacheResult)
                    Thread.sleep(10);

                clearCacheResult = false;
                try {
                    // Second round: same reset, invoke and wait, with the larger request.
                    freeStorageMethod.invoke(context.getPackageManager(),
                            Integer.MAX_VALUE * (long) 20, clearCacheObserver);
                } catch (Exception e) {
                    clearCacheResult = true;
                }

                while (!clearCacheResult)
                    Thread.sleep(10);

                clearCacheResult = false;
                try {
                    // Third and largest round, handled the same way.
                    freeStorageMethod.invoke(context.getPackageManager(),
                            Integer.MAX_VALUE * (long) 200, clearCacheObserver);
                } catch (Exception e) {
                    clearCacheResult = true;
                }

                while (!clearCacheResult)
                    Thread.sleep(10);

                result = true;

            } catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * AsyncTask.execute must be called from the UI thread; the click listener in the constructor
     * does so.
     */
    public void ClearAllCacheInAsyncTask() {
        new ClearAllCacheAsyncTask().execute();
    }

    /**
     * clear cache in asynchronous task.
     * 
     */
    class ClearAllCacheAsyncTask extends AsyncTask<Void, Void, Long> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(mContext,
                    mContext.getString(R.string.wait_title),
                    mContext.getString(R.string.wait_msg));
        }

        @Override
        protected Long doInBackground(Void... params) {
            // The boolean from deleteCache is not used; the task returns 0 in every case.
            deleteCache(mContext);
            return 0L;
        }

        @Override
        protected void onPostExecute(Long result) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // The total is set to zero rather than measured again, whatever deleteCache
                // returned. Any exception in this block is swallowed, leaving the old text.
                totalCache = 0;
                setCacheSizeText(totalCache);
                return;
            } catch (Exception e) {
                return;
            }
        }

    }

    /**
     * Only raises the shared flag. packageName and succeeded are ignored, so a failed removal also
     * ends the wait.
     */
    static class ClearCacheObserver extends
            IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(final String packageName,
                final boolean succeeded) {
            clearCacheResult = true;
        }
    }

    /**
     * Records the last reported stats and sets getPackageSizeResult; both fields are static and
     * are overwritten by each callback regardless of succeeded.
     */
    static class PackageStatsObserver extends
            IPackageStatsObserver.Stub {
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            getPackageSizeResult = true;
            getPackageSize = pStats;
        }
    }
    
    /*
     * ---------------------SDCard related----------------------------------
     */

    void checkSDCard() {
    }
}
