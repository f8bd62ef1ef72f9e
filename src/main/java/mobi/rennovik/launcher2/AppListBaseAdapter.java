/*
 * Backs an app list view with two lists: the caller's list, which is filtered and sorted in place
 * and shown, and a private copy holding every app. Filtering rebuilds the shown list from the full
 * copy, drops names that do not contain the text, re-sorts with the current sort type and notifies
 * the view. Adding or removing apps updates both lists so later filters stay consistent.
 * Subclasses supply the row views.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * mAppList is the shown list and is the caller's own list, changed in place. mFullAppList holds the
 * full, unfiltered set.
 */
public abstract class AppListBaseAdapter extends BaseAdapter {
	
	public static final int SORT_BY_NAME_ASC = 0;
	public static final int SORT_BY_NAME_DESC = 1;
	public static final int SORT_BY_SIZE_ASC = 2;
	public static final int SORT_BY_SIZE_DESC = 3;
	public static final int SORT_BY_DATE_ASC = 4;
	public static final int SORT_BY_DATE_DESC = 5;
	
	/**
	 * -1 means unsorted; sort() does nothing until a SORT_BY_ value is set.
	 */
	private int mCurrentSortType = -1;
	/**
	 * Kept so add can reapply the last filter; the empty string matches every name.
	 */
	private String mCurrentFilterStr = "";
	
	Context mContext;
	List<AppInfo> mAppList = null;
	List<AppInfo> mFullAppList = null;
	
	/**
	 * The copy is taken at construction, so apps the caller adds to its list afterwards are lost
	 * on the next filter.
	 */
	public AppListBaseAdapter(Context context,List<AppInfo> appInfos){
		mContext = context;
		mAppList = appInfos;
		
		mFullAppList = new ArrayList<AppInfo>();
		mFullAppList.addAll(appInfos);
		
	}
	
	public void filter(String text) {
		if(mAppList != null){
			mAppList.clear();
			mAppList.addAll(mFullAppList);
			// Walks backwards so removing an index does not shift entries still to be checked.
			for(int i = mAppList.size() -1; i >= 0 ; i--){
				AppInfo appInfo = mAppList.get(i);
				String name = appInfo.getAppName();
				// Case-insensitive substring match; for example "cal" keeps "Calendar" and "Local
				// Maps".
				if(!name.toLowerCase().contains(text.toLowerCase())){
					mAppList.remove(i);
				}
			}
			
			// Filtering refills from the unsorted copy, so the sort is reapplied each time.
			sort();
			
			notifyDataSetChanged();
			// Stored only after a successful filter, so add reuses the last applied text.
			mCurrentFilterStr = text;
		}
	}
	
	public int getCurrentSortType(){
		return mCurrentSortType;
	}
	
	public void setSortType(int sortType){
		mCurrentSortType = sortType;
	}
	
	/**
	 * Sorts and notifies only when the type changes; asking again for the current type does
	 * nothing.
	 */
	public void sort(int sortType){
		if (mCurrentSortType != sortType) {

			mCurrentSortType = sortType;
			sort();
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Bubble sort in place: each pass moves from the end toward i, swapping neighbours that
	 * compare reports out of order.
	 */
	protected void sort(){
		if (mAppList != null && mCurrentSortType > -1) {
			for (int i = 0; i < mAppList.size() - 1; i++) {
				for (int j = mAppList.size() - 2; j >= i; j--) {
					if(compare(mAppList.get(j),mAppList.get(j+1))){
						swap(mAppList,j,j+1);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when appInfo1 must come after appInfo2 for the current sort type; the
	 * descending types negate the ascending test.
	 */
	private boolean compare(AppInfo appInfo1,AppInfo appInfo2){
		boolean result = false;
		if(mCurrentSortType == SORT_BY_NAME_ASC || mCurrentSortType == SORT_BY_NAME_DESC){
			String name1 = appInfo1.getAppName();
			String name2 = appInfo2.getAppName();
			result = name1.compareToIgnoreCase(name2) > 0 ? true : false;
			if(mCurrentSortType == SORT_BY_NAME_DESC){
				result = result ? false : true;
			}
			
		} else if(mCurrentSortType == SORT_BY_SIZE_ASC || mCurrentSortType == SORT_BY_SIZE_DESC){
			long size1 = appInfo1.getAppSize();
			long size2 = appInfo2.getAppSize();
			result = size1 > size2 ? true : false;
			
			if(mCurrentSortType == SORT_BY_SIZE_DESC){
				result = result ? false : true;
			}
			
		} else if(mCurrentSortType == SORT_BY_DATE_ASC || mCurrentSortType == SORT_BY_DATE_DESC){
			
			long date1 = appInfo1.getAppLastModified();
			long date2 = appInfo2.getAppLastModified();
			result = date1 > date2 ? true : false;
			
			if(mCurrentSortType == SORT_BY_DATE_DESC){
				result = result ? false : true;
			}
			
		}
		
		
		return result;
	}
	
	private void swap(List list, int idx1, int idx2){
		Object obj1 = list.get(idx1);
		list.set(idx1,list.get(idx2));
		list.set(idx2, obj1);
	}
	
	/**
	 * Removes only the first entry with that package name from each list.
	 */
	public void remove(String packageName){
		if(mAppList != null){
			for(int i =0; i< mAppList.size(); i++){
				if(mAppList.get(i).getPackageName().equals(packageName)){
					mAppList.remove(i);
					break;
				}
			}
			for(int i =0; i< mFullAppList.size(); i++){
				if(mFullAppList.get(i).getPackageName().equals(packageName)){
					mFullAppList.remove(i);
					break;
				}
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends to the full list and reapplies the current filter, which also places the app by the
	 * current sort and notifies the view.
	 */
	public void add(AppInfo appInfo){
		if(mAppList != null){
			mFullAppList.add(appInfo);
			filter(mCurrentFilterStr);
		}
	}

	

	@Override
	public int getCount() {
		return mAppList == null ? 0 : mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList == null? null : mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is filtered or sorted.
		return position;
	}

}
