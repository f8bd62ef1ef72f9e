/*
 * Feeds synthetic touch streams to the app manager's HorizontalPagedLayout, then checks the page
 * it settles on, its scroll offset, the title and the alpha of the two side arrows. drag starts a
 * gesture and steps the finger, move advances a private clock by 30 ms per event, and
 * releaseAndSettle lifts the finger and idles the looper. Positions are given as shares of the
 * layout width, so the tests follow whatever width the layout gets.
 */
package mobi.rennovik.launcher2;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the four pages swipe and snap; the title and the side arrows follow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class AppManagerActivityTest extends AppManagerTestBase {
    private HorizontalPagedLayout pages;
    // downTime stays fixed for the whole gesture while time moves on 30 ms per event, as one
    // MotionEvent stream expects.
    private long downTime;
    private long time;
    // The last share that was touched is reused for the lift, so ACTION_UP adds no movement.
    private float lastX;

    @Test
    public void swipesMoveThroughTheFourPagesWithTitleAndArrowsFollowing() {
        start();
        pages = view(R.id.app_manager_horizontal_paged_layout);
        int width = pages.getWidth();
        assertEquals("Task Manager", text(R.id.app_manager_title));

        // While the finger drags left, the right arrow goes to full alpha and the left one stays
        // at 30.
        drag(0.8f, 0.2f);
        assertEquals(255, arrow(R.id.image_appmanager_top_right));
        assertEquals(30, arrow(R.id.image_appmanager_top_left));
        releaseAndSettle();
        assertEquals("Uninstaller", text(R.id.app_manager_title));
        // A settled page is exactly one layout width of scroll.
        assertEquals(width, pages.getScrollX());
        assertEquals(30, arrow(R.id.image_appmanager_top_right));

        swipe(0.8f, 0.2f);
        assertEquals("App2SD", text(R.id.app_manager_title));
        swipe(0.8f, 0.2f);
        assertEquals("Phone Status", text(R.id.app_manager_title));
        // Three swipes from page 0 reach the last page, three widths in.
        assertEquals(3 * width, pages.getScrollX());

        // Dragging right from the last page brightens the left arrow instead.
        drag(0.2f, 0.8f);
        assertEquals(255, arrow(R.id.image_appmanager_top_left));
        assertEquals(30, arrow(R.id.image_appmanager_top_right));
        releaseAndSettle();
        assertEquals("App2SD", text(R.id.app_manager_title));
        assertEquals(2 * width, pages.getScrollX());
        assertEquals(30, arrow(R.id.image_appmanager_top_left));
    }

    @Test
    public void aShortSlowDragSnapsBackAndTheFirstPageHoldsAtTheEdge() {
        start();
        pages = view(R.id.app_manager_horizontal_paged_layout);

        // This drag covers a fifth of the width. The ten resting moves that follow add 300 ms
        // without motion, so the release carries no speed and the layout is expected to snap back.
        drag(0.6f, 0.4f);
        for (int i = 0; i < 10; i++) { // the finger rests before it lifts
            move(0.4f);
        }
        releaseAndSettle();
        assertEquals("Task Manager", text(R.id.app_manager_title));
        assertEquals(0, pages.getScrollX());
        assertEquals(30, arrow(R.id.image_appmanager_top_right));

        swipe(0.2f, 0.8f); // toward a page left of the first: there is none
        assertEquals("Task Manager", text(R.id.app_manager_title));
        assertEquals(0, pages.getScrollX());
    }

    private int arrow(int id) {
        // The arrow of the dragged direction reads 255 and the idle arrow reads 30.
        return ((ImageView) view(id)).getImageAlpha();
    }

    private void swipe(float from, float to) {
        drag(from, to);
        releaseAndSettle();
    }

    /** A finger goes down at a share of the width and moves to another in ten steps. */
    private void drag(float from, float to) {
        time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, from);
        for (int i = 1; i <= 10; i++) {
            // Step i of 10 lies i tenths of the way, so a drag from 0.8 to 0.2 makes its first
            // move at 0.74.
            move(from + (to - from) * i / 10);
        }
    }

    private void move(float x) {
        time += 30;
        touch(MotionEvent.ACTION_MOVE, x);
    }

    private void releaseAndSettle() {
        time += 30;
        touch(MotionEvent.ACTION_UP, lastX);
        // One second of looper time lets the settle scroll run to its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float share) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time;
        }
        lastX = share;
        // The share is turned into pixels of the current width, and y stays at mid-height so only
        // x changes.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, share * pages.getWidth(), pages.getHeight() / 2f, 0);
        pages.dispatchTouchEvent(e);
        // Events from obtain come from a pool, so each one is recycled after dispatch.
        e.recycle();
    }
}
