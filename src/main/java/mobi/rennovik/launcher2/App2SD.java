/*
 * Shows the user's non-system apps in one list, filtered by tab according to each AppInfo's store
 * type. onAppListReady filters the apps and retries until AppInfo reports its stats are finished.
 * Only then does bindOnPhoneAppListToView create the adapter. Until the adapter exists, tab
 * clicks, row taps, onResume, onAppAdded and onAppRemoved do nothing. A tab click or onResume
 * calls refreshStorageType, which re-reads store types and then has the adapter's filterType
 * rebuild the visible rows and the empty-list message. Tapping a row opens the system app info
 * screen, with a confirmation dialog first for risky on-phone apps.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists installed non-system apps under three storage tabs and opens the system app info screen
 * for the one tapped. Store type STORE_ON_PHONE is the on-phone tab, STORE_ON_SD_CARD the SD
 * card tab and STORE_ON_PHONE_ONLY the phone-only tab.
 */
public class App2SD {
    final static int UNSELECTED_COLOR = 0xFF252525;
    final static int SELECTED_COLOR = 0xFF6E9736;
    /**
     * Label color for the two inactive tabs; the active tab's label is set to opaque white.
     */
    final static int TAB_UNSELECTED_COLOR = 0xFF959595;
    LauncherApplication mApplication;
    Activity mContext;
    /**
     * Non-system apps that have a name, rebuilt on each onAppListReady call; the adapter is built
     * from it and refreshStorageType re-reads store types over it.
     */
    private List<AppInfo> mAppList;
    private View mApp2SDView;
    private LinearLayout mLayoutOnSDCard;
    private LinearLayout mLayoutOnPhone;
    private LinearLayout mLayoutPhoneOnly;
    private ViewGroup rootLayoutOnPhone;
    private ListView onPhoneListView;
    /**
     * Row last tapped; the dialog's continue button reads this field when pressed, so it opens the
     * app that was tapped before the dialog appeared.
     */
    protected AppInfo currentOperatedAppInfo = null;
    /**
     * Null until bindOnPhoneAppListToView runs; every listener and callback below checks it first,
     * so nothing happens before the app list is bound.
     */
    private AppListAdapter onPhoneAppListAdapter;
    TextView mOnPhoneText;
    TextView mOnSDCardText;
    TextView mOnPhoneOnlyText;
    TextView mNoAppMsgTextView;
    /**
     * Filters the adapter supports; DISPLAY_ALL_APPS has no tab, but it is the adapter's starting
     * filter and refreshStorageType re-reads every app for it.
     */
    enum DisplayType {
        DISPLAY_ALL_APPS, DISPLAY_ON_PHONE_APPS,DISPLAY_ON_SD_APPS,DISPLAY_PHONE_ONLY
    }

    /**
     * Looks every view up in the activity's layout, not in app2SDView, so the activity must
     * already contain them. It wires the three tab clicks and the row taps, and leaves the list
     * empty until onAppListReady.
     */
    public App2SD(Activity activity, View app2SDView) {
        mApplication = (LauncherApplication) activity.getApplicationContext();
        mContext = activity;
        mApp2SDView = app2SDView;
        rootLayoutOnPhone = (ViewGroup) mContext.findViewById(R.id.root_layout_on_phone);
        onPhoneListView = (ListView) mContext.findViewById(R.id.listview_on_phone);
        Utilities.setListFootDrawable(onPhoneListView, null);
        mLayoutOnSDCard = (LinearLayout) activity.findViewById(R.id.layout_on_sdcard);
        mLayoutOnPhone = (LinearLayout) activity.findViewById(R.id.layout_on_phone);
        mLayoutPhoneOnly = (LinearLayout) activity.findViewById(R.id.layout_phone_only);
        mOnPhoneText = (TextView) activity.findViewById(R.id.app_manager_app2sd_onphone_text);
        mOnSDCardText = (TextView) activity.findViewById(R.id.app_manager_app2sd_onsdcard_text);
        mOnPhoneOnlyText = (TextView) activity.findViewById(R.id.app_manager_app2sd_onphoneonly_text);
        mNoAppMsgTextView = (TextView) activity.findViewById(R.id.noapp_msg_textview);
        // Each tab click refreshes store types for its filter, then marks its own tab with the
        // active background and a white label and dims the other two.
        mLayoutPhoneOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the list is bound are dropped, so the tab highlight cannot get
                // ahead of the shown list.
                if (onPhoneAppListAdapter != null) {
                    refreshStorageType(DisplayType.DISPLAY_PHONE_ONLY);
                    mLayoutPhoneOnly.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg_active);
                    mLayoutOnPhone.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg);;
                    mLayoutOnSDCard.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg);
                    mOnPhoneText.setTextColor(TAB_UNSELECTED_COLOR);
                    mOnSDCardText.setTextColor(TAB_UNSELECTED_COLOR);
                    mOnPhoneOnlyText.setTextColor(0xffffffff);
                }
            }
        });
        mLayoutOnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhoneAppListAdapter != null) {
                    refreshStorageType(DisplayType.DISPLAY_ON_PHONE_APPS);
                    mLayoutPhoneOnly.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg);
                    mLayoutOnPhone.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg_active);
                    mLayoutOnSDCard.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg);
                    mOnPhoneText.setTextColor(0xffffffff);
                    mOnSDCardText.setTextColor(TAB_UNSELECTED_COLOR);
                    mOnPhoneOnlyText.setTextColor(TAB_UNSELECTED_COLOR);
                }
            }
        });
        mLayoutOnSDCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPhoneAppListAdapter != null) {
                    refreshStorageType(DisplayType.DISPLAY_ON_SD_APPS);
                    mLayoutPhoneOnly.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg);
                    mLayoutOnPhone.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg);;
                    mLayoutOnSDCard.setBackgroundResource(R.drawable.app_manager_app2sd_tab_bg_active);
                    mOnPhoneText.setTextColor(TAB_UNSELECTED_COLOR);
                    mOnSDCardText.setTextColor(0xffffffff);
                    mOnPhoneOnlyText.setTextColor(TAB_UNSELECTED_COLOR);
                }
            }
        });
        onPhoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onPhoneAppListAdapter != null) {
                    // The position indexes the adapter's filtered list, so the app comes from the
                    // current tab, not from mAppList.
                    currentOperatedAppInfo = (AppInfo) onPhoneAppListAdapter.getItem(position);
                    // Only apps in store type STORE_ON_PHONE that are flagged as a move risk get the warning.
                    // Every other tap goes straight to app info.
                    if (currentOperatedAppInfo.isMoveRisk() ==  true && currentOperatedAppInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE) {
                        new AlertDialog.Builder(mContext).setTitle(R.string.app_manager_app2sd_move_risk_title)
                            .setMessage(mContext.getString(R.string.app_manager_app2sd_move_risk_desc))
                            .setPositiveButton(mContext.getString(R.string.app_manager_app2sd_risk_continue_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utilities.showApplicationInfo(mContext, currentOperatedAppInfo.getAppPackageName());
                                }
                            })
                            .setNegativeButton(mContext.getString(R.string.app_manager_app2sd_risk_cancel_button), new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog, which AlertDialog does by itself
                                // on a button press.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();                        
                    } else {
                        Utilities.showApplicationInfo(mContext, currentOperatedAppInfo.getAppPackageName());
                    }
                }
            }
        });
        // Returning false leaves long presses unconsumed, so they have no effect here.
        onPhoneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
    }

    public void onPause() {
    }

    /**
     * Re-filters with the tab the adapter currently shows, so apps moved between phone and SD card
     * while the screen was away are re-read and regrouped.
     */
    public void onResume() {
        if (onPhoneAppListAdapter != null) {
            refreshStorageType(onPhoneAppListAdapter.getFilterType());
        }
    }
    /**
     * Ignored until onAppListReady has created the adapter: the list it builds from already has
     * the change.
     */
    public void onAppAdded(AppInfo info) {
        if (onPhoneAppListAdapter != null) {
            onPhoneAppListAdapter.add(info);
        }
    }
    /**
     * Removes by package name through the base adapter; before binding, the removal is ignored and
     * the list later built in onAppListReady is used.
     */
    public void onAppRemoved(AppInfo info) {
        if (onPhoneAppListAdapter != null) {
            onPhoneAppListAdapter.remove(info.getPackageName());
        }
    }
    /**
     * Walking backwards keeps the apps in reverse order of applist, and the size sort at bind
     * reorders them anyway. mAppList is rebuilt from scratch on every retry, so repeated calls
     * never stack duplicates.
     */
    public void onAppListReady(final List<AppInfo> applist) {
        mAppList = new ArrayList();
        for (int i = applist.size()-1; i >=0; --i) {
            AppInfo appInfo = applist.get(i);
            if (appInfo.isSystemApp() == false && appInfo.getAppName() != null) {
                mAppList.add(appInfo);
            }
        }
        // Until AppInfo reports that its stats are finished, the call is made again a millisecond
        // later, so the rows bind with complete size data and the UI thread is not blocked.
        if (!AppInfo.hadFinishedStats()) {
            onPhoneListView.postDelayed(new Runnable() {
                public void run() {
                    onAppListReady(applist);
                }
            }, 1);
            return;
        }
        // Shows the list and hides the loading progress bar only once stats are complete, just
        // before binding.
        onPhoneListView.setVisibility(View.VISIBLE);
        ((ProgressBar)mContext.findViewById(R.id.AppSDProgressBarLoadingHint)).setVisibility(View.GONE);
        bindOnPhoneAppListToView(mAppList);        
    }
    /**
     * The list starts on the on-phone filter, sorted largest first. filterType runs before the
     * adapter is attached, and it may hide the list and show the empty message when no app is on
     * the phone.
     */
    private void bindOnPhoneAppListToView(List<AppInfo> itemList) {
        onPhoneAppListAdapter = new AppListAdapter(mContext, itemList, R.layout.appsd_app_list_item);
        onPhoneAppListAdapter.filterType(DisplayType.DISPLAY_ON_PHONE_APPS);
        onPhoneAppListAdapter.setSortType(AppListBaseAdapter.SORT_BY_SIZE_DESC);
        onPhoneAppListAdapter.sort();
        onPhoneListView.setAdapter(onPhoneAppListAdapter);
    }
    /**
     * Re-reads the storage location only for apps that could have left the chosen tab. For
     * example, the on-phone tab re-checks STORE_ON_PHONE apps that may now be on the SD card. The
     * phone-only tab refreshes nothing, and then the filter is rebuilt from the updated types.
     */
    void refreshStorageType(DisplayType type) {
        if (onPhoneAppListAdapter != null) {
            if (type == DisplayType.DISPLAY_ON_PHONE_APPS) {
                for (int i = mAppList.size()-1; i >= 0; --i) {
                    AppInfo appInfo = mAppList.get(i);
                    if (appInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE) {
                        appInfo.refreshAppStoreType();
                    }
                }                
            } else if (type == DisplayType.DISPLAY_ON_SD_APPS) {
                for (int i = mAppList.size()-1; i >= 0; --i) {
                    AppInfo appInfo = mAppList.get(i);
                    if (appInfo.getAppStoreType() == AppInfo.STORE_ON_SD_CARD) {
                        appInfo.refreshAppStoreType();
                    }
                }                
            } else if (type == DisplayType.DISPLAY_ALL_APPS) {
                // The all-apps filter re-reads every app, whatever its current store type.
                for (int i = mAppList.size()-1; i >= 0; --i) {
                    AppInfo appInfo = mAppList.get(i);
                    appInfo.refreshAppStoreType();
                }                
            }
            // The filter is rebuilt even when the type is unchanged, so store types re-read above
            // move apps out of or into the current tab. For example, an app moved to the SD card
            // drops out of the on-phone tab.
            onPhoneAppListAdapter.filterType(type);
        }
    }
    /**
     * mFullAppList holds every app, and mAppList is the filtered subset the list shows. Every rebuild
     * clears mAppList and refills it from mFullAppList.
     */
    public class AppListAdapter extends AppListBaseAdapter {
        /**
         * Row layout resource inflated for each new row view.
         */
        private int mId;
        private Context mContext;
        private LayoutInflater mInflater = null;
        /**
         * Filter that refresh reapplies; only filterType changes it, and binding switches it from
         * all apps to on-phone.
         */
        DisplayType mCurrentDisplayType = DisplayType.DISPLAY_ALL_APPS;
        public AppListAdapter(Context context, List<AppInfo> appList, int id) {
            super(context, appList);
            mContext = context;
            mId = id;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public void add(AppInfo appInfo) {
            if (mAppList != null) {
                mFullAppList.add(appInfo);
                refresh();
            }
        }  
        /**
         * Rebuilds the visible list for the current tab. Unlike filterType, it sets no empty
         * message; a list that has apps again is shown.
         */
        public void refresh() {
            // Clears and refills from the full list, so the visible list never holds an app twice
            // and never keeps stale entries.
            mAppList.clear();
            if (mCurrentDisplayType == DisplayType.DISPLAY_ON_PHONE_APPS) {
                for (int i = mFullAppList.size() - 1; i >= 0; --i) {
                    AppInfo appInfo = mFullAppList.get(i);
                    if (appInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE) {
                        mAppList.add(appInfo);
                    }
                }                
            } else if (mCurrentDisplayType == DisplayType.DISPLAY_ON_SD_APPS) {
                for (int i = mFullAppList.size() - 1; i >= 0; --i) {
                    AppInfo appInfo = mFullAppList.get(i);
                    if (appInfo.getAppStoreType() == AppInfo.STORE_ON_SD_CARD) {
                        mAppList.add(appInfo);
                    }
                }                
            } else if (mCurrentDisplayType == DisplayType.DISPLAY_ALL_APPS) {
                mAppList.addAll(mFullAppList);
            } else if (mCurrentDisplayType == DisplayType.DISPLAY_PHONE_ONLY) {
                for (int i = mFullAppList.size() - 1; i >= 0; --i) {
                    AppInfo appInfo = mFullAppList.get(i);
                    if (appInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE_ONLY) {
                        mAppList.add(appInfo);
                    }
                }                
            }
            // Sorts with the sort type set at bind, size descending, before the list view is told
            // to redraw.
            super.sort();
            notifyDataSetChanged();
            if (mAppList.size() > 0) {
                mNoAppMsgTextView.setVisibility(View.GONE);
                onPhoneListView.setVisibility(View.VISIBLE);
            }
        }
        public DisplayType getFilterType() {
            return mCurrentDisplayType;
        }
        /**
         * Records the filter and rebuilds the visible list the same way refresh does. For an empty
         * result it hides the list and shows the message view. It sets the text only for the SD
         * and on-phone filters, so the phone-only filter shows whatever text the message view last
         * held.
         */
        public void filterType(DisplayType type) {
            if (mAppList != null) {
                mCurrentDisplayType = type;
                mAppList.clear();
                if (type == DisplayType.DISPLAY_ON_PHONE_APPS) {
                    for (int i = mFullAppList.size() - 1; i >= 0; --i) {
                        AppInfo appInfo = mFullAppList.get(i);
                        if (appInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE) {
                            mAppList.add(appInfo);
                        }
                    }                
                } else if (type == DisplayType.DISPLAY_ON_SD_APPS) {
                    for (int i = mFullAppList.size() - 1; i >= 0; --i) {
                        AppInfo appInfo = mFullAppList.get(i);
                        if (appInfo.getAppStoreType() == AppInfo.STORE_ON_SD_CARD) {
                            mAppList.add(appInfo);
                        }
                    }                
                } else if (type == DisplayType.DISPLAY_ALL_APPS) {
                    mAppList.addAll(mFullAppList);
                } else if (type == DisplayType.DISPLAY_PHONE_ONLY) {
                    for (int i = mFullAppList.size() - 1; i >= 0; --i) {
                        AppInfo appInfo = mFullAppList.get(i);
                        if (appInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE_ONLY) {
                            mAppList.add(appInfo);
                        }
                    }                
                }
                super.sort();
                notifyDataSetChanged();
                if (mAppList.size() == 0) {
                    mNoAppMsgTextView.setVisibility(View.VISIBLE);
                    onPhoneListView.setVisibility(View.GONE);
                    if (type == DisplayType.DISPLAY_ON_SD_APPS) {
                        mNoAppMsgTextView.setText(R.string.no_sdcard_msg);
                    } else if (type == DisplayType.DISPLAY_ON_PHONE_APPS) {
                        mNoAppMsgTextView.setText(R.string.no_onphone_msg);
                    } 
                } else {
                    mNoAppMsgTextView.setVisibility(View.GONE);                                    
                    onPhoneListView.setVisibility(View.VISIBLE);
                }
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(mId, null);
            }
            ImageView appIconImageView = (ImageView) convertView.findViewById(R.id.app_icon);
            TextView appNameTextView = (TextView) convertView.findViewById(R.id.app_name);
            TextView appLastModifiedTextView = (TextView) convertView.findViewById(R.id.app_last_modified);
            TextView appSizeTextView = (TextView) convertView.findViewById(R.id.app_size);
            ImageView appSelectView = (ImageView) convertView.findViewById(R.id.appsd_status_image);
            // Reads from the filtered, sorted list, so the position matches what the list view
            // shows.
            AppInfo appInfo = (AppInfo) super.getItem(position);
            // STORE_ON_PHONE and STORE_ON_SD_CARD are shown as movable, with a separate icon for
            // risky moves. STORE_ON_PHONE_ONLY and any other value show the no-move icon.
            if (appInfo.getAppStoreType() == AppInfo.STORE_ON_PHONE || appInfo.getAppStoreType() == AppInfo.STORE_ON_SD_CARD) {
                if (appInfo.isMoveRisk() ==  true) {
                    appSelectView.setImageResource(R.drawable.app_manager_app2sd_can_move_risk);
                } else {
                    appSelectView.setImageResource(R.drawable.app_manager_app2sd_can_move);
                }
            } else {
                appSelectView.setImageResource(R.drawable.app_manager_app2sd_no_move);
            }
            appIconImageView.setImageDrawable(appInfo.getAppIcon());
            appNameTextView.setText(appInfo.getAppName());
            appLastModifiedTextView.setText(appInfo.getAppLastModifiedStr());
            appSizeTextView.setText(appInfo.getAppSizeStr());
            return convertView;
        }      
    }
}
