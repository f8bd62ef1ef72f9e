/*
 * Bound service whose binder forwards widget id queries and RemoteViews updates to a
 * MyAppWidgetService instance that it obtains lazily. A static flag is true from onCreate until
 * onDestroy, and the binder's isRunning reports that flag. onCreate also broadcasts REBIND_ACTION
 * once the instance exists and the flag is set.
 */
package mobi.rennovik.launcher2;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.widget.RemoteViews;

import mobi.intuitit.android.widget.MyAppWidgetService;

/*
Binder service that forwards widget update requests to MyAppWidgetService.
*/

public class MyAppWidgetManagerService extends Service {

    private static final String TAG = "MyAppWidgetManagerService";

    private static final String REBIND_ACTION="mobi.rennovik.myappwidgetmanagerservice.rebind";
    
    /**
     * Static, so isServiceRunning can answer without a bound instance; it is set in onCreate and
     * cleared in onDestroy.
     */
    private static boolean isRunning = false;
    private MyAppWidgetService mMyAppWidgetService = null;
    
    public final IMyAppWidgetManagerService.Stub mBinder = new IMyAppWidgetManagerService.Stub() {
    	
        public int[] getAppWidgetIds(ComponentName provider)
            throws RemoteException {
            // A null provider returns null instead of being forwarded.
            if (provider == null) {
            	return null;
            }
            return getAppWidgetService().getAppWidgetIds(provider);
        }
        
    	
        public void  updateAppWidgetIds(int[] appWidgetIds,
                RemoteViews views)
            throws RemoteException {
        	getAppWidgetService().updateAppWidgetIds(appWidgetIds, views);
        }
        
        public void  updateAppWidgetProvider(ComponentName provider,
                RemoteViews views)
            throws RemoteException {
        	getAppWidgetService().updateAppWidgetProvider(provider, views);
        }

	@Override
	public boolean isRunning() throws RemoteException {
		return isServiceRunning();
	}
        
    };
    
    public static boolean isServiceRunning(){
    	return isRunning;
    }
    
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
	public void onCreate() {
		super.onCreate();
		if (mMyAppWidgetService == null) {
			mMyAppWidgetService = MyAppWidgetService.getInstance(this);
		}
		isRunning = true;
		
		// Sent after isRunning is set, so a receiver that asks the binder gets true.
		this.sendBroadcast(new Intent(REBIND_ACTION));
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				
	}
    
    
        
    @Override
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}
	
	/**
	 * Fetches the instance if a binder call arrives while the field is still null; onCreate
	 * normally fills it first.
	 */
	private MyAppWidgetService getAppWidgetService() {
		if (mMyAppWidgetService == null) {
			mMyAppWidgetService = MyAppWidgetService.getInstance(this);
		}
		return mMyAppWidgetService;
	}
    
}
