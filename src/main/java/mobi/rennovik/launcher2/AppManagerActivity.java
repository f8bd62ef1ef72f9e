/*
 * Hosts four pages in a horizontal paged layout: task manager, uninstaller, app-to-SD and
 * statistics, each driven by a worker object given its page view. On create, a first background
 * task lists launchable apps and marks the running ones. Its completion starts a second task that
 * loads app details and then hands the list to the other three pages. Package add and remove
 * broadcasts and battery broadcasts become Handler messages, so the pages and the shared mAppList
 * are updated on the main thread.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends Activity {
	ImageView mTitleLeftImage;
	ImageView mTitleRightImage;

	private HorizontalPagedLayout mAppManagerPagedLayout;
	private PackageManager packageManager;
	ActivityManager activityManager;

	private static final String TAG = "AppManagerActivity";

	/**
	 * Message ids are consecutive offsets from one base value, and the Handler switches on them.
	 */
	private static final int START_MSG_ID = 0x00100000;
	private static final int PACKAGE_ADDED_MSG_ID = START_MSG_ID + 1;
	private static final int PACKAGE_REMOVED_MSG_ID = START_MSG_ID + 2;
	private static final int BATTERY_LEVEL_CHANGED_MSG_ID = START_MSG_ID + 3;
	private static final int APP_MANAGER_UNINSTALLER_MSG = START_MSG_ID + 4;
	
	TaskManagerWorker mTaskManager;
	Uninstaller mUninstaller;
	App2SD mApp2SD;
	AppManagerStatistics mStatistics;
	private LauncherApplication mApplication;
	
	List<AppInfo> mAppList;
	AppManagerIndicator mTitleIndicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_manager);

		packageManager = getPackageManager();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mApplication = (LauncherApplication)this.getApplicationContext();
        // Runs before either listing task or any package broadcast creates an AppInfo.
        AppInfo.InitAppInfoClass(getPackageManager(), mApplication);
		
		mTitleLeftImage = (ImageView) findViewById(R.id.image_appmanager_top_left);
		mTitleRightImage = (ImageView) findViewById(R.id.image_appmanager_top_right);
		
		// Both arrows rest dimmed at 30 out of 255 and are raised to 255 only while a scroll heads
		// their way.
		mTitleRightImage.setAlpha(30);
		mTitleLeftImage.setAlpha(30);
		
		mAppManagerPagedLayout = (HorizontalPagedLayout) findViewById(R.id.app_manager_horizontal_paged_layout);
		
		mAppManagerPagedLayout.setOnPageMovingStateChangedListener(new HorizontalPagedLayout.OnPageMovingStateChangedListener()
		{
			@Override
			public void onPageBeginMoving(int direction) {
			}

			@Override
			public void onPageEndMoving() {
        		mTitleRightImage.setAlpha(30);
        		mTitleLeftImage.setAlpha(30);
			}

			@Override
			public void onPageBeginScrolling(float progress) {
        		// Positive progress lights the right arrow and negative progress lights the left
        		// one; zero changes neither.
        		if (progress > 0.0f)
        		{
        			mTitleRightImage.setAlpha(255);
        		}
        		else if (progress < 0.0f)
        		{
        			mTitleLeftImage.setAlpha(255);
        		}
			}
		});
		
		// The inflate order fixes the child indexes 0 to 3 used for the workers below and for the
		// indicator's page titles.
		View.inflate(this, R.layout.task_manager, mAppManagerPagedLayout);
		View.inflate(this, R.layout.uninstaller, mAppManagerPagedLayout);
		View.inflate(this, R.layout.app2sd, mAppManagerPagedLayout);
		View.inflate(this, R.layout.app_manager_statistics, mAppManagerPagedLayout);
		
		mTitleIndicator = (AppManagerIndicator) findViewById(R.id.tips_linearlayout);
		
		mAppManagerPagedLayout.setPageIndicator(mTitleIndicator);
		
		mTaskManager = new TaskManagerWorker(this, mAppManagerPagedLayout.getChildAt(0));
		mUninstaller = new Uninstaller(this, mAppManagerPagedLayout.getChildAt(1));
		mApp2SD = new App2SD(this, mAppManagerPagedLayout.getChildAt(2));
		mStatistics = new AppManagerStatistics(this, mAppManagerPagedLayout.getChildAt(3));
		
		// Started only after the workers exist, because the first task reads mTaskManager.
		listInstalledAppsInAsyncTask();
		
		mAppManagerPagedLayout.getChildAt(0).setOnClickListener(mAppManagerPagedLayout);
		mAppManagerPagedLayout.getChildAt(1).setOnClickListener(mAppManagerPagedLayout);
		mAppManagerPagedLayout.getChildAt(2).setOnClickListener(mAppManagerPagedLayout);
		mAppManagerPagedLayout.getChildAt(3).setOnClickListener(mAppManagerPagedLayout);
		
		
		// The data scheme is needed because package broadcasts carry a package: URI, and without
		// it they would not match this filter.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");

		this.registerReceiver(mReceiver, filter);
		
		IntentFilter filterBatteryLevelChange = new IntentFilter();
		filterBatteryLevelChange.addAction(Intent.ACTION_BATTERY_CHANGED);
		
		// The same receiver is registered twice with different filters; the single
		// unregisterReceiver in onDestroy removes both registrations.
		this.registerReceiver(mReceiver, filterBatteryLevelChange);
	}
    
	/**
	 * Packs the action id and index into arg1 and arg2 and posts the message. handleMessage routes
	 * it to mUninstaller.messageHandler on the main thread.
	 */
	public void uninstallerSendMessage(int actionId, int index, Object obj)
	{
        Message msg = mHandler.obtainMessage();
    	msg.what = APP_MANAGER_UNINSTALLER_MSG;
    	msg.arg1 = actionId;
    	msg.arg2 = index;
    	msg.obj = obj;
    	mHandler.sendMessage(msg);
	} 
    
    /**
     * Created while the activity is constructed, so it runs messages on the main thread's looper.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case PACKAGE_ADDED_MSG_ID: {
            		AppInfo addedApp = (AppInfo) msg.obj;
            		// System apps are kept off the uninstaller and app-to-SD pages, but they are
            		// still counted in statistics.
            		if (!addedApp.isSystemApp())
            		{
                		mUninstaller.onAppAdded(addedApp);
                		mApp2SD.onAppAdded(addedApp);
            		}
            		mStatistics.onAppAdded(addedApp);
            		break;
            	}
            	case PACKAGE_REMOVED_MSG_ID: {
            		String packageName = (String) msg.obj;
            		
            		AppInfo appInfo = null;

            		// Only the first entry with this package name is removed. Before the first
            		// listing task has finished there is no list to remove it from.
            		for (int i = 0; mAppList != null && i < mAppList.size(); i++) {
            			if (mAppList.get(i).getPackageName().equals(packageName)) {
            				appInfo = mAppList.get(i);
            				mAppList.remove(i);
            				break;
            			}
            		}
            		if (appInfo != null)
            		{
                		mUninstaller.onAppRemoved(appInfo);
                		mApp2SD.onAppRemoved(appInfo);
                		mStatistics.onAppRemoved(appInfo);
            		}
            		break;
            	}
            	case BATTERY_LEVEL_CHANGED_MSG_ID: {
            		mStatistics.setBatteryChargerPluged(msg.arg1);
            		break;
            	}
            	case APP_MANAGER_UNINSTALLER_MSG: 
            	{
            		mUninstaller.messageHandler(msg);
            	}
            	default:
            		break;
            }
        }
    };
    
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String className = action;
			int separator = className.lastIndexOf('.');
			if (separator >= 0) {
				className = className.substring(separator + 1);
			}
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The "plugged" extra defaults to 0 when absent; the value is passed on in arg1.
				int plugged = intent.getIntExtra("plugged", 0);
				Message msg = mHandler.obtainMessage(BATTERY_LEVEL_CHANGED_MSG_ID, plugged, 0);
				mHandler.sendMessage(msg);
			}
			else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				Uri data = intent.getData();
				// For a data URI of package:com.example.app, this gives com.example.app.
				String packageName = data.getEncodedSchemeSpecificPart();
				try {
					// Finds sendAddedMessage by reflection and hands it, with this activity, to
					// the AppInfo constructor. Any exception from the lookup or the construction
					// is swallowed, and then no added message is posted here.
					Method SendAddedMessage = AppManagerActivity.class.getDeclaredMethod("sendAddedMessage", AppInfo.class);
					SendAddedMessage.setAccessible(true);
					
					AppInfo app = new AppInfo(packageName, AppManagerActivity.this, SendAddedMessage);
				} catch (Exception e) {
				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
				Uri data = intent.getData();
				String packageName = data.getEncodedSchemeSpecificPart();
				Message msg = mHandler.obtainMessage(PACKAGE_REMOVED_MSG_ID, packageName);
				mHandler.sendMessage(msg);

			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mApp2SD.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mApp2SD.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
	
	/**
	 * Precondition: the first listing task has finished, because mAppList is null before then. The
	 * app is appended before the message is posted, so the handler sees it in the list.
	 */
	public void sendAddedMessage(AppInfo app)
	{
		mAppList.add(app);
		Message msg = mHandler.obtainMessage(PACKAGE_ADDED_MSG_ID, app);
		mHandler.sendMessage(msg);
	}

	public void listInstalledAppsInAsyncTask() {
		new ListInstalledAppsAsyncTask().execute();
	}

	public void listInstalledAppsInAsyncTask2() {
		new ListInstalledAppsAsyncTask2().execute();
	}
	
	class ListInstalledAppsAsyncTask extends
			AsyncTask<Void, Void, List<AppInfo>> {
		@Override
		protected void onPreExecute() {

		}

		/**
		 * A linear scan by package name. It keeps one entry per package when a package has several
		 * launcher activities.
		 */
		boolean isExist(List<AppInfo> appList, String packageName) {
			int N = appList.size();
			for (int i = 0; i < N; i++) {
				AppInfo app = appList.get(i);
				if (app.getPackageName().equals(packageName))
					return true;
			}
			return false;
		}

		@Override
		protected List<AppInfo> doInBackground(Void... nothing) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<AppInfo> appList = new ArrayList<AppInfo>();
			List<ResolveInfo> resolveInfoList = getPackageManager()
					.queryIntentActivities(intent, 0);
			// 注意：这里刻意比较了带分隔符的整个包名字符串，是为了防止其他包名被部分匹配
			String usedTasks = mTaskManager.getRunningTaskString(true);
			for (ResolveInfo resolveInfo : resolveInfoList) {
				if (!isExist(appList, resolveInfo.activityInfo.packageName)) {
					boolean isRunning = usedTasks.contains("|"
							+ resolveInfo.activityInfo.packageName + "|");
					AppInfo app = new AppInfo(resolveInfo, isRunning);
					appList.add(app);
					// Every app starts selected for the task manager unless its package is
					// whitelisted.
					app.setTaskManagerSelected(!mTaskManager.isWhitelistTask(app
							.getPackageName()));
					if (isRunning == true) {
						app.setPid(mTaskManager
								.getPidFromPackageName(resolveInfo.activityInfo.packageName));
					}
				}
			}
			return appList;
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			// mAppList is assigned on the UI thread. The second task is started only afterwards,
			// because it copies mAppList when it is constructed.
			mAppList = appList;
			mTaskManager.onAppListReady(appList);
			listInstalledAppsInAsyncTask2();
		}

	}

	class ListInstalledAppsAsyncTask2 extends
			AsyncTask<Void, Void, List<AppInfo>> {
		// Copied on the UI thread, where package broadcasts change mAppList while the details load.
		private final List<AppInfo> mApps = new ArrayList<AppInfo>(mAppList);

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected List<AppInfo> doInBackground(Void... nothing) {
			// Lowest priority, so loading details does not compete with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_LOWEST);

			int N = mApps.size();

			for (int i = 0; i < N; i++) {
				AppInfo app = mApps.get(i);
				app.getAppInfoDetails(true);
			}
			return mAppList;
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			// The three remaining pages receive the list only after the details have been loaded.
			mUninstaller.onAppListReady(appList);
			mApp2SD.onAppListReady(appList);
			mStatistics.onAppListReady(appList);
		}

	}

}
