/*
 * Robolectric tests of the launcher's widget flow: opening the picker from the menu, paging
 * through previews, selecting one, placing the widget on the workspace, provider updates and the
 * scrollable-widget flipper. pick returns the intent the Launcher started for a result, preview
 * builds that activity, and placeSearchWidget hands the preview's result back with receiveResult,
 * the same path a real activity result takes. Provider packages and receivers are added to the
 * shadow package manager inside the tests. Many checks poll with waitUntil, because widget views,
 * page scrolls and scroll data are not in place right after the action that causes them.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import mobi.intuitit.android.widget.MyAppWidgetService;
import mobi.intuitit.android.widget.MyBoundRemoteViews;
import mobi.intuitit.android.widget.MySimpleRemoteViews;
import mobi.rennovik.widgets.EZViewFlipper;
import mobi.rennovik.widgets.SearchWidget;
import mobi.rennovik.widgets.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Widgets: the picker, the previews, placing a widget, its updates and the scrollable widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class WidgetsTest extends LauncherTestBase {
    // Provider component of the search widget, inside the launcher's own package. Update
    // broadcasts and binder lookups are matched against it.
    private static final ComponentName SEARCH = new ComponentName("mobi.rennovik.launcher2", SearchWidget.class.getName());
    // Package of the clock and weather widget. It builds the expected store URI and the provider
    // receivers added in the select test.
    private static final String CW = "mobi.rennovik.widget.cw";

    @Test
    public void widgetsMenuListsTheVisibleWidgets() {
        start();
        ListView list = openPicker();
        // The picker lists the clock and weather widget before the search widget, read through
        // each row's title.
        assertEquals(list(app.getString(R.string.cw_widget), app.getString(R.string.search_widget)), titles(list));
    }

    @Test
    public void previewPagesFollowTheIndicatorAndShowDetails() {
        start();
        EZWidgetPreviewActivity preview = preview(pick(app.getString(R.string.cw_widget)));
        assertEquals(app.getString(R.string.cw_widget), text(preview, R.id.ezwidget_preview_title));
        HorizontalPagedLayout pages = (HorizontalPagedLayout) preview.findViewById(R.id.ezwidget_preview_paged_layout);
        // The clock and weather widget has three preview pages, each titled with its size in
        // cells.
        assertEquals(list("Clock 4x1", "Weather 4x1", "Clock and weather 4x2"), pageTitles(pages));
        PageIndicator indicator = (PageIndicator) preview.findViewById(R.id.ezwidget_preview_page_indicator);
        // The indicator has one child per preview page.
        assertEquals(3, indicator.getChildCount());

        // A leftward swipe over 70% of the pager's width moves to the next page, and the indicator
        // follows it.
        swipe(preview, pages, -0.7f);
        waitUntil(() -> indicator.getCurrentPage() == 1);
        indicator.getChildAt(2).performClick();
        // Tapping indicator child 2 both marks page 2 and scrolls the pager to exactly two page
        // widths.
        waitUntil(() -> indicator.getCurrentPage() == 2 && pages.getScrollX() == 2 * pages.getWidth());

        preview.findViewById(R.id.ezwidget_details_button).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof EZWidgetDetailsDialog);
        assertEquals(app.getString(R.string.cw_widget), text(details, R.id.ezwidget_title));
        // The widget's package is never installed in this test, so no version name is shown.
        assertEquals("N/A", text(details, R.id.ezwidget_version));
        details.findViewById(R.id.ezwidget_details_feedback).performClick();
        Intent mail = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Utilities.FEEDBACK_ADDRESS, mail.getDataString());
        // The feedback mail is addressed to the launcher's feedback address, with the widget title
        // in its subject.
        assertEquals("Clock and weather widget feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        details.findViewById(R.id.ezwidget_details_close).performClick();
        // Close dismisses the details dialog.
        assertFalse(details.isShowing());
    }

    @Test
    public void selectPlacesTheWidgetWithItsSpanAndTheProvidersViews() {
        start();
        ViewGroup widget = placeSearchWidget();
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) widget.getLayoutParams();
        // The widget lands on the screen the workspace currently shows.
        assertEquals(launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen()), widget.getParent());
        // The search preview chosen spans four cells across and one down.
        assertEquals(4, lp.cellHSpan);
        assertEquals(1, lp.cellVSpan);
        int id = ((LauncherAppWidgetInfo) widget.getTag()).appWidgetId;
        // Placing it sends APPWIDGET_UPDATE to the search provider, carrying only the new widget's
        // id.
        Intent update = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(SEARCH, update.getComponent());
        assertArrayEquals(new int[] {id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        // Without speech recognition the button is the magnifier.
        assertEquals(R.drawable.magnifying_glass, resource(widget, R.id.search_widget_voice_btn));

        // Stored: a new Launcher shows it again with the provider's views.
        restart();
        // The new Launcher reads the widget from storage, so the test waits until it is shown
        // again with the provider's text view.
        waitUntil(() -> widgetView() != null && widgetView().findViewById(R.id.search_widget_text) != null);
        // The same widget id comes back, so nothing new was allocated.
        assertEquals(id, ((LauncherAppWidgetInfo) widgetView().getTag()).appWidgetId);
    }

    @Test
    public void selectBranchesStorePageUpdateDialogsAndCancel() {
        start();
        Intent pick = pick(app.getString(R.string.cw_widget));
        // The id the Launcher allocated for this widget is carried in the pick intent.
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        EZWidgetPreviewActivity preview = preview(pick);
        preview.findViewById(R.id.ezwidget_select_button).performClick();
        // While the package is not installed, selecting opens its store page and leaves the
        // preview open.
        assertEquals("market://details?id=" + CW, shadowOf(preview).getNextStartedActivity().getDataString());
        assertFalse(preview.isFinishing());

        // The provider's package: the clock asks a newer launcher, the weather is too old.
        Device.addApp(app, CW, "Clock and weather", 1, false, false, false, false);
        // Page 0 is the clock. Its receiver asks for API level 9, which leads to the update dialog
        // for the launcher's own package.
        provider(".ClockWidget", 9);
        // Level 0 is for the weather receiver, which is checked later from page 1.
        provider(".WeatherWidget", 0);
        preview.findViewById(R.id.ezwidget_select_button).performClick();
        assertEquals(app.getPackageName(), updateDialogPackage(preview));
        assertTrue(preview.isFinishing());
        // Leaving for an update dialog finishes the preview with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        // The cancelled result is passed to the Launcher, which lets it release the allocated id
        // before the next pick.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_CANCELED, null);

        pick = pick(app.getString(R.string.cw_widget));
        // The next pick gets the same id, which shows the cancelled one was freed.
        assertEquals("the cancelled id is free again", id, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        preview = preview(pick);
        PageIndicator indicator = (PageIndicator) preview.findViewById(R.id.ezwidget_preview_page_indicator);
        // Indicator child 1 moves to the weather page, so selecting now checks its receiver.
        indicator.getChildAt(1).performClick();
        waitUntil(() -> indicator.getCurrentPage() == 1);
        preview.findViewById(R.id.ezwidget_select_button).performClick();
        // The weather receiver leads to the update dialog for the widget's own package.
        assertEquals(CW, updateDialogPackage(preview));
    }

    @Test
    public void previewsFitTheHomeGrid() {
        // The short-axis cell count is static and is set before start, so previews are sized for a
        // grid of 5 cells.
        LauncherApplication.mScreenShortAxisCells = 5;
        start();
        Intent pick = pick(app.getString(R.string.search_widget));
        HorizontalPagedLayout pages = (HorizontalPagedLayout) preview(pick).findViewById(R.id.ezwidget_preview_paged_layout);
        // With 5 cells, the search widget has a single preview that is five cells wide.
        assertEquals(list("Search bar 5x1"), pageTitles(pages));

        // The same pick intent opens a new preview after the cell count drops to 3.
        LauncherApplication.mScreenShortAxisCells = 3;
        EZWidgetPreviewActivity preview = preview(pick);
        // No preview fits 3 cells, so the pager is empty.
        assertEquals(0, ((ViewGroup) preview.findViewById(R.id.ezwidget_preview_paged_layout)).getChildCount());
        assertFalse(preview.findViewById(R.id.ezwidget_select_button).isEnabled());
        // With nothing to select, the select button is disabled and its text turns gray.
        assertEquals(Color.GRAY, ((TextView) preview.findViewById(R.id.ezwidget_select_text)).getCurrentTextColor());
        // The details still name the widget's package and its installed version.
        preview.findViewById(R.id.ezwidget_details_button).performClick();
        assertEquals("1.0", text(ShadowDialog.getLatestDialog(), R.id.ezwidget_version));
    }

    @Test
    public void searchWidgetShowsVoiceSearchAndOpensTheSearch() {
        // An activity is registered for RECOGNIZE_SPEECH, so voice search counts as available when
        // the widget is built.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                Device.resolveInfo(app.getApplicationInfo(), new ComponentName("com.example.voice", "Recognizer"), "Voice"));
        start();
        ViewGroup widget = placeSearchWidget();
        int id = ((LauncherAppWidgetInfo) widget.getTag()).appWidgetId;
        // The shadow AppWidgetManager builds a view from the views the provider sent for this id.
        // It is checked together with the view the launcher placed.
        View system = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(R.drawable.btn_search_dialog_voice_default, resource(system, R.id.search_widget_voice_btn));
        // Both views show the voice icon instead of the magnifier.
        assertEquals(R.drawable.btn_search_dialog_voice_default, resource(widget, R.id.search_widget_voice_btn));

        widget.findViewById(R.id.search_widget_voice_btn).performClick();
        // The voice button starts web search through speech.
        assertEquals("android.speech.action.WEB_SEARCH", shadowOf(app).getNextStartedActivity().getAction());
        widget.findViewById(R.id.search_widget_text).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // Tapping the text sends ACTION_SEARCH to the Launcher itself.
        assertEquals(Launcher.class.getName(), search.getComponent().getClassName());
        controller.newIntent(search);
        // Handing the intent to the Launcher through newIntent makes it start SearchActivity.
        assertEquals(SearchActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void providerUpdatesReachThePlacedWidget() throws Exception {
        start();
        ViewGroup widget = placeSearchWidget();
        int id = ((LauncherAppWidgetInfo) widget.getTag()).appWidgetId;
        // The service is built and created directly instead of being bound by a client.
        MyAppWidgetManagerService service = Robolectric.buildService(MyAppWidgetManagerService.class).create().get();
        // Creating the service sends the rebind broadcast.
        assertNotNull(broadcast("mobi.rennovik.myappwidgetmanagerservice.rebind"));
        // asInterface wraps the binder returned by onBind. The calls below go straight to the
        // service in this process.
        IMyAppWidgetManagerService binder = IMyAppWidgetManagerService.Stub.asInterface(service.onBind(new Intent()));
        assertTrue(binder.isRunning());
        // The service knows the placed widget's id under the search provider.
        assertArrayEquals(new int[] {id}, binder.getAppWidgetIds(SEARCH));

        // Updates go by ids, by provider, by broadcast by ids, and then as MySimpleRemoteViews by
        // ids and by the flattened provider name. Each carries a different text, so every wait
        // proves that route reached the widget.
        binder.updateAppWidgetIds(new int[] {id}, views("by ids"));
        waitUntil(() -> "by ids".equals(text(widget, R.id.search_widget_text)));
        binder.updateAppWidgetProvider(SEARCH, views("by provider"));
        waitUntil(() -> "by provider".equals(text(widget, R.id.search_widget_text)));
        Utils.updateAppWidget(app, views("broadcast by ids"), new int[] {id});
        waitUntil(() -> "broadcast by ids".equals(text(widget, R.id.search_widget_text)));
        Utils.updateAppWidget(app, simpleViews("simple by ids"), new int[] {id});
        waitUntil(() -> "simple by ids".equals(text(widget, R.id.search_widget_text)));
        Utils.updateAppWidget(app, simpleViews("simple by provider"), SEARCH.flattenToString());
        waitUntil(() -> "simple by provider".equals(text(widget, R.id.search_widget_text)));
    }

    @Test
    public void scrollStartMakesAFlipperOfTheProvidersRows() {
        start();
        ViewGroup widget = placeSearchWidget();
        int id = ((LauncherAppWidgetInfo) widget.getTag()).appWidgetId;
        // Rows is registered under the authority used in the data URI below.
        Robolectric.setupContentProvider(Rows.class, "widgets.test.rows");
        // The item layout binds each row's name column to the title view.
        MyBoundRemoteViews row = new MyBoundRemoteViews(app.getPackageName(), R.layout.ezwidget_item);
        row.setBoundText(R.id.title, "name");
        // The scroll start names the widget id, the provider's data URI, the projection and the
        // item layout, all under the extra keys the launcher reads.
        Intent scroll = new Intent(Launcher.ACTION_SCROLL_WIDGET_START)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", "content://widgets.test.rows/rows")
                .putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", new String[] {"_id", "name"})
                .putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_REMOTEVIEWS", row);
        app.sendBroadcast(scroll);
        // The widget's first child becomes a flipper whose first grid holds one view per cursor
        // row, which is three.
        waitUntil(() -> widget.getChildAt(0) instanceof EZViewFlipper
                && ((GridView) ((EZViewFlipper) widget.getChildAt(0)).getChildAt(0)).getChildCount() == 3);
        EZViewFlipper flipper = (EZViewFlipper) widget.getChildAt(0);
        GridView grid = (GridView) flipper.getChildAt(0);
        // Grid position 1 holds the second cursor row.
        assertEquals("Row 2", text(grid.getChildAt(1), R.id.title));

        // An upward fling of 60 pixels shows flipper child 1.
        fling(grid, -60);
        assertEquals(1, flipper.getDisplayedChild());
        // The fling also tells the search provider, with the widget id under appWidgetId.
        Intent next = broadcast(EZViewFlipper.EZ_VIEWFLIPPER_ONFLING_NEXT_EVENT);
        assertEquals(SEARCH, next.getComponent());
        assertEquals(id, next.getIntExtra("appWidgetId", -1));
        // The provider's answer fills the grid shown.
        app.sendBroadcast(scroll);
        // Sending the scroll start again fills the grid now shown, flipper child 1.
        waitUntil(() -> ((GridView) flipper.getChildAt(1)).getChildCount() == 3);
        fling(flipper.getChildAt(1), 60);
        assertEquals(0, flipper.getDisplayedChild());
        // A downward fling returns to child 0, and the PREV broadcast carries the id under "id".
        assertEquals(id, broadcast(EZViewFlipper.EZ_VIEWFLIPPER_ONFLING_PREV_EVENT).getIntExtra("id", -1));
    }

    /** The provider's data in the scrollable widget test: three named rows. */
    public static class Rows extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * The URI, selection and order are ignored. The projection must name exactly two columns,
         * because MatrixCursor rejects a row whose length differs from its column count.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 1; i <= 3; i++) {
                rows.addRow(new Object[] {i, "Row " + i});
            }
            return rows;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- acting as a user ----

    /** MENU, then its second entry, "Widgets": the picker's list. */
    private ListView openPicker() {
        // pressMenu comes from the base class. The item grid is found by position inside the
        // menu's content view.
        ViewGroup menu = (ViewGroup) pressMenu().getContentView();
        GridView items = (GridView) ((ViewGroup) menu.getChildAt(0)).getChildAt(1);
        View entry = items.getAdapter().getView(1, null, items);
        // Checks that entry 1 really is Widgets before clicking, so a changed menu order fails
        // here and not later.
        assertEquals("Widgets", ((TextView) ((ViewGroup) entry).getChildAt(1)).getText().toString());
        // The click uses a view built by the adapter, with the position also passed as the id.
        items.performItemClick(entry, 1, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof EZWidgetPickerDialog);
        return (ListView) picker.findViewById(R.id.listViewEZWidgets);
    }

    /** Taps the widget in the picker: the preview the Launcher starts. */
    private Intent pick(String title) {
        ListView list = openPicker();
        // A title missing from the picker gives -1, and asking the adapter for that position
        // fails.
        int position = titles(list).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The Launcher starts the preview for a result. The same intent is later matched by
        // receiveResult.
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(EZWidgetPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static EZWidgetPreviewActivity preview(Intent intent) {
        // visible() attaches the window so layout runs. The wait for a non-zero pager width lets
        // page scroll positions be computed.
        EZWidgetPreviewActivity preview = Robolectric.buildActivity(EZWidgetPreviewActivity.class, intent).setup().visible().get();
        waitUntil(() -> preview.findViewById(R.id.ezwidget_preview_paged_layout).getWidth() > 0);
        return preview;
    }

    /** Picks the search widget, selects its first preview and hands the result to the Launcher. */
    private ViewGroup placeSearchWidget() {
        Intent pick = pick(app.getString(R.string.search_widget));
        EZWidgetPreviewActivity preview = preview(pick);
        // Selecting the first preview page sets RESULT_OK with the widget data as the result
        // intent.
        preview.findViewById(R.id.ezwidget_select_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // Passing the preview's result intent to the Launcher places the widget the way a real
        // activity result would.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        waitUntil(() -> widgetView() != null && widgetView().findViewById(R.id.search_widget_text) != null);
        return widgetView();
    }

    /** The placed widget on the current screen. */
    private ViewGroup widgetView() {
        // Returns the first child on the current screen tagged with LauncherAppWidgetInfo, or null
        // when none is placed yet, which the waits rely on.
        ViewGroup screen = (ViewGroup) launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen());
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i).getTag() instanceof LauncherAppWidgetInfo) {
                return (ViewGroup) screen.getChildAt(i);
            }
        }
        return null;
    }

    /** A horizontal swipe over a fraction of the view's width, dispatched to the activity. */
    private static void swipe(Activity activity, View view, float fraction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Starts at the view's centre in window coordinates, since the events go to the activity's
        // window.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten MOVE events 50 ms apart, then UP at 600 ms. A negative fraction moves left; for
        // example, -0.7 on a 360 px view ends 252 px left of the centre.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE,
                    x + fraction * view.getWidth() * i / 10, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP,
                x + fraction * view.getWidth(), y, 0));
    }

    /** A vertical fling on the view by dy pixels, dispatched to the Launcher. */
    private void fling(View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Only DOWN and UP 50 ms apart, with no MOVE in between. A negative dy moves up, which the
        // flipper takes as next.
        launcher.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        launcher.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    // ---- the played provider ----

    /** A receiver of the provider's package, built for that host API level. */
    private void provider(String name, int apiLevel) {
        // Builds a receiver in the widget's package whose metadata gives the API level it needs.
        // addOrUpdateReceiver makes the shadow package manager return it.
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = CW;
        receiver.name = CW + name;
        receiver.applicationInfo = new ApplicationInfo();
        receiver.applicationInfo.packageName = CW;
        receiver.metaData = new Bundle();
        receiver.metaData.putInt(MyAppWidgetService.META_API_LEVEL, apiLevel);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
    }

    private RemoteViews views(String text) {
        // Plain RemoteViews on the search layout, with the text that the update tests wait for.
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.search);
        views.setTextViewText(R.id.search_widget_text, text);
        return views;
    }

    private MySimpleRemoteViews simpleViews(String text) {
        // Same layout and text, built through the library's MySimpleRemoteViews type for the
        // simple update routes.
        MySimpleRemoteViews views = new MySimpleRemoteViews(app.getPackageName(), R.layout.search);
        views.setTextViewText(R.id.search_widget_text, text);
        return views;
    }

    // ---- reading the screen ----

    private static String updateDialogPackage(Activity activity) {
        // The next started activity must be the update dialog. Its package extra tells which
        // package is asked to update.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WidgetUpdateDialog.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(WidgetUpdateDialog.DATA_PACKAGE_NAME);
    }

    /** The last broadcast with the action. */
    private Intent broadcast(String action) {
        // Walks backwards so the latest broadcast with the action wins. fail throws, so the return
        // after it is never reached.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        fail("no broadcast " + action);
        return null;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, so titles are read even for rows not laid out
            // on screen.
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.title));
        }
        return titles;
    }

    private static List<String> pageTitles(ViewGroup pages) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            titles.add(text(pages.getChildAt(i), R.id.ezwidget_preview_title));
        }
        return titles;
    }

    private static int resource(View root, int id) {
        // Compares drawables by the resource id the shadow recorded when the image was loaded.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Returns null when the view is absent, so waits can poll before the provider's views
        // arrive.
        return view != null ? view.getText().toString() : null;
    }

    private static String text(Activity activity, int id) {
        // Looks up the view from the decor view, the activity window's root.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, items);
        return list;
    }
}
