/*
 * Runs the home screen. onCreate inflates the workspace screens, drawer, trash and screens
 * overview and connects them to one DragController. It then starts the shared model's loader,
 * whose Callbacks binds fill the drawer and desktop. Clicks, long presses, the menu key, back and
 * HOME are routed to the drawer, the overview, the one open folder and the widget flow. A widget
 * is added in three steps: the picker's choice allocates an id, the preview activity binds it, and
 * onActivityResult places it or frees the id. App launches are counted in the apps database and
 * queued in the track cache, which onPause sends.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import mobi.intuitit.android.widget.MyAppWidgetService;
import mobi.intuitit.android.widget.MySimpleRemoteViews;
import mobi.rennovik.launcher2.appdb.AppDB;
import mobi.rennovik.launcher2.settings.Preferences;
import mobi.rennovik.widgets.EZViewFlipper;

/**
 * The home screen: the workspace with its screens, the dock, the app drawer, folders and menus.
 */
public class Launcher extends Activity implements View.OnClickListener, View.OnLongClickListener,
        LauncherModel.Callbacks, VersionCheckEventListener {
    static final String TAG = "Launcher";

    /**
     * Account id handed to the tracker in onCreate.
     */
    private static final String TRACKER_ACCOUNT = "UA-00000000-1";

    /** widgets.Utils' update of the launcher's own widgets (extras remoteview or simpleremoteview, id or componentname). */
    static final String ACTION_UPDATE_MYWIDGET = "mobi.rennovik.launcher2.ACTION_UPDATE_MYWIDGET";
    /** A provider turns its placed widget (EXTRA_APPWIDGET_ID) into a scrollable one. */
    static final String ACTION_SCROLL_WIDGET_START = "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START";
    /**
     * Request code of the widget preview, checked in onActivityResult.
     */
    private static final int REQUEST_PICK_APPWIDGET = 1;

    /** The intent of the last app launched; the drawer's Genius tab puts that app first. */
    static Intent LastRunningIntent;

    /**
     * Parent of folders, editors and the hide view, and the anchor of the menu; its window token
     * also closes the soft keyboard.
     */
    ViewGroup mDragLayer;
    private Workspace mWorkspace;
    private DeleteZone mDeleteZone;
    private AllAppsPaged2D mAllAppsGrid;
    private ScreensBirdView mAllScreens;
    private DragController mDragController;
    private LauncherModel mModel;
    private IconCache mIconCache;
    private AppDB mAppDB;
    private Folder mOpenFolder;
    private AppsHideView mAppsHideView;
    private PopupMenu mMenu;
    private VersionChecker mVersionChecker;
    /**
     * Collects launch events until onPause hands them to the tracker.
     */
    private final TrackCache mTrackCache = new TrackCache();
    private GoogleAnalyticsTracker mTracker;
    /** The widget picked and the id allocated for it while its preview is open. */
    private EZWidget mPendingEZWidget;
    /**
     * -1 means no id is allocated; set in pickEZWidget and reset in onActivityResult.
     */
    private int mPendingAppWidgetId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model, icon cache and apps database belong to the application, so the application
        // class must be LauncherApplication.
        LauncherApplication app = (LauncherApplication) getApplication();
        mModel = app.getModel();
        mIconCache = app.getIconCache();
        mAppDB = app.getAppDB();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.launcher);
        // Views come first: the model gets this activity only after they exist, since its bind
        // calls write into them.
        setupViews();

        mModel.initialize(this);
        mModel.startLoader();

        mTracker = GoogleAnalyticsTracker.getInstance();
        mTracker.start(TRACKER_ACCOUNT, this);

        // Both receivers stay registered until onDestroy.
        registerReceiver(mLocateAppReceiver, new IntentFilter(SearchActivity.ACTION_LOCATE_APP));
        IntentFilter widgetFilter = new IntentFilter(ACTION_UPDATE_MYWIDGET);
        widgetFilter.addAction(ACTION_SCROLL_WIDGET_START);
        registerReceiver(mWidgetReceiver, widgetFilter);
        startService(new Intent(this, MyAppWidgetManagerService.class));
        // The launch intent is checked too; later intents arrive through onNewIntent.
        onSearchIntent(getIntent());

        mVersionChecker = new VersionChecker(this, false);
        mVersionChecker.setVersionCheckEventListener(this);
        mVersionChecker.checkUpdate();
    }

    private void setupViews() {
        mDragController = new DragController(this);
        mDragLayer = (ViewGroup) findViewById(R.id.drag_layer);
        mDragController.setDragLayer(mDragLayer);

        mWorkspace = (Workspace) findViewById(R.id.workspace);
        // One screen layout per configured screen count is inflated into the workspace before its
        // current screen is set, so the home screen index can refer to one of them.
        int screens = Preferences.getInstance().getScreenCount();
        for (int i = 0; i < screens; i++) {
            getLayoutInflater().inflate(R.layout.workspace_screen, mWorkspace);
        }
        mWorkspace.setLauncher(this);
        mWorkspace.setDragController(mDragController);
        mWorkspace.setCurrentScreen(getHomeScreen());
        mDragController.addDropTarget(mWorkspace);

        mAllAppsGrid = (AllAppsPaged2D) findViewById(R.id.all_apps_view);
        mAllAppsGrid.setLauncher(this);
        mAllAppsGrid.setDragController(mDragController);
        mDragController.addDragListener(mAllAppsGrid);

        // Registered after the drawer's zones, so a folder's item dropped on the trash reaches it first.
        mDeleteZone = (DeleteZone) findViewById(R.id.delete_zone);
        mDeleteZone.setLauncher(this);
        mDragController.addDropTarget(mDeleteZone);
        mDragController.addDragListener(mDeleteZone);

        // Its thumbnails register themselves as drop targets later, so they are asked first.
        mAllScreens = (ScreensBirdView) findViewById(R.id.all_screens_view);
        mAllScreens.setLauncher(this);
        mAllScreens.setWorkSpace(mWorkspace);
        mAllScreens.setDragcontroller(mDragController);
        mDragController.addDropTarget(mAllScreens);

        findViewById(R.id.all_apps_button).setOnClickListener(this);

        // The dock's left slot is a dial shortcut built here, not loaded from the database;
        // container -101 makes onClick track it as Dock and onLongClick ignore it.
        QuickBarShortcutInfo dial = new QuickBarShortcutInfo();
        dial.mTitle = "dial";
        dial.intent = new Intent(Intent.ACTION_DIAL);
        dial.container = -101;
        bindItemView((TextView) findViewById(R.id.hotseat_left), dial);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The drag controller sees every event first; while a drag runs, it takes them all and the
        // views get none.
        mDragController.onInterceptTouchEvent(ev);
        if (mDragController.isDragging()) {
            mDragController.onTouchEvent(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---- members the drawer, folders and editors call ----

    public IconCache getIconCache() {
        return mIconCache;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public AppDB getAppDB() {
        return mAppDB;
    }

    public AllAppsView getAllAppsView() {
        return mAllAppsGrid;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public DeleteZone getDeleteZone() {
        return mDeleteZone;
    }

    public DragController getDragController() {
        return mDragController;
    }

    /**
     * Launches made through this overload are tracked with an empty label.
     */
    boolean startActivitySafely(Intent intent, Object tag, String category) {
        return startActivitySafely(intent, tag, category, "");
    }

    /**
     * Starts the activity; a missing one is a toast. A launch of an app is counted in the apps
     * database and, by category, package and label, in the track cache.
     */
    boolean startActivitySafely(Intent intent, Object tag, String category, String label) {
        // The flag is added to the caller's own intent, and that same intent is kept as
        // LastRunningIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }
        LastRunningIntent = intent;
        if (tag instanceof ShortcutInfo) {
            ShortcutInfo info = (ShortcutInfo) tag;
            // The count rises on the item in memory and in the apps database.
            info.launchCount++;
            mAppDB.increaseLaunchCounter(info);
        }
        String pkg = getPackageNameFromIntent(intent);
        // The event is keyed by package, or by the intent's action when no package is found; a
        // null action becomes the string "null".
        mTrackCache.trackEvent(category, pkg != null ? pkg : String.valueOf(intent.getAction()), label);
        return true;
    }

    void showAllApps(boolean animate) {
        // Zoom 1 is fully open; while zooming, the drawer reports its zoom back through zoomed.
        mAllAppsGrid.zoom(1f, animate);
    }

    /**
     * Closes the drawer at once: its fade-out would end it in View.onAnimationEnd, which the host
     * (Robolectric) never calls.
     */
    void closeAllApps(boolean animate) {
        if (mAllAppsGrid.isVisible()) {
            mAllAppsGrid.zoom(0f, false);
            mAllAppsGrid.onClose();
        }
    }

    /** Opens the screens overview; manage mode shows the add tile. */
    void showAllScreens(boolean animate, boolean manageMode) {
        mAllScreens.zoom(1f, animate, manageMode);
    }

    void closeAllScreens(boolean animate) {
        if (mAllScreens.isVisible()) {
            mAllScreens.zoom(0f, animate, false);
        }
    }

    /** Closes the screens overview on that screen. */
    void closeAllScreens(int screen, boolean animate) {
        // The workspace moves to the screen after the overview starts closing.
        closeAllScreens(animate);
        mWorkspace.setCurrentScreen(screen);
    }

    /** The home screen, stored: HOME goes to it. */
    void setHomeScreen(int screen) {
        Preferences.getInstance().setDefaultScreen(screen);
    }

    int getHomeScreen() {
        return Preferences.getInstance().getDefaultScreen();
    }

    /**
     * After the screens moved (the overview reordered or deleted some), the desktop items that
     * were on screen to[i] are on screen from[i]: each item moves once, in memory and database.
     */
    void exchangeScreenItems(List<Integer> from, List<Integer> to) {
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            ViewGroup screen = (ViewGroup) mWorkspace.getChildAt(i);
            for (int j = 0; j < screen.getChildCount(); j++) {
                Object tag = screen.getChildAt(j).getTag();
                // Each item is reached once, through its view, and moves to the entry of from at
                // the index of its old screen in to. With from [0, 2] and to [2, 0], an item on
                // screen 2 goes to 0 and one on 0 goes to 2, and neither moves twice. Items whose
                // screen is not in to, or whose tag is not an ItemInfo, stay put.
                int k = tag instanceof ItemInfo ? to.indexOf(((ItemInfo) tag).screen) : -1;
                if (k >= 0 && from.get(k) != ((ItemInfo) tag).screen) {
                    ((ItemInfo) tag).screen = from.get(k);
                    mModel.updateItemInDatabase(this, (ItemInfo) tag);
                }
            }
        }
    }

    /** The drawer and the screens overview report their zoom: the desktop hides while one is opaque. */
    void zoomed(float zoom) {
        // Any zoom above 0.999 counts as opaque, so a float just short of 1 still hides the
        // desktop.
        int visibility = zoom > 0.999f ? View.GONE : View.VISIBLE;
        mWorkspace.setVisibility(visibility);
        findViewById(R.id.all_apps_button_cluster).setVisibility(visibility);
    }

    void openFolder(FolderInfo info) {
        // Only one folder is open at a time; an open one is closed first.
        if (mOpenFolder != null) {
            closeFolder(mOpenFolder);
        }
        // A fresh folder view is inflated for each open and is attached to the drag layer only
        // after it is bound.
        Folder folder = (Folder) getLayoutInflater().inflate(R.layout.user_folder, mDragLayer, false);
        folder.setContentAdapter(new ShortcutsAdapter(this, ((UserFolderInfo) info).contents));
        folder.setLauncher(this);
        folder.setDragController(mDragController);
        folder.bind(info);
        // The folder is told whether the drawer was open when it opened.
        folder.storeAllAppsVisibleStateBeforeOpen(mAllAppsGrid.isVisible());
        mDragLayer.addView(folder);
        info.opened = true;
        mOpenFolder = folder;
        folder.onOpen();
    }

    void closeFolder(Folder folder) {
        // The folder is removed even when it is not the open one; mOpenFolder is cleared only when
        // it is.
        folder.getInfo().opened = false;
        mDragLayer.removeView(folder);
        if (mOpenFolder == folder) {
            mOpenFolder = null;
        }
        folder.onClose();
    }

    void openFolderTitleEditor() {
        openFolderTitleEditor(null);
    }

    /** A null folder creates one, a folder is renamed. */
    void openFolderTitleEditor(FolderInfo info) {
        FolderTitleEditor editor = FolderTitleEditor.fromXml(this);
        mDragLayer.addView(editor);
        // init runs after the editor is in the drag layer.
        editor.init(this, info);
    }

    void showRenameDialog(FolderInfo info) {
        openFolderTitleEditor(info);
    }

    void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mDragLayer.getWindowToken(), 0);
    }

    void addFolderToDrawer(String title) {
        UserFolderInfo folder = new UserFolderInfo();
        folder.mTitle = title;
        // The folder is stored in the drawer container, -200, at screen and cell 0, and then shown
        // in the drawer.
        mModel.addItemToDatabase(this, folder, -200L, 0, 0, 0, false);
        ArrayList<UserFolderInfo> list = new ArrayList<UserFolderInfo>();
        list.add(folder);
        mAllAppsGrid.addFolders(list);
    }

    /** Renames a folder: the id in EXTRA_APPLICATIONINFO, the title in EXTRA_SHORTCUT_NAME. */
    void completeEditShirtcut(Intent data) {
        // A missing id reads as NO_ID; when no folder matches, nothing changes.
        long id = data.getLongExtra("EXTRA_APPLICATIONINFO", ItemInfo.NO_ID);
        String title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        for (UserFolderInfo folder : mModel.getFolders()) {
            if (folder.id == id) {
                folder.mTitle = title;
                mModel.updateItemInDatabase(this, folder);
                ArrayList<UserFolderInfo> list = new ArrayList<UserFolderInfo>();
                list.add(folder);
                mAllAppsGrid.updateFolders(list);
                if (mOpenFolder != null && mOpenFolder.getInfo() == folder) {
                    mOpenFolder.updateTitle();
                }
                // Desktop titles are read again from their items.
                refreshDesktopViews();
                return;
            }
        }
    }

    void removeDesktopItem(ItemInfo item) {
        mWorkspace.removeItem(item);
    }

    void onAppsHideViewClose() {
        mAppsHideView = null;
    }

    String getPackageNameFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        // An explicit component gives its package; otherwise the package of the activity the
        // intent resolves to, and last the package set on the intent, which may be null.
        ComponentName component = intent.getComponent();
        if (component != null) {
            return component.getPackageName();
        }
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        if (info != null && info.activityInfo != null) {
            return info.activityInfo.packageName;
        }
        return intent.getPackage();
    }

    // ---- desktop items ----

    /** The desktop view of an app or folder shortcut: its icon above its title. */
    View createItemView(ItemInfo info) {
        // Inflated against the current screen for its layout params but not attached; the caller
        // adds it to the item's own screen.
        TextView view = (TextView) getLayoutInflater().inflate(R.layout.application_boxed,
                (ViewGroup) mWorkspace.getChildAt(mWorkspace.getCurrentScreen()), false);
        bindItemView(view, (IconItemInfo) info);
        return view;
    }

    private void bindItemView(TextView view, IconItemInfo info) {
        // The icon is drawn above the text, and the item becomes the tag that onClick and
        // onLongClick read.
        view.setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(info.getIcon(mIconCache)), null, null);
        view.setText(info.getTitle(mIconCache));
        view.setTag(info);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    private void refreshDesktopViews() {
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            ViewGroup screen = (ViewGroup) mWorkspace.getChildAt(i);
            for (int j = 0; j < screen.getChildCount(); j++) {
                View child = screen.getChildAt(j);
                // Only titles are refreshed; icons stay as bound.
                if (child instanceof TextView && child.getTag() instanceof IconItemInfo) {
                    ((TextView) child).setText(((IconItemInfo) child.getTag()).getTitle(mIconCache));
                }
            }
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.all_apps_button) {
            showAllApps(true);
            return;
        }
        Object tag = v.getTag();
        if (tag instanceof ShortcutInfo) {
            // Dock shortcuts, container -101, are tracked under Dock, and all others under
            // Desktop.
            startActivitySafely(((ShortcutInfo) tag).intent, tag, ((ItemInfo) tag).container == -101 ? "Dock" : "Desktop");
        } else if (tag instanceof FolderShortcutInfo) {
            openFolder(((FolderShortcutInfo) tag).getFolderInfo());
        }
    }

    /** A long press on a desktop item lists its actions and runs the chosen one. */
    public boolean onLongClick(final View v) {
        // Untagged views and dock items return false, leaving the press unconsumed.
        if (!(v.getTag() instanceof ItemInfo) || ((ItemInfo) v.getTag()).container == -101) {
            return false;
        }
        final ItemInfo info = (ItemInfo) v.getTag();
        final List<EditAction> actions = info.getAvailableActions(v, this);
        // Titles follow the order of the actions, so the dialog's position is an index into
        // actions.
        CharSequence[] titles = new CharSequence[actions.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(actions.get(i).getTitleResId());
        }
        new AlertDialog.Builder(this)
                .setTitle(info instanceof IconItemInfo ? ((IconItemInfo) info).getTitle(mIconCache) : null)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        info.executeAction(actions.get(which), v, Launcher.this);
                    }
                }).show();
        return true;
    }

    // ---- the model's binds ----

    public void bindApps(ArrayList<ShortcutInfo> apps) {
        mAllAppsGrid.setApps(apps);
    }

    public void bindFolders(ArrayList<UserFolderInfo> folders) {
        mAllAppsGrid.setFolders(folders);
    }

    public void bindDesktopItems(ArrayList<ItemInfo> items) {
        for (ItemInfo item : items) {
            // Items on a screen beyond the workspace's count are skipped, not deleted; with 5
            // screens, an item on screen 6 is not shown.
            if (item instanceof IconItemInfo && item.screen >= 0 && item.screen < mWorkspace.getChildCount()) {
                mWorkspace.addInScreen(createItemView(item), item.screen, item.cellX, item.cellY, item.spanX, item.spanY);
            } else if (item instanceof LauncherAppWidgetInfo && item.screen >= 0 && item.screen < mWorkspace.getChildCount()) {
                addAppWidgetView((LauncherAppWidgetInfo) item);
            }
        }
    }

    public void bindAppsAdded(ArrayList<ShortcutInfo> apps) {
        mAllAppsGrid.addApps(apps);
    }

    public void bindAppsRemoved(ArrayList<ShortcutInfo> apps) {
        mAllAppsGrid.removeApps(apps);
    }

    public void bindAppsUpdated(ArrayList<ShortcutInfo> apps) {
        mAllAppsGrid.updateApps(apps);
    }

    // ---- menus and keys ----

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the menu: it closes a showing one and otherwise builds a new one.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.dismiss();
            } else {
                showMenu();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The menus' icons, in the order of R.array.launcher_menu_items and R.array.appdrawer_menu_items; they name the entries. */
    private static final int[] HOME_MENU = {R.drawable.menu_screen, R.drawable.menu_add, R.drawable.menu_setting, R.drawable.menu_appmanager, R.drawable.menu_preference};
    private static final int[] DRAWER_MENU = {R.drawable.menu_add_folder, R.drawable.menu_hide_apps, R.drawable.menu_setting};

    private void showMenu() {
        // Which menu to show is decided when it opens, and the click handler keeps that choice.
        final boolean drawer = mAllAppsGrid.isVisible();
        String[] texts = getResources().getStringArray(drawer ? R.array.appdrawer_menu_items : R.array.launcher_menu_items);
        // The icon id at the clicked position selects the action in the switches below, so each
        // icon array must keep the order of its string array.
        final int[] icons = drawer ? DRAWER_MENU : HOME_MENU;
        PopupMenu.MenuBodyAdapter adapter = new PopupMenu.MenuBodyAdapter(this, texts, icons, 14, R.color.bright_text_dark_focused);
        mMenu = new PopupMenu(this, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMenu.dismiss();
                if (drawer) {
                    onDrawerMenuItem(icons[position]);
                } else {
                    onHomeMenuItem(icons[position]);
                }
            }
        }, adapter, 0, R.style.PopupAnimation);
        mMenu.showAtLocation(mDragLayer, Gravity.BOTTOM, 0, 0);
    }

    private void onHomeMenuItem(int entry) {
        switch (entry) {
            case R.drawable.menu_screen:
                showAllScreens(true, true);
                break;
            case R.drawable.menu_add:
                showWidgetPicker();
                break;
            case R.drawable.menu_setting:
                startActivity(new Intent(this, ScreenGridSizeSetDialog.class));
                break;
            case R.drawable.menu_appmanager:
                startActivity(new Intent(this, AppManagerActivity.class));
                break;
            case R.drawable.menu_preference:
                // The manual update check runs on its own thread and posts the result toast back
                // to the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        final boolean found = mVersionChecker.checkUpdateWithReturn();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                onManuallyUpdateCheckReturn(found);
                            }
                        });
                    }
                }, "CheckUpdate").start();
                break;
            default:
                break;
        }
    }

    private void onDrawerMenuItem(int entry) {
        switch (entry) {
            case R.drawable.menu_add_folder:
                mAllAppsGrid.onAddFolderMenuPerformed();
                break;
            case R.drawable.menu_hide_apps:
                // Inflated unattached; open adds it to the drag layer, and onAppsHideViewClose
                // clears the field so back no longer closes it.
                mAppsHideView = (AppsHideView) getLayoutInflater().inflate(R.layout.apps_hide, mDragLayer, false);
                mAppsHideView.setLauncher(this);
                mAppsHideView.open(mDragLayer);
                break;
            case R.drawable.menu_setting:
                startActivity(new Intent(this, AppDrawerGridSizeSetDialog.class));
                break;
            default:
                break;
        }
    }

    /** The search result's app: the drawer opens on its page with the app highlighted. */
    private final BroadcastReceiver mLocateAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The component arrives flattened; the drawer opens without animation before it moves
            // to the app.
            ComponentName component = ComponentName.unflattenFromString(intent.getStringExtra("intent_extra_data_key"));
            showAllApps(false);
            mAllAppsGrid.locateApp(component);
        }
    };

    /** ACTION_SEARCH (the search widget's click) opens the search screen. */
    private void onSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            startActivity(new Intent(this, SearchActivity.class));
        }
    }

    // ---- widgets ----

    private void showWidgetPicker() {
        EZWidgetPickerDialog picker = new EZWidgetPickerDialog(this);
        picker.setEZWidgets(mModel.getEZWidgets());
        picker.setEZWidgetPickerEventListener(new EZWidgetPickerDialog.EZWidgetPickerEventListener() {
            public void onWidgetPicked(Dialog dialog, int position) {
                dialog.dismiss();
                pickEZWidget(position);
            }
        });
        picker.show();
    }

    /** The picker counts only the visible widgets; the preview takes the index in the model's list. */
    private void pickEZWidget(int visiblePosition) {
        List<EZWidget> widgets = mModel.getEZWidgets();
        for (int i = 0; i < widgets.size(); i++) {
            // The counter falls only on visible widgets, so it finds the chosen widget's index in
            // the model: with A visible, B hidden and C visible, position 1 picks C at index 2.
            if (widgets.get(i).isVisible() && visiblePosition-- == 0) {
                mPendingEZWidget = widgets.get(i);
                // The id is allocated before the preview opens and is freed in onActivityResult
                // unless the widget is placed.
                mPendingAppWidgetId = MyAppWidgetService.getInstance(this).allocateAppWidgetId();
                Intent intent = new Intent(this, EZWidgetPreviewActivity.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingAppWidgetId);
                intent.putExtra(EZWidgetPickerDialog.PICK_POSITION, i);
                startActivityForResult(intent, REQUEST_PICK_APPWIDGET);
                return;
            }
        }
    }

    /** The preview bound the pending id (RESULT_OK): the widget goes on the screen; otherwise the id is freed. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, or a result with nothing pending, are ignored.
        if (requestCode != REQUEST_PICK_APPWIDGET || mPendingAppWidgetId == -1) {
            return;
        }
        if (resultCode != RESULT_OK || !placeAppWidget(mPendingAppWidgetId)) {
            MyAppWidgetService.getInstance(this).deleteAppWidgetId(mPendingAppWidgetId);
        }
        mPendingAppWidgetId = -1;
    }

    /** In the first free area of the chosen preview's span on the current screen. */
    private boolean placeAppWidget(int appWidgetId) {
        ComponentName provider = MyAppWidgetService.getInstance(this).getAppWidgetProvider(appWidgetId);
        EZWidget.Preview preview = null;
        // The preview is matched by the provider bound to the id; with several matches the last
        // wins, and with none nothing is placed.
        for (EZWidget.Preview p : mPendingEZWidget.getPreviews()) {
            if (p.getComponent().equals(provider)) {
                preview = p;
            }
        }
        if (preview == null) {
            return false;
        }
        int screen = mWorkspace.getCurrentScreen();
        int[] cell = new int[2];
        // findFirstVacantCell writes the cell's x and y into cell; a full screen shows a toast,
        // and the caller frees the id.
        if (!((CellLayout) mWorkspace.getChildAt(screen)).findFirstVacantCell(cell, preview.getCellX(), preview.getCellY())) {
            Toast.makeText(this, R.string.out_of_space, Toast.LENGTH_SHORT).show();
            return false;
        }
        LauncherAppWidgetInfo info = new LauncherAppWidgetInfo(appWidgetId, provider);
        info.spanX = preview.getCellX();
        info.spanY = preview.getCellY();
        // Stored on the desktop, container -100, at the cell found; addAppWidgetView then places
        // the frame by the item's screen and cell fields.
        mModel.addItemToDatabase(this, info, -100, screen, cell[0], cell[1], false);
        addAppWidgetView(info);
        return true;
    }

    /** The widget's frame on its screen; the provider is asked for its views. */
    private void addAppWidgetView(LauncherAppWidgetInfo info) {
        // The frame carries the item for long press and is registered with the service under its
        // id, so later view updates find it. The provider is then asked for views through an
        // update broadcast that names the id both as a list and alone.
        FrameLayout host = new FrameLayout(this);
        host.setTag(info);
        host.setOnLongClickListener(this);
        info.view = host;
        mWorkspace.addInScreen(host, info.screen, info.cellX, info.cellY, info.spanX, info.spanY);
        MyAppWidgetService.getInstance(this).setAppWidgetView(info.appWidgetId, host);
        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {info.appWidgetId})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, info.appWidgetId));
    }

    /** Views for the launcher's own widgets, and the start of a scrollable widget. */
    private final BroadcastReceiver mWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyAppWidgetService service = MyAppWidgetService.getInstance(context);
            if (ACTION_SCROLL_WIDGET_START.equals(intent.getAction())) {
                // The scroll start carries the widget id, and its whole extras bundle serves as
                // the grid data.
                startWidgetScroll(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), intent.getExtras());
                return;
            }
            // The class loader lets app-defined parcelables, such as the simple remote views, be
            // read from the extras.
            intent.setExtrasClassLoader(getClassLoader());
            int[] ids = intent.getIntArrayExtra("id");
            String provider = intent.getStringExtra("componentname");
            // remoteview wins when both extras are present.
            Parcelable views = intent.hasExtra("remoteview") ? intent.getParcelableExtra("remoteview")
                    : intent.getParcelableExtra("simpleremoteview");
            // Any other parcel is dropped, and an id list takes precedence over a provider name.
            if (!(views instanceof RemoteViews) && !(views instanceof MySimpleRemoteViews)) {
                return;
            } else if (ids != null) {
                service.updateAppWidgetIds(ids, views);
            } else if (provider != null) {
                service.updateAppWidgetProvider(ComponentName.unflattenFromString(provider), views);
            }
        }
    };

    /**
     * The widget's frame shows a flipper of grids whose rows come from the provider's data; a
     * later start fills the grid the flipper shows.
     */
    private void startWidgetScroll(int appWidgetId, Bundle data) {
        MyAppWidgetService service = MyAppWidgetService.getInstance(this);
        ViewGroup host = service.getAppWidgetView(appWidgetId);
        ComponentName provider = service.getAppWidgetProvider(appWidgetId);
        // An id for which the service knows no frame or provider is ignored.
        if (host == null || provider == null) {
            return;
        }
        if (host.getChildAt(0) instanceof EZViewFlipper) {
            EZViewFlipper flipper = (EZViewFlipper) host.getChildAt(0);
            flipper.setGridViewAdapter(flipper.getDisplayedChild(), data);
            return;
        }
        EZViewFlipper flipper = new EZViewFlipper(this);
        flipper.setComponentName(provider.flattenToString());
        flipper.setWidgetId(appWidgetId);
        // The first start replaces the frame's current views with the flipper.
        host.removeAllViews();
        host.addView(flipper);
        flipper.setFirstGridAdapter(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mLocateAppReceiver);
        unregisterReceiver(mWidgetReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSearchIntent(intent);
        // HOME while running closes an open folder. Then it closes the drawer, or else the
        // overview, landing on the home screen; with neither open, it snaps the workspace home.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (mOpenFolder != null) {
                closeFolder(mOpenFolder);
            }
            if (mAllAppsGrid.isVisible()) {
                closeAllApps(true);
            } else if (mAllScreens.isVisible()) {
                // The overview closes on the home screen without animation.
                closeAllScreens(getHomeScreen(), false);
            } else {
                mWorkspace.snapToScreen(getHomeScreen());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer, innermost first; with none open nothing happens, since the
        // default back handling is never called.
        if (mAppsHideView != null) {
            mAppsHideView.close();
        } else if (mOpenFolder != null) {
            closeFolder(mOpenFolder);
        } else if (mAllAppsGrid.isVisible()) {
            closeAllApps(true);
        } else if (mAllScreens.isVisible()) {
            // At once: under Robolectric a view's fade never reaches its onAnimationEnd().
            closeAllScreens(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Queued events go to the tracker first, and then the tracker dispatches them.
        mTrackCache.sendEvent(mTracker);
        mTracker.dispatch();
    }

    // ---- version check ----

    public void onUpdateDetected(int version, final String packageName) {
        // Posts to the UI thread, so the checker may call it from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(Launcher.this, WidgetUpdateDialog.class);
                intent.putExtra(WidgetUpdateDialog.DATA_PACKAGE_NAME, packageName);
                startActivity(intent);
            }
        });
    }

    public void onManuallyUpdateCheckReturn(boolean releasedNewVersion) {
        Toast.makeText(this, releasedNewVersion ? R.string.notify_update_msg : R.string.notify_no_update_msg,
                Toast.LENGTH_LONG).show();
    }
}
