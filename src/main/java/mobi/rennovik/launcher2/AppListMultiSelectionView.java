/*
 * Shows a text filter, a clear button and a checkable list of apps stacked vertically, and reports
 * which list rows are checked. The child views are found by tag once inflation finishes.
 * setAppList must then be called: it builds the adapter, pre-checks matching rows and hooks up the
 * filter field and the clear button. Each keystroke runs AppsFilter, which matches titles
 * case-insensitively against the full list and rebuilds the adapter's rows. The launcher passed to
 * setAppList supplies the icon cache from which every title and icon is read.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppListMultiSelectionView extends LinearLayout implements View.OnClickListener{

	public static final String TAG = "AppListMultiSelectionView";
	
	private Launcher mLauncher;
	private List<IconItemInfo> mAppList;
	private EditText mAppNameFilter;
	private Button mClearFilter;
	private ListView mAppListSelector;
	private AppsAdapter mAppsAdapter;
	
    /**
     * Inflates the child layout into this view itself. Both constructors call it, so the tagged
     * children already exist when onFinishInflate looks them up.
     */
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.app_list_multi_selection_view, this);
        setOrientation(VERTICAL);
    }
	
	public AppListMultiSelectionView(Context context) {
		super(context);
		init();
	}

    public AppListMultiSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	@Override
	protected void onFinishInflate() {
        super.onFinishInflate();
        // Each lookup throws as soon as a tagged child is missing, so the lookups after it are
        // skipped and those fields stay null; the failure is only logged.
        try {
            mAppNameFilter = (EditText) findViewWithTag("app_name_filter");
            if (mAppNameFilter == null) {
                throw new Resources.NotFoundException();
            }
            mClearFilter = (Button) findViewWithTag("clear_filter");
            if (mClearFilter == null) {
                throw new Resources.NotFoundException();
            }
            mAppListSelector = (ListView) findViewWithTag("app_list_selector");
            if (mAppListSelector == null) {
                throw new Resources.NotFoundException();
            }
            
        } catch (Resources.NotFoundException e) {
            // If we can't find necessary layout element, we won't proceed
            Log.e(TAG, "Can't find necessary layout elements");
        }

	    
	}

    /**
     * Precondition: selectedAppList is non-null, and every adapter item and selected item is a
     * ShortcutInfo, because both sides are cast. Rows are matched by comparing intent.toString()
     * on both sides. For example, with 3 apps and 2 selected, up to 3×2 string comparisons run,
     * and a row is checked when its intent string equals either selected one.
     */
    public void setAppList(Launcher launcher, List<IconItemInfo> appList, List<IconItemInfo> selectedAppList)
    {
    	MyLog.d(TAG, "setAppList");
        mLauncher = launcher;
        mAppList = appList;
        mAppsAdapter = new AppsAdapter(getContext(), mAppList);
        mAppListSelector.setAdapter(mAppsAdapter);

        //<-- Check the items whose intent matches one of the selected apps
        int N = mAppsAdapter.getCount();
        int M = selectedAppList.size();
        
        // The break stops the inner loop at the first match. Positions here are those of the
        // unfiltered list, because no filter has run yet on this new adapter.
        for(int i=0;i<N ;i++){
        	for(int j=0;j<M;j++){
        		if(((ShortcutInfo) mAppsAdapter.getItem(i)).intent.toString().equals(((ShortcutInfo)selectedAppList.get(j)).intent.toString())){
        			mAppListSelector.setItemChecked(i, true);
        			break;
        		}
        	}
        }
        
        //Add listener for filtering
        mAppNameFilter.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Filtering runs off the UI thread, and its result reaches the list later through
                // publishResults.
                mAppsAdapter.getFilter().filter(s);
            }
            
        });
        //Add listener for clear the filter
        mClearFilter.setOnClickListener(this);
    }
    
    /**
     * Keys are row positions in the adapter's current contents, and the values say whether each
     * row is checked.
     */
    public SparseBooleanArray getCheckedItemPositions()
    {
        return mAppListSelector.getCheckedItemPositions(); 
    }

	@Override
	public void onClick(View v) {
		// Setting empty text also fires the watcher from setAppList. The direct call below filters
		// with an empty constraint as well, which restores the full list.
		if (v.getTag().equals("clear_filter"))
		{
			mAppNameFilter.setText("");
			if (null != mAppsAdapter)
			{
				mAppsAdapter.getFilter().filter("");
			}
		}
		
	}
    
    /**
     * mAllApps is a snapshot taken at construction and is the only source the filter searches.
     * mFilteredApps is the list getView reads, and publishResults keeps the adapter's rows in step
     * with it.
     */
    public class AppsAdapter extends ArrayAdapter<IconItemInfo>{

        private List<IconItemInfo> mAllApps;
        private List<IconItemInfo> mFilteredApps;
        private LayoutInflater mInflater;
        private Filter mAppsFilter;
        public AppsAdapter(Context context, List<IconItemInfo> apps) {
            // The resource id 0 is never used for inflation, because getView inflates its own row
            // layout.
            super(context, 0, apps);
            mAllApps = new ArrayList<IconItemInfo>(apps);
            mFilteredApps = new ArrayList<IconItemInfo>(apps);
            mAppsFilter = new AppsFilter();
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * Returns the filter built in the constructor, and creates one again if the field has
         * become null.
         */
        public Filter getFilter() {
            if(mAppsFilter == null) {
                mAppsFilter = new AppsFilter();
            }
            return mAppsFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	MyLog.d(TAG,"getView");
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.app_list_multi_selection_list_item, parent, false);
            } else {
                view = convertView;
            }

            // position indexes mFilteredApps, which matches the adapter's rows after each
            // publishResults.
            IconItemInfo item = mFilteredApps.get(position);
            if (item != null) {
                ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
                TextView appName = (TextView) view.findViewById(R.id.app_name);
                appName.setText(item.getTitle(mLauncher.getIconCache()));
                Bitmap appIconBitmap = item.getIcon(mLauncher.getIconCache());
                // DENSITY_NONE makes the icon draw at its pixel size, with no density scaling.
                appIconBitmap.setDensity(Bitmap.DENSITY_NONE);
                appIcon.setImageBitmap(appIconBitmap);
            }

            return view;
        }
        
        public class AppsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if ((constraint != null) && (constraint.toString().length() > 0)) {
                    constraint = constraint.toString().toLowerCase();
                    ArrayList<IconItemInfo> filteredApps = new ArrayList<IconItemInfo>();
                    for (int i = 0; i < mAllApps.size(); i++) {
                        IconItemInfo app = mAllApps.get(i);
                        String appName = app.getTitle(mLauncher.getIconCache()).toString();
                        if (appName.toLowerCase().contains(constraint)) {
                            filteredApps.add(app);
                        }
                    }
                    filterResults.values = filteredApps;
                    filterResults.count = filteredApps.size();
                } else {
                    synchronized (mAllApps) {
                        filterResults.values = mAllApps;
                        filterResults.count = mAllApps.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                // Runs on the UI thread. The rows are replaced with clear and add, so getCount and
                // getItem match mFilteredApps, which getView indexes.
                mFilteredApps = (List<IconItemInfo>) results.values;
                notifyDataSetChanged();
                clear();
                int count = mFilteredApps.size();
                for (int i = 0; i < count; i++) {
                    add(mFilteredApps.get(i));
                }
                notifyDataSetInvalidated();
            }
            
        }
    }
}
