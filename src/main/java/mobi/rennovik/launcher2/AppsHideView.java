/*
 * Shows a panel for choosing which apps are hidden from the all-apps view. setLauncher must be
 * called after inflation and before use. It gets the visible and hidden lists from the launcher's
 * all-apps view, builds a combined list with hidden apps first, and hands it to a multi-selection
 * list. Saving first unhides every previously hidden app, then hides each checked app, recording
 * both changes in the app database. open adds the panel to a parent; close removes it and notifies
 * the launcher.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AppsHideView extends LinearLayout implements View.OnClickListener {

	public static final String TAG = "AppsHideView";
	
	private AppListMultiSelectionView mAppListView;
	private Button mSaveButton;
	private Button mCancelButton;
	
	private Launcher mLauncher;
	private ArrayList<IconItemInfo> mAppsList;
	private ArrayList<IconItemInfo> mHiddenAppsList;
	private ArrayList<IconItemInfo> mAllAppsList = new ArrayList<IconItemInfo>();
	
	private boolean mIsOpen = false;
	
	public AppsHideView(Context context) {
        super(context);
    }

    public AppsHideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        try {
        	// Lookups stop at the first missing view and only an error is logged, so a missing
        	// view leaves a null field that later calls will dereference.
        	mAppListView = (AppListMultiSelectionView)findViewById(R.id.apps_hide_app_list);
            if (mAppListView == null) throw new Resources.NotFoundException();
            mSaveButton = (Button)findViewById(R.id.apps_hide_save_btn);
            if (mSaveButton == null) throw new Resources.NotFoundException();
            mCancelButton = (Button)findViewById(R.id.apps_hide_cancel_btn);
            if (mCancelButton == null) throw new Resources.NotFoundException();

        } catch (Resources.NotFoundException e) {
            // if we can not find the layout elements, signal an error
            Log.e(TAG, "Can't find necessary layout elements");
        }
    }
    
    public void setLauncher(Launcher launcher) {
    	MyLog.d(TAG, "setLauncher");
    	mLauncher = launcher;
    	// Both lists are kept as fields and later changed directly: the hidden list is cleared and
    	// refilled, and checked apps are removed from the visible list.
    	mAppsList = (ArrayList<IconItemInfo>)mLauncher.getAllAppsView().getApps();
    	mHiddenAppsList = (ArrayList<IconItemInfo>)mLauncher.getAllAppsView().getHiddenApps();
    	mAllAppsList.clear();
    	// Hidden apps come first, so checked positions index this combined order. For example,
    	// with 2 hidden and 5 visible apps, positions 0–1 are hidden and 2–6 are visible.
    	mAllAppsList.addAll(mHiddenAppsList);
    	mAllAppsList.addAll(mAppsList);
    	MyLog.d(TAG, "all: " + mAppsList.size() + ", hidden: " + mHiddenAppsList.size());
    	mAppListView.setAppList(launcher, mAllAppsList, mHiddenAppsList);
    	mSaveButton.setOnClickListener(this);
    	mCancelButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.apps_hide_save_btn:
			SparseBooleanArray appCheckState = mAppListView.getCheckedItemPositions();
			// Every previously hidden app is unhidden first, whether or not it is still checked,
			// so the check state alone decides the final hidden set.
			int hiddenAppCount = mHiddenAppsList.size();
			for(int i = 0; i < hiddenAppCount; i++){
				IconItemInfo hiddenInfo = mHiddenAppsList.get(i);
				if (hiddenInfo instanceof ShortcutInfo) {
					((ShortcutInfo)hiddenInfo).markAsNotHidden();
				}
			    mLauncher.getAppDB().markAppNotHidden(hiddenInfo.id);
			}
			// put the previously hidden apps back into the all apps view
			mLauncher.getAllAppsView().addApps(mHiddenAppsList);
			mHiddenAppsList.clear();
						
			int appSize = appCheckState.size();
			for(int i = 0; i < appSize; i++){
				// The SparseBooleanArray can hold entries whose value is false, so each entry is
				// checked before use.
				boolean isChecked = appCheckState.valueAt(i);
				if(isChecked){
					int appPosition = appCheckState.keyAt(i);
	            	// The index is valid because mAllAppsList is cleared only in close, which runs
	            	// after this loop.
	            	IconItemInfo appInfo = mAllAppsList.get(appPosition);
	            	if(appInfo != null){
	            		mHiddenAppsList.add(appInfo);
	            		mAppsList.remove(appInfo);  // no longer in allAppsView
	            		mLauncher.getAppDB().markAppHidden(appInfo.id);
	            	}
				}
			}
						
			// The all-apps view is notified once, after both passes.
			mLauncher.getAllAppsView().notifyDataSetChanged(false);
			close();
			break;
		case R.id.apps_hide_cancel_btn:
			close();
			break;
		default:
			break;
		}
	}
	
	public void open(ViewGroup parent) {
		parent.addView(this);
		mIsOpen = true;
	}
	
	public void close() {
		mIsOpen = false;
		// Clearing the combined list means setLauncher must run again before the next save, since
		// it rebuilds the list. The cast below requires the panel to be attached to a parent.
		mAllAppsList.clear();
		((ViewGroup)getParent()).removeView(this);
		mLauncher.onAppsHideViewClose();
	}
	
	public boolean isOpen() {
		return mIsOpen;
	}
}
