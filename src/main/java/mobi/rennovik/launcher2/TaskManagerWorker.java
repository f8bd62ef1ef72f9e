/*
 * Drives a task-manager screen: the constructor looks up its views and wires click handlers, and
 * onAppListReady builds a TaskListAdapter that shows only running apps sorted by name.
 * refreshRunningApps re-marks running state and pids on a background thread, then rebuilds the
 * adapter. A selected row is one to be killed; deselected packages go into a white list stored as
 * a pipe-joined string in SharedPreferences, with a static array cache that saveWhiteList clears.
 * onAppListReady must run first, because refresh, select-all and kill are guarded by mTopAppList
 * or taskListAdapter being non-null.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.rennovik.launcher2.appdb.AppDB;

public class TaskManagerWorker {
	private ListView tasksListView;
	private Button killSelectedTasksButton;
	private ImageButton selectAllBtn;
	private ImageButton RefreshButton;
	private View mTaskManagerView;
	private Timer timer;

	/**
	 * Mirrors the select-all button; it starts true so every row counts as selected by default,
	 * and becomes false when any row is toggled off or drawn unselected.
	 */
	boolean mIsAllSelected = true;

	/**
	 * Filled by getRunningTaskString as package name to process id, and read by
	 * getPidFromPackageName.
	 */
	HashMap mPackage2Pid = null;
	protected int currentPosition;
	protected View currentView;
	AppDB mAppDB;

	static final int SELECTED_COLOR = 0xFF6E9736;
	static final int UNSELECTED_COLOR = 0xFF252525;
	/**
	 * Starts and ends with a bar so isDefaultIgnoreTask can match whole package names with
	 * contains("|" + name + "|").
	 */
	private static final String DefaultIgnoreList = "|com.android.providers.im|com.android.htcdialer|com.android.alarmclock|com.nuance.android.vsuite.vsuiteapp|com.spritemobile.backup.semc2|";
	
	ActivityManager activityManager;
	Activity mContext;
	LauncherApplication mApplication;
	TextView mTotalRunningApps;
	TextView mFreeMemory;

	TaskManagerWorker(Activity ctx, View view) {
		mContext = ctx;
		mApplication = (LauncherApplication) ctx.getApplicationContext();
		mTaskManagerView = view;
		activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		killSelectedTasksButton = (Button) mContext.findViewById(R.id.ButtonKillTask);
		tasksListView = (ListView) mContext.findViewById(R.id.ListViewTasks);
		selectAllBtn = (ImageButton) mContext.findViewById(R.id.ImageBtnSelectAll);
		RefreshButton = (ImageButton) mContext.findViewById(R.id.ButtonRefresh);
		mTotalRunningApps = (TextView) mContext.findViewById(R.id.app_manager_task_title_running_apps);
		mFreeMemory = (TextView) mContext.findViewById(R.id.app_manager_task_title_free_memory);

		// Memory text is set once here, then again after the list loads and after kills.
		mFreeMemory.setText("" + Utilities.formatSize(Utilities.getAvailableMemory(mContext)));

		// Select all button
		selectAllBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until onAppListReady has created the adapter.
				if (taskListAdapter != null) {
					mIsAllSelected = !mIsAllSelected;
					selectAllBtn.setSelected(mIsAllSelected);
					if (mIsAllSelected) {
						selectAllTask();
					} else {
						clearAllTask();
					}
					// Persists the choice: select-all removes the listed packages from the white
					// list, and clearing all adds them.
					TaskManagerWorker.saveWhiteListFromAppInfoList(mContext, taskListAdapter, mIsAllSelected);
				}
			}
		});

		// Refresh button
		RefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshRunningApps();

			}
		});

		// Kill tasks button
		killSelectedTasksButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				killSelectedProcesses();
			}
		});

		// List view item click
		tasksListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AppInfo info = (AppInfo) taskListAdapter.getItem(position);
				boolean checked = info.isSelectedByTaskManager();
				checked = !checked ? true : false;
				info.setTaskManagerSelected(checked);

				String packageName = info.getPackageName();
				ImageView taskSelectImage = (ImageView) view.findViewById(R.id.task_select_image);
				info.setTaskManagerSelected(checked);

				// Checked means the app will be killed, so it leaves the white list; unchecked
				// puts it on the white list so a refresh starts it deselected.
				if (checked) {
					// It is in white List and
					// should be removed from it.
					removeFromWhiteList(mContext, packageName);
					// Change UI
					taskSelectImage.setImageResource(R.drawable.app_manager_selected);

					// Check if all items are in checked state
					mIsAllSelected = true;
					// Recomputes select-all by scanning every row; a single unselected row leaves
					// it false.
					for (int i = 0; i < taskListAdapter.getCount(); i++) {
						AppInfo infoItem = (AppInfo) taskListAdapter.getItem(i);
						boolean selState = infoItem.isSelectedByTaskManager();
						if (!selState) {
							mIsAllSelected = false;
							break;
						}
					}

					selectAllBtn.setSelected(mIsAllSelected);

					LinearLayout selectedBar = (LinearLayout) view.findViewById(R.id.selectedBar);
					selectedBar.setVisibility(View.VISIBLE);
					TextView title = (TextView) view.findViewById(R.id.task_title);
					title.setTextColor(0xFFFFFFFF);
				} else {
					// Uncheck the "Select all"
					mIsAllSelected = false;
					selectAllBtn.setSelected(false);
					// Add it to white list
					addToWhiteList(mContext, packageName);
					// Change UI
					taskSelectImage.setImageResource(R.drawable.app_manager_unselected);

					LinearLayout selectedBar = (LinearLayout) view.findViewById(R.id.selectedBar);
					selectedBar.setVisibility(View.INVISIBLE);
					TextView title = (TextView) view.findViewById(R.id.task_title);
					title.setTextColor(0x80FFFFFF);
				}
			}
		});

		// Long Click menu
		tasksListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				currentPosition = position;
				currentView = view;
				// The dialog icon is scaled to 48dp converted to pixels.
				int size = Utilities.dip2px(mContext, 48);
				final AppInfo info = (AppInfo) taskListAdapter.getItem(position);
				Drawable d = Utilities.resizeDrawable(info.getAppIcon(), size, size);
				AlertDialog dialog = new AlertDialog.Builder(mContext).setIcon(d).setTitle(info.getAppName()).setItems(R.array.app_manager_task_killer_long_click_menu_list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the menu array; index 1, and any other index not
						// listed, falls to default and does nothing.
						switch (which) {
						case 0: { /* Kill Application */
							killTask(mContext, info.getPackageName());
							break;
						}
						case 2: { /* Switch to it */
							switchToProcess(info.getPackageName());
							break;
						}
						case 3: { /* Show application info */
							Utilities.showApplicationInfo(mContext, info.getPackageName());
							break;
						}
						default:
							break;
						}
					}
				}).create();
				dialog.show();
				// Consumed, so the press does not also toggle the row as a click.
				return true;
			}
		});
	}

	/**
	 * The first call creates the timer and schedules its cancellation after 8000 ms, which sets
	 * the field back to null so a later call starts over; a call while the timer exists goes to
	 * showAvailableMemory instead.
	 */
	public void autoUpdateAvailableMemory() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000, 1000);
			// Stop the timer after 8 seconds
			timer.schedule(new TimerTask() {
				public void run() {
					timer.cancel();
					timer = null;
				}
			}, 8000);
		} else {
			showAvailableMemory();
		}
	}

	/**
	 * Scans every launcher activity and returns the first whose package matches, or "" when the
	 * package has no launcher entry.
	 */
	public String getClassName(String packageName) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> appList = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
		String className = "";
		for (ResolveInfo ri : appList) {
			if (ri.activityInfo.packageName.equals(packageName)) {
				className = ri.activityInfo.name;
				break;
			}
		}
		return className;
	}

	public void switchToProcess(String packageName) {
		Intent intent = new Intent();
		intent.setClassName(packageName, getClassName(packageName));
		// Reorder-to-front brings an existing instance forward rather than stacking a new one; a
		// failure to resolve is caught and only printed.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only marks rows and redraws; the stored white list is saved separately by the select-all
	 * handler.
	 */
	public void selectAllTask() {
		if (taskListAdapter != null) {
			for (int i = 0; i < taskListAdapter.getCount(); i++) {
				AppInfo info = (AppInfo) taskListAdapter.getItem(i);
				info.setTaskManagerSelected(true);
			}
			taskListAdapter.notifyDataSetChanged();
		}
	}

	public void clearAllTask() {
		if (taskListAdapter != null) {
			for (int i = 0; i < taskListAdapter.getCount(); i++) {
				AppInfo info = (AppInfo) taskListAdapter.getItem(i);
				info.setTaskManagerSelected(false);
			}
			taskListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Static so the long-press menu and the bulk kill share the same restartPackage call.
	 */
	public static void killTask(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.restartPackage(packageName);
	}

	public void killSelectedProcesses() {
		if (taskListAdapter != null) {
			// Indexes stay valid during the loop because remove only clears the row's running
			// flag; filterType afterwards drops those rows from the visible list.
			for (int i = 0; i < taskListAdapter.getCount(); i++) {
				AppInfo info = (AppInfo) taskListAdapter.getItem(i);
				String packageName = info.getPackageName();

				boolean isChecked = info.isSelectedByTaskManager();
				if (isChecked) {
					killTask(mContext, packageName);
					taskListAdapter.remove(i);
				}
			}
			taskListAdapter.filterType();
			taskListAdapter.setSortType(AppListBaseAdapter.SORT_BY_NAME_ASC);
			taskListAdapter.sort();
			taskListAdapter.notifyDataSetChanged();
			// The count shows the rows left after filtering.
			mTotalRunningApps.setText(taskListAdapter.getCount() + "");
			mFreeMemory.setText("" + Utilities.formatSize(Utilities.getAvailableMemory(mContext)));
		}
	}

	public void showAvailableMemory() {
	}

	private TaskListAdapter taskListAdapter;
	private List<AppInfo> mTopAppList;

	public void onAppListReady(List<AppInfo> applist) {

		// Kept for refreshRunningApps; the adapter gets a separate ArrayList holding the same
		// AppInfo objects, so flags set on items are shared by both.
		mTopAppList = applist;

		// Update adapter
		List<AppInfo> appListNew = new ArrayList<AppInfo>();
		appListNew.addAll(applist);
		taskListAdapter = new TaskListAdapter(mContext,
				appListNew, R.layout.task_manager_list_item);
		// Keeps only running, named apps, then sorts them by name ascending.
		taskListAdapter.filterType();
		taskListAdapter.setSortType(AppListBaseAdapter.SORT_BY_NAME_ASC);
		taskListAdapter.sort();
		tasksListView.setVisibility(View.VISIBLE);
		ProgressBar pb = (ProgressBar) mContext.findViewById(R.id.TaskProgressBarLoadingHint);
		pb.setVisibility(View.GONE);
		tasksListView.setAdapter(taskListAdapter);
		mTotalRunningApps.setText(taskListAdapter.getCount() + "");
		mFreeMemory.setText("" + Utilities.formatSize(Utilities.getAvailableMemory(mContext)));
		// For default true
		selectAllBtn.setSelected(mIsAllSelected);
	}

	/**
	 * Returns early when the name is already stored, so this call never adds a duplicate;
	 * otherwise it saves the old entries with the name appended, e.g. stored "a|b" plus "c" saves
	 * "a|b|c".
	 */
	public static void addToWhiteList(Context context, String slelectedApp) {
		List<String> whiteList = new ArrayList<String>();
		String[] array = loadWhiteList(context);
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(slelectedApp)) {
				return;
			} else {
				whiteList.add(array[i]);
			}
		}
		whiteList.add(slelectedApp);

		saveWhiteList(context, whiteList);
	}

	/**
	 * When mIsAllSelected is true, keeps only white-list names absent from the adapter; otherwise
	 * it puts adapter packages missing from the white list ahead of the old entries. Example:
	 * before ["x","a"], adapter ["a","b"]: true saves ["x"], false saves ["b","x","a"].
	 */
	public static void saveWhiteListFromAppInfoList(Context context, AppListBaseAdapter list, boolean mIsAllSelected) {
		// Synchronize current white list with
		// app list and check state.
		String[] WhiteListBefore = loadWhiteList(context);

		// If all selected, remove selected
		// packages from white list.
		if (mIsAllSelected) {
			List<String> whiteListToSave = new ArrayList<String>();
			int count = list.getCount();
			for (int i = 0; i < WhiteListBefore.length; i++) {
				boolean inListButNotChecked = false;
				for (int j = 0; j < count; j++) {
					AppInfo info = (AppInfo) list.getItem(j);
					String packageName = info.getPackageName();
					if (packageName.equals(WhiteListBefore[i])) {
						// The white-listed name is among the adapter rows, so this entry is
						// dropped.
						inListButNotChecked = true;
						break;
					}
				}
				if (!inListButNotChecked) {
					whiteListToSave.add(WhiteListBefore[i]);
				}
			}
			saveWhiteList(context, whiteListToSave);
			return;
		} else {
			// Else add unchecked packages to white list.
			List<String> whiteListToSave = new ArrayList<String>();
			int count = list.getCount();
			for (int i = 0; i < count; i++) {
				boolean inListButNotChecked = false;
				AppInfo info = (AppInfo) list.getItem(i);
				String packageName = info.getPackageName();
				// Check if there already exists in the white list
				for (int j = 0; j < WhiteListBefore.length; j++) {
					if (packageName.equals(WhiteListBefore[j])) {
						inListButNotChecked = true;
					}
				}
				// Now just add packageName
				if (!inListButNotChecked) {
					whiteListToSave.add(packageName);
				}
			}

			for (int i = 0; i < WhiteListBefore.length; i++) {
				whiteListToSave.add(WhiteListBefore[i]);
			}
			saveWhiteList(context, whiteListToSave);
		}
	}

	static final String AppManagerSharedPreferenceName = "AppManager";
	static final String AppManagerWhiteListSharedPreferenceName = "AppManagerWhiteList";
	/**
	 * Shared by all instances; loadWhiteList fills it and saveWhiteList sets it to null so the
	 * next load rereads preferences.
	 */
	static String[] WhiteListStringCache = null;

	public static void saveWhiteList(Context context, List<String> list) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppManagerSharedPreferenceName, Context.MODE_PRIVATE);
		// Joins with "|" and no trailing bar, e.g. ["a","b"] becomes "a|b"; an empty list stores
		// "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i == list.size() - 1) {
				sb.append(list.get(i));
			} else {
				sb.append(list.get(i)).append("|");
			}
		}
		// Invalidated before the write so the next loadWhiteList reads the new string.
		WhiteListStringCache = null;
		sharedPreferences.edit().putString(AppManagerWhiteListSharedPreferenceName, sb.toString()).commit();
	}

	public static String[] loadWhiteList(Context context) {
		String[] result;
		// Callers receive the cached array itself, so the same array is returned until the next
		// save.
		if (WhiteListStringCache != null) {
			result = WhiteListStringCache;
		} else {
			SharedPreferences sharedPreferences = context.getSharedPreferences(AppManagerSharedPreferenceName, Context.MODE_PRIVATE);
			String savedWhiteList = sharedPreferences.getString(AppManagerWhiteListSharedPreferenceName, "");
			// An empty string maps to a zero-length array, since splitting it would yield one
			// empty entry.
			if (savedWhiteList.equals("")) {
				result = new String[0];
			} else {
				// The bar is escaped because split takes a regular expression, where | means
				// alternation.
				result = savedWhiteList.split("\\|");
			}
			WhiteListStringCache = result;
		}
		return result;
	}

	/**
	 * Saves the list without any occurrence of the name, and saves even when the name was absent.
	 */
	public static void removeFromWhiteList(Context context, String slelectedApp) {
		String[] array = loadWhiteList(context);
		List<String> whiteList = new ArrayList<String>();
		for (int i = 0; i < array.length; i++) {
			if (!array[i].equals(slelectedApp)) {
				whiteList.add(array[i]);
			}
		}
		saveWhiteList(context, whiteList);
	}

	public boolean isWhitelistTask(String packageName) {
		boolean flag = false;
		String[] whiteList = loadWhiteList(mContext);
		for (int j = 0; j < whiteList.length; j++) {
			if (whiteList[j].equals(packageName)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Does nothing until onAppListReady has stored mTopAppList.
	 */
	public void refreshRunningApps() {
		if (mTopAppList != null) {
			new ListRunningAppsAsyncTask().execute();
		}
	}

	class ListRunningAppsAsyncTask extends AsyncTask<Void, Void, List<AppInfo>> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			// Runs on a background thread and mutates the AppInfo objects shared with the adapter.
			int len = mTopAppList.size();
			String runningApps = getRunningTaskString(true);
			for (int i = 0; i < len; i++) {
				AppInfo appInfo = mTopAppList.get(i);
				// Bars on both sides match whole names, so "com.a" does not match "com.ab".
				String searchStr = "|" + appInfo.getPackageName() + "|";
				boolean runFlag = runningApps.contains(searchStr);
				appInfo.setRunning(runFlag);
				if (runFlag) {
					// Reads mPackage2Pid as rebuilt by the getRunningTaskString call above.
					int pid = getPidFromPackageName(appInfo.getPackageName());
					appInfo.setPid(pid);
				}
				// Apps not on the white list start selected for killing.
				appInfo.setTaskManagerSelected(!isWhitelistTask(appInfo.getPackageName()));
			}
			return mTopAppList;
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			// Builds a new adapter from the updated list, then filters, sorts and redraws it
			// again.
			onAppListReady(appList);
			taskListAdapter.filterType();
			taskListAdapter.setSortType(AppListBaseAdapter.SORT_BY_NAME_ASC);
			taskListAdapter.sort();
			taskListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns 0 when the map is unset or the package was not recorded.
	 */
	public int getPidFromPackageName(String pkName) {
		int pid = 0;
		if (mPackage2Pid != null) {
			Object obj = mPackage2Pid.get(pkName);
			if (obj != null) {
				pid = (Integer) obj;
			}
		}
		return pid;
	}

	/**
	 * Builds "|pkg1|pkg2|" from the running processes, skipping foreground ones when asked and the
	 * default-ignore packages, and records each package's pid; e.g. processes for a and b give
	 * "|a|b|". With no processes it returns "" and leaves mPackage2Pid from the previous call.
	 */
	public String getRunningTaskString(boolean ignoreForeGround) {
		List<RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		if (procList == null || procList.size() == 0) {
			return "";
		}
		mPackage2Pid = new HashMap();
		StringBuilder RunningListStringBuilder = new StringBuilder();
		RunningListStringBuilder.append("|");
		for (RunningAppProcessInfo appProcInfo : procList) {
			if (appProcInfo != null && appProcInfo.pkgList != null) {
				if (ignoreForeGround && appProcInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					continue;
				}

				for (int i = 0, size = appProcInfo.pkgList.length; i < size; i++) {
					if (appProcInfo.pkgList[i] != null) {
						if (isDefaultIgnoreTask(appProcInfo.pkgList[i])) {
							continue;
						}

						RunningListStringBuilder.append(appProcInfo.pkgList[i]);
						RunningListStringBuilder.append("|");
						// A package seen in several processes keeps the pid of the last one.
						mPackage2Pid.put(appProcInfo.pkgList[i], appProcInfo.pid);
					}
				}
			}
		}
		return RunningListStringBuilder.toString();
	}
	
	public boolean isDefaultIgnoreTask(String pkgName) {
		return DefaultIgnoreList.contains("|" + pkgName + "|");
	}

	/**
	 * An inner class so getView can reach the outer activityManager and mIsAllSelected.
	 */
	public class TaskListAdapter extends AppListBaseAdapter {
		public static final String TAG = "TaskListAdapter";
		private Context mContext;
		private LayoutInflater mInflater = null;
		private int mId;

		public TaskListAdapter(Context context, List<AppInfo> appList, int id) {
			super(context, appList);
			mId = id;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Leaves everything unchanged when mAppList is null.
		 */
		public void filterType() {
			if (mAppList != null) {
				mAppList.clear();
			} else {
				return;
			}
			// The visible list is rebuilt from mFullAppList, keeping only running apps that have a
			// name; order comes from super.sort.
			for (int i = mFullAppList.size() - 1; i >= 0; i--) {
				AppInfo appInfo = mFullAppList.get(i);
				if (appInfo.isRunningApp() && appInfo.getAppName() != null) {
					mAppList.add(appInfo);
				}
			}
			super.sort();
			notifyDataSetChanged();
		}

		/**
		 * Does not delete the row; it only flags the app as not running, so the next filterType
		 * omits it.
		 */
		public void remove(int idx) {
			AppInfo info = mAppList.get(idx);
			info.setRunning(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(mId, null);
			}

			TextView taskTitleTextView = (TextView) convertView.findViewById(R.id.task_title);
			ImageView taskIconImageView = (ImageView) convertView.findViewById(R.id.task_icon);
			ImageView taskSelectImage = (ImageView) convertView.findViewById(R.id.task_select_image);
			TextView taskRamTextView = (TextView) convertView.findViewById(R.id.app_manager_text_ram);

			AppInfo info = (AppInfo) getItem(position);
			taskTitleTextView.setText(info.getAppName());
			taskIconImageView.setImageDrawable(info.getAppIcon());

			int ramSize = info.getRamSize();
			// RAM is measured once per app and cached in the AppInfo, with zero meaning not yet
			// measured; the size is the process's private dirty plus shared dirty memory.
			if (ramSize == 0) {
				int[] pids = new int[1];
				pids[0] = info.getPid();
				Debug.MemoryInfo[] memoInfo = activityManager.getProcessMemoryInfo(pids);
				ramSize = memoInfo[0].getTotalPrivateDirty() + memoInfo[0].getTotalSharedDirty();
				info.setRamSize(ramSize);
			}
			// The memory figures are in kilobytes, so they are multiplied by 1024 to pass bytes,
			// e.g. 2048 becomes 2097152.
			taskRamTextView.setText(Utilities.formatSize(ramSize * 1024));

			boolean isChecked = info.isSelectedByTaskManager();
			if (isChecked) {
				taskSelectImage.setImageResource(R.drawable.app_manager_selected);
				LinearLayout selectedBar = (LinearLayout) convertView.findViewById(R.id.selectedBar);
				selectedBar.setVisibility(View.VISIBLE);
				taskTitleTextView.setTextColor(0xFFFFFFFF);
			} else {
				// Drawing any unselected row clears the outer select-all flag.
				mIsAllSelected = false;
				taskSelectImage.setImageResource(R.drawable.app_manager_unselected);
				LinearLayout selectedBar = (LinearLayout) convertView.findViewById(R.id.selectedBar);
				selectedBar.setVisibility(View.INVISIBLE);
				taskTitleTextView.setTextColor(0x80FFFFFF);
			}

			return convertView;
		}
	}

}
