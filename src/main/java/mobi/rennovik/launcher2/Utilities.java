/*
 * Static helpers shared across the launcher. They draw drawables into bitmaps, convert dp to
 * pixels, format sizes and dates, and read storage and memory figures. They also build intents
 * that open settings, the store, a share chooser or mail. Every outgoing intent goes through
 * startActivitySafely. It adds a new-task flag for contexts that are not activities and turns a
 * missing handler into a toast rather than an exception. The private constructor keeps the class
 * from being instantiated.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared helpers: icon drawing, size and date formatting, storage and memory figures, and the
 * intents that leave the app.
 */
public final class Utilities {
	static final String FEEDBACK_ADDRESS = "launcher.feedback@rennovik.mobi";

	private Utilities() {
	}

	/**
	 * Draws the drawable into a square bitmap of the launcher icon size.
	 */
	public static Bitmap createIconBitmap(Drawable icon, Context context) {
		// Uses the platform's app icon dimension in pixels for the current density, for both width
		// and height.
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		return resizeDrawableBitmap(icon, size, size, true);
	}

	/**
	 * Draws the drawable stretched to width x height; filter smooths the scaling of bitmaps.
	 */
	public static Bitmap resizeDrawableBitmap(Drawable drawable, int width, int height, boolean filter) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Saves the drawable's bounds and puts them back after drawing, because setBounds changes
		// the drawable itself. Without this, its next draw elsewhere would use the bitmap's size.
		Rect oldBounds = new Rect(drawable.getBounds());
		drawable.setBounds(0, 0, width, height);
		drawable.setFilterBitmap(filter);
		drawable.draw(canvas);
		drawable.setBounds(oldBounds);
		return bitmap;
	}

	public static Drawable resizeDrawable(Drawable drawable, int width, int height) {
		return new BitmapDrawable(resizeDrawableBitmap(drawable, width, height, true));
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static String formatDate(long millis) {
		// Formats in the default time zone, with a new formatter on each call.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	/**
	 * A byte count as B, KB, MB or GB, e.g. 2097152 gives "2.0MB".
	 */
	public static String formatSize(long bytes) {
		// Below 1024, the count is shown with no decimals, so 512 gives "512B".
		if (bytes < 1024) {
			return bytes + "B";
		}
		double size = bytes / 1024.0;
		String unit = "KB";
		// Each step divides by 1024 once and GB is the largest unit. So 2 TiB ends as "2048.0GB".
		if (size >= 1024) {
			size /= 1024;
			unit = "MB";
		}
		if (size >= 1024) {
			size /= 1024;
			unit = "GB";
		}
		// Uses one decimal and the default locale, so some locales print a comma, as in "1,5MB".
		return String.format("%.1f%s", size, unit);
	}

	public static String getDataPath() {
		return Environment.getDataDirectory().getAbsolutePath();
	}

	public static long getAvailPhoneStorageSize(Context context) {
		// Reads the data partition afresh on each call.
		return new StatFs(getDataPath()).getAvailableBytes();
	}

	public static long getTotalPhoneStorageSize(Context context) {
		return new StatFs(getDataPath()).getTotalBytes();
	}

	/**
	 * 0 when no external storage is mounted.
	 */
	public static long getAvailSDCardStorageSize(Context context) {
		// Without mounted external storage, 0 is returned and StatFs is never called.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	public static long getTotalSDCardStorageSize(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
	}

	/**
	 * MemTotal of /proc/meminfo in bytes, or 0 when it cannot be read.
	 */
	public static long getTotalMemory() {
		// Reads lines until MemTotal appears. A missing file, a read error, no MemTotal line or an
		// unparsable number all fall through to 0.
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Strips every non-digit and scales kB to bytes: 2048000 becomes 2097152000.
				if (line.startsWith("MemTotal:")) {
					// e.g. "MemTotal:        2048000 kB"
					return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
				}
			}
		} catch (IOException | NumberFormatException e) {
		}
		return 0;
	}

	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// availMem is filled by ActivityManager, in bytes.
		return memoryInfo.availMem;
	}

	public static void showApplicationInfo(Context context, String packageName) {
		// A package: URI selects which app's details screen opens.
		startActivitySafely(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null)));
	}

	public static void uninstallPackage(Context context, String packageName) {
		// ACTION_DELETE with a package URI asks the system to uninstall; the user confirms on the
		// system screen.
		startActivitySafely(context, new Intent(Intent.ACTION_DELETE,
				Uri.fromParts("package", packageName, null)));
	}

	/**
	 * Offers the message with a link to the app's store page to any app that sends text.
	 */
	public static void shareApp(Context context, String title, String msg, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The store link is appended to the message after a space, so a null msg yields the text
		// "null" before it.
		intent.putExtra(Intent.EXTRA_TEXT, msg + " http://market.android.com/details?id=" + packageName);
		startActivitySafely(context, intent);
	}

	public static void gotoMarket(Context context, String packageName) {
		startActivitySafely(context, new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
	}

	public static void searchMarket(Context context, String keyword) {
		startActivitySafely(context, new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=" + Uri.encode(keyword))));
	}

	/**
	 * A mail to the feedback address with the subject, for the user's mail app to send.
	 */
	public static void sendFeedback(Context context, String subject) {
		// SENDTO with a mailto URI offers the intent only to apps that handle mail.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_ADDRESS));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		startActivitySafely(context, intent);
	}

	/**
	 * Sets the drawable drawn below the list's last item; null removes it.
	 */
	public static void setListFootDrawable(ListView listView, Drawable drawable) {
		listView.setOverscrollFooter(drawable);
	}

	public static void killSelf() {
		// Ends the launcher's own process at once, so no lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * A missing target is reported with a toast.
	 */
	private static void startActivitySafely(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// startActivity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK,
			// or the platform throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only ActivityNotFoundException is caught; any other exception reaches the caller.
			Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}
}
