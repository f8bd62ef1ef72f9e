/*
 * Shows the app drawer as a paged grid on a ViewPager that seems to loop, with an optional folders
 * page ahead of the pages of app icons. addApps, removeApps, updateApps and their folder variants
 * keep three lists (visible apps, hidden apps, folders) sorted by insertion. The pager's adapters
 * read these same lists by page, and notifyAllDataSetChanged refreshes the grids that are
 * attached. setLauncher must run first, because it finds the child views, sizes the page and
 * builds the pager. setDragController then registers the drop zones, and the tabs re-sort the apps
 * by name or by launch count on posted runnables.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.rennovik.launcher2.settings.Preferences;

@SuppressWarnings("deprecation")
public class AllAppsPaged2D extends RelativeLayout implements AllAppsView,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener, DragSource, DropTarget,
		DragController.DragListener, PageIndicator.Callback, ViewPager.OnPageChangeListener {
	
	public static final String TAG = "AllAppsPaged2D";
	
	/**
	 * getCount multiplies the page count by this, and realToPhisicalPage starts in the middle
	 * copy, so the user can swipe either way for thousands of cycles; with 3 pages the count is
	 * 30000 and real page 0 sits at position 15000.
	 */
	public static final int LOOP_COUNT = 10000; 

	/**
	 * Zoom target from 0 (closed) to 1 (open); isVisible tests it against 0.001 and isOpaque
	 * against 0.999, and onAnimationEnd snaps it to exactly 0 or 1.
	 */
	private float mZoom;

	Launcher mLauncher;
	DragController mDragController;

	private ImageButton mHomeButton;
	private ImageButton mAppManagerButton;
	private ImageButton mAppSearchButton;
	private ImageButton mMarketButton;

	LinearLayout mAllAppsTopBar;
	RelativeLayout mAllAppsButtonBar;
	ViewPager mAllAppsViewPager;
	
	LinearLayout mTabLayout;
	LinearLayout mCurrentTab;

	MoveZone mMoveZone;
	UninstallZone mUninstallZone;

	PageIndicator mPageIndicator;
	PageDetail mPageDetail;

	/**
	 * Replaced in initGridSize by short axis times long axis. It also caps the folder count,
	 * because the folders page has only one grid.
	 */
	int mPageSize = 16;
	/**
	 * Kept in the order of the current drawer comparator by addApps; the sort methods reorder it
	 * in place. Every AppsAdapter is backed by this same list.
	 */
	private final ArrayList<IconItemInfo> mAppsList = new ArrayList<IconItemInfo>();
	/**
	 * Hidden apps never appear on a page, but removeApps still searches them when an item is
	 * missing from the visible list.
	 */
	private final ArrayList<IconItemInfo> mHiddenAppsList = new ArrayList<IconItemInfo>();
	/**
	 * Holds only UserFolderInfo entries, kept in folder-name order; FoldersAdapter shows it
	 * directly.
	 */
	private final ArrayList<IconItemInfo> mAllFoldersList = new ArrayList<IconItemInfo>();
	
	/**
	 * Absolute indexes into mAppsList that are drawn highlighted. locateApp fills it, and any
	 * click or onClose empties it.
	 */
	private ArrayList<Integer> mSelectedIndexes = new ArrayList<Integer>();
	
	/**
	 * Until the first addApps, getPageCount reports 0, so the pager has no pages.
	 */
	private boolean mAllAppsListInited = false;
	
	/**
	 * The first added app whose package is "com.android.vending"; the market button launches it.
	 */
	private ShortcutInfo mMarketAppInfo = null;

	/**
	 * Created on the constructing thread, so posted sorts and refreshes run on that thread after
	 * the current event.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Real page index, counting the folders page as 0 when it is shown.
	 */
	private int mCurrentPage = 0;
	/**
	 * Page saved when the launch-count tab is chosen, restored by sortAlphaBetic; -1 means nothing
	 * saved.
	 */
	private int mAlphaBeticSavedPage = -1;

	LayoutInflater mInflater;

	/**
	 * Starts GONE; zoom makes it visible. The tab and drop-zone animations are built here once.
	 */
	public AllAppsPaged2D(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		setVisibility(View.GONE);
		setSoundEffectsEnabled(false);
		initAnimation();
	}

	public AllAppsPaged2D(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	private AnimationSet mInFromTopAnimation;
	private AnimationSet mInFromBottomAnimation;

	private AnimationSet mOutToTopAnimation;
	private AnimationSet mOutToBottomAnimation;

	/**
	 * Builds four 200 ms slides with fades. The "in" sets move from one full own height away to
	 * rest and the "out" sets do the reverse. The top pair is used by the uninstall zone and the
	 * bottom pair by the move zone. The null checks make repeated calls do nothing.
	 */
	private void initAnimation() {
		if (mInFromTopAnimation == null) {
			mInFromTopAnimation = new FastAnimationSet();
			AnimationSet animationSet = mInFromTopAnimation;
			animationSet.setInterpolator(new AccelerateInterpolator());
			animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
			// A Y start of -1.0 relative to self places the view one full height above its resting
			// place; the bottom variant uses +1.0.
			animationSet.addAnimation(new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f));
			mInFromTopAnimation.setDuration(200);
		}

		if (mInFromBottomAnimation == null) {
			mInFromBottomAnimation = new FastAnimationSet();
			AnimationSet animationSet = mInFromBottomAnimation;
			animationSet.setInterpolator(new AccelerateInterpolator());
			animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
			animationSet.addAnimation(new TranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f));
			mInFromBottomAnimation.setDuration(200);
		}

		if (mOutToTopAnimation == null) {
			mOutToTopAnimation = new FastAnimationSet();
			AnimationSet animationSet = mOutToTopAnimation;
			animationSet.setInterpolator(new AccelerateInterpolator());
			animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
			animationSet.addAnimation(new FastTranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f));
			animationSet.setDuration(200);
		}

		if (mOutToBottomAnimation == null) {
			mOutToBottomAnimation = new FastAnimationSet();
			AnimationSet animationSet = mOutToBottomAnimation;
			animationSet.setInterpolator(new AccelerateInterpolator());
			animationSet.addAnimation(new AlphaAnimation(1.0f, 0f));
			animationSet.addAnimation(new FastTranslateAnimation(
					Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f));
			animationSet.setDuration(200);
		}
	}

	@Override
	protected void onFinishInflate() {
		MyLog.d(TAG, "onFinishInflate");
		super.onFinishInflate();
	}

	/**
	 * Needs mPageIndicator, so it runs after setupViews. A 4 by 4 grid gives mPageSize 16.
	 */
	private void initGridSize() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPageIndicator.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, LauncherApplication.mAppDrawerIndicatorBottomMargin);
		mPageIndicator.setLayoutParams(layoutParams);
		
		mPageSize = LauncherApplication.mAppDrawerShortAxis
				* LauncherApplication.mAppDrawerLongAxis;
	}

	private void setupListeners() {
		mHomeButton.setOnClickListener(this);
		mAppManagerButton.setOnClickListener(this);
		mAppSearchButton.setOnClickListener(this);
		mMarketButton.setOnClickListener(this);
	}
	
	/**
	 * Opens on real page 1 when the folders page is shown, so the first app page comes first.
	 * setAdapter reads getCount at once.
	 */
	private void initPages() {	
		mCurrentPage = showFoldersPage() ? 1 : 0;
		
		mAllAppsPagerAdapter = new AllAppsPagerAdapter(getContext());
		mAllAppsViewPager.setAdapter(mAllAppsPagerAdapter);
		mAllAppsViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Preselects the tab whose index equals the saved last-used tab. The tabs are then handled by
	 * the LinearLayout branch of onClick.
	 */
	private void initTabs() {
		int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			LinearLayout tabChildLayout = (LinearLayout) mTabLayout.getChildAt(i);
			tabChildLayout.setOnClickListener(this);
			if (i == Preferences.getInstance().getAppDrawerLastUsingTab()) {
				mCurrentTab = tabChildLayout;
				mCurrentTab.setSelected(true);
			}
		}
	}
	
	/**
	 * focusSearch returns null for every direction but up, so keyboard focus can leave this button
	 * only upward.
	 */
	static public class HomeButton extends ImageButton {
        public HomeButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public View focusSearch(int direction) {
            return direction == View.FOCUS_UP ? super.focusSearch(direction) : null;
        }
    }
	
	/**
	 * Tag lookups that fail throw NotFoundException only to reach the single log line. Fields
	 * found before the failure stay set and later ones stay null; the lookups by id are not
	 * checked.
	 */
	private void setupViews() {
		try {
			mAllAppsTopBar = (LinearLayout) findViewWithTag("all_apps_top_bar");
			if (mAllAppsTopBar == null) {
				throw new android.content.res.Resources.NotFoundException();
			}

			mTabLayout = (LinearLayout) findViewWithTag("tab_layout");
			if (mTabLayout == null) {
				throw new android.content.res.Resources.NotFoundException();
			}
			
			mPageIndicator = (PageIndicator) findViewById(R.id.all_apps_page_indicator);
			mPageDetail = (PageDetail) findViewById(R.id.all_apps_page_detail);
			
			mAllAppsViewPager = (ViewPager) findViewById(R.id.all_apps_view_pager);
			
			mHomeButton = (ImageButton) findViewWithTag("all_apps_2d_home");
			if (mHomeButton == null) {
				throw new android.content.res.Resources.NotFoundException();
			}

			mAppManagerButton = (ImageButton) findViewWithTag("all_apps_manager");
			if (mAppManagerButton == null) {
				throw new android.content.res.Resources.NotFoundException();
			}
			LayoutParams layoutParams = createDocButtonLayoutParams();
			layoutParams.leftMargin = LauncherApplication.mDocLeftLeftMargin;
			mAppManagerButton.setLayoutParams(layoutParams);

			mAppSearchButton = (ImageButton) findViewWithTag("all_apps_search");
			if (mAppSearchButton == null) {
				throw new android.content.res.Resources.NotFoundException();
			}

			mMarketButton = (ImageButton) findViewWithTag("app_market");
			if (mMarketButton == null) {
				throw new android.content.res.Resources.NotFoundException();
			}
			layoutParams = createDocButtonLayoutParams();
			layoutParams.leftMargin = LauncherApplication.mDocRightLeftMargin;
			mMarketButton.setLayoutParams(layoutParams);
			
			mAllAppsButtonBar = (RelativeLayout) findViewById(R.id.all_apps_button_bar);

			mMoveZone = (MoveZone) findViewById(R.id.move_zone);
			mUninstallZone = (UninstallZone) findViewById(R.id.uninstall_zone);

		} catch (android.content.res.Resources.NotFoundException e) {
			Log.e(TAG, "Can't find necessary layout elements for AllApps2D");
		}
	}
	
	/**
	 * Wrap-content params centered vertically in the button bar; the caller adds the left margin.
	 */
	private LayoutParams createDocButtonLayoutParams() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		return layoutParams;
	}
	
	/**
	 * Jumps to the copy of the page in the middle of the loop, with no smooth scroll.
	 */
	@Override
	public void OnIndicatorClick(int page) {
		mAllAppsViewPager.setCurrentItem(realToPhisicalPage(page), false);
	}

	@Override
	public void scroll(int offset, int duration) {
	}

	/**
	 * Swaps the bars and page indicator for the two drop zones. Each zone's slide-in starts before
	 * it is made visible.
	 */
	public void onDragStart(DragSource source, Object info, int dragAction) {
		mAllAppsButtonBar.setVisibility(View.GONE);
		mAllAppsTopBar.setVisibility(View.GONE);
		mPageIndicator.setVisibility(View.GONE);
		mMoveZone.startAnimation(mInFromBottomAnimation);
		mUninstallZone.startAnimation(mInFromTopAnimation);
		mMoveZone.setVisibility(View.VISIBLE);
		mUninstallZone.setVisibility(View.VISIBLE);
	}

	public void onDragEnd() {
		mAllAppsButtonBar.setVisibility(View.VISIBLE);
		mAllAppsTopBar.setVisibility(View.VISIBLE);
		mPageIndicator.setVisibility(View.VISIBLE);
		mMoveZone.startAnimation(mOutToBottomAnimation);
		mUninstallZone.startAnimation(mOutToTopAnimation);
		mMoveZone.setVisibility(View.GONE);
		mUninstallZone.setVisibility(View.GONE);
	}

	/**
	 * The drawer itself is never a drop target: these callbacks do nothing and acceptDrop returns
	 * false. Drops land on the move zone, the uninstall zone or folder icons.
	 */
	public void onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
	}

	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
	}

	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
	}

	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
	}

	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		return false;
	}

	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, DragView dragView, Object dragInfo,
			Rect recycle) {
		return null;
	}

	public void onDropCompleted(View target, boolean success) {
	}

	/**
	 * Clears any highlight first, then dispatches on the view's type and tag, so every tab and
	 * button must carry a non-null tag.
	 */
	public void onClick(View v) {
		clearAppsSelection();
		
		if (v instanceof LinearLayout) {
			if (mCurrentTab != null) mCurrentTab.setSelected(false);
			mCurrentTab = (LinearLayout)v;
			mCurrentTab.setSelected(true);
			// Choosing a tab only posts the matching sort; the sort itself saves the tab choice
			// when it runs.
			if (v.getTag().equals("tab_all_apps")) {
				sortAlphaBetic();
			} else if (v.getTag().equals("tab_genius")) {
				sortGenius();
			}
		} else if (v instanceof ImageButton) {
			if (v.getTag().equals("all_apps_2d_home")) {
				mLauncher.closeAllApps(true);
			} else if (v.getTag().equals("all_apps_manager")) {
				Intent intent = new Intent(mLauncher, AppManagerActivity.class);
				mLauncher.startActivity(intent);
			} else if (v.getTag().equals("all_apps_search")) {
				Intent intent = new Intent(mLauncher, SearchActivity.class);
				mLauncher.startActivity(intent);
			} else if (v.getTag().equals("app_market")) {
				if (mMarketAppInfo != null) {
					mLauncher.startActivitySafely(mMarketAppInfo.intent, "market", "App Drawer Market");
				} else {
				    Toast.makeText(mLauncher, "Market is not installed.", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v instanceof TextView) {
			// A text label inside a tab is re-dispatched as a click on its parent layout, so it
			// selects that tab.
			onClick((View)v.getParent());
		}
	}

	/**
	 * Outside touch mode it returns false so default handling applies. Otherwise it always
	 * consumes the press, even when there is no item. A ShortcutInfo is dragged as a new
	 * ShortcutInfo built from it, not as the list's own entry.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (!v.isInTouchMode()) {
			return false;
		}

		IconItemInfo itemInfo = (IconItemInfo) parent.getItemAtPosition(position);

		if (itemInfo != null) {
			if (itemInfo instanceof ShortcutInfo) {
				itemInfo = new ShortcutInfo((ShortcutInfo) itemInfo);
			}
			
			mDragController.startDrag(v, this,
					itemInfo, DragController.DRAG_ACTION_MOVE);
		}
		
		return true;
	}

	/**
	 * Apps launch with a label taken from the current tab, lose their new-installed flag and get a
	 * posted refresh. Folders open. A null item is the folders page's trailing add slot, so it
	 * opens the folder title editor.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		clearAppsSelection();
		IconItemInfo itemInfo = (IconItemInfo) parent
				.getItemAtPosition(position);
		if (itemInfo instanceof ShortcutInfo) {
			String currentPage = "";
			if (mCurrentTab != null) {
				if (mCurrentTab.getTag().equals("tab_all_apps")) {
					currentPage = "All Apps";
				} else {
					currentPage = "Genius";
				}
			}
			ShortcutInfo appInfo = (ShortcutInfo) parent.getItemAtPosition(position);
			mLauncher.startActivitySafely(appInfo.intent, appInfo, "App Drawer", currentPage);
			if (appInfo.isNewInstalled()) {
				appInfo.newInstalled = false;
			}
			notifyAllDataSetChangedInUIThread();
		} else if (itemInfo instanceof FolderInfo) {
			mLauncher.openFolder((FolderInfo) itemInfo);
		} else if (itemInfo == null) {
			mLauncher.openFolderTitleEditor();
		}
	}

	/**
	 * The order matters. setupViews supplies the views, initGridSize needs the page indicator,
	 * initPages needs mPageSize for the adapter, and the listeners need the buttons. It must also
	 * precede setApps, because addApps uses the pager and the indicator.
	 */
	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;

		setupViews();
		initGridSize();
		initTabs();
		initPages();
		setupListeners();

		mMoveZone.setLauncher(launcher);
		mUninstallZone.setLauncher(launcher);
	}

	/**
	 * Needs the zones found by setLauncher, so it must be called after it.
	 */
	public void setDragController(DragController dragger) {
		mDragController = dragger;
		mDragController.addDropTarget(mMoveZone);
		mDragController.addDropTarget(mUninstallZone);
	}

	/**
	 * A zoom above 0.001 opens the drawer: it is brought to the front, made visible and faded in.
	 * Any other value fades it out. Without animation, onAnimationEnd runs at once; with
	 * animation, the view system calls it when the fade finishes.
	 */
	public void zoom(float zoom, boolean animate) {
		cancelLongPress();
		mZoom = zoom;
		if (isVisible()) {
			mLauncher.zoomed(mZoom);
			getParent().bringChildToFront(this);
			setVisibility(View.VISIBLE);
			if (animate) {
				startAnimation(AnimationUtils.loadAnimation(getContext(),
						R.anim.all_apps_2d_fade_in));
			} else {
				onAnimationEnd();
			}
		} else {
			if (animate) {
				startAnimation(AnimationUtils.loadAnimation(getContext(),
						R.anim.all_apps_2d_fade_out));
			} else {
				onAnimationEnd();
			}
		}
	}
	
	/**
	 * Overrides View.onAnimationEnd. It settles the zoom to 0 (GONE) or 1 (focused) and reports
	 * the final value to the launcher.
	 */
	protected void onAnimationEnd() {
		if (!isVisible()) {
			setVisibility(View.GONE);
			mZoom = 0.0f;
		} else {
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			mZoom = 1.0f;
		}
		mLauncher.zoomed(mZoom);
	}

	public boolean isVisible() {
		return mZoom > 0.001f;
	}

	public boolean isOpaque() {
		return mZoom > 0.999f;
	}

	@Override
	public void setApps(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "setApps");
		
		mAppsList.clear();
		mHiddenAppsList.clear();

		notifyAllDataSetChanged();

		addApps(list);
	}

	/**
	 * Only ShortcutInfo entries are kept; other item types are skipped. A binary search under the
	 * current comparator finds the insertion point, so the list stays sorted without a full sort.
	 */
	public void addApps(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "addApps: " + list.size());
		final int N = list.size();
		
		for (int i = 0; i < N; i++) {
			final IconItemInfo itemInfo = list.get(i);

			if (itemInfo instanceof ShortcutInfo) {
				final ShortcutInfo shortcutInfo = (ShortcutInfo) itemInfo;
				// Each added shortcut's intent must have a component, or this line throws.
				if (mMarketAppInfo == null && shortcutInfo.intent.getComponent().getPackageName().equals("com.android.vending")) {
					mMarketAppInfo = shortcutInfo;
				}
				if (shortcutInfo.isHidden()) {
					mHiddenAppsList.add(shortcutInfo);
				} else {
					int index = Collections.binarySearch(mAppsList, itemInfo, Preferences.getInstance().getCurrentDrawerComparator());
		            // A miss returns -(insertion point + 1): -3 means insert at 2. A hit inserts
		            // at the matching index, so equal entries can sit side by side.
		            if (index < 0) {
		                index = -(index+1);
		            }
		            mAppsList.add(index, itemInfo);
				}
			}
		}
		
		// Once set, getPageCount stops returning 0.
		if (!mAllAppsListInited) mAllAppsListInited = true;
		
		// With the launch-count tab saved, the list is re-sorted by launch count on a posted
		// runnable; otherwise the grids refresh as they are.
		if (Preferences.getInstance().getAppDrawerLastUsingTab() == 1) {
			sortGenius();
		} else {
			notifyAllDataSetChanged();
		}
		
		// The page count may have changed, so the pager is re-centered on the current page and the
		// indicator rebuilt.
		mAllAppsViewPager.setCurrentItem(realToPhisicalPage(mCurrentPage), false);
		mPageIndicator.init(getPageCount(), mCurrentPage, this);
	}

	@Override
	public void setFolders(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "setFolders");

		mAllFoldersList.clear();
		notifyAllDataSetChanged();
		addFolders(list);
	}

	@Override
	public void addFolders(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "addFolders: " + list.size());
		final int N = list.size();
		
		for (int i = 0; i < N; i++) {
			final IconItemInfo itemInfo = list.get(i);

			if (itemInfo instanceof UserFolderInfo) {
				int index = Collections.binarySearch(mAllFoldersList, itemInfo, Preferences.getInstance().getFolderNameComparator());
	            if (index < 0) {
	                index = -(index+1);
	            }
	            mAllFoldersList.add(index, itemInfo);
			}
		}
		
		if (showFoldersPage()) {
			MyLog.d(TAG, "showFoldersPage");
			notifyAllDataSetChanged();
		} else {
			MyLog.d(TAG, "not showFoldersPage");
		}
	}

	@Override
	public void removeApps(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "removeApps: " + list.size());
		final int N = list.size();
		for (int i = 0; i < N; i++) {
			final IconItemInfo itemInfo = list.get(i);

			int index;
			if (itemInfo instanceof ShortcutInfo) {
				final ShortcutInfo item = (ShortcutInfo) itemInfo;
				index = findAppByComponent(mAppsList, item);
			} else {
				index = findAppById(mAppsList, itemInfo);
			}
			
			if (index >= 0) {
				mAppsList.remove(index);
				// Removing a visible app can shrink the page count, so the pager and indicator are
				// rebuilt right away.
				notifyAllDataSetChanged();
				mAllAppsViewPager.setCurrentItem(realToPhisicalPage(mCurrentPage), false);
				mPageIndicator.init(getPageCount(), mCurrentPage, this);
			} else {
				if (itemInfo instanceof ShortcutInfo) {
					final ShortcutInfo item = (ShortcutInfo) itemInfo;
					index = findAppByComponent(mHiddenAppsList, item);
				} else {
					index = findAppById(mHiddenAppsList, itemInfo);
				}
				if (index >= 0) {
					mHiddenAppsList.remove(index);
				} else {
					Log.w(TAG, "couldn't find a match for item \"" + itemInfo + "\"");
				}
			}
		}
	}

	@Override
	public void removeFolders(ArrayList<? extends IconItemInfo> list) {
		final int N = list.size();
		for (int i = 0; i < N; i++) {
			final IconItemInfo itemInfo = list.get(i);

			if (itemInfo instanceof FolderInfo) {
				int index = findAppById(mAllFoldersList, itemInfo);
				if (index >= 0) {
					mAllFoldersList.remove(index);
				} else {
					Log.w(TAG, "couldn't find a match for item \"" + itemInfo + "\"");
				}
			}
		}
		if (showFoldersPage()) {
			notifyAllDataSetChanged();
		}
	}

	@Override
	public void updateApps(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "updateApps: " + list.size());
		removeApps(list);
		addApps(list);
		notifyAllDataSetChanged();
	}

	@Override
	public void updateFolders(ArrayList<? extends IconItemInfo> list) {
		MyLog.d(TAG, "updateFolders: " + list.size());
		removeFolders(list);
		addFolders(list);
		if (showFoldersPage()) {
			notifyAllDataSetChanged();
		}
	}

	@Override
	public void surrender() {
	}

	@Override
	public void sortApps() {
	}

	/**
	 * Returns the list itself, so callers see later changes, and any change they make shows on the
	 * pages.
	 */
	@Override
	public ArrayList<? extends IconItemInfo> getApps() {
		return mAppsList;
	}

	@Override
	public List<IconItemInfo> getHiddenApps() {
		return mHiddenAppsList;
	}

	@Override
	public void onClose() {
		clearAppsSelection();
	}

	@Override
	public void locateApp(ComponentName cn) {
		final int index = findAppByComponent(mAppsList, cn);
		mSelectedIndexes.add(index);
		notifyAllDataSetChanged();
		mAllAppsViewPager.setCurrentItem(realToPhisicalPage(getPageByIndex(index)), false);
	}

	@Override
	public void dumpState() {
		ShortcutInfo.dumpShortcutInfoList(TAG, "mAllAppsList", mAppsList);
	}

	/**
	 * Recycles one idle GridView and a pool of AppsAdapters as pages scroll. The single
	 * FoldersAdapter is made on first use and then reused.
	 */
	public class AllAppsPagerAdapter extends PagerAdapter {
		Context mContext;
		GridView mIdleGridView = null;
		List<AppsAdapter> mAppsAdapterList = new ArrayList<AppsAdapter>();
		List<AppsAdapter> mIdleAppsAdapterList = new ArrayList<AppsAdapter>();
		FoldersAdapter mFoldersAdapter = null; 
		public AllAppsPagerAdapter(Context context) {
			mContext = context;
		}

		// The pages are repeated LOOP_COUNT times so the pager appears to scroll endlessly.
		@Override
		public int getCount() {
			return getPageCount() * LOOP_COUNT;
		}
		
		int mPosition;

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Maps the looped position to a real page. With the folders page shown and 4 pages,
		 * position 20001 maps to 20001 % 4 = 1, which is apps page 0, because apps pages are
		 * shifted down by one behind the folders page.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			final int realPosition = phisicalToRealPage(position);
			GridView gridView;
			// No idle grid: inflate one and give it the column count, spacing, padding and item
			// listeners that a reused grid already has.
			if (mIdleGridView == null) {
				gridView = (GridView) mInflater.inflate(R.layout.all_apps_grid, null);
				gridView.setNumColumns(LauncherApplication.mAppDrawerShortAxis);
				gridView.setOnItemClickListener(AllAppsPaged2D.this);
				gridView.setOnItemLongClickListener(AllAppsPaged2D.this);
				gridView.setBackgroundColor(Color.TRANSPARENT);
				gridView.setCacheColorHint(Color.TRANSPARENT);
				gridView.setVerticalSpacing(LauncherApplication.mAppsGridVSpacing);
				gridView.setHorizontalSpacing(LauncherApplication.mAppsGridHSpacing);
				gridView.setPadding(
						LauncherApplication.mAppsGridHSpacing + LauncherApplication.mAppsGridHPadding, 
						LauncherApplication.mAppsGridVSpacing, 
						LauncherApplication.mAppsGridHSpacing + LauncherApplication.mAppsGridHPadding, 
						0);
			} else {
				gridView = mIdleGridView;
				mIdleGridView = null;
			}
			if (realPosition == 0 && showFoldersPage()) {
				if (mFoldersAdapter == null) {
					mFoldersAdapter = new FoldersAdapter(mContext);
				}
				gridView.setAdapter(mFoldersAdapter);
			} else {
				AppsAdapter appsAdapter;
				if (mIdleAppsAdapterList.size() == 0) {
					appsAdapter = new AppsAdapter(mContext);
					mAppsAdapterList.add(appsAdapter);
				} else {
					appsAdapter = mIdleAppsAdapterList.remove(0);
				}
				if (showFoldersPage() && realPosition > 0) {
					appsAdapter.setPage(realPosition - 1);
				} else {
					appsAdapter.setPage(realPosition);
				}
				gridView.setAdapter(appsAdapter);
			}
			// mPosition keeps its default of 0 here, so a real page above 0 is appended and page 0
			// is inserted first among the children.
			if (realPosition > mPosition) {
				container.addView(gridView);
			} else {
				container.addView(gridView, 0);
			}
			return gridView;
		}
		
		/**
		 * The removed grid becomes the single idle grid, replacing any earlier one, and its
		 * AppsAdapter returns to the pool.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			final int realPosition = phisicalToRealPage(position);
			final GridView gridView = (GridView) object;
			container.removeView(gridView); 
			mIdleGridView = gridView;
			
			Adapter adapter = gridView.getAdapter();
			if ( adapter instanceof AppsAdapter) {
				mAppsAdapterList.remove(adapter);
				mIdleAppsAdapterList.add((AppsAdapter) adapter);
			} else if (adapter instanceof FoldersAdapter) {
				// Its folder icons go with it: a grid that shows the folders again makes new ones.
				for (int i = 0; i < gridView.getChildCount(); i++) {
					mDragController.removeDropTarget((DropTarget) gridView.getChildAt(i));
				}
			}
		}
	}
	
	/**
	 * Its count is the folders plus one trailing add slot while there are fewer than mPageSize
	 * folders. With 16 per page, 5 folders give 6 cells and 16 folders give 16 cells.
	 */
	public class FoldersAdapter extends ArrayAdapter<IconItemInfo> {
		private final LayoutInflater mInflater;
		private Drawable mAddDrawable = null;
        public FoldersAdapter(Context context) {
            super(context, 0, mAllFoldersList);
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * The position just past the last folder is the add slot, which has no item.
         */
        public IconItemInfo getItem(int position) {
        	return position == mAllFoldersList.size() ? null : mAllFoldersList.get(position);
        }
        
        public int getCount() {
    		int N = mAllFoldersList.size();
    		return (N < mPageSize) ? (N + 1) : mPageSize;
    	}
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	boolean isCreateNew = false; 
        	if (convertView == null) {
                convertView = mInflater.inflate(R.layout.folder_icon_boxed, parent, false);
                isCreateNew = true; 
            }
        	FolderIcon folderIcon = (FolderIcon)convertView;
        	// The add slot shows the add icon with no title and is taken off the drop targets,
        	// since a recycled view may have been registered as a folder.
        	if (mAllFoldersList.size() < mPageSize && position == getCount() - 1) {
            	folderIcon.setCompoundDrawablesWithIntrinsicBounds(null, 
            			mLauncher.getIconCache().getAddIcon(mLauncher), null, null);
            	folderIcon.setText("");
            	mDragController.removeDropTarget(folderIcon);
            } else {
            	UserFolderInfo folderInfo = (UserFolderInfo) getItem(position);
                folderIcon.init(mLauncher, folderInfo);
                // Every shown folder icon is a drop target (grids reuse views). Removing it first
                // keeps a single registration if the same view is ever added twice.
                mDragController.removeDropTarget(folderIcon);
                mDragController.addDropTarget(folderIcon);
            }
            return convertView;
        }
    }
	
	/**
	 * Shows one page's slice of mAppsList. mPage counts app pages only; the folders page is not
	 * included.
	 */
	public class AppsAdapter extends ArrayAdapter<IconItemInfo> {
		int mPage = 0;

		public AppsAdapter(Context context) {
			super(context, 0, mAppsList);
		}
		
		/**
		 * With 16 per page, position 3 on page 2 reads index 2 * 16 + 3 = 35.
		 */
		public IconItemInfo getItem(int position) {
			return mAppsList.get(getIndexByPagedPosition(mPage, position));
		}
		
		/**
		 * A full page, the remainder on the last page, or 0 past the end.
		 */
		public int getCount() {
			return getPageSize(mPage);
		}
		
		public void setPage(int page) {
			this.mPage = page;
		}
		
		public int getPage() {
			return mPage;
		}
		
		/**
		 * Gives the absolute list index that getView compares with mSelectedIndexes.
		 */
		int getIndexByPagePosition(int position) {
			return mPage * mPageSize + position;
		}

		/**
		 * Recycles item views and highlights any cell whose absolute index is selected. The icon
		 * bitmap is given DENSITY_NONE, so it is drawn at its pixel size without density scaling.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
			}

			MarkedTextView textView = (MarkedTextView) convertView;
			final ShortcutInfo info = (ShortcutInfo)getItem(position);
			if (info == null) {
				convertView = null;
			} else {
				boolean isSelect = false;
				if (mSelectedIndexes != null && mSelectedIndexes.size() > 0) {
					int N = mSelectedIndexes.size();
					for (int i = 0; i < N; i++) {
						if (mSelectedIndexes.get(i) == getIndexByPagePosition(position)) {
							isSelect = true;
							break;
						}
					}
				}
				if (isSelect) {
					convertView.setBackgroundResource(R.drawable.focused_application_background);
				} else {
					convertView.setBackgroundDrawable(null);
				}
				final Bitmap iconBmp = info.getIcon(mLauncher.getIconCache());
				iconBmp.setDensity(Bitmap.DENSITY_NONE);
				textView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(iconBmp), null, null);  
				textView.setText(info.getTitle(mLauncher.getIconCache()));
				
				// The new mark stays only until the app has a launch count above zero; at that
				// point the flag is cleared here.
				if (info.isNewInstalled()) {
					if (mLauncher.getAppDB().getLaunchCounter(info) > 0) {
						info.newInstalled = false;
					} else {
						textView.setMarkBitmap(BitmapFactory.decodeResource(mLauncher.getResources(), R.drawable.new_installed));
					}
				} else {
					textView.clearMarkBitmap();
				}
			}

			return convertView;
		}
	}

	/**
	 * Reports a changing transform but no bound changes. The view system can then treat it as a
	 * drawing transform that never moves the view's layout bounds.
	 */
	private static class FastAnimationSet extends AnimationSet {
		FastAnimationSet() {
			super(false);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

	private static class FastTranslateAnimation extends TranslateAnimation {
		public FastTranslateAnimation(int fromXType, float fromXValue,
				int toXType, float toXValue, int fromYType, float fromYValue,
				int toYType, float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType,
					fromYValue, toYType, toYValue);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}
	
	/**
	 * Takes the item out of the first user folder that holds it and stops there; nothing on screen
	 * is refreshed.
	 */
	@Override
	public void removeFolderItem(ItemInfo info) {
		final int N = mAllFoldersList.size();
		for (int i = 0; i < N; i++) {
			final IconItemInfo itemInfo = mAllFoldersList.get(i);
			if (itemInfo instanceof UserFolderInfo) {
				final UserFolderInfo folderInfo = (UserFolderInfo) itemInfo;
				final boolean removed = folderInfo.contents.remove(info);
				if (removed) {
					return;
				}
			}
		}
	}
	
	AllAppsPagerAdapter mAllAppsPagerAdapter;
	
	/**
	 * The page detail is shown while the pager is dragged or settling and is hidden once it is
	 * idle.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) mPageDetail.hideOut(true); else mPageDetail.showUp(true);
	}

	/**
	 * The page detail shows the page under the pager's middle as "2/5" with the first letters of
	 * its first and last app titles; the folders page has no letters.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Uses the page that covers most of the screen: with an offset of 0.6 at position p it
		// reports p + 1. With 40 apps, 16 per page and no folders page, real page 2 spans indexes
		// 32 to min(48, 40) - 1 = 39. The folders page yields a negative first index, so it has no
		// letters.
		int page = phisicalToRealPage(positionOffset < 0.5f ? position : position + 1);
		mPageDetail.setPageNumber((page + 1) + "/" + getPageCount());
		int first = getIndexByPagedPosition(showFoldersPage() ? page - 1 : page, 0);
		mPageDetail.setPageLetterRange(first < 0 || first >= mAppsList.size() ? null
				: new LetterRange(initial(first), initial(Math.min(first + mPageSize, mAppsList.size()) - 1)));
	}

	/**
	 * Upper-cased first character of the app's title, or a space for an empty title.
	 */
	private char initial(int index) {
		CharSequence title = mAppsList.get(index).getTitle(mLauncher.getIconCache());
		return title.length() > 0 ? Character.toUpperCase(title.charAt(0)) : ' ';
	}

	@Override
	public void onPageSelected(int position) {
		final int realPosition = phisicalToRealPage(position);
		MyLog.d(TAG, "position: " + position + ", onPageSelected: " + realPosition);
		mCurrentPage = realPosition;
		mPageIndicator.gotoPage(realPosition);
	}
	
	/**
	 * Posted, so it runs after the current click. It restores the page saved when the launch-count
	 * tab was chosen and saves tab 0 as the last used.
	 */
	public void sortAlphaBetic() {
		mHandler.post(new Runnable() {
            @Override
            public void run() {
                Collections.sort(mAppsList, Preferences.getInstance().getAppNameComparator());
                if (mAlphaBeticSavedPage != -1) {
                	mAllAppsViewPager.setCurrentItem(realToPhisicalPage(mAlphaBeticSavedPage), false);
                	mAlphaBeticSavedPage = -1;
                }
                notifyAllDataSetChanged();
                Preferences.getInstance().saveAppDrawerLastUsingTab(0);
            }
        });
	}
	
	/**
	 * The current page is saved at once, before the posted sort runs. The order becomes the last
	 * running app, then the last installed app if it has never been launched, then the rest by
	 * launch count. Both special apps are moved to the front in reverse order to get this.
	 */
	public void sortGenius() {
		mAlphaBeticSavedPage = mCurrentPage;
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	Collections.sort(mAppsList, Preferences.getInstance().getLaunchCountComparator());
            	
            	ShortcutInfo lastAppInfo = null;
            	ShortcutInfo lastInstalledAppInfo = null;
                if (Launcher.LastRunningIntent != null) {
                	for (int i=0;i<mAppsList.size();i++) {
                		ShortcutInfo appInfo = (ShortcutInfo)mAppsList.get(i);
                    	if (appInfo.intent.getComponent().equals(Launcher.LastRunningIntent.getComponent())) {
                    		lastAppInfo = (ShortcutInfo) mAppsList.remove(i);
                    		break;
                    	}
                	}
                }
                
                if (LauncherModel.LastInstalledShortcutInfo != null) {
                	int launchCounter = mLauncher.getAppDB().getLaunchCounter(LauncherModel.LastInstalledShortcutInfo);
                	if (launchCounter == 0) {
                		for (int i=0;i<mAppsList.size();i++) {
                			ShortcutInfo appInfo = (ShortcutInfo)mAppsList.get(i);
                        	if (appInfo.intent.getComponent().equals(LauncherModel.LastInstalledShortcutInfo.intent.getComponent())) {
                        			lastInstalledAppInfo = (ShortcutInfo) mAppsList.remove(i);
                        			break;
                        	}
                		}
                	}
                }
                
                if (lastInstalledAppInfo != null) {
            		mAppsList.add(0, lastInstalledAppInfo);
            	}
                
        		if (lastAppInfo != null) {
        			mAppsList.add(0, lastAppInfo);
        		}
        		// Jumps to the first app page: 1 when the folders page is shown, else 0.
        		mAllAppsViewPager.setCurrentItem(realToPhisicalPage((showFoldersPage() && mAppsList != null) ? 1 : 0), false);
            	notifyAllDataSetChanged();
                Preferences.getInstance().saveAppDrawerLastUsingTab(1);
            }
        });
	}
	
	/**
	 * Refreshes only when something was highlighted, so repeated clicks cost nothing.
	 */
	private void clearAppsSelection() {
		if (mSelectedIndexes.size() > 0) {
			mSelectedIndexes.clear();
			notifyAllDataSetChanged();
		}
	}
	
	private static int findAppByComponent(final ArrayList<? extends IconItemInfo> list, ShortcutInfo item) {
		final ComponentName component = item.intent.getComponent();
		return findAppByComponent(list, component);
	}
	
	/**
	 * A null component matches nothing. Entries that are not shortcuts are skipped, and the first
	 * match wins.
	 */
	private static int findAppByComponent(final ArrayList<? extends IconItemInfo> list, ComponentName component) {
		if (component != null) {
			final int N = list.size();
			for (int i = 0; i < N; i++) {
				final IconItemInfo curItm = list.get(i);
				if (curItm instanceof ShortcutInfo) {
					final ShortcutInfo shortcutInfo = (ShortcutInfo) curItm;
					if (component.equals(shortcutInfo.intent.getComponent())) {
						return i;
					}
				}
			}
			return -1;
		}
		return -1;
	}
	
	private static int findAppById(final ArrayList<IconItemInfo> list, IconItemInfo item) {
		return findAppById(list, item.id);
	}
	
	/**
	 * An id of NO_ID never matches any entry.
	 */
	private static int findAppById(final ArrayList<IconItemInfo> list, long id) {
		if (id != ItemInfo.NO_ID) {
			final int N = list.size();
			for (int i = 0; i < N; i++) {
				final IconItemInfo curItm = list.get(i);
				if (curItm.id == id) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	/**
	 * Ceiling of apps over page size: 40 apps at 16 per page give 2 full pages plus 8, so 3; no
	 * apps give 0.
	 */
	int getAppsPageCount() {
		int N = mAppsList.size();
		int count = N / mPageSize;
		int M = N % mPageSize;
		if (M != 0) count++;
		return count;
	}
	
	/**
	 * Reads the preference on every call, so a changed setting shifts the page numbering at the
	 * next call.
	 */
	boolean showFoldersPage() {
		return !Preferences.getInstance().getFoldersPageHiding();
	}
	
	int getPageCount() {
		if (!mAllAppsListInited) {
			return 0;
		}
		return (showFoldersPage()) ? (getAppsPageCount() + 1) : getAppsPageCount();
	}
	
	/**
	 * Any position in any copy of the loop maps to its real page by the remainder.
	 */
	int phisicalToRealPage(int position) {
		return position % getPageCount();
	}
	
	/**
	 * With 4 pages, real page 1 maps to 4 * 10000 / 2 + 1 = 20001, whose remainder by 4 gives back
	 * 1.
	 */
	int realToPhisicalPage(int position) {
		return getPageCount() * LOOP_COUNT / 2 + position;
	}
		
	int getIndexByPagedPosition(int page, int position) {
		return page * mPageSize + position;
	}
	
	/**
	 * Rounds (index + 1) / size up and subtracts one, then adds one for the folders page. At 16
	 * per page, index 15 gives page 0 and index 16 gives page 1, or pages 1 and 2 with folders
	 * shown.
	 */
	int getPageByIndex(int index) {
		int page = ((index + 1) % mPageSize == 0) ? ((index + 1) / mPageSize) : ((index + 1) / mPageSize + 1);
		page--;
		if (showFoldersPage()) page++;
		return page;
	}
	
	/**
	 * With 40 apps at 16 per page, pages 0 and 1 hold 16, page 2 holds 8, and any later page holds
	 * 0.
	 */
	int getPageSize(int page) {
		int pageSize = 0;
		int pageCount = getAppsPageCount();
		if (page < pageCount - 1) {
			pageSize = mPageSize;
		} else if (page == pageCount - 1) {
			int N = mAppsList.size();
			pageSize = N % mPageSize;
			if (pageSize == 0) {
				pageSize = mPageSize;
			}
		}
		return pageSize;
	}
	
	/**
	 * Only grids attached to the pager are notified. The idle grid and pooled adapters read the
	 * lists again when they are next bound, and any adapter that is not an AppsAdapter is treated
	 * as the FoldersAdapter.
	 */
	void notifyAllDataSetChanged() {
		int N = mAllAppsViewPager.getChildCount();
		MyLog.d(TAG, "notifyAllDataSetChanged: " + N);
		for (int i = 0; i < N; i++) {
			GridView gridView = (GridView) mAllAppsViewPager.getChildAt(i);
			if (gridView != null) {
				Adapter adapter = gridView.getAdapter();
				if (adapter instanceof AppsAdapter) {
					AppsAdapter appsAdapter = (AppsAdapter)adapter;
					appsAdapter.notifyDataSetChanged();
				} else {
					FoldersAdapter foldersAdapter = (FoldersAdapter)adapter;
					foldersAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	void notifyAllDataSetChangedInUIThread() {
		mHandler.post(new Runnable() {
            @Override
            public void run() {
        		notifyAllDataSetChanged();
            }
        });
	}
	
	/**
	 * Re-sorts by launch count or refreshes, optionally resets to the first app page, then
	 * re-centers the pager and rebuilds the indicator. The launch-count sort is posted, so it runs
	 * after this page change.
	 */
	public void notifyDataSetChanged(boolean resetPage) {
		if (Preferences.getInstance().getAppDrawerLastUsingTab() == 1) {
			sortGenius();
		} else {
			notifyAllDataSetChanged();
		}
		
		if (resetPage) {
			if (showFoldersPage()) {
				mCurrentPage = 1;
			} else {
				mCurrentPage = 0;
			}
		}
		mAllAppsViewPager.setCurrentItem(realToPhisicalPage(mCurrentPage), false);
		mPageIndicator.init(getPageCount(), mCurrentPage, this);
	}
	
	public void gotoFoldersPage() {
		if (showFoldersPage()) {
			mCurrentPage = 0;
			mAllAppsViewPager.setCurrentItem(realToPhisicalPage(mCurrentPage), false);
			mPageIndicator.gotoPage(mCurrentPage);
		}
	}
	
	/**
	 * Refuses while the folders page is hidden, or once mPageSize folders fill its only page and
	 * the add slot is gone. Otherwise it shows the folders page and opens the title editor.
	 */
	public void onAddFolderMenuPerformed() {
		if (Preferences.getInstance().getFoldersPageHiding()) {
			Toast.makeText(mLauncher, mLauncher.getString(R.string.error_addfolder_on_folder_page_hidden, 
	    			mLauncher.getString(R.string.settings_hide_folders_page)), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mAllFoldersList.size() >= mPageSize) {
			Toast.makeText(mLauncher, mLauncher.getString(R.string.error_addfolder_out_of_bound, mPageSize), Toast.LENGTH_SHORT).show();
		} else {
			gotoFoldersPage();
			mLauncher.openFolderTitleEditor();
		}
	}
}
