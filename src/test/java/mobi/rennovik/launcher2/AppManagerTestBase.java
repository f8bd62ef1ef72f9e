/*
 * Shared harness for the app-manager tests. The before-each method clears a static cache and plays
 * the Device, start and restart build the activity and poll until its pages are ready, and the
 * remaining helpers read views and replay gestures. Size answers arrive on other threads, so
 * waitUntil alternates idling the main looper with real sleeps. The after-each method waits for
 * outstanding answers so none spills into the next test. The helpers need activity and controller
 * to have been set by start or startHolding first.
 */
package mobi.rennovik.launcher2;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Plays the device, starts the app manager and reads its screen, as the tests' user. */
abstract class AppManagerTestBase {
    Application app;
    ActivityController<AppManagerActivity> controller;
    AppManagerActivity activity;

    @Before
    public void playDevice() {
        app = RuntimeEnvironment.getApplication();
        // A fresh process: no whitelist read yet (statics outlive a Robolectric test).
        TaskManagerWorker.WhiteListStringCache = null;
        Device.play(app);
    }

    @After
    public void letSizeQueriesEnd() {
        // Waiting here keeps a late size answer from a binder thread out of the next test.
        waitUntil(AppInfo::hadFinishedStats);
    }

    /** Starts the app manager and waits until all four pages have their lists. */
    AppManagerActivity start() {
        controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        activity = controller.get();
        waitUntil(this::listsBound);
        return activity;
    }

    /**
     * Whether all four pages have their lists: the uninstaller and App2SD bind theirs in a retry on
     * the main looper, and hide their loading hints then.
     */
    boolean listsBound() {
        return text(R.id.cache_size_text).length() > 0 && AppInfo.hadFinishedStats()
                && view(R.id.UninstallerProgressBarLoadingHint).getVisibility() == View.GONE
                && view(R.id.AppSDProgressBarLoadingHint).getVisibility() == View.GONE;
    }

    /**
     * Starts the app manager with the size query of the package held, so the details of the apps
     * stop loading there; a permit of the gate that it returns lets them go on.
     */
    Semaphore startHolding(String pkg) {
        Semaphore gate = new Semaphore(0);
        // The gate is registered before the activity is built, so the first size query of pkg
        // already blocks in Device.pass.
        Device.HELD.put(pkg, gate);
        controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        activity = controller.get();
        // hasQueuedThreads turns true once a thread is parked on the gate, which means the query
        // has begun. Device.pass gives up after 10 s.
        waitUntil(gate::hasQueuedThreads);
        return gate;
    }

    void restart() {
        // The activity is fully torn down before the whitelist cache is cleared, so the next start
        // reads the whitelist again.
        controller.pause().stop().destroy();
        TaskManagerWorker.WhiteListStringCache = null;
        start();
    }

    /** Lets the main looper run, its clock moving on with the waits, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // The 10 s deadline uses the wall clock, because the looper's clock moves only when
        // idleFor advances it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Each round advances the looper clock 5 ms so delayed retries come due, then sleeps 5
            // ms of real time so other threads can deliver.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever was queued when the condition turned true.
        shadowOf(getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong view type fails with ClassCastException where the
        // caller assigns the result.
        return (T) activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The row the list shows at a position. */
    static View row(ListView list, int position) {
        // A fresh row is built from the adapter instead of being read from the screen, so rows off
        // screen can be read as well.
        return list.getAdapter().getView(position, null, list);
    }

    /** One text of every row, top to bottom. */
    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    void tap(ListView list, int position) {
        // The position doubles as the row id passed to the item click listener.
        list.performItemClick(row(list, position), position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** The finger goes down on the shown row, stays past the long-press time and lifts. */
    void longPress(ListView list, int position) {
        // getChildAt counts from the first visible row, so the position must be on screen or row
        // is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 200 ms past the long-press timeout lets the pending long press fire before the
        // lift.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The activities started since the last call, oldest first. */
    List<Intent> started() {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            intents.add(0, i); // the shadow hands out the newest first
        }
        return intents;
    }

    void sendPackageBroadcast(String action, String pkg) {
        // The data is a package URI such as package:com.example.notes.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        shadowOf(getMainLooper()).idle();
    }
}
