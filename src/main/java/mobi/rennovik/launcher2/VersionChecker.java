/*
 * Asks a remote endpoint for the latest version codes of packages and compares them with the
 * versions installed on the device. The checkUpdate overloads all funnel into the list form, which
 * throttles through a timestamp in the default shared preferences, stores the list in mPackageList
 * and starts a background thread running doCheckUpdate; that thread reports each newer package to
 * the listener. checkUpdateWithReturn runs the same query synchronously for this app's own package
 * only. Both read one JSON array line and compare it with getCurrentVersionCode, whose -1 for an
 * uninstalled package keeps it from ever counting as outdated.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {

    private static final String TAG = "VersionChecker";

    private static final String JSON_KEY_PACKAGE_NAME = "package_name";
    private static final String JSON_KEY_VERSION_CODE = "version_code";

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which still fits in int
     * arithmetic before it widens to long.
     */
    private long intervalTime = 7 * 24 * 60 * 60 * 1000;
    /**
     * Thirty seconds, used in place of intervalTime when test mode is on.
     */
    private long intervalTimeTest = 30 * 1000;
    private Context mContext;
    private boolean mEnableTestMode;
    /**
     * Wall-clock milliseconds of the last started check; because it lives in the default shared
     * preferences, every instance of this class shares one throttle.
     */
    private static final String KEY_LAST_CHECK_TIME = "last_check_time";
    private List<String> mPackageList;
    private VersionCheckEventListener mVersionCheckEventListener;

    /**
     * Test mode is fixed here, so the interval is chosen once per instance.
     */
    public VersionChecker(Context context, boolean enableTestMode) {
        mContext = context;
        mEnableTestMode = enableTestMode;
        if (mEnableTestMode) {
            intervalTime = intervalTimeTest;
        }

        MyLog.d(TAG, "VersionChecker: init");
    }

    /**
     * Read on the background thread; with no listener set, doCheckUpdate still makes the request
     * but reports nothing.
     */
    public void setVersionCheckEventListener(VersionCheckEventListener listener) {
        mVersionCheckEventListener = listener;
    }

    public void checkUpdate() {
        checkUpdate(mContext.getPackageName());
    }

    public void checkUpdate(String pkgName) {
        List<String> pkgs = new ArrayList<String>();
        pkgs.add(pkgName);
        checkUpdate(pkgs);
    }

    /**
     * The default of 0 makes the first call on a device always check. Example with the seven-day
     * interval: last check at day 0 and a call at day 3 gives a difference below the interval, so
     * nothing runs.
     */
    public void checkUpdate(List<String> pkgs) {
        MyLog.d(TAG, "checkUpdate");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        Long lastCheckTime = settings.getLong(KEY_LAST_CHECK_TIME, 0);
        if (System.currentTimeMillis() - lastCheckTime > intervalTime) {
            // The background thread reads this field when it runs. Only a call that starts a
            // check sets it, so a throttled call does not replace the list of a running one.
            mPackageList = pkgs;
            Thread ckThread = new Thread(null, new Runnable() {

                @Override
                public void run() {
                    doCheckUpdate();
                }
            }, "CheckUpdate");
            ckThread.start();

            // The timestamp is written as soon as the thread starts, not after a successful reply,
            // so a failed request still blocks another check for the whole interval; commit writes
            // synchronously on the caller's thread.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Blocks the caller on the network; it is not throttled and ignores both the listener and
     * mPackageList.
     */
    public boolean checkUpdateWithReturn() { return doCheckLauncherUpdate(); }
    
    private boolean doCheckLauncherUpdate() {
    	MyLog.d(TAG, "doCheckUpdate");
        AndroidHttpClient httpclient = AndroidHttpClient
                .newInstance(getUserAgent());
        String url = "http://app.launcher-updates.example/check_updates.php?";
        // Only this app's own package is sent as a single pkgs[] parameter.
        url += "pkgs[]=" + mContext.getPackageName();
        MyLog.d(TAG, "url: " + url);
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpget);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                BufferedReader br;
                br = new BufferedReader(new InputStreamReader(is, "utf-8"));
                // Only the first line of the body is read, so the reply must be a JSON array on
                // one line.
                String res = br.readLine();
                if (res != null && res.trim().length() > 0) {
                    MyLog.d(TAG, "http res: " + res);
                    JSONArray json = new JSONArray(res);
                    int len = json.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject pkgObj = json.getJSONObject(i);
                        // Entries lacking either key are skipped rather than failing the whole
                        // parse.
                        if (pkgObj.has(JSON_KEY_VERSION_CODE)
                                && pkgObj.has(JSON_KEY_PACKAGE_NAME)) {
                            String pkgName = pkgObj
                                    .getString(JSON_KEY_PACKAGE_NAME);
                            int newVersionCode = pkgObj
                                    .getInt(JSON_KEY_VERSION_CODE);
                            int curVersionCode = getCurrentVersionCode(pkgName);
                            MyLog.d(TAG, pkgName + ", new version code: "
                                    + newVersionCode + ", cur versioin code: "
                                    + curVersionCode);
                            // Example: server code 12 against installed 10 returns true at once;
                            // an uninstalled package gives -1 and is passed over.
                            if (curVersionCode != -1
                                    && newVersionCode > curVersionCode) {
                                MyLog.d(TAG, "new version detected");
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return true inside the loop.
            if (httpclient != null) {
                httpclient.close();
            }
        }
        // Reached on a non-200 status, an empty body, an I/O or JSON error, or when no entry is
        // newer.
        return false;
    }

    private void doCheckUpdate() {
        MyLog.d(TAG, "doCheckUpdate");
        AndroidHttpClient httpclient = AndroidHttpClient
                .newInstance(getUserAgent());
        String url = "http://app.launcher-updates.example/check_updates.php?";
        int len = mPackageList.size();
        for (int i = 0; i < len; i++) {
            // Each name gets a trailing "&", so [a, b] yields "?pkgs[]=a&pkgs[]=b&"; names are
            // appended without URL encoding.
            url += "pkgs[]=" + mPackageList.get(i) + "&";
        }
        MyLog.d(TAG, "url: " + url);
        HttpGet httpget = new HttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpget);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                BufferedReader br;
                br = new BufferedReader(new InputStreamReader(is, "utf-8"));
                String res = br.readLine();
                if (res != null && res.trim().length() > 0) {
                    MyLog.d(TAG, "http res: " + res);
                    JSONArray json = new JSONArray(res);
                    // len is reused here for the reply array's length, no longer the package
                    // count.
                    len = json.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject pkgObj = json.getJSONObject(i);
                        if (pkgObj.has(JSON_KEY_VERSION_CODE)
                                && pkgObj.has(JSON_KEY_PACKAGE_NAME)) {
                            String pkgName = pkgObj
                                    .getString(JSON_KEY_PACKAGE_NAME);
                            int newVersionCode = pkgObj
                                    .getInt(JSON_KEY_VERSION_CODE);
                            int curVersionCode = getCurrentVersionCode(pkgName);
                            MyLog.d(TAG, pkgName + ", new version code: "
                                    + newVersionCode + ", cur versioin code: "
                                    + curVersionCode);
                            // Unlike doCheckLauncherUpdate this does not stop at the first match:
                            // the listener is called once per newer package, on this background
                            // thread rather than the UI thread.
                            if (curVersionCode != -1
                                    && newVersionCode > curVersionCode
                                    && null != mVersionCheckEventListener) {
                                MyLog.d(TAG, "new version detected");
                                mVersionCheckEventListener.onUpdateDetected(newVersionCode,
                                        pkgName);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null) {
                httpclient.close();
            }
        }
    }

    /**
     * Flags of 0 fetch only basic package info; NameNotFoundException is swallowed so a missing
     * package leaves -1.
     */
    private int getCurrentVersionCode(String pkgName) {
        int res = -1;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(pkgName, 0);
            res = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return res;
    }

    /**
     * Builds a browser-style user agent from the OS release, the default locale string (for
     * example en_US), the device model and the SDK level, followed by fixed engine tokens.
     */
    protected static String getUserAgent() {
        StringBuilder ua = new StringBuilder("Mozilla/5.0 (Linux; U; Android ");
        String version = Build.VERSION.RELEASE;
        ua.append(version);
        ua.append("; ");
        Locale loc = Locale.getDefault();
        String language = loc.toString();
        ua.append(language);
        String model = Build.MODEL;
        ua.append("; ");
        ua.append(model);
        final String androidVersion = Build.VERSION.SDK;
        ua.append(" Build/");
        ua.append(androidVersion);

        ua.append(") AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0")
                .append(" Mobile Safari/533.1");
        return ua.toString();
    }
}
