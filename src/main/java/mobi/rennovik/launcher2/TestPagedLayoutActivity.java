/*
 * An activity that shows the test_paged_layout screen with no title bar and passes multi-touch
 * events to a pinch-scale detector. It also defines two adapters that draw IconItemInfo entries as
 * boxed TextViews with the icon above the title. AppsAdapter shows at most 16 entries.
 * PagedAppsAdapter shows one fixed-size page of a shared list by adding page × pageSize to each
 * position. Both adapters are inner classes and read icons and titles through the enclosing
 * activity's mIconCache field.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TestPagedLayoutActivity extends Activity implements View.OnClickListener{
	private IconCache mIconCache;
	private LauncherModel mModel;
	private LauncherApplication mLauncherApp;
	public ScaleGestureDetector mScaleDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.test_paged_layout);
		TextView textView = (TextView) findViewById(R.id.textView1);
		textView.setOnClickListener(this);
		
		// Returning false for a factor of 0.7 or less leaves the step unconsumed, so the detector
		// measures the next factor from the last accepted event instead of this one.
		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener(){

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();
				return scaleFactor > 0.7f;
			}
			
		});
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only events with two or more pointers reach the detector, and every event still goes on
		// to the default Activity handling.
		if (ev.getPointerCount() > 1) {
			mScaleDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}


	@Override
	public void onClick(View v) {
	}

	public class AppsAdapter extends ArrayAdapter<IconItemInfo> {
        private final LayoutInflater mInflater;

        public AppsAdapter(Context context, ArrayList<IconItemInfo> appList) {
            // Resource id 0 is passed because getView inflates its own layout and never lets
            // ArrayAdapter build rows.
            super(context, 0, appList);
            mInflater = LayoutInflater.from(context);
        }		

		@Override
		public int getCount() {	
			// Caps the count at 16, so 20 apps show 16 rows and 10 apps show 10; rows past the cap
			// are never requested from getView.
			return super.getCount() <= 16 ? super.getCount() : 16; 
		}

		public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
            }

            // The cast requires the root of application_boxed to be a TextView, because icon and
            // title both go onto this one view.
            final TextView textView = (TextView) convertView;
            final IconItemInfo info = getItem(position);
            Bitmap icon = info.getIcon(mIconCache);
            // DENSITY_NONE makes the BitmapDrawable skip density scaling, so the icon is drawn at
            // its pixel size.
            icon.setDensity(Bitmap.DENSITY_NONE);
                
            textView.setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(icon), null, null);
            textView.setText(info.getTitle(mIconCache));
            
            return convertView;
		}
		
	}
	
	
	/**
	 * Exposes only one page of appList: getCount gives that page's size and getItem shifts
	 * positions by mPage × mPageSize.
	 */
	public class PagedAppsAdapter extends ArrayAdapter<IconItemInfo> {
		private final LayoutInflater mInflater;
		private int mPageSize;
		private int mPage = 0;
		private ArrayList<IconItemInfo> mApps;
		private ArrayList<Integer> mSelectedIndexes;
		public PagedAppsAdapter(Context context, ArrayList<IconItemInfo> appList, int pageSize, int page) {
    		super(context, 0, appList);       
            mInflater = LayoutInflater.from(context);
            mPageSize = pageSize;  
            mApps = appList;
            mPage = page;
        }
		
		/**
		 * Rounds up: 17 apps with a page size of 8 give 17/8 = 2, and the remainder 1 adds a page,
		 * for 3. mPageSize must be positive or the division throws.
		 */
		public int getPageCount() {
			int size = mApps.size();
			int pages = size/mPageSize;
			pages += (size % mPageSize)>0 ? 1 :0;
			
			return pages;
		}
		
		/**
		 * The list is created on the first add, and repeated indexes are kept as separate entries.
		 */
		public void addSelectedIndex(int index) { 
			if(mSelectedIndexes == null) {
				mSelectedIndexes = new ArrayList<Integer>();
			}
			mSelectedIndexes.add(index);
		}
		
		/**
		 * Dropping the list means the next addSelectedIndex starts a fresh one.
		 */
		public void clearSelection() {
			if (mSelectedIndexes != null) {
				mSelectedIndexes = null;
			}
		}

		@Override
		public int getCount() {
			int count;
			if (mApps.size() == 0) {
				count = 0;
			} else {
				// With 17 apps and a page size of 8, pages 0 and 1 return 8 and page 2 returns 17
				// % 8 = 1. With 16 apps the remainder is 0, so the last page returns a full 8.
				if (mPage < getPageCount() - 1) { // Not last page
					count = mPageSize;
				} else {
					count = mApps.size()%mPageSize;
					count = count == 0 ? mPageSize : count;
				}
			}
			
			return count;
		}

		@Override
		public IconItemInfo getItem(int position) {
			// Converts a page-relative position to a list index: page 2, size 8, position 0 reads
			// item 16.
			return super.getItem(mPage * mPageSize + position);	
		}
			

		public View getView(int position, View convertView, ViewGroup parent) {  
			System.currentTimeMillis();
			
			if (convertView == null) {
			    convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
			}
			
			final TextView textView = (TextView) convertView;
			final IconItemInfo info = getItem(position);
			Bitmap icon = info.getIcon(mIconCache);
			icon.setDensity(Bitmap.DENSITY_NONE);
			textView.setCompoundDrawablesWithIntrinsicBounds(null,
			       new BitmapDrawable(icon), null, null);
			textView.setText(info.getTitle(mIconCache));
			return convertView;
		}		
	}
}
