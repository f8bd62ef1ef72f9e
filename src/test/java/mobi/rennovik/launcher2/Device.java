/*
 * Simulated device for the launcher and app-manager tests. play resets the shared gates, installs
 * the APPS table and two system packages through addApp, and sets up running processes, memory,
 * storage and a plugged battery. addApp fills the shadow package manager, writes an empty APK file
 * and records PackageStats in STATS. The package-manager shadow answers size queries from STATS,
 * following REFUSED, HELD and answering, and zeroes caches on a free request. The activity-manager
 * shadow drops killed packages and reports memory per pid. Answers come from new threads, so the
 * maps are concurrent and answering is volatile.
 */
package mobi.rennovik.launcher2;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a device for the start and the tests under Robolectric: installed packages with launcher
 * activities, versions, sizes and install locations; running processes; storage; a battery.
 * Package sizes reach their observer on another thread, as a device's binder thread would deliver
 * them (the app manager waits for them on the main thread).
 */
public final class Device {
    /** package, label, version, on SD, internal only, running pid (0: not running), widget provider. */
    public static final Object[][] APPS = {
        {"com.example.notes", "Notes", 3, false, false, 1201, false},
        {"com.example.camera", "Camera Plus", 5, true, false, 0, false},
        {"com.example.weather", "Weather", 2, false, false, 1202, true},
        {"com.example.chess", "Chess", 1, false, true, 0, false},
        {"com.example.mail", "Mail", 7, false, false, 1203, false},
        {"com.android.alarmclock", "Alarm Clock", 4, false, false, 1204, false},
    };
    /**
     * Installed with FLAG_SYSTEM, under the system root, and with no APK file written.
     */
    public static final String SYSTEM_APP = "com.android.settings";
    public static final String MARKET = "com.android.vending";

    private Device() {
    }

    /**
     * Runs before every test and clears the gates left by the previous one. STATS is not cleared,
     * but every played package gets its entry written again.
     */
    public static void play(Application app) {
        REFUSED.clear();
        HELD.clear();
        answering = null;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (Object[] a : APPS) {
            // Column 5, the pid, is skipped here and used for the processes below. None of these
            // apps is a system app.
            addApp(app, (String) a[0], (String) a[1], (Integer) a[2], (Boolean) a[3], (Boolean) a[4],
                    (Boolean) a[6], false);
        }
        addApp(app, SYSTEM_APP, "Settings", 35, false, true, false, true);
        addApp(app, MARKET, "Market", 80, false, true, false, true);

        List<RunningAppProcessInfo> procs = new ArrayList<RunningAppProcessInfo>();
        for (Object[] a : APPS) {
            // Pid 0 marks an app that is not running, so Camera Plus and Chess get no process.
            if ((Integer) a[5] != 0) {
                procs.add(process((String) a[0], (Integer) a[5], RunningAppProcessInfo.IMPORTANCE_SERVICE));
            }
        }
        procs.add(process(SYSTEM_APP, 1100, RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        // This app runs as the foreground process with pid 1000, and Settings runs in the
        // background with pid 1100.
        procs.add(process(app.getPackageName(), 1000, RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(procs);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 412 MB free out of 1024 MB in total.
        mem.availMem = 412L * 1024 * 1024;
        mem.totalMem = 1024L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(mem);

        // The arguments are total, free and available blocks, so the data partition has 400000 of
        // its 1000000 blocks free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 400000, 400000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The mounted card has 1500000 of its 2000000 blocks free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1500000);

        // The device reports sizes for every package, this app's own too.
        PackageStats own = new PackageStats(app.getPackageName());
        // 1.5 MB of code and 128 KB of data, with no cache.
        own.codeSize = 1536L * 1024;
        own.dataSize = 128L * 1024;
        STATS.put(app.getPackageName(), own);

        battery(app, BatteryManager.BATTERY_PLUGGED_AC);
    }

    /** A sticky battery broadcast, plugged (an AC or USB value) or not (0). */
    public static void battery(Context context, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 76 on a scale of 100 reads as 76 %.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 76);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4012);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // The broadcast is sticky, so a later registration for the battery action still gets this
        // state.
        context.sendStickyBroadcast(battery);
    }

    /**
     * Tests call this again for an installed package to change where it lives, as App2SDTest does
     * to move Camera Plus off the card.
     */
    public static PackageInfo addApp(Application app, String pkg, String label, int version, boolean onSd,
            boolean internalOnly, boolean widget, boolean system) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.name = label;
        ai.nonLocalizedLabel = label;
        // Only the SD and system flags are set. An app on the card carries FLAG_EXTERNAL_STORAGE.
        ai.flags = (onSd ? ApplicationInfo.FLAG_EXTERNAL_STORAGE : 0) | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        // The APK path follows the location: the system root, the card's .android_secure folder,
        // or the app directory under Utilities.getDataPath(). For example, Notes gets
        // app/com.example.notes-1.apk under the data path.
        ai.sourceDir = (system ? Environment.getRootDirectory().getPath()
                : onSd ? Environment.getExternalStorageDirectory() + "/.android_secure" : Utilities.getDataPath() + "/app")
                + "/" + pkg + "-1.apk";
        ai.publicSourceDir = ai.sourceDir;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.versionName = version + ".0";
        // Chess and the two system packages are internal only, and every other package uses the
        // automatic install location.
        pi.installLocation = internalOnly ? PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY : PackageInfo.INSTALL_LOCATION_AUTO;
        pi.applicationInfo = ai;
        // Install time rises by one day per version step from a fixed base, and update time equals
        // install time.
        pi.firstInstallTime = 1700000000000L + version * 86400000L;
        pi.lastUpdateTime = pi.firstInstallTime;
        // Only non-system apps get a real empty file, with its modified time set to the install
        // time.
        if (!system) {
            File apk = new File(ai.sourceDir);
            try {
                apk.getParentFile().mkdirs();
                apk.createNewFile();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            apk.setLastModified(pi.firstInstallTime);
        }
        PackageStats stats = new PackageStats(pkg);
        // Sizes scale with the version: per step, 1 MB of code, 256 KB of data and 64 KB of cache.
        // Notes, at version 3, totals 4032 KB.
        stats.codeSize = version * 1024L * 1024;
        stats.dataSize = version * 256L * 1024;
        stats.cacheSize = version * 64L * 1024;
        STATS.put(pkg, stats);
        pm.installPackage(pi);

        // Every package gets a Main activity that answers the launcher intent.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addResolveInfoForIntent(launch, resolveInfo(ai, main, label));
        // A widget provider is listed among the resolvers of the widget update action.
        if (widget) {
            pm.addResolveInfoForIntent(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
                    resolveInfo(ai, new ComponentName(pkg, pkg + ".Widget"), label));
        }
        return pi;
    }

    static ResolveInfo resolveInfo(ApplicationInfo ai, ComponentName cn, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = cn.getPackageName();
        ri.activityInfo.name = cn.getClassName();
        ri.activityInfo.applicationInfo = ai;
        ri.activityInfo.nonLocalizedLabel = label;
        ri.activityInfo.exported = true;
        ri.activityInfo.enabled = true;
        ri.nonLocalizedLabel = label;
        return ri;
    }

    static RunningAppProcessInfo process(String pkg, int pid, int importance) {
        // The process takes the package as its name and as its only package-list entry.
        // killBackgroundProcesses matches on that list.
        RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, pid, new String[] {pkg});
        p.importance = importance;
        return p;
    }

    /**
     * Keyed by package. The size shadow reads it, and freeStorageAndNotify zeroes its cache sizes
     * in place.
     */
    static final Map<String, PackageStats> STATS = new ConcurrentHashMap<String, PackageStats>();
    /** Packages whose size query is refused, as without the permission to ask. */
    static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();
    /** The size query of a package here waits for a permit before it is taken. */
    static final Map<String, Semaphore> HELD = new ConcurrentHashMap<String, Semaphore>();
    /** While set, each answer to a size query waits for a permit. */
    static volatile Semaphore answering;

    /** Waits for a permit of the gate, if there is one (for 10 s at most). */
    static void pass(Semaphore gate) {
        try {
            if (gate != null) {
                // The result of tryAcquire is ignored, so after 10 s the caller goes on without a
                // permit. A null gate passes at once.
                gate.tryAcquire(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The package manager of the played device: sizes arrive on a binder-like thread. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PackageManagerShadow extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected void getPackageSizeInfoAsUser(String pkg, int userId, Object observer) {
            // A HELD gate blocks the calling thread itself, before any other check.
            pass(HELD.get(pkg));
            if (REFUSED.contains(pkg)) {
                // The refusal is thrown to the caller and never reaches the observer.
                throw new SecurityException("no permission to size " + pkg);
            }
            // An unknown package yields null stats, reported to the observer with succeeded false.
            final PackageStats stats = STATS.get(pkg);
            final IPackageStatsObserver o = (IPackageStatsObserver) observer;
            new Thread(new Runnable() {
                public void run() {
                    // The answering gate is awaited on the new thread, so the caller returns at
                    // once while the answer is delayed.
                    pass(answering);
                    try {
                        o.onGetStatsCompleted(stats, stats != null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, "binder").start();
        }

        /** Frees the apps' caches and tells the observer so on a binder-like thread. */
        @Implementation
        @Override
        protected void freeStorageAndNotify(long freeStorageSize, final IPackageDataObserver observer) {
            // Every cache is set to 0 before the observer is called, so sizes read after the
            // callback no longer include any cache.
            for (PackageStats stats : STATS.values()) {
                stats.cacheSize = 0;
            }
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The package name passed is null, and success is always true.
                        observer.onRemoveCompleted(null, true);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, "binder").start();
        }
    }

    /** The activity manager of the played device: each process uses some memory; a kill ends it. */
    @Implements(ActivityManager.class)
    public static class ActivityManagerShadow extends ShadowActivityManager {
        @Implementation
        @Override
        protected void killBackgroundProcesses(String pkg) {
            // The super call runs first, and then the process list is rebuilt without any process
            // whose package list contains pkg.
            super.killBackgroundProcesses(pkg);
            List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>(getRunningAppProcesses());
            // Walking backwards keeps the remaining indexes valid while removing.
            for (int i = left.size() - 1; i >= 0; i--) {
                if (java.util.Arrays.asList(left.get(i).pkgList).contains(pkg)) {
                    left.remove(i);
                }
            }
            setProcesses(left);
        }

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Private dirty memory grows with the pid's last two digits, so pid 1203 gives
                // 2048 + 3 * 64 = 2240. Shared dirty memory is fixed at 1024.
                infos[i].dalvikPrivateDirty = 2048 + pids[i] % 100 * 64;
                infos[i].dalvikSharedDirty = 1024;
            }
            return infos;
        }
    }
}
