/*
 * Feeds one grid from a content-provider query whose parameters, along with a MyBoundRemoteViews
 * row template, come from a Bundle. Posting mQueryDataRunnable on mHandler starts the query on an
 * AsyncQueryHandler; this happens at construction, in updateFromBundle and in notifyToRegenerate.
 * On completion the cursor is bound to the template and closed, the data set is invalidated and
 * the listener gets dataLoaded. getCount, getItem and getView all read through that one template,
 * moving its cursor first.
 */
package mobi.rennovik.widgets;

import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import mobi.intuitit.android.widget.MyBoundRemoteViews;
import mobi.intuitit.android.widget.ScrollableBaseAdapter;

public class EZWidgetRemoteViewListAdapter extends ScrollableBaseAdapter {

	private static final String TAG = "EZViewFlipper";

	private final Context mContext;

	private MyQueryHandler mAsyncQuery;

	ComponentName mAppWidgetProvider;

	private Bundle mData;

	private MyBoundRemoteViews mRemoteViews = null;

	private scrollListener mScrollListener;

	/**
	 * The field initializers for mHandler and mQueryDataRunnable run before this body, so the post
	 * is valid. new Handler() binds to the constructing thread's looper, so construction needs a
	 * looper thread.
	 */
	public EZWidgetRemoteViewListAdapter(Context context, Bundle data,
			ComponentName appWidgetProvider, scrollListener scrollListener)
			throws IllegalArgumentException {
		mContext = context;
		mAppWidgetProvider = appWidgetProvider;
		mData = data;
		mScrollListener = scrollListener;
		// The template must be present, since getCount and getView use it without a null check.
		mRemoteViews = (MyBoundRemoteViews) mData
				.getParcelable("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_REMOTEVIEWS");
		mAsyncQuery = new MyQueryHandler(mContext.getContentResolver());

		mHandler.post(mQueryDataRunnable);
	}

	public void updateFromBundle(Bundle data) {
		// A bundle without the template key is ignored, keeping the old data and query.
		if (data
				.containsKey("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_REMOTEVIEWS")) {
			if (mRemoteViews != null)
				mRemoteViews.dropCache();
			mData = data;
			mRemoteViews = (MyBoundRemoteViews) mData
					.getParcelable("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_REMOTEVIEWS");
			mHandler.post(mQueryDataRunnable);
		}
	}

	final Handler mHandler = new Handler();
	final Runnable mQueryDataRunnable = new Runnable() {
		public void run() {
			{
				Log.d(TAG, "API v2 START QUERY");
				// Token 1 and the cookie are never read back in onQueryComplete; the data URI key
				// must be present because it is parsed directly.
				mAsyncQuery.startQuery(
						1,
						"cookie",
						Uri.parse(mData
								.getString("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
						mData.getStringArray("mobi.intuitit.android.hpp.EXTRA_PROJECTION"),
						mData.getString("mobi.intuitit.android.hpp.EXTRA_SELECTION"),
						mData.getStringArray("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS"),
						mData.getString("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER"));
			}
		}
	};

	@Override
	public synchronized void notifyToRegenerate() {
		mHandler.post(mQueryDataRunnable);
	}

	/**
	 * Gets the count of the RemoteViews in the ListView
	 */
	@Override
	public int getCount() {

		// Counts the rows cached from the last bound cursor, not the live cursor.
		return mRemoteViews.getCursorCacheSize();
	}

	/**
	 * Gets an item from the ListView. Also moves the cursor.
	 */
	@Override
	public Object getItem(int position) {
		// Every position returns the same shared template, positioned at that row, so it reflects
		// only the latest moveCursor.
		mRemoteViews.moveCursor(position);

		return mRemoteViews;
	}

	/**
	 * Gets Id ... derives just from the position alone ...
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Gets the view (RemoteView) from the ListView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The RemoteViews holds a cursor, so it must be moved to the
		// desired position first.
		mRemoteViews.moveCursor(position);

		// If we have previously had a view, we just reapply bindings
		// which will reset the bindings state and rebind the views.
		if (convertView == null)
			convertView = mRemoteViews
					.apply(mContext, null);
		else
			mRemoteViews.reapplyBinding(convertView);

		return convertView;
	}

	@Override
	public void dropCache(Context context) {
		mRemoteViews.dropCache();

	}

	public void dropCache() {
		mRemoteViews.dropCache();
	}

	private class MyQueryHandler extends AsyncQueryHandler {
		public MyQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			super.onQueryComplete(token, cookie, cursor);
			Log.d(TAG, "onQueryComplete");
			// A null cursor changes nothing and dataLoaded is not called, so the flipper keeps
			// swipes blocked.
			if (cursor != null) {
				mRemoteViews.setBindingCursor(cursor, mContext);

				// The cursor is closed right after binding, so later reads rely only on what
				// setBindingCursor keeps.
				cursor.close();
				notifyDataSetInvalidated();
				if (mScrollListener != null) {
					mScrollListener.dataLoaded();
				}
			}

		}
	}

	/**
	 * Implemented by EZViewFlipper to learn when a grid's data has been bound.
	 */
	interface scrollListener {
		void dataLoaded();
	}

}
