/*
 * Ids are kept as decimal-string keys in preferences, so allocating, binding, looking up and
 * deleting them lock on the instance. The views and desktop views sit in SparseArrays that only
 * the main-thread Handler and main-thread callers touch. updateAppWidgetIds and deleteAppWidgetId
 * post their work there. applyViews shows a widget only once it has both a desktop view and views,
 * so setAppWidgetView and an update may come in either order. A RuntimeException while applying
 * views is logged, and the desktop view keeps what it showed before.
 */
package mobi.intuitit.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Map;

/**
 * A small stand-in for the MyAppWidgetService of the scrollable-widget library (mobi.intuitit),
 * written for this project: the launcher's own widget manager, one per process. It hands out
 * widget ids and binds them to providers (both kept in preferences, so they outlive the process),
 * keeps each widget's last views (RemoteViews or MySimpleRemoteViews) and applies them to the
 * widget's view on the desktop, on the main thread.
 *
 * A provider may name the host API level it is built for in the meta-data API_LEVEL of its
 * receiver; a bind is refused when that level is greater than this host's or older than the
 * oldest it supports.
 */
public class MyAppWidgetService {
    private static final String TAG = "MyAppWidgetService";

    public static final String META_API_LEVEL = "mobi.intuitit.android.widget.API_LEVEL";
    public static final int HOST_API_LEVEL = 2;
    public static final int MIN_PROVIDER_API_LEVEL = 1;

    private static MyAppWidgetService sInstance;

    private final Context mContext;
    /** Widget id -> the flattened provider, "" while the id is not bound. */
    private final SharedPreferences mIds;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Main thread only: the last views and the desktop view of each widget. */
    private final SparseArray<Parcelable> mViews = new SparseArray<Parcelable>();
    private final SparseArray<ViewGroup> mHostViews = new SparseArray<ViewGroup>();

    private MyAppWidgetService(Context context) {
        mContext = context;
        mIds = context.getSharedPreferences("my_appwidget_ids", Context.MODE_PRIVATE);
    }

    /** One per process (its application). */
    public static synchronized MyAppWidgetService getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MyAppWidgetService(app);
        }
        return sInstance;
    }

    /** The lowest id not in use. */
    public synchronized int allocateAppWidgetId() {
        int id = 1;
        while (mIds.contains(String.valueOf(id))) {
            id++;
        }
        mIds.edit().putString(String.valueOf(id), "").commit();
        return id;
    }

    public synchronized void deleteAppWidgetId(final int appWidgetId) {
        mIds.edit().remove(String.valueOf(appWidgetId)).commit();
        mHandler.post(new Runnable() {
            public void run() {
                mViews.remove(appWidgetId);
                mHostViews.remove(appWidgetId);
            }
        });
    }

    /**
     * Binds the id to the provider, whose receiver must be installed. The system's widget manager
     * is told too, where it lets this app bind, so that a provider updating through it finds the id.
     */
    public void bindAppWidgetId(int appWidgetId, ComponentName provider) {
        ActivityInfo receiver;
        try {
            receiver = mContext.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("provider " + provider + " is not installed");
        }
        int level = receiver.metaData != null ? receiver.metaData.getInt(META_API_LEVEL, HOST_API_LEVEL) : HOST_API_LEVEL;
        if (level > HOST_API_LEVEL) {
            throw new IllegalArgumentException("provider API level " + level + " is greater than the host's " + HOST_API_LEVEL);
        }
        if (level < MIN_PROVIDER_API_LEVEL) {
            throw new IllegalArgumentException("provider API level " + level + " is too old, at least "
                    + MIN_PROVIDER_API_LEVEL + " is needed");
        }
        synchronized (this) {
            mIds.edit().putString(String.valueOf(appWidgetId), provider.flattenToString()).commit();
        }
        try {
            AppWidgetManager.getInstance(mContext).bindAppWidgetIdIfAllowed(appWidgetId, provider);
        } catch (RuntimeException e) {
            Log.w(TAG, "the system does not bind widget " + appWidgetId + ": " + e);
        }
    }

    /** The provider the id is bound to, or null. */
    public synchronized ComponentName getAppWidgetProvider(int appWidgetId) {
        String provider = mIds.getString(String.valueOf(appWidgetId), "");
        return provider.length() > 0 ? ComponentName.unflattenFromString(provider) : null;
    }

    public synchronized int[] getAppWidgetIds(ComponentName provider) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Map.Entry<String, ?> entry : mIds.getAll().entrySet()) {
            if (provider.flattenToString().equals(entry.getValue())) {
                ids.add(Integer.valueOf(entry.getKey()));
            }
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        java.util.Arrays.sort(result);
        return result;
    }

    /** views: RemoteViews or MySimpleRemoteViews. */
    public void updateAppWidgetIds(final int[] appWidgetIds, final Parcelable views) {
        mHandler.post(new Runnable() {
            public void run() {
                for (int id : appWidgetIds) {
                    mViews.put(id, views);
                    applyViews(id);
                }
            }
        });
    }

    public void updateAppWidgetProvider(ComponentName provider, Parcelable views) {
        updateAppWidgetIds(getAppWidgetIds(provider), views);
    }

    /** Main thread: the widget's view on the desktop; the widget's last views show in it. */
    public void setAppWidgetView(int appWidgetId, ViewGroup hostView) {
        mHostViews.put(appWidgetId, hostView);
        applyViews(appWidgetId);
    }

    public ViewGroup getAppWidgetView(int appWidgetId) {
        return mHostViews.get(appWidgetId);
    }

    private void applyViews(int appWidgetId) {
        ViewGroup host = mHostViews.get(appWidgetId);
        Parcelable views = mViews.get(appWidgetId);
        if (host == null || views == null) {
            return;
        }
        try {
            View view = views instanceof RemoteViews ? ((RemoteViews) views).apply(host.getContext(), host)
                    : ((MySimpleRemoteViews) views).apply(host.getContext(), host);
            host.removeAllViews();
            host.addView(view);
        } catch (RuntimeException e) {
            Log.w(TAG, "widget " + appWidgetId + " cannot show its views: " + e);
        }
    }
}
