/*
 * Drives the app manager's uninstall list. It looks up its widgets in the host activity, keeps
 * only non-system apps that have names, and binds them to a sortable, filterable adapter.
 * Selection is stored as a flag on each AppInfo, while mSelectedAppNumValue and mTotalAppNumValue
 * mirror the counts shown in two text views; the click, select-all, clear-all and removal paths
 * adjust them. Sorting goes through AppManagerActivity.uninstallerSendMessage, and messageHandler
 * applies the resulting message. The sort, select-all, uninstall and search handlers do nothing
 * until bindAppListToView has created the adapter.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Uninstaller {
	/**
	 * Value of msg.arg1 that messageHandler acts on; arg2 then carries the chosen sort type.
	 */
	static final int UNINSTALLER_MESSAGE_SORT = 1;
	static final int SELECTED_COLOR = 0xFF6E9736;
	static final int UNSELECTED_COLOR = 0xFF252525;
	
	private View mUninstallerView;
	Activity mContext;
	LauncherApplication mApplication;
	List<AppInfo> mAppList;	
	
	protected boolean mIsAllSelected;
	protected AppInfo mCurrentApp;
	
	private Button uninstallButton;
	private ImageButton mSortBtn;
	TextView mTotalAppNumText;
	int mTotalAppNumValue;
	TextView mSelectedAppNumText;
	int mSelectedAppNumValue;
	
	private EditText searchKeywordEditText;
	private ImageButton clearKeywordButton;
	private ImageButton selectAllBtn;
	protected InstalledAppListAdapter installedAppListAdapter;
	private ListView installedAppListView;
	
	/**
	 * Widgets are found by id on ctx, so the activity's content view must already contain all of
	 * them when this runs.
	 */
	Uninstaller(Activity ctx, View view) {
		mContext = ctx;
		mUninstallerView = view;
		mApplication = (LauncherApplication) ctx.getApplicationContext();
		uninstallButton = (Button) ctx.findViewById(R.id.uninstall_selected_apps_button);
		mTotalAppNumText = (TextView) ctx.findViewById(R.id.app_manager_uninstaller_total_apps);
		mTotalAppNumValue = 0;
		mSelectedAppNumText = (TextView) ctx.findViewById(R.id.app_manager_uninstaller_selected_apps);
		mSelectedAppNumValue = 0;
		installedAppListView = (ListView) ctx.findViewById(R.id.installed_apps_listview);
		searchKeywordEditText = (EditText) ctx.findViewById(R.id.app_manager_uninstaller_search_text);
		clearKeywordButton = (ImageButton) ctx.findViewById(R.id.app_manager_uninstaller_clear_search_btn);
		mSortBtn = (ImageButton) ctx.findViewById(R.id.app_manager_uninstaller_sort);
		
		mSortBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The sort dialog is ignored until the list has been bound.
				if (installedAppListAdapter != null) {
					showSortDialog();
				}
			}
		});
		
		clearKeywordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchKeywordEditText.setText("");
			}
		});
		
		selectAllBtn = (ImageButton) ctx.findViewById(R.id.app_manager_uninstaller_select_all);
		selectAllBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (installedAppListAdapter != null) {
					// Each press flips the remembered all-selected state, and the button's
					// selected look follows it.
					mIsAllSelected = !mIsAllSelected;
					selectAllBtn.setSelected(mIsAllSelected);
					if (mIsAllSelected) {
						selectAllTask();
					} else {
						clearAllTask();
					}
				}
			}
		});
		
		uninstallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (installedAppListAdapter != null) {
					// Every item the adapter currently lists that carries the uninstaller flag
					// gets its own uninstall request.
					int itemCount = installedAppListAdapter.getCount();
					for (int i = 0; i < itemCount; i++) {
						AppInfo appInfo = (AppInfo) installedAppListAdapter.getItem(i);
						if (appInfo.isSelectedByUninstaller()) {
							Utilities.uninstallPackage(mContext, appInfo.getPackageName());
						}
					}
				}
			}
		});
		
		installedAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppInfo appInfo = (AppInfo) installedAppListAdapter.getItem(position);
				LinearLayout layout = null;
				ImageView appSelectView = (ImageView) view.findViewById(R.id.uninstaller_select_image);
				TextView textView = null;
				boolean isChecked = appInfo.isSelectedByUninstaller();
				// Toggles the flag and repaints this row directly. getView draws the same bar,
				// icon and title colour from the flag, so both places must stay in step.
				isChecked = isChecked ? false : true;
				appInfo.setUninstallerSelected(isChecked);
				if (isChecked) {
					mSelectedAppNumValue++;
					appSelectView.setImageResource(R.drawable.app_manager_selected);
					layout = (LinearLayout) view.findViewById(R.id.selectedBar);
					layout.setVisibility(View.VISIBLE);
					textView = (TextView) view.findViewById(R.id.app_title);
					textView.setTextColor(0xFFFFFFFF);
				} else {
					mSelectedAppNumValue--;
					appSelectView.setImageResource(R.drawable.app_manager_unselected);
					layout = (LinearLayout) view.findViewById(R.id.selectedBar);
					layout.setVisibility(View.INVISIBLE);
					textView = (TextView) view.findViewById(R.id.app_title);
					textView.setTextColor(0x80FFFFFF);
				}
				mSelectedAppNumText.setText(""+mSelectedAppNumValue);				
			}
		});
		
		installedAppListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored in a field so the dialog's item callback acts on the app from this press.
				mCurrentApp = (AppInfo) installedAppListAdapter.getItem(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(mCurrentApp.getAppIcon());
				builder.setTitle(mCurrentApp.getAppNameWithVersion());
				builder.setItems(R.array.app_manager_uninstaller_long_click_item_list,
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String packageName = mCurrentApp.getPackageName();
						String title = mCurrentApp.getAppNameWithVersion();
						// which is the index of the chosen entry in
						// app_manager_uninstaller_long_click_item_list, so these cases must follow
						// that array's order.
						switch (which) {
						case 0://uninstall
							Utilities.uninstallPackage(mContext, packageName);
							break;
						case 1://setting
							Utilities.showApplicationInfo(mContext, packageName);
							break;
						case 2://share
							Utilities.shareApp(mContext, 
									title,
									mContext.getString(R.string.share_app_msg), 
									packageName);
							break;
						case 3://rate
							Utilities.gotoMarket(mContext, packageName);
							break;
						default:
							break;
						}
					}
				});
				builder.create().show();
				// Consumed, so the press does not also toggle the row as a click.
				return true;
			}
		});
		
		searchKeywordEditText.addTextChangedListener(filterTextWatcher);
		searchKeywordEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the EditText's own handling.
				return false;
			}
		});
		searchKeywordEditText.addTextChangedListener(filterTextWatcher);
	}
	
	/**
	 * Only a UNINSTALLER_MESSAGE_SORT message is handled; it needs the adapter to exist, which the
	 * sort button guarantees before opening the dialog.
	 */
	public void messageHandler(Message msg) {
		switch (msg.arg1) {
			case UNINSTALLER_MESSAGE_SORT:
				int type = msg.arg2;
				installedAppListAdapter.setSortType(type);
				installedAppListAdapter.sort();
				installedAppListAdapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	/**
	 * The current sort type is preselected, and a choice both sends the sort message and closes
	 * the dialog.
	 */
	void showSortDialog() {
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.app_manager_uninstaller_sort)
		.setSingleChoiceItems(R.array.app_manager_uninstaller_sort_list,
				installedAppListAdapter.getCurrentSortType(),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AppManagerActivity) mContext).uninstallerSendMessage(
									UNINSTALLER_MESSAGE_SORT, which, null);
						dialog.dismiss();
					}
				})
		.show();		    
	}	
	
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = s.toString();
			// Each text change re-filters the adapter with the whole current text.
			if (installedAppListAdapter != null) {
				installedAppListAdapter.filter(text.toString());
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
				
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		
		}
	};

	
	public void selectAllTask() {
		if (installedAppListAdapter != null) {
			// Counts only the listed apps that were not selected yet, so a filter or an earlier
			// selection keeps the count right.
			for (int i = 0; i < installedAppListAdapter.getCount(); i++) {
				AppInfo appInfo = (AppInfo) installedAppListAdapter.getItem(i);
				if (!appInfo.isSelectedByUninstaller()) {
					mSelectedAppNumValue++;
				}
				appInfo.setUninstallerSelected(true);
			}
			// Redraws visible rows so they pick up the new flags through getView.
			installedAppListAdapter.notifyDataSetChanged();
			mSelectedAppNumText.setText(""+mSelectedAppNumValue);
		} else {
			return;
		}
	}

	public void clearAllTask() {
		if (installedAppListAdapter != null) {
			// Mirrors selectAllTask: with 5 listed apps of which 2 are selected, the count drops
			// by 2 and all 5 end up unselected.
			for (int i = 0; i < installedAppListAdapter.getCount(); i++) {
				AppInfo appInfo = (AppInfo) installedAppListAdapter.getItem(i);
				if (appInfo.isSelectedByUninstaller()) {
					mSelectedAppNumValue--;
				}
				appInfo.setUninstallerSelected(false);
			}
			installedAppListAdapter.notifyDataSetChanged();
			mSelectedAppNumText.setText("" + mSelectedAppNumValue);
		} else {
			return;
		}
	}
	
	public void onAppListReady(final List<AppInfo> appList) {						
		// The list is rebuilt on each call, so the delayed retries below do not add apps twice.
		// The loop walks backwards, so apps are added in reverse order and their selection flags
		// are cleared.
		mAppList = new ArrayList<AppInfo>();
		for (int i = appList.size() - 1; i >= 0; i--) {
			AppInfo appInfo = appList.get(i);
			if (appInfo.isSystemApp())
				continue;
			if (appInfo.getAppName() == null)
				continue;
			
			mAppList.add(appInfo);
			appInfo.setUninstallerSelected(false);
		}
		
		// Until AppInfo stats are done, the call is made again 1 ms later, so the UI thread is not
		// blocked meanwhile.
		if (!AppInfo.hadFinishedStats()) {
			installedAppListView.postDelayed(new Runnable() {
				public void run() {
					onAppListReady(appList);
				}
			}, 1);
			return;
		}
				
		// Counters are set only once stats are finished: the total is the filtered count and the
		// selection starts at 0.
		mTotalAppNumValue = mAppList.size();
		mTotalAppNumText.setText(""+mTotalAppNumValue);
		mSelectedAppNumValue = 0;
		mSelectedAppNumText.setText(""+mSelectedAppNumValue);
		installedAppListView.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) mContext.findViewById(R.id.UninstallerProgressBarLoadingHint);
		progressBar.setVisibility(View.GONE);
		bindAppListToView(mAppList);
	}
	
	public void onAppAdded(AppInfo appInfo) {
		if (null != installedAppListAdapter) {
			installedAppListAdapter.add(appInfo);
		}
		// The total goes up even when the adapter does not exist yet.
		mTotalAppNumValue++;
		mTotalAppNumText.setText("" + mTotalAppNumValue);
	}

	public void onAppRemoved(AppInfo appInfo) {
		if (installedAppListAdapter != null) {
			// The app is removed by package name, and the selected count drops only if the removed
			// app was selected.
			installedAppListAdapter.remove(appInfo.getPackageName());
			if (appInfo.isSelectedByUninstaller()) {
				mSelectedAppNumValue--;
				mSelectedAppNumText.setText("" + mSelectedAppNumValue);
			}
		} 	
		mTotalAppNumValue--;
		mTotalAppNumText.setText("" + mTotalAppNumValue);
	}
	
	public void bindAppListToView(List<AppInfo> appList) {		
		// Each bind replaces any earlier adapter with one built over the given list.
		installedAppListAdapter = new InstalledAppListAdapter(mContext, appList, R.layout.uninstall_list_item);
		// Every bind restarts at SORT_BY_NAME_ASC with the sort already applied.
		installedAppListAdapter.setSortType(AppListBaseAdapter.SORT_BY_NAME_ASC);
		installedAppListAdapter.sort();
		installedAppListView.setAdapter(installedAppListAdapter);
	}
	
	/**
	 * Builds uninstall rows from the layout id passed in and draws each row's selection from the
	 * app's uninstaller flag.
	 */
	public class InstalledAppListAdapter extends AppListBaseAdapter 
	{
		private LayoutInflater mInflater = null;
		private Context mContext;
		private int mId;
		
		public InstalledAppListAdapter(Context context, List<AppInfo> appList, int id) 
		{
			super(context, appList);
			mContext = context;
			mId = id;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = convertView;
				
			if (view == null) {
				// Inflated without a parent, and reused when the list passes back a recycled row.
				view = mInflater.inflate(mId, null);				
			}
				
			final AppInfo appInfo = (AppInfo) super.getItem(position);
			if (appInfo == null)
				view = null;
			else {
				TextView appTitleTextView = (TextView) view.findViewById(R.id.app_title);
				ImageView appIconImageView = (ImageView) view.findViewById(R.id.app_icon);
				ImageView appSelectView = (ImageView) view.findViewById(R.id.uninstaller_select_image);
				TextView appSizeTextView = (TextView) view.findViewById(R.id.app_size);
				TextView appLastModifiedTextView = (TextView) view.findViewById(R.id.app_last_modified);
				
				appTitleTextView.setText(appInfo.getAppNameWithVersion());
				appIconImageView.setImageDrawable(appInfo.getAppIcon());
				appSizeTextView.setText(appInfo.getAppSizeStr());
				appLastModifiedTextView.setText(appInfo.getAppLastModifiedStr());
				// Size and date are always half-transparent white (alpha 0x80). The title turns
				// full white only when the app is selected, matching the click handler.
				appSizeTextView.setTextColor(0x80FFFFFF);
				appLastModifiedTextView.setTextColor(0x80FFFFFF);
				boolean isChecked = appInfo.isSelectedByUninstaller();
				if (isChecked) {
					appSelectView.setImageResource(R.drawable.app_manager_selected);
					LinearLayout layout = (LinearLayout) view.findViewById(R.id.selectedBar);
					layout.setVisibility(View.VISIBLE);
					appTitleTextView.setTextColor(0xFFFFFFFF);
				} else {
					appSelectView.setImageResource(R.drawable.app_manager_unselected);
					LinearLayout layout = (LinearLayout) view.findViewById(R.id.selectedBar);
					layout.setVisibility(View.INVISIBLE);
					appTitleTextView.setTextColor(0x80FFFFFF);
				}
			}
			
			return view;
		}
	}
}
