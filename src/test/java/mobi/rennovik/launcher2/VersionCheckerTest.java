/*
 * Runs VersionChecker against a local UpdateServer. serve starts a server holding package versions
 * and points the http proxy system properties at it, so the checker's requests reach that server.
 * A listener records each update callback with the calling thread's name, and toldAfterCheck joins
 * any thread named CheckUpdate before reading the records. The last check time kept in the default
 * shared preferences decides whether checkUpdate runs at all, so the tests set it to place a check
 * inside or outside the wait interval. tearDown clears the proxy properties and stops every server
 * started.
 */
package mobi.rennovik.launcher2;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.rennovik.updateserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The update check against the update server stand-in, reached through the proxy properties.
 * Installed: notes 3, camera 5, chess 1, mail 7 (Device); this app 1 (manifest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class})
public class VersionCheckerTest {
    // One day in milliseconds, as a long.
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String NOTES = "com.example.notes";

    private final Application app = RuntimeEnvironment.getApplication();
    // Every server started by serve is kept here, so tearDown can stop it even when a test fails
    // partway.
    private final List<UpdateServer> servers = new ArrayList<UpdateServer>();
    /** What the listener was told: "package:version@thread". */
    private final List<String> told = new ArrayList<String>();

    @Before
    public void setUp() {
        Device.play(app);
    }

    @After
    public void tearDown() {
        // Proxy properties are JVM-wide, so they are cleared to keep them from leaking into later
        // tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        for (UpdateServer server : servers) {
            server.stop();
        }
    }

    /** Starts an update server knowing pairs "package", version, ... and sends the check to it. */
    private UpdateServer serve(Object... pairs) throws Exception {
        Map<String, Integer> versions = new LinkedHashMap<String, Integer>();
        // Arguments are read two at a time as package and version. An odd count makes pairs[i + 1]
        // throw, and a wrong type fails the cast.
        for (int i = 0; i < pairs.length; i += 2) {
            versions.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        // The port is given as 0, and the server's real port is read back with getPort for the
        // proxy setting.
        UpdateServer server = UpdateServer.start(0, versions);
        servers.add(server);
        // Each call overwrites the proxy, so after a second serve in the same test, checks go to
        // the newest server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        return server;
    }

    private VersionChecker checker(boolean testMode) {
        VersionChecker checker = new VersionChecker(app, testMode);
        checker.setVersionCheckEventListener(new VersionCheckEventListener() {
            public void onUpdateDetected(int version, String pkg) {
                // The lock is needed because callbacks arrive on the check thread while the test
                // thread copies the list.
                synchronized (told) {
                    told.add(pkg + ":" + version + "@" + Thread.currentThread().getName());
                }
            }

            // The manual-check callback is ignored, and checkUpdateWithReturn is judged by its
            // return value instead.
            public void onManuallyUpdateCheckReturn(boolean releasedNewVersion) {
            }
        });
        return checker;
    }

    /** Waits for a running check to end (none is started when the check is skipped). */
    private List<String> toldAfterCheck() throws InterruptedException {
        // Scans all live threads. When the check was skipped there is no CheckUpdate thread and
        // the method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("CheckUpdate".equals(thread.getName())) {
                // Waits at most ten seconds, and the assertion then fails the test instead of
                // letting it hang.
                thread.join(10000);
                assertFalse("check still running", thread.isAlive());
            }
        }
        synchronized (told) {
            // A copy is returned under the lock, so later callbacks cannot change a list the test
            // is comparing.
            return new ArrayList<String>(told);
        }
    }

    private long lastCheck() {
        // Default 0 stands for never checked, which puts any interval in the past.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("last_check_time", 0);
    }

    private void setLastCheck(long time) {
        // commit writes synchronously, so the checker created next reads the new time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_check_time", time).commit();
    }

    @Test
    public void checkUpdateTellsOfEachNewerInstalledPackage() throws Exception {
        // Same version (camera), older (chess) and not installed (absent) are not told.
        serve(NOTES, 9, "com.example.camera", 5, "com.example.chess", 0, "com.example.absent", 4,
                "com.example.mail", 8);
        VersionChecker checker = checker(false);
        // The server's versions here are notes 9, camera 5, chess 0 and mail 8, against installed
        // notes 3, camera 5, chess 1 and mail 7.
        checker.checkUpdate(Arrays.asList(NOTES, "com.example.camera", "com.example.chess",
                "com.example.absent", "com.example.mail"));
        // Only notes (3 to 9) and mail (7 to 8) are told, in request order, both from the
        // CheckUpdate thread.
        assertEquals(Arrays.asList(NOTES + ":9@CheckUpdate", "com.example.mail:8@CheckUpdate"), toldAfterCheck());

        checker.checkUpdate(NOTES); // within the interval: no new check
        // The first check has just stored its time, so a second call inside the interval tells
        // nothing new.
        assertEquals(2, toldAfterCheck().size());
    }

    @Test
    public void checkUpdateWaitsAWeekOrHalfAMinuteInTestMode() throws Exception {
        serve(NOTES, 9);
        long sixDaysAgo = System.currentTimeMillis() - 6 * DAY;
        setLastCheck(sixDaysAgo);
        // Six days ago is inside a week, so no check runs.
        checker(false).checkUpdate(NOTES);
        assertEquals(0, toldAfterCheck().size());
        // A skipped check leaves the stored time unchanged.
        assertEquals(sixDaysAgo, lastCheck());

        long before = System.currentTimeMillis();
        setLastCheck(before - 8 * DAY);
        // Eight days ago is past a week, so the check runs, tells of notes 9 and stores a new
        // time.
        checker(false).checkUpdate(NOTES);
        assertEquals(1, toldAfterCheck().size());
        // The stored time is at least the moment taken before the check, so it is the new check's
        // time.
        assertTrue(lastCheck() >= before);

        setLastCheck(System.currentTimeMillis() - 60 * 1000);
        // One minute ago would be too recent in normal mode, but test mode's half-minute interval
        // has passed.
        checker(true).checkUpdate(NOTES);
        assertEquals(2, toldAfterCheck().size());
    }

    @Test
    public void checkUpdateWithReturnFindsANewerLauncher() throws Exception {
        serve(app.getPackageName(), 2);
        // The launcher's manifest version is 1, so the server's 2 counts as newer.
        assertTrue(checker(false).checkUpdateWithReturn());
    }

    @Test
    public void checkUpdateWithReturnIsFalseForSameUnknownOrUnreachable() throws Exception {
        serve(app.getPackageName(), 1);
        // The same version is not an update.
        assertFalse(checker(false).checkUpdateWithReturn());

        serve(NOTES, 9);
        // The newest server knows only notes, so the launcher has no known version.
        assertFalse(checker(false).checkUpdateWithReturn());

        // The proxy now points at a port whose server is already stopped, so the request fails and
        // the result is false.
        serve(app.getPackageName(), 2).stop();
        assertFalse(checker(false).checkUpdateWithReturn());
    }
}
