/*
 * Checks the app search screen end to end: how the Launcher starts SearchActivity, how typing
 * filters installed apps into result rows with icons followed by a market row, and where taps on
 * those rows lead. addApps installs enough apps that the one searched for lies beyond the drawer's
 * first page. loadedLauncher waits until the drawer holds them all, and openSearch builds the
 * SearchActivity from the intent the Launcher recorded as started. A result tap must open the
 * Launcher's drawer on the right page with only the found app highlighted, and that highlight must
 * be gone once the drawer is closed and reopened.
 */
package mobi.rennovik.launcher2;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen, reached from the Launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class SearchTest extends LauncherTestBase {
    @Before
    public void addApps() {
        serve();
        // More apps than one drawer page; "Zen Notepad" sorts last, so it sits on a later page.
        int pageSize = LauncherApplication.mAppDrawerShortAxis * LauncherApplication.mAppDrawerLongAxis;
        Device.addApp(app, "com.example.zen", "Zen Notepad", 1, false, false, false, false);
        for (int i = 0; i < pageSize; i++) {
            // Titles are "Tool " plus a letter counting up from 'a', so none of them contains
            // "note".
            Device.addApp(app, "com.example.tool" + i, "Tool " + (char) ('a' + i), 1, false, false, false, false);
        }
        Device.addApp(app, "com.example.sticky", "Sticky Notes", 1, false, false, false, false);
    }

    @Test
    public void searchButtonAndSearchIntentOpenTheSearchScreen() throws Exception {
        Launcher launcher = loadedLauncher(new Intent(Intent.ACTION_MAIN)).get();
        // A plain MAIN start must not open search; the drawer's search button, pressed next, must.
        assertNull("a plain start opens no search", shadowOf(app).getNextStartedActivity());
        launcher.findViewById(R.id.all_apps_button).performClick();
        launcher.findViewById(R.id.all_apps_view).findViewWithTag("all_apps_search").performClick();
        assertSearchStarted();

        // A Launcher started with ACTION_SEARCH opens search at once, and a later ACTION_SEARCH
        // sent to it does so again.
        ActivityController<Launcher> widgetStart = loadedLauncher(new Intent(Intent.ACTION_SEARCH));
        assertSearchStarted();
        widgetStart.newIntent(new Intent(Intent.ACTION_SEARCH));
        assertSearchStarted();
    }

    @Test
    public void typingListsMatchingAppsWithIconsAndMarketFooter() throws Exception {
        Launcher launcher = loadedLauncher(new Intent(Intent.ACTION_MAIN)).get();
        SearchActivity search = openSearch(launcher);
        SearchEditText field = (SearchEditText) search.findViewById(R.id.editTextSearchBox);

        // Matching ignores case and finds the text anywhere in a title; the three hits come out in
        // title order.
        field.setText("NOTE");
        List<View> rows = rows(search);
        List<String> titles = new ArrayList<String>();
        for (View row : rows) {
            titles.add(title(row));
            Drawable icon = ((ImageView) row.findViewById(R.id.imageViewIcon)).getDrawable();
            // Each row's icon must be a BitmapDrawable that actually holds a bitmap.
            assertTrue(title(row), icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null);
        }
        assertEquals(java.util.Arrays.asList("Notes", "Sticky Notes", "Zen Notepad"), titles);
        View footer = footer(search);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The footer repeats the typed text exactly as written.
        assertEquals("Search \"NOTE\" in Market", title(footer));

        // An empty query hides the footer.
        field.setText("");
        assertEquals(View.GONE, footer.getVisibility());

        field.setText("mail");
        assertEquals(1, rows(search).size());
        // The clear button empties the field and hides the footer, just as typing nothing does.
        search.findViewById(R.id.buttonSearchClear).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void tappingAResultOpensTheDrawerOnTheAppHighlighted() throws Exception {
        Launcher launcher = loadedLauncher(new Intent(Intent.ACTION_MAIN)).get();
        SearchActivity search = openSearch(launcher);
        ((SearchEditText) search.findViewById(R.id.editTextSearchBox)).setText("notepad");
        // "notepad" matches only Zen Notepad, which sits on a later drawer page.
        tap(search, rows(search).get(0));

        // Choosing a result finishes the search screen and opens the Launcher's drawer.
        assertTrue(search.isFinishing());
        AllAppsPaged2D drawer = (AllAppsPaged2D) launcher.getAllAppsView();
        assertTrue(drawer.isVisible());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // shownCell looks only at the page in view, so finding the cell proves the drawer turned
        // to the page holding the app.
        TextView cell = shownCell(drawer, "Zen Notepad");
        assertNotNull("the drawer's page holds the app", cell);
        assertHighlighted(launcher, cell, true);
        // Only the found cell has a background; its neighbours on the page have none.
        for (int i = 0; i < ((ViewGroup) cell.getParent()).getChildCount(); i++) {
            View other = ((ViewGroup) cell.getParent()).getChildAt(i);
            if (other != cell) {
                assertNull(((TextView) other).getText().toString(), other.getBackground());
            }
        }
    }

    @Test
    public void tappingTheFooterSearchesTheMarketForTheKeyword() throws Exception {
        SearchActivity search = openSearch(loadedLauncher(new Intent(Intent.ACTION_MAIN)).get());
        ((SearchEditText) search.findViewById(R.id.editTextSearchBox)).setText("sticky note");
        // "sticky note" matches only Sticky Notes, so the footer follows a single row.
        assertEquals(1, rows(search).size());
        tap(search, footer(search));
        assertMarketSearch(search, "sticky note");

        // No app matches: the footer is the list's only row and still searches the market.
        ((SearchEditText) search.findViewById(R.id.editTextSearchBox)).setText("xyz");
        assertEquals(0, rows(search).size());
        tap(search, footer(search));
        assertMarketSearch(search, "xyz");
    }

    @Test
    public void aLocatedAppIsNoLongerHighlightedOnceTheDrawerClosed() throws Exception {
        // The BACK key closes the drawer; reopened, it shows no highlight from the earlier search.
        Launcher launcher = loadedLauncher(new Intent(Intent.ACTION_MAIN)).get();
        SearchActivity search = openSearch(launcher);
        ((SearchEditText) search.findViewById(R.id.editTextSearchBox)).setText("notepad");
        tap(search, rows(search).get(0));
        AllAppsPaged2D drawer = (AllAppsPaged2D) launcher.getAllAppsView();
        assertHighlighted(launcher, shownCell(drawer, "Zen Notepad"), true);

        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Closing is animated, so it is waited for; the reopened drawer is then waited on until
        // isOpaque() holds before the check.
        waitUntil(() -> !drawer.isVisible());
        launcher.findViewById(R.id.all_apps_button).performClick();
        waitUntil(() -> drawer.isOpaque());
        assertHighlighted(launcher, shownCell(drawer, "Zen Notepad"), false);
    }

    // ---- helpers ----

    private ActivityController<Launcher> loadedLauncher(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, intent).setup();
        Launcher launcher = controller.get();
        // Apps finish loading asynchronously; once the list is larger than one page, the added
        // apps are known to be in.
        waitUntil(() -> launcher.getAllAppsView().getApps().size() > LauncherApplication.mAppDrawerShortAxis
                * LauncherApplication.mAppDrawerLongAxis);
        return controller;
    }

    private void assertSearchStarted() {
        // Idles first. getNextStartedActivity then removes the recorded intent, so each call
        // checks a new start.
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the search screen starts", started);
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The drawer's search button, then the started search screen. */
    private SearchActivity openSearch(Launcher launcher) {
        launcher.findViewById(R.id.all_apps_button).performClick();
        launcher.findViewById(R.id.all_apps_view).findViewWithTag("all_apps_search").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric records started intents instead of launching them, so the search screen is
        // built here from the recorded intent.
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    private static ListView list(SearchActivity search) {
        return (ListView) search.findViewById(R.id.listViewSearchResult);
    }

    /** The result rows shown, the footer left out. */
    private List<View> rows(SearchActivity search) throws Exception {
        ListView lv = list(search);
        // Idling lets filtering and the list's layout finish before the children are read.
        idle();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            // The comparison is by identity, so footer() must hand back the very view the list
            // shows.
            if (lv.getChildAt(i) != footer(search)) {
                rows.add(lv.getChildAt(i));
            }
        }
        // Confirms that exactly one entry, the footer, was left out and that every result row is
        // laid out as a child.
        assertEquals(lv.getCount() - 1, rows.size());
        return rows;
    }

    /** The list's last entry, the market row. */
    private static View footer(SearchActivity search) {
        ListView lv = list(search);
        // Position getCount() - 1 is always the footer, however many results come before it; with
        // no results it is position 0.
        return lv.getAdapter().getView(lv.getCount() - 1, null, lv);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString();
    }

    private void tap(SearchActivity search, View row) {
        ListView lv = list(search);
        // performItemClick runs the list's item listener with the row's position and id, as a real
        // tap would.
        int position = lv.getPositionForView(row);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        idle();
    }

    private void assertMarketSearch(SearchActivity search, String keyword) {
        // The intent is read from the search activity, since that activity starts the market view
        // itself.
        Intent market = shadowOf(search).getNextStartedActivity();
        assertNotNull("the market search starts", market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        Uri uri = market.getData();
        assertEquals("market", uri.getScheme());
        assertEquals("search", uri.getHost());
        assertEquals(keyword, uri.getQueryParameter("q"));
    }

    /** The cell with that title in the grid the drawer's pager shows now. */
    private TextView shownCell(AllAppsPaged2D drawer, String title) throws Exception {
        // A one-element array lets the lambda hand its result out.
        final TextView[] found = new TextView[1];
        waitUntil(() -> {
            ViewGroup pager = drawer.mAllAppsViewPager;
            for (int i = 0; i < pager.getChildCount(); i++) {
                ViewGroup grid = (ViewGroup) pager.getChildAt(i);
                // The page in view is the one whose left edge equals the pager's horizontal
                // scroll; its grid must already be filled.
                if (grid.getLeft() == pager.getScrollX() && grid.getChildCount() > 0) {
                    for (int j = 0; j < grid.getChildCount(); j++) {
                        TextView cell = (TextView) grid.getChildAt(j);
                        if (title.equals(cell.getText().toString())) {
                            found[0] = cell;
                        }
                    }
                    // Once that page is found, the wait ends even without a match, and the method
                    // then returns null.
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void assertHighlighted(Launcher launcher, View cell, boolean highlighted) {
        // Drawables loaded from one resource share a constant state, so comparing constant states
        // identifies the highlight without needing the same instance.
        Drawable focused = launcher.getResources().getDrawable(R.drawable.focused_application_background);
        Drawable background = cell.getBackground();
        assertEquals(highlighted, background != null
                && focused.getConstantState().equals(background.getConstantState()));
    }
}
