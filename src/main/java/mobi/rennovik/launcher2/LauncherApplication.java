/*
 * Sets up the launcher's shared state once per process. Preferences are initialised first, because
 * every grid lookup below reads them. Then come the icon cache, the database and the model, and
 * the model is registered for package broadcasts. Last, the static grid figures are derived from
 * the display size and density. Layouts read those public statics after this method has run, and
 * nothing else in this class writes them.
 */
package mobi.rennovik.launcher2;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import mobi.rennovik.launcher2.appdb.AppDB;
import mobi.rennovik.launcher2.settings.Preferences;

/**
 * Computes the home and drawer grid figures once at start, from the display and the stored grid
 * sizes, and owns the icon cache, the database and the model (which follows package changes). A
 * new grid size takes effect when the process starts again.
 */
public class LauncherApplication extends Application {
	// Sizes in dp that the drawer layout is built around.
	private static final int DRAWER_CELL_WIDTH_DP = 80;
	private static final int DRAWER_CELL_HEIGHT_DP = 80;
	private static final int STATUS_BAR_DP = 24;
	private static final int DRAWER_TAB_BAR_DP = 40;
	private static final int DRAWER_BOTTOM_BAR_DP = 56;
	private static final int DOC_BUTTON_WIDTH_DP = 48;

	private static final int DEFAULT_SCREEN_CELLS = 4;

	/**
	 * Written only in onCreate, so every reader sees the values fixed at process start.
	 */
	public static int mScreenShortAxisCells;
	public static int mScreenLongAxisCells;
	public static int mAppDrawerShortAxis;
	public static int mAppDrawerLongAxis;
	public static int mCalculatedAppDrawerShortAxis;
	public static int mCalculatedAppDrawerLongAxis;
	public static int mAppDrawerIndicatorBottomMargin;
	public static int mDocLeftLeftMargin;
	public static int mDocRightLeftMargin;
	public static int mAppsGridVSpacing;
	public static int mAppsGridHSpacing;
	public static int mAppsGridHPadding;

	private IconCache mIconCache;
	private AppDB mAppDB;
	private LauncherModel mModel;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any Preferences getter below.
		Preferences.init(this);
		mIconCache = new IconCache(this);
		mAppDB = new AppDB(this);
		mModel = new LauncherModel(this, mIconCache, mAppDB);

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		// The data scheme is required: package broadcasts carry a package: URI, and without the
		// scheme the filter would match none of them.
		registerReceiver(mModel, filter);

		mScreenShortAxisCells = Preferences.getScreenShortAxisValue(this, DEFAULT_SCREEN_CELLS);
		mScreenLongAxisCells = Preferences.getScreenLongAxisValue(this, DEFAULT_SCREEN_CELLS);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		// Taking the min and max makes the figures the same in portrait and landscape, so the
		// drawer grid is worked out for portrait.
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int cellWidth = (int) (DRAWER_CELL_WIDTH_DP * density);
		int cellHeight = (int) (DRAWER_CELL_HEIGHT_DP * density);
		int bottomBar = (int) (DRAWER_BOTTOM_BAR_DP * density);
		// The page lies between the status bar and tab bar above and the button bar below.
		int pageHeight = longSide - (int) ((STATUS_BAR_DP + DRAWER_TAB_BAR_DP) * density) - bottomBar;

		// For example, at density 2 on 720x1280, cellWidth is 160, so the short axis gets 720/160
		// = 4 cells. pageHeight is 1280 - 128 - 112 = 1040, so the long axis gets 1040/160 = 6
		// cells. The floor of 1 keeps at least one cell on very small displays.
		mCalculatedAppDrawerShortAxis = Math.max(1, shortSide / cellWidth);
		mCalculatedAppDrawerLongAxis = Math.max(1, pageHeight / cellHeight);
		// A stored drawer size wins, and the calculated count is only the default. A stored count
		// larger than what fits makes the free room negative, which the max(0, ...) below turns
		// into zero gaps.
		mAppDrawerShortAxis = Preferences.getAppDrawerShortAxisValue(this, mCalculatedAppDrawerShortAxis);
		mAppDrawerLongAxis = Preferences.getAppDrawerLongAxisValue(this, mCalculatedAppDrawerLongAxis);

		// The free room is shared out as equal gaps around and between the cells; the remainder
		// of the width goes to the side paddings.
		mAppsGridHSpacing = Math.max(0, (shortSide - mAppDrawerShortAxis * cellWidth) / (mAppDrawerShortAxis + 1));
		mAppsGridHPadding = Math.max(0, (shortSide - mAppDrawerShortAxis * cellWidth
				- (mAppDrawerShortAxis + 1) * mAppsGridHSpacing) / 2);
		// With 6 rows of 160 in 1040, the spacing is (1040-960)/7 = 11.
		mAppsGridVSpacing = Math.max(0, (pageHeight - mAppDrawerLongAxis * cellHeight) / (mAppDrawerLongAxis + 1));

		// The page indicator sits just above the button bar.
		mAppDrawerIndicatorBottomMargin = bottomBar;
		// The two outer bar buttons are centred on the first and last quarter of the width.
		int docButtonWidth = (int) (DOC_BUTTON_WIDTH_DP * density);
		// At density 2 the button is 96 px wide, so the margins are 180-48 = 132 and 540-48 = 492.
		// That centres each button on x = 180 and x = 540.
		mDocLeftLeftMargin = shortSide / 4 - docButtonWidth / 2;
		mDocRightLeftMargin = shortSide * 3 / 4 - docButtonWidth / 2;
	}

	public IconCache getIconCache() {
		return mIconCache;
	}

	public AppDB getAppDB() {
		return mAppDB;
	}

	public LauncherModel getModel() {
		return mModel;
	}
}
