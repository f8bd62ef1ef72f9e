/*
 * Thin wrappers over android.util.Log that pass on debug, verbose, warning and info messages only
 * when the constant isDBG is true; while it is false, every call does nothing.
 */
package mobi.rennovik.launcher2;

import android.util.Log;

public class MyLog {
	protected static final boolean isDBG = false;

	public static void d(String tag, String content) {
		    if (isDBG)
			Log.d(tag, content);
	}

	public static void v(String tag, String content) {
	        if (isDBG)
	            Log.v(tag, content);
	}
	
	public static void w(String tag, String content, Throwable tr) {
	        if (isDBG)
	            Log.w(tag, content, tr);
	}
	
	public static void i(String tag, String content) {
	        if (isDBG)
	            Log.i(tag, content);
	}
	
	
}
